/*
 * Base class for screens drawn on a 208-pixel-wide canvas. It tracks keys as two pairs of bit
 * masks, turns keypad presses into multi-tap text, keeps timed messages and hints, and offers
 * static helpers for the tiled background, loading panel, soft-key bar, progress bars and
 * scrolling text. pressKey and releaseKey set pressed and released bits, and consumePressed and
 * consumeDigits return the pressed bits before dropping the released ones, so a tap shorter than a
 * frame is still seen once. update stamps the shared static currentTime before calling paint, so
 * key timing, message expiry and scrolling all read the time of the last frame.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen {
  
    public Overlay overlay;
    public int frameCount;
    /**
     * background is one 208x16 strip built once by initBackground and shared by every screen;
     * canvas is the target that update and repaint draw to and flush.
     */
    public static Image background; public MainCanvas canvas;
    /**
     * Action bits from keyMask: bit n for game action n, plus 0x2000, 0x4000 and 0x8000 for the
     * extra cases keyMask adds.
     */
    private int pressedBits;
    private int releasedBits;
    /**
     * Digit bits from digitMask: 1 pound, 2 star, 4 << n for digit n (bits 2 to 11), 0x40000 for
     * delete.
     */
    private int pressedDigits;
    private int releasedDigits;
    public static Spinner spinner = null;
    public long lastUpdateTime = 0;
    /**
     * Bottom edge used by drawTopBar and drawCorners; it starts at -1.
     */
    public static int bottomY = -1;
    public static boolean suppressLoading = false;
    /**
     * Count of leading characters of the loading word drawn in font 1; drawLoadingText needs it to
     * stay within the word's length, since substring throws past it.
     */
    private static int loadingChars = 0;
    /**
     * Cleared when the raw code -7 or the pound key is released.
     */
    public boolean repeatSuppressed;
    /**
     * lastDigits, lastActions and lastEventTime describe the last event isRepeatedKey accepted.
     */
    private int lastDigits;
    private int lastActions;
    private long lastEventTime;
    public boolean textEnabled;
    private boolean wordMode;
    /**
     * Null while text mode is off, otherwise the text typed so far, starting empty.
     */
    public String typedText;
    /**
     * Time of the last typed letter; a press of the same key within 1000 ms of it cycles letters
     * instead of appending.
     */
    public long lastKeyTime;
    /**
     * lastRepeatTime and lastKey hold back a second accepted press of the same key within 150 ms
     * in appendChar.
     */
    private long lastRepeatTime;
    private int lastKey;
    private String message;
    private long messageExpiry;
    private int messageFont;
    public String hintText;
    public long hintExpiry;
    public long startTime;
    private int scrollOffset = 0;
    private String lastScrollText;
    
    /**
     * Set once per frame by update and shared by all screens.
     */
    public static long currentTime;
    /**
     * Sprite ids, indexed by leftSoftKey and rightSoftKey in drawSoftKeyBar.
     */
    public short[] softKeyIcons = new short[] {1464, 1479, 1478, 1480};
    /**
     * A value of -1 hides that soft key in drawSoftKeyBar.
     */
    public static int rightSoftKey = -1;
    public static int leftSoftKey = -1;

    public GameScreen(MainCanvas canvas) {
        overlay = new Overlay();
        this.canvas = canvas;
    }

    /**
     * Puts the canvas in full-screen mode and makes this screen the canvas's current screen.
     */
    public void activate() throws GameException {
        canvas.setFullScreenMode(true);
        canvas.screen = this;
    }

    /**
     * Draws only while LoginScreen.splashStartTime is positive, anchored at its bottom-right
     * corner at 204, 205.
     */
    public static void drawWarning(Graphics g) {
        if (LoginScreen.splashStartTime > 0) {
            Resources.drawImage(g, 1, 204, 205, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Spinner errors are ignored so the rest still draws. The sprite alternates between 1505 and
     * 1506 every 500 ms: at currentTime 1700, 1700 / 500 = 3 and 3 % 2 = 1, giving 1506. Since
     * subtraction binds tighter than >>, 208 - w >> 1 is (208 - w) / 2, the centred left edge.
     */
    public static void drawLoading(Graphics g) {
        drawBackground(g);
        try {
            drawSpinner(g, 104, 66);
        } catch (GameException _ex) {}
        Resources.drawSprite(g, 1505 + (int)(currentTime / 500L % 2L), false, 
        		208 - Resources.spriteWidth(1505) >> 1, 104);
        Fonts.drawText(g, toUpperRu("\u0417\u0430\u0433\u0440\u0443\u0437\u043A\u0430"), 1, 0, 208 - Fonts.textWidth(toUpperRu("\u0417\u0430\u0433\u0440\u0443\u0437\u043A\u0430"), 1) >> 1, 104);
    }

    /**
     * Draws only the loading panel over whatever is on the canvas, then flushes.
     */
    public void repaint() {
        drawLoadingText(canvas.getGraphics());
        canvas.flushGraphics();
    }

    public static void drawLoadingText(Graphics g) {
        // Drawn only while LoginScreen.retryStartTime is -1 and suppressLoading is off. The panel is the
        // word width plus one line height on each side, three lines tall, centred on 104, 104.
        if (LoginScreen.retryStartTime == -1L && !suppressLoading) {
            int wordWidth = Fonts.textWidth("\u0417\u0430\u0433\u0440\u0443\u0437\u043A\u0430");
            int lineHeight = Fonts.lineHeight();
            Ui.drawPanel(g, 104 - wordWidth / 2 - lineHeight, 104 - lineHeight, wordWidth + lineHeight * 2, lineHeight * 3, true);
            // x starts at the centred left edge of the whole word, so both parts line up wherever
            // the split falls.
            int x = 208 - Fonts.textWidth("\u0417\u0430\u0433\u0440\u0443\u0437\u043A\u0430") >> 1;
            // the already loaded part of the word is drawn in another font
            if (loadingChars > 0) {
                Fonts.drawText(g, "\u0417\u0430\u0433\u0440\u0443\u0437\u043A\u0430".substring(0, loadingChars), 1, 208 - Fonts.textWidth("\u0417\u0430\u0433\u0440\u0443\u0437\u043A\u0430") >> 1, 104);
                // x moves right by the width of the drawn prefix measured with Fonts.fonts[0], so
                // the rest of the word in font 4 follows it directly.
                x += Fonts.fonts[0].substringWidth("\u0417\u0430\u0433\u0440\u0443\u0437\u043A\u0430", 0, loadingChars);
            }
            Fonts.drawText(g, "\u0417\u0430\u0433\u0440\u0443\u0437\u043A\u0430".substring(loadingChars), 4, x, 104);
        }
    }

    public static void resetLoading() {
        loadingChars = 0;
    }

    public static void advanceLoading() {
        loadingChars++;
    }

    /**
     * Returns every bit pressed since the last call, including keys already let go, then keeps
     * only keys still held. A press and release in one frame is returned once and gone on the next
     * call.
     */
    public final int consumePressed() {
        int bits = pressedBits;
        pressedBits &= ~releasedBits;
        releasedBits = 0;
        return bits;
    }

    public final int consumeDigits() {
        int bits = pressedDigits;
        pressedDigits &= ~releasedDigits;
        releasedDigits = 0;
        return bits;
    }

    /**
     * A failing getGameAction counts as action 0. Action 0 gives no bit except for KEY_NUM3, which
     * gets 1 << 0. Fire from any key but 5 also sets 0x2000, and codes -6 and -7 set 0x4000 and
     * 0x8000.
     */
    private int keyMask(int keyCode) {
        int action = 0;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (Exception _ex) {}
        int bits = 0;
        if (action != 0 || keyCode == Canvas.KEY_NUM3) {
            bits = 1 << action;
        }
        if (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            bits |= 0x2000;
        }
        if (keyCode == -6) {
            bits |= 0x4000;
        }
        if (keyCode == -7) {
            bits |= 0x8000;
        }
        return bits;
    }

    /**
     * Example: KEY_NUM7 gives 4 << 7 = 0x200. Code -8 always sets the delete bit; -3 sets it only
     * while text mode is on.
     */
    private int digitMask(int keyCode) {
        int bits = 0;
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            bits = 4 << keyCode - Canvas.KEY_NUM0;
        } else if (keyCode == Canvas.KEY_POUND) {
            bits = 1;
        } else if (keyCode == Canvas.KEY_STAR) {
            bits = 2;
        } else if (keyCode == -3 && textEnabled || keyCode == -8) {
            bits = 0x40000;
        }
        return bits;
    }

    /**
     * The soft-key swap happens before masking, so every mask and the text input see the swapped
     * code.
     */
    public final void pressKey(int rawKeyCode) {
        // the two soft keys are swapped
        int keyCode;
        if (rawKeyCode == -6) {
            keyCode = -7;
        } else if (rawKeyCode == -7) {
            keyCode = -6;
        } else {
            keyCode = rawKeyCode;
        }
        boolean isDigit = true;
        int bits;
        if ((bits = keyMask(keyCode)) != 0) {
            pressedBits |= bits;
            // Clearing the released bit lets a press after a release in the same frame count as
            // held at the next consume call.
            releasedBits &= ~bits;
            if (bits == 0) {
                isDigit = false;
            }
        }
        int digits;
        if ((digits = digitMask(keyCode)) != 0) {
            pressedDigits |= digits;
            releasedDigits &= ~digits;
        }
        if (isDigit) {
            // appendChar runs on each press and returns at once when text mode is off.
            appendChar(keyCode);
        }
    }

    /**
     * Only marks bits as released; the pressed bits stay until the next consume call, so that call
     * still reports the press.
     */
    public final void releaseKey(int rawKeyCode) {
        int keyCode;
        if (rawKeyCode == -6) {
            keyCode = -7;
        } else if (rawKeyCode == -7) {
            keyCode = -6;
            repeatSuppressed = false;
        } else {
            keyCode = rawKeyCode;
            if (rawKeyCode == Canvas.KEY_POUND) {
                repeatSuppressed = false;
            }
        }
        int bits;
        if ((bits = keyMask(keyCode)) != 0) {
            releasedBits |= bits;
        }
        int digits;
        if ((digits = digitMask(keyCode)) != 0) {
            releasedDigits |= digits;
        }
    }

    /**
     * A repeat is the same key and action within 300 ms of the last accepted event. On TextEntryScreen
     * it is also anything within 600 ms after the left soft key. Rejected events do not move the
     * window: if one is accepted at 0, a copy at 250 is dropped and one at 320 passes.
     */
    public final boolean isRepeatedKey(int actions, int digits) {
        long now;
        if (((now = currentTime) < lastEventTime + 300L && lastDigits == digits && lastActions == actions) || (this instanceof TextEntryScreen && now < lastEventTime + 600L && Ui.isLeftSoftKey(lastDigits, lastActions))) {
            return true;
        }
        lastDigits = digits;
        lastActions = actions;
        lastEventTime = now;
        return false;
    }

    /**
     * Drops held and pending-release keys, so nothing carries into the next consume call.
     */
    public final void clearKeys() {
        releasedDigits = 0;
        pressedDigits = 0;
        releasedBits = 0;
        pressedBits = 0;
    }

    /**
     * wordMode picks the "1_ " letters for key 1 and makes cycling skip spaces.
     */
    public final void setTextMode(boolean enabled, boolean word) {
        wordMode = word;
        if (!(textEnabled = enabled)) {
            typedText = null;
        } else {
            typedText = "";
        }
    }

    private void appendChar(int keyCode) {
        long now = currentTime;
        if (!textEnabled) {
            return;
        }
        // The same key within 150 ms of its last accepted press is ignored; only accepted presses
        // move lastRepeatTime.
        if (keyCode == lastKey) {
            if (now < lastRepeatTime + 150L) {
                return;
            }
        } else {
            lastKey = keyCode;
        }
        lastRepeatTime = now;
        int delete = 0;
        // The delete and soft-key checks read pressedDigits and pressedBits, which still hold keys
        // pressed earlier and not yet consumed. The right soft key calls onTextState(true) and
        // goes on to typing.
        if ((pressedDigits & 0x40000) != 0) {
            delete = 1;
        } else if (Ui.isRightSoftKey(pressedDigits, pressedBits)) {
            onTextState(true);
        }
        if (delete != 0) {
            onClear();
            if (typedText.length() > 0) {
                typedText = typedText.substring(0, typedText.length() - 1);
            } else {
                typedText = "";
            }
            // Moving lastKeyTime a second back makes the next letter append instead of cycling the
            // char before the deleted one.
            lastKeyTime = currentTime - 1000L;
            onTextState(false);
            return;
        }
        // canType lets a subclass refuse letters; the default allows them.
        if (canType()) {
            String letters = null;
            // The lowest held digit wins. Other keys use Resources.getText(14 + i), so digit 0
            // reads text 14 and digit 9 reads text 23.
            for (int i = 0; i <= 9; i++) {
                if ((pressedDigits & 4 << i) != 0) {
                    if (i == 1 && wordMode) {
                        letters = "1_ ";
                    } else {
                        letters = Resources.getText(14 + i);
                    }

                    break;
                }
            }

            // Star, pound or no held digit types nothing.
            if (letters == null) {
                return;
            }
            // a repeated press within a second cycles through the letters of the key
            int idx = -1;
            long nowTime = currentTime;
            // Cycling needs both the one-second window and a last char found in this key's
            // letters; otherwise idx stays -1 and a new char is appended.
            if (lastKeyTime + 1000L > nowTime && typedText.length() > 0) {
                idx = letters.indexOf(typedText.charAt(typedText.length() - 1));
            }
            lastKeyTime = nowTime;
            if (idx >= 0) {
                // After the last char the key wraps to its first. Word mode skips spaces and wraps
                // past the end by setting idx to -1. With "1_ " after '_', idx goes from 1 to 2
                // because the next char is a space, then to -1, so '1' replaces '_'.
                if (idx >= letters.length() - 1) {
                    idx = -1;
                }
                while (wordMode && letters.charAt(idx + 1) == ' ') {
                    idx++;
                    if (idx >= letters.length() - 1) {
                        idx = -1;
                    }
                }

                typedText = typedText.substring(0, typedText.length() - 1) + letters.charAt(idx + 1);
            } else if (wordMode && letters.charAt(0) == ' ') {
                // In word mode a key whose first letter is a space starts at its second letter.
                typedText = typedText + letters.charAt(1);
            } else {
                typedText = typedText + letters.charAt(0);
            }
            onTextState(false);
        }
    }

    public boolean canType() {
        return true;
    }

    public void onClear() {}

    public void onTextState(boolean start) {}

    /**
     * Builds the strip once by tiling image 66 every 16 pixels, 13 tiles across 208.
     */
    public static void initBackground() {
        if (background == null) {
            background = Image.createImage(208, 16);
            Graphics g = background.getGraphics();
            for (int x = 0; x < 208; x += 16) {
                Resources.drawImage(g, 66, x, 0, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    public static void drawBackground(Graphics g) {
        fillBackgroundRect(g, 0, 208);
    }

    /**
     * Strips are drawn every 16 rows from y without clipping, so height 20 draws at y and y + 16
     * and covers 32 rows. Without a strip the area is filled with one colour.
     */
    public static void fillBackgroundRect(Graphics g, int y, int height) {
        initBackground();
        if (background == null) {
            g.setColor(3553343);
            g.fillRect(0, y, 208, height);
        } else {
            for (int dy = 0; dy < height; dy += 16) {
                g.drawImage(background, 0, y + dy, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    /**
     * Each text is cleared once its own expiry is before currentTime from the last update.
     */
    public final void expireMessages() {
        if (message != null && messageExpiry < currentTime) {
            message = null;
        }
        if (hintText != null && hintExpiry < currentTime) {
            hintText = null;
        }
    }

    /**
     * duration is in milliseconds after currentTime of the last update.
     */
    public final void showMessage(String text, int font, int duration) throws GameException {
        message = text;
        messageFont = font;
        messageExpiry = currentTime + duration;
    }

    public void paint(Graphics g) throws GameException {
        if (overlay != null) {
            overlay.draw(g, 0, 0);
        }
        drawMessage(g);
    }

    public final void drawMessage(Graphics g) {
        if (message != null) {
            if (this instanceof LoadScreen) {
                clipFullScreen(g);
            }
            // Drawn centred at y 54 in the stored font.
            Fonts.drawText(g, message, messageFont, (208 - Fonts.textWidth(message)) / 2, 54, true);
        }
    }

    /**
     * Returns false only for null text. Text up to 164 wide is centred: width 100 gives x 54.
     * Wider text restarts at offset 42 and moves one pixel left per call. x stays at 22 while the
     * offset is 22 or more, then follows the offset, then holds at 183 - width. Once offset +
     * width is under 164 the offset jumps back to 42. For width 200, x holds at -17 for offsets
     * -18 to -36, and -37 resets.
     */
    public final boolean paintScrollText(Graphics g, String text) throws GameException {
        if (text == null) {
            return false;
        }
        if (!text.equals(lastScrollText)) {
            lastScrollText = text;
            scrollOffset = 42;
        }
        int width;
        boolean scroll;
        if (scroll = (width = Fonts.textWidth(text)) > 164) {
            scrollOffset--;
            if (scrollOffset + width < 164) {
                scrollOffset = 42;
            }
        }
        Ui.drawPanel(g, 20, 0, 167, Fonts.lineHeight() + 4, true);
        // The clip keeps the text inside the panel, from x 22 to 183, and clipFullScreen restores
        // it after.
        g.setClip(22, 0, 161, Fonts.lineHeight() + 4);
        Fonts.drawText(g, text, 0, scroll ? scrollOffset >= 22 ? 22 : scrollOffset + width < 183 ? 183 - width : scrollOffset : 208 - width >> 1, 3);
        clipFullScreen(g);
        return true;
    }

    public void update() throws GameException {
        frameCount++;
        currentTime = System.currentTimeMillis();
        long now;
        // lastUpdateTime moves only on every tenth frame and only after more than a second.
        if (frameCount % 10 == 0 && (now = currentTime) > lastUpdateTime + 1000L) {
            lastUpdateTime = now;
        }
        try {
            // An exception from paint skips the flush for that frame and the loop keeps going.
            paint(canvas.getGraphics());
            canvas.flushGraphics();
        } catch (Exception _ex) {}
    }

    public void clearMessages() {
        message = null;
        hintText = null;
    }

    public static void clipFullScreen(Graphics g) {
        g.setClip(0, 0, 208, 208);
    }

    /**
     * The bar drops 2 pixels in text mode, and a pressed key's icon drops 3 more. Each check calls
     * consumeDigits and consumePressed, so drawing the bar also drops keys released since the last
     * call.
     */
    public final void drawSoftKeyBar(Graphics g) {
        boolean pressed = false;
        if (leftSoftKey != -1) {
            // The left key does not show pressed while digit 5 (bit 0x80) or the fire action (bit
            // 1 << 8) is held.
            if (Ui.isLeftSoftKey(consumeDigits(), consumePressed()) && (consumeDigits() & 0x80) == 0 && (consumePressed() & 0x100) == 0) {
                pressed = true;
                Resources.drawSprite(g, 1462, false, 4, 206 + (textEnabled ? 2 : 0) - Resources.spriteHeight(1462));
            } else {
                Resources.drawSprite(g, 1463, false, 4, 206 + (textEnabled ? 2 : 0) - Resources.spriteHeight(1463));
            }
            Resources.drawSprite(g, softKeyIcons[leftSoftKey], false, 4 + (Resources.spriteWidth(1463) - Resources.spriteWidth(softKeyIcons[leftSoftKey]) >> 1), 206 + (textEnabled ? 2 : 0) - (Resources.spriteHeight(1463) + 2 + Resources.spriteHeight(softKeyIcons[leftSoftKey]) >> 1) + (pressed ? 3 : 0));
        }
        pressed = false;
        if (rightSoftKey != -1) {
            if (Ui.isRightSoftKey(consumeDigits(), consumePressed())) {
                pressed = true;
                Resources.drawSprite(g, 1462, false, 204 - Resources.spriteWidth(1463), 206 + (textEnabled ? 2 : 0) - Resources.spriteHeight(1462));
            } else {
                Resources.drawSprite(g, 1463, false, 204 - Resources.spriteWidth(1463), 206 + (textEnabled ? 2 : 0) - Resources.spriteHeight(1463));
            }
            Resources.drawSprite(g, softKeyIcons[rightSoftKey], false, 204 - (Resources.spriteWidth(1463) + 2 + Resources.spriteWidth(softKeyIcons[rightSoftKey]) >> 1), 206 + (textEnabled ? 2 : 0) - (Resources.spriteHeight(1463) + 2 + Resources.spriteHeight(softKeyIcons[rightSoftKey]) >> 1) + (pressed ? 3 : 0));
        }
    }

    public int getMenuOffset() {
        return 6;
    }

    public static int getBarHeight() {
        return Resources.spriteHeight(1484) + Fonts.lineHeight() + 2;
    }

    /**
     * The menu offset plus the width of sprite 1463.
     */
    public final int getTextOffset() {
        int w = Resources.spriteWidth(1463);
        return getMenuOffset() + w;
    }

    /**
     * Wider-than-tall bars fill from the left, others from the bottom. maxValue of 0 or less draws
     * an empty bar, and a negative size becomes 0. Example: width 50, value 3, maxValue 4 gives
     * 150 / 4 = 37 filled and 13 in bgColor.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int width, int height, int value, int maxValue, int fillColor, int bgColor) {
        boolean vertical = width < height;
        if (maxValue <= 0) {
            maxValue = 1;
            value = 0;
        }
        int size;
        if ((size = (vertical ? height : width) * value / maxValue) < 0) {
            size = 0;
        }
        g.setColor(fillColor);
        if (vertical) {
            g.fillRect(x, (y + height) - size, width, size);
        } else {
            g.fillRect(x, y, size, height);
        }
        if (vertical) {
            if (size < height) {
                g.setColor(bgColor);
                g.fillRect(x, y, width, height - size);
            }
        } else if (size < width) {
            g.setColor(bgColor);
            g.fillRect(x + size, y, width - size, height);
        }
    }

    public static void drawTitle(Graphics g, int y, String titleText, int titleFont) {
        Resources.drawSprite(g, 1505, false, 208 - Resources.spriteWidth(1505) >> 1, y);
        Fonts.drawText(g, titleText, titleFont, 0, 208 - Fonts.textWidth(titleText, titleFont) >> 1, y);
    }

    public void onAlert(String title, String message, int returnState) {}

    public static void drawTopBar(Graphics g) {
        // Starts one row above the screen and is 209 wide, past the right edge.
        Ui.drawPanel(g, 0, -1, 209, bottomY - 1, false);
    }

    /**
     * The spinner is made on first use and shared. Each call draws it, then steps one frame, so
     * the call rate sets its speed.
     */
    public static void drawSpinner(Graphics g, int x, int y) throws GameException {
        if (spinner == null) {
            spinner = new Spinner(404);
        }
        spinner.setPosition(x, y);
        spinner.draw(g);
        spinner.nextFrame();
    }

    public final void drawCorners(Graphics g) throws GameException {
        drawTopBar(g);
        int cornerTop=1465;
        Resources.drawSprite(g, cornerTop, false, 0, 0);
        Resources.drawSprite(g, cornerTop, true, 208, 0);
        int cornerBottom=1466;
        // Bottom corners sit with 5/6 of their height above bottomY; the second of each pair is
        // drawn at x 208 with the flag set.
        Resources.drawSprite(g, cornerBottom, false, 0, bottomY - Resources.spriteHeight(cornerBottom) * 5 / 6);
        Resources.drawSprite(g, cornerBottom, true, 208, bottomY - Resources.spriteHeight(cornerBottom) * 5 / 6);
    }

    /**
     * Upper-cases the text, mapping Cyrillic lower-case letters explicitly.
     */
    public static String toUpperRu(String text) {
        StringBuffer sb = new StringBuffer(text.toUpperCase());
        int length = sb.length();

        for (int i = 0; i < length; i++) {
            char ch = sb.charAt(i);
            // The explicit mapping runs after toUpperCase, so Cyrillic upper-casing does not rely
            // on toUpperCase alone.
            char newCh = (ch >= 'а' && ch <= 'я') ? (char) (ch - 'а' + 'А') :
            	          ch == 'ё' ? 'Ё' : ch;
            sb.setCharAt(i, newCh);
        }
        return sb.toString();
    }
    
    /**
     * The outer rectangle in the light colour is one pixel outside the black one; each drawRect
     * covers width + 1 pixels.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height) {
    	g.setColor(0x8F93A4);
        g.drawRect(x - 1, y - 1, width + 2, height + 2);
        g.setColor(0x000000);
        g.drawRect(x, y, width, height);
    	
    }
}
