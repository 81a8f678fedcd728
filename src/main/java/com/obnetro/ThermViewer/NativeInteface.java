/*
 * Declares two JNI methods; calling either throws UnsatisfiedLinkError unless a loaded native
 * library provides it.
 */
package com.obnetro.ThermViewer;

public class NativeInteface {
    public native int getNum();
    public native int[] getHeader(byte[] buf);
}
