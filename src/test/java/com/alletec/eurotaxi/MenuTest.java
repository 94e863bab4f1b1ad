/*
 * Exercises the main menu's jobs under Robolectric against Backend. Most tests start a registered
 * app with App.start(); registersOnFirstStart builds an unregistered one. Each test taps views,
 * then checks toasts, dialogs, started intents and the requests Backend.received recorded. click()
 * idles the main looper after performClick, so dialog button handlers have run before the next
 * check. askAndList confirms the call question and offered() reads the numbers dialog. consulta
 * places SummaryFragment for a category without tariff. Backend config changes are undone in
 * finally blocks.
 */
package com.alletec.eurotaxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static com.alletec.eurotaxi.Backend.until;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main menu's jobs: start, registration, calling the operator, report, banner, update check. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void startsToMainMenu() throws Exception {
        // Starts a registered app and checks the title, the version label, the four menu buttons
        // and the four toolbar items.
        ActivityController<MainActivity> controller = App.start();
        MainActivity activity = controller.get();
        String token = App.token();
        assertEquals("Eurotaxi", activity.getTitle().toString());
        assertEquals("Ver. 1.0", ((TextView) activity.findViewById(R.id.VerNumber)).getText().toString());
        for (int id : new int[]{R.id.buttonLocate, R.id.buttonReserve, R.id.buttonCall, R.id.buttonReport}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        for (int id : new int[]{R.id.action_fare, R.id.action_trips, R.id.action_reservation, R.id.action_rating}) {
            assertNotNull(menu.findItem(id));
        }
        // Received counts cover all clients, so the update check is proved by growth past this
        // count, not by an exact value.
        int updates = count("GetInfoUpdate");
        controller.pause().resume();
        // A resume sends each of these requests, and the first four must carry this test's token.
        until(() -> sent("GetPhoneList", "Token", token) && sent("GetCategorias", "Token", token)
                && sent("GetTopics", "Token", token) && sent("HasFareStarted", "Token", token)
                && count("GetInfoUpdate") > updates);
        // GetCategorias' reply is stored locally as three category rows.
        assertEquals(3, DBAdapter.getInstance().getAllCategories().getCount());
    }

    /** J2, and its error path: InsertClient refuses an empty phone. */
    @Test
    public void registersOnFirstStart() throws Exception {
        // Backend with no client for this app; App.launcher() starts the activity, which shows the
        // registration dialog.
        Backend.ready();
        Robolectric.buildActivity(MainActivity.class, App.launcher()).setup();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // An empty phone number, which InsertClient refuses.
        fill(refused, "Rui", "Rua 2", "", "rui@mail.example");
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(string(R.string.register_failed), ShadowToast.getTextOfLatestToast());
        // After the refusal a new registration dialog is showing, not the refused one, and no
        // token is stored.
        assertNotSame(refused, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("", App.token());

        // The random suffix makes the name unique, so Backend.last("InsertClient") is this
        // registration.
        String name = "Rui " + UUID.randomUUID();
        App.register(name, "Rua 2, Luanda", "+244923111111", "rui@mail.example");
        String token = App.token();
        assertEquals(0, Backend.fares(token).length()); // a token the stand-in knows
        JSONObject sent = Backend.last("InsertClient");
        assertEquals(name, sent.getString("Nome"));
        assertEquals("+244923111111", sent.getString("Telefone"));
        assertEquals("rui@mail.example", prefs().getString("email", ""));
        until(() -> sent("GetPhoneList", "Token", token) && sent("GetCategorias", "Token", token)
                && sent("GetTopics", "Token", token));
    }

    /** J9 from the menu and from the summary, and the phone list's empty and malformed replies. */
    @Test
    public void callsTheOperator() throws Exception {
        MainActivity activity = App.start().get();
        // Waits until GetPhoneList has filled the phoneList preference.
        Backend.waitFor(() -> !prefs().getString("phoneList", "").isEmpty());
        click(activity.findViewById(R.id.buttonCall));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        // A denied result only shows permission_denied. The granted result that follows offers the
        // two numbers.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(string(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("+244000000001", "+244000000002"), offered());
        // Item 1 calls the second number.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Uri.parse("tel:+244000000002"), called(activity).getData());

        // A malformed reply leaves the earlier numbers in use.
        activity.finishedGetPhoneList("{not a list");
        assertEquals(List.of("+244000000001", "+244000000002"), askAndList(activity.findViewById(R.id.buttonCall)));
        // An empty list gives the single number +244000000000, while the stored phoneList still
        // holds the earlier numbers.
        activity.finishedGetPhoneList("[]");
        assertEquals(List.of("+244000000000"), askAndList(activity.findViewById(R.id.buttonCall)));
        assertTrue(prefs().getString("phoneList", "").contains("+244000000002"));

        // The summary's call button, shown when GetFarePrice answers "Consulta" (a category without tariff).
        assertEquals(List.of("+244000000001", "+244000000002"), askAndList(consulta(activity)));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The restart intent targets MainActivity.
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK); // the old task cleared
        assertEquals(Uri.parse("tel:+244000000001"), called(activity).getData()); // started before the menu's restart
        assertTrue(activity.isFinishing());
    }

    /** The summary's call button without CALL_PHONE: the grant comes back to the summary, which calls and restarts the menu. */
    @Test
    public void summaryCallsOnceGranted() {
        MainActivity activity = App.start().get();
        Backend.waitFor(() -> !prefs().getString("phoneList", "").isEmpty());
        // The first tap, without CALL_PHONE, requests it.
        click(consulta(activity));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).grantPermissions(Manifest.permission.CALL_PHONE);
        // The grant result reaches the summary. Picking item 1 then calls +244000000002, finishes
        // the activity and restarts the menu.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Uri.parse("tel:+244000000002"), called(activity).getData());
    }

    /** Back on the menu asks whether to leave, and the activity stays. */
    @Test
    public void backOnTheMenuAsks() {
        MainActivity activity = App.start().get();
        // A full back press, down then up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.exittitle), shadowOf(ask).getTitle().toString());
        assertTrue(ask.isShowing());
        assertFalse(activity.isFinishing());
    }

    /** Opens the summary for a category without tariff: GetFarePrice answers "Consulta"; its call button, once shown. */
    private static View consulta(MainActivity activity) {
        // Category "3" is the one whose GetFarePrice reply is "Consulta", and the destination
        // completes the summary's arguments.
        Bundle args = place("Rua 1", -8.81, 13.23, "3");
        args.putString("destinationaddress", "Rua 2");
        args.putDouble("destinationlatitude", -8.84);
        args.putDouble("destinationlongitude", 13.29);
        Fragment summary = new SummaryFragment();
        summary.setArguments(args);
        // commitNow creates the fragment's view at once, so getView() is not null below.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, summary).commitNow();
        View call = summary.getView().findViewById(R.id.buttonCall);
        // The call button appears only after GetFarePrice answers, hence the wait.
        until(call::isShown);
        return call;
    }

    /** J10: the report is sent and thanked for; an empty one is refused by the server. */
    @Test
    public void reportsAProblem() throws Exception {
        MainActivity activity = App.start().get();
        click(activity.findViewById(R.id.buttonReport));
        EditText message = activity.findViewById(R.id.textMessage);
        View send = activity.findViewById(R.id.buttonSend);
        // An empty message is sent first; the server refuses it and error_ask_request_fare shows.
        click(send);
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(string(R.string.error_ask_request_fare), ShadowToast.getTextOfLatestToast());

        // The random suffix identifies this report in Backend.last("Report").
        String text = "O motorista não apareceu " + UUID.randomUUID();
        message.setText(text);
        click(send);
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertTrue(thanks.isShowing());
        JSONObject sent = Backend.last("Report");
        assertEquals(text, sent.getString("Message"));
        assertEquals(App.token(), sent.getString("Token"));
        // OK on the thanks dialog finishes the activity and starts MainActivity again.
        click(((androidx.appcompat.app.AlertDialog) thanks).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** J11: the feed's banner opens its page; an empty feed gives the generic banner. */
    @Test
    public void bannerOpensItsPage() throws Exception {
        ActivityController<MainActivity> controller = App.start();
        MainActivity activity = controller.get();
        ImageView image = activity.findViewById(R.id.image);
        // The touch is repeated until it starts PublicityViewer; the intent's url extra is the
        // feed item's page.
        Intent opened = touchUntilOpened(activity, image);
        assertEquals("http://www.company.example/", opened.getStringExtra("url"));
        until(() -> image.getDrawable() instanceof GifDrawable); // the feed's GIF, through Glide
        // The viewer built from that intent loads the same url in its WebView.
        PublicityViewer viewer = Robolectric.buildActivity(PublicityViewer.class, opened).setup().get();
        assertEquals("http://www.company.example/",
                shadowOf((WebView) viewer.findViewById(R.id.webViewPublicity)).getLastLoadedUrl());

        // commit() writes synchronously, so the resume's banner reload already sees this agent,
        // for which the feed has no items.
        prefs().edit().putString("agente", "NONE").commit(); // an agent the feed has no items for
        controller.pause().resume();
        until(() -> image.getDrawable() != null
                && shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.pub_generico_600x100);
        // The generic banner opens the address without the trailing slash.
        assertEquals("http://www.company.example", touchUntilOpened(activity, image).getStringExtra("url"));

        // The destination map runs its own banner from the feed.
        prefs().edit().remove("agente").commit();
        Fragment destination = new MapDestination();
        destination.setArguments(place("Rua 1", -8.81, 13.23, "1"));
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, destination).commitNow();
        ImageView banner = destination.getView().findViewById(R.id.image);
        until(() -> banner.getDrawable() instanceof GifDrawable);
        assertEquals("http://www.company.example/", touchUntilOpened(activity, banner).getStringExtra("url"));
    }

    /** J12: a newer version shows the dialog whose button opens the store page; none, no dialog. */
    @Test
    public void offersANewerVersion() throws Exception {
        ActivityController<MainActivity> controller = App.start();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        int updates = count("GetInfoUpdate");
        controller.pause().resume();
        until(() -> count("GetInfoUpdate") > updates);
        // One real second passes after the GetInfoUpdate request, with the version still 1.0, and
        // no dialog may appear in that time.
        long end = System.currentTimeMillis() + 1000;
        Backend.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog()); // no update dialog

        // With activity checking on, the shadow fails to start an intent that nothing resolves, so
        // the app must pick a resolvable one.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String store = "https://play.google.com/store/apps/details?id=com.alletec.eurotaxi";
        // Only the web page resolves here, so the update button opens it.
        resolvable(store);
        Backend.control("config", new JSONObject().put("LatestVersion", "9.9"));
        try {
            assertEquals(Uri.parse(store), update(controller).getData()); // no store app: the web page
            // Once the market: URI resolves too, the update button opens that instead.
            resolvable("market://details?id=com.alletec.eurotaxi");
            assertEquals(Uri.parse("market://details?id=com.alletec.eurotaxi"), update(controller).getData());
        } finally {
            Backend.control("config", new JSONObject().put("LatestVersion", "1.0"));
        }
    }

    /**
     * Each resume sends GetInfoUpdate. The helper waits for a new dialog, checks its title, taps
     * update and returns the ACTION_VIEW intent.
     */
    private static Intent update(ActivityController<MainActivity> controller) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        controller.pause().resume();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.update_title), shadowOf(dialog).getTitle().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    /**
     * Registers a ResolveInfo for ACTION_VIEW on exactly this URI, so that intent now resolves.
     */
    private static void resolvable(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store.example";
        info.activityInfo.name = "store.example.Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    /** The arguments the maps hand on: pickup, an immediate fare, the category. */
    private static Bundle place(String address, double latitude, double longitude, String category) {
        // dateTimeReserve is "" here, which makes this an immediate fare.
        Bundle args = new Bundle();
        args.putString("pickupaddress", address);
        args.putDouble("pickuplatitude", latitude);
        args.putDouble("pickuplongitude", longitude);
        args.putString("dateTimeReserve", "");
        args.putString("category", category);
        return args;
    }

    /**
     * Each try sends one ACTION_DOWN at (1, 1) and consumes the next started intent. The loop ends
     * at the first try that started an activity.
     */
    private static Intent touchUntilOpened(MainActivity activity, ImageView image) {
        Intent[] opened = new Intent[1];
        until(() -> {
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            opened[0] = shadowOf(activity).getNextStartedActivity();
            return opened[0] != null;
        });
        assertEquals(PublicityViewer.class.getName(), opened[0].getComponent().getClassName());
        return opened[0];
    }

    /** Clicks a call button with CALL_PHONE granted, confirms, and returns the numbers listed. */
    private static List<String> askAndList(View callButton) {
        // Expects CALL_PHONE to be granted already, so the tap asks call_question directly, and
        // confirming it opens the numbers dialog.
        click(callButton);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.call_question), shadowOf(ask).getMessage().toString());
        click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        return offered();
    }

    /**
     * Reads the latest dialog's list adapter, casting each item to String, and checks the
     * select_phone_title title.
     */
    private static List<String> offered() {
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.select_phone_title), shadowOf(list).getTitle().toString());
        ListAdapter adapter = list.getListView().getAdapter();
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            numbers.add((String) adapter.getItem(i));
        }
        return numbers;
    }

    private static Intent called(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        return intent;
    }

    private static void fill(AlertDialog dialog, String name, String address, String phone, String email) {
        ((EditText) dialog.findViewById(R.id.registerName)).setText(name);
        ((EditText) dialog.findViewById(R.id.registerAddress)).setText(address);
        ((EditText) dialog.findViewById(R.id.registerPhone)).setText(phone);
        ((EditText) dialog.findViewById(R.id.registerEmail)).setText(email);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** A tap: dialog buttons hand their clicks on through the main looper. */
    static void click(View view) {
        // The assertion requires that a click listener handled the tap.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Whether the stand-in received a request for the task holding all these key, value pairs. */
    static boolean sent(String task, String... pairs) {
        try {
            JSONArray all = Backend.received(task);
            for (int i = 0; i < all.length(); i++) {
                boolean match = true;
                for (int k = 0; k < pairs.length; k += 2) {
                    match &= pairs[k + 1].equals(all.getJSONObject(i).optString(pairs[k]));
                }
                if (match) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Counts requests from every client, not only this one's token.
     */
    static int count(String task) {
        try {
            return Backend.received(task).length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
