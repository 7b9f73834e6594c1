import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the GameWorld canvas and runs its loop: tick, repaint, serviceRepaints, then sleep out
 * the rest of tickMillis. The MIDlet is destroyed once GameWorld.running turns false.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    private GameWorld world;
    private volatile Thread loop;

    protected void startApp() {
        if (world == null) {
            world = new GameWorld();
            world.setFullScreenMode(true);
        }
        Display.getDisplay(this).setCurrent(world);
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp() {
        stop();
    }

    protected void destroyApp(boolean unconditional) {
        stop();
    }

    /**
     * Ends the loop and waits for its thread.
     */
    private void stop() {
        Thread thread = loop;
        loop = null;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    public void run() {
        Thread self = Thread.currentThread();
        while (loop == self && GameWorld.running) {
            long start = System.currentTimeMillis();
            world.tick();
            world.repaint();
            world.serviceRepaints();
            long rest = GameWorld.tickMillis - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                }
            }
        }
        if (!GameWorld.running) {
            // The emulator calls destroyApp from notifyDestroyed on this thread, so the loop is
            // dropped first and stop does not wait for itself.
            loop = null;
            notifyDestroyed();
        }
    }
}
