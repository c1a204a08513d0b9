// Stand-in for the Spotfire Server API that the server hands the plug-in: only the members this project calls.
package com.spotfire.server.security;

public class CustomWebAuthenticatorException extends CustomAuthenticatorException {

    public CustomWebAuthenticatorException(String message) {
        super(message);
    }

    public CustomWebAuthenticatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
