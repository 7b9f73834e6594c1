/*
 * A party member actor that combines a party-wide bag, equipment bonuses, skill levelling,
 * experience levelling, overworld movement and battle motion. Gold, the equipment table, the
 * inventory table, material counts and unlocked ids are static, so every Hero instance reads and
 * changes the same bag. initProperties needs props[14] to be set first; it allocates stats, seeds
 * levelled base stats, then equips starting gear from the bag and fills skill slots. Per-frame
 * work runs through updateFrame, which turns keys or a leader's trail into an input direction and
 * then hands the current action to the update methods below. Battle movement goes setAction(9),
 * then updateDash, then updateAttack, which moves the hero back to the position saved by
 * setAction.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Hero extends Actor {
    /**
     * Equipment keys by slot, where the slot is the item type 0 to 4 and -1 marks an empty slot;
     * initProperties sets every slot to -1 before equipping.
     */
    public int[] equipped = new int[5];
    public short[] bonusStats = {0, 0, 0, 0, 0, 0};
    public boolean active;
    public boolean waiting;
    /**
     * Starts at -1 in the constructor.
     */
    public int targetIndex;
    public short[] extraStats;
    // Animation ids per action, indexed by (pose << 2) + direction
    private static short[][] actionTable = {{0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2}, {0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0}, {11, 11, 11, 11},
            {1, 1, 1, 1, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10, 10}, {2, 2, 2, 2},
            {0, 0, 0, 0}, {4, 4, 4, 4}, {4, 4, 4, 4}};
    /**
     * Cooldown per skill slot; canCast allows a slot only while its entry is exactly 0.
     */
    public int[] cooldowns;
    private short inputDirection;
    public Hero leader;
    /**
     * Holds up to six (x, y, direction) triples, oldest first; a follower copies triple 0, so it
     * trails its leader by up to six recorded steps.
     */
    public short[] trail;
    public int trailLength;
    private int savedX;
    private int savedY;
    public int targetX;
    public int targetY;
    private int stepX;
    private int stepY;
    private int stepsLeft;
    /**
     * Bag key handed to assignId by addBagItem and incremented after each add.
     */
    public static short nextItemId;
    /**
     * Static, so getGold and addGold on any hero read and change the same total.
     */
    public static int gold;
    /**
     * Gear keyed by the string form of the id returned from assignId; equipItem and unequipSlot
     * look items up here.
     */
    public static Hashtable equipment = new Hashtable<>();
    /**
     * Stackable items keyed by the string form of getFlags, with stack size in state[2].
     */
    public static Hashtable inventory = new Hashtable<>();
    public GameItem[] skills;
    public short castingSkill = -1;
    public short[] skillLevels = new short[6], newSkillLevels = new short[6];
    public boolean skillLeveledUp, paused;
    /**
     * Ids are stored as strings, so contains in unlockId compares string forms.
     */
    public static Vector unlockedIds = new Vector<>();
    private boolean returnAfterMove;
    private short savedAction;
    private short savedDirection;
    private short stashedX;
    private short stashedY;
    private short savedFrame;
    public static final String[] MATERIAL_NAMES = {"\u5996\u517d\u76ae", "\u7075\u6728\u679d", "\u846c\u82b1\u9b44",
            "\u5730\u5996\u9cde", "\u7cbe\u7532\u6b8b\u7247", "\u51dd\u9b42\u6676", "\u843d\u76ee", "\u6597\u98ce",
            "\u51a5\u6c34", "\u7384\u706b", "\u79bb\u571f", "\u90aa\u5ff5\u77f3", "\u5584\u5ff5\u77f3", "\u7075\u7b26",
            "\u4e94\u54c1\u9668\u94c1", "\u56db\u54c1\u9668\u94c1", "\u4e09\u54c1\u9668\u94c1",
            "\u4e8c\u54c1\u9668\u94c1", "\u4e00\u54c1\u9668\u94c1", "\u4ed9\u517d\u6d8e", "\u82cd\u751f\u77f3",
            "\u90aa\u6676", "\u65e0\u5ff5\u65e0\u60f3", "\u5929\u5730\u795e\u77f3", "\u7d2b\u5e7d\u91d1",
            "\u5389\u9b42\u77f3", "\u90aa\u5239\u7389", "\u8680\u9b44\u6db2", "\u6d4a\u51dd\u8840",
            "\u8d64\u706b\u7409\u7483", "\u5929\u5149\u77f3", "\u5929\u6697\u77f3", "\u6df7\u6c8c\u77f3"};
    /**
     * Parallel to MATERIAL_NAMES: entry j counts items whose name equals MATERIAL_NAMES[j].
     */
    public static short[] materialCounts;
    /**
     * Set to 1 once the matching material has been collected at least once.
     */
    public static byte[] materialSeen;
    /**
     * The unit this hero trades places with during a swap dash; updateAttack also restores its
     * saved position.
     */
    private Hero partner;

    static {
        // Material combination table; built here but not referenced
        int[] emptyCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[][][] recipes = {{{1}, {2}, {20}, {-1}, {-1}}, {{3}, {5}, {21}, {-1}, {-1}}, {{11}, {12}, {22}, {-1}, {-1}},
                {{1}, {3}, {24}, {-1}, {-1}}, {{2}, {5}, {25}, {-1}, {-1}}, {{11}, {5}, {26}, {-1}, {-1}},
                {{19}, {4}, {27}, {-1}, {-1}}, {{19}, {6}, {28}, {-1}, {-1}}, {{12}, {4}, {29}, {-1}, {-1}},
                {{7}, {9}, {30}, {-1}, {-1}}, {{8}, {10}, {31}, {-1}, {-1}}, {{30}, {31}, {32}, {-1}, {-1}},
                {{14}, {1}, {-1}, {1}, {-1}}, {{15}, {4}, {-1}, {2}, {-1}}, {{16}, {20}, {-1}, {3}, {-1}},
                {{17}, {21}, {-1}, {4}, {-1}}, {{18}, {22}, {-1}, {5}, {-1}}, {{23}, {32}, {-1}, {6}, {-1}},
                {{14}, {2}, {-1}, {8}, {-1}}, {{15}, {0}, {-1}, {9}, {-1}}, {{16}, {24}, {-1}, {10}, {-1}},
                {{17}, {25}, {-1}, {11}, {-1}}, {{18}, {26}, {-1}, {12}, {-1}}, {{23}, {30}, {-1}, {13}, {-1}},
                {{16}, {27}, {-1}, {17}, {-1}}, {{17}, {28}, {-1}, {18}, {-1}}, {{18}, {29}, {-1}, {19}, {-1}},
                {{23}, {31}, {-1}, {20}, {-1}}, {{18}, {30}, {-1}, {26}, {-1}}, {{18}, {31}, {-1}, {50}, {-1}},
                {{17}, {30}, {-1}, {32}, {-1}}, {{17}, {31}, {-1}, {56}, {-1}}, {{16}, {30}, {-1}, {38}, {-1}},
                {{16}, {31}, {-1}, {62}, {-1}}, {{15}, {30}, {-1}, {44}, {-1}}, {{15}, {31}, {-1}, {68}, {-1}},
                {{13}, {2}, {-1}, {-1}, {24}}, {{13}, {3}, {-1}, {-1}, {25}}, {{13}, {1}, {-1}, {-1}, {19}},
                {{13}, {4}, {-1}, {-1}, {23}}, {{13}, {0}, {-1}, {-1}, {22}}, {{13}, {11}, {-1}, {-1}, {28}},
                {{13}, {12}, {-1}, {-1}, {34}}, {{13}, {5}, {-1}, {-1}, {30}}, {{13}, {19}, {-1}, {-1}, {33}},
                {{13}, {6}, {-1}, {-1}, {31}}, {{13}, {10}, {-1}, {-1}, {36}}, {{13}, {8}, {-1}, {-1}, {37}},
                {{13}, {7}, {-1}, {-1}, {29}}, {{13}, {9}, {-1}, {-1}, {38}}, {{0}, {1, 2, 3, 4}, {-1}, {-1}, {0}},
                {{0}, {5, 6, 19}, {-1}, {-1}, {54}}, {{0}, {11, 12}, {-1}, {-1}, {55}}, {{1}, {1, 4}, {-1}, {-1}, {4}},
                {{1}, {5, 6, 19}, {-1}, {-1}, {5}}, {{1}, {11, 12}, {-1}, {-1}, {6}}, {{2}, {0, 3}, {-1}, {-1}, {7}},
                {{3}, {0, 4}, {-1}, {-1}, {9}}, {{4}, {0, 2}, {-1}, {-1}, {8}}, {{19}, {11, 12}, {-1}, {-1}, {20}},
                {{1}, {20, 21}, {-1}, {-1}, {11}}, {{2}, {24, 25}, {-1}, {-1}, {12}}, {{3}, {27, 28}, {-1}, {-1}, {2}},
                {{5}, {20, 22}, {-1}, {-1}, {21}}, {{19}, {24, 25, 26}, {-1}, {-1}, {13}},
                {{6}, {22, 29}, {-1}, {-1}, {27}}, {{20}, {24, 25, 26}, {-1}, {-1}, {52}},
                {{22}, {27, 28, 29}, {-1}, {-1}, {51}}, {{12}, {32}, {-1}, {-1}, {70}}, {{11}, {32}, {-1}, {-1}, {69}},
                {{19}, {20}, {-1}, {-1}, {26}}, {{26}, {29}, {-1}, {-1}, {39}}};
        // Both arrays are sized from the name table so a name index can be used directly in either
        // one.
        materialCounts = new short[MATERIAL_NAMES.length];
        materialSeen = new byte[MATERIAL_NAMES.length];
    }

    public Hero() {
        this.active = false;
        this.waiting = false;
        this.targetIndex = -1;
        this.extraStats = new short[]{0, 0, 0, 0, 0, 0};
        this.cooldowns = new int[10];
        this.trail = new short[18];
        this.trailLength = 0;
        // True makes updateDash end in action 9; a swap partner has it cleared so its dash ends in
        // action 6 instead.
        this.returnAfterMove = true;
        this.partner = null;
    }

    public final int getGold() {
        return gold;
    }

    public final void addGold(int amount) {
        gold += amount;
    }

    public static final void unlockId(int id) {
        // Duplicates are skipped, so each id appears at most once.
        if (!unlockedIds.contains(String.valueOf(id))) {
            unlockedIds.addElement(String.valueOf(id));
        }
    }

    public static GameItem findItem(String key) {
        GameItem item;
        // Gear is searched first, so a key present in both tables yields the gear entry; null when
        // neither holds it.
        if ((item = (GameItem)equipment.get(key)) == null) {
            item = (GameItem)inventory.get(key);
        }
        return item;
    }

    // Bag entries plus the stack sizes of inventory items (category 4 excluded)
    private static int countItems() {
        // Each gear entry counts once. For example, 3 gear entries plus non-category-4 stacks of 5
        // and 2 give 10.
        int gearCount = equipment.size();
        short stackTotal = 0;
        Enumeration keys = inventory.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            GameItem item;
            if ((item = (GameItem)inventory.get(key)).getType() != 4) {
                int stack;
                // Negative stack sizes are ignored instead of lowering the total.
                if ((stack = item.state[2]) >= 0) {
                    stackTotal += stack;
                }
            }
        }
        return gearCount + stackTotal;
    }

    public static boolean addBagItem(GameItem item) {
        // The limit is checked before adding, so an add still succeeds at exactly 500 and the
        // total can reach 501.
        if (Hero.countItems() > 500) {
            return false;
        }
        item.addCounter(1);
        // The item is stored under the id assignId returns, which is the key equipItem and
        // unequipSlot later look up through getFlags.
        Hero.equipment.put(String.valueOf(item.assignId(nextItemId)), item);
        nextItemId += 1;
        return true;
    }

    public final boolean equipItem(GameItem item) {
        int i = -1;
        // Only the key from the argument is used; the stored object is fetched from equipment, so
        // the item must already be in the bag.
        int key = item.getFlags();
        GameItem gear;
        // stats[16] is the level set by setLevel, and attribute 2 is the required level, so gear
        // above the hero's level is refused and nothing changes.
        if (this.stats[16] < (gear = (GameItem)equipment.get(String.valueOf(key))).getAttribute(2)) {
            return false;
        }
        switch (gear.getType()) {
            case 0:
                i = 0;
                break;
            case 1:
                i = 1;
                break;
            case 2:
                i = 2;
                break;
            case 3:
                i = 3;
                break;
            case 4:
                i = 4;
                break;
            default:
                i = -1;
        }
        // An occupied slot is emptied first so its bonuses are subtracted before the new ones are
        // added; otherwise both sets would stay in stats.
        if (this.equipped[i] != -1) {
            unequipSlot(this.equipped[i]);
        }
        this.equipped[i] = key;
        short[] bonuses = gear.getValues();
        // Bonus index k adds straight to stats[k], and unequipSlot subtracts the same values, so
        // equipping and then unequipping leaves stats as they were.
        for (int k = 0; k < bonuses.length; k++) {
            if (bonuses[k] != 0) {
                this.stats[k] += bonuses[k];
            }
        }
        recalcStats();
        return true;
    }

    private boolean unequipSlot(int key) {
        int i = -1;
        GameItem gear = (GameItem)equipment.get(String.valueOf(key));
        switch (gear.getType()) {
            case 0:
                i = 0;
                break;
            case 1:
                i = 1;
                break;
            case 2:
                i = 2;
                break;
            case 3:
                i = 3;
                break;
            case 4:
                i = 4;
                break;
            default:
                i = -1;
        }
        // Mirrors equipItem: it clears the slot for the gear's type and takes back each non-zero
        // bonus before recalcStats.
        this.equipped[i] = -1;
        short[] bonuses = gear.getValues();
        for (int j = 0; j < bonuses.length; j++) {
            if (bonuses[j] != 0) {
                this.stats[j] -= bonuses[j];
            }
        }
        recalcStats();
        return true;
    }

    public final boolean unequip(GameItem item) {
        return unequipSlot(item.getFlags());
    }

    public static boolean addConsumable(GameItem item) {
        // Type 1 items only raise the count of every material whose name matches. They never enter
        // inventory and skip the capacity check, and true is returned even when no name matches.
        if (item != null && item.getType() == 1) {
            String name = item.getName();
            for (int j = 0; j < MATERIAL_NAMES.length; j++) {
                if (name.equals(MATERIAL_NAMES[j])) {
                    materialCounts[j] = ((short)(materialCounts[j] + 1));
                    materialSeen[j] = 1;
                }
            }
            return true;
        }
        if (Hero.countItems() > 500) {
            return false;
        }
        Enumeration keys = inventory.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            GameItem stack;
            // A new item with the same name as an existing stack adds 1 to that stack and is not
            // stored itself.
            if (GameItem.sameName(stack = (GameItem)inventory.get(key), item)) {
                stack.state[2] = ((short)(stack.state[2] + 1));
                return true;
            }
        }
        // Only when no stack matches is the item stored under its getFlags key, with its own
        // state[2] raised by 1.
        item.state[2] = ((short)(item.state[2] + 1));
        inventory.put(String.valueOf(item.getFlags()), item);
        return true;
    }

    public static boolean useItem(Actor target, int key, int delta, boolean removeFromBag) {
        int i = 0;
        GameItem item;
        // The item must already be in inventory under this key; use goes ahead only when its
        // counter covers delta.
        if ((item = (GameItem)inventory.get(String.valueOf(key))).getCounter() >= delta) {
            short[] values = item.getValues();
            // Attribute 6 and the value array go to the target's applyBonus before status changes
            // and stat changes.
            target.applyBonus(item.getAttribute(6), values);
            short[] pairs = item.getPairs();
            // pairs holds (status id, mode) pairs. Mode 1 adds the status and shows a
            // message on 30% of successful adds. Any other mode removes it.
            for (i = 0; i < pairs.length; i += 2) {
                if (pairs[i + 1] == 1) {
                    if (!target.addStatus(pairs[i]) || (!GameUtil.chance(30))) continue;
                    target.addPopup(0, new StringBuffer().append("").append(GameDataLoader.statusNames[pairs[i]]).toString());
                    continue;
                }
                if (target.removeStatus(pairs[i])) {
                    target.addPopup(0, new StringBuffer().append("减").append(GameDataLoader.statusNames[pairs[i]]).toString());
                }
            }
            // Attribute 2 values 5 and 6 revive the target before applying values. Otherwise the
            // second applyStats flag is true only for attribute 2 values 0, 1 and 4.
            if ((item.getAttribute(2) != 5) && (item.getAttribute(2) != 6)) {
                target.applyStats(values, (item.getAttribute(2) == 0) || (item.getAttribute(2) == 1) || (item.getAttribute(2) == 4), true, removeFromBag);
            } else {
                target.revive();
                target.applyStats(values, true, false, removeFromBag);
                target.addPopup(0, "复活");
            }
            // The item is used up only after every effect is applied; consumeItem may drop it from
            // its table.
            consumeItem(item, delta);
            return true;
        }
        return false;
    }

    public static void consumeItem(GameItem item, int count) {
        item.addCounter(-count);
        // At zero or below, the entry is removed from equipment for kind 0 or from inventory for
        // kind 1; other kinds stay where they are.
        if (item.getCounter() <= 0) {
            if (item.getKind() == 0) {
                equipment.remove(String.valueOf(item.getFlags()));
            } else if (item.getKind() == 1) {
                inventory.remove(String.valueOf(item.getFlags()));
            }
        }
    }

    public final boolean useItem(GameItem item, int count) {
        // Always uses one item from inventory on this hero and removes it from the bag; count is
        // not read.
        return useItem(this, item.getFlags(), 1, true);
    }

    public static boolean removeConsumable(GameItem item, int amount) {
        GameItem stack;
        int left;
        // Subtracts amount from the stack size in state[2]. For example, a stack of 3 minus 1
        // becomes 2, while minus 3 removes the key; the result is true either way.
        if ((left = (stack = (GameItem)inventory.get(String.valueOf(item.getFlags()))).state[2] - amount) > 0) {
            stack.state[2] = ((short)left);
        } else {
            inventory.remove(String.valueOf(item.getFlags()));
        }
        return true;
    }

    public final boolean selectSkill(int i) {
        GameItem item;
        if ((item = this.skills[i]) == null) {
            return false;
        }
        // stats[28] holds unspent skill points. The && order means advanceSlot runs only when a
        // point exists and the skill is below its maximum, and the point is spent only after a
        // successful advance.
        if ((this.stats[28] > 0) && (item.getCounter() < item.getMaxLevel()) && (advanceSlot(i) != -1)) {
            this.stats[28] = ((short)(this.stats[28] - 1));
            return true;
        }
        return false;
    }

    public final int advanceSlot(int index) {
        GameItem item;
        if ((item = this.skills[index]) == null) {
            return -1;
        }
        if (item.getCounter() < item.getMaxLevel()) {
            item.state[2] = ((short)(item.state[2] + 1));
            // state[2] is the level and state[1] takes the chain entry for it, so level 1 uses
            // chain[0]. state[4] must hold a valid chain index, which initProperties sets.
            item.state[1] = GameDataLoader.chains[item.state[4]][(item.state[2] - 1)];
            return item.getCounter();
        }
        return -1;
    }

    public final boolean canCast(int i) {
        GameItem item;
        // Attribute 9 is the cost. A non-negative value is a flat amount checked against stats[3],
        // while a negative value is a percentage of stats[4]; for example, -20 with stats[4] = 300
        // needs stats[3] >= 60.
        if (((item = this.skills[i]) != null) && (item.getCounter() > 0) && (this.cooldowns[i] == 0) && ((item.getAttribute(9) >= 0) ? (this.stats[3] >= item.getAttribute(9)) : (this.stats[3] >= -item.getAttribute(9) * this.stats[4] / 100))) {
            return true;
        }
        return false;
    }

    public final void initProperties() {
        // props[14] selects the hero's template row in every GameDataLoader table used below.
        short s = this.props[14];
        // A fresh stats array is needed before setLevel, which adds to existing entries.
        this.stats = new short[29];
        this.stats[21] = this.props[16];
        this.stats[13] = 6;
        setMoveSpeed(200);
        this.stats[17] = GameDataLoader.heroList[s].length > 0 ? GameDataLoader.heroList[s][0] : (short)-1;
        this.stats[23] = this.props[17];
        this.stats[24] = 0;
        this.stats[25] = GameDataLoader.heroStats[s][0];
        this.stats[26] = GameDataLoader.heroStats[s][1];
        this.stats[27] = GameDataLoader.heroStats[s][2];
        // recalcBase is true, so each formula adds its full value at the starting level in
        // stats[26]; stats[27] is the level cap used by levelUp.
        setLevel(this.stats[26], true);
        // Slots are cleared before equipping so equipItem does not try to unequip a key that was
        // never stored.
        this.equipped[0] = -1;
        this.equipped[1] = -1;
        this.equipped[2] = -1;
        this.equipped[3] = -1;
        this.equipped[4] = -1;
        GameItem gear0 = GameItem.create(0, GameDataLoader.heroExtra[s][0], -1);
        GameItem gear1 = GameItem.create(0, GameDataLoader.heroExtra[s][1], -1);
        GameItem gear2 = GameItem.create(0, GameDataLoader.heroExtra[s][2], -1);
        GameItem gear3 = GameItem.create(0, GameDataLoader.heroExtra[s][3], -1);
        GameItem gear4 = GameItem.create(0, GameDataLoader.heroExtra[s][4], -1);
        if (gear0 != null && addBagItem(gear0)) {
            // equipItem fetches the item from equipment, so it is added to the bag first.
            equipItem(gear0);
        }
        if (gear1 != null && addBagItem(gear1)) {
            equipItem(gear1);
        }
        if (gear2 != null && addBagItem(gear2)) {
            equipItem(gear2);
        }
        if (gear3 != null && addBagItem(gear3)) {
            equipItem(gear3);
        }
        if (gear4 != null && addBagItem(gear4)) {
            equipItem(gear4);
        }
        int i;
        int j;
        GameItem item;
        // heroPairs[s] holds (item id, count) pairs. One item object is added count times: the
        // first call stores it and later calls find it by name and raise its stack.
        for (i = 0; i < GameDataLoader.heroPairs[s].length; i += 2) {
            item = GameItem.create(1, GameDataLoader.heroPairs[s][i], -1);
            for (j = 0; j < GameDataLoader.heroPairs[s][(i + 1)]; j++) {
                addConsumable(item);
            }
        }
        this.skills = new GameItem[6];
        i = 0;
        // heroStats[s][3..14] holds six (skill id, starting level) pairs. The slot index advances
        // even for -1 ids, so slot i always matches pair i.
        for (j = 3; j <= 13; j += 2) {
            if (GameDataLoader.heroStats[s][j] != -1) {
                int skillId = GameDataLoader.heroStats[s][j];
                int found = 0;
                // A skill id that does not start any chain is skipped and its slot stays null.
                for (int n = 0; n < GameDataLoader.chains.length; n++) {
                    if (GameDataLoader.chains[n][0] == skillId) {
                        found = 1;
                    }
                }
                if (found != 0) {
                    int chain = GameDataLoader.findChainIndex(GameDataLoader.heroStats[s][j]);
                    this.skills[i] = GameItem.create(2, GameDataLoader.heroStats[s][j], -1);
                    this.skills[i].state[4] = ((short)chain);
                    for (int i1 = 0; i1 < GameDataLoader.heroStats[s][(j + 1)]; i1++) {
                        // Each call raises the level by one and picks the chain entry for that
                        // level, so the loop reaches the starting level from the template.
                        advanceSlot(i);
                    }
                }
            }
            i++;
        }
        // Puts the hero in action 0 once setup is complete.
        setAction((short)0);
    }

    public final String getName() {
        short index = this.props[14];
        // Column 0 of the template's name row.
        return GameDataLoader.heroNames[index][0];
    }

    public final void setAction(short action) {
        // Action 9 starts a battle dash. The current position is saved so updateAttack can return
        // to it, and a chosen branch switches the action to 8 with step values set for updateDash.
        if (action == 9) {
            this.savedX = this.props[8];
            this.savedY = this.props[9];
            // Frame value 1 in the pose's first animation entry selects a horizontal dash moving
            // 15 units left per step.
            if (GameWorld.animations[this.stats[23]].getFrameValue(actionTable[9][(this.actionType << 2)], 0) == 1) {
                action = 8;
                // The step count is the distance in whole 15-unit steps, rounded toward zero but at
                // least 1. A dx of -100 gives 6 steps, and the other axis is spread evenly over them.
                this.stepsLeft = Math.max(1, Math.abs((this.targetX - this.props[8]) / -15));
                this.stepX = -15;
                this.stepY = ((this.targetY - this.props[9]) / this.stepsLeft);
            } else if ((BattleScene.swapPending) && (BattleScene.playerUnits.length == 3)) {
                action = 8;
                Hero swapUnit = (Hero)BattleScene.playerUnits[1];
                if (this != swapUnit) {
                    // formationDirty is set only when the dashing hero is not the swap unit
                    // itself.
                    BattleScene.formationDirty = true;
                }
                this.partner = swapUnit;
                this.partner.targetX = this.props[8];
                this.partner.targetY = this.props[9];
                this.stepsLeft = Math.max(1, Math.abs((this.partner.props[9] - this.props[9]) / -15));
                this.stepY = -15;
                this.stepX = ((this.partner.props[8] - this.props[8]) / this.stepsLeft);
                this.partner.stepsLeft = Math.max(1, Math.abs((this.props[9] - this.partner.props[9]) / -15));
                this.partner.stepY = -15;
                this.partner.stepX = ((this.props[8] - this.partner.props[8]) / this.partner.stepsLeft);
                // The partner ends its dash in action 6 rather than 9, and its own position is
                // saved so updateAttack can put it back.
                this.partner.returnAfterMove = false;
                this.partner.savedX = this.partner.props[8];
                this.partner.savedY = this.partner.props[9];
                this.partner.setAction((short)8);
                // Cleared so the next action 9 does not start another swap.
                BattleScene.swapPending = false;
            } else if (BattleScene.playerUnits.length == 2) {
                action = 8;
                this.stepsLeft = Math.max(1, Math.abs((this.targetY - this.props[9]) / -15));
                this.stepY = -15;
                this.stepX = ((this.targetX - this.props[8]) / this.stepsLeft);
            }
        }
        super.setAction(action);
    }

    public final void applyFrame() {
        byte pose = 0;
        // props[3] is the current action and chooses the table row; props[15] is the direction, 0
        // to 3, within the pose's group of four.
        switch (props[3]) {
            case 6:
                // Action 6 has two poses, which matches its eight-entry row.
                pose = (byte)(isAlternatePose() ? 1 : 0);
                break;
            case 9:
                // Action 9 uses actionType as the pose across its 28 entries, so seven poses of
                // four directions.
                pose = this.actionType;
                break;
            case 10:
                pose = 0;
                break;
            default:
                pose = 0;
        }
        super.setFrame(actionTable[props[3]][((pose << 2) + props[15])]);
    }

    public final byte updateFrame() {
        // prepareForBattle sets flag 1024, so input and follower handling are suspended until
        // restoreAfterBattle clears it.
        if (!hasFlag(1024)) {
            // Flag 8192 means the hero reads the keys. Only one key counts per frame, in the order
            // 1, 2, 4, 8, which maps to directions 2, 3, 0, 1; 100 means no input.
            if (hasFlag(8192)) {
                this.inputDirection = 100;
                if (InputHandler.isPressed(1)) {
                    this.inputDirection = 2;
                } else if (InputHandler.isPressed(2)) {
                    this.inputDirection = 3;
                } else if (InputHandler.isPressed(4)) {
                    this.inputDirection = 0;
                } else if (InputHandler.isPressed(8)) {
                    this.inputDirection = 1;
                } else if (InputHandler.wasPressed(2048)) {
                    // Key 2048 toggles the party state. In action 13 it clears flag 16 on the
                    // other party members; otherwise, if the current tile is not blocked, it
                    // regroups and sets flag 16 on them.
                    if (props[3] == 13) {
                        setWaitTime((short)100);
                        for (int k = 1; k < GameWorld.partySize; k++) {
                            GameWorld.getActor(GameWorld.partyIds[k]).clearFlag(16);
                        }
                        setAction((short)13);
                    } else if (!GameWorld.terrain.isBlocked(props[8], props[9])) {
                        setWaitTime((short)50);
                        GameWorld.regroup();
                        for (int k = 1; k < GameWorld.partySize; k++) {
                            GameWorld.getActor(GameWorld.partyIds[k]).setFlag(16);
                        }
                        setAction((short)0);
                    }
                }
            } else if (hasFlag(16384)) {
                this.inputDirection = 100;
                if (this.leader != null) {
                    short oldX = this.props[8];
                    short oldY = this.props[9];
                    if (this.leader.trailLength > 0) {
                        this.props[8] = this.leader.trail[0];
                        this.props[9] = this.leader.trail[1];
                        setDirection(this.leader.trail[2]);
                    } else {
                        this.props[8] = this.leader.props[8];
                        this.props[9] = this.leader.props[9];
                        setDirection(this.leader.props[15]);
                    }
                    // The follower records its own trail too, so another follower can follow it.
                    // The walk frame is picked from row 1 when it moved and the stand frame from
                    // row 0 when it did not.
                    if (recordTrail(oldX, oldY)) {
                        short frame = actionTable[1][this.props[15]];
                        // The frame is set only when it differs, so an unchanged frame is not
                        // reset every tick.
                        if (this.props[7] != frame) {
                            setFrame(frame);
                        }
                    } else {
                        short frame = actionTable[0][this.props[15]];
                        if (this.props[7] != frame) {
                            setFrame(frame);
                        }
                    }
                }
            } else {
                this.inputDirection = 100;
            }
        }
        // Timers tick even while flag 1024 suspends input.
        tickTimers();
        // In action 13, movement is handled here and Actor.updateFrame is not called. Every other
        // action goes through Actor.updateFrame.
        switch (props[3]) {
            case 13:
                switch (inputDirection) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        if (this.props[15] != this.inputDirection) {
                            setDirection(this.inputDirection);
                        }
                        // The position is captured before tryMove so recordTrail can tell whether
                        // the step actually moved.
                        short oldX = this.props[8];
                        short oldY = this.props[9];
                        tryMove(this.inputDirection, 0, 0);
                        recordTrail(oldX, oldY);
                        break;
                }
                break;
            default:
                super.updateFrame();
        }
        return result;
    }

    public final void updateIdle() {
        // Directions 0 to 3 turn the hero and start walking (action 1); value 10 starts action 9;
        // any other value leaves the action unchanged.
        switch (inputDirection) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (this.props[15] != this.inputDirection) {
                    setDirection(this.inputDirection);
                }
                setAction((short)1);
                break;
            case 10:
                setAction((short)9);
                break;
            default:
        }
    }

    public final void updateAction() {
        updateIdle();
    }

    public final void updateMove() {
        // While walking, a direction moves the hero one tryMove and records the step; 100 (no key)
        // returns to action 0.
        switch (inputDirection) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (this.props[15] != this.inputDirection) {
                    setDirection(this.inputDirection);
                }
                short oldX = this.props[8];
                short oldY = this.props[9];
                tryMove(this.inputDirection, 0, 0);
                recordTrail(oldX, oldY);
                break;
            case 10:
                setAction((short)9);
                break;
            case 100:
                setAction((short)0);
                break;
            default:
        }
    }

    // Appends the current position and direction to the trail followers walk along
    private boolean recordTrail(int oldX, int oldY) {
        if ((oldX != this.props[8]) || (oldY != this.props[9])) {
            // When all six triples are used, the oldest triple is dropped by shifting the rest
            // down three places. For example, with trailLength 18 it becomes 15 and then 18 again
            // after the append.
            if (this.trailLength >= this.trail.length) {
                System.arraycopy(this.trail, 3, this.trail, 0, this.trail.length - 3);
                this.trailLength -= 3;
            }
            this.trail[(this.trailLength++)] = this.props[8];
            this.trail[(this.trailLength++)] = this.props[9];
            this.trail[(this.trailLength++)] = this.props[15];
            return true;
        }
        // False means no movement, and no entry is added in that case.
        return false;
    }

    public final void updateAutoWalk() {
        // Position is captured before followPath so a step along the path is recorded for
        // followers.
        short oldX = this.props[8];
        short oldY = this.props[9];
        followPath();
        recordTrail(oldX, oldY);
    }

    public final void updateHurt() {
        if (isAnimationDone()) {
            // Action 6 follows once the hurt animation finishes.
            setAction((short)6);
        }
    }

    public final void updateDash() {
        // One dash step per call, using the step values chosen in setAction.
        this.props[8] += this.stepX;
        this.props[9] += this.stepY;
        // On each axis the clamp direction follows the sign of the step, so the last step cannot
        // pass the target.
        if (this.stepX >= 0) {
            if (this.props[8] > this.targetX) {
                this.props[8] = ((short)this.targetX);
            }
        } else if (this.props[8] < this.targetX) {
            this.props[8] = ((short)this.targetX);
        }
        if (this.stepY >= 0) {
            if (this.props[9] > this.targetY) {
                this.props[9] = ((short)this.targetY);
            }
        } else if (this.props[9] < this.targetY) {
            this.props[9] = ((short)this.targetY);
        }
        this.stepsLeft -= 1;
        // The dash ends when steps run out or the target is reached. super.setAction is used so
        // Hero.setAction does not set up another dash for action 9.
        if ((this.stepsLeft <= 0) || ((this.props[8] == this.targetX) && (this.props[9] == this.targetY))) {
            if (this.returnAfterMove) {
                super.setAction((short)9);
            } else {
                super.setAction((short)6);
                // Reset so the partner's next dash returns normally again.
                this.returnAfterMove = true;
            }
        }
    }

    public final void updateAttack() {
        if (isAnimationDone()) {
            // In a three-unit battle with a swap partner, the partner is moved back to the
            // position saved before its dash.
            if ((BattleScene.playerUnits.length == 3) && (this.partner != null)) {
                this.partner.props[8] = ((short)this.partner.savedX);
                this.partner.props[9] = ((short)this.partner.savedY);
            }
            this.props[8] = ((short)this.savedX);
            this.props[9] = ((short)this.savedY);
            // awaitingInput is set when the hero returns to the saved spot and enters action 6.
            awaitingInput = true;
            setAction((short)6);
        }
    }

    public final void updateEnter() {
        if (isAnimationDone()) {
            setAction((short)6);
        }
    }

    public final void updateDying() {
        // When the death animation ends, flags 8 and 512 are cleared, flag 256 is set and the
        // actor is marked done.
        if (isAnimationDone()) {
            clearFlag(8);
            clearFlag(512);
            setFlag(256);
            setDone(true);
        }
    }

    /**
     * stats[16] holds the level. With recalcBase false, each stat gains formula(level) minus
     * formula(level - 1). For example, {0, 0, 500, 1000} gives 25 at level 3 and 20 at level 2, so
     * the gain is 5.
     */
    public final void setLevel(int level, boolean recalcBase) {
        this.stats[16] = ((short)level);
        for (int i = 0; i <= 11; i++) {
            short[] formula = GameDataLoader.heroLevels[this.props[14]][i];
            // All-zero formulas are skipped, so those stats keep their current values.
            if ((formula[0] != 0) || (formula[1] != 0) || (formula[2] != 0) || (formula[3] != 0)) {
                this.stats[i] = ((short)(this.stats[i] + (short)(computeStat(level, formula) - (recalcBase ? 0 : computeStat(level - 1, formula)))));
            }
        }
        // Refills stats[1] from stats[2] and stats[3] from stats[4] after every level change;
        // canCast treats stats[3] as the current pool and stats[4] as its maximum.
        this.stats[1] = this.stats[2];
        this.stats[3] = this.stats[4];
    }

    // Cubic growth formula: (c0*L^3 + c1*L^2 + c2*L + c3) / 100
    private static final short computeStat(int level, short[] c) {
        // For example, {1, 0, 0, 0} at level 10 gives 1000 / 100 = 10. Integer division drops the
        // remainder of each call on its own.
        return (short)((c[0] * level * level * level + c[1] * level * level + c[2] * level + c[3]) / 100);
    }

    public final byte[][] getFrames() {
        return null;
    }

    public final void prepareForBattle() {
        // Saves action, frame, position and direction so restoreAfterBattle can restore them;
        // without a prior call, those fields are still 0.
        this.savedAction = this.props[3];
        this.savedFrame = this.props[6];
        this.stashedX = this.props[8];
        this.stashedY = this.props[9];
        this.savedDirection = this.props[15];
        setFlag(1024);
    }

    public final void restoreAfterBattle() {
        this.props[6] = this.savedFrame;
        // Frame is written first, then action, position and direction, and the 1024 flag is
        // cleared last so updateFrame's input handling stays off until everything is restored.
        setAction(this.savedAction);
        setPosition(this.stashedX, this.stashedY);
        setDirection(this.savedDirection);
        clearFlag(1024);
    }

    // Converts stored experience into levels; returns {new level, levels credited to the party slot}
    public final int[] levelUp() {
        int[] result = new int[2];
        // stats[24] is stored experience and stats[11] the threshold. setLevel also changes
        // stats[11] (formula index 11), so every pass compares against the threshold for the new
        // level.
        while (this.stats[24] >= this.stats[11]) {
            this.stats[24] -= this.stats[11];
            short level;
            // At the level cap stats[27], experience is still spent but the level, stats and
            // points do not rise.
            if ((level = this.stats[16]) < this.stats[27]) {
                int index = -1;
                for (int i = 0; i < GameWorld.partySize; i++) {
                    if (this.props[1] == GameWorld.partyIds[i]) {
                        index = i;
                        break;
                    }
                }
                // The party counter moves only when this actor's id is among GameWorld.partyIds.
                if (index != -1) {
                    GameWorld.levelUpCounts[index]++;
                    result[1]++;
                }
                level++;
                this.stats[28]++;
                // result[0] stays 0 when no level is gained; result[1] counts only levels gained
                // while in the party list.
                result[0] = level;
                setLevel(level, false);
            }
        }
        return result;
    }

    public final boolean isInvisible() {
        // Action 13 is the only action that counts as invisible.
        return this.props[3] == 13;
    }
}
