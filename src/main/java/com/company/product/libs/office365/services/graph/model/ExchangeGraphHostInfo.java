/*
 * Immutable holder of the tenant id, client id and sign-in material, passed to
 * ExchangeGraphService and SharePointOnlineService. SharePointOnlineService signs a client
 * assertion when certificate is non-null and sends clientSecret otherwise, so only one of the two
 * needs a value.
 */
package com.company.product.libs.office365.services.graph.model;

import java.security.KeyStore;

/**
 * The tenant and the app registration that the library signs in as. certificate is null when the
 * app signs in with its secret.
 */
public class ExchangeGraphHostInfo {
    private final String                    tenantId;
    private final String                    clientId;
    private final String                    clientSecret;
    /**
     * Holds both the private key and its certificate, and SharePointOnlineService casts that
     * certificate to X509Certificate.
     */
    private final KeyStore.PrivateKeyEntry certificate;

    public ExchangeGraphHostInfo(String tenantId, String clientId, String clientSecret, KeyStore.PrivateKeyEntry certificate) {
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.certificate = certificate;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public KeyStore.PrivateKeyEntry getCertificate() {
        return certificate;
    }
}
