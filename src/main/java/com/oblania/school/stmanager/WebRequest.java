/*
 * Sends one HTTP request with the map's entries as a UTF-8 form-encoded query, appended to the URL
 * for GET or written as the body for POST, and returns the whole response decoded as UTF-8. Any
 * exception on the way is logged and becomes a null result, so callers must check for null rather
 * than catch an exception.
 */
package com.oblania.school.stmanager;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls the school's web service: the parameters go form-encoded in UTF-8, by GET for methodtype 1
 * and by POST for any other.
 */
public class WebRequest {

    /**
     * Only this value selects GET; every other methodtype, 0 or 2 alike, takes the POST branch.
     */
    static final int GET = 1;

    /**
     * Returns the body of the answer, or null when no answer comes.
     */
    public String makeWebServiceCall(String url, int methodtype, HashMap<String, String> params) {
        try {
            StringBuilder query = new StringBuilder();
            // HashMap order is unspecified, so the pairs may go out in any order; {a="x y"} gives
            // a=x+y, and a null value is sent as an empty one.
            for (Map.Entry<String, String> p : params.entrySet()) {
                if (query.length() > 0)
                    query.append('&');
                query.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(methodtype == GET ? url + "?" + query : url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (methodtype != GET) {
                conn.setRequestMethod("POST");
                // setDoOutput must come before getOutputStream, which otherwise throws.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(query.toString().getBytes("UTF-8"));
                os.close();
            }
            // HttpURLConnection throws here on a 4xx or 5xx status, which ends in the null return
            // below.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            conn.disconnect();
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.e("WebRequest", "makeWebServiceCall", e);
            return null;
        }
    }
}
