/*
 * Adds a browser redirect login on top of the cookie authenticator. getAuthenticationEndpoint
 * builds a link to the external server's launch-job endpoint that carries the return endpoint and
 * a fresh CSRF token, and stores the caller's target URL in the session state under that token.
 * When the server redirects back, authenticateWeb needs the sessionId and csrf parameters. It
 * removes the stored LoginSession, so each token works once, then validates the session ID with
 * the inherited validateSessionID and returns the principal along with the saved target URL. init
 * must run first to set the base URL and the return endpoint.
 */
package com.dravotec;

import com.spotfire.server.security.CustomAuthenticatorException;
import com.spotfire.server.security.CustomAuthenticatorPrincipal;
import com.spotfire.server.security.CustomWebAuthenticator;
import com.spotfire.server.security.CustomWebAuthenticatorException;
import com.spotfire.server.security.CustomWebAuthenticatorInitContext;
import com.spotfire.server.security.CustomWebAuthenticatorResult;
import com.spotfire.server.security.WebAuthProviderDescription;
import com.spotfire.server.security.WebAuthenticationContext;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PipelinePilotWebAuthenticator extends PipelinePilotAuthenticator implements CustomWebAuthenticator {

    /**
     * The single provider offered; redir and csrf name the query parameters sent out, and csrf and
     * sessionId are read back on return.
     */
    private static final String PROVIDER_NAME = "ppp";
    private static final String RETURN_URI_PARAMETER = "redir";
    private static final String CSRF_TOKEN_PARAMETER = "csrf";
    private static final String SESSIONID_PARAMETER = "sessionId";
    /**
     * Sent URL-encoded as the $protocol query value, so its spaces become "+".
     */
    private static final String LOGIN_PROTOCOL_PATH = "Protocols/Dravotec/Tibco Spotfire Enabled Protocols/Authenticator/Redirect Session";
    private String m_returnEndpoint;

    public PipelinePilotWebAuthenticator() {
    }

    @Override
    public void init(CustomWebAuthenticatorInitContext context) throws CustomAuthenticatorException {
        // Passes the parameter map to the parent, so the same settings keys and defaults apply
        // here.
        super.init(context.getParameters());
        m_returnEndpoint = context.getReturnEndpoint();
    }
    
    @Override
    public List<WebAuthProviderDescription> getProviders() {
        List<WebAuthProviderDescription> providers = new ArrayList();
        providers.add(new WebAuthProviderDescription("Pipeline Pilot Login", PROVIDER_NAME, null));
        return providers;
    }

   
    @Override
    public String getAuthenticationEndpoint(Map<String, Object> sessionState, String providerName, String targetUrl) throws CustomAuthenticatorException {
        // A null provider name is treated as this provider; any other name gets null.
        if (providerName != null && !PROVIDER_NAME.equals(providerName)) {
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(this.getPipelinePilotUrl().toString());
            sb.append("/auth/launchjob?$streamfile=&$protocol=").append(URLEncoder.encode(LOGIN_PROTOCOL_PATH, Charset.defaultCharset().name()));
            sb.append("&").append(RETURN_URI_PARAMETER).append("=");
            sb.append(URLEncoder.encode(this.m_returnEndpoint, Charset.defaultCharset().name()));
            sb.append("&").append(CSRF_TOKEN_PARAMETER).append("=");
            // Each call adds a new entry to sessionState, so building the endpoint twice leaves
            // two valid tokens.
            sb.append(createCsrfToken(sessionState, targetUrl));
            return   sb.toString();
            
           
        } catch (UnsupportedEncodingException ex) {
            throw new CustomAuthenticatorException("Unable to create the URL to the authentication endpoint", ex);
        }
    }

    @Override
    //getAuthenticationEndpoint-> redirection vers PP->redirect
    public CustomWebAuthenticatorResult authenticateWeb(WebAuthenticationContext context) throws CustomWebAuthenticatorException {
        try {
            // The session ID is checked before the token is consumed. The token is consumed before
            // the session ID is validated, so a failed validation still uses up the token.
            String sessionID = context.getParameter(SESSIONID_PARAMETER);
            if (sessionID == null) {
                throw new CustomWebAuthenticatorException("No session ID found");
            }
            String targetUrl = retrieveLoginSessionAndValidateCsrfToken(context).getTargetUrl();
            CustomAuthenticatorPrincipal principal = validateSessionID(sessionID);
            return new CustomWebAuthenticatorResult(principal, targetUrl);
        } catch (CustomAuthenticatorException ex) {
            throw new CustomWebAuthenticatorException("error on authenticate",ex);

        }
    }

    private LoginSession retrieveLoginSessionAndValidateCsrfToken(WebAuthenticationContext context) throws CustomWebAuthenticatorException {
        String csrfToken = context.getParameter(CSRF_TOKEN_PARAMETER);
        if (csrfToken == null) {
            throw new CustomWebAuthenticatorException("No CSRF token found");
        }
        // remove rather than get makes each token single-use: a second callback with the same
        // token finds nothing and fails as invalid.
        LoginSession session = (LoginSession) context.getSessionContext().remove(csrfToken);
        if (session == null) {
            throw new CustomWebAuthenticatorException("Invalid CSRF token found");
        }
        return session;
    }

    private String createCsrfToken(Map<String, Object> sessionState, String targetUrl) {
        // 130 random bits written in radix 32 give at most 26 characters, fewer when the leading
        // digits are zero.
        String csrfToken = new BigInteger(130, new SecureRandom()).toString(32);
        // Stores the target URL so authenticateWeb can send the user back to it after login.
        sessionState.put(csrfToken, new LoginSession(PROVIDER_NAME, targetUrl));
        return csrfToken;
    }

    /**
     * Immutable value kept in the session state under a CSRF token between the redirect out and
     * the callback.
     */
    private static class LoginSession {

        private final String providerName;
        private final String targetUrl;

        LoginSession(String providerName, String targetUrl) {
            this.providerName = providerName;
            this.targetUrl = targetUrl;
        }

        String getProviderName() {
            return this.providerName;
        }

        String getTargetUrl() {
            return this.targetUrl;
        }
    }

    /**
     * Manual run that prints the built endpoint, then completes the callback with a URL-encoded
     * session value and the token just stored.
     */
    public static void main(String[] args) {
        try {
            String sessionID="A1eQATG%2BAAAAAAAAIvAstyDnRv1noA0NJXHp8%2FM4760OSd4fuy6LCjyhLdTDYM7NwGfUh1LFpbmNcOW1D1a4MxWSGAA3Izahdd7nIo2NITh%2FyEHhUmt4ZC4XlAEtTkxnEggUcKjV%2BRQlgA%2BWI4pCSVwpcT7yTYtezqBD8%2Btq8SubmgTCXSIG4vOVOxDmMzinA1PMpsfidUasAzPZm25iChR2pnu1XvbMOjlCyrpRb7FOaO9mQzF3EI74kJRSFGyeJ7Fj3BaPdZFb6EWjRsgeZyW0iOSOWOgsSBvYg23HchpMxRZPGAEY0k4ydcVFgiyIlVaRWl9%2BEO5q1c5tQCg4pArO%2Fg25M9T1ETArALQGSNE5TAPV5rh5JL%2Bxl09XSqveObJbEQBbJNHIcmRk%2FvvZeS91NKB8pjCJUkESlYBLZx938zee4yxlU%2F1KxoK0xZteaJLav2lXgWYBx0RVxN8lnzfFYp7jdvhi1vq8CVf0fdKwotJHy8P1cNlMAB5%2BlYfgHcNSzCi8UdTNA2itXRnXXIOOTegvWf57OIv2ww%3D%3D";
            String targetUrl="https://pp-test02.example";
            
            Map <String,String> settings = new HashMap();
            settings.put("pipeline_pilot_url", "https://pp-test02.example:9943");
            settings.put("pipeline_pilot_port", "9944");
            
            Map<String, Object> sessionState=new HashMap();

            
            PipelinePilotWebAuthenticator pwa=new PipelinePilotWebAuthenticator();
            pwa.init(new CustomWebAuthenticatorInitContext(settings, "https://spotfire.example/spotfire/auth/custom/authenticate"));
            
            String u=pwa.getAuthenticationEndpoint(sessionState,PROVIDER_NAME,targetUrl);
            System.out.println(u);

            // sessionState starts empty, so its only key after the endpoint call is the new token,
            // and the loop leaves that key in lastkey.
            String lastkey=null;
            for (String key : sessionState.keySet()) {
                lastkey=key;
            }
            
            CustomWebAuthenticatorResult waResult;
            waResult=pwa.authenticateWeb(new AuthenticationContextDummy(sessionID,targetUrl,lastkey,sessionState));
            System.out.println(waResult);

        } catch (CustomAuthenticatorException ex) {
            Logger.getLogger(PipelinePilotAuthenticator.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
