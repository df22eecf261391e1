/*
 * Shows one client's header details and a list of their visit records. onCreate binds the views,
 * reads the client id, table name and details flag from the intent extras, attaches the adapter
 * and calls nav_client. nav_client fills the header from the local database and the picture file,
 * then starts get_all_visits_of_client. That task shows a spinner and posts a request in the
 * background. Back on the UI thread it hands the reply to Process_get_all_visits, which refills
 * sixteen parallel lists and notifies visit_adapter. The adapter reads those lists by row
 * position, so all of them must keep the same length and order.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class department_visit_single_record extends AppCompatActivity {

    /**
     * The activity itself, kept so the inner task can build its dialog, read strings and get the
     * device id.
     */
    Context context = this;
    String Local_client_id, el_table_name;
    ImageView clinic_visit_single_record_iv_client_pic;
    ListView clinic_visit_single_record_lv_visits;
    /**
     * Created with the activity, so it exists before onCreate attaches it; it reads the outer
     * lists directly rather than holding rows of its own.
     */
    visit_adapter visit_adapter = new visit_adapter();
    /**
     * Assigned only in nav_client; onDestroy reads its dialog, so it must be set before the screen
     * can be destroyed.
     */
    get_all_visits_of_client visits_task;
    TextView clinic_visit_single_record_tv_client_name, clinic_visit_single_record_tv_client_id_cpr, clinic_visit_single_record_tv_client_class, clinic_visit_single_record_tv_client_tel;
    /**
     * Sixteen parallel lists, one per JSON field; index i in every list holds record i of the last
     * good reply, and the adapter counts rows by al_ADate.
     */
    ArrayList<String> al_ADate = new ArrayList<String>(), al_ATime = new ArrayList<String>(), al_Id = new ArrayList<String>(), al_VisitNo = new ArrayList<String>(), al_acy = new ArrayList<String>(), al_clientname = new ArrayList<String>(), al_department = new ArrayList<String>(), al_cpr = new ArrayList<String>(), al_reason = new ArrayList<String>(), al_reason_id = new ArrayList<String>(), al_details = new ArrayList<String>(), al_contact = new ArrayList<String>(), al_user_cpr = new ArrayList<String>(), al_case_att = new ArrayList<String>(),
            al_reason_id_sec = new ArrayList<String>(), al_reason_sec = new ArrayList<String>();
    /**
     * Read once from the extras and never changed afterwards; false hides the details block of
     * every row, and Bundle.getBoolean gives false when the key is absent.
     */
    Boolean can_see_details;

    /**
     * Looks up the header views and the list; it must run after setContentView, since findViewById
     * needs the inflated layout, and before anything sets text or an adapter on them.
     */
    private void Create_Components() {
        clinic_visit_single_record_iv_client_pic = (ImageView) findViewById(R.id.clinic_visit_single_record_iv_client_pic);
        clinic_visit_single_record_lv_visits = (ListView) findViewById(R.id.clinic_visit_single_record_lv_visits);
        clinic_visit_single_record_tv_client_name = (TextView) findViewById(R.id.clinic_visit_single_record_tv_client_name);
        clinic_visit_single_record_tv_client_id_cpr = (TextView) findViewById(R.id.clinic_visit_single_record_tv_client_id_cpr);
        clinic_visit_single_record_tv_client_class = (TextView) findViewById(R.id.clinic_visit_single_record_tv_client_class);
        clinic_visit_single_record_tv_client_tel = (TextView) findViewById(R.id.clinic_visit_single_record_tv_client_tel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_visit_single_record);

        Create_Components();

        // The starter must pass client_id, table_name and can_see_details; the table name is both
        // sent to the server and used as the key of the reply's array.
        Bundle b = getIntent().getExtras();
        Local_client_id = b.getString("client_id");
        el_table_name = b.getString("table_name");
        can_see_details = b.getBoolean("can_see_details");

        // The adapter is attached while the lists are still empty, so the list shows no rows until
        // a reply is processed.
        clinic_visit_single_record_lv_visits.setAdapter(visit_adapter);
        nav_client();
    }

    //################ client functions
    private void nav_client() {
        // The header comes from the local database by client id, not from the server reply; for
        // example stno 12 and cpr 345 show as "12 - 345".
        stdb stdb = sqlhelper.GetStInfo_as_class(Local_client_id);

        clinic_visit_single_record_tv_client_name.setText(stdb.stname);
        clinic_visit_single_record_tv_client_id_cpr.setText(stdb.stno + " - " + stdb.cpr);
        clinic_visit_single_record_tv_client_class.setText(stdb.stclass);
        clinic_visit_single_record_tv_client_tel.setText(stdb.tel + " - " + stdb.tel2);

        File imgFile = new File(Functions.get_st_pic_path(Local_client_id));
        // The picture is decoded only if the file exists; otherwise the image view keeps whatever
        // the layout gives it.
        if (imgFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            clinic_visit_single_record_iv_client_pic.setImageBitmap(myBitmap);
        }

        // A new task object is made on each call, since an AsyncTask instance can be executed only
        // once.
        visits_task = new get_all_visits_of_client();
        visits_task.execute();
    }

    @Override
    protected void onDestroy() {
        // The spinner of a request still running closes with the screen, so its window is not
        // leaked when the screen goes, for example on rotation.
        visits_task.progressDialog.dismiss();
        super.onDestroy();
    }

    private class get_all_visits_of_client extends AsyncTask<Void, Void, Void> {
        /**
         * Built together with the task, so onDestroy can dismiss it even before onPreExecute has
         * shown it.
         */
        ProgressDialog progressDialog = new ProgressDialog(context);
        /**
         * Written on the background thread and read in onPostExecute; Process_get_all_visits
         * treats null as no data.
         */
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
            Log.d("sql text: ", jsonStr);
            // Parsing and the adapter refresh happen here on the UI thread, before the spinner
            // closes, because the lists the adapter reads must not change off the UI thread.
            Process_get_all_visits(jsonStr);
            progressDialog.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            WebRequest wr = new WebRequest();
            Log.d("Response: ", "get_all_department_visits_of_client_as_json");

            // req names the server action, id and table_name choose the records, and the device id
            // and app version go along with the request.
            HashMap<String, String> param = new HashMap<>();
            param.put("req", "get_all_department_visits_of_client_as_json");
            param.put("id", Local_client_id);
            param.put("table_name", el_table_name);
            param.put("android_id", Functions.get_android_id(context));
            param.put("appver", Functions.app_ver);
            jsonStr = wr.makeWebServiceCall(Functions.Get_php_processor_path(), 2, param);

            return null;
        }

    }

    private String Process_get_all_visits(String jsonStr) {
        if (jsonStr != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                // The lists are cleared only when q_result is "1"; any other value leaves the
                // current rows in place and triggers no refresh.
                if (jsonObj.getString("q_result").equalsIgnoreCase("1")) {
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

                    // The records array sits under the same key as the table name sent in the
                    // request.
                    JSONArray records = jsonObj.getJSONArray(el_table_name); // JSON Array

                    for (int i = 0; i < records.length(); i++) {
                        JSONObject c = records.getJSONObject(i);

                        // All sixteen fields are read before any is added, so a missing field
                        // throws before this record touches any list, and the lists stay equal in
                        // length.
                        String _ADate = c.getString("ADate");
                        String _ATime = c.getString("ATime");
                        String _Id = c.getString("Id");
                        String _VisitNo = c.getString("VisitNo");
                        String _acy = c.getString("acy");
                        String _clientname = c.getString("clientname");
                        String _department = c.getString("department");
                        String _cpr = c.getString("cpr");
                        String _reason = c.getString("reason");
                        String _reason_id = c.getString("reason_id");
                        String _details = c.getString("details");
                        String _contact = c.getString("contact");
                        String _user_cpr = c.getString("user_cpr");
                        String _case_att = c.getString("case_att");
                        String _reason_id_sec = c.getString("reason_id_sec");
                        String _reason_sec = c.getString("reason_sec");

                        al_ADate.add(_ADate);
                        al_ATime.add(_ATime);
                        al_Id.add(_Id);
                        al_VisitNo.add(_VisitNo);
                        al_acy.add(_acy);
                        al_clientname.add(_clientname);
                        al_department.add(_department);
                        al_cpr.add(_cpr);
                        al_reason.add(_reason);
                        al_reason_id.add(_reason_id);
                        al_details.add(_details);
                        al_contact.add(_contact);
                        al_user_cpr.add(_user_cpr);
                        al_case_att.add(_case_att);
                        al_reason_id_sec.add(_reason_id_sec);
                        al_reason_sec.add(_reason_sec);
                    }

                    visit_adapter.notifyDataSetChanged();
                }
                // Any reply that parses returns non-null, whatever q_result was; null is returned
                // for no reply or a parse error.
                return "ali";
            } catch (final JSONException e) {
                e.printStackTrace();
                // The lists may have been cleared and partly refilled, so the list is told.
                visit_adapter.notifyDataSetChanged();
            }
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
        return null;
    }

    class visit_adapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Rows are counted from al_ADate alone; the other lists match its size because of the
            // read-then-add order in Process_get_all_visits.
            return al_ADate.size();
        }

        @Override
        public Object getItem(int position) {
            // The position serves as both the item and its id; no row object exists beyond the
            // list indexes.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Row views are inflated and looked up only for a new row; a recycled row brings its
            // holder back as its tag.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView =
                        inflater.inflate(R.layout.item_department_visit_single_record, parent, false);
                holder = new ViewHolder();

                holder.item_department_visit_single_record_date =
                        (TextView) convertView.findViewById(R.id.item_department_visit_single_record_date);
                holder.item_department_visit_single_record_time =
                        (TextView) convertView.findViewById(R.id.item_department_visit_single_record_time);

                holder.item_department_visit_single_record_department =
                        (TextView) convertView.findViewById(R.id.item_department_visit_single_record_department);
                holder.item_department_visit_single_record_reason =
                        (TextView) convertView.findViewById(R.id.item_department_visit_single_record_reason);
                holder.item_department_visit_single_record_details =
                        (TextView) convertView.findViewById(R.id.item_department_visit_single_record_details);
                holder.item_department_visit_single_record_user = (TextView) convertView.findViewById(R.id.item_department_visit_single_record_user);

                holder.item_department_visit_single_record_sn = (TextView) convertView.findViewById(R.id.item_department_visit_single_record_sn);
                holder.item_department_visit_single_record_ll_details = (LinearLayout) convertView.findViewById(R.id.item_department_visit_single_record_ll_details);

                // can see details
                if (!can_see_details) {
                    holder.item_department_visit_single_record_ll_details.setVisibility(View.GONE);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The serial number is one-based: position 0 shows "1" and position 4 shows "5".
            int numberToShow = position + 1;
            holder.item_department_visit_single_record_sn.setText("" + numberToShow);
            holder.item_department_visit_single_record_date.setText(al_ADate.get(position));
            holder.item_department_visit_single_record_time.setText(al_ATime.get(position));
            holder.item_department_visit_single_record_department.setText(al_department.get(position));
            // Details are trimmed and set even when the details block is hidden.
            holder.item_department_visit_single_record_details.setText(al_details.get(position).trim());
            // The main and second reasons are trimmed and joined: " Fever " and "Cough" give
            // "Fever; Cough", while "Fever" and "" give "Fever; " with the separator kept.
            holder.item_department_visit_single_record_reason.setText(al_reason.get(position).trim() + "; " + al_reason_sec.get(position).trim());
            holder.item_department_visit_single_record_user.setText(al_user_cpr.get(position).trim());

            return convertView;
        }

        /**
         * Caches one row's views so getView skips findViewById on recycled rows.
         */
        private class ViewHolder {
            public TextView item_department_visit_single_record_date;

            public TextView item_department_visit_single_record_time;

            public TextView item_department_visit_single_record_department;

            public TextView item_department_visit_single_record_details;

            public TextView item_department_visit_single_record_reason;

            public TextView item_department_visit_single_record_user;
            public TextView item_department_visit_single_record_sn;
            LinearLayout item_department_visit_single_record_ll_details;
        }
    }

}
