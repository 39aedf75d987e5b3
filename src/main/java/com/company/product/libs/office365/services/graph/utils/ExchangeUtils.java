/*
 * Static helper that decides whether a user takes part in licence counting, by comparing the SKU
 * ids of the user's assigned licences against a fixed set.
 */
package com.company.product.libs.office365.services.graph.utils;

import com.microsoft.graph.models.AssignedLicense;
import com.microsoft.graph.models.User;

import java.util.Set;
import java.util.UUID;

public final class ExchangeUtils {
    /**
     * Free licences: Power Automate Free, Power BI (free) and Microsoft Teams Exploratory.
     */
    private static final Set<UUID> FREE_LICENCE_SKU_IDS = Set.of(UUID.fromString("f30db892-07e9-47e9-837c-80727f46fd3d"),
                                                                 UUID.fromString("a403ebcc-fae0-4ca2-8c8c-7a907fd6c235"),
                                                                 UUID.fromString("710779e8-3d4a-4c88-adb9-386c958d1fdf"));

    private ExchangeUtils() {
    }

    /**
     * A user whose licences are all free ones is left out of licence counting. Only assignedLicenses
     * is read.
     */
    public static boolean shouldIgnoreLicenceCounting(User user) {
        // A user with no licences returns false, so this rule never skips an unlicensed user; only
        // users whose every licence is a free one are skipped.
        if (user.assignedLicenses == null || user.assignedLicenses.isEmpty()) {
            return false;
        }
        // Returns false at the first SKU outside the free set. For example, one free licence plus
        // one other licence gives false, while two free licences give true.
        for (AssignedLicense licence : user.assignedLicenses) {
            if (!FREE_LICENCE_SKU_IDS.contains(licence.skuId)) {
                return false;
            }
        }
        return true;
    }
}
