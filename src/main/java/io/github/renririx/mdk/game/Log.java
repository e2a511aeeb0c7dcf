/*
 * Static entry points to native logging; SetupActivity calls capture on create and error with
 * stack traces on failure.
 */
package io.github.renririx.mdk.game;

public final class Log {
    static { NativeLibrary.load(); }

    private Log() {}

    public static native void capture();
    public static native void error(String line);
}
