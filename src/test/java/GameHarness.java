/*
 * Gives each test a running FighterMIDlet whose canvas is driven only from the test thread.
 * startMidlet launches it headless, waits for the canvas, stops its game thread and seeds random.
 * Tests then advance it frame by frame through paintUntil, feed keys through press, or let the
 * real loop run for a while with runLoop. All console output is copied to a buffer, which
 * printedNoError scans after each test.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts FighterMIDlet in MicroEmulator's headless runner, stops the canvas's own loop and lets
 * the tests drive the canvas from their thread.
 */
public abstract class GameHarness
{
    protected FighterMIDlet midlet;
    protected FighterCanvas canvas;
    protected Graphics screen;
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void startMidlet() throws Exception
    {
        System.setOut(new PrintStream(new OutputStream()
        {
            public void write(int value)
            {
                // Every byte goes both to printed, for the check after the test, and to the real
                // console.
                printed.write(value);
                console.write(value);
            }
        }, true));
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--device", "device/device.xml", "FighterMIDlet"});
        midlet = (FighterMIDlet)MIDletBridge.getCurrentMIDlet();
        // Polls up to 1000 times at 10 ms, about 10 s, until startApp has made the canvas current.
        for(int wait = 0; wait < 1000 && !(Display.getDisplay(midlet).getCurrent() instanceof FighterCanvas); wait++)
            Thread.sleep(10);
        canvas = (FighterCanvas)Display.getDisplay(midlet).getCurrent();
        // With the game thread stopped nothing else touches the canvas, and a Random seeded with 7
        // repeats its choices from run to run.
        stopLoop();
        canvas.random = new Random(7);
        // An off-screen image of 176 x 208 gives paint a Graphics to draw into.
        screen = Image.createImage(176, 208).getGraphics();
    }

    /**
     * The canvas prints these lines where it swallows an error: no job may show one.
     */
    @After
    public void printedNoError()
    {
        System.setOut(console);
        String text = printed.toString();
        for(String error : new String[] {"paint() have error!", "The error is run()", "createImage", "The error code is 11"})
            assertFalse(error, text.contains(error));
    }

    protected void stopLoop() throws InterruptedException
    {
        canvas.stopRequested = true;
        // Joining the static gameThread waits until the loop has seen the flag and ended.
        FighterCanvas.gameThread.join();
    }

    /**
     * Runs the canvas's own game loop until done holds or millis have passed, then stops it.
     */
    protected void runLoop(long millis, BooleanSupplier done) throws InterruptedException
    {
        canvas.stopRequested = false;
        canvas.startThread();
        // Polls every 5 ms, and stops the loop whether or not done became true.
        for(long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !done.getAsBoolean();)
            Thread.sleep(5);
        stopLoop();
    }

    protected void paintUntil(BooleanSupplier done)
    {
        // Each paint call advances the canvas by one frame. After at most 200 frames the condition
        // must hold.
        for(int frame = 0; frame < 200 && !done.getAsBoolean(); frame++)
            canvas.paint(screen);
        assertTrue(done.getAsBoolean());
    }

    protected void press(int keyCode)
    {
        canvas.keyPressed(keyCode);
        // handleInput runs between press and release, while the key still counts as down.
        canvas.handleInput();
        canvas.keyReleased(keyCode);
    }

    protected void toMenu()
    {
        paintUntil(() -> canvas.state == 3);
    }

    /**
     * Moves down the open menu to item and confirms it, then lets any wipe finish.
     */
    protected void choose(int item)
    {
        // The loop only presses down, so it relies on the menu wrapping to reach an item above the
        // current one.
        while(canvas.menuIndex != item)
            press(canvas.keyDown);
        press(canvas.keySelect);
        paintUntil(() -> !canvas.transitioning);
    }

    /**
     * From the start: main menu item (0 new game, 1 practice, 2 demo), the first fighter, then
     * every screen up to the first tick of fighting.
     */
    protected void startFight(int item)
    {
        toMenu();
        choose(item);
        // The second select takes the fighter that is highlighted first.
        press(canvas.keySelect);
        paintUntil(() -> canvas.state == 9 && canvas.fightPhase == 2);
    }

    protected int[] fighter(boolean player)
    {
        return canvas.fighters[player ? canvas.player : canvas.opponent];
    }
}
