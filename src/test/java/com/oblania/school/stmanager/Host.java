package com.oblania.school.stmanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Dialog;
import android.database.DatabaseUtils;

import stub.SchoolServer;

/** Does the host's part for the tests and the launcher: the device, the stand-in server, waiting. */
final class Host {

    static boolean serverStarted;
    static Path storage;

    /** Starts the stand-in server once, where stmanager.web_base points. */
    static void serverUp() throws Exception {
        if (serverStarted) return;
        URI base = URI.create(System.getProperty("stmanager.web_base"));
        try {
            new SchoolServer(new File(System.getProperty("stub.data", "stubs/data"))).start(base.getPort());
        } catch (BindException alreadyUp) {
            // another sandbox of this JVM started it
        }
        serverStarted = true;
    }

    /** A device as the user would have it: this id, the storage permission allowed or not. */
    static Application device(String androidId, boolean storageAllowed) throws IOException {
        // Functions keeps the storage folder it saw first, so the device keeps one for the JVM.
        if (storage == null) storage = Files.createTempDirectory("device-storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        Functions.Delete_pics_all(null);
        Functions.Delete_folder(Functions.loc_path, null);
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        if (storageAllowed) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
        Functions.user_info = new user_info();
        Functions.School_code = "1834";
        return app;
    }

    /** Opens MainActivity as the launcher does, with the privacy policy accepted or not. */
    static MainActivity start(boolean policyAccepted) {
        Functions.setINIValue_int("PP accepted", policyAccepted ? 1 : 0, RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        return c.get();
    }

    /** Starts the app on this device and waits for the welcome of its active user. */
    static MainActivity welcomed(String androidId) throws Exception {
        serverUp();
        device(androidId, true);
        MainActivity main = start(true);
        waitForStatus(main, main.getString(R.string.lang_welcome));
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    static void waitForStatus(MainActivity main, String text) {
        waitFor(() -> String.join("\n", status(main.act_main_ll_status)).contains(text));
    }

    /** The newest dialog on screen that holds this view. */
    static Dialog dialogWith(int viewId) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) return shown.get(i);
        }
        return null;
    }

    /** Presses a button of an AlertDialog; its listener runs from the main looper. */
    static void press(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static long rows(String table) {
        return DatabaseUtils.queryNumEntries(sqlhelper.mydatabase, table);
    }

    /** Runs the app's own database update against the stand-in and waits for its three imports. */
    static void importData(android.content.Context activity) {
        sqlhelper.empty_tbl_All();
        mud_update.do_update_alldbs(activity);
        waitForImport();
    }

    /** Waits for the database update's last import, the timetable's, to finish. */
    static void waitForImport() {
        waitFor(() -> rows(sqlhelper.tbl_timetable) > 0 && !new File(Functions.loc_path_json_timetable).exists());
    }

    /**
     * A download cut short, at a file: URL. The zip location is marked, so that its removal shows
     * the end of the unpack.
     */
    static String brokenArchive() throws IOException {
        File broken = File.createTempFile("broken", ".zip");
        Files.write(broken.toPath(), new byte[]{'P', 'K', 3, 4, 20, 0});
        new File(Functions.loc_path).mkdirs();
        new File(Functions.StorezipFileLocation).createNewFile();
        return broken.toURI().toString();
    }

    /** After a failed unpack, the spinner of the unpack is the last dialog: no import started. */
    static boolean noImportStarted() {
        waitFor(() -> !new File(Functions.StorezipFileLocation).exists());
        return RuntimeEnvironment.getApplication().getString(R.string.land_please_wait)
                .equals(shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /** Runs the app's own pictures update against the stand-in and waits for the photos. */
    static void importPhotos(android.content.Context activity) {
        mud_update.do_update_pics(activity);
        waitFor(() -> new File(Functions.get_emp_pic_path("780101234")).length() > 0
                && !new File(Functions.StorezipFileLocation).exists());
    }

    /** Taps the view, then opens the screen that the tap starts. */
    static <T extends android.app.Activity> T open(android.app.Activity from, View tap, Class<T> screen) {
        tap.performClick();
        return opened(from, screen);
    }

    /** Builds the screen that this activity last started, as Android would. */
    static <T extends android.app.Activity> T opened(android.app.Activity from, Class<T> screen) {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the visible TextViews under a view, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    static List<String> status(LinearLayout statusLines) {
        return texts(statusLines);
    }
}
