/*
 * Checks the non-web authenticator, which turns a Pipeline Pilot session cookie into a Spotfire
 * principal. Each test builds an authenticator through a helper that starts from the URL and port
 * settings. It then signs in with a dummy context whose cookie carries the URL-encoded session id,
 * and compares the principal's toString text. An absent or unknown session must give null, and a
 * failed session check must not reveal the id.
 */
package com.dravotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.spotfire.server.security.CustomAuthenticatorException;
import com.spotfire.server.security.CustomAuthenticatorPrincipal;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.Test;

public class PipelinePilotAuthenticatorTest {

    private static PipelinePilotAuthenticator authenticator(String... extraSettings) throws CustomAuthenticatorException {
        Map<String, String> settings = new HashMap<>();
        settings.put("pipeline_pilot_url", "https://pp.example:9943");
        settings.put("pipeline_pilot_port", "9944");
        // extraSettings is read as key, value pairs: ("a", "b", "c", "d") puts a=b and c=d, and an
        // odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extraSettings.length; i += 2) {
            settings.put(extraSettings[i], extraSettings[i + 1]);
        }
        PipelinePilotAuthenticator pa = new PipelinePilotAuthenticator();
        pa.init(settings);
        return pa;
    }

    private static String signIn(PipelinePilotAuthenticator pa, String sessionId) throws CustomAuthenticatorException {
        // The id is URL-encoded as it would be in a cookie, so "pp+session/1==" becomes
        // "pp%2Bsession%2F1%3D%3D"; String.valueOf turns a null principal into "null".
        CustomAuthenticatorPrincipal principal = pa.authenticate(new AuthenticationContextDummy(URLEncoder.encode(sessionId), null, null, null));
        return String.valueOf(principal);
    }

    @Test
    public void signsInFromThePipelinePilotSessionCookie() throws CustomAuthenticatorException {
        assertEquals("CustomAuthenticatorPrincipal[username=jdoe, domain=CORP, displayName=John Doe, email=jdoe@example.com]",
                signIn(authenticator(), "pp+session/1=="));
    }

    @Test
    public void appliesTheSuffixAndDomainRules() throws CustomAuthenticatorException {
        // The suffix is expected on both users, while the override replaces CORP but leaves the
        // second session's SPOTFIRE domain as it is.
        PipelinePilotAuthenticator pa = authenticator("pipeline_domain_user_suffix", "@corp.example", "pipeline_domain_override", "AD");
        assertEquals("CustomAuthenticatorPrincipal[username=jdoe@corp.example, domain=AD, displayName=John Doe, email=jdoe@example.com]",
                signIn(pa, "pp+session/1=="));
        assertEquals("CustomAuthenticatorPrincipal[username=admin@corp.example, domain=SPOTFIRE, displayName=Administrator, email=admin@example.com]",
                signIn(pa, "pp-file-session"));
    }

    @Test
    public void givesNullWithoutAKnownSession() throws CustomAuthenticatorException {
        PipelinePilotAuthenticator pa = authenticator();
        // The lambda is an AuthenticationContext with no cookies at all; the next line sends only
        // a cookie under a different name.
        assertNull(pa.authenticate(() -> null));
        assertNull(pa.authenticate(() -> new Cookie[]{new Cookie("JSESSIONID", "pp+session/1==")}));
        assertEquals("null", signIn(pa, "unknown-session"));
        CustomAuthenticatorException ex = assertThrows(CustomAuthenticatorException.class, () -> pa.validateSessionID("unknown-session"));
        // The || short-circuits: when the message lacks the id, the cause is read next, so the
        // exception must carry a non-null cause.
        assertFalse(ex.getMessage().contains("unknown-session") || ex.getCause().getMessage().contains("unknown-session"));
    }

    @Test
    public void rejectsAnInvalidPipelinePilotUrl() {
        Map<String, String> settings = new HashMap<>();
        settings.put("pipeline_pilot_url", "not a url");
        assertThrows(CustomAuthenticatorException.class, () -> new PipelinePilotAuthenticator().init(settings));
    }
}
