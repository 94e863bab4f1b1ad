package com.alletec.eurotaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the launcher does and, on the first start, registers the client through the
 * registration dialog, as a user would.
 */
public final class App {
    private App() {
    }

    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /** Activities started here; their timers would otherwise poll on into later tests. */
    private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

    public static ActivityController<MainActivity> start(Intent intent) {
        Backend.ready();
        leave();
        // The app keeps its database adapter in statics, which outlive each test's application.
        try {
            java.lang.reflect.Field instance = DBAdapter.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        DBAdapter.dbOpen = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        if (token().isEmpty()) {
            register("Ana Silva", "Rua 1, Luanda", "+244923000000", "ana@mail.example");
        }
        started.add(controller);
        return controller;
    }

    /** Pauses every started activity still resumed, which stops its timers. */
    public static void leave() {
        for (ActivityController<MainActivity> controller : started) {
            if (controller.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                controller.pause();
            }
        }
        started.clear();
    }

    public static ActivityController<MainActivity> start() {
        return start(launcher());
    }

    /** Fills the first-start dialog and waits for InsertClient's answer. */
    public static void register(String name, String address, String phone, String email) {
        Dialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && shown.findViewById(R.id.registerName) != null) {
                dialog = shown;
            }
        }
        ((EditText) dialog.findViewById(R.id.registerName)).setText(name);
        ((EditText) dialog.findViewById(R.id.registerAddress)).setText(address);
        ((EditText) dialog.findViewById(R.id.registerPhone)).setText(phone);
        ((EditText) dialog.findViewById(R.id.registerEmail)).setText(email);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> !token().isEmpty());
    }

    public static String token() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("token", "");
    }
}
