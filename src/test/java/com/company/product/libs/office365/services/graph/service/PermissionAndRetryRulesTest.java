/*
 * Checks two static rules of ExchangeGraphService against fixed inputs: when a requested
 * permission is already covered by a granted one, and how long to wait before a retry.
 */
package com.company.product.libs.office365.services.graph.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PermissionAndRetryRulesTest {
    @Test
    void readPermissionIsCoveredByItsReadWriteForm() {
        List<String> granted = List.of("Mail.ReadWrite", "Sites.ReadWrite.All", "User.Read.All");
        assertTrue(ExchangeGraphService.isRedundantPermission(granted, "Mail.Read"));
        assertTrue(ExchangeGraphService.isRedundantPermission(granted, "Sites.Read.All"));
        assertFalse(ExchangeGraphService.isRedundantPermission(granted, "Group.Read.All"));
        // A grant covers only the exact ReadWrite form, so a longer name that merely starts with
        // it does not count.
        assertFalse(ExchangeGraphService.isRedundantPermission(List.of("Mail.ReadWriteWrite"), "Mail.ReadWrite"));
        assertFalse(ExchangeGraphService.isRedundantPermission(granted, "Directory.AccessAsUser.All"));
    }

    @Test
    void retryWaitIsLargerOfRetryAfterAndBackoffCapped() {
        // The expected waits fit a 10000 ms backoff doubled per attempt (1: 10000, 3: 40000, 5:
        // 160000). A larger Retry-After in seconds wins (120 gives 120000). A date is not read as
        // seconds. A 600 s Retry-After is capped at 180000.
        assertEquals(10000, ExchangeGraphService.getRetryAfter(null, 1));
        assertEquals(40000, ExchangeGraphService.getRetryAfter("5", 3));
        assertEquals(120000, ExchangeGraphService.getRetryAfter("120", 2));
        assertEquals(20000, ExchangeGraphService.getRetryAfter("Wed, 21 Oct 2026 07:28:00 GMT", 2));
        assertEquals(160000, ExchangeGraphService.getRetryAfter(null, 5));
        assertEquals(180000, ExchangeGraphService.getRetryAfter("600", 1));
    }
}
