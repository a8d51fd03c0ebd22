/*
 * Runs the whole game on one full-screen MIDP canvas. A worker thread, started by the constructor
 * and again by showNotify, loops on screenState (such as 0 loading, 1 logo, 2 press-key, 9 match,
 * 10 intro, 13 exit bar, -1 quit). Meanwhile paint draws the matching screen into a 240x240 area
 * centred on the display. In a match, gameState steps through banners, play and the ending, and
 * shotPhase sequences each shot: 2 flight, 3 landing, 4 pops and attacks, 5 penalties, 6 next
 * bubble, 1 ready. Key handlers only set the aim and arm shots; the loop moves bubbles, runs the
 * CPU opponent, sends online messages through SpBe.connection and keeps settings in one RMS
 * record.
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

/**
 * Main game canvas: resource loading, title screens, single-player matches
 * against the CPU and online matches.
 */
public final class GameCanvas extends Canvas implements Runnable, FontStore, GameEventListener {
   /**
    * Set by endGame together with gameOverRequestTime. The loop's gameState 3 branch calls
    * gameOver once 2000 ms have passed since that request and then clears the flag, so the final
    * result waits two seconds after a board fills.
    */
   public boolean gameOverPending = false;
   public long gameOverRequestTime;
   /**
    * Gates playSound only. setSoundEnabled also pushes soundLevel * 10 to Media, or 0 when
    * disabled, so level 4 gives volume 40.
    */
   private static boolean soundEnabled = true;
   /**
    * View rectangle used by the loading, logo and press-key painters. sizeChanged sets viewX to
    * the absolute horizontal centring offset and fixes viewHeight at 240.
    */
   public static int viewX = 0;
   public static int viewY = 0;
   public static int viewWidth = 240;
   public static int viewHeight = 320;
   /**
    * Cleared by shoot and set again only when a shot reaches shotPhase 5, so at most one player
    * bubble is in flight; resetGame re-arms it for each new match.
    */
   public static boolean canShoot = true;
   public BubbleBoard playerBoard;
   private BubbleBoard cpuBoard;
   private SpBe midlet;
   private Media media;
   private static TextRenderer textRenderer;
   /**
    * Cells drawn on the right-hand mini board. In CPU modes this is the same array as
    * cpuBoard.cells; in online mode it is a zero-filled array of cellCount entries created by
    * startOnlineGame.
    */
   public static int[] opponentCells;
   /**
    * Animated bubbles stored as int[8]: x, y, x speed, y speed, x and y times 1000, an unused
    * slot, and the colour from the low four bits; see addDroppedBubble and addRisingBubble.
    */
   private static Vector droppedBubbles;
   private static Vector risingBubbles;
   /**
    * Spark points left behind by rising bubbles, each an int[2] of screen coordinates that falls 8
    * px per tick.
    */
   private static Vector bubbleTrails;
   /**
    * Ring buffer of 30 pop sprites. startPopAnimation writes at popWriteIndex and paintPlayfield
    * paints from popReadIndex, advancing it as sprites finish; both indices wrap to 0 at the array
    * length.
    */
   private static Sprite[] popSprites;
   public int popReadIndex = 0;
   public int popWriteIndex = 0;
   /**
    * CPU turn state: 0 while the aim eases toward its target, 2 once a bubble has been placed.
    * After a burst it stays 2, so the next tick can drop floating bubbles.
    */
   public static int cpuState = 0;
   public static int[] cpuTargetPos;
   public static int cpuTargetCell;
   /**
    * CPU aim as an index into BubbleBoard's cos/sin tables. cpuAimShift 1 halves the remaining gap
    * to cpuTargetAngle each tick; any other value moves one step per tick.
    */
   public static int cpuAngle = 22;
   public static int cpuTargetAngle = 22;
   public static int cpuAimShift = 1;
   /**
    * Result recorded by endGame. While gameState is 3 it decides which side's bubbles are drawn
    * with tint 7.
    */
   private static boolean playerWon = false;
   private static int screenWidth;
   private static int screenHeight;
   /**
    * Top-left of the 240x240 play area on screen, computed as (size - 240) >> 1. This gives 0 and
    * 40 on a 240x320 display, and negative values on smaller screens.
    */
   public static int offsetY;
   public static int offsetX;
   /**
    * Volume level. Media gets soundLevel * 10, and 0 means muted, which also skips every playSound
    * or stopSound guarded by soundLevel > 0.
    */
   public static byte soundLevel;
   /**
    * When true, hideNotify returns at once without pausing, saving or dropping the thread. It is
    * cleared when leaving the press-key screen.
    */
   public static boolean ignoreHideNotify = false;
   /**
    * Last value returned by media.play or media.stop. The intro only starts its music while this
    * is 0.
    */
   private int soundState = 0;
   private RecordStore rs = null;
   private Thread thread = null;
   /**
    * Match clock: while playing, elapsedTime = now - gameStartTime. Pausing stores the elapsed
    * span in pausedElapsed, and startGameOverFlow rebases gameStartTime so paused time is not
    * counted.
    */
   private long gameStartTime = 0L;
   private long pausedElapsed = 0L;
   public static long elapsedTime = 0L;
   /**
    * Display digits of the mm:ss clock, filled by updateTimer and computeTimeBonus and drawn by
    * paintHud.
    */
   private int minutesTens = 0;
   private int minutesOnes = 0;
   private int secondsRaw = 0;
   private int secondsTens = 0;
   private int secondsOnes = 0;
   /**
    * Set by the launcher animation and resumeGame; paintGame consumes it.
    */
   private boolean refreshNeeded = false;
   /**
    * Match phase: 0 and 1 show the two opening banners, 2 is live play, 3 is the ending, 4 comes
    * after the ending countdown, and -1 is the losing sequence that repaints the board row by row.
    */
   public int gameState;
   /**
    * Shot sequence within play: 0 fresh (paintGame promotes it to 1), 1 ready to fire, 2 flying, 3
    * landed, 4 burst pending drop, 5 penalties, 6 next bubble. A value of -1 marks a lost board
    * for tint-7 drawing.
    */
   private byte shotPhase;
   /**
    * Screen selector shared by run, paint and the key handlers. Besides the loop's own states, 3
    * is the menu, 11 is pause and 12 is the post-game screen.
    */
   public byte screenState;
   /**
    * Player aim as an index into BubbleBoard's cos/sin tables, kept within 0..42 by the rotation
    * code; 21 is the middle and the reset value.
    */
   private int aimAngle;
   /**
    * How penalties hit a board in applyPenalty: 1 pushes it down, 2 queues a full row of combo
    * bubbles, and 3 pushes it down behind a drawn ceiling, triggered by time rather than shot
    * count.
    */
   public static byte penaltyMode = 2;
   /**
    * Pixel height of the online opponent's ceiling, set by updateOpponentCeiling; negative values
    * are not drawn.
    */
   public static int opponentCeilingY = -10;
   public static byte shotLimit8 = 8;
   public static byte shotLimit7 = 7;
   public static byte shotLimit6 = 6;
   public static byte shotLimit5 = 5;
   public static byte shotLimit4 = 4;
   /**
    * Shots-per-penalty table, indexed by the difficulty that gameStats.difficultyFor returns in
    * startMatch.
    */
   public static byte[] shotLimits;
   /**
    * Counter driving the board shake in paintBoard; it wraps to 0 once it reaches 240.
    */
   private int blinkCounter;
   /**
    * Key that started the current rotation. The loop turns the aim one step per tick while
    * rotating is true.
    */
   private int heldKey;
   /**
    * Launcher frame shown during play, and the tick counter for its idle animation in run.
    */
   private int launcherFrame;
   private int launcherTimer;
   private int burstCount;
   private int droppedCount;
   /**
    * rotating is set by key press or repeat and cleared on release. playing gates the live part of
    * the loop's case 2. resetAim makes paintLauncher snap back to 21. dangerZone is true when the
    * last occupied cell paintBoard scanned lies in a row index above 5.
    */
   private boolean rotating;
   private boolean playing;
   private boolean resetAim;
   private boolean dangerZone;
   public Image[][] backgrounds;
   public static Image softkeyMirrorImage;
   public static Image softkeyImage;
   public static Image arrowImage;
   public static Image arrowMirrorImage;
   public static int softkeyWidth = 0;
   private Image[] bubbleImages;
   private Image[] smallBubbleImages;
   private Sprite landSprite;
   private Image[] popImages;
   private Image[] launcherImages;
   public Sprite[] characterSprites;
   public Sprite altCharacterSprite;
   private Image floorImage;
   private Image launcherBaseImage;
   public Image cpuLauncherImage;
   private static int cpuLauncherWidth = 0;
   private static int cpuLauncherHeight = 0;
   public Image fontImage;
   public Image[] sparkImages;
   public static Image splashImage;
   public Image logoImage;
   public Image[] frameImages;
   public Image cpuCeilingImage;
   public Image ceilingImage;
   /**
    * Offscreen 128x192 image of the player's board, created once by setBuffer. paintBoard redraws
    * it and paintPlayfield draws it at (56, 24).
    */
   private Image boardBuffer;
   private Graphics boardGraphics;
   /**
    * Width of the first bubble image, read in resetGame. It is the player board's cell pitch and
    * twice its half-row shift.
    */
   private int bubbleSize;
   /**
    * Width in pixels of the loading and exit bars. advanceLoadProgress adds 11 up to 238; the exit
    * sequence adds 5 per 100 ms starting from 0.
    */
   private int progress = 10;
   private int timeBonus;
   private int score;
   private int puzzleScore;
   public static String savedUserName;
   public static String savedPassword;
   public static boolean rememberLogin;
   public static boolean autoLogin;
   private int backgroundIndex;
   /**
    * round and currentRound count opponents in tens, so opponent 3 is 30 and backgroundIndex is
    * round / 10. highestRound is kept in units of round / 10, which loadGameAssets enforces.
    */
   public int currentRound;
   private int round;
   private int highestRound;
   private int savedSetting;
   private int savedProgress;
   /**
    * Modes 0 and 1 are matches against the CPU; mode 0 also counts shotsLeft and scores dropped
    * bubbles. Mode 2 has no opponent board, and mode 3 is online.
    */
   public byte gameMode = 0;
   private byte pendingMode = 0;
   /**
    * delayCounter holds each intro page at mid-screen and later counts the losing sequence.
    * introY, introStep and introPhase drive paintIntro, and run picks the music from introPhase.
    */
   private int delayCounter = 0;
   private int introY = 240;
   private int introStep = 0;
   private byte introPhase = 0;
   private byte resumeTarget = 0;
   public static final Font GAME_FONT = FontStore.TEXT_FONT;
   public static final Font ALT_FONT = FontStore.MENU_FONT;
   private final int fontHeight = GameCanvas.GAME_FONT.getHeight();
   /**
    * Banner and ending countdown: resetGame sets 55, banner 0 runs down to 38, banner 1 down to
    * 28, and the ending counts 28 down to 0.
    */
   private int stateCounter = 0;
   /**
    * Stage from the MIDlet-Stage property, used as highestRound in a fresh save.
    */
   private int startStage = 0;
   /**
    * 1 clears the whole screen on the next paint, 2 paints striped borders around the play area,
    * and 255 skips both. paint sets 255 after either, so borders are drawn once per request.
    */
   private static int videoMode = 1;
   public static GameStats gameStats;
   public static DialogOverlay dialogOverlay;
   public static MenuOverlay menuOverlay;
   /**
    * Milliseconds without a shot before the loop fires one automatically; paintCountdown shows the
    * last three seconds.
    */
   public static long maxShootDelay = 10000L;
   private static long lastShotTime = 0L;
   /**
    * Scale for time-based penalties: in penaltyMode 3 a penalty falls after ommisionSpeed *
    * ommisionMultiplier ms, so 6 * 1000 gives 6 s.
    */
   public static long ommisionMultiplier = 1000L;
   private static long lastPenaltyTime = 0L;
   /**
    * Penalty interval: shots per penalty, or the time-unit count above in penaltyMode 3. It is set
    * by startMatch from shotLimits or by startOnlineGame.
    */
   private static byte ommisionSpeed = GameCanvas.shotLimit6;
   /**
    * Online attack totals; burstsSent adds burst - 2 for each shot that sends an attack.
    */
   public static int burstsSent = 0;
   public static int burstsReceived = 0;
   private String playerName;
   private String opponentName;
   /**
    * Replacement palettes for Media.createPalettedImage. setCharImages applies them to character
    * 1's frames to build sprite slots 1 and 5.
    */
   private static final byte[] PALETTE_CHARACTER_5;
   private static final byte[] PALETTE_CHARACTER_1;

   static {
      FontStore.TITLE_FONT.stringWidth("!! Internal Beta Test !!");
      PALETTE_CHARACTER_5 = new byte[]{-1, -1, -1, -16, -16, -25, 0, 0, 0, 73, 86, 84, -112, 127, -65, -84, 33, 32, 100, 106, 102,
            -64, -64, -64, -48, 80, 65, -89, -90, -89, -112, 127, -65, -104, -104, -95, -35, -35, -29, 0, -17, -15,
            -93, -8, -6, 126, 126, 126};
      PALETTE_CHARACTER_1 = new byte[]{-1, -1, -1, -16, -16, -25, 0, 0, 0, 73, 66, -128, -37, 75, 73, -35, -115, 83, 98, 94, -78, -64,
            -64, -64, -11, -74, -127, -95, -94, -28, -66, 46, 44, -104, -104, -95, -55, -55, -27, 0, -17, -15, -93,
            -8, -6, 122, 123, -29};
   }

   /**
    * Also used by the hide, show and pause code to mute without losing soundLevel.
    */
   public static void setSoundEnabled(boolean enabled) {
      soundEnabled = enabled;
      Media.setVolume(enabled ? soundLevel * 10 : 0);
   }

   public GameCanvas(SpBe midlet) {
      this.midlet = midlet;
      // Full-screen mode is set before reading the size, so screenWidth, screenHeight and the
      // centring offsets cover the whole display.
      setFullScreenMode(true);
      screenWidth = getWidth();
      screenHeight = getHeight();
      sizeChanged(screenWidth, screenHeight);
      media = new Media();
      screenState = 0;
      setVideoMode(1);
      try {
         // The stage property is clamped: values up to 1 become 0, and 50 or more become 40, while
         // 25 stays 25. A missing or non-numeric value makes parseInt throw, which gives 0.
         startStage = Integer.parseInt(midlet.getAppProperty("MIDlet-Stage"));
         if (startStage <= 1) {
            startStage = 0;
         } else if (startStage >= 50) {
            startStage = 40;
         }
      } catch (Exception e) {
         startStage = 0;
      }
      // The overlays must exist before the thread starts, because the loop updates them on its
      // first pass.
      dialogOverlay = new DialogOverlay();
      menuOverlay = new MenuOverlay();
      // Starts the loop thread. Loading also happens on this thread, since run sees screenState 0
      // first.
      if (thread == null || !thread.isAlive()) {
         thread = new Thread(this);
         thread.setPriority(5);
         thread.start();
      }
   }

   /**
    * Recentres the 240x240 play area: offsetX = (width - 240) >> 1, so 240x320 gives (0, 40) and
    * 176x208 gives (-32, -16). In-game screens request striped borders (mode 2); the loading,
    * logo, exit and intro screens request a full clear.
    */
   public final void sizeChanged(int width, int height) {
      screenWidth = width;
      screenHeight = height;
      offsetX = screenWidth - 240 >> 1;
      offsetY = screenHeight - 240 >> 1;
      viewHeight = 240;
      viewX = Math.abs(offsetX);
      setVideoMode(screenState != 0 && screenState != 1 && screenState != 13 && screenState != 10 ? 2 : 1);
   }

   /**
    * Runs once on the loop thread from screenState 0. Each advanceLoadProgress repaints the bar
    * before the next step starts.
    */
   private void loadGameAssets() {
      soundLevel = 4;
      // gameStats must exist before loadRecordStore, which reads the saved statistics straight
      // into its arrays.
      gameStats = new GameStats();
      loadRecordStore();
      GameStats.applySetting((byte) savedSetting);
      Strings.setLanguage(Strings.language);
      gameStats.setProgress(savedProgress);
      Media.setVolume(soundLevel * 10);
      advanceLoadProgress();
      setImages();
      advanceLoadProgress();
      setCharImages();
      advanceLoadProgress();
      // Icon slots 0 and 1 reuse launcher frames, so setImages must have run first.
      IconSet.icons[0] = launcherImages[0];
      IconSet.icons[1] = launcherImages[4];
      setMenuImages();
      textRenderer = new TextRenderer();
      advanceLoadProgress();
      setBuffer();
      // Keeps the saved round within reach: with round 35 and highestRound 2, 35 / 10 = 3 > 2, so
      // round becomes 20.
      if (round / 10 > highestRound) {
         round = highestRound * 10;
      }
      currentRound = round;
      // Switches the loop to the logo screen, which counts down to the press-key screen.
      screenState = 1;
      advanceLoadProgress();
      menuOverlay.setup();
      dialogOverlay.initialize();
      dialogOverlay.loadResources();
   }

   /**
    * Reads three resource packs with the same layout: a count, then for each entry an int size
    * followed by that many bytes. Entries are mapped to images by position. Any exception stops
    * the rest of the loading and is only printed.
    */
   private void setImages() {
      try {
         splashImage = Image.createImage("/splash.png");
      } catch (IOException e) {
         new StringBuffer().append("(ERROR)Failed to load spash screen. e: ").append(e).toString();
      }
      // tint parameters for the eight recoloured bubble variants
      int[] hues = {0, 240, 45, 120, 280, 180, 0, 220};
      // Index n has the same tint in the bubble, small-bubble, pop and spark sets, so a cell's
      // colour value minus 1 selects matching images everywhere.
      int[] saturations = {255, 255, 255, 255, 255, 255, 0, 80};
      bubbleImages = new Image[8];
      popImages = new Image[8];
      launcherImages = new Image[5];
      advanceLoadProgress();
      // Six backgrounds with two images each: [b][0] goes behind the player board and [b][1]
      // behind the opponent board.
      backgrounds = new Image[6][2];
      advanceLoadProgress();
      frameImages = new Image[3];
      smallBubbleImages = new Image[8];
      sparkImages = new Image[8];
      advanceLoadProgress();
      try {
         DataInputStream backgroundInput = new DataInputStream(SpBe.getInstance().getClass().getResourceAsStream("/bg.dat"));
         int backgroundCount = backgroundInput.readInt();
         new StringBuffer().append(" 3: ").append(backgroundCount).toString();
         for (int index = 0; index < backgroundCount; index++) {
            int size = backgroundInput.readInt();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(size);
            byte[] buffer = new byte[size];
            backgroundInput.readFully(buffer, 0, size);
            bytes.write(buffer, 0, size);
            // Entries alternate per background, so entry 5 goes to backgrounds[2][1]; only twelve
            // entries fit the array.
            backgrounds[index / 2][index % 2] = Image.createImage(bytes.toByteArray(), 0, size);
         }
         backgroundInput.close();
         advanceLoadProgress();
         DataInputStream imageInput = new DataInputStream(SpBe.getInstance().getClass().getResourceAsStream("/img.dat"));
         int imageCount = imageInput.readInt();
         for (int index = 0; index < imageCount; index++) {
            new StringBuffer().append("start i: ").append(index).toString();
            int size = imageInput.readInt();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(size);
            byte[] buffer = new byte[size];
            imageInput.readFully(buffer, 0, size);
            bytes.write(buffer, 0, size);
            if (index == 0) {
               softkeyImage = Image.createImage(bytes.toByteArray(), 0, size);
               softkeyWidth = softkeyImage.getWidth();
               // Transform 1 is Sprite.TRANS_MIRROR_ROT180, a vertical flip. The arrow copy below
               // uses 2, TRANS_MIRROR, a horizontal flip.
               softkeyMirrorImage = Image.createImage(softkeyImage, 0, 0, softkeyWidth, softkeyImage.getHeight(), 1);
            } else if (index == 1) {
               arrowImage = Image.createImage(bytes.toByteArray(), 0, size);
               arrowMirrorImage = Image.createImage(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2);
            } else if (index == 2) {
               cpuLauncherImage = Image.createImage(bytes.toByteArray(), 0, size);
               cpuLauncherWidth = cpuLauncherImage.getWidth();
               cpuLauncherHeight = cpuLauncherImage.getHeight();
               advanceLoadProgress();
            } else if (index == 3) {
               launcherBaseImage = Image.createImage(bytes.toByteArray(), 0, size);
               advanceLoadProgress();
            } else if (index == 4) {
               logoImage = Image.createImage(bytes.toByteArray(), 0, size);
               advanceLoadProgress();
            } else if (index == 5) {
               // One source image yields all eight tinted bubbles. Entries 6, 16 and 18 do the
               // same for small bubbles, pops and sparks.
               byte[] data = bytes.toByteArray();
               for (int n = 0; n < 8; n++) {
                  bubbleImages[n] = createTintedImage(data, hues[n], saturations[n]);
               }
               advanceLoadProgress();
            } else if (index == 6) {
               byte[] data = bytes.toByteArray();
               for (int n = 0; n < 8; n++) {
                  smallBubbleImages[n] = createTintedImage(data, hues[n], saturations[n]);
               }
               advanceLoadProgress();
            } else if (index == 7) {
               cpuCeilingImage = Image.createImage(bytes.toByteArray(), 0, size);
               advanceLoadProgress();
            } else if (index == 8) {
               ceilingImage = Image.createImage(bytes.toByteArray(), 0, size);
               TextRenderer.ceilingImage = ceilingImage;
               advanceLoadProgress();
            } else if (index == 9) {
               frameImages[1] = Image.createImage(bytes.toByteArray(), 0, size);
            } else if (index == 10) {
               Image image = Image.createImage(bytes.toByteArray(), 0, size);
               // Builds a strip four source images tall by drawing copies downward from row 3.
               // paintCpuBoard uses a quarter of its height to place the character.
               floorImage = Image.createImage(image.getWidth(), image.getHeight() * 4);
               Graphics graphics = floorImage.getGraphics();
               int row = 4;
               while (row-- >= 0) {
                  graphics.drawImage(image, 0, row * image.getHeight(), 0);
               }
               advanceLoadProgress();
            } else if (index < 16) {
               launcherImages[index - 11] = Image.createImage(bytes.toByteArray(), 0, size);
            } else if (index == 16) {
               byte[] data = bytes.toByteArray();
               for (int n = 0; n < 8; n++) {
                  popImages[n] = createTintedImage(data, hues[n], saturations[n]);
               }
               advanceLoadProgress();
            } else if (index == 17) {
               Image image = Image.createImage(bytes.toByteArray(), 0, size);
               // Four-frame sprite played where a bubble lands without bursting.
               landSprite = new Sprite(image, 4, this);
               advanceLoadProgress();
            } else if (index == 18) {
               byte[] data = bytes.toByteArray();
               for (int n = 0; n < 8; n++) {
                  sparkImages[n] = createTintedImage(data, hues[n], saturations[n]);
               }
               advanceLoadProgress();
            } else if (index == 19) {
               Image image = Image.createImage(bytes.toByteArray(), 0, size);
               Overlay.loadingSprite = new Sprite(image, 4, this);
               Overlay.loadingSprite.frameDelay = 700;
               // Animation list {0, 3} with a 700 ms frame delay, used as the overlays' loading
               // indicator.
               Overlay.loadingSprite.setAnimation(new int[]{0, 3}, -1);
            } else if (index == 20) {
               Image image = Image.createImage(bytes.toByteArray(), 0, size);
               // Splits one panel image. The top and bottom 24 px rows become the HUD bars.
               // Centred crops at most 219 px wide become the header (font height + 9 px, so 23
               // for a 14 px font) and the 33 px title strip.
               frameImages[0] = Image.createImage(image, 0, 0, image.getWidth(), 24, 0);
               frameImages[2] = Image.createImage(image, 0, image.getHeight() - 24, image.getWidth(), 24, 0);
               int headerSize = GAME_FONT.getHeight() + 16;
               int width = 219 > image.getWidth() ? image.getWidth() : 219;
               int height = headerSize - 8 > image.getHeight() ? image.getHeight() : headerSize - 8;
               height++;
               TextRenderer.headerImage = Image.createImage(image, image.getWidth() - width >> 1, 0, width, height, 0);
               int titleHeight = 33 > image.getHeight() ? image.getHeight() : 33;
               TextRenderer.titleImage = Image.createImage(image, image.getWidth() - width >> 1, 0, width, titleHeight, 0);
            }
            bytes.close();
         }
         imageInput.close();
         advanceLoadProgress();
         DataInputStream fontInput = new DataInputStream(SpBe.getInstance().getClass().getResourceAsStream("/char.dat"));
         // Skips the count and reads only the first entry, the bitmap font strip used by
         // drawGlyphs.
         fontInput.readInt();
         int size = fontInput.readInt();
         ByteArrayOutputStream bytes = new ByteArrayOutputStream(size);
         byte[] buffer = new byte[size];
         fontInput.readFully(buffer, 0, size);
         bytes.write(buffer, 0, size);
         fontImage = Image.createImage(bytes.toByteArray(), 0, size);
         fontInput.close();
         System.gc();
         advanceLoadProgress();
      } catch (Exception e) {
         new StringBuffer().append("Error: GameScreen->setImages(): SPB Constructor ERROR: ").append(e).toString();
         e.printStackTrace();
      }
   }

   /**
    * Builds one animated sprite per entry of the character pack, each at 200 ms per frame. Entry 1
    * is used twice: as altCharacterSprite in its own colours and recoloured for slot 1. Its raw
    * bytes also feed slot 5.
    */
   private void setCharImages() {
      characterSprites = new Sprite[6];
      byte[] characterOneData = new byte[1];
      try {
         DataInputStream input = new DataInputStream(SpBe.getInstance().getClass()
               .getResourceAsStream("/characters_anim.dat"));
         int count = input.readInt();
         for (int index = 0; index < count; index++) {
            new StringBuffer().append("aa : ").append(index).toString();
            int size = input.readInt();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(size);
            byte[] buffer = new byte[size];
            input.readFully(buffer, 0, size);
            bytes.write(buffer, 0, size);
            byte[] data = bytes.toByteArray();
            Image image = null;
            if (index == 1) {
               Image original = Image.createImage(data, 0, size);
               altCharacterSprite = new Sprite(original, GameStats.frameCount(1), this);
               altCharacterSprite.setAnimation(GameStats.getAnimation(1, 0), -1);
               altCharacterSprite.frameDelay = 200;
               characterOneData = new byte[size];
               // The bytes are copied because data belongs to this iteration, and slot 5 is built
               // after the loop.
               System.arraycopy(data, 0, characterOneData, 0, size);
               image = Media.createPalettedImage(data, PALETTE_CHARACTER_1);
            }
            if (image == null) {
               image = Image.createImage(data, 0, size);
            }
            characterSprites[index] = new Sprite(image, GameStats.frameCount(index), this);
            characterSprites[index].setAnimation(GameStats.getAnimation(index, 0), -1);
            characterSprites[index].frameDelay = 200;
            bytes.close();
         }
         input.close();
         // the sixth character reuses the second one's frames with another palette
         characterSprites[5] = new Sprite(Media.createPalettedImage(characterOneData, PALETTE_CHARACTER_5), GameStats.frameCount(5), this);
         characterSprites[5].setAnimation(GameStats.getAnimation(5, 0), -1);
         characterSprites[5].frameDelay = 200;
      } catch (IOException e) {
         // An IOException ends loading silently, leaving later character slots, including slot 5,
         // null. Other exceptions are printed.
         return;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Maps the menu pack's first eight entries to cursor, button, menu item, icon and panel images.
    * The panel is a centred crop of at most 219x198 px.
    */
   private static void setMenuImages() {
      try {
         DataInputStream input = new DataInputStream(SpBe.getInstance().getClass().getResourceAsStream("/menu.dat"));
         int count = input.readInt();
         for (int index = 0; index < count; index++) {
            int size = input.readInt();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(size);
            byte[] buffer = new byte[size];
            input.readFully(buffer, 0, size);
            bytes.write(buffer, 0, size);
            if (index == 0) {
               TextRenderer.cursorImage = Image.createImage(bytes.toByteArray(), 0, size);
            } else if (index == 1) {
               TextRenderer.buttonImage = Image.createImage(bytes.toByteArray(), 0, size);
            } else if (index == 2) {
               MenuImages.itemImage = Image.createImage(bytes.toByteArray(), 0, size);
            } else if (index == 3) {
               MenuImages.selectedItemImage = Image.createImage(bytes.toByteArray(), 0, size);
            } else if (index == 4) {
               IconSet.icons[2] = Image.createImage(bytes.toByteArray(), 0, size);
            } else if (index == 5) {
               IconSet.icons[3] = Image.createImage(bytes.toByteArray(), 0, size);
            } else if (index == 6) {
               IconSet.icons[4] = Image.createImage(bytes.toByteArray(), 0, size);
            } else if (index == 7) {
               Image image = Image.createImage(bytes.toByteArray(), 0, size);
               int width = 219 > image.getWidth() ? image.getWidth() : 219;
               int height = 197 > image.getHeight() ? image.getHeight() : 197;
               height++;
               TextRenderer.panelImage = Image.createImage(image, image.getWidth() - width >> 1, image.getHeight() - height >> 1, width, height,
                     0);
            }
            bytes.close();
         }
         input.close();
      } catch (IOException e) {
         return;
      }
   }

   /**
    * Creates the player's offscreen board once; later calls keep the existing buffer and its
    * Graphics.
    */
   private void setBuffer() {
      try {
         if (boardBuffer == null) {
            boardBuffer = Image.createImage(128, 192);
            boardGraphics = boardBuffer.getGraphics();
         }
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Level 0 mutes and stops sound. Otherwise sound is re-enabled and the new volume is applied
    * after setSoundEnabled, which used the old level. Then soundLevel is stored and sound 0
    * starts.
    */
   public final void setSoundVolume(int level) {
      new StringBuffer().append("SetSoundVolume: ").append(level).toString();
      if (level == 0) {
         soundLevel = 0;
         stopSound();
         Media.setVolume(0);
         return;
      }
      setSoundEnabled(true);
      Media.setVolume(level * 10);
      soundLevel = (byte) (level & 0xff);
      playSound(0);
      new StringBuffer().append("new soundFlg: ").append(soundLevel).toString();
   }

   /**
    * Forces a synchronous repaint, so the bar moves even though loading blocks the loop thread.
    */
   private void advanceLoadProgress() {
      progress += 11;
      if (progress > 238) {
         progress = 238;
      }
      repaint();
      serviceRepaints();
   }

   /**
    * The logo image is released because only the logo screen paints it.
    */
   private void showPressKeyScreen() {
      screenState = 2;
      setVideoMode(2);
      logoImage = null;
   }

   /**
    * Prepares a new match without touching score or round. Callers set gameMode and round first
    * because both are read here.
    */
   private void resetGame() {
      delayCounter = 10;
      introY = 240;
      introStep = 0;
      introPhase = 0;
      resumeTarget = 0;
      timeBonus = 0;
      minutesTens = 0;
      minutesOnes = 0;
      secondsTens = 0;
      secondsOnes = 0;
      gameState = 0;
      shotPhase = 0;
      canShoot = true;
      burstsSent = 0;
      burstsReceived = 0;
      droppedBubbles = new Vector();
      // A fresh pool of 30 pop sprites per match; startPopAnimation swaps in the right colour for
      // each pop.
      popSprites = new Sprite[30];
      for (int n = 0; n < popSprites.length; n++) {
         popSprites[n] = new Sprite(popImages[0], 4, this);
      }
      risingBubbles = new Vector();
      bubbleTrails = new Vector();
      blinkCounter = 0;
      aimAngle = 21;
      rotating = false;
      burstCount = 0;
      droppedCount = 0;
      launcherFrame = 0;
      launcherTimer = 0;
      resetAim = false;
      dangerZone = false;
      bubbleSize = bubbleImages[0].getWidth();
      // The value 55 starts the opening banner countdown in run.
      stateCounter = 55;
      playing = true;
      if (gameMode == 0 || gameMode == 1) {
         backgroundIndex = round / 10;
      }
      if (playerBoard == null) {
         // The 16 and 10 passed here match the pitches each board's bubbles are moved and
         // positioned with in moveBubble and cellPosition.
         playerBoard = new BubbleBoard(16);
      }
      playerBoard.init(gameMode, 16);
      playerBoard.prepareShot();
      // Draws the fresh board into the offscreen buffer before the first paint.
      paintBoard(boardGraphics, 0);
      if (gameMode == 1 || gameMode == 0) {
         if (cpuBoard == null) {
            cpuBoard = new BubbleBoard(10);
         }
         cpuBoard.init(gameMode, 10);
         cpuBoard.loadBubble(10);
         // Aliasing lets paintCpuBoard draw the live CPU board without copying it.
         opponentCells = cpuBoard.cells;
      }
   }

   /**
    * Used when leaving the press-key screen.
    */
   private static void openMainMenu() {
      menuOverlay.reset();
      menuOverlay.activate();
      dialogOverlay.hide();
   }

   /**
    * Game loop. Each pass updates visible overlays, then runs the part for the current screenState
    * with its own pacing. For the match and intro screens it then advances the game and repaints.
    */
   public final void run() {
      int stepResult = 0;
      int burst = 0;
      int launcherState = 0;
      int logoTicks = 10;
      Thread current = Thread.currentThread();
      // When SpBe.validJad is false, the thread only yields until keyPressed clears thread,
      // leaving paint to show the message.
      if (!SpBe.validJad) {
         repaint();
         while (current == thread) {
            Thread.yield();
         }
         return;
      }
      try {
         // The loop ends when thread no longer refers to this thread. hideNotify, keyPressed and
         // the quit state clear it, and showNotify may replace it.
         while (current == thread) {
            if (((Overlay) dialogOverlay).visible) {
               dialogOverlay.update(0);
            }
            if (((Overlay) menuOverlay).visible) {
               menuOverlay.update(0);
            }
            try {
               // Loading runs here so the canvas can repaint the progress bar between steps;
               // loadGameAssets itself moves on to screenState 1.
               if (screenState == 0) {
                  Thread.sleep(100L);
                  loadGameAssets();
                  System.gc();
               } else if (screenState == 1) {
                  repaint();
                  serviceRepaints();
                  Thread.sleep(200L);
                  // Ten passes of 200 ms keep the logo up for about two seconds.
                  if (--logoTicks == 0) {
                     showPressKeyScreen();
                  }
               } else if (screenState == 9) {
                  // Match pacing: 10 ms while a shot flies, a yield while pops and penalties run,
                  // 20 ms otherwise during play, and 100 ms during the banners and ending.
                  long frameStart = System.currentTimeMillis();
                  long spent = System.currentTimeMillis() - frameStart;
                  // An online match whose connection drops switches to screen 11, where keys are
                  // ignored and the game keeps being painted.
                  if (gameMode == 3 && SpBe.connection.isDisconnected()) {
                     screenState = 11;
                     GameStats.handleConnectionLost();
                  }
                  if (gameState == 2) {
                     if (shotPhase == 4) {
                        Thread.yield();
                     } else if (shotPhase == 5) {
                        Thread.yield();
                     } else if (shotPhase == 2) {
                        if (spent < 10L) {
                           int wait = (int) (10L - spent);
                           if (wait > 0) {
                              Thread.sleep(wait);
                           } else {
                              Thread.yield();
                           }
                        }
                     } else if (spent < 20L) {
                        int wait = (int) (20L - spent);
                        if (wait > 0) {
                           Thread.sleep(wait);
                        } else {
                           Thread.yield();
                        }
                     }
                  } else if (spent < 100L) {
                     int wait = (int) (100L - spent);
                     if (wait > 0) {
                        Thread.sleep(wait);
                     } else {
                        Thread.yield();
                     }
                  }
               } else if (screenState == 13) {
                  // Exit bar: startCountdown zeroes progress, so the first pass sees 5, stops
                  // media and saves. At 5 px per 100 ms the bar passes 238 on the 48th pass (about
                  // 4.8 s), and the next pass exits.
                  Thread.sleep(100L);
                  progress += 5;
                  if (progress == 5) {
                     stopMedia();
                     saveRecordStore();
                  } else if (progress > 238) {
                     screenState = -1;
                  }
                  repaint();
                  serviceRepaints();
               } else if (screenState == 10) {
                  long frameStart = System.currentTimeMillis();
                  long spent = System.currentTimeMillis() - frameStart;
                  if (spent < 20L) {
                     int wait = (int) (20L - spent);
                     if (wait > 0) {
                        Thread.sleep(wait);
                     } else {
                        Thread.yield();
                     }
                  }
               } else if (screenState == -1) {
                  // Clearing thread ends the loop after the midlet exits.
                  midlet.exit();
                  thread = null;
               } else {
                  // The menu, pause and post-game screens just repaint every 100 ms.
                  Thread.sleep(100L);
                  repaint();
                  serviceRepaints();
               }
            } catch (Exception e) {
               new StringBuffer().append("u: ").append(e.getMessage()).toString();
               new StringBuffer().append("v: ").append(e).toString();
            }
            // The second half runs for every screen except press-key (2) and menu (3); those two
            // fall through to the music at the bottom.
            if (screenState != 2 && screenState != 3) {
               if (screenState == 10) {
                  // Intro music follows the page being shown: sound 3 on the first page, silence
                  // on the second, and sound 4 afterwards.
                  if (introPhase == 0) {
                     if (soundLevel > 0 && soundState == 0) {
                        playSound(3);
                     }
                  } else if (introPhase == 1) {
                     if (soundLevel > 0) {
                        stopSound();
                     }
                  } else if (soundLevel > 0) {
                     playSound(4);
                  }
                  repaint();
                  serviceRepaints();
                  continue;
               }
               if (screenState == 9) {
                  switch (gameState) {
                     // Losing sequence. Each pass repaints the board with tint-7 rows spreading up
                     // from row 8, one row every 100 ms. This repeats until delayCounter runs out,
                     // then the post-game screen 12 takes over.
                     case -1:
                        if (soundLevel > 0) {
                           playSound(2);
                        }
                        for (int row = 8; row >= 0; row--) {
                           try {
                              Thread.sleep(100L);
                           } catch (Exception e) {}
                           paintBoard(boardGraphics, row);
                        }
                        if (delayCounter > 0) {
                           delayCounter--;
                           break;
                        }
                        screenState = 12;
                        break;
                     case 0:
                        // On entry the first banner plays sound 5; 17 ticks at the 100 ms pace
                        // take stateCounter from 55 to 38.
                        if (stateCounter == 55) {
                           stopSound();
                           if (soundLevel > 0) {
                              playSound(5);
                           }
                        }
                        if (stateCounter > 38) {
                           stateCounter--;
                           if (stateCounter == 38) {
                              gameState = 1;
                              if (soundLevel > 0) {
                                 stopSound();
                              }
                           }
                        }
                        break;
                     case 1:
                        // The second banner lasts 10 ticks. At 28 the clock and both shot timers
                        // restart from 0, so penalties and auto-shots count from the start of
                        // play.
                        if (stateCounter == 38 && soundLevel > 0) {
                           playSound(6);
                        }
                        if (stateCounter >= 28) {
                           stateCounter--;
                           if (stateCounter == 28) {
                              gameState = 2;
                              elapsedTime = 0L;
                              lastShotTime = elapsedTime;
                              lastPenaltyTime = elapsedTime;
                              if (soundLevel > 0) {
                                 stopSound();
                              }
                              gameStartTime = System.currentTimeMillis();
                           }
                        }
                        break;
                     case 2:
                        if (soundLevel > 0) {
                           playSound(0);
                        }
                        if (playing) {
                           // Auto-fire: with maxShootDelay at 10000, a player idle for more than
                           // 10 s since the last shot fires at the current aim. shoot does nothing
                           // while a bubble is already flying.
                           elapsedTime = System.currentTimeMillis() - gameStartTime;
                           updateTimer();
                           if (elapsedTime - lastShotTime > maxShootDelay) {
                              shoot();
                           }
                           // Incoming combo bubbles: up to 16 passes a tick move each active
                           // queued bubble. One that moveBubble reports as settled (index 8 is 0)
                           // is removed and the board refreshed. If it settled on the last row,
                           // shotPhase 6 runs the bottom-row loss check.
                           if (playerBoard.comboQueue.size() > 0) {
                              for (int pass = 0; pass < 16; pass++) {
                                 // The n-- after a removal keeps the index on the element that
                                 // moved into slot n.
                                 for (int n = 0; n < playerBoard.comboQueue.size() && n < playerBoard.activeCombos && n >= 0; n++) {
                                    int[] combo = (int[]) playerBoard.comboQueue.elementAt(n);
                                    int[] moved = playerBoard.moveBubble(combo, 16, 0, 128, true);
                                    if (moved[8] == 0) {
                                       playerBoard.comboQueue.removeElementAt(n);
                                       n--;
                                       playerBoard.activeCombos--;
                                       playerBoard.refresh();
                                       if (moved[1] / 16 == BubbleBoard.rows - 1) {
                                          shotPhase = 6;
                                       }
                                    }
                                 }
                              }
                           }
                           // Rising bubbles start with y speed -16, which gains 1 per tick, and y
                           // -= speed. So they first move down 15, 14, ... px and start rising on
                           // the 16th tick. Each tick leaves a spark at screen position (x + 56, y
                           // + 24), and bubbles outside 0..192 are removed.
                           for (int n = risingBubbles.size() - 1; n >= 0; n--) {
                              int[] bubble = (int[]) risingBubbles.elementAt(n);
                              bubble[3]++;
                              bubble[0] += bubble[2];
                              bubble[1] -= bubble[3];
                              int[] trail = {bubble[0] + 56, bubble[1] + 24};
                              bubbleTrails.addElement(trail);
                              if (bubble[1] > 192 || bubble[1] < 0) {
                                 risingBubbles.removeElementAt(n);
                              }
                           }
                           for (int n = bubbleTrails.size() - 1; n >= 0; n--) {
                              int[] trail = (int[]) bubbleTrails.elementAt(n);
                              trail[0] += 0;
                              trail[1] += 8;
                              if (trail[1] > 192) {
                                 bubbleTrails.removeElementAt(n);
                              }
                           }
                           // Advances the flying bubble up to 16 steps a tick. A step() result
                           // below 2 ends the pass, and 0 means it landed.
                           if (shotPhase == 2) {
                              for (int pass = 0; pass < 16; pass++) {
                                 if ((stepResult = playerBoard.step()) < 2) {
                                    if (stepResult == 0) {
                                       shotPhase = 3;
                                    }
                                    break;
                                 }
                              }
                           } else if (shotPhase == 3) {
                              // A bubble landing beyond the last row loses the match.
                              if (playerBoard.landRow > BubbleBoard.rows - 1 && gameState == 2) {
                                 endGame(false);
                                 break;
                              }
                              burst = playerBoard.burst();
                              new StringBuffer().append("ONE COLOR BURST: ").append(burst).toString();
                              // A burst of three or more scores 10 points per bubble outside mode
                              // 2, so 5 bubbles give 50. Otherwise the land sprite plays at the
                              // landing cell and shotPhase skips to 5.
                              if (burst >= 3) {
                                 burstCount += burst;
                                 if (gameMode == 0 || gameMode == 1 || gameMode == 3) {
                                    score += burst * 10;
                                 }
                                 shotPhase = 4;
                              } else {
                                 int[] position = BubbleMath.cellPosition(playerBoard.landColumn, playerBoard.landRow, playerBoard.cells, 16);
                                 landSprite.x = 56 + position[0];
                                 landSprite.y = position[1] + 24;
                                 landSprite.start();
                                 shotPhase = 5;
                              }
                           } else if (shotPhase == 4) {
                              if (stepResult != 2) {
                                 // Keeps the burst size before burst is reused for the dropped
                                 // count.
                                 int burstSize = burst;
                                 burst = playerBoard.dropFloating();
                                 new StringBuffer().append("FALLING BUBBLES: ").append(burst).toString();
                                 // Dropped bubbles are capped at 12 for scoring and attacks. In
                                 // mode 0 they score 20 << (n - 1): 1 gives 20, 3 give 80 and 12
                                 // give 40960.
                                 if (burst > 0) {
                                    droppedCount += burst;
                                    if (burst > 12) {
                                       burst = 12;
                                    }
                                    if (gameMode == 0) {
                                       score += 20 << burst - 1;
                                    }
                                 }
                                 if (gameMode != 1 && gameMode != 0) {
                                    if (gameMode == 3) {
                                       sendAttack(burstSize - 2, burst);
                                       burstsSent += burstSize - 2;
                                    }
                                 } else {
                                    // Against the CPU the attack is popped - 2 + dropped. For
                                    // example, 5 popped and 2 dropped send 5 combo bubbles and
                                    // play the animation reserved for attacks over 4. Online the
                                    // two parts are sent separately.
                                    if (burstSize - 2 + burst > 4) {
                                       animateCharacter(1, 2);
                                    } else {
                                       animateCharacter(3, 1);
                                    }
                                    cpuBoard.addCombos(burstSize - 2 + burst);
                                 }
                                 shotPhase = 5;
                              }
                           } else if (shotPhase == 5) {
                              // Penalties: mode 0 pushes the board after ommisionSpeed shots.
                              // Modes 1 and 3 use penaltyMode, which is time-based in penaltyMode
                              // 3 (time since the last penalty above ommisionSpeed *
                              // ommisionMultiplier ms) and shot-based otherwise.
                              canShoot = true;
                              switch (gameMode) {
                                 case 0:
                                    if (playerBoard.shotCount >= ommisionSpeed) {
                                       // landSprite is lowered 16 px whenever this penalty pushes
                                       // the board down.
                                       landSprite.y += 16;
                                       applyPenalty(playerBoard, (byte) 1);
                                    }
                                    break;
                                 case 1:
                                 case 3:
                                    new StringBuffer().append("shots: ").append(playerBoard.shotCount)
                                          .append(" lmit: ").append(ommisionSpeed).toString();
                                    if (penaltyMode == 3) {
                                       if (elapsedTime - lastPenaltyTime > ommisionSpeed * ommisionMultiplier) {
                                          landSprite.y += 16;
                                          applyPenalty(playerBoard, (byte) 3);
                                       }
                                       break;
                                    }
                                    if (playerBoard.shotCount >= ommisionSpeed) {
                                       if (penaltyMode == 1) {
                                          landSprite.y += 16;
                                       }
                                       applyPenalty(playerBoard, penaltyMode);
                                    }
                                    break;
                                 default:
                                    break;
                              }
                              playerBoard.endTurn();
                              shotPhase = 6;
                           } else if (shotPhase == 6) {
                              // Next bubble: loads it and releases queued combos onto the board
                              // (not in mode 2). It then sends the board online, returns to the
                              // ready phase 1, and any bubble in the bottom row loses the match.
                              playerBoard.prepareShot();
                              if (gameMode != 2) {
                                 activateCombos(playerBoard, BubbleBoard.columns);
                              }
                              if (gameMode == 3) {
                                 sendBoardUpdate(playerBoard.cells);
                              }
                              shotPhase = 1;
                              // The bottom row is the last columns cells of the array.
                              for (int cell = BubbleBoard.cellCount - 1; cell >= BubbleBoard.cellCount - BubbleBoard.columns; cell--) {
                                 if (playerBoard.cells[cell] > 0 && gameState == 2) {
                                    endGame(false);
                                 }
                              }
                           }
                           if (rotating) {
                              // KEY_NUM4 (52) and -3 decrease the aim toward 0; KEY_NUM6 (54) and
                              // -4 increase it toward 42, one index per tick.
                              if ((heldKey == 52 || heldKey == -3) && aimAngle > 0) {
                                 aimAngle--;
                              } else if ((heldKey == 54 || heldKey == -4) && aimAngle < 42) {
                                 aimAngle++;
                              }
                           }
                           // Once a shot sequence has begun, the offscreen board is redrawn every
                           // tick, which also runs paintBoard's pop and drop spawning.
                           if (shotPhase > 0) {
                              paintBoard(boardGraphics, 0);
                           }
                           // launcher idle animation
                           if (launcherTimer >= 10) {
                              refreshNeeded = true;
                              // Every tenth tick, with bubbles low on the board, the launcher
                              // shows frame 3 for about ten ticks, then frame 0. Otherwise it
                              // cycles frame 1, then frame 2 held for about twenty ticks.
                              // launcherState is local to run, so it carries across passes.
                              if (dangerZone) {
                                 if (launcherTimer >= 20) {
                                    launcherFrame = 0;
                                    launcherTimer = 0;
                                 } else {
                                    launcherFrame = 3;
                                    launcherTimer++;
                                 }
                              } else if (launcherState == 1) {
                                 launcherState = 2;
                                 launcherFrame = 2;
                                 launcherTimer = 0;
                              } else if (launcherState == 2) {
                                 if (launcherTimer >= 20) {
                                    launcherState = 0;
                                    launcherTimer = 0;
                                 } else {
                                    launcherFrame = 2;
                                    launcherTimer++;
                                 }
                              } else {
                                 launcherState = 1;
                                 launcherFrame = 1;
                                 launcherTimer = 0;
                              }
                           } else {
                              launcherTimer++;
                              if (launcherState == 2) {
                                 launcherFrame = 2;
                              }
                           }
                        }
                        // CPU opponent
                        try {
                           // Only CPU modes have an opponent here; break leaves the switch.
                           if (gameMode != 1 && gameMode != 0) {
                              break;
                           }
                           // After a CPU burst, floating bubbles are dropped on the following tick
                           // and sent to the player as combo bubbles.
                           if (cpuState == 2) {
                              int dropped;
                              if ((dropped = cpuBoard.dropFloating()) > 0) {
                                 animateCharacter(2, 3);
                                 playerBoard.addCombos(dropped);
                              }
                              cpuState = 0;
                           }
                           if (cpuState == 0) {
                              // Aim easing from 22 toward 40 with shift 1 goes 31, 35, 37, 38, 39,
                              // then snaps to 40, at which point a new target is searched for.
                              if (Math.abs(cpuAngle - cpuTargetAngle) > 1) {
                                 if (cpuAimShift == 1) {
                                    cpuAngle += cpuTargetAngle - cpuAngle >> cpuAimShift;
                                 } else {
                                    cpuAngle += (cpuTargetAngle - cpuAngle) / Math.abs(cpuTargetAngle - cpuAngle);
                                 }
                              } else {
                                 cpuAngle = cpuTargetAngle;
                                 cpuBoard.angle = cpuAngle;
                                 cpuAimShift = 1;
                                 // Without a target cell, the CPU picks a random angle from 1 to
                                 // 42 and approaches it one step per tick before searching again.
                                 cpuTargetCell = BubbleMath.findTarget(cpuBoard.currentColor, cpuBoard.cells);
                                 if (cpuTargetCell == -1) {
                                    cpuTargetAngle = (BubbleBoard.random.nextInt() >>> 1) % 42 + 1;
                                    cpuAimShift = 3;
                                 }
                              }
                              // The CPU does not fly its bubble: the colour is written straight
                              // into the target cell, and the drawn aim then turns toward that
                              // cell. The aim is 22 when the target has the launcher's x.
                              if (cpuTargetCell != -1) {
                                 cpuState = 2;
                                 cpuBoard.cells[cpuTargetCell] = cpuBoard.currentColor;
                                 cpuTargetPos = BubbleMath.cellPosition(cpuTargetCell % BubbleBoard.columns, cpuTargetCell / BubbleBoard.columns, cpuBoard.cells, 10);
                                 int[] delta = {cpuBoard.launchX - cpuTargetPos[0], cpuBoard.launchY - cpuTargetPos[1]};
                                 cpuTargetAngle = delta[0] != 0 ? BubbleMath.angleFromSlope(delta[1] * 1000 / delta[0]) : 22;
                              }
                              // CPU combo bubbles move with a 10 px pitch and 80 px width. One
                              // settling on the last row ends the match as a player win.
                              for (int pass = 0; pass < 10; pass++) {
                                 for (int n = 0; n < cpuBoard.activeCombos && n < cpuBoard.comboQueue.size() && n >= 0; n++) {
                                    int[] moved = cpuBoard.moveBubble((int[]) cpuBoard.comboQueue.elementAt(n), 10, 0, 80, true);
                                    if (moved[8] == 0) {
                                       cpuBoard.comboQueue.removeElementAt(n);
                                       n--;
                                       cpuBoard.activeCombos--;
                                       cpuBoard.refresh();
                                       if (moved[1] / 10 == BubbleBoard.rows - 1 && gameState == 2) {
                                          endGame(true);
                                          break;
                                       }
                                    }
                                 }
                              }
                           }
                           // Records the CPU shot, loads its next bubble and bursts around the
                           // placed cell. Under 3 it returns to aiming; otherwise the burst goes
                           // to the player and cpuState stays 2 so the drop happens next tick.
                           if (cpuState == 2) {
                              cpuBoard.shotCount++;
                              if (gameMode == 0) {
                                 cpuBoard.shotsLeft--;
                              }
                              cpuBoard.loadBubble(10);
                              cpuBoard.shotsFired++;
                              cpuBoard.refresh();
                              int cpuBurst = cpuBoard.burstAt(cpuTargetCell);
                              cpuTargetCell = -1;
                              if (cpuBurst < 3) {
                                 cpuState = 0;
                                 animateCharacter(3, 1);
                              } else {
                                 animateCharacter(2, 2);
                                 playerBoard.addCombos(cpuBurst);
                              }
                              new StringBuffer().append("cpuBobble.shootsCount: ").append(cpuBoard.shotCount).toString();
                              // The CPU gets penalties after the same number of shots as the
                              // player, always using penaltyMode.
                              if (cpuBoard.shotCount >= ommisionSpeed) {
                                 animateCharacter(3, 4);
                                 applyPenalty(cpuBoard, penaltyMode);
                              }
                              // Releases at most columns - 1 queued combos when more than a row is
                              // waiting.
                              activateCombos(cpuBoard, BubbleBoard.columns - 1);
                              // A CPU bubble in the bottom row is a player win.
                              for (int cell = BubbleBoard.cellCount - 1; cell >= BubbleBoard.cellCount - BubbleBoard.columns; cell--) {
                                 if (cpuBoard.cells[cell] > 0 && gameState == 2) {
                                    endGame(true);
                                 }
                              }
                           }
                           // Runs every live tick, whether or not the CPU shot.
                           cpuBoard.endTurn();
                           break;
                        } catch (Exception e) {
                           e.printStackTrace();
                           break;
                        }
                     case 3:
                        // The result waits 2 s after endGame; gameOver may switch to the losing
                        // sequence (-1).
                        if (gameOverPending && System.currentTimeMillis() - gameOverRequestTime >= 2000L) {
                           gameOverPending = false;
                           gameOver(playerWon);
                        }
                        // stateCounter is still 28 from the banners on the first ending tick, so
                        // the board is repainted with the result tints and sound 1 starts once. 28
                        // ticks later gameState becomes 4.
                        if (stateCounter == 28) {
                           paintBoard(boardGraphics, 0);
                           if (soundLevel > 0) {
                              playSound(1);
                           }
                        }
                        stateCounter--;
                        if (stateCounter == 0) {
                           gameState = 4;
                           if (soundLevel > 0) {
                              stopSound();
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
               continue;
            }
            // The press-key and menu screens keep sound 0 playing.
            if (soundLevel > 0) {
               playSound(0);
            }
         }
         return;
      } catch (Exception e) {
         // Any exception escaping the inner handlers ends the loop and the thread.
         System.out.println("Run exception");
         e.printStackTrace();
         return;
      }
   }

   private void stopMedia() {
      media.stopAll();
   }

   public final void playSound(int sound) {
      if (soundEnabled) {
         // Records the player's state so the intro can tell whether music is running.
         soundState = media.play(sound);
      }
   }

   public final void stopSound() {
      soundState = media.stop();
   }

   /**
    * Outside play, states below 2 (including -1) reset the digits to 00:00, and later states leave
    * them as they are.
    */
   private void updateTimer() {
      try {
         if (gameState != 2) {
            if (gameState < 2) {
               minutesTens = 0;
               minutesOnes = 0;
               secondsTens = 0;
               secondsOnes = 0;
            }
            return;
         }
         if (elapsedTime <= 0L) {
            return;
         }
         // Caps the time at 59:59 so two minute digits suffice; this also writes back into the
         // shared elapsedTime.
         if (elapsedTime >= 3599000L) {
            elapsedTime = 3599000L;
         }
         // For 1925000 ms: 1925000 / 600000 = 3, 1925000 / 60000 % 10 = 2, 192 % 6 = 0 and 1925 %
         // 10 = 5, which shows 32:05.
         minutesTens = (int) (elapsedTime / 600000L % 10L);
         minutesOnes = (int) (elapsedTime / 60000L % 10L);
         // Only the seconds-tens digit needs mod 6; for 754000 ms, 75 % 6 = 3, so it shows
         // 12:34 with 1 from minutesOnes.
         secondsTens = (int) (elapsedTime / 10000L % 6L);
         secondsOnes = (int) (elapsedTime / 1000L % 10L);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Recomputes the clock digits from elapsedTime and, in mode 0 after a win, adds a time bonus to
    * score.
    */
   private void computeTimeBonus() {
      long time = GameCanvas.elapsedTime;
      try {
         if (time > 0L) {
            minutesTens = (int) (time / 600000L % 10L);
            minutesOnes = (int) (time / 60000L % 10L);
            // Counts whole 10-second units, mod 100: 754000 ms gives 7 * 10 + 5 = 75.
            secondsRaw = (int) (time / 100000L % 10L) * 10 + (int) (time / 10000L % 10L);
            secondsTens = (int) (time / 10000L % 6L);
            secondsOnes = (int) (time / 1000L % 10L);
         } else {
            minutesTens = 0;
            minutesOnes = 0;
            secondsTens = 0;
            secondsOnes = 0;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      if (gameMode == 0) {
         if (gameState == 3 && playerWon) {
            // The bonus is 30000 under 10 s. Under 110 s it loses 300 per second past 10, so 45 s
            // gives 30000 - 300 * 35 = 19500. Longer games get 0.
            if (minutesTens == 0 && minutesOnes == 0 && secondsRaw < 1) {
               timeBonus = 30000;
            } else if (minutesTens == 0 && minutesOnes < 2 && secondsRaw < 11) {
               int extraSeconds = (int) (time / 1000L) - 10;
               timeBonus = 30000 - 300 * extraSeconds;
            } else {
               timeBonus = 0;
            }
            score += timeBonus;
            return;
         }
         if (gameState == 3 && !playerWon) {
            timeBonus = 0;
         }
      }
   }

   /**
    * Paints the match; a fresh shot sequence (shotPhase 0) becomes ready (1) on its first paint.
    */
   public final void paintGame(Graphics graphics) {
      if (shotPhase == 0 || refreshNeeded) {
         if (shotPhase == 0) {
            shotPhase = 1;
         }
         refreshNeeded = false;
      }
      paintPlayfield(graphics);
      // In modes with an opponent, the player's side is drawn 40 px further left to make room for
      // the mini board at x 160.
      if (gameMode != 2) {
         graphics.translate(-40, 0);
      }
      int frame;
      if (gameState == 0) {
         // Banners are centred assuming 6 px per glyph, so a 5-letter string starts at (240 - 30)
         // / 2 = 105.
         drawText(graphics, fontImage, Strings.get(262), (240 - Strings.get(262).length() * 6) / 2, 120, 20);
         frame = 0;
      } else if (gameState == 1) {
         drawText(graphics, fontImage, Strings.get(263), (240 - Strings.get(263).length() * 6) / 2, 120, 20);
         frame = 0;
      } else if (gameState == 2) {
         frame = launcherFrame;
      } else if (gameState == -1) {
         frame = 4;
      } else {
         frame = 0;
      }
      // Anchor 36 is BOTTOM|LEFT; frame 4 is the one used in the losing state.
      graphics.drawImage(launcherImages[frame], 56, 216, 36);
      if (gameMode != 2) {
         graphics.translate(40, 0);
      }
      if (!((Overlay) menuOverlay).visible && !((Overlay) dialogOverlay).visible) {
         // The softkey is drawn at the bottom-right (anchor 40, BOTTOM|RIGHT), only when no
         // overlay is up.
         int softkeyY = viewY + viewHeight - 2;
         graphics.drawImage(softkeyImage, viewX + viewWidth - 2, softkeyY, 40);
      }
   }

   /**
    * Draws the opponent's small board translated to (x, y). In order: background, floor and
    * character, the deadline, launcher, aim and queued combos (CPU modes only), the 10 px cells
    * and, in penaltyMode 3, the ceiling.
    */
   private void paintCpuBoard(Graphics graphics, int x, int y, int[] cells) {
      int background = gameMode != 0 && gameMode != 1 ? (int) gameStats.stageBackground : backgroundIndex;
      graphics.translate(x, y);
      int quarter = floorImage.getHeight() >> 2;
      graphics.drawImage(backgrounds[background][1], 0, 0, 20);
      graphics.drawImage(floorImage, 0, 120, 20);
      int characterY = 120 + 2 * quarter;
      int characterX = floorImage.getWidth() >> 1;
      byte character = gameMode == 3 ? (byte) 1 : gameStats.character;
      characterSprites[character].x = characterX;
      characterSprites[character].y = characterY;
      characterSprites[character].paint(graphics);
      graphics.drawLine(0, (BubbleBoard.rows - 1) * 10, 80, (BubbleBoard.rows - 1) * 10);
      graphics.drawImage(cpuLauncherImage, 40 - (cpuLauncherWidth >> 1) - 0, 120 - cpuLauncherHeight, 0);
      if (gameMode == 0 || gameMode == 1) {
         int aimY = (BubbleBoard.rows - 1) * 10 + 5;
         int dx = BubbleBoard.cosTable[cpuAngle] * 14 / 1000;
         int dy = BubbleBoard.sinTable[cpuAngle] * 14 / 1000;
         graphics.drawLine(40 - dx, aimY - dy, 40 + dx, aimY + dy);
         graphics.drawImage(smallBubbleImages[cpuBoard.currentColor - 1], cpuBoard.launchX - 5, cpuBoard.launchY - 10, 20);
         graphics.drawImage(smallBubbleImages[cpuBoard.nextColor - 1], 70, 110, 20);
         for (int n = cpuBoard.activeCombos - 1; n >= 0; n--) {
            int[] combo = (int[]) cpuBoard.comboQueue.elementAt(n);
            graphics.drawImage(smallBubbleImages[combo[7] - 1], combo[0], combo[1] - 5, 0);
         }
      }
      for (int row = 0; row <= BubbleBoard.rows - 1; row++) {
         int shift = 0;
         // A -1 in a row's last cell marks a row drawn half a cell (5 px) to the right.
         if (cells[BubbleBoard.columns - 1 + BubbleBoard.columns * row] == -1) {
            shift = 5;
         }
         int top = row * 10;
         for (int column = 0; column < BubbleBoard.columns; column++) {
            int cell = column + BubbleBoard.columns * row;
            if (cells[cell] != 0) {
               // The low four bits hold the colour, and colour minus 1 selects the tint. Bit 0x10
               // marks a cell for removal, which CPU modes clear while drawing.
               int color = cells[cell] & 0xf;
               if (cells[cell] > 0 && color > 0) {
                  if ((gameMode == 1 || gameMode == 0) && (cells[cell] & 0x10) == 16) {
                     cpuBoard.clearCell(cell);
                  }
                  // the CPU's bubbles turn grey when the player has won
                  int image;
                  if (gameState == 3 && playerWon) {
                     image = 7;
                  } else {
                     image = color - 1;
                  }
                  graphics.drawImage(smallBubbleImages[image], column * 10 + shift, top, 20);
               }
            }
         }
      }
      int ceiling;
      // Online, the ceiling comes from updateOpponentCeiling; otherwise from the CPU board.
      if (penaltyMode == 3 && (ceiling = gameMode != 3 ? cpuBoard.ceilingOffset : opponentCeilingY) >= 0) {
         // Gap 13, top 10 and width 80 are the mini board's counterparts of the player's 26, 16
         // and 128 in paintBoard.
         paintCeiling(graphics, ceiling, cpuCeilingImage, 13, 10, 80);
      }
      graphics.translate(-x, -y);
   }

   /**
    * Draw order matters. On the shifted player side: board buffer, landing effect, countdown,
    * pops, combo and dropped bubbles, sparks and launcher. Then the opponent board, and finally
    * the HUD on top.
    */
   private void paintPlayfield(Graphics graphics) {
      if (gameMode != 2) {
         graphics.translate(-40, 0);
      }
      paintSideWalls(graphics);
      graphics.drawImage(boardBuffer, 56, 24, 20);
      landSprite.paint(graphics);
      paintCountdown(graphics);
      int length = popSprites.length;
      // Walks the pop ring from the read index to the write index, wrapping at 30. The read index
      // only advances past finished sprites, so unfinished ones keep being painted.
      for (int n = popReadIndex; n != popWriteIndex; n++) {
         if (n >= length) {
            n = 0;
            if (popWriteIndex == 0) {
               break;
            }
         }
         Sprite sprite = popSprites[n];
         sprite.paint(graphics);
         if (sprite.finished) {
            popReadIndex++;
            if (popReadIndex >= popSprites.length) {
               popReadIndex = 0;
            }
         }
      }
      if (gameMode != 2) {
         new StringBuffer().append("Player combo bobbles: ").append(playerBoard.comboQueue.size()).toString();
         for (int n = playerBoard.activeCombos - 1; n >= 0; n--) {
            paintComboBubble(graphics, (int[]) playerBoard.comboQueue.elementAt(n));
         }
         new StringBuffer().append("Dropped bobbles: ").append(droppedBubbles.size()).toString();
         // Dropped bubbles move here, once per paint. Their speed starts at -5 and gains 1, so
         // they lift 4, 3, 2, 1 px, then fall faster, and are removed below y 192.
         for (int n = droppedBubbles.size() - 1; n >= 0; n--) {
            int[] bubble = (int[]) droppedBubbles.elementAt(n);
            bubble[3]++;
            bubble[0] += bubble[2];
            bubble[1] += bubble[3];
            paintComboBubble(graphics, bubble);
            if (bubble[1] > 192) {
               droppedBubbles.removeElementAt(n);
            }
         }
      }
      for (int n = risingBubbles.size() - 1; n >= 0; n--) {
         int[] bubble = (int[]) risingBubbles.elementAt(n);
         graphics.drawImage(sparkImages[bubble[7] - 1], bubble[0] + 56, bubble[1] + 24, 0);
      }
      for (int n = bubbleTrails.size() - 1; n >= 0; n--) {
         int[] trail = (int[]) bubbleTrails.elementAt(n);
         // Sparks switch tint every 20 px they fall, cycling through the eight sets.
         graphics.drawImage(sparkImages[trail[1] / 20 % 8], trail[0], trail[1], 0);
      }
      paintLauncher(graphics);
      if (gameMode != 2) {
         graphics.translate(40, 0);
      }
      if (gameMode != 2) {
         paintCpuBoard(graphics, 160, 24, opponentCells);
      }
      paintHud(graphics);
      // On the post-game screen, launcher frame 4 is drawn over the result.
      if (screenState == 12) {
         graphics.drawImage(launcherImages[4], 56, 216, 36);
      }
   }

   /**
    * Redraws the player's board into the offscreen buffer. grayFromRow only matters when shotPhase
    * is -1, where rows from it downward use tint 7. Cells flagged 0x10 start their effect here and
    * are then cleared, so each effect runs once.
    */
   private void paintBoard(Graphics graphics, int grayFromRow) {
      int blinkOffset = 0;
      int counter = blinkCounter & 0xff;
      // the board shakes shortly before the ceiling comes down
      if (ommisionSpeed - playerBoard.shotCount <= 2) {
         // With two shots left the board shakes on every other counter value; with one shot left,
         // on one value in four.
         if (ommisionSpeed - playerBoard.shotCount == 1 ? (counter & 3) == 3 : (counter & 1) == 1) {
            blinkOffset = 1;
         }
         if (counter >= 240) {
            blinkCounter = 0;
         } else {
            blinkCounter = blinkCounter + 1;
         }
      }
      int background;
      if (gameMode != 0 && gameMode != 1) {
         background = gameStats.stageBackground;
      } else {
         background = backgroundIndex;
      }
      graphics.drawImage(backgrounds[background][0], 0, 0, 20);
      for (int row = 0; row <= BubbleBoard.rows - 1; row++) {
         int shift = 0;
         // Rows marked -1 in their last cell are drawn half a bubble to the right.
         if (playerBoard.cells[BubbleBoard.columns - 1 + BubbleBoard.columns * row] == -1) {
            shift = bubbleSize >> 1;
         }
         for (int column = 0; column < BubbleBoard.columns; column++) {
            int cell = column + BubbleBoard.columns * row;
            int value;
            if ((value = playerBoard.cells[cell]) > 0) {
               // In phase 4, flagged cells become pop sprites and rising sparks. In phase 5 they
               // are drawn half a bubble lower once and become falling bubbles. Both helpers read
               // the colour before clearCell empties the cell.
               if ((value & 0x10) == 16 && (shotPhase == 4 || shotPhase == 5)) {
                  if (shotPhase == 4) {
                     startPopAnimation(column * bubbleSize + shift - (bubbleSize >> 2), row * bubbleSize - (bubbleSize >> 2), (value & 0xf) - 1);
                     addRisingBubble(column, row);
                  } else if (shotPhase == 5) {
                     graphics.drawImage(bubbleImages[(value & 0xf) - 1], column * bubbleSize + shift, row * bubbleSize + (bubbleSize >> 1), 20);
                     addDroppedBubble(column, row);
                  }
                  playerBoard.clearCell(cell);
               } else {
                  int color = value & 0xf;
                  Image image;
                  int drawX;
                  int drawY;
                  if (shotPhase == -1) {
                     if (row >= grayFromRow) {
                        image = bubbleImages[7];
                     } else {
                        image = bubbleImages[color - 1];
                     }
                     drawX = column * bubbleSize + shift;
                     drawY = row * bubbleSize;
                  } else {
                     if (gameState == 3 && !playerWon) {
                        image = bubbleImages[7];
                     } else {
                        image = bubbleImages[color - 1];
                     }
                     drawX = column * bubbleSize + shift;
                     drawY = row * bubbleSize + blinkOffset;
                  }
                  graphics.drawImage(image, drawX, drawY, 20);
               }
               // Set for every occupied cell, so after the scan it reflects the lowest one
               // reached: true when that row index exceeds 5.
               dangerZone = row > 5;
            }
         }
      }
      // Only the time-based penalty mode draws a ceiling, and only once its offset is not
      // negative.
      if (penaltyMode == 3 && playerBoard.ceilingOffset >= 0) {
         paintCeiling(graphics, playerBoard.ceilingOffset, ceilingImage, 26, 16, 128);
      }
   }

   /**
    * Draws a ceiling hung at offset + top: two 3 px bars from y 0, gap px either side of the
    * centre, the image at each bar's foot (anchor 33, BOTTOM|HCENTER), and a 2 px line across the
    * width. For the player (width 128, gap 26) the bars sit at x 90 and 35.
    */
   private static void paintCeiling(Graphics graphics, int offset, Image image, int gap, int top, int width) {
      graphics.setColor(6029312);
      graphics.fillRect((width >> 1) + gap, 0, 3, offset + top - image.getHeight());
      graphics.setColor(6029312);
      graphics.drawRect((width >> 1) + gap - 1, 0, 3, offset + top - image.getHeight());
      graphics.setColor(6029312);
      graphics.fillRect((width >> 1) - (gap + 3), 0, 3, offset + top - image.getHeight());
      graphics.setColor(6029312);
      graphics.drawRect((width >> 1) - (gap + 3) - 1, 0, 3, offset + top - image.getHeight());
      graphics.drawImage(image, (width >> 1) + gap + 1, offset + top - 2, 33);
      graphics.drawImage(image, (width >> 1) - gap - 1, offset + top - 2, 33);
      graphics.drawLine(0, offset + top - 2, width, offset + top - 2);
      graphics.drawLine(0, offset + top - 1, width, offset + top - 1);
   }

   /**
    * Draws the next bubble, the aiming arrow around the pivot (120, 192), the deadline and the
    * current bubble.
    */
   private void paintLauncher(Graphics graphics) {
      int next = playerBoard.nextColor - 1;
      // The next bubble sits at the bottom-right corner of the board area.
      graphics.drawImage(bubbleImages[next], 184 - bubbleSize, 216 - bubbleSize, 20);
      if (resetAim) {
         aimAngle = 21;
         resetAim = false;
      }
      // The tip is 28 px along the aim. The 8 px tail behind it uses the mirrored index 42 -
      // aimAngle with a negated sine. The 20 px barbs at aim ± 4 can leave the table, hence cosAt
      // and sinAt.
      int tipX = 120 + BubbleBoard.cosTable[aimAngle] * 28 / 1000;
      int tipY = 192 + BubbleBoard.sinTable[aimAngle] * 28 / 1000;
      int tailX = 120 + BubbleBoard.cosTable[21 - aimAngle + 21] * 8 / 1000;
      int tailY = 192 + BubbleBoard.sinTable[21 - aimAngle + 21] * -8 / 1000;
      int leftX = 120 + cosAt(aimAngle - 4) * 20 / 1000;
      int leftY = 192 + sinAt(aimAngle - 4) * 20 / 1000;
      int rightX = 120 + cosAt(aimAngle + 4) * 20 / 1000;
      int rightY = 192 + sinAt(aimAngle + 4) * 20 / 1000;
      int arrowColor = 16776960;
      // black outline of the aiming arrow
      graphics.setColor(0);
      // Indices 12..31 give a steep shaft, so the outline is offset sideways; flatter shafts get
      // it above and below.
      if (aimAngle > 11 && aimAngle < 32) {
         graphics.drawLine(tipX - 1, tipY, tailX - 1, tailY);
         graphics.drawLine(tipX + 1, tipY, tailX + 1, tailY);
      } else {
         graphics.drawLine(tipX, tipY - 1, tailX, tailY - 1);
         graphics.drawLine(tipX, tipY + 1, tailX, tailY + 1);
      }
      // Each barb's outline is offset the same way, chosen by whether its x or y extent is larger.
      if (Math.abs(tipX - leftX) < Math.abs(tipY - leftY)) {
         graphics.drawLine(tipX - 1, tipY, leftX - 1, leftY);
         graphics.drawLine(tipX + 1, tipY, leftX + 1, leftY);
      } else {
         graphics.drawLine(tipX, tipY - 1, leftX, leftY - 1);
         graphics.drawLine(tipX, tipY + 1, leftX, leftY + 1);
      }
      if (Math.abs(tipX - rightX) < Math.abs(tipY - rightY)) {
         graphics.drawLine(tipX - 1, tipY, rightX - 1, rightY);
         graphics.drawLine(tipX + 1, tipY, rightX + 1, rightY);
      } else {
         graphics.drawLine(tipX, tipY - 1, rightX, rightY - 1);
         graphics.drawLine(tipX, tipY + 1, rightX, rightY + 1);
      }
      graphics.setColor(arrowColor);
      graphics.drawLine(tipX, tipY, tailX, tailY);
      graphics.drawLine(tipX, tipY, leftX, leftY);
      graphics.drawLine(tipX, tipY, rightX, rightY);
      graphics.setColor(0);
      graphics.drawLine(tipX, tipY, tipX, tipY);
      // Deadline at the top of the last row, drawn twice for 2 px thickness across the board from
      // x 56 to 184.
      int deadLine = 16 * (BubbleBoard.rows - 1);
      graphics.setColor(6029312);
      graphics.drawLine(56, 24 + deadLine, 184, 24 + deadLine);
      graphics.setColor(6029312);
      graphics.drawLine(56, 24 + deadLine + 1, 184, 24 + deadLine + 1);
      graphics.drawImage(launcherBaseImage, 116, 216, 33);
      int bubbleX = playerBoard.launchX - 8 + 56;
      int bubbleY = playerBoard.launchY - 16 + 24;
      // Keeps the launched bubble within 56..184 horizontally.
      if (bubbleX >= 184) {
         bubbleX = 184;
      } else if (bubbleX <= 56) {
         bubbleX = 56;
      }
      // The current bubble is drawn only before it lands while playing, or on a fresh sequence
      // (shotPhase 0).
      if (!(playing && shotPhase < 3) && shotPhase != 0) {
         return;
      }
      graphics.drawImage(bubbleImages[playerBoard.currentColor - 1], bubbleX, bubbleY, 20);
   }

   /**
    * The bubble's y is taken as its bottom edge in board coordinates; the lost state draws tint 7.
    */
   private void paintComboBubble(Graphics graphics, int[] bubble) {
      int x = bubble[0] + 56;
      int color = bubble[7];
      Image image;
      if (shotPhase != -1) {
         image = bubbleImages[color - 1];
      } else {
         image = bubbleImages[7];
      }
      graphics.drawImage(image, x, bubble[1] + 24 - bubbleSize, 20);
   }

   private void addDroppedBubble(int column, int row) {
      int[] position = BubbleMath.cellPosition(column, row, playerBoard.cells, 16);
      // Falling bubbles drift toward the centre: x 0 gives x speed -(-64 >> 5) = 2, and x 128
      // gives -2. The y speed starts at -5.
      int[] bubble = {position[0], position[1], -(position[0] - 64 >> 5), -5, position[0] * 1000, position[1] * 1000, 0, playerBoard.cells[column + row * BubbleBoard.columns] & 0xf};
      droppedBubbles.addElement(bubble);
   }

   private void addRisingBubble(int column, int row) {
      int[] position = BubbleMath.cellPosition(column, row, playerBoard.cells, 16);
      // Rising bubbles drift toward the centre faster: x 0 gives 8 and x 128 gives -8, with a
      // starting y speed of -16.
      int[] bubble = {position[0], position[1], -(position[0] - 64 >> 3), -16, position[0] * 1000, position[1] * 1000, 0, playerBoard.cells[column + row * BubbleBoard.columns] & 0xf};
      risingBubbles.addElement(bubble);
   }

   /**
    * Takes the next ring slot, recolours it and places it offset by (64, 24) from board
    * coordinates. After 30 starts, the oldest slot is reused.
    */
   private void startPopAnimation(int x, int y, int color) {
      Sprite sprite = popSprites[popWriteIndex];
      sprite.setImage(popImages[color], 4);
      sprite.active = true;
      sprite.x = x + 64;
      sprite.y = y + 16 + 8;
      sprite.start();
      popWriteIndex++;
      if (popWriteIndex >= popSprites.length) {
         popWriteIndex = 0;
      }
      new StringBuffer().append("r: ").append(popReadIndex).append(" w: ").append(popWriteIndex).toString();
   }

   // cosine table lookup extended past both ends of the table
   private static int cosAt(int angle) {
      // Negative indices -1..-4 read entries 0..3. Indices past the end read from entry 4 on, so
      // index length + 2 reads entry 6.
      int[] extension = {-984, -970, -951, -927, 984, 970, 951, 927};
      if (angle < 0) {
         return extension[Math.abs(angle) - 1];
      }
      if (angle > BubbleBoard.cosTable.length - 1) {
         return extension[angle - BubbleBoard.cosTable.length + 4];
      }
      return BubbleBoard.cosTable[angle];
   }

   // sine table lookup extended past both ends of the table
   private static int sinAt(int angle) {
      int[] extension = {173, 241, 309, 374, 173, 241, 309, 374};
      if (angle < 0) {
         return extension[Math.abs(angle) - 1];
      }
      if (angle > BubbleBoard.sinTable.length - 1) {
         return extension[angle - BubbleBoard.sinTable.length + 4];
      }
      return BubbleBoard.sinTable[angle];
   }

   /**
    * Shows 3, 2 or 1 during the last three seconds before maxShootDelay forces a shot; 2500 ms
    * left shows 2. More than 3000 ms, or no time left, shows nothing.
    */
   private void paintCountdown(Graphics graphics) {
      long remaining;
      if ((remaining = maxShootDelay - (elapsedTime - lastShotTime)) > 4000L) {
         return;
      }
      int seconds;
      if (remaining <= 3000L && remaining > 2000L) {
         seconds = 3;
      } else if (remaining <= 2000L && remaining > 1000L) {
         seconds = 2;
      } else {
         if (remaining > 1000L || remaining <= 0L) {
            return;
         }
         seconds = 1;
      }
      drawText(graphics, fontImage, Integer.toString(seconds), 117, 120, 20);
   }

   /**
    * Draws the frame bars and the incoming combo count. Unless an overlay is open, it also draws
    * the clock, score, wins and player names.
    */
   private void paintHud(Graphics graphics) {
      graphics.drawImage(frameImages[0], 0, 0, 20);
      graphics.drawImage(frameImages[2], 0, 216, 20);
      if (gameMode != 2) {
         // Each full row's worth of queued combos shows as a large bubble at 16 px spacing, and
         // the rest as small ones. With 8 columns and 19 queued, that is 2 large and 3 small at x
         // 54, 44 and 34.
         if (playerBoard.comboQueue.size() >= BubbleBoard.columns) {
            int size = playerBoard.comboQueue.size();
            int fullRows = 0;
            for (; size >= BubbleBoard.columns; size -= BubbleBoard.columns) {
               graphics.drawImage(bubbleImages[6], 0 + fullRows * 16, 24 - bubbleSize, 20);
               fullRows++;
            }
            int x = (fullRows - 1) * 16 + 8;
            for (; size > 0; size--) {
               graphics.drawImage(smallBubbleImages[6], x + size * 10, 24 - bubbleSize, 20);
            }
         } else {
            int size = playerBoard.comboQueue.size();
            int n = 0;
            for (; size > 0; size--) {
               graphics.drawImage(smallBubbleImages[6], 0 + n * 10, 24 - bubbleSize, 20);
               n++;
            }
         }
      }
      if (!((Overlay) menuOverlay).visible && !((Overlay) dialogOverlay).visible) {
         drawText(graphics, fontImage, Strings.get(266), 183, 3, 20);
         String time = new StringBuffer().append(Integer.toString(minutesTens)).append(Integer.toString(minutesOnes)).append(":")
               .append(Integer.toString(secondsTens)).append(Integer.toString(secondsOnes)).toString();
         drawText(graphics, fontImage, time, 209, 3, 20);
         int shown;
         if (gameMode != 2) {
            // Scores are clamped to seven digits in place.
            if (score > 9999999) {
               score = 9999999;
            }
            shown = score;
         } else {
            if (puzzleScore > 9999999) {
               puzzleScore = 9999999;
            }
            shown = puzzleScore;
         }
         String scoreText;
         // Short scores start further right: "40" starts at x 109, and anything of three or more
         // digits at 103.
         int digits = (scoreText = Integer.toString(shown)).length() >= 3 ? 3 : 2;
         drawText(graphics, fontImage, scoreText, 120 - 6 * digits + 1, 3, 20);
         drawText(graphics, fontImage, Strings.get(267), 120 - Strings.get(267).length() * 6 - 18, 3, 20);
         int winsY = 216 + (frameImages[2].getHeight() >> 1);
         String playerWins = String.valueOf(gameStats.playerWins);
         String opponentWins = String.valueOf(gameStats.opponentWins);
         // Anchor 3 (VCENTER|HCENTER) centres the label between the two win counts.
         drawText(graphics, fontImage, Strings.get(269), 120, winsY, 3);
         drawText(graphics, fontImage, playerWins, 108, winsY, 3);
         drawText(graphics, fontImage, opponentWins, 132, winsY, 3);
         // Names sit beside the softkeys, aligned bottom-left and bottom-right (anchors 36 and
         // 40).
         int leftX = offsetX + softkeyWidth + 2;
         int rightX = offsetX + 240 - softkeyWidth - 2;
         int nameY = winsY + (GAME_FONT.getHeight() >> 1);
         TextRenderer.drawOutlinedString(graphics, playerName, leftX, nameY, 36, 0, 16776960);
         TextRenderer.drawOutlinedString(graphics, opponentName, rightX, nameY, 40, 0, 16776960);
      }
   }

   /**
    * Loading screen: title lines, a bar whose fill width is progress, and the publisher and
    * version text. The bar and its label are drawn 40 px higher than the view fractions alone
    * would place them.
    */
   private void paintLoading(Graphics graphics) {
      int top = GameCanvas.viewY;
      top -= 40;
      graphics.setColor(16777215);
      graphics.setFont(FontStore.TITLE_FONT);
      graphics.drawString(Strings.title, viewX + (viewWidth >> 1), GameCanvas.viewY + viewHeight / 6, 17);
      graphics.drawString(Strings.subtitle, viewX + (viewWidth >> 1), GameCanvas.viewY + viewHeight * 2 / 6 - viewHeight / 12, 17);
      graphics.setFont(FontStore.TEXT_FONT);
      graphics.drawString(Strings.loading, viewX + (viewWidth >> 1), top + viewHeight * 4 / 6, 17);
      graphics.fillRect(viewX, top + viewHeight * 5 / 6 - 1, viewWidth, 14);
      graphics.setColor(0);
      graphics.fillRect(viewX + 1, top + viewHeight * 5 / 6, viewWidth - 2, 12);
      graphics.setColor(16711680);
      graphics.fillRect(viewX + 1, top + viewHeight * 5 / 6, progress, 12);
      graphics.setColor(16777215);
      graphics.setFont(FontStore.TEXT_FONT);
      graphics.drawString(SpBe.publisherText, 120, 220, 65);
      graphics.drawString(SpBe.versionText, 120, 235, 65);
   }

   private void paintLogo(Graphics graphics) {
      graphics.setColor(16777215);
      graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
      // The logo is centred horizontally and vertically in the view.
      graphics.drawImage(logoImage, viewX + (viewWidth >> 1), (viewY + viewHeight - logoImage.getHeight()) / 2, 17);
   }

   private void paintPressKey(Graphics graphics) {
      paintSplash(graphics);
      if (viewHeight * 11 / 12 + TextRenderer.smallFont.getHeight() >= viewHeight) {
         TextRenderer.smallFont.getHeight();
      }
      int centerX = viewX + (viewWidth >> 1);
      // Two lines of text above the bottom line, spaced by the game font's height.
      int textY = 240 - 2 * TextRenderer.smallFont.getHeight() - 8;
      int height = GAME_FONT.getHeight();
      TextRenderer.drawOutlinedString(graphics, Strings.get(17), centerX, textY, 65, 0, 16777215);
      TextRenderer.drawOutlinedString(graphics, Strings.infoText, centerX, textY + height, 65, 153, 16777215);
      TextRenderer.drawOutlinedString(graphics, "Powered by Nokia's SNAP Mobile", centerX, 239, 33, 153, 16777215);
   }

   /**
    * Exit screen bar: a 14 px frame with a fill progress - 1 px wide.
    */
   private void paintExit(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 240);
      graphics.setColor(16777215);
      graphics.drawString(Strings.get(53), 120, 180 - fontHeight * 3 / 2, 17);
      graphics.fillRect(1, 179, 239, 14);
      graphics.setColor(0);
      graphics.fillRect(2, 180, 237, 12);
      graphics.setColor(16711680);
      graphics.fillRect(2, 180, progress - 1, 12);
   }

   /**
    * Intro pages scroll up 4 px per paint from y 240 and wait at 120 for delayCounter paints; 120
    * is reached exactly after 30 moves. introStep selects the page, and introPhase tells run which
    * music to play and keyPressed when the exit key works.
    */
   private void paintIntro(Graphics graphics) {
      paintSplash(graphics);
      graphics.setColor(16777088);
      if (introStep == 0) {
         if (introY > -40) {
            // scroll up, pausing once the text reaches the middle
            if (introY == 120) {
               // The pause length is whatever delayCounter holds on entry; the later pages set it
               // to 40.
               delayCounter--;
               if (delayCounter == 0) {
                  introY -= 4;
               }
            } else {
               introY -= 4;
            }
            TextRenderer.drawOutlinedString(graphics, Strings.get(47), 120, introY - 40, 33, 0, 16776960);
            graphics.drawImage(launcherImages[0], (240 - launcherImages[0].getWidth()) / 2, introY + 40, 36);
            return;
         }
         introY = 240;
         introStep = 1;
         delayCounter = 40;
         // The first time this page ends, introPhase moves to 1 and this paint draws nothing more.
         if (introPhase == 0) {
            introPhase = 1;
            return;
         }
      } else if (introStep == 1) {
         // The second page ends once it has scrolled up to y -8.
         if (introY <= -5) {
            introY = 240;
            introStep = 2;
            delayCounter = 40;
            return;
         }
         introPhase = 2;
         if (introY == 120) {
            delayCounter--;
            if (delayCounter == 0) {
               introY -= 4;
            }
         } else {
            introY -= 4;
         }
         TextRenderer.drawOutlinedString(graphics, Strings.get(48), 120, introY - (fontHeight / 2 + 2), 33, 0, 16776960);
         TextRenderer.drawOutlinedString(graphics, Strings.get(49), 120, introY + (fontHeight / 2 + 2), 33, 0, 16776960);
      } else if (introStep == 2) {
         if (introY <= -10) {
            introY = 240;
            introStep = 3;
            delayCounter = 40;
            return;
         }
         if (introY == 120) {
            delayCounter--;
            if (delayCounter == 0) {
               introY -= 4;
            }
         } else {
            introY -= 4;
         }
         TextRenderer.drawOutlinedString(graphics, Strings.get(50), 120, introY - (fontHeight + 2), 33, 0, 16776960);
         TextRenderer.drawOutlinedString(graphics, Strings.get(51), 120, introY, 33, 0, 16776960);
         TextRenderer.drawOutlinedString(graphics, Strings.get(52), 120, introY + (fontHeight + 2), 33, 0, 16776960);
      } else {
         if (introStep != 3) {
            return;
         }
         // The last page stops at mid-screen, shows the title panel and sets introPhase 3, which
         // enables the exit key.
         if (introY > 120) {
            introY -= 4;
         } else {
            introPhase = 3;
            textRenderer.setText(Strings.gameTitle, Strings.get(3));
            textRenderer.paint(graphics);
         }
         // A fixed notice line along the bottom, centred using its measured width.
         String copyright = "(C)NORTHWIND 1990, 2006";
         TextRenderer.drawOutlinedString(graphics, copyright, 120 - (TextRenderer.smallFont.stringWidth(copyright) >> 1), 239, 36, 153, 16777215);
      }
   }

   private static void paintSplash(Graphics graphics) {
      if (splashImage != null) {
         graphics.drawImage(splashImage, 0, 0, 20);
      }
   }

   private void paintSideWalls(Graphics graphics) {
      // Side walls at x 40 and 184 flank the 128 px board that starts at x 56.
      graphics.drawImage(frameImages[1], 40, 24, 20);
      graphics.drawImage(frameImages[1], 184, 24, 20);
   }

   /**
    * Synchronized with the key handlers and with shoot's phase change. Borders are painted once
    * per video-mode request. Drawing is then translated to the play area and clipped to 240x240,
    * so screen painters use 0..239 coordinates. Overlays go on top, with the dialog taking
    * precedence.
    */
   public final synchronized void paint(Graphics graphics) {
      System.currentTimeMillis();
      if (!SpBe.validJad) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         graphics.setColor(16777215);
         graphics.setFont(FontStore.TEXT_FONT);
         graphics.drawString("Invalid jad file", 120, 119, 33);
         graphics.drawString("Press any key...", 120, 121, 17);
         return;
      }
      try {
         graphics.setFont(GAME_FONT);
         // Mode 1 fills the whole screen once; paint then sets the mode to 255.
         if (videoMode == 1) {
            graphics.setColor(3355443);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            setVideoMode(255);
         } else if (videoMode == 2) {
            // Striped bands above and below the centred square, then to its left and right.
            if (offsetY > 0) {
               paintStripes(graphics, 0, 0, screenWidth, offsetY);
               paintStripes(graphics, 0, 240 + offsetY, screenWidth, screenHeight);
            }
            if (offsetX > 0) {
               paintStripes(graphics, 0, offsetY, offsetX, 240);
               paintStripes(graphics, offsetX + 240, offsetY, offsetX, 240);
            }
            setVideoMode(255);
         }
         graphics.translate(offsetX, offsetY);
         graphics.setClip(0, 0, 240, 240);
         if (screenState == 0) {
            paintLoading(graphics);
         } else if (screenState == 1) {
            paintLogo(graphics);
         } else if (screenState == 2) {
            paintPressKey(graphics);
         } else if (screenState == 9) {
            paintGame(graphics);
         } else if (screenState == 10) {
            paintIntro(graphics);
         } else if (screenState == 11) {
            paintGame(graphics);
         } else if (screenState != 12) {
            // Screen 12 draws no base layer of its own, only overlays.
            if (screenState == 13) {
               paintExit(graphics);
            } else if (screenState == 3) {
               paintSplash(graphics);
            }
         }
         if (((Overlay) dialogOverlay).visible) {
            dialogOverlay.paint(graphics);
         } else if (((Overlay) menuOverlay).visible) {
            menuOverlay.paint(graphics);
         }
         graphics.translate(-offsetX, -offsetY);
         return;
      } catch (Exception e) {
         new StringBuffer().append("Q: ").append(e).toString();
         e.printStackTrace();
         graphics.translate(-offsetX, -offsetY);
         return;
      }
   }

   private static void setVideoMode(int mode) {
      GameCanvas.videoMode = mode;
   }

   /**
    * Overlays take keys first. On the press-key screen a select key opens the menu. In a match, -7
    * pauses, KEY_NUM2 (50) or -1 centres the aim, select keys fire when shotPhase is 1, and side
    * keys start rotation.
    */
   public final synchronized void keyPressed(int keyCode) {
      if (!SpBe.validJad) {
         midlet.exit();
         thread = null;
         return;
      }
      if (((Overlay) dialogOverlay).visible) {
         dialogOverlay.process(keyCode);
         return;
      }
      if (((Overlay) menuOverlay).visible) {
         menuOverlay.process(keyCode);
         return;
      }
      int key = keyCode;
      try {
         getGameAction(key);
      } catch (Exception e) {}
      if (screenState == 2) {
         if (key == -6 || key == -5 || key == 53) {
            // The splash is tinted and kept as the menu backdrop, which paintSplash draws on
            // screen 3.
            splashImage = Media.tintImage(splashImage, 9079434);
            System.gc();
            screenState = 3;
            setSoundEnabled(true);
            ignoreHideNotify = false;
            openMainMenu();
            return;
         }
      } else if (screenState == 9) {
         if (key == -7) {
            if (gameState == 2) {
               // Saves the elapsed play time so resuming can rebase gameStartTime.
               pausedElapsed = System.currentTimeMillis() - gameStartTime;
            } else if (soundLevel > 0) {
               stopSound();
            }
            pauseGame();
            return;
         }
         if (key != 50 && key != -1) {
            if (key != -6 && key != -5 && key != 53) {
               if ((key == -3 || key == -4 || key == 52 || key == 54) && gameState == 2 && playing && !rotating) {
                  heldKey = key;
                  rotating = true;
                  return;
               }
            } else if (gameState == 2 && playing && shotPhase == 1) {
               System.gc();
               rotating = false;
               shoot();
               return;
            }
         } else if (gameState == 2 && playing) {
            aimAngle = 21;
            resetAim = true;
            return;
         }
      } else {
         if (screenState == 11) {
            return;
         }
         if (screenState == 12) {
            return;
         }
         // Once the intro's title panel is up, -7 returns to the press-key screen with a fresh
         // shot state.
         if (screenState == 10 && introPhase == 3 && key == -7) {
            if (soundLevel == 0) {
               stopSound();
               playSound(0);
            }
            screenState = 2;
            gameState = 0;
            new StringBuffer().append("gameStatus ").append(shotPhase).append("->0").toString();
            shotPhase = 0;
         }
      }
   }

   /**
    * Releasing any turning key stops rotation during play.
    */
   public final synchronized void keyReleased(int keyCode) {
      int key = keyCode;
      try {
         getGameAction(key);
      } catch (Exception e) {}
      if ((key == -3 || key == -4 || key == 52 || key == 54) && screenState == 9 && gameState == 2) {
         rotating = false;
      }
   }

   /**
    * A repeated turning key starts rotation if it is not already running.
    */
   public final synchronized void keyRepeated(int keyCode) {
      int key = keyCode;
      try {
         getGameAction(key);
      } catch (Exception e) {}
      if ((key == -3 || key == -4 || key == 52 || key == 54) && screenState == 9 && gameState == 2 && playing && !rotating) {
         heldKey = key;
         rotating = true;
      }
   }

   /**
    * On losing the display, it requests a border repaint and mutes sound. A live match is paused,
    * and an ended one moves to screen 12. The press-key screen opens the menu, and other screens
    * suspend open overlays. Progress is then saved. Loading, logo and pause screens are left as
    * they are.
    */
   public final void hideNotify() {
      if (ignoreHideNotify) {
         return;
      }
      setVideoMode(screenState != 0 && screenState != 1 && screenState != 13 && screenState != 10 ? 2 : 1);
      setSoundEnabled(false);
      if (soundLevel > 0) {
         stopSound();
      }
      if (screenState != 9 && screenState != 12) {
         if (screenState != 11 && (screenState != 0 && screenState != 1)) {
            if (screenState == 2) {
               screenState = 3;
               GameCanvas.menuOverlay.suspend();
               GameCanvas.menuOverlay.activate();
            } else {
               if (((Overlay) GameCanvas.menuOverlay).visible) {
                  GameCanvas.menuOverlay.suspend();
               } else if (((Overlay) dialogOverlay).visible && dialogOverlay.currentScreen != 20 && dialogOverlay.currentScreen != 43) {
                  // Dialog screens 20 and 43 are not suspended.
                  dialogOverlay.suspend();
               }
               saveRecordStore();
            }
         }
      } else {
         rotating = false;
         if (gameState != -1 && gameState != 3 && gameState != 4) {
            if (gameState == 2) {
               pausedElapsed = System.currentTimeMillis() - gameStartTime;
            }
            pauseGame();
         } else {
            screenState = 12;
         }
         saveRecordStore();
      }
      // Leaving the screen drops the thread, except while loading; showNotify starts a new one.
      if (screenState != 0 && screenState != 1) {
         thread = null;
      }
   }

   /**
    * Restarts the loop thread that hideNotify dropped and requests borders; a paused screen (11)
    * stays muted.
    */
   public final void showNotify() {
      if (thread == null || !thread.isAlive()) {
         thread = new Thread(this);
         thread.setPriority(5);
         thread.start();
      }
      setVideoMode(screenState != 0 && screenState != 1 && screenState != 13 && screenState != 10 ? 2 : 1);
      if (screenState == 11) {
         setSoundEnabled(false);
      }
   }

   /**
    * Starts a CPU match. The opponent becomes currentRound (opponent * 10), and its difficulty
    * picks both the shots-per-penalty from shotLimits and BubbleMath's settings. gameMode and
    * round are set before resetGame, which reads them, and names are set after.
    */
   public final void startMatch(byte opponent, byte mode, byte penalty) {
      GameCanvas.penaltyMode = penalty;
      this.pendingMode = mode;
      currentRound = opponent * 10;
      byte difficulty = gameStats.difficultyFor(opponent);
      ommisionSpeed = shotLimits[difficulty];
      new StringBuffer().append("opponent: ").append(opponent).toString();
      new StringBuffer().append("difficulty: ").append(difficulty).toString();
      for (int n = 0; n < shotLimits.length; n++) {
         new StringBuffer().append(n).append(": ").append(n).append(" ommisionSpeeds: ").append(shotLimits[n])
               .toString();
      }
      BubbleMath.setDifficulty(difficulty);
      new StringBuffer().append("START MATCH AGAINST DIFFICULTY: ").append(difficulty).toString();
      setVideoMode(2);
      if (soundLevel > 0) {
         stopSound();
      }
      gameMode = this.pendingMode;
      round = currentRound;
      score = 0;
      puzzleScore = 0;
      resetGame();
      screenState = 9;
      updateNames();
      new StringBuffer().append("AI_MAX_DELAY         : ").append(BubbleMath.aiMaxDelay).toString();
      new StringBuffer().append("ommisionSpeed        : ").append(ommisionSpeed).toString();
      new StringBuffer().append("OMMISION_MULTIPLAYER : ").append(ommisionMultiplier).toString();
      new StringBuffer().append("MAX_SHOOT_DELAY      : ").append(maxShootDelay).toString();
   }

   public final void startDefaultOnlineGame() {
      startOnlineGame(shotLimit6, (byte) 1);
   }

   /**
    * speed becomes the penalty interval and mode the penaltyMode. opponentCells is replaced after
    * resetGame with an empty array for the remote board, and the player's starting board is sent
    * right away.
    */
   public final void startOnlineGame(byte speed, byte mode) {
      new StringBuffer().append("== NewOnlineGame, speed: ").append(speed).append(" mode: ").append(mode).toString();
      GameCanvas.ommisionSpeed = speed;
      GameCanvas.penaltyMode = mode;
      gameMode = 3;
      dialogOverlay.hide();
      setVideoMode(2);
      if (soundLevel > 0) {
         stopSound();
      }
      round = currentRound;
      score = 0;
      puzzleScore = 0;
      resetGame();
      opponentCells = new int[BubbleBoard.cellCount];
      screenState = 9;
      sendBoardUpdate(playerBoard.cells);
      updateNames();
   }

   /**
    * Names longer than 9 characters are cut to 9 plus "..", so "abcdefghijkl" becomes
    * "abcdefghi..".
    */
   private void updateNames() {
      if (gameMode == 3) {
         playerName = OnlinePlayer.local.name;
      } else {
         playerName = "Player";
      }
      if (gameMode == 3) {
         opponentName = gameStats.onlineOpponent.name;
      } else {
         opponentName = gameStats.opponentName();
      }
      if (playerName.length() > 9) {
         playerName = new StringBuffer().append(playerName.substring(0, 9)).append("..").toString();
      }
      if (opponentName.length() > 9) {
         opponentName = new StringBuffer().append(opponentName.substring(0, 9)).append("..").toString();
      }
   }

   /**
    * Message 6: the tag followed by all cellCount cells.
    */
   private static void sendBoardUpdate(int[] cells) {
      int[] message = new int[BubbleBoard.cellCount + 1];
      message[0] = 6;
      System.arraycopy(cells, 0, message, 1, BubbleBoard.cellCount);
      SpBe.connection.send(message, true);
   }

   /**
    * Message 7: the tag, popped - 2, and the dropped count.
    */
   private static void sendAttack(int burst, int dropped) {
      int[] message = new int[3];
      message[0] = 7;
      message[1] = burst;
      message[2] = dropped;
      SpBe.connection.send(message, false);
   }

   /**
    * Message 3 with a reason; pending messages are discarded first.
    */
   private static void sendQuit(int reason) {
      SpBe.connection.clearQueue();
      int[] message = new int[2];
      message[0] = 3;
      message[1] = reason;
      SpBe.connection.send(message, false);
   }

   /**
    * Resets the shot count, then acts by mode: it pushes the board down, queues and activates a
    * full row of combo bubbles, or pushes down and lowers the ceiling by ceilingStep. Updating
    * lastPenaltyTime restarts the timer for penaltyMode 3.
    */
   private final void applyPenalty(BubbleBoard board, byte mode) {
      board.shotCount = 0;
      if (mode == 1) {
         board.pushDown(board.pushAmount, false);
      } else if (mode == 2) {
         board.addCombos(BubbleBoard.columns);
         activateCombos(board, BubbleBoard.columns);
      } else if (mode == 3) {
         board.pushDown(board.pushAmount, true);
         board.ceilingOffset += board.ceilingStep;
      }
      lastPenaltyTime = elapsedTime;
   }

   /**
    * Counts the leading -1 cells of the remote board: 16 of them with 8 columns give (2 - 1) * 10
    * = 10 px. None gives -10, which is not drawn.
    */
   public static void updateOpponentCeiling() {
      if (penaltyMode == 3) {
         int n;
         for (n = 0; n < opponentCells.length && opponentCells[n] == -1; n++) {}
         opponentCeilingY = (n / BubbleBoard.columns - 1) * 10;
      }
   }

   /**
    * Activates queued combos: all pending ones when at most a row's worth (columns) is waiting,
    * otherwise limit of them. With 8 columns and limit 7, 5 pending activates 5 and 12 pending
    * activates 7.
    */
   private static void activateCombos(BubbleBoard board, int limit) {
      if (board.comboQueue.size() - board.activeCombos > 0) {
         int pending = board.comboQueue.size() - board.activeCombos;
         int added = pending > BubbleBoard.columns ? limit : pending;
         board.activeCombos += added;
         new StringBuffer().append("Player ").append(board.getClass().toString()).append(" combos added : ").append(added)
               .toString();
      }
   }

   /**
    * Fires only when canShoot is set, and the phase change is synchronized with paint and key
    * handling. It copies the aim to the board, counts the shot toward penalties, uses up a shot in
    * mode 0 and restarts the auto-fire timer.
    */
   private final void shoot() {
      if (!canShoot) {
         return;
      }
      synchronized (this) {
         shotPhase = 2;
      }
      playerBoard.angle = aimAngle;
      playerBoard.shotCount++;
      canShoot = false;
      if (gameMode == 0) {
         playerBoard.shotsLeft--;
      }
      lastShotTime = elapsedTime;
   }

   /**
    * Restarts the match in the same mode and round, with scores zeroed.
    */
   private void restartGame() {
      setVideoMode(2);
      if (soundLevel > 0) {
         stopSound();
      }
      score = 0;
      puzzleScore = 0;
      resetGame();
      screenState = 9;
   }

   /**
    * Returns to a paused match and forces a repaint; in modes other than 0 the background is
    * recomputed from round.
    */
   private void resumeGame() {
      if (screenState == 9) {
         if (gameState != 2 && soundLevel > 0) {
            stopSound();
         }
         refreshNeeded = true;
         playing = true;
         if (gameMode != 0) {
            backgroundIndex = round / 10;
         }
      }
      setVideoMode(2);
   }

   /**
    * Records the result and enters the ending; gameOver runs from the loop 2 s later.
    */
   private void endGame(boolean won) {
      GameCanvas.playerWon = won;
      gameOverPending = true;
      gameOverRequestTime = System.currentTimeMillis();
      gameState = 3;
   }

   /**
    * Settles the result by mode. Online results are reported through gameStats.onlineGameOver. A
    * lost mode 2 game, or a CPU match for which finishMatch returns -1, goes to the losing
    * sequence. Other outcomes stay in or go to gameState 3. Then the time bonus is applied and
    * play stops.
    */
   private void gameOver(boolean won) {
      new StringBuffer().append("================= Game Over invoked, player won: ").append(won).append("   gState: ")
            .append(gameState).toString();
      if (gameMode != 0 && gameMode != 1) {
         if (gameMode == 3) {
            // gameState is 666 only during the onlineGameOver call.
            gameState = 666;
            gameStats.onlineGameOver();
            gameState = 3;
         } else if (!won) {
            gameState = -1;
            shotPhase = -1;
         } else {
            gameState = 3;
         }
      } else {
         byte result;
         if ((result = gameStats.finishMatch(won, score, (int) (elapsedTime / 1000L))) != 0 && gameState != 1) {
            if (result == -1) {
               gameState = -1;
               shotPhase = -1;
            }
         } else {
            gameState = 3;
         }
      }
      computeTimeBonus();
      if (soundLevel > 0) {
         stopSound();
      }
      playing = false;
      new StringBuffer().append(Integer.toString(minutesTens)).append(Integer.toString(minutesOnes)).append(":")
            .append(Integer.toString(secondsTens)).append(Integer.toString(secondsOnes)).toString();
   }

   /**
    * Loads settings and statistics from record 1 of the "spbd" store. The layout is int round, int
    * highestRound, byte soundLevel, two UTF login strings, two login flags, int progress, int
    * language and int setting. Then come two longs and six ints for each of slots 0 and 1. A new
    * store gets a default record that is written and read back, so the defaults come from that
    * single write.
    */
   private void loadRecordStore() {
      GameStats stats = GameCanvas.gameStats;
      try {
         rs = RecordStore.openRecordStore("spbd", true);
         if (rs.getNumRecords() == 0) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            try {
               output.writeInt(0);
               output.writeInt(startStage);
               output.writeByte(1);
               output.writeUTF("");
               output.writeUTF("");
               output.writeBoolean(false);
               output.writeBoolean(false);
               output.writeInt(0);
               output.writeInt(0);
               output.writeInt(0);
               for (int n = 0; n <= 1; n++) {
                  output.writeLong(0L);
                  output.writeLong(0L);
                  output.writeInt(0);
                  // The two best-time fields default to 30000.
                  output.writeInt(30000);
                  output.writeInt(0);
                  output.writeInt(0);
                  output.writeInt(30000);
                  output.writeInt(0);
               }
            } catch (IOException e) {}
            byte[] data = bytes.toByteArray();
            rs.addRecord(data, 0, data.length);
            if (data != null) {
               ByteArrayInputStream source = new ByteArrayInputStream(data);
               DataInputStream input = new DataInputStream(source);
               round = input.readInt();
               highestRound = input.readInt();
               soundLevel = input.readByte();
               savedUserName = input.readUTF();
               savedPassword = input.readUTF();
               rememberLogin = input.readBoolean();
               autoLogin = input.readBoolean();
               savedProgress = input.readInt();
               Strings.language = input.readInt();
               savedSetting = input.readInt();
               for (int n = 0; n <= 1; n++) {
                  stats.totalTimes[n] = input.readLong();
                  stats.bestTimes[n] = input.readLong();
                  stats.wins[n] = input.readInt();
                  stats.bestWinTimes[n] = input.readInt();
                  stats.losses[n] = input.readInt();
                  stats.highScores[n] = input.readInt();
                  stats.bestClearTimes[n] = input.readInt();
                  stats.clears[n] = input.readInt();
               }
            }
         } else {
            byte[] record;
            // RMS gives the first added record the ID 1.
            if ((record = rs.getRecord(1)) != null) {
               ByteArrayInputStream source = new ByteArrayInputStream(record);
               DataInputStream input = new DataInputStream(source);
               round = input.readInt();
               highestRound = input.readInt();
               soundLevel = input.readByte();
               savedUserName = input.readUTF();
               savedPassword = input.readUTF();
               rememberLogin = input.readBoolean();
               autoLogin = input.readBoolean();
               savedProgress = input.readInt();
               Strings.language = input.readInt();
               savedSetting = input.readInt();
               for (int n = 0; n <= 1; n++) {
                  stats.totalTimes[n] = input.readLong();
                  stats.bestTimes[n] = input.readLong();
                  stats.wins[n] = input.readInt();
                  stats.bestWinTimes[n] = input.readInt();
                  stats.losses[n] = input.readInt();
                  stats.highScores[n] = input.readInt();
                  stats.bestClearTimes[n] = input.readInt();
                  stats.clears[n] = input.readInt();
               }
            } else {
               // A record 1 that reads as null gets in-memory defaults only.
               round = 0;
               highestRound = startStage;
               soundLevel = 1;
               savedUserName = "";
               savedPassword = "";
               rememberLogin = false;
               autoLogin = false;
               savedProgress = 0;
               Strings.language = 0;
               savedSetting = 0;
               for (int n = 0; n <= 1; n++) {
                  stats.totalTimes[n] = 0L;
                  stats.bestTimes[n] = 0L;
                  stats.wins[n] = 0;
                  stats.bestWinTimes[n] = 30000;
                  stats.losses[n] = 0;
                  stats.highScores[n] = 0;
                  stats.bestClearTimes[n] = 30000;
                  stats.clears[n] = 0;
               }
            }
         }
         rs.closeRecordStore();
      } catch (Exception e) {
         // A failure keeps whatever fields were read so far and closes the store.
         new StringBuffer().append("RMS: ").append(e).toString();
         try {
            rs.closeRecordStore();
         } catch (Exception e2) {
         }
      }
   }

   /**
    * Writes the same layout as loadRecordStore into record 1, which loadRecordStore creates. Login
    * details are kept only while the dialog reports a login, and both rounds are capped at 49
    * first.
    */
   private void saveRecordStore() {
      new StringBuffer().append("hRound: ").append(highestRound).toString();
      String userName;
      if (!dialogOverlay.isLoggedIn()) {
         savedPassword = "";
         userName = "";
      } else {
         savedPassword = dialogOverlay.getPassword();
         userName = dialogOverlay.getUserName();
      }
      savedUserName = userName;
      if (round > 49) {
         round = 49;
      }
      if (highestRound > 49) {
         highestRound = 49;
      }
      GameStats stats = GameCanvas.gameStats;
      savedProgress = stats.getProgress();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);
      try {
         output.writeInt(round);
         output.writeInt(highestRound);
         output.writeByte(soundLevel);
         output.writeUTF(savedUserName);
         output.writeUTF(savedPassword);
         output.writeBoolean(rememberLogin);
         output.writeBoolean(autoLogin);
         output.writeInt(savedProgress);
         output.writeInt(Strings.language);
         output.writeInt(GameStats.currentSetting());
         for (int n = 0; n <= 1; n++) {
            output.writeLong(stats.totalTimes[n]);
            output.writeLong(stats.bestTimes[n]);
            output.writeInt(stats.wins[n]);
            output.writeInt(stats.bestWinTimes[n]);
            output.writeInt(stats.losses[n]);
            output.writeInt(stats.highScores[n]);
            output.writeInt(stats.bestClearTimes[n]);
            output.writeInt(stats.clears[n]);
         }
      } catch (IOException e) {
         System.out.println("PzBbRms : 3");
      }
      byte[] data = bytes.toByteArray();
      try {
         rs = RecordStore.openRecordStore("spbd", true);
         rs.setRecord(1, data, 0, data.length);
         rs.closeRecordStore();
      } catch (RecordStoreException e) {
         return;
      }
   }

   // maps characters to their index in the bitmap font strip
   private static int[] textToGlyphs(String text) {
      int length = text.length();
      char[] chars = text.toCharArray();
      int[] glyphs = new int[length];
      for (int n = 0; n < length; n++) {
         char c = chars[n];
         // Letters map to 0..25 and digits to 79..88 ('0' is 48, plus 31). ':' maps to 56, '!' to
         // 62, and everything else, including lowercase and spaces, to 32. So "12:3" becomes 80,
         // 81, 56, 82.
         if (c >= 'A' && c <= 'Z') {
            glyphs[n] = c - 65;
         } else if (c >= '0' && c <= '9') {
            glyphs[n] = c + 31;
         } else if (c == ':') {
            glyphs[n] = 56;
         } else if (c == '!') {
            glyphs[n] = 62;
         } else {
            glyphs[n] = 32;
         }
      }
      return glyphs;
   }

   private void drawText(Graphics graphics, Image font, String text, int x, int y, int anchor) {
      // Gap 3 is the advance used for negative glyph indices.
      drawTextSpaced(graphics, font, text, x, y, anchor, 3);
   }

   private void drawTextSpaced(Graphics graphics, Image font, String text, int x, int y, int anchor, int gap) {
      drawGlyphs(graphics, font, textToGlyphs(text), x, y, anchor, gap);
   }

   /**
    * Each glyph is a 6x18 cell of the font strip. The clip is narrowed to one cell and the whole
    * strip is drawn shifted left by index * 6, so only that glyph shows. The caller's clip is
    * restored afterwards.
    */
   private static void drawGlyphs(Graphics graphics, Image font, int[] glyphs, int x, int y, int anchor, int gap) {
      int cursor = x;
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int top = y;
      // The clip's top follows the vertical anchor: 9 px up for VCENTER, 18 px for BOTTOM.
      if ((anchor & Graphics.VCENTER) != 0) {
         top -= 9;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         top -= 18;
      }
      if ((anchor & Graphics.LEFT) != 0) {
         for (int n = 0; n < glyphs.length; n++) {
            if (glyphs[n] >= 0) {
               graphics.setClip(cursor, top, 6, 18);
               graphics.drawImage(font, cursor - glyphs[n] * 6, y, anchor);
               cursor += 6;
            } else {
               cursor += gap;
            }
         }
      } else if ((anchor & Graphics.HCENTER) != 0) {
         // HCENTER measures the width first and draws left-anchored from x - width / 2, so five
         // glyphs start 15 px left of x.
         int width = 0;
         int leftAnchor = anchor & ~Graphics.HCENTER | Graphics.LEFT;
         for (int n = 0; n < glyphs.length; n++) {
            if (glyphs[n] >= 0) {
               width += 6;
            } else {
               width += gap;
            }
         }
         int left = cursor - (width >> 1);
         for (int n = 0; n < glyphs.length; n++) {
            if (glyphs[n] >= 0) {
               graphics.setClip(left, top, 6, 18);
               graphics.drawImage(font, left - glyphs[n] * 6, y, leftAnchor);
               left += 6;
            } else {
               left += gap;
            }
         }
      } else {
         // Other anchors draw from the last glyph backwards, moving 6 px left each time.
         for (int n = glyphs.length - 1; n >= 0; n--) {
            if (glyphs[n] >= 0) {
               graphics.setClip(cursor, top, 6, 18);
               graphics.drawImage(font, cursor - glyphs[n] * 6, y, anchor);
               cursor -= 6;
            } else {
               cursor -= gap;
            }
         }
      }
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public final void onTextChanged(TextRenderer view) {}

   public final void onEvent(int eventCode, Object[] eventData) {
      new StringBuffer().append("EVENT: ").append(eventCode).toString();
   }

   // recolours a paletted image by rewriting its palette entries
   private static Image createTintedImage(byte[] data, int hue, int saturation) {
      // Copies the bytes so one source image can feed all eight tints. Each palette entry's first
      // byte is the input level for Media.tintColor.
      byte[] copy = new byte[data.length];
      System.arraycopy(data, 0, copy, 0, data.length);
      byte[] palette = Media.extractPalette(copy);
      for (int n = 0; n < palette.length; n += 3) {
         byte[] rgb = Media.tintColor(hue, saturation, palette[n] & 0xff);
         palette[n] = rgb[0];
         palette[n + 1] = rgb[1];
         palette[n + 2] = rgb[2];
      }
      return Media.createPalettedImage(copy, palette);
   }

   /**
    * Fills the area with 2 px bands alternating between two colours, starting with darkColor.
    * Drawing is clipped to the area, and the caller's clip is restored.
    */
   private static void paintStripes(Graphics graphics, int x, int y, int width, int height) {
      int lightColor = 13275731;
      int darkColor = 9196861;
      int toggle = 1;
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setClip(x, y, width, height);
      for (int rowY = y; rowY <= y + height; rowY += 2) {
         graphics.setColor(toggle == 1 ? darkColor : lightColor);
         graphics.fillRect(x, rowY, width, 2);
         toggle = toggle == 0 ? 1 : 0;
      }
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Resumes from the pause menu: re-enables sound and unfreezes the character. In play, it
    * rebases gameStartTime so the clock continues from pausedElapsed; paused at 30 s, it resumes
    * at 30 s. resumeTarget 1 goes to the intro instead.
    */
   public final void startGameOverFlow() {
      setSoundEnabled(true);
      characterSprites[gameStats.character].paused = false;
      if (gameState == 2 && System.currentTimeMillis() > pausedElapsed) {
         gameStartTime = System.currentTimeMillis() - pausedElapsed;
      }
      if (resumeTarget != 1) {
         screenState = 9;
         resumeGame();
         return;
      }
      screenState = 10;
      if (soundLevel > 0) {
         stopSound();
      }
   }

   /**
    * Leaves the paused match for the menu. Online, it first sends the quit message with reason 0
    * and opens the dialog's quit screen.
    */
   public final void resumeFromPause() {
      setSoundEnabled(true);
      if (gameMode != 3) {
         if (soundLevel > 0) {
            stopSound();
         }
         menuOverlay.reset();
         screenState = 3;
         return;
      }
      sendQuit(0);
      screenState = 3;
      dialogOverlay.process(dialogOverlay.quitCommand);
      dialogOverlay.activate();
   }

   /**
    * Restarts the match against the CPU; online, the dialog handles the restart command.
    */
   public final void confirmPause() {
      if (gameMode != 3) {
         playing = true;
         if (soundLevel > 0) {
            stopSound();
         }
         restartGame();
         return;
      }
      dialogOverlay.process(dialogOverlay.restartCommand);
      screenState = 3;
      dialogOverlay.activate();
   }

   /**
    * Starts the exit sequence, which run handles as screenState 13.
    */
   public final void startCountdown() {
      progress = 0;
      screenState = 13;
      setVideoMode(1);
   }

   /**
    * Plays the given animation of the current character for the given number of loops.
    */
   public final void animateCharacter(int animation, int loops) {
      characterSprites[gameStats.character].setAnimation(GameStats.getAnimation(gameStats.character, animation), loops);
   }

   /**
    * Online, a pause only opens the dialog menu and play keeps running. Otherwise the match moves
    * to screen 11, sound is muted and the character is frozen.
    */
   private void pauseGame() {
      if (gameMode == 3) {
         dialogOverlay.openPauseMenu();
         return;
      }
      screenState = 11;
      setSoundEnabled(false);
      new StringBuffer().append("soundFlg: ").append(soundLevel).toString();
      if (soundLevel > 0) {
         stopSound();
      }
      menuOverlay.showPauseMenu();
      characterSprites[gameStats.character].paused = true;
   }
}
