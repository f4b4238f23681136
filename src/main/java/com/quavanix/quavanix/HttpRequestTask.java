/*
 * Downloads text from a URL on a background thread and hands it to an optional listener on the
 * main thread: doInBackground calls downloadContent, and onPostExecute passes its string, or null
 * on failure, to deliverResult.
 */
package com.quavanix.quavanix;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpRequestTask extends AsyncTask<String,Void,String> {
    /**
     * Pass information back to the main thread.
     */
    public interface ResultListener {
        void onResult(String result);

    }

    private ResultListener listener;

    /**
     * Only myurl[0] is read. Lines are joined with no separator, so line breaks are dropped. Any
     * exception, including an empty argument array, a bad URL or a failed connection or read, is
     * printed and yields null.
     */
    protected String downloadContent(String... myurl) {
        HttpURLConnection con;
        try {

            URL url = new URL(myurl[0]);
            // The connection is wrapped by Firebase Performance so the request is measured. The
            // cast means a non-HTTP scheme throws here and is caught below.
            con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            try {
                // Read the response
                InputStream in = new BufferedInputStream(con.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder builder = new StringBuilder();
                String line;
                while ( (line = reader.readLine()) != null) {
                    builder.append(line);
                }


                // Use result on main thread
                return builder.toString();

            } finally {
                // Runs whether reading finishes or throws, before the outer catch sees the
                // exception.
                con.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Given a result from an HTTP transport, transfer that result to the
     * listener.
     */
    protected void deliverResult(String result) {
        // A null listener is allowed; the result is still logged.
        if (this.listener != null) {
            this.listener.onResult(result);
        }

        Log.d("MyHttpRequestTask","Resultado: " + result);
    }

    /**
     * Constructor for HttpRequestTask
     */
    public HttpRequestTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... myurl) {
        return downloadContent(myurl);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }
}
