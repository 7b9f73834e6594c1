/*
 * Reads the binary resource gameData.bin into public static tables of texts and shorts for grades,
 * labels, messages, statuses, skills, equipment, items, skill groups, heroes, sets and enemies.
 * load reads the stream in a fixed order: a leading int block, the text lists and statuses, and
 * the skill records, then six sections, each read by its own private method from the same stream.
 * After the skill records it links skills into upgrade chains through column 2 of skillStats, and
 * it copies each chain head's name and short text onto the later skills. Other classes read these
 * tables directly, so load has to run before them. findChainIndex finds the chain that holds a
 * given skill id.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameDataLoader
{
    private static int messageCount;
    private static int gradeCount;
    public static int statusCount;
    private static String[] gradeNames;
    public static String[] labels;
    public static String[] messages;
    public static String[] statusNames;
    public static short[][] statusStats;
    public static String[][] skillTexts;
    /**
     * Twelve shorts per skill. Column 2 holds the id of the skill this one upgrades to, or -1, and
     * load builds chains from it.
     */
    public static short[][] skillStats;
    private static short[][] skillAux;
    public static short[][] skillPairs;
    public static short[][] skillValues;
    /**
     * Each row lists skill ids from a chain head along its upgrade links, head first.
     * GameItem.getMaxLevel uses a row's length.
     */
    public static short[][] chains;
    public static String[][] equipTexts;
    public static short[][] equipStats;
    private static short[][] equipAux;
    public static short[][] equipValues;
    public static String[][] itemTexts;
    public static short[][] itemStats;
    public static short[][] itemValues;
    public static short[][] itemPairs;
    private static String[][] groupNames;
    /**
     * Row length comes from the member count in the file, not from the 8 used at allocation.
     */
    public static short[][] groupMembers;
    private static short[][] groupPairs;
    public static String[][] heroNames;
    public static short[][] heroStats;
    /**
     * Indexed [hero][grade][4]. The grade dimension is sized by gradeCount, with one row of four
     * shorts per level read from the file.
     */
    public static short[][][] heroLevels;
    public static short[][] heroExtra;
    public static short[][] heroPairs;
    public static short[][] heroList;
    private static String[][] setNames;
    private static short[][] setStats;
    /**
     * skillIds, equipIds and itemIds are indexed by set and hold the data ids that
     * GameItem.listForShop turns into entries.
     */
    public static short[][] skillIds;
    public static short[][] equipIds;
    public static short[][] itemIds;
    public static String[][] enemyNames;
    public static short[][] enemyStats;
    public static short[][] enemyList;
    public static short[][] enemyValues;

    public static void load()
    {
        // Free heap before loading. It is compared with the value after loading to print an
        // approximate memory cost.
        long freeMemory = Runtime.getRuntime().freeMemory();
        DataInputStream _dataStream = null;
        try
        {
            // 读取游戏数据
            _dataStream = GameUtil.openResource("gameData.bin");
            // The first byte is one less than the number of ints that follow, so a byte of 4 reads
            // five ints. They are read so that the stream moves on to the text lists.
            int[] curve = new int[_dataStream.readByte() + 1];
            for (int i = 0; i < curve.length; i++)
                curve[i] = _dataStream.readInt();
            // 读取游戏文本数据
            DataInputStream dataStream = _dataStream;
            // One byte is read and discarded so that the next byte read is the grade count.
            _dataStream.readByte();
            // Counts come from readByte, which is signed, so a list holds 0 to 127 entries. A byte
            // above 127 reads as negative, the allocation throws, and the load ends in the catch
            // below. gradeCount also sizes heroLevels later.
            gradeNames = new String[gradeCount = dataStream.readByte()];
            for (int i = 0; i < gradeCount; i++)
                gradeNames[i] = dataStream.readUTF();
            labels = new String[dataStream.readByte()];
            for (int i = 0; i < labels.length; i++)
                labels[i] = dataStream.readUTF();
            messages = new String[messageCount = dataStream.readByte()];
            for (int i = 0; i < messageCount; i++)
                messages[i] = dataStream.readUTF();
            statusNames = new String[statusCount = dataStream.readByte()];
            // Each status has exactly four shorts after its name.
            statusStats = new short[statusCount][4];
            for (int i = 0; i < statusCount; i++)
            {
                statusNames[i] = dataStream.readUTF();
                statusStats[i][0] = dataStream.readShort();
                statusStats[i][1] = dataStream.readShort();
                statusStats[i][2] = dataStream.readShort();
                statusStats[i][3] = dataStream.readShort();
            }
            // Each skill record holds three UTF strings and twelve shorts, then aux and values
            // lists that each start with a byte count, then a pairs list whose byte count is
            // doubled.
            DataInputStream skillStream = _dataStream;
            int skillCount = _dataStream.readByte();
            skillTexts = new String[skillCount][3];
            skillStats = new short[skillCount][12];
            skillAux = new short[skillCount][];
            skillPairs = new short[skillCount][];
            skillValues = new short[skillCount][];
            Vector skillIndices = new Vector();
            for (int i = 0; i < skillCount; i++)
            {
                skillIndices.addElement(String.valueOf(i));
                skillTexts[i][0] = skillStream.readUTF();
                skillTexts[i][1] = skillStream.readUTF();
                skillTexts[i][2] = skillStream.readUTF();
                skillStats[i][0] = skillStream.readShort();
                skillStats[i][1] = skillStream.readShort();
                skillStats[i][2] = skillStream.readShort();
                skillStats[i][3] = skillStream.readShort();
                skillStats[i][4] = skillStream.readShort();
                skillStats[i][5] = skillStream.readShort();
                skillStats[i][6] = skillStream.readShort();
                skillStats[i][7] = skillStream.readShort();
                skillStats[i][8] = skillStream.readShort();
                skillStats[i][9] = skillStream.readShort();
                skillStats[i][10] = skillStream.readShort();
                skillStats[i][11] = skillStream.readShort();
                skillAux[i] = readShortArray(skillStream);
                skillValues[i] = readShortList(skillStream);
                // A count byte of 2 here reads four shorts, stored as two consecutive pairs.
                skillPairs[i] = readDoubledShortArray(skillStream);
            }
            // A chain starts at every skill that no other skill upgrades to
            boolean[] isChainHead = new boolean[skillCount];
            // Each skill named in column 2 is counted off once, however many skills name it, which
            // gives the number of heads. A skill can be a head only if no other skill names it.
            int chainCount = skillCount;
            for (int k = 0; k < skillCount; k++)
                isChainHead[k] = true;
            // A skill named by several others is counted only once, because its flag is cleared on
            // the first hit. A column value other than -1 that lies outside 0 to skillCount-1
            // throws and aborts the load.
            for (int j = 0; j < skillCount; j++)
                if (skillStats[j][2] != -1 && isChainHead[skillStats[j][2]])
                {
                    chainCount--;
                    isChainHead[skillStats[j][2]] = false;
                }
            // Example: column 2 values 1, 2, -1, -1 for skills 0 to 3 mark skills 1 and 2 as
            // non-heads. That leaves chainCount at 2 and gives the chains {0,1,2} and {3}.
            GameDataLoader.chains = new short[chainCount][];
            int k = 0;
            // Only heads start a walk. Skills on a loop with no head, such as 0 to 1 and back to
            // 0, end up in no chain, and findChainIndex returns -1 for them.
            for (int j = 0; j < skillCount; j++)
                if (isChainHead[j])
                {
                    Vector chain = new Vector();
                    chain.addElement(String.valueOf(j));
                    int chainId = skillStats[j][2];
                    while (chainId != -1)
                    {
                        // Ids are stored as strings so that Vector.contains can spot a skill
                        // already visited. A repeat means the links loop back; it is reported and
                        // ends this walk with the chain built so far.
                        if (!chain.contains(String.valueOf(chainId)))
                        {
                            chain.addElement(String.valueOf(chainId));
                            chainId = skillStats[chainId][2];
                        }
                        else
                        {
                            System.out.println(">>Error! 技能数据编辑错误，升级数据间非单一关联!请修正");
                            chainId = -1;
                        }
                    }
                    // The collected strings are parsed back to shorts into a row of exact size.
                    GameDataLoader.chains[k] = new short[chain.size()];
                    for (int h = 0; h < chain.size(); h++)
                        GameDataLoader.chains[k][h] = Short.parseShort((String)chain.elementAt(h));
                    k++;
                }
            // Every skill in a chain takes the name and short description of its first skill
            for (int index = 0; index < GameDataLoader.chains.length; index++)
                for (int h = 1; h < GameDataLoader.chains[index].length; h++)
                {
                    skillTexts[chains[index][h]][0] = skillTexts[chains[index][0]][0];
                    skillTexts[chains[index][h]][1] = skillTexts[chains[index][0]][1];
                }
            // The file holds these sections in this order. readHeroSection also needs
            // gradeCount, which was read above.
            readEquipSection(_dataStream);
            readItemSection(_dataStream);
            readSkillGroupSection(_dataStream);
            readHeroSection(_dataStream);
            readSetSection(_dataStream);
            readEnemySection(_dataStream);
            _dataStream.close();
        }
        catch (Exception ex)
        {
            // Any read or format failure lands here. Tables assigned before the failure keep their
            // new contents, a table being filled at that moment stays partly filled, and later
            // tables keep whatever they held before.
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                // This also runs after a failure. If the stream was never opened, the resulting
                // NullPointerException is swallowed by the empty catch.
                _dataStream.close();
            }
            catch (Exception ex)
            {
            }
        }
        // Prints the drop in free heap in KB. Garbage collection during loading can make this
        // figure low or negative.
        System.out.println(
        new StringBuffer().append("GameData Mem :").append(
            (freeMemory - Runtime.getRuntime().freeMemory()) / 1024L).append(
            "k").toString());
    }

    /**
     * Reads a signed byte count followed by that many shorts. A zero count gives an empty array
     * rather than null.
     */
    private static short[] readShortList(DataInputStream stream)
    throws IOException
    {
        short itemCount = stream.readByte();
        short[] shortArr = new short[itemCount];
        int i = 0;
        for (int j = itemCount; i < j; i++)
            shortArr[i] = stream.readShort();
        return shortArr;
    }

    /**
     * Reads a byte count of pairs and returns twice that many shorts. For example, a count of 3
     * reads six shorts laid out as three consecutive pairs.
     */
    private static short[] readDoubledShortArray(DataInputStream stream)
    throws IOException
    {
        short itemCount = stream.readByte();
        itemCount <<= 1;
        short[] shortArr = new short[itemCount];
        int i = 0;
        for (int j = itemCount; i < j; i++)
            shortArr[i] = stream.readShort();
        return shortArr;
    }

    /**
     * Same layout as readShortList: a byte count, then that many shorts.
     */
    private static short[] readShortArray(DataInputStream stream)
    throws IOException
    {
        short itemCount = stream.readByte();
        short[] shortArr = new short[itemCount];
        int i = 0;
        for (int j = itemCount; i < j; i++)
            shortArr[i] = stream.readShort();
        return shortArr;
    }

    /**
     * Scans the chains in order and returns the index of the first one containing id, or -1 when
     * no chain holds it. A skill reachable from two heads reports the earlier head's chain.
     */
    public static int findChainIndex(int id)
    {
        short[][] chains = GameDataLoader.chains;
        for (int i = 0; i < chains.length; i++)
            for (int j = 0; j < chains[i].length; j++)
                if (chains[i][j] == id)
                    return i;
        return -1;
    }

    /**
     * Each equipment record holds three UTF strings and nine shorts, then aux and values lists,
     * each starting with a byte count. There is no pairs list, which is why GameItem.getPairs
     * returns null for equipment.
     */
    private static void readEquipSection(DataInputStream stream) throws IOException
    {
        short itemCount = stream.readByte();
        equipTexts = new String[itemCount][3];
        equipStats = new short[itemCount][9];
        equipAux = new short[itemCount][];
        equipValues = new short[itemCount][];
        for (int i = 0; i < itemCount; i++)
        {
            equipTexts[i][0] = stream.readUTF();
            equipTexts[i][1] = stream.readUTF();
            equipTexts[i][2] = stream.readUTF();
            equipStats[i][0] = stream.readShort();
            equipStats[i][1] = stream.readShort();
            equipStats[i][2] = stream.readShort();
            equipStats[i][3] = stream.readShort();
            equipStats[i][4] = stream.readShort();
            equipStats[i][5] = stream.readShort();
            equipStats[i][6] = stream.readShort();
            equipStats[i][7] = stream.readShort();
            equipStats[i][8] = stream.readShort();
            equipAux[i] = readShortArray(stream);
            equipValues[i] = readShortList(stream);
        }
    }

    /**
     * Each item record holds three UTF strings, eight shorts, a values list with a byte count, and
     * a pairs list whose byte count is doubled.
     */
    private static void readItemSection(DataInputStream stream) throws IOException
    {
        short itemCount = stream.readByte();
        itemTexts = new String[itemCount][3];
        itemStats = new short[itemCount][8];
        itemValues = new short[itemCount][];
        itemPairs = new short[itemCount][];
        for (int i = 0; i < itemCount; i++)
        {
            itemTexts[i][0] = stream.readUTF();
            itemTexts[i][1] = stream.readUTF();
            itemTexts[i][2] = stream.readUTF();
            itemStats[i][0] = stream.readShort();
            itemStats[i][1] = stream.readShort();
            itemStats[i][2] = stream.readShort();
            itemStats[i][3] = stream.readShort();
            itemStats[i][4] = stream.readShort();
            itemStats[i][5] = stream.readShort();
            itemStats[i][6] = stream.readShort();
            itemStats[i][7] = stream.readShort();
            itemValues[i] = readShortList(stream);
            itemPairs[i] = readDoubledShortArray(stream);
        }
    }

    /**
     * Unlike the sections above, this one uses short counts inside each record. A record holds one
     * UTF name, a short member count with that many member ids, and a short pair count followed by
     * twice that many shorts. Only the first of each group's two name slots is filled.
     */
    private static void readSkillGroupSection(DataInputStream stream) throws IOException
    {
        short itemCount = stream.readByte();
        groupNames = new String[itemCount][2];
        groupMembers = new short[itemCount][8];
        groupPairs = new short[itemCount][];
        for (int i = 0; i < itemCount; i++)
        {
            groupNames[i][0] = stream.readUTF();
            short size = stream.readShort();
            // The preallocated eight-slot row is replaced, so a row's length is the member count
            // from the file. GameItem.isUsableBy loops over that length.
            groupMembers[i] = new short[size];
            int j = 0;
            for (int k = size; j < k; j++)
                groupMembers[i][j] = stream.readShort();
            size = stream.readShort();
            // Example: a pair count of 4 reads eight shorts.
            int pairCount = size << 1;
            groupPairs[i] = new short[pairCount];
            for (int k = 0; k < pairCount; k++)
                groupPairs[i][k] = stream.readShort();
        }
    }

    /**
     * Each hero record holds two UTF strings, fifteen shorts, a short level count with four shorts
     * per level, and five extra shorts. Then come a short pair count, doubled as in the other pair
     * lists, and a list with a byte count.
     */
    private static void readHeroSection(DataInputStream stream) throws IOException
    {
        short itemCount = stream.readByte();
        heroNames = new String[itemCount][2];
        heroStats = new short[itemCount][15];
        // The grade dimension uses gradeCount from the text block, so load must read it before
        // calling this method.
        heroLevels = new short[itemCount][gradeCount][4];
        heroExtra = new short[itemCount][5];
        heroPairs = new short[itemCount][];
        heroList = new short[itemCount][];
        for (int i = 0; i < itemCount; i++)
        {
            heroNames[i][0] = stream.readUTF();
            heroNames[i][1] = stream.readUTF();
            heroStats[i][0] = stream.readShort();
            heroStats[i][1] = stream.readShort();
            heroStats[i][2] = stream.readShort();
            heroStats[i][3] = stream.readShort();
            heroStats[i][4] = stream.readShort();
            heroStats[i][5] = stream.readShort();
            heroStats[i][6] = stream.readShort();
            heroStats[i][7] = stream.readShort();
            heroStats[i][8] = stream.readShort();
            heroStats[i][9] = stream.readShort();
            heroStats[i][10] = stream.readShort();
            heroStats[i][11] = stream.readShort();
            heroStats[i][12] = stream.readShort();
            heroStats[i][13] = stream.readShort();
            heroStats[i][14] = stream.readShort();
            // A level count above gradeCount runs past heroLevels and throws. A smaller count
            // leaves the remaining grade rows at zero.
            short levelCount = stream.readShort();
            for (int j = 0; j < levelCount; j++)
            {
                heroLevels[i][j][0] = stream.readShort();
                heroLevels[i][j][1] = stream.readShort();
                heroLevels[i][j][2] = stream.readShort();
                heroLevels[i][j][3] = stream.readShort();
            }
            heroExtra[i][0] = stream.readShort();
            heroExtra[i][1] = stream.readShort();
            heroExtra[i][2] = stream.readShort();
            heroExtra[i][3] = stream.readShort();
            heroExtra[i][4] = stream.readShort();
            // levelCount is reused here to hold the pair count.
            levelCount = stream.readShort();
            int idx = levelCount << 1;
            heroPairs[i] = new short[idx];
            for (int k = 0; k < idx; k++)
                heroPairs[i][k] = stream.readShort();
            heroList[i] = readShortArray(stream);
        }
    }

    /**
     * Each set holds two UTF strings and two shorts, then three id lists with short counts, in the
     * order skills, equipment, items. GameItem.listForShop returns them in a different order:
     * equipment, items, skills.
     */
    private static void readSetSection(DataInputStream stream) throws IOException
    {
        short itemCount = stream.readByte();
        setNames = new String[itemCount][2];
        setStats = new short[itemCount][2];
        skillIds = new short[itemCount][];
        equipIds = new short[itemCount][];
        itemIds = new short[itemCount][];
        for (int i = 0; i < itemCount; i++)
        {
            setNames[i][0] = stream.readUTF();
            setNames[i][1] = stream.readUTF();
            setStats[i][0] = stream.readShort();
            setStats[i][1] = stream.readShort();
            short count = stream.readShort();
            skillIds[i] = new short[count];
            for (int j = 0; j < count; j++)
                skillIds[i][j] = stream.readShort();
            count = stream.readShort();
            equipIds[i] = new short[count];
            for (int k = 0; k < count; k++)
                equipIds[i][k] = stream.readShort();
            count = stream.readShort();
            itemIds[i] = new short[count];
            for (int j = 0; j < count; j++)
                itemIds[i][j] = stream.readShort();
        }
    }

    /**
     * Each enemy record holds two UTF strings and sixteen shorts, then a list and a values list,
     * both with byte counts.
     */
    private static void readEnemySection(DataInputStream stream) throws IOException
    {
        short itemCount = stream.readByte();
        enemyNames = new String[itemCount][2];
        enemyStats = new short[itemCount][16];
        enemyList = new short[itemCount][];
        enemyValues = new short[itemCount][];
        for (int i = 0; i < itemCount; i++)
        {
            enemyNames[i][0] = stream.readUTF();
            enemyNames[i][1] = stream.readUTF();
            enemyStats[i][0] = stream.readShort();
            enemyStats[i][1] = stream.readShort();
            enemyStats[i][2] = stream.readShort();
            enemyStats[i][3] = stream.readShort();
            enemyStats[i][4] = stream.readShort();
            enemyStats[i][5] = stream.readShort();
            enemyStats[i][6] = stream.readShort();
            enemyStats[i][7] = stream.readShort();
            enemyStats[i][8] = stream.readShort();
            enemyStats[i][9] = stream.readShort();
            enemyStats[i][10] = stream.readShort();
            enemyStats[i][11] = stream.readShort();
            enemyStats[i][12] = stream.readShort();
            enemyStats[i][13] = stream.readShort();
            enemyStats[i][14] = stream.readShort();
            enemyStats[i][15] = stream.readShort();
            enemyList[i] = readShortArray(stream);
            enemyValues[i] = readShortList(stream);
        }
    }
}
