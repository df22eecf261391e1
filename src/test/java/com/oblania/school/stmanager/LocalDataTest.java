/*
 * Robolectric tests of the screens that read local data: student search and cards, notes,
 * employees with their week grid, class timetables, and the About and Tools screens. Before each
 * test, setup welcomes the admin device, runs the app's database update and pictures update
 * against the local server, and then drops any started intents. Each test then opens a screen as
 * the user would and checks adapter contents, dialogs and started intents. The expected names,
 * counts and numbers all come from the data that server returns. The helpers idle the main looper
 * after selections and clicks, so that posted listeners run before the assertions.
 */
package com.oblania.school.stmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

    /**
     * The application context; it is used only to resolve resources such as strings and colours.
     */
    Context app;
    /**
     * The welcomed MainActivity from which each test opens its screens.
     */
    MainActivity main;

    /**
     * The order matters. welcomed resets device storage and starts the server, importData empties
     * the tables before it fills them, and importPhotos needs both of those done first.
     */
    @Before
    public void startAsAdminWithLocalData() throws Exception {
        app = RuntimeEnvironment.getApplication();
        main = Host.welcomed("admin-device-1");
        Host.importData(main);
        Host.importPhotos(main);
        // The updates may start activities, and Host.opened asserts on the next started intent, so
        // leftovers would make it read the wrong one.
        shadowOf(main).clearNextStartedActivities();
    }

    /**
     * Reads the adapter rather than laid-out rows, so items off screen count too; each item is
     * shown through String.valueOf, that is, through its toString.
     */
    static List<String> items(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    /**
     * onItemSelected is delivered through the main looper, so the idle call is what makes the
     * filter actually run.
     */
    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        Host.idle();
    }

    /**
     * The row view is built fresh through getView(position, null, list), and the row id is passed
     * as the position.
     */
    static void click(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.idle();
    }

    /**
     * Host.texts skips views that are not visible, so a hidden id yields an empty list, and get(0)
     * then throws.
     */
    static String text(Dialog dialog, int id) {
        return Host.texts(dialog.findViewById(id)).get(0);
    }

    /**
     * A photo decoded from a file has no resource id, so only the stquery placeholder drawable
     * matches here.
     */
    static boolean placeholder(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId() == R.drawable.stquery;
    }

    Find_student_activity find() {
        return Host.open(main, main.act_main_iv_find, Find_student_activity.class);
    }

    /**
     * Search modes are 1-based, while spinner positions start at 0, so mode 2 is position 1. The
     * list is read right after setText with no idle, so filtering must happen during the text
     * change itself.
     */
    static List<String> search(Find_student_activity find, int mode, String text) {
        select(find.sp_search_by, mode - 1);
        find.ed_search.setText(text);
        return items(find.lv1);
    }

    @Test
    public void j10_findStudentsByEachMode() {
        Find_student_activity find = find();
        Host.idle();
        // The full list shows all 8 imported students before any search is made.
        assertEquals(8, find.lv1.getAdapter().getCount());
        assertEquals("[علي حسين مهدي]", search(find, 1, "علي").toString());
        // In mode 2, "1" matches 7 students, and the field then reads "201" rather than the text
        // that was set.
        assertEquals(7, search(find, 2, "1").size());
        assertEquals("201", find.ed_search.getText().toString());
        assertEquals("[أحمد علي حسن]", search(find, 2, "2008").toString());
        assertEquals("[أحمد علي حسن]", search(find, 3, "0501").toString());
        assertEquals("[علي حسين مهدي, سلمان عيسى رضا]", search(find, 5, "3300").toString());
        // A search with no match leaves the list empty rather than showing an error.
        assertEquals(0, search(find, 1, "غير موجود").size());
        find.find_ed_search_btn_clear.performClick();
        assertEquals(8, find.lv1.getAdapter().getCount());

        // Position 3 (mode 4) replaces the text field with the class spinner.
        select(find.sp_search_by, 3);
        assertEquals(View.VISIBLE, find.find_sp_GRP_CD.getVisibility());
        assertEquals(View.GONE, find.ed_search.getVisibility());
        select(find.find_sp_GRP_CD, 1);
        assertEquals("[حسن كاظم جعفر, عبدالله خليل ناصر, سلمان عيسى رضا, جاسم منصور فاضل]", items(find.lv1).toString());

        // Row 0 has a photo from importPhotos and row 1 has none; the notification icon shows only
        // when the photo is missing.
        View withPhoto = find.lv1.getAdapter().getView(0, null, find.lv1);
        View noPhoto = find.lv1.getAdapter().getView(1, null, find.lv1);
        assertFalse(placeholder(withPhoto.findViewById(R.id.img)));
        assertTrue(placeholder(noPhoto.findViewById(R.id.img)));
        assertEquals(View.GONE, withPhoto.findViewById(R.id.img_notification).getVisibility());
        assertEquals(View.VISIBLE, noPhoto.findViewById(R.id.img_notification).getVisibility());
    }

    @Test
    public void j11_studentCardFromAListRow() {
        Find_student_activity find = find();
        // Searching for a full student number narrows the list to that one row.
        search(find, 2, "20112002");
        click(find.lv1, 0);
        Dialog card = Host.dialogWith(R.id.dlg_tv_st_name);
        assertEquals("محمد جاسم عبدالله", text(card, R.id.dlg_tv_st_name));
        assertEquals("050223456", text(card, R.id.dlg_tv_cpr));
        assertEquals("10أ", text(card, R.id.dlg_tv_class));
        // This student has one phone and no chronic disease, so the second phone row and the
        // disease row are both hidden.
        assertEquals(View.VISIBLE, card.findViewById(R.id.dlg_ll_tel1).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.dlg_ll_tel2).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.dlg_ll_timetable_chronic_diseases).getVisibility());
        assertNotNull(((ImageView) card.findViewById(R.id.dlg_img)).getDrawable());
        assertFalse(placeholder(card.findViewById(R.id.dlg_img)));

        // The call intent can start because Host.device granted CALL_PHONE.
        card.findViewById(R.id.dlg_tv_tel1).performClick();
        Intent call = shadowOf(find).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:36002233", call.getData().toString());
        card.findViewById(R.id.dlg_iv_wa1).performClick();
        // The message link carries the stored number with the prefix that the expected URL shows.
        assertEquals("https://api.whatsapp.com/send?phone=+97336002233&text=", shadowOf(find).getNextStartedActivity().getData().toString());
        card.findViewById(R.id.dlg_btn_timetable).performClick();
        // The PDF intent is wrapped in a chooser, so the real target is read from EXTRA_INTENT.
        Intent pdf = shadowOf(find).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", pdf.getType());
        assertTrue(pdf.getData().getPath().endsWith("/myschool/timetable/10أ.pdf"));
        // The timetable PDF, named after the class, must exist on the device storage as a real
        // file.
        assertTrue(new java.io.File(pdf.getData().getPath()).isFile());
        card.findViewById(R.id.dlg_btn_share).performClick();
        Intent share = shadowOf(find).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(sqlhelper.GetStInfo("20112002"), share.getStringExtra(Intent.EXTRA_TEXT));
        card.findViewById(R.id.dlg_btn_show_Guide_single_record).performClick();
        Intent guide = shadowOf(find).getNextStartedActivity();
        assertEquals("guide_visits", guide.getStringExtra("table_name"));
        assertEquals("20112002", guide.getStringExtra("client_id"));

        card.findViewById(R.id.dlg_btn_add_note).performClick();
        AlertDialog note = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(note).getView()).setText("اتصل بولي الأمر");
        Host.press(note, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Host.rows(sqlhelper.tbl_todo));

        // The second student has a chronic disease and two phones, so both of those rows are
        // shown.
        search(find, 2, "20083071");
        click(find.lv1, 0);
        assertEquals("ربو", text(Host.dialogWith(R.id.dlg_tv_st_name), R.id.dlg_tv_timetable_chronic_diseases));
        assertEquals(View.VISIBLE, Host.dialogWith(R.id.dlg_tv_st_name).findViewById(R.id.dlg_ll_tel2).getVisibility());
    }

    @Test
    public void j12_notesEditDeleteAndOpen() {
        // add_note is called directly here; the second note is saved without any text and still
        // counts as a row.
        Modu_dialogs.add_note(sqlhelper.GetStInfo_as_class("20083071"), main);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("ملاحظة أولى");
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Modu_dialogs.add_note(sqlhelper.GetStInfo_as_class("20112005"), main);
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        Notes_activity notes = Host.open(main, main.act_main_tv_notes, Notes_activity.class);
        ListView list = notes.activity_notes_lv;
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        // The row texts are, in order: name, number, class, note, and then the four button labels.
        assertEquals("[أحمد علي حسن, 20083071, 10أ, ملاحظة أولى, تعديل, حذف, الجدول, التفاصيل]", Host.texts(first).toString());

        first.findViewById(R.id.note_item_btn_update).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("ملاحظة معدلة");
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The row is built again because the old view still holds the note text from before the
        // edit.
        first = list.getAdapter().getView(0, null, list);
        assertEquals("ملاحظة معدلة", Host.texts(first.findViewById(R.id.note_item_note)).get(0));
        // A long press opens the full note text in a dialog. It is dismissed so that later lookups
        // of the newest dialog do not find it.
        first.findViewById(R.id.note_item_note).performLongClick();
        assertEquals("ملاحظة معدلة", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        first.findViewById(R.id.note_item_btn_timetable).performClick();
        Intent timetable = shadowOf(notes).getNextStartedActivity();
        assertEquals("10أ", timetable.getStringExtra("GRP_CD"));
        // The timetable button passes the row's class together with today's day number.
        assertEquals(Functions.getDayeOfWeek(), timetable.getIntExtra("DAY_NO", 0));
        first.findViewById(R.id.note_item_btn_st_details).performClick();
        assertEquals("أحمد علي حسن", text(Host.dialogWith(R.id.dlg_tv_st_name), R.id.dlg_tv_st_name));
        Host.dialogWith(R.id.dlg_tv_st_name).dismiss();
        first.findViewById(R.id.note_item_img).performClick();
        assertNotNull(Host.dialogWith(R.id.dlg_tv_st_name));

        first.findViewById(R.id.note_item_btn_delete).performClick();
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // After the delete is confirmed, one note remains; index 1 of its texts is the student
        // number.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("20112005", Host.texts(list.getAdapter().getView(0, null, list)).get(1));
    }

    @Test
    public void j13_employeesSearchFilterAndCardWithWeekGrid() {
        Emps_activity emps = Host.open(main, main.act_main_iv_emp, Emps_activity.class);
        Host.idle();
        // The screen opens with two employees listed, while the clear button below brings the
        // count to all 6.
        assertEquals("[منى أحمد السيد, زينب حسن العلي]", items(emps.activity_emp_lv_emps).toString());
        emps.activity_emp_ed_search.setText("خالد");
        assertEquals("[خالد يوسف المالكي]", items(emps.activity_emp_lv_emps).toString());
        emps.activity_emp_btn_clear.performClick();
        assertEquals(6, emps.activity_emp_lv_emps.getAdapter().getCount());
        // Department position 1 keeps the two employees who belong to that department.
        select(emps.activity_emp_deps, 1);
        assertEquals("[خالد يوسف المالكي, جعفر عباس الحداد]", items(emps.activity_emp_lv_emps).toString());

        click(emps.activity_emp_lv_emps, 0);
        Dialog card = Host.dialogWith(R.id.dlg_emp_tv_st_name);
        assertEquals("خالد يوسف المالكي", text(card, R.id.dlg_emp_tv_st_name));
        assertEquals("الرياضيات", text(card, R.id.dlg_emp_tv_dep));
        assertFalse(placeholder(card.findViewById(R.id.dlg_emp_img)));
        // On the employee card, the second phone's text starts a call, while the first phone's
        // icon opens the message link.
        card.findViewById(R.id.dlg_emp_tv_tel2).performClick();
        assertEquals("tel:17110011", shadowOf(emps).getNextStartedActivity().getData().toString());
        card.findViewById(R.id.dlg_emp_iv_tel1).performClick();
        assertTrue(shadowOf(emps).getNextStartedActivity().getData().toString().contains("phone=+97336110011"));

        GridView grid = card.findViewById(R.id.dlg_emp_gv_timetable);
        // The grid holds 54 cells in rows of 9, so cell index = row × 9 + column. For example, 4 ×
        // 9 + 6 is row 4, column 6.
        assertEquals(54, grid.getAdapter().getCount());
        Host.idle();
        // Each of the first 18 cells lies fully above the cell 9 places later, which shows the
        // grid really lays out 9 columns.
        for (int i = 0; i < 18; i++) assertTrue(grid.getChildAt(i).getBottom() <= grid.getChildAt(i + 9).getTop());
        assertEquals("[A101, 10أ]", Host.texts(grid.getAdapter().getView(9 + 1, null, grid)).toString());
        // This cell shows a blank and an arrow instead of a room and class.
        assertEquals("[ , ---->]", Host.texts(grid.getAdapter().getView(9 + 2, null, grid)).toString());
        View evening = grid.getAdapter().getView(4 * 9 + 6, null, grid).findViewById(R.id.item_teacher_timetable_container);
        assertEquals(app.getResources().getColor(R.color.Goldenrod), ((ColorDrawable) evening.getBackground()).getColor());

        // Tapping the image in a row also opens the card; this second employee has no second
        // phone.
        View row = emps.activity_emp_lv_emps.getAdapter().getView(1, null, emps.activity_emp_lv_emps);
        row.findViewById(R.id.item_emp_img).performClick();
        Dialog second = Host.dialogWith(R.id.dlg_emp_tv_st_name);
        assertEquals("جعفر عباس الحداد", text(second, R.id.dlg_emp_tv_st_name));
        assertEquals(View.GONE, second.findViewById(R.id.dlg_emp_ll_tel2).getVisibility());
    }

    @Test
    public void j14_timetableOfAClassOnADayMergedAndShared() {
        Timetable_activity timetable = Host.open(main, main.act_main_iv_timetable, Timetable_activity.class);
        assertEquals("10أ", timetable.timetable_tv_GRP_CD.getText().toString());
        // The day spinner position is the day number minus 1, so day numbers start at 1.
        assertEquals(Functions.getDayeOfWeek() - 1, timetable.timetable_sp_DAY_NO.getSelectedItemPosition());
        select(timetable.timetable_sp_DAY_NO, 0);
        ListView list = timetable.timetable_lv;
        // Periods 1 and 2 share one row, shown as "1- 2", so the day has 3 rows.
        assertEquals("[1- 2, خالد يوسف المالكي, رياضيات, A101, صباحي]", Host.texts(list.getAdapter().getView(0, null, list)).toString());
        assertEquals(3, list.getAdapter().getCount());
        // The expected text is built with the platform line separator, so it can match the share
        // text exactly.
        String n = System.lineSeparator();
        String expected = "*اليوم: الأحد*" + n + "*الشعبة: 10أ (صباحي)*"
                + n + n + "*الحصة 1- 2:*" + n + "رياضيات - A101" + n + "خالد يوسف المالكي"
                + n + n + "*الحصة 3- 4:*" + n + "لغة عربية - A101" + n + "سعيد محمد الشيخ"
                + n + n + "*الحصة 5:*" + n + "رياضيات - A101" + n + "خالد يوسف المالكي";
        timetable.timetable_btn_share.performClick();
        Intent share = shadowOf(timetable).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(expected, share.getStringExtra(Intent.EXTRA_TEXT));
        // The menu's share action must produce the same text as the share button.
        timetable.onOptionsItemSelected(new RoboMenuItem(R.id.menu_timetable_share));
        assertEquals(expected, ((Intent) shadowOf(timetable).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT));
        // A blank lesson is inserted for the class. Position 4 (day 5) must then show it as a
        // single row.
        timetable free = RulesTest.lesson("", 5, 1, "", "10أ", "");
        free.Nam = ""; free.Sec_Nm = "";
        sqlhelper.timetable_insert_record_bolk(new java.util.ArrayList<>(java.util.Collections.singletonList(free)));
        select(timetable.timetable_sp_DAY_NO, 4);
        assertEquals("a blank first period is a row of its own", 1, list.getAdapter().getCount());

        // Tapping the class name opens a picker with two classes. The second class's day at
        // position 3 has an evening row in Goldenrod.
        timetable.timetable_tv_GRP_CD.performClick();
        GridView classes = Host.dialogWith(R.id.dlf_class_select_gv_classes).findViewById(R.id.dlf_class_select_gv_classes);
        assertEquals("[10أ, 10ب]", items(classes).toString());
        click(classes, 1);
        select(timetable.timetable_sp_DAY_NO, 3);
        assertEquals("[6- 7, خالد يوسف المالكي, رياضيات, B201, مسائي]", Host.texts(list.getAdapter().getView(0, null, list)).toString());
        View evening = list.getAdapter().getView(0, null, list);
        assertEquals(app.getResources().getColor(R.color.Goldenrod), ((ColorDrawable) evening.findViewById(R.id.timetable_item_ll_main).getBackground()).getColor());
        // The teacher icon in a timetable row opens that teacher's employee card.
        evening.findViewById(R.id.timetable_item_iv_Tch_Sc_No).performClick();
        assertEquals("خالد يوسف المالكي", text(Host.dialogWith(R.id.dlg_emp_tv_st_name), R.id.dlg_emp_tv_st_name));
    }

    @Test
    public void j25_aboutClosesOnOkAndToolsOpens() {
        // The About screen is built directly, without an intent, and the OK button finishes it.
        About_activity about = Robolectric.buildActivity(About_activity.class).setup().get();
        about.act_about_btn_ok.performClick();
        assertTrue(about.isFinishing());
        Tools_activity tools = Robolectric.buildActivity(Tools_activity.class).setup().get();
        assertEquals(app.getString(R.string.lang_tools), Host.texts(tools.findViewById(android.R.id.content)).get(0));
    }
}
