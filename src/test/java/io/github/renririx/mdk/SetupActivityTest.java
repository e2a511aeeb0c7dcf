/*
 * Checks a first start with access off: the Backdrop view is in place, turning down both offers
 * quits, and no activity is started.
 */
package io.github.renririx.mdk;

import static io.github.renririx.mdk.SetupDriver.access;
import static io.github.renririx.mdk.SetupDriver.answer;
import static io.github.renririx.mdk.SetupDriver.dialog;
import static io.github.renririx.mdk.SetupDriver.launch;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    @Test
    public void firstStartOffersPlayingInPlaceThenCopyingAndQuits() {
        access(false);
        SetupActivity activity = launch();
        assertTrue(activity.findViewById(0x4d444b) instanceof Backdrop);

        answer("Play from your MDK folder?", "Copy instead");
        answer("Copy the game files", "Quit");

        // await waits for a value that is not null, so the supplier gives true once the activity
        // is finishing and null until then.
        SetupDriver.await("the finish", () -> activity.isFinishing() ? true : null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
