/*
 * Builds the app's pop-up dialogs through static helpers that take a Context: a student card and
 * an employee card filled from sqlhelper, a note prompt, a password prompt and a short-lived
 * message strip. Each card fills a layout inside a Dialog, hides rows whose values are blank, and
 * sets listeners that dial a number, open WhatsApp through Functions.send_to_whatsapp, open a PDF
 * or share data. Dial listeners go through isPhonePermissionGranted, which may start a permission
 * request instead of dialing. Which buttons the student card shows depends on the flags in
 * Functions.user_info, read when the card is built.
 */
package com.oblania.school.stmanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Holds only static helpers and keeps no state between calls, so each card is rebuilt from the
 * database every time it opens.
 */
public class Modu_dialogs {

    /**
     * Looks up the student by st_no and shows the card. The lookup result is used without a null
     * check, and its tel, tel2 and chronic_diseases fields are trimmed, so all of them must be
     * non-null. The listeners capture student and context, so later taps use the values read here.
     */
    public static  void Show_st_card(final String st_no, final Context context) {

        // st details card

        final stdb student = sqlhelper.GetStInfo_as_class(st_no);

        final Dialog dlg = new Dialog(context);

        dlg.setContentView(R.layout.dlg_st_f_details);
        // Runs after setContentView so the window fills the screen width while its height follows
        // the content.
        dlg.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dlg.setTitle(context.getResources().getString(R.string.lang_st_info));

        ((TextView) dlg.findViewById(R.id.dlg_tv_st_no)).setText(student.stno);
        ((TextView) dlg.findViewById(R.id.dlg_tv_st_name)).setText(student.stname);
        ((TextView) dlg.findViewById(R.id.dlg_tv_cpr)).setText(student.cpr);
        ((TextView) dlg.findViewById(R.id.dlg_tv_class)).setText(student.stclass);

        final TextView tel1_text = (TextView) dlg.findViewById(R.id.dlg_tv_tel1);
        tel1_text.setText(student.tel);
        final TextView tel2_text = (TextView) dlg.findViewById(R.id.dlg_tv_tel2);
        tel2_text.setText(student.tel2);

        LinearLayout tel1_layout = (LinearLayout) dlg.findViewById(R.id.dlg_ll_tel1);
        LinearLayout tel2_layout = (LinearLayout) dlg.findViewById(R.id.dlg_ll_tel2);

        // A number that is empty or only spaces hides its whole row, so neither the dial text nor
        // the WhatsApp icon in that row can be tapped. Because of trim(), a value of " " counts as
        // blank.
        if (student.tel.trim().equalsIgnoreCase("")) {
            tel1_layout.setVisibility(View.GONE);
        } else {
            tel1_layout.setVisibility(View.VISIBLE);
        }

        if (student.tel2.trim().equalsIgnoreCase("")) {
            tel2_layout.setVisibility(View.GONE);
        } else {
            tel2_layout.setVisibility(View.VISIBLE);
        }

        // ACTION_CALL dials at once with no confirmation screen, so the CALL_PHONE check comes
        // first. When the check returns false the tap does nothing more, and the user must tap
        // again after granting.
        tel1_text.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onClick(View v) {

                if (Modu_dialogs.isPhonePermissionGranted(context)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        // Builds the Uri from "tel:" plus the stored number as it is, e.g.
                        // "33445566" becomes tel:33445566.
                        intent.setData(Uri.parse("tel:" + student.tel));
                        context.startActivity(intent);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Log.e("Calling a Phone Number", "Call failed", ex);

                    }
                }
            }
        });

        tel2_text.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onClick(View v) {
                if (Modu_dialogs.isPhonePermissionGranted(context)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + student.tel2));
                        context.startActivity(intent);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Log.e("Calling a Phone Number", "Call failed", ex);

                    }
                }

            }
        });

        ((ImageView) dlg.findViewById(R.id.dlg_iv_wa1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Prefixes the stored number with "973" and sends an empty message text, e.g.
                // "33445566" becomes "97333445566".
                Functions.send_to_whatsapp("973" + student.tel, "", context);

            }
        });

        ((ImageView) dlg.findViewById(R.id.dlg_iv_wa2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Functions.send_to_whatsapp("973" + student.tel2, "", context);

            }
        });

        LinearLayout chronic_dis_layout = (LinearLayout) dlg.findViewById(R.id.dlg_ll_timetable_chronic_diseases);

        // Shows the chronic-diseases row only when the field has text beyond whitespace; otherwise
        // GONE removes the row from the layout.
        if (!student.chronic_diseases.trim().equalsIgnoreCase("")) {
            ((TextView) dlg.findViewById(R.id.dlg_tv_timetable_chronic_diseases)).setText(student.chronic_diseases);
        } else {
            chronic_dis_layout.setVisibility(View.GONE);
        }

        sqlhelper.getTimeableofDay(Functions.getDayeOfWeek(), student.stclass);

        //st photo

        final ImageView photo = (ImageView) dlg.findViewById(R.id.dlg_img);
        // Gets the photo path from Functions.get_st_pic_path. When no file exists there, the
        // ImageView keeps whatever the layout gives it.
        File pic_file = new File(Functions.get_st_pic_path(student.stno));

        if (pic_file.exists()){

            // decodeFile loads the image at full size. If decoding fails it returns null, and
            // setImageBitmap(null) leaves the view blank.
            Bitmap myBitmap = BitmapFactory.decodeFile(pic_file.getAbsolutePath());
            photo.setImageBitmap(myBitmap);

        }

        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // btn add note

        Button add_note_btn = (Button) dlg.findViewById(R.id.dlg_btn_add_note);
        // The four department buttons below are each hidden or wired according to the user's group
        // flags.
        Button clinic_btn = (Button) dlg.findViewById(R.id.dlg_btn_show_clinic_single_record);
        Button social_btn = (Button) dlg.findViewById(R.id.dlg_btn_show_social_single_record);
        Button guide_btn = (Button) dlg.findViewById(R.id.dlg_btn_show_Guide_single_record);
        Button supervision_btn = (Button) dlg.findViewById(R.id.dlg_btn_show_supervision_single_record);

        // Each department button follows the same pattern. It is hidden when the user's group
        // lacks the base flag; otherwise it opens that student's record screen. can_see_details
        // carries the matching _super flag, so a user can be allowed the list without its details.
        if (!Functions.user_info.user_group_perm_clinic)
        {
            clinic_btn.setVisibility(View.GONE);
        }else{
            clinic_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,clinic_visit_single_record.class);
                    intent.putExtra("client_id", student.stno);
                    intent.putExtra("can_see_details" , Functions.user_info.user_group_perm_clinic_super);
                    context.startActivity(intent);
                }
            });
        }

        if (!Functions.user_info.user_group_perm_social)
        {
            social_btn.setVisibility(View.GONE);
        }else{
            social_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The social, guide and supervision buttons share
                    // department_visit_single_record and differ only in table_name and the flag
                    // they pass.
                    Intent intent = new Intent(context,department_visit_single_record.class);
                    intent.putExtra("client_id", student.stno);
                    intent.putExtra("table_name", "social_visits");
                    intent.putExtra("can_see_details" , Functions.user_info.user_group_perm_social_super);
                    context.startActivity(intent);
                }
            });
        }

        if (!Functions.user_info.user_group_perm_guide)
        {
            guide_btn.setVisibility(View.GONE);
        }else{
            guide_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,department_visit_single_record.class);
                    intent.putExtra("client_id", student.stno);
                    intent.putExtra("table_name", "guide_visits");
                    intent.putExtra("can_see_details" , Functions.user_info.user_group_perm_guide_super);
                    context.startActivity(intent);
                }
            });
        }

        if (!Functions.user_info.user_group_perm_supervision)
        {
            supervision_btn.setVisibility(View.GONE);
        }else{
            supervision_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,department_visit_single_record.class);
                    intent.putExtra("client_id", student.stno);
                    intent.putExtra("table_name", "supervision_visits");
                    intent.putExtra("can_see_details" , Functions.user_info.user_group_perm_supervision_super);
                    context.startActivity(intent);
                }
            });
        }

        add_note_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the whole student object so the note is stored against this student.
                add_note(student, context);
            }
        });


        // time table

        Button timebutton = (Button) dlg.findViewById(R.id.dlg_btn_timetable);

        timebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Looks for the PDF by class name under Functions.loc_path_timetable_pdf, e.g.
                // class "7A" gives <dir>/7A.pdf.
                String timetable_address = Functions.loc_path_timetable_pdf + File.separator + student.stclass + ".pdf";

                File timetable_file = new File(timetable_address);
                Intent intent = new Intent(Intent.ACTION_VIEW);

                // When the exact name is not found, every occurrence of one letter is swapped for
                // its variant spelling and the file is tried again. The second check swaps the
                // variant back across the whole path, which also rewrites variant letters that
                // were in the original name. If every try misses, the last path is still passed to
                // the viewer.
                if (!timetable_file.exists()) {
                    timetable_address = timetable_address.replace("ه", "ة");
                    timetable_file = new File(timetable_address);

                }

                if (!timetable_file.exists()) {
                    timetable_address = timetable_address.replace("ة", "ه");
                    timetable_file = new File(timetable_address);
                }

                Uri uri = Uri.fromFile(timetable_file);
                intent.setDataAndType(uri, "application/pdf");
                // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                if (Build.VERSION.SDK_INT >= 24) {

                    try {
                        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                        m.invoke(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // The chooser lets the user pick a PDF app. If no app can take the Intent, the
                // ActivityNotFoundException is swallowed and nothing happens.
                Intent j = Intent.createChooser(intent, "Open File");
                try {
                    context.startActivity(j);
                } catch (ActivityNotFoundException e) {
                }

            }
        });

        // share

        Button sharebutton = (Button) dlg.findViewById(R.id.dlg_btn_share);

        sharebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shares the student photo as an image stream, with the name as subject and the
                // text from sqlhelper.GetStInfo as body. The Uri is built whether or not the photo
                // file exists.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Functions.get_st_pic_path(student.stno))));
                String sharing_info = sqlhelper.GetStInfo(student.stno);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, student.stname);
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharing_info);
                context.startActivity(Intent.createChooser(shareIntent, "Share via"));

            }
        });

        // Starts the blink animation before show(), so it runs as the dialog appears.
        photo.startAnimation(AnimationUtils.loadAnimation(context, R.anim.ani_blink));

        dlg.show();
    }

    public static void add_note(final stdb student, final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.lang_add_note));

// Set up the input
        final EditText input = new EditText(context);
// Specify the type of input expected

        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        builder.setView(input);

// Set up the buttons
        builder.setPositiveButton(context.getResources().getString(R.string.lang_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String note = input.getText().toString();
                sqlhelper.todo_insert_record(student, note);

                Functions.showmessage(context.getResources().getString(R.string.lang_note_added), context);
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.lang_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Shows a password prompt whose OK button always reports a wrong password; the text entered is
     * never read.
     */
    public static void show_fake_password_dld(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.lang_user_password));

// Set up the input
        final EditText input = new EditText(context);

        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

// Set up the buttons
        builder.setPositiveButton(context.getString(R.string.lang_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Functions.showmessage(context.getString(R.string.lang_wrong_password), context);

            }
        });

        builder.setNegativeButton(context.getString(R.string.lang_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Inserts the message at index 0 so the newest is on top, and hides it after 6000 ms. The view
     * is set GONE rather than removed, so the container keeps every TextView added to it.
     */
    public static void show_loc_massage(String massage,LinearLayout message_containter, Context context) {

        final TextView new_status_text = new TextView(context);
        new_status_text.setText(massage);
        message_containter.addView(new_status_text, 0);

        new_status_text.postDelayed(new Runnable() {
            @Override
            public void run() {
                new_status_text.setVisibility(View.GONE);
            }
        }, 6000);

    }

    /**
     * Follows the same flow as Show_st_card for an employee found by cpr, and adds a grid of that
     * teacher's timetable, looked up by employee.code.
     */
    public static void Show_emp_card(final String cpr, final Context context) {

        // employee details card

        final empdb employee = sqlhelper.Get_emp_info(cpr);

        final Dialog dlg = new Dialog(context);

        // requestWindowFeature must run before setContentView, or the framework throws.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dlg.setContentView(R.layout.dlg_emp_f_details);
        dlg.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dlg.setTitle(context.getResources().getString(R.string.lang_emp_info));

        ((TextView) dlg.findViewById(R.id.dlg_emp_tv_st_name)).setText(employee.stname);
        ((TextView) dlg.findViewById(R.id.dlg_emp_tv_dep)).setText(employee.dep);

        final TextView tel1_text = (TextView) dlg.findViewById(R.id.dlg_emp_tv_tel1);
        tel1_text.setText(employee.tel1);
        final TextView tel2_text = (TextView) dlg.findViewById(R.id.dlg_emp_tv_tel2);
        tel2_text.setText(employee.tel2);

        LinearLayout tel1_layout = (LinearLayout) dlg.findViewById(R.id.dlg_emp_ll_tel1);
        LinearLayout tel2_layout = (LinearLayout) dlg.findViewById(R.id.dlg_emp_ll_tel2);

        // Applies the same blank rule as the student card: a number that is empty after trim()
        // hides its row, icon included.
        if (employee.tel1.trim().equalsIgnoreCase("")) {
            tel1_layout.setVisibility(View.GONE);
        } else {
            tel1_layout.setVisibility(View.VISIBLE);
        }

        if (employee.tel2.trim().equalsIgnoreCase("")) {
            tel2_layout.setVisibility(View.GONE);
        } else {
            tel2_layout.setVisibility(View.VISIBLE);
        }

        ((ImageView) dlg.findViewById(R.id.dlg_emp_iv_tel1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Applies the same "973" prefix as the student card, e.g. tel1 "33445566" becomes
                // "97333445566".
                Functions.send_to_whatsapp("973" + employee.tel1, "", context);

            }
        });

        ((ImageView) dlg.findViewById(R.id.dlg_emp_iv_tel2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Functions.send_to_whatsapp("973" + employee.tel2, "", context);

            }
        });

        // timetable empty/full + animation

        ArrayList<timetable> timetable_list = sqlhelper.get_TimeableofTeacher(employee.code);

        // A local class, so getView can use dlg's LayoutInflater. Its fields hold the context and
        // the list given to the constructor.
        class teacher_timetable_adapter extends ArrayAdapter<timetable> {
            private final Context context;
            private final ArrayList<timetable> timetable;


            public teacher_timetable_adapter(Context context, ArrayList<timetable> timetable) {

                super(context, R.layout.item_teacher_timetable, timetable);
                this.context = context;
                this.timetable = timetable;
            }


            @SuppressLint({"ResourceAsColor", "ViewHolder"})
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Inflates a new row for every position and ignores convertView, so rows are never
                // recycled.
                View rowView = dlg.getLayoutInflater().inflate(R.layout.item_teacher_timetable, null, true);

                LinearLayout container = (LinearLayout) rowView.findViewById(R.id.item_teacher_timetable_container);

                TextView room_text  = ((TextView) rowView.findViewById(R.id.item_teacher_timetable_tv_Room_Cd));
                TextView group_text  = ((TextView) rowView.findViewById(R.id.item_teacher_timetable_tv_Grp_Cd));

                String room = timetable.get(position).Room_Cd;
                String group_code = timetable.get(position).Grp_Cd;

                String event = timetable.get(position).Event1;

                // A null Event1 keeps the layout's own background. The single value compared
                // against gives Goldenrod, and any other non-null value gives PaleTurquoise.
                if (event!=null) {

                    if (event.equalsIgnoreCase("مسائي")){

                        container.setBackgroundColor(context.getResources().getColor(R.color.Goldenrod));

                    }else{

                        container.setBackgroundColor(context.getResources().getColor(R.color.PaleTurquoise));
                    }

                }

                // Grp_Cd and Room_Cd are compared with equalsIgnoreCase, so both must be non-null.
                // An empty group code hides its label.
                if (group_code.equalsIgnoreCase("")) {
                    group_text.setVisibility(View.GONE);
                } else {
                    group_text.setVisibility(View.VISIBLE);
                    group_text.setText(group_code);
                }

                room_text.setText(room);

                // A room of exactly one space gets its row's left margin set to zero and its group
                // label slid in with ani_move_rtl.
                if (room.equalsIgnoreCase(" ")) {

                    LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) container.getLayoutParams();
                    layoutParams.leftMargin = 0;

                    group_text.startAnimation(AnimationUtils.loadAnimation(context, R.anim.ani_move_rtl));

                }

                return rowView;
            }
        }

        teacher_timetable_adapter adapter = new teacher_timetable_adapter(context, timetable_list);

        GridView gv_timetable = (GridView) dlg.findViewById(R.id.dlg_emp_gv_timetable);
        // An empty list from get_TimeableofTeacher simply leaves the grid with no cells.
        gv_timetable.setAdapter(adapter);

        // call on tel tap

        tel1_text.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onClick(View v) {

                if (Modu_dialogs.isPhonePermissionGranted(context)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + employee.tel1));
                        context.startActivity(intent);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Log.e("Calling a Phone Number", "Call failed", ex);

                    }
                }
            }
        });

        tel2_text.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onClick(View v) {

                if (Modu_dialogs.isPhonePermissionGranted(context)) {

                    try {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + employee.tel2));
                        context.startActivity(intent);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Log.e("Calling a Phone Number", "Call failed", ex);

                    }
                }
            }
        });

        //employee photo

        final ImageView photo = (ImageView) dlg.findViewById(R.id.dlg_emp_img);
        // The employee photo is looked up by cpr, not by code, through Functions.get_emp_pic_path.
        File pic_file = new File(Functions.get_emp_pic_path(employee.cpr));

        if (pic_file.exists()){

            Bitmap myBitmap = BitmapFactory.decodeFile(pic_file.getAbsolutePath());
            photo.setImageBitmap(myBitmap);

        }

        photo.startAnimation(AnimationUtils.loadAnimation(context, R.anim.ani_blink));

        dlg.show();
    }//end of emp card

    /**
     * Returns true when CALL_PHONE may be used. On API 23 and above, if the permission is missing,
     * it requests it with request code 1 and returns false at once without waiting for the answer.
     * There, context must be an Activity, or the cast throws ClassCastException.
     */
    public static boolean isPhonePermissionGranted( final Context context) {

        if (Build.VERSION.SDK_INT >= 23) {
            if (context.checkSelfPermission(Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("permission note","Permission is granted");
                return true;
            } else {

                Log.v("permission note","Permission is revoked");
                ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.CALL_PHONE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v("permission note","Permission is granted");
            return true;
        }
    }

} // end class
