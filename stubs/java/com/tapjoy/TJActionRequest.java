// Stand-in for Tapjoy's action request (outside code, not served here): only named as a listener
// parameter; no content here makes one.
package com.tapjoy;

public interface TJActionRequest {
}
