package com.dravotec;

import com.spotfire.server.security.AuthenticationContext;
import com.spotfire.server.security.WebAuthenticationContext;

import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * The request that Spotfire Server hands the authenticators, for their main methods: the browser's
 * Pipeline Pilot session cookie, and the parameters Pipeline Pilot sends back to the return endpoint.
 */
public class AuthenticationContextDummy implements AuthenticationContext, WebAuthenticationContext {

    private static final String PIPELINE_PILOT_COOKIE_NAME = "SCISID9944";
    private final String m_sessionId;
    private final String m_csrfToken;
    private final Map<String, Object> m_sessionContext;

    // targetUrl is the page the user asked for: the web authenticator keeps it in its login session
    public AuthenticationContextDummy(String sessionId, String targetUrl, String csrfToken, Map<String, Object> sessionContext) {
        // sessionId is expected URL-encoded, as the tests pass it: the cookie carries it unchanged
        // and the sessionId parameter carries it decoded.
        m_sessionId = sessionId;
        m_csrfToken = csrfToken;
        m_sessionContext = sessionContext;
    }

    @Override
    public Cookie[] getCookies() {
        return new Cookie[]{new Cookie(PIPELINE_PILOT_COOKIE_NAME, m_sessionId)};
    }

    @Override
    public String getParameter(String name) {
        // The null check comes first because URLDecoder.decode would throw on null. A missing
        // session then reads as an absent parameter.
        if ("sessionId".equals(name) && m_sessionId != null) {
            return URLDecoder.decode(m_sessionId);
        }
        // Any other name gives null, and so does a missing token.
        return "csrf".equals(name) ? m_csrfToken : null;
    }

    @Override
    public Map<String, Object> getSessionContext() {
        return m_sessionContext;
    }
}
