/*
 * Replacement of the app's five outside services for the tests and the start command: receipt
 * lottery, sharing check, receipt bazaar, exchange service and the tax administration's receipt
 * check. One HTTPS server on port 443 dispatches on the path; clients reach it through
 * stubs/server/hosts and trust target/stub-trust.p12. Seed data: stubs/server/data.
 */
package cz.calnora.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {

    public static final String DATA = "stubs/server/data/";
    public static final String KEYSTORE = "target/stub-server.p12";
    private static final char[] PASS = "changeit".toCharArray();
    // Each Robolectric sandbox loads its own copy of this class: the running server's control is
    // kept JVM-wide, where every copy finds it.
    private static final String KEY = "cz.calnora.stub.StubServer.control";

    // lottery players and bazaar accounts (name -> password), their tokens (token -> name) and
    // the sharing check's claims (code -> e-mail)
    private static final Map<String, String> players = new HashMap<>(), bazaarAccounts = new HashMap<>(),
            tokens = new HashMap<>(), bazaarTokens = new HashMap<>(), claims = new HashMap<>();
    private static final List<String[]> register = new ArrayList<>();
    private static final List<JSONObject> lottery = new ArrayList<>(), bazaar = new ArrayList<>(), exchange = new ArrayList<>(),
            sharing = new ArrayList<>();
    private static int nextId;

    public static void main(String[] args) {
        start();
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(KEY) != null)
                return;
            try {
                resetState();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream(KEYSTORE)) {
                    ks.load(in, PASS);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, PASS);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.createContext("/", StubServer::handle);
                server.start();
            } catch (Exception e) {
                throw new IllegalStateException("StubServer did not start", e);
            }
            Function<String, List<String>> control = StubServer::control;
            System.getProperties().put(KEY, control);
        }
    }

    /** Starts the server if needed, forgets everything stored and re-reads the seed data. */
    public static void reset() {
        call("reset");
    }

    /** What was stored so far as JSON texts, oldest first: service is lottery, bazaar, exchange or sharing. */
    public static List<String> stored(String service) {
        return call(service);
    }

    @SuppressWarnings("unchecked")
    private static List<String> call(String what) {
        start();
        return ((Function<String, List<String>>) System.getProperties().get(KEY)).apply(what);
    }

    private static synchronized List<String> control(String what) {
        if (what.equals("reset"))
            resetState();
        List<String> out = new ArrayList<>();
        for (JSONObject r : Map.of("lottery", lottery, "bazaar", bazaar, "exchange", exchange, "sharing", sharing).getOrDefault(what, List.of()))
            out.add(r.toString());
        return out;
    }

    private static synchronized void resetState() {
        players.clear(); bazaarAccounts.clear(); tokens.clear(); bazaarTokens.clear(); claims.clear();
        register.clear(); lottery.clear(); bazaar.clear(); exchange.clear(); sharing.clear();
        nextId = 1;
        for (String[] f : seed("players.txt")) players.put(f[0], f[1]);
        for (String[] f : seed("bazaar.txt")) bazaarAccounts.put(f[0], f[1]);
        register.addAll(seed("register.txt"));
    }

    private static List<String[]> seed(String file) {
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(DATA + file)))
                if (!line.isBlank() && !line.startsWith("#"))
                    rows.add(line.trim().split(";"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = body.isBlank() ? new JSONObject() : new JSONObject(body);
            switch (ex.getRequestURI().getPath()) {
                case "/api/web/auth/login": login(ex, in); break;
                case "/api/web/player/receipts/": lotteryReceipts(ex, in); break;
                case "/uctenkovka/uctenkovka_v1.php": sharingCheck(ex, in); break;
                case "/object/api/token": bazaarToken(ex, in); break;
                case "/object/api/uctenka": bazaarReceipt(ex, in); break;
                case "/mc/receipts/": exchangeReceipt(ex, in); break;
                case "/eet/overeni-uctenky": taxCheck(ex, in); break;
                default: send(ex, 404, "Nenalezeno.");
            }
        } catch (Exception e) {
            send(ex, 400, "Neplatný požadavek: " + e.getMessage());
        }
    }

    private static void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (body instanceof String ? "text/plain" : "application/json") + "; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject message(String text) throws Exception {
        return new JSONObject().put("message", text);
    }

    private static void login(HttpExchange ex, JSONObject in) throws Exception {
        String user = in.optString("username");
        if (user.isEmpty() || !in.optString("password").equals(players.get(user))) {
            send(ex, 401, message("Neplatné přihlašovací údaje."));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        send(ex, 200, new JSONObject().put("accessToken", token));
    }

    private static void lotteryReceipts(HttpExchange ex, JSONObject in) throws Exception {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String player = tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (player == null) {
            send(ex, 401, message("Neplatný token."));
            return;
        }
        if (ex.getRequestMethod().equals("GET")) {
            int size = param(ex, "size", 20), page = param(ex, "page", 0);
            List<JSONObject> own = new ArrayList<>();
            for (int i = lottery.size() - 1; i >= 0; i--)   // newest first
                if (lottery.get(i).getString("player").equals(player))
                    own.add(lottery.get(i));
            JSONArray data = new JSONArray();
            for (int i = page * size; i < Math.min(own.size(), (page + 1) * size); i++)
                data.put(own.get(i));
            send(ex, 200, new JSONObject().put("data", data).put("total", own.size()));
            return;
        }
        String fik = in.optString("fik"), bkp = in.optString("bkp"), vatId = in.optString("vatId");
        String error = receiptError(fik, bkp, in.optString("date"), in.optString("time"));
        if (error == null && !in.optString("amount").matches("[1-9]\\d{0,8}"))
            error = "Neplatná částka.";
        if (error == null && !vatId.isEmpty() && !vatId.matches("CZ\\d{8,10}"))
            error = "Neplatné DIČ.";
        for (JSONObject r : lottery)
            if (error == null && (!fik.isEmpty() && fik.equalsIgnoreCase(r.optString("fik"))
                    || !bkp.isEmpty() && bkp.equalsIgnoreCase(r.optString("bkp"))))
                error = "Účtenka s tímto kódem již byla zaregistrována.";
        if (error != null) {
            send(ex, 400, new JSONArray().put(message(error)));
            return;
        }
        JSONObject r = new JSONObject().put("id", nextId++).put("player", player).put("vatId", vatId)
                .put("date", in.getString("date")).put("time", in.getString("time"))
                .put("amount", Long.parseLong(in.getString("amount"))).put("simpleMode", in.optBoolean("simpleMode"))
                .put("status", "NEW").put("receiptStatus", "NEW");
        if (!fik.isEmpty()) r.put("fik", fik);
        if (!bkp.isEmpty()) r.put("bkp", bkp);
        lottery.add(r);
        send(ex, 201, r);
    }

    private static int param(HttpExchange ex, String name, int value) {
        Matcher m = Pattern.compile("(^|&)" + name + "=(\\d+)").matcher(String.valueOf(ex.getRequestURI().getQuery()));
        return m.find() ? Integer.parseInt(m.group(2)) : value;
    }

    private static String code(JSONObject in) {
        return in.optString("fik").isEmpty() ? in.optString("bkp") : in.optString("fik");
    }

    /** Checks the code and the moment of a receipt; null when they are valid. */
    private static String receiptError(String fik, String bkp, String date, String time) {
        if (fik.isEmpty() && bkp.isEmpty()) return "Chybí FIK nebo BKP.";
        if (!fik.isEmpty() && !fik.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}")) return "Neplatný FIK.";
        if (!bkp.isEmpty() && !bkp.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{8}")) return "Neplatný BKP.";
        try {
            LocalDate.parse(date);
            LocalTime.parse(time);
        } catch (Exception e) {
            return "Neplatné datum nebo čas.";
        }
        return null;
    }

    private static void sharingCheck(HttpExchange ex, JSONObject in) throws Exception {
        String code = code(in), email = in.optString("email");
        JSONObject answer = new JSONObject().put("state", 0).put("message", "");
        if (code.isEmpty() || email.isEmpty()) {
            answer.put("state", 2).put("message", "Chybí e-mail nebo kód účtenky.");
        } else {
            String owner = claims.putIfAbsent(code.toLowerCase(), email);
            if (owner != null && !owner.equalsIgnoreCase(email))
                answer.put("state", 1).put("message", "Tuto účtenku již uplatnil jiný uživatel.");
            else
                sharing.add(in);
        }
        send(ex, 200, answer);
    }

    private static void bazaarToken(HttpExchange ex, JSONObject in) throws Exception {
        String email = in.optString("email"), password = in.optString("password");
        if (email.isEmpty() || password.isEmpty()) {
            send(ex, 400, message("Chybí e-mail nebo heslo."));
        } else if (!password.equals(bazaarAccounts.get(email))) {
            send(ex, 401, message("Nesprávný e-mail nebo heslo."));
        } else {
            String token = UUID.randomUUID().toString();
            bazaarTokens.put(token, email);
            send(ex, 200, new JSONObject().put("token", token));
        }
    }

    private static void bazaarReceipt(HttpExchange ex, JSONObject in) throws Exception {
        String email = bazaarTokens.get(in.optString("token"));
        if (email == null) {
            send(ex, 401, message("Neplatný token, přihlaste se znovu."));
        } else if (in.optString("fik1").isEmpty() && in.optString("bkp1").isEmpty()
                || in.optString("date").isEmpty() || in.optString("castka").isEmpty()) {
            send(ex, 400, message("Chybí údaje účtenky."));
        } else {
            in.remove("token");
            bazaar.add(in.put("email", email));
            send(ex, 200, message("Účtenka byla uložena do bazaru."));
        }
    }

    private static void exchangeReceipt(HttpExchange ex, JSONObject in) throws Exception {
        for (String field : new String[] {"email", "date", "time", "amount", "vatid"})
            if (in.optString(field).isEmpty() || code(in).isEmpty()) {
                send(ex, 400, "Chybí údaj " + (code(in).isEmpty() ? "fik nebo bkp" : field) + ".");
                return;
            }
        exchange.add(in);
        send(ex, 200, "Účtenka byla přijata do výměnkovky.");
    }

    private static void taxCheck(HttpExchange ex, JSONObject in) throws Exception {
        String error = receiptError(in.optString("fik"), in.optString("bkp"), in.optString("date"), in.optString("time"));
        if (error == null && !in.optString("amount").matches("\\d+(\\.\\d+)?"))
            error = "Neplatná částka.";
        if (error != null) {
            send(ex, 400, error);
            return;
        }
        JSONObject answer = new JSONObject().put("registered", false).put("message", "Účtenka s tímto kódem nebyla přijata.");
        for (String[] r : register)
            if (r[0].equalsIgnoreCase(code(in))) {
                if (r[2].equals(in.optString("date")) && new BigDecimal(r[4]).compareTo(new BigDecimal(in.getString("amount"))) == 0)
                    answer.put("registered", true).put("message", "").put("dic", r[1]);
                else
                    answer.put("message", "Datum nebo částka neodpovídá přijaté účtence.");
            }
        send(ex, 200, answer);
    }
}
