// Stand-in for the Spotfire Server API that the server hands the plug-in: only the members this project calls.
package com.spotfire.server.security;

public class CustomAuthenticatorException extends Exception {

    public CustomAuthenticatorException(String message) {
        super(message);
    }

    public CustomAuthenticatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
