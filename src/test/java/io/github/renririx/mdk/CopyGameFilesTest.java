/*
 * Tests the copy path of setup end to end through SetupDriver: a user who turns down playing in
 * place picks a folder that FolderProvider serves. The launcher must then copy the game files into
 * mdk under the user folder, place mods and HD textures under the user's mods folder, and start
 * GameActivity. The second test walks one activity through a chain of failures in order: a folder
 * without game files, a cancelled pick, a copy that cannot write, and a provider that throws. Each
 * step is answered from the dialog that the step before it left open.
 */
package io.github.renririx.mdk;

import static io.github.renririx.mdk.SetupDriver.access;
import static io.github.renririx.mdk.SetupDriver.answer;
import static io.github.renririx.mdk.SetupDriver.dialog;
import static io.github.renririx.mdk.SetupDriver.gameFolder;
import static io.github.renririx.mdk.SetupDriver.launch;
import static io.github.renririx.mdk.SetupDriver.message;
import static io.github.renririx.mdk.SetupDriver.pick;
import static io.github.renririx.mdk.SetupDriver.read;
import static io.github.renririx.mdk.SetupDriver.started;
import static io.github.renririx.mdk.SetupDriver.userFolder;
import static io.github.renririx.mdk.SetupDriver.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CopyGameFilesTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    @Test
    public void copiesTheGameFilesModsAndHdTexturesThenStartsTheGame() throws Exception {
        // gameFolder writes the five game files; the mods and hd files are added on top to check
        // where extra content lands in the user folder.
        File source = gameFolder(temporary.newFolder("MDK"));
        write(new File(source, "mods/kurt.mod"), "mod");
        write(new File(source, "hd/TRAVERSE/sky.png"), "texture");
        FolderProvider provider = FolderProvider.serve(source);
        // With access off but askable, the first dialog offers playing in place, and "Copy
        // instead" takes the copy path.
        access(false);
        SetupActivity activity = launch();

        answer("Play from your MDK folder?", "Copy instead");
        answer("Copy the game files", "Pick folder");
        // pick waits for the folder-picker request, then returns the provider's tree as the user's
        // choice.
        pick(activity, provider.tree());

        Intent game = started(activity);
        File user = userFolder(), data = new File(user, "mdk");
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(data.getPath(), game.getStringExtra("data"));
        assertEquals(user.getPath(), game.getStringExtra("user"));
        // The progress dialog may already be closed, so every shown dialog is searched, not only
        // the latest one.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog ->
                "Copying the game files".contentEquals(shadowOf(dialog).getTitle())));
        assertEquals("sprites", read(new File(data, "TRAVERSE/TRAVSPRT.BNI")));
        assertEquals("stream", read(new File(data, "STREAM/STREAM.BNI")));
        assertEquals("mod", read(new File(user, "mods/kurt.mod")));
        // The picked folder's hd folder ends up under mods in the user folder, and no hd folder is
        // made at the user folder's top.
        assertEquals("texture", read(new File(user, "mods/hd/TRAVERSE/sky.png")));
        assertFalse(new File(user, "hd").exists());

        // A later start plays the copied files without asking.
        ShadowAlertDialog.reset();
        // After the reset, the null check below proves that this second start showed no dialog at
        // all.
        SetupActivity later = launch();
        assertEquals(data.getPath(), started(later).getStringExtra("data"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void answersAFolderWithoutGameFilesACancelAFailedCopyAndAFailingProvider() throws Exception {
        FolderProvider provider = FolderProvider.serve(temporary.newFolder("Empty"));
        access(false);
        SetupActivity activity = launch();
        answer("Play from your MDK folder?", "Copy instead");
        answer("Copy the game files", "Pick folder");
        pick(activity, provider.tree());

        answer("Not an MDK folder", "Pick folder");
        // Cancelling the picker from "Not an MDK folder" leads back to "Copy the game files".
        pick(activity, null);

        answer("Copy the game files", "Pick folder");
        // Filling the provider's folder makes the next pick pass the game-files check, while a
        // plain file at user/mdk blocks the copy's destination, so the failure message must name
        // that path.
        gameFolder(provider.folder());
        File data = write(new File(userFolder(), "mdk"), "a file where the game folder goes");
        pick(activity, provider.tree());
        assertTrue(message(dialog("Copying failed")).contains(data.getPath()));

        answer("Copying failed", "Pick folder");
        // Every query now throws, and the launcher shows it as "MDK stopped" with the exception's
        // simple class name and message.
        provider.failure = new IllegalStateException("Provider gone");
        pick(activity, provider.tree());
        assertEquals("IllegalStateException: Provider gone", message(dialog("MDK stopped")));
        answer("MDK stopped", "OK");
        // After all these failures, no game activity was started by its class.
        assertNull(SetupDriver.startedClass(activity));
    }
}
