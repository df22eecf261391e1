/*
 * Shows one client's clinic record: a header filled from a local database lookup and a stored
 * picture file, and a list of clinic visits fetched from a web service. onCreate binds the views,
 * reads the "client_id" extra, attaches the list adapter and calls nav_client, which fills the
 * header and starts the background request. The request's JSON reply is parsed on the UI thread
 * into thirteen parallel lists that the adapter reads by position. onDestroy closes the request's
 * spinner.
 */
package com.oblania.school.stmanager;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class clinic_visit_single_record extends AppCompatActivity {
    /**
     * Captured when the activity is constructed; the background task uses it for its
     * ProgressDialog and for reading the device's android id.
     */
    Context context = this;

    //region component
    ImageView clinic_visit_single_record_iv_client_pic;
    ListView clinic_visit_single_record_lv_visits;
    TextView clinic_visit_single_record_tv_client_name;
    TextView clinic_visit_single_record_tv_client_id_cpr;
    TextView clinic_visit_single_record_tv_client_class;
    TextView clinic_visit_single_record_tv_client_tel;

    private void Create_Components(){
        clinic_visit_single_record_iv_client_pic = (ImageView)findViewById(R.id.clinic_visit_single_record_iv_client_pic);
        clinic_visit_single_record_lv_visits = (ListView)findViewById(R.id.clinic_visit_single_record_lv_visits);
        clinic_visit_single_record_tv_client_name = (TextView)findViewById(R.id.clinic_visit_single_record_tv_client_name);
        clinic_visit_single_record_tv_client_id_cpr = (TextView)findViewById(R.id.clinic_visit_single_record_tv_client_id_cpr);
        clinic_visit_single_record_tv_client_class = (TextView)findViewById(R.id.clinic_visit_single_record_tv_client_class);
        clinic_visit_single_record_tv_client_tel = (TextView)findViewById(R.id.clinic_visit_single_record_tv_client_tel);
    }
    //endregion

    String Local_client_id;

    //region lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_visit_single_record);
        // Must run after setContentView, because findViewById searches the layout that was just
        // inflated.
        Create_Components();

        Intent ii = getIntent();
        Bundle extras = ii.getExtras();
        // The starting intent is expected to carry a "client_id" string extra; that one value keys
        // both the local header lookup and the web request.
        Local_client_id = extras.getString("client_id");

        // Attached while the lists are still empty, so the list shows no rows until the request
        // finishes and the adapter is notified.
        clinic_visit_single_record_lv_visits.setAdapter(visit_adapter);

        nav_client();
    }
    //endregion

    //region local adapter
    visit_adapter visit_adapter = new visit_adapter();
    get_all_visits_of_client visits_task;
    /**
     * Parallel lists: index i in every list describes the same visit, so they must be cleared and
     * appended together to stay the same length.
     */
    ArrayList<String> al_ADate = new ArrayList<>();
    ArrayList<String> al_ATime = new ArrayList<>();
    ArrayList<String> al_Id = new ArrayList<>();
    ArrayList<String> al_Complain = new ArrayList<>();
    ArrayList<String> al_Rx = new ArrayList<>();
    ArrayList<String> al_Note = new ArrayList<>();
    ArrayList<String> al_VisitNo = new ArrayList<>();
    ArrayList<String> al_Proc = new ArrayList<>();
    ArrayList<String> al_IsStudent = new ArrayList<>();
    ArrayList<String> al_acy = new ArrayList<>();
    ArrayList<String> al_clientname = new ArrayList<>();
    ArrayList<String> al_department = new ArrayList<>();
    ArrayList<String> al_cpr = new ArrayList<>();
    class visit_adapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Only al_ADate is counted, which relies on the lists keeping the same length.
            return al_ADate.size();
        }

        @Override
        public Object getItem(int i) {

            // Returns the position itself rather than a visit object.
            return i;
        }

        @Override
        public long getItemId(int i) {

            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its ViewHolder in the tag, so the findViewById lookups run once
            // per inflated row, not on every scroll.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_visit_single_record, parent, false);
                holder = new ViewHolder();
                holder.item_visit_single_record_date = (TextView)convertView.findViewById(R.id.item_visit_single_record_date);
                holder.item_visit_single_record_time = (TextView)convertView.findViewById(R.id.item_visit_single_record_time);
                holder.item_visit_single_record_department = (TextView)convertView.findViewById(R.id.item_visit_single_record_department);
                holder.item_visit_single_record_complain = (TextView)convertView.findViewById(R.id.item_visit_single_record_complain);
                holder.item_visit_single_record_Rx_note = (TextView)convertView.findViewById(R.id.item_visit_single_record_Rx_note);
                holder.item_visit_single_record_sn = (TextView)convertView.findViewById(R.id.item_visit_single_record_sn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Shows a 1-based serial number, so position 0 displays "1".
            int new_i = i + 1;
            holder.item_visit_single_record_sn.setText(""+new_i);
            holder.item_visit_single_record_date.setText(al_ADate.get(i));
            holder.item_visit_single_record_time.setText(al_ATime.get(i));
            holder.item_visit_single_record_department.setText(al_department.get(i));
            holder.item_visit_single_record_complain.setText(al_Complain.get(i).trim());
            // Rx and note are trimmed separately and joined by one space, for example " Panadol "
            // and "rest" give "Panadol rest"; an empty note leaves a trailing space.
            holder.item_visit_single_record_Rx_note.setText(al_Rx.get(i).trim() + " " + al_Note.get(i).trim());
            return convertView;
        }
        private class ViewHolder {
            public TextView item_visit_single_record_date;
            public TextView item_visit_single_record_time;
            public TextView item_visit_single_record_department;
            public TextView item_visit_single_record_complain;
            public TextView item_visit_single_record_Rx_note;
            public TextView item_visit_single_record_sn;
        }

    }
    //endregion


    private void nav_client(){
        // Header data comes from the local database, not from the web reply.
        stdb client_stdb = sqlhelper.GetStInfo_as_class(Local_client_id);
        clinic_visit_single_record_tv_client_name.setText(client_stdb.stname);
        // Student number and cpr are shown on one line, joined by " - "; the two phone numbers
        // below are joined the same way.
        clinic_visit_single_record_tv_client_id_cpr.setText(client_stdb.stno + " - " + client_stdb.cpr);
        clinic_visit_single_record_tv_client_class.setText(client_stdb.stclass);
        clinic_visit_single_record_tv_client_tel.setText(client_stdb.tel + " - " + client_stdb.tel2);

        File file = new File(Functions.get_st_pic_path(Local_client_id));
        // If no picture file exists, the image view keeps whatever the layout sets.
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            clinic_visit_single_record_iv_client_pic.setImageBitmap(bitmap);
        }

        // A fresh task is built on each call, since an AsyncTask instance can only be executed
        // once; onDestroy reaches this same task's spinner through this field.
        visits_task = new get_all_visits_of_client();
        visits_task.execute();


    }



        //region ws
    @Override
    protected void onDestroy() {
        // The spinner of a request still running closes with the screen, so its window is not
        // leaked when the screen goes, for example on rotation.
        visits_task.progressDialog.dismiss();
        super.onDestroy();
    }

    private class get_all_visits_of_client extends AsyncTask<Void, Void, Void> {
        /**
         * Built when the task is constructed in nav_client, on the UI thread, with the activity as
         * context.
         */
        ProgressDialog progressDialog = new ProgressDialog(context);
        String jsonStr;

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.lang_opening_client_record_please_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, which is why the shared lists are changed here rather than in
            // doInBackground while the adapter may be reading them.
            Process_get_all_visits(jsonStr);
            progressDialog.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs off the main thread and only stores the raw reply in jsonStr for onPostExecute
            // to parse.
            WebRequest webreq = new WebRequest();
            Log.d("Response: ", "get_all_visits_of_client_as_json");
            // Making a request to url and getting response
            HashMap<String, String> service_params = new HashMap<String, String>();
            // The request names the server operation and sends the client id, the device's android
            // id and the app version.
            service_params.put("req", "get_all_visits_of_client_as_json");
            service_params.put("id", Local_client_id);
            service_params.put("android_id", Functions.get_android_id(context));
            service_params.put("appver", Functions.app_ver);
            // The reply may be null; Process_get_all_visits logs that case and leaves the lists as
            // they were.
            jsonStr = webreq.makeWebServiceCall(Functions.Get_php_processor_path(), 2, service_params);
            return null;
        }
    }
    /**
     * Returns null for a null reply or a JSON error and "ali" otherwise, including when q_result
     * is not "1"; onPostExecute ignores the result.
     */
    private String Process_get_all_visits(String in_json){
        if (in_json != null) {
            try {
                JSONObject json_obj = new JSONObject(in_json);
                // Only a q_result of "1", compared case-insensitively, replaces the lists; any
                // other value leaves the previous rows showing.
                if (json_obj.getString("q_result").equalsIgnoreCase("1")){
                    // Clearing first means a repeated load replaces the rows instead of appending
                    // duplicates.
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

                    JSONArray json_arr = json_obj.getJSONArray("visits");
                    // An empty "visits" array leaves every list empty, so the adapter shows no
                    // rows.
                    for (int i=0; i<json_arr.length(); i++) {
                        JSONObject jo = json_arr.getJSONObject(i);
                        // getString throws JSONException when a key is missing, jumping to the
                        // catch with only the earlier visits added.
                        String ADate = jo.getString("ADate");
                        String ATime = jo.getString("ATime");
                        String Id = jo.getString("Id");
                        String Complain = jo.getString("Complain");
                        String Rx = jo.getString("Rx");
                        String Note = jo.getString("Note");
                        String VisitNo = jo.getString("VisitNo");
                        String Proc = jo.getString("Proc");
                        String IsStudent = jo.getString("IsStudent");
                        String acy = jo.getString("acy");
                        String clientname = jo.getString("clientname");
                        String department = jo.getString("department");
                        String cpr = jo.getString("cpr");

                        al_ADate.add(ADate);
                        al_ATime.add(ATime);
                        al_Id.add(Id);
                        al_Complain.add(Complain);
                        al_Rx.add(Rx);
                        al_Note.add(Note);
                        al_VisitNo.add(VisitNo);
                        al_Proc.add(Proc);
                        al_IsStudent.add(IsStudent);
                        al_acy.add(acy);
                        al_clientname.add(clientname);
                        al_department.add(department);
                        al_cpr.add(cpr);
                    }

                    // One notification after the loop redraws the whole list from the refilled
                    // lists.
                    visit_adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // The lists may have been cleared and partly refilled, so the list is told.
                visit_adapter.notifyDataSetChanged();
                return null;
            }
        } else {
            // Reached when the web call gave back null instead of a JSON string.
            Log.e("ServiceHandler", "Couldn't get any data from the url");
            return null;
        }
        return "ali";
    }
    //endregion




}
