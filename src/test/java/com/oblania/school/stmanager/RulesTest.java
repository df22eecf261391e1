/*
 * Robolectric tests of the rules under the app's screens, run directly against sqlhelper,
 * Functions, ini and UnzipUtil with no activity started. They cover bulk inserts, the teacher week
 * grid, search wildcards, update flags, schema upgrades, failing JSON imports and zip extraction.
 * Each test gets a device from Host and the app's database opened into sqlhelper.mydatabase, a
 * static field that every sqlhelper call shares. A test that closes or replaces the database file
 * must therefore assign that field again and create the tables before calling sqlhelper. Checks
 * are made through row counts, column lists, looked-up records and files on disk.
 */
package com.oblania.school.stmanager;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on, on the app's database as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    Context app;

    /**
     * Runs before each test: prepares the "rules-device" device, opens the database file into the
     * shared sqlhelper.mydatabase and creates any missing tables, so every test starts with the
     * full schema.
     */
    @Before
    public void openDatabase() throws Exception {
        app = Host.device("rules-device", true);
        sqlhelper.mydatabase = app.openOrCreateDatabase(sqlhelper.Database, Context.MODE_PRIVATE, null);
        sqlhelper.Create_Table_if_not_exit();
    }

    /**
     * Builds one timetable row for a teacher in a day and hour slot; idTimeTable is the day and
     * hour joined as text (day 1, hour 5 gives "15"), and the fields not under test get empty or
     * fixed strings so no column is left null.
     */
    static timetable lesson(String teacher, int day, int hour, String room, String group, String event) {
        timetable t = new timetable();
        t.idTimeTable = day + "" + hour; t.Event1 = event; t.Mjr_Cd = ""; t.Grp_Cd = group; t.Day_No = "" + day;
        t.Hour_No = "" + hour; t.Crs_Cd = ""; t.Room_Cd = room; t.Tch_Sc_No = teacher; t.Sem_No = "1"; t.Nam = "n"; t.Sec_Nm = "s";
        return t;
    }

    /**
     * Each size is tried on emptied tables so counts from the previous round do not carry over; 0,
     * 100, 101 and 250 cover an empty list, exactly a hundred, one past it and a partial last
     * group.
     */
    @Test
    public void bulkInsertsRunInBatchesOfAHundredAndKeepQuotes() {
        for (int size : new int[]{0, 100, 101, 250}) {
            sqlhelper.empty_tbl_All();
            ArrayList<stdb> students = new ArrayList<>();
            ArrayList<empdb> employees = new ArrayList<>();
            ArrayList<timetable> lessons = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                stdb s = new stdb();
                // Every student and employee name and every room holds an apostrophe, so all rows
                // arrive only if the inserts cope with quotes in values.
                s.stname = "O'Neil " + i; s.stno = "" + i; s.stclass = "c"; s.cpr = ""; s.tel = ""; s.tel2 = ""; s.code = ""; s.chronic_diseases = "";
                students.add(s);
                empdb e = new empdb();
                e.ID = "" + i; e.stname = "e'" + i; e.cpr = "" + i; e.dep = "d"; e.tel1 = ""; e.tel2 = ""; e.enname = ""; e.active = "1"; e.code = ""; e.chronic_diseases = "";
                employees.add(e);
                lessons.add(lesson("T", 1, i, "r'" + i, "g", ""));
            }
            sqlhelper.stdb_insert_record_bolk(students);
            sqlhelper.empdb_insert_record_bolk(employees);
            sqlhelper.timetable_insert_record_bolk(lessons);
            assertEquals(size, Host.rows(sqlhelper.tbl_stdb));
            assertEquals(size, Host.rows(sqlhelper.tbl_empdb));
            assertEquals(size, Host.rows(sqlhelper.tbl_timetable));
            // Reads back the last student: for size 250 it looks up stno "249" and expects "O'Neil
            // 249" with its apostrophe intact.
            if (size > 0) assertEquals("O'Neil " + (size - 1), sqlhelper.GetStInfo_as_class("" + (size - 1)).stname);
        }
    }

    @Test
    public void teacherWeekGridLabelsAndContinuations() {
        ArrayList<timetable> lessons = new ArrayList<>();
        // T1 teaches day 1 hours 1 to 3 and hour 5 in group g1, and hour 6 in g2; T2's hour 7 must
        // not show in T1's grid.
        lessons.add(lesson("T1", 1, 1, "A", "g1", "صباحي"));
        lessons.add(lesson("T1", 1, 2, "A", "g1", "صباحي"));
        lessons.add(lesson("T1", 1, 3, "A", "g1", "صباحي"));
        lessons.add(lesson("T1", 1, 5, "A", "g1", "صباحي"));
        lessons.add(lesson("T1", 1, 6, "A", "g2", "صباحي"));
        lessons.add(lesson("T2", 1, 7, "A", "g2", "صباحي"));
        sqlhelper.timetable_insert_record_bolk(lessons);
        ArrayList<timetable> grid = sqlhelper.get_TimeableofTeacher("T1");
        // The grid is 6 rows of 9 cells laid out flat, so cell index = row * 9 + column; row 0 is
        // the header, column 0 holds the day label and columns 1 to 8 are the hours.
        assertEquals(6 * 9, grid.size());
        // Index 0 is the corner cell, shown as "-"; index 3 is the header cell of hour 3, labelled
        // "3".
        assertEquals("-", grid.get(0).Room_Cd);
        assertEquals("3", grid.get(3).Room_Cd);
        // Index 9 is row 1, column 0 (the first day's label), and 5 * 9 = 45 is row 5, column 0
        // (the last day's label).
        assertEquals("الاحد", grid.get(9).Room_Cd);
        assertEquals("الخميس", grid.get(5 * 9).Room_Cd);
        // Expected day 1 cells: hours 2 and 3 repeat hour 1's room and group, so they show a blank
        // room and "---->"; hour 5 follows a free hour and shows "A" again; hour 6 changes group
        // and restarts; free hours and T2's hour 7 show "-" with an empty group.
        String[] rooms = {"A", " ", " ", "-", "A", "A", "-", "-"};
        String[] groups = {"g1", "---->", "---->", "", "g1", "g2", "", ""};
        for (int h = 1; h <= 8; h++) {
            assertEquals("hour " + h, rooms[h - 1], grid.get(9 + h).Room_Cd);
            assertEquals("hour " + h, groups[h - 1], grid.get(9 + h).Grp_Cd);
        }
        // A continuation cell still carries the lesson's Event1 text.
        assertEquals("صباحي", grid.get(9 + 2).Event1);
        // Index 2 * 9 + 4 is day 2, hour 4, where nothing is booked, so it shows "-".
        assertEquals("-", grid.get(2 * 9 + 4).Room_Cd);
    }

    @Test
    public void searchMarksBecomeWildcards() {
        // Each listed mark becomes one "%": ".+*#-!&@'\"\\$_" is 13 marks, so "x" is preceded by
        // 13 percent signs, while Arabic letters, digits and spaces pass through unchanged.
        assertEquals("a%b%c", Functions.replace_search_with_precent("a.b_c"));
        assertEquals("%%%%%%%%%%%%%x", Functions.replace_search_with_precent(".+*#-!&@'\"\\$_x"));
        assertEquals("علي 10أ", Functions.replace_search_with_precent("علي 10أ"));
        // Whatever date the test runs on, getDayeOfWeek must return a value from 1 to 5.
        int day = Functions.getDayeOfWeek();
        assertTrue(day >= 1 && day <= 5);
    }

    @Test
    public void updateFlagsCompareStoredAndLatestVersions() {
        // With latest versions 7 and 4 and nothing stored, all three flags rise. Storing
        // alldbs_ver "7" clears the database flag and the combined flag even though pictures are
        // still due. ini_clear removes the stored values, so the combined flag rises again.
        Functions.latest_verdb_info.alldbs = "7";
        Functions.latest_verdb_info.pics = "4";
        Functions.set_cur_update_status(app);
        assertTrue(Functions.update_available_alldbs && Functions.update_available_pics && Functions.alldbs_pics_update_available);
        ini.ini_set_string("alldbs_ver", "7", app);
        Functions.set_cur_update_status(app);
        assertFalse(Functions.update_available_alldbs || Functions.alldbs_pics_update_available);
        assertTrue(Functions.update_available_pics);
        ini.ini_clear(app);
        Functions.set_cur_update_status(app);
        assertTrue(Functions.alldbs_pics_update_available);
    }

    @Test
    public void anOldStudentTableGainsItsMissingColumnsAndVersionsKeepOneRow() {
        // Closes and deletes the database, then recreates stdb in an older seven-column form that
        // has no code or chronic_diseases column.
        sqlhelper.mydatabase.close();
        app.deleteDatabase(sqlhelper.Database);
        android.database.sqlite.SQLiteDatabase old = app.openOrCreateDatabase(sqlhelper.Database, Context.MODE_PRIVATE, null);
        old.execSQL("create table stdb (stname VARCHAR,stno VARCHAR,stclass VARCHAR,cpr VARCHAR,tel VARCHAR,tel2 VARCHAR,note VARCHAR)");
        old.close();
        sqlhelper.mydatabase = app.openOrCreateDatabase(sqlhelper.Database, Context.MODE_PRIVATE, null);
        // Table creation runs twice to check that a repeat adds no column twice and adds no second
        // verdb row.
        sqlhelper.Create_Table_if_not_exit();
        sqlhelper.Create_Table_if_not_exit();
        StringBuilder columns = new StringBuilder();
        Cursor c = sqlhelper.mydatabase.rawQuery("pragma table_info(stdb)", null);
        while (c.moveToNext()) columns.append(c.getString(1)).append(' ');
        assertEquals("stname stno stclass cpr tel tel2 note code chronic_diseases ", columns.toString());
        assertEquals(1, Host.rows(sqlhelper.tbl_verdb));
        c = sqlhelper.mydatabase.rawQuery("select stdb, empdb, timetable from verdb", null);
        c.moveToFirst();
        // The new verdb row holds version 0 for each of the three tables.
        assertEquals("0 0 0", c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        // An employee code with no match yields an empty string rather than null.
        assertEquals("", sqlhelper.emp_code_to_cpr("nobody"));
    }

    @Test
    public void importKeepsOldRowsOnABadFileOrABadRecord() throws Exception {
        stdb s = new stdb();
        s.stname = "old"; s.stno = "1"; s.stclass = "c"; s.cpr = ""; s.tel = ""; s.tel2 = ""; s.code = ""; s.chronic_diseases = "";
        sqlhelper.stdb_insert_record(s);
        new File(Functions.loc_path).mkdirs();
        try (FileWriter w = new FileWriter(Functions.loc_path_json_stdb)) {
            // A truncated JSON file; the test then expects the table to still hold one row.
            w.write("{\"stdb\": [");
        }
        Functions.JSON_To_DB_stdb();
        assertEquals(1, Host.rows(sqlhelper.tbl_stdb));
        try (FileWriter w = new FileWriter(Functions.loc_path_json_stdb)) {
            // A record without stno, then a timetable record and an employee record with most
            // fields absent; after each import the table still counts one row.
            w.write("{\"stdb\": [{\"stname\": \"no number\"}]}");
        }
        Functions.JSON_To_DB_stdb();
        assertEquals(1, Host.rows(sqlhelper.tbl_stdb));
        sqlhelper.timetable_insert_record(lesson("T", 1, 1, "A", "g", ""));
        try (FileWriter w = new FileWriter(Functions.loc_path_json_timetable)) {
            w.write("{\"timetable\": [{\"Event1\": \"\"}]}");
        }
        Functions.JSON_To_DB_timetable();
        assertEquals(1, Host.rows(sqlhelper.tbl_timetable));
        empdb e = new empdb();
        e.ID = "1"; e.stname = "old"; e.cpr = "1"; e.dep = "d"; e.tel1 = ""; e.tel2 = ""; e.enname = ""; e.active = "1"; e.code = ""; e.chronic_diseases = "";
        sqlhelper.empdb_insert_record(e);
        try (FileWriter w = new FileWriter(Functions.loc_path_json_empdb)) {
            w.write("{\"empdb\": [{\"ID\": \"2\"}]}");
        }
        Functions.JSON_To_DB_emp();
        assertEquals(1, Host.rows(sqlhelper.tbl_empdb));
    }

    @Test
    public void unzipWritesNestedEntriesAndSkipsThoseOutsideTheFolder() throws Exception {
        File dir = new File(Functions.loc_path);
        dir.mkdirs();
        File zip = new File(Functions.StorezipFileLocation);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entries are a folder entry, a file inside it, a file whose folder has no entry,
            // and "../outside.txt", which points above the target folder.
            for (String name : new String[]{"st/", "st/1834a.jpg", "timetable/10أ.pdf", "../outside.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                // Folder entries carry no data, and each file gets the single byte "x", so a
                // length of 1 shows its content was written.
                if (!name.endsWith("/")) out.write("x".getBytes());
                out.closeEntry();
            }
        }
        new UnzipUtil(zip.getPath(), Functions.loc_path).unzip();
        assertEquals(1, new File(Functions.loc_path_pic_st, "1834a.jpg").length());
        // The folder "timetable" must be created even though the archive has no entry for it.
        assertEquals("a file without its folder's entry", 1, new File(Functions.loc_path, "timetable/10أ.pdf").length());
        // The entry that climbs out with ".." must not be written beside the target folder.
        assertFalse(new File(dir.getParentFile(), "outside.txt").exists());
        // Deleting student pictures empties the folder but leaves the folder itself in place.
        Functions.Delete_pics_st(app);
        assertTrue(new File(Functions.loc_path_pic_st).isDirectory());
        assertEquals(0, new File(Functions.loc_path_pic_st).list().length);
    }
}
