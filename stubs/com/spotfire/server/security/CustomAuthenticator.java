// Stand-in for the Spotfire Server API that the server hands the plug-in: only the members this project calls.
package com.spotfire.server.security;

import java.util.Map;

public interface CustomAuthenticator {

    void init(Map<String, String> settings) throws CustomAuthenticatorException;

    CustomAuthenticatorPrincipal authenticate(AuthenticationContext context) throws CustomAuthenticatorException;
}
