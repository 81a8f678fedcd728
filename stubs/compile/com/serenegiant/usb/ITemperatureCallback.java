/*
 * Stand-in for the UVC camera library (not served by any registry here): receives temperatures.
 */
package com.serenegiant.usb;

public interface ITemperatureCallback {
    void onReceiveTemperature(float[] temperature);
}
