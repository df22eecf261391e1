/*
 * Shows the clinic visits of one chosen day under a department heading taken from the launching
 * intent. onCreate shows today's date. Every date change, from the picker or the refresh icon,
 * goes through showDate, which formats the date and starts a new get_all_visits_of_day task. That
 * task shows a spinner and empties the thirteen parallel visit lists, posts the date on a worker
 * thread, then on the UI thread empties the lists again and lets Process_get_all_visits refill
 * them. visit_adapter reads the lists by position, loads each client's picture from a file, and
 * opens a single-record screen or a client card on tap.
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

public class clinic_visit_daily extends AppCompatActivity {

    Context context          = this;
    visit_adapter visit_adapter = new visit_adapter();
    /**
     * Holds only the most recently started task, and onDestroy dismisses that task's dialog.
     */
    get_all_visits_of_day visits_task;
    /**
     * Parallel lists: index n in each holds one field of the n-th visit of the shown day. They are
     * cleared together and filled together, so their lengths stay equal.
     */
    ArrayList<String> al_ADate           = new ArrayList<>();
    ArrayList<String> al_ATime           = new ArrayList<>();
    ArrayList<String> al_Id              = new ArrayList<>();
    ArrayList<String> al_Complain        = new ArrayList<>();
    ArrayList<String> al_Rx              = new ArrayList<>();
    ArrayList<String> al_Note            = new ArrayList<>();
    ArrayList<String> al_VisitNo         = new ArrayList<>();
    ArrayList<String> al_Proc            = new ArrayList<>();
    ArrayList<String> al_IsStudent       = new ArrayList<>();
    ArrayList<String> al_acy             = new ArrayList<>();
    ArrayList<String> al_clientname      = new ArrayList<>();
    ArrayList<String> al_department      = new ArrayList<>();
    ArrayList<String> al_cpr             = new ArrayList<>();



    ListView    activity_clinic_visit_daily_lv_visits;
    TextView    activity_clinic_visit_daily_tv_department;
    TextView    activity_clinic_visit_daily_tv_date;
    ImageView   activity_clinic_visit_daily_iv_refresh;

    private DatePicker datePicker;
    private Calendar calendar;
    /**
     * Set once in onCreate from the current date. They serve as the picker's start date and as the
     * refresh icon's date. month is zero-based, as Calendar gives it.
     */
    private int year, month, day;
    Date sel_date;
    String day_of_week;
    final SimpleDateFormat dayFormat = new SimpleDateFormat ("EEEE", Locale.US);


    /**
     * Must run after setContentView, because findViewById searches the inflated layout.
     */
    private void Create_Components() {

        activity_clinic_visit_daily_lv_visits       = (ListView) findViewById(R.id.activity_clinic_visit_daily_lv_visits);
        activity_clinic_visit_daily_tv_department   = (TextView) findViewById(R.id.activity_clinic_visit_daily_tv_department);
        activity_clinic_visit_daily_tv_date         = (TextView) findViewById(R.id.activity_clinic_visit_daily_tv_date);
        activity_clinic_visit_daily_iv_refresh      = (ImageView) findViewById(R.id.activity_clinic_visit_daily_iv_refresh);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_visit_daily);

        Create_Components();


        Intent intent1 = getIntent();
        // getExtras returns null when the intent carries no extras, so this screen must be started
        // with extras or the next line throws.
        Bundle extras = intent1.getExtras();
        String department = extras.getString("department");
        activity_clinic_visit_daily_tv_department.setText(department);



        // Calendar.MONTH is zero-based, hence month + 1 for display. This first showDate call also
        // starts the first fetch, so the day's visits load on open and visits_task is set before
        // onDestroy can run.
        calendar = Calendar.getInstance();
        year  = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day   = calendar.get(Calendar.DAY_OF_MONTH);
        day_of_week = Functions.get_day_of_week(calendar.getTime(),context);
        showDate(year, month + 1, day,day_of_week);

        activity_clinic_visit_daily_lv_visits.setAdapter(visit_adapter);



        // Refetches using the date captured in onCreate, not the last picked one, because the
        // picker listener never changes year, month or day.
        activity_clinic_visit_daily_iv_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sel_date = new Date(year, month, day - 1);
                day_of_week = Functions.get_day_of_week(sel_date,context);
                showDate(year, month + 1, day,day_of_week);
            }
        });



        activity_clinic_visit_daily_tv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate(v);
            }
        });

    }


    /**
     * Linked to onCreateDialog by the id 999. The activity calls onCreateDialog only the first
     * time an id is shown and reuses that dialog afterwards.
     */
    public void setDate(View view) {
        showDialog(999);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any other id yields null, so no dialog is built for it.
        if (id == 999) {
            return new DatePickerDialog(this,
                    myDateListener, year, month, day);
        }
        return null;
    }

    /**
     * The picker reports a zero-based month, so showDate receives selMonth + 1 for both the label
     * and the request.
     */
    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker picker,
                              int selYear, int selMonth, int selDay) {
            sel_date = new Date(selYear, selMonth, selDay - 1);
            day_of_week = Functions.get_day_of_week(sel_date,context);
            showDate(selYear, selMonth + 1, selDay, day_of_week);
        }

    };

    /**
     * Builds two strings with no zero padding: the request date as year-month-day and the label as
     * day / month / year. For example, month 3 and day 5 end the request string with "-3-5". Every
     * call starts a new fetch, even for the same date.
     */
    private void showDate(int year, int month, int day, String day_of_week) {
        String adate = year + "-" + month + "-" + day;
        String disp  = day + " / " + month + " / " + year;
        activity_clinic_visit_daily_tv_date.setText(day_of_week + "  " +disp);
        nav_client(adate);
    }

    /**
     * Builds a new task each time, because an AsyncTask runs only once. An older task that is
     * still running keeps going and is no longer referenced here.
     */
    private void nav_client(String adate) {
        visits_task = new get_all_visits_of_day();
        visits_task.execute(adate);
    }


    @Override
    protected void onDestroy() {
        // The spinner of a request still running closes with the screen, so its window is not
        // leaked when the screen goes, for example on rotation.
        visits_task.progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Takes the date string as its only parameter. The ProgressDialog is built when the task is
     * constructed, which nav_client does on the UI thread.
     */
    private class get_all_visits_of_day extends AsyncTask<String, Void, Void> {

        String jsonStr;
        ProgressDialog progressDialog = new ProgressDialog(context);

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.lang_opening_client_record_please_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            // Clearing before the request removes the previous day's rows while the spinner shows.
            clear_list();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismiss the progress dialog
            Log.d("json result: ", String.valueOf(jsonStr));
            // Process_get_all_visits catches null input and JSONException itself, so the dialog is
            // dismissed on those failures too. The rows are cleared again first, since a later
            // fetch may have started while this one ran.
            clear_list();
            Process_get_all_visits(jsonStr);
            progressDialog.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(String... parametes) {
            // Creating service handler class instance
            WebRequest sh = new WebRequest();

            // Making a request to url and getting response
            String url_used = "get_all_visits_of_day_as_json";
            Log.d("Response: ", "get_all_visits_of_client_as_json");

            // req names the server action, and adate carries the unpadded year-month-day string
            // built by showDate.
            HashMap<String, String> nameValuePairs = new HashMap<>();
            nameValuePairs.put("req", url_used);
            nameValuePairs.put("adate", parametes[0]);
            Log.d("parametes: ",parametes[0]);
            nameValuePairs.put("android_id", Functions.get_android_id(context));
            nameValuePairs.put("appver", Functions.app_ver);

            // jsonStr is written here on the worker thread and read in onPostExecute; AsyncTask
            // makes this write visible to the UI thread.
            jsonStr = sh.makeWebServiceCall(Functions.Get_php_processor_path(), 2, nameValuePairs);


            return null;
        }
    }

    /**
     * Clears all thirteen lists together so their lengths stay equal, then notifies so the list
     * redraws empty at once.
     */
    private void clear_list(){
        al_ADate.clear();
        al_ATime.clear();
        al_Id.clear();
        al_Complain.clear();
        al_Rx.clear();
        al_Note.clear();
        al_VisitNo.clear();
        al_Proc.clear();
        al_IsStudent.clear();
        al_acy.clear();
        al_clientname.clear();
        al_department.clear();
        al_cpr.clear();

        visit_adapter.notifyDataSetChanged();
    }

    /**
     * Appends only. The lists are emptied in onPreExecute before each request and in
     * onPostExecute before this runs.
     */
    private String Process_get_all_visits(String jsonStr) {

        if (jsonStr != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);

                // A reply that is not a JSON object, or has no q_result key, throws into the outer
                // catch. That catch returns null without notifying, and the list stays as
                // clear_list left it.
                String q_result = jsonObj.getString("q_result");


                // Any q_result other than "1" adds nothing, so the day shows as empty and the
                // method still returns a non-null string.
                if (q_result.equalsIgnoreCase("1")) {

                    // Getting JSON Array node
                    JSONArray visits = null;
                    // Every visit must carry all thirteen keys. A missing one throws and ends the
                    // loop, and this method then tells the list and returns null.
                    try {
                        visits = jsonObj.getJSONArray("visits");

                        // looping through All data
                        for (int i = 0; i < visits.length(); i++) {
                            // All thirteen reads come before any add, so a visit missing a key
                            // throws before it touches the lists, and the lists stay equal in
                            // length.
                            JSONObject v = visits.getJSONObject(i);
                            String ADate = v.getString("ADate");
                            String ATime = v.getString("ATime");
                            String Id = v.getString("Id");
                            String Complain = v.getString("Complain");
                            String Rx = v.getString("Rx");
                            String Note = v.getString("Note");
                            String VisitNo = v.getString("VisitNo");
                            String Proc = v.getString("Proc");
                            String IsStudent = v.getString("IsStudent");
                            String acy1 = v.getString("acy");
                            String clientname = v.getString("clientname");
                            String department = v.getString("department");
                            String cpr = v.getString("cpr");

                            al_ADate.add(ADate);
                            al_ATime.add(ATime);
                            al_Id.add(Id);
                            al_Complain.add(Complain);
                            al_Rx.add(Rx);
                            al_Note.add(Note);
                            al_VisitNo.add(VisitNo);
                            al_Proc.add(Proc);
                            al_IsStudent.add(IsStudent);
                            al_acy.add(acy1);
                            al_clientname.add(clientname);
                            al_department.add(department);
                            al_cpr.add(cpr);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        visit_adapter.notifyDataSetChanged();
                        return null;
                    }
                    // One notify after the loop redraws the list once for the whole day.
                    visit_adapter.notifyDataSetChanged();
                }


                return "ali";

            } catch (final JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
            return null;
        }
    }


    /**
     * Reads the activity's lists directly. getCount uses al_ADate, so every list indexed in
     * getView must be at least as long.
     */
    class visit_adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return al_ADate.size();
        }

        /**
         * getItem and getItemId return the position itself, not visit data.
         */
        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        private  class ViewHolder{
            public TextView item_visit_daily_sn;
            public TextView item_visit_daily_clientname;
            public TextView item_visit_daily_id;
            public TextView item_visit_daily_time;
            public TextView item_visit_daily_department;
            public TextView item_visit_daily_complain;
            public TextView item_visit_daily_Rx_note;
            public ImageView item_visit_daily_clientpic;
            public LinearLayout item_visit_daily_lo_container;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            final ViewHolder viewHolder;

            // The serial shown is one-based and follows list position, not VisitNo. Position 0
            // shows 1, and position 9 shows 10.
            int sn = i + 1;

            // A recycled row carries its ViewHolder as its tag, so the lookups below run only when
            // a row is first inflated.
            if (view == null){
                view = getLayoutInflater().inflate(R.layout.item_visit_daily,viewGroup,false);
                viewHolder = new ViewHolder();

                viewHolder.item_visit_daily_clientname = (TextView) view.findViewById(R.id.item_visit_daily_clientname);
                viewHolder.item_visit_daily_id = (TextView) view.findViewById(R.id.item_visit_daily_id);
                viewHolder.item_visit_daily_time = (TextView) view.findViewById(R.id.item_visit_daily_time);
                viewHolder.item_visit_daily_department = (TextView) view.findViewById(R.id.item_visit_daily_department);
                viewHolder.item_visit_daily_complain = (TextView) view.findViewById(R.id.item_visit_daily_complain);
                viewHolder.item_visit_daily_Rx_note = (TextView) view.findViewById(R.id.item_visit_daily_Rx_note);
                viewHolder.item_visit_daily_sn = (TextView) view.findViewById(R.id.item_visit_daily_sn);

                viewHolder.item_visit_daily_clientpic = (ImageView) view.findViewById(R.id.item_visit_daily_clientpic);
                viewHolder.item_visit_daily_lo_container = (LinearLayout) view.findViewById(R.id.item_visit_daily_lo_container);


                view.setTag(viewHolder);
            }
            else{
                viewHolder = (ViewHolder)view.getTag();
            }

            String sn_s = String.valueOf(sn);
            viewHolder.item_visit_daily_sn.setText(sn_s);
            viewHolder.item_visit_daily_clientname.setText(al_clientname.get(i));
            viewHolder.item_visit_daily_id.setText(al_Id.get(i));
            viewHolder.item_visit_daily_time.setText(al_ATime.get(i));
            viewHolder.item_visit_daily_department.setText(al_department.get(i));
            // Complaint, Rx and note are trimmed, so leading or trailing whitespace and newlines
            // do not add blank space to the row. Rx and note share one line, separated by a space.
            viewHolder.item_visit_daily_complain.setText(al_Complain.get(i).trim());
            viewHolder.item_visit_daily_Rx_note.setText((al_Rx.get(i).trim() + " " + al_Note.get(i).trim()));

            // Captured as final for the listeners below. They are set again on every bind, so a
            // recycled view always acts on the id of the row it now shows.
            final String client_id = al_Id.get(i);

            // The picture path comes from Functions.get_st_pic_path for this row's id. Both
            // branches set an image, so a recycled view never keeps the previous row's picture.
            File client_pic_file = new File(Functions.get_st_pic_path(client_id));
            if (client_pic_file.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(client_pic_file.getAbsolutePath());
                viewHolder.item_visit_daily_clientpic.setImageBitmap(myBitmap);
            }else{
                viewHolder.item_visit_daily_clientpic.setImageResource(R.drawable.stquery);
            }


            // Tapping the row body opens clinic_visit_single_record with the row's id as the
            // client_id extra.
            viewHolder.item_visit_daily_lo_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(clinic_visit_daily.this, clinic_visit_single_record.class);
                    intent.putExtra("client_id", String.valueOf(client_id));
                    startActivity(intent);

                }
            });

            // Tapping the picture passes the row's id and the activity context to
            // Modu_dialogs.Show_st_card.
            viewHolder.item_visit_daily_clientpic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Modu_dialogs.Show_st_card(String.valueOf(client_id),context);
                }
            });

            return view;
        }
    }



}
