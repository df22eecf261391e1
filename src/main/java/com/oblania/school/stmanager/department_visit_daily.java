/*
 * Shows one department's visits for a chosen day as a list filled from a web service. onCreate
 * reads the table name, department label and detail permission from the intent, shows today's date
 * and starts a fetch. Picking a date or tapping refresh goes through showDate, which formats the
 * date and calls nav_client to run the background task. The task posts the date and table name,
 * then on the UI thread clears and refills sixteen parallel lists from the JSON reply. The adapter
 * reads those lists by position and opens the single-record screen or a client card on taps.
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
import android.view.LayoutInflater;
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

public class department_visit_daily extends AppCompatActivity {

    /**
     * Holds the activity itself. The task's ProgressDialog and the Functions helpers use it, so a
     * task can only be built after the activity exists, as nav_client does.
     */
    Context context=this;
    ListView activity_clinic_visit_daily_lv_visits;
    visit_adapter visit_adapter =new visit_adapter();
    get_all_visits_of_day visits_task;
    /**
     * These sixteen lists are parallel: index i in each of them belongs to the same visit row.
     * getCount uses only al_ADate's size, so every row must be appended to all of them together.
     */
    ArrayList<String> al_ADate=new ArrayList<>();
    ArrayList<String> al_ATime=new ArrayList<>();
    ArrayList<String> al_Id=new ArrayList<>();
    ArrayList<String> al_VisitNo=new ArrayList<>();
    ArrayList<String> al_acy=new ArrayList<>();
    ArrayList<String> al_clientname=new ArrayList<>();
    ArrayList<String> al_department=new ArrayList<>();
    ArrayList<String> al_cpr=new ArrayList<>();
    ArrayList<String> al_reason=new ArrayList<>();
    ArrayList<String> al_reason_id=new ArrayList<>();
    ArrayList<String> al_details=new ArrayList<>();
    ArrayList<String> al_contact=new ArrayList<>();
    ArrayList<String> al_user_cpr=new ArrayList<>();
    ArrayList<String> al_case_att=new ArrayList<>();
    ArrayList<String> al_reason_id_sec=new ArrayList<>();
    ArrayList<String> al_reason_sec=new ArrayList<>();

    TextView activity_clinic_visit_daily_tv_department;
    TextView activity_clinic_visit_daily_tv_date;
    ImageView activity_clinic_visit_daily_iv_refresh;

    private DatePicker datePicker;
    private Calendar calendar;
    /**
     * Today's date as set once in onCreate, with month zero-based as Calendar gives it. onDateSet
     * does not change these, so the refresh icon always reloads this date.
     */
    private int year, month, day;
    /**
     * Built on each refresh or pick, and only passed to get_day_of_week to get the weekday label.
     */
    Date sel_date;
    String el_table_name;

    String day_of_week;
    /**
     * Starts false and is replaced by the extra in onCreate. It decides whether each row shows its
     * details block and is passed on to the single-record screen.
     */
    Boolean can_see_details=false;
    SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.US);

    /**
     * Must run after setContentView, because findViewById looks the ids up in the layout that is
     * already set.
     */
    private void Create_Components()
    {
        activity_clinic_visit_daily_lv_visits=(ListView)findViewById(R.id.activity_clinic_visit_daily_lv_visits);
        activity_clinic_visit_daily_tv_department=(TextView)findViewById(R.id.activity_clinic_visit_daily_tv_department);
        activity_clinic_visit_daily_tv_date=(TextView)findViewById(R.id.activity_clinic_visit_daily_tv_date);
        activity_clinic_visit_daily_iv_refresh=(ImageView)findViewById(R.id.activity_clinic_visit_daily_iv_refresh);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_visit_daily);
        Create_Components();

        Bundle extras=getIntent().getExtras();
        // The table name is used twice: as a request parameter and as the key of the visits array
        // in the reply.
        el_table_name=extras.getString("table_name");
        String department_name=extras.getString("department");
        can_see_details=extras.getBoolean("can_see_details");
        activity_clinic_visit_daily_tv_department.setText(department_name);
        // Get Current Date
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        day_of_week=Functions.get_day_of_week(calendar.getTime(), context);

        // Calendar months start at 0 while showDate expects 1 to 12, hence month+1. For day 5 of
        // the third month it sends "Y-3-5" and shows "5 / 3 / Y", with no zero padding.
        showDate(year, month+1, day,day_of_week);


        // The fetch started above delivers its rows later on the UI thread, after this adapter is
        // attached.
        activity_clinic_visit_daily_lv_visits.setAdapter(visit_adapter);

        activity_clinic_visit_daily_iv_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the fields set in onCreate, not the last picked date.
                sel_date=new Date(year,month,(day-1));
                day_of_week=Functions.get_day_of_week(sel_date, context);
                showDate(year,month+1,day,day_of_week);
            }
        });


        activity_clinic_visit_daily_tv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate(v);
            }
        });
    }


    public void setDate(View view) {
        // The id must match the one checked in onCreateDialog. That method runs only the first
        // time for an id, and later calls reuse the same dialog.
        showDialog(999);

    }


    // 999 is the id of the date picker dialog
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 999) {
            // Opens at the year, month and day fields, with month zero-based as DatePickerDialog
            // expects.
            return new DatePickerDialog(this, myDateListener, year, month, day);
        }
        return null;
    }

    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker picker,
                              int sel_year, int sel_month, int sel_day) {


            // The picker's month is zero-based and is passed on as sel_month+1 below.
            sel_date =new Date(sel_year,sel_month,(sel_day-1));
            day_of_week=Functions.get_day_of_week(sel_date, context);

            showDate(sel_year, sel_month+1, sel_day,day_of_week);
        }
    };

    private void showDate(int year, int month, int day,String day_of_Week) {

        // The first string is the request's date parameter, and the second is what the label
        // shows.
        String dt_sel_sql=year + "-" + month + "-"+day;
        String dt_sel_disp=day + " / " + month + " / "+year;
        String line_separator = System.getProperty("line.separator");

        activity_clinic_visit_daily_tv_date.setText(day_of_Week + "  " + dt_sel_disp);
        nav_client(dt_sel_sql, el_table_name);
    }

    private void nav_client(String dt_sel, String el_table) {
        // Each call starts a new task, so fast repeated picks or refreshes can overlap. Every task
        // clears the lists in onPreExecute and again in onPostExecute before it appends, both on
        // the UI thread, so each reply replaces the rows.
        visits_task=new get_all_visits_of_day();
        visits_task.execute(dt_sel, el_table);

    }

    @Override
    protected void onDestroy() {
        // The spinner of a request still running closes with the screen, so its window is not
        // leaked when the screen goes, for example on rotation.
        visits_task.progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * doInBackground only makes the network call and stores the raw reply in jsonStr. Parsing and
     * list changes happen in onPostExecute on the UI thread, where the adapter's lists are also
     * read. The spinner is built with the activity context when the task object is created.
     */
    private class get_all_visits_of_day extends AsyncTask<String, Void, Void> {

        ProgressDialog progressDialog = new ProgressDialog(context);
        String jsonStr;
        @Override protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.lang_opening_client_record_please_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            // Empties the list while the request runs, so rows of the previous day are not shown
            // under the new date.
            clear_list();
            super.onPreExecute();

        }

        @Override protected void onPostExecute(Void result) {
            Log.d("sql text: ", String.valueOf(jsonStr));
            clear_list();
            // Parses the reply and refills the lists, and only then removes the spinner.
            Process_get_all_visits(jsonStr);
            progressDialog.dismiss();
            super.onPostExecute(result);
        }

        @Override protected Void doInBackground(String... params) {
            WebRequest webreq = new WebRequest();
            Log.d("Response: ", "get_all_department_visits_of_day_as_json");
            HashMap<String, String> postDataParams= new HashMap<>();
            postDataParams.put("req","get_all_department_visits_of_day_as_json");
            // params[0] is the date string from showDate and params[1] is the table name, in the
            // order nav_client passes them.
            postDataParams.put("adate",params[0]);
            postDataParams.put("table_name",params[1]);
            postDataParams.put("android_id", Functions.get_android_id(context));
            postDataParams.put("appver", Functions.app_ver);
            // The reply stays null if the call returned none, and Process_get_all_visits then logs
            // the failure instead of parsing.
            jsonStr = webreq.makeWebServiceCall(Functions.Get_php_processor_path(), 2,postDataParams);
            return null;
        }

    }

    private void clear_list()
    {
        al_ADate.clear();
        al_ATime.clear();
        al_Id.clear();
        al_VisitNo.clear();
        al_acy.clear();
        al_clientname.clear();
        al_department.clear();
        al_cpr.clear();
        al_reason.clear();
        al_reason_id.clear();
        al_details.clear();
        al_contact.clear();
        al_user_cpr.clear();
        al_case_att.clear();
        al_reason_id_sec.clear();
        al_reason_sec.clear();

        // Without this the ListView would still expect the old row count and could ask getView for
        // rows that no longer exist.
        visit_adapter.notifyDataSetChanged();
    }

    /**
     * Returns null for a null reply or unparsable JSON, and a non-null string whenever q_result
     * was read, whatever its value. onPostExecute ignores the returned value. Only a q_result of
     * "1", in any case, fills rows; any other value leaves the list empty.
     */
    private String Process_get_all_visits(String jsonStr)
    {
        if (jsonStr != null) {
            try {
                JSONObject jObj = new JSONObject(jsonStr);
                String result=jObj.getString("q_result");
                if (result.equalsIgnoreCase("1")){
                    // looping through all visits
                    try {
                        // A missing array under this key throws, and the inner catch handles it.
                        JSONArray session_json = jObj.getJSONArray(el_table_name);
                        for (int i = 0; i < session_json.length(); i++) {
                            JSONObject c = session_json.getJSONObject(i);
                            // All sixteen values are read before any list is touched, so a missing
                            // key throws before the add block runs and the lists stay the same
                            // length. If the third object lacks "reason", two rows are shown.
                            String ADate = c.getString("ADate");
                            String ATime = c.getString("ATime");
                            String Id = c.getString("Id");
                            String VisitNo = c.getString("VisitNo");
                            String acy = c.getString("acy");
                            String clientname = c.getString("clientname");
                            String department = c.getString("department");
                            String cpr = c.getString("cpr");
                            String reason = c.getString("reason");
                            String reason_id = c.getString("reason_id");
                            String details = c.getString("details");
                            String contact = c.getString("contact");
                            String user_cpr = c.getString("user_cpr");
                            String case_att = c.getString("case_att");
                            String reason_id_sec = c.getString("reason_id_sec");
                            String reason_sec = c.getString("reason_sec");


                            // The appends happen in one block per row, which keeps the parallel
                            // lists the same length.
                            al_ADate.add(ADate);
                            al_ATime.add(ATime);
                            al_Id.add(Id);
                            al_VisitNo.add(VisitNo);
                            al_acy.add(acy);
                            al_clientname.add(clientname);
                            al_department.add(department);
                            al_cpr.add(cpr);
                            al_reason.add(reason);
                            al_reason_id.add(reason_id);
                            al_details.add(details);
                            al_contact.add(contact);
                            al_user_cpr.add(user_cpr);
                            al_case_att.add(case_att);
                            al_reason_id_sec.add(reason_id_sec);
                            al_reason_sec.add(reason_sec);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Rows added before the error stay, so the list is told.
                        visit_adapter.notifyDataSetChanged();

                        return null;
                    }

                    visit_adapter.notifyDataSetChanged();

                } return "ali";
            } catch (JSONException e) {
                // Covers text that is not JSON or a reply without q_result. The lists stay empty
                // because clear_list already ran.
                e.printStackTrace();
                return null;

            }

        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");

            return null;
        }
    }
    /**
     * Binds each row from the parallel lists at the same index and hooks up the taps for that row.
     */
    class visit_adapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Every row's data is read by this position, so getView needs the other fifteen lists
            // to be at least this long.
            int rep_number=al_ADate.size();
            return rep_number;
        }
        @Override
        public Object getItem(int position) {
            // Returns the position itself, because the row data lives only in the activity's
            // lists.
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated and its views are cached in the tag. A recycled row reuses
            // that holder and skips the findViewById calls.
            if (view == null) {
                final LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.item_visit_daily_department, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.item_visit_daily_department_sn=(TextView)view.findViewById(R.id.item_visit_daily_department_sn);
                viewHolder.item_visit_daily_department_id=(TextView)view.findViewById(R.id.item_visit_daily_department_id);
                viewHolder.item_visit_daily_department_time=(TextView)view.findViewById(R.id.item_visit_daily_department_time);
                viewHolder.item_visit_daily_department_clientname=(TextView)view.findViewById(R.id.item_visit_daily_department_clientname);
                viewHolder.item_visit_daily_department_department=(TextView)view.findViewById(R.id.item_visit_daily_department_department);
                viewHolder.item_visit_daily_department_reason=(TextView)view.findViewById(R.id.item_visit_daily_department_reason);
                viewHolder.item_visit_daily_department_details=(TextView)view.findViewById(R.id.item_visit_daily_department_details);
                viewHolder.item_visit_daily_department_ll_details=(LinearLayout)view.findViewById(R.id.item_visit_daily_department_ll_details);

                // The details block is hidden only when a row is inflated. This holds because
                // can_see_details does not change after onCreate, so recycled rows keep the right
                // visibility.
                if(!can_see_details)
                {
                    viewHolder.item_visit_daily_department_ll_details.setVisibility(View.GONE);
                }
                viewHolder.item_visit_daily_department_user=(TextView)view.findViewById(R.id.item_visit_daily_department_user);
                viewHolder.item_visit_daily_department_clientpic=(ImageView)view.findViewById(R.id.item_visit_daily_department_clientpic);
                viewHolder.item_visit_daily_lo_department_container=(LinearLayout)view.findViewById(R.id.item_visit_daily_lo_department_container);
                view.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // The shown serial number starts at 1 while positions start at 0.
            int sn=position+1;
            viewHolder.item_visit_daily_department_sn.setText(sn + "");
            viewHolder.item_visit_daily_department_clientname.setText(al_clientname.get(position));
            viewHolder.item_visit_daily_department_id.setText(al_Id.get(position));
            viewHolder.item_visit_daily_department_time.setText(al_ATime.get(position));
            viewHolder.item_visit_daily_department_department.setText(al_department.get(position));
            // Both reasons are trimmed and always joined with "; ", so "Headache" and an empty
            // secondary reason show as "Headache; ".
            viewHolder.item_visit_daily_department_reason.setText(al_reason.get(position).trim() + "; " + al_reason_sec.get(position).trim());
            if(can_see_details)
                viewHolder.item_visit_daily_department_details.setText(al_details.get(position).trim());
            viewHolder.item_visit_daily_department_user.setText(al_user_cpr.get(position).trim());
            // Captured as final for the click listeners below. The same Id picks the photo file,
            // the record to open and the card to show.
            final String client_id=al_Id.get(position);
            File client_pic_f=new File(Functions.get_st_pic_path(client_id));

            // Uses the client's photo if it is stored locally, and the default image otherwise.
            // The else branch is needed so a recycled row does not keep the previous client's
            // photo.
            if(client_pic_f.exists())
            {
                Bitmap bmp= BitmapFactory.decodeFile(client_pic_f.getAbsolutePath());
                viewHolder.item_visit_daily_department_clientpic.setImageBitmap(bmp);
            }
            else {
                viewHolder.item_visit_daily_department_clientpic.setImageResource(R.drawable.stquery);
            }

            // The listeners are set again on each bind, so a recycled row opens the client now at
            // its position rather than the one it showed before.
            viewHolder.item_visit_daily_lo_department_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the client id, table and permission that the single-record screen
                    // reads from its extras.
                    Intent intent=new Intent(department_visit_daily.this, department_visit_single_record.class);
                    intent.putExtra("client_id",String.valueOf(client_id));
                    intent.putExtra("table_name",el_table_name);
                    intent.putExtra("can_see_details",can_see_details);
                    startActivity(intent);
                }
            });

            viewHolder.item_visit_daily_department_clientpic.setOnClickListener(new View.OnClickListener() {
                @Override

                public void onClick(View v) {
                    // A tap on the photo shows the client's card in a dialog instead of opening
                    // the record screen.
                    Modu_dialogs.Show_st_card(String.valueOf(client_id),context);
                }
            });

            return view;
        }

        /**
         * Holds the views of one inflated row so that rebinding a recycled row needs no lookups.
         */
        private class ViewHolder {

            public TextView item_visit_daily_department_sn;
            public TextView item_visit_daily_department_id;
            public TextView item_visit_daily_department_time;
            public TextView item_visit_daily_department_clientname;
            public TextView item_visit_daily_department_department;
            public TextView item_visit_daily_department_reason;
            LinearLayout item_visit_daily_department_ll_details;
            public TextView item_visit_daily_department_details;
            public TextView item_visit_daily_department_user;
            public ImageView  item_visit_daily_department_clientpic;
            public LinearLayout item_visit_daily_lo_department_container;


        }

    }
}
