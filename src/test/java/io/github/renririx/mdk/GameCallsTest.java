/*
 * Tests the calls the game makes back into the launcher while GameActivity runs: reimport and
 * stopped. call() sets up GameActivity for the given folders and then runs the call on a new
 * thread. That thread waits in the call while the test thread idles the looper and answers the
 * launcher's dialogs. setup() opens the SetupActivity that the app started, and returned() checks
 * that the game thread finished within ten seconds. The first test instead reads the command line
 * GameActivity hands to the SDL stub, which the stub logs under the tag SDL.
 */
package io.github.renririx.mdk;

import static io.github.renririx.mdk.SetupDriver.access;
import static io.github.renririx.mdk.SetupDriver.answer;
import static io.github.renririx.mdk.SetupDriver.app;
import static io.github.renririx.mdk.SetupDriver.deviceFolder;
import static io.github.renririx.mdk.SetupDriver.deviceTree;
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
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import io.github.renririx.mdk.game.MdkData;
import io.github.renririx.mdk.game.StorageChoice;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The game's calls into the launcher, made as the game makes them: from its own thread while
 * GameActivity runs. */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    /** Runs GameActivity on the data and user folders, then makes the call from the game's thread. */
    private static Thread call(File data, File user, Runnable call) {
        Intent intent = GameActivity.intentFor(app(), new GameFiles(MdkData.at(data.getPath()), user.getPath()), 0, null);
        // setup() runs the activity through create, so the SDL stub has set its static context
        // before the call thread starts.
        Robolectric.buildActivity(GameActivity.class, intent).setup();
        Thread thread = new Thread(call);
        thread.start();
        return thread;
    }

    private static SetupActivity setup() {
        // The launcher is expected to open SetupActivity through the application context; started
        // waits for that intent, and launch asserts that it targets SetupActivity.
        return launch(started(app()));
    }

    private static void returned(Thread thread) throws InterruptedException {
        // The timed join keeps a call that never returns from hanging the test; the isAlive check
        // then fails it instead.
        thread.join(10_000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void gameStartHandsTheFoldersLevelAndOptionsToTheGame() throws Exception {
        File folder = deviceFolder("MDK");
        // The choice is stored under the user folder, so the launch below finds it and, with
        // access on, starts the game without a dialog.
        new StorageChoice(userFolder().getPath()).choose(folder.getPath());
        access(true);
        Intent game = started(launch());
        // Clearing the log first means only lines from this run can match.
        ShadowLog.clear();
        Robolectric.buildActivity(GameActivity.class, game).setup();
        // The expected arguments are the folder twice (data and user are both the picked folder
        // when playing in place), then "0" and an empty string. Arrays.toString gives "[..., ...,
        // 0, ]", which is the same form the stub logs.
        String line = Arrays.toString(new String[] {folder.getPath(), folder.getPath(), "0", ""});
        assertTrue(ShadowLog.getLogsForTag("SDL").stream().anyMatch(log -> log.msg.endsWith(line)));
    }

    @Test
    public void importInPlaceCopiesTheUserFilesToTheNewFolder() throws Exception {
        File current = deviceFolder("MDK"), next = deviceFolder("MDK2");
        write(new File(current, "mdk.cfg"), "settings");
        write(new File(current, "SAVE0.SAV"), "save");
        access(true);
        // Reimporting from the current folder ends with "Folder changed" naming MDK2, and the user
        // files mdk.cfg and SAVE0.SAV must then be found in MDK2.
        Thread game = call(current, current, () -> SetupActivity.reimport(current.getPath()));
        SetupActivity activity = setup();
        answer("Pick your MDK folder", "Pick folder");
        pick(activity, deviceTree("MDK2"));
        assertTrue(message(dialog("Folder changed")).contains(next.getPath()));
        answer("Folder changed", "OK");
        returned(game);
        assertEquals("settings", read(new File(next, "mdk.cfg")));
        assertEquals("save", read(new File(next, "SAVE0.SAV")));
    }

    @Test
    public void importWithCopiedDataCopiesAgainOrPicksAFolderToPlayInPlace() throws Exception {
        File user = userFolder(), data = gameFolder(new File(user, "mdk"));
        FolderProvider provider = FolderProvider.serve(gameFolder(temporary.newFolder("MDK")));
        write(new File(provider.folder(), "mods/kurt.mod"), "mod");
        access(true);
        // With copied data, reimport(null) opens "Import from folder". "Copy again" leads to a
        // second dialog with the same title, where "Pick folder" opens the picker.
        Thread game = call(data, user, () -> SetupActivity.reimport(null));
        SetupActivity activity = setup();
        answer("Import from folder", "Copy again");
        answer("Import from folder", "Pick folder");
        pick(activity, provider.tree());
        answer("Import done", "OK");
        returned(game);
        assertEquals("mod", read(new File(user, "mods/kurt.mod")));

        // Second round: "Play in place" leads to the folder picker dialog, and cancelling it must
        // still let the game's call return.
        game = call(data, user, () -> SetupActivity.reimport(null));
        setup();
        answer("Import from folder", "Play in place");
        answer("Pick your MDK folder", "Cancel");
        returned(game);
    }

    @Test
    public void stoppedShowsTheGamesMessage() throws Exception {
        File user = userFolder(), data = gameFolder(new File(user, "mdk"));
        // The text given to stopped must show as the message of the "MDK stopped" dialog,
        // unchanged.
        Thread game = call(data, user, () -> SetupActivity.stopped("Level 3 failed to load"));
        setup();
        assertEquals("Level 3 failed to load", message(dialog("MDK stopped")));
        answer("MDK stopped", "OK");
        returned(game);
    }
}
