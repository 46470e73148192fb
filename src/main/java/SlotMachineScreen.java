/*
 * Runs a three-reel slot machine screen with holds, nudges and a row of ticket slots, plus a bonus
 * stage that slides in from above once eight tickets are lit or certain symbols line up. The host
 * calls nextStateFor once per frame to advance the current machineState (input flags, reel easing,
 * bonus logic, banner slides, event timers) and drawScene to paint the layout that state needs.
 * Every state change goes through setMachineState, which rewires the soft-key commands, starts
 * timed popup events and records returnState so that PLAY_GAME_RESUMED can continue a round.
 * Winnings count up from winRoll into pendingWin before they reach the balance in data[2][0].
 * startGame must run before play, because it loads the sprites whose frame sizes the reel and
 * wheel code use for its positions.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlotMachineScreen extends GameScreen {

    /**
     * Image resource names listed in index order; startGame loads the same names directly as
     * strings, and the background is chosen as bg1 to bg3 from levelIndex + 1.
     */
    final static String[] imageNames = {
		/* 0 */"sp3",
		/* 1 */"bg1",
		/* 2 */"bg2",
		/* 3 */"bg3",
		/* 4 */"box",
		/* 5 */"blur",
		/* 6 */"ri",
		/* 7 */"nu",
		/* 8 */"rb",
		/* 9 */"bb",
		/* 10 */"ms_top",
		/* 11 */"ms_mid",
		/* 12 */"ms_bot",
		/* 13 */"ti",
		/* 14 */"ti_b",};

    /**
     * machineState values. Their order matters: setMachineState records only states above
     * PLAY_GAME_RESUMED (60) in returnState, and PLAY_GAME_RESUMED restores only a returnState
     * strictly between 60 and STATE_GAME_LEAVE (75). During a transition machineState is -1.
     */
    private final static int PLAY_GAME_BONUS = 64;
    private final static int PLAY_GAME_NUDGE = 70;
    private final static int PLAY_GAME_RESUMED = 60;
    private final static int PLAY_GAME_READY = 61;
    private final static int PLAY_GAME_WHEELSPIN = 63;
    private final static int STATE_MACHINE_MENU = 59;
    private final static int PLAY_GAME_BANNER_ANIMATE_UP = 69;
    private final static int PLAY_GAME_BANNER_ANIMATE_DOWN = 71;
    private final static int PLAY_GAME_BANNER_LOSE_POT = 73;
    private final static int STATE_GAME_LOST_NO_MONEY = 76;
    private final static int STATE_GAME_LEAVE = 75;
    private final static int STATE_RESUME_GAME = 77;
    /**
     * Starts at -1; drawBonus flips it between 0 and 1 while a guess is open, and updateBonus
     * compares using whichever value was showing when primary locked in the guess.
     */
    private int labelState = -1;
	
    /**
     * Bonus pot shown during PLAY_GAME_BONUS. nextStateFor feeds it from winRoll a part at a time,
     * and entering PLAY_GAME_BANNER_ANIMATE_DOWN pays it into roundWin and the balance.
     */
    private int pendingWin = 0;
    private int winRoll = 0;
    /**
     * Money won since the last reset; STATE_RESUME_GAME passes it to checkLoan and then zeroes it.
     */
    private int roundWin = 0;
    /**
     * Current timed event, 0 when none. startEventWithText sets these fields and updateEvent
     * clears them once eventDuration ms have passed since eventStart; several states wait for
     * eventType to return to 0 before moving on.
     */
    int eventType = 0;
    long eventStart = 0L;
    long eventDuration = 0L;
    /**
     * Amount text for events 10 and 11; STATE_RESUME_GAME waits until updateEvent resets it to
     * null.
     */
    String eventText;

    /**
     * Vertical slide between 0 (machine in view) and screenHeight (bonus grid in view); the
     * machine is drawn at this offset and the bonus at this offset minus screenHeight.
     */
    private int bannerOffset = 0;
    private int savedState = -1;

    /**
     * Low 16 bits count the spins in a row that kept their tickets; bits from 0x10000 upward are a
     * flash countdown. While the count is nonzero, entering PLAY_GAME_WHEELSPIN leaves tickets as
     * they are.
     */
    int streak = 0;
    /**
     * Number of lit ticket slots, from 0 to 8; reaching 8 sends play into the bonus stage.
     */
    int tickets = 0;

    SpriteSheet blurSprite;
    SpriteSheet rbSprite;
    SpriteSheet bbSprite;

    Image msTopImage;
    Image msMidImage;
    Image msBotImage;
    SpriteSheet numberSprite;
    SpriteSheet tiSprite;
    SpriteSheet tiBSprite;
    Image sp3Image;
    Image bgImage;
    Image boxImage;
    private SpriteSheet reelSprite;

    Random random = new Random(System.currentTimeMillis());

    int nudges = 0;
    boolean holdsGranted = false;
    /**
     * Per-reel arrays indexed 0 to 2: blur timing and frame counter, the row each reel eases
     * toward, its pixel scroll offset, the row it finally stopped on, and whether it is held.
     */
    private long[] spinDurations = new long[3];
    private long[] spinStartTimes = new long[3];
    private byte[] spinTicks = new byte[3];
    private int[] targetRow = new int[3];
    private int[] reelOffset = new int[3];
    private int[] stopRow = new int[3];
    private boolean[] held = new boolean[3];
    /**
     * 0 is spinning blur, 1 is easing toward targetRow, 2 is stopped; all reels start stopped.
     */
    private int[] reelState = {2, 2, 2};
    /**
     * Each reel has 16 rows. Bits 0xf are the symbol compared for three of a kind and looked up in
     * payTable column 0, the low byte is the reel sprite frame (14 is swapped per level in
     * drawReels), and bits 0xf00 hold a multiplier of 1 to 3 that is drawn on the icon and adds
     * that many tickets. Example: 0x305 is symbol 5, frame 5, multiplier 3.
     */
    private static final int[][] reelStrips = {
        {0x109, 0xa, 0x2, 0x305, 0x3, 0x209, 0x4, 0x1, 0x102, 0xe, 0x9, 0x207, 0x2, 0x9, 0x104, 0x3},
        {0x309, 0x1, 0x2, 0x10a, 0x5, 0x9, 0xe, 0x207, 0x2, 0x3, 0x109, 0x4, 0x102, 0x9, 0x203, 0x4},
        {0x209, 0xe, 0x2, 0x303, 0x7, 0x9, 0x5, 0x10a, 0x2, 0x4, 0x109, 0x3, 0x2, 0x9, 0x204, 0x1}
     };
    /**
     * returnState and returnFrame remember the last in-round state and the drawCount at that
     * moment so PLAY_GAME_RESUMED can return there.
     */
    private int machineState,  returnState,  returnFrame;
    /**
     * Static, so all instances share these soft keys. They are rebuilt whenever a label changes,
     * because a MIDP Command's label is fixed when it is constructed.
     */
    private static Command secondaryCommand;
    private static Command primaryCommand;
    String primaryLabel,  secondaryLabel;
    /**
     * Set by commandAction or keyPressed and consumed once by nextStateFor. resultReady marks a
     * locked-in bonus guess that waits for the wheel to settle.
     */
    private boolean primaryPressed,  secondaryPressed,  resultReady;

    private static int[] soundIds;

    public boolean resumable;
    /**
     * Bonus grid of 30 cells read row by row, six per row. Element 0 is the cell's mark: 0 open,
     * positive highlighted, -1 taken. Element 1 is its outcome: 0xffffffff (-1) is a blocked cell
     * that is neither drawn nor picked, 0 pays the level's top payout and ends the bonus, 1 loses
     * the pot, 2 restarts the number wheel, and any other value pays the top payout times value /
     * 0x6400, so 0x3200 pays half.
     */
    private int[][] cellGrid = {
        {0, 0x100}, {0, 0x0}, {0, 0x2}, {0, 0x4600}, {0, 0x3200}, {0, 0x900}, {0, 0x800}, {0, 0x4600}, {0, 0x400}, {0, 0x5a00}, {0, 0x1}, {0, 0x4600}, {0, 0x1}, {0, 0x500},
        {0, 0xffffffff}, {0, 0xffffffff},
        {0, 0x2}, {0, 0x600}, {0, 0x5a00}, {0, 0x100}, {0, 0xffffffff}, {0, 0xffffffff}, {0, 0x700}, {0, 0x3200}, {0, 0x2}, {0, 0x300}, {0, 0x3200}, {0, 0x1e00}, {0, 0x4600}, {0, 0x0}
    };
    private int selectedCell = 0;
    /**
     * gridCols * gridRows must equal cellGrid.length (6 * 5 = 30), or drawBonus would not cover
     * every cell.
     */
    private int gridCols = 6;
    private int gridRows = 5;
    /**
     * Spin cost per levelIndex; the spin, menu and resume code all index it with levelIndex, so
     * levelIndex must stay between 0 and 2.
     */
    private static final int[] costs = {250, 750, 2000};
    /**
     * One row per symbol: column 0 is the reel symbol (reelStrips & 0xf), columns 1 to 3 are the
     * payouts for levelIndex 0 to 2. Row 0 is also the top prize used by getLimit and the bonus
     * grid. Example: three of symbol 3 at levelIndex 1 pays 4000.
     */
    private static final int[][] payTable = {
        {10, 10000, 25000, 50000},
        {5, 1500, 8000, 20000},
        {1, 800, 5000, 12000},
        {3, 650, 4000, 10000},
        {4, 500, 3000, 8000},
        {2, 350, 2000, 6000},
        {9, 250, 1500, 5000}
    };
    static final int[] betLevels = {250, 750, 2000};

    private static int whiteColor = 0xffffff,  blackColor = 0x0;
    private int bgColor = 0xb531;
    /**
     * Offsets from the screen centre for the eight ticket slots; the y values alternate between 15
     * and 26, so the slots zigzag across 102 pixels.
     */
    private static final int[][] symbolPositions = {{-51, 15}, {-36, 26}, {-22, 15}, {-7, 26}, {7, 15}, {22, 26}, {36, 15}, {51, 26}};
    private String messageText = "";
    /**
     * Number wheel blur timing: phase 0 lasts spinWaitMillis counted from spinStartTime.
     */
    long spinStartTime = 0L;
    long spinWaitMillis = 0L;
    int tickCount = 0;
    /**
     * Sub-phase shared by the reels and the bonus. Reels: 0 while spinning and 2 once settled.
     * Bonus: 0 wheel blur, 1 wheel easing, 2 waiting for a guess, 10 highlight flickering over
     * cells, 11 revealing the picked cell.
     */
    int roundPhase = 0;
    int targetIndex;
    int resultIndex;
    /**
     * Pixel scroll of the number wheel. It settles on targetIndex, stopIndex records where it
     * stopped, and resultIndex keeps the previous stop so the next stop can be compared with it.
     */
    int wheelOffset = 0;
    int stopIndex;
    /**
     * Values printed on the twelve wheel positions; guesses compare these values, not the
     * positions.
     */
    private static byte[] symbolOrder = {1, 9, 6, 7, 10, 2, 12, 5, 8, 3, 11, 4};
    private static final int symbolCount = symbolOrder.length;
    /**
     * Correct bonus guesses in a row; it scales the reward in winGuess.
     */
    private int consecutiveWins;

    /**
     * Sets store to this instance, marks the static sound slots as not loaded and clears the hold
     * and ticket state. No image is loaded until startGame.
     */
    public SlotMachineScreen(Gamelet gamelet) {
        super(gamelet);
        this.consecutiveWins = 0;
        this.reelsSpinning = false;
        super.store = this;
        this.soundIds = new int[6];
        prepareView();
        resumable = false;
        clearRound();
    }

    /**
     * Marks all six sound slots as not loaded (-1).
     */
    protected final void prepareView() {
        for (int i = 0; i <= 5; i++) {
            soundIds[i] = -1;
        }
    }

    protected final void initGameData() {
        // The sound ids are indexed 0 to 4 and used as playSound(soundIds[n]) throughout this class.
        // Until this method runs, every entry stays -1.
        soundIds[0] = ScoreStore.loadSound("bank_cash", soundIds[0]);
        soundIds[1] = ScoreStore.loadSound("hi", soundIds[1]);
        soundIds[2] = ScoreStore.loadSound("lose_money", soundIds[2]);
        soundIds[3] = ScoreStore.loadSound("nudge", soundIds[3]);
        soundIds[4] = ScoreStore.loadSound("reel_combo", soundIds[4]);
    }

    /**
     * Both -5 and KEY_NUM5 count as the accept key, matching the keys that keyPressed treats as a
     * primary press.
     */
    protected final boolean acceptKey(int key) {
      return (key == -5 || key == KEY_NUM5);
    }

    /**
     * Only records which soft key fired; nextStateFor acts on the flag on its next call, so the
     * state change happens inside the frame update.
     */
    public final void commandAction(Command command, Displayable display) {
        super.commandAction(command, display);
        if (command == primaryCommand) {
            primaryPressed = true;
        } else if (command == secondaryCommand) {
            secondaryPressed = true;
        }
    }

    /**
     * Builds the soft-key commands, loads any image that setPaused released, then enters either
     * the resumed round or the machine menu. The background is reloaded on every call because its
     * name depends on levelIndex.
     */
    protected final void startGame(boolean animate) {
        primaryLabel = getString(139);
        secondaryLabel = getString(6);
        primaryCommand = new Command(primaryLabel, Command.OK, 1);
        secondaryCommand = new Command(secondaryLabel, Command.SCREEN, 2);

        if (sp3Image == null) {
            sp3Image = loadImage("sp3");
        }
        if (blurSprite == null) {
            blurSprite = new SpriteSheet(loadImage("blur"), 3, 0);
        }
        if (rbSprite == null) {
            rbSprite = new SpriteSheet(loadImage("rb"), 2, 0);
        }
        if (bbSprite == null) {
            bbSprite = new SpriteSheet(loadImage("bb"), 2, 0);
        }
        if (reelSprite == null) {
            // The reel sprite's frameHeight is the row pitch for all reel scrolling and placement,
            // so it must be loaded before placeReels runs.
            reelSprite = new SpriteSheet(loadImage("ri"), 11, 1);
        }
        if (numberSprite == null) {
            // Ten digit frames, used for the multipliers on reel icons, the nudge counter and the
            // wheel values.
            numberSprite = new SpriteSheet(loadImage("nu"), 10, 0);
        }
        if (msTopImage == null) {
            msTopImage = loadImage("ms_top");
        }
        if (msMidImage == null) {
            msMidImage = loadImage("ms_mid");
        }
        if (msBotImage == null) {
            msBotImage = loadImage("ms_bot");
        }
        bgImage = loadImage("bg" +
            (super.levelIndex + 1));
        if (boxImage == null) {
            boxImage = loadImage("box");
        }
        if (tiSprite == null) {
            tiSprite = new SpriteSheet(loadImage("ti"), 6, 0);
        }
        if (tiBSprite == null) {
            tiBSprite = new SpriteSheet(loadImage("ti_b"), 6, 0);
        }

        addCommand(super.okCommand);
        // A resumable screen goes through PLAY_GAME_RESUMED, which picks the state to return to;
        // otherwise the reels get new random rows and the menu opens.
        if (resumable) {
            System.out.println("RESUME");
            setMachineState(PLAY_GAME_RESUMED);
        } else {
            roundWin = 0;
            placeReels();
            setMachineState(STATE_MACHINE_MENU);
        }
        // roundPhase 2 marks the reels as settled, so paintButtons can light the primary key and
        // addTickets stays inactive until the next spin.
        roundPhase = 2;
    }

    /**
     * Removes the round's soft keys. With releaseImages it also frees every sprite and drops each
     * image reference, so the null checks in startGame reload them.
     */
    protected final void setPaused(boolean releaseImages) {
        System.out.println("leaveGame S");
        removeCommand(primaryCommand);
        removeCommand(secondaryCommand);
        removeCommand(super.selectCommand);
        removeCommand(super.altCommand);
        if (releaseImages) {
            if (reelSprite != null) {
                reelSprite.release();
            }
            reelSprite = null;
            if (blurSprite != null) {
                blurSprite.release();
            }
            blurSprite = null;

            if (rbSprite != null) {
                rbSprite.release();
            }
            rbSprite = null;
            if (bbSprite != null) {
                bbSprite.release();
            }
            bbSprite = null;

            if (numberSprite != null) {
                numberSprite.release();
            }
            numberSprite = null;
            if (tiSprite != null) {
                tiSprite.release();
            }
            tiSprite = null;
            if (tiBSprite != null) {
                tiBSprite.release();
            }
            tiBSprite = null;

            sp3Image = msTopImage = msMidImage = msBotImage = bgImage = boxImage = null;
        }
        System.out.println("leaveGame E");
    }

    /**
     * True when money covers one spin at that level, for example 750 or more at levelIndex 1.
     */
    protected final boolean validateSpend(int levelIndex, long money) {
      return money >= costs[levelIndex];
    }

    /**
     * The top-row payout for the current level: 10000, 25000 or 50000 for levelIndex 0, 1 or 2.
     */
    protected final int getLimit() {
        return payTable[0][super.levelIndex + 1];
    }

    /**
     * Paints the bonus stage at displayY = bannerOffset - screenHeight: the machine frame, a
     * centred 6 by 5 grid of 25-pixel cells, the box 75 pixels in from the grid corner and, when
     * the stage is fully shown or the banner is at rest, the number wheel with its guess label.
     */
    private void drawBonus(Graphics g) {

        g.setClip(0, 0, screenWidth, screenHeight);
        int displayY = bannerOffset - screenHeight;
        drawMachineFrame(g, displayY);
        int gridStartY = 0;

        g.setClip(0, 0, screenWidth, screenHeight);
        int gridWidth = gridCols * 25;
        int gridHeight = gridRows * 25;
        int startX = (screenWidth - gridWidth) / 2;
        int startY = displayY + (screenHeight - gridHeight) / 2;

        g.setColor(0);
        // Two nested rectangles one pixel apart give the grid a two-pixel border.
        g.drawRect(startX - 1 - 1, startY - 1 - 1, gridWidth + 1, gridHeight + 1);
        g.drawRect(startX - 1 - 1 + 1, startY - 1 - 1 + 1, gridWidth - 1, gridHeight - 1);

        int x;
        // Draws one two-pixel vertical divider per column; the next loop draws the horizontal
        // dividers and fills the cells row by row.
        for (int row = 0; row < gridCols; row++) {
            g.setColor(0);
            x = (startX - 2) + row * 25;
            g.fillRect(x, startY - 2, 1 + 1, gridHeight);
        }

        int col, y;
        for (x = 0; x < gridRows; x++) {
            g.setColor(0);
            y = (startY - 2) + x * 25;
            g.fillRect(startX - 2, y, gridWidth, 1 + 1);
            for (col = 0; col < gridCols; col++) {
                int cell = x * gridCols + col;
                // Taken cells (mark -1) and blocked cells (0xffffffff) are left unpainted; the
                // highlighted cell is red and open cells are light grey.
                if (cellGrid[cell][0] >= 0 && cellGrid[cell][1] != 0xffffffff) {
                    if (cellGrid[cell][0] > 0) {
                        g.setColor(0xff0000);
                    } else {
                        g.setColor(0xeeeeee);
                    }
                    g.fillRect(startX + col * 25, startY + 25 * x, 25 - 2, 25 - 2);
                }
            }
        }

        // Moves the origin three cells (75 pixels) in, less one, so the box and the wheel are
        // centred there.
        startX = startX + 75 - 1;
        startY = startY + 75 - 1;
        g.setClip(startX - 25, startY - 25, 50, 50);
        g.drawImage(boxImage, startX, startY, Graphics.HCENTER | Graphics.VCENTER);

        // The wheel and its label show only when the bonus is fully in view in PLAY_GAME_BONUS, or
        // when bannerOffset is 0.
        if ((machineState == PLAY_GAME_BONUS && bannerOffset == screenHeight) || bannerOffset == 0) {
             g.setClip(startX - 10, startY - 10, 20, 20);
            int itemHeight = numberSprite.frameHeight;
            switch (roundPhase) {
                case 0:
                    blurSprite.drawFrame(g, startX, startY, tickCount % 3, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 2:
                case 1:
                    // Draws all twelve values stacked itemHeight apart around wheelOffset; any
                    // value pushed off screen moves by one full wheel height so the strip loops.
                    for (int i = 0; i < symbolCount; i++) {
                        int symbolY = startY - wheelOffset + i * itemHeight;
                        if (symbolY > screenHeight) {
                            symbolY -= itemHeight * symbolCount;
                        }
                        if (symbolY < 0) {
                            symbolY += itemHeight * symbolCount;
                        }

                        int digit = symbolOrder[i];
                        int digitX = startX;
                        // Values 10 to 12 are drawn as a 1 frame followed by the units digit; for
                        // 12 the second frame is 2.
                        if (digit > 0x9) {
                            x = digitX - (numberSprite.frameWidth / 2 + 1);
                            numberSprite.drawFrame(g, x, symbolY, 0x1, Graphics.HCENTER | Graphics.VCENTER);
                            digitX = x + numberSprite.frameWidth;
                            digit -= 0xa;
                        }
                        numberSprite.drawFrame(g, digitX, symbolY, digit, Graphics.HCENTER | Graphics.VCENTER);
                    }
                default:
                    break;
            }
            if ((roundPhase == 0 || roundPhase == 2 || roundPhase == 1)) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setFont(titleFont);
                // While a guess is open the label changes with drawCount: drawCount % 10 of 6 to 9
                // gives 0 and 0 to 5 gives 1. Once primary locks the guess, resultReady stops the
                // changes, so the label that was showing stays.
                if (roundPhase == 2 && !resultReady) {
                    if ((super.drawCount % 10) > 5) {
                        labelState = 0;
                    } else {
                        labelState = 1;
                    }
                }
                g.setColor(0xeeeeee);
                if (labelState == 0) {
                    g.drawString(getString(152), startX, startY - 25, Graphics.TOP | Graphics.HCENTER);
                } else if (labelState == 1) {
                    g.drawString(getString(153), startX, startY + 25 - 1 - 1, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
        paintButtons(g, displayY);
    }

    private void drawLevelBackground(Graphics g, int displayY) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Without a background image the area down to displayY + screenHeight is filled with
        // bgColor.
        if (bgImage != null) {
            g.drawImage(bgImage, 0, displayY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(bgColor);
            g.fillRect(0, 0, screenWidth, displayY + screenHeight);
        }
    }

    /**
     * Chooses the layout for machineState. During a transition machineState is -1 and no case
     * matches, so only the event popup is painted.
     */
    protected final void drawScene(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(bgColor);
        switch (machineState) {
            case STATE_MACHINE_MENU:
                // While the balance cannot cover a spin, the header alternates between two strings
                // (drawCount % 7 above 3).
                if (!validateSpend(levelIndex, data[2][0]) && (super.drawCount % 7) > 3) {
                    setHeaderText(getString(95));
                } else {
                    setHeaderText(getString(90));
                }
                drawMenu(g, false, true, true);
                break;
            case PLAY_GAME_READY:
            case PLAY_GAME_WHEELSPIN:
            case PLAY_GAME_NUDGE:
            case STATE_GAME_LEAVE:
            case STATE_GAME_LOST_NO_MONEY:
            case STATE_RESUME_GAME:
                drawMachine(g);
                paintMessage(g, bannerOffset);
                break;
            case PLAY_GAME_BONUS:
                drawBonus(g);
                paintMessage(g, -screenHeight + bannerOffset);
                break;
            // During a banner slide both layers are drawn: the machine pushed down by bannerOffset
            // and the bonus just above it.
            case PLAY_GAME_BANNER_ANIMATE_UP:
            case PLAY_GAME_BANNER_ANIMATE_DOWN:
            case PLAY_GAME_BANNER_LOSE_POT:
                drawMachine(g);
                drawBonus(g);
                break;
        }
        paintEventText(g);
    }

    /**
     * Chooses the line that paintMessage shows: a prompt that blinks on alternate frames while
     * nudges or holds are available, the pot during the bonus, and the balance otherwise.
     */
    private void updateMessageText() {
        if (nudges > 0) {
            if ((super.drawCount % 2) == 0) {
                messageText = getString(141);
            } else {
                messageText = " ";
            }
        } else if (holdsGranted) {
            if ((super.drawCount % 2) == 0) {
                messageText = getString(142);
            } else {
                messageText = " ";
            }
        } else if (machineState == PLAY_GAME_BONUS) {
            messageText = formatMoney(pendingWin);
        } else {
            messageText = formatMoney(data[2][0]);
        }
    }

    private void paintMessage(Graphics g, int displayY) {
        // The message is drawn centred, five pixels below displayY, in white.
        char[] text = messageText.toCharArray();
        this.drawText(g, screenWidth / 2, displayY + 5, text,
                0, text.length, whiteColor, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Centre keys set primaryPressed only in the two states that use it; '1' to '3' pick a reel.
     * Both holdReel and nudgeReel are called, and each does nothing unless its own condition holds
     * (holdsGranted, or nudges left on a stopped reel). super.keyPressed still receives every key.
     */
    public final void keyPressed(int key) {
        switch (key) {
            case -5:
            case KEY_NUM5:
                if (machineState == PLAY_GAME_READY || machineState == PLAY_GAME_BONUS) {
                    primaryPressed = true;
                }
                break;

            case '1':
                if (machineState == PLAY_GAME_READY) {
                    holdReel(0);
                    nudgeReel(0);
                }
                break;

            case '2':
                if (machineState == PLAY_GAME_READY) {
                    holdReel(1);
                    nudgeReel(1);
                }
                break;

            case '3':
                if (machineState == PLAY_GAME_READY) {
                    holdReel(2);
                    nudgeReel(2);
                }
                break;

        }
        super.keyPressed(key);
    }

    /**
     * Picks a first highlighted cell and opens phase 10 with no guess pending.
     */
    private void startCellPick() {
        pickCell();
        roundPhase = 10;
        resultReady = false;
    }

    /**
     * Restarts the number wheel at phase 0 with a 1500 ms blur measured from now.
     */
    private void startWheelSpin() {
        roundPhase = 0;
        tickCount = 0;
        spinWaitMillis = 3 * 500;
        spinStartTime = System.currentTimeMillis();
    }

    private void holdReel(int i) {
        // Holds are only possible once they have been granted. The secondary soft key is
        // relabelled the first time each reel is held.
        if (holdsGranted) {
            if (!held[i]) {
                playSound(soundIds[1]);
                secondaryLabel = getString(28);
                removeCommand(secondaryCommand);
                secondaryCommand = new Command(secondaryLabel, Command.SCREEN, 2);
                addCommand(secondaryCommand);
            }
            // Holding a reel that is already held changes nothing except restarting the 1000 ms
            // event 4.
            held[i] = true;
            startEvent(4, 1000L);
        }
    }

    /**
     * Spends one nudge to move a stopped reel back by one row. Every other reel is marked held so
     * updateReels leaves it alone, and this reel is sent to ease toward the previous row; a reel
     * stopped on row 0 targets row 15. machineState is set directly, which skips the command and
     * returnState handling of setMachineState.
     */
    private void nudgeReel(int i) {

        if (nudges > 0 && reelState[i] == 2) {
            playSound(soundIds[3]);
            for (int j = 0; j < 3; j++) {
                held[j] = true;
            }
            held[i] = false;
            nudges--;
            machineState = PLAY_GAME_NUDGE;
            reelState[i] = 1;
            // roundPhase 0 lets addTickets count the moved reel when it stops.
            roundPhase = 0;
            int stopIdx = stopRow[i];
            stopIdx--;
            if (stopIdx < 0) {
                stopIdx += reelStrips[i].length;
            }
            targetRow[i] = stopIdx;
        }
    }

    /**
     * Draws the three 30-by-49 reel windows, 40 pixels apart and 110 pixels wide in total,
     * centred, each with its numbered hold button below it and its visible icon rows clipped to
     * the window.
     */
    private void drawReels(Graphics g) {
        int y = bannerOffset + 40;
        int x = (screenWidth - 110) / 2;
        g.setColor(blackColor);

        int reelX, reelY;
        reelX = x;
        reelY = y;
        for (int i = 0; i < 3; i++) {
            // Black backing 3 pixels larger than each window on every side.
            g.fillRect(reelX - 3, reelY - 3, 36, 55);
            reelX += 30 + 10;
        }

        for (int i = 0; i < 3; i++) {
            reelX = x;
            reelY = y;
            g.setClip(reelX, reelY, screenWidth, screenHeight);
            g.setFont(titleFont);
            int selectState = 0;
            // Buttons are lit on two of every three frames. While holds are on, a held reel stays
            // lit; with no holds and no nudges every button is dark.
            if ((super.drawCount % 3) <= 1) {
                selectState = 1;
            }
            if (holdsGranted) {
                if (held[i]) {
                    selectState = 1;
                }
            } else if (nudges == 0) {
                selectState = 0;
            }
            g.setFont(mediumFont);
            rbSprite.drawFrame(g, reelX + 15, reelY + 49 + 6, selectState, Graphics.HCENTER);
            if (selectState == 0) {
                // Graphics.setColor ignores the top byte, so these values draw black and red.
                g.setColor(0xff000000);
            } else {
                g.setColor(0xffff0000);
            }
            g.drawString(Integer.toString(i + 1), reelX + 15, reelY - 1 + 49 + rbSprite.frameHeight / 4 + 6, Graphics.TOP | Graphics.HCENTER);
            g.setColor(whiteColor);
            g.setClip(reelX, reelY, 30, 49);
            g.fillRect(reelX, reelY, 30, 49);
            // During event 1 (three of a kind) a black band across the centre row flashes on
            // alternate frames and the clip shrinks to it, so only the winning row shows.
            if (eventType == 1 && (super.drawCount % 2) == 0) {
                g.setColor(0);
                y = reelY + 24 - reelSprite.frameHeight / 2;
                g.fillRect(reelX, y, 30, reelSprite.frameHeight);
                g.setClip(reelX, y, 30, reelSprite.frameHeight);
            }
            switch (reelState[i]) {
                case 0:
                    blurSprite.drawFrame(g, reelX, reelY, spinTicks[i] % 3, 0);
                    break;
                case 2:
                case 1:
                    for (int j = 0; j < reelStrips[i].length; j++) {
                        int iconHeight = 24;
                        g.setClip(reelX, reelY, 30, 49);
                        // Row j sits j frame heights below the scroll offset, with the stop row
                        // centred 24 pixels down. Rows pushed off screen move by a full strip of
                        // 16 frames, so the reel loops.
                        int iconY = reelY + iconHeight - reelOffset[i] + j * reelSprite.frameHeight;
                        if (iconY > screenHeight) {
                            iconY -= reelSprite.frameHeight * 16;
                        }
                        if (iconY < 0) {
                            iconY += reelSprite.frameHeight * 16;
                        }
                        int iconIndex = reelStrips[i][j] & 0xff;
                        // Frames 14 and 15 become a level icon: frame 0, 6 or 8 for levelIndex 0,
                        // 1 or 2.
                        if (iconIndex == 14 || iconIndex == 15) {
                            switch (super.levelIndex) {
                                case 0:
                                    iconIndex = 0;
                                    break;
                                case 1:
                                    iconIndex = 6;
                                    break;
                                case 2:
                                    iconIndex = 8;
                                    break;
                            }
                        }
                        reelSprite.drawFrame(g, reelX, iconY, iconIndex, Graphics.VCENTER);
                        int multiplier = 0;
                        // The multiplier digit is drawn at the right edge of the icon's row.
                        switch (reelStrips[i][j] & 0xf00) {
                            case 0x100:
                                multiplier = 0x1;
                                break;
                            case 0x200:
                                multiplier = 0x2;
                                break;
                            case 0x300:
                                multiplier = 0x3;
                                break;
                        }
                        if (multiplier != 0) {
                            numberSprite.drawFrame(g, reelX + 30 - numberSprite.frameWidth, iconY, multiplier,
                                    Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    break;
            }
            // Steps to the next reel; reelX and reelY are taken again from x and y at the top of
            // the loop.
            y = bannerOffset + 40;
            x += 30 + 10;
        }
    }

    /**
     * Draws the eight ticket slots below the reels with frame levelIndex * 2 for a lit slot and
     * levelIndex * 2 + 1 for an unlit one, so each level owns a pair of frames; slots 3 and 7 use
     * the second sprite. The first tickets slots are lit.
     */
    private void drawTickets(Graphics g) {

        g.setClip(0, 0, screenWidth, screenHeight);
        int i = 0;
        int x = screenWidth / 2;
        int y = bannerOffset + 40;
        y += 49 + 6;
        y += bbSprite.frameHeight + 1;
        int iconOffset = super.levelIndex * 2;

        // Lit slots are skipped on odd frames during PLAY_GAME_BANNER_ANIMATE_UP and while the
        // streak flash countdown runs. i then stays 0, the next loop draws all eight unlit, and
        // the lit tickets blink.
        if ((machineState == PLAY_GAME_BANNER_ANIMATE_UP && (super.drawCount % 2) == 0) || (streak > 0x10000 && (super.drawCount % 2) == 0) || (machineState != PLAY_GAME_BANNER_ANIMATE_UP && streak < 0x10000)) {

            for (i = 0; i < tickets; i++) {
                if (i != 3 && i != 7) {
                    tiSprite.drawFrame(g, x + symbolPositions[i][0], y + symbolPositions[i][1],
                            iconOffset,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    tiBSprite.drawFrame(g, x + symbolPositions[i][0], y + symbolPositions[i][1],
                            iconOffset,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        for (int j = i; j < 8; j++) {
            if (j != 3 && j != 7) {
                tiSprite.drawFrame(g, x + symbolPositions[j][0], y + symbolPositions[j][1],
                        iconOffset + 1,
                        Graphics.HCENTER | Graphics.VCENTER);
            } else {
                tiBSprite.drawFrame(g, x + symbolPositions[j][0], y + symbolPositions[j][1],
                        iconOffset + 1,
                        Graphics.HCENTER | Graphics.VCENTER);
            }

        }
    }

    /**
     * Stacks the cabinet: the top image at displayY, the middle image repeated at every pixel row
     * from the top image's height down to where the bottom image starts, then the bottom image.
     */
    private void drawMachineFrame(Graphics g, int displayY) {
        drawLevelBackground(g, displayY);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(msTopImage, 0, displayY, Graphics.TOP | Graphics.LEFT);
        int i = msTopImage.getHeight();
        int maxDisplayY = screenHeight - msBotImage.getHeight();
        if (msMidImage == null) {
            displayY = screenHeight - msBotImage.getHeight();
        } else {
            for (; i < maxDisplayY; i++) {
                g.drawImage(msMidImage, 0, displayY + i, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.drawImage(msBotImage, 0, displayY + i, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Order matters: the frame first, then reels, tickets, soft keys and the nudge box over it.
     */
    private void drawMachine(Graphics g) {
        g.setFont(mediumFont);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawMachineFrame(g, bannerOffset);
        drawReels(g);
        drawTickets(g);
        paintButtons(g, bannerOffset);
        drawNudges(g);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Chooses the soft-key looks. rbState belongs to the secondary (right) key: it blinks between
     * 1 and 2 (drawCount % 7 up to 3 gives 1) or is 0 when inactive. bbState tells whether the
     * primary (left) key is usable.
     */
    private void paintButtons(Graphics g, int displayY) {

        int rbState = 0;
        int bbState = 0;

        g.setClip(0, 0, screenWidth, screenHeight);
        rbState = 2;
        if ((super.drawCount % 7) <= 3) {
            rbState = 1;
        }

        // In the bonus, secondary is inactive while the wheel moves (phases 0 and 1) and primary
        // is usable in phases 2, 10 and 11. On the machine, primary is usable only once every reel
        // has stopped.
        switch (machineState) {
            case PLAY_GAME_BONUS:
                if (bannerOffset == screenHeight) {
                    switch (roundPhase) {
                        case 0:
                        case 1:
                            rbState = 0;
                            break;
                        case 2:
                        case 10:
                        case 11:
                            bbState = 1;
                            break;
                    }
                } else {
                    rbState = 0;
                }
                break;
            case STATE_RESUME_GAME:
                rbState = 0;
                break;
            default:
                if (bannerOffset == 0) {
                    switch (roundPhase) {
                        case 1:
                        case 0:
                            rbState = 0;
                            break;
                        default:
                            bbState = 1;
                            for (int i = 0; i < 3; i++) {
                                if (reelState[i] != 2) {
                                    bbState = 0;
                                }
                            }
                            break;
                    }
                } else {
                    rbState = 0;
                }
                break;

        }

        // Any running event makes the secondary key inactive, and the line below also turns the
        // primary key off.
        if (eventType != 0) {
            rbState = 0;
        }
        g.setFont(mediumFont);
        int bbWidth = bbSprite.frameWidth;
        int bbHeight = bbSprite.frameHeight;
        int y = displayY + screenHeight - bbHeight - 2;
        int x = screenWidth - bbWidth - 4;
        int textOffsetY = bbHeight / 2 - 7;
        bbSprite.drawFrame(g, x, y, rbState & 0x1, 0);
        if (rbState != 0) {
            g.setColor(0xff000000);
        } else {
            g.setColor(0xffff0000);
        }
        g.drawString(secondaryLabel, x + bbWidth / 2, y + textOffsetY + 1, Graphics.TOP | Graphics.HCENTER);

        // With bbState 0 or a running event this is 0; otherwise rbState 1 gives 1 (frame 1) and
        // rbState 0 or 2 gives 2 (frame 0), so both keys blink together.
        int rbState2 = (bbState != 0 && eventType == 0) ? (((rbState + 1) & 0x1)) + 1 : 0;

        bbSprite.drawFrame(g, 4, y, rbState2 & 0x1, 0);
        if (rbState2 != 0) {
            g.setColor(0xff000000);
        } else {
            g.setColor(0xffff0000);
        }
        g.drawString(primaryLabel, 4 + bbWidth / 2, y + textOffsetY + 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Shows the remaining nudges as one digit in a box near the bottom, or the blur animation
     * while event 2 announces newly granted nudges.
     */
    private void drawNudges(Graphics g) {
        int rx = screenWidth / 2 - (numberSprite.frameWidth * 3) / 2 - 2;
        int ry = bannerOffset + screenHeight - numberSprite.frameHeight - numberSprite.frameHeight;
        int rw = 3 * numberSprite.frameWidth + 4;
        int rh = 2 * numberSprite.frameHeight + 4;

        g.setClip(rx + 2, ry + 2, rw - 4, rh - 4);
        if (eventType == 2) {
            blurSprite.drawFrame(g, rx + 2 + (rw - 4) / 2, ry + rh / 2,
                    super.drawCount % 3, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            numberSprite.drawFrame(g, screenWidth / 2, ry + rh / 2, nudges,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Per-frame update. It first counts winRoll into pendingWin, then handles one of a primary
     * press, a secondary press or the state's own update, and finally ages the event and refreshes
     * the message. It returns currentState unless a menu choice, state 72 or checkLoan asks the
     * caller for another state; machine changes go through setMachineState instead.
     */
    protected final int nextStateFor(int currentState) {
        int newState = currentState;
        int step = 0;

        if (winRoll > 0) {
            // Moves half of what is left per frame, at least 1, so the pot counts up: 1000 arrives
            // as 500, 250, 125, 62, 31, 16, 8, 4, 2, 1, 1.
            step = winRoll / 2;
            if (step <= 0) {
                step = 1;
            }
            pendingWin += step;
            winRoll -= step;
        }

        if (winRoll < 0) {
            pendingWin -= Math.abs(winRoll);
        }

        if (primaryPressed) {
            primaryPressed = false;
            switch (machineState) {
                case PLAY_GAME_READY:
                    // The balance is checked again when the key is pressed, and the spin cost is
                    // taken before the reels start.
                    if (data[2][0] - costs[levelIndex] < 0) {
                        setMachineState(STATE_GAME_LOST_NO_MONEY);
                    } else {
                        reelsSpinning = true;
                        data[2][0] -= costs[levelIndex];
                        setMachineState(PLAY_GAME_WHEELSPIN);
                        // Holds are used up by this spin, so the secondary key gets back its usual
                        // label.
                        boolean hasHeld = false;
                        for (int i = 0; i < 3; i++) {
                            if (held[i]) {
                                hasHeld = true;
                            }
                        }
                        if (hasHeld) {
                            secondaryLabel = getString(6);
                            removeCommand(secondaryCommand);
                            secondaryCommand = new Command(secondaryLabel, Command.SCREEN, 2);
                            addCommand(secondaryCommand);
                        }
                    }
                    break;
                case PLAY_GAME_BONUS:
                    // In phase 2 primary locks in the guess that labelState shows: the current
                    // stop becomes resultIndex and the wheel spins again. The press is ignored
                    // while selectedCell is 0.
                    if (roundPhase == 2) {
                        if (selectedCell > 0) {
                            playSound(soundIds[1]);
                            resultIndex = stopIndex;
                            startWheelSpin();
                            resultReady = true;
                        }
                    } else if (roundPhase == 10) {
                        // In phase 10 primary freezes the highlight on selectedCell and starts the
                        // 2000 ms reveal event.
                        startEvent(8, 2000);
                        roundPhase = 11;
                        // Marking the cell -1 keeps pickCell from choosing it again during this
                        // bonus.
                        cellGrid[selectedCell][0] = -1;
                    }
                    break;
            }
        } else if (secondaryPressed) {
            secondaryPressed = false;
            switch (machineState) {
                case PLAY_GAME_READY:
                    // Secondary first releases any holds; only when nothing was held, or no holds
                    // were granted, does it leave the machine.
                    boolean cleared = true;
                    if (holdsGranted) {
                        for (int i = 0; i < 3; i++) {
                            if (held[i]) {
                                cleared = false;
                            }
                            held[i] = false;
                        }
                        if (!cleared) {
                            secondaryLabel = getString(6);
                            removeCommand(secondaryCommand);
                            secondaryCommand = new Command(secondaryLabel, Command.SCREEN, 2);
                            addCommand(secondaryCommand);
                        } else {
                            setMachineState(STATE_GAME_LEAVE);
                        }
                    } else {
                        setMachineState(STATE_GAME_LEAVE);
                    }
                    break;
                case PLAY_GAME_BONUS:
                    // Banks the pot and slides back to the machine; ignored while the wheel moves
                    // or a cell is being revealed.
                    if (roundPhase == 2 || roundPhase == 10) {
                        playSound(soundIds[0]);
                        setMachineState(PLAY_GAME_BANNER_ANIMATE_DOWN);
                    }
                    break;
                case PLAY_GAME_BANNER_ANIMATE_DOWN:
                    break;
                default:
                    System.out.println("GAME CMD_CANCEL " + machineState);
                    // Leaving is accepted only with the banner fully at one end, not in mid-slide.
                    if (bannerOffset == screenHeight || bannerOffset == 0) {
                        setMachineState(STATE_GAME_LEAVE);
                    }
                    break;
            }
        } else {
            switch (machineState) {
                case -1:
                    roundWin = 0;
                    break;
                case STATE_MACHINE_MENU:
                    // Each id matches a line that setMachineState adds to the menu; id 0 starts
                    // play here and the others are returned to the caller as new states.
                    if (super.okAction) {
                        super.okAction = false;
                        int selectedId = getSelectedId();
                        switch (selectedId) {
                            case 0:
                                setMachineState(PLAY_GAME_RESUMED);
                                break;
                            case 1:
                                newState = 20;
                                break;
                            case 2:
                                newState = 37;
                                break;
                            case 3:
                                newState = 36;
                                break;
                            case 4:
                                newState = 7;
                                break;
                            case 5:
                                newState = 15;
                                break;
                            case 6:
                                newState = 33;
                                break;
                            case 8:
                                newState = 34;
                                break;
                        }
                    }
                    break;
                case PLAY_GAME_WHEELSPIN:
                case PLAY_GAME_NUDGE:
                    updateReels();
                    break;
                case PLAY_GAME_BONUS:
                    updateBonus();
                    break;
                case PLAY_GAME_BANNER_ANIMATE_UP:
                    // Slides a third of the remaining distance per frame, at least 1 pixel: with
                    // screenHeight 200 the offset goes 66, 110, 140, 160, 173 and then ends in
                    // 1-pixel steps. Passing the end clamps to screenHeight, picks a cell and
                    // enters the bonus.
                    int delta = (screenHeight - bannerOffset) / 3;
                    bannerOffset += (delta <= 0 ? 1 : delta);
                    if (bannerOffset > screenHeight) {
                        bannerOffset = screenHeight;
                        pickCell();
                        setMachineState(PLAY_GAME_BONUS);
                    }
                    break;
                case PLAY_GAME_BANNER_ANIMATE_DOWN:
                case PLAY_GAME_BANNER_LOSE_POT:
                    // -bannerOffset / 3 is negative while bannerOffset is 3 or more; below that
                    // the step is -1. Passing 0 clamps, enters STATE_RESUME_GAME and restores the
                    // machine's soft keys.
                    delta = -bannerOffset / 3;
                    bannerOffset += (delta >= 0 ? -1 : delta);
                    if (bannerOffset < 0) {
                        bannerOffset = 0;
                        setMachineState(STATE_RESUME_GAME);
                        primaryLabel = getString(139);
                        secondaryLabel = getString(6);
                        removeCommand(primaryCommand);
                        removeCommand(secondaryCommand);
                        primaryCommand = new Command(primaryLabel, Command.OK, 1);
                        secondaryCommand = new Command(secondaryLabel, Command.SCREEN, 2);
                        addCommand(primaryCommand);
                        addCommand(secondaryCommand);
                    }
                    break;
                // State 72 returns 59, the menu's value, to the caller instead of calling
                // setMachineState; 74 behaves like STATE_GAME_LEAVE.
                case 72:
                    newState = 59;
                    break;
                case 74:
                case STATE_GAME_LEAVE:
                case STATE_GAME_LOST_NO_MONEY:
                    // Leaving and running out of money both wait for their popup to end before the
                    // menu appears.
                    if (eventType == 0) {
                        setMachineState(STATE_MACHINE_MENU);
                    }
                    break;
                case STATE_RESUME_GAME:
                    // Waits until any amount popup has ended; every reel is reset to stopped
                    // before the next round.
                    if (eventText == null) {
                        newState = checkLoan(roundWin, newState);
                        for (int i = 0; i < 3; i++) {
                            reelState[i] = 2;
                        }
                        // If checkLoan leaves the state unchanged, play goes on; otherwise
                        // this screen hands control to the returned state.
                        if (newState == currentState) {
                            // A round that cannot pay for another spin ends in
                            // STATE_GAME_LOST_NO_MONEY.
                            if (data[2][0] - costs[levelIndex] < 0) {
                                setMachineState(STATE_GAME_LOST_NO_MONEY);
                            } else {
                                setMachineState(PLAY_GAME_READY);
                            }
                        } else if (newState == 24) {
                            resumable = false;
                        }
                        // A later resume starts afresh instead of scoring these reels again.
                        returnState = STATE_RESUME_GAME;
                        roundWin = 0;
                    }
                    break;
            }
        }
        // updateEvent runs on every frame, so event timeouts and the streak flash countdown
        // advance even in states that do nothing else.
        updateEvent();
        updateMessageText();
        return newState;
    }

    protected final boolean isExtraEnabled() {
        return true;
    }

    private void pickCell() {
        // Draws random cells until one is neither blocked nor taken.
        int cell = Math.abs(randomRemainder(cellGrid.length));
        // randomRemainder returns the remainder of a signed random int, so it can be negative;
        // Math.abs turns it into a valid index from 0 to length - 1.
        while (cellGrid[cell][1] == 0xffffffff || cellGrid[cell][0] == -1) {
            cell = Math.abs(randomRemainder(cellGrid.length));
        }
        selectedCell = cell;
    }

    /**
     * Advances the bonus by roundPhase: phases 0 to 2 run the number wheel and the guess, phase 10
     * moves the highlight across open cells, and phase 11 applies the picked cell's outcome once
     * its reveal event allows.
     */
    private void updateBonus() {
        switch (roundPhase) {
            case 0:
                if (System.currentTimeMillis() - spinStartTime > spinWaitMillis) {
                    roundPhase = 1;
                    // Target wheel position from 0 to 11.
                    targetIndex = Math.abs(random.nextInt() % symbolCount);
                } else {
                    tickCount++;
                }
                break;
            case 1:
                int dist = 0;
                // Same easing as updateReels: the offset moves down toward dist2 by half the
                // remaining distance, wrapping below 0, and snaps once decel is 50 or less, which
                // is a remaining distance of 1 pixel.
                int dist2 = targetIndex * numberSprite.frameHeight;
                if (wheelOffset > dist2) {
                    dist = wheelOffset - dist2;
                } else {
                    dist = wheelOffset + (symbolCount * numberSprite.frameHeight - dist2);
                }
                int adjust = 2;
                int decel = dist * 100 / adjust;
                wheelOffset -= decel / 100;
                if (wheelOffset < 0) {
                    wheelOffset += symbolCount * numberSprite.frameHeight;
                }
                if (decel <= 50) {
                    wheelOffset = dist2;
                    stopIndex = wheelOffset / numberSprite.frameHeight;
                    roundPhase = 2;
                }
                break;
            case 2:
                if (!resultReady) {
                    return;
                }
                resultReady = false;
                if (labelState == 0) {
                    // labelState 0 is the 'higher' guess and 1 is the 'lower' guess. A tie counts
                    // as correct for both. A wrong guess leaves through PLAY_GAME_BANNER_LOSE_POT,
                    // and that path drops the pot without adding it to data.
                    if (symbolOrder[stopIndex] >= symbolOrder[resultIndex]) {
                        winGuess();
                        return;
                    }
                    setMachineState(PLAY_GAME_BANNER_LOSE_POT);
                } else if (labelState == 1) {
                    if (symbolOrder[stopIndex] <= symbolOrder[resultIndex]) {
                        winGuess();
                        return;
                    }
                    setMachineState(PLAY_GAME_BANNER_LOSE_POT);
                }
                break;
            case 10:
                // Each highlighted cell is bumped and at once reset to 0, so clear ends true and a
                // new random open cell is highlighted on every frame. Cells marked -1 are not
                // positive and keep their mark.
                boolean clear = true;
                for (int i = 0; i < cellGrid.length; i++) {
                    if (cellGrid[i][0] > 0) {
                        clear = false;
                        cellGrid[i][0] = cellGrid[i][0] + 1;
                        if (cellGrid[i][0] > 0) {
                            cellGrid[i][0] = 0;
                            clear = true;
                        }
                    }
                }
                if (clear) {
                    pickCell();
                    cellGrid[selectedCell][0] = 1;
                }
                break;
            case 11:
                // Outcomes 0, 2 and the share values wait for the reveal event to end; outcome 1
                // leaves at once, because startEventWithText already cleared the pot when the
                // event began.
                switch (cellGrid[selectedCell][1]) {
                    case 0:
                        if (eventType == 0) {
                            winRoll += payTable[0][super.levelIndex + 1];
                            setMachineState(PLAY_GAME_BANNER_ANIMATE_DOWN);
                        }
                        break;
                    case 1:
                        setMachineState(PLAY_GAME_BANNER_ANIMATE_DOWN);
                        break;
                    case 2:
                        if(eventType == 0) {
                            this.consecutiveWins = 0;
                            // Restarts the number wheel from phase 0 with the win count reset.
                            roundPhase = 0;
                        }
                        break;
                    default:
                        if(eventType == 0) {
                            // Example: 0x3200 at levelIndex 0 adds 10000 * 12800 / 25600 = 5000,
                            // then play returns to cell picking with a new highlight.
                            winRoll += payTable[0][super.levelIndex + 1] * cellGrid[selectedCell][1] / 0x6400;
                            roundPhase = 10;
                            pickCell();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Each correct guess adds 100 * consecutiveWins * (levelIndex + 1) to winRoll, so at
     * levelIndex 1 the third win in a row adds 600. After the sixth win play returns to cell
     * picking; otherwise the wheel waits in phase 2 for the next guess.
     */
    private void winGuess() {
        playSound(soundIds[0]);
        consecutiveWins++;
        winRoll += 100 * (consecutiveWins * (super.levelIndex + 1));
        if (consecutiveWins > 5) {
            roundPhase = 10;
        }
    }
    /**
     * True from the spin press until the result is scored, so a stopped line is paid at most once
     * per spin.
     */
    boolean reelsSpinning = false;

    /**
     * Per-frame reel motion for PLAY_GAME_WHEELSPIN and PLAY_GAME_NUDGE. Once all three reels are
     * stopped it scores: tickets from multipliers, a three-of-a-kind payout or bonus trigger, and
     * on a losing spin the streak, hold and nudge rolls.
     */
    private void updateReels() {
        boolean stopped = true;
        for (int i = 0; i < 3; i++) {
            if (!held[i]) {
                if (reelState[i] == 0) {
                    reelsSpinning = true;
                    // Each free reel blurs for its own spinDurations entry (1500, 2000 or 2500
                    // ms), so the reels stop left to right, then picks a random target row.
                    if (System.currentTimeMillis() - spinStartTimes[i] > spinDurations[i]) {
                        reelState[i] = 1;
                        targetRow[i] = Math.abs(random.nextInt()) % 16;
                    } else {
                        spinTicks[i]++;
                    }
                } else if (reelState[i] == 1) {
                    reelsSpinning = true;
                    int dist = 0;
                    // Example: 40 pixels away the reel moves 20, 10, 5, 2, 1 and 1, then snaps
                    // onto the row.
                    int dist2 = targetRow[i] * reelSprite.frameHeight;
                    if (reelOffset[i] > dist2) {
                        dist = reelOffset[i] - dist2;
                    } else {
                        // When the offset already equals the target, this branch yields a full
                        // strip height, so the reel makes one more complete turn before stopping.
                        dist = reelOffset[i] + (16 * reelSprite.frameHeight - dist2);
                    }
                    int adjust = 2;
                    int decel = dist * 100 / adjust;
                    reelOffset[i] -= decel / 100;
                    if (reelOffset[i] < 0) {
                        reelOffset[i] += 16 * reelSprite.frameHeight;
                    }
                    if (decel <= 50) {
                        reelOffset[i] = dist2;
                        // stopRow is the row now centred in the window; a stop sound plays for
                        // each reel.
                        stopRow[i] = reelOffset[i] / reelSprite.frameHeight;
                        reelState[i] = 2;
                        playSound(soundIds[3]);
                    }
                }
            }
            if (reelState[i] != 2) {
                stopped = false;
            }
        }
        if (stopped) {
            // Multiplier icons on the stopped rows add tickets through addTickets. During a nudge
            // only the reel that moved adds tickets again, so the others are not counted twice.
            if (machineState != PLAY_GAME_NUDGE) {
                for (int i = 0; i < 3; i++) {
                    addTickets(i);
                }
                // Eight tickets instead send the round into PLAY_GAME_BANNER_ANIMATE_UP further
                // below. The setMachineState calls made later in this method override this one.
                if (tickets < 8) {
                    setMachineState(STATE_RESUME_GAME);
                }
            } else {
                for (int i = 0; i < 3; i++) {
                    if (!held[i]) {
                        addTickets(i);
                    }
                }
                // the bits above 0xffff flag a fresh streak change for the flashing tickets
                if (streak > 0) {
                    // Bits at and above 0x10000 are a countdown for flashing the tickets;
                    // updateEvent subtracts one 0x10000 per frame, so 0xf0000 gives 15 frames of
                    // flashing while the low 16 bits keep the streak count.
                    streak = streak & 0xffff | 0xf0000;
                }
            }
            roundPhase = 2;
            for (int i = 0; i < 3; i++) {
                held[i] = false;
            }
            // Only the low 4 bits are compared, so rows with different multipliers or frames still
            // match when their symbol is the same.
            if ((reelStrips[0][stopRow[0]] & 0xf) == (reelStrips[1][stopRow[1]] & 0xf) && (reelStrips[1][stopRow[1]] & 0xf) == (reelStrips[2][stopRow[2]] & 0xf) && reelsSpinning) {
                reelsSpinning = false;
                playSound(soundIds[4]);
                startEvent(1, 2000);
                int winAmount = 0;
                // A payout goes straight into the balance and shows its amount; event 10 also
                // clears nudges, tickets and streak.
                for (int i = 0; i < payTable.length; i++) {
                    if (payTable[i][0] == (reelStrips[0][stopRow[0]] & 0xf)) {
                        winAmount = payTable[i][super.levelIndex + 1];
                        roundWin += winAmount;
                        data[2][0] += winAmount;
                        startEventWithText(10, 1000, formatMoney(winAmount));
                    }
                }
                // A match with no payTable row (symbol 14, shown as a level icon, or symbol 7)
                // opens the bonus instead; tickets is capped at 8 for the slot display.
                if (winAmount == 0) {
                    if ((reelStrips[0][stopRow[0]] & 0xff) == 14 || (reelStrips[0][stopRow[0]] & 0xf) == 7) {
                        if (tickets >= 8) {
                            tickets = 8;
                        }
                        setMachineState(PLAY_GAME_BANNER_ANIMATE_UP);
                        return;
                    }
                    if (tickets >= 8) {
                        tickets = 8;
                        playSound(soundIds[4]);
                        setMachineState(PLAY_GAME_BANNER_ANIMATE_UP);
                        return;
                    }
                } else {
                    nudges = 0;
                    tickets = 0;
                    streak = 0;
                }
            } else {
                reelsSpinning = false;
                // Eight tickets after a losing spin also open the bonus, skipping the streak, hold
                // and nudge rolls.
                if (tickets >= 8) {
                    tickets = 8;
                    playSound(soundIds[4]);
                    setMachineState(PLAY_GAME_BANNER_ANIMATE_UP);
                    return;
                }
                if (machineState != PLAY_GAME_NUDGE) {
                    if (tickets > 0) {
                        // With tickets lit, the streak grows on a roll below 45, 30 or 20 for
                        // streaks 0, 1 or 2 and restarts the flash countdown. A miss, a streak of
                        // 3 or more, or no tickets resets it to 0, and the next spin then clears
                        // the tickets.
                        int roll = Math.abs(randomRemainder(100));
                        if ((streak == 0 && roll < 45) || (streak == 1 && roll < 30) || (streak == 2 && roll < 20)) {
                            streak++;
                            streak = streak & 0xffff | 0xf0000;
                        } else {
                            streak = 0;
                        }
                    } else {
                        streak = 0;
                    }
                    // After a losing spin there is about a 40% chance of holds (holdsGranted);
                    // otherwise there is a graded chance of 1 to 3 nudges, and each
                    // roll uses a fresh random draw.
                    if (Math.abs(randomRemainder(100)) < 40) {
                        holdsGranted = true;
                        for (int i = 0; i < 3; i++) {
                            held[i] = false;
                        }
                    } else {
                        nudges = 0;
                        // The checks chain, so the chances are about 10% for 3 nudges, 18% for 2
                        // and 21.6% for 1, out of the spins that got no holds.
                        if (Math.abs(randomRemainder(100)) < 10) {
                            nudges = 3;
                        } else if (Math.abs(randomRemainder(100)) < 20) {
                            nudges = 2;
                        } else if (Math.abs(randomRemainder(100)) < 30) {
                            nudges = 1;
                        }
                        if (nudges > 0) {
                            startEvent(2, 1000);
                        }
                    }
                }
                if (streak > 0) {
                    streak = streak & 0xffff | 0xf0000;
                }
            }
            // A nudge round ends here; a normal spin has already moved on at the ticket check
            // above, unless it entered the bonus.
            if (machineState == PLAY_GAME_NUDGE) {
                setMachineState(STATE_RESUME_GAME);
            }
        }
    }

    /**
     * The result lies between -(offset - 1) and offset - 1, because Java's % keeps the sign of the
     * dividend; callers wrap it in Math.abs.
     */
    private final int randomRemainder(int offset) {
        return random.nextInt() % offset;
    }

    private void startEvent(int eventType, long duration) {
        this.startEventWithText(eventType, duration, null);
    }

    /**
     * Starts a timed event and applies its immediate effects. Event 8 plays the sound for the
     * revealed cell's outcome and, for outcome 1, clears the round and empties winRoll and
     * pendingWin. Events 9 and 10 clear nudges, tickets and streak and mark the reels stopped;
     * event 11 clears the same three fields and falls through to event 3, which plays a sound and
     * marks the reels stopped.
     */
    private void startEventWithText(int eventType, long duration, String text) {
        this.eventType = eventType;
        this.eventStart = System.currentTimeMillis();
        this.eventDuration = duration;
        this.eventText = text;
        switch (this.eventType) {
            case 8:
                switch (this.cellGrid[this.selectedCell][1]) {
                    case 0:
                        playSound(soundIds[0]);
                        break;
                    case 1:
                        clearRound();
                        winRoll = 0;
                        pendingWin = 0;
                        playSound(soundIds[2]);
                        break;
                    case 2:
                        playSound(soundIds[4]);
                        break;
                    default:
                        playSound(soundIds[0]);
                        break;
                }
                break;
            case 10:
                nudges = 0;
                tickets = 0;
                streak = 0;
                playSound(soundIds[0]);
                for (int i = 0; i < 3; i++) {
                    reelState[i] = 2;
                }
                break;
            case 9:
                nudges = 0;
                tickets = 0;
                streak = 0;
                playSound(soundIds[2]);
                for (int i = 0; i < 3; i++) {
                    reelState[i] = 2;
                }
                break;
            case 11:
                nudges = 0;
                streak = 0;
                tickets = 0;
            case 3:
                playSound(soundIds[4]);
                for (int i = 0; i < 3; i++) {
                    reelState[i] = 2;
                }
                break;
        }
    }

    private void updateEvent() {
        // Only the flash bits are decremented; once they reach zero the value equals the plain
        // streak count again and drawTickets stops flashing.
        if (streak >= 0x10000) {
            streak -= 1 << 16;
        }
        if (eventType == 0) {
            return;
        }
        // Events end by elapsed wall-clock time, not by frame count.
        long diff = System.currentTimeMillis() - eventStart;
        if (diff >= eventDuration) {
            eventType = 0;
            eventDuration = 0;
            eventStart = 0;
            eventText = null;
        }
    }

    /**
     * Draws a panel over the central quarter of the screen area, with optional text centred in it.
     */
    private void drawPopup(Graphics g, String text) {
        final int textColor = 0xff92a3ff;
        g.setFont(mediumFont);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawPanel(g, screenWidth / 4, screenHeight / 4, screenWidth / 2, screenHeight / 2, false, false);
        if (text != null) {
            drawCenteredText(g, screenWidth / 2, screenHeight / 2 - getLineHeight() / 2, text.toCharArray(), textColor);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the popups for events 8 to 11; other event types draw nothing here.
     */
    private void paintEventText(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // A popup is drawn only while an event is active. updateEvent zeroes start and duration
        // when it ends.
        if (!(eventDuration == 0 && eventStart == 0) && eventType != 0) {
            switch (eventType) {
                case 11:
                    drawPopup(g, null);
                    drawCenteredText(g, screenWidth / 2, screenHeight / 2 - getLineHeight(), (getString(148) + "!!").toCharArray(), 0xff92a3ff);
                    drawCenteredText(g, screenWidth / 2, screenHeight / 2, eventText.toCharArray(), 0xff92a3ff);
                    break;
                case 10:
                    drawPopup(g, null);
                    drawCenteredText(g, screenWidth / 2, screenHeight / 2 - getLineHeight(), (getString(146) + "!!").toCharArray(), 0xff92a3ff);
                    drawCenteredText(g, screenWidth / 2, screenHeight / 2, eventText.toCharArray(), 0xff92a3ff);
                    break;
                case 9:
                    drawPopup(g, getString(147) + "!!");
                    break;
                case 8: {
                    // The event 8 popup mirrors the outcome that updateBonus phase 11 applies,
                    // using the same share formula for the default case.
                    switch (cellGrid[selectedCell][1]) {
                        case 0: {
                            drawPopup(g, null);
                            drawCenteredText(g, screenWidth / 2,
                                    screenHeight / 2 - getLineHeight(),
                                    (getString(148) + "!!").toCharArray(), 0xff92a3ff);
                            drawCenteredText(g, screenWidth / 2,
                                    screenHeight / 2,
                                    formatMoney(payTable[0][super.levelIndex + 1]).toCharArray(), 0xff92a3ff);
                            break;
                        }
                        case 1:
                            drawPopup(g, getString(147) + "!!");
                            break;
                        case 2:
                            drawPopup(g, getString(149) + "!!");
                            break;
                        default: {
                            drawPopup(g, null);
                            drawCenteredText(g, screenWidth / 2, screenHeight / 2 - getLineHeight(),
                                    (getString(146) + "!!").toCharArray(), 0xff92a3ff);
                            drawCenteredText(g, screenWidth / 2, screenHeight / 2,
                                    formatMoney(payTable[0][super.levelIndex + 1] * cellGrid[selectedCell][1] / 0x6400).toCharArray(), 0xff92a3ff);
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Adds the multiplier of the reel's stop row through fall-through: 0x300 adds 3, 0x200 adds 2,
     * 0x100 adds 1. Example: reel 0 stopped on row 3 (0x305) adds 3.
     */
    private void addTickets(int reel) {
        // roundPhase is 2 after a finished nudge round, and this check keeps stopped reels from
        // adding tickets a second time.
        if (roundPhase == 2) {
            return;
        }
        switch (reelStrips[reel][(stopRow[reel])] & 0xf00) {
            case 0x300:
                tickets++;
            case 0x200:
                tickets++;
            case 0x100:
                tickets++;
                break;
            default:
                break;
        }
    }

    /**
     * Gives each reel a random starting row and aligns its pixel offset to that row; reelSprite
     * must already be loaded.
     */
    private void placeReels() {
        for (int i = 0; i < 3; i++) {
            stopRow[i] = Math.abs(randomRemainder(16));
            reelOffset[i] = stopRow[i] * reelSprite.frameHeight;
        }
    }

    /**
     * Resets the hold, nudge and ticket state; money fields are left as they are.
     */
    private void clearRound() {
        nudges = 0;
        tickets = 0;
        streak = 0;
        holdsGranted = false;
        for (int i = 0; i < 3; i++) {
            held[i] = false;
        }
    }

    /**
     * Central state switch. machineState is set to -1 under the lock while the transition runs, so
     * nextStateFor and drawScene treat the screen as idle; the new state is published only at the
     * end.
     */
    private void setMachineState(int newState) {
        int currentState;
        synchronized (this) {
            currentState = machineState;
            machineState = -1;
        }
        // Leaving the menu removes its lines and OK command before the new state adds its own
        // commands.
        if(currentState == STATE_MACHINE_MENU) {
            clearLines();
            removeCommand(super.okCommand);
        }
        System.gc();
        // Clears pending menu input (the up and down counters and okAction) so it does not carry
        // into the new state.
        super.downCount = 0;
        super.upCount = 0;
        super.okAction = false;
        switch (newState) {
            case STATE_MACHINE_MENU:
                playTone(themeIndex, -1);
                resumable = false;
                removeCommand(primaryCommand);
                removeCommand(secondaryCommand);
                addCommand(super.okCommand);
                addCommand(super.altCommand);
                roundWin = 0;
                showMessage(getString(90), null, 0xffa57cb0, -1);
                // The play line (id 0) is listed only when the balance covers a spin; each id
                // matches a case of the menu switch in nextStateFor.
                if (validateSpend(levelIndex, data[2][0])) {
                    addLine(getString(14), 0);
                }
                addLine(getString(91), 2);
                addLine(getSlotLabel(), 4);
                addLine(getString(99), 3);
                addLine(getString(95), 1);
                addLine(getString(119), 5);
                addLine(getString(15), 6);
                addLine(getString(94), 8);

                finishLines();
                break;
            case PLAY_GAME_RESUMED:
                ScoreStore.reset();
                resumable = true;
                removeCommand(super.okCommand);
                removeCommand(super.altCommand);
                addCommand(primaryCommand);
                addCommand(secondaryCommand);
                // Chooses where a resumed round continues: savedState when set, otherwise a
                // recorded in-round returnState with its drawCount, otherwise a fresh READY round
                // or the out-of-money state.
                if (savedState != -1) {
                    newState = savedState;
                } else if (returnState < STATE_GAME_LEAVE && returnState > PLAY_GAME_RESUMED) {
                    newState = returnState;
                    super.drawCount = returnFrame;
                } else {
                    if (data[2][0] - costs[levelIndex] < 0) {
                        newState = STATE_GAME_LOST_NO_MONEY;
                    } else {
                        newState = PLAY_GAME_READY;
                    }
                }
                break;
            case PLAY_GAME_BONUS:
                // Entering the bonus clears the machine's hold and ticket state, starts cell
                // picking and relabels both soft keys.
                clearRound();
                startCellPick();
                primaryLabel = getString(154);
                secondaryLabel = getString(155);
                removeCommand(primaryCommand);
                removeCommand(secondaryCommand);
                primaryCommand = new Command(primaryLabel, Command.OK, 1);
                secondaryCommand = new Command(secondaryLabel, Command.SCREEN, 2);
                addCommand(primaryCommand);
                addCommand(secondaryCommand);
                break;
            case PLAY_GAME_WHEELSPIN:
                roundWin = 0;
                roundPhase = 0;
                // A live streak keeps the lit tickets into this spin.
                if (streak == 0) {
                    System.out.println("CLEEAR STATE_PLAY_GAME_WHEELSPIN");
                    tickets = 0;
                }
                for (int i = 0; i < 3; i++) {
                    if (!held[i]) {
                        reelState[i] = 0;
                        spinTicks[i] = 0;
                        // Durations grow by 500 ms per reel: 1500, 2000, 2500.
                        spinDurations[i] = 1500 + (i * 500);
                        spinStartTimes[i] = System.currentTimeMillis();
                    }
                    nudges = 0;
                    holdsGranted = false;
                }
                break;
            case STATE_GAME_LOST_NO_MONEY:
                startEvent(9, 1000);
                clearRound();
                break;
            case PLAY_GAME_BANNER_ANIMATE_DOWN:
                System.out.println("CLEEAR STATE_PLAY_GAME_RETURN_MAIN_GAME");
                nudges = 0;
                tickets = 0;
                streak = 0;
                // The rest of winRoll is counted in at once, so the whole pot reaches roundWin and
                // the balance in this step.
                pendingWin += winRoll;
                roundWin += pendingWin;
                data[2][0] += roundWin;
                if (roundWin != 0) {
                    startEventWithText(10, 1000, formatMoney(roundWin));
                }
                pendingWin = 0;
                clearRound();
                primaryLabel = " ";
                secondaryLabel = " ";
                removeCommand(primaryCommand);
                removeCommand(secondaryCommand);
                break;
            case PLAY_GAME_BANNER_LOSE_POT:
                System.out.println("CLEEAR STATE_PLAY_GAME_RETURN_MAIN_GAME_LOSE_POT");
                nudges = 0;
                tickets = 0;
                streak = 0;
                // winRoll and pendingWin keep their values here; the next
                // PLAY_GAME_BANNER_ANIMATE_UP zeroes them.
                startEvent(9, 1000);
                clearRound();
                primaryLabel = " ";
                secondaryLabel = " ";
                removeCommand(primaryCommand);
                removeCommand(secondaryCommand);
                break;
            case PLAY_GAME_BANNER_ANIMATE_UP:
                // Reopens every cell for the new bonus; outcomes in element 1 are not changed.
                for (int i = 0; i < cellGrid.length; i++) {
                    cellGrid[i][0] = 0;
                }
                consecutiveWins = 0;
                startEvent(3, 1000);
                winRoll = 0;
                pendingWin = 0;
                primaryLabel = " ";
                secondaryLabel = " ";
                removeCommand(primaryCommand);
                removeCommand(secondaryCommand);
                break;
        }
        // Example: going from PLAY_GAME_READY (61) to PLAY_GAME_WHEELSPIN (63) records 61. Changes
        // to or from the menu (59) or PLAY_GAME_RESUMED (60), and changes out of STATE_GAME_LEAVE,
        // record nothing.
        if (currentState != STATE_GAME_LEAVE && newState > PLAY_GAME_RESUMED && currentState > PLAY_GAME_RESUMED) {
            returnState = currentState;
            returnFrame = super.drawCount;
        }
        machineState = newState;
    }

    /**
     * Resuming is offered only from the machine menu.
     */
    protected final boolean canResume() {
        if (machineState == STATE_MACHINE_MENU) {
            return true;
        } else {
            return false;
        }
    }
}
