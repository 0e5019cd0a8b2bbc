/*
 * Holds the account session and the tunnel state that MainActivity polls every 500 ms. Account
 * calls and disconnects run on a background thread with busy set; their outcome lands in the
 * fields, and anything that went wrong in message. TunnelService reports the tunnel's progress here.
 */
package com.lansara.client;

import android.content.Context;
import android.content.Intent;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import org.json.JSONException;
import org.json.JSONObject;

final class Controller {
    private interface Job { void run() throws Exception; }

    private final Context context;
    /** The account service's address; its VPN endpoint is UDP at the same host and port. */
    final String service;
    volatile boolean signedIn, busy, up, access, locationAvailable;
    volatile String message = "", status = "Disconnected", username = "", plan = "", accountStatus = "", expiry = "", devices = "";
    volatile String token;
    volatile TunnelService.Connection tunnel;

    Controller(Context context) { this.context = context; service = context.getString(R.string.account_service); }

    void login(String user, String secret) {
        background(() -> {
            JSONObject answer = call("/login", "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(secret, "UTF-8"));
            token = answer.getString("token"); username = user; show(answer); signedIn = true;
        });
    }

    void refresh() { background(() -> show(call("/account", null))); }

    /** Takes the tunnel down; with signOut it then forgets the session too. */
    void disconnect(boolean signOut) {
        background(() -> {
            TunnelService.Connection open = tunnel;
            if (open != null) open.close();
            ended("");
            if (signOut) signOut();
        });
    }

    void connect() { busy = true; status = "Connecting…"; message = ""; context.startService(new Intent(context, TunnelService.class)); }

    void connected() { up = true; status = "Connected"; busy = false; }

    void ended(String why) { tunnel = null; up = false; status = "Disconnected"; message = why; busy = false; }

    private void signOut() { token = null; signedIn = false; }

    private void background(Job job) {
        busy = true; message = "";
        new Thread(() -> {
            try { job.run(); }
            catch (IOException e) { message = "The account service did not answer."; }
            catch (Exception e) { message = e.getMessage(); }
            finally { busy = false; }
        }).start();
    }

    /** POSTs the form when there is one, else GETs with the session's token. */
    private JSONObject call(String path, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(service + path).openConnection();
        http.setConnectTimeout(5000); http.setReadTimeout(5000);
        if (form == null) http.setRequestProperty("Authorization", "Bearer " + token);
        else { http.setDoOutput(true); http.getOutputStream().write(form.getBytes("UTF-8")); }
        int code = http.getResponseCode();
        InputStream body = code < 400 ? http.getInputStream() : http.getErrorStream();
        JSONObject answer = new JSONObject(new Scanner(body, "UTF-8").useDelimiter("\\A").next());
        if (code == 401 && form == null) { signOut(); throw new Exception("Your session has ended. Sign in again."); }
        if (code != 200) throw new Exception(answer.optString("error", "The account service failed (" + code + ")."));
        return answer;
    }

    private void show(JSONObject account) throws JSONException {
        plan = account.getString("plan"); accountStatus = account.getString("status"); expiry = account.getString("expiry");
        devices = account.getString("devices"); access = account.getBoolean("access"); locationAvailable = account.getBoolean("locationAvailable");
    }
}
