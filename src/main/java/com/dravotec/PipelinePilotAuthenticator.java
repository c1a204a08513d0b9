/*
 * Authenticates a request by finding a session cookie named from a fixed prefix plus the
 * configured port, and turning its value into a principal by running an external executable that
 * sits next to this code's jar or class folder. init must run first because it stores the server
 * URL, the port, an optional username suffix and an optional domain override that every later call
 * reads. authenticate passes the cookie value to validateSessionID, which reads the process output
 * as semicolon-separated fields and hands them to createPrincipal. Any
 * CustomAuthenticatorException on that path is logged as a warning, and authenticate returns null
 * instead.
 */
package com.dravotec;

import com.spotfire.server.security.AuthenticationContext;
import com.spotfire.server.security.CustomAuthenticator;
import com.spotfire.server.security.CustomAuthenticatorException;
import com.spotfire.server.security.CustomAuthenticatorPrincipal;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;

public class PipelinePilotAuthenticator implements CustomAuthenticator {

    /**
     * Keys looked up in the settings map given to init; the cookie prefix is joined with the port
     * value, so port "9944" gives the cookie name "SCISID9944".
     */
    private final String PIPELINE_PILOT_URL_PARAM = "pipeline_pilot_url";
    private final String PIPELINE_PILOT_PORT_PARAM = "pipeline_pilot_port";
    private final String DOMAIN_USER_SUFFIX = "pipeline_domain_user_suffix";
    private final String DOMAIN_OVERRIDE = "pipeline_domain_override";
    private final String PIPELINE_PILOT_COOKIE_PREFIX = "SCISID";
    private URL m_pipelinePilotUrl;
    private String m_pipelinePilotPort;
    /**
     * Empty string means the option is not set, which is why validateSessionID tests these with
     * isEmpty rather than against null.
     */
    private String m_domain_user_suffix = "";
    private String m_domain_override = "";

    private static final Logger LOG = Logger.getLogger(PipelinePilotAuthenticator.class.getName());

    public PipelinePilotAuthenticator() {
    }

    @Override
    public void init(Map<String, String> settings) throws CustomAuthenticatorException {
        String pipelineUrl = settings.get(PIPELINE_PILOT_URL_PARAM);
        m_pipelinePilotPort = settings.get(PIPELINE_PILOT_PORT_PARAM);
        // The containsKey checks keep the empty defaults when a key is absent, so the suffix and
        // override stay off unless configured.
        if (settings.containsKey(DOMAIN_USER_SUFFIX)) {
            m_domain_user_suffix = settings.get(DOMAIN_USER_SUFFIX);
        }
        if (settings.containsKey(DOMAIN_OVERRIDE)) {
            m_domain_override = settings.get(DOMAIN_OVERRIDE);
        }
        try {
            // Only parses the URL here; nothing contacts the server. Its string form is later
            // passed to the executable and put into log and error messages.
            m_pipelinePilotUrl = new URL(pipelineUrl);

        } catch (MalformedURLException e) {
            throw new CustomAuthenticatorException("Invalid URL: " + pipelineUrl, e);
        }
    }

    @Override
    public CustomAuthenticatorPrincipal authenticate(AuthenticationContext context) throws CustomAuthenticatorException {
        // Failures from both the cookie lookup and the session validation end here, so a failed
        // login shows up as a null principal and a warning, not an exception.
        try {
            return validateSessionID(getCookieValue(context));
        } catch (CustomAuthenticatorException e) {
            LOG.log(Level.WARNING, "Failed to retreive session from pipeline : {0}", e.getMessage());
            return null;
        }
    }

    public URL getPipelinePilotUrl() {
        return m_pipelinePilotUrl;
    }

    /**
     * Returns the first cookie whose name matches exactly, URL-decoded with the platform default
     * charset; a null cookie array fails at once.
     */
    private String getCookieValue(AuthenticationContext context) throws CustomAuthenticatorException {
        Cookie[] cookies = context.getCookies();
        String cookieNameWithPort = PIPELINE_PILOT_COOKIE_PREFIX + m_pipelinePilotPort;
        String cookie_list = "";
        if (cookies == null) {
            throw new CustomAuthenticatorException("Cookie not found");
        } else {
            for (Cookie cookie : cookies) {
                // Names are collected only for the "not found" message. Because each name gets a
                // leading space, cookies "A" and "B" give " A B".
                cookie_list += " " + cookie.getName();
                if (cookieNameWithPort.equals(cookie.getName())) {
                    try {
                        // URL decoding turns "%2B" into "+" and also turns a bare "+" into a
                        // space, so the cookie value must arrive URL-encoded to survive unchanged.
                        return URLDecoder.decode(cookie.getValue(), Charset.defaultCharset().name());
                    } catch (UnsupportedEncodingException ex) {
                        throw new CustomAuthenticatorException("Cookie conversion failed",ex);
                    }
                }
            }
        }
        throw new CustomAuthenticatorException("Cookie not found : "+cookie_list);
    }

    /**
     * Public because the web subclass also calls it with a session ID taken from a request
     * parameter.
     */
    public CustomAuthenticatorPrincipal validateSessionID(String sessionID) throws CustomAuthenticatorException {

        try {
            String domain, username;
            LOG.log(Level.INFO, "pp url used : {0}", m_pipelinePilotUrl.toString());
            Map<String, String> principalClaims = new HashMap();
            try {
                // The parent folder of the code source location is the base for the executable
                // path, so a jar at /x/lib/a.jar points into a fixed subfolder of /x/lib.
                String sourcePath = PipelinePilotAuthenticator.class.getProtectionDomain().getCodeSource().getLocation().getPath();

                // java inserv service run in this directory
                File sourceFile = new File(sourcePath);
                // we can go one step up for the inserv base dir
                File serviceDir = sourceFile.getParentFile();
                String exePath = serviceDir + File.separator + "Dravotec.Pipeline.Authenticator" + File.separator + "Dravotec.Pipeline.Authenticator.exe";
                // arguments passed separately so the session ID cannot add its own options
                String[] cmd = {exePath, "-u", m_pipelinePilotUrl.toString(), "-s", sessionID};
                LOG.log(Level.INFO, "Launching external authenticator process : "+exePath);
                Process process = Runtime.getRuntime().exec(cmd);
                // Waits at most 30 seconds. The output is read next in either case, and reading
                // its lines to the end goes on until the process closes its standard output.
                process.waitFor(30, TimeUnit.SECONDS);

                // retreive string from java input stream
                BufferedReader bf = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // lines() strips line terminators, so a trailing newline from the process does not
                // end up in the email field.
                String processDataRes = bf.lines().collect(Collectors.joining("\n"));
                // The limit of -1 keeps empty fields. "jdoe;CORP;;" gives four values with a blank
                // label and email, which createPrincipal turns into null. "jdoe;CORP" has no index
                // 2, so the exception from that access is reported by the catch below.
                String[] values = processDataRes.split(";", -1);
                // Only the username and domain must be non-blank; the user label and email may be
                // empty.
                if (values[0] == null || values[0].isEmpty() || values[0].trim().isEmpty()) {
                    throw new CustomAuthenticatorException("Username is empty or null, can't authenticate from external.");
                  }
                if (values[1] == null || values[1].isEmpty() || values[1].trim().isEmpty()) {
                    throw new CustomAuthenticatorException("domain is empty or null, can't authenticate from external.");
                  }
                principalClaims.put("username", values[0]);
                principalClaims.put("domain", values[1]);
                principalClaims.put("userlabel", values[2]);
                principalClaims.put("email", values[3]);

            } catch (Exception ex) {
                // Every failure in the process step, including the blank-field checks, becomes one
                // exception that carries only the original message.
                throw new CustomAuthenticatorException("Failed to connect with url : " + m_pipelinePilotUrl.toString() + "\n" + ex.getMessage());
            }

            // extract the domain reported by the external authenticator
            domain = principalClaims.get("domain");

            // extract the username reported by the external authenticator
            username = principalClaims.get("username");
            LOG.log(Level.INFO, "domain found for user {0}", username+":"+domain);
            // The suffix is appended verbatim after the raw name has been logged, so "jdoe" with
            // suffix "@corp" becomes "jdoe@corp".
            if (!m_domain_user_suffix.isEmpty()) {
                username += m_domain_user_suffix;
            }
            LOG.log(Level.INFO, "Final username trying to authenticate : {0}", username);

            // "__FILE__" always maps to "SPOTFIRE", and the override does not apply to it. Any
            // other domain is replaced by the override when one is set: with override "AD", "CORP"
            // becomes "AD".
            if (domain.equals("__FILE__")) {
                domain = "SPOTFIRE";
            } else {
                // when we override the domain, then it must be used to match principal
                if (!m_domain_override.isEmpty()) {
                    domain = m_domain_override;
                }
            }
            LOG.log(Level.INFO, "Final domain for user trying to authenticate : {0}", domain);
            return createPrincipal(username, domain, principalClaims.get("userlabel"), principalClaims.get("email"));

        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Error in pipeline : {0}", ex.toString());
            // Also wraps the exceptions thrown above and those from createPrincipal, so callers
            // always see this message, with the specific cause kept in the chain.
            throw new CustomAuthenticatorException("Access token validation url : " + m_pipelinePilotUrl.toString(), ex);
        }
    }

    /**
     * Username and domain must be non-empty. A blank display name or email becomes null, so the
     * principal carries no whitespace-only values.
     */
    private CustomAuthenticatorPrincipal createPrincipal(String username, String domain, String fullname, String emailaddress) throws CustomAuthenticatorException {
        String displayName = fullname;
        String email = emailaddress;
        if (username != null && !"".equals(username)) {
            if (domain != null && !"".equals(domain)) {
                if (displayName == null || "".equals(displayName.trim())) {
                    displayName = null;
                }
                if (email == null || "".equals(email.trim())) {
                    email = null;
                }
                return new CustomAuthenticatorPrincipal(username, domain, displayName, email);
            } else {
                throw new CustomAuthenticatorException("The domain cannot be null");
            }
        } else {
            throw new CustomAuthenticatorException("The user name is null or empty");
        }
    }

    /**
     * Manual run that sets only the URL and port, then prints the principal, or null if
     * authentication fails.
     */
    public static void main(String args[])
    {
        try {
            Map <String,String> settings = new HashMap();
            settings.put("pipeline_pilot_url", "https://pp-test04.example:9943");
            settings.put("pipeline_pilot_port", "9944");
            // The session value is URL-encoded before it is passed as the first argument, matching
            // the URL decoding that getCookieValue applies to cookie values.
            AuthenticationContextDummy auth=new AuthenticationContextDummy(URLEncoder.encode("Bzt4AbbEAAAAAAAAIvAst+5k9FLfsNGJb6rHwa07dPmVgTIlU8wbaJsmYEvwhtfVV56TcF/PGhrgvzF5Aqq2+gy52SHTtO7VpUxaaJ9Tw57uUAClSvhMyH7g/pyiqfxvN04jcwjEFIkxGqSs7cDyaSL2o7WbrmW8C74Zb0oCEZl3/DASMwTeQsrKVpM53fWEVf6ZYv3qZ7k2pwl0eq1+KUh0IEUBjM+yHXaSeUfSWLiD6+trGJR8GTPh00l/FWpS2x0uX+53vx1LJsT5++fcCwIk7V5ne58uEhekYb9ZgdHZZ+C1HMgVQ4+CQnuY7vdoO+y44YyEfcb2Uri40FWUkAZ7avDbRckF+hqtEB27gMqcZoP+cv0qxCt4UkxcmbQtc5aeI0gYJkLuABsWIOKD9Qrxgne9I8yStao809kkoKg1zKs0Ge8nr+Bp4l+F++kz0Yoh90a6gtu7ed46mYFtJ5Q6YYARMVURn5wOHzJPeQDul6svxZ7LjqZU8TqG6s8gBEk9mq=="), null, null, null);
            
            PipelinePilotAuthenticator pd = new PipelinePilotAuthenticator();
            pd.init(settings);
            CustomAuthenticatorPrincipal principal=pd.authenticate(auth);
            System.out.println(principal);
        } catch (CustomAuthenticatorException ex) {
            Logger.getLogger(PipelinePilotAuthenticator.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
