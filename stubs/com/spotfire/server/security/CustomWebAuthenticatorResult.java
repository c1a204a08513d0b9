// Stand-in for the Spotfire Server API that the server hands the plug-in: only the members this project calls.
package com.spotfire.server.security;

public class CustomWebAuthenticatorResult {

    private final CustomAuthenticatorPrincipal m_principal;
    private final String m_targetUrl;

    public CustomWebAuthenticatorResult(CustomAuthenticatorPrincipal principal, String targetUrl) {
        m_principal = principal;
        m_targetUrl = targetUrl;
    }

    @Override
    public String toString() {
        return "CustomWebAuthenticatorResult[principal=" + m_principal + ", targetUrl=" + m_targetUrl + "]";
    }
}
