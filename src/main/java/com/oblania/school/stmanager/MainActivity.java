/*
 * Main menu screen of the app: it opens the local database, loads stored settings, shows a
 * privacy-policy dialog until accepted, and when a network is up asks the server for the device
 * user's account status and permissions. The reply is parsed into the shared Functions.user_info
 * object, and the menu tiles read those flags when tapped to decide between opening a screen and
 * showing a denial dialog. Check_user_info performs the request and hands the JSON to
 * Process_json_Check_user; for an active user that parser also runs Process_json_get_verdb_info on
 * the same reply, which reads the latest data versions and may offer a database update.
 * Unregistered users can submit their details through Show_user_info_dlg and add_modify_user.
 * Write-storage permission is requested at start and checked again before a manual update.
 */
package com.oblania.school.stmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Every background task here is an inner class, so it can touch the views and the shared Functions
 * state. Create_Components must run after setContentView and before any listener is attached,
 * because all widget fields stay null until it runs.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The activity's own context, captured once so anonymous listeners and inner tasks can build
     * dialogs and read settings without qualifying MainActivity.this.
     */
    @SuppressWarnings("FieldCanBeLocal")
    final Context context = this;
    Button act_main_btn_update, act_main_btn_about, act_main_btn_clear_all_data, act_main_btn_admin_control, f_main_tv_pp;
    Button act_main_btn_test;
    /**
     * Holds the most recent manual user check so onDestroy can close its progress dialog; each new
     * check replaces the reference.
     */
    get_user_info user_info_task;
    /**
     * Holds the most recent manual version check for the same reason as user_info_task; it stays
     * null until the menu item starts a check.
     */
    get_verdb_info verdb_info_task;
    TextView act_main_tv_title, act_main_tv_find, act_main_tv_timetable, act_main_tv_emp, act_main_tv_notes, act_main_tv_clinic, act_main_tv_social, act_main_tv_supervision, act_main_tv_guide, act_main_tv_att_single, act_main_tv_att;
    ImageView act_main_iv_find, act_main_iv_timetable, act_main_iv_emp, act_main_iv_notes, act_main_iv_clinic, act_main_iv_social, act_main_iv_supervision, act_main_iv_guide, act_main_iv_att_single, act_main_iv_att;
    /**
     * Small busy indicator shown while a server task runs and hidden again in each task's
     * onPostExecute.
     */
    ProgressBar act_main_pb_working;
    Boolean isParsing = false;
    /**
     * Container that Modu_dialogs.show_loc_massage writes its status messages into, so in-screen
     * feedback from every task ends up here.
     */
    LinearLayout act_main_ll_status;


    /**
     * Looks up every view from activity_main, so it needs setContentView to have run first. The
     * admin button starts INVISIBLE, which keeps its layout space, and only
     * Process_json_Check_user can make it visible, for an active user whose user_admin flag is
     * set.
     */
    public void Create_Components() {
        f_main_tv_pp = (Button) findViewById(R.id.f_main_tv_pp);
        act_main_btn_update = (Button) findViewById(R.id.act_main_btn_update);
        act_main_btn_about = (Button) findViewById(R.id.act_main_btn_about);
        act_main_btn_clear_all_data = (Button) findViewById(R.id.act_main_btn_clear_all_data);
        act_main_btn_admin_control = (Button) findViewById(R.id.act_main_btn_admin_control);
        act_main_btn_admin_control.setVisibility(View.INVISIBLE);
        act_main_btn_test = (Button) findViewById(R.id.act_main_btn_test);
        act_main_pb_working = (ProgressBar) findViewById(R.id.act_main_pb_working);
        act_main_tv_title = (TextView) findViewById(R.id.act_main_tv_title);
        act_main_tv_title.setText(getResources().getString(R.string.app_name));
        act_main_iv_find = (ImageView) findViewById(R.id.act_main_iv_find);
        act_main_iv_timetable = (ImageView) findViewById(R.id.act_main_iv_timetable);
        act_main_iv_emp = (ImageView) findViewById(R.id.act_main_iv_emp);
        act_main_iv_notes = (ImageView) findViewById(R.id.act_main_iv_notes);
        act_main_iv_clinic = (ImageView) findViewById(R.id.act_main_iv_clinic);
        act_main_iv_social = (ImageView) findViewById(R.id.act_main_iv_social);
        act_main_iv_supervision = (ImageView) findViewById(R.id.act_main_iv_supervision);
        act_main_iv_guide = (ImageView) findViewById(R.id.act_main_iv_guide);
        act_main_iv_att_single = (ImageView) findViewById(R.id.act_main_iv_att_single);
        act_main_iv_att = (ImageView) findViewById(R.id.act_main_iv_att);
        act_main_tv_find = (TextView) findViewById(R.id.act_main_tv_find);
        act_main_tv_timetable = (TextView) findViewById(R.id.act_main_tv_timetable);
        act_main_tv_emp = (TextView) findViewById(R.id.act_main_tv_emp);
        act_main_tv_notes = (TextView) findViewById(R.id.act_main_tv_notes);
        act_main_tv_clinic = (TextView) findViewById(R.id.act_main_tv_clinic);
        act_main_tv_social = (TextView) findViewById(R.id.act_main_tv_social);
        act_main_tv_supervision = (TextView) findViewById(R.id.act_main_tv_supervision);
        act_main_tv_guide = (TextView) findViewById(R.id.act_main_tv_guide);
        act_main_tv_att_single = (TextView) findViewById(R.id.act_main_tv_att_single);
        act_main_tv_att = (TextView) findViewById(R.id.act_main_tv_att);
        act_main_ll_status = (LinearLayout)findViewById(R.id.act_main_ll_status);


    }

    /**
     * Startup order matters: the database handle is stored in the static sqlhelper.mydatabase
     * before tables are created, views are bound before listeners are wired, and settings are
     * loaded before the privacy flag and the server check read stored values.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // The opened database is kept in a static field of sqlhelper, so sqlhelper's other
        // methods, such as the table creation just below and the table emptying in clearalldata,
        // can use it without a handle being passed.
        sqlhelper.mydatabase = openOrCreateDatabase(sqlhelper.Database, MODE_PRIVATE, null);
        sqlhelper.Create_Table_if_not_exit();
        Create_Components();
        ini.load_ini_settings(context);


        // The policy dialog appears on every start until the agree button stores 1 under this key;
        // a missing value defaults to 0 and so shows it.
        if (Functions.getINIValue_int("PP accepted",0, context) == 0) {
            show_pp_dlg();
        }

        // The startup check is only attempted with an active connection. It uses get_user_info_bg,
        // which reports status in the screen and does not open the update or registration screens
        // the way the manual check does.
        if (isNetworkAvailable()) {
            new get_user_info_bg().execute();
        }


        // Each menu entry is an image and a caption sharing one listener, so either can be tapped.
        // The first four entries open their screens with no permission check.
        View.OnClickListener act_flds_listner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(MainActivity.this, Find_student_activity.class);
                startActivity(intent);
            }
        };

        View.OnClickListener act_makatab_listner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(MainActivity.this, Timetable_activity.class);
                startActivity(intent);
            }
        };

        View.OnClickListener act_notes_listner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(MainActivity.this, Notes_activity.class);
                startActivity(intent);
            }
        };

        View.OnClickListener act_emp_listner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(MainActivity.this, Emps_activity.class);
                startActivity(intent);
            }
        };

        // Manual update path: storage permission must already be granted and a network must be
        // present. If permission is missing the request dialog opens and nothing else happens, so
        // the user has to tap again after granting.
        View.OnClickListener act_main_btn_update_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStoragePermissionGranted()) {
                    if (isNetworkAvailable()) {
                        user_info_task = new get_user_info();
                        user_info_task.execute();
                    } else {

                        // Without a network the same text goes both to a toast and into the status
                        // area.
                        String msg = getString(R.string.lang_could_not_connect);
                        Functions.showmessage(msg,getApplicationContext());
                        Modu_dialogs.show_loc_massage(msg,act_main_ll_status, context);
                    }
                }
            }
        };

        View.OnClickListener act_main_btn_clear_all_data_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearalldataconfirm();
            }
        };

        View.OnClickListener act_main_btn_about_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Show_about_dlg();
            }
        };

        // Visibility of this button follows user_admin, but opening the screen depends on the
        // separate user_group_perm_admin flag, so a visible button can still lead to the denial
        // dialog.
        View.OnClickListener act_main_btn_admin_control_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Functions.user_info.user_group_perm_admin) {
                    Intent intent;
                    intent = new Intent(MainActivity.this, admin_control_activity.class);
                    startActivity(intent);
                } else {
                    Modu_dialogs.show_fake_password_dld( context);
                }

            }
        };


        // The department tiles follow one pattern: the matching user_group_perm_* flag gates
        // entry, and the *_super flag is passed as can_see_details. A user with clinic permission
        // but no clinic_super flag, for example, opens the screen with can_see_details false.
        View.OnClickListener act_clinic_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Functions.user_info.user_group_perm_clinic) {
                    Intent intent;
                    intent = new Intent(MainActivity.this, clinic_visit_daily.class);

                    // The clinic entry opens its own screen and passes no table_name, unlike the
                    // social, supervision and guide entries, which share department_visit_daily.
                    intent.putExtra("department", getString(R.string.lang_clinic));
                    intent.putExtra("can_see_details", Functions.user_info.user_group_perm_clinic_super);


                    startActivity(intent);
                } else {
                    Modu_dialogs.show_fake_password_dld(context);
                }
            }
        };


        View.OnClickListener act_social_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Functions.user_info.user_group_perm_social) {
                    Intent intent;
                    intent = new Intent(MainActivity.this, department_visit_daily.class);
                    // department_visit_daily is reused for several departments, and this
                    // table_name extra tells it which table to work with.
                    intent.putExtra("table_name", "social_visits");
                    intent.putExtra("can_see_details", Functions.user_info.user_group_perm_social_super);
                    intent.putExtra("department", getString(R.string.lang_social));

                    startActivity(intent);

                } else {
                    Modu_dialogs.show_fake_password_dld( context);
                }
            }
        };

        View.OnClickListener act_supervision_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Functions.user_info.user_group_perm_supervision) {
                    Intent intent;
                    intent = new Intent(MainActivity.this, department_visit_daily.class);
                    intent.putExtra("table_name", "supervision_visits");
                    intent.putExtra("department", getString(R.string.lang_supervision));
                    intent.putExtra("can_see_details", Functions.user_info.user_group_perm_supervision_super);

                    startActivity(intent);
                } else {
                    Modu_dialogs.show_fake_password_dld( context);
                }
            }
        };


        View.OnClickListener act_guide_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Functions.user_info.user_group_perm_guide) {
                    Intent intent;
                    intent = new Intent(MainActivity.this, department_visit_daily.class);
                    intent.putExtra("table_name", "guide_visits");
                    intent.putExtra("department", getString(R.string.lang_guide));
                    intent.putExtra("can_see_details", Functions.user_info.user_group_perm_guide_super);

                    startActivity(intent);
                } else {
                    Modu_dialogs.show_fake_password_dld( context);
                }
            }
        };


        // Personal attendance needs both the own-attendance permission and a stored CPR, because
        // the CPR is what gets passed to the attendance screen.
        View.OnClickListener act_main_iv_att_single_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Functions.user_info.user_group_perm_att_own) {
                    // With no CPR on record the user is told to update it and the user-info form
                    // opens. Its arguments are not read; the form is prefilled from
                    // Functions.user_info.
                    if (Functions.user_info.user_cpr.equalsIgnoreCase("")) {
                        Functions.showmessage(getString(R.string.lang_please_update_your_cpr), context);

                        Show_user_info_dlg("", "", "", "","");
                    } else {
                        Intent intent;
                        intent = new Intent(MainActivity.this, att_single_activity.class);
                        intent.putExtra("cpr", Functions.user_info.user_cpr);
                        intent.putExtra("stname", Functions.user_info.user_name);
                        intent.putExtra("department", Functions.user_info.user_group_name);
                        startActivity(intent);
                    }
                } else {
                    Modu_dialogs.show_fake_password_dld( context);
                }
            }
        };

        // Whole-school attendance is gated only by user_group_perm_att_all and passes no extras.
        View.OnClickListener act_main_iv_att_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Functions.user_info.user_group_perm_att_all) {
                    Intent intent;
                    intent = new Intent(MainActivity.this, att_daily.class);
                    startActivity(intent);
                } else {
                    Modu_dialogs.show_fake_password_dld(context);
                }
            }
        };


        // Each listener is attached to both the icon and the caption of its entry.
        act_main_iv_find.setOnClickListener(act_flds_listner);
        act_main_tv_find.setOnClickListener(act_flds_listner);

        act_main_iv_timetable.setOnClickListener(act_makatab_listner);
        act_main_tv_timetable.setOnClickListener(act_makatab_listner);

        act_main_iv_notes.setOnClickListener(act_notes_listner);
        act_main_tv_notes.setOnClickListener(act_notes_listner);

        act_main_iv_emp.setOnClickListener(act_emp_listner);
        act_main_tv_emp.setOnClickListener(act_emp_listner);

        act_main_iv_clinic.setOnClickListener(act_clinic_listener);
        act_main_tv_clinic.setOnClickListener(act_clinic_listener);

        act_main_iv_social.setOnClickListener(act_social_listener);
        act_main_tv_social.setOnClickListener(act_social_listener);

        act_main_iv_supervision.setOnClickListener(act_supervision_listener);
        act_main_tv_supervision.setOnClickListener(act_supervision_listener);

        act_main_iv_guide.setOnClickListener(act_guide_listener);
        act_main_tv_guide.setOnClickListener(act_guide_listener);

        act_main_iv_att_single.setOnClickListener(act_main_iv_att_single_listener);
        act_main_tv_att_single.setOnClickListener(act_main_iv_att_single_listener);

        act_main_iv_att.setOnClickListener(act_main_iv_att_listener);
        act_main_tv_att.setOnClickListener(act_main_iv_att_listener);


        // The bottom buttons are wired separately from the menu tiles.
        act_main_btn_update.setOnClickListener(act_main_btn_update_listener);
        act_main_btn_clear_all_data.setOnClickListener(act_main_btn_clear_all_data_listener);
        act_main_btn_about.setOnClickListener(act_main_btn_about_listener);
        act_main_btn_admin_control.setOnClickListener(act_main_btn_admin_control_listener);
        // Called at startup only for its side effect: on API 23 and later it opens the permission
        // request when write-storage access is missing; the boolean result is ignored here.
        isStoragePermissionGranted();

        // The test button is hidden with GONE, so it takes no layout space.
        act_main_btn_test.setVisibility(View.GONE);
        // The policy caption reopens the same dialog that is forced on first start.
        f_main_tv_pp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                show_pp_dlg();

            }
        });
    }

    /**
     * Builds the privacy-policy dialog from the pp.htm asset with placeholders filled in. The
     * dialog cannot be cancelled by back or an outside tap, so the user has to agree or disagree.
     */
    private void show_pp_dlg(){

        final  Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dlg_pp);

        // The width is set after setContentView so the dialog fills the screen width while its
        // height follows the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setTitle(getString(R.string.privacy_policy));
        // Not cancellable, so the dialog cannot be dismissed without recording a choice.
        dialog.setCancelable(false);

        android.webkit.WebView dlg_pp_wv;
        dlg_pp_wv = (android.webkit.WebView)dialog.findViewById(R.id.dlg_pp_wv);
        // JavaScript is enabled for the policy page, and a plain WebViewClient keeps any link it
        // follows inside this WebView instead of handing it to a browser.
        dlg_pp_wv.getSettings().setJavaScriptEnabled(true);
        dlg_pp_wv.setWebViewClient(new WebViewClient());

        String text = Functions.getTextFromAsset(context,"pp.htm");
        String app_name = getString(R.string.app_name);

        // The dev_id resource must parse as an integer; otherwise parseInt throws and the dialog
        // is never built.
        int dev_id = Integer.parseInt(getString(R.string.dev_id));
        String PIF = getString(R.string.PIF);


        String dev_name = "Alex Doe";
        // Ids 1 to 6 select a developer-name string resource; any other id keeps the fallback name
        // assigned just above.
        switch (dev_id){
            case 1: dev_name = getString(R.string.dev_name_Hamza); break;
            case 2: dev_name = getString(R.string.dev_name_Tahera); break;
            case 3: dev_name = getString(R.string.dev_name_Moosa); break;
            case 4: dev_name = getString(R.string.dev_name_Maitham); break;
            case 5: dev_name = getString(R.string.dev_name_Khatoon); break;
            case 6: dev_name = getString(R.string.dev_name_Mofeed); break;
        }
        // String.replaceAll treats the first argument as a regular expression; these placeholder
        // tokens contain no special characters, so each occurrence is replaced literally.
        text = text.replaceAll("#_app_name",app_name);
        text = text.replaceAll("#_dev_name",dev_name);
        text = text.replaceAll("#_PIF",PIF);
        // The filled-in HTML is passed directly as data with the text/html type and a null
        // encoding, not loaded from a URL.
        dlg_pp_wv.loadData(text, "text/html",null);

        Button dlg_pp_btn_agree = (Button)dialog.findViewById(R.id.dlg_pp_btn_agree);
        Button dlg_pp_btn_disagree = (Button)dialog.findViewById(R.id.dlg_pp_btn_disagree);


        // Agreeing stores 1, which stops the dialog from showing on later starts, and then closes
        // it.
        dlg_pp_btn_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Functions.setINIValue_int("PP accepted",1, context);
                dialog.dismiss();
            }
        });


        // Disagreeing stores 0 and opens a confirmation dialog over the policy, which stays open
        // underneath because it is not dismissed here.
        dlg_pp_btn_disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Functions.setINIValue_int("PP accepted",0, context);
                show_confirmation_dlg();
            }
        });

        dialog.show();
    }

    /**
     * Second step after disagreeing. Read again closes only this dialog, which uncovers the policy
     * dialog still open beneath it; disagreeing again stores 0 and finishes the activity.
     */
    private void show_confirmation_dlg(){

        final  Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dlg_confirmation);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setTitle(getString(R.string.privacy_policy));
        // Also not cancellable, so back cannot slip past the choice and leave neither dialog
        // answered.
        dialog.setCancelable(false);


        Button dlg_confirm_btn_disagree = (Button)dialog.findViewById(R.id.dlg_confirm_btn_disagree);
        Button dlg_confirm_btn_readagain = (Button)dialog.findViewById(R.id.dlg_confirm_btn_readagain);


        // Only this confirmation dialog is dismissed, which reveals the policy dialog still open
        // underneath.
        dlg_confirm_btn_readagain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });


        // Disagreeing twice stores 0 and finishes the activity, so the policy dialog reappears on
        // the next start.
        dlg_confirm_btn_disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Functions.setINIValue_int("PP accepted",0, context);
                MainActivity.this.finish();
            }
        });

        dialog.show();
    }

    /**
     * Returns true right away below API 23, where storage permission is granted at install. On
     * newer versions it returns false and starts the request whenever access is missing; the
     * answer arrives later in onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("permission note", "Permission is granted");
                return true;
            } else {
                Log.v("permission note", "Permission is revoked");
                // Request code 1 must match the case in onRequestPermissionsResult, which is where
                // a denial is handled.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            Log.v("permission note", "Permission is granted");
            return true;
        }
    }

    /**
     * Reports a connection only when a default network exists and is connected;
     * getActiveNetworkInfo returns null when there is none, and that case yields false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Wipes local state in order: all tables, all stored pictures, then the settings, then
     * recomputes the update status so later checks compare against the cleared versions.
     */
    public void clearalldata() {
        sqlhelper.empty_tbl_All();
        Functions.Delete_pics_all(getApplicationContext());
        ini.ini_clear(context);
        // Runs last so the computed update status reflects the already cleared settings and
        // tables.
        Functions.set_cur_update_status(context);
    }


    /**
     * Asks for confirmation before clearing everything. Only the positive button clears data and
     * reports it in a toast and in the status area; the negative button has no listener and just
     * closes the dialog.
     */
    public void clearalldataconfirm(){
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.land_clear_all_data))
                .setMessage(R.string.lang_do_you_want_to_clear_all_data)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.lang_yes_iam_sure, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        clearalldata();
                        String msg = getString(R.string.lang_all_data_cleared);

                        Functions.showmessage(msg,context);
                        Modu_dialogs.show_loc_massage(msg, act_main_ll_status, context);
                    }

                })
                .setNegativeButton(R.string.lang_no_dont, null)
                .show();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Menu actions start tasks directly. Unlike the update button, the user-info item runs without
     * checking network or storage permission first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_show_tools:
                // Same task as the update button, so an active user is taken on to the update
                // screen when the reply arrives.
                user_info_task = new get_user_info();
                user_info_task.execute();
                break;

            // Starts a standalone version check whose reply is parsed by
            // Process_json_get_verdb_info, the same method the user check uses.
            case R.id.action_check_update:
                verdb_info_task = new get_verdb_info();
                verdb_info_task.execute();
                break;

            // The delete-photos item goes through the full clear-all confirmation, not a
            // photos-only delete.
            case R.id.action_delete_photos:
                clearalldataconfirm();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Startup status check. Its own background work is empty; it exists to show the busy indicator
     * and to order its result after Check_user_info.
     */
    private class get_user_info_bg extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            act_main_pb_working.setVisibility(View.VISIBLE);
            // execute() runs tasks one after another on AsyncTask's default serial executor. This
            // request is queued before the outer task's background step, so its reply is posted
            // and parsed before the outer task's onPostExecute reads Functions.user_info.
            new  Check_user_info().execute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Nothing to do in the background; the real request runs in the Check_user_info task
            // started from onPreExecute.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // The message is picked from the flags set by the parser. A user_active value of -1
            // gives not registered, 1 gives the welcome with the name, and any other value gives
            // the under-review message.
            act_main_pb_working.setVisibility(View.GONE);
            isParsing = false;

            String msg = "";
            if (Functions.user_info.user_not_found){
                msg = getString(R.string.lang_you_are_not_registered);
            } else if (Functions.user_info.user_active){
                msg = getString(R.string.lang_welcome) + " " + Functions.user_info.user_name;
            }
            else if (!Functions.user_info.user_active){
                msg = getString(R.string.lang_dear_user) + " "  + Functions.user_info.user_name + " " + getString(R.string.land_account_is_beeing_reviewed);
            }
            Modu_dialogs.show_loc_massage(msg, act_main_ll_status, context);

            super.onPostExecute(result);
        }
    }



    @Override
    protected void onDestroy() {
        // The spinner of a check still running closes with the screen, so its window is not
        // leaked when the screen goes, for example on rotation.
        if (user_info_task != null)
            user_info_task.progressDialog.dismiss();
        if (verdb_info_task != null)
            verdb_info_task.progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Manual user check from the update button or the menu. Like get_user_info_bg it relies on
     * Check_user_info being queued first, and it then acts on the result: registration form,
     * update screen, or review notice.
     */
    private class get_user_info extends AsyncTask<String, String, String> {

        /**
         * Created when the task is constructed, with the activity context, so the task must be
         * made while the activity is alive. onDestroy closes it through user_info_task.
         */
        ProgressDialog progressDialog =new ProgressDialog(context);

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.land_checking_user_info));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            super.onPreExecute();
            act_main_pb_working.setVisibility(View.VISIBLE);
            // Queued before this task's own background step, so the parsed reply is in place
            // before onPostExecute runs.
            new  Check_user_info().execute();
        }

        @Override
        protected String doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            act_main_pb_working.setVisibility(View.GONE);
            isParsing = false;
            // The spinner closes before any follow-up dialog or screen opens, so it never sits on
            // top of them.
            progressDialog.dismiss();
            String msg = "";
            // An unknown device opens the registration form. user_active is also false in this
            // case, so the not-registered message is shown below as well.
            if (Functions.user_info.user_not_found){
                Show_user_info_dlg("","","","","");
                msg = getString(R.string.lang_you_are_not_registered);
            } else if (Functions.user_info.user_active){
                msg = getString(R.string.lang_welcome) + " " + Functions.user_info.user_name;

                Intent intent;
                intent = new Intent(MainActivity.this, update_data.class);
                startActivity(intent);

            }
            else if (!Functions.user_info.user_active){
                msg = getString(R.string.lang_dear_user) + " "  + Functions.user_info.user_name + " " + getString(R.string.land_account_is_beeing_reviewed);
            }
            // Only users who are not active get the toast and status message, which covers both
            // the not-registered and the under-review cases.
            if (!Functions.user_info.user_active) {
                Functions.showmessage(msg,getApplicationContext());
                Modu_dialogs.show_loc_massage(msg, act_main_ll_status, context);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Sends the device's id, app version and stored data versions to the server, then parses the
     * reply on the main thread, which also updates views.
     */
    private class Check_user_info extends AsyncTask<Void, Void, Void> {

        String jsonStr;

        @Override
        protected void onPreExecute(){
            Modu_dialogs.show_loc_massage(getString(R.string.land_checking_user_info),act_main_ll_status, context);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result){
            // Parsing happens here, not in doInBackground, because the parser changes view
            // visibility and can open dialogs. A null jsonStr, when no reply came back, is only
            // logged.
            Process_json_Check_user(jsonStr);

            super.onPostExecute(result);
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            WebRequest sh = new WebRequest();
            Log.d("Response: ", "get_user_info_json");

            // Making a request to url and getting response
            HashMap<String, String> params
                    = new HashMap<String,String>();

            // The request type is the req parameter. The remaining fields identify the device and
            // report what the app currently holds.
            params.put("req","get_user_info_json");
            params.put("android_id",Functions.get_android_id(context));
            params.put("appver",Functions.app_ver);
            // The locally stored data and picture versions are sent as they are in the stored
            // settings.
            params.put("alldbs_ver",ini.ini_get_string("alldbs_ver", context));
            params.put("pics_ver",ini.ini_get_string("pics_ver",context));

            String url = Functions.Get_php_processor_path();
            // This request passes 2 as WebRequest's method type, while the other two requests pass
            // 1.
            int methodtype = 2;
            jsonStr = sh.makeWebServiceCall(url,methodtype,params);

            return null;
        }
    }

    /**
     * Parses the user-info reply into Functions.user_info. Only q_result 1 is read further; any
     * other value shows the limited-access message. Returns a non-null string when parsing
     * succeeds and null on a parse error or a missing reply; the callers ignore the result.
     */
    private String Process_json_Check_user(String jsonStr) {

        if (jsonStr != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);

                String msg = "";

                // A missing q_result, or a body that is not JSON, throws JSONException and ends up
                // in the catch, so nothing is updated.
                String qrlt = jsonObj.getString("q_result");

                // Every entry in user_info is applied in turn, so with several entries the last
                // one decides the final state.
                if (qrlt.equalsIgnoreCase("1")){
                    // Getting all params from json

                    JSONArray user_entries = jsonObj.getJSONArray("user_info");

                    // looping through all user entries
                    for (int i = 0; i < user_entries.length(); i++) {
                        JSONObject d = user_entries.getJSONObject(i);

                        // user_active 1 means active and -1 means unknown device; any other value
                        // such as 0 leaves both flags false, which the callers treat as under
                        // review.
                        Functions.user_info.user_active=d.getString("user_active").equalsIgnoreCase("1");
                        Functions.user_info.user_not_found=(d.getString("user_active").equalsIgnoreCase("-1"));

                        // Identity fields are stored for both active and under-review users, so
                        // the registration form can be prefilled.
                        if (!Functions.user_info.user_not_found) {
                            Functions.user_info.user_id = d.getString("user_id");
                            Functions.user_info.user_android_id = d.getString("user_android_id");
                            Functions.user_info.user_name = d.getString("user_name");
                            Functions.user_info.user_cpr = d.getString("user_cpr");

                            // Permission flags are refreshed only for an active user. For an
                            // inactive one the flags keep whatever values they held before.
                            if (Functions.user_info.user_active) {
                                Functions.user_info.user_admin = d.getString("user_admin").equalsIgnoreCase("1");
                                Functions.user_info.user_group_id = d.getString("user_group_id");
                                Functions.user_info.user_group_name = d.getString("user_group_name");
                                Functions.user_info.user_group_caption = d.getString("user_group_caption");
                                Functions.user_info.user_group_perm_clinic = d.getString("user_group_perm_clinic").equalsIgnoreCase("1");
                                Functions.user_info.user_group_perm_social = d.getString("user_group_perm_social").equalsIgnoreCase("1");
                                Functions.user_info.user_group_perm_guide = d.getString("user_group_perm_guide").equalsIgnoreCase("1");
                                Functions.user_info.user_group_perm_supervision = d.getString("user_group_perm_supervision").equalsIgnoreCase("1");
                                Functions.user_info.user_group_perm_admin = d.getString("user_group_perm_admin").equalsIgnoreCase("1");
                                Functions.user_info.user_group_perm_clinic_super = d.getString("user_group_perm_clinic_super").equalsIgnoreCase("1");
                                Functions.user_info.user_group_perm_social_super = d.getString("user_group_perm_social_super").equalsIgnoreCase("1");
                                Functions.user_info.user_group_perm_guide_super = d.getString("user_group_perm_guide_super").equalsIgnoreCase("1");
                                Functions.user_info.user_group_perm_supervision_super = d.getString("user_group_perm_supervision_super").equalsIgnoreCase("1");
                                Functions.user_info.user_group_perm_admin_super = d.getString("user_group_perm_admin_super").equalsIgnoreCase("1");
                                Functions.user_info.user_group_perm_att_own = d.getString("user_group_perm_att_own").equalsIgnoreCase("1");
                                Functions.user_info.user_group_perm_att_all = d.getString("user_group_perm_att_all").equalsIgnoreCase("1");

                                // Visibility follows user_admin, while the button's click handler
                                // checks user_group_perm_admin.
                                if (Functions.user_info.user_admin) {
                                    act_main_btn_admin_control.setVisibility(View.VISIBLE);
                                } else {
                                    act_main_btn_admin_control.setVisibility(View.INVISIBLE);
                                }

                                // Always true at this point, so the same reply is also parsed for
                                // version info. The reply must then carry a verdb_info array, or
                                // that parser hits its own JSONException and reports nothing.
                                if (Functions.user_info.user_active) {
                                    Process_json_get_verdb_info(jsonStr);
                                }

                            }
                        }
                    }
                }
                else {
                    // A q_result other than 1 leaves Functions.user_info unchanged and only shows
                    // the limited-access notice.
                    msg = getString(R.string.lang_could_not_ver_use_limited_access);
                    Modu_dialogs.show_loc_massage(msg,act_main_ll_status,context);
                }

                // Any non-null return marks success; the actual text is not read by the shown
                // callers.
                return "ali";
            } catch (final JSONException e) {
                e.printStackTrace();
                // Fields set before the failing key keep their new values, so a reply that stops
                // partway leaves user_info partly updated.
                return null;
            }

        } else {
            // A null reply means the request produced no body; it is only logged and the method
            // returns null.
            Log.e("ServiceHandler", "Couldn't get any data from the url");

        }

        return null;
    }


    /**
     * Registration and edit form. The five parameters are not read; every field is prefilled from
     * Functions.user_info and Functions.School_code instead.
     */
    public void Show_user_info_dlg(String stname, String stCPR, String stuser_password, String stSchool_code, String stCMD ) {

        // The device id is refreshed before the form opens and again when OK is pressed, so the
        // application always carries this device's id.
        Functions.user_info.user_android_id = Functions.get_android_id(context);
        Log.d("see this",Functions.Get_php_processor_path());

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_user_info);
        dialog.setTitle(getResources().getString(R.string.lang_user_info));

        final EditText dlg_user_info_ed_user_name = (EditText) dialog.findViewById(R.id.dlg_user_info_ed_user_name);
        dlg_user_info_ed_user_name.setText(Functions.user_info.user_name);

        final EditText dlg_user_info_ed_user_cpr = (EditText) dialog.findViewById(R.id.dlg_user_info_ed_user_cpr);
        dlg_user_info_ed_user_cpr.setText(Functions.user_info.user_cpr);

        final EditText dlg_user_info_ed_user_password = (EditText) dialog.findViewById(R.id.dlg_user_info_ed_user_password);
        dlg_user_info_ed_user_password.setText(Functions.user_info.user_password);

        final EditText dlg_user_info_ed_school_code = (EditText) dialog.findViewById(R.id.dlg_user_info_ed_school_code);
        dlg_user_info_ed_school_code.setText(Functions.School_code);

        Button out_dialogButtonCansel = (Button) dialog.findViewById(R.id.dlg_user_info_btn_Cancel);

        // Cancel discards the edits; Functions.user_info is only changed by OK.
        out_dialogButtonCansel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        Button out_dialogButtonOK = (Button) dialog.findViewById(R.id.dlg_user_info_btn_OK);
        out_dialogButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Edits are written into the shared user_info and School_code first, because
                // add_modify_user reads its parameters from those fields, not from the form.
                Functions.user_info.user_name = dlg_user_info_ed_user_name.getText().toString();
                Functions.user_info.user_android_id = Functions.get_android_id(context);
                Functions.user_info.user_cpr = dlg_user_info_ed_user_cpr.getText().toString();
                Functions.user_info.user_password = dlg_user_info_ed_user_password.getText().toString();
                Functions.School_code = dlg_user_info_ed_school_code.getText().toString();
                // The request is started before the dialog closes; its result is reported in the
                // status area, not in this dialog.
                new add_modify_user().execute();
                dialog.dismiss();

            }
        });

        dialog.show();
    }


    /**
     * Sends the user's details to the server as an application. user_active is always sent as 0,
     * so a submitted or edited account stays inactive until the server side changes it.
     */
    private class add_modify_user extends AsyncTask<Void, Void, Void> {

        String jsonStr;

        @Override
        protected void onPreExecute(){
            act_main_pb_working.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }



        @Override
        protected void onPostExecute(Void result){
            act_main_pb_working.setVisibility(View.GONE);
            isParsing = false;
            // The application counts as sent only when the server answers q_result 1.
            String msg = getString(R.string.lang_could_not_connect);
            try {
                // Example: a reply of {"q_result":"1"} gives the success text, while a null reply,
                // invalid JSON or any other q_result keeps the could-not-connect message.
                if (jsonStr != null && new JSONObject(jsonStr).getString("q_result").equalsIgnoreCase("1"))
                    msg = "dear, " + Functions.user_info.user_name + " your application has been sent and will be reviewed soon";
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Modu_dialogs.show_loc_massage(msg,act_main_ll_status,context);
            super.onPostExecute(result);
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            WebRequest sh = new WebRequest();
            Log.d("Response: ", "get_user_info_json");

            // Making a request to url and getting response
            HashMap<String, String> params
                    = new HashMap<String,String>();


            // user_id comes from the last parsed reply, so it keeps whatever value
            // Functions.user_info held before, for example when the device was never found.
            params.put("req","add_modify_user");
            params.put("user_id",Functions.user_info.user_id);
            params.put("user_android_id",Functions.user_info.user_android_id);
            params.put("user_name",Functions.user_info.user_name);
            params.put("user_cpr",Functions.user_info.user_cpr);
            params.put("user_password",   Functions.user_info.user_password);
            params.put("user_active","0");
            params.put("school_code",Functions.School_code);

            Log.d("sql",Functions.Get_php_processor_path());
            Log.d("sql",Functions.user_info.user_id);
            Log.d("sql",Functions.user_info.user_android_id);
            Log.d("sql",Functions.user_info.user_name);
            Log.d("sql",Functions.user_info.user_cpr);
            Log.d("sql","0");
            Log.d("sql",Functions.School_code);

            String url = Functions.Get_php_processor_path();
            // This request passes method type 1 to WebRequest, the same as the version check.
            int methodtype = 1;
            jsonStr = sh.makeWebServiceCall(url,methodtype,params);

            return null;
        }
    }

    /**
     * About dialog showing the app version. Tapping the logo shows the store listing address built
     * from Functions.APPLICATION_ID and opens it with ACTION_VIEW.
     */
    public void Show_about_dlg() {
        Log.d("event", "show about dialog");
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.activity_about);
        dialog.setTitle(getResources().getString(R.string.lang_about));

        TextView dlg_about_tv_ver = (TextView) dialog.findViewById(R.id.lang_about_tv_ver);
        ImageView act_about_iv_logo = (ImageView) dialog.findViewById(R.id.act_about_iv_logo);

        // The version comes from Functions.app_ver, the same value sent to the server in
        // Check_user_info.
        dlg_about_tv_ver.setText(getString(R.string.lang_ver_no) + ": " + Functions.app_ver );
        Button dialogButtonOK = (Button) dialog.findViewById(R.id.act_about_btn_ok);

        dialogButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });



        act_about_iv_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Functions.showmessage("https://play.google.com/store/apps/details?id="
                        + Functions.APPLICATION_ID,context);
                // The same address as the toast is parsed into a Uri for the ACTION_VIEW intent
                // that opens the listing.
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="
                        + Functions.APPLICATION_ID);

                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                startActivity(goToMarket);

            }
        });
        dialog.show();

    }




    /**
     * Standalone check for the latest data versions, started from the menu. Its reply goes to the
     * same parser used after an active user check.
     */
    private class get_verdb_info extends AsyncTask<Void, Void, Void> {

        String jsonStr;
        /**
         * Built with the task, like the one in get_user_info, and closed by onDestroy through
         * verdb_info_task.
         */
        ProgressDialog progressDialog =new ProgressDialog(context);

        @Override
        protected void onPreExecute(){
            progressDialog.setMessage("جاري التحقق من تحديث قاعدة البيانات ...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            act_main_pb_working.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result){
            act_main_pb_working.setVisibility(View.GONE);
            // The spinner stays up while the reply is parsed and closes after any update dialog
            // has been opened.
            Process_json_get_verdb_info(jsonStr);
            progressDialog.dismiss();
            super.onPostExecute(result);
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            WebRequest sh = new WebRequest();
            Log.d("Response: ", "get_user_info_json");

            // Making a request to url and getting response
            HashMap<String, String> params
                    = new HashMap<String,String>();

            // Only the request type and the device id are sent; the comparison with local versions
            // happens on the device after the reply arrives.
            params.put("req","get_verdb_info");
            params.put("android_id",Functions.get_android_id(context));

            String url = Functions.Get_php_processor_path();
            int methodtype = 1;
            jsonStr = sh.makeWebServiceCall(url,methodtype,params);

            return null;
        }
    }


    /**
     * Reads the latest versions into Functions.latest_verdb_info, recomputes the update flags, and
     * shows the matching status message. Only a database update is offered in a dialog; a picture
     * update is only reported. Returns a non-null string on success and null on a missing reply or
     * a parse error.
     */
    private String Process_json_get_verdb_info(String jsonStr) {

        if (jsonStr != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);

                String msg = "";


                JSONArray version_entries = jsonObj.getJSONArray("verdb_info");

                // looping through all version entries
                for (int i = 0; i < version_entries.length(); i++) {
                    // Each entry overwrites the same fields, so the last entry's versions are the
                    // ones kept.
                    JSONObject d = version_entries.getJSONObject(i);

                    Functions.latest_verdb_info.stdb = d.getString("stdb");
                    Functions.latest_verdb_info.empdb = d.getString("empdb");
                    Functions.latest_verdb_info.timetable = d.getString("timetable");
                    Functions.latest_verdb_info.alldbs = d.getString("alldbs");
                    Functions.latest_verdb_info.pics = d.getString("pics");
                }

                msg = "alldbs=" + Functions.latest_verdb_info.alldbs;
                // The flags read below are the ones that Functions.set_cur_update_status(context)
                // leaves in Functions after the new latest versions have been stored.
                Functions.set_cur_update_status(context);
                // A pending database update opens a confirmation dialog; only the positive button
                // starts the update.
                if (Functions.update_available_alldbs) {
                    msg = getString(R.string.lang_update_found_for_dbs);
                    new AlertDialog.Builder(context)
                            .setTitle(getString(R.string.land_update_dbs))
                            .setMessage(msg)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(getString(R.string.lang_yes_i_want_that), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {


                                    // Runs the database update with the activity context when the
                                    // user agrees.
                                    mud_update.do_update_alldbs(context);

                                }
                            })
                            .setNegativeButton(R.string.lang_no_dont, new DialogInterface.OnClickListener() {
                                // The negative button only closes the dialog.
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }

                            })
                            .show();
                }

                // The messages override one another in order: database, then pictures, then both.
                // With only a picture update, for example, the picture message is shown.
                if (Functions.update_available_pics) {
                    msg = getString(R.string.lang_update_found_for_pics);

                }

                // The combined flag comes last, so when it is set its message replaces the
                // single-update messages above.
                if (Functions.alldbs_pics_update_available) {
                    msg = getString(R.string.lang_update_found_for_dbs_and_pics);
                }


                // With neither update pending the up-to-date message is used, so one of the four
                // messages always replaces the initial text.
                if (Functions.update_available_alldbs || Functions.update_available_pics) {

                } else {
                    msg = getString(R.string.lang_update_pic_and_dbs_updated);
                }
                // The final message goes to the status area; unlike other paths, no toast is
                // shown.
                Modu_dialogs.show_loc_massage(msg, act_main_ll_status, context);

                return "ali";
            } catch (final JSONException e) {
                e.printStackTrace();
                return null;
            }

        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");

        }

        return null;
    }


    /**
     * Handles the storage request from isStoragePermissionGranted, which uses code 1. grantResults
     * follows permissions index by index, so i walks both arrays together.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Runtime permissions exist only from API 23, so below that there is nothing to
                // handle.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return;
                }
                int i = 0;
                for (String permission : permissions) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // Each denied permission opens the dialog that offers the system settings
                        // page, because a denial cannot be reversed from inside the app.
                        Permission_grant_Manual();

                        //denied
                        if (shouldShowRequestPermissionRationale(permission)) {
                            android.Manifest.permission.WRITE_CONTACTS.equals(permission);
                        }
                    }
                    i++;
                }

                break;
            }

        }
    }

    /**
     * Explains why storage access is needed and, if the user agrees, opens this app's page in
     * system settings, where the permission can be granted by hand.
     */
    private void Permission_grant_Manual() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.land_grant_storage_permission)
                .setMessage(R.string.land_storage_permission_is_needed)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.land_yes_i_want_that, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The settings intent needs a package: URI carrying this app's package
                        // name to open the right app page.
                        Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        myAppSettings.setData(Uri.fromParts("package", getPackageName(), null));
                        // Started with request code 10; nothing in this activity handles a result
                        // for that code.
                        startActivityForResult(myAppSettings, 10);
                    }
                })
                .setNegativeButton(R.string.lang_i_dont_wonnt_this_permission, null)
                .show();
    }




}
