package com.helpshift.delegate;

/**
 * Stand-in for the Helpshift SDK's authentication failure reason: only a type here. The stand-in
 * authenticates no one, so it never reports a reason.
 */
public enum AuthenticationFailureReason {
}
