/*
 * Wraps one shared SQLite handle for a school app that keeps students (stdb), employees (empdb), a
 * class timetable, a to-do list tied to students and a one-row table of data versions (verdb).
 * Construction, or a call to Create_Table_if_not_exit, creates each table if it is absent and adds
 * late columns, so mydatabase must already be open by then. Imported records go in through single
 * or batched INSERT statements built as text with qut_it quoting. Lookups bind their values as
 * query arguments and copy cursor rows into plain record objects. Several readers then turn
 * timetable rows into display text or into a day-by-hour grid for one teacher.
 */
package com.oblania.school.stmanager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class sqlhelper {

    /**
     * Placed between every quoted value when the insert statements are assembled by string
     * concatenation.
     */
    static String Separator = ",";
    public static String Database = "school";
    /**
     * Shared handle that every method dereferences; it must be opened and assigned before the
     * constructor or any other method runs, or the first call throws a NullPointerException.
     */
    public static SQLiteDatabase mydatabase;

    /**
     * Table names are spliced straight into each statement, so changing one changes the table that
     * every method below reads and writes.
     */
    public static String tbl_stdb = "stdb";
    public static String tbl_timetable = "timetable";
    public static String tbl_empdb = "empdb";
    public static String tbl_todo = "todo";
    public static String tbl_verdb = "verdb";


    /**
     * Creating an instance only runs the table setup; every other member is static and needs no
     * instance.
     */
    public sqlhelper() {
        Create_Table_if_not_exit();
    }

    /**
     * The table creators use IF NOT EXISTS and only add missing columns, so repeated calls keep
     * existing rows, except that the verdb step rewrites that table's single row and resets all
     * three versions to "0" on every call.
     */
    public static void Create_Table_if_not_exit() {
        Create_tbl_stdb_not_if_exit();
        Create_tbl_empdb_not_if_exit();
        Create_tbl_timetable_if_not_exit();
        Create_tbl_todo_not_if_exit();
        Create_tbl_verdb_not_if_exit();
    }

    public static void Create_tbl_stdb_not_if_exit() {
        mydatabase.execSQL("CREATE TABLE IF NOT EXISTS " + tbl_stdb +
                " (stname VARCHAR,stno VARCHAR,stclass VARCHAR,cpr VARCHAR,tel VARCHAR,tel2 VARCHAR,note VARCHAR);");

        // The CREATE statement lacks code and chronic_diseases, so these calls add both to a new
        // table and to an existing one without them; the stdb inserts below write both columns and
        // would fail if they were missing.
        add_column_to_table(tbl_stdb, "code");
        add_column_to_table(tbl_stdb, "chronic_diseases");
    }

    /**
     * Reads the column names from a cursor over at most one row; the names come from the statement
     * itself, so the check also works on an empty table, and getColumnIndex gives -1 for an absent
     * name. The table must already exist, or rawQuery throws.
     */
    public static boolean is_column_present(String tbl, String column) {
        String sql = "SELECT * FROM " + tbl + " LIMIT 0,1";
        Cursor c = mydatabase.rawQuery(sql, null);
        c.moveToFirst();
        //Check for the columns name
        boolean present = c.getColumnIndex(column) != -1;
        c.close();
        return present;
    }

    /**
     * Adds the column as VARCHAR only when is_column_present reports it missing, so repeated calls
     * do nothing; rows that already exist get NULL in the new column.
     */
    public static void add_column_to_table(String tbl, String column) {
        if (!is_column_present(tbl, column)) {
            String sql = "ALTER TABLE " + tbl + " ADD COLUMN " + column + " VARCHAR";
            Log.d("sql", sql);
            mydatabase.execSQL(
                    sql
            );
        }
    }

    public static void Create_tbl_empdb_not_if_exit() {
        mydatabase.execSQL("CREATE TABLE IF NOT EXISTS " + tbl_empdb +
                        " (ID VARCHAR,stname VARCHAR,cpr VARCHAR,dep VARCHAR,tel1 VARCHAR,tel2 VARCHAR,enname VARCHAR,active VARCHAR,code VARCHAR,chronic_diseases VARCHAR);"
        );

        // Both columns are already in the CREATE statement, so these calls change only an empdb
        // table that was created earlier without them.
        add_column_to_table(tbl_empdb, "code");
        add_column_to_table(tbl_empdb, "chronic_diseases");
    }

    /**
     * Unlike stdb and empdb, timetable gets no add_column_to_table calls, so a column added to
     * this CREATE statement never reaches a table that already exists.
     */
    public static void Create_tbl_timetable_if_not_exit() {
        mydatabase.execSQL("CREATE TABLE IF NOT EXISTS " + tbl_timetable +
                " (idTimeTable VARCHAR,Event1 VARCHAR,Mjr_Cd VARCHAR,Grp_Cd VARCHAR,Day_No VARCHAR,Hour_No VARCHAR,Crs_Cd VARCHAR,Room_Cd VARCHAR,Tch_Sc_No VARCHAR,Sem_No VARCHAR,Nam VARCHAR,Sec_Nm VARCHAR);");
    }

    public static void Create_tbl_todo_not_if_exit() {
        mydatabase.execSQL("CREATE TABLE IF NOT EXISTS " + tbl_todo +
                " (_id INTEGER PRIMARY KEY, stname VARCHAR,stno VARCHAR,stclass VARCHAR,cpr VARCHAR,tel VARCHAR,tel2 VARCHAR,note VARCHAR);");
    }

    public static void Create_tbl_verdb_not_if_exit() {
        mydatabase.execSQL("CREATE TABLE IF NOT EXISTS " + tbl_verdb +
                " (_id INTEGER PRIMARY KEY, stdb VARCHAR,empdb VARCHAR,timetable VARCHAR);");

        // verdb_insert_record empties the table before inserting, so after setup it holds exactly
        // one row with every version "0", whatever it held before.
        verdb ver = new verdb();
        ver.empdb = "0";
        ver.stdb = "0";
        ver.timetable = "0";
        verdb_insert_record(ver);
    }

    public static void empty_tbl_All() {
        empty_tbl_stdb();
        empty_tbl_empdb();
        empty_tbl_timetable();
    }

    public static void empty_tbl_stdb() {
        mydatabase.execSQL("delete from " + tbl_stdb);
    }

    public static void empty_tbl_timetable() {
        mydatabase.execSQL("delete from " + tbl_timetable);
    }

    public static void empty_tbl_todo() {
        mydatabase.execSQL("delete from " + tbl_todo);
    }

    public static void empty_tbl_empdb() {
        mydatabase.execSQL("delete from " + tbl_empdb);
    }

    public static void empty_tbl_verdb() {
        mydatabase.execSQL("delete from " + tbl_verdb);
    }

    // Quotes a value as an SQL string literal, doubling any embedded single quotes
    public static String qut_it(String str) {
        // The result includes the surrounding quotes, so callers place it directly between
        // Separator values; for example O'Neil becomes 'O''Neil'.
        return ("'" + (str == null ? null : str.replace("'", "''")) + "'");
    }

    /**
     * The column list and the value list must stay in the same order; all ten values are stored as
     * quoted text.
     */
    public static void empdb_insert_record(empdb e) {
        String sql;
        sql = "INSERT INTO " + tbl_empdb +
                " (ID, stname, cpr, dep, tel1, tel2,enname,active, code, chronic_diseases) " + " VALUES(" +
                qut_it(e.ID) + Separator + qut_it(e.stname) + Separator + qut_it(e.cpr) + Separator +
                qut_it(e.dep) + Separator + qut_it(e.tel1) + Separator + qut_it(e.tel2) + Separator +
                qut_it(e.enname) + Separator + qut_it(e.active) + Separator +
                qut_it(e.code) + Separator + qut_it(e.chronic_diseases)+
                ");";
        mydatabase.execSQL(sql);
    }

    // Inserts the records in batches of up to 100 rows per statement
    public static void empdb_insert_record_bolk(ArrayList<empdb> all_records) {
        // For 250 records the loop sends three statements of 100, 100 and 50 rows; for an empty
        // list the loop body never runs and nothing is inserted.
        int sz = all_records.size();
        Log.d("employess count",""+sz);
        String recs = "";
        int c = 0;
        for (int i = 0; i < sz; i++) {
            c++;
            // recs is empty at the start of each batch, so every statement gets its own VALUES
            // keyword.
            if (recs.equalsIgnoreCase(""))
                recs = " VALUES ";
            String a = " (" +
                    qut_it(all_records.get(i).ID) + Separator + qut_it(all_records.get(i).stname) + Separator
                    + qut_it(all_records.get(i).cpr) + Separator + qut_it(all_records.get(i).dep) + Separator + qut_it(all_records.get(i).tel1) + Separator
                    + qut_it(all_records.get(i).tel2) + Separator + qut_it(all_records.get(i).enname) + Separator
                    + qut_it(all_records.get(i).active)
                    + Separator
                    + qut_it(all_records.get(i).code)
                    + Separator
                    + qut_it(all_records.get(i).chronic_diseases)
                    + ")";
            recs += a;
            // A batch is sent when it reaches 100 rows or at the last record, and c and recs are
            // reset so the next row starts a new statement.
            if (c == 100 || i == sz - 1) {
                String sql = "INSERT INTO " + tbl_empdb +
                        " (ID, stname, cpr, dep, tel1, tel2,enname,active, code, chronic_diseases) " + recs;
                recs = "";
                mydatabase.execSQL(sql);
                c = 0;
            } else {
                // Inside this branch c is at most 99, so a comma always follows the row just added
                // and separates it from the next one.
                if (c <= 99)
                    recs += ", ";
            }
        }
    }

    /**
     * The note column is not written here, so a student row inserted this way has NULL in note.
     */
    public static void stdb_insert_record(stdb s) {
        String sql;
        sql = "INSERT INTO " + tbl_stdb +
                " (stname,stno,stclass,cpr,tel,tel2, code, chronic_diseases) " + " VALUES(" +
                qut_it(s.stname) + Separator + qut_it(s.stno) + Separator + qut_it(s.stclass) + Separator +
                qut_it(s.cpr) + Separator + qut_it(s.tel) + Separator + qut_it(s.tel2) + Separator+
                qut_it(s.code) + Separator + qut_it(s.chronic_diseases)+
                ");";
        mydatabase.execSQL(sql);
    }

    /**
     * Uses the same batching as empdb_insert_record_bolk: up to 100 rows per INSERT, a shorter
     * final batch, and no statement at all for an empty list.
     */
    public static void stdb_insert_record_bolk(ArrayList<stdb> all_records) {
        int sz = all_records.size();
        Log.d("student count",""+sz);
        String recs = "";
        int c = 0;
        for (int i = 0; i < sz; i++) {
            c++;
            if (recs.equalsIgnoreCase(""))
                recs = " VALUES ";
            String a = " (" +
                    qut_it(all_records.get(i).stname) + Separator + qut_it(all_records.get(i).stno) + Separator + qut_it(all_records.get(i).stclass) + Separator
                    + qut_it(all_records.get(i).cpr) + Separator + qut_it(all_records.get(i).tel)
                    + Separator + qut_it(all_records.get(i).tel2)
                    + Separator + qut_it(all_records.get(i).code)
                    + Separator + qut_it(all_records.get(i).chronic_diseases)
                    + ") ";
            recs += a;
            if (c == 100 || i == sz - 1) {
                String sql;
                sql = "INSERT INTO " + tbl_stdb +
                        " (stname,stno,stclass,cpr,tel,tel2, code, chronic_diseases) " + recs;
                recs = "";
                mydatabase.execSQL(sql);
                c = 0;
            } else {
                if (c <= 99)
                    recs += ", ";
            }
        }
    }

    /**
     * All twelve timetable columns are stored as quoted text, so Day_No and Hour_No are strings
     * that the later lookups compare against string arguments.
     */
    public static void timetable_insert_record(timetable t) {
        String sql = "INSERT INTO " + tbl_timetable +
                " (idTimeTable, Event1, Mjr_Cd, Grp_Cd, Day_No, Hour_No, Crs_Cd,Room_Cd, Tch_Sc_No, Sem_No, Nam, Sec_Nm) " + " VALUES(" +
                qut_it(t.idTimeTable) + Separator + qut_it(t.Event1) + Separator + qut_it(t.Mjr_Cd) + Separator + qut_it(t.Grp_Cd) + Separator
                + qut_it(t.Day_No) + Separator + qut_it(t.Hour_No) + Separator + qut_it(t.Crs_Cd) + Separator + qut_it(t.Room_Cd) + Separator
                + qut_it(t.Tch_Sc_No) + Separator + qut_it(t.Sem_No) + Separator + qut_it(t.Nam) + Separator + qut_it(t.Sec_Nm)
                + ");";

        mydatabase.execSQL(sql);
    }

    /**
     * Batches rows like the other bulk inserts; for exactly 100 records it sends one statement,
     * since the 100th row is also the last index.
     */
    public static void timetable_insert_record_bolk(ArrayList<timetable> all_records) {
        int sz = all_records.size();
        Log.d("item count",""+sz);
        String recs = "";
        int c = 0;
        for (int i = 0; i < sz; i++) {
            c++;
            if (recs.equalsIgnoreCase(""))
                recs = " VALUES ";
            String a = "(" +
                    qut_it(all_records.get(i).idTimeTable) + Separator + qut_it(all_records.get(i).Event1) + Separator + qut_it(all_records.get(i).Mjr_Cd) + Separator
                    + qut_it(all_records.get(i).Grp_Cd) + Separator + qut_it(all_records.get(i).Day_No) + Separator + qut_it(all_records.get(i).Hour_No) + Separator
                    + qut_it(all_records.get(i).Crs_Cd) + Separator + qut_it(all_records.get(i).Room_Cd) + Separator + qut_it(all_records.get(i).Tch_Sc_No) + Separator
                    + qut_it(all_records.get(i).Sem_No) + Separator + qut_it(all_records.get(i).Nam) + Separator + qut_it(all_records.get(i).Sec_Nm) + ")";
            recs += a;
            if (c == 100 || i == sz - 1) {
                String sql = "INSERT INTO " + tbl_timetable +
                        " (idTimeTable, Event1, Mjr_Cd, Grp_Cd, Day_No, Hour_No, Crs_Cd,Room_Cd, Tch_Sc_No, Sem_No, Nam, Sec_Nm) " + recs;
                recs = "";
                mydatabase.execSQL(sql);
                c = 0;
            } else {
                if (c <= 99)
                    recs += ", ";
            }
        }
    }

    /**
     * Leaves _id out so SQLite assigns a new key on each call.
     */
    public static void todo_insert_record(todo t) {
        String sql = "INSERT INTO " + tbl_todo + " (stname,stno,stclass,cpr,tel,tel2,note) " + " VALUES(" +
                qut_it(t.stname) + Separator + qut_it(t.stno) + Separator + qut_it(t.stclass) + Separator +
                qut_it(t.cpr) + Separator + qut_it(t.tel) + Separator + qut_it(t.tel2) + Separator + qut_it(t.note)
                + ");";
        mydatabase.execSQL(sql);
    }

    /**
     * Copies the student's stname, stno, stclass, cpr and both phones into a new to-do row and
     * stores a as its note; code and chronic_diseases are not copied.
     */
    public static void todo_insert_record(stdb s, String a) {
        String sql = "INSERT INTO " + tbl_todo + " (stname,stno,stclass,cpr,tel,tel2,note) " + " VALUES(" +
                qut_it(s.stname) + Separator + qut_it(s.stno) + Separator + qut_it(s.stclass) + Separator +
                qut_it(s.cpr) + Separator + qut_it(s.tel) + Separator + qut_it(s.tel2) + Separator + qut_it(a)
                + ");";
        Log.d(tbl_todo, sql);
        mydatabase.execSQL(sql);
    }

    /**
     * Deletes every verdb row first, so the table keeps only the versions passed in this call.
     */
    public static void verdb_insert_record(verdb ver) {
        empty_tbl_verdb();
        String sql = "INSERT INTO " + tbl_verdb + " ( stdb, empdb, timetable) " + " VALUES(" +
                qut_it(ver.stdb) + Separator + qut_it(ver.empdb) + Separator + qut_it(ver.timetable)
                + ");";
        Log.d(tbl_verdb, sql);
        mydatabase.execSQL(sql);
    }

    /**
     * The numeric _id is spliced into the statement while note goes through qut_it; the String
     * overload below binds both as arguments instead.
     */
    public static void todo_update_record(int _id, String note) {
        String sql = "update " + tbl_todo + " set note=" + qut_it(note) + " where _id=" + _id;
        Log.d(tbl_todo, sql);
        mydatabase.execSQL(sql);
    }

    /**
     * Both values are bound, so quotes inside note need no escaping; an _id with no matching row
     * updates nothing.
     */
    public static void todo_update_record(String _id, String note) {
        String sql = "update " + tbl_todo + " set note=? where _id=?";
        Log.d(tbl_todo, sql);
        mydatabase.execSQL(sql, new Object[]{note, _id});
    }

    /**
     * Removes at most one row, since _id is the primary key; a key that matches nothing deletes
     * nothing.
     */
    public static void todo_delete_record(String _id) {
        String sql = "delete from " + tbl_todo + " where _id=?;";
        Log.d(tbl_todo, sql);
        mydatabase.execSQL(sql, new Object[]{_id});
    }

    /**
     * Returns the distinct stclass values from stdb in ascending order; an empty table gives an
     * empty list, because the loop runs getCount times.
     */
    public static ArrayList<String> get_all_GRP_CD() {
        Log.d("get_all_GRP_CD", "get_all_GRP_CD starts");

        ArrayList<String> Stdb = new ArrayList<String>();

        String sql = "SELECT distinct(stclass) as stclass " +
                " from " + tbl_stdb + " order by stclass";

        Log.d("the sql", sql);
        Cursor c = mydatabase.rawQuery(sql, null);
        c.moveToFirst();

        for (int i = 0; i < c.getCount(); i++) {
            Stdb.add(c.getString(c.getColumnIndex("stclass")));
            Log.d("new record", "" + c.getPosition());
            c.moveToNext();
        }
        c.close();
        return Stdb;
    }

    /**
     * Every employee whose cpr matches is copied into the same object, so with duplicates the last
     * row the cursor returns wins; with no match the new empdb comes back with none of its fields
     * set here.
     */
    public static empdb Get_emp_info(String cpr) {
        empdb Empdb = new empdb();
        String sql;
        String clause = " where cpr = ?";

        sql = "SELECT *  from " + tbl_empdb + clause;

        Cursor c = mydatabase.rawQuery(sql, new String[]{String.valueOf(cpr)});
        c.moveToFirst();

        for (int i = 0; i < c.getCount(); i++) {
            Empdb.ID = c.getString(c.getColumnIndex("ID"));
            Empdb.stname = c.getString(c.getColumnIndex("stname"));
            Empdb.cpr = c.getString(c.getColumnIndex("cpr"));
            Empdb.dep = c.getString(c.getColumnIndex("dep"));
            Empdb.tel1 = c.getString(c.getColumnIndex("tel1"));
            Empdb.tel2 = c.getString(c.getColumnIndex("tel2"));
            Empdb.enname = c.getString(c.getColumnIndex("enname"));
            Empdb.active = c.getString(c.getColumnIndex("active"));
            Empdb.code = c.getString(c.getColumnIndex("code"));
            Empdb.chronic_diseases = c.getString(c.getColumnIndex("chronic_diseases"));

            Log.d("new record", "" + c.getPosition());
            c.moveToNext();
        }
        c.close();
        return Empdb;
    }

    /**
     * Works like Get_emp_info for students: all rows with this stno overwrite one stdb object, the
     * last one wins, and note is never read.
     */
    public static stdb GetStInfo_as_class(String stno) {
        stdb Stdb = new stdb();
        String sql;
        String clause = " where stno = ?";

        sql = "SELECT *  from " + tbl_stdb + clause;

        Cursor c = mydatabase.rawQuery(sql, new String[]{String.valueOf(stno)});
        c.moveToFirst();

        for (int i = 0; i < c.getCount(); i++) {
            Stdb.stname = c.getString(c.getColumnIndex("stname"));
            Stdb.stno = c.getString(c.getColumnIndex("stno"));
            Stdb.stclass = c.getString(c.getColumnIndex("stclass"));
            Stdb.cpr = c.getString(c.getColumnIndex("cpr"));
            Stdb.tel = c.getString(c.getColumnIndex("tel"));
            Stdb.tel2 = c.getString(c.getColumnIndex("tel2"));
            Stdb.code = c.getString(c.getColumnIndex("code"));
            Stdb.chronic_diseases = c.getString(c.getColumnIndex("chronic_diseases"));

            Log.d("new record", "" + c.getPosition());
            c.moveToNext();
        }
        c.close();
        return Stdb;
    }

    /**
     * Formats the student as seven labelled lines in the order stname, stno, cpr, stclass, tel,
     * tel2, chronic_diseases, joined by the platform line separator with none after the last line.
     */
    public static String GetStInfo(String stno) {
        String info = "";
        stdb Stdb = GetStInfo_as_class(stno);
        String newline = System.getProperty("line.separator");
        info = "الاسم: " + Stdb.stname + newline;
        info += "الرقم: " + Stdb.stno + newline;
        info += "الشخصي: " + Stdb.cpr + newline;
        info += "الصف: " + Stdb.stclass + newline;
        info += "هاتف1: " + Stdb.tel + newline;
        info += "هاتف2: " + Stdb.tel2 + newline;
        info += "الامراض: " + Stdb.chronic_diseases;
        return info;
    }



    /**
     * Returns the cpr of the first employee row whose code matches, or an empty string when none
     * does.
     */
    public static String emp_code_to_cpr(String code) {
        String sql;
        String ret= "";
        String clause = " where code = ?";
        sql = "SELECT *  from " + tbl_empdb + clause;
        Cursor c = mydatabase.rawQuery(sql, new String[]{String.valueOf(code)});
        if (c.getCount() > 0) {
            c.moveToFirst();
            ret = c.getString(c.getColumnIndex("cpr"));
        }
        c.close();
        return ret;
    }


    /**
     * Teacher, day and hour are bound as strings, so they must match the stored text exactly. Each
     * matching row overwrites the same object, so the row sorted last by Day_No, Event1, Hour_No
     * is returned; idTimeTable, Mjr_Cd, Crs_Cd and Sem_No are never copied.
     */
    public static timetable get_teacher_class(String teacher_no, String dayno, String hrno){
        timetable TimeTable = new timetable();
        String sql;
        String clause = " where Tch_Sc_No = ?";
        clause += " and  Day_No = ?";
        clause += " and  Hour_No = ? ";


        String orderby = " order by Day_No,Event1, Hour_No";

        sql = "Select *" +
                " from " + tbl_timetable + clause + orderby;


        Cursor c = mydatabase.rawQuery(sql, new String[]{String.valueOf(teacher_no), String.valueOf(dayno), String.valueOf(hrno)});
        c.moveToFirst();
        TimeTable = new timetable();
        for (int i = 0; i < c.getCount(); i++) {
            TimeTable.Day_No = c.getString(c.getColumnIndex("Day_No"));
            TimeTable.Hour_No = c.getString(c.getColumnIndex("Hour_No"));
            TimeTable.Event1 = c.getString(c.getColumnIndex("Event1"));
            TimeTable.Room_Cd = c.getString(c.getColumnIndex("Room_Cd"));
            TimeTable.Nam = c.getString(c.getColumnIndex("Nam"));
            TimeTable.Sec_Nm = c.getString(c.getColumnIndex("Sec_Nm"));
            TimeTable.Grp_Cd = c.getString(c.getColumnIndex("Grp_Cd"));
            TimeTable.Tch_Sc_No = c.getString(c.getColumnIndex("Tch_Sc_No"));
            c.moveToNext();
        }
        c.close();

        return TimeTable;
    }


    // Builds a day x hour grid; row 0 holds hour numbers, column 0 holds day names,
    // and a slot repeating the previous room and group is shown as a continuation
    public static ArrayList<timetable> get_TimeableofTeacher(String teacher_no) {
        // The result holds 6 x 9 = 54 entries in day-major order, built with one query per cell,
        // so the entry for a cell sits at index day * 9 + h.
        ArrayList<timetable> ret= new ArrayList<timetable>();
        String[] dayname = {"الاحد","الاثنين","التلاثه","الاربعه","الخميس"};
        timetable time_table = new timetable();
        String previous_room_Cd = " ";
        String previous_Grp_Cd = " ";
        // Day 0 and hour 0 are header positions, but they are still queried like any other cell.
        for (int day = 0; day <= 5; day++) {
            for (int h = 0; h <= 8; h++) {
                time_table  = get_teacher_class(teacher_no,""+day,""+h);
                // Day and hour are set from the loop so that empty cells, which match no row,
                // still carry their position.
                time_table.Day_No = ""+day;
                time_table.Hour_No = ""+h;

                // Header column: days 1 to 5 take dayname[day - 1], so day 2 gets dayname[1].
                if(h == 0 && day != 0)
                    time_table.Room_Cd = dayname[day-1];

                // Header row: each hour cell of day 0 shows its hour number, such as "3" for h =
                // 3.
                if(day == 0 && h != 0)
                    time_table.Room_Cd = ""+h;


                // Turning null into "-" and "" lets the comparison below call equalsIgnoreCase on
                // these fields without a null check.
                if(time_table.Room_Cd == null)
                    time_table.Room_Cd ="-";
                if(time_table.Grp_Cd == null)
                    time_table.Grp_Cd ="";


                // previous_room_Cd and previous_Grp_Cd are not updated on a continuation, so in a
                // run of three identical slots, say hours 3, 4 and 5 in one room and group, hour 3
                // shows normally and both 4 and 5 are marked. Cells with room "-" never merge.
                if(previous_room_Cd.equalsIgnoreCase(time_table.Room_Cd) && previous_Grp_Cd.equalsIgnoreCase(time_table.Grp_Cd)
                        && ! time_table.Room_Cd.equalsIgnoreCase("-")){
                    time_table.Room_Cd =" ";
                    time_table.Grp_Cd ="---->";
                }else{
                    // Tracking carries over from one day to the next, but each h = 0 cell has a
                    // day name as its room, which ends a run at the day boundary unless a room
                    // code equals that name.
                    previous_room_Cd = time_table.Room_Cd;
                    previous_Grp_Cd = time_table.Grp_Cd;
                }
                ret.add(time_table);
            }
        }


        return ret;
    }

    /**
     * Returns the teacher's lessons as text grouped by day, read in Day_No, Event1, Hour_No order;
     * the grid from get_TimeableofTeacher is built only to log each cell's day and hour.
     */
    public static String getTimeableofTeacher(String teacher_no) {
        ArrayList<String> Day_No = new ArrayList<String>();
        ArrayList<String> Hour_No = new ArrayList<String>();
        ArrayList<String> Event1 = new ArrayList<String>();
        ArrayList<String> Room_Cd = new ArrayList<String>();
        ArrayList<String> Nam = new ArrayList<String>();
        ArrayList<String> Sec_Nm = new ArrayList<String>();
        ArrayList<String> Tch_Sc_No = new ArrayList<String>();
        ArrayList<String> Grp_Cd = new ArrayList<String>();


        Day_No.clear();
        Hour_No.clear();
        Event1.clear();
        Room_Cd.clear();
        Nam.clear();
        Sec_Nm.clear();
        Tch_Sc_No.clear();
        Grp_Cd.clear();


        String sql;
        String clause = " where Tch_Sc_No = ?";
        String orderby = " order by Day_No,Event1, Hour_No";

        sql = "Select *" +
                " from " + tbl_timetable + clause + orderby;

        Cursor c = mydatabase.rawQuery(sql, new String[]{String.valueOf(teacher_no)});
        c.moveToFirst();

        // One object is reused for every row; the values live on only in the lists they are added
        // to.
        timetable Time_able = new timetable();

        for (int i = 0; i < c.getCount(); i++) {

            Time_able.Day_No = c.getString(c.getColumnIndex("Day_No"));
            Time_able.Hour_No = c.getString(c.getColumnIndex("Hour_No"));
            Time_able.Event1 = c.getString(c.getColumnIndex("Event1"));
            Time_able.Room_Cd = c.getString(c.getColumnIndex("Room_Cd"));
            Time_able.Nam = c.getString(c.getColumnIndex("Nam"));
            Time_able.Sec_Nm = c.getString(c.getColumnIndex("Sec_Nm"));
            Time_able.Tch_Sc_No = c.getString(c.getColumnIndex("Tch_Sc_No"));

            Day_No.add(Time_able.Day_No);
            Hour_No.add(Time_able.Hour_No);
            Event1.add(Time_able.Event1);
            Room_Cd.add(Time_able.Room_Cd);
            Nam.add(Time_able.Nam);
            Sec_Nm.add(Time_able.Sec_Nm);
            Tch_Sc_No.add(Time_able.Tch_Sc_No);

            c.moveToNext();
        }
        c.close();

        ArrayList<timetable> cls = get_TimeableofTeacher(teacher_no);


        for (int i = 0; i < cls.size(); i++) {
            Log.d("teacher classes",""+ cls.get(i).Day_No+"-"+cls.get(i).Hour_No);
        }

        String retval = "";
        String newline = System.getProperty("line.separator");
        String d = "";
        String[] dayname = {"الاحد","الاثنين","التلاثه","الاربعه","الخميس"};


        // Day_No must parse as an integer from 1 to 5, because it indexes dayname after
        // subtracting one.
        for (int i = 0; i < Hour_No.size(); i++) {
            if (i != 0)
                retval += newline;
            // On each new day the whole text built so far gets a newline in front, then the day
            // name, a dash and that row's Event1 start the new group; rows for days 1 and 2
            // therefore give text that begins with two line breaks.
            if (!d.equalsIgnoreCase(Day_No.get(i))){
                d = Day_No.get(i);
                int j =Integer.parseInt(d);
                String dn = dayname[j-1];
                String e ="";
                // An empty Event1 is left out of the day header.
                if (!"".equalsIgnoreCase(Event1.get(i)))
                    e = Event1.get(i);
                retval = newline + retval + dn + " - "+e+ newline;
            }

            // Each lesson line shows only the hour, a dash and the room.
            retval += Hour_No.get(i) + " - " +  Room_Cd.get(i) ;
        }

        return retval;

    }

    /**
     * Lists one group's lessons on one day; day is written into the SQL as an integer literal,
     * while group is bound. SQLite treats column names case-insensitively, so DAY_NO and GRP_CD
     * match Day_No and Grp_Cd. Day_No has text affinity, so day 2 is compared as "2". With no
     * ORDER BY, rows come in whatever order SQLite returns them.
     */
    public static String getTimeableofDay(int day, String group) {
        ArrayList<String> Hour_No = new ArrayList<String>();
        ArrayList<String> Event1 = new ArrayList<String>();
        ArrayList<String> Room_Cd = new ArrayList<String>();
        ArrayList<String> Nam = new ArrayList<String>();
        ArrayList<String> Sec_Nm = new ArrayList<String>();
        ArrayList<String> Tch_Sc_No = new ArrayList<String>();

        Hour_No.clear();
        Event1.clear();
        Room_Cd.clear();
        Nam.clear();
        Sec_Nm.clear();
        Tch_Sc_No.clear();

        String sql;
        String clause = " where DAY_NO = " + day + " and GRP_CD = ?";
        String orderby = "";

        sql = "Select *" +
                " from " + tbl_timetable + clause + orderby;

        Cursor c = mydatabase.rawQuery(sql, new String[]{String.valueOf(group)});
        c.moveToFirst();

        Hour_No.clear();
        Event1.clear();
        Room_Cd.clear();
        Nam.clear();
        Sec_Nm.clear();
        Tch_Sc_No.clear();

        timetable Time_able = new timetable();

        for (int i = 0; i < c.getCount(); i++) {

            Time_able.Hour_No = c.getString(c.getColumnIndex("Hour_No"));
            Time_able.Event1 = c.getString(c.getColumnIndex("Event1"));
            Time_able.Room_Cd = c.getString(c.getColumnIndex("Room_Cd"));
            Time_able.Nam = c.getString(c.getColumnIndex("Nam"));
            Time_able.Sec_Nm = c.getString(c.getColumnIndex("Sec_Nm"));
            Time_able.Tch_Sc_No = c.getString(c.getColumnIndex("Tch_Sc_No"));

            Hour_No.add(Time_able.Hour_No);
            Event1.add(Time_able.Event1);
            Room_Cd.add(Time_able.Room_Cd);
            Nam.add(Time_able.Nam);
            Sec_Nm.add(Time_able.Sec_Nm);
            Tch_Sc_No.add(Time_able.Tch_Sc_No);

            c.moveToNext();
        }
        c.close();

        String retval = "";
        String newline = System.getProperty("line.separator");
        // Each lesson takes three lines: Event1 and hour, then Sec_Nm and room, then Nam, with a
        // blank line between lessons and none at the end; no matching rows give an empty string.
        for (int i = 0; i < Hour_No.size(); i++) {
            if (i != 0)
                retval += newline+newline;
            retval += Event1.get(i) + " " + Hour_No.get(i) ;
            retval += newline+ Sec_Nm.get(i) + " - " +  Room_Cd.get(i) ;
            retval+=newline+Nam.get(i);
        }

        return retval;

    }

    /**
     * Returns the distinct dep values from empdb in ascending order, one entry per department.
     */
    public static ArrayList<String> get_all_deps() {
        ArrayList<String> retval = new ArrayList<String>();

        String sql;

        Log.d("get_all_deps","get_all_deps starts");

        sql = "SELECT distinct(dep) as dep" +
                "  from " + tbl_empdb + " order by dep";

        Log.d("the sql", sql);
        Cursor c = mydatabase.rawQuery(sql, null);
        c.moveToFirst();

        for (int i = 0; i < c.getCount(); i++) {
            retval.add(c.getString(c.getColumnIndex("dep")));
            Log.d("new record", "" + c.getPosition());
            c.moveToNext();
        }
        c.close();
        return retval;
    }



};
