/*
 * Drives the title menu with key events through GameTest's press, hold, tick and restart helpers,
 * then checks engine state, including private UiManager fields read by name. Menu entries are
 * reached by RIGHT presses from the first entry: none for new game, one for continue, two for more
 * games, three for help and four for about. saveAGame creates the saved game that the overwrite
 * and continue tests need, and restart returns to the title before the title menu is used again.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The title menu's jobs: new game, continue, more games, help, about and exit. */
public class TitleTest extends GameTest {
    /**
     * The Boolean cast means a null or non-Boolean field value throws instead of reading as false.
     */
    static boolean flag(String name) {
        return (Boolean) get(UiManager.class, name);
    }

    /** Starts a game, moves the leader, and saves it from the system menu; back on the title after. */
    static void saveAGame() throws Exception {
        newGame();
        hold(RIGHT, 2);
        // Left soft opens the system menu, and the entry one DOWN from its top is the save that
        // SELECT triggers.
        press(LEFT_SOFT);
        press(DOWN);
        press(SELECT);
        restart();
    }

    @Test
    public void newGameWithoutSaveStartsOnTheMap() {
        assertEquals(0, top());
        newGame();
        assertEquals(4, gameState());
        assertEquals(-1, top());
        assertEquals(3, GameWorld.partySize);
        assertSame(GameWorld.heroes[0], GameWorld.hero);
        assertTrue(GameWorld.hero.hasFlag(8192));
    }

    @Test
    public void newGameOverASaveAsksFirst() throws Exception {
        saveAGame();
        press(SELECT);
        assertTrue(flag("deleteSaveConfirm"));
        // Right soft cancels the overwrite prompt and stays on the title, so the next SELECT asks
        // again and left soft accepts.
        press(RIGHT_SOFT);
        assertEquals(0, top());
        assertFalse(flag("deleteSaveConfirm"));
        press(SELECT);
        press(LEFT_SOFT);
        assertEquals(4, gameState());
        RecordStore store = RecordStore.openRecordStore("RMS_GAME_DREAM", false);
        assertTrue(store.getRecord(2)[0] != 0);
        store.closeRecordStore();
        // Continue must now fail, so accepting the prompt deleted the old save even though the new
        // game was never saved.
        restart();
        press(RIGHT);
        press(SELECT);
        assertTrue("a deleted save cannot be continued", flag("noSaveMessage"));
    }

    @Test
    public void continueResumesTheSavedGame() throws Exception {
        newGame();
        GameWorld.hero.addGold(70);
        hold(RIGHT, 2);
        int x = GameWorld.hero.props[8], y = GameWorld.hero.props[9];
        press(LEFT_SOFT);
        press(DOWN);
        press(SELECT);
        restart();
        // Gold is zeroed before continuing, so the 70 checked below can only come from the loaded
        // save.
        Hero.gold = 0;
        press(RIGHT);
        press(SELECT);
        assertEquals(4, gameState());
        assertEquals(x, GameWorld.hero.props[8]);
        assertEquals(y, GameWorld.hero.props[9]);
        assertEquals(70, GameWorld.hero.getGold());
        assertEquals(3, GameWorld.partySize);
    }

    @Test
    public void continueWithoutSaveShowsTheMessageUntilBack() {
        press(RIGHT);
        press(SELECT);
        assertTrue(flag("noSaveMessage"));
        // A second SELECT leaves the message up, and only right soft dismisses it.
        press(SELECT);
        assertTrue(flag("noSaveMessage"));
        press(RIGHT_SOFT);
        assertFalse(flag("noSaveMessage"));
        assertEquals(0, top());
    }

    @Test
    public void moreGamesOpensThePageAndBackReturns() throws Exception {
        press(RIGHT, 2);
        press(SELECT);
        MoreGames page = (MoreGames) shown();
        // keyPressed is called on the page itself, and back must make world the shown displayable
        // again.
        page.keyPressed(RIGHT_SOFT);
        assertSame(world, shown());
        assertEquals(0, top());
    }

    @Test
    public void helpAndAboutShowAndBackCloses() {
        press(RIGHT, 3);
        press(SELECT);
        assertTrue(flag("helpShowing"));
        int start = (Integer) get(UiManager.class, "scrollTextOffset");
        tick(5);
        assertTrue("the help scrolls", (Integer) get(UiManager.class, "scrollTextOffset") != start);
        press(RIGHT_SOFT);
        assertFalse(flag("helpShowing"));
        press(RIGHT);
        press(SELECT);
        assertTrue(flag("aboutShowing"));
        press(RIGHT_SOFT);
        assertFalse(flag("aboutShowing"));
        assertEquals(0, top());
    }

    @Test
    public void aTapBetweenTicksCountsAndAHeldAcceptActsOnce() throws Exception {
        // Press and release both happen before one tick, yet the tap still counts: LEFT wraps the
        // cursor from the first entry to index 5.
        world.keyPressed(LEFT);
        world.keyReleased(LEFT);
        tick(1);
        assertEquals(5, ((byte[]) get(UiManager.class, "mainMenuNav"))[0]);
        press(SELECT);
        // Selecting index 5 sets moreGamesShowing, and holding SELECT for five more ticks must not
        // act again, so world stays shown.
        hold(SELECT, 5);
        assertTrue(GameWorld.moreGamesShowing);
        assertSame("the held key is swallowed once handled", world, shown());
    }
}
