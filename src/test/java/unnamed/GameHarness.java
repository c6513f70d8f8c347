// JUnit harness: boots the real GameApp once per JVM in headless MicroEmulator and drives it through key events
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.function.BooleanSupplier;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import org.microemu.app.Headless;

public final class GameHarness
{
    /**
     * Codes passed straight to GameCanvas keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean booted = false;
    // JAD lines added before boot (each test class runs in its own JVM)
    public static String extraJad = "";

    private GameHarness() {
    }

    // starts the MIDlet (system class loader, in-memory RMS, no window) and waits for the title screen
    public static synchronized void boot() {
        // booted is set before the boot work, so after a failed boot later calls return at once
        // and leave the MIDlet down.
        if (booted) {
            return;
        }
        booted = true;
        // Must be set before MicroEmulator starts any AWT code.
        System.setProperty("java.awt.headless", "true");
        String jad;
        try {
            File f = File.createTempFile("poolstar", ".jad");
            f.deleteOnExit();
            Writer w = new FileWriter(f);
            w.write("MIDlet-Name: Steve Davis Pool Star\nMIDlet-Vendor: Dorbeno\n"
                + "MIDlet-Version: " + System.getProperty("midlet.version", "1.0.0") + "\n"
                + "MIDlet-1: Steve Davis Pool Star, , com.dorbeno.j2me.game.GameApp\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.0\n" + extraJad);
            w.close();
            jad = f.getAbsolutePath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // 240x320 is the design size Screen scales from, so scaleX and scaleY leave values
        // unchanged.
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
            "--propertiesjad", jad, GameApp.class.getName() });
        // A generous bound for the first boot, which loads every resource.
        if (!waitFor(GameHarness::onTitle, 20000)) {
            throw new IllegalStateException("title screen not reached: mode " + GameApp.mode + ", screen " + GameCanvas.currentScreen);
        }
    }

    // the title screen: init done, still in splash mode with the title image up
    public static boolean onTitle() {
        return Application.running && GameApp.mode == 0 && GameCanvas.screenImage != null && Screen.state == 1;
    }

    // waits until the screen is current and accepts keys (any transition finished)
    public static boolean isCurrent(BaseScreen screen) {
        return GameCanvas.currentScreen == screen && GameCanvas.inputState == 1;
    }

    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Returns true at once if cond already holds; on timeout it returns false rather than
        // throwing.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(5);
        }
        return true;
    }

    // waits for n game frames (Application.tick stamps lastFrameTime every frame)
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each frame waits at most one second, so while no frames tick (paused) this returns
            // after n seconds anyway.
            long t = Application.lastFrameTime;
            waitFor(() -> Application.lastFrameTime != t, 1000);
        }
    }

    // key down, two frames, key up, two frames
    public static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        // Two frames on each side, so both the down edge and the release are seen by a beginFrame.
        frames(2);
        GameCanvas.instance.keyReleased(keyCode);
        frames(2);
    }

    // presses each key in turn, waiting after each until input is accepted again
    public static void press(int... keyCodes) {
        for (int k : keyCodes) {
            // The title (mode 0) takes any key without waiting for inputState.
            waitFor(() -> GameCanvas.inputState == 1 || GameApp.mode == 0, 5000);
            press(k);
        }
    }

    // right soft key until the main menu is current: leaves the title (any key) and every screen where it means back
    public static boolean goToMainMenu() {
        boot();
        for (int i = 0; i < 10 && !isCurrent(GameMenu.mainMenu); i++) {
            waitFor(() -> GameCanvas.inputState == 1 || GameApp.mode == 0, 5000);
            // Stops pressing once softKeyFlags & 5 is zero; the result then rests on isCurrent
            // alone.
            if ((GameCanvas.softKeyFlags & 5) == 0) {
                break;
            }
            press(SOFT_RIGHT);
            waitFor(() -> isCurrent(GameMenu.mainMenu), 2000);
        }
        return isCurrent(GameMenu.mainMenu);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the polling loop itself carries on.
            Thread.currentThread().interrupt();
        }
    }
}
