/*
 * Holds native helpers. The static block loads the library before calling oldFolder, so OLD_FOLDER
 * is read once and stays fixed for the process.
 */
package io.github.renririx.mdk.game;

public final class HdGenerator {
    public static final String OLD_FOLDER;

    static {
        NativeLibrary.load();
        OLD_FOLDER = oldFolder();
    }

    private HdGenerator() {}

    public static native int migrate(String folder);

    private static native String oldFolder();
}
