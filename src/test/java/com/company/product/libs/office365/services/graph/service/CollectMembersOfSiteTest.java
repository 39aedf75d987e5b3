/*
 * Tests collectMembersOfSite on a team site that first needs an administrator grant, a site open
 * to everyone, one inheriting and one non-inheriting subsite, and a personal site. Every test
 * instance shares one services map and one mailbox map across its calls. That sharing is what lets
 * the last test check that a single SharePointOnlineService is built per host and then reused.
 */
package com.company.product.libs.office365.services.graph.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineService;
import com.microsoft.graph.models.Site;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CollectMembersOfSiteTest extends StandInTestBase {
    /**
     * Site ids in host,collection,web form, the three parts isValidSite requires.
     */
    private static final String HOME_SITE   = "contoso.sharepoint.com,e2000000-0000-4000-8000-000000000001,f2000000-0000-4000-8000-000000000001";
    private static final String EVENTS_SITE = "contoso.sharepoint.com,e2000000-0000-4000-8000-000000000002,f2000000-0000-4000-8000-000000000004";

    private final ExchangeGraphService                 service    = service();
    private final ExchangeGraphHostInfo                hostInfo   = hostInfo(FULL_APP, false);
    private final Map<String, SharePointOnlineService> services   = new HashMap<>();
    /**
     * Passed as mailboxTypeMap, so its size shows how many mailbox types the calls recorded.
     */
    private final Map<String, String>                  mailboxes  = new HashMap<>();

    /**
     * Fetches the site first, then collects its members with fixed admin credentials; a null list
     * means that input is absent.
     */
    private List<String> members(String siteId, List<String> allLicenseCountingUsers, List<String> membersOfParentSite) throws Exception {
        Site site = service.getSharePointById(siteId);
        return service.collectMembersOfSite(site, "admin@contoso.com", "admin-pass", hostInfo, services, allLicenseCountingUsers, mailboxes, membersOfParentSite);
    }

    @Test
    void teamSiteCountsLicensedUsersFromUsersGroupsAndSharePointGroupsOnce() throws Exception {
        // admin@contoso.com is no administrator of this collection: access denied makes it one and the retry succeeds.
        List<String> members = members(MARKETING_SITE, null, null);
        assertEquals(Set.of(ADELE, ALEX, ADMIN), Set.copyOf(members));
        // The size check next to the set check proves that no user is counted twice.
        assertEquals(3, members.size());
    }

    @Test
    void siteOpenToEveryoneCountsEveryLicensedUser() throws Exception {
        List<String> allLicenseCountingUsers = List.of(ADELE);
        // When a licence list is given, a site open to everyone returns that very list
        // (assertSame).
        assertSame(allLicenseCountingUsers, members(HOME_SITE, allLicenseCountingUsers, null));
        // Without a list, the users counted are expected to be ADELE, ALEX and ADMIN, in that
        // order.
        assertEquals(List.of(ADELE, ALEX, ADMIN), members(HOME_SITE, null, null));
        // After both calls the mailbox map is expected to hold seven entries.
        assertEquals(7, mailboxes.size());
    }

    @Test
    void subsitesInheritOrAreReadThemselves() throws Exception {
        List<String> parentMembers = List.of(ADELE);
        // EVENTS_SITE inherits its permissions, so the parent's list itself comes back.
        assertSame(parentMembers, members(EVENTS_SITE, null, parentMembers));
        // CAMPAIGNS_SITE is read on its own and yields ALEX and ADMIN, even though the parent list
        // holds only ADELE.
        assertEquals(Set.of(ALEX, ADMIN), Set.copyOf(members(CAMPAIGNS_SITE, null, parentMembers)));
    }

    @Test
    void personalSiteCountsItsOwner() throws Exception {
        assertEquals(List.of(ADELE), members(ADELE_SITE, null, null));
    }

    @Test
    void serviceIsMadeOncePerDomainAndDomainIsRequired() throws Exception {
        members(MARKETING_SITE, null, null);
        SharePointOnlineService first = services.get("contoso.sharepoint.com");
        // An empty parent list, not null.
        members(CAMPAIGNS_SITE, null, List.of());
        assertEquals(Set.of("contoso.sharepoint.com"), services.keySet());
        // The second call reuses the service the first call built, rather than replacing it.
        assertSame(first, services.get("contoso.sharepoint.com"));
        Site noDomain = new Site();
        // An empty id gives no host, and the call is expected to throw.
        noDomain.id = "";
        assertThrows(SharePointOnlineServiceException.class,
                     () -> service.collectMembersOfSite(noDomain, "admin@contoso.com", "admin-pass", hostInfo, services, null, mailboxes, null));
        // The wrong password fails inside the constructor, because the constructor fetches its
        // token there.
        assertThrows(SharePointOnlineServiceException.class, () -> new SharePointOnlineService("admin@contoso.com", "wrong", "contoso.sharepoint.com", null, hostInfo));
    }
}
