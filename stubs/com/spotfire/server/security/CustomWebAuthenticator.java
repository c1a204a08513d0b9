// Stand-in for the Spotfire Server API that the server hands the plug-in: only the members this project calls.
package com.spotfire.server.security;

import java.util.List;
import java.util.Map;

public interface CustomWebAuthenticator {

    void init(CustomWebAuthenticatorInitContext context) throws CustomAuthenticatorException;

    List<WebAuthProviderDescription> getProviders();

    String getAuthenticationEndpoint(Map<String, Object> sessionState, String providerName, String targetUrl) throws CustomAuthenticatorException;

    CustomWebAuthenticatorResult authenticateWeb(WebAuthenticationContext context) throws CustomWebAuthenticatorException;
}
