/*
 * Runs the game's menus and dialogs on a 240x320 screen. A stack of integer UI states decides
 * which page update() reads keys for; paint() draws every stacked level from the bottom up, so
 * overlays sit on top of the pages below them. loadUiData reads sprite parts and frames from
 * ui_data.bin and turns rectangle parts into layouts keyed by id<<16|state<<8|frame. Pages look
 * those rectangles up and draw frames centred in them. Small byte and int arrays hold the list,
 * menu and grid selections, and static flags layer dialogs over a page, so update() checks those
 * flags before normal input. loadUiData must run before anything draws or asks for a layout.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiManager {
    /**
     * True while the quest rows, not the quest tab, take input; drawQuestPage then pulls the
     * cursor onto the selected row each paint.
     */
    private static boolean questListFocused;
    /**
     * Shared by several pages: while true, drawGrid frames the selected cell and moves the cursor
     * to it, and drawEquipPage frames the current slot.
     */
    private static boolean gridFocused;
    /**
     * Sprite sheets indexed by image id. An entry stays null until loadPics or loadImages fills
     * it, and releaseImages clears it again; drawFrame reads this array directly.
     */
    private static Image[] images;
    /**
     * One entry per sprite part: [0] image id, [1]/[2] source x/y, [3]/[4] width/height and an
     * optional [5] transform. A negative [0] marks a rectangle definition instead, whose [4] and
     * [5] loadUiData reads as width and height.
     */
    private static short[][] subImages;
    /**
     * Indexed [id][state][frame]. Each leaf is a flat run of triplets: sub-image index, then x and
     * y offsets from the point where the frame is drawn.
     */
    private static short[][][][] frames;
    /**
     * Maps the decimal string of id<<16|state<<8|frame to that frame's rectangles, each [kind, x,
     * y, width, height]. loadUiData builds it once.
     */
    private static Hashtable layouts;
    /**
     * Scratch rectangle for drawFrameAt; its contents only matter during one call.
     */
    private static int[] tempRect = new int[5];
    /**
     * Whole-screen rectangle in the [kind, x, y, width, height] form used throughout. Its centre,
     * 120,160, is the origin that layout rectangles are placed around.
     */
    private static int[] screenRect = {0, 0, 0, 240, 320};
    /**
     * State that was current before the last push or pop; closeMenu returns to it.
     */
    private static int previousState;
    /**
     * State that update() dispatches on; -1 while the stack is empty.
     */
    private static int currentState;
    /**
     * Active states from bottom to top. paint draws every level up to stackTop, so lower pages
     * show under overlays. The array holds at most 15 levels.
     */
    private static int[] stateStack = new int[15];
    /**
     * Index of the top entry in stateStack, or -1 when nothing is stacked.
     */
    private static int stackTop = -1;
    /**
     * Hero whose stats, gold, equipment or skills the open page shows. Pages set it when a hero is
     * selected, and setCurrentHero and setCommandHero set it from outside.
     */
    private static Hero currentHero;
    /**
     * Rectangles of the page that last loaded a layout. Update code indexes it to place the
     * cursor, so it has to belong to the page being shown. Paint code and pushState both reassign
     * it.
     */
    private static int[][] layout;
    /**
     * Scratch pointer to the rectangle currently being drawn; many methods overwrite it.
     */
    private static int[] rect = new int[5];
    /**
     * Drawn cursor position. drawCursor moves it toward cursorTargetX/Y once per paint.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Bottom-centre of the area that moveCursorTo aimed at last.
     */
    private static int cursorTargetX;
    private static int cursorTargetY;
    /**
     * Per-paint movement toward the target. moveCursorTo computes it once from cursorAngle, with a
     * length of 50 passed to GameUtil.
     */
    private static int cursorStepX;
    private static int cursorStepY;
    private static int cursorAngle;
    /**
     * Last three cursor positions, newest at [0]. drawCursor draws them with frames 65792 to
     * 65794, so the cursor leaves a trail.
     */
    private static int[][] cursorTrail = new int[3][2];
    /**
     * While false, drawCursor returns before it steps, so the cursor neither draws nor travels
     * toward its target.
     */
    public static boolean cursorVisible = false;
    private static final String[] placeholderItems = {"xx", "yy"};
    private static byte[] placeholderNav;
    private static final String[] mainMenuItems;
    /**
     * Horizontal nav over mainMenuItems. Only the selected label is painted, in the single
     * rectangle of layout 524288.
     */
    private static byte[] mainMenuNav;
    /**
     * Main-menu exit prompt. While it is set, update() reads only its two answers, and paint
     * blacks out the screen under the prompt text.
     */
    private static boolean exitConfirm;
    /**
     * Set after a failed continue. Only the back mask clears it, and drawMessage shows the stored
     * text while it is set.
     */
    private static boolean noSaveMessage;
    /**
     * Set while the delete-save question is up: select wipes the save and starts a new game, back
     * closes the question.
     */
    private static boolean deleteSaveConfirm;
    /**
     * Counts updates spent in the main menu; pushState(0) resets it.
     */
    private static int mainMenuTicks;
    private static boolean aboutShowing;
    /**
     * Box for the help and about text. Its height [4] is where the scrolling restarts, so the text
     * rises in from the bottom.
     */
    private static int[] scrollTextRect;
    /**
     * Vertical offset of the help or about text. It falls by 5 per paint and returns to the box
     * height after the text has passed.
     */
    private static int scrollTextOffset;
    /**
     * Horizontal nav over the five tabs while the tab bar state 100 is on top.
     */
    private static byte[] tabNav;
    private static String[] tabNames;
    /**
     * Generic flag for a message shown by showMessage and closed by the select mask. Dialogs that
     * need their own answers clear this flag and raise a dedicated one, keeping the stored text
     * for drawMessage.
     */
    private static boolean messageShowing;
    /**
     * Text and soft-key labels kept for drawMessage; a null label is not drawn.
     */
    private static String messageText;
    private static String messageLeftKey;
    private static String messageRightKey;
    /**
     * Dialog position. showMessage always sets 120,160, which selects the framed dialog.
     */
    private static int messageX;
    private static int messageY;
    /**
     * Scroll offset of wrapped text in drawDialogInRect. Every dialog drawn that way shares it.
     */
    private static int messageScroll;
    /**
     * Rectangles of the five page tabs. The field is public and is never assigned in this class;
     * tab pages aim the cursor at its entries.
     */
    public static int[][] tabRects;
    /**
     * Nav over party members, shared by the status, equip and skill pages; each page
     * re-initialises it when it opens.
     */
    private static byte[] heroNav;
    /**
     * Status page focus: true while the tab takes input, false while left and right choose the
     * hero.
     */
    private static boolean statusTabFocused;
    private static String[] slotNames;
    /**
     * Per hero, a vertical nav over the equipment slots.
     */
    private static byte[][] slotNavs;
    /**
     * Per hero and slot, a nav over that slot's candidate items; its size comes from slotItems.
     */
    private static byte[][][] slotItemNavs;
    /**
     * Per hero and slot, the Hero.equipment keys that buildEquipLists found wearable, with the
     * worn one first.
     */
    private static Vector[][] slotItems;
    /**
     * Grid nav of the equip chooser, 4 rows by 3 columns, rebuilt each time the chooser opens.
     */
    private static int[] equipGridNav;
    /**
     * First twelve rectangles of layout 66048, one per visible chooser cell.
     */
    private static int[][] equipGridRects;
    /**
     * Rectangles of layout 65537: hero rectangles from index 0, slot rectangles from index 7.
     */
    private static int[][] equipLayout;
    /**
     * Icon of each candidate item in the open slot, in the same order as slotItems.
     */
    private static short[] equipGridIcons;
    /**
     * Item under the chooser selection, or null on an empty cell; the description box shows it.
     */
    private static GameItem selectedEquipItem;
    private static byte[] currentSlotNav;
    private static byte[] currentSlotItemNav;
    /**
     * Hero and slot whose chooser opens on select; they index slotNavs, slotItemNavs and
     * slotItems.
     */
    private static byte equipHeroIndex;
    private static byte equipSlotIndex;
    /**
     * Vertical offset of the scrolling description box on the equip, item, skill, quest and shop
     * pages. A negative value moves the text up.
     */
    private static int descScroll;
    /**
     * Bounce offset of the arrow in drawBattleInfo, 0 to 4.
     */
    private static int arrowBounce;
    /**
     * Paints left before a long description starts to scroll. Every selection change resets it to
     * 10.
     */
    private static int descScrollDelay;
    /**
     * Equip focus is checked in the order tab, grid, hero row, slot ring. updateEquipPage runs
     * only the branch of the first flag that is set.
     */
    private static boolean equipGridOpen;
    private static boolean equipResultShowing;
    private static boolean slotFocused;
    private static boolean heroFocused;
    private static boolean equipTabFocused;
    private static byte[] spareListNav;
    /**
     * Item page overlays. updateEquipPage's sibling in update() checks them in a fixed order, and
     * each swallows input until it closes.
     */
    private static boolean itemActionMenu;
    private static boolean itemTargetMenu;
    private static boolean sellConfirm;
    private static boolean levelUpShowing;
    /**
     * Popup for the selected item: itemActionCodes[i] is the action run when itemActionNames[i] is
     * chosen.
     */
    private static byte[] itemActionNav;
    private static String[] itemActionNames;
    private static byte[] itemActionCodes;
    /**
     * Target menu after an item action; row i stands for party member i.
     */
    private static byte[] itemTargetNav;
    private static String[] itemTargetNames;
    /**
     * Rows and the enclosing frame computed by computePopupRects, last entry being the frame.
     */
    private static int[][] popupRects;
    /**
     * Item grid: 12 cells visible (3 rows of 4) over a fixed range of 60 cells, however many items
     * the category holds.
     */
    private static int[] itemGridNav;
    /**
     * Per category: icon of each item, and its count label, which is "*n" for consumables and null
     * for equipment.
     */
    private static short[][] itemIcons;
    private static String[][] itemCounts;
    /**
     * Eight item categories of bag keys, built by buildItemLists; itemCategoryIndex picks the one
     * shown.
     */
    private static Vector[] itemCategories;
    private static int itemCategoryIndex;
    private static boolean itemInfoShowing;
    /**
     * Text of the info dialog opened for type-4 consumables.
     */
    private static String itemInfoText;
    private static boolean itemTabFocused;
    /**
     * Rectangles of layout 65538; the item grid's first cell is index 0.
     */
    private static int[][] itemLayout;
    private static String[] itemCategoryNames;
    /**
     * Per hero, a nav over the skills found and the matching slot numbers into hero.skills, stored
     * as strings.
     */
    private static byte[][] skillNavs;
    private static Vector[] skillIndices;
    /**
     * Nav of the hero whose skills are shown; it points into skillNavs.
     */
    private static byte[] currentSkillNav;
    private static boolean skillTabFocused;
    /**
     * List nav over the quest rows, three visible per page.
     */
    private static byte[] questNav;
    /**
     * Quest rows: [0] list position and name, [1] stage text, [2] status label. questNames runs in
     * parallel.
     */
    private static String[][] questEntries;
    private static String[] questNames;
    private static int[][] questLayout;
    private static boolean questTabFocused;
    /**
     * Shop rows and the name, price and icon strings split from them, all in the order of
     * shopItems.
     */
    private static String[][] shopEntries;
    private static byte[] shopNav;
    private static String[] shopItemNames;
    private static String[] shopItemPrices;
    private static String[] shopItemIcons;
    /**
     * Shop grid: 60 cells, 3 rows of 3 visible.
     */
    private static int[] shopGridNav;
    private static final String[] systemMenuItems;
    /**
     * Vertical nav over the four system menu entries.
     */
    private static byte[] systemMenuNav;
    private static boolean returnToMainConfirm;
    private static boolean helpShowing;
    /**
     * Command chosen in the battle menus; null while undecided. It stays set after the menu pops.
     * Skills fill [1, effect, three skill attributes, slot index], items [2, item id, three item
     * attributes, 0].
     */
    public static int[] battleCommand;
    private static final String[] battleMenuItems;
    private static byte[] battleMenuNav;
    /**
     * Battle skill rows: [0] slot and name, [1] cost, [2] description, [3] icon; the three arrays
     * below hold the display parts.
     */
    private static String[][] battleSkillEntries;
    private static String[] battleSkillNames;
    private static String[] battleSkillIcons;
    private static String[] battleSkillCosts;
    private static byte[] battleSkillNav;
    /**
     * Battle sub-menu dialogs; each blocks list input until the select mask closes it.
     */
    private static boolean notEnoughManaShowing;
    private static boolean noReviveTargetShowing;
    /**
     * Battle item rows: [0] inventory key and name, [1] count, [2] description, [3] icon.
     */
    private static String[][] battleItemEntries;
    private static String[] battleItemNames;
    private static String[] battleItemCounts;
    private static String[] battleItemIcons;
    private static byte[] battleItemNav;
    /**
     * Layout 67328 indices for the name, value and icon column of each of the four visible rows.
     */
    private static int[] nameRectIndices;
    private static int[] valueRectIndices;
    private static int[] iconRectIndices;
    /**
     * Rectangles picked from layout 67328 by the index tables above, one per visible row.
     */
    private static int[][] nameRects;
    private static int[][] valueRects;
    private static int[][] iconRects;
    /**
     * Slide animation of the battle sub-menus. slideX runs between minus the panel width and 0,
     * and slideOffset between 240 and 0.
     */
    private static boolean slidingIn;
    private static boolean slidingOut;
    private static int slideStartX;
    private static int slideEndX;
    private static int slideX;
    private static int slideOffset;
    /**
     * Set when back starts a slide-out, so the finished slide returns to battle menu state 120.
     */
    private static boolean returnToBattleMenu;
    /**
     * Gold shop rows: [0] id and name, [1] price, [2] description.
     */
    private static String[][] goldShopEntries;
    private static byte[] goldShopNav;
    private static GameItem[] shopItems;
    /**
     * Item being bought, the buy dialog's count (0 to 99), and the dialog and gold-prompt flags
     * shared by both shops.
     */
    private static GameItem buyItem;
    private static boolean buyDialogShowing;
    private static int buyCount;
    private static boolean goldPromptShowing;
    /**
     * Frame state passed to Animation.draw for the selected hero on the equip page.
     */
    private static final short[] heroAnimFrame;

    static {
        // Builds the fixed menus and navs once. Menu navs take a count and an orientation (0
        // horizontal, 1 vertical). List navs start empty and get counts from resetListNav when
        // their page opens. Grid navs fix the cell range and the visible rows and columns.
        initMenuNav(placeholderNav = new byte[3], placeholderItems.length, 0);
        mainMenuItems = new String[]{"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u5e2e\u52a9",
                "\u5173\u4e8e", "\u9000\u51fa"};
        initMenuNav(mainMenuNav = new byte[3], mainMenuItems.length, 0);
        scrollTextRect = new int[]{-1, 20, 20, 200, 280};
        tabNames = new String[]{"\u5c5e\u6027", "\u88c5\u5907", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1"};
        initMenuNav(tabNav = new byte[3], tabNames.length, 0);
        heroNav = new byte[3];
        slotNames = GameText.slotNames;
        initListNavWithStep(spareListNav = new byte[9], 0, 16, (byte) -1, (byte) 2, 4);
        initMenuNav(itemActionNav = new byte[3], 0, 1);
        initMenuNav(itemTargetNav = new byte[3], 0, 1);
        // 60 cells with 3 rows of 4 visible, so 12 cells show at once and the window scrolls one
        // row of 4 at a time.
        initGridNav(itemGridNav = new int[8], 60, 3, 4);
        itemCategoryNames = new String[]{"\u5168\u90e8", "\u6b66\u5668", "\u9632\u5177", "\u978b\u5b50", "\u5934\u51a0",
                "\u6212\u6307", "\u9053\u5177", "\u91cd\u8981\u7269\u54c1"};
        initListNav(questNav = new byte[9], 0, 3, (byte) -1, (byte) 2);
        initListNav(shopNav = new byte[9], 0, 6, (byte) -1, (byte) 2);
        initGridNav(shopGridNav = new int[8], 60, 3, 3);
        systemMenuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u5e2e\u52a9",
                "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        initMenuNav(systemMenuNav = new byte[3], systemMenuItems.length, 1);
        battleMenuItems = new String[]{"\u653b\u51fb", "\u6280\u80fd", "\u7269\u54c1", "\u9632\u5fa1", "\u9003\u8dd1"};
        initMenuNav(battleMenuNav = new byte[3], battleMenuItems.length, 0);
        // Four rows per page, matching the four name, value and icon rectangles picked from layout
        // 67328.
        initListNavWithStep(battleSkillNav = new byte[9], 0, 4, (byte) -1, (byte) 2, 2);
        initListNavWithStep(battleItemNav = new byte[9], 0, 4, (byte) -1, (byte) 2, 2);
        // Rectangle indices in layout 67328: names 6 to 9, values 10 to 13, icons 2 to 5, one per
        // visible row.
        nameRectIndices = new int[]{6, 7, 8, 9};
        valueRectIndices = new int[]{10, 11, 12, 13};
        iconRectIndices = new int[]{2, 3, 4, 5};
        initListNav(goldShopNav = new byte[9], 0, 4, (byte) -1, (byte) 2);
        heroAnimFrame = new short[2];
    }

    /**
     * Starts the list empty with marks -1 and 2, taking only pageSize from the arguments, then
     * overwrites the step in [7] that initListNav set to 1.
     */
    private static void initListNavWithStep(byte[] nav, int count, int pageSize, byte lowMark, byte highMark, int step) {
        initListNav(nav, 0, pageSize, (byte) -1, (byte) 2);
        nav[7] = (byte) step;
    }

    // List navigation: [0] row on page, [1] page, [2] page count, [3] page size,
    // [4] rows on last page, [5]/[6] marks, [7] step, [8] scroll offset
    private static void initListNav(byte[] nav, int count, int pageSize, byte lowMark, byte highMark) {
        nav[0] = 0;
        nav[8] = 0;
        nav[1] = 0;
        // Pages round up: 7 items in pages of 3 give 2 full pages and one more, so [2] is 3. The
        // fields are bytes, so counts and sizes must stay below 128.
        byte pages = (byte) (count / pageSize);
        if (count % pageSize != 0) {
            pages++;
        }
        nav[2] = pages;
        nav[3] = (byte) pageSize;
        // Rows on the last page: 7 % 3 = 1. When the count divides evenly, e.g. 6 in pages of 3,
        // the remainder 0 becomes a full page of 3, so the last page is not read as empty. A count
        // of 0 keeps 0.
        byte lastPageRows = (byte) (count % pageSize);
        if (count != 0 && count % pageSize == 0) {
            lastPageRows = nav[3];
        }
        nav[4] = lastPageRows;
        nav[5] = lowMark;
        nav[6] = highMark;
        nav[7] = 1;
    }

    /**
     * Rebuilds the item count from the full pages plus the last page's rows: 3 pages of 3 with 1
     * on the last give 2*3+1 = 7. Zero pages means an empty list.
     */
    private static int listCount(byte[] nav) {
        if (nav[2] == 0) {
            return 0;
        }
        return (nav[2] - 1) * nav[3] + nav[4];
    }

    /**
     * Re-initialises the nav for a new count, keeping page size and marks, then steps forward from
     * the top with listNext until it reaches the old index. If the list shrank it stops on the
     * last item instead: old index 5 with a new count of 4 stops after 3 steps, on index 3.
     */
    private static void resetListNav(byte[] nav, int count) {
        int index = listIndex(nav);
        initListNav(nav, count, nav[3], nav[5], nav[6]);
        for (int i = 0; i < index && i < listCount(nav) - 1; i++) {
            listNext(nav);
        }
    }

    /**
     * Reads one move or action per call. Mask 2 moves down through listNext and mask 1 moves up;
     * each clears the input. Returns -1 for mask 20608, -2 for mask 40960, otherwise 0. Moves and
     * mask 40960 also restart the description scroll through descScrollDelay and descScroll.
     */
    private static int handleListInput(byte[] nav) {
        if (InputHandler.isPressed(2)) {
            InputHandler.clear();
            descScrollDelay = 10;
            descScroll = 0;
            listNext(nav);
        } else if (InputHandler.isPressed(1)) {
            InputHandler.clear();
            descScrollDelay = 10;
            descScroll = 0;
            // An empty list, with no pages, ignores the up key.
            if (nav[2] > 0) {
                nav[0]--;
                // Moving above item 0 wraps to the last item. With several pages, the window ends
                // on the last page with the selection on its bottom row, and [8] shifts it so that
                // row is the last item: count 7, size 3 gives page 2, row 2, [8] = 6 - 6 - 2 = -2,
                // index 6.
                if (listIndex(nav) < 0) {
                    nav[1] = (byte) (nav[2] - 1);
                    // With a single page there is nothing to shift: the row becomes the last row
                    // of that page and [8] stays 0.
                    if (nav[2] == 1) {
                        nav[0] = (byte) ((nav[1] == nav[2] - 1 ? nav[4] : nav[3]) - 1);
                        nav[8] = 0;
                    } else {
                        nav[0] = (byte) (nav[3] - 1);
                        nav[8] = (byte) (listCount(nav) - 1 - nav[3] * nav[1] - nav[0]);
                    }
                } else if (nav[0] < 0) {
                    nav[0]++;
                    nav[8]--;
                    if (nav[8] <= -nav[3]) {
                        nav[1]--;
                        nav[8] = 0;
                    }
                }
            }
        } else {
            if (InputHandler.isPressed(20608)) {
                InputHandler.clear();
                return -1;
            }
            if (InputHandler.isPressed(40960)) {
                InputHandler.clear();
                descScrollDelay = 10;
                descScroll = 0;
                return -2;
            }
        }
        return 0;
    }

    /**
     * Moves the selection down one item and wraps to the top after the last. Past the bottom
     * visible row it keeps the row at the bottom and scrolls by raising [8]. Once [8] turns
     * positive, the same window is rewritten as the next page with [8] = -(size-1). Size 3, count
     * 7: index 2 becomes page 1, row 2, [8] -2, which is 3 + 2 - 2 = 3. Two more steps reach index
     * 5, the next gives page 2 and index 6, and one more wraps to 0.
     */
    private static final int listNext(byte[] nav) {
        if (nav[2] <= 0) {
            return 0;
        }
        nav[0]++;
        if (listIndex(nav) > listCount(nav) - 1) {
            nav[0] = 0;
            nav[1] = 0;
            nav[8] = 0;
        } else if (nav[0] > nav[3] - 1) {
            nav[0] = (byte) (nav[3] - 1);
            nav[8]++;
            if (nav[8] > 0) {
                nav[1]++;
                nav[8] = (byte) (-nav[3] + 1);
            }
        }
        return 0;
    }

    /**
     * Absolute item index: page start plus row plus scroll offset. After the movers settle, [8] is
     * zero or negative: page 1, row 2, [8] -2 is item 3.
     */
    private static int listIndex(byte[] nav) {
        return nav[1] * nav[3] + nav[0] + nav[8];
    }

    /**
     * Draws the visible window of a list nav: up to [3] rows, with item index = page*size + [8] +
     * row, stopping at the end of the list. rects is indexed by row, not item, so it needs one
     * rectangle per visible row. Mode 0 draws centred outlined text, mode 1 text fitted to the
     * rectangle, mode 2 the text as an icon number. Several passes over one nav draw name, value
     * and icon columns that stay aligned.
     */
    private static void drawList(Graphics graphics, byte[] nav, String[] texts, int[][] rects, int selectedFrame,
            int normalFrame, int selectedFill, int normalFill, int selectedTint, int normalTint, int textColor,
            int mode, boolean highlight) {
        if (nav[2] <= 0) {
            return;
        }
        byte page = nav[1];
        byte pageSize = nav[3];
        int color = 11071986;
        graphics.setFont(UiFonts.smallFont);
        int index;
        for (int row = 0; row < nav[3] && (index = pageSize * page + nav[8] + row) < listCount(nav); row++) {
            // Only a pass with highlight set marks the selected row; other passes draw every row
            // with the normal frame and colour. The two tint arguments only switch the fixed
            // colours on; -1 leaves the colour from the previous row or from the caller.
            if (row == nav[0] && highlight) {
                if (selectedFrame != -1) {
                    drawFrameInRect(graphics, selectedFrame, rects[row]);
                }
                if (selectedTint != -1) {
                    graphics.setColor(15001352);
                    color = 15001352;
                }
            } else {
                if (normalFrame != -1) {
                    drawFrameInRect(graphics, normalFrame, rects[row]);
                }
                if (normalTint != -1) {
                    graphics.setColor(11071986);
                    color = 11071986;
                }
            }
            if (mode == 0) {
                int centerX = rects[row][1] + rects[row][3] / 2;
                // Vertical placement assumes a 15 px text line: a 30 px row puts the text
                // (30-15)/2 + 4 = 11 px below the row's top.
                GameUtil.drawOutlinedText(graphics, texts[index], centerX, rects[row][2] + (rects[row][4] - 15) / 2 + 4,
                        17, color, 0);
            } else if (mode == 1) {
                GameUtil.drawTextInRect(graphics, texts[index], rects[row], true);
            } else if (mode == 2) {
                // Integer.parseInt throws NumberFormatException on non-numeric text, so mode 2
                // needs numeric strings.
                GameWorld.drawIcon(graphics, (byte) 2, Integer.parseInt(texts[index]), rects[row][1] + rects[row][3] / 2,
                        rects[row][2] + rects[row][4] / 2, null);
            }
        }
    }

    /**
     * Places the marker frame on a track 7 px shorter than the area, from area[2] down, split
     * evenly over total-1 steps. Total 5, current 2, height 47: track 40 and offset 2*40/4 = 20.
     * With one item the marker stays at the top, and with none nothing is drawn.
     */
    private static final void drawScrollMarker(Graphics graphics, int total, int current, int[] area) {
        if (total <= 0) {
            return;
        }
        int x = area[1] + area[3] / 2;
        int y = area[2];
        int track = area[4] - 7;
        if (total != 1) {
            y += current * track / (total - 1);
        }
        drawFrame(graphics, 65543, x, y + 2);
    }

    // Menu navigation: [0] selected, [1] count, [2] orientation (0 horizontal, 1 vertical)
    private static void initMenuNav(byte[] nav, int count, int orientation) {
        nav[0] = 0;
        nav[1] = (byte) count;
        nav[2] = (byte) orientation;
    }

    /**
     * Moves the selection with wrap-around: a horizontal nav uses masks 4 and 8, a vertical nav
     * masks 1 and 2. Direction keys are not cleared here, so callers can still test them
     * afterwards, as the equip and skill pages do. Mask 20608 returns -1 and mask 40960 returns
     * -2, both clearing input; otherwise 0. An empty menu ignores direction keys but still reports
     * the two action masks.
     */
    private static int handleMenuInput(byte[] nav) {
        int result = 0;
        if (nav[1] > 0) {
            if (nav[2] == 0 && InputHandler.isPressed(4) || nav[2] == 1 && InputHandler.isPressed(1)) {
                // Pre-decrement, then wrap: in a menu of 6, selection 0 becomes 5.
                nav[0] = --nav[0] < 0 ? (byte) (nav[1] - 1) : nav[0];
            }
            if (nav[2] == 0 && InputHandler.isPressed(8) || nav[2] == 1 && InputHandler.isPressed(2)) {
                nav[0] = ++nav[0] > nav[1] - 1 ? (byte) 0 : nav[0];
            }
        }
        if (InputHandler.isPressed(20608)) {
            InputHandler.clear();
            result = -1;
        } else if (InputHandler.isPressed(40960)) {
            InputHandler.clear();
            result = -2;
        }
        return result;
    }

    /**
     * Builds one 16 px row per item, all as wide as the widest label and stacked around the screen
     * centre 120,160. A final rectangle encloses them, padded by UiFonts.popupPadding at the sides
     * and 15 px above and below. Three items, widest 60 px: rows 48 px high from y 136 at x 90;
     * the frame starts at 121 and is 78 px high.
     */
    private static void computePopupRects(String[] items) {
        popupRects = new int[items.length + 1][5];
        int maxWidth = -1;
        for (int i = 0; i < items.length; i++) {
            int stringWidth;
            if ((stringWidth = UiFonts.smallFont.stringWidth(items[i])) > maxWidth) {
                maxWidth = stringWidth;
            }
        }
        int height = items.length << 4;
        int left = 120 - maxWidth / 2;
        int top = 160 - height / 2;
        for (int i = 0; i < items.length; i++) {
            popupRects[i][0] = -1;
            popupRects[i][1] = left;
            popupRects[i][2] = top + i * 16;
            popupRects[i][3] = maxWidth;
            popupRects[i][4] = 16;
        }
        int frameLeft = left - UiFonts.popupPadding;
        top -= 15;
        int frameWidth = maxWidth + (UiFonts.popupPadding << 1);
        height += 30;
        popupRects[popupRects.length - 1][0] = -1;
        popupRects[popupRects.length - 1][1] = frameLeft;
        popupRects[popupRects.length - 1][2] = top;
        popupRects[popupRects.length - 1][3] = frameWidth;
        popupRects[popupRects.length - 1][4] = height;
    }

    /**
     * Draws the popup from layout 66304, where rectangle i+1 holds item i, so the layout needs one
     * more rectangle than there are items. The selected item gets frame 66305 behind a highlighted
     * label.
     */
    private static void drawPopupMenu(Graphics graphics, byte[] nav, String[] items) {
        layout = getLayout(66304);
        drawScreenFrame(graphics, 66304);
        for (int i = 0; i < items.length; i++) {
            rect = layout[i + 1];
            if (nav[0] == i) {
                drawFrameInRect(graphics, 66305, rect);
                graphics.setColor(15001352);
            } else {
                graphics.setColor(11071986);
            }
            GameUtil.drawOutlinedText(graphics, items[i], rect[1] + rect[3] / 2, rect[2] + (rect[4] - 15) / 2 + 3, 17,
                    graphics.getColor(), 0);
        }
    }

    /**
     * Picks layout 66306, 66307 or 66308 for one, two or three target buttons. It draws each party
     * member with their two current/maximum pairs and bars, then the buttons with the selected one
     * framed. No buttons, or more than three, draws nothing.
     */
    private static void drawTargetMenu(Graphics graphics, byte[] nav, String[] items) {
        int[] hpTextRect = new int[5];
        int[] hpBarRect = new int[5];
        int[] hpEmptyRect = new int[5];
        int[] mpTextRect = new int[5];
        int[] mpBarRect = new int[5];
        int[] mpEmptyRect = new int[5];
        switch (items.length) {
            case 0:
                return;
            case 1:
                {
                    layout = getLayout(66306);
                    drawScreenFrame(graphics, 66306);
                    drawFrame(graphics, 66305, layout[3][1] + layout[3][3] / 2, layout[3][2] + layout[3][4] / 2);
                    // The one-target layout reads only the first party member, and draws frame 0
                    // where the other layouts draw a portrait.
                    Actor actor = (Hero) GameWorld.getActor(GameWorld.partyIds[0]);
                    rect = layout[0];
                    drawFrameInRect(graphics, 0, rect);
                    rect = layout[1];
                    GameUtil.drawTextInRect(graphics, new StringBuffer().append("").append(actor.stats[1]).append('/')
                            .append(actor.stats[2]).toString(), rect, true);
                    rect = layout[4];
                    graphics.setColor(16449536);
                    graphics.fillRect(rect[1], rect[2], rect[3], rect[4]);
                    rect = layout[6];
                    // Bar overlay: the filled share is current*width/max, and the rest of the bar
                    // is painted black from that point. 30 of 60 on a 50 px bar leaves 25 px
                    // coloured and paints 25 px black. The maximum must not be 0.
                    int hpWidth = actor.stats[1] * rect[3] / actor.stats[2];
                    graphics.setColor(0);
                    graphics.fillRect(rect[1] + hpWidth, rect[2], rect[3] - hpWidth, rect[4]);
                    rect = layout[2];
                    GameUtil.drawTextInRect(graphics, new StringBuffer().append("").append(actor.stats[3]).append('/')
                            .append(actor.stats[4]).toString(), rect, true);
                    rect = layout[5];
                    graphics.setColor(255);
                    graphics.fillRect(rect[1], rect[2], rect[3], rect[4]);
                    rect = layout[7];
                    int mpWidth = actor.stats[3] * rect[3] / actor.stats[4];
                    graphics.setColor(0);
                    graphics.fillRect(rect[1] + mpWidth, rect[2], rect[3] - mpWidth, rect[4]);
                    rect = layout[3];
                    graphics.setColor(15001352);
                    GameUtil.drawOutlinedText(graphics, items[0], rect[1] + rect[3] / 2, rect[2] + (rect[4] - 15) / 2 + 3,
                            17, graphics.getColor(), 0);
                    return;
                }
            case 2:
                layout = getLayout(66307);
                drawScreenFrame(graphics, 66307);
                for (int h = 0; h < GameWorld.partySize; h++) {
                    Actor actor;
                    // props[1] is the frame id drawn as the portrait here.
                    short portrait = (actor = (Hero) GameWorld.getActor(GameWorld.partyIds[h])).props[1];
                    rect = layout[h];
                    drawFrameInRect(graphics, portrait, rect);
                    // The rectangle variables are chosen by party slot: in the two-target layout,
                    // bars sit at 2 to 5 and text and empty-bar rectangles at 8 to 15.
                    switch (h) {
                        case 0:
                            hpTextRect = layout[8];
                            hpBarRect = layout[2];
                            hpEmptyRect = layout[9];
                            mpTextRect = layout[10];
                            mpBarRect = layout[3];
                            mpEmptyRect = layout[11];
                            break;
                        case 1:
                            hpTextRect = layout[12];
                            hpBarRect = layout[4];
                            hpEmptyRect = layout[13];
                            mpTextRect = layout[14];
                            mpBarRect = layout[5];
                            mpEmptyRect = layout[15];
                            break;
                        default:
                            break;
                    }
                    rect = hpTextRect;
                    GameUtil.drawTextInRect(graphics, new StringBuffer().append("").append(actor.stats[1]).append('/')
                            .append(actor.stats[2]).toString(), rect, true);
                    rect = hpBarRect;
                    graphics.setColor(16449536);
                    graphics.fillRect(rect[1], rect[2], rect[3], rect[4]);
                    rect = hpEmptyRect;
                    int hpWidth = actor.stats[1] * rect[3] / actor.stats[2];
                    graphics.setColor(0);
                    graphics.fillRect(rect[1] + hpWidth, rect[2], rect[3] - hpWidth, rect[4]);
                    rect = mpTextRect;
                    GameUtil.drawTextInRect(graphics, new StringBuffer().append("").append(actor.stats[3]).append('/')
                            .append(actor.stats[4]).toString(), rect, true);
                    rect = mpBarRect;
                    graphics.setColor(255);
                    graphics.fillRect(rect[1], rect[2], rect[3], rect[4]);
                    rect = mpEmptyRect;
                    int mpWidth = actor.stats[3] * rect[3] / actor.stats[4];
                    graphics.setColor(0);
                    graphics.fillRect(rect[1] + mpWidth, rect[2], rect[3] - mpWidth, rect[4]);
                }
                // The two buttons follow the two portraits and four bars, at rectangles 6 and 7.
                for (int i = 0; i < items.length; i++) {
                    rect = layout[i + 6];
                    if (nav[0] == i) {
                        drawFrameInRect(graphics, 66305, rect);
                        graphics.setColor(15001352);
                    } else {
                        graphics.setColor(11071986);
                    }
                    GameUtil.drawOutlinedText(graphics, items[i], rect[1] + rect[3] / 2, rect[2] + (rect[4] - 15) / 2 + 3,
                            17, graphics.getColor(), 0);
                }
                return;
            case 3:
                layout = getLayout(66308);
                drawScreenFrame(graphics, 66308);
                // Three-target layout: portraits 0 to 2, bars 3 to 8, buttons 9 to 11, and the
                // text and empty-bar rectangles from 12 on.
                for (int h = 0; h < GameWorld.partySize; h++) {
                    Actor actor;
                    short portrait = (actor = (Hero) GameWorld.getActor(GameWorld.partyIds[h])).props[1];
                    rect = layout[h];
                    drawFrameInRect(graphics, portrait, rect);
                    switch (h) {
                        case 0:
                            hpTextRect = layout[12];
                            hpBarRect = layout[3];
                            hpEmptyRect = layout[13];
                            mpTextRect = layout[16];
                            mpBarRect = layout[4];
                            mpEmptyRect = layout[14];
                            break;
                        case 1:
                            hpTextRect = layout[15];
                            hpBarRect = layout[5];
                            hpEmptyRect = layout[17];
                            mpTextRect = layout[18];
                            mpBarRect = layout[6];
                            mpEmptyRect = layout[19];
                            break;
                        case 2:
                            hpTextRect = layout[20];
                            hpBarRect = layout[7];
                            hpEmptyRect = layout[21];
                            mpTextRect = layout[22];
                            mpBarRect = layout[8];
                            mpEmptyRect = layout[23];
                            break;
                        default:
                            break;
                    }
                    rect = hpTextRect;
                    GameUtil.drawTextInRect(graphics, new StringBuffer().append("").append(actor.stats[1]).append('/')
                            .append(actor.stats[2]).toString(), rect, true);
                    rect = hpBarRect;
                    graphics.setColor(16449536);
                    graphics.fillRect(rect[1], rect[2], rect[3], rect[4]);
                    rect = hpEmptyRect;
                    int hpWidth = actor.stats[1] * rect[3] / actor.stats[2];
                    graphics.setColor(0);
                    graphics.fillRect(rect[1] + hpWidth, rect[2], rect[3] - hpWidth, rect[4]);
                    rect = mpTextRect;
                    GameUtil.drawTextInRect(graphics, new StringBuffer().append("").append(actor.stats[3]).append('/')
                            .append(actor.stats[4]).toString(), rect, true);
                    rect = mpBarRect;
                    graphics.setColor(255);
                    graphics.fillRect(rect[1], rect[2], rect[3], rect[4]);
                    rect = mpEmptyRect;
                    int mpWidth = actor.stats[3] * rect[3] / actor.stats[4];
                    graphics.setColor(0);
                    graphics.fillRect(rect[1] + mpWidth, rect[2], rect[3] - mpWidth, rect[4]);
                }
                for (int i = 0; i < items.length; i++) {
                    rect = layout[i + 9];
                    if (nav[0] == i) {
                        drawFrameInRect(graphics, 66305, rect);
                        graphics.setColor(15001352);
                    } else {
                        graphics.setColor(11071986);
                    }
                    GameUtil.drawOutlinedText(graphics, items[i], rect[1] + rect[3] / 2, rect[2] + (rect[4] - 15) / 2 + 2,
                            17, graphics.getColor(), 0);
                }
                break;
            default:
                break;
        }
    }

    // Grid navigation: [0] selected, [1] count, [2] visible cells, [3] rows, [4] columns, [5] first visible
    private static final void initGridNav(int[] nav, int count, int rows, int columns) {
        // For count 60, 3 rows and 4 columns this gives 12 visible cells, starting at cell 0.
        nav[0] = 0;
        nav[1] = count;
        nav[3] = rows;
        nav[4] = columns;
        nav[2] = rows * columns;
        nav[5] = 0;
        nav[6] = 0;
        nav[7] = -1;
    }

    /**
     * Draws rects.length cells starting at the first visible cell nav[5]; cell i shows entry
     * i+nav[5] of icons and labels. Cells past the end of icons stay empty and a negative icon
     * draws nothing. labels may be null or shorter than icons. The selection frame and cursor move
     * happen only while gridFocused is set.
     */
    private static final void drawGrid(Graphics graphics, int[] nav, int[][] rects, short[] icons, String[] labels) {
        int first = nav[5];
        for (int i = 0; i < rects.length; i++) {
            if (gridFocused && i + first == nav[0]) {
                moveCursorTo(rects[i], 0, false);
                drawFrameInRect(graphics, 66049, rects[i]);
            }
            short icon;
            if (i + first >= icons.length) {
                icon = -1;
            } else {
                icon = icons[i + first];
            }
            if (icon >= 0) {
                GameWorld.drawIcon(graphics, (byte) 2, icon, rects[i][1] + rects[i][3] / 2, rects[i][2] + rects[i][4] / 2,
                        null);
            }
            if (labels != null && i + first < labels.length && labels[i + first] != null) {
                GameUtil.drawTextInRect(graphics, labels[i + first], rects[i], true);
            }
        }
    }

    /**
     * Moves the selection a row with masks 1 and 2 (nav[4] cells) or one cell with masks 4 and 8,
     * then scrolls or rejects the move. Leaving the window upward scrolls up a row unless the
     * index is negative. Leaving it downward scrolls down a row unless the index passes cell
     * nav[1]-1. A rejected move restores the old selection. Four columns, 12 visible, selection
     * 10, first 0: down gives 14, past cell 11, so first becomes 4.
     */
    private static final int handleGridInput(int[] nav) {
        int result = 0;
        int selected = nav[0];
        if (InputHandler.isPressed(1)) {
            selected -= nav[4];
            InputHandler.clear();
        } else if (InputHandler.isPressed(2)) {
            selected += nav[4];
            InputHandler.clear();
        } else if (InputHandler.isPressed(4)) {
            selected--;
            InputHandler.clear();
        } else if (InputHandler.isPressed(8)) {
            selected++;
            InputHandler.clear();
        }
        // Moving left from the first cell of the window, e.g. from 4 with first 4, lands on 3 and
        // scrolls a whole row up.
        if (selected < nav[5]) {
            if (selected < 0) {
                selected = nav[0];
            } else {
                nav[5] -= nav[4];
            }
        } else if (selected > nav[5] + nav[2] - 1) {
            if (selected > nav[1] - 1) {
                selected = nav[0];
            } else {
                nav[5] += nav[4];
            }
        }
        nav[0] = selected;
        if (InputHandler.isPressed(20608)) {
            result = -1;
            InputHandler.clear();
        } else if (InputHandler.isPressed(40960)) {
            result = -2;
            InputHandler.clear();
        }
        return result;
    }

    /**
     * Reads ui_data.bin: a count and that many counted short arrays into subImages, then frames as
     * nested counted arrays four levels deep. It then sizes images from the first short of
     * ui_Res.bin without loading any picture. Read errors are printed and the method still goes on
     * to build layouts. The state stack is cleared first, so the UI starts with no active state.
     */
    public static void loadUiData() {
        currentState = -1;
        previousState = -1;
        for (int i = stateStack.length - 1; i >= 0; i--) {
            stateStack[i] = -1;
        }
        String fileName = "ui_data.bin";
        try {
            DataInputStream stream;
            subImages = new short[(stream = GameUtil.openResource(fileName)).readShort()][];
            for (int i = 0; i < subImages.length; i++) {
                subImages[i] = new short[stream.readShort()];
                for (int j = 0; j < subImages[i].length; j++) {
                    subImages[i][j] = stream.readShort();
                }
            }
            frames = new short[stream.readShort()][][][];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = new short[stream.readShort()][][];
                for (int j = 0; j < frames[i].length; j++) {
                    frames[i][j] = new short[stream.readShort()][];
                    for (int k = 0; k < frames[i][j].length; k++) {
                        frames[i][j][k] = new short[stream.readShort()];
                        for (int m = 0; m < frames[i][j][k].length; m++) {
                            frames[i][j][k][m] = stream.readShort();
                        }
                    }
                }
            }
            stream.close();
            images = new Image[(stream = GameUtil.openResource("ui_Res.bin")).readShort()];
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("readDataInfo()");
        }
        // Layouts come from the rectangle definitions, the sub-images with a negative [0]. Every
        // frame part that uses one becomes a rectangle.
        layouts = new Hashtable<>();
        Hashtable rectDefs = new Hashtable<>();
        for (int i = 0; i < subImages.length; i++) {
            if (subImages[i][0] < 0) {
                rectDefs.put(String.valueOf(i), subImages[i]);
            }
        }
        // Without any rectangle definition no layout is built, and every getLayout call returns
        // null.
        if (rectDefs.size() != 0) {
            for (int id = 0; id < frames.length; id++) {
                for (int state = 0; state < frames[id].length; state++) {
                    for (int frame = 0; frame < frames[id][state].length; frame++) {
                        Vector vector = new Vector<>();
                        // A frame is read as triplets of sub-image index, x and y; a frame shorter
                        // than one triplet is still read at index 0.
                        int parts = frames[id][state][frame].length / 3;
                        int count = parts == 0 ? 1 : parts;
                        for (int p = 0; p < count; p++) {
                            String key = String.valueOf(frames[id][state][frame][p * 3]);
                            if (rectDefs.containsKey(key)) {
                                short[] def = (short[]) rectDefs.get(key);
                                short kind = def[0];
                                short width = def[4];
                                short height = def[5];
                                short x = frames[id][state][frame][p * 3 + 1];
                                short y = frames[id][state][frame][p * 3 + 2];
                                // Turns the centred offset into a top-left rectangle around the
                                // screen centre: a 40x20 definition at offset 0,0 becomes [kind,
                                // 100, 150, 40, 20]. [0] keeps the negative kind of the
                                // definition.
                                vector.addElement(new int[]{kind, x - (width >> 1) + 120, y - (height >> 1) + 160, width, height});
                            }
                        }
                        // Frames without rectangle parts get no layout entry.
                        if (vector.size() != 0) {
                            int[][] rects = new int[vector.size()][5];
                            for (int r = 0; r < rects.length; r++) {
                                rects[r] = (int[]) vector.elementAt(r);
                            }
                            // Key example: id 1, state 3, frame 0 gives 65536 + 768 = 66304, the
                            // key of the popup menu layout.
                            layouts.put(String.valueOf(id << 16 | state << 8 | frame), rects);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces images with a new array sized by the file's first short, then loads every listed
     * picture; each entry is an id short, a length int and that many bytes of image data. Pictures
     * held in the old array are dropped. An error prints a message and keeps what was loaded
     * before it.
     */
    public static void loadPics(String fileName) {
        try {
            DataInputStream stream;
            images = new Image[(stream = GameUtil.openResource(fileName)).readShort()];
            short count = stream.readShort();
            for (int i = 0; i < count; i++) {
                short id = stream.readShort();
                byte[] data = new byte[stream.readInt()];
                stream.readFully(data);
                images[id] = Image.createImage(data, 0, data.length);
            }
            stream.close();
            return;
        } catch (Exception e) {
            System.out.println("readPicInfo()");
            return;
        }
    }

    /**
     * Collects the image ids used by the parts of every matching frame, where -1 in a filter
     * matches every id, state or frame, and loads those not yet in memory from ui_Res.bin.
     * Rectangle parts need no picture. preloadImages(1, 2, -1) covers every frame of id 1, state
     * 2, the equip page.
     */
    public static void preloadImages(int idFilter, int stateFilter, int frameFilter) {
        Vector vector = new Vector<>();
        for (int id = 0; id < frames.length; id++) {
            if (id == idFilter || idFilter == -1) {
                short[][][] states = frames[id];
                for (int state = 0; state < states.length; state++) {
                    if (state == stateFilter || stateFilter == -1) {
                        short[][] frameList = states[state];
                        for (int frame = 0; frame < frameList.length; frame++) {
                            if (frame == frameFilter || frameFilter == -1) {
                                short[] parts = frameList[frame];
                                for (int p = 0; p < parts.length; p += 3) {
                                    short subId = parts[p];
                                    short imageId;
                                    // An image used by several parts can be listed more than once;
                                    // loadImages only tests membership, so the repeat does no
                                    // harm.
                                    if ((imageId = subImages[subId][0]) >= 0 && images[imageId] == null) {
                                        vector.addElement(new int[]{imageId});
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        int[] ids = new int[vector.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((int[]) vector.elementAt(i))[0];
        }
        loadImages("ui_Res.bin", ids);
    }

    /**
     * Walks the whole resource entry by entry: it reads the id and length, then either decodes the
     * data or skips exactly that many bytes, so the stream stays on the next entry. ids null means
     * every entry; an id already loaded is skipped. The leading size short is read and ignored
     * because images already exists. Any exception ends the walk without a message.
     */
    private static void loadImages(String fileName, int[] ids) {
        try {
            DataInputStream stream;
            (stream = GameUtil.openResource(fileName)).readShort();
            short count = stream.readShort();
            for (int i = 0; i < count; i++) {
                short id = stream.readShort();
                int length = stream.readInt();
                boolean wanted = false;
                if (ids != null) {
                    for (int j = 0; j < ids.length; j++) {
                        if (ids[j] == id) {
                            wanted = true;
                            break;
                        }
                    }
                } else {
                    wanted = true;
                }
                if (wanted && images[id] == null) {
                    byte[] data = new byte[length];
                    stream.readFully(data);
                    images[id] = Image.createImage(data, 0, data.length);
                } else {
                    stream.skipBytes(length);
                }
            }
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Drops the pictures used by the matching frames, filtering like preloadImages. A picture
     * shared with another frame is dropped too, so that frame prints drawFrame's missing-image
     * warning until the picture is loaded again.
     */
    public static void releaseImages(int idFilter, int stateFilter, int frameFilter) {
        for (int id = 0; id < frames.length; id++) {
            if (id == idFilter || idFilter == -1) {
                short[][][] states = frames[id];
                for (int state = 0; state < states.length; state++) {
                    if (state == stateFilter || stateFilter == -1) {
                        short[][] frameList = states[state];
                        for (int frame = 0; frame < frameList.length; frame++) {
                            if (frame == frameFilter || frameFilter == -1) {
                                short[] parts = frameList[frame];
                                for (int p = 0; p < parts.length; p += 3) {
                                    short subId = parts[p];
                                    short imageId;
                                    if ((imageId = subImages[subId][0]) >= 0 && images[imageId] != null) {
                                        images[imageId] = null;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for a key without rectangles, so callers that index the result need a layout
     * built by loadUiData.
     */
    public static int[][] getLayout(int layoutId) {
        return (int[][]) layouts.get(String.valueOf(layoutId));
    }

    /**
     * Splits frameId into id (bits 16 to 23), state (8 to 15) and frame (0 to 7); 131584 gives id
     * 2, state 2, frame 0. Each picture part is drawn with its centre at (x + dx, y + dy): half
     * its size is subtracted and anchor 20 (top-left) is used. A missing picture is reported on
     * the console before the draw call.
     */
    public static void drawFrame(Graphics graphics, int frameId, int x, int y) {
        int id = frameId >> 16 & 0xff;
        int state = frameId >> 8 & 0xff;
        int frame = frameId & 0xff;
        short[] parts = frames[id][state][frame];
        int length = parts.length;
        int i = 0;
        while (i < length) {
            short subId = parts[i++];
            short[] sub;
            // Rectangle definitions carry no picture: step past their x and y so the index stays
            // on the next triplet.
            if ((sub = subImages[subId])[0] < 0) {
                i++;
                i++;
                continue;
            }
            short transform;
            // Only parts with a sixth value carry a transform; shorter ones are drawn
            // untransformed.
            if (sub.length > 5) {
                transform = sub[5];
            } else {
                transform = 0;
            }
            short dx = parts[i++];
            short dy = parts[i++];
            if (images[sub[0]] == null) {
                System.out.println(new StringBuffer().append("UI image=null! subImgID=").append(subId).toString());
                System.out.println(new StringBuffer().append("\tid=").append(id).append("  state=").append(state)
                        .append("  frameID=").append(frame).toString());
            }
            GameWorld.drawRegion(graphics, images[sub[0]], sub[1], sub[2], sub[3], sub[4], x + dx - (sub[3] >> 1),
                    y + dy - (sub[4] >> 1), 20, transform);
        }
    }

    /**
     * A zero-size rectangle at x,y makes drawFrameInRect centre the frame exactly on that point.
     */
    private static void drawFrameAt(Graphics graphics, int frameId, int x, int y) {
        tempRect[1] = x;
        tempRect[2] = y;
        tempRect[3] = 0;
        tempRect[4] = 0;
        drawFrameInRect(graphics, frameId, tempRect);
    }

    /**
     * Centres the frame in area: x + width/2, y + height/2.
     */
    public static void drawFrameInRect(Graphics graphics, int frameId, int[] area) {
        drawFrame(graphics, frameId, area[1] + (area[3] >> 1), area[2] + (area[4] >> 1));
    }

    /**
     * Centres on 120,160, the origin the layout rectangles were built around, so a page frame
     * lines up with its own layout.
     */
    public static void drawScreenFrame(Graphics graphics, int frameId) {
        drawFrameInRect(graphics, frameId, screenRect);
    }

    /**
     * Returns the point of area that matches a Graphics anchor, so text drawn with that anchor
     * sits on that edge or corner. 3 is the centre, 6 and 10 the left and right middles, 17, 20
     * and 24 top centre, left and right, 33, 36 and 40 bottom centre, left and right. 65 is the
     * centre moved down by UiFonts.textBaselineOffset for baseline text. Any other anchor gives
     * 0,0.
     */
    private static int[] anchorPoint(int[] area, int anchor) {
        int[] point = new int[2];
        switch (anchor) {
            case 3:
                point[0] = area[1] + (area[3] >> 1);
                point[1] = area[2] + (area[4] >> 1);
                break;
            case 6:
                point[0] = area[1];
                point[1] = area[2] + (area[4] >> 1);
                break;
            case 10:
                point[0] = area[1] + area[3];
                point[1] = area[2] + (area[4] >> 1);
                break;
            case 17:
                point[0] = area[1] + (area[3] >> 1);
                point[1] = area[2];
                break;
            case 20:
                point[0] = area[1];
                point[1] = area[2];
                break;
            case 24:
                point[0] = area[1] + area[3];
                point[1] = area[2];
                break;
            case 33:
                point[0] = area[1] + (area[3] >> 1);
                point[1] = area[2] + area[4];
                break;
            case 36:
                point[0] = area[1];
                point[1] = area[2] + area[4];
                break;
            case 40:
                point[0] = area[1] + area[3];
                point[1] = area[2] + area[4];
                break;
            case 65:
                point[0] = area[1] + (area[3] >> 1);
                point[1] = area[2] + (area[4] >> 1) + UiFonts.textBaselineOffset;
                break;
            default:
                break;
        }
        return point;
    }

    /**
     * Draws in the Graphics' current colour; null text draws nothing.
     */
    private static void drawAnchoredText(Graphics graphics, String text, int[] area, int anchor) {
        if (text != null) {
            int[] point = anchorPoint(area, anchor);
            int color = graphics.getColor();
            TextDrawer.drawText(graphics, text, point[0], point[1], anchor, color);
        }
    }

    // '&' breaks a line, '$' starts a red line; returns the height of the drawn text
    private static int drawWrappedText(Graphics graphics, String text, int scroll, int x, int y, int width, int height,
            int anchor) {
        // Width is estimated per char: chars below 0x7F count half of BitmapFont.glyphHeight, and
        // others the full width. Lines are 13 px apart and drawn at drawY + scroll inside a clip
        // of the box, so a negative scroll moves text up. Only anchors 17 (centred) and 20 (left)
        // draw; any other anchor still advances lines. Returns lines * 13, e.g. 39 for three
        // lines, or 0 for empty text.
        String line = null;
        int lineWidth = 0;
        int drawX = x;
        int drawY = y;
        int bottom = 0;
        int start = 0;
        boolean highlighted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            lineWidth += c < '\u007f' ? (byte) (BitmapFont.glyphHeight >> 1) : BitmapFont.glyphHeight;
            // A '$' closes the segment before it and raises highlighted, which stays set for the
            // rest of this call.
            if (text.charAt(i) == '$') {
                line = text.substring(start, i);
                start = i + 1;
                lineWidth = 0;
                highlighted = true;
            }
            if (text.charAt(i) == '&') {
                line = text.substring(start, i);
                start = i + 1;
                lineWidth = 0;
            } else if (lineWidth > width) {
                // Backs up one character so the one that overflowed starts the next line; the next
                // loop turn counts it again from a width of 0.
                i--;
                line = text.substring(start, i + 1);
                lineWidth = 0;
                start = i + 1;
            } else if (i == text.length() - 1) {
                line = text.substring(start, i + 1);
                lineWidth = 0;
            }
            if (line != null) {
                // Each line is clipped to the box, so scrolled text never draws outside it; the
                // clip is restored after every line.
                GameUtil.saveClip(graphics);
                graphics.setClip(x, y, width, height);
                int color = graphics.getColor();
                // Red is set on the Graphics and is not restored at the end of this method.
                if (highlighted) {
                    graphics.setColor(16711680);
                }
                switch (anchor) {
                    // 17 moves x to the box centre and then falls through to the shared draw call.
                    case 17:
                        drawX = x + width / 2;
                    case 20:
                        TextDrawer.drawText(graphics, line, drawX, drawY + scroll, anchor, color);
                        break;
                    default:
                        break;
                }
                drawY += 13;
                bottom = drawY;
                line = null;
                GameUtil.restoreClip(graphics);
            }
        }
        return bottom - y;
    }

    /**
     * Insets the box by 3 px on every side: a 200x280 area wraps at 194 px and clips to 194x274.
     */
    public static int drawWrappedTextInRect(Graphics graphics, String text, int scroll, int[] area, int anchor) {
        return drawWrappedText(graphics, text, scroll, area[1] + 3, area[2] + 3, area[3] - 6, area[4] - 6, anchor);
    }

    public static void setCurrentHero(Hero hero) {
        currentHero = hero;
    }

    /**
     * Handles one frame of input for the top state only; lower stack levels are painted but not
     * updated. Within a state, open dialogs and overlays are checked first and swallow input until
     * they close, then focus flags choose which part of the page reads keys. Leaving the menus
     * pops the state, sets GameWorld.returningToMap and switches GameWorld to state 4.
     */
    public static void update() {
        states: switch (currentState) {
            case 0:
                // Counts updates while the main menu is on top; pushState(0) resets it.
                mainMenuTicks++;
                if (aboutShowing) {
                    if (InputHandler.isPressed(40960)) {
                        InputHandler.clear();
                        aboutShowing = false;
                        scrollTextOffset = 20;
                    }
                    break;
                }
                if (helpShowing) {
                    if (InputHandler.isPressed(40960)) {
                        InputHandler.clear();
                        helpShowing = false;
                        scrollTextOffset = 20;
                    }
                    break;
                }
                if (noSaveMessage) {
                    if (InputHandler.isPressed(40960)) {
                        noSaveMessage = false;
                    }
                    break;
                }
                // Deleting the save: the record is written while saveCleared is true, the flag is
                // lowered right after, the menu pops and a new game starts.
                if (deleteSaveConfirm) {
                    if (InputHandler.isPressed(20608)) {
                        deleteSaveConfirm = false;
                        GameWorld.saveCleared = true;
                        GameWorld.saveRecord("RMS_GAME_DREAM", 2);
                        GameWorld.saveCleared = false;
                        popState();
                        GameWorld.startNewGame(0);
                    }
                    if (InputHandler.isPressed(40960)) {
                        deleteSaveConfirm = false;
                    }
                    break;
                }
                // Exit flow. Back before any confirmation closes the prompt. The first select sets
                // moreGamesShowing, which paint shows instead of the menu. A second select opens
                // MoreGames, and back on that screen stops the game by clearing GameWorld.running.
                if (exitConfirm) {
                    if (!InputHandler.isPressed(20608)) {
                        if (InputHandler.isPressed(40960)) {
                            InputHandler.clear();
                            if (GameWorld.moreGamesShowing) {
                                GameWorld.running = false;
                                break;
                            }
                            exitConfirm = false;
                        }
                        break;
                    }
                    InputHandler.clear();
                    if (GameWorld.moreGamesShowing) {
                        MoreGames.open(true);
                        break;
                    }
                    GameWorld.moreGamesShowing = true;
                } else {
                    mainMenu: switch (handleMenuInput(mainMenuNav)) {
                        case -1:
                            // New game: when the save flag is set and the save is not cleared, the
                            // delete question comes first; otherwise the menu pops and a game
                            // starts at once.
                            switch (mainMenuNav[0]) {
                                case 0:
                                    if (GameWorld.getRecordFlags()[1]) {
                                        if (!GameWorld.saveCleared) {
                                            showMessage("\u662f\u5426\u5220\u9664\u5b58\u6863", "\u786e\u5b9a", "\u8fd4\u56de");
                                            // showMessage raised messageShowing, but this question
                                            // is answered through deleteSaveConfirm, so the
                                            // generic flag is lowered and only the text is kept
                                            // for drawMessage.
                                            messageShowing = false;
                                            deleteSaveConfirm = true;
                                            break;
                                        }
                                        popState();
                                        GameWorld.startNewGame(0);
                                        break;
                                    }
                                    popState();
                                    GameWorld.startNewGame(0);
                                    break;
                                case 1:
                                    // Continue loads record 1 and resumes only when the save flag
                                    // is set and the save is not cleared; every other case shows
                                    // the no-save message.
                                    if (GameWorld.getRecordFlags()[1]) {
                                        if (!GameWorld.saveCleared) {
                                            GameWorld.readRecord("RMS_GAME_DREAM", 1);
                                            popState();
                                            GameWorld.resumeGame();
                                            break;
                                        }
                                        showMessage("\u6ca1\u6709\u6709\u6548\u7684\u5b58\u6863", null, "\u8fd4\u56de");
                                        messageShowing = false;
                                        noSaveMessage = true;
                                        break;
                                    }
                                    showMessage("\u6ca1\u6709\u6709\u6548\u7684\u5b58\u6863", null, "\u8fd4\u56de");
                                    messageShowing = false;
                                    noSaveMessage = true;
                                    break;
                                case 2:
                                    MoreGames.open(true);
                                    break;
                                case 3:
                                    cursorVisible = false;
                                    helpShowing = true;
                                    resetHelpScroll();
                                    break;
                                case 4:
                                    aboutShowing = true;
                                    resetAboutScroll();
                                    break;
                                case 5:
                                    exitConfirm = true;
                                    break mainMenu;
                                default:
                                    break mainMenu;
                            }
                            break states;
                        default:
                            break;
                    }
                }
                return;
            case 1:
                return;
            case 3:
                return;
            // Tab bar with no page open: back leaves the menus, and select replaces this state
            // with the chosen tab's page state, 102 to 106.
            case 100:
                {
                    switch (handleMenuInput(tabNav)) {
                        case -2:
                            InputHandler.clear();
                            // Popping first makes the page replace the tab bar on the stack
                            // instead of sitting above it.
                            popState();
                            GameWorld.returningToMap = true;
                            if (GameWorld.backFromBattle) {
                                GameWorld.setGameState((byte) 4);
                                // backFromBattle is set again after setGameState(4), so it is true
                                // afterwards whatever the state change did with it.
                                GameWorld.backFromBattle = true;
                                break states;
                            }
                            GameWorld.setGameState((byte) 4);
                            break;
                        case -1:
                            InputHandler.clear();
                            popState();
                            switch (tabNav[0]) {
                                case 0:
                                    pushState(102);
                                    return;
                                case 1:
                                    pushState(103);
                                    return;
                                case 2:
                                    pushState(104);
                                    return;
                                case 3:
                                    pushState(105);
                                    return;
                                case 4:
                                    pushState(106);
                                    break;
                                default:
                                    break;
                            }
                            break states;
                        default:
                            break;
                    }
                    return;
                }
            // Status page. While the tab has focus, right switches to the equip page, back leaves
            // the menus and select moves focus to the party row. Otherwise left and right choose
            // the hero, and back returns focus to the tab.
            case 102:
                {
                    if (statusTabFocused) {
                        if (InputHandler.isPressed(8)) {
                            InputHandler.clear();
                            popState();
                            moveCursorTo(tabRects[1], 0, false);
                            pushState(103);
                        }
                        if (InputHandler.isPressed(40960)) {
                            InputHandler.clear();
                            popState();
                            GameWorld.returningToMap = true;
                            if (GameWorld.backFromBattle) {
                                GameWorld.setGameState((byte) 4);
                                GameWorld.backFromBattle = true;
                            } else {
                                GameWorld.setGameState((byte) 4);
                            }
                        }
                        if (InputHandler.isPressed(20608)) {
                            InputHandler.clear();
                            statusTabFocused = false;
                            moveCursorTo(layout[5], 0, false);
                        }
                        break;
                    }
                    int result = handleMenuInput(heroNav);
                    // currentHero follows the selection every frame, so drawStatusPage always
                    // shows the highlighted hero.
                    currentHero = (Hero) GameWorld.getActor(GameWorld.partyIds[heroNav[0]]);
                    switch (heroNav[0]) {
                        case 0:
                            moveCursorTo(layout[5], 0, false);
                            break;
                        case 1:
                            moveCursorTo(layout[6], 0, false);
                            break;
                        case 2:
                            moveCursorTo(layout[7], 0, false);
                            break;
                        default:
                            break;
                    }
                    switch (result) {
                        case -2:
                            InputHandler.clear();
                            moveCursorTo(tabRects[0], 0, false);
                            statusTabFocused = true;
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 103:
                updateEquipPage();
                return;
            case 104:
                // Items page. With the tab focused, left and right switch pages, back leaves and
                // select enters the grid. After that the overlays are checked in order: message,
                // level-up, info, sell question, target menu, action popup. The grid reads input
                // only when none of them is open.
                if (itemTabFocused) {
                    if (InputHandler.isPressed(4)) {
                        InputHandler.clear();
                        popState();
                        moveCursorTo(tabRects[1], 0, false);
                        pushState(103);
                    }
                    if (InputHandler.isPressed(8)) {
                        InputHandler.clear();
                        popState();
                        moveCursorTo(tabRects[3], 0, false);
                        pushState(105);
                    }
                    if (InputHandler.isPressed(40960)) {
                        InputHandler.clear();
                        popState();
                        GameWorld.returningToMap = true;
                        if (GameWorld.backFromBattle) {
                            GameWorld.setGameState((byte) 4);
                            GameWorld.backFromBattle = true;
                        } else {
                            GameWorld.setGameState((byte) 4);
                        }
                    }
                    if (InputHandler.isPressed(20608)) {
                        InputHandler.clear();
                        moveCursorTo(itemLayout[0], 0, false);
                        gridFocused = true;
                        itemTabFocused = false;
                        heroFocused = true;
                    }
                    break;
                }
                if (messageShowing) {
                    if (InputHandler.isPressed(20608)) {
                        InputHandler.clear();
                        messageShowing = false;
                    }
                    break;
                }
                if (levelUpShowing) {
                    if (InputHandler.isPressed(20608)) {
                        levelUpShowing = false;
                        InputHandler.clear();
                    }
                    break;
                }
                if (itemInfoShowing) {
                    if (InputHandler.isPressed(20608)) {
                        InputHandler.clear();
                        itemInfoShowing = false;
                    }
                    break;
                }
                if (sellConfirm) {
                    if (!InputHandler.isPressed(20608)) {
                        if (InputHandler.isPressed(40960)) {
                            InputHandler.clear();
                            sellConfirm = false;
                        }
                        break;
                    }
                    InputHandler.clear();
                    GameItem item;
                    // Selling pays a quarter of the price, rounded down: price 150 gives 37 gold.
                    // Equipment (kind 0) and consumables (kind 1) leave the bag through different
                    // Hero calls. The lists are rebuilt afterwards.
                    short price = (item = Hero.findItem((String) itemCategories[itemCategoryIndex].elementAt(itemGridNav[0])))
                            .getPrice();
                    if (item.getKind() == 0) {
                        Hero.consumeItem(item, 1);
                    } else if (item.getKind() == 1) {
                        Hero.removeConsumable(item, 1);
                    }
                    GameWorld.heroes[0].addGold(price / 4);
                    sellConfirm = false;
                    buildItemLists();
                } else if (itemTargetMenu) {
                    // Target menu: the selected row index is the party index of the target.
                    GameItem item = Hero.findItem((String) itemCategories[itemCategoryIndex].elementAt(itemGridNav[0]));
                    int result;
                    // Only select acts; back (-2) closes the menu, and any other result leaves it
                    // open.
                    if ((result = handleMenuInput(itemTargetNav)) != -1) {
                        if (result == -2) {
                            itemTargetMenu = false;
                        }
                        break;
                    }
                    Hero target = (Hero) GameWorld.getActor(GameWorld.partyIds[itemTargetNav[0]]);
                    if (item.getKind() == 0) {
                        // Equipment has to pass isUsableBy for the target's stats[25]. When
                        // equipItem refuses, the message quotes the item's attribute 2 as the
                        // required level.
                        if (item.isUsableBy(target.stats[25])) {
                            if (target.equipItem(item)) {
                                showMessage("\u6210\u529f\u7a7f\u4e0a\u88c5\u5907\uff01", "\u786e\u5b9a", null);
                            } else {
                                short level = item.getAttribute(2);
                                showMessage(new StringBuffer().append("\u7b49\u7ea7\u4e0d\u591f\uff0c").append(level)
                                        .append("\u7b49\u7ea7\u53ef\u7a7f").toString(), "\u786e\u5b9a", null);
                            }
                        } else {
                            itemTargetMenu = false;
                            showMessage("\u804c\u4e1a\u4e0d\u5339\u914d\uff01", "\u786e\u5b9a", null);
                        }
                    } else if (item.getKind() == 1 && (item.getType() == 0 || item.getType() == 3)) {
                        // Using a consumable compares stats[16] from before with the first value
                        // levelUp() returns, and shows the level-up message only when it rose.
                        short oldLevel = target.stats[16];
                        target.useItem(item, 1);
                        if (target.levelUp()[0] > oldLevel) {
                            levelUpShowing = true;
                            showMessage(new StringBuffer().append(target.getDisplayName()).append("\u5347\u81f3")
                                    .append(target.stats[16]).append("\u7ea7").toString(), "\u786e\u5b9a", null);
                            messageShowing = false;
                        }
                        buildItemLists();
                    }
                    itemTargetMenu = false;
                    buildItemLists();
                } else if (itemActionMenu) {
                    itemAction: switch (handleMenuInput(itemActionNav)) {
                        case -2:
                            itemActionMenu = false;
                            break states;
                        case -1:
                            {
                                GameItem item = Hero.findItem(
                                        (String) itemCategories[itemCategoryIndex].elementAt(itemGridNav[0]));
                                // Codes come from the list built when the popup opened: 0 and 2
                                // open the target menu, 1 asks to sell, 3 takes the item off
                                // whichever party member wears it, 4 only closes.
                                switch (itemActionCodes[itemActionNav[0]]) {
                                    case 0:
                                    case 2:
                                        {
                                            itemTargetMenu = true;
                                            itemActionMenu = false;
                                            // One target row per party member, all with the same
                                            // label.
                                            Vector vector = new Vector<>();
                                            for (int i = 0; i < GameWorld.partySize; i++) {
                                                vector.addElement("\u4f7f  \u7528");
                                            }
                                            itemTargetNames = new String[vector.size()];
                                            for (int i = 0; i < vector.size(); i++) {
                                                itemTargetNames[i] = (String) vector.elementAt(i);
                                            }
                                            initMenuNav(itemTargetNav, itemTargetNames.length, 1);
                                            break states;
                                        }
                                    case 1:
                                        sellConfirm = true;
                                        showMessage("\u786e\u5b9a\u5356\u51fa\uff1f", "\u662f", "\u5426");
                                        messageShowing = false;
                                        break;
                                    case 3:
                                        {
                                            for (int i = 0; i < GameWorld.partySize; i++) {
                                                Hero hero;
                                                if (isEquippedBy(hero = (Hero) GameWorld.getActor(GameWorld.partyIds[i]), item)) {
                                                    hero.unequip(item);
                                                    break;
                                                }
                                            }
                                            itemActionMenu = false;
                                            break states;
                                        }
                                    case 4:
                                        break;
                                    default:
                                        break itemAction;
                                }
                                itemActionMenu = false;
                                break;
                            }
                        default:
                            break states;
                    }
                } else {
                    // Holding a key keeps the description at its start.
                    if (InputHandler.isKeyHeld()) {
                        descScroll = 0;
                    }
                    // Masks 2048 and 1024 cycle the category forward and back, wrapping at both
                    // ends, and restart the description scroll.
                    if (InputHandler.isPressed(2048)) {
                        InputHandler.clear();
                        if (++itemCategoryIndex >= itemCategories.length) {
                            itemCategoryIndex = 0;
                        }
                        descScrollDelay = 10;
                        descScroll = 0;
                    }
                    if (InputHandler.isPressed(1024)) {
                        InputHandler.clear();
                        if (--itemCategoryIndex < 0) {
                            itemCategoryIndex = itemCategories.length - 1;
                        }
                        descScrollDelay = 10;
                        descScroll = 0;
                    }
                    if (InputHandler.isPressed(1) || InputHandler.isPressed(2) || InputHandler.isPressed(4)
                            || InputHandler.isPressed(8)) {
                        descScrollDelay = 10;
                        descScroll = 0;
                    }
                    switch (handleGridInput(itemGridNav)) {
                        case -2:
                            moveCursorTo(tabRects[2], 0, false);
                            // Leaving the grid resets the selection and scroll to the first cell.
                            initGridNav(itemGridNav, 60, 3, 4);
                            gridFocused = false;
                            itemTabFocused = true;
                            break;
                        case -1:
                            // Select on a cell past the category size does nothing. Otherwise the
                            // item decides the popup: unworn equipment, worn equipment,
                            // consumables of type 0 or 3, or a message or info dialog for types 2
                            // and 4.
                            if (itemCategories[itemCategoryIndex].size() > 0) {
                                GameItem item = null;
                                if (itemGridNav[0] < itemCategories[itemCategoryIndex].size()) {
                                    item = Hero.findItem((String) itemCategories[itemCategoryIndex].elementAt(itemGridNav[0]));
                                }
                                if (item != null && (item.getKind() == 0 || item.getKind() == 1)) {
                                    Vector names = new Vector<>();
                                    Vector codes = new Vector<>();
                                    if (item.getKind() == 0) {
                                        if (!isEquippedByAnyone(item)) {
                                            names.addElement("\u7a7f\u4e0a");
                                            codes.addElement(new Byte((byte) 2));
                                            names.addElement("\u5356\u51fa");
                                            codes.addElement(new Byte((byte) 1));
                                            names.addElement("\u8fd4\u56de");
                                            codes.addElement(new Byte((byte) 4));
                                        } else {
                                            Hero owner = null;
                                            // The empty loop stops on the first hero wearing the
                                            // item; isEquippedByAnyone just confirmed one exists,
                                            // so owner ends up set.
                                            for (int i = 0; i < GameWorld.partySize
                                                    && !isEquippedBy(owner = (Hero) GameWorld.getActor(GameWorld.partyIds[i]), item); i++) {}
                                            names.addElement(new StringBuffer().append("\u5378\u4e0b[").append(owner.getName())
                                                    .append("]").toString());
                                            codes.addElement(new Byte((byte) 3));
                                            names.addElement("\u8fd4\u56de");
                                            codes.addElement(new Byte((byte) 4));
                                        }
                                    } else if (item.getKind() == 1) {
                                        if (item.getType() != 0 && item.getType() != 3) {
                                            if (item.getType() == 2) {
                                                showMessage("\u6218\u6597\u4e2d\u7269\u54c1\uff0c\u5f53\u524d\u65e0\u6cd5\u4f7f\u7528",
                                                        "\u786e\u5b9a", null);
                                            } else if (item.getType() == 4) {
                                                itemInfoShowing = true;
                                                itemInfoText = item.getInfo();
                                            }
                                        } else {
                                            names.addElement("\u4f7f\u7528");
                                            codes.addElement(new Byte((byte) 0));
                                            names.addElement("\u5356\u51fa");
                                            codes.addElement(new Byte((byte) 1));
                                            names.addElement("\u8fd4\u56de");
                                            codes.addElement(new Byte((byte) 4));
                                        }
                                    }
                                    // Types without actions, such as consumable types 2 and 4,
                                    // leave the lists empty, so no popup opens.
                                    if (names.size() > 0) {
                                        itemActionNames = new String[names.size()];
                                        itemActionCodes = new byte[codes.size()];
                                        for (int i = 0; i < itemActionNames.length; i++) {
                                            itemActionNames[i] = (String) names.elementAt(i);
                                            // Unboxing the Byte wrappers fills a code array
                                            // parallel to the names.
                                            itemActionCodes[i] = (Byte) codes.elementAt(i);
                                        }
                                        initMenuNav(itemActionNav, itemActionNames.length, 1);
                                        computePopupRects(itemActionNames);
                                        itemActionMenu = true;
                                    }
                                }
                                break states;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 105:
                {
                    // Skills page. Focus moves from the tab to the hero row to the skill grid, and
                    // back steps out one level at a time.
                    if (skillTabFocused) {
                        if (InputHandler.isPressed(4)) {
                            InputHandler.clear();
                            popState();
                            moveCursorTo(tabRects[2], 0, false);
                            pushState(104);
                        }
                        if (InputHandler.isPressed(8)) {
                            InputHandler.clear();
                            popState();
                            moveCursorTo(tabRects[4], 0, false);
                            pushState(106);
                        }
                        if (InputHandler.isPressed(40960)) {
                            InputHandler.clear();
                            popState();
                            GameWorld.returningToMap = true;
                            if (GameWorld.backFromBattle) {
                                GameWorld.setGameState((byte) 4);
                                GameWorld.backFromBattle = true;
                            } else {
                                GameWorld.setGameState((byte) 4);
                            }
                        }
                        if (InputHandler.isPressed(20608)) {
                            InputHandler.clear();
                            moveCursorTo(layout[1], 0, false);
                            skillTabFocused = false;
                            heroFocused = true;
                        }
                        break;
                    }
                    if (heroFocused) {
                        if (InputHandler.isPressed(4)) {
                            // The hero choice wraps at both ends; the skill nav switches to the
                            // new hero only in the later check, which also clears the keys.
                            heroNav[0] = (byte) (--heroNav[0] < 0 ? heroNav[1] - 1 : heroNav[0]);
                        }
                        if (InputHandler.isPressed(8)) {
                            heroNav[0] = ++heroNav[0] > heroNav[1] - 1 ? (byte) 0 : heroNav[0];
                        }
                        if (InputHandler.isPressed(20608)) {
                            InputHandler.clear();
                            heroFocused = false;
                            moveCursorTo(layout[7], 0, false);
                        }
                        if (InputHandler.isPressed(4) || InputHandler.isPressed(8)) {
                            InputHandler.clear();
                            currentSkillNav = skillNavs[heroNav[0]];
                        }
                        if (InputHandler.isPressed(40960)) {
                            skillTabFocused = true;
                            heroFocused = false;
                            moveCursorTo(tabRects[3], 0, false);
                        }
                        // currentHero and the cursor follow the hero selection every frame.
                        currentHero = (Hero) GameWorld.getActor(GameWorld.partyIds[heroNav[0]]);
                        moveCursorTo(layout[1 + heroNav[0]], 0, false);
                        break;
                    }
                    byte[] nav = currentSkillNav;
                    int result = 0;
                    // Skill grid of three per row. Left and right wrap through all skills. Up and
                    // down move by three, and jump to the other end of the column when the move
                    // would leave the list: with 5 skills, up from 1 goes to 4 and down from 4
                    // returns to 1.
                    if (nav[1] > 0) {
                        if (InputHandler.isPressed(4)) {
                            nav[0] = --nav[0] < 0 ? (byte) (nav[1] - 1) : nav[0];
                        }
                        if (InputHandler.isPressed(8)) {
                            nav[0] = ++nav[0] > nav[1] - 1 ? (byte) 0 : nav[0];
                        }
                        if (InputHandler.isPressed(1)) {
                            if (nav[0] - 3 >= 0) {
                                nav[0] -= 3;
                            } else if (nav[0] + 3 < nav[1]) {
                                nav[0] += 3;
                            }
                        }
                        if (InputHandler.isPressed(2)) {
                            if (nav[0] + 3 <= nav[1] - 1) {
                                nav[0] += 3;
                            } else if (nav[0] - 3 >= 0) {
                                nav[0] -= 3;
                            }
                        }
                    }
                    if (InputHandler.isPressed(20608)) {
                        result = -1;
                    } else if (InputHandler.isPressed(40960)) {
                        result = -2;
                    }
                    if (InputHandler.isPressed(1) || InputHandler.isPressed(2) || InputHandler.isPressed(4)
                            || InputHandler.isPressed(8)) {
                        descScrollDelay = 10;
                        descScroll = 0;
                    }
                    // Skill cells start at rectangle 7, after the description box, three portraits
                    // and three names.
                    moveCursorTo(layout[7 + currentSkillNav[0]], 0, false);
                    switch (result) {
                        case -2:
                            InputHandler.clear();
                            moveCursorTo(layout[1], 0, false);
                            skillTabFocused = false;
                            heroFocused = true;
                            break;
                        case -1:
                            if (skillIndices[heroNav[0]].size() > 0) {
                                // skillIndices holds slot numbers into hero.skills as strings,
                                // which maps the grid position back to the hero's own skill array.
                                int skillIndex = Integer.parseInt((String) skillIndices[heroNav[0]].elementAt(currentSkillNav[0]));
                                currentHero.selectSkill(skillIndex);
                                break states;
                            }
                        default:
                            break;
                    }
                    return;
                }
            // Quest page. With the tab focused, left switches to skills, back leaves and select
            // enters the list; in the list, back returns to the tab.
            case 106:
                {
                    if (questTabFocused) {
                        if (InputHandler.isPressed(4)) {
                            InputHandler.clear();
                            popState();
                            moveCursorTo(tabRects[3], 0, false);
                            pushState(105);
                        }
                        if (InputHandler.isPressed(40960)) {
                            InputHandler.clear();
                            popState();
                            GameWorld.returningToMap = true;
                            if (GameWorld.backFromBattle) {
                                GameWorld.setGameState((byte) 4);
                                GameWorld.backFromBattle = true;
                            } else {
                                GameWorld.setGameState((byte) 4);
                            }
                        }
                        if (InputHandler.isPressed(20608)) {
                            InputHandler.clear();
                            questListFocused = true;
                            moveCursorTo(questLayout[0], 0, false);
                            questTabFocused = false;
                        }
                        break;
                    }
                    switch (handleListInput(questNav)) {
                        case -2:
                            moveCursorTo(tabRects[4], 0, false);
                            questListFocused = false;
                            questTabFocused = true;
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 107:
                updateShop();
                return;
            // System menu. The message, help and return-to-main question take input before the
            // menu. The cursor follows the selected entry every frame.
            case 108:
                if (messageShowing) {
                    if (InputHandler.isPressed(20608)) {
                        messageShowing = false;
                    }
                    break;
                }
                if (helpShowing) {
                    if (InputHandler.isPressed(40960)) {
                        helpShowing = false;
                        cursorVisible = true;
                    }
                    break;
                }
                if (returnToMainConfirm) {
                    if (!InputHandler.isPressed(20608)) {
                        if (InputHandler.isPressed(40960)) {
                            returnToMainConfirm = false;
                        }
                        break;
                    }
                    // Confirming the return pops the system menu and switches GameWorld to state
                    // 2.
                    popState();
                    GameWorld.setGameState((byte) 2);
                    returnToMainConfirm = false;
                } else {
                    int result = handleMenuInput(systemMenuNav);
                    moveCursorTo(layout[systemMenuNav[0] + 1], 0, false);
                    switch (result) {
                        case -2:
                            popState();
                            GameWorld.returningToMap = true;
                            GameWorld.setGameState((byte) 4);
                            break;
                        case -1:
                            switch (systemMenuNav[0]) {
                                case 0:
                                    popState();
                                    if (GameWorld.backFromBattle) {
                                        GameWorld.setGameState((byte) 4);
                                        GameWorld.backFromBattle = true;
                                        break;
                                    }
                                    GameWorld.setGameState((byte) 4);
                                    break;
                                case 1:
                                    // Saving writes record 1. On success it also writes record 2
                                    // with saveCleared lowered; either way a result message shows.
                                    if (GameWorld.saveRecord("RMS_GAME_DREAM", 1)) {
                                        GameWorld.saveCleared = false;
                                        GameWorld.saveRecord("RMS_GAME_DREAM", 2);
                                        showMessage("\u4fdd\u5b58\u6210\u529f", "\u786e\u5b9a", null);
                                        break;
                                    }
                                    showMessage("\u4fdd\u5b58\u5931\u8d25", "\u786e\u5b9a", null);
                                    break;
                                case 2:
                                    cursorVisible = false;
                                    helpShowing = true;
                                    resetHelpScroll();
                                    break;
                                case 3:
                                    returnToMainConfirm = true;
                                    break states;
                                default:
                                    break states;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 120:
                {
                    // Attack, defend and flee set battleCommand from a BattleScene template and
                    // pop. Skills and items hide the battle command menu and swap this state for
                    // 121 or 122.
                    switch (handleMenuInput(battleMenuNav)) {
                        case -1:
                            switch (battleMenuNav[0]) {
                                case 0:
                                    battleCommand = BattleScene.attackTemplate;
                                    popState();
                                    break;
                                case 1:
                                    BattleScene.commandMenuVisible = false;
                                    popState();
                                    pushState(121);
                                    break;
                                case 2:
                                    BattleScene.commandMenuVisible = false;
                                    popState();
                                    pushState(122);
                                    break;
                                case 3:
                                    battleCommand = BattleScene.defendCommand;
                                    popState();
                                    break;
                                case 4:
                                    battleCommand = BattleScene.fleeCommand;
                                    popState();
                                    return;
                                default:
                                    return;
                            }
                            break states;
                        default:
                            break;
                    }
                    return;
                }
            case 121:
                updateBattleSkills();
                return;
            case 122:
                updateBattleItems();
                return;
            case 123:
                updateGoldShop();
                break;
            default:
                break;
        }
    }

    /**
     * Draws every stacked state from the bottom up, so a sub-menu or dialog pushed over a page is
     * painted above it. The cursor is drawn last, over all levels.
     */
    public static void paint(Graphics graphics) {
        for (int level = 0; level <= stackTop; level++) {
            int state = stateStack[level];
            switch (state) {
                case 0:
                    {
                        // While the more-games screen is up it covers the whole main menu, prompts
                        // included.
                        if (GameWorld.moreGamesShowing) {
                            MoreGames.draw(graphics, 240, 320);
                            break;
                        }
                        if (aboutShowing) {
                            drawAbout(graphics);
                            break;
                        }
                        if (helpShowing) {
                            drawHelp(graphics);
                            break;
                        }
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        drawScreenFrame(graphics, 524288);
                        layout = getLayout(524288);
                        TextDrawer.drawText(graphics, "\u786e\u8ba4", 0, 320, 36, 0);
                        graphics.setColor(16777215);
                        rect = layout[0];
                        // Only the selected entry is drawn; entry 2 gets a different text colour
                        // from the rest.
                        String label = mainMenuItems[mainMenuNav[0]];
                        if (mainMenuNav[0] == 2) {
                            GameUtil.drawOutlinedText(graphics, label, rect[1] + rect[3] / 2, rect[2] + (rect[4] - 15) / 2, 17,
                                    16711680, 0);
                        } else {
                            GameUtil.drawOutlinedText(graphics, label, rect[1] + rect[3] / 2, rect[2] + (rect[4] - 15) / 2, 17,
                                    16777215, 0);
                        }
                        if (exitConfirm) {
                            int[] area = UiFonts.screenRect;
                            fillRect(graphics, area[1], area[2], area[3], area[4], 0);
                            TextDrawer.drawText(graphics, "\u9000\u51fa\u6e38\u620f\u5417\uff1f", 120, 160, 65, 16777215);
                            TextDrawer.drawText(graphics, "\u786e\u8ba4", 0, 320, 36, 16777215);
                            TextDrawer.drawText(graphics, "\u8fd4\u56de", 240, 320, 40, 16777215);
                        }
                        if (noSaveMessage) {
                            drawMessage(graphics);
                        }
                        if (deleteSaveConfirm) {
                            drawMessage(graphics);
                        }
                        break;
                    }
                case 1:
                    drawHelp(graphics);
                    break;
                case 3:
                    drawAbout(graphics);
                    break;
                case 100:
                    {
                        layout = getLayout(65536);
                        // continue moves on to the next stack level, the same as break at this
                        // point.
                        switch (tabNav[0]) {
                            case 0:
                                drawStatusPage(graphics);
                                continue;
                            case 1:
                                drawEquipPage(graphics);
                                continue;
                            case 2:
                                drawItemPage(graphics);
                                continue;
                            case 3:
                                drawSkillPage(graphics);
                                continue;
                            case 4:
                                drawQuestPage(graphics);
                                continue;
                            default:
                                continue;
                        }
                    }
                case 102:
                    drawStatusPage(graphics);
                    break;
                case 103:
                    drawEquipPage(graphics);
                    break;
                case 104:
                    drawItemPage(graphics);
                    break;
                case 105:
                    drawSkillPage(graphics);
                    break;
                case 106:
                    drawQuestPage(graphics);
                    break;
                case 107:
                    {
                        // Shop page: title in rectangle 0, description in 1, nine cells in 2 to 10
                        // over shopGridNav, marker in 11, gold in 12. The buy dialog and gold
                        // warning go on top.
                        int[][] rects = getLayout(66816);
                        drawScreenFrame(graphics, 66816);
                        rect = rects[0];
                        GameUtil.drawOutlinedText(graphics, "\u5546  \u5e97", rect[1] + rect[3] / 2,
                                rect[2] + (rect[4] - 15) / 2 + 3, 17, 2658262, 997751);
                        rect = rects[12];
                        GameUtil.drawTextInRect(graphics, String.valueOf(currentHero.getGold()), rect, false);
                        int[][] cells = {rects[2], rects[3], rects[4], rects[5], rects[6], rects[7], rects[8], rects[9],
                                rects[10]};
                        int first = shopGridNav[5];
                        for (int c = 0; c < cells.length; c++) {
                            if (c + first == shopGridNav[0]) {
                                drawFrameInRect(graphics, 66817, cells[c]);
                            } else {
                                drawFrameInRect(graphics, 66818, cells[c]);
                            }
                            int icon;
                            if (c + first >= shopItemIcons.length) {
                                icon = -1;
                            } else {
                                icon = Integer.parseInt(shopItemIcons[c + first]);
                            }
                            if (icon >= 0) {
                                GameWorld.drawIcon(graphics, (byte) 2, icon, cells[c][1] + cells[c][3] / 2,
                                        cells[c][2] + cells[c][4] / 2, null);
                                // The price goes under the icon, shifted right by an estimate of 8
                                // px per character: x = cell left + (width + 6 + 8*length)/2 + 5,
                                // so a 40 px cell with a three-digit price gives left + 40.
                                drawFrame(graphics, 66819, cells[c][1] + cells[c][3] / 2, cells[c][2] + cells[c][4] - 5);
                                GameUtil.drawTextInRect(graphics, shopItemPrices[c + first],
                                        new int[]{cells[c][0],
                                        cells[c][1] + (cells[c][3] + 6 + (shopItemPrices[c + first].length() << 3)) / 2 + 5,
                                        cells[c][2] + cells[c][4] - 5, 0, 0}, true);
                            }
                        }
                        // Marker positions are cell rows: 60 cells in rows of 3 give 20, and the
                        // selected row is index/3.
                        int row = shopGridNav[0] / shopGridNav[4];
                        drawScrollMarker(graphics, shopGridNav[1] / shopGridNav[4], row, rects[11]);
                        rect = rects[1];
                        graphics.setColor(16777215);
                        GameItem item = null;
                        if (shopItems.length > 0 && shopGridNav[0] < shopItemIcons.length) {
                            item = shopItems[shopGridNav[0]];
                        }
                        if (item != null) {
                            if (descScroll <= rect[4]) {
                                int textHeight;
                                // Scrolls only while the text is taller than the box and the delay
                                // has run out. After a reset to 10 the post-decrement lets 11
                                // paints pass before the first 3 px step. Once the text has moved
                                // up past its own height, the offset jumps to the box height so it
                                // re-enters from below: 90 px of text loops after 31 steps, at
                                // -93.
                                if ((textHeight = drawWrappedTextInRect(graphics,
                                        new StringBuffer().append(item.getName()).append('&').append(item.getDescription())
                                        .toString(), descScroll, rect, 20)) > rect[4] && descScrollDelay-- < 0) {
                                    descScroll -= 3;
                                }
                                if (-descScroll > textHeight) {
                                    descScroll = rect[4];
                                }
                            } else {
                                drawWrappedTextInRect(graphics,
                                        new StringBuffer().append(item.getName()).append('&').append(item.getDescription())
                                        .toString(), 0, rect, 20);
                            }
                        } else {
                            graphics.setColor(16777215);
                            drawAnchoredText(graphics, "\u7a7a", rect, 65);
                        }
                        if (buyDialogShowing) {
                            drawBuyDialog(graphics);
                        }
                        if (goldPromptShowing) {
                            drawDialogAt(graphics, "\u91d1\u5e01\u4e0d\u8db3\uff01", "\u786e\u5b9a", null, 120, 160);
                        }
                        break;
                    }
                case 108:
                    drawSystemMenu(graphics);
                    break;
                case 120:
                    drawBattleMenu(graphics);
                    break;
                case 121:
                    {
                        drawBattleMenu(graphics);
                        layout = getLayout(67328);
                        drawScreenFrame(graphics, 67328);
                        // Names are drawn with the selected row framed, then a second pass without
                        // highlighting draws the costs in the value column of the same rows.
                        drawList(graphics, battleSkillNav, battleSkillNames, nameRects, 67329, 67330, -1, -1, 0, 16777215, 0,
                                0, true);
                        drawList(graphics, battleSkillNav, battleSkillCosts, valueRects, -1, -1, -1, -1, -1, -1, 0, 1, false);
                        rect = layout[14];
                        drawScrollMarker(graphics, listCount(battleSkillNav), listIndex(battleSkillNav), rect);
                        rect = layout[1];
                        if (listCount(battleSkillNav) > 0) {
                            graphics.setColor(16777215);
                            drawWrappedText(graphics, battleSkillEntries[listIndex(battleSkillNav)][2], 0, rect[1] + 2,
                                    rect[2] + 2, rect[3] - 4, rect[4] - 4, 20);
                        }
                        // Resets any translation to 0,0 before the dialogs are drawn.
                        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                        if (notEnoughManaShowing) {
                            drawMessage(graphics);
                        }
                        if (noReviveTargetShowing) {
                            drawDialog(graphics, "\u5f53\u524d\u6ca1\u6709\u53ef\u4ee5\u590d\u6d3b\u7684\u5bf9\u8c61", null,
                                    null);
                        }
                        break;
                    }
                case 122:
                    {
                        drawBattleMenu(graphics);
                        layout = getLayout(67328);
                        drawScreenFrame(graphics, 67328);
                        drawList(graphics, battleItemNav, battleItemNames, nameRects, 67329, 67330, -1, -1, 0, 16777215, 0,
                                0, true);
                        drawList(graphics, battleItemNav, battleItemCounts, valueRects, -1, -1, -1, -1, -1, -1, 0, 1, false);
                        drawList(graphics, battleItemNav, battleItemIcons, iconRects, 67331, 67332, -1, -1, -1, -1, 0, 2,
                                true);
                        rect = layout[14];
                        drawScrollMarker(graphics, listCount(battleItemNav), listIndex(battleItemNav), rect);
                        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                        // The description is shifted right by slideOffset, which falls from 240 to
                        // 0 while the panel slides in.
                        graphics.translate(slideOffset, 0);
                        rect = layout[1];
                        if (listCount(battleItemNav) > 0) {
                            graphics.setColor(16777215);
                            drawWrappedText(graphics, battleItemEntries[listIndex(battleItemNav)][2], 0, rect[1] + 2,
                                    rect[2] + 2, rect[3] - 4, rect[4] - 4, 20);
                        }
                        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                        if (noReviveTargetShowing) {
                            drawDialog(graphics, "\u5f53\u524d\u6ca1\u6709\u53ef\u590d\u6d3b\u7684\u5bf9\u8c61",
                                    "\u786e\u5b9a", null);
                        }
                        break;
                    }
                case 123:
                    {
                        drawHud(graphics);
                        int[][] rects;
                        drawPanel(graphics, (rects = getLayout(131330))[0], 1319269, new int[]{604242, 10878975, 4414433},
                                false, true, false, true, 0);
                        System.out.println("\u5546\u5e97\u7684\u5217\u8868\u8fd8\u6ca1\u6709\u5b9e\u73b0\uff01");
                        int[] arrowRect = rects[5];
                        // The arrow frame changes when the last entry is selected.
                        if (listIndex(goldShopNav) == goldShopEntries.length - 1) {
                            drawFrameInRect(graphics, 1280, arrowRect);
                        } else {
                            drawFrameInRect(graphics, 1281, arrowRect);
                        }
                        int[] descRect = rects[6];
                        if (goldShopEntries.length > 0) {
                            String desc = goldShopEntries[listIndex(goldShopNav)][2];
                            graphics.setColor(16777215);
                            GameUtil.drawTextBlock(graphics, desc, descRect[1], descRect[2], descRect[3], 15);
                        }
                        if (buyDialogShowing) {
                            drawBuyDialog(graphics);
                        }
                        if (goldPromptShowing) {
                            drawDialogAt(graphics, "\u662f\u5426\u8981\u8d2d\u4e70\u91d1\u5e01?", "\u662f", "\u5426", 120,
                                    160);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        drawCursor(graphics);
    }

    /**
     * Draws the trail oldest first, so the newest position is on top, then advances the cursor and
     * shifts the trail. Within 50 px of the target it snaps there; farther away it moves by the
     * step from moveCursorTo. The cursor moves only here, once per paint.
     */
    private static void drawCursor(Graphics graphics) {
        if (!cursorVisible) {
            return;
        }
        for (int i = cursorTrail.length - 1; i >= 0; i--) {
            // Trail slot i uses frame 65792 + i, so each age of the trail has its own frame.
            drawFrame(graphics, i + 65792, cursorTrail[i][0], cursorTrail[i][1]);
        }
        int distance;
        if ((distance = GameUtil.distance(cursorTargetX - cursorX, cursorTargetY - cursorY)) > 0) {
            if (distance <= 50) {
                cursorX = cursorTargetX;
                cursorY = cursorTargetY;
            } else {
                cursorX += cursorStepX;
                cursorY += cursorStepY;
            }
        }
        for (int i = cursorTrail.length - 1; i >= 0; i--) {
            if (i - 1 >= 0) {
                cursorTrail[i][0] = cursorTrail[i - 1][0];
                cursorTrail[i][1] = cursorTrail[i - 1][1];
            }
        }
        cursorTrail[0][0] = cursorX;
        cursorTrail[0][1] = cursorY;
    }

    /**
     * Pushing a state that is already stacked unwinds to it instead of adding a copy, dropping
     * every level above it; a new state goes on top. Either way the state's setup below runs
     * again, so re-entering a page rebuilds its lists and focus. System.gc() runs first. More than
     * 15 distinct levels would run past stateStack.
     */
    public static void pushState(int state) {
        System.gc();
        boolean found = false;
        int i = 0;
        while (i <= stackTop) {
            if (stateStack[i] != state) {
                i++;
                continue;
            }
            found = true;
            stackTop = i;
            currentState = stateStack[stackTop];
            if (stackTop > 0) {
                previousState = stateStack[stackTop - 1];
            } else {
                previousState = -1;
            }
            break;
        }
        if (!found) {
            previousState = currentState;
            currentState = state;
            stackTop++;
            stateStack[stackTop] = currentState;
        }
        switch (currentState) {
            case 0:
                aboutShowing = false;
                mainMenuTicks = 0;
                // Help and about text start from the bottom of their box.
                scrollTextOffset = scrollTextRect[4];
                return;
            case 1:
                resetHelpScroll();
                return;
            case 3:
                resetAboutScroll();
                return;
            case 100:
                return;
            case 102:
                // The status page opens with the tab focused and the cursor snapped to it without
                // travel.
                initMenuNav(heroNav, GameWorld.partySize, 0);
                layout = getLayout(65536);
                moveCursorTo(tabRects[0], 0, true);
                statusTabFocused = true;
                return;
            case 103:
                equipTabFocused = true;
                slotFocused = false;
                heroFocused = false;
                gridFocused = false;
                moveCursorTo(tabRects[1], 0, false);
                // Equip page: the chooser uses rectangles 0 to 11 of layout 66048. The per-hero
                // and per-slot navs and item lists are rebuilt from scratch, and the selection
                // restarts at the first hero and first slot.
                layout = getLayout(66048);
                equipLayout = getLayout(65537);
                // Loads every frame picture of id 1, state 2 before the page draws.
                preloadImages(1, 2, -1);
                equipGridRects = new int[12][];
                for (int r = 0; r <= 11; r++) {
                    equipGridRects[r] = layout[r];
                }
                descScroll = 0;
                slotNavs = null;
                slotItemNavs = null;
                slotItems = null;
                initMenuNav(heroNav, GameWorld.partySize, 0);
                slotNavs = new byte[GameWorld.partySize][3];
                for (int h = 0; h < slotNavs.length; h++) {
                    initMenuNav(slotNavs[h], slotNames.length, 1);
                }
                slotItemNavs = new byte[GameWorld.partySize][slotNames.length][3];
                slotItems = new Vector[GameWorld.partySize][slotNames.length];
                equipGridNav = new int[8];
                // Must follow the allocation of slotItems, since it fills those entries; the item
                // navs below are sized from the filled lists.
                buildEquipLists();
                for (int h = 0; h < slotItemNavs.length; h++) {
                    for (int s = 0; s < slotItemNavs[h].length; s++) {
                        initMenuNav(slotItemNavs[h][s], slotItems[h][s].size(), 0);
                    }
                }
                equipHeroIndex = 0;
                equipSlotIndex = 0;
                currentHero = (Hero) GameWorld.getActor(GameWorld.partyIds[equipHeroIndex]);
                heroNav[0] = equipHeroIndex;
                (currentSlotNav = slotNavs[equipHeroIndex])[0] = 0;
                (currentSlotItemNav = slotItemNavs[equipHeroIndex][equipSlotIndex])[0] = 0;
                return;
            case 104:
                itemTabFocused = true;
                itemCategoryIndex = 0;
                descScroll = 0;
                // Loads every frame picture of id 1, state 3 before the page draws.
                preloadImages(1, 3, -1);
                itemLayout = getLayout(65538);
                buildItemLists();
                return;
            case 105:
                {
                    descScroll = 0;
                    skillTabFocused = true;
                    heroFocused = false;
                    // Counts each hero's non-null skill slots and records their indices; a hero
                    // with no skills gets an empty nav, and select on it does nothing.
                    skillIndices = new Vector[GameWorld.partySize];
                    skillNavs = new byte[GameWorld.partySize][3];
                    layout = getLayout(65539);
                    for (int h = 0; h < GameWorld.partySize; h++) {
                        int count = 0;
                        skillIndices[h] = new Vector<>();
                        Hero hero = (Hero) GameWorld.getActor(GameWorld.partyIds[h]);
                        for (int s = 0; s < hero.skills.length; s++) {
                            if (hero.skills[s] != null) {
                                count++;
                                skillIndices[h].addElement(String.valueOf(s));
                            }
                        }
                        initMenuNav(skillNavs[h], count, 1);
                    }
                    initMenuNav(heroNav, GameWorld.partySize, 0);
                    heroNav[0] = 0;
                    currentSkillNav = skillNavs[heroNav[0]];
                    currentHero = (Hero) GameWorld.getActor(GameWorld.partyIds[heroNav[0]]);
                    return;
                }
            case 106:
                openQuestPage();
                return;
            case 107:
                // The shop reads gold from currentHero, so it falls back to the first hero when
                // none is set.
                if (currentHero == null) {
                    currentHero = GameWorld.heroes[0];
                }
                preloadImages(1, 5, -1);
                shopGridNav[0] = 0;
                descScroll = 0;
                openShop();
                return;
            case 108:
                systemMenuNav[0] = 0;
                // Snaps the cursor onto the first entry without travel and shows it.
                moveCursorTo((layout = getLayout(67584))[1], 0, true);
                cursorVisible = true;
                return;
            case 120:
                battleCommand = null;
                battleMenuNav[0] = 0;
                return;
            case 121:
                openBattleSkills();
                return;
            case 122:
                openBattleItems();
                return;
            case 123:
                openGoldShop();
                break;
            default:
                break;
        }
    }

    /**
     * Returns to previousState: if that state is still stacked, pushState unwinds to it, otherwise
     * it is pushed again. Either way its setup runs again.
     */
    public static void closeMenu() {
        pushState(previousState);
    }

    /**
     * Removes the top state and makes the one below it current. Popping the last state leaves
     * currentState -1, and extra pops keep stackTop at -1. No setup runs for the state that
     * becomes current.
     */
    private static void popState() {
        previousState = currentState;
        if (--stackTop >= 0) {
            currentState = stateStack[stackTop];
            return;
        }
        currentState = -1;
        if (stackTop < -1) {
            stackTop = -1;
        }
    }

    private static final void resetHelpScroll() {
        scrollTextOffset = scrollTextRect[4];
    }

    /**
     * Clears the screen and draws the help text in scrollTextRect, '&' ending each line. The text
     * rises 5 px per paint and starts again at the box height once it has moved past its own
     * height, so it loops from the bottom.
     */
    private static final void drawHelp(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        int textHeight = drawWrappedTextInRect(graphics,
                "\u4e3b\u83dc\u5355\u64cd\u4f5c&\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u9009\u9879&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&\u6218\u6597\u83dc\u5355\u64cd\u4f5c&\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u9009\u9879&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&\u6e38\u620f\u64cd\u4f5c&2,4,6,8\u952e\u53ca\u65b9\u5411\u952e\uff1a&\u56db\u65b9\u5411\u79fb\u52a8&5\u952e\u53ca\u4e2d\u95f4\u952e\uff1a\u786e\u8ba4\u548c\u5bf9\u8bdd&\u5de6\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355&\u53f3\u8f6f\u952e\uff1a\u5c5e\u6027\u83dc\u5355&",
                scrollTextOffset, scrollTextRect, 20);
        // Scroll and wrap in one step: the offset falls by 5 first, then is compared with the text
        // height.
        if (-(scrollTextOffset -= 5) > textHeight) {
            scrollTextOffset = scrollTextRect[4];
        }
        graphics.setColor(16777215);
        TextDrawer.drawText(graphics, "\u8fd4\u56de", 240, 320, 40, 16777215);
    }

    private static final void resetAboutScroll() {
        scrollTextOffset = scrollTextRect[4];
    }

    /**
     * Same looping scroll as drawHelp; the soft-key label is drawn with Graphics.drawString rather
     * than TextDrawer.
     */
    private static void drawAbout(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        int textHeight = drawWrappedTextInRect(graphics,
                "\u6e38\u620f\u540d\u79f0\uff1a&\u5251\u821e\u795e\u5b97\u4e91\u795e\u4f20& &\u6e38\u620f\u53d1\u884c\u5546\uff1a\u793a\u4f8b\u53d1\u884c\u516c\u53f8&\u6e38\u620f\u63d0\u4f9b\u5546\uff1a\u793a\u4f8b\u79d1\u6280\u516c\u53f8&\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000&\u5ba2\u670d\u4fe1\u7bb1\uff1aservice@mail.example&",
                scrollTextOffset, scrollTextRect, 20);
        if (-(scrollTextOffset -= 5) > textHeight) {
            scrollTextOffset = scrollTextRect[4];
        }
        graphics.setColor(16777215);
        graphics.drawString("\u8fd4\u56de", 240, 320, 40);
    }

    /**
     * Aims the cursor at the bottom centre of area. With instant it jumps there and collapses the
     * trail onto it; otherwise only the target and a step along the angle to it are stored, and
     * drawCursor does the moving. A call aimed at the cursor's current position changes nothing,
     * so pages can call this every frame.
     */
    private static void moveCursorTo(int[] area, int offset, boolean instant) {
        int x = area[1] + area[3] / 2;
        int y = area[2] + area[4];
        if (cursorX != x || cursorY != y) {
            if (instant) {
                cursorTargetX = x;
                cursorX = x;
                cursorTargetY = y;
                cursorY = y;
                for (int i = 0; i < cursorTrail.length; i++) {
                    cursorTrail[i][0] = cursorX;
                    cursorTrail[i][1] = cursorY;
                }
                return;
            }
            cursorTargetX = x;
            cursorTargetY = y;
            cursorAngle = GameUtil.angle(cursorTargetX - cursorX, cursorTargetY - cursorY);
            cursorStepX = GameUtil.stepX(50, cursorAngle);
            cursorStepY = GameUtil.stepY(50, cursorAngle);
        }
    }

    /**
     * Stores the text and soft-key labels and centres the dialog at 120,160, which makes
     * drawDialogAt use the framed layout.
     */
    private static void showMessage(String text, String leftKey, String rightKey) {
        messageText = text;
        messageLeftKey = leftKey;
        messageRightKey = rightKey;
        messageShowing = true;
        messageX = 120;
        messageY = 160;
    }

    /**
     * Always framed, since showMessage is the only place that sets the stored position.
     */
    private static void drawMessage(Graphics graphics) {
        drawDialogAt(graphics, messageText, messageLeftKey, messageRightKey, messageX, messageY);
    }

    public static final void drawDialog(Graphics graphics, String text, String leftKey, String rightKey) {
        drawDialogAt(graphics, text, leftKey, rightKey, 120, 160);
    }

    /**
     * Only the exact screen centre gets the framed dialog from layout 196610; any other point
     * draws the bare text, centred on its baseline.
     */
    private static void drawDialogAt(Graphics graphics, String text, String leftKey, String rightKey, int x, int y) {
        if (x == 120 && y == 160) {
            drawDialogInRect(graphics, text, leftKey, rightKey, getLayout(196610)[0]);
            return;
        }
        TextDrawer.drawText(graphics, text, x, y + UiFonts.textBaselineOffset, 65, 16777215);
    }

    /**
     * Text narrower than the box is drawn once, bottom-centred on the box's middle. Longer text
     * wraps inside a 3 px inset, rises 3 px per paint while taller than the box, and restarts at
     * the box height once past its end. Soft-key labels go 3 px below the box, at its left and
     * right edges.
     */
    public static final void drawDialogInRect(Graphics graphics, String text, String leftKey, String rightKey, int[] area) {
        drawScreenFrame(graphics, 196610);
        graphics.setColor(16777215);
        if (BitmapFont.measureWidth(text) < area[3]) {
            TextDrawer.drawText(graphics, text, area[1] + (area[3] >> 1), area[2] + (area[4] >> 1), 33, 16777215);
        } else {
            int textHeight;
            if ((textHeight = drawWrappedTextInRect(graphics, text, messageScroll, area, 17)) > area[4]) {
                messageScroll -= 3;
            }
            if (-messageScroll > textHeight) {
                messageScroll = area[4];
            }
        }
        if (leftKey != null) {
            TextDrawer.drawText(graphics, leftKey, area[1], area[2] + area[4] + 3, 36, 16777215);
        }
        if (rightKey != null) {
            TextDrawer.drawText(graphics, rightKey, area[1] + area[3], area[2] + area[4] + 3, 40, 16777215);
        }
    }

    /**
     * Draws party portraits picked through GameWorld.jobIds by props[0] in rectangles 5 to 7 and
     * names in 8 to 10, then currentHero's numbers in rectangles 11 to 20. Pairs are
     * current/maximum, such as stats[1] over stats[2]; gold always comes from the first hero. It
     * draws into whatever layout holds, which pushState(102) and the tab bar set to 65536.
     */
    private static final void drawStatusPage(Graphics graphics) {
        drawScreenFrame(graphics, 65536);
        for (int i = 0; i < GameWorld.partySize; i++) {
            Actor actor = (Hero) GameWorld.getActor(GameWorld.partyIds[i]);
            drawFrameInRect(graphics, GameWorld.jobIds[actor.props[0]], layout[i + 5]);
            TextDrawer.drawText(graphics, actor.getDisplayName(), layout[i + 8][1] + layout[i + 8][3] / 2,
                    layout[i + 8][2] + 2, 17, 16777215);
        }
        Actor hero = currentHero;
        rect = layout[11];
        GameUtil.drawTextInRect(graphics, new StringBuffer().append("").append(hero.stats[16]).toString(), rect, true);
        rect = layout[12];
        GameUtil.drawTextInRect(graphics, new StringBuffer().append("").append(GameWorld.heroes[0].getGold()).toString(),
                rect, true);
        rect = layout[17];
        GameUtil.drawTextInRect(graphics, new StringBuffer().append("").append(hero.stats[24]).append('/')
                .append(hero.stats[11]).toString(), rect, true);
        rect = layout[13];
        GameUtil.drawTextInRect(graphics, new StringBuffer().append("").append(hero.stats[1]).append('/')
                .append(hero.stats[2]).toString(), rect, true);
        rect = layout[15];
        GameUtil.drawTextInRect(graphics, new StringBuffer().append("").append(hero.stats[3]).append('/')
                .append(hero.stats[4]).toString(), rect, true);
        rect = layout[16];
        GameUtil.drawTextInRect(graphics, new StringBuffer().append("").append(hero.stats[5]).toString(), rect, true);
        rect = layout[18];
        GameUtil.drawTextInRect(graphics, new StringBuffer().append("").append(hero.stats[6]).toString(), rect, true);
        rect = layout[14];
        GameUtil.drawTextInRect(graphics, new StringBuffer().append("").append(hero.stats[0]).toString(), rect, true);
        rect = layout[19];
        GameUtil.drawTextInRect(graphics, new StringBuffer().append("").append(hero.stats[10]).toString(), rect, true);
        rect = layout[20];
        GameUtil.drawTextInRect(graphics, new StringBuffer().append("").append(hero.stats[9]).toString(), rect, true);
        drawTabLabels(graphics, tabRects);
    }

    /**
     * Writes each tab name 2 px right of and 3 px below its rectangle's top-left corner; rects
     * needs at least as many entries as tabNames.
     */
    private static void drawTabLabels(Graphics graphics, int[][] rects) {
        int length = tabNames.length;
        for (int i = 0; i < length; i++) {
            GameUtil.drawOutlinedText(graphics, tabNames[i], rects[i][1] + 2, rects[i][2] + 3, 20, 0, 16777215);
        }
    }

    /**
     * Sorts every owned equipment item into per-hero lists by type 0 to 4, which is also the index
     * into Hero.equipped for that slot. A hero gets an item only if isUsableBy accepts the hero's
     * stats[25] and the item is unworn or worn by that hero. The worn item goes to the front; the
     * rest follow Hashtable key order, which is unspecified.
     */
    private static final void buildEquipLists() {
        Vector[] weaponLists = new Vector[GameWorld.partySize];
        Vector[] armorLists = new Vector[GameWorld.partySize];
        Vector[] shoeLists = new Vector[GameWorld.partySize];
        Vector[] helmetLists = new Vector[GameWorld.partySize];
        Vector[] ringLists = new Vector[GameWorld.partySize];
        for (int i = 0; i < weaponLists.length; i++) {
            weaponLists[i] = new Vector<>();
        }
        for (int i = 0; i < armorLists.length; i++) {
            armorLists[i] = new Vector<>();
        }
        for (int i = 0; i < shoeLists.length; i++) {
            shoeLists[i] = new Vector<>();
        }
        for (int i = 0; i < helmetLists.length; i++) {
            helmetLists[i] = new Vector<>();
        }
        for (int i = 0; i < ringLists.length; i++) {
            ringLists[i] = new Vector<>();
        }
        Enumeration keys = Hero.equipment.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            GameItem item = (GameItem) Hero.equipment.get(key);
            for (int h = 0; h < GameWorld.partySize; h++) {
                Hero hero = (Hero) GameWorld.getActor(GameWorld.partyIds[h]);
                if (item.isUsableBy(hero.stats[25]) && (!isEquippedByAnyone(item) || isEquippedBy(hero, item))) {
                    switch (item.getType()) {
                        case 0:
                            if (hero.equipped[0] == item.getId()) {
                                weaponLists[h].insertElementAt(key, 0);
                                break;
                            }
                            weaponLists[h].addElement(key);
                            break;
                        case 1:
                            if (hero.equipped[1] == item.getId()) {
                                armorLists[h].insertElementAt(key, 0);
                                break;
                            }
                            armorLists[h].addElement(key);
                            break;
                        case 2:
                            if (hero.equipped[2] == item.getId()) {
                                shoeLists[h].insertElementAt(key, 0);
                                break;
                            }
                            shoeLists[h].addElement(key);
                            break;
                        case 3:
                            if (hero.equipped[3] == item.getId()) {
                                helmetLists[h].insertElementAt(key, 0);
                                break;
                            }
                            helmetLists[h].addElement(key);
                            break;
                        case 4:
                            if (hero.equipped[4] == item.getId()) {
                                ringLists[h].insertElementAt(key, 0);
                                break;
                            }
                            ringLists[h].addElement(key);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Copies the lists into slotItems by slot index; slot indices above 4 are left as they
        // were.
        for (int h = 0; h < slotItems.length; h++) {
            for (int s = 0; s < slotItems[h].length; s++) {
                switch (s) {
                    case 0:
                        slotItems[h][s] = weaponLists[h];
                        break;
                    case 1:
                        slotItems[h][s] = armorLists[h];
                        break;
                    case 2:
                        slotItems[h][s] = shoeLists[h];
                        break;
                    case 3:
                        slotItems[h][s] = helmetLists[h];
                        break;
                    case 4:
                        slotItems[h][s] = ringLists[h];
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Equip page input, checked in the order tab, message, open chooser, hero row, slot ring; only
     * the first matching branch runs each frame.
     */
    private static void updateEquipPage() {
        if (equipTabFocused) {
            // With the tab focused, left goes to the status page, right to the items page, back
            // leaves the menus and select moves into the hero row.
            if (InputHandler.isPressed(4)) {
                InputHandler.clear();
                popState();
                moveCursorTo(tabRects[0], 0, false);
                pushState(102);
            }
            if (InputHandler.isPressed(8)) {
                InputHandler.clear();
                popState();
                moveCursorTo(tabRects[2], 0, false);
                pushState(104);
            }
            if (InputHandler.isPressed(40960)) {
                InputHandler.clear();
                popState();
                GameWorld.returningToMap = true;
                if (GameWorld.backFromBattle) {
                    GameWorld.setGameState((byte) 4);
                    GameWorld.backFromBattle = true;
                } else {
                    GameWorld.setGameState((byte) 4);
                }
            }
            if (InputHandler.isPressed(20608)) {
                InputHandler.clear();
                moveCursorTo(equipLayout[0], 0, false);
                equipTabFocused = false;
                heroFocused = true;
            }
            return;
        }
        if (messageShowing) {
            if (InputHandler.isPressed(20608)) {
                InputHandler.clear();
                messageShowing = false;
            }
            return;
        }
        // Chooser open: the result message waits for select, back returns to the slots, and select
        // on an item either puts it on or takes it off.
        if (equipGridOpen) {
            if (equipResultShowing) {
                if (InputHandler.isPressed(20608)) {
                    InputHandler.clear();
                    equipResultShowing = false;
                    slotFocused = true;
                    equipGridOpen = false;
                }
                return;
            }
            if (InputHandler.isPressed(40960)) {
                InputHandler.clear();
                slotFocused = true;
                equipGridOpen = false;
            }
            if (InputHandler.isPressed(1) || InputHandler.isPressed(2) || InputHandler.isPressed(4)
                    || InputHandler.isPressed(8)) {
                descScrollDelay = 10;
                descScroll = 0;
            }
            int result = handleGridInput(equipGridNav);
            GameItem item;
            // Cells past the slot's item count select null.
            if (equipGridNav[0] < slotItems[equipHeroIndex][equipSlotIndex].size()) {
                String key = (String) slotItems[equipHeroIndex][equipSlotIndex].elementAt(equipGridNav[0]);
                item = (GameItem) Hero.equipment.get(key);
            } else {
                item = null;
            }
            selectedEquipItem = item;
            if (result == -1) {
                if (equipGridNav[0] < slotItems[equipHeroIndex][equipSlotIndex].size()) {
                    // Counts party members wearing this item id and compares that with how many
                    // the bag holds (getCounter). While a copy is free, the current hero puts one
                    // on: 2 owned and 1 worn gives 1 < 2, so equipItem runs. With every copy worn,
                    // the current hero's copy comes off instead.
                    int equippedCount = 0;
                    int itemId = item.getId();
                    for (int h = 0; h < GameWorld.partySize; h++) {
                        Hero hero;
                        if ((hero = (Hero) GameWorld.getActor(GameWorld.partyIds[h])).equipped[0] == itemId
                                || hero.equipped[1] == itemId || hero.equipped[2] == itemId || hero.equipped[3] == itemId
                                || hero.equipped[4] == itemId) {
                            equippedCount++;
                        }
                    }
                    if (equippedCount < item.getCounter()) {
                        if (currentHero.equipItem(item)) {
                            equipResultShowing = true;
                            showMessage(new StringBuffer().append("\u88c5\u5907").append(item.getName()).append("\uff01")
                                    .toString(), "\u786e\u5b9a", null);
                            // The result is answered through equipResultShowing, which also closes
                            // the chooser, so the generic message flag is lowered.
                            messageShowing = false;
                            return;
                        }
                        short level = item.getAttribute(2);
                        showMessage(new StringBuffer().append("\u7b49\u7ea7\u4e0d\u8db3\uff0c").append(level)
                                .append("\u7ea7\u624d\u53ef\u88c5\u5907\uff01").toString(), "\u786e\u5b9a", null);
                        return;
                    }
                    currentHero.unequip(item);
                    showMessage(new StringBuffer().append("\u5378\u4e0b").append(item.getName()).append("\uff01").toString(),
                            "\u786e\u5b9a", null);
                    return;
                }
                showMessage("\u6ca1\u6709\u53ef\u7528\u7684\u88c5\u5907\uff01", "\u786e\u5b9a", null);
            }
            return;
        }
        // Hero row: left and right stop at the ends instead of wrapping. The slot choice carries
        // over to the new hero, and every slot's item nav restarts at 0.
        if (heroFocused && heroNav[1] > 0) {
            if (InputHandler.isPressed(8)) {
                InputHandler.clear();
                heroNav[0] = (byte) (++heroNav[0] > heroNav[1] - 1 ? heroNav[1] - 1 : heroNav[0]);
            }
            if (InputHandler.isPressed(4)) {
                InputHandler.clear();
                heroNav[0] = --heroNav[0] < 0 ? (byte) 0 : heroNav[0];
            }
            moveCursorTo(equipLayout[heroNav[0]], 0, false);
            currentHero = (Hero) GameWorld.getActor(GameWorld.partyIds[heroNav[0]]);
            equipHeroIndex = heroNav[0];
            byte slot = currentSlotNav[0];
            (currentSlotNav = slotNavs[equipHeroIndex])[0] = slot;
            for (int s = 0; s < slotItemNavs[equipHeroIndex].length; s++) {
                slotItemNavs[equipHeroIndex][s][0] = 0;
            }
            if (InputHandler.isPressed(20608)) {
                InputHandler.clear();
                moveCursorTo(equipLayout[7], 0, false);
                gridFocused = true;
                slotFocused = true;
                heroFocused = false;
            }
            if (InputHandler.isPressed(40960)) {
                InputHandler.clear();
                moveCursorTo(tabRects[1], 0, false);
                equipTabFocused = true;
            }
            return;
        }
        if (slotFocused) {
            byte[] nav = currentSlotNav;
            // Slots are laid out around the hero, so each key jumps between fixed slot positions
            if (nav[1] > 0) {
                // Left: the last slot jumps to 0, and 3 and 2 step down by one. Right: 0 jumps to
                // 4, and 1 and 2 step up. Up: 3 goes to 4 and 1 to 0. Down: 4 goes to 3 and 0 to
                // 1. Any other combination leaves the slot as it is.
                if (InputHandler.isPressed(4)) {
                    if (nav[0] == nav[1] - 1) {
                        nav[0] = 0;
                    }
                    if (nav[0] == 3 || nav[0] == 2) {
                        nav[0]--;
                    }
                }
                if (InputHandler.isPressed(8)) {
                    if (nav[0] == 0) {
                        nav[0] = 4;
                    }
                    if (nav[0] == 1 || nav[0] == 2) {
                        nav[0]++;
                    }
                }
                if (InputHandler.isPressed(1)) {
                    if (nav[0] == 3) {
                        nav[0] = 4;
                    }
                    if (nav[0] == 1) {
                        nav[0] = 0;
                    }
                }
                if (InputHandler.isPressed(2)) {
                    if (nav[0] == 4) {
                        nav[0] = 3;
                    }
                    if (nav[0] == 0) {
                        nav[0] = 1;
                    }
                }
            }
            // The cursor first goes to the old slot; equipSlotIndex catches up only in the block
            // below, which runs when a direction key was pressed.
            moveCursorTo(equipLayout[equipSlotIndex + 7], 0, false);
            if (InputHandler.isPressed(1) || InputHandler.isPressed(2) || InputHandler.isPressed(4)
                    || InputHandler.isPressed(8)) {
                InputHandler.clear();
                equipSlotIndex = currentSlotNav[0];
                moveCursorTo(equipLayout[equipSlotIndex + 7], 0, false);
                (currentSlotItemNav = slotItemNavs[equipHeroIndex][equipSlotIndex])[0] = 0;
                descScrollDelay = 10;
                descScroll = 0;
            }
            if (InputHandler.isPressed(20608)) {
                InputHandler.clear();
                if (slotItems[equipHeroIndex][equipSlotIndex].size() <= 0) {
                    showMessage("\u6ca1\u6709\u53ef\u7528\u7684\u88c5\u5907\uff01", "\u786e\u5b9a", null);
                    return;
                }
                // Rebuilds the lists first, so the chooser reflects changes made since the page
                // opened.
                buildEquipLists();
                // The chooser has at least 24 cells, otherwise the next multiple of 6 above the
                // count: 30 items give (5+1)*6 = 36 cells, shown 4 rows of 3 at a time.
                int cellCount = slotItems[equipHeroIndex][equipSlotIndex].size() > 24
                        ? (slotItems[equipHeroIndex][equipSlotIndex].size() / 6 + 1) * 6 : 24;
                initGridNav(equipGridNav, cellCount, 4, 3);
                equipGridIcons = new short[slotItems[equipHeroIndex][equipSlotIndex].size()];
                for (int i = 0; i < equipGridIcons.length; i++) {
                    equipGridIcons[i] = -1;
                }
                int index = 0;
                Enumeration elements = slotItems[equipHeroIndex][equipSlotIndex].elements();
                while (elements.hasMoreElements()) {
                    String key = (String) elements.nextElement();
                    GameItem item = (GameItem) Hero.equipment.get(key);
                    equipGridIcons[index] = item.getIcon();
                    index++;
                }
                slotFocused = false;
                gridFocused = true;
                equipGridOpen = true;
                // The chooser opens on its first cell, which holds the worn item when there is
                // one.
                String key = (String) slotItems[equipHeroIndex][equipSlotIndex].elementAt(equipGridNav[0]);
                selectedEquipItem = (GameItem) Hero.equipment.get(key);
                return;
            }
            if (InputHandler.isPressed(40960)) {
                InputHandler.clear();
                gridFocused = false;
                slotFocused = false;
                heroFocused = true;
            }
        }
    }

    /**
     * Draws each party member's portrait and name, the selected hero's animation, and the five
     * slot icons from currentHero.equipped. The description box shows the chooser's item while it
     * is open, otherwise the item worn in the current slot, scrolling like the other pages. The
     * chooser from layout 66048 is drawn on top when open.
     */
    private static void drawEquipPage(Graphics graphics) {
        layout = getLayout(65537);
        drawScreenFrame(graphics, 65537);
        for (int i = 0; i < GameWorld.partySize; i++) {
            Actor actor = (Hero) GameWorld.getActor(GameWorld.partyIds[i]);
            short portrait = GameWorld.jobIds[actor.props[0]];
            rect = layout[i];
            if (heroNav[0] == i) {
                // The animation stands at the baseline-centre point of rectangle 6, 10 px lower.
                int[] point = anchorPoint(layout[6], 65);
                Animation animation;
                if (actor != null && (animation = actor.getAnimation()) != null) {
                    animation.draw(graphics, 5, heroAnimFrame, point[0], point[1] + 10, false);
                }
            }
            drawFrameInRect(graphics, portrait, layout[i]);
            TextDrawer.drawText(graphics, actor.getDisplayName(), layout[i + 3][1] + layout[i + 3][3] / 2,
                    layout[i + 3][2] + 2, 17, 16777215);
        }
        for (int i = 0; i < currentSlotNav[1]; i++) {
            rect = layout[i + 7];
            if (i == currentSlotNav[0] && gridFocused) {
                drawFrameInRect(graphics, 66049, rect);
            }
            int slot = -1;
            switch (i) {
                case 0:
                    slot = 0;
                    break;
                case 1:
                    slot = 1;
                    break;
                case 2:
                    slot = 2;
                    break;
                case 3:
                    slot = 3;
                    break;
                case 4:
                    slot = 4;
                    break;
                default:
                    break;
            }
            if (slot != -1) {
                // equipped holds item ids; their string form is the key into Hero.equipment, and
                // an empty slot finds no item.
                String key = String.valueOf(currentHero.equipped[slot]);
                GameItem item;
                if ((item = (GameItem) Hero.equipment.get(key)) != null) {
                    GameWorld.drawIcon(graphics, (byte) 2, item.getIcon(), rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1),
                            null);
                }
            }
        }
        rect = layout[12];
        graphics.setColor(16777215);
        GameItem shown;
        if (equipGridOpen) {
            shown = selectedEquipItem;
        } else {
            int itemId;
            if ((itemId = currentHero.equipped[equipSlotIndex]) >= 0) {
                shown = (GameItem) Hero.equipment.get(String.valueOf(itemId));
            } else {
                shown = null;
            }
        }
        if (shown != null) {
            int textHeight;
            if ((textHeight = drawWrappedTextInRect(graphics,
                    new StringBuffer().append(shown.getName()).append('&').append(shown.getInfo()).toString(), descScroll,
                    rect, 20)) > rect[4] - 6 && descScrollDelay-- < 0) {
                descScroll -= 3;
            }
            if (-descScroll > textHeight) {
                descScroll = rect[4] - 6;
            }
        } else {
            graphics.setColor(16777215);
            drawAnchoredText(graphics, "\u7a7a", rect, 65);
        }
        if (equipGridOpen) {
            layout = getLayout(66048);
            drawScreenFrame(graphics, 66048);
            drawGrid(graphics, equipGridNav, equipGridRects, equipGridIcons, null);
            int row = equipGridNav[0] / equipGridNav[4];
            // Marker positions are chooser rows: 36 cells in rows of 3 give 12.
            drawScrollMarker(graphics, equipGridNav[1] / equipGridNav[4], row, layout[12]);
            if (equipResultShowing) {
                drawMessage(graphics);
            }
        }
        if (messageShowing) {
            drawMessage(graphics);
        }
        drawTabLabels(graphics, tabRects);
    }

    /**
     * True when any party member has this item id in one of the five equipped slots. Matching is
     * by id, so items that share an id count as one.
     */
    private static boolean isEquippedByAnyone(GameItem item) {
        int itemId = item.getId();
        for (int i = 0; i < GameWorld.partySize; i++) {
            Hero hero;
            if ((hero = (Hero) GameWorld.getActor(GameWorld.partyIds[i])).equipped[0] == itemId || hero.equipped[1] == itemId
                    || hero.equipped[2] == itemId || hero.equipped[3] == itemId || hero.equipped[4] == itemId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same id test for a single hero.
     */
    private static boolean isEquippedBy(Hero hero, GameItem item) {
        int itemId = item.getId();
        if (hero.equipped[0] != itemId && hero.equipped[1] != itemId && hero.equipped[2] != itemId
                && hero.equipped[3] != itemId && hero.equipped[4] != itemId) {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds all eight categories from scratch: everything, equipment types 0 to 4, usable
     * consumables and type-4 consumables. Worn equipment is left out of all of them. Every
     * consumable goes into the first category; types 0, 2 and 3 also into the usable one, type 4
     * into the last. Icons and count labels are then cached per category.
     */
    private static final void buildItemLists() {
        Vector weapons = new Vector<>();
        Vector armors = new Vector<>();
        Vector shoes = new Vector<>();
        Vector helmets = new Vector<>();
        Vector rings = new Vector<>();
        Vector usables = new Vector<>();
        Vector keyItems = new Vector<>();
        Vector all = new Vector<>();
        Enumeration equipmentKeys = Hero.equipment.keys();
        while (equipmentKeys.hasMoreElements()) {
            String key = (String) equipmentKeys.nextElement();
            GameItem item;
            short type = (item = (GameItem) Hero.equipment.get(key)).getType();
            if (!isEquippedByAnyone(item)) {
                all.addElement(key);
                switch (type) {
                    case 0:
                        weapons.addElement(key);
                        continue;
                    case 1:
                        armors.addElement(key);
                        continue;
                    case 2:
                        shoes.addElement(key);
                        continue;
                    case 3:
                        helmets.addElement(key);
                        continue;
                    case 4:
                        rings.addElement(key);
                        continue;
                    default:
                        continue;
                }
            }
        }
        // Consumables are never left out, whatever else holds them.
        Enumeration consumableKeys = Hero.inventory.keys();
        while (consumableKeys.hasMoreElements()) {
            String key = (String) consumableKeys.nextElement();
            all.addElement(key);
            short type;
            if ((type = ((GameItem) Hero.inventory.get(key)).getType()) != 0 && type != 3 && type != 2) {
                if (type == 4) {
                    keyItems.addElement(key);
                }
                continue;
            }
            usables.addElement(key);
        }
        itemIcons = new short[(itemCategories = new Vector[]{all, weapons, armors, shoes, helmets, rings, usables,
                keyItems}).length][];
        itemCounts = new String[itemCategories.length][];
        for (int c = 0; c < itemCategories.length; c++) {
            Vector list = itemCategories[c];
            itemIcons[c] = new short[list.size()];
            itemCounts[c] = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                GameItem item = Hero.findItem((String) list.elementAt(i));
                itemIcons[c][i] = item.getIcon();
                if (item.getKind() == 1) {
                    itemCounts[c][i] = new StringBuffer().append("*").append(item.getCounter()).toString();
                } else {
                    itemCounts[c][i] = null;
                }
            }
        }
    }

    /**
     * Item page: grid cells from rectangles 0 to 11, marker in 12, the two category markers in 13
     * and 14, category name in 15, description in 16 and gold in 17. Overlays follow in the order
     * popup, target menu, message, sell question, info and level-up, so later ones cover earlier
     * ones.
     */
    private static final void drawItemPage(Graphics graphics) {
        GameItem item = null;
        if (itemCategories[itemCategoryIndex].size() > 0 && itemGridNav[0] < itemCategories[itemCategoryIndex].size()) {
            item = Hero.findItem((String) itemCategories[itemCategoryIndex].elementAt(itemGridNav[0]));
        }
        layout = getLayout(65538);
        drawScreenFrame(graphics, 65538);
        rect = layout[17];
        GameUtil.drawTextInRect(graphics, String.valueOf(currentHero.getGold()), rect, false);
        int[][] cells = {layout[0], layout[1], layout[2], layout[3], layout[4], layout[5], layout[6], layout[7], layout[8],
                layout[9], layout[10], layout[11]};
        drawGrid(graphics, itemGridNav, cells, itemIcons[itemCategoryIndex], itemCounts[itemCategoryIndex]);
        int row = itemGridNav[0] / itemGridNav[4];
        // 60 cells in rows of 4 give 15 marker positions.
        drawScrollMarker(graphics, itemGridNav[1] / itemGridNav[4], row, layout[12]);
        rect = layout[16];
        graphics.setColor(16777215);
        if (item != null) {
            int textHeight;
            // Same delayed looping scroll as the shop, compared with the box height minus the 6 px
            // inset.
            if ((textHeight = drawWrappedTextInRect(graphics,
                    new StringBuffer().append(item.getName()).append('&').append(item.getDescription()).toString(),
                    descScroll, rect, 20)) > rect[4] - 6 && descScrollDelay-- < 0) {
                descScroll -= 3;
            }
            if (-descScroll > textHeight) {
                descScroll = rect[4] - 6;
            }
        } else {
            graphics.setColor(16777215);
            drawAnchoredText(graphics, "\u7a7a", rect, 65);
        }
        rect = layout[15];
        GameUtil.drawOutlinedText(graphics, itemCategoryNames[itemCategoryIndex], rect[1] + rect[3] / 2,
                rect[2] + (rect[4] - 15) / 2, 17, 16777215, 0);
        rect = layout[13];
        GameUtil.drawOutlinedText(graphics, "*", rect[1] + rect[3] / 2, rect[2] + (rect[4] - 15) / 2, 17, 16777215, 0);
        rect = layout[14];
        GameUtil.drawOutlinedText(graphics, "#", rect[1] + rect[3] / 2, rect[2] + (rect[4] - 15) / 2, 17, 16777215, 0);
        if (itemActionMenu) {
            drawPopupMenu(graphics, itemActionNav, itemActionNames);
        }
        if (itemTargetMenu) {
            drawTargetMenu(graphics, itemTargetNav, itemTargetNames);
        }
        if (messageShowing) {
            drawMessage(graphics);
        }
        if (sellConfirm) {
            drawMessage(graphics);
        }
        if (itemInfoShowing) {
            layout = getLayout(65539);
            // The info dialog uses rectangle 1 of layout 65539 as its box.
            drawDialogInRect(graphics, itemInfoText, "\u786e\u5b9a", null, layout[1]);
        }
        if (levelUpShowing) {
            drawMessage(graphics);
        }
        drawTabLabels(graphics, tabRects);
    }

    /**
     * Loads layout 65539 itself, since the tab bar paints this page over its own layout 65536.
     */
    private static final void drawSkillPage(Graphics graphics) {
        layout = getLayout(65539);
        drawScreenFrame(graphics, 65539);
        for (int i = 0; i < GameWorld.partySize; i++) {
            Actor actor = (Hero) GameWorld.getActor(GameWorld.partyIds[i]);
            short portrait = GameWorld.jobIds[actor.props[0]];
            rect = layout[i + 1];
            drawFrameInRect(graphics, portrait, layout[i + 1]);
            TextDrawer.drawText(graphics, actor.getDisplayName(), layout[i + 4][1] + layout[i + 4][3] / 2,
                    layout[i + 4][2] + 2, 17, 16777215);
        }
        // Up to six skill cells, rectangles 7 to 12. Skills and their highlight show only once
        // focus is inside the skill grid, not on the tab or hero row.
        Vector skills = skillIndices[heroNav[0]];
        for (int i = 0; i < 6; i++) {
            rect = layout[i + 7];
            if (!skillTabFocused && !heroFocused && i < skills.size()) {
                if (currentSkillNav[0] == i) {
                    drawFrameInRect(graphics, 65542, rect);
                }
                GameItem skill = currentHero.skills[Integer.parseInt((String) skills.elementAt(i))];
                int[] point = anchorPoint(rect, 3);
                GameWorld.drawIcon(graphics, (byte) 2, skill.getIcon(), point[0], point[1], null);
            }
        }
        rect = layout[0];
        graphics.setColor(16777215);
        GameItem skill = null;
        if (skills.size() > 0 && !skillTabFocused && !heroFocused) {
            skill = currentHero.skills[Integer.parseInt((String) skills.elementAt(currentSkillNav[0]))];
        }
        if (skill != null) {
            String learned;
            // A counter of 0 picks the first status label and any other value the second; the
            // label goes between the name and the info.
            if (skill.getCounter() == 0) {
                learned = "\u672a\u4e60\u5f97";
            } else {
                learned = "\u5df2\u4e60\u5f97";
            }
            String status = new StringBuffer().append(learned).append("&").toString();
            int textHeight;
            if ((textHeight = drawWrappedTextInRect(graphics,
                    new StringBuffer().append(skill.getName()).append('&').append(status).append(skill.getInfo()).toString(),
                    descScroll, rect, 20)) > rect[4] && descScrollDelay-- < 0) {
                descScroll -= 3;
            }
            if (-descScroll > textHeight) {
                descScroll = rect[4];
            }
        }
        drawTabLabels(graphics, tabRects);
    }

    /**
     * Lists unlocked quests whose questStates entry is 0. Each row holds the list position with
     * the name, the stage text for the current progress, and a status label: one label for
     * progress 1 to 99, another for exactly 100, none otherwise. sortQuests then reorders names
     * and rows, and the list nav is resized, keeping the old position where it still exists.
     */
    private static final void openQuestPage() {
        questTabFocused = true;
        questListFocused = false;
        Vector entries = new Vector<>();
        Vector names = new Vector<>();
        questLayout = getLayout(65540);
        for (int i = 0; i < Hero.unlockedIds.size(); i++) {
            int questId = Integer.parseInt((String) Hero.unlockedIds.elementAt(i));
            if (GameWorld.questStates[questId] == 0) {
                // questTexts holds two strings per quest: the name at 2*id and the staged text at
                // 2*id+1.
                names.addElement(GameWorld.questTexts[questId << 1]);
                Vector entry;
                (entry = new Vector<>())
                        .addElement(new StringBuffer().append(String.valueOf(i)).append(" ").append(GameWorld.questTexts[questId << 1])
                        .toString());
                String stage = questStageText(GameWorld.questTexts[(questId << 1) + 1], GameWorld.questProgress[questId]);
                entry.addElement(new StringBuffer().append(" ").append(stage).toString());
                String status = "";
                if (GameWorld.questProgress[questId] == 1) {
                    status = new StringBuffer().append(status).append("\u672a\u5b8c\u6210").toString();
                } else if (GameWorld.questProgress[questId] > 1 && GameWorld.questProgress[questId] <= 99) {
                    status = new StringBuffer().append(status).append("\u672a\u5b8c\u6210").toString();
                } else if (GameWorld.questProgress[questId] == 100) {
                    status = new StringBuffer().append(status).append("\u5df2\u5b8c\u6210").toString();
                }
                entry.addElement(status);
                entries.addElement(entry);
            }
        }
        questEntries = toStringTable(entries);
        questNames = new String[names.size()];
        for (int i = 0; i < questNames.length; i++) {
            questNames[i] = (String) names.elementAt(i);
        }
        descScroll = 0;
        sortQuests();
        resetListNav(questNav, questNames.length);
    }

    // Unfinished quests first, then the rest
    private static void sortQuests() {
        // Two passes keep the original order within each group. Names and rows move together, so
        // one index selects the same quest in both.
        String[][] sortedEntries = new String[questEntries.length][];
        String[] sortedNames = new String[questNames.length];
        int count = 0;
        for (int i = 0; i < questEntries.length; i++) {
            if (questEntries[i][2].equals("\u672a\u5b8c\u6210")) {
                sortedNames[count] = questNames[i];
                sortedEntries[count++] = questEntries[i];
            }
        }
        for (int i = 0; i < questEntries.length; i++) {
            if (!questEntries[i][2].equals("\u672a\u5b8c\u6210")) {
                sortedNames[count] = questNames[i];
                sortedEntries[count++] = questEntries[i];
            }
        }
        questNames = sortedNames;
        questEntries = sortedEntries;
        layout = getLayout(65540);
    }

    /**
     * Draws up to three rows in rectangles 0 to 2 with a name column and a status column, the
     * selected row framed and coloured. The marker goes in 3 and the selected quest's stage text
     * in 4. That text scrolls 1 px per paint, slower than the 3 px of the other pages.
     */
    private static final void drawQuestPage(Graphics graphics) {
        layout = getLayout(65540);
        drawScreenFrame(graphics, 65540);
        rect = layout[0];
        graphics.setColor(16777215);
        int[][] rows = {layout[0], layout[1], layout[2]};
        byte[] nav = questNav;
        if (nav[2] > 0) {
            byte page = nav[1];
            byte pageSize = nav[3];
            graphics.setFont(UiFonts.smallFont);
            int index;
            // Same windowing as drawList: item = page*size + [8] + row.
            for (int row = 0; row < nav[3] && (index = pageSize * page + nav[8] + row) < listCount(nav); row++) {
                int color;
                if (row == nav[0]) {
                    if (questListFocused) {
                        moveCursorTo(rows[row], 0, false);
                    }
                    drawFrameInRect(graphics, 65544, rows[row]);
                    color = 15001352;
                } else {
                    color = 11071986;
                }
                GameUtil.drawOutlinedText(graphics, questNames[index], rows[row][1] + 5,
                        rows[row][2] + (rows[row][4] - 15) / 2 + 4, 20, color, 0);
                GameUtil.drawOutlinedText(graphics, questEntries[index][2], rows[row][1] + 65,
                        rows[row][2] + (rows[row][4] - 15) / 2 + 4, 20, color, 0);
            }
        }
        drawScrollMarker(graphics, listCount(questNav), listIndex(questNav), layout[3]);
        rect = layout[4];
        if (questEntries.length > 0) {
            graphics.setColor(16777215);
            int selected = listIndex(questNav);
            int textHeight;
            if ((textHeight = drawWrappedTextInRect(graphics, questEntries[selected][1], descScroll, rect, 20)) > rect[4] - 6
                    && descScrollDelay-- < 0) {
                descScroll--;
            }
            if (-descScroll > textHeight) {
                descScroll = rect[4] - 6;
            }
        } else {
            graphics.setColor(16777215);
            drawAnchoredText(graphics, "\u7a7a", rect, 65);
        }
        drawTabLabels(graphics, tabRects);
    }

    // Stages are "#progress.text" separated by '#'; returns the last stage reached
    private static String questStageText(String text, int progress) {
        // The number runs from after the part's first '#', or from its start when it has none, up
        // to its first '.'. A later qualifying part replaces an earlier one: parts "0.Start" and
        // "50.Half" with progress 60 give "Half". A progress below every number returns null.
        String[] parts = GameUtil.split(text, '#');
        String result = null;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                int hashIndex = parts[i].indexOf(35);
                int dotIndex = parts[i].indexOf(46);
                if (Integer.parseInt(parts[i].substring(hashIndex + 1, dotIndex)) <= progress) {
                    result = parts[i].substring(dotIndex + 1, parts[i].length());
                }
            }
        }
        return result;
    }

    /**
     * Fetches the items of GameWorld.shopId and builds rows of id with name, price, description
     * and icon, each field after a space; the arrays below keep the text after the first space.
     * Ids are numbers without spaces, so a name containing spaces stays whole. shopNav is resized
     * too, though the shop page navigates with shopGridNav.
     */
    private static void openShop() {
        Vector entries = new Vector<>();
        shopItems = GameItem.listForShop(GameWorld.shopId);
        for (int i = 0; i < shopItems.length; i++) {
            GameItem item = shopItems[i];
            Vector entry;
            (entry = new Vector<>())
                    .addElement(new StringBuffer().append(String.valueOf(item.getId())).append(" ").append(item.getName())
                    .toString());
            entry.addElement(new StringBuffer().append(" ").append(String.valueOf(item.getPrice())).toString());
            entry.addElement(new StringBuffer().append(" ").append(item.getDescription()).toString());
            entry.addElement(new StringBuffer().append(" ").append(item.getIcon()).toString());
            entries.addElement(entry);
        }
        shopItemNames = new String[(shopEntries = toStringTable(entries)).length];
        shopItemPrices = new String[shopEntries.length];
        shopItemIcons = new String[shopEntries.length];
        for (int i = 0; i < shopItemNames.length; i++) {
            int nameStart = shopEntries[i][0].indexOf(" ") + 1;
            int nameEnd = shopEntries[i][0].length();
            shopItemNames[i] = shopEntries[i][0].substring(nameStart, nameEnd);
            int priceStart = shopEntries[i][1].indexOf(" ") + 1;
            int priceEnd = shopEntries[i][1].length();
            shopItemPrices[i] = shopEntries[i][1].substring(priceStart, priceEnd);
            int iconStart = shopEntries[i][3].indexOf(" ") + 1;
            int iconEnd = shopEntries[i][3].length();
            shopItemIcons[i] = shopEntries[i][3].substring(iconStart, iconEnd);
        }
        resetListNav(shopNav, shopEntries.length);
    }

    /**
     * Shop input: the gold warning first, then the buy dialog, then the grid. In the dialog mask 1
     * raises and mask 2 lowers the count within 0 to 99, and select with a count above 0 buys if
     * the total fits the first hero's gold. Price 30 and count 4 cost 120; with 100 gold the
     * warning shows and nothing is bought.
     */
    private static final void updateShop() {
        if (goldPromptShowing) {
            if (InputHandler.isPressed(20608)) {
                goldPromptShowing = false;
            }
            return;
        }
        if (buyDialogShowing) {
            if (InputHandler.isPressed(1)) {
                if (++buyCount > 99) {
                    buyCount = 99;
                    return;
                }
            } else if (InputHandler.isPressed(2)) {
                if (--buyCount < 0) {
                    buyCount = 0;
                    return;
                }
            } else if (InputHandler.isPressed(20608) && buyCount > 0) {
                int total;
                if ((total = buyItem.getPrice() * buyCount) > GameWorld.heroes[0].getGold()) {
                    goldPromptShowing = true;
                    return;
                }
                GameWorld.heroes[0].addGold(-total);
                // Equipment gets a new item per unit, created from the shop item's kind and
                // template id; consumables are added once per unit.
                for (int i = 0; i < buyCount; i++) {
                    if (buyItem.getKind() == 0) {
                        Hero.addBagItem(GameItem.create(buyItem.getKind(), buyItem.getTemplateId(), -1));
                    } else if (buyItem.getKind() == 1) {
                        Hero.addConsumable(buyItem);
                    }
                }
                buyDialogShowing = false;
            } else if (InputHandler.isPressed(40960)) {
                buyDialogShowing = false;
            }
            return;
        }
        int result = handleGridInput(shopGridNav);
        if (InputHandler.isPressed(1) || InputHandler.isPressed(2) || InputHandler.isPressed(4)
                || InputHandler.isPressed(8)) {
            descScrollDelay = 10;
            descScroll = 0;
        }
        if (InputHandler.isKeyHeld()) {
            descScroll = 0;
        }
        switch (result) {
            case -2:
                popState();
                if (GameWorld.backFromBattle) {
                    GameWorld.setGameState((byte) 4);
                    GameWorld.backFromBattle = true;
                    break;
                }
                GameWorld.setGameState((byte) 4);
                break;
            case -1:
                // Select acts only on a cell that holds an item; other cells return without
                // clearing input.
                if (shopEntries.length > 0 && shopGridNav[0] < shopItemIcons.length) {
                    buyCount = 0;
                    buyDialogShowing = true;
                    buyItem = shopItems[shopGridNav[0]];
                    break;
                }
                return;
            default:
                return;
        }
        // Clears input after leaving or opening the dialog, so the same press is not read again by
        // the next state.
        InputHandler.clear();
    }

    /**
     * Help replaces the whole menu while shown. Otherwise the four entries sit in rectangles 1 to
     * 4 of layout 67584 with a selected or normal frame, the title in rectangle 0, and the save
     * result or return question on top.
     */
    private static final void drawSystemMenu(Graphics graphics) {
        if (helpShowing) {
            GameWorld.fillBackground(graphics, 0);
            drawHelp(graphics);
            return;
        }
        layout = getLayout(67584);
        drawScreenFrame(graphics, 67584);
        for (int i = 0; i < systemMenuItems.length; i++) {
            rect = layout[i + 1];
            int color;
            if (i == systemMenuNav[0]) {
                drawFrameInRect(graphics, 67585, rect);
                color = 13882888;
            } else {
                color = 10280928;
                drawFrameInRect(graphics, 67586, rect);
            }
            GameUtil.drawOutlinedText(graphics, systemMenuItems[i], rect[1] + rect[3] / 2, rect[2] + (rect[4] - 15) / 2 + 4,
                    17, color, 0);
        }
        rect = layout[0];
        GameUtil.drawOutlinedText(graphics, "\u7cfb \u7edf", rect[1] + rect[3] / 2, rect[2] + (rect[4] - 15) / 2 + 4, 17,
                10280928, 997751);
        if (messageShowing) {
            drawMessage(graphics);
        }
        if (returnToMainConfirm) {
            drawDialog(graphics, "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", "\u662f", "\u5426");
        }
    }

    /**
     * Same effect as setCurrentHero; openBattleSkills lists this hero's skills and scales
     * percentage costs by its stats[4].
     */
    public static void setCommandHero(Hero hero) {
        currentHero = hero;
    }

    /**
     * Every entry draws its frame 256 + i; the selected one also gets frame 131585, frame 262 and
     * its label above the icon.
     */
    private static final void drawBattleMenu(Graphics graphics) {
        layout = getLayout(131584);
        drawScreenFrame(graphics, 131584);
        for (int i = 0; i < battleMenuItems.length; i++) {
            rect = layout[i + 1];
            if (i == battleMenuNav[0]) {
                drawFrameInRect(graphics, 131585, rect);
                drawFrame(graphics, i + 256, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2 - 3);
                drawFrame(graphics, 262, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2 - 24);
                GameUtil.drawOutlinedText(graphics, battleMenuItems[i], rect[1] + rect[3] / 2, rect[2] + rect[4] / 2 - 30, 17,
                        5679067, 0);
            } else {
                drawFrameInRect(graphics, i + 256, layout[i + 1]);
            }
        }
    }

    /**
     * Fills area, then draws borderColors as rectangles growing 1 px outward each, with the last
     * colour on the area's edge and the first outermost. Only the two bottom-corner flags draw
     * marks, frames 513 and 515 centred on those corners. The Graphics colour is restored at the
     * end.
     */
    private static void drawPanel(Graphics graphics, int[] area, int fillColor, int[] borderColors, boolean topLeftMark,
            boolean bottomLeftMark, boolean topRightMark, boolean bottomRightMark, int style) {
        int color = graphics.getColor();
        graphics.setColor(fillColor);
        graphics.fillRect(area[1], area[2], area[3], area[4]);
        if (borderColors != null) {
            int length = borderColors.length;
            for (int i = 0; i < length; i++) {
                graphics.setColor(borderColors[length - i - 1]);
                graphics.drawRect(area[1] - i, area[2] - i, area[3] + (i << 1), area[4] + (i << 1));
            }
        }
        if (bottomLeftMark) {
            drawFrameAt(graphics, 513, area[1], area[2] + area[4]);
        }
        if (bottomRightMark) {
            drawFrameAt(graphics, 515, area[1] + area[3], area[2] + area[4]);
        }
        graphics.setColor(color);
    }

    /**
     * Fills without changing the caller's current colour.
     */
    public static final void fillRect(Graphics graphics, int x, int y, int width, int height, int fillColor) {
        int color = graphics.getColor();
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(color);
    }

    /**
     * Draws each character as a digit frame centred at x on the area's top edge, advancing 5 px
     * per character. Characters other than digits and '/' leave a gap.
     */
    private static void drawDigits(Graphics graphics, String text, int[] area) {
        int length = text.length();
        int x = area[1];
        for (int i = 0; i < length; i++) {
            switch (text.charAt(i)) {
                case '/':
                    drawFrame(graphics, 131850, x, area[2]);
                    break;
                case '0':
                    drawFrame(graphics, 131849, x, area[2]);
                    break;
                case '1':
                    drawFrame(graphics, 131840, x, area[2]);
                    break;
                case '2':
                    drawFrame(graphics, 131841, x, area[2]);
                    break;
                case '3':
                    drawFrame(graphics, 131842, x, area[2]);
                    break;
                case '4':
                    drawFrame(graphics, 131843, x, area[2]);
                    break;
                case '5':
                    drawFrame(graphics, 131844, x, area[2]);
                    break;
                case '6':
                    drawFrame(graphics, 131845, x, area[2]);
                    break;
                case '7':
                    drawFrame(graphics, 131846, x, area[2]);
                    break;
                case '8':
                    drawFrame(graphics, 131847, x, area[2]);
                    break;
                case '9':
                    drawFrame(graphics, 131848, x, area[2]);
                    break;
                default:
                    break;
            }
            x += 5;
        }
    }

    /**
     * Draws the buy dialog from layout 131331: title with the item name, unit, total price for the
     * chosen count, how many the bag already holds (0 when findItem finds nothing), the count, and
     * the first hero's gold.
     */
    private static void drawBuyDialog(Graphics graphics) {
        int[][] rects = getLayout(131331);
        drawScreenFrame(graphics, 131331);
        GameItem item = buyItem;
        int[] titleRect = rects[1];
        drawPanel(graphics, titleRect, 198955, null, false, false, false, false, 0);
        graphics.setColor(16777215);
        drawAnchoredText(graphics, "\u8d2d\u4e70", titleRect, 20);
        drawAnchoredText(graphics, item.getName(), titleRect, 24);
        int[] unitRect = rects[2];
        drawPanel(graphics, unitRect, 198955, null, false, false, false, false, 0);
        graphics.setColor(16777215);
        drawAnchoredText(graphics, "\u4e2a", unitRect, 24);
        int[] totalRect = rects[3];
        drawPanel(graphics, totalRect, 198955, null, false, false, false, false, 0);
        graphics.setColor(16777215);
        drawAnchoredText(graphics, new StringBuffer().append("\u603b\u4ef7:").append(buyCount * item.getPrice()).toString(),
                totalRect, 20);
        int[] ownedRect = rects[4];
        drawPanel(graphics, ownedRect, 198955, null, false, false, false, false, 0);
        int owned = 0;
        graphics.setColor(16777215);
        GameItem ownedItem;
        if ((ownedItem = Hero.findItem(String.valueOf(item.getId()))) != null) {
            owned = ownedItem.getCounter();
        }
        drawAnchoredText(graphics, new StringBuffer().append("\u73b0\u6709:").append(owned).toString(), ownedRect, 20);
        int[] countRect = rects[5];
        drawAnchoredText(graphics, String.valueOf(buyCount), countRect, 20);
        int[] goldRect = rects[6];
        drawPanel(graphics, goldRect, 198955, null, false, false, false, false, 0);
        graphics.setColor(16777215);
        drawAnchoredText(graphics, String.valueOf(GameWorld.heroes[0].getGold()), goldRect, 17);
    }

    /**
     * Filled width is value*width/max + 1, where max is stats[2] for statIndex 1, stats[4] for 3
     * and a fixed 300 for 20; other indices fill only the background. 45 of 90 on a 40 px bar
     * fills 21 px. The +1 keeps a sliver at 0, and drawRect outlines one pixel wider and taller
     * than the fill.
     */
    private static void drawBar(Graphics graphics, int[] area, Hero hero, int statIndex, int backColor, int fillColor,
            int borderColor) {
        int x = area[1];
        int y = area[2];
        int width = area[3];
        int height = area[4];
        int filled = 0;
        switch (statIndex) {
            case 1:
                filled = hero.stats[statIndex] * width / hero.stats[2] + 1;
                break;
            case 3:
                filled = hero.stats[statIndex] * width / hero.stats[4] + 1;
                break;
            case 20:
                filled = hero.stats[statIndex] * width / 300 + 1;
                break;
            default:
                break;
        }
        graphics.setColor(backColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, filled, height);
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * For each party member: portrait (props[1]) in rectangle i+2, the two bars in i+5 and i+8,
     * and the two current/maximum pairs as digit frames in i+14 and i+17.
     */
    public static final void drawHud(Graphics graphics) {
        drawScreenFrame(graphics, 131328);
        int[][] rects = getLayout(131328);
        for (int i = 0; i < GameWorld.partySize; i++) {
            Hero hero;
            drawFrameInRect(graphics, (hero = (Hero) GameWorld.getActor(GameWorld.partyIds[i])).props[1], rects[i + 2]);
            drawBar(graphics, rects[i + 5], hero, 1, 16484488, 16711680, 4064259);
            drawBar(graphics, rects[i + 8], hero, 3, 5169916, 255, 152674);
            int[] hpRect = rects[i + 14];
            drawDigits(graphics, new StringBuffer().append("").append(hero.stats[1]).append('/').append(hero.stats[2])
                    .toString(), hpRect);
            int[] mpRect = rects[i + 17];
            drawDigits(graphics, new StringBuffer().append("").append(hero.stats[3]).append('/').append(hero.stats[4])
                    .toString(), mpRect);
        }
    }

    /**
     * Starts the slide fully off-screen: the panel at minus its own width and the description at
     * offset 240. Lists the hero's skills whose counter is above 0 and type is not 1, as rows of
     * slot with name, cost from attribute 9, description and icon. Then it splits them into the
     * name, cost and icon arrays drawList reads, and picks each column's row rectangles from fixed
     * layout indices.
     */
    private static final void openBattleSkills() {
        int[][] rects;
        slideX = slideStartX = -(rects = getLayout(67328))[0][3];
        slideEndX = 240;
        slideOffset = 240;
        battleCommand = null;
        byte[] nav;
        (nav = battleSkillNav)[1] = 0;
        nav[8] = 0;
        nav[0] = 0;
        Vector entries = new Vector<>();
        GameItem[] skills = currentHero.skills;
        for (int i = 0; i < skills.length; i++) {
            GameItem skill;
            if ((skill = skills[i]) != null && skill.getCounter() > 0 && skill.getType() != 1) {
                Vector entry;
                (entry = new Vector<>())
                        .addElement(new StringBuffer().append(i).append(" ").append(skill.getName()).toString());
                entry.addElement(new StringBuffer().append(" ").append(skill.getAttribute(9)).toString());
                entry.addElement(new StringBuffer().append(" ").append(skill.getDescription()).toString());
                entry.addElement(String.valueOf(skill.getIcon()));
                entries.addElement(entry);
            }
        }
        battleSkillNames = new String[(battleSkillEntries = toStringTable(entries)).length];
        battleSkillIcons = new String[battleSkillEntries.length];
        battleSkillCosts = new String[battleSkillEntries.length];
        for (int i = 0; i < battleSkillNames.length; i++) {
            int nameSpace = battleSkillEntries[i][0].indexOf(" ");
            int nameEnd = battleSkillEntries[i][0].length();
            battleSkillNames[i] = battleSkillEntries[i][0].substring(nameSpace + 1, nameEnd);
            battleSkillIcons[i] = battleSkillEntries[i][3];
            int costSpace = battleSkillEntries[i][1].indexOf(" ");
            int costEnd = battleSkillEntries[i][1].length();
            int cost;
            // A negative cost is a percentage of maximum mana
            if ((cost = Integer.parseInt(battleSkillEntries[i][1].substring(costSpace + 1, costEnd))) < 0) {
                // Cost -20 with stats[4] of 150 shows 150*20/100 = 30.
                battleSkillCosts[i] = String.valueOf(currentHero.stats[4] * -cost / 100);
            } else {
                battleSkillCosts[i] = String.valueOf(cost);
            }
        }
        resetListNav(battleSkillNav, battleSkillEntries.length);
        nameRects = new int[nameRectIndices.length][];
        for (int i = 0; i < nameRects.length; i++) {
            nameRects[i] = rects[nameRectIndices[i]];
        }
        valueRects = new int[valueRectIndices.length][];
        for (int i = 0; i < valueRects.length; i++) {
            valueRects[i] = rects[valueRectIndices[i]];
        }
        iconRects = new int[iconRectIndices.length][];
        for (int i = 0; i < iconRects.length; i++) {
            iconRects[i] = rects[iconRectIndices[i]];
        }
        slidingIn = true;
        slidingOut = false;
    }

    /**
     * While sliding in, the panel moves 40 px and the description 56 px per update until both
     * reach 0. Sliding out reverses this to the start values and then pops, going to the battle
     * menu when back started it. No other input is read while sliding. A 100 px panel arrives
     * after 3 updates, but the description needs 5 (240 down to 16, then 0).
     */
    private static final void updateBattleSkills() {
        if (slidingIn) {
            slideX += 40;
            slideOffset -= 56;
            if (slideX > 0) {
                slideX = 0;
            }
            if (slideOffset < 0) {
                slideOffset = 0;
            }
            if (slideX == 0 && slideOffset == 0) {
                slidingIn = false;
            }
            return;
        }
        if (slidingOut) {
            slideX -= 40;
            slideOffset += 56;
            if (slideX < slideStartX) {
                slideX = slideStartX;
            }
            if (slideOffset > slideEndX) {
                slideOffset = slideEndX;
            }
            if (slideX == slideStartX && slideOffset == slideEndX) {
                slidingOut = false;
                if (returnToBattleMenu) {
                    popState();
                    pushState(120);
                    return;
                }
                popState();
            }
            return;
        }
        if (notEnoughManaShowing) {
            if (InputHandler.isPressed(20608)) {
                notEnoughManaShowing = false;
                InputHandler.clear();
            }
            return;
        }
        if (noReviveTargetShowing) {
            if (InputHandler.isPressed(20608)) {
                noReviveTargetShowing = false;
                InputHandler.clear();
            }
            return;
        }
        switch (handleListInput(battleSkillNav)) {
            case -2:
                returnToBattleMenu = true;
                slidingOut = true;
                BattleScene.commandMenuVisible = false;
                break;
            case -1:
                if (battleSkillEntries.length > 0) {
                    int selected = listIndex(battleSkillNav);
                    short skillIndex = (short) parseLeadingId(battleSkillEntries[selected][0]);
                    // canCast decides first; when it refuses, the mana message shows through
                    // notEnoughManaShowing.
                    if (currentHero.canCast(skillIndex)) {
                        GameItem skill;
                        // Revive skills need a fallen combatant
                        if ((skill = currentHero.skills[skillIndex]).getAttribute(3) == 5 || skill.getAttribute(3) == 6) {
                            int fallen = 0;
                            for (int i = 0; i < BattleScene.playerUnits.length; i++) {
                                Actor actor;
                                if ((actor = BattleScene.playerUnits[i]).hasFlag(512) || actor.hasFlag(256)) {
                                    fallen++;
                                }
                            }
                            if (fallen <= 0) {
                                noReviveTargetShowing = true;
                            }
                        }
                        if (!noReviveTargetShowing) {
                            Hero hero = currentHero;
                            short index = skillIndex;
                            short effect;
                            if (hero != null) {
                                short job = GameWorld.jobIds[hero.props[0]];
                                short[][] table = GameItem.groupTable[job];
                                short level = hero.skillLevels[index];
                                // The skill level picks the effect column: below 10 column 0, 10
                                // to 24 column 1, 25 to 44 column 2, 45 to 69 column 3, 70 and
                                // above column 4. When this use brings the level to the next
                                // boundary, the skill is flagged as levelled up and state[1]
                                // takes the next column. Example: level 24 uses column 1 and,
                                // because 25 starts the next tier, stores column 2 in state[1]. A
                                // negative level gives effect 0 and leaves castingSkill unchanged.
                                if (level >= 0 && level < 10) {
                                    hero.castingSkill = index;
                                    if (hero.skillLevels[index] + 1 == 10) {
                                        hero.skillLeveledUp = true;
                                        hero.newSkillLevels[index] = (short) (hero.skillLevels[index] + 1);
                                        hero.skills[index].state[1] = table[index][1];
                                    }
                                    effect = table[index][0];
                                } else if (10 <= level && level < 25) {
                                    hero.castingSkill = index;
                                    if (hero.skillLevels[index] + 1 == 25) {
                                        hero.skillLeveledUp = true;
                                        hero.newSkillLevels[index] = (short) (hero.skillLevels[index] + 1);
                                        hero.skills[index].state[1] = table[index][2];
                                    }
                                    effect = table[index][1];
                                } else if (25 <= level && level < 45) {
                                    hero.castingSkill = index;
                                    if (hero.skillLevels[index] + 1 == 45) {
                                        hero.skillLeveledUp = true;
                                        hero.newSkillLevels[index] = (short) (hero.skillLevels[index] + 1);
                                        hero.skills[index].state[1] = table[index][3];
                                    }
                                    effect = table[index][2];
                                } else if (45 <= level && level < 70) {
                                    hero.castingSkill = index;
                                    if (hero.skillLevels[index] + 1 == 70) {
                                        hero.skillLeveledUp = true;
                                        hero.newSkillLevels[index] = (short) (hero.skillLevels[index] + 1);
                                        hero.skills[index].state[1] = table[index][4];
                                    }
                                    effect = table[index][3];
                                } else if (level >= 70) {
                                    hero.castingSkill = index;
                                    effect = table[index][4];
                                } else {
                                    effect = 0;
                                }
                            } else {
                                effect = 0;
                            }
                            // Skill command: type 1, the chosen effect, skill attributes 3, 4 and
                            // 5, and the skill's slot index.
                            battleCommand = new int[]{1, effect, skill.getAttribute(3), skill.getAttribute(4),
                                    skill.getAttribute(5), skillIndex};
                            popState();
                        }
                        break;
                    }
                    notEnoughManaShowing = true;
                    showMessage("\u6cd5\u529b\u4e0d\u8db3\uff01", "\u786e\u5b9a", null);
                    messageShowing = false;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same slide setup as openBattleSkills. Lists consumables of types 0 and 2 as rows of
     * inventory key with name, count, description and icon, then splits them into the arrays
     * drawList reads, showing counts as "*n".
     */
    private static final void openBattleItems() {
        int[][] rects;
        slideX = slideStartX = -(rects = getLayout(67328))[0][3];
        slideEndX = 240;
        slideOffset = 240;
        battleCommand = null;
        Vector entries = new Vector<>();
        Vector keyItemEntries = new Vector<>();
        Enumeration keys = Hero.inventory.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            GameItem item = (GameItem) Hero.inventory.get(key);
            Vector entry;
            (entry = new Vector<>()).addElement(new StringBuffer().append(key).append(" ").append(item.getName()).toString());
            entry.addElement(new StringBuffer().append(" ").append(String.valueOf(item.getCounter())).toString());
            entry.addElement(new StringBuffer().append(" ").append(item.getDescription()).toString());
            entry.addElement(String.valueOf(item.getIcon()));
            short type;
            if ((type = item.getType()) != 0 && type != 2) {
                if (type == 4) {
                    keyItemEntries.addElement(entry);
                }
                continue;
            }
            entries.addElement(entry);
        }
        battleItemNames = new String[(battleItemEntries = toStringTable(entries)).length];
        battleItemCounts = new String[battleItemEntries.length];
        battleItemIcons = new String[battleItemEntries.length];
        for (int i = 0; i < battleItemNames.length; i++) {
            int nameSpace = battleItemEntries[i][0].indexOf(" ");
            int nameEnd = battleItemEntries[i][0].length();
            battleItemNames[i] = battleItemEntries[i][0].substring(nameSpace + 1, nameEnd);
            int countSpace = battleItemEntries[i][1].indexOf(" ");
            int countEnd = battleItemEntries[i][1].length();
            battleItemCounts[i] = new StringBuffer().append("*").append(battleItemEntries[i][1].substring(countSpace + 1, countEnd))
                    .toString();
            battleItemIcons[i] = battleItemEntries[i][3];
        }
        resetListNav(battleItemNav, battleItemEntries.length);
        nameRects = new int[nameRectIndices.length][];
        for (int i = 0; i < nameRects.length; i++) {
            nameRects[i] = rects[nameRectIndices[i]];
        }
        valueRects = new int[valueRectIndices.length][];
        for (int i = 0; i < valueRects.length; i++) {
            valueRects[i] = rects[valueRectIndices[i]];
        }
        iconRects = new int[iconRectIndices.length][];
        for (int i = 0; i < iconRects.length; i++) {
            iconRects[i] = rects[iconRectIndices[i]];
        }
        slidingIn = true;
        slidingOut = false;
    }

    /**
     * Same slide handling as updateBattleSkills. Back starts the slide-out to the battle menu, and
     * select builds an item command unless the item revives and nobody has fallen.
     */
    private static final void updateBattleItems() {
        if (slidingIn) {
            slideX += 40;
            slideOffset -= 56;
            if (slideX > 0) {
                slideX = 0;
            }
            if (slideOffset < 0) {
                slideOffset = 0;
            }
            if (slideX == 0 && slideOffset == 0) {
                slidingIn = false;
            }
            return;
        }
        if (slidingOut) {
            slideX -= 40;
            slideOffset += 56;
            if (slideX < slideStartX) {
                slideX = slideStartX;
            }
            if (slideOffset > slideEndX) {
                slideOffset = slideEndX;
            }
            if (slideX == slideStartX && slideOffset == slideEndX) {
                slidingOut = false;
                if (returnToBattleMenu) {
                    popState();
                    pushState(120);
                    return;
                }
                popState();
            }
            return;
        }
        if (noReviveTargetShowing) {
            if (InputHandler.isPressed(20608)) {
                InputHandler.clear();
                noReviveTargetShowing = false;
            }
            return;
        }
        switch (handleListInput(battleItemNav)) {
            case -2:
                returnToBattleMenu = true;
                slidingOut = true;
                break;
            case -1:
                if (battleItemEntries.length > 0) {
                    // The row's leading number is its inventory key, used to look the item up
                    // again.
                    int selected = listIndex(battleItemNav);
                    GameItem item;
                    // Revive items need a fallen combatant
                    if ((item = (GameItem) Hero.inventory.get(String.valueOf(parseLeadingId(battleItemEntries[selected][0]))))
                            .getAttribute(2) == 5 || item.getAttribute(2) == 6) {
                        int fallen = 0;
                        for (int i = 0; i < BattleScene.playerUnits.length; i++) {
                            Actor actor;
                            if ((actor = BattleScene.playerUnits[i]).hasFlag(512) || actor.hasFlag(256)) {
                                fallen++;
                            }
                        }
                        if (fallen <= 0) {
                            noReviveTargetShowing = true;
                        }
                    }
                    if (!noReviveTargetShowing) {
                        // Item command: type 2, the item id, attributes 2, 4 and 5, and 0.
                        battleCommand = new int[]{2, item.getId(), item.getAttribute(2), item.getAttribute(4),
                                item.getAttribute(5), 0};
                        popState();
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lists the items of shop 0 as rows of id with name, price and description, and resizes
     * goldShopNav to match.
     */
    private static void openGoldShop() {
        Vector entries = new Vector<>();
        shopItems = GameItem.listForShop(0);
        for (int i = 0; i < shopItems.length; i++) {
            GameItem item = shopItems[i];
            Vector entry;
            (entry = new Vector<>())
                    .addElement(new StringBuffer().append(String.valueOf(item.getId())).append(" ").append(item.getName())
                    .toString());
            entry.addElement(new StringBuffer().append(" ").append(String.valueOf(item.getPrice())).toString());
            entry.addElement(new StringBuffer().append(" ").append(item.getDescription()).toString());
            entries.addElement(entry);
        }
        goldShopEntries = toStringTable(entries);
        resetListNav(goldShopNav, goldShopEntries.length);
    }

    /**
     * Gold shop input: first the gold prompt, where select adds 10000 gold to the first hero, then
     * the buy dialog, then the list. Mask 2 raises and mask 1 lowers the count, the reverse of
     * updateShop, and every key is cleared. Back swaps this state for battle menu state 120.
     */
    private static final void updateGoldShop() {
        if (goldPromptShowing) {
            if (InputHandler.isPressed(20608)) {
                InputHandler.clear();
                GameWorld.heroes[0].addGold(10000);
                goldPromptShowing = false;
                return;
            }
            if (InputHandler.isPressed(40960)) {
                InputHandler.clear();
                goldPromptShowing = false;
            }
            return;
        }
        if (buyDialogShowing) {
            if (InputHandler.isPressed(2)) {
                InputHandler.clear();
                if (++buyCount > 99) {
                    buyCount = 99;
                    return;
                }
            } else if (InputHandler.isPressed(1)) {
                InputHandler.clear();
                if (--buyCount < 0) {
                    buyCount = 0;
                    return;
                }
            } else if (InputHandler.isPressed(20608) && buyCount > 0) {
                InputHandler.clear();
                int total;
                if ((total = buyItem.getPrice() * buyCount) > GameWorld.heroes[0].getGold()) {
                    goldPromptShowing = true;
                    return;
                }
                GameWorld.heroes[0].addGold(-total);
                for (int i = 0; i < buyCount; i++) {
                    if (buyItem.getKind() == 0) {
                        Hero.addBagItem(GameItem.create(buyItem.getKind(), buyItem.getTemplateId(), -1));
                    } else if (buyItem.getKind() == 1) {
                        Hero.addConsumable(buyItem);
                    }
                }
                buyDialogShowing = false;
            } else if (InputHandler.isPressed(40960)) {
                InputHandler.clear();
                buyDialogShowing = false;
            }
            return;
        }
        switch (handleListInput(goldShopNav)) {
            case -2:
                popState();
                pushState(120);
                break;
            case -1:
                if (goldShopEntries.length > 0) {
                    buyCount = 0;
                    buyDialogShowing = true;
                    buyItem = shopItems[listIndex(goldShopNav)];
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies a Vector of String Vectors into a jagged array, keeping row lengths, then empties the
     * input Vector, so callers must not read it again.
     */
    private static String[][] toStringTable(Vector rows) {
        String[][] table = new String[rows.size()][];
        for (int i = 0; i < table.length; i++) {
            Vector row = (Vector) rows.elementAt(i);
            String[] cells = new String[row.size()];
            for (int j = 0; j < cells.length; j++) {
                cells[j] = (String) row.elementAt(j);
            }
            table[i] = cells;
        }
        rows.removeAllElements();
        return table;
    }

    /**
     * Parses the decimal number before the first space: "12 Potion" gives 12. A bad number prints
     * a stack trace and returns 0. Text without a space makes substring throw
     * StringIndexOutOfBoundsException, which is not caught here.
     */
    private static int parseLeadingId(String text) {
        try {
            return Integer.parseInt(text.substring(0, text.indexOf(" ")), 10);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Draws the frame; for frames 196608 and 196609 it adds an icon in rectangle 3, the frame
     * again over it, a label from stats[21] when that is not negative, and an optional bobbing
     * arrow. The caller's colour is restored.
     */
    public static final void drawBattleInfo(Graphics graphics, int frameId, Actor actor, int iconId, boolean showArrow) {
        int color = graphics.getColor();
        int[][] rects = getLayout(frameId);
        drawScreenFrame(graphics, frameId);
        if (frameId == 196608 || frameId == 196609) {
            int[] iconRect = rects[3];
            if (iconId >= 0) {
                GameWorld.drawIcon(graphics, (byte) 1, iconId, iconRect[1] + iconRect[3] / 2, iconRect[2] + iconRect[4] / 2,
                        null);
            }
            drawScreenFrame(graphics, frameId);
            int[] labelRect = rects[1];
            short labelId;
            if ((labelId = actor.stats[21]) >= 0) {
                GameUtil.drawOutlinedText(graphics, new StringBuffer().append(GameWorld.getLabel(labelId)).append(":").toString(),
                        labelRect[1] + 3, labelRect[2] + (labelRect[4] - 15) / 2 + 2, 20, 16776960, 0);
            }
            if (showArrow) {
                int[] arrowRect = rects[2];
                drawFrameAt(graphics, 1281, arrowRect[1], arrowRect[2] + arrowBounce);
                // Post-increment: the arrow is drawn at 4, then 4 > 3 resets it, so the bounce
                // repeats every five paints.
                if (arrowBounce++ > 3) {
                    arrowBounce = 0;
                }
            }
        }
        graphics.setColor(color);
    }

    /**
     * Public alias of getLayout.
     */
    public static final int[][] getTextLayout(int layoutId) {
        return getLayout(layoutId);
    }
}
