/*
 * Wraps the drives a OneDrive listing returns. The list is stored and handed back as given, with
 * no copy taken.
 */
package com.company.product.libs.office365.services.graph.model.response;

import com.microsoft.graph.models.Drive;

import java.util.List;

public class GetOneDrivesResponse {
    private final List<Drive> drives;

    public GetOneDrivesResponse(List<Drive> drives) {
        this.drives = drives;
    }

    public List<Drive> getDrives() {
        return drives;
    }
}
