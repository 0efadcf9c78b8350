/*
 * Holds one page as a tree of Block nodes whose leaves are byte-array records, and builds, paints,
 * queries, saves and frees that tree. Building runs between beginLayout and endLayout. The write
 * methods stage header fields through setField, allocRecord packs them into a new record, and
 * appendObject files the record or Block under the current Block, with popBlock climbing back up.
 * While state bit 32 is set, commit lays out the partial tree on a doubling timer so the page can
 * be painted as it arrives. save and load read and write the same fields in one fixed order, so
 * they must change together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class Widget {
	public String url = null;
	public UrlParser parsedUrl = null;
	public String baseUrl = null;
	/**
	 * Array whose slot 0 load fills with the url and whose slot 9 holds the int[] counter that
	 * save, load and get/setAttributeCounter use.
	 */
	public Object[] attributes = null;
	public byte kind = -1;
	public byte mode = 0;
	public byte subMode = 0;
	/**
	 * Bit set read and written by bit number through setFlagBit, clearFlagBit and hasFlagBit. Bit
	 * 8 follows mode (see setKind), bit 2 marks a finished layout, bit 12 an https url, bit 18 a
	 * linked widget, and bit 9 makes releaseValues and dispose refuse, and release refuse unless
	 * forced.
	 */
	private int flags = 0;
	/**
	 * Bit set mostly tested by mask: 4 is the scaled view that toggleDirection flips, 16 is set by
	 * init, and 32 is set only between initBuffers and finishLayout, while records are being
	 * built.
	 */
	public int state = 0;
	public byte type = IoUtils.defaultMode();
	public Block root = null;
	/**
	 * Text chunks that kind-0 records point to by index; writeChars stores the index as a short,
	 * so more than 32767 entries cannot be addressed.
	 */
	public Vector charPool = null;
	/**
	 * byte[][] entries that collectCommands expands in place of a kind-0 record when the record's
	 * pairMarker field indexes one.
	 */
	public Vector stringTable = null;
	public Interpreter interpreter = null;
	/**
	 * Parallel to values: getEntry and hasKey read the key and the value at the same index, so
	 * both vectors must stay the same length.
	 */
	public Vector keys = null;
	public Vector values = null;
	/**
	 * Per-record extra objects, saved by writeConstants when save is called with full set;
	 * readBlock puts the owning Block into slot 0 of Object[] entries.
	 */
	public Vector constants = null;
	public short maxWidth = 0;
	public int maxHeight = 0;
	public short pendingX = 0;
	public short pendingY = 0;
	public short boundsX2 = 0;
	public short boundsY2 = 0;
	public short width = 0;
	public short height = 0;
	public short originX = 0;
	public int scrollX = 0;
	public short originY = 0;
	public int scrollY = 0;
	public int offsetY = 0;
	public int clipOffsetX = 0;
	public int lastY = 0;
	public short fadeMin = 0;
	/**
	 * Zoom as a fixed-point fraction with 8 fraction bits, so 256 means 1:1 and 128 means half
	 * size; every scale and toLocal helper divides or multiplies by it.
	 */
	public short scale = 256;
	public byte direction = 0;
	/**
	 * Style scale that init derives from screen width and that setAttributesFrom passes to the
	 * style table.
	 */
	public short scaleBase = 256;
	public byte alignment = 1;
	public Vector children = null;
	public short minWidth = 20;
	public int accumulatorX = 0;
	public short minHeight = 20;
	public int accumulatorY = 0;
	public byte colorA = 104;
	public byte colorB = 104;
	/**
	 * Title characters: setTitle fills this only for non-empty text and getTitle turns it back
	 * into a String, or null when absent.
	 */
	private char[] ignored = null;
	public short selectedIndex = -1;
	public int cursor = -1;
	public Block current = null;
	/**
	 * Position in the current Block of the open kind-14 link record, or -1 when no link is open;
	 * endLink consumes it.
	 */
	private short pendingLabel = -1;
	/**
	 * List position just after the open kind-9 marker, so the options added after it start here;
	 * -1 when no selection is open.
	 */
	private short pendingMark = -1;
	public Vector groups = null;
	/**
	 * Vector of per-form record lists. init seeds element 0 with a single null entry, so appendTo
	 * always has a default list, and beginForm hands out indices from 1 up.
	 */
	public Vector lists = null;
	public Vector events = null;
	public static final Hashtable cache = new Hashtable();
	public Vector listeners = null;
	public Vector pending = null;
	/**
	 * Build scratch: slot 0 is the payload offset that allocRecord returns, slot 1 the current
	 * commit interval in milliseconds, and slot 3 the time of the last progressive commit.
	 */
	public int[] counters = null;
	/**
	 * Focused record as a Block plus a child index; -1 or null means no focus, and every focus
	 * query checks both before use.
	 */
	public Block targetBlock = null;
	public int targetIndex = -1;
	public Block lastBlock = null;
	public int lastIndex = -1;
	public byte pixelMode = 1;
	public byte depthMode = 1;
	public byte flagsB = 0;
	public byte usageFlags = 0;
	public Vector selection = null;
	public byte lineMode = 0;
	public byte maxLines = 3;
	public byte padding = 0;
	private int sizeHint = -1;
	public byte hovered = 0;
	public byte styleFlags = 0;
	public short tag = -1;
	/**
	 * Focused record saved as a Block and its raw bytes, written by writePath and rebuilt by
	 * readPath; restoreFocus looks the bytes up again in dataBlock.
	 */
	public byte[] rawData = null;
	public Block dataBlock = null;
	public Block parentBlock;
	public byte[] signature;
	public String[] options = null;
	public boolean dirty = false;
	public Vector labels = null;
	public byte sourceKind = -1;
	public Block altBlock = null;
	public int altIndex = -1;
	public Block fallbackBlock = null;
	public int fallbackIndex = -1;
	public BaseScreen handler = null;
	public StyleTable styles = new StyleTable();
	/**
	 * Counter that commit and toggleDirection bump so that readers can tell that the layout
	 * changed.
	 */
	public int revision = 0;
	public static String pageName;
	public PageWindow context;

	/**
	 * Neighbours in a chain of linked widgets; linkNext joins them, and disposePrevious and
	 * disposeNext walk and cut them.
	 */
	public Widget previous = null;
	public Widget next = null;

	public final boolean isFrozen() {
		return IoUtils.hasFlag(usageFlags, 4);
	}

	/**
	 * Record found by prepareRestore; setFirstByte and getFirstByte use it to locate their
	 * one-byte constant and do nothing while it is null.
	 */
	public byte[] cachedBytes = null;

	/**
	 * render uses this value as the fill colour behind each repainted rectangle; -1 means fall
	 * back to AppConfig.defaultColor.
	 */
	private int getSizeHint() {
		if (sizeHint == -1) {
			return AppConfig.defaultColor;
		}
		return sizeHint;
	}

	/**
	 * The index into constants comes from cachedBytes read with the SENTINEL_BYTES layout, and the
	 * element found there must be a byte array of length at least 1.
	 */
	public final void setFirstByte(int value) {
		if (cachedBytes == null) {
			return;
		}
		int index = Block.indexOfPattern(cachedBytes, PageWindow.SENTINEL_BYTES, 0);
		((byte[]) constants.elementAt(index))[0] = ((byte) value);
	}

	/**
	 * Returns 3 when prepareRestore found no record, and otherwise the first byte of the constant
	 * that cachedBytes points to.
	 */
	public final byte getFirstByte() {
		if (cachedBytes == null) {
			return 3;
		}
		int index = Block.indexOfPattern(cachedBytes, PageWindow.SENTINEL_BYTES, 0);
		return ((byte[]) constants.elementAt(index))[0];
	}

	public static final Widget createDefault() {
		return create(0, 0);
	}

	public static final Widget createAt(int kind) {
		return create(kind, 0);
	}

	public static final Widget create(int kind, int subMode) {
		return new Widget().init(kind, subMode);
	}

	/**
	 * The constructor is private, so every widget is made through create and always gets its pools
	 * from init.
	 */
	private Widget() {
	}

	/**
	 * Re-runs init with the current mode and subMode. This replaces the interpreter and every
	 * pool, but root and current keep their old values.
	 */
	public final void refresh() {
		init(mode, subMode);
	}

	private Widget init(int kind, int subMode) {
		setKindAndMode(kind, subMode);
		interpreter = new Interpreter(this);
		charPool = new Vector();
		stringTable = new Vector();
		constants = new Vector();
		keys = new Vector();
		values = new Vector();
		children = new Vector();
		groups = new Vector();
		lists = new Vector();
		// The one-null list makes index 0 valid from the start, so appendTo can clamp negative
		// list numbers to 0 and beginForm's first list gets index 1.
		Vector vector;
		(vector = new Vector()).addElement(null);
		lists.addElement(vector);
		width = ((short) AppConfig.screenWidth);
		height = ((short) AppConfig.screenHeight);
		maxWidth = width;
		maxHeight = height;
		type = IoUtils.defaultMode();
		state |= 16;
		// Wide screens get a proportionally larger style scale. For example, width 320 gives (320
		// << 8) / 240 = 341, while any width up to 240 keeps 256.
		scaleBase = ((short) (width > 240 ? (width << 8) / 240
				: 256));
		flagsB = 0;
		styles = new StyleTable();
		return this;
	}

	public final void setSizeHint(int sizeHint) {
		this.sizeHint = sizeHint;
	}

	public final void setType(byte type) {
		this.type = type;
	}

	/**
	 * Stores into mode, not kind (setKindValue sets kind). Mode 1 clears flag bit 8 and every
	 * other mode sets it; commit lays out only when bit 8 is set, so mode-1 widgets are never laid
	 * out by commit.
	 */
	public final void setKind(int mode) {
		this.mode = ((byte) mode);
		if (this.mode == 1) {
			clearFlagBit(8);
			return;
		}
		setFlagBit(8);
	}

	/**
	 * Links the handler back to this widget and sets usage bit 2; hasHandler requires both that
	 * bit and a non-null handler.
	 */
	public final void setHandler(BaseScreen handler) {
		usageFlags |= 2;
		this.handler = handler;
		this.handler.widget = this;
	}

	public final void addStyle(int style) {
		styleFlags |= style;
	}

	public final void useFastMode() {
		pixelMode = 3;
		depthMode = 2;
	}

	public final void enableMaxFlag() {
		setFlagBit(15);
	}

	/**
	 * Takes a bit number rather than a mask, so setFlagBit(3) sets the value 8.
	 */
	public final void setFlagBit(int bit) {
		flags |= 1 << bit;
	}

	public final void clearFlagBit(int bit) {
		flags = IoUtils.clearFlag(flags, 1 << bit);
	}

	public final boolean hasFlagBit(int bit) {
		return IoUtils.hasFlag(flags, 1 << bit);
	}

	/**
	 * Also takes a bit number, whereas most code tests state by mask: hasStateBit(2) checks the
	 * same bit as hasFlag(state, 4).
	 */
	public final void setStateBit(int bit) {
		state |= 1 << bit;
	}

	public final void clearStateBit(int bit) {
		state = IoUtils.clearFlag(state, 1 << bit);
	}

	public final boolean hasStateBit(int bit) {
		return IoUtils.hasFlag(state, 1 << bit);
	}

	public final void setKindAndMode(int kind, int subMode) {
		setKind(kind);
		this.subMode = ((byte) subMode);
	}

	/**
	 * Resets pendingX to zero along with the new y.
	 */
	public final void setPendingY(int y) {
		pendingX = 0;
		pendingY = ((short) y);
	}

	public final void setPendingBounds(int x2, int y2) {
		boundsX2 = ((short) x2);
		boundsY2 = ((short) y2);
	}

	public final void setPendingAll(int y, int x2, int y2) {
		setPendingY(y);
		setPendingBounds(x2, y2);
	}

	/**
	 * A zero or negative argument leaves that dimension unchanged, which lets callers update only
	 * one side.
	 */
	public final void setSize(int w, int h) {
		if (w > 0)
			width = ((short) w);
		if (h > 0)
			height = ((short) h);
	}

	/**
	 * Writes maxWidth and maxHeight, skipping any zero or negative argument.
	 */
	public final void setMinSize(int w, int h) {
		if (w > 0)
			maxWidth = ((short) w);
		if (h > 0)
			maxHeight = h;
	}

	public final void setMinWidthOnly(int w) {
		setMinSize(w, 0);
	}

	/**
	 * True only after a finished layout (flag bit 2) with flag bit 3 clear, when zoomed below 1:1
	 * and the content is more than twice the viewport width. For example, width 240 and maxWidth
	 * 600 give 600 > 480.
	 */
	public final boolean needsRescale() {
		if ((!hasFlagBit(3)) && (hasFlagBit(2))
				&& (scale < 256)
				&& (maxWidth > width << 1)) {
			return true;
		}
		return false;
	}

	public final boolean isUnlocked() {
		if (!IoUtils.hasFlag(state, 4)) {
			return true;
		}
		return false;
	}

	/**
	 * render and drawOverlay treat the widget as active, and switch to scaled painting, while
	 * state bit 4 is set or a direction animation is running.
	 */
	public final boolean isActive() {
		if ((IoUtils.hasFlag(state, 4)) || (direction != 0)) {
			return true;
		}
		return false;
	}

	public final void markScaled() {
		if (scale < 256) {
			state |= 4;
		}
	}

	/**
	 * Acts only while zoomed below 1:1. Direction becomes 1 when bit 4 is about to be cleared and
	 * -1 when it is about to be set. offsetY is kept in lastY before the flip, and height is
	 * restored from boundsY2.
	 */
	public final void toggleDirection() {
		if (scale < 256) {
			// Direction is chosen from the bit before the XOR below flips it.
			direction = ((byte) (IoUtils.hasFlag(state, 4) ? 1 : -1));
			lastY = offsetY;

			state ^= 4;
			height = boundsY2;
			revision += 1;
			setSize(0,
					!IoUtils.hasFlag(state, 4) ?
							height : 0);
		}
	}

	/**
	 * maxWidth must be nonzero. For example, width 240 and maxWidth 480 give scale 128, and a
	 * viewport height of 320 then covers 640 content units, so maxHeight grows to at least 640.
	 */
	public final boolean recomputeScale() {
		scale = ((short) (256 * width / maxWidth));
		maxHeight = Math.max(maxHeight, toLocalSize(height));
		return needsRescale();
	}

	/**
	 * Screen-to-content conversions divide by scale, and the scale helpers below multiply. At
	 * scale 128, toLocalX(100) is 200 and scaleX(200) is 100.
	 */
	public final int toLocalX(int x) {
		return (x << 8) / scale;
	}

	public final int toScreenY(int y) {
		return offsetY + (y << 8) / scale;
	}

	public final int toLocalY(int y) {
		return (y << 8) / scale;
	}

	public final int toLocalSize(int size) {
		return (size << 8) / scale;
	}

	public final int scaleOut(int v) {
		return v * scale >> 8;
	}

	/**
	 * Keeps offsetY fixed and scales only the distance from it, so with offsetY 50 and scale 128,
	 * y 150 maps to 100.
	 */
	public final int scaleOffsetY(int y) {
		return offsetY + ((y - offsetY) * scale >> 8);
	}

	public final int scaleX(int v) {
		return v * scale >> 8;
	}

	public final int scaleY(int v) {
		return v * scale >> 8;
	}

	public final int scaleW(int v) {
		return v * scale >> 8;
	}

	public final int scaleH(int v) {
		return v * scale >> 8;
	}

	/**
	 * Never true outside AppConfig.fastMode or when flag bit 15 is set. Otherwise it is true in
	 * any of three cases: navigation mode 1 without rescale, rescale needed while bit 4 is clear,
	 * or content wider than the viewport without rescale.
	 */
	public final boolean shouldRelayout() {
		if ((AppConfig.fastMode)
				&& (!hasFlagBit(15))
				&& (((!needsRescale()) && (Resources.navMode == 1))
						|| ((needsRescale()) && (isUnlocked()))
						|| ((!needsRescale()) && (maxWidth > width)))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns 1 when the pending bounds no longer match the screen size.
	 */
	public final byte getVariant() {
		if ((boundsX2 != AppConfig.screenWidth) || (boundsY2 != AppConfig.screenHeight)) {
			return 1;
		}
		return 0;
	}

	/**
	 * Staging area for the header of the next record. fieldValues holds each field's bytes,
	 * presence has one bit per field id, and presenceCount counts the header bytes those fields
	 * will take.
	 */
	private byte[][] fieldValues = null;
	private byte[] presence = null;
	private int presenceCount = 0;

	/**
	 * Width code per field id: 1 to 4 are fixed byte counts written big-endian, and 5 is a byte
	 * array with a two-byte length prefix. setCommonFields uses ids 20 to 24, and the style index
	 * uses id 0.
	 */
	public static final byte[] fieldTypes = { 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5, 1, 0, 2 };
	/**
	 * These one-byte records are appended as shared array instances with no header fields, so they
	 * must never be written to.
	 */
	private static byte[] tag30 = { 30 };
	private static byte[] tag2 = { 2 };

	public static final byte[] pairMarker = { 2, 2 };
	public static final byte[] emptyF = { 2, 5, 1 };
	public static final byte[] emptyG = { 5, 5, 1, 1 };

	/**
	 * The boolean adds default style attributes and opens the root group. setAttributesFrom must
	 * run before openGroup, because the staged style field is consumed by the header of the group
	 * record that openGroup allocates.
	 */
	public final void initBuffers(boolean z) {
		// Calling this again while building is ignored, so the staging buffers and counters are
		// not reset in mid-build.
		if (IoUtils.hasFlag(state, 32))
			return;
		fieldValues = new byte[fieldTypes.length][];
		presence = new byte[fieldTypes.length + 7 >> 3];
		presenceCount = 0;
		counters = new int[4];
		pending = new Vector();
		listeners = new Vector();
		state |= 32;
		// The attribute values chosen depend on flag bits 14 and 11 and on subMode 2, and one more
		// is added when a next widget exists that isPersistentNext rejects.
		if (z) {
			Attributes attributes = new Attributes();
			if (!hasFlagBit(14))
				if (hasFlagBit(11))
					attributes.set(41, 1000, Attributes.PX);
				else if (subMode == 2) {
					attributes.set(38, 2000, Attributes.PX);
					attributes.set(41, 3000, Attributes.PX);
				} else {
					attributes.set(38, 2000, Attributes.PX);
					attributes.set(41, 1000, Attributes.PX);
				}
			if ((next != null) && (!next.isPersistentNext())) {
				attributes.set(40, 3000, Attributes.PX);
			}
			setAttributesFrom(attributes);
			openGroup();
		}
	}

	/**
	 * Mode-1 widgets start without a root group, and endLayout mirrors this by skipping the
	 * popBlock that would close it.
	 */
	public final void beginLayout() {
		initBuffers(mode != 1);
	}

	public final void endLayout() {
		finishLayout(mode != 1);
	}

	/**
	 * Does nothing unless a build is in progress. The final commits run before state bit 32 is
	 * cleared, because commit works only while that bit is set.
	 */
	public final void finishLayout(boolean z) {
		if (!IoUtils.hasFlag(state, 32)) {
			return;
		}
		if (z) {
			popBlock();
		}
		// root must exist here. If it still carries the preset bounds from allocRecord, it was
		// never laid out, so a plain layout pass runs before the full one.
		if (isDefaultBlock(root.data)) {
			commit(false);
		}
		commit(true);
		counters = null;
		pending.removeAllElements();
		pending = null;
		listeners.removeAllElements();
		listeners = null;
		// From here the widget counts as built: flag bit 2 lets needsRescale report, and the
		// staging buffers are dropped, so later write calls would fail on null buffers.
		state = IoUtils.clearFlag(state, 32);
		setFlagBit(2);
		Widget widget = this;
		if (lists != null) {
			widget.lists.trimToSize();
		}
		if (widget.groups != null) {
			widget.groups.trimToSize();
		}
		if (widget.constants != null) {
			widget.constants.trimToSize();
		}
		if (widget.stringTable != null) {
			widget.stringTable.trimToSize();
		}
		if (widget.charPool != null) {
			widget.charPool.trimToSize();
		}
		if (widget.keys != null) {
			widget.keys.trimToSize();
		}
		if (widget.values != null) {
			widget.values.trimToSize();
		}
		if (widget.children != null) {
			widget.children.trimToSize();
		}
		current = null;
		fieldValues = null;
		presence = null;
		presenceCount = 0;
	}

	public final void flush() {
		commit(false);
	}

	/**
	 * Runs only while building. With the boolean false it makes one quick layout pass. With true
	 * it first resets every child Block that the interpreter finds under its mask, then lays out
	 * in pass 1. maxHeight is then read back from the root's height.
	 */
	private void commit(boolean z) {
		if (IoUtils.hasFlag(state, 32) && (styles != null)) {
			if ((root != null) && (hasFlagBit(8))) {
				// Moves the root to position 0,0 before each pass, so layout always starts from
				// the origin.
				Block.writeBounds(root.data, 1, 0, 0);
				if (!z) {
					root.layout(maxWidth, 0, this);
				} else {
					Block[] blocks = new Block[] { root };
					int[] indices = new int[] {
							-1
					};
					// Each match must be a Block: it is reset, then made the search parent with
					// index -1, so the next findNext continues inside it.
					while (interpreter.findNext(root,
							524288L,
							null,
							blocks,
							indices,
							1) != null) {
						((Block) blocks[0].children[indices[0]]).reset();

						blocks[0] = ((Block) blocks[0].children[indices[0]]);
						indices[0] = -1;
					}
					root.layout(maxWidth, 1, this);
				}
				// revision is bumped even when no layout ran, for example when root is null.
				maxHeight = Block.readY(root.data, 5);
			}
			revision += 1;
		}
	}

	/**
	 * Paints each dirty rectangle in commands, given as int[]{x, y, w, h}, then empties the list,
	 * so each rectangle is painted once. With selected set, the tree paints in mode 2. Before any
	 * content has been laid out, it draws a rotating loading indicator instead.
	 */
	public final boolean render(Painter canvas, Vector commands, boolean selected) {
		boolean flag = selected;
		Vector list = commands;
		Painter painter = canvas;
		Widget widget = this;
		// The viewport here is (originY, scrollY, width, height), the same rectangle that
		// matchesAt tests against.
		if (!hasDataBlock()) {
			painter.setColor(AppConfig.defaultColor);
			painter.fillRect(widget.originY, widget.scrollY, widget.width, widget.height);
			if (AppConfig.current().currentPage().maxWidth != 0) {
				// Twelve tick positions on a circle of radius 27 around the centre, with colours
				// from light to dark.
				int[] spinnerColors = { 0xDDDDDD, 0xCECECE, 0xBEBEBE, 0xAFAFAF, 0x9F9F9F, 0x909090, 0x808080, 0x717171, 0x616161, 0x525252, 0x424242, 0x333333, 0x333333 };
				int[] spinnerX = { 0, 14, 23, 27, 23, 14, 0, -14, -23, -27, -23, -14 };
				int[] spinnerY = { -27, -23, -14, 0, 14, 23, 27, 23, 14, 0, -14, -23 };
				String label = Strings.get(250);
				if (AppConfig.textWidth == -1) {
					byte font;
					AppConfig.textWidth = ((short) IoUtils.stringWidth(font = AppConfig.font,
							label));
					AppConfig.textHeight = ((short) IoUtils.fontHeight(font));
				}
				int frame = AppConfig.animFrame;
				int cx = widget.originY + (widget.width >> 1);
				// The shift binds after the subtractions, so height 320 and text height 16 give
				// (320 - 14 - 16) >> 1 = 145.
				int cy = widget.height - 14 - AppConfig.textHeight >> 1;
				painter.drawImage(Resources.getImage(69), cx - 36, cy - 36, 78, 78, 1, true);
				byte start;
				// frame is advanced before each draw, so the lightest tick lands one step past
				// AppConfig.animFrame and the darker ones follow around the circle.
				for (int k = start = AppConfig.animFrame; k < start + 12; k++) {
					int idx;
					painter.setColor(spinnerColors[(idx = k - start) < 12 ? idx : 12]);
					// Each tick is two overlapping rectangles of 6x4 and 4x6 forming a small
					// cross.
					frame++;
					frame %= 12;
					painter.fillRect(cx + spinnerX[frame], cy + spinnerY[frame] + 1, 6, 4);
					painter.fillRect(cx + spinnerX[frame] + 1, cy + spinnerY[frame], 4, 6);
				}
				if (Resources.showFrame()) {
					Block.drawFrame(painter, cx - 36, cy - 36, 78, 78);
				}
				int textX = widget.originY + (widget.width - AppConfig.textWidth >> 1);
				painter.setColor(2763318);
				painter.setFont(AppConfig.font);
				painter.drawString(label, textX, cy + 36 + 14, 20);
				// Advancing the shared frame once per call turns the ring one step on every
				// repaint.
				AppConfig.animFrame = ((byte) (++AppConfig.animFrame % 12));
				AppConfig.current().drawStatus(painter, widget.originY, widget.scrollY, widget.width, widget.height, true);
			}
			return true;
		}
		// A laid-out page with no list of rectangles paints nothing and reports false.
		if (list == null)
			return false;
		int i = 0;
		boolean d = widget.isActive();
		if (flag)
			i = 2;
		painter.setFont(widget.type);
		painter.beginPaint();
		painter.resetState();
		// Entries that are null or have zero height are skipped.
		for (int i1 = 0; i1 < list.size(); i1++) {
			int[] is;
			if (((is = (int[]) list.elementAt(i1)) != null) && (is[3] != 0)) {
				// In scaled mode the clip is converted to screen space, and the fill covers the
				// whole screen from (fadeMin, offsetY); only the clip limits it.
				if (d) {
					painter.setClip(widget.scaleOut(is[0]),
							widget
									.scaleOffsetY(is[1]),
							widget.scaleH(is[2]),
							widget.scaleH(is[3]) + 1);
					painter.setColor(widget.getSizeHint());
					painter.fillRect(widget.fadeMin, widget.offsetY,
							AppConfig.screenWidth, AppConfig.fullHeight);
				} else {
					painter.setClip(is[0], is[1], is[2], is[3]);
					painter.setColor(widget.getSizeHint());
					painter.fillRect(is[0], is[1], is[2], is[3]);
				}
				widget.hovered = 0;
				// Unscaled painting is limited to the viewport size, while scaled painting passes
				// the rectangle through unchanged.
				if (!d) {
					widget.root.paint(painter, widget, is[0], is[1], Math.min(is[2], widget.width),
							Math.min(is[3], widget.height),
							i);

				} else {
					widget.root.paint(painter, widget, is[0], is[1], is[2], is[3], i);
				}
				AppConfig.current().drawStatus(painter, d ? (int) widget.fadeMin : is[0],
						d ? widget.offsetY : is[1],
						d ? AppConfig.screenWidth : is[2],
						d ? AppConfig.fullHeight : is[3], true);
			}
		}
		// Consuming the commands means that a caller must queue rectangles again before the next
		// paint.
		list.removeAllElements();
		painter.flush();
		painter.endPaint();
		return true;
	}

	/**
	 * Draws the focus decoration for targetBlock/targetIndex. It is skipped when there is no root,
	 * while the view is scaled or animating, during a drag, or when the focused item is not in the
	 * viewport.
	 */
	public final void drawOverlay(Painter canvas) {
		if ((root == null) || (isActive()) || (GestureState.current().isDragging())) {
			return;
		}
		Widget widget = this;
		Painter painter = canvas;
		if ((widget.targetBlock == null) || (widget.targetIndex == -1)) {
			return;
		}
		if (!widget.matchesAt(widget.targetBlock, widget.targetIndex))
			return;
		painter.beginPaint();
		byte[] data = (byte[]) widget.targetBlock.children[widget.targetIndex];
		Vector vector;
		if ((vector = widget.collectCommands(widget.targetBlock, widget.targetIndex, 1)).size() > 0) {
			// The mask has only bit 60 set, so just kind-60 records go this way. Their highlight
			// is narrowed to the text width when the item's box is wider than that text.
			if ((1L << data[0] & 1152921504606846976L) != 0L) {
				int widthLimit = -1;
				switch (data[0]) {
					case 60:
						long[] ls = NaviCache.getTimingEntry(widget, data);
						Object[] os = AppConfig.current().navi.fetchItem(true, widget, data, ls);
						int boxWidth = Block.readX(data, 5);
						String s = (String) os[0];
						int textWidth = IoUtils.stringWidth(widget.type, s);
						if (boxWidth > textWidth) {
							widthLimit = textWidth;
						}
						break;
					default:
						break;
				}
				Block.renderBlocks(painter, widget, vector, widthLimit);
			} else {
				Block.renderBlocks(painter, widget, vector, -1);
			}
			painter.endPaint();
		}
	}

	/**
	 * The rectangle goes from block-relative to root-relative coordinates; any null argument
	 * leaves bounds untouched.
	 */
	public final void readBounds(Block block, byte[] data, int[] bounds) {
		if ((block != null) && (data != null) && (bounds != null)) {
			accumulateBounds(root, block, data, bounds);
			return;
		}
	}

	/**
	 * Starts from the record's own offset and adds the offset of each enclosing Block up to, but
	 * not including, root. A record at (5,3) in a Block at (10,20) that sits directly under root
	 * ends at (15,23).
	 */
	public static void accumulateBounds(Block root, Block block, byte[] data, int[] bounds) {
		bounds[0] = Block.readX(data, 1);
		bounds[1] = Block.readY(data, 1);
		Block parent = block.parent;
		for (Block current = block; (parent != null) &&
				(current != root); current = parent, parent = parent.parent) {
			bounds[0] += Block.readX(current.data, 1);
			bounds[1] += Block.readY(current.data, 1);
		}
	}

	/**
	 * Gathers the drawable records that make up the item at index. For a kind-14 link start it
	 * walks on to the matching kind-15 end. With mode 1, a text record that indexes a stringTable
	 * entry is replaced by that entry's rows. It returns null for a bad index and a partial list
	 * if the Block ends first.
	 */
	public final Vector collectCommands(Block block, int index, int mode) {
		if ((block == null) || (index < 0) || (index > block.count)) {
			return null;
		}
		byte[] data = getBytesAt(block, index);
		int i2 = 0;
		int i3 = -1;
		int i4 = -1;
		byte[][] bs1 = null;
		// A link start is not drawn itself; collection starts after it and i2 keeps the loop going
		// until kind 15.
		if (data[0] == 14) {
			index++;
			i2 = 1;
		}
		Vector vector = new Vector();
		// The loop repeats while inside a link or while rows of an expanded stringTable entry
		// remain; a plain record runs it once.
		do {
			if (i4 == -1) {
				if ((data = getBytesAt(block, index++)) == null) {
					return vector;
				}
				if (data[0] == 0) {
					// i4 holds the stringTable index and i3 the next row, so later passes take
					// rows instead of reading new records.
					if ((mode == 1) && ((i4 = Block.indexOfPattern(data, pairMarker, 1)) != -1) && ((bs1 = (byte[][]) stringTable
							.elementAt(i4)) != null)) {
						i3 = 0;
						continue;
					}
					i4 = -1;
				}
				// Only bounded kinds and kinds 24 and 25 are kept; the others are stepped over
				// without ending the walk.
				if ((isBoundedKind(data[0])) || (data[0] == 24) || (data[0] == 25)) {
					vector.addElement(data);
				}

			} else {
				vector.addElement(bs1[i3]);
				i3++;
				if (i3 >= bs1.length) {
					i4 = -1;
				}
			}
		} while (
		(i2 != 0) && (data[0] != 15) || (i4 != -1));

		return vector;
	}

	/**
	 * The url text comes from getEntry, and it is passed through UrlParser.resolve against baseUrl
	 * when UrlParser.isAbsolute says so.
	 */
	public final String getLabel() {
		String s;
		if ((IoUtils.isNotEmpty(s = IoUtils.bytesToString(getEntry(0))))
				&& (UrlParser.isAbsolute(s))) {
			s = UrlParser.resolve(baseUrl, s);
		}
		return s;
	}

	public final byte[] getValue() {
		return getEntry(1);
	}

	public static final byte[] twoShortLayout = { 2, 2 };
	public static final byte[] emptyI = { 5, 5, 5, 1 };
	public static final byte[] emptyJ = { 5, 5, 5, 1, 1 };
	public static final byte[] stringLayout = { 5 };
	public static final byte[] byteLayout = { 1 };

	/**
	 * Needs a visible focused link start. It searches forward from it with the interpreter, and if
	 * the next match is a kind-3 record, it reads that record's index with the emptyF layout and
	 * returns keys[index] for argument 0 and values[index] otherwise.
	 */
	private byte[] getEntry(int i) {
		if ((targetBlock == null) || (targetIndex == -1)) {
			return null;
		}
		if (!matchesAt(targetBlock, targetIndex)) {
			return null;
		}
		// getCurrentBytes is known to be non-null here, because matchesAt above has already
		// checked the same focus.
		if (getCurrentBytes()[0] == 14) {
			Block[] blocks = new Block[] { targetBlock };
			int[] indices = new int[] { targetIndex };
			byte[] data;
			if (((data = interpreter.findNext(root,
					32776L, blocks,
					indices)) != null) && (data[0] == 3)) {
				int index = Block.indexOfPattern(data, emptyF, 0);
				if (i == 0) {
					return (byte[]) keys.elementAt(index);
				}
				return (byte[]) values.elementAt(index);
			}
		}
		return null;
	}

	/**
	 * Returns an empty string when the focus is off screen, but null when there is no usable
	 * record or the navigation cache has no item.
	 */
	public final String getStringValue() {
		if (!matchesAt(targetBlock, targetIndex)) {
			return "";
		}
		byte[] data;
		if ((data = getCurrentBytes()) != null) {
			if (data[0] == 14) {
				String s;
				if (UrlParser.isAbsolute(s = Block.readString(data, emptyG,
						0))) {
					return UrlParser.resolve(baseUrl, s);
				}
				return s;
			}
			if (data[0] == 60) {
				Object[] os;
				if ((os = AppConfig.current().navi.getCurrentItem(
						this, data)) == null) {
					return null;
				}
				return (String) os[1];
			}
		}
		return null;
	}

	/**
	 * Joins the charPool text of each consecutive kind-0 record that the interpreter finds from
	 * index on, and stops at the first match that is not text.
	 */
	private String readString(Block block, int index) {
		StringBuffer buffer = new StringBuffer();
		Block[] blocks = new Block[] { block };
		int[] indices = new int[] {
				index
		};
		byte[] data;
		while (((data = interpreter.findNext(block,
				32769L, blocks,
				indices)) != null) && (data[0] == 0)) {
			int i = Block.indexOfPattern(data, pairMarker, 0);
			buffer.append((char[]) charPool.elementAt(i));
		}
		return buffer.toString();
	}

	/**
	 * Links yield their joined text, kinds 7 and 8 the interpreter's string, and any other kind
	 * yields null.
	 */
	public final String getTextOrNull() {
		byte[] data;
		if ((data = getCurrentBytes()) == null) {
			return null;
		}
		if (data[0] == 14)
			return readString(targetBlock, targetIndex);
		if ((data[0] != 8) && (data[0] != 7)) {
			return null;
		}
		return interpreter.stringOf(data);
	}

	public static String getGesturePrimaryText() {
		return GestureState
				.current()
				.primaryText();
	}

	public static String getGestureSecondaryText() {
		return GestureState
				.current()
				.secondaryText();
	}

	/**
	 * Stops at the first match whose text contains s and then marks it through the interpreter. An
	 * empty s matches the first candidate, since indexOf("") is 0.
	 */
	public final boolean containsText(String s) {
		boolean z = false;
		Block[] blocks = new Block[] { root };
		int[] indices = new int[] {
				-1
		};
		while (interpreter.findNext(root, 16384L, null, blocks, indices,
				1) != null) {
			// blocks[0] and indices[0] are updated by findNext, so after the break they name the
			// matching record.
			if (readString(blocks[0], indices[0]).indexOf(s) != -1) {
				z = true;
				break;
			}
		}
		if (z) {
			interpreter.markAt(blocks[0], indices[0], 0);
		}
		return z;
	}

	public final byte[] getLastBytes() {
		return getBytesAt(current, current.count - 1);
	}

	/**
	 * A child Block yields its header bytes, so callers can inspect records and sub-blocks alike.
	 */
	public static byte[] getBytesAt(Block block, int index) {
		if ((block == null) || (index < 0) || (index >= block.count)) {
			return null;
		}
		if ((block.children[index] instanceof Block)) {
			return ((Block) block.children[index]).data;
		}
		return (byte[]) block.children[index];
	}

	/**
	 * Tests the item in root coordinates against the viewport.
	 */
	public final boolean matchesAt(Block block, int index) {
		return hitTest(block, index, originY, scrollY, width, height, 0);
	}

	/**
	 * Mode 0 places each piece relative to root and mode 1 relative to its own Block; any other
	 * mode leaves the offsets at 0. Any single piece touching the window counts as a hit.
	 */
	public final boolean hitTest(Block block, int index, int x, int y, int w, int h,
			int mode) {
		if ((block == null) || (index > block.count - 1) || (index < 0)) {
			return false;
		}
		Vector vector;
		if (((vector = collectCommands(block, index, 1)) == null) || (vector.size() <= 0)) {
			return false;
		}
		int[] bounds = new int[4];
		for (int i6 = 0; i6 < vector.size(); i6++) {
			byte[] data = (byte[]) vector.elementAt(i6);
			// Width and height are read at offset 5 for every mode, and the array is zeroed after
			// each miss.
			if (mode == 0) {
				readBounds(block, data, bounds);
			} else if (mode == 1) {
				bounds[0] = Block.readX(data, 1);
				bounds[1] = Block.readY(data, 1);
			}

			bounds[2] = Block.readX(data, 5);
			bounds[3] = Block.readY(data, 5);
			if (IoUtils.intersects(bounds[0], bounds[1], bounds[2],
					bounds[3], x, y, w, h)) {
				return true;
			}
			bounds[3] = 0;
			bounds[2] = 0;

			bounds[1] = 0;
			bounds[0] = 0;
		}

		return false;
	}

	/**
	 * True when a kind-3 record appears before any text record; text returns false at once,
	 * whatever came earlier.
	 */
	public final boolean hasBranch(Block block, int index) {
		boolean z = false;
		Vector vector;
		int size = (vector = collectCommands(block, index, 0)).size();
		for (int i1 = 0; i1 < size; i1++) {
			byte[] data;
			if ((data = (byte[]) vector.elementAt(i1))[0] == 0) {
				z = false;
				break;
			}
			if (data[0] == 3) {
				z = true;
			}
		}

		return z;
	}

	public final void beginGroup() {
		openGroup();
	}

	/**
	 * Closes the current Block and moves to its parent.
	 */
	public final void popBlock() {
		if (current == null)
			return;
		// In mode 2, an empty Block is marked with flag -32768 when its body carries tag 42 or tag
		// 43.
		if ((current.count == 0) && (isModeTwo())) {
			if ((Block.probeTag(42, Block.bodyOf(current.data), this,
					0) != 0) || (Block.probeTag(43, Block.bodyOf(current.data), this, 0) != 0)) {
				current.flag = -32768;
			}
		}
		// In mode 1, an empty Block is dropped from its parent. It is the parent's last child,
		// because nothing was appended after it.
		if (isModeOne() && (current.count == 0)) {
			if (current.parent != null) {
				current.parent.children[current.parent.count - 1] = null;
				current.parent.count -= 1;
			}
		} else {
			// For other mode-1 Blocks, except kind-25 Blocks whose field has its low bit set, the
			// page height grows to cover the Block's bottom plus 2, and that height is also
			// written into root.
			if ((mode == 1) && (current != root) && ((current.data[0] != 25) || ((Block.indexOfPattern(current.data, shortByteLayout, 1) & 0x1) == 0))) {
				int top = Block.readY(current.data, 1);
				int blockHeight = Block.readY(current.data, 5);
				int max = Math.max(Block.readY(root.data, 5), top + blockHeight + 2);
				maxHeight = Math.max(maxHeight, max);
				setMaxY(maxHeight);
			}

			current.finish();
		}
		current = current.parent;
	}

	public final void addLabel(String s) {
		if (labels == null) {
			labels = new Vector();
		}
		labels.addElement(s);
	}

	/**
	 * Marks both widgets with flag bit 18 and then trims the chain that follows this widget.
	 */
	public final void linkNext(Widget previous) {
		this.previous = previous;
		previous.next = this;
		setFlagBit(18);
		this.previous.setFlagBit(18);
		Widget widget = this;
		int i = 1;
		// keeps at most three widgets chained behind this one
		for (Widget next = widget.next; next != null; next = next.next) {
			// Counting from 1, the second widget after this one brings i to 3, and disposeNext
			// then cuts and frees everything after that widget.
			if (++i >= 3) {
				disposeNext(next);
				return;
			}
		}
	}

	/**
	 * Adds o as the next child of the current Block. It is ignored unless a build is in progress.
	 * A record given while there is no current Block is dropped, and only the commit timer below
	 * runs.
	 */
	public final synchronized void appendObject(Object o) {
		if (!IoUtils.hasFlag(state, 32)) {
			return;
		}
		if (this.current != null) {
			Block current = this.current;
			// When full, the array grows by twice the count. Length 4 with count 4 becomes 12.
			if (current.children.length <= current.count) {
				Object[] objects;
				System.arraycopy(current.children, 0, (objects = new Object[current.children.length +
						(current.count << 1)]),
						0, current.count);
				current.children = null;
				current.children = objects;
			}
			current.children[current.count++] = o;
			current.truncate(current.count - 1);
			if ((o instanceof Block)) {
				((Block) o).parent = current;
			}
		}

		// A Block becomes the current Block, so later records nest inside it until popBlock. The
		// first Block also becomes root and is sized to the viewport.
		if ((o instanceof Block)) {
			if (this.current == null) {
				root = ((Block) o);
				Block.writeBounds(root.data, 5, width, height);
			}
			this.current = ((Block) o);
			return;
		}
		Widget widget = this;
		// Progressive commits use an interval that starts at 200 ms and doubles after each commit
		// up to 32767: 200, 400, ..., 25600, then 32767. Large pages therefore relayout less and
		// less often while arriving.
		if (IoUtils.hasFlag(state, 32)) {
			if (widget.counters[1] == 0)
				widget.counters[1] = 200;
			if (widget.counters[3] == 0) {
				widget.counters[3] = ((int) System.currentTimeMillis());
			}
			// The millisecond clock is cut to int on both sides, so the difference stays right
			// when the value wraps.
			if ((int) System.currentTimeMillis() - widget.counters[3] > widget.counters[1]) {
				widget.commit(false);
				AppConfig.current().scheduleRepaint(2);
				widget.counters[1] <<= 1;
				if (widget.counters[1] > 32767) {
					widget.counters[1] = 32767;
				}
				widget.counters[3] = ((int) System
						.currentTimeMillis());
			}
		}
	}

	/**
	 * Has the same effect as writeChars on the string's characters.
	 */
	public final void writeString(String s) {
		writeChars(s.toCharArray());
	}

	/**
	 * Null or empty text adds nothing.
	 */
	public final void writeChars(char[] chars) {
		if ((chars == null) || (chars.length == 0)) {
			return;
		}
		// The four payload bytes are the charPool index as a short followed by -1 as a short.
		byte[] data = allocRecord(4, counters);
		int i = counters[0];
		data[0] = 0;
		IoUtils.writeShort(data, i, (short) charPool.size());
		charPool.addElement(chars);
		i += 2;
		IoUtils.writeShort(data, i, (short) -1);
		appendObject(data);
	}

	public final void openGroup() {
		byte[] data;
		(data = allocRecord(0, counters))[0] = 1;
		Block block;
		(block = new Block()).data = data;
		appendObject(block);
	}

	public final void newLine() {
		appendObject(tag2);
	}

	public final void writeTag30() {
		appendObject(tag30);
	}

	public final int writeRecord(byte[] bs, byte[] bs1, byte[] bs2) {
		return writeRecordFlags(bs, bs1, bs2, 0, 0, 0);
	}

	/**
	 * Writes a kind-3 record whose payload is the interpreter entry index for bs and bs2, then
	 * bs1, then a final flags byte, and returns that entry index.
	 */
	public final int writeRecordFlags(byte[] bs, byte[] bs1, byte[] bs2, int i, int i1,
			int i2) {
		// Bounds are written only when both sizes are nonzero and flag 2 is present in i2;
		// otherwise they keep allocRecord's preset.
		byte[] data;
		(data = allocRecord((bs1 == null ? 0 : bs1.length) + 5, counters))[0] = 3;
		if ((i != 0) && (i1 != 0) && (IoUtils.hasFlag(i2, 2))) {
			Block.writeBounds(data, 5, i, i1);
		}
		int entryIndex = interpreter.addEntry(bs, bs2);
		IoUtils.writeShort(data, counters[0], (short) entryIndex);
		counters[0] += 2;
		IoUtils.copyInto(data, counters[0], bs1);
		data[(data.length - 1)] = ((byte) i2);
		appendObject(data);
		return entryIndex;
	}

	public static final byte[] emptyM = { 2, 5, 1 };
	public static final byte[] emptyN = { 2, 1, 1, 5 };
	public static final byte[] emptyO = { 1, 1, 5, 5, 4 };

	/**
	 * Packs the booleans into bits 1 to 32 in order, so (true, false, true, false, false, false)
	 * gives 5.
	 */
	private static int packFlags(boolean z, boolean z1, boolean z2, boolean z3, boolean z4, boolean z5) {
		int i = 0;
		if (z)
			i = 1;
		if (z1)
			i |= 2;
		if (z2)
			i |= 4;
		if (z3)
			i |= 8;
		if (z4)
			i |= 16;
		if (z5)
			i |= 32;
		return i;
	}

	public final void writeSprite(int i, byte[] bs, byte[] bs1, byte[] bs2, int i1, int i2, int i3, int i4, int i5, boolean z,
			boolean z1, boolean z2, boolean z3) {
		writeRichSprite(i, bs, bs1, bs2, null, i1, i2, i3, i4, i5, packFlags(z, z1, z2, false, z3, false));
	}

	/**
	 * Sizes a text area from character counts. Width is the larger screen side unless a column
	 * count i4 is given, and height is i2 rows of the font height plus 4.
	 */
	public final void writeTextSprite(int i, String s, String s1, String s2, String s3, int i1, int i2, int i3, int i4, int i5, int i6, boolean z) {
		int max = Math.max(AppConfig.fullHeight, AppConfig.screenWidth);
		// For example, if 'a' is 6 pixels wide, 20 columns give 6 * 21 = 126.
		if (i4 > 0)
			max = IoUtils.charWidth(i1, 'a') * (i4 + 1);
		// For example, 3 rows of a 12-pixel font give 3 * 16 = 48.
		int i7 = i2 * (IoUtils.fontHeight(i1) + 4);
		writeRichSprite(i, IoUtils.toBytes(s), IoUtils.toBytes(s1), IoUtils.toBytes(s2), IoUtils.toBytes(s3),
				max,
				i7, i3, i5, i6, packFlags(z, false, false, false, false, false));
	}

	public static final byte[] emptyQ = { 2, 1, 1, 5 };
	public static final byte[] textLayout = { 5 };
	public static final byte[] labelLayout = { 5 };
	public static final byte[] flagLayout = { 1 };

	/**
	 * Writes a kind-7 record with the given size, a limit clamped to 1..8192, two bytes and bs3,
	 * into both the current Block and list i.
	 */
	public final void writeRichSprite(int i, byte[] bs, byte[] bs1, byte[] bs2, byte[] bs3, int i1, int i2, int i3, int i4, int i5, int i6) {
		// groups.size() is read before setBytesAsChars appends, so the staged group index names
		// the entry added next.
		setCommonFields(bs, bs1, i6, groups.size());
		setBytesAsChars(bs2);
		byte[] data;
		(data = allocRecord(6 + (bs3 == null ? 0 : bs3.length), counters))[0] = 7;
		Block.writeBounds(data, 5, i1, i2);
		// A zero, negative or too large limit becomes 8192.
		if ((i3 <= 0) || (i3 > 8192)) {
			i3 = 8192;
		}
		IoUtils.writeShort(data, counters[0], (short) i3);
		counters[0] += 2;
		data[(counters[0]++)] = ((byte) i4);
		data[(counters[0]++)] = ((byte) i5);
		IoUtils.copyInto(data, counters[0], bs3);
		appendObject(data);
		appendTo(i, data);
	}

	public final void writeBitmap(int i, byte[] bs, byte[] bs1, int i1, int i2, boolean z, boolean z1, boolean z2) {
		writeMarker(i, bs, bs1, i1, i2, packFlags(false, z, z1, z2, false, false));
	}

	public final void writeLabeled(int i, String s, int i1, boolean z) {
		int fontHeight = IoUtils.fontHeight(i1);
		fontHeight += 4;
		writeMarker(i, IoUtils.toBytes(s), IoUtils.toBytes((String) null),
				100, fontHeight,
				packFlags(false, false, false, z, false, false));
	}

	/**
	 * Writes a kind-9 record that opens a selection. Its two trailing bytes later receive the
	 * option count from endSelect, and an empty group entry holds its value.
	 */
	private void writeMarker(int i, byte[] bs, byte[] bs1, int i1, int i2, int i3) {
		setCommonFields(bs, bs1, i3, groups.size());
		byte[] data;
		(data = allocRecord(4, counters))[0] = 9;
		Block.writeBounds(data, 5, i1, i2);
		// The marker sits at list position p, so its options start at p + 1; the same number is
		// written into the record.
		pendingMark = ((short) (appendTo(i, data) + 1));
		IoUtils.writeShort(data, counters[0], pendingMark);
		counters[0] += 2;
		appendObject(data);

		appendChars(new char[0]);
	}

	public static final byte[] shortByteLayout = { 2, 1 };

	/**
	 * Builds a kind-10 option record and adds it only to list i, not to the Block tree. It holds
	 * three length-prefixed strings and a flags byte in which bits 8 and 32 both come from z.
	 */
	public final void writeLink(int i, byte[] bs, byte[] bs1, byte[] bs2, boolean z) {
		int flags = packFlags(false, false, false, z, false, z);
		byte[] bs3 = bs2;
		byte[] bs4 = bs1;
		byte[] bs5 = bs;
		int i1 = i;
		Widget widget = this;
		// Each string slot takes its length plus two bytes, and each of the three slots advances
		// counters[0] by that amount.
		int i2 = (bs5 == null ? 0 : bs5.length) + 2;
		int i3 = (bs4 == null ? 0 : bs4.length) + 2;
		int i4 = (bs3 == null ? 0 : bs3.length) + 2;
		byte[] data;
		(data = widget.allocRecord(
				i2 + i3 + i4 + 1, widget.counters))[0] = 10;
		IoUtils.copyInto(data, widget.counters[0], bs5);
		widget.counters[0] += i2;
		IoUtils.copyInto(data, widget.counters[0], bs4);
		widget.counters[0] += i3;
		IoUtils.copyInto(data, widget.counters[0], bs3);
		widget.counters[0] += i4;
		data[(widget.counters[0]++)] = ((byte) flags);
		widget.appendTo(i1, data);
	}

	public final void writeNamed(String s, String s1, boolean z) {
		writeLink(0, IoUtils.toBytes(s),
				IoUtils.toBytes(s1), null, z);
	}

	/**
	 * Kind-25 records are Blocks, so the records written after this nest inside it until popBlock.
	 */
	public final void writeSize(int i, int i1) {
		byte[] data;
		(data = allocRecord(3, counters))[0] = 25;
		int i2;
		IoUtils.writeShort(data, i2 = counters[0], (short) i);
		i2 += 2;
		data[i2] = ((byte) i1);
		Block block;
		(block = new Block()).data = data;
		appendObject(block);
	}

	public final void writeRule() {
		byte[] data;
		(data = allocRecord(0, counters))[0] = 12;

		Block.writeBounds(data, 5, 100, 1);
		appendObject(data);
	}

	/**
	 * Closes the selection opened by the last marker. It stores the number of options added since
	 * then and passes the selected option positions to the interpreter.
	 */
	public final void endSelect(int i) {
		if (pendingMark != -1) {
			Vector vector;
			// For example, a list of 7 with pendingMark 3 gives 4 options at positions 0 to 3.
			int count = (vector = interpreter.listAt(i)).size() - pendingMark;
			byte[] data;
			// The marker must still be the last child of the current Block; otherwise the method
			// returns and pendingMark stays set.
			if ((data = (byte[]) current.children[current.count - 1])[0] != 9) {
				return;
			}
			IoUtils.writeShort(data, data.length - 2, (short) count);
			boolean multiple;
			// Flag 8 in the marker chooses multiple selection. A single selection keeps one slot,
			// which stays 0 when no option is flagged.
			char[] chosen = new char[(multiple = IoUtils.hasFlag((byte) Interpreter.readFlags(data), 8)) ? count : 1];
			int i2 = vector.size() - 1;
			int i3 = 0;
			// collects the options flagged as selected
			for (; i2 >= pendingMark; i2--) {
				byte[] option;
				// Options are scanned from the end, so in single mode the last flagged option
				// wins.
				if ((option = (byte[]) vector.elementAt(i2))[0] == 10 && IoUtils.hasFlag((byte) Block.indexOfPattern(option, emptyI, 3), 32)) {
					if (!multiple) {
						chosen[0] = (char) (i2 - pendingMark);
						break;
					}
					chosen[i3++] = (char) (i2 - pendingMark);
				}
			}
			// Multiple mode copies only the positions actually found.
			if (multiple) {
				char[] trimmed = new char[i3];
				System.arraycopy(chosen, 0, trimmed, 0, i3);
				chosen = trimmed;
			}
			short s = (short) Interpreter.recordIdOf(data);
			interpreter.setSelected(s, chosen, 0);
			pendingMark = -1;
			return;
		}
	}

	public final void writeButton(int i, byte[] bs, byte[] bs1, byte[] bs2, int i1, int i2, int i3, boolean z, boolean z1,
			boolean z2) {
		writeButtonRaw(i, bs, bs1, bs2, i1, i2, i3, packFlags(z, z1, z2, false, false, false));
	}

	/**
	 * The button is 10 pixels wider than its text, or than the fallback string when the text is
	 * empty, and 6 pixels taller than the font.
	 */
	public final void writeTextButton(int i, String s, String s1, int i1) {
		int textWidth = IoUtils.stringWidth(i1, s1);
		int fontHeight = IoUtils.fontHeight(i1);
		fontHeight += 6;
		if (textWidth == 0) {
			textWidth = IoUtils.stringWidth(i1, Strings.get(43));
		}
		textWidth += 10;
		writeButtonRaw(i, IoUtils.toBytes(s), IoUtils.toBytes((String) null), IoUtils.toBytes(s1), textWidth, fontHeight, 1,
				packFlags(false, false, false, false, false, false));
	}

	public final void writeSizedButton(int i, int i1, int i2, String s, String s1, String s2, int i3, boolean z) {
		writeButtonRaw(i, IoUtils.toBytes(s), IoUtils.toBytes(s1), IoUtils.toBytes(s2), i1, i2, i3,
				packFlags(z, false, false, false, false, false));
	}

	/**
	 * Writes a kind-13 record with the given size and one extra byte to both the Block tree and
	 * list i.
	 */
	private void writeButtonRaw(int i, byte[] bs, byte[] bs1, byte[] bs2, int i1, int i2, int i3, int i4) {
		setCommonFields(bs, bs1, i4, groups.size());
		setBytesAsChars(bs2);
		byte[] data;
		(data = allocRecord(1, counters))[0] = 13;
		Block.writeBounds(data, 5, i1, i2);
		data[(counters[0]++)] = ((byte) i3);
		appendObject(data);
		appendTo(i, data);
	}

	/**
	 * Writes a kind-17 record that starts with the interpreter entry index for bs2, and returns
	 * that index.
	 */
	public final int writeResource(int i, byte[] bs, byte[] bs1, byte[] bs2, byte[] bs3, boolean z) {
		int packed = packFlags(z, false, false, false, false, false);
		setCommonFields(bs, bs1, packed, groups.size());
		setBytesAsChars((byte[]) null);
		byte[] data;
		(data = allocRecord((bs3 != null ? bs3.length : 0) + 5, counters))[0] = 17;
		short s = (short) interpreter.addEntry(bs2, null);
		IoUtils.writeShort(data, counters[0], s);
		counters[0] += 2;
		IoUtils.copyInto(data, counters[0], bs3);
		appendObject(data);
		appendTo(i, data);
		return s;
	}

	public final void writeCheckboxText(int i, String s, String s1, String s2) {
		writeCheckbox(i, IoUtils.toBytes(s), IoUtils.toBytes(s1), IoUtils.toBytes(s2), 18, 18, true, false, false, false);
	}

	/**
	 * Writes a kind-4 record. Its group entry holds a single character, 1 when z is true and 0
	 * otherwise, and the value defaults to "on".
	 */
	public final void writeCheckbox(int i, byte[] bs, byte[] bs1, byte[] bs2, int i1, int i2, boolean z, boolean z1, boolean z2,
			boolean z3) {
		int packed = packFlags(z1, z2, z3, false, false, false);
		// An empty value counts as missing, so both empty and null become "on".
		if ((bs2 == null) || (bs2.length == 0)) {
			bs2 = IoUtils.toBytes("on");
		}
		setCommonFields(bs, bs1, packed, groups.size());
		// The group entry is added after setCommonFields has staged groups.size(), so the staged
		// index names this entry.
		appendChars(new char[] { (char) (z ? 1 : 0) });
		int length = (bs2 == null ? 0 : bs2.length) + 2;
		byte[] data;
		(data = allocRecord(length, counters))[0] = 4;
		Block.writeBounds(data, 5, i1, i2);
		IoUtils.copyInto(data, counters[0], bs2);
		counters[0] += length;
		appendObject(data);
		appendTo(i, data);
	}

	public final void writeRadioText(int i, String s, String s1, boolean z) {
		writeRadio(i, IoUtils.toBytes(s), IoUtils.toBytes((String) null), IoUtils.toBytes(s1), 18, 18, z, false, false, false);
	}

	/**
	 * Same layout as writeCheckbox, with kind 5 instead of kind 4.
	 */
	public final void writeRadio(int i, byte[] bs, byte[] bs1, byte[] bs2, int i1, int i2, boolean z, boolean z1, boolean z2,
			boolean z3) {
		int packed = packFlags(z1, z2, z3, false, false, false);
		if ((bs2 == null) || (bs2.length == 0)) {
			bs2 = IoUtils.toBytes("on");
		}
		setCommonFields(bs, bs1, packed, groups.size());
		appendChars(new char[] { (char) (z ? 1 : 0) });
		int length = (bs2 == null ? 0 : bs2.length) + 2;
		byte[] data;
		(data = allocRecord(length, counters))[0] = 5;
		Block.writeBounds(data, 5, i1, i2);
		IoUtils.copyInto(data, counters[0], bs2);
		counters[0] += length;
		appendObject(data);
		appendTo(i, data);
	}

	/**
	 * Kind-26 records go only into list i and never into the Block tree.
	 */
	public final void writeFieldStub(int i, byte[] bs, byte[] bs1) {
		setCommonFields(bs, null, 0, groups.size());
		setBytesAsChars(bs1);
		byte[] data;
		(data = allocRecord(0, counters))[0] = 26;
		appendTo(i, data);
	}

	public final void writeHiddenFieldText(int i, String s, String s1, String s2) {
		writeHiddenField(IoUtils.toBytes(s), IoUtils.toBytes(s1), IoUtils.toBytes(s2), i);
	}

	/**
	 * Kind-18 records have zero size and go only into list i.
	 */
	public final void writeHiddenField(byte[] bs, byte[] bs1, byte[] bs2, int i) {
		setCommonFields(bs, bs1, 0, groups.size());
		setBytesAsChars(bs2);
		byte[] data;
		(data = allocRecord(0, counters))[0] = 18;
		Block.writeBounds(data, 5, 0, 0);
		appendTo(i, data);
	}

	public final void writeOptionBoxText(int i, String s, String s1, String s2, byte[] bs, String s3, int i1, int i2, int i3, int i4) {
		int max = Math.max(AppConfig.fullHeight, AppConfig.screenWidth);
		int fontHeight = IoUtils.fontHeight(i2);
		fontHeight += 4;
		writeOptionBox(i, IoUtils.toBytes(s), IoUtils.toBytes(s1), IoUtils.toBytes(s2), bs, IoUtils.toBytes(s3), i1, max,
				fontHeight, i3, i4);
	}

	/**
	 * Payload order: byte i5, byte i4, length-prefixed bs3, length-prefixed bs4, and the int i1.
	 */
	public final void writeOptionBox(int i, byte[] bs, byte[] bs1, byte[] bs2, byte[] bs3, byte[] bs4, int i1, int i2, int i3,
			int i4, int i5) {
		setCommonFields(bs, bs1, 0, groups.size());
		setBytesAsChars(bs2);
		int i6 = (bs3 != null ? bs3.length : 0) + 2;
		int i7 = (bs4 != null ? bs4.length : 0) + 2;
		byte[] data;
		(data = allocRecord(i6 + i7 + 6, counters))[0] = 6;
		Block.writeBounds(data, 5, i2, i3);
		data[(counters[0]++)] = ((byte) i5);
		data[(counters[0]++)] = ((byte) i4);
		IoUtils.copyInto(data, counters[0], bs3);
		counters[0] += i6;
		IoUtils.copyInto(data, counters[0], bs4);
		counters[0] += i7;
		IoUtils.writeInt(data, counters[0], i1);
		counters[0] += 4;
		appendObject(data);
		appendTo(i, data);
	}

	/**
	 * A non-empty s2 prefixes the target as ext:confirm:<s2>|<s>.
	 */
	public final int beginFormText(String s, int i, int i1, String s1, String s2) {
		if (IoUtils.isNotEmpty(s2)) {
			s = IoUtils.join("ext:confirm:", s2, "|", s);
		}
		return beginForm(IoUtils.toBytes(s), i, i1, IoUtils.toBytes(s1), IoUtils.toBytes((String) null));
	}

	/**
	 * Starts a new list whose first element is the kind-16 form record and returns the new list's
	 * index. A null target returns 0, the shared default list.
	 */
	public final int beginForm(byte[] bs, int i, int i1, byte[] bs1, byte[] bs2) {
		byte[] data = buildFormRecord(bs, i, i1, bs1, bs2);
		if (bs == null) {
			return 0;
		}
		Vector vector;
		(vector = new Vector()).addElement(data);
		// Because init seeds list 0, the first form gets index 1.
		int size = lists.size();
		lists.addElement(vector);
		// Outside subMode 2, the interpreter's formKey is taken from the target resolved against
		// baseUrl.
		if (subMode != 2) {
			String s = IoUtils.bytesToString(bs);
			String s1 = UrlParser.resolve(baseUrl, s);
			interpreter.formKey = bs == null ? 0 : Interpreter.keyOf(s1);
		}
		return size;
	}

	/**
	 * Replaces element 0 of list i1, which is where beginForm put the form record.
	 */
	public final void updateForm(byte[] bs, int i, byte[] bs1, int i1) {
		byte[] data = buildFormRecord(bs, i, 0, bs1, null);
		if ((bs == null) || (i1 == -1)) {
			return;
		}
		((Vector) lists.elementAt(i1)).setElementAt(data, 0);
	}

	/**
	 * Returns null without touching the staged fields when bs is null. Otherwise allocRecord
	 * consumes them even when the caller discards the record.
	 */
	private byte[] buildFormRecord(byte[] bs, int i, int i1, byte[] bs1, byte[] bs2) {
		if (bs == null) {
			return null;
		}
		int i2 = bs.length + 2;
		int i3 = (bs1 != null ? bs1.length : 0) + 2;
		int i4 = (bs2 != null ? bs2.length : 0) + 2;
		byte[] data;
		(data = allocRecord(i2 + i3 + i4 + 2, counters))[0] = 16;
		IoUtils.copyInto(data, counters[0], bs);
		counters[0] += i2;
		IoUtils.copyInto(data, counters[0], bs1);
		counters[0] += i3;
		IoUtils.copyInto(data, counters[0], bs2);
		counters[0] += i4;
		data[(counters[0]++)] = ((byte) i1);
		data[(counters[0]++)] = ((byte) i);
		return data;
	}

	/**
	 * Returns the record's position in the list before the append. Any negative list number uses
	 * list 0.
	 */
	private int appendTo(int i, byte[] data) {
		if (i < 0) {
			i = 0;
		}
		Vector vector;
		int size = (vector = (Vector) lists.elementAt(i)).size();
		vector.addElement(data);
		return size;
	}

	public final void beginLinkText(String s, String s1) {
		if (IoUtils.isNotEmpty(s1)) {
			s = IoUtils.join("ext:confirm:", s1, "|", s);
		}
		beginLink(IoUtils.toBytes(s), null, -1);
	}

	/**
	 * Opens a link that endLink closes. The link is also added to list i when i is positive.
	 */
	public final void beginLink(byte[] bs, byte[] bs1, int i) {
		// A caller's bs1 longer than one byte is used as the ready-made start record.
		byte[] data = (bs1 != null) && (bs1.length > 1) ? bs1 : buildLinkRecord(bs, null, -2);
		appendObject(data);
		pendingLabel = ((short) (current.count - 1));
		if (i > 0) {
			appendTo(i, data);
		}
	}

	/**
	 * Layout: two length-prefixed strings, two zero bytes, and a final byte only when i is not -2.
	 * endLink later writes into byte length - 2 of this record.
	 */
	public final byte[] buildLinkRecord(byte[] bs, byte[] bs1, int i) {
		byte[] data;
		(data = allocRecord((bs == null ? 0 : bs.length) + (bs1 == null ? 0 : bs1.length) + 6 + (i == -2 ? 0 : 1), counters))[0] = 14;
		IoUtils.copyInto(data, counters[0], bs);
		counters[0] += (bs == null ? 0 : bs.length) + 2;
		IoUtils.copyInto(data, counters[0], bs1);
		counters[0] += (bs1 == null ? 0 : bs1.length) + 2;
		data[(counters[0]++)] = 0;
		data[(counters[0]++)] = 0;
		// The value -2 drops the trailing byte, so the record is one byte shorter.
		if (i != -2) {
			data[(counters[0]++)] = ((byte) i);
		}
		return data;
	}

	/**
	 * Writes a kind-15 end record whose last byte, like byte length - 2 of the start record, holds
	 * the number of children between them.
	 */
	public final void endLink() {
		if (pendingLabel != -1) {
			byte[] data;
			(data = allocRecord(1, counters))[0] = 15;
			appendObject(data);
			// For example, a start at 4 and an end at 9 give 5. The byte cast keeps only the low
			// eight bits.
			int i = current.count - 1 - pendingLabel;
			byte[] start = (byte[]) current.children[pendingLabel];
			// both ends of the link record store the distance between them
			data[(data.length - 1)] = start[(start.length - 2)] = ((byte) i);
			pendingLabel = -1;
		}
	}

	public final void openStyledBlock(int i) {
		byte[] data;
		(data = allocRecord(1, counters))[0] = 19;
		data[(data.length - 1)] = ((byte) i);
		Block block;
		(block = new Block()).data = data;
		appendObject(block);
	}

	public final void openPlainBlock() {
		byte[] data;
		(data = allocRecord(0, counters))[0] = 20;
		Block block;
		(block = new Block()).data = data;
		appendObject(block);
	}

	public final void openIndentBlock() {
		openIndentBlock((byte) 0);
	}

	private void openIndentBlock(byte b) {
		byte[] data;
		(data = allocRecord(1, counters))[0] = 21;
		data[(data.length - 1)] = b;
		Block block;
		(block = new Block()).data = data;
		appendObject(block);
	}

	/**
	 * A first argument above 1 wins and is stored with the high bit set, so 3 becomes 0x83.
	 * Otherwise a second argument above 1 is stored as it is, and anything else gives 0.
	 */
	public final void openIndentBlockSized(int i, int i1) {
		byte b = 0;
		if (i > 1) {
			b = (byte) (i | 0x80);
		} else if (i1 > 1) {
			b = (byte) i1;
		}
		openIndentBlock(b);
	}

	/**
	 * Sized to 7/8 of the screen width and 3/4 of the widget height, so 240 by 320 gives 210 by
	 * 240.
	 */
	public final void writeOverlay(byte[] bs) {
		byte[] data;
		(data = allocRecord(bs == null ? 0 : bs.length + 2, counters))[0] = 28;
		Block.writeBounds(data, 5, AppConfig.screenWidth - (AppConfig.screenWidth >> 3), height - (height >> 2));
		IoUtils.copyInto(data, counters[0], bs);
		appendObject(data);
	}

	// Builds a record header carrying all pending field values and clears them.
	public final byte[] allocRecord(int extra, int[] offsetOut) {
		// Layout: byte 0 is the kind, which the caller sets; bytes 1 to 8 hold the bounds; the
		// short at 9 is the field section length; fields start at 11 as an id byte followed by the
		// value; and the caller's payload starts at offsetOut[0].
		int i1;
		int i2 = (i1 = presenceCount + 2) + 9;
		if (offsetOut != null) {
			offsetOut[0] = i2;
		}
		byte[] data;
		// The preset bounds are what isDefaultBlock recognises, so a record that layout never
		// touched can be told apart.
		Block.writeBounds(data = new byte[i2 + extra], 1, 4095, 1048575);
		i1 -= 2;
		IoUtils.writeShort(data, 9, (short) i1);
		int pos = 11;
		// Fields are emitted in ascending id order, which a reader can rely on. For example, a
		// single one-byte field gives presenceCount 2, a field section of 2 bytes at 11 and 12,
		// and payload from 13.
		for (int i4 = 0; i4 < presence.length; i4++) {
			if (presence[i4] != 0) {
				for (int i5 = 0; i5 < 8; i5++) {
					int field = (i4 << 3) + i5;
					if (IoUtils.hasFlag(presence[i4], 1 << i5)) {
						data[pos++] = (byte) field;
						switch (fieldTypes[(i4 << 3) + i5]) {
							// Byte-array fields get a two-byte length prefix. Fixed fields write
							// as many bytes as their width code says.
							case 5:
								IoUtils.writeShort(data, pos, (short) fieldValues[field].length);
								pos += 2;
								System.arraycopy(fieldValues[field], 0, data, pos, fieldValues[field].length);
								pos += fieldValues[field].length;
								break;
							default:
								data[pos++] = fieldValues[field][0];
								if (1 != fieldTypes[field]) {
									data[pos++] = fieldValues[field][1];
									if (2 != fieldTypes[field]) {
										data[pos++] = fieldValues[field][2];
										if (3 != fieldTypes[field]) {
											data[pos++] = fieldValues[field][3];
										}
									}
								}
								break;
						}
					}
				}
			}
		}
		// Clearing the staging means fields staged now go only into the next record, whichever
		// write method allocates it.
		for (int i4 = 0; i4 < presence.length; i4++) {
			presence[i4] = 0;
		}
		presenceCount = 0;
		return data;
	}

	/**
	 * Stages the name (20), the second string (21), the flags byte (22) and the group index (24)
	 * for the next record; a null string is left out.
	 */
	private void setCommonFields(byte[] bs, byte[] bs1, int i, int i1) {
		setFieldBytes(20, bs);
		setFieldBytes(21, bs1);
		setField(22, i, (byte[]) null);
		setField(24, i1, (byte[]) null);
	}

	private void setFieldBytes(int i, byte[] bs) {
		if (bs != null) {
			setField(i, 0, bs);
		}
	}

	/**
	 * Marks field i as present and counts one id byte plus the value's size in presenceCount,
	 * which allocRecord uses to size the header.
	 */
	private void setField(int i, int value, byte[] bs) {
		// The id picks byte i >> 3 and bit i & 7, so field 20 sets bit 4 of byte 2.
		presence[i >> 3] |= 1 << (i & 7);
		presenceCount++;
		switch (fieldTypes[i]) {
			case 1:
				if (fieldValues[i] == null) {
					fieldValues[i] = new byte[1];
				}
				fieldValues[i][0] = (byte) value;
				presenceCount++;
				return;
			case 2:
				if (fieldValues[i] == null) {
					fieldValues[i] = new byte[2];
				}
				fieldValues[i][0] = (byte) (value >> 8);
				fieldValues[i][1] = (byte) value;
				presenceCount += 2;
				return;
			case 3:
				if (fieldValues[i] == null) {
					fieldValues[i] = new byte[3];
				}
				fieldValues[i][0] = (byte) (value >> 16);
				fieldValues[i][1] = (byte) (value >> 8);
				fieldValues[i][2] = (byte) value;
				presenceCount += 3;
				return;
			case 4:
				if (fieldValues[i] == null) {
					fieldValues[i] = new byte[4];
				}
				fieldValues[i][0] = (byte) (value >> 24);
				fieldValues[i][1] = (byte) (value >> 16);
				fieldValues[i][2] = (byte) (value >> 8);
				fieldValues[i][3] = (byte) value;
				presenceCount += 4;
				return;
			// Byte-array fields keep a reference to bs, which must be non-null, and count two
			// length bytes plus its length.
			case 5:
				fieldValues[i] = bs;
				presenceCount += 2 + bs.length;
				break;
			default:
				break;
		}
	}

	public final boolean navigate(int i, int i1) {
		return interpreter.navigate(i, i1);
	}

	public final void resetNavigation() {
		interpreter.resetNavigation();
	}

	/**
	 * Tries three ways in order and reports whether one set a new focus.
	 */
	public final boolean restoreFocus(boolean z, int i) {
		boolean restored = false;
		// A search direction given by i asks the interpreter for the next focusable item within
		// the viewport, searching with -i.
		if (z && (i != 0)) {
			Block[] blocks = new Block[] { root };
			int[] indices = new int[] { -1 };
			interpreter.findNext(root, Interpreter.FOCUS_MASK, new int[] { originY, scrollY, width, height }, blocks, indices, -i);
			targetBlock = blocks[0];
			targetIndex = indices[0];
			restored = true;
		} else if (sourceKind == 0) {
			// When sourceKind is 0, the fallback record is reused if it is still visible in
			// (originX, scrollX, width, height).
			if (hitTest(fallbackBlock, fallbackIndex, originX, scrollX, width, height, 0)) {
				targetBlock = lastBlock = fallbackBlock;
				targetIndex = lastIndex = fallbackIndex;
				restored = true;
			}
		} else if ((dataBlock != null) && (rawData != null)) {
			// Otherwise the saved record is found again in dataBlock and used if it is visible.
			int index = dataBlock.indexOf(rawData);
			if (hitTest(dataBlock, index, originX, scrollX, width, height, 0)) {
				targetBlock = dataBlock;
				targetIndex = index;
				restored = true;
			}
		}
		return restored;
	}

	public final boolean handleKeyPress(int i, int i1) {
		return interpreter.handleKeyPress(i, i1);
	}

	public final boolean handleKeyRelease(int i, int i1) {
		return interpreter.handleKeyRelease(i, i1);
	}

	public final int pointerPressed(int i, int i1, int[] is) {
		return interpreter.pointerPressed(i, i1, is);
	}

	public final int getFocusIndex() {
		return interpreter.getFocusIndex();
	}

	public final int pointerReleased(int i, int i1, int[] is) {
		return interpreter.pointerReleased(i, i1, is);
	}

	public final boolean handleCommand(int i) {
		return interpreter.handleCommand(i);
	}

	public final int pointerDragged(int i, int i1, int i2, int i3, int[] is) {
		return interpreter.pointerDragged(i, i1, i2, i3, is);
	}

	/**
	 * Returns null when no non-empty title was set.
	 */
	public final String getTitle() {
		if ((ignored != null) && (ignored.length > 0)) {
			return new String(ignored);
		}
		return null;
	}

	public final void setTitle(String s) {
		if (IoUtils.isNotEmpty(s)) {
			ignored = s.toCharArray();
		}
	}

	public final void setTitleBytes(byte[] bs) {
		if (bs != null) {
			setTitle(IoUtils.bytesToString(bs));
		}
	}

	public final void setCurrentBlockRect(int i, int i1, int i2, int i3) {
		if (current == null) {
			return;
		}
		Block.writeRect(current.data, i, i1, i2, i3);
	}

	public final void applyStyle(String s) {
		setAttributesFrom(parseAttributes(s));
	}

	/**
	 * Returns null for null input, which setAttributesFrom then ignores.
	 */
	public static Attributes parseAttributes(String s) {
		if (s == null) {
			return null;
		}
		Attributes attributes;
		(attributes = new Attributes()).parse(null, s);
		return attributes;
	}

	/**
	 * Does nothing when there is no current Block or it has no children.
	 */
	public final void setLastRecordRect(int i, int i1, int i2, int i3) {
		if ((current != null) && (current.count != 0)) {
			Block.writeRect((byte[]) current.children[current.count - 1], i, i1, i2, i3);
			return;
		}
	}

	/**
	 * Keeps root's width and replaces only its height.
	 */
	public final void setMaxY(int i) {
		if (root != null) {
			Block.writeBounds(root.data, 5, Block.readX(root.data, 5), i);
		}
	}

	public final void writeTag23() {
		byte[] data;
		(data = allocRecord(0, counters))[0] = 23;
		appendObject(data);
	}

	public final void writeTag22() {
		byte[] data;
		(data = allocRecord(0, counters))[0] = 22;
		appendObject(data);
	}

	/**
	 * Payload: the short i, two bytes, then bs, with two spare bytes reserved beyond its length.
	 */
	public final void writeCommand(int i, int i1, int i2, byte[] bs) {
		byte[] data;
		(data = allocRecord(4 + (bs != null ? bs.length : 0) + 2, counters))[0] = 24;
		int pos = counters[0];
		IoUtils.writeShort(data, pos, (short) i);
		pos += 2;
		data[pos++] = (byte) i1;
		data[pos++] = (byte) i2;
		IoUtils.copyInto(data, pos, bs);
		appendObject(data);
	}

	/**
	 * These kind tests shift by the kind itself. Java uses only the low six bits of a long shift
	 * count, so each kind is tested against bit (kind & 63).
	 */
	public static boolean isBoundedKind(int i) {
		if ((1L << i & ~0x7fff4f84cd04L) != 0L) {
			return true;
		}
		return false;
	}

	public static boolean isBoxKind(int i) {
		if ((1L << i & ~0x7fff4dc5cc00L) != 0L) {
			return true;
		}
		return false;
	}

	public static boolean isFlowKind(int i) {
		if ((1L << i & ~0x8ffffcefd9d0fL) != 0L) {
			return true;
		}
		return false;
	}

	/**
	 * The mask has bits 3 and 17 set, matching the kind-3 and kind-17 records that
	 * writeRecordFlags and writeResource produce.
	 */
	public static boolean isEntryKind(int i) {
		if ((1L << i & 0x20008L) != 0L) {
			return true;
		}
		return false;
	}

	/**
	 * Only bit 0 is set, so just kind 0, the text record, matches.
	 */
	public static boolean isTextKind(int i) {
		if ((1L << i & 1L) != 0L) {
			return true;
		}
		return false;
	}

	/**
	 * Sets bit 2 in the entry's flag byte. Kind 3 reads it through the emptyF layout and the other
	 * entry kind through emptyM.
	 */
	public static void markEntry(byte[] bs) {
		if ((bs != null) && isEntryKind(bs[0])) {
			Block.writeField(bs, bs[0] == 3 ? emptyF : emptyM, 2,
					Block.indexOfPattern(bs, bs[0] == 3 ? emptyF : emptyM, 2) & 0xff | 2);
			return;
		}
	}

	/**
	 * Any failure, such as null or short input, gives 0.
	 */
	public static int readEntryFlags(byte[] bs) {
		try {
			return Block.indexOfPattern(bs, bs[0] == 3 ? emptyF : emptyM, 2);
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isSpecialKind(int i) {
		if ((1L << i & 0x1040000000026000L) != 0L) {
			return true;
		}
		return false;
	}

	public static boolean isToggleKind(int i) {
		if ((1L << i & 0x2050000000000030L) != 0L) {
			return true;
		}
		return false;
	}

	private static boolean isFormKind(int i) {
		if ((1L << i & 0x26bf0L) != 0L) {
			return true;
		}
		return false;
	}

	public final boolean isLoaded() {
		return IoUtils.hasFlag(usageFlags, 1);
	}

	public final boolean hasMultipleSelection() {
		if ((selection != null) && (selection.size() > 1)) {
			return true;
		}
		return false;
	}

	public final boolean hasHandler() {
		if (IoUtils.hasFlag(usageFlags, 2) && (handler != null)) {
			return true;
		}
		return false;
	}

	/**
	 * True once root holds a header that layout has moved away from allocRecord's preset.
	 */
	public final boolean hasDataBlock() {
		if ((root != null) && (root.data != null) && !isDefaultBlock(root.data)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false only when both coordinates differ from the preset, so one matching coordinate
	 * is enough to count as default.
	 */
	public static final boolean isDefaultBlock(byte[] bs) {
		if ((Block.readX(bs, 1) != 4095) && (Block.readY(bs, 1) != 1048575)) {
			return false;
		}
		return true;
	}

	/**
	 * Looks up the focused record's id and hands the new characters to the interpreter.
	 */
	public final void setCurrentChars(char[] chars) {
		short s = (short) Interpreter.recordIdOf(getCurrentBytes());
		interpreter.setChars(s, chars);
	}

	private void setBytesAsChars(byte[] bs) {
		appendChars(IoUtils.bytesToString(bs).toCharArray());
	}

	/**
	 * Each group entry is a two-slot char matrix with the text in slot 0 and slot 1 left null.
	 */
	private void appendChars(char[] chars) {
		char[][] pair;
		(pair = new char[2][])[0] = chars;
		groups.addElement(pair);
	}

	public final byte[] getCurrentBytes() {
		if ((targetBlock != null) && (targetIndex >= 0) && (targetIndex < targetBlock.count)) {
			return getBytesAt(targetBlock, targetIndex);
		}
		return null;
	}

	public final void beginSized(int i, int i1) {
		writeSize(i, i1);
	}

	/**
	 * Runs once (flagsB bit 1) and not while flag bit 9 is set. Returns whether there was anything
	 * to free.
	 */
	public final boolean releaseValues() {
		if (!IoUtils.hasFlag(flagsB, 1) && !hasFlagBit(9)) {
			flagsB |= 1;
			tag = -1;
			boolean z = false;
			// Values are set to null instead of removed, so indices shared with keys stay valid;
			// hasKey then reports false for every key.
			if (values != null) {
				int size;
				if ((size = values.size()) > 0) {
					z = true;
				}
				for (int i = 0; i < size; i++) {
					values.setElementAt(null, i);
				}
			}
			if (children != null) {
				children.removeAllElements();
				children = null;
				z = true;
			}
			return z;
		}
		return false;
	}

	/**
	 * Runs once (flagsB bit 2). Flag bit 9 blocks it unless force is true.
	 */
	public final boolean release(boolean z) {
		if (!IoUtils.hasFlag(flagsB, 2) && (!hasFlagBit(9) || z)) {
			flagsB |= 2;
			return clearAll();
		}
		return false;
	}

	/**
	 * Frees the tree and drops every pool and the interpreter, and resets fields to their start
	 * values. Afterwards the widget must go through refresh or load, which both call init, before
	 * it can build or be queried again.
	 */
	private boolean clearAll() {
		freeBlock(root);
		root = null;
		type = IoUtils.defaultMode();
		if (charPool != null) {
			charPool.removeAllElements();
			charPool = null;
		}
		if (stringTable != null) {
			stringTable.removeAllElements();
			stringTable = null;
		}
		if (interpreter != null) {
			interpreter = null;
		}
		if (keys != null) {
			keys.removeAllElements();
			keys = null;
		}
		if (values != null) {
			values.removeAllElements();
			values = null;
		}
		if (constants != null) {
			constants.removeAllElements();
			constants = null;
		}
		originX = 0;
		scrollX = 0;
		originY = 0;
		scrollY = 0;
		minWidth = 20;
		accumulatorX = 0;
		minHeight = 20;
		accumulatorY = 0;
		colorA = 104;
		colorB = 104;
		offsetY = 0;
		clipOffsetX = 0;
		lastY = 0;
		fadeMin = 0;
		scale = 256;
		scaleBase = 256;
		direction = 0;
		alignment = 1;
		alignment = 1;
		if (children != null) {
			children.removeAllElements();
			children = null;
		}
		state = 0;
		ignored = null;
		current = null;
		pendingLabel = -1;
		pendingMark = -1;
		if (groups != null) {
			groups.removeAllElements();
			groups = null;
		}
		if (lists != null) {
			lists.removeAllElements();
			lists = null;
		}
		if (listeners != null) {
			listeners.removeAllElements();
			listeners = null;
		}
		if (pending != null) {
			pending.removeAllElements();
			pending = null;
		}
		counters = null;
		targetBlock = null;
		targetIndex = -1;
		lastBlock = null;
		lastIndex = -1;
		pixelMode = 1;
		depthMode = 1;
		usageFlags = 0;
		if (selection != null) {
			selection.removeAllElements();
			selection = null;
		}
		lineMode = 0;
		maxLines = 3;
		padding = 0;
		sizeHint = -1;
		styleFlags = 0;
		tag = -1;
		if (events != null) {
			events.removeAllElements();
			events = null;
		}
		dirty = false;
		rawData = null;
		dataBlock = null;
		signature = null;
		parentBlock = null;
		options = null;
		altIndex = -1;
		altBlock = null;
		sourceKind = -1;
		cachedBytes = null;
		if (styles != null) {
			styles.clear();
			styles = null;
		}
		return true;
	}

	/**
	 * Recursively drops header bytes and child references, so no part of the old tree stays
	 * reachable through this Block.
	 */
	public final void freeBlock(Block block) {
		if (block == null) {
			return;
		}
		block.data = null;
		for (int i = 0; i < block.count; i++) {
			if (block.children[i] instanceof Block) {
				freeBlock((Block) block.children[i]);
			} else {
				block.children[i] = null;
			}
		}
		block.count = 0;
		block.children = null;
	}

	/**
	 * Frees the whole chain and then this widget. Unlike destroy, it goes through release(false),
	 * so its own guard is flagsB bit 2.
	 */
	public final boolean disposeAll() {
		disposePrevious(this);
		disposeNext(this);
		return release(false);
	}

	public final boolean destroy() {
		disposePrevious(this);
		disposeNext(this);
		return dispose();
	}

	/**
	 * Walks back through the chain, disposing each widget and cutting its links. An exception ends
	 * the walk quietly.
	 */
	private static void disposePrevious(Widget widget) {
		try {
			Widget previous = widget.previous;
			widget.previous = null;
			Widget following;
			for (; previous != null; previous = following) {
				following = previous.previous;
				previous.dispose();
				previous.previous = null;
				previous.next = null;
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void disposeNext(Widget widget) {
		try {
			Widget next = widget.next;
			widget.next = null;
			Widget following;
			for (; next != null; next = following) {
				following = next.next;
				next.dispose();
				next.previous = null;
				next.next = null;
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Runs once (flagsB bit 4) and never while flag bit 9 is set. It also drops url and
	 * attributes.
	 */
	public final boolean dispose() {
		if (!IoUtils.hasFlag(flagsB, 4) && !hasFlagBit(9)) {
			flagsB |= 4;
			attributes = null;
			url = null;
			return clearAll();
		}
		return false;
	}

	public final void setUrl(String url) {
		if (url == null) {
			return;
		}
		this.url = url;
		parsedUrl = new UrlParser(url);
		baseUrl = IoUtils.combine(parsedUrl.scheme, "://", parsedUrl.host);
		if ((url != null) && url.startsWith("https://")) {
			setFlagBit(12);
			return;
		}
		clearFlagBit(12);
	}

	public final void endBlock() {
		popBlock();
	}

	public final boolean hasPrimaryStyle() {
		return IoUtils.hasFlag(styleFlags, 1);
	}

	public final boolean hasSecondaryStyle() {
		return IoUtils.hasFlag(styleFlags, 2);
	}

	public final boolean hasTertiaryStyle() {
		return IoUtils.hasFlag(styleFlags, 4);
	}

	/**
	 * Predicates on mode, subMode and kind as the setters stored them.
	 */
	public final boolean isModeZero() {
		if (mode == 0) {
			return true;
		}
		return false;
	}

	public final boolean isModeOne() {
		if (mode == 1) {
			return true;
		}
		return false;
	}

	public final boolean isModeTwo() {
		if (mode == 2) {
			return true;
		}
		return false;
	}

	public final boolean isModeOneSubThree() {
		if ((mode == 1) && (subMode == 3)) {
			return true;
		}
		return false;
	}

	public final boolean isModeOneSubOne() {
		if ((mode == 1) && (subMode == 1)) {
			return true;
		}
		return false;
	}

	public final boolean isModeOneSubTwo() {
		if ((mode == 1) && (subMode == 2)) {
			return true;
		}
		return false;
	}

	public final boolean isModeTwoSubThree() {
		if ((mode == 2) && (subMode == 3)) {
			return true;
		}
		return false;
	}

	public final boolean isModeTwoSubTwo() {
		if ((mode == 2) && (subMode == 2)) {
			return true;
		}
		return false;
	}

	public final boolean isModeTwoSubFour() {
		if ((mode == 2) && (subMode == 4)) {
			return true;
		}
		return false;
	}

	public final boolean isKindZero() {
		if (kind == 0) {
			return true;
		}
		return false;
	}

	public final boolean hasUsageBit8() {
		return IoUtils.hasFlag(usageFlags, 8);
	}

	/**
	 * Mode-2 widgets restore from their saved record when Resources.restoreMode is 0, and through
	 * the linked chain when it is 1. In both cases flag bit 19 rules it out.
	 */
	public final boolean isRestorableByData() {
		if (isModeTwo() && (Resources.restoreMode == 0) && (dataBlock != null) && (rawData != null) && !hasFlagBit(19)) {
			return true;
		}
		return false;
	}

	public final boolean isPersistentNext() {
		if (isModeTwo() && (Resources.restoreMode == 1) && ((dataBlock != null) && (rawData != null) || (next != null))
				&& !hasFlagBit(19)) {
			return true;
		}
		return false;
	}

	public final boolean isRestorable() {
		if (!isPersistentNext() && !isRestorableByData()) {
			return false;
		}
		return true;
	}

	/**
	 * Slot 9 of attributes must hold an int[] of length at least 1 here.
	 */
	public final void setAttributeCounter(int i) {
		if (attributes != null) {
			((int[]) attributes[9])[0] = i;
		}
	}

	/**
	 * Any bad slot content gives 0.
	 */
	public final int getAttributeCounter() {
		int i = 0;
		try {
			if (attributes != null) {
				i = ((int[]) attributes[9])[0];
			}
		} catch (Exception e) {
		}
		return i;
	}

	/**
	 * Sets kind, while setKind sets mode.
	 */
	public final void setKindValue(int i) {
		kind = (byte) i;
	}

	public final boolean hasQuaternaryStyle() {
		return IoUtils.hasFlag(styleFlags, 8);
	}

	public final int getValueCount() {
		if (values != null) {
			return values.size();
		}
		return 0;
	}

	/**
	 * Writes the hint as a kind-27 record. Text that starts with ucfocus| is skipped.
	 */
	public final void writeFocusHint(String s) {
		if (IoUtils.isNotEmpty(s)) {
			if (s.startsWith("ucfocus|")) {
				return;
			}
			byte[] bs = IoUtils.toBytes(s);
			byte[] data;
			(data = allocRecord(bs.length + 2, counters))[0] = 27;
			IoUtils.copyInto(data, counters[0], bs);
			appendObject(data);
		}
	}

	/**
	 * Stages the attribute first so it lands in the header of the kind-31 record, which is sized
	 * 12x12.
	 */
	public final void writeSpinner() {
		Attributes attributes;
		(attributes = new Attributes()).set(7, 115, Attributes.KEYWORD);
		setAttributesFrom(attributes);
		byte[] data;
		(data = allocRecord(0, counters))[0] = 31;
		Block.writeBounds(data, 5, 12, 12);
		appendObject(data);
	}

	public final void save(DataOutputStream stream) {
		save(stream, false);
	}

	public final void load(DataInputStream stream) {
		load(stream, false);
	}

	/**
	 * Only linked widgets (flag bit 18) take part. The interpreter searches backwards from root
	 * for the record to keep, and a one-byte constant is appended: 3 or 0 in restore mode 1,
	 * depending on rawData, and 2 otherwise.
	 */
	public final void prepareRestore() {
		if (hasFlagBit(18)) {
			Block[] blocks = new Block[] { root };
			int[] indices = new int[] { -1 };
			// Direction -1 makes findNext search backwards.
			cachedBytes = interpreter.findNext(blocks[0], 140737488355328L, null, blocks, indices, -1);
			if (cachedBytes != null) {
				// In restore mode 1 with saved focus, the current page is also asked to restore
				// its link to this widget.
				if (Resources.restoreMode == 1) {
					if (rawData == null) {
						constants.addElement(new byte[] { 3 });
						return;
					}
					constants.addElement(new byte[] { 0 });
					AppConfig.current().restoreLinked(AppConfig.current().currentPage(), this);
					return;
				}
				constants.addElement(new byte[] { 2 });
			}
		}
	}

	/**
	 * Tags each constant: -2 for Integer, 62 for Object[] with int slot 1 and string slot 2, 60
	 * for long[] with slot 1 as an int and slot 2 as a byte, and -1 for anything else.
	 */
	private void writeConstants(DataOutputStream stream) throws IOException {
		int count = constants == null ? 0 : constants.size();
		stream.writeInt(count);
		for (int i = 0; i < count; i++) {
			Object o = constants.elementAt(i);
			if (o != null) {
				if (o instanceof Integer) {
					stream.writeByte(-2);
					stream.writeInt((Integer) o);
					continue;
				}
				if (o instanceof Object[]) {
					Object[] os = (Object[]) o;
					stream.writeByte(62);
					stream.writeInt((Integer) os[1]);
					stream.writeUTF((String) os[2]);
					continue;
				}
				if (o instanceof long[]) {
					long[] ls = (long[]) o;
					stream.writeByte(60);
					stream.writeInt((int) ls[1]);
					stream.writeByte((byte) (int) ls[2]);
					continue;
				}
			}
			stream.writeByte(-1);
		}
	}

	/**
	 * Rebuilds constants from writeConstants's tags. Unknown tags yield null but still take a
	 * slot, so indices stay aligned.
	 */
	private void readConstants(DataInputStream stream) throws IOException {
		int count;
		// Existing entries are cleared only when the stream has some; a zero count keeps them.
		if (((count = stream.readInt()) > 0) && (constants.size() > 0)) {
			constants.removeAllElements();
		}
		for (int i = 0; i < count; i++) {
			NaviCache navi = AppConfig.current().navi;
			Object o;
			switch (stream.readByte()) {
				case -2:
					o = new Integer(stream.readInt());
					break;
				// Timing entries get the current time and a timestamp from the navigation cache,
				// not the saved one.
				case 60: {
					int id = stream.readInt();
					byte readByte = stream.readByte();
					o = new long[] { System.currentTimeMillis(), id, navi.timestampFor(id, readByte), 60L };
					break;
				}
				// Slot 0 stays null until readBlock finds the kind-62 record and puts its Block
				// there.
				case 62:
					o = new Object[] { null, new Integer(stream.readInt()), stream.readUTF(), new Byte((byte) 62) };
					break;
				default:
					o = null;
					break;
			}
			constants.addElement(o);
		}
	}

	/**
	 * The field order must match load exactly, and full must be given the same value on both
	 * sides, since it alone decides whether constants are present. Any exception is rethrown
	 * unchecked.
	 */
	public final void save(DataOutputStream stream, boolean full) {
		try {
			// Header: an empty string, format byte 3 (which load checks), byte 1, the client
			// version and ten filler bytes.
			stream.writeUTF("");
			stream.writeByte(3);
			stream.writeByte(1);
			stream.writeUTF(AppConfig.clientVersion);
			for (int i = 0; i < 10; i++) {
				stream.writeByte(-1);
			}
			stream.writeUTF(url);
			int[] counter = null;
			if ((attributes != null) && (attributes[9] != null) && (attributes[9] instanceof int[])) {
				counter = (int[]) attributes[9];
			}
			writeInts(stream, counter);
			stream.writeByte(mode);
			stream.writeByte(subMode);
			stream.writeInt(flags);
			stream.writeByte(type);
			int charCount = charPool == null ? 0 : charPool.size();
			stream.writeInt(charCount);
			// Each non-empty pool is preceded by a marker byte, and load skips reading elements
			// when it does not match.
			if (charCount > 0) {
				stream.writeByte(2);
				for (int i = 0; i < charCount; i++) {
					Object o;
					if (((o = charPool.elementAt(i)) != null) && (o instanceof char[])) {
						writeCharArray(stream, (char[]) o);
					} else {
						writeCharArray(stream, (char[]) null);
					}
				}
			}
			int tableCount = stringTable == null ? 0 : stringTable.size();
			stream.writeInt(tableCount);
			if (tableCount > 0) {
				stream.writeByte(3);
				for (int i = 0; i < tableCount; i++) {
					Object o;
					if (((o = stringTable.elementAt(i)) != null) && (o instanceof byte[][])) {
						writeByteMatrix(stream, (byte[][]) o);
					} else {
						writeByteMatrix(stream, (byte[][]) null);
					}
				}
			}
			writeByteVector(stream, keys);
			writeByteVector(stream, values);
			// Only kind-16 form and kind-10 option records are saved in the lists. The others
			// become null so positions still line up with those that writeBlock records.
			int listCount = lists == null ? 0 : lists.size();
			Vector copy = new Vector(listCount);
			// only form and option records of each list are persisted
			for (int i = 0; i < listCount; i++) {
				Vector filtered = new Vector();
				Vector source = (Vector) lists.elementAt(i);
				for (int j = 0; (source != null) && (j < source.size()); j++) {
					byte[] bs;
					if (((bs = (byte[]) source.elementAt(j)) != null) && ((bs[0] == 16) || (bs[0] == 10))) {
						filtered.addElement(bs);
					} else {
						filtered.addElement(null);
					}
				}
				copy.addElement(filtered);
			}
			writeLists(stream, copy);
			// Constants are written before the tree because readBlock fills their slot 0 while
			// reading it.
			if (full) {
				writeConstants(stream);
			}
			writeGroups(stream, groups);
			writeBlock(stream, root);
			stream.writeInt(maxWidth);
			stream.writeInt(maxHeight);
			writeCharArray(stream, ignored);
			stream.writeByte(flagsB);
			stream.writeByte(usageFlags);
			stream.writeInt(sizeHint);
			stream.writeByte(styleFlags);
			stream.writeBoolean(dirty);
			stream.writeShort(tag);
			styles.write(stream);
			writePath(stream, dataBlock, rawData);
			return;
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Resets the widget with init, then reads fields in the order save wrote them. A format byte
	 * other than 3 builds a one-line page showing a stored message instead.
	 */
	public final void load(DataInputStream stream, boolean full) {
		try {
			// init runs first so that the pools, styles and interpreter exist before the stream
			// fills them.
			init(0, 0);
			stream.readUTF();
			if (stream.readByte() != 3) {
				Widget widget = this;
				beginLayout();
				widget.openGroup();
				widget.writeString(Strings.get(571));
				widget.popBlock();
				widget.endLayout();
				return;
			}
			root = new Block();
			stream.readByte();
			stream.readUTF();
			for (int i = 0; i < 10; i++) {
				stream.readByte();
			}
			setUrl(stream.readUTF());
			if (attributes == null) {
				attributes = new Object[12];
			}
			attributes[0] = url;
			attributes[9] = readInts(stream);
			// mode is read directly rather than through setKind, so flag bit 8 comes from the
			// saved flags.
			mode = stream.readByte();
			subMode = stream.readByte();
			flags = stream.readInt();
			type = stream.readByte();
			int charCount;
			Vector vector;
			if ((charCount = stream.readInt()) <= 0) {
				vector = null;
			} else {
				Vector pool = new Vector(charCount);
				if (stream.readByte() == 2) {
					for (int i = 0; i < charCount; i++) {
						pool.addElement(readCharArray(stream));
					}
				}
				vector = pool;
			}
			charPool = vector;
			stringTable = readStringTable(stream);
			keys = readByteVector(stream);
			values = readByteVector(stream);
			lists = readLists(stream);
			// Constants come before readBlock so it can attach Blocks to kind-62 entries.
			if (full) {
				readConstants(stream);
			}
			groups = readGroups(stream);
			readBlock(stream, root);
			maxWidth = (short) stream.readInt();
			maxHeight = stream.readInt();
			ignored = readCharArray(stream);
			flagsB = stream.readByte();
			usageFlags = stream.readByte();
			sizeHint = stream.readInt();
			styleFlags = stream.readByte();
			dirty = stream.readBoolean();
			tag = stream.readShort();
			styles.read(stream);
			// Rebuilds the saved focus record by following its stored child-index path from root.
			Block[] blocks = new Block[1];
			byte[][] bytes = new byte[1][];
			readPath(stream, blocks, bytes);
			dataBlock = blocks[0];
			rawData = bytes[0];
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Format: a short child count (-1 for null), the header bytes, then for each child a tag 0
	 * with record bytes or a tag 1 with a nested Block. Form-kind records are followed by their
	 * list index and position.
	 */
	private void writeBlock(DataOutputStream stream, Block block) throws IOException {
		if (block == null) {
			stream.writeShort(-1);
			return;
		}
		stream.writeShort(block.count);
		writeBytes(stream, block.data);
		for (int i = 0; i < block.count; i++) {
			if (block.children[i] instanceof byte[]) {
				stream.writeByte(0);
				writeBytes(stream, (byte[]) block.children[i]);
				// Stores the list index and position so load can put the same record array back
				// into its list.
				if (isFormKind(((byte[]) block.children[i])[0])) {
					byte[] bs = (byte[]) block.children[i];
					int[] is = { -1, -1 };
					int listIndex = interpreter.listIndexOf(bs);
					is[0] = listIndex;
					// Form records always sit at position 0 of their own list.
					if (bs[0] == 16) {
						is[1] = 0;
					} else if (listIndex >= 0) {
						is[1] = Interpreter.indexIn((Vector) lists.elementAt(listIndex), bs);
					}
					writeInts(stream, is);
				}
			} else {
				stream.writeByte(1);
				writeBlock(stream, (Block) block.children[i]);
			}
		}
	}

	/**
	 * Mirrors writeBlock and sets each child Block's parent. A count of -1 leaves the Block empty.
	 */
	private void readBlock(DataInputStream stream, Block block) throws IOException {
		short count;
		if ((count = stream.readShort()) == -1) {
			return;
		}
		block.children = new Object[count];
		block.count = count;
		block.data = readBytes(stream);
		for (int i = 0; i < count; i++) {
			byte readByte;
			if ((readByte = stream.readByte()) == 0) {
				byte[] bs = readBytes(stream);
				block.children[i] = bs;
				int[] is;
				// Only positions above 0 are re-linked, so list form records written by beginForm
				// are not replaced.
				if (isFormKind(bs[0]) && ((is = readInts(stream)) != null) && (is[0] >= 0) && (is[1] > 0)) {
					((Vector) lists.elementAt(is[0])).setElementAt(bs, is[1]);
				}
				int index;
				// A kind-62 record ties its constants entry to this Block when the index is in
				// range.
				if ((bs[0] == 62) && (((index = Block.indexOfPattern(bs, PageWindow.SENTINEL_BYTES, 0)) >= 0) && (index < constants.size()))) {
					((Object[]) constants.elementAt(index))[0] = block;
				}
			} else if (readByte == 1) {
				Block child = new Block();
				block.children[i] = child;
				child.parent = block;
				readBlock(stream, child);
			}
		}
	}

	/**
	 * Saves the path from root to block as child indices, collected from the leaf upward and then
	 * reversed. A Block that is child 2 of root's child 4 gives [4, 2].
	 */
	private static void writePath(DataOutputStream stream, Block block, byte[] bs) throws IOException {
		Vector vector = new Vector();
		if ((block != null) && (bs != null)) {
			try {
				for (Block node = block; node.parent != null; node = node.parent) {
					vector.addElement(new Integer(node.parent.indexOf(node)));
				}
			} catch (Exception e) {
			}
		}
		int size;
		int[] is = new int[size = vector.size()];
		// Reverses so the path reads from root downward, as readPath expects.
		for (int i = 0; i < size; i++) {
			is[i] = (Integer) vector.elementAt(size - i - 1);
		}
		writeInts(stream, is);
		writeBytes(stream, bs);
	}

	/**
	 * Follows the indices from root. An empty path leaves root as the result.
	 */
	private void readPath(DataInputStream stream, Block[] blocks, byte[][] bs) throws IOException {
		int[] is;
		int length;
		blocks[0] = root;
		if ((length = (is = readInts(stream)).length) > 0) {
			for (int i = 0; i < length; i++) {
				blocks[0] = (Block) blocks[0].children[is[i]];
			}
		}
		bs[0] = readBytes(stream);
	}

	/**
	 * Only kind-6 option boxes have option text; anything else, or no focus, gives null.
	 */
	public final String getOptionText() {
		try {
			byte[] bs;
			if ((bs = getCurrentBytes())[0] != 6) {
				return null;
			}
			return Block.readString(bs, emptyO, 3);
		} catch (Exception e) {
			return null;
		}
	}

	public final int getOptionValue() {
		try {
			byte[] bs;
			if ((bs = getCurrentBytes())[0] != 6) {
				return -1;
			}
			return Block.indexOfPattern(bs, emptyO, 4);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Writes -1 for null so that it reads back as null, distinct from an empty array.
	 */
	private static void writeCharArray(DataOutputStream stream, char[] chars) throws IOException {
		int length = chars == null ? -1 : chars.length;
		stream.writeInt(length);
		for (int i = 0; (chars != null) && (i < length); i++) {
			stream.writeChar(chars[i]);
		}
	}

	/**
	 * A negative length gives null, and 0 gives an empty array.
	 */
	private static char[] readCharArray(DataInputStream stream) throws IOException {
		int length;
		if ((length = stream.readInt()) < 0) {
			return null;
		}
		if (length <= 0) {
			return new char[0];
		}
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = stream.readChar();
		}
		return chars;
	}

	private static void writeCharMatrix(DataOutputStream stream, char[][] chars) throws IOException {
		stream.writeInt(chars == null ? 0 : chars.length);
		for (int i = 0; i < chars.length; i++) {
			writeCharArray(stream, chars[i]);
		}
	}

	private static char[][] readCharMatrix(DataInputStream stream) throws IOException {
		int length;
		if ((length = stream.readInt()) <= 0) {
			return new char[0][];
		}
		char[][] chars = new char[length][];
		for (int i = 0; i < length; i++) {
			chars[i] = readCharArray(stream);
		}
		return chars;
	}

	/**
	 * Writes marker 4 after a non-zero count. readGroups returns null for a zero count, unlike
	 * readByteVector, which returns an empty Vector.
	 */
	private static void writeGroups(DataOutputStream stream, Vector vector) throws IOException {
		int size = vector == null ? 0 : vector.size();
		stream.writeInt(size);
		if (size <= 0) {
			return;
		}
		stream.writeByte(4);
		for (int i = 0; i < size; i++) {
			Object o;
			if (((o = vector.elementAt(i)) != null) && (o instanceof char[][])) {
				writeCharMatrix(stream, (char[][]) o);
			} else {
				writeCharMatrix(stream, (char[][]) null);
			}
		}
	}

	/**
	 * A wrong marker yields an empty Vector even when the count is positive.
	 */
	private static Vector readGroups(DataInputStream stream) throws IOException {
		int size;
		if ((size = stream.readInt()) <= 0) {
			return null;
		}
		Vector vector = new Vector(size);
		if (stream.readByte() == 4) {
			for (int i = 0; i < size; i++) {
				vector.addElement(readCharMatrix(stream));
			}
		}
		return vector;
	}

	public static void writeByteVector(DataOutputStream stream, Vector vector) throws IOException {
		int size = vector == null ? 0 : vector.size();
		stream.writeInt(size);
		if (size <= 0) {
			return;
		}
		stream.writeByte(1);
		for (int i = 0; i < size; i++) {
			Object o;
			if (((o = vector.elementAt(i)) != null) && (o instanceof byte[])) {
				writeBytes(stream, (byte[]) o);
			} else {
				writeBytes(stream, (byte[]) null);
			}
		}
	}

	/**
	 * A zero count gives an empty Vector, so keys and values are never null after load.
	 */
	public static Vector readByteVector(DataInputStream stream) throws IOException {
		int size;
		if ((size = stream.readInt()) <= 0) {
			return new Vector();
		}
		Vector vector = new Vector(size);
		if (stream.readByte() == 1) {
			for (int i = 0; i < size; i++) {
				vector.addElement(readBytes(stream));
			}
		}
		return vector;
	}

	private static void writeLists(DataOutputStream stream, Vector vector) throws IOException {
		int size = vector == null ? 0 : vector.size();
		stream.writeInt(size);
		if (size <= 0) {
			return;
		}
		stream.writeByte(5);
		for (int i = 0; i < size; i++) {
			writeByteVector(stream, (Vector) vector.elementAt(i));
		}
	}

	private static Vector readLists(DataInputStream stream) throws IOException {
		int size;
		if ((size = stream.readInt()) <= 0) {
			return null;
		}
		Vector vector = new Vector(size);
		if (stream.readByte() == 5) {
			for (int i = 0; i < size; i++) {
				vector.addElement(readByteVector(stream));
			}
		}
		return vector;
	}

	private static Vector readStringTable(DataInputStream stream) throws IOException {
		int size;
		if ((size = stream.readInt()) <= 0) {
			return new Vector();
		}
		Vector vector = new Vector(size);
		if (stream.readByte() == 3) {
			for (int i = 0; i < size; i++) {
				vector.addElement(readByteMatrix(stream));
			}
		}
		return vector;
	}

	private static void writeBytes(DataOutputStream stream, byte[] bs) throws IOException {
		int length = bs == null ? 0 : bs.length;
		stream.writeInt(length);
		if (length <= 0) {
			return;
		}
		stream.write(bs);
	}

	private static byte[] readBytes(DataInputStream stream) throws IOException {
		return IoUtils.readAll(stream, stream.readInt(), 2048);
	}

	/**
	 * A null matrix is saved as count 0, and readByteMatrix turns any count of 0 or less back into
	 * null.
	 */
	private static void writeByteMatrix(DataOutputStream stream, byte[][] bs) throws IOException {
		int length = bs == null ? 0 : bs.length;
		stream.writeInt(length);
		if (length < 0) {
			return;
		}
		for (int i = 0; i < length; i++) {
			writeBytes(stream, bs[i]);
		}
	}

	/**
	 * Null and empty matrices both load as null.
	 */
	private static byte[][] readByteMatrix(DataInputStream stream) throws IOException {
		int length;
		if ((length = stream.readInt()) <= 0) {
			return null;
		}
		byte[][] bs = new byte[length][];
		for (int i = 0; i < length; i++) {
			bs[i] = readBytes(stream);
		}
		return bs;
	}

	private static void writeInts(DataOutputStream stream, int[] is) throws IOException {
		int length = is == null ? 0 : is.length;
		stream.writeInt(length);
		for (int i = 0; (is != null) && (i < length); i++) {
			stream.writeInt(is[i]);
		}
	}

	private static int[] readInts(DataInputStream stream) throws IOException {
		int length;
		if ((length = stream.readInt()) <= 0) {
			return new int[0];
		}
		int[] is = new int[length];
		for (int i = 0; i < length; i++) {
			is[i] = stream.readInt();
		}
		return is;
	}

	public static void putShort(byte[] bs, int i, short s) {
		IoUtils.writeShort(bs, i, s);
	}

	public static int getShort(byte[] bs, int i) {
		return IoUtils.readShort(bs, i);
	}

	public static final void putInt(byte[] bs, int i, int value) {
		IoUtils.writeInt(bs, i, value);
	}

	public static final int getInt(byte[] bs, int i) {
		return IoUtils.readInt(bs, i);
	}

	/**
	 * Compares s's bytes from String.getBytes with each key and returns true only when the
	 * matching value is still present.
	 */
	public final boolean hasKey(String s) {
		if (IoUtils.isNotEmpty(s)) {
			byte[] bytes = s.getBytes();
			int size = keys.size();
			byte[] bs = null;
			for (int i = 0; i < size; i++) {
				if (IoUtils.bytesEqual(bytes, (byte[]) keys.elementAt(i))) {
					bs = (byte[]) values.elementAt(i);
					break;
				}
			}
			// A key whose value releaseValues has cleared counts as absent.
			if (bs != null) {
				return true;
			}
			return false;
		}
		return false;
	}

	public final void setAttributesFrom(Attributes attributes) {
		setAttributesScaled(attributes, scaleBase);
	}

	/**
	 * Registers the attributes in the style table at the given scale and stages the returned index
	 * as field 0 of the next record. Null or empty attributes change nothing.
	 */
	public final void setAttributesScaled(Attributes attributes, int i) {
		if ((attributes != null) && !attributes.isEmpty() && (styles != null)) {
			setField(0, styles.add(attributes, i), (byte[]) null);
		}
	}

	/**
	 * The unchecked cast rethrows any Throwable, checked ones included, without declaring it.
	 * Callers write throw sneakyThrow(e) so that their code needs no return after the call.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
