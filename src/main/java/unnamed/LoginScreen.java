/*
 * Drives the pre-game flow on a fixed 128 by 128 screen: a splash with a resource progress bar, an
 * optional retry pause, then menus, name and password entry, a wait for the server and a scrolling
 * message view. update reads keys once per call and acts on the integer state; when the state
 * changed, enterState rebuilds the panel contents and soft-key labels for it, and paint only draws
 * that result. Server replies arrive through onEvent, which starts a session or routes to
 * showMessage, and the static messageShown flag keeps later messages out until the current one is
 * dismissed.
 */
package unnamed;

import game.EntisAge;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LoginScreen extends GameScreen2
{
    /**
     * Zero until the first update stores the current time in it; positive while the splash with
     * its progress bar runs; set to -1 once checkConnection reports resources loaded.
     */
    public static long splashStartTime = 0;
    /**
     * While positive and no message is open, update waits up to 4000 ms or for a select key and
     * then opens the main menu. Its sign also decides in showMessage whether a return state of 9
     * exits or goes to the main menu.
     */
    public static long retryStartTime = 0;
    /**
     * Screen state: 1 first update, 2 main menu, 3 four-choice icon row, 4 name entry, 5 password
     * entry, 6 waiting for the server, 7 open the download link, 8 scrolling message, 9 exit, 10
     * three-row menu with an exit entry.
     */
    private int state;
    /**
     * State that dismissing the message in state 8 switches to.
     */
    private int returnState;
    /**
     * State at the start of the current update, compared at its end to decide whether enterState
     * must run.
     */
    private int previousState;
    /**
     * Selected row of the menu panel in states 2 and 10; moveCursor keeps it within 0 to 4 or 1 to
     * 2.
     */
    private int menuIndex;
    /**
     * True when name entry was reached through the icon row, which makes sendLogin send mode 18
     * with a character class and makes back return to state 3.
     */
    private boolean registering;
    /**
     * Name typed in state 4, cut to at most 10 characters.
     */
    private String userName = "";
    /**
     * Password typed in state 5, cut to at most 12 characters; also filled from the saved account
     * when the name matches it.
     */
    private String password = "";
    private ScrollPanel menu = null;
    /**
     * Soft-key labels are text ids for GameState.getText; -1 hides the key.
     */
    private int rightSoftKey;
    private int leftSoftKey;
    /**
     * Saved account name and password, read on entering state 4 and used to tell whether the typed
     * name still belongs to the saved account.
     */
    private String savedUserName;
    private String storedPassword;
    /**
     * Wrapped, scrollable view of lines built by enterState(8); created once and cleared on later
     * entries.
     */
    private DrawUtil scrollMenu = null;
    /**
     * Lines of the message view; a leading '*' marks a heading and a null entry is skipped.
     */
    private String[] lines;
    /**
     * firstLine and visibleLines bound the fallback drawing in paintMessage used when scrollMenu
     * is absent.
     */
    private int firstLine;
    private int visibleLines;
    /**
     * Chosen icon row entry, 0 to 3, sent as character class selectedIndex + 1 when registering.
     */
    public int selectedIndex;
    /**
     * Static, so it outlives a screen instance: while set, showMessage ignores new messages and
     * update skips the splash and retry handling; cleared only when state 8 is dismissed.
     */
    private static boolean messageShown = false;
    /**
     * Set when no saved account exists at start, which gives the notice soft-key label 109;
     * cleared on the next main menu update.
     */
    private static boolean noAccountNotice = false;
    /**
     * Set by loadCredits; enables the link and '@' line handling in state 8.
     */
    private boolean creditsMode;
    /**
     * Link taken from a type 35 event and opened in state 7.
     */
    private String downloadUrl;
    /**
     * Time the login request was sent; starts the 30 second timeout and the progress animation of
     * state 6.
     */
    public long lastSendTime;
    /**
     * Guards sendLogin so a request goes out once; reset before entering state 6 and by
     * showMessage.
     */
    private boolean sending = false;

    public LoginScreen(MainCanvas canvas) throws GameException
    {
        super(canvas);
    }

    public final void attach() throws GameException
    {
        super.attach();
        // State 1 makes the next update decide between the no-account notice and the main menu.
        state = 1;
    }

    public final void showMessage(String title, String message, int returnState)
    {
        // Only the first message is shown; later calls are dropped until update clears
        // messageShown on dismissal.
        if (messageShown)
        {
            return;
        }
        messageShown = true;
        state = 8;
        // Slot 0 becomes the heading, marked with '*' by enterState(8).
        lines = new String[3];
        lines[0] = GameState.getText(2);
        lines[1] = title;
        lines[2] = message;
        // A negative return state or 9 becomes 2 once retryStartTime is negative, after the
        // start-up phases, and 9 otherwise, so a failure during start-up exits after the message
        // while a later one goes back to the main menu.
        if (returnState < 0 || returnState == 9)
        {
            returnState = (retryStartTime < 0) ? 2 : 9;
        }
        // Any running session and queued network traffic are dropped and sending is reset, so a
        // later login attempt sends a new request.
        GameThread.sessionActive = false;
        EventQueue.stop();
        sending = false;
        EventQueue.clear();
        GameState.loadFailed = false;
        this.returnState = returnState;
        try
        {
            // Called directly so callers outside update, such as onEvent, get the view built.
            // Inside update, the state comparison at its end runs enterState(8) again, which
            // rebuilds the same view because the '*' added to lines[0] is stripped in the same
            // pass. A GameException while building is ignored.
            enterState(state);
        }
        catch (GameException ex)
        {
        }
    }

    public final void onEvent(Event event) throws GameException
    {
        if (event != null)
        {
            // Type 6 passes the event to the game thread to start the session.
            if (event.type == 6)
            {
                EntisAge.instance.gameThread.startSession(event);
            }
            else if (event.type == 1 || event.type == 0 || event.type == 37)
            {
                // Types 0, 1 and 37 carry their own title and text; dismissing returns to name
                // entry.
                showMessage(event.title, event.message, 4);
            }
            else if (event.type == 35)
            {
                // Type 35 returns to state 7, which opens downloadUrl. The URL is stored after
                // showMessage, so it is replaced even when another message is already open.
                showMessage(GameState.getText(81), GameState.getText(82),
                               7);
                downloadUrl = event.message;
            }
            else if (event.type == 50)
            {
                // Type 50 wipes the saved account and both fields before showing texts 170 and 171
                // and returning to name entry.
                Account.save("", "");
                userName = "";
                password = "";
                showMessage(GameState.getText(170), GameState.getText(171),
                               4);
            }
            else if (event.type == 41)
            {
                // Types 41 and 42 differ only in body text and return to the main menu.
                showMessage(GameState.getText(79), GameState.getText(127),
                               2);
            }
            else if (event.type == 42)
            {
                showMessage(GameState.getText(79), GameState.getText(128),
                               2);
            }
        }
    }

    private void openDownloadUrl() {
        try
        {
            // On success the application exits; if the platform cannot handle the link the state
            // stays 7, so the next update calls this again.
            EntisAge.instance.platformRequest(downloadUrl);
            EntisAge.exit();
        }
        catch (ConnectionNotFoundException e)
        {
            return;
        }
    }

    public final void paint(Graphics g) throws GameException
    {
        // Splash: drawn while no message is open and splashStartTime is positive, with a bar 64
        // pixels wide at x 32.
        if ((!messageShown) && splashStartTime > 0)
        {
            g.setColor(0x2C374D);
            g.fillRect(0, 0, 128, 128);
            GameState.drawImage(g, 26, 64, 39, Graphics.HCENTER | Graphics.VCENTER);
            int percent = GameState.getLoadProgress();
            int w = 64;
            int x = 32;
            int y = (128 - Font.getDefaultFont().getHeight() / 2) -
                                (128 - GameState.getImageHeight(26)) / 4 - 5;
            int h = 5;
            // Filled width scales the percentage to the bar: 50 percent gives 50 * 64 / 100 = 32
            // pixels.
            int filled = percent * w / 100;
            g.setColor(0xA7B0C4);
            g.drawRect(x, y, w, h);
            g.fillRect(x, y, filled, h);
            GameScreen2.drawExitButton(g);
            return;
        }
        // During the retry phase only the exit button is drawn.
        if ((!messageShown) && retryStartTime > 0)
        {
            GameScreen2.drawExitButton(g);
        }
        else
        {
            // State 9 is about to exit, so nothing is drawn.
            if (state == 9)
            {
                return;
            }
            else
            {
                GameScreen2.drawBackground(g);
                switch (state)
                {
                    // States 2 and 10 share the drawing of a separated list with a highlighted
                    // row.
                    case 2:
                    case 10:
                        paintMainMenu(g);
                        paintSoftKeys(g);
                        return;
                    case 3:
                        paintIconRow(g);
                        paintSoftKeys(g);
                        return;
                    case 4:
                    case 5:
                        paintTextInput(g);
                        paintSoftKeys(g);
                        return;
                    case 6:
                    {
                        GameScreen2.drawLoadingScreen(g);
                        // Bar fills and empties again every ten seconds while waiting
                        int phase = (int) ((GameScreen2.currentTime - lastSendTime) % 10000L);
                        // Phase 2500 gives 50, phase 5000 gives 100, phase 7500 gives (5000 -
                        // 2500) * 100 / 5000 = 50, and the bar is empty again at 10000.
                        int progress = (phase > 5000 ? 5000 - phase % 5000 : phase) * 100 / 5000;
                        GameScreen2.drawProgressBar(g, 32, 64, 64, 8, progress, 100, 0x0058B8, 0x303030);
                        paintSoftKeys(g);
                        return;
                    }
                    case 8:
                        paintMessage(g);
                        paintSoftKeys(g);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    private void paintSoftKeys(Graphics g)
    {
        try
        {
            if (leftSoftKey != -1)
            {
                g.setColor(0x3D90FC);
                // Left key bottom left, right key bottom right. A key of -1 is not drawn.
                g.drawString(GameState.getText(leftSoftKey), 0, 128,
                                    Graphics.BOTTOM | Graphics.LEFT);
            }
            if (rightSoftKey != -1)
            {
                g.setColor(0x3D90FC);
                g.drawString(GameState.getText(rightSoftKey), 128,
                                    128, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        catch (Exception e)
        {
            if (leftSoftKey != -1)
            {
                g.setColor(0x3D90FC);
                g.drawString(GameState.getText(leftSoftKey), 0, 128,
                                    Graphics.BOTTOM | Graphics.LEFT);
            }
            if (rightSoftKey != -1)
            {
                g.setColor(0x3D90FC);
                g.drawString(GameState.getText(rightSoftKey), 128,
                                    128, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    private void enterState(int state) throws GameException
    {
        // The panel is built once and then cleared and refilled per state.
        if (menu == null)
        {
            menu = new ScrollPanel(128, 128);
            menu.setAlignment((byte)4);
        }
        switch (state)
        {
            case 2:
            {
                menuIndex = 0;
                menu.clear();
                final int[] menuLabels =
                {
                    85,
                    86,
                    133,
                    151,
                    87
                };
                // addItem returns how many lines the item took, so each label is placed below all
                // earlier ones: if each of the first three takes one line, the fourth starts at 3
                // * line height.
                int totalLines = 0;
                int i = 0;
                do
                {
                    if (i >= menuLabels.length)
                    {
                        break;
                    }
                    totalLines += menu.addItem(i, 0,
                                                totalLines * Font2.getLineHeight(),
                                                GameState.getText(menuLabels[i]), 4, true, -1, false);
                    i++;
                }
                while (true);
                menu.layout();
                // Row 0 starts highlighted, matching the menuIndex reset above.
                menu.setItemStyle(menuIndex, 0);
                menu.setItemBackground(menuIndex, 0x2A2F38);
                rightSoftKey = 88;
                leftSoftKey = 110;
                break;
            }
            case 3:
                rightSoftKey = 108;
                leftSoftKey = 110;
                break;
            case 4:
                storedPassword = Account.getPassword();
                // The form is rebuilt only when arriving from the main menu or the icon row: from
                // the icon row both fields start empty for a new account, from the main menu the
                // saved name is prefilled. Coming back from password entry keeps the existing
                // rows.
                if (previousState == 2 || previousState == 3)
                {
                    menu.clear();
                    savedUserName = Account.getUserName();
                    if (previousState == 3)
                    {
                        userName = "";
                        password = "";
                    }
                    else
                    {
                        userName = savedUserName;
                    }
                    menu.addItem(0, 0, 0, GameState.getText(73),
                                    4, false, -1, false);
                    menu.addItem(1, 0, Font2.getLineHeight(), userName, 0, false, -1, false);
                    menu.addItem(2, 0, 2 * Font2.getLineHeight(), GameState.getText(74),
                                    4, false, -1, false);
                }
                // When logging in with the saved name and no typed password, the saved password is
                // used.
                if (Account.getUserName().equals(userName) &&
                                (!registering))
                {
                    if ("".equals(password))
                    {
                        password = Account.getPassword();
                    }
                }
                // The row shows five asterisks whatever the password length, or nothing when it is
                // empty.
                if (!"".equals(password))
                {
                    menu.addItem(3, 0, 3 * Font2.getLineHeight(), "*****", 0, false, -1, false);
                }
                else
                {
                    menu.addItem(3, 0, 3 * Font2.getLineHeight(), "", 0, false, -1, false);
                }
                // Text input edits inputText, which starts as the name; update copies it back into
                // userName.
                setTextInputMode(true, true);
                inputText = userName;
                resetSoftKeys();
                menu.setItemBackground(1, 0x2A2F38);
                menu.layout();
                break;
            case 5:
                // Entering password entry always clears the password, so it must be typed again;
                // update then copies inputText into password.
                password = "";
                inputText = password;
                resetSoftKeys();
                menu.setItemStyle(1, 0);
                menu.setItemBackground(3, 0x2A2F38);
                menu.setItemStyle(3, 0);
                menu.layout();
                break;
            case 6:
                // super.update runs before the request; sendLogin gets the server address for the
                // typed name.
                leftSoftKey = -1;
                GameScreen2.loadingVisible = true;
                try
                {
                    super.update();
                    sendLogin(EntisAge.getServerAddress(userName));
                }
                catch (GameException e)
                {
                    // sendLogin throws only after showing its own message with return state 9, so
                    // this call is dropped by the messageShown check and that first message stays.
                    showMessage("Нет связи с сервером",
                                   "Извините, в данный момент сетевое взаимодействие невозможно или выбрана неверная точка доступа. Используйте точку доступа internet. Вы можете настроить ее самостоятельно или позвонить в справочно-информационную службу своего региона.",
                                   2);
                }
                rightSoftKey = 108;
                leftSoftKey = -1;
                setTextInputMode(false, true);
                break;
            case 8:
            {
                int headingHeight = Font2.getHeight();
                // The view loses one heading line of height when slot 0 is not null.
                if (scrollMenu == null)
                {
                    scrollMenu = new DrawUtil(128,
                        128 - ((lines[0] == null) ? 0 : headingHeight), 8,
                        false);
                }
                else
                {
                    scrollMenu.clear();
                }
                scrollMenu.setAlignment((byte)2);
                boolean bodyLine = true;
                // A leading '*' marks a heading line
                if (lines[0] != null && lines[0].length() > 0)
                {
                    lines[0] = (new StringBuffer()).append("*").append(
                                    lines[0]).toString();
                }
                // Each non-null line becomes its own block: a line starting with '*' is added with
                // style 0 and the marker removed, an empty or plain line with style 1. Removing
                // the marker here keeps lines[0] unchanged when this state is entered twice.
                for (int i = 0; i < lines.length; i++)
                {
                    if (lines[i] == null)
                    {
                        continue;
                    }
                    if (lines[i].equals(""))
                    {
                        bodyLine = true;
                    }
                    else if (lines[i].charAt(0) == '*')
                    {
                        bodyLine = false;
                        lines[i] = lines[i].substring(1);
                    }
                    else
                    {
                        bodyLine = true;
                    }
                    scrollMenu.addText(lines[i], bodyLine ? 1 : 0);
                    scrollMenu.endLine(scrollMenu.getLineCount());
                }
                scrollMenu.scrollEnabled = true;
                scrollMenu.setViewport(128, 128, 0, Font.getDefaultFont()
                                                             .getHeight());
                scrollMenu.setPosition(8, 2);
                firstLine = 0;
                // Rows that fit below the heading: with a font height of 12, max(7 + 6, 12) = 13
                // and (124 - 13) / 12 = 9.
                visibleLines = (124 - Math.max(
                                                    7 + Font2.getHeight() / 2, Font2.getHeight())) /
                                                   Font2.getHeight();
                // Right label: 88 when dismissing leads to exit, 109 for the no-account notice,
                // otherwise 147.
                if (returnState == 9)
                {
                    rightSoftKey = 88;
                }
                else if (noAccountNotice)
                {
                    rightSoftKey = 109;
                }
                else
                {
                    rightSoftKey = 147;
                }
                // Compares entries, not wrapped lines, with the rows that fit; update later
                // recomputes the left label from the actual scroll state.
                if (lines.length > visibleLines)
                {
                    leftSoftKey = 137;
                }
                else
                {
                    leftSoftKey = -1;
                }
                break;
            }
            case 9:
                // State 9 exits.
                EntisAge.exit();
                break;
            case 10:
            {
                // menuIndex starts at row 2 and moveCursor keeps it to rows 1 and 2, so row 0,
                // text 101, is a title that cannot be selected.
                menuIndex = 2;
                menu.clear();
                menu.addItem(0, 0, 0, GameState.getText(101),
                                4, false, -1, false);
                menu.addItem(1, 0, Font2.getLineHeight(),
                                GameState.getText(5),
                                4, false, -1, false);
                menu.addItem(2, 0, 2 * Font2.getLineHeight(),
                                GameState.getText(6),
                                4, false, -1, false);
                menu.layout();
                menu.setItemStyle(menuIndex, 0);
                menu.setItemBackground(menuIndex, 0x2A2F38);
                rightSoftKey = 108;
                leftSoftKey = 109;
                break;
            }
            default:
                break;
        }
        // Form states are centred on the full 128 pixel height, the others in the top 107 pixels
        // above the soft keys: a menu 60 pixels high is placed at (107 - 60) >> 1 = 23.
        if (state == 4 || state == 5)
        {
            menu.setPosition((128 - menu.getWidth()) >> 1,
                                (128 - menu.getHeight()) >> 1);
        }
        else
        {
            menu.setPosition((128 - menu.getWidth()) >> 1,
                                (107 - menu.getHeight()) >> 1);
        }
        // Clearing keys keeps the press that caused the switch from acting on the new state.
        clearKeyState();
    }

    private void paintMainMenu(Graphics g) throws GameException
    {
        // Builds the panel when painting happens before any state entry created it.
        if (menu == null)
        {
            enterState(state);
        }
        // Dark bar behind the selected row, 2 pixels wider on each side than the panel, placed by
        // the panel's own selectedRow.
        g.setColor(0x2A2F38);
        g.fillRect(menu.x - 2,
                            menu.y +
                            menu.selectedRow * Font2.getLineHeight(),
                            menu.getWidth() + 4,
                            Font2.getLineHeight());
        menu.paint(g);
        g.setColor(0x616574);
        int x = menu.x;
        int w = menu.getWidth();
        int y = menu.y;
        // Double separator lines above each item plus one pair below the last: six pairs for the
        // five items of state 2, four for the three rows of state 10. Each step moves down by the
        // item's line count.
        int lastItem = (state == 2) ? 4 : 2;
        for (int i = 0; i < lastItem + 2; i++)
        {
            g.drawLine(x - 2, y - 3, x + w + 2, y - 3);
            g.drawLine(x - 2, y - 1, x + w + 2, y - 1);
            y += menu.getItemLines(i) * Font2.getLineHeight();
        }
        // Bright lines just above and below the selected row, drawn over the dark ones.
        y = menu.selectedRow * Font2.getLineHeight();
        y += menu.y;
        g.setColor(0xFFEEEE);
        g.drawLine(x - 2, y - 1, x + w + 2, y - 1);
        y += Font2.getLineHeight();
        g.drawLine(x - 2, y - 3, x + w + 2, y - 3);
    }

    private void paintIconRow(Graphics g) throws GameException
    {
        // Four rows stacked so the last ends one text line above the bottom; each row has a frame,
        // icon 388 + j inset by 7 pixels, and label text 89 + j.
        int y = (128 - Font2.getLineHeight()) - (GameState.getSpriteHeight(393) + 4) * 4;
        // Frames are centred in a 58 pixel wide left column.
        int x = (58 - GameState.getSpriteWidth(393)) >> 1;
        for (int j = 0; j < 4; j++)
        {
            // Frame 393 marks the selected row, 392 the others.
            int frame = (j != selectedIndex) ? 392 : 393;
            GameState.drawSprite(g, frame, false, x, y);
            GameState.drawSprite(g, 388 + j, false, x + 7, y + 7);
            int textY = y + ((GameState.getSpriteWidth(393) - Font2.getHeight()) >> 1);
            // The clip limits the label highlight to 70 pixels to the right of the frame.
            g.setClip(x + GameState.getSpriteWidth(393) + 4, textY - 6, 70, textY + Font2.getLineHeight() + 6);
            paintHighlight(g, textY, x + GameState.getSpriteWidth(393) + 4,
                               j == selectedIndex);
            GameScreen2.resetClip(g);
            String label = GameState.getText(89 + j);
            // Label style 0 for the selected row, 4 for the rest.
            int labelColor = j == selectedIndex ? 0 : 4;
            Font2.drawText(g, label, labelColor,
                        x + GameState.getSpriteWidth(393) + 6, textY);
            y += GameState.getSpriteWidth(393) + 4;
        }
    }

    private static void paintHighlight(Graphics g, int y, int x, boolean isSelected)
    {
        int h = Font2.getLineHeight();
        int w = 100;
        // Selected rows get a fill; the outer pair of lines stays dark, and the inner pair is
        // bright only when selected, otherwise drawn in the same dark colour.
        if (isSelected)
        {
            g.setColor(0x2A2F38);
            g.fillRect(x, y - 2, w, h);
        }
        g.setColor(0x616574);
        g.drawLine(x, y - 3, x + w, y - 3);
        g.drawLine(x, y + h - 1, x + w, y + h - 1);
        if (isSelected)
        {
            g.setColor(0xFFEEEE);
        }
        g.drawLine(x, y - 1, x + w, y - 1);
        g.drawLine(x, y + h - 3, x + w, y + h - 3);
    }

    private void paintTextInput(Graphics g) throws GameException
    {
        g.setColor(0x616574);
        // Five separator pairs frame the four form rows between x 14 and 114.
        for (int i = 0; i < 5; i++)
        {
            int y = menu.y + Font2.getLineHeight() * i;
            g.drawLine(14, y - 3, 100 + 14, y - 3);
            g.drawLine(14, y - 1, 100 + 14, y - 1);
        }
        // The row being edited, name at 1 or password at 3, is highlighted.
        int selectedRow = (state == 4) ? 1 : 3;
        paintHighlight(g, menu.y + Font2.getLineHeight() * selectedRow, 14,
                           true);
        menu.paint(g);
        // Blinking text cursor
        long halfSeconds = GameScreen2.currentTime / 500L;
        // The cursor shows on odd half-seconds, 500 ms on and 500 ms off.
        if (halfSeconds % 2L == 1L)
        {
            g.setColor(0x97A4C1);
            // Starts at 65 and moves right by half the text width. Integer division comes first
            // for the password: with an asterisk 5 pixels wide, 5 / 2 = 2, and 4 characters give 8
            // pixels.
            int cursorX = 65;
            if (state == 5)
            {
                cursorX += Font2.stringWidth("*") / 2 * password.length();
            }
            else
            {
                cursorX += Font2.stringWidth(userName) / 2;
            }
            int cursorY = menu.y;
            int halfRows = (state == 5) ? 7 : 3;
            // Height 1.5 lines for the name row and 3.5 lines for the password row, the middle of
            // each: with a line height of 14, 3 * 14 / 2 - 1 = 20.
            cursorY += Font2.getLineHeight() * halfRows / 2 - 1;
            int halfLength = 5;
            // A vertical bar 10 pixels tall around that point.
            g.drawLine(cursorX, cursorY - halfLength, cursorX, cursorY + halfLength);
        }
    }

    private void paintMessage(Graphics g) throws GameException
    {
        if (scrollMenu != null)
        {
            scrollMenu.paint(g);
            // Arrows are half the font height; canScroll(false) draws a triangle pointing down,
            // canScroll(true) one pointing up, 2 pixels further right.
            int arrowSize = Font2.getHeight() / 2;
            int x = 64 - arrowSize / 4 + 1;
            int y = 121 - arrowSize;
            g.setColor(0x3D90FC);
            if (scrollMenu.canScroll(false))
            {
                g.fillTriangle(x, y, x - arrowSize, y, x -
                                        arrowSize / 2, y + arrowSize);
            }
            if (scrollMenu.canScroll(true))
            {
                x += 2;
                g.fillTriangle(x + arrowSize / 2, y, (x + arrowSize / 2) -
                                        arrowSize / 2, y + arrowSize,
                                        (x + arrowSize / 2) + arrowSize / 2, y + arrowSize);
            }
        }
        else
        {
            // Without scrollMenu, lines are drawn centred from firstLine until the height of
            // visibleLines rows is used, with '*' lines in style 1 and without the marker.
            int y = 4;
            for (int i = firstLine;
                    i < lines.length && y <= visibleLines * Font2.getHeight(); i++)
            {
                int color = 0;
                String line = lines[i];
                if (isHeading(i))
                {
                    color = 1;
                    line = line.substring(1);
                }
                int lineW = Font2.stringWidth(line);
                int cx = (128 - lineW) / 2;
                Font2.drawTextAnchored(g, line, color, 0, cx, y);
                y += Font2.getStyleHeight(color);
            }
        }
    }

    private boolean isHeading(int lineIndex)
    {
        // Used only by the fallback drawing in paintMessage, which strips the marker itself.
        return lines[lineIndex].startsWith("*");
    }

    private void resetSoftKeys() throws GameException
    {
        // Right label 108 with the left one hidden; states 4 and 5 show left label 109 once a name
        // is typed.
        rightSoftKey = 108;
        leftSoftKey = -1;
    }

    private boolean checkNetwork(String address)
    {
        boolean result = true;
        // Connects only if the queue is not already connected.
        if (!EventQueue.isConnected())
        {
            result = EventQueue.connect(address);
        }
        // Failure shows the message with return state 9, which showMessage turns into 2 after the
        // start-up phases, and returns false so no command is sent.
        if (!result)
        {
            showMessage("Нет связи с сервером",
                           "Извините, в данный момент сетевое взаимодействие невозможно или выбрана неверная точка доступа. Используйте точку доступа internet. Вы можете настроить ее самостоятельно или позвонить в справочно-информационную службу своего региона.",
                           9);
            return false;
        }
        return true;
    }

    public final void update() throws GameException
    {
        boolean accepted = false;
        // Keys are consumed once here, so every branch of the switch below sees the same pressed
        // and held masks.
        int pressed = consumePressedKeys();
        int held = consumeHeldKeys();
        // Start-up phases run only while no message is open; once one is shown, state 8 handling
        // takes over.
        if (!messageShown)
        {
            int exitKey = 0;
            // Pressed bit 0x4000 or held bit 1 exits during splash or retry.
            if ((pressed & 0x4000) != 0)
            {
                exitKey = 1;
            }
            if ((held & 1) != 0)
            {
                exitKey = 1;
            }
            // The first update starts the splash clock.
            if (splashStartTime == 0L)
            {
                splashStartTime = System.currentTimeMillis();
            }
            if ((exitKey != 0) && (retryStartTime > 0 || splashStartTime > 0))
            {
                EntisAge.exit();
            }
            if (splashStartTime > 0)
            {
                // After at least 2000 ms, each update asks checkConnection; when resources are
                // loaded both phases end at once and keys are cleared.
                if (GameScreen2.currentTime - splashStartTime >= 2000L)
                {
                    if (checkConnection())
                    {
                        splashStartTime = -1L;
                        retryStartTime = -1L;
                        clearKeyState();
                    }
                }
                // Returning here keeps the state switch from running until the splash is over.
                super.update();
                return;
            }
            else if (retryStartTime > 0)
            {
                int stillHeld = consumeHeldKeys();
                accepted = DrawUtil.isSelectKey(stillHeld, pressed) ||
                                   (pressed & 2) != 0;
                // Retry ends after 4000 ms or on a select key or pressed bit 2, opening the main
                // menu directly.
                if (GameScreen2.currentTime - retryStartTime >= 4000L ||
                                   accepted)
                {
                    retryStartTime = -1L;
                    enterState(2);
                }
                super.update();
                return;
            }
        }
        // Repeated presses are filtered for menus and forms; states 6 and 8 also act on some keys
        // without this filter.
        accepted = !isRepeatedPress(pressed, held);
        // Recorded so that a changed state runs enterState at the end of this method. State 4
        // also reads it to tell where it was entered from.
        previousState = state;
        switch (state)
        {
            // First update after attach. Without a saved account, text 172 is shown with no
            // heading before the main menu, and noAccountNotice selects soft key label 109 for it.
            case 1:
                state = 2;
                if (!Account.hasAccount())
                {
                    noAccountNotice = true;
                    state = 8;
                    lines = new String[2];
                    lines[0] = null;
                    lines[1] =
                                    GameState.getText(172);
                    returnState = 2;
                }
                break;
            case 2:
                // Reaching the main menu clears the notice flag.
                noAccountNotice = false;
                if (!accepted)
                {
                    break;
                }
                // Bit 0x40 moves the selection to the next row and bit 2 to the previous one.
                if ((pressed & 0x40) != 0)
                {
                    moveCursor(1);
                }
                else if ((pressed & 2) != 0)
                {
                    moveCursor(-1);
                }
                else if (DrawUtil.isSelectKey(held, pressed))
                {
                    // Row 0 registers through the icon row, row 1 logs in through name entry, rows
                    // 2, 3 and 4 open the message screen, help and credits, which set state 8
                    // themselves.
                    if (menuIndex == 0)
                    {
                        state = 3;
                        registering = true;
                    }
                    else if (menuIndex == 4)
                    {
                        loadCredits();
                    }
                    else if (menuIndex == 1)
                    {
                        state = 4;
                        registering = false;
                    }
                    else if (menuIndex == 3)
                    {
                        loadHelp();
                    }
                    else if (menuIndex == 2)
                    {
                        loadMessageScreen();
                    }
                }
                else if (DrawUtil.isBackKey(held, pressed))
                {
                    // Back opens the three-row menu of state 10.
                    state = 10;
                }
                break;
            case 3:
                if (accepted)
                {
                    // The icon choice stays within 0 to 3; select goes to name entry with
                    // registering still set, back to the main menu.
                    if ((pressed & 0x40) != 0 && selectedIndex < 3)
                    {
                        selectedIndex += 1;
                    }
                    else if ((pressed & 2) != 0 && selectedIndex > 0)
                    {
                        selectedIndex -= 1;
                    }
                    else if (DrawUtil.isSelectKey(held, pressed))
                    {
                        state = 4;
                    }
                    else if (DrawUtil.isBackKey(held, pressed))
                    {
                        state = 2;
                    }
                }
                break;
            case 4:
                if (accepted)
                {
                    String typedName;
                    // Names are limited to 10 characters: typing an 11th cuts inputText back, so
                    // "abcdefghijk" becomes "abcdefghij".
                    if (inputText.length() < 11)
                    {
                        typedName = inputText;
                    }
                    else
                    {
                        typedName = inputText = inputText.substring(0,
                                                                       10);
                    }
                    userName = typedName;
                    // Changing the name away from the saved one while the saved password is in
                    // place blanks the password row; typing the saved name again restores it.
                    if (!userName.equals(savedUserName) &&
                                       password.equals(storedPassword))
                    {
                        password = "";
                        menu.setItem(3, 0, 3 *
                                                       Font2.getLineHeight(),
                                                       password, 0, 0, false, -1, false);
                    }
                    if (userName.equals(savedUserName))
                    {
                        password = toUpperCaseCyrillic(storedPassword);
                        menu.setItem(3, 0, 3 *
                                                       Font2.getLineHeight(),
                                                       "".equals(password) ? "" :
                                                       "*****", 0, 0, false, -1, false);
                        menu.alignItem(3, 0, menu.getWidth());
                    }
                    // Bit 0x40 pressed with nothing held moves to password entry.
                    if ((pressed & 0x40) != 0 && held == 0)
                    {
                        if (!registering)
                        {
                            refreshPassword();
                        }
                        state = 5;
                    }
                    // Select with held bit 0x80 clear sends the login once a name exists; sending
                    // is reset so sendLogin goes ahead.
                    if (DrawUtil.isSelectKey(held, pressed) && (held & 0x80) == 0 &&
                                       userName.length() > 0)
                    {
                        sending = false;
                        state = 6;
                    }
                    if (DrawUtil.isBackKey(held, pressed))
                    {
                        if (registering)
                        {
                            state = 3;
                        }
                        else
                        {
                            state = 2;
                        }
                    }
                    // The name row is refreshed on every accepted update so it follows typing.
                    menu.addItem(1, 0, Font2.getLineHeight(), userName,
                                                   0, false, -1, false);
                    menu.alignItem(1, 0, menu.getWidth());
                    // Left label 109 appears only once a name is typed.
                    if (userName.length() == 0)
                    {
                        leftSoftKey = -1;
                    }
                    else
                    {
                        leftSoftKey = 109;
                    }
                }
                break;
            case 5:
                if (accepted)
                {
                    String typedPassword;
                    // Passwords are limited to 12 characters in the same way as names.
                    if (inputText.length() < 13)
                    {
                        typedPassword = inputText;
                    }
                    else
                    {
                        typedPassword = inputText = inputText.substring(0,
                                                                       12);
                    }
                    password = typedPassword;
                    String shown = null;
                    // The last typed character stays visible for a second
                    if (lastKeyTime + 1000L >
                                       GameScreen2.currentTime &&
                                       inputText.length() > 0)
                    {
                        // "abc" typed within the last second shows as "**c", otherwise as "***";
                        // the 13-asterisk source is long enough for the 12-character limit.
                        int length = password.length();
                        shown = (new StringBuffer()).append(
                                                       "*************".substring(0, password.length() -
                                                       1)).append(
                                                       password.substring(length - 1,
                                                                              password.length())).toString();
                    }
                    else
                    {
                        shown = "*************".substring(0,
                                                           password.length());
                    }
                    menu.addItem(3, 0, 3 *
                                                   Font2.getLineHeight(), shown, 0, false, -1, false);
                    menu.alignItem(3, 0, menu.getWidth());
                    // Bit 2 pressed with nothing held goes back to name entry.
                    if ((pressed & 2) != 0 && held == 0)
                    {
                        state = 4;
                    }
                    if (DrawUtil.isSelectKey(held, pressed) && (held & 0x80) == 0 &&
                                       userName.length() > 0)
                    {
                        sending = false;
                        state = 6;
                    }
                    if (DrawUtil.isBackKey(held, pressed))
                    {
                        if (registering)
                        {
                            state = 3;
                        }
                        else
                        {
                            state = 2;
                        }
                    }
                    // On leaving this state the visible last character is masked too: replace
                    // turns every occurrence of it into '*', and all others already are, so "**c"
                    // becomes "***".
                    if (previousState != state &&
                                       shown.length() > 0)
                    {
                        shown = shown.replace(shown.charAt(shown.length() - 1), '*');
                        menu.addItem(3, 0, 3 *
                                                       Font2.getLineHeight(), shown, 0, false, -1, false);
                        menu.alignItem(3, 0, menu.getWidth());
                    }
                }
                // Updated even on repeated presses.
                if (userName.length() == 0)
                {
                    leftSoftKey = -1;
                }
                else
                {
                    leftSoftKey = 109;
                }
                break;
            case 6:
                // Back during the wait abandons the request: session and queue are stopped and
                // cleared so a fresh login can start.
                if (DrawUtil.isBackKey(held, pressed))
                {
                    state = 2;
                    try
                    {
                        EventQueue.stop();
                        GameThread.sessionActive = false;
                        EventQueue.clear();
                        GameState.loadFailed = false;
                    }
                    catch (Exception e)
                    {
                    }
                }
                // No answer within 30 seconds of lastSendTime shows texts 83 and 84 and returns to
                // the main menu.
                if (lastSendTime + 30000L <
                                   GameScreen2.currentTime)
                {
                    showMessage(GameState.getText(83),
                                   GameState.getText(84),
                                   2);
                }
                break;
            case 7:
                // Reached after the download message is dismissed.
                openDownloadUrl();
                break;
            case 8:
                if (((pressed & 0x100) != 0 || (held & 0x80) != 0) &&
                                   creditsMode && scrollMenu.getLineType(1) == 3)
                {
                    openBrowser();
                }
                else
                {
                    // Keys scroll only when the content is taller than the view.
                    if (scrollMenu.getContentHeight() > scrollMenu.getVisibleHeight())
                    {
                        if (DrawUtil.isSelectKey(held, pressed) || (pressed & 0x40) != 0)
                        {
                            if (!scrollMenu.canScroll(false) && (pressed & 0x40) == 0)
                            {
                                while (scrollMenu.canScroll(true))
                                {
                                    scrollMenu.scrollLine(true);
                                }
                            }
                            else if (creditsMode && lines[2].startsWith(
                                                       "@") && scrollMenu.getLineType(0) == 3)
                            {
                                scrollMenu.scrollLine(false);
                            }
                            else if ((pressed & 0x40) != 0)
                            {
                                scrollMenu.scrollBy(3, false);
                            }
                            else
                            {
                                scrollMenu.scrollPage(false);
                            }
                            clearKeyState();
                        }
                        // Pressed bit 2 moves 3 units the other way.
                        if ((pressed & 2) != 0)
                        {
                            scrollMenu.scrollBy(3, true);
                            clearKeyState();
                        }
                    }
                    if (scrollMenu.getContentHeight() > scrollMenu.getVisibleHeight())
                    {
                        // Left label 137 while more lies in the false direction, 138 once that end
                        // is reached.
                        if (!scrollMenu.canScroll(false))
                        {
                            if (scrollMenu.getContentHeight() <= scrollMenu.getVisibleHeight())
                            {
                                leftSoftKey = -1;
                            }
                            else
                            {
                                leftSoftKey = 138;
                            }
                        }
                        else
                        {
                            leftSoftKey = 137;
                        }
                    }
                    // Dismissal needs a fresh back press; it frees messageShown so the next
                    // showMessage works, and the change to returnState makes the end of update
                    // enter that state.
                    if (accepted && DrawUtil.isBackKey(held, pressed))
                    {
                        if (messageShown)
                        {
                            messageShown = false;
                        }
                        state = returnState;
                        lines = null;
                        creditsMode = false;
                    }
                }
                break;
            case 9:
                EntisAge.exit();
                break;
            case 10:
                if (!accepted)
                {
                    break;
                }
                if ((pressed & 0x40) != 0)
                {
                    moveCursor(1);
                }
                else if ((pressed & 2) != 0)
                {
                    moveCursor(-1);
                }
                else if (DrawUtil.isSelectKey(held, pressed))
                {
                    // Row 1 exits; row 2 and back return to the main menu.
                    if (menuIndex == 1)
                    {
                        EntisAge.exit();
                    }
                    else
                    {
                        state = 2;
                    }
                }
                else if (DrawUtil.isBackKey(held, pressed))
                {
                    state = 2;
                }
                break;
            default:
                break;
        }
        // Only a changed state rebuilds its view, including changes made by showMessage or the
        // load helpers during this update.
        if (state != previousState)
        {
            enterState(state);
        }
        super.update();
    }

    private void openBrowser()
    {
        try
        {
            // The first character of lines[2] is dropped and the http scheme prefixed. MIDP's
            // platformRequest returns true when the MIDlet must exit before the request can be
            // served, so the application is then destroyed. Any exception leaves the screen as it
            // is.
            if (EntisAge.instance.platformRequest("http://"
                                   + lines[2].substring(1)))
            {
                EntisAge.instance.notifyDestroyed();
            }
            clearKeyState();
        }
        catch (Exception e)
        {
        }
    }

    private boolean checkConnection() throws GameException
    {
        boolean loaded;
        // Resources already loaded end the splash at once.
        if (loaded = GameState.isLoaded())
        {
            return loaded;
        }
        else
        {
            // loadResources is called only while loadFailed is clear.
            if (!GameState.loadFailed)
            {
                loaded = GameState.loadResources();
            }
            // On failure the message keeps return state 9 while retryStartTime is not negative, so
            // dismissing it during the splash exits.
            if (GameState.loadFailed)
            {
                showMessage("Нет связи с сервером",
                               "Извините, в данный момент сетевое взаимодействие невозможно или выбрана неверная точка доступа. Используйте точку доступа internet. Вы можете настроить ее самостоятельно или позвонить в справочно-информационную службу своего региона.",
                               9);
            }
        }
        return loaded;
    }

    private void moveCursor(int delta)
    {
        // Restores the old row's look before moving.
        menu.setItemForeground(menuIndex, -1);
        menu.setItemStyle(menuIndex, 4);
        menuIndex = menuIndex + delta;
        int maxIndex = (state == 2) ? 4 : 2;
        int minIndex = (state == 2) ? 0 : 1;
        // Out-of-range moves are undone rather than wrapped: in state 10 at row 1, delta -1 gives
        // 0, below the minimum 1, so the index goes back to 1.
        if (menuIndex < minIndex)
        {
            menuIndex = menuIndex - delta;
        }
        if (menuIndex > maxIndex)
        {
            menuIndex = menuIndex - delta;
        }
        menu.setItemStyle(menuIndex, 0);
        menu.setItemBackground(menuIndex, 0x2A2F38);
    }

    private void loadHelp()
    {
        state = 8;
        String[] helpText = GameState.getSection("[HELP]");
        lines = new String[2];
        lines[0] = GameState.getText(151);
        lines[1] = "";
        // All help section lines are joined with no separator into one body string, which the
        // message view wraps.
        for (int i = 0; i < helpText.length; i++)
        {
            lines[1] = new StringBuffer().append(lines[1]).append(
                                           helpText[i]).toString();
        }
        // The state is set directly; the state comparison at the end of update then calls
        // enterState(8).
        returnState = 2;
    }

    private void refreshPassword()
    {
        // Saved password for the saved name, empty for any other.
        if (savedUserName.equals(userName))
        {
            password = Account.getPassword();
        }
        else
        {
            password = "";
        }
    }

    private void sendLogin(String address) throws GameException
    {
        // Without an address the message is shown and GameException aborts the caller's send.
        if (address == null)
        {
            showMessage("Нет связи с сервером",
                           "Извините, в данный момент сетевое взаимодействие невозможно или выбрана неверная точка доступа. Используйте точку доступа internet. Вы можете настроить ее самостоятельно или позвонить в справочно-информационную службу своего региона.",
                           9);
            throw new GameException();
        }
        // A request goes out only once per attempt; showMessage and the send keys in states 4 and
        // 5 reset the flag.
        if (!sending)
        {
            sending = true;
            clearKeyState();
            state = 6;
            // Start of the 30 second timeout and of the progress animation.
            lastSendTime = GameScreen2.currentTime;
            if (checkNetwork(address))
            {
                // Mode 18 when registering, 0 when logging in; only registration carries a
                // character class of 1 to 4.
                byte mode = registering ? (byte)18 : (byte)0;
                Command loginCommand = new Command(mode);
                loginCommand.userName = userName;
                loginCommand.password = password;
                loginCommand.clientId = EntisAge.clientId;
                if (registering)
                {
                    loginCommand.characterClass = (byte)(selectedIndex + 1);
                }
                EventQueue.send(loginCommand);
            }
        }
    }

    private void loadCredits()
    {
        String[] credits = GameState.getSection("[CREDITS]");
        lines = new String[credits.length + 1];
        // Slot 0 stays null, so the credits have no heading and the view keeps its full height.
        lines[0] = null;
        System.arraycopy(credits, 0, lines, 1, credits.length);
        // Needs at least three entries in the credits section, since lines[3] is credits[2]. The last
        // character of that line is dropped and the MIDlet-Version property is appended. If the
        // property is absent, StringBuffer appends "null".
        lines[3] = new StringBuffer()
                                       .append(lines[3].substring(0,
                                                                              lines[3].length() - 1))
                                       .append(EntisAge.instance
                                                                              .getAppProperty("MIDlet-Version")).toString();
        // creditsMode enables the link and '@' handling of state 8 until the view is dismissed.
        state = 8;
        returnState = 2;
        creditsMode = true;
    }

    private void loadMessageScreen()
    {
        // Heading 133 over body 134, returning to the main menu.
        lines = new String[2];
        lines[0] = GameState.getText(133);
        lines[1] = GameState.getText(134);
        state = 8;
        returnState = 2;
    }

    public static String toUpperCaseCyrillic(String str)
    {
        return str;
    }

    public final void saveCredentials()
    {
        // Writes the current fields to the account store from which enterState(4) reads the saved
        // name and password.
        Account.save(userName, password);
    }
}
