import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and engine: one tick() (update) and one paint per tickMillis. Game states: 2
 * title (UiManager state 0), 4 map, 5 game over after a lost battle, 6 menu (UiManager over the
 * frozen map) and 7 battle (BattleScene). Actor ids below 120 are map actors (actors through
 * actorIndex), 120 and up are heroes (heroes[id - 120]).
 */
public final class GameWorld extends Canvas {
    public static boolean running, saveCleared, moreGamesShowing, returningToMap, backFromBattle;
    public static int tickMillis = 100;
    public static int tileSpriteCount, partySize, linkedActorCount, shopId, drawOrder;
    public static short effectSet;
    public static short[] jobIds, partyIds;
    public static short[] linkedIds = new short[120];
    public static short[] actorIndex = new short[120];
    public static int[] viewPos = new int[2];
    public static int[] questStates, questProgress, sceneFlags, levelUpCounts;
    public static String[] questTexts;
    public static short[][] unitTemplates;
    /**
     * [group 0..2][row][{skillId, slot, amount}]; the groups start empty and are never null.
     */
    public static short[][][] bonusTable = new short[3][0][];
    public static Hero hero;
    public static Hero[] heroes;
    public static Actor[] actors;
    public static TileMap terrain;
    public static Animation[] animations;
    /**
     * This canvas; as battle backdrop, draw(g, camX, camY, false) paints terrain without actors.
     */
    public static GameWorld instance;

    private static final String STORE = "RMS_GAME_DREAM";
    private static byte gameState;
    private static int stateTicks, startMap, mapIndex, mapActorCount, camX, camY;
    /**
     * mapActors[k] lists the template ids of map k's actors; partyTemplates[k] is hero k's.
     */
    private static short[][] mapActors;
    private static short[] partyTemplates;
    /**
     * The actor whose line the dialog shows, or null.
     */
    private static Actor talker;
    private static byte[] savedGame;
    private static int fadeDir, fadeLength = 1, fadeStep = 1;
    private static int camMode, camSpeed, panTarget, panX, shakeAmp, shakeTicks;

    /**
     * Loads every table (world.bin: tile sprite count, animations, templates, map actor lists,
     * party, quests, jobs, effect set, start map) and shows the title.
     */
    public GameWorld() {
        BitmapFont.load();
        GameDataLoader.load();
        UiManager.loadUiData();
        UiManager.loadPics("ui_Res.bin");
        UiManager.tabRects = UiManager.getLayout(65536);
        BattleScene.spawnTable = BattleScene.buildSpawnTable();
        try {
            DataInputStream in = GameUtil.openResource("world.bin");
            tileSpriteCount = in.readShort();
            animations = new Animation[in.readShort()];
            for (int i = 0; i < animations.length; i++) {
                animations[i] = Animation.load(in);
            }
            unitTemplates = readTable(in);
            mapActors = readTable(in);
            partyTemplates = readShorts(in);
            questTexts = new String[in.readShort() * 2];
            for (int i = 0; i < questTexts.length; i++) {
                questTexts[i] = in.readUTF();
            }
            jobIds = readShorts(in);
            effectSet = in.readShort();
            startMap = in.readShort();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        TileMap.tileSprites = new TileSprite[tileSpriteCount];
        instance = this;
        running = true;
        setGameState((byte) 2);
    }

    /**
     * Title: pushes UiManager state 0 and reads saveCleared back from record 2. Map: clears
     * backFromBattle (callers that keep it set it again). Every change swallows the keys held.
     */
    public static void setGameState(byte state) {
        InputHandler.clear();
        UiManager.cursorVisible = false;
        if (gameState == 7 && state != 7) {
            BattleScene.dispose();
        }
        if (state == 2) {
            UiManager.pushState(0);
            moreGamesShowing = false;
            readRecord(STORE, 2);
        } else if (state == 4) {
            backFromBattle = false;
        }
        gameState = state;
        stateTicks = 0;
    }

    public void tick() {
        InputHandler.poll();
        stateTicks++;
        switch (gameState) {
            case 4:
                updateMap();
                break;
            case 5:
                if (stateTicks > 30 || InputHandler.isPressed(20608)) {
                    setGameState((byte) 2);
                }
                break;
            case 7:
                BattleScene.update();
                break;
            default:
                UiManager.update();
                break;
        }
        if (fadeStep < fadeLength) {
            fadeStep++;
        }
        int d = (camMode == 0 ? 0 : panTarget) - panX;
        panX += d > camSpeed ? camSpeed : d < -camSpeed ? -camSpeed : d;
        viewPos[0] = panX;
        viewPos[1] = 0;
        if (shakeTicks > 0) {
            shakeTicks--;
            viewPos[0] += GameUtil.random(2 * shakeAmp + 1) - shakeAmp;
            viewPos[1] = GameUtil.random(2 * shakeAmp + 1) - shakeAmp;
        }
    }

    public void paint(Graphics g) {
        switch (gameState) {
            case 4:
            case 6:
                fillBackground(g, 0);
                terrain.drawMap(g, camX - viewPos[0], camY - viewPos[1], true);
                drawOverlay(g);
                if (talker != null) {
                    UiManager.drawBattleInfo(g, 196608, talker, -1, true);
                    g.setColor(16777215);
                    UiManager.drawWrappedTextInRect(g, GameDataLoader.messages[talker.stats[21]], 0,
                            UiManager.getLayout(196608)[0], 20);
                }
                if (gameState == 6) {
                    UiManager.paint(g);
                }
                break;
            case 5:
                fillBackground(g, 0);
                TextDrawer.drawText(g, "\u6e38\u620f\u7ed3\u675f", 120, 160, 3, 16777215);
                break;
            case 7:
                BattleScene.paint(g);
                break;
            default:
                UiManager.paint(g);
                break;
        }
    }

    public void draw(Graphics g, int x, int y, boolean withActors) {
        terrain.drawMap(g, x, y, withActors);
    }

    protected void keyPressed(int code) {
        InputHandler.press(keyBit(code));
    }

    protected void keyReleased(int code) {
        InputHandler.release(keyBit(code));
    }

    private int keyBit(int code) {
        int bit = InputHandler.bitOf(code);
        return bit != 0 ? bit : InputHandler.bitOf(-100 - getGameAction(code));
    }

    /**
     * Left soft opens the system menu, right soft the character menu, 5 or select talks to the
     * IdleState the leader faces. Then the party (leader first) and every active map actor take
     * their tick; a ChaserActor's result 1 starts its registered battle.
     */
    private static void updateMap() {
        // Back from the character or system menu: the item page's popup pictures, which only
        // pushState(104) loads, are dropped again.
        if (returningToMap) {
            returningToMap = false;
            UiManager.releaseImages(1, 3, -1);
        }
        if (backFromBattle) {
            backFromBattle = false;
            for (int k = 1; k < partySize; k++) {
                heroes[k].setFlag(16);
            }
        }
        if (talker != null) {
            if (InputHandler.isPressed(20608)) {
                InputHandler.clear();
                talker = null;
            }
            return;
        }
        if (InputHandler.isPressed(16384)) {
            openMenu(108);
            return;
        }
        if (InputHandler.isPressed(32768)) {
            UiManager.setCurrentHero(hero);
            openMenu(100);
            // The tab bar paints the page of its tab, so each page is set up once: pushing the
            // tab bar again unwinds the stack to it. The status page, set up last, puts the
            // cursor on its tab.
            for (int s = 106; s >= 102; s--) {
                UiManager.pushState(s);
                UiManager.pushState(100);
            }
            return;
        }
        if (InputHandler.isPressed(4224)) {
            InputHandler.clear();
            int tw = terrain.getTileWidth();
            int th = terrain.getTileHeight();
            int dir = hero.props[15];
            int x = hero.props[8] + (dir == 0 ? -tw : dir == 1 ? tw : 0);
            int y = hero.props[9] + (dir == 2 ? -th : dir == 3 ? th : 0);
            for (int i = 0; i < mapActorCount; i++) {
                Actor a = actors[i];
                if (a instanceof IdleState && a.hasFlag(8) && Math.abs(a.props[8] - x) < tw && Math.abs(a.props[9] - y) < th) {
                    if (a.props[18] >= 0) {
                        shopId = a.props[18];
                        openMenu(107);
                        return;
                    }
                    if (a.props[19] >= 0) {
                        Hero.unlockId(a.props[19]);
                        if (questProgress[a.props[19]] == 0) {
                            questProgress[a.props[19]] = 1;
                        }
                    }
                    talker = a;
                    return;
                }
            }
        }
        // Negative i walks the party, leader first. Followers move by assignment, so their cell is
        // left before and entered after their tick.
        for (int i = -partySize; i < mapActorCount; i++) {
            Actor a = i < 0 ? heroes[i + partySize] : actors[i];
            if (a.hasFlag(8)) {
                boolean follower = a.hasFlag(16384);
                if (follower) {
                    a.leaveCell();
                }
                a.updateMotion();
                byte result = a.updateFrame();
                if (follower) {
                    a.enterCell();
                }
                if (result == 1 && a instanceof ChaserActor) {
                    // The chaser leaves the map, the whole party is shown, and the battle of the
                    // BattleScene it registered starts; its first update loads the backdrop before
                    // the first battle paint.
                    a.leaveCell();
                    a.clearFlag(8 | 16);
                    for (int k = 0; k < partySize; k++) {
                        heroes[k].setFlag(16);
                    }
                    BattleScene.startBattle();
                    setGameState((byte) 7);
                    BattleScene.update();
                    return;
                }
            }
        }
        followCamera();
    }

    /**
     * Centres the map view on the leader, clamped to the map.
     */
    private static void followCamera() {
        camX = Math.max(0, Math.min(hero.props[8] - 120, terrain.getPixelWidth() - 240));
        camY = Math.max(0, Math.min(hero.props[9] - 160, terrain.getPixelHeight() - 320));
    }

    /**
     * The character and system menus use the cursor, the shop does not.
     */
    private static void openMenu(int state) {
        setGameState((byte) 6);
        UiManager.pushState(state);
        UiManager.cursorVisible = state != 107;
    }

    public static void startNewGame(int mode) {
        try {
            newParty();
            enterMap(startMap, null);
            regroup();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setGameState((byte) 4);
    }

    /**
     * Rebuilds the world from the record 1 that readRecord loaded, in the order saveRecord wrote
     * it.
     */
    public static void resumeGame() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(savedGame));
            newParty();
            int map = in.readShort();
            for (int k = 0; k < partySize; k++) {
                Hero h = heroes[k];
                readActor(in, h);
                h.equipped = readInts(in);
                h.cooldowns = readInts(in);
                h.bonusStats = readShorts(in);
                h.extraStats = readShorts(in);
                h.skillLevels = readShorts(in);
                for (int s = 0; s < h.skills.length; s++) {
                    h.skills[s] = item(readInts(in));
                }
            }
            levelUpCounts = readInts(in);
            questStates = readInts(in);
            questProgress = readInts(in);
            sceneFlags = readInts(in);
            for (int g = 0; g < 3; g++) {
                bonusTable[g] = readTable(in);
            }
            Hero.nextItemId = in.readShort();
            Hero.gold = in.readInt();
            readBag(in, Hero.equipment);
            readBag(in, Hero.inventory);
            Hero.materialCounts = readShorts(in);
            in.readFully(Hero.materialSeen);
            for (int n = in.readShort(); n > 0; n--) {
                Hero.unlockedIds.addElement(in.readUTF());
            }
            enterMap(map, in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        setGameState((byte) 4);
    }

    /**
     * Fresh global state and party: the heroes come from their templates, hero 0 leads (flags 8,
     * 16, 8192) and hero k follows hero k - 1 (8, 16, 16384).
     */
    private static void newParty() {
        Hero.equipment.clear();
        Hero.inventory.clear();
        Hero.unlockedIds.removeAllElements();
        Hero.nextItemId = 0;
        Hero.gold = 0;
        Hero.materialCounts = new short[Hero.MATERIAL_NAMES.length];
        Hero.materialSeen = new byte[Hero.MATERIAL_NAMES.length];
        questStates = new int[questTexts.length / 2];
        questProgress = new int[questStates.length];
        sceneFlags = new int[100];
        bonusTable = new short[3][0][];
        partySize = partyTemplates.length;
        heroes = new Hero[partySize];
        partyIds = new short[partySize];
        levelUpCounts = new int[partySize];
        for (int k = 0; k < partySize; k++) {
            Hero h = heroes[k] = (Hero) createUnit(unitTemplates[partyTemplates[k]], false);
            partyIds[k] = h.props[1] = (short) (120 + k);
            h.setFlag(k == 0 ? 8 | 16 | 8192 : 8 | 16 | 16384);
            if (k > 0) {
                h.leader = heroes[k - 1];
            }
        }
        hero = heroes[0];
    }

    /**
     * Loads map into terrain with empty occupancy and creates its actors; with a save stream,
     * each actor then takes its saved flags, props and stats. The party enters its cells.
     */
    private static void enterMap(int map, DataInputStream in) throws IOException {
        terrain = TileMap.loadMap(mapIndex = map);
        for (int i = 0; i < TileMap.slotCounts.length; i++) {
            TileMap.slotCounts[i] = 0;
        }
        for (int i = 0; i < 120; i++) {
            actorIndex[i] = -1;
        }
        short[] ids = mapActors[map];
        actors = new Actor[ids.length];
        mapActorCount = linkedActorCount = Actor.linkedCount = 0;
        talker = null;
        for (int k = 0; k < ids.length; k++) {
            Actor a = createUnit(unitTemplates[ids[k]], in == null);
            if (in != null) {
                readActor(in, a);
                place(a);
            }
        }
        for (int k = 0; k < partySize; k++) {
            heroes[k].enterCell();
        }
        followCamera();
    }

    /**
     * Registers a map actor; an active one (flag 8) enters its cell. A mode-1 ChaserActor
     * starts walking to (props[19], props[20]) and drags its link props[17] when that is 0 or
     * more.
     */
    private static void place(Actor a) {
        actorIndex[a.props[1]] = (short) mapActorCount;
        actors[mapActorCount++] = a;
        if (a.hasFlag(8)) {
            a.enterCell();
        }
        short[] template = unitTemplates[a.props[1]];
        if (template[0] == 3 && template[1] >= 0) {
            a.targetX = a.stats[24];
            a.targetY = a.stats[25];
            a.savedDirection = a.props[15];
            if (a.stats[23] >= 0) {
                linkedIds[linkedActorCount++] = a.stats[23];
            }
            a.setFlag(64);
            Actor.linkedCount++;
            a.setAction((short) 4);
        }
    }

    /**
     * Template row: [0] class id (0 Hero, 1 AttackActor, 2 BattleScene, 3 ChaserActor, 4
     * PatrolEnemy, 5 WanderEnemy, 6 StaticActor, 7 IdleState, 8 BlankState, 9 Player), [1]
     * constructor mode (-1 = no argument), [2] flags, [3..] props. register places it on the map.
     */
    public static Actor createUnit(short[] template, boolean register) {
        Actor a;
        int mode = template[1];
        switch (template[0]) {
            case 0:
                a = new Hero();
                break;
            case 1:
                a = new AttackActor();
                break;
            case 2:
                a = new BattleScene();
                break;
            case 3:
                a = mode < 0 ? new ChaserActor() : new ChaserActor(mode);
                break;
            case 4:
                a = new PatrolEnemy(mode);
                break;
            case 5:
                a = mode < 0 ? new WanderEnemy() : new WanderEnemy(mode);
                break;
            case 6:
                a = new StaticActor();
                break;
            case 7:
                a = new IdleState();
                break;
            case 8:
                a = new BlankState();
                break;
            default:
                a = new Player();
                break;
        }
        a.setFlag(template[2]);
        a.props = new short[template.length - 3];
        System.arraycopy(template, 3, a.props, 0, a.props.length);
        a.initProperties();
        if (register) {
            place(a);
        }
        return a;
    }

    public static Actor getActor(int id) {
        if (id >= 120) {
            return heroes[id - 120];
        }
        return id < 0 || actorIndex[id] < 0 ? null : actors[actorIndex[id]];
    }

    /**
     * Lines the followers up on the leader and empties the trails.
     */
    public static void regroup() {
        for (int k = 1; k < partySize; k++) {
            Hero f = heroes[k];
            f.leaveCell();
            f.props[8] = hero.props[8];
            f.props[9] = hero.props[9];
            f.setDirection(hero.props[15]);
            f.trailLength = 0;
            f.enterCell();
        }
        hero.trailLength = 0;
    }

    /**
     * After a battle: the camera rests and the map fades in.
     */
    public static void restoreScene() {
        camMode = panX = shakeTicks = 0;
        viewPos[0] = viewPos[1] = 0;
        startFade(-1, 15);
    }

    /**
     * After a scripted battle the party lines up again; the map shows the followers when it
     * takes backFromBattle.
     */
    public static void resumeMap() {
        regroup();
    }

    /**
     * [1] tells whether record 1, the game, exists.
     */
    public static boolean[] getRecordFlags() {
        return new boolean[]{false, recordBytes(STORE, 1) != null};
    }

    /**
     * Record 1 is kept for resumeGame; record 2 sets saveCleared (false when missing).
     */
    public static void readRecord(String store, int record) {
        byte[] data = recordBytes(store, record);
        if (record == 1) {
            savedGame = data;
        } else {
            saveCleared = data != null && data[0] != 0;
        }
    }

    /**
     * Record 1: map index; per hero flags, props, stats, equipped, cooldowns, bonusStats,
     * extraStats, skillLevels and the six skills' states; levelUpCounts, questStates,
     * questProgress, sceneFlags, bonusTable; Hero.nextItemId, gold, equipment, inventory,
     * materialCounts, materialSeen, unlockedIds; per map actor flags, props and stats. Arrays
     * are a short length (-1 = null) and their values. Record 2: saveCleared as one byte.
     */
    public static boolean saveRecord(String store, int record) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (record == 1) {
                out.writeShort(mapIndex);
                for (int k = 0; k < partySize; k++) {
                    Hero h = heroes[k];
                    writeActor(out, h);
                    writeInts(out, h.equipped);
                    writeInts(out, h.cooldowns);
                    writeShorts(out, h.bonusStats);
                    writeShorts(out, h.extraStats);
                    writeShorts(out, h.skillLevels);
                    for (int s = 0; s < h.skills.length; s++) {
                        writeInts(out, h.skills[s] == null ? null : h.skills[s].state);
                    }
                }
                writeInts(out, levelUpCounts);
                writeInts(out, questStates);
                writeInts(out, questProgress);
                writeInts(out, sceneFlags);
                for (int g = 0; g < 3; g++) {
                    out.writeShort(bonusTable[g].length);
                    for (int r = 0; r < bonusTable[g].length; r++) {
                        writeShorts(out, bonusTable[g][r]);
                    }
                }
                out.writeShort(Hero.nextItemId);
                out.writeInt(Hero.gold);
                writeBag(out, Hero.equipment);
                writeBag(out, Hero.inventory);
                writeShorts(out, Hero.materialCounts);
                out.write(Hero.materialSeen);
                out.writeShort(Hero.unlockedIds.size());
                for (int i = 0; i < Hero.unlockedIds.size(); i++) {
                    out.writeUTF((String) Hero.unlockedIds.elementAt(i));
                }
                for (int i = 0; i < mapActorCount; i++) {
                    writeActor(out, actors[i]);
                }
            } else {
                out.writeBoolean(saveCleared);
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                while (rs.getNextRecordID() <= record) {
                    rs.addRecord(data, 0, data.length);
                }
                rs.setRecord(record, data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] recordBytes(String store, int record) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                return rs.getRecord(record);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeActor(DataOutputStream out, Actor a) throws IOException {
        int flags = 0;
        for (int bit = 1; bit != 0; bit <<= 1) {
            flags |= a.hasFlag(bit) ? bit : 0;
        }
        out.writeInt(flags);
        writeShorts(out, a.props);
        writeShorts(out, a.stats);
    }

    private static void readActor(DataInputStream in, Actor a) throws IOException {
        a.clearFlag(-1);
        a.setFlag(in.readInt());
        a.props = readShorts(in);
        a.stats = readShorts(in);
    }

    private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        out.writeShort(values == null ? -1 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    private static short[] readShorts(DataInputStream in) throws IOException {
        int n = in.readShort();
        short[] values = n < 0 ? null : new short[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    private static short[][] readTable(DataInputStream in) throws IOException {
        short[][] table = new short[in.readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = readShorts(in);
        }
        return table;
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeShort(values == null ? -1 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        int n = in.readShort();
        int[] values = n < 0 ? null : new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    private static GameItem item(int[] state) {
        if (state == null) {
            return null;
        }
        GameItem item = new GameItem();
        item.state = state;
        return item;
    }

    private static void writeBag(DataOutputStream out, Hashtable bag) throws IOException {
        out.writeShort(bag.size());
        for (Enumeration keys = bag.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            out.writeUTF(key);
            writeInts(out, ((GameItem) bag.get(key)).state);
        }
    }

    private static void readBag(DataInputStream in, Hashtable bag) throws IOException {
        bag.clear();
        for (int n = in.readShort(); n > 0; n--) {
            bag.put(in.readUTF(), item(readInts(in)));
        }
    }

    public static String getLabel(int id) {
        return GameDataLoader.labels[id];
    }

    /**
     * Placeholder icon: a 16x16 rect centred on (cx, cy), blue for sheet 1 (portraits) and
     * ochre for sheet 2 (items and skills). The caller's colour is kept.
     */
    public static void drawIcon(Graphics g, byte sheet, int iconId, int cx, int cy, Object extra) {
        int color = g.getColor();
        g.setColor(sheet == 1 ? 3368652 : 13408051);
        g.fillRect(cx - 8, cy - 8, 16, 16);
        g.setColor(color);
    }

    /**
     * Graphics.drawRegion with the arguments reordered; a null image is skipped.
     */
    public static void drawRegion(Graphics g, Image image, int sx, int sy, int width, int height, int dx, int dy,
            int anchor, int transform) {
        if (image != null) {
            g.drawRegion(image, sx, sy, width, height, transform, dx, dy, anchor);
        }
    }

    /**
     * The fade curtain: black with alpha following the fade (closing +1 darkens, opening -1
     * clears); a finished closing fade stays black.
     */
    public static void drawOverlay(Graphics g) {
        int alpha = 255 * (fadeDir > 0 ? fadeStep : fadeLength - fadeStep) / fadeLength;
        if (alpha > 0) {
            GameUtil.fillAlphaRect(g, 0, 0, 240, 320, alpha << 24);
        }
    }

    public static void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    public static void startFade(int dir, int ticks) {
        fadeDir = dir;
        fadeLength = ticks;
        fadeStep = 0;
    }

    public static boolean isFadeDone() {
        return fadeStep >= fadeLength;
    }

    /**
     * Jitters viewPos by up to amplitude px for ms milliseconds.
     */
    public static void shakeScreen(int amplitude, int ms) {
        shakeAmp = amplitude;
        shakeTicks = ms / tickMillis;
    }

    /**
     * 0 rests (viewPos goes back to 0), 1 pans to the target of moveCamera.
     */
    public static void setCameraMode(int mode) {
        camMode = mode;
    }

    /**
     * Pixels per tick that viewPos moves.
     */
    public static void setCameraSpeed(int speed) {
        camSpeed = speed;
    }

    /**
     * Pans 30 px toward dir (-1 left, 1 right), speed px per tick.
     */
    public static void moveCamera(int dir, int speed) {
        panTarget = -dir * 30;
        camSpeed = speed;
    }
}
