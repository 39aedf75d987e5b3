/*
 * Wraps the groups a listing returns. The list is stored and handed back as given, with no copy
 * taken.
 */
package com.company.product.libs.office365.services.graph.model.response;

import com.microsoft.graph.models.Group;

import java.util.List;

public class GetGroupsResponse {
    private final List<Group> groups;

    public GetGroupsResponse(List<Group> groups) {
        this.groups = groups;
    }

    public List<Group> getGroups() {
        return groups;
    }
}
