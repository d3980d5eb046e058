// Stand-in for Kiip's Poptart (outside code, not served here): a reward to show. No server gives
// one here, so only a test makes one.
package me.kiip.sdk;

public class Poptart {
}
