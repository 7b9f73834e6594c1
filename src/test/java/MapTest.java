/*
 * Checks walking, regrouping, talking, the shop, the quest giver, the creatures and the menus
 * reached from the map. Each test drives the shared GameWorld from a new game with GameTest's taps
 * and holds, then reads the game's statics, many of them private and read by reflection. Positions
 * come from props[8] as x and props[9] as y, which the helpers below compare. Actor indexes, gold
 * and coordinates are those of a freshly started party.
 */
import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;

/**
 * The map's jobs: walking, regrouping, talking, the shop, the quest giver, the creatures and the
 * menus opened from the map. The party starts in cell (5, 8) at (88, 142); see tools/DataGen.java.
 */
public class MapTest extends GameTest {
    /**
     * ASCII codes of the keypad digits; the walk test shows that they move the leader like the
     * arrows, with 8 raising y and 2 lowering it.
     */
    static final int KEY2 = 50, KEY4 = 52, KEY6 = 54, KEY8 = 56;

    static Hero leader() {
        return GameWorld.hero;
    }

    static Actor talker() {
        return (Actor) get(GameWorld.class, "talker");
    }

    /**
     * Counter of the first inventory item with this display name, or 0 when none matches.
     */
    static int count(String name) {
        for (Enumeration e = Hero.inventory.elements(); e.hasMoreElements();) {
            GameItem item = (GameItem) e.nextElement();
            if (item.getName().equals(name)) {
                return item.getCounter();
            }
        }
        return 0;
    }

    static int distance(Actor a, Actor b) {
        return Math.abs(a.props[8] - b.props[8]) + Math.abs(a.props[9] - b.props[9]);
    }

    static void assertAt(int x, int y, Actor a) {
        assertEquals(x, a.props[8]);
        assertEquals(y, a.props[9]);
    }

    @Test
    public void walkStepsTheLeaderAndStopsAtWallsAndActors() {
        newGame();
        Hero h = leader();
        hold(RIGHT, 5);
        // Five held ticks give four steps of 6 pixels, so each hold below is one tick longer than
        // the steps it needs.
        assertAt(88 + 4 * 6, 142, h);
        hold(KEY6, 10);
        // Ten more ticks gain only 12 pixels, because the leader is blocked at 124; the talk test
        // finds the first actor ahead of it there.
        assertAt(124, 142, h);
        hold(KEY4, 30);
        assertAt(16, 142, h);
        assertEquals(46, GameWorld.heroes[1].props[8]);
        assertEquals(76, GameWorld.heroes[2].props[8]);
        hold(KEY8, 21);
        assertAt(16, 262, h);
        assertEquals(0, get(GameWorld.class, "camX"));
        // At x 16 the camera stays at 0, while camY follows the leader: 262 - 160 = 102.
        assertEquals(262 - 160, get(GameWorld.class, "camY"));
        hold(KEY2, 3);
        assertAt(16, 250, h);
        assertEquals(250 - 160, get(GameWorld.class, "camY"));
    }

    @Test
    public void poundRegroupsTheFollowersOnTheWaitingLeader() {
        newGame();
        hold(DOWN, 8);
        Hero h = leader();
        assertAt(88, 172, h);
        // No key hides the followers (action 13 cannot be entered), so they are hidden here.
        for (int k = 1; k < 3; k++) {
            GameWorld.heroes[k].clearFlag(16);
        }
        press(POUND);
        for (int k = 1; k < 3; k++) {
            assertTrue(GameWorld.heroes[k].hasFlag(16));
            assertAt(88, 172, GameWorld.heroes[k]);
        }
        // Right after the regroup the leader waits, so ten held ticks leave it at 88; after 40
        // idle ticks three held ticks move it two steps, to 100.
        hold(RIGHT, 10);
        assertAt(88, 172, h);
        tick(40);
        hold(RIGHT, 3);
        assertAt(100, 172, h);
    }

    @Test
    public void talkShowsTheFacedActorsLineUntilAccept() {
        newGame();
        // Facing nothing, FIVE opens no talk and no UiManager screen; state 4 is the map state
        // that the tests return to.
        press(FIVE);
        assertNull(talker());
        assertEquals(4, gameState());
        assertEquals(-1, top());
        hold(RIGHT, 8);
        press(FIVE);
        Actor t = talker();
        assertSame(GameWorld.actors[0], t);
        assertEquals("\u6751\u6c11", t.getName());
        assertEquals("\u4eca\u5929\u5929\u6c14\u4e0d\u9519\uff0c\u51fa\u95e8\u8d70\u8d70\u5427\u3002",
                GameDataLoader.messages[t.stats[21]]);
        // While the talk is open, the LEFT hold leaves the leader at 124; after SELECT ends the
        // talk, the same hold moves it 12 pixels.
        hold(LEFT, 3);
        assertAt(124, 142, leader());
        press(SELECT);
        assertNull(talker());
        hold(LEFT, 3);
        assertAt(112, 142, leader());
    }

    @Test
    public void shopTakesPriceTimesCountAndRefusesWhenGoldIsShort() {
        newGame();
        // The party has no gold: sell its 还魂丹 (price 80) in the inventory for 20.
        press(RIGHT_SOFT);
        press(RIGHT, 2);
        press(SELECT, 2);
        Vector all = ((Vector[]) get(UiManager.class, "itemCategories"))[0];
        // The cursor starts on item 0 and each RIGHT moves it one item, so i stays equal to the
        // cursor until the wanted item is under it.
        for (int i = 0; !Hero.findItem((String) all.elementAt(i)).getName().equals("\u8fd8\u9b42\u4e39"); i++) {
            press(RIGHT);
        }
        press(SELECT);
        // DOWN reaches the popup's second action, selling; the two SELECTs choose it and confirm,
        // and two RIGHT_SOFTs go back to the map.
        press(DOWN);
        press(SELECT, 2);
        press(RIGHT_SOFT, 2);
        assertEquals(20, Hero.gold);
        hold(UP, 8);
        press(FIVE);
        assertEquals(107, top());
        assertArrayEquals(new String[] {"\u94c1\u5251", "\u6cd5\u6756", "\u7cbe\u94a2\u5251", "\u91d1\u521b\u836f",
                "\u56de\u6c14\u4e39", "\u5996\u517d\u76ae"}, (String[]) get(UiManager.class, "shopItemNames"));
        int potions = count("\u91d1\u521b\u836f");
        // DOWN, SELECT, UP twice and SELECT try an entry that 20 gold cannot pay, so the gold
        // prompt shows and the gold stays 20.
        press(DOWN);
        press(SELECT);
        press(UP, 2);
        press(SELECT);
        assertTrue("\u91d1\u5e01\u4e0d\u8db3\uff01", (Boolean) get(UiManager.class, "goldPromptShowing"));
        assertEquals(20, Hero.gold);
        press(SELECT);
        // SELECT closes the prompt; DOWN and SELECT then buy the entry below it, which costs all
        // 20 gold and adds one of the counted item.
        press(DOWN);
        press(SELECT);
        assertEquals(0, Hero.gold);
        assertEquals(potions + 1, count("\u91d1\u521b\u836f"));
        press(RIGHT_SOFT);
        assertEquals(4, gameState());
        assertEquals(-1, top());
    }

    @Test
    public void questGiverAddsItsQuestWithItsStageText() {
        newGame();
        hold(DOWN, 8);
        press(SELECT);
        assertSame(GameWorld.actors[2], talker());
        press(SELECT);
        press(RIGHT_SOFT);
        // SELECT ends the talk and RIGHT_SOFT opens the tab bar on tab 0; LEFT wraps the bar to
        // the last tab, so SELECT enters the quest page, 106.
        press(LEFT);
        press(SELECT);
        assertEquals(106, top());
        String[][] quests = (String[][]) get(UiManager.class, "questEntries");
        assertEquals(1, quests.length);
        assertEquals("\u5bfb\u627e\u5996\u517d", ((String[]) get(UiManager.class, "questNames"))[0]);
        assertEquals("\u957f\u8001\u8bf4\u4e1c\u8fb9\u6709\u5996\u517d\u51fa\u6ca1\uff0c\u53bb\u770b\u770b\u3002",
                quests[0][1].trim());
        assertEquals("\u672a\u5b8c\u6210", quests[0][2]);
    }

    @Test
    public void creaturesWanderPatrolAnimateAndChaseIntoABattle() {
        newGame();
        Actor deco = GameWorld.actors[3], wanderer = GameWorld.actors[4], patroller = GameWorld.actors[5],
                chaser = GameWorld.actors[6];
        boolean wandered = false, animated = false;
        // Over 60 ticks the wanderer never leaves a Manhattan radius of 6 around (168, 222) but
        // moves at least once, and the decoration's first frame counter leaves 0 at some tick.
        for (int i = 0; i < 60; i++) {
            tick(1);
            int dx = wanderer.props[8] - 168, dy = wanderer.props[9] - 222;
            assertTrue(Math.abs(dx) + Math.abs(dy) <= 6);
            wandered |= dx != 0 || dy != 0;
            animated |= deco.frameState[0][0] != 0;
        }
        assertTrue(wandered);
        assertTrue(animated);
        hold(DOWN, 2);
        hold(RIGHT, 36);
        assertEquals(0, patroller.props[3]);
        hold(UP, 2);
        assertEquals(1, patroller.props[3]);
        tick(40);
        assertFalse("flew off", patroller.hasFlag(16));
        hold(RIGHT, 9);
        hold(DOWN, 33);
        assertTrue("in the chaser's room", leader().props[9] >= 304);
        assertEquals(13, chaser.props[3]);
        int far = distance(chaser, leader());
        tick(3);
        assertTrue(distance(chaser, leader()) < far);
        // At most 60 more ticks pass until the chaser reaches the party; state 7 then holds a
        // BattleScene for actors[7], and the chaser does not have flag 8.
        for (int i = 0; i < 60 && gameState() == 4; i++) {
            tick(1);
        }
        assertEquals(7, gameState());
        assertSame(GameWorld.actors[7], get(BattleScene.class, "instance"));
        assertFalse(chaser.hasFlag(8));
    }

    @Test
    public void softKeysOpenTheMenusAndBackReturnsToTheMapWhereItWas() {
        newGame();
        hold(RIGHT, 3);
        press(LEFT_SOFT);
        assertEquals(108, top());
        hold(DOWN, 3);
        press(RIGHT_SOFT);
        assertEquals(4, gameState());
        assertEquals(-1, top());
        press(LEFT_SOFT);
        press(SELECT);
        assertEquals(-1, top());
        // RIGHT_SOFT opens the tab bar, 100, and a second RIGHT_SOFT closes it; the DOWN held in
        // the system menu never moved the leader, which still stands at 100.
        press(RIGHT_SOFT);
        assertEquals(100, top());
        press(RIGHT_SOFT);
        assertEquals(4, gameState());
        assertEquals(-1, top());
        assertAt(100, 142, leader());
        hold(RIGHT, 3);
        assertAt(112, 142, leader());
    }
}
