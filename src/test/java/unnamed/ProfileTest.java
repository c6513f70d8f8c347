// EDIT PROFILE and the profile store: name entry, portrait, SAVE/CANCEL, blank name, forced first profile, save on exit
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.DOWN;
import static unnamed.GameHarness.FIRE;
import static unnamed.GameHarness.LEFT;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.SOFT_LEFT;
import static unnamed.GameHarness.SOFT_RIGHT;
import static unnamed.GameHarness.UP;
import static unnamed.GameHarness.frames;
import static unnamed.GameHarness.isCurrent;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.waitFor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

public class ProfileTest
{
    /**
     * The profile screen opened by both EDIT PROFILE and a first START.
     */
    private static final ProfileScreen EDIT = GameMenu.setupScreen;

    // main menu, the given button, FIRE
    private static void choose(AttachedActor button) {
        assertTrue("main menu", GameHarness.goToMainMenu());
        for (int i = 0; i < 8 && GameMenu.mainMenu.items.elementAt(GameMenu.mainMenu.selectedIndex) != button; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    // the profile screen is current, in NAME mode (the mode is kept between visits)
    private static void nameMode() {
        assertTrue("profile screen", waitFor(() -> isCurrent(EDIT), 5000));
        // Mode 1 is PORTRAIT; UP returns to NAME.
        if (EDIT.mode == 1) {
            press(UP);
        }
        assertEquals(0, EDIT.mode);
    }

    // a failed test must not leave the profile screen up (its soft keys are not BACK): CANCEL
    @After
    public void leaveProfileScreen() {
        if (GameCanvas.currentScreen == EDIT) {
            // DOWN first switches to PORTRAIT, where SOFT_RIGHT cancels; in NAME mode it would be
            // CLEAR.
            press(DOWN, SOFT_RIGHT);
            waitFor(() -> GameCanvas.currentScreen != EDIT, 5000);
        }
    }

    private static int nextFace(int face) {
        // Portrait indices cycle 7 to 15, and 15 wraps to 7.
        return face == 15 ? 7 : face + 1;
    }

    private static DataInputStream record(String store) throws Exception {
        // Opened without create, so a missing store throws; only record 1 is read.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    // the strip scrolls both ways, the first letter clears the old name, CLEAR deletes back, DONE, RIGHT turns the face, SAVE keeps both
    @Test
    public void editNameAndPortraitThenSave() {
        choose(GameMenu.editProfileButton);
        nameMode();
        int face = nextFace(ProfileScreen.portraitIndex);
        press(RIGHT);
        // frames(15) lets the letter strip finish scrolling before the next key.
        frames(15);
        press(RIGHT);
        frames(15);
        press(FIRE);
        // Names are padded with spaces to six characters.
        assertEquals("C     ", EDIT.profileName);
        press(LEFT);
        frames(15);
        // LEFT goes back a letter, then two FIREs type it twice.
        press(FIRE, FIRE);
        assertEquals("CBB   ", EDIT.profileName);
        // SOFT_RIGHT is CLEAR in NAME mode and deletes the last letter.
        press(SOFT_RIGHT);
        assertEquals("CB    ", EDIT.profileName);
        // SOFT_LEFT is DONE in NAME mode and moves to PORTRAIT.
        press(SOFT_LEFT);
        assertEquals(1, EDIT.mode);
        press(RIGHT);
        assertEquals(face, ProfileScreen.portraitIndex);
        // SOFT_LEFT is SAVE in PORTRAIT mode; the stored name has the padding trimmed.
        press(SOFT_LEFT);
        assertTrue("back on the main menu", waitFor(() -> isCurrent(GameMenu.mainMenu), 5000));
        assertEquals("CB", PlayerSelect.playerNames[0]);
        assertEquals(face, PlayerSelect.selectedPlayer);
    }

    // CANCEL in PORTRAIT mode returns without the new face or the typed name
    @Test
    public void cancelKeepsProfile() {
        choose(GameMenu.editProfileButton);
        nameMode();
        String name = PlayerSelect.playerNames[0];
        int player = PlayerSelect.selectedPlayer;
        // FIRE types a letter, DOWN moves to PORTRAIT, RIGHT turns the face.
        press(FIRE, DOWN, RIGHT);
        assertEquals(1, EDIT.mode);
        press(SOFT_RIGHT);
        assertTrue("back on the main menu", waitFor(() -> isCurrent(GameMenu.mainMenu), 5000));
        assertEquals(name, PlayerSelect.playerNames[0]);
        assertEquals(player, PlayerSelect.selectedPlayer);
    }

    // without a profile (first run: init's resetPlayer) START opens EDIT PROFILE first; SAVE with a blank name keeps "PLAYER", saves the face and goes on to the new game menu
    @Test
    public void firstStartForcesProfileAndBlankNameKeepsOldName() {
        assertTrue("main menu", GameHarness.goToMainMenu());
        // Without a profile, START goes to the profile screen first.
        GameMenu.playScreen.resetPlayer();
        choose(GameMenu.startButton);
        nameMode();
        assertSame(GameMenu.newGameMenu, GameCanvas.instance.topScreen());
        // CLEAR on the single old letter leaves the name blank.
        press(SOFT_RIGHT);
        assertEquals("      ", EDIT.profileName);
        press(SOFT_LEFT, RIGHT);
        int face = ProfileScreen.portraitIndex;
        press(SOFT_LEFT);
        assertTrue("new game menu", waitFor(() -> isCurrent(GameMenu.newGameMenu), 5000));
        assertEquals("PLAYER", PlayerSelect.playerNames[0]);
        assertEquals(face, PlayerSelect.selectedPlayer);
        // The no-profile value -1 must not remain after SAVE.
        assertNotEquals(-1, PlayerSelect.selectedPlayer);
    }

    // what destroyApp saves (saveProgress: profile and unlocked rivals) is what init's load path reads back
    @Test
    public void progressSavedOnExitLoadsBack() throws Exception {
        assertTrue("main menu", GameHarness.goToMainMenu());
        PlayerSelect.selectPlayer(12);
        PlayerSelect.playerNames[0] = "ZED";
        GameMenu.savedCounters[0] = 6;
        GameApp.saveProgress();
        GameMenu.playScreen.resetPlayer();
        // Relocks before reloading, so the loaded counters are what the assertions see.
        GameMenu.relockLevels();
        GameApp.menu.loadState(record("frontEnd"));
        GameMenu.playScreen.load(record("profiledata"));
        assertEquals(6, GameMenu.savedCounters[0]);
        assertEquals(12, PlayerSelect.selectedPlayer);
        assertEquals("ZED", PlayerSelect.playerNames[0]);
        // Relocks again so later tests in this JVM start from locked rivals.
        GameMenu.relockLevels();
    }
}
