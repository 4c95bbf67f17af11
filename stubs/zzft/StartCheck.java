package zzft;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside SDK's purchase check, which cannot be had here. It answers unpaid:
 * isPassed() stays false, so a new game waits in the check. No start, setting or class of the
 * game changes that; only test code may set it paid.
 */
public final class StartCheck {

    private static boolean passed;

    private StartCheck() {
    }

    /** The SDK would show its purchase screen over the canvas; the stand-in has none to show. */
    public static void begin(MIDlet midlet, Canvas canvas) {
    }

    public static boolean isPassed() {
        return passed;
    }
}
