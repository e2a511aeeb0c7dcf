/*
 * Gets storage access for a worker thread and blocks it until the system replies. On Android 11
 * and later it opens the all-files-access settings screen; earlier it asks for the two storage
 * permissions through the runtime dialog. request() stores a fresh future in answered, posts ask()
 * to the UI thread and joins. The activity must pass each result code to onAnswer, which completes
 * that future. granted() is then read again, since the reply itself carries no verdict.
 */
package io.github.renririx.mdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import io.github.renririx.mdk.game.FolderAccess;

import java.util.concurrent.CompletableFuture;

/**
 * Asks the user for "All files access" (Android 11+), granted on the system's
 * settings screen. Before 11 it's the plain storage permission pair, granted on
 * the system's dialog.
 */
final class AllFilesAccess {
    static final int SETTINGS_REQUEST = 19777;
    static final int PERMISSION_REQUEST = 19792;
    private static final String PACKAGE_SCHEME = "package:";
    private static final String[] PERMISSIONS = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    private final Activity activity;
    /**
     * Volatile because a worker thread writes it in request() and the UI thread reads it in
     * onAnswer and openSettings.
     */
    private volatile CompletableFuture<Void> answered;

    AllFilesAccess(Activity activity) {
        this.activity = activity;
    }

    private static boolean hasAllFiles() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** Now, without asking. */
    FolderAccess current() {
        return granted() ? FolderAccess.GRANTED : FolderAccess.ASKABLE;
    }

    /** Asks (the system's settings screen or dialog) if still askable, waits
     * for the answer and returns whether access is granted. */
    boolean request() {
        if (current() != FolderAccess.ASKABLE) return current() == FolderAccess.GRANTED;
        CompletableFuture<Void> future = new CompletableFuture<>();
        answered = future;
        activity.runOnUiThread(this::ask);
        // Blocks until onAnswer or the fallback in openSettings completes the future; called on
        // the UI thread, it would block the thread that delivers the reply.
        future.join();
        // The user may have switched access on or left it off, so the state is read again rather
        // than taken from the reply.
        return granted();
    }

    /** Takes the open request's result. */
    boolean onAnswer(int request) {
        // Other request codes return false so the caller can route them elsewhere.
        if (request != SETTINGS_REQUEST && request != PERMISSION_REQUEST) return false;
        CompletableFuture<Void> future = answered;
        // Null when no request has started yet.
        if (future != null) future.complete(null);
        return true;
    }

    private boolean granted() {
        if (hasAllFiles()) return Environment.isExternalStorageManager();
        for (String permission : PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    private void ask() {
        if (!hasAllFiles()) {
            activity.requestPermissions(PERMISSIONS, PERMISSION_REQUEST);
            return;
        }
        openSettings();
    }

    private void openSettings() {
        try {
            Uri app = Uri.parse(PACKAGE_SCHEME + activity.getPackageName());
            activity.startActivityForResult(
                    new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, app),
                    SETTINGS_REQUEST);
        } catch (ActivityNotFoundException e) {
            // Falls back to the general all-files screen, which takes no package URI.
            try {
                activity.startActivityForResult(
                        new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
                        SETTINGS_REQUEST);
            } catch (ActivityNotFoundException ignored) {
                // Neither settings screen exists, so the future is completed here to stop
                // request() waiting forever; granted() then reports the unchanged state.
                CompletableFuture<Void> future = answered;
                if (future != null) future.complete(null);
            }
        }
    }
}
