package com.helpshift.exceptions;

/** Stand-in for the Helpshift SDK's install failure: Core.install refuses empty credentials with it. */
public class InstallException extends Exception {
    public InstallException(String message) {
        super(message);
    }
}
