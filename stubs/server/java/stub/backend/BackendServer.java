/*
 * Stand-in for the taxi backend, which can't be had here: the NVTaxisAPI.svc web service on every API
 * host (HTTPS, port 443), the publicity feed and its banner images (HTTP, port 80), and a small control
 * on http://localhost:8089/dispatch/ playing the dispatch system that commands the drivers' devices.
 * The host names resolve to this machine through the JVM hosts file stubs/hosts.
 * Usage: java stub.backend.BackendServer <dataDir> <keystore.p12> <password>
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes on the path's last segment and logs one line per request. Every request body an API task
 * receives is kept for GET /dispatch/received.
 */
public final class BackendServer {

    private final Path data;
    private final TaxiApi api;
    private final JsonArray publicity;
    private final Map<String, List<JsonElement>> received = new HashMap<>();
    /** While true the API port closes every connection without an answer. */
    private volatile boolean outage;

    private BackendServer(Path data) throws IOException {
        this.data = data;
        this.api = new TaxiApi(data);
        this.publicity = TaxiApi.read(data.resolve("publicity.json")).getAsJsonArray();
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = new BackendServer(Path.of(args[0]));
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        InetAddress local = InetAddress.getLoopbackAddress();
        HttpsServer apiServer = HttpsServer.create(new InetSocketAddress(local, 443), 0);
        apiServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        start(apiServer, s::api);
        start(HttpServer.create(new InetSocketAddress(local, 80), 0), s::feed);
        start(HttpServer.create(new InetSocketAddress(local, 8089), 0), s::control);
        System.out.println("backend stand-in ready: https 443, http 80, control 8089");
    }

    private static void start(HttpServer server, HttpHandler handler) {
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** POST /Services/NVTaxisAPI.svc/NAME with a JSON body. A body that is not JSON counts as {}. */
    private void api(HttpExchange x) throws IOException {
        String task = lastSegment(x);
        JsonObject q = parse(x);
        if (outage) {
            log("api", task, "dropped (outage)");
            x.close();
            return;
        }
        JsonObject reply;
        synchronized (api) {
            received.computeIfAbsent(task, k -> new ArrayList<>()).add(q);
            reply = x.getRequestMethod().equals("POST") ? api.call(task, q) : null;
        }
        if (reply == null) {
            log("api", task, "404");
            send(x, 404, "text/plain", "no such task".getBytes(StandardCharsets.UTF_8));
            return;
        }
        log("api", task, TaxiApi.str(reply, "Status"));
        send(x, 200, "application/json; charset=utf-8", api.gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * .../ipadv2.php?idioma=XX&agente=YY: the items of publicity.json whose idioma and agente match
     * (ignoring case), as the XML NVPublicity reads; any NAME.gif/.png in the data folder: that image.
     */
    private void feed(HttpExchange x) throws IOException {
        String name = lastSegment(x);
        x.getRequestBody().readAllBytes(); // the app also posts its query as JSON; the URL's is used
        if (name.equals("ipadv2.php")) {
            Map<String, String> query = query(x);
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<publicidade>\n");
            int n = 0;
            for (JsonElement e : publicity) {
                JsonObject item = e.getAsJsonObject();
                if (!TaxiApi.str(item, "idioma").equalsIgnoreCase(query.getOrDefault("idioma", ""))
                        || !TaxiApi.str(item, "agente").equalsIgnoreCase(query.getOrDefault("agente", ""))) continue;
                xml.append("<item>");
                for (String tag : List.of("imagem", "url", "titulo", "texto", "idioma")) {
                    String text = TaxiApi.str(item, tag).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                    xml.append('<').append(tag).append('>').append(text).append("</").append(tag).append('>');
                }
                xml.append("</item>\n");
                n++;
            }
            xml.append("</publicidade>\n");
            log("feed", x.getRequestURI().toString(), n + " items");
            send(x, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
        } else if (name.matches("[\\w-]+\\.(gif|png)") && Files.isRegularFile(data.resolve(name))) {
            log("feed", x.getRequestURI().toString(), "200");
            send(x, 200, "image/" + name.substring(name.length() - 3), Files.readAllBytes(data.resolve(name)));
        } else {
            log("feed", x.getRequestURI().toString(), "404");
            send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The dispatch control: POST assign / state / position / config with a JSON body, GET
     * received?task=NAME and fares?token=T. Replies JSON; a refusal is {"Status": word} with 400.
     */
    private void control(HttpExchange x) throws IOException {
        String op = lastSegment(x);
        JsonObject b = parse(x);
        Map<String, String> query = query(x);
        JsonElement reply;
        synchronized (api) {
            try {
                switch (op) {
                    case "assign": reply = api.status(api.assign(b)); break;
                    case "state": reply = api.status(api.state(b)); break;
                    case "position": reply = api.status(api.move(b)); break;
                    case "received":
                        reply = api.gson.toJsonTree(received.getOrDefault(query.get("task"), List.of()));
                        break;
                    case "fares":
                        JsonArray list = api.faresOf(query.get("token"));
                        reply = list != null ? list : api.status("InvalidToken");
                        break;
                    case "config":
                        if (b.has("LatestVersion")) api.latestVersion = b.get("LatestVersion").getAsString();
                        if (b.has("Outage")) outage = b.get("Outage").getAsBoolean();
                        reply = api.status("Ok");
                        break;
                    default: reply = api.status("NoSuchControl");
                }
            } catch (RuntimeException badField) {
                reply = api.status("InvalidRequest");
            }
        }
        String status = reply.isJsonObject() ? TaxiApi.str(reply.getAsJsonObject(), "Status") : "Ok";
        log("control", op + " " + b, status);
        send(x, status.equals("Ok") ? 200 : 400, "application/json; charset=utf-8",
                api.gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static String lastSegment(HttpExchange x) {
        String path = x.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static JsonObject parse(HttpExchange x) throws IOException {
        try {
            return JsonParser.parseString(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (RuntimeException notAnObject) {
            return new JsonObject();
        }
    }

    private static Map<String, String> query(HttpExchange x) {
        Map<String, String> map = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private static void log(String port, String what, String result) {
        System.out.println(port + " " + what + " -> " + result);
    }
}
