/*
 * Checks the browser flow. getAuthenticationEndpoint builds the Pipeline Pilot login link, which
 * carries a CSRF token, and keeps state in m_sessionState. authenticateWeb then takes the returned
 * session id and token and must yield the principal plus the target URL from the first step. The
 * same map goes to both calls and the dummy ignores its own targetUrl argument, so the token and
 * the target pass between the steps only through that map.
 */
package com.dravotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.spotfire.server.security.CustomAuthenticatorException;
import com.spotfire.server.security.CustomWebAuthenticatorException;
import com.spotfire.server.security.CustomWebAuthenticatorInitContext;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class PipelinePilotWebAuthenticatorTest {

    private static final String RETURN_ENDPOINT = "https://spotfire.example/spotfire/auth/custom/authenticate";
    private static final String SESSION_ID = URLEncoder.encode("pp+session/1==");
    private final PipelinePilotWebAuthenticator m_authenticator = new PipelinePilotWebAuthenticator();
    /**
     * JUnit makes a new instance for each test, so each test starts with a fresh authenticator and
     * an empty session map.
     */
    private final Map<String, Object> m_sessionState = new HashMap<>();

    @Before
    public void init() throws CustomAuthenticatorException {
        Map<String, String> settings = new HashMap<>();
        settings.put("pipeline_pilot_url", "https://pp.example:9943");
        settings.put("pipeline_pilot_port", "9944");
        m_authenticator.init(new CustomWebAuthenticatorInitContext(settings, RETURN_ENDPOINT));
    }

    private String csrfToken() throws CustomAuthenticatorException {
        String endpoint = m_authenticator.getAuthenticationEndpoint(m_sessionState, "ppp", "https://spotfire.example/spotfire/wp/");
        // The return endpoint appears URL-encoded as redir, and in the protocol path slashes
        // become %2F and spaces become +.
        String expected = "https://pp.example:9943/auth/launchjob?$streamfile=&$protocol="
                + "Protocols%2FDravotec%2FTibco+Spotfire+Enabled+Protocols%2FAuthenticator%2FRedirect+Session"
                + "&redir=" + URLEncoder.encode(RETURN_ENDPOINT) + "&csrf=";
        assertEquals(expected, endpoint.substring(0, expected.length()));
        // Everything after "csrf=" is taken as the token, so the token must end the link.
        return endpoint.substring(expected.length());
    }

    @Test
    public void signsInThroughThePipelinePilotLoginPage() throws CustomAuthenticatorException {
        String csrf = csrfToken();
        assertEquals("CustomWebAuthenticatorResult[principal=CustomAuthenticatorPrincipal[username=jdoe, domain=CORP, "
                + "displayName=John Doe, email=jdoe@example.com], targetUrl=https://spotfire.example/spotfire/wp/]",
                String.valueOf(m_authenticator.authenticateWeb(new AuthenticationContextDummy(SESSION_ID, null, csrf, m_sessionState))));
    }

    @Test
    public void givesNoEndpointForAnotherProvider() throws CustomAuthenticatorException {
        // Only the provider name "ppp" is expected to get an endpoint.
        assertNull(m_authenticator.getAuthenticationEndpoint(m_sessionState, "saml", "https://spotfire.example/"));
    }

    @Test
    public void refusesAReturnWithoutAValidSessionOrToken() throws CustomAuthenticatorException {
        String csrf = csrfToken();
        // In order, the failing returns have no session id, no token, and a token that was never
        // issued.
        assertFails(new AuthenticationContextDummy(null, null, csrf, m_sessionState));
        assertFails(new AuthenticationContextDummy(SESSION_ID, null, null, m_sessionState));
        assertFails(new AuthenticationContextDummy(SESSION_ID, null, "unknown-token", m_sessionState));
        // A successful return uses the token up, so replaying it on the next line must fail.
        m_authenticator.authenticateWeb(new AuthenticationContextDummy(SESSION_ID, null, csrf, m_sessionState));
        assertFails(new AuthenticationContextDummy(SESSION_ID, null, csrf, m_sessionState));
        // A fresh token is issued here, so only the unknown session id can cause the failure.
        assertFails(new AuthenticationContextDummy("unknown-session", null, csrfToken(), m_sessionState));
    }

    private void assertFails(AuthenticationContextDummy context) {
        assertThrows(CustomWebAuthenticatorException.class, () -> m_authenticator.authenticateWeb(context));
    }
}
