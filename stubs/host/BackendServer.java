/*
 * Each request goes through handle, which adds a fresh Transaction-ID, collapses repeated slashes
 * in the path, serves the two GET pages directly and passes each POST to route while holding the
 * server's monitor, so routes and the inspection getters never touch the user, session,
 * legacy-token and backup lists at the same time. Route picks a handler by exact path; a null
 * result becomes an empty 200 reply, an object carrying "__raw" is sent as plain text (the
 * encrypted contact-updates answer), and anything else is sent as JSON. A thrown HttpError keeps
 * its own status and code, while any other exception, such as malformed JSON or a failed
 * decryption, becomes a 400 with ERROR_BAD_REQUEST. Sessions from issueToken are looked up from
 * the Authorization header with any leading "Bearer " removed, except on the contact-updates
 * route, which reads the token from the AuthenticationToken header as is.
 */
package host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the app's own backend, which cannot be had: a small HTTP server with an in-memory
 * store, answering every route that RemoteUserApi, RemoteBackupApi, UrlUtils and SyncLogic call,
 * plus the terms and privacy pages. It listens on the loopback address only.
 *
 * Start: {@code mvn -B -q exec:java -Dexec.mainClass=host.BackendServer -Dexec.args=PORT
 * -Dexec.classpathScope=compile}, then point the app at it with the preference
 * {@code base_url_<ENVIRONMENT>} = {@code http://localhost:PORT/}.
 *
 * Session tokens are the standard base64 of a JSON object holding "token" (the social token, empty
 * for anonymous and e-mail users), "user_id" and a nonce. Errors are JSON {error_code, message}
 * with the HTTP status's own reason phrase. Every reply carries a Transaction-ID header.
 */
public class BackendServer {

    /** The key SyncLogic encrypts the contact-updates exchange with. */
    static final String CONTACT_UPDATES_KEY = "AES_KEY_PLACEHOLDER";

    public static final int ERROR_EMAIL_REGISTERED = 1001;
    public static final int ERROR_EMAIL_NOT_FOUND = 1002;
    public static final int ERROR_WRONG_PASSWORD = 1003;
    public static final int ERROR_BAD_REQUEST = 1004;
    public static final int ERROR_UNAUTHORIZED = 1005;

    /** A user the backend knows. */
    public static class User {
        public final long id;
        public int registrationType;
        public String socialToken;
        public String authCode;
        public String name;
        public String email;
        String passwordHash;
        public String fcmToken;
        public List<String> accounts = new ArrayList<>();
        public JsonObject device;
        public JsonObject lastRequest;
        public int termsVersion;
        public Boolean optIn;
        public int passwordResets;
        public final Map<String, Integer> scores = new HashMap<>();
        /** The contacts last sent to the contact-updates route. */
        public JsonArray updateContacts = new JsonArray();

        User(long id, int registrationType) {
            this.id = id;
            this.registrationType = registrationType;
        }
    }

    /** A stored backup: its metadata and each vCard file by name. */
    public static class Backup {
        public final long userId;
        public final String transactionId;
        public final String kind;
        public final long time = System.currentTimeMillis();
        public JsonObject metadata;
        public final Map<String, byte[]> vcards = new LinkedHashMap<>();

        Backup(long userId, String transactionId, String kind) {
            this.userId = userId;
            this.transactionId = transactionId;
            this.kind = kind;
        }
    }

    private static class HttpError extends Exception {
        final int status;
        final int code;

        HttpError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, User> legacyTokens = new HashMap<>();
    private final List<Backup> backups = new ArrayList<>();
    private long nextUserId = 1;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on the port (0: a free one). */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        return backend;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer backend = start(port);
        System.out.println("Backend stand-in on " + backend.getBaseUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    // ---- the store, for inspection ----

    public synchronized List<User> getUsers() {
        return new ArrayList<>(users);
    }

    /** The user a session token belongs to, or null. */
    public synchronized User getUserByToken(String jwt) {
        return sessions.get(jwt);
    }

    public synchronized List<Backup> getBackups() {
        return new ArrayList<>(backups);
    }

    /** Makes a token of the older service known, for a user of the given registration type. */
    public synchronized User addLegacyToken(String oldToken, int registrationType, String email) {
        User user = newUser(registrationType);
        user.email = email;
        legacyTokens.put(oldToken, user);
        return user;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String transactionId = UUID.randomUUID().toString();
        exchange.getResponseHeaders().add("Transaction-ID", transactionId);
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        String method = exchange.getRequestMethod();
        try {
            byte[] body = readAll(exchange.getRequestBody());
            if ("GET".equals(method) && "/terms".equals(path)) {
                sendHtml(exchange, "Terms of Use", "These terms apply to the use of the app and its backup service.");
                return;
            }
            if ("GET".equals(method) && "/privacy".equals(path)) {
                sendHtml(exchange, "Privacy Policy", "The app sends the contacts you back up, hashed account names and the device model. Nothing is sold.");
                return;
            }
            if (!"POST".equals(method)) throw new HttpError(404, ERROR_BAD_REQUEST, "No route " + method + " " + path);
            JsonObject reply;
            synchronized (this) {
                reply = route(exchange, path, body, transactionId);
            }
            if (reply == null) {
                sendJson(exchange, 200, null);
            } else if (reply.has("__raw")) {
                send(exchange, 200, "text/plain; charset=utf-8", reply.get("__raw").getAsString().getBytes(StandardCharsets.UTF_8));
            } else {
                sendJson(exchange, 200, reply);
            }
        } catch (HttpError e) {
            JsonObject error = new JsonObject();
            error.addProperty("error_code", e.code);
            error.addProperty("message", e.getMessage());
            sendJson(exchange, e.status, error);
        } catch (Exception e) {
            JsonObject error = new JsonObject();
            error.addProperty("error_code", ERROR_BAD_REQUEST);
            error.addProperty("message", "Bad request: " + e);
            sendJson(exchange, 400, error);
        }
    }

    private JsonObject route(HttpExchange exchange, String path, byte[] body, String transactionId) throws Exception {
        switch (path) {
            case "/api/v1/users/login":
                return login(exchange, json(body));
            case "/api/v1/users/convert":
                return convert(exchange.getRequestHeaders().getFirst("AuthenticationToken"));
            case "/api/v1/users/anonymous":
                return registerAnonymous(json(body));
            case "/api/v1/users/terms": {
                User user = bearer(exchange);
                JsonObject request = json(body);
                user.termsVersion = request.has("lsm_tos") ? request.get("lsm_tos").getAsInt() : 0;
                JsonObject reply = new JsonObject();
                reply.addProperty("lsm_tos", user.termsVersion);
                reply.addProperty("success", true);
                return reply;
            }
            case "/api/v1/users/score": {
                User user = bearer(exchange);
                String type = string(json(body), "score_type");
                if (type == null) throw new HttpError(400, ERROR_BAD_REQUEST, "score_type is missing");
                user.scores.merge(type, 1, Integer::sum);
                return result("ok");
            }
            case "/api/v1/users/opt-in":
                bearer(exchange).optIn = true;
                return result("ok");
            case "/api/v1/users/opt-out":
                bearer(exchange).optIn = false;
                return result("ok");
            case "/api/v1/users/email/sign-in":
                return emailSignIn(json(body));
            case "/api/v1/users/email/sign-up":
                return emailSignUp(exchange, json(body));
            case "/api/v1/users/email/password-reset": {
                User user = findByEmail(string(json(body), "email"));
                if (user == null) throw new HttpError(404, ERROR_EMAIL_NOT_FOUND, "No account uses this e-mail address");
                user.passwordResets++;
                return result("We sent you an e-mail to reset your password");
            }
            case "/api/v1/backups": {
                User user = bearer(exchange);
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                int at = contentType == null ? -1 : contentType.indexOf("boundary=");
                if (at < 0) throw new HttpError(400, ERROR_BAD_REQUEST, "Not a multipart body");
                storeBackup(user, transactionId, "multipart", contentType.substring(at + 9).replace("\"", ""), body);
                JsonObject reply = result(null);
                reply.addProperty("transaction_id", transactionId);
                return reply;
            }
            case "/api/v1/backups/gzip": {
                User user = bearer(exchange);
                String boundary = exchange.getRequestHeaders().getFirst("boundary");
                if (boundary == null) throw new HttpError(400, ERROR_BAD_REQUEST, "The boundary header is missing");
                storeBackup(user, transactionId, "gzip", boundary, readAll(new GZIPInputStream(new ByteArrayInputStream(body))));
                return null;
            }
            case "/api/v1/callers/lookup":
                bearer(exchange);
                return lookupCallers(json(body));
            case "/service/1.0/user/authenticated/contact_updates_aes":
                return contactUpdates(exchange, body);
            default:
                throw new HttpError(404, ERROR_BAD_REQUEST, "No route POST " + path);
        }
    }

    // ---- users and sessions ----

    private User newUser(int registrationType) {
        User user = new User(nextUserId++, registrationType);
        users.add(user);
        return user;
    }

    private String issueToken(User user) {
        JsonObject payload = new JsonObject();
        payload.addProperty("token", user.registrationType == 1 || user.registrationType == 2 ? user.socialToken : "");
        payload.addProperty("user_id", user.id);
        payload.addProperty("nonce", Long.toHexString(random.nextLong()));
        String jwt = Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        sessions.put(jwt, user);
        return jwt;
    }

    private User bearer(HttpExchange exchange) throws HttpError {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        User user = header == null ? null : sessions.get(header.replaceFirst("(?i)^bearer\\s+", ""));
        if (user == null) throw new HttpError(401, ERROR_UNAUTHORIZED, "Not signed in");
        return user;
    }

    private JsonObject loginReply(User user) {
        JsonObject reply = new JsonObject();
        reply.addProperty("jwt", issueToken(user));
        reply.addProperty("is_data_exist", hasBackup(user));
        reply.addProperty("result_code", 0);
        if (user.name != null) reply.addProperty("name", user.name);
        if (user.email != null) reply.addProperty("email", user.email);
        return reply;
    }

    /** Finds or creates the user of a social login; an anonymous user sending its token is upgraded. */
    private JsonObject login(HttpExchange exchange, JsonObject request) throws HttpError {
        int type = request.has("registration_type") ? request.get("registration_type").getAsInt() : -1;
        String token = string(request, "token");
        if (type != 1 && type != 2) throw new HttpError(400, ERROR_BAD_REQUEST, "Unknown registration type " + type);
        if (token == null || token.isEmpty()) throw new HttpError(401, ERROR_UNAUTHORIZED, "The social token is missing");
        User user = null;
        for (User candidate : users) {
            if (candidate.registrationType == type && token.equals(candidate.socialToken)) user = candidate;
        }
        if (user == null) {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            User current = header == null ? null : sessions.get(header.replaceFirst("(?i)^bearer\\s+", ""));
            user = current != null && current.registrationType == 0 && current.email == null ? current : newUser(type);
        }
        user.registrationType = type;
        user.socialToken = token;
        user.authCode = string(request, "auth_code");
        if (request.has("device") && request.get("device").isJsonObject()) user.device = request.getAsJsonObject("device");
        user.lastRequest = request;
        return loginReply(user);
    }

    private JsonObject convert(String oldToken) throws HttpError {
        User user = oldToken == null ? null : legacyTokens.remove(oldToken);
        if (user == null) throw new HttpError(401, ERROR_UNAUTHORIZED, "Unknown token");
        return loginReply(user);
    }

    private JsonObject registerAnonymous(JsonObject request) throws HttpError {
        String fcmToken = string(request, "fcm_token");
        if (fcmToken == null || fcmToken.trim().isEmpty()) throw new HttpError(400, ERROR_BAD_REQUEST, "fcm_token is missing");
        JsonObject device = request.has("device") && request.get("device").isJsonObject() ? request.getAsJsonObject("device") : new JsonObject();
        String deviceId = string(device, "unique_id");
        User user = null;
        for (User candidate : users) {
            if (candidate.registrationType == 0 && candidate.email == null && candidate.device != null
                    && deviceId != null && deviceId.equals(string(candidate.device, "unique_id"))) user = candidate;
        }
        if (user == null) user = newUser(0);
        user.device = device;
        user.fcmToken = fcmToken;
        user.accounts = new ArrayList<>();
        if (request.has("accounts")) for (JsonElement account : request.getAsJsonArray("accounts")) user.accounts.add(account.getAsString());
        user.lastRequest = request;
        JsonObject reply = new JsonObject();
        reply.addProperty("result_code", 0);
        reply.addProperty("jwt", issueToken(user));
        return reply;
    }

    private User findByEmail(String email) {
        if (email == null) return null;
        for (User user : users) {
            if (user.passwordHash != null && email.trim().equalsIgnoreCase(user.email)) return user;
        }
        return null;
    }

    private JsonObject emailSignIn(JsonObject request) throws Exception {
        User user = findByEmail(string(request, "email"));
        if (user == null) throw new HttpError(404, ERROR_EMAIL_NOT_FOUND, "No account uses this e-mail address");
        if (!user.passwordHash.equals(sha256(string(request, "password")))) {
            throw new HttpError(401, ERROR_WRONG_PASSWORD, "Wrong password");
        }
        return loginReply(user);
    }

    private JsonObject emailSignUp(HttpExchange exchange, JsonObject request) throws Exception {
        String email = string(request, "email");
        String password = string(request, "password");
        if (email == null || !email.contains("@")) throw new HttpError(400, ERROR_BAD_REQUEST, "The e-mail address is not valid");
        if (password == null || password.length() < 6) throw new HttpError(400, ERROR_BAD_REQUEST, "The password is too short");
        if (findByEmail(email) != null) throw new HttpError(409, ERROR_EMAIL_REGISTERED, "This e-mail address is already registered");
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        User current = header == null ? null : sessions.get(header.replaceFirst("(?i)^bearer\\s+", ""));
        User user = current != null && current.registrationType == 0 && current.email == null ? current : newUser(0);
        user.name = string(request, "name");
        user.email = email.trim();
        user.passwordHash = sha256(password);
        return loginReply(user);
    }

    private boolean hasBackup(User user) {
        for (Backup backup : backups) if (backup.userId == user.id) return true;
        return false;
    }

    private static JsonObject result(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result_code", 0);
        reply.addProperty("message", message);
        return reply;
    }

    // ---- backups ----

    private void storeBackup(User user, String transactionId, String kind, String boundary, byte[] multipart) throws HttpError {
        Backup backup = new Backup(user.id, transactionId, kind);
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(multipart, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < multipart.length && multipart[partStart] == '-' && multipart[partStart + 1] == '-') break;
            int next = indexOf(multipart, delimiter, partStart);
            if (next < 0) break;
            String part = new String(multipart, partStart, next - partStart, StandardCharsets.ISO_8859_1);
            int split = part.indexOf("\r\n\r\n");
            if (split >= 0) {
                String headers = part.substring(0, split);
                String content = part.substring(split + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                String name = dispositionValue(headers, "name");
                if ("metadata".equals(name)) {
                    backup.metadata = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                } else if (name != null && name.startsWith("vcard_")) {
                    String fileName = dispositionValue(headers, "filename");
                    backup.vcards.put(fileName != null ? fileName : name.substring(6), bytes);
                }
            }
            start = next;
        }
        if (backup.metadata == null) throw new HttpError(400, ERROR_BAD_REQUEST, "The metadata part is missing");
        backups.add(backup);
    }

    private static String dispositionValue(String headers, String key) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- caller ID and contact updates ----

    /** Digits only, compared on their last nine so that local and international forms meet. */
    private static String numberKey(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        return digits.length() > 9 ? digits.substring(digits.length() - 9) : digits;
    }

    /** Every name the store knows for each number: from backed-up vCards and sent contacts. */
    private Map<String, Set<String>> namesByNumber() {
        Map<String, Set<String>> names = new HashMap<>();
        for (Backup backup : backups) {
            for (byte[] vcards : backup.vcards.values()) {
                String name = null;
                List<String> numbers = new ArrayList<>();
                for (String line : new String(vcards, StandardCharsets.UTF_8).split("\r?\n")) {
                    String upper = line.toUpperCase(Locale.US);
                    if (upper.startsWith("BEGIN:VCARD")) {
                        name = null;
                        numbers.clear();
                    } else if (upper.startsWith("FN") && line.indexOf(':') > 0) {
                        name = line.substring(line.indexOf(':') + 1).trim();
                    } else if (upper.startsWith("TEL") && line.indexOf(':') > 0) {
                        numbers.add(line.substring(line.indexOf(':') + 1).trim());
                    } else if (upper.startsWith("END:VCARD") && name != null && !name.isEmpty()) {
                        for (String number : numbers) names.computeIfAbsent(numberKey(number), k -> new LinkedHashSet<>()).add(name);
                    }
                }
            }
        }
        for (User user : users) {
            for (JsonElement element : user.updateContacts) {
                JsonObject contact = element.getAsJsonObject();
                if (!contact.has("full_name") || !contact.has("phones")) continue;
                String name = contact.getAsJsonArray("full_name").get(0).getAsString();
                for (JsonElement phone : contact.getAsJsonArray("phones")) {
                    names.computeIfAbsent(numberKey(phone.getAsString()), k -> new LinkedHashSet<>()).add(name);
                }
            }
        }
        return names;
    }

    private JsonObject lookupCallers(JsonObject request) {
        Map<String, Set<String>> names = namesByNumber();
        JsonArray callers = new JsonArray();
        if (request.has("numbers")) {
            for (JsonElement number : request.getAsJsonArray("numbers")) {
                Set<String> known = names.get(numberKey(number.getAsString()));
                JsonObject caller = new JsonObject();
                caller.addProperty("number", number.getAsString());
                caller.addProperty("name", known == null ? null : known.iterator().next());
                caller.addProperty("exists_in_server", known != null);
                callers.add(caller);
            }
        }
        JsonObject reply = result(null);
        reply.add("callers", callers);
        return reply;
    }

    /**
     * The photos-and-updates tool: stores the user's contacts and answers, for each one, what other
     * users' contacts with a shared phone number or e-mail add (names, numbers, e-mails, birthday)
     * and which of the user's own contacts share one with it. Both ways are AES-encrypted.
     */
    private JsonObject contactUpdates(HttpExchange exchange, byte[] body) throws Exception {
        String token = exchange.getRequestHeaders().getFirst("AuthenticationToken");
        User user = token == null ? null : sessions.get(token);
        if (user == null) throw new HttpError(401, ERROR_UNAUTHORIZED, "Not signed in");
        JsonObject request = JsonParser.parseString(aes(Cipher.DECRYPT_MODE, new String(body, StandardCharsets.UTF_8))).getAsJsonObject();
        JsonArray contacts = request.has("contacts") ? request.getAsJsonArray("contacts") : new JsonArray();
        user.updateContacts = contacts;

        JsonArray updates = new JsonArray();
        for (JsonElement element : contacts) {
            JsonObject own = element.getAsJsonObject();
            Set<String> ownKeys = keysOf(own);
            Set<String> names = new LinkedHashSet<>();
            Set<String> emails = new LinkedHashSet<>();
            Set<String> phones = new LinkedHashSet<>();
            String birthday = null;
            for (User other : users) {
                if (other == user) continue;
                for (JsonElement otherElement : other.updateContacts) {
                    JsonObject theirs = otherElement.getAsJsonObject();
                    if (java.util.Collections.disjoint(ownKeys, keysOf(theirs))) continue;
                    if (theirs.has("full_name")) for (JsonElement n : theirs.getAsJsonArray("full_name")) names.add(n.getAsString());
                    if (theirs.has("emails")) for (JsonElement e : theirs.getAsJsonArray("emails")) emails.add(e.getAsString());
                    if (theirs.has("phones")) for (JsonElement p : theirs.getAsJsonArray("phones")) phones.add(p.getAsString());
                    if (birthday == null && theirs.has("birthday")) birthday = theirs.get("birthday").getAsString();
                }
            }
            if (own.has("full_name")) for (JsonElement n : own.getAsJsonArray("full_name")) names.remove(n.getAsString());
            if (own.has("emails")) for (JsonElement e : own.getAsJsonArray("emails")) emails.remove(e.getAsString());
            if (own.has("phones")) for (JsonElement p : own.getAsJsonArray("phones")) phones.removeIf(x -> numberKey(x).equals(numberKey(p.getAsString())));
            if (own.has("birthday")) birthday = null;

            JsonArray duplicates = new JsonArray();
            for (JsonElement otherOwn : contacts) {
                JsonObject sibling = otherOwn.getAsJsonObject();
                if (sibling != own && !java.util.Collections.disjoint(ownKeys, keysOf(sibling))) duplicates.add(sibling.get("contact_id"));
            }
            if (names.isEmpty() && emails.isEmpty() && phones.isEmpty() && birthday == null && duplicates.size() == 0) continue;

            JsonObject update = new JsonObject();
            update.add("contact_id", own.get("contact_id"));
            if (!names.isEmpty()) update.add("alternative_names", gson.toJsonTree(names));
            if (!emails.isEmpty()) {
                JsonObject added = new JsonObject();
                added.add("add", gson.toJsonTree(emails));
                update.add("emails", added);
            }
            if (!phones.isEmpty()) {
                JsonArray addedPhones = new JsonArray();
                for (String phone : phones) {
                    JsonObject item = new JsonObject();
                    item.addProperty("normalized_number", phone);
                    item.addProperty("record_type_id", "2");
                    addedPhones.add(item);
                }
                JsonObject added = new JsonObject();
                added.add("add", addedPhones);
                update.add("phones", added);
            }
            if (birthday != null) update.addProperty("birthday", birthday);
            if (duplicates.size() > 0) update.add("duplicates", duplicates);
            updates.add(update);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("contacts", updates);
        JsonObject raw = new JsonObject();
        raw.addProperty("__raw", aes(Cipher.ENCRYPT_MODE, reply.toString()));
        return raw;
    }

    private static Set<String> keysOf(JsonObject contact) {
        Set<String> keys = new LinkedHashSet<>();
        if (contact.has("phones")) for (JsonElement p : contact.getAsJsonArray("phones")) keys.add("tel:" + numberKey(p.getAsString()));
        if (contact.has("emails")) for (JsonElement e : contact.getAsJsonArray("emails")) keys.add("mail:" + e.getAsString().toLowerCase(Locale.US));
        keys.remove("tel:");
        return keys;
    }

    /** AES-256/CBC/PKCS5 with a zero IV, the key being the SHA-256 of the passphrase; base64 text. */
    static String aes(int mode, String text) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(CONTACT_UPDATES_KEY.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text.trim())), StandardCharsets.UTF_8);
    }

    // ---- helpers ----

    private static String sha256(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(digest);
    }

    private static JsonObject json(byte[] body) {
        if (body.length == 0) return new JsonObject();
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private static void sendHtml(HttpExchange exchange, String title, String text) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
