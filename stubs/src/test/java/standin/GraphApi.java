/*
 * Stand-in for Microsoft Graph (v1.0 and beta): the users, groups, drives, sites and teams of the tenant
 * file, answered as Graph does (collections paged with @odata.nextLink, $select, errors as
 * {"error": {"code", "message"}}), for a bearer token that the stand-in issued for Graph.
 */
package standin;

import static standin.StandIn.failure;
import static standin.StandIn.list;
import static standin.StandIn.text;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class GraphApi {
    private static final String      ROOT      = "https://graph.microsoft.com/";
    private static final Pattern     GUID      = Pattern.compile("[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}");
    private static final Pattern     SITE_PATH = Pattern.compile("sites/([^/,]+):(/.*)");
    private static final Set<String> HIDDEN    = Set.of("password", "mailboxPurpose", "members", "channels", "owner", "site", "root", "parent", "group",
                                                        "admins", "roleAssignments", "uniqueRoleAssignments");

    private final StandIn standIn;
    private int           failuresLeft;
    private int           failureStatus;
    private String        retryAfter;

    GraphApi(StandIn standIn) {
        this.standIn = standIn;
    }

    /**
     * A test switch with no Graph counterpart: the next count authorised requests fail with
     * status, plus Retry-After when it is not null. A $batch call uses up one failure as a whole,
     * not one per step.
     */
    synchronized void fail(int count, int status, String retryAfter) {
        this.failuresLeft = count;
        this.failureStatus = status;
        this.retryAfter = retryAfter;
    }

    StandIn.Answer answer(HttpExchange exchange) throws IOException {
        if (standIn.verifyToken(exchange, "https://graph.microsoft.com") == null) {
            return StandIn.error(401, "InvalidAuthenticationToken", "Access token is empty or invalid.");
        }
        synchronized (this) {
            if (failuresLeft > 0) {
                failuresLeft--;
                StandIn.Answer failed = StandIn.error(failureStatus, "Http" + failureStatus, "Failure set by a test.");
                return retryAfter == null ? failed : new StandIn.Answer(failureStatus, failed.body(), Map.of("Retry-After", retryAfter));
            }
        }
        // Any first path segment is taken as the version, while Graph answers only v1.0 and beta.
        String[] versionAndPath = exchange.getRequestURI().getRawPath().substring(1).split("/", 2);
        if (versionAndPath[1].equals("$batch")) {
            // Steps are answered one by one in request order, and each response holds only id,
            // status and body. Graph may return batch responses in any order, and with headers
            // such as Retry-After on a throttled step.
            return batch(versionAndPath[0], new Gson().fromJson(StandIn.body(exchange), JsonObject.class));
        }
        return route(versionAndPath[0], versionAndPath[1], exchange.getRequestURI().getRawQuery());
    }

    /** Each step is answered through the same routes. */
    private StandIn.Answer batch(String version, JsonObject request) {
        JsonArray responses = new JsonArray();
        for (JsonObject step : list(request, "requests")) {
            String[] pathAndQuery = text(step, "url").replaceFirst("^/", "").split("\\?", 2);
            StandIn.Answer answer;
            try {
                answer = route(version, pathAndQuery[0], pathAndQuery.length > 1 ? pathAndQuery[1] : null);
            } catch (StandIn.Failure failure) {
                answer = failure.answer;
            }
            JsonObject response = new JsonObject();
            response.addProperty("id", text(step, "id"));
            response.addProperty("status", answer.status());
            response.add("body", answer.body());
            responses.add(response);
        }
        JsonObject body = new JsonObject();
        body.add("responses", responses);
        return new StandIn.Answer(200, body);
    }

    private StandIn.Answer route(String version, String rawPath, String rawQuery) {
        Map<String, String> query = StandIn.params(rawQuery);
        String path = StandIn.decode(rawPath);
        Matcher sitePath = SITE_PATH.matcher(path);
        if (sitePath.matches()) {
            String webUrl = "https://" + sitePath.group(1) + sitePath.group(2).replaceFirst("/$", "");
            return one(first("sites", s -> webUrl.equalsIgnoreCase(text(s, "webUrl")), "itemNotFound", webUrl), query);
        }
        String[] segments = path.split("/");
        String id = segments.length > 1 ? segments[1] : null;
        String route = id == null ? path : segments[0] + "/{id}" + path.substring(segments[0].length() + 1 + id.length());
        switch (route) {
            case "users":
                // Query options other than $top, top, $select and $skiptoken are ignored here,
                // whereas Graph would apply $filter and others to users.
                return page(list(standIn.tenant, "users"), version, rawPath, rawQuery);
            case "users/{id}":
                return one(find("users", id), query);
            case "users/{id}/drive":
                return one(personalDrive(find("users", id)), query);
            case "users/{id}/mailboxSettings/userPurposeV2":
                String purpose = text(find("users", id), "mailboxPurpose");
                if (purpose == null) {
                    throw failure(404, "MailboxNotEnabledForRESTAPI", "The mailbox is either inactive, soft-deleted, or is hosted on-premise.");
                }
                JsonObject value = new JsonObject();
                value.addProperty("value", purpose);
                return new StandIn.Answer(200, value);
            case "groups":
                return page(list(standIn.tenant, "groups").stream().filter(groupFilter(query.get("$filter"))).collect(Collectors.toList()), version, rawPath, rawQuery);
            case "groups/{id}":
                return one(find("groups", id), query);
            case "groups/{id}/members":
                List<JsonObject> members = StandIn.strings(find("groups", id), "members").stream().map(this::directoryObject).collect(Collectors.toList());
                return page(members, version, rawPath, rawQuery);
            case "groups/{id}/drive":
                find("groups", id);
                return one(first("drives", d -> id.equalsIgnoreCase(text(d, "owner")), "itemNotFound", id), query);
            case "groups/{id}/sites/root":
                find("groups", id);
                return one(first("sites", s -> id.equalsIgnoreCase(text(s, "group")) && s.has("root"), "itemNotFound", id), query);
            case "drives/{id}":
                guid(id);
                return one(first("drives", d -> id.equalsIgnoreCase(text(d, "id")) || id.equalsIgnoreCase(text(d, "owner")) && "business".equals(text(d, "driveType")),
                                  null, id), query);
            case "sites":
                return page(list(standIn.tenant, "sites").stream().filter(s -> s.has("root") && !text(s, "webUrl").contains("/personal/")).collect(Collectors.toList()),
                            version, rawPath, rawQuery);
            case "sites/{id}":
                return one(site(id), query);
            case "sites/{id}/sites":
                String parentId = text(site(id), "id");
                return page(list(standIn.tenant, "sites").stream().filter(s -> parentId.equals(text(s, "parent"))).collect(Collectors.toList()), version, rawPath, rawQuery);
            case "sites/{id}/drive":
                String siteId = text(site(id), "id");
                return one(first("drives", d -> siteId.equals(text(d, "site")), "itemNotFound", id), query);
            case "sites/{id}/drives":
                String drivesSiteId = text(site(id), "id");
                return page(list(standIn.tenant, "drives").stream().filter(d -> drivesSiteId.equals(text(d, "site"))).collect(Collectors.toList()), version, rawPath, rawQuery);
            case "teams/{id}":
                return one(find("teams", id), query);
            case "teams/{id}/members":
                return page(list(find("teams", id), "members").stream().map(this::conversationMember).collect(Collectors.toList()), version, rawPath, rawQuery);
            case "teams/{id}/channels":
                return page(list(find("teams", id), "channels"), version, rawPath, rawQuery);
            default:
                throw failure(400, "BadRequest", "Resource not found for the segment '" + path + "'.");
        }
    }

    private static Predicate<JsonObject> groupFilter(String filter) {
        if (filter == null) {
            return g -> true;
        }
        // Only these two filters are understood, compared without regard to case or spacing. Any
        // other clause gives 400 here, even where Graph would accept it.
        switch (filter.replaceAll("\\s+", " ").toLowerCase()) {
            case "grouptypes/any(c:c eq 'unified')":
                return g -> StandIn.strings(g, "groupTypes").contains("Unified");
            case "resourceprovisioningoptions/any(x:x eq 'team')":
                return g -> StandIn.strings(g, "resourceProvisioningOptions").contains("Team");
            default:
                throw failure(400, "invalidRequest", "Invalid filter clause: " + filter);
        }
    }

    private static void guid(String id) {
        if (!GUID.matcher(id).matches()) {
            throw failure(400, "invalidRequest", "Invalid object identifier '" + id + "'.");
        }
    }

    /** A user (by id or userPrincipalName), group or team; 400 for an id of the wrong form, 404 for an unknown one. */
    private JsonObject find(String collection, String id) {
        if (!(collection.equals("users") && id.contains("@"))) {
            guid(id);
        }
        return first(collection, o -> id.equalsIgnoreCase(text(o, "id")) || id.equalsIgnoreCase(text(o, "userPrincipalName")), null, id);
    }

    private JsonObject first(String collection, Predicate<JsonObject> predicate, String notFoundCode, String id) {
        return list(standIn.tenant, collection).stream().filter(predicate).findFirst().orElseThrow(() -> failure(404,
            notFoundCode != null ? notFoundCode : collection.equals("drives") ? "itemNotFound" : "Request_ResourceNotFound",
            "Resource '" + id + "' does not exist or one of its queried reference-property objects are not present."));
    }

    /** A drive's own id, or a user's id for that user's OneDrive. */
    private JsonObject personalDrive(JsonObject user) {
        String userId = text(user, "id");
        return first("drives", d -> userId.equals(text(d, "owner")) && "business".equals(text(d, "driveType")), "itemNotFound", userId);
    }

    /** "{host},{collection},{web}", or "{host},{collection}" for the collection's root site. */
    private JsonObject site(String id) {
        String[] parts = id.split(",");
        if (parts.length < 2 || parts.length > 3 || !GUID.matcher(parts[1]).matches() || parts.length == 3 && !GUID.matcher(parts[2]).matches()) {
            throw failure(400, "invalidRequest", "Invalid hostname for this tenancy: '" + id + "'.");
        }
        return first("sites", s -> parts.length == 3 ? id.equalsIgnoreCase(text(s, "id")) : s.has("root") && text(s, "id").startsWith(id + ","),
                     "itemNotFound", id);
    }

    private JsonObject directoryObject(String id) {
        boolean user = list(standIn.tenant, "users").stream().anyMatch(u -> id.equals(text(u, "id")));
        JsonObject member = view(find(user ? "users" : "groups", id));
        member.addProperty("@odata.type", user ? "#microsoft.graph.user" : "#microsoft.graph.group");
        return member;
    }

    private JsonObject conversationMember(JsonObject teamMember) {
        JsonObject user = find("users", text(teamMember, "userId"));
        JsonObject member = new JsonObject();
        member.addProperty("@odata.type", "#microsoft.graph.aadUserConversationMember");
        member.addProperty("id", text(user, "id"));
        member.add("roles", teamMember.get("roles"));
        member.addProperty("displayName", text(user, "displayName"));
        member.addProperty("userId", text(user, "id"));
        member.addProperty("email", text(user, "mail"));
        return member;
    }

    /** The Graph form of a tenant item: the stand-in's own fields left out, root, parentReference and owner as Graph writes them. */
    private JsonObject view(JsonObject item) {
        JsonObject view = new JsonObject();
        item.entrySet().stream().filter(e -> !HIDDEN.contains(e.getKey())).forEach(e -> view.add(e.getKey(), e.getValue()));
        if (item.has("root")) {
            view.add("root", new JsonObject());
        }
        if (item.has("parent")) {
            JsonObject parentReference = new JsonObject();
            parentReference.addProperty("siteId", text(item, "parent"));
            view.add("parentReference", parentReference);
        }
        if (item.has("owner")) {
            String ownerId = text(item, "owner");
            boolean user = list(standIn.tenant, "users").stream().anyMatch(u -> ownerId.equals(text(u, "id")));
            JsonObject identity = new JsonObject();
            identity.addProperty("id", ownerId);
            identity.addProperty("displayName", text(find(user ? "users" : "groups", ownerId), "displayName"));
            JsonObject owner = new JsonObject();
            owner.add(user ? "user" : "group", identity);
            view.add("owner", owner);
        }
        return view;
    }

    /** Only the $select-ed properties, with @odata.type. */
    private static JsonObject select(JsonObject view, Map<String, String> query) {
        if (!query.containsKey("$select")) {
            return view;
        }
        Set<String> selected = Set.of(query.get("$select").split(","));
        JsonObject result = new JsonObject();
        view.entrySet().stream().filter(e -> selected.contains(e.getKey()) || e.getKey().equals("@odata.type")).forEach(e -> result.add(e.getKey(), e.getValue()));
        return result;
    }

    private StandIn.Answer one(JsonObject item, Map<String, String> query) {
        return new StandIn.Answer(200, select(view(item), query));
    }

    /** {"value": [...]} of top, $top or the tenant's page size, with @odata.nextLink to the next page. */
    private StandIn.Answer page(List<JsonObject> items, String version, String rawPath, String rawQuery) {
        Map<String, String> query = StandIn.params(rawQuery);
        int size = Integer.parseInt(query.getOrDefault("$top", query.getOrDefault("top", text(standIn.tenant, "pageSize"))));
        // The skip token here is a plain item offset, whereas Graph's skip tokens are opaque
        // strings that a client cannot compute.
        int skip = Integer.parseInt(query.getOrDefault("$skiptoken", "0"));
        JsonArray value = new JsonArray();
        items.stream().skip(skip).limit(size).map(item -> select(item.has("@odata.type") ? item : view(item), query)).forEach(value::add);
        JsonObject body = new JsonObject();
        body.add("value", value);
        if (skip + size < items.size()) {
            String rest = rawQuery == null ? "" : rawQuery.replaceAll("&?(\\$|%24)skiptoken=\\d+", "");
            body.addProperty("@odata.nextLink", ROOT + version + "/" + rawPath + "?" + rest + "&$skiptoken=" + (skip + size));
        }
        return new StandIn.Answer(200, body);
    }
}
