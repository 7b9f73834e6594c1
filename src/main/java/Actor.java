/*
 * Shared state and per-tick behaviour of map and battle units: raw parameters in props (id
 * props[1], action props[3], animation set props[6], sequence props[7], position
 * props[8]/props[9], direction props[15]) and derived values in stats (HP stats[1] of stats[2], MP
 * stats[3] of stats[4], step stats[13]). Each map tick calls updateMotion, which advances the
 * animation and sets animDone and pending, then updateFrame, which dispatches on props[3] to
 * handlers subclasses override. Movement keeps the TileMap occupancy tables in step by leaving the
 * cell before a step and entering after it. Timed stat changes live in mods and advance through
 * tickStatus and tickEffects.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every map and battle actor. props = raw parameters, stats = derived values, flags =
 * bit set (8 active, 16 visible, 64 scripted walk, 256 dead, 512 dying, 1024 saved, 2048
 * invulnerable, 8192 leader, 16384 follower).
 */
public abstract class Actor
{
    public static final byte[] defaultFrames = {};
    /**
     * Shared scratch returned by getRange and attackBox; the next call overwrites it, so a caller
     * needing two boxes must copy the first.
     */
    public static final short[] gcoll_rect = new short[4];
    /**
     * Counts actors in a scripted walk (flag 64): GameWorld.place adds one and followPath removes
     * one when the walk ends.
     */
    public static int linkedCount;

    public short[] props;
    public short[] stats;
    private int flags;
    /**
     * frameState[0] is {frame index, tick within frame}; tick -1 makes the first step land on tick
     * 0 and report a frame entry.
     */
    public short[][] frameState = { { 0, -1 } };
    /**
     * Cleared by updateMotion and returned by updateFrame; GameWorld starts a battle when a
     * ChaserActor returns 1.
     */
    public byte result;
    public byte actionType;
    public boolean selected, awaitingInput, engaged;
    /**
     * Effect slots filled by spawnEffect, then updated and drawn with the actor each tick.
     */
    public UnitAction[] buffs = new UnitAction[4];
    public short targetX, targetY, savedDirection, homeX, homeY;
    public int moveX, moveY, stuckCount, chaseTicks;

    /**
     * animDone stays true until restart; pending is true only on the tick a frame is entered.
     */
    private boolean animDone, pending, done;
    /**
     * bonusTicks keeps the last duration given to applyBonus; while it is above 0, applyStats adds
     * only MP and HP.
     */
    private short waitTime, bonusTicks;
    // timed modifiers {kind, stat, amount, ticks left, period}; kind < 0 is status -kind-1
    private final Vector mods = new Vector();
    /**
     * Three popup slots; popTime counts down from 15 and a slot is free at 0.
     */
    private final String[] popText = new String[3];
    private final byte[] popTime = new byte[3];

    public abstract void initProperties();

    public abstract void applyFrame();

    public abstract byte[][] getFrames();

    public abstract void setLevel(int level, boolean recalcBase);

    public boolean hasFlag(int bit)
    {
        return (flags & bit) != 0;
    }

    public void setFlag(int bit)
    {
        flags |= bit;
    }

    public void clearFlag(int bit)
    {
        flags &= ~bit;
    }

    public void setAction(short action)
    {
        props[3] = action;
        chaseTicks = stuckCount = 0;
        restart();
        applyFrame();
    }

    public void setDirection(short dir)
    {
        if (props[15] != dir) {
            props[15] = dir;
            applyFrame();
        }
    }

    public void setFrame(short seq)
    {
        props[7] = seq;
        restart();
    }

    private void restart()
    {
        // Tick -1, so the next step enters frame 0 and returns 1, making pending true for that
        // first frame.
        frameState[0][0] = 0;
        frameState[0][1] = -1;
        animDone = pending = false;
    }

    public void setAnimationSet(short set)
    {
        props[6] = set;
    }

    /** One update tick: clears result, advances the frame, the buffs and the popups. */
    public void updateMotion()
    {
        result = 0;
        Animation a = getAnimation();
        // No animation counts as finished at once, so enter, attack, hurt and dying end on the
        // next updateFrame; passing animDone as wrap means that once the last frame has run out,
        // later ticks loop the sequence from frame 0.
        int r = a == null ? 2 : a.step(props[7], frameState[0], animDone);
        animDone |= r == 2;
        pending = r == 1;
        for (int i = 0; i < buffs.length; i++) {
            if (buffs[i] != null) {
                buffs[i].update();
            }
        }
        for (int i = 0; i < 3; i++) {
            if (popTime[i] > 0) {
                popTime[i]--;
            }
        }
    }

    public boolean isAnimationDone()
    {
        return animDone;
    }

    /** Runs the current action's handler; an actor that waits (setWaitTime) does not act. */
    public byte updateFrame()
    {
        // A waiting actor runs no handler, so the result stays the 0 that updateMotion set.
        if (waitTime > 0) {
            return result;
        }
        // Actions 3, 6, 7 and 11 have no handler; 6 is the state enter, attack and hurt fall into,
        // and isReady tests for it.
        switch (props[3]) {
        case 0:
            updateIdle();
            break;
        case 1:
            updateMove();
            break;
        case 2:
            updateAction();
            break;
        case 4:
            updateAutoWalk();
            break;
        case 5:
            updateEnter();
            break;
        case 8:
            updateDash();
            break;
        case 9:
            updateAttack();
            break;
        case 10:
            updateHurt();
            break;
        case 12:
            updateDying();
            break;
        default:
            break;
        }
        return result;
    }

    public void updateIdle()
    {
    }

    public void updateMove()
    {
    }

    public void updateAction()
    {
    }

    public void updateAutoWalk()
    {
        followPath();
    }

    public void updateEnter()
    {
        if (isAnimationDone()) {
            setAction((short)6);
        }
    }

    public void updateDash()
    {
    }

    public void updateAttack()
    {
        updateEnter();
    }

    public void updateHurt()
    {
        updateEnter();
    }

    public void updateDying()
    {
        if (isAnimationDone()) {
            // Active and dying are cleared and dead is set, so hasFlag(768) stays true; setDone
            // also empties the effect slots.
            clearFlag(8);
            clearFlag(512);
            setFlag(256);
            setDone(true);
        }
    }

    /** True while the actor is done or waiting; peek only reads, otherwise the timers tick. */
    public boolean checkDone(boolean peek)
    {
        if (!peek) {
            tickTimers();
        }
        return done || waitTime > 0;
    }

    public void setDone(boolean d)
    {
        done = d;
        if (d) {
            clearBuffs();
        }
    }

    public boolean isAlternatePose()
    {
        // True at or below a quarter of max HP: 25 of 100 gives 100 <= 100, 26 gives 104 > 100.
        return stats[1] * 4 <= stats[2];
    }

    public void tickTimers()
    {
        if (waitTime > 0) {
            waitTime--;
        }
    }

    public void setWaitTime(short ticks)
    {
        waitTime = ticks;
    }

    public void setMoveSpeed(int speed)
    {
        // nothing reads a move speed besides stats[13]
    }

    public void setPosition(int x, int y)
    {
        props[8] = (short)x;
        props[9] = (short)y;
    }

    private static Animation anim(int id)
    {
        Animation[] t = GameWorld.animations;
        // Null before the tables load or for a set id outside them; callers then fall back to
        // Animation.NONE, all zeros.
        return t != null && id >= 0 && id < t.length ? t[id] : null;
    }

    public Animation getAnimation()
    {
        return anim(props[6]);
    }

    private short[] cur()
    {
        Animation a = getAnimation();
        return a == null ? Animation.NONE : a.frame(props[7], frameState[0][0]);
    }

    public void draw(Graphics g, int x, int y)
    {
        if (!hasFlag(16)) {
            return;
        }
        // Set whenever the actor is drawn while visible.
        engaged = true;
        Animation a = getAnimation();
        if (a != null) {
            a.draw(g, props[7], frameState[0], x, y, props[15] == 1);
        }
        for (int i = 0; i < buffs.length; i++) {
            if (buffs[i] != null) {
                // Effects keep world coordinates, so the actor's screen offset from its map
                // position is passed to place them.
                buffs[i].draw(g, x - props[8], y - props[9]);
            }
        }
        // Popups stack 14 px apart above the frame top and rise 1 px per tick: at popTime 15 the
        // offset is 0, at 1 it is 14.
        int top = y + cur()[5];
        if (selected) {
            BattleScene.drawPointer(g, x, top - 8, 0);
        }
        for (int i = 0; i < 3; i++) {
            if (popTime[i] > 0) {
                GameUtil.drawOutlinedText(g, popText[i], x, top - i * 14 - (15 - popTime[i]), Graphics.HCENTER | Graphics.BOTTOM, 0xFFFFFF, 0);
            }
        }
    }

    public String getName()
    {
        return GameWorld.getLabel(stats[21]);
    }

    public String getDisplayName()
    {
        return getName();
    }

    public final void enterCell()
    {
        // The cell entered becomes home, the point nextDirection heads back to.
        homeX = props[8];
        homeY = props[9];
        occupy(true);
    }

    public final void leaveCell()
    {
        occupy(false);
    }

    /** Adds or removes props[1] in the occupancy slot of the cell under the feet. */
    private void occupy(boolean enter)
    {
        TileMap m = GameWorld.terrain;
        // Cell flag layer 2 holds -(slot + 1), so a flag of 0 gives -1, no slot; slots 0 to 122
        // each own five entries in actorSlots.
        int s = -m.getFlag((byte)2, props[8], props[9]) - 1;
        if (s < 0 || s > 122) {
            if (!enter) {
                return;
            }
            // First slot with no occupants; when all 123 are in use the actor is not recorded.
            for (s = 0; s < 123 && TileMap.slotCounts[s] != 0; s++) {
            }
            if (s == 123) {
                return;
            }
            m.setFlagAt((byte)2, props[8], props[9], (byte)-(s + 1));
        }
        int n = TileMap.slotCounts[s];
        for (int i = s * 5; i < s * 5 + n; i++) {
            if (TileMap.actorSlots[i] == props[1]) {
                if (!enter) {
                    // The last entry moves into the gap; when the count reaches 0 the cell flag
                    // returns to 0, freeing the slot.
                    TileMap.actorSlots[i] = TileMap.actorSlots[s * 5 + n - 1];
                    if ((TileMap.slotCounts[s] = (byte)(n - 1)) == 0) {
                        m.setFlagAt((byte)2, props[8], props[9], (byte)0);
                    }
                }
                // Already listed, so entering again adds no duplicate.
                return;
            }
        }
        // A cell holds at most five actors; a sixth is not recorded.
        if (enter && n < 5) {
            TileMap.actorSlots[s * 5 + n] = props[1];
            TileMap.slotCounts[s]++;
        }
    }

    /** One step of stats[13] px in dir, plus dx/dy; moveX/moveY keep the tried position. */
    public boolean tryMove(int dir, int dx, int dy)
    {
        int s = stats[13];
        // Direction 0 left, 1 right, 2 up, 3 down; stats[13] 4 at (10, 20) moving right gives (14,
        // 20).
        moveX = props[8] + dx + (dir == 0 ? -s : dir == 1 ? s : 0);
        moveY = props[9] + dy + (dir == 2 ? -s : dir == 3 ? s : 0);
        // The actor leaves its cell first and re-enters at whichever position holds, the old one
        // if the step is blocked.
        occupy(false);
        boolean free = !GameWorld.terrain.isBlocked(moveX, moveY);
        if (free) {
            props[8] = (short)moveX;
            props[9] = (short)moveY;
        }
        occupy(true);
        return free;
    }

    private static short dir(int dx, int dy)
    {
        // Horizontal only when |dx| > |dy|; a tie such as (3, -3) gives 2, up.
        return (short)(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 0 : 1) : (dy < 0 ? 2 : 3));
    }

    public short directionTo(Actor a)
    {
        return dir(a.props[8] - props[8], a.props[9] - props[9]);
    }

    /** Heads back toward home; if that is the current (blocked) direction, any other one. */
    public int nextDirection()
    {
        int d = dir(homeX - props[8], homeY - props[9]);
        // (d + 1 + r) & 3 with r in 0..2 picks one of the other three: for d 1, r 0, 1, 2 give 2,
        // 3, 0.
        return d != props[15] ? d : (d + 1 + GameUtil.random(3)) & 3;
    }

    /** One step toward targetX/targetY, x first; ends on arrival or after 4 blocked steps. */
    public void followPath()
    {
        int dx = targetX - props[8], dy = targetY - props[9];
        if (dx != 0 || dy != 0) {
            // Any x distance wins, so the path is all x, then all y.
            short d = dir(dx, dx != 0 ? 0 : dy);
            setDirection(d);
            int r = Math.abs(dx != 0 ? dx : dy) - stats[13];
            // r trims the last step so it stops on the target: x 10, target 13, step 4 gives r -1
            // and 10 + 4 - 1 = 13; going left from 13 to 10, r becomes +1 and 13 - 4 + 1 = 10.
            r = r >= 0 ? 0 : (d & 1) == 1 ? r : -r;
            if (!tryMove(d, d < 2 ? r : 0, d < 2 ? 0 : r)) {
                stuckCount++;
            }
        }
        // Four blocked steps also end the walk; the direction saved before it is restored and a
        // scripted walk leaves linkedCount.
        if (stuckCount >= 4 || (props[8] == targetX && props[9] == targetY)) {
            setAction((short)0);
            setDirection(savedDirection);
            if (hasFlag(64)) {
                clearFlag(64);
                linkedCount--;
            }
        }
    }

    public short[] getRange()
    {
        System.arraycopy(props, 10, gcoll_rect, 0, 4);
        return gcoll_rect;
    }

    /** World box {x1, y1, x2, y2} of a frame's rect placed at (x, y). */
    public static short[] attackBox(short set, short seq, short frame, short x, short y)
    {
        Animation a = anim(set);
        short[] f = a == null ? Animation.NONE : a.frame(seq, frame);
        // Corners come from the frame's x, y offset and w, h size: x 100, offset -8, width 16 give
        // 92 to 108.
        gcoll_rect[2] = (short)((gcoll_rect[0] = (short)(x + f[4])) + f[6]);
        gcoll_rect[3] = (short)((gcoll_rect[1] = (short)(y + f[5])) + f[7]);
        return gcoll_rect;
    }

    /** Damage = attack - defence, at least 1; returns the HP lost (0 when already at 0). */
    public int takeDamage(int attack, short defence)
    {
        // Attack 10 against defence 12 still costs 1; at 3 HP, attack 20 against 5 costs only 3.
        int d = Math.min(Math.max(attack - defence, 1), stats[1]);
        modifyHp((short)-d);
        return d;
    }

    public boolean isDefeated()
    {
        return stats[1] <= 0;
    }

    private static short clamp(int v, int max)
    {
        return (short)(v < 0 ? 0 : v > max ? max : v);
    }

    public void modifyHp(short delta)
    {
        // Reaching 0 sets dying (512) but leaves the action unchanged.
        if ((stats[1] = clamp(stats[1] + delta, stats[2])) == 0) {
            setFlag(512);
        }
    }

    /** Changes MP (stats[3]) within 0..stats[4]. */
    public void adjustMp(int delta)
    {
        stats[3] = clamp(stats[3] + delta, stats[4]);
    }

    public void recalcStats()
    {
        stats[1] = clamp(stats[1], stats[2]);
        stats[3] = clamp(stats[3], stats[4]);
    }

    public void addPopup(int value, String text)
    {
        int i = 0;
        // The first free of slots 0 and 1; when both are busy, slot 2 is overwritten.
        while (i < 2 && popTime[i] > 0) {
            i++;
        }
        popText[i] = text != null ? text : String.valueOf(value);
        popTime[i] = 15;
    }

    /** ticks > 0 makes the change vector, except HP/MP, a modifier for that many ticks. */
    public void applyBonus(short ticks, short[] values)
    {
        // Stored even when ticks is 0 or less; HP (1) and MP (3) never become modifiers.
        bonusTicks = ticks;
        for (int i = 0; ticks > 0 && i < values.length; i++) {
            if (i != 1 && i != 3 && values[i] != 0) {
                addMod(1, i, values[i], ticks, 0);
            }
        }
    }

    /** Adds a change vector; aliveOnly skips fallen units, and HP above 0 revives them. */
    public void applyStats(short[] change, boolean friendly, boolean aliveOnly, boolean consume)
    {
        // 768 is dead (256) or dying (512).
        if (aliveOnly && hasFlag(768)) {
            return;
        }
        for (int i = 0; i < change.length; i++) {
            // HP is left to modifyHp so it is clamped and can set dying; other stats wait for
            // bonusTicks to be 0 or less, as applyBonus already made them modifiers.
            if (i != 1 && (i == 3 || bonusTicks <= 0)) {
                stats[i] += change[i];
            }
        }
        // Clamps to the new maxima first, so the HP change below is bounded by the updated
        // stats[2].
        recalcStats();
        modifyHp(change[1]);
        if (stats[1] > 0 && hasFlag(768)) {
            revive();
        }
    }

    private void addMod(int kind, int stat, int amount, int ticks, int period)
    {
        // A period-0 modifier applies now and drop reverts it; a periodic one applies its amount
        // in tick instead.
        if (period == 0) {
            stats[stat] += amount;
        }
        mods.addElement(new short[] { (short)kind, (short)stat, (short)amount, (short)ticks, (short)period });
    }

    private int find(int kind, int stat)
    {
        // Newest first; stat below 0 matches any stat of the kind.
        for (int i = mods.size(); --i >= 0;) {
            short[] m = (short[])mods.elementAt(i);
            if (m[0] == kind && (stat < 0 || m[1] == stat)) {
                return i;
            }
        }
        return -1;
    }

    private void drop(int i)
    {
        short[] m = (short[])mods.elementAt(i);
        if (m[4] == 0) {
            stats[m[1]] -= m[2];
        }
        mods.removeElementAt(i);
        recalcStats();
    }

    /** Status id = GameDataLoader.statusStats row {ticks, stat, amount, period (0 = while active)}. */
    public boolean addStatus(short id)
    {
        // Kind -id - 1 keeps status kinds below 0, apart from the positive kinds; a status already
        // present is refused and returns false.
        if (find(-id - 1, -1) >= 0) {
            return false;
        }
        short[] r = GameDataLoader.statusStats[id];
        addMod(-id - 1, r[1], r[2], r[0], r[3]);
        return true;
    }

    public boolean removeStatus(short id)
    {
        int i = find(-id - 1, -1);
        if (i >= 0) {
            drop(i);
        }
        return i >= 0;
    }

    public void tickStatus()
    {
        tick(true);
    }

    public void tickEffects()
    {
        tick(false);
    }

    private void tick(boolean status)
    {
        // Runs backwards so drop(i) does not skip the next entry; statuses (kind < 0) tick under
        // tickStatus, the rest under tickEffects.
        for (int i = mods.size(); --i >= 0;) {
            short[] m = (short[])mods.elementAt(i);
            if ((m[0] < 0) == status) {
                // Applies when the remaining ticks divide by the period: 6 ticks every 3 apply at
                // 6 and 3, and the entry drops when 1 counts down to 0.
                if (m[4] > 0 && m[3] % m[4] == 0) {
                    stats[m[1]] += m[2];
                    recalcStats();
                    // A periodic loss that empties HP starts the dying action 12.
                    if (isDefeated()) {
                        setFlag(512);
                        setAction((short)12);
                    }
                }
                if (--m[3] <= 0) {
                    drop(i);
                }
            }
        }
    }

    /** Removes the modifiers of this kind on this stat. */
    public void removeStatMods(short kind, short stat)
    {
        // Searches again after each drop until none is left.
        for (int i; (i = find(kind, stat)) >= 0;) {
            drop(i);
        }
    }

    /** A timed stat modifier: stats[stat] += amount for ticks (counted by tickEffects). */
    public void addStatMod(short kind, short stat, short amount, short ticks, boolean flag)
    {
        // Applied at once and reverted when dropped.
        addMod(kind, stat, amount, ticks, 0);
    }

    public void clearBuffs()
    {
        // A new array, so the old effects are no longer updated or drawn; popups are hidden too.
        buffs = new UnitAction[4];
        popTime[0] = popTime[1] = popTime[2] = 0;
    }

    public void clearEffects()
    {
        while (mods.size() > 0) {
            // Each drop reverts a period-0 change before removal.
            drop(0);
        }
    }

    public void resetMotion()
    {
        actionType = 0;
        awaitingInput = selected = false;
        restart();
    }

    public boolean isReady()
    {
        return props[3] == 6 && animDone;
    }

    public boolean canAct()
    {
        return pending;
    }

    public boolean isReadyFlag()
    {
        // Field 2 is the frame's hit value, field 3 its event; both count only on the tick the
        // frame is entered.
        return pending && cur()[2] > 0;
    }

    public int getActionCode()
    {
        return pending ? cur()[3] : 0;
    }

    public boolean canUseSkill(int hit)
    {
        return cur()[2] == hit;
    }

    public UnitAction spawnEffect(short set, short id, short x, short y, int dx, int dy, boolean flip, byte loops, short layer)
    {
        int i = 0;
        // First empty or finished slot among the first three; otherwise slot 3 is replaced.
        while (i < buffs.length - 1 && buffs[i] != null && !buffs[i].isFinished()) {
            i++;
        }
        return buffs[i] = new UnitAction(anim(set), id, x, y, dx, dy, flip, loops);
    }

    public void revive()
    {
        // Back to active with at least 1 HP; a unit still in the dying action is moved to action
        // 6.
        clearFlag(768);
        setFlag(8);
        setDone(false);
        if (stats[1] <= 0) {
            stats[1] = 1;
        }
        if (props[3] == 12) {
            setAction((short)6);
        }
    }

    public int getDropValue()
    {
        // Column 3 of the enemyStats row chosen by props[14].
        return GameDataLoader.enemyStats[props[14]][3];
    }
}
