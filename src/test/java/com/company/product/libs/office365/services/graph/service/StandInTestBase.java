package com.company.product.libs.office365.services.graph.service;

import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;

import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.slf4j.LoggerFactory;

import standin.StandIn;

/**
 * Starts the stand-in on stubs/tenant.json and builds ExchangeGraphService as a caller does, with
 * waits recorded instead of slept.
 */
abstract class StandInTestBase {
    static final String TENANT_ID     = "7e1c0000-0000-4000-8000-000000000001";
    static final String FULL_APP      = "c1000000-0000-4000-8000-000000000001";
    static final String LIMITED_APP   = "c2000000-0000-4000-8000-000000000002";
    static final String ADELE         = "a1000000-0000-4000-8000-000000000001";
    static final String ALEX          = "a1000000-0000-4000-8000-000000000002";
    static final String MEGAN         = "a1000000-0000-4000-8000-000000000003";
    static final String INFO          = "a1000000-0000-4000-8000-000000000004";
    static final String GUEST         = "a1000000-0000-4000-8000-000000000005";
    static final String LEE           = "a1000000-0000-4000-8000-000000000006";
    static final String ADMIN         = "a1000000-0000-4000-8000-000000000007";
    static final String UNKNOWN       = "a1000000-0000-4000-8000-0000000000ff";
    static final String MARKETING     = "b1000000-0000-4000-8000-000000000001";
    static final String SALES         = "b1000000-0000-4000-8000-000000000002";
    static final String MARKETING_SITE = "contoso.sharepoint.com,e2000000-0000-4000-8000-000000000002,f2000000-0000-4000-8000-000000000002";
    static final String CAMPAIGNS_SITE = "contoso.sharepoint.com,e2000000-0000-4000-8000-000000000002,f2000000-0000-4000-8000-000000000003";
    static final String ADELE_SITE     = "contoso-my.sharepoint.com,e1000000-0000-4000-8000-000000000001,f1000000-0000-4000-8000-000000000001";

    /**
     * Filled by the overridden sleep in call order. Under JUnit's default of one instance per
     * test, it starts empty for each test.
     */
    final List<Long> waits = new ArrayList<>();
    StandIn          standIn;

    @BeforeEach
    void startStandIn() throws Exception {
        // Started again before every test, so each test begins from the tenant file's state.
        standIn = StandIn.start(Path.of("stubs", "tenant.json"));
    }

    ExchangeGraphHostInfo hostInfo(String clientId, boolean certificate) {
        KeyStore.PrivateKeyEntry key = certificate ? standIn.key : null;
        return new ExchangeGraphHostInfo(TENANT_ID, clientId, certificate ? null : clientId.equals(FULL_APP) ? "full-secret" : "limited-secret", key);
    }

    ExchangeGraphService service(ExchangeGraphHostInfo hostInfo, boolean skipThrottledItems) {
        LoggerInfo loggerInfo = new LoggerInfo(LoggerFactory.getLogger("graph"), LoggerFactory.getLogger("dump"), LoggerFactory.getLogger("exception"), false);
        // An anonymous subclass, so retries return at once and each wait's millis is appended to
        // waits instead.
        return new ExchangeGraphService(hostInfo, loggerInfo, skipThrottledItems) {
            @Override
            protected void sleep(long millis) {
                waits.add(millis);
            }
        };
    }

    ExchangeGraphService service() {
        // The full app signing in with a client secret, with throttled items not skipped.
        return service(hostInfo(FULL_APP, false), false);
    }
}
