/*
 * Native helpers for the mod folder: FOLDER_NAME is fetched once at class load, after the library
 * is loaded, and folderIn derives a folder from a game folder.
 */
package io.github.renririx.mdk.game;

public final class ModCatalog {
    public static final String FOLDER_NAME;

    static {
        NativeLibrary.load();
        FOLDER_NAME = folderName();
    }

    private ModCatalog() {}

    public static native String folderIn(String gameFolder);

    private static native String folderName();
}
