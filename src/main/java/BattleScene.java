/*
 * Runs a turn-based battle as a static state machine that the game drives once per frame through
 * update and paint. State 0 loads the backdrop and places both sides on spawnTable points, with
 * enemies built from the registered instance's stats; once all units report ready, standing units
 * fill a speed gauge and the first to reach 300 acts. Heroes choose through the command menu and
 * enemies through chooseAction, and both resolve via applyAction or useItem while effects send
 * event codes to the camera. Shared static fields carry turn data between states, and buildResults
 * and endBattle close the battle.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static battle controller. Every field and method is static, and the registered instance supplies
 * stats and position. The states are 0 setup and fade-in, 1 wait for units, 2 gauges, 3 and 4
 * enemy choice and action, 5 and 6 hero command and action, 7 results, 8 fade-out and exit, and 9
 * banner.
 */
public final class BattleScene extends Actor
{
    /**
     * Formation points as [side][unit count - 1][2k, 2k + 1], the x and y of unit k when that many
     * units stand on the side. Side 0 is the party and side 1 the enemies. buildSpawnTable
     * produces this shape, and setupUnits reads it during state 0, so it must be assigned before
     * the first battle.
     */
    public static short[][][] spawnTable;

    /**
     * Every unit in the battle, enemies first and heroes after, as setupUnits fills it. Readiness
     * in state 1, per-frame animation, drawUnits and event polling all walk this array.
     */
    private static Actor[] allUnits;
    /**
     * Enemy units in spawn order. During enemy turns selectedIndex indexes this array, and during
     * hero turns the labels in candidateLabels can refer to positions here.
     */
    private static Actor[] enemyUnits;
    /**
     * Party members that had flag 8 at setup, in party order. The three-hero draw order and the
     * skill approach in state 6 single out index 1.
     */
    public static Actor[] playerUnits;
    /**
     * When set with exactly three heroes, the next paint in state 6 draws the party in the order
     * 1, 0, 2 and then clears the flag, so it affects one frame.
     */
    public static boolean formationDirty = false;

    /**
     * Outcome code: 100 while both sides stand, 101 when no hero stands, 102 when no enemy stands,
     * and 103 after a successful flee. paint state 7, buildResults and endBattle all branch on it.
     */
    private static int battleResult;

    /**
     * Shared counters: [0] counts frames in the current state and is zeroed by each setState, [1]
     * is the five-frame pause before gauges fill again after a turn, [2] is counted down by paint
     * while the flee-failure dialog shows, and [3] and [4] hold the pointer's bob offset and
     * direction.
     */
    private static int[] stateTimers = new int[10];

    /**
     * The running state. setState writes it only as its last step, so the entry code there still
     * sees the state being left.
     */
    private static byte state;
    /**
     * The state that setState was last called from; only the exit from state 6 acts on it,
     * clearing the target data.
     */
    private static byte previousState;
    /**
     * Target of the transition in progress inside setState, copied into state at its end.
     */
    private static byte nextState;

    /**
     * Registered controller whose stats hold the battle setup copied in initProperties.
     * createEnemies runs on it, and drawBackground uses its position.
     */
    private static BattleScene instance;

    /**
     * Scene flag index for the outcome. startBattle sets it to -1, so setStageIndex has to be
     * called after startBattle for endBattle to record 1 for a win or 2 for a loss there.
     */
    private static int stageIndex;

    /**
     * Backdrop image loaded on the first frame of state 0 unless instance.stats[23] is -1, in
     * which case the world is drawn instead.
     */
    private static Image background;

    /**
     * Index of the acting unit: in playerUnits during states 5 and 6, and in enemyUnits during
     * states 3 and 4.
     */
    private static int selectedIndex;

    /**
     * Index of currentTarget within its own side's array, parsed from candidateLabels, or -1 when
     * no single target is chosen. paint compares it with loop indices to place the attacker.
     */
    private static int selectedTarget;

    /**
     * Position in candidates of the single target under the cursor; stepping past either end wraps
     * around.
     */
    private static int candidateIndex;

    /**
     * The single target for modes 0, 2, 4 and 5. It stays null for the area modes 1, 3 and 6,
     * which act on every candidate instead.
     */
    private static Actor currentTarget;

    /**
     * Units the current action may affect, rebuilt each time a command is chosen; entry i pairs
     * with entry i of candidateLabels.
     */
    private static Vector candidates = new Vector();

    /**
     * String forms of each candidate's index in its side's array, so selectedTarget can be
     * recovered with Integer.parseInt.
     */
    private static Vector candidateLabels = new Vector();

    /**
     * Action layout: {type, data id, target mode, cast effect, hit effect, motion}. Type 0 is
     * attack, 1 hero or enemy skill, 2 hero item, 3 defend and 4 flee. Target mode 2 is a single
     * foe.
     */
    public static final int[] attackTemplate = { 0, -1, 2, -1, -1, 0 };

    /**
     * Defend in the action layout: type 3 with no target mode, data or effects.
     */
    public static final int[] defendCommand = { 3, -1, -1, -1, -1, 0 };

    /**
     * Flee in the action layout: type 4 with no target mode, data or effects.
     */
    public static final int[] fleeCommand = { 4, -1, -1, -1, -1, 0 };

    /**
     * Cast effect on the acting unit, created on entry to state 4 or 6. Its hit frame is one
     * trigger that applies the action, and processEvents forwards its event code.
     */
    private static UnitAction currentAction;

    /**
     * Most recent hit effect. In the area modes each target's effect overwrites it, so only the
     * last target's effect has its event code polled.
     */
    private static UnitAction nextAction;

    /**
     * Target mode from action[2], or -1 with no command. Modes 0, 2, 4 and 5 pick one unit from
     * candidates, and modes 1, 3 and 6 take them all. Seen from the actor, 0 and 1 are its own
     * side, 2 and 3 the other side, 4 itself, and 5 and 6 fallen units of its own side.
     */
    private static int targetMode;

    /**
     * The action being carried out, in attackTemplate's layout, taken from an enemy's chooseAction
     * or from UiManager.battleCommand. It is cleared when state 6 is left and when state 3 is
     * entered.
     */
    private static int[] actionData;

    /**
     * Set by checkBattleEnd once a side is down; while it is set, no gauge grows. startBattle
     * clears it.
     */
    private static boolean battleOver;

    /**
     * Units that have reported isReady during state 1. It is created on first use and emptied each
     * time state 1 is entered.
     */
    private static Vector finishedUnits;
    /**
     * State the banner hands over to when it finishes: 2 after a defend or a failed flee, 4 after
     * an enemy skill, 6 after a hero skill or item, and 7 after a successful flee.
     */
    private static byte popupType;
    /**
     * Banner animation values: the title x slides in to 102 and out to 260, the subtitle x slides
     * to 136 and out to -20, popupOffsetZ settles at 45 and then -45, popupTimer holds the banner
     * for 10 frames, and popupPhase steps from 0 to 3.
     */
    private static int popupTitleX, popupSubtitleX, popupOffsetZ, popupTimer, popupPhase;

    /**
     * Banner texts: the unit's name as title, and a command label or a skill or item name as
     * subtitle.
     */
    private static String popupTitle, popupSubtitle;
    /**
     * Sub-phase of a hero turn: 0 shows the command menu and 1 is target choice. setChoicePhase
     * switches it.
     */
    private static int choicePhase;


    /**
     * Cleared by paint in state 5 once target choice (choicePhase 1) has begun.
     */
    public static boolean commandMenuVisible = false;

    /**
     * Set on entry to state 6 when a side hero of a three-hero party casts a skill while hero 1
     * lacks flag 256, and cleared for two-hero parties.
     */
    public static boolean swapPending = false;

    /**
     * Result page view: textIndex is the page of resultMessages being shown, and textScroll its
     * vertical offset in pixels, reset to 0 on each new page.
     */
    private static int textScroll, textIndex;

    /**
     * Pages shown after a win, at most three: items and money, experience, then level-ups. Each
     * page is made of lines that each end with '&'.
     */
    private static Vector resultMessages = new Vector();

    /**
     * Drop lines plus the money line. The money line is always added on a win, so a win always
     * yields an item page.
     */
    private static Vector itemLines = new Vector();

    /**
     * One line per hero: either the experience gained or the level-cap notice.
     */
    private static Vector expLines = new Vector();

    /**
     * One line per hero whose levelUp reported a new level.
     */
    private static Vector levelLines = new Vector();

    /**
     * Any earlier stats array is replaced by a fresh 36-entry one, so entries other than 23..35
     * stay 0. props must hold at least 29 entries, or the copy throws.
     */
    public final void initProperties()
    {
        // Copies props[16..28] into stats[23..35]. stats[23] is the background id (-1 draws the base
        // sprite, -2 picks one of three images), stats[24] the battle kind 0..3, stats[25] the
        // random-enemy switch, stats[26..33] the enemy pairs, stats[34] the template switch, and
        // stats[35] a scene flag index bumped after a win.
        stats = new short[36];
        stats[23] = props[16];
        stats[24] = props[17];
        stats[25] = props[18];
        stats[26] = props[19];
        stats[27] = props[20];
        stats[28] = props[21];
        stats[29] = props[22];
        stats[30] = props[23];
        stats[31] = props[24];
        stats[32] = props[25];
        stats[33] = props[26];
        stats[34] = props[27];
        stats[35] = props[28];
    }

    /**
     * The controller has no sprite of its own: it returns no frame data, and the animation, level
     * and draw hooks below do nothing, so it adds nothing to the picture.
     */
    public final byte[][] getFrames()
    {
        return null;
    }

    public final void applyFrame()
    {
    }

    public final void setLevel(int level, boolean flag)
    {
    }

    public final byte updateFrame()
    {
        return 0;
    }

    public final void draw(Graphics g, int cx, int cy)
    {
    }

    /**
     * A later registration replaces the earlier one, and dispose clears it again.
     */
    public final void cacheInstance()
    {
        // startBattle does nothing until an instance is registered, and update reads
        // instance.stats throughout.
        instance = this;
    }

    /**
     * Builds the enemy list from this instance's stats, so it runs on the registered instance.
     * Each unit gets its listed level, a zero gauge, a recalculated stat block and full HP and MP
     * before setupUnits places it.
     */
    private Vector createEnemies()
    {
        Vector enemyIds = new Vector();
        Vector enemyLevels = new Vector();
        // stats[26..33] hold four (unit id, level) pairs. An id of -1 marks an empty pair, and an
        // empty list makes this return null.
        for (int i = 26; i <= 32; i += 2) {
            if (stats[i] != -1) {
                enemyIds.addElement(String.valueOf(stats[i]));
                enemyLevels.addElement(String.valueOf(stats[i + 1]));
            }
        }
        int count;
        if ((count = enemyIds.size()) == 0) {
            return null;
        }
        // With stats[25] == 0, a random 1..n of the listed enemies appear, drawn without repeats.
        // Otherwise every listed enemy appears in list order, because i stays 0 and each pick is
        // removed.
        if (stats[25] == 0) {
            count = GameUtil.random(count) + 1;
        }
        Vector v = new Vector();
        while (count-- > 0) {
            int i = 0;
            if (stats[25] == 0) {
                // Example: with ids [7, 9, 4] left and random(3) returning 1, id 9 and its level
                // are taken, and the lists shrink to [7, 4].
                i = GameUtil.random(enemyIds.size());
            }
            int aId = Integer.parseInt((String)enemyIds.elementAt(i));
            int lv = Integer.parseInt((String)enemyLevels.elementAt(i));
            // Removing from both lists at the same index keeps each id paired with its level for
            // the next pick.
            enemyIds.removeElementAt(i);
            enemyLevels.removeElementAt(i);
            Actor ba;
            // stats[34] == 1 builds a fresh unit from its template. Any other value reuses the
            // world unit with that id.
            if (stats[34] == 1) {
                ba = GameWorld.createUnit(GameWorld.unitTemplates[aId],
                                        false);
            } else {
                ba = GameWorld.getActor(aId);
            }

            // A null unit is skipped without a replacement, so the result can be shorter than the
            // number of picks.
            if (ba != null) {
                v.addElement(ba);
                ba.setDirection((short)0);
                ba.setAction((short)5);
                ba.setLevel(lv, false);
                // stats[20] is the turn gauge that startSelection fills, and starting at 0 means
                // no enemy acts at once.
                ba.stats[20] = 0;

                ba.recalcStats();
                // HP and MP start full: after recalcStats, stats[1] takes max HP from stats[2] and
                // stats[3] takes stats[4].
                ba.stats[1] = ba.stats[2];
                ba.stats[3] = ba.stats[4];
                // Battle kind 3 sets flag 2048 on every enemy. applyAction then returns false for
                // attacks and damage skills aimed at it, so they land no hit.
                switch (instance.stats[24]) {
                case 3:
                    ba.setFlag(2048);
                default:
                    break;
                }
            }
        }

        return v;
    }

    /**
     * Converts the eight formation layouts into center points. row keeps counting across both
     * loops, so rows 0..3 of side 0 come from layouts 262144..262147 and rows 0..3 of side 1 from
     * 262148..262151.
     */
    public static short[][][] buildSpawnTable()
    {
        short[][][] table
        = new short[2][2 * 2][2 * 4];

        int row = 0;
        for (int i = 0; i < table[0].length; i++) {
            int[][] layout = UiManager.getLayout(row + 262144);
            for(int j = 0; j < layout.length; j++) {
                // Each point is the center of a layout box, its left edge plus half its width.
                // With the entry {_, 40, 100, 20, 30} the point becomes (50, 115). Index j << 1 is
                // 2j, so point j sits at 2j and 2j + 1.
                table[0][i][(j << 1)] = (short)(layout[j][1] + layout[j][3] / 2);
                table[0][i][(j << 1) + 1] = (short)(layout[j][2] + layout[j][4] / 2);
            }
            row++;
        }

        for (int i = 0; i < table[1].length; i++) {
            int[][] layout = UiManager.getLayout(row + 262144);
            for(int j = 0; j < layout.length; j++) {
                table[1][i][(j << 1)] = (short)(layout[j][1] + layout[j][3] / 2);
                table[1][i][(j << 1) + 1] = (short)(layout[j][2] + layout[j][4] / 2);
            }
            row++;
        }

        return table;
    }

    /**
     * Counts the units on each side that have neither flag 512 nor flag 256, and reports whether
     * the battle is decided.
     */
    private static boolean checkBattleEnd()
    {
        int standingHeroes = 0, standingEnemies = 0;

        for (int row = 0; row < playerUnits.length; row++) {
            Actor actor = playerUnits[row];
            if (actor.hasFlag(512)
                || actor.hasFlag(256)) {
                continue;
            }
            standingHeroes++;
        }

        for (int row = 0; row < enemyUnits.length; row++) {
            Actor actor = enemyUnits[row];
            if (actor.hasFlag(512)
                || actor.hasFlag(256)) {
                continue;
            }
            standingEnemies++;
        }

        // Only this method sets battleOver, and only startBattle clears it.
        if (standingHeroes == 0 || standingEnemies == 0) {
            battleOver = true;
        }

        // Heroes are checked first, so when both sides are down in the same check the result is a
        // loss, 101.
        if (standingHeroes == 0) {
            battleResult = 101;
        } else if (standingEnemies == 0) {
            battleResult = 102;
        } else {
            battleResult = 100;
        }

        if (battleResult == 100) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Resolves one hit of an attack (type 0) or a skill (type 1) on one target. It returns false
     * when the hit is avoided, which callers use to skip the hit effect; every other type does
     * nothing and returns true.
     */
    private static boolean applyAction(Actor source, Actor target, int[] action)
    {
        int index = action[0];
        int extData = action[1];
        switch (index) {
        case 0:
            // Flag 2048 blocks attacks outright, before any dodge roll. Otherwise target.stats[10]
            // is the dodge chance passed to GameUtil.chance.
            if (target.hasFlag(2048)) {
                return false;
            } else if (GameUtil.chance(target.stats[10])) {
                target.addPopup(0, "闪避");
                return false;
            }
            // The attacker's stats[9] is the critical chance, and a critical doubles the attack
            // before defence applies: attack 50 becomes 100, and takeDamage then weighs it against
            // target.stats[6].
            short critRate = source.stats[9];
            int attack = source.stats[5];
            short defend = target.stats[6];
            int losed = 0;
            boolean isCritical = false;
            if (GameUtil.chance(critRate)) {
                attack <<= 1;
                isCritical = true;
            }
            // takeDamage returns the HP lost. A loss of zero shows no popup, and a critical shows
            // the loss inside its text popup instead of the numeric one.
            if ((losed = target.takeDamage(attack, defend)) != 0) {
                if (isCritical) {
                    target.addPopup(0, new StringBuffer().append("暴击").append(-1 * losed).toString());
                } else {
                    target.addPopup(-1 * losed, null);
                }
            }
            // A defeated target gets action 12 and a surviving one action 10, in both the attack
            // branch and the damage-skill branch.
            if (target.isDefeated())        {
                target.setAction((short)12);
            } else {
                target.setAction((short)10);
            }
            break;
        case 1: {
            short[] param = new short[12];
            short[] change = new short[12];
            int shape = action[2];
            short[] state = new short[2];
            // The skill's tables are copied into fresh arrays because applyEquipBonus adds bonuses
            // into them. Working on the shared GameDataLoader arrays would make the bonuses pile
            // up with each cast.
            System.arraycopy(GameDataLoader.skillStats[extData], 0, param, 0, 12);
            System.arraycopy(GameDataLoader.skillValues[extData], 0, change, 0, 12);
            System.arraycopy(GameDataLoader.skillPairs[extData], 0, state, 0, GameDataLoader.skillPairs[extData].length);
            applyEquipBonus(param, change, state, extData);

            // The target receives param[7] and the bonus-adjusted change before the status and
            // shape steps run.
            target.applyBonus(param[7], change);

            // state holds one (status id, sign) pair. Sign 1 adds the status with chance param[10]
            // and shows its name when addStatus accepts it. Sign -1 removes the status and shows a
            // prefixed name when removeStatus succeeds.
            for (int i = 0; i < state.length; i += 2) {
                if (state[i + 1] == 1) {
                    if (GameUtil.chance(param[10]) && target.addStatus(state[i])) {
                        target.addPopup(0, new StringBuffer().append("").append(GameDataLoader.statusNames[state[i]]).toString());
                    }
                } else if (state[i + 1] == -1) {
                    if (target.removeStatus(state[i])) {
                        target.addPopup(0, new StringBuffer().append("减").append(GameDataLoader.statusNames[state[i]]).toString());
                    }
                }
            }

            // The shape from action[2] also picks the effect. Modes 0, 1 and 4 apply change as
            // stat changes. Modes 5 and 6, which target fallen units, recalculate stats before
            // applying change. Modes 2 and 3 deal damage.
            switch (shape) {
            case 0:
            case 1:
            case 4:
                target.applyStats(change, true, true, true);
                break;
            case 5:
            case 6:
                target.recalcStats();
                target.applyStats(change, true, false, true);
                target.addPopup(0, "复活");
                break;
            case 2:
            case 3:
                // As with attacks, flag 2048 makes a damage skill miss, and the false return
                // suppresses its hit effect.
                if (target.hasFlag(2048)) return false;
                int losed2 = 0;
                boolean isCritical2 = false;
                // A negative change[1] is direct HP loss with no defence and no critical. A
                // positive change[1] adds to physical attack against stats[6]. Otherwise a
                // positive change[3] adds to magic attack (stats[7]) against stats[8]. If neither
                // is positive, zero attack goes to takeDamage.
                if (change[1] < 0) {
                    short delta = change[1];
                    if (delta == 0) {
                        delta = -1;
                    }
                    target.modifyHp(delta);
                    losed2 = -delta;
                } else {
                    int attack2;
                    short defend2;
                    attack2 = defend2 = 0;
                    if (change[1] > 0) {
                        attack2 = source.stats[5] + change[1];
                        defend2 = target.stats[6];
                    } else if (change[3] > 0) {
                        attack2 = source.stats[7] + change[3];
                        defend2 = target.stats[8];
                    }
                    // The critical roll uses the caster's stats[9] for both physical and magic
                    // skill damage, and doubles attack2 just as in the attack case.
                    short  critRate2 = source.stats[9];
                    if (GameUtil.chance(critRate2)) {
                        attack2 <<= 1;
                        isCritical2 = true;
                    }
                    losed2 = target.takeDamage(attack2, defend2);
                }

                if (losed2 != 0) {
                    if (isCritical2) {
                        target.addPopup(0, new StringBuffer().append("暴击").append(-1 * losed2).toString());
                    } else {
                        target.addPopup(-1 * losed2, null);
                    }
                }
                if (target.isDefeated())        {
                    target.setAction((short)12);
                } else {
                    target.setAction((short)10);
                }
                break;
            default:
                break;
            }
            break;
        }
        default:
            break;
        }
        return true;
    }

    /**
     * Adds each bonusTable entry whose item type matches the type of index. An entry {item, field,
     * amount} adds amount to attr[field] in table 0, to mod[field] in table 1, and to ids[field]
     * in table 2 unless ids is empty. Tables past 2 are ignored.
     */
    public static int applyEquipBonus(short[] attr, short[] mod, short[] ids,
                                      int index)
    {
        // Tables are scanned in order, and table-1 matches skip the -2 assignment. So the result
        // is -1 with no match, -2 if any table-2 entry matched, else the field of the last
        // matching table-1 entry, else -2 for a table-0 match.
        int onDirect = -1;
        for (int i = 0; i < GameWorld.bonusTable.length; i++) {
            for (int j = 0; j < GameWorld.bonusTable[i].length; j++) {
                if (GameItem.typeOf(GameWorld.bonusTable[i][j][0]) == GameItem.typeOf(index)) {
                    switch(i) {
                    case 0:
                        attr[GameWorld.bonusTable[i][j][1]] += GameWorld.bonusTable[i][j][2];
                        break;
                    case 1:
                        mod[GameWorld.bonusTable[i][j][1]] += GameWorld.bonusTable[i][j][2];
                        onDirect = GameWorld.bonusTable[i][j][1];
                        continue;
                    case 2:
                        if (ids.length != 0) {
                            ids[GameWorld.bonusTable[i][j][1]] += GameWorld.bonusTable[i][j][2];
                        }
                        break;
                    default:
                        continue;
                    }
                    onDirect = -2;
                }
            }
        }

        return onDirect;
    }

    /**
     * Applies one item to one target through Hero.useItem, then sets action 12 if that leaves the
     * target defeated, or 6 otherwise. The returned flag tells playActionEffects whether to show
     * the hit effect.
     */
    private static boolean useItem(Actor target, int[] action, int count)
    {
        int extData = action[1];

        boolean isConsume = true;
        // Shapes 2 and 3 target the other side; for those, useItem is told not to consume.
        if (action[2] == 2 || action[2] == 3) {
            isConsume = false;
        }
        // The item lands on target; playActionEffects passes each target here, using up count
        // items.
        boolean effect = Hero.useItem(target, extData, count, isConsume);

        if (target.isDefeated()) {
            target.setAction((short)12);
        } else {
            target.setAction((short)6);
        }

        return effect;
    }

    private static UnitAction createEffect(Actor source, int[] action, Actor target)
    {
        short index;
        if ((index = GameWorld.effectSet) == -1) {
            return null;
        }

        // With no target, the cast effect id from action[3] plays on the source; with a target,
        // the hit effect id from action[4] plays on that target. An id of -1, or an effectSet
        // of -1, means no effect.
        int i = -1;
        Actor act = null;
        if (target == null) {
            i = action[3];
            act = source;
        } else {
            i = action[4];
            act = target;
        }

        if (i == -1) {
            return null;
        } else {
            // The effect is placed at the unit's props[8], props[9] and given its props[4], so it
            // appears where the unit stands at that moment.
            return act.spawnEffect(index, (short)i, act.props[8], act.props[9],
                                0, 0, false, (byte)1, act.props[4]);
        }
    }

    /**
     * Switches state, running exit work for the state left and entry work for the one entered.
     * Zeroing stateTimers[0] first means the next update, which increments before dispatching,
     * sees 1, the value that state 0 and item use in state 6 test for.
     */
    private static final void setState(byte type)
    {
        stateTimers[0] = 0;
        previousState = state;

        // Only leaving state 6 drops the finished hero action and its targets. Entry to states 4
        // and 6 reads actionData, so it must survive the banner (state 9) that often comes before
        // them.
        switch(previousState) {
        case 6: {
            actionData = null;
            candidateIndex = 0;
            currentTarget = null;
            candidates.removeAllElements();
            break;
        }
        default:
            break;
        }

        nextState = type;

        switch(type) {
        case 0: {
            GameWorld.startFade(-1, 15);
            break;
        }
        // Entering state 1 puts every unit into action 5 and empties finishedUnits, so readiness
        // is collected afresh.
        case 1: {
            if (finishedUnits == null) {
                 finishedUnits = new Vector();
            }
            finishedUnits.removeAllElements();
            for (int i = 0; i < allUnits.length; i++) {
                Actor actor = allUnits[i];
                actor.setAction((short)5);
            }
            break;
        }
        // The enemy at selectedIndex goes into action 6 while chooseEnemyAction picks its move on
        // the next update.
        case 3: {
            targetMode = -1;
            actionData = null;
            enemyUnits[selectedIndex].setAction((short)6);
            break;
        }
        case 4: {
            currentAction = null;
            nextAction = null;
            Actor source = enemyUnits[selectedIndex];
            currentAction = createEffect(source, actionData, null);
            // For an attack the motion in actionData[5] is the action type; for a skill it is one
            // more, so a skill with motion 0 plays action type 1. Both start action 9.
            if (actionData[0] == 0) {
                source.actionType = (byte)actionData[5];
                source.setAction((short)9);
            } else if (actionData[0] == 1){
                source.actionType = (byte)(actionData[5] + 1);
                source.setAction((short)9);
            }
            break;
        }
        case 5: {
            setChoicePhase(0);
            UiManager.setCommandHero((Hero)playerUnits[selectedIndex]);
            UiManager.pushState(120);
            break;
        }
        case 6: {
            currentAction = null;
            nextAction = null;
            Actor source = playerUnits[selectedIndex];
            currentAction = createEffect(source, actionData, null);
            // For a single-target attack the hero's destination is the foe's position shifted 15
            // px right: a foe at (40, 120) gives (55, 120).
            if (actionData[0] == 0) {
                if (targetMode == 2 && currentTarget != null) {
                    ((Hero)source).targetX = currentTarget.props[8] + 15;
                    ((Hero)source).targetY = currentTarget.props[9];
                }
                source.actionType = (byte)actionData[5];
                source.setAction((short)9);
            } else if (actionData[0] == 1) {
                // A skill cast by a side hero of a three-hero party moves it to hero 1's spot when
                // hero 1 lacks flag 256. In a two-hero party the caster heads for the midpoint, so
                // heroes at x 60 and 100 give x 80.
                if (playerUnits.length == 3 && (Hero)source != playerUnits[1]
                        && !playerUnits[1].hasFlag(256)) {
                    swapPending = true;
                    ((Hero)source).targetX = playerUnits[1].props[8];
                    ((Hero)source).targetY = playerUnits[1].props[9];
                }
                if (playerUnits.length == 2) {
                    swapPending = false;
                    ((Hero)source).targetX = (playerUnits[1].props[8] + playerUnits[0].props[8])/2;
                    ((Hero)source).targetY = (playerUnits[1].props[9] + playerUnits[0].props[9])/2;
                }
                source.actionType = (byte)(actionData[5] + 1);
                source.setAction((short)9);
            }
            break;
        }
        case 7: {
            buildResults();
            break;
        }
        case 8: {
            GameWorld.startFade(1, 15);
            break;
        }
    	default:
    	    break;
        }

        state = nextState;
    }

    public static final void setStageIndex(int index)
    {
        // Must follow startBattle, which resets stageIndex to -1.
        stageIndex = index;
    }

    /**
     * Fills playerUnits, enemyUnits and allUnits and puts each unit on the formation point for its
     * side's unit count, heroes first.
     */
    private static int[] setupUnits()
    {
        Vector animSets = new Vector();
        int heroIndex = 0;
        Vector units = new Vector();
        for (int i = 0; i < GameWorld.partySize; i++) {
            Hero ba;
            if ((ba = (Hero)GameWorld.getActor(GameWorld.partyIds[i])) != null
                && ba.hasFlag(8)) {
                units.addElement(ba);
                ba.prepareForBattle();
                ba.setDirection((short)0);
                ba.setAction((short)5);
                ba.stats[20] = 0;
                ba.props[6] = ba.stats[23];
                // Battle kind 2 sets flag 2048 on every hero, so attacks and damage skills aimed
                // at heroes land no hit; endBattle clears the flag afterwards.
                switch (instance.stats[24]) {
                case 2:
                    ba.setFlag(2048);
                default:
                    break;
                }
            }
        }
        playerUnits = null;
        playerUnits = new Actor[units.size()];
        int slot = 0;
        for (int i = 0; i < units.size(); i++) {
            Actor ba;
            ba = (Actor)units.elementAt(i);
            // slot is incremented twice per unit, so unit k takes x from index 2k and y from index
            // 2k + 1 of the formation for units.size() units.
            ba.setPosition(spawnTable[0][units.size() - 1][slot++], spawnTable[0][units.size() - 1][slot++]);
            playerUnits[heroIndex++] = ba;
        }

        for (int i = 0; i < playerUnits.length; i++) {
            String aId = String.valueOf(((Hero)playerUnits[i]).props[17]);
            if (!animSets.contains(aId)) {
                animSets.addElement(aId);
            }
        }

        int enemyIndex = 0;
        // createEnemies runs on the registered instance, so its stats decide the enemy list. Each
        // enemy is placed on the side-1 row for the enemy count.
        units = instance.createEnemies();
        enemyUnits = null;
        enemyUnits = new Actor[units.size()];
        slot = 0;
        for (int i = 0; i < units.size(); i++) {
            Actor ba;
            ba = (Actor)units.elementAt(i);
            ba.setPosition(spawnTable[1][units.size() - 1][slot++], spawnTable[1][units.size() - 1][slot++]);
            enemyUnits[enemyIndex++] = ba;
        }
        for (int i = 0; i < enemyUnits.length; i++) {
            String aId = String.valueOf(enemyUnits[i].props[6]);
            if (!animSets.contains(aId)) {
                animSets.addElement(aId);
            }
        }

        // Enemies come first in allUnits, so drawUnits paints enemies before heroes and the heroes
        // appear on top.
        int unitIndex = 0;
        allUnits = new Actor[playerUnits.length + enemyUnits.length];
        for (int i = 0; i < enemyUnits.length; i++) {
            allUnits[unitIndex++] = enemyUnits[i];
        }
        for (int i = 0; i < playerUnits.length; i++) {
            allUnits[unitIndex++] = playerUnits[i];
        }

        // The result lists each distinct hero props[17] and enemy props[6] value once, in first-seen
        // order. Duplicates are filtered through their string forms.
        int[] res = new int[animSets.size()];
        for (int i = 0; i < animSets.size(); i++) {
            res[i] = Integer.parseInt((String)animSets.elementAt(i));
        }
        return res;
    }

    private static void updateUnits()
    {
        // Only units with flag 8 move and animate.
        for (int i = 0; i < allUnits.length; i++) {
            Actor actor = allUnits[i];
            if (actor.hasFlag(8)) {
                actor.updateMotion();
                actor.updateFrame();
            }
        }
    }

    private static void drawScene(Graphics g)
    {
        int vx = GameWorld.viewPos[0];
        int vy = GameWorld.viewPos[1];

        drawBackground(g, vx, vy);

        // drawOrder 1 draws the world overlay under the units, and drawOrder 0 draws it over them.
        if (GameWorld.drawOrder == 1) {
            GameWorld.drawOverlay(g);
        }

        drawUnits(g, vx, vy);
        if (GameWorld.drawOrder == 0) {
            GameWorld.drawOverlay(g);
        }
    }

    private static void drawBackground(Graphics g, int vx, int vy)
    {
        GameWorld.fillBackground(g, 0);
        // With stats[23] == -1 there is no image; the world itself is drawn, offset by the
        // instance position minus (120, 160). An instance at (300, 400) with view (0, 0) draws the
        // world at (180, 240).
        if (instance.stats[23] == -1) {
            int mx = (vx + (instance.props[8] - 120));
            int my = (vy + (instance.props[9] - 160));
            GameWorld.instance.draw(g, mx, my, false);
            return;
        }
        g.drawImage(background, vx, vy, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawUnits(Graphics g, int vx, int vy)
    {
        for (int i = 0; i < allUnits.length; i++) {
            // Flag 16 decides drawing, separately from flag 8, which decides updating. Each unit
            // is drawn at its props[8], props[9] shifted by the view.
            if (allUnits[i].hasFlag(16)) {
                allUnits[i].draw(g, allUnits[i].props[8] + vx, allUnits[i].props[9] + vy);
            }
        }
    }

    public static void drawPointer(Graphics g, int x, int y, int id)
    {
        // bob the pointer up and down between -3 and 3
        stateTimers[3] += (stateTimers[4] > 0) ? 1 : -1;
        // With both counters at 0, the offset falls by 1 per call to -4, where the direction rises
        // to 1. It then climbs to 4, where the direction drops back, so the offset ranges from -4
        // to 4. Every call advances it.
        if (stateTimers[3] > 3) {
            stateTimers[4]--;
        } else if (stateTimers[3] < -3) {
            stateTimers[4]++;
        }
        // Pointer frames are numbered from 768, so id selects the pointer sprite.
        UiManager.drawFrame(g, id + 768,
                                           x, y + stateTimers[3]);
    }

    /**
     * Does nothing until cacheInstance has registered a controller. Otherwise it clears
     * battleOver, the stage index and every timer, including the pointer bob, and enters state 0,
     * which starts a fade.
     */
    public static void startBattle()
    {
        if (instance == null) return;

        battleOver = false;
        stageIndex = -1;
        for (int i = 0; i < stateTimers.length; i++) {
            stateTimers[i] = 0;
        }

        setState((byte)0);
    }

    /**
     * Drops the unit arrays, the registered instance, the backdrop and the turn data. startBattle
     * then stays a no-op until a new cacheInstance call.
     */
    public static void dispose()
    {
        allUnits = null;
        enemyUnits = null;
        playerUnits = null;
        instance = null;
        background = null;
        currentTarget = null;
        candidates.removeAllElements();
        candidateLabels.removeAllElements();
        currentAction = null;
        nextAction = null;
        actionData = null;
    }

    public static void update()
    {
        // Counts frames in the current state before dispatching, so a state's first update sees 1.
        stateTimers[0]++;

        switch (state) {
        case 0:
            // Setup runs once, on the first frame of state 0: backdrop id -2 picks one of
            // BFBack_0..2 at random, then setupUnits builds both sides. The state then waits for
            // the fade started by setState(0).
            if (stateTimers[0] == 1) {
                if (instance.stats[23] != -1) {
                    int id = instance.stats[23];
                    if (id == -2) id = GameUtil.random(3);
                    background = GameUtil.loadImage("BFBack_" + id);
                }
                setupUnits();
            }
            if (GameWorld.isFadeDone()) {
                setState((byte)1);
            }
            break;
    	case 1:
    	    waitForUnitsReady();
    		break;
    	case 2:
    	    startSelection();
    	    break;
    	case 3:
    	    chooseEnemyAction();
    	    break;
    	case 4:
    	    playEnemyAction();
    	    break;
    	case 5:
    	    updateTargetPhase();
    	    break;
    	case 6:
    	    playActionEffects();
    	    break;
        case 7: {
            updateUnits();
            // After a win with result pages, each press of input 20608 turns the page, and after
            // the last page the battle exits to state 8. Any other outcome exits on a timer
            // instead.
            if (battleResult == 102 && resultMessages.size() > 0) {
                if (InputHandler.isPressed(20608)) {
                    InputHandler.reset();
                    textIndex++;
                    textScroll = 0;
                    if (textIndex >= resultMessages.size()) {
                        setState((byte)8);
                        // After a win, once all pages have been read, the scene flag named by
                        // stats[35] is incremented unless stats[35] is -1.
                        if (instance.stats[35] != -1) {
                            GameWorld.sceneFlags[instance.stats[35]]++;
                        }
                    }
                }
            } else if (stateTimers[0]++ > 20) {
                setState((byte)8);
            }
            break;
        }
        case 8: {
            endBattle();
            break;
        }
        case 9: {
            // The banner (state 9) slides in, holds, slides out, then enters popupType. In phase 0
            // the title goes -20, 10, 40, 70, 100 and clamps to 102 on the 5th frame, the subtitle
            // reaches 136 on the 5th and popupOffsetZ reaches 45 on the 4th, so phase 1 starts
            // after 5 frames.
            switch (popupPhase) {
            case 0:
                popupTitleX += 30;
                if (popupTitleX > 102) {
                    popupTitleX = 102;
                }
                popupSubtitleX -= 30;
                if (popupSubtitleX < 136) {
                    popupSubtitleX = 136;
                }
                popupOffsetZ -= 60; if (popupOffsetZ < 45) {
                    popupOffsetZ = 45;
                }
                if (popupTitleX == 102
                    && popupSubtitleX == 136 && popupOffsetZ == 45) {
                    popupTimer = 10;
                    popupPhase = 1;
                }
                break;
            // Phase 1 holds for the 10 frames set at the end of phase 0.
            case 1:
                if (popupTimer > 0) {
                    popupTimer--;
                }
                if (popupTimer == 0) {
                    popupPhase = 2;
                }
                break;
            case 2:
                // Phase 2 needs 6 frames: the title goes from 102 toward 282 and clamps to 260 on
                // the 6th, the subtitle clamps to -20 on the 6th, and popupOffsetZ reaches -45 on
                // the 3rd.
                popupTitleX += 30;
                if (popupTitleX > 260) {
                    popupTitleX = 260;
                }
                popupSubtitleX -= 30;
                if (popupSubtitleX < -20) {
                    popupSubtitleX = -20;
                }
                popupOffsetZ -= 30;
                if (popupOffsetZ < -45) {
                    popupOffsetZ = -45;
                }
                if (popupTitleX == 260
                    && popupSubtitleX == -20 && popupOffsetZ == -45) {
                    popupPhase = 3;
                }
                break;
            // Phase 3 hands over to the state named by showPopup's type. setState does no exit
            // work when leaving 9, so the actionData chosen before the banner survives.
            case 3:
                setState(popupType);
                break;
            default:
                break;
            }
            break;
        }
        default:
            break;
        }

    	// Event codes from effects and units are polled only in states 2 to 7, after the state's
    	// own update.
    	if (state == 2 || state == 3
    	    || state == 4 || state == 5
    	    || state == 6 || state == 7) {
    	    try {
    	        processEvents();
    	    } catch (Exception e) {
    	        // event errors are ignored
    	    }
    	}
    }

    /**
     * Draws the current state. States 4 and 6 draw the units themselves instead of through
     * drawScene, so the acting unit can be moved within the draw order.
     */
    public static void paint(Graphics g)
    {
        switch (state) {
	        case 0:
	        	drawBackground(g, 0, 0);
	        	UiManager.drawHud(g);
	        	GameWorld.drawOverlay(g);
	            break;
	    	case 1:
	    	    UiManager.drawHud(g);
	    		break;
	    	case 2:
	    		drawScene(g);
	    	    UiManager.drawHud(g);
	    		break;
	    	case 3:
	    	    UiManager.drawHud(g);
	    		break;
	    	case 4:
	    		drawBackground(g, GameWorld.viewPos[0], GameWorld.viewPos[1]);
	    		if (GameWorld.drawOrder == 1) {
	    		    GameWorld.drawOverlay(g);
	    		}

	    		for (int i = 0; i < enemyUnits.length; i++) {
	    		    Actor actor = enemyUnits[i];
	    		    if (actor.hasFlag(16)) {
	                    // For an enemy attack, the attacker is left out here and drawn in the hero
	                    // loop below, after the hero it strikes. For a skill it is drawn 20 px
	                    // right of its own spot.
	                    if (selectedIndex == i) {
	                        if (actionData[0] == 0) {
	                            continue;
	                        } else if (actionData[0] == 1) {
                                actor.draw(g, actor.props[8] + 20, actor.props[9]);
                            }
	                    } else {
	    	                actor.draw(g, actor.props[8], actor.props[9]);
	                    }
	    		    }
	    		}

	    		for (int i = 0; i < playerUnits.length; i++) {
	    		    Actor actor = playerUnits[i];
	    		    if (actor.hasFlag(16)) {
	    			    actor.draw(g, actor.props[8], actor.props[9]);
	                    // In mode 2 the attacker is drawn at the position of the hero at
	                    // selectedTarget, and in mode 3 at every hero that stands and has flag 8.
	                    // Each time it is drawn just after that hero, so it is painted over it.
	                    if (actionData[0] == 0) {
	                        switch(targetMode) {
	                        case 2:
	                            if (selectedTarget == i) {
	                                enemyUnits[selectedIndex].draw(g, actor.props[8], actor.props[9]);
	                            }
	                            break;
	                        case 3:
	                            if (!actor.hasFlag(512)
	                                && !actor.hasFlag(256)
	                                && actor.hasFlag(8)) {
	                                enemyUnits[selectedIndex].draw(g, actor.props[8], actor.props[9]);
	                            }
	                            break;
	                        default:
	                            break;
	                        }
	                    }
	    		    }
	    		}

	    		if (GameWorld.drawOrder == 0) {
    		        GameWorld.drawOverlay(g);
    		    }
	    	    UiManager.drawHud(g);
	    	    break;
	    	case 5:
	    	    drawScene(g);
	    	    UiManager.drawHud(g);
	    	    // Phase 0 paints the command menu over the scene; phase 1 only clears
	    	    // commandMenuVisible.
	    	    if (choicePhase == 0) {
	    	        UiManager.paint(g);
	    	        break;
	    	    }
	    	    if (choicePhase == 1) {
	    	        commandMenuVisible = false;
	    	    }
	    	    break;
	    	case 6:
	            drawBackground(g, GameWorld.viewPos[0], GameWorld.viewPos[1]);

	            if (GameWorld.drawOrder == 1) {
	                GameWorld.drawOverlay(g);
	            }
	            for (int i = 0; i < enemyUnits.length; i++) {
	                Actor actor = enemyUnits[i];
	                if (actor.hasFlag(16)) {
	                    actor.draw(g, actor.props[8], actor.props[9]);

	                    // A hero's attack mirrors the enemy case. In mode 2 the attacker is drawn,
	                    // at its own position, after the enemy at selectedTarget, and in mode 3 at
	                    // every standing enemy with flag 8.
	                    if (actionData[0] == 0) {
	                        switch(targetMode) {
	                        case 2:
	                            if (selectedTarget == i) {
	                                playerUnits[selectedIndex].draw(g, playerUnits[selectedIndex].props[8], playerUnits[selectedIndex].props[9]);
	                            }
	                            break;
	                        case 3:
	                            if (!actor.hasFlag(512)
	                                && !actor.hasFlag(256)
	                                && actor.hasFlag(8)) {
	                                playerUnits[selectedIndex].draw(g, actor.props[8], actor.props[9]);
	                            }
	                            break;
	                        default:
	                            break;
	                        }
	                    }
	                }
	            }

	            // Both party loops skip the attacking hero, who was drawn in the enemy loop above;
	            // heroes using skills or items are drawn in place.
	            if (formationDirty && playerUnits.length == 3) {
                    // draw the middle unit first so the outer ones overlap it
                    int[] playerRender = { 1, 0, 2 };
                    for (int i = 0; i < playerRender.length; i++) {
                        Actor actor = playerUnits[playerRender[i]];
                        if (actor.hasFlag(16)) {
                            if (selectedIndex == playerRender[i]) {
                                if (actionData[0] == 0) {
                                    continue;
                                }
                            }
                            actor.draw(g, actor.props[8], actor.props[9]);
                        }
                    }
                    formationDirty = false;
                } else {
                    for (int i = 0; i < playerUnits.length; i++) {
                        Actor actor = playerUnits[i];
                        if (actor.hasFlag(16)) {
                            if (selectedIndex == i) {
                                if (actionData[0] == 0) {
                                    continue;
                                }
                            }
                            actor.draw(g, actor.props[8], actor.props[9]);
                        }
                    }
                }

	            if (GameWorld.drawOrder == 0) {
                    GameWorld.drawOverlay(g);
                }

	            UiManager.drawHud(g);
				break;
    		case 7:
    		    drawBackground(g, 0, 0);
    		    UiManager.drawHud(g);
    		    // The win, loss and flee screens dim the backdrop and HUD, then draw the units
    		    // over the dimmed layer.
    		    GameUtil.fillAlphaRect(g, 0, 0,
    		                          240, 320, 0x80000000);
    		    drawUnits(g, 0, 0);
    		    switch (battleResult) {
    		    case 101:
                    g.setColor(0xffffff);
                    UiManager.drawDialog(g,
                                      "战斗失败", null, null);
    		        break;
    		    case 102:
                    // Only the page at textIndex is drawn. The value sx returned by
                    // drawWrappedTextInRect is compared with the box height pos[4] below to decide
                    // the scrolling.
                    if (resultMessages.size() > 0 && textIndex < resultMessages.size()) {
                        String fr = (String)resultMessages.elementAt(textIndex);
                        int[] pos = UiManager.getTextLayout(
                                196611)[0];
                        UiManager.drawScreenFrame(g, 196611);
                        g.setColor(0xffffff);
                        int sx = UiManager.drawWrappedTextInRect(
                                g,
                                fr,
                                textScroll + 3,
                                pos,
                                Graphics.TOP | Graphics.HCENTER);

                        // Text taller than the box (pos[4]) scrolls up 3 px per frame. Once it
                        // has fully left, it restarts at the box height.
                        if (sx > pos[4]) {
                            textScroll -= 3;
                        }

                        if (-textScroll > sx) {
                            textScroll = pos[4];
                        }
                    }
    		        break;
    		    case 103:
                    g.setColor(0xffffff);
                    UiManager.drawDialog(g,
                                      "逃跑成功", null, null);

                    break;
    		    default:
    		        break;
    		    }
    			break;
    		case 8: {
    		    drawBackground(g, 0, 0);
                UiManager.drawHud(g);
                GameWorld.drawOverlay(g);
                break;
            }
            case 9: {
                drawScene(g);
                UiManager.drawHud(g);
                // The banner is three fills around layout 131332: an outer band 42 px taller than
                // the layout box, a panel inset by 1 px, and a strip 14 px taller than the box in
                // its middle that holds the text.
                int[][] rsu = UiManager.getLayout(131332);
                UiManager.fillRect(g,
                                    rsu[0][1], rsu[0][2] - 21, rsu[0][3], rsu[0][4] + 42, 12110562);
                UiManager.fillRect(g,
                                    rsu[0][1] + 1, rsu[0][2] - 20, rsu[0][3] - 2, rsu[0][4] + 40, 1321285);
                UiManager.fillRect(g,
                                    rsu[0][1] + 1, rsu[0][2] - 7, rsu[0][3] - 2, rsu[0][4] + 14, 0);
                Font opf = g.getFont();
                g.setFont(UiFonts.normalFont);
                // Title and subtitle share one y. The title is anchored at its bottom and the
                // subtitle at its top, so they stack above and below that line while popupTitleX
                // and popupSubtitleX slide them across. The previous font is restored afterwards.
                GameUtil.drawOutlinedText(g, popupTitle,
                                   popupTitleX, rsu[0][2] + rsu[0][4] / 2 - 7, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFF00, 0);
                GameUtil.drawOutlinedText(g, popupSubtitle, popupSubtitleX,
                                   rsu[0][2] + rsu[0][4] / 2 - 7, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0);
                g.setFont(opf);
                break;
            }
    		default:
    			break;
        }

    	if (state == 2 && stateTimers[2] > 0) {
    	    stateTimers[2]--;
    	    g.setColor(0xffffff);
            UiManager.drawDialog(g,
                                "逃跑失败", null, null);
    	}
    }

    /**
     * Keeps units animating until each one reports isReady once. The contains check stops a unit
     * from counting twice, and state 2 begins when finishedUnits holds as many entries as
     * allUnits.
     */
    private static void waitForUnitsReady()
    {
        for (int i = 0; i < allUnits.length; i++) {
            Actor actor = allUnits[i];
            if (actor.hasFlag(8)) {
                actor.updateMotion();
                actor.updateFrame();
                if (actor.isReady() && !finishedUnits.contains(actor)) {
                    finishedUnits.addElement(actor);
                }
            }
        }

        if (finishedUnits.size() == allUnits.length) {
            setState((byte)2);
        }
    }



    private static void showPopup(String mainTitle,
                          String subTitle,
                          byte type)
    {
    	// The start positions put the title at the left and the subtitle at the right so that both
    	// slide in. The caller then enters state 9 to run the animation.
    	popupTitleX = -20;
        popupSubtitleX = 260;
        popupOffsetZ = 285;
        popupPhase = 0;

        popupTitle = mainTitle;
        popupSubtitle = subTitle;

        popupType = type;
    }

    /**
     * Runs one gauge tick. After the five-frame pause, each standing unit adds its stats[0] to its
     * gauge stats[20], and the first to reach 300 takes the turn with its gauge reset to 0. For
     * example, stats[0] = 12 needs 25 ticks.
     */
    private static void startSelection()
    {
            // When instance.checkDone(true) returns true, the whole tick is skipped.
            if (instance.checkDone(true)) return;

        if (stateTimers[1] > 0) stateTimers[1]--;

        // Heroes are scanned before enemies, so on a tie a hero acts first and the enemies are not
        // advanced that frame.
        for (int i = 0; i < playerUnits.length; i++) {
            Actor actor = playerUnits[i];
            if (actor.hasFlag(8)) {
                actor.updateMotion();
                actor.updateFrame();
                if (!actor.hasFlag(512)
                    && !actor.hasFlag(256)) {
                    // units act once their gauge reaches 300
                    if (stateTimers[1] == 0 && !battleOver) {
                        // Overshoot is dropped: a gauge at 295 with speed 12 reaches 307 and
                        // restarts from 0, not 7.
                        actor.stats[20] += actor.stats[0];
                        if (actor.stats[20] >= 300) {
                            actor.stats[20] = 0;
                            selectedIndex = i;
                            actor.setAction((short)6);
                            setState((byte)5);
                            return;
                        }
                    }
                    // Status and effect timers tick only when the unit has not just taken the
                    // turn.
                    actor.tickStatus();
                    actor.tickEffects();
                }
            }
        }
        // The end check runs after each side's pass, so a battle decided mid-frame ends before the
        // other side ticks.
        if (checkBattleEnd()) {
            setState((byte)7);
            return;
        }

        for (int i = 0; i < enemyUnits.length; i++) {
            Actor actor = enemyUnits[i];
            if (actor.hasFlag(8)) {
                actor.updateMotion();
                actor.updateFrame();
                if (!actor.hasFlag(512)
                    && !actor.hasFlag(256)) {
                    if (stateTimers[1] == 0 && !battleOver) {
                        actor.stats[20] += actor.stats[0];
                        if (actor.stats[20] >= 300) {
                            actor.stats[20] = 0;
                            selectedIndex = i;
                            actor.setAction((short)6);
                            setState((byte)3);
                            return;
                        }
                    }
                    actor.tickStatus();
                    actor.tickEffects();
                }
            }
        }
        if (checkBattleEnd()) {
            setState((byte)7);
        }
    }

    /**
     * Asks the enemy at selectedIndex for its choice and routes it. An attack goes straight to
     * state 4, a skill shows the banner before state 4, a defend shows the banner and returns to
     * the gauges, and a null choice returns to the gauges at once. Any other type stays in state
     * 3, so chooseAction is asked again next frame.
     */
    private static void chooseEnemyAction()
    {
        Actor actor = enemyUnits[selectedIndex];
        actionData = ((AttackActor)actor).chooseAction();
        if (actionData != null) {
            switch (actionData[0]) {
            case 0:
            case 1:

                // Candidates come from the enemy's point of view: modes 0 and 1 take standing
                // enemies with flag 8, modes 2 and 3 standing heroes with flag 8, and mode 4 the
                // enemy itself.
                targetMode = actionData[2];
                candidates.removeAllElements();
                candidateLabels.removeAllElements();
                switch(targetMode) {
                case 0:
                case 1:
                    for (int i = 0; i < enemyUnits.length; i++) {
                        Actor target = enemyUnits[i];
                        if (target.hasFlag(512)
                            || target.hasFlag(256)
                            || !target.hasFlag(8)) continue;
                        candidates.addElement(target);
                        candidateLabels.addElement(String.valueOf(i));
                    }
                    break;
                case 2:
                case 3:
                    for (int i = 0; i < playerUnits.length; i++) {
                        Actor target = playerUnits[i];
                        if (target.hasFlag(512)
                            || target.hasFlag(256)
                            || !target.hasFlag(8)) continue;
                        candidates.addElement(target);
                        candidateLabels.addElement(String.valueOf(i));
                    }
                    break;
                case 4:
                    candidates.addElement(actor);
                    candidateLabels.addElement(String.valueOf(selectedIndex));
                    break;
                case 5:
                case 6:
                    // revival targets: fallen allies, else living ones
                    for (int i = 0; i < enemyUnits.length; i++) {
                        Actor target = enemyUnits[i];
                        if (target.hasFlag(512) || target.hasFlag(256)) {
                            candidates.addElement(target);
                            candidateLabels.addElement(String.valueOf(i));
                        }
                    }
                    if (candidates.size() == 0) {
                        for (int i = 0; i < enemyUnits.length; i++) {
                            Actor target = enemyUnits[i];
                            if (target.hasFlag(512)
                                || target.hasFlag(256)
                                || !target.hasFlag(8)) continue;
                            candidates.addElement(target);
                            candidateLabels.addElement(String.valueOf(i));
                        }
                    }
                    break;
                default:
                    break;
                }

                // Single-target modes pick a random candidate: with three candidates, random(3) =
                // 2 picks the third, and selectedTarget becomes its stored index. Area modes keep
                // selectedTarget at -1 and hit all candidates.
                candidateIndex = 0;
                selectedTarget = -1;
                currentTarget = null;
                switch(targetMode) {
                case 0:
                case 2:
                case 4:
                case 5:
                     candidateIndex = GameUtil.random(candidates.size());
                     selectedTarget = Integer.parseInt((String)candidateLabels.elementAt(candidateIndex));
                     currentTarget = (Actor)candidates.elementAt(candidateIndex);
                     break;
                default:
                    break;
                }


                switch (actionData[0]) {
                case 0:
                    setState((byte)4);
                    return;
                case 1:
                {
                    // The banner subtitle is the first text entry of the skill in actionData[1].
                    String btl = GameDataLoader.skillTexts[actionData[1]][0];
                    if (actor instanceof AttackActor) {
                        showPopup(((AttackActor)actor).getName(), btl, (byte)4);
                    }
                    setState((byte)9);
                    return;
                }
                default:
                    return;
                }
            case 3: {
                actor.setAction((short)11);
                actor.removeStatMods((short)0, (short)6);
                // The guard animation uses half of stats[6]. For example defence 40 gives 20.
                actor.addStatMod((short)0, (short)6, (short)((actor.stats[6] * 50)/100), (short)100, false);
                showPopup(actor.getDisplayName(), "防御",
                                    (byte)2);
                break;
            }
            default:
                return;
            }
            setState((byte)9);
            return;
        }

        setState((byte)2);
    }

    /**
     * Plays the enemy's chosen action and waits for it to settle, then returns to the gauges after
     * a five-frame pause.
     */
    private static void playEnemyAction()
    {
        updateUnits();
        Actor actor = enemyUnits[selectedIndex];
        boolean active;
        boolean cast;

        // The action lands when the cast effect reaches its hit frame, or when the attacker itself
        // can act and reports its ready flag.
        active = currentAction != null && currentAction.isActive() && currentAction.isHitFrame();
        cast = actor.canAct() && actor.isReadyFlag();
        if (active || cast) {
            switch(targetMode) {
            case 0:
            case 2:
            case 4:
            case 5:
                // When canUseSkill(2) is false, the hit effect and hit reaction still play but
                // applyAction is skipped, so no damage or status is dealt.
                if (actor.canUseSkill(2)) {
                    if (applyAction(actor, currentTarget, actionData)) {
                        nextAction = createEffect(actor, actionData, currentTarget);
                    }
                } else {
                    nextAction = createEffect(actor, actionData, currentTarget);
                    if (currentTarget instanceof Hero) {
                        currentTarget.setAction((short)10);
                    } else if (currentTarget instanceof AttackActor) {
                        currentTarget.setAction((short)10);
                    }
                }
                break;
            // Area modes apply the action to every candidate in order, and each successful hit
            // replaces nextAction.
            case 1:
            case 3:
            case 6:
                if (actor.canUseSkill(2)) {
                    for (int i = 0; i < candidates.size(); i++) {
                        Actor target = (Actor)candidates.elementAt(i);
                        if (applyAction(actor, target, actionData)) {
                            nextAction = createEffect(actor, actionData, target);
                        }
                    }
                } else {
                    for (int i = 0; i < candidates.size(); i++) {
                        Actor target = (Actor)candidates.elementAt(i);
                        nextAction = createEffect(actor, actionData, target);
                        if (target instanceof Hero) {
                            target.setAction((short)10);
                        } else if (target instanceof AttackActor) {
                            target.setAction((short)10);
                        }
                    }
                }
                break;
            default:
                break;
            }
        }

        // The turn ends only when no standing hero has a buff still running and the attacker
        // reports isReady; the cost is paid at that point.
        boolean pending = true;
        for (int i = 0; i < playerUnits.length; i++) {
            Hero ba;
            if ((ba = (Hero)playerUnits[i]) == null
                || ba.hasFlag(256)
                || ba.hasFlag(512)) continue;

            for (int j = 0; j < ba.buffs.length; j++) {
                if (ba.buffs[j] != null && !ba.buffs[j].isFinished()) {
                    pending = false;
                    break;
                }
            }
        }

        if (pending && actor.isReady()) {
            stateTimers[1] = 5;
            payActionCost(actor, actionData);
            setState((byte)2);
        }
    }

    /**
     * Phase 0 clears old target marks, marks the acting hero and forgets any earlier command.
     * Phase 1 moves the mark to the targets: the first candidate in single modes, or every
     * candidate in area modes.
     */
    private static void setChoicePhase(int index)
    {
        switch(index) {
        case 0:
            clearTargetMarks();

            playerUnits[selectedIndex].selected = true;

            selectedTarget = -1;
            currentTarget = null;
            actionData = null;
            targetMode = -1;
            break;
        case 1:
            playerUnits[selectedIndex].selected = false;
            candidateIndex = 0;
            switch(targetMode) {
            case 0:
            case 2:
            case 4:
            case 5:
                selectedTarget = Integer.parseInt((String)candidateLabels.elementAt(candidateIndex));
                currentTarget = (Actor)candidates.elementAt(candidateIndex);
                currentTarget.selected = true;
                choicePhase = index;
                break;
            case 1:
            case 3:
            case 6:
                for (int i = 0; i < candidates.size(); i++) {
                    Actor actor = (Actor)candidates.elementAt(i);
                    actor.selected = true;
                }
                choicePhase = index;
                break;
            default:
                choicePhase = index;
                break;
            }
            return;
        default:
            break;
        }
        choicePhase = index;
    }

    private static void clearTargetMarks()
    {
        // Unmarks whatever targetMode last marked, so it must run before targetMode or candidates
        // change.
        switch(targetMode) {
        case 0:
        case 2:
        case 4:
        case 5:
            if (currentTarget != null) {
                currentTarget.selected = false;
            }
            break;
        case 1:
        case 3:
        case 6:
            for (int i = 0; i < candidates.size(); i++) {
                Actor actor = (Actor)candidates.elementAt(i);
                actor.selected = false;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Runs a hero turn. Phase 0 runs the command menu until UiManager.battleCommand is set, and
     * phase 1 lets the player pick targets and then confirm or cancel.
     */
    private static void updateTargetPhase()
    {
        updateUnits();
        switch(choicePhase) {
        case 0:
            UiManager.update();
            if (UiManager.battleCommand != null) {
                actionData = UiManager.battleCommand;
                switch (actionData[0]) {
                case 0:
                case 1:
                case 2:
                    targetMode = actionData[2];
                    candidates.removeAllElements();
                    candidateLabels.removeAllElements();
                    // Candidates come from the hero's point of view: modes 0 and 1 take standing
                    // heroes with flag 8, modes 2 and 3 standing enemies with flag 8, mode 4 the
                    // hero itself, and modes 5 and 6 only fallen heroes, with no fallback to
                    // living ones as the enemy side has.
                    switch(targetMode) {
                    case 0:
                    case 1:
                        for (int i = 0; i < playerUnits.length; i++) {
                            Actor target = playerUnits[i];
                            if (target.hasFlag(512)
                                || target.hasFlag(256)
                                || !target.hasFlag(8)) {
                                continue;
                            }
                            candidates.addElement(target);
                            candidateLabels.addElement(String.valueOf(i));
                        }
                        break;
                    case 2:
                    case 3:
                        for (int i = 0; i < enemyUnits.length; i++) {
                            Actor target = enemyUnits[i];
                            if (target.hasFlag(512)
                                || target.hasFlag(256)
                                || !target.hasFlag(8)) {
                                continue;
                            }
                            candidates.addElement(target);
                            candidateLabels.addElement(String.valueOf(i));
                        }
                        break;
                    case 4:
                        candidates.addElement(playerUnits[selectedIndex]);
                        candidateLabels.addElement(String.valueOf(selectedIndex));
                        break;
                    case 5:
                    case 6:
                        for (int i = 0; i < playerUnits.length; i++) {
                            Actor target = playerUnits[i];
                            if (target.hasFlag(512) || target.hasFlag(256)) {
                                candidates.addElement(target);
                                candidateLabels.addElement(String.valueOf(i));
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    setChoicePhase(1);
                    break;
                // Defend needs no target. It sets the same stats[6] guard as the enemy version, so
                // defence 30 adds 15, then unmarks the hero and shows the banner before returning
                // to the gauges.
                case 3: {
                    Actor actor = playerUnits[selectedIndex];
                    actor.removeStatMods((short)0, (short)6);
                    actor.addStatMod((short)0, (short)6, (short)(actor.stats[6]*50/100), (short)100, false);
                    actor.selected = false;
                    showPopup(actor.getDisplayName(), "防御",
                                        (byte)2);
                    setState((byte)9);
                    return;
                }
                // Fleeing is impossible in battle kinds 1, 2 and 3; in other kinds
                // GameUtil.chance(30) decides. Success records result 103 and the banner leads to
                // the results state 7, while failure leads back to the gauges.
                case 4:
                    if (instance.stats[24] != 2 && instance.stats[24] != 3
                        && instance.stats[24] != 1 && GameUtil.chance(30)) {
                        battleResult = 103;
                        showPopup(playerUnits[selectedIndex].getDisplayName(),
                                            "逃跑成功",
                                            (byte)7);
                        setState((byte)9);
                    } else {
                        setState((byte)2);
                        showPopup(playerUnits[selectedIndex].getDisplayName(),
                                            "逃跑失败",
                                            (byte)2);
                        setState((byte)9);
                    }
                    playerUnits[selectedIndex].selected = false;
                    return;
                default:
                    break;
                }

                return;
            }
        	break;
        case 1: {
            switch(targetMode) {
            case 0:
            case 2:
            case 4:
            case 5:
                // Inputs 2 and 1 step the cursor forward and back, unmarking the old target and
                // marking the new one. With three candidates, stepping forward from index 2 wraps
                // to 0, and stepping back from 0 wraps to 2.
                if (InputHandler.isPressed(2)) {
                    ((Actor)candidates.elementAt(candidateIndex)).selected = false;
                    candidateIndex++;
                    if (candidateIndex >= candidateLabels.size()) {
                        candidateIndex = 0;
                    }
                    selectedTarget = Integer.parseInt((String)candidateLabels.elementAt(candidateIndex));
                    currentTarget = (Actor)candidates.elementAt(candidateIndex);
                    currentTarget.selected = true;
                } else if (InputHandler.isPressed(1)) {
                    ((Actor)candidates.elementAt(candidateIndex)).selected = false;
                    candidateIndex--;
                    if (candidateIndex < 0) {
                        candidateIndex = candidateLabels.size() - 1;
                    }
                    selectedTarget = Integer.parseInt((String)candidateLabels.elementAt(candidateIndex));
                    currentTarget = (Actor)candidates.elementAt(candidateIndex);
                    currentTarget.selected = true;
                }
                break;
            case 1:
            case 3:
            case 6:
                // Area modes keep every candidate marked.
                for (int i = 0; i < candidates.size(); i++) {
                    Actor actor = (Actor)candidates.elementAt(i);
                    actor.selected = true;
                }
                break;
            default:
                break;
            }

            // Confirming with input 16384 clears the marks. An attack starts state 6 at once; a
            // skill or item first shows a banner naming it, which then enters state 6.
            if (InputHandler.isPressed(16384)) {
                clearTargetMarks();
                switch (actionData[0]) {
                case 0:
                    setState((byte)6);
                    return;
                case 1: {
                    // For skills, actionData[5] is the slot in the hero's skills array.
                    String skill = ((Hero)playerUnits[selectedIndex]).skills[actionData[5]].getName();
                    showPopup(playerUnits[selectedIndex].getDisplayName(),
                                        skill, (byte)6);
                    ((Hero)playerUnits[selectedIndex]).paused = true;
                    // If the hero has a castingSkill other than -1, that skill's level counter
                    // goes up by one on each confirmed cast.
                    if (((Hero)playerUnits[selectedIndex]).castingSkill != -1) {
                        ((Hero)playerUnits[selectedIndex]).skillLevels[((Hero)playerUnits[selectedIndex]).castingSkill]++;
                    }
                    break;
                }
                case 2: {
                    // The item name comes from the bag entry whose id string matches
                    // actionData[1].
                    String item = Hero.findItem(
                                    String.valueOf(actionData[1])).getName();
                    showPopup(playerUnits[selectedIndex].getDisplayName(),
                                        item, (byte)6);
                	break;
                }
                default:
                    return;
                }
                setState((byte)9);
                return;
            } else if (InputHandler.isPressed(40960)) {
                setChoicePhase(0);
                UiManager.closeMenu();
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Hero counterpart of playEnemyAction: attacks and skills land on the hit trigger, items are
     * used once, and the turn ends when the enemies' buffs are done.
     */
    private static void playActionEffects()
    {
        updateUnits();
        Actor actor;

        actor = playerUnits[selectedIndex];
        // Attacks and skills follow the same trigger and target rules as an enemy turn. A false
        // canUseSkill(2) still plays the effect and hit reaction without applying the action.
        switch (actionData[0]) {
        case 0:
        case 1:
        {
            boolean active = currentAction != null && currentAction.isActive()
                         && currentAction.isHitFrame();
            boolean cast = actor.canAct() && actor.isReadyFlag();
            if (active || cast) {
                switch(targetMode) {
                case 0:
                case 2:
                case 4:
                case 5:
                    if (actor.canUseSkill(2)) {
                        if (applyAction(actor, currentTarget, actionData)) {
                            nextAction = createEffect(actor, actionData, currentTarget);
                        }
                    } else {
                        nextAction = createEffect(actor, actionData, currentTarget);
                        if (currentTarget instanceof Hero) {
                            currentTarget.setAction((short)10);
                        } else if (currentTarget instanceof AttackActor) {
                            currentTarget.setAction((short)10);
                        }
                    }
                    break;
                case 1:
                case 3:
                case 6:
                    if (actor.canUseSkill(2)) {
                        for (int i = 0; i < candidates.size(); i++) {
                            Actor target = (Actor)candidates.elementAt(i);
                            if (applyAction(actor, target, actionData)) {
                                nextAction = createEffect(actor, actionData, target);
                            }
                        }
                    } else {
                        for (int i = 0; i < candidates.size(); i++) {
                            Actor target = (Actor)candidates.elementAt(i);
                            nextAction = createEffect(actor, actionData, target);
                            if (target instanceof Hero) {
                                target.setAction((short)10);
                            } else if (target instanceof AttackActor) {
                                target.setAction((short)10);
                            }
                        }
                    }
                    break;
                default:
                    break;
                }
            }
            break;
        }
        case 2: {
            // An item is used once, on the first frame of state 6. In area mode, useItem's count
            // is 1 only for the last candidate.
            if (stateTimers[0] == 1) {
                boolean effect = false;
                switch(targetMode) {
                case 0:
                case 2:
                case 4:
                case 5:
                    effect = useItem(currentTarget, actionData, 1);
                    if (effect) {
                        nextAction = createEffect(actor, actionData, currentTarget);
                    }
                    break;
                case 1:
                case 3:
                case 6:
                    for (int i = 0; i < candidates.size(); i++) {
                        Actor target = (Actor)candidates.elementAt(i);
                        effect = useItem(target, actionData, i == (candidates.size() - 1) ? 1 : 0);
                        if (effect) {
                            nextAction = createEffect(actor, actionData, target);
                        }
                    }
                    break;
                default:
                    break;
                }
            }
            break;
        }
        default:
            break;
        }

        // pending stays true only if no standing enemy has a buff whose isFinished reports it
        // still running.
        boolean pending = true;
        for (int i = 0; i < enemyUnits.length; i++) {
            AttackActor ba;
            if ((ba = (AttackActor)enemyUnits[i]) == null
                || ba.hasFlag(512)
                || ba.hasFlag(256)) {
                continue;
            }

            for (int j = 0; j < ba.buffs.length; j++) {
                if (ba.buffs[j] != null && !ba.buffs[j].isFinished()) {
                    pending = false;
                    break;
                }
            }
        }

        boolean finished = false;
        // Items finish once no living enemy has a running buff. Attacks and skills also wait for
        // awaitingInput, which is cleared here.
        if (actionData[0] != 0
            && actionData[0] != 1) {
            if (pending) {
                finished = true;
            }
        } else if (pending && actor.awaitingInput) {
            finished = true;
        }

        // On finishing, awaitingInput is cleared, the gauges pause for five frames and the skill
        // cost is paid, once per turn.
        if (finished) {
            actor.awaitingInput = false;
            stateTimers[1] = 5;
            payActionCost(actor, actionData);
            setState((byte)2);
        }
    }

    /**
     * Sets sceneFlags[8] to 1 for a win or 2 otherwise. On a win it also rolls drops, grants money
     * and experience, and builds the result pages.
     */
    private static void buildResults()
    {

        if (battleResult == 102) {
            GameWorld.sceneFlags[8] = 1;
        } else {
            GameWorld.sceneFlags[8] = 2;
        }

        if (battleResult == 102) {
            resultMessages.removeAllElements();
            itemLines.removeAllElements();
            expLines.removeAllElements();
            levelLines.removeAllElements();
            Vector items = new Vector();
            Vector nums = new Vector();
            int exp = 0, money = 0;
            // Experience adds up over every enemy. Money and drops come only from enemies whose
            // drop roll succeeds, with chance enemyStats[row][7] where row is props[14].
            for (int i = 0; i < enemyUnits.length; i++) {
                Actor actor = enemyUnits[i];
                exp += actor.stats[11];
                if (GameUtil.chance(
                        GameDataLoader.enemyStats[actor.props[14]][7])) {
                    money += actor.getDropValue();
                    // Column 8 gives an item created with kind 0 and put in the bag, and column 9
                    // one of kind 1 added to the consumables; -1 means none. Each kind-0 drop gets
                    // its own line with count 1.
                    short weapon = GameDataLoader.enemyStats[actor.props[14]][8];
                    if (weapon != -1) {
                        GameItem item = GameItem.create(0, weapon, -1);
                        Hero.addBagItem(item);
                        items.addElement(item.getName());
                        nums.addElement(String.valueOf(1));
                    }
                    short booty = GameDataLoader.enemyStats[actor.props[14]][9];
                    if (booty != -1) {
                        GameItem item = GameItem.create(1, booty, -1);

                        Hero.addConsumable(item);
                        // Consumables with the same name share one line whose count goes up, so
                        // two enemies dropping the same one give a single line ending X2.
                        if (!items.contains(item.getName())) {
                            items.addElement(item.getName());
                            nums.addElement(String.valueOf(1));
                        } else {
                            // The count is replaced by removing and inserting at the same index,
                            // which keeps nums aligned with items.
                            int index = items.indexOf(item.getName());
                            int count = Integer.parseInt((String)nums.elementAt(index)) + 1;
                            nums.removeElementAt(index);
                            nums.insertElementAt(String.valueOf(count), index);
                        }
                    }
                }
            }
            for (int i = 0; i < items.size(); i++) {
                itemLines.addElement(new StringBuffer().append("").append(items.elementAt(i)).append(" X").append(nums.elementAt(i)).toString());
            }
            // All the money goes to heroes[0].
            GameWorld.heroes[0].addGold(money);
            itemLines.addElement(new StringBuffer().append("得到金钱 ").append(money).toString());

            for (int i = 0; i < playerUnits.length; i++) {
                Hero ba = (Hero)playerUnits[i];

                // Every eligible hero receives the full experience total, not a share: enemies
                // worth 30 and 45 give 75 to each hero whose stats[16] is below 60. Heroes at 60
                // or above get the cap line instead.
                if (ba.stats[16] >= 60) {
                    expLines.addElement(new StringBuffer().append("[").append(ba.getName()).append("]")
                       .append("已到等级上限，无法获得经验！").toString());
                } else {
                    ba.stats[24] += exp;
                    expLines.addElement(new StringBuffer().append("[").append(ba.getName()).append("]").append("得经验").append(exp).toString());
                    int[] levelUp = ba.levelUp();
                    if (ba.skillLeveledUp && ba.paused) {
                        ba.skillLeveledUp = false;
                        ba.paused = false;
                    }

                    // A nonzero levelUp[0] is printed in the level-up line; 0 adds no line.
                    if (levelUp[0] != 0) {
                        levelLines.addElement(new StringBuffer().append("[").append(ba.getName()).append("]")
                           .append("升至").append(levelUp[0]).append("级").toString());
                    }
                }
            }

            // Pages are built in the fixed order items, experience, level-ups, skipping empty
            // lists, and every line gets a trailing '&'.
            textIndex = 0;
            if (itemLines.size() > 0) {
                String str = "";
                for (int i = 0; i < itemLines.size(); i++) {
                    str += new StringBuffer().append((String)itemLines.elementAt(i)).append("&").toString();
                }
                resultMessages.addElement(str);
            }

            if (expLines.size() > 0) {
                String str = "";
                for (int i = 0; i < expLines.size(); i++) {
                    str += new StringBuffer().append((String)expLines.elementAt(i)).append("&").toString();
                }
                resultMessages.addElement(str);
            }

            if (levelLines.size() > 0) {
                String str = "";
                for (int i = 0; i < levelLines.size(); i++) {
                    str += new StringBuffer().append((String)levelLines.elementAt(i)).append("&").toString();
                }
                resultMessages.addElement(str);
            }
        }

        // Clearing input here stops a press left over from the last turn from turning the first
        // result page.
        InputHandler.reset();
    }

    /**
     * Runs on each frame of state 8 and acts once the fade is done. Heroes drop their battle buffs
     * and effects, the scene is restored, the outcome is recorded, and the game state is set
     * according to the battle kind.
     */
    private static void endBattle()
    {
        if (GameWorld.isFadeDone()) {
            for (int i = 0; i < playerUnits.length; i++) {
                Hero hero = (Hero)playerUnits[i];
                hero.restoreAfterBattle();
                hero.clearBuffs();
                hero.clearEffects();
                hero.resetMotion();
                // Kind 2 removes the flag 2048 that setupUnits gave the heroes.
                switch (instance.stats[24]) {
                case 2:
                    hero.clearFlag(2048);
                default:
                    break;
                }
            }

            GameWorld.restoreScene();
            if (stageIndex != -1) {
                switch (battleResult) {
                case 101:
                    GameWorld.sceneFlags[stageIndex] = 2;
                    break;
                case 102:
                    GameWorld.sceneFlags[stageIndex] = 1;
                    break;
                default:
                    break;
                }
            }

            // A win or a successful flee revives heroes carrying flag 256. A flee also clears
            // flags 8 and 16 on every enemy, which stops them updating and drawing.
            switch (battleResult) {
            case 102:
                for (int i = 0; i < playerUnits.length; i++) {
                    Hero ba;
                    if ((ba = (Hero)playerUnits[i]).hasFlag(256)) {
                        ba.revive();
                    }
                }
                break;
            case 103:
                for (int i = 0; i < playerUnits.length; i++) {
                    Hero ba;
                    if ((ba = (Hero)playerUnits[i]).hasFlag(256)) {
                        ba.revive();
                    }
                }

                for (int i = 0; i < enemyUnits.length; i++) {
                    AttackActor ba = (AttackActor)enemyUnits[i];
                    ba.clearFlag(8);
                    ba.clearFlag(16);
                }

                break;
            default:
                break;
            }

            // Battle kinds: 0 sets game state 4, or 5 after a loss. Kind 1 also resumes the map
            // and sets backFromBattle unless the battle was lost. Kind 2 always resumes. Kind 3
            // revives every hero, hides the enemies and resumes whatever the outcome.
            switch (instance.stats[24]) {
            case 0:
                switch (battleResult) {
                case 100:
                case 102:
                case 103:
                    GameWorld.setGameState((byte)4);
                    break;
                case 101:
                    GameWorld.setGameState((byte)5);
                    break;
                default:
                    break;
                }
                break;
            case 1:
                switch (battleResult) {
                case 100:
                case 102:
                case 103:
                    GameWorld.resumeMap();
                    GameWorld.setGameState((byte)4);
                    GameWorld.backFromBattle = true;
                    break;
                case 101:
                    GameWorld.setGameState((byte)5);
                    break;
                default:
                    break;
                }

                break;
            case 2:
                GameWorld.resumeMap();
                GameWorld.setGameState((byte)4);
                GameWorld.backFromBattle = true;
                break;
            case 3:
                for (int i = 0; i < playerUnits.length; i++) {
                    ((Hero)playerUnits[i]).revive();
                }

                for (int i = 0; i < enemyUnits.length; i++) {
                    AttackActor ba = (AttackActor)enemyUnits[i];
                    ba.clearFlag(8);
                    ba.clearFlag(16);
                }

                GameWorld.resumeMap();
                GameWorld.setGameState((byte)4);
                GameWorld.backFromBattle = true;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Forwards event codes to handleEvent in a fixed order: the cast effect, the hit effect, then
     * each unit with flag 8 that canAct.
     */
    private static void processEvents()
    {
        if (currentAction != null && currentAction.isActive()) {
            handleEvent(currentAction.getEventCode());
        }

        if (nextAction != null && nextAction.isActive()) {
            handleEvent(nextAction.getEventCode());
        }

        if (allUnits != null) {
            for (int i = 0; i < allUnits.length; i++) {
                Actor actor = allUnits[i];
                if (actor.hasFlag(8)
                    && actor.canAct()) {
                    handleEvent(actor.getActionCode());
                }
            }
        }
    }

    /**
     * Maps event codes to screen work. Code 10 shakes the screen and 11 sets camera mode 0 with
     * speed 5. Codes 12 to 15 set camera mode 1, store 0 or 1 in sceneFlags[34], and move the
     * camera by -1 or 1 with a second argument of 1 or 1000. Other codes are ignored.
     */
    private static void handleEvent(int event)
    {
        switch(event) {
        case 10:
            GameWorld.shakeScreen(3, 600);
            break;
        case 11:
            GameWorld.setCameraMode(0);
            GameWorld.setCameraSpeed(5);
            break;
        case 12:
            GameWorld.setCameraMode(1);
            GameWorld.sceneFlags[34] = 0;
            GameWorld.moveCamera(-1, 1);
            break;
        case 13:
            GameWorld.setCameraMode(1);
            GameWorld.sceneFlags[34] = 1;
            GameWorld.moveCamera(1, 1);
            break;
        case 14:
            GameWorld.setCameraMode(1);
            GameWorld.sceneFlags[34] = 0;
            GameWorld.moveCamera(-1, 1000);
            break;
        case 15:
            GameWorld.setCameraMode(1);
            GameWorld.sceneFlags[34] = 1;
            GameWorld.moveCamera(1, 1000);
            break;
        default:
            break;
        }
    }

    /**
     * Called once when a turn finishes, so a skill's cost is paid after its effects. A positive
     * stats[9] of 15 gives adjustMp(-15).
     */
    private static void payActionCost(Actor actor, int[] effects)
    {
        // Only type-1 actions carry a cost. For example stats[9] = -10 with stats[4] = 200 adjusts
        // by -20.
        if (effects[0] == 1) {
            short[] stats = GameDataLoader.skillStats[effects[1]];

            // positive cost is a flat amount, otherwise a percentage of max MP
            if (stats[9] > 0) {
                actor.adjustMp(-stats[9]);
            } else {
                actor.adjustMp(stats[9] * actor.stats[4] / 100);
            }
        }
    }
}
