package io.github.renririx.mdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import io.github.renririx.mdk.game.FolderAccess;
import io.github.renririx.mdk.game.HdGenerator;
import io.github.renririx.mdk.game.MdkData;
import io.github.renririx.mdk.game.ModCatalog;
import io.github.renririx.mdk.game.NativeException;
import io.github.renririx.mdk.game.Progress;
import io.github.renririx.mdk.game.StorageChoice;
import io.github.renririx.mdk.game.StorageKind;
import io.github.renririx.mdk.game.StoragePlan;
import io.github.renririx.mdk.game.TreePaths;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

/**
 * Sets up the game files: played in place from the user's MDK folder (with All
 * files access, by explicit consent), or copied into the app from a picked
 * folder tree, along with that folder's mods and HD textures.
 */
final class DataSetup {
    /** The activity result code of the folder pick (the access requests have
     * their own in [AllFilesAccess]). */
    static final int PICK_REQUEST = 19780;
    /** The primary volume's path when TreePaths can't tell it. */
    private static final String DEFAULT_PRIMARY = "/storage/emulated/0";
    /** Placeholder for the folder path in prompts. */
    private static final String ARGUMENT = "{0}";
    /** Updates the copy progress every this many steps. */
    private static final int PROGRESS_STEP = 20;
    private static final String COPY_FAILED = "Copying failed";

    private static final Prompt INTRO = new Prompt("Copy the game files",
            "Copy your MDK installation (GOG, Steam or CD: the folder with TRAVERSE, MISC, FALL3D and STREAM) to this "
                    + "device, then pick that folder.\n\nIts game files (about 170 MB) are copied into the app once.");
    private static final Prompt NOT_MDK = new Prompt("Not an MDK folder",
            "That folder has no MDK game files (TRAVERSE/TRAVSPRT.BNI). Pick the MDK folder.");
    private static final Prompt AGAIN = new Prompt("Import from folder",
            "Pick your MDK folder again: new or changed game files are copied, and its mods (HD textures made on a PC "
                    + "among them).");

    private static final Prompt ACCESS_INTRO = new Prompt("Play from your MDK folder?",
            "MDK can play straight from your MDK installation (GOG, Steam or CD: the folder with TRAVERSE, MISC, FALL3D "
                    + "and STREAM) copied to this device, keeping settings, saves and mods there.\n\nThat needs All files "
                    + "access: switch it on for MDK on the next screen, then come back.\n\nOr copy the game files (about "
                    + "170 MB) into the app instead.");
    private static final Prompt PICK_INTRO = new Prompt("Pick your MDK folder",
            "Pick the MDK folder on this device's storage (e.g. MDK on the internal storage). The game reads it in place "
                    + "and keeps its settings, saves and mods there.");
    private static final Prompt PICK_AGAIN = new Prompt("Pick your MDK folder",
            "Pick the MDK folder to play from. Settings and saves are copied there; the game reads it from the next "
                    + "start.");
    private static final Prompt SWITCH = new Prompt("Import from folder",
            "Play from your MDK folder in place (All files access; settings and saves are copied there, from the next "
                    + "start), or copy new or changed game files into the app again?");
    private static final Prompt NO_ACCESS = new Prompt("No All files access",
            "MDK can't read the folder in place without All files access.");
    private static final Prompt NO_PATH = new Prompt("Not on this device",
            "That folder isn't on this device's storage (a cloud, the Downloads list?).\n\nIn the picker's menu, "
                    + "show the internal storage, then pick your MDK folder.");
    private static final Prompt NOT_WRITABLE = new Prompt("Folder is read-only",
            "MDK can't write to that folder (settings and saves go there). Pick a folder on the internal storage.");
    private static final Prompt LOST = new Prompt("MDK folder not found",
            "MDK can't read " + ARGUMENT + " any more (moved, deleted, or All files access switched off). Saves there "
                    + "stay there; pick the folder again to play from it.");
    private static final Prompt NEXT_START = new Prompt("Folder changed",
            "MDK plays from " + ARGUMENT + " from the next start; your settings and saves were copied there.");
    private static final Prompt IMPORTED = new Prompt("Import done",
            "HD textures apply from the next level.");

    private final Activity activity;
    private final String dir;
    private final String userFolder;
    private final AllFilesAccess access;
    private final StorageChoice choice;
    /**
     * The future pick() waits on. Each pick replaces it, and onResult completes it.
     */
    private volatile CompletableFuture<Uri> picked;

    DataSetup(Activity activity, String dir, String userFolder) {
        this.activity = activity;
        this.dir = dir;
        this.userFolder = userFolder;
        access = new AllFilesAccess(activity);
        choice = new StorageChoice(userFolder);
    }

    /** The data in a folder (in place after consent, or the copied data), or
     * null if the user quit. A lost in-place folder is reported and the choice
     * reset. Runs off the UI thread. */
    GameFiles get() {
        StoragePlan plan = choice.plan(access.current(), MdkData.imported(dir));
        if (plan.kind == StorageKind.LOST) {
            // The lost folder's path is shown before the choice is forgotten. Planning again then
            // falls to asking for access or to the copied data.
            Dialogs.tell(activity, format(LOST, choice.folder()));
            choice.forget();
            plan = choice.plan(access.current(), MdkData.imported(dir));
        }
        // In place, settings and saves live in the picked folder. With copied data they live in
        // userFolder.
        if (plan.data != null)
            return new GameFiles(plan.data, plan.kind == StorageKind.IN_PLACE ? plan.data.dir() : userFolder);
        // Access still askable: offer playing in place first; declining falls
        // through to the copy path.
        if (plan.kind == StorageKind.ASK_ACCESS
                && Dialogs.ask(activity, ACCESS_INTRO, "Allow", "Copy instead") == Answer.YES) {
            MdkData inPlace = chooseInPlace(PICK_INTRO, "Copy instead");
            if (inPlace != null) return new GameFiles(inPlace, inPlace.dir());
        }
        // Reached when access is unavailable or declined, or when the in-place pick was quit.
        MdkData data = pickAndCopy(INTRO, "Quit");
        return data == null ? null : new GameFiles(data, userFolder);
    }

    /** Revisits the game-files choice. */
    void reimport(String folder) {
        // A non-null folder means the game already plays in place.
        if (folder != null) {
            // Playing in place: pick the folder to play from next.
            moveTo(folder, PICK_AGAIN);
        } else if (access.current() == FolderAccess.UNAVAILABLE
                || Dialogs.ask(activity, SWITCH, "Play in place", "Copy again") == Answer.NO) {
            // Copy new or changed game files in again.
            if (pickAndCopy(AGAIN, "Cancel") != null) Dialogs.tell(activity, IMPORTED);
        } else {
            // Play in place: the picked folder holds the settings and saves
            // from the next start.
            moveTo(userFolder, PICK_AGAIN);
        }
    }

    /** Lets the user pick a folder to play from in place; when it isn't the
     * current one, the user files are copied there (applied from the next
     * start). */
    private void moveTo(String current, Prompt picker) {
        MdkData picked = chooseInPlace(picker, "Cancel");
        // Picking the current folder again changes nothing and shows no message.
        if (picked == null || picked.dir().equals(current)) return;
        StorageChoice.copyUserFiles(current, picked.dir());
        Dialogs.tell(activity, format(NEXT_START, picked.dir()));
    }

    /** Grants the access if needed and lets the user pick a folder on this
     * device's storage; returns it (its HD textures folder migrated and the
     * choice recorded) or null if the user quit. Runs off the UI thread. */
    private MdkData chooseInPlace(Prompt askFirst, String quit) {
        // Denied access, or no settings screen, ends here with null, so get() falls back to
        // copying.
        if (!access.request()) {
            Dialogs.tell(activity, NO_ACCESS);
            return null;
        }
        // The primary volume's root, for resolving picked trees to paths.
        String primary = TreePaths.primaryRoot(userFolder);
        if (primary == null) primary = DEFAULT_PRIMARY;
        // Each failed pick asks again with a prompt saying why. Only the quit button leaves the
        // loop, with null.
        for (Prompt prompt = askFirst; Dialogs.ask(activity, prompt, "Pick folder", quit) == Answer.YES;) {
            Uri uri = pick();
            // A cancelled picker starts over from the first prompt.
            if (uri == null) {
                prompt = askFirst;
                continue;
            }
            String path = pathOf(uri, primary);
            if (path == null) {
                prompt = NO_PATH;
                continue;
            }
            MdkData data = MdkData.at(path);
            if (data == null) {
                prompt = NOT_MDK;
                continue;
            }
            // Refused when not writable, since settings and saves are written into this folder.
            if (!StorageChoice.isWritable(data.dir())) {
                prompt = NOT_WRITABLE;
                continue;
            }
            // Migrated before the choice is recorded, so the recorded folder already has its HD
            // textures migrated.
            HdGenerator.migrate(data.dir());
            choice.choose(data.dir());
            return data;
        }
        return null;
    }

    /** The file path behind a picked tree, or null when it isn't on this
     * device's storage. */
    private static String pathOf(Uri uri, String primary) {
        String authority = uri.getAuthority();
        if (authority == null) return null;
        // Only a tree with an authority and a document id can be resolved to a path.
        String id = DocumentsContract.getTreeDocumentId(uri);
        return id == null ? null : TreePaths.resolve(authority, id, primary);
    }

    /** Asks for a folder and copies its data in; returns it or null if the
     * user quit. */
    private MdkData pickAndCopy(Prompt askFirst, String quit) {
        for (Prompt prompt = askFirst; Dialogs.ask(activity, prompt, "Pick folder", quit) == Answer.YES;) {
            Uri uri = pick();
            if (uri == null) {
                prompt = askFirst;
                continue;
            }
            DocumentTree source = new DocumentTree(activity.getContentResolver(), uri);
            String pickedDir = MdkData.findIn(source);
            if (pickedDir == null) {
                prompt = NOT_MDK;
                continue;
            }
            try {
                return copy(source, pickedDir);
            } catch (NativeException e) {
                throw e; // a native fault isn't a copy to retry
            } catch (Exception e) {
                // Without a message, the exception's own text is shown.
                prompt = new Prompt(COPY_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
        return null;
    }

    /** Routes the picker's and the access requests' replies; true when the
     * request was one of them. */
    boolean onResult(int request, int result, Intent data) {
        // Access replies are routed first; beyond those, only the pick code is handled here.
        if (access.onAnswer(request)) return true;
        if (request != PICK_REQUEST) return false;
        CompletableFuture<Uri> future = picked;
        // A cancelled picker or a missing intent gives null, which the pick loops treat as a
        // cancel.
        if (future != null) future.complete(result == Activity.RESULT_OK && data != null ? data.getData() : null);
        return true;
    }

    /**
     * Replies from the permission dialog (before Android 11) arrive here, not through onResult.
     */
    boolean onPermissions(int request) {
        return access.onAnswer(request);
    }

    /** Opens the system's folder picker and returns the chosen tree, or null
     * if cancelled. */
    private Uri pick() {
        CompletableFuture<Uri> future = new CompletableFuture<>();
        picked = future;
        // Started on the UI thread once the future is set, so onResult finds it.
        activity.runOnUiThread(() -> activity.startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_REQUEST));
        // Blocks until onResult, so this must not run on the UI thread.
        return future.join();
    }

    /** Copies the folder's game files, mods and HD textures in, showing the
     * progress, then returns the data. */
    private MdkData copy(DocumentTree source, String pickedDir) throws IOException {
        ProgressBox progress = Dialogs.show(activity, "Copying the game files", "Reading the folder…");
        try {
            // Game files go into dir; mods and HD textures go under userFolder.
            MdkData data = MdkData.importFrom(source, pickedDir, dir, progress(progress, "Game files"));
            MdkData.copyFolder(source, pickedDir, ModCatalog.FOLDER_NAME,
                    ModCatalog.folderIn(userFolder), progress(progress, "Mods"));
            MdkData.copyFolder(source, pickedDir, HdGenerator.OLD_FOLDER,
                    new File(userFolder, HdGenerator.OLD_FOLDER).getPath(),
                    progress(progress, "HD textures"));
            // Runs after the old HD folder is copied, so that copy is migrated too.
            HdGenerator.migrate(userFolder);
            return data;
        } finally {
            // Closed even when a copy throws, so no progress box is left on screen.
            progress.close();
        }
    }

    /** A client for a box's progress: updates it every PROGRESS_STEP steps
     * and at the end. */
    private static Progress progress(ProgressBox box, String caption) {
        return (done, total) -> {
            // With total 95, the box updates at multiples of 20 and at 95.
            if (done % PROGRESS_STEP == 0 || done == total) box.update(caption, done, total);
        };
    }

    /** The prompt with the folder path in place of ARGUMENT. */
    private static Prompt format(Prompt prompt, String folder) {
        // A null folder leaves an empty gap in the text.
        return prompt.withText(prompt.text.replace(ARGUMENT, folder != null ? folder : ""));
    }
}
