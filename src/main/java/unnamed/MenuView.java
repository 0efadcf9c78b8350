/*
 * Keeps a tree of menu entries, each level a circular doubly linked ring of MenuItem siblings
 * under a hidden root item, and shows, drives and closes it as a popup over a PageWindow.
 * open(PageWindow) saves the page's soft-key commands and has to run first, because
 * updateSelection and filterItem read the session it stores; close restores those commands and
 * drops the session. Painting either lays out the current level as a tile grid (open(Painter)) or
 * draws every level from the top down to the selection as cascading lists (paint). Both write each
 * drawn item's bounds back into the item, and hitTest reads them after resetLayout has marked
 * every undrawn item with x = -1. Keys and pointer events move the shared selected item and re-run
 * the enabling rules for the menu type. On activation they close the menu and pass the chosen
 * item's code or id on to the display or window.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

public final class MenuView {

	/**
	 * Every node created by addItem, kept only so clear can unlink them; navigation never reads
	 * this vector and uses the parent, child, prev and next links instead.
	 */
	private Vector items = null;
	private AppConfig display = null;
	/**
	 * Page the menu is open on, set by open(PageWindow) and nulled by close; updateSelection,
	 * filterItem and checkItemAccess call it, so they fail while the menu is closed.
	 */
	public PageWindow session = null;
	/**
	 * Left and right commands the page had before opening; close hands both back to the page.
	 */
	public Command2 entryState = null;
	public Command2 exitState = null;
	/**
	 * Key characters in row order for menu type -125, so indexOf turns a pressed key into a row
	 * index.
	 */
	private static String keyChars = "0123456789*#";
	/**
	 * Chooses the enabling rules in updateSelection, whether rows get a number prefix and key
	 * badges, and how activation is delivered: -125 sends the item id to the window, other
	 * negative types go through sendCode, and non-negative types through setState.
	 */
	private byte menuType = 0;
	/**
	 * 1 from open(PageWindow) until close, 0 otherwise; clear and handleKey test it before
	 * closing.
	 */
	public byte active = 0;
	/**
	 * Hidden top of the tree: items added with a null parent hang under it, and every upward walk
	 * stops when it reaches it.
	 */
	private MenuItem rootItem = null;
	private MenuItem selected = null;
	/**
	 * True when updateSelection found no enabled sibling; handleKey then only allows going back a
	 * level or closing.
	 */
	private boolean noSelection = false;
	/**
	 * Top-left anchor of the open menu, -1 when unset; close resets both so the next paint places
	 * the window again.
	 */
	public int savedX = -1;
	public int savedY = -1;
	/**
	 * Drawing cursor moved while painting; paintList leaves it at the selected row so the next,
	 * deeper list is drawn beside that row.
	 */
	private int curX = -1;
	private int curY = -1;
	/**
	 * Lets activate show its hint text once per menu instance; it is cleared after the first
	 * matching action.
	 */
	private boolean hintPending = true;
	/**
	 * Lower bound for list width, recomputed by every paintList call as three character widths of
	 * the current font.
	 */
	public static int minItemWidth = 60;

	public MenuView(AppConfig app) {
		// Default capacity 40 and menu type 0.
		this(40, 0, app);
	}

	public MenuView(final int capacity, final int menuType, AppConfig display) {
		this(capacity, menuType, display, (byte) 0);
	}

	/**
	 * capacity only sizes the vector at first; the tree grows without limit through addItem.
	 */
	public MenuView(int capacity, int menuType, AppConfig display, byte flag) {
		items = new Vector(capacity);
		rootItem = new MenuItem();
		this.display = display;
		this.menuType = (byte) menuType;
		rootItem.label = "root";
	}

	/**
	 * Same as the four-argument addItem with id 0.
	 */
	public final MenuItem addItem(String label, byte actionCode,
			MenuItem lastItem) {
		return this.addItem(label, 0, actionCode, lastItem);
	}

	/**
	 * 메뉴항목추가. <br>
	 * 메뉴항목의 값 및 부모 메뉴항목을 지정 후 리스트에 추가한다.
	 * 
	 * @param label
	 *            메뉴항목 텍스트
	 * @param id
	 *            메뉴항목 아이디
	 * @param code
	 *            메뉴항목 코드
	 * @param parent
	 *            부모 메뉴항목
	 * @return 추가된 메뉴항목
	 */
	public final MenuItem addItem(final String label, final int id, int code,
			MenuItem parent) {
		// id is narrowed to short and code to byte, so a code of 200 is stored as -56 and matches
		// the negative cases of the switches.
		final MenuItem item = new MenuItem();
		item.label = label;
		item.id = (short) id;
		item.code = (byte) code;

		if (parent == null) {
			parent = rootItem;
		}
		item.parent = parent;
		// A first child links to itself in both directions, making a one-element ring; every
		// sibling walk is a do/while that stops on reaching parent.child again.
		if (parent.child == null) {
			parent.child = item;
			item.prev = item;
			item.next = item;
		} else {
			// find the last item of the circular sibling list
			MenuItem nextItem = parent.child;
			// Walks forward to the item whose next is the first child. With ring A, B: stop at B,
			// set B.next = C, A.prev = C, C.prev = B, C.next = A, giving A, B, C in insertion
			// order.
			while (true) {
				if (nextItem.next == nextItem.parent.child) {
					// connect last item to this item
					nextItem.next = item;
					// set previous of first item to this
					parent.child.prev = item;
					// connect this item backward (to its previous)
					item.prev = nextItem;
					// connect this item forward (to its first)
					item.next = parent.child;
					break;
				}
				nextItem = nextItem.next;
			}
		}
		// Only records the node for clear; the tree links above are what make it visible.
		items.addElement(item);
		return item;
	}

	/**
	 * Draws the selected item's level as a grid of tiles near the bottom of the screen, with a
	 * title bar and back item when the level is a submenu, and stores each tile's bounds for
	 * hitTest.
	 */
	public final void open(Painter painter) {
		// Clears the bounds of every node, so items outside this level keep x = -1 and hitTest
		// skips them.
		this.resetLayout();

		if (this.selected == null) {
			this.selected = this.rootItem.child;
		}

		int fontId;
		final int charW = IoUtils.charWidth(fontId = IoUtils.fontId(painter.getFont()));
		int lineH = IoUtils.fontHeight(fontId);
		final int availWidth = AppConfig.screenWidth - 8;
		int padding = 12;
		// Each column needs at least four character widths plus 12 pixels: with screenWidth 240
		// and charW 12, availWidth is 232, the minimum cell is 60 and columns is 3.
		final int columns = availWidth / ((charW << 2) + 12);

		// count menu items
		int count = 0;
		MenuItem item2 = this.selected.parent.child;
		do {
			++count;
		} while ((item2 = item2.next) != this.selected.parent.child);
		// Rounds up, so 7 items in 3 columns give 3 rows.
		final int rows = (count + columns - 1) / columns;
		final int titleH = lineH + 10 + 3;

		// shrink the cell padding until the window fits in 3/4 of the display
		int itemHeight;
		int windowH;
		do {
			// Row height is the font line plus padding on both sides, with 3-pixel gaps between
			// rows; lineH 16, 3 rows and padding 12 give 40 * 3 + 6 = 126. padding drops by 2 per
			// pass until the window fits in three quarters of fullHeight or padding reaches 2.
			windowH = (itemHeight = lineH + (padding << 1)) * rows + 3 * (rows - 1);
			if (this.selected.parent != null && this.selected.parent != this.rootItem) {
				windowH += titleH;
			}
			padding -= 2;
		} while (windowH > AppConfig.fullHeight * 3 / 4 && padding > 2);

		// Places the window so its bottom ends 8 pixels above screenHeights[0].
		this.curY = this.savedY = AppConfig.screenHeights[0] - windowH - 2 - 6;
		this.savedX = 1;
		this.curX = 1;
		int itemRestW;
		// Leftover width is shared among columns: 232 - 3 * 60 = 52 gives 17 extra pixels per
		// column and a remainder windowEx of 1 pixel.
		final int extraW = (itemRestW = availWidth - ((charW << 2) + 12) * columns) / columns;
		final int windowEx = itemRestW % columns;
		final int itemW = (charW << 2) + 12 + extraW;
		final int frameX = this.curX + 1;
		final int frameY = this.curY + 1;
		final int frameW = AppConfig.screenWidth - 4;
		final int frameH = windowH + 6 - 2;

		// window background
		painter.setColor(Resources.colors[335]);
		painter.graphics.fillRect(frameX, frameY, frameW, frameH);
		// Only a submenu level gets a title bar, showing the parent's label.
		if (this.selected.parent != null && this.selected.parent != this.rootItem) {
			// title bar
			painter.drawBar(this.curX + 1, this.curY + 1,
					AppConfig.screenWidth - 4, titleH, Resources.colors,
					337, 8);
			painter.setColor(Resources.colors[345]);
			painter.drawSeparator(this.curX + 1, this.curY + 1,
					this.curX - 1 + AppConfig.screenWidth - 4, this.curY + 1,
					false);
			// title text
			painter.setColor(Resources.colors[346]);
			painter.drawText(this.selected.parent.label, this.curX + 10 + 1,
					this.curY + 1, AppConfig.screenWidth - 4,
					titleH, 1, 2, false);

			// back button
			final int backItemW = (charW << 1) + 12;
			lineH += 10;
			this.display.pendingItem.x = (short) (this.curX + 3 + availWidth - backItemW - 1);
			this.display.pendingItem.y = (short) (this.curY + 3);
			this.display.pendingItem.width = (short) backItemW;
			this.display.pendingItem.height = (short) lineH;
			paintItem(painter, this.display.pendingItem);
		}

		// menu frame
		painter.setColor(Resources.colors[336]);
		painter.drawBox(this.curX, this.curY, AppConfig.screenWidth - 2,
				windowH + 6, 1, false);

		// Moves the cursor below the title bar, or 3 pixels below the frame top, before placing
		// tiles.
		if (this.selected.parent != null && this.selected.parent != this.rootItem) {
			this.curY += titleH + 3;
		} else
			this.curY += 3;
		this.curX = 4;

		// item layout and paint
		int cellCount = 0;
		item2 = this.selected.parent.child;
		int remaining = windowEx;
		do {
			item2.x = (short) this.curX;
			item2.y = (short) this.curY;
			// The first windowEx tiles of each row take one more pixel each, so the remainder from
			// the division is spread across the row.
			final int extra = remaining-- > 0 ? 1 : 0;
			item2.height = (short) itemHeight;
			item2.width = (short) (itemW + extra - 2 - 1);
			paintItem(painter, item2);
			item2 = item2.next;
			this.curX += itemW + extra + 2 - 1;
			// After every columns-th tile the cursor returns to the left edge and drops one row
			// plus the 3-pixel gap, and the remainder pixels are handed out again.
			if (++cellCount % columns == 0) {
				this.curX = 4;
				this.curY += itemHeight + 3;
				remaining = windowEx;
			}
		} while (item2 != this.selected.parent.child);

		AppConfig.getScrollBar().draw(painter, frameX, frameY, frameW, frameH, false);
	}

	/**
	 * Fills an item's cell and label: kind 16 (the back item) and ordinary items each have a
	 * selected and an unselected palette, and an item counts as selected only when it is also
	 * enabled.
	 */
	private void paintItem(Painter painter, MenuItem item) {
		int menuC;
		int frontC;
		int borderC;

		if (item == this.selected && item.enabled) {
			if (item.kind == 16) {
				menuC = Resources.colors[356];
				frontC = 357;
				borderC = 8;
			} else {
				menuC = Resources.colors[379];
				frontC = 369;
				borderC = 10;
			}
		} else if (item.kind == 16) {
			menuC = Resources.colors[347];
			frontC = 348;
			borderC = 8;
		} else {
			menuC = (item.enabled ? Resources.colors[366]
					: Resources.colors[367]);
			frontC = 365;
			borderC = 1;
		}

		painter.drawBar(item.x, item.y, item.width,
				item.height, Resources.colors, frontC, borderC);
		painter.setColor(menuC);
		painter.drawText(item.label, item.x, item.y,
				item.width, item.height, 2, 2, false);

		// A 9-pixel triangle in the lower right corner marks items that open a submenu; the back
		// item never gets one.
		if (item.child != null && item.kind != 16) {
			// submenu marker in the lower right corner
			final int markX = item.x + item.width - 2;
			final int markY = item.y + item.height - 9 - 2;
			painter.setColor(item == this.selected ? Resources.colors[380]
					: Resources.colors[368]);
			painter.graphics.fillTriangle(markX, markY, markX, markY + 9, markX
					- 9, markY + 9);
		}
	}

	/**
	 * Draws the selection path as cascading lists starting from the saved anchor: the top level
	 * first, then each deeper level placed next to the row of the level above.
	 */
	public final void paint(Painter painter) {
		this.resetLayout();
		this.curX = this.savedX;
		this.curY = this.savedY;
		final Stack stack = new Stack();

		if (this.selected == null) {
			this.selected = this.rootItem.child;
		}

		// collect the path from the selected item up to the root
		MenuItem item = this.selected;
		do {
			stack.push(item);
		} while ((item = item.parent) != null && item != this.rootItem);

		// paint the menu levels from the top down
		while (stack.size() != 0) {
			// Only the last list drawn, the one holding the selection, gets the active palette.
			this.paintList((MenuItem) stack.pop(), painter,
					stack.size() == 0);
		}
	}

	/**
	 * Draws the ring of siblings around selectObj as a vertical list at curX and curY, paging it
	 * with arrows when it is taller than the screen, and stores each drawn row's bounds for
	 * hitTest.
	 */
	private final void paintList(MenuItem selectObj, Painter painter, boolean isLevel) {
		if (selectObj == null) {
			return;
		}

		final MenuItem initItem = selectObj;
		MenuItem item2 = selectObj.parent.child;

		final Vector childList = new Vector(8);
		int fontId;
		int itemH = IoUtils.fontHeight(fontId = IoUtils.fontId(painter.getFont())) + 2;
		int selectIndex = 99999;
		int windowW = 0;
		final int dotW = IoUtils.stringWidth(fontId, "9.");
		final int keyW = (IoUtils.charWidth(fontId) << 1) + 7;
		// The widest row sets the list width: label plus a "9." prefix width unless the type is
		// -125, plus room for key badges on types 0 and 1, plus 7 pixels for a submenu arrow.
		do {
			int itemW = IoUtils.stringWidth(fontId, item2.label);

			if (this.menuType != -125) {
				itemW += dotW;
			}

			if ((this.menuType == 0 || this.menuType == 1)
					&& MenuCanvas.keyToChars((short) item2.code) != null) {
				itemW += keyW;
			}

			if (item2.child != null) {
				itemW += 7;
			}
			if (windowW < itemW) {
				windowW = itemW;
			}

			if (item2 == initItem) {
				selectIndex = childList.size();
			}

			childList.addElement(item2);
		} while ((item2 = item2.next) != initItem.parent.child);

		minItemWidth = IoUtils.charWidth(fontId) * 3;
		if (windowW < minItemWidth) {
			windowW = minItemWidth;
		}
		// Adds 10 pixels of margin to the width; the extra pixel on itemH leaves a gap between
		// rows.
		windowW += 10;
		itemH++;

		final int size = childList.size();
		int globalItemH = itemH * size;
		final boolean useMCS = AppConfig.touchEnabled && !DeviceProfile.isSubPlatform3();
		final int deltaY = AppConfig.screenHeights[0]
				- Math.max(AppConfig.topBars[1], AppConfig.bottomBars[1]);
		// With itemH 20, a usable height deltaY of 150 and 10 rows, 200 > 150 turns paging on:
		// paintH is 7, 6 rows are drawn and the list is 7 rows high, leaving half a row above and
		// below for the arrows.
		final boolean enablePagination = globalItemH > deltaY;
		final int paintH = deltaY / itemH;
		int paintCount = size;
		if (enablePagination) {
			globalItemH = ((paintCount = paintH - 1) + 1) * itemH;
			// Marks the parent as paged so hitTest also checks the arrow bands of this level.
			initItem.parent.kind = 1;
		}

		// On touch screens a first list is right-aligned and each deeper list opens to the left of
		// its parent, overlapping it by 2 pixels; otherwise a first list starts at x = 1 and
		// deeper lists open to the right.
		if (useMCS) {
			this.curX = (this.curX == -1) ? AppConfig.screenWidth - windowW - 1
					: this.curX - (windowW - 2);
		} else if (this.curX == -1) {
			this.curX = 1;
		}

		// With a sub page open and fontMode 2 the list sits one font line and 6 pixels above
		// screenHeights[0]; a first list is bottom-aligned; a deeper list that would pass 4 pixels
		// above the bottom is lifted, but not above the taller of the two bars.
		if (this.display.getWindow().isSubPageOpen() && AppConfig.fontMode == 2) {
			this.curY = AppConfig.screenHeights[0]
					- globalItemH
					- IoUtils.fontHeight(AppConfig.font) - 6;
		} else if (this.curY == -1) {
			this.curY = AppConfig.screenHeights[0]
					- globalItemH;
		} else if (this.curY + globalItemH > AppConfig.screenHeights[0] - 4) {
			this.curY = AppConfig.screenHeights[0]
					- 4 - globalItemH;
			this.curY = Math.max(this.curY,
					Math.max(AppConfig.topBars[1],
							AppConfig.bottomBars[1]));
		}

		// Clamps the window to the left, right and top screen edges after all placement rules.
		if (this.curX < 0) {
			this.curX = 0;
		}

		if (this.curX + windowW > AppConfig.screenWidth) {
			this.curX = AppConfig.screenWidth
					- windowW;
		}

		if (this.curY < 0) {
			this.curY = 0;
		}

		final int[] colorsArr = Resources.colors;
		final int initY = this.curY;
		painter.graphics.setColor(isLevel ? colorsArr[26]
				: colorsArr[30]);
		painter.graphics.fillRect(this.curX, this.curY, windowW,
				globalItemH);
		painter.graphics.setColor(isLevel ? colorsArr[27]
				: colorsArr[37]);
		painter.graphics
				.drawRect(this.curX + 1, this.curY + 1, windowW - 2,
						globalItemH - 2);
		painter.graphics.setColor(isLevel ? colorsArr[28]
				: colorsArr[38]);
		painter.graphics.drawRect(this.curX, this.curY, windowW,
				globalItemH);

		// Starts at the list top and becomes the y of the selected row when that row is drawn, so
		// a deeper list starts level with it.
		int scrollItemTop = this.curY;
		int firstVisible = 0;

		if (enablePagination) {
			// up arrow
			final int k = this.curX + (windowW >> 1);
			final int n5 = this.curY + (itemH >> 2);
			painter.graphics.setColor(isLevel ? colorsArr[33]
					: colorsArr[34]);
			painter.graphics.drawLine(k, n5, k, n5);
			painter.graphics.drawLine(k - 1, n5 + 1, k + 1,
					n5 + 1);
			painter.graphics.drawLine(k - 2, n5 + 2, k + 2,
					n5 + 2);
			painter.graphics.drawLine(k - 3, n5 + 3, k + 3,
					n5 + 3);

			this.curY += itemH >> 1;
			// Scrolls just far enough to show the selection in the last visible row: with 6
			// visible rows and selectIndex 8, firstVisible is 3 and rows 3 to 8 are drawn.
			firstVisible = selectIndex - (paintCount - 1) > 0 ? selectIndex
					- (paintCount - 1) : 0;
		}

		// 49 is the character '1'
		int digit = firstVisible + 49;

		for (int index = firstVisible; index < paintCount + firstVisible; ++index) {
			final MenuItem item3 = (MenuItem) childList.elementAt(index);
			item3.x = (short) this.curX;
			item3.y = (short) this.curY;
			item3.width = (short) windowW;
			item3.height = (short) itemH;

			final boolean isSelected = index == selectIndex;
			if (isSelected && item3.enabled) {
				scrollItemTop = this.curY;
				painter.save();
				painter.drawGradient(new int[] {
								colorsArr[29],
								colorsArr[53],
								colorsArr[54],
								colorsArr[55],
								colorsArr[56] }, this.curX + 2, this.curY + 2,
						windowW - 3, itemH - 3, false, 0, 5);
				painter.restore();
			}

			if (!item3.enabled) {
				painter.setColor(isLevel ? colorsArr[31] : colorsArr[39]);
			} else if (isSelected) {
				painter.setColor(isLevel ? colorsArr[32] : colorsArr[52]);
			} else {
				painter.setColor(isLevel ? colorsArr[33] : colorsArr[34]);
			}

			String itemText;
			if (this.menuType != -125) {
				// Prefixes the label with the row's character and '.', so the row at index 3 reads
				// "4." followed by the label.
				itemText = IoUtils.appendLabel(new String(new byte[] { (byte) digit,
						46 }), item3.label);
			} else {
				itemText = item3.label;
			}

			painter.drawText(itemText, this.curX + 4, this.curY + 2,
					windowW - 3, itemH - 3, 1, 2, false);

			char[] keyLabels;

			// Types 0 and 1 draw one boxed badge per character from keyToChars at the right end of
			// the row, each one character wide with 3 pixels between badges.
			if ((this.menuType == 0 || this.menuType == 1)
					&& (keyLabels = MenuCanvas.keyToChars((short) item3.code)) != null) {
				final int itemDim = IoUtils.charWidth(fontId);
				final int wI = itemH - 5;
				int itemX = this.curX + windowW - (itemDim << 1) - 6;
				final int itemY = this.curY + 3;
				final int[] array2 = new int[3];

				if (!item3.enabled) {
					array2[0] = colorsArr[49];
					array2[1] = colorsArr[50];
					array2[2] = colorsArr[51];
				} else if (isSelected) {
					array2[0] = colorsArr[46];
					array2[1] = colorsArr[47];
					array2[2] = colorsArr[48];
				} else {
					array2[0] = colorsArr[43];
					array2[1] = colorsArr[44];
					array2[2] = colorsArr[45];
				}

				for (int i = 0; i < keyLabels.length; ++i) {
					painter.setColor(array2[0]);
					painter.graphics.fillRect(itemX + 1, itemY + 1,
							itemDim - 2, wI - 2);
					painter.drawBox(itemX, itemY, itemDim, wI, 0,
							false);
					painter.setColor(array2[1]);
					painter.graphics.drawLine(itemX + 1, itemY + 1,
							itemX + itemDim - 2, itemY + 1);
					painter.setColor(array2[2]);
					painter.drawText(new String(keyLabels, i, 1), itemX,
							itemY, itemDim, wI, 2, 2, false);
					itemX += itemDim + 3;
				}
			}

			++digit;
			// Rows with children get a small triangle at the right edge pointing toward where the
			// deeper list opens.
			if (item3.child != null) {
				// submenu marker
				final int markX = this.curX + windowW - 6 + 3;
				final int markY = this.curY + (itemH >> 1);
				painter.save();
				painter.setColor(isSelected ? colorsArr[32] : (isLevel ? colorsArr[33] : colorsArr[34]));
				painter.graphics.fillTriangle(markX, markY,
						markX - 4, markY - 4, markX - 4,
						markY + 4);
				painter.restore();
			}

			this.curY += itemH;
		}

		if (enablePagination) {
			// down arrow
			final int arrowX = this.curX + (windowW >> 1);
			final int n6 = this.curY + (itemH >> 2);
			painter.setColor(isLevel ? colorsArr[33] : colorsArr[34]);
			painter.graphics.drawLine(arrowX, n6, arrowX, n6);
			painter.graphics.drawLine(arrowX - 1, n6 - 1, arrowX + 1,
					n6 - 1);
			painter.graphics.drawLine(arrowX - 2, n6 - 2, arrowX + 2,
					n6 - 2);
			painter.graphics.drawLine(arrowX - 3, n6 - 3, arrowX + 3,
					n6 - 3);
		}

		AppConfig.getScrollBar().draw(painter, this.curX, initY, windowW + 1, globalItemH + 1, false);
		// Leaves curY at the selected row for the next level; without touch, curX also moves to
		// the list's right edge minus 2 so the next list overlaps it.
		if (useMCS) {
			this.curY = scrollItemTop;
		} else {
			this.curY = scrollItemTop;
			this.curX += windowW - 2;
		}
		childList.removeAllElements();
	}

	/**
	 * Handles pointer event types 0 to 1 and 2, hit-testing levels from the deepest up; only type
	 * 2 acts on the result, by closing, moving or activating.
	 */
	public final void handlePointer(final int x, final int y, final int eventType) {
		switch (eventType) {
		case 0:
		case 1:
		case 2:
			if (this.selected == null) {
				break;
			}

			final Vector levels = new Vector();
			// When the back item is selected, testing starts at the first item of the level it
			// leads back from.
			MenuItem level = this.selected.kind == 16 ? this.selected.parent.child
					: this.selected;

			do {
				levels.addElement(level);
			} while ((level = level.parent) != null
					&& level != this.rootItem);

			// The grid style also tests the back item of a submenu level and, last, a window-sized
			// area of kind 32, so taps inside the window but on no tile still count as hits.
			if (Resources.menuStyle == 1) {
				if (this.selected.parent != null
						&& this.selected.parent != this.rootItem) {
					levels.addElement(this.display.pendingItem);
				}

				// area covering the whole menu window
				final MenuItem windowArea = new MenuItem();
				windowArea.x = (short) this.savedX;
				windowArea.y = (short) this.savedY;
				windowArea.width = (short) AppConfig.screenWidth;
				windowArea.height = (short) (AppConfig.screenHeights[0] - windowArea.y);
				windowArea.kind = 32;
				levels.addElement(windowArea);
			}

			int action = -1;
			final int[] array = { 0, 0 };
			while (levels.size() != 0) {
				action = this.hitTest((MenuItem) levels
						.elementAt(0), x, y);
				// array[0] is set at the first miss and array[1] when a later level still hits;
				// the display then gets 62 instead of 16, as it also does when the menu closes.
				if (array[0] == 0 && action == -1) {
					array[0] = 1;
				}
				if (action < 0) {
					levels.removeElementAt(0);
				} else {
					if (array[0] == 1) {
						array[1] = 1;
					}
					break;
				}
			}

			levels.removeAllElements();
			final int[] result = { action, array[1] };

			// A release that hits nothing closes the menu; 998 and 999 come from the up and down
			// arrow bands and 1000 from an enabled item, which is then activated through key 8.
			if (result[0] == -1 && eventType == 2) {
				this.close();
				result[1] = 1;
			} else if (result[0] == 998 && eventType == 2) {
				this.handleKey(1);
			} else if (result[0] == 999 && eventType == 2) {
				this.handleKey(6);
			} else if (result[0] == 1000 && eventType == 2) {
				this.handleKey(8);
			}

			this.display.notifyKey(result[1] == 0 ? 16 : 62);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns -1 for a miss, 1000 after selecting an enabled item or the back item, 1001 for a
	 * disabled item or the window area, 998 or 999 for the up or down arrow band of a paged list,
	 * and 10001 for an arrow band when a deeper level is drawn.
	 */
	private final int hitTest(final MenuItem selectObj, final int x, final int y) {
		if (selectObj == null) {
			return -1;
		}

		int n = -1;

		if (selectObj.kind == 16) {
			if (IoUtils.contains(x, y, selectObj.x, selectObj.y,
					selectObj.width, selectObj.height)) {
				n = 1000;
				this.selected = selectObj;
				this.noSelection = false;
			}
			return n;
		}
		if (selectObj.kind == 32) {
			if (IoUtils.contains(x, y, selectObj.x, selectObj.y,
					selectObj.width, selectObj.height)) {
				n = 1001;
			}
			return n;
		}

		final MenuItem first;
		MenuItem selectObj3 = first = selectObj.parent.child;
		final boolean paged = selectObj.parent.kind == 1;
		boolean atTop = true;
		// Each arrow band is half a font line high, just above the first drawn row or just below
		// the last.
		final int arrowBandH = IoUtils.fontHeight(AppConfig.font) >> 1;

		do {
			// Rows not drawn in the last paint keep x = -1 and are skipped.
			if (selectObj3.x >= 0) {
				// The up band is only checked at the first drawn row; the down band is checked at
				// a drawn row whose next item is not drawn, which is the last visible row.
				if (paged) {
					// area of the up arrow
					if (atTop && y >= selectObj3.y - arrowBandH && y < selectObj3.y) {
						if (selectObj.child != null && selectObj.child.x >= 0) {
							return 10001;
						}
						return 998;
					}

					// area of the down arrow
					if (selectObj3.next.x < 0
							&& y >= selectObj3.y + selectObj3.height
							&& y < selectObj3.y + selectObj3.height + arrowBandH) {
						if (selectObj.child != null && selectObj.child.x >= 0) {
							return 10001;
						}
						return 999;
					}
					atTop = false;
				}
				// A hit on a disabled row returns 1001 and leaves the selection unchanged.
				if (IoUtils.contains(x, y, selectObj3.x, selectObj3.y,
						selectObj3.width, selectObj3.height)) {
					if (selectObj3.enabled) {
						n = 1000;
						this.selected = selectObj3;
						this.noSelection = false;
						return n;
					}
					return 1001;
				}
			}
		} while ((selectObj3 = selectObj3.next) != first);
		return n;
	}

	/**
	 * Handles a key code: with no enabled item only back and close work, number keys pick rows
	 * directly, and the remaining keys move or activate according to Resources.menuStyle.
	 */
	public final void handleKey(final int n) {
		if (this.selected == null) {
			if (this.active == 1) {
				this.close();
			}
			return;
		}
		// Stays true unless moveSibling or navigate(1) already reported 16 to the display, in
		// which case the trailing report of 62 is skipped.
		boolean canSkipTouch = true;
		if (this.noSelection) {
			if (n == 2 || n == 42) {
				this.navigate(-1);
				this.noSelection = false;
			}
			if (-7 == n) {
				this.close();
				this.noSelection = false;
			}
		} else if (KeyUtil.isNumberKey(n)) {
			// For numbered menus '*' (42) goes back a level and '#' (35) opens the selected item's
			// submenu.
			if (this.menuType != -125 && (n == 35 || n == 42)) {
				this.navigate((n == 42) ? -1 : 1);
			} else {
				final Vector childVector = siblingsOf(this.selected);
				// Menu type -125 maps '0' to '9', '*' and '#' to indexes 0 to 11 (its rows are in that
				// order). Other types accept only the digits 1 to 9.
				final int childIdx = this.menuType == -125 ? keyChars.indexOf(n)
						: "123456789".indexOf(n);
				// A key beyond the number of siblings, or one not in the table, does nothing; with
				// 4 siblings the key '5' gives index 4 and is ignored.
				if (childIdx == -1 || childIdx >= childVector.size()) {
					return;
				}
				final MenuItem childItem = (MenuItem) childVector.elementAt(childIdx);
				if (!childItem.enabled) {
					return;
				}
				this.selected = childItem;
				// A row picked by number is activated at once: type -125 sends its id to the
				// window, a leaf is sent by code, and an item with children opens its submenu.
				if (this.menuType == -125) {
					this.close();
					this.display.getWindow().handleKey(this.selected.id, new int[1]);
				} else {
					final byte actionCode = this.selected.code;
					if (this.selected.child == null) {
						this.close();
						this.sendKey(actionCode);
					} else {
						this.navigate(1);
					}
				}
				childVector.removeAllElements();
			}
		} else if (Resources.menuStyle == 1) {
			// Grid style: cases 1 and 6 move to the previous or next enabled item in the same
			// column (equal x), cases 2 and 5 to the previous or next enabled item in ring order,
			// and each search stops when it wraps back to the start.
			if (!this.noSelection && this.selected != null) {
				switch (n) {
				case -7: {
					this.close();
					break;
				}
				case -6:
				case 8: {
					this.activate();
					break;
				}
				case 1: {
					MenuItem selectObj = this.selected.prev;
					while (this.selected != selectObj) {
						if (selectObj.x == this.selected.x
								&& selectObj.enabled) {
							this.selected = selectObj;
							break;
						}
						selectObj = selectObj.prev;
					}
					break;
				}
				case 2: {
					MenuItem selectObj = this.selected.prev;
					while (this.selected != selectObj) {
						if (selectObj.enabled) {
							this.selected = selectObj;
							break;
						}
						selectObj = selectObj.prev;
					}
					break;
				}
				case 5: {
					MenuItem selectObj = this.selected.next;
					while (this.selected != selectObj) {
						if (selectObj.enabled) {
							this.selected = selectObj;
							break;
						}
						selectObj = selectObj.next;
					}
					break;
				}
				case 6: {
					MenuItem selectObj = this.selected.next;
					while (this.selected != selectObj) {
						if (selectObj.x == this.selected.x
								&& selectObj.enabled) {
							this.selected = selectObj;
							break;
						}
						selectObj = selectObj.next;
					}
					break;
				}
				default:
					break;
				}
				this.display.notifyKey(16);
			}
		} else {
			// List style: cases 1 and 6 move within the level, 2 and 5 leave or enter a submenu,
			// and -6, 8 and 53 activate.
			switch (n) {
			case -7: {
				this.close();
				break;
			}
			case -6:
			case 8:
			case 53: {
				this.activate();
				break;
			}
			case 1:
			case 50: {
				this.moveSibling(-1);
				canSkipTouch = false;
				break;
			}
			case 2:
			case 52: {
				this.navigate(-1);
				break;
			}
			case 5:
			case 54: {
				this.navigate(1);
				canSkipTouch = false;
				break;
			}
			case 6:
			case 56: {
				this.moveSibling(1);
				canSkipTouch = false;
				break;
			}
			default:
				break;
			}
		}
		if (canSkipTouch) {
			this.display.notifyKey(62);
		}
		this.display.refreshScreen();
	}

	/**
	 * Carries out the selected item: -125 menus pass its id to the window, the back item goes up a
	 * level, an item with children opens it, and a leaf closes the menu and sends its code unless
	 * the code is -128.
	 */
	private void activate() {
		if (this.selected == null || !this.selected.enabled) {
			return;
		}
		if (this.menuType == -125) {
			this.close();
			this.display.getWindow().handleKey(this.selected.id, new int[1]);
			return;
		}
		final byte code = this.selected.code;
		if (this.selected.kind == 16) {
			this.navigate(-1);
			return;
		}
		if (this.selected.child == null) {
			this.close();
			if (code == -128) {
				return;
			}
			this.sendKey(code);
			// The first time a type 0 menu sends one of these codes, the matching string is shown;
			// code 23 is at index 4 and shows string 440, as does code 28.
			if (this.menuType == 0 && this.hintPending) {
				// show a one-time hint for some actions
				final int[] hintCodes = { 1, 11, 12, 14, 23, 21, 4, 28,
						13 };
				final int[] hintTextIds = { 436, 437, 438, 439, 440, 441,
						442, 440, 443 };
				int found = 0;
				int foundIdx = -1;
				for (int i = 0; i < hintCodes.length; i++) {
					if (code == hintCodes[i]) {
						found = 1;
						foundIdx = i;
						break;
					}
				}
				if (found != 0) {
					this.display.showNotice(Strings.get(hintTextIds[foundIdx]));
					this.hintPending = false;
				}
			}
		} else {
			this.navigate(1);
		}
	}

	/**
	 * Non-negative menu types send the code as a display state; negative types send it together
	 * with the menu type.
	 */
	private void sendKey(final byte b) {
		if (this.menuType >= 0) {
			this.display.setState(b);
			return;
		}
		this.display.sendCode(this.menuType, b, null);
	}

	/**
	 * Moves one level down (1) or up (-1). Going down re-runs updateSelection, which selects the
	 * first enabled item of the new level; going up from a top-level item closes the menu.
	 */
	private void navigate(final int n) {
		if ((n != -1 && n != 1) || this.selected == null) {
			return;
		}

		if (n == 1) {
			if (this.selected.child != null) {
				this.selected = this.selected.child;
			}
			this.updateSelection();
			display.notifyKey(16);
		} else if (n == -1 && this.selected.parent != null) {
			if (this.selected.parent != this.rootItem) {
				this.selected = this.selected.parent;
			} else {
				this.close();
				this.display.notifyKey(62);
			}
		}

		// Keeps the back item's parent equal to the shown level's parent, so activating the back
		// item returns to that parent.
		if (Resources.menuStyle == 1) {
			this.display.pendingItem.parent = this.selected.parent;
		}
	}

	/**
	 * Steps around the ring in the given direction until it reaches an enabled item, which after a
	 * full circle is the starting item; noSelection stops it when no item is enabled.
	 */
	private void moveSibling(final int direction) {
		if (this.noSelection) {
			return;
		}
		if ((direction != -1 && direction != 1)
				|| this.selected == null) {
			return;
		}

		do {
			if (direction == 1) {
				this.selected = this.selected.next;
			} else if (direction == -1) {
				this.selected = this.selected.prev;
			}
		} while (!this.selected.enabled);

		this.display.notifyKey(16);
	}

	/**
	 * Closes the menu: restores the saved commands, detaches the menu from the page's overlay if
	 * it is there, and resets the anchor. session must still be set when this runs.
	 */
	public final void close() {
		this.active = 0;
		this.session.setCommands(this.entryState, this.exitState);
		if (this.session.overlay == this) {
			this.session.overlay = null;
		}
		this.session = null;
		this.savedY = -1;
		this.savedX = -1;
	}

	/**
	 * Attaches the menu to a page: starts at the first top-level item, saves the page's commands,
	 * puts display.menuKey on the right soft key, and enables items. session is assigned first
	 * because updateSelection reads it.
	 */
	public final void open(PageWindow currentPage) {
		this.session = currentPage;
		this.selected = this.rootItem.child;
		this.entryState = currentPage.getEffectiveLeftCommand();
		this.exitState = currentPage.getEffectiveRightCommand();
		currentPage.setCommands(this.entryState,
				this.display.menuKey);
		this.active = 1;
		this.updateSelection();
	}

	private final void resetLayout() {
		this.clearLayout(this.rootItem);
	}

	/**
	 * Depth-first walk that marks every node under item as not laid out; a ring is followed by
	 * next until it returns to its first child, and the root stops because its next is null.
	 */
	private final void clearLayout(final MenuItem item) {
		if (item == null) {
			return;
		}
		if (item.child != null) {
			this.clearLayout(item.child);
		}
		if (item.next != null && item.next != item.parent.child) {
			this.clearLayout(item.next);
		}
		item.width = -1;
		item.height = -1;
		item.y = -1;
		item.x = -1;
	}

	/**
	 * Empties the tree, closing the menu first if open; each node's label and links are cleared so
	 * the removed nodes no longer reach each other.
	 */
	public final void clear() {
		if (this.active == 1) {
			this.close();
		}
		int j = 0;
		while (j < this.items.size()) {
			final MenuItem obj;
			(obj = (MenuItem) this.items.elementAt(j)).label = null;
			obj.next = null;
			obj.child = null;
			obj.parent = null;
			++j;
		}

		this.items.removeAllElements();
		this.rootItem.child = null;
		this.active = 0;
	}

	/**
	 * Copies the ring containing item into a vector starting at the first child, so list order
	 * matches drawing order and number keys.
	 */
	private static Vector siblingsOf(final MenuItem item) {
		final Vector siblings = new Vector(10);
		MenuItem sibling = item.parent.child;
		do {
			siblings.addElement(sibling);
		} while ((sibling = sibling.next) != item.parent.child);
		return siblings;
	}

	/**
	 * Re-evaluates enabled for every item on the selected item's level according to menuType, then
	 * selects the first enabled one in list order and sets noSelection when none is. session must
	 * be set.
	 */
	private final void updateSelection() {
		final Vector childVector = siblingsOf(this.selected);
		final Widget selectedWidget = this.session.getSelectedResolved();

		for (int i = 0; i < childVector.size(); ++i) {

			final MenuItem item = (MenuItem) childVector.elementAt(i);
			switch (this.menuType) {
			case -128: {
				AppStore.getInstance().filterCommand(item,
						selectedWidget);
				break;
			}
			case -126: {
				item.enabled = true;
				switch (item.code) {
				case 1:
				case 3:
				case 5: {
					// Type -126 disables codes 1, 3 and 5 while the input text is empty, unless
					// inputMode is 2.
					if (this.display.inputText.length() <= 0 && this.display.inputMode != 2) {
						item.enabled = false;
					}
					break;
				}
				}
				break;
			}
			case -125: {
				item.enabled = true;
				filterItem(item, selectedWidget,
						MenuCanvas.mapKeyCode(item.id));
				break;
			}
			case -122: {
				item.enabled = true;
				// Type -122 reads the selected download task; with no task the state stays -2 and
				// the mode 0, which fails every check that needs a task.
				final Task selectedTask = ((DownloadScreen) this.display.currentPage.host)
						.getSelectedTask();
				int downloadState = -2;
				int downloadMode = 0;
				if (selectedTask != null) {
					downloadState = selectedTask.state;
					downloadMode = selectedTask.kind;
				}
				switch (item.code) {
				case -99:
				case 4: {
					if (selectedTask == null || downloadMode != 1 || downloadState != 4 || !DownloadScreen.isFlagSet()) {
						item.enabled = false;
					}
					break;
				}
				case 1:
				case 3: {
					if (selectedTask == null) {
						item.enabled = false;
					}
					break;
				}
				case 5:
				case 6: {
					if (selectedTask == null || downloadMode != 1 || downloadState != 4
								|| selectedTask.getChunkCount() == 0 || !DownloadScreen.isFlagSet()) {
						item.enabled = false;
					}
					break;
				}
				case 10: {
					if (selectedTask == null || downloadState == 1 || downloadState == 3) {
						item.enabled = false;
					}
					break;
				}
				case 11: {
					if (selectedTask == null || downloadState == -1 || downloadState == 0) {
						item.enabled = false;
					}
					break;
				}
				case 13: {
					if (selectedTask == null) {
						item.enabled = false;
						break;
					}
					// Code 13 with a task of mode 1 stays enabled only in states 4 to 8 and only
					// while the flag is set; tasks of other modes only need to exist.
					if (downloadMode == 1 && (downloadState != 6 && downloadState != 5
								&& downloadState != 7
								&& downloadState != 4 && downloadState != 8
								|| !DownloadScreen.isFlagSet())) {
						item.enabled = false;
					}
					break;
				}
				case 14: {
					if (!DownloadScreen.hasTasksOfKind(2)) {
						item.enabled = false;
					}
					break;
				}
				case 17:
				case 18: {
					if (!DownloadScreen.hasTasksOfKind(1)) {
						item.enabled = false;
					}
					break;
				}
				case 32:
				case 33: {
					if (selectedTask == null || downloadState == -1 || downloadState == 0) {
						item.enabled = false;
					}
					break;
				}
				case 34: {
					if (downloadState != 2 || (!((DownloadScreen) this.display.currentPage.host).isUctTask(null)
								&& !DeviceProfile.isNativePlatform())) {
						item.enabled = false;
					}
					break;
				}
				case 63: {
					if (NaviCache.downloadSafeFlag != 1) {
						item.enabled = false;
					}
					if (!AppConfig.canOpen(((DownloadScreen) this.display.currentPage.host)
								.getSelectedFileName())) {
						item.enabled = false;
					}
					break;
				}
				}
				break;
			}
			case -121: {
				item.enabled = true;
				switch (item.code) {
				case 0:
				case 102: {
					if (!((FileBrowser) this.display.getWindow().host).canModify()) {
						item.enabled = false;
					}
					break;
				}
				case 3: {
					if (!((FileBrowser) this.display.getWindow().host).hasClipboard()) {
						item.enabled = false;
					}
					break;
				}
				case 103: {
					final Widget resolved;
					final byte[] currentBytes;
					if ((currentBytes = (resolved = this.display.getWindow().parentWindow
								.getSelectedResolved()).getCurrentBytes()) == null) {
						item.enabled = false;
					}
					if (Interpreter.parseRecord(resolved.rawData, currentBytes, 2) == null) {
						item.enabled = false;
					}
					break;
				}
				}
				break;
			}
			case -120: {
				item.enabled = true;
				MenuItem favISel = null;
				// A selected favorite whose kind has flag 2 counts as no selection, which disables
				// every code that needs one.
				if (selectedWidget.handler instanceof FavorPage
						&& (favISel = ((FavorPage) selectedWidget.handler).getSelectedEntry()) != null
						&& IoUtils.hasFlag(favISel.kind, 2)) {
					favISel = null;
				}
				switch (item.code) {
				case 2:
				case 13: {
					if (favISel == null || FavorPage.findNeighbor(favISel, -1) == null) {
						item.enabled = false;
					}
					break;
				}
				case 3:
				case 14: {
					if (favISel == null || FavorPage.findNeighbor(favISel, 1) == null) {
						item.enabled = false;
					}
					break;
				}
				case 4: {
					if (FavorPage.items.size() < 2) {
						item.enabled = false;
					}
					break;
				}
				case 6: {
					if (favISel == null || IoUtils.hasFlag(favISel.kind, 1)) {
						item.enabled = false;
					}
					break;
				}
				case 7: {
					if (this.session.isModalOpen()
								|| this.session.findNextIndex(-1) == -1) {
						item.enabled = false;
					}
					break;
				}
				case 8: {
					if (favISel == null || IoUtils.hasFlag(favISel.kind, 1)
								|| UrlParser.isEmptyUrl(favISel.data)) {
						item.enabled = false;
					}
					break;
				}
				case 9: {
					if (favISel == null || favISel.data == null || UrlParser.isNumeric(favISel.data)
								|| IoUtils.hasFlag(favISel.kind, 1)) {
						item.enabled = false;
					}
					break;
				}
				case 11:
				case 12:
				case 15: {
					if (favISel == null) {
						item.enabled = false;
					}
					break;
				}
				}
				break;
			}
			case 0:
			case 1: {
				filterItem(item, selectedWidget, -1);
				break;
			}
			}
		}

		boolean anyEnabled = false;
		for (int j = 0; j < childVector.size(); ++j) {
			if (((MenuItem) childVector.elementAt(j)).enabled) {
				this.selected = (MenuItem) childVector.elementAt(j);
				anyEnabled = true;
				break;
			}
		}
		this.noSelection = !anyEnabled;
		childVector.removeAllElements();
	}

	/**
	 * Sets one item's enabled flag from the current page and widget. It starts enabled, and any
	 * path ending at the break falls to the last line, which disables it.
	 */
	private final void filterItem(final MenuItem menuItem, final Widget widget, int code) {
		menuItem.enabled = true;
		final byte[] bes = Widget.getBytesAt(widget.targetBlock,
				widget.targetIndex);
		// -1 means use the item's own code; type -125 passes a code mapped from the item id
		// instead.
		if (code == -1) {
			code = menuItem.code;
		}
		switch (code) {
		// These codes are always enabled.
		case -127:
		case -103:
		case 0:
		case 1:
		case 5:
		case 23:
		case 33:
		case 34:
		case 38:
		case 45:
		case 66:
		case 82:
		case 83:
		case 84:
		case 85:
		case 86:
		case 87:
		case 102:
		case 122:
			return;
		case -104:
			if (session.isItemReady() && !session.isBusy()) {
				return;
			}
			menuItem.enabled = false;
			return;
		case 8:
			if (AppConfig.list.size() > 0 && !session.isBusy()) {
				return;
			}
			menuItem.enabled = false;
			return;
		case 9:
			if (widget.url != null && !UrlParser.isLocal(widget.url)
					&& !IoUtils.isEmpty(NaviCache.safeServerUrls[2])) {
				return;
			}
			menuItem.enabled = false;
			return;
		case 11:
			if (!session.isModalOpen() && (widget.next != null || session.findNextIndex(1) != -1)
					&& !session.isBusy() && !widget.isFrozen()) {
				return;
			}
			menuItem.enabled = false;
			return;
		case 12:
			if (!session.isModalOpen() && session.findNextIndex(-1) != -1 && !session.isBusy()) {
				return;
			}
			menuItem.enabled = false;
			return;
		case 14:
			if (!session.isModalOpen() && widget != null && widget.attributes != null && !session.isBusy()) {
				return;
			}
			menuItem.enabled = false;
			return;
		case 21:
		case 22:
			// Codes 21 and 22 need more than one entry on the display stack.
			if (this.display.stack.size() <= 1) {
				break;
			}
			return;
		case 24:
			if (this.display.stack.size() > 1
					&& (this.display.stack.size() != 2
							|| this.display.menuLevel != 0
							|| !this.display.stack.elementAt(1).equals(this.display.currentPage))) {
				return;
			}
			menuItem.enabled = false;
			return;
		case 25:
			if (this.display.stack.size() > 1
					&& this.display.getWindow() != this.display.currentPage) {
				return;
			}
			menuItem.enabled = false;
			return;
		case 91:
			if (session.isBusy()) {
				menuItem.enabled = false;
				return;
			}
			// falls through to the text check
		case 28: {
			final String stringValue;
			if ((stringValue = widget.getStringValue()) == null || !UrlParser.isSafeText(stringValue)
					|| stringValue.length() == 0) {
				menuItem.enabled = false;
			}
			return;
		}
		case 36:
			this.checkItemAccess(widget, menuItem);
			return;
		case 47:
			if (widget != null && widget.targetBlock != null && widget.targetIndex != -1 && bes[0] == 14
					&& !session.isBusy() && !widget.hasFlagBit(14)
					&& !session.isBusy()) {
				return;
			}
			menuItem.enabled = false;
			return;
		case 48:
			if (widget.url != null && widget.targetBlock != null && widget.targetIndex != -1
					&& !UrlParser.isLocal(widget.url) && !session.isBusy()) {
				return;
			}
			menuItem.enabled = false;
			return;
		case 56:
			if (Resources.navStyle != 2 && !session.isBusy()) {
				return;
			}
			menuItem.enabled = false;
			return;
		case 57:
			if (Resources.navStyle != 1 && !session.isBusy()) {
				return;
			}
			menuItem.enabled = false;
			return;
		case 58:
			if (Resources.navStyle != 0 && !session.isBusy()) {
				return;
			}
			menuItem.enabled = false;
			return;
		case 61:
			if (Resources.touchMode != 0 && widget != null && widget.targetBlock != null
					&& widget.targetIndex != -1 && !session.isBusy()) {
				if (Widget.getBytesAt(widget.targetBlock, widget.targetIndex)[0] == 14
						&& widget.hasBranch(widget.targetBlock, widget.targetIndex)) {
					return;
				}
				menuItem.enabled = false;
				return;
			}
			menuItem.enabled = false;
			return;
		case 63: {
			final String url;
			if ((url = widget.url) != null && !UrlParser.isNumeric(url) && !session.isBusy()) {
				return;
			}
			menuItem.enabled = false;
			return;
		}
		case 64:
			if (!session.isModalOpen() && widget != null && widget.attributes != null && !session.isBusy()) {
				return;
			}
			menuItem.enabled = false;
			return;
		// Codes 67 to 79 disable the option that matches the current font size, icon style or
		// layout mode; with layoutMode 2 only code 77 is disabled.
		case 67:
			if (Resources.fontSize == 0) {
				break;
			}
			return;
		case 68:
			if (Resources.fontSize == 1) {
				break;
			}
			return;
		case 72:
			if (Resources.iconStyle == 0) {
				break;
			}
			return;
		case 73:
			if (Resources.iconStyle == 1) {
				break;
			}
			return;
		case 75:
			if (Resources.layoutMode == 0) {
				break;
			}
			return;
		case 76:
			if (Resources.layoutMode == 1) {
				break;
			}
			return;
		case 77:
			if (Resources.layoutMode == 2) {
				break;
			}
			return;
		case 78:
			if (Resources.layoutMode == 3) {
				break;
			}
			return;
		case 79:
			if (Resources.layoutMode == 4) {
				break;
			}
			return;
		case 89:
			if (GestureState.current().hasMessages() && !session.isBusy() && session.canOpenMenu(false)) {
				return;
			}
			menuItem.enabled = false;
			return;
		case 90:
			// Code 90 starts disabled and is enabled only when the record at the widget's target
			// is not of type 7 or 8 and the pattern is not found at index 3, or when it is type 14
			// and the next match's first byte is 0.
			menuItem.enabled = false;
			if (session.isBusy()) {
				return;
			}
			if (widget.matchesAt(widget.targetBlock, widget.targetIndex)) {
				final byte[] bytesAt;
				if ((bytesAt = Widget.getBytesAt(widget.targetBlock,
						widget.targetIndex))[0] != 8 && bytesAt[0] != 7) {
					if (bytesAt[0] == 14) {
						final Block[] byteReaders = { widget.targetBlock };
						final int[] array = { widget.targetIndex };
						final byte[] array2;
						if ((array2 = widget.interpreter.findNext(widget.targetBlock, 32769L,
								byteReaders, array)) != null && array2[0] == 0) {
							menuItem.enabled = true;
						}
					}
					return;
				}
				if (Block.indexOfPattern(bytesAt, Widget.emptyQ, 2) == 3) {
					menuItem.enabled = false;
					return;
				}
				menuItem.enabled = true;
				return;
			}
			return;
		case 96:
			if (!IoUtils.isSet(GestureState.current().getState())) {
				break;
			}
			return;
		// Any other code is enabled only when the page is not busy and canOpenMenu(false) allows
		// it.
		default:
			if (!session.isBusy() && session.canOpenMenu(false)) {
				return;
			}
			break;
		}
		menuItem.enabled = false;
	}

	/**
	 * Enables the item only if the widget has a target, its first collected command is an entry
	 * kind without flag bit 3, touchMode is nonzero, and either the widget is in mode one or the
	 * page is idle and the value read at byte 5 exceeds AppConfig.threshold.
	 */
	private final void checkItemAccess(final Widget widget,
			final MenuItem menuItem) {
		if (widget == null || widget.targetBlock == null || widget.targetIndex == -1 || this.session.isBusy()) {
			menuItem.enabled = false;
			return;
		}
		final Vector commands;
		if ((commands = widget.collectCommands(widget.targetBlock,
				widget.targetIndex, 0)) == null || commands.size() <= 0) {
			menuItem.enabled = false;
			return;
		}
		final byte[] command = (byte[]) commands.elementAt(0);
		final int b = Block.readIntAt(command, 5);
		if (!Widget.isEntryKind(command[0]) || widget.hasFlagBit(3)
				|| Resources.touchMode == 0
				|| (!widget.isModeOne() && (this.session.isBusy() || b <= AppConfig.threshold))) {
			menuItem.enabled = false;
		}
	}
}
