/*
 * Walks the title's exit path: LEFT and SELECT raise the exit confirm, which RIGHT_SOFT drops.
 * Raising it again and accepting with LEFT_SOFT shows the more-games screen, whose RIGHT_SOFT
 * clears running. After that, calling run on the MIDlet returns and leaves it with no MIDlet
 * context.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the title: its own JVM, since the MIDlet is destroyed at the end. */
public class ExitTest extends GameTest {
    @Test
    public void exitAsksThenShowsMoreGamesWhereBackEndsTheProgram() {
        press(LEFT);
        press(SELECT);
        assertTrue((Boolean) get(UiManager.class, "exitConfirm"));
        press(RIGHT_SOFT);
        assertFalse((Boolean) get(UiManager.class, "exitConfirm"));
        press(SELECT);
        press(LEFT_SOFT);
        assertTrue(GameWorld.moreGamesShowing);
        press(RIGHT_SOFT);
        assertFalse(GameWorld.running);
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        midlet.run();
        assertNull("the loop ends and the MIDlet is destroyed", MIDletBridge.getMIDletContext(midlet));
    }
}
