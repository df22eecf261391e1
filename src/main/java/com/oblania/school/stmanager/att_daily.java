/*
 * Lists the attendance events of one chosen day, fetched from the server as JSON. onCreate takes
 * today's date and calls showDate, which labels the date and starts a get_attevents_of_day task
 * through nav_client. That task empties the lists and shows a spinner, fetches in the background,
 * and in onPostExecute parses the reply with Process_attevents_single into nine parallel lists.
 * att_daily_adapter reads those lists by position, and tapping a row opens att_single_activity for
 * that row's cpr. Tapping the date opens a date picker whose choice reloads the list, and the
 * refresh icon reloads the date held in year, month and day.
 */
package com.oblania.school.stmanager;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class att_daily extends AppCompatActivity {
    Context context = this;
    ListView activity_att_daily_lv;
    TextView activity_att_daily_tv_title;
    TextView activity_att_daily_tv_adate;
    ImageView activity_att_daily_refresh;
    att_daily_adapter att_daily_adapter = new att_daily_adapter();
    get_attevents_of_day attevents_task;
        /**
         * Parallel lists with one event per index. They must stay the same length, since getCount
         * reads al_adate and getView indexes the others by the same position.
         */
        ArrayList<String> al_id = new ArrayList<>();
        ArrayList<String> al_adate = new ArrayList<>();
        ArrayList<String> al_atime = new ArrayList<>();
        ArrayList<String> al_stname = new ArrayList<>();
        ArrayList<String> al_department = new ArrayList<>();
        ArrayList<String> al_event = new ArrayList<>();
        ArrayList<String> al_cpr = new ArrayList<>();
        ArrayList<String> al_note = new ArrayList<>();
        ArrayList<String> al_stid = new ArrayList<>();

    private DatePicker datePicker;
    private Calendar calendar;
    /**
     * Set only in onCreate from the current calendar, with month 0-based as Calendar gives it. The
     * picker callback passes its own values straight to showDate and leaves these unchanged, so
     * refresh and the picker's starting point both use the date from onCreate.
     */
    private int year, month, day;

    Date sel_date;
    SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.US);
    String day_of_week,el_table_name;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_att_daily);
        activity_att_daily_lv =(ListView) findViewById(R.id.activity_att_daily_lv);
        activity_att_daily_tv_title =(TextView) findViewById(R.id.activity_att_daily_tv_title);
        activity_att_daily_tv_adate =(TextView) findViewById(R.id.activity_att_daily_tv_adate);
        activity_att_daily_refresh =(ImageView) findViewById(R.id.activity_att_daily_refresh);
        activity_att_daily_lv.setAdapter(att_daily_adapter);
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        day_of_week = Functions.get_day_of_week(calendar.getTime(),context);
        // month + 1 turns Calendar's 0-based month into the 1-based number shown and sent, so
        // index 2 becomes 3. This call also starts the first request, so attevents_task is set
        // before onDestroy can run.
        showDate(year, (month + 1), day, day_of_week);
        activity_att_daily_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sel_date = new Date(year,month,day-1);
                day_of_week = Functions.get_day_of_week(sel_date,context);
                showDate(year, (month + 1), day, day_of_week);
            }
        });
        activity_att_daily_tv_adate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate(v);
            }
        });
    }

    /**
     * Empties all nine lists together so they stay aligned, then notifies the adapter. It runs in
     * the task's onPreExecute, so the old rows vanish before the request starts.
     */
    private void clear_list(){
        al_id.clear();
        al_adate.clear();
        al_atime.clear();
        al_stname.clear();
        al_department.clear();
        al_event.clear();
        al_cpr.clear();
        al_note.clear();
        al_stid.clear();
        att_daily_adapter.notifyDataSetChanged();
    }



    /**
     * showDialog is the activity-managed dialog call: the first call for id 999 builds the dialog
     * through onCreateDialog, and later calls show that same instance again.
     */
    @SuppressWarnings("deprecation")
    public void setDate(View view) {
        showDialog(999);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        if (id == 999) {
            // The picker opens at the date held in year, month and day; month stays 0-based, as
            // DatePickerDialog expects.
            return new DatePickerDialog(this, myDateListener, year, month,day);
        }
        return null;
    }
    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3) {

            sel_date = new Date(arg1,arg2,arg3-1);
            day_of_week = Functions.get_day_of_week(sel_date,context);
            // arg2 is the picker's 0-based month and gets the same + 1 as in onCreate before it is
            // shown and sent.
            showDate(arg1, arg2+1, arg3,day_of_week);

        }
    };

    /**
     * Builds two strings from the same numbers. One is year-month-day without zero padding, for
     * example 7 rather than 07 for the day, and goes to the request. The other is day / month /
     * year after the weekday, for the label. Each call starts a new fetch.
     */
    private void showDate(int year, int month, int day,String day_of_week) {
         String separator = System.getProperty("line.separator");
        String final_date = ""+year+"-"+month+"-"+day;
        String final_date_g2 = ""+day+" / "+month+" / "+year;
         activity_att_daily_tv_adate.setText(""+day_of_week+"  "+final_date_g2);

        nav_client(final_date,el_table_name);

    }
    /**
     * The first parameter carries the date string from showDate. Each call makes a new task and
     * replaces attevents_task, so onDestroy reaches only the latest task's spinner.
     */
    private void nav_client(String cpr,String el_table_name){

        attevents_task = new get_attevents_of_day();
        attevents_task.execute(cpr);
    }
    /**
     * Fills the lists from the server reply and refreshes the adapter. Returns null when data is
     * null or cannot be parsed, and a non-null marker otherwise. The marker is also returned when
     * q_result is not "1", and in that case the list stays empty. On a parse error in the events,
     * rows added before the error remain in the lists and the list is told.
     */
    private String Process_attevents_single(String data) {

        if (data != null) {
            try {
                JSONObject jsonObj = new JSONObject(data);
                String qo_qresult = jsonObj.getString("q_result");

                if (qo_qresult.equalsIgnoreCase("1")){
                    try{
                        // Getting JSON Array node

                        JSONArray qo = jsonObj.getJSONArray("attevents");

                        // looping through all attendance events

                        for (int i = 0; i < qo.length(); i++) {
                            // getString throws on a missing key before any add, so a bad row adds
                            // to none of the lists and they stay the same length.
                            JSONObject objArray = qo.getJSONObject(i);

                            String id = objArray.getString("id");
                            String adate = objArray.getString("adate");
                            String atime = objArray.getString("atime");
                            String stname = objArray.getString("stname");
                            String department = objArray.getString("department");
                            String event = objArray.getString("event");
                            String cpr = objArray.getString("cpr");
                            String note = objArray.getString("note");
                            String stid = objArray.getString("stid");



                            al_id.add(id);
                            al_adate.add(adate);
                            al_atime.add(atime);
                            al_stname.add(stname);
                            al_department.add(department);
                            al_event.add(event);
                            al_cpr.add(cpr);
                            al_note.add(note);
                            al_stid.add(stid);


                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Rows added before the error stay, so the list is told.
                        att_daily_adapter.notifyDataSetChanged();

                        return null;
                    }
                    att_daily_adapter.notifyDataSetChanged();

                }
            } catch (JSONException e) {
                e.printStackTrace();

                return null;
            }
            return "ali";
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");

            return null;

        }


    }

    @Override
    protected void onDestroy() {
        // The spinner of a request still running closes with the screen, so its window is not
        // leaked when the screen goes, for example on rotation.
        attevents_task.progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Made anew for each date. onPreExecute and onPostExecute run on the UI thread and
     * doInBackground runs off it; the reply passes between them through jsonStr.
     */
    private class get_attevents_of_day extends AsyncTask<String, Void, Void> {
        /**
         * Created with the task; onDestroy reaches this field through attevents_task to close it.
         */
        ProgressDialog progressDialog = new ProgressDialog(context);
        String jsonStr;
        @Override
        protected void onPreExecute() {

            String please_wait_opening_client_record =getString(R.string.lang_opening_client_record_please_wait);

            progressDialog.setMessage(please_wait_opening_client_record); // Setting Message
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // Progress Dialog Style Spinner
            progressDialog.show(); // Display Progress Dialog

            clear_list();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Do  UI TASKS
            Log.d("sql text: ", String.valueOf(jsonStr));
            // Parsing runs here rather than in doInBackground because it adds to the lists the
            // adapter reads and then notifies the adapter, which must happen on the UI thread.
            String ali = Process_attevents_single(jsonStr);
            progressDialog.dismiss();
            super.onPostExecute(result);

        }
        @Override
        protected Void doInBackground(String... arg0) {

            WebRequest webreq = new WebRequest();
            // arg0[0] is the year-month-day string from showDate. It is sent as adate together
            // with the values of Functions.get_android_id and Functions.app_ver.
            String adate = arg0[0];
            // Making query request
            Log.d("Response: ", "get_attevents_of_date_as_json");
            // Request parameters
            HashMap<String,String> nvp = new HashMap<>();
            nvp.put("req","get_attevents_of_date_as_json");

            nvp.put("adate",adate);
            nvp.put("android_id", Functions.get_android_id(context));
            nvp.put("appver",Functions.app_ver);
            jsonStr = webreq.makeWebServiceCall(Functions.Get_php_processor_path(),2, nvp);
            return null;
        }

    }

    class att_daily_adapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts al_adate alone; the other eight lists hold the same number of entries because
            // they are filled and cleared together.
            return al_adate.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row's values.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A recycled row already holds a ViewHolder in its tag, so the view lookups run only
            // when a row is first inflated.
            if (convertView == null) {

                convertView = getLayoutInflater().inflate(R.layout.item_att_record, parent, false);

                holder = new ViewHolder();

                holder.item_att_record_sn = (TextView) convertView.findViewById(R.id.item_att_record_sn);
                holder.item_att_record_stname = (TextView) convertView.findViewById(R.id.item_att_record_stname);
                holder.item_att_record_date = (TextView) convertView.findViewById(R.id.item_att_record_date);
                holder.item_att_record_time = (TextView) convertView.findViewById(R.id.item_att_record_time);
                holder.item_att_record_department = (TextView) convertView.findViewById(R.id.item_att_record_department);
                holder.item_att_record_event = (TextView) convertView.findViewById(R.id.item_att_record_event);
                holder.item_att_record_note = (TextView) convertView.findViewById(R.id.item_att_record_note);

                holder.item_att_record_container = (LinearLayout) convertView.findViewById(R.id.item_att_record_container);
                holder.item_att_record_pic = (ImageView) convertView.findViewById(R.id.item_att_record_pic);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rows are numbered from 1, so position 0 shows 1.
            holder.item_att_record_sn.setText((position + 1)+"");
            holder.item_att_record_date.setText(al_adate.get(position));
            holder.item_att_record_time.setText(al_atime.get(position));
            holder.item_att_record_stname.setText(al_stname.get(position));
            holder.item_att_record_department.setText(al_department.get(position));
            holder.item_att_record_event.setText(al_event.get(position));
            holder.item_att_record_note.setText(al_note.get(position));

            final String cpr =al_cpr.get(position);
            // The picture path comes from the row's cpr. An existing file is decoded at full size
            // each time the row is bound; otherwise the stquery drawable is set, so a recycled row
            // does not keep the previous row's picture.
            File dbfile=new File(Functions.get_emp_pic_path(cpr));
            if(dbfile.exists()) {


                Bitmap myBitmap = BitmapFactory.decodeFile(dbfile.getAbsolutePath());


                holder.item_att_record_pic.setImageBitmap(myBitmap);
            }
            else{holder.item_att_record_pic.setImageResource(R.drawable.stquery);}


            // The listener is set again on every bind so it matches this row. cpr is captured now,
            // while stname and department are read from the lists by position when the tap
            // happens.
            holder.item_att_record_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(att_daily.this, att_single_activity.class);
                    intent.putExtra("cpr", cpr);
                    intent.putExtra("stname",al_stname.get(position));
                    intent.putExtra("department",al_department.get(position));
                    startActivity(intent);
                }
            });

             return convertView;
        }

        /**
         * Caches the row's child views and is stored as the row's tag.
         */
        private class ViewHolder {

            public TextView item_att_record_sn;
            public TextView item_att_record_stname;
            public TextView item_att_record_date;
            public TextView item_att_record_time;
            public TextView item_att_record_department;
            public TextView item_att_record_event;
            public TextView item_att_record_note;

            public LinearLayout item_att_record_container;
            public ImageView item_att_record_pic;


        }

    }
}
