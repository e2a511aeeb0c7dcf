/*
 * Binds an app folder path to static native calls: each instance method passes appFolder, so
 * native code keeps one remembered choice per app folder. plan returns a StoragePlan with the next
 * step. isWritable and copyUserFiles are static and do not use the app folder.
 */
package io.github.renririx.mdk.game;

// The remembered storage folder choice for an app folder.
public final class StorageChoice {
    static { NativeLibrary.load(); }

    private final String appFolder;

    public StorageChoice(String appFolder) {
        this.appFolder = appFolder;
    }

    public String folder() {
        return folder(appFolder);
    }

    public void choose(String folder) {
        choose(appFolder, folder);
    }

    public void forget() {
        forget(appFolder);
    }

    /**
     * The access state goes as its ordinal; for example, ASKABLE is sent as 1.
     */
    public StoragePlan plan(FolderAccess access, MdkData data) {
        return plan(appFolder, access.ordinal(), data);
    }

    private static native String folder(String appFolder);
    private static native void choose(String appFolder, String folder);
    private static native void forget(String appFolder);

    private static native StoragePlan plan(String appFolder, int access, MdkData data);

    public static native boolean isWritable(String folder);

    public static native void copyUserFiles(String from, String to);
}
