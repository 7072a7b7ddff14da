// Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the phone's backlight
// and vibrator are a device, so this only keeps what it was last told.
package com.nokia.mid.ui;

public final class DeviceControl {

    /** The level of each light, by its number, as last set. */
    public static int[] lights = new int[2];
    /** The frequency and time of the vibration last started; both 0 once stopped. */
    public static int vibraFrequency;
    public static long vibraDuration;

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
        // Stores any level; Nokia refuses levels outside 0-100.
        lights[num] = level;
    }

    public static void startVibra(int freq, long duration) {
        vibraFrequency = freq;
        vibraDuration = duration;
    }

    public static void stopVibra() {
        vibraFrequency = 0;
        vibraDuration = 0;
    }
}
