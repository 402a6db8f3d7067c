import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in this JVM under MicroEmulator (Headless) from a descriptor, and drives it
 * the way a user does: keys and pointer events on the canvas. The classes come from the test class
 * path (--appclassloader system), so a test reads the program's own state directly.
 */
final class Phone {

    private Phone() {
    }

    /** Starts the MIDlet from the descriptor and waits until the first screens are shown. */
    static GameCanvas start(String jad) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "TSunami", "--propertiesjad", jad});
        waitUntil("the canvas is ready", new Check() {
            public boolean ok() {
                return TSunami.gameCanvas != null && GameCanvas.ready && TSunami.gameCanvas.pageCount >= 2;
            }
        });
        idle();
        return TSunami.gameCanvas;
    }

    interface Check {
        boolean ok();
    }

    static void waitUntil(String what, Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting until " + what);
            pause(50);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the input and event threads finish what a key started. */
    static void idle() {
        pause(300);
    }

    /** Presses and releases a key given as a raw key code (digits, '*', '#', or -1..-7). */
    static void key(int raw) {
        TSunami.gameCanvas.keyPressed(raw);
        TSunami.gameCanvas.keyReleased(raw);
        idle();
    }

    static void tap(int x, int y) {
        TSunami.gameCanvas.pointerPressed(x, y);
        TSunami.gameCanvas.pointerReleased(x, y);
        idle();
    }

    /** Paints the canvas into an off-screen image, as the phone does on its display. */
    static Image paint() {
        GameCanvas c = TSunami.gameCanvas;
        Image img = Image.createImage(c.getWidth(), c.getHeight());
        Graphics g = img.getGraphics();
        c.paint(g);
        return img;
    }
}
