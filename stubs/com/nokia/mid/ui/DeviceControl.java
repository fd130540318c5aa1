/*
 * Stand-in for the handset's vibra motor control of the Nokia UI API (a device): it does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int level, long duration) {
    }

    public static void stopVibra() {
    }
}
