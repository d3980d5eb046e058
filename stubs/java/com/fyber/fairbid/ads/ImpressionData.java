// Stand-in for FairBid's impression data (outside code, not served here): a plain, empty record of
// the blank placeholder ad, which has no network, price or creative.
package com.fyber.fairbid.ads;

public class ImpressionData {
}
