package com.helpshift;

/**
 * Stand-in for the Helpshift SDK's user: only a type here. The stand-in logs no user in and
 * authenticates no one, so it never hands one to a delegate.
 */
public final class HelpshiftUser {
    private HelpshiftUser() {}
}
