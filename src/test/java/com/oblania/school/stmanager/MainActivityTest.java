/*
 * Robolectric tests of MainActivity's start and its main buttons: the privacy policy, the user
 * status looked up by device id, update prompts, registration, clearing data, tile permissions,
 * and the storage permission. Each test first sets up a device through Host.device, which gives it
 * fresh storage, a new user_info, a school code and an id. It then starts the activity. The device
 * id selects which user the server reports: admin, teacher, pending, a user without CPR, or none
 * at all. Server answers arrive through the main looper, so the tests poll with Host.waitFor and
 * waitForStatus, for up to ten seconds each.
 */
package com.oblania.school.stmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Context app;

    /**
     * serverUp starts the server only once per JVM; later calls return at once.
     */
    @Before
    public void up() throws Exception {
        Host.serverUp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Starts with the privacy policy already accepted, so no policy dialog gets in the way.
     */
    MainActivity startAs(String device, boolean storage) throws Exception {
        Host.device(device, storage);
        return Host.start(true);
    }

    /**
     * Returns the newest AlertDialog, or null when none has been shown.
     */
    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call gives the next one, or
     * null when none is left.
     */
    static Intent next(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void j1_firstStartShowsPolicyAndAgreeKeepsItClosed() throws Exception {
        // The policy is not accepted here, so the dialog shows at start. The table check tests
        // substrings of one space-joined list of table names.
        Host.device("new-device-j1", true);
        MainActivity main = Host.start(false);
        Cursor c = sqlhelper.mydatabase.rawQuery("select name from sqlite_master where type='table'", null);
        StringBuilder tables = new StringBuilder();
        while (c.moveToNext()) tables.append(c.getString(0)).append(' ');
        for (String t : new String[]{"stdb", "empdb", "timetable", "todo", "verdb"}) assertTrue(tables.toString().contains(t));
        assertEquals(app.getString(R.string.app_name), main.act_main_tv_title.getText().toString());
        assertEquals(View.VISIBLE, main.act_main_iv_find.getVisibility());
        assertEquals(View.VISIBLE, main.act_main_btn_update.getVisibility());

        Dialog pp = Host.dialogWith(R.id.dlg_pp_wv);
        String html = shadowOf((WebView) pp.findViewById(R.id.dlg_pp_wv)).getLastLoadData().data;
        assertTrue(html.contains(app.getString(R.string.app_name)));
        assertTrue(html.contains(app.getString(R.string.dev_name_Hamza)));
        assertTrue(html.contains(app.getString(R.string.PIF)));
        // The loaded HTML must hold the app name, the developer name and the PIF string, and no
        // "#_" sequence anywhere.
        assertFalse(html.contains("#_"));
        pp.findViewById(R.id.dlg_pp_btn_agree).performClick();
        assertEquals(1, Functions.getINIValue_int("PP accepted", 0, app));
        assertFalse(pp.isShowing());

        // A restart with the policy accepted shows no dialog; the footer link opens it again.
        MainActivity again = Host.start(true);
        assertNull(Host.dialogWith(R.id.dlg_pp_wv));
        again.f_main_tv_pp.performClick();
        assertNotNull(Host.dialogWith(R.id.dlg_pp_wv));
    }

    @Test
    public void j1_disagreeAsksAgainThenClosesTheApp() throws Exception {
        Host.device("new-device-j1", true);
        MainActivity main = Host.start(false);
        // The first disagree only asks for confirmation. "Read again" returns to the policy
        // without finishing the activity.
        Host.dialogWith(R.id.dlg_pp_wv).findViewById(R.id.dlg_pp_btn_disagree).performClick();
        Dialog confirm = Host.dialogWith(R.id.dlg_confirm_btn_readagain);
        confirm.findViewById(R.id.dlg_confirm_btn_readagain).performClick();
        assertFalse(confirm.isShowing());
        assertNotNull(Host.dialogWith(R.id.dlg_pp_wv));
        assertFalse(main.isFinishing());
        Host.dialogWith(R.id.dlg_pp_wv).findViewById(R.id.dlg_pp_btn_disagree).performClick();
        Host.dialogWith(R.id.dlg_confirm_btn_disagree).findViewById(R.id.dlg_confirm_btn_disagree).performClick();
        assertTrue(main.isFinishing());
        // The default is 1, so this passes only if 0 was really stored.
        assertEquals(0, Functions.getINIValue_int("PP accepted", 1, app));
    }

    @Test
    public void j2_adminIsWelcomedWithAdminButtonAndUpdatePrompt() throws Exception {
        MainActivity main = startAs("admin-device-1", true);
        // The admin welcome status carries the user's name.
        Host.waitForStatus(main, app.getString(R.string.lang_welcome) + " منى أحمد السيد");
        assertEquals(View.VISIBLE, main.act_main_btn_admin_control.getVisibility());
        assertTrue(Functions.user_info.user_group_perm_att_all && Functions.user_info.user_group_perm_clinic_super);
        // A fresh device has no stored versions, so the update prompt for the databases appears on
        // its own.
        Host.waitFor(() -> latestAlert() != null && latestAlert().isShowing());
        assertEquals(app.getString(R.string.lang_update_found_for_dbs), shadowOf(latestAlert()).getMessage().toString());
        Host.waitForStatus(main, app.getString(R.string.lang_update_found_for_dbs_and_pics));
    }

    @Test
    public void j2_upToDateActiveUserHasNoPromptAndOnlyItsFlags() throws Exception {
        Host.device("teacher-device-2", true);
        MainActivity main = Host.start(true);
        Host.waitForStatus(main, app.getString(R.string.lang_welcome) + " خالد يوسف المالكي");
        // Storing the server's latest versions makes the next start report everything up to date.
        ini.ini_set_string("alldbs_ver", Functions.latest_verdb_info.alldbs, app);
        ini.ini_set_string("pics_ver", Functions.latest_verdb_info.pics, app);
        AlertDialog firstPrompt = latestAlert();
        main = Host.start(true);
        Host.waitForStatus(main, app.getString(R.string.lang_update_pic_and_dbs_updated));
        // assertSame shows that the second start showed no new alert.
        assertSame(firstPrompt, latestAlert());
        assertEquals(View.INVISIBLE, main.act_main_btn_admin_control.getVisibility());
        assertTrue(Functions.user_info.user_group_perm_clinic);
        assertFalse(Functions.user_info.user_group_perm_social || Functions.user_info.user_admin);
    }

    @Test
    public void j2_unknownAndWaitingDevicesAreTold() throws Exception {
        // An unknown id and a pending id each produce their own status line; the pending one
        // includes the applicant's name.
        MainActivity main = startAs("unknown-device-j2", true);
        Host.waitForStatus(main, app.getString(R.string.lang_you_are_not_registered));
        main = startAs("pending-device-3", true);
        Host.waitForStatus(main, app.getString(R.string.land_account_is_beeing_reviewed));
        assertTrue(Host.status(main.act_main_ll_status).toString().contains("جعفر عباس الحداد"));
    }

    @Test
    public void j3_updateButtonOpensUpdateScreenForActiveUser() throws Exception {
        MainActivity main = Host.welcomed("admin-device-1");
        main.act_main_btn_update.performClick();
        // The update screen is started asynchronously, so the test waits for the intent.
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(update_data.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void j3_updateButtonForUnregisteredWaitingAndOffline() throws Exception {
        MainActivity main = startAs("unknown-device-j3", true);
        Host.waitForStatus(main, app.getString(R.string.lang_you_are_not_registered));
        main.act_main_btn_update.performClick();
        // An unregistered user gets the registration form instead of the update screen.
        Host.waitFor(() -> Host.dialogWith(R.id.dlg_user_info_ed_user_name) != null);

        MainActivity waiting = startAs("pending-device-3", true);
        Host.waitForStatus(waiting, app.getString(R.string.land_account_is_beeing_reviewed));
        waiting.act_main_btn_update.performClick();
        // A pending user gets only a toast, and no activity is started.
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.land_account_is_beeing_reviewed)));
        assertNull(shadowOf(waiting).getNextStartedActivity());

        // With no active network, the start does not reach the server. The update button then
        // writes the "could not connect" line first in the status.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = startAs("admin-device-1", true);
        offline.act_main_btn_update.performClick();
        assertEquals(app.getString(R.string.lang_could_not_connect), Host.status(offline.act_main_ll_status).get(0));
    }

    @Test
    public void j4_registrationIsSentAndKeptWaitingForReview() throws Exception {
        // The nanoTime suffix gives an id the server has no record of before this test registers
        // it.
        String device = "new-device-" + System.nanoTime();
        MainActivity main = startAs(device, true);
        Host.waitForStatus(main, app.getString(R.string.lang_you_are_not_registered));
        main.act_main_btn_update.performClick();
        Host.waitFor(() -> Host.dialogWith(R.id.dlg_user_info_ed_user_name) != null);
        Dialog dlg = Host.dialogWith(R.id.dlg_user_info_ed_user_name);
        ((EditText) dlg.findViewById(R.id.dlg_user_info_ed_user_name)).setText("سارة محمد");
        ((EditText) dlg.findViewById(R.id.dlg_user_info_ed_user_cpr)).setText("900101010");
        ((EditText) dlg.findViewById(R.id.dlg_user_info_ed_user_password)).setText("4321");
        dlg.findViewById(R.id.dlg_user_info_btn_OK).performClick();
        Host.waitForStatus(main, "dear, سارة محمد your application has been sent");

        // On a restart, the device is recognised as a pending applicant under the name just sent.
        MainActivity again = startAs(device, true);
        Host.waitForStatus(again, app.getString(R.string.lang_dear_user) + " سارة محمد " + app.getString(R.string.land_account_is_beeing_reviewed));
    }

    @Test
    public void j5_menuCheckUpdateRunsTheDatabaseUpdateOnYes() throws Exception {
        MainActivity main = Host.welcomed("teacher-device-2");
        // Any stored version that differs from the latest one makes the menu check offer the
        // database update.
        ini.ini_set_string("alldbs_ver", "old", app);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_check_update));
        Host.waitFor(() -> latestAlert() != null && latestAlert().isShowing()
                && app.getString(R.string.lang_update_found_for_dbs).equals(shadowOf(latestAlert()).getMessage().toString()));
        Host.press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        Host.waitForImport();
        // After Yes, the import fills all 8 students and stores the latest databases version.
        assertEquals(8, Host.rows(sqlhelper.tbl_stdb));
        assertEquals(Functions.latest_verdb_info.alldbs, ini.ini_get_string("alldbs_ver", app));

        // Once both versions are current, the check reports "up to date" instead of prompting.
        ini.ini_set_string("pics_ver", Functions.latest_verdb_info.pics, app);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_check_update));
        Host.waitForStatus(main, app.getString(R.string.lang_update_pic_and_dbs_updated));

        shadowOf(main).clearNextStartedActivities();
        // The Tools menu item opens the same update_data screen as the update button.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_tools));
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(update_data.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void j6_clearAllDataEmptiesTablesPhotosAndSettings() throws Exception {
        MainActivity main = startAs("unknown-device-j6", true);
        // One student row, a photo file and a version are planted so the clear can be seen on each
        // of them.
        stdb s = new stdb();
        s.stname = "x"; s.stno = "1"; s.stclass = "c"; s.cpr = "1"; s.tel = ""; s.tel2 = ""; s.code = ""; s.chronic_diseases = "";
        sqlhelper.stdb_insert_record(s);
        new File(Functions.loc_path_pic_st).mkdirs();
        File photo = new File(Functions.get_st_pic_path("1"));
        assertTrue(photo.createNewFile());
        ini.ini_set_string("alldbs_ver", "7", app);

        main.act_main_btn_clear_all_data.performClick();
        Host.press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, Host.rows(sqlhelper.tbl_stdb));
        assertFalse(photo.exists());
        assertEquals("", ini.ini_get_string("alldbs_ver", app));
        assertEquals(app.getString(R.string.lang_all_data_cleared), Host.status(main.act_main_ll_status).get(0));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_photos));
        // The delete-photos menu item asks with the same title as clearing all data.
        assertEquals(app.getString(R.string.land_clear_all_data), shadowOf(latestAlert()).getTitle().toString());
    }

    @Test
    public void j7_aboutShowsVersionAndLogoOpensStorePage() throws Exception {
        MainActivity main = startAs("unknown-device-j7", true);
        main.act_main_btn_about.performClick();
        Dialog about = Host.dialogWith(R.id.lang_about_tv_ver);
        // The version line must end with ": 28".
        assertTrue(Host.texts(about.findViewById(R.id.lang_about_tv_ver)).get(0).endsWith(": 28"));
        about.findViewById(R.id.act_about_iv_logo).performClick();
        Intent store = next(main);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().endsWith("details?id=" + Functions.APPLICATION_ID));
    }

    @Test
    public void j8_tilesOpenTheirScreensWithThePermission() throws Exception {
        MainActivity main = Host.welcomed("admin-device-1");
        main.act_main_iv_clinic.performClick();
        Intent i = next(main);
        assertEquals(clinic_visit_daily.class.getName(), i.getComponent().getClassName());
        assertEquals(app.getString(R.string.lang_clinic), i.getStringExtra("department"));
        assertTrue(i.getBooleanExtra("can_see_details", false));
        // Each department tile opens department_visit_daily with its own table name, in this same
        // order.
        View[] tiles = {main.act_main_tv_social, main.act_main_tv_supervision, main.act_main_iv_guide};
        String[] tables = {"social_visits", "supervision_visits", "guide_visits"};
        for (int t = 0; t < tiles.length; t++) {
            tiles[t].performClick();
            i = next(main);
            assertEquals(department_visit_daily.class.getName(), i.getComponent().getClassName());
            assertEquals(tables[t], i.getStringExtra("table_name"));
        }
        main.act_main_iv_att_single.performClick();
        i = next(main);
        assertEquals(att_single_activity.class.getName(), i.getComponent().getClassName());
        // The single attendance tile passes the welcomed user's own CPR.
        assertEquals("820505678", i.getStringExtra("cpr"));
        main.act_main_iv_att.performClick();
        assertEquals(att_daily.class.getName(), next(main).getComponent().getClassName());
        main.act_main_btn_admin_control.performClick();
        assertEquals(admin_control_activity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void j8_withoutThePermissionThePasswordIsAlwaysWrong() throws Exception {
        MainActivity main = Host.welcomed("teacher-device-2");
        // The teacher lacks the social permission, so a password dialog opens instead of the
        // screen; confirming it with an empty password is rejected.
        main.act_main_iv_social.performClick();
        assertNull(next(main));
        AlertDialog password = latestAlert();
        assertEquals(app.getString(R.string.lang_user_password), shadowOf(password).getTitle().toString());
        Host.press(password, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.lang_wrong_password), ShadowToast.getTextOfLatestToast());

        MainActivity noCpr = Host.welcomed("nocpr-device-4");
        // A user with no CPR is told to update it. The user info form opens with an empty password
        // field.
        noCpr.act_main_tv_att_single.performClick();
        assertEquals(app.getString(R.string.lang_please_update_your_cpr), ShadowToast.getTextOfLatestToast());
        assertEquals("the server's password is not shown", "", ((EditText) Host.dialogWith(R.id.dlg_user_info_ed_user_cpr)
                .findViewById(R.id.dlg_user_info_ed_user_password)).getText().toString());
        assertNull(shadowOf(noCpr).getNextStartedActivity());
    }

    @Test
    public void j9_deniedStoragePermissionLeadsToAppSettings() throws Exception {
        MainActivity main = startAs("unknown-device-j9", false);
        // Storage was not granted, so the start requests WRITE_EXTERNAL_STORAGE first. The denial
        // is then replayed with request code 1.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog ask = latestAlert();
        assertEquals(app.getString(R.string.land_grant_storage_permission), shadowOf(ask).getTitle().toString());
        // This consumes the intent started by the permission request at launch, so the next read
        // gets the settings intent.
        shadowOf(main).getNextStartedActivityForResult(); // the start's permission request
        Host.press(ask, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this app's own package details page.
        assertEquals("package:com.oblania.school.stmanager", settings.getData().toString());
    }
}
