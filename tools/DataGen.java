/*
 * DataGen: writes every data file of the game into src/main/resources. Run from the repo root:
 *     java tools/DataGen.java
 * (Java 17 single-file launch; not part of the Maven build). Placeholder content only: plain
 * solid rectangles and short texts of our own. Rerun after changing a string in the code, since
 * font.bin holds only the characters the code and the data draw.
 *
 * Map 0: 30 x 30 cells of 16 px. An actor in cell (c, r) stands at x = c*16+8, y = r*16+14.
 *   Walls on the border; a wall along column 15 (rows 1..28, door at rows 7..9); a wall along
 *   row 18 east of it (columns 16..28, door at columns 21..23) closing the chaser's room
 *   (columns 16..28, rows 19..28, darker floor); a short wall on row 16, columns 3..8.
 *   Party start (hero templates 11, 12, 13): cell (5, 8), open area.
 *   Map actors (id = template index):
 *     0 talker       IdleState           (8, 8)   3 cells right of the start
 *     1 shopkeeper   IdleState, shop 1   (5, 5)   3 cells up
 *     2 quest giver  IdleState, quest 0  (5, 11)  3 cells down
 *     3 decoration   StaticActor         (2, 3)
 *     4 wanderer     WanderEnemy(1)      (10, 13)
 *     5 patroller    PatrolEnemy(0)      (22, 5), rect cells 18..26 x 2..8
 *     6 chaser       ChaserActor         (24, 24), range = its room, battle trigger 7
 *     7 battle trigger BattleScene       (27, 27)
 *     8 marker       BlankState          (1, 28)
 *     9 timer        Player              (2, 28)
 *    10 mover        ChaserActor(1)      (11, 3), walks to (14, 3) (target props[19], props[20])
 *   Battle enemies: templates 14, 15, 16 (AttackActor, enemy rows 0, 1, 2).
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

public class DataGen {
    static final String RES = "src/main/resources/";
    static final TreeSet<Character> used = new TreeSet<>();
    static ByteArrayOutputStream buf;
    static DataOutputStream out;

    static void begin() { buf = new ByteArrayOutputStream(); out = new DataOutputStream(buf); }
    static void save(String name) throws IOException { Files.write(Paths.get(RES + name), buf.toByteArray()); }
    static void b(int v) throws IOException { out.writeByte(v); }
    static void i(int v) throws IOException { out.writeInt(v); }
    static void s(int... v) throws IOException { for (int x : v) out.writeShort(x); }
    static void u(String t) throws IOException { for (char c : t.toCharArray()) used.add(c); out.writeUTF(t); }
    static void texts(String... t) throws IOException { b(t.length); for (String x : t) u(x); }
    static void bl(int... v) throws IOException { b(v.length); s(v); }
    static void sl(int... v) throws IOException { s(v.length); s(v); }

    /** A 12-entry stat vector from (index, value) pairs. */
    static int[] vec(int... kv) { int[] v = new int[12]; for (int k = 0; k < kv.length; k += 2) v[kv[k]] = kv[k + 1]; return v; }

    public static void main(String[] args) throws Exception {
        Files.createDirectories(Paths.get(RES));
        gameData();
        world();
        uiData();
        map();
        for (int k = 0; k < 3; k++)
            Files.write(Paths.get(RES + "BFBack_" + k + ".png"), png(240, 320, new int[]{0x2E4A2E, 0x4A3A28, 0x28384E}[k]));
        font();
    }

    // ---------------------------------------------------------------- gameData.bin
    // Hero skill ids per job and slot; tier t of slot r of job g is 47 + 4*(6g+r) + t - 1
    // (GameItem.groupTable), so every id 0..118 is a skill.
    static final int[][] JOB_SKILLS = {{0, 7, 29, 34, 1, 2}, {5, 6, 30, 32, 8, 9}, {18, 4, 22, 3, 31, 33}};
    static final String[][] skText = new String[119][];
    static final int[][] skStat = new int[119][], skVal = new int[119][];

    /** Columns: 0 icon, 1 usage (1 passive), 2 next (-1; the tiers below chain it), 3 target mode, 4 cast fx, 5 hit fx, 6 price, 9 MP cost. */
    static void skill(int id, String name, String info, String desc, int icon, int usage, int mode, int cast, int hit, int mp, int[] v) {
        skText[id] = new String[]{name, info, desc};
        skStat[id] = new int[]{icon, usage, -1, mode, cast, hit, 100, 0, 0, mp, 0, 0};
        skVal[id] = v;
    }

    static void gameData() throws IOException {
        // job 0 (剑客)
        skill(0, "重斩", "重击一个敌人", "攻击一个敌人，攻击加x", 0, 0, 2, -1, 0, 5, vec(1, 20));
        skill(7, "横扫", "攻击全部敌人", "攻击全部敌人，攻击加x", 1, 0, 3, 4, 0, 12, vec(1, 10));
        skill(29, "疗伤", "恢复自身生命", "恢复自身x点生命", 2, 0, 4, 4, 2, 8, vec(1, 60));
        skill(34, "怒斩", "耗一成法力的重击", "消耗一成法力，攻击加x", 3, 0, 2, -1, 1, -10, vec(1, 35));
        skill(1, "铁骨", "被动技能", "被动：防御加x", 4, 1, 4, -1, -1, 0, vec(6, 5));
        skill(2, "战意", "全队提升攻击", "全队攻击加x", 5, 0, 1, 4, 2, 15, vec(5, 5));
        // job 1 (术士)
        skill(5, "火球", "火焰攻击一个敌人", "火焰伤害，法攻加x", 0, 0, 2, 4, 1, 10, vec(3, 25));
        skill(6, "冰雨", "攻击全部敌人", "冰雨伤害，法攻加x", 1, 0, 3, 4, 5, 20, vec(3, 15));
        skill(30, "回春", "治疗一名队友", "为一名队友恢复x点生命", 2, 0, 0, 4, 2, 10, vec(1, 80));
        skill(32, "复苏", "复活一名队友", "复活一名队友并恢复x点生命", 3, 0, 5, 4, 3, 25, vec(1, 50));
        skill(8, "灵盾", "被动技能", "被动：法防加x", 4, 1, 4, -1, -1, 0, vec(8, 5));
        skill(9, "聚灵", "耗两成法力的法术", "消耗两成法力，法攻加x", 5, 0, 2, 4, 1, -20, vec(3, 40));
        // job 2 (道士)
        skill(18, "祈愈", "治疗全部队友", "全部队友恢复x点生命", 0, 0, 1, 4, 2, 18, vec(1, 40));
        skill(4, "还魂", "复活全部队友", "复活全部队友并恢复x点生命", 1, 0, 6, 4, 3, -30, vec(1, 30));
        skill(22, "镇邪", "直接伤害一个敌人", "直接伤害x", 2, 0, 2, -1, 0, 8, vec(1, -25));
        skill(3, "清心", "恢复自身法力", "恢复自身x点法力", 3, 0, 4, 4, 2, 0, vec(3, 20));
        skill(31, "护体", "被动技能", "被动：防御加x", 4, 1, 4, -1, -1, 0, vec(6, 4));
        skill(33, "符击", "符咒攻击一个敌人", "攻击一个敌人，攻击加x", 5, 0, 2, 4, 0, 6, vec(1, 15));
        // enemy skills
        skill(10, "撕咬", "撕咬一个对手", "攻击加x", 6, 0, 2, -1, 0, 0, vec(1, 10));
        skill(11, "毒雾", "攻击全部对手", "法攻加x", 6, 0, 3, 4, 5, 5, vec(3, 8));
        skill(12, "嚎叫", "恢复自身生命", "恢复x点生命", 6, 0, 4, 4, 2, 0, vec(1, 30));
        for (int g = 0; g < 3; g++)
            for (int r = 0; r < 6; r++)
                for (int t = 1; t <= 4; t++) {
                    int base = JOB_SKILLS[g][r], id = 47 + 4 * (6 * g + r) + t - 1, prev = t == 1 ? base : id - 1;
                    skText[id] = skText[base];
                    skStat[id] = skStat[prev].clone();
                    skStat[prev][2] = id;   // upgrade chain base, tier 1 .. 4: a skill's levels 1 .. 5
                    skVal[id] = new int[12];
                    for (int k = 0; k < 12; k++) skVal[id][k] = skVal[base][k] * (2 + t) / 2;
                }
        for (int id = 0; id < 119; id++)
            if (skText[id] == null) skill(id, "备用", "未使用的技能", "攻击加x", 6, 0, 2, -1, 0, 0, vec(1, 5));

        begin();
        b(0); i(0);   // curve table: one int
        b(0);         // ignored byte
        texts("速度", "生命", "生命上限", "法力", "法力上限", "攻击", "防御", "法攻", "法防", "暴击", "闪避", "经验");
        // labels and messages: label i is an actor's name, message i its line
        texts("村民", "店主", "长老", "石像", "野狼", "飞鸟", "妖兽", "信使");
        texts("今天天气不错，出门走走吧。", "欢迎光临，看看需要什么。", "东边有妖兽作乱，请你去看看。", "一座古老的石像。",
                "嗷呜！", "啾啾！", "吼！", "我要把信送到村口。");
        // roles = status names, 4 parameters each
        b(3);
        u("中毒"); s(30, -5, 0, 0);
        u("麻痹"); s(20, 0, 0, 0);
        u("虚弱"); s(30, 0, -5, 0);
        b(119);
        for (int id = 0; id < 119; id++) {
            u(skText[id][0]); u(skText[id][1]); u(skText[id][2]);
            s(skStat[id]);
            b(0);           // aux
            bl(skVal[id]);  // 12 values
            b(0);           // status pairs
        }
        // equipment: 0 icon, 1 price, 2 required level, 3 slot (0 weapon, 1 armour, 2 shoes, 3 helmet, 4 ring)
        b(7);
        equip("铁剑", "普通的剑", "一把普通的铁剑。", 0, 100, 1, 0, vec(5, 5));
        equip("布甲", "普通的衣甲", "粗布缝成的衣甲。", 1, 80, 1, 1, vec(6, 3));
        equip("草鞋", "轻便的鞋子", "草编的鞋子，走得快些。", 2, 50, 1, 2, vec(0, 1));
        equip("皮帽", "普通的头冠", "兽皮做的帽子。", 3, 60, 1, 3, vec(6, 2));
        equip("铜戒", "普通的戒指", "铜制的戒指，提升暴击。", 4, 120, 1, 4, vec(9, 2));
        equip("法杖", "术士专用", "只有术士能用的法杖。", 5, 150, 1, 0, vec(7, 6));
        equip("精钢剑", "五级可用", "精钢打造的剑，五级才能装备。", 6, 400, 5, 0, vec(5, 12));
        // consumables: 0 icon, 1 price, 2 target mode (5/6 revive), 3 category
        // (0/3 map-usable, 2 battle-only, 4 key item, 1 material), 4 cast fx, 5 hit fx
        b(8);
        item("金创药", "恢复生命", "恢复一名队友六十点生命。", 0, 20, 0, 0, -1, 2, vec(1, 60));
        item("回气丹", "恢复法力", "恢复一名队友四十点法力。", 1, 30, 0, 0, -1, 2, vec(3, 40));
        item("还魂丹", "复活队友", "复活一名倒下的队友。", 2, 80, 5, 0, -1, 3, vec(1, 50));
        item("大力丸", "战斗中使用", "战斗中提升一名队友的攻击。", 3, 40, 0, 2, 4, 2, vec(5, 10));
        item("通行令", "重要物品", "出入关口用的令牌。", 4, 0, 0, 4, -1, -1, vec());
        item(MATERIAL, "材料", "妖兽身上的皮，可以用来做东西。", 5, 15, 0, 1, -1, -1, vec());
        item("大还丹", "恢复全队生命", "全部队友恢复四十点生命。", 6, 60, 1, 3, -1, 2, vec(1, 40));
        int[] exp = new int[25];   // the vector runs on to a hero's experience, stats[24]
        exp[24] = 100;
        item("悟道丹", "增加经验", "服下后得到一百点经验。", 7, 100, 0, 3, -1, 2, exp);
        // groups: row g = the equipment class g may use (GameItem.hasTarget); 法杖 (5) only in row 1
        b(3);
        u("剑客可用"); sl(0, 1, 2, 3, 4, 6); s(0);
        u("术士可用"); sl(0, 1, 2, 3, 4, 5, 6); s(0);
        u("道士可用"); sl(0, 1, 2, 3, 4, 6); s(0);
        // hero classes: {speed, maxHP, maxMP, attack, defence, magic attack, magic defence, crit, dodge} as (c2, c3)
        b(3);
        hero(0, "云生", "剑客", new int[]{100, 900, 2000, 10000, 500, 2500, 300, 1500, 200, 600, 100, 500, 100, 400, 0, 800, 0, 500},
                new int[]{0, 1, -1, -1, -1}, 0, 3, 1, 2, 2, 1, 3, 2, 4, 1);
        hero(1, "晴儿", "术士", new int[]{100, 1100, 1500, 7000, 1000, 5000, 200, 800, 100, 400, 300, 1500, 200, 600, 0, 500, 0, 600},
                new int[]{5, -1, 2, -1, -1}, 6, 1, 7, 1);
        hero(2, "明远", "道士", new int[]{100, 1000, 1800, 8000, 800, 4200, 200, 1000, 200, 500, 200, 1200, 200, 800, 0, 500, 0, 500},
                new int[]{-1, 1, -1, 3, -1});
        // sets (shops): skill ids, equipment ids, item ids
        b(2);
        u("杂货铺"); u("日常用品"); s(0, 0); sl(); sl(1, 2, 3, 4); sl(0, 1, 2, 3, 6);
        u("兵器铺"); u("兵器和药"); s(0, 0); sl(); sl(0, 5, 6); sl(0, 1, 5);
        // enemies: 0 level, 1 boss type, 2 battle animation set (setAnimationSet), 3 money, 7 drop %, 8 equipment drop, 9 item drop,
        // 10..15 (skill, chance); base stats as the hero rows, [11] = exp reward
        b(3);
        enemy("野狼", "会撕咬的野狼", new int[]{1, 0, A_ENEMY, 10, 0, 0, 0, 30, -1, 0, 10, 30, 12, 20, -1, 0},
                8, 70, 70, 20, 20, 14, 4, 6, 3, 5, 5, 15);
        enemy("山贼", "拦路的山贼", new int[]{2, 0, A_ENEMY + 1, 50, 0, 0, 0, 100, 2, 0, -1, 0, -1, 0, -1, 0},
                9, 90, 90, 10, 10, 16, 6, 4, 4, 5, 5, 20);
        enemy("树妖", "会放毒雾的树妖", new int[]{3, 0, A_ENEMY + 2, 20, 0, 0, 0, 50, -1, 5, 11, 30, -1, 0, -1, 0},
                6, 120, 120, 30, 30, 12, 8, 12, 6, 0, 0, 30);
        save("gameData.bin");
    }

    static final String MATERIAL = "\u5996\u517d\u76ae"; // Hero.MATERIAL_NAMES[0]

    static void equip(String name, String info, String desc, int icon, int price, int level, int slot, int[] v) throws IOException {
        u(name); u(info); u(desc);
        s(icon, price, level, slot, 0, 0, 0, 0, 0);
        b(0);
        bl(v);
    }

    static void item(String name, String info, String desc, int icon, int price, int mode, int cat, int cast, int hit, int[] v) throws IOException {
        u(name); u(info); u(desc);
        s(icon, price, mode, cat, cast, hit, cat == 2 ? 100 : 0, 0);   // 6: a battle item's effect lasts 100 ticks
        bl(v);
        b(0);
    }

    /** grow: (c2, c3) for rows 0, 2, 4..10 (rows 1 and 3 stay 0); row 11 is 5L^2+20. startItems: (item, count) pairs. */
    static void hero(int k, String name, String job, int[] grow, int[] gear, int... startItems) throws IOException {
        u(name); u(job);
        s(k, 1, 60);
        for (int r = 0; r < 6; r++) s(JOB_SKILLS[k][r], 1);
        s(12);
        int[] rows = {0, 2, 4, 5, 6, 7, 8, 9, 10};
        int[][] c = new int[12][4];
        for (int j = 0; j < rows.length; j++) { c[rows[j]][2] = grow[2 * j]; c[rows[j]][3] = grow[2 * j + 1]; }
        c[11][1] = 500; c[11][3] = 2000;
        for (int[] row : c) s(row);
        s(gear);
        s(startItems.length / 2); s(startItems);
        b(0);
    }

    static void enemy(String name, String desc, int[] stats, int... base) throws IOException {
        u(name); u(desc);
        s(stats);
        b(0);
        bl(base);
    }

    // ---------------------------------------------------------------- world.bin
    // animation sets
    static final int A_HERO = 0, A_HERO_B = 3, A_ENEMY = 6, A_TALK = 9, A_SHOP = 10, A_QUEST = 11, A_DECO = 12,
            A_WANDER = 13, A_PATROL = 14, A_CHASE = 15, A_MOVER = 16, A_FX = 17;
    static final List<int[]> tpl = new ArrayList<>();

    /** Template row {class, constructor mode, flags, props...}; props[1] = template index, placed in cell (c, r). */
    static int[] actor(int cls, int mode, int flags, int set, int c, int r, int layer) {
        int[] row = new int[3 + 40];
        row[0] = cls; row[1] = mode; row[2] = flags;
        p(row, 1, tpl.size(), 4, layer, 6, set, 8, c * 16 + 8, 9, r * 16 + 14, 14, -1, 15, 3, 16, -1, 17, -1, 18, -1, 19, -1);
        tpl.add(row);
        return row;
    }

    static void p(int[] row, int... kv) { for (int k = 0; k < kv.length; k += 2) row[3 + kv[k]] = kv[k + 1]; }

    /** 12 sequences of 4 frames x 2 ticks, one solid rect; frame 2 of sequences 1 and 5..10 is a hit frame. */
    static void anim(int rgb, int x, int y, int w, int h, int dash) throws IOException {
        i(rgb); s(12);
        for (int q = 0; q < 12; q++) {
            s(4);
            for (int f = 0; f < 4; f++)
                s(2, q == 1 && f == 0 ? dash : 0, f == 2 && (q == 1 || q >= 5 && q <= 10) ? 2 : 0, 0, x, y, w, h);
        }
    }

    static void world() throws IOException {
        int cells = 16;
        p(actor(7, -1, 24, A_TALK, 8, 8, 50), 16, 0);
        p(actor(7, -1, 24, A_SHOP, 5, 5, 50), 16, 1, 18, 1);
        p(actor(7, -1, 24, A_QUEST, 5, 11, 50), 16, 2, 19, 0);
        p(actor(6, -1, 24, A_DECO, 2, 3, 50), 16, 3);
        p(actor(5, 1, 24, A_WANDER, 10, 13, 50), 16, 4);
        p(actor(4, 0, 24, A_PATROL, 22, 5, 50), 17, 5, 10, 18 * cells, 11, 2 * cells, 12, 27 * cells, 13, 9 * cells);
        p(actor(3, -1, 24, A_CHASE, 24, 24, 50), 16, 6, 17, 7, 18, 4, 19, 0, 20, 0,
                10, 16 * cells, 11, 19 * cells, 12, 29 * cells, 13, 29 * cells);
        // battle trigger: background -2, kind 0, random 0, enemy pairs (template, level), template switch 1, scene flag 20
        p(actor(2, -1, 0, A_DECO, 27, 27, 0), 16, -2, 17, 0, 18, 0, 19, 14, 20, 1, 21, 15, 22, 1, 23, 16, 24, 2,
                25, -1, 26, 0, 27, 1, 28, 20);
        actor(8, -1, 8, A_DECO, 1, 28, 0);
        p(actor(9, -1, 8, A_DECO, 2, 28, 0), 15, 0, 16, 0, 17, 0, 18, 0, 19, 0, 20, 1, 28, 2);
        p(actor(3, 1, 24, A_MOVER, 11, 3, 50), 16, 7, 18, 4, 19, 14 * cells + 8, 20, 3 * cells + 14);   // walks to (14, 3)
        for (int k = 0; k < 3; k++)
            p(actor(0, -1, 24, A_HERO + k, 5, 8, 0), 0, k, 1, 120 + k, 14, k, 17, A_HERO_B + k);
        for (int k = 0; k < 3; k++)
            p(actor(1, -1, 24, A_ENEMY + k, 0, 0, 0), 14, k, 15, 0);

        begin();
        s(1);   // tileSpriteCount
        s(18);
        for (int k = 0; k < 3; k++) anim(new int[]{0x3070F0, 0xF050A0, 0xF0F0F0}[k], -6, -14, 12, 14, 0);
        for (int k = 0; k < 3; k++) anim(new int[]{0x3070F0, 0xF050A0, 0xF0F0F0}[k], -12, -32, 24, 32, 1);
        for (int k = 0; k < 3; k++) anim(new int[]{0x909090, 0xA06030, 0x207020}[k], -16, -32, 32, 32, 0);
        anim(0x40C0C0, -6, -14, 12, 14, 0);      // talker
        anim(0xE0C020, -6, -14, 12, 14, 0);      // shopkeeper
        anim(0xA060E0, -6, -14, 12, 14, 0);      // quest giver
        anim(0x808080, -7, -16, 14, 16, 0);      // decoration (also the invisible actors)
        anim(0xC08040, -6, -12, 12, 12, 0);      // wanderer
        anim(0x60E060, -5, -10, 10, 10, 0);      // patroller
        anim(0xE03030, -12, -20, 24, 24, 0);     // chaser (its frame rect is its attack box)
        anim(0x40A0FF, -6, -14, 12, 14, 0);      // mover
        // effects (effectSet): hit effects 0 slash, 1 blast (shake), 2 heal, 3 revive, 5 storm, each
        // with a hit frame; 4 is the only cast effect and has none, so the caster's own hit frame
        // alone applies the action (a cast effect hitting while its caster still dashes would put
        // the caster into the hurt motion and its turn would never end)
        i(0xFFE060); s(6);
        for (int e = 0; e < 6; e++) {
            s(4);
            for (int f = 0; f < 4; f++) s(2, 0, f == 2 && e != 4 ? 1 : 0, f == 2 && e == 1 ? 10 : 0, -16, -32, 32, 32);
        }
        s(tpl.size());
        for (int[] row : tpl) sl(row);
        s(1); sl(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);   // map 0's actors
        sl(11, 12, 13);                                 // party
        s(2);
        u("寻找妖兽"); u("#1.长老说东边有妖兽出没，去看看。#50.找到了妖兽的踪迹。#100.妖兽已被赶走。#");
        u("送信"); u("#1.帮信使把信送到村口。#100.信已送到。#");
        sl(0, 1, 2);   // jobIds
        s(A_FX);       // effectSet
        s(0);          // startMap
        save("world.bin");
    }

    // ---------------------------------------------------------------- ui_data.bin, ui_Res.bin
    // One PNG sheet: one solid 240-wide band per kind, stacked top to bottom. It is stored in image
    // slots 0 and 1: the pictures of frames (1,2,*), (1,3,*) and (1,5,*) use slot 1, which pages
    // 103, 104 and 107 preload and the engine releases, so slot 0 is never released.
    static final int PANEL = 0, TITLE = 1, BOX = 2, HILITE = 3, PORTRAIT = 4, ICON = 5, CURSOR = 6, ARROW = 7,
            MARK = 8, DIGIT = 9, BADGE = 10, DIALOG = 11;
    static final int[] KRGB = {0x1C2C40, 0x6C88C0, 0x3A5878, 0x9A5A1E, 0xD8A868, 0x58B058, 0xF0F0F0, 0xF0D040,
            0xA0A0A0, 0xFFFFFF, 0xB03030, 0x503C78};
    static final int[] KH = {320, 320, 200, 40, 32, 24, 10, 8, 8, 8, 10, 90};
    static final int[] STATES = {6, 9, 4, 1, 1, 0, 0, 0, 1};
    static final List<int[]> subs = new ArrayList<>();
    static final Map<String, Integer> subIds = new HashMap<>();
    static final TreeMap<Integer, int[]> frames = new TreeMap<>();
    static List<Integer> parts = new ArrayList<>();
    static int slot = 0;

    static int ky(int k) { int y = 0; for (int j = 0; j < k; j++) y += KH[j]; return y; }
    static int sub(int... v) { return subIds.computeIfAbsent(Arrays.toString(v), key -> { subs.add(v); return subs.size() - 1; }); }
    static int picSub(int k, int w, int h) {
        if (w > 240 || h > KH[k]) throw new IllegalArgumentException("picture too big: kind " + k + " " + w + "x" + h);
        return sub(slot, 0, ky(k), w, h);
    }
    static void part(int id, int dx, int dy) { parts.add(id); parts.add(dx); parts.add(dy); }
    static void end(int key) { frames.put(key, parts.stream().mapToInt(x -> x).toArray()); parts = new ArrayList<>(); }
    /** Picture with top-left (L, T) on the 240x320 screen. */
    static void pic(int k, int L, int T, int w, int h) { part(picSub(k, w, h), L + (w >> 1) - 120, T + (h >> 1) - 160); }
    /** Layout rect only. */
    static void rq(int L, int T, int w, int h) { part(sub(-1, 0, 0, 0, w, h), L + (w >> 1) - 120, T + (h >> 1) - 160); }
    /** Layout rect over a box picture of the same place. */
    static void r(int L, int T, int w, int h) { pic(BOX, L, T, w, h); rq(L, T, w, h); }
    /** Layout rect over a dialog-coloured picture. */
    static void d(int L, int T, int w, int h) { pic(DIALOG, L, T, w, h); rq(L, T, w, h); }
    /** Element frame: one picture centred on the drawing point. */
    static void el(int key, int k, int w, int h) { part(picSub(k, w, h), 0, 0); end(key); }
    static void page(boolean tabRects) {
        pic(PANEL, 0, 0, 240, 320);
        for (int t = 0; t < 5; t++) if (tabRects) r(t * 48, 0, 48, 20); else pic(BOX, t * 48, 0, 48, 20);
    }

    static void uiData() throws IOException {
        // 65536 status: 0-4 tabs, 5-7 portraits, 8-10 names, 11 level, 12 gold, 13 HP, 14 speed, 15 MP,
        // 16 attack, 17 exp, 18 defence, 19 dodge, 20 crit
        page(true);
        for (int k = 0; k < 3; k++) r(20 + 76 * k, 26, 36, 36);
        for (int k = 0; k < 3; k++) r(2 + 76 * k, 64, 72, 16);
        for (int k = 0; k < 10; k++) r(k % 2 == 0 ? 20 : 130, 88 + 24 * (k / 2), 100, 18);
        end(65536);
        // 65537 equipment: 0-2 portraits, 3-5 names, 6 hero animation, 7-11 slots, 12 description
        page(false);
        for (int k = 0; k < 3; k++) r(20 + 76 * k, 26, 36, 36);
        for (int k = 0; k < 3; k++) r(2 + 76 * k, 64, 72, 16);
        r(64, 96, 56, 120);
        for (int k = 0; k < 5; k++) r(16, 92 + 34 * k, 32, 32);
        r(10, 266, 220, 50);
        end(65537);
        // 65538 items: 0-11 grid, 12 scroll track, 13 "*", 14 "#", 15 category, 16 description, 17 gold
        page(false);
        for (int k = 0; k < 12; k++) r(20 + 40 * (k % 4), 50 + 40 * (k / 4), 32, 32);
        r(184, 50, 6, 112);
        r(30, 26, 20, 18); r(190, 26, 20, 18); r(60, 26, 120, 18);
        r(10, 200, 220, 88);
        r(140, 294, 90, 20);
        end(65538);
        // 65539 skills: 0 description, 1-3 portraits (1 is also the item-info box, inside dialog 196610), 4-6 names, 7-12 cells
        page(false);
        r(10, 204, 220, 108);
        for (int k = 0; k < 3; k++) r(20 + 68 * k, 132, 64, 44);
        for (int k = 0; k < 3; k++) r(20 + 68 * k, 180, 64, 16);
        for (int k = 0; k < 6; k++) r(40 + 64 * (k % 3), 30 + 44 * (k / 3), 32, 32);
        end(65539);
        // 65540 quests: 0-2 rows, 3 scroll track, 4 description
        page(false);
        for (int k = 0; k < 3; k++) r(10, 30 + 24 * k, 200, 20);
        r(216, 30, 6, 68);
        r(10, 110, 220, 190);
        end(65540);
        el(65542, HILITE, 36, 36);
        el(65543, MARK, 6, 8);
        el(65544, HILITE, 200, 20);
        el(65792, CURSOR, 8, 8); el(65793, CURSOR, 6, 6); el(65794, CURSOR, 4, 4);
        // 66048 equipment grid: 0-11 cells (4 rows x 3), 12 scroll track
        slot = 1;
        pic(PANEL, 120, 88, 120, 152);
        for (int k = 0; k < 12; k++) r(124 + 36 * (k % 3), 92 + 36 * (k / 3), 32, 32);
        r(230, 92, 6, 140);
        end(66048);
        el(66049, HILITE, 34, 34);
        // 66304 popup: 0 frame, 1-3 rows
        r(70, 112, 100, 86);
        for (int k = 0; k < 3; k++) r(80, 124 + 20 * k, 80, 18);
        end(66304);
        el(66305, HILITE, 80, 18);
        // 66306 target, one member
        pic(PANEL, 30, 110, 180, 80);
        r(36, 120, 36, 36); r(84, 116, 80, 14); r(84, 140, 80, 14); r(80, 166, 80, 18);
        rq(84, 131, 80, 6); rq(84, 155, 80, 6); rq(84, 131, 80, 6); rq(84, 155, 80, 6);
        end(66306);
        // 66307 target, two members (rows at y 96, 160)
        pic(PANEL, 10, 90, 220, 134);
        int[] y2 = {96, 160};
        for (int y : y2) r(18, y, 36, 36);
        for (int y : y2) { rq(62, y + 14, 80, 6); rq(62, y + 34, 80, 6); }
        for (int y : y2) r(150, y + 10, 80, 18);
        for (int y : y2) { r(62, y, 80, 14); rq(62, y + 14, 80, 6); r(62, y + 20, 80, 14); rq(62, y + 34, 80, 6); }
        end(66307);
        // 66308 target, three members (rows at y 64, 128, 192)
        pic(PANEL, 10, 58, 220, 190);
        int[] y3 = {64, 128, 192};
        for (int y : y3) r(18, y, 36, 36);
        for (int y : y3) { rq(62, y + 14, 80, 6); rq(62, y + 34, 80, 6); }
        for (int y : y3) r(150, y + 10, 80, 18);
        r(62, y3[0], 80, 14); rq(62, y3[0] + 14, 80, 6); rq(62, y3[0] + 34, 80, 6);   // 12 hp text, 13 hp empty, 14 mp empty (0)
        r(62, y3[1], 80, 14); r(62, y3[0] + 20, 80, 14);                              // 15 hp text (1), 16 mp text (0)
        rq(62, y3[1] + 14, 80, 6); r(62, y3[1] + 20, 80, 14); rq(62, y3[1] + 34, 80, 6); // 17-19 (1)
        r(62, y3[2], 80, 14); rq(62, y3[2] + 14, 80, 6); r(62, y3[2] + 20, 80, 14); rq(62, y3[2] + 34, 80, 6); // 20-23 (2)
        end(66308);
        // 66816 shop: 0 title, 1 description, 2-10 cells, 11 scroll track, 12 gold
        pic(PANEL, 0, 0, 240, 320);
        r(70, 4, 100, 22); r(10, 200, 220, 90);
        for (int k = 0; k < 9; k++) r(40 + 52 * (k % 3), 32 + 52 * (k / 3), 40, 40);
        r(200, 32, 6, 144); r(140, 296, 90, 20);
        end(66816);
        el(66817, HILITE, 40, 40); el(66818, BOX, 40, 40); el(66819, BADGE, 36, 10);
        slot = 0;
        // 67328 battle lists: 0 panel, 1 description, 2-5 icons, 6-9 names, 10-13 values, 14 scroll track
        r(0, 40, 180, 120); r(0, 164, 240, 44);
        for (int k = 0; k < 4; k++) r(4, 46 + 28 * k, 24, 24);
        for (int k = 0; k < 4; k++) r(32, 46 + 28 * k, 90, 24);
        for (int k = 0; k < 4; k++) r(124, 46 + 28 * k, 40, 24);
        r(168, 46, 6, 108);
        end(67328);
        el(67329, HILITE, 90, 24); el(67330, BOX, 90, 24); el(67331, HILITE, 24, 24); el(67332, BOX, 24, 24);
        // 67584 system menu: 0 title, 1-4 rows
        pic(PANEL, 40, 52, 160, 170);
        r(70, 60, 100, 24);
        for (int k = 0; k < 4; k++) r(50, 96 + 30 * k, 140, 24);
        end(67584);
        el(67585, HILITE, 140, 24); el(67586, BOX, 140, 24);
        // 131328 battle HUD: 2-4 portraits, 5-7 HP bars, 8-10 MP bars, 14-16 HP digits, 17-19 MP digits
        pic(PANEL, 0, 262, 240, 58);
        rq(0, 262, 240, 58); rq(0, 262, 240, 2);
        for (int k = 0; k < 3; k++) rq(4, 264 + 18 * k, 16, 16);
        for (int k = 0; k < 3; k++) rq(24, 265 + 18 * k, 60, 6);
        for (int k = 0; k < 3; k++) rq(24, 273 + 18 * k, 60, 6);
        for (int k = 0; k < 3; k++) rq(86, 264 + 18 * k, 2, 2);
        for (int k = 0; k < 3; k++) rq(92, 272 + 18 * k, 40, 2);
        for (int k = 0; k < 3; k++) rq(160, 272 + 18 * k, 40, 2);
        end(131328);
        // 131330 gold shop: 0 panel, 1-4 rows, 5 arrow, 6 description
        rq(20, 40, 200, 160);
        for (int k = 0; k < 4; k++) r(30, 50 + 24 * k, 170, 20);
        rq(200, 176, 10, 10); rq(30, 150, 180, 40);
        end(131330);
        // 131331 buy dialog: 1 title, 2 unit, 3 total, 4 owned, 5 count, 6 gold
        pic(PANEL, 30, 90, 180, 140);
        rq(30, 90, 180, 140);
        for (int k = 0; k < 4; k++) rq(40, 100 + 26 * k, 160, 20);
        rq(100, 126, 40, 20); rq(40, 204, 160, 20);
        end(131331);
        rq(0, 150, 240, 20); end(131332);
        // 131584 battle commands: 1-5
        pic(PANEL, 0, 232, 240, 30);
        rq(0, 232, 240, 30);
        for (int k = 0; k < 5; k++) rq(8 + 46 * k, 236, 40, 22);
        end(131584);
        el(131585, HILITE, 40, 22);
        for (int k = 0; k < 11; k++) el(131840 + k, DIGIT, 4, 7);
        // 196608 / 196609 map dialog (bottom / top): 0 text box, 1 name label (outside the text box),
        // 2 arrow, 3 icon (kept clear: drawn between two draws of the frame)
        d(0, 242, 240, 78); d(4, 220, 120, 20); rq(228, 306, 8, 8); rq(196, 196, 40, 40); end(196608);
        d(0, 0, 240, 78); d(4, 80, 120, 20); rq(228, 66, 8, 8); rq(196, 84, 40, 40); end(196609);
        d(20, 130, 200, 56); end(196610);
        d(20, 100, 200, 90); end(196611);
        // 262144+k party formation for k+1 units, 262148+k enemy formation (rect centres = feet)
        int[][] party = {{195, 160}, {195, 130, 195, 190}, {190, 120, 208, 160, 190, 200}, {185, 100, 205, 140, 185, 180, 205, 220}};
        int[][] foes = {{60, 160}, {60, 130, 60, 190}, {50, 115, 75, 160, 50, 205}, {45, 100, 75, 140, 45, 180, 75, 220}};
        for (int k = 0; k < 8; k++) {
            int[] pts = k < 4 ? party[k] : foes[k - 4];
            for (int j = 0; j < pts.length; j += 2) rq(pts[j] - 4, pts[j + 1] - 4, 8, 8);
            end(262144 + k);
        }
        // 524288 title: 0 label box
        pic(TITLE, 0, 0, 240, 320); r(60, 200, 120, 24); end(524288);
        // element frames of id 0: portraits (0..2 by job, 120..122 by hero id), commands, marks, pointer, arrows
        for (int k = 0; k < 3; k++) { el(k, PORTRAIT, 32, 32); el(120 + k, PORTRAIT, 16, 16); }
        for (int k = 0; k < 5; k++) el(256 + k, ICON, 20, 16);
        el(262, ARROW, 8, 8);
        el(513, MARK, 6, 6); el(515, MARK, 6, 6);
        for (int k = 0; k < 4; k++) el(768 + k, CURSOR, 10, 10);
        el(1280, ARROW, 8, 8); el(1281, ARROW, 8, 8);

        int filler = picSub(MARK, 2, 2);
        begin();
        s(subs.size());
        for (int[] v : subs) sl(v);
        s(STATES.length);
        for (int id = 0; id < STATES.length; id++) {
            s(STATES[id]);
            for (int st = 0; st < STATES[id]; st++) {
                int lo = id << 16 | st << 8;
                int n = frames.subMap(lo, lo + 256).isEmpty() ? 0 : (frames.subMap(lo, lo + 256).lastKey() & 0xFF) + 1;
                s(n);
                for (int f = 0; f < n; f++) sl(frames.getOrDefault(lo | f, new int[]{filler, 0, 0}));
            }
        }
        save("ui_data.bin");

        BufferedImage sheet = new BufferedImage(240, ky(KH.length), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        for (int k = 0; k < KH.length; k++) { g.setColor(new Color(KRGB[k])); g.fillRect(0, ky(k), 240, KH[k]); }
        byte[] data = png(sheet);
        begin();
        s(2, 2, 0); i(data.length); out.write(data);
        s(1); i(data.length); out.write(data);
        save("ui_Res.bin");
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        return png(im);
    }

    static byte[] png(BufferedImage im) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- map.bin
    static void map() throws IOException {
        int w = 30, h = 30;
        begin();
        b(0); i(0);                        // unused offset table
        b(1); i(0); i(6 + 3 * w * h);      // map offsets
        b(w); b(h); b(16); b(16); b(0); b(0);
        byte[] ground = new byte[w * h], flags = new byte[w * h], objects = new byte[w * h];
        for (int r = 0; r < h; r++)
            for (int c = 0; c < w; c++) {
                boolean wall = r == 0 || c == 0 || r == h - 1 || c == w - 1 || c == 15 && (r < 7 || r > 9)
                        || r == 18 && c > 15 && (c < 21 || c > 23) || r == 16 && c >= 3 && c <= 8;
                ground[r * w + c] = (byte) (wall ? 1 : c == 15 || r == 18 && c > 15 ? 2 : c > 15 && r > 18 ? 3 : 0);
                flags[r * w + c] = (byte) (wall ? 1 : 0);
                objects[r * w + c] = -1;
            }
        out.write(ground); out.write(objects); out.write(flags);
        b(1); i(0); i(23);                 // layout offsets
        b(1); s(0); s(0);                  // ground sprite ids {0}, no cells
        b(4); out.write(new byte[]{0, 0, 0, 1, 0, 2, 0, 3});   // spriteMapA: sprite 0, frames 0..3
        b(4); out.write(new byte[]{0, 0, 1, 0, 2, 0, 3, 0});   // spriteMapB: ground value v -> entry v
        b(1); i(0); i(3);                  // decor offsets
        b(0); b(0); b(0);                  // no objects
        i(0); i(22);                       // tile sprite offsets (tileSpriteCount = 1)
        s(16, 16, 4); i(0x707850); i(0x3A3026); i(0xA08850); i(0x4A3A4A);   // floor, wall, door, chaser room
        save("map.bin");
    }

    // ---------------------------------------------------------------- font.bin
    static void font() throws Exception {
        TreeSet<Character> cs = new TreeSet<>(used);
        for (char c = 0x20; c < 0x7F; c++) cs.add(c);
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get("src/main/java"), "*.java")) {
            for (Path f : ds)
                if (!f.getFileName().toString().equals("GameMenuScreen.java")) literals(unescape(Files.readString(f)), cs);
        }
        List<Character> list = new ArrayList<>(cs);
        list.removeIf(c -> c < 0x20);
        list.sort(Comparator.comparingInt(c -> (short) (char) c));
        Font base = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc"));
        begin();
        b(12);
        s(list.size());
        for (char c : list) s(c);
        for (char c : list) {
            BufferedImage im = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = im.createGraphics();
            g.setFont(base.deriveFont(c < 0x7F ? 11f : 12f));
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), 0, 10);
            int width = c < 0x7F ? 6 : 12;
            for (int y = 0; y < 12; y++) {
                int bits = 0;
                for (int x = 0; x < width; x++) if ((im.getRGB(x, y) & 0xFF) > 127) bits |= 0x8000 >> x;
                s(bits);
            }
        }
        save("font.bin");
    }

    static String unescape(String t) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < t.length(); k++) {
            if (t.charAt(k) == '\\' && k + 1 < t.length() && t.charAt(k + 1) == 'u') {
                int j = k + 1;
                while (t.charAt(j) == 'u') j++;
                sb.append((char) Integer.parseInt(t.substring(j, j + 4), 16));
                k = j + 3;
            } else {
                sb.append(t.charAt(k));
                if (t.charAt(k) == '\\' && k + 1 < t.length()) sb.append(t.charAt(++k));
            }
        }
        return sb.toString();
    }

    /** Adds the characters of every string literal (comments and char literals skipped). */
    static void literals(String t, Set<Character> cs) {
        for (int k = 0; k < t.length(); k++) {
            char c = t.charAt(k);
            if (c == '/' && t.startsWith("//", k)) k = t.indexOf('\n', k);
            else if (c == '/' && t.startsWith("/*", k)) k = t.indexOf("*/", k + 2) + 1;
            else if (c == '\'') { k++; if (t.charAt(k) == '\\') k++; k++; }
            else if (c == '"')
                for (k++; t.charAt(k) != '"'; k++)
                    if (t.charAt(k) != '\\') cs.add(t.charAt(k));
                    else if ("\\\"'".indexOf(t.charAt(++k)) >= 0) cs.add(t.charAt(k));
            if (k < 0) break;
        }
    }
}
