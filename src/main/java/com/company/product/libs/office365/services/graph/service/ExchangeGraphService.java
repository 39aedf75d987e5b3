/*
 * Wraps Microsoft Graph calls for one tenant, authenticated with app-only client credentials, to
 * list and check users, Microsoft 365 groups, OneDrives, SharePoint sites and Teams. It also
 * decides which users count toward licensing. Two Graph clients, one on v1.0 and one on beta,
 * share a single ClientCredentialProvider, so both use the same access token. Most Graph reads go
 * through getWithRetry or getCollectionPageWithRetry, which call handleRetryableGraphServiceErrors
 * to sleep and retry throttling and gateway errors. The license checks in collectMembersOfSite and
 * getMembersOfTeam write each user's mailbox type into a map the caller passes in and keeps, so
 * later calls can skip fetching it again. close() must be called to stop the HTTP thread pools of
 * both clients.
 */
package com.company.product.libs.office365.services.graph.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.company.product.libs.office365.services.Office365LibraryConstants;
import com.company.product.libs.office365.services.graph.exception.ExchangeGraphServiceException;
import com.company.product.libs.office365.services.graph.exception.ExchangeGraphThrottlingException;
import com.company.product.libs.office365.services.graph.exception.NotConsentedClientIdException;
import com.company.product.libs.office365.services.graph.exception.OAuth2ClientCredentialInvalidException;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.model.response.GetGroupsResponse;
import com.company.product.libs.office365.services.graph.model.response.GetOneDrivesResponse;
import com.company.product.libs.office365.services.graph.model.response.GetSharePointsResponse;
import com.company.product.libs.office365.services.graph.model.response.GetUsersResponse;
import com.company.product.libs.office365.services.graph.progress.StopListener;
import com.company.product.libs.office365.services.graph.utils.ExchangeUtils;
import com.company.product.libs.office365.services.graph.utils.SharePointUtils;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.graph.auth.confidentialClient.ClientCredentialProvider;
import com.microsoft.graph.content.BatchRequestContent;
import com.microsoft.graph.content.BatchResponseContent;
import com.microsoft.graph.content.BatchResponseStep;
import com.microsoft.graph.http.CoreHttpProvider;
import com.microsoft.graph.http.CustomRequest;
import com.microsoft.graph.http.GraphError;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.http.IHttpProvider;
import com.microsoft.graph.models.AadUserConversationMember;
import com.microsoft.graph.models.Channel;
import com.microsoft.graph.models.ConversationMember;
import com.microsoft.graph.models.DirectoryObject;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.models.Team;
import com.microsoft.graph.models.User;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.ChannelCollectionPage;
import com.microsoft.graph.requests.ConversationMemberCollectionPage;
import com.microsoft.graph.requests.ConversationMemberCollectionRequest;
import com.microsoft.graph.requests.DirectoryObjectCollectionReferenceRequest;
import com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.DriveCollectionPage;
import com.microsoft.graph.requests.DriveCollectionRequest;
import com.microsoft.graph.requests.DriveRequest;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.GroupCollectionPage;
import com.microsoft.graph.requests.GroupCollectionRequest;
import com.microsoft.graph.requests.GroupRequest;
import com.microsoft.graph.requests.SiteCollectionPage;
import com.microsoft.graph.requests.SiteCollectionRequest;
import com.microsoft.graph.requests.SiteRequest;
import com.microsoft.graph.requests.TeamRequest;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserCollectionRequest;
import com.microsoft.graph.requests.UserRequest;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import okhttp3.OkHttpClient;

public class ExchangeGraphService implements AutoCloseable {
    /**
     * The ".default" scope asks the token endpoint for every application permission already
     * granted to the client, so the token's roles claim is what the has*Permissions methods check.
     */
    private static final List<String> SCOPES     = Collections.singletonList("https://graph.microsoft.com/.default");
    private static final int          READ_TIMEOUT_MS            = 60000;
    private static final int          CONNECT_TIMEOUT_MS         = 60000;
    /**
     * Upper bound on attempts in getWithRetry and getCollectionPageWithRetry; the retry counter
     * reaching this value ends the loop.
     */
    public static final  int          MAX_RETRIES             = 5;
    /**
     * Base retry delay in seconds; getRetryAfter multiplies it by DELAY_MILLISECONDS to get 10000
     * ms, the first backoff step.
     */
    public static final  int          TIME_DELAY_BETWEEN_RETRIES             = 10;

    private static final String       MEMBER_USER_TYPE           = "Member";
    private static final String       USER_MAILBOX_TYPE          = "user";
    /**
     * Number of requests sent in each Graph JSON batch by getMailboxTypeMap.
     */
    private static final int          MAX_NUMBER_OF_REQUESTS     = 5;
    /**
     * Matched as a substring of the token endpoint's error_description to pick
     * NotConsentedClientIdException over the generic invalid-credential exception.
     */
    private static final String       ERROR_NOT_CONSENTED_CLIENT_ID = "AADSTS65001";
    private static final long         DELAY_MILLISECONDS         = 1000L;
    private static final String       RETRY_AFTER                = "Retry-After";

    private final LoggerInfo loggerInfo;

    private final ClientCredentialProvider clientCredentialProvider;
    private final GraphServiceClient       graphClient;
    private final GraphServiceClient       betaGraphClient;

    /**
     * Set only by the three-argument constructor and false otherwise; handleException reads it to
     * decide whether a throttled listing returns an empty default instead of throwing.
     */
    private boolean skipThrottledItems;

    /**
     * The $select list for users; it must keep id, userType and assignedLicenses, because
     * isValidUser and shouldCountLicense read them from the returned objects.
     */
    private final String userSelectInfo = String
        .join(",", "businessPhones", "displayName", "givenName", "jobTitle", "mail", "mobilePhone", "officeLocation", "preferredLanguage", "surname", "userPrincipalName", "id", "assignedLicenses", "userType");

    private final String oneDriveSelectInfo = String.join(",", "id", "name", "description", "driveType", "owner", "quota", "webUrl");

    private final String sharePointSelectInfo = String.join(",", "id", "name", "displayName", "root", "sharepointIds", "drive", "webUrl");

    /**
     * The $select list for groups; getGroupsWithTeam filters on resourceProvisioningOptions, and
     * this list also asks for that field.
     */
    private final String groupSelectInfo = String.join(",", "id", "displayName", "description", "mail", "mailEnabled", "mailNickname", "members", "memberOf", "resourceProvisioningOptions");
    private final String teamSelectInfo = String.join(",", "id", "displayName", "description", "isArchived", "webUrl");

    /**
     * Both clients are built from the same credential provider and get their own logger wrapper;
     * service roots are set after building, so every request from graphClient goes to v1.0 and
     * every request from betaGraphClient goes to beta.
     */
    public ExchangeGraphService(ExchangeGraphHostInfo graphHostInfo, LoggerInfo loggerInfo) {
        this.loggerInfo = loggerInfo;
        clientCredentialProvider =
            new ClientCredentialProvider(graphHostInfo.getClientId(), SCOPES, graphHostInfo.getClientSecret(), graphHostInfo.getCertificate(), graphHostInfo.getTenantId(), null);

        this.graphClient = GraphServiceClient.builder().authenticationProvider(clientCredentialProvider)
                             .logger(new DefaultLogger(loggerInfo.getLogger(), loggerInfo.getDumpLogger(), loggerInfo.getExceptionLogger(), loggerInfo.isDebugMode())).buildClient();
        this.graphClient.setServiceRoot("https://graph.microsoft.com/v1.0");

        this.betaGraphClient = GraphServiceClient.builder().authenticationProvider(clientCredentialProvider)
            .logger(new DefaultLogger(loggerInfo.getLogger(), loggerInfo.getDumpLogger(), loggerInfo.getExceptionLogger(), loggerInfo.isDebugMode())).buildClient();
        this.betaGraphClient.setServiceRoot("https://graph.microsoft.com/beta");
    }

    /**
     * Delegates to the main constructor first, because skipThrottledItems can only be assigned
     * after the clients exist.
     */
    public ExchangeGraphService(ExchangeGraphHostInfo graphHostInfo, LoggerInfo loggerInfo, boolean skipThrottledItems) {
        this(graphHostInfo, loggerInfo);
        this.skipThrottledItems = skipThrottledItems;
    }

    /**
     * Because the method is protected, a subclass can override it to change how
     * handleRetryableGraphServiceErrors waits between retries.
     */
    protected void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    /**
     * Each has*Permissions method fetches the current app token from the shared provider and
     * passes it to hasPermissions with one required permission list from
     * Office365LibraryConstants; the methods differ only in which list they pass.
     */
    public boolean hasUserMailboxPermissions() {
        String accessToken = clientCredentialProvider.getAccessToken();
        return hasPermissions(accessToken, Office365LibraryConstants.USER_MAILBOX_PERMISSIONS);
    }

    public boolean hasGroupMailboxPermissions() {
        String accessToken = clientCredentialProvider.getAccessToken();
        return hasPermissions(accessToken, Office365LibraryConstants.GROUP_MAILBOX_PERMISSIONS);
    }

    public boolean hasOneDrivePermissions() {
        String accessToken = clientCredentialProvider.getAccessToken();
        return hasPermissions(accessToken, Office365LibraryConstants.ONE_DRIVE_PERMISSIONS);
    }

    public boolean hasSharePointPermissions() {
        String accessToken = clientCredentialProvider.getAccessToken();
        return hasPermissions(accessToken, Office365LibraryConstants.SHARE_POINT_PERMISSIONS);
    }
    
    public boolean hasTeamPermissions() {
        String accessToken = clientCredentialProvider.getAccessToken();
        return hasPermissions(accessToken, Office365LibraryConstants.TEAM_PERMISSIONS);
    }
    
    /**
     * Reads every user page by page, keeps only users with a non-empty id, and wraps them. A
     * throttling failure either yields an empty response or is rethrown, depending on
     * skipThrottledItems.
     */
    public GetUsersResponse getUsers() throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();

            UserCollectionRequest userCollectionPageRequest = graphClient.users().buildRequest().select(userSelectInfo);
            // The first page goes through the collection retry helper, so repeated throttling
            // throws ExchangeGraphThrottlingException instead of returning a null page.
            UserCollectionPage userCollectionPage = getCollectionPageWithRetry(userCollectionPageRequest::get);

            List<User> users = new ArrayList<>(userCollectionPage.getCurrentPage());
            // Follows next-page links until Graph gives none; each page fetch is retried on its
            // own and appended in order.
            while (userCollectionPage.getNextPage() != null) {
                userCollectionPage = getCollectionPageWithRetry(userCollectionPage.getNextPage().buildRequest()::get);
                users.addAll(userCollectionPage.getCurrentPage());
            }

            users = users.stream().filter(this::isValidUser).collect(Collectors.toList());
            return new GetUsersResponse(users);
        } catch (Throwable t) {
            // Every failure is routed through handleException, including exceptions that are
            // already ExchangeGraphServiceException; only a throttling exception can become the
            // empty default.
            return handleException(t, new GetUsersResponse(Collections.emptyList()));
        }
    }

    /**
     * getWithRetry returns null when every retry is used up, so a null result here means repeated
     * retryable errors, not a missing user; any other error is wrapped.
     */
    public User getUserById(String userId) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            UserRequest userRequest = graphClient.users(userId).buildRequest().select(userSelectInfo);
            return getWithRetry(userRequest::get);
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }

    /**
     * Any failure is logged and turned into null, which shouldCountLicense then treats as not
     * countable.
     */
    public User getUserByIdNoException(String userId) {
        try {
            return getUserById(userId);
        } catch (Throwable t) {
            logException(t);
            return null;
        }
    }

    public Group getGroupById(String groupId) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            GroupRequest groupRequest = graphClient.groups(groupId).buildRequest().select(groupSelectInfo);
            return getWithRetry(groupRequest::get);
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }

    /**
     * Reports false only when the root cause is a Graph 404. Throttling, permission errors and
     * other failures all count as existing.
     */
    public boolean isUserMailboxExist(String userId) {
        try {
            getUserById(userId);
            return true;
        } catch (Throwable t) {
            return !isNotFoundException(t);
        }
    }

    /**
     * Uses the same rule as isUserMailboxExist: only a Graph 404 root cause means the group is
     * absent.
     */
    public boolean isGroupMailboxExist(String groupId) {
        try {
            getGroupById(groupId);
            return true;
        } catch (Throwable t) {
            return !isNotFoundException(t);
        }
    }

    /**
     * A user counts when the id is valid, the userType equals "Member" in any case, at least one
     * license is assigned, and ExchangeUtils does not exclude the user; a null user fails at
     * isValidUser.
     */
    private boolean shouldCountLicense(User user) {
        try {
            return isValidUser(user) && MEMBER_USER_TYPE.equalsIgnoreCase(user.userType) &&
                   (user.assignedLicenses != null && !user.assignedLicenses.isEmpty() && !ExchangeUtils.shouldIgnoreLicenceCounting(user));
        } catch (Throwable t) {
            return !isNotFoundException(t);
        }
    }

    /**
     * Looks up the user first, then asks for the drive using the user id as the drive id. A null
     * user or a null drive gives false; errors follow the 404-only rule.
     */
    public boolean isUserOneDriveExist(String userId) {
        try {
            User user = getUserById(userId);
            if (user == null) {
                return false;
            }

            DriveRequest driveRequest = graphClient.drives(userId).buildRequest().select(oneDriveSelectInfo);
            Drive drive = getWithRetry(driveRequest::get);
            return drive != null;
        } catch (Throwable t) {
            return !isNotFoundException(t);
        }
    }

    /**
     * Like isUserOneDriveExist, but reads the group's own default drive through the group path.
     */
    public boolean isGroupOneDriveExist(String groupId) {
        try {
            Group group = getGroupById(groupId);
            if (group == null) {
                return false;
            }

            DriveRequest driveRequest = graphClient.groups(groupId).drive().buildRequest().select(oneDriveSelectInfo);
            Drive drive = getWithRetry(driveRequest::get);
            return drive != null;
        } catch (Throwable t) {
            return !isNotFoundException(t);
        }
    }

    /**
     * A null site, which getWithRetry can return after spent retries, gives false; a thrown 404
     * also gives false.
     */
    public boolean isSharePointSiteExist(String id) {
        try {
            Site site = getSharePointById(id);
            return site != null;
        } catch (Throwable t) {
            return !isNotFoundException(t);
        }
    }

    /**
     * Unlike the other existence checks, a 403 also yields false, so a team the app may not read
     * is reported as absent.
     */
    public boolean isTeamExist(String guid) {
        try {
            assertNotEmptyClient();
            TeamRequest teamRequest = graphClient.teams(guid).buildRequest().select(teamSelectInfo);
            Team team = getWithRetry(teamRequest::get);
            return team != null;
        } catch (Throwable t) {
            return !isNotFoundException(t) && !isForbiddenException(t);
        }
    }

    /**
     * Reads the beta mailboxSettings/userPurposeV2 resource of one user and returns its "value"
     * field; any failure is logged and yields null.
     */
    public String getMailboxType(String userId) {
        try {
            assertNotEmptyBetaClient();
            String buildUrl = "/users/" + userId + "/mailboxSettings/userPurposeV2";
            JsonObject userPurpose = (JsonObject) betaGraphClient.customRequest(buildUrl).buildRequest().get();
            // toString on a JSON string keeps its quotes, so a value serialized as "user" with
            // quotes becomes user after the replace.
            return userPurpose.get("value").toString().replace("\"", "");
        } catch (Throwable t) {
            logException(t);
            return null;
        }
    }

    /**
     * Batches the same beta userPurposeV2 request for many users and maps user id to purpose.
     * Users whose step is missing, not 200, or has no body are left out of the map, and an empty
     * input gives an empty map.
     */
    public Map<String, String> getMailboxTypeMap(List<String> mailboxIds) throws IOException {
        Map<String, String> mailboxTypeMap = new HashMap<>();
        List<CustomRequest> batchSteps = new ArrayList<>();
        int startPosition = 0;
        for (int i = 0; i < mailboxIds.size(); i++) {
            String mailboxId = mailboxIds.get(i);
            String buildUrl = "/users/" + mailboxId + "/mailboxSettings/userPurposeV2";
            CustomRequest customRequest = betaGraphClient.customRequest(buildUrl).buildRequest();
            batchSteps.add(customRequest);
            // send the requests collected since the last batch as one batch call
            if (batchSteps.size() % MAX_NUMBER_OF_REQUESTS == 0 || batchSteps.size() == mailboxIds.size()) {
                // The check above fires after every fifth request and once more when the last id
                // is added. For 12 ids, batches cover positions 0-5, 5-10 and 10-12.
                BatchRequestContent batchRequestContent = new BatchRequestContent();

                // batchSteps and mailboxIds stay index-aligned, so the same subList bounds pick
                // each request and the id it was built for.
                List<CustomRequest> chunkRequests = batchSteps.subList(startPosition, batchSteps.size());
                List<String> chunkMailboxIds = mailboxIds.subList(startPosition, batchSteps.size());
                Map<String, String> stepIdToMailboxId = new HashMap<>();
                for (int j = 0; j < chunkRequests.size(); j++) {
                    // Batch step ids are produced by BatchRequestContent, so the id-to-user map is
                    // the only way to tie each response back to its user.
                    String stepId = batchRequestContent.addBatchRequestStep(chunkRequests.get(j));
                    stepIdToMailboxId.put(stepId, chunkMailboxIds.get(j));
                }
                BatchResponseContent batchResponseContent = betaGraphClient.batch().buildRequest().post(batchRequestContent);

                // Responses are read per step id, so their order in the batch reply does not
                // matter.
                for (Map.Entry<String, String> entry : stepIdToMailboxId.entrySet()) {
                    BatchResponseStep<JsonElement> response = batchResponseContent.getResponseById(entry.getKey());
                    if (response != null && response.status == HttpURLConnection.HTTP_OK && response.body != null) {
                        JsonObject userPurpose = response.body.getAsJsonObject();
                        String userPurposeResult = userPurpose.get("value").toString().replace("\"", "");
                        mailboxTypeMap.put(entry.getValue(), userPurposeResult);
                    }
                }

                // Moves the window start to the end of the chunk just sent, so the next batch
                // sends only new requests.
                startPosition = batchSteps.size();
            }
        }

        return mailboxTypeMap;
    }

    /**
     * Calls getOneDrive for each id in order; users whose drive could not be read are skipped, so
     * the result can be shorter than the input.
     */
    public GetOneDrivesResponse getOneDrives(List<String> userIds) throws ExchangeGraphServiceException {
        List<Drive> drives = new ArrayList<>();
        for (String userId : userIds) {
            Drive drive = getOneDrive(userId);
            if (drive != null) {
                drives.add(drive);
            }
        }

        return new GetOneDrivesResponse(drives);
    }

    /**
     * Reads the drive through the user path. Any error, and a null result after spent retries,
     * yields null; only a missing client throws.
     */
    public Drive getOneDrive(String userId) throws ExchangeGraphServiceException {
        assertNotEmptyClient();
        Drive drive = null;
        try {
            drive = getWithRetry(graphClient.users(userId).drive().buildRequest().select(oneDriveSelectInfo)::get);
        } catch (Throwable ignored) {
        }

        return drive;
    }

    /**
     * Uses the given id as a drive id, the same lookup isUserOneDriveExist does; failures are
     * wrapped, not swallowed.
     */
    public Drive getUserOneDriveById(String userId) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            return getWithRetry(graphClient.drives(userId).buildRequest().select(oneDriveSelectInfo)::get);
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }

    public Drive getGroupOneDriveById(String groupId) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            return getWithRetry(graphClient.groups(groupId).drive().buildRequest().select(oneDriveSelectInfo)::get);
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }
    
    /**
     * Lists only groups whose groupTypes contains "Unified" and follows every page, with the same
     * throttling handling as getUsers.
     */
    public GetGroupsResponse getGroups() throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();

            GroupCollectionRequest groupCollectionRequest = graphClient.groups().buildRequest()
                .filter("grouptypes/any(c:c eq 'Unified')").select(groupSelectInfo);

            GroupCollectionPage groupCollectionPage = getCollectionPageWithRetry(groupCollectionRequest::get);

            List<Group> groups = new ArrayList<>(groupCollectionPage.getCurrentPage());
            while (groupCollectionPage.getNextPage() != null) {
                groupCollectionPage = getCollectionPageWithRetry(groupCollectionPage.getNextPage().buildRequest()::get);
                groups.addAll(groupCollectionPage.getCurrentPage());
            }

            return new GetGroupsResponse(groups);
        } catch (Throwable t) {
            return handleException(t, new GetGroupsResponse(Collections.emptyList()));
        }
    }

    /**
     * Returns the directory object ids of every member page of the group. An invalidRequest error
     * or a 404 yields an empty set; other errors go through handleException.
     */
    public Set<String> getGroupMembers(String id) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            DirectoryObjectCollectionReferenceRequest directoryRequest = graphClient.groups(id).members().buildRequest();
            DirectoryObjectCollectionWithReferencesPage membersOfGroup = getCollectionPageWithRetry(directoryRequest::get);

            List<DirectoryObject> listDirectory = new ArrayList<>(membersOfGroup.getCurrentPage());
            while (membersOfGroup.getNextPage() != null) {
                membersOfGroup = getCollectionPageWithRetry(membersOfGroup.getNextPage().buildRequest()::get);
                listDirectory.addAll(membersOfGroup.getCurrentPage());
            }

            // Collecting into a set removes duplicate ids that appear across pages.
            return listDirectory.stream().map(e -> e.id).collect(Collectors.toSet());

        } catch (Throwable t) {
            if (isInvalidRequestException(t) || isNotFoundException(t)) {
                return Collections.emptySet();
            }
            return handleException(t, Collections.emptySet());
        }
    }

    public Site getSharePointById(String id) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            return getWithRetry(graphClient.sites(id).buildRequest().select(sharePointSelectInfo)::get);
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }

    /**
     * Gathers root site collections from a Graph search, adds personal sites of the licensed
     * users, then creates one SharePointOnlineService per domain found. Throttling follows the
     * skipThrottledItems rule.
     */
    public GetSharePointsResponse getSharePointSites(String username, String password, List<String> licensedUserIds,
                                                     ExchangeGraphHostInfo exchangeGraphHostInfo) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();

            List<Site> rootSites = new ArrayList<>();
            List<Option> requestOptions = new ArrayList<>();
            // The search query option limits results to site entries, and the page size is set to
            // 500.
            requestOptions.add(new QueryOption("@search", "contentclass:STS_Site"));
            requestOptions.add(new QueryOption("top", "500"));
            SiteCollectionRequest siteCollectionRequest = graphClient.sites().buildRequest(requestOptions)
                .select(sharePointSelectInfo);
            SiteCollectionPage siteCollectionPage = getCollectionPageWithRetry(siteCollectionRequest::get);

            // Each page is filtered as it arrives; collectSiteInfo keeps only sites that carry a
            // root facet and pass SharePointUtils validation.
            collectSiteInfo(rootSites, siteCollectionPage);
            while (siteCollectionPage.getNextPage() != null) {
                siteCollectionPage = getCollectionPageWithRetry(siteCollectionPage.getNextPage().buildRequest()::get);
                collectSiteInfo(rootSites, siteCollectionPage);
            }

            // Personal sites are appended to the same list, so their domains are included when the
            // services are created.
            getPersonalSites(rootSites, licensedUserIds);

            List<String> domains = collectDomainsFromSites(rootSites);
            // Each SharePointOnlineService is built with the given username and password for one
            // domain; a constructor failure ends up in handleException.
            Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap = createDomainSharePointOnlineServiceMap(username, password, domains, exchangeGraphHostInfo);

            return new GetSharePointsResponse(rootSites, domainSharePointOnlineServiceMap);
        } catch (Throwable t) {
            return handleException(t, new GetSharePointsResponse(Collections.emptyList(), Collections.emptyMap()));
        }
    }
    
    /**
     * For each group, reads its root SharePoint site through a custom request and collects the
     * site id. Groups that fail are skipped; invalidRequest failures are skipped without logging.
     */
    public List<String> getGroupSharePointSiteIds(List<String> groupIds) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            List<String> groupSiteIds = new ArrayList<>();
            for(String id : groupIds) {
                try {
                    String buildUrl = "/groups/"+ id + "/sites/root";
                    JsonObject jsonObject = (JsonObject) getWithRetry(graphClient.customRequest(buildUrl).buildRequest()::get);
                    // The id element is serialized JSON, so its quotes are stripped the same way
                    // as in getMailboxType.
                    String groupSiteId = jsonObject.get("id").toString().replace("\"", "");
                    groupSiteIds.add(groupSiteId);
                }
                catch(Throwable t) {
                    if(!isInvalidRequestException(t)) {
                        logException(t);
                    }
                }
            }
            return  groupSiteIds;
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }

    /**
     * For each licensed user, reads the drive by id, derives the personal site path from the
     * drive's webUrl, fetches that site, and appends it when valid. Failures on one user are
     * logged, unless they are invalidRequest, and the loop goes on.
     */
    private void getPersonalSites(List<Site> rootSites, List<String> licensedUserIds) {
        for (String id : licensedUserIds) {
            Site rootSite;
            try {
                DriveRequest driveRequest = graphClient.drives(id).buildRequest().select(oneDriveSelectInfo);
                Drive drive = getWithRetry(driveRequest::get);
                if (drive.webUrl != null) {
                    // The path comes from SharePointUtils and is used directly as the sites() key,
                    // so it must match a form the Graph sites endpoint accepts.
                    String sitePath = SharePointUtils.extractPersonalSitePath(drive.webUrl);
                    SiteRequest siteRequest = graphClient.sites(sitePath).buildRequest().select(sharePointSelectInfo);
                    rootSite = getWithRetry(siteRequest::get);
                    if (isValidSite(rootSite)) {
                        rootSites.add(rootSite);
                    }
                }
            } catch (Throwable ex) {
                if (!isInvalidRequestException(ex)) {
                    logException(ex);
                }
            }
        }
    }

    private void collectSiteInfo(List<Site> rootSites, SiteCollectionPage siteCollectionPage) {
        for (Site site : siteCollectionPage.getCurrentPage()) {
            if (site.root != null && isValidSite(site)) {
                rootSites.add(site);
            }
        }
    }

    /**
     * Delegates the check to SharePointUtils and only adds logging of the rejected site's id, name
     * and URL.
     */
    private boolean isValidSite(Site site) {
        boolean valid = true;
        if (!SharePointUtils.isValidSite(site)) {
            valid = false;
            String logMessage = "Ignored invalid site ID: " + site.id + ", site name: " + site.name + ", site URL: " + site.webUrl;
            logInfo(logMessage);
        }
        return valid;
    }

    /**
     * A null user is rejected without logging; a null or empty id is rejected and logged with the
     * name and mail for tracing.
     */
    private boolean isValidUser(User user) {
        if (user == null) {
            return false;
        }
        boolean valid = true;
        if (user.id == null || user.id.isEmpty()) {
            valid = false;
            String logMessage = "Ignored invalid user ID: " + user.id + ", user display name: " + user.displayName + ", user mail: " + user.mail;
            logInfo(logMessage);
        }
        return valid;
    }

    /**
     * Lists the direct child sites of one site, following pages. It checks the stop listener
     * before each further page and returns an empty list when stopped; any failure is logged and
     * also gives an empty list.
     */
    public List<Site> getSubSitesByParentId(String parentSiteId, StopListener stopListener) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            SiteCollectionRequest siteCollectionRequest = graphClient.sites(parentSiteId).sites().buildRequest().select(sharePointSelectInfo);
            SiteCollectionPage siteCollectionPage = getCollectionPageWithRetry(siteCollectionRequest::get);
            List<Site> subSites = new ArrayList<>(siteCollectionPage.getCurrentPage());
            while (siteCollectionPage.getNextPage() != null) {
                // The first page is already fetched before this check, so stopping only skips the
                // next pages.
                if (stopListener != null && stopListener.isStopped()) {
                    return Collections.emptyList();
                }
                siteCollectionPage = getCollectionPageWithRetry(siteCollectionPage.getNextPage().buildRequest()::get);
                subSites.addAll(siteCollectionPage.getCurrentPage());
            }
            return subSites;
        } catch (Throwable t) {
            logInfo("Failed to get subsites of the parent site ID: " + parentSiteId);
            logException(t);
            return Collections.emptyList();
        }
    }

    /**
     * Selects only parentReference; a site without one gives null, and a null site after spent
     * retries ends in the wrapped exception.
     */
    public String getParentSiteId(String subSiteId) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            SiteRequest siteRequest = graphClient.sites(subSiteId).buildRequest().select("parentReference");
            Site site = getWithRetry(siteRequest::get);
            return site.parentReference == null ? null : site.parentReference.siteId;
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }

    /**
     * Returns the ids of users who hold license-counting user mailboxes and can reach the site. A
     * subsite without unique permissions inherits membersOfParentSite, a personal site yields its
     * drive owner, and other sites use users and groups from SharePoint. Both maps passed in are
     * changed: a SharePoint service may be added per domain, and mailbox types are cached per user
     * id.
     */
    public List<String> collectMembersOfSite(Site site, String username, String password, ExchangeGraphHostInfo graphHostInfo,
                                             Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap, List<String> allLicenseCountingUsers,
                                             Map<String, String> mailboxTypeMap, List<String> membersOfParentSite) throws ExchangeGraphServiceException, SharePointOnlineServiceException {

        // The site's domain selects which SharePointOnlineService to use; a site id without one
        // stops here with an exception.
        String domain = SharePointUtils.extractDomainFromSharePointSiteId(site.id);
        if (domain == null) {
            throw new SharePointOnlineServiceException("Invalid domain");
        }
        // Services are created lazily and kept in the caller's map, so later sites on the same
        // domain reuse them.
        if (!domainSharePointOnlineServiceMap.containsKey(domain)) {
            SharePointOnlineService sharePointOnlineService = new SharePointOnlineService(username, password, domain, loggerInfo, graphHostInfo);
            domainSharePointOnlineServiceMap.put(domain, sharePointOnlineService);
        }
        SharePointOnlineService sharePointOnlineService = domainSharePointOnlineServiceMap.get(domain);
        // A non-null parent list marks this site as a subsite. The SharePoint permission check
        // only runs then, so root sites always compute their own members.
        if (membersOfParentSite != null) {
            boolean hasUniqueRoleAssignments = false;
            try {
                hasUniqueRoleAssignments = sharePointOnlineService.hasUniqueRoleAssignments(site.webUrl);
            } catch (Throwable t) {
                // On access denied, the username is made site collection administrator of the root
                // site and the check is run once more; a second failure propagates.
                if (SharePointUtils.isAccessDeniedException(t)) {
                    assignSiteCollectionAdministratorRole(site, username, sharePointOnlineService);
                    hasUniqueRoleAssignments = sharePointOnlineService.hasUniqueRoleAssignments(site.webUrl);
                } else {
                    throw t;
                }
            }

            // Personal sites short-circuit here even with unique permissions, reusing the parent
            // members.
            if (!hasUniqueRoleAssignments || SharePointUtils.isPersonalSite(site)) {
                return membersOfParentSite;
            }
        }

        AbstractMap.SimpleEntry<Set<String>, Set<String>> members;
        // For personal sites the permission test only makes sure the site is reachable, granting
        // admin on access denied; the member list is built from the drive owner.
        if (SharePointUtils.isPersonalSite(site)) {
            try {
                sharePointOnlineService.testSitePermission(site.webUrl);
            } catch (Throwable t) {
                if (SharePointUtils.isAccessDeniedException(t)) {
                    assignSiteCollectionAdministratorRole(site, username, sharePointOnlineService);
                } else {
                    throw t;
                }
            }

            Set<String> owners = new HashSet<>();
            String siteOwnerId = getSiteOwnerId(site.id);
            if (siteOwnerId != null) {
                owners.add(siteOwnerId);
            }
            // Key holds user ids and value holds group ids; a personal site has no groups.
            members = new AbstractMap.SimpleEntry<>(owners, Collections.emptySet());
        } else {
            try {
                members = sharePointOnlineService.collectMembersOfSite(site.webUrl);
            } catch (Throwable t) {
                if (SharePointUtils.isAccessDeniedException(t)) {
                    assignSiteCollectionAdministratorRole(site, username, sharePointOnlineService);
                    members = sharePointOnlineService.collectMembersOfSite(site.webUrl);
                } else {
                    throw t;
                }
            }
        }

        // A null result from SharePoint falls back to a tenant-wide list: the caller's precomputed
        // list if given, otherwise every user filtered by license and mailbox type.
        if (members == null) {
            if (allLicenseCountingUsers != null) {
                return allLicenseCountingUsers;
            }

            List<User> users = getUsers().getUsers();
            // The batch lookup runs when the cache holds fewer entries than there are users. Its
            // results are merged, so existing entries are overwritten with fresh values.
            if (mailboxTypeMap.isEmpty() || mailboxTypeMap.size() < users.size()) {
                List<String> userIds = users.stream().map(user -> user.id).collect(Collectors.toList());
                try {
                    mailboxTypeMap.putAll(getMailboxTypeMap(userIds));
                } catch (IOException e) {
                    throw new ExchangeGraphServiceException("Cannot get mailbox type map", e);
                }
            }

            // Users whose mailbox type is missing from the map are dropped, because containsKey is
            // required before the "user" comparison.
            return users.stream().
                    filter(user -> MEMBER_USER_TYPE.equalsIgnoreCase(user.userType) &&
                                   user.assignedLicenses != null && !user.assignedLicenses.isEmpty() && !ExchangeUtils.shouldIgnoreLicenceCounting(user) &&
                                   mailboxTypeMap.containsKey(user.id) && USER_MAILBOX_TYPE.equalsIgnoreCase(mailboxTypeMap.get(user.id)))
                    .map(user -> user.id).collect(Collectors.toList());
        } else {
            // User ids from SharePoint are checked one by one; the contains check keeps each
            // accepted id only once.
            Set<String> specificUsers = members.getKey();
            List<String> allMembersOfSite = new ArrayList<>();
            for (String member : specificUsers) {
                try {
                    if (allMembersOfSite.contains(member)) {
                        continue;
                    }
                    User user = getUserByIdNoException(member);
                    if (shouldCountLicense(user)) {
                        // A cached entry, even a null one stored after a failed lookup, prevents a
                        // second getMailboxType call for that user; null never matches "user".
                        if (!mailboxTypeMap.containsKey(user.id)) {
                            mailboxTypeMap.put(user.id, getMailboxType(user.id));
                        }

                        if (USER_MAILBOX_TYPE.equalsIgnoreCase(mailboxTypeMap.get(user.id))) {
                            allMembersOfSite.add(user.id);
                        }
                    }
                } catch (Throwable t) {
                    throw new ExchangeGraphServiceException(t);
                }
            }

            // Group ids are expanded to member ids through getGroupMembers, then filtered with the
            // same license and mailbox-type rules as direct users.
            if (members.getValue() != null) {
                Set<String> groupMembers = collectMembersFromGroupIds(members.getValue());
                for (String groupMember : groupMembers) {
                    if (allMembersOfSite.contains(groupMember)) {
                        continue;
                    }
                    User user = getUserByIdNoException(groupMember);
                    if (shouldCountLicense(user)) {
                        if (!mailboxTypeMap.containsKey(groupMember)) {
                            mailboxTypeMap.put(groupMember, getMailboxType(groupMember));
                        }

                        if (USER_MAILBOX_TYPE.equalsIgnoreCase(mailboxTypeMap.get(groupMember))) {
                            allMembersOfSite.add(groupMember);
                        }
                    }
                }
            }

            return allMembersOfSite;
        }
    }

    /**
     * Grants the username admin rights on the site collection root, even when the given site is a
     * subsite.
     */
    private void assignSiteCollectionAdministratorRole(Site site, String username, SharePointOnlineService sharePointOnlineService) throws ExchangeGraphServiceException, SharePointOnlineServiceException {
        Site rootSite = getRootSite(site);
        sharePointOnlineService.assignSiteCollectionAdministratorRole(rootSite.webUrl, username);
    }

    /**
     * A site with a root facet is its own root; otherwise the collection id taken from the site id
     * is fetched, so a root is always looked up by id.
     */
    private Site getRootSite(Site site) throws ExchangeGraphServiceException {
        if (site.root != null) {
            return site;
        }

        try {
            assertNotEmptyClient();
            return getWithRetry(graphClient.sites(SharePointUtils.extractSiteCollectionIdFromSiteId(site.id)).buildRequest().select(sharePointSelectInfo)::get);
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }

    /**
     * Keeps first-seen order and logs each new domain once; list contains makes this quadratic in
     * the number of distinct domains.
     */
    private List<String> collectDomainsFromSites(List<Site> sites) {
        List<String> domains = new ArrayList<>();
        for (Site site : sites) {
            String domain = SharePointUtils.extractDomainFromSharePointSiteId(site.id);
            if (!domains.contains(domain)) {
                domains.add(domain);

                String logMessage = "Found domain: " + domain + " from site ID: " + site.id + ", site name: " + site.name;
                logInfo(logMessage);
            }
        }
        return domains;
    }

    /**
     * The containsKey check guards against duplicate domains in the input; collectDomainsFromSites
     * already removes them.
     */
    private Map<String, SharePointOnlineService> createDomainSharePointOnlineServiceMap(String username, String password, List<String> domains, ExchangeGraphHostInfo graphHostInfo) throws SharePointOnlineServiceException {
        Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap = new HashMap<>();
        for (String domain : domains) {
            if (domainSharePointOnlineServiceMap.containsKey(domain)) {
                continue;
            }
            SharePointOnlineService sharePointOnlineService = new SharePointOnlineService(username, password, domain, loggerInfo, graphHostInfo);
            domainSharePointOnlineServiceMap.put(domain, sharePointOnlineService);
        }
        return domainSharePointOnlineServiceMap;
    }

    /**
     * Merges members of all given groups into one set; a null set yields an empty result, and a
     * failure in getGroupMembers propagates.
     */
    private Set<String> collectMembersFromGroupIds(Set<String> groupIds) throws ExchangeGraphServiceException {
        Set<String> memberIds = new HashSet<>();
        if (groupIds == null) {
            return memberIds;
        }
        for (String groupId : groupIds) {
            Set<String> groupMembers = getGroupMembers(groupId);
            memberIds.addAll(groupMembers);
        }
        return memberIds;
    }

    /**
     * Reads the site's default drive, and falls back to the first drive in the first page of its
     * drives list; the owner's user id is returned, and errors while fetching are logged.
     */
    public String getSiteOwnerId(String siteId) throws ExchangeGraphServiceException {
        assertNotEmptyClient();
        Drive mainDrive = null;
        try {
            mainDrive = getWithRetry(graphClient.sites(siteId).drive().buildRequest()::get);
            // A null default drive here comes from getWithRetry after all retries, not from a
            // thrown error.
            if (mainDrive == null) {
                DriveCollectionRequest driveCollectionRequest = graphClient.sites(siteId).drives().buildRequest();
                DriveCollectionPage driveCollectionPage = getCollectionPageWithRetry(driveCollectionRequest::get);

                if (driveCollectionPage != null && !driveCollectionPage.getCurrentPage().isEmpty()) {
                    mainDrive = driveCollectionPage.getCurrentPage().get(0);
                }
            }
        } catch (Throwable t) {
            logException(t);
        }

        return mainDrive != null ? mainDrive.owner.user.id : null;
    }

    /**
     * Lists groups provisioned as Teams through the beta client with a $filter option, following
     * all pages. These calls bypass the retry helpers, so any error goes straight to the wrapping
     * catch.
     */
    private GetGroupsResponse getGroupsWithTeam() throws ExchangeGraphServiceException {
        try {
            assertNotEmptyBetaClient();

            List<Option> requestOptions = new ArrayList<>();
            requestOptions.add(new QueryOption("$filter", "resourceProvisioningOptions/Any(x:x eq 'Team')"));
            GroupCollectionPage groupCollectionPage =  betaGraphClient.groups().buildRequest(requestOptions).
                select(groupSelectInfo).get();

            List<Group> groups = new ArrayList<>(groupCollectionPage.getCurrentPage());
            while (groupCollectionPage.getNextPage() != null) {
                groupCollectionPage = groupCollectionPage.getNextPage().buildRequest().get();
                groups.addAll(groupCollectionPage.getCurrentPage());
            }

            return new GetGroupsResponse(groups);
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }

    /**
     * Resolves each Team-provisioned group to its team by the group id. A failure for one group is
     * logged and skipped, so the result may be partial.
     */
    public List<Team> getTeams() throws ExchangeGraphServiceException {
        try {
            List<Team> teams = new ArrayList<>();
            GetGroupsResponse groupsResponse = getGroupsWithTeam();
            if (groupsResponse.getGroups() != null && groupsResponse.getGroups().size() > 0) {
                assertNotEmptyClient();
                for (Group group : groupsResponse.getGroups()) {
                    try {
                        Team team =
                            getWithRetry(graphClient.teams(group.id).buildRequest().select(teamSelectInfo)::get);
                        if (team != null) {
                            teams.add(team);
                        }
                    } catch (Throwable t) {
                        logException(t);
                    }
                }
            }

            return teams;
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }

    public Team getTeamById(String id) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            return getWithRetry(graphClient.teams(id).buildRequest().select(teamSelectInfo)::get);
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }

    /**
     * Collects non-guest member user ids of a team and keeps those whose license and mailbox type
     * qualify, caching mailbox types in the caller's map. Any failure is logged and yields an
     * empty list.
     */
    public List<String> getMembersOfTeam(String teamId, Map<String, String> mailboxTypeMap) {
        try {
            assertNotEmptyClient();
            List<String> memberIds = new ArrayList<>();
            ConversationMemberCollectionRequest conversationMemberRequest = graphClient.teams(teamId).members().buildRequest();
            ConversationMemberCollectionPage memberPage = getCollectionPageWithRetry(conversationMemberRequest::get);
            List<ConversationMember> members = new ArrayList<>(memberPage.getCurrentPage());

            while (memberPage.getNextPage() != null) {
                memberPage = getCollectionPageWithRetry(memberPage.getNextPage().buildRequest()::get);
                members.addAll(memberPage.getCurrentPage());
            }

            if (members.size() > 0) {
                for (ConversationMember member : members) {
                    // Members whose roles include "guest" are left out before any user lookup.
                    if (member.roles != null && member.roles.contains("guest")) {
                        continue;
                    }
                    // Every non-guest member is treated as an Azure AD user member; if one is
                    // another type, the cast throws and the outer catch returns an empty list.
                    memberIds.add(((AadUserConversationMember) member).userId);
                }
            }
            List<String> allMembersOfTeam = new ArrayList<>();
            for (String member : memberIds) {
                try {
                    if (allMembersOfTeam.contains(member)) {
                        continue;
                    }
                    User user = getUserByIdNoException(member);
                    if (shouldCountLicense(user)) {
                        String userId = user.id;
                        // Uses the same caching rule as collectMembersOfSite: a stored null is
                        // kept and never retried.
                        if (!mailboxTypeMap.containsKey(userId)) {
                            mailboxTypeMap.put(userId, getMailboxType(userId));
                        }

                        if (USER_MAILBOX_TYPE.equalsIgnoreCase(mailboxTypeMap.get(userId))) {
                            allMembersOfTeam.add(userId);
                        }
                    }
                } catch (Throwable t) {
                    throw new ExchangeGraphServiceException(t);
                }
            }

            return allMembersOfTeam;
        } catch (Throwable t) {
            logException(t);
            return Collections.emptyList();
        }
    }

    /**
     * Follows all channel pages of a team; unlike the other list methods, a failure is logged and
     * returns null, not an empty list.
     */
    public List<Channel> getChannelsOfTeam(String teamId) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            ChannelCollectionPage channelPage =
                getCollectionPageWithRetry(graphClient.teams(teamId).channels().buildRequest()::get);
            List<Channel> channels = new ArrayList<>(channelPage.getCurrentPage());

            while (channelPage.getNextPage() != null) {
                channelPage = getCollectionPageWithRetry(channelPage.getNextPage().buildRequest()::get);
                channels.addAll(channelPage.getCurrentPage());
            }

            return channels;
        } catch (Throwable t) {
            logException(t);
            return null;
        }
    }

    /**
     * Checks the given credentials by calling the v1 token endpoint with a password grant, using
     * the client assertion when a key and certificate are both given and the client secret
     * otherwise. Returning normally means an access token came back; every failure is signalled by
     * an exception.
     */
    public void checkOAuth2ClientCredentialToken(String username, String password, String tenantId, String clientId, String clientSecret,
                                                 PrivateKey privateKey, X509Certificate certificate)
        throws Exception, OAuth2ClientCredentialInvalidException, NotConsentedClientIdException {
        // Connect timeout is 60 s, socket timeout 10 × 60 s = 600 s, and waiting for a pooled
        // connection 3 × 60 s = 180 s.
        CloseableHttpClient httpClient = HttpClientBuilder
            .create().setDefaultRequestConfig(
                RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT_MS).setSocketTimeout(10 * READ_TIMEOUT_MS)
                    .setConnectionRequestTimeout(3 * CONNECT_TIMEOUT_MS).build()).build();

        String url = "https://login.microsoftonline.com/%s/oauth2/token";
        url = String.format(url, tenantId);

        // The certificate path is only taken when both the key and the certificate are non-null; a
        // key alone falls back to the client secret.
        boolean isUseCertificate = privateKey != null && certificate != null;

        HttpPost httpPost = new HttpPost(url);

        List<NameValuePair> params = new ArrayList<>(6);
        params.add(new BasicNameValuePair("grant_type", "password"));
        params.add(new BasicNameValuePair("scope", "https://graph.microsoft.com/.default"));
        params.add(new BasicNameValuePair("client_id", clientId));
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("resource", "https://graph.microsoft.com"));

        if (isUseCertificate) {
            params.add(new BasicNameValuePair("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer"));
            params.add(new BasicNameValuePair("client_assertion", getClientAssertion(privateKey, certificate, url, clientId)));
        } else {
            params.add(new BasicNameValuePair("client_secret", clientSecret));
        }

        httpPost.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

        CloseableHttpResponse response = httpClient.execute(httpPost);
        // A reply without an entity is rejected before any parsing.
        if (Objects.isNull(response.getEntity())) {
            throw new OAuth2ClientCredentialInvalidException("OAuth2 Empty response");
        }

        HttpEntity responseEntity = response.getEntity();
        String result = EntityUtils.toString(responseEntity, StandardCharsets.UTF_8);
        // The body is fully read into a string before the client is closed, so parsing below does
        // not need the connection.
        httpClient.close();

        JsonObject convertedObject = new Gson().fromJson(result, JsonObject.class);
        JsonElement errorElem = convertedObject.get("error");
        // An error field takes precedence over any token field. Only the consent error substring
        // changes the exception type, and other errors carry the whole JSON reply.
        if (errorElem != null) {
            String errorDesc = convertedObject.get("error_description").getAsString();
            if (errorDesc.contains(ERROR_NOT_CONSENTED_CLIENT_ID)) {
                throw new NotConsentedClientIdException(errorDesc);
            } else {
                throw new OAuth2ClientCredentialInvalidException(convertedObject.toString());
            }
        }

        // A missing or empty access_token is rejected; the token is only checked, never stored or
        // returned.
        JsonElement accessTokenElem = convertedObject.get("access_token");
        if (accessTokenElem != null) {
            String token = accessTokenElem.getAsString();
            if (StringUtils.isEmpty(token)) {
                throw new OAuth2ClientCredentialInvalidException("OAuth2 Access token is empty");
            }
        } else {
            throw new OAuth2ClientCredentialInvalidException("OAuth2 No access token in the response");
        }
    }

    /**
     * Every required permission must appear in the token's roles claim, either directly or through
     * its ReadWrite form. A null token or an empty roles claim gives false; an empty required list
     * with non-empty roles gives true.
     */
    private static boolean hasPermissions(String accessToken, List<String> permissions) {
        if (accessToken == null) {
            return false;
        }
        List<String> roles = getPermissionList(accessToken);
        if (roles == null || roles.isEmpty()) {
            return false;
        }
        for (String permission : permissions) {
            if (!roles.contains(permission) && !isRedundantPermission(roles, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A Read permission is also met by its ReadWrite form: "Files.Read.All" contains ".Read" and
     * not ".ReadWrite", so "Files.ReadWrite.All" is looked up. Names without ".Read", or already
     * ReadWrite, give false.
     */
    public static boolean isRedundantPermission(List<String> allPermissions, String permissionToCheck) {
        if (permissionToCheck.contains(".Read") && !permissionToCheck.contains(".ReadWrite")) {
            return allPermissions.contains(permissionToCheck.replace(".Read", ".ReadWrite"));
        }
        return false;
    }

    /**
     * Reads the roles claim from the decoded payload; the claim object's asList may give null when
     * the claim is absent or not an array.
     */
    private static List<String> getPermissionList(String accessToken) {
        DecodedJWT decode = JWT.decode(accessToken);
        Claim claim = decode.getClaim("roles");

        return claim == null ? null : claim.asList(String.class);
    }

    /**
     * Exposes the role list of the provider's current token, for callers that want more than the
     * fixed checks.
     */
    public List<String> getPermissionList() {
        String accessToken = this.clientCredentialProvider.getAccessToken();
        return getPermissionList(accessToken);
    }

    /**
     * Both clients are final and set in the constructor, so these guards only stop calls when
     * building a client yielded null.
     */
    private void assertNotEmptyClient() throws ExchangeGraphServiceException {
        if (graphClient == null) {
            throw new ExchangeGraphServiceException("empty graph client!");
        }
    }

    private void assertNotEmptyBetaClient() throws ExchangeGraphServiceException {
        if (betaGraphClient == null) {
            throw new ExchangeGraphServiceException("empty beta graph client!");
        }
    }

    /**
     * Shuts down each client's HTTP thread pool and connection pool separately, logging errors, so
     * a failure on one client does not keep the other open.
     */
    @Override
    public void close() {
        if (graphClient != null) {
            try {
                closeThreadPool(graphClient);
            } catch (Throwable t) {
                logException(t);
            }
        }
        if (betaGraphClient != null) {
            try {
                closeThreadPool(betaGraphClient);
            } catch (Throwable t) {
                logException(t);
            }
        }
    }

    /**
     * The OkHttp client sits in a private field of CoreHttpProvider, so it is reached by
     * reflection; if the field name differs, NoSuchFieldException reaches close and is logged.
     */
    private void closeThreadPool(GraphServiceClient client) throws IllegalAccessException, NoSuchFieldException {
        IHttpProvider httpClient = client.getHttpProvider();
        if (httpClient instanceof CoreHttpProvider) {
            Field field = CoreHttpProvider.class.getDeclaredField("corehttpClient");
            field.setAccessible(true);
            OkHttpClient okHttpClient = (OkHttpClient) field.get(httpClient);
            // Shutdown lets running calls finish but stops new work; evictAll then closes idle
            // pooled connections.
            okHttpClient.dispatcher().executorService().shutdown();
            okHttpClient.connectionPool().evictAll();
        }
    }

    /**
     * Falls back to standard output when no logger bundle was given.
     */
    private void logInfo(String logMessage) {
        if (loggerInfo != null) {
            loggerInfo.getLogger().info(logMessage);
        } else {
            System.out.println(logMessage);
        }
    }

    /**
     * The full stack trace is rendered to a string so it goes to the exception logger as one error
     * entry.
     */
    private void logException(Throwable t) {
        if (loggerInfo == null || loggerInfo.getExceptionLogger() == null) {
            t.printStackTrace();
        } else {
            StringWriter out = new StringWriter();
            t.printStackTrace(new PrintWriter(out));
            loggerInfo.getExceptionLogger().error(out.toString());
        }
    }

    /**
     * Classifies by the deepest cause, so a GraphServiceException wrapped in
     * ExchangeGraphServiceException, even several layers deep, is still recognised.
     */
    private static boolean isNotFoundException(Throwable throwable) {
        Throwable cause = getRootCause(throwable);
        if (cause instanceof GraphServiceException) {
            int errCode = ((GraphServiceException) cause).getResponseCode();
            return errCode == HttpURLConnection.HTTP_NOT_FOUND;
        } else {
            return false;
        }
    }

    private static boolean isForbiddenException(Throwable throwable) {
        Throwable cause = getRootCause(throwable);
        if (cause instanceof GraphServiceException) {
            int errCode = ((GraphServiceException) cause).getResponseCode();
            return errCode == HttpURLConnection.HTTP_FORBIDDEN;
        } else {
            return false;
        }
    }

    /**
     * Compares the Graph error code, not the HTTP status, with "invalidRequest" in any case; a
     * missing service error gives false.
     */
    private static boolean isInvalidRequestException(Throwable throwable) {
        Throwable cause = getRootCause(throwable);
        if (cause instanceof GraphServiceException) {
            GraphError graphError = ((GraphServiceException) cause).getServiceError();
            String errCode = graphError != null ? graphError.code : null;
            return errCode != null && errCode.equalsIgnoreCase("invalidRequest");
        } else {
            return false;
        }
    }

    /**
     * ExceptionUtils may return null when there is no cause; the original throwable is then used
     * as its own root.
     */
    private static Throwable getRootCause(Throwable initial) {
        Throwable cause = ExceptionUtils.getRootCause(initial);
        return cause == null ? initial : cause;
    }

    public String getAccessToken() {
        return clientCredentialProvider.getAccessToken();
    }

    /**
     * Builds the signed JWT client assertion for the token request: x5c carries the Base64 DER
     * certificate and x5t its SHA-1 thumbprint. Issuer and subject are the client id and the
     * audience is the token URL; the assertion is signed with RS256 and valid for ten minutes. Any
     * failure is rethrown unchecked.
     */
    public static String getClientAssertion(PrivateKey privateKey, X509Certificate certificate, String url, String clientId) {
        try {
            List<String> certs = new ArrayList<>();
            certs.add(Base64.getEncoder().encodeToString(certificate.getEncoded()));

            // Only the private key is given, which is enough to sign; the key must be an RSA key
            // or the cast fails.
            Algorithm algorithm = Algorithm.RSA256(null, (RSAPrivateKey) privateKey);

            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(certificate.getEncoded());

            Calendar date = Calendar.getInstance();
            Date notBefore = new Date(date.getTimeInMillis());
            // 1000 × 600 ms = 600000 ms, so the assertion expires ten minutes after notBefore.
            Date expiredAt = new Date(date.getTimeInMillis() + (1000 * 600));

            return JWT.create()
                .withHeader(Collections.singletonMap("x5c", certs))
                .withHeader(Collections.singletonMap("x5t", Base64.getEncoder().encodeToString(md.digest())))
                .withIssuer(clientId)
                .withSubject(clientId)
                .withAudience(url)
                .withJWTId(UUID.randomUUID().toString())
                .withNotBefore(notBefore)
                .withExpiresAt(expiredAt)
                .sign(algorithm);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Decides whether a failed Graph call may be retried: 503, 408, 504, 502 and 429 sleep and
     * return the increased counter. Any other status, and any exception that is not a
     * GraphServiceException, is rethrown wrapped.
     */
    protected int handleRetryableGraphServiceErrors(Exception e, int retry) throws ExchangeGraphServiceException {
        if (e instanceof GraphServiceException) {
            GraphServiceException error = (GraphServiceException) e;
            logInfo("Response code: " + error.getResponseCode() + ", retry: " + retry);
            if(error.getResponseCode() == HttpURLConnection.HTTP_UNAVAILABLE || error.getResponseCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT
                || error.getResponseCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT || error.getResponseCode() == HttpURLConnection.HTTP_BAD_GATEWAY
                || error.getResponseCode() == 429) {

                List<String> responseHeader = error.getResponseHeaders();
                String retryAfterHeader = null;
                // Headers arrive as "name: value" strings; "Retry-After: 30" splits on the colon
                // and gives "30", and a header without a value gives null.
                for (String header : responseHeader) {
                    if (header.contains(RETRY_AFTER)) {
                        String[] keyValue = header.split(":");
                        retryAfterHeader  = keyValue.length > 1 ? keyValue[1].trim() : null;
                        break;
                    }
                }

                // Incremented before computing the delay, so the first retry uses executionCount 1
                // and the base delay.
                retry++;
                long retryInterval = getRetryAfter(retryAfterHeader, retry);

                try {
                    sleep(retryInterval);
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored and the retry still goes ahead without the
                    // full wait.
                    Thread.currentThread().interrupt();
                    logException(ex);
                }

                return retry;
            }
        }
        throw new ExchangeGraphServiceException(e);
    }

    // the larger of the Retry-After value and an exponential backoff, capped
    protected static long getRetryAfter(String retryAfterHeader, int executionCount) {
        // Example with no header: retries 1 to 5 wait 10, 20, 40, 80 and 160 s. With header "30"
        // on retry 1, the wait is max(30000, 10000) = 30000 ms. A non-numeric header keeps the
        // base 10000 ms.
        final long baseDelayMillis = TIME_DELAY_BETWEEN_RETRIES * DELAY_MILLISECONDS;
        long retryDelay = baseDelayMillis;
        if (retryAfterHeader != null) {
            try {
                retryDelay = Long.parseLong(retryAfterHeader) * DELAY_MILLISECONDS;
            } catch (NumberFormatException ignored) {
            }
        }

        // Doubles per attempt from the base: attempt 3 gives 10000 × 4 = 40000 ms.
        final long backoffTime = baseDelayMillis * (1L << (executionCount - 1));
        retryDelay = Math.max(retryDelay, backoffTime);

        return Math.min(retryDelay, 3 * 60 * 1000);// max wait 3 minutes
    }

    /**
     * Retries the supplier until it returns or the counter reaches MAX_RETRIES. Non-retryable
     * errors escape at once from handleRetryableGraphServiceErrors, and spent retries become
     * ExchangeGraphThrottlingException.
     */
    private <T> T getCollectionPageWithRetry(Supplier<T> requestSupplier) throws ExchangeGraphServiceException, ExchangeGraphThrottlingException {
        int retry = 0;
        T result = null;
        while (retry < MAX_RETRIES) {
            try {
                result = requestSupplier.get();
                break;
            } catch (Exception e) {
                retry = handleRetryableGraphServiceErrors(e, retry);
            }
        }

        // A null page is only reported as throttling when the loop ended because retries ran out,
        // not when the first call returned null.
        if (result == null && retry == MAX_RETRIES) {
            throw new ExchangeGraphThrottlingException("Exchange Graph API throttling detected.");
        }

        return result;
    }

    /**
     * Same loop as getCollectionPageWithRetry, but spent retries just return null, so callers
     * treat null as either absent or throttled.
     */
    private <T> T getWithRetry(Supplier<T> requestSupplier) throws ExchangeGraphServiceException {
        int retry = 0;
        T result = null;
        while (retry < MAX_RETRIES) {
            try {
                result = requestSupplier.get();
                break;
            } catch (Exception e) {
                retry = handleRetryableGraphServiceErrors(e, retry);
            }
        }
        return result;
    }

    /**
     * Only a throttling exception with skipThrottledItems set is logged and replaced by the
     * default; everything else, including an existing ExchangeGraphServiceException, is wrapped in
     * a new one.
     */
    private <T> T handleException(Throwable throwable, T defaultValue) throws ExchangeGraphServiceException {
        if (throwable instanceof ExchangeGraphThrottlingException && skipThrottledItems) {
            logException(throwable);
            return defaultValue;
        }

        throw new ExchangeGraphServiceException(throwable);
    }
 }
