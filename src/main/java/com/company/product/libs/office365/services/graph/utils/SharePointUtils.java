/*
 * Parses Graph site ids and SharePoint URLs. It splits the comma-separated site id into its host
 * and collection parts, and it recognises personal sites by both host suffix and path. It also
 * walks an exception's cause chain looking for SharePointOnlineService's 401 or 403 messages.
 */
package com.company.product.libs.office365.services.graph.utils;

import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineService;
import com.microsoft.graph.models.Site;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

/**
 * Graph site ids are "{hostname},{site-collection-id},{web-id}".
 */
public final class SharePointUtils {
    private static final String PERSONAL_PATH   = "/personal/";
    private static final String PERSONAL_SUFFIX = "-my.sharepoint.com";

    private SharePointUtils() {
    }

    public static String extractDomainFromSharePointSiteId(String siteId) {
        // A null or blank id gives null. Otherwise the result is the text before the first comma,
        // or the whole id when it has no comma.
        return StringUtils.isBlank(siteId) ? null : siteId.split(",")[0];
    }

    /**
     * "{hostname},{site-collection-id}", which Graph answers with the collection's root site.
     */
    public static String extractSiteCollectionIdFromSiteId(String siteId) {
        // The id needs at least one comma; with fewer than two parts, reading parts[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = siteId.split(",");
        return parts[0] + "," + parts[1];
    }

    /**
     * https://contoso-my.sharepoint.com/personal/adele_contoso_com/Documents gives
     * "contoso-my.sharepoint.com:/personal/adele_contoso_com".
     */
    public static String extractPersonalSitePath(String driveWebUrl) {
        URI uri = URI.create(driveWebUrl);
        // Keeps only the path segment right after /personal/. A path without /personal/ gives an
        // empty owner, because substringAfter returns an empty string when the separator is
        // missing.
        String owner = StringUtils.substringBefore(StringUtils.substringAfter(uri.getPath(), PERSONAL_PATH), "/");
        return uri.getHost() + ":" + PERSONAL_PATH + owner;
    }

    public static boolean isPersonalSite(Site site) {
        if (site.webUrl == null) {
            return false;
        }
        URI uri = URI.create(site.webUrl);
        // Both checks must pass: a path elsewhere on a -my host, or a /personal/ path on another
        // host, is not a personal site.
        return uri.getHost() != null && uri.getHost().endsWith(PERSONAL_SUFFIX) && uri.getPath().startsWith(PERSONAL_PATH);
    }

    public static boolean isValidSite(Site site) {
        // A site needs exactly three comma-separated id parts and a non-blank webUrl.
        return site != null && site.id != null && site.id.split(",").length == 3 && StringUtils.isNotBlank(site.webUrl);
    }

    /**
     * True when the throwable or one of its causes is SharePointOnlineService's answer to a 401 or
     * 403.
     */
    public static boolean isAccessDeniedException(Throwable throwable) {
        // Checks every link of the cause chain, so a SharePoint 401 or 403 wrapped in other
        // exceptions still counts as access denied.
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (t instanceof SharePointOnlineServiceException && SharePointOnlineService.isAccessDenied(t.getMessage())) {
                return true;
            }
        }
        return false;
    }
}
