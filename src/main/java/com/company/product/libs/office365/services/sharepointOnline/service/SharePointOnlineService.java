/*
 * Calls SharePoint Online's REST API with delegated user tokens, which it gets through the OAuth2
 * password grant at the tenant's token endpoint. The constructor fetches a token for the domain
 * straight away, so a wrong password makes construction fail. A second token, for the tenant's
 * admin host, is fetched the first time it is needed and then kept. Every request goes through
 * execute, which adds the bearer token and turns any status outside 2xx into
 * SharePointOnlineServiceException with an "HTTP <status> <uri>: <body>" message that
 * isAccessDenied recognises. collectMembersOfSite sorts the login names in role assignments into
 * user and group ids.
 */
package com.company.product.libs.office365.services.sharepointOnline.service;

import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * A client of SharePoint Online's REST API for one host (the domain), acting as the user whose
 * name and password it is given.
 */
public class SharePointOnlineService {
    /**
     * The %s receives the tenant id from graphHostInfo; this endpoint takes the resource form
     * parameter that getAccessToken sends.
     */
    private static final String TOKEN_URL                = "https://login.microsoftonline.com/%s/oauth2/token";
    /**
     * With odata=nometadata the answers are plain JSON, so a scalar comes back as an object with a
     * single "value" member, which hasUniqueRoleAssignments reads.
     */
    private static final String ACCEPT                   = "application/json;odata=nometadata";
    /**
     * Filled with the status, the request URI and the body. A 403 gives a message starting "HTTP
     * 403 ", which is the start isAccessDenied tests for.
     */
    private static final String HTTP_ERROR               = "HTTP %d %s: %s";
    /**
     * Login-name prefixes by which collectMembersOfSite sorts principals; only the text after the
     * prefix is kept as the id.
     */
    private static final String USER_LOGIN_PREFIX        = "i:0#.f|membership|";
    private static final String M365_GROUP_LOGIN_PREFIX  = "c:0o.c|federateddirectoryclaimprovider|";
    private static final String SECURITY_GROUP_PREFIX    = "c:0t.c|tenant|";
    /**
     * EVERYONE must match the whole login name, while EVERYONE_EXCEPT_EXTERNAL only has to match
     * its start.
     */
    private static final String EVERYONE                 = "c:0(.s|true)";
    private static final String EVERYONE_EXCEPT_EXTERNAL = "c:0-.f|rolemanager|spo-grid-all-users/";
    /**
     * When a member's PrincipalType equals this value, the member is replaced by its expanded
     * Users.
     */
    private static final int    SHAREPOINT_GROUP         = 8;

    private final String                username;
    private final String                password;
    private final String                domain;
    private final ExchangeGraphHostInfo graphHostInfo;
    /**
     * One HTTP client per instance, shared by the token requests and all API calls.
     */
    private final CloseableHttpClient   httpClient = HttpClients.createDefault();
    private final String                accessToken;
    /**
     * Stays null until assignSiteCollectionAdministratorRole first runs, then that token is kept
     * for later calls.
     */
    private String                      adminAccessToken;

    public SharePointOnlineService(String username, String password, String domain, LoggerInfo loggerInfo, ExchangeGraphHostInfo graphHostInfo)
        throws SharePointOnlineServiceException {
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.graphHostInfo = graphHostInfo;
        // Must run last, because getAccessToken reads graphHostInfo, username and password, which
        // are set above.
        this.accessToken = getAccessToken(domain);
    }

    /**
     * An error answer of SharePointOnlineService for a 401 or 403.
     */
    public static boolean isAccessDenied(String message) {
        // A 401 or 403 from execute matches here. A null message does not, and neither does an
        // IOException's "Request failed" message.
        return message != null && (message.startsWith("HTTP 401 ") || message.startsWith("HTTP 403 "));
    }

    public boolean hasUniqueRoleAssignments(String webUrl) throws SharePointOnlineServiceException {
        // Reads the boolean from the "value" member of the nometadata answer.
        return execute(new HttpGet(webUrl + "/_api/web/HasUniqueRoleAssignments"), accessToken).get("value").getAsBoolean();
    }

    public void testSitePermission(String webUrl) throws SharePointOnlineServiceException {
        // Only the status matters: an answer outside 2xx throws, and a 2xx answer is thrown away.
        // This tells whether the token may read the web at all.
        execute(new HttpGet(webUrl + "/_api/web"), accessToken);
    }

    /**
     * The key holds the user principal names and the value the Azure AD group ids that hold a role
     * on the site, SharePoint groups counted through their users. null when the site is open to
     * everyone.
     */
    public AbstractMap.SimpleEntry<Set<String>, Set<String>> collectMembersOfSite(String webUrl) throws SharePointOnlineServiceException {
        // $expand fetches each assignment's Member, plus the Users of SharePoint groups, in a
        // single request.
        JsonObject answer = execute(new HttpGet(webUrl + "/_api/web/RoleAssignments?$expand=Member,Member/Users"), accessToken);
        Set<String> users = new HashSet<>();
        Set<String> groups = new HashSet<>();
        for (JsonElement assignment : answer.getAsJsonArray("value")) {
            JsonObject member = assignment.getAsJsonObject().getAsJsonObject("Member");
            // A SharePoint group adds its users; any other member counts as itself.
            List<JsonElement> principals = member.get("PrincipalType").getAsInt() == SHAREPOINT_GROUP ? member.getAsJsonArray("Users").asList() : List.of(member);
            for (JsonElement principal : principals) {
                String loginName = principal.getAsJsonObject().get("LoginName").getAsString();
                // Returns at once, dropping any ids gathered so far; a caller must handle null as
                // "everyone".
                if (EVERYONE.equals(loginName) || loginName.startsWith(EVERYONE_EXCEPT_EXTERNAL)) {
                    return null;
                } else if (loginName.startsWith(USER_LOGIN_PREFIX)) {
                    // Keeps the text after the membership prefix, which is the user principal
                    // name.
                    users.add(loginName.substring(USER_LOGIN_PREFIX.length()));
                } else if (loginName.startsWith(M365_GROUP_LOGIN_PREFIX)) {
                    // A trailing "_o" is removed, so the prefix followed by "<id>_o" and the
                    // prefix followed by "<id>" both give "<id>".
                    groups.add(StringUtils.removeEnd(loginName.substring(M365_GROUP_LOGIN_PREFIX.length()), "_o"));
                } else if (loginName.startsWith(SECURITY_GROUP_PREFIX)) {
                    // Login names with any other prefix add nothing to either set.
                    groups.add(loginName.substring(SECURITY_GROUP_PREFIX.length()));
                }
            }
        }
        return new AbstractMap.SimpleEntry<>(users, groups);
    }

    /**
     * Makes the user a site collection administrator through the tenant's admin host.
     */
    public void assignSiteCollectionAdministratorRole(String siteCollectionUrl, String username) throws SharePointOnlineServiceException {
        // Example: domain tenant-my.sharepoint.com gives the first label tenant-my, then tenant,
        // then tenant-admin.sharepoint.com. The domain tenant.sharepoint.com leads to the same
        // admin host.
        String adminHost = StringUtils.removeEnd(domain.split("\\.")[0], "-my") + "-admin.sharepoint.com";
        // The admin token is fetched at most once per instance; if fetching fails, it stays null
        // and the next call tries again.
        if (adminAccessToken == null) {
            adminAccessToken = getAccessToken(adminHost);
        }
        JsonObject body = new JsonObject();
        body.addProperty("url", siteCollectionUrl);
        // Builds the login name from the username argument, not from the signed-in user held in
        // the field of the same name.
        body.addProperty("loginName", USER_LOGIN_PREFIX + username);
        body.addProperty("isSiteAdmin", true);
        HttpPost post = new HttpPost("https://" + adminHost + "/_api/Microsoft.Online.SharePoint.TenantAdministration.Tenant/SetSiteAdmin");
        post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        // The answer is ignored; a status outside 2xx throws.
        execute(post, adminAccessToken);
    }

    /**
     * The user's token for https://{host}, with the password grant.
     */
    private String getAccessToken(String host) throws SharePointOnlineServiceException {
        // The token URL also serves as the audience handed to getClientAssertion.
        String url = String.format(TOKEN_URL, graphHostInfo.getTenantId());
        // Sent as both scope ("/.default" appended) and resource, so either form of the endpoint
        // names the same host.
        String resource = "https://" + host;
        List<NameValuePair> params = new ArrayList<>(8);
        params.add(new BasicNameValuePair("grant_type", "password"));
        params.add(new BasicNameValuePair("scope", resource + "/.default"));
        params.add(new BasicNameValuePair("client_id", graphHostInfo.getClientId()));
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("resource", resource));
        KeyStore.PrivateKeyEntry certificate = graphHostInfo.getCertificate();
        // With a certificate, a client assertion built by ExchangeGraphService.getClientAssertion
        // from the key, certificate, token URL and client id replaces the secret.
        if (certificate != null) {
            params.add(new BasicNameValuePair("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer"));
            params.add(new BasicNameValuePair("client_assertion", ExchangeGraphService.getClientAssertion(certificate.getPrivateKey(),
                (X509Certificate) certificate.getCertificate(), url, graphHostInfo.getClientId())));
        } else {
            params.add(new BasicNameValuePair("client_secret", graphHostInfo.getClientSecret()));
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        // A null token means the token request carries no Authorization or Accept header.
        JsonObject answer = execute(post, null);
        // Error statuses have already thrown in execute; this catches an empty body or an answer
        // without access_token, and puts that answer in the message.
        if (answer == null || !answer.has("access_token")) {
            throw new SharePointOnlineServiceException("No access token for " + resource + ": " + answer);
        }
        return answer.get("access_token").getAsString();
    }

    private JsonObject execute(HttpUriRequest request, String token) throws SharePointOnlineServiceException {
        // Headers are only added for API calls, since the token request is sent with a null token.
        if (token != null) {
            request.setHeader("Authorization", "Bearer " + token);
            request.setHeader("Accept", ACCEPT);
        }
        // try-with-resources closes the response after its body has been read.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            // A response with no entity counts as an empty body.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Only 2xx statuses pass, so 3xx answers also fail.
            if (status < 200 || status > 299) {
                throw new SharePointOnlineServiceException(String.format(HTTP_ERROR, status, request.getURI(), body));
            }
            // For an empty body Gson gives null, which getAccessToken checks for.
            return new Gson().fromJson(body, JsonObject.class);
        } catch (IOException e) {
            // Transport failures keep their cause, and their message never starts with "HTTP ", so
            // isAccessDenied never matches them.
            throw new SharePointOnlineServiceException("Request failed: " + request.getURI(), e);
        }
    }
}
