/*
 * Downloads a zip archive from one of several preset addresses, unpacks it under
 * Functions.loc_path and imports the JSON data it holds into the local database. Each button
 * starts a DownloadZipfile task that writes the archive to Functions.StorezipFileLocation. On
 * success, its onPostExecute calls unzip(), which starts UnZipTask, and when unpacking succeeds,
 * after_unzip() starts three import tasks for employees, students and the timetable. The download
 * and unzip steps share the mProgressDialog field, each replacing it with its own dialog, and the
 * archive file is deleted once unpacking ends, whether or not it succeeded.
 */
package com.oblania.school.stmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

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

public class DownlaodTest_Activity extends Activity {

    /**
     * One button per archive; the handlers differ only in the address they pass to
     * DownloadZipfile.
     */
    Button activity_download_test_btn,
            activity_download_test_btn_download_st,
            activity_download_test_btn_download_emp,
            activity_download_test_btn_download_allpics,
            activity_download_test_btn_download_alldbs,
            activity_download_test_btn_download_stdb,
            activity_download_test_btn_download_empdb,
            activity_download_test_btn_download_timetable;
    /**
     * Activity reference used to build the import tasks' progress dialogs.
     */
    Context context =this;

    /**
     * Shared by the download and unzip steps: the download's horizontal bar is dismissed before
     * unzip() stores a new spinner here, which UnZipTask.onPostExecute later dismisses.
     */
    private ProgressDialog mProgressDialog;
    public static final int progress_bar_type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_test);

        activity_download_test_btn_download_st=(Button) findViewById(R.id.activity_download_test_btn_download_st);
        activity_download_test_btn_download_emp=(Button) findViewById(R.id.activity_download_test_btn_download_emp);
        activity_download_test_btn_download_allpics=(Button) findViewById(R.id.activity_download_test_btn_download_allpics);
        activity_download_test_btn_download_alldbs=(Button) findViewById(R.id.activity_download_test_btn_download_alldbs);

        activity_download_test_btn_download_stdb=(Button) findViewById(R.id.activity_download_test_btn_download_stdb);
        activity_download_test_btn_download_empdb=(Button) findViewById(R.id.activity_download_test_btn_download_empdb);
        activity_download_test_btn_download_timetable=(Button) findViewById(R.id.activity_download_test_btn_download_timetable);

        // Each click starts a fresh DownloadZipfile, since an AsyncTask instance can be executed
        // only once.
        activity_download_test_btn_download_st.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String aa=Functions.Get_Schools_Base_Dir()+"st.zip";
                    new DownloadZipfile().execute(aa);
                }
            });
        activity_download_test_btn_download_emp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String aa=Functions.Get_Schools_Base_Dir()+"emp.zip";
                new DownloadZipfile().execute(aa);
            }
        });
        activity_download_test_btn_download_allpics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String aa=Functions.Get_Schools_Base_Dir()+"allpics.zip";
                new DownloadZipfile().execute(aa);
            }
        });
        // The database archives come from fixed addresses in Functions rather than from the school
        // base directory.
        activity_download_test_btn_download_alldbs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String aa=Functions.web_path_json_alldbs_zip;
                new DownloadZipfile().execute(aa);
            }
        });

        activity_download_test_btn_download_stdb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String aa=Functions.web_path_json_stdb_zip;
                new DownloadZipfile().execute(aa);
            }
        });
        activity_download_test_btn_download_empdb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String aa=Functions.web_path_json_empdb_zip;
                new DownloadZipfile().execute(aa);
            }
        });
        activity_download_test_btn_download_timetable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String aa=Functions.web_path_json_timetable_zip;
                new DownloadZipfile().execute(aa);
            }
        });
    }

    /**
     * Called on the UI thread from DownloadZipfile.onPostExecute after the archive is saved; it
     * shows a non-cancelable spinner and unpacks the saved archive into Functions.loc_path in the
     * background.
     */
    public void unzip() throws IOException {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.land_please_wait));

        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);

        mProgressDialog.show();

        // Arrives in doInBackground as params[0] (archive path) and params[1] (destination
        // directory).
        new UnZipTask().execute(Functions.StorezipFileLocation,Functions.loc_path);
    }
    /**
     * Unpacks in two passes: the first walks every entry to check its path and create directories
     * and files, and then UnzipUtil extracts the same archive into the same destination. Any
     * exception, including a rejected entry path, makes it return false, so the imports are
     * skipped.
     */
    private class UnZipTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            String filePath = params[0];
            String destinationPath = params[1];
            File archive = new File(filePath);
            // The ZipFile stays open until this block ends, which includes the UnzipUtil pass; an
            // entry rejected by resolveEntryFile aborts the loop before UnzipUtil runs.
            try (ZipFile zipfile = new ZipFile(archive)) {
                for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    unzipEntry(zipfile, entry, destinationPath);
                }
                // Reached only if every entry passed the path check in the loop above.
                new UnzipUtil(Functions.StorezipFileLocation, Functions.loc_path).unzip();
            } catch (Exception e) {
                return false;
            }

            return true;
        }
        @Override
        protected void onPostExecute(Boolean result) {

            // Imports start, only on an archive that was unpacked, before the spinner closes and the
            // zip is deleted; each import shows its own dialog.
            if (result)
                after_unzip();
            // Dismissed while the imports started by after_unzip() may still be running, since
            // they run asynchronously behind their own dialogs.
            mProgressDialog.dismiss();
            // The downloaded archive is removed even when unpacking failed, so a failed archive
            // has to be downloaded again.
            new File(Functions.StorezipFileLocation).delete();
        }
        // Creates the directory tree and an empty file for each entry; the content is written by UnzipUtil
        private void unzipEntry(ZipFile zipfile, ZipEntry entry, String destinationPath) throws IOException {
            // Directory entries only need the folder; file entries also get their parent created,
            // because an archive need not list a file's parent directory before the file.
            if (entry.isDirectory()) {
                createDir(resolveEntryFile(destinationPath, entry.getName()));
                return;
            } else {
                File outputFile = resolveEntryFile(destinationPath, entry.getName());
                if (!outputFile.getParentFile().exists()) {
                    createDir(outputFile.getParentFile());
                }
                // The input stream is opened and closed without being read; opening the
                // FileOutputStream is what creates the file, or truncates an existing one to zero
                // bytes.
                BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
                BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
                outputStream.flush();
                outputStream.close();
                inputStream.close();
            }
        }
        /**
         * Both paths are made canonical, so ".." segments and symbolic links are resolved before
         * the comparison. Example: destination /data/x and entry "../y" resolve to /data/y, which
         * neither equals /data/x nor starts with "/data/x/", so an IOException is thrown. The
         * added separator keeps a sibling such as /data/xy from passing the prefix test.
         */
        private File resolveEntryFile(String destinationPath, String entryName) throws IOException {
            File base = new File(destinationPath).getCanonicalFile();
            File target = new File(destinationPath, entryName).getCanonicalFile();
            if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
                throw new IOException("Zip entry outside of destination: " + entryName);
            }
            return target;
        }
        /**
         * For an existing directory, it makes sure a ".nomedia" file exists, which tells Android's
         * media scanner to skip the folder; a failure there is only logged. A missing directory is
         * created with all its parents and gets no .nomedia file in the same call. If creation
         * fails, it throws a RuntimeException, which doInBackground turns into false.
         */
        private void createDir(File dir) {
            if (dir.exists()) {
                File t = new File(dir, ".nomedia");
                if(!t.exists()) {
                    try {
                        t.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            if (!dir.mkdirs())
                throw new RuntimeException("Can not create dir " + dir);
        }
    }
    /**
     * Starts all three imports no matter which archive was downloaded; each task deletes its own
     * JSON file when it finishes.
     */
    public void after_unzip()
    {
        new Sync_JSON_To_DB_emp().execute();
        new Sync_JSON_To_DB_stdb().execute();

        new Sync_JSON_To_DB_timetable().execute();
    }
    /**
     * Imports the employee JSON file into the database off the UI thread; the JSONObject parameter
     * is never supplied, since after_unzip() calls execute() with no arguments.
     */
    private class Sync_JSON_To_DB_emp extends AsyncTask<JSONObject, Void, String> {
        /**
         * Built when the task object is constructed, which happens on the UI thread in
         * after_unzip().
         */
        ProgressDialog progressDialog = new ProgressDialog(context);

        @Override
        protected String doInBackground(JSONObject... params)
        {
            // Runs on a background thread; nothing from it is passed on to onPostExecute.
            Functions.JSON_To_DB_emp();
            return null;
        }
        @Override
        protected void onPreExecute()
        {
            progressDialog.setMessage("جاري تثبيت بيانات العاملين ...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
        @Override
        protected void onProgressUpdate(Void... item) {
            super.onProgressUpdate(item);
        }
        @Override
        protected void onPostExecute(String result) {

            progressDialog.dismiss();
            // Deletes the employee JSON once the import has returned.
            File aa=new File(Functions.loc_path_json_empdb);
            aa.delete();
            super.onPostExecute(result);
        }
    }
    /**
     * Same flow as the employee task, for the student data and with String parameters.
     */
    private class Sync_JSON_To_DB_stdb extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog = new ProgressDialog(context);

        @Override
        protected String doInBackground(String... params)
        {
            Functions.JSON_To_DB_stdb();
            return null;
        }
        @Override
        protected void onPreExecute()
        {
            progressDialog.setMessage("جاري تثبيت بيانات الطلبة ...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
        @Override
        protected void onProgressUpdate(Void... item) {
            super.onProgressUpdate(item);
        }
        @Override
        protected void onPostExecute(String result) {

            progressDialog.dismiss();
            // Deletes the student JSON once the import has returned.
            File aa=new File(Functions.loc_path_json_stdb);
            aa.delete();
            super.onPostExecute(result);
        }
    }
    /**
     * Same flow as the employee task, for the timetable data.
     */
    private class Sync_JSON_To_DB_timetable extends AsyncTask<JSONObject, Void, String> {
        ProgressDialog progressDialog = new ProgressDialog(context);

        @Override
        protected String doInBackground(JSONObject... params)
        {
            Functions.JSON_To_DB_timetable();
            return null;
        }
        @Override
        protected void onPreExecute()
        {
            progressDialog.setMessage("جاري تثبيت بيانات الجدول العام ...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
        @Override
        protected void onProgressUpdate(Void... item) {
            super.onProgressUpdate(item);
        }
        @Override
        protected void onPostExecute(String result) {

            progressDialog.dismiss();
            // Deletes the timetable JSON once the import has returned.
            File aa=new File(Functions.loc_path_json_timetable);
            aa.delete();
            super.onPostExecute(result);
        }
    }
    /**
     * Downloads the address in its first parameter to Functions.StorezipFileLocation and reports
     * percentage progress to the shared horizontal dialog. The outcome reaches onPostExecute
     * through the result field, as "true" or "false", while the returned value is null.
     */
    class DownloadZipfile extends AsyncTask<String, String, String> {
        String result="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(DownlaodTest_Activity.this);
            mProgressDialog.setMessage(getString(R.string.lang_downloading));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            // Calls check_Path on the unpack destination on the UI thread, before the background
            // download starts.
            Functions.check_Path(Functions.loc_path);
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                // This connection is used only to read the content length; the bytes themselves
                // come from a second stream opened by url.openStream().
                URLConnection conection = url.openConnection();
                conection.connect();
                // used to show a 0-100% progress bar
                int lenghtOfFile = conection.getContentLength();

                // download the file
                // FileOutputStream truncates, so any earlier archive at this location is
                // overwritten. Both streams are closed when the block ends, also on an error.
                try (InputStream input = new BufferedInputStream(url.openStream());
                     OutputStream output = new FileOutputStream(Functions.StorezipFileLocation)) {

                    // A 1 KB read buffer; count holds how many bytes each read filled, which can
                    // be fewer than 1024.
                    byte data[] = new byte[1024];

                    // Kept as a long, so total * 100 does not overflow int on files over about 21
                    // million bytes. Example: for a 2048-byte file, after the first full read
                    // total is 1024 and the published value is 1024*100/2048 = 50.
                    long total = 0;

                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress, when the length is known....
                        if (lenghtOfFile > 0)
                            publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                        // Writes only the filled part of the buffer.
                        output.write(data, 0, count);
                    }
                }
                // Reached only after the copy loop hits end of stream and both streams are closed.
                result = "true";
            } catch (Exception e) {
                // Any failure, such as a malformed address or a network error, leaves "false", so
                // onPostExecute skips unzipping.
                result = "false";
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            Log.d("ANDRO_ASYNC", progress[0]);
            // The strings come from integers built in doInBackground, so parseInt gets a plain
            // number.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }
        @Override
        protected void onPostExecute(String file_url) {
            // The download bar closes before unzip() replaces mProgressDialog with a spinner.
            mProgressDialog.dismiss();
            if (result.equalsIgnoreCase("true")) {
                try {
                    // Runs on the UI thread; unzip() starts UnZipTask and returns at once.
                    unzip();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
