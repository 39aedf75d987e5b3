/*
 * Checks ExchangeUtils and SharePointUtils helpers on hand-built Graph model objects. The tests
 * cover licence counting from a user's SKU ids, splitting of comma-separated site ids, recognising
 * personal sites, site validity and finding access-denied errors among an exception's causes.
 */
package com.company.product.libs.office365.services.graph.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.microsoft.graph.models.AssignedLicense;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.models.User;

import java.util.ArrayList;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class UtilsTest {
    /**
     * Three comma-separated parts: host, site collection GUID and web GUID.
     */
    private static final String SITE_ID = "contoso.sharepoint.com,2c0a5c7e-1111-4c5a-9a43-3b7c6b1a0001,7f1e2b3c-2222-4d4e-8f90-1a2b3c4d0001";

    /**
     * Builds a user whose assignedLicenses holds one entry per given SKU id. With no ids the list
     * is empty, not null. Each id must be a valid UUID or UUID.fromString throws.
     */
    private static User user(String... skuIds) {
        User user = new User();
        user.assignedLicenses = new ArrayList<>();
        for (String skuId : skuIds) {
            AssignedLicense licence = new AssignedLicense();
            licence.skuId = UUID.fromString(skuId);
            user.assignedLicenses.add(licence);
        }
        return user;
    }

    private static Site site(String id, String webUrl) {
        Site site = new Site();
        site.id = id;
        site.webUrl = webUrl;
        return site;
    }

    @Test
    void onlyFreeLicencesLeaveUserOutOfCounting() {
        // Both SKU ids of the first user are expected to be ignorable, while the second user's are
        // not. A user with no licences at all is still counted.
        assertTrue(ExchangeUtils.shouldIgnoreLicenceCounting(user("f30db892-07e9-47e9-837c-80727f46fd3d", "710779e8-3d4a-4c88-adb9-386c958d1fdf")));
        assertFalse(ExchangeUtils.shouldIgnoreLicenceCounting(user("a403ebcc-fae0-4ca2-8c8c-7a907fd6c235", "06ebc4ee-1bb5-47dd-8120-11324bc54e06")));
        assertFalse(ExchangeUtils.shouldIgnoreLicenceCounting(user()));
    }

    @Test
    void siteIdsSplitIntoDomainAndCollection() {
        assertEquals("contoso.sharepoint.com", SharePointUtils.extractDomainFromSharePointSiteId(SITE_ID));
        // A blank or null id gives null rather than an exception.
        assertNull(SharePointUtils.extractDomainFromSharePointSiteId(" "));
        assertNull(SharePointUtils.extractDomainFromSharePointSiteId(null));
        // The collection id keeps the host and collection parts and drops the web part.
        assertEquals("contoso.sharepoint.com,2c0a5c7e-1111-4c5a-9a43-3b7c6b1a0001", SharePointUtils.extractSiteCollectionIdFromSiteId(SITE_ID));
    }

    @Test
    void personalSitesAreKnownByHostAndPath() {
        // The path runs from the host to the /personal/{name} segment, joined by ':', and the
        // trailing /Documents is dropped.
        assertEquals("contoso-my.sharepoint.com:/personal/adele_contoso_com",
                     SharePointUtils.extractPersonalSitePath("https://contoso-my.sharepoint.com/personal/adele_contoso_com/Documents"));
        assertTrue(SharePointUtils.isPersonalSite(site(SITE_ID, "https://contoso-my.sharepoint.com/personal/adele_contoso_com")));
        // Both the -my host and the /personal/ path are needed. Each of the next two sites has
        // only one of them.
        assertFalse(SharePointUtils.isPersonalSite(site(SITE_ID, "https://contoso-my.sharepoint.com/sites/hr")));
        assertFalse(SharePointUtils.isPersonalSite(site(SITE_ID, "https://contoso.sharepoint.com/personal/adele_contoso_com")));
    }

    @Test
    void validSiteNeedsThreePartIdAndUrl() {
        assertTrue(SharePointUtils.isValidSite(site(SITE_ID, "https://contoso.sharepoint.com")));
        // A two-part id, a null webUrl or a null site is invalid.
        assertFalse(SharePointUtils.isValidSite(site("contoso.sharepoint.com,2c0a5c7e", "https://contoso.sharepoint.com")));
        assertFalse(SharePointUtils.isValidSite(site(SITE_ID, null)));
        assertFalse(SharePointUtils.isValidSite(null));
    }

    @Test
    void accessDeniedIsFoundAmongCauses() {
        Exception denied = new SharePointOnlineServiceException("HTTP 403 https://contoso.sharepoint.com/_api/web: {}");
        // The 403 is found when the service exception is wrapped in another exception. The same
        // text in another exception type does not count, and neither does a 404.
        assertTrue(SharePointUtils.isAccessDeniedException(new RuntimeException(denied)));
        assertFalse(SharePointUtils.isAccessDeniedException(new SharePointOnlineServiceException("HTTP 404 https://contoso.sharepoint.com/_api/web: {}")));
        assertFalse(SharePointUtils.isAccessDeniedException(new IllegalStateException("HTTP 403 ")));
    }
}
