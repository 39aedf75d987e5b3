/*
 * Stand-in for the class of this name in microsoft-graph-auth, whose published form serves only the
 * 2.x Graph SDK. It gets the app-only token through msal4j, which caches and renews it.
 */
package com.microsoft.graph.auth.confidentialClient;

import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IClientCredential;
import com.microsoft.graph.authentication.IAuthenticationProvider;

import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class ClientCredentialProvider implements IAuthenticationProvider {
    private static final String DEFAULT_LOGIN_HOST = "https://login.microsoftonline.com";

    private final List<String>                  scopes;
    private final ConfidentialClientApplication application;

    /**
     * nationalCloud names a national cloud's login host; null means the global one.
     */
    public ClientCredentialProvider(String clientId, List<String> scopes, String clientSecret, KeyStore.PrivateKeyEntry certificate, String tenant,
                                    String nationalCloud) {
        this.scopes = scopes;
        IClientCredential credential = certificate != null
            ? ClientCredentialFactory.createFromCertificate(certificate.getPrivateKey(), (X509Certificate) certificate.getCertificate())
            : ClientCredentialFactory.createFromSecret(clientSecret);
        String loginHost = nationalCloud != null ? nationalCloud : DEFAULT_LOGIN_HOST;
        try {
            this.application = ConfidentialClientApplication.builder(clientId, credential).authority(loginHost + "/" + tenant + "/").build();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The app-only token for the scopes, or null when none can be had.
     */
    public String getAccessToken() {
        try {
            return application.acquireToken(ClientCredentialParameters.builder(new HashSet<>(scopes)).build()).get().accessToken();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public CompletableFuture<String> getAuthorizationTokenAsync(URL requestUrl) {
        return CompletableFuture.completedFuture(getAccessToken());
    }
}
