// the game boots to the title and a key brings up the main menu
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

public class AppStartTest
{
    @Test
    public void titleThenMainMenu() {
        GameHarness.boot();
        assertTrue("title screen", GameHarness.onTitle());
        GameHarness.press(GameHarness.FIRE);
        assertTrue("main menu current", GameHarness.waitFor(() -> GameCanvas.currentScreen == GameMenu.mainMenu, 5000));
        // Mode 1 is the menu mode; the title runs in mode 0.
        assertTrue("menu mode", GameApp.mode == 1);
    }
}
