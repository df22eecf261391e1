/*
 * Shows a list of clinic visits fetched from a web service when the button is pressed. The click
 * starts get_all_visits_of_client, whose doInBackground posts the request name, an id and device
 * and app-version values on a worker thread. Its onPostExecute then hands the raw reply to
 * Process_get_all_visits on the UI thread. That method parses the JSON into thirteen parallel
 * ArrayLists, one per visit field, which visit_adapter reads by position to build each row. The
 * lists are the only state the parser and the adapter share, and they must stay the same length
 * because the row count comes from al_ADate alone.
 */
package com.oblania.school.stmanager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class clinic_visit extends AppCompatActivity {

    /**
     * Kept so the anonymous listener and the inner task can pass the activity as a Context; it
     * holds this from construction on.
     */
    Context context          = this;
    visit_adapter visit_adapter = new visit_adapter();
    /**
     * Parallel lists: index n in each holds one field of the n-th visit. A visit is added only
     * after all thirteen of its fields have been read, so the lists keep equal lengths.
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


    Button ac_clinic_visit_btn;
    ListView ac_clinic_visit_lv_visits;

    /**
     * Must run after setContentView, because findViewById searches the inflated layout and returns
     * null before it exists.
     */
    private void Create_Components() {
        ac_clinic_visit_btn = (Button) findViewById(R.id.ac_clinic_visit_btn);
        ac_clinic_visit_lv_visits = (ListView) findViewById(R.id.ac_clinic_visit_lv_visits);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_visit);

        Create_Components();
        // The list stays empty until this button is pressed. Each press builds a new task, because
        // an AsyncTask instance can run only once.
        ac_clinic_visit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new get_all_visits_of_client().execute();
            }
        });


        ac_clinic_visit_lv_visits.setAdapter(visit_adapter);
    }


    /**
     * Network work runs in doInBackground, off the UI thread. onPostExecute runs on the UI thread,
     * where the lists and the adapter may be changed. The reply passes between the two through
     * jsonStr.
     */
    private class get_all_visits_of_client extends AsyncTask<Void, Void, Void> {

        String jsonStr;

        @Override
        protected void onPostExecute(Void result) {
            Process_get_all_visits(jsonStr);

            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            WebRequest sh = new WebRequest();

            // Making a request to url and getting response
            String url_used = "get_all_visits_of_client_as_json";

            Log.d("Response: ", "" + url_used);
            String st_id = "20083071";

            // The request is sent as key/value pairs: req names the server action, id carries
            // st_id, and android_id and appver come from Functions.
            HashMap<String, String> nameValuePairs = new HashMap<>();
            nameValuePairs.put("req", url_used);
            nameValuePairs.put("id", st_id);
            nameValuePairs.put("android_id", Functions.get_android_id(context));
            nameValuePairs.put("appver", Functions.app_ver);

            // If this yields null, Process_get_all_visits only logs it and the list keeps its
            // rows.
            jsonStr = sh.makeWebServiceCall(Functions.Get_php_processor_path(), 2, nameValuePairs);


            return null;
        }
    }


    /**
     * Runs on the UI thread. When q_result is "1", the lists are cleared and refilled from the
     * visits array. With any other q_result they keep their previous rows. A null reply or a parse
     * error makes the return value null.
     */
    private String Process_get_all_visits(String jsonStr) {

        if (jsonStr != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);

                String q_result = jsonObj.getString("q_result");
                Functions.showmessage(q_result, context);

                if (q_result.equalsIgnoreCase("1")) {
                    // Clearing happens only after q_result has been read and matched, so a reply
                    // without that key, or with another value, leaves the old rows visible.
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

                    // Getting JSON Array node
                    JSONArray visits = jsonObj.getJSONArray("visits");
                    // looping through All data
                    for (int i = 0; i < visits.length(); i++) {
                        // All thirteen reads come before any add, so a visit missing a key throws
                        // before it touches the lists. Visits before it stay added, and every list
                        // gains the same count.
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
                    // One notify after the loop redraws the list once for the whole batch.
                    visit_adapter.notifyDataSetChanged();

                }
                return "ali";

            } catch (final JSONException e) {
                e.printStackTrace();
                // The lists may have been cleared and partly refilled, so the list is told.
                visit_adapter.notifyDataSetChanged();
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
         * getItem and getItemId both return the position itself, so callers get the index and not
         * the visit data.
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
            public TextView ltem_visit_tv_id;
            public TextView ltem_visit_tv_clientname;
            public TextView ltem_visit_tv_department;
            public TextView ltem_visit_tv_note;
            public ImageView ltem_visit_iv_client_pic;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            final ViewHolder viewHolder;
            // A recycled row already carries its ViewHolder as its tag, so the findViewById
            // lookups run only when a row is first inflated.
            if (view == null){
                view = getLayoutInflater().inflate(R.layout.item_visit,viewGroup,false);
                viewHolder = new ViewHolder();
                viewHolder.ltem_visit_tv_id = (TextView) view.findViewById(R.id.ltem_visit_tv_id);
                viewHolder.ltem_visit_tv_clientname = (TextView) view.findViewById(R.id.ltem_visit_tv_clientname);
                viewHolder.ltem_visit_tv_department = (TextView) view.findViewById(R.id.ltem_visit_tv_department);
                viewHolder.ltem_visit_tv_note = (TextView) view.findViewById(R.id.ltem_visit_tv_note);
                viewHolder.ltem_visit_iv_client_pic = (ImageView) view.findViewById(R.id.ltem_visit_iv_client_pic);

                view.setTag(viewHolder);
            }
            else{
                viewHolder = (ViewHolder)view.getTag();
            }

            viewHolder.ltem_visit_tv_id.setText(al_Id.get(i));
            viewHolder.ltem_visit_tv_clientname.setText(al_clientname.get(i));
            viewHolder.ltem_visit_tv_department.setText(al_department.get(i));
            // Complaint goes on its own line, followed by Rx and Note joined by a space. For
            // example, "cough", "syrup" and "rest" show as cough, a line break, then syrup rest.
            viewHolder.ltem_visit_tv_note.setText((al_Complain.get(i)  +
                    System.getProperty("line.separator") +
                    al_Rx.get(i) + " " +
                    al_Note.get(i)));

            return view;
        }
    }







}
