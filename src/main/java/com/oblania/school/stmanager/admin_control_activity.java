/*
 * Admin screen with three buttons. Two of them post an update_verdb_info request to the server,
 * with field set to "alldbs" or "pics", and show the reply text in a message; the third opens
 * Browser_activity on the show_users request URL. Each post runs in an update_verdb_info task:
 * onPreExecute shows a spinner on the UI thread, doInBackground makes the call off it and keeps
 * the reply in jsonStr, and onPostExecute shows that reply and closes the spinner.
 */
package com.oblania.school.stmanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;

public class admin_control_activity extends AppCompatActivity {
Context context = this;
    Button ac_admin_control_update_alldbs_ver;
    Button ac_admin_control_update_pics_ver;
    Button ac_admin_control_control_users;
    private void createComponents(){
        ac_admin_control_update_alldbs_ver = (Button) findViewById(R.id.ac_admin_control_update_alldbs_ver);
        ac_admin_control_update_pics_ver = (Button) findViewById(R.id.ac_admin_control_update_pics_ver);
        ac_admin_control_control_users = (Button) findViewById(R.id.ac_admin_control_control_users);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_control);
        createComponents();
        View.OnClickListener ac_btng_alldbs_click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task is made per click because an AsyncTask instance can be executed only
                // once; the argument becomes the field value of the request.
                new update_verdb_info().execute("alldbs");
            }
        };
        View.OnClickListener ac_btng_picsdbs_click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new update_verdb_info().execute("pics");
            }
        };
        View.OnClickListener ac_btng_control_users_click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(admin_control_activity.this, Browser_activity.class);
                // The URL is the server path with the query string appended, handed over under the
                // extra key url_link.
                intent.putExtra("url_link",Functions.Get_php_processor_path() + "?req=show_users");
                startActivity(intent);
            }
        };

        ac_admin_control_update_alldbs_ver.setOnClickListener(ac_btng_alldbs_click);
        ac_admin_control_update_pics_ver.setOnClickListener(ac_btng_picsdbs_click);
        ac_admin_control_control_users.setOnClickListener(ac_btng_control_users_click);
    }




    private class update_verdb_info extends AsyncTask<String, Void, Void> {
        /**
         * Built when the task is created, on the UI thread, with the activity as its window
         * context, so each task has its own dialog.
         */
        ProgressDialog progressDialog = new ProgressDialog(context);
        String jsonStr;
        @Override
        protected void onPreExecute() {

            String please_wait_checking_user_info =getString(R.string.land_checking_user_info);

            progressDialog.setMessage(please_wait_checking_user_info); // Setting Message
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // Progress Dialog Style Spinner
            progressDialog.show(); // Display Progress Dialog
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPreExecute();
            Functions.showmessage(jsonStr,context);
            progressDialog.dismiss();
            super.onPostExecute(result);

        }
        @Override
        protected Void doInBackground(String... arg0) {
            WebRequest webreq = new WebRequest();
            HashMap<String,String> nvp = new HashMap<>();
            nvp.put("req","update_verdb_info");

            // execute is always called here with one argument, so arg0[0] is present.
            nvp.put("field",arg0[0]);


            // The reply is stored, not returned, and is read by onPostExecute, which runs after
            // this method ends.
            jsonStr = webreq.makeWebServiceCall(Functions.Get_php_processor_path(), 1, nvp);
            return null;
        }

    }

}
