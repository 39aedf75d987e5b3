/*
 * Stand-in for SharePoint Online's REST API on the tenant's hosts (webs, their role assignments and
 * whether they inherit them) and on its admin host (SetSiteAdmin), for a user token that the stand-in
 * issued for that host. A user reads a site only as an administrator of its site collection.
 */
package standin;

import static standin.StandIn.list;
import static standin.StandIn.strings;
import static standin.StandIn.text;

import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

final class SharePointRest {
    private static final String SET_SITE_ADMIN = "/_api/Microsoft.Online.SharePoint.TenantAdministration.Tenant/SetSiteAdmin";
    private static final String USER_LOGIN     = "i:0#.f|membership|";

    private final StandIn standIn;

    SharePointRest(StandIn standIn) {
        this.standIn = standIn;
    }

    StandIn.Answer answer(String host, HttpExchange exchange) throws Exception {
        DecodedJWT token = standIn.verifyToken(exchange, "https://" + host);
        if (token == null) {
            JsonObject body = new JsonObject();
            body.addProperty("error_description", "Invalid JWT token. The token is not valid for this host.");
            return new StandIn.Answer(401, body);
        }
        String upn = token.getClaim("upn").asString();
        String path = exchange.getRequestURI().getPath();
        if (host.endsWith("-admin.sharepoint.com") && path.equals(SET_SITE_ADMIN)) {
            if (strings(standIn.tenant, "sharePointAdmins").stream().noneMatch(upn::equalsIgnoreCase)) {
                return accessDenied();
            }
            JsonObject request = new Gson().fromJson(StandIn.body(exchange), JsonObject.class);
            JsonObject site = site(text(request, "url"));
            JsonArray admins = site.getAsJsonArray("admins");
            JsonPrimitive admin = new JsonPrimitive(text(request, "loginName").replace(USER_LOGIN, ""));
            if (request.get("isSiteAdmin").getAsBoolean()) {
                // A login that is already listed is added again here, so it can appear twice,
                // whereas SharePoint keeps one entry per site admin; removing drops only the first
                // copy.
                admins.add(admin);
            } else {
                admins.remove(admin);
            }
            JsonObject body = new JsonObject();
            body.addProperty("odata.null", true);
            return new StandIn.Answer(200, body);
        }
        String[] webAndApi = path.split("/_api/", 2);
        JsonObject site = site("https://" + host + webAndApi[0].replaceFirst("/$", ""));
        JsonObject collection = site.has("root") ? site : site(text(site, "id").replaceFirst(",[^,]+$", ""));
        // Only administrators of the site collection may read here, whereas SharePoint Online also
        // lets users and groups with permissions on the site read it.
        if (strings(collection, "admins").stream().noneMatch(upn::equalsIgnoreCase)) {
            return accessDenied();
        }
        JsonObject body = new JsonObject();
        // Query options such as $select and $expand are ignored, and only these three web paths
        // are served, whereas SharePoint answers many more; all others give 404 here.
        switch (webAndApi.length > 1 ? webAndApi[1] : "") {
            case "web":
                body.addProperty("Title", text(site, "displayName"));
                body.addProperty("Url", text(site, "webUrl"));
                return new StandIn.Answer(200, body);
            case "web/HasUniqueRoleAssignments":
                body.addProperty("value", hasUnique(site));
                return new StandIn.Answer(200, body);
            case "web/RoleAssignments":
                JsonObject assigning = site;
                while (!hasUnique(assigning)) {
                    assigning = site(parentUrl(assigning));
                }
                JsonArray value = new JsonArray();
                // Member is always filled in and PrincipalId and RoleDefinitionBindings are left
                // out, whereas SharePoint gives Member only when it is asked for with $expand and
                // always gives PrincipalId.
                for (JsonElement principal : assigning.getAsJsonArray("roleAssignments")) {
                    JsonObject assignment = new JsonObject();
                    assignment.add("Member", member(principal));
                    value.add(assignment);
                }
                body.add("value", value);
                return new StandIn.Answer(200, body);
            default:
                return StandIn.error(404, "-1, Microsoft.SharePoint.Client.ResourceNotFoundException", "Cannot find resource for the request " + path);
        }
    }

    private static boolean hasUnique(JsonObject site) {
        return site.has("root") || site.has("uniqueRoleAssignments") && site.get("uniqueRoleAssignments").getAsBoolean();
    }

    /** The site by its webUrl, or by the id of its collection's root site ("{host},{collection}"); 404 for one it doesn't have. */
    private JsonObject site(String key) {
        return list(standIn.tenant, "sites").stream()
            .filter(s -> key.equalsIgnoreCase(text(s, "webUrl")) || s.has("root") && text(s, "id").startsWith(key + ","))
            .findFirst().orElseThrow(() -> StandIn.failure(404, "-2147024894, System.IO.FileNotFoundException", "File Not Found: " + key));
    }

    private String parentUrl(JsonObject site) {
        String parentId = text(site, "parent");
        return list(standIn.tenant, "sites").stream().filter(s -> parentId.equals(text(s, "id"))).map(s -> text(s, "webUrl")).findFirst().orElseThrow();
    }

    /** A principal as SharePoint writes it: 1 user, 4 security group (Everyone too), 8 SharePoint group with its Users. */
    private JsonObject member(JsonElement principal) {
        JsonObject member = new JsonObject();
        if (principal.isJsonObject()) {
            JsonArray users = new JsonArray();
            principal.getAsJsonObject().getAsJsonArray("members").forEach(m -> users.add(member(m)));
            return member(member, text(principal.getAsJsonObject(), "title"), text(principal.getAsJsonObject(), "title"), 8, users);
        }
        String name = principal.getAsString();
        String groupId = name.replaceFirst("_o$", "");
        JsonObject user = list(standIn.tenant, "users").stream().filter(u -> name.equalsIgnoreCase(text(u, "userPrincipalName"))).findFirst().orElse(null);
        JsonObject group = list(standIn.tenant, "groups").stream().filter(g -> groupId.equalsIgnoreCase(text(g, "id"))).findFirst().orElse(null);
        if (user != null) {
            return member(member, USER_LOGIN + name, text(user, "displayName"), 1, null);
        } else if (group != null) {
            boolean unified = strings(group, "groupTypes").contains("Unified");
            return member(member, (unified ? "c:0o.c|federateddirectoryclaimprovider|" : "c:0t.c|tenant|") + name, text(group, "displayName"), 4, null);
        } else if (name.equals("Everyone")) {
            return member(member, "c:0(.s|true)", name, 4, null);
        } else if (name.equals("Everyone except external users")) {
            return member(member, "c:0-.f|rolemanager|spo-grid-all-users/" + standIn.tenantId(), name, 4, null);
        }
        return member(member, name, name, 1, null);
    }

    private static JsonObject member(JsonObject member, String loginName, String title, int principalType, JsonArray users) {
        member.addProperty("LoginName", loginName);
        member.addProperty("Title", title);
        member.addProperty("PrincipalType", principalType);
        if (users != null) {
            member.add("Users", users);
        }
        return member;
    }

    private static StandIn.Answer accessDenied() {
        JsonObject message = new JsonObject();
        message.addProperty("lang", "en-US");
        message.addProperty("value", "Access denied. You do not have permission to perform this action or access this resource.");
        JsonObject error = new JsonObject();
        error.addProperty("code", "-2147024891, System.UnauthorizedAccessException");
        error.add("message", message);
        JsonObject body = new JsonObject();
        body.add("odata.error", error);
        return new StandIn.Answer(403, body);
    }
}
