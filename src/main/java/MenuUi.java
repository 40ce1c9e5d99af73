/*
 * Draws and runs bitmap-font screens: a box menu that opens and closes with an animation, a
 * scrolling and wrapping text viewer, a tree-shaped option dialog and a progress-bar transition.
 * It also provides a byte-stack save buffer kept as a single RecordStore record, plus resource,
 * text and image loaders. All state is static and shared, so attachHost must run first; it loads
 * the font metrics and lineHeight that every layout uses. Each screen follows one pattern: a setup
 * method fills the fields, and a blocking run loop acts on pendingKey once per frame and calls
 * host.waitFrame. A matching paint method draws from the same fields and advances the per-frame
 * animation counters. The buffer is a stack: append methods push at bufferPos and read methods pop
 * from it, so values come back in reverse order of writing.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MenuUi {

	// absolute value
	private static int absValue(int v) { return (v < 0) ? -v : v; }
	
	// countdown after a menu item is confirmed; 10 means idle
	static int confirmCountdown = 10;
	// blink counter for the dialog scroll arrows
	static int frameCounter = 0;
	/**
	 * Pushes one byte at bufferPos and returns false, writing nothing, when the buffer is full.
	 * The buffer must already exist, created by allocBuffer or loadFromStore.
	 */
	public static boolean appendByte(byte value) {
			if (buffer.length - bufferPos < 1) { return false; }
			buffer[bufferPos++] = value;
			return true;
	}
	/**
	 * Writes all of values or none, because the space check comes first. For example, with 10
	 * bytes of capacity and bufferPos 8, a 3-byte array is refused and bufferPos stays 8.
	 */
	public static boolean appendBytes(byte[] values) {
			if (buffer.length - bufferPos < values.length) { return false; }
			for (int i = 0, n = bufferPos + values.length, j = bufferPos;
				j < n; ++j, ++i) { buffer[j] = values[i]; }
			bufferPos += values.length;
			return true;
	}
	/**
	 * Maps a signed byte to 0..255, so -2 becomes 254. It is used wherever bytes are read as
	 * lengths, atlas offsets or character codes.
	 */
	private static int toUnsigned(byte b) { return (b >= 0) ?
		b : (256 + b); }
	/**
	 * The pen advance is the glyph's atlas width (metrics row 2) plus charSpacing. Characters
	 * outside the font map to slot 96, whose metrics are never filled and stay zero, so they
	 * advance by charSpacing only.
	 */
	public static int charAdvance(char ch) {
		return charSpacing + glyphMetrics[2][glyphIndex(ch)];
	}
	private static void markFrameStart() { frameStart = System.currentTimeMillis(); }
	/**
	 * Sleeps for whatever is left of a frameMillis-millisecond frame since markFrameStart. For
	 * example, frameMillis 30 with 12 ms elapsed sleeps 18 ms. The next frame is measured from
	 * frameNow.
	 */
	private static void sleepFrame(long frameMillis) {
		frameNow = System.currentTimeMillis();
		if ((frameNow - frameStart) < frameMillis) {
			try {
				Thread.sleep(frameMillis - frameNow + frameStart);
			} catch (Exception e) { }
		}
		frameStart = frameNow;
	}
	/**
	 * Starts the closing animation. The current rectangle is set to the full box, and the
	 * velocities are negated so that paintBox steps it through animateClose: height shrinks first,
	 * then width, until the target size is reached and finished is set. The target corner is ctrX
	 * - originX*toWidth/boxWidth; for example, originX 20, boxWidth 200 and toWidth 20 give ctrX
	 * 120 and targetX 118.
	 */
	public static void openBox(int toWidth, int toHeight, int vx, int vy) {
		int ctrX = originX + (boxWidth >> 1); int ctrY = originY + (boxHeight >> 1);
		int newX = ctrX - originX * toWidth / boxWidth; int newY = ctrY - originY * toHeight / boxHeight;
		targetX = newX; targetY = newY;
		targetWidth = toWidth; targetHeight = toHeight;
		currentX = originX; currentY = originY;
		currentWidth = boxWidth; currentHeight = boxHeight;
		velocityX = -vx; velocityY = -vy;
		dirty = true; animating = true;
	}
	/**
	 * With negative velocities, currentY -= velocityY moves the top edge down and the height
	 * changes by twice the step, so the box shrinks about a fixed centre; height 100 with
	 * velocityY -4 goes 92, 84 and so on. The horizontal phase starts only once velocityY has been
	 * zeroed, and snapping it to the target sets finished, which makes runMenuLoop return -1.
	 */
	private static void animateClose() {
		if (velocityY != 0) {
			currentY -= velocityY;
			currentHeight += (velocityY * 2);
			if (currentHeight <= targetHeight) {
				currentY = targetY; currentHeight = targetHeight; velocityY = 0; }
		} else {
			currentX -= velocityX;
			currentWidth += (velocityX * 2);
			if (currentWidth <= targetWidth) {
				currentX = targetX; currentWidth = targetWidth; velocityX = 0; finished = true; }
		}
	}
	/**
	 * Stores a key for runMenuLoop only while the box is still, so presses made during an open or
	 * close animation are dropped. Setting keyReady to false marks the key as not yet seen.
	 */
	public static void queueKey(int k) {
		if (velocityX == 0 && velocityY == 0) {
			pendingKey = k;
			keyReady = false;
		}
	}
	/**
	 * Key-release handler for the box menu. It clears pendingKey when keyReady is set and
	 * otherwise sets keyDeferred; runSelectLoop is the loop that sets keyReady and consumes
	 * keyDeferred.
	 */
	public static void clearKey() {
		if (velocityX == 0 && velocityY == 0) {
			if (keyReady) {
				pendingKey = 0;
			} else {
				keyDeferred = true;
			}
		}
	}
	/**
	 * Mirror of animateClose for positive velocities: width grows first by 2*velocityX per frame
	 * and snaps to boxWidth at originX, then height grows to boxHeight at originY. For example,
	 * width 20 with velocityX 10 reaches 200 after 9 frames. It never sets finished; the menu
	 * takes input again once both velocities are 0.
	 */
	private static void animateOpen() {
		if (velocityX != 0) {
			currentX -= velocityX;
			currentWidth += (velocityX * 2);
			if (currentWidth >= boxWidth) {
				currentX = originX; currentWidth = boxWidth; velocityX = 0; }
		} else {
			currentY -= velocityY;
			currentHeight += (velocityY * 2);
			if (currentHeight >= boxHeight) {
				currentY = originY; currentHeight = boxHeight; velocityY = 0; }
		}
	}
	/**
	 * Blocking loop that handles one pendingKey per 30 ms frame and returns the chosen item index.
	 * It returns -1 on the cancel keys (-4, or 35, the MIDP KEY_POUND), or when finished is set or
	 * items is null. Keys 50, 52, 54 and 56 are the MIDP KEY_NUM2, 4, 6 and 8 codes, and 53 is
	 * KEY_NUM5.
	 */
	public static int runMenuLoop() {
		dirty = true;
		
		while (true) {
			markFrameStart();
			if (finished || items == null) { return -1; }
			switch (pendingKey) {
				case -62:
				case -60:
				case 54:
				case 56:
					// Down and right keys wrap from the last item back to 0. Otherwise they start
					// a one-step highlight scroll (itemScrollPos) with a positive scrollSpeed,
					// which paintBox uses to offset the highlight while the step counts down.
					if (items != null) {
						selectedIndex++; dirty = true;
						if (selectedIndex >= items.length) {
							selectedIndex = 0;
						} else {
							itemScrollPos = scrollStep;
							scrollSpeed = absValue(scrollSpeed);
						}
					}
					break;
				case -61:
				case -59:
				case 50:
				case 52:
					// Up and left keys mirror the down case: they wrap from 0 to the last item, or
					// else scroll with a negative scrollSpeed.
					selectedIndex--; dirty = true;
					if (selectedIndex < 0) {
						selectedIndex = items.length - 1;
					} else {
						itemScrollPos = scrollStep;
						scrollSpeed = -absValue(scrollSpeed);
					}
					break;
				case -26:
				case -1:
				case 53:
					// Confirm does not return at once. Setting 8 is followed by a decrement on the
					// same frame (7), then one per frame down to 0, and the next frame returns the
					// index. The result therefore arrives 8 frames after the press, while paintBox
					// shows the pressed highlight.
					pendingKey = 0; confirmCountdown = 8; dirty = true;
					break;
				case -4:
				case 35:
					pendingKey = 0;
					return -1;
				default:
					break;
			}
			if (confirmCountdown <= 0) { confirmCountdown = 10; return selectedIndex; }
			if (confirmCountdown > 0 && confirmCountdown < 10) { --confirmCountdown; dirty = true; }
			// Every key is consumed after one pass, so the selection moves again only when a key
			// handler stores a new key.
			pendingKey = 0;
			// Once nothing moves (no item scroll, fade or box motion), a pending redraw is
			// requested once and dirty is cleared. While anything still animates, dirty stays set
			// and the second check requests a frame on every pass.
			if (itemScrollPos == 0 && fadeFrames == 0 &&
				velocityX == 0 && velocityY == 0) {
				if (dirty) { dirty = false; host.waitFrame(0L); }
			}
			if (dirty) {
				host.waitFrame(0L);
			}
			sleepFrame(30L);
		}
	}
	/**
	 * Shows the box at full size with no animation: target, origin and current rectangles all
	 * equal x, y, w, h, and both velocities are 0, so paintBox draws the items right away. Items
	 * are spaced evenly with itemSpacing = h / (items.length + 1); for example, h 120 with 3 items
	 * gives 30, which puts item centres 30, 60 and 90 px below y.
	 */
	public static void showMenu(int x, int y, int w, int h,
	String[] itemList, Image bg, int bgClr, int ignored, int scrollMult, int brdClr) {
		targetX = x; targetY = y; targetWidth = w; targetHeight = h;
		originX = x; originY = y; boxWidth = w; boxHeight = h;
		currentX = x; currentY = y; currentWidth = w; currentHeight = h;
		velocityX = 0; velocityY = 0;
		items = null; boxBackground = null;
		items = itemList; selectedIndex = 0; boxBackground = bg; backColor = bgClr;
		borderColor = brdClr; fadeFrames = fadeFramesDefault;
		lineOffsets = new int[fadeFrames];
		lineOffsets[0] = scrollMult; textX = originX + (boxWidth >> 1);
		itemSpacing = boxHeight / (items.length + 1);
		scrollSpeed = 0; itemScrollPos = 0;
		finished = false; dirty = true; confirmCountdown = 10;
	}

	// per glyph: [0] atlas x, [1] atlas y, [2] width, [3] height, [4] x offset, [5] y offset
	private static byte[][] glyphMetrics;
	/**
	 * Two atlas images with the same glyph layout; fontVariant 0 draws from fontWhite and any
	 * other value from fontBlack.
	 */
	private static Image fontBlack, fontWhite;
	static int lineHeight, halfLineHeight;
	public static int fontVariant = 0;
	public static int charSpacing = 1;
	public static int itemGap = 3;
	static GameScreen host = null;
	static int screenHeight, screenWidth;
	/**
	 * Last key code stored by queueKey, handleKey or queueDialogKey for whichever run loop is
	 * active; 0 means no key.
	 */
	static int pendingKey;
	/**
	 * Set by runSelectLoop once it has looked at pendingKey and cleared by each new key. Release
	 * handlers use it to choose between clearing the key now and deferring.
	 */
	static boolean keyReady;
	/**
	 * Set when a key is released before runSelectLoop has seen it. The loop then clears pendingKey
	 * after its next pass, so a quick tap still acts once.
	 */
	static boolean keyDeferred;
	static Image transitionImage = null;
	static int transitionColor;
	static int barColor;
	static long transitionDuration = 0L;
	static boolean transitionDirty = true;
	static int transitionHeight;
	static int transitionHalfHeight;
	static long transitionElapsed = 0L;
	static boolean[] transitionFlags = null;
	static int transitionProgress;
	static Image transitionStartImage = null;
	static Image transitionBarImage = null;
	static Image transitionEndImage = null;
	static String titleText = null;
	static byte titleOffset = 5;
	static int panelWidth;
	static int panelHalfWidth;
	static int panelX, panelY;
	static char[] textChars;
	static boolean paused;
	/**
	 * Key-sequence state for handleKey: 0 is idle, 1 follows '#', and 10..12 follow the second
	 * key, where the value minus 10 is the cheatTriggers slot.
	 */
	static byte cheatState;
	static boolean[] cheatTriggers;
	static int menuFillColor;
	static int cursorColor;
	static int menuBarColor;
	static int textScrollSpeed;
	static int speedDivisor = 1;
	static long lastDrawTime;
	static int menuHeight;
	static int firstVisibleItem;
	static int topItem; // index of the top item
	static int itemCount;//number of items (children) of top item
	static int lastVisibleItem;
	static boolean atBottom;
	static long lastCheatTime;
	static int maxRows = 100;
	static int maxRanges = 4;
	static boolean compact;
	static boolean framed;

	static int currentPage; //screen scroll position
	static int rowSize = 7;
	static boolean scrollingAnim;
	static int scrollTrackHeight;
	static int thumbHeight;
	static Image menuIcon;
	static int scrollOffsetPx;
	static int contentHeight, contentWidth;
	static int centerX;
	static int contentX, contentY;
	static int menuWidth;
	static int halfMenuWidth;
	static int menuX, menuY;
	static int bottomBarHeight;
	static int padding;
	static int contentPadLeft;
	static int contentPadRight;
	static int topBarHeight;
	static int maxRowEnd = -1;

//open/close box
	static int targetX, targetY, targetWidth, targetHeight;
	/**
	 * Byte stack for save data: writers push at bufferPos and readers pop downward from it, so
	 * values must be read in the reverse order they were written.
	 */
	static byte[] buffer;
	static int bufferPos = 0;
	static long frameStart, frameNow;
	static int backColor, borderColor;
	static boolean animating;
	/**
	 * Per-frame edge step for the box animation. Positive values grow the box (animateOpen),
	 * negative values shrink it (animateClose), and both zero means the box is still and takes
	 * input.
	 */
	static int velocityX = 4, velocityY = 4;
	static int boxWidth, boxHeight;
	static int originX, originY;
	static boolean finished;
	static int currentWidth, currentHeight;
	static int currentX, currentY;
	static Image boxBackground = null;
	static int selectedIndex, lineOffsets[] = null;
	static int textX, itemSpacing;
	/**
	 * Countdown that paintBox lowers from fadeFramesDefault to 0; runMenuLoop treats the menu as
	 * idle only once it is 0.
	 */
	static int fadeFrames = 2, fadeFramesDefault = 2;
	static String items[] = null;
	static boolean dirty;
	static int scrollSpeed;
	/**
	 * Remaining steps of the highlight scroll after a selection change; paintBox decrements it
	 * once per paint.
	 */
	static int itemScrollPos, scrollStep = 1;

//dialog
	static byte firstRow, visibleRowCount, currentNode, cursorIndex; //current scroll pos
	/**
	 * Dialog layout, one byte row per node. Byte 0 is the node type. For the node on screen, byte
	 * 1 is the label shown above its rows (negative for none), byte 2 is the child count, byte 3
	 * is the remembered cursor, and bytes from 4 on are child node indices.
	 */
	static byte[][] dialogTree;
	static Image iconSelected, iconUnselected;
	static boolean noBackdrop;
	static boolean needsBackdrop;
	static Image titleImage;
	static Image backdropImage;
	static String optionLabels[];
	static int dialogTextWidth, dialogTextHeight;
	static int dialogGapX, dialogGapY;
	static int dialogWidth, dialogHeight;
	static int rowHeight, rowSpacing; //individual row height
	static int dialogBaseY; //original menu rect position
	static int dialogX, dialogY; //dialog menu rect position
	static byte selectedLabelIndex; //label shown above the rows, or negative
	static int labelCenterOffset;
	static int firstLabelWidth;
	static int arrowColor;
	static int scrollPx, scrollStepPx;
	/**
	 * visibleCount is how many frames a row scroll takes, set by setupDialog. animFrames counts
	 * those frames down in paintDialog, and queueDialogKey ignores keys while it is nonzero.
	 */
	static int visibleCount, animFrames;
	static boolean scrollingRows;
	static boolean needsRedraw;
	static boolean showSelection;
	static int highlightY;
	static byte scratchRow;
	/**
	 * Concatenates the two-byte encoding of each value, low byte first, so n values give 2n bytes.
	 */
	public static byte[] encodeShorts(int[] values) {
		byte[] result = new byte[values.length << 1];
		for (int i = 0, j = 0; i < values.length; ++i, j += 2) {
			byte[] tmp = encodeShort(values[i]);
			result[j] = tmp[0]; result[j + 1] = tmp[1]; }
		return result;
	}
	/**
	 * Encodes value as 16-bit two's complement, low byte first, the order readShort expects when
	 * both bytes are pushed as returned. For example, -2 becomes 65534, split into high 255 and
	 * low 254, giving bytes {-2, -1}. For values in -32768..32767, readShort gives back the same
	 * value.
	 */
	public static byte[] encodeShort(int value) {
		long uval = (value >= 0) ? value : (65536L + value);
		int high = (int) (uval / 256L);
		int low = (int) (uval - high * 256);
		byte[] result = new byte[2];
		result[0] = (byte) low; result[1] = (byte) high;
		return result;
	}
	/**
	 * One byte, 1 for true and 0 for false, which is what readBoolean tests.
	 */
	public static byte[] encodeBool(boolean value) {
		byte[] result = new byte[1];
		result[0] = (byte) (value ? 1 : 0);
		return result;
	}
	public static byte[] encodeByte(byte value) {
		byte[] result = new byte[1];
		result[0] = value; return result;
	}
	/**
	 * Maps a character to one of 97 glyph slots. ASCII lower case, and codes 224..255, fold onto
	 * the same slots as their upper-case partners; then 32 is subtracted, and anything outside
	 * 0..96 uses slot 96. For example, 'a' (97) and 'A' (65) both give 33, 1072 becomes 224, then
	 * 96, then slot 64, and '?' gives 31.
	 */
	private static int glyphIndex(int chr) {
		// fold code points shifted up by 848 back into the 8-bit range
		if (chr > 848) { chr -= 848; }

		if (((chr >= 'a') & (chr <= 'z'))) { chr -= 32; } else
			if (((chr >= 192) & (chr <= 223))) { chr -= 96; } else
			if (((chr >= 224) & (chr <= 255))) { chr -= 128; }

		chr -= 32;

		return ((chr >= 0 & chr <= 0x60)) ? chr : 0x60;
	}
	/**
	 * Pops n shorts. Because the last value written is on top, the array is filled from index n-1
	 * downward, so it comes back in writing order. It returns null and pops nothing when fewer
	 * than 2n bytes remain.
	 */
	public static int[] readInts(int n) {
		if ((n << 1) > bufferPos) return null;
		int[] values = new int[n];
		for (int i = n - 1; i >= 0; --i) { values[i] = readShort(0); }
		return values;
	}
	/**
	 * Pops the top n bytes as one block, keeping their order within the block by copying upward
	 * from the new bufferPos. It returns null without popping when fewer than n bytes remain.
	 */
	public static byte[] readBytes(int n) {
		if (n > bufferPos) return null;
		byte[] data = new byte[n];
		for (int i = 0, j = (bufferPos -= n); i < n; ++j, ++i)
		{ data[i] = buffer[j]; }
		return data;
	}
	/**
	 * Pops two bytes; the lower address holds the low byte, as appendBytes(encodeShort(v)) leaves
	 * them. Results above 32767 fold to negative, so bytes {-2, -1} give 65534 - 65536 = -2. With
	 * fewer than two bytes left, it returns fallback and leaves the buffer untouched.
	 */
	public static int readShort(int fallback) {
		if (bufferPos < 2) return fallback;
		bufferPos -= 2;
		int v = toUnsigned(buffer[bufferPos]) +
			((toUnsigned(buffer[bufferPos + 1])) << 8);
		if (v > Short.MAX_VALUE) v -= 65536;
		return v;
	}
	/**
	 * Pops one byte, or returns fallback when the stack is empty; readBoolean treats that empty
	 * case as false.
	 */
	public static byte readByte(byte fallback) {
		if (bufferPos == 0) return fallback;
		--bufferPos; return buffer[bufferPos];
	}
	public static boolean readBoolean() {
		if (readByte((byte) 0) == 0) return false;
		return true;
	}
	public static int getLineHeight() { return lineHeight; }
	/**
	 * Must run before any layout or drawing. The host's class is used for every resource lookup,
	 * its waitFrame drives the run loops, and loadFont sets the lineHeight that all layouts depend
	 * on.
	 */
	public static void attachHost(GameScreen screen, int width, int height) {
		host = screen; screenWidth = width; screenHeight = height;
		loadFont();
	}
	/**
	 * Key handler for the text viewer that also watches for a key sequence, and ignores every key
	 * while paused. When idle, '#' (35) arms the sequence and is swallowed. The next key, 2, 7 or
	 * 8, picks trigger slot 0, 1 or 2 and is swallowed too; any other key returns to idle and is
	 * delivered normally. Then 5 (53) sets that slot in cheatTriggers, created by setupTextMenu,
	 * and is still passed on. A gap of more than 2000 ms resets to idle, so '#', a 3-second pause,
	 * then '2' just scrolls.
	 */
	public static void handleKey(int k) {
		if (paused) return;
		pendingKey = k; keyReady = false;

		long ms = System.currentTimeMillis();
		if (ms - lastCheatTime > 2000L) { cheatState = 0; }

		if (cheatState == 0) {
			if (k == 35) {
				lastCheatTime = ms; cheatState = 1; pendingKey = 0; return;
			}
		} else if (cheatState == 1) {
			lastCheatTime = ms;
			switch (k) {
				case 50: cheatState = 10; pendingKey = 0; break;
				case 55: cheatState = 11; pendingKey = 0; break;
				case 56: cheatState = 12; pendingKey = 0; break;
				default: cheatState = 0; return;
			}
		} else if (cheatState >= 10 && k == 53) {
			cheatTriggers[cheatState - 10] = true; cheatState = 0;
		}
	}
	/**
	 * Release handler for the text viewer. It is ignored while paused; otherwise it clears the key
	 * if runSelectLoop has already seen it, or defers clearing until after the loop's next pass.
	 */
	public static void unpauseKey() {
		if (paused) { return; }
		if (keyReady) { pendingKey = 0; } else { keyDeferred = true; }
	}
	/**
	 * Derives the content rectangle from the bar heights and side paddings chosen by
	 * setupTextMenu. For example, w 176, h 200, pads 10 and 10, top bar 17 and bottom bar 15 give
	 * content 156 wide and 168 high, with a scroll track 4 px shorter. When a text is already laid
	 * out, lastVisibleItem is reset to the last row of the current page.
	 */
	public static void layoutMenu(int w, int h) {
		menuWidth = w; menuHeight = h; halfMenuWidth = menuWidth >> 1;
		contentX = menuX + contentPadLeft; contentY = menuY + topBarHeight;
		contentWidth = menuWidth - contentPadLeft - contentPadRight;
		contentHeight = menuHeight - topBarHeight - bottomBarHeight;
		centerX = contentWidth >> 1; textScrollSpeed = 0; scrollOffsetPx = 0;
		scrollTrackHeight = contentHeight - 4;
		if (pageRanges != null) {
			lastVisibleItem = pageRanges[currentPage][1];
			scrollOffsetPx = 0;
			if (textScrollSpeed == 0) textScrollSpeed = 1;
		}
	}
	/**
	 * Prepares the paged text viewer: it chooses bar heights and paddings, lays out the rectangle,
	 * and wraps the text into rows with layoutText. framedStyle removes both bars in favour of a
	 * rounded frame, and noScrollBar skips the scroll bar and its thumb sizing. The font must be
	 * loaded first, because bar heights and the row pitch come from lineHeight.
	 */
	public static void setupTextMenu(String text, int textLen, int x, int y, int w, int h,
		boolean fromResource, boolean noScrollBar, boolean framedStyle, Image icon,
		int arrowClr, int fillClr, int barClr) {
		maxRowEnd = -1;
		menuIcon = icon;
		contentPadLeft = 10;
		contentPadRight = 10;
		if (framedStyle) {
			topBarHeight = 0;
			bottomBarHeight = 0;
			contentPadLeft = 5;
			contentPadRight = 5;
			itemGap = 3;
			padding = 0;
		} else {
			topBarHeight = lineHeight + 8;
			bottomBarHeight = 15;
			// Screens under 127 px high get a 10 px bottom bar; screens over 200 px, with lines
			// taller than 6 px, get wider row gaps and padding.
			if (h < 127) {
				topBarHeight = lineHeight + 8;
				bottomBarHeight = 10;
			} else if (h > 200 && getLineHeight() > 6) {
				itemGap = 7;
				padding = 4;
			}
		}
		if (w < 127) {
			contentPadLeft = 5;
			contentPadRight = 8;
		}
		menuX = x; menuY = y; menuWidth = w; menuHeight = h;
		layoutMenu(w, h);
		cursorColor = arrowClr; menuFillColor = fillClr; menuBarColor = barClr;
		scrollingAnim = false; atBottom = false;
		compact = noScrollBar; framed = framedStyle;
		layoutText(text, textLen, fromResource);
		// Fresh trigger slots for handleKey's key sequence are created each time a text is set up.
		cheatTriggers = new boolean[]{false, false, false};
		lastVisibleItem = pageRanges[currentPage][1];
		if (textScrollSpeed == 0) { textScrollSpeed = 1; }
		if (framed) { contentHeight -= 10; }
		// Padding takes at least half of the space left over after whole rows, so the rows sit
		// centred. For example, contentHeight 168, itemGap 3 and lineHeight 9 give 168 % 12 + 3 =
		// 3, so padding is at least 1.
		int leftover = contentHeight % (itemGap + lineHeight) + itemGap;
		if (padding < leftover >> 1) { padding = leftover >> 1; }
		// A framed menu shrinks to fit its text: 4 rows with gap 3, lineHeight 9 and padding 1
		// give 4*12 + 3 + 2 + 2 = 55 px.
		if (framed) {
			menuHeight = itemCount * (itemGap + lineHeight) + itemGap + 2 * padding + 2;
		}
	}
	/**
	 * Blocking loop for the text viewer. In interactive mode (false) it scrolls one row per key
	 * with 30 ms frames and ends on any confirm or back key. In auto mode (true) key input is
	 * paused, and a new one-row scroll starts whenever the previous one ends, every 500 /
	 * speedDivisor ms, until firstVisibleItem reaches lastVisibleItem.
	 */
	public static void runSelectLoop(boolean animateFromBottom) {
		boolean looping = true;
		paused = animateFromBottom;
		lastVisibleItem = pageRanges[currentPage][1]; pendingKey = 0;
		scrollOffsetPx = 0;
		// Scroll speed is the row pitch divided by speedDivisor, and at least 1 px. With
		// lineHeight 9, itemGap 3 and speedDivisor 4, a row scrolls 3 px per frame, taking 4
		// frames.
		textScrollSpeed = (lineHeight + itemGap) / speedDivisor;
		if (textScrollSpeed == 0) { textScrollSpeed = 1; }
		long selectFrameMillis;
		// In auto mode the text starts below the visible area, at an offset of contentHeight -
		// padding plus the speed's magnitude, and the negated speed moves it up on each paint.
		if (animateFromBottom) {
			scrollingAnim = true;
			firstVisibleItem = lastVisibleItem = topItem + 1;
			textScrollSpeed = -textScrollSpeed;
			scrollOffsetPx = contentHeight - padding - textScrollSpeed;
			selectFrameMillis = 500 / speedDivisor;
		} else {
			selectFrameMillis = 30L;
		}
		host.waitFrame(0L);
		while (looping) {
			markFrameStart();
			if (!animateFromBottom) {
				// A new scroll is accepted only when the previous one has finished and paintMenu's
				// last idle paint is more than 10 ms old, so a held key cannot chain scrolls
				// faster than paints happen.
				boolean canMove = !scrollingAnim &&
					(frameStart - lastDrawTime > 10L);
				switch (pendingKey) {
				case -60:
				case 56:
					// Down is allowed while rows remain below and the last paint did not set
					// atBottom. The offset starts one row pitch down and returns to 0 with a
					// negative speed, so the text slides up.
					if ((firstVisibleItem - topItem < itemCount) && !atBottom && canMove) {
						firstVisibleItem++; scrollingAnim = true;
						scrollOffsetPx = lineHeight + itemGap;
						textScrollSpeed = -absValue(textScrollSpeed);
					}
					break;
				case -59:
				case 50:
					// Up mirrors this: it stops at the first text row (topItem + 1) and slides the
					// text down from a negative offset.
					if ((firstVisibleItem > topItem + 1) && canMove) {
						firstVisibleItem--; scrollingAnim = true;
						scrollOffsetPx = -(lineHeight + itemGap);
						textScrollSpeed = absValue(textScrollSpeed);
					}
					break;
				case -26:
				case -4:
				case -1:
				case 53:
					pendingKey = 0; looping = false;
					break;
				default:
					break;
				}
				// Marks the current key as seen for the release handlers; a release that arrived
				// earlier is honoured now by dropping the key.
				keyReady = true;
				if (keyDeferred) { pendingKey = 0; keyDeferred = false; }
			}

			if (scrollingAnim) {
				host.waitFrame(0L);
			}
			// In auto mode each finished scroll starts the next one. The loop ends when
			// firstVisibleItem reaches lastVisibleItem, which paintMenu sets to the last row that
			// fits.
			if (animateFromBottom && !scrollingAnim) {
				firstVisibleItem++; scrollingAnim = true;
				scrollOffsetPx = lineHeight + itemGap;
				if (firstVisibleItem == lastVisibleItem) { looping = false; }
			}
			sleepFrame(selectFrameMillis);
		}
	}

	// row layout: [0] height, [1] first char, [2] last char, [3] alignment,
	// [4] width in pixels, [5] spare (always -1), [6] y offset
	private static void setRow(int index, int height, int firstChar, int lastChar, int alignment, int widthPx, int spare, int yOffset) {
		// Row arrays are allocated on first use and then overwritten in place, because layoutText
		// writes each row index once when opening it and again when closing it.
		if (itemRows[index] == null) {
			itemRows[index] = new int[rowSize]; }
		itemRows[index][0] = height; itemRows[index][1] = firstChar;
		itemRows[index][2] = lastChar;
		itemRows[index][3] = alignment;
		itemRows[index][4] = widthPx; itemRows[index][5] = spare;
		itemRows[index][6] = yOffset;
// maxRowEnd tracks the widest row written since setupTextMenu reset it to -1.
if (widthPx > maxRowEnd) maxRowEnd = widthPx;
	}

	/**
	 * Laid-out rows, with index 0 as the title row; capacity is maxRows rows.
	 */
	static int[][] itemRows;
	// per page: [0] first row, [1] last row
	static int[][] pageRanges;
	/**
	 * Splits textChars into rows that fit contentWidth, recording each row's character span,
	 * alignment, width and y offset. '\r' (plus the one character after it) and '{' end a row, and
	 * '}' ends the text. '[', ']' and '|' set left, right or centred alignment for the rows that
	 * follow. ' ', ',' and '.' are drawn and also mark wrap points. Afterwards page 0 spans every
	 * row, and itemRows[0][0] holds the total text height.
	 */
	private static void layoutText(String srcText, int textLen, boolean fromResource) {
		int alignment = 0;
		int firstChar = -1;
		int lastChar = -1;
		int lineWidth = 0;
		int rowHeightPx = 0;
		int row = 0;
		int yOffset = 0;
		int breakWidth = -1;
		// Resource text is read as raw bytes up to the first '}', with bytes 192..255 moved up by
		// 848. Two leading slots are reserved: slot 1 is always '\n', and slot 0 is '\r' only for
		// a framed menu.
		if (fromResource) {
			byte[] srcChars = readResource(srcText, 0, textLen);
			int encCharCount;
			for (encCharCount = 0; encCharCount < srcChars.length &&
				toUnsigned(srcChars[encCharCount]) != '}'; ++encCharCount)
				continue;

			textChars = new char[encCharCount + 2];
			if (framed) { textChars[0] = '\r'; }
			textChars[1] = '\n';

			for (int i = 0; i < encCharCount; i++) {
				int c = toUnsigned(srcChars[i]);
				textChars[i + 2] = (char) (((c >= 192) && (c <= 255)) ? (c + 848) : c);
			}
		} else {
			// For a framed string, a leading '{' forces a row break, so row 0 stays empty.
			if (framed) {
				textChars = (("{" + srcText).toCharArray());
			} else {
				textChars = srcText.toCharArray();
			}
		}
		itemRows = new int[maxRows][];
		pageRanges = new int[maxRanges][];
		pageRanges[0] = new int[2];
		// row 0 is the title row; its height slot later holds the total text height
		setRow(0, 0, -1, -1, 0, 0, -1, 0);

		int breakPos = 0;
		for (int i = 0; i < textChars.length; i++) {
			switch (textChars[i]) {
				case '\r':
					// Closes the current row and opens the next at the current alignment. The y
					// offset grows only for rows other than an unframed title row, so the title
					// takes no content height; the character after '\r' is passed over.
					setRow(row, rowHeightPx, firstChar, lastChar, alignment, lineWidth, -1, yOffset);
					if (row != 0 || framed) {
						yOffset += rowHeightPx + itemGap;
					}
					row++;
					rowHeightPx = lineHeight; firstChar = -1; lastChar = -1; lineWidth = 0;
					breakPos = -1;
					setRow(row, rowHeightPx, -1, -1, alignment, 0, -1, yOffset);
					i++; //skip \n
					break;
				case ' ':
				case ',':
				case '.':
					// Records a wrap point and the line width before this character; the character
					// still falls through to be measured and added.
					breakPos = i;
					breakWidth = lineWidth;
					// fall through
				default:
					// On overflow, if the row has a wrap point after its first character, the row
					// is cut after that break character and scanning restarts just past it; with
					// no such point, the row is cut before the overflowing character. Example:
					// contentWidth 50 and 12 px glyphs in "ab cd": adding 'd' would make 60, so
					// the row ends at the space with width 24, and 'c' opens the next row.
					if (lineWidth + charAdvance(textChars[i]) > contentWidth) {
						// wrap at the last break if there is one on this line
						if (breakPos > firstChar) {
							i = breakPos + 1;
							lineWidth = breakWidth;
							lastChar = i - 1;
						}
						setRow(row, rowHeightPx, firstChar, lastChar, alignment, lineWidth, -1, yOffset);
						yOffset += rowHeightPx + itemGap;
						if (i >= textChars.length) i = textChars.length - 1;
						row++;
						rowHeightPx = lineHeight;
						firstChar = i; lastChar = i;
						lineWidth = charAdvance(textChars[i]);
						setRow(row, rowHeightPx, firstChar, lastChar, alignment, lineWidth, -1, yOffset);
					} else {
						lineWidth += charAdvance(textChars[i]);
						// The first character opens the row and also sets breakPos to firstChar,
						// which the strict > test above does not treat as a wrap point.
						if (firstChar < 0) {
							firstChar = i; lastChar = i; breakPos = i;
							breakWidth = 0;
						} else {
							++lastChar;
						}
					}
					break;
				case '[':
					alignment = 0;
					break;
				case ']':
					alignment = 2;
					break;
				case '{':
					// Forces a new row, saving the current one only if it has content. The y
					// offset always advances, so two '{' in a row leave a blank line one row pitch
					// tall.
					if (lineWidth > 0) {
						setRow(row, rowHeightPx, firstChar, lastChar, alignment, lineWidth, -1, yOffset);
					}
					yOffset += rowHeightPx + itemGap;
					row++;
					rowHeightPx = lineHeight; firstChar = -1; lastChar = -1; lineWidth = 0;
					breakPos = -1;
					setRow(row, rowHeightPx, -1, -1, alignment, 0, -1, yOffset);
					break;
				case '|':
					alignment = 1;
					break;
				case '}':
					// Ends the text; setting i to the length stops the for loop.
					if (lineWidth > 0) {
						setRow(row, rowHeightPx, firstChar, lastChar, alignment, lineWidth, -1, yOffset);
					}
					i = textChars.length;
					break;
			}
		}

		// The last open row is written again with its final span and width.
		setRow(row, rowHeightPx, firstChar, lastChar, alignment, lineWidth, -1, yOffset);

		// yOffset is now the top of the row after the last, and serves as the total text height
		// for the scroll bar.
		pageRanges[0][0] = 0; pageRanges[0][1] = row;
		itemRows[0][0] = yOffset;
		currentPage = 0;
		topItem = 0; //current scroll pos
		firstVisibleItem = 1;
		itemCount = pageRanges[0][1] - pageRanges[0][0];

		// The thumb is proportional to the visible share: a 100 px track over 400 px of text gives
		// 100*100/400 = 25 px, clamped to between 2 and the track length.
		if (!compact) {
			thumbHeight = (scrollTrackHeight * scrollTrackHeight) / itemRows[topItem][0];
			if (thumbHeight < 2) {
				thumbHeight = 2;
				return;
			}
			if (thumbHeight > scrollTrackHeight) {
				thumbHeight = scrollTrackHeight;
			}
		}
	}
	/**
	 * Loads save data. It opens an existing store without creating one and accepts it only with
	 * exactly one record, which is copied into a fresh buffer of the given capacity. bufferPos is
	 * set to the capacity rather than the record length, so pops start from the buffer's end. If
	 * the store has any other record count, buffer stays null and the result is false. A capacity
	 * smaller than the record makes getRecord throw, which clears the buffer.
	 */
	public static boolean loadFromStore(String rName, int capacity) {
		boolean good = false;
		buffer = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(rName, false);
			if (rs.getNumRecords() == 1) {
				allocBuffer(capacity);
				rs.getRecord(1, buffer, 0);
				bufferPos = buffer != null ? buffer.length : 0;
				good = true;
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			try { rs.closeRecordStore(); } catch (Exception e2) { }
			clearBuffer();
		}
		return good;
	}
	/**
	 * Replaces the buffer with an empty one of capacity bytes and resets the stack. It returns
	 * false if allocation throws, for example with a negative capacity.
	 */
	public static boolean allocBuffer(int capacity) {
		try {
			buffer = null; buffer = new byte[capacity]; bufferPos = 0;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Splits a text resource at each '\r', skipping two characters per line end; for example,
	 * "ab\r\ncd" gives "ab" then "cd". It returns null when the resource is missing. Lines collect
	 * in a 1000-slot array; any exception, including a 1001st line, stops the scan and keeps the
	 * lines gathered so far.
	 */
	static final String[] readLines(String textFile) {
		String fullText = readTextResource(textFile);
		if (fullText == null) { return null; } // file not found
		int textLen = fullText.length();
		String lines[] = new String[1000], line;
		int lineCount = 0, pos0 = 0, pos1;
		try {
			for (int i = 0; i < textLen; i++) {
				int p = fullText.indexOf('\r', pos0 + 1);
				if (p < 0) {
					pos1 = i = p = textLen;
				} else {
					pos1 = i = p;
				} line = fullText.substring(pos0, pos1);
				lines[lineCount++] = line; pos0 = pos1 + 2;
			}
		} catch (Exception e) { }
		String[] res = new String[lineCount];
		for (int i = 0; i < lineCount; i++) {
			res[i] = lines[i]; lines[i] = null;
		}
		return res;
	}
	/**
	 * Reads len bytes starting pos0 bytes into a classpath resource, wrapping the stream in a
	 * DataInputStream when the FullCanvas class can be loaded. A len of 0 or less means the whole
	 * resource, as counted by resourceSize. It returns null for a missing or empty resource. If
	 * the stream ends early, the rest of the array stays zero; if a read throws, the partly filled
	 * array is returned.
	 */
	public static final byte[] readResource(String file, int pos0, int len) {
		InputStream is = null; DataInputStream dis = null;
		byte[] res = null;
		try {
			InputStream raw;
			if (((is = raw = host.getClass().getResourceAsStream(file)) == null)) return null;
			try {
				Class.forName("com.nokia.mid.ui.FullCanvas");
				dis = new DataInputStream(raw); is = dis;
			} catch (Exception e) { }
			if (len <= 0) len = resourceSize(file);
			if (len > 0) { 
				res = new byte[len]; int next; int pos = 0;
				while (pos < pos0) { is.read(); ++pos; }
				for (pos = 0; pos < len; ++pos) {
					if ((next = is.read()) < 0) break;
					res[pos] = (byte) next; }
				return res;
			} else return null;
		} catch (Exception e) { } finally {
			try { if (is != null) is.close(); } catch (Exception e) { }
		}
		return res;
	}

	// Reads a text resource; an optional 2-byte prefix starting with '_' is skipped,
	// the text ends at the first zero byte, bytes 192..255 are shifted up by 848.
	private static String readTextResource(String path) {
		int size;
		// A size of -1 from resourceSize means the resource is missing, giving null; an empty
		// resource gives the empty string without being read.
		if ((size = resourceSize(path)) < 0) { return null; }
		if (size == 0) { return ""; }
		String text = null;
		byte[] data = readResource(path, 0, size);
		int skip = 0;
		if (data[0] == 95) { skip = 2; }
		int pos = skip;
		int textLen = data.length - skip;
		int limit = textLen + skip;
		// Finds the terminating zero and cuts size there, so the second pass below stops at the
		// same point.
		for (int i = skip; i < limit; i++) {
			if (data[i] == 0) {
				textLen = i - skip;
				size = i;
				break;
			}
		}
		// The first pass copies bytes as signed chars. The second pass rewrites bytes below 10 as
		// spaces and bytes 192..255 as c + 848; for example, byte -64 is first cast to 0xFFC0,
		// then replaced by 1040.
		char[] chars = new char[textLen];
		for (int i = 0; i < textLen; i++) {
			chars[i] = (char) data[i + skip];
		}
		for (; pos < size; pos++) {
			int c;
			if ((c = data[pos]) < 0) { c = 256 + c; }
			if (c == 0) { break; }
			if (c < 10) { chars[pos - skip] = ' '; }
			if (((c >= 192) & (c <= 255))) { chars[pos - skip] = (char) (c + 848); }
		}
		try {
			text = new String(chars);
		} catch (Exception e) { }
		return text;
	}

	// Resources may carry a scrambled PNG header; it is rebuilt before decoding.
	static final Image loadImage(String path) throws Exception {
		InputStream raw;
		InputStream stream = raw = host.getClass().getResourceAsStream(path);
		if (raw == null) { return null; }
		try {
			Class.forName("com.nokia.mid.ui.FullCanvas");
			stream = new DataInputStream(raw);
		} catch (Exception e) { }
		// The first 16 bytes decide the path; a resource shorter than that goes to
		// Image.createImage(path) unchanged.
		byte[] header = new byte[16];
		for (int i = 0; i < 16; i++) {
			int next;
			if ((next = stream.read()) == -1) { try { stream.close(); } catch (Exception e) { } return Image.createImage(path); }
			header[i] = (byte) next;
		}
		// Because && binds tighter than ||, the plain loader is used when the first eight bytes
		// already form the PNG signature, or when bytes 12..15 are not the IHDR chunk type; only
		// other files are rebuilt.
		if (header[0] == -119 && header[1] == 80 && header[2] == 78 && header[3] == 71 && header[4] == 13 && header[5] == 10
				&& header[6] == 26 && header[7] == 10 || header[12] != 73 || header[13] != 72 || header[14] != 68 || header[15] != 82) {
			try { stream.close(); } catch (Exception e) { }
			return Image.createImage(path);
		}
		// Bytes 8..11 hold the total file length, big-endian, which sizes the output array; the
		// rest of the stream is copied after the 16 header bytes.
		int total = (toUnsigned(header[8]) << 24) + (toUnsigned(header[9]) << 16) + (toUnsigned(header[10]) << 8) + toUnsigned(header[11]);
		byte[] data = new byte[total];
		System.arraycopy(header, 0, data, 0, 16);
		int pos = 16;
		int next;
		while ((next = stream.read()) >= 0) {
			data[pos] = (byte) next;
			pos++;
		}
		// Bytes 0 and 1 are a starting key and a step. Each of bytes 2..7 is XORed with the key,
		// which then advances by the step, and the results go to offsets 18, 19, 22, 23, 24 and
		// 25; for example, key 5 and step 1 use keys 5 to 10. Then the PNG signature is written
		// over bytes 0..7, and bytes 8..11 are set to 13, the IHDR data length.
		byte key = data[0];
		byte step = data[1];
		data[18] = (byte) (data[2] ^ key);
		key = (byte) (key + step);
		data[19] = (byte) (data[3] ^ key);
		key = (byte) (key + step);
		data[22] = (byte) (data[4] ^ key);
		key = (byte) (key + step);
		data[23] = (byte) (data[5] ^ key);
		key = (byte) (key + step);
		data[24] = (byte) (data[6] ^ key);
		data[25] = (byte) (data[7] ^ (byte) (key + step));
		data[0] = -119;
		data[1] = 80;
		data[2] = 78;
		data[3] = 71;
		data[4] = 13;
		data[5] = 10;
		data[6] = 26;
		data[7] = 10;
		data[8] = 0;
		data[9] = 0;
		data[10] = 0;
		data[11] = 13;
		try {
			raw.close();
		} catch (Exception e) { }
		try {
			stream.close();
		} catch (Exception e) { }
		return Image.createImage(data, 0, total);
	}

	/**
	 * Counts a resource's bytes by reading to the end, one read() per byte. len starts at -1 so
	 * the final -1 read is not counted: a 3-byte resource takes 4 reads and returns 3. It returns
	 * -1 when the resource is missing or a read throws.
	 */
	final static int resourceSize(String path) {
		InputStream is = null;
		try {
			if ((is = host.getClass().getResourceAsStream(path)) == null) {
				return -1; }
			int l = 0; int len = -1;
			while (l != -1) {
				l = is.read(); len++; }
			is.close(); return len;
		} catch (Exception e) { }
		return -1; }
	/**
	 * Fits as many of the current node's rows as the dialog height allows, up to its child count,
	 * and centres them vertically; a node label first reserves lineHeight + 6 px. Example: height
	 * 100, rowHeight 20, rowSpacing 4 and no label: y goes 4, 28, 52, 76, 100, so 4 rows fit and
	 * dialogY stays at dialogBaseY. firstRow is then moved so the restored cursor is on screen.
	 */
	private static void layoutDialogRows() {
		selectedLabelIndex = dialogTree[currentNode][1];

		scratchRow = 0; firstRow = 0;
		int y = rowSpacing;
		int neededHeight = rowHeight + rowSpacing;
		byte total = dialogTree[currentNode][2];
		// limit by available dialog area
		int availH = (selectedLabelIndex >= 0 ? (dialogHeight - lineHeight - 6) : dialogHeight);
		int count = 0;
		while (y + neededHeight <= availH && count < total) {
			count++; y += neededHeight; scratchRow++; }
		visibleRowCount = scratchRow;
		dialogY = dialogBaseY + ((availH - y) >> 1);
		if (selectedLabelIndex >= 0) {
			dialogY += lineHeight + 6; }
		if (cursorIndex >= visibleRowCount) firstRow = (byte) (cursorIndex - visibleRowCount + 1);
	}
	/**
	 * Drops keys while a row scroll is still running, so each move finishes before the next
	 * starts.
	 */
	public static void queueDialogKey(int k) {
		if (animFrames != 0) return;
		pendingKey = k; keyReady = false;
	}
	/**
	 * Release handler for the dialog, using the same keyReady test as unpauseKey.
	 */
	public static void holdKey() { if (keyReady) {
		pendingKey = 0; return; }
		keyDeferred = true; }
	/**
	 * Returns byte 2 of node idx, whose meaning depends on the node type described at runDialog.
	 */
	public static byte getNodeValue(byte idx) {
		return dialogTree[idx][2]; }
	/**
	 * Blocking dialog loop. It returns the index of a chosen action node, or -1 when a back key is
	 * pressed at the root or in a dialog without backdrop. By byte 0, type 1 is an action that
	 * returns only if byte 2 is nonzero. Type 2 cycles byte 2 through byte 1 choices while byte 3
	 * is nonzero. Type 3 opens node byte 2 while byte 3 is nonzero.
	 */
	public static byte runDialog() {
		highlightY = 0;
		animFrames = 1; needsRedraw = true; checkSelectable();
		while (true) {
			markFrameStart();
			switch (pendingKey) {
			case -62:
			case -60:
			case 54:
			case 56:
				// Moving down past the last row wraps to row 0 in one frame. Otherwise an animated
				// step starts with scrollPx one pitch up, and the window scrolls only if the
				// cursor has left it.
				cursorIndex++;
				if (cursorIndex >= dialogTree[currentNode][2]) {
					cursorIndex = 0; firstRow = 0; animFrames = 1;
				} else {
					animFrames = visibleCount; scrollStepPx = Math.abs(scrollStepPx);
					scrollPx = -(rowHeight + rowSpacing);
					if (cursorIndex - firstRow >= visibleRowCount) {
						scrollingRows = true;
						firstRow++;
					} else scrollingRows = false; }
				checkSelectable(); needsRedraw = true; pendingKey = 0;
				break;
			case -61:
			case -59:
			case 50:
			case 52:
				// Moving up past row 0 wraps to the last row and shows the final window; for
				// example, 7 rows with 4 visible give cursor 6 and firstRow 3.
				cursorIndex--;
				if (cursorIndex < 0) {
					cursorIndex = (byte) (dialogTree[currentNode][2] - 1);
					firstRow = (byte) (cursorIndex - visibleRowCount + 1);
					if (firstRow < 0) firstRow = 0;
					animFrames = 1;
				} else {
					animFrames = visibleCount; scrollStepPx = -(Math.abs(scrollStepPx));
					scrollPx = rowHeight + rowSpacing;
					if (cursorIndex < firstRow) {
						scrollingRows = true; firstRow--;
					} else scrollingRows = false; }
				checkSelectable(); needsRedraw = true; pendingKey = 0;
				break;
			case -26:
			case -1:
			case 42:
			case 53: {
				// The cursor is saved in byte 3 of the current node before acting, so coming back
				// to this node restores the position.
				pendingKey = 0; dialogTree[currentNode][3] = cursorIndex;
				byte selectedNodeIndex = dialogTree[currentNode][cursorIndex + 4];
				boolean relayout = false;
				switch (dialogTree[selectedNodeIndex][0]) {
				case 1:
					if (dialogTree[selectedNodeIndex][2] != 0) return selectedNodeIndex; break;
				case 2:
					if (dialogTree[selectedNodeIndex][3] == 0) break;
					// Cycling example: with 3 choices in byte 1, the value goes 0, 1, 2, 0.
					if (dialogTree[selectedNodeIndex][2] < dialogTree[selectedNodeIndex][1] - 1)
					{ dialogTree[selectedNodeIndex][2]++; } else { dialogTree[selectedNodeIndex][2] = 0; }
					// Node 12 also drives sound: choice 0 sets GameScreen.soundOn and starts
					// menuMusic, and any other choice clears it and stops audio.
					if (selectedNodeIndex == 12) {
						if (dialogTree[selectedNodeIndex][2] == 0) {
							GameScreen.soundOn = true; GameScreen.playSoundEffect(GameScreen.menuMusic, true);
						} else {
							GameScreen.soundOn = false; GameScreen.stopAudio(); }
					} break;
				case 3:
					if ((dialogTree[selectedNodeIndex][3] == 0)) {
						break; }
					// Leaving a submenu for another node resets that submenu's saved cursor to 0,
					// while the root keeps its own.
					if (currentNode > 0) {
						dialogTree[currentNode][3] = 0; }
					currentNode = dialogTree[selectedNodeIndex][2];
					// Entering a submenu starts at row 0 unless a positive cursor was saved for
					// it; entering the root uses its saved cursor.
					if (currentNode != 0 && dialogTree[currentNode][3] <= 0) {
						dialogTree[currentNode][3] = 0; cursorIndex = 0;
					} else {
						cursorIndex = dialogTree[currentNode][3]; }
					relayout = true; break;
				default:
					break;
				}//switch
				if (relayout) { layoutDialogRows(); }
				checkSelectable();
				animFrames = 1; needsRedraw = true; break;
			}
			// Back keys (-4, '#', '0') save the cursor and return to the root, restoring its
			// cursor. At the root, or in a dialog without backdrop, they end the dialog with -1.
			case -4:
			case 35:
			case 48:
				pendingKey = 0;
				if (noBackdrop || currentNode == 0) { return -1; }
				dialogTree[currentNode][3] = cursorIndex;
				currentNode = 0; cursorIndex = dialogTree[currentNode][3];
				layoutDialogRows();
				checkSelectable(); animFrames = 1; needsRedraw = true; break;
			default:
				break;
			}
			needsRedraw = true;
			host.waitFrame(50L);
			// sleepFrame(0) never sleeps here; it only updates the frame timestamps.
			sleepFrame(0L); }
	}
	/**
	 * Sets showSelection when the cursor row has a label; this method only ever turns it on.
	 */
	private static void checkSelectable() {
		if (labelIndexOf(cursorIndex) >= 0) {
			showSelection = true;
		}
	}
	// label index of the row at the given position in the current node, or -1
	private static byte labelIndexOf(byte row) {
		// row is a position among the current node's children, mapped to a node index through the
		// bytes from 4.
		byte node = dialogTree[currentNode][row + 4];
		byte label = -1;
		switch (dialogTree[node][0]) {
		case 1:
			label = dialogTree[node][1];
			break;
		case 2:
			// A cycling node's label follows its current choice: choice 2 reads byte 6.
			label = dialogTree[node][dialogTree[node][2] + 4];
			break;
		case 3:
			label = dialogTree[node][1];
			break;
		default:
			break;
		}
		return label;
	}
	/**
	 * Installs a dialog and opens node 0 at its saved cursor. optionLabels[0] and [1] are the
	 * soft-key captions, and both panels use the first caption's width plus 6 px. A row scroll
	 * lasts 1 frame without backdrop or 3 with one, moving pitch / frames px per frame; pitch 24
	 * over 3 frames gives 8 px. A pitch smaller than the frame count switches to 1 px steps over
	 * pitch frames.
	 */
	public static void setupDialog(byte layout[][], String optionText[], int x, int y,
		int w, int h, int rowH, int rowGap, int arrowClr, int gapY, int gapX,
		Image backImg, Image title, Image unselectedIcon, Image selectedIcon, boolean withoutBackdrop) {
		dialogTree = layout; optionLabels = optionText; backdropImage = backImg;
		titleImage = title; iconUnselected = unselectedIcon; iconSelected = selectedIcon;
		dialogX = x; dialogY = y; dialogBaseY = y; dialogWidth = w;
		labelCenterOffset = w >> 1; dialogHeight = h;
		rowHeight = rowH; rowSpacing = rowGap;
		dialogTextWidth = dialogWidth - 6;
		dialogTextHeight = rowH - 4;
		currentNode = 0; cursorIndex = dialogTree[currentNode][3];
		noBackdrop = withoutBackdrop; layoutDialogRows();
		needsRedraw = true; needsBackdrop = true;
		dialogGapY = gapY; dialogGapX = gapX; arrowColor = arrowClr;
		firstLabelWidth = measureText(optionLabels[0]) + 6;
		measureText(optionLabels[1]);
		int segmentHeight = rowH + rowGap;
		visibleCount = withoutBackdrop ? 1 : 3;
		animFrames = 0; scrollPx = 0; scrollingRows = false;
		scrollStepPx = segmentHeight / visibleCount;
		if (scrollStepPx == 0) { scrollStepPx = 1; visibleCount = segmentHeight; }
}
	/**
	 * Setting finished makes a running runMenuLoop return -1 on its next frame, and dropping the
	 * items leaves paintBox drawing only the box.
	 */
	public static void hideMenu() {
		items = null; boxBackground = null; finished = true; dirty = true; animating = false; }
	/**
	 * Drops the text viewer's arrays, so setupTextMenu has to run again before paintMenu or
	 * runSelectLoop.
	 */
	public static void releaseMenuData() {
		textChars = null; itemRows = null; pageRanges = null; cheatTriggers = null; menuIcon = null; }
	/**
	 * Returns the transition to its empty state; a duration of 0 makes tickTransition do nothing.
	 */
	public static void resetTransition() {
		titleText = null; transitionStartImage = null; transitionBarImage = null; transitionEndImage = null;
		transitionDuration = 0L; transitionElapsed = 0L; transitionFlags = null; transitionImage = null;
		transitionDirty = true; }
	public static void clearBuffer() { buffer = null; bufferPos = 0; }
	/**
	 * With dialogTree null, paintDialog returns without drawing.
	 */
	public static void resetDialog() {
		dialogWidth = dialogHeight = 0; dialogTree = null; optionLabels = null; backdropImage = titleImage =
			iconUnselected = iconSelected = null; }
	/**
	 * Blits one glyph from the font atlas. The clip is narrowed to the glyph's box at (x + x
	 * offset, baseline - y offset - height), and the whole atlas is drawn shifted by the glyph's
	 * atlas position so only that glyph shows. The caller's clip is then restored and the advance
	 * returned.
	 */
	private static int drawChar(Graphics g, char c, int x, int baseline) {
		int glyph = glyphIndex(c); byte h = glyphMetrics[3][glyph];
		int ox = g.getClipX(), oy = g.getClipY(),
		ow = g.getClipWidth(), oh = g.getClipHeight();
		g.clipRect(x + glyphMetrics[4][glyph], baseline - glyphMetrics[5][glyph] - h, glyphMetrics[2][glyph], glyphMetrics[3][glyph]);
		if (fontVariant == 0) {
			g.drawImage(fontWhite, x - toUnsigned(glyphMetrics[0][glyph]) + glyphMetrics[4][glyph], baseline - toUnsigned(glyphMetrics[1][glyph]) - glyphMetrics[5][glyph] - h, Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawImage(fontBlack, x - toUnsigned(glyphMetrics[0][glyph]) + glyphMetrics[4][glyph], baseline - toUnsigned(glyphMetrics[1][glyph]) - glyphMetrics[5][glyph] - h, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(ox, oy, ow, oh);
		return charSpacing + glyphMetrics[2][glyph];
	}
	/**
	 * Starts the opening animation. The box jumps to the small target rectangle, computed as in
	 * openBox, and positive velocities make paintBox grow it back to the full box, width first.
	 * Selection resets to 0, and finished is cleared so runMenuLoop keeps running.
	 */
	public static void openBoxAt(int targetW, int targetH, int vx, int vy) {
		int ctrX = originX + (boxWidth >> 1); int ctrY = originY + (boxHeight >> 1);
		int newX = ctrX - originX * targetW / boxWidth; int newY = ctrY - originY * targetH / boxHeight;
		targetX = newX; targetY = newY;
		targetWidth = targetW; targetHeight = targetH;
		currentX = newX; currentY = newY;
		currentWidth = targetW; currentHeight = targetH;
		velocityX = vx; velocityY = vy; finished = false; dirty = true;
		fadeFrames = fadeFramesDefault; selectedIndex = 0;
	}
	/**
	 * Paints the box in its current rectangle, clipped to it. When the box is still and has items,
	 * it draws every item with the highlighted selection and returns. Otherwise, after painting
	 * the box, it advances the open or close animation by one step, so the animation moves one
	 * step per paint.
	 */
	public static void paintBox(Graphics g) {
		if (fadeFrames == fadeFramesDefault) { --fadeFrames; }
		g.setClip(currentX, currentY, currentWidth, currentHeight);
		if (boxBackground != null) {
			int right = currentX + currentWidth; int bottom = currentY + currentHeight;
			int oldLeft = currentX;
			// The background image is tiled from the box's top-left corner, and the clip trims
			// partial tiles.
			for (int curY = currentY; curY < bottom; curY += boxBackground.getHeight()) {
				for (int curX = oldLeft; curX < right; curX += boxBackground.getWidth()) {
					g.drawImage(boxBackground, curX, curY, Graphics.LEFT | Graphics.TOP);
				}
			}
		} else {
			g.setColor(backColor); g.fillRect(currentX, currentY, currentWidth, currentHeight);
			g.setColor(12830555); g.drawRect(currentX + 1, currentY + 1, currentWidth - 3, currentHeight - 3);
			g.setColor(12830555); g.drawRect(currentX + 1, currentY + 5, currentWidth - 3, currentHeight - 11);
			g.setColor(1516805); g.fillRect(currentX + 2, currentY + 2, currentWidth - 4, 3);
			g.setColor(1516805); g.fillRect(currentX + 2, currentY + currentHeight - 5, currentWidth - 4, 3);
		}
		g.setColor(borderColor); g.drawRect(currentX, currentY, currentWidth - 1, currentHeight - 1);
		if (velocityX == 0 && velocityY == 0 && items != null) {
			// The highlight top is currentY + itemSpacing - halfLineHeight, plus one itemSpacing
			// per index, minus scrollSpeed * itemScrollPos while a move settles. For example,
			// currentY 40, itemSpacing 30, halfLineHeight 4 and index 2 give 126.
			int selectedYoff = (currentY + (itemSpacing - halfLineHeight) + itemSpacing * selectedIndex) - scrollSpeed * itemScrollPos;
			// While a confirm counts down (values 3 to 9), the highlight bar uses the alternate
			// fill colour.
			if (confirmCountdown < 10 && confirmCountdown > 2) {
				g.setColor(4980736); g.fillRect(currentX + 7, selectedYoff - 3, currentWidth - 15, lineHeight + 5); }
			else {
				g.setColor(1978428); g.fillRect(currentX + 7, selectedYoff - 3, currentWidth - 15, lineHeight + 5); }
			if (itemScrollPos > 0) { itemScrollPos--; }
			int i = 0; int curItemY = currentY + (itemSpacing - halfLineHeight);
			while (i < items.length) {
				// Unselected items get side plates here; the selected item's plates are drawn
				// after the loop.
				if (i != selectedIndex) { g.setColor(12830555); g.drawRect(currentX + 1, curItemY - 3, currentWidth - 3, lineHeight + 5); g.setColor(12830555); g.drawRect(currentX + 5, curItemY - 3, currentWidth - 11, lineHeight + 5); g.setColor(4748431); g.fillRect(currentX + 2, curItemY - 2, 2, lineHeight + 4); g.setColor(1978428); g.drawRect(currentX + 2, curItemY - 2, 2, lineHeight + 3); g.setColor(4748431); g.fillRect(currentX + 4 + currentWidth - 9, curItemY - 2, 2, lineHeight + 4); g.setColor(1978428); g.drawRect(currentX + 4 + currentWidth - 9, curItemY - 2, 2, lineHeight + 3); }
				drawTitle(g, items[i], textX, curItemY, Graphics.HCENTER | Graphics.TOP); i++; curItemY += itemSpacing; } g.setColor(12830555); g.drawRect(currentX + 1, selectedYoff - 3, currentWidth - 3, lineHeight + 5); g.setColor(12830555);
			g.drawRect(currentX + 7, selectedYoff - 3, currentWidth - 15, lineHeight + 5);
			g.setColor(16711680); g.fillRect(currentX + 2, selectedYoff - 2, 5, lineHeight + 4); g.setColor(9568256); g.drawRect(currentX + 2, selectedYoff - 2, 4, lineHeight + 3); g.setColor(16711680); g.fillRect(currentX + 2 + currentWidth - 9, selectedYoff - 2, 4, lineHeight + 4); g.setColor(9568256); g.drawRect(currentX + 2 + currentWidth - 9, selectedYoff - 2, 4, lineHeight + 3);
			if (fadeFrames > 0) { fadeFrames--; }
			return; }
		if (velocityX > 0 || velocityY > 0) { animateOpen(); }
		if (velocityX < 0 || velocityY < 0) { animateClose(); }
	}
	/**
	 * Paints the text viewer and advances its scroll by textScrollSpeed per call. Rows are drawn
	 * from firstVisibleItem while they fit, and the paint records atBottom and lastVisibleItem for
	 * runSelectLoop. Unless compact is set, a scroll bar with arrows and a proportional thumb is
	 * drawn at the right edge.
	 */
	public static void paintMenu(Graphics g) {
		if (scrollOffsetPx == 0) {
			scrollingAnim = false;
		} else {
			// When the remaining offset is within one step it snaps to 0: offset 12 at speed -3
			// becomes 9 and then 6, and 3 snaps to 0, ending the scroll.
			scrollOffsetPx += textScrollSpeed;
			if (absValue(scrollOffsetPx) <= absValue(textScrollSpeed)) {
				scrollingAnim = false; scrollOffsetPx = 0;
			}
		}

		g.setClip(menuX, menuY - 1, menuWidth, menuHeight + 2);
		int right = menuX + menuWidth;
		int bottom = menuY + menuHeight;
		int titleTop = menuY + topBarHeight;
		int titleBottom = bottom - bottomBarHeight;

		if (!framed) {
			// main content background
			g.setColor(menuFillColor);
			g.fillRect(menuX, contentY, menuWidth, contentHeight);
			g.setColor(12830555);
			g.drawRect(menuX, contentY - 1, menuWidth - 1, contentHeight + 1);

			// top title bar
			g.setColor(menuBarColor);
			g.fillRect(menuX, menuY, menuWidth, topBarHeight);
			// bottom title bar
			g.fillRect(menuX, titleBottom, menuWidth, bottomBarHeight);

			g.setColor(12830555);
			g.drawRect(menuX + 1, menuY + 1, menuWidth - 3, topBarHeight - 3);
			g.drawRect(menuX + 1, titleBottom + 1, menuWidth - 3, bottomBarHeight - 3);

			g.setColor(0);
			g.drawLine(menuX, titleTop - 3, right, titleTop - 3);
			g.drawLine(menuX, titleBottom + 2, right, titleBottom + 2);

			g.setColor(0);
			g.drawLine(menuX, titleTop - 2, right, titleTop - 2);
			g.drawLine(menuX, titleBottom + 1, right, titleBottom + 1);

			g.setColor(12830555);
			g.drawLine(menuX, titleTop - 1, right, titleTop - 1);
			g.drawLine(menuX, titleBottom, right, titleBottom);

			g.setColor(12830555);
			g.drawRect(menuX, menuY + 1, menuWidth - 1, topBarHeight - 5);
			g.drawRect(menuX, titleBottom + 3, menuWidth - 1, menuY + menuHeight - 1 - (titleBottom + 3) - 1);

			g.setColor(0);
			g.drawLine(menuX, menuY, menuX + menuWidth - 1, menuY);
			g.drawLine(menuX, menuY + menuHeight - 1, menuX + menuWidth - 1, menuY + menuHeight - 1);

			// The title is row topItem's character span, centred above the content with its
			// baseline 5 px above the content top.
			drawChars(g, textChars, itemRows[topItem][1], itemRows[topItem][2], menuX + halfMenuWidth, titleTop - 5, Graphics.HCENTER | Graphics.BOTTOM);

		} else {
			g.setColor(menuBarColor);
			g.fillRoundRect(menuX, menuY, menuWidth - 1, menuHeight, 10, 10);
			g.setColor(0);
			g.drawRoundRect(menuX, menuY, menuWidth - 1, menuHeight, 10, 10);
		}

		if (!(menuIcon == null)) { g.drawImage(menuIcon, menuX + halfMenuWidth, menuY + (menuHeight >> 1), Graphics.HCENTER | Graphics.VCENTER); }
		g.setClip(contentX, contentY, contentWidth, contentHeight);

		// Rows start 4 px plus padding below the content top, shifted by the scroll offset.
		int curY = contentY + scrollOffsetPx + padding + 4;
		int paintEndY;
		int firstRowIndex = firstVisibleItem;
		int lastRowIndex = lastVisibleItem;
		paintEndY = contentY + contentHeight - padding;
		// A positive offset means a downward scroll is running. The row above the first visible
		// one is also drawn, one row height plus gap higher, and the paint limit moves down by the
		// offset. With a negative offset during auto-scroll, the limit is extended by the last
		// row's height instead.
		if (scrollOffsetPx > 0) {
			firstRowIndex--;
			if (lastVisibleItem < pageRanges[currentPage][1]) { lastRowIndex++; }
			curY -= itemRows[firstRowIndex][0] + itemGap;
			paintEndY += scrollOffsetPx; }
		else if (scrollOffsetPx < 0 && paused) {
			paintEndY += itemRows[lastRowIndex][0];
		}
		int rowIndex = firstRowIndex;
		while ((rowIndex <= lastRowIndex) &&
			(curY + itemRows[rowIndex][0] <= paintEndY)) {
			// Rows with no characters (span -1) still take their height and gap.
			if (itemRows[rowIndex][1] >= 0 & itemRows[rowIndex][2] >= 0) {
			int alignPx = contentX;
			int alignMode = Graphics.LEFT;
			// Alignment 1 centres on the content, 2 aligns to 1 px inside its right edge, and any
			// other value draws from the left edge.
			switch (itemRows[rowIndex][3]) {
			case 1: alignPx += centerX; alignMode = Graphics.HCENTER; break;
			case 2: alignPx += contentWidth - 1; alignMode = Graphics.RIGHT; break;
			default: break;
			}
			drawChars(g, textChars, itemRows[rowIndex][1], itemRows[rowIndex][2], alignPx, curY, alignMode | Graphics.TOP); }
			curY += itemRows[rowIndex][0] + itemGap; rowIndex++; }

		// Past the page's last row means the end is reached; otherwise lastVisibleItem becomes the
		// first row that did not fit.
		if (rowIndex > pageRanges[currentPage][1]) {
			atBottom = true; lastVisibleItem = rowIndex - 1; }
		else { atBottom = false; lastVisibleItem = rowIndex; }

		if (!compact) {
			int sbX = right - 8;
			int scrollBarY = titleTop - 11; int drawBottom = scrollBarY + contentHeight;
			int sbY = scrollBarY;
			g.setClip(menuX, menuY, menuWidth, menuHeight);
			g.setColor(cursorColor);
			g.drawLine(sbX, sbY + 4, sbX + 4, sbY + 4);
			g.drawLine(sbX + 1, sbY + 3, sbX + 3, sbY + 3);
			g.drawLine(sbX + 2, sbY + 2, sbX + 2, sbY + 2);

			g.drawLine(sbX, drawBottom + 17, sbX + 4, drawBottom + 17);
			g.drawLine(sbX + 1, drawBottom + 18, sbX + 3, drawBottom + 18);
			g.drawLine(sbX + 2, drawBottom + 19, sbX + 2, drawBottom + 19);

			g.setClip(sbX, contentY + 2, 5, scrollTrackHeight);
			// The thumb offset is the scrolled distance (the first visible row's y offset) scaled
			// to the free track length. For example, track 100, thumb 25, row offset 60, text 400,
			// content 168 and lineHeight 9 give 75 * 60 / 241 = 18 px.
			int yOff = ((scrollTrackHeight - thumbHeight)
				* itemRows[firstVisibleItem][6]) /
				(itemRows[topItem][0] - contentHeight + lineHeight);
			if (yOff + thumbHeight > scrollTrackHeight) {
				yOff = scrollTrackHeight - thumbHeight;
			}

			g.setColor(0); g.fillRect(sbX + 1, contentY + 1, 3, contentHeight - 2);
			g.setColor(12830555); g.drawRect(sbX + 1, contentY + 1, 2, contentHeight - 3);
			g.setColor(0); g.drawRect(sbX, contentY + yOff + 2, 4, thumbHeight - 1);
			g.setColor(12830555); g.fillRect(sbX + 1, contentY + yOff + 3, 3, thumbHeight - 2);
		}
		// lastDrawTime is refreshed only on paints with no scroll running; runSelectLoop waits 10
		// ms past it before accepting the next scroll key.
		if (!scrollingAnim) { lastDrawTime = System.currentTimeMillis(); }
	}

	/**
	 * Sets up a progress transition lasting ms. flags[0] chooses a bottom-up fill of the panel
	 * height instead of a left-to-right fill of its width, and flags[1] slides transitionImage
	 * instead of filling with barClr; painting reads both entries. Progress starts at 0, and
	 * transitionDirty makes the next paint draw the backdrop once.
	 */
	public static void layoutTransition(long ms, int barClr, int bgClr, int x, int y,
		int w, int h, Image startImg, Image barImg, Image endImg, String text, boolean[] flags) {
		transitionDuration = ms; transitionElapsed = 0L; transitionProgress = 0;
		titleText = text; barColor = barClr; transitionColor = bgClr;
		panelX = x; panelY = y; panelWidth = w; transitionHeight = h;
		panelHalfWidth = panelWidth >> 1; transitionHalfHeight = transitionHeight >> 1;
		transitionStartImage = startImg; transitionBarImage = barImg; transitionEndImage = endImg; transitionDirty = true;
		transitionFlags = new boolean[flags.length];
		for (int i = 0; i < flags.length; i++) { transitionFlags[i] = flags[i]; }
		transitionImage = null;
	}
	/**
	 * Adds tickMs to the elapsed time, clamped to the duration. Progress is recomputed, and a
	 * frame requested, only when elapsed is at most 1 or a multiple of 15 ms. For example, height
	 * 40, duration 3000 and elapsed 1500 in vertical mode give progress 20.
	 */
	public static void tickTransition(long tickMs) {
		if (transitionDuration == 0L) { return; }
		transitionElapsed += tickMs;
		if (transitionElapsed >= transitionDuration) { transitionElapsed = transitionDuration; }
		if (transitionElapsed > 1L && (transitionElapsed / 15L) * 15L != transitionElapsed) return;
		transitionProgress = transitionFlags[0] ? (int) ((transitionHeight * transitionElapsed) / transitionDuration) : (int) ((panelWidth * transitionElapsed) / transitionDuration);
		host.waitFrame(0L);
	}
	/**
	 * With no duration but a title, only the title is drawn, centred at the screen bottom.
	 * Otherwise the first paint after setup draws the start image or a filled background, plus the
	 * end image (right of the panel in vertical mode, above it otherwise). It then drops both
	 * images, so later paints redraw only the bar and title.
	 */
	public static void paintTransition(Graphics g) {
		if (transitionDuration == 0L && titleText != null) {
			drawTitle(g, titleText, screenWidth >> 1, screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM); return; }
		int cx = panelX + panelHalfWidth; int panelBottom = panelY + transitionHeight;
		if (transitionDirty) {
			if (transitionStartImage != null) { g.drawImage(transitionStartImage, host.screenCenterX, host.screenCenterY, Graphics.HCENTER | Graphics.VCENTER); }
			else { g.setColor(transitionColor); g.fillRect(0, 0, screenWidth, screenHeight); }
			if (transitionEndImage != null) {
				if (transitionFlags[0]) { g.drawImage(transitionEndImage, panelX + panelWidth, panelY + transitionHalfHeight, Graphics.LEFT | Graphics.VCENTER); }
				else { g.drawImage(transitionEndImage, cx, panelY - 1, Graphics.HCENTER | Graphics.BOTTOM); }
			}
			transitionDirty = false; transitionEndImage = null; transitionStartImage = null; }

		//bar fill
		if (transitionBarImage != null) { g.drawImage(transitionBarImage, cx, panelY, Graphics.HCENTER | Graphics.VCENTER); }
		else { g.setColor(transitionColor); g.fillRect(panelX - 1, panelY - 1, panelWidth + 2, transitionHeight + 2); }
		g.setClip(panelX, panelY, panelWidth, transitionHeight);

		// With flags[1], transitionImage slides in from below or from the left by the progress.
		// Otherwise a barColor rectangle grows by progress px over a background-filled panel.
		if (transitionFlags[1]) {
			if (transitionFlags[0]) { g.drawImage(transitionImage, panelX, panelBottom - transitionProgress, Graphics.LEFT | Graphics.TOP); }
			else { g.drawImage(transitionImage, (panelX - panelWidth + transitionProgress), panelY, Graphics.LEFT | Graphics.TOP); }
		} else {
			g.setColor(transitionColor); g.fillRect(panelX, panelY, panelWidth, transitionHeight);
			g.setColor(barColor);
			if (transitionFlags[0]) { g.fillRect(panelX, panelBottom - transitionProgress, panelWidth, transitionProgress); }
			else { g.fillRect(panelX, panelY, transitionProgress, transitionHeight); }
		}
		// The title sits titleOffset px above the panel bottom, centred, inside the panel clip.
		if (titleText != null) { drawTitle(g, titleText, cx, panelBottom - titleOffset, Graphics.HCENTER | Graphics.BOTTOM); }
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	private static void drawTitle(Graphics g, String s, int x, int y, int align) {
		drawText(g, s, x, y, align);
	}
	/**
	 * Paints the dialog. The backdrop, background image and title image are drawn when the first
	 * paint or a redraw asks for them. With no redraw pending, only the selected row is repainted
	 * at highlightY. Otherwise it draws the soft-key panels, blinking scroll arrows, the optional
	 * node label box and the visible rows, advancing the row scroll by one step.
	 */
	public static void paintDialog(Graphics g) {
		if (dialogTree == null) { return; }
		int softKeyH = dialogTextHeight + 2;
		int softKeyY = screenHeight - softKeyH;
		if (needsBackdrop || needsRedraw) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			if (!noBackdrop) g.fillRect(0, 0, screenWidth, screenHeight);

			if (backdropImage != null) {
				g.drawImage(backdropImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}

			if (titleImage != null) {
				g.drawImage(titleImage, screenWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP);
			}

			needsBackdrop = false;
		}

		if (!needsRedraw) {
			if (showSelection) { drawDialogRow(g, dialogX, highlightY, cursorIndex, true); }
			return; }
		// soft key panels
		drawPanel(g, 0, softKeyY, firstLabelWidth, softKeyH);
		drawText(g, optionLabels[0], 3, screenHeight - 3,
			Graphics.LEFT | Graphics.BOTTOM);
		drawPanel(g, screenWidth - firstLabelWidth, softKeyY, firstLabelWidth, softKeyH);
		drawText(g, optionLabels[1], screenWidth - 2, screenHeight - 3,
			Graphics.RIGHT | Graphics.BOTTOM);

		int centerX = dialogX + labelCenterOffset;
		// frameCounter cycles 0..7. The up arrow shows while it is above 3 and the down arrow
		// while it is below 4, so the two blink in turn.
		if (frameCounter < 7) { frameCounter++; } else { frameCounter = 0; }
		if (firstRow > 0 && frameCounter > 3) {
			g.setColor(arrowColor);
			drawArrow(g, centerX - 2, dialogY - 2, 9, -1, 0);
		}
		if (firstRow + visibleRowCount < dialogTree[currentNode][2] && frameCounter < 4) {
			// The down arrow's y is dialogY + dialogHeight + 2 minus twice the centring shift
			// (dialogY - dialogBaseY); the subtraction binds before << 1.
			g.setColor(arrowColor); drawArrow(g, centerX - 2, dialogY + dialogHeight + 1 - (dialogY - dialogBaseY << 1) + 1, 9, 1, 0); }

		// Each paint moves scrollPx one step toward 0; on the last step it is zeroed and
		// needsRedraw is cleared.
		if (animFrames > 0) {
			animFrames--; scrollPx += scrollStepPx;
			if (animFrames == 0) { scrollPx = 0; needsRedraw = false; }
		}
		int rowPitch = rowHeight + rowSpacing; // pixel spacing per row (height + gap)
		int rowY = dialogY + rowSpacing;
		byte visibleRows = visibleRowCount;
		byte startRowIndex = firstRow;
		// draw outer frame and selected label if active
		if (selectedLabelIndex >= 0) {
			drawSelectedBox(g, dialogX - 3, dialogY - lineHeight - 5, dialogWidth + 6, visibleRows * rowPitch + lineHeight + 10, 6405717);
			drawText(g, optionLabels[selectedLabelIndex], dialogX + labelCenterOffset, dialogY - lineHeight - 2, Graphics.HCENTER | Graphics.TOP);
		}

		// During a window scroll one extra row is drawn and every row is offset by -scrollPx. When
		// moving down, drawing starts one row earlier and a pitch higher, so the row leaving the
		// top is still shown. With pitch 24 over 3 frames, scrollPx is -16 after the first step,
		// so rows start at 16 - 24 = -8 px from dialogY + rowSpacing.
		if (animFrames != 0 && scrollingRows) {
			visibleRows++; rowY -= scrollPx;
			if (scrollStepPx > 0) { startRowIndex--; rowY -= rowPitch; } }
		// Rows are clipped to the dialog area, whose height shrinks by the centring shift.
		g.setClip(dialogX, dialogY, dialogWidth + 1, (dialogHeight + (dialogBaseY - dialogY)));
		for (int r = 0; r < visibleRows; r++) { drawDialogRow(g, dialogX, rowY, startRowIndex, startRowIndex == cursorIndex); rowY += rowPitch; startRowIndex++; }
	}

	/**
	 * Bevelled box: an outline with notched corners, one colour on the top and left inner edges
	 * and another on the bottom and right, then the fill.
	 */
	private static void drawSelectedBox(Graphics g, int x, int y, int boxWidth, int boxHeight, int color) {
		int innerLeft = x + 1; int innerRight = x + boxWidth - 2; int innerTop = y + 1; int innerBottom = y + boxHeight - 2;
		g.setColor(0); g.drawLine(innerLeft, y, innerRight, y); g.drawLine(innerLeft, innerBottom + 1, innerRight, innerBottom + 1);
		g.drawLine(x, innerTop, x, innerBottom); g.drawLine(innerRight + 1, innerTop, innerRight + 1, innerBottom);
		g.drawLine(innerLeft, innerTop, innerLeft, innerTop); g.drawLine(innerLeft, innerBottom, innerLeft, innerBottom);
		g.drawLine(innerRight, innerTop, innerRight, innerTop); g.drawLine(innerRight, innerBottom, innerRight, innerBottom);
		g.setColor(16776960); g.drawLine(x + 2, innerTop, innerRight - 1, innerTop); g.drawLine(innerLeft, y + 2, innerLeft, innerBottom - 1);
		g.setColor(15113472); g.drawLine(x + 2, innerBottom, innerRight - 1, innerBottom); g.drawLine(innerRight, y + 2, innerRight, innerBottom - 1);
		g.setColor(color); g.fillRect(x + 2, y + 2, boxWidth - 4, boxHeight - 4);
	}
	/**
	 * Soft-key panel: a rectangle offset by 1 px, then a fill and an outline over it.
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(0); g.drawRect(x + 1, y + 1, w - 1, h - 1);
		g.setColor(0); g.fillRect(x, y, w, h); g.setColor(12830555);
		g.drawRect(x, y, w - 1, h - 1);
	}
	/**
	 * Button for the selected row: a rounded body with end caps and a stepped marker at the left.
	 * The marker is made of 1 px columns, each 2 px shorter at both ends; with h 20 they are 14,
	 * 12, 10, 8 and 6 px tall.
	 */
	private static void drawButton(Graphics g, int x, int y, int w, int h) {
		g.setColor(0);
		g.fillRoundRect(x, y, w, h, 5, 5);
		g.setColor(12830555);
		g.drawRoundRect(x, y, w - 1, h - 1, 5, 5);
		g.drawRoundRect(x, y, 9, h - 1, 5, 5);
		g.drawRoundRect(x + w - 5, y, 4, h - 1, 5, 5);
		g.setColor(16711680);
		g.fillRect(x + w - 3, y + 2, 1, h - 4);
		g.fillRect(x + 1, y + 1, 8, h - 2);
		g.setColor(9568256); //dark red
		g.drawRect(x + w - 4, y + 1, 2, h - 3);
		g.drawRect(x + 1, y + 1, 7, h - 3);
		// arrow-shaped marker
		g.fillRect(x + 2, y + 3, 1, h - 6);
		g.fillRect(x + 3, y + 4, 1, h - 8);
		g.fillRect(x + 4, y + 5, 1, h - 10);
		g.fillRect(x + 5, y + 6, 1, h - 12);
		g.fillRect(x + 6, y + 7, 1, h - 14);
	}
	/**
	 * Same shape as drawButton with only the left cap and alternate colours, used for unselected
	 * rows.
	 */
	private static void drawInactiveButton(Graphics g, int x, int y, int w, int h) {
		g.setColor(0);
		g.fillRoundRect(x, y, w, h, 5, 5);
		g.setColor(12830555);
		g.drawRoundRect(x, y, w - 1, h - 1, 5, 5);
		g.drawRoundRect(x, y, 9, h - 1, 5, 5);
		g.setColor(4748431);
		g.fillRect(x + 1, y + 1, 8, h - 2);
		g.setColor(1978428);
		g.drawRect(x + 1, y + 1, 7, h - 3);
		g.fillRect(x + 2, y + 3, 1, h - 6);
		g.fillRect(x + 3, y + 4, 1, h - 8);
		g.fillRect(x + 4, y + 5, 1, h - 10);
		g.fillRect(x + 5, y + 6, 1, h - 12);
		g.fillRect(x + 6, y + 7, 1, h - 14);
	}
	/**
	 * Draws one dialog row only if it has a label, remembering its y when selected so paintDialog
	 * can later repaint just that row. The background is the state's icon image when one is set,
	 * else a drawn button. The text is centred and clipped to the row's text box, then the
	 * caller's clip is restored.
	 */
	private static void drawDialogRow(Graphics g, int x, int rowY, byte row, boolean selected) {
		byte label;
		if ((label = labelIndexOf(row)) >= 0) {
			if (selected) { highlightY = rowY; }
			int ox = g.getClipX(), oy = g.getClipY(),
			ow = g.getClipWidth(), oh = g.getClipHeight();
			int textLeft = x + 3;
			int textTop = rowY + 2 + 2;
			if (iconUnselected != null && !selected) {
				g.drawImage(iconUnselected, dialogX + labelCenterOffset - 2, textTop + (getLineHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
			} else if (iconSelected != null && selected) {
				g.drawImage(iconSelected, dialogX + labelCenterOffset, textTop + (getLineHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
			} else if (selected) {
				drawButton(g, dialogX, rowY, dialogWidth, rowHeight);
			} else if (!selected) {
				drawInactiveButton(g, dialogX, rowY, dialogWidth - 3, rowHeight);
			} else {
				drawPanel(g, dialogX, rowY, dialogWidth, rowHeight);
			}
			g.setClip(textLeft, textTop, dialogTextWidth, dialogTextHeight);
			drawText(g, optionLabels[label], dialogX + labelCenterOffset, textTop, Graphics.HCENTER | Graphics.TOP);
			g.setClip(ox, oy, ow, oh);
		}
	}

	/**
	 * Writes the whole buffer array, regardless of bufferPos, as the store's only record. An
	 * existing one-record store is deleted and recreated first, so addRecord leaves exactly one
	 * record. It returns false when there is no buffer or any step throws, printing the exception.
	 */
	public static boolean saveRecord(String rName) {
		if (buffer == null) { return false; }
		boolean ok = false;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(rName, true);
			if (rs.getNumRecords() == 1) { rs.closeRecordStore();
				if (RecordStore.listRecordStores() != null) { RecordStore.deleteRecordStore(rName); }
				rs = RecordStore.openRecordStore(rName, true);
			}
			rs.addRecord(buffer, 0, buffer.length);
			rs.closeRecordStore(); ok = true;
		} catch (Exception e) {
			System.out.println(e);
			try { rs.closeRecordStore(); } catch (Exception e2) { }
		}
		return ok;
	}
	/**
	 * Adds up the advances and removes one trailing charSpacing, so the width ends at the last
	 * glyph. For example, "AB" with widths 5 and 6 and spacing 1 gives 6 + 7 - 1 = 12. An empty
	 * string gives -charSpacing, and null gives 0.
	 */
	public static int measureText(String text) {
		if (text == null) return 0;
		int w = 0;
		int len = text.length();
		for (int k = 0; k < len; k++) { w += charAdvance(text.charAt(k)); }
		return w - charSpacing;
	}
	/**
	 * Loads the font once. 96 glyphs of 6 metric bytes each are read from the start of /cf.png
	 * into glyphMetrics, leaving slot 96 all zero, and lineHeight is the height of '?'. The two
	 * atlas images load only while fontWhite is unset, and a load failure leaves them null.
	 */
	private static void loadFont() {
		if (glyphMetrics == null) { int k = 0;
			byte[] metrics = readResource("/cf.png", 0, 600);
			glyphMetrics = new byte[6][97];
			lineHeight = 0;
			for (int i = 0; i < 96; i++) {
				for (int j = 0; j < 6; j++) { glyphMetrics[j][i] = metrics[k++]; } }
			lineHeight = glyphMetrics[3][glyphIndex('?')];
			halfLineHeight = lineHeight >> 1;
		}
		if (fontWhite == null) { try {
			fontWhite = Image.createImage("/fw.png");
			fontBlack = Image.createImage("/fb.png");
		} catch (Exception e) { } }
	}
	/**
	 * Decodes a length-prefixed block. Bytes 0..1 give the payload length big-endian, byte 2 is
	 * the first key, and each payload byte from index 3 is XORed with a key that rises by one per
	 * byte. For example, key 10 applies 10 to data[3] and 11 to data[4].
	 */
	protected static byte[] decodeBytes(byte[] data) {
		if (data == null) return null;
		int srcLen = (toUnsigned(data[1])) + 256 * (toUnsigned(data[0]));
		byte[] buffer = new byte[srcLen];
		byte code = data[2];
		for (int i = 0; i < srcLen; i++, code++) buffer[i] = (byte) (data[i + 3] ^ code);
		return buffer;
	}
	/**
	 * begin and end are inclusive indexes into chars.
	 */
	private static void drawChars(Graphics g, char[] chars, int begin, int end, int x, int y, int alignMode) {
		// Vertical alignment picks the baseline: TOP puts it lineHeight below y, BOTTOM at y, and
		// VCENTER half a line below y.
		int baseline = y + lineHeight; int alignX = x;
		if ((alignMode & Graphics.BOTTOM) == Graphics.BOTTOM) { baseline = y; }
		else if ((alignMode & Graphics.VCENTER) == Graphics.VCENTER) { baseline = y + halfLineHeight; }
		// HCENTER measures the span including every glyph's spacing and starts half of that width
		// left of x.
		if ((alignMode & Graphics.HCENTER) == Graphics.HCENTER) {
			int w = 0;
			for (int i = begin; i <= end; i++) { w += charAdvance(chars[i]); }
			alignX = x - (w >> 1); }
		// RIGHT draws from the last character backwards, so the span, including the last glyph's
		// spacing, ends at x.
		if ((alignMode & Graphics.RIGHT) == Graphics.RIGHT) {
			int px = x - charAdvance(chars[end]);
			for (int i = end; i > begin; i--) { drawChar(g, chars[i], px, baseline); px -= charAdvance(chars[i - 1]); }
			drawChar(g, chars[begin], px, baseline); }
		else { for (int i = begin; i <= end; i++) {
				alignX += drawChar(g, chars[i], alignX, baseline); } }
	}
	/**
	 * String version of drawChars. For RIGHT it adds charSpacing back, so the last glyph itself
	 * ends at x; HCENTER uses measureText, which leaves out the trailing spacing.
	 */
	public static void drawText(Graphics g, String textString, int x, int y, int align) {
		int textLen = textString.length();
		int baseline = y + lineHeight;
		int penX = x;
		if ((align & Graphics.BOTTOM) == Graphics.BOTTOM) baseline = y;
		else if ((align & Graphics.VCENTER) == Graphics.VCENTER) baseline = y + halfLineHeight;
		if ((align & Graphics.HCENTER) == Graphics.HCENTER) penX = x - (measureText(textString) >> 1);
		if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
			int px = x - charAdvance(textString.charAt(textLen - 1)) + charSpacing;
			for (int i = textLen - 1; i > 0; i--) { drawChar(g, textString.charAt(i), px, baseline);
				px -= charAdvance(textString.charAt(i - 1)); }
			drawChar(g, textString.charAt(0), px, baseline); }
		else { for (int i = 0; i < textLen; i++) { penX += drawChar(g, textString.charAt(i), penX, baseline); } }
	}
	/**
	 * Draws a triangle with rows shrinking by 2 px, then outlines it in white. A direction of -1
	 * points up and 1 points down.
	 */
	private static void drawArrow(Graphics g, int x, int y, int width, int direction, int color) {
		// Each row is 2 px narrower and shifted 1 px inward, so a width of 9 draws rows of 9, 7,
		// 5, 3 and 1 px over 5 lines.
		int startY = y, startX = x, startWidth = width; g.setColor(color);
		while (width >= 0) {
			g.drawLine(x, y, x + width - 1, y); y += direction; x++; width -= 2; }
		// Steps back to the last drawn row so the outline's two sides meet at the tip.
		width += 2; x--; y -= direction; g.setColor(0x00ffffff);
		g.drawLine(startX, startY, startX + startWidth - 1, startY); g.drawLine(startX, startY, x + width - 1, y);
		g.drawLine(x + width - 1, y, startX + startWidth - 1, startY);
	}
}
