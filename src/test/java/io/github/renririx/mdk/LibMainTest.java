/*
 * Unit-tests pieces of the game package directly, without driving SetupActivity. It covers the
 * seeded random, finding the game folder inside a picked tree, importing again, HD migration, the
 * storage plan, and mapping tree ids to paths. tree() serves a temporary folder through
 * FolderProvider and wraps its tree URI in a DocumentTree on the app's content resolver, so
 * MdkData reads it as it would read a picked folder.
 */
package io.github.renririx.mdk;

import static io.github.renririx.mdk.SetupDriver.app;
import static io.github.renririx.mdk.SetupDriver.gameFolder;
import static io.github.renririx.mdk.SetupDriver.read;
import static io.github.renririx.mdk.SetupDriver.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.github.renririx.mdk.game.DotNetRandom;
import io.github.renririx.mdk.game.FolderAccess;
import io.github.renririx.mdk.game.HdGenerator;
import io.github.renririx.mdk.game.MdkData;
import io.github.renririx.mdk.game.StorageChoice;
import io.github.renririx.mdk.game.StorageKind;
import io.github.renririx.mdk.game.TreePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of libmain that the setup rests on, where its runs through the activity don't reach them. */
@RunWith(RobolectricTestRunner.class)
public class LibMainTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    private DocumentTree tree(File folder) {
        FolderProvider provider = FolderProvider.serve(folder);
        return new DocumentTree(app().getContentResolver(), provider.tree());
    }

    @Test
    public void randomsWithTheSameSeedDrawTheSameValuesInRange() {
        // DotNetRandom is closed by try-with-resources. The two generators share a seed and must
        // draw identical sequences.
        try (DotNetRandom first = new DotNetRandom(1997); DotNetRandom second = new DotNetRandom(1997);
                DotNetRandom zero = new DotNetRandom(0)) {
            // .NET's new Random(0).Next() draws 1559595546 first.
            assertEquals(1559595546, zero.next(Integer.MAX_VALUE));
            for (int i = 0; i < 1000; i++) {
                float single = first.nextSingle();
                int next = first.next(180);
                // A delta of 0f demands exactly equal floats, not merely close ones.
                assertEquals(single, second.nextSingle(), 0f);
                assertEquals(next, second.next(180));
                // nextSingle must fall in [0, 1), and next(180) in [0, 180).
                assertTrue(single >= 0f && single < 1f && next >= 0 && next < 180);
            }
        }
    }

    @Test
    public void findInFindsTheGameFilesInADirectSubfolder() throws Exception {
        File picked = temporary.newFolder("Games");
        gameFolder(new File(picked, "MDK"));
        write(new File(picked, "notes.txt"), "notes");
        // The picked folder holds an MDK subfolder and a loose file, and findIn must give the
        // subfolder's name, not the picked folder itself.
        assertEquals("MDK", MdkData.findIn(tree(picked)));
    }

    @Test
    public void importingAgainCopiesOnlyChangedFilesAndReportsEveryFile() throws Exception {
        File source = gameFolder(temporary.newFolder("MDK")), destination = temporary.newFolder("copy");
        DocumentTree tree = tree(source);
        // The first import fills the destination; its progress is ignored.
        MdkData.importFrom(tree, "", destination.getPath(), (done, total) -> {});
        // The destination's font is edited while the source's is not, and only the source's stream
        // is patched. The second import must therefore leave the edited font alone and copy the
        // patched stream.
        write(new File(destination, "MISC/MDKFONT.FNT"), "kept");
        write(new File(source, "STREAM/STREAM.BNI"), "stream, patched");
        List<int[]> updates = new ArrayList<>();

        MdkData data = MdkData.importFrom(tree, "", destination.getPath(),
                (done, total) -> updates.add(new int[] {done, total}));

        assertEquals(destination.getPath(), data.dir());
        assertEquals("kept", read(new File(destination, "MISC/MDKFONT.FNT")));
        assertEquals("stream, patched", read(new File(destination, "STREAM/STREAM.BNI")));
        // gameFolder made five files, so five progress calls are expected, one for each file
        // whether copied or not, and the last reports 5 of 5.
        assertEquals(5, updates.size());
        assertArrayEquals(new int[] {5, 5}, updates.get(4));
    }

    @Test
    public void migrateWithoutAnHdFolderMovesNothing() throws Exception {
        // The result is the count of files moved, which is 0 for a folder with no hd folder.
        assertEquals(0, HdGenerator.migrate(temporary.newFolder("MDK").getPath()));
    }

    @Test
    public void planAsksForAccessOnlyWhenItIsAskableAndLosesAChoiceWithoutAccess() throws Exception {
        String user = temporary.newFolder("user").getPath();
        StorageChoice choice = new StorageChoice(user);
        // With no choice stored, unavailable access gives the copy flow and askable access gives a
        // request for access.
        assertEquals(StorageKind.COPY_FLOW, choice.plan(FolderAccess.UNAVAILABLE, null).kind);
        assertEquals(StorageKind.ASK_ACCESS, choice.plan(FolderAccess.ASKABLE, null).kind);

        choice.choose(gameFolder(temporary.newFolder("MDK")).getPath());
        // Once a folder is chosen, access that is only askable makes the plan LOST, with no data
        // folder.
        assertEquals(StorageKind.LOST, choice.plan(FolderAccess.ASKABLE, null).kind);
        assertNull(choice.plan(FolderAccess.ASKABLE, null).data);
    }

    @Test
    public void resolveMapsOtherVolumesAndRefusesIdsWithoutAVolume() {
        String storage = "com.android.externalstorage.documents";
        // An id on another volume maps under /storage by its volume name, and "primary:" maps to
        // the primary root passed in. An id without a volume prefix gives null.
        assertEquals("/storage/1A2B-3C4D/Games/MDK", TreePaths.resolve(storage, "1A2B-3C4D:Games/MDK", "/storage/emulated/0"));
        assertEquals("/storage/emulated/0", TreePaths.resolve(storage, "primary:", "/storage/emulated/0"));
        assertNull(TreePaths.resolve(storage, "Games/MDK", "/storage/emulated/0"));
    }
}
