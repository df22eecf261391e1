/*
 * Starts the app as its launcher would and prints what MainActivity shows, asserting nothing. Host
 * brings the server up, sets the device id from the "device" system property (default
 * "new-device") and starts the activity. It waits for the status area to hold more than one line,
 * and a timeout is caught so the screen is printed as it stands. The output lists the title, every
 * tile label, the visible buttons, the status lines and each dialog still showing.
 */
package com.oblania.school.stmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric: the stand-in server beside it, the device id of
 * -Ddevice (a new device when not given), the permissions a user would allow, then MainActivity as
 * the launcher opens it, and what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.serverUp();
        Host.device(System.getProperty("device", "new-device"), true);
        MainActivity main = Host.start(false);
        try {
            // Host.waitFor reports a timeout as an AssertionError; catching it lets the printout
            // go ahead.
            Host.waitFor(() -> Host.status(main.act_main_ll_status).size() > 1);
        } catch (AssertionError noAnswer) {
            // the screen is printed as it stands
        }
        StringBuilder out = new StringBuilder("\n=== " + main.getTitle() + " ===\n");
        out.append("title: ").append(main.act_main_tv_title.getText()).append('\n');
        out.append("tiles:");
        for (android.widget.TextView t : new android.widget.TextView[]{main.act_main_tv_find, main.act_main_tv_timetable, main.act_main_tv_emp,
                main.act_main_tv_notes, main.act_main_tv_clinic, main.act_main_tv_social, main.act_main_tv_supervision,
                main.act_main_tv_guide, main.act_main_tv_att_single, main.act_main_tv_att}) {
            out.append(" [").append(t.getText()).append(']');
        }
        out.append("\nbuttons:");
        for (View b : new View[]{main.act_main_btn_update, main.act_main_btn_clear_all_data, main.act_main_btn_about,
                main.act_main_btn_admin_control, main.act_main_btn_test, main.f_main_tv_pp}) {
            // Only visible buttons are printed; every view in the array is cast to Button, so each
            // must be one.
            if (b.getVisibility() == View.VISIBLE) out.append(" [").append(((android.widget.Button) b).getText()).append(']');
        }
        out.append("\nstatus: ").append(Host.status(main.act_main_ll_status)).append('\n');
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            out.append("dialog: ");
            // Alert dialogs are printed as title and message. For other dialogs, any HTML loaded
            // into dlg_pp_wv is printed with tags turned into spaces and whitespace runs collapsed
            // ("<b>Hi</b>\n x" gives " Hi x"), followed by the dialog's texts.
            if (d instanceof AlertDialog) {
                out.append(shadowOf((AlertDialog) d).getTitle()).append(" - ").append(shadowOf((AlertDialog) d).getMessage());
            } else {
                WebView page = d.findViewById(R.id.dlg_pp_wv);
                if (page != null) out.append(shadowOf(page).getLastLoadData().data.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " "));
                out.append(Host.texts(d.getWindow().getDecorView()));
            }
            out.append('\n');
        }
        System.out.println(out);
    }
}
