/*
 * Runs a MIDlet's game loop: the constructor publishes the single instance and its Display through
 * static fields, startThread runs run() on a new thread, and run() calls the subclass's init,
 * starts the screen and schedules tick every 20 ms on frameTimer. Each tick turns elapsed wall
 * time into frameDelta and frameTicks, then wraps the subclass's update between Screen.beginFrame,
 * endFrame and flush. The flags paused and pauseRequested are public statics read by tick;
 * pauseRequested is cleared there so the first frame after a pause starts from a zero gap. destroy
 * cancels the timer before notifying the platform.
 */
package com.dorbeno.j2me.lib.sys;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;

public abstract class Application extends MIDlet implements Runnable
{
    public static Application instance = null;
    public static Display display = null;
    
    public static boolean running = false;
    public static boolean paused = false;
    public static boolean pauseRequested = false;
    
    public static boolean destroyed = false;
    
    /**
     * Free heap when the class loads; printMemoryStatus reports this baseline minus current free
     * memory, so the used figure goes negative if more is free later.
     */
    public static long startMemory = Runtime.getRuntime().freeMemory();
    
    public static int errorCode = 0;
    
    public static long lastSleepTime;
    
    public static long lastFrameTime = System.currentTimeMillis();
    
    /**
     * Milliseconds between the last two ticks after clamping; starts at the scheduled 20 ms
     * period.
     */
    public static int frameDelta = 20;
    /**
     * frameDelta scaled by 66, e.g. 20 ms gives 1320; both are zeroed while the screen is frozen.
     */
    public static int frameTicks = 0;
    
    public Timer frameTimer = new Timer();
    
    public abstract void init();
    public abstract void update();
    public abstract void startApp() throws MIDletStateChangeException;
    public abstract void pauseApp();
    public abstract void onPause();
    public abstract void onShow();
    public abstract void onHide();
    
    public Application()
    {
        super();
        
        // destroy reaches the app through instance, so the most recently constructed Application
        // is the one it shuts down.
        instance = this;
        display = Display.getDisplay(this);
        
        printMemoryStatus();
    }
    
    public static final void printMemoryStatus()
    {
        collectGarbage();
        
        long memFree = Runtime.getRuntime().freeMemory();
        long memUsed = startMemory - memFree;
        
        System.out.println("Memory Status: " + memUsed + " / " + startMemory + " [" + memFree + " free]");
    }
    
    public final void startThread()
    {
        try
        {
            new Thread(this).start();
        }
        catch (Error e)
        {
            // Starting a thread can fail with an Error such as running out of memory; the app then
            // shuts down rather than staying up without a loop.
            destroy();
            
            return;
        }
    }
    
    public static final void pauseGame()
    {
        if (!destroyed)
        {
            // tick sees this on its next unpaused frame and moves lastFrameTime to now, so the
            // pause is not counted as one long frame.
            pauseRequested = true;
            
            try
            {
                // Waits 50 ms, more than two 20 ms timer periods, before the flush and again after
                // it.
                Thread.sleep(50L);
            }
            catch (Exception e)
            {
                //
            }
            
            unnamed.Screen.flush();
            
            try
            {
                Thread.sleep (50L);
            }
            catch (Exception e2)
            {
                //
            }
        }
    }
    
    public static final void holdSplash()
    {
        // Sleeps whatever remains of 2500 ms since the previous call: after 1000 ms it sleeps
        // 1500, after 2500 or more it returns at once. lastSleepTime starts at 0, so the first
        // call does not wait.
        long sleepTime = 2500L - (System.currentTimeMillis() - lastSleepTime);
        
        if (sleepTime > 0)
        {
            try
            {
                Thread.sleep(sleepTime);
            }
            catch (Exception e)
            {
                //
            }
        }
        
        // Marking the time after the sleep spaces consecutive calls at least 2500 ms apart.
        lastSleepTime = System.currentTimeMillis();
    }
    
    public final void run() // Runnable method!
    {
        init();
        
        unnamed.Screen.startUp();
        
        running = true;
        
        // Resetting here keeps the first frame delta from including the time spent in init and
        // Screen.startUp.
        lastFrameTime = System.currentTimeMillis();
        
        // A java.util.Timer with a period runs fixed-delay, so ticks drift later when one runs
        // long; tick therefore measures real elapsed time instead of assuming 20 ms.
        this.frameTimer.schedule // Schedule Callback
        (
            new TimerTask()
            {
                private final Application app = Application.this;
                
                public final void run()
                {
                    app.tick();
                }
            },
            
            0L, // No delay time
            
            20L // Interval time difference
        );
    }
    
    public final void tick()
    {
        // This check repeats on every tick for as long as paused stays set and the screen state is
        // positive.
        if (unnamed.Screen.state > 0 && paused) // Check screen state
        {
            onShow();
        }
        
        if (paused) // Paused
        {
            // Keeping the timestamp current while paused means the first unpaused frame measures
            // one period, not the whole pause.
            lastFrameTime = System.currentTimeMillis();
        }
        else // Not paused
        {
            if (unnamed.Screen.state == 0) // Check screen state
            {
                // Screen state 0 while unpaused hands control to onPause and skips the frame.
                onPause();
            }
            else // State is different
            {
                long time = System.currentTimeMillis(); // Time calculation
                
                if (pauseRequested) // Pause
                {
                    pauseRequested = false;
                    
                    lastFrameTime = time; // Last frame
                }
                
                // MathUtil.clamp is given bounds 10 and 100: ticks 20 ms apart give 20, a 300 ms
                // stall gives 100, and the 0 ms gap after a pause request becomes 10.
                frameDelta = (int)(time - lastFrameTime); // Frame delta time
                
                lastFrameTime = time; // Last frame
                
                frameDelta = unnamed.MathUtil.clamp(frameDelta, 10, 100);
                
                frameTicks = frameDelta * 66; // Frame Time
                
                if (unnamed.Screen.frozen) // Check frozen state
                {
                    frameDelta = 0; // Frame delta set to 0
                    frameTicks = 0; // Frame ticks also set to 0
                }
                
                unnamed.Screen.beginFrame();
                
                try
                {
                    // Exceptions are caught because one escaping a TimerTask ends the Timer's
                    // thread and every later tick; endFrame and flush still run.
                    update(); // Update
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
                
                unnamed.Screen.endFrame();
                
                unnamed.Screen.flush();
            }
        }
    }
    
    public void destroyApp(boolean unconditional)
    {
        try
        {
            // Cancelling stops future ticks; a tick already running finishes.
            frameTimer.cancel();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public static final void destroy()
    {
        try
        {
            // destroyApp runs first so the timer stops before the platform is told the MIDlet is
            // gone.
            instance.destroyApp(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        instance.notifyDestroyed();
        instance = null;
    }
    
    public static final void yieldThread()
    {
        Thread.yield();
    }
    
    public static final void collectGarbage()
    {
        System.gc();
    }
    
    public static final void markError(int code)
    {
        // Only the first nonzero code is kept; later calls do nothing while errorCode is nonzero.
        if (errorCode == 0)
        {
            errorCode = code;
            
            // Codes 1 to 4 get their own colour and any other code keeps this default;
            // GameCanvas.instance must already exist for the assignment below.
            int paintColor = 0xff7f7f;
            
            switch (errorCode)
            {
                case 1:
                    paintColor = 0xff0000;
                    break;
                case 2:
                    paintColor = 0xff00ff;
                    break;
                case 3:
                    paintColor = 0xffff00;
                    break;
                case 4:
                    paintColor = 0x00ff00;
                    break;
            }
            
            GameCanvas.instance.themeColor = paintColor;
        }
    }
    
    public static final String padNumber(int nNumber, int nLength, char cPadding)
    {
        // One padding character is added for each power of ten from 1 to 10^(nLength-2) where
        // nNumber divided by it is below 10: (7, 3, '0') gives "007", (42, 3, '0') gives "042",
        // and 0 gives "000" because the zero digit itself is replaced by cPadding.
        String sFinal = "";
        
        int nPower = 1;
        
        for (int i = 1; i < nLength; i++)
        {
            if (nNumber / nPower < 10)
            {
                sFinal += cPadding;
            }
            
            nPower *= 10;
        }
        
        if (nNumber != 0)
        {
            sFinal += nNumber;
        }
        else
        {
            sFinal += cPadding;
        }
        
        return sFinal;
    }
}
