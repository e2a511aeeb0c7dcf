/*
 * Static helpers the tests share to run the launcher under Robolectric as a user would. Everything
 * goes through await, which idles the main looper and polls a supplier until it gives a value that
 * is not null, or until ten seconds pass. dialog, requested and started are built on await, and
 * answer and pick act on what those return. Tests call access before launch, so the app-op state
 * is set when SetupActivity starts. gameFolder, deviceFolder and write build the folders the
 * launcher is meant to find.
 */
package io.github.renririx.mdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Drives the launcher as a user would: waits for its dialogs, clicks, and answers its requests. */
final class SetupDriver {
    /**
     * The shared limit for every await; GameCallsTest uses its own ten seconds when joining game
     * threads.
     */
    private static final long TIMEOUT_MILLIS = 10_000;

    private SetupDriver() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The user folder: the external files folder, as SetupActivity takes it. */
    static File userFolder() {
        return app().getExternalFilesDir(null);
    }

    /** All files access can be asked for and is off (true: on). */
    static void access(boolean granted) {
        // Registers an external storage directory, then sets this app's MANAGE_EXTERNAL_STORAGE
        // app op. MODE_ALLOWED stands for access granted, and MODE_ERRORED for access off.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app().getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Starts SetupActivity through the launcher intent of the manifest. */
    static SetupActivity launch() {
        // Going through the manifest's launcher intent means a test fails if that entry stops
        // pointing at SetupActivity, which launch(Intent) asserts.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return launch(intent);
    }

    static SetupActivity launch(Intent intent) {
        assertEquals(SetupActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
    }

    /** Idles the main looper until what returns non-null. */
    static <T> T await(String what, Supplier<T> found) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        for (;;) {
            // Idling runs main-thread work, including work that background threads have posted.
            // The short sleep between polls gives those threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null) return value;
            if (System.currentTimeMillis() > end) {
                AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
                // fail throws, which ends the loop, and adds the latest dialog's title and message
                // to show where the flow stopped.
                fail("Timed out waiting for " + what + (last == null ? "" : "; last dialog: "
                        + shadowOf(last).getTitle() + ": " + shadowOf(last).getMessage()));
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The showing dialog with this title. */
    static AlertDialog dialog(String title) {
        return await("the dialog " + title, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only the latest dialog is looked at, and it must be showing with exactly this title,
            // so an older dialog with the same title that has been replaced never matches.
            return dialog != null && dialog.isShowing()
                    && title.contentEquals(shadowOf(dialog).getTitle()) ? dialog : null;
        });
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Clicks the button with this text in the dialog with this title. */
    static void answer(String title, String button) {
        AlertDialog dialog = dialog(title);
        // Only the positive and negative buttons are searched; a button text found on neither
        // fails the test.
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            if (dialog.getButton(which) != null && button.contentEquals(dialog.getButton(which).getText())) {
                dialog.getButton(which).performClick();
                // Idling after the click runs the work the click posted before the next step looks
                // for a dialog.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("No button " + button + " in " + title);
    }

    /** The request the activity started for a result with this code. */
    static IntentForResult requested(Activity activity, int code) {
        return await("request " + code, () -> {
            // getNextStartedActivityForResult takes each request off the list, so a request with a
            // different code is dropped while waiting and cannot be found later.
            IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            return request != null && request.requestCode == code ? request : null;
        });
    }

    /** Answers the folder picker with the tree (null: cancelled). */
    static void pick(Activity activity, Uri tree) {
        IntentForResult request = requested(activity, DataSetup.PICK_REQUEST);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        // A cancel passes RESULT_CANCELED with an intent that has null data; a pick passes
        // RESULT_OK with the tree.
        shadowOf(activity).receiveResult(request.intent,
                tree == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(tree));
    }

    /** The next activity that the context started by its class (no system screen), or null. */
    static Intent startedClass(ContextWrapper context) {
        // Intents with no component, such as the settings screen's action intent, are taken off
        // the list and skipped.
        for (Intent intent; (intent = shadowOf(context).getNextStartedActivity()) != null;)
            if (intent.getComponent() != null) return intent;
        return null;
    }

    static Intent started(ContextWrapper context) {
        return await("a started activity", () -> startedClass(context));
    }

    /** Makes an MDK folder: the game files in TRAVERSE, MISC, FALL3D and STREAM. */
    static File gameFolder(File folder) throws IOException {
        write(new File(folder, "TRAVERSE/TRAVSPRT.BNI"), "sprites");
        write(new File(folder, "TRAVERSE/LEVEL3/LEVEL3.LBB"), "level");
        write(new File(folder, "MISC/MDKFONT.FNT"), "font");
        write(new File(folder, "FALL3D/FALLP3D.BNI"), "fall");
        write(new File(folder, "STREAM/STREAM.BNI"), "stream");
        return folder;
    }

    /** An MDK folder at the path under the primary volume's root. */
    static File deviceFolder(String path) throws IOException {
        // Everything from "/Android/" on is cut from the user folder. For example,
        // "/x/sdcard/Android/data/p/files" gives the root "/x/sdcard", so "Games/MDK" becomes
        // "/x/sdcard/Games/MDK".
        return gameFolder(new File(userFolder().getPath().split("/Android/")[0], path));
    }

    /** The tree that the system picker gives for a path under the primary volume's root. */
    static Uri deviceTree(String path) {
        // The id is "primary:" followed by the path, the form that LibMainTest shows
        // TreePaths.resolve mapping onto the primary root.
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:" + path);
    }

    static File write(File file, String text) throws IOException {
        // The result of mkdirs is not checked. Files.writeString writes the text as UTF-8 and
        // replaces anything already in the file.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }
}
