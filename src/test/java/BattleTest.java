/*
 * Drives real battles with the key presses a player would make, through GameTest's ticks, presses
 * and field reads. Each test starts with battle; turn waits for one hero's command menu, command
 * and choose pick entries, and confirm or settle play the action out. Reseeding GameUtil.rng just
 * before a confirm fixes the random draws, so damage, criticals, dodges and flee outcomes are
 * exact.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;

/** The battle's jobs: attack, skill, item, defend, flee, enemy turns, win and loss. */
public class BattleTest extends GameTest {
    static final int SKILL = 1, ITEM = 2, DEFEND = 3;

    /** New game; the leader walks up to row 7, east to column 22, south into the chaser's room and waits. */
    static void battle() {
        newGame();
        // Each leg is {key, props index, target}: the key is held until props[9] (y) or props[8]
        // (x) reaches the target, at most 100 ticks, and released before the next leg.
        int[][] legs = {{UP, 9, 124}, {RIGHT, 8, 358}, {DOWN, 9, 334}};
        for (int l = 0; l < legs.length; l++) {
            world.keyPressed(legs[l][0]);
            for (int i = 0; i < 100 && GameWorld.hero.props[legs[l][1]] != legs[l][2]; i++) {
                tick(1);
            }
            world.keyReleased(legs[l][0]);
        }
        // The leader waits in state 4 for the chaser; 300 ticks bound the wait, so a chase that
        // never lands fails the assert.
        for (int i = 0; i < 300 && gameState() == 4; i++) {
            tick(1);
        }
        assertEquals(7, gameState());
    }

    static int bs() {
        // The scene's sub-state: the tests treat 2 as time running, 3 as an enemy acting and 7 as
        // the end that the win and loss loops wait for.
        return (Byte) get(BattleScene.class, "state");
    }

    static Actor[] foes() {
        return (Actor[]) get(BattleScene.class, "enemyUnits");
    }

    static Hero hero(int k) {
        return GameWorld.heroes[k];
    }

    /** Ticks until who's gauge fills and the command menu opens; the other members defend meanwhile. */
    static void turn(Hero who) {
        for (int i = 0; i < 3000; i++) {
            if (top() == 120) {
                if (BattleScene.playerUnits[(Integer) get(BattleScene.class, "selectedIndex")] == who) {
                    return;
                }
                command(DEFEND);
            }
            tick(1);
        }
        fail("no turn");
    }

    /** Picks a command of the menu; the skill and item lists slide in. */
    static void command(int c) {
        // Assumes the cursor opens on attack at position 0, as the attack test accepts it with no
        // move, so c RIGHT presses reach SKILL 1, ITEM 2 or DEFEND 3.
        press(RIGHT, c);
        press(SELECT);
        tick(6);
    }

    /** Moves the list cursor from row from to the row named name and accepts it; that row. */
    static int choose(String field, int from, String name) {
        String[] names = (String[]) get(UiManager.class, field);
        int row = Arrays.asList(names).indexOf(name);
        // Downs wrap around the list: from row 3 to row 0 of five names gives (0 - 3 + 5) % 5 = 2
        // presses, 3 to 4 to 0.
        press(DOWN, (row - from + names.length) % names.length);
        press(SELECT);
        return row;
    }

    static void settle() {
        // At most 200 ticks until bs is 2 or 7, so the action has played out before asserts read
        // stats.
        for (int i = 0; i < 200 && bs() != 2 && bs() != 7; i++) {
            tick(1);
        }
    }

    /** Confirms the target with the random draw fixed by seed, and plays the action out. */
    static void confirm(long seed) {
        GameUtil.rng.setSeed(seed);
        press(LEFT_SOFT);
        settle();
    }

    static boolean flag(String name) {
        return (Boolean) get(UiManager.class, name);
    }

    @Test
    public void attackDashesStrikesReturnsAndDamagesByTheRule() {
        battle();
        Hero h = hero(1);
        turn(h);
        Actor[] e = foes();
        int x = h.props[8], y = h.props[9], hp0 = e[0].stats[1], hp1 = e[1].stats[1];
        press(SELECT);
        // DOWN moves the target from the first foe to the second, which is why e[0] stays
        // untouched and e[1] loses attack minus defence.
        press(DOWN);
        GameUtil.rng.setSeed(0);
        press(LEFT_SOFT);
        tick(4);
        // Four ticks after confirming, the hero is over 20 left of its place; settle brings it
        // back exactly.
        assertTrue("dashes", h.props[8] < x - 20);
        settle();
        assertEquals(x, h.props[8]);
        assertEquals(y, h.props[9]);
        assertEquals(hp0, e[0].stats[1]);
        assertEquals(hp1 - (h.stats[5] - e[1].stats[6]), e[1].stats[1]);
        // the next draws: a critical hit doubles the attack, then the enemy dodges
        h = hero(2);
        turn(h);
        press(SELECT);
        confirm(13);
        assertEquals("critical", hp0 - (2 * h.stats[5] - e[0].stats[6]), e[0].stats[1]);
        hp0 = e[0].stats[1];
        turn(hero(1));
        press(SELECT);
        confirm(18);
        assertEquals("dodged", hp0, e[0].stats[1]);
    }

    @Test
    public void skillListsCostsLandsAndPaysMana() {
        battle();
        Hero h = hero(1);
        turn(h);
        command(SKILL);
        assertArrayEquals(new String[] {"火球", "冰雨", "回春", "复苏", "聚灵"},
                (String[]) get(UiManager.class, "battleSkillNames"));
        assertArrayEquals(new String[] {"10", "20", "10", "25", "12"}, (String[]) get(UiManager.class, "battleSkillCosts"));
        // With nobody fallen, the revive skill shows a notice and sets no battleCommand; the
        // SELECT below dismisses it and leaves the list open at the same row.
        int row = choose("battleSkillNames", 0, "复苏");
        assertTrue("nobody to revive", flag("noReviveTargetShowing"));
        assertNull(UiManager.battleCommand);
        press(SELECT);
        assertFalse(flag("noReviveTargetShowing"));
        choose("battleSkillNames", row, "火球");
        Actor e = foes()[0];
        int hp = e.stats[1];
        confirm(0);
        assertEquals(hp - (h.stats[7] + 25 - e.stats[8]), e.stats[1]);
        assertEquals(50, h.stats[3]);
        // MP drained directly: spending it by casting would end the battle first
        h.stats[3] = 9;
        turn(h);
        command(SKILL);
        choose("battleSkillNames", 0, "火球");
        assertTrue("法力不足！", flag("notEnoughManaShowing"));
        assertNull(UiManager.battleCommand);
        // The failed cast keeps screen 121, opened by command(SKILL), instead of returning to the
        // menu, and costs no mana.
        assertEquals(121, top());
        assertEquals(9, h.stats[3]);
    }

    static String itemKey(String name) {
        for (Enumeration k = Hero.inventory.keys(); k.hasMoreElements();) {
            String key = (String) k.nextElement();
            if (((GameItem) Hero.inventory.get(key)).getName().equals(name)) {
                return key;
            }
        }
        return null;
    }

    static int count(String name) {
        String[] names = (String[]) get(UiManager.class, "battleItemNames");
        String[] counts = (String[]) get(UiManager.class, "battleItemCounts");
        int row = Arrays.asList(names).indexOf(name);
        return row < 0 ? 0 : Integer.parseInt(counts[row].substring(1));
    }

    @Test
    public void itemListsCountsLandsAndIsUsedUp() {
        battle();
        turn(hero(1));
        command(ITEM);
        assertEquals(4, ((String[]) get(UiManager.class, "battleItemNames")).length);
        assertEquals(3, count("金创药"));
        assertEquals(2, count("回气丹"));
        assertEquals(1, count("还魂丹"));
        assertEquals(2, count("大力丸"));
        int row = choose("battleItemNames", 0, "还魂丹");
        assertTrue("nobody to revive", flag("noReviveTargetShowing"));
        assertNull(UiManager.battleCommand);
        press(SELECT);
        // The cursor moves from the revive row to 大力丸, and the confirm with no target move lands
        // it on hero(0), whose attack rises by 10.
        choose("battleItemNames", row, "大力丸");
        int attack = hero(0).stats[5];
        confirm(0);
        assertEquals(attack + 10, hero(0).stats[5]);
        turn(hero(1));
        command(ITEM);
        assertEquals(1, count("大力丸"));
        // The revive notice was dismissed, so 还魂丹 stays at 1 while 大力丸 drops from 2 to 1.
        assertEquals(1, count("还魂丹"));
    }

    @Test
    public void defendRaisesDefenceForItsTime() {
        battle();
        Hero h = hero(1);
        int defence = h.stats[6];
        turn(h);
        command(DEFEND);
        settle();
        // Defend adds half the defence rounded down, so 15 becomes 15 + 7 = 22.
        assertEquals(defence + defence / 2, h.stats[6]);
        for (int t = 0; t < 120;) {
            if (top() == 120 && BattleScene.playerUnits[(Integer) get(BattleScene.class, "selectedIndex")] == h) {
                // Later turns of h attack instead of defending, so only the first raise is timed;
                // t counts ticks in bs 2 only, the raise holds at 80 and is gone by 120.
                press(SELECT);
                press(LEFT_SOFT);
            } else if (top() == 120) {
                command(DEFEND);
            }
            tick(1);
            if (bs() == 2 && ++t == 80) {
                assertEquals(defence + defence / 2, h.stats[6]);
            }
        }
        assertEquals(defence, h.stats[6]);
    }

    @Test
    public void fleeFailsOrSucceedsAndRevivesTheFallen() {
        battle();
        turn(hero(1));
        // A member falls through the game's own calls: the enemies would need hundreds of turns
        hero(2).modifyHp((short) -999);
        hero(2).setAction((short) 12);
        press(LEFT);
        // Seed 0 makes the flee draw fail and the battle resumes in bs 2; seed 2 below makes it
        // succeed with battleResult 103.
        GameUtil.rng.setSeed(0);
        press(SELECT);
        settle();
        assertEquals("逃跑失败", get(BattleScene.class, "popupSubtitle"));
        assertEquals(2, bs());
        turn(hero(0));
        press(LEFT);
        assertTrue(hero(2).hasFlag(256));
        GameUtil.rng.setSeed(2);
        press(SELECT);
        settle();
        assertEquals("逃跑成功", get(BattleScene.class, "popupSubtitle"));
        assertEquals(103, get(BattleScene.class, "battleResult"));
        tick(40);
        assertEquals(4, gameState());
        // Flee returns to the map at the place the walk ended, and the fallen member leaves with
        // flag 256 cleared, flag 8 set and 1 HP.
        assertEquals(358, GameWorld.hero.props[8]);
        assertEquals(334, GameWorld.hero.props[9]);
        assertFalse(hero(2).hasFlag(256));
        assertTrue(hero(2).hasFlag(8));
        assertEquals(1, hero(2).stats[1]);
    }

    @Test
    public void enemiesFillTheirGaugesAndAttackOrCastOnTheParty() {
        battle();
        Actor[] e = foes();
        boolean[] acted = new boolean[e.length];
        Vector kinds = new Vector();
        // Stops after as many enemy actions as there are foes; the asserts then need both foes to
        // have acted, and an attack (kind 0) and a skill (kind 1) among them.
        for (int i = 0; i < 3000 && kinds.size() < e.length; i++) {
            if (top() == 120) {
                command(DEFEND);
            }
            tick(1);
            if (bs() == 3) {
                int hp = hero(0).stats[1] + hero(1).stats[1] + hero(2).stats[1];
                int k = (Integer) get(BattleScene.class, "selectedIndex");
                assertEquals(0, e[k].stats[20]);
                tick(1);
                // One tick into the action, actionData's first entry holds its kind.
                kinds.addElement(Integer.valueOf(((int[]) get(BattleScene.class, "actionData"))[0]));
                settle();
                assertTrue("the party is hit", hero(0).stats[1] + hero(1).stats[1] + hero(2).stats[1] < hp);
                acted[k] = true;
            }
        }
        assertTrue(acted[0] && acted[1]);
        assertTrue("an attack and a skill", kinds.contains(Integer.valueOf(0)) && kinds.contains(Integer.valueOf(1)));
    }

    @Test
    public void winShowsLootExperienceAndLevelsThenTheMap() {
        battle();
        int potions = ((GameItem) Hero.inventory.get(itemKey("金创药"))).getCounter();
        int gear = Hero.equipment.size();
        // The third member stands at its level cap: the experience is spent, the stats stay.
        Hero capped = hero(2);
        // Setting stats[27] to the current level stats[16] caps the member, so it gets the 35
        // experience but stays at level 1 with max HP and attack unchanged.
        capped.stats[27] = capped.stats[16];
        short[] stats = (short[]) capped.stats.clone();
        for (int i = 0; i < 3000 && bs() != 7; i++) {
            if (top() == 120) {
                press(SELECT);
                press(LEFT_SOFT);
            }
            tick(1);
        }
        assertEquals(102, get(BattleScene.class, "battleResult"));
        Vector pages = (Vector) get(BattleScene.class, "resultMessages");
        // Each result page is one string whose lines end in &: loot and gold, then experience per
        // member, then level-ups, which list only the two uncapped members.
        assertEquals("草鞋 X1&金创药 X1&得到金钱 50&", pages.elementAt(0));
        assertEquals("[云生]得经验35&[晴儿]得经验35&[明远]得经验35&", pages.elementAt(1));
        assertEquals("[云生]升至2级&[晴儿]升至2级&", pages.elementAt(2));
        assertEquals(50, Hero.gold);
        assertEquals(potions + 1, ((GameItem) Hero.inventory.get(itemKey("金创药"))).getCounter());
        assertEquals(gear + 1, Hero.equipment.size());
        for (int k = 0; k < 3; k++) {
            assertEquals(k < 2 ? 2 : 1, hero(k).stats[16]);
            assertEquals(10, hero(k).stats[24]);
        }
        assertEquals("max HP", stats[2], capped.stats[2]);
        assertEquals("attack", stats[5], capped.stats[5]);
        // Each page needs five ticks before textIndex shows it and a SELECT to move on; after the
        // third, twenty ticks return to map state 4 at the walk's last spot.
        for (int p = 0; p < 3; p++) {
            tick(5);
            assertEquals(p, get(BattleScene.class, "textIndex"));
            assertEquals(7, gameState());
            press(SELECT);
        }
        tick(20);
        assertEquals(4, gameState());
        assertEquals(358, GameWorld.hero.props[8]);
        assertEquals(334, GameWorld.hero.props[9]);
        hold(UP, 3);
        assertTrue("walks again", GameWorld.hero.props[9] < 334);
    }

    @Test
    public void lossShowsDefeatThenGameOverAndTitle() {
        battle();
        // One HP each set directly: the enemies would need hundreds of turns to wear the party down
        for (int k = 0; k < 3; k++) {
            hero(k).stats[1] = 1;
        }
        for (int i = 0; i < 3000 && bs() != 7; i++) {
            if (top() == 120) {
                command(DEFEND);
            }
            tick(1);
        }
        assertEquals(101, get(BattleScene.class, "battleResult"));
        // Defeat keeps state 7 for under 60 ticks before state 5, and 40 ticks later state 2 opens
        // with screen 0 on top.
        for (int i = 0; i < 60 && gameState() == 7; i++) {
            tick(1);
        }
        assertEquals(5, gameState());
        tick(40);
        assertEquals(2, gameState());
        assertEquals(0, top());
    }
}
