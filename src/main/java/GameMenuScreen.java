/*
 * Runs every menu of the game as a stack of numeric states: the title menu (0), two scrolling text
 * pages (1, 3), the in-game tab chooser and its tabs (100 to 106), the shop (107), the system menu
 * (108) and the battle command, skill, item and merchant menus (120 to 123). pushState pushes a
 * state, or unwinds to it if it is already stacked, and runs its setup. updateCurrentState handles
 * input for the top state only, while drawCurrentState paints every stacked state from the bottom
 * up and then the moving cursor marker. Layouts come from the uidata resource, which loadUiData
 * turns into frames of image triples plus cached screen rectangles that getFrameRects serves by
 * packed key. Selection state lives in shared static arrays: three-byte cursors, nine-byte pagers
 * and eight-int scroll states, each driven by its own input helper.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuScreen {
	/**
	 * When true, drawQuestList moves the cursor marker onto the selected quest row every frame; it
	 * is set while the quest list, not the tab row, has focus.
	 */
	private static boolean listFocusedFlag;
	/**
	 * Gates the selection frame drawn by drawIconRows and by the slot loop of drawEquipMenu; while
	 * it is set, drawIconRows also retargets the cursor marker to the highlighted cell.
	 */
	private static boolean highlightActive;
	/**
	 * Loaded images indexed by file index (imageData[id][0]); a slot stays null until
	 * loadFrameImages, loadImageFile or loadPicData fills it, and unloadFrameImages sets it back
	 * to null.
	 */
	private static Image[] images;
	/**
	 * One row per sub-image. For drawn entries [0] is the images index, [1] to [4] the source x,
	 * y, width and height, and an optional [5] goes to drawImageRegion as its last argument; a
	 * negative [0] marks a layout-only entry whose [4] and [5] loadUiData reads as rectangle width
	 * and height.
	 */
	private static short[][] imageData;
	/**
	 * Frame layouts indexed [frame][part][layer]; each layer is a flat list of triples (imageData
	 * id, x offset, y offset) with offsets measured from the point the frame is drawn at.
	 */
	private static short[][][][] frameData;
	/**
	 * Maps the decimal string of a packed key, frame << 16 | part << 8 | layer, to that layer's
	 * layout rectangles in triple order; only layers that contain layout-only entries get an
	 * entry, so getFrameRects returns null for the rest.
	 */
	private static Hashtable frameRegionCache;
	/**
	 * Scratch rect for drawFrameAtPoint. Every rect in this class is int[5] laid out as [0] id,
	 * [1] x, [2] y, [3] width, [4] height.
	 */
	private static int[] scratchRect = new int[5];
	/**
	 * The 240 by 320 screen; drawFullFrame centres on it at (120, 160), the same offsets
	 * loadUiData adds when caching rectangles, so a layout drawn full-screen lines up with its
	 * cached rects.
	 */
	private static int[] fullScreenRect = { 0, 0, 0, 240, 320 };
	/**
	 * After a push this is the state just below the top; after a pop it is the state just removed.
	 * restorePrevState re-pushes it.
	 */
	private static int previousState;
	private static int currentState;
	/**
	 * Holds at most 15 states; slots above stackDepth keep stale values and are not read, since
	 * every loop stops at stackDepth.
	 */
	private static int[] stateStack = new int[15];
	/**
	 * Index of the top of stateStack; -1 means empty, and popState clamps it so it never goes
	 * lower.
	 */
	private static int stackDepth = -1;
	/**
	 * Party member shown by the status, equipment and skill tabs; the tab handlers reassign it as
	 * the party cursor moves, the shop and item tab show its gold, and applySkillBonus writes to
	 * its stats.
	 */
	private static Player activePlayer;
	/**
	 * Rectangles of the layout most recently fetched. Draw and push code overwrite it, and several
	 * update handlers index it afterwards (state 102 uses [5] to [7], state 108 uses [1] onward),
	 * so they depend on the matching pushState or draw call having set the right layout first.
	 */
	private static int[][] rectTable;
	/**
	 * Last rect handed to a text or frame call; only a shared temporary, reassigned before each
	 * use.
	 */
	private static int[] currentRect = new int[5];
	/**
	 * Current position of the cursor marker, moved toward targetX and targetY by updateCamera at
	 * stepX and stepY per frame.
	 */
	private static int cameraX;
	private static int cameraY;
	private static int targetX;
	private static int targetY;
	/**
	 * Per-frame step of the marker, 50 units long in the direction of moveAngle, computed once per
	 * new target by setCameraTarget.
	 */
	private static int stepX;
	private static int stepY;
	private static int moveAngle;
	/**
	 * Last three marker positions, newest at [0]; updateCamera draws a frame at each one to leave
	 * a short trail.
	 */
	private static int[][] cameraTrail = new int[3][2];
	/**
	 * updateCamera draws and moves the marker only while this is true; pushState(108) sets it, the
	 * system menu's entry 3 clears it, and closing that page with 40960 sets it again.
	 */
	public static boolean running = false;
	private static final String[] pairLabels;
	private static byte[] pairCursor;
	private static final String[] menuLabels;
	private static byte[] menuCursor;
	private static boolean showExitConfirm;
	private static boolean showNoSaveMsg;
	private static boolean showDeleteConfirm;
	/**
	 * introStarting is set by pushState(0); drawCurrentState turns it into introActive once
	 * introTimer passes 3, introActive lasts until the title transition finishes, and the title
	 * menu ignores input until both are false.
	 */
	private static boolean introActive;
	private static boolean introStarting;
	private static int introTimer;
	public static boolean gameStarted;
	private static boolean showAbout;
	/**
	 * Text box of the scrolling pages: x 20, y 20, width 200, height 280, with [0] unused; [4]
	 * also serves as the offset that restarts scrolling text at the bottom of the box.
	 */
	private static int[] scrollLimits;
	/**
	 * Vertical offset of the scrolling pages, lowered by 3 in the draw code each frame; once the
	 * drawn text is wholly above the box top it is reset to scrollLimits[4].
	 */
	private static int creditsOffset;
	private static byte[] gameMenuCursor2;
	private static String[] gameMenuLabels2;
	private static boolean messageShown;
	private static String messageText;
	private static String messageLeft;
	private static String messageRight;
	private static int messageX;
	private static int messageY;
	/**
	 * Scroll offset for long text in drawDialogInRect, shared by every dialog and lowered by 3 per
	 * drawn frame while the text is taller than its box.
	 */
	private static int nameOffset;
	/**
	 * Tab rectangles of the in-game menu: drawPartyNames labels the first gameMenuLabels2.length
	 * of them and tab switches aim the marker at them, entry i matching tab state 102 + i.
	 */
	public static int[][] menuRects;
	/**
	 * Three-byte cursor over party members shared by the status, equipment and skill tabs; each of
	 * those tabs' setup resets it to partySize entries.
	 */
	private static byte[] partyCursor;
	private static boolean partyPickerActive;
	private static String[] partyLabels;
	/**
	 * One cursor per party member over the equipment slot grid; its count is partyLabels.length.
	 */
	private static byte[][] listCursors;
	/**
	 * pageCursors[member][slot] is a cursor over that slot's item list, rebuilt by pushState(103)
	 * with counts taken from pageItemLists.
	 */
	private static byte[][][] pageCursors;
	/**
	 * pageItemLists[member][slot] holds equipment bag keys the member may wear for item types 0 to
	 * 4, built by refreshItemLists with the piece the member already wears in that slot first.
	 */
	private static Vector[][] pageItemLists;
	/**
	 * Scroll state of the equipment picker grid, sized each time the picker opens.
	 */
	private static int[] listState;
	/**
	 * First 12 rectangles of layout 66048, the cells of the equipment picker grid.
	 */
	private static int[][] listRects;
	/**
	 * Rectangles of layout 65537: [0] to [2] mark party members and [7] onward the equipment
	 * slots, both used as marker targets.
	 */
	private static int[][] buttonRects;
	private static short[] iconIds;
	/**
	 * Item under the picker cursor, or null when the cursor sits on an empty cell; drawEquipMenu
	 * describes it while the picker is open.
	 */
	private static ItemData hoveredItem;
	private static byte[] equipPickerCursor;
	private static byte[] pageCursor;
	private static byte selectedPlayerIndex;
	private static byte selectedPageIndex;
	/**
	 * Vertical offset of the description being shown; handlers reset it to 0 on movement, and draw
	 * code lowers it once scrollDelay runs out.
	 */
	private static int textScrollOffset;
	private static int portraitFlashTimer;
	/**
	 * Frames to wait before a long description starts scrolling. Movement sets it to 10 and the
	 * draw code decrements it only on frames where the text is taller than its box, so the first
	 * scroll step comes on the twelfth such frame.
	 */
	private static int scrollDelay;
	private static boolean equipPickerActive;
	private static boolean equipListActive;
	private static boolean skillActive;
	private static boolean equipEditMode;
	private static boolean equipNavMode;
	private static byte[] itemMenuCursor2;
	private static boolean itemActionMenu;
	private static boolean targetPickerActive;
	private static boolean sellConfirm;
	private static boolean levelUpNotify;
	private static byte[] itemActionCursor;
	private static String[] itemActionLabels;
	/**
	 * Action code per entry of itemActionLabels: 0 and 2 open the party target picker, 1 asks for
	 * a sale, 3 removes the item from whoever wears it, 4 only closes the menu.
	 */
	private static byte[] itemActionTypes;
	private static byte[] spareCursor;
	private static String[] spareLabels;
	/**
	 * Built by buildOptionRects: one row rect per label, then a final padded backdrop rect.
	 */
	private static int[][] optionRects;
	/**
	 * Scroll state of the item tab grid: 60 slots shown as 3 rows of 4, rebuilt with the same
	 * values whenever focus returns to the tab row.
	 */
	private static int[] listState2;
	private static short[][] categoryIconIds;
	private static String[][] categoryIconLabels;
	/**
	 * Bag keys per category, built by refreshInventory: [0] all unworn equipment plus every
	 * consumable, [1] to [5] unworn equipment of types 0 to 4, [6] consumables of types 0, 2 and
	 * 3, [7] consumables of type 4; categoryIconIds and categoryIconLabels run parallel to it.
	 */
	private static Vector[] categoryItemLists;
	private static int categoryIndex;
	private static boolean showItemDesc;
	private static String itemDescText;
	private static boolean shopMode;
	private static int[][] shopRects;
	private static String[] categoryNames;
	private static byte[][] skillPickerCursors;
	/**
	 * skillVectors[member] lists, as strings, the indexes of that member's non-null skill slots;
	 * tree nodes reach a skill through column [8] of their skillTree row, which is a position in
	 * this list.
	 */
	private static Vector[] skillVectors;
	/**
	 * Per party member, the rectangles of that member's tree layout (66560 + member); node i uses
	 * entry i and its level text uses entry i + 10.
	 */
	private static int[][][] skillRectGroups;
	private static int[][] skillRects;
	/**
	 * Point of the skill tree held at the centre of the view; drawSkillMenu translates the tree by
	 * it.
	 */
	private static int skillCursorX;
	private static int skillCursorY;
	private static boolean skillNavMode;
	private static boolean skillSelectMode;
	/**
	 * Current node in GameData.skillTree for the shown member; prevSkillIndex restores it when a
	 * move follows a -1 link.
	 */
	private static int skillIndex;
	private static int prevSkillIndex;
	private static boolean skillLevelChanged;
	private static byte[] questCursor;
	/**
	 * One row per listed quest: [0] list index and name, [1] current stage text, [2] status label
	 * compared by sortQuestList.
	 */
	private static String[][] questRows;
	private static String[] questNames;
	private static int[][] questRects;
	private static boolean questTabFocused;
	private static String[][] shopRows;
	private static byte[] shopCursor;
	private static String[] shopNames;
	private static String[] shopPrices;
	private static String[] shopCounts;
	/**
	 * Scroll state of the shop grid: 60 slots as 3 rows of 3, matching the nine row rects the shop
	 * draw code uses.
	 */
	private static int[] shopListState;
	private static final String[] systemLabels;
	private static byte[] systemCursor;
	private static boolean confirmReturn;
	private static boolean confirmExit;
	/**
	 * Battle command result, null until chosen: Battle's prepared arrays for the plain commands,
	 * {1, cost, attribute 3, 4, 5, slot} for skills and {2, item id, attribute 2, 4, 5, 0} for
	 * items.
	 */
	public static int[] pendingAction;
	private static final String[] battleLabels;
	private static byte[] battleCursor;
	private static String[][] battleSkillRows;
	private static String[] battleSkillNames;
	private static String[] battleSkillIcons;
	private static String[] battleSkillCosts;
	private static byte[] battleSkillCursor;
	private static boolean notEnoughMp;
	private static boolean showPrompt2;
	private static String[][] battleItemRows;
	private static String[] battleItemNames;
	private static String[] battleItemCounts;
	private static String[] battleItemIcons;
	private static byte[] battleItemCursor;
	private static int[] frameIdsA;
	private static int[] frameIdsB;
	private static int[] frameIdsC;
	private static int[][] frameRectsA;
	private static int[][] frameRectsB;
	private static int[][] frameRectsC;
	/**
	 * Slide animation flags of the battle skill and item lists; their update handlers take no
	 * input until the animation ends.
	 */
	private static boolean slideIn;
	private static boolean slideOut;
	/**
	 * slideMin is minus the list panel's width and slideMax is 240; together they are the hidden
	 * end point of the slide.
	 */
	private static int slideMin;
	private static int slideMax;
	private static int slideOffset;
	/**
	 * Horizontal translation of the battle item description: 240 while hidden off the right edge,
	 * 0 when in place.
	 */
	private static int slideX;
	/**
	 * Whether a finished slide-out re-pushes the command menu (120) after popping, instead of only
	 * popping.
	 */
	private static boolean slideReturns;
	private static String[][] merchantRows;
	private static byte[] merchantCursor;
	/**
	 * Items of the current shop, in the same order as the rows built from them, so a list index
	 * selects the item.
	 */
	private static ItemData[] merchantItems;
	private static ItemData selectedMerchantItem;
	/**
	 * quantityMode shows the purchase panel; quantity stays within 0 to 99 and a purchase needs at
	 * least 1.
	 */
	private static boolean quantityMode;
	private static int quantity;
	private static boolean notEnoughMoney;
	/**
	 * Two zero shorts passed to sprite drawing in drawEquipMenu.
	 */
	private static final short[] emptyShort;

	// Pager layout: [0] row in page, [1] page, [2] page count, [3] page size,
	// [4] rows on last page, [5]/[6] key modes, [7] style, [8] scroll offset
	private static void initPager(byte[] pager, int count, int perPage, byte upKey, byte downKey, int style) {
		// Starts the pager empty with the given page size; setPagerPosition sizes it later. style
		// is written after initPagerState so it replaces the default 1 stored there.
		initPagerState(pager, 0, perPage, (byte) -1, (byte) 2);
		pager[7] = (byte) style;
	}

	/**
	 * Example: 7 items at page size 3 give 2 full pages plus one, so pager[2] is 3 and pager[4] is
	 * 1; 6 items give 2 pages with pager[4] raised from 0 to 3; 0 items give 0 pages. Counts are
	 * stored as bytes, so they must stay within 127.
	 */
	private static void initPagerState(byte[] pager, int totalItems, int pageSize, byte mode1, byte mode2) {
		pager[0] = 0;
		pager[8] = 0;
		pager[1] = 0;
		byte totalPages = (byte) (totalItems / pageSize);
		if (totalItems % pageSize != 0) {
			totalPages++;
		}
		pager[2] = totalPages;
		pager[3] = (byte) pageSize;
		byte remainder = (byte) (totalItems % pageSize);
		if (totalItems != 0 && totalItems % pageSize == 0) {
			remainder = pager[3];
		}
		pager[4] = remainder;
		pager[5] = mode1;
		pager[6] = mode2;
		pager[7] = 1;
	}

	/**
	 * Rebuilds the count from full pages plus the last page: 3 pages of 3 with 1 row on the last
	 * give (3 - 1) * 3 + 1 = 7.
	 */
	private static int totalItems(byte[] pager) {
		if (pager[2] == 0) {
			return 0;
		}
		return (pager[2] - 1) * pager[3] + pager[4];
	}

	private static void setPagerPosition(byte[] pager, int count) {
		// Resizes the pager to a new count while keeping the flat position: it rewinds to the
		// first item and replays advanceCursor up to the old index, stopping at the new last item.
		// Example: cursor on index 5 with the list shrinking to 4 items ends on index 3.
		int oldIndex = flatIndex(pager);
		initPagerState(pager, count, pager[3], pager[5], pager[6]);
		for (int i = 0; i < oldIndex && i < totalItems(pager) - 1; i++) {
			advanceCursor(pager);
		}
	}

	private static int handlePagerInput(byte[] pager) {
		// Code 2 advances and code 1 steps back, both wrapping; 20608 returns -1 and 40960 returns
		// -2 after resetting the description scroll, and any other input returns 0.
		if (Input.isPressed(2)) {
			Input.clear();
			scrollDelay = 10;
			textScrollOffset = 0;
			advanceCursor(pager);
		} else if (Input.isPressed(1)) {
			Input.clear();
			scrollDelay = 10;
			textScrollOffset = 0;
			byte[] p = pager;
			// Stepping back: the row drops by one; when the flat index goes negative (only from
			// the first item) the cursor wraps to the last item, and when only the row goes
			// negative the window scrolls up instead.
			if (pager[2] > 0) {
				p[0]--;
				int index;
				if ((index = flatIndex(p)) < 0) {
					// Wrap to the last page. With several pages the row goes to the bottom and
					// pager[8] shifts so the flat index is the last item: 7 items at size 3 give
					// page 2, row 2 and offset 7 - 1 - 6 - 2 = -2, so flat index 6.
					p[1] = (byte) (p[2] - 1);
					if (p[2] == 1) {
						p[0] = (byte) ((p[1] == p[2] - 1 ? p[4] : p[3]) - 1);
						p[8] = 0;
					} else {
						p[0] = (byte) (p[3] - 1);
						p[8] = (byte) (totalItems(p) - 1 - p[3] * p[1] - p[0]);
					}
				} else if (p[0] < 0) {
					// Scrolling up keeps the row at 0 and lowers the window offset; once it
					// reaches minus the page size the page drops by one and the offset returns to
					// 0. Example at size 3 from flat 3: offsets -1 and -2 give flats 2 and 1, then
					// page 0 with offset 0 gives flat 0.
					p[0]++;
					p[8]--;
					if (p[8] <= -p[3]) {
						p[1]--;
						p[8] = 0;
					}
				}
			}
		} else {
			if (Input.isPressed(20608)) {
				Input.clear();
				return -1;
			}
			if (Input.isPressed(40960)) {
				Input.clear();
				scrollDelay = 10;
				textScrollOffset = 0;
				return -2;
			}
		}
		return 0;
	}

	private static final int advanceCursor(byte[] pager) {
		// An empty pager does nothing; the return value is always 0.
		if (pager[2] <= 0) {
			return 0;
		}
		pager[0]++;
		int index;
		// Past the last item the cursor wraps to the very first one.
		if ((index = flatIndex(pager)) > totalItems(pager) - 1) {
			pager[0] = 0;
			pager[1] = 0;
			pager[8] = 0;
		} else if (pager[0] > pager[3] - 1) {
			// Past the page bottom the row stays on the last row and the window scrolls down; when
			// the offset turns positive the page advances and the offset becomes -(size - 1),
			// which shows the same item. Example at size 3 from flat 2: page 1 with offset -2
			// gives flat 3 + 2 - 2 = 3.
			pager[0] = (byte) (pager[3] - 1);
			pager[8]++;
			if (pager[8] > 0) {
				pager[1]++;
				pager[8] = (byte) (-pager[3] + 1);
			}
		}
		return 0;
	}

	private static int flatIndex(byte[] pager) {
		// The visible window begins at page * size + offset, so the row in the window plus that
		// start gives the item index.
		return pager[1] * pager[3] + pager[0] + pager[8];
	}

	private static void drawSelectableList(Graphics graphics, byte[] pager, String[] labels, int[][] rects, int selectFrame, int unselectFrame, int glowFrame, int baseFrame, int selectColor, int unselectColor,
			int altColor, int textMode, boolean drawGlow) {
		// Draws nothing for an empty pager; otherwise one row per visible item, stopping at the
		// list's end, so rects needs at least page-size entries.
		if (pager[2] <= 0) {
			return;
		}
		int currentGroup = pager[1];
		byte pageSize = pager[3];
		int lastColor = 11071986;
		graphics.setFont(FontInfo.font);
		int index;
		for (int i = 0; i < pager[3] && (index = pageSize * currentGroup + pager[8] + i) < totalItems(pager); i++) {
			// A row is drawn as selected only when it holds the cursor and drawGlow is set; a
			// colour argument of -1 leaves the current colour as it is.
			if (i == pager[0] && drawGlow) {
				if (selectFrame != -1) {
					drawFrameInRect(graphics, selectFrame, rects[i]);
				}
				if (selectColor != -1) {
					graphics.setColor(15001352);
					lastColor = 15001352;
				}
			} else {
				if (unselectFrame != -1) {
					drawFrameInRect(graphics, unselectFrame, rects[i]);
				}
				if (unselectColor != -1) {
					graphics.setColor(11071986);
					lastColor = 11071986;
				}
			}
			// textMode 0 centres outlined text, 1 draws into the rect moved 5 left and 3 up and
			// widened by 5, and 2 parses the label as an icon id and draws that icon.
			if (textMode == 0) {
				graphics.getFont().getHeight();
				int cx = rects[i][1] + rects[i][3] / 2;
				Util.drawOutlinedText(graphics, labels[index], cx, rects[i][2] + (rects[i][4] - FontInfo.lineHeight) / 2 + 4, 17, lastColor, 0);
			} else if (textMode == 1) {
				int[] r2 = { rects[i][0], rects[i][1] - 5, rects[i][2] - 3, rects[i][3] + 5, rects[i][4] };
				Util.drawTextInRect(graphics, labels[index], r2, true);
			} else if (textMode == 2) {
				GameEngine.drawIcon(graphics, (byte) 2, Integer.parseInt(labels[index]), rects[i][1] + rects[i][3] / 2, rects[i][2] + rects[i][4] / 2, null);
			}
		}
	}

	private static final void drawFrameSlot(Graphics g, int max, int value, int[] rect) {
		// Scrollbar thumb: frame 65543 moves down the rect by value * (height - 7) / (max - 1).
		// Example: max 20, value 10 and height 67 give 10 * 60 / 19 = 31; max 1 keeps it at the
		// top and max 0 draws nothing.
		if (max <= 0) {
			return;
		}
		int x = rect[1] + rect[3] / 2;
		int y = rect[2];
		int range = rect[4] - 7;
		if (max != 1) {
			y += value * range / (max - 1);
		}
		drawFrame(g, 65543, x, y + 2);
	}

	private static void resetCursor(byte[] cursor, int count, int keyMode) {
		// Three-byte cursor: [0] index, [1] entry count, [2] key mode used by
		// handleMenuNavigation.
		cursor[0] = 0;
		cursor[1] = (byte) count;
		cursor[2] = (byte) keyMode;
	}

	private static int handleMenuNavigation(byte[] cursor) {
		int result = 0;
		if (cursor[1] > 0) {
			// Key mode 0 moves on codes 4 and 8, mode 1 on codes 1 and 2; both ends wrap, so
			// stepping back from 0 with 5 entries gives 4. Movement does not clear input; only
			// 20608 (-1) and 40960 (-2) do, and they are reported even when the count is 0.
			if (cursor[2] == 0 && Input.isPressed(4) || cursor[2] == 1 && Input.isPressed(1)) {
				cursor[0] = --cursor[0] < 0 ? (byte) (cursor[1] - 1) : cursor[0];
			}
			if (cursor[2] == 0 && Input.isPressed(8) || cursor[2] == 1 && Input.isPressed(2)) {
				cursor[0] = ++cursor[0] > cursor[1] - 1 ? (byte) 0 : cursor[0];
			}
		}
		if (Input.isPressed(20608)) {
			Input.clear();
			result = -1;
		} else if (Input.isPressed(40960)) {
			Input.clear();
			result = -2;
		}
		return result;
	}

	private static void buildOptionRects(String[] labels) {
		// Every label row gets the widest label's width and rows are stacked lineHeight + 1 apart
		// around the screen centre (120, 160). Example: widest 60 px, 3 labels and lineHeight 15
		// give rows 16 high starting at x 90, y 136; the backdrop adds the margin on both sides
		// and a line height above and below.
		optionRects = new int[labels.length + 1][5];
		int maxWidth = -1;
		for (int i = 0; i < labels.length; i++) {
			int width;
			if ((width = FontInfo.font.stringWidth(labels[i])) > maxWidth) {
				maxWidth = width;
			}
		}
		int totalHeight = labels.length * (FontInfo.lineHeight + 1);
		int startX = 120 - maxWidth / 2;
		int startY = 160 - totalHeight / 2;
		for (int i = 0; i < labels.length; i++) {
			optionRects[i][0] = -1;
			optionRects[i][1] = startX;
			optionRects[i][2] = startY + (FontInfo.lineHeight + 1) * i;
			optionRects[i][3] = maxWidth;
			optionRects[i][4] = FontInfo.lineHeight + 1;
		}
		startX -= FontInfo.margin;
		startY -= FontInfo.lineHeight;
		maxWidth += FontInfo.margin << 1;
		totalHeight += FontInfo.lineHeight << 1;
		optionRects[optionRects.length - 1][0] = -1;
		optionRects[optionRects.length - 1][1] = startX;
		optionRects[optionRects.length - 1][2] = startY;
		optionRects[optionRects.length - 1][3] = maxWidth;
		optionRects[optionRects.length - 1][4] = totalHeight;
	}

	private static void drawVerticalMenu(Graphics g, byte[] cursor, String[] labels) {
		// Layout 66304 is drawn whole; label i sits in its rect i + 1, so the layout needs one
		// more rect than there are labels, and the cursor's label gets frame 66305.
		rectTable = getFrameRects(66304);
		drawFullFrame(g, 66304);
		for (int i = 0; i < labels.length; i++) {
			currentRect = rectTable[i + 1];
			if (cursor[0] == i) {
				drawFrameInRect(g, 66305, currentRect);
				g.setColor(15001352);
			} else {
				g.setColor(11071986);
			}
			Util.drawOutlinedText(g, labels[i], currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - FontInfo.lineHeight) / 2 + 3, 17, g.getColor(), 0);
		}
	}

	private static void drawTargetPicker(Graphics graphics, byte[] cursor, String[] labels) {
		int[] hpTextRect = new int[5];
		int[] hpBarRect = new int[5];
		int[] hpLossRect = new int[5];
		int[] mpTextRect = new int[5];
		int[] mpBarRect = new int[5];
		int[] mpLossRect = new int[5];
		// The layout is chosen by label count, one label per party member: 66306 for one, 66307
		// for two, 66308 for three; with no labels nothing is drawn.
		switch (labels.length) {
			case 0:
				return;
			case 1: {
				rectTable = getFrameRects(66306);
				drawFullFrame(graphics, 66306);
				drawFrame(graphics, 66305, rectTable[3][1] + rectTable[3][3] / 2, rectTable[3][2] + rectTable[3][4] / 2);
				unit u = (Player) GameEngine.getActor(GameEngine.partyIds[0]);
				currentRect = rectTable[0];
				drawFrameInRect(graphics, 0, currentRect);
				currentRect = rectTable[1];
				Util.drawTextInRect(graphics, "" + u.stats[1] + '/' + u.stats[2], currentRect, true);
				currentRect = rectTable[4];
				graphics.setColor(16449536);
				graphics.fillRect(currentRect[1], currentRect[2], currentRect[3], currentRect[4]);
				currentRect = rectTable[6];
				// Each bar is filled, then blacked out to the right of current * width / max on
				// its second rect. Example: 30 of 120 over 60 px keeps 15 px and blacks out 45.
				int va = u.stats[1] * currentRect[3] / u.stats[2];
				graphics.setColor(0);
				graphics.fillRect(currentRect[1] + va, currentRect[2], currentRect[3] - va, currentRect[4]);
				currentRect = rectTable[2];
				Util.drawTextInRect(graphics, "" + u.stats[3] + '/' + u.stats[4], currentRect, true);
				currentRect = rectTable[5];
				graphics.setColor(255);
				graphics.fillRect(currentRect[1], currentRect[2], currentRect[3], currentRect[4]);
				currentRect = rectTable[7];
				int vb = u.stats[3] * currentRect[3] / u.stats[4];
				graphics.setColor(0);
				graphics.fillRect(currentRect[1] + vb, currentRect[2], currentRect[3] - vb, currentRect[4]);
				currentRect = rectTable[3];
				graphics.setColor(15001352);
				Util.drawOutlinedText(graphics, labels[0], currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - FontInfo.lineHeight) / 2 + 3, 17, graphics.getColor(), 0);
				return;
			}
			case 2:
				rectTable = getFrameRects(66307);
				drawFullFrame(graphics, 66307);
				for (int i = 0; i < GameEngine.partySize; i++) {
					unit u;
					// info[1] picks the frame key drawn in the member's portrait box.
					short role = (u = (Player) GameEngine.getActor(GameEngine.partyIds[i])).info[1];
					currentRect = rectTable[i];
					drawFrameInRect(graphics, role + 0, currentRect);
					switch (i) {
						case 0:
							hpTextRect = rectTable[8];
							hpBarRect = rectTable[2];
							hpLossRect = rectTable[9];
							mpTextRect = rectTable[10];
							mpBarRect = rectTable[3];
							mpLossRect = rectTable[11];
							break;
						case 1:
							hpTextRect = rectTable[12];
							hpBarRect = rectTable[4];
							hpLossRect = rectTable[13];
							mpTextRect = rectTable[14];
							mpBarRect = rectTable[5];
							mpLossRect = rectTable[15];
							break;
					}
					currentRect = hpTextRect;
					Util.drawTextInRect(graphics, "" + u.stats[1] + '/' + u.stats[2], currentRect, true);
					currentRect = hpBarRect;
					graphics.setColor(16449536);
					graphics.fillRect(currentRect[1], currentRect[2], currentRect[3], currentRect[4]);
					currentRect = hpLossRect;
					int w = u.stats[1] * currentRect[3] / u.stats[2];
					graphics.setColor(0);
					graphics.fillRect(currentRect[1] + w, currentRect[2], currentRect[3] - w, currentRect[4]);
					currentRect = mpTextRect;
					Util.drawTextInRect(graphics, "" + u.stats[3] + '/' + u.stats[4], currentRect, true);
					currentRect = mpBarRect;
					graphics.setColor(255);
					graphics.fillRect(currentRect[1], currentRect[2], currentRect[3], currentRect[4]);
					currentRect = mpLossRect;
					int ww = u.stats[3] * currentRect[3] / u.stats[4];
					graphics.setColor(0);
					graphics.fillRect(currentRect[1] + ww, currentRect[2], currentRect[3] - ww, currentRect[4]);
				}
				for (int i = 0; i < labels.length; i++) {
					currentRect = rectTable[i + 6];
					if (cursor[0] == i) {
						drawFrameInRect(graphics, 66305, currentRect);
						graphics.setColor(15001352);
					} else {
						graphics.setColor(11071986);
					}
					Util.drawOutlinedText(graphics, labels[i], currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - FontInfo.lineHeight) / 2 + 3, 17, graphics.getColor(), 0);
				}
				return;
			case 3:
				rectTable = getFrameRects(66308);
				drawFullFrame(graphics, 66308);
				for (int i = 0; i < GameEngine.partySize; i++) {
					unit u;
					short role = (u = (Player) GameEngine.getActor(GameEngine.partyIds[i])).info[1];
					currentRect = rectTable[i];
					drawFrameInRect(graphics, role + 0, currentRect);
					switch (i) {
						case 0:
							hpTextRect = rectTable[12];
							hpBarRect = rectTable[3];
							hpLossRect = rectTable[13];
							mpTextRect = rectTable[16];
							mpBarRect = rectTable[4];
							mpLossRect = rectTable[14];
							break;
						case 1:
							hpTextRect = rectTable[15];
							hpBarRect = rectTable[5];
							hpLossRect = rectTable[17];
							mpTextRect = rectTable[18];
							mpBarRect = rectTable[6];
							mpLossRect = rectTable[19];
							break;
						case 2:
							hpTextRect = rectTable[20];
							hpBarRect = rectTable[7];
							hpLossRect = rectTable[21];
							mpTextRect = rectTable[22];
							mpBarRect = rectTable[8];
							mpLossRect = rectTable[23];
							break;
					}
					currentRect = hpTextRect;
					Util.drawTextInRect(graphics, "" + u.stats[1] + '/' + u.stats[2], currentRect, true);
					currentRect = hpBarRect;
					graphics.setColor(16449536);
					graphics.fillRect(currentRect[1], currentRect[2], currentRect[3], currentRect[4]);
					currentRect = hpLossRect;
					int w = u.stats[1] * currentRect[3] / u.stats[2];
					graphics.setColor(0);
					graphics.fillRect(currentRect[1] + w, currentRect[2], currentRect[3] - w, currentRect[4]);
					currentRect = mpTextRect;
					Util.drawTextInRect(graphics, "" + u.stats[3] + '/' + u.stats[4], currentRect, true);
					currentRect = mpBarRect;
					graphics.setColor(255);
					graphics.fillRect(currentRect[1], currentRect[2], currentRect[3], currentRect[4]);
					currentRect = mpLossRect;
					int ww = u.stats[3] * currentRect[3] / u.stats[4];
					graphics.setColor(0);
					graphics.fillRect(currentRect[1] + ww, currentRect[2], currentRect[3] - ww, currentRect[4]);
				}
				for (int i = 0; i < labels.length; i++) {
					currentRect = rectTable[i + 9];
					if (cursor[0] == i) {
						drawFrameInRect(graphics, 66305, currentRect);
						graphics.setColor(15001352);
					} else {
						graphics.setColor(11071986);
					}
					Util.drawOutlinedText(graphics, labels[i], currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - FontInfo.lineHeight) / 2 + 2, 17, graphics.getColor(), 0);
				}
		}
	}

	private static final void initScrollState(int[] state, int total, int visible, int step) {
		// Layout: [0] cursor, [1] slot count, [2] visible slots (rows times step), [3] rows, [4]
		// step (slots per row), [5] first visible slot, [6] and [7] start at 0 and -1. Example:
		// (60, 3, 4) shows 12 of 60 slots.
		state[0] = 0;
		state[1] = total;
		state[3] = visible;
		state[4] = step;
		state[2] = visible * step;
		state[5] = 0;
		state[6] = 0;
		state[7] = -1;
	}

	private static final void drawItemRows(Graphics graphics, int[] scrollState, int[][] rowRects, String[] counts, String[] names) {
		// [5] is the first visible slot, so row i shows slot [5] + i and gets frame 66817 when
		// that slot holds the cursor; slots past the end of counts stay empty.
		int baseIndex = scrollState[5];
		for (int i = 0; i < rowRects.length; i++) {
			if (i + baseIndex == scrollState[0]) {
				drawFrameInRect(graphics, 66817, rowRects[i]);
			} else {
				drawFrameInRect(graphics, 66818, rowRects[i]);
			}
			int selectedId;
			if (i + baseIndex >= counts.length) {
				selectedId = -1;
			} else {
				// A counts entry is parsed as the icon id to draw; a negative value draws nothing
				// in the row.
				selectedId = Integer.parseInt(counts[i + baseIndex]);
			}
			if (selectedId >= 0) {
				GameEngine.drawIcon(graphics, (byte) 2, selectedId, rowRects[i][1] + rowRects[i][3] / 2, rowRects[i][2] + rowRects[i][4] / 2, null);
				drawFrame(graphics, 66819, rowRects[i][1] + rowRects[i][3] / 2, rowRects[i][2] + rowRects[i][4] - 5);
				// The text sits right of centre by half the row width plus 8 px per character:
				// width 40 with "150" puts it at x + (40 + 6 + 24) / 2 + 5 = x + 40.
				Util.drawTextInRect(graphics, names[i + baseIndex], new int[] { rowRects[i][0], rowRects[i][1] + (rowRects[i][3] + 6 + (names[i + baseIndex].length() << 3)) / 2 + 5, rowRects[i][2] + rowRects[i][4] - 5, 0, 0 }, true);
			}
		}
	}

	private static final void drawIconRows(Graphics g, int[] state, int[][] rects, short[] icons, String[] labels) {
		int offset = state[5];
		for (int i = 0; i < rects.length; i++) {
			// Highlighting also retargets the marker each frame, so the marker follows the grid as
			// it scrolls.
			if (highlightActive && i + offset == state[0]) {
				setCursorFromRect(rects[i], 0, false);
				drawFrameInRect(g, 66049, rects[i]);
			}
			short iconId;
			if (i + offset >= icons.length) {
				iconId = -1;
			} else {
				iconId = icons[i + offset];
			}
			if (iconId >= 0) {
				GameEngine.drawIcon(g, (byte) 2, iconId, rects[i][1] + rects[i][3] / 2, rects[i][2] + rects[i][4] / 2, null);
			}
			// Labels are optional per cell; a null array or null entry draws no text.
			if (labels != null && i + offset < labels.length && labels[i + offset] != null) {
				Util.drawTextInRect(g, labels[i + offset], rects[i], true);
			}
		}
	}

	private static final int handleScrollInput(int[] scroll) {
		int action = 0;
		int cursor = scroll[0];
		// Codes 1 and 2 move a whole row (step slots), 4 and 8 a single slot; only the first
		// matching code is taken per call.
		if (Input.isPressed(1)) {
			cursor -= scroll[4];
			Input.clear();
		} else if (Input.isPressed(2)) {
			cursor += scroll[4];
			Input.clear();
		} else if (Input.isPressed(4)) {
			cursor--;
			Input.clear();
		} else if (Input.isPressed(8)) {
			cursor++;
			Input.clear();
		}
		// Leaving the window upward scrolls it up a row unless the cursor would go negative, which
		// cancels the move; leaving it downward scrolls it down unless past the last slot.
		// Example: 60 slots, 12 visible, step 4: cursor 11 on code 2 becomes 15 and the window
		// starts at 4. Slots past the real item count are reachable, so callers check the index
		// against their lists.
		if (cursor < scroll[5]) {
			if (cursor < 0) {
				cursor = scroll[0];
			} else {
				scroll[5] -= scroll[4];
			}
		} else if (cursor > scroll[5] + scroll[2] - 1) {
			if (cursor > scroll[1] - 1) {
				cursor = scroll[0];
			} else {
				scroll[5] += scroll[4];
			}
		}
		scroll[0] = cursor;
		if (Input.isPressed(20608)) {
			action = -1;
			Input.clear();
		} else if (Input.isPressed(40960)) {
			action = -2;
			Input.clear();
		}
		return action;
	}

	public static void loadUiData() {
		// Empties the state stack before reading, so no state survives a reload.
		currentState = -1;
		previousState = -1;
		for (int i = stateStack.length - 1; i >= 0; i--) {
			stateStack[i] = -1;
		}
		String fileName = "uidata_n73.bin";
		try {
			DataInputStream in;
			// Layout of uidata: a count of sub-image rows, each a length followed by that many
			// shorts; then frames, parts and layers, each level prefixed by its count and each
			// layer by its number of shorts.
			imageData = new short[(in = Util.openResource(fileName)).readShort()][];
			for (int i = 0; i < imageData.length; i++) {
				imageData[i] = new short[in.readShort()];
				for (int j = 0; j < imageData[i].length; j++) {
					imageData[i][j] = in.readShort();
				}
			}
			short[][][][] frames;
			frameData = frames = new short[in.readShort()][][][];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = new short[in.readShort()][][];
				for (int j = 0; j < frames[i].length; j++) {
					frames[i][j] = new short[in.readShort()][];
					for (int k = 0; k < frames[i][j].length; k++) {
						frames[i][j][k] = new short[in.readShort()];
						for (int m = 0; m < frames[i][j][k].length; m++) {
							frames[i][j][k][m] = in.readShort();
						}
					}
				}
			}
			in.close();
			DataInputStream in2;
			// Only the pack's first short, its image count, is read here to size images; the
			// images themselves load on demand.
			images = new Image[(in2 = Util.openResource("ui_Res.bin")).readShort()];
			in2.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("readDataInfo()");
		}
		frameRegionCache = new Hashtable();
		Hashtable subInfo = new Hashtable();
		for (int i = 0; i < imageData.length; i++) {
			// Layout-only entries, whose first value is negative, are collected by id.
			if (imageData[i][0] < 0) {
				subInfo.put(String.valueOf(i), imageData[i]);
			}
		}
		if (subInfo.size() != 0) {
			for (int i = 0; i < frameData.length; i++) {
				for (int j = 0; j < frameData[i].length; j++) {
					for (int k = 0; k < frameData[i][j].length; k++) {
						Vector v = new Vector();
						int num;
						// A layer's triple count is at least 1, so index 0 of every layer is
						// checked.
						if ((num = frameData[i][j][k].length / 3) == 0) {
							num = 1;
						}
						for (int m = 0; m < num; m++) {
							String subKey = String.valueOf(frameData[i][j][k][m * 3]);
							if (subInfo.containsKey(subKey)) {
								short[] sr;
								short mainImgID = (sr = (short[]) subInfo.get(subKey))[0];
								short imgW = sr[4];
								short imgH = sr[5];
								short offX = frameData[i][j][k][m * 3 + 1];
								short offY = frameData[i][j][k][m * 3 + 2];
								// Stores the rect the sub-image would cover when its frame is
								// drawn at the screen centre. Example: offset (-50, 30) and size
								// 40 by 20 give x -50 - 20 + 120 = 50 and y 30 - 10 + 160 = 180.
								v.addElement(new int[] { mainImgID, offX - (imgW >> 1) + 120, offY - (imgH >> 1) + 160, imgW, imgH });
							}
						}
						if (v.size() != 0) {
							int[][] rs = new int[v.size()][5];
							int m = 0;
							for (int n = 0; n < rs.length; n++) {
								rs[n] = (int[]) v.elementAt(m);
								m++;
							}
							// Example: frame 1, part 2, layer 0 is stored under "66048", the key
							// pushState(103) asks for.
							frameRegionCache.put(String.valueOf(i << 16 | j << 8 | k), rs);
						}
					}
				}
			}
		}
	}

	public static void loadPicData(String path) {
		try {
			DataInputStream in;
			// Replaces the whole images array, dropping anything loaded before; each entry is an
			// id, a byte length and that many bytes of encoded image data, and failures are only
			// printed.
			images = new Image[(in = Util.openResource(path)).readShort()];
			short imgCount = in.readShort();
			for (int i = 0; i < imgCount; i++) {
				short imgID = in.readShort();
				byte[] imgRaw = new byte[in.readInt()];
				in.readFully(imgRaw);
				images[imgID] = Image.createImage(imgRaw, 0, imgRaw.length);
			}
			in.close();
		} catch (Exception e) {
			System.out.println("readPicInfo()");
		}
	}

	public static void loadFrameImages(int onlyFrameID, int partID, int layerID) {
		// -1 at any level means every index at that level. Files of drawn sub-images not yet
		// loaded are collected, duplicates included, then loaded in one pass over ui_Res.bin.
		Vector needLoad = new Vector();
		for (int i = 0; i < frameData.length; i++) {
			if (i == onlyFrameID || onlyFrameID == -1) {
				short[][][] parts = frameData[i];
				for (int j = 0; j < parts.length; j++) {
					if (j == partID || partID == -1) {
						short[][] layers = parts[j];
						for (int k = 0; k < layers.length; k++) {
							if (k == layerID || layerID == -1) {
								short[] dat = layers[k];
								for (int m = 0; m < dat.length; m += 3) {
									short id = dat[m];
									short fileIndex;
									if ((fileIndex = imageData[id][0]) >= 0 && images[fileIndex] == null) {
										needLoad.addElement(new int[] { fileIndex });
									}
								}
							}
						}
					}
				}
			}
		}
		int[] imgIds = new int[needLoad.size()];
		for (int i = 0; i < imgIds.length; i++) {
			imgIds[i] = ((int[]) needLoad.elementAt(i))[0];
		}
		loadImageFile("ui_Res.bin", imgIds);
	}

	private static void loadImageFile(String path, int[] imgIDs) {
		try {
			DataInputStream in;
			(in = Util.openResource(path)).readShort();
			short imgCount = in.readShort();
			for (int i = 0; i < imgCount; i++) {
				short imgID = in.readShort();
				int imgLen = in.readInt();
				int wanted = 0;
				if (imgIDs != null) {
					for (int j = 0; j < imgIDs.length; j++) {
						if (imgIDs[j] == imgID) {
							wanted = 1;
							break;
						}
					}
				} else {
					wanted = 1;
				}
				// Unwanted or already loaded entries are skipped by their length so the stream
				// stays aligned on the next entry header; an exception ends the pass silently,
				// leaving later entries unloaded.
				if (wanted != 0 && images[imgID] == null) {
					byte[] imgRaw = new byte[imgLen];
					in.readFully(imgRaw);
					images[imgID] = Image.createImage(imgRaw, 0, imgRaw.length);
				} else {
					in.skipBytes(imgLen);
				}
			}
			in.close();
		} catch (Exception e) {
		}
	}

	public static void unloadFrameImages(int onlyFrameID, int partID, int layerID) {
		for (int i = 0; i < frameData.length; i++) {
			if (i == onlyFrameID || onlyFrameID == -1) {
				short[][][] parts = frameData[i];
				for (int j = 0; j < parts.length; j++) {
					if (j == partID || partID == -1) {
						short[][] layers = parts[j];
						for (int k = 0; k < layers.length; k++) {
							if (k == layerID || layerID == -1) {
								short[] dat = layers[k];
								for (int m = 0; m < dat.length; m += 3) {
									short id = dat[m];
									short fileIndex;
									// Clears the slot even when other frames also use the image;
									// those frames need loadFrameImages again before they are
									// drawn.
									if ((fileIndex = imageData[id][0]) >= 0 && images[fileIndex] != null) {
										images[fileIndex] = null;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public static int[][] getFrameRects(int frameKey) {
		// Returns the cached array itself, so changes to it persist, or null when the key has no
		// layout-only entries.
		return (int[][]) frameRegionCache.get(String.valueOf(frameKey));
	}

	public static void drawFrame(Graphics g, int frameKey, int dx, int dy) {
		// Keys pack frame, part and layer into bits 16, 8 and 0: 65543 is frame 1, part 0, layer
		// 7.
		int mainIndex = frameKey >> 16 & 255;
		int subIndex = frameKey >> 8 & 255;
		int frameID = frameKey & 255;
		short[] dat = frameData[mainIndex][subIndex][frameID];
		int end = dat.length;
		int m = 0;
		while (m < end) {
			short id = dat[m++];
			short[] subImgID;
			// Layout-only entries carry no image and are skipped together with their two offsets.
			if ((subImgID = imageData[id])[0] < 0) {
				m++;
				m++;
				continue;
			}
			int anchor;
			if (subImgID.length > 5) {
				anchor = subImgID[5];
			} else {
				anchor = 0;
			}
			short offX = dat[m++];
			short offY = dat[m++];
			if (images[subImgID[0]] == null) {
				System.out.println("UI image=null! subImgID=" + id);
				System.out.println("\tid=" + mainIndex + "  state=" + subIndex + "  frameID=" + frameID);
			}
			// Each sub-image is centred on (dx + offX, dy + offY) by subtracting half its size; a
			// missing image is reported but still passed on.
			GameEngine.drawImageRegion(g, images[subImgID[0]], subImgID[1], subImgID[2], subImgID[3], subImgID[4], dx + offX - (subImgID[3] >> 1), dy + offY - (subImgID[4] >> 1), 20, anchor);
		}
	}

	private static void drawFrameAtPoint(Graphics g, int frameKey, int x, int y) {
		// A zero-size rect makes drawFrameInRect centre the frame exactly on (x, y).
		scratchRect[1] = x;
		scratchRect[2] = y;
		scratchRect[3] = 0;
		scratchRect[4] = 0;
		drawFrameInRect(g, frameKey, scratchRect);
	}

	public static void drawFrameInRect(Graphics g, int frameKey, int[] rect) {
		// Centres the frame on the rect, using integer halves of its size.
		drawFrame(g, frameKey, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1));
	}

	public static void drawFullFrame(Graphics g, int frameKey) {
		drawFrameInRect(g, frameKey, fullScreenRect);
	}

	private static int[] computeAnchorPoint(int[] rect, int anchor) {
		int[] p = new int[2];
		// Anchors are sums of the MIDP Graphics constants (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8,
		// TOP 16, BOTTOM 32, BASELINE 64): 3 is the centre, 20 the top-left, 40 the bottom-right,
		// and 65 the centre moved down by FontInfo.baselineOffset; any other value gives (0, 0).
		switch (anchor) {
			case 3:
				p[0] = rect[1] + (rect[3] >> 1);
				p[1] = rect[2] + (rect[4] >> 1);
				break;
			case 6:
				p[0] = rect[1];
				p[1] = rect[2] + (rect[4] >> 1);
				break;
			case 10:
				p[0] = rect[1] + rect[3];
				p[1] = rect[2] + (rect[4] >> 1);
				break;
			case 17:
				p[0] = rect[1] + (rect[3] >> 1);
				p[1] = rect[2];
				break;
			case 20:
				p[0] = rect[1];
				p[1] = rect[2];
				break;
			case 24:
				p[0] = rect[1] + rect[3];
				p[1] = rect[2];
				break;
			case 33:
				p[0] = rect[1] + (rect[3] >> 1);
				p[1] = rect[2] + rect[4];
				break;
			case 36:
				p[0] = rect[1];
				p[1] = rect[2] + rect[4];
				break;
			case 40:
				p[0] = rect[1] + rect[3];
				p[1] = rect[2] + rect[4];
				break;
			case 65:
				p[0] = rect[1] + (rect[3] >> 1);
				p[1] = rect[2] + (rect[4] >> 1) + FontInfo.baselineOffset;
		}
		return p;
	}

	private static void drawTextAnchored(Graphics graphics, String text, int[] rect, int anchor) {
		// Null text draws nothing; the current colour is passed through.
		if (text != null) {
			int[] p = computeAnchorPoint(rect, anchor);
			int c = graphics.getColor();
			TextRenderer.drawString(graphics, text, p[0], p[1], anchor, c);
		}
	}

	// '&' breaks a line, '$' starts red text; returns the height drawn
	private static int drawWrappedText(Graphics graphics, String text, int offsetY, int x, int y, int maxWidth, int clipHeight, int anchor) {
		String line = null;
		int lineWidth = 0;
		int drawX = x;
		int drawY = y;
		int clipBottom = 0;
		int startIndex = 0;
		int highlighted = 0;
		for (int i = 0; i < text.length(); i++) {
			char c;
			// Widths are estimated, not measured: characters below 0x7F count half of
			// TextMetrics.charWidth and all others the full width.
			lineWidth += (c = text.charAt(i)) < '\u007f' ? (byte) (TextMetrics.charWidth >> 1) : TextMetrics.charWidth;
			if (text.charAt(i) == '$') {
				// '$' also ends the current line at that point, and highlighted stays set for the
				// rest of the call.
				line = text.substring(startIndex, i - 1 + 1);
				startIndex = i + 1;
				lineWidth = 0;
				highlighted = 1;
			}
			if (text.charAt(i) == '&') {
				line = text.substring(startIndex, i - 1 + 1);
				startIndex = i + 1;
				lineWidth = 0;
			} else if (lineWidth > maxWidth) {
				i--;
				line = text.substring(startIndex, i + 1);
				lineWidth = 0;
				startIndex = i + 1;
			} else if (i == text.length() - 1) {
				line = text.substring(startIndex, i + 1);
				lineWidth = 0;
			}
			if (line != null) {
				// Each line is clipped to the box, so lines scrolled outside it are hidden.
				Util.saveClip(graphics);
				graphics.setClip(x, y, maxWidth, clipHeight);
				int originalColor = graphics.getColor();
				if (highlighted != 0) {
					graphics.setColor(16711680);
				}
				// Anchor 17 centres each line in maxWidth and falls through to draw it; anchors
				// other than 17 and 20 advance the line without drawing.
				switch (anchor) {
					case 17:
						drawX = x + maxWidth / 2;
					case 20:
						TextRenderer.drawString(graphics, line, drawX, drawY + offsetY, anchor, originalColor);
						break;
				}
				// Lines advance a fixed 13 px, so the returned height is 13 per line: three lines
				// give 39.
				drawY += 13;
				clipBottom = drawY;
				line = null;
				Util.restoreClip(graphics);
			}
		}
		return clipBottom - y;
	}

	public static int drawWrappedTextIn(Graphics g, String text, int offset, int[] rect, int anchor) {
		return drawWrappedText(g, text, offset, rect[1], rect[2], rect[3], rect[4], anchor);
	}

	public static void setPlayer(Player player) {
		activePlayer = player;
	}

	public static void updateCurrentState() {
		// The outer label lets nested switches in the item tab leave the whole state switch; break
		// and return act alike here since nothing follows the switch.
		outer:
		switch (currentState) {
			case 0:
				// Counted each frame while the title is up; drawCurrentState ends the intro delay
				// once it passes 3.
				introTimer++;
				if (showAbout) {
					if (Input.isPressed(40960)) {
						Input.clear();
						showAbout = false;
					}
					break;
				}
				// On the title, confirmExit marks the page drawHelpScreen's text is shown on; only
				// 40960 closes it, and the page then restarts 20 px below the box top.
				if (confirmExit) {
					if (Input.isPressed(40960)) {
						Input.clear();
						confirmExit = false;
						creditsOffset = 20;
					}
					break;
				}
				GameEngine.updateTitle();
				// The menu takes input only after the intro delay and transition are over; each
				// overlay below consumes the frame until it is closed.
				if (!introActive && !introStarting) {
					if (showNoSaveMsg) {
						if (Input.isPressed(40960)) {
							showNoSaveMsg = false;
						}
						break;
					}
					if (showDeleteConfirm) {
						// Writes a blank save by raising blankSave around writeRecord, then leaves
						// the title state and starts a new game.
						if (Input.isPressed(20608)) {
							showDeleteConfirm = false;
							GameEngine.blankSave = true;
							GameEngine.writeRecord("RMS_GAME_DREAM", 2);
							GameEngine.blankSave = false;
							popState();
							GameEngine.startNewGame(0);
						}
						if (Input.isPressed(40960)) {
							showDeleteConfirm = false;
						}
						break;
					}
					if (showExitConfirm) {
						// The first 20608 only raises promoShown, which makes the draw code show
						// PromoScreen; once it is shown, 20608 opens it and 40960 stops
						// GameEngine.running, while before that 40960 just closes the prompt.
						if (Input.isPressed(20608)) {
							Input.clear();
							if (GameEngine.promoShown) {
								PromoScreen.open(true);
							} else {
								GameEngine.promoShown = true;
							}
						} else if (Input.isPressed(40960)) {
							Input.clear();
							if (GameEngine.promoShown) {
								GameEngine.running = false;
							} else {
								showExitConfirm = false;
							}
						}
						break;
					}
					int result;
					switch ((result = handleMenuNavigation(menuCursor))) {
						case -1:
							switch (menuCursor[0]) {
								// When getSaveStatus()[1] is true and blankSave is false, a new
								// game first asks to delete the save; otherwise the title is
								// popped and a new game starts at once.
								case 0:
									if (GameEngine.getSaveStatus()[1]) {
										if (!GameEngine.blankSave) {
											// messageShown is cleared because the title's own
											// flags decide when drawMessage runs; the text stays
											// in the message fields.
											showMessage("\u662f\u5426\u5220\u9664\u5b58\u6863", "\u786e\u5b9a", "\u8fd4\u56de");
											messageShown = false;
											showDeleteConfirm = true;
										} else {
											popState();
											GameEngine.startNewGame(0);
										}
									} else {
										popState();
										GameEngine.startNewGame(0);
									}
									break;
								case 1:
									// Loads the record only when one exists and is not blank, then
									// leaves the title and resumes with music track 8.
									if (GameEngine.getSaveStatus()[1]) {
										if (!GameEngine.blankSave) {
											GameEngine.loadRecord("RMS_GAME_DREAM", 1);
											popState();
											Sound.setTrack(8);
											GameEngine.resumeGame();
										} else {
											showMessage("\u6ca1\u6709\u6709\u6548\u7684\u5b58\u6863", null, "\u8fd4\u56de");
											messageShown = false;
											showNoSaveMsg = true;
										}
									} else {
										showMessage("\u6ca1\u6709\u6709\u6548\u7684\u5b58\u6863", null, "\u8fd4\u56de");
										messageShown = false;
										showNoSaveMsg = true;
									}
									break;
								case 2:
									PromoScreen.open(true);
									break;
								case 3:
									confirmExit = true;
									break;
								case 4:
									showAbout = true;
									break;
								case 5:
									// The assignment flips soundOn inside the test: turning it off
									// disables sound, turning it on re-enables sound and restarts
									// track 8.
									if (!(GameEngine.soundOn = !GameEngine.soundOn)) {
										Sound.disable();
									} else {
										Sound.enable();
										GameEngine.musicId = 8;
										GameEngine.playMusic(8, -1);
									}
									break;
								case 6:
									showExitConfirm = true;
									break;
							}
							break;
					}
				}
				return;
			case 1:
				return;
			case 3:
				return;
			case 100: {
				int result;
				// -2 closes the chooser and returns to game state 4 with music resumed; -1
				// replaces the chooser with tab state 102 + cursor, so the chooser is off the
				// stack while a tab is open.
				switch ((result = handleMenuNavigation(gameMenuCursor2))) {
					case -2:
						Input.clear();
						popState();
						if (GameEngine.soundOn && GameEngine.musicId != -1) {
							GameEngine.resumeMusic(GameEngine.musicId);
						}
						GameEngine.menuClosed = true;
						if (GameEngine.resumeFlag) {
							GameEngine.setGameState((byte) 4);
							GameEngine.resumeFlag = true;
						} else {
							GameEngine.setGameState((byte) 4);
						}
						break;
					case -1:
						Input.clear();
						popState();
						switch (gameMenuCursor2[0]) {
							case 0:
								pushState(102);
								break;
							case 1:
								pushState(103);
								break;
							case 2:
								pushState(104);
								break;
							case 3:
								pushState(105);
								break;
							case 4:
								pushState(106);
								break;
						}
						break;
				}
				return;
			}
			case 102: {
				// partyPickerActive means the tab row has focus: code 8 swaps to the equipment tab
				// by popping this state before pushing 103, 40960 closes the menu and 20608 moves
				// focus to the party portraits.
				if (partyPickerActive) {
					if (Input.isPressed(8)) {
						Input.clear();
						popState();
						setCursorFromRect(menuRects[1], 0, false);
						pushState(103);
					}
					if (Input.isPressed(40960)) {
						Input.clear();
						popState();
						GameEngine.menuClosed = true;
						if (GameEngine.resumeFlag) {
							GameEngine.setGameState((byte) 4);
							GameEngine.resumeFlag = true;
						} else {
							GameEngine.setGameState((byte) 4);
						}
					}
					if (Input.isPressed(20608)) {
						Input.clear();
						partyPickerActive = false;
						setCursorFromRect(rectTable[5], 0, false);
					}
					break;
				}
				// Focus is on the party: activePlayer follows the cursor every frame so
				// drawPartyStatus shows that member, and the marker sits on portrait rect 5 +
				// index of layout 65536, set by pushState(102).
				int result = handleMenuNavigation(partyCursor);
				Player pl;
				activePlayer = pl = (Player) GameEngine.getActor(GameEngine.partyIds[partyCursor[0]]);
				switch (partyCursor[0]) {
					case 0:
						setCursorFromRect(rectTable[5], 0, false);
						break;
					case 1:
						setCursorFromRect(rectTable[6], 0, false);
						break;
					case 2:
						setCursorFromRect(rectTable[7], 0, false);
						break;
				}
				switch (result) {
					case -2:
						Input.clear();
						setCursorFromRect(menuRects[0], 0, false);
						partyPickerActive = true;
						break;
				}
				return;
			}
			case 103:
				updateItemMenu();
				return;
			case 104:
				// In this tab shopMode means the tab row has focus: codes 4 and 8 move to the
				// neighbouring tabs 103 and 105, 40960 closes the menu and 20608 hands focus to
				// the item grid.
				if (shopMode) {
					if (Input.isPressed(4)) {
						Input.clear();
						popState();
						setCursorFromRect(menuRects[1], 0, false);
						pushState(103);
					}
					if (Input.isPressed(8)) {
						Input.clear();
						popState();
						setCursorFromRect(menuRects[3], 0, false);
						pushState(105);
					}
					if (Input.isPressed(40960)) {
						Input.clear();
						popState();
						GameEngine.menuClosed = true;
						if (GameEngine.resumeFlag) {
							GameEngine.setGameState((byte) 4);
							GameEngine.resumeFlag = true;
						} else {
							GameEngine.setGameState((byte) 4);
						}
					}
					if (Input.isPressed(20608)) {
						Input.clear();
						setCursorFromRect(shopRects[0], 0, false);
						highlightActive = true;
						shopMode = false;
						equipEditMode = true;
					}
					break;
				}
				// Overlays are checked in this order and each swallows all input until dismissed,
				// so only the first one set reacts.
				if (messageShown) {
					if (Input.isPressed(20608)) {
						Input.clear();
						messageShown = false;
					}
					break;
				}
				if (levelUpNotify) {
					if (Input.isPressed(20608)) {
						levelUpNotify = false;
						Input.clear();
					}
					break;
				}
				if (showItemDesc) {
					if (Input.isPressed(20608)) {
						Input.clear();
						showItemDesc = false;
					}
					break;
				}
				// Sells one unit for a quarter of the price, using integer division: price 150
				// pays 37.
				if (sellConfirm) {
					if (Input.isPressed(20608)) {
						Input.clear();
						ItemData item = Player.findItem((String) categoryItemLists[categoryIndex].elementAt(listState2[0]));
						short price = item.getPrice();
						if (item.getCategory() == 0) {
							Player.removeEquipment(item, 1);
						} else if (item.getCategory() == 1) {
							Player.removeItem(item, 1);
						}
						GameEngine.heroes[0].addGold(price / 4);
						sellConfirm = false;
						refreshInventory();
					} else if (Input.isPressed(40960)) {
						Input.clear();
						sellConfirm = false;
					}
					break;
				}
				// The target picker acts only on -1; -2 closes it and anything else keeps it open.
				// After acting it always closes and the inventory is rebuilt.
				if (targetPickerActive) {
					ItemData item = Player.findItem((String) categoryItemLists[categoryIndex].elementAt(listState2[0]));
					int result;
					if ((result = handleMenuNavigation(spareCursor)) != -1) {
						if (result == -2) {
							targetPickerActive = false;
						}
						break;
					}
					Player pl = (Player) GameEngine.getActor(GameEngine.partyIds[spareCursor[0]]);
					// Equipment must suit the member's stats[25]; when equip returns false, the
					// message is built from the item's attribute 2.
					if (item.getCategory() == 0) {
						if (item.fitsJob(pl.stats[25])) {
							if (pl.equip(item)) {
								showMessage("\u6210\u529f\u7a7f\u4e0a\u88c5\u5907\uff01", "\u786e\u5b9a", null);
							} else {
								short itemLevel = item.getAttribute(2);
								showMessage("\u7b49\u7ea7\u4e0d\u591f\uff0c" + itemLevel + "\u7b49\u7ea7\u53ef\u7a7f", "\u786e\u5b9a", null);
							}
						} else {
							targetPickerActive = false;
							showMessage("\u804c\u4e1a\u4e0d\u5339\u914d\uff01", "\u786e\u5b9a", null);
						}
					} else if (item.getCategory() == 1 && (item.getType() == 0 || item.getType() == 3)) {
						// Consumables of type 0 or 3 are used on the member; getLevelInfo()[0]
						// rising above the old stats[16] queues a notice through levelUpNotify.
						short oldLevel = pl.stats[16];
						pl.useItem(item, 1);
						if (pl.getLevelInfo()[0] > oldLevel) {
							levelUpNotify = true;
							showMessage(pl.getName() + "\u5347\u81f3" + pl.stats[16] + "\u7ea7", "\u786e\u5b9a", null);
							messageShown = false;
						}
						refreshInventory();
					}
					targetPickerActive = false;
					refreshInventory();
				} else if (itemActionMenu) {
					int result;
					// The chosen action is read from itemActionTypes at the cursor index, so
					// labels and codes must be built in step, as the grid branch below does.
					switch ((result = handleMenuNavigation(itemActionCursor))) {
						case -2:
							itemActionMenu = false;
							break outer;
						case -1: {
							ItemData item = Player.findItem((String) categoryItemLists[categoryIndex].elementAt(listState2[0]));
							switch (itemActionTypes[itemActionCursor[0]]) {
								case 0:
								case 2: {
									targetPickerActive = true;
									itemActionMenu = false;
									Vector actions = new Vector();
									// One identical label per party member; the picker's cursor
									// index doubles as the party index.
									for (int i = 0; i < GameEngine.partySize; i++) {
										actions.addElement("\u4f7f  \u7528");
									}
									spareLabels = new String[actions.size()];
									for (int i = 0; i < actions.size(); i++) {
										spareLabels[i] = (String) actions.elementAt(i);
									}
									resetCursor(spareCursor, spareLabels.length, 1);
									break outer;
								}
								case 1:
									sellConfirm = true;
									showMessage("\u786e\u5b9a\u5356\u51fa\uff1f", "\u662f", "\u5426");
									messageShown = false;
									break;
								case 3: {
									// Removes the item from the first member found wearing it.
									for (int i = 0; i < GameEngine.partySize; i++) {
										Player pl;
										if (isEquippedBy(pl = (Player) GameEngine.getActor(GameEngine.partyIds[i]), item)) {
											pl.unequip(item);
											break;
										}
									}
									itemActionMenu = false;
									break outer;
								}
								case 4:
									break;
								default:
									break outer;
							}
							itemActionMenu = false;
							break outer;
						}
						default:
							break outer;
					}
				} else {
					if (Input.isAnyPressed()) {
						textScrollOffset = 0;
					}
					// Codes 2048 and 1024 cycle through the eight categories with wraparound; the
					// grid cursor keeps its slot.
					if (Input.isPressed(2048)) {
						Input.clear();
						if (++categoryIndex >= categoryItemLists.length) {
							categoryIndex = 0;
						}
						scrollDelay = 10;
						textScrollOffset = 0;
					}
					if (Input.isPressed(1024)) {
						Input.clear();
						if (--categoryIndex < 0) {
							categoryIndex = categoryItemLists.length - 1;
						}
						scrollDelay = 10;
						textScrollOffset = 0;
					}
					if (Input.isPressed(1) || Input.isPressed(2) || Input.isPressed(4) || Input.isPressed(8)) {
						scrollDelay = 10;
						textScrollOffset = 0;
					}
					int result;
					// -2 returns focus to the tab row and rebuilds the grid scroll state; -1 on an
					// occupied cell builds the action list for that item.
					switch ((result = handleScrollInput(listState2))) {
						case -2:
							setCursorFromRect(menuRects[2], 0, false);
							initScrollState(listState2, 60, 3, 4);
							highlightActive = false;
							shopMode = true;
							break;
						case -1:
							if (categoryItemLists[categoryIndex].size() > 0) {
								ItemData item = null;
								if (listState2[0] < categoryItemLists[categoryIndex].size()) {
									item = Player.findItem((String) categoryItemLists[categoryIndex].elementAt(listState2[0]));
								}
								if (item != null && (item.getCategory() == 0 || item.getCategory() == 1)) {
									Vector actions = new Vector();
									Vector actionTypes = new Vector();
									// Unworn equipment offers actions 2, 1 and 4; worn equipment
									// offers 3, labelled with the wearer's title, and 4.
									// isEquippedByAny ensures the search below finds the wearer.
									if (item.getCategory() == 0) {
										if (!isEquippedByAny(item)) {
											actions.addElement("\u7a7f\u4e0a");
											actionTypes.addElement(new Byte((byte) 2));
											actions.addElement("\u5356\u51fa");
											actionTypes.addElement(new Byte((byte) 1));
											actions.addElement("\u8fd4\u56de");
											actionTypes.addElement(new Byte((byte) 4));
										} else {
											Player pl = null;
											int j = 0;
											while (j < GameEngine.partySize) {
												pl = (Player) GameEngine.getActor(GameEngine.partyIds[j]);
												if (isEquippedBy(pl, item)) {
													break;
												}
												j++;
											}
											actions.addElement("\u5378\u4e0b[" + pl.getTitle() + "]");
											actionTypes.addElement(new Byte((byte) 3));
											actions.addElement("\u8fd4\u56de");
											actionTypes.addElement(new Byte((byte) 4));
										}
									} else if (item.getCategory() == 1) {
										// Consumables of type 0 or 3 get actions 0, 1 and 4; type
										// 2 only shows a message and type 4 opens its detail text,
										// so neither builds a menu.
										if (item.getType() != 0 && item.getType() != 3) {
											if (item.getType() == 2) {
												showMessage("\u6218\u6597\u4e2d\u7269\u54c1\uff0c\u5f53\u524d\u65e0\u6cd5\u4f7f\u7528", "\u786e\u5b9a", null);
											} else if (item.getType() == 4) {
												showItemDesc = true;
												itemDescText = item.getDetail();
											}
										} else {
											actions.addElement("\u4f7f\u7528");
											actionTypes.addElement(new Byte((byte) 0));
											actions.addElement("\u5356\u51fa");
											actionTypes.addElement(new Byte((byte) 1));
											actions.addElement("\u8fd4\u56de");
											actionTypes.addElement(new Byte((byte) 4));
										}
									}
									if (actions.size() > 0) {
										itemActionLabels = new String[actions.size()];
										itemActionTypes = new byte[actionTypes.size()];
										for (int i = 0; i < itemActionLabels.length; i++) {
											itemActionLabels[i] = (String) actions.elementAt(i);
											itemActionTypes[i] = (Byte) actionTypes.elementAt(i);
										}
										// The action menu opens only when at least one action was
										// added.
										resetCursor(itemActionCursor, itemActionLabels.length, 1);
										buildOptionRects(itemActionLabels);
										itemActionMenu = true;
									}
								}
							}
							break;
					}
				}
				return;
			case 105: {
				if (messageShown) {
					if (Input.isPressed(20608)) {
						messageShown = false;
					}
					break;
				}
				// skillNavMode is the tab row: codes 4 and 8 move to tabs 104 and 106, 40960
				// closes the menu and 20608 moves focus to the party row.
				if (skillNavMode) {
					if (Input.isPressed(4)) {
						Input.clear();
						popState();
						setCursorFromRect(menuRects[2], 0, false);
						pushState(104);
					}
					if (Input.isPressed(8)) {
						Input.clear();
						popState();
						setCursorFromRect(menuRects[4], 0, false);
						pushState(106);
					}
					if (Input.isPressed(40960)) {
						Input.clear();
						popState();
						GameEngine.menuClosed = true;
						if (GameEngine.resumeFlag) {
							GameEngine.setGameState((byte) 4);
							GameEngine.resumeFlag = true;
						} else {
							GameEngine.setGameState((byte) 4);
						}
					}
					if (Input.isPressed(20608)) {
						Input.clear();
						setCursorFromRect(shopRects[0], 0, false);
						skillNavMode = false;
						equipEditMode = true;
					}
					break;
				}
				// Party row: codes 8 and 4 move without wrapping, and the member under the cursor
				// also selects skillRects and centres the view on that tree's first node.
				if (equipEditMode && partyCursor[1] > 0 && partyCursor[1] > 0) {
					if (Input.isPressed(8)) {
						Input.clear();
						// Example: with 3 members at index 2, code 8 gives 3, which is clamped
						// back to 2.
						partyCursor[0] = (byte) (++partyCursor[0] > partyCursor[1] - 1 ? partyCursor[1] - 1 : (int) partyCursor[0]);
					}
					if (Input.isPressed(4)) {
						Input.clear();
						partyCursor[0] = --partyCursor[0] < 0 ? (byte) 0 : partyCursor[0];
					}
					setCursorFromRect(buttonRects[partyCursor[0]], 0, false);
					Player pl;
					activePlayer = pl = (Player) GameEngine.getActor(GameEngine.partyIds[partyCursor[0]]);
					int[] rect;
					skillCursorX = (rect = (skillRects = skillRectGroups[partyCursor[0]])[0])[1] + rect[3] / 2;
					skillCursorY = rect[2] + rect[4] / 2;
					if (Input.isPressed(20608)) {
						Input.clear();
						setCursorFromRect(rectTable[6], 1, false);
						equipEditMode = false;
						skillSelectMode = true;
					}
					if (Input.isPressed(40960)) {
						Input.clear();
						setCursorFromRect(menuRects[3], 0, false);
						equipEditMode = false;
						skillNavMode = true;
					}
					break;
				}
				if (skillSelectMode) {
					// Moves follow the node's neighbour links in columns 1 to 4 of its skillTree
					// row, one column per direction code; a link of -1 means no neighbour, so the
					// previous node is restored.
					short treeId = activePlayer.info[14];
					if (Input.isPressed(4)) {
						Input.clear();
						textScrollOffset = 0;
						prevSkillIndex = skillIndex;
						skillIndex = GameData.skillTree[treeId][skillIndex][1];
					}
					if (Input.isPressed(1)) {
						Input.clear();
						textScrollOffset = 0;
						prevSkillIndex = skillIndex;
						skillIndex = GameData.skillTree[treeId][skillIndex][2];
					}
					if (Input.isPressed(8)) {
						Input.clear();
						textScrollOffset = 0;
						prevSkillIndex = skillIndex;
						skillIndex = GameData.skillTree[treeId][skillIndex][3];
					}
					if (Input.isPressed(2)) {
						Input.clear();
						textScrollOffset = 0;
						prevSkillIndex = skillIndex;
						skillIndex = GameData.skillTree[treeId][skillIndex][4];
					}
					if (skillIndex == -1) {
						skillIndex = prevSkillIndex;
					}
					int result;
					if (Input.isPressed(20608)) {
						Input.clear();
						textScrollOffset = 0;
						result = -1;
					} else if (Input.isPressed(40960)) {
						Input.clear();
						textScrollOffset = 0;
						result = -2;
					} else {
						result = 0;
					}
					switch (result) {
						case -2:
							setCursorFromRect(rectTable[0], 0, false);
							skillIndex = 0;
							skillSelectMode = false;
							equipEditMode = true;
							break;
						case -1: {
							// Upgrades the node's skill: column [8] is its position in
							// skillVectors, [5] its prerequisite node or -1, and [9] its
							// requirement row.
							byte id = partyCursor[0];
							Vector v = skillVectors[id];
							short skillPos = GameData.skillTree[id][skillIndex][8];
							short prereqNode = GameData.skillTree[id][skillIndex][5];
							ItemData skillItem;
							if (prereqNode != -1) {
								short prereqPos = GameData.skillTree[id][prereqNode][8];
								ItemData prereqSkill = activePlayer.skills[Integer.parseInt((String) v.elementAt(prereqPos))];
								ItemData skill = activePlayer.skills[Integer.parseInt((String) v.elementAt(skillPos))];
								skillItem = skill;
								if (skill.getCount() < 5) {
									short requirementRow = GameData.skillTree[id][skillIndex][9];
									int prereqLevel = prereqSkill.getCount();
									int skillLevel = skill.getCount();
									// The prerequisite's level must reach the requirement for the
									// next level: a skill at level 2 checks column 3 of its
									// requirement row.
									short requiredLevel = GameData.skillRequirements[id][requirementRow][skillLevel + 1];
									if (prereqLevel >= requiredLevel) {
										if (skillLevel < 5) {
											// The point is spent first and refunded if the balance
											// went negative, so a member with 0 points keeps both
											// the level and the point count.
											skill.values[2]++;
											GameEngine.skillPoints[id]--;
											if (GameEngine.skillPoints[id] < 0) {
												GameEngine.skillPoints[id] = 0;
												skill.values[2]--;
												showMessage("\u6ca1\u6709\u8db3\u591f\u7684\u6280\u80fd\u70b9\uff01", "\u786e\u5b9a", null);
											} else {
												skillLevelChanged = true;
												// Kind 1 skills apply their stat bonus on every
												// level gained.
												if (skill.getKind() == 1) {
													applySkillBonus(skill, id);
												}
												showMessage("\u6280\u80fd\u5df2\u5347\u81f3" + skill.getCount() + "\u7ea7\uff01", "\u786e\u5b9a", null);
											}
										} else {
											showMessage("\u6280\u80fd\u5df2\u5230\u6700\u9ad8\u7ea7!", "\u786e\u5b9a", null);
										}
									} else {
										String prereqName;
										if (prereqSkill.values[5] == 1) {
											prereqName = prereqSkill.getSkillName(id);
										} else {
											prereqName = prereqSkill.getName();
										}
										showMessage("\u9700\u8981" + prereqName + "\u8fbe\u5230" + requiredLevel + "\u7ea7\uff01", "\u786e\u5b9a", null);
									}
								}
							} else if ((skillItem = activePlayer.skills[Integer.parseInt((String) v.elementAt(skillPos))]).getCount() < 5) {
								skillItem.values[2]++;
								GameEngine.skillPoints[id]--;
								if (GameEngine.skillPoints[id] < 0) {
									GameEngine.skillPoints[id] = 0;
									skillItem.values[2]--;
									showMessage("\u6ca1\u6709\u8db3\u591f\u7684\u6280\u80fd\u70b9\uff01", "\u786e\u5b9a", null);
									break;
								}
								skillLevelChanged = true;
								if (skillItem.getKind() == 1) {
									applySkillBonus(skillItem, id);
								}
								showMessage("\u6280\u80fd\u5df2\u5347\u81f3" + skillItem.getCount() + "\u7ea7\uff01", "\u786e\u5b9a", null);
							} else {
								showMessage("\u6280\u80fd\u5df2\u5230\u6700\u9ad8\u7ea7!", "\u786e\u5b9a", null);
							}
							// After a level change the skill's values[1] is reloaded from the
							// level table for its new level; level 3 reads column 2.
							if (skillLevelChanged) {
								short[][] table = ItemData.levelTable[id];
								skillItem.values[1] = table[skillPos][skillItem.getCount() - 1];
								skillLevelChanged = false;
							}
							break;
						}
					}
				}
				int[] rect;
				// Reached from tree navigation, and each frame keeps the view centred on the
				// current node.
				skillCursorX = (rect = (skillRects = skillRectGroups[partyCursor[0]])[skillIndex])[1] + rect[3] / 2;
				skillCursorY = rect[2] + rect[4] / 2;
				return;
			}
			case 106: {
				// questTabFocused is the tab row; key 20608 moves focus into the quest list.
				if (questTabFocused) {
					if (Input.isPressed(4)) {
						Input.clear();
						popState();
						setCursorFromRect(menuRects[3], 0, false);
						pushState(105);
					}
					if (Input.isPressed(40960)) {
						Input.clear();
						popState();
						GameEngine.menuClosed = true;
						if (GameEngine.resumeFlag) {
							GameEngine.setGameState((byte) 4);
							GameEngine.resumeFlag = true;
						} else {
							GameEngine.setGameState((byte) 4);
						}
					}
					if (Input.isPressed(20608)) {
						Input.clear();
						listFocusedFlag = true;
						setCursorFromRect(questRects[0], 0, false);
						questTabFocused = false;
					}
					break;
				}
				int result;
				// The quest list uses the pager: -2 gives focus back to the tab row and -1 does
				// nothing.
				switch ((result = handlePagerInput(questCursor))) {
					case -2:
						setCursorFromRect(menuRects[4], 0, false);
						listFocusedFlag = false;
						questTabFocused = true;
						break;
				}
				return;
			}
			case 107:
				updateShop();
				return;
			case 108: {
				if (messageShown) {
					if (Input.isPressed(20608)) {
						Input.clear();
						messageShown = false;
					}
					break;
				}
				// confirmExit here shows the drawHelpScreen page; closing it with 40960 also turns
				// the marker back on.
				if (confirmExit) {
					if (Input.isPressed(40960)) {
						Input.clear();
						confirmExit = false;
						running = true;
					}
					break;
				}
				if (confirmReturn) {
					// Returning to the title pops the system menu, clears gameStarted and switches
					// to game state 2.
					if (Input.isPressed(20608)) {
						Input.clear();
						popState();
						gameStarted = false;
						GameEngine.setGameState((byte) 2);
						confirmReturn = false;
					} else if (Input.isPressed(40960)) {
						confirmReturn = false;
					}
					break;
				}
				int result = handleMenuNavigation(systemCursor);
				// The marker follows the highlighted row, rect cursor + 1 of layout 67584.
				setCursorFromRect(rectTable[systemCursor[0] + 1], 0, false);
				switch (result) {
					case -2:
						popState();
						if (GameEngine.soundOn && GameEngine.musicId != -1) {
							GameEngine.resumeMusic(GameEngine.musicId);
						}
						GameEngine.menuClosed = true;
						GameEngine.setGameState((byte) 4);
						break;
					case -1:
						switch (systemCursor[0]) {
							case 0:
								popState();
								if (GameEngine.resumeFlag) {
									GameEngine.setGameState((byte) 4);
									GameEngine.resumeFlag = true;
								} else {
									GameEngine.setGameState((byte) 4);
								}
								break;
							case 1:
								// Saving needs openRecord to succeed; blankSave is cleared before
								// writeRecord, unlike the title's delete path, which raises it.
								if (GameEngine.openRecord("RMS_GAME_DREAM", 1)) {
									GameEngine.blankSave = false;
									GameEngine.writeRecord("RMS_GAME_DREAM", 2);
									showMessage("\u4fdd\u5b58\u6210\u529f", "\u786e\u5b9a", null);
								} else {
									showMessage("\u4fdd\u5b58\u5931\u8d25", "\u786e\u5b9a", null);
								}
								break;
							case 2:
								if (!(GameEngine.soundOn = !GameEngine.soundOn)) {
									Sound.disable();
								} else {
									Sound.enable();
								}
								Sound.play(10, 1, false);
								break;
							case 3:
								confirmExit = true;
								// Hides the marker while the drawHelpScreen page is on screen.
								running = false;
								break;
							case 4:
								confirmReturn = true;
								break;
						}
						break;
				}
				return;
			}
			case 120: {
				int result;
				// Entries 0, 3 and 4 hand Battle.attackAction, defendAction or fleeAction back
				// through pendingAction and pop the menu; entries 1 and 2 clear
				// Battle.commandPending and replace the menu with state 121 or 122.
				switch ((result = handleMenuNavigation(battleCursor))) {
					case -1:
						switch (battleCursor[0]) {
							case 0:
								pendingAction = Battle.attackAction;
								popState();
								break;
							case 1:
								Battle.commandPending = false;
								popState();
								pushState(121);
								break;
							case 2:
								Battle.commandPending = false;
								popState();
								pushState(122);
								break;
							case 3:
								pendingAction = Battle.defendAction;
								popState();
								break;
							case 4:
								pendingAction = Battle.fleeAction;
								popState();
								break;
						}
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
				updateMerchant();
				break;
		}
	}

	public static void drawCurrentState(Graphics g) {
		// Every state on the stack is drawn, bottom first, so a state stays visible under whatever
		// was pushed over it; the marker trail goes on top of all of them.
		for (int i = 0; i <= stackDepth; i++) {
			Graphics g2 = g;
			int stateID = stateStack[i];
			switch (stateID) {
				case 0: {
					if (GameEngine.promoShown) {
						PromoScreen.draw(g2, 240, 320);
					} else if (showAbout) {
						g2.setColor(0);
						g2.fillRect(0, 0, 240, 320);
						g2.setColor(16777215);
						// Scrolls 3 px per drawn frame, lowering creditsOffset before drawing;
						// once the text is wholly above the box top the offset jumps to 280 so the
						// text re-enters from the bottom.
						int textHeight = drawWrappedTextIn(g2, "\u6e38\u620f\u540d\u79f0\uff1a&\u5251\u821e\u795e\u5b97\u4e91\u795e\u4f20& &\u6e38\u620f\u53d1\u884c\u5546\uff1a\u793a\u4f8b\u51fa\u7248\u793e&\u6e38\u620f\u63d0\u4f9b\u5546\uff1a\u6837\u672c\u5de5\u4f5c\u5ba4&\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000&\u5ba2\u670d\u4fe1\u7bb1\uff1asupport@publisher.example&", creditsOffset -= 3, scrollLimits, 17);
						if (-creditsOffset > textHeight) {
							creditsOffset = scrollLimits[4];
						}
						g2.setColor(16777215);
						g2.drawString("\u8fd4\u56de", 240, 320, 40);
					} else if (confirmExit) {
						g2.setColor(0);
						g2.fillRect(0, 0, 240, 320);
						g2.setColor(16777215);
						int textHeight = drawWrappedTextIn(g2, "\u4e3b\u83dc\u5355\u64cd\u4f5c&\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u9009\u9879&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&\u6218\u6597\u83dc\u5355\u64cd\u4f5c&\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u9009\u9879&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&\u6e38\u620f\u64cd\u4f5c&2,4,6,8\u952e\u53ca\u65b9\u5411\u952e\uff1a&\u56db\u65b9\u5411\u79fb\u52a8&5\u952e\u53ca\u4e2d\u95f4\u952e\uff1a\u786e\u8ba4\u548c\u5bf9\u8bdd&\u53f3\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355&\u5de6\u8f6f\u952e\uff1a\u5c5e\u6027\u83dc\u5355&", creditsOffset -= 3, scrollLimits, 20);
						if (-creditsOffset > textHeight) {
							creditsOffset = scrollLimits[4];
						}
						g2.setColor(16777215);
						g2.drawString("\u8fd4\u56de", 240, 320, 40);
					} else {
						g2.setColor(0);
						g2.fillRect(0, 0, 240, 320);
						drawFullFrame(g2, 524288);
						// Intro sequence: a delay counted by introTimer in the update code, then
						// the title transition until both transitionState entries are 0, then the
						// menu.
						if (introStarting) {
							if (introTimer > 3) {
								introTimer = 5;
								introStarting = false;
								introActive = true;
							}
						} else if (introActive) {
							GameEngine.titleAnimation.drawTransition(g2, 0, GameEngine.transitionState, 0, 0);
							if (GameEngine.transitionState[0] == 0 && GameEngine.transitionState[1] == 0) {
								introActive = false;
							}
						} else {
							GameEngine.titleAnimation.drawLoop(g2, 0, 9, 0, 0, false, true);
							drawFullFrame(g2, 524289);
							drawFrame(g2, 524544, 120, 60);
							GameEngine.drawTitleOverlay(g2);
							rectTable = getFrameRects(524288);
							TextRenderer.drawString(g2, "\u786e\u8ba4", 0, 320, 36, 0);
							g2.setColor(16777215);
							currentRect = rectTable[0];
							// Only the selected label is shown, in rect 0 of layout 524288; entry
							// 5 gets a suffix chosen by soundOn and entry 2 a different colour.
							String t = menuLabels[menuCursor[0]];
							if (menuCursor[0] == 5) {
								t = t + (GameEngine.soundOn ? " \u5f00" : " \u5173");
							}
							if (menuCursor[0] == 2) {
								Util.drawOutlinedText(g2, t, currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - FontInfo.lineHeight) / 2, 17, 16711680, 0);
							} else {
								Util.drawOutlinedText(g2, t, currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - FontInfo.lineHeight) / 2, 17, 16777215, 0);
							}
							if (showExitConfirm) {
								fillRectFromArray(g2, FontInfo.dialogRect, 0);
								TextRenderer.drawString(g2, "\u9000\u51fa\u6e38\u620f\u5417\uff1f", 120, 160, 65, 16777215);
								TextRenderer.drawString(g2, "\u786e\u8ba4", 0, 320, 36, 16777215);
								TextRenderer.drawString(g2, "\u8fd4\u56de", 240, 320, 40, 16777215);
							}
							if (showNoSaveMsg) {
								drawMessage(g2);
							}
							if (showDeleteConfirm) {
								drawMessage(g2);
							}
						}
					}
					break;
				}
				case 1:
					drawHelpScreen(g2);
					break;
				case 3: {
					g2.setColor(0);
					g2.fillRect(0, 0, 240, 320);
					g2.setColor(16777215);
					// Same text as the title's about page, but here the offset is lowered after
					// drawing.
					int textHeight = drawWrappedTextIn(g2, "\u6e38\u620f\u540d\u79f0\uff1a&\u5251\u821e\u795e\u5b97\u4e91\u795e\u4f20& &\u6e38\u620f\u53d1\u884c\u5546\uff1a\u793a\u4f8b\u51fa\u7248\u793e&\u6e38\u620f\u63d0\u4f9b\u5546\uff1a\u6837\u672c\u5de5\u4f5c\u5ba4&\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000&\u5ba2\u670d\u4fe1\u7bb1\uff1asupport@publisher.example&", creditsOffset, scrollLimits, 20);
					if (-(creditsOffset -= 3) > textHeight) {
						creditsOffset = scrollLimits[4];
					}
					g2.setColor(16777215);
					g2.drawString("\u8fd4\u56de", 240, 320, 40);
					break;
				}
				case 100: {
					// Draws the tab under the chooser's cursor; rectTable is set first because
					// drawPartyStatus reads it without fetching a layout.
					rectTable = getFrameRects(65536);
					switch (gameMenuCursor2[0]) {
						case 0:
							drawPartyStatus(g2);
							break;
						case 1:
							drawEquipMenu(g2);
							break;
						case 2:
							drawItemMenu(g2);
							break;
						case 3:
							drawSkillMenu(g2);
							break;
						case 4:
							drawQuestList(g2);
							break;
					}
					break;
				}
				case 102:
					drawPartyStatus(g2);
					break;
				case 103:
					drawEquipMenu(g2);
					break;
				case 104:
					drawItemMenu(g2);
					break;
				case 105:
					drawSkillMenu(g2);
					break;
				case 106:
					drawQuestList(g2);
					break;
				case 107: {
					int[][] shopRects = getFrameRects(66816);
					drawFullFrame(g2, 66816);
					currentRect = shopRects[0];
					Util.drawOutlinedText(g2, "\u5546  \u5e97", currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - FontInfo.lineHeight) / 2 + 3, 17, 2658262, 997751);
					currentRect = shopRects[12];
					Util.drawTextInRect(g2, String.valueOf(activePlayer.getGold()), currentRect, false);
					// Nine row rects match the 3 by 3 visible slots of shopListState; the counts
					// and names passed are the icon id and price strings from loadCategoryItems.
					int[][] rows = { shopRects[2], shopRects[3], shopRects[4], shopRects[5], shopRects[6], shopRects[7], shopRects[8], shopRects[9], shopRects[10] };
					drawItemRows(g2, shopListState, rows, shopCounts, shopPrices);
					int page;
					// The scrollbar counts rows: 60 slots over 3 columns give 20 positions, and
					// the cursor's row is the value.
					drawFrameSlot(g2, shopListState[1] / shopListState[4], page = shopListState[0] / shopListState[4], shopRects[11]);
					currentRect = shopRects[1];
					g2.setColor(16777215);
					ItemData ci = null;
					// merchantItems and the shop strings come from the same loop, so a valid slot
					// index picks the matching item.
					if (merchantItems.length > 0 && shopListState[0] < shopCounts.length) {
						ci = merchantItems[shopListState[0]];
					}
					if (ci != null) {
						// The description scrolls only while its offset is within the box height,
						// which holds after every reset since resets set it to 0 or to the box
						// height.
						if (textScrollOffset <= currentRect[4]) {
							int textHeight;
							if ((textHeight = drawWrappedTextIn(g2, ci.getName() + '&' + ci.getDescription(), textScrollOffset, currentRect, 20)) > currentRect[4] && scrollDelay-- < 0) {
								textScrollOffset -= 3;
							}
							if (-textScrollOffset > textHeight) {
								textScrollOffset = currentRect[4];
							}
						} else {
							drawWrappedTextIn(g2, ci.getName() + '&' + ci.getDescription(), 0, currentRect, 20);
						}
						currentRect = shopRects[13];
						Util.drawTextInRect(g2, String.valueOf(ci.getPrice()), currentRect, false);
					} else {
						g2.setColor(16777215);
						drawTextAnchored(g2, "\u7a7a", currentRect, 65);
					}
					if (quantityMode) {
						drawQuantityPanel(g2);
					}
					if (notEnoughMoney) {
						drawDialogAt(g2, "\u91d1\u5e01\u4e0d\u8db3\uff01", "\u786e\u5b9a", null, 120, 160);
					}
					break;
				}
				case 108:
					drawSystemMenu(g2);
					break;
				case 120:
					drawBattleMenu(g2);
					break;
				case 121: {
					drawBattleMenu(g2);
					rectTable = getFrameRects(67328);
					drawFullFrame(g2, 67328);
					// Names use frames 67329 and 67330 and mark the cursor row; costs pass
					// drawGlow false so every row draws as unselected, and with both colours -1
					// the current colour is kept.
					drawSelectableList(g2, battleSkillCursor, battleSkillNames, frameRectsA, 67329, 67330, -1, -1, 0, 16777215, 0, 0, true);
					drawSelectableList(g2, battleSkillCursor, battleSkillCosts, frameRectsB, -1, -1, -1, -1, -1, -1, 0, 1, false);
					currentRect = rectTable[14];
					drawFrameSlot(g2, totalItems(battleSkillCursor), flatIndex(battleSkillCursor), currentRect);
					currentRect = rectTable[1];
					if (totalItems(battleSkillCursor) > 0) {
						g2.setColor(16777215);
						// Describes the skill at the flat cursor index using column 2, inset 2 px
						// on each side of rect 1.
						drawWrappedText(g2, battleSkillRows[flatIndex(battleSkillCursor)][2], 0, currentRect[1] + 2, currentRect[2] + 2, currentRect[3] - 4, currentRect[4] - 4, 20);
					}
					g2.translate(-g2.getTranslateX(), -g2.getTranslateY());
					if (notEnoughMp) {
						drawMessage(g2);
					}
					if (showPrompt2) {
						drawDialog(g2, "\u5f53\u524d\u6ca1\u6709\u53ef\u4ee5\u590d\u6d3b\u7684\u5bf9\u8c61", null, null);
					}
					break;
				}
				case 122: {
					drawBattleMenu(g2);
					rectTable = getFrameRects(67328);
					drawFullFrame(g2, 67328);
					drawSelectableList(g2, battleItemCursor, battleItemNames, frameRectsA, 67329, 67330, -1, -1, 0, 16777215, 0, 0, true);
					drawSelectableList(g2, battleItemCursor, battleItemCounts, frameRectsB, -1, -1, -1, -1, -1, -1, 0, 1, false);
					drawSelectableList(g2, battleItemCursor, battleItemIcons, frameRectsC, 67331, 67332, -1, -1, -1, -1, 0, 2, true);
					currentRect = rectTable[14];
					drawFrameSlot(g2, totalItems(battleItemCursor), flatIndex(battleItemCursor), currentRect);
					g2.translate(-g2.getTranslateX(), -g2.getTranslateY());
					// Only the description is shifted by slideX, so it slides in from the right as
					// the update code lowers slideX from 240 to 0.
					g2.translate(slideX, 0);
					currentRect = rectTable[1];
					if (totalItems(battleItemCursor) > 0) {
						g2.setColor(16777215);
						drawWrappedText(g2, battleItemRows[flatIndex(battleItemCursor)][2], 0, currentRect[1] + 2, currentRect[2] + 2, currentRect[3] - 4, currentRect[4] - 4, 20);
					}
					g2.translate(-g2.getTranslateX(), -g2.getTranslateY());
					if (showPrompt2) {
						drawDialog(g2, "\u5f53\u524d\u6ca1\u6709\u53ef\u590d\u6d3b\u7684\u5bf9\u8c61", "\u786e\u5b9a", null);
					}
					break;
				}
				case 123: {
					drawPartyStats(g2);
					int[][] merchantRects = getFrameRects(131330);
					drawPanel(g2, merchantRects[0], 1319269, new int[] { 604242, 10878975, 4414433 }, false, true, false, true, 0);
					int[][] rowRects = { merchantRects[1], merchantRects[2], merchantRects[3], merchantRects[4] };
					System.out.println("\u5546\u5e97\u7684\u5217\u8868\u8fd8\u6ca1\u6709\u5b9e\u73b0\uff01");
					int[] slideRect = merchantRects[5];
					// The slide rect shows frame 1280 on the last row and 1281 elsewhere.
					if (flatIndex(merchantCursor) == merchantRows.length - 1) {
						drawFrameInRect(g2, 1280, slideRect);
					} else {
						drawFrameInRect(g2, 1281, slideRect);
					}
					int[] previewRect = merchantRects[6];
					if (merchantRows.length > 0) {
						String info = merchantRows[flatIndex(merchantCursor)][2];
						g2.setColor(16777215);
						Util.drawTextBox(g2, info, previewRect[1], previewRect[2], previewRect[3], FontInfo.lineHeight);
					}
					if (quantityMode) {
						drawQuantityPanel(g2);
					}
					if (notEnoughMoney) {
						drawDialogAt(g2, "\u662f\u5426\u8981\u8d2d\u4e70\u91d1\u5e01?", "\u662f", "\u5426", 120, 160);
					}
					break;
				}
			}
		}
		updateCamera(g);
	}

	private static void setCameraTarget(int x, int y, boolean instant) {
		// Compares with the marker's present position, so a target where the marker already stands
		// keeps the old target and step.
		if (cameraX == x && cameraY == y) {
			return;
		}
		// Instant moves also fill the trail, so no streak is drawn from the old position.
		if (instant) {
			targetX = x;
			cameraX = x;
			targetY = y;
			cameraY = y;
			for (int i = 0; i < cameraTrail.length; i++) {
				cameraTrail[i][0] = cameraX;
				cameraTrail[i][1] = cameraY;
			}
			return;
		}
		targetX = x;
		targetY = y;
		// The step vector is fixed per target; updateCamera snaps the last stretch of at most 50.
		moveAngle = Util.angleOf(targetX - cameraX, targetY - cameraY);
		stepX = Util.cosScaled(50, moveAngle);
		stepY = Util.sinScaled(50, moveAngle);
	}

	private static void updateCamera(Graphics graphics) {
		if (!running) {
			return;
		}
		// The oldest trail point is drawn first with frame 65794 and the newest last with 65792,
		// so the newest sits on top.
		for (int i = cameraTrail.length - 1; i >= 0; i--) {
			drawFrame(graphics, i + 65792, cameraTrail[i][0], cameraTrail[i][1]);
		}
		int dist;
		// Example: a target 120 units away is reached in three frames: 50, 50, then a snap over
		// the last 20.
		if ((dist = Util.distance(targetX - cameraX, targetY - cameraY)) > 0) {
			if (dist <= 50) {
				cameraX = targetX;
				cameraY = targetY;
			} else {
				cameraX += stepX;
				cameraY += stepY;
			}
		}
		// Shifts the trail one place older before the new position is stored at [0].
		for (int i = cameraTrail.length - 1; i >= 0; i--) {
			if (i - 1 >= 0) {
				cameraTrail[i][0] = cameraTrail[i - 1][0];
				cameraTrail[i][1] = cameraTrail[i - 1][1];
			}
		}
		cameraTrail[0][0] = cameraX;
		cameraTrail[0][1] = cameraY;
	}

	public static void pushState(int state) {
		System.gc();
		// If the state is already on the stack, everything above it is dropped and it becomes the
		// top; otherwise it is pushed. Either way its setup below runs again.
		boolean existing = false;
		int i = 0;
		while (i <= stackDepth) {
			if (stateStack[i] != state) {
				i++;
			} else {
				existing = true;
				stackDepth = i;
				currentState = stateStack[stackDepth];
				if (stackDepth > 0) {
					previousState = stateStack[stackDepth - 1];
				} else {
					previousState = -1;
				}
				break;
			}
		}
		if (!existing) {
			previousState = currentState;
			currentState = state;
			// The depth must stay below 15; tab switches pop before pushing their neighbour, which
			// keeps the stack shallow.
			stackDepth++;
			stateStack[stackDepth] = currentState;
		}
		switch (currentState) {
			case 0:
				introStarting = true;
				introActive = false;
				showAbout = false;
				introTimer = 0;
				GameEngine.setViewport(0, 0, 240, 320);
				// Text pages start at the bottom of their box.
				creditsOffset = scrollLimits[4];
				break;
			default:
				break;
			case 1:
				break;
			case 3:
				break;
			case 100:
				break;
			case 102:
				resetCursor(partyCursor, GameEngine.partySize, 0);
				rectTable = getFrameRects(65536);
				// Snaps the marker to the first tab without animation.
				setCursorFromRect(menuRects[0], 0, true);
				partyPickerActive = true;
				break;
			case 103:
				equipNavMode = true;
				skillActive = false;
				equipEditMode = false;
				highlightActive = false;
				setCursorFromRect(menuRects[1], 0, false);
				rectTable = getFrameRects(66048);
				buttonRects = getFrameRects(65537);
				// Loads every layer of part 2 of frame 1, the images of layouts 66048 and 66049
				// used by this tab.
				loadFrameImages(1, 2, -1);
				listRects = new int[12][];
				for (int k = 0; k <= 11; k++) {
					listRects[k] = rectTable[k];
				}
				textScrollOffset = 0;
				listCursors = null;
				pageCursors = null;
				pageItemLists = null;
				resetCursor(partyCursor, GameEngine.partySize, 0);
				listCursors = new byte[GameEngine.partySize][3];
				for (int k = 0; k < listCursors.length; k++) {
					resetCursor(listCursors[k], partyLabels.length, 1);
				}
				pageCursors = new byte[GameEngine.partySize][partyLabels.length][3];
				pageItemLists = new Vector[GameEngine.partySize][partyLabels.length];
				listState = new int[8];
				// refreshItemLists must run before the page cursors are reset, since their counts
				// are the list sizes.
				refreshItemLists();
				for (int k = 0; k < pageCursors.length; k++) {
					for (int j = 0; j < pageCursors[k].length; j++) {
						resetCursor(pageCursors[k][j], pageItemLists[k][j].size(), 0);
					}
				}
				selectedPlayerIndex = 0;
				selectedPageIndex = 0;
				activePlayer = (Player) GameEngine.getActor(GameEngine.partyIds[selectedPlayerIndex]);
				// Starts on the first member and slot with both cursors on their first entry.
				partyCursor[0] = selectedPlayerIndex;
				(equipPickerCursor = listCursors[selectedPlayerIndex])[0] = 0;
				(pageCursor = pageCursors[selectedPlayerIndex][selectedPageIndex])[0] = 0;
				break;
			case 104:
				shopMode = true;
				categoryIndex = 0;
				textScrollOffset = 0;
				// Part 3 of frame 1 holds the item tab's popup layouts, keys 66304 to 66308.
				loadFrameImages(1, 3, -1);
				shopRects = getFrameRects(65538);
				refreshInventory();
				break;
			case 105: {
				skillLevelChanged = false;
				rectTable = getFrameRects(65539);
				// One tree layout per party member, for up to three members.
				skillRectGroups[0] = getFrameRects(66560);
				skillRectGroups[1] = getFrameRects(66561);
				skillRectGroups[2] = getFrameRects(66562);
				skillIndex = 0;
				prevSkillIndex = -1;
				skillNavMode = true;
				messageShown = false;
				equipEditMode = false;
				skillSelectMode = false;
				textScrollOffset = 0;
				// Parts 9 to 11 of frame 1 hold the node frames drawSkillMenu picks per member
				// (bases 67840, 68096 and 68352).
				loadFrameImages(1, 4, -1);
				loadFrameImages(1, 9, -1);
				loadFrameImages(1, 10, -1);
				loadFrameImages(1, 11, -1);
				skillVectors = new Vector[GameEngine.partySize];
				skillPickerCursors = new byte[GameEngine.partySize][3];
				for (int k = 0; k < GameEngine.partySize; k++) {
					int learnedSkillCount = 0;
					skillVectors[k] = new Vector();
					Player pl = (Player) GameEngine.getActor(GameEngine.partyIds[k]);
					for (int j = 0; j < pl.skills.length; j++) {
						if (pl.skills[j] != null) {
							learnedSkillCount++;
							skillVectors[k].addElement(String.valueOf(j));
						}
					}
					// Each member's skill cursor counts their non-null skill slots, and their free
					// points are recomputed from current levels.
					resetCursor(skillPickerCursors[k], learnedSkillCount, 1);
					updateSkillPoints(k, pl);
				}
				resetCursor(partyCursor, GameEngine.partySize, 0);
				partyCursor[0] = 0;
				activePlayer = (Player) GameEngine.getActor(GameEngine.partyIds[partyCursor[0]]);
				int[] rect;
				skillCursorX = (rect = (skillRects = skillRectGroups[partyCursor[0]])[skillIndex])[1] + rect[3] / 2;
				skillCursorY = rect[2] + rect[4] / 2;
				break;
			}
			case 106:
				openQuestList();
				break;
			case 107:
				if (activePlayer == null) {
					// The shop shows activePlayer's gold, so the first hero is used when none is
					// set.
					activePlayer = GameEngine.heroes[0];
				}
				loadFrameImages(1, 5, -1);
				shopListState[0] = 0;
				textScrollOffset = 0;
				loadCategoryItems();
				break;
			case 108:
				systemCursor[0] = 0;
				setCursorFromRect((rectTable = getFrameRects(67584))[1], 0, true);
				// Pauses the game and turns the marker on.
				GameEngine.pauseGame();
				running = true;
				break;
			case 120:
				pendingAction = null;
				battleCursor[0] = 0;
				break;
			case 121:
				openBattleSkills();
				break;
			case 122:
				openBattleItems();
				break;
			case 123:
				openMerchantList();
		}
	}

	public static void restorePrevState() {
		// Re-pushes the last state covered or left; if it is still on the stack, pushState unwinds
		// to it rather than adding a copy.
		pushState(previousState);
	}

	public static void popState() {
		// The removed slot keeps its value; popping an empty stack leaves stackDepth at -1 and
		// currentState at -1, for which no update or draw case runs.
		previousState = currentState;
		if (--stackDepth >= 0) {
			currentState = stateStack[stackDepth];
		} else {
			currentState = -1;
			if (stackDepth < -1) {
				stackDepth = -1;
			}
		}
	}

	private static final void drawHelpScreen(Graphics graphics) {
		graphics.setColor(16777215);
		// Same scrolling rule as the title pages: 3 px per frame, restarting from the box bottom
		// once the text is wholly above the top.
		int textHeight = drawWrappedTextIn(graphics, "\u4e3b\u83dc\u5355\u64cd\u4f5c&\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u9009\u9879&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&\u6218\u6597\u83dc\u5355\u64cd\u4f5c&\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u9009\u9879&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&\u6e38\u620f\u64cd\u4f5c&2,4,6,8\u952e\u53ca\u65b9\u5411\u952e\uff1a&\u56db\u65b9\u5411\u79fb\u52a8&5\u952e\u53ca\u4e2d\u95f4\u952e\uff1a\u786e\u8ba4\u548c\u5bf9\u8bdd&\u53f3\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355&\u5de6\u8f6f\u952e\uff1a\u5c5e\u6027\u83dc\u5355&", creditsOffset -= 3, scrollLimits, 20);
		if (-creditsOffset > textHeight) {
			creditsOffset = scrollLimits[4];
		}
		graphics.setColor(16777215);
		graphics.drawString("\u8fd4\u56de", 240, 320, 40);
	}

	private static void setCursorFromRect(int[] rect, int mode, boolean instant) {
		// Mode 0 aims the marker at the rect's bottom-centre; mode 1 at its centre moved 20 right
		// and 22 down.
		switch (mode) {
			case 0:
				setCameraTarget(rect[1] + rect[3] / 2, rect[2] + rect[4], instant);
				break;
			case 1:
				setCameraTarget(rect[1] + rect[3] / 2 + 20, rect[2] + rect[4] / 2 + 22, instant);
		}
	}

	private static void showMessage(String text, String left, String right) {
		int overrideX = 160;
		int overrideY = 120;
		messageText = null;
		messageText = text;
		messageLeft = left;
		messageRight = right;
		// Always at (120, 160), the one position drawDialogAt draws with the framed dialog layout;
		// callers that track the message with their own flag clear messageShown afterwards.
		messageShown = true;
		messageX = 120;
		messageY = 160;
	}

	private static void drawMessage(Graphics g) {
		drawDialogAt(g, messageText, messageLeft, messageRight, messageX, messageY);
	}

	public static final void drawDialog(Graphics g, String text, String left, String right) {
		drawDialogAt(g, text, left, right, 120, 160);
	}

	private static void drawDialogAt(Graphics g, String text, String left, String right, int x, int y) {
		// Only (120, 160) uses the framed dialog layout 196610; any other position draws bare text
		// at the baseline-centred point.
		if (x == 120 && y == 160) {
			drawDialogInRect(g, text, left, right, getFrameRects(196610)[0]);
		} else {
			TextRenderer.drawString(g, text, x, y + FontInfo.baselineOffset, 65, 16777215);
		}
	}

	public static final void drawDialogInRect(Graphics g, String text, String left, String right, int[] rect) {
		drawFullFrame(g, 196610);
		g.setColor(16777215);
		// Text narrower than the box is drawn once, centred horizontally with its bottom at the
		// box's middle (anchor 33); wider text wraps centred and scrolls 3 px per frame while
		// taller than the box.
		if (TextMetrics.stringWidth(text) < rect[3]) {
			TextRenderer.drawString(g, text, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1), 33, 16777215);
		} else {
			int textHeight;
			if ((textHeight = drawWrappedTextIn(g, text, nameOffset, rect, 17)) > rect[4]) {
				nameOffset -= 3;
			}
			if (-nameOffset > textHeight) {
				nameOffset = rect[4];
			}
		}
		if (left != null) {
			// Soft labels are anchored bottom-left (36) and bottom-right (40) at 3 px below the
			// box's lower edge.
			TextRenderer.drawString(g, left, rect[1], rect[2] + rect[4] + 3, 36, 16777215);
		}
		if (right != null) {
			TextRenderer.drawString(g, right, rect[1] + rect[3], rect[2] + rect[4] + 3, 40, 16777215);
		}
	}

	private static final void drawPartyStatus(Graphics graphics) {
		// Relies on rectTable being layout 65536: [5] to [7] portraits, [8] to [10] names, the
		// rest stat values of activePlayer; gold always comes from heroes[0].
		drawFullFrame(graphics, 65536);
		for (int i = 0; i < GameEngine.partySize; i++) {
			unit u = (Player) GameEngine.getActor(GameEngine.partyIds[i]);
			// portraitFrames maps info[0] to the frame key drawn in the portrait box.
			int bodyRes = GameEngine.portraitFrames[u.info[0]];
			drawFrameInRect(graphics, bodyRes + 0, rectTable[i + 5]);
			TextRenderer.drawString(graphics, u.getName(), rectTable[i + 8][1] + rectTable[i + 8][3] / 2, rectTable[i + 8][2] + 2, 17, 16777215);
		}
		unit u = activePlayer;
		currentRect = rectTable[11];
		Util.drawTextInRect(graphics, "" + u.stats[16], currentRect, true);
		currentRect = rectTable[12];
		Util.drawTextInRect(graphics, "" + GameEngine.heroes[0].getGold(), currentRect, true);
		currentRect = rectTable[17];
		Util.drawTextInRect(graphics, "" + u.stats[24] + '/' + u.stats[11], currentRect, true);
		currentRect = rectTable[13];
		Util.drawTextInRect(graphics, "" + u.stats[1] + '/' + u.stats[2], currentRect, true);
		currentRect = rectTable[15];
		Util.drawTextInRect(graphics, "" + u.stats[3] + '/' + u.stats[4], currentRect, true);
		currentRect = rectTable[16];
		Util.drawTextInRect(graphics, "" + u.stats[5], currentRect, true);
		currentRect = rectTable[18];
		Util.drawTextInRect(graphics, "" + u.stats[6], currentRect, true);
		currentRect = rectTable[14];
		Util.drawTextInRect(graphics, "" + u.stats[0], currentRect, true);
		currentRect = rectTable[19];
		Util.drawTextInRect(graphics, "" + u.stats[10], currentRect, true);
		currentRect = rectTable[20];
		Util.drawTextInRect(graphics, "" + u.stats[9], currentRect, true);
		drawPartyNames(graphics, menuRects);
	}

	private static void drawPartyNames(Graphics g, int[][] statRects) {
		int length = gameMenuLabels2.length;
		// Labels are placed 4 px inside the top-left corner of each tab rect.
		for (int i = 0; i < length; i++) {
			Util.drawOutlinedText(g, gameMenuLabels2[i], statRects[i][1] + 4, statRects[i][2] + 4, 20, 0, 16777215);
		}
	}

	private static final void refreshItemLists() {
		// One list per party member for each equipment type 0 to 4.
		Vector[] weapons = new Vector[GameEngine.partySize];
		Vector[] armours = new Vector[GameEngine.partySize];
		Vector[] shoes = new Vector[GameEngine.partySize];
		Vector[] headgear = new Vector[GameEngine.partySize];
		Vector[] rings = new Vector[GameEngine.partySize];
		for (int i = 0; i < weapons.length; i++) {
			weapons[i] = new Vector();
		}
		for (int i = 0; i < armours.length; i++) {
			armours[i] = new Vector();
		}
		for (int i = 0; i < shoes.length; i++) {
			shoes[i] = new Vector();
		}
		for (int i = 0; i < headgear.length; i++) {
			headgear[i] = new Vector();
		}
		for (int i = 0; i < rings.length; i++) {
			rings[i] = new Vector();
		}
		Enumeration keys = Player.equipmentBag.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			ItemData item = (ItemData) Player.equipmentBag.get(key);
			for (int i = 0; i < GameEngine.partySize; i++) {
				short pid;
				Player pl = (Player) GameEngine.getActor(pid = GameEngine.partyIds[i]);
				// A member sees an item only if it suits their stats[25] and is either unworn or
				// worn by that same member, so items worn by others never appear.
				if (item.fitsJob(pl.stats[25]) && (!isEquippedByAny(item) || isEquippedBy(pl, item))) {
					short type;
					switch ((type = item.getType())) {
						case 0:
							// The piece worn in this slot is inserted at the front, so index 0 is
							// the current piece whenever one is worn.
							if (pl.equipped[0] == item.getId()) {
								weapons[i].insertElementAt(key, 0);
							} else {
								weapons[i].addElement(key);
							}
							break;
						case 1:
							if (pl.equipped[1] == item.getId()) {
								armours[i].insertElementAt(key, 0);
							} else {
								armours[i].addElement(key);
							}
							break;
						case 2:
							if (pl.equipped[2] == item.getId()) {
								shoes[i].insertElementAt(key, 0);
							} else {
								shoes[i].addElement(key);
							}
							break;
						case 3:
							if (pl.equipped[3] == item.getId()) {
								headgear[i].insertElementAt(key, 0);
							} else {
								headgear[i].addElement(key);
							}
							break;
						case 4:
							if (pl.equipped[4] == item.getId()) {
								rings[i].insertElementAt(key, 0);
							} else {
								rings[i].addElement(key);
							}
					}
				}
			}
		}
		// Page j of every member maps to equipment type j.
		for (int i = 0; i < pageItemLists.length; i++) {
			for (int j = 0; j < pageItemLists[i].length; j++) {
				switch (j) {
					case 0:
						pageItemLists[i][j] = weapons[i];
						break;
					case 1:
						pageItemLists[i][j] = armours[i];
						break;
					case 2:
						pageItemLists[i][j] = shoes[i];
						break;
					case 3:
						pageItemLists[i][j] = headgear[i];
						break;
					case 4:
						pageItemLists[i][j] = rings[i];
				}
			}
		}
	}

	private static void updateItemMenu() {
		// equipNavMode is the tab row: codes 4 and 8 move to tabs 102 and 104, 40960 closes the
		// menu and 20608 focuses the party row.
		if (equipNavMode) {
			if (Input.isPressed(4)) {
				Input.clear();
				popState();
				setCursorFromRect(menuRects[0], 0, false);
				pushState(102);
			}
			if (Input.isPressed(8)) {
				Input.clear();
				popState();
				setCursorFromRect(menuRects[2], 0, false);
				pushState(104);
			}
			if (Input.isPressed(40960)) {
				Input.clear();
				popState();
				GameEngine.menuClosed = true;
				if (GameEngine.resumeFlag) {
					GameEngine.setGameState((byte) 4);
					GameEngine.resumeFlag = true;
				} else {
					GameEngine.setGameState((byte) 4);
				}
			}
			if (Input.isPressed(20608)) {
				Input.clear();
				setCursorFromRect(buttonRects[0], 0, false);
				equipNavMode = false;
				equipEditMode = true;
			}
			return;
		}
		if (messageShown) {
			if (Input.isPressed(20608)) {
				Input.clear();
				messageShown = false;
			}
			return;
		}
		if (equipPickerActive) {
			// After a successful equip, equipListActive holds the picker until 20608, then focus
			// returns to slot selection.
			if (equipListActive) {
				if (Input.isPressed(20608)) {
					Input.clear();
					equipListActive = false;
					skillActive = true;
					equipPickerActive = false;
				}
				return;
			}
			if (Input.isPressed(40960)) {
				Input.clear();
				skillActive = true;
				equipPickerActive = false;
			}
			if (Input.isPressed(1) || Input.isPressed(2) || Input.isPressed(4) || Input.isPressed(8)) {
				scrollDelay = 10;
				textScrollOffset = 0;
			}
			int result = handleScrollInput(listState);
			ItemData item;
			// The grid has more slots than items, so a cursor past the list yields no item.
			if (listState[0] < pageItemLists[selectedPlayerIndex][selectedPageIndex].size()) {
				String key = (String) pageItemLists[selectedPlayerIndex][selectedPageIndex].elementAt(listState[0]);
				item = (ItemData) Player.equipmentBag.get(key);
			} else {
				item = null;
			}
			hoveredItem = item;
			if (result == -1) {
				if (listState[0] < pageItemLists[selectedPlayerIndex][selectedPageIndex].size()) {
					// Counts party members wearing any copy of this id; while that is below the
					// owned count a copy is free to equip, otherwise activePlayer unequips it.
					// Example: 2 owned and 1 worn lets a second member equip one.
					int wornCount = 0;
					int id = item.getId();
					for (int j = 0; j < GameEngine.partySize; j++) {
						Player pl;
						if ((pl = (Player) GameEngine.getActor(GameEngine.partyIds[j])).equipped[0] == id || pl.equipped[1] == id || pl.equipped[2] == id || pl.equipped[3] == id
								|| pl.equipped[4] == id) {
							wornCount++;
						}
					}
					if (wornCount < item.getCount()) {
						if (activePlayer.equip(item)) {
							equipListActive = true;
							showMessage("\u88c5\u5907" + item.getName() + "\uff01", "\u786e\u5b9a", null);
							// messageShown is cleared so the message draws through equipListActive
							// instead, whose dismissal also closes the picker.
							messageShown = false;
							return;
						}
						short itemLevel = item.getAttribute(2);
						showMessage("\u7b49\u7ea7\u4e0d\u8db3\uff0c" + itemLevel + "\u7ea7\u624d\u53ef\u88c5\u5907\uff01", "\u786e\u5b9a", null);
						return;
					}
					activePlayer.unequip(item);
					showMessage("\u5378\u4e0b" + item.getName() + "\uff01", "\u786e\u5b9a", null);
					return;
				}
				showMessage("\u6ca1\u6709\u53ef\u7528\u7684\u88c5\u5907\uff01", "\u786e\u5b9a", null);
			}
			return;
		}
		// Party row: moves clamp instead of wrapping; the chosen member keeps the slot cursor
		// index and has their page cursors rewound.
		if (equipEditMode && partyCursor[1] > 0) {
			if (Input.isPressed(8)) {
				Input.clear();
				partyCursor[0] = (byte) (++partyCursor[0] > partyCursor[1] - 1 ? partyCursor[1] - 1 : (int) partyCursor[0]);
			}
			if (Input.isPressed(4)) {
				Input.clear();
				partyCursor[0] = --partyCursor[0] < 0 ? (byte) 0 : partyCursor[0];
			}
			setCursorFromRect(buttonRects[partyCursor[0]], 0, false);
			Player pl;
			activePlayer = pl = (Player) GameEngine.getActor(GameEngine.partyIds[partyCursor[0]]);
			selectedPlayerIndex = partyCursor[0];
			byte oldCursor = equipPickerCursor[0];
			(equipPickerCursor = listCursors[selectedPlayerIndex])[0] = oldCursor;
			for (int i = 0; i < pageCursors[selectedPlayerIndex].length; i++) {
				pageCursors[selectedPlayerIndex][i][0] = 0;
			}
			if (Input.isPressed(20608)) {
				Input.clear();
				setCursorFromRect(buttonRects[7], 0, false);
				highlightActive = true;
				skillActive = true;
				equipEditMode = false;
			}
			if (Input.isPressed(40960)) {
				// equipEditMode stays set, but the equipNavMode branch is checked first and takes
				// over.
				Input.clear();
				setCursorFromRect(menuRects[1], 0, false);
				equipNavMode = true;
			}
			return;
		}
		if (skillActive) {
			// Slot selection over five slots: code 4 walks 3, 2, 1 and jumps 4 to 0, code 8 walks
			// 1, 2, 3 and jumps 0 to 4, and codes 1 and 2 pair 0 with 1 and 4 with 3; the checks
			// are ordered so each press moves one step.
			byte[] cursor = equipPickerCursor;
			if (cursor[1] > 0) {
				if (Input.isPressed(4)) {
					if (cursor[0] == cursor[1] - 1) {
						cursor[0] = 0;
					}
					if (cursor[0] == 3 || cursor[0] == 2) {
						cursor[0]--;
					}
				}
				if (Input.isPressed(8)) {
					if (cursor[0] == 0) {
						cursor[0] = 4;
					}
					if (cursor[0] == 1 || cursor[0] == 2) {
						cursor[0]++;
					}
				}
				if (Input.isPressed(1)) {
					if (cursor[0] == 3) {
						cursor[0] = 4;
					}
					if (cursor[0] == 1) {
						cursor[0] = 0;
					}
				}
				if (Input.isPressed(2)) {
					if (cursor[0] == 4) {
						cursor[0] = 3;
					}
					if (cursor[0] == 0) {
						cursor[0] = 1;
					}
				}
			}
			int unusedCode;
			if (Input.isPressed(20608)) {
				unusedCode = -1;
			} else if (Input.isPressed(40960)) {
				unusedCode = -2;
			}
			setCursorFromRect(buttonRects[selectedPageIndex + 7], 0, false);
			// Any direction press makes the cursor's slot the shown page and rewinds that slot's
			// item cursor.
			if (Input.isPressed(1) || Input.isPressed(2) || Input.isPressed(4) || Input.isPressed(8)) {
				Input.clear();
				selectedPageIndex = equipPickerCursor[0];
				setCursorFromRect(buttonRects[selectedPageIndex + 7], 0, false);
				(pageCursor = pageCursors[selectedPlayerIndex][selectedPageIndex])[0] = 0;
				scrollDelay = 10;
				textScrollOffset = 0;
			}
			if (Input.isPressed(20608)) {
				Input.clear();
				if (pageItemLists[selectedPlayerIndex][selectedPageIndex].size() <= 0) {
					showMessage("\u6ca1\u6709\u53ef\u7528\u7684\u88c5\u5907\uff01", "\u786e\u5b9a", null);
					return;
				}
				refreshItemLists();
				// The picker grid shows 4 rows of 3 and has at least 24 cells; longer lists round
				// up past a multiple of 6, so 25 items give (4 + 1) * 6 = 30 and 30 items give 36.
				int capacity = 24;
				if (pageItemLists[selectedPlayerIndex][selectedPageIndex].size() > capacity) {
					capacity = (pageItemLists[selectedPlayerIndex][selectedPageIndex].size() / 6 + 1) * 6;
				}
				initScrollState(listState, capacity, 4, 3);
				iconIds = new short[pageItemLists[selectedPlayerIndex][selectedPageIndex].size()];
				for (int i = 0; i < iconIds.length; i++) {
					iconIds[i] = -1;
				}
				int i = 0;
				Enumeration elems = pageItemLists[selectedPlayerIndex][selectedPageIndex].elements();
				while (elems.hasMoreElements()) {
					String key = (String) elems.nextElement();
					ItemData item2 = (ItemData) Player.equipmentBag.get(key);
					iconIds[i] = item2.getIconId();
					i++;
				}
				skillActive = false;
				highlightActive = true;
				equipPickerActive = true;
				// listState[0] is 0 after initScrollState, so the first list entry becomes the
				// hovered item.
				String key = (String) pageItemLists[selectedPlayerIndex][selectedPageIndex].elementAt(listState[0]);
				ItemData item;
				hoveredItem = item = (ItemData) Player.equipmentBag.get(key);
				return;
			}
			if (Input.isPressed(40960)) {
				Input.clear();
				highlightActive = false;
				skillActive = false;
				equipEditMode = true;
			}
		}
	}

	private static void drawEquipMenu(Graphics graphics) {
		rectTable = getFrameRects(65537);
		if (pageItemLists[selectedPlayerIndex][selectedPageIndex].size() > 0) {
			String key = (String) pageItemLists[selectedPlayerIndex][selectedPageIndex].elementAt(pageCursor[0]);
			Player.equipmentBag.get(key);
		}
		drawFullFrame(graphics, 65537);
		for (int i = 0; i < GameEngine.partySize; i++) {
			unit member = (Player) GameEngine.getActor(GameEngine.partyIds[i]);
			short roleIndex = GameEngine.portraitFrames[member.info[0]];
			currentRect = rectTable[i];
			// The selected member's sprite is drawn with action 5, 10 px below the baseline point
			// of rect 6.
			if (partyCursor[0] == i) {
				int[] p = computeAnchorPoint(rectTable[6], 65);
				Sprite sprite;
				if (member != null && (sprite = member.getSprite()) != null) {
					sprite.drawAction(graphics, 5, emptyShort, p[0], p[1] + 10, false);
				}
			}
			drawFrameInRect(graphics, roleIndex + 0, rectTable[i]);
			TextRenderer.drawString(graphics, member.getName(), rectTable[i + 3][1] + rectTable[i + 3][3] / 2, rectTable[i + 3][2] + 2, 17, 16777215);
		}
		// Slot boxes are rects 7 to 11; each shows the icon of the item whose id sits in that
		// equipped slot, when the bag has it.
		for (int i = 0; i < equipPickerCursor[1]; i++) {
			currentRect = rectTable[i + 7];
			if (i == equipPickerCursor[0] && highlightActive) {
				drawFrameInRect(graphics, 66049, currentRect);
			}
			int index = -1;
			switch (i) {
				case 0:
					index = 0;
					break;
				case 1:
					index = 1;
					break;
				case 2:
					index = 2;
					break;
				case 3:
					index = 3;
					break;
				case 4:
					index = 4;
			}
			if (index == -1) continue;
			String key = String.valueOf(activePlayer.equipped[index]);
			ItemData eqItem;
			if ((eqItem = (ItemData) Player.equipmentBag.get(key)) == null) continue;
			GameEngine.drawIcon(graphics, (byte) 2, eqItem.getIconId(), currentRect[1] + (currentRect[3] >> 1), currentRect[2] + (currentRect[4] >> 1), null);
		}
		currentRect = rectTable[12];
		graphics.setColor(16777215);
		ItemData displayItem = null;
		// With the picker open the hovered item is described; otherwise the piece worn in the
		// shown slot.
		if (equipPickerActive) {
			displayItem = hoveredItem;
		} else {
			int equippedID;
			if ((equippedID = activePlayer.equipped[selectedPageIndex]) >= 0) {
				displayItem = (ItemData) Player.equipmentBag.get(String.valueOf(equippedID));
			}
		}
		if (displayItem != null) {
			int textHeight;
			if ((textHeight = drawWrappedTextIn(graphics, displayItem.getName() + '&' + displayItem.getDetail(), textScrollOffset, currentRect, 20)) > currentRect[4] && scrollDelay-- < 0) {
				textScrollOffset -= 3;
			}
			if (-textScrollOffset > textHeight) {
				textScrollOffset = currentRect[4];
			}
		} else {
			graphics.setColor(16777215);
			drawTextAnchored(graphics, "\u7a7a", currentRect, 65);
		}
		if (equipPickerActive) {
			// The picker grid is drawn from layout 66048 over the tab, with its scrollbar in that
			// layout's rect 12.
			rectTable = getFrameRects(66048);
			drawFullFrame(graphics, 66048);
			drawIconRows(graphics, listState, listRects, iconIds, null);
			int page;
			drawFrameSlot(graphics, listState[1] / listState[4], page = listState[0] / listState[4], rectTable[12]);
			if (equipListActive) {
				drawMessage(graphics);
			}
		}
		if (messageShown) {
			drawMessage(graphics);
		}
		drawPartyNames(graphics, menuRects);
	}

	private static boolean isEquippedByAny(ItemData item) {
		// An item counts as worn when its id is in any of a member's five equipped slots.
		int id = item.getId();
		for (int i = 0; i < GameEngine.partySize; i++) {
			Player pl = (Player) GameEngine.getActor(GameEngine.partyIds[i]);
			if (pl.equipped[0] == id || pl.equipped[1] == id || pl.equipped[2] == id || pl.equipped[3] == id || pl.equipped[4] == id) {
				return true;
			}
		}
		return false;
	}

	private static boolean isEquippedBy(Player pl, ItemData item) {
		int id = item.getId();
		if (pl.equipped[0] == id || pl.equipped[1] == id || pl.equipped[2] == id || pl.equipped[3] == id || pl.equipped[4] == id) {
			return true;
		}
		return false;
	}

	private static final void refreshInventory() {
		Vector weapons = new Vector();
		Vector armours = new Vector();
		Vector shoes = new Vector();
		Vector headgear = new Vector();
		Vector rings = new Vector();
		Vector usables = new Vector();
		Vector keyItems = new Vector();
		Vector all = new Vector();
		Enumeration e = Player.equipmentBag.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			ItemData item;
			short type = (item = (ItemData) Player.equipmentBag.get(key)).getType();
			// Worn equipment is left out of every category; the all list takes unworn equipment
			// first and then every consumable, each in Hashtable enumeration order.
			if (!isEquippedByAny(item)) {
				all.addElement(key);
				switch (type) {
					case 0:
						weapons.addElement(key);
						break;
					case 1:
						armours.addElement(key);
						break;
					case 2:
						shoes.addElement(key);
						break;
					case 3:
						headgear.addElement(key);
						break;
					case 4:
						rings.addElement(key);
				}
			}
		}
		e = Player.itemBag.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			all.addElement(key);
			ItemData item;
			short type;
			// Consumable types 0, 2 and 3 form category 6 and type 4 category 7; type 1 appears
			// only in the all list.
			switch ((type = (item = (ItemData) Player.itemBag.get(key)).getType())) {
				case 0:
				case 2:
				case 3:
					usables.addElement(key);
					break;
				case 4:
					keyItems.addElement(key);
			}
		}
		// List i is named by categoryNames[i] in drawItemMenu.
		categoryItemLists = new Vector[] { all, weapons, armours, shoes, headgear, rings, usables, keyItems };
		categoryIconIds = new short[categoryItemLists.length][];
		categoryIconLabels = new String[categoryItemLists.length][];
		for (int i = 0; i < categoryItemLists.length; i++) {
			Vector v = categoryItemLists[i];
			categoryIconIds[i] = new short[v.size()];
			categoryIconLabels[i] = new String[v.size()];
			for (int j = 0; j < v.size(); j++) {
				ItemData item = Player.findItem((String) v.elementAt(j));
				categoryIconIds[i][j] = item.getIconId();
				// Only consumables get a label, "*" followed by the stack count; equipment cells
				// show none.
				if (item.getCategory() == 1) {
					categoryIconLabels[i][j] = "*" + item.getCount();
				} else {
					categoryIconLabels[i][j] = null;
				}
			}
		}
	}

	private static final void drawItemMenu(Graphics graphics) {
		ItemData item = null;
		if (categoryItemLists[categoryIndex].size() > 0 && listState2[0] < categoryItemLists[categoryIndex].size()) {
			String key = (String) categoryItemLists[categoryIndex].elementAt(listState2[0]);
			item = Player.findItem(key);
		}
		rectTable = getFrameRects(65538);
		drawFullFrame(graphics, 65538);
		currentRect = rectTable[17];
		Util.drawTextInRect(graphics, String.valueOf(activePlayer.getGold()), currentRect, false);
		// Twelve cells match the 3 rows of 4 visible slots of listState2; the scrollbar then spans
		// 60 / 4 = 15 rows.
		int[][] rects = { rectTable[0], rectTable[1], rectTable[2], rectTable[3], rectTable[4], rectTable[5], rectTable[6], rectTable[7], rectTable[8], rectTable[9], rectTable[10], rectTable[11] };
		drawIconRows(graphics, listState2, rects, categoryIconIds[categoryIndex], categoryIconLabels[categoryIndex]);
		int page;
		drawFrameSlot(graphics, listState2[1] / listState2[4], page = listState2[0] / listState2[4], rectTable[12]);
		currentRect = rectTable[16];
		graphics.setColor(16777215);
		if (item != null) {
			int textHeight;
			if ((textHeight = drawWrappedTextIn(graphics, item.getName() + '&' + item.getDescription(), textScrollOffset, currentRect, 20)) > currentRect[4] && scrollDelay-- < 0) {
				textScrollOffset -= 3;
			}
			if (-textScrollOffset > textHeight) {
				textScrollOffset = currentRect[4];
			}
		} else {
			graphics.setColor(16777215);
			drawTextAnchored(graphics, "\u7a7a", currentRect, 65);
		}
		currentRect = rectTable[15];
		Util.drawOutlinedText(graphics, categoryNames[categoryIndex], currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - FontInfo.lineHeight) / 2, 17, 16777215, 0);
		currentRect = rectTable[13];
		Util.drawOutlinedText(graphics, "*", currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - FontInfo.lineHeight) / 2, 17, 16777215, 0);
		currentRect = rectTable[14];
		Util.drawOutlinedText(graphics, "#", currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - FontInfo.lineHeight) / 2, 17, 16777215, 0);
		// Overlays are drawn in this order, later ones on top.
		if (itemActionMenu) {
			drawVerticalMenu(graphics, itemActionCursor, itemActionLabels);
		}
		if (targetPickerActive) {
			drawTargetPicker(graphics, spareCursor, spareLabels);
		}
		if (messageShown) {
			drawMessage(graphics);
		}
		if (sellConfirm) {
			drawMessage(graphics);
		}
		if (showItemDesc) {
			rectTable = getFrameRects(65539);
			drawDialogInRect(graphics, itemDescText, "\u786e\u5b9a", null, rectTable[1]);
		}
		if (levelUpNotify) {
			drawMessage(graphics);
		}
		drawPartyNames(graphics, menuRects);
	}

	/**
	 * Points are level (stats[16]) minus the sum of all skill levels: level 12 with skills at 3
	 * and 2 leaves 7. Empty (null) entries of pl.skills are skipped.
	 */
	private static void updateSkillPoints(int id, Player pl) {
		// Called for every member whenever the skill tab opens; the upgrade code then adjusts the
		// value one point at a time.
		int spentPoints = 0;
		int slotCount = pl.skills.length;
		for (int i = 0; i < slotCount; i++) {
			if (pl.skills[i] != null) {
				spentPoints += pl.skills[i].getCount();
			}
		}
		GameEngine.skillPoints[id] = pl.stats[16] - spentPoints;
	}

	private static void applySkillBonus(ItemData skillItem, int playerIndex) {
		short[] vals = new short[8];
		short ref;
		// Uses the static skillIndex, the node being upgraded; column 10 of its row selects how
		// the bonus applies. With -2, row node[7] + new level of skillBonuses gives an effect id
		// in [1] and three values [2] to [4] stored in skillEffects[id][node[7]].
		if ((ref = GameData.skillTree[playerIndex][skillIndex][10]) == -2) {
			short props;
			int level = (props = GameData.skillTree[playerIndex][skillIndex][7]) + skillItem.getCount();
			short[] data = GameData.skillBonuses[playerIndex][level];
			GameEngine.skillEffects[data[1]][props][0] = data[2];
			GameEngine.skillEffects[data[1]][props][1] = data[3];
			GameEngine.skillEffects[data[1]][props][2] = data[4];
		} else {
			// Otherwise row ref + new level is added to activePlayer's stats: values 1 to 7 go to
			// stats 2, 4, 6, 0, 5, 10 and 9, and value 0 is ignored. Example: ref 10 at level 2
			// reads row 12.
			int level = ref + skillItem.getCount();
			for (int i = 0; i < GameData.skillBonuses[playerIndex][level].length; i++) {
				vals[i] = GameData.skillBonuses[playerIndex][level][i];
			}
			int length = vals.length;
			// Each upgrade adds the row for the level just reached, so bonuses from successive
			// levels pile up.
			for (int i = 0; i < length; i++) {
				switch (i) {
					case 1:
						activePlayer.stats[2] += vals[i];
						break;
					case 2:
						activePlayer.stats[4] += vals[i];
						break;
					case 3:
						activePlayer.stats[6] += vals[i];
						break;
					case 4:
						activePlayer.stats[0] += vals[i];
						break;
					case 5:
						activePlayer.stats[5] += vals[i];
						break;
					case 6:
						activePlayer.stats[10] += vals[i];
						break;
					case 7:
						activePlayer.stats[9] += vals[i];
				}
			}
		}
	}

	private static final void drawSkillMenu(Graphics graphics) {
		rectTable = getFrameRects(65539);
		drawFullFrame(graphics, 65539);
		for (int i = 0; i < GameEngine.partySize; i++) {
			unit member = (Player) GameEngine.getActor(GameEngine.partyIds[i]);
			drawFrameInRect(graphics, GameEngine.portraitFrames[member.info[0]] + 0, rectTable[i]);
			TextRenderer.drawString(graphics, member.getName(), rectTable[i + 3][1] + rectTable[i + 3][3] / 2, rectTable[i + 3][2] + 2, 17, 16777215);
		}
		Vector v = skillVectors[partyCursor[0]];
		int[] rectSkills = rectTable[6];
		fillRectFromArray(graphics, rectSkills, 0);
		// The tree is clipped to rect 6 and translated so (skillCursorX, skillCursorY) lands at
		// that rect's centre, keeping the chosen node in view.
		graphics.setClip(rectSkills[1], rectSkills[2], rectSkills[3], rectSkills[4]);
		graphics.translate(-skillCursorX + rectSkills[1] + rectSkills[3] / 2, -skillCursorY + rectSkills[2] + rectSkills[4] / 2);
		drawFullFrame(graphics, 66560 + partyCursor[0]);
		int learnedBase = 0;
		switch (partyCursor[0]) {
			case 0:
				learnedBase = 67840;
				break;
			case 1:
				learnedBase = 68096;
				break;
			case 2:
				learnedBase = 68352;
		}
		// Node i draws frame learnedBase + 2i once its skill has a level and learnedBase + 2i + 1
		// while it has none; skillRects[i + 10] shows its level out of 5.
		for (int i = 0; i < v.size(); i++) {
			short ref = GameData.skillTree[partyCursor[0]][i][8];
			ItemData item;
			if ((item = activePlayer.skills[Integer.parseInt((String) v.elementAt(ref))]).getCount() == 0) {
				drawFrameInRect(graphics, learnedBase + i * 2 + 1, skillRects[i]);
			} else {
				drawFrameInRect(graphics, learnedBase + i * 2, skillRects[i]);
			}
			Util.drawTextInRect(graphics, item.getCount() + "/5", skillRects[i + 10], true);
		}
		// Translation and clip are restored before the text below, which uses screen coordinates.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.setClip(0, 0, 240, 320);
		TextRenderer.drawString(graphics, "\u6280\u80fd\u70b9\u6570\uff1a" + GameEngine.skillPoints[partyCursor[0]], rectTable[8][1], rectTable[8][2], 20, 16777215);
		currentRect = rectTable[7];
		graphics.setColor(16777215);
		ItemData selectItem = null;
		short itemIndex = -1;
		if (v.size() > 0) {
			itemIndex = GameData.skillTree[partyCursor[0]][skillIndex][8];
			selectItem = activePlayer.skills[Integer.parseInt((String) v.elementAt(itemIndex))];
		}
		if (selectItem != null) {
			int textHeight = 0;
			String itemText = selectItem.getSkillName(partyCursor[0]);
			String descText = selectItem.getSkillText(partyCursor[0], itemIndex);
			// An unlearned skill gets an extra first line ahead of its description.
			if (selectItem.getCount() == 0) {
				descText = "\u672a\u4e60\u5f97" + "&" + descText;
			}
			descText = itemText + '&' + descText;
			if ((textHeight = drawWrappedTextIn(graphics, descText, textScrollOffset, currentRect, 20)) > currentRect[4] && scrollDelay-- < 0) {
				textScrollOffset -= 3;
			}
			if (-textScrollOffset > textHeight) {
				textScrollOffset = currentRect[4];
			}
		} else {
			drawTextAnchored(graphics, "\u7a7a", currentRect, 65);
		}
		if (messageShown) {
			drawMessage(graphics);
		}
		drawPartyNames(graphics, menuRects);
	}

	private static final void openQuestList() {
		questTabFocused = true;
		listFocusedFlag = false;
		Vector questRowsVector = new Vector();
		Vector questNamesVector = new Vector();
		questRects = getFrameRects(65540);
		// Only quests whose questStates entry is 0 are listed; the name is questTexts[2 * id] and
		// the stage list questTexts[2 * id + 1].
		for (int i = 0; i < Player.questList.size(); i++) {
			int questId = Integer.parseInt((String) Player.questList.elementAt(i));
			if (GameEngine.questStates[questId] == 0) {
				questNamesVector.addElement(GameEngine.questTexts[questId << 1]);
				Vector rowVector;
				(rowVector = new Vector()).addElement(String.valueOf(i) + " " + GameEngine.questTexts[questId << 1]);
				String progress = questStageText(GameEngine.questTexts[(questId << 1) + 1], GameEngine.questProgress[questId]);
				rowVector.addElement(" " + progress);
				String status = "";
				// Progress 1 to 99 gets one status label and 100 the other; any other value leaves
				// it empty.
				if (GameEngine.questProgress[questId] == 1) {
					status = status + "\u672a\u5b8c\u6210";
				} else if (GameEngine.questProgress[questId] > 1 && GameEngine.questProgress[questId] <= 99) {
					status = status + "\u672a\u5b8c\u6210";
				} else if (GameEngine.questProgress[questId] == 100) {
					status = status + "\u5df2\u5b8c\u6210";
				}
				rowVector.addElement(status);
				questRowsVector.addElement(rowVector);
			}
		}
		questRows = vectorsToArrays(questRowsVector);
		questNames = new String[questNamesVector.size()];
		for (int i = 0; i < questNames.length; i++) {
			questNames[i] = (String) questNamesVector.elementAt(i);
		}
		sortQuestList();
		// Sizes the pager for the new count while keeping the cursor's position where it still
		// fits.
		setPagerPosition(questCursor, questNames.length);
	}

	// Unfinished quests first, finished ones after
	private static void sortQuestList() {
		// Order within each group is kept; rows with an empty status fall into the second group.
		String[][] tmpRows = new String[questRows.length][];
		String[] tmpNames = new String[questNames.length];
		int cursor = 0;
		for (int i = 0; i < questRows.length; i++) {
			if (questRows[i][2].equals("\u672a\u5b8c\u6210")) {
				tmpRows[cursor] = new String[questRows[i].length];
				tmpNames[cursor] = questNames[i];
				tmpRows[cursor++] = questRows[i];
			}
		}
		for (int i = 0; i < questRows.length; i++) {
			if (!questRows[i][2].equals("\u672a\u5b8c\u6210")) {
				tmpRows[cursor] = new String[questRows[i].length];
				tmpNames[cursor] = questNames[i];
				tmpRows[cursor++] = questRows[i];
			}
		}
		questNames = tmpNames;
		questRows = tmpRows;
		rectTable = getFrameRects(65540);
	}

	private static final void drawQuestList(Graphics graphics) {
		rectTable = getFrameRects(65540);
		drawFullFrame(graphics, 65540);
		currentRect = rectTable[0];
		graphics.setColor(16777215);
		int[][] rects = { rectTable[0], rectTable[1], rectTable[2] };
		byte[] listCursor = questCursor;
		String[] names = questNames;
		String[][] contents = questRows;
		byte[] cursor = listCursor;
		// Three rows per page: name 5 px and status 65 px from the row's left edge, stopping at
		// the end of the list.
		if (cursor[2] > 0) {
			byte page = cursor[1];
			byte pageSize = cursor[3];
			graphics.setFont(FontInfo.font);
			for (int i = 0; i < cursor[3]; i++) {
				int index;
				if ((index = pageSize * page + cursor[8] + i) >= totalItems(cursor)) {
					break;
				}
				int color;
				if (i == cursor[0]) {
					if (listFocusedFlag) {
						setCursorFromRect(rects[i], 0, false);
					}
					drawFrameInRect(graphics, 65544, rects[i]);
					color = 15001352;
				} else {
					color = 11071986;
				}
				Util.drawOutlinedText(graphics, names[index], rects[i][1] + 5, rects[i][2] + (rects[i][4] - FontInfo.lineHeight) / 2 + 4, 20, color, 0);
				Util.drawOutlinedText(graphics, contents[index][2], rects[i][1] + 65, rects[i][2] + (rects[i][4] - FontInfo.lineHeight) / 2 + 4, 20, color, 0);
			}
		}
		drawFrameSlot(graphics, totalItems(questCursor), flatIndex(questCursor), rectTable[3]);
		currentRect = rectTable[4];
		if (questRows.length > 0) {
			graphics.setColor(16777215);
			int index = flatIndex(questCursor);
			int textHeight;
			// Stage text scrolls 1 px per frame, slower than the 3 px of the other descriptions.
			if ((textHeight = drawWrappedTextIn(graphics, questRows[index][1], textScrollOffset, currentRect, 20)) > currentRect[4] && scrollDelay-- < 0) {
				textScrollOffset--;
			}
			if (-textScrollOffset > textHeight) {
				textScrollOffset = currentRect[4];
			}
		} else {
			graphics.setColor(16777215);
			drawTextAnchored(graphics, "\u7a7a", currentRect, 65);
		}
		drawPartyNames(graphics, menuRects);
	}

	// Entries look like "#<progress>.<text>"; returns the text of the last entry reached
	private static String questStageText(String progressStr, int status) {
		// Each non-empty piece is read as a number up to its first '.' and text after it; every
		// piece whose number is at most status replaces the result, so with status 60 the pieces
		// 1.A and 50.B return B. With none qualifying the result is null.
		String[] rows = Util.split(progressStr, '#');
		String result = null;
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].length() > 0) {
				int hashPos = rows[i].indexOf('#'), dotPos = rows[i].indexOf('.');
				int statusValue = Integer.parseInt(rows[i].substring(hashPos + 1, dotPos));
				if (statusValue <= status) {
					result = rows[i].substring(dotPos + 1, rows[i].length());
				}
			}
		}
		return result;
	}

	private static void loadCategoryItems() {
		Vector itemVector = new Vector();
		// Rows are "id name", " price", " description" and " icon id"; the loop below keeps what
		// follows the first space, so "12 Sword" gives "Sword" and " 150" gives "150".
		merchantItems = ItemData.getShopItems(GameEngine.shopId);
		for (int i = 0; i < merchantItems.length; i++) {
			ItemData item = merchantItems[i];
			Vector row;
			(row = new Vector()).addElement(String.valueOf(item.getId()) + " " + item.getName());
			row.addElement(" " + String.valueOf(item.getPrice()));
			row.addElement(" " + item.getDescription());
			row.addElement(" " + item.getIconId());
			itemVector.addElement(row);
		}
		// shopCounts ends up holding icon id strings, which drawItemRows parses to draw icons.
		shopNames = new String[(shopRows = vectorsToArrays(itemVector)).length];
		shopPrices = new String[shopRows.length];
		shopCounts = new String[shopRows.length];
		for (int i = 0; i < shopNames.length; i++) {
			int start = shopRows[i][0].indexOf(" ") + 1, end = shopRows[i][0].length();
			shopNames[i] = shopRows[i][0].substring(start, end);
			start = shopRows[i][1].indexOf(" ") + 1;
			end = shopRows[i][1].length();
			shopPrices[i] = shopRows[i][1].substring(start, end);
			start = shopRows[i][3].indexOf(" ") + 1;
			end = shopRows[i][3].length();
			shopCounts[i] = shopRows[i][3].substring(start, end);
		}
		setPagerPosition(shopCursor, shopRows.length);
	}

	private static final void updateShop() {
		if (notEnoughMoney) {
			if (Input.isPressed(20608)) {
				notEnoughMoney = false;
			}
			return;
		}
		// Code 1 raises the quantity and code 2 lowers it, held within 0 to 99.
		if (quantityMode) {
			if (Input.isPressed(1)) {
				if (++quantity > 99) {
					quantity = 99;
					return;
				}
			} else if (Input.isPressed(2)) {
				if (--quantity < 0) {
					quantity = 0;
					return;
				}
			} else if (Input.isPressed(20608) && quantity > 0) {
				int totalCost;
				// Example: price 40 at quantity 3 costs 120; with less gold than that the shortage
				// notice opens and nothing is bought.
				if ((totalCost = selectedMerchantItem.getPrice() * quantity) > GameEngine.heroes[0].getGold()) {
					notEnoughMoney = true;
					return;
				}
				GameEngine.heroes[0].addGold(-totalCost);
				for (int i = 0; i < quantity; i++) {
					// Equipment gets a fresh instance per unit from the item's base id;
					// consumables are added once per unit.
					if (selectedMerchantItem.getCategory() == 0) {
						Player.addEquipment(ItemData.create(selectedMerchantItem.getCategory(), selectedMerchantItem.getBaseId(), -1));
					} else if (selectedMerchantItem.getCategory() == 1) {
						Player.addItem(selectedMerchantItem);
					}
				}
				quantityMode = false;
			} else if (Input.isPressed(40960)) {
				quantityMode = false;
			}
			return;
		}
		int result = handleScrollInput(shopListState);
		if (Input.isPressed(1) || Input.isPressed(2) || Input.isPressed(4) || Input.isPressed(8)) {
			scrollDelay = 10;
			textScrollOffset = 0;
		}
		if (Input.isAnyPressed()) {
			textScrollOffset = 0;
		}
		// Input is cleared only after a cancel or after opening the quantity panel.
		switch (result) {
			case -2:
				popState();
				if (GameEngine.resumeFlag) {
					GameEngine.setGameState((byte) 4);
					GameEngine.resumeFlag = true;
				} else {
					GameEngine.setGameState((byte) 4);
				}
				break;
			case -1:
				if (shopRows.length > 0 && shopListState[0] < shopCounts.length) {
					quantity = 0;
					quantityMode = true;
					selectedMerchantItem = merchantItems[shopListState[0]];
					break;
				}
				return;
			default:
				return;
		}
		Input.clear();
	}

	private static final void drawSystemMenu(Graphics graphics) {
		// While the drawHelpScreen page is open it replaces the whole menu.
		if (confirmExit) {
			GameEngine.fillBackground(graphics, 0);
			drawHelpScreen(graphics);
			return;
		}
		rectTable = getFrameRects(67584);
		drawFullFrame(graphics, 67584);
		int color = 0;
		for (int i = 0; i < systemLabels.length; i++) {
			currentRect = rectTable[i + 1];
			if (i == systemCursor[0]) {
				drawFrameInRect(graphics, 67585, currentRect);
				color = 13882888;
			} else {
				color = 10280928;
				drawFrameInRect(graphics, 67586, currentRect);
			}
			String t = systemLabels[i];
			// Entry 2 gets a suffix chosen by soundOn.
			if (i == 2) {
				t = t + (GameEngine.soundOn ? "  \u5f00" : "  \u5173");
			}
			Util.drawOutlinedText(graphics, t, currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - FontInfo.lineHeight) / 2 + 4, 17, color, 0);
		}
		currentRect = rectTable[0];
		Util.drawOutlinedText(graphics, "\u7cfb \u7edf", currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - FontInfo.lineHeight) / 2 + 4, 17, 10280928, 997751);
		if (messageShown) {
			drawMessage(graphics);
		}
		if (confirmReturn) {
			drawDialog(graphics, "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", "\u662f", "\u5426");
		}
	}

	public static void setActivePlayer(Player ap) {
		activePlayer = ap;
	}

	private static final void drawBattleMenu(Graphics graphics) {
		// The selected command draws its highlight, its frame (256 + index) raised 3 px, frame 262
		// higher up and its label 30 px above the rect's centre; the others draw only their frame.
		rectTable = getFrameRects(131584);
		drawFullFrame(graphics, 131584);
		for (int i = 0; i < battleLabels.length; i++) {
			currentRect = rectTable[i + 1];
			if (i == battleCursor[0]) {
				drawFrameInRect(graphics, 131585, currentRect);
				drawFrame(graphics, i + 256, currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2 - 3);
				drawFrame(graphics, 262, currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2 - 24);
				Util.drawOutlinedText(graphics, battleLabels[i], currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2 - 30, 17, 5679067, 0);
			} else {
				drawFrameInRect(graphics, i + 256, rectTable[i + 1]);
			}
		}
	}

	private static void drawPanel(Graphics graphics, int[] r, int color, int[] bd, boolean del, boolean lb, boolean tb, boolean rb, int flag) {
		int c = graphics.getColor();
		graphics.setColor(color);
		graphics.fillRect(r[1], r[2], r[3], r[4]);
		// Border colours go outward one pixel per entry, bd[0] being the outermost ring.
		if (bd != null) {
			int l = bd.length;
			for (int k = 0; k < l; k++) {
				graphics.setColor(bd[l - k - 1]);
				graphics.drawRect(r[1] - k, r[2] - k, r[3] + (k << 1), r[4] + (k << 1));
			}
		}
		// lb and rb add corner frames 513 and 515 at the bottom-left and bottom-right corners.
		if (lb) {
			drawFrameAtPoint(graphics, 513, r[1], r[2] + r[4]);
		}
		if (rb) {
			drawFrameAtPoint(graphics, 515, r[1] + r[3], r[2] + r[4]);
		}
		graphics.setColor(c);
	}

	private static void fillRectFromArray(Graphics g, int[] rect, int color) {
		fillRectColor(g, rect[1], rect[2], rect[3], rect[4], color);
	}

	public static final void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
		// The previous colour is restored, so callers' colour state is unchanged.
		int c = g.getColor();
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(c);
	}

	private static void drawDigitString(Graphics g, String s, int[] rect) {
		// One frame per character every 5 px from the rect's x: '1' to '9' use 131840 to 131848,
		// '0' 131849 and '/' 131850, and any other character leaves a gap. Example: "30/90" spans
		// five glyphs over 25 px.
		int len = s.length();
		int x = rect[1];
		for (int i = 0; i < len; i++) {
			switch (s.charAt(i)) {
				case '0':
					drawFrame(g, 131849, x, rect[2]);
					break;
				case '1':
					drawFrame(g, 131840, x, rect[2]);
					break;
				case '2':
					drawFrame(g, 131841, x, rect[2]);
					break;
				case '3':
					drawFrame(g, 131842, x, rect[2]);
					break;
				case '4':
					drawFrame(g, 131843, x, rect[2]);
					break;
				case '5':
					drawFrame(g, 131844, x, rect[2]);
					break;
				case '6':
					drawFrame(g, 131845, x, rect[2]);
					break;
				case '7':
					drawFrame(g, 131846, x, rect[2]);
					break;
				case '8':
					drawFrame(g, 131847, x, rect[2]);
					break;
				case '9':
					drawFrame(g, 131848, x, rect[2]);
					break;
				case '/':
					drawFrame(g, 131850, x, rect[2]);
			}
			x += 5;
		}
	}

	private static void drawQuantityPanel(Graphics g) {
		// Panels come from rects 1 to 6 of layout 131331; the total is quantity times price, and
		// the owned count is 0 when the item is not in a bag.
		int[][] rects = getFrameRects(131331);
		drawFullFrame(g, 131331);
		ItemData item = selectedMerchantItem;
		int c = 198955;
		int[] buyRect = rects[1];
		drawPanel(g, buyRect, c, null, false, false, false, false, 0);
		g.setColor(16777215);
		drawTextAnchored(g, "\u8d2d\u4e70", buyRect, 20);
		drawTextAnchored(g, item.getName(), buyRect, 24);
		int[] unitRect = rects[2];
		drawPanel(g, unitRect, c, null, false, false, false, false, 0);
		g.setColor(16777215);
		drawTextAnchored(g, "\u4e2a", unitRect, 24);
		int[] totalRect = rects[3];
		drawPanel(g, totalRect, c, null, false, false, false, false, 0);
		g.setColor(16777215);
		drawTextAnchored(g, "\u603b\u4ef7:" + (quantity * item.getPrice()), totalRect, 20);
		int[] ownedRect = rects[4];
		drawPanel(g, ownedRect, c, null, false, false, false, false, 0);
		int owned = 0;
		g.setColor(16777215);
		ItemData has;
		if ((has = Player.findItem(String.valueOf(item.getId()))) != null) {
			owned = has.getCount();
		}
		drawTextAnchored(g, "\u73b0\u6709:" + owned, ownedRect, 20);
		int[] quantityRect = rects[5];
		drawTextAnchored(g, String.valueOf(quantity), quantityRect, 20);
		int[] goldRect = rects[6];
		drawPanel(g, goldRect, c, null, false, false, false, false, 0);
		g.setColor(16777215);
		drawTextAnchored(g, String.valueOf(GameEngine.heroes[0].getGold()), goldRect, 17);
	}

	private static void drawStatBar(Graphics graphics, int[] rect, Player pl, int factorIndex, int bgColor, int fillColor, int borderColor) {
		int x = rect[1];
		int y = rect[2];
		int width = rect[3];
		int height = rect[4];
		// Filled width is value * width / max + 1: stats[1] over stats[2] for index 1, stats[3]
		// over stats[4] for 3, a fixed 300 for 20. Example: 50 of 200 over 40 px fills 11 px; any
		// other index fills nothing.
		int ratio = 0;
		switch (factorIndex) {
			case 1:
				ratio = pl.stats[factorIndex] * width / pl.stats[2] + 1;
				break;
			case 3:
				ratio = pl.stats[factorIndex] * width / pl.stats[4] + 1;
				break;
			case 20:
				ratio = pl.stats[factorIndex] * width / 300 + 1;
		}
		graphics.setColor(bgColor);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, ratio, height);
		graphics.setColor(borderColor);
		graphics.drawRect(x, y, width, height);
	}

	public static final void drawPartyStats(Graphics g) {
		getFrameRects(131328);
		drawFullFrame(g, 131328);
		Graphics g2 = g;
		int[][] rects = getFrameRects(131328);
		// Per member: portrait (info[1]) in rect i + 2, bars in i + 5 and i + 8, digit text in i +
		// 14 and i + 17 of layout 131328.
		for (int i = 0; i < GameEngine.partySize; i++) {
			Player pl;
			drawFrameInRect(g2, (pl = (Player) GameEngine.getActor(GameEngine.partyIds[i])).info[1] + 0, rects[i + 2]);
			drawStatBar(g2, rects[i + 5], pl, 1, 16484488, 16711680, 4064259);
			drawStatBar(g2, rects[i + 8], pl, 3, 5169916, 255, 152674);
			int[] hpTextRect = rects[i + 14];
			drawDigitString(g2, "" + pl.stats[1] + '/' + pl.stats[2], hpTextRect);
			int[] mpTextRect = rects[i + 17];
			drawDigitString(g2, "" + pl.stats[3] + '/' + pl.stats[4], mpTextRect);
		}
	}

	private static final void openBattleSkills() {
		int[][] rects;
		// The list starts hidden: slideOffset at minus the panel width and slideX at 240.
		slideOffset = slideMin = -(rects = getFrameRects(67328))[0][3];
		slideMax = 240;
		slideX = 240;
		pendingAction = null;
		byte[] cursor;
		(cursor = battleSkillCursor)[1] = 0;
		cursor[8] = 0;
		cursor[0] = 0;
		Vector vector = new Vector();
		ItemData[] skills = activePlayer.skills;
		for (int i = 0; i < skills.length; i++) {
			ItemData item;
			// Lists only skills with a level above 0 that are not kind 1, the kind that raises
			// stats when levelled in the skill tab.
			if ((item = skills[i]) != null && item.getCount() > 0 && item.getKind() != 1) {
				Vector row;
				(row = new Vector()).addElement(i + " " + item.getName());
				row.addElement(" " + item.getAttribute(9));
				row.addElement(" " + item.getDescription());
				row.addElement(String.valueOf(item.getIconId()));
				vector.addElement(row);
			}
		}
		battleSkillNames = new String[(battleSkillRows = vectorsToArrays(vector)).length];
		battleSkillIcons = new String[battleSkillRows.length];
		battleSkillCosts = new String[battleSkillRows.length];
		for (int i = 0; i < battleSkillNames.length; i++) {
			int indexOf = battleSkillRows[i][0].indexOf(" ");
			int length = battleSkillRows[i][0].length();
			battleSkillNames[i] = battleSkillRows[i][0].substring(indexOf + 1, length);
			battleSkillIcons[i] = battleSkillRows[i][3];
			int indexOf1 = battleSkillRows[i][1].indexOf(" ");
			int length1 = battleSkillRows[i][1].length();
			int cost;
			// Negative costs are a percentage of the maximum MP
			if ((cost = Integer.parseInt(battleSkillRows[i][1].substring(indexOf1 + 1, length1))) < 0) {
				// Example: cost -20 with stats[4] at 150 shows 30.
				battleSkillCosts[i] = String.valueOf(activePlayer.stats[4] * -cost / 100);
			} else {
				battleSkillCosts[i] = String.valueOf(cost);
			}
		}
		setPagerPosition(battleSkillCursor, battleSkillRows.length);
		// Row rects come from layout 67328 through the fixed index lists, four per column to match
		// the page size of 4.
		frameRectsA = new int[frameIdsA.length][];
		for (int i = 0; i < frameRectsA.length; i++) {
			frameRectsA[i] = rects[frameIdsA[i]];
		}
		frameRectsB = new int[frameIdsB.length][];
		for (int i = 0; i < frameRectsB.length; i++) {
			frameRectsB[i] = rects[frameIdsB[i]];
		}
		frameRectsC = new int[frameIdsC.length][];
		for (int i = 0; i < frameRectsC.length; i++) {
			frameRectsC[i] = rects[frameIdsC[i]];
		}
		slideIn = true;
		slideOut = false;
	}

	private static final void updateBattleSkills() {
		// Slide in: slideOffset rises 40 and slideX falls 56 per frame, clamped at 0; from 240,
		// slideX reaches 0 in five frames (184, 128, 72, 16, 0).
		if (slideIn) {
			slideOffset += 40;
			slideX -= 56;
			if (slideOffset > 0) {
				slideOffset = 0;
			}
			if (slideX < 0) {
				slideX = 0;
			}
			if (slideOffset == 0 && slideX == 0) {
				slideIn = false;
			}
			return;
		}
		// Slide out runs the same steps backwards; when both ends are reached the menu pops, and
		// with slideReturns set the command menu (120) is pushed again.
		if (slideOut) {
			slideOffset -= 40;
			slideX += 56;
			if (slideOffset < slideMin) {
				slideOffset = slideMin;
			}
			if (slideX > slideMax) {
				slideX = slideMax;
			}
			if (slideOffset == slideMin && slideX == slideMax) {
				slideOut = false;
				if (slideReturns) {
					popState();
					pushState(120);
					return;
				}
				popState();
			}
			return;
		}
		if (notEnoughMp) {
			if (Input.isPressed(20608)) {
				notEnoughMp = false;
				Input.clear();
			}
			return;
		}
		if (showPrompt2) {
			if (Input.isPressed(20608)) {
				showPrompt2 = false;
				Input.clear();
			}
			return;
		}
		int result;
		switch ((result = handlePagerInput(battleSkillCursor))) {
			case -2:
				slideReturns = true;
				slideOut = true;
				Battle.commandPending = false;
				break;
			case -1:
				if (battleSkillRows.length > 0) {
					int index = flatIndex(battleSkillCursor);
					short skillSlot = (short) parseLeadingInt(battleSkillRows[index][0]);
					if (activePlayer.canCast((int) skillSlot)) {
						ItemData skill;
						// For skills whose attribute 3 is 5 or 6, at least one combatant must have
						// state 512 or 256; otherwise showPrompt2 opens and nothing is queued.
						if ((skill = activePlayer.skills[skillSlot]).getAttribute(3) == 5 || skill.getAttribute(3) == 6) {
							int deadCount = 0;
							for (int i = 0; i < Battle.combatants.length; i++) {
								unit target;
								if ((target = Battle.combatants[i]).hasState(512) || target.hasState(256)) {
									deadCount++;
								}
							}
							if (deadCount <= 0) {
								showPrompt2 = true;
							}
						}
						if (!showPrompt2) {
							unit caster = activePlayer;
							short cost;
							if (caster != null) {
								short frameIndex = GameEngine.portraitFrames[caster.info[0]];
								short[][] table;
								// Cost is read from the level table chosen by the caster's
								// portrait frame, at the skill's slot and current level.
								cost = (table = ItemData.levelTable[frameIndex])[skillSlot][skill.getCount() - 1];
							} else {
								cost = 0;
							}
							pendingAction = new int[] { 1, cost, skill.getAttribute(3), skill.getAttribute(4), skill.getAttribute(5), skillSlot };
							popState();
						}
						break;
					}
					// messageShown is cleared so the message is shown and dismissed through
					// notEnoughMp.
					notEnoughMp = true;
					showMessage("\u6cd5\u529b\u4e0d\u8db3\uff01", "\u786e\u5b9a", null);
					messageShown = false;
					return;
				}
				break;
		}
	}

	private static final void openBattleItems() {
		int[][] rects;
		slideOffset = slideMin = -(rects = getFrameRects(67328))[0][3];
		slideMax = 240;
		slideX = 240;
		pendingAction = null;
		Vector vector = new Vector();
		Vector vector1 = new Vector();
		Enumeration e = Player.itemBag.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			ItemData item = (ItemData) Player.itemBag.get(key);
			Vector row;
			(row = new Vector()).addElement(key + " " + item.getName());
			row.addElement(" " + String.valueOf(item.getCount()));
			row.addElement(" " + item.getDescription());
			row.addElement(String.valueOf(item.getIconId()));
			short type;
			// Only consumables of type 0 or 2 are listed.
			if ((type = item.getType()) != 0 && type != 2) {
				if (type == 4) {
					vector1.addElement(row);
				}
				continue;
			}
			vector.addElement(row);
		}
		battleItemNames = new String[(battleItemRows = vectorsToArrays(vector)).length];
		battleItemCounts = new String[battleItemRows.length];
		battleItemIcons = new String[battleItemRows.length];
		for (int i = 0; i < battleItemNames.length; i++) {
			int indexOf = battleItemRows[i][0].indexOf(" ");
			int length = battleItemRows[i][0].length();
			battleItemNames[i] = battleItemRows[i][0].substring(indexOf + 1, length);
			int indexOf1 = battleItemRows[i][1].indexOf(" ");
			int length1 = battleItemRows[i][1].length();
			battleItemCounts[i] = "*" + battleItemRows[i][1].substring(indexOf1 + 1, length1);
			battleItemIcons[i] = battleItemRows[i][3];
		}
		// The pager is not rewound first, so the previous position is kept when it still fits the
		// new count.
		setPagerPosition(battleItemCursor, battleItemRows.length);
		frameRectsA = new int[frameIdsA.length][];
		for (int i = 0; i < frameRectsA.length; i++) {
			frameRectsA[i] = rects[frameIdsA[i]];
		}
		frameRectsB = new int[frameIdsB.length][];
		for (int i = 0; i < frameRectsB.length; i++) {
			frameRectsB[i] = rects[frameIdsB[i]];
		}
		frameRectsC = new int[frameIdsC.length][];
		for (int i = 0; i < frameRectsC.length; i++) {
			frameRectsC[i] = rects[frameIdsC[i]];
		}
		slideIn = true;
		slideOut = false;
	}

	private static final void updateBattleItems() {
		if (slideIn) {
			slideOffset += 40;
			slideX -= 56;
			if (slideOffset > 0) {
				slideOffset = 0;
			}
			if (slideX < 0) {
				slideX = 0;
			}
			if (slideOffset == 0 && slideX == 0) {
				slideIn = false;
			}
			return;
		}
		if (slideOut) {
			slideOffset -= 40;
			slideX += 56;
			if (slideOffset < slideMin) {
				slideOffset = slideMin;
			}
			if (slideX > slideMax) {
				slideX = slideMax;
			}
			if (slideOffset == slideMin && slideX == slideMax) {
				slideOut = false;
				if (slideReturns) {
					popState();
					pushState(120);
					return;
				}
				popState();
			}
			return;
		}
		if (showPrompt2) {
			if (Input.isPressed(20608)) {
				Input.clear();
				showPrompt2 = false;
			}
			return;
		}
		int result;
		switch ((result = handlePagerInput(battleItemCursor))) {
			case -2:
				slideReturns = true;
				slideOut = true;
				break;
			case -1:
				if (battleItemRows.length > 0) {
					int index = flatIndex(battleItemCursor);
					ItemData item;
					// The bag key is the number before the first space of column 0; items whose
					// attribute 2 is 5 or 6 need a combatant with state 512 or 256.
					if ((item = (ItemData) Player.itemBag.get(String.valueOf(parseLeadingInt(battleItemRows[index][0])))).getAttribute(2) == 5 || item.getAttribute(2) == 6) {
						int deadCount = 0;
						for (int i = 0; i < Battle.combatants.length; i++) {
							unit target;
							if ((target = Battle.combatants[i]).hasState(512) || target.hasState(256)) {
								deadCount++;
							}
						}
						if (deadCount <= 0) {
							showPrompt2 = true;
						}
					}
					if (!showPrompt2) {
						// Queues the item action and closes the menu.
						pendingAction = new int[] { 2, item.getId(), item.getAttribute(2), item.getAttribute(4), item.getAttribute(5), 0 };
						popState();
					}
					return;
				}
				break;
		}
	}

	private static void openMerchantList() {
		Vector vector = new Vector();
		// Always lists shop 0.
		merchantItems = ItemData.getShopItems(0);
		for (int i = 0; i < merchantItems.length; i++) {
			ItemData item = merchantItems[i];
			Vector row;
			(row = new Vector()).addElement(String.valueOf(item.getId()) + " " + item.getName());
			row.addElement(" " + String.valueOf(item.getPrice()));
			row.addElement(" " + item.getDescription());
			vector.addElement(row);
		}
		merchantRows = vectorsToArrays(vector);
		setPagerPosition(merchantCursor, merchantRows.length);
	}

	private static final void updateMerchant() {
		if (notEnoughMoney) {
			// Here the notice is a yes or no prompt: 20608 adds 10000 gold to the first hero
			// before closing, 40960 only closes.
			if (Input.isPressed(20608)) {
				Input.clear();
				GameEngine.heroes[0].addGold(10000);
				notEnoughMoney = false;
				return;
			}
			if (Input.isPressed(40960)) {
				Input.clear();
				notEnoughMoney = false;
			}
			return;
		}
		if (quantityMode) {
			// Code 2 raises and code 1 lowers the quantity here, the reverse of updateShop, and
			// each press is cleared.
			if (Input.isPressed(2)) {
				Input.clear();
				if (++quantity > 99) {
					quantity = 99;
					return;
				}
			} else if (Input.isPressed(1)) {
				Input.clear();
				if (--quantity < 0) {
					quantity = 0;
					return;
				}
			} else if (Input.isPressed(20608) && quantity > 0) {
				Input.clear();
				int totalCost;
				if ((totalCost = selectedMerchantItem.getPrice() * quantity) > GameEngine.heroes[0].getGold()) {
					notEnoughMoney = true;
					return;
				}
				GameEngine.heroes[0].addGold(-totalCost);
				for (int i = 0; i < quantity; i++) {
					if (selectedMerchantItem.getCategory() == 0) {
						Player.addEquipment(ItemData.create(selectedMerchantItem.getCategory(), selectedMerchantItem.getBaseId(), -1));
					} else if (selectedMerchantItem.getCategory() == 1) {
						Player.addItem(selectedMerchantItem);
					}
				}
				quantityMode = false;
			} else if (Input.isPressed(40960)) {
				Input.clear();
				quantityMode = false;
			}
			return;
		}
		int result;
		switch ((result = handlePagerInput(merchantCursor))) {
			// Cancel returns to the battle command menu.
			case -2:
				popState();
				pushState(120);
				break;
			case -1:
				if (merchantRows.length > 0) {
					quantity = 0;
					quantityMode = true;
					selectedMerchantItem = merchantItems[flatIndex(merchantCursor)];
					return;
				}
				break;
		}
	}

	private static String[][] vectorsToArrays(Vector vector) {
		// Turns a Vector of string Vectors into rows of cells, then empties the source Vector.
		String[][] rows = new String[vector.size()][];
		for (int i = 0; i < rows.length; i++) {
			Vector row;
			String[] cells = new String[(row = (Vector) vector.elementAt(i)).size()];
			for (int j = 0; j < cells.length; j++) {
				cells[j] = (String) row.elementAt(j);
			}
			rows[i] = cells;
		}
		vector.removeAllElements();
		return rows;
	}

	private static int parseLeadingInt(String s) {
		try {
			// "12 Potion" gives 12; a non-numeric prefix prints its stack trace and gives 0. Rows
			// built in this class always have a space after the key.
			return Integer.parseInt(s.substring(0, s.indexOf(" ")), 10);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static final void drawCharacterPortrait(Graphics g, int id, unit u, int idx, boolean flashCursor) {
		int color = g.getColor(), arg1 = id;
		int[][] rs = getFrameRects(arg1);
		Graphics g2 = g;
		drawFullFrame(g2, id);
		// For layouts 196608 and 196609 the icon goes in rect 3, the layout is drawn again over
		// it, rect 1 shows the status name when stats[21] is not negative, and rect 2 gets a
		// bobbing frame.
		if (id == 196608 || id == 196609) {
			short statusId;
			computeAnchorPoint(rs[3], 65);
			if (idx >= 0) {
				GameEngine.drawIcon(g2, (byte) 1, idx, rs[3][1] + rs[3][3] / 2, rs[3][2] + rs[3][4] / 2, null);
			}
			drawFullFrame(g2, id);
			idx = rs[1][1];
			arg1 = rs[1][2];
			if ((statusId = u.stats[21]) >= 0) {
				Util.drawOutlinedText(g2, GameEngine.getStatusName(statusId) + ":", idx + 3, arg1 + (rs[1][4] - FontInfo.lineHeight) / 2 + 2, 20, 16776960, 0);
			}
			if (flashCursor) {
				idx = rs[2][1];
				arg1 = rs[2][2];
				drawFrameAtPoint(g2, 1281, idx, arg1 + portraitFlashTimer);
				// The bob offset cycles 0 to 4 px: after drawing at 4 the counter passes 3 and
				// resets.
				if (portraitFlashTimer++ > 3) {
					portraitFlashTimer = 0;
				}
			}
		}
		// Restores the caller's colour.
		g.setColor(color);
	}

	public static final int[][] getFrameRectsAlias(int key) {
		int[][] rs = getFrameRects(key);
		return rs;
	}

	static {
		String[] priceColumns = { "\u540d\u79f0", "\u4ef7\u683c", "\u6570\u91cf" };
		String[] skillColumns = { "\u540d\u79f0", "\u719f\u7ec3\u5ea6", "\u6d88\u8017MP" };
		pairLabels = new String[] { "xx", "yy" };
		// Each cursor starts on its first entry with its label count and key mode.
		resetCursor(pairCursor = new byte[3], pairLabels.length, 0);
		menuLabels = new String[] { "\u65b0\u6e38\u620f", "\u7ee7\u7eed", "\u66f4\u591a\u6e38\u620f", "\u5e2e\u52a9", "\u5173\u4e8e", "\u58f0\u97f3", "\u9000\u51fa" };
		resetCursor(menuCursor = new byte[3], menuLabels.length, 0);
		// gameStarted starts true; the system menu's return-to-title path is the only place here
		// that clears it.
		gameStarted = true;
		scrollLimits = new int[] { -1, 20, 20, 200, 280 };
		gameMenuLabels2 = new String[] { "\u5c5e\u6027", "\u88c5\u5907", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1" };
		resetCursor(gameMenuCursor2 = new byte[3], gameMenuLabels2.length, 0);
		partyCursor = new byte[3];
		partyLabels = GameData.slotNames;
		// Item menu pager: 16 per page with style 4.
		initPager(itemMenuCursor2 = new byte[9], 0, 16, (byte) -1, (byte) 2, 4);
		resetCursor(itemActionCursor = new byte[3], 0, 1);
		resetCursor(spareCursor = new byte[3], 0, 1);
		// 60 slots shown as 3 rows of 4 for the item grid.
		initScrollState(listState2 = new int[8], 60, 3, 4);
		categoryNames = new String[] { "\u5168\u90e8", "\u6b66\u5668", "\u9632\u5177", "\u978b\u5b50", "\u5934\u51a0", "\u6212\u6307", "\u9053\u5177", "\u91cd\u8981\u7269\u54c1" };
		skillRectGroups = new int[3][][];
		// Quest pager of 3 per page matches the three row rects in drawQuestList; the shop pager
		// holds 6.
		initPagerState(questCursor = new byte[9], 0, 3, (byte) -1, (byte) 2);
		initPagerState(shopCursor = new byte[9], 0, 6, (byte) -1, (byte) 2);
		initScrollState(shopListState = new int[8], 60, 3, 3);
		systemLabels = new String[] { "\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u58f0\u97f3", "\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355" };
		resetCursor(systemCursor = new byte[3], systemLabels.length, 1);
		battleLabels = new String[] { "\u653b\u51fb", "\u6280\u80fd", "\u7269\u54c1", "\u9632\u5fa1", "\u9003\u8dd1" };
		resetCursor(battleCursor = new byte[3], battleLabels.length, 0);
		// Battle pagers hold 4 rows, matching the four rect indexes in each of frameIdsA,
		// frameIdsB and frameIdsC.
		initPager(battleSkillCursor = new byte[9], 0, 4, (byte) -1, (byte) 2, 2);
		initPager(battleItemCursor = new byte[9], 0, 4, (byte) -1, (byte) 2, 2);
		// Indexes into layout 67328: A for names, B for the second text column, C for icons.
		frameIdsA = new int[] { 6, 7, 8, 9 };
		frameIdsB = new int[] { 10, 11, 12, 13 };
		frameIdsC = new int[] { 2, 3, 4, 5 };
		initPagerState(merchantCursor = new byte[9], 0, 4, (byte) -1, (byte) 2);
		emptyShort = new short[2];
	}
}
