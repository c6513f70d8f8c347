// front end through GameMenu: menus, prompts, help, about, operator link, pause
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.DOWN;
import static unnamed.GameHarness.FIRE;
import static unnamed.GameHarness.SOFT_RIGHT;
import static unnamed.GameHarness.UP;

import org.junit.Test;

import com.dorbeno.j2me.lib.sys.Application;

public class FrontEndTest
{
    // main menu current, DOWN until the item at index is selected
    private static void mainMenuAt(int index) {
        assertTrue("main menu", GameHarness.goToMainMenu());
        // At most six presses, so an unreachable index ends the loop and the assertEquals fails.
        for (int i = 0; i < 6 && GameMenu.mainMenu.selectedIndex != index; i++) {
            GameHarness.press(DOWN);
        }
        assertEquals(index, GameMenu.mainMenu.selectedIndex);
    }

    private static boolean settled(BaseScreen s) {
        return GameHarness.waitFor(() -> GameHarness.isCurrent(s), 5000);
    }

    private static void back(BaseScreen to) {
        GameHarness.press(SOFT_RIGHT);
        assertTrue("back", settled(to));
    }

    private static String text(TextFlow f) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < f.items.size(); i++) {
            b.append(((TextLabel)f.items.elementAt(i)).text);
        }
        // Labels are joined with no separator and uppercased, so checks ignore label case.
        return b.toString().toUpperCase();
    }

    // opens the text screen behind the selected main menu button
    private static TextScreen openText() {
        GameHarness.press(FIRE);
        // inputState 1 means the transition has finished and keys are accepted.
        assertTrue(GameHarness.waitFor(() -> GameCanvas.currentScreen instanceof TextScreen && GameCanvas.inputState == 1, 5000));
        return (TextScreen)GameCanvas.currentScreen;
    }

    /**
     * Unlike press, the key stays down for the given number of frames, so held-key behaviour such
     * as scrolling runs.
     */
    private static void hold(int key, int frames) {
        GameCanvas.instance.keyPressed(key);
        GameHarness.frames(frames);
        GameCanvas.instance.keyReleased(key);
        GameHarness.frames(2);
    }

    // UP/DOWN move the selection past the hidden OPTIONS, FIRE opens a submenu, BACK returns to the previous menu
    @Test
    public void menuSelectionSubmenuAndBack() {
        mainMenuAt(0);
        // Two DOWNs go from 0 to 3 and one UP from 3 to 1: index 2, the hidden OPTIONS, is skipped
        // both ways.
        GameHarness.press(DOWN);
        GameHarness.press(DOWN);
        assertEquals(3, GameMenu.mainMenu.selectedIndex);
        GameHarness.press(UP);
        assertEquals(1, GameMenu.mainMenu.selectedIndex);
        GameHarness.press(UP);
        GameHarness.press(FIRE);
        assertTrue(GameHarness.waitFor(() -> GameHarness.isCurrent(GameMenu.setupScreen) || GameHarness.isCurrent(GameMenu.newGameMenu), 5000));
        if (GameCanvas.currentScreen == GameMenu.setupScreen) {
            GameHarness.press(DOWN, SOFT_RIGHT); // no profile yet: START shows EDIT PROFILE over the new game menu; cancel it
        }
        assertTrue("new game menu", settled(GameMenu.newGameMenu));
        // topScreen is the screen under the current one, and null when nothing is under it.
        assertSame(GameMenu.mainMenu, GameCanvas.instance.topScreen());
        back(GameMenu.mainMenu);
        assertNull(GameCanvas.instance.topScreen());
    }

    // QUIT asks YES/NO over the main menu; NO closes the prompt and the MIDlet goes on
    @Test
    public void quitPromptNo() {
        mainMenuAt(0);
        GameHarness.press(UP);
        GameHarness.press(FIRE);
        assertTrue("prompt", settled(GameCanvas.promptDialog));
        assertTrue(text(GameCanvas.promptDialog).contains("QUIT?"));
        assertEquals(3, GameCanvas.promptNoCommand);
        assertSame(GameMenu.mainMenu, GameCanvas.instance.topScreen());
        back(GameMenu.mainMenu);
        assertNull(GameCanvas.instance.topScreen());
        // The MIDlet was not destroyed by answering NO.
        assertNotNull(Application.instance);
    }

    // HELP shows the controls; holding DOWN scrolls the text on, UP back; BACK
    @Test
    public void helpScrolls() {
        mainMenuAt(3);
        TextScreen help = openText();
        assertTrue(text(help.textArea).contains("CONTROLS"));
        assertEquals(0, help.textArea.scrollY);
        hold(DOWN, 10);
        int y = help.textArea.scrollY;
        // scrollY goes negative as the text moves on.
        assertTrue("scrolled down " + y, y < 0);
        hold(UP, 4);
        assertTrue("scrolled up", help.textArea.scrollY > y);
        back(GameMenu.mainMenu);
    }

    // ABOUT names the game and the MIDlet-Version from the JAD; BACK
    @Test
    public void aboutShowsVersion() {
        mainMenuAt(4);
        String about = text(openText().textArea);
        // Uses the same property and default as the JAD written by GameHarness.boot.
        assertTrue(about, about.contains("STEVE DAVIS POOL STAR\nV" + System.getProperty("midlet.version", "1.0.0") + "\n"));
        back(GameMenu.mainMenu);
    }

    // a JAD without Operator-* properties gives no operator link in the main menu
    @Test
    public void noOperatorLink() {
        mainMenuAt(0);
        assertEquals(0, GameMenu.operatorMode);
        assertFalse(GameMenu.mainMenu.items.contains(GameMenu.moreGamesButton));
    }

    // while the canvas is hidden the MIDlet is paused and keys are dropped; shown again it goes on where it was
    @Test
    public void pausedWhileHidden() {
        mainMenuAt(0);
        GameCanvas.instance.hideNotify();
        assertTrue("paused", GameHarness.waitFor(() -> Application.paused, 2000));
        // Sent while paused; the selection check below shows this key was dropped.
        GameHarness.press(DOWN);
        GameCanvas.instance.showNotify();
        assertTrue("resumed", GameHarness.waitFor(() -> !Application.paused, 2000));
        GameHarness.frames(3);
        assertTrue(GameHarness.isCurrent(GameMenu.mainMenu));
        assertEquals(0, GameMenu.mainMenu.selectedIndex);
        GameHarness.press(DOWN);
        assertEquals(1, GameMenu.mainMenu.selectedIndex);
        // Puts the selection back to 0, since later tests in this JVM share the booted MIDlet.
        GameHarness.press(UP);
    }
}
