/*
 * Tests ExchangeGraphService's reading of a tenant. It covers permission checks with secret and
 * certificate sign-in, as well as users, groups, mailbox types, OneDrives, SharePoint sites and
 * teams. It also covers the credential check's separate exceptions and the retry rules under
 * throttling and server errors. Failures are injected with standIn.failGraph before a call, and
 * the waits list is expected to hold each retry delay in milliseconds so the backoff can be
 * asserted. The exist checks are tested to treat only certain error answers as absence: teams also
 * treat 403 that way, while user mailboxes do not.
 */
package com.company.product.libs.office365.services.graph.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.libs.office365.services.graph.exception.ExchangeGraphServiceException;
import com.company.product.libs.office365.services.graph.exception.ExchangeGraphThrottlingException;
import com.company.product.libs.office365.services.graph.exception.NotConsentedClientIdException;
import com.company.product.libs.office365.services.graph.exception.OAuth2ClientCredentialInvalidException;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.model.response.GetSharePointsResponse;
import com.microsoft.graph.models.Channel;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.models.Team;
import com.microsoft.graph.models.User;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ExchangeGraphServiceTest extends StandInTestBase {
    private static Set<String> ids(List<String> ids) {
        return Set.copyOf(ids);
    }

    @Test
    void permissionChecksReadTheAppsRoles() {
        // Every check runs once with secret sign-in and once with certificate sign-in.
        for (boolean certificate : new boolean[]{false, true}) {
            try (ExchangeGraphService full = service(hostInfo(FULL_APP, certificate), false);
                 ExchangeGraphService limited = service(hostInfo(LIMITED_APP, certificate), false)) {
                assertTrue(full.hasUserMailboxPermissions() && full.hasGroupMailboxPermissions() && full.hasOneDrivePermissions()
                           && full.hasSharePointPermissions() && full.hasTeamPermissions());
                // Roles that no check needs still appear in the list.
                assertTrue(full.getPermissionList().contains("Sites.ReadWrite.All"));
                assertNotNull(full.getAccessToken());
                // Holding only User.Read.All meets none of the checks, because each required list
                // has further names; for example, user mailboxes also need MailboxSettings.Read.
                assertEquals(List.of("User.Read.All"), limited.getPermissionList());
                assertFalse(limited.hasUserMailboxPermissions() || limited.hasGroupMailboxPermissions() || limited.hasOneDrivePermissions()
                            || limited.hasSharePointPermissions() || limited.hasTeamPermissions());
            }
        }
        // A wrong secret is expected to leave the token null and make the permission checks answer
        // false rather than throw.
        ExchangeGraphService wrongSecret = service(new ExchangeGraphHostInfo(TENANT_ID, FULL_APP, "wrong", null), false);
        assertNull(wrongSecret.getAccessToken());
        assertFalse(wrongSecret.hasUserMailboxPermissions());
    }

    @Test
    void getUsersReadsEveryPageAndDropsUsersWithoutId() throws Exception {
        List<String> users = service().getUsers().getUsers().stream().map(u -> u.id).collect(Collectors.toList());
        // Seven users in this order, read across every page of the listing.
        assertEquals(List.of(ADELE, ALEX, MEGAN, INFO, GUEST, LEE, ADMIN), users);
    }

    @Test
    void usersAreFoundByIdOrName() throws Exception {
        ExchangeGraphService service = service();
        // Looking a user up by principal name gives the same user as looking it up by id.
        User adele = service.getUserById("adele@contoso.com");
        assertEquals(ADELE, adele.id);
        assertEquals("Member", adele.userType);
        assertEquals(1, adele.assignedLicenses.size());
        // The NoException variant gives null for an unknown id.
        assertNull(service.getUserByIdNoException(UNKNOWN));
        assertTrue(service.isUserMailboxExist(ADELE));
        assertFalse(service.isUserMailboxExist(UNKNOWN));
    }

    @Test
    void groupsAreMicrosoft365GroupsWithTheirMembers() throws Exception {
        ExchangeGraphService service = service();
        Group marketing = service.getGroupById(MARKETING);
        assertEquals("Marketing", marketing.displayName);
        assertTrue(service.isGroupMailboxExist(SALES));
        assertFalse(service.isGroupMailboxExist("b1000000-0000-4000-8000-0000000000ff"));
        assertEquals(List.of("Marketing", "Sales"), service.getGroups().getGroups().stream().map(g -> g.displayName).collect(Collectors.toList()));
        assertEquals(Set.of(ADELE, ALEX, MEGAN, GUEST), service.getGroupMembers(MARKETING));
        // An invalid group id gives an empty set, not an exception.
        assertEquals(Set.of(), service.getGroupMembers("not-a-group-id"));
    }

    @Test
    void mailboxTypesAreReadOneByOneAndInBatches() throws Exception {
        ExchangeGraphService service = service();
        assertEquals("shared", service.getMailboxType(INFO));
        assertNull(service.getMailboxType(UNKNOWN));
        // Twelve ids: the seven known ones plus five made by replacing "ff" in UNKNOWN with "f0"
        // to "f4". The unknown ones are expected to be missing from the resulting map.
        List<String> mailboxIds = new ArrayList<>(List.of(ADELE, ALEX, MEGAN, INFO, GUEST, LEE, ADMIN));
        for (int i = 0; i < 5; i++) {
            mailboxIds.add(UNKNOWN.replace("ff", "f" + i));
        }
        Map<String, String> types = service.getMailboxTypeMap(mailboxIds);
        assertEquals(Map.of(ADELE, "user", ALEX, "user", MEGAN, "user", INFO, "shared", GUEST, "user", LEE, "user", ADMIN, "user"), types);
    }

    @Test
    void oneDrivesOfUsersAndGroups() throws Exception {
        ExchangeGraphService service = service();
        List<Drive> drives = service.getOneDrives(List.of(ADELE, ALEX, ADMIN)).getDrives();
        // ADMIN is asked for but owns no OneDrive, so only two drives come back and
        // getOneDrive(ADMIN) is null.
        assertEquals(List.of(ADELE, ALEX), drives.stream().map(d -> d.owner.user.id).collect(Collectors.toList()));
        assertNull(service.getOneDrive(ADMIN));
        assertEquals("d1000000-0000-4000-8000-000000000001", service.getUserOneDriveById(ADELE).id);
        assertEquals("d1000000-0000-4000-8000-000000000003", service.getGroupOneDriveById(MARKETING).id);
        assertTrue(service.isUserOneDriveExist(ALEX));
        assertFalse(service.isUserOneDriveExist(ADMIN));
        assertTrue(service.isGroupOneDriveExist(MARKETING));
        // A group can exist without a OneDrive, as SALES shows.
        assertFalse(service.isGroupOneDriveExist(SALES));
    }

    @Test
    void sharePointSitesAreCollectionRootsAndPersonalSites() throws Exception {
        ExchangeGraphService service = service();
        GetSharePointsResponse response = service.getSharePointSites("admin@contoso.com", "admin-pass", List.of(ADELE, ALEX, ADMIN), hostInfo(FULL_APP, false));
        // Collection root sites come first, then the personal sites of the given users; ADMIN has
        // no personal site.
        assertEquals(List.of("Home", "Marketing", "Sales", "Adele Vance", "Alex Wilber"), response.getSites().stream().map(s -> s.name).collect(Collectors.toList()));
        // One service per host, the personal-site host included.
        assertEquals(Set.of("contoso.sharepoint.com", "contoso-my.sharepoint.com"), response.getDomainSharePointOnlineServiceMap().keySet());
        assertNotNull(response.getDomainSharePointOnlineServiceMap().get("contoso.sharepoint.com"));
    }

    @Test
    void sitesTheirSubsitesParentsAndOwners() throws Exception {
        ExchangeGraphService service = service();
        Site marketing = service.getSharePointById(MARKETING_SITE);
        assertEquals("https://contoso.sharepoint.com/sites/Marketing", marketing.webUrl);
        assertNotNull(marketing.root);
        assertTrue(service.isSharePointSiteExist(CAMPAIGNS_SITE));
        // Changing the web part of a real id names a site that does not exist.
        assertFalse(service.isSharePointSiteExist(MARKETING_SITE.replace("f2000000", "f9000000")));
        assertEquals(List.of(MARKETING_SITE, "contoso.sharepoint.com,e2000000-0000-4000-8000-000000000003,f2000000-0000-4000-8000-000000000006"),
                     service.getGroupSharePointSiteIds(List.of(MARKETING, "not-a-group-id", SALES)));
        assertEquals(List.of("Campaigns", "Events", "Archive"), service.getSubSitesByParentId(MARKETING_SITE, null).stream().map(s -> s.name).collect(Collectors.toList()));
        // A listener that is already stopped gives an empty list.
        assertEquals(List.of(), service.getSubSitesByParentId(MARKETING_SITE, () -> true));
        assertEquals(MARKETING_SITE, service.getParentSiteId(CAMPAIGNS_SITE));
        // A collection root has no parent, so the answer is null.
        assertNull(service.getParentSiteId(MARKETING_SITE));
        assertEquals(ADELE, service.getSiteOwnerId(ADELE_SITE));
    }

    @Test
    void teamsTheirLicenceCountedMembersAndChannels() throws Exception {
        ExchangeGraphService service = service();
        List<Team> teams = service.getTeams();
        // Only MARKETING is a team, although SALES is also a group.
        assertEquals(List.of(MARKETING), teams.stream().map(t -> t.id).collect(Collectors.toList()));
        assertEquals("Marketing", service.getTeamById(MARKETING).displayName);
        assertTrue(service.isTeamExist(MARKETING));
        assertFalse(service.isTeamExist(SALES));
        Map<String, String> mailboxTypeMap = new HashMap<>();
        // INFO's type is recorded as shared in the map that was passed in, while INFO itself stays
        // out of the returned members.
        assertEquals(List.of(ADELE, ALEX), service.getMembersOfTeam(MARKETING, mailboxTypeMap));
        assertEquals("shared", mailboxTypeMap.get(INFO));
        List<Channel> channels = service.getChannelsOfTeam(MARKETING);
        assertEquals(List.of("General", "Campaigns", "Events"), channels.stream().map(c -> c.displayName).collect(Collectors.toList()));
    }

    @Test
    void credentialCheckTakesSecretOrCertificateAndTellsFailuresApart() throws Exception {
        ExchangeGraphService service = service();
        X509Certificate certificate = (X509Certificate) standIn.key.getCertificate();
        // Both the secret form and the certificate form pass; the certificate form takes a null
        // secret.
        service.checkOAuth2ClientCredentialToken("admin@contoso.com", "admin-pass", TENANT_ID, FULL_APP, "full-secret", null, null);
        service.checkOAuth2ClientCredentialToken("adele@contoso.com", "adele-pass", TENANT_ID, FULL_APP, null, standIn.key.getPrivateKey(), certificate);
        // For alex the check throws NotConsentedClientIdException, whereas a wrong password or a
        // wrong secret gives OAuth2ClientCredentialInvalidException.
        assertThrows(NotConsentedClientIdException.class,
                     () -> service.checkOAuth2ClientCredentialToken("alex@contoso.com", "alex-pass", TENANT_ID, FULL_APP, "full-secret", null, null));
        assertThrows(OAuth2ClientCredentialInvalidException.class,
                     () -> service.checkOAuth2ClientCredentialToken("admin@contoso.com", "wrong", TENANT_ID, FULL_APP, "full-secret", null, null));
        assertThrows(OAuth2ClientCredentialInvalidException.class,
                     () -> service.checkOAuth2ClientCredentialToken("admin@contoso.com", "admin-pass", TENANT_ID, FULL_APP, "wrong", null, null));
    }

    @Test
    void throttledCallsAreRetriedAfterTheLongerWait() throws Exception {
        ExchangeGraphService service = service();
        // The SDK itself tries each call four times on 429, so six failures cost the library one retry.
        standIn.failGraph(6, 429, "0");
        assertEquals(ADELE, service.getUserById(ADELE).id);
        // One library retry, after a wait of 10000 ms.
        assertEquals(List.of(10000L), waits);
    }

    @Test
    void fiveRetryableFailuresAreThrottling() throws Exception {
        standIn.failGraph(5, 502, null);
        assertEquals(List.of(), service(hostInfo(FULL_APP, false), true).getUsers().getUsers());
        // Each retry doubles the wait from 10000 ms: 10000, 20000, 40000, 80000, then 160000. With
        // true as the second argument, getUsers then gives an empty list instead of throwing.
        assertEquals(List.of(10000L, 20000L, 40000L, 80000L, 160000L), waits);
        standIn.failGraph(5, 502, null);
        ExchangeGraphServiceException thrown = assertThrows(ExchangeGraphServiceException.class, () -> service().getGroups());
        // Without that argument, the exception is thrown and its cause is
        // ExchangeGraphThrottlingException.
        assertInstanceOf(ExchangeGraphThrottlingException.class, thrown.getCause());
    }

    @Test
    void existChecksCountOnlyNotFoundAsAbsentButTeamsAlsoForbidden() {
        ExchangeGraphService service = service();
        standIn.failGraph(1, 403, null);
        // A 403 does not make a user mailbox absent.
        assertTrue(service.isUserMailboxExist(UNKNOWN));
        standIn.failGraph(1, 500, null);
        // A 500 leaves even a made-up site id reported as existing.
        assertTrue(service.isSharePointSiteExist(CAMPAIGNS_SITE.replace("f2000000", "f9000000")));
        standIn.failGraph(1, 403, null);
        // For teams, a 403 counts as absent.
        assertFalse(service.isTeamExist(MARKETING));
        standIn.failGraph(5, 502, null);
        // Five 502 failures still end with the mailbox reported as existing.
        assertTrue(service.isUserMailboxExist(ADELE));
        standIn.failGraph(5, 502, null);
        assertTrue(service.isGroupMailboxExist(SALES));
    }
}
