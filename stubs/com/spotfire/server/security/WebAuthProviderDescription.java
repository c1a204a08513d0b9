// Stand-in for the Spotfire Server API that the server hands the plug-in: only the members this project calls.
package com.spotfire.server.security;

public class WebAuthProviderDescription {

    private final String m_displayName;
    private final String m_name;
    private final byte[] m_icon;

    public WebAuthProviderDescription(String displayName, String name, byte[] icon) {
        m_displayName = displayName;
        m_name = name;
        m_icon = icon;
    }
}
