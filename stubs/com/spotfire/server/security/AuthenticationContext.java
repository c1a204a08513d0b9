// Stand-in for the Spotfire Server API that the server hands the plug-in: only the members this project calls.
package com.spotfire.server.security;

import javax.servlet.http.Cookie;

public interface AuthenticationContext {

    Cookie[] getCookies();
}
