/*
 * Shows whether pictures and databases need updating and, on tap, asks for confirmation before
 * handing the update to mud_update. The activity also holds a download chain built from
 * AsyncTasks. DownloadZipfile saves a zip to Functions.StorezipFileLocation, and on success it
 * calls unzip. unzip runs UnZipTask, which expands the zip into Functions.loc_path and stores the
 * new version through ini. A successful unpack then starts three tasks that import JSON files into
 * the databases. The download and unpack stages pass control through the shared mProgressDialog
 * field, each stage showing its own dialog there.
 */
package com.oblania.school.stmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class update_data extends Activity {

    /**
     * The activity itself, so the anonymous listeners and inner tasks can build dialogs and pass a
     * Context without qualifying this.
     */
    Context context = this;

    ImageView act_update_iv_update_pics;
    ImageView act_update_iv_update_dbs;
    TextView act_update_tv_update_pics;
    TextView act_update_tv_update_dbs;
    LinearLayout act_update_ll_status;

    /**
     * The image and the text of each row share one listener, so tapping either opens the same
     * confirmation. One status message per item is then posted, chosen by the Functions update
     * flags.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_data);
        act_update_iv_update_pics = (ImageView) findViewById(R.id.act_update_iv_update_pics);
        act_update_iv_update_dbs = (ImageView) findViewById(R.id.act_update_iv_update_dbs);
        act_update_tv_update_pics = (TextView) findViewById(R.id.act_update_tv_update_pics);
        act_update_tv_update_dbs = (TextView) findViewById(R.id.act_update_tv_update_dbs);
        act_update_ll_status = (LinearLayout) findViewById(R.id.act_update_ll_status);

        View.OnClickListener pics_click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A true flag picks the upgrade prompt and a false one picks the reinstall prompt,
                // so the dialog still appears when nothing new is available.
                String massage = Functions.update_available_pics ? getString(R.string.lang_do_u_want_to_upgrade_pics) : getString(R.string.lang_do_u_want_to_upgrade_pics_reinstall);
                new AlertDialog.Builder(context)
                        .setTitle(getString(R.string.land_update_pics))
                        .setMessage(massage)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(getString(R.string.lang_yes_i_want_that), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The work goes to mud_update, not to this class's private
                                // do_update_pics.
                                mud_update.do_update_pics(context);

                            }})
                        .setNegativeButton(R.string.lang_no_dont, new DialogInterface.OnClickListener() {
                            // Left empty because an AlertDialog button dismisses its dialog by
                            // itself, so No only closes it.
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
            }
        };
        View.OnClickListener dbs_click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same choice as for pictures, driven by the databases flag.
                String massage = Functions.update_available_alldbs ? getString(R.string.lang_do_u_want_to_upgrade_alldbs) : getString(R.string.lang_do_u_want_to_upgrade_alldbs_reinstall);
                new AlertDialog.Builder(context)
                        .setTitle(getString(R.string.land_update_dbs))
                        .setMessage(massage)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(getString(R.string.lang_yes_i_want_that), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mud_update.do_update_alldbs(context);
                            }})
                        .setNegativeButton(R.string.lang_no_dont, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
            }
        };

        act_update_iv_update_pics.setOnClickListener(pics_click_listener);
        act_update_iv_update_dbs.setOnClickListener(dbs_click_listener);
        act_update_tv_update_pics.setOnClickListener(pics_click_listener);
        act_update_tv_update_dbs.setOnClickListener(dbs_click_listener);

        // Exactly one of the two database messages is posted, then exactly one of the two picture
        // messages, both into act_update_ll_status.
        if (Functions.update_available_alldbs) {
            Modu_dialogs.show_loc_massage(getString(R.string.lang_databases_needs_to_be_updated), act_update_ll_status, context);
        }
        else {
            Modu_dialogs.show_loc_massage(getString(R.string.lang_databases_are_updated), act_update_ll_status, context);
        }

        if (Functions.update_available_pics) {
            Modu_dialogs.show_loc_massage(getString(R.string.lang_pics_needs_to_be_updated), act_update_ll_status, context);
        }
        else {
            Modu_dialogs.show_loc_massage(getString(R.string.lang_pics_are_updated), act_update_ll_status, context);
        }
    }

    /**
     * The three execute arguments reach DownloadZipfile as aurl: index 0 is the URL, and indexes 1
     * and 2 are the ini key and value later passed on to unzip.
     */
    private void do_update_alldbs() {
        String p_url = Functions.web_path_json_alldbs_zip;
        // Stores the latest alldbs version under the "alldbs_ver" key once the archive is unpacked.
        new update_data.DownloadZipfile().execute(p_url, "alldbs_ver", Functions.latest_verdb_info.alldbs);
    }

    /**
     * Same chain for the pictures archive, recording its version under pics_ver.
     */
    private void do_update_pics() {
        String p_url = Functions.web_path_allpics_zip;
        new update_data.DownloadZipfile().execute(p_url, "pics_ver", Functions.latest_verdb_info.pics);
    }

    /**
     * DownloadZipfile creates and dismisses a horizontal dialog here, then unzip replaces it with
     * a spinner that UnZipTask dismisses. Each dismiss must happen before the field is reassigned,
     * or the old dialog stays on screen with no reference left to close it.
     */
    private ProgressDialog mProgressDialog;
    public static final int progress_bar_type = 0;

    /**
     * Downloads one file to Functions.StorezipFileLocation on a background thread and publishes
     * the percent as strings. Success or failure is recorded in result, because the return value
     * is always null.
     */
    class DownloadZipfile extends AsyncTask<String , String, String > {

        /**
         * Set to "true" or "false" by doInBackground and read on the UI thread in onPostExecute.
         */
        String result = "";
        /**
         * Copy of the execute arguments, kept so onPostExecute can pass the ini key and version to
         * unzip.
         */
        String[] aurl;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(update_data.this);
            mProgressDialog.setMessage(getString(R.string.lang_downloading));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Back cannot dismiss it, so only onPostExecute closes it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            Functions.check_Path(Functions.loc_path);
        }

        @Override
        protected String doInBackground(String... aurl) {
            int count;
            // The parameter shadows this field, so the field is assigned explicitly.
            this.aurl = aurl;
            try {
                URL url = new URL(aurl[0]);
                // This first connection only supplies the length; the bytes are read through a
                // second connection opened by url.openStream().
                URLConnection conexion = url.openConnection();
                conexion.connect();
                // getContentLength returns -1 when the server sends no length.
                int lenghtOfFile = conexion.getContentLength();

                // Try-with-resources closes both streams even when a read or write throws. The
                // output stream overwrites any earlier archive at the same path.
                try (InputStream input = new BufferedInputStream(url.openStream());
                     OutputStream output = new FileOutputStream(Functions.StorezipFileLocation)) {

                    byte data[] = new byte[1024];

                    // total is a long, so total*100 cannot overflow on large files. The cast to int
                    // happens only after the division: 512000 of 2048000 bytes publishes "25". With
                    // no length known, no progress is published.
                    long total = 0;

                    while ((count = input.read(data)) != -1) {
                        total += count;
                        if (lenghtOfFile > 0)
                            publishProgress(""+(int)(total*100/lenghtOfFile));
                        output.write(data, 0, count);
                    }
                }

                result = "true";
            } catch (Exception e) {
                result = "false";
            }
            return null;
        }

        /**
         * Runs on the UI thread. A published "25" is parsed back to 25 on the horizontal bar,
         * whose default maximum is 100.
         */
        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC",progress[0]);
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            // The download dialog is closed before unzip assigns a new one to the same field.
            mProgressDialog.dismiss();

            // Only a completed download moves on to unpacking; after a failure the chain ends once
            // the dialog has closed.
            if(result.equalsIgnoreCase("true")) {
                try {
                    unzip(aurl[1], aurl[2]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Shows a spinner and starts UnZipTask with four arguments: the archive path, the target
     * folder, and the version key and value received from DownloadZipfile. It must run on the UI
     * thread, because it builds a dialog and calls execute.
     */
    public void unzip(String version_key, String version) throws IOException {

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.land_please_wait));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        new update_data.UnZipTask().execute(Functions.StorezipFileLocation, Functions.loc_path, version_key, version);
    }

    /**
     * Unpacks the archive in the background and returns true only if every step, including the ini
     * write, finished without an exception.
     */
    private class UnZipTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Each entry goes through unzipEntry, then UnzipUtil runs over the same archive and
         * target, and the version is saved last. So ini keeps the old value whenever an earlier
         * step throws.
         */
        @SuppressWarnings("rawtypes")

        @Override
        protected Boolean doInBackground(String... params) {
            String filePath = params[0];
            String destinationPath = params[1];

            File archive = new File(filePath);
            try (ZipFile zipfile = new ZipFile(archive)) {
                for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    unzipEntry(zipfile, entry, destinationPath);
                }

                UnzipUtil d = new UnzipUtil(Functions.StorezipFileLocation, Functions.loc_path);
                d.unzip();
                ini.ini_set_string(params[2], params[3], context);

            } catch (Exception e) {
                // The exception is dropped and onPostExecute receives false.
                return false;
            }

            return true;
        }

        /**
         * The status is refreshed and the archive deleted after either outcome, so a failed unpack
         * needs a fresh download.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            Functions.set_cur_update_status(context);
            // The imports run only on an archive that was unpacked.
            if (success)
                after_unzip();
            mProgressDialog.dismiss();
            new File(Functions.StorezipFileLocation).delete();
        }

        /**
         * A directory entry only gets its folder. A file entry first gets its parent folders, then
         * streams are opened on the path checked by entryFile.
         */
        private void unzipEntry(ZipFile zipfile, ZipEntry entry, String destinationPath) throws IOException {

            if (entry.isDirectory()) {
                createDir(entryFile(destinationPath, entry.getName()));
                return;
            }

            File outputFile = entryFile(destinationPath, entry.getName());
            // Parent folders are made here because zip entries come in any order and a file entry
            // may have no directory entry of its own.
            if (!outputFile.getParentFile().exists()) {
                createDir(outputFile.getParentFile());
            }

            BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

            outputStream.flush();
            outputStream.close();
            inputStream.close();

        }

        /**
         * Resolves the entry against the destination and rejects any result outside it. Both paths
         * are made canonical, so "../" and symlinks are resolved before comparing: with
         * destination /data/x, the name ../y becomes /data/y and throws. The separator-ended
         * prefix stops a sibling such as /data/xy/z from passing, and the destination itself is
         * allowed.
         */
        private File entryFile(String destinationPath, String name) throws IOException {
            File base = new File(destinationPath).getCanonicalFile();
            File target = new File(destinationPath, name).getCanonicalFile();
            String basePath = base.getPath();
            String targetPath = target.getPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
                throw new IOException("Entry is outside of the target dir: " + name);
            }
            return target;
        }

        /**
         * An existing folder gets a .nomedia marker, which makes Android's media scanner skip it,
         * and a creation error is only printed. A missing folder is created with its parents and
         * gets no marker. If that creation fails, the exception fails the whole unpack.
         */
        private void createDir(File dir) {
            if (dir.exists()) {

                File myfile = new File(dir, ".nomedia");

                if (!myfile.exists()) {
                    try {
                        myfile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            if (!dir.mkdirs()) {
                throw new RuntimeException("Can not create dir " + dir);
            }
        }
    }

    /**
     * Starts the three import tasks in this order. Each shows its own spinner and deletes its JSON
     * source once its import call returns.
     */
    public void after_unzip() {

        new update_data.Sync_JSON_To_DB_emp().execute();
        new update_data.Sync_JSON_To_DB_stdb().execute();
        new update_data.Sync_JSON_To_DB_timetable().execute();

    }

    /**
     * Runs Functions.JSON_To_DB_emp in the background, taking no arguments from execute and
     * returning null.
     */
    private class Sync_JSON_To_DB_emp extends AsyncTask<JSONObject, Void, String> {
        /**
         * Built when the task object is created, which after_unzip does on the UI thread.
         */
        ProgressDialog progressDialog = new ProgressDialog(context);
        @Override
        protected String doInBackground(JSONObject... params) {
            Functions.JSON_To_DB_emp();
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("جاري تثبيت بيانات العاملين ...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String results) {
            progressDialog.dismiss();

            // The JSON file is deleted as soon as the import call returns, whatever the import
            // did.
            File file = new File(Functions.loc_path_json_empdb);
            file.delete();
            super.onPostExecute(results);
        }
    }

    /**
     * Same pattern for the student data, using Functions.JSON_To_DB_stdb and loc_path_json_stdb.
     */
    private class Sync_JSON_To_DB_stdb extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog = new ProgressDialog(context);
        @Override
        protected String doInBackground(String... params) {
            Functions.JSON_To_DB_stdb();
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("جاري تثبيت بيانات الطلبة ...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String results) {
            progressDialog.dismiss();

            File file = new File(Functions.loc_path_json_stdb);
            file.delete();
            super.onPostExecute(results);
        }
    }

    /**
     * Same pattern for the timetable, using Functions.JSON_To_DB_timetable and
     * loc_path_json_timetable.
     */
    private class Sync_JSON_To_DB_timetable extends AsyncTask<JSONObject, Void, String> {
        ProgressDialog progressDialog = new ProgressDialog(context);
        @Override
        protected String doInBackground(JSONObject... params) {

            Functions.JSON_To_DB_timetable();

            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("جاري تثبيت بيانات الجدول العام ...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String results) {
            progressDialog.dismiss();
            File file = new File(Functions.loc_path_json_timetable);
            file.delete();
            super.onPostExecute(results);
        }
    }
}
