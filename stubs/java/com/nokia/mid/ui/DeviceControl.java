// Stand-in for Nokia's com.nokia.mid.ui.DeviceControl (not served on Maven Central): it records
// the light level the program asks for, so a run can read it.
package com.nokia.mid.ui;

public class DeviceControl {

    /** Level given to the last setLights call; -1 until the first call. */
    public static volatile int lightLevel = -1;

    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
