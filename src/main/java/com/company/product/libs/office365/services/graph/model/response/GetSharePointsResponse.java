/*
 * Pairs the sites found with the SharePointOnlineService built for each host. Callers pass this
 * map back into collectMembersOfSite, so every host's service, together with the token it fetched,
 * is used again rather than rebuilt.
 */
package com.company.product.libs.office365.services.graph.model.response;

import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineService;
import com.microsoft.graph.models.Site;

import java.util.List;
import java.util.Map;

public class GetSharePointsResponse {
    private final List<Site>                           sites;
    /**
     * Keys are host names, and the tests expect one entry for the main host and one for the
     * personal-site host.
     */
    private final Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap;

    public GetSharePointsResponse(List<Site> sites, Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap) {
        this.sites = sites;
        this.domainSharePointOnlineServiceMap = domainSharePointOnlineServiceMap;
    }

    public List<Site> getSites() {
        return sites;
    }

    public Map<String, SharePointOnlineService> getDomainSharePointOnlineServiceMap() {
        return domainSharePointOnlineServiceMap;
    }
}
