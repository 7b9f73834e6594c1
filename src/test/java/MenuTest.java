/*
 * Checks the tab bar opened with RIGHT_SOFT, its five pages and the system menu opened with
 * LEFT_SOFT. Each test drives keys from a new game and reads UiManager's private statics by
 * reflection. The shared helpers chain key taps, so each one expects the cursor where the previous
 * one left it: openTab and openItems start on the map, while pick and useOn start on the item
 * grid. Party state that the map cannot produce, such as hurt members or spare items, is set
 * directly before the keys run.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The character menu (right soft) and the system menu (left soft) on the map. */
public class MenuTest extends GameTest {
    static Object ui(String name) {
        return get(UiManager.class, name);
    }

    static boolean flag(String name) {
        return (Boolean) ui(name);
    }

    static String message() {
        return (String) ui("messageText");
    }

    /** The screen below the tab labels, where the cursor sits. */
    static int[] page() {
        // Paints a full frame into a fresh 240x320 image and keeps rows 24 to 319 only, so two
        // calls compare equal whenever everything under the tab labels looks the same.
        Image image = Image.createImage(240, 320);
        world.paint(image.getGraphics());
        int[] rgb = new int[240 * 296];
        image.getRGB(rgb, 0, 240, 0, 24, 240, 296);
        return rgb;
    }

    /** Opens the character menu on the map and enters tab t (0 status .. 4 quests). */
    static void openTab(int t) {
        press(RIGHT_SOFT);
        press(RIGHT, t);
        press(SELECT);
    }

    /** Opens the item grid. */
    static void openItems() {
        openTab(2);
        press(SELECT);
    }

    /** On the item grid: cycles to category c with # and moves to the item of this kind and data id. */
    static void pick(int c, int kind, int id) {
        // POUND steps the category forward with wraparound; with eight categories, 0 to 7, it
        // reaches c within seven taps.
        while ((Integer) ui("itemCategoryIndex") != c) {
            press(POUND);
        }
        Vector list = ((Vector[]) ui("itemCategories"))[c];
        int i = 0;
        // Index of the first item in the category with this kind and data id; the item must be in
        // that category.
        while (Hero.findItem((String) list.elementAt(i)).state[0] != kind || Hero.findItem((String) list.elementAt(i)).state[1] != id) {
            i++;
        }
        int at = ((int[]) ui("itemGridNav"))[0];
        press(i > at ? RIGHT : LEFT, Math.abs(i - at));
    }

    static int count(int id) {
        GameItem item = (GameItem) Hero.inventory.get(String.valueOf(GameItem.encodeKey(1, id, 0)));
        return item == null ? 0 : item.getCounter();
    }

    /** Chooses the first action of the popup (use, put on) for party member m. */
    static void useOn(int m) {
        // SELECT opens the popup and SELECT takes its first action; then m DOWN taps move to
        // member m before the last SELECT applies it.
        press(SELECT);
        press(SELECT);
        press(DOWN, m);
        press(SELECT);
    }

    @Test
    public void tabsOpenTheirPagesSwitchAndGoBackToTheMap() {
        newGame();
        for (int t = 0; t < 5; t++) {
            press(RIGHT_SOFT);
            assertEquals(6, gameState());
            assertEquals(100, top());
            // the bar keeps the tab chosen last
            press(RIGHT, t == 0 ? 0 : 1);
            int[] bar = page();
            press(SELECT);
            assertEquals(102 + t, top());
            // The snapshot taken on the bar must equal the entered page, so the bar already shows
            // the page of the chosen tab.
            assertArrayEquals("the bar shows the page of its tab", bar, page());
            press(RIGHT_SOFT);
            assertEquals(4, gameState());
            assertEquals(-1, top());
        }
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        assertEquals(4, gameState());
        assertEquals(-1, top());
        press(RIGHT_SOFT);
        press(SELECT);
        assertEquals(106, top());
        // Inside the pages, LEFT and RIGHT switch tabs without wrapping: RIGHT on 106 and LEFT on
        // 102 stay put, while on the bar LEFT wraps.
        press(RIGHT);
        assertEquals(106, top());
        press(LEFT, 4);
        assertEquals(102, top());
        press(LEFT);
        assertEquals(102, top());
        press(RIGHT, 2);
        assertEquals(104, top());
        press(RIGHT_SOFT);
        assertEquals(-1, top());
        hold(RIGHT, 3);
        assertTrue("the map runs again", GameWorld.hero.props[8] > 5 * 16 + 8);
    }

    @Test
    public void statusPicksEachMemberAndWraps() {
        newGame();
        openTab(0);
        press(SELECT);
        assertSame(GameWorld.heroes[0], ui("currentHero"));
        press(RIGHT);
        assertSame(GameWorld.heroes[1], ui("currentHero"));
        press(LEFT, 2);
        assertSame(GameWorld.heroes[2], ui("currentHero"));
        press(RIGHT_SOFT);
        assertTrue(flag("statusTabFocused"));
        press(RIGHT_SOFT);
        assertEquals(4, gameState());
    }

    @Test
    public void equipmentTakesOffPutsOnAndChecksLevelAndEmptySlots() {
        newGame();
        // The level-5 sword and a second staff are in no shop that a keeper serves.
        Hero.addBagItem(GameItem.create(0, 6, -1));
        Hero.addBagItem(GameItem.create(0, 5, -1));
        Hero h = GameWorld.heroes[0];
        // The worn sword's id and the attack with it, so the checks can show that taking the sword
        // off and putting it back restores both.
        int sword = h.equipped[0], attack = h.stats[5];
        openTab(1);
        Vector[][] lists = (Vector[][]) ui("slotItems");
        assertEquals("sword and level-5 sword, no staff", 2, lists[0][0].size());
        assertEquals("staff worn first, level-5 sword, staff", 3, lists[1][0].size());
        // Three SELECTs open the first member's weapon grid; accepting its first cell takes the
        // sword off, which empties slot 0 and takes 5 off attack.
        press(SELECT, 3);
        assertTrue(flag("equipGridOpen"));
        press(SELECT);
        assertEquals("\u5378\u4e0b\u94c1\u5251\uff01", message());
        assertEquals(-1, h.equipped[0]);
        assertEquals(attack - 5, h.stats[5]);
        press(SELECT);
        press(SELECT);
        assertEquals("\u88c5\u5907\u94c1\u5251\uff01", message());
        assertEquals(sword, h.equipped[0]);
        assertEquals(attack, h.stats[5]);
        // Close the message, reopen the grid and move one cell right to the level-5 sword;
        // accepting it is refused on level, and slot 0 keeps the sword.
        press(SELECT);
        press(SELECT);
        press(RIGHT);
        press(SELECT);
        assertEquals("\u7b49\u7ea7\u4e0d\u8db3\uff0c5\u7ea7\u624d\u53ef\u88c5\u5907\uff01", message());
        assertEquals(sword, h.equipped[0]);
        press(SELECT);
        press(RIGHT_SOFT);
        press(RIGHT);
        press(SELECT);
        assertTrue(flag("messageShowing"));
        assertEquals("\u6ca1\u6709\u53ef\u7528\u7684\u88c5\u5907\uff01", message());
        assertFalse(flag("equipGridOpen"));
    }

    @Test
    public void inventoryGridCategoriesAndKeyItemInfo() {
        newGame();
        // Eleven rings make 18 items, more than the twelve cells hold: none is painted on the gold.
        for (int i = 0; i < 11; i++) {
            Hero.addBagItem(GameItem.create(0, 4, -1));
        }
        openItems();
        Vector[] lists = (Vector[]) ui("itemCategories");
        assertEquals(18, lists[0].size());
        // Rows of layout 65538 give x, y, width and height in [1] to [4]; rect 0 is the first cell
        // and rect 17 the gold, and 24 is subtracted because page starts at row 24.
        int[][] rects = UiManager.getLayout(65538);
        int[] shown = page();
        // the centre of the first cell holds an icon; the centre of the gold rect must not
        assertNotEquals(shown[(rects[0][2] + 16 - 24) * 240 + rects[0][1] + 16],
                shown[(rects[17][2] + rects[17][4] / 2 - 24) * 240 + rects[17][1] + rects[17][3] / 2]);
        assertEquals(0, lists[1].size());
        assertEquals(6, lists[6].size());
        // STAR steps back from 0 to 7, and two POUNDs go 7, 0, 1, which fits eight categories.
        press(STAR);
        assertEquals(7, ui("itemCategoryIndex"));
        press(POUND, 2);
        assertEquals(1, ui("itemCategoryIndex"));
        press(SELECT);
        assertFalse("an empty category opens nothing", flag("itemActionMenu"));
        press(STAR);
        // Twenty DOWNs leave the cursor on cell 56, far past the 18 items, so SELECT there opens
        // no popup.
        press(DOWN, 20);
        int[] nav = (int[]) ui("itemGridNav");
        assertEquals(56, nav[0]);
        assertEquals(48, nav[5]);
        press(SELECT);
        assertFalse("an empty cell opens nothing", flag("itemActionMenu"));
        press(UP, 14);
        // The key item of kind 1, id 4 is in category 7; SELECT on it shows info text instead of a
        // popup.
        pick(7, 1, 4);
        press(SELECT);
        assertTrue(flag("itemInfoShowing"));
        assertEquals("\u91cd\u8981\u7269\u54c1", ui("itemInfoText"));
        press(SELECT);
        pick(0, 1, 0);
        assertEquals("*3", ((String[][]) ui("itemCounts"))[0][((int[]) ui("itemGridNav"))[0]]);
        press(RIGHT_SOFT);
        assertTrue(flag("itemTabFocused"));
    }

    @Test
    public void usingItemsHealsRevivesAndAnnouncesALevel() {
        newGame();
        Hero a = GameWorld.heroes[0], c = GameWorld.heroes[2];
        // Hurt and fallen members come only from battles.
        a.stats[1] = 10;
        c.stats[1] = 0;
        c.setFlag(512);
        openItems();
        pick(6, 1, 0);
        // Item 0 on member 0 lifts stats[1] from 10 to 70 and spends one of the three.
        useOn(0);
        assertEquals(70, a.stats[1]);
        assertEquals(2, count(0));
        pick(6, 1, 2);
        // Item 2 on the fallen third member clears both bits of 768, including the 512 set above,
        // gives stats[1] above 0 and spends the last one.
        useOn(2);
        assertFalse(c.hasFlag(768));
        assertTrue(c.stats[1] > 0);
        assertEquals(0, count(2));
        pick(6, 1, 3);
        press(SELECT);
        // Item 3 cannot be used outside battle: SELECT only shows a message, and the count stays
        // 2.
        assertEquals("\u6218\u6597\u4e2d\u7269\u54c1\uff0c\u5f53\u524d\u65e0\u6cd5\u4f7f\u7528", message());
        assertFalse(flag("itemActionMenu"));
        press(SELECT);
        assertEquals(2, count(3));
        pick(6, 1, 7);
        // Item 7 on member 0 sets stats[16] to 3 and shows the level-up message, which a SELECT
        // dismisses.
        useOn(0);
        assertEquals(3, a.stats[16]);
        assertTrue(flag("levelUpShowing"));
        assertEquals("\u4e91\u751f\u5347\u81f33\u7ea7", message());
        press(SELECT);
        assertFalse(flag("levelUpShowing"));
    }

    @Test
    public void puttingOnFromTheInventoryChecksClassAndLevel() {
        newGame();
        // The level-5 sword is in no shop that a keeper serves.
        Hero.addBagItem(GameItem.create(0, 6, -1));
        Hero mage = GameWorld.heroes[1];
        openTab(1);
        // SELECT, RIGHT and three SELECTs take the mage's worn item off slot 0, so that slot is
        // empty for the put-on below.
        press(SELECT);
        press(RIGHT);
        press(SELECT, 3);
        assertEquals(-1, mage.equipped[0]);
        press(SELECT);
        press(RIGHT_SOFT, 3);
        press(RIGHT);
        press(SELECT);
        pick(1, 0, 5);
        // Member 0 cannot wear kind 0, id 5 and keeps weapon 0; member 1 then can, and its slot 0
        // then holds an item whose data id is 5.
        useOn(0);
        assertEquals("\u804c\u4e1a\u4e0d\u5339\u914d\uff01", message());
        assertEquals(0, GameWorld.heroes[0].equipped[0]);
        press(SELECT);
        useOn(1);
        assertEquals("\u6210\u529f\u7a7f\u4e0a\u88c5\u5907\uff01", message());
        assertEquals(5, ((GameItem) Hero.equipment.get(String.valueOf(mage.equipped[0]))).state[1]);
        press(SELECT);
        pick(1, 0, 6);
        useOn(0);
        assertEquals("\u7b49\u7ea7\u4e0d\u591f\uff0c5\u7b49\u7ea7\u53ef\u7a7f", message());
        assertEquals(0, GameWorld.heroes[0].equipped[0]);
    }

    @Test
    public void sellingAsksFirstAndPaysAQuarter() {
        newGame();
        openItems();
        pick(6, 1, 0);
        // SELECT opens the popup and DOWN reaches its second action, selling, which asks before it
        // sells.
        press(SELECT);
        press(DOWN);
        press(SELECT);
        assertTrue(flag("sellConfirm"));
        assertEquals("\u786e\u5b9a\u5356\u51fa\uff1f", message());
        // RIGHT_SOFT cancels with nothing sold; the second round confirms and sells one of three
        // for 5 gold, starting from none.
        press(RIGHT_SOFT);
        assertFalse(flag("sellConfirm"));
        assertEquals(3, count(0));
        press(SELECT);
        press(DOWN);
        press(SELECT);
        press(SELECT);
        assertEquals(2, count(0));
        assertEquals(5, GameWorld.heroes[0].getGold());
    }

    @Test
    public void skillsSpendAPointOnTheChosenSkill() {
        newGame();
        Hero mage = GameWorld.heroes[1];
        // Skill points come from level-ups.
        mage.stats[28] = 1;
        // Leaves member 2 with five skills and member 0 with none for the painting and empty cases
        // at the end.
        GameWorld.heroes[2].skills[5] = null;
        GameWorld.heroes[0].skills = new GameItem[6];
        openTab(3);
        // SELECT focuses the member row and RIGHT moves to the mage; SELECT, RIGHT and SELECT then
        // spend the point on skill 1, raising its counter to 2.
        press(SELECT);
        press(RIGHT);
        assertSame(mage, ui("currentHero"));
        press(SELECT);
        press(RIGHT);
        press(SELECT);
        assertEquals(2, mage.skills[1].getCounter());
        assertEquals(75, mage.skills[1].getTemplateId());
        assertEquals(0, mage.stats[28]);
        press(SELECT);
        assertEquals(2, mage.skills[1].getCounter());
        press(RIGHT_SOFT);
        assertTrue(flag("heroFocused"));
        // Members with five skills and with none: their cells paint, and accept on none does nothing.
        press(RIGHT);
        press(SELECT);
        press(RIGHT_SOFT);
        press(RIGHT);
        press(SELECT);
        press(SELECT);
        assertFalse(flag("heroFocused"));
    }

    @Test
    public void questLogListsUnfinishedFirst() {
        newGame();
        openTab(4);
        assertEquals(0, ((String[][]) ui("questEntries")).length);
        press(SELECT);
        press(DOWN);
        press(RIGHT_SOFT, 2);
        assertEquals(4, gameState());
        // The second quest has no giver on the map, and no script finishes quests.
        Hero.unlockId(1);
        GameWorld.questProgress[1] = 100;
        // DOWN is held tick by tick until the leader reaches y 174, for at most 100 ticks, not for
        // a fixed count.
        world.keyPressed(DOWN);
        for (int i = 0; i < 100 && GameWorld.hero.props[9] != 10 * 16 + 14; i++) {
            tick(1);
        }
        world.keyReleased(DOWN);
        press(FIVE);
        // FIVE talks to the quest giver, and SELECT ends the talk, which sets questProgress[0] to
        // 1.
        press(SELECT);
        assertEquals(1, GameWorld.questProgress[0]);
        press(RIGHT_SOFT);
        // The bar still holds tab 4 from the first visit, so SELECT enters the quest page again.
        assertEquals(4, ((byte[]) ui("tabNav"))[0]);
        press(SELECT);
        // Two rows now: the unfinished quest first, then the one with progress 100, each stage
        // text after a leading space.
        String[][] rows = (String[][]) ui("questEntries");
        assertEquals(2, rows.length);
        assertEquals("\u672a\u5b8c\u6210", rows[0][2]);
        assertEquals(" \u957f\u8001\u8bf4\u4e1c\u8fb9\u6709\u5996\u517d\u51fa\u6ca1\uff0c\u53bb\u770b\u770b\u3002", rows[0][1]);
        assertEquals("\u5df2\u5b8c\u6210", rows[1][2]);
        assertEquals(" \u4fe1\u5df2\u9001\u5230\u3002", rows[1][1]);
    }

    @Test
    public void systemMenuResumesSavesHelpsAndQuits() throws Exception {
        newGame();
        press(LEFT_SOFT);
        assertEquals(108, top());
        press(SELECT);
        assertEquals(4, gameState());
        press(LEFT_SOFT);
        press(DOWN);
        press(SELECT);
        assertEquals("\u4fdd\u5b58\u6210\u529f", message());
        RecordStore store = RecordStore.openRecordStore("RMS_GAME_DREAM", false);
        assertTrue(store.getRecord(1).length > 0);
        assertEquals(0, store.getRecord(2)[0]);
        // RecordStore calls recordChanged after a record is overwritten, so the next save throws
        // from inside the store call, and the game shows its failure message.
        store.addRecordListener(new RecordListener() {
            public void recordAdded(RecordStore s, int id) {
            }

            public void recordChanged(RecordStore s, int id) {
                throw new RuntimeException("storage error");
            }

            public void recordDeleted(RecordStore s, int id) {
            }
        });
        press(SELECT);
        press(SELECT);
        assertEquals("\u4fdd\u5b58\u5931\u8d25", message());
        press(SELECT);
        press(DOWN);
        press(SELECT);
        assertTrue(flag("helpShowing"));
        press(RIGHT_SOFT);
        assertFalse(flag("helpShowing"));
        press(DOWN);
        press(SELECT);
        assertTrue(flag("returnToMainConfirm"));
        press(RIGHT_SOFT);
        assertFalse(flag("returnToMainConfirm"));
        assertEquals(108, top());
        // Cancelling keeps the menu, 108; accepting twice ends on state 2 with UiManager screen 0,
        // the same state that restart sets for the title.
        press(SELECT);
        press(SELECT);
        assertEquals(2, gameState());
        assertEquals(0, top());
    }
}
