/*
 * Base canvas for a money game with bets, a bank balance, loans and sellable items; subclasses
 * supply the actual play scene. A background thread started on the first paint ticks about every
 * 100 ms and drives a top-level state machine: splash slide, loading, main menu, options, help,
 * about, exit screen, and the in-game state 12, which runs its own sub-state machine of choice
 * lists, timed payout texts, shop and loan menus. Key presses and soft-key commands only set flags
 * and counters (okAction, backAction, upCount, downCount), and the tick consumes them while
 * holding the object's lock. changeState and enterSubState first mark the state as empty, tear
 * down the old screen, build the new one and then publish the new value, so paint never draws a
 * half-built screen. Player progress lives in data, a 32-row table of long pairs that is read from
 * and written to a record store, and text comes from a small built-in table or from a packed
 * language resource.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses provide the game scene (drawScene, acceptKey, nextStateFor, startGame, setPaused),
 * the money rules (validateSpend, getLimit) and the refresh hooks (initGameData, prepareView);
 * menus, text layout, saving and the tick loop are handled here.
 */
public abstract class GameScreen extends BaseCanvas implements Runnable, CommandListener
{
    /**
     * Used both as the placeholder state while changeState rebuilds a screen, which makes
     * drawFrame's switch draw nothing, and as the "no transition" value that run and the input
     * handlers return.
     */
    public static final short STATE_NULL = 0;

    /**
     * run keeps looping until state equals this value, then pauses the subclass, stops sound and
     * destroys the MIDlet.
     */
    public static final short STATE_EXIT = 7;

    /**
     * Suspend cycle: hideNotify or a key press while not playing sets SUSPEND; a further key while
     * shown moves to SUSPEND2; paint turns any mode other than PLAY and SUSPEND into RESUME; run
     * then reloads the theme and returns to PLAY.
     */
    public static final int SCREENMODE_PLAY = 0;

    public static final int SCREENMODE_SUSPEND = 1;

    public static final int SCREENMODE_SUSPEND2 = 2;

    public static final int SCREENMODE_RESUME = 3;

    /**
     * When nonzero, run restarts the theme tone once more than 1000 ms have passed since this time
     * and then clears it; it is set on resume so the tone comes back a second after the game
     * reappears.
     */
    public static long lastActivityTime;

    /**
     * Indexed by level: enterSubState(1) unlocks level 1 or 2 only when total money reaches the
     * matching entry; entry 0 is never read because level 0 is unlocked unconditionally.
     */
    private final static int[] UNLOCK_AMOUNTS = { 0, 100000, 200000 };

    /**
     * Set from lookupLanguage, which returns 0, or from the id of the chosen language line; it
     * also indexes the "Loading..." entry of baseStrings.
     */
    private int languageIndex;

    /**
     * Ticks since the last state or sub-state change; both changeState and enterSubState reset it.
     * It drives pulseColor and the timed screens (exit screen: drawCount * 50 against timeLimit;
     * payout texts: drawCount * 100).
     */
    public int drawCount;

    /**
     * The ok and back commands are replaced by new instances on the loading tick and in
     * updateSoftKeys, so removal must always go through these fields rather than a saved
     * reference.
     */
    protected Command okCommand = new Command("Ok", Command.OK, 1);

    protected Command backCommand = new Command("Back", Command.SCREEN, 2);

    /**
     * Shown in place of okCommand while a locked level is highlighted, so the OK soft key exists
     * but does not map to okAction in commandAction.
     */
    private Command notOkCommand = new Command("NotOk", Command.OK, 1);

    /**
     * Blank-labelled commands that keep a soft key slot occupied on screens that need only one
     * real action.
     */
    protected Command selectCommand = new Command(" ", Command.OK, 1);

    protected Command altCommand = new Command(" ", Command.SCREEN, 2);

    private Gamelet gamelet;

    SlotMachineScreen store;

    private Thread animatorThread;

    /**
     * Top-level state code. Every write happens inside synchronized(this), the same lock drawFrame
     * and the tick hold, so a frame never sees a state that is still being set up.
     */
    private int state;

    static int screenMode;

    /**
     * Cleared on each state change and set after the next frame is drawn, so keyPressed ignores
     * menu movement until the new menu has been painted once.
     */
    private boolean canInput;

    protected boolean sound = true, music = true;

    /**
     * Player record, 32 rows of two longs. Most values are read as column 0 plus column 1 and
     * changed through column 1. Row 0 column 0 is the character index (-1 for none), row 1 the
     * bank, row 2 column 0 the chips in hand, row 3 the loan, row 4 the spins left on the loan,
     * rows 5 to 7 the level unlock flags, rows 8 to 10 three stats, and rows 17 to 31 the item
     * counts matching itemPrices.
     */
    protected long[][] data;

    /**
     * Key presses accumulate here; the tick handlers use downCount - upCount as a net movement and
     * reset both to zero, so several presses between ticks add up.
     */
    protected int upCount, downCount;

    /**
     * Set by the keys and commands and cleared by whichever tick handler acts on them;
     * enterSubState and changeState also clear them, so a press cannot carry over into the next
     * screen.
     */
    protected boolean okAction, backAction;

    /**
     * textColor1 is used for unselected lines, textColor2 for the selected line, where -1 asks for
     * the pulsing colour from pulseColor.
     */
    protected int backgroundColor, textColor1, textColor2;

    private Image mainImage;

    private Image splashImage;

    private int splashFillColor;

    private Image bannerImage;

    private Image logoImage;

    private Image titleBox;

    private Image scrollArrow;

    /**
     * Build buffers filled by addLine between showMessage and finishLines; afterwards they are
     * null and the finished menu lives in lines and lineIdArray.
     */
    private Vector textLines;

    private Vector lineIds;

    /**
     * Finished menu: entry 0 is the header and the selectable entries run from index 1 to
     * lines.length - 1.
     */
    char[][] lines;

    /**
     * Parallel to lines; each entry's id is what getSelectedId returns and what replaceLine
     * searches for.
     */
    private int[] lineIdArray;

    /**
     * First selectable line shown in the scrolling window; moveSelection keeps selectedLine inside
     * the range firstLine to firstLine + visibleLines - 1.
     */
    private int firstLine;

    int selectedLine;

    private int visibleLines;

    public String title;

    /**
     * Wrapped text storage: textBuffer holds the raw characters (textLength in use) and
     * lineLengths[0 .. lineCount - 1] the length of each wrapped line, so their sum equals
     * textLength and a line's start is the sum of the lengths before it.
     */
    private char[] textBuffer;

    private int[] lineLengths;

    private int textLength;

    private int lineCount;

    /**
     * Wrapped lines per page; scrollOffset is the index of the first visible one.
     */
    private int pageSize;

    private int scrollOffset;

    private int textWidth;

    /**
     * Rows taken from the height that drawMenu may use for entries, leaving space for an extra
     * panel such as the loan status.
     */
    private int lineReserve;

    public boolean hasTitle;

    /**
     * Text panel switches: scrollable draws the scroll bar, scrollVisible chooses the background
     * mode, pageMode selects the payout layout, and fixedPanel draws a framed box behind the text.
     */
    private boolean scrollable, scrollVisible, pageMode, fixedPanel;

    /**
     * Low seven bits: 0 left-aligned at anchorX, 1 right-aligned with anchorX as the right edge, 2
     * centred on anchorX. Bit 0x80 splits each line at its last colon into a left label and a
     * right-aligned value.
     */
    public int textAlign;

    /**
     * Vertical anchoring of text blocks: 2 puts the block's middle at anchorY, 4 puts its bottom
     * there, and any other value puts its top there.
     */
    public int anchorMode;

    public int anchorX, anchorY;

    private Image sideImage;

    /**
     * Grows by 12 pixels per splash tick and controls how far the splash graphic has slid or
     * opened.
     */
    private int slideOffset;

    /**
     * Counts up and down presses in the money-transfer screen to speed up transfers while a key is
     * repeated; it drops to 0 once hintTimer expires.
     */
    private int menuCount = 1;

    /**
     * Set to 5 on each up or down press and decremented per tick, so about half a second without
     * such a key resets menuCount.
     */
    public int hintTimer = 0;

    public static Font mediumFont, titleFont;

    /**
     * True while images are still being preloaded; the tick calls preloadImages until it returns
     * false, and the loading state waits for that.
     */
    private boolean loading;

    /**
     * Queue size when the preload list was built; the progress bar compares the remaining queue
     * size against it.
     */
    private int loadTotal;

    /**
     * Images preloaded before the main menu, in this order, ahead of the game images and the slot
     * screen's images.
     */
    private String coreImageNames[] = { "lr", "scr", "titlebox", "padlock" };

    private String gameImageNames[] = { "av1", "av2", "av3", "av4", "da1", "da2", "da3", "da4", "wa1", "wa2", "wa3", "wa4", "wa5", "wa6", "ca1", "ca2",
            "ca3", "lsh", "hrd" };

    /**
     * Choice menu data set by showChoices: one label, lock flag and image per choice, with
     * choiceIndex as the current choice.
     */
    private char[][] choiceLines;

    private boolean[] unlocked;

    private Image[] choiceImages;

    private int iconX, iconY, iconAnchor, choiceIndex;

    private String[] menuItems;

    protected static int themeIndex;

    /**
     * -255 marks the banner as not yet placed; drawBanner draws only once the value is above that.
     */
    private int splashY = -255;

    /**
     * Level 0 to 2 chosen in the level list; it indexes the bet tables, the prize columns of
     * slotTable and the image names.
     */
    protected int levelIndex;

    /**
     * levelIndex * 2 plus the chosen machine (0 or 1), so 0 to 5; the image name "wa" + (slotIndex
     * + 1) picks one of six pictures.
     */
    private int slotIndex;

    /**
     * In-game sub-state, -1 while enterSubState is rebuilding; writes are made under the object's
     * lock like state.
     */
    private int subState = -1;

    /**
     * Names of images still to load; imageCache maps a name to its loaded Image so loadImage can
     * reuse it.
     */
    private Vector preloadQueue;

    private Hashtable imageCache;

    /**
     * Stored by checkLoan; the random prize in sub-state 6 only picks items whose cost does not
     * exceed it.
     */
    private int lastChoice;

    // Stat gains (3), bonus percent per level, prize for each level (-1: random item)
    private static final int slotTable[][] = {
            { 9, 6, 2, 25, 3500, 4500, 6000 }, { 10, 8, 4, 25, 7500, 8500, 10000 }, { 7, 0, 3, 25, 5000, 6000, 7500 }, { 1, 4, 3, 25, 2000, 3000, 4500 },
            { 3, 4, 5, 0, -1, -1, -1 } };

    /**
     * Labels shown in the prize list; they start as copies of baseLabels and get the level's prize
     * amount appended once a level is chosen.
     */
    private String[] displayLabels;

    private String baseLabels[], extraLabels[];

    /**
     * Entry i belongs to item i, whose count is data[17 + i] and whose name is string 318 + i.
     * itemPrices is the sale and seizure value; itemCosts bounds the random prize and is what the
     * prize draw subtracts.
     */
    private static final int itemPrices[] = { 60000, 5000, 160000, 2000, 60000, 90000, 10000, 3000, 50000, 20000, 10500, 15000, 2500, 100000,
            35000, };
    private static final int itemCosts[] = { 70000, 6000, 200000, 3000, 70000, 100000, 11000, 4000, 60000, 30000, 21000, 16000, 3500, 200000,
            46000, };

    /**
     * Indexed by levelIndex: the amounts offered in the bet menu and charged when the matching
     * answer is picked.
     */
    private final static int[] betLevels = { 50, 100, 150 };

    private final static int[] betMin = { 25, 35, 45 };

    private final static int[] betKeep = { 25, 25, 25 };

    /**
     * Loan amounts in ascending order; the loan menu offers each as a line whose id is the amount,
     * and the repayment menu builds its steps from the gaps between them.
     */
    private final static int[] loanOffers = { 1000, 5000, 10000, 50000, 100000 };

    /**
     * timeLimit is compared with drawCount * 100 on payout screens and drawCount * 50 on the exit
     * screen; payout sub-states reset it to 2000 when they end.
     */
    private int lastBetAmount, betStep, timeLimit = 2000;

    /**
     * Raw bytes of the language resource; babbleStream reads them through a ByteArrayInputStream
     * so getString can reset to the start and seek by skipping.
     */
    byte[] babbleData;

    byte languageId = 0;

    protected DataInputStream babbleStream;

    public final String[] localeCodes = { "en-GB" };

    /**
     * Strings 0 to 8, indexed as [id][languageId], available before the language resource is
     * loaded.
     */
    final String baseStrings[][] = { { "English" }, { "Game Suspended" }, { "Press A" }, { "Numeric Key" }, { "Touch Screen" }, { "Select" },
            { "Exit" }, { "Loading..." }, { "Version" }, };

    protected abstract boolean validateSpend(int level, long amount);

    protected abstract int getLimit();

    protected abstract boolean acceptKey(int keyCode);

    protected abstract void initGameData();

    protected abstract void prepareView();

    /**
     * The fonts are read right after initFonts, so it has to set them first. loadGame fills data
     * before any screen can use it, and changeState(18) sets up the splash; the tick thread itself
     * starts from the first paint.
     */
    public GameScreen(Gamelet gamelet)
    {
        screenMode = SCREENMODE_PLAY;
        this.gamelet = gamelet;

        initFonts();

        System.out.println("******************************");
        System.out.println("M FONT HEIGHT " + mediumFont.getHeight());
        System.out.println("T FONT HEIGHT " + titleFont.getHeight());

        scrollArrow = loadImage("scr");

        loadGame();
        changeState(18);
    }

    /**
     * Soft-key commands only raise flags for the tick. While the game is not in PLAY mode the
     * press is forwarded to keyPressed, which advances the suspend screen toward resuming.
     */
    public void commandAction(Command c, Displayable d)
    {
        if (c == okCommand)
        {
            okAction = true;

            if (screenMode != SCREENMODE_PLAY)
                keyPressed(Canvas.KEY_NUM1);
        }
        else if (c == backCommand)
        {
            backAction = true;

            if (screenMode != SCREENMODE_PLAY)
                keyPressed(Canvas.KEY_NUM1);
        }
    }

    /**
     * The theme index comes back from ScoreStore.loadSound and is kept for later playTone calls.
     */
    public final void setTheme(int value)
    {
        themeIndex = ScoreStore.loadSound("theme", value);
    }

    /**
     * Called on resume: ScoreStore and the subclass view are prepared again before the theme is
     * reloaded and the subclass data initialised.
     */
    public final void reloadTheme()
    {
        ScoreStore.init();
        prepareView();

        themeIndex = -1;
        setTheme(themeIndex);
        initGameData();
    }

    public final void registerListener()
    {
        setCommandListener(this);
    }

    /**
     * In PLAY mode all drawing goes through drawFrame. Otherwise the screen is blackened; SUSPEND
     * shows three base strings, and any other mode is switched to RESUME so the tick thread
     * finishes the resume.
     */
    public final void paint(Graphics g)
    {
        if (screenMode == SCREENMODE_PLAY)
        {
            drawFrame(g);
            return;
        }

        g.setColor(0x000000);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (screenMode == SCREENMODE_SUSPEND)
        {
            g.setColor(0xFFFFFF);
            g.setFont(mediumFont);
            // The three lines are stacked around the middle: 1.5 line heights above it, at it, and
            // 1.5 line heights below it.
            g.drawString(getString(1), screenWidth / 2, (screenHeight / 2) - getLineHeight() - (getLineHeight() / 2), Graphics.HCENTER
                    | Graphics.TOP);
            g.drawString(getString(2), screenWidth / 2, (screenHeight / 2), Graphics.HCENTER | Graphics.TOP);
            g.drawString(getString(3), screenWidth / 2, (screenHeight / 2) + getLineHeight() + (getLineHeight() / 2), Graphics.HCENTER
                    | Graphics.TOP);
            return;
        }

        screenMode = SCREENMODE_RESUME;
    }

    /**
     * Drawing happens under the object's lock so that changeState's placeholder state or a
     * half-set-up screen is never painted. The very first call starts the tick thread, which is
     * what sets the whole state machine running.
     */
    public final void drawFrame(Graphics g)
    {
        synchronized (this)
        {
            switch (state)
            {
            // Splash, loading and banner states: background, then mainImage centred, then the
            // state's overlay from drawTransition, except state 3, which shows only the image.
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 18:
            case 19:
            {
                fillBackground(g, false);

                if (mainImage != null)
                    g.drawImage(mainImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

                if (state != 2 && state != 3)
                {
                    drawTransition(g, state);
                }
                else if (state == 2)
                {
                    drawBanner(g);
                }

                break;
            }
            case 4:
            {
                drawMenu(g, false, true, true);
                break;
            }
            case 8:
            {
                fillBackground(g, true);

                if (bannerImage != null)
                    g.drawImage(bannerImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

                drawMenu(g, false, true, false);

                break;
            }
            // Help and about texts; the scroll arrows show when the page is not at the top or not
            // at the last full page.
            case 9:
            case 10:
            {
                drawTextPanel(g, -1, true, scrollOffset != 0, scrollOffset != lineCount - pageSize, true);
                break;
            }
            case 11:
            case 14:
            case 15:
            {
                fillBackground(g, true);

                if (bannerImage != null)
                    g.drawImage(bannerImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

                // Options and confirm menus show scroll arrows only when there is more than one
                // selectable entry.
                drawMenu(g, false, lines.length > 2, false);

                break;
            }
            case 12:
            {
                drawSubState(g);
                break;
            }
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        drawSoftKeys(g);

        // A frame has now been drawn for the current state, so keyPressed may move menu
        // selections.
        canInput = true;

        if (animatorThread == null)
        {
            animatorThread = new Thread(this);
            animatorThread.start();
        }
    }

    private void drawBanner(Graphics g)
    {
        fillBackground(g, true);

        if (splashY > -255 && bannerImage != null)
            g.drawImage(bannerImage, screenWidth / 2, splashY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Triangle wave over drawCount: (drawCount * 48) & 511 rises to 255 and is then mirrored back
     * down. For drawCount 7 that is 336, mirrored to 175. The colour keeps red at full and sets
     * green and blue to that value, so selected text pulses between red and white roughly every 11
     * ticks.
     */
    public final int pulseColor()
    {
        int r;

        if ((r = (drawCount * 48) & 511) > 255)
        {
            r = 511 - r;
        }
        return 0xFFFF0000 | r << 8 | r;
    }

    /**
     * Per-state overlay. States 5 and 19 open a strip of width 2 * slideOffset around the centre
     * with white edges; state 5 then falls into state 1's loading bar; state 6 draws the exit
     * texts; state 18 slides the side image in from the right.
     */
    private void drawTransition(Graphics g, int drawState)
    {
        int width = sideImage.getWidth();
        int x = (screenWidth - width) / 2, y = (screenHeight - 35) / 2;
        int sx = x;
        boolean slActive = false;
        int slx = x, slWidth = width;
        boolean edges = false;

        g.setFont(titleFont);

        switch (drawState)
        {
        // State 5 deliberately falls through into the loading bar of state 1; state 19 stops after
        // setting up the strip.
        case 5:
        case 19:
        {
            slActive = true;
            slx = screenWidth / 2 - slideOffset;
            slWidth = slideOffset * 2;
            edges = true;

            if (drawState == 19)
                break;
        }
        case 1:
        {
            slActive = true;

            String l;

            // The label reads "Loading..." while images are still queued and string 18 once
            // loading is done.
            if (!loading)
            {
                l = getString(18);
            }
            else
            {
                l = baseStrings[7][languageIndex];
            }

            int barWidth = titleFont.stringWidth(" " + l + " ");
            int barX = screenWidth / 2 - barWidth / 2;
            int barY = screenHeight - screenHeight / 32 - getLineHeight() - (getLineHeight() / 4);
            int barHeight = getLineHeight() + (getLineHeight() / 3);
            int red, fillWidth;

            // Fill grows as the queue empties and the colour fades from red to green. With
            // barWidth 100 and 30 of 40 images left, fillWidth is 100 - 75 = 25 and red is 191,
            // green 64.
            if (loadTotal != 0)
            {
                fillWidth = barWidth - (barWidth * preloadQueue.size()) / loadTotal;
                red = (255 * preloadQueue.size()) / loadTotal;
            }
            else
            {
                fillWidth = 0;
                red = 0;
            }

            // Draw black
            g.setColor(0xFF000000);
            // The bar is drawn as a black base, then the coloured fill, then a grey outline, in
            // that order so the outline sits on top.
            g.fillRect(barX, barY, barWidth, barHeight);

            // Draw fill
            g.setColor(0xFF000000 | (red << 16) | ((255 - red) << 8));
            g.fillRect(barX, barY, fillWidth, barHeight);

            // Draw outline
            g.setColor(0xFF7F7F7F);
            g.drawRect(barX, barY, barWidth, barHeight);

            // Label grey goes from 128 when loading is done up to 191 at the start of loading.
            int textCol = 128 + (red >> 2);
            drawCenteredText(g, screenWidth / 2, screenHeight - screenHeight / 32 - getLineHeight(), l.toCharArray(), 0xFF000000 | (textCol << 16)
                    | (textCol << 8) | textCol);

            break;
        }
        case 6:
        {
            // The exit screen reuses the text buffer: the first text is laid out centred around an
            // eighth of the height (a third on screens under 128 pixels), the buffer is reset, and
            // the second text is drawn at the mirrored position near the bottom.
            showText(null, null);
            textWidth = screenWidth;
            textAlign = 2;
            anchorMode = 2;
            anchorX = screenWidth / 2;
            if (screenHeight >= 128)
                anchorY = screenHeight / 8;
            else
                anchorY = screenHeight / 3;
            scrollable = false;

            appendText("\u00a92005 Example Games, Inc.");
            drawTextPanel(g, -1, false, false, false, false);

            resetTextBuffer();

            anchorY = screenHeight - anchorY;
            appendText("studio.example/sc_Slots");
            drawTextPanel(g, -1, false, false, false, false);

            break;
        }
        case 18:
        {
            // sx begins at the right screen edge and moves left 12 pixels per tick as slideOffset
            // grows.
            sx = screenWidth - slideOffset;
            width -= 10;
            break;
        }
        }

        // The three centred exit lines are drawn only on screens at least 128 pixels tall.
        if (drawState == 6)
        {
            if (screenHeight >= 128)
            {
                drawCenteredText(g, screenWidth / 2, (screenHeight - getLineHeight()) / 2 - getLineHeight(), getString(136).toCharArray(), 0xFFA57CB0);
                drawCenteredText(g, screenWidth / 2, (screenHeight - getLineHeight()) / 2, getString(150).toCharArray(), -1);
                drawCenteredText(g, screenWidth / 2, (screenHeight - getLineHeight()) / 2 + getLineHeight(), getString(151).toCharArray(), -1);
            }
        }
        else if (drawState != 1 && drawState != 5)
        {
            // The image's top 35-pixel band is drawn in two clips: everything right of its first
            // 40 pixels at the fixed position x, then the first 40 pixels at the sliding position
            // sx, so the left part appears to slide into place.
            g.setClip(sx + 40, y, width - 40 - (sx - x), 35);
            g.clipRect(sx + 40, y, width - 40 - (sx - x), 35);
            g.drawImage(sideImage, x, y, Graphics.TOP | Graphics.LEFT);

            g.setClip(sx, y, 40, 35);
            g.clipRect(sx, y, 40, 35);
            g.drawImage(sideImage, sx, y, Graphics.TOP | Graphics.LEFT);

            // Below the band, only the centred strip from slx with width slWidth shows the rest of
            // the image, which makes it open outward as slideOffset grows.
            if (slActive)
            {
                int h = sideImage.getHeight() - 35;

                g.setClip(slx, y + 35, slWidth, h);
                g.clipRect(slx, y + 35, slWidth, h);
                g.drawImage(sideImage, x, y, Graphics.TOP | Graphics.LEFT);

                if (edges)
                {
                    g.setColor(0xFFFFFF);

                    g.fillRect(slx, y + 35, 1, h);
                    g.fillRect(slx + (slWidth - 1), y + 35, 1, h);
                }
            }
        }
    }

    /**
     * Whatever the step computed above, splashY ends at the vertical centre and the method returns
     * 3, so the banner appears in place in a single tick.
     */
    private int slideBanner(int transitionType)
    {
        if (splashY != screenHeight / 2)
        {
            int move = (screenHeight / 2 - splashY) / 2;

            splashY += move <= 0 ? 1 : move;
        }

        splashY = screenHeight / 2;
        return 3;
    }

    /**
     * Advances the splash slide by 12 pixels and returns a new state only when a threshold is
     * reached; otherwise it returns the passed value, which callers give as STATE_NULL to stay
     * put.
     */
    private int updateSplash(int nextState)
    {
        slideOffset += 12;

        switch (state)
        {
        case 18:
        {
            // State 18 ends when the slide covers half the screen plus half the image. With a
            // screen 176 wide and an image 120 wide the threshold is 148, reached once slideOffset
            // is 144, on the twelfth tick.
            if (slideOffset + 12 >= (screenWidth / 2 + sideImage.getWidth() / 2))
                nextState = 19;
            break;
        }

        case 19:
        {
            // State 19 ends once the strip is one and a half images wide; the splash image is
            // loaded then, falling back to the banner image with its own fill colour when the
            // splash cannot be created.
            if (slideOffset + 12 >= ((sideImage.getWidth() * 3) / 2))
            {
                try
                {
                    splashImage = Image.createImage("/splash.png");
                    splashFillColor = 0x4E5E81;
                }
                catch (Exception e)
                {
                }

                if (splashImage == null)
                {
                    try
                    {
                        bannerImage = Image.createImage("/sp3.png");
                        splashFillColor = 0x754788;
                    }
                    catch (Exception e)
                    {
                    }

                    splashImage = bannerImage;
                }

                nextState = 4;
            }

            break;
        }
        }

        return nextState;
    }

    /**
     * In PLAY mode with the canvas shown, menus move right away, text screens page, and the game
     * states only count presses for the tick. Any other key press resets the action flags and
     * drives the suspend cycle.
     */
    public void keyPressed(int keyCode)
    {
        super.keyPressed(keyCode);

        if (screenMode == SCREENMODE_PLAY && isShown())
        {
            try
            {
                int gameKey;

                if ((gameKey = toGameAction(keyCode)) == Canvas.UP || gameKey == Canvas.DOWN)
                    hintTimer = 5;

                // Key code -5 and the numeric 5 key count as OK; while the subclass scene is
                // active, acceptKey decides whether the press counts.
                if (keyCode == -5 || keyCode == Canvas.KEY_NUM5)
                {
                    if (subState == 4)
                    {
                        okAction = acceptKey(keyCode);
                    }
                    else
                    {
                        okAction = true;
                    }
                }

                switch (state)
                {
                // Menu states move the selection directly, but only after the new menu has been
                // drawn once (canInput).
                case 4:
                case 8:
                case 11:
                case 14:
                case 15:
                    if (canInput)
                        moveSelection(gameKey);
                    return;

                // Text screens scroll a page at a time. With pageSize 6 and lineCount 14, Down
                // goes 0 → 6 → 8, since 12 + 6 exceeds 14 and the offset is clamped to the last
                // full page; Up from 8 goes to 2 and then 0.
                case 9:
                case 10:
                    if (gameKey == Canvas.UP)
                    {
                        scrollOffset -= pageSize;
                        if (scrollOffset < 0)
                            scrollOffset = 0;
                        return;
                    }
                    if (gameKey == Canvas.DOWN)
                    {
                        scrollOffset += pageSize;
                        // Clamps to the last full page, or to the top when the text is shorter than a
                        // page.
                        if (scrollOffset + pageSize > lineCount)
                        {
                            scrollOffset = lineCount - pageSize;
                            if (scrollOffset < 0)
                                scrollOffset = 0;
                            return;
                        }
                    }
                    return;

                // In-game menus that take direct selection move here, and the press is then also
                // counted below for handleInput.
                case 12:
                    if (isActionable())
                        moveSelection(gameKey);
                    break;
                }

                if (gameKey == Canvas.UP)
                    upCount++;
                else if (gameKey == Canvas.DOWN)
                    downCount++;

                return;
            }
            catch (Exception e)
            {
                return;
            }
        }

        okAction = backAction = false;

        // A key while the suspend message is showing advances to SUSPEND2, which paint then
        // converts to RESUME; a key in any other situation suspends.
        if (screenMode == SCREENMODE_SUSPEND && isShown())
        {
            screenMode++;
            return;
        }

        screenMode = SCREENMODE_SUSPEND;
    }

    /**
     * Selectable entries run from 1 to lines.length - 1 and wrap at both ends. The money-transfer
     * screen (sub-state 20) does not move the selection; it pins it to the last line and counts
     * the press so handleInput can move money faster.
     */
    private void moveSelection(int gameKey)
    {
        switch (gameKey)
        {
        case Canvas.UP:
            if (subState == 20)
            {
                selectedLine = lines.length - 1;
                upCount++;
                menuCount++;
                break;
            }

            if (selectedLine > 1)
            {
                selectedLine--;
            }
            else
            {
                selectedLine = lines.length - 1;
            }

            // In the language menu each entry carries its own Select and Exit labels, so the soft
            // keys are relabelled whenever the selection changes.
            if (state == 4)
                updateSoftKeys();
            break;

        case Canvas.DOWN:
            if (subState == 20)
            {
                selectedLine = lines.length - 1;
                downCount++;
                menuCount++;
                break;
            }

            if (selectedLine < lines.length - 1)
            {
                selectedLine++;
            }
            else
            {
                selectedLine = 1;
            }

            if (state == 4)
                updateSoftKeys();
            break;
        }

        // Keeps the selection inside the visible window. With visibleLines 3 and firstLine 1,
        // moving to entry 4 sets firstLine to 2; wrapping from entry 1 to the last entry sets
        // firstLine to the last index minus 2.
        if (selectedLine < firstLine)
        {
            firstLine = selectedLine;
        }

        if (selectedLine >= firstLine + visibleLines)
        {
            firstLine = selectedLine - visibleLines + 1;
        }
    }

    /**
     * Switches the top-level screen in three steps: state is set to STATE_NULL under the lock so
     * nothing draws or ticks against a half-built screen, the old state's lines, text and commands
     * are released, and after the new state is set up its value is published under the lock.
     */
    private void changeState(int nextState)
    {
        int lastState = state;

        backgroundColor = 0x754788;
        int lineHeight = getLineHeight();

        removeCommand(selectCommand);
        removeCommand(altCommand);

        synchronized (this)
        {
            state = STATE_NULL;
        }

        canInput = false;
        drawCount = 0;

        // Menu states own lines and their commands, and text states own the text buffer; both are
        // released here before the new screen allocates its own.
        switch (lastState)
        {
        case 8:
        case 11:
        case 14:
        case 15:
            clearLines();

            removeCommand(okCommand);
            removeCommand(backCommand);
            break;

        case 9:
        case 10:
            removeCommand(okCommand);
            removeCommand(backCommand);
            clearText();
            break;
        }

        System.gc();

        try
        {
            switch (nextState)
            {
            case 1:
            {
                backgroundColor = splashFillColor;
                break;
            }

            // The banner starts just above the screen and nextState becomes 3 before falling
            // through, so the value stored at the end is 3 and the setup below runs too.
            case 2:
            {
                if (bannerImage == null)
                    bannerImage = loadImage("sp3");

                splashY = -bannerImage.getHeight();
                nextState = 3;
            }

            case 3:
            {
                backgroundColor = 0x754788;
                mainImage = bannerImage;

                titleBox = loadImage("titlebox");

                okAction = backAction = false;
                break;
            }

            // lookupLanguage returns 0, which is inside the accepted range, so the language menu
            // is skipped and the splash-load state 5 follows.
            case 4:
            {
                // Look if some language info is available
                languageIndex = lookupLanguage(null);

                System.out.println("LANG S - " + languageIndex);

                if (languageIndex >= 0 && languageIndex < 32768)
                {
                    nextState = 5;
                    mainImage = splashImage;
                    backgroundColor = splashFillColor;
                    System.out.println("LANG E1 - " + languageIndex);
                }
                else
                {
                    backgroundColor = 0x754788;
                    setupMenu(nextState);
                    System.out.println("LANG E2 - " + languageIndex);
                }
                break;
            }

            case 5:
            {
                mainImage = splashImage;
                backgroundColor = splashFillColor;
                break;
            }

            case 6:
            {
                logoImage = Image.createImage("/mf0.png");
                sideImage = Image.createImage("/mf1.png");
                backgroundColor = 0x000000;
                break;
            }

            // Main menu and the two confirm menus share OK plus a blank second key; setupMenu
            // builds their entries.
            case 8:
            case 14:
            case 15:
            {
                addCommand(okCommand);
                addCommand(altCommand);

                setupMenu(nextState);
                break;
            }

            // Help text: centred on the area above the soft keys and pushed 1.3 lines down to
            // clear the title; the blank-line strings separate paragraphs because appendText
            // treats each newline as a line break.
            case 9:
            {
                addCommand(selectCommand);
                showText(getString(16), null);

                textAlign = 2;
                anchorMode = 2;
                anchorX = screenWidth / 2;
                anchorY = (screenHeight - softKeyHeight()) / 2 + (lineHeight * 130) / 100;

                appendText(getString(132));
                appendText("\n\n");

                appendText(getString(133));
                appendText("\n\n");

                appendText(getString(156));
                appendText("\n\n");

                appendText(getString(134));
                appendText("\n\n");
                appendText(getString(135));

                addCommand(backCommand);
                break;
            }

            // About text: the version comes from the MIDlet-Version application property.
            case 10:
            {
                addCommand(selectCommand);
                addCommand(backCommand);

                showText(getString(17), null);

                textAlign = 2;
                anchorMode = 2;
                anchorX = screenWidth / 2;
                anchorY = (screenHeight - softKeyHeight()) / 2 + (lineHeight * 130) / 100;

                appendText("\u00a92005 Example Games, Inc.");
                appendText("\n\n");
                appendText("Produced by Example Games");
                appendText("\n\n");
                appendText("Slots\n");
                appendText(getString(8) + " " + gamelet.getAppProperty("MIDlet-Version"));

                appendText("\n\n");
                appendText("Credits\n\nLead Programmer\nAlex Sample\n\nDesign\nJordan Sample\n\nGraphics\nCasey Sample");
                appendText("\n\n");
                appendText(getString(135));

                break;
            }

            case 11:
            {
                addCommand(okCommand);
                addCommand(backCommand);
                setupMenu(nextState);
                break;
            }

            // Entering the game picks its first sub-state: character choice when no character
            // exists, level choice otherwise.
            case 12:
            {
                chooseIntro(lastState);
                break;
            }

            // Starting state: loading flags cleared, both splash images created, and a black
            // background.
            case 18:
            {
                loading = false;
                loadTotal = 0;

                mainImage = Image.createImage("/mf0.png");
                sideImage = Image.createImage("/mf1.png");
                bannerImage = null;
                slideOffset = 0;
                backgroundColor = 0x000000;
                break;
            }

            case 19:
            {
                slideOffset = 0;
                backgroundColor = 0x000000;
                break;
            }
            }
        }
        catch (Exception e)
        {
        }

        synchronized (this)
        {
            state = nextState;
        }
    }

    /**
     * Tick loop. Each pass aims for waitTime ms (100 by default) measured from its own start, so
     * time spent working is subtracted from the sleep. When not in PLAY mode it only repaints and
     * finishes a resume; in PLAY mode it runs one step of the current state, repaints, spends a
     * slice on preloading and then applies any transition.
     */
    public final void run()
    {
        while (state != STATE_EXIT)
        {
            long startTime = System.currentTimeMillis();

            int waitTime = 100;
            int nextState = STATE_NULL;

            if (screenMode != SCREENMODE_PLAY)
            {
                // Sound is stopped while suspended only in the menu and game states (8 and above);
                // the splash and loading states have not started the theme.
                if (state >= 8)
                    ScoreStore.stop();

                repaint();
                serviceRepaints();

                if (screenMode == SCREENMODE_RESUME)
                {
                    reloadTheme();

                    if (state >= 8)
                    {
                        lastActivityTime = System.currentTimeMillis();

                        // The idle timer restarts the theme one second after resuming, except
                        // inside the subclass scene when canResume says it cannot continue.
                        if (state == 12 && !canResume())
                            lastActivityTime = 0;
                    }

                    screenMode = SCREENMODE_PLAY;
                }
            }
            else
            {
                if (lastActivityTime != 0 && System.currentTimeMillis() - lastActivityTime > 1000)
                {
                    playTone(themeIndex, -1);
                    lastActivityTime = 0;
                }

                // hintTimer counts down from 5 after each up or down press; reaching 0 clears
                // menuCount, so the transfer speed-up ends once the key is released.
                hintTimer--;

                if (hintTimer < 0)
                {
                    hintTimer = 0;
                    menuCount = 0;
                }

                synchronized (this)
                {
                    drawCount++;

                    switch (state)
                    {
                    // State 1 waits while loading is true, with the progress bar drawn meanwhile;
                    // once preloadImages has emptied the queue it loads the language strings,
                    // builds the prize labels from strings 63 to 67 and 69 to 74, recreates the
                    // commands and moves on with no wait.
                    case 1:
                    {
                        if (!loading)
                        {
                            System.out.println("LOAD LANG FILE IN");
                            loadLanguage("/language", null, languageIndex);
                            System.out.println("LOAD LANG FILE OUT");

                            displayLabels = new String[5];
                            baseLabels = new String[5];

                            for (int i = 0; i < 5; i++)
                            {
                                displayLabels[i] = baseLabels[i] = getString(63 + i);
                            }

                            extraLabels = new String[6];

                            for (int i = 0; i < 6; i++)
                                extraLabels[i] = getString(69 + i);

                            setShowLabels(false);

                            okCommand = new Command("Ok", Command.OK, 1);
                            backCommand = new Command("Back", Command.SCREEN, 2);
                            notOkCommand = new Command("NotOk", Command.OK, 1);

                            nextState = 2;
                            waitTime = 0;
                            setTheme(-1);

                            initGameData();

                            okAction = backAction = false;
                        }

                        break;
                    }
                    case 2:
                    {
                        nextState = slideBanner(0);
                        waitTime = 0;
                        loading = true;
                        break;
                    }
                    // From state 3 the main menu follows on the next tick with no wait; loading is
                    // set again, and preloadImages turns it off because the queue is already
                    // empty.
                    case 3:
                    {
                        nextState = 8;
                        waitTime = 0;
                        loading = true;
                        break;
                    }

                    // Menu states read the selection and action flags in handleMenuSelect, which
                    // returns the next state or STATE_NULL.
                    case 4:
                    case 8:
                    case 11:
                    case 14:
                    case 15:
                    {
                        nextState = handleMenuSelect(0);
                        break;
                    }

                    case 5:
                    {
                        System.out.println("STATE_SPLASH_LOAD - " + languageIndex);
                        nextState = 1;
                        loading = true;
                        break;
                    }

                    // The exit screen stays for timeLimit / 50 ticks, 40 with the default 2000;
                    // the last pass then waits 3000 ms before the loop sees STATE_EXIT.
                    case 6:
                    {
                        mainImage = logoImage;

                        if ((drawCount * 50) >= timeLimit)
                        {
                            nextState = STATE_EXIT;
                            waitTime = 3000;

                            System.out.println("EXIT");
                        }
                        break;
                    }

                    case 9:
                    case 10:
                    {
                        if (backAction)
                        {
                            backAction = false;
                            nextState = 8;
                        }

                        break;
                    }

                    case 12:
                    {
                        nextState = handleInput(0);

                        break;
                    }

                    case 18:
                    case 19:
                    {
                        nextState = updateSplash(0);
                        waitTime = 100;

                        break;
                    }
                    }
                }

                // serviceRepaints makes the frame for this tick finish before preloading or a
                // state change starts.
                repaint();
                serviceRepaints();

                // Each tick spends up to about 16 ms loading queued images; loading turns false
                // when the queue is empty.
                if (loading)
                    loading = preloadImages();

                if (nextState != STATE_NULL)
                {
                    changeState(nextState);
                }

                System.gc();

                // If the canvas is no longer on screen, the game is suspended even when hideNotify
                // was not called.
                if (!isShown())
                    hideNotify();
            }

            int elapsed;

            // Sleeps only for what is left of the tick; a pass that took 30 ms of a 100 ms tick
            // sleeps 70 ms, and one that overran does not sleep.
            if ((elapsed = (int) (System.currentTimeMillis() - startTime)) < waitTime)
            {
                try
                {
                    Thread.sleep(waitTime - elapsed);
                }
                catch (Exception e)
                {
                }
            }
        }

        // The loop has ended: the subclass is paused, the thread reference cleared and sound
        // stopped before the MIDlet is destroyed.
        setPaused(true);

        animatorThread = null;
        ScoreStore.stop();
        if (state == STATE_EXIT)
        {
            logoImage = null;
            gamelet.destroyApp(true);
            gamelet.notifyDestroyed();
        }
    }

    /**
     * Called by the platform when the canvas is hidden, and by run when it finds the canvas not
     * shown; sound is stopped in the menu and game states.
     */
    public final void hideNotify()
    {
        screenMode = SCREENMODE_SUSPEND;

        if (state >= 8)
            ScoreStore.stop();
    }

    public final void showNotify()
    {
    }

    /**
     * Frames the content rectangle (x, y, width, height) with padding: fillArea is given a
     * rectangle 4 pixels up and left and 18 pixels larger, then a black border reaching 9 pixels
     * out, a dark fill reaching 5 pixels out and a lighter outline on it. With x 20 and width 100,
     * the black border spans 11 to 129.
     */
    public final void drawPanel(Graphics g, int x, int y, int width, int height, boolean showTopArrow, boolean showBottomArrow)
    {
        fillArea(g, x - 4, y - 4, width + 18, height + 18);

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFF000000);

        g.fillRect(x - 5 - 4, y - 5 - 4, width + (5 + 5) + (4 + 4), height + (5 + 5) + (4 + 4));

        g.setColor(0xFF202035);

        g.fillRect(x - 1 - 4, y - 1 - 4, width + (1 + 1) + (4 + 4), height + (1 + 1) + (4 + 4));

        g.setColor(0xFF303045);

        g.drawRect(x - 1 - 4, y - 1 - 4, width + (1 + 1) + (4 + 4), height + (1 + 1) + (4 + 4));

        // One arrow image serves for both arrows: above the panel only its upper half shows
        // (clipped to the half-height above y), and below the panel only its lower half (the image
        // starts half a height above the bottom and is clipped to the area below it).
        if (showTopArrow)
        {
            g.setClip(0, y - scrollArrow.getHeight() / 2, screenWidth, scrollArrow.getHeight() / 2);
            g.drawImage(scrollArrow, x + width / 2, y - scrollArrow.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        }
        if (showBottomArrow)
        {
            g.setClip(0, y + height, screenWidth, scrollArrow.getHeight() / 2);
            g.drawImage(scrollArrow, x + width / 2, y + height - scrollArrow.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Fills only when backgroundColor is not negative, so a colour value with the top bit set,
     * such as -1, leaves the background undrawn.
     */
    private void fillBackground(Graphics g, boolean arg1)
    {
        if (backgroundColor >= 0)
        {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Starts building a menu: the title becomes entry 0 with id -1, textWidth restarts at 0 so the
     * widest line sets it, and the layout defaults to centred on the screen centre. addLine calls
     * and finishLines must follow before the menu is drawn.
     */
    public final void showMessage(String title, Image image, int color1, int color2)
    {
        textLines = new Vector();
        lineIds = new Vector();

        addLine(title, -1);

        mainImage = image;

        if (mainImage == null)
            backgroundColor = 0x754788;

        textColor1 = color1;
        textColor2 = color2;

        textWidth = 0;
        textAlign = 2;
        anchorMode = 2;
        anchorX = screenWidth / 2;
        anchorY = screenHeight / 2;

        hasTitle = (title != null);
        lineReserve = 0;
    }

    /**
     * Widens textWidth to fit the new line; the id may repeat, but replaceLine and getSelectedId
     * use whichever entry is found or selected.
     */
    public final void addLine(String text, int id)
    {
        int w;

        if ((w = mediumFont.stringWidth(text)) > textWidth)
            textWidth = w;

        textLines.addElement(text.toCharArray());
        lineIds.addElement(new Integer(id));
    }

    /**
     * Turns the build vectors into the lines and lineIdArray arrays and selects entry 1, the first
     * entry after the header; it must come after every addLine for this menu.
     */
    public final void finishLines()
    {
        lines = new char[textLines.size()][];
        textLines.copyInto(lines);
        textLines = null;

        lineIdArray = new int[lines.length];

        for (int i = 0; i < lineIdArray.length; i++)
        {
            Integer id = (Integer) lineIds.elementAt(i);
            lineIdArray[i] = id.intValue();
        }

        lineIds = null;
        firstLine = 1;
        selectedLine = 1;
    }

    public final void setHeaderText(String str)
    {
        int w;

        if ((w = mediumFont.stringWidth(str)) > textWidth)
            textWidth = w;

        lines[0] = str.toCharArray();
    }

    /**
     * Finds the first entry with the given id and replaces its text, widening textWidth if needed;
     * an unknown id changes nothing.
     */
    public final void replaceLine(String str, int id)
    {
        int line = -1;

        for (int i = 0; i < lineIdArray.length && line < 0; i++)
            if (lineIdArray[i] == id)
                line = i;

        if (line >= 0)
        {
            int w;

            if ((w = mediumFont.stringWidth(str)) > textWidth)
                textWidth = w;

            lines[line] = str.toCharArray();
        }
    }

    /**
     * Returns Short.MIN_VALUE when the menu has only its header or the selection is past the end,
     * so callers' id switches match nothing.
     */
    public final int getSelectedId()
    {
        if (lines.length >= 2 && selectedLine <= lines.length - 1)
        {
            return lineIdArray[selectedLine];
        }
        return Short.MIN_VALUE;
    }

    public final void clearLines()
    {
        lines = null;
        lineIdArray = null;
        choiceImages = null;
    }

    /**
     * Draws the title centred near the top, 3 pixels down with the text 6 pixels lower, on a black
     * fill inside the title-box area (or a full-width band one line plus 12 pixels high when there
     * is no title-box image), then draws the box image over it. useTitle selects the title field
     * rather than entry 0 of lines.
     */
    public final void drawHeader(Graphics g, boolean useTitle)
    {
        if (hasTitle)
        {
            g.setFont(titleFont);
            g.setColor(0xFF000000);

            if (titleBox != null)
            {
                g.setClip((screenWidth / 2) - (titleBox.getWidth() / 2), 3, titleBox.getWidth(), titleBox.getHeight());
                g.fillRect((screenWidth / 2) - (titleBox.getWidth() / 2), 3, titleBox.getWidth(), titleBox.getHeight());
            }
            else
                g.fillRect(0, 3, screenWidth, getLineHeight() + 12);

            g.setColor(0xFF93C4);

            if (useTitle)
                drawCenteredText(g, screenWidth / 2, 3 + 6, title.toCharArray(), 0xFF93C4);
            else
                drawCenteredText(g, screenWidth / 2, 3 + 6, lines[0], 0xFF93C4);

            if (titleBox != null)
                g.drawImage(titleBox, screenWidth / 2, 3, Graphics.HCENTER | Graphics.TOP);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(mediumFont);
    }

    /**
     * Draws the current menu and returns the y just past it plus one line height. Horizontal
     * position follows textAlign and is kept on screen unless the split mode (0x80) is on; with
     * drawOneLine only the selected entry is shown in a panel near the bottom.
     */
    public final int drawMenu(Graphics g, boolean drawOneLine, boolean showArrows, boolean showBackground)
    {
        if (lines == null)
            return 0;

        int y = 0;
        int lineHeight = getLineHeight();

        try
        {
            int x;

            switch (textAlign & 0x7F)
            {
            case 1:
                x = anchorX - textWidth;
                break;
            case 2:
                x = anchorX - textWidth / 2;
                break;
            default:
                x = anchorX;
                break;
            }

            if ((textAlign & 0x80) != 128)
            {
                if (x < 0)
                    x = 0;
                else if (x + textWidth > screenWidth)
                    x = screenWidth - textWidth;
            }

            if (drawOneLine)
            {
                switch (anchorMode)
                {
                case 2:
                    y = anchorY - (lineHeight / 2);
                    break;

                case 4:
                    y = anchorY - lineHeight;
                    break;

                default:
                    y = anchorY;
                    break;
                }

                // The single-line panel sits a line and a half above the bottom edge, whatever y
                // the anchor switch above computed.
                drawPanel(g, (screenWidth / 2) - (textWidth / 2), screenHeight - lineHeight - lineHeight / 2, textWidth, lineHeight, showArrows,
                        showArrows);

                // Only draw the selected line
                drawCenteredText(g, screenWidth / 2, screenHeight - lineHeight - lineHeight / 2, lines[selectedLine],
                        textColor2 == -1 ? pulseColor() : textColor2);
            }
            else
            {
                if (showBackground)
                    fillBackground(g, !tiled);

                if (mainImage != null)
                {
                    // drawImageAligned fills an area offset 4 pixels from the image's position
                    // before the image is drawn over it.
                    drawImageAligned(g, mainImage, iconX, iconY, iconAnchor);

                    g.drawImage(mainImage, iconX, iconY, iconAnchor);
                }

                int borderAvailable;

                // Rows of entries that fit above the soft keys, minus one. Above 6, part of the
                // excess is given back: 12 rows becomes 12 - 3 = 9. lineReserve then takes more,
                // but at least one row stays.
                borderAvailable = (screenHeight - softKeyHeight()) / lineHeight - 1;

                visibleLines = lines.length - 1;

                if (borderAvailable > 6)
                    borderAvailable -= (borderAvailable - 5) / 2;

                if (lineReserve > 0)
                    if ((borderAvailable -= lineReserve) < 1)
                        borderAvailable = 1;

                drawHeader(g, false);

                // A menu with only its header draws no entry panel, only the header.
                if (visibleLines > 0)
                {
                    if (visibleLines > borderAvailable)
                        visibleLines = borderAvailable;

                    int h = visibleLines * lineHeight;

                    switch (anchorMode)
                    {
                    case 2:
                        y = anchorY - h / 2;
                        break;

                    case 4:
                        y = anchorY - h;
                        break;

                    default:
                        y = anchorY;
                        break;
                    }

                    drawPanel(g, x, y, textWidth, h, lines.length > 2 ? showArrows : false, lines.length > 2 ? showArrows : false);

                    // Entries draw from firstLine for visibleLines rows; moveSelection keeps the
                    // selected entry inside this range.
                    for (int i = firstLine; i < firstLine + visibleLines; i++)
                    {
                        int color = (i == selectedLine ? (textColor2 == -1 ? pulseColor() : textColor2) : textColor1);

                        if ((textAlign & 0x80) == 128)
                        {
                            int colon;

                            // Finds the last colon, stopping at index 1; without a colon the label
                            // part is empty and the whole entry goes to the right column. For
                            // "Bank:$500" the colon is at 4, so "Bank" goes left and "$500" right
                            // in white (-1).
                            for (colon = lines[i].length - 1; colon > 0; colon--)
                                if (lines[i][colon] == ':')
                                    break;

                            drawText(g, x, y, lines[i], 0, colon, color, Graphics.TOP | Graphics.LEFT);
                            drawText(g, anchorX + (textWidth / 2), y, lines[i], colon + 1, lines[i].length - colon - 1, -1, Graphics.TOP
                                    | Graphics.RIGHT);
                        }
                        else
                        {
                            drawText(g, x + (textWidth / 2), y, lines[i], 0, lines[i].length, color, Graphics.HCENTER | Graphics.TOP);
                        }

                        y += lineHeight;
                    }
                }
            }
        }
        catch (Exception e)
        {
        }

        return y + lineHeight;
    }

    /**
     * Empties the wrapped text and sets pageSize from the free height: screen height minus soft
     * keys, 1.3 lines for the title and 1.5 lines of bottom margin, minus 1, in lines, minus one
     * more. For a 208-pixel screen and 20 pixels of soft keys that is (208 - 20 - 19 - 22 - 1) /
     * 15 - 1 = 8.
     */
    private void resetTextBuffer()
    {
        int lineHeight = getLineHeight();

        textBuffer = new char[256];
        lineLengths = new int[16];

        pageSize = (screenHeight - softKeyHeight() - (lineHeight * 130) / 100 - (lineHeight * 150) / 100 - 1) / getLineHeight() - 1;

        scrollOffset = 0;
        lineCount = 0;
        textLength = 0;
    }

    /**
     * Default text layout: left-aligned 10 pixels in, starting three lines down, scrollable, with
     * its picture centred. textWidth is the screen width minus 31, so 145 on a 176-pixel screen.
     */
    public final void showText(String title, Image image)
    {
        resetTextBuffer();

        this.title = title;
        mainImage = image;
        scrollVisible = true;

        scrollable = true;
        pageMode = false;
        fixedPanel = false;

        textAlign = 0;

        anchorX = 10;
        anchorMode = 3;
        anchorY = getLineHeight() * 3;

        setIconPos(screenWidth / 2, screenHeight / 2 - getLineHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

        textWidth = screenWidth - anchorX * 3 - 1;

        hasTitle = title != null;
    }

    public final void clearText()
    {
        textBuffer = null;
        title = null;
        lineLengths = null;
        mainImage = null;
    }

    /**
     * Appends text and wraps it into lines of at most textWidth pixels. The last existing line is
     * taken back and wrapped again with the new text, so appending "ab" and then "cd" gives one
     * line "abcd", not two.
     */
    public final void appendText(String str)
    {
        char[] chars = str.toCharArray();
        int len = chars.length;
        int offset = textLength;

        if (lineCount > 0)
        {
            // If line was not finished previously, add it again ...
            offset -= lineLengths[--lineCount];
        }

        // The buffer grows by the larger of the new text's length and 256 characters, keeping the
        // characters already stored.
        if (textLength + len > textBuffer.length)
        {
            char[] tmpc = new char[textBuffer.length + (len > 256 ? len : 256)];
            System.arraycopy(textBuffer, 0, tmpc, 0, textLength);
            textBuffer = tmpc;
        }

        System.arraycopy(chars, 0, textBuffer, textLength, len);
        textLength += len;

        // Now build lines
        for (int i = offset; i < textLength; i = offset)
        {
            i = offset;
            int width = 0;
            int lastSpace = 0;
            boolean done = false;

            // Adds character widths until the line is full, a newline is reached or the text ends;
            // a newline stops the loop with i still on it, and the last space seen is remembered
            // as a break point.
            while (!done && width < textWidth && i < textLength)
            {
                char c;
                if ((c = textBuffer[i]) == ' ')
                    lastSpace = i;
                if (c == '\n')
                {
                    done = true;
                    continue;
                }

                width += mediumFont.charWidth(c);
                i++;
            }

            // A line that overflows, or is exactly full with more text after it, breaks at the last
            // space seen; a text that ends exactly at textWidth fits. A single word wider than the
            // line is cut one character before the overflow. lastSpace 0 also counts as "no
            // space", so a space at buffer index 0 is never used as a break.
            if (width > textWidth || (width == textWidth && i < textLength))
                if (lastSpace != 0)
                    i = lastSpace;
                else
                    i--;

            // After a break, following spaces and control characters are consumed into this line,
            // up to and including one newline, so the next line starts at visible text. For "hello
            // world" broken at the space, the first line holds "hello " and the next starts at
            // "w".
            for (; !done && i < textLength; i++)
            {
                if (textBuffer[i] > ' ')
                {
                    break;
                }
                done = textBuffer[i] == '\n';
            }

            // A newline found while measuring is still under i; this step moves past it so it is
            // counted in the line's length.
            if (done)
                i++;

            // lineLengths grows 16 entries at a time.
            if (lineCount == lineLengths.length)
            {
                int tmpi[] = new int[lineCount + 16];
                System.arraycopy(lineLengths, 0, tmpi, 0, lineCount);
                lineLengths = tmpi;
            }

            lineLengths[lineCount] = (i - offset);
            lineCount++;
            offset = i;
        }
    }

    /**
     * Computes the top-left corner of an image placed at (x, y) with the given anchor, shifted 4
     * pixels right and down, and hands that area to fillArea. The sizes come from mainImage, and
     * nothing is done when mainImage is null.
     */
    public final void drawImageAligned(Graphics g, Image image, int x, int y, int anchor)
    {
        if (mainImage != null)
        {
            int width = mainImage.getWidth();
            int height = mainImage.getHeight();

            x += 4;
            y += 4;

            if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            {
                x -= width / 2;
            }
            else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            {
                x -= width;
            }

            if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            {
                y -= height / 2;
            }
            else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            {
                y -= height;
            }

            fillArea(g, x, y, width, height);
        }
    }

    /**
     * Draws the wrapped text from scrollOffset for up to pageSize lines, together with the
     * screen's picture, header, optional frame or arrow, and scroll bar. Each line's start is
     * found by adding up the lengths of all earlier lines, including those scrolled past.
     */
    private void drawTextPanel(Graphics g, int textColor, boolean fixedPanel, boolean drawTopArrow, boolean drawBottomArrow, boolean clearBackground)
    {
        int offset = 0;
        // endLine is the index of the last visible line. With scrollOffset 2, pageSize 6 and
        // lineCount 5 it is 4, so h below covers 3 lines.
        int endLine = scrollOffset + pageSize;
        if (endLine > lineCount)
            endLine = lineCount;
        endLine--;

        int x = 0;
        switch (textAlign & 0x7F)
        {
        case 1:
            x = anchorX - textWidth;
            break;

        case 2:
            x = anchorX - textWidth / 2;
            break;

        default:
            x = anchorX;
            break;
        }

        if (clearBackground)
            fillBackground(g, scrollVisible && !tiled);

        if (mainImage != null)
        {
            int width = mainImage.getWidth();

            // The level intro (sub-state 2) puts a framed square as wide as the picture behind it;
            // other screens get the offset fill from drawImageAligned.
            if (subState == 2)
            {
                // Framed square behind the level picture
                drawPanel(g, iconX - width / 2, iconY - width / 2, width, width, false, false);
            }
            else
            {
                drawImageAligned(g, mainImage, iconX, iconY, iconAnchor);
            }

            g.drawImage(mainImage, iconX, iconY, iconAnchor);
        }

        if (mainImage != null && scrollVisible && tiled)
        {
            paintBackground(g);
        }

        int lineHeight = getLineHeight();

        int y = 0;

        int h = (endLine - scrollOffset + 1) * lineHeight;
        switch (anchorMode)
        {
        case 2:
            y = anchorY - h / 2;
            break;

        case 4:
            y = anchorY - h;
            break;

        default:
            y = anchorY;
            break;
        }

        drawHeader(g, true);

        // Payout texts (pageMode) either sit in a frame or, without one, get a band filled behind
        // them and a bottom arrow one line below the text when more text follows.
        if (pageMode)
        {
            if (fixedPanel)
            {
                drawPanel(g, x, y, textWidth, h, false, false);
            }
            else
            {
                if (drawBottomArrow)
                {
                    g.setClip(0, y + (h + lineHeight), screenWidth, scrollArrow.getHeight() / 2);
                    g.drawImage(scrollArrow, x + textWidth / 2, y + (h + lineHeight) - scrollArrow.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                }
                fillArea(g, 0, y - lineHeight / 2, screenWidth, h + lineHeight);
            }
        }
        else
        {
            if (fixedPanel)
            {
                drawPanel(g, x, y, textWidth, h, drawTopArrow, drawBottomArrow);
            }
        }

        if (scrollable)
        {
            // Scroll bar to the right of the text
            int scrollBarWidth = screenWidth / 32;
            int barHeight;
            int barTop;
            // Thumb size is proportional to the visible share and its top to the offset. With h
            // 90, pageSize 6 and lineCount 18, the thumb is 30 pixels tall and starts 30 pixels
            // down at scrollOffset 6. It is at least 8 pixels, and it fills the track when all
            // text fits.
            if (lineCount <= pageSize)
            {
                barHeight = h;
                barTop = 0;
            }
            else
            {
                barHeight = (h * pageSize) / lineCount;
                if (barHeight < 8)
                    barHeight = 8;
                barTop = (scrollOffset * h) / lineCount;
            }

            // The thumb is shortened by 2 and moved down 1 to keep it off the track's border.
            barHeight -= 2;
            barTop += 1; // Give it a bit of a space from the border

            g.setClip(x + textWidth, y + 1, scrollBarWidth, h);
            g.setColor(0x444488);
            g.fillRect(x + textWidth, y + 1, scrollBarWidth, h);
            g.setColor(0x8888FF);
            g.fillRect(x + textWidth, y + barTop + 1, scrollBarWidth, barHeight);

            g.setClip(0, 0, screenWidth, screenHeight);
        }

        // offset walks through every line from the start so that each visible line's first
        // character is known.
        for (int i = 0; i <= endLine; i++)
        {
            if (i >= scrollOffset)
            {
                int l = lineLengths[i];

                // Trailing spaces and the newline kept at the end of a wrapped line are not drawn.
                while (l > 0)
                {
                    if (textBuffer[offset + l - 1] > ' ')
                    {
                        break;
                    }

                    l--;
                }

                if ((textAlign & 0x7F) == 0)
                    drawText(g, anchorX, y, textBuffer, offset, l, textColor, Graphics.TOP | Graphics.LEFT);
                else if ((textAlign & 0x7F) == 2)
                {
                    // Split layout inside the text: i1 is the position just after the last colon,
                    // the label is drawn left and the value right in white. For "Rank:Ace" i1 is
                    // 5, so "Rank" goes left and "Ace" right.
                    if ((textAlign & 0x80) == 128)
                    {
                        int i1;
                        for (i1 = l; i1 > 0; i1--)
                            if (textBuffer[offset + i1 - 1] == ':')
                                break;

                        drawText(g, anchorX - (textWidth / 2), y, textBuffer, offset, i1 - 1, textColor, Graphics.TOP | Graphics.LEFT);
                        drawText(g, anchorX + (textWidth / 2), y, textBuffer, offset + i1, l - i1, -1, Graphics.TOP | Graphics.RIGHT);
                    }
                    else
                        drawText(g, anchorX, y, textBuffer, offset, l, textColor, Graphics.HCENTER | Graphics.TOP);
                }
                else
                {
                    // Right-aligned and other codes draw the line centred in the textWidth box
                    // starting at x.
                    String s = "";
                    for (int i1 = offset; i1 < offset + l; i1++)
                        s += textBuffer[i1];

                    drawCenteredText(g, x + textWidth / 2, y, s.toCharArray(), textColor);
                }

                y += lineHeight;
            }

            offset += lineLengths[i];
        }
    }

    /**
     * A fixed 15-pixel row used by all layout maths, whatever the fonts' own heights are.
     */
    public final int getLineHeight()
    {
        return 15;
    }

    /**
     * Draws length characters from start of the buffer with the medium font, one pixel higher than
     * y, and returns their width. Colour -1 draws white because setColor uses only the low 24
     * bits.
     */
    public final int drawText(Graphics g, int x, int y, char[] buffer, int start, int length, int color, int anchor)
    {
        int w = 0;

        String s = "";
        for (int i = start; i < start + length; i++)
            s += buffer[i];

        w = mediumFont.stringWidth(s);

        g.setFont(mediumFont);

        if (g != null)
        {
            g.setColor(color);
            g.drawString(s, x, y - 1, anchor);
        }

        return w;
    }

    public final void drawCenteredText(Graphics g, int x, int y, char[] str, int color)
    {
        drawText(g, x, y, str, 0, str.length, color, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Builds the queue once, from the core, game and slot-screen image names, and records its size
     * for the progress bar; every call then loads for up to 16 ms and returns true while images
     * remain.
     */
    private boolean preloadImages()
    {
        if (preloadQueue == null)
        {
            preloadQueue = new Vector();

            for (int i = 0; i < coreImageNames.length; i++)
                preloadQueue.addElement(coreImageNames[i]);

            for (int i = 0; i < gameImageNames.length; i++)
                preloadQueue.addElement(gameImageNames[i]);

            String images[] = SlotMachineScreen.imageNames;

            for (int i = 0; i < images.length; i++)
                preloadQueue.addElement(images[i]);

            loadTotal = preloadQueue.size();
        }

        return loadNextImage(16);
    }

    /**
     * Loads queued images into the cache until the queue is empty or the time budget has passed.
     * The time is checked after each image, so every call loads at least one, and a limit of 0 or
     * less loads everything. An image that fails to load is logged and dropped from the queue
     * without a cache entry.
     */
    private boolean loadNextImage(int limit)
    {
        if (imageCache == null)
            imageCache = new Hashtable();

        long endTime = System.currentTimeMillis() + limit;
        String name;
        Image image;

        while (!preloadQueue.isEmpty())
        {
            name = (String) preloadQueue.firstElement();
            image = null;

            try
            {
                image = Image.createImage("/" + name + ".png");
            }
            catch (Exception e)
            {
                System.out.println("ERROR loading : /" + name + ".png");
            }
            if (image != null)
                imageCache.put(name, image);

            preloadQueue.removeElementAt(0);

            if (limit > 0)
                if (System.currentTimeMillis() > endTime)
                    break;
        }

        return preloadQueue.isEmpty() ? false : true;
    }

    /**
     * Returns the cached image when preloaded, otherwise loads it from "/name.png" without
     * caching; any failure gives null, so callers must allow for a missing image.
     */
    public final Image loadImage(String name)
    {
        Image image = null;

        if (imageCache == null)
        {
            imageCache = new Hashtable();
        }

        if (imageCache.containsKey(name))
        {
            image = (Image) imageCache.get(name);
        }
        else
        {
            try
            {
                image = loadImageFile(name);
            }
            catch (Exception e)
            {
            }
        }

        return image;
    }

    private Image loadImageFile(String name)
    {
        Image image = null;

        // Throws for names shorter than two characters
        name.substring(0, 2);

        // Names that are empty or start with a space are not loaded and give null.
        if (!name.startsWith(" ") && name.length() != 0)
        {
            try
            {
                image = Image.createImage("/" + name + ".png");
            }
            catch (Exception e)
            {
                System.out.println("ERROR LOADIMAGE - /" + name + ".png");
            }
        }

        System.gc();

        return image;
    }

    /**
     * True for character indexes below 2, including -1 for no character; getRankName uses it to
     * choose between the two top-rank titles.
     */
    private final boolean isLowCharacter(long character)
    {
        if (character < 2)
            return true;
        return false;
    }

    protected final String getSlotLabel()
    {
        if (slotIndex % 2 == 0)
            return getString(92);
        return getString(93);
    }

    /**
     * Rank is the lowest of each stat's total divided by 10 and the total money (bank plus chips)
     * divided by 100000, capped at 9. Stats 45, 62 and 38 with 250000 in money give min(4, 6, 3,
     * 2) = 2.
     */
    private int getRank()
    {
        int rank = Math.min((int) (data[8][0] + data[8][1]) / 10, (int) (data[9][0] + data[9][1]) / 10);
        rank = Math.min(rank, (int) (data[10][0] + data[10][1]) / 10);
        rank = Math.min(rank, (int) ((data[1][0] + data[1][1] + data[2][0]) / 100000L));
        return Math.min(rank, 9);
    }

    /**
     * Ranks 0 to 8 map to strings 107 to 115; rank 9 uses string 116 for characters 0 and 1 and
     * string 117 for the others.
     */
    private String getRankName()
    {
        String[] names = { getString(107), getString(108), getString(109), getString(110), getString(111), getString(112), getString(113),
                getString(114), getString(115), isLowCharacter(data[0][0]) ? getString(116) : getString(117) };
        return names[getRank()];
    }

    /**
     * Formats a sum as dollars with commas every three digits; on screens narrower than 176
     * pixels, sums of a thousand or more are shortened to K or M with one decimal. 1234567 becomes
     * "$1,234,567" on a wide screen and "$1.2M" on a narrow one; 5000 on a narrow screen becomes
     * "$5K", the zero decimal being left out. Zero and negative sums print "$0".
     */
    public final String formatMoney(long value)
    {
        String s = null;
        boolean thousands = false;
        boolean millions = false;
        long fraction = 0;

        // Small screens show K / M with one decimal
        if (screenWidth < 176)
        {
            if (value >= 1000000L)
            {
                millions = true;
                fraction = 10L * (value % 1000000L) / 1000000L;
                value /= 1000000L;
            }
            else if (value >= 1000L)
            {
                thousands = true;
                fraction = 10L * (value % 1000L) / 1000L;
                value /= 1000L;
            }
        }

        if (value > 0)
        {
            int digits = 0;
            // Builds the number from its last digit; a comma goes in front of each completed group
            // of three before the next digit is added.
            for (; value > 0; value /= 10L)
            {
                if (s == null)
                    s = "";
                else if (digits % 3 == 0)
                    s = "," + s;

                s = (char) ('0' + value % 10L) + s;
                digits++;
            }
        }
        else
        {
            s = "0";
        }

        String result = "$" + s;

        if (thousands || millions)
        {
            if (fraction > 0)
                result = result + '.' + (char) ('0' + fraction);

            if (thousands)
                result += "K";

            if (millions)
                result += "M";
        }

        return result;
    }

    /**
     * Called once per game round: while a loan is open it uses up one spin and adds interest of
     * loan * (10 + 10 * level) / 7000, so a 10000 loan gains 14 at level 0 and 42 at level 2. It
     * returns a sub-state code: 24 (collection) when the spins have run out, 5 when lastChoice
     * reaches getLimit, 25 (warning) at exactly 20 spins left, and nextState otherwise, checked in
     * that order.
     */
    protected final int checkLoan(int lastChoice, int nextState)
    {
        long loan = data[3][0] + data[3][1];
        this.lastChoice = lastChoice;

        if (loan > 0)
        {
            data[4][1] -= 1;
            // Interest grows with the level
            data[3][1] += loan * (10 + levelIndex * 10) / 7000L;
        }

        int spinsLeft = (int) (data[4][0] + data[4][1]);
        int result = nextState;

        if (loan > 0 && spinsLeft <= 0)
            result = 24;
        else if (lastChoice >= getLimit())
            result = 5;
        else if (loan > 0 && spinsLeft == 20)
            result = 25;

        return result;
    }

    private void centerIcon()
    {
        setIconPos(screenWidth / 2, screenHeight / 2 - getLineHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Puts the picture in the top-left area, 1/16 of the width in and two lines down, and starts
     * anchorY at that height for the text below it.
     */
    private void setupSidebar()
    {
        anchorY = (getLineHeight() * 200) / 100;
        setIconPos(screenWidth / 16, anchorY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Switches the in-game sub-state the same way changeState switches states: subState becomes -1
     * under the lock, all five commands are removed, the old screen's data is released, the new
     * screen is built and its value published under the lock with input blocked until the next
     * frame.
     */
    private void enterSubState(int newSubState)
    {
        int lineHeight = getLineHeight();

        okAction = backAction = false;

        int lastState;

        synchronized (this)
        {
            lastState = subState;
            subState = -1;
        }

        removeCommand(okCommand);
        removeCommand(backCommand);
        removeCommand(notOkCommand);
        removeCommand(selectCommand);
        removeCommand(altCommand);

        // Release groups: choice menus drop their images and labels; timed payout texts restore
        // timeLimit and drop the text; the scene is unpaused; list screens drop their text and
        // picture; menus drop their lines. 36 also falls into 37's clearText.
        switch (lastState)
        {
        case 0:
        case 1:
        case 3:
            clearChoices();
            break;

        case 2:
        case 6:
        case 7:
        case 11:
        case 13:
        case 14:
        case 15:
        case 24:
        case 25:
        case 30:
        case 35:
            timeLimit = 2000;
            clearAndReset();
            break;

        case 4:
            setPaused(false);
            break;

        case 5:
        case 8:
        case 12:
            clearAll();
            break;

        case 9:
        case 10:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 33:
        case 34:
            clearLines();
            break;

        case 36:
            clearAll();
        case 37:
            clearText();
            break;
        }

        System.gc();

        drawCount = 0;
        downCount = upCount = 0;
        okAction = false;

        switch (newSubState)
        {
        // Character choice: four pictures, all selectable, with the label centred near the bottom.
        case 0:
        {
            addCommand(okCommand);
            addCommand(backCommand);

            Image images[] = { loadImage("av1"), loadImage("av2"), loadImage("av3"), loadImage("av4") };
            String labels[] = { getString(46), getString(47), getString(48), getString(49), };
            boolean unlockedChoices[] = { true, true, true, true };

            showChoices(getString(45), images, 0x754788, labels, unlockedChoices);

            setIconPos(screenWidth / 2, screenHeight / 2 - getLineHeight() / 2 + 0 * getLineHeight() / 100, Graphics.HCENTER | Graphics.VCENTER);

            textAlign = 2;
            anchorMode = 4;
            anchorX = screenWidth / 2;
            anchorY = screenHeight - softKeyHeight() - (lineHeight * 150) / 100;

            break;
        }
        case 1:
        {
            addCommand(okCommand);
            addCommand(backCommand);

            // Levels 2 and 3 are offered only when total money reaches UNLOCK_AMOUNTS for that level
            // and the subclass accepts the spend. The flags are stored in data[5..7] so the level
            // list can show them as unlocked.
            long chips = (data[1][0] + data[1][1] + data[2][0]);
            // Level 0 is open for every player; the loop then decides levels 1 and 2 afresh each
            // time. With 150000 in money, level 1 (100000) opens if validateSpend agrees and level
            // 2 (200000) stays locked.
            data[5][0] = 1;

            for (int i = 1; i < 3; i++)
                if (chips >= UNLOCK_AMOUNTS[i] && validateSpend(i, chips))
                    data[5 + i][0] = 1;
                else
                    data[5 + i][0] = 0;

            Image images[] = { loadImage("ca1"), loadImage("ca2"), loadImage("ca3") };
            String labels[] = { getString(51), getString(52), getString(53), };
            boolean unlockedChoices[] = { data[5][0] != 0, data[6][0] != 0, data[7][0] != 0 };

            showChoices(getString(50), images, 0x754788, labels, unlockedChoices);
            setIconPos(screenWidth / 2, screenHeight / 2 - getLineHeight() / 2 + 0 * getLineHeight() / 100, Graphics.HCENTER | Graphics.VCENTER);

            // The level list is right-aligned one twelfth of the width from the right edge and
            // sits on the soft keys.
            textAlign = 1;
            anchorMode = 4;
            anchorX = (screenWidth) - (screenWidth / 12);
            anchorY = screenHeight - softKeyHeight() - (lineHeight * 150) / 100;
            break;
        }
        // Level intro text with the level's picture on a framed square, shown until its timer runs
        // out.
        case 2:
        {
            showPayout(loadImage("ca" + (levelIndex + 1)), getString(54) + "\n" + getString(51 + levelIndex), true);
            break;
        }
        // Two machines per level: level 1 offers pictures wa3 and wa4 and labels 58 and 59.
        case 3:
        {
            addCommand(okCommand);
            addCommand(backCommand);

            Image images[] = { loadImage("wa" + Integer.toString(levelIndex * 2 + 1)), loadImage("wa" + Integer.toString(levelIndex * 2 + 2)) };
            String labels[] = { getString(56 + (levelIndex * 2 + 0)), getString(56 + (levelIndex * 2 + 1)), };
            boolean unlockedChoices[] = { true, true, };

            showChoices(getString(55), images, 0x754788, labels, unlockedChoices);

            setIconPos(screenWidth / 2, screenHeight / 2 - getLineHeight() / 2 + 0 * getLineHeight() / 100, Graphics.HCENTER | Graphics.VCENTER);

            textAlign = 2;
            anchorX = screenWidth / 2;
            anchorMode = 4;
            anchorY = screenHeight - softKeyHeight() - (lineHeight * 150) / 100;

            break;
        }
        // Hands over to the subclass scene. startGame gets true unless the previous sub-state was
        // also 4; when isExtraEnabled is on it gets true only when coming from the machine choice
        // (3).
        case 4:
        {
            if (isExtraEnabled())
            {
                startGame(lastState == 3);
                break;
            }
            startGame(lastState != 4);
            break;
        }
        // Prize list for the current character: one entry shown at a time, with the price lines
        // added when the level was chosen.
        case 5:
        {
            addCommand(okCommand);
            addCommand(backCommand);

            showList(loadImage("da" + (data[0][0] + 1)), getString(62), displayLabels);

            scrollVisible = false;
            setupSidebar();
            backgroundColor = 0x754788;
            pageMode = false;
            fixedPanel = false;

            textAlign = 2;
            anchorX = screenWidth / 2;
            anchorMode = 4;
            anchorY = screenHeight - 1 - softKeyHeight() - (lineHeight * 150) / 100;
            backgroundColor = 0x754788;
            break;
        }
        // Pays out the prize for the chosen entry at the current level and raises the three stats
        // by that entry's row in slotTable, then subtracts the amount from data[2][0].
        case 6:
        {
            int lastSlot = lastChoice;
            String lastStr = extraLabels[choiceIndex];

            if (choiceIndex < slotTable.length)
            {
                int prize;
                int wonAmount;

                if ((prize = slotTable[choiceIndex][4 + levelIndex]) > 0)
                {
                    // A fixed prize grows by the entry's percent times the level: entry 0 at level
                    // 2 gives 6000 + 6000 * 50 / 100 = 9000.
                    wonAmount = prize + (prize * (slotTable[choiceIndex][3] * levelIndex)) / 100;
                }
                else
                {
                    // Entries whose prize is -1 award a random item instead: draws repeat until an
                    // item's cost is within lastChoice, that item's count goes up, and the message
                    // names it.
                    Random r = new Random();
                    int i;

                    // Only win what we can afford
                    do
                    {
                        i = Math.abs(r.nextInt() % itemCosts.length);
                    }
                    while ((wonAmount = itemCosts[i]) > lastSlot);

                    data[17 + i][1]++;

                    lastStr = getString(73) + "\n" + getString(318 + i);
                }

                data[8][1] += slotTable[choiceIndex][0];
                data[9][1] += slotTable[choiceIndex][1];
                data[10][1] += slotTable[choiceIndex][2];

                data[2][0] -= wonAmount;
            }

            showPayout(loadImage("wa" + (slotIndex + 1)), lastStr, false);

            centerIcon();

            backgroundColor = 0x754788;
            break;
        }
        case 7:
        {
            removeCommand(backCommand);
            removeCommand(okCommand);

            showPayout(loadImage("wa" + (slotIndex + 1)), getString(76), false);
            setIconPos(screenWidth / 32, screenHeight / 2 - getLineHeight() / 2, Graphics.LEFT | Graphics.VCENTER);

            backgroundColor = 0x754788;
            break;
        }
        // Bet menu: each bet is offered only while the chips exceed it, and a final leave entry is
        // always added. At level 0 with 120 chips all three bets show (four entries); with 30
        // chips the 50 bet is left out (three entries).
        case 8:
        {
            addCommand(okCommand);
            addCommand(backCommand);

            int chips = (int) data[2][0];
            int size = 1;

            if (chips > betMin[levelIndex])
                size++;

            if (chips > betLevels[levelIndex])
                size++;

            if (chips > betKeep[levelIndex])
                size++;

            // The array is sized from the same three tests used below, so counter ends on its last
            // slot for the leave entry.
            String[] bets = new String[size];

            int counter = 0;

            if (chips > betMin[levelIndex])
            {
                bets[counter++] = getString(77) + "\n" + formatMoney(betMin[levelIndex]);
            }

            if (chips > betLevels[levelIndex])
            {
                bets[counter++] = getString(78) + "\n" + formatMoney(betLevels[levelIndex]);
            }

            if (chips > betKeep[levelIndex])
            {
                bets[counter++] = getString(79) + "\n" + formatMoney(betKeep[levelIndex]);
            }

            bets[counter] = getString(80);

            showList(loadImage("wa" + (slotIndex + 1)), getString(76), bets);
            setIconPos(screenWidth / 32, screenHeight / 2 - getLineHeight() / 2, Graphics.LEFT | Graphics.VCENTER);

            backgroundColor = 0x754788;

            textAlign = 1;
            anchorMode = 4;
            anchorX = (screenWidth) - (screenWidth / 12);
            anchorY = screenHeight - softKeyHeight() - (lineHeight * 150) / 100;
            break;
        }
        // Answer menus: sub-state 18 offers two fixed options, while 9 and 10 offer five different
        // answers drawn at random from a range of strings chosen by the menu and level. Each
        // answer's id is its position, and picking any of them has the same effect.
        case 9:
        case 10:
        case 18:
        {
            addCommand(okCommand);
            addCommand(backCommand);

            String heading;
            String[] options;

            if (newSubState == 18)
            {
                heading = getString(79);
                options = new String[2];

                for (int i = 0; i < 2; i++)
                    options[i] = getString(129 + i);
            }
            else
            {
                heading = newSubState == 9 ? getString(77) : getString(78);
                options = new String[5];

                int first;
                int last;

                if (newSubState == 9)
                {
                    first = 258;
                    last = 317;
                }
                else if (levelIndex == 1)
                {
                    first = 198;
                    last = 227;
                }
                else if (levelIndex == 2)
                {
                    first = 228;
                    last = 257;
                }
                else
                {
                    first = 169;
                    last = 197;
                }

                // The pool holds last - first strings, for example 59 for sub-state 9; the upper
                // bound itself is not included.
                String[] pool = new String[last - first];

                for (int i = 0; i < last - first; i++)
                    pool[i] = getString(first + i);

                // Pick distinct entries at random
                Random r = new Random();

                // Drawing repeats until the pick differs from every earlier one; the same pool
                // index gives the same reference, so == finds repeats. The pools are larger than
                // five, so the loop ends.
                for (int i = 0; i < options.length; i++)
                {
                    int pick;
                    boolean taken;

                    do
                    {
                        pick = Math.abs(r.nextInt() % pool.length);
                        taken = false;

                        for (int j = 0; j < i; j++)
                            if (options[j] == pool[pick])
                                taken = true;
                    }
                    while (taken);

                    options[i] = pool[pick];
                }
            }

            showMessage(heading, loadImage("wa" + (slotIndex + 1)), 0xFFA57CB0, -1);

            for (int i = 0; i < options.length; i++)
                addLine(options[i], i);

            finishLines();

            setIconPos(screenWidth / 32, screenHeight / 2 - getLineHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
            backgroundColor = 0x754788;

            textAlign = 1;
            anchorMode = 4;
            anchorX = (screenWidth) - (screenWidth / 12);
            anchorY = screenHeight - softKeyHeight() - (lineHeight * 150) / 100;
            break;
        }
        case 11:
        {
            removeCommand(backCommand);
            removeCommand(okCommand);

            showPayout(loadImage("wa" + (slotIndex + 1)), getString(89), false);
            setIconPos(screenWidth / 32, screenHeight / 2 - getLineHeight() / 2, Graphics.LEFT | Graphics.VCENTER);

            backgroundColor = 0x754788;
            break;
        }
        case 12:
        {
            addCommand(okCommand);
            addCommand(backCommand);
            String[] items = { getString(81), getString(82), getString(83), getString(84), getString(85), getString(86), };

            showList(loadImage("wa" + (slotIndex + 1)), getString(80), items);
            setIconPos(screenWidth / 32, screenHeight / 2 - getLineHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
            backgroundColor = 0x754788;

            textAlign = 1;
            anchorMode = 4;
            anchorX = (screenWidth) - (screenWidth / 12);
            anchorY = screenHeight - softKeyHeight() - (lineHeight * 150) / 100;
            break;
        }
        case 13:
        {
            removeCommand(backCommand);
            removeCommand(okCommand);

            showPayout(loadImage("wa" + (slotIndex + 1)), getString(87), false);
            setIconPos(screenWidth / 32, screenHeight / 2 - getLineHeight() / 2, Graphics.LEFT | Graphics.VCENTER);

            backgroundColor = 0x754788;
            break;
        }
        case 14:
        {
            removeCommand(backCommand);
            removeCommand(okCommand);

            showPayout(loadImage("wa" + (slotIndex + 1)), getString(88), false);
            setIconPos(screenWidth / 32, screenHeight / 2 - getLineHeight() / 2, Graphics.LEFT | Graphics.VCENTER);

            backgroundColor = 0x754788;
            break;
        }
        case 15:
        {
            removeCommand(backCommand);
            removeCommand(okCommand);

            showPayout(loadImage("lsh"), getString(118), false);
            setIconPos(screenWidth - 10, screenHeight / 2 - getLineHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);

            backgroundColor = 0x754788;
            break;
        }
        // Lender menu: loan offers appear only while no loan is open (id = amount), selling (id
        // -1) appears when any item is owned, and repaying (id -2) when a loan is open and there
        // is money. Two rows are kept free for the loan panel that drawSubState adds.
        case 16:
        {
            addCommand(okCommand);

            int loanedMoney = (int) (data[3][0] + data[3][1]);
            int checkingSum = (int) (data[1][0] + data[1][1] + data[2][0]);
            int storeTotal = 0;

            for (int i = 0; i < itemCosts.length; i++)
                storeTotal += (int) (data[17 + i][0] + data[17 + i][1]);

            showMessage(getString(118), loadImage("lsh"), 0xFFF78000, -1);

            if (loanedMoney <= 0)
                for (int i = 0; i < loanOffers.length; i++)
                {
                    addLine(getString(125) + " " + formatMoney(loanOffers[i]), loanOffers[i]);
                }

            if (storeTotal > 0)
                addLine(getString(126), -1);

            if (loanedMoney > 0)
            {
                lineReserve = 2;

                if (checkingSum > 0)
                    addLine(getString(127), -2);
            }

            finishLines();

            // With only the header present there is nothing to pick, so OK gives way to the blank
            // select key.
            if (lines.length < 2)
            {
                removeCommand(okCommand);
                addCommand(selectCommand);
            }

            addCommand(backCommand);

            setIconPos(screenWidth - 10, screenHeight / 2 - getLineHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);

            backgroundColor = 0x754788;

            textAlign = 0;
            anchorMode = 4;
            anchorX = 10;
            anchorY = screenHeight - softKeyHeight() - (lineHeight * 150) / 100;
            break;
        }
        // Sale list of owned items: each line's id is the item index and its text shows the sale
        // price.
        case 17:
        {
            addCommand(okCommand);
            addCommand(backCommand);

            showMessage(getString(126), loadImage("lsh"), 0xFF00BD04, -1);

            for (int i = 0; i < itemCosts.length; i++)
            {
                int amount;

                if ((amount = (int) (data[17 + i][0] + data[17 + i][1])) > 0)
                    addLine(getString(318 + i) + " (" + formatMoney(itemPrices[i]) + ")", i);
            }

            finishLines();

            setIconPos(screenWidth - 10, screenHeight / 2 - getLineHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);

            backgroundColor = 0x754788;

            textAlign = 0;
            anchorMode = 4;
            anchorX = 10;
            anchorY = screenHeight - softKeyHeight() - (lineHeight * 150) / 100;

            // When a loan is open, three rows are kept free for the loan panel.
            if ((data[3][0] + data[3][1] > 0))
                lineReserve = 3;

            break;
        }
        // Repayment amounts up to the smaller of the loan and the money held.
        case 19:
        {
            addCommand(okCommand);
            addCommand(backCommand);

            int wallet = (int) (data[3][0] + data[3][1]);
            int chips = (int) (data[1][0] + data[1][1] + data[2][0]);

            if (wallet > chips)
                wallet = chips;

            showMessage(getString(127), loadImage("lsh"), 0xFFA57CB0, -1);

            int x = 0;
            // Steps come from the largest offer that fits down to the smallest, each adding the
            // gap below it. With 12000 to repay, offers 10000, 5000 and 1000 fit and give 5000,
            // 9000 and 10000, and a final line offers the full 12000.
            for (int i = loanOffers.length - 1; i >= 0; i--)
            {
                if (wallet >= loanOffers[i])
                {
                    x += loanOffers[i] - ((i > 0) ? loanOffers[i - 1] : 0);
                    addLine(getString(128) + " " + formatMoney(x), x);
                }
            }

            if (x < wallet)
                addLine(getString(128) + " " + formatMoney(wallet), wallet);

            finishLines();

            setIconPos(screenWidth - 10, screenHeight / 2 - getLineHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);

            textAlign = 0;
            anchorMode = 4;
            anchorX = 10;
            anchorY = screenHeight - softKeyHeight() - (lineHeight * 150) / 100;

            backgroundColor = 0x754788;
            break;
        }
        // Money transfer screen between bank and chips: the single entry shows the chips and is
        // pinned as selected, and drawSubState adds a bank panel above it. Each up or down press
        // moves betStep times a speed factor.
        case 20:
        {
            addCommand(okCommand);
            addCommand(altCommand);

            String msg = getString(95);
            lastBetAmount = 0;
            betStep = SlotMachineScreen.betLevels[levelIndex];

            showMessage(msg, loadImage("da" + (data[0][0] + 1)), 0xFF96FFB1, 0xFF96FFB1);

            scrollVisible = false;
            setupSidebar();
            textAlign = 2 | 128;
            textWidth = screenWidth - 30 - 1;
            anchorX = screenWidth / 2;
            anchorMode = 3;
            // Places the list ten and a half lines down (2 from setupSidebar, plus 7, plus 1.5)
            // below the picture.
            anchorY += ((getLineHeight() * 700) / 100) + (getLineHeight() * 150) / 100;

            addLine(getString(101) + formatMoney(data[2][0]), 1);
            finishLines();

            selectedLine = lines.length - 1;

            backgroundColor = 0x754788;
            break;
        }
        // Collection when the loan's spins have run out: the debt is taken from the bank first,
        // then from the chips, and whatever is left must be covered by items.
        case 24:
        {
            int loan = (int) (data[3][0] + data[3][1]);
            int savings;
            int remaining;

            if ((savings = (int) (data[1][0] + data[1][1])) > loan)
            {
                System.out.println("BANK > LOAN " + data[1][1]);
                data[1][1] -= loan;
                remaining = 0;
            }
            else
            {
                data[1][1] -= savings;
                remaining = loan - savings;

                System.out.println("BANK < LOAN " + remaining);
            }

            int wallet;

            if (data[2][0] > remaining)
            {
                System.out.println("CHIPS > LOAN " + data[2][0]);
                data[2][0] -= remaining;
                wallet = 0;
            }
            else
            {
                wallet = (int) (remaining - data[2][0]);
                data[2][0] = 0;

                System.out.println("CHIPS < LOAN " + wallet);
            }

            int takenItem = -1;
            int takenPrice = 0;

            // With debt left, owned items are taken one by one at their sale price until the debt
            // is paid; once it is paid, the loop also notes the cheapest item still owned.
            for (int i = 0; i < itemCosts.length; i++)
            {
                int amount = (int) (data[17 + i][0] + data[17 + i][1]);

                if (wallet <= 0)
                {
                    // Remember the cheapest owned item
                    if (amount > 0 && (takenItem < 0 || itemPrices[i] < takenPrice))
                    {
                        takenItem = i;
                        takenPrice = itemPrices[i];

                        System.out.println("TAKE " + i + " = " + takenPrice);
                    }
                }
                else
                {
                    // Take away items until the debt is covered
                    while (amount > 0 && wallet >= 0)
                    {
                        amount--;
                        data[17 + i][1]--;
                        wallet -= itemPrices[i];
                        System.out.println("ROB " + i + " = " + itemPrices[i] + " / " + wallet);

                        if (wallet <= 0)
                        {
                            amount = 0;
                            i = 0;
                            wallet = 0;
                        }
                    }
                }
            }

            // If nothing was noted and the debt is paid, a random percentage is taken from the
            // bank and the complementary share from the chips instead. At level 0 the draw is 10
            // to 29 against a range of 30; with more in the bank than in chips a draw of 12
            // becomes 18, so the bank loses 18% and the chips 12%.
            if (takenItem < 0 && wallet == 0)
            {
                int totalCash = (int) (data[1][0] + data[1][1]);
                Random r = new Random();
                int range = 20 + levelIndex * 10;
                int percent = 10 + Math.abs(r.nextInt() % range);
                range += 10;

                if (totalCash > data[2][0])
                {
                    if (percent < range / 2)
                        percent = range - percent;
                }
                else if (percent > range / 2)
                {
                    percent = range - percent;
                }

                if (totalCash > 0)
                {
                    data[1][1] -= totalCash * percent / 100;
                    takenItem = itemCosts.length;
                    percent = range - percent;

                    System.out.println("BANK TAKE " + (totalCash * percent / 100));
                }

                if (data[2][0] > 0)
                {
                    data[2][0] -= (data[2][0] * percent / 100);
                    takenItem = itemCosts.length;
                    System.out.println("CHIPS TAKE " + (data[2][0] * percent / 100));
                }
            }

            String message;

            // Any taking gives message 123 and removes one of the noted item; otherwise the debt
            // could not be covered, the character is cleared to -1 and message 124 follows, and
            // the payout handler then leaves the game for the main menu.
            if (takenItem >= 0)
            {
                System.out.println("TAKE " + takenItem);

                message = getString(123);
                if (takenItem < itemCosts.length)
                    data[17 + takenItem][1]--;
                if (wallet > 0)
                    data[4][1] += 70;
            }
            else
            {
                System.out.println("KILL " + takenItem);

                message = getString(124);
                data[0][0] = -1;
            }

            showPayout(loadImage("hrd"), message, false);

            setIconPos(screenWidth / 2, screenHeight / 2 - getLineHeight(), Graphics.HCENTER | Graphics.VCENTER);

            backgroundColor = 0x754788;
            // The leftover debt becomes the loan's column 1, and this payout stays for 4000
            // ms-worth of ticks.
            data[3][1] = wallet;
            timeLimit = 4000;

            break;
        }
        case 25:
        {
            removeCommand(backCommand);
            removeCommand(okCommand);

            showPayout(loadImage("lsh"), getString(122), false);

            setIconPos(screenWidth - 10, screenHeight / 2 - getLineHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);

            backgroundColor = 0x754788;
            timeLimit = 3000;

            break;
        }
        // Backing out of the first choice screens returns to the main menu.
        case 27:
        {
            changeState(8);
            break;
        }
        case 30:
        {
            showPayout(loadImage("lsh"), getString(120), false);

            setIconPos(screenWidth - 10, screenHeight / 2 - getLineHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);

            backgroundColor = 0x754788;
            timeLimit = 4000;
            break;
        }
        // In-game options list with the sound switch as its only entry, in split layout.
        case 33:
        {
            addCommand(okCommand);
            addCommand(backCommand);

            showMessage(getString(15), null, 0xFFA57CB0, -1);

            addLine(getString(21) + " " + (sound ? getString(23) : getString(24)), 0);

            finishLines();
            textAlign |= 0x80;
            textWidth = screenWidth - 30 - 1;

            backgroundColor = 0x754788;
            break;
        }
        // Quit confirm: id 0 returns to the scene and id 1 leaves for the main menu.
        case 34:
        {
            addCommand(okCommand);
            addCommand(altCommand);

            showMessage(getString(19), null, 0xFFA57CB0, -1);
            addLine(getString(12), 0);
            addLine(getString(11), 1);
            finishLines();
            break;
        }
        case 35:
        {
            showPayout(loadImage("lsh"), getString(120) + "\n" + getString(121), false);
            setIconPos(screenWidth - 10, screenHeight / 2 - getLineHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);

            backgroundColor = 0x754788;
            timeLimit = 4000;

            break;
        }
        // Player sheet: rank, bank, chips and stats as "label:value" lines in split layout, then
        // owned items with counts and, with a loan open, the loan and spins left. pageSize is
        // recomputed for the space under the picture.
        case 36:
        {
            addCommand(selectCommand);

            showText(getString(99), loadImage("da" + (data[0][0] + 1)));

            scrollVisible = false;
            setupSidebar();
            backgroundColor = 0x754788;
            pageMode = false;
            fixedPanel = false;

            textAlign = 2 | 128;
            textWidth = screenWidth - anchorX * 3 - 1;
            anchorX = screenWidth / 2;
            anchorMode = 3;
            anchorY = (getLineHeight() * 700) / 100;

            pageSize = (screenHeight - anchorY - softKeyHeight() - (lineHeight * 150) / 100) / lineHeight;

            appendText(getString(99) + ":" + getRankName());
            appendText("\n\n");

            appendText(getString(100) + formatMoney((data[1][0] + data[1][1])));
            appendText("\n");

            appendText(getString(101) + formatMoney(data[2][0]));
            appendText("\n");
            appendText(getString(102) + (data[8][0] + data[8][1]));

            appendText("\n");
            appendText(getString(103) + (data[9][0] + data[9][1]));
            appendText("\n");
            appendText(getString(104) + (data[10][0] + data[10][1]));

            boolean read = false;

            for (int i = 0; i < itemCosts.length; i++)
            {
                int amount;

                if ((amount = (int) (data[17 + i][0] + data[17 + i][1])) > 0)
                {
                    // A blank line separates the first item from the stats.
                    if (read == false)
                        appendText("\n");
                    appendText("\n");
                    appendText(getString(318 + i) + ":" + Integer.toString(amount));
                    read = true;
                }
            }

            int loaned;

            if ((loaned = (int) (data[3][0] + data[3][1])) > 0)
            {
                int free = (int) (data[4][0] + data[4][1]);
                appendText("\n\n");
                appendText(getString(105) + formatMoney(loaned));

                appendText("\n");
                appendText(getString(106) + Integer.toString(free));
            }

            addCommand(backCommand);
            break;
        }
        // In-game help: strings 157 to 168 separated by blank lines.
        case 37:
        {
            addCommand(selectCommand);
            backgroundColor = 0x754788;
            showText(getString(91), null);

            textAlign = 2;
            anchorMode = 2;
            anchorX = screenWidth / 2;
            anchorY = (screenHeight - softKeyHeight()) / 2 + (lineHeight * 130) / 100;

            for (int i = 0; i <= 11; i++)
            {
                if (i > 0)
                    appendText("\n\n");
                appendText(getString(157 + i));
            }

            addCommand(backCommand);
            break;
        }
        }

        // Flags raised while the new screen was being built are dropped before it becomes active.
        okAction = backAction = false;

        synchronized (this)
        {
            subState = newSubState;
            canInput = false;
        }
    }

    protected boolean isExtraEnabled()
    {
        return false;
    }

    /**
     * Shows the character's name in a small panel: to the right of the picture when there is one,
     * otherwise centred one line below the icon position.
     */
    private void drawPlayerName(Graphics g)
    {
        String s = getString(46 + (int) data[0][0]);
        int offset = iconY - getLineHeight() / 2;
        int width = mediumFont.stringWidth(s);

        if (mainImage != null)
        {
            int left = screenWidth - width - 20;
            int top = offset + mainImage.getHeight() / 2;
            drawPanel(g, left, top, width, getLineHeight(), false, false);

            g.setColor(0xFF96ACFF);
            g.drawString(s, left, top - 1, Graphics.TOP | Graphics.LEFT);
            return;
        }

        int top = offset + getLineHeight();
        drawPanel(g, (screenWidth / 2) - (width / 2), top, width, getLineHeight(), false, false);

        g.setColor(0xFF96ACFF);
        g.drawString(s, screenWidth / 2, top - 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the in-game screen for the current sub-state; -1 during rebuilding matches no case and
     * draws nothing.
     */
    private void drawSubState(Graphics g)
    {
        switch (subState)
        {
        case 0:
            drawPadlockMenu(g, false, false);
            return;

        case 1:
            drawPadlockMenu(g, true, true);
            return;

        case 2:
        case 6:
        case 11:
        case 13:
        case 14:
        case 24:
        case 25:
        case 30:
        case 35:
            drawPayout(g);
            return;

        case 3:
            drawPadlockMenu(g, false, true);
            return;

        case 4:
            drawScene(g);
            break;

        case 5:
        case 8:
        case 12:
            drawListPanel(g);
            if (subState == 5)
                drawPlayerName(g);
            break;

        case 7:
        case 15:
            drawPayout(g);
            return;

        case 9:
        case 10:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 33:
        case 34:
        {
            drawMenu(g, false, true, true);

            // Money transfer: a panel three lines above the list shows the bank total against its
            // label in split layout.
            if (subState == 20)
            {
                drawPlayerName(g);
                int y = anchorY - getLineHeight() * 300 / 100;
                int x = (screenWidth / 2) - (textWidth / 2);
                drawPanel(g, x, y, textWidth, getLineHeight(), true, true);
                g.setColor(0xFF96FFB1);
                g.drawString(getString(100), x, y - 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(-1);
                g.drawString(formatMoney(data[1][0] + data[1][1]), (screenWidth / 2) + (textWidth / 2), y - 1, Graphics.TOP | Graphics.RIGHT);
                return;
            }

            // While a loan is open, the lender and sale menus get a two-line panel with the loan
            // and the spins left.
            if ((subState == 16 || subState == 17) && data[3][0] + data[3][1] > 0)
            {
                int free = (int) (data[4][0] + data[4][1]);
                int y = getLineHeight() * 250 / 100;

                String str1 = getString(106) + " " + Integer.toString(free);
                String str2 = getString(105) + " " + formatMoney(data[3][1]);

                int width = mediumFont.stringWidth(str2);
                int w2;

                if ((w2 = mediumFont.stringWidth(str1)) > width)
                    width = w2;

                drawPanel(g, anchorX, y, width, getLineHeight() * 2, false, false);

                g.setColor(0xFF96FFB1);
                g.drawString(str2, anchorX + width / 2, y - 1, Graphics.TOP | Graphics.HCENTER);
                g.drawString(str1, anchorX + width / 2, y - 1 + getLineHeight(), Graphics.TOP | Graphics.HCENTER);
            }

            return;
        }

        case 36:
        case 37:
            drawTextPanel(g, -1, true, scrollOffset != 0, scrollOffset != lineCount - pageSize, true);
            if (subState == 36)
                drawPlayerName(g);
            break;
        }
    }

    protected boolean canResume()
    {
        return false;
    }

    /**
     * Sub-states whose menus take direct selection from keyPressed; the scene (4) takes it only
     * when canResume allows.
     */
    private boolean isActionable()
    {
        if (subState == 4)
            return canResume();

        if (subState != 34 && subState != 9 && subState != 10 && subState != 18 && subState != 16 && subState != 17 && subState != 19
                && subState != 20 && subState != 31 && subState != 33)
            return false;

        return true;
    }

    /**
     * Text screens that do not fit are scrolled one line per net key press; once the end is
     * visible the screen is done after drawCount * 100 reaches timeLimit, which with 2000 is 20
     * ticks since the sub-state began.
     */
    private boolean isScrollDone()
    {
        if (scrollOffset + pageSize < lineCount)
        {
            int direction = downCount - upCount;
            downCount = 0;
            upCount = 0;

            scrollOffset += direction;

            if (scrollOffset <= 0)
                scrollOffset = 0;

            if (scrollOffset >= lineCount - pageSize)
                scrollOffset = lineCount - pageSize;
        }
        else if ((drawCount * 100) >= timeLimit)
        {
            return true;
        }

        return false;
    }

    /**
     * One tick of the game state: reads the flags and counters for the current sub-state and picks
     * the next sub-state, entered at the end. The return value is a top-level state, 8 to go back
     * to the main menu, otherwise the passed value.
     */
    private int handleInput(int nextState)
    {
        int returnValue = nextState;
        int newState = -1;

        switch (subState)
        {
        case 0:
        case 1:
        case 3:
        {
            // Choices wrap in both directions: with 4 choices, one step up from 0 gives -1, moved
            // into range as 3.
            int direction = downCount - upCount;
            downCount = 0;
            upCount = 0;

            if (direction != 0)
            {
                int newIndex = choiceIndex + direction;
                int count = choiceImages.length;

                while (newIndex < 0)
                    newIndex += count;

                choiceIndex = newIndex % count;

                // On the level list OK is swapped for the inactive key while a locked level is
                // highlighted; back is added again so it stays after OK.
                if (subState == 1)
                {
                    if (unlocked[choiceIndex])
                    {
                        removeCommand(notOkCommand);
                        addCommand(okCommand);
                    }
                    else
                    {
                        removeCommand(okCommand);
                        addCommand(notOkCommand);
                    }

                    addCommand(backCommand);
                }
            }

            if (backAction)
            {
                backAction = false;
                newState = 27;
                break;
            }

            if (okAction)
            {
                okAction = false;

                switch (subState)
                {
                case 0:
                    initStats(choiceIndex);
                    newState = 1;
                    break;

                // Once a level is picked, the prize labels get that level's amounts; entries
                // without a fixed prize (-1) keep their plain label.
                case 1:
                    if (unlocked[choiceIndex])
                    {
                        levelIndex = choiceIndex;
                        newState = 2;

                        for (int i = 0; i < slotTable.length; i++)
                        {
                            if (slotTable[i][4 + levelIndex] != -1)
                            {
                                displayLabels[i] = baseLabels[i] + "\n" + formatMoney(slotTable[i][4 + levelIndex]);
                            }
                        }
                    }
                    break;

                case 3:
                    slotIndex = levelIndex * 2 + choiceIndex;
                    newState = 4;
                    break;
                }
            }

            break;
        }

        // Timed texts move on when done: the level intro to machine choice, the results back to
        // the scene, the bet text to the bet menu, the lender intro to the lender menu, and
        // collection back to the scene or, with no character left, to the main menu.
        case 2:
        case 6:
        case 7:
        case 11:
        case 13:
        case 14:
        case 15:
        case 24:
        case 25:
        case 30:
        case 35:
        {
            if (isScrollDone())
            {
                switch (subState)
                {
                case 2:
                    newState = 3;
                    break;

                case 6:
                case 11:
                case 13:
                case 14:
                case 30:
                case 35:
                    newState = 4;
                    break;

                case 7:
                    newState = 8;
                    break;

                case 15:
                    newState = 16;
                    break;

                case 24:
                    if (data[0][0] == -1)
                    {
                        returnValue = 8;
                        break;
                    }
                    newState = 4;
                    break;

                case 25:
                    newState = 4;
                    break;
                }
            }
            break;
        }

        // The subclass picks the next sub-state; returning -1 keeps the scene.
        case 4:
            newState = nextStateFor(-1);
            break;

        case 5:
        case 8:
        case 12:
        {
            if (backAction)
            {
                backAction = false;

                switch (subState)
                {
                case 5:
                    newState = 4;
                    break;
                case 8:
                    newState = 4;
                    break;
                case 12:
                    newState = 8;
                    break;
                }
                break;
            }

            // Bet entries are matched by the leading label text, since each entry begins with one
            // of strings 77 to 80 followed by its amount.
            if (okAction)
            {
                okAction = false;
                String item = menuItems[choiceIndex];

                switch (subState)
                {
                case 5:
                    newState = 6;
                    break;

                case 8:
                    if (item.startsWith(getString(77)))
                    {
                        newState = 9;
                        break;
                    }
                    if (item.startsWith(getString(78)))
                    {
                        newState = 10;
                        break;
                    }
                    if (item.startsWith(getString(79)))
                    {
                        newState = 18;
                        break;
                    }
                    if (item.startsWith(getString(80)))
                    {
                        newState = 12;
                    }
                    break;

                case 12:
                {
                    // Rank needed for the chosen answer
                    int required = 9;

                    // Rank required for each answer: 81 needs 1, 82 needs 3, 83 needs 5, 84 needs
                    // 6, 85 needs 8 and the last one 9; meeting it gives the success text,
                    // otherwise the failure text.
                    if (item.startsWith(getString(81)))
                        required = 1;
                    else if (item.startsWith(getString(82)))
                        required = 3;
                    else if (item.startsWith(getString(83)))
                        required = 5;
                    else if (item.startsWith(getString(84)))
                        required = 6;
                    else if (item.startsWith(getString(85)))
                        required = 8;

                    if (getRank() >= required)
                    {
                        newState = 13;
                        break;
                    }
                    newState = 14;
                    break;
                }
                }
                break;
            }

            // List screens show one entry at a time; moving replaces the text buffer with the new
            // entry.
            int direction = downCount - upCount;
            downCount = 0;
            upCount = 0;

            if (direction != 0)
            {
                int newIndex = choiceIndex + direction;
                int count = menuItems.length;

                while (newIndex < 0)
                    newIndex += count;

                choiceIndex = newIndex % count;

                showListItem();
            }
            break;
        }

        // The cases fall through on purpose: answer menus go back to the bet menu, the lender,
        // repayment and options menus back to the scene, and all of them share the OK handling
        // below.
        case 9:
        case 10:
        case 18:
            if (backAction)
            {
                backAction = false;
                newState = 8;
                break;
            }

        case 16:
        case 19:
        case 33:
            if (backAction)
            {
                backAction = false;
                newState = 4;
                break;
            }

        case 34:
            if (okAction)
            {
                okAction = false;

                int id = getSelectedId();

                switch (subState)
                {
                // An answer raises the lowest stat by 1 or 2 and charges the level's bet.
                case 9:
                    boostLowestStat(1, 3);
                    data[2][0] -= betMin[levelIndex];
                    newState = 11;
                    break;

                case 10:
                    boostLowestStat(levelIndex + 1, levelIndex + 3);
                    data[2][0] -= betLevels[levelIndex];
                    newState = 11;
                    break;

                // A loan adds its amount to both the bank and the loan and grants 70 spins; ids -1
                // and -2 open the sale and repayment menus.
                case 16:
                {
                    if (id == -1)
                    {
                        newState = 17;
                        break;
                    }
                    if (id == -2)
                    {
                        newState = 19;
                        break;
                    }
                    if (lines.length >= 2)
                    {
                        int amount = id;

                        data[1][1] += amount;
                        data[3][1] += amount;
                        data[4][1] += 70;

                        newState = 35;
                    }

                    break;
                }

                case 18:
                    boostLowestStat(1, 3);
                    data[2][0] -= betKeep[levelIndex];
                    newState = 11;
                    break;

                // Repayment lowers the loan and takes the money from the bank, then from chips.
                // Once the loan is zero, column 1 of the spin row is set to minus column 0 so the
                // spins left read 0.
                case 19:
                {
                    int amount = id;

                    data[3][1] -= amount;

                    if (data[1][1] >= amount)
                    {
                        data[1][1] -= amount;
                    }
                    else
                    {
                        int cash = (int) (amount - data[1][1]);
                        data[1][1] = 0;

                        if (data[2][0] >= cash)
                        {
                            data[2][0] -= cash;
                        }
                        else
                        {
                            data[1][0] = 0;
                        }
                    }

                    if (data[3][0] + data[3][1] == 0)
                        data[4][1] = -data[4][0];

                    newState = 4;
                    break;
                }

                case 33:
                    switch (id)
                    {
                    case 0:
                        sound = !sound;

                        if (!sound)
                            ScoreStore.stop();
                        else
                            playTone(themeIndex, -1);

                        replaceLine(getString(21) + " " + (sound ? getString(23) : getString(24)), 0);
                        break;

                    case 1:
                        music = !music;

                        replaceLine(getString(22) + " " + (music ? getString(23) : getString(24)), 1);
                        break;
                    }
                    break;

                case 34:
                    switch (id)
                    {
                    case 0:
                        newState = 4;
                        break;
                    case 1:
                        returnValue = 8;
                        break;
                    }
                    break;
                }
            }
            break;

        // Selling adds the item's price to the bank and removes one of it.
        case 17:
        {
            if (backAction)
            {
                backAction = false;
                newState = 16;
                break;
            }

            if (okAction)
            {
                okAction = false;

                int id = getSelectedId();

                data[1][1] += itemPrices[id];
                data[17 + id][1]--;
                newState = 30;

                System.out.println("SOLD " + getString(318 + id) + " (" + formatMoney(itemPrices[id]) + ") " + data[17 + id][1]);
            }
            break;
        }

        // Up moves money from chips to the bank and down from the bank to chips, never more than
        // the source holds. The step is betStep * (menuCount / 4 + 1), with menuCount held to
        // 0..128, so ten quick presses give three times the step.
        case 20:
        {
            lastBetAmount = 0;

            if (menuCount < 0)
                menuCount = 0;

            if (menuCount > 128)
                menuCount = 128;

            // Holding the key speeds up the transfer
            int keyBoost = (menuCount / 4) + 1;

            if (upCount > 0)
            {
                upCount = 0;
                lastBetAmount = betStep * keyBoost;
                if (lastBetAmount > data[2][0])
                    lastBetAmount = (int) data[2][0];

                data[1][1] += lastBetAmount;
                data[2][0] -= lastBetAmount;
            }
            if (downCount > 0)
            {
                downCount = 0;
                lastBetAmount = betStep * keyBoost;
                if (lastBetAmount > data[1][0] + data[1][1])
                    lastBetAmount = (int) (data[1][0] + data[1][1]);

                data[1][1] -= lastBetAmount;
                data[2][0] += lastBetAmount;
            }

            // Update bank display
            replaceLine(getString(101) + formatMoney(data[2][0]), 1);

            if (okAction)
            {
                okAction = false;
                newState = 4;
            }
            break;
        }

        // Player sheet and help page a screen at a time and clamp to the last full page, or to the
        // top when the text is shorter.
        case 36:
        case 37:
        {
            int direction = downCount - upCount;
            upCount = 0;
            downCount = 0;

            if (direction != 0)
            {
                scrollOffset += pageSize * direction;

                if (scrollOffset + pageSize > lineCount)
                    scrollOffset = lineCount - pageSize;

                if (scrollOffset < 0)
                    scrollOffset = 0;
            }

            if (backAction)
            {
                backAction = false;
                newState = 4;
            }
            break;
        }
        }

        if (newState != -1)
        {
            enterSubState(newState);
        }

        return returnValue;
    }

    /**
     * Adds a random min to max - 1 to the stat with the smallest total, the earlier row winning
     * ties. With totals 30, 20 and 25, stat 9 gets it. max must be greater than min.
     */
    private void boostLowestStat(int min, int max)
    {
        int amount = Math.abs(new Random().nextInt() % (max - min)) + min;
        int stat = 8;

        if (data[8][0] + data[8][1] > data[9][0] + data[9][1])
            stat = 9;

        if (data[stat][0] + data[stat][1] > data[10][0] + data[10][1])
            stat = 10;

        data[stat][1] += amount;
    }

    /**
     * New player record: chosen character, 5000 in the bank, that character's starting items and
     * only level 0 unlocked.
     */
    private void initStats(int character)
    {
        data = new long[32][];

        for (int i = 0; i < 32; i++)
            data[i] = new long[2];

        data[0][0] = character;
        data[1][1] = 5000;

        // Starting items of each character
        switch (character)
        {
        case 0:
            data[18][1] = data[19][1] = data[20][1] = data[25][1] = 1;
            break;

        case 1:
            data[25][1] = data[30][1] = data[31][1] = 1;
            break;

        case 2:
            data[17][1] = data[18][1] = data[21][1] = data[22][1] = 1;
            break;

        case 3:
            data[17][1] = data[19][1] = 1;
            break;
        }

        data[5][0] = 1;
        data[6][0] = data[7][0] = 0;
    }

    /**
     * Saves the 64 longs and three flags as tagged values (tag byte 0 int, 1 long, 2 UTF string, 3
     * boolean, then the value) into the first record of the store, which loadGame reads back in
     * the same order.
     */
    public final void saveGame()
    {
        Vector values = new Vector();

        for (int i = 0; i < 32; i++)
        {
            values.addElement(new Long(data[i][0]));
            values.addElement(new Long(data[i][1]));
        }

        values.addElement(new Boolean(sound));
        values.addElement(new Boolean(music));
        values.addElement(new Boolean(false));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try
        {
            for (int i = 0; i < values.size(); i++)
            {
                Object o = values.elementAt(i);

                if (o instanceof Integer)
                {
                    out.writeByte(0);
                    out.writeInt(((Integer) o).intValue());
                }
                else if (o instanceof Long)
                {
                    out.writeByte(1);
                    out.writeLong(((Long) o).longValue());
                }
                else if (o instanceof String)
                {
                    out.writeByte(2);
                    out.writeUTF((String) o);
                }
                else if (o instanceof Boolean)
                {
                    out.writeByte(3);
                    out.writeBoolean(((Boolean) o).booleanValue());
                }
            }

            byte[] record = bytes.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore("scratchcity", true);

            try
            {
                // In a new store the first added record gets id 1, the id setRecord and loadGame
                // use.
                if (recordStore.getNumRecords() == 0)
                    recordStore.addRecord(record, 0, record.length);
                else
                    recordStore.setRecord(1, record, 0, record.length);
            }
            finally
            {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reads the tagged values back; an unknown tag stores null. Any read error, missing value or
     * type mismatch resets the record to no character and zero values with sound and music on.
     */
    public final void loadGame()
    {
        Vector values = new Vector();

        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("scratchcity", false);
            byte[] record;

            try
            {
                record = recordStore.getRecord(1);
            }
            finally
            {
                recordStore.closeRecordStore();
            }

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));

            try
            {
                while (in.available() > 0)
                {
                    Object o = null;

                    switch (in.readByte())
                    {
                    case 0:
                        o = new Integer(in.readInt());
                        break;
                    case 1:
                        o = new Long(in.readLong());
                        break;
                    case 2:
                        o = in.readUTF();
                        break;
                    case 3:
                        o = new Boolean(in.readBoolean());
                        break;
                    }

                    values.addElement(o);
                }
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            System.out.println("NO LOAD SAVE ");
        }

        int index = 0;

        data = new long[32][];

        for (int i = 0; i < 32; i++)
        {
            data[i] = new long[2];
            data[i][0] = data[i][1] = 0;
        }

        // -1 means no character, so a missing save starts at character choice.
        data[0][0] = -1;

        try
        {
            for (int i = 0; i < 32; i++)
            {
                data[i][0] = ((Long) values.elementAt(index++)).longValue();
                data[i][1] = ((Long) values.elementAt(index++)).longValue();
            }

            sound = ((Boolean) values.elementAt(index++)).booleanValue();
            music = ((Boolean) values.elementAt(index)).booleanValue();
        }
        catch (Exception e)
        {
            System.out.println("SAVE error so reset");

            music = true;
            sound = true;
            data[0][0] = -1;

            for (int i = 1; i < 32; i++)
                data[i][0] = data[i][1] = 0;
        }
    }

    protected abstract void drawScene(Graphics g);

    protected abstract int nextStateFor(int id);

    protected abstract void startGame(boolean arg);

    protected abstract void setPaused(boolean releaseImages);

    /**
     * Relabels the soft keys from the built-in Select and Exit strings for the highlighted
     * language (entry i + 1 is language i); the new commands replace the fields so later removal
     * finds them.
     */
    private void updateSoftKeys()
    {
        removeCommand(okCommand);
        removeCommand(backCommand);

        okCommand = new Command(baseStrings[5][selectedLine - 1], Command.OK, 1);
        backCommand = new Command(baseStrings[6][selectedLine - 1], Command.SCREEN, 2);

        setShowLabels(true);

        addCommand(okCommand);
        addCommand(backCommand);
    }

    /**
     * Builds the top-level menus: 4 lists languages with their index as id, 8 is the main menu
     * with ids 0 to 4, 11 the options, 14 the quit confirm and 15 the reset confirm;
     * handleMenuSelect interprets the ids.
     */
    private void setupMenu(int theState)
    {
        switch (theState)
        {
        case 4:
        {
            showMessage("E", null, 0xFFA57CB0, -1);

            for (int i = 0; i < baseStrings[0].length; i++)
                addLine(baseStrings[0][i], i);

            finishLines();

            textAlign = 2;
            anchorMode = 2;
            anchorX = screenWidth / 2;
            anchorY = screenHeight / 2;

            updateSoftKeys();
            hasTitle = false;
            return;
        }

        case 8:
        {
            playTone(themeIndex, -1);

            showMessage("Slots", null, 0xFFA57CB0, -1);

            addLine(getString(14), 0);
            addLine(getString(15), 1);
            addLine(getString(16), 2);
            addLine(getString(17), 3);
            addLine(getString(10), 4);

            finishLines();
            textAlign = 1;
            anchorX = screenWidth - (screenWidth / 8);
            // The main menu sits half a line above the screen centre set by showMessage.
            anchorY -= getLineHeight() / 2;
            hasTitle = false;
            return;
        }

        case 11:
        {
            showMessage(getString(15), null, 0xFFA57CB0, -1);
            addLine(getString(21) + " " + (sound ? getString(23) : getString(24)), 0);
            addLine(getString(25), 2);
            finishLines();

            textAlign = 1;
            anchorMode = 2;
            anchorX = screenWidth - (screenWidth / 8);
            anchorY = screenHeight / 2;
            return;
        }

        case 14:
        {
            showMessage(getString(19), null, 0xFFA57CB0, -1);
            addLine(getString(12), 0);
            addLine(getString(11), 1);
            finishLines();

            textAlign = 1;
            anchorMode = 2;
            anchorX = screenWidth - (screenWidth / 8);
            anchorY = screenHeight / 2;
            break;
        }

        case 15:
        {
            showMessage(getString(20), null, 0xFFA57CB0, -1);
            addLine(getString(12), 0);
            addLine(getString(11), 1);
            finishLines();

            textAlign = 1;
            anchorMode = 2;
            anchorX = screenWidth - (screenWidth / 8);
            anchorY = screenHeight / 2;
            return;
        }
        }
    }

    private void chooseIntro(int lastState)
    {
        if (data[0][0] == -1)
        {
            enterSubState(0);
            return;
        }

        enterSubState(1);
    }

    /**
     * One tick of a top-level menu: the selected id is read first, then the back and OK flags,
     * which are cleared once used.
     */
    private int handleMenuSelect(int nextState)
    {
        int id = getSelectedId();

        switch (state)
        {
        // Back in the language menu exits the application; OK takes the language and goes to the
        // splash-load state.
        case 4:
        {
            if (backAction)
            {
                backAction = false;
                nextState = STATE_EXIT;
                break;
            }

            if (okAction)
            {
                okAction = false;

                languageIndex = id;
                nextState = 5;
                System.out.println("langChoice - " + languageIndex);

                removeCommand(okCommand);
                removeCommand(backCommand);
            }
            break;
        }

        // Main menu ids: 0 enters the game, 1 options, 2 help, 3 about, 4 quit confirm.
        case 8:
        {
            if (okAction)
            {
                okAction = false;

                switch (id)
                {
                case 0:
                    nextState = 12;
                    break;
                case 1:
                    nextState = 11;
                    break;
                case 2:
                    nextState = 9;
                    break;
                case 3:
                    nextState = 10;
                    break;
                case 4:
                    nextState = 14;
                    break;
                }
            }

            break;
        }

        // Toggling sound stops the theme at once or starts it again, and updates the entry's
        // On/Off text in place.
        case 11:
        {
            if (backAction)
            {
                backAction = false;
                nextState = 8;
                break;
            }

            if (okAction)
            {
                okAction = false;

                switch (id)
                {
                case 0:
                {
                    sound = !sound;

                    if (!sound)
                        ScoreStore.stop();
                    else
                        playTone(themeIndex, -1);

                    replaceLine(getString(21) + " " + (sound ? getString(23) : getString(24)), 0);

                    break;
                }

                case 1:
                {
                    music = !music;

                    replaceLine(getString(22) + " " + (music ? getString(23) : getString(24)), 1);

                    break;
                }

                case 2:
                    nextState = 15;
                    break;
                }
            }

            break;
        }

        // Confirming quit stops sound and shows the exit screen, which then ends the application.
        case 14:
        {
            if (okAction)
            {
                okAction = false;

                switch (id)
                {
                case 0:
                    nextState = 8;
                    break;

                case 1:
                    ScoreStore.stop();
                    nextState = 6;
                    break;
                }
            }

            break;
        }

        case 15:
        {
            if (okAction)
            {
                okAction = false;

                switch (id)
                {
                case 0:
                    nextState = 11;
                    break;

                // Clearing the character makes the next game start at character choice.
                case 1:
                    data[0][0] = -1;
                    nextState = 11;
                    break;
                }
            }

            break;
        }
        }

        return nextState;
    }

    /**
     * Sets up a choice screen for drawPadlockMenu: labels widen textWidth, the first choice is
     * selected and the picture is centred.
     */
    private void showChoices(String title, Image images[], int backgroundColor, String labels[], boolean unlockedChoices[])
    {
        this.title = title;
        choiceImages = images;
        unlocked = unlockedChoices;

        choiceLines = new char[labels.length][];
        textWidth = 0;

        for (int i = 0; i < labels.length; i++)
        {
            int w;

            if ((w = mediumFont.stringWidth(labels[i])) > textWidth)
                textWidth = w;

            choiceLines[i] = labels[i].toCharArray();
        }

        choiceIndex = 0;

        setIconPos(screenWidth / 2, screenHeight / 2 - getLineHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        hasTitle = title != null;
    }

    private void setIconPos(int x, int y, int anchor)
    {
        iconX = x;
        iconY = y;
        iconAnchor = anchor;
    }

    /**
     * Draws the selected choice's picture, then its header, then either the whole label list with
     * the selection pulsing and a padlock on a locked choice, or a single label panel. A locked
     * choice's single panel shows string 44 instead of its label.
     */
    private void drawPadlockMenu(Graphics g, boolean drawPlate, boolean drawList)
    {
        Image padlock = loadImage("padlock");

        backgroundColor = 0x754788;
        fillBackground(g, false);

        if (choiceImages[choiceIndex] != null)
        {
            int w = choiceImages[choiceIndex].getWidth();

            if (drawPlate)
            {
                drawPanel(g, iconX - w / 2, iconY - w / 2, w, w, false, false);
            }
            else
            {
                int h = choiceImages[choiceIndex].getHeight();
                fillArea(g, iconX - w / 2 + 4, iconY - h / 2 + 4, w, h);
            }

            g.drawImage(choiceImages[choiceIndex], iconX, iconY, iconAnchor);
        }

        drawHeader(g, true);

        if (drawList)
        {
            // Draw centered menu list of choices
            int lineHeight = getLineHeight();
            int borderAvailable;

            // Uses the same row budget as drawMenu: above 6 rows, part of the excess is given
            // back.
            if ((borderAvailable = (screenHeight - softKeyHeight()) / lineHeight - 1) > 6)
                borderAvailable -= (borderAvailable - 5) / 2;

            int count;

            if ((count = choiceLines.length) > borderAvailable)
                count = borderAvailable;

            int h = count * lineHeight;

            int x;
            switch (textAlign & 0x7F)
            {
            case 1:
                x = anchorX - textWidth;
                break;
            case 2:
                x = anchorX - textWidth / 2;
                break;
            default:
                x = anchorX;
                break;
            }

            int offset;
            switch (anchorMode)
            {
            case 2:
                offset = anchorY - h / 2;
                break;

            case 4:
                offset = anchorY - h;
                break;

            default:
                offset = anchorY;
                break;
            }

            drawPanel(g, x, offset, textWidth, h, choiceLines.length > 1, choiceLines.length > 1);

            // firstLine - 1 maps the 1-based menu window onto the 0-based choice labels.
            for (int i = firstLine - 1; i < firstLine + count - 1; i++)
            {
                int color = (i == choiceIndex ? pulseColor() : textColor1);

                drawText(g, x + (textWidth / 2), offset, choiceLines[i], 0, choiceLines[i].length, color, Graphics.HCENTER | Graphics.TOP);

                offset += lineHeight;
            }

            if (!unlocked[choiceIndex])
            {
                int anchor, px, py;

                if (choiceImages[choiceIndex] != null)
                {
                    anchor = iconAnchor;
                    // The padlock is drawn 3/7 of the picture's width up and left of the picture's
                    // anchor point, or at the bottom centre when there is no picture.
                    px = iconX - (choiceImages[choiceIndex].getWidth() * 3) / 7;
                    py = iconY - (choiceImages[choiceIndex].getWidth() * 3) / 7;
                }
                else
                {
                    px = screenWidth / 2;
                    py = screenHeight - 1;
                    anchor = Graphics.BOTTOM | Graphics.HCENTER;
                }
                g.drawImage(padlock, px, py, anchor);
            }
        }
        else
        {
            softKeyHeight();
            int h = getLineHeight();
            int y;

            switch (anchorMode)
            {
            case 2:
                y = anchorY - h / 2;
                break;

            case 4:
                y = anchorY - h;
                break;

            default:
                y = anchorY;
                break;
            }

            int width = 0;

            if (!unlocked[choiceIndex])
            {
                char[] cc = getString(44).toCharArray();

                // The panel width adds 3 pixels per character to the plain text width.
                for (int i = 0; i < cc.length; i++)
                    width += mediumFont.charWidth(cc[i]) + 3;

                int x;
                switch (textAlign & 0x7F)
                {
                case 1:
                    x = anchorX - width;
                    break;
                case 2:
                    x = anchorX - width / 2;
                    break;
                default:
                    x = anchorX;
                    break;
                }

                drawPanel(g, x, y, width, h, true, true);

                g.drawImage(padlock, iconX - (choiceImages[choiceIndex].getWidth() / 3), iconY - (choiceImages[choiceIndex].getHeight() / 3), iconAnchor);
                drawText(g, x + (width / 2), y, cc, 0, cc.length, 0xFFA57CB0, Graphics.HCENTER | Graphics.TOP);
                return;
            }

            for (int i = 0; i < choiceLines[choiceIndex].length; i++)
                width += mediumFont.charWidth(choiceLines[choiceIndex][i]) + 3;

            int x;
            switch (textAlign & 0x7F)
            {
            case 1:
                x = anchorX - width;
                break;
            case 2:
                x = anchorX - width / 2;
                break;
            default:
                x = anchorX;
                break;
            }

            drawPanel(g, x, y, width, h, true, true);
            drawText(g, x + (width / 2), y, choiceLines[choiceIndex], 0, choiceLines[choiceIndex].length, 0xFF92A3FF, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void clearChoices()
    {
        title = null;
        choiceImages = null;
        choiceLines = null;
    }

    /**
     * Lays text out as a timed payout: centred, 80% of the screen wide, bottom-anchored a line
     * above the screen edge, with no scroll bar. drawPlate frames the text.
     */
    private void showPayout(Image image, String text, boolean drawPlate)
    {
        resetTextBuffer();

        mainImage = image;
        textWidth = (screenWidth * 80) / 100;
        hasTitle = false;

        scrollable = false;
        scrollVisible = false;
        pageMode = true;
        fixedPanel = drawPlate;

        textAlign = 2;
        anchorX = (screenWidth / 2);
        anchorMode = 4;
        anchorY = (screenHeight) - getLineHeight();
        appendText(text);
    }

    private void drawPayout(Graphics g)
    {
        drawTextPanel(g, 0xFF93C4, fixedPanel, false, (scrollOffset + pageSize < lineCount ? true : false), true);
    }

    private void clearAndReset()
    {
        mainImage = null;
        clearText();
    }

    /**
     * Shows a list one entry at a time: textWidth fits the widest entry, capped at 80% of the
     * screen, and the first entry is placed in the text buffer.
     */
    private void showList(Image image, String title, String[] items)
    {
        int lineHeight = getLineHeight();

        menuItems = items;

        textWidth = 0;

        for (int i = 0; i < menuItems.length; i++)
        {
            int w;

            if ((w = mediumFont.stringWidth(menuItems[i])) > textWidth)
                textWidth = w;
        }

        if (textWidth > (screenWidth * 80) / 100)
            textWidth = (screenWidth * 80) / 100;

        if (title == null)
        {
            hasTitle = false;
        }
        else
        {
            hasTitle = true;
        }

        scrollable = false;
        scrollVisible = true;
        pageMode = false;
        fixedPanel = false;

        textAlign = 2;
        anchorX = (screenWidth / 2);
        anchorMode = 4;

        anchorY = ((screenHeight - (lineHeight + softKeyHeight())) / 2) + (lineHeight * 130) / 100;

        choiceIndex = 0;
        showListItem();

        this.title = title;
        mainImage = image;
    }

    // Put the text of the selected list entry into the text buffer
    private void showListItem()
    {
        // The buffer is rebuilt from scratch each time, so the pages of the previous entry do not
        // remain.
        resetTextBuffer();
        appendText(menuItems[choiceIndex]);
    }

    /**
     * Both scroll arrows show whenever there is more than one entry, since moving wraps in both
     * directions.
     */
    private void drawListPanel(Graphics g)
    {
        boolean showScroll = false;

        if (menuItems != null && menuItems.length > 1)
            showScroll = true;

        drawTextPanel(g, -1, true, showScroll, showScroll, true);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void clearAll()
    {
        mainImage = null;
        title = null;
        choiceLines = null;

        clearText();
    }

    protected final void playSound(int mode)
    {
        if (sound)
            ScoreStore.play(mode, 1);
    }

    /**
     * Plays only while sound is on and the game is not suspended.
     */
    protected final void playTone(int mode, int duration)
    {
        if (sound && screenMode == SCREENMODE_PLAY)
            ScoreStore.play(mode, duration);
    }

    /**
     * Returns 0 for any input, so the language menu is not shown.
     */
    public final int lookupLanguage(String s)
    {
        return 0;
    }

    /**
     * Reads the language resource named by the path plus "." plus the locale code: a four-byte
     * length followed by that many bytes, read in a loop until all have arrived. The bytes are
     * then wrapped in a stream that getString can reset and seek in.
     */
    public final void loadLanguage(String full, String selected, int localeIndex)
    {
        languageId = 0;

        try
        {
            InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(full + "." + localeCodes[languageId]);
            DataInputStream dis = new DataInputStream(is);

            try
            {
                int numBytes = dis.readInt();
                babbleData = new byte[numBytes];

                int totBytes = 0;

                while ((totBytes += dis.read(babbleData, totBytes, numBytes - totBytes)) < numBytes)
                    ;
            }
            finally
            {
                dis.close();
            }
        }
        catch (IOException e)
        {
            System.out.println("ERROR: Couldn't load babble file." + e);
        }

        babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));
    }

    /**
     * Ids 0 to 8 come from baseStrings. Higher ids index a table of four-byte offsets at the start
     * of the data, each counted from the end of its own entry: for id 12 the entry is at bytes 12
     * to 15, and an offset of 100 leads to byte 116, where two bytes are skipped and readUTF reads
     * the string. A read failure returns null.
     */
    public final String getString(int whichString)
    {
        try
        {
            if (whichString <= 8)
            {
                return baseStrings[whichString][languageId];
            }

            whichString -= 9;

            // reset goes back to byte 0, since a ByteArrayInputStream is at its start until a mark
            // is set.
            babbleStream.reset();
            babbleStream.skip(whichString << 2);

            // Skip to location in file where string starts
            babbleStream.skip(babbleStream.readInt());

            // Skip string length
            babbleStream.skip(2);

            return babbleStream.readUTF();
        }
        catch (IOException e)
        {
            System.out.println("Couldn't find word " + whichString + " " + e);
            return null;
        }
    }
}
