/*
 * Lists the attendance events of one person, identified by the cpr extra, under a header with
 * name, department and picture. onCreate fills the header from the stname and department extras
 * and the picture file for cpr, then starts a single get_attevents_single task. Its onPreExecute
 * shows a spinner and empties the lists, doInBackground fetches the events as JSON, and
 * onPostExecute parses them with Process_attevents_single into nine parallel lists that
 * att_single_adapter reads by position. The refresh icon is hidden, so the list loads once each
 * time the screen is created.
 */
package com.oblania.school.stmanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class att_single_activity extends AppCompatActivity {
    Context context = this;
    /**
     * Replaced in onCreate by the intent extras; Bundle.getString gives null for a missing key, so
     * these can end up null.
     */
    String loc_cpr = "";
    String loc_stname = "";
    String loc_department = "";
    ListView activity_att_single_lv;
    TextView activity_att_single_tv_stname;
    TextView activity_att_single_tv_department;
    ImageView activity_att_single_iv_pic;
    ImageView activity_att_single_refresh;


    att_single_adapter att_single_adapter = new att_single_adapter();
    get_attevents_single attevents_task;
    /**
     * Parallel lists with one event per index. They are filled and cleared together, so getView
     * can index each of them by the same position.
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





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_att_single);

        activity_att_single_lv = (ListView) findViewById(R.id.activity_att_single_lv);
        activity_att_single_tv_stname = (TextView) findViewById(R.id.activity_att_single_tv_stname);
        activity_att_single_tv_department = (TextView) findViewById(R.id.activity_att_single_tv_department);
        activity_att_single_iv_pic = (ImageView) findViewById(R.id.activity_att_single_iv_pic);
        activity_att_single_refresh = (ImageView) findViewById(R.id.activity_att_single_refresh);

        // No listener is set on it here, and the list is fetched only from onCreate.
        activity_att_single_refresh.setVisibility(View.GONE);
        // getExtras returns null when the intent carries none, so this screen needs to be started
        // with extras; att_daily supplies cpr, stname and department.
        Bundle extras = getIntent().getExtras();
        loc_cpr = extras.getString("cpr");
        loc_stname = extras.getString("stname");
        loc_department = extras.getString("department");
         // Decodes the picture file for cpr at full size when it exists; otherwise the stquery
         // drawable is shown.
         File dbfile=new File(Functions.get_emp_pic_path(loc_cpr));
        if(dbfile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(dbfile.getAbsolutePath());


            activity_att_single_iv_pic.setImageBitmap(myBitmap);
        }
        else{activity_att_single_iv_pic.setImageResource(R.drawable.stquery);}
        activity_att_single_tv_stname.setText(loc_stname);
        activity_att_single_tv_department.setText(loc_department);
        activity_att_single_lv.setAdapter(att_single_adapter);
        attevents_task = new get_attevents_single();
        // Started once, so attevents_task is set before onDestroy reads it; loc_cpr is the task's
        // only argument.
        attevents_task.execute(loc_cpr);
    }

    /**
     * Empties all nine lists together so their lengths stay equal. It runs only from the task's
     * onPreExecute, which onCreate triggers once, so the lists are still empty then.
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
    }
    /**
     * Same parsing as in att_daily. Returns null for null or unparseable data and a non-null
     * marker otherwise, including when q_result is not "1" and no rows are added. On a parse error
     * in the events, rows already added stay in the lists and the list is told.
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
                            JSONObject objArray = qo.getJSONObject(i);

                            // getString throws on a missing key before any of the adds below, so a
                            // faulty row changes none of the lists and they stay aligned.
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
                        att_single_adapter.notifyDataSetChanged();

                        return null;
                    }
                    // Notifies once after the whole loop rather than once per row.
                    att_single_adapter.notifyDataSetChanged();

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
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs off it, with the
     * reply passed through jsonStr; a task instance runs only once.
     */
    private class get_attevents_single extends AsyncTask<String, Void, Void> {
        /**
         * Created along with the task; onDestroy closes it through attevents_task.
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
            // Parsing happens here, on the UI thread, because it adds to the lists the adapter
            // reads and then notifies the adapter.
            String ali = Process_attevents_single(jsonStr);
            progressDialog.dismiss();
            super.onPostExecute(result);

        }
        @Override
        protected Void doInBackground(String... arg0) {

            WebRequest webreq = new WebRequest();
            // The cpr passed to execute in onCreate, sent together with the values of
            // Functions.get_android_id and Functions.app_ver.
            String cpr = arg0[0];
            // Making query request
            Log.d("Response: ", "get_attevents_single_as_json");
            // Request parameters
            HashMap<String,String> nvp = new HashMap<>();
            nvp.put("req","get_attevents_single_as_json");

            nvp.put("cpr",cpr);
            nvp.put("android_id", Functions.get_android_id(context));
            nvp.put("appver",Functions.app_ver);
            // The reply is kept in jsonStr for onPostExecute, which runs after this method
            // returns; the method itself returns null.
            jsonStr = webreq.makeWebServiceCall(Functions.Get_php_processor_path(),2, nvp);
            return null;
        }

    }

    class att_single_adapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts al_adate; the other lists match its size because they are filled and cleared
            // together.
            return al_adate.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the row's values.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Only a newly inflated row looks up its views; a recycled row takes them from its
            // tag.
            if (convertView == null) {

                convertView = getLayoutInflater().inflate(R.layout.item_att_single_record, parent, false);

                holder = new ViewHolder();

                holder.item_att_single_record_sn = (TextView) convertView.findViewById(R.id.item_att_single_record_sn);
                holder.item_att_single_record_date = (TextView) convertView.findViewById(R.id.item_att_single_record_date);
                holder.item_att_single_record_time = (TextView) convertView.findViewById(R.id.item_att_single_record_time);
                holder.item_att_single_record_department = (TextView) convertView.findViewById(R.id.item_att_single_record_department);
                holder.item_att_single_record_event = (TextView) convertView.findViewById(R.id.item_att_single_record_event);
                holder.tt_single_record_note = (TextView) convertView.findViewById(R.id.tt_single_record_note);


                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rows are numbered from 1, so position 0 shows 1. Unlike the rows in att_daily, rows
            // here have no picture and no tap action.
            holder.item_att_single_record_sn.setText((position + 1)+"");
            holder.item_att_single_record_date.setText(al_adate.get(position));
            holder.item_att_single_record_time.setText(al_atime.get(position));
            holder.item_att_single_record_department.setText(al_department.get(position));
            holder.item_att_single_record_event.setText(al_event.get(position));
            holder.tt_single_record_note.setText(al_note.get(position));

             return convertView;
        }

        /**
         * Holds one row's child views and is stored as that row's tag.
         */
        private class ViewHolder {

            public TextView item_att_single_record_sn;
            public TextView item_att_single_record_date;
            public TextView item_att_single_record_time;
            public TextView item_att_single_record_department;
            public TextView item_att_single_record_event;
            public TextView tt_single_record_note;




        }

    }

}
