/*
 * Runs the game's one full-screen canvas. A background thread (run) steps a state machine keyed by
 * screenState: loading, splash, credits, match, intro, paused match and the exit save. paint draws
 * whatever that state shows into a 176x176 area centred on the screen. During a match, the
 * player's PuzzleGame board and, in game types 0 and 1, a computer-controlled PuzzleGame board
 * advance once per loop pass. The player's board is pre-rendered into an off-screen buffer, and
 * cleared bubbles become penalty entries on the other board through prefillHistory. Key callbacks
 * only set fields (held aim key, fire request, pause) that the loop consumes. Settings and
 * progress live in record 1 of a record store, written by saveData and read back by loadSaveData
 * in the same field order.
 */
package unnamed;

import com.gamelion.puzzlebobble.SpBe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BubbleCanvas extends Canvas implements Runnable, Fonts, Listener {
    /**
     * Set by finishRound together with gameOverStartTime; run's gameState 3 branch calls endGame
     * once at least 2000 ms have passed and then clears this flag so endGame runs once per round.
     */
    public boolean gameOverPending = false;
    public long gameOverStartTime;
    /**
     * Master sound switch checked by playSound; it is separate from soundLevel, so muting on hide
     * and unmuting on resume does not lose the chosen volume.
     */
    private static boolean soundEnabled = true;
    public static int canvasOffsetX = 0;
    public static int canvasOffsetY = 0;
    /**
     * Logical width and height of the play area used by the menu, title and credit painters;
     * sizeChanged forces gameHeight to 176 on every size change.
     */
    public static int gameWidth = 176;
    public static int gameHeight = 208;
    /**
     * Cleared by onPlayerShot and set again only when the shot reaches subState 5, so at most one
     * player bubble is in flight and auto-fire cannot stack a second shot.
     */
    public static boolean canFire = true;
    /**
     * Reused across rounds: resetRound creates it once and afterwards only calls startGame on it.
     */
    public PuzzleGame playerBoard;
    /**
     * Created only for game types 0 and 1; in other types it stays null or keeps the previous
     * round's state.
     */
    private PuzzleGame cpuBoard;
    private SpBe midlet;
    private SoundPlayer mediaPlayer;
    private static ScrollMenu dialog;
    /**
     * Grid drawn as the right-hand board. In CPU games resetRound points it at cpuBoard.cells
     * itself, so paintBoard reads the live grid; in online games it is a separate array of
     * cellCount entries.
     */
    public static int[] cpuGridSnapshot;
    /**
     * Bubbles that fell from the player's board; each is an int[8] of x, y, x speed, y speed,
     * scaled x, scaled y, an unused slot and colour, and paintBackground moves them on each paint.
     */
    private static Vector droppedBubbles;
    /**
     * Bubbles thrown upward from a burst, using the same int[8] layout; run moves them once per
     * pass and removes them past the board's vertical bounds.
     */
    private static Vector flyingBubbles;
    /**
     * Trail points left by flying bubbles, each an int[2] in canvas coordinates; they drop 8
     * pixels per pass until below 142.
     */
    private static Vector fallenBubbles;
    /**
     * Ring buffer of 30 pop animations; addEffect writes at effectTail and paintBackground draws
     * from effectHead to effectTail, moving the head on as sprites finish.
     */
    private static FrameStrip[] effectSprites;
    public int effectHead = 0;
    public int effectTail = 0;
    /**
     * Computer opponent phase: 0 while it turns its cannon and picks a target, 2 after a bubble
     * has been placed and its clears still need resolving.
     */
    public static int cpuState = 0;
    public static int[] cpuAimPath;
    public static int cpuTargetIndex;
    /**
     * Angle indices into PuzzleGame.offsetX and offsetY for the computer's cannon; currentAngle
     * eases toward targetAngle each pass and 22 is the starting value.
     */
    public static int currentAngle = 22;
    public static int targetAngle = 22;
    /**
     * Easing mode for the computer cannon: 1 moves half the remaining distance per pass, any other
     * value moves one index per pass.
     */
    public static int angleStep = 1;
    private static boolean playerWon = false;
    private static int screenWidth;
    private static int screenHeight;
    public static int marginY;
    public static int marginX;
    /**
     * Volume step; SoundPlayer volume is soundLevel * 10, and 0 means sound is off, which every
     * playSound call site checks first.
     */
    public static byte soundLevel;
    /**
     * When true, hideNotify returns at once; keyPressed clears it when the credits screen is left.
     */
    public static boolean ignoreHide = false;
    /**
     * Last value returned by the sound player's play or stop; the intro only starts sound 3 while
     * this is 0.
     */
    private int soundHandle = 0;
    private RecordStore recordStore = null;
    private Thread gameThread = null;
    /**
     * Wall-clock time at which the current play phase began; elapsedTime is measured from it, and
     * resume shifts it forward by the paused span.
     */
    private long roundStartTime = 0L;
    /**
     * Milliseconds of play already elapsed when the match was paused, captured in keyPressed and
     * hideNotify and used by resume to rebuild roundStartTime.
     */
    private long pauseElapsed = 0L;
    /**
     * Milliseconds since the play phase started; it drives the clock digits, auto-fire through
     * lastShotTime and timed power-ups through lastSpecialTime.
     */
    public static long elapsedTime = 0L;
    private int minuteTens = 0;
    private int minuteOnes = 0;
    private int secondsTotal = 0;
    private int secondsTensDigit = 0;
    private int secondsOnesDigit = 0;
    private boolean animationReset = false;
    /**
     * Round phase: 0 and 1 are the two countdown texts, 2 is live play, 3 is the ending, 4 is
     * finished, and -1 is the grey-out shown after a loss.
     */
    public int gameState;
    /**
     * Player shot phase within live play: 0 before the first paint, 1 ready to fire, 2 bubble
     * travelling, 3 landed, 4 burst, 5 after the shot, 6 next turn, and -1 for the grey-out.
     */
    private byte subState;
    /**
     * Top-level screen: 0 loads resources, 1 shows the title image, 2 the credits, 3 the splash
     * behind menus, 9 the match, 10 the intro, 11 the match behind a menu, 12 a frozen finished
     * match, 13 the exit save, and -1 quits.
     */
    public byte screenState;
    /**
     * Player cannon angle index, kept within 0..42 by the held-key handling; 21 is the centred
     * starting direction restored by resetRound and the aim-reset key.
     */
    private int aimIndex;
    /**
     * Selects which power-up applyPowerup runs (1, 2 or 3) and whether power-ups are counted by
     * shots or, for value 3, by elapsed time.
     */
    public static byte gameMode = 2;
    /**
     * Rail depth in pixels for the opponent board in online games, computed by updateRowOffset
     * from the leading -1 cells of cpuGridSnapshot.
     */
    public static int cpuRowOffset = -7;
    public static byte maxDifficulty = 8;
    public static byte highSpeed = 7;
    public static byte mediumSpeed = 6;
    public static byte lowSpeed = 5;
    public static byte slowSpeed = 4;
    /**
     * Power-up interval per difficulty level, indexed in startMatch by gameData.getLevelIndex; it
     * is filled outside the code shown here.
     */
    public static byte[] omissionSpeeds;
    /**
     * Frame counter for the near-power-up blink in paintPlayerBoard; it only advances while two or
     * fewer shots remain and wraps after 240.
     */
    private int cycleCounter;
    private int keyCode;
    private int frameIndex;
    private int frameTimer;
    private int comboTotal;
    private int fallTotal;
    /**
     * True while a left or right aim key is held; run then moves aimIndex one step per pass until
     * keyReleased clears it.
     */
    private boolean keyHeld;
    /**
     * Gate for all live-play logic in run's gameState 2; endGame clears it so the boards stop
     * moving while the ending plays.
     */
    private boolean roundRunning;
    private boolean resetAim;
    /**
     * Set during paintPlayerBoard from the row of each occupied cell; the cell scanned last
     * decides, so it is true when the lowest bubble sits below row 5, and it switches the player
     * figure to frame 3.
     */
    private boolean inDangerZone;
    /**
     * Six rows of two background images read from bg.dat; column 0 backs the player's board and
     * column 1 the opponent's smaller board.
     */
    public Image[][] backgroundTiles;
    public static Image bottomBarMirror;
    public static Image bottomBar;
    public static Image topBar;
    public static Image topBarMirror;
    public static int bottomBarWidth = 0;
    private Image[] bubbleImages;
    private Image[] smallBubbleImages;
    private FrameStrip cannonSprite;
    private Image[] popBubbleImages;
    private Image[] arrowImages;
    public FrameStrip[] characterSprites;
    public FrameStrip opponentSprite;
    private Image aimBarImage;
    private Image targetImage;
    public Image bgFrameImage;
    private static int bgFrameWidth = 0;
    private static int bgFrameHeight = 0;
    public Image digitFont;
    public Image[] bubbleBalls;
    public static Image splashImage;
    public Image titleImage;
    public Image[] hudImages;
    public Image loseImage;
    public Image overlayImage;
    /**
     * Off-screen 96x142 image holding the player's grid; paintPlayerBoard redraws it and
     * paintBackground copies it to (40,16) each frame.
     */
    private Image boardBuffer;
    private Graphics bufferGraphics;
    /**
     * Pixel width of a full-size bubble image, read in resetRound; it is the cell pitch and the
     * half-cell stagger of the player's grid.
     */
    private int bubbleSize;
    /**
     * Width in pixels of the red fill in the loading and exit progress bars, capped at 174.
     */
    private int progressValue = 10;
    /**
     * Time bonus for a fast win in game type 0, computed by updateScore and added to score.
     */
    private int bonusScore;
    private int score;
    private int onlineScore;
    public static String loginName;
    public static String loginPassword;
    public static boolean hasPlayerName;
    public static boolean hasOpponentName;
    private int playerLevel;
    public int difficultyLevel;
    private int stageLevel;
    private int maxStage;
    private int savedDifficulty;
    private int unlockedLevels;
    /**
     * Match type: 0 and 1 are played against the computer board, 2 has no second board or penalty
     * queue, and 3 is an online match.
     */
    public byte gameType = 0;
    private byte opponentMode = 0;
    /**
     * Intro and grey-out timing: introY is the scroll position of the intro text, introPhase its
     * page, introCountdown the number of paints it pauses at the centre, and introSubState drives
     * the intro sounds and exit key.
     */
    private int introCountdown = 0;
    private int introY = 176;
    private int introPhase = 0;
    private byte introSubState = 0;
    /**
     * When resume finds this at 1 it returns to the intro instead of the match; resetRound sets it
     * to 0 and nothing shown here sets it to 1.
     */
    private byte nextStateFlag = 0;
    public static final Font baseFont = Fonts.proportionalSmallFont;
    public static final Font altFont = Fonts.boldSmallFont;
    private final int fontHeight = BubbleCanvas.baseFont.getHeight();
    /**
     * Frame counter for the start and end sequences: 55 down to 38 shows the first text, 38 down
     * to 28 the second, and after a round ends it counts from 28 to 0.
     */
    private int countdown = 0;
    /**
     * Highest stage allowed by the application descriptor; it seeds maxStage in a fresh save
     * record.
     */
    private int stageCap = 0;
    /**
     * Background mode for paint: 1 clears the whole screen, 2 fills the margins around the 176x176
     * area with stripes, and paint then sets 255 so this happens once per change.
     */
    private static int canvasMode = 1;
    public static GameData gameData;
    public static SnapMenu snapMenu;
    public static MainMenuScreen pauseMenu;
    /**
     * Milliseconds the player may wait before run fires automatically.
     */
    public static long maxShootDelay = 10000L;
    private static long lastShotTime = 0L;
    /**
     * Converts omissionSpeed into milliseconds for the time-based power-up of gameMode 3; with
     * speed 6 it fires every 6000 ms.
     */
    public static long omissionMultiplier = 1000L;
    private static long lastSpecialTime = 0L;
    /**
     * Shots between power-ups (or seconds, in gameMode 3); startMatch sets it from omissionSpeeds
     * and startOnlineGame from its speed argument.
     */
    private static byte omissionSpeed = BubbleCanvas.mediumSpeed;
    /**
     * Public counters reset each round; shotsCount also grows by burst size minus two in online
     * matches.
     */
    public static int shotsCount = 0;
    public static int shotsCountExtra = 0;
    /**
     * Names shown in the HUD, truncated by updatePlayerNames to 8 characters plus two dots.
     */
    private String leftName;
    private String rightName;
    private static final byte[] defaultPalette;
    private static final byte[] altPalette;

    static {
        Fonts.proportionalLargeFont.stringWidth("!! Internal Beta Test !!");
        // Each table holds 48 bytes, sixteen RGB triples, passed as a replacement palette to
        // SoundPlayer.buildImage in loadOpponentSprites: altPalette recolours sprite 1 and
        // defaultPalette builds sprite slot 5 from a copy of the same image bytes.
        defaultPalette = new byte[]{-1, -1, -1, -16, -16, -25, 0, 0, 0, 73, 86, 84, -112, 127, -65, -84, 33, 32, 100, 106, 102,
                -64, -64, -64, -48, 80, 65, -89, -90, -89, -112, 127, -65, -104, -104, -95, -35, -35, -29, 0, -17, -15,
                -93, -8, -6, 126, 126, 126};
        altPalette = new byte[]{-1, -1, -1, -16, -16, -25, 0, 0, 0, 73, 66, -128, -37, 75, 73, -35, -115, 83, 98, 94, -78, -64,
                -64, -64, -11, -74, -127, -95, -94, -28, -66, 46, 44, -104, -104, -95, -55, -55, -27, 0, -17, -15, -93,
                -8, -6, 122, 123, -29};
    }

    /**
     * Only the volume changes here; soundLevel keeps its value, so re-enabling restores soundLevel
     * * 10, for example 40 for level 4.
     */
    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        SoundPlayer.setVolume(enabled ? soundLevel * 10 : 0);
    }

    /**
     * Switches to full screen before reading the size, so the margins cover the whole display.
     * Resource loading is not done here: the game thread calls startGame from screen state 0. The
     * stage cap comes from the MIDlet-Stage descriptor property: 1 or less becomes 0, 50 or more
     * becomes 40, and a missing or non-numeric value also gives 0. The menus must exist before the
     * thread starts, because run reads their visible flags on its first pass.
     */
    public BubbleCanvas(SpBe midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        sizeChanged(screenWidth, screenHeight);
        this.mediaPlayer = new SoundPlayer();
        this.screenState = (byte) 0;
        setCanvasMode(1);
        try {
            this.stageCap = Integer.parseInt(midlet.getAppProperty("MIDlet-Stage"));
            if (this.stageCap <= 1) {
                this.stageCap = 0;
            } else if (this.stageCap >= 50) {
                this.stageCap = 40;
            }
        } catch (Exception e) {
            this.stageCap = 0;
        }
        snapMenu = new SnapMenu();
        pauseMenu = new MainMenuScreen();
        if (this.gameThread == null || !this.gameThread.isAlive()) {
            this.gameThread = new Thread(this);
            this.gameThread.setPriority(5);
            this.gameThread.start();
        }
    }

    /**
     * Centres the 176x176 play area: on a 240x320 screen marginX is (240-176)>>1 = 32 and marginY
     * is 72. On a screen narrower than 176 marginX goes negative and canvasOffsetX keeps its
     * absolute value. Screens 0, 1, 10 and 13 ask for a full clear, any other screen for striped
     * margins.
     */
    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        marginX = (screenWidth - 176) >> 1;
        marginY = (screenHeight - 176) >> 1;
        gameHeight = 176;
        canvasOffsetX = Math.abs(marginX);
        setCanvasMode((this.screenState == (byte) 0 || this.screenState == (byte) 1 || this.screenState == (byte) 13 || this.screenState == (byte) 10) ? 1 : 2);
    }

    /**
     * Runs once on the game thread while screen state is 0. gameData must exist before
     * loadSaveData, which writes straight into its statistic arrays. The BuddyList icons copy
     * images made by loadImages, and createBoardBuffer must run before resetRound draws into the
     * buffer. The stage clamp keeps stageLevel within the saved maximum: stageLevel 37 with
     * maxStage 2 gives 37/10 = 3 > 2, so it becomes 20. Each advanceProgress call repaints the
     * loading bar.
     */
    private void startGame() {
        soundLevel = (byte) 4;
        gameData = new GameData();
        loadSaveData();
        GameData.setDifficulty((byte) this.savedDifficulty);
        Localization.load(Localization.languageIndex);
        gameData.unlockLevels(this.unlockedLevels);
        SoundPlayer.setVolume(soundLevel * 10);
        advanceProgress();
        loadImages();
        advanceProgress();
        loadOpponentSprites();
        advanceProgress();
        BuddyList.icons[0] = this.arrowImages[0];
        BuddyList.icons[1] = this.arrowImages[4];
        loadMenuImages();
        dialog = new ScrollMenu();
        advanceProgress();
        createBoardBuffer();
        if (this.stageLevel / 10 > this.maxStage) {
            this.stageLevel = this.maxStage * 10;
        }
        this.difficultyLevel = this.stageLevel;
        this.screenState = (byte) 1;
        advanceProgress();
        pauseMenu.buildLayout();
        snapMenu.buildMainMenus();
        snapMenu.buildLoginMenu();
    }

    /**
     * Reads three packed resource files, each an int count followed by length-prefixed PNG blobs,
     * and sends each blob to a field chosen by its position. The xs and alphas pairs are the hue
     * and lightness handed to tintImage to make eight colour variants of each bubble image;
     * variant 7 is the one the painters use for greyed bubbles.
     */
    private void loadImages() {
        try {
            splashImage = Image.createImage("/splash.png");
        } catch (IOException e) {
            new StringBuffer().append("(ERROR)Failed to load spash screen. e: ").append(e).toString();
        }
        int[] xs = new int[]{0, 240, 45, 120, 280, 180, 0, 220};
        int[] alphas = new int[]{255, 255, 255, 255, 255, 255, 0, 80};
        this.bubbleImages = new Image[8];
        this.popBubbleImages = new Image[8];
        this.arrowImages = new Image[5];
        advanceProgress();
        this.backgroundTiles = new Image[6][2];
        advanceProgress();
        this.hudImages = new Image[3];
        this.smallBubbleImages = new Image[8];
        this.bubbleBalls = new Image[8];
        advanceProgress();
        try {
            DataInputStream dis = new DataInputStream(SpBe.getInstance().getClass().getResourceAsStream("/bg.dat"));
            // bg.dat blobs fill backgroundTiles row by row: blob 5 lands in [2][1], so the file
            // can hold at most twelve blobs.
            int streamCount = dis.readInt();
            new StringBuffer().append(" 3: ").append(streamCount).toString();
            for (int i = 0; i < streamCount; i++) {
                int length = dis.readInt();
                ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
                byte[] temp = new byte[length];
                dis.readFully(temp, 0, length);
                baos.write(temp, 0, length);
                this.backgroundTiles[i / 2][i % 2] = Image.createImage(baos.toByteArray(), 0, length);
            }
            dis.close();
            advanceProgress();
            // img.dat blob positions 0 to 20 each map to one image or image family; positions past
            // 20 are read and skipped.
            dis = new DataInputStream(SpBe.getInstance().getClass().getResourceAsStream("/img.dat"));
            streamCount = dis.readInt();
            for (int i = 0; i < streamCount; i++) {
                new StringBuffer().append("start i: ").append(i).toString();
                int length = dis.readInt();
                ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
                byte[] temp = new byte[length];
                dis.readFully(temp, 0, length);
                baos.write(temp, 0, length);
                if (i == 0) {
                    bottomBar = Image.createImage(baos.toByteArray(), 0, length);
                    bottomBarWidth = bottomBar.getWidth();
                    // Transform 1 is the Sprite mirror-with-180-rotation, giving a vertically
                    // flipped copy; transform 2 below is the plain mirror, giving a horizontally
                    // flipped copy.
                    bottomBarMirror = Image.createImage(bottomBar, 0, 0, bottomBarWidth, bottomBar.getHeight(), 1);
                } else if (i == 1) {
                    topBar = Image.createImage(baos.toByteArray(), 0, length);
                    topBarMirror = Image.createImage(topBar, 0, 0, topBar.getWidth(), topBar.getHeight(), 2);
                } else if (i == 2) {
                    this.bgFrameImage = Image.createImage(baos.toByteArray(), 0, length);
                    bgFrameWidth = this.bgFrameImage.getWidth();
                    bgFrameHeight = this.bgFrameImage.getHeight();
                    advanceProgress();
                } else if (i == 3) {
                    this.targetImage = Image.createImage(baos.toByteArray(), 0, length);
                    advanceProgress();
                } else if (i == 4) {
                    this.titleImage = Image.createImage(baos.toByteArray(), 0, length);
                    advanceProgress();
                } else if (i == 5) {
                    byte[] buf = baos.toByteArray();
                    for (int k = 0; k < 8; k++) {
                        this.bubbleImages[k] = tintImage(buf, xs[k], alphas[k]);
                    }
                    advanceProgress();
                } else if (i == 6) {
                    byte[] buf = baos.toByteArray();
                    for (int k = 0; k < 8; k++) {
                        this.smallBubbleImages[k] = tintImage(buf, xs[k], alphas[k]);
                    }
                    advanceProgress();
                } else if (i == 7) {
                    this.loseImage = Image.createImage(baos.toByteArray(), 0, length);
                    advanceProgress();
                } else if (i == 8) {
                    this.overlayImage = Image.createImage(baos.toByteArray(), 0, length);
                    ScrollMenu.arrowImage = this.overlayImage;
                    advanceProgress();
                } else if (i == 9) {
                    this.hudImages[1] = Image.createImage(baos.toByteArray(), 0, length);
                } else if (i == 10) {
                    Image expanded = Image.createImage(baos.toByteArray(), 0, length);
                    // Builds an image four copies tall by stacking the decoded strip; paintBoard
                    // relies on this, reading one copy's height as aimBarImage height >> 2.
                    this.aimBarImage = Image.createImage(expanded.getWidth(), expanded.getHeight() * 4);
                    Graphics g = this.aimBarImage.getGraphics();
                    int j = 4;
                    while (true) {
                        int k = j;
                        j = k - 1;
                        if (k < 0) {
                            break;
                        }
                        g.drawImage(expanded, 0, j * expanded.getHeight(), 0);
                    }
                    advanceProgress();
                } else if (i < 16) {
                    if (i == 11) {
                        this.arrowImages[0] = Image.createImage(baos.toByteArray(), 0, length);
                    } else if (i == 12) {
                        this.arrowImages[1] = Image.createImage(baos.toByteArray(), 0, length);
                    } else if (i == 13) {
                        this.arrowImages[2] = Image.createImage(baos.toByteArray(), 0, length);
                    } else if (i == 14) {
                        this.arrowImages[3] = Image.createImage(baos.toByteArray(), 0, length);
                    } else if (i == 15) {
                        this.arrowImages[4] = Image.createImage(baos.toByteArray(), 0, length);
                    }
                } else if (i == 16) {
                    byte[] buf = baos.toByteArray();
                    for (int k = 0; k < 8; k++) {
                        this.popBubbleImages[k] = tintImage(buf, xs[k], alphas[k]);
                    }
                    advanceProgress();
                } else if (i == 17) {
                    Image strip = Image.createImage(baos.toByteArray(), 0, length);
                    // Four-frame strip drawn where the player's bubble lands without a burst; run
                    // positions it and restarts it.
                    this.cannonSprite = new FrameStrip(strip, 4, this);
                    advanceProgress();
                } else if (i == 18) {
                    byte[] buf = baos.toByteArray();
                    for (int k = 0; k < 8; k++) {
                        this.bubbleBalls[k] = tintImage(buf, xs[k], alphas[k]);
                    }
                    advanceProgress();
                } else if (i == 19) {
                    Image seq = Image.createImage(baos.toByteArray(), 0, length);
                    // Loops frames 0 to 3 at 700 ms per frame, with the same -1 repeat argument
                    // the character sprites use.
                    Panel.imageSet = new FrameStrip(seq, 4, this);
                    Panel.imageSet.frameDelay = 700;
                    Panel.imageSet.playRange(new int[]{0, 3}, -1);
                } else if (i == 20) {
                    Image expanded = Image.createImage(baos.toByteArray(), 0, length);
                    // hudImages[0] is the top 16 rows and hudImages[2] the bottom 18 rows of the
                    // same picture. The menu focus strip is at most 160 pixels wide, centred, and
                    // font height + 16 - 8 + 1 rows tall: with a 12-pixel font that is 21 rows,
                    // unless the picture is shorter.
                    this.hudImages[0] = Image.createImage(expanded, 0, 0, expanded.getWidth(), 16, 0);
                    this.hudImages[2] = Image.createImage(expanded, 0, expanded.getHeight() - 18, expanded.getWidth(), 18, 0);
                    int focusHeight = baseFont.getHeight() + 16;
                    int focusWidth = 160 > expanded.getWidth() ? expanded.getWidth() : 160;
                    int clippedHeight = focusHeight - 8 > expanded.getHeight() ? expanded.getHeight() : focusHeight - 8;
                    clippedHeight++;
                    ScrollMenu.focusBackground = Image.createImage(expanded, (expanded.getWidth() - focusWidth) >> 1, 0, focusWidth, clippedHeight, 0);
                    int highlightHeight = 29 > expanded.getHeight() ? expanded.getHeight() : 29;
                    ScrollMenu.focusAltBackground = Image.createImage(expanded, (expanded.getWidth() - focusWidth) >> 1, 0, focusWidth, highlightHeight, 0);
                }
                baos.close();
            }
            dis.close();
            advanceProgress();
            dis = new DataInputStream(SpBe.getInstance().getClass().getResourceAsStream("/char.dat"));
            // char.dat starts with a count like the other files, but only its first blob is read,
            // as the glyph strip used by drawGlyphs.
            dis.readInt();
            int length = dis.readInt();
            ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
            byte[] temp = new byte[length];
            dis.readFully(temp, 0, length);
            baos.write(temp, 0, length);
            this.digitFont = Image.createImage(baos.toByteArray(), 0, length);
            dis.close();
            System.gc();
            advanceProgress();
        } catch (Exception e) {
            new StringBuffer().append("Error: GameScreen->setImages(): SPB Constructor ERROR: ").append(e).toString();
            e.printStackTrace();
        }
    }

    /**
     * Builds six character animations from characters_anim.dat. Blob 1 is used three ways: as
     * opponentSprite in its own colours and then mirrored, as characterSprites[1] recoloured with
     * altPalette, and, through the rawData copy, as characterSprites[5] recoloured with
     * defaultPalette after the loop. Slot 5 is therefore rebuilt from blob 1 even if the file
     * holds a sixth blob. Each animation starts on range 0 of GameData.getDropPair and plays at
     * 200 ms per frame.
     */
    private void loadOpponentSprites() {
        this.characterSprites = new FrameStrip[6];
        byte[] rawData = new byte[1];
        try {
            DataInputStream dis = new DataInputStream(SpBe.getInstance().getClass().getResourceAsStream("/characters_anim.dat"));
            int spriteCount = dis.readInt();
            for (int i = 0; i < spriteCount; i++) {
                new StringBuffer().append("aa : ").append(i).toString();
                int length = dis.readInt();
                ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
                byte[] temp = new byte[length];
                dis.readFully(temp, 0, length);
                baos.write(temp, 0, length);
                byte[] spriteData = baos.toByteArray();
                Image sprite = null;
                if (i == 1) {
                    Image base = Image.createImage(spriteData, 0, length);
                    this.opponentSprite = new FrameStrip(base, GameData.getMaxDrops(1), this);
                    this.opponentSprite.playRange(GameData.getDropPair(1, 0), -1);
                    this.opponentSprite.frameDelay = 200;
                    rawData = new byte[length];
                    System.arraycopy(spriteData, 0, rawData, 0, length);
                    sprite = SoundPlayer.buildImage(spriteData, altPalette);
                }
                if (sprite == null) {
                    sprite = Image.createImage(spriteData, 0, length);
                }
                this.characterSprites[i] = new FrameStrip(sprite, GameData.getMaxDrops(i), this);
                this.characterSprites[i].playRange(GameData.getDropPair(i, 0), -1);
                this.characterSprites[i].frameDelay = 200;
                baos.close();
            }
            dis.close();
            Image bossImg = SoundPlayer.buildImage(rawData, defaultPalette);
            this.characterSprites[5] = new FrameStrip(bossImg, GameData.getMaxDrops(5), this);
            this.characterSprites[5].playRange(GameData.getDropPair(5, 0), -1);
            this.characterSprites[5].frameDelay = 200;
            this.opponentSprite.mirrorImage();
        } catch (IOException e) {
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Same length-prefixed format as img.dat; blobs 0 to 6 fill static image slots of the menu
     * classes, later blobs are skipped, and an IOException leaves the remaining slots null.
     */
    private static void loadMenuImages() {
        try {
            DataInputStream dis = new DataInputStream(SpBe.getInstance().getClass().getResourceAsStream("/menu.dat"));
            int imageCount = dis.readInt();
            for (int i = 0; i < imageCount; i++) {
                int len = dis.readInt();
                ByteArrayOutputStream baos = new ByteArrayOutputStream(len);
                byte[] bytes = new byte[len];
                dis.readFully(bytes, 0, len);
                baos.write(bytes, 0, len);
                if (i == 0) {
                    ScrollMenu.horizontalTile = Image.createImage(baos.toByteArray(), 0, len);
                } else if (i == 1) {
                    ScrollMenu.verticalTile = Image.createImage(baos.toByteArray(), 0, len);
                } else if (i == 2) {
                    RoomScreen.emptyImage = Image.createImage(baos.toByteArray(), 0, len);
                } else if (i == 3) {
                    RoomScreen.ballImage = Image.createImage(baos.toByteArray(), 0, len);
                } else if (i == 4) {
                    BuddyList.icons[2] = Image.createImage(baos.toByteArray(), 0, len);
                } else if (i == 5) {
                    BuddyList.icons[3] = Image.createImage(baos.toByteArray(), 0, len);
                } else if (i == 6) {
                    BuddyList.icons[4] = Image.createImage(baos.toByteArray(), 0, len);
                }
                baos.close();
            }
            dis.close();
        } catch (IOException e) {
        }
    }

    /**
     * Created once and reused every round. The 96-pixel width matches the width passed to
     * simulateStep for the player's board and the 40..136 span the aimer draws across.
     */
    private void createBoardBuffer() {
        try {
            if (this.boardBuffer == null) {
                this.boardBuffer = Image.createImage(96, 142);
                this.bufferGraphics = this.boardBuffer.getGraphics();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Volume 0 stores soundLevel 0 and stops playback, which makes every soundLevel > 0 check in
     * run skip its sounds. Any other value enables sound, sets the volume to volume * 10 (5 gives
     * 50) and plays sound 0 as a preview.
     */
    public final void setSoundVolume(int volume) {
        new StringBuffer().append("SetSoundVolume: ").append(volume).toString();
        if (volume == 0) {
            soundLevel = (byte) 0;
            toggleSound();
            SoundPlayer.setVolume(0);
        } else {
            setSoundEnabled(true);
            SoundPlayer.setVolume(volume * 10);
            soundLevel = (byte) (volume & 255);
            playSound(0);
            new StringBuffer().append("new soundFlg: ").append(soundLevel).toString();
        }
    }

    /**
     * Adds 7 pixels per call, stopping at 174, the inner width of the 176-wide bar.
     * serviceRepaints forces the paint at once, because the loading itself blocks the game thread
     * that would otherwise trigger it.
     */
    private void advanceProgress() {
        this.progressValue += 7;
        if (this.progressValue > 174) {
            this.progressValue = 174;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Moves from the title image to the credits screen and drops the title image, which only
     * screen state 1 draws.
     */
    private void showTitleScreen() {
        this.screenState = (byte) 2;
        setCanvasMode(2);
        this.titleImage = null;
    }

    /**
     * Prepares both boards and every per-round counter before state 9 is entered. countdown 55
     * starts the two-step start sequence in run, and aimIndex 21 centres the cannon. The 30 effect
     * sprites and the bubble vectors are recreated, so nothing from the last round is left on
     * screen. The board arguments, 12 for the player and 7 for the computer, are the same cell
     * sizes later passed to gridToPixel and simulateStep for each board. The buffer is painted
     * here so the first frame shows the new grid.
     */
    private void resetRound() {
        this.introCountdown = 10;
        this.introY = 176;
        this.introPhase = 0;
        this.introSubState = (byte) 0;
        this.nextStateFlag = (byte) 0;
        this.bonusScore = 0;
        this.minuteTens = 0;
        this.minuteOnes = 0;
        this.secondsTensDigit = 0;
        this.secondsOnesDigit = 0;
        this.gameState = 0;
        this.subState = (byte) 0;
        canFire = true;
        shotsCount = 0;
        shotsCountExtra = 0;
        droppedBubbles = new Vector();
        effectSprites = new FrameStrip[30];
        for (int i = 0; i < effectSprites.length; i++) {
            effectSprites[i] = new FrameStrip(this.popBubbleImages[0], 4, this);
        }
        flyingBubbles = new Vector();
        fallenBubbles = new Vector();
        this.cycleCounter = 0;
        this.aimIndex = 21;
        this.keyHeld = false;
        this.comboTotal = 0;
        this.fallTotal = 0;
        this.frameIndex = 0;
        this.frameTimer = 0;
        this.resetAim = false;
        this.inDangerZone = false;
        this.bubbleSize = this.bubbleImages[0].getWidth();
        this.countdown = 55;
        this.roundRunning = true;
        if (this.gameType == (byte) 0 || this.gameType == (byte) 1) {
            // The stage tens digit picks the background row: stageLevel 37 shows
            // backgroundTiles[3].
            this.playerLevel = this.stageLevel / 10;
        }
        if (this.playerBoard == null) {
            this.playerBoard = new PuzzleGame(12);
        }
        this.playerBoard.startGame(this.gameType, 12);
        this.playerBoard.advanceTurn();
        paintPlayerBoard(this.bufferGraphics, 0);
        if (this.gameType == (byte) 1 || this.gameType == (byte) 0) {
            if (this.cpuBoard == null) {
                this.cpuBoard = new PuzzleGame(7);
            }
            this.cpuBoard.startGame(this.gameType, 7);
            this.cpuBoard.setupLevel(7);
            // Shares the array instead of copying it, so paintBoard always shows the computer
            // board's current cells.
            cpuGridSnapshot = this.cpuBoard.cells;
        }
    }

    /**
     * Leaves the credits for the main menu: the pause-menu object is reset and shown, and the
     * online menu is hidden.
     */
    private static void resetScreens() {
        pauseMenu.startNewGame();
        pauseMenu.show();
        snapMenu.hide();
    }

    /**
     * Game thread body. Each pass updates any visible menu, then runs the work for the current
     * screen state. A separate switch then handles sound and, in state 9, the match logic, before
     * repainting. The loop ends when gameThread no longer points at this thread: hideNotify and
     * state -1 set it to null, and showNotify starts a new thread.
     */
    public final void run() {
        int stepResult = 0;
        int burstCount = 0;
        int blinkState = 0;
        int splashTicks = 10;
        Thread currentThread = Thread.currentThread();
        // With an invalid descriptor the thread paints the error screen once and idles until
        // keyPressed clears gameThread.
        if (!SpBe.configValid) {
            repaint();
            while (currentThread == this.gameThread) {
                Thread.yield();
            }
            return;
        }
        try {
            while (currentThread == this.gameThread) {
                if (snapMenu.visible) {
                    snapMenu.update(0);
                }
                if (pauseMenu.visible) {
                    pauseMenu.update(0);
                }
                try {
                    // State 0 loads everything once through startGame and ends in state 1, so it
                    // never runs twice.
                    if (this.screenState == (byte) 0) {
                        Thread.sleep(100L);
                        startGame();
                        System.gc();
                    } else if (this.screenState == (byte) 1) {
                        repaint();
                        serviceRepaints();
                        Thread.sleep(200L);
                        // Ten passes of about 200 ms keep the title image up for roughly two
                        // seconds before the credits.
                        if (--splashTicks == 0) {
                            showTitleScreen();
                        }
                    } else if (this.screenState == (byte) 9) {
                        // Sets the pacing of the match loop: up to 10 ms per pass while a shot
                        // travels (subState 2), only a yield during bursts and drops (subStates 4
                        // and 5), up to 20 ms in the other live-play phases and up to 100 ms
                        // outside live play.
                        long frameStart = System.currentTimeMillis();
                        long frameTime = System.currentTimeMillis() - frameStart;
                        // An online session that times out moves the match behind a menu in state
                        // 11 and shows the connection-lost notice.
                        if (this.gameType == (byte) 3 && SpBe.session.isTimedOut()) {
                            this.screenState = (byte) 11;
                            GameData.showConnectionLost();
                        }
                        if (this.gameState == 2) {
                            if (this.subState == (byte) 4) {
                                Thread.yield();
                            } else if (this.subState == (byte) 5) {
                                Thread.yield();
                            } else if (this.subState == (byte) 2) {
                                if (frameTime < 10L) {
                                    int delay = (int) (10L - frameTime);
                                    if (delay > 0) {
                                        Thread.sleep(delay);
                                    } else {
                                        Thread.yield();
                                    }
                                }
                            } else if (frameTime < 20L) {
                                int delay = (int) (20L - frameTime);
                                if (delay > 0) {
                                    Thread.sleep(delay);
                                } else {
                                    Thread.yield();
                                }
                            }
                        } else if (frameTime < 100L) {
                            int delay = (int) (100L - frameTime);
                            if (delay > 0) {
                                Thread.sleep(delay);
                            } else {
                                Thread.yield();
                            }
                        }
                    } else if (this.screenState == (byte) 13) {
                        // exitGame resets progressValue to 0, so the first pass here sees 5, stops
                        // sound and saves. Each later pass adds 5 every 100 ms, so about 35 passes
                        // (3.5 seconds) pass before the value exceeds 174 and state -1 quits.
                        Thread.sleep(100L);
                        this.progressValue += 5;
                        if (this.progressValue == 5) {
                            stopSound();
                            saveData();
                        } else if (this.progressValue > 174) {
                            this.screenState = (byte) -1;
                        }
                        repaint();
                        serviceRepaints();
                    } else if (this.screenState == (byte) 10) {
                        long frameStart = System.currentTimeMillis();
                        long frameTime = System.currentTimeMillis() - frameStart;
                        if (frameTime < 20L) {
                            int delay = (int) (20L - frameTime);
                            if (delay > 0) {
                                Thread.sleep(delay);
                            } else {
                                Thread.yield();
                            }
                        }
                    } else if (this.screenState == (byte) -1) {
                        this.midlet.exit();
                        this.gameThread = null;
                    } else {
                        Thread.sleep(100L);
                        repaint();
                        serviceRepaints();
                    }
                } catch (Exception e) {
                    new StringBuffer().append("u: ").append(e.getMessage()).toString();
                    new StringBuffer().append("v: ").append(e).toString();
                }
                // The menu and splash screens request sound 0 on every pass while sound is on.
                if (this.screenState == (byte) 2 || this.screenState == (byte) 3) {
                    if (soundLevel > 0) {
                        playSound(0);
                    }
                } else if (this.screenState == (byte) 10) {
                    // Intro sounds follow introSubState: sound 3 starts once while soundHandle is
                    // 0, substate 1 stops it, and later substates request sound 4.
                    if (this.introSubState == (byte) 0) {
                        if (soundLevel > 0 && this.soundHandle == 0) {
                            playSound(3);
                        }
                    } else if (this.introSubState == (byte) 1) {
                        if (soundLevel > 0) {
                            toggleSound();
                        }
                    } else if (soundLevel > 0) {
                        playSound(4);
                    }
                    repaint();
                    serviceRepaints();
                } else if (this.screenState == (byte) 9) {
                    switch (this.gameState) {
                        // Loss sequence started by endGame. Each pass redraws the buffer nine
                        // times, greying from row 8 up to row 0 with 100 ms between rows. This
                        // repeats once per remaining introCountdown (10 after resetRound), and
                        // after that the match freezes in state 12.
                        case -1:
                            if (soundLevel > 0) {
                                playSound(2);
                            }
                            // turn the rows grey one by one, bottom row first
                            for (int row = 8; row >= 0; row--) {
                                try {
                                    Thread.sleep(100L);
                                } catch (Exception e) {
                                }
                                paintPlayerBoard(this.bufferGraphics, row);
                            }
                            if (this.introCountdown > 0) {
                                this.introCountdown--;
                                break;
                            }
                            this.screenState = (byte) 12;
                            break;
                        // First start text: stops any sound and plays sound 5 at 55, then counts
                        // 17 passes down to 38 before moving to the second text.
                        case 0:
                            if (this.countdown == 55) {
                                toggleSound();
                                if (soundLevel > 0) {
                                    playSound(5);
                                }
                            }
                            if (this.countdown > 38) {
                                this.countdown--;
                                if (this.countdown == 38) {
                                    this.gameState = 1;
                                    if (soundLevel > 0) {
                                        toggleSound();
                                    }
                                }
                            }
                            break;
                        // Second start text: sound 6, then ten passes down to 28. The timer,
                        // auto-fire reference and power-up reference are all zeroed and
                        // roundStartTime is taken at the same moment, so the clock and the
                        // 10-second auto-fire start together with play.
                        case 1:
                            if (this.countdown == 38 && soundLevel > 0) {
                                playSound(6);
                            }
                            if (this.countdown >= 28) {
                                this.countdown--;
                                if (this.countdown == 28) {
                                    this.gameState = 2;
                                    elapsedTime = 0L;
                                    lastShotTime = elapsedTime;
                                    lastSpecialTime = elapsedTime;
                                    if (soundLevel > 0) {
                                        toggleSound();
                                    }
                                    this.roundStartTime = System.currentTimeMillis();
                                }
                            }
                            break;
                        case 2:
                            if (soundLevel > 0) {
                                playSound(0);
                            }
                            if (this.roundRunning) {
                                // The clock is wall time since roundStartTime rather than a sum of
                                // passes, so slow frames do not slow it.
                                elapsedTime = System.currentTimeMillis() - this.roundStartTime;
                                updateTimer();
                                // Auto-fire: after maxShootDelay ms without a shot the current aim
                                // is fired; onPlayerShot does nothing while a shot is already in
                                // flight.
                                if (elapsedTime - lastShotTime > maxShootDelay) {
                                    onPlayerShot();
                                }
                                // Moves the active penalty bubbles, the first moves entries of
                                // history, twelve sub-steps per pass. An entry whose simulateStep
                                // result has element 8 equal to 0 has settled: it is removed, the
                                // count of active entries drops and neighbours are recomputed. k--
                                // keeps the scan on the entry that slid into the same slot.
                                // Element 1 divided by the 12-pixel cell gives the settled row,
                                // and a penalty bubble settling in the last row jumps to subState
                                // 6, whose bottom-row check ends the round.
                                if (this.playerBoard.history.size() > 0) {
                                    for (int step = 0; step < 12; step++) {
                                        for (int k = 0; k < this.playerBoard.history.size() && k < this.playerBoard.moves && k >= 0; k++) {
                                            int[] combo = (int[]) this.playerBoard.history.elementAt(k);
                                            int[] moved = this.playerBoard.simulateStep(combo, 12, 0, 96, true);
                                            if (moved[8] == 0) {
                                                this.playerBoard.history.removeElementAt(k);
                                                k--;
                                                this.playerBoard.moves--;
                                                this.playerBoard.updateNeighbors();
                                                if (moved[1] / 12 == PuzzleGame.rowCount - 1) {
                                                    this.subState = (byte) 6;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Flying bubbles: element 3 grows by one each pass and is
                                // subtracted from y, so a bubble starting with -12 first moves
                                // down by 11, 10, 9 pixels and so on. One starting at y 100 is at
                                // 138 after four passes and past 142 on the fifth, where it is
                                // removed. Each step leaves a trail point offset by the board
                                // origin (40,16).
                                for (int k = flyingBubbles.size() - 1; k >= 0; k--) {
                                    int[] bubble = (int[]) flyingBubbles.elementAt(k);
                                    bubble[3]++;
                                    bubble[0] += bubble[2];
                                    bubble[1] -= bubble[3];
                                    int[] trail = {bubble[0] + 40, bubble[1] + 16};
                                    fallenBubbles.addElement(trail);
                                    if (bubble[1] > 142 || bubble[1] < 0) {
                                        flyingBubbles.removeElementAt(k);
                                    }
                                }
                                for (int k = fallenBubbles.size() - 1; k >= 0; k--) {
                                    int[] trail = (int[]) fallenBubbles.elementAt(k);
                                    trail[0] += 0;
                                    trail[1] += 8;
                                    if (trail[1] > 142) {
                                        fallenBubbles.removeElementAt(k);
                                    }
                                }
                                // Advances the player's shot up to twelve steps per pass. A
                                // nextStep result below 2 stops this pass early, and 0 means the
                                // bubble has landed. The result is kept in stepResult, which
                                // subState 4 reads on a later pass.
                                if (this.subState == (byte) 2) {
                                    for (int step = 0; step < 12; step++) {
                                        if ((stepResult = this.playerBoard.nextStep()) < 2) {
                                            if (stepResult == 0) {
                                                this.subState = (byte) 3;
                                            }
                                            break;
                                        }
                                    }
                                } else if (this.subState == (byte) 3) {
                                    // A bubble that settles past the last row loses at once.
                                    if (this.playerBoard.cursorY > PuzzleGame.rowCount - 1 && this.gameState == 2) {
                                        finishRound(false);
                                        break;
                                    }
                                    // Three or more same-coloured bubbles burst, scoring 10 each
                                    // in types 0, 1 and 3 (a burst of 4 gives 40), and move on to
                                    // the floating check. A smaller group only plays the landing
                                    // sprite at the bubble's pixel position plus the board origin
                                    // (40,16).
                                    burstCount = this.playerBoard.clearCursorGroup();
                                    new StringBuffer().append("ONE COLOR BURST: ").append(burstCount).toString();
                                    if (burstCount >= 3) {
                                        this.comboTotal += burstCount;
                                        if (this.gameType == (byte) 0 || this.gameType == (byte) 1 || this.gameType == (byte) 3) {
                                            this.score += burstCount * 10;
                                        }
                                        this.subState = (byte) 4;
                                    } else {
                                        int[] pos = BobbleAi.gridToPixel(this.playerBoard.cursorX, this.playerBoard.cursorY, this.playerBoard.cells, 12);
                                        this.cannonSprite.x = 40 + pos[0];
                                        this.cannonSprite.y = pos[1] + 16;
                                        this.cannonSprite.restart();
                                        this.subState = (byte) 5;
                                    }
                                } else if (this.subState == (byte) 4) {
                                    // Floating bubbles left after a burst drop and score 20 << (n
                                    // - 1) in type 0: 1 gives 20, 3 gives 80, and the count is
                                    // capped at 12 so the score gives at most 40960. The penalty
                                    // sent to the opponent is burst size minus two plus the fallen
                                    // count. A burst of 4 with 3 fallen gives 5, above 4, so the
                                    // computer's character plays animation 1 twice; the same 5 go
                                    // to the online opponent through sendPlayerStat, or to the
                                    // computer's queue through prefillHistory.
                                    if (stepResult != 2) {
                                        int burst = burstCount;
                                        burstCount = this.playerBoard.markFloating();
                                        new StringBuffer().append("FALLING BUBBLES: ").append(burstCount).toString();
                                        if (burstCount > 0) {
                                            this.fallTotal += burstCount;
                                            if (burstCount > 12) {
                                                burstCount = 12;
                                            }
                                            switch (this.gameType) {
                                                case 0:
                                                    this.score += 20 << burstCount - 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        if (this.gameType != (byte) 1 && this.gameType != (byte) 0) {
                                            if (this.gameType == (byte) 3) {
                                                sendPlayerStat(burst - 2, burstCount);
                                                shotsCount += burst - 2;
                                            }
                                        } else {
                                            if (burst - 2 + burstCount > 4) {
                                                playAnimation(1, 2);
                                            } else {
                                                playAnimation(3, 1);
                                            }
                                            this.cpuBoard.prefillHistory(burst - 2 + burstCount);
                                        }
                                        this.subState = (byte) 5;
                                    }
                                } else if (this.subState == (byte) 5) {
                                    // Re-enables firing, then applies a power-up once its
                                    // threshold is reached. Type 0 always uses power-up 1 when
                                    // shotsCount reaches omissionSpeed. Types 1 and 3 with
                                    // gameMode 3 use time instead: omissionSpeed 6 means one every
                                    // 6000 ms since lastSpecialTime. Otherwise they count shots
                                    // and apply the power-up numbered by gameMode. The cannon
                                    // sprite drops 12 pixels for the power-ups that move it.
                                    // applyPowerup resets the shot count and the time reference.
                                    canFire = true;
                                    switch (this.gameType) {
                                        case 0:
                                            if (this.playerBoard.shotsCount >= omissionSpeed) {
                                                this.cannonSprite.y += 12;
                                                applyPowerup(this.playerBoard, (byte) 1);
                                            }
                                            break;
                                        case 1:
                                        case 3:
                                            new StringBuffer().append("shots: ").append(this.playerBoard.shotsCount).append(" lmit: ").append(omissionSpeed).toString();
                                            if (gameMode == (byte) 3) {
                                                if (elapsedTime - lastSpecialTime > omissionSpeed * omissionMultiplier) {
                                                    this.cannonSprite.y += 12;
                                                    applyPowerup(this.playerBoard, (byte) 3);
                                                }
                                                break;
                                            }
                                            if (this.playerBoard.shotsCount >= omissionSpeed) {
                                                if (gameMode == (byte) 1) {
                                                    this.cannonSprite.y += 12;
                                                }
                                                applyPowerup(this.playerBoard, gameMode);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    this.playerBoard.advanceCounter();
                                    this.subState = (byte) 6;
                                } else if (this.subState == (byte) 6) {
                                    // Next turn: queued penalty entries become active through
                                    // addCombos, online games send the whole grid, and the cannon
                                    // returns to ready. Any bubble in the bottom row loses; the
                                    // gameState check stops finishRound from running again for
                                    // other bottom-row cells.
                                    this.playerBoard.advanceTurn();
                                    if (this.gameType != (byte) 2) {
                                        addCombos(this.playerBoard, PuzzleGame.columnCount);
                                    }
                                    if (this.gameType == (byte) 3) {
                                        sendBoardState(this.playerBoard.cells);
                                    }
                                    this.subState = (byte) 1;
                                    for (int cell = PuzzleGame.cellCount - 1; cell >= PuzzleGame.cellCount - PuzzleGame.columnCount; cell--) {
                                        if (this.playerBoard.cells[cell] > 0 && this.gameState == 2) {
                                            finishRound(false);
                                        }
                                    }
                                }
                                // A held key moves the aim one index per pass: numeric 4 or code
                                // -3 turns left down to 0, numeric 6 or code -4 turns right up to
                                // 42.
                                if (this.keyHeld) {
                                    if ((this.keyCode != 52 && this.keyCode != -3) || this.aimIndex <= 0) {
                                        if ((this.keyCode == 54 || this.keyCode == -4) && this.aimIndex < 42) {
                                            this.aimIndex++;
                                        }
                                    } else {
                                        this.aimIndex--;
                                    }
                                }
                                // The buffer is only redrawn once paintGame has moved subState
                                // past 0.
                                if (this.subState > (byte) 0) {
                                    paintPlayerBoard(this.bufferGraphics, 0);
                                }
                                // Animates the player figure: every tenth pass, frame 1 appears,
                                // then frame 2 is held for about twenty passes before the cycle
                                // restarts. While inDangerZone is true it shows frame 3 for ten
                                // passes, then frame 0. animationReset asks paintGame to refresh
                                // on the next paint.
                                if (this.frameTimer >= 10) {
                                    this.animationReset = true;
                                    if (this.inDangerZone) {
                                        if (this.frameTimer >= 20) {
                                            this.frameIndex = 0;
                                            this.frameTimer = 0;
                                        } else {
                                            this.frameIndex = 3;
                                            this.frameTimer++;
                                        }
                                    } else if (blinkState == 1) {
                                        blinkState = 2;
                                        this.frameIndex = 2;
                                        this.frameTimer = 0;
                                    } else if (blinkState == 2) {
                                        if (this.frameTimer >= 20) {
                                            blinkState = 0;
                                            this.frameTimer = 0;
                                        } else {
                                            this.frameIndex = 2;
                                            this.frameTimer++;
                                        }
                                    } else {
                                        blinkState = 1;
                                        this.frameIndex = 1;
                                        this.frameTimer = 0;
                                    }
                                } else {
                                    this.frameTimer++;
                                    if (blinkState == 2) {
                                        this.frameIndex = 2;
                                    }
                                }
                            }
                            try {
                                // The computer opponent runs only in game types 0 and 1; this
                                // break leaves the switch for the other types.
                                if (this.gameType != (byte) 1 && this.gameType != (byte) 0) {
                                    break;
                                }
                                // Second half of a computer shot that burst a group on the
                                // previous pass: floating bubbles are dropped, and their count
                                // goes to the player's penalty queue.
                                if (cpuState == 2) {
                                    int cleared = this.cpuBoard.markFloating();
                                    if (cleared > 0) {
                                        playAnimation(2, 3);
                                        this.playerBoard.prefillHistory(cleared);
                                    }
                                    cpuState = 0;
                                }
                                if (cpuState == 0) {
                                    // Eases the computer cannon. With angleStep 1 the remaining
                                    // distance is halved by an arithmetic shift, so from 22 toward
                                    // 10 the angle goes 16, 13, 11, then snaps to 10, since -3 >>
                                    // 1 is -2. Once within one index the angle is locked, written
                                    // to the board and a target cell chosen. With no target it
                                    // picks a random angle from 1 to 42 and wanders one index per
                                    // pass.
                                    if (Math.abs(currentAngle - targetAngle) > 1) {
                                        if (angleStep == 1) {
                                            currentAngle += (targetAngle - currentAngle) >> angleStep;
                                        } else {
                                            currentAngle += (targetAngle - currentAngle) / Math.abs(targetAngle - currentAngle);
                                        }
                                    } else {
                                        currentAngle = targetAngle;
                                        this.cpuBoard.shotAngle = currentAngle;
                                        angleStep = 1;
                                        cpuTargetIndex = BobbleAi.chooseMove(this.cpuBoard.lastPiece, this.cpuBoard.cells);
                                        if (cpuTargetIndex == -1) {
                                            targetAngle = ((PuzzleGame.random.nextInt() >>> 1) % 42) + 1;
                                            angleStep = 3;
                                        }
                                    }
                                    // A chosen target is filled at once with the computer's
                                    // current piece, with no flight. The next aim angle comes from
                                    // the slope between the shot origin and the target pixel,
                                    // scaled by 1000 for closestAngleIndex; a zero horizontal
                                    // distance aims at index 22.
                                    if (cpuTargetIndex != -1) {
                                        cpuState = 2;
                                        this.cpuBoard.cells[cpuTargetIndex] = this.cpuBoard.lastPiece;
                                        cpuAimPath = BobbleAi.gridToPixel(cpuTargetIndex % PuzzleGame.columnCount, cpuTargetIndex / PuzzleGame.columnCount, this.cpuBoard.cells, 7);
                                        int[] delta = new int[]{this.cpuBoard.shotX - cpuAimPath[0], this.cpuBoard.shotY - cpuAimPath[1]};
                                        targetAngle = delta[0] != 0 ? BobbleAi.closestAngleIndex(delta[1] * 1000 / delta[0]) : 22;
                                    }
                                    // Moves the computer's active penalty bubbles seven sub-steps
                                    // per pass on its 7-pixel, 56-wide grid. One that settles in
                                    // the last row ends the round as a player win. The break only
                                    // leaves the inner scan.
                                    for (int step = 0; step < 7; step++) {
                                        for (int k = 0; k < this.cpuBoard.moves && k < this.cpuBoard.history.size() && k >= 0; k++) {
                                            int[] moved = this.cpuBoard.simulateStep((int[]) this.cpuBoard.history.elementAt(k), 7, 0, 56, true);
                                            if (moved[8] == 0) {
                                                this.cpuBoard.history.removeElementAt(k);
                                                k--;
                                                this.cpuBoard.moves--;
                                                this.cpuBoard.updateNeighbors();
                                                if (moved[1] / 7 == PuzzleGame.rowCount - 1 && this.gameState == 2) {
                                                    finishRound(true);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Resolves the placed bubble. The shot is counted, the board is
                                // refreshed and the matching group around the target is cleared.
                                // Fewer than 3 cleared returns to aiming. A clear of 3 or more
                                // sends that many penalty bubbles to the player and leaves
                                // cpuState at 2, so the next pass also drops floating bubbles. A
                                // power-up fires once the shot count reaches omissionSpeed. The
                                // computer board activates at most columnCount - 1 queued entries
                                // per turn, and a filled bottom row means the player wins.
                                if (cpuState == 2) {
                                    this.cpuBoard.shotsCount++;
                                    if (this.gameType == (byte) 0) {
                                        this.cpuBoard.score--;
                                    }
                                    this.cpuBoard.setupLevel(7);
                                    this.cpuBoard.fallTotal++;
                                    this.cpuBoard.updateNeighbors();
                                    int cleared = this.cpuBoard.clearGroup(cpuTargetIndex);
                                    cpuTargetIndex = -1;
                                    if (cleared < 3) {
                                        cpuState = 0;
                                        playAnimation(3, 1);
                                    } else {
                                        playAnimation(2, 2);
                                        this.playerBoard.prefillHistory(cleared);
                                    }
                                    new StringBuffer().append("cpuBobble.shootsCount: ").append(this.cpuBoard.shotsCount).toString();
                                    if (this.cpuBoard.shotsCount >= omissionSpeed) {
                                        playAnimation(3, 4);
                                        applyPowerup(this.cpuBoard, gameMode);
                                    }
                                    addCombos(this.cpuBoard, PuzzleGame.columnCount - 1);
                                    for (int cell = PuzzleGame.cellCount - 1; cell >= PuzzleGame.cellCount - PuzzleGame.columnCount; cell--) {
                                        if (this.cpuBoard.cells[cell] > 0 && this.gameState == 2) {
                                            finishRound(true);
                                        }
                                    }
                                }
                                // Runs on every computer-opponent pass whatever its state, unlike
                                // the player's board, which only advances its counter after a
                                // shot.
                                this.cpuBoard.advanceCounter();
                                break;
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                break;
                            }
                        case 3:
                            // endGame waits two seconds after finishRound, so the final board
                            // stays visible first.
                            if (this.gameOverPending && System.currentTimeMillis() - this.gameOverStartTime >= 2000L) {
                                this.gameOverPending = false;
                                endGame(playerWon);
                            }
                            // countdown is 28 when the ending starts, so this redraws the buffer
                            // and plays sound 1 once. 28 passes later the round reaches gameState
                            // 4.
                            if (this.countdown == 28) {
                                paintPlayerBoard(this.bufferGraphics, 0);
                                if (soundLevel > 0) {
                                    playSound(1);
                                }
                            }
                            this.countdown--;
                            if (this.countdown == 0) {
                                this.gameState = 4;
                                if (soundLevel > 0) {
                                    toggleSound();
                                }
                            }
                            System.gc();
                            break;
                        default:
                            break;
                    }
                    repaint();
                    serviceRepaints();
                }
            }
        } catch (Exception e3) {
            System.out.println("Run exception");
            e3.printStackTrace();
        }
    }

    /**
     * stopSound ignores what stop returns, while toggleSound stores it in soundHandle; the intro
     * checks that value before starting its music again.
     */
    private void stopSound() {
        this.mediaPlayer.stop();
    }

    public final void playSound(int soundType) {
        if (soundEnabled) {
            this.soundHandle = this.mediaPlayer.play(soundType);
        }
    }

    public final void toggleSound() {
        this.soundHandle = this.mediaPlayer.stop();
    }

    /**
     * Splits elapsed milliseconds into MM:SS digits, capped at 3599000 (59:59). For 754000 ms:
     * 754000/600000 % 10 = 1, 754000/60000 % 10 = 2, 754000/10000 % 6 = 3 and 754000/1000 % 10 =
     * 4, giving 12:34. Before play the digits are zeroed, and after play they are left as they
     * were.
     */
    private void updateTimer() {
        try {
            if (this.gameState != 2) {
                if (this.gameState < 2) {
                    this.minuteTens = 0;
                    this.minuteOnes = 0;
                    this.secondsTensDigit = 0;
                    this.secondsOnesDigit = 0;
                }
                return;
            }
            if (elapsedTime <= 0L) {
                return;
            }
            if (elapsedTime >= 3599000L) {
                elapsedTime = 3599000L;
            }
            this.minuteTens = (int) (elapsedTime / 600000L % 10L);
            this.minuteOnes = (int) (elapsedTime / 60000L % 10L);
            this.secondsTensDigit = (int) (elapsedTime / 10000L % 6L);
            this.secondsOnesDigit = (int) (elapsedTime / 1000L % 10L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the clock digits, plus secondsTotal, the number of whole 10-second units modulo
     * 100, and the type-0 win bonus. A win with secondsTotal 0 and no minutes gets 30000. A win
     * under two minutes with secondsTotal below 11 gets 30000 minus 300 per second beyond 10: at
     * 45 seconds that is 30000 - 300 * 35 = 19500, and at 100 seconds 3000. Slower wins get
     * nothing. The bonus is added to score, so this must run once per round, as endGame does.
     */
    private void updateScore() {
        long time = BubbleCanvas.elapsedTime;
        try {
            if (time > 0L) {
                this.minuteTens = (int) (time / 600000L % 10L);
                this.minuteOnes = (int) (time / 60000L % 10L);
                this.secondsTotal = (int) (time / 100000L % 10L) * 10 + (int) (time / 10000L % 10L);
                this.secondsTensDigit = (int) (time / 10000L % 6L);
                this.secondsOnesDigit = (int) (time / 1000L % 10L);
            } else {
                this.minuteTens = 0;
                this.minuteOnes = 0;
                this.secondsTensDigit = 0;
                this.secondsOnesDigit = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.gameType == (byte) 0) {
            if (this.gameState == 3 && playerWon) {
                if (this.minuteTens == 0 && this.minuteOnes == 0 && this.secondsTotal < 1) {
                    this.bonusScore = 30000;
                } else if (this.minuteTens == 0 && this.minuteOnes < 2 && this.secondsTotal < 11) {
                    int seconds = (int) (time / 1000L) - 10;
                    this.bonusScore = 30000 - 300 * seconds;
                } else {
                    this.bonusScore = 0;
                }
                this.score += this.bonusScore;
                return;
            }
            if (this.gameState == 3 && !playerWon) {
                this.bonusScore = 0;
            }
        }
    }

    /**
     * First paint moves subState from 0 to 1, which arms both the fire key and buffer redraws in
     * run. The -28 shift moves the player area left in two-board types so the opponent board fits
     * at x 120. The start texts are centred for 6-pixel glyphs: a 5-letter text starts at (176 -
     * 30) / 2 = 73. The figure image is anchored at its bottom-left corner (anchor 36).
     */
    public final void paintGame(Graphics g) {
        if (this.subState == (byte) 0 || this.animationReset) {
            if (this.subState == (byte) 0) {
                this.subState = (byte) 1;
            }
            this.animationReset = false;
        }
        paintBackground(g);
        if (this.gameType != (byte) 2) {
            g.translate(-28, 0);
        }
        Image image;
        if (this.gameState == 0) {
            drawText(g, this.digitFont, Localization.getText(262), (176 - (Localization.getText(262).length() * 6)) / 2, 88, 20);
            image = this.arrowImages[0];
        } else if (this.gameState == 1) {
            drawText(g, this.digitFont, Localization.getText(263), (176 - (Localization.getText(263).length() * 6)) / 2, 88, 20);
            image = this.arrowImages[0];
        } else if (this.gameState == 2) {
            image = this.arrowImages[this.frameIndex];
        } else if (this.gameState != 3 && this.gameState == -1) {
            image = this.arrowImages[4];
        } else {
            image = this.arrowImages[0];
        }
        g.drawImage(image, 40, 158, 36);
        if (this.gameType != (byte) 2) {
            g.translate(28, 0);
        }
        // The bottom bar is drawn at the bottom-right of the play area and hidden whenever either
        // menu is on screen.
        if (!pauseMenu.visible && !snapMenu.visible) {
            int y = canvasOffsetY + gameHeight - 2;
            g.drawImage(bottomBar, (canvasOffsetX + gameWidth) - 2, y, 40);
        }
    }

    /**
     * Draws the opponent's smaller board at (x, y) with 7-pixel cells, so a row r is at y 7 * r.
     * The background row is the player's level in CPU games and gameData.background otherwise. The
     * opponent figure is sprite 1 online and the current level's sprite otherwise. In CPU games
     * the cannon line uses offsets scaled by 10/1000, so an offset of 1000 becomes 10 pixels
     * either side of centre x 28.
     */
    private void paintBoard(Graphics g, int x, int y, int[] board) {
        int bgtile = this.gameType != (byte) 0 && this.gameType != (byte) 1 ? (int) gameData.background : this.playerLevel;
        g.translate(x, y);
        int quarter = this.aimBarImage.getHeight() >> 2;
        g.drawImage(this.backgroundTiles[bgtile][1], 0, 0, 20);
        g.drawImage(this.aimBarImage, 0, 86, 20);
        int spriteY = 86 + 2 * quarter;
        int centerX = this.aimBarImage.getWidth() >> 1;
        byte opponent = this.gameType == (byte) 3 ? (byte) 1 : gameData.level;
        this.characterSprites[opponent].x = centerX;
        this.characterSprites[opponent].y = spriteY;
        this.characterSprites[opponent].draw(g);
        g.drawLine(0, (PuzzleGame.rowCount - 1) * 7, 56, (PuzzleGame.rowCount - 1) * 7);
        g.drawImage(this.bgFrameImage, 28 - (bgFrameWidth >> 1) - 0, 86 - bgFrameHeight, 0);
        if (this.gameType == (byte) 0 || this.gameType == (byte) 1) {
            int lineY = (PuzzleGame.rowCount - 1) * 7 + 3;
            int dx = PuzzleGame.offsetX[currentAngle] * 10 / 1000;
            int dy = PuzzleGame.offsetY[currentAngle] * 10 / 1000;
            g.drawLine(28 - dx, lineY - dy, 28 + dx, lineY + dy);
            g.drawImage(this.smallBubbleImages[this.cpuBoard.lastPiece - 1], this.cpuBoard.shotX - 3, this.cpuBoard.shotY - 7, 20);
            g.drawImage(this.smallBubbleImages[this.cpuBoard.nextPiece - 1], 49, 79, 20);
            for (int i = this.cpuBoard.moves - 1; i >= 0; i--) {
                int[] combo = (int[]) this.cpuBoard.history.elementAt(i);
                g.drawImage(this.smallBubbleImages[combo[7] - 1], combo[0], combo[1] - 3, 0);
            }
        }
        for (int row = 0; row <= PuzzleGame.rowCount - 1; row++) {
            int rowOffset = 0;
            // A row whose last cell holds -1 is a staggered row and is shifted right by 3 pixels,
            // half of a 7-pixel cell.
            if (board[PuzzleGame.columnCount - 1 + PuzzleGame.columnCount * row] == -1) {
                rowOffset = 3;
            }
            int rowY = row * 7;
            for (int col = 0; col < PuzzleGame.columnCount; col++) {
                int cell = col + PuzzleGame.columnCount * row;
                if (board[cell] != 0) {
                    // Cells keep their colour in the low four bits and a flag in bit 16; flagged
                    // computer cells have the flag cleared as they are drawn.
                    int color = board[cell] & 15;
                    if (board[cell] > 0 && color > 0) {
                        if ((this.gameType == (byte) 1 || this.gameType == (byte) 0) && (board[cell] & 16) == 16) {
                            this.cpuBoard.clearFlags(cell);
                        }
                        // The condition is true only for gameState 3 with a player win, and then
                        // the whole opponent board is drawn in grey variant 7.
                        if (this.gameState == 3 && (this.gameState != 3 || playerWon)) {
                            g.drawImage(this.smallBubbleImages[7], col * 7 + rowOffset, rowY, 20);
                        } else {
                            g.drawImage(this.smallBubbleImages[color - 1], col * 7 + rowOffset, rowY, 20);
                        }
                    }
                }
            }
        }
        int penalty;
        // In gameMode 3 the rail marks penalty depth: the computer board's penalty in CPU games,
        // cpuRowOffset online; a negative depth draws nothing.
        if (gameMode == (byte) 3 && (penalty = this.gameType != (byte) 3 ? this.cpuBoard.penalty : cpuRowOffset) >= 0) {
            paintRail(g, penalty, this.loseImage, 11, 7, 56);
        }
        g.translate(-x, -y);
    }

    /**
     * Paints one complete match frame in order, so later items overlap earlier ones: frame,
     * buffered grid, landing sprite, auto-fire digits, pop effects, penalty and falling bubbles,
     * flying bubbles and trails, and the aimer, all in the shifted player coordinates. The
     * opponent board and HUD follow after the shift is undone.
     */
    private void paintBackground(Graphics g) {
        if (this.gameType != (byte) 2) {
            g.translate(-28, 0);
        }
        paintBoardFrame(g);
        g.drawImage(this.boardBuffer, 40, 16, 20);
        this.cannonSprite.draw(g);
        paintCountdown(g);
        int length = effectSprites.length;
        // Walks the effect ring from head to tail, wrapping at the end: head 28 and tail 2 draws
        // slots 28, 29, 0 and 1. The tail-0 check stops the wrap, because slot 0 would otherwise
        // be drawn without rechecking the loop condition. Each finished sprite moves the head one
        // slot forward.
        for (int k = this.effectHead; k != this.effectTail; k++) {
            if (k >= length) {
                k = 0;
                if (this.effectTail == 0) {
                    break;
                }
            }
            FrameStrip effect = effectSprites[k];
            effect.draw(g);
            if (effect.finished) {
                this.effectHead++;
                if (this.effectHead >= effectSprites.length) {
                    this.effectHead = 0;
                }
            }
        }
        if (this.gameType != (byte) 2) {
            new StringBuffer().append("Player combo bobbles: ").append(this.playerBoard.history.size()).toString();
            for (int i = this.playerBoard.moves - 1; i >= 0; i--) {
                paintBubble(g, (int[]) this.playerBoard.history.elementAt(i));
            }
            new StringBuffer().append("Dropped bobbles: ").append(droppedBubbles.size()).toString();
            // Dropped bubbles move here, once per paint, not in run. The y speed starts at -5 and
            // grows by one per paint, so a bubble rises for four frames before falling, and it is
            // removed once below 142.
            for (int i = droppedBubbles.size() - 1; i >= 0; i--) {
                int[] bubble = (int[]) droppedBubbles.elementAt(i);
                bubble[3]++;
                bubble[0] += bubble[2];
                bubble[1] += bubble[3];
                paintBubble(g, bubble);
                if (bubble[1] > 142) {
                    droppedBubbles.removeElementAt(i);
                }
            }
        }
        for (int i = flyingBubbles.size() - 1; i >= 0; i--) {
            int[] bubble = (int[]) flyingBubbles.elementAt(i);
            g.drawImage(this.bubbleBalls[bubble[7] - 1], bubble[0] + 40, bubble[1] + 16, 0);
        }
        for (int i = fallenBubbles.size() - 1; i >= 0; i--) {
            int[] trail = (int[]) fallenBubbles.elementAt(i);
            // Trail colour follows height: a point at y 45 uses image 45 / 20 % 8 = 2.
            g.drawImage(this.bubbleBalls[trail[1] / 20 % 8], trail[0], trail[1], 0);
        }
        paintAimer(g);
        if (this.gameType != (byte) 2) {
            g.translate(28, 0);
        }
        if (this.gameType != (byte) 2) {
            paintBoard(g, 120, 16, cpuGridSnapshot);
        }
        paintHud(g);
        if (this.screenState == (byte) 12) {
            g.drawImage(this.arrowImages[4], 40, 158, 36);
        }
    }

    /**
     * Redraws the player's grid into the buffer. When two or fewer shots remain before a power-up
     * the rows shake by one pixel, on odd frames with two left and every fourth frame with one
     * left. Flagged cells are drawn only during bursts: in subState 4 they spawn a pop effect and
     * a flying bubble, in subState 5 they are drawn half a cell lower and become dropped bubbles.
     * In both cases the flag is cleared so each is spawned once. greyFromRow greys rows from that
     * index down during the loss sequence.
     */
    private void paintPlayerBoard(Graphics g, int greyFromRow) {
        int blinkOffset = 0;
        int frameCount = this.cycleCounter & 255;
        if (omissionSpeed - this.playerBoard.shotsCount <= 2) {
            if (omissionSpeed - this.playerBoard.shotsCount == 1 ? (frameCount & 3) == 3 : (frameCount & 1) == 1) {
                blinkOffset = 1;
            }
            if (frameCount >= 240) {
                this.cycleCounter = 0;
            } else {
                this.cycleCounter++;
            }
        }
        int bgtile;
        if (this.gameType != (byte) 0 && this.gameType != (byte) 1) {
            bgtile = gameData.background;
        } else {
            bgtile = this.playerLevel;
        }
        g.drawImage(this.backgroundTiles[bgtile][0], 0, 0, 20);
        for (int i = 0; i <= PuzzleGame.rowCount - 1; i++) {
            int offsetX = 0;
            if (this.playerBoard.cells[(PuzzleGame.columnCount - 1) + (PuzzleGame.columnCount * i)] == -1) {
                // Staggered rows, marked by -1 in their last cell, shift right by half a bubble, 6
                // pixels for a 12-pixel bubble.
                offsetX = this.bubbleSize >> 1;
            }
            for (int col = 0; col < PuzzleGame.columnCount; col++) {
                int cell = col + (PuzzleGame.columnCount * i);
                int tempBubble = this.playerBoard.cells[cell];
                if (tempBubble > 0) {
                    if ((tempBubble & 16) == 16 && (this.subState == (byte) 4 || this.subState == (byte) 5)) {
                        if (this.subState == (byte) 4) {
                            addEffect((col * this.bubbleSize) + offsetX - (this.bubbleSize >> 2), i * this.bubbleSize - (this.bubbleSize >> 2), (tempBubble & 15) - 1);
                            addFlyingBubble(col, i);
                        } else if (this.subState == (byte) 5) {
                            g.drawImage(this.bubbleImages[(tempBubble & 15) - 1], (col * this.bubbleSize) + offsetX, (i * this.bubbleSize) + (this.bubbleSize >> 1), 20);
                            addDroppedBubble(col, i);
                        }
                        this.playerBoard.clearFlags(cell);
                    } else {
                        int color = tempBubble & 15;
                        if (this.subState == (byte) -1) {
                            if (i >= greyFromRow) {
                                g.drawImage(this.bubbleImages[7], (col * this.bubbleSize) + offsetX, i * this.bubbleSize, 20);
                            } else {
                                g.drawImage(this.bubbleImages[color - 1], (col * this.bubbleSize) + offsetX, i * this.bubbleSize, 20);
                            }
                        } else if (this.gameState == 3 && !playerWon) {
                            g.drawImage(this.bubbleImages[7], (col * this.bubbleSize) + offsetX, (i * this.bubbleSize) + blinkOffset, 20);
                        } else {
                            g.drawImage(this.bubbleImages[color - 1], (col * this.bubbleSize) + offsetX, (i * this.bubbleSize) + blinkOffset, 20);
                        }
                    }
                    this.inDangerZone = i > 5;
                }
            }
        }
        if (gameMode == (byte) 3 && this.playerBoard.penalty >= 0) {
            paintRail(g, this.playerBoard.penalty, this.overlayImage, 22, 12, 96);
        }
    }

    /**
     * Draws a penalty rail: two 3-pixel posts either side of the centre from the top down to baseY
     * + y, an image at the foot of each, and a double line across. With width 96, gap 22, baseY 12
     * and y 10 the posts are at x 70 and x 23 and the lines at y 20 and 21.
     */
    private static void paintRail(Graphics g, int y, Image img, int gap, int baseY, int width) {
        g.setColor(16215040);
        g.fillRect((width >> 1) + gap, 0, 3, (baseY + y) - img.getHeight());
        g.setColor(6029312);
        g.drawRect(((width >> 1) + gap) - 1, 0, 3, (baseY + y) - img.getHeight());
        g.setColor(16215040);
        g.fillRect((width >> 1) - (gap + 3), 0, 3, (baseY + y) - img.getHeight());
        g.setColor(6029312);
        g.drawRect(((width >> 1) - (gap + 3)) - 1, 0, 3, (baseY + y) - img.getHeight());
        g.drawImage(img, ((width >> 1) + gap) + 1, (baseY + y) - 2, 33);
        g.drawImage(img, ((width >> 1) - gap) - 1, (baseY + y) - 2, 33);
        g.drawLine(0, (baseY + y) - 2, width, (baseY + y) - 2);
        g.drawLine(0, (baseY + y) - 1, width, (baseY + y) - 1);
    }

    /**
     * Draws the next piece, the aiming arrow, the danger line and the bubble waiting to fire. The
     * arrow pivots at (88, 140): its tip is 20 units along the aim direction and its tail 8 units
     * along the mirrored index 42 - aimIndex with y negated. The two barbs are 15 units along
     * indices aimIndex - 4 and aimIndex + 4. Each line is drawn in black offset one pixel on
     * either side, then in yellow on top, giving an outline.
     */
    private void paintAimer(Graphics g) {
        int nextColor = this.playerBoard.nextPiece - 1;
        g.drawImage(this.bubbleImages[nextColor], 136 - this.bubbleSize, 158 - this.bubbleSize, 20);
        if (this.resetAim) {
            this.aimIndex = 21;
            this.resetAim = false;
        }
        int aimerXa = 88 + ((PuzzleGame.offsetX[this.aimIndex] * 20) / 1000);
        int aimerYa = 140 + ((PuzzleGame.offsetY[this.aimIndex] * 20) / 1000);
        int aimerXb = 88 + ((PuzzleGame.offsetX[21 - this.aimIndex + 21] * 8) / 1000);
        int aimerYb = 140 + ((PuzzleGame.offsetY[21 - this.aimIndex + 21] * -8) / 1000);
        int aimerXc = 88 + ((getAimX(this.aimIndex - 4) * 15) / 1000);
        int aimerYc = 140 + ((getAimY(this.aimIndex - 4) * 15) / 1000);
        int aimerXd = 88 + ((getAimX(this.aimIndex + 4) * 15) / 1000);
        int aimerYd = 140 + ((getAimY(this.aimIndex + 4) * 15) / 1000);
        int yellow = (255 << 16) + (255 << 8);
        g.setColor(0);
        // Steep aims (indices 12 to 31) thicken the shaft sideways, flatter aims vertically; the
        // barbs choose the same way from their own slope.
        if (this.aimIndex <= 11 || this.aimIndex >= 32) {
            g.drawLine(aimerXa, aimerYa - 1, aimerXb, aimerYb - 1);
            g.drawLine(aimerXa, aimerYa + 1, aimerXb, aimerYb + 1);
        } else {
            g.drawLine(aimerXa - 1, aimerYa, aimerXb - 1, aimerYb);
            g.drawLine(aimerXa + 1, aimerYa, aimerXb + 1, aimerYb);
        }
        if (Math.abs(aimerXa - aimerXc) < Math.abs(aimerYa - aimerYc)) {
            g.drawLine(aimerXa - 1, aimerYa, aimerXc - 1, aimerYc);
            g.drawLine(aimerXa + 1, aimerYa, aimerXc + 1, aimerYc);
        } else {
            g.drawLine(aimerXa, aimerYa - 1, aimerXc, aimerYc - 1);
            g.drawLine(aimerXa, aimerYa + 1, aimerXc, aimerYc + 1);
        }
        if (Math.abs(aimerXa - aimerXd) < Math.abs(aimerYa - aimerYd)) {
            g.drawLine(aimerXa - 1, aimerYa, aimerXd - 1, aimerYd);
            g.drawLine(aimerXa + 1, aimerYa, aimerXd + 1, aimerYd);
        } else {
            g.drawLine(aimerXa, aimerYa - 1, aimerXd, aimerYd - 1);
            g.drawLine(aimerXa, aimerYa + 1, aimerXd, aimerYd + 1);
        }
        g.setColor(yellow);
        g.drawLine(aimerXa, aimerYa, aimerXb, aimerYb);
        g.drawLine(aimerXa, aimerYa, aimerXc, aimerYc);
        g.drawLine(aimerXa, aimerYa, aimerXd, aimerYd);
        g.setColor(0);
        g.drawLine(aimerXa, aimerYa, aimerXa, aimerYa);
        int deadLineY = 12 * (PuzzleGame.rowCount - 1);
        g.setColor(16215040);
        g.drawLine(40, 16 + deadLineY, 136, 16 + deadLineY);
        g.setColor(6029312);
        g.drawLine(40, 16 + deadLineY + 1, 136, 16 + deadLineY + 1);
        g.drawImage(this.targetImage, 85, 158, 33);
        // The waiting bubble follows the shot position but is clamped to x 40..136. It is drawn
        // while the round runs before landing, or before the first paint, and hidden otherwise.
        int bubbleX = (this.playerBoard.shotX - 6) + 40;
        int bubbleY = (this.playerBoard.shotY - 12) + 16;
        if (bubbleX >= 136) {
            bubbleX = 136;
        } else if (bubbleX <= 40) {
            bubbleX = 40;
        }
        int colorIndex;
        if (this.roundRunning && this.subState < (byte) 3) {
            colorIndex = this.playerBoard.lastPiece - 1;
        } else if (this.subState != (byte) 0) {
            return;
        } else {
            colorIndex = this.playerBoard.lastPiece - 1;
        }
        g.drawImage(this.bubbleImages[colorIndex], bubbleX, bubbleY, 20);
    }

    /**
     * Penalty and dropped bubbles are stored in board coordinates with y at their bottom edge,
     * hence the +40/+16 origin and the bubble-size lift. The grey variant is used during the loss
     * sequence.
     */
    private void paintBubble(Graphics g, int[] bubble) {
        int tempX = bubble[0] + 40;
        int tempY = bubble[7] - 1;
        if (this.subState != (byte) -1) {
            g.drawImage(this.bubbleImages[tempY], tempX, (bubble[1] + 16) - this.bubbleSize, 20);
        } else {
            g.drawImage(this.bubbleImages[7], tempX, (bubble[1] + 16) - this.bubbleSize, 20);
        }
    }

    /**
     * A dropped bubble drifts away from the board centre at x 48: one at x 80 gets x speed -((80 -
     * 48) >> 5) = -1. It starts with y speed -5, a small hop before falling.
     */
    private void addDroppedBubble(int col, int row) {
        int[] pos = BobbleAi.gridToPixel(col, row, this.playerBoard.cells, 12);
        int[] entityDef = new int[8];
        entityDef[0] = pos[0];
        entityDef[1] = pos[1];
        entityDef[2] = -((pos[0] - 48) >> 5);
        entityDef[3] = -5;
        entityDef[4] = pos[0] * 1000;
        entityDef[5] = pos[1] * 1000;
        entityDef[6] = 0;
        entityDef[7] = this.playerBoard.cells[col + (PuzzleGame.columnCount * row)] & 15;
        droppedBubbles.addElement(entityDef);
    }

    /**
     * A burst bubble is thrown harder: x speed -((x - 48) >> 3), so x 80 gives -4, with a starting
     * y speed of -12.
     */
    private void addFlyingBubble(int col, int row) {
        int[] pos = BobbleAi.gridToPixel(col, row, this.playerBoard.cells, 12);
        int[] bubble = new int[8];
        bubble[0] = pos[0];
        bubble[1] = pos[1];
        bubble[2] = -((pos[0] - 48) >> 3);
        bubble[3] = -12;
        bubble[4] = pos[0] * 1000;
        bubble[5] = pos[1] * 1000;
        bubble[6] = 0;
        bubble[7] = this.playerBoard.cells[col + (PuzzleGame.columnCount * row)] & 15;
        flyingBubbles.addElement(bubble);
    }

    /**
     * Overwrites the oldest slot when the ring is full, because the tail wraps to 0 without
     * checking the head. The +48 and +18 move from grid coordinates to the shifted canvas.
     */
    private void addEffect(int x, int y, int colorIndex) {
        FrameStrip strip = effectSprites[this.effectTail];
        strip.start(this.popBubbleImages[colorIndex], 4);
        strip.ready = true;
        strip.x = x + 48;
        strip.y = (y + 12) + 6;
        strip.restart();
        this.effectTail++;
        if (this.effectTail >= effectSprites.length) {
            this.effectTail = 0;
        }
        new StringBuffer().append("r: ").append(this.effectHead).append(" w: ").append(this.effectTail).toString();
    }

    /**
     * Extends the aim table past both ends for the arrow barbs: index -1 to -4 read shoot[0..3],
     * and the first four indices past the end read shoot[4..7]. With aimIndex 1 the left barb asks
     * for -3 and gets shoot[2]. getAimY follows the same rule.
     */
    private static int getAimX(int index) {
        int[] shoot = new int[]{-984, -970, -951, -927, 984, 970, 951, 927};
        if (index < 0) {
            return shoot[Math.abs(index) - 1];
        }
        if (index > PuzzleGame.offsetX.length - 1) {
            return shoot[index - PuzzleGame.offsetX.length + 4];
        }
        return PuzzleGame.offsetX[index];
    }

    private static int getAimY(int index) {
        int[] shoot = new int[]{173, 241, 309, 374, 173, 241, 309, 374};
        if (index < 0) {
            return shoot[Math.abs(index) - 1];
        }
        if (index > PuzzleGame.offsetY.length - 1) {
            return shoot[index - PuzzleGame.offsetY.length + 4];
        }
        return PuzzleGame.offsetY[index];
    }

    /**
     * Shows a 3, 2, 1 countdown before auto-fire: 2500 ms left shows 3, 1500 shows 2 and 500 shows
     * 1. Between 3000 and 4000 ms left nothing is drawn.
     */
    private void paintCountdown(Graphics g) {
        long delay = maxShootDelay - (elapsedTime - lastShotTime);
        if (delay <= 4000) {
            if (delay <= 3000 && delay > 2000) {
                drawText(g, this.digitFont, Integer.toString(3), 85, 88, 20);
            } else if (delay > 2000 || delay <= 1000) {
                if (delay <= 1000 && delay > 0) {
                    drawText(g, this.digitFont, Integer.toString(1), 85, 88, 20);
                }
            } else {
                drawText(g, this.digitFont, Integer.toString(2), 85, 88, 20);
            }
        }
    }

    /**
     * Draws the top and bottom HUD strips, the player's penalty queue, the clock, the score, the
     * win and loss counts and both names. A queue of 2 * columnCount + 3 entries shows two
     * full-size icons, one per full row, then three small ones. Scores are capped at 9999999
     * before display. A score of 3 or more digits is placed as though 3 wide and shorter ones as 2
     * wide, so 12345 starts at 88 - 18 + 1 = 71.
     */
    private void paintHud(Graphics g) {
        g.drawImage(this.hudImages[0], 0, 0, 20);
        g.drawImage(this.hudImages[2], 0, 158, 20);
        if (this.gameType != (byte) 2) {
            if (this.playerBoard.history.size() >= PuzzleGame.columnCount) {
                int remaining = this.playerBoard.history.size();
                int bigCount = 0;
                for (; remaining >= PuzzleGame.columnCount; remaining -= PuzzleGame.columnCount) {
                    g.drawImage(this.bubbleImages[6], 0 + (bigCount * 12), 16 - this.bubbleSize, 20);
                    bigCount++;
                }
                int startX = ((bigCount - 1) * 12) + 6;
                for (; remaining > 0; remaining--) {
                    g.drawImage(this.smallBubbleImages[6], startX + (remaining * 7), 16 - this.bubbleSize, 20);
                }
            } else {
                int remaining = this.playerBoard.history.size();
                int smallCount = 0;
                for (; remaining > 0; remaining--) {
                    g.drawImage(this.smallBubbleImages[6], 0 + (smallCount * 7), 16 - this.bubbleSize, 20);
                    smallCount++;
                }
            }
        }
        if (!pauseMenu.visible && !snapMenu.visible) {
            drawText(g, this.digitFont, Localization.getText(266), 119, -1, 20);
            String timeString = new StringBuffer().append(Integer.toString(this.minuteTens)).append(Integer.toString(this.minuteOnes)).append(":").append(Integer.toString(this.secondsTensDigit)).append(Integer.toString(this.secondsOnesDigit)).toString();
            drawText(g, this.digitFont, timeString, 145, -1, 20);
            int shownScore;
            if (this.gameType != (byte) 2) {
                if (this.score > 9999999) {
                    this.score = 9999999;
                }
                shownScore = this.score;
            } else {
                if (this.onlineScore > 9999999) {
                    this.onlineScore = 9999999;
                }
                shownScore = this.onlineScore;
            }
            String tempScore = Integer.toString(shownScore);
            int digitCount = tempScore.length() >= 3 ? 3 : 2;
            drawText(g, this.digitFont, tempScore, 88 - 6 * digitCount + 1, -1, 20);
            drawText(g, this.digitFont, Localization.getText(267), (88 - (Localization.getText(267).length() * 6)) - 18, -1, 20);
            int y = 158 + (this.hudImages[2].getHeight() >> 1);
            String leftValue = String.valueOf(gameData.wins);
            String rightValue = String.valueOf(gameData.losses);
            drawText(g, this.digitFont, Localization.getText(269), 88, y, 3);
            drawText(g, this.digitFont, leftValue, 76, y, 3);
            drawText(g, this.digitFont, rightValue, 100, y, 3);
            int xLeft = marginX + bottomBarWidth + 2;
            int xRight = marginX + 176 - bottomBarWidth - 2;
            int nameY = y + (baseFont.getHeight() >> 1);
            ScrollMenu.drawOutlinedText(g, this.leftName, xLeft, nameY, 36, 0, 16776960);
            ScrollMenu.drawOutlinedText(g, this.rightName, xRight, nameY, 40, 0, 16776960);
        }
    }

    /**
     * Loading screen for state 0: title, subtitle and loading text centred, then a white-framed
     * bar whose red fill is progressValue wide, starting 25 pixels above its natural row.
     */
    private void paintMenu(Graphics g) {
        int barY = canvasOffsetY;
        barY -= 25;
        g.setColor(16777215);
        g.setFont(Fonts.proportionalLargeFont);
        g.drawString(Localization.gameTitle, canvasOffsetX + (gameWidth >> 1), canvasOffsetY + gameHeight / 6, 17);
        g.drawString(Localization.subtitle, canvasOffsetX + (gameWidth >> 1), canvasOffsetY + gameHeight * 2 / 6 - gameHeight / 12, 17);
        g.setFont(Fonts.proportionalSmallFont);
        g.drawString(Localization.loadingText, canvasOffsetX + (gameWidth >> 1), barY + gameHeight * 4 / 6, 17);
        g.fillRect(canvasOffsetX, barY + gameHeight * 5 / 6 - 1, gameWidth, 11);
        g.setColor(0);
        g.fillRect(canvasOffsetX + 1, barY + gameHeight * 5 / 6, gameWidth - 2, 9);
        g.setColor(16711680);
        g.fillRect(canvasOffsetX + 1, barY + gameHeight * 5 / 6, this.progressValue, 9);
        g.setColor(16777215);
        g.setFont(Fonts.proportionalSmallFont);
        // Two SpBe strings are drawn centred on their baselines (anchor 65) near the bottom of the
        // area.
        g.drawString(SpBe.webUrl, 88, 156, 65);
        g.drawString(SpBe.wapUrl, 88, 171, 65);
    }

    /**
     * Fills the area white and centres the title image horizontally, with its top at half the
     * space left above it.
     */
    private void paintTitle(Graphics g) {
        g.setColor(16777215);
        g.fillRect(canvasOffsetX, canvasOffsetY, gameWidth, gameHeight);
        g.drawImage(this.titleImage, canvasOffsetX + (gameWidth >> 1), (canvasOffsetY + gameHeight - this.titleImage.getHeight()) / 2, 17);
    }

    private void paintCredits(Graphics g) {
        paintSplash(g);
        int bottomY;
        if ((bottomY = gameHeight * 11 / 12) + ScrollMenu.itemFont.getHeight() >= gameHeight) {
            ScrollMenu.itemFont.getHeight();
        }
        int x = canvasOffsetX + (gameWidth >> 1);
        int y = 176 - 2 * ScrollMenu.itemFont.getHeight() - 8;
        int lineHeight = baseFont.getHeight();
        ScrollMenu.drawOutlinedText(g, Localization.getText(17), x, y, 65, 0, 16777215);
        ScrollMenu.drawOutlinedText(g, Localization.copyright, x, y + lineHeight, 65, 153, 16777215);
        ScrollMenu.drawOutlinedText(g, "Powered by Nokia's SNAP Mobile", x, 175, 33, 153, 16777215);
    }

    /**
     * Exit-save screen: a black area with a bar drawn one pixel inside its white frame, so the
     * fill is progressValue - 1 wide.
     */
    private void paintLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 176);
        g.setColor(16777215);
        g.drawString(Localization.getText(53), 88, 126 - (this.fontHeight * 3) / 2, 17);
        g.fillRect(1, 125, 175, 11);
        g.setColor(0);
        g.fillRect(2, 126, 173, 9);
        g.setColor(16711680);
        g.fillRect(2, 126, this.progressValue - 1, 9);
    }

    /**
     * Scrolls three text pages up from y 176 by 2 pixels per paint. Each page holds at y 88 for
     * introCountdown paints (40 for pages set here), then carries on until it leaves the top. 176
     * down to 88 takes 44 paints. The last page stops at 88, shows the soft-key labels and sets
     * introSubState 3, after which keyPressed accepts key -7 to leave. The page changes also set
     * introSubState, which run reads to switch the intro sounds.
     */
    private void paintIntro(Graphics g) {
        paintSplash(g);
        g.setColor(16777088);
        if (this.introPhase == 0) {
            if (this.introY > -40) {
                if (this.introY <= 88 && this.introY == 88) {
                    this.introCountdown--;
                    if (this.introCountdown == 0) {
                        this.introY -= 2;
                    }
                } else {
                    this.introY -= 2;
                }
                ScrollMenu.drawOutlinedText(g, Localization.getText(47), 88, this.introY - 40, 33, 0, 16776960);
                g.drawImage(this.arrowImages[0], (176 - this.arrowImages[0].getWidth()) / 2, this.introY + 40, 36);
                return;
            }
            this.introY = 176;
            this.introPhase = 1;
            this.introCountdown = 40;
            if (this.introSubState == (byte) 0) {
                this.introSubState = (byte) 1;
            }
            return;
        }
        String text;
        int x;
        int y;
        int anchor;
        int outline;
        int color;
        if (this.introPhase == 1) {
            if (this.introY <= -5) {
                this.introY = 176;
                this.introPhase = 2;
                this.introCountdown = 40;
                return;
            }
            this.introSubState = (byte) 2;
            if (this.introY <= 88 && this.introY == 88) {
                this.introCountdown--;
                if (this.introCountdown == 0) {
                    this.introY -= 2;
                }
            } else {
                this.introY -= 2;
            }
            ScrollMenu.drawOutlinedText(g, Localization.getText(48), 88, this.introY - ((this.fontHeight / 2) + 2), 33, 0, 16776960);
            text = Localization.getText(49);
            x = 88;
            y = this.introY + ((this.fontHeight / 2) + 2);
            anchor = 33;
            outline = 0;
            color = 16776960;
        } else if (this.introPhase == 2) {
            if (this.introY <= -10) {
                this.introY = 176;
                this.introPhase = 3;
                this.introCountdown = 40;
                return;
            }
            if (this.introY <= 88 && this.introY == 88) {
                this.introCountdown--;
                if (this.introCountdown == 0) {
                    this.introY -= 2;
                }
            } else {
                this.introY -= 2;
            }
            ScrollMenu.drawOutlinedText(g, Localization.getText(50), 88, this.introY - (this.fontHeight + 2), 33, 0, 16776960);
            ScrollMenu.drawOutlinedText(g, Localization.getText(51), 88, this.introY, 33, 0, 16776960);
            text = Localization.getText(52);
            x = 88;
            y = this.introY + (this.fontHeight + 2);
            anchor = 33;
            outline = 0;
            color = 16776960;
        } else {
            if (this.introPhase != 3) {
                return;
            }
            if (this.introY > 88) {
                this.introY -= 2;
            } else {
                this.introSubState = (byte) 3;
                dialog.setSideLabels(Localization.empty, Localization.getText(3));
                dialog.paintLabels(g);
            }
            String copyright = "(C)GAMECO 1990, 2006";
            text = copyright;
            x = 88 - (ScrollMenu.itemFont.stringWidth(copyright) >> 1);
            y = 175;
            anchor = 36;
            outline = 153;
            color = 16777215;
        }
        ScrollMenu.drawOutlinedText(g, text, x, y, anchor, outline, color);
    }

    /**
     * The splash image may be null if it failed to load, so every caller goes through this guard.
     */
    private static void paintSplash(Graphics g) {
        if (splashImage != null) {
            g.drawImage(splashImage, 0, 0, 20);
        }
    }

    private void paintBoardFrame(Graphics g) {
        g.drawImage(this.hudImages[1], 28, 16, 20);
        g.drawImage(this.hudImages[1], 136, 16, 20);
    }

    /**
     * Paints the current screen inside the 176x176 area. Margins are redrawn only when canvasMode
     * asks for it, then the mode is set to 255 so later frames skip them. States 9 and 11 both
     * draw the match, state 12 draws nothing new, and a visible menu is drawn over any screen. The
     * translation is undone on the error path too, since the Graphics object is reused.
     */
    public final synchronized void paint(Graphics g) {
        System.currentTimeMillis();
        if (!SpBe.configValid) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(16777215);
            g.setFont(Fonts.proportionalSmallFont);
            g.drawString("Invalid jad file", 88, 87, 33);
            g.drawString("Press any key...", 88, 89, 17);
            return;
        }
        try {
            g.setFont(baseFont);
            if (canvasMode == 1) {
                g.setColor(3355443);
                g.fillRect(0, 0, screenWidth, screenHeight);
                setCanvasMode(255);
            } else if (canvasMode == 2) {
                if (marginY > 0) {
                    fillStripes(g, 0, 0, screenWidth, marginY);
                    fillStripes(g, 0, 176 + marginY, screenWidth, screenHeight);
                }
                if (marginX > 0) {
                    fillStripes(g, 0, marginY, marginX, 176);
                    fillStripes(g, marginX + 176, marginY, marginX, 176);
                }
                setCanvasMode(255);
            }
            g.translate(marginX, marginY);
            g.setClip(0, 0, 176, 176);
            if (this.screenState == (byte) 0) {
                paintMenu(g);
            } else if (this.screenState == (byte) 1) {
                paintTitle(g);
            } else if (this.screenState == (byte) 2) {
                paintCredits(g);
            } else if (this.screenState == (byte) 9) {
                paintGame(g);
            } else if (this.screenState == (byte) 10) {
                paintIntro(g);
            } else if (this.screenState == (byte) 11) {
                paintGame(g);
            } else if (this.screenState != (byte) 12) {
                if (this.screenState == (byte) 13) {
                    paintLoading(g);
                } else if (this.screenState == (byte) 3) {
                    paintSplash(g);
                }
            }
            if (snapMenu.visible) {
                snapMenu.drawScreen(g);
            } else if (pauseMenu.visible) {
                pauseMenu.drawScreen(g);
            }
            g.translate(-marginX, -marginY);
        } catch (Exception e) {
            new StringBuffer().append("Q: ").append(e).toString();
            e.printStackTrace();
            g.translate(-marginX, -marginY);
        }
    }

    private static void setCanvasMode(int mode) {
        canvasMode = mode;
    }

    /**
     * Menus take keys first, so match keys only act when no menu is shown. Select keys (-6, -5,
     * 53) leave the credits by dimming the splash and opening the main menu. In a match, -7 pauses
     * and saves the elapsed play time. 50 or -1 recentres the aim, select keys fire only while
     * subState is 1, and left or right keys start held aiming.
     */
    public final synchronized void keyPressed(int code) {
        if (!SpBe.configValid) {
            this.midlet.exit();
            this.gameThread = null;
            return;
        }
        if (snapMenu.visible) {
            snapMenu.handleKey(code);
            return;
        }
        if (pauseMenu.visible) {
            pauseMenu.handleKey(code);
            return;
        }
        int key = code;
        try {
            getGameAction(key);
        } catch (Exception e) {
        }
        if (this.screenState == (byte) 2) {
            if (key == -6 || key == -5 || key == 53) {
                splashImage = SoundPlayer.tint(splashImage, 9079434);
                System.gc();
                this.screenState = (byte) 3;
                setSoundEnabled(true);
                ignoreHide = false;
                resetScreens();
            }
        } else if (this.screenState == (byte) 9) {
            if (key == -7) {
                if (this.gameState == 2) {
                    this.pauseElapsed = System.currentTimeMillis() - this.roundStartTime;
                } else if (soundLevel > 0) {
                    toggleSound();
                }
                leaveGame();
            } else if (key == 50 || key == -1) {
                if (this.gameState == 2 && this.roundRunning) {
                    this.aimIndex = 21;
                    this.resetAim = true;
                }
            } else if (key == -6 || key == -5 || key == 53) {
                if (this.gameState == 2 && this.roundRunning && this.subState == (byte) 1) {
                    System.gc();
                    this.keyHeld = false;
                    onPlayerShot();
                }
            } else if (key == -3 || key == -4 || key == 52 || key == 54) {
                if (this.gameState == 2 && this.roundRunning && !this.keyHeld) {
                    this.keyCode = key;
                    this.keyHeld = true;
                }
            }
        } else if (this.screenState != (byte) 11 && this.screenState != (byte) 12 && this.screenState == (byte) 10 && this.introSubState == (byte) 3 && key == -7) {
            if (soundLevel == 0) {
                toggleSound();
                playSound(0);
            }
            this.screenState = (byte) 2;
            this.gameState = 0;
            new StringBuffer().append("gameStatus ").append(this.subState).append("->0").toString();
            this.subState = (byte) 0;
        }
    }

    /**
     * Releasing any aim key stops the held movement, whichever key started it.
     */
    public final synchronized void keyReleased(int code) {
        int key = code;
        try {
            getGameAction(key);
        } catch (Exception e) {
        }
        if ((key == -3 || key == -4 || key == 52 || key == 54) && this.screenState == (byte) 9 && this.gameState == 2) {
            this.keyHeld = false;
        }
    }

    /**
     * Repeats only re-arm aiming if the press was lost, because keyHeld already covers a held key.
     */
    public final synchronized void keyRepeated(int code) {
        int key = code;
        try {
            getGameAction(key);
        } catch (Exception e) {
        }
        if ((key == -3 || key == -4 || key == 52 || key == 54) && this.screenState == (byte) 9 && this.gameState == 2 && this.roundRunning && !this.keyHeld) {
            this.keyCode = key;
            this.keyHeld = true;
        }
    }

    /**
     * Called when the canvas is hidden, for example by an interruption. Sound is muted. A finished
     * match freezes in state 12, a live one pauses as if -7 were pressed, and progress is saved.
     * On the credits the splash menu opens with an alert. Elsewhere the visible menu shows an
     * alert, except online menu ids 20 and 43. The thread is stopped in every state except 0 and
     * 1, so loading finishes while hidden; showNotify starts it again.
     */
    public final void hideNotify() {
        if (ignoreHide) {
            return;
        }
        setCanvasMode((this.screenState == (byte) 0 || this.screenState == (byte) 1 || this.screenState == (byte) 13 || this.screenState == (byte) 10) ? 1 : 2);
        setSoundEnabled(false);
        if (soundLevel > 0) {
            toggleSound();
        }
        if (this.screenState == (byte) 9 || this.screenState == (byte) 12) {
            this.keyHeld = false;
            if (this.gameState == -1 || this.gameState == 3 || this.gameState == 4) {
                this.screenState = (byte) 12;
            } else {
                if (this.gameState == 2) {
                    this.pauseElapsed = System.currentTimeMillis() - this.roundStartTime;
                }
                leaveGame();
            }
            saveData();
        } else if (this.screenState != (byte) 11 && this.screenState != (byte) 0 && this.screenState != (byte) 1) {
            if (this.screenState == (byte) 2) {
                this.screenState = (byte) 3;
                pauseMenu.showAlert();
                pauseMenu.show();
            } else {
                if (pauseMenu.visible) {
                    pauseMenu.showAlert();
                } else if (snapMenu.visible && snapMenu.menuId != 20 && snapMenu.menuId != 43) {
                    snapMenu.showAlert();
                }
                saveData();
            }
        }
        if (this.screenState != (byte) 0 && this.screenState != (byte) 1) {
            this.gameThread = null;
        }
    }

    /**
     * Starts a fresh game thread only if the old one has ended, so run never has two loops; a
     * paused screen 11 stays muted.
     */
    public final void showNotify() {
        if (this.gameThread == null || !this.gameThread.isAlive()) {
            this.gameThread = new Thread(this);
            this.gameThread.setPriority(5);
            this.gameThread.start();
        }
        setCanvasMode((this.screenState == (byte) 0 || this.screenState == (byte) 1 || this.screenState == (byte) 13 || this.screenState == (byte) 10) ? 1 : 2);
        if (this.screenState == (byte) 11) {
            setSoundEnabled(false);
        }
    }

    /**
     * Starts a match against the computer: the speed argument becomes gameMode and the mode
     * argument the game type. The opponent level sets both the stage and the power-up interval, so
     * opponent level 3 gives stageLevel 30 and background row 3. resetRound must run before state
     * 9, because run reads the boards on its next pass.
     */
    public final void startMatch(byte opponentLevel, byte mode, byte speed) {
        gameMode = speed;
        this.opponentMode = mode;
        this.difficultyLevel = opponentLevel * 10;
        byte level = gameData.getLevelIndex(opponentLevel);
        omissionSpeed = omissionSpeeds[level];
        new StringBuffer().append("opponent: ").append(opponentLevel).toString();
        new StringBuffer().append("difficulty: ").append(level).toString();
        for (int i = 0; i < omissionSpeeds.length; i++) {
            new StringBuffer().append(i).append(": ").append(i).append(" ommisionSpeeds: ").append(omissionSpeeds[i]).toString();
        }
        BobbleAi.setDifficulty(level);
        new StringBuffer().append("START MATCH AGAINST DIFFICULTY: ").append(level).toString();
        setCanvasMode(2);
        if (soundLevel > 0) {
            toggleSound();
        }
        this.gameType = this.opponentMode;
        this.stageLevel = this.difficultyLevel;
        this.score = 0;
        this.onlineScore = 0;
        resetRound();
        this.screenState = (byte) 9;
        updatePlayerNames();
        new StringBuffer().append("AI_MAX_DELAY         : ").append(BobbleAi.timeLimit).toString();
        new StringBuffer().append("ommisionSpeed        : ").append(omissionSpeed).toString();
        new StringBuffer().append("OMMISION_MULTIPLAYER : ").append(omissionMultiplier).toString();
        new StringBuffer().append("MAX_SHOOT_DELAY      : ").append(maxShootDelay).toString();
    }

    /**
     * Online match with the medium power-up interval and gameMode 1.
     */
    public final void startDefaultGame() {
        startOnlineGame(mediumSpeed, (byte) 1);
    }

    /**
     * Online matches have no computer board. The right-hand grid becomes an empty cellCount array
     * for the opponent's state, and the player's starting grid is sent once the round is reset.
     */
    public final void startOnlineGame(byte speed, byte mode) {
        new StringBuffer().append("== NewOnlineGame, speed: ").append(speed).append(" mode: ").append(mode).toString();
        omissionSpeed = speed;
        gameMode = mode;
        this.gameType = (byte) 3;
        snapMenu.hide();
        setCanvasMode(2);
        if (soundLevel > 0) {
            toggleSound();
        }
        this.stageLevel = this.difficultyLevel;
        this.score = 0;
        this.onlineScore = 0;
        resetRound();
        cpuGridSnapshot = new int[PuzzleGame.cellCount];
        this.screenState = (byte) 9;
        sendBoardState(this.playerBoard.cells);
        updatePlayerNames();
    }

    /**
     * Names longer than 8 characters are cut: ABCDEFGHIJ becomes ABCDEFGH followed by two dots.
     */
    private void updatePlayerNames() {
        if (this.gameType == (byte) 3) {
            this.leftName = PlayerProfile.shared.userName;
        } else {
            this.leftName = "Player";
        }
        if (this.gameType == (byte) 3) {
            this.rightName = gameData.opponent.userName;
        } else {
            this.rightName = gameData.getCurrentLevelName();
        }
        if (this.leftName.length() > 8) {
            this.leftName = new StringBuffer().append(this.leftName.substring(0, 8)).append("..").toString();
        }
        if (this.rightName.length() > 8) {
            this.rightName = new StringBuffer().append(this.rightName.substring(0, 8)).append("..").toString();
        }
    }

    /**
     * Message 6 carries the whole grid, cellCount values after the type word, and is sent with the
     * second argument true, unlike the short messages below.
     */
    private static void sendBoardState(int[] cells) {
        int[] msg = new int[PuzzleGame.cellCount + 1];
        msg[0] = 6;
        System.arraycopy(cells, 0, msg, 1, PuzzleGame.cellCount);
        SpBe.session.sendGameData(msg, true);
    }

    /**
     * Message 7 carries two values; the match logic sends burst size minus two and the fallen
     * count.
     */
    private static void sendPlayerStat(int cmd, int value) {
        int[] msg = new int[3];
        msg[0] = 7;
        msg[1] = cmd;
        msg[2] = value;
        SpBe.session.sendGameData(msg, false);
    }

    /**
     * Message 3 carries a single choice index; the pending outgoing queue is cleared before it is
     * sent.
     */
    private static void sendChoice(int choiceIndex) {
        SpBe.session.clearQueue();
        int[] msg = new int[2];
        msg[0] = 3;
        msg[1] = choiceIndex;
        SpBe.session.sendGameData(msg, false);
    }

    /**
     * Power-up 1 shuffles rows without a flag, power-up 2 queues and activates a full row of
     * columnCount penalty bubbles, and power-up 3 shuffles with the flag and lowers the rail by
     * the board's offset. Every call restarts the shot count and the time reference, so thresholds
     * count from the last power-up.
     */
    private final void applyPowerup(PuzzleGame board, byte powerup) {
        board.shotsCount = 0;
        if (powerup == (byte) 1) {
            board.shuffleRows(board.pendingPoints, false);
        } else if (powerup == (byte) 2) {
            board.prefillHistory(PuzzleGame.columnCount);
            addCombos(board, PuzzleGame.columnCount);
        } else if (powerup == (byte) 3) {
            board.shuffleRows(board.pendingPoints, true);
            board.penalty += board.offset;
        }
        lastSpecialTime = elapsedTime;
    }

    /**
     * Counts the -1 cells at the start of the opponent grid and turns whole rows into pixels on
     * the 7-pixel board: 2 * columnCount + 3 leading cells give (2 - 1) * 7 = 7, and none gives
     * -7, so no rail is drawn.
     */
    public static void updateRowOffset() {
        if (gameMode == (byte) 3) {
            int i;
            for (i = 0; i < cpuGridSnapshot.length && cpuGridSnapshot[i] == -1; i++) {
            }
            cpuRowOffset = ((i / PuzzleGame.columnCount) - 1) * 7;
        }
    }

    /**
     * Activates queued penalty entries: those past moves in history start moving. All pending
     * entries are activated unless more than columnCount are waiting, in which case only limit
     * are: columnCount for the player, columnCount - 1 for the computer.
     */
    private static void addCombos(PuzzleGame board, int limit) {
        if (board.history.size() - board.moves > 0) {
            int combos = board.history.size() - board.moves;
            if (combos > PuzzleGame.columnCount) {
                combos = limit;
            }
            board.moves += combos;
            new StringBuffer().append("Player ").append(board.getClass().toString()).append(" combos added : ").append(combos).toString();
        }
    }

    /**
     * Ignored while a shot is in flight. subState is written under the canvas lock, which paint
     * and the key handlers also hold, so a frame never sees a half-started shot. Resetting
     * lastShotTime restarts the 10-second auto-fire.
     */
    private final void onPlayerShot() {
        if (canFire) {
            synchronized (this) {
                this.subState = (byte) 2;
            }
            this.playerBoard.shotAngle = this.aimIndex;
            this.playerBoard.shotsCount++;
            canFire = false;
            if (this.gameType == (byte) 0) {
                this.playerBoard.score--;
            }
            lastShotTime = elapsedTime;
        }
    }

    /**
     * Restarts an offline match with scores cleared, keeping the current stage and game type.
     */
    private void restartRound() {
        setCanvasMode(2);
        if (soundLevel > 0) {
            toggleSound();
        }
        this.score = 0;
        this.onlineScore = 0;
        resetRound();
        this.screenState = (byte) 9;
    }

    /**
     * Returning to the match only changes state if screen 9 was already set. The background level
     * is recomputed from stageLevel for every type except 0.
     */
    private void resumeRound() {
        if (this.screenState == (byte) 9) {
            if (this.gameState != 2 && soundLevel > 0) {
                toggleSound();
            }
            this.animationReset = true;
            this.roundRunning = true;
            if (this.gameType != (byte) 0) {
                this.playerLevel = this.stageLevel / 10;
            }
        }
        setCanvasMode(2);
    }

    /**
     * Starts the ending: gameState 3 both stops the round's bottom-row checks from firing again
     * and makes run call endGame after the two-second pause.
     */
    private void finishRound(boolean won) {
        playerWon = won;
        this.gameOverPending = true;
        this.gameOverStartTime = System.currentTimeMillis();
        this.gameState = 3;
    }

    /**
     * Settles the round. In CPU games gameData.recordRoundResult decides the outcome: 0 keeps the
     * normal ending and -1 starts the grey-out. Online games tell gameData the local player has
     * finished. Type 2 ends by the won flag alone. The score bonus and final clock are then
     * computed, and roundRunning is cleared, so live-play logic stops at once.
     */
    private void endGame(boolean won) {
        new StringBuffer().append("================= Game Over invoked, player won: ").append(won).append("   gState: ").append(this.gameState).toString();
        if (this.gameType == (byte) 0 || this.gameType == (byte) 1) {
            byte res = gameData.recordRoundResult(won, this.score, (int) (elapsedTime / 1000L));
            if (res == (byte) 0 || this.gameState == 1) {
                this.gameState = 3;
            } else if (res == (byte) -1) {
                this.gameState = -1;
                this.subState = (byte) -1;
            }
        } else if (this.gameType == (byte) 3) {
            this.gameState = 666;
            gameData.finishLocalPlayer();
            this.gameState = 3;
        } else if (won) {
            this.gameState = 3;
        } else {
            this.gameState = -1;
            this.subState = (byte) -1;
        }
        updateScore();
        if (soundLevel > 0) {
            toggleSound();
        }
        this.roundRunning = false;
        new StringBuffer().append(Integer.toString(this.minuteTens)).append(Integer.toString(this.minuteOnes)).append(":").append(Integer.toString(this.secondsTensDigit)).append(Integer.toString(this.secondsOnesDigit)).toString();
    }

    /**
     * Reads record 1 of the spbd store. Its fields are stageLevel, maxStage, a sound byte, the
     * login name and password as UTF strings, two flags, unlocked levels, language index and
     * difficulty, then, for each of two modes, two longs and six ints. On first run a default
     * record is written and read back, so record 1 always exists for saveData's setRecord; the
     * defaults include maxStage = stageCap, sound level 1 and 30000 for both best-time fields. Any
     * failure leaves the fields as they were and only closes the store.
     */
    private void loadSaveData() {
        GameData data = gameData;
        try {
            this.recordStore = RecordStore.openRecordStore("spbd", true);
            if (this.recordStore.getNumRecords() == 0) {
                ByteArrayOutputStream saveStream = new ByteArrayOutputStream();
                DataOutputStream intStream = new DataOutputStream(saveStream);
                try {
                    intStream.writeInt(0);
                    intStream.writeInt(this.stageCap);
                    intStream.writeByte(1);
                    intStream.writeUTF("");
                    intStream.writeUTF("");
                    intStream.writeBoolean(false);
                    intStream.writeBoolean(false);
                    intStream.writeInt(0);
                    intStream.writeInt(0);
                    intStream.writeInt(0);
                    for (int i = 0; i <= 1; i++) {
                        intStream.writeLong(0L);
                        intStream.writeLong(0L);
                        intStream.writeInt(0);
                        intStream.writeInt(30000);
                        intStream.writeInt(0);
                        intStream.writeInt(0);
                        intStream.writeInt(30000);
                        intStream.writeInt(0);
                    }
                } catch (IOException e) {
                }
                byte[] record = saveStream.toByteArray();
                this.recordStore.addRecord(record, 0, record.length);
                if (record != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(record);
                    DataInputStream dis = new DataInputStream(bais);
                    this.stageLevel = dis.readInt();
                    this.maxStage = dis.readInt();
                    soundLevel = dis.readByte();
                    loginName = dis.readUTF();
                    loginPassword = dis.readUTF();
                    hasPlayerName = dis.readBoolean();
                    hasOpponentName = dis.readBoolean();
                    this.unlockedLevels = dis.readInt();
                    Localization.languageIndex = dis.readInt();
                    this.savedDifficulty = dis.readInt();
                    for (int i = 0; i <= 1; i++) {
                        data.totalTimes[i] = dis.readLong();
                        data.totalScores[i] = dis.readLong();
                        data.bestScores[i] = dis.readInt();
                        data.bestCampaignTimes[i] = dis.readInt();
                        data.gameCounts[i] = dis.readInt();
                        data.bestChains[i] = dis.readInt();
                        data.bestTimes[i] = dis.readInt();
                        data.lossCounts[i] = dis.readInt();
                    }
                }
            } else {
                byte[] record = this.recordStore.getRecord(1);
                if (record != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(record);
                    DataInputStream dis = new DataInputStream(bais);
                    this.stageLevel = dis.readInt();
                    this.maxStage = dis.readInt();
                    soundLevel = dis.readByte();
                    loginName = dis.readUTF();
                    loginPassword = dis.readUTF();
                    hasPlayerName = dis.readBoolean();
                    hasOpponentName = dis.readBoolean();
                    this.unlockedLevels = dis.readInt();
                    Localization.languageIndex = dis.readInt();
                    this.savedDifficulty = dis.readInt();
                    for (int i = 0; i <= 1; i++) {
                        data.totalTimes[i] = dis.readLong();
                        data.totalScores[i] = dis.readLong();
                        data.bestScores[i] = dis.readInt();
                        data.bestCampaignTimes[i] = dis.readInt();
                        data.gameCounts[i] = dis.readInt();
                        data.bestChains[i] = dis.readInt();
                        data.bestTimes[i] = dis.readInt();
                        data.lossCounts[i] = dis.readInt();
                    }
                } else {
                    this.stageLevel = 0;
                    this.maxStage = this.stageCap;
                    soundLevel = (byte) 1;
                    loginName = "";
                    loginPassword = "";
                    hasPlayerName = false;
                    hasOpponentName = false;
                    this.unlockedLevels = 0;
                    Localization.languageIndex = 0;
                    this.savedDifficulty = 0;
                    for (int i = 0; i <= 1; i++) {
                        data.totalTimes[i] = 0L;
                        data.totalScores[i] = 0L;
                        data.bestScores[i] = 0;
                        data.bestCampaignTimes[i] = 30000;
                        data.gameCounts[i] = 0;
                        data.bestChains[i] = 0;
                        data.bestTimes[i] = 30000;
                        data.lossCounts[i] = 0;
                    }
                }
            }
            this.recordStore.closeRecordStore();
        } catch (Exception e2) {
            new StringBuffer().append("RMS: ").append(e2).toString();
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception e3) {
            }
        }
    }

    /**
     * Writes record 1 in the same field order loadSaveData reads. Login details are kept only when
     * the menu's save-login option is set; otherwise both are stored as empty strings. Stage
     * values above 49 are cut to 49, and the unlocked-level count is recomputed from gameData
     * before writing. Store errors are ignored, so progress from this session is then lost.
     */
    private void saveData() {
        new StringBuffer().append("hRound: ").append(this.maxStage).toString();
        String login;
        if (!snapMenu.isSaveLogin()) {
            loginPassword = "";
            login = "";
        } else {
            loginPassword = snapMenu.getLoginPassword();
            login = snapMenu.getLoginName();
        }
        loginName = login;
        if (this.stageLevel > 49) {
            this.stageLevel = 49;
        }
        if (this.maxStage > 49) {
            this.maxStage = 49;
        }
        GameData data = gameData;
        this.unlockedLevels = data.countUnlockedLevels();
        ByteArrayOutputStream saveStream = new ByteArrayOutputStream();
        DataOutputStream intStream = new DataOutputStream(saveStream);
        try {
            intStream.writeInt(this.stageLevel);
            intStream.writeInt(this.maxStage);
            intStream.writeByte(soundLevel);
            intStream.writeUTF(loginName);
            intStream.writeUTF(loginPassword);
            intStream.writeBoolean(hasPlayerName);
            intStream.writeBoolean(hasOpponentName);
            intStream.writeInt(this.unlockedLevels);
            intStream.writeInt(Localization.languageIndex);
            intStream.writeInt(GameData.getDifficulty());
            for (int i = 0; i <= 1; i++) {
                intStream.writeLong(data.totalTimes[i]);
                intStream.writeLong(data.totalScores[i]);
                intStream.writeInt(data.bestScores[i]);
                intStream.writeInt(data.bestCampaignTimes[i]);
                intStream.writeInt(data.gameCounts[i]);
                intStream.writeInt(data.bestChains[i]);
                intStream.writeInt(data.bestTimes[i]);
                intStream.writeInt(data.lossCounts[i]);
            }
        } catch (IOException e) {
            System.out.println("PzBbRms : 3");
        }
        byte[] record = saveStream.toByteArray();
        try {
            this.recordStore = RecordStore.openRecordStore("spbd", true);
            this.recordStore.setRecord(1, record, 0, record.length);
            this.recordStore.closeRecordStore();
        } catch (RecordStoreException e2) {
        }
    }

    /**
     * Maps characters to columns of the glyph strip: 'A' to 'Z' give 0 to 25, digits give their
     * code plus 31 ('0' is 79), ':' gives 56, '!' gives 62, and anything else, lowercase included,
     * gives 32. GO! becomes 6, 14, 62.
     */
    private static int[] textToGlyphs(String text) {
        int i = 0;
        int textLen = text.length();
        char[] textSrc = text.toCharArray();
        int[] textDst = new int[textLen];
        while (i < textLen) {
            char c = textSrc[i];
            if (c >= 'A' && c <= 'Z') {
                textDst[i] = c - 65;
            } else if (c >= '0' && c <= '9') {
                textDst[i] = c + 31;
            } else if (c == ':') {
                textDst[i] = 56;
            } else if (c == '!') {
                textDst[i] = 62;
            } else {
                textDst[i] = 32;
            }
            i++;
        }
        return textDst;
    }

    /**
     * Uses a spacing of 3, which drawGlyphs only applies to negative glyph indices.
     */
    private void drawText(Graphics g, Image digitFont, String text, int x, int y, int anchor) {
        drawTextWithSpacing(g, digitFont, text, x, y, anchor, 3);
    }

    private void drawTextWithSpacing(Graphics g, Image digitFont, String text, int x, int y, int anchor, int charSpacing) {
        drawGlyphs(g, digitFont, textToGlyphs(text), x, y, anchor, charSpacing);
    }

    /**
     * Draws each glyph by clipping to a 6x18 window at its position and drawing the whole strip
     * shifted left by index * 6, so only that glyph shows. Vertical-centre anchors raise the
     * window 9 pixels and bottom anchors 18. Left anchors draw forward from x. Centre anchors
     * first add up the width and start half of it left of x, drawing with the centre bit swapped
     * for LEFT: anchor 3 becomes 6, and 12 pixels of text centred on 88 start at 82. Other anchors
     * walk backwards from the last glyph. The caller's clip is restored at the end.
     */
    private static void drawGlyphs(Graphics g, Image digitFont, int[] text, int x, int y, int anchor, int charSpacing) {
        int drawX = x;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int drawY = y;
        if ((anchor & 2) != 0) {
            drawY -= 9;
        } else if ((anchor & 32) != 0) {
            drawY -= 18;
        }
        if ((anchor & 4) != 0) {
            for (int i = 0; i < text.length; i++) {
                if (text[i] >= 0) {
                    g.setClip(drawX, drawY, 6, 18);
                    g.drawImage(digitFont, drawX - (text[i] * 6), y, anchor);
                    drawX += 6;
                } else {
                    drawX += charSpacing;
                }
            }
        } else if ((anchor & 1) != 0) {
            int totalWidth = 0;
            int leftAnchor = (anchor & ~1) | 4;
            for (int i = 0; i < text.length; i++) {
                if (text[i] >= 0) {
                    totalWidth += 6;
                } else {
                    totalWidth += charSpacing;
                }
            }
            int startX = drawX - (totalWidth >> 1);
            for (int i = 0; i < text.length; i++) {
                if (text[i] >= 0) {
                    g.setClip(startX, drawY, 6, 18);
                    g.drawImage(digitFont, startX - (text[i] * 6), y, leftAnchor);
                    startX += 6;
                } else {
                    startX += charSpacing;
                }
            }
        } else {
            for (int i = text.length - 1; i >= 0; i--) {
                if (text[i] >= 0) {
                    g.setClip(drawX, drawY, 6, 18);
                    g.drawImage(digitFont, drawX - (text[i] * 6), y, anchor);
                    drawX -= 6;
                } else {
                    drawX -= charSpacing;
                }
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Listener callbacks with no effect on the canvas.
     */
    public final void onScreenChange(ScrollMenu menu) {
    }

    public final void onEvent(int event, Object[] args) {
        new StringBuffer().append("EVENT: ").append(event).toString();
    }

    // Recolours the palette of a PNG to produce one bubble colour variant.
    private static Image tintImage(byte[] source, int targetHue, int lightness) {
        // Works on a copy of the PNG bytes, so one source blob can be recoloured eight times. Each
        // palette entry is rebuilt from the variant's hue and lightness together with the entry's
        // first byte.
        byte[] pixels = new byte[source.length];
        System.arraycopy(source, 0, pixels, 0, source.length);
        byte[] rgb = SoundPlayer.extractChunk(pixels);
        for (int i = 0; i < rgb.length; i += 3) {
            byte[] hsl = SoundPlayer.hslToRgb(targetHue, lightness, rgb[i] & 255);
            rgb[i] = hsl[0];
            rgb[i + 1] = hsl[1];
            rgb[i + 2] = hsl[2];
        }
        return SoundPlayer.buildImage(pixels, rgb);
    }

    /**
     * Fills the rectangle with alternating 2-pixel bands of two colours under a temporary clip.
     * The last band may start at the bottom edge and is clipped away, and the caller's clip is
     * restored.
     */
    private static void fillStripes(Graphics g, int x, int y, int width, int height) {
        boolean flip = true;
        int maxH = 2;
        int color1 = 9196861;
        int color2 = 13275731;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x, y, width, height);
        int startY = y;
        while (startY <= y + height) {
            int i;
            if (flip) {
                i = color1;
            } else {
                i = color2;
            }
            g.setColor(i);
            g.fillRect(x, startY, width, maxH);
            flip = !flip;
            startY += 2;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Leaves the pause menu. The character animation runs again and roundStartTime is moved so
     * play time continues from the paused value: 30000 ms elapsed at pause gives roundStartTime =
     * now - 30000. nextStateFlag 1 returns to the intro instead of the match.
     */
    public final void resume() {
        setSoundEnabled(true);
        this.characterSprites[gameData.level].paused = false;
        if (this.gameState == 2 && System.currentTimeMillis() > this.pauseElapsed) {
            this.roundStartTime = System.currentTimeMillis() - this.pauseElapsed;
        }
        if (this.nextStateFlag != (byte) 1) {
            this.screenState = (byte) 9;
            resumeRound();
            return;
        }
        this.screenState = (byte) 10;
        if (soundLevel > 0) {
            toggleSound();
        }
    }

    /**
     * Offline, quitting goes back to the splash menu. Online, choice 0 is sent to the opponent
     * first and the quit screen is shown.
     */
    public final void quitMatch() {
        setSoundEnabled(true);
        if (this.gameType != (byte) 3) {
            if (soundLevel > 0) {
                toggleSound();
            }
            pauseMenu.startNewGame();
            this.screenState = (byte) 3;
            return;
        }
        sendChoice(0);
        this.screenState = (byte) 3;
        snapMenu.onScreenChange(snapMenu.quitMatchScreen);
        snapMenu.show();
    }

    /**
     * Offline the round restarts at once; online the rematch menu is shown instead.
     */
    public final void restartMatch() {
        if (this.gameType != (byte) 3) {
            this.roundRunning = true;
            if (soundLevel > 0) {
                toggleSound();
            }
            restartRound();
            return;
        }
        snapMenu.onScreenChange(snapMenu.rematchMenu);
        this.screenState = (byte) 3;
        snapMenu.show();
    }

    /**
     * Starts the exit sequence in run: state 13 with progress 0 saves on its first pass and quits
     * once the bar is full.
     */
    public final void exitGame() {
        this.progressValue = 0;
        this.screenState = (byte) 13;
        setCanvasMode(1);
    }

    /**
     * Plays range number animation of the current level's character for loops repeats; run uses 1
     * and 2 for bursts, 3 for plain shots and power-ups, and 4 as a loop count.
     */
    public final void playAnimation(int animation, int loops) {
        this.characterSprites[gameData.level].playRangeRepeated(GameData.getDropPair(gameData.level, animation), loops);
    }

    /**
     * Online, only the online menu is opened. Offline, the match goes behind the pause menu in
     * state 11 with sound muted and the character animation paused until resume.
     */
    private void leaveGame() {
        if (this.gameType == (byte) 3) {
            snapMenu.showOnlineMenu();
            return;
        }
        this.screenState = (byte) 11;
        setSoundEnabled(false);
        new StringBuffer().append("soundFlg: ").append(soundLevel).toString();
        if (soundLevel > 0) {
            toggleSound();
        }
        pauseMenu.showPauseMenu();
        this.characterSprites[gameData.level].paused = true;
    }
}
