// QUIT, YES ends the MIDlet and saves the profile and unlocks on the way out (own JVM: the game is gone after it)
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.dorbeno.j2me.lib.sys.Application;

public class QuitTest
{
    @Test
    public void quitYesEndsAndSaves() throws Exception {
        assertTrue(GameHarness.goToMainMenu());
        GameHarness.press(GameHarness.UP, GameHarness.FIRE);
        assertTrue("prompt", GameHarness.waitFor(() -> GameHarness.isCurrent(GameCanvas.promptDialog), 5000));
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue("destroyed", GameHarness.waitFor(() -> Application.instance == null, 5000));
        assertEquals(1, RecordStore.openRecordStore("profiledata", false).getNumRecords());
        assertEquals(1, RecordStore.openRecordStore("frontEnd", false).getNumRecords());
        assertNull(GameCanvas.instance.topScreen());
    }
}
