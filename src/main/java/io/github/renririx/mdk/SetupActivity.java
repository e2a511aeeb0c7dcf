/*
 * Builds a DataSetup over app storage and does the blocking work on a background thread, then
 * finishes. In START mode it obtains data and launches GameActivity. The static reimport and
 * stopped calls start it in REIMPORT or STOPPED mode and block their caller until it ends. The
 * static closed future links the two sides, and run completes it on both the success and the
 * failure path after posting finish.
 */
package io.github.renririx.mdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.github.renririx.mdk.game.Log;
import io.github.renririx.mdk.game.NativeException;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import org.apkvision.port135339.Entry;
import org.libsdl.app.SDL;

// Runs the data setup, then starts the game or shows a message.
public final class SetupActivity extends Activity {
    private static final String GAME_ACTION = "io.github.example.mdk.SETUP";
    private static final String MODE_EXTRA = "mode";
    private static final String IN_PLACE_EXTRA = "inPlace";
    private static final String MESSAGE_EXTRA = "message";
    private static final String LEVEL_EXTRA = "level";
    private static final String OPTIONS_EXTRA = "options";
    private static final String DATA_FOLDER = "mdk";
    private static final String STOPPED_TITLE = "MDK stopped";

    /**
     * Kept so result and permission callbacks can be forwarded; null until onCreate assigns it.
     */
    private DataSetup setup;

    // Completed when this activity finishes; await blocks on it.
    private static volatile CompletableFuture<Void> closed;

    static void reimport(String inPlace) {
        await(SetupMode.REIMPORT, IN_PLACE_EXTRA, inPlace);
    }

    static void stopped(String message) {
        await(SetupMode.STOPPED, MESSAGE_EXTRA, message);
    }

    /**
     * The future is stored in closed before startActivity so the new activity's run can find and
     * complete it. join blocks the caller, so this must not run on the main thread, which onCreate
     * of the started activity needs.
     */
    private static void await(SetupMode mode, String name, String value) {
        var done = closed = new CompletableFuture<>();
        var context = SDL.getContext().getApplicationContext();
        // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the application
        // context, not from an activity.
        var intent = new Intent(context, SetupActivity.class)
            .setAction(GAME_ACTION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION)
            .putExtra(MODE_EXTRA, mode.ordinal())
            .putExtra(name, value);

        context.startActivity(intent);
        done.join();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Entry.show(this);
        Log.capture();

        // getExternalFilesDir can return null, so internal files storage is the fallback. The
        // chosen folder is both the user folder and the parent of the data folder.
        var external = getExternalFilesDir(null);
        var storage =
            external == null ? getFilesDir().getAbsolutePath() : external.getAbsolutePath();

        var setup = this.setup = new DataSetup(this, new File(storage, DATA_FOLDER).getPath(), storage);
        // An intent without a mode, such as a normal launch, defaults to START. The mode travels
        // as an ordinal, so reordering SetupMode changes what sent values mean.
        var mode = SetupMode.values()[getIntent().getIntExtra(MODE_EXTRA, SetupMode.START.ordinal())];

        Backdrop.show(this);

        // show runs off the UI thread; UI changes are posted back with runOnUiThread.
        new Thread(() -> run(setup, mode)).start();
    }

    /**
     * Every outcome finishes the activity and releases any waiting caller of await. On failure the
     * stack trace is logged and a message shown first, and the finally block still releases the
     * caller if logging or the dialog throws.
     */
    private void run(DataSetup setup, SetupMode mode) {
        try {
            show(setup, mode);
        } catch (Throwable t) {
            try {
                Log.error(android.util.Log.getStackTraceString(t));

                // For example, a NativeException with type name "IOException" and message "x"
                // shows "IOException: x"; a null message shows "IOException: ".
                var message = t.getMessage() != null ? t.getMessage() : "";
                Dialogs.tell(this, new Prompt(STOPPED_TITLE, typeName(t) + ": " + message));
            } finally {
                runOnUiThread(this::finish);
                var done = closed;
                if (done != null) done.complete(null);
            }

            return;
        }

        // Finish is only posted, so the waiting caller can resume before the activity has actually
        // finished.
        runOnUiThread(this::finish);
        var done = closed;
        if (done != null) done.complete(null);
    }

    /**
     * In START mode GameActivity starts only when setup.get returns data; on null the activity
     * simply finishes.
     */
    private void show(DataSetup setup, SetupMode mode) {
        if (mode == SetupMode.REIMPORT) {
            setup.reimport(getIntent().getStringExtra(IN_PLACE_EXTRA));
            return;
        }

        if (mode == SetupMode.STOPPED) {
            var message = getIntent().getStringExtra(MESSAGE_EXTRA);
            Dialogs.tell(this, new Prompt(STOPPED_TITLE, message != null ? message : ""));
            return;
        }

        var data = setup.get();
        if (data != null) {
            runOnUiThread(() -> startActivity(GameActivity
                .intentFor(this, data, askedLevel(), askedOptions())
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)));
        }
    }

    private int askedLevel() {
        return 0;
    }

    private String askedOptions() {
        return null;
    }

    // Native failures carry their own type name; others use the Java class name.
    private static String typeName(Throwable throwable) {
        if (throwable instanceof NativeException nativeError)
            return nativeError.typeName();
        return throwable.getClass().getSimpleName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes that the setup does not claim fall through to the default handling.
        if (setup == null || !setup.onResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code is forwarded, not the grant results.
        if (setup != null) setup.onPermissions(requestCode);
    }
}
