/*
 * Robolectric tests of the update screen, the download test screen and the admin screen, each
 * starting MainActivity as the admin device "admin-device-1". Download checks first point a
 * Functions archive URL at a broken archive and expect no import to start and stored versions to
 * stay as they were. They then put the URL back and run the real download. Success is judged by
 * table row counts, looked-up names, JSON and zip files gone from disk, versions stored in ini,
 * and photos of one known student and one known employee.
 */
package com.oblania.school.stmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndAdminTest {

    Context app;
    MainActivity main;

    @Before
    public void startAsAdmin() throws Exception {
        app = RuntimeEnvironment.getApplication();
        main = Host.welcomed("admin-device-1");
    }

    /**
     * Path of student 20083071's photo; File.length() returns 0 while the file is missing, so a
     * length above 0 means it was unpacked.
     */
    File stPhoto() {
        return new File(Functions.get_st_pic_path("20083071"));
    }

    File empPhoto() {
        return new File(Functions.get_emp_pic_path("780101234"));
    }

    @Test
    public void j17_updateScreenImportsDatabasesAndUnpacksPictures() throws Exception {
        main.act_main_btn_update.performClick();
        // The update screen is started asynchronously, so the test waits for its intent before
        // reading it.
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        update_data screen = Host.opened(main, update_data.class);
        // On a fresh device, both pictures and databases are reported as needing an update.
        assertEquals("[" + app.getString(R.string.lang_pics_needs_to_be_updated) + ", "
                + app.getString(R.string.lang_databases_needs_to_be_updated) + "]", Host.status(screen.act_update_ll_status).toString());

        // The stored version and real URL are saved. The URL is put back right after the broken
        // attempt so later clicks download the real archive.
        String stored = ini.ini_get_string("alldbs_ver", app), url = Functions.web_path_json_alldbs_zip;
        Functions.web_path_json_alldbs_zip = Host.brokenArchive();
        screen.act_update_tv_update_dbs.performClick();
        Host.press((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Functions.web_path_json_alldbs_zip = url;
        assertTrue("a broken archive is not imported", Host.noImportStarted());
        assertEquals(stored, ini.ini_get_string("alldbs_ver", app));

        screen.act_update_tv_update_dbs.performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.lang_do_u_want_to_upgrade_alldbs), shadowOf(confirm).getMessage().toString());
        Host.press(confirm, DialogInterface.BUTTON_POSITIVE);
        // The real archive holds 8 students, 6 employees and 19 lessons. After import the JSON
        // files are gone and alldbs_ver equals the latest version.
        Host.waitForImport();
        assertEquals(8, Host.rows(sqlhelper.tbl_stdb));
        assertEquals(6, Host.rows(sqlhelper.tbl_empdb));
        assertEquals(19, Host.rows(sqlhelper.tbl_timetable));
        assertEquals("أحمد علي حسن", sqlhelper.GetStInfo_as_class("20083071").stname);
        assertEquals("Saeed O_Shaikh", sqlhelper.Get_emp_info("800303456").enname);
        assertFalse(new File(Functions.loc_path_json_stdb).exists() || new File(Functions.loc_path_json_empdb).exists());
        assertEquals(Functions.latest_verdb_info.alldbs, ini.ini_get_string("alldbs_ver", app));

        screen.act_update_iv_update_pics.performClick();
        Host.press((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Unpacking counts as done once both photos have content and the downloaded zip has been
        // removed.
        Host.waitFor(() -> stPhoto().length() > 0 && empPhoto().length() > 0 && !new File(Functions.StorezipFileLocation).exists());
        assertTrue(new File(Functions.get_st_pic_path("20112005")).exists());
        assertEquals(Functions.latest_verdb_info.pics, ini.ini_get_string("pics_ver", app));
    }

    @Test
    public void j18_eachDownloadTestButtonFetchesUnpacksAndImports() throws Exception {
        DownlaodTest_Activity screen = Robolectric.buildActivity(DownlaodTest_Activity.class).setup().get();
        String url = Functions.web_path_json_stdb_zip;
        // The broken stdb archive must start no import; the URL is restored before the real
        // rounds.
        Functions.web_path_json_stdb_zip = Host.brokenArchive();
        screen.activity_download_test_btn_download_stdb.performClick();
        Functions.web_path_json_stdb_zip = url;
        assertTrue("a broken archive is not imported", Host.noImportStarted());
        int[] dbButtons = {R.id.activity_download_test_btn_download_stdb, R.id.activity_download_test_btn_download_empdb,
                R.id.activity_download_test_btn_download_timetable, R.id.activity_download_test_btn_download_alldbs};
        String[][] filled = {{sqlhelper.tbl_stdb}, {sqlhelper.tbl_empdb}, {sqlhelper.tbl_timetable},
                {sqlhelper.tbl_stdb, sqlhelper.tbl_empdb, sqlhelper.tbl_timetable}};
        // Each database button runs on emptied tables. The wait ends when the last table of its
        // set has rows and the zip and timetable JSON are gone, after which only the tables in
        // that set may hold rows.
        for (int b = 0; b < dbButtons.length; b++) {
            sqlhelper.empty_tbl_All();
            screen.findViewById(dbButtons[b]).performClick();
            String[] tables = filled[b];
            Host.waitFor(() -> Host.rows(tables[tables.length - 1]) > 0 && !new File(Functions.StorezipFileLocation).exists()
                    && !new File(Functions.loc_path_json_timetable).exists());
            for (String t : new String[]{sqlhelper.tbl_stdb, sqlhelper.tbl_empdb, sqlhelper.tbl_timetable}) {
                assertEquals(t, java.util.Arrays.asList(tables).contains(t), Host.rows(t) > 0);
            }
        }
        int[] picButtons = {R.id.activity_download_test_btn_download_st, R.id.activity_download_test_btn_download_emp,
                R.id.activity_download_test_btn_download_allpics};
        // Each row gives whether the student photo and the employee photo should exist after that
        // button: pictures are deleted first, so one button unpacks only its own kind and the
        // all-pictures button unpacks both.
        boolean[][] unpacked = {{true, false}, {false, true}, {true, true}};
        for (int b = 0; b < picButtons.length; b++) {
            Functions.Delete_pics_all(app);
            screen.findViewById(picButtons[b]).performClick();
            boolean[] expect = unpacked[b];
            Host.waitFor(() -> (expect[0] ? stPhoto().length() > 0 : empPhoto().length() > 0)
                    && !new File(Functions.StorezipFileLocation).exists());
            assertEquals(expect[0], stPhoto().exists());
            assertEquals(expect[1], empPhoto().exists());
        }
    }

    @Test
    public void j15_j16_adminRaisesVersionsAndBrowsesUsers() {
        admin_control_activity admin = Host.open(main, main.act_main_btn_admin_control, admin_control_activity.class);
        // The starting version is read from latest_verdb_info, so the toast must report exactly
        // one more; the pictures toast is checked only by its prefix.
        int before = Integer.parseInt(Functions.latest_verdb_info.alldbs);
        admin.ac_admin_control_update_alldbs_ver.performClick();
        Host.waitFor(() -> ("alldbs version updated to " + (before + 1)).equals(ShadowToast.getTextOfLatestToast()));
        admin.ac_admin_control_update_pics_ver.performClick();
        Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("pics version updated to "));

        admin.ac_admin_control_control_users.performClick();
        Intent users = shadowOf(admin).getNextStartedActivity();
        // The users button opens the browser on the PHP processor path with "?req=show_users".
        assertEquals(Functions.Get_php_processor_path() + "?req=show_users", users.getStringExtra("url_link"));

        Browser_activity browser = Robolectric.buildActivity(Browser_activity.class, users).setup().get();
        WebView wv = browser.act_browser_wv;
        assertEquals(users.getStringExtra("url_link"), shadowOf(wv).getLastLoadedUrl());
        // After the page is moved away to about:blank, the home button must load the starting link
        // again.
        wv.loadUrl("about:blank");
        browser.act_browser_bt_home.performClick();
        assertEquals(users.getStringExtra("url_link"), shadowOf(wv).getLastLoadedUrl());
    }
}
