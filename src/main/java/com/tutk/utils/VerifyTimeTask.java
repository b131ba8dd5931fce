/*
 * Posts a vendor name and the running app's package name to a fixed HTTPS endpoint off the main
 * thread, then hands the server's JSON answer to an OnCheckListener. doInBackground returns the
 * raw reply body, or an empty string when the request throws IOException or the status is not 200.
 * AsyncTask passes that string to onPostExecute on the main thread. onPostExecute reads endtime,
 * msg and code from it and calls the listener.
 */
package com.tutk.utils;

import android.app.Application;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyTimeTask extends AsyncTask<String, Void, String> {

    private final String tag = "TKCameraKeyTask";
    private String vendor;
    private OnCheckListener listener = null;

    /**
     * The timeout is applied to both connecting and reading, so each phase may wait up to 20
     * seconds.
     */
    private final int timeoutMillis = 20000;
    private final String host = "verify-server.example";

    public VerifyTimeTask(String _vendor, OnCheckListener _listener) {
        LogUtils.I(tag, "TKCameraKeyTask初始化");
        vendor = _vendor;
        listener = _listener;
    }

    @Override
    protected String doInBackground(String... url) {
        String u="https://" +
                host +
                "/api/verifytime/";
        StringBuilder code = new StringBuilder();

        HttpsURLConnection conn;
        try {
            URL reqURL = new URL(u);
            conn = (HttpsURLConnection) reqURL.openConnection();
            conn.setReadTimeout(timeoutMillis);
            conn.setConnectTimeout(timeoutMillis);
            conn.setRequestMethod("POST");
            conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Accepts a certificate only when the checked name equals host exactly and the
            // platform's default verifier also accepts it.
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return host.equals(s)
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                }
            });

            // When no Application is found, nothing is written and the POST goes out with an empty
            // body.
            Application app = currentApplication();
            if (app!=null){
                OutputStream output = conn.getOutputStream();
                StringBuilder data = new StringBuilder()
                        .append("vendor=").append(vendor)
                        .append("&pgkname=").append(app.getPackageName());
                output.write(data.toString().getBytes());
                output.flush();
                output.close();
            }
            //获取响应
            conn.connect();
            // Any other status leaves code empty, which onPostExecute then cannot parse as JSON.
            if (conn.getResponseCode() == 200) {
                //从流中读取响应信息
                InputStream inputStream = conn.getInputStream();
                // Reads the body in chunks of up to 1024 bytes until read returns -1, decoding
                // each chunk with the platform default charset.
                byte[] bytes = new byte[1024];
                int len;
                while ((len = inputStream.read(bytes)) != (-1)) {
                    code.append(new String(bytes, 0, len));
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return code.toString();
    }


    //doInBackground方法执行结束之后触发
    @Override
    protected void onPostExecute(String code) {
        LogUtils.I(tag, "response:" + code);
        // If the body is not a JSON object, including the empty string from a failed request, the
        // JSONException is caught below and the listener is not called.
        try {

            JSONObject mJSONObject = new JSONObject(code.toString());
            // Fields that are missing or null in the reply keep these defaults, so the listener
            // receives code -1, endtime -1 and msg null.
            long endtime=-1L;
            String msg = null;
            int res_code=-1;

            if (!mJSONObject.isNull("endtime")) {
                // endtime is read as text and then parsed as a long, so either "123" or 123 in the
                // reply gives 123L.
                endtime=Long.valueOf( mJSONObject.getString("endtime"));
            }
            if (!mJSONObject.isNull("msg")) {
                msg = mJSONObject.getString("msg");
            }
            if (!mJSONObject.isNull("code")) {
                res_code = mJSONObject.getInt("code");
            }
            if (listener!=null) {
                listener.result(res_code, endtime, msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 任务被取消后在主线程调用
     *
     * @param result The result reported by {@link #doInBackground(Object[])}.
     *
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    @Override
    protected void onCancelled(String result) {
        super.onCancelled(result);
    }
    /**
     * Gets the running Application through reflection on ActivityThread. Any reflection failure is
     * printed, and the method returns null.
     */
    private static Application currentApplication() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method getActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
            Object activityThread = getActivityThreadMethod.invoke(null);
            Method getApplicationMethod = activityThreadClass.getMethod("getApplication");
            return (Application) getApplicationMethod.invoke(activityThread);
        } catch (ClassNotFoundException
                | NoSuchMethodException
                | InvocationTargetException
                | IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }
    }
