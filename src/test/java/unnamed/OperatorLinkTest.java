// a JAD with Operator-Mode 2, Operator-Menu, Operator-URL and Operator-Prompt adds the main menu item; YES asks the phone to open the URL
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class OperatorLinkTest
{
    private static volatile String request = "";

    @Test
    public void menuItemAsksThenOpensUrl() {
        // Only takes effect because goToMainMenu below does the first boot of this JVM.
        GameHarness.extraJad = "Operator-Mode: 2\nOperator-Menu: More games\nOperator-URL: http://127.0.0.1:9/games\n"
            + "Operator-Prompt: Open it?\n";
        // The emulator reports the platform request through Message; the listener keeps its text.
        Message.addListener((level, title, text, thrown) -> request = text);
        assertTrue(GameHarness.goToMainMenu());
        assertTrue(GameMenu.mainMenu.items.contains(GameMenu.moreGamesButton));
        // The Operator-Menu value is shown uppercased.
        assertEquals("MORE GAMES", ((TextLabel)GameMenu.moreGamesButton.child).text);
        for (int i = 0; i < 8 && GameMenu.mainMenu.items.elementAt(GameMenu.mainMenu.selectedIndex) != GameMenu.moreGamesButton; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue("prompt", GameHarness.waitFor(() -> GameHarness.isCurrent(GameCanvas.promptDialog), 5000));
        GameHarness.press(GameHarness.SOFT_LEFT);
        // endsWith, because the message text carries more than the URL.
        assertTrue(request, GameHarness.waitFor(() -> request.endsWith("http://127.0.0.1:9/games"), 5000));
        assertTrue(GameHarness.waitFor(() -> GameHarness.isCurrent(GameMenu.mainMenu), 5000));
    }
}
