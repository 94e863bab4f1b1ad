/*
 * Runs each web-service task the way its callers start it, against the Backend test server from a
 * started MainActivity, and checks three things: the status the task hands its delegate, what it
 * stores in the default preferences and DBAdapter tables, and the body Backend recorded. Every
 * task helper creates a Done, wires the task's delegate to fill it, starts the task and blocks
 * until the delegate fires. The setup step waits for the start-up requests to answer, then leaves
 * the menu so its polling does not interleave with the tasks. The refusal and outage tests take a
 * snapshot of stored state before and after a run of every task and require it unchanged.
 */
package com.alletec.eurotaxi.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.alletec.eurotaxi.App;
import com.alletec.eurotaxi.Backend;
import com.alletec.eurotaxi.DBAdapter;
import com.alletec.eurotaxi.MainActivity;
import com.alletec.eurotaxi.MyApplication;
import com.alletec.eurotaxi.Utils;
import com.alletec.eurotaxi.interfaces.NvTaxiFareInterface;
import com.alletec.eurotaxi.objects.NVPublicityItem;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each web-service task, run as its callers run it against the backend stand-in: the status it
 * hands its delegate, what it stores (preferences and the DBAdapter tables) and what it sent.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {
    /**
     * These pickup coordinates are shared by insertFare, farePrice and populate. GetFarePrice
     * sends the latitude back as this same string, while InsertFareV2 sends it as a number.
     */
    private static final String PICKUP_LAT = "-8.8383", PICKUP_LNG = "13.2344";

    private MainActivity activity;
    private SharedPreferences prefs;
    private String token;

    @Before
    public void start() {
        // Every test starts from a fresh app launch. The token is the one issued when that launch
        // registered the client.
        activity = App.start().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        token = App.token();
        // the start-up requests made after registration have answered
        Backend.waitFor(() -> !prefs.getString("phoneList", "").isEmpty()
                && !prefs.getString("lastupdatedCategorias", "").isEmpty());
        // the menu's own fare poll stops (a tick already posted runs now, before any fare exists),
        // so only the tasks run here talk to the stand-in
        App.leave();
        // Advancing the main looper by one second of its clock runs whatever it had already
        // scheduled inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void fareIsStoredAsTheDispatchMovesIt() throws Exception {
        // registering again with the issued token: the server keeps the client, the task stores its Token
        prefs.edit().remove("token").commit();
        // The stored token is removed first, so the next assertion proves that this task wrote it
        // back.
        assertEquals("Ok", insertClient(token, "Rui Costa"));
        assertEquals(token, prefs.getString("token", ""));
        assertEquals("Rui Costa", sent("InsertClient", token).getString("Nome"));

        // An empty reservation time makes an immediate fare. Nothing is sent under
        // DataHoraReserva, and the server keeps IsReserva as "false".
        assertEquals("Ok", insertFare(token, ""));
        String id = prefs.getString("farecreatedid", "");
        JSONObject asked = sent("InsertFareV2", token);
        assertEquals(-8.8383, asked.get("LatitudeRecolha"));
        // The same string arguments arrive typed differently: the passenger count is sent as the
        // string "2", while the category is sent as the integer 1.
        assertEquals("2", asked.get("NumeroPassageiros"));
        assertEquals(1, asked.get("Categoria"));
        assertFalse(asked.has("DataHoraReserva"));
        JSONObject held = Backend.fares(token).getJSONObject(0);
        assertEquals(id, held.getString("Codigo"));
        assertEquals("false", held.getString("IsReserva"));

        // the first poll sends no LastUpdated and stores the new fare
        assertEquals("Ok", hasFareStarted(token));
        assertTrue(sent("HasFareStarted", token).isNull("LastUpdated"));
        // Each row reads fareid|state|pickup|current latitude. The empty last field means no
        // driver position has been stored yet.
        assertEquals(Arrays.asList(id + "|pendente|Rua A, Luanda|"), fares());
        String stamp = prefs.getString("lastupdated", "");
        assertEquals("pendente", prefs.getString("farestate", ""));

        // These control calls move the fare on the server: first a driver is assigned, then the
        // fare is started. The next poll has to pick up both changes.
        control("assign", "FareId", id, "Name", "João Neto", "Contact", "+244923222222", "Marca", "Toyota",
                "Modelo", "Corolla", "Matricula", "LD-12-34-AB", "Latitude", -8.82, "Longitude", 13.24);
        control("state", "FareId", id, "State", "iniciada");
        // the next poll sends back the stored LastUpdated and updates the same row
        assertEquals("Ok", hasFareStarted(token));
        assertEquals(stamp, sent("HasFareStarted", token).getString("LastUpdated"));
        assertEquals(Arrays.asList(id + "|iniciada|Rua A, Luanda|"), fares());
        assertEquals(Arrays.asList("João Neto|Toyota|LD-12-34-AB"),
                rows(DBAdapter::getAllFares, "name", "brand", "licenceplate"));
        // The stamp changes because the server answered with data newer than the one the poll
        // sent.
        assertNotEquals(stamp, prefs.getString("lastupdated", ""));

        assertEquals("Ok", driverPosition(token, id));
        assertEquals(Arrays.asList(id + "|iniciada|Rua A, Luanda|-8.82"), fares());
        assertEquals("-8.82", prefs.getString("driverlatitude", ""));

        // a closed fare: only its state is stored, the last position stays
        control("state", "FareId", id, "State", "concluida");
        assertEquals("FareClosed", driverPosition(token, id));
        assertEquals("concluida", prefs.getString("farestate", ""));
        assertEquals("-8.82", prefs.getString("driverlatitude", ""));
        assertEquals("Ok", hasFareStarted(token));
        // The first poll after closing still answers Ok and writes concluida into the fare row.
        // Once that has happened, the next poll gets NoFare.
        assertEquals("NoFare", hasFareStarted(token));
        assertEquals(Arrays.asList(id + "|concluida|Rua A, Luanda|-8.82"), fares());

        // The reservation is 86400000 ms, one day, ahead. The pattern fixes the seconds at 00, so
        // the string the server echoes matches this one exactly.
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:00", Locale.US)
                .format(new Date(System.currentTimeMillis() + 86400000L));
        assertEquals("Ok", insertFare(token, when));
        String reservation = prefs.getString("farecreatedid", "");
        assertEquals(when, sent("InsertFareV2", token).getString("DataHoraReserva"));

        // the trips list mirrors the server's, newest first
        assertEquals("Ok", currentFares(token));
        assertTrue(sent("GetCurrentFares", token).isNull("LastUpdated"));
        // The reservation was created later, so it comes first. It has no driver yet, so its name
        // is empty; the closed fare has no reservation date.
        assertEquals(Arrays.asList(reservation + "|pendente|true|" + when + "|",
                id + "|concluida|false||João Neto"),
                rows(DBAdapter::getAllCurrentFares, "fareid", "farestate", "isreservation", "datereservation", "name"));
    }

    @Test
    public void priceFeesPaymentsAndCategoriesAreStored() throws Exception {
        // no category: the first one's tariff, its base price for no distance
        assertEquals("Ok", farePrice(token, PICKUP_LAT, PICKUP_LNG, ""));
        assertEquals("500.0", prefs.getString("price", ""));
        assertEquals("AOA", prefs.getString("currency", ""));
        JSONObject asked = sent("GetFarePrice", token);
        assertEquals(PICKUP_LAT, asked.get("LatitudeRecolha"));
        assertFalse(asked.has("Categoria"));
        // Category 2 over a real distance must cost more than the no-distance base price but stay
        // under 2000.
        assertEquals("Ok", farePrice(token, "-8.8147", "13.2302", "2"));
        assertEquals(2, sent("GetFarePrice", token).get("Categoria"));
        double price = Double.parseDouble(prefs.getString("price", ""));
        assertTrue(price > 1000 && price < 2000);
        // a category without a tariff: "Consulta", no price stored
        assertNull(farePrice(token, "-8.8147", "13.2302", "3"));
        assertEquals(price, Double.parseDouble(prefs.getString("price", "")), 0);

        // fees and payment methods replace their tables on every answer
        for (int i = 0; i < 2; i++) {
            assertEquals("Ok", fees(token));
            assertEquals("Ok", paymentMethods(token));
        }
        assertEquals(Arrays.asList("Bagagem|200|AOA", "Espera (por hora)|1500|AOA"),
                rows(DBAdapter::getAllFees, "name", "price", "currency"));
        assertEquals(Arrays.asList("Dinheiro|1", "Multicaixa|2"), rows(DBAdapter::getAllPayments, "name", "code"));

        // categories: the stored stamp is sent; an unchanged list keeps the table, a new one replaces it
        List<String> categories = Arrays.asList("1|Normal", "2|Executivo", "3|Carrinha");
        String stamp = prefs.getString("lastupdatedCategorias", "");
        assertEquals(categories, rows(DBAdapter::getAllCategories, "code", "name"));
        assertEquals("Ok", categorias(token));
        assertEquals(stamp, sent("GetCategorias", token).getString("LastUpdated"));
        assertEquals(categories, rows(DBAdapter::getAllCategories, "code", "name"));
        prefs.edit().remove("lastupdatedCategorias").commit();
        // rows runs the clearing inside its open/close pair; the cursor it returns only serves to
        // satisfy the query signature.
        rows(db -> {
            db.clearTableCategories();
            return db.getAllCategories();
        });
        assertEquals("Ok", categorias(token));
        assertTrue(sent("GetCategorias", token).isNull("LastUpdated"));
        assertEquals(categories, rows(DBAdapter::getAllCategories, "code", "name"));
        // The server's list has not changed, so refilling the table from scratch stores the same
        // stamp as before.
        assertEquals(stamp, prefs.getString("lastupdatedCategorias", ""));
    }

    @Test
    public void smallTasksHandOnWhatTheServerAnswers() throws Exception {
        // Unsubscribing first makes the later check show that the task subscribed the device
        // again.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("geral");
        Done topics = topics(token);
        assertEquals("Ok", topics.value);
        // The delegate receives the topic list as a JSON array string beside the status, and the
        // helper keeps it in extra.
        assertEquals("[\"geral\",\"android\"]", topics.extra);
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("geral"));
        assertEquals("Android", sent("GetTopics", token).getString("App"));

        assertEquals("Ok", report(token, "O motorista não apareceu"));
        assertEquals("O motorista não apareceu", sent("Report", token).getString("Message"));

        Done logged = logCampaign(token, "RECEIVED", "42");
        assertEquals("Ok", logged.value);
        // The campaign id sent comes back to the delegate alongside the status.
        assertEquals("42", logged.extra);
        assertEquals("MARKETING", sent("LogCampaign", token).getString("Tipo"));
        assertEquals("Ok", actionCampaign(token, "OPENED", "42"));
        assertEquals("OPENED", sent("ActionCampaign", token).getString("Action"));

        assertEquals("[\"+244000000001\",\"+244000000002\"]", phoneList(token));

        // these two hand on the server's word, refusals included
        assertEquals("Ok", registarToken(token, "push-" + token));
        assertEquals("push-" + token, sent("RegistarTokenCliente", token).getString("TokenPush"));
        // An empty push token is refused, and the task passes the server's InvalidRequest on
        // unchanged.
        assertEquals("InvalidRequest", registarToken(token, ""));
        insertFare(token, "");
        String id = prefs.getString("farecreatedid", "");
        // Rating is refused while the fare is still open, then accepted once it is concluded, then
        // refused on a second attempt for the same fare.
        assertEquals("FareNotConcluded", rating(token, "4.5", id));
        control("assign", "FareId", id, "Name", "João Neto");
        control("state", "FareId", id, "State", "concluida");
        assertEquals("Ok", rating(token, "4.5", id));
        assertEquals("4.5", sent("Rating", token).getString("Rating"));
        assertEquals("AlreadyRated", rating(token, "5.0", id));

        // the update check compares the version sent with the latest one
        Done older = infoUpdate("0.9");
        // An older version yields 1 together with the latest version as value. Sending that latest
        // version back yields 0.
        assertEquals(1, older.number);
        assertEquals(0, infoUpdate(older.value).number);

        List<NVPublicityItem> banners = publicity();
        assertEquals(1, banners.size());
        assertEquals("http://www.company.example/", banners.get(0).getUrl());
        // The banner's language is the device language in upper case, for example "PT" under a
        // Portuguese locale.
        assertEquals(Locale.getDefault().getLanguage().toUpperCase(), banners.get(0).getLanguage());
    }

    @Test
    public void refusedRequestsStoreNothing() throws Exception {
        String id = populate();
        String before = stored();
        // A TreeMap keeps the keys sorted, so a failure prints both maps in the same order. Only
        // the three tasks named below pass a refusal on; all others report null.
        Map<String, String> expected = new TreeMap<>(everyTaskNull());
        expected.put("GetDriverPosition", "InvalidToken");
        expected.put("RegistarTokenCliente", "InvalidToken");
        expected.put("Rating", "InvalidToken");
        // The empty name goes with the unknown token. The token preference must still hold the
        // issued token afterwards, even though InsertClient was called with another one.
        assertEquals(expected, everyTask("no-such-token", "", id));
        assertEquals(before, stored());
        assertEquals(token, prefs.getString("token", ""));
    }

    @Test
    public void unreachableServerGivesNullAndStoresNothing() throws Exception {
        String id = populate();
        String before = stored();
        Map<String, String> got;
        Done update;
        // Outage is switched off in finally, so a failing task cannot leave Backend unreachable
        // for later tests that share it.
        Backend.control("config", new JSONObject().put("Outage", true));
        try {
            got = everyTask(token, "Rui Costa", id);
            update = infoUpdate("0.9");
        } finally {
            Backend.control("config", new JSONObject().put("Outage", false));
        }
        // Under the outage, the three tasks that pass on refusals give null as well.
        assertEquals(everyTaskNull(), got);
        assertNull(update.value);
        assertEquals(0, update.number);
        assertEquals(before, stored());
    }

    /** Fills every table and the fare preferences through the tasks; returns the fare's id. */
    private String populate() throws Exception {
        insertFare(token, "");
        String id = prefs.getString("farecreatedid", "");
        // A driver with a position is needed so that driverPosition answers Ok and fills the
        // fare's current latitude.
        control("assign", "FareId", id, "Name", "João Neto", "Latitude", -8.82, "Longitude", 13.24);
        assertEquals("Ok", hasFareStarted(token));
        assertEquals("Ok", driverPosition(token, id));
        assertEquals("Ok", currentFares(token));
        assertEquals("Ok", farePrice(token, PICKUP_LAT, PICKUP_LNG, "1"));
        assertEquals("Ok", fees(token));
        assertEquals("Ok", paymentMethods(token));
        return id;
    }

    private Map<String, String> everyTask(String token, String name, String fareId) {
        // The tasks run one after another, each keyed by its request name. For tasks with two
        // results the results are joined with "/", so a missing pair reads "null/null".
        Map<String, String> m = new TreeMap<>();
        m.put("InsertClient", insertClient(token, name));
        m.put("InsertFareV2", insertFare(token, ""));
        m.put("HasFareStarted", hasFareStarted(token));
        m.put("GetDriverPosition", driverPosition(token, fareId));
        m.put("GetCurrentFares", currentFares(token));
        m.put("GetFarePrice", farePrice(token, "-8.8147", "13.2302", "2"));
        m.put("GetFees", fees(token));
        m.put("GetPaymentMethods", paymentMethods(token));
        m.put("GetCategorias", categorias(token));
        Done topics = topics(token);
        m.put("GetTopics", topics.value + "/" + topics.extra);
        m.put("Report", report(token, "Sem resposta"));
        m.put("ActionCampaign", actionCampaign(token, "OPENED", "7"));
        Done logged = logCampaign(token, "RECEIVED", "7");
        m.put("LogCampaign", logged.value + "/" + logged.extra);
        m.put("GetPhoneList", phoneList(token));
        m.put("RegistarTokenCliente", registarToken(token, "push-x"));
        m.put("Rating", rating(token, "4.0", fareId));
        return m;
    }

    /**
     * There are fourteen plain null statuses plus the two joined pairs, which matches the sixteen
     * entries everyTask fills.
     */
    private static Map<String, String> everyTaskNull() {
        Map<String, String> m = new TreeMap<>();
        for (String task : Arrays.asList("InsertClient", "InsertFareV2", "HasFareStarted", "GetDriverPosition",
                "GetCurrentFares", "GetFarePrice", "GetFees", "GetPaymentMethods", "GetCategorias", "Report",
                "ActionCampaign", "GetPhoneList", "RegistarTokenCliente", "Rating")) {
            m.put(task, null);
        }
        m.put("GetTopics", "null/null");
        m.put("LogCampaign", "null/null");
        return m;
    }

    /** The preferences and every table the tasks write. */
    private String stored() {
        // The snapshot covers every preference sorted by key, plus chosen columns of each table.
        // Any write a task makes to those shows up as a difference.
        return new TreeMap<>(prefs.getAll()) + "\n" + fares()
                + rows(DBAdapter::getAllFares, "name", "currentlatitude", "lastupdated")
                + rows(DBAdapter::getAllCurrentFares, "fareid", "farestate", "name")
                + rows(DBAdapter::getAllFees, "name", "price") + rows(DBAdapter::getAllPayments, "name", "code")
                + rows(DBAdapter::getAllCategories, "code", "name");
    }

    // The tasks, each started as its caller starts it; each returns what reached the delegate.

    /** What a task handed its delegate. */
    private static final class Done {
        /**
         * done is volatile and is written last in set. A waiter that sees it true therefore also
         * sees value, extra and number, which the delegates assign before calling set.
         */
        volatile boolean done;
        String value, extra;
        int number;

        void set(String value) {
            this.value = value;
            done = true;
        }
    }

    private static Done await(Done d) {
        // The wait continues until the task's delegate has fired.
        Backend.waitFor(() -> d.done);
        return d;
    }

    private static NvTaxiFareInterface fareDelegate(Done d) {
        // Both the insert-fare and the price task use this interface. Each task calls only its own
        // method, and both methods fill the same Done.
        return new NvTaxiFareInterface() {
            public void finishedInsertFare(String output) {
                d.set(output);
            }

            public void finishedGetFarePrice(String output) {
                d.set(output);
            }
        };
    }

    private String version() {
        return Utils.getVersion(activity);
    }

    private String insertClient(String token, String name) {
        Done d = new Done();
        NvTaxiInsertClient task = new NvTaxiInsertClient(activity, true);
        task.delegateInsertClient = d::set;
        task.execute(token, name, "Rua 2, Luanda", "+244923111111", "rui@mail.example");
        return await(d).value;
    }

    private String insertFare(String token, String when) {
        Done d = new Done();
        NvTaxiInsertFare task = new NvTaxiInsertFare(activity);
        task.delegateInsertFare = fareDelegate(d);
        task.execute(token, "Rua A, Luanda", PICKUP_LAT, PICKUP_LNG, "Rua B, Luanda", "-8.8147", "13.2302", "",
                "2", "1", version(), when, "1");
        return await(d).value;
    }

    private String farePrice(String token, String lat, String lng, String category) {
        Done d = new Done();
        NvTaxiGetFarePrice task = new NvTaxiGetFarePrice(activity);
        task.delegateGetFarePrice = fareDelegate(d);
        task.execute(token, PICKUP_LAT, PICKUP_LNG, lat, lng, category);
        return await(d).value;
    }

    private String hasFareStarted(String token) {
        Done d = new Done();
        NvTaxiHasFareStarted task = new NvTaxiHasFareStarted(activity);
        task.delegateHasFareStarted = d::set;
        task.execute(token);
        return await(d).value;
    }

    private String driverPosition(String token, String fareId) {
        Done d = new Done();
        NvTaxiGetDriverPosition task = new NvTaxiGetDriverPosition(activity);
        task.delegateGetDriverPosition = d::set;
        task.execute(token, fareId);
        return await(d).value;
    }

    private String currentFares(String token) {
        Done d = new Done();
        NvTaxiGetCurrentFares task = new NvTaxiGetCurrentFares(activity);
        task.delegateGetCurrentFares = d::set;
        task.execute(token);
        return await(d).value;
    }

    private String fees(String token) {
        Done d = new Done();
        NvTaxiGetFees task = new NvTaxiGetFees(activity);
        task.delegateGetFees = d::set;
        task.execute(token);
        return await(d).value;
    }

    private String paymentMethods(String token) {
        Done d = new Done();
        NvTaxiGetPaymentMethods task = new NvTaxiGetPaymentMethods(activity);
        task.delegateGetPaymentMethods = d::set;
        task.execute(token);
        return await(d).value;
    }

    private String categorias(String token) {
        Done d = new Done();
        NvTaxiGetCategorias task = new NvTaxiGetCategorias(activity);
        task.delegateGetCategorias = d::set;
        task.execute(token);
        return await(d).value;
    }

    private String phoneList(String token) {
        Done d = new Done();
        NvTaxiGetPhoneList task = new NvTaxiGetPhoneList(activity);
        task.delegateGetPhoneList = d::set;
        task.execute(token);
        return await(d).value;
    }

    private Done topics(String token) {
        Done d = new Done();
        NvTaxiGetTopics task = new NvTaxiGetTopics(activity);
        task.delegateGetTopics = (topics, result) -> {
            d.extra = topics;
            d.set(result);
        };
        // This task, like the other executor-started ones below, runs on the thread pool as its
        // callers start it, rather than through execute.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token, version(), "Android", Utils.getImei(activity));
        return await(d);
    }

    private String report(String token, String message) {
        Done d = new Done();
        NvTaxiReport task = new NvTaxiReport(activity);
        task.delegateReport = d::set;
        task.execute(token, message, version());
        return await(d).value;
    }

    private Done logCampaign(String token, String action, String id) {
        Done d = new Done();
        // This task is given the application context instead of the activity, matching how it is
        // started on campaign delivery.
        NvTaxiSendLogCampaign task = new NvTaxiSendLogCampaign(MyApplication.getAppContext());
        task.delegateLogCampaign = (ids, output) -> {
            d.extra = ids;
            d.set(output);
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token, version(), "Android", "", action, id, "MARKETING");
        return await(d);
    }

    private String actionCampaign(String token, String action, String id) {
        Done d = new Done();
        NvTaxiActionCampaign task = new NvTaxiActionCampaign(activity);
        task.delegateActionCampaign = d::set;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                token, version(), "Android", Utils.getImei(activity), action, id, "MARKETING");
        return await(d).value;
    }

    private String registarToken(String token, String push) {
        Done d = new Done();
        NvTaxiRegistarTokenCliente task = new NvTaxiRegistarTokenCliente(activity);
        task.delegateRegistarTokenCliente = d::set;
        task.execute(token, push, version());
        return await(d).value;
    }

    private String rating(String token, String stars, String fareId) {
        Done d = new Done();
        NvTaxiRating task = new NvTaxiRating(activity);
        task.delegateRating = d::set;
        task.execute(token, stars, version(), fareId);
        return await(d).value;
    }

    private Done infoUpdate(String version) {
        Done d = new Done();
        GetInfoUpdate task = new GetInfoUpdate(activity);
        task.delegateUpdate = (latest, result) -> {
            d.number = result;
            d.set(latest);
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, version, "EUROSTRAL", "Ana Silva", Utils.getImei(activity), Utils.getDeviceName(),
                Utils.getAndroidVersion());
        return await(d);
    }

    private List<NVPublicityItem> publicity() {
        List<List<NVPublicityItem>> got = new ArrayList<>();
        NVPublicity task = new NVPublicity();
        // The delegate adds the banner list to got. The wait ends on the first list, and that list
        // is returned.
        task.delegate = got::add;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Backend.waitFor(() -> !got.isEmpty());
        return got.get(0);
    }

    // What the stand-in received and what the app stored.

    /** The newest body this client sent for a task (other runs share the stand-in). */
    private static JSONObject sent(String task, String token) throws Exception {
        JSONArray all = Backend.received(task);
        // The search runs from newest to oldest and skips bodies carrying another Token. It throws
        // an AssertionError if this client sent nothing for the task.
        for (int i = all.length() - 1; i >= 0; i--) {
            if (token.equals(all.getJSONObject(i).optString("Token"))) {
                return all.getJSONObject(i);
            }
        }
        throw new AssertionError("nothing sent to " + task);
    }

    private static void control(String action, Object... pairs) throws Exception {
        JSONObject body = new JSONObject();
        // The pairs alternate key and value, and each key must be a String. The server must answer
        // exactly {"Status":"Ok"}.
        for (int i = 0; i < pairs.length; i += 2) {
            body.put((String) pairs[i], pairs[i + 1]);
        }
        assertEquals("{\"Status\":\"Ok\"}", Backend.control(action, body));
    }

    private List<String> fares() {
        return rows(DBAdapter::getAllFares, "fareid", "farestate", "pickupplace", "currentlatitude");
    }

    /** The rows of a DBAdapter query, each as its columns' values joined by "|". */
    private List<String> rows(Function<DBAdapter, Cursor> query, String... columns) {
        // Every call initialises and opens the shared DBAdapter and closes it in finally. The
        // cursor is closed first, by try-with-resources.
        DBAdapter.initializeInstance(activity);
        DBAdapter db = DBAdapter.getInstance();
        db.openDatabase();
        List<String> rows = new ArrayList<>();
        try (Cursor c = query.apply(db)) {
            while (c.moveToNext()) {
                List<String> values = new ArrayList<>();
                for (String column : columns) {
                    // An unknown column name throws here. A null value is joined as the text
                    // "null", while an empty string leaves an empty field.
                    values.add(c.getString(c.getColumnIndexOrThrow(column)));
                }
                rows.add(String.join("|", values));
            }
        } finally {
            db.closeDatabase();
        }
        return rows;
    }
}
