package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's UI API backlight call, which MicroEmulator does not have. The emulated
 * screen has no backlight to switch, so the call only records the last level asked for.
 */
public final class DeviceControl {

    /** The last level asked for by setLights, or -1 before any call. */
    public static int lightLevel = -1;

    private DeviceControl() {
    }

    /**
     * Ignores num, unlike Nokia's DeviceControl, where num chooses which light to set, with 0 for
     * the display backlight.
     */
    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
