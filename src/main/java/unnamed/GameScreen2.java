/*
 * Base behaviour for full-screen 128x128 game screens: key-event bookkeeping, multi-tap text
 * entry, timed hint and toast texts, and shared drawing helpers. Key callbacks only set bits in
 * pressed and held masks, and clearing released keys is deferred until a consume call, so a press
 * and release between two frames is still seen once. The update method refreshes the static clock
 * currentTime, which the repeat, multi-tap and expiry logic all read, then paints and flushes the
 * canvas. Subclasses extend this through paint, acceptsText, onBackspace, onInputStateChanged and
 * showMessage.
 */
package unnamed;

import game.EntisAge;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen2 extends GameScreen {
    public static final int[] palette = new int[] {0x9C9C9C, 0x3A98FF, 0x4FFF39};
    /**
     * Sprite ids for soft-key icons, chosen by leftSoftKeyIndex and rightSoftKeyIndex, so those
     * indices must stay within 0..3 or be -1.
     */
    public short[] softKeyIcons = new short[] { 396, 397, 399, 400 };
    public long lastTickTime = 0L;
    public int frameCount;
    public Overlay overlay;
    /**
     * A value of -1 hides that soft key in drawSoftKeys.
     */
    public static int rightSoftKeyIndex = -1;
    public static int leftSoftKeyIndex = -1;
    /**
     * Starts at -1, so drawHint and drawFrame need it set to a real height before they give a
     * sensible layout.
     */
    public static int visibleHeight = -1;
    public static boolean loadingVisible = false;
    /**
     * Number of leading label characters drawn in the highlighted style by drawLoadingBar.
     */
    private static int loadingProgress = 0;
    public MainCanvas canvas;
    public static Image backgroundImage;
    /**
     * Game-action bitmask: bit n for game action n, plus bit 13 for FIRE not from key 5, bit 14
     * for key -6 and bit 15 for key -7.
     */
    private int pressedKeys;
    /**
     * Game-action bits released since the last consumePressedKeys; they are cleared from
     * pressedKeys only on that call.
     */
    private int pendingPressedKeys;
    /**
     * Keypad bitmask: bit 0 for pound, bit 1 for star, bits 2..11 for digits 0..9, and bit 18 for
     * the delete key while text input is on.
     */
    private int heldKeys;
    /**
     * Keypad bits released since the last consumeHeldKeys.
     */
    private int pendingReleasedKeys;
    public boolean repeatBlocked;
    private int lastDigits;
    private int lastActions;
    private long lastPressTime;
    public boolean textInputEnabled;
    /**
     * In sticky mode key 1 uses its own character set, and spaces are skipped while cycling.
     */
    private boolean sticky;
    public String inputText;
    public long lastKeyTime;
    private long lastRepeatTime;
    private int lastKey;
    /**
     * Horizontal position of a text that scrolls in drawTextField; 42 is the reset value.
     */
    private int scrollOffset = 0;

    private String previousText;
    private String hintText;
    private long hintExpireTime;
    private int hintStyle;
    public String toastText;
    public long toastExpireTime;
    /**
     * Shared by every screen and refreshed only in update, so it holds 0 until the first update.
     */
    public static long currentTime;
    public long idleTime;

    public GameScreen2(MainCanvas canvas) {
        super(canvas);
        this.overlay = new Overlay();
        this.canvas = canvas;
    }

    /**
     * Takes over the canvas: later key events and paints on the canvas go to the screen stored in
     * canvas.screen.
     */
    public void attach() throws GameException {
        canvas.setFullScreenMode(true);
        canvas.screen = this;
    }

    public void activate() throws GameException {
        attach();
    }

    /**
     * Passes the alert to showMessage, which does nothing here unless a subclass overrides it.
     */
    public void onAlert(String title, String message, int returnState) {
        showMessage(title, message, returnState);
    }

    public static void drawExitButton(Graphics g) {
        g.setColor(0x4F678F);
        // (127,128) places the label in the bottom-right corner of the 128-pixel screen.
        g.drawString("\u0412\u044b\u0445\u043e\u0434", 127, 128, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public static void drawLoadingScreen(Graphics g) {
        String loadingStr = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430";
        // One and a half line heights, so the label's top sits that far above the screen's
        // vertical centre at 64.
        int textHeight = TextRenderer.lineHeight() * 3 >> 1;
        int yPos = 64 - textHeight;

        g.setColor(0x36383F);
        g.fillRect(0, 0, 128, 128);

        if (Resources.canDrawText()) {
        	TextRenderer.drawString(g, loadingStr, 4, (128 - TextRenderer.stringWidth(loadingStr) >> 1),
                    yPos);
            yPos += TextRenderer.lineHeight() * 3 >> 1;
        }

        // The bar appears only while loading is below 100 percent; at 100 it is left out and only
        // the label remains.
        int progress = Resources.loadProgress();
        if (progress < 100) {
            // A 64x8 bar centred on the current screen's canvas width, filled left to right by
            // drawFillBar.
            drawFillBar(g, EntisAge.instance.gameThread.currentScreen.canvas.getWidth() / 2 - 32, yPos,
                    64, 8, progress, 100, 0x58B8, 0x303030);
        }
    }

    /**
     * Draws the loading label over whatever the canvas buffer holds and flushes it at once, with
     * no full repaint.
     */
    public final void repaint() {
        Graphics g = this.canvas.getGraphics();
        drawLoadingBar(g);
        this.canvas.flushGraphics();
    }

    public static void drawLoadingBar(Graphics g) {
        // Drawn only when LoginScreen.retryStartTime is -1 and no other loading view is visible.
        if (LoginScreen.retryStartTime == -1L && !loadingVisible) {
            String loadingStr = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430";
            int textWidth = TextRenderer.stringWidth(loadingStr);
            int barSize = TextRenderer.lineHeight();

            // Panel centred on (64,64), one line height wider than the text on each side and three
            // line heights tall.
            DrawUtil.drawPanel(g, 64 - textWidth / 2 - barSize, 64 - barSize,
                    textWidth + barSize * 2, barSize * 3, true);

            // Shift binds after minus, so this is (128 - width) / 2, the left edge of the centred
            // label.
            int xPos = 128 - TextRenderer.stringWidth(loadingStr) >> 1;
            if (loadingProgress > 0) {
            	TextRenderer.drawString(g, loadingStr.substring(0, loadingProgress), 1,
            			(128 - TextRenderer.stringWidth(loadingStr) >> 1), 64);
                // Moves the start of the remaining text past the highlighted prefix so both parts
                // line up as one word.
                xPos += TextRenderer.fonts[0].substringWidth(loadingStr, 0, loadingProgress);
            }

            // substring throws once loadingProgress exceeds the label length, so
            // advanceLoadingProgress callers must keep it within that length.
            TextRenderer.drawString(g, loadingStr.substring(loadingProgress), 4, xPos, 64);
        }
    }

    public static void resetLoadingProgress() {
        loadingProgress = 0;
    }

    public static void advanceLoadingProgress() {
        loadingProgress++;
    }

    /**
     * Returns the mask as it stands, then drops bits whose release was recorded; a key pressed and
     * released within one frame is still reported once.
     */
    public final int consumePressedKeys() {
        int result = this.pressedKeys;
        this.pressedKeys &= ~this.pendingPressedKeys;
        this.pendingPressedKeys = 0;
        return result;
    }

    /**
     * Same deferred-release scheme as consumePressedKeys, applied to the keypad mask.
     */
    public final int consumeHeldKeys() {
        int result = this.heldKeys;
        this.heldKeys &= ~this.pendingReleasedKeys;
        this.pendingReleasedKeys = 0;
        return result;
    }

    /**
     * Maps a key code to game-action bits; getGameAction may throw on codes the device does not
     * know, so such keys are treated as having no game action.
     */
    private int gameActionMask(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = this.canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }

        int mask = 0;
        // Key 3 with no game action still yields bit 0; any other key with action 0 gives no bit
        // here.
        if (gameAction != 0 || keyCode == Canvas.KEY_NUM3) {
            mask = 1 << gameAction;
        }

        // Bit 13 marks FIRE from any key but 5, such as a centre navigation key.
        if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            mask |= 1 << 13;
        }

        if (keyCode == -6) {
            mask |= 1 << 14;
        }

        if (keyCode == -7) {
            mask |= 1 << 15;
        }

        return mask;
    }

    /**
     * Example: KEY_NUM4 (52) gives 1 << (52 - 48 + 2) = bit 6.
     */
    private int numericKeyMask(int keyCode) {
        int mask = 0;
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            mask = 1 << keyCode - Canvas.KEY_NUM0 + 2;
        } else if (keyCode == Canvas.KEY_POUND) {
            mask = 1 << 0;
        } else if (keyCode == Canvas.KEY_STAR) {
            mask = 1 << 1;
        } else if (keyCode == -3 && this.textInputEnabled) {
            mask = 1 << 18;
        }

        return mask;
    }

    /**
     * Sets bits at once and cancels any release still pending for the same bits, so a quick
     * re-press is not cleared by the next consume.
     */
    public final void onKeyPressed(int keyCode) {
        boolean hasGameAction = true;

        // Codes -6 and -7 are swapped before masking, so a press of -6 sets bit 15 and a press of
        // -7 sets bit 14.
        if (keyCode == -6) {
            keyCode = -7;
        } else if (keyCode == -7) {
            keyCode = -6;
        }

        int pressMask = this.gameActionMask(keyCode);
        if (pressMask != 0) {
            this.pressedKeys |= pressMask;
            this.pendingPressedKeys &= ~pressMask;
            if (pressMask == 0) {
                hasGameAction = false;
            }
        }

        int keyMask = this.numericKeyMask(keyCode);
        if (keyMask != 0) {
            this.heldKeys |= keyMask;
            this.pendingReleasedKeys &= ~keyMask;
        }

        // Text input runs after both masks are updated, because handleTextInput reads heldKeys to
        // find the digit or delete key.
        if (hasGameAction) {
            this.handleTextInput(keyCode);
        }
    }

    /**
     * Only records releases; the bits leave the masks on the next consume call.
     */
    public final void onKeyReleased(int keyCode) {
        if (keyCode == -6) {
            keyCode = -7;
        } else if (keyCode == -7) {
            keyCode = -6;
            // The code seen here is the physical -7 after the swap; it and pound lift
            // repeatBlocked.
            repeatBlocked = false;
        } else if (keyCode == Canvas.KEY_POUND) {
            repeatBlocked = false;
        }

        int releaseMask = this.gameActionMask(keyCode);
        if (releaseMask != 0) {
            this.pendingPressedKeys |= releaseMask;
        }

        int keyMask = this.numericKeyMask(keyCode);
        if (keyMask != 0) {
            this.pendingReleasedKeys |= keyMask;
        }
    }

    /**
     * The same keys within 300 ms count as a repeat. On TextEntryScreen, anything within 600 ms
     * after the left soft key also counts. Only presses that are not repeats update the stored keys
     * and time.
     */
    public final boolean isRepeatedPress(int actions, int digits) {
        // Example: last accepted press at 1000 ms; the same keys at 1200 are a repeat, and at 1350
        // are accepted, since a repeat does not move lastPressTime.
        long now = currentTime;
        if ((now < this.lastPressTime + 300L && this.lastDigits == digits
                && this.lastActions == actions)
                || (this instanceof TextEntryScreen && now < this.lastPressTime
                        + 600L && DrawUtil.isLeftSoftKey(
                        this.lastDigits, this.lastActions))) {
            return true;
        } else {
            this.lastDigits = digits;
            this.lastActions = actions;
            this.lastPressTime = now;
            return false;
        }
    }

    /**
     * Drops all current and pending bits at once, so keys still held are not seen until pressed
     * again.
     */
    public final void clearKeyState() {
        this.pendingReleasedKeys = this.heldKeys = this.pendingPressedKeys = this.pressedKeys = 0;
    }

    public final void setTextInputMode(boolean enabled, boolean sticky) {
        this.sticky = sticky;
        this.textInputEnabled = enabled;
        // Turning input on starts with an empty string; turning it off sets inputText to null.
        this.inputText = enabled ? "" : null;
    }

    /**
     * Multi-tap entry: a digit key appends the first character of its set, and pressing a key of
     * the same set within 1000 ms replaces the last character with the next one in that set.
     */
    private void handleTextInput(int keyCode) {
        long now = currentTime;
        if (!this.textInputEnabled) {
            return;
        }

        // The same key again within 150 ms is ignored.
        if (keyCode == this.lastKey) {
            if (now < this.lastRepeatTime + 150L) {
                return;
            }
        } else {
            this.lastKey = keyCode;
        }

        this.lastRepeatTime = now;

        boolean deleteKey = false;
        // Bit 18 is set only for key -3 while text input is on, so it acts as delete.
        if ((this.heldKeys & 262144) != 0) {
            deleteKey = true;
        } else if (DrawUtil.isRightSoftKey(this.heldKeys, this.pressedKeys)) {
            this.onInputStateChanged(true);
        }

        if (deleteKey) {
            this.onBackspace();
            if (this.inputText.length() > 0) {
                this.inputText = this.inputText.substring(0,
                        this.inputText.length() - 1);
            } else {
                this.inputText = "";
            }

            // Moving lastKeyTime back 1000 ms makes the next digit start a new character rather
            // than cycle the one before it.
            this.lastKeyTime = currentTime - 1000L;
            this.onInputStateChanged(false);
        } else {
            if (!this.acceptsText()) {
                return;
            }

            String keyChars = null;
            // The lowest held digit wins when several digits are down.
            for (int i = 0; i <= 9; ++i) {
                if ((this.heldKeys & 1 << i + 2) != 0) {
                	if (i == 1 && this.sticky)
                        keyChars = "1_ ";
                    else
                    	keyChars = Resources.getString(14 + i);
                    break;
                }
            }

            // Keys that are not digits add nothing beyond the soft-key or delete handling above.
            if (keyChars == null) return;

            // Cycling depends only on whether the last character is in this key's set and was
            // entered under 1000 ms ago.
            int charPos = -1;
            if (this.lastKeyTime + 1000L > now
                    && this.inputText.length() > 0) {
            	charPos = keyChars.indexOf(this.inputText
                        .charAt(this.inputText.length() - 1));
            }

            // Each accepted digit restarts the 1000 ms cycling window.
            this.lastKeyTime = now;

            if (charPos >= 0) {
                // After the last character the key wraps to its first. In sticky mode, a
                // character followed by a space is skipped. Passing the second-to-last index wraps
                // to the start. With "1_ ", last char '1' gives '_', and '_' gives '1', so the
                // space is never chosen.
                if (charPos >= keyChars.length() - 1) {
                    charPos = -1;
                }
                while (this.sticky
                        && keyChars.charAt(charPos + 1) == ' ') {
                    charPos++;
                    if (charPos >= keyChars.length() - 1) {
                        charPos = -1;
                    }
                }

                this.inputText = new StringBuffer().append(
                				this.inputText.substring(0,
                                this.inputText.length() - 1)).append(
                		keyChars.charAt(charPos + 1)).toString();
            } else if (this.sticky
                    && keyChars.charAt(0) == ' ') {
                this.inputText = new StringBuffer().append(
                				this.inputText).append(
                						keyChars.charAt(1)).toString();
            } else {
                this.inputText = new StringBuffer().append(
                		this.inputText).append(keyChars.charAt(0))
                		.toString();
            }

            this.onInputStateChanged(false);
        }
    }

    public boolean acceptsText() {
        return true;
    }

    public void onBackspace() {
        // hook for subclasses, called before the last character is removed
    }

    public void onInputStateChanged(boolean startInput) {
        // hook for subclasses
    }

    /**
     * Fills the whole 128-pixel-high screen from the top.
     */
    public static void drawBackground(Graphics g) {
        drawTiledBackground(g, 0, 128);
    }

    /**
     * Without an image the area is filled with a flat colour; yEnd is passed as the height, so it
     * matches the end only when yStart is 0.
     */
    public static void drawTiledBackground(Graphics g, int yStart,
            int yEnd) {
        if (backgroundImage == null) {
            g.setColor(0x36383F);
            g.fillRect(0, yStart, 128, yEnd);
            return;
        }

        // Tiles one 16-pixel row per step at x 0; with yStart 0 and yEnd 128, images go to y 0,
        // 16, ..., 112.
        int yPos = 0;
        while (yPos < yEnd) {
            g.drawImage(backgroundImage, 0, yStart + yPos, Graphics.TOP
                    | Graphics.LEFT);
            yPos += 16;
        }
    }

    /**
     * A text is cleared only once currentTime is strictly past its expiry time.
     */
    public final void expireTimedTexts() {
        if (this.hintText != null && this.hintExpireTime < currentTime) {
            this.hintText = null;
        }
        if (this.toastText != null && this.toastExpireTime < currentTime) {
            this.toastText = null;
        }
    }

    /**
     * duration is in milliseconds and counts from the last update's clock, not from the system
     * time now.
     */
    public final void showHint(String text, int style, int duration)
            throws GameException {
        this.hintText = text;
        this.hintStyle = style;
        this.hintExpireTime = currentTime + duration;
    }

    /**
     * Draws the overlay at the origin, then the hint on top, so subclasses calling this get hint
     * over overlay.
     */
    public void paint(Graphics g) throws GameException {
        if (this.overlay != null) {
            this.overlay.draw(g, 0, 0);
        }

        this.drawHint(g);
    }

    public final void drawHint(Graphics g) {
        if (this.hintText != null) {
            // One line height above the middle of visibleHeight, centred horizontally.
            int yPos = visibleHeight / 2 - TextRenderer.lineHeight();
            if (this instanceof LoadScreen) resetClip(g);
            TextRenderer.drawShadowedString(g, hintText, hintStyle,
                    (128 - TextRenderer.stringWidth(hintText)) / 2, yPos, true);
        }
    }

    /**
     * Draws s in a one-line panel at the top; returns false only when s is null.
     */
    public final boolean drawTextField(Graphics g, String s)
            throws GameException {
        if (s == null) {
            return false;
        }

        // A new string restarts scrolling from offset 42.
        if (!s.equals(this.previousText)) {
            this.previousText = s;
            this.scrollOffset = 42;
        }

        boolean scrolling = false;
        int textWidth = TextRenderer.stringWidth(s);

        // Width 84 is the limit before scrolling; each call moves the text one pixel left and
        // resets to 42 after its right end passes x 84.
        if (textWidth > 84) {
            // Text is too long, scroll it
            scrolling = true;
            scrollOffset--;
            if (scrollOffset + textWidth < 84) {
                scrollOffset = 42;
            }
        }

        DrawUtil.drawPanel(g, 20, 0, 87, TextRenderer.lineHeight() + 4, true);
        g.setClip(22, 0, 81, TextRenderer.lineHeight() + 4);

        // Example for width 120: offsets 42..22 hold the text at x 22, 21..-17 draw at the offset,
        // below that it holds right-aligned at x -17 until offset -37 resets to 42, giving a pause
        // at each end.
        int drawX;
        if (scrolling) {
            if (scrollOffset >= 22) {
                drawX = 22;
            } else if (scrollOffset + textWidth < 103) {
                drawX = 103 - textWidth;
            } else {
                drawX = scrollOffset;
            }
        } else {
            drawX = 128 - textWidth >> 1;
        }

        TextRenderer.drawString(g, s, 0, drawX, 3);
        resetClip(g);

        return true;
    }

    /**
     * Advances the frame count and shared clock, then paints; any exception from paint or flush is
     * swallowed, so a failing frame is skipped.
     */
    public void update() throws GameException {
        this.frameCount++;
        currentTime = System.currentTimeMillis();
        // Checked every tenth frame; lastTickTime moves only when more than a second has passed.
        if (this.frameCount % 10 == 0
                && currentTime > this.lastTickTime + 1000L) {
            this.lastTickTime = currentTime;
        }

        try {
            Graphics g = this.canvas.getGraphics();
            this.paint(g);
            this.canvas.flushGraphics();
        } catch (Exception e) {
        }
    }

    public void clearTexts() {
        this.hintText = null;
        this.toastText = null;
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Draws the button sprite for each visible soft key, then its icon centred on it; the whole
     * row moves down 2 px while text input is on.
     */
    public final void drawSoftKeys(Graphics g) {
        if (leftSoftKeyIndex != -1) {
            // The later consume calls in this condition see masks already cleared of released bits
            // by the first; digit 5 held (0x80) or FIRE pressed (0x100) keeps the left button
            // unpressed.
            byte offsetY = 0;
            // The left index is drawn at the left edge (x=4). A pressed state draws sprite 395
            // and moves the icon down 3 px. Each consume call also clears pending key bits.
            if (DrawUtil.isLeftSoftKey(this.consumeHeldKeys(),
                    this.consumePressedKeys())
                    && (this.consumeHeldKeys() & 0x80) == 0
                    && (this.consumePressedKeys() & 0x100) == 0) {
            	Resources.drawSprite(g, 395, false, 4,
                        126 + (this.textInputEnabled ? 2 : 0)
                                - Resources.spriteHeight(395));
                offsetY = 3;
            } else {
            	Resources.drawSprite(g, 394, false, 4,
                        126 + (this.textInputEnabled ? 2 : 0)
                                - Resources.spriteHeight(394));
            }

            // Icon is centred horizontally on the button sprite 394; index 2 uses 4 px instead of
            // 2 in the vertical centring.
            Resources.drawSprite(
                    g,
                    this.softKeyIcons[leftSoftKeyIndex],
                    false,
                    4 + (Resources.spriteWidth(394) - Resources.spriteWidth(this.softKeyIcons[leftSoftKeyIndex]) >> 1),
                    126
                            + (this.textInputEnabled ? 2 : 0)
                            - (Resources.spriteHeight(394)
                                    + (leftSoftKeyIndex == 2 ? 4 : 2) + Resources
                                        .spriteHeight(this.softKeyIcons[leftSoftKeyIndex]) >> 1)
                            + offsetY);
        }

        // The right button's right edge sits at x 124, mirroring the left one at x 4.
        if (rightSoftKeyIndex != -1) {
            byte offsetY = 0;

            if (DrawUtil.isRightSoftKey(this.consumeHeldKeys(),
                    this.consumePressedKeys())) {
            	Resources.drawSprite(g, 395, false, 124 - Resources.spriteWidth(394),
                        126 + (this.textInputEnabled ? 2 : 0)
                                - Resources.spriteHeight(395));
                offsetY = 3;
            } else {
            	Resources.drawSprite(g, 394, false, 124 - Resources.spriteWidth(394),
                        126 + (this.textInputEnabled ? 2 : 0)
                                - Resources.spriteHeight(394));
            }

            // Horizontal centre is the button's centre shifted 1 px left by the added 2.
            Resources.drawSprite(
                    g,
                    this.softKeyIcons[rightSoftKeyIndex],
                    false,
                    124 - (Resources.spriteWidth(394) + 2 + Resources.spriteWidth(this.softKeyIcons[rightSoftKeyIndex]) >> 1),
                    126
                            + (this.textInputEnabled ? 2 : 0)
                            - (Resources.spriteHeight(394) + 2 + Resources.spriteHeight(this.softKeyIcons[rightSoftKeyIndex]) >> 1)
                            + offsetY);
        }
    }

    /**
     * Height of the soft-key row: the larger of font height plus 2 and the button sprite height.
     */
    public static int getSoftKeyHeight() {
        return Math.max(TextRenderer.fontHeight() + 2, Resources.spriteHeight(394));
    }

    public static void drawProgressBar(Graphics g, int x, int y, int width,
            int height, int progress, int max, int color,
            int bgColor) {
        // max must be nonzero. Only a segment up to 15 px wide ending at barWidth is
        // drawn, not a full fill. For width 64, progress 1 of 2 this is x+17..x+32.
        int barWidth = (width * progress) / max;

        if (barWidth < 0) {
            barWidth = 0;
        }

        g.setColor(bgColor);
        g.fillRect(x, y, width, height);
        g.setColor(color);
        g.fillRect(Math.max(x, x + barWidth - 15), y,
                barWidth < 15 ? barWidth : 15, height);
    }

    /**
     * Fills progress/max of the bar in color and the rest in bgColor; example: width 64, progress
     * 50 of 100 fills 32 px and leaves 32 px of background.
     */
    public static void drawFillBar(Graphics g, int x, int y, int width, int height,
            int progress, int max, int color, int bgColor) {
        boolean isVertical;
        int size;

        // The longer side sets the direction: a bar taller than wide fills upward from the bottom.
        isVertical = width < height;

        // A max of zero or less would divide by zero, so the bar is drawn empty.
        if (max <= 0) {
        	max = 1;
        	progress = 0;
        }

        // Negative progress gives a negative size, which is clamped to 0 below.
        size = (isVertical ? height : width) * progress / max;

        if (size < 0) size = 0;

        g.setColor(color);
        if (isVertical) {
            g.fillRect(x, y + height - size, width, size);
        } else {
            g.fillRect(x, y, size, height);
        }

        if (isVertical) {
            if (size < height) {
                g.setColor(bgColor);
                g.fillRect(x, y, width, height - size);
            }
        } else if (size < width) {
            g.setColor(bgColor);
            g.fillRect(x + size, y, width - size, height);
        }
    }

    /**
     * Empty here, so alerts show nothing unless a subclass overrides this.
     */
    public void showMessage(String title, String message, int returnState) {
    }

    /**
     * Panel starts one pixel above the top and is one pixel wider than the screen, with height
     * from visibleHeight.
     */
    public static void drawFrame(Graphics g) {
        DrawUtil.drawPanel(g, 0, -1, 128 + 1,
        		visibleHeight - 1, false);
    }

    public final void drawFrameNow(Graphics g) throws GameException {
        drawFrame(g);
    }

    /**
     * Throws NullPointerException for a null s, since toUpperCase is called first.
     */
    public static String toUpperCaseCyrillic(String s) {
        StringBuffer buffer = new StringBuffer(s.toUpperCase());
        int buffLen = buffer.length();
        for (int i = 0; i < buffLen; i++) {
            char ch = buffer.charAt(i);
            // Codes 1072..1103 are shifted down by 32, so 1072 becomes 1040; 1105 becomes 1025,
            // and all other characters keep what toUpperCase gave them.
            if (ch >= 1072 && ch <= 1103) {
            	buffer.setCharAt(i, (char) ((ch - 1072) + 1040));
            } else if (ch == 1105) {
            	buffer.setCharAt(i, (char) 1025);
            }
        }
        return buffer.toString();
    }

    /**
     * Black rectangle on the given bounds, with a lighter one 1 px outside it; drawRect covers
     * width+1 pixels, so the outer spans x-1 to x+width+1.
     */
    public static void drawBorder(Graphics g, int x, int y,
            int width, int height) {
        g.setColor(0x8F93A4);
        g.drawRect(x - 1, y - 1, width + 2, height + 2);
        g.setColor(0x000000);
        g.drawRect(x, y, width, height);
    }
}
