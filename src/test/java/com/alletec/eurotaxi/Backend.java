package com.alletec.eurotaxi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test side of the backend stand-in: its dispatch control (the driver's side of a fare) and what it
 * received, plus waiting on the main looper while the app's tasks talk to it.
 */
public final class Backend {
    private static final String CONTROL = "http://localhost:8089/dispatch/";

    private Backend() {
    }

    /** Runs the main looper until the condition holds; the tasks' network work runs on their own threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits as waitFor does, also moving the main looper's clock, so the app's postDelayed work runs too. */
    public static void until(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Waits until the stand-in, started by the build in the background, answers. */
    public static void ready() {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                call("GET", "received?task=none", null);
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("backend stand-in not running", e);
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw new AssertionError(ie);
                }
            }
        }
    }

    public static JSONArray received(String task) throws Exception {
        return new JSONArray(call("GET", "received?task=" + task, null));
    }

    /** The newest request body the stand-in received for a task, or null. */
    public static JSONObject last(String task) throws Exception {
        JSONArray all = received(task);
        return all.length() == 0 ? null : all.getJSONObject(all.length() - 1);
    }

    public static JSONArray fares(String token) throws Exception {
        return new JSONArray(call("GET", "fares?token=" + token, null));
    }

    public static String control(String action, JSONObject body) throws Exception {
        return call("POST", action, body.toString());
    }

    private static String call(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(CONTROL + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(2000);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
