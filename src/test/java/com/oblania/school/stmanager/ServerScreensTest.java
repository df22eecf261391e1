/*
 * Robolectric tests of the screens that show clinic visits, department visits and attendance. Each
 * test starts MainActivity as the admin device "admin-device-1", imports data through Host, and
 * opens screens from the main tiles or from intents. It picks dates in each screen's
 * DatePickerDialog and compares the text of every list row with the records for 1 to 4 March 2026.
 * rows() waits for the loading dialog to go before reading the adapter, and row() builds a fresh
 * item view so its inner views can be clicked. Clicks on rows are then traced through the next
 * started activity or the latest dialog.
 */
package com.oblania.school.stmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerScreensTest {

    Context app;
    MainActivity main;

    /**
     * The activities started by importing are cleared, so each test's getNextStartedActivity sees
     * only what its own clicks start.
     */
    @Before
    public void startAsAdminWithLocalData() throws Exception {
        app = RuntimeEnvironment.getApplication();
        main = Host.welcomed("admin-device-1");
        Host.importData(main);
        shadowOf(main).clearNextStartedActivities();
    }

    /** Waits for the list to load and returns the text of each row. */
    static List<List<String>> rows(ListView list) {
        // Loading counts as finished once no dialog exists or the latest one is no longer showing;
        // reading before that would see an empty or partial adapter.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(Host.texts(row(list, i)));
        return rows;
    }

    /**
     * With a null convertView the adapter inflates a new item view on each call, so a click on one
     * of its views runs the listeners that the adapter attached.
     */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /** Picks a date in the screen's date picker. */
    static void pick(View dateText, int year, int month, int day) {
        dateText.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month - 1, day);
        Host.press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Gives the date as "day / month / year" without zero padding, for example "5 / 3 / 2026".
     * Screens put a weekday name in front, so callers compare with endsWith.
     */
    static String today() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.DAY_OF_MONTH) + " / " + (c.get(Calendar.MONTH) + 1) + " / " + c.get(Calendar.YEAR);
    }

    @Test
    public void j19_clinicVisitsOfTheChosenDay() {
        clinic_visit_daily daily = Host.open(main, main.act_main_iv_clinic, clinic_visit_daily.class);
        // The clinic screen opens on today's date under the clinic department title.
        assertTrue(daily.activity_clinic_visit_daily_tv_date.getText().toString().endsWith(today()));
        assertEquals(app.getString(R.string.lang_clinic), daily.activity_clinic_visit_daily_tv_department.getText().toString());
        pick(daily.activity_clinic_visit_daily_tv_date, 2026, 3, 1);
        List<List<String>> rows = rows(daily.activity_clinic_visit_daily_lv_visits);
        // 1 March 2026 has two clinic visits, numbered from 1, and the second belongs to student
        // 20112003.
        assertEquals(2, rows.size());
        assertEquals("[1, أحمد علي حسن, 20083071, 07:45, 10أ, صداع, باراسيتامول راحة]", rows.get(0).toString());
        assertEquals("20112003", rows.get(1).get(2));
        // The label is the weekday name, two spaces, then the date.
        assertEquals("الأحد  1 / 3 / 2026", daily.activity_clinic_visit_daily_tv_date.getText().toString());
        pick(daily.activity_clinic_visit_daily_tv_date, 2026, 3, 3);
        assertEquals(0, rows(daily.activity_clinic_visit_daily_lv_visits).size());
        // After 3 March shows no visits, refresh returns the label to today's weekday and date.
        daily.activity_clinic_visit_daily_iv_refresh.performClick();
        assertEquals(Functions.get_day_of_week(new java.util.Date(), app) + "  " + today(),
                daily.activity_clinic_visit_daily_tv_date.getText().toString());

        pick(daily.activity_clinic_visit_daily_tv_date, 2026, 3, 2);
        rows(daily.activity_clinic_visit_daily_lv_visits);
        View first = row(daily.activity_clinic_visit_daily_lv_visits, 0);
        // Tapping a row opens the visit record with the student's number as "client_id", and
        // tapping its photo opens the student card dialog.
        first.findViewById(R.id.item_visit_daily_lo_container).performClick();
        assertEquals("20083071", shadowOf(daily).getNextStartedActivity().getStringExtra("client_id"));
        first.findViewById(R.id.item_visit_daily_clientpic).performClick();
        assertEquals("أحمد علي حسن", Host.texts(Host.dialogWith(R.id.dlg_tv_st_name).findViewById(R.id.dlg_tv_st_name)).get(0));
    }

    @Test
    public void j20_clinicRecordOfOneStudent() {
        Modu_dialogs.Show_st_card("20083071", main);
        // The student card's clinic button opens the single-record screen for that student.
        Host.dialogWith(R.id.dlg_btn_show_clinic_single_record).findViewById(R.id.dlg_btn_show_clinic_single_record).performClick();
        clinic_visit_single_record record = Host.opened(main, clinic_visit_single_record.class);
        assertEquals("أحمد علي حسن", record.clinic_visit_single_record_tv_client_name.getText().toString());
        // The second line is "number - cpr" and the third is "tel - tel2".
        assertEquals("20083071 - 050112345", record.clinic_visit_single_record_tv_client_id_cpr.getText().toString());
        assertEquals("36001122 - 17001122", record.clinic_visit_single_record_tv_client_tel.getText().toString());
        List<List<String>> rows = rows(record.clinic_visit_single_record_lv_visits);
        // Visits are listed by date, numbered from 1, without the name and number columns that the
        // daily screen shows.
        assertEquals("[1, 2026-03-01, 07:45, 10أ, صداع, باراسيتامول راحة]", rows.get(0).toString());
        assertEquals("[2, 2026-03-02, 08:30, 10أ, ضيق تنفس, بخاخ متابعة]", rows.get(1).toString());
        assertEquals(2, rows.size());

        clinic_visit fixed = Robolectric.buildActivity(clinic_visit.class).setup().get();
        // clinic_visit starts with an empty list and loads only when its button is pressed.
        assertEquals(0, fixed.ac_clinic_visit_lv_visits.getAdapter().getCount());
        fixed.ac_clinic_visit_btn.performClick();
        Host.waitFor(() -> fixed.ac_clinic_visit_lv_visits.getAdapter().getCount() == 2);
        // Each row shows name, number and class, then the last two visit fields joined by a
        // newline.
        assertEquals("[أحمد علي حسن, 20083071, 10أ, صداع\nباراسيتامول راحة]", Host.texts(row(fixed.ac_clinic_visit_lv_visits, 0)).toString());
    }

    @Test
    public void j21_j22_departmentVisitsOfADayAndOfOneStudent() {
        // The social, guide and supervision tiles each open the department screen, and on 1 March
        // each shows one visit for a different student.
        View[] tiles = {main.act_main_iv_social, main.act_main_iv_guide, main.act_main_iv_supervision};
        String[] students = {"20112002", "20112005", "20112008"};
        for (int t = 0; t < tiles.length; t++) {
            department_visit_daily daily = Host.open(main, tiles[t], department_visit_daily.class);
            pick(daily.activity_clinic_visit_daily_tv_date, 2026, 3, 1);
            List<List<String>> rows = rows(daily.activity_clinic_visit_daily_lv_visits);
            assertEquals(1, rows.size());
            assertEquals(students[t], rows.get(0).get(2));
            View first = row(daily.activity_clinic_visit_daily_lv_visits, 0);
            // The admin sees the details panel of each row.
            assertEquals(View.VISIBLE, first.findViewById(R.id.item_visit_daily_department_ll_details).getVisibility());
            first.findViewById(R.id.item_visit_daily_lo_department_container).performClick();
            department_visit_single_record record = Host.opened(daily, department_visit_single_record.class);
            List<List<String>> visits = rows(record.clinic_visit_single_record_lv_visits);
            // In the single record, every visit's last column is the recording employee
            // "820505678". The guide's student (t == 1) has two visits, the others one.
            for (List<String> visit : visits) assertEquals("820505678", visit.get(visit.size() - 1));
            assertEquals(t == 1 ? 2 : 1, visits.size());
        }
        department_visit_daily social = Host.open(main, main.act_main_iv_social, department_visit_daily.class);
        pick(social.activity_clinic_visit_daily_tv_date, 2026, 3, 1);
        // A full social row has eight fields, and several items in one field are joined by "; ".
        assertEquals("[1, محمد جاسم عبدالله, 20112002, 08:00, 10أ, غياب متكرر; تأخر صباحي, تم الاتصال بولي الأمر وتحديد موعد, 820505678]",
                rows(social.activity_clinic_visit_daily_lv_visits).get(0).toString());
        row(social.activity_clinic_visit_daily_lv_visits, 0).findViewById(R.id.item_visit_daily_department_clientpic).performClick();
        assertNotNull(Host.dialogWith(R.id.dlg_tv_st_name));

        // The same screen started with can_see_details false hides the details panel. Because
        // getBooleanExtra defaults to true here, only an explicit false passed on to the record
        // screen makes this check pass.
        Intent withoutDetails = new Intent(main, department_visit_daily.class).putExtra("table_name", "social_visits")
                .putExtra("department", "x").putExtra("can_see_details", false);
        department_visit_daily hidden = Robolectric.buildActivity(department_visit_daily.class, withoutDetails).setup().get();
        pick(hidden.activity_clinic_visit_daily_tv_date, 2026, 3, 1);
        rows(hidden.activity_clinic_visit_daily_lv_visits);
        View first = row(hidden.activity_clinic_visit_daily_lv_visits, 0);
        assertEquals(View.GONE, first.findViewById(R.id.item_visit_daily_department_ll_details).getVisibility());
        first.findViewById(R.id.item_visit_daily_lo_department_container).performClick();
        assertFalse(shadowOf(hidden).getNextStartedActivity().getBooleanExtra("can_see_details", true));
    }

    @Test
    public void j23_j24_attendanceOfADayAndOfOnePerson() {
        att_daily daily = Host.open(main, main.act_main_iv_att, att_daily.class);
        pick(daily.activity_att_daily_tv_adate, 2026, 3, 1);
        List<List<String>> rows = rows(daily.activity_att_daily_lv);
        // 1 March has three attendance rows; tapping the first opens that person's record, which
        // holds three days.
        assertEquals(3, rows.size());
        assertEquals("[1, خالد يوسف المالكي, الرياضيات, 2026-03-01, 06:55, حضور, ]", rows.get(0).toString());
        row(daily.activity_att_daily_lv, 0).findViewById(R.id.item_att_record_container).performClick();
        att_single_activity person = Host.opened(daily, att_single_activity.class);
        assertEquals("خالد يوسف المالكي", person.activity_att_single_tv_stname.getText().toString());
        assertEquals(3, rows(person.activity_att_single_lv).size());
        assertEquals("[3, 2026-03-02, 06:50, حضور, الرياضيات, ]", rows(person.activity_att_single_lv).get(2).toString());
        daily.activity_att_daily_refresh.performClick();
        // The touch-mode change lays the list out while the refresh is still loading; the 4 March
        // pick that follows must still end with an empty list.
        daily.activity_att_daily_lv.onTouchModeChanged(true); // a touch lays the list out while it loads
        pick(daily.activity_att_daily_tv_adate, 2026, 3, 4);
        assertEquals(0, rows(daily.activity_att_daily_lv).size());
        String picked = daily.activity_att_daily_tv_adate.getText().toString();
        // Refresh brings the date label back from the picked 4 March to today.
        daily.activity_att_daily_refresh.performClick();
        assertTrue(picked.endsWith("4 / 3 / 2026") && daily.activity_att_daily_tv_adate.getText().toString().endsWith(today()));

        main.act_main_iv_att_single.performClick();
        // The screen is built from the intent the tile started, and only onCreate runs, so its
        // loading dialog is captured before the activity is destroyed mid-load.
        org.robolectric.android.controller.ActivityController<att_single_activity> turning =
                Robolectric.buildActivity(att_single_activity.class, shadowOf(main).getNextStartedActivity()).create();
        android.app.Dialog spinner = ShadowDialog.getLatestDialog();
        turning.destroy(); // the device turns while the record loads
        assertFalse("the old screen's spinner is closed", spinner.isShowing());
        // Opened normally from the tile, the single attendance screen shows the one record
        // belonging to this device's own person.
        att_single_activity own = Host.open(main, main.act_main_iv_att_single, att_single_activity.class);
        assertEquals("[[1, 2026-03-01, 07:20, حضور, الإدارة, تأخير]]", rows(own.activity_att_single_lv).toString());
    }
}
