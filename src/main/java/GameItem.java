/**
 * Represents one inventory or shop entry as a six-int state array, where the kind in slot 0 (0
 * equipment, 1 item, 2 skill) selects which GameDataLoader table the data id in slot 1 indexes.
 * Most getters switch on that kind to read a name, text, price, icon, stat column or list, and
 * fall back to a placeholder or -1 for other kinds. create builds entries with a packed key that
 * assignId extends bit by bit, and listForShop builds the entries for one set's id lists. typeOf
 * maps an id to a group and row number through a static table. Every instance reads tables filled
 * by GameDataLoader.load, so load must have run first.
 */
public final class GameItem
{
    /**
     * Six slots: 0 is the kind, 1 the data id into that kind's tables, 2 a counter changed by
     * addCounter, 3 the key from create plus any assignId bits, 4 the chain index read by
     * getMaxLevel, and 5 the slot value, which create sets to -1.
     */
    public int[] state;
    /**
     * The table is indexed [group][row][k]. typeOf searches all five ids in each row.
     */
    public static short[][][] groupTable = {
        {
            {0, 47, 48, 49, 50},
            {7, 51, 52, 53, 54},
            {29,55, 56, 57, 58},
            {34,59, 60, 61, 62},
            {1, 63, 64, 65, 66},
            {2, 67, 68, 69, 70}
        },
        {
            {5, 71, 72, 73, 74},
            {6, 75, 76, 77, 78},
            {30,79, 80, 81, 82},
            {32,83, 84, 85, 86},
            {8, 87, 88, 89, 90},
            {9, 91, 92, 93, 94}
        },
        {
            {18,95, 96, 97, 98},
            {4, 99, 100,101,102},
            {22,103,104,105,106},
            {3, 107,108,109,110},
            {31,111,112,113,114},
            {33,115,116,117,118}
        }
    };

    public GameItem()
    {
        state = new int[6];
    }

    /**
     * Returns the same slot as getId: the key from encodeKey with any bits later ORed in by
     * assignId.
     */
    public final int getFlags()
    {
        return state[3];
    }

    public final int getKind()
    {
        return state[0];
    }

    public final int getTemplateId()
    {
        return state[1];
    }

    public final int getId()
    {
        return state[3];
    }

    public final int getCounter()
    {
        return state[2];
    }

    public final int getSlot()
    {
        return state[5];
    }

    public final String getName()
    {
        // The kind picks the table, and column 0 of each text row is the name. Any other kind
        // falls through to a fixed placeholder.
        switch (state[0])
        {
        default:
            break;

        case 2:
            return GameDataLoader.skillTexts[state[1]][0];

        case 1:
            return GameDataLoader.itemTexts[state[1]][0];

        case 0:
            return GameDataLoader.equipTexts[state[1]][0];
        }
        return "未命名";
    }

    public final String getDescription()
    {
        switch (state[0])
        {
        default:
            break;

        case 2:
            // Column 2 of a skill's texts is its description template. load keeps it per skill
            // even when the name is shared along a chain.
            String template = GameDataLoader.skillTexts[state[1]][2];
            // Copies go into fresh twelve-slot arrays, so anything applyEquipBonus writes stays
            // out of the loaded tables. The values row needs at least twelve entries and the pairs
            // row at most twelve, or arraycopy throws.
            short[] stats = new short[12];
            short[] values = new short[12];
            short[] pairs = new short[12];
            System.arraycopy(GameDataLoader.skillStats[state[1]], 0, stats, 0, 12);
            System.arraycopy(GameDataLoader.skillValues[state[1]], 0, values, 0, 12);
            System.arraycopy(GameDataLoader.skillPairs[state[1]], 0, pairs, 0, GameDataLoader.skillPairs[state[1]].length);
            // The return value decides how each 'x' is filled. -1 appends every nonzero value, -2
            // prints an error and drops the 'x', and any other value is an index into values.
            int valueIndex = BattleScene.applyEquipBonus(stats, values, pairs, state[1]);
            StringBuffer stringBuffer = new StringBuffer(30);
            // Each 'x' in the template is replaced by the skill's value
            for (int i = 0; i < template.length(); i++)
            {
                char ch = template.charAt(i);
                if (ch == 'x')
                {
                    if (valueIndex == -1)
                    {
                        // Nonzero values are appended with no separator, so values 10, 0, 5 turn
                        // 'deal x' into 'deal 105'.
                        for (int j = 0; j < values.length; j++)
                        {
                            if (values[j] != 0)
                            {
                                stringBuffer.append(values[j]);
                            }
                        }
                    }
                    else if (valueIndex == -2)
                    {
                        System.out.print("数据修改错误,请检查！");
                    }
                    else
                    {
                        // Example: a valueIndex of 3 with values[3] of 50 turns 'deal x damage'
                        // into 'deal 50 damage'.
                        stringBuffer.append(values[valueIndex]);
                    }
                }
                else
                {
                    stringBuffer.append(ch);
                }
            }
            return stringBuffer.toString();

        case 1:
            // Items and equipment return their template unchanged, with no 'x' substitution.
            return GameDataLoader.itemTexts[state[1]][2];

        case 0:
            return GameDataLoader.equipTexts[state[1]][2];
        }
        return "未命名";
    }

    /**
     * Returns group * 10 + row for the first row that holds id, or -1 if none does. For example,
     * 83 sits in group 1, row 3, giving 13, and 0 gives 0. The loop fixes the number of rows per
     * group at six.
     */
    public static int typeOf(int id)
    {
        int groupCount = GameItem.groupTable.length;
        for (int group = 0; group < groupCount; group++)
        {
            for (int slot = 0; slot < 6; slot++)
            {
                for (int k = 0; k < 5; k++)
                {
                    if (GameItem.groupTable[group][slot][k] == id)
                    {
                        return slot + group * 10;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns column 1 of the text row. Other kinds get a fixed placeholder text.
     */
    public final String getInfo()
    {
        switch (state[0])
        {
        default:
            break;

        case 2:
            return GameDataLoader.skillTexts[state[1]][1];

        case 1:
            return GameDataLoader.itemTexts[state[1]][1];

        case 0:
            return GameDataLoader.equipTexts[state[1]][1];
        }
        return "无描述";
    }

    /**
     * The price column differs by kind: column 6 of skillStats, and column 1 of itemStats and
     * equipStats. An unknown kind returns -1.
     */
    public final short getPrice()
    {
        switch (state[0])
        {
        default:
            break;

        case 2:
            return GameDataLoader.skillStats[state[1]][6];

        case 1:
            return GameDataLoader.itemStats[state[1]][1];

        case 0:
            return GameDataLoader.equipStats[state[1]][1];
        }
        return -1;
    }

    /**
     * The type column is column 3 for equipment and items and column 1 for skills.
     */
    public final short getType()
    {
        switch (state[0])
        {
        case 0:
            return GameDataLoader.equipStats[state[1]][3];

        case 1:
            return GameDataLoader.itemStats[state[1]][3];

        case 2:
            return GameDataLoader.skillStats[state[1]][1];
        }
        return -1;
    }

    public final short getIcon()
    {
        switch (state[0])
        {
        default:
            break;

        case 2:
            return GameDataLoader.skillStats[state[1]][0];

        case 1:
            return GameDataLoader.itemStats[state[1]][0];

        case 0:
            return GameDataLoader.equipStats[state[1]][0];
        }
        return -1;
    }

    /**
     * The counter changes by delta with no clamping, and delta may be negative.
     */
    public final void addCounter(int delta)
    {
        state[2] += delta;
    }

    /**
     * Sets bits and never clears them. For example, after create(0, 5, ...) the key is 0x50000,
     * and assignId(1) returns 0x50001.
     */
    public final int assignId(int bit)
    {
        state[3] |= bit;
        return state[3];
    }

    /**
     * Only equipment qualifies. The result is true when this entry's data id is listed in
     * groupMembers[job].
     */
    public final boolean isUsableBy(int job)
    {
        if (state[0] != 0)
        {
            return false;
        }
        // job here is an index into groupMembers, not a data id.
        if (job >= GameDataLoader.groupMembers.length)
        {
            return false;
        }
        for (int l = 0; l < GameDataLoader.groupMembers[job].length; l++)
        {
            short memberId = GameDataLoader.groupMembers[job][l];
            if (memberId == state[1])
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the length of the chain stored at index state[4]; a chain {0, 1, 2} gives 3.
     */
    public final int getMaxLevel()
    {
        return GameDataLoader.chains[state[4]].length;
    }

    /**
     * Equality is by name only, so two entries of different kinds or ids with the same name
     * compare equal. After load, skills in one upgrade chain share the head's name, so all their
     * levels match each other.
     */
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof GameItem))
        {
            return false;
        }
        if (this == obj || getName().equals(((GameItem)obj).getName()))
        {
            return true;
        }
        return false;
    }

    /**
     * Builds a debug line with the kind label, data id, name and short text.
     */
    public final String toString()
    {
        String s = "";
        switch (state[0])
        {
        case 0:
            s = "装备";
            break;

        case 1:
            s = "物品";
            break;

        case 2:
            s = "技能";
            break;

        default:
            s = "未知大类型";
            break;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("Type=\"");
        sb.append(s);
        sb.append("\", dataID=\"");
        sb.append(state[1]);
        sb.append("\", name=\"");
        sb.append(getName());
        sb.append("\", desc=\"");
        sb.append(getInfo());
        sb.append("\"");
        return sb.toString();
    }

    /**
     * index selects a column of the kind's stats row, which has 12 columns for skills, 8 for items
     * and 9 for equipment.
     */
    public final short getAttribute(int index)
    {
        switch (state[0])
        {
        default:
            break;

        case 2:
            return GameDataLoader.skillStats[state[1]][index];

        case 1:
            return GameDataLoader.itemStats[state[1]][index];

        case 0:
            return GameDataLoader.equipStats[state[1]][index];
        }
        return -1;
    }

    /**
     * Returns the loaded row itself, not a copy, so writes to it change the shared table.
     */
    public final short[] getValues()
    {
        switch (state[0])
        {
        default:
            break;

        case 2:
            return GameDataLoader.skillValues[state[1]];

        case 1:
            return GameDataLoader.itemValues[state[1]];

        case 0:
            return GameDataLoader.equipValues[state[1]];
        }
        return null;
    }

    /**
     * Equipment has no pairs list in the data file, so it returns null, just as an unknown kind
     * does.
     */
    public final short[] getPairs()
    {
        switch (state[0])
        {
        default:
            break;

        case 2:
            return GameDataLoader.skillPairs[state[1]];

        case 1:
            return GameDataLoader.itemPairs[state[1]];

        case 0:
            return null;
        }
        return null;
    }

    public static final GameItem create(int type, int id, int flags)
    {
        // A data id of -1 gives null instead of an entry, which leaves a null slot in
        // listForShop's result. Slots 2 and 4 start at 0.
        if (id == -1)
        {
            return null;
        }
        GameItem result = new GameItem();
        result.state[0] = type;
        result.state[1] = id;
        // The starting flags are the type and id key. Only the low 16 bits are free for assignId.
        result.state[3] = encodeKey(type, id, 0);
        result.state[5] = -1;
        return result;
    }

    /**
     * Packs type into bits 28 and up and id into bits 16 to 27, so type 2 and id 5 give
     * 0x20050000. An id of 4096 or more spills into the type bits.
     */
    public static final int encodeKey(int type, int id, int unused)
    {
        return type << 28 | id << 16;
    }

    /**
     * Compares names like equals does, but without the type check. Both arguments must be
     * non-null.
     */
    public static final boolean sameName(GameItem a, GameItem b)
    {
        return a.getName().equals(b.getName());
    }

    /**
     * i is a set index into GameDataLoader's set lists. The result holds equipment first, then
     * items, then skills, and its size is their total.
     */
    public static final GameItem[] listForShop(int i)
    {
        int equipCount = GameDataLoader.equipIds[i].length;
        int itemCount = GameDataLoader.itemIds[i].length;
        int skillCount = GameDataLoader.skillIds[i].length;
        int next = 0;
        GameItem children[] = new GameItem[equipCount + itemCount + skillCount];
        for (int k = 0; k < equipCount; k++)
        {
            children[next++] = create(0, GameDataLoader.equipIds[i][k], -1);
        }

        for (int k = 0; k < itemCount; k++)
        {
            children[next++] = create(1, GameDataLoader.itemIds[i][k], -1);
        }

        for (int k = 0; k < skillCount; k++)
        {
            children[next++] = create(2, GameDataLoader.skillIds[i][k], -1);
        }

        return children;
    }
}
