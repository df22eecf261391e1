/*
 * Downloads an update archive, unpacks it into the local folder, records its version and then
 * imports the unpacked JSON into the database. do_update_alldbs and do_update_pics start
 * DownloadZipfile with a URL, a version key and a version. On a good download it calls unzip,
 * which starts UnZipTask on the stored archive. UnZipTask records the version only after unpacking
 * succeeds and, on success, calls after_unzip, which starts three import tasks, each deleting its
 * JSON file when done. Every task shows a ProgressDialog on the given Context, so callers need a
 * Context that can show a dialog.
 */
package com.oblania.school.stmanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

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

public class mud_update {

    public static void do_update_alldbs(Context context) {
        String Alldbs_path = Functions.web_path_json_alldbs_zip;
        // The version key and value go with the download and are stored once the archive is unpacked.
        new DownloadZipfile(context).execute(new String[]{Alldbs_path, "alldbs_ver", Functions.latest_verdb_info.alldbs});
    }

    /**
     * Same flow as do_update_alldbs, with the picture archive URL and the pics_ver key.
     */
    public static void do_update_pics(Context context) {
        String studentspics_path = Functions.web_path_allpics_zip;
        new DownloadZipfile(context).execute(new String[]{studentspics_path, "pics_ver", Functions.latest_verdb_info.pics});
    }

    public static void unzip(Context context, String version_key, String version) throws IOException {

        // Argument order matters: archive path first, destination folder second, then the version.
        new UnZipTask(context).execute(Functions.StorezipFileLocation, Functions.loc_path, version_key, version);
    }

    /**
     * Starts three separate imports; each deletes its own JSON file when its task ends, whether or
     * not the import worked, since no result is checked.
     */
    public static void after_unzip(Context context) {
        new Sync_JSON_To_DB_emp(context).execute();
        new Sync_JSON_To_DB_stdb(context).execute();
        new Sync_JSON_To_DB_timetable(context).execute();
    }


    /**
     * Runs Functions.JSON_To_DB_emp off the UI thread behind a spinner, then deletes
     * loc_path_json_empdb; the other two import tasks follow the same pattern with their own
     * import call and file.
     */
    private static class Sync_JSON_To_DB_emp extends AsyncTask<JSONObject, Void, String> {
        ProgressDialog progressDialog;
        Context context;

        public Sync_JSON_To_DB_emp(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is built here on the UI thread and closed in onPostExecute before the
            // JSON file is deleted.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("جاري تثبيت بيانات العاملين ...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(JSONObject... arg0) {

            Functions.JSON_To_DB_emp();

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            new File(Functions.loc_path_json_empdb).delete();
            super.onPostExecute(result);

        }
    }

    private static class Sync_JSON_To_DB_stdb extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;
        Context context;

        public Sync_JSON_To_DB_stdb(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("جاري تثبيت بيانات الطلبة ...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {

            Functions.JSON_To_DB_stdb();

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            new File(Functions.loc_path_json_stdb).delete();
            super.onPostExecute(result);

        }
    }

    private static class Sync_JSON_To_DB_timetable extends AsyncTask<JSONObject, Void, String> {
        ProgressDialog progressDialog;
        Context context;

        public Sync_JSON_To_DB_timetable(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("جاري تثبيت بيانات الجدول العام ...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(JSONObject... arg0) {

            Functions.JSON_To_DB_timetable();

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            new File(Functions.loc_path_json_timetable).delete();
            super.onPostExecute(result);

        }
    }

    /**
     * Unpacks the archive at params[0] into the folder params[1] and, only on success, stores
     * params[3] under the settings key params[2].
     */
    private static class UnZipTask extends AsyncTask<String, Void, Boolean> {
        ProgressDialog mProgressDialog;
        Context context;

        public UnZipTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage(context.getString(R.string.land_please_wait));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);

            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String filePath = params[0];
            String destinationPath = params[1];

            File archive = new File(filePath);
            // try-with-resources closes the archive even when an entry throws.
            try (ZipFile zipfile = new ZipFile(archive)) {
                for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    unzipEntry(zipfile, entry, destinationPath);
                }

                // unzip the db zip files
                new UnzipUtil(Functions.StorezipFileLocation, Functions.loc_path).unzip();
                // Stored only after both unpack steps finish, so a failed update leaves the
                // previous version in the settings.
                ini.ini_set_string(params[2], params[3], context);

            } catch (Exception e) {

                // Any failure, including an entry outside the folder or a folder that cannot be
                // made, ends the task with false.
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The update status is refreshed whatever the result.
            Functions.set_cur_update_status(context);

            // The imports run only on an archive that was unpacked.
            if (result)
                after_unzip(context);


            mProgressDialog.dismiss();

            // delete the downloaded zip file after update
            File file = new File(Functions.StorezipFileLocation);
            // The downloaded archive is deleted on success and failure alike, so a failed run
            // needs a fresh download.
            file.delete();
        }

        private void unzipEntry(ZipFile zipfile, ZipEntry entry,
                                String outputDir) throws IOException {

            // A directory entry only creates its folder; a file entry first makes sure its parent
            // folder exists.
            if (entry.isDirectory()) {
                createDir(entryFile(outputDir, entry.getName()));
                return;
            }

            File outputFile = entryFile(outputDir, entry.getName());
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
         * Resolves the entry against the canonical output folder and rejects any path that leaves
         * it. For base /data/x, "a/b" gives /data/x/a/b and passes, while "../y" gives /data/y and
         * throws; the separator in the prefix test also stops /data/xy from passing as inside
         * /data/x.
         */
        private File entryFile(String outputDir, String entryName) throws IOException {
            File baseDir = new File(outputDir).getCanonicalFile();
            File target = new File(baseDir, entryName).getCanonicalFile();
            if (!target.equals(baseDir) && !target.getPath().startsWith(baseDir.getPath() + File.separator)) {
                throw new IOException("Zip entry outside of target dir: " + entryName);
            }
            return target;
        }

        /**
         * An existing folder gets a .nomedia marker if it lacks one, while a missing folder is
         * created with its parents and gets no marker in this call. A folder that cannot be made
         * throws, which doInBackground catches as a failure.
         */
        private void createDir(File dir) {

            if (dir.exists()) {

                // hide this folder from media files
                File newFile = new File(dir, ".nomedia");
                if (!newFile.exists()) {
                    try {
                        newFile.createNewFile();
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
     * Streams the URL in aurl[0] to StorezipFileLocation with a percentage bar, then hands aurl[1]
     * and aurl[2] to unzip when the download worked.
     */
    static class DownloadZipfile extends AsyncTask<String, String, String> {
        Context context;
        /**
         * Starts empty and becomes "true" or "false" in doInBackground; onPostExecute reads this
         * field instead of the returned value.
         */
        String result = "";
        /**
         * Kept so onPostExecute can pass the version key and version on to unzip.
         */
        String[] aurl;
        private ProgressDialog mProgressDialog;

        public DownloadZipfile(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage(context.getString(R.string.lang_downloading));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.show();

            // create the folders if they aren't created before
            Functions.check_Path(Functions.loc_path);
        }

        @Override
        protected String doInBackground(String... aurl) {
            int count;
            this.aurl = aurl;

            try {

                URL url = new URL(aurl[0]);
                // This connection only supplies the length; the bytes come from a second stream
                // opened by url.openStream, and getContentLength gives -1 when no length is sent.
                URLConnection conexion = url.openConnection();
                conexion.connect();

                int lenghtOfFile = conexion.getContentLength();

                try (InputStream input = new BufferedInputStream(url.openStream());
                     OutputStream output = new FileOutputStream(Functions.StorezipFileLocation)) {

                    // Copies in chunks of 1024 bytes.
                    byte data[] = new byte[1024];

                    long total = 0;

                    // total is a long, so total*100 cannot overflow int range. For example, 512 of
                    // 2048 bytes publishes "25". With no length known, no progress is published.
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        if (lenghtOfFile > 0)
                            publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                        output.write(data, 0, count);
                    }
                }
                result = "true";
            } catch (Exception e) {
                // Any error, including a failed write, marks the download false, so no unpacking
                // starts.
                result = "false";
            }
            return null;

        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);
            // The strings come only from doInBackground's integer percentages, so parseInt always
            // gets a whole number.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {

            mProgressDialog.dismiss();
            // An IOException from unzip is only logged, and the update stops there.
            if (result.equalsIgnoreCase("true")) {
                try {
                    unzip(context, aurl[1], aurl[2]);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
