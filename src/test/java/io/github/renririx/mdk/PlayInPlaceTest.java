/*
 * Tests playing from the user's own MDK folder in place, which needs All files access. The tests
 * answer the settings request, pick a tree under the primary volume built by deviceTree, and check
 * that the game starts with that folder as both data and user folder, and that StorageChoice
 * remembers it. Other cases cover access left off, a tree from another provider, and a remembered
 * folder that has since been deleted.
 */
package io.github.renririx.mdk;

import static io.github.renririx.mdk.SetupDriver.access;
import static io.github.renririx.mdk.SetupDriver.answer;
import static io.github.renririx.mdk.SetupDriver.dialog;
import static io.github.renririx.mdk.SetupDriver.deviceFolder;
import static io.github.renririx.mdk.SetupDriver.deviceTree;
import static io.github.renririx.mdk.SetupDriver.launch;
import static io.github.renririx.mdk.SetupDriver.message;
import static io.github.renririx.mdk.SetupDriver.pick;
import static io.github.renririx.mdk.SetupDriver.requested;
import static io.github.renririx.mdk.SetupDriver.started;
import static io.github.renririx.mdk.SetupDriver.userFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.DocumentsContract;
import android.provider.Settings;

import io.github.renririx.mdk.game.StorageChoice;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayInPlaceTest {
    @Test
    public void playsFromThePickedFolderOnceAccessIsGranted() throws Exception {
        File folder = deviceFolder("Games/MDK");
        access(false);
        SetupActivity activity = launch();

        answer("Play from your MDK folder?", "Allow");
        // "Allow" must open the All files access settings screen for a result under
        // AllFilesAccess.SETTINGS_REQUEST.
        IntentForResult settings = requested(activity, AllFilesAccess.SETTINGS_REQUEST);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
        // Access is turned on before the result arrives, and the result is RESULT_CANCELED. Going
        // on to the picker therefore shows the launcher judges by the access state, not by the
        // result code.
        access(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        answer("Pick your MDK folder", "Pick folder");
        pick(activity, deviceTree("Games/MDK"));

        Intent game = started(activity);
        assertEquals(folder.getPath(), game.getStringExtra("data"));
        assertEquals(folder.getPath(), game.getStringExtra("user"));
        // A fresh StorageChoice on the user folder reads back the stored folder, so the choice
        // outlives this activity.
        assertEquals(folder.getPath(), new StorageChoice(userFolder().getPath()).folder());
    }

    @Test
    public void fallsBackToCopyingWithoutAccessAndRefusesATreeNotOnTheDevice() {
        access(false);
        SetupActivity denied = launch();
        answer("Play from your MDK folder?", "Allow");
        IntentForResult settings = requested(denied, AllFilesAccess.SETTINGS_REQUEST);
        // Access stays off here, so the result leads to "No All files access" and then the copy
        // flow.
        shadowOf(denied).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        answer("No All files access", "OK");
        answer("Copy the game files", "Quit");

        access(true);
        SetupActivity activity = launch();
        answer("Play from your MDK folder?", "Allow");
        answer("Pick your MDK folder", "Pick folder");
        // A tree from the downloads provider has no path on the device, so the launcher offers
        // copying instead.
        pick(activity, DocumentsContract.buildTreeDocumentUri("com.android.providers.downloads.documents", "downloads"));
        answer("Not on this device", "Copy instead");
        answer("Copy the game files", "Quit");
    }

    @Test
    public void laterStartsPlayTheChosenFolderOrReportItLost() throws Exception {
        File folder = deviceFolder("Games/MDK");
        StorageChoice choice = new StorageChoice(userFolder().getPath());
        choice.choose(folder.getPath());
        access(true);
        assertEquals(folder.getPath(), started(launch()).getStringExtra("data"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        try (Stream<Path> files = Files.walk(folder.toPath())) {
            // Reverse order deletes children before their parents, so each directory is already
            // empty when its turn comes.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        launch();
        // The lost folder's path must be in the message. After OK the first-start offer returns,
        // and "Copy instead" must clear the stored choice.
        assertTrue(message(dialog("MDK folder not found")).contains(folder.getPath()));
        answer("MDK folder not found", "OK");
        answer("Play from your MDK folder?", "Copy instead");
        assertNull(choice.folder());
        answer("Copy the game files", "Quit");
    }
}
