/*
 * Wraps the users a listing returns. The list is stored and handed back as given, with no copy
 * taken.
 */
package com.company.product.libs.office365.services.graph.model.response;

import com.microsoft.graph.models.User;

import java.util.List;

public class GetUsersResponse {
    private final List<User> users;

    public GetUsersResponse(List<User> users) {
        this.users = users;
    }

    public List<User> getUsers() {
        return users;
    }
}
