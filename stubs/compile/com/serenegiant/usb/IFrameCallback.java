/*
 * Stand-in for the UVC camera library (not served by any registry here): receives preview frames.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
