/*
 * Stand-in for the identity platform (login.microsoftonline.com): msal4j's instance discovery, the
 * client credentials grant (v2.0) and the password grant (v1), for the apps and users of the tenant
 * file. A client signs in with its secret or with a client assertion signed by its registered
 * certificate.
 */
package standin;

import static standin.StandIn.text;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class IdentityPlatform {
    private static final Pattern TOKEN_PATH = Pattern.compile("/([^/]+)/oauth2/(v2\\.0/)?token");

    private final StandIn standIn;

    IdentityPlatform(StandIn standIn) {
        this.standIn = standIn;
    }

    StandIn.Answer answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/common/discovery/instance")) {
            return discovery(exchange);
        }
        Matcher matcher = TOKEN_PATH.matcher(path);
        if (!matcher.matches() || !"POST".equals(exchange.getRequestMethod())) {
            return error(404, "invalid_request", "AADSTS90002: No such endpoint: " + path);
        }
        // Only the tenant id, in any case, is accepted in this path here, whereas the identity
        // platform also takes the tenant's domain names and common or organizations.
        if (!matcher.group(1).equalsIgnoreCase(standIn.tenantId())) {
            return error(400, "invalid_request", "AADSTS90002: Tenant '" + matcher.group(1) + "' not found.");
        }
        Map<String, String> form = StandIn.params(StandIn.body(exchange));
        JsonObject app = authenticatedApp(form);
        if (app == null) {
            return error(401, "invalid_client", "AADSTS7000215: Invalid client secret provided.");
        }
        String grantType = form.get("grant_type");
        if (matcher.group(2) != null && "client_credentials".equals(grantType)) {
            // The scope parameter is ignored here and the token is always for Graph, whereas the
            // identity platform issues the token for the resource that scope names.
            return token(standIn.issueToken("https://graph.microsoft.com", app, null));
        }
        if (matcher.group(2) != null || !"password".equals(grantType)) {
            return error(400, "unsupported_grant_type", "AADSTS70003: The grant type is not supported here.");
        }
        JsonObject user = StandIn.list(standIn.tenant, "users").stream()
            .filter(u -> form.getOrDefault("username", "").equalsIgnoreCase(text(u, "userPrincipalName"))).findFirst().orElse(null);
        if (user == null || !form.getOrDefault("password", "").equals(text(user, "password"))) {
            return error(400, "invalid_grant", "AADSTS50126: Error validating credentials due to invalid username or password.");
        }
        if (StandIn.strings(app, "consentedUsers").stream().noneMatch(text(user, "userPrincipalName")::equalsIgnoreCase)) {
            return error(400, "invalid_grant", "AADSTS65001: The user or administrator has not consented to use the application.");
        }
        return token(standIn.issueToken(form.get("resource"), app, user));
    }

    private StandIn.Answer discovery(HttpExchange exchange) {
        String authority = StandIn.params(exchange.getRequestURI().getRawQuery()).getOrDefault("authorization_endpoint", "");
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String tenant = authority.replaceFirst("^https://[^/]+/([^/]+)/.*$", "$1");
        // Only the request's own host is listed as alias and as preferred network and cache,
        // whereas the identity platform lists its several sign-in hosts.
        JsonArray aliases = new JsonArray();
        aliases.add(host);
        JsonObject metadata = new JsonObject();
        metadata.addProperty("preferred_network", host);
        metadata.addProperty("preferred_cache", host);
        metadata.add("aliases", aliases);
        JsonArray metadataList = new JsonArray();
        metadataList.add(metadata);
        JsonObject body = new JsonObject();
        body.addProperty("tenant_discovery_endpoint", "https://" + host + "/" + tenant + "/v2.0/.well-known/openid-configuration");
        body.addProperty("api-version", "1.1");
        body.add("metadata", metadataList);
        return new StandIn.Answer(200, body);
    }

    /** The app that the form's client_id names, when its secret or client assertion is right. */
    private JsonObject authenticatedApp(Map<String, String> form) {
        JsonObject app = StandIn.list(standIn.tenant, "apps").stream()
            .filter(a -> text(a, "clientId").equalsIgnoreCase(form.getOrDefault("client_id", ""))).findFirst().orElse(null);
        if (app == null) {
            return null;
        }
        if (form.containsKey("client_secret")) {
            return form.get("client_secret").equals(text(app, "secret")) ? app : null;
        }
        return form.containsKey("client_assertion") && isValidAssertion(app, form.get("client_assertion")) ? app : null;
    }

    /**
     * The assertion's x5c certificate must be the registered one (by SHA-1 thumbprint), its x5t or
     * x5t#S256 that certificate's digest, and its RS256 signature made with that certificate's key.
     */
    private static boolean isValidAssertion(JsonObject app, String assertion) {
        try {
            DecodedJWT jwt = JWT.decode(assertion);
            byte[] der = Base64.getDecoder().decode(jwt.getHeaderClaim("x5c").asList(String.class).get(0));
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            boolean sha256 = !jwt.getHeaderClaim("x5t#S256").isMissing();
            String x5t = jwt.getHeaderClaim(sha256 ? "x5t#S256" : "x5t").asString();
            byte[] claimed = Base64.getDecoder().decode(x5t.replace('-', '+').replace('_', '/'));
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(der);
            if (!HexFormat.of().formatHex(sha1).equalsIgnoreCase(text(app, "certificateThumbprint"))
                || !Arrays.equals(claimed, MessageDigest.getInstance(sha256 ? "SHA-256" : "SHA-1").digest(der))) {
                return false;
            }
            // Only the issuer, the signature and any expiry are checked here; the identity
            // platform also requires aud to be the token endpoint and sub to be the client id.
            JWT.require(Algorithm.RSA256((RSAPublicKey) certificate.getPublicKey(), null)).withIssuer(text(app, "clientId")).build().verify(assertion);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static StandIn.Answer token(String accessToken) {
        JsonObject body = new JsonObject();
        body.addProperty("token_type", "Bearer");
        body.addProperty("expires_in", 3599);
        body.addProperty("ext_expires_in", 3599);
        body.addProperty("access_token", accessToken);
        return new StandIn.Answer(200, body);
    }

    private static StandIn.Answer error(int status, String error, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        return new StandIn.Answer(status, body);
    }
}
