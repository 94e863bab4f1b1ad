/*
 * Stand-in for the taxi backend's NVTaxisAPI.svc service and the dispatch system behind it, which can't
 * be had here. It keeps clients, the tokens it issues, fares and their drivers in memory and answers each
 * task from what it was sent and what it holds; catalogues (fees, payment methods, categories and their
 * tariffs, phone numbers, topics, the latest version) come from the data files in stubs/server/data/.
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The API's tasks and state. Not thread-safe: callers hold the instance's lock.
 * Refusals are a 200 reply whose Status is not "Ok": "InvalidToken" (unknown Token), "InvalidRequest"
 * (missing or malformed fields, unknown category or payment code, unparsable date), "InvalidFare" (not
 * one of the client's fares), and for Rating "InvalidRating", "FareNotConcluded", "AlreadyRated".
 */
final class TaxiApi {

    /** The fare states in their order; "cancelada" may follow any open state. */
    static final List<String> STATES = List.of("pendente", "confirmada", "iniciada", "local_recolha",
            "execucao", "local_destino", "concluida");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final Set<String> TASKS = Set.of("InsertFareV2", "HasFareStarted", "GetCurrentFares",
            "GetDriverPosition", "GetFarePrice", "GetFees", "GetCategorias", "GetTopics", "Report", "LogCampaign",
            "ActionCampaign", "GetPhoneList", "GetPaymentMethods", "RegistarTokenCliente", "Rating");

    static final class Client {
        String token, nome, morada, telefone, email, pushToken;
        /** The fare HasFareStarted last answered, so its closing state is reported once. */
        Long reported;
        final List<JsonObject> reports = new ArrayList<>(), campaigns = new ArrayList<>();
    }

    /** A fare; field names are the wire names GetCurrentFares lists. */
    static final class Fare {
        transient String token;
        long Codigo;
        String DataPedido, DataReserva, IsReserva, Estado = "pendente", LastUpdated;
        String MoradaRecolha, MoradaDestino, Observacoes, NumeroPassageiros, MetodoPagamento;
        double LatitudeRecolha, LongitudeRecolha, LatitudeDestino, LongitudeDestino;
        Integer Categoria;
        String NomeCondutor = "", ContactoCondutor = "", MarcaViatura = "", ModeloViatura = "", MatriculaViatura = "";
        /** The driver's last position and its time, set by the dispatch control. */
        Double Latitude, Longitude;
        String DataHora, Rating;

        boolean open() {
            return !Estado.equals("concluida") && !Estado.equals("cancelada");
        }
    }

    final Gson gson = new Gson();
    final Map<String, Client> clients = new HashMap<>();
    final Map<Long, Fare> fares = new LinkedHashMap<>();
    private final JsonObject settings, categories;
    String latestVersion;
    private long nextId = 1, lastStamp;

    TaxiApi(Path data) throws IOException {
        settings = read(data.resolve("settings.json")).getAsJsonObject();
        categories = read(data.resolve("categories.json")).getAsJsonObject();
        latestVersion = settings.get("LatestVersion").getAsString();
    }

    static JsonElement read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file));
    }

    /** Answers one task, or null for a name the service does not have. */
    JsonObject call(String task, JsonObject q) {
        try {
            if (task.equals("InsertClient")) return insertClient(q);
            if (task.equals("GetInfoUpdate")) return infoUpdate(q);
            if (!TASKS.contains(task)) return null;
            Client c = clients.get(str(q, "Token"));
            if (c == null) return status("InvalidToken");
            switch (task) {
                case "InsertFareV2": return insertFare(c, q);
                case "HasFareStarted": return hasFareStarted(c, q);
                case "GetCurrentFares": return obj("Status", "Ok", "List", faresOf(c.token));
                case "GetDriverPosition": return driverPosition(c, q);
                case "GetFarePrice": return farePrice(q);
                case "GetFees": return obj("Status", "Ok", "Moeda", settings.get("Moeda"), "Fees", settings.get("Fees"));
                case "GetCategorias": return categorias(q);
                case "GetTopics": return obj("Status", "Ok", "Topics", settings.get("Topics"));
                case "GetPhoneList": return obj("Status", "Ok", "PhoneList", settings.get("PhoneList"));
                case "GetPaymentMethods": return obj("Status", "Ok", "PaymentMethods", settings.get("PaymentMethods"));
                case "RegistarTokenCliente":
                    if (str(q, "TokenPush").isBlank()) return status("InvalidRequest");
                    c.pushToken = str(q, "TokenPush");
                    return status("Ok");
                case "Report":
                    if (str(q, "Message").isBlank()) return status("InvalidRequest");
                    c.reports.add(q);
                    return status("Ok");
                case "LogCampaign":
                case "ActionCampaign":
                    if (str(q, "Id").isBlank() || str(q, "Action").isBlank()) return status("InvalidRequest");
                    c.campaigns.add(q);
                    return obj("Status", "Ok", "Id", str(q, "Id"));
                case "Rating":
                default: return rating(c, q);
            }
        } catch (RuntimeException badField) { // missing, null or mistyped field, bad number or date
            return status("InvalidRequest");
        }
    }

    /** Keeps the client; a Token the server issued before keeps its client, any other gets a new one. */
    private JsonObject insertClient(JsonObject q) {
        if (str(q, "Nome").isBlank() || str(q, "Telefone").isBlank()) return status("InvalidRequest");
        Client c = clients.get(str(q, "Token"));
        if (c == null) {
            c = new Client();
            c.token = UUID.randomUUID().toString();
            clients.put(c.token, c);
        }
        c.nome = str(q, "Nome");
        c.morada = str(q, "Morada");
        c.telefone = str(q, "Telefone");
        c.email = str(q, "Email");
        return obj("Status", "Ok", "Token", c.token);
    }

    /** Creates NumeroViaturas fares (1 when absent), each with a new id, all "pendente". */
    private JsonObject insertFare(Client c, JsonObject q) {
        double la1 = num(q, "LatitudeRecolha"), lo1 = num(q, "LongitudeRecolha");
        double la2 = num(q, "LatitudeDestino"), lo2 = num(q, "LongitudeDestino");
        String when = str(q, "DataHoraReserva");
        if (!when.isEmpty()) LocalDateTime.parse(when, DATE);
        Integer cat = q.has("Categoria") ? q.get("Categoria").getAsInt() : null;
        int n = q.has("NumeroViaturas") ? q.get("NumeroViaturas").getAsInt() : 1;
        if (str(q, "MoradaRecolha").isBlank() || paymentName(str(q, "MetodoPagamento")) == null || n < 1
                || (cat != null && category(cat) == null)) return status("InvalidRequest");
        JsonArray ids = new JsonArray();
        for (int i = 0; i < n; i++) {
            Fare f = new Fare();
            f.token = c.token;
            f.Codigo = nextId++;
            f.DataPedido = LocalDateTime.now().format(DATE);
            f.DataReserva = when;
            f.IsReserva = String.valueOf(!when.isEmpty());
            f.MoradaRecolha = str(q, "MoradaRecolha");
            f.MoradaDestino = str(q, "MoradaDestino");
            f.LatitudeRecolha = la1;
            f.LongitudeRecolha = lo1;
            f.LatitudeDestino = la2;
            f.LongitudeDestino = lo2;
            f.Observacoes = str(q, "Observacoes");
            f.NumeroPassageiros = str(q, "NumeroPassageiros");
            f.MetodoPagamento = str(q, "MetodoPagamento");
            f.Categoria = cat;
            f.LastUpdated = stamp();
            fares.put(f.Codigo, f);
            ids.add(f.Codigo);
        }
        return obj("Status", "Ok", "FaresId", ids);
    }

    /**
     * The client's newest open fare that is due (a plain fare, or a reservation within
     * ReservationLeadMinutes of its time or already past "confirmada"). When none is open, the fare
     * last answered is answered once more after it closed, until the client sends back its final
     * LastUpdated (so the app stores "concluida"/"cancelada"); after that "NoFare".
     */
    private JsonObject hasFareStarted(Client c, JsonObject q) {
        Fare f = null;
        for (Fare g : fares.values()) if (g.token.equals(c.token) && g.open() && due(g)) f = g;
        if (f == null && c.reported != null) {
            Fare last = fares.get(c.reported);
            if (!last.open() && !last.LastUpdated.equals(str(q, "LastUpdated"))) f = last;
        }
        if (f == null) return status("NoFare");
        c.reported = f.Codigo;
        return obj("Status", "Ok", "FareId", f.Codigo, "FareState", f.Estado, "Name", f.NomeCondutor,
                "Contact", f.ContactoCondutor, "MoradaRecolha", f.MoradaRecolha, "LatitudeRecolha", f.LatitudeRecolha,
                "LongitudeRecolha", f.LongitudeRecolha, "MoradaDestino", f.MoradaDestino,
                "LatitudeDestino", f.LatitudeDestino, "LongitudeDestino", f.LongitudeDestino,
                "MetodoPagamento", paymentName(f.MetodoPagamento), "Obs", f.Observacoes, "LastUpdated", f.LastUpdated,
                "MarcaViatura", f.MarcaViatura, "ModeloViatura", f.ModeloViatura, "MatriculaViatura", f.MatriculaViatura);
    }

    private boolean due(Fare f) {
        long lead = settings.get("ReservationLeadMinutes").getAsLong();
        return f.DataReserva.isEmpty() || STATES.indexOf(f.Estado) > 1
                || !LocalDateTime.parse(f.DataReserva, DATE).minusMinutes(lead).isAfter(LocalDateTime.now());
    }

    /** A client's fares, newest first, as GetCurrentFares lists them; null for an unknown token. */
    JsonArray faresOf(String token) {
        if (!clients.containsKey(token)) return null;
        List<Fare> mine = new ArrayList<>();
        for (Fare f : fares.values()) if (f.token.equals(token)) mine.add(0, f);
        JsonArray list = new JsonArray();
        for (Fare f : mine) {
            JsonObject o = gson.toJsonTree(f).getAsJsonObject();
            o.addProperty("EstadoMotorista", f.Estado);
            o.addProperty("EstadoReserva", f.IsReserva.equals("true") ? f.Estado : "");
            list.add(o);
        }
        return list;
    }

    private JsonObject driverPosition(Client c, JsonObject q) {
        Fare f = fares.get(Long.parseLong(str(q, "FareId")));
        if (f == null || !f.token.equals(c.token)) return status("InvalidFare");
        if (!f.open()) return obj("Status", "FareClosed", "FareState", f.Estado);
        if (f.Latitude == null) return obj("Status", "NoPosition", "FareState", f.Estado);
        return obj("Status", "Ok", "FareId", f.Codigo, "FareState", f.Estado, "Latitude", f.Latitude,
                "Longitude", f.Longitude, "DataHora", f.DataHora);
    }

    /**
     * Base + great-circle km x PorKm of the category (the first one when none is sent), rounded to
     * cents. "Consulta" when the category has no tariff or a coordinate is 0 (no position known).
     */
    private JsonObject farePrice(JsonObject q) {
        JsonObject cat = q.has("Categoria") ? category(q.get("Categoria").getAsInt())
                : categories.getAsJsonArray("Categorias").get(0).getAsJsonObject();
        if (cat == null) return status("InvalidRequest");
        double la1 = num(q, "LatitudeRecolha"), lo1 = num(q, "LongitudeRecolha");
        double la2 = num(q, "LatitudeDestino"), lo2 = num(q, "LongitudeDestino");
        if (!cat.has("Base") || !cat.has("PorKm") || la1 * lo1 * la2 * lo2 == 0) return status("Consulta");
        double h = Math.pow(Math.sin(Math.toRadians(la2 - la1) / 2), 2) + Math.cos(Math.toRadians(la1))
                * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(Math.toRadians(lo2 - lo1) / 2), 2);
        double km = 2 * 6371 * Math.asin(Math.sqrt(h));
        double price = cat.get("Base").getAsDouble() + km * cat.get("PorKm").getAsDouble();
        return obj("Status", "Ok", "Preco", Math.round(price * 100) / 100.0, "Moeda", settings.get("Moeda"));
    }

    /** The categories without their tariffs; none when the client already holds this LastUpdated. */
    private JsonObject categorias(JsonObject q) {
        String stamp = categories.get("LastUpdated").getAsString();
        JsonArray list = new JsonArray();
        if (!stamp.equals(str(q, "LastUpdated"))) {
            for (JsonElement e : categories.getAsJsonArray("Categorias")) {
                JsonObject c = e.getAsJsonObject();
                list.add(obj("Nome", c.get("Nome"), "Codigo", c.get("Codigo"), "Imagem", c.get("Imagem")));
            }
        }
        return obj("Status", "Ok", "LastUpdated", stamp, "Categorias", list);
    }

    private JsonObject rating(Client c, JsonObject q) {
        Fare f = fares.get(Long.parseLong(str(q, "FareId")));
        if (f == null || !f.token.equals(c.token)) return status("InvalidFare");
        double stars = Double.parseDouble(str(q, "Rating"));
        if (!(stars > 0 && stars <= 5)) return status("InvalidRating");
        if (!f.Estado.equals("concluida")) return status("FareNotConcluded");
        if (f.Rating != null) return status("AlreadyRated");
        f.Rating = str(q, "Rating");
        return status("Ok");
    }

    /** Result 1 when the latest version held is newer than the one sent (numeric, part by part). */
    private JsonObject infoUpdate(JsonObject q) {
        String[] mine = str(q, "Version").split("\\."), latest = latestVersion.split("\\.");
        int cmp = 0;
        for (int i = 0; cmp == 0 && i < Math.max(mine.length, latest.length); i++) {
            cmp = Integer.compare(i < latest.length ? Integer.parseInt(latest[i]) : 0,
                    i < mine.length ? Integer.parseInt(mine[i]) : 0);
        }
        return obj("Status", "Ok", "Version", latestVersion, "Result", cmp > 0 ? 1 : 0);
    }

    // The dispatch system's side: what the drivers' devices report. Each returns the Status.

    /** Sets the fare's driver and car, and the driver's position when Latitude and Longitude come. */
    String assign(JsonObject b) {
        Fare f = fares.get(b.get("FareId").getAsLong());
        if (f == null) return "InvalidFare";
        if (!f.open()) return "FareClosed";
        if (str(b, "Name").isBlank()) return "InvalidRequest";
        f.NomeCondutor = str(b, "Name");
        f.ContactoCondutor = str(b, "Contact");
        f.MarcaViatura = str(b, "Marca");
        f.ModeloViatura = str(b, "Modelo");
        f.MatriculaViatura = str(b, "Matricula");
        f.LastUpdated = stamp();
        return b.has("Latitude") ? move(b) : "Ok";
    }

    String move(JsonObject b) {
        Fare f = fares.get(b.get("FareId").getAsLong());
        if (f == null) return "InvalidFare";
        if (!f.open()) return "FareClosed";
        if (f.NomeCondutor.isEmpty()) return "NoDriver";
        f.Latitude = num(b, "Latitude");
        f.Longitude = num(b, "Longitude");
        f.DataHora = LocalDateTime.now().format(DATE);
        return "Ok";
    }

    /**
     * Moves an open fare forward along STATES (steps may be skipped) or to "cancelada"; "confirmada"
     * is for reservations only, and states from "iniciada" on need an assigned driver.
     */
    String state(JsonObject b) {
        Fare f = fares.get(b.get("FareId").getAsLong());
        String s = str(b, "State");
        if (f == null) return "InvalidFare";
        if (!f.open()) return "FareClosed";
        int to = STATES.indexOf(s);
        if (!s.equals("cancelada")) {
            if (to <= STATES.indexOf(f.Estado) || (to == 1 && f.IsReserva.equals("false"))) return "InvalidState";
            if (to > 1 && f.NomeCondutor.isEmpty()) return "NoDriver";
        }
        f.Estado = s;
        f.LastUpdated = stamp();
        return "Ok";
    }

    // Helpers.

    private JsonObject category(int code) {
        for (JsonElement e : categories.getAsJsonArray("Categorias"))
            if (e.getAsJsonObject().get("Codigo").getAsInt() == code) return e.getAsJsonObject();
        return null;
    }

    private String paymentName(String code) {
        for (JsonElement e : settings.getAsJsonArray("PaymentMethods"))
            if (e.getAsJsonObject().get("Codigo").getAsString().equals(code)) return e.getAsJsonObject().get("Nome").getAsString();
        return null;
    }

    /** A strictly increasing change time, so each change of a fare gets its own LastUpdated. */
    private String stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(lastStamp), ZoneId.systemDefault()).format(STAMP);
    }

    static String str(JsonObject q, String key) {
        JsonElement e = q.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A number sent as a JSON number or as text; throws when absent or not a number. */
    static double num(JsonObject q, String key) {
        return q.get(key).getAsDouble();
    }

    JsonObject status(String status) {
        return obj("Status", status);
    }

    /** A JSON object from name, value pairs. */
    JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], gson.toJsonTree(pairs[i + 1]));
        return o;
    }
}
