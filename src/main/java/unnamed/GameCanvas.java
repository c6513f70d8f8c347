/*
 * Turns device key codes into bit flags for Screen, runs the TimedMove list each frame and keeps a
 * history stack of screens behind the current one. showScreen, showRootScreen, goBack and
 * showPrompt all go through leave, which locks input (inputState 0) and either makes the new
 * screen current at once or stores it as pending and calls onTransition with 2 for forward or 3
 * for back. A pending switch completes only when scheduleSwitch has set a time and a later update
 * call finds that time passed. While inputState is 1 and the current screen is not a GameLogic,
 * update handles the prompt's yes/no keys and the back soft key, then ticks the current screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the game's only Displayable: keys, screen stack and transitions, timed moves, prompt, soft keys and splash
public abstract class GameCanvas extends Canvas implements Listener
{
    /**
     * Both statics point to the most recently constructed canvas.
     */
    public static GameCanvas instance;
    public static GameCanvas effects;
    public int themeColor = 0;
    public int color = 0;

    public static BitmapFont smallFont;
    public static BitmapFont mediumFont;
    public static BitmapFont narrowFont;
    public static SpriteSheet buttonIcon;

    public static BaseScreen currentScreen;
    /**
     * update handles keys and ticks the current screen only while this is 1; every call to leave
     * sets it to 0.
     */
    public static int inputState = 0;
    public static TextFlow promptDialog = new TextFlow();
    /**
     * -1 means the prompt has no "no" action, so the right soft key is ignored while it shows.
     */
    public static int promptNoCommand = -1;
    public static Image screenImage;
    public static int softKeyFlags = 0;
    public static int softKeyHeight = 0;
    public static int fadeMode = 0;

    /**
     * Screens behind the current one, newest last; GameLogic screens are never pushed.
     */
    private static Vector history = new Vector();
    private static Vector moves = new Vector();
    private static int promptYesCommand;
    private static BaseScreen nextScreen;
    private static int nextState;
    /**
     * 0 means no switch is pending.
     */
    private static long switchTime = 0;

    public GameCanvas() {
        instance = this;
        effects = this;
        promptDialog.layoutFlags = 3;
    }

    protected void paint(Graphics g) {
        paintGame(g);
        // A one-pixel border is drawn only for a nonzero colour, so black cannot be used as a
        // border.
        if (themeColor != 0) {
            g.setColor(themeColor);
            g.drawRect(0, 0, Screen.width - 1, Screen.height - 1);
        }
    }

    protected void keyPressed(int keyCode) {
        Screen.setKey(keyBits(keyCode), true);
    }

    protected void keyReleased(int keyCode) {
        Screen.setKey(keyBits(keyCode), false);
    }

    protected void showNotify() {
        Screen.state = 1;
    }

    protected void hideNotify() {
        Screen.state = 0;
    }

    // key code -> key bits: 1 up, 2 left, 4 right, 8 down, 16 fire, 32 << digit, 32768/65536 soft keys
    private int keyBits(int keyCode) {
        int bits = 0;
        // Digits give 32 << digit, so KEY_NUM3 gives 256; KEY_NUM2 also falls into the switch
        // below and returns 128 | 1 = 129.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            bits = 32 << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
        // These negative codes map to the left (32768) and right (65536) soft-key bits.
        case -6: case -21: return 32768;
        case -7: case -22: return 65536;
        case KEY_STAR: return 131072;
        case KEY_POUND: return 262144;
        case -1: case KEY_NUM2: return bits | 1;
        case -3: case KEY_NUM4: return bits | 2;
        case -4: case KEY_NUM6: return bits | 4;
        case -2: case KEY_NUM8: return bits | 8;
        case -5: case KEY_NUM5: return bits | 16;
        }
        // Digits without a direction return their bit here; any other code falls back to the
        // device's game action.
        if (bits != 0) {
            return bits;
        }
        switch (getGameAction(keyCode)) {
        case UP: return 1;
        case LEFT: return 2;
        case RIGHT: return 4;
        case DOWN: return 8;
        case FIRE: return 16;
        }
        // Catch-all bit for keys that match nothing above.
        return 524288;
    }

    public void onItemEvent(BaseScreen screen, AttachedActor item) {
        onButtonPressed(screen, item);
    }

    public void onShowScreen(BaseScreen screen, boolean animate) {
        showScreen(screen, animate);
    }

    // ----- hooks

    public void update() {
        long now = System.currentTimeMillis();
        // Walking backwards keeps the loop valid if a move removes itself through removeMove
        // during its update.
        for (int i = moves.size() - 1; i >= 0; i--) {
            ((TimedMove)moves.elementAt(i)).update();
        }
        if (switchTime != 0 && now > switchTime) {
            switchTime = 0;
            if (nextScreen != null) {
                // nextScreen is cleared before makeCurrent so a transition started from onExit,
                // reset or onTransition(0) is not overwritten.
                BaseScreen s = nextScreen;
                nextScreen = null;
                makeCurrent(s);
            } else {
                // With no pending screen the timer only changes the input state.
                inputState = nextState;
            }
        }
        if (inputState == 1 && !(currentScreen instanceof GameLogic)) {
            if (currentScreen == promptDialog) {
                // 32784 is 32768 | 16: the left soft key or fire confirms the prompt.
                if (Screen.keyPressed(32784)) {
                    handleCommand(promptYesCommand);
                } else if (Screen.keyPressed(65536) && promptNoCommand != -1) {
                    handleCommand(promptNoCommand);
                }
            } else if (Screen.keyPressed(65536) && (softKeyFlags & 1) != 0) {
                // Back works only while bit 1 of softKeyFlags is set and the history is not empty.
                goBack(true);
            }
        }
        if (inputState == 1) {
            currentScreen.tick();
        }
    }

    public void handleCommand(int command) {
        // The base version only closes the prompt, without animation.
        if (currentScreen == promptDialog) {
            goBack(false);
        }
    }

    // transition callback: 0 entered, 1 none, 2 leaving forward, 3 leaving back
    public void onTransition(int code) {
    }

    public void paintGame(Graphics g) {
        g.setColor(color);
        g.fillRect(0, 0, Screen.width, Screen.height);
        if (screenImage != null) {
            g.drawImage(screenImage, Screen.width / 2, Screen.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public void setScreen(BaseScreen screen) {
    }

    public void onButtonPressed(BaseScreen sender, AttachedActor button) {
    }

    public void stopEffect(int effectId) {
    }

    // ----- screen stack

    public void showScreen(BaseScreen screen) {
        showScreen(screen, false);
    }

    public void showScreen(BaseScreen screen, boolean animate) {
        // A screen already in the history is treated as going back: history [A, B, C] with
        // showScreen(B) truncates to [A] and B enters with code 3.
        int i = history.indexOf(screen);
        if (i != -1) {
            history.setSize(i);
            leave(screen, animate, 3);
        } else {
            // The current screen is pushed unless it is null or a GameLogic, so going back never
            // returns into a game screen.
            if (currentScreen != null && !(currentScreen instanceof GameLogic)) {
                history.addElement(currentScreen);
            }
            leave(screen, animate, 2);
        }
    }

    public void showRootScreen(BaseScreen screen) {
        history.removeAllElements();
        leave(screen, false, 2);
    }

    public BaseScreen topScreen() {
        return history.isEmpty() ? null : (BaseScreen)history.lastElement();
    }

    public void popScreen() {
        // Throws on an empty history; goBack checks topScreen first.
        history.removeElementAt(history.size() - 1);
    }

    public void goBack(boolean animate) {
        BaseScreen screen = topScreen();
        if (screen != null) {
            popScreen();
            leave(screen, animate, 3);
        }
    }

    public void showPrompt(String text, int yesCommand, int noCommand, boolean animate) {
        promptDialog.clear();
        promptDialog.appendText(narrowFont, text);
        promptDialog.updateLayout();
        promptYesCommand = yesCommand;
        promptNoCommand = noCommand;
        // Pushed like any screen, so goBack returns to the screen that raised the prompt.
        showScreen(promptDialog, animate);
    }

    // after delayMs: make the pending screen current, else set inputState
    public void scheduleSwitch(int state, int delayMs) {
        nextState = state;
        // update needs now > switchTime, so even a zero delay completes only on a later update.
        switchTime = System.currentTimeMillis() + delayMs;
    }

    // animated: the old screen plays its exit (code 2 forward, 3 back) and the switch waits for scheduleSwitch
    private void leave(BaseScreen screen, boolean animate, int code) {
        inputState = 0;
        if (animate) {
            nextScreen = screen;
            onTransition(code);
        } else {
            nextScreen = null;
            makeCurrent(screen);
        }
    }

    private void makeCurrent(BaseScreen screen) {
        if (currentScreen != null) {
            // The old screen exits before the new one gets the listener and is reset, and
            // onTransition(0) comes last.
            currentScreen.onExit();
        }
        screen.listener = this;
        currentScreen = screen;
        setScreen(screen);
        screen.reset();
        onTransition(0);
    }

    // ----- timed moves

    // flags: edge 1 left, 2 right, 4 top, 8 bottom; 16 moves in from beyond the edge, 32 moves out past it
    public static void place(Drawable d, int flags, int delayMs, int durationMs) {
        ShortRect r = d.bounds;
        // dx, dy are the offsets that carry the drawable fully past the chosen edge: flag 1 with
        // originX 10 and width 40 gives dx = -50, putting its right side at x = 0.
        int dx = 0;
        int dy = 0;
        if ((flags & 1) != 0) {
            dx = -(r.originX + r.width);
        }
        // Flag 2 is tested after flag 1 and wins when both are set; flag 8 likewise wins over 4.
        if ((flags & 2) != 0) {
            dx = Screen.width - r.originX;
        }
        if ((flags & 4) != 0) {
            dy = -(r.originY + r.height);
        }
        if ((flags & 8) != 0) {
            dy = Screen.height - r.originY;
        }
        // Moving in: the bounds are shifted off screen now and the offset reversed, so the move
        // ends where the drawable started.
        if ((flags & 16) != 0) {
            r.originX += dx;
            r.originY += dy;
            dx = -dx;
            dy = -dy;
        }
        moves.addElement(new TimedMove(delayMs, durationMs, d, 0, dx, dy));
    }

    public static void clearMoves() {
        moves.removeAllElements();
    }

    public static void removeMove(TimedMove m) {
        moves.removeElement(m);
    }

    // ----- drawing helpers

    public void loadScreenImage(String path) {
        screenImage = ImageCache.loadPng(path);
        Screen.flush();
    }

    // side 0 left, 1 right; slide 0 shown .. 65536 slid out past the edge
    public void drawSoftKey(Graphics g, int side, String label, int y, int height, int slide, int iconFrame) {
        int iconWidth = buttonIcon.getFrameWidth(iconFrame);
        int textWidth = narrowFont.measureWidth(label);
        int w = 2 + iconWidth + 2 + textWidth;
        // slide scales the full width w: w 50 at slide 32768 gives 25, so a left key starts at 2 -
        // 25 = -23.
        int x = (w * slide) >> 16;
        x = side == 0 ? 2 - x : Screen.width - w + x;
        // The icon sits on the outer side: left keys draw icon then label, right keys label then
        // icon.
        int iconX = side == 0 ? x : x + textWidth + 2;
        int textX = side == 0 ? x + iconWidth + 2 : x;
        buttonIcon.drawFrame(g, iconFrame, iconX, y + (height - buttonIcon.getFrameHeight(iconFrame)) / 2);
        narrowFont.drawText(g, label, textX, y + (height - narrowFont.getLineHeight()) / 2, Screen.viewport);
    }
}
