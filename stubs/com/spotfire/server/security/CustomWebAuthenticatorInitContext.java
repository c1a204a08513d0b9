// Stand-in for the Spotfire Server API that the server hands the plug-in: only the members this project calls.
package com.spotfire.server.security;

import java.util.Map;

public class CustomWebAuthenticatorInitContext {

    private final Map<String, String> m_parameters;
    private final String m_returnEndpoint;

    public CustomWebAuthenticatorInitContext(Map<String, String> parameters, String returnEndpoint) {
        m_parameters = parameters;
        m_returnEndpoint = returnEndpoint;
    }

    public Map<String, String> getParameters() {
        return m_parameters;
    }

    public String getReturnEndpoint() {
        return m_returnEndpoint;
    }
}
