// Stand-in for the Spotfire Server API that the server hands the plug-in: only the members this project calls.
package com.spotfire.server.security;

public class CustomAuthenticatorPrincipal {

    private final String m_username;
    private final String m_domain;
    private final String m_displayName;
    private final String m_email;

    public CustomAuthenticatorPrincipal(String username, String domain, String displayName, String email) {
        m_username = username;
        m_domain = domain;
        m_displayName = displayName;
        m_email = email;
    }

    @Override
    public String toString() {
        return "CustomAuthenticatorPrincipal[username=" + m_username + ", domain=" + m_domain
                + ", displayName=" + m_displayName + ", email=" + m_email + "]";
    }
}
