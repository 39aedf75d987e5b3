/*
 * Stand-in for Microsoft's cloud, for tests and for running the library by hand: one HTTPS server on
 * 127.0.0.1:443 that answers as the identity platform, Microsoft Graph and SharePoint Online, chosen by
 * the Host header, from a tenant JSON file. A JVM reaches it through stubs/hosts
 * (-Djdk.net.hosts.file) and trusts it through stubs/truststore.p12 (-Djavax.net.ssl.trustStore).
 */
package standin;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {
    public static final String  KEY_STORE_PASSWORD = "changeit";
    private static StandIn      running;

    /** The server's key pair; the tenant's apps may also sign in with it as their certificate. */
    public final KeyStore.PrivateKeyEntry key;
    final Algorithm                       signer;
    volatile JsonObject                   tenant;
    final GraphApi                        graph = new GraphApi(this);
    private final IdentityPlatform        identity = new IdentityPlatform(this);
    private final SharePointRest          sharePoint = new SharePointRest(this);

    /** An answer: status, JSON body and extra headers. */
    record Answer(int status, JsonElement body, Map<String, String> headers) {
        Answer(int status, JsonElement body) {
            this(status, body, Map.of());
        }
    }

    /** Thrown by a route to give an error answer. */
    static final class Failure extends RuntimeException {
        final Answer answer;

        Failure(Answer answer) {
            this.answer = answer;
        }
    }

    private StandIn() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs", "stand-in.p12"))) {
            keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        key = (KeyStore.PrivateKeyEntry) keyStore.getEntry("stand-in", new KeyStore.PasswordProtection(KEY_STORE_PASSWORD.toCharArray()));
        signer = Algorithm.RSA256((RSAPublicKey) key.getCertificate().getPublicKey(), (RSAPrivateKey) key.getPrivateKey());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once in this JVM and (re)loads the tenant it serves. */
    public static synchronized StandIn start(Path tenantFile) throws Exception {
        if (running == null) {
            running = new StandIn();
        }
        running.tenant = new Gson().fromJson(Files.readString(tenantFile), JsonObject.class);
        return running;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]));
        System.out.println("Stand-in serving " + args[0] + " on https://127.0.0.1:443 until stopped");
    }

    /** The next count Graph answers get this status, with a Retry-After header when one is given. */
    public void failGraph(int count, int status, String retryAfter) {
        graph.fail(count, status, retryAfter);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase();
        Answer answer;
        try {
            if (host.equals("login.microsoftonline.com")) {
                answer = identity.answer(exchange);
            } else if (host.equals("graph.microsoft.com")) {
                answer = graph.answer(exchange);
            } else if (host.endsWith(".sharepoint.com")) {
                answer = sharePoint.answer(host, exchange);
            } else {
                answer = error(404, "NotFound", "No such host: " + host);
            }
        } catch (Failure failure) {
            answer = failure.answer;
        } catch (Exception e) {
            // Any other exception becomes a 500 whose message is the Java exception text, which
            // Microsoft's services do not return.
            answer = error(500, "InternalServerError", e.toString());
        }
        byte[] body = answer.body() == null ? new byte[0] : answer.body().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        answer.headers().forEach(exchange.getResponseHeaders()::set);
        exchange.sendResponseHeaders(answer.status(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A Graph error answer: {"error": {"code", "message"}}. */
    static Answer error(int status, String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return new Answer(status, body);
    }

    static Failure failure(int status, String code, String message) {
        return new Failure(error(status, code, message));
    }

    /** Decoded name=value pairs of a query string or form body. */
    static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
            }
        }
        return params;
    }

    static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static List<JsonObject> list(JsonObject object, String name) {
        JsonArray array = object.has(name) ? object.getAsJsonArray(name) : new JsonArray();
        return StreamSupport.stream(array.spliterator(), false).map(JsonElement::getAsJsonObject).collect(Collectors.toList());
    }

    static List<String> strings(JsonObject object, String name) {
        JsonArray array = object.has(name) ? object.getAsJsonArray(name) : new JsonArray();
        return StreamSupport.stream(array.spliterator(), false).map(JsonElement::getAsString).collect(Collectors.toList());
    }

    String tenantId() {
        return text(tenant, "tenantId");
    }

    /** A token that the stand-in signs, for the audience, with the app's roles or the user's upn. */
    String issueToken(String audience, JsonObject app, JsonObject user) {
        // Only iss, aud, tid, appid, exp and either roles or upn are set; identity platform tokens
        // also carry oid and, for a user, scp, which these tokens lack.
        JWTCreator.Builder token = JWT.create().withIssuer("https://sts.windows.net/" + tenantId() + "/").withAudience(audience)
            .withClaim("tid", tenantId()).withClaim("appid", text(app, "clientId"))
            .withExpiresAt(new Date(System.currentTimeMillis() + 3600_000L));
        if (user == null) {
            token.withClaim("roles", strings(app, "roles"));
        } else {
            token.withClaim("upn", text(user, "userPrincipalName"));
        }
        return token.sign(signer);
    }

    /** The request's bearer token when the stand-in issued it for this audience, else null. */
    DecodedJWT verifyToken(HttpExchange exchange, String audience) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        try {
            // Only the signature, audience and expiry are checked here; the issuer and tenant are
            // not, whereas Graph and SharePoint reject tokens from another issuer.
            return JWT.require(signer).withAudience(audience).build().verify(authorization.substring("Bearer ".length()));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
