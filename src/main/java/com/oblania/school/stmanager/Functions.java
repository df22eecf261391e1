/*
 * Static helpers shared across the app. It builds one school's server URLs and external-storage
 * paths from a base address, a school code and fixed folder names. It imports the local student,
 * employee and timetable JSON files into database tables through sqlhelper: loadJSONFromFile reads
 * a file into a string, and each JSON_To_DB method parses that string into record objects, then
 * empties its table and bulk-inserts them. Update status lives in static state: the two verdb_info
 * objects and three flags, which set_cur_update_status fills in after calling
 * ini.load_ini_settings. The rest are small toast, date, search-text, preference and asset
 * helpers.
 */
package com.oblania.school.stmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Functions {

    public static user_info user_info = new user_info();
    public static verdb_info latest_verdb_info = new verdb_info();
    public static verdb_info current_verdb_info = new verdb_info();
    /**
     * These flags keep Java's default false until set_cur_update_status runs, and only that method
     * in this class writes them.
     */
    public static boolean update_available_alldbs, update_available_pics, alldbs_pics_update_available;

    //Android info
    public static String get_android_id(Context context) {
        // Returns the platform's Settings.Secure.ANDROID_ID value for this device, read through
        // the context's content resolver.
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return android_id;
    }

    /*app version*/static int versionCode = 28;
    /*app version*/public static String app_ver = "" + versionCode;
    public static String APPLICATION_ID = "com.example.school.stmanager";

    // The system property stmanager.web_base points the app, and every path derived below, at
    // another server, such as the stand-in on this machine.
    static String web_Base_path = System.getProperty("stmanager.web_base", "https://stmanager-host.example/dev/android/school/st_manager");
    /**
     * Get_php_processor_path joins this to the base as "<base>/school_process.php".
     */
    static String php_processer = "school_process.php";
    static String schools_dir = "schools";
    static String School_code = "1834";
    static String school_id = "myschool";

    static String folder_pic_st = "st";
    static String folder_pic_emp = "emp";
    static String folder_timetable_pdf = "timetable";

    /**
     * Evaluated once at class load from the external storage root plus school_id, so every
     * loc_path value below is fixed from then on and does not follow later changes to school_id.
     */
    static String loc_Dir =
            Environment.getExternalStorageDirectory() + File.separator + school_id;
    static String loc_path = loc_Dir + File.separator;

    static String loc_path_pic_st = loc_path + folder_pic_st;//directory
    static String loc_path_pic_emp = loc_path + folder_pic_emp;//directory
    static String loc_path_timetable_pdf = loc_path + folder_timetable_pdf;//directory

    /**
     * Local target for a zip file, placed directly under the school folder beside the JSON files.
     */
    static String StorezipFileLocation = loc_path + "downloadedfile.zip";

    static String json_stdb = "stdb_json.json";
    static String json_empdb = "empdb_json.json";
    static String json_timetable = "timetable_json.json";

    static String loc_path_json_stdb = loc_path + json_stdb;
    static String loc_path_json_empdb = loc_path + json_empdb;
    static String loc_path_json_timetable = loc_path + json_timetable;

    /**
     * Static fields initialise in textual order, and Get_Schools_Base_Dir reads web_Base_path,
     * schools_dir and School_code, which are declared above. If they moved below, these URLs would
     * be built from nulls. The URLs are also computed only once, so later changes to School_code
     * leave them unchanged.
     */
    static String web_path_json_alldbs_zip = Get_Schools_Base_Dir() + "alldbs_json.zip";
    static String web_path_allpics_zip = Get_Schools_Base_Dir() + "allpics.zip";
    static String web_path_json_stdb_zip = Get_Schools_Base_Dir() + json_stdb + ".zip";
    static String web_path_json_empdb_zip = Get_Schools_Base_Dir() + json_empdb + ".zip";
    static String web_path_json_timetable_zip = Get_Schools_Base_Dir() + json_timetable + ".zip";


    /**
     * With the default settings this gives "<base>/schools/1834/", so the student zip URL becomes
     * "<base>/schools/1834/stdb_json.json.zip".
     */
    public static String Get_Schools_Base_Dir() {

        return web_Base_path + "/" + schools_dir + "/" + School_code + "/";
    }
    public static String Get_php_processor_path() {
        return web_Base_path + "/" + php_processer ;
    }

    public static void set_cur_update_status(Context context) {

        // Runs before the comparisons, so they see whatever it loads into current_verdb_info and
        // latest_verdb_info.
        ini.load_ini_settings(context);
        // Case-insensitive comparison, so "V2" and "v2" count as the same version. A null latest
        // value never equals, so it reports an update.
        update_available_alldbs = !(current_verdb_info.alldbs.equalsIgnoreCase(latest_verdb_info.alldbs));
        update_available_pics = !(current_verdb_info.pics.equalsIgnoreCase(latest_verdb_info.pics));
        // True only when both the databases and the pictures differ. For example, databases "3"
        // against "4" with pictures "7" against "7" give true, false, false.
        alldbs_pics_update_available = update_available_alldbs && update_available_pics;


    }

    public static String replaceQuta(String TXT) {
        String txtdes = "";
        // Every apostrophe becomes an underscore, so "O'Neil" turns into "O_Neil". Other
        // characters are kept.
        txtdes = TXT.replace("'", "_");
        return txtdes;
    }

    // Friday and Saturday are mapped to Sunday (day 1)
    public static int getDayeOfWeek() {
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.SUNDAY);
        int dayofWeek = cal.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers days Sunday = 1 to Saturday = 7, whatever setFirstDayOfWeek says, so
        // the result is always in 1..5. Wednesday (4) is returned as is.
        if (dayofWeek > 5) {
            dayofWeek = 1;
        }
        return dayofWeek;
    }

    public static String get_st_pic_path(String code) {
        // Hardcodes "myschool" and "st" instead of using school_id and folder_pic_st, so it
        // matches loc_path_pic_st only while those keep these values. Code "17" gives
        // ".../myschool/st/183417.jpg".
        return Environment.getExternalStorageDirectory() + File.separator + "myschool" + File.separator + "st" + File.separator + School_code + code + ".jpg";

    }

    public static String get_emp_pic_path(String code) {
        return Environment.getExternalStorageDirectory() + File.separator + "myschool" + File.separator + "emp" + File.separator + School_code + code + ".jpg";

    }

    public static void showmessage(String msg, Context context) {
        Toast toast = new Toast(context);
        toast.cancel();
        // Each call shows a new toast with Toast.LENGTH_LONG duration built from msg.
        toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    public static String dialog_text_succeeded(String msg, Context context) {
        String newLine = System.getProperty("line.separator");
        // Produces "<done> <succeeded>", a line break, then msg, using the platform line
        // separator.
        msg =
                context.getResources().getString(R.string.Lang_done) + " " +
                        context.getResources().getString(R.string.Lang_succeeded) + newLine + msg;

        return msg;
    }

    public static void Delete_folder(String Folder_path, Context context) {
        String targetLocation = Folder_path;

        File dir = new File(targetLocation);
        // Removes only the direct children. A non-empty subdirectory is not removed, because
        // File.delete fails on it, and the folder itself stays. A missing path or a plain file
        // does nothing, and failed deletes are ignored.
        if (dir.isDirectory() == true) {
            String[] children = dir.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
            }
        }
    }

    public static void Delete_pics_st(Context context) {
        Delete_folder(loc_path_pic_st, context);
    }

    public static void Delete_pics_emp(Context context) {
        Delete_folder(loc_path_pic_emp, context);
    }

    /**
     * Clears the student folder first, then the employee folder. The timetable folder is left
     * alone.
     */
    public static void Delete_pics_all(Context context) {
        Delete_pics_st(context);
        Delete_pics_emp(context);
    }

    public static String loadJSONFromFile(String loc_path_json_file) {
        String json = null;
        File file = new File(loc_path_json_file);
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = "";
            while ((line = reader.readLine()) != null) {
                // Each line gets a trailing "\n", so the result ends with a newline even if the
                // file did not.
                builder.append(line).append("\n");
            }
            reader.close();
        } catch (IOException exception) {

        }

        // On an IOException the text read so far is returned, so a missing file yields "". The
        // JSON parsers then reject that, and their tables are left alone.
        json = builder.toString();
        return json;
    }

    public static void JSON_To_DB_stdb() {

        Log.d("JSON_To_DB_stdb", "building database");
        stdb stdb;

        try {
            String obj = Functions.loadJSONFromFile(loc_path_json_stdb);
            // An empty or malformed file throws JSONException here, which the catch below only
            // logs, so no rows are changed.
            JSONObject jsonObject = new JSONObject(obj);

            JSONArray contacts = jsonObject.getJSONArray("stdb");

            ArrayList<stdb> stdb_arr_list = new ArrayList<stdb>();
            for (int i = 0; i < contacts.length(); i++) {
                stdb = new stdb();
                JSONObject stdb_objects = contacts.getJSONObject(i);

                // Every key is required: one missing key in any record throws JSONException and
                // aborts the whole import. Android's getString turns a number value into its text,
                // so 12 is stored as "12".
                stdb.stname = stdb_objects.getString("stname");
                stdb.stno = stdb_objects.getString("stno");
                stdb.stclass = stdb_objects.getString("stclass");
                stdb.cpr = stdb_objects.getString("cpr");
                stdb.tel = stdb_objects.getString("tel");
                stdb.tel2 = stdb_objects.getString("tel2");
                stdb.code = stdb_objects.getString("code");
                stdb.chronic_diseases = stdb_objects.getString("chronic_diseases");
                stdb_arr_list.add(stdb);

            }
            // The table is emptied only after every record was read, so a record that fails in
            // the loop leaves the old rows.
            sqlhelper.empty_tbl_stdb();
            Log.d("JSON_To_DB_stdb", "old database deleted");
            sqlhelper.stdb_insert_record_bolk(stdb_arr_list);


            Log.d("JSON_To_DB_stdb", "Finshed :)");
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    public static void JSON_To_DB_emp() {

        Log.d("JSON_To_DB_empdb", "building database");
        empdb empdb;

        try {
            String obj = Functions.loadJSONFromFile(loc_path_json_empdb);
            JSONObject jsonObject = new JSONObject(obj);

            JSONArray contacts = jsonObject.getJSONArray("empdb");

            ArrayList<empdb> empdb_arr_list = new ArrayList<empdb>();
            for (int i = 0; i < contacts.length(); i++) {

                empdb = new empdb();
                JSONObject empdb_objects = contacts.getJSONObject(i);
                empdb.ID = empdb_objects.getString("ID");
                empdb.stname = empdb_objects.getString("stname");
                empdb.cpr = empdb_objects.getString("cpr");
                empdb.dep = empdb_objects.getString("dep");
                empdb.tel1 = empdb_objects.getString("tel1");
                empdb.tel2 = empdb_objects.getString("tel2");
                // Only enname goes through replaceQuta, so apostrophes in it become underscores.
                // The other fields are stored as received.
                empdb.enname = Functions.replaceQuta(empdb_objects.getString("enname"));
                empdb.active = empdb_objects.getString("active");
                empdb.code = empdb_objects.getString("code");
                empdb.chronic_diseases = empdb_objects.getString("chronic_diseases");
                empdb_arr_list.add(empdb);

            }
            // The empdb table is emptied only after every record was read. A bad record leaves
            // the old rows.
            sqlhelper.empty_tbl_empdb();
            Log.d("JSON_To_DB_empdb", "old database deleted");
            sqlhelper.empdb_insert_record_bolk(empdb_arr_list);


            Log.d("JSON_To_DB_db", "Finshed :)");
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    public static void JSON_To_DB_timetable() {
        Log.d("JSON_To_DB_TimeTable", "building database");
        timetable timetable;

        try {
            String obj = Functions.loadJSONFromFile(loc_path_json_timetable);
            JSONObject jsonObject = new JSONObject(obj);

            JSONArray contacts = jsonObject.getJSONArray("timetable");

            ArrayList<timetable> timetable_arr_list = new ArrayList<timetable>();
            for (int i = 0; i < contacts.length(); i++) {

                timetable = new timetable();
                JSONObject timetable_objects = contacts.getJSONObject(i);
                // Each of the twelve keys is required for each record, and any missing one makes
                // the whole timetable import stop before the table is emptied.
                timetable.idTimeTable = timetable_objects.getString("idTimeTable");
                timetable.Event1 = timetable_objects.getString("Event1");
                timetable.Mjr_Cd = timetable_objects.getString("Mjr_Cd");
                timetable.Grp_Cd = timetable_objects.getString("Grp_Cd");
                timetable.Day_No = timetable_objects.getString("Day_No");
                timetable.Hour_No = timetable_objects.getString("Hour_No");
                timetable.Crs_Cd = timetable_objects.getString("Crs_Cd");
                timetable.Room_Cd = timetable_objects.getString("Room_Cd");
                timetable.Tch_Sc_No = timetable_objects.getString("Tch_Sc_No");
                timetable.Sem_No = timetable_objects.getString("Sem_No");
                timetable.Nam = timetable_objects.getString("Nam");
                timetable.Sec_Nm = timetable_objects.getString("Sec_Nm");
                timetable_arr_list.add(timetable);

            }
            // The timetable is emptied only after every record was read. A record that fails
            // leaves the old rows.
            sqlhelper.empty_tbl_timetable();
            Log.d("JSON_To_DB_TimeTable", "old database deleted");
            sqlhelper.timetable_insert_record_bolk(timetable_arr_list);


            Log.d("JSON_To_DB_TimeTable", "Finshed :)");
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    // Creates the directory, or adds a .nomedia file to it if it already exists
    public static void check_Path(String path) {
        File file = new File(path);
        // A newly created directory gets no .nomedia file until a later call finds it existing. If
        // mkdirs fails, the RuntimeException stops the caller.
        if (!file.exists()) {
            if (!file.mkdirs())
                throw new RuntimeException("Can not create dir " + path);
        } else {
            file = new File(path, ".nomedia");
            if (!file.exists()) {
                try {
                    // A failure to create .nomedia is only logged, and the method returns
                    // normally.
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String get_day_of_week(Date d, Context context) {

        StringBuilder sb = new StringBuilder();
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(d);
        int dayOfWeek = calendar1.get(Calendar.DAY_OF_WEEK);
        String[] days_of_week = context.getResources().getStringArray(R.array.days_of_week);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so the array needs at least seven entries, Sunday
        // first. Monday (2) reads index 1.
        sb.append(days_of_week[dayOfWeek - 1]);

        return sb.toString();
    }

    public static void send_to_whatsapp(String Number, String message, Context context) {
        try {
            // A "+" goes before Number, so the caller passes digits without a plus. Only the
            // message is URL-encoded, so a space in it becomes "+".
            String url = "https://api.whatsapp.com/send?phone=" + "+" + Number + "&text=" + URLEncoder.encode(message, "utf-8");
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    // Replaces special characters with the SQL wildcard '%'
    public static String replace_search_with_precent(String txt_search_return) {

        String[] marks2 = {".", "+", "*", "#", "-", "!", "&", "@", "'", "\"", "\\", "$", "_"};

        for (int i = 0; i < marks2.length; i++) {
            // "%" itself is not in the list, so the order of replacement makes no difference. For
            // example, "a.b_c" becomes "a%b%c".
            txt_search_return = txt_search_return.replace(marks2[i], "%");
        }
        return txt_search_return;
    }

    /**
     * Both fields are overwritten on every call and shared by the two methods below, both of which
     * use the private "mysetting" preferences file.
     */
    static SharedPreferences ini_2;
    static SharedPreferences.Editor editor;


    public static int getINIValue_int(String key, int default_val, Context context) {
        ini_2 = context.getSharedPreferences("mysetting", Context.MODE_PRIVATE);
        return ini_2.getInt(key, default_val);
    }

    public static boolean setINIValue_int(String key, int val, Context context) {
        ini_2 = context.getSharedPreferences("mysetting", Context.MODE_PRIVATE);
        editor = ini_2.edit();
        editor.putInt(key, val);
        // commit writes synchronously, but its result is discarded, so the method returns true
        // even if the write fails.
        editor.commit();
        return true;
    }

    public static String getTextFromAsset(Context context, String filename) {
        String contents = "";
        AssetManager assetManager = context.getAssets();

        try {
            InputStream inputStream = assetManager.open(filename);
            // The buffer is sized from available() and then filled by readFully, which throws
            // EOFException, an IOException, if the stream ends early.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            new java.io.DataInputStream(inputStream).readFully(buffer);
            inputStream.close();
            // Decoded with the platform default charset. After any IOException, the method returns
            // "".
            contents = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return contents;
    }
}
