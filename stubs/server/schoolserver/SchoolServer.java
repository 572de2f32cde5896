// Stand-in for the school's server (the PHP pages under /mmnoticeapp/api/), for tests and the start:
// reads scuola.json once, keeps all state in memory, answers POSTs with a JSON body with JSON;
// a refusal is an HTTP 4xx with {"errore": "..."}. Mails and records are printed lines (also in
// `lines`). A user record (user()) has email, password, cognome, nome, classe, aggiorna, istituto,
// numerotelefono and topics, a JSONArray of strings without duplicates.
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolServer {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    private static final Map<String, String> OK = Map.of("esito", "OK");

    /** Every line the server printed, in order. */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    private final JSONObject istituti;                                  // code -> institute
    private final Map<String, JSONObject> users = new LinkedHashMap<>(); // email -> record
    private final JSONArray notifiche;
    private final Map<String, JSONObject> votazioni = new HashMap<>();  // id -> election
    private final Map<String, LocalDate> lastDate = new HashMap<>();    // email -> latest self-declaration
    private final Set<String> declared = new HashSet<>();               // email|date|fad
    private final Map<String, String> codes = new HashMap<>();          // email|idvotazione -> code
    private final Set<String> checked = new HashSet<>();                // email|idvotazione
    private final Set<String> voted = new HashSet<>();                  // email|idvotazione
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;
    private String base;

    /** Refusal carried to the answer: HTTP status and message. */
    private static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    public SchoolServer(Path dataFile) throws IOException {
        try {
            JSONObject data = new JSONObject(Files.readString(dataFile, StandardCharsets.UTF_8));
            istituti = data.getJSONObject("istituti");
            notifiche = data.getJSONArray("notifiche");
            JSONArray u = data.getJSONArray("utenti");
            for (int i = 0; i < u.length(); i++) {
                JSONObject user = u.getJSONObject(i);
                if (!user.has("topics")) user.put("topics", new JSONArray());
                users.put(user.getString("email"), user);
            }
            for (Iterator<String> it = istituti.keys(); it.hasNext(); ) {
                JSONArray v = istituti.getJSONObject(it.next()).getJSONArray("votazioni");
                for (int i = 0; i < v.length(); i++) {
                    JSONObject el = v.getJSONObject(i);
                    votazioni.put(el.getString("id"), el);
                    JSONArray c = el.getJSONArray("candidati");
                    for (int j = 0; j < c.length(); j++) c.getJSONObject(j).put("voti", 0);
                }
            }
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
        }
    }

    /** Binds 127.0.0.1 on a free port and starts; returns "http://127.0.0.1:PORT/mm". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::exchange);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/mm";
        return base;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    /** The live in-memory user record, or null. */
    public synchronized JSONObject user(String email) {
        return users.get(email);
    }

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            if (path.equals("/mm/server.php")) out = Map.of("url", base);
            else if (path.startsWith("/mm/mmnoticeapp/api/") && path.endsWith(".php"))
                out = handle(path.substring(20, path.length() - 4), in);
            else throw new Refusal(404, "pagina sconosciuta");
        } catch (Refusal r) {
            status = r.status;
            out = Map.of("errore", r.getMessage());
        } catch (JSONException e) {
            status = 400;
            out = Map.of("errore", "richiesta non valida: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            out = Map.of("errore", String.valueOf(e));
        }
        answer(ex, status, out);
    }

    private synchronized Object handle(String name, JSONObject in) throws JSONException {
        String email = in.optString("email"), idv = in.optString("idvotazione");
        JSONObject user = users.get(email);
        switch (name) {
            case "register": {
                if (email.isEmpty() || in.optString("password").isEmpty()) throw new Refusal(400, "email e password obbligatorie");
                if (user != null) throw new Refusal(409, "email già registrata");
                JSONObject u = new JSONObject();
                for (String k : new String[] {"email", "password", "cognome", "nome", "classe", "istituto", "numerotelefono"})
                    u.put(k, in.optString(k));
                u.put("aggiorna", "").put("topics", new JSONArray());
                users.put(email, u);
                return OK;
            }
            case "verify_access": {
                JSONObject u = credentials(in);
                JSONObject out = new JSONObject();
                for (String k : new String[] {"cognome", "nome", "classe", "aggiorna"}) out.put(k, u.optString(k));
                if (!u.optString("aggiorna").isEmpty()) u.put("classe", u.optString("aggiorna")).put("aggiorna", "");
                return out;
            }
            case "getclassi": return istituto(in).getJSONArray("classi");
            case "getqrcode": return new JSONObject().put("qrcode", istituto(in).optString("qrcode"));
            case "gettrack": return new JSONObject().put("track", istituto(in).optString("track"));
            case "getdiciture": return istituto(in).getJSONObject("diciture");
            case "getlastdate": {
                LocalDate d = lastDate.get(email);
                return new JSONObject().put("data", d == null ? "" : d.format(DAY));
            }
            case "autocertificazione": {
                if (user == null) throw new Refusal(403, "utente sconosciuto");
                LocalDate today = LocalDate.now();
                if (!declared.add(email + "|" + today + "|" + in.optString("fad", "0")))
                    throw new Refusal(409, "autocertificazione già inviata oggi");
                lastDate.put(email, today);
                return new JSONObject().put("data", today.format(DAY));
            }
            case "trackuser":
                credentials(in);
                print("PRESENZA " + email + " " + in.optString("codicelocale") + " " + LocalTime.now().format(TIME));
                return OK;
            case "getvotazioni": {
                JSONArray v = istituto(in).getJSONArray("votazioni"), out = new JSONArray();
                for (int i = 0; i < v.length(); i++) {
                    JSONObject el = v.getJSONObject(i);
                    if (!voted.contains(email + "|" + el.getString("id")))
                        out.put(new JSONObject().put("id", el.getInt("id")).put("descrizione", el.getString("descrizione")));
                }
                return out;
            }
            case "getvotazione": {
                JSONObject el = votazione(idv);
                JSONArray c = el.getJSONArray("candidati"), out = new JSONArray();
                for (int i = 0; i < c.length(); i++) {
                    JSONObject k = c.getJSONObject(i);
                    out.put(new JSONObject().put("id", k.getInt("id")).put("voci", k.getString("voci"))
                            .put("lista", k.getString("lista")).put("votazione", el.getString("descrizione"))
                            .put("usacodice", el.getString("usacodice")).put("idtipovoto", el.getString("idtipovoto"))
                            .put("idvotazione", el.getString("id")));
                }
                return out;
            }
            case "reqcodice": {
                votazione(idv);
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(email + "|" + idv, code);
                print("MAIL " + email + ": codice per la votazione " + idv + ": " + code);
                return OK;
            }
            case "checkcodice": {
                String code = codes.get(email + "|" + idv), given = in.optString("codice").trim();
                if (code == null || !code.equals(given)) throw new Refusal(403, "codice errato");
                checked.add(email + "|" + idv);
                return new JSONObject().put("check", "OK");
            }
            case "vota": {
                JSONObject el = votazione(idv);
                String key = email + "|" + idv;
                if (voted.contains(key)) throw new Refusal(409, "hai già votato");
                if (el.getString("usacodice").equals("1") && !checked.contains(key)) throw new Refusal(403, "codice non verificato");
                JSONArray voti = in.getJSONArray("voti");
                JSONArray c = el.getJSONArray("candidati");
                List<String> ids = new ArrayList<>();
                for (int i = 0; i < voti.length(); i++) if (voti.optInt(i, 0) == 1) ids.add(String.valueOf(i));
                for (int j = 0; j < c.length(); j++) {
                    JSONObject k = c.getJSONObject(j);
                    if (ids.contains(k.getString("id"))) k.put("voti", k.getInt("voti") + 1);
                }
                voted.add(key);
                print("VOTO " + email + " votazione " + idv + ": " + String.join(",", ids));
                return OK;
            }
            case "recuperapassword":
                if (user == null) throw new Refusal(404, "email sconosciuta");
                print("MAIL " + email + ": la tua password è " + user.optString("password"));
                return OK;
            case "subscribetopic":
            case "unsubscribetopic": {
                if (user == null) throw new Refusal(404, "email sconosciuta");
                String topic = in.optString("topic");
                JSONArray t = user.getJSONArray("topics");
                for (int i = t.length() - 1; i >= 0; i--) if (t.optString(i).equals(topic)) t.remove(i);
                if (name.equals("subscribetopic")) t.put(topic);
                return OK;
            }
            case "getnotify": {
                JSONArray out = new JSONArray();
                if (user == null) return out;
                Set<String> topics = new HashSet<>();
                JSONArray t = user.getJSONArray("topics");
                for (int i = 0; i < t.length(); i++) topics.add(t.optString(i));
                for (int i = 0; i < notifiche.length(); i++) {
                    JSONObject n = notifiche.getJSONObject(i);
                    if (topics.contains(n.optString("topic"))) out.put(n.optString("titolo") + "\n" + n.optString("testo"));
                }
                return out;
            }
            case "notifyreceived":
                print("RICEVUTA " + email + " notifica " + in.optString("idnot"));
                return OK;
            default:
                throw new Refusal(404, "pagina sconosciuta: " + name);
        }
    }

    /** The user whose e-mail and password match the request, else a 403 refusal. */
    private JSONObject credentials(JSONObject in) throws JSONException {
        JSONObject u = users.get(in.optString("email"));
        if (u == null || !u.optString("password").equals(in.optString("password")))
            throw new Refusal(403, "credenziali errate");
        return u;
    }

    private JSONObject istituto(JSONObject in) {
        JSONObject i = istituti.optJSONObject(in.optString("istituto"));
        if (i == null) throw new Refusal(404, "istituto sconosciuto");
        return i;
    }

    private JSONObject votazione(String id) {
        JSONObject v = votazioni.get(id);
        if (v == null) throw new Refusal(404, "votazione sconosciuta");
        return v;
    }

    private void print(String line) {
        System.out.println(line);
        lines.add(line);
    }

    /** Sends json (a JSONObject, JSONArray or Map) with the status, then ends the exchange. */
    private static void answer(HttpExchange ex, int status, Object json) throws IOException {
        Object o = json instanceof Map ? new JSONObject((Map<?, ?>) json) : json;
        byte[] bytes = o.toString().getBytes(StandardCharsets.UTF_8);
        try {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        } finally {
            ex.close();
        }
    }
}
