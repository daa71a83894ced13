import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

// Game canvas: menu and state stepping, score display, music playback, drawing helpers
// for frames, icons, dialogs and boxes, and the save routine.
public final class GameScreen extends GameCanvas implements Runnable {
    // arrays
    private static long[] frameTimes;
    private static int[] rowLengths;
    private static int[] columnOffsets;
    private static int[] chanVolumeTable;
    private static int[] chanPitchTable;
    private static int[] chanEnvelopeTable;
    private static int[] chanVibratoTable;
    private static boolean[] flagLoaded;
    private static boolean[] itemLocked;
    private static boolean[] activeFlags;
    private static int[] chanPosTable;
    private static int[] hitPoints;
    private static int[] rowWidths;
    private static int[] fontIds = new int[1];
    private static byte[] dataBlob;
    private static int[] glyphChars;
    private static short[] glyphOffsets = new short[97];
    private static int headerPadding;
    private static int bottomMargin;
    private static int scoreColor;
    private static int lineHeight3;
    private static int scaleX = 32768;
    private static int scaleY = 32768;
    private static int frameCounter2;
    private static int elapsedFrames;
    private static String statusText;
    private static boolean openingUrl = false;
    // sprite sheet
    private static Image spriteSheet = null;
    private static int cellWidth;
    private static int cellHeight;
    private static Image backgroundImage = null;
    // enemy
    private static Image enemySheet = null;
    private static int enemyFrameWidth;
    private static int enemyFrameHeight;
    // boss
    private static Image bossSheet = null;
    private static int bossFrameWidth;
    private static int bossFrameHeight;
    // banner
    private static Image bannerSheet = null;
    private static int bannerHalfW;
    private static int bannerH;
    // game images
    private static Image groundImage;
    private static Image centerIcon;
    private static Image barImageA;
    private static Image badgeIcon;
    private static Image cornerIcon;
    private static Image arrowImage;
    private static Image frameImage;
    private static int frameTick;
    private static int level;
    private static int bestWave;
    private static int bestScore;
    private static int score;
    private static int bestScore2;
    private static int coins;
    private static boolean gameOver;
    private static boolean cheatArmed;
    private static int cameraX;
    private static int cameraY;
    private static boolean levelLoaded = false;
    private static boolean paintReady = false;
    private static long frameStartTime;
    private static int frameIndex;
    private static boolean dirtyFlag;
    // game variables
    private static int elapsedTicks;
    // active game variables
    private static boolean layoutDirty = false;
    private static int pendingState = -1;
    // overlay image
    private static Image pendingOverlay;
    private static int[] musicId = {-2147479296};
    private static int currentMusic = -1;
    private static int fillCount;
    private static int eventTick;
    private static int lastIndex;
    private static Image arrowImage2;
    private static int[] layoutTable;
    private static int defaultItem;
    private static int[] confirmLayout;
    private static char[] confirmText;
    private static long lastKeyTime;
    private static Image coinImage;
    private static char[] footerText = null;
    private static char[] footerRightText = null;
    private static int menuIndex;
    private static boolean hasPanelBorder;
    /** Current menu/dialog title. */
    private static String menuTitle;
    private static boolean compactLayout = false;
    private static boolean showingScore = false;
    private static int savedLevel;
    private static int itemHeight;
    private static int iconHeight;
    private static int lineHeight;
    private static int footerHeight;
    private static int centerY;
    private static int itemWidth;
    private static int paddingX;
    private static int extraSpacing;
    private static boolean dirtyFlag2 = false;
    private static int rowSelect = -1;
    private static boolean dirty = false;
    private static Image background;
    private static int imageWidth;
    private static int bannerHeight;
    private static int backgroundColor;
    // manifest keys
    private static String[] manifestKeys = {"MIDlet-Version", "VOLUME", "GET_MORE_GAMES_URL"};
    private static int[] colorPalette = {-1, -7829249};
    private static int[] numberLayout;
    private static int[] chunkOffsets;
    private static DataInputStream dataStream;
    private static int dataPosition = -1;
    private static String dataName;
    private static int contextFlag = -1;
    private static char[] menuText;
    private static char[][] itemTexts;
    private static short[] entryType;
    private static boolean[] entryPersistent;
    private static byte[] entryFlags;
    private static short[] entryX;
    private static int[] entryY;
    private static int[] entryLength;
    private static int menuFirst;
    private static int menuCursor;
    private static int maxVisibleItems;
    private static int visibleCount;
    private static int pageSize;
    private static int firstVisibleIndex;
    private static int layoutMode;
    private static boolean actionFired = false;
    private static int menuResult = -1;
    private static boolean actionHandled = false;
    private static int selectedIndex;
    private static int noEvent = -999;
    private static int savedHandle;
    private static boolean outputOpen;
    private static ByteArrayOutputStream recordBuffer;
    private static RecordStore recordStore;
    private static boolean gameStarted = false;
    private static int volumeLevel;
    private static Player musicPlayer;
    private static char[][] textTable;
    private static StringBuffer textBuffer = new StringBuffer();
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int scrollOffset = 0;
    // PRNG array
    private static Random[] randoms = {new Random()};
    private static int[] growthRates = {750, 500, 250};
    private static int layoutBase = 3 * growthRates[1];
    private static int layoutStep = growthRates[1];
    private static char[] hyphen = {'-'};
    // font data
    private static Image[] fontSheets;
    private static String[] fontCharSets;
    private static int[][] glyphAdvances;
    private static int[][] glyphCodes;
    private static short[] fontSpacing;
    private static short[] bossHealth;
    private static boolean[] fontNoFixedWidth;
    private static boolean[] fontHasColor;
    private static int[][][] glyphColorRects;
    private static int[] colorBuffer;
    private static int[] fontTracking;
    private static int[] layoutWindow = {0, 0};
    private static byte[][] levelScripts = {{-8, 27, -5}, {-8, 24, -5}, {-8, 29, -5}, {-8, 26, -5}, {-8, 28, -5}, {-8, 25, -5},
            {37, -5}, {2, -1}, {-8, 36, -5}, {39, -5}, {16, 17, -1}, {-3, -1}, {3, 4, 5, -1}, {-2, 3, 6, 7, 8, -1},
            {15, -1}, {-2, 2, 9, 10, 11, 10, -1}, {-2, 7, 10, 11, 10, -1}, {18, 19, -1}, {38, -5},
            {-2, 2, 42, 43, 44, -5}, {-8, -2, 0, 27, 24, -1}, {-2, 3, 31, 32, 33, -6, 34, -5},
            {-2, 3, 34, 33, 32, 31, -5}, {31, -5}, {-2, 6, 14, -3, 13}, {-2, 6, 14, -3, 14}, {20, 21, -1}, {22, 23, -1},
            {-2, 3, 1, 0, 1, 2, 1, 2, -3, -1}, {-2, 15, 12, -3, -1}, {-2, 15, 13, -3, -1}, {-2, 2, 1, 2, 1, 2, -3, -1},
            {-2, 15, 1, -3, -1}, {-2, 2, 1, 0, 1, 0, 1, 0, -2, 10, -3, -1},
            {-2, 10, 2, -2, 1, 1, 2, 1, 2, 1, -2, 10, -3, -1}, {-2, 5, 13, 14, -3, -1}, {-8, 45, -5}, {-8, 47, -5},
            {-8, 46, -5}, {40, -5}, {35, -5}, {41, -5}, {-8, 48, -5}, {49, -5}, {-8, 50, -5}, {51, -5}, {52, -5}};
    // Entity tables, indexed by layer (0..2 board layers, 3 flyers) and then by slot
    private static int[][] chanVolume = new int[4][];
    private static int[][] chanPitchOffset = new int[4][];
    private static int[][] chanEnvelope = new int[4][];
    private static int[][] chanVibrato = new int[4][];
    private static int[][] chanPos = new int[4][];
    private static int[][] chanSeq = new int[4][];
    private static int[][] chanTimer = new int[4][];
    private static int[][] chanDelay = new int[4][];
    private static int[][] chanNote = new int[4][];
    private static int[][] rowSteps = new int[4][];
    private static boolean[][] rowDirections = new boolean[4][];
    private static int[][] slotPosFixed = new int[4][];
    private static boolean[][] slotEnabled = new boolean[4][];
    private static boolean[][] chanFlag = new boolean[4][];
    private static int[] cellCounts;
    private static int[] eventBits = {0, 2, 2, 16, 16, 8, 8, 96, 0, 128, 512, 1024, 256, 128, 256, 524288, 1048576, 1048576,
            2097152};
    private static int[] cellBonus;
    private static int[] cellTargets;
    private static int[] cellWeights;
    private static int[] cellRows;
    private static int[] cellYs;
    private static int[] cellXs;
    private static int[] cellDepths;
    private static int[] cellSpeeds;
    private static int[] cellHealth;
    private static boolean[] cellDone;
    private static int[] cellDelays;
    private static int[] cellAges;
    private static boolean[] cellFreed;
    private static int[] typeIndexes = {0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 18, 20, 36, 38, 37, 40, 44, 42, 45};
    private static int[] cellLevels;
    private static boolean paused;
    private static int autoAdvance;
    private static int baseX;
    private static int meterFill;
    private static int bonusTotal;
    private static int bonusState;
    private static int reserve;
    private static int bonusTimer;
    private static int penalty;
    private static int leftX;
    private static int topY;
    private static int iconX;
    private static int iconY;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    private static int rightX;
    private static int mapX;
    private static int mapY;
    private static boolean[] shotDone;
    private static boolean[] shotActive;
    private static boolean[] shotReady;
    private static boolean[] shotHit;
    private static int[] shotTimes;
    private static int[] shotPower;
    private static int[] remapTable = {0, 2, 1, 4, 3, 6, 5, 7, 8, 13, 10, 11, 14, 9, 12, 15, 17, 16, 18};
    private static byte[][] waveTableA = {{1, 0, 60, 2, 60, 3, 50, 9, 40}, {2, 0, 40, 2, 40, 3, 50, 9, 60},
            {5, 0, 0, 2, 6, 9, 3}, {6, 0, 0, 2, 10, 9, 10}, {10, 0, 0, 2, 0, 3, 4, 9, 15}, {11, 0, 0, 5, 0, 9, 16},
            {7, 0, 0, 5, 0, 9, 3}, {4, 0, 0, 3, 0, 6, 4, 9, 3}, {3, 0, 0, 3, 0, 7, 2, 9, 2}, {15, 0, 0, 5, 0, 9, 3},
            {-1}};
    private static byte[][] waveTableB = {{0, 0, 0, 9, 0}, {1, 0, 60, 5, 40, 9, 35}, {2, 0, 40, 5, 60, 9, 65},
            {5, 0, 0, 1, 3, 4, 6, 7, 3, 9, 3}, {6, 0, 0, 1, 4, 4, 10, 7, 10, 9, 10}, {10, 0, 0, 2, 5, 4, 7, 9, 8},
            {7, 0, 0, 3, 3, 6, 4, 9, 2}, {4, 0, 0, 2, 0, 5, 2, 9, 3}, {3, 0, 0, 2, 0, 5, 2, 9, 2},
            {11, 0, 0, 2, 4, 9, 12}, {15, 0, 2, 9, 2}, {-1}};
    private static byte[][] waveTableC = {{0, 0, 10, 9, 10}, {1, 0, 64, 9, 35}, {2, 0, 25, 9, 65}, {5, 0, 2, 2, 2, 9, 4},
            {6, 0, 2, 1, 2, 9, 7}, {4, 0, 0, 3, 1, 9, 2}, {3, 0, 0, 3, 1, 9, 2}, {7, 0, 0, 1, 2, 9, 2},
            {10, 0, 0, 1, 5, 9, 8}, {11, 0, 0, 1, 5, 9, 15}, {15, 0, 2, 9, 1}, {-1}};
    private static byte[][] waveTableD = {{0, 0, 40, 9, 50}, {1, 0, 60, 9, 40}, {2, 0, 40, 9, 60},
            {5, 0, 2, 2, 6, 3, 4, 5, 6, 9, 8}, {6, 0, 1, 4, 2, 5, 1, 15, 3, 9, 4}, {4, 0, 0, 3, 1, 5, 0, 9, 2},
            {3, 0, 0, 5, 0, 9, 2}, {7, 0, 2, 9, 2}, {10, 0, 8, 9, 6}, {11, 0, 0, 2, 4, 9, 5}, {15, 0, 2, 9, 2}, {-1}};
    private static byte[][] waveTableE = {{0, 0, 10, 9, 0}, {1, 0, 60, 9, 40}, {2, 0, 40, 9, 60},
            {5, 0, 2, 2, 6, 3, 4, 5, 6, 9, 8}, {6, 0, 1, 4, 2, 5, 1, 15, 3, 9, 4}, {4, 0, 0, 3, 1, 5, 0, 9, 2},
            {3, 0, 0, 5, 0, 9, 2}, {7, 0, 2, 9, 2}, {10, 0, 8, 9, 6}, {11, 0, 0, 2, 4, 9, 5}, {15, 0, 3, 9, 1}, {-1}};
    private static byte[][][] tableData = {waveTableA, waveTableB, waveTableC, waveTableD, waveTableE};
    private static int[] pathOffsetsA = {10, 12, 14, 13, 15};
    private static int[] pathOffsetsB = {10, 12, 14, 15, 17};
    private static int[] cellsPerRow;
    private static int[] baseCounts;
    private static int[] growthRatesUnused;
    private static int[] baseSizes;
    private static int startRow;
    private static int difficulty;
    private static int cellCount;
    private static int[] cellScores;
    private static int maxRows;
    private static long lastSpawnTime;
    private static int delay;
    private static int messageTimer;
    private static int stage;
    private static int bonusAccum;
    private static int bonusCount;
    private static int spawnCount;
    private static int bonusScore;
    private static int eventFlags;
    private static int[] laneStates;
    private static boolean gameOver2;
    private static int pauseCounter;
    private static int levelNumber;
    private static int stageGroup;
    private static int stageStart;
    private static int frameCounter;
    private static int[] sequence;
    private static int sequenceLength;
    private static int sequenceIndex;
    private static Graphics currentGraphics;
    private static Image backBuffer;
    private static boolean pendingWaveText;
    private static boolean pendingLivesText;
    private static boolean pendingBonusText;
    private static boolean bonusDirty;
    private static int[] summaryLineA;
    private static int[] summaryLineB;
    private static int[] summaryLineC;
    private static boolean summaryPlural;
    private static int summaryY;
    private static Image backgroundImage2;
    private static int boardOffset;
    private static int groundLevel;
    private static int lineHeight2;
    private static int boundsTop;
    private static int labelX;
    private static int levelX;
    private static int heartX;
    private static int scoreX;
    private static int coinX;
    private static int bestX;
    private static int rowTextY;
    private static int bonusTextId;
    private static int bonusWidth;
    private static int bonusBoxWidth;
    private static char[] levelText;
    private static int spriteOffsetX;
    private static int spriteBottomY;
    private static int messageOffset;
    private static int coinAreaWidth;
    private static int randomValue;
    private static int defaultX;
    private static int defaultY;
    // Flyer slots (20 of them), stored in layer 3 of the entity tables
    private static boolean[] slotUsed;
    private static int[] buttonX;
    private static int[] buttonY;
    private static int[] spriteTicks;
    private static int[] spriteTarget;
    private static int[] buttonState;
    private static int[] buttonTimer;
    private static int[] spriteFixedX;
    private static int[] spriteFixedY;
    private static int[] slotGravity;
    private static int[] spriteAnimTick;
    private static int[] spriteRow;
    private static boolean bossWaveStarted;
    private static GameScreen instance;
    // MIDlet
    private static MainMidlet midlet;
    private static Display display;
    private static volatile Thread gameThread; // our game thread
    private static volatile int gameMode; // the current screen mode
    private static int previousMode; // previous screen mode
    private static int statePending; // the screen mode to change to (-1 if none)
    private static boolean exitPending; // set when we're done and waiting for the thread to end so we can exit
    private static boolean hidden; // set while a pause is being handled
    private static volatile boolean pauseWanted; // a request to pause the thread
    private static int clockResolution; // the resolution of the clock (how many msecs)
    private static long frameStart; // the time we started our current cycle
    private static int drawStep; // timing compensation carried over to the next frame
    private static long totalTimeMs;
    private static long frameTimeMs;
    private static volatile boolean frameDone;
    private static volatile boolean rendering;
    private static Graphics activeGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static Graphics gameGraphics;
    private static Image activeOverlay;
    private static boolean menuOpen;
    private static volatile int pressedKey;
    private static volatile int gameAction;
    private static volatile int keyCode;
    private static volatile int inputCode;
    private static volatile boolean keyDown;
    private static boolean frameBusy;
    private static boolean introDone;
    // timing variables
    private static long lastPauseMs;
    private static int sleepScale;

    static {
        int[] sizes = {8, 12, 15, 18, 18};
        cellsPerRow = new int[]{3, 4, 5, 6, 6};
        baseCounts = new int[]{3, 4, 4, 3, 4};
        growthRatesUnused = new int[]{4, 3, 3, 4, 3};
        baseSizes = new int[]{1, 1, 1, 1, 1};
        startRow = 425984;
        cellScores = new int[8];
        sequence = new int[128];
        pendingWaveText = false;
        pendingLivesText = false;
        pendingBonusText = false;
        bonusDirty = false;
        boardOffset = 3;
        groundLevel = 1;
        slotUsed = new boolean[20];
        buttonX = new int[]{6, 7, 8, 2, 9, 39, 41, 43, 9, 46, 0, 0, 0, 0, 0};
        buttonY = new int[20];
        spriteTicks = new int[20];
        spriteTarget = new int[20];
        buttonState = new int[20];
        buttonTimer = new int[20];
        spriteFixedX = new int[20];
        spriteFixedY = new int[20];
        slotGravity = new int[20];
        spriteAnimTick = new int[20];
        spriteRow = new int[20];
        previousMode = -1;
        statePending = -1;
        exitPending = false;
        hidden = true;
        pauseWanted = false;
        frameDone = true;
        rendering = false;
        menuOpen = false;
        pressedKey = -99999;
        gameAction = 0;
        keyCode = -99999;
        inputCode = 0;
        keyDown = false;
        frameBusy = false;
        introDone = false;
        lastPauseMs = 0L;
        sleepScale = 1024;
    }

    /**
     * The tween arrays are indexed by slot. A repeat of 0 is treated as 1, and -1 means repeat
     * forever. With steps > 0 the tween advances a fixed amount per call. Otherwise it follows
     * wall-clock time over duration milliseconds.
     */
    private static void startTween(int index, int from, int to, int duration, int steps, int repeat, boolean reversed) {
        if (repeat == 0) {
            repeat = 1;
        }
        frameTimes[index] = System.currentTimeMillis();
        rowWidths[index] = chanPosTable[index] = from;
        hitPoints[index] = to;
        activeFlags[index] = flagLoaded[index] = false;
        rowLengths[index] = duration;
        chanVolumeTable[index] = steps;
        chanPitchTable[index] = 0;
        chanVibratoTable[index] = repeat;
        itemLocked[index] = reversed;
        // The per-step increment uses integer division, so any remainder is lost until completion
        // snaps the value to the target. For example, 0 to 10 in 3 steps moves by 3 each time and
        // reaches 9, then 10.
        chanEnvelopeTable[index] = steps > 0 ? (to - from) / steps : to - from;
    }

    // Advances a tween either per step or by elapsed time; restarts it (optionally reversed) while repeats remain.
    private static int stepTween(int index) {
        chanPitchTable[index]++;
        if (activeFlags[index]) {
            flagLoaded[index] = true;
        } else if (chanVolumeTable[index] > 0) {
            rowWidths[index] += chanEnvelopeTable[index];
            flagLoaded[index] = chanPitchTable[index] >= chanVolumeTable[index];
        } else {
            long currentTimeMillis = System.currentTimeMillis();
            // A negative elapsed time, such as after a clock change, is clamped to 0 so the value
            // never moves backwards past the start.
            columnOffsets[index] = (int) (currentTimeMillis - frameTimes[index]);
            if (columnOffsets[index] < 0) {
                columnOffsets[index] = 0;
            }
            flagLoaded[index] = columnOffsets[index] >= rowLengths[index];
            // The value is linear in elapsed time. chanEnvelopeTable holds the full span here
            // because steps is 0. A duration of 0 divides by zero, so time-based tweens need a
            // positive duration.
            rowWidths[index] = chanPosTable[index] + columnOffsets[index] * chanEnvelopeTable[index] / rowLengths[index];
        }
        // On completion the value snaps exactly to the target, hiding any rounding in the step or
        // time maths.
        if (flagLoaded[index]) {
            rowWidths[index] = hitPoints[index];
            int repeats;
            if ((repeats = chanVibratoTable[index]) > 1 || repeats == -1) {
                int from = chanPosTable[index];
                int to = hitPoints[index];
                if (repeats > 1) {
                    repeats--;
                }
                // In reversed mode each repeat swaps start and target, so the value ping-pongs.
                // Otherwise it jumps back to the original start.
                if (itemLocked[index]) {
                    to = chanPosTable[index];
                    from = hitPoints[index];
                }
                // Restarting resets the start time and step counter. The value returned this call
                // is the finished target, not the new start.
                startTween(index, from, to, rowLengths[index], chanVolumeTable[index], repeats, itemLocked[index]);
            }
        }
        return rowWidths[index];
    }

    /**
     * delta and flag are not used. The method always drives tween slot 1, renders one frame and
     * sleeps, then returns the tween value from before rendering.
     */
    private static int tick(int delta, int flag) {
        int result = stepTween(1);
        paintFrame();
        sleepAdjusted(1);
        return result;
    }

    // Scale is 16.16 fixed point, relative to a 176 pixel wide screen.
    private static void setScale(int scale) {
        // The scale is stretched by screenWidth / 176. For example, 32768 on a 240 pixel screen
        // gives 32768 * 240 / 176 = 44683, about 0.68.
        scaleX = scaleY = scale * screenWidth / 176;
        // The last two bytes of dataBlob are the header and bottom padding in glyph units, each
        // plus 2 and scaled like the glyphs.
        headerPadding = (dataBlob[dataBlob.length - 2] + 2) * scaleX >> 16;
        bottomMargin = (dataBlob[dataBlob.length - 1] + 2) * scaleX >> 16;
        int offset = 0;
        short sum = 0;
        int glyph;
        // glyphOffsets becomes a running sum of scaled advances, so a glyph's width is
        // glyphOffsets[g + 1] - glyphOffsets[g]. The array has 97 slots, enough for 96 glyphs plus
        // the closing total.
        for (glyph = 0; glyph < glyphChars.length; glyph++) {
            // Each glyph record is a point count, an advance byte, then count pairs of coordinate
            // bytes, so the next record starts 1 + count * 2 bytes after the advance.
            byte count = dataBlob[offset++];
            glyphOffsets[glyph] = sum;
            // The advance is scaled and shifted before it is added, so rounding happens per glyph.
            // For example, an advance of 6 at scale 32768 adds 3, and an advance of 7 also adds 3.
            sum += dataBlob[offset] * scaleX >> 16;
            offset += 1 + (count << 1);
        }
        // This slot holds the total width and also serves as the end bound for the last glyph.
        glyphOffsets[glyph] = sum;
    }

    private static void initColors() {
        // scoreColor is the main text colour used in the second drawing pass. lineHeight3 is the
        // shadow colour used in the first pass.
        scoreColor = 16729156;
        lineHeight3 = 8921634;
        // This resets the text scale to one half, adjusted for screen width. drawText shrinks the
        // scale in place and never restores it, so this is where it returns to full size.
        setScale(32768);
    }

    private static int measureText(String text) {
        int width = 0;
        // A character not found in glyphChars leaves glyph equal to glyphChars.length. That reads
        // glyphOffsets[length + 1], which only exists while glyphChars has at most 95 entries.
        for (int idx = text.length() - 1; idx >= 0; idx--) {
            char charAt = text.charAt(idx);
            int glyph;
            for (glyph = 0; glyph < glyphChars.length && charAt != glyphChars[glyph]; glyph++) {}
            width += glyphOffsets[glyph + 1] - glyphOffsets[glyph];
        }
        return width;
    }

    // Draws vector glyphs twice (shadow colour, then main colour) with random jitter on each point,
    // shrinking the scale until the text fits maxWidth.
    private static void drawText(Graphics graphics, String text, int centerX, int baseY, int maxWidth) {
        int scale = 32768;
        int textWidth;
        // Each loop shrinks the scale to 7/8 of its previous value until the text fits. For
        // example, 32768 becomes 28672, then 25088. setScale rebuilds glyphOffsets each time, so
        // measureText reflects the new size. If maxWidth can never be reached, the scale
        // eventually falls to 0 and the loop does not end.
        while ((textWidth = measureText(text)) > maxWidth) {
            // The local scale always starts at 32768 in this method, whatever scale was in effect
            // before, so each call measures from half size downward.
            setScale(scale = scale / 8 * 7);
        }
        int startX = centerX - textWidth / 2;
        // The shadow colour is set first. The second pass switches to scoreColor at the end of the
        // first iteration, so the main colour draws on top.
        graphics.setColor(lineHeight3);
        for (int pass = 0; pass < 2; pass++) {
            // The pen position is kept in the static fields frameCounter2 and elapsedFrames and
            // reset for each pass, so both passes start at the same origin.
            frameCounter2 = startX;
            elapsedFrames = baseY;
            for (int ci = 0; ci < text.length(); ci++) {
                char charAt = text.charAt(ci);
                int penX = frameCounter2;
                int penY = elapsedFrames;
                int drawX = penX;
                char ch = charAt;
                Graphics gfx = graphics;
                int dataIndex = 0;
                boolean firstPoint = true;
                int lastX = 0;
                int lastY = 0;
                int glyph;
                for (glyph = 0; glyph < glyphChars.length && ch != glyphChars[glyph]; glyph++) {}
                // Glyph records vary in length, so the glyph is found by walking past every
                // earlier record (2 header bytes plus 2 bytes per point). This costs time in
                // proportion to its index.
                for (int skip = 0; skip < glyph; skip++) {
                    dataIndex += 2 + (dataBlob[dataIndex] << 1);
                }
                // pointCount counts coordinate pairs, including the stroke-break pairs, which is
                // why the -1 branch decrements it again.
                int pointCount = dataBlob[dataIndex++];
                byte advance = dataBlob[dataIndex++];
                while (--pointCount >= 0) {
                    byte px = dataBlob[dataIndex++];
                    byte py = dataBlob[dataIndex++];
                    // -1 marks the start of a new stroke
                    if (px == -1) {
                        firstPoint = true;
                        // After the -1 marker, the pair that follows is the first point of the new
                        // stroke. It is only moved to, not drawn to.
                        px = dataBlob[dataIndex++];
                        py = dataBlob[dataIndex++];
                        pointCount--;
                    }
                    int rangeA;
                    // The horizontal jitter spans scaleX * 5 in 16.16 units and is centred on
                    // zero, so points move by about plus or minus 2.5 glyph units. The vertical
                    // span is scaleY * 4, about plus or minus 2. Fresh jitter is drawn in each
                    // pass, so the shadow and main strokes do not line up exactly.
                    int offsetA = nextRandom(rangeA = scaleX * 5) - rangeA / 2;
                    int rangeB;
                    int offsetB = nextRandom(rangeB = scaleY << 2) - rangeB / 2;
                    // Adding 32768 (0.5 in 16.16) rounds to the nearest pixel instead of
                    // truncating.
                    int ptX = px * scaleX + 32768 + offsetA >> 16;
                    int ptY = py * scaleY + 32768 + offsetB >> 16;
                    int screenX = ptX + drawX;
                    // Glyph y grows upward from the baseline, so it is subtracted from baseY to
                    // get screen y.
                    int screenY = penY - ptY;
                    if (firstPoint) {
                        firstPoint = false;
                    } else {
                        gfx.drawLine(lastX, lastY, screenX, screenY);
                    }
                    lastX = screenX;
                    lastY = screenY;
                }
                // The advance uses the same per-glyph rounding as setScale, so the drawn width
                // matches what measureText reported apart from the jitter.
                frameCounter2 += advance * scaleX >> 16;
            }
            graphics.setColor(scoreColor);
        }
    }

    /**
     * Advances the screen state machine by one step. Modes 5 and 6 run the intro, 7 is the main
     * menu loop, 8 is in-game frame stepping and 9 is the end-of-game summary that returns to 7.
     */
    private static void stepState() {
        switch (gameMode) {
            case 5: {
                stepTween(1);
                // The intro image stays up until tween 1 reports done. Then the next image is
                // loaded and a fresh 5000 ms tween is started for mode 6.
                if (flagLoaded[1]) {
                    setBackground(loadImage("/s", -1, 0, 0), 154114);
                    frameStart = System.currentTimeMillis();
                    elapsedTicks = 0;
                    hidden = false;
                    introDone = false;
                    startTween(1, 1, 5000, 5000, 0, 0, false);
                    resetKeys();
                    setNextState(6, false);
                    collectGarbage();
                    break;
                }
                break;
            }
            case 6: {
                stepTween(1);
                // Either the tween finishing or any key press moves past the sound prompt. The
                // menu's answer sets gameStarted, and the answer is saved before the main menu
                // opens.
                if (flagLoaded[1] || keyDown) {
                    menuOpen = false;
                    setOverlay(0);
                    setOverlay(-1);
                    menuTitle = String.valueOf(getText(9));
                    menuIndex = -16777216;
                    hasPanelBorder = true;
                    initMenu(0);
                    addMenuItem(26, getText(26), true);
                    addMenuItem(27, getText(27), false);
                    int choice = runMenu(-1);
                    switch (choice) {
                        case 26:
                            gameStarted = false;
                            break;
                        case 27:
                            gameStarted = true;
                            break;
                    }
                    saveGame();
                    setNextState(7, false);
                }
                break;
            }
            case 7: {
                if (!levelLoaded) {
                    stopMusic();
                }
                // The menu backdrop is only reloaded when none is held and no level is in
                // progress. A paused game keeps its own screen behind the menu.
                if (background == null && !levelLoaded) {
                    setBackground(loadImage("/s", -1, 0, 0), 154114);
                    elapsedTicks = 0;
                    frameStart = System.currentTimeMillis();
                }
                dirtyFlag2 = true;
                savedLevel = 0;
                // A "break" from the switch shows the menu again, a "continue" leaves it.
                boolean needsInit = true;
                // The menu is rebuilt on every pass so that labels and visible items follow the
                // current flags. needsInit is set again at the end of each pass that ends with
                // "break".
                while (needsInit) {
                    needsInit = false;
                    if (levelLoaded) {
                        menuTitle = String.valueOf(getText(10));
                        menuIndex = -16777216;
                        hasPanelBorder = true;
                    } else {
                        menuTitle = "";
                        hasPanelBorder = false;
                    }
                    initMenu(0);
                    if (!levelLoaded) {
                        addMenuItem(11, getText(11), pendingState == 11);
                    }
                    if (!levelLoaded && bestWave > 0) {
                        addMenuItem(33, getText(33), pendingState == 33);
                    }
                    if (levelLoaded) {
                        addMenuItem(28, getText(28), pendingState == 28);
                    }
                    // The extra-link item appears only when statusText holds a non-empty target,
                    // because handleCommand passes statusText to platformRequest.
                    if (!levelLoaded && statusText != null && statusText.length() > 0) {
                        addMenuItem(4, getText(4), pendingState == 4);
                    }
                    addMenuItem(67, cheatArmed ? getText(67) : getText(68), pendingState == 67);
                    addMenuItem(65, gameStarted ? getText(65) : getText(66), pendingState == 65);
                    addMenuItem(5, getText(5), pendingState == 5);
                    if (levelLoaded) {
                        addMenuItem(12, getText(12), pendingState == 12);
                    }
                    if (!levelLoaded) {
                        addMenuItem(0, getText(0), pendingState == 0);
                        addMenuItem(2, getText(2), pendingState == 2);
                        footerRightText = getText(2);
                        disableMenuItem(2, false);
                    } else {
                        footerRightText = null;
                    }
                    // With no level loaded, item 2 is passed to runMenu as the back/cancel choice.
                    // During play no back item is passed.
                    pendingState = runMenu(levelLoaded ? -1 : 2);
                    // Keeps the menu scroll position so popEntry can restore it when the menu
                    // reopens on item 11 or 28.
                    savedLevel = firstVisibleIndex;
                    switch (pendingState) {
                        case 0: {
                            menuTitle = String.valueOf(getText(0));
                            menuIndex = -16777216;
                            textBuffer.setLength(0);
                            textBuffer.append(getText(15));
                            char[] entry = parseColorCodes(textBuffer.toString().toCharArray());
                            textBuffer.setLength(0);
                            textBuffer.append(entry);
                            // Fills placeholder 0 of the about text with the MIDlet-Version
                            // manifest value.
                            substitutePlaceholder(0, getAppProperty2(manifestKeys[0]));
                            showMessage(getText(-2), -2, 0);
                            parseColorCodes("".toCharArray());
                            menuTitle = "";
                            break;
                        }
                        case 2:
                            menuTitle = String.valueOf(getText(2));
                            menuIndex = 2237064;
                            // A dialog result of 0 confirms. exitPending is then picked up by
                            // handleCommand(8), and "continue" leaves the menu loop without
                            // rebuilding it.
                            if (showConfirm(getText(16), null) == 0) {
                                exitPending = true;
                                continue;
                            }
                            pendingState = 11;
                            savedLevel = 0;
                            break;
                        case 4:
                            menuTitle = "";
                            menuIndex = 2237064;
                            if (showConfirm(getText(23), null) == 0) {
                                // Clearing gameThread stops the run loop, and openingUrl makes
                                // handleCommand(8) open statusText and then exit.
                                gameThread = null;
                                openingUrl = true;
                                continue;
                            }
                            break;
                        case 5:
                            menuTitle = String.valueOf(getText(5));
                            menuIndex = -16777216;
                            showMessage(getText(24), -2, 0);
                            menuTitle = "";
                            break;
                        case 11:
                            // When a finished game is on record, declining the dialog (a nonzero
                            // result) wipes the settings before play starts. The level to resume
                            // from is copied into frameTick in both branches.
                            if (gameOver) {
                                menuTitle = String.valueOf(getText(11));
                                menuIndex = 2237064;
                                if (showConfirm(getText(20), null) != 0) {
                                    resetSettings();
                                    frameTick = level;
                                    saveGame();
                                }
                            } else {
                                frameTick = level;
                            }
                            cellCount = 0;
                            // Every new level starts with no cells and a row limit of 16. Case 12
                            // checks maxRows against 15 when it awards end-of-level bonuses.
                            maxRows = 16;
                            background = null;
                            collectGarbage();
                            paintReady = true;
                            levelLoaded = true;
                            setNextState(8, false);
                            setOverlay(0);
                            setOverlay(-1);
                            continue;
                        case 12:
                            menuTitle = String.valueOf(getText(12));
                            menuIndex = 2237064;
                            // The quit confirmation is built from text 16 followed by text 17.
                            if (showConfirm(new StringBuffer().append(String.valueOf(getText(16)))
                                    .append(String.valueOf(getText(17))).toString().toCharArray(), null) == 0) {
                                // A negative coin count resets everything instead of keeping
                                // progress.
                                if (coins < 0) {
                                    resetSettings();
                                } else {
                                    gameOver = true;
                                    if (gameOver2) {
                                        if (maxRows != 15) {
                                            // Each leftover bonus is worth 400 points. While
                                            // autoAdvance is set, each step until addTimeBonus
                                            // returns true adds 200.
                                            while (bonusCount-- > 0) {
                                                score += 400;
                                            }
                                            if (autoAdvance != 0) {
                                                while (!addTimeBonus()) {
                                                    score += 200;
                                                }
                                            }
                                            // Levels run up to 49. Finishing level 49 records the
                                            // best score, sends frameTick back to 0 and resets the
                                            // settings.
                                            if (levelNumber < 49) {
                                                frameTick = ++levelNumber;
                                            } else {
                                                frameTick = 0;
                                                bestScore2 = max(bestScore2, score);
                                                resetSettings();
                                            }
                                        }
                                    } else {
                                        // When gameOver2 is false, coins and bestScore go back to
                                        // the values held in defaultX and defaultY.
                                        coins = defaultX;
                                        bestScore = defaultY;
                                    }
                                }
                                saveGame();
                                paintReady = false;
                                levelLoaded = false;
                                // Dropping the graphics and back buffer before releaseLevel lets
                                // that memory be reclaimed while the menu runs without a level.
                                currentGraphics = null;
                                backBuffer = null;
                                releaseLevel();
                                continue;
                            }
                            menuTitle = "";
                            break;
                        case 28:
                            setNextState(8, false);
                            continue;
                        case 33: {
                            menuTitle = String.valueOf(getText(6));
                            menuIndex = 2237064;
                            hasPanelBorder = true;
                            initMenu(0);
                            char[] label = "".toCharArray();
                            // The picker allows levels 1 to bestWave+1, shown 1-based. For
                            // example, level 2 gives a start value of 3, and bestWave 4 gives an
                            // upper limit of 5.
                            int maxValue = bestWave + 1;
                            int value = level + 1;
                            // Value picker entry: current value in entryX, upper bound in the high half of entryY.
                            entryType[maxVisibleItems] = 6;
                            itemTexts[maxVisibleItems] = label;
                            entryFlags[maxVisibleItems] = 3;
                            entryX[maxVisibleItems] = (short) value;
                            // The upper bound goes in the high 16 bits and 1 in the low bits. For
                            // example, maxValue 5 is stored as 0x50001.
                            entryY[maxVisibleItems] = ((short) maxValue << 16) + 1;
                            entryLength[maxVisibleItems] = -1;
                            maxVisibleItems++;
                            outputOpen = false;
                            addMenuItem(34, "".toCharArray(), false);
                            disableMenuItem(34, false);
                            footerRightText = getText(34);
                            int chosen;
                            // Item 34 is the footer's cancel choice. Any other result is looked up
                            // by entry type to read the picked value, and a miss gives 0, which
                            // makes level -1.
                            if ((chosen = runMenu(34)) != 34) {
                                short chosenValue;
                                lookup: {
                                    if (entryType != null) {
                                        for (int idx = 0; idx < entryType.length; idx++) {
                                            if (entryType[idx] == chosen) {
                                                chosenValue = entryX[idx];
                                                break lookup;
                                            }
                                        }
                                    }
                                    chosenValue = 0;
                                }
                                // The picker shows levels 1-based, so 1 is subtracted to get the
                                // stored 0-based level.
                                level = chosenValue - 1;
                                break;
                            }
                            // After a cancel, the loop sets needsInit itself because "continue"
                            // skips the assignment at the end of the loop.
                            needsInit = true;
                            continue;
                        }
                        case 65:
                            if (gameStarted) {
                                stopMusic();
                                gameStarted = false;
                            } else {
                                gameStarted = true;
                                // Music starts at once only when a level is ready to paint.
                                // Otherwise it starts later.
                                if (paintReady) {
                                    setOverlay(5);
                                    setOverlay(-1);
                                    playMusic(0);
                                    frameStart = System.currentTimeMillis();
                                }
                            }
                            saveGame();
                            break;
                        case 67: {
                            // Toggling resets cameraX and cameraY to 0 and 1 and saves the choice
                            // right away.
                            cheatArmed = !cheatArmed;
                            cameraX = 0;
                            cameraY = 1;
                            menuTitle = "";
                            menuIndex = 2237064;
                            showMessage(cheatArmed ? getText(64) : getText(63), -2, 0);
                            saveGame();
                            break;
                        }
                        // An unknown result, such as the back key giving -1, leaves the menu loop.
                        default:
                            continue;
                    }
                    needsInit = true;
                }
                break;
            }
            case 8:
                updateGame();
                frameIndex++;
                // dirtyFlag restarts the timing base so that time spent outside the loop is not
                // replayed as a burst of frames.
                if (dirtyFlag) {
                    frameStartTime = System.currentTimeMillis();
                    frameIndex = 0;
                    dirtyFlag = false;
                } else {
                    // Catch-up runs at a fixed 50 ms per frame. If 230 ms have passed and
                    // frameIndex is 2, frames are advanced until the count passes 4. A pause
                    // request or a timing reset stops the catch-up.
                    int frameTicks = (int) (System.currentTimeMillis() - frameStartTime) / 50;
                    while (frameTicks > frameIndex && !pauseWanted && !dirtyFlag) {
                        updateGame();
                        frameIndex++;
                    }
                }
                announceNewFlags();
                break;
            case 9: {
                paintReady = false;
                if (background == null) {
                    // Loads the summary backdrop only when none is held. paintReady is cleared
                    // first so the level is no longer drawn.
                    setBackground(loadImage("/w", -1, 0, 0), 154114);
                    frameStart = System.currentTimeMillis();
                }
                elapsedTicks = 0;
                setOverlay(0);
                setOverlay(-1);
                initColors();
                footerRightText = null;
                menuTitle = String.valueOf(getText(1));
                compactLayout = true;
                showMessage(getText(19), -2, 0);
                menuTitle = "";
                showScores();
                compactLayout = false;
                levelLoaded = false;
                setNextState(7, false);
                background = null;
                collectGarbage();
                // Settings are reset and then saved, so the reset state is what gets stored.
                resetSettings();
                saveGame();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows the final score. A new record replaces bestScore2; otherwise the message shows both
     * the score and the best. showingScore switches layoutText to full-screen wrapping while this
     * message is up.
     */
    private static void showScores() {
        showingScore = true;
        if (score > bestScore2) {
            showMessage(new StringBuffer().append(getText(31)).append(" ").append(score).toString().toCharArray(), -2, 0);
            bestScore2 = score;
        } else {
            showMessage(new StringBuffer().append(getText(32)).append(" ").append(score).append(getText(30)).append(" ")
                    .append(bestScore2).toString().toCharArray(), -2, 0);
        }
        showingScore = false;
    }

    private static void handleCommand(int command) {

        switch (command) {
            case 0:
                break;
            case 1:
                // Resume applies only while paused (mode 1). It returns to the mode held before
                // the pause and sets pauseWanted.
                if (gameMode == 1) {
                    gameMode = previousMode;
                    pauseWanted = true;
                }
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            case 7:
                break;
            case 8:
                // Command 8 is handled on the way out. If a link is pending, the sound is stopped
                // and statusText is opened through platformRequest, and exitPending is set whether
                // that call fails or not.
                if (exitPending) {
                    stopPlayer(true);
                }
                else if (openingUrl) {
                    stopPlayer(true);
                    setOverlay(7);
                    setOverlay(-1);
                    openingUrl = false;
                    try {
                        midlet.platformRequest(statusText);
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                    }
                    exitPending = true;
                }
                break;
        }
    }

    // The track argument is not used; track 0 is always played.
    private static void playMusic(int track) {
        if (!gameStarted) {
            return;
        }
        // currentMusic guards against restarting a track that is already playing. It is set before
        // loading, so a failed load is not retried until stopMusic clears it.
        if (currentMusic == 0) {
            return;
        }

        currentMusic = 0;
        int id = musicId[0];
        if (id == -1) {
            return;
        }

        // The high bit of the music id marks a playable track. The low byte names the resource, as
        // in "/<n>.mid".
        if ((id & 0x80000000) == 0) {
            return;
        }
        try {
            if (!gameStarted) {
                return;
            }
            stopPlayer(true);

            byte[] data = (id & 0x80000000) != 0 ? loadResource("/" + (id & 0xFF) + ".mid", -1) : null;
            if (data == null) {
                return;
            }
            createPlayer(id, data);
            // Bit 0x1000 marks a looping track. The volume is set both before and after start
            // because some players reset their controls when they start.
            if ((id & 0x1000) != 0) {
                Player player = musicPlayer;
                player.setLoopCount(-1);
                VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volumeLevel);
                }
                player.start();
                vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volumeLevel);
                }
            }
        } catch (Exception e) {
        }
    }

    private static void stopMusic() {
        if (!gameStarted) {
            return;
        }
        // Nothing is stopped when no track is marked as playing. currentMusic is cleared so
        // playMusic can start again.
        if (currentMusic == -1) {
            return;
        }
        stopPlayer(true);
        currentMusic = -1;
    }

    /**
     * Draws one frame of a sprite sheet whose frames are laid out in rows.
     */
    private static void drawFrame(Graphics g, Image img, int frameIndex, int x, int y, int w, int h) {
        int[] saved = saveClip(g);
        // Frames are numbered row by row. For example, a 64-pixel sheet with 16-pixel frames has 4
        // columns, so frame 5 is at column 1, row 1. The image is drawn shifted so that only that
        // cell falls inside the clip.
        int cols = img.getWidth() / w;
        int srcX = (frameIndex % cols) * w;
        int srcY = (frameIndex / cols) * h;
        setClipClamped(g, x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        restoreClip(g, saved);
    }

    private static void layoutText(char[] text, int mode) {
        menuText = text;
        if (text == null) {
            layoutTable = null;
            return;
        }
        // Mode 2 wraps dialog text around the header, margins and arrow strip. Mode 1 uses a fixed
        // 20 by 25 pixel inset.
        switch (mode) {
            case 2:
                dirtyFlag2 = true;
                layoutDirty = true;
                int textMargin = getCharSpacing(0) + getGlyphHeight(0);
                if (showingScore) {
                    layoutTable = wrapText(text, '\0', screenWidth - textMargin, screenHeight, 0, getGlyphHeight(0), true);
                } else {
                    // In compact layout a score line is wrapped first, and its height
                    // (confirmLayout[8]) is taken from the space left for the body text.
                    if (compactLayout) {
                        confirmText = new StringBuffer().append(getText(21)).append(" ").append(String.valueOf(score)).toString()
                                .toCharArray();
                        confirmLayout = wrapText(confirmText, '\0', screenWidth - textMargin, screenHeight, 0, getGlyphHeight(0), true);
                        layoutTable = wrapText(text, '\0', screenWidth - textMargin, screenHeight - headerPadding
                                - bottomMargin - textMargin - (arrowImage2 == null ? 0 : arrowImage2.getHeight()) - confirmLayout[8] - 5, 0, getGlyphHeight(0), true);
                    } else if (isLayoutDone(layoutTable = wrapText(text, '\0', screenWidth - textMargin,
                            (screenHeight << 1) / 3 - headerPadding - bottomMargin - textMargin - (arrowImage2 == null ? 0 : arrowImage2.getHeight()) - 6, 0, getGlyphHeight(0), true))) {
                        footerRightText = null;
                        noEvent = -999;
                    } else {
                        footerRightText = getText(34);
                        noEvent = 11;
                    }
                }
                break;
            case 1:
                layoutTable = wrapText(text, '\0', screenWidth - 20, screenHeight - 25, 0, 0, true);
        }
        // layoutTable[14] is read for every non-null text, so a mode other than 1 or 2 must not
        // reach here without a layout.
        defaultItem = layoutTable[14];
    }

    private static void scrollText(int mode) {
        switch (mode) {
            case 2:
                // A key equal to noEvent finishes the dialog at once, marking it both fired and
                // handled.
                if (inputCode == noEvent) {
                    actionFired = true;
                    actionHandled = true;
                    return;
                }
                if (inputCode != 9 && inputCode != 10 && inputCode != 3 && inputCode != 1) {
                    break;
                }
                boolean isFire = inputCode == 9 || inputCode == 10;
                // Fire only acts once the last page is shown. Before that, fire pages forward
                // through the else branch.
                if (isFire && isLayoutDone(layoutTable)) {
                    actionFired = true;
                }
                else if (!isFire && (inputCode != 3 || isLayoutDone(layoutTable))) {
                    if (inputCode != 3) {
                        char[] text = menuText;
                        int[] layout = layoutTable;
                        // Re-runs the layout from the beginning until it reaches the stored
                        // position again (layout[3]). A value of -1 while this runs marks that the
                        // target has not been reached yet.
                        if (layout[3] > 0) {
                            int param = layout[3];
                            layout[3] = -1;
                            layout[4] = 0;
                            while (layout[4] < param || layout[3] == -1) {
                                layoutLines(text, layout);
                            }
                        }
                    }
                }
                else {
                    layoutLines(menuText, layoutTable);
                }
                resetKeys();
                dirtyFlag2 = true;
                break;
            default:
                break;
        }
    }

    private static void popEntry(boolean showEntry) {
        // Only entries marked persistent are removed.
        if (entryPersistent[maxVisibleItems - 1]) {
            maxVisibleItems--;
        }
        if (showEntry && ((entryType[0] == 11 || (entryType[0] == 28)))) {
            firstVisibleIndex = savedLevel;
        }
    }

    /**
     * Draws one frame of the four-frame arrow strip; positive frames are centred on x.
     */
    private static void drawIcon(Graphics g, int dir, int x, int y) {
        if (arrowImage2 != null) {
            int[] saved = saveClip(g);
            // The strip holds four equal frames, so one frame is a quarter of the width. Frame dir
            // is chosen by shifting the image left by dir frame widths.
            int frameWidth = arrowImage2 == null ? 0 : arrowImage2.getWidth() >> 2;
            if (dir > 0) {
                x -= frameWidth >> 1;
            }
            setClipAndSave(g, x, y, frameWidth, arrowImage2.getHeight());
            g.drawImage(arrowImage2, x - dir * frameWidth, y, Graphics.LEFT | Graphics.TOP);
            restoreClip(g, saved);
        }
    }

    private static void drawShadowText(char[] text, int margin, int y, boolean drawShadow) {
        if (drawShadow) {
            // The shadow is drawn one pixel down and to the right in black, then the text is drawn
            // on top in white.
            colorBuffer[0] = -16777216;
            drawText(0, text, 0, text.length, margin + 1, y + 1);
        }
        colorBuffer[0] = -1;
        drawText(0, text, 0, text.length, margin, y);
    }

    private static void drawDialog(Graphics g, char[] text, int[] layout, int y) {
        g.setColor(4473992);
        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
        // A single-line box gets round end caps only. A taller box gets caps at all four corners,
        // joined by side bars.
        if (layout[1] == 1) {
            // The ">> 1" applies to the whole sum, so the caps are centred on the box edges, half
            // a box width either side of screen centre.
            g.drawImage(arrowImage, screenWidth - layout[5] - iconHeight >> 1, y, 20);
            g.drawImage(arrowImage, screenWidth + layout[5] - iconHeight >> 1, y, 20);
            fillBox(g, screenWidth - layout[5] >> 1, y, layout[5], iconHeight);
        } else {
            g.drawImage(arrowImage, screenWidth - layout[5] - iconHeight >> 1, y, 20);
            g.drawImage(arrowImage, screenWidth - layout[5] - iconHeight >> 1, y + layout[8] - iconHeight, 20);
            g.drawImage(arrowImage, screenWidth + layout[5] - iconHeight >> 1, y, 20);
            g.drawImage(arrowImage, screenWidth + layout[5] - iconHeight >> 1, y + layout[8] - iconHeight, 20);
            fillBox(g, screenWidth - layout[5] - iconHeight >> 1, y + (iconHeight >> 1), iconHeight, layout[8] - iconHeight);
            fillBox(g, screenWidth + layout[5] - iconHeight >> 1, y + (iconHeight >> 1), iconHeight, layout[8] - iconHeight);
            fillBox(g, screenWidth - layout[5] >> 1, y, layout[5], layout[8]);
        }
        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
        colorBuffer[0] = -16777216;
        drawWrappedText((screenWidth >> 1) + 1, y + 1, 16711935, 9, text, layout, null);
        colorBuffer[0] = -1;
        drawWrappedText(screenWidth >> 1, y, 16711935, 9, text, layout, null);
    }

    private static void fillBox(Graphics g, int x, int y, int w, int h) {
        setClipAndSave(g, x, y, w, h);
        // One pixel is added to both sides so the filled rect reaches the clip edge.
        g.fillRect(x, y, w + 1, h + 1);
    }

    private static void tickTimer() {
        int timer = 3;
        // Timer 3 counts ticks here. A timer with no volume gets its full row length straight
        // away.
        chanPitchTable[3]++;
        chanVibratoTable[3] = 0;
        activeFlags[3] = true;
        if (chanVolumeTable[timer] <= 0) {
            columnOffsets[timer] = rowLengths[timer];
            return;
        }
        columnOffsets[timer] = (int) (System.currentTimeMillis() - frameTimes[timer]);
        // The elapsed time is kept under 60 s by moving the base forward, so the int value does
        // not grow without limit.
        if (columnOffsets[timer] > 60000) {
            columnOffsets[timer] -= 60000;
            frameTimes[timer] = frameTimes[timer] + 60000L;
        }
        chanPitchTable[timer] = chanVolumeTable[timer] - 1;
    }

    private static int switchMode(int mode, int context) {
        int previous = gameMode;
        contextFlag = context;
        gameMode = mode;
        return previous;
    }

    private static void saveGame() {
        setOverlay(2);
        // Record layout: version byte 12 followed by fields in a fixed order. A reader must use
        // the same order and types.
        DataOutputStream dos = openRecordForWrite("MPCData", false);
        try {
            dos.writeByte(12);
            dos.writeInt(bestWave);
            dos.writeInt(frameTick);
            dos.writeInt(level);
            dos.writeBoolean(cheatArmed);
            dos.writeInt(cameraX);
            dos.writeInt(difficulty);
            dos.writeInt(bestScore);
            // Keeps dirty in step with the music setting that is written.
            dirty = gameStarted;
            dos.writeBoolean(dirty);
            dos.writeInt(score);
            dos.writeInt(coins);
            dos.writeInt(bestScore2);
            dos.writeBoolean(gameOver);
            // An empty buffer is not written. The buffer and store are released either way, and
            // write errors are dropped without a message.
            if (recordBuffer.size() > 0) {
                writeRecord();
            }
            recordBuffer = null;
            closeRecordStore(recordStore);
        } catch (Exception e) {
        }
        setOverlay(-1);
    }

    // Reads the saved settings record; returns false when no record exists.
    private static boolean loadSettings() {
        byte[] data;
        DataInputStream stream;
        // Opens the "MPCData" store and reads its newest record; a missing store or record leaves
        // the stream null and reports no saved settings.
        if ((stream = (data = readRecord("MPCData")) == null ? null : new DataInputStream(new ByteArrayInputStream(data))) == null) {
            return false;
        }
        setOverlay(1);
        try {
            // The first byte is a format tag, and anything other than 12 resets progress rather
            // than reading fields in the wrong layout; the method still returns true because a
            // record existed.
            if (stream.readByte() != 12) {
                resetSettings();
                return true;
            }
            // Fields are read in a fixed order, so any write of this record has to use the same
            // order and types.
            bestWave = stream.readInt();
            frameTick = stream.readInt();
            level = stream.readInt();
            cheatArmed = stream.readBoolean();
            cameraX = stream.readInt();
            difficulty = stream.readInt();
            bestScore = stream.readInt();
            // The stored sound flag sets both the live flag and gameStarted, so later code can
            // compare the two.
            gameStarted = dirty = stream.readBoolean();
            score = stream.readInt();
            coins = stream.readInt();
            bestScore2 = stream.readInt();
            gameOver = stream.readBoolean();
            // The store is closed only after a full read; if a read throws, the catch skips this
            // close and recordStore stays open.
            closeRecordStore(recordStore);
        } catch (Exception e) {}
        setOverlay(-1);
        return true;
    }

    /**
     * Clears progress and sets speed and difficulty to 2, but leaves bestWave, level,
     * cheatArmed, cameraX and bestScore2 unchanged.
     */
    private static void resetSettings() {
        frameTick = 0;
        bestScore = 0;
        score = 0;
        coins = 2;
        difficulty = 2;
        gameOver = false;
    }

    private static void setBackground(Image image, int mode) {
        background = image;
        imageWidth = image.getWidth();
        bannerHeight = image.getHeight();
        backgroundColor = mode;
    }

    // Strips "^n" color markers from the text and records the color runs in numberLayout.
    private static char[] parseColorCodes(char[] text) {
        // Reuses the shared textBuffer, so this method must not run while another caller is using
        // that buffer.
        StringBuffer buffer = textBuffer;
        // Holds at most 40 runs, two ints each; text with more than 39 markers overflows this
        // array.
        int[] runs = new int[80];
        int color = -16777216;
        int runCount = 0;
        int runStart = 0;
        buffer.setLength(0);
        buffer.append(text);
        int pos;
        // buffer.length() is checked each pass because deleting a marker shortens the buffer; pos
        // stays on the character that moved into the deleted slot.
        for (pos = 0; pos < buffer.length(); pos++) {
            if (buffer.charAt(pos) == '^') {
                // The digit after '^' picks a color index; a '^' as the last character makes
                // charAt(pos + 1) throw.
                int colorIndex = buffer.charAt(pos + 1) - 48;
                buffer.delete(pos, pos + 2);
                // Each run packs its start into the high 16 bits and its length into the low 16
                // bits, followed by its color. For example, start 5 and length 3 give (5 << 16) +
                // 3.
                runs[runCount << 1] = (runStart << 16) + pos - runStart;
                runs[(runCount << 1) + 1] = color;
                runStart = pos;
                // An index outside colorPalette keeps the current color but still starts a new run.
                if (colorIndex < colorPalette.length) {
                    color = colorPalette[colorIndex];
                }
                runCount++;
            }
        }
        // Text without markers sets numberLayout to null so the caller can draw it in one color;
        // otherwise the closing run covers from the last marker to the end of the text.
        if (runCount > 0) {
            runs[runCount << 1] = (runStart << 16) + pos - runStart;
            runs[(runCount << 1) + 1] = color;
            runCount++;
            numberLayout = new int[runCount << 1];
            System.arraycopy(runs, 0, numberLayout, 0, numberLayout.length);
        } else {
            numberLayout = null;
        }
        char[] result = new char[buffer.length()];
        buffer.getChars(0, result.length, result, 0);
        buffer.setLength(0);
        return result;
    }

    // A non-negative index reads an entry of a packed file, otherwise the whole resource is read.
    private static byte[] loadResource(String name, int index) {
        if (index >= 0) {
            return readPackEntry(name, index);
        }
        return readResourceFile(name);
    }

    private static final byte[] readResourceFile(String name) {
        setOverlay(0);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // Copies one byte at a time until -1; any failure, including a missing resource, ends
            // up in an empty array rather than null.
            InputStream resourceAsStream = midlet.getClass().getResourceAsStream(name);
            int read;
            while ((read = resourceAsStream.read()) != -1) {
                stream.write(read);
            }
            resourceAsStream.close();
        } catch (Exception e) {}
        setOverlay(-1);
        return stream.toByteArray();
    }

    private static DataInputStream openResourceStream(String name, int index) {
        setOverlay(0);
        setOverlay(-1);
        // Lends the pack stream out by opening the pack, skipping to the entry, handing that
        // stream back, and then restoring the caller's pack state. The returned stream is then no
        // longer tracked by dataStream.
        if (index >= 0) {
            DataInputStream oldStream = dataStream;
            String oldName = dataName;
            int oldPosition = dataPosition;
            int[] oldOffsets = chunkOffsets;
            dataStream = null;
            dataName = null;
            chunkOffsets = null;
            openPack(name);
            int start = chunkOffsets[index];
            // Equal neighbouring offsets mark an empty entry, which gives null.
            if (start == chunkOffsets[index + 1]) {
                dataStream = oldStream;
                dataName = oldName;
                dataPosition = oldPosition;
                chunkOffsets = oldOffsets;
                return null;
            }
            try {
                // The skip is relative to dataPosition, which openPack leaves just past the offset
                // table.
                dataStream.skip(start - dataPosition);
            } catch (Exception e) {}
            DataInputStream entryStream = dataStream;
            dataStream = oldStream;
            dataName = oldName;
            dataPosition = oldPosition;
            chunkOffsets = oldOffsets;
            return entryStream;
        }
        return new DataInputStream(midlet.getClass().getResourceAsStream(name));
    }

    private static Image loadImage(String name, int index, int i2, int i3) {
        byte[] data = loadResource(name, index);
        return data != null && data.length != 0 ? Image.createImage(data, 0, data.length) : null;
    }

    private static int readValue(DataInputStream stream, int size) throws IOException {
        switch (size) {
            case 1:
                return stream.readByte() & 0xff;
            case 2:
                return stream.readShort() & 0xffff;
            case 4:
                return stream.readInt();
            default:
                return 0;
        }
    }

    private static Object loadArray1D(DataInputStream stream, int i1, int i2) {
        try {
            int length = readValue(stream, 2);
            int[] values = new int[length];
            for (int n = 0; n < length; n++) {
                values[n] = readValue(stream, 2);
            }
            return values;
        } catch (Exception e) {
            System.out.println("loadArray1D failed");
            return null;
        }
    }

    // Opens a packed resource file and reads its offset table.
    private static void openPack(String name) {
        // A null name closes the current pack. The same name as the open pack is a no-op, so the
        // stream position is kept.
        if (name == null) {
            closePack();
            return;
        }
        if (name.equals(dataName)) {
            return;
        }
        try {
            if (dataStream != null) {
                dataStream.close();
            }
            dataName = name;
            dataStream = new DataInputStream(midlet.getClass().getResourceAsStream(name));
            // The first 3 bytes are skipped. The next int is both the first entry's offset and the
            // size of the table in bytes, so it holds size / 4 offsets. For example, 40 gives 10
            // offsets and 9 entries, where entry i runs from offsets[i] to offsets[i+1].
            dataStream.skip(3L);
            dataPosition = dataStream.readInt();
            chunkOffsets = new int[dataPosition >> 2];
            chunkOffsets[0] = dataPosition;
            for (int n = 1; n < chunkOffsets.length; n++) {
                chunkOffsets[n] = dataStream.readInt();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void closePack() {
        try {
            if (dataStream != null) {
                dataStream.close();
            }
            dataStream = null;
            chunkOffsets = null;
            dataName = null;
            dataPosition = -1;
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static byte[] readPackEntry(String name, int index) {
        setOverlay(0);
        byte[] data = null;
        try {
            int reopened = 0;
            String oldName = dataName;
            // The pack is opened only when none is open or a different one is, and reopened marks
            // it for restoring afterwards.
            if (dataStream == null || dataPosition == -1 || !name.equals(oldName)) {
                openPack(name);
                reopened = 1;
            }
            int start = chunkOffsets[index];
            int end = chunkOffsets[index + 1];
            if (start < dataPosition) {
                // the stream cannot seek backwards, so the pack is reopened
                dataName = null;
                openPack(name);
            }
            dataStream.skip(start - dataPosition);
            data = new byte[end - start];
            dataStream.readFully(data);
            // Tracks the stream position for the next relative skip.
            dataPosition = end;
            // Puts back whichever pack was open before the call, so shared pack state is left as
            // the caller expects.
            if (reopened != 0) {
                closePack();
                if (oldName != null) {
                    openPack(oldName);
                }
            }
        } catch (Exception e) {}
        // Loaded entries can be large, so memory is reclaimed right away.
        System.gc();
        setOverlay(-1);
        return data;
    }

    private static void initMenu(int type) {
        setOverlay(3);
        setOverlay(-1);
        // Every menu holds at most 26 items; addMenuItem does no bounds check.
        itemTexts = new char[26][];
        entryType = new short[26];
        entryFlags = new byte[26];
        entryX = new short[26];
        entryY = new int[26];
        entryLength = new int[26];
        menuFirst = -1;
        entryPersistent = new boolean[26];
        menuCursor = -1;
        maxVisibleItems = 0;
        layoutMode = type;
        // Type 1 uses the same list layout as type 0.
        if (type == 1) {
            layoutMode = 0;
        }
        outputOpen = true;
        if (footerText == null) {
            footerText = getText(37);
        }
        dirtyFlag2 = true;
        layoutDirty = true;
    }

    private static void addMenuItem(int id, char[] text, boolean selected) {
        entryType[maxVisibleItems] = (short) id;
        entryLength[maxVisibleItems] = -1;
        itemTexts[maxVisibleItems] = text;
        if (selected) {
            menuCursor = maxVisibleItems;
        }
        maxVisibleItems++;
    }

    /**
     * Disables every item with the matching id, not just the first one.
     */
    private static void disableMenuItem(int id, boolean z1) {
        for (int n = 0; n < maxVisibleItems; n++) {
            if (entryType[n] == id) {
                entryPersistent[n] = true;
            }
        }
    }

    // Runs the menu loop until an item is chosen; returns the chosen item's id.
    private static int runMenu(int backId) {
        actionHandled = false;
        if (arrowImage2 == null) {
            coinImage = loadImage("/mb", -1, 0, 0);
            arrowImage2 = loadImage("/ma", -1, 0, 0);
        }
        switch (layoutMode) {
            case 0:
                {
                    // A disabled last item is left out of the layout height and width.
                    int itemCount = maxVisibleItems - (entryPersistent[maxVisibleItems - 1] ? 1 : 0);
                    int rowLineHeight = getGlyphHeight(0) + getCharSpacing(0);
                    iconHeight = rowLineHeight;
                    itemHeight = rowLineHeight;
                    extraSpacing = rowLineHeight;
                    if (menuTitle.length() > 0) {
                        initColors();
                        lineHeight = headerPadding + bottomMargin;
                    } else {
                        lineHeight = 0;
                        extraSpacing = 0;
                    }
                    pageSize = itemCount;
                    // The height counts a 2-pixel border, the title, the gap, and one more item
                    // row than is visible.
                    footerHeight = 2 + lineHeight + extraSpacing + (pageSize + 1) * itemHeight;
                    int maxHeight = (screenHeight << 1) / 3;
                    // The menu is limited to two thirds of the screen height. It shrinks the gap
                    // first, then room is made for the scroll arrow and rows are dropped, keeping
                    // at least 2.
                    if (footerHeight > maxHeight && extraSpacing != 0) {
                        extraSpacing = 1;
                        footerHeight -= itemHeight - extraSpacing;
                    }
                    if (footerHeight > maxHeight && pageSize > 2) {
                        footerHeight += arrowImage2 == null ? 0 : arrowImage2.getHeight();
                        while (footerHeight > maxHeight && pageSize > 2) {
                            pageSize--;
                            footerHeight -= itemHeight;
                        }
                    }
                    // Spare height goes back into the gap, capped by min.
                    if (footerHeight < maxHeight) {
                        footerHeight -= extraSpacing;
                        extraSpacing = min(itemHeight, maxHeight - footerHeight);
                        footerHeight += extraSpacing;
                    }
                    itemWidth = 0;
                    for (int n = 0; n < itemCount; n++) {
                        int width;
                        if ((width = measureText(0, itemTexts[n], 0, itemTexts[n].length)) > itemWidth) {
                            itemWidth = width;
                        }
                    }
                    if (hasPanelBorder) {
                        paddingX = 6;
                    } else {
                        paddingX = 0;
                    }
                    // Caps the width so one item height and the scrollbar still fit beside the
                    // text.
                    if (itemWidth > screenWidth - itemHeight - paddingX) {
                        itemWidth = screenWidth - itemHeight - paddingX;
                    }
                    break;
                }
            case 3:
                iconHeight = getGlyphHeight(0) + getCharSpacing(0);
                lineHeight = headerPadding + bottomMargin;
                centerY = layoutTable[8] + (iconHeight << 1) + lineHeight;
                break;
            default:
                break;
        }
        int backIndex = -1;
        // Scans downward so the lowest index with the back id wins.
        for (int n = maxVisibleItems - 1; n >= 0; n--) {
            if (entryType[n] == backId) {
                backIndex = n;
            }
        }
        // An empty menu returns -1 before any loop runs.
        if (maxVisibleItems <= 0) {
            return -1;
        }
        visibleCount = maxVisibleItems;
        if (menuCursor < 0) {
            for (int n = 0; n < maxVisibleItems; n++) {
                if (!entryPersistent[n]) {
                    menuCursor = n;
                    break;
                }
            }
            if (menuCursor < 0) {
                menuCursor = 0;
            }
        }
        tickTimer();
        firstVisibleIndex = 0;
        actionFired = false;
        menuResult = -1;
        resetKeys();
        savedHandle = switchMode(2, 0);
        popEntry(true);
        while (!actionFired) {
            frameStart = System.currentTimeMillis();
            int oldSelected = menuCursor;
            int consumeKey = 1;
            int oldPreviousKey = gameAction;
            int oldCurrentKey = inputCode;
            // Scrolling is adjusted before the selection moves, so the window follows the
            // selection. Wrapping from the first item to the last, or the reverse, jumps the
            // scroll to the other end.
            if (inputCode != 0 || gameAction != 0) {
                // keep the selection inside the visible rows
                switch (inputCode) {
                    case 1:
                        if (menuCursor == firstVisibleIndex) {
                            if (menuCursor == 0) {
                                firstVisibleIndex = maxVisibleItems - pageSize;
                                break;
                            }
                            firstVisibleIndex--;
                        }
                        break;
                    case 3:
                        if (menuCursor + 2 > firstVisibleIndex + pageSize) {
                            if (menuCursor + 2 > maxVisibleItems) {
                                firstVisibleIndex = 0;
                                break;
                            }
                            firstVisibleIndex++;
                        }
                        break;
                    default:
                        break;
                }
                dirtyFlag2 = true;
            }
            switch (inputCode) {
                case 1:
                    if (layoutMode != 3 && --menuCursor < 0) {
                        menuCursor = maxVisibleItems - 1;
                    }
                    break;
                case 2:
                case 4:
                    // Slider items (types 2 and 3) change their value with left and right. A held
                    // key is not consumed, so it keeps repeating, but the value changes at most
                    // every 100 ms and stays clamped to the range kept in entryY.
                    if (layoutMode != 3 && (entryFlags[menuCursor] == 2 || entryFlags[menuCursor] == 3) && !entryPersistent[menuCursor]) {
                        consumeKey = 0;
                        if (gameAction != inputCode) {
                            consumeKey = 1;
                        }
                        int value = entryX[menuCursor];
                        // The range packs the maximum in the high 16 bits and a signed minimum in
                        // the low 16 bits.
                        int maxValue = entryY[menuCursor] >> 16;
                        short minValue = (short) entryY[menuCursor];
                        if (consumeKey != 0 && !keyDown) {
                            break;
                        }
                        keyDown = false;
                        int step = 0;
                        if (System.currentTimeMillis() - lastKeyTime > 100L && (entryFlags[menuCursor] == 2 || entryFlags[menuCursor] == 3)) {
                            lastKeyTime = System.currentTimeMillis();
                            step = 1;
                        }
                        if (inputCode == 4 && value > minValue && (value -= step) < minValue) {
                            value = minValue;
                        }
                        if (inputCode == 2 && value < maxValue && (value += step) > maxValue) {
                            value = maxValue;
                        }
                        entryX[menuCursor] = (short) value;
                    }
                    break;
                case 3:
                    if (layoutMode != 3 && ++menuCursor >= maxVisibleItems) {
                        menuCursor = 0;
                    }
                    break;
                case 9:
                case 10:
                    // A dialog (type 3) always chooses item 0 when confirmed.
                    if (layoutMode == 3) {
                        if (!entryPersistent[0]) {
                            menuResult = entryType[0];
                            actionFired = true;
                        }
                    } else {
                        switch (entryFlags[menuCursor]) {
                            case 0:
                            case 2:
                            case 3:
                            case 4:
                                if (!entryPersistent[menuCursor]) {
                                    menuResult = entryType[menuCursor];
                                    actionFired = true;
                                }
                                break;
                            // Type 1 items toggle between 0 and 1 in place, and the menu stays
                            // open.
                            case 1:
                                if (!entryPersistent[menuCursor]) {
                                    entryX[menuCursor] = (short) (1 - entryX[menuCursor]);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 11:
                case 14:
                    if (backIndex >= 0) {
                        menuResult = entryType[backIndex];
                        actionFired = true;
                        menuCursor = backIndex;
                        actionFired = true;
                    }
                    break;
                default:
                    break;
            }
            if (consumeKey != 0) {
                resetKeys();
            } else {
                // An unconsumed key is put back so it can repeat on the next frame.
                gameAction = oldPreviousKey;
                inputCode = oldCurrentKey;
            }
            if (oldSelected != menuCursor) {
                tickTimer();
            }
            // Items with an extra index of 0 or more have their value reset every frame.
            for (int n = 0; n < maxVisibleItems; n++) {
                if (entryLength[n] >= 0) {
                    entryX[n] = 0;
                }
            }
            if (!actionFired && menuText != null) {
                scrollText(0);
            }
            if (!actionFired) {
                paintFrame();
                waitFrame();
            }
        }
        popEntry(false);
        switchMode(savedHandle, -1);
        // The item arrays are dropped after the loop. Ids and values are kept only when
        // outputOpen is false, so callers can read them.
        itemTexts = null;
        entryFlags = null;
        entryY = null;
        entryLength = null;
        layoutText((char[]) null, -1);
        entryPersistent = null;
        if (backIndex >= 0) {
            actionHandled = menuResult == entryType[backIndex];
        }
        if (outputOpen) {
            entryType = null;
            entryX = null;
            maxVisibleItems = 0;
        }
        frameStart = System.currentTimeMillis();
        return menuResult;
    }

    private static int showConfirm(char[] text, char[][] options) {
        initMenu(3);
        layoutText(text, 1);
        addMenuItem(0, getText(27), true);
        addMenuItem(1, getText(26), false);
        return runMenu(1);
    }

    private static void showMessage(char[] text, int time, int i1) {
        layoutText(text, 2);
        selectedIndex = time;
        if (time == -1) {
            selectedIndex = defaultItem;
        }
        // A key equal to noEvent survives the key clearing both before and after the message.
        int keepKey = inputCode == noEvent ? 1 : 0;
        resetKeys();
        if (keepKey != 0) {
            inputCode = noEvent;
        }
        savedHandle = switchMode(2, 1);
        contextFlag = 1;
        System.currentTimeMillis();
        actionFired = false;
        actionHandled = false;
        while (!actionFired) {
            frameStart = System.currentTimeMillis();
            scrollText(2);
            if (!actionFired) {
                paintFrame();
                waitFrame();
            }
        }
        switchMode(savedHandle, -1);
        savedHandle = -1;
        layoutText((char[]) null, -1);
        frameStart = System.currentTimeMillis();
        int keepKeyAfter = inputCode == noEvent ? 1 : 0;
        resetKeys();
        if (keepKeyAfter != 0) {
            inputCode = noEvent;
        }
    }

    // Sleeps out the rest of a 50 ms frame, carrying over the sleep error.
    private static int waitFrame() {
        long before = System.currentTimeMillis();
        int delay;
        // The frame budget is 50 ms counted from frameStart, plus the carry left by the last
        // oversleep or undersleep. For example, 30 ms of work with a carry of -5 gives a 15 ms
        // sleep. At least 1 ms is always slept.
        if ((delay = (int) (50L - before + frameStart + drawStep)) > 0) {
            sleepAdjusted(delay);
        } else {
            sleepAdjusted(1);
        }
        long after;
        int elapsed = (int) ((after = System.currentTimeMillis()) - frameStart);
        // The carry is capped at 1000 ms, so one long stall cannot pile up.
        if ((drawStep = (int) (delay - (after - before))) > 1000) {
            drawStep = 1000;
        }
        return advanceTime(elapsed);
    }

    // Closes the store until every open reference to it is released.
    private static void closeRecordStore(RecordStore store) {
        if (store == null) {
            return;
        }
        int closed = 0;
        // Repeats closing until RecordStoreNotOpenException, since every open on the store has to
        // be matched by a close. Any other exception keeps the loop going.
        while (closed == 0) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                closed = 1;
            } catch (Exception e) {}
        }
    }

    private static byte[] readRecord(String name) {
        try {
            // Reads the record with the highest id, as the newest save. Any failure, such as a
            // missing store, gives null.
            return (recordStore = RecordStore.openRecordStore(name, false)).getRecord(recordStore.getNextRecordID() - 1);
        } catch (Exception e) {
            return null;
        }
    }

    private static DataOutputStream openRecordForWrite(String name, boolean z1) {
        try {
            // Existing records are cleared by deleting the whole store, which has to be fully
            // closed first, and then creating it again.
            if ((recordStore = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
                closeRecordStore(recordStore);
                RecordStore.deleteRecordStore(name);
                recordStore = RecordStore.openRecordStore(name, true);
            }
            recordBuffer = new ByteArrayOutputStream();
            return new DataOutputStream(recordBuffer);
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord() {
        // The buffered bytes are added as a single new record in the store opened by
        // openRecordForWrite.
        byte[] data = recordBuffer.toByteArray();
        try {
            recordStore.addRecord(data, 0, data.length);
            recordBuffer.reset();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void createPlayer(int format, byte[] data) {
        if (format != -1 && data != null) {
            try {
                int type;
                // Bit 0x1000 marks an audio format, and bits 8 to 23 choose the content type. An
                // unknown type is passed on as null.
                if (((type = format & 0xffff00) & 0x1000) != 0) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(data);
                    String contentType;
                    switch (type & 0xffff00) {
                        case 4352:
                            contentType = "audio/midi";
                            break;
                        case 4608:
                            contentType = "audio/x-wav";
                            break;
                        case 4864:
                            contentType = "audio/amr";
                            break;
                        case 5120:
                            contentType = "audio/x-smaf";
                            break;
                        default:
                            contentType = null;
                            break;
                    }
                    Player newPlayer;
                    // State 100 means unrealized and 200 means realized, so the player steps
                    // forward through realize and prefetch, ignoring errors at each step.
                    if ((newPlayer = Manager.createPlayer(stream, contentType)).getState() == 100) {
                        try {
                            newPlayer.realize();
                        } catch (Exception e) {}
                    }
                    if (newPlayer.getState() == 200) {
                        try {
                            newPlayer.prefetch();
                        } catch (Exception e) {}
                    }
                    VolumeControl control;
                    if ((control = (VolumeControl) newPlayer.getControl("VolumeControl")) != null) {
                        control.setLevel(volumeLevel);
                    }
                    musicPlayer = newPlayer;
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void stopPlayer(boolean z1) {
        Player oldPlayer = musicPlayer;
        musicPlayer = null;
        if (oldPlayer != null) {
            // State 400 means started; a playing player is stopped before it is closed. The field
            // is cleared first so other code does not use a player that is closing.
            if (oldPlayer.getState() == 400) {
                try {
                    oldPlayer.stop();
                } catch (Exception e) {}
            }
            try {
                oldPlayer.close();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void loadTextTable(InputStream stream)
    {
        try
        {
            // Text table header: entry count, 16 bits little-endian, low byte first.
            int count = stream.read() & 0xFF;
            count |= (stream.read() & 0xFF) << 8;
            textTable = new char[count][];

            // Longest entry in chars; sizes the one scratch buffer reused for every entry.
            int bufLen = stream.read() & 0xFF;
            bufLen |= (stream.read() & 0xFF) << 8;

            // Each range is 3 values: first code, code count, and the 16-bit char that the first
            // code maps to.
            int rangeCount = stream.read();
            int[] ranges = new int[rangeCount * 3];
            for (int i = 0; i < ranges.length; i += 3)
            {
                ranges[i] = stream.read() & 0xFF;
                ranges[i + 1] = stream.read() & 0xFF;
                ranges[i + 2] = (stream.read() & 0xFF) | ((stream.read() & 0xFF) << 8);
            }

            // Two header bytes are read and discarded to keep the stream aligned.
            stream.read();
            stream.read();

            int subCount = stream.read() & 0xFF;
            subCount |= (stream.read() & 0xFF) << 8;
            // Two bytes per substitution record are skipped; subCount records are never stored.
            for (int i = subCount << 1; i > 0; i--)
            {
                stream.read();
            }

            char[] buf = new char[bufLen];
            // Each entry is a run of byte codes ended by 0xFF; a code maps through the first range
            // containing it, e.g. range (10, 5, 0x400) turns code 12 into char 0x402.
            for (int i = 0; i < textTable.length; i++)
            {
                int pos = 0;
                int code;
                while ((code = stream.read() & 0xFF) != 0xFF)
                {
                    int r = 0;
                    while (r < ranges.length)
                    {
                        if (code >= ranges[r] && code < ranges[r] + ranges[r + 1])
                            break;
                        r += 3;
                    }
                    // A code outside every range leaves r at ranges.length and the lookup throws;
                    // the catch below then ends loading with later entries left null.
                    buf[pos++] = (char) (code - ranges[r] + ranges[r + 2]);
                }
                // The entry is copied out at its exact length so the shared buffer can be reused.
                textTable[i] = new char[pos];
                System.arraycopy(buf, 0, textTable[i], 0, pos);
            }

            stream.close();
        }
        catch (Exception e) {}
    }

    private static char[] getText(int id)
    {
        char[] result;
        // Id -2 takes the assembled text buffer and empties it, so a second call with -2 returns
        // an empty array.
        if (id == -2)
        {
            int len = textBuffer.length();
            result = new char[len];
            textBuffer.getChars(0, len, result, 0);
            textBuffer.setLength(0);
        }
        else if (id <= -3)
        {
            result = getAppProperty2(manifestKeys[-id - 3]);
        }
        else
        {
            // Out-of-range ids give an empty array instead of throwing.
            result = ((id >= 0 && id < textTable.length) ? textTable[id] : new char[0]);
        }

        return result;
    }

    private static void substitutePlaceholder(int index, char[] substr)
    {
        String buf = textBuffer.toString();
        int found = -1;

        int delta = 0;
        // The placeholder is always ":0:"; the index argument does not change it.
        String placeholder = new StringBuffer().append(':').append(0).append(':').toString();
        // positions are searched in the original text and shifted into the edited buffer
        while ((found = buf.indexOf(placeholder, found + 1)) >= 0)
        {
            int offset = found + delta;
            textBuffer.delete(offset, offset + placeholder.length());
            textBuffer.insert(offset, substr);
            // Each replacement shifts later matches by the length difference, e.g. replacing ":0:"
            // with 5 chars moves each later match right by 2.
            delta += substr.length - placeholder.length();
        }
    }

    private static char[] getAppProperty2(String key)
    {
        String val = ((MIDlet)midlet).getAppProperty(key);
        if (val == null)
            val = "";
        return val.toCharArray();
    }

    private static void setClipClamped(Graphics g, int x, int y, int w, int h)
    {
        // A negative origin is cut off by shrinking the size, e.g. x=-3, w=10 becomes x=0, w=7.
        if (x < 0)
        {
            w += x;
            x = 0;
        }
        if (y < 0)
        {
            h += y;
            y = 0;
        }
        // Sizes are clamped at zero so an empty intersection becomes an empty clip, never a
        // negative one.
        if (w < 0)
            w = 0;
        if (h < 0)
            h = 0;
        g.setClip(x, y, w, h);
    }

    private static void setClipAndSave(Graphics g, int x, int y, int w, int h)
    {
        // The logical clip is kept unclamped here so later intersections use the requested
        // rectangle, not the clamped one.
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        setClipClamped(g, x, y, w, h);
    }

    private static void setClipIntersect(Graphics g, int x, int y, int w, int h)
    {
        // Intersects with the saved logical clip, not the Graphics clip; it does not change the
        // saved values.
        int ix = (clipX > x ? clipX : x);
        int iy = (clipY > y ? clipY : y);
        int iw = (clipX + clipWidth < x + w ? clipX + clipWidth : x + w) - ix;
        int ih = (clipY + clipHeight < y + h ? clipY + clipHeight : y + h) - iy;
        setClipClamped(g, ix, iy, iw, ih);
    }

    private static int[] saveClip(Graphics g)
    {
        // Slots 0-3 hold the device clip, slots 4-7 the logical clip.
        int[] saved = new int[8];
        saved[0] = g.getClipX();
        saved[1] = g.getClipY();
        saved[2] = g.getClipWidth();
        saved[3] = g.getClipHeight();
        saved[4] = clipX;
        saved[5] = clipY;
        saved[6] = clipWidth;
        saved[7] = clipHeight;
        return saved;
    }

    private static void restoreClip(Graphics g, int[] saved)
    {
        // The logical clip is restored first because setClipAndSave also sets the device clip; the
        // device clip then overrides it.
        setClipAndSave(g, saved[4], saved[5], saved[6], saved[7]);
        setClipClamped(g, saved[0], saved[1], saved[2], saved[3]);
    }

    private static int max(int a, int b)
    {
        return (a >= b ? a : b);
    }

    private static int min(int a, int b)
    {
        return (a <= b ? a : b);
    }

    // uniform value in [0, n)
    private static int nextRandom(int n)
    {
        // The 32-bit value is scaled into [0, n) by multiplying and shifting, avoiding modulo
        // bias, e.g. 0x80000000 with n=8 gives 4.
        long r = randoms[0].nextInt() & 0xFFFFFFFFL;
        return (int)(r * n >> 32);
    }

    private static void collectGarbage()
    {
        for (int i = 0; i < 4; i++)
            System.gc();
    }

    private static int measureText(int id, char[] s, int off, int len)
    {
        int width = 0;
        String chars = fontCharSets[id];
        int[] codes = (glyphCodes[id]);
        // Font metrics: high byte is the space width, low signed byte the spacing added after each
        // glyph.
        int defaultWidth = bossHealth[id] >>> 8;
        byte spacing = (byte) bossHealth[id];
        // When fixed width is on, the charset holds two chars per glyph, so the index is halved.
        int shift = (!fontNoFixedWidth[id] ? 1 : 0);
        for (int i = off + len - 1; i >= off; i--)
        {
            char c = s[i];
            int idx = chars.indexOf(c) >> shift;
            if (idx >= 0)
                width += (codes[idx] >>> 8 & 0xFF) + spacing;
            else if (c == 32)
                width += defaultWidth + spacing;
        }
        // Spacing follows every glyph but the last, so one trailing spacing is removed; empty
        // input gives -spacing.
        width -= spacing;
        return width;
    }

    private static int measureChar(int id, char ch, boolean spacing)
    {
        int width = 0;
        String chars = fontCharSets[id];
        int[] codes = (glyphCodes[id]);
        int defaultWidth = bossHealth[id] >>> 8;
        // The spacing byte is added only on request, so widths can be taken with or without it.
        byte extra = (byte) (spacing ? bossHealth[id] & 0xFF : 0);
        int shift = (!fontNoFixedWidth[id] ? 1 : 0);
        int idx = chars.indexOf(ch) >> shift;
        if (idx >= 0)
            width += (codes[idx] >>> 8 & 0xFF) + extra;
        else if (ch == 32)
            width += defaultWidth + extra;
        return width;
    }

    private static int getCharSpacing(int id)
    {
        // Line height from the packed short: high byte minus low byte.
        return (fontSpacing[id] >>> 8) - (fontSpacing[id] & 0xFF);
    }

    private static int getGlyphHeight(int id)
    {
        // Always reads font 0's metrics whatever id is given.
        return fontSpacing[0] & 0xFF;
    }

    private static void drawText(int id, char[] s, int off, int len, int x, int y)
    {
        if (len <= 0) return;

        Graphics g = activeGraphics;
        int tx = x, ty = y;
        String chars = fontCharSets[id];
        int[] advances = (glyphAdvances[id]);
        int[] codes = (glyphCodes[id]);
        int spaceWidth = bossHealth[id] >>> 8;
        byte spacing = (byte) bossHealth[id];
        Image img = fontSheets[id];
        boolean hasFixedWidth = (!fontNoFixedWidth[id]);
        int bgColor = colorBuffer[id];
        boolean hasBg = (fontHasColor[id]);
        int[][] bgRects = null;
        int end = off + len;
        int i = (hasFixedWidth ? 1 : 0);
        int[] clip = saveClip(g);
        if (hasBg)
        {
            bgRects = (glyphColorRects[id]);
            activeGraphics.setColor(bgColor);
        }
        for (int j = off; j < end; j++)
        {
            char c = s[j];
            int idx = chars.indexOf(c) >> i;
            if (idx >= 0)
            {
                int adv = advances[idx];
                int code = codes[idx];
                // Glyph code: top byte clip left, next byte clip top, third byte advance; advance
                // holds sheet position and glyph width and height.
                int clipRight = code >>> 24;
                int clipTop = code >>> 16 & 0xFF;
                // The whole sheet is drawn offset so only the glyph falls inside the clip.
                int srcX = tx - (adv >>> 24) + clipRight;
                int srcY = ty - (adv >>> 16 & 0xFF) + clipTop;
                setClipIntersect(g, tx + clipRight, ty + clipTop, adv >>> 8 & 0xFF, adv & 0xFF);
                // 0xFF00FF means no background color, so background rects are skipped.
                if (hasBg && bgColor != 0xFF00FF)
                {
                    int[] rects = bgRects[idx];
                    for (int r = rects.length - 1; r >= 0; r--)
                    {
                        int rc = rects[r];
                        g.fillRect(tx + (rc >>> 24), ty + (rc >>> 16 & 0xFF), rc >>> 8 & 0xFF, rc & 0xFF);
                    }
                }
                g.drawImage(img, srcX, srcY, 0);
                tx += (code >>> 8 & 0xFF) + spacing;
            }
            else if (c == 32)
                tx += spaceWidth + spacing;
        }
        // Restores the caller's clip, which each glyph changed.
        restoreClip(g, clip);
    }

    private static int measureString(int id, String s)
    {
        char[] chars = s.toCharArray();
        // Always measures with font 0; the id argument is not used.
        return measureText(0, chars, 0, chars.length);
    }

    private static void drawString(int id, String s, int x, int y)
    {
        char[] chars = s.toCharArray();
        drawText(0, chars, 0, chars.length, x, y);
    }

    private static int[] wrapText(char[] text, char marker, int maxWidth, int totalHeight, int indent, int spacing, boolean done)
    {
        setOverlay(4);

        int width = 0;
        int count = text.length;
        int height = 0;
        int[] lines = new int[100];

        // Width of 'i' with spacing estimates the most characters a line can hold; 2 is used if
        // that is not positive.
        int charW = measureChar(0, 'i', true);
        if (charW <= 0) charW = 2;
        int charsPerLine = Math.max(maxWidth / charW, 1);

        int start = 0;
        int textLen = text.length;
        while (count >= 0 && height < 100)
        {
            int lineW = 0;
            int len = 0;
            count = Math.min(charsPerLine, textLen - start);
            int breakAt = -1;
            int wordEnd = -1;
            int newline = -1;
            int cut = -1;
            int lastSpace = -1;
            boolean truncated = false;
            if (count <= 0) break;
            // Chars after this point are left out, and the loop stops early at a word end or cut.
            for (int i = 0; i < count && wordEnd == -1 && cut == -1; i++)
            {
                // breakAt tracks the last position where the line still fit the width.
                if (lineW <= maxWidth) breakAt = i + 1;
                else if (lastSpace >= 0) break;
                char c = text[start + i];
                // Space marks a break point, '\\' a hard cut, '~' and '_' a newline, '|' becomes a
                // space that does not break.
                if (c == ' ') lastSpace = i;
                else if (cut == -1 && c == '\\') cut = i;
                else if (newline == -1 && c == '~') newline = i;
                else if (newline == -1 && c == '_') newline = i;
                else if (wordEnd == -1 && i == count - 1 && start + count == text.length)
                    wordEnd = i + 1;
                else if (c == '|')
                    text[start + i] = c = ' ';
                lineW += measureChar(0, c, true);
            }
            // Later checks win: newline beats word end, word end beats cut, cut beats last space.
            if (lastSpace > -1) count = lastSpace;
            if (cut > -1) count = cut;
            if (wordEnd > -1) count = wordEnd;
            if (newline > -1) count = newline;
            boolean newlineChar = true;
            // With no fitting break point the line is cut 3 chars short so a hyphen fits; the cut
            // char is not skipped.
            if (breakAt < count)
            {
                count = breakAt - 3;
                newlineChar = false;
                truncated = true;
            }
            int txtW;
            if ((txtW = measureText(0, text, start, count)) > width) width = txtW;
            // line entry: start in the high 16 bits, length below, bit 15 marks a hyphenated break
            lines[height] = (start << 16) + count + (truncated ? 32768 : 0);
            // Break chars are skipped only when the line ended at one, not after a hyphen cut.
            start += count + (newlineChar ? 1 : 0);
            height++;
        }

        // 16 header slots come before the packed lines; at most 100 lines are kept.
        int[] result = new int[height + 16];

        int totalLineH = getCharSpacing(0) + spacing;
        int avail = totalHeight / totalLineH;

        result[0] = height;
        result[15] = spacing;
        result[1] = avail;
        result[3] = -1;
        result[4] = 0;
        result[5] = width;
        result[6] = height * totalLineH;

        if (height > 0)
        {
            // Spare vertical space per line and the remainder left over.
            result[11] = avail * totalLineH / height;
            result[12] = avail * totalLineH % height;
        }

        result[10] = -1;
        result[9] = 0;
        result[13] = 0;
        System.arraycopy(lines, 0, result, 16, height);
        result[8] = 0;
        // Runs the layout page by page so slot 8 ends at the tallest page, then resets to the
        // first page.
        while (!isLayoutDone(result))
        {
            layoutLines(text, result);
            if (result[8] < result[7]) result[8] = result[7];
        }
        layoutLines(text, result);
        setOverlay(-1);
        return result;
    }

    private static void layoutLines(char[] text, int[] r)
    {
        if (isLayoutDone(r))
        {
            r[3] = -1;
            r[4] = 0;
        }
        // Slot 3 holds the first line of the page, slot 4 the line to start from next.
        int base = r[3] = r[4];
        int limit = r[1];
        if (limit > r[0] - base) limit = r[0] - base;
        int count = 0;
        int linesUsed = 0;
        r[14] = layoutBase;
        int slot = 0;
        while (count < limit)
        {
            int packed = r[base + 16 + count];
            int start = packed >>> 16;
            // Mask 32767 drops the hyphen flag bit from the length.
            int len = packed & 32767;
            int lastSpace = start;
            int w = measureText(r[13], text, start, len);
            if (w > slot) slot = w;
            for (int k = start; k < start + len; k++)
            {
                char ch = text[k];
                if (ch == ' ')
                {
                    // Counts words longer than 3 chars; the total adds to the vertical offset in
                    // slot 14.
                    if (k - lastSpace > 3) linesUsed++;
                    lastSpace = k;
                }
            }
            if (start + len - lastSpace > 3) linesUsed++;
            count++;
            if (text.length > start + len)
            {
                char nc = text[start + len];
                // '_' ends the page and resets the word count; '~' only ends the page.
                if (nc == '_') linesUsed = 0;
                if (nc == '~' || nc == '_') break;
            }
        }
        r[4] = base + count;
        r[2] = count;
        r[14] += linesUsed * layoutStep;
        // Page height is line count times line height plus the extra spacing in slot 15.
        r[7] = count * (getCharSpacing(r[13]) + r[15]);
        r[5] = slot;
        r[10]++;
    }

    private static boolean isLayoutDone(int[] r)
    {
        if (r == null) return true;
        if (r[4] >= r[0]) return true;
        return false;
    }

    private static void drawWrappedText(int x, int y, int w, int h, char[] text, int[] layout, int[] clip)
    {
        if (layout == null)
            layout = wrapText(text, (char) 0, screenWidth, 1000, 0, 2, true);
        int font = layout[13];
        if (clip == null)
        {
            clip = layoutWindow;
            // With no color runs given, one run covers the whole text in the font's current color.
            clip[0] = text.length;
            clip[1] = colorBuffer[font];
        }
        int lineH = getCharSpacing(font) + layout[15];
        int start = 16 + layout[3];
        int textW = layout[5];
        int lineX = x - (layout[5] >> 1);
        int bottom = layout[7] + y;
        int ci = 0;
        // Each run packs start and length into one int followed by a color; boundary is where the
        // run ends.
        int boundary = (clip[0] >>> 16) + (clip[0] & 65535);
        while (start < layout.length && y + lineH <= bottom)
        {
            int packed = layout[start];
            int off = packed >>> 16;
            int len = packed & 65535;
            while (off > boundary)
                boundary = (clip[ci += 2] >>> 16) + (clip[ci] & 65535);
            int bgColor = clip[ci + 1];
            colorBuffer[font] = bgColor;
            boolean wrapped = false;
            // Bit 15 of the length marks a hyphen cut: a hyphen is drawn after the line.
            if (len >>> 15 == 1)
            {
                len &= 32767;
                wrapped = true;
            }
            int segW = measureText(font, text, off, len);
            int segX;
            if ((segX = textW - segW >> 1) < 0) segX = 0;
            int placed = 0;
            // Lines that cross run boundaries are drawn in parts, each in its run's color.
            while (off + len > boundary)
            {
                int part;
                if ((part = boundary - off) > 0)
                {
                    drawText(font, text, off, part, lineX + segX + placed, y);
                    placed += measureText(font, text, off, part);
                    off += part;
                    len -= part;
                }
                boundary = (clip[ci += 2] >>> 16) + (clip[ci] & 65535);
                bgColor = clip[ci + 1];
                colorBuffer[font] = bgColor;
            }
            drawText(font, text, off, len, lineX + segX + placed, y);
            if (wrapped)
                drawText(font, hyphen, 0, 1, lineX + segX + segW, y);
            y += lineH;
            start++;
            // Slot 4 records how far drawing got so the next page starts there.
            layout[4] = start - 16;
            if (text.length > off + len)
            {
                char nc = text[off + len];
                if (nc == '~' || nc == '_') break;
            }
        }
    }

    private static int measureMaxWidth(int id, char[] text)
    {
        int max = -1;
        for (int i = text.length - 1; i >= 0; i--)
        {
            // Always measures with font 0 and without spacing; -1 is returned for empty text.
            int w = measureChar(0, text[i], false);
            if (w > max) max = w;
        }
        return max;
    }

    private static void allocChannel(int ch, int count)
    {
        chanVolume[ch] = new int[count];
        chanPitchOffset[ch] = new int[count];
        chanEnvelope[ch] = new int[count];
        chanVibrato[ch] = new int[count];
        chanPos[ch] = new int[count];
        chanSeq[ch] = new int[count];
        chanTimer[ch] = new int[count];
        chanDelay[ch] = new int[count];
        chanNote[ch] = new int[count];
    }

    private static void freeChannel(int ch)
    {
        chanVolume[ch] = null;
        chanPitchOffset[ch] = null;
        chanEnvelope[ch] = null;
        chanVibrato[ch] = null;
        chanPos[ch] = null;
        chanSeq[ch] = null;
        chanTimer[ch] = null;
        chanDelay[ch] = null;
        chanNote[ch] = null;
    }

    // negative bytes in a sequence are commands, the first non-negative one is the next note
    private static int nextNote(int ch, int ii)
    {
        byte note;
        // A negative timer stops the sequence; the current note is held.
        if (chanTimer[ch][ii] >= 0 && --chanTimer[ch][ii] <= 0)
        {
            chanTimer[ch][ii] = chanDelay[ch][ii];
            do
            {
                // Each read moves past the byte, so commands with an argument also take the byte
                // after.
                if ((note = levelScripts[chanSeq[ch][ii]][chanPos[ch][ii]++]) < 0)
                {
                    switch (note)
                    {
                        case -8:
                            // Command -8 sets the flag only on channels 1 and 3.
                            if (ch == 1 || ch == 3)
                                chanFlag[ch][ii] = true;
                            break;
                        case -6:
                            chanPitchOffset[ch][ii] = 0;
                            break;
                        case -5:
                            // Command -5 stops the channel by setting the timer to -1 and keeps
                            // the last note.
                            chanTimer[ch][ii] = -1;
                            return chanNote[ch][ii];
                        case -3:
                            chanSeq[ch][ii] = levelScripts[chanSeq[ch][ii]][chanPos[ch][ii]++];
                            if (chanSeq[ch][ii] < 0)
                                chanSeq[ch][ii] = 28 + nextRandom(8);
                            chanPos[ch][ii] = 0;
                            break;
                        case -2:
                            chanDelay[ch][ii] = levelScripts[chanSeq[ch][ii]][chanPos[ch][ii]++];
                            if (chanDelay[ch][ii] == 0)
                                chanDelay[ch][ii] = 4 + nextRandom(2);
                            chanTimer[ch][ii] = chanDelay[ch][ii];
                            break;
                        case -1:
                            // Command -1 loops back to the start of the current sequence.
                            chanPos[ch][ii] = 0;
                            break;
                    }
                }
            } while (note < 0);
            chanNote[ch][ii] = note;
        }
        return chanNote[ch][ii];
    }

    private static void initChannel(int ch, int ii, int seqIdx)
    {
        chanSeq[ch][ii] = seqIdx;
        chanPos[ch][ii] = 0;
        // A timer of 0 makes the next call fetch a note at once, since the decrement brings it to
        // -1... and it fails the >= 0 test only if already negative.
        chanTimer[ch][ii] = 0;
        chanDelay[ch][ii] = 5;
    }

    private static void resetChannel(int ii)
    {
        chanVolume[0][ii] = 1;
        chanPitchOffset[0][ii] = 2;
        initChannel(0, ii, 21);
        cellCounts[ii] = 50;
    }

    private static void updateGame() {
        // While the screen is in state 8, key action 10 leaves the game at once, before any phase
        // or timer logic runs this tick.
        if (gameMode == 8 && gameAction == 10) {
            setNextState(7, false);
            return;
        }
        // Phase is a small state machine. 16 lays out the playfield once, 11 starts a round, 12 is
        // live play, 14 leads into the summary, 15 handles a lost life, 17 to 20 run the bonus
        // tally, and 21 skips it. Several cases deliberately fall through into the next one.
        switch (maxRows) {
            case 16:
                // The panel image being null marks the first entry into phase 16. The layout
                // values computed here (boardOffset, randomValue, spriteOffsetX, spriteBottomY) stay in use until
                // backgroundImage2 is cleared.
                if (backgroundImage2 == null) {
                    backgroundImage2 = loadImage("/g", -1, 0, 0);
                    boardOffset = 0;
                    int top = groundY(scaleToSpriteSpan(startRow));
                    int minTop = groundLevel + max(barImageA.getHeight(), badgeIcon.getHeight()) + 1;
                    if (top < minTop) {
                        // hide rows until the remaining ones fit below the header
                        while (groundY(0) - minTop < 13 * (bossFrameHeight - boardOffset) >> 1) {
                            boardOffset++;
                        }
                        top = groundY(0) - (13 * (bossFrameHeight - boardOffset) >> 1);
                    }
                    // randomValue is a 16.16 fixed-point distance per visible row. It is tuned in
                    // steps of 4096 and then 512 until scaleToSpriteSpan(randomValue) maps exactly onto the
                    // chosen top row.
                    randomValue = (groundY(top) << 16) / (bossFrameHeight - boardOffset);
                    while (groundY(scaleToSpriteSpan(randomValue)) > top) {
                        randomValue += 4096;
                    }
                    // The coarse loop can overshoot upward, so this finer loop steps back until
                    // the row is no longer above top.
                    while (groundY(scaleToSpriteSpan(randomValue)) < top) {
                        randomValue -= 512;
                    }
                    spriteOffsetX = enemyFrameWidth - spriteSheet.getWidth() >> 1;
                    spriteBottomY = top + 1 + max(bossFrameHeight, 3 * (bossFrameHeight - boardOffset) >> 1);
                }
                // elapsedTicks is recomputed on every entry, even after the first. It depends only on
                // the current screen height and the panel image.
                elapsedTicks = screenHeight - backgroundImage2.getHeight();
                initPlayfield(0);
                levelNumber = frameTick;
                buildLevel();
                paintReady = true;
                levelLoaded = true;
                // fall through
            case 11:
                startRound();
                maxRows = 12;
                // fall through
            case 12:
                // messageTimer counts down here without changing phase. Other phases read it later
                // as a countdown or count-up from wherever it stopped.
                if (messageTimer > 0) {
                    messageTimer--;
                }
                // pauseCounter blocks catcher movement until it reaches zero. It is decremented only
                // on ticks where input is ignored.
                if (pauseCounter == 0) {
                    if (paused) {
                        if (gameAction == 4) {
                            shiftColumns(-1);
                        } else if (gameAction == 2) {
                            shiftColumns(1);
                        }
                    }
                } else {
                    pauseCounter--;
                }
                break;
            case 14:
                if (--messageTimer <= 0) {
                    summaryPlural = true;
                    summaryY = groundY(scaleToSpriteSpan(331776));
                    int lineStep = getGlyphHeight(0) + getCharSpacing(0);
                    // the widest digit sizes the number placeholders in the summary texts
                    char widestDigit = 'i';
                    int widestWidth = 0;
                    for (char digit = '0'; digit <= '9'; digit++) {
                        if (measureChar(0, digit, false) > widestWidth) {
                            widestWidth = measureChar(0, digit, false);
                            widestDigit = digit;
                        }
                    }
                    String twoDigits = "" + widestDigit + widestDigit;
                    // The heading is wrapped with room for a two-digit level number. The bonus
                    // lines reserve five and four digits.
                    summaryLineA = wrapWords(String.valueOf(getText(7)) + " " + twoDigits + " "
                            + String.valueOf(getText(29)), screenWidth - lineStep);
                    String fiveDigits = "" + widestDigit + widestDigit + widestDigit + widestDigit + widestDigit;
                    summaryLineB = wrapWords(fiveDigits + " " + String.valueOf(getText(18)),
                            screenWidth - lineStep);
                    String fourDigits = "" + widestDigit + widestDigit + widestDigit + widestDigit;
                    summaryLineC = wrapWords(fourDigits + " " + String.valueOf(getText(39)),
                            screenWidth - lineStep);
                    int summaryBottom;
                    // If the summary block would run into the bottom 28 pixels, it is moved up. If
                    // moving it pushes the top above boundsTop plus one line, the header is
                    // dropped and the block is nudged down by one line.
                    if ((summaryBottom = summaryY + lineStep * (summaryLineA.length + 1 + summaryLineB.length
                            + summaryLineC.length)) > screenHeight - 28
                            && (summaryY -= summaryBottom - screenHeight + 28) < boundsTop + lineStep) {
                        summaryY += lineStep - 1;
                        summaryPlural = false;
                    }
                    maxRows = 17;
                    messageTimer = 15;
                    stage = 1;
                    bonusAccum = 0;
                    bonusScore = 0;
                    break;
                }
                // When level is above 5, this sound flag is raised once, exactly 30 ticks into the
                // countdown. Even and odd levels pick different sounds.
                if (messageTimer == 30 && levelNumber > 5) {
                    cameraY |= (levelNumber & 1) == 0 ? 4194304 : 131072;
                }
                break;
            case 15:
                if (--messageTimer <= 0) {
                    // lives falls below zero only after the last life is spent. In that case the
                    // game and its buffers are torn down instead of retrying the level.
                    if (coins < 0) {
                        stopGame();
                        currentGraphics = null;
                        backBuffer = null;
                        releaseLevel();
                        clearActors();
                        resetActors();
                        paintReady = false;
                        levelLoaded = false;
                        setNextState(7, true);
                        dirtyFlag = true;
                        return;
                    }
                    // Retrying rebuilds the same level rather than advancing it. Score and
                    // frameTick are left as they are.
                    pendingWaveText = true;
                    releaseLevel();
                    resetActors();
                    buildLevel();
                    startRound();
                }
                break;
            case 17:
                // In every tally phase, key action 9 jumps to phase 21, which finishes all
                // remaining bonuses in a single tick.
                if (gameAction == 9) {
                    maxRows = 21;
                    break;
                }
                if (--messageTimer <= 0) {
                    stage++;
                    maxRows = 18;
                    messageTimer = 0;
                }
                break;
            case 18:
                if (gameAction == 9) {
                    maxRows = 21;
                    break;
                }
                // After a pause of 10 ticks, one bonus item is counted every fourth tick. Each
                // item adds 400. The pre-decrement means bonusCount ends at 0 rather than -1.
                if (messageTimer++ > 10 && (messageTimer & 3) == 0) {
                    if (--bonusCount < 0) {
                        bonusCount = 0;
                        stage++;
                        maxRows = 19;
                        messageTimer = 0;
                    } else {
                        bonusScore += 400;
                        score += 400;
                        bonusWidth = measureString(0, String.valueOf(score));
                        pendingBonusText = true;
                        bonusTextId = measureString(0, String.valueOf(bonusCount));
                        bonusDirty = true;
                    }
                    dirtyFlag = true;
                }
                break;
            case 19:
                if (gameAction == 9) {
                    maxRows = 21;
                    break;
                }
                if (messageTimer++ > 10) {
                    // addTimeBonus returns true when no time is left to convert. Until then, each
                    // tick adds 200 points.
                    if (addTimeBonus()) {
                        stage++;
                        maxRows = 20;
                        messageTimer = 0;
                    } else {
                        bonusAccum += 200;
                        score += 200;
                        bonusWidth = measureString(0, String.valueOf(score));
                        pendingBonusText = true;
                    }
                    dirtyFlag = true;
                }
                break;
            case 21:
                // skip the tally: add all remaining bonuses at once
                while (bonusCount-- > 0) {
                    bonusScore += 400;
                    score += 400;
                }
                bonusCount = 0;
                // When autoAdvance is already zero, the time conversion is skipped entirely.
                if (autoAdvance != 0) {
                    while (!addTimeBonus()) {
                        bonusAccum += 200;
                        score += 200;
                    }
                }
                bonusWidth = measureString(0, String.valueOf(score));
                pendingBonusText = true;
                bonusTextId = measureString(0, String.valueOf(bonusCount));
                bonusDirty = true;
                messageTimer = 0;
                maxRows = 20;
                stage = 3;
                // finishTally runs only on the skip path. The step-by-step tally reaches phase 20
                // without calling it.
                finishTally();
                // fall through
            case 20:
                // Phase 20 waits more than 25 ticks, or until key action 9 is pressed, before
                // moving to the next level.
                if (messageTimer++ <= 25 && gameAction != 9) {
                    break;
                }
                levelNumber++;
                frameTick++;
                // Level 49 is the last one. Going past it resets progress to level 0 and switches
                // to screen state 9 instead of building another level.
                if (levelNumber > 49) {
                    levelNumber = 0;
                    frameTick = 0;
                    level = 0;
                    currentGraphics = null;
                    backBuffer = null;
                    releaseLevel();
                    setNextState(9, true);
                    dirtyFlag = true;
                    return;
                }
                releaseLevel();
                gameOver = true;
                resetActors();
                buildLevel();
                startRound();
                break;
            default:
                break;
        }
        boolean timeRunning;
        // Timer modes: 0 drains time, 1 refills it up to bonusTotal, 2 waits reserve ticks
        // after time runs out, and 3 holds still. Only the end of mode 2 stops the round.
        switch (bonusState) {
            case 0:
                // Draining clamps autoAdvance at 0 and arms a 60-tick grace period before the life is
                // lost.
                if ((autoAdvance -= baseX) <= 0) {
                    autoAdvance = 0;
                    bonusState = 2;
                    reserve = 60;
                }
                timeRunning = true;
                break;
            case 1:
                if ((autoAdvance += meterFill) >= bonusTotal) {
                    autoAdvance = bonusTotal;
                    bonusTotal = 0;
                    bonusState = 0;
                }
                timeRunning = true;
                break;
            case 2:
                if (--reserve <= 0) {
                    bonusState = 3;
                    timeRunning = false;
                    break;
                }
                timeRunning = true;
                break;
            default:
                timeRunning = true;
                break;
        }
        // Losing to the timer returns before actors update, so no collision can happen on this
        // tick.
        if (!timeRunning) {
            // time is up: lose a life
            int sound = 16384;
            // Settings bit 0x4000 selects the alternate time-out sound.
            if ((cameraX & 0x4000) != 0) {
                sound = 32768;
            }
            cameraY |= sound;
            maxRows = 15;
            coins--;
            gameOver2 = true;
            messageTimer = 60;
            flashScreen();
            for (int index = 0; index < cellCount; index++) {
                freezeActor(index);
            }
            return;
        }
        updateFlyers();
        for (int index = 0; index < cellCount; index++) {
            // The item's screen row is saved before it moves, so a caught item can be drawn at the
            // position it was caught.
            cellAges[index] = chanVibrato[1][index];
            switch (chanVolume[1][index]) {
                case 1:
                    // A waiting item is released only once its delay has run out and its frame is
                    // 34.
                    if (--cellWeights[index] <= 0 && chanNote[0][index] == 34) {
                        chanVolume[1][index] = 2;
                        cellLevels[index] = 1;
                        cameraY |= eventBits[cellTargets[index]];
                        paused = true;
                    }
                    break;
                case 2:
                    {
                        if (gameAction == 1 && bestScore > 0) {
                            flashScreen();
                            bestScore--;
                            pendingLivesText = true;
                        }
                        int step;
                        // Key action 3 moves the item upward at a fixed step and also lowers its
                        // falling speed by 288 per tick.
                        if (gameAction == 3) {
                            step = -12288;
                            cellRows[index] -= 288;
                        } else {
                            cellRows[index] += cellYs[index];
                            // Velocity is held at its minimum once acceleration would push it
                            // lower, and acceleration is then switched off for good.
                            if (cellRows[index] < cellDepths[index]) {
                                cellYs[index] = 0;
                                cellRows[index] = cellDepths[index];
                            }
                            step = cellRows[index];
                        }
                        cellXs[index] += step;
                        slotPosFixed[1][index] = cellXs[index];
                        // An item pushed above row 0 is clamped there and removed.
                        if (slotPosFixed[1][index] < 0) {
                            slotPosFixed[1][index] = 0;
                            removeItem(index);
                        }
                        chanVibrato[1][index] = groundY(scaleToSpriteSpan(slotPosFixed[1][index]));
                        break;
                    }
                case 4:
                    chanEnvelope[1][index] += cellBonus[index];
                    // When the drift ends, the item snaps to its exact lane position and takes on
                    // its queued status and collidability.
                    if (--cellHealth[index] == 0) {
                        chanVolume[1][index] = cellSpeeds[index];
                        rowDirections[1][index] = cellFreed[index];
                        chanEnvelope[1][index] = columnX(rowSteps[1][index], cellDelays[index]);
                    }
                    break;
                default:
                    break;
            }
            switch (chanVolume[0][index]) {
                case 1:
                    // These expire only while input is enabled. They then switch to animation 22
                    // and raise a sound flag.
                    if (pauseCounter == 0 && --cellCounts[index] <= 0) {
                        chanVolume[0][index] = 0;
                        chanPitchOffset[0][index] = 0;
                        initChannel(0, index, 22);
                        cameraY |= 0x1000;
                    }
                    break;
                default:
                    break;
            }
            switch (chanVolume[2][index]) {
                case 1:
                    // While animation 24 or 25 is still showing, the catcher does not move. Each
                    // step moves it by 4096, one sixteenth of a 65536 unit.
                    if (chanSeq[2][index] != 24) {
                        slotPosFixed[2][index] += 4096;
                        if (--shotPower[index] <= 0) {
                            chanVolume[2][index] = 3;
                        }
                        updateColumn(index);
                    }
                    break;
                case 2:
                    if (chanSeq[2][index] != 25) {
                        slotPosFixed[2][index] -= 4096;
                        if (--shotPower[index] <= 0) {
                            chanVolume[2][index] = 3;
                        }
                        // A catcher rising to row 0 stops there. During a lost-life phase it
                        // switches to animation 27 and status 6 instead.
                        if (slotPosFixed[2][index] <= 0) {
                            slotPosFixed[2][index] = 0;
                            chanVolume[2][index] = 3;
                            if (maxRows == 15) {
                                initChannel(2, index, 27);
                                chanVolume[2][index] = 6;
                            }
                        }
                    }
                    break;
                case 3:
                    chanVolume[2][index] = 4;
                    initChannel(2, index, 11);
                    break;
                case 7:
                    slotPosFixed[2][index] += 4096;
                    if (chanEnvelope[2][index] < 0) {
                        chanVolume[2][index] = 0;
                    }
                    break;
                default:
                    break;
            }
            if (!gameOver2) {
                if (rowDirections[2][index] || shotActive[index]) {
                    // Only one item is handled per catcher per tick. Removing or bouncing an item
                    // ends the scan.
                    scan: for (int item = 0; item < cellCount; item++) {
                        if (slotEnabled[1][item] && rowDirections[1][item]
                                && (chanVolume[1][item] == 4 || rowSteps[1][item] == rowSteps[2][index])) {
                            int catcherRow = scaleToSpriteSpan(slotPosFixed[2][index]);
                            int itemRow = scaleToSpriteSpan(slotPosFixed[1][item]);
                            if (catcherRow + bossFrameHeight > itemRow && itemRow + bossFrameHeight > catcherRow
                                    && chanEnvelope[2][index] + enemyFrameWidth > chanEnvelope[1][item]
                                    && chanEnvelope[1][item] + bossFrameWidth > chanEnvelope[2][index]) {
                                int type = cellTargets[item];
                                int outcome = 0;
                                if (rowDirections[2][index]) {
                                    // Type 11 resolves to type 1 or type 2 depending on its
                                    // current frame.
                                    if (type == 11) {
                                        type = chanNote[1][item] == 27 ? 1 : 2;
                                    }
                                    // A reversed catcher swaps item types through remapTable,
                                    // for example 1 becomes 2 and 3 becomes 4, and the reversal is
                                    // used up. If the swap yields type 10 or 7, the catch is
                                    // cancelled and only a lane event is raised.
                                    if (shotHit[index]) {
                                        type = remapTable[type];
                                        shotHit[index] = false;
                                        if (type == 10 || type == 7) {
                                            if (difficulty < 5) {
                                                eventFlags |= 0x200;
                                                laneStates[rowSteps[2][index]] = 15;
                                            } else {
                                                eventFlags |= 0x100;
                                            }
                                            type = 0;
                                            initChannel(2, index, 11);
                                        }
                                    }
                                    switch (type) {
                                        case 1:
                                            applyBonus(index);
                                            break;
                                        case 13:
                                            launchFlyer(spawnFlyer(1, item), 3);
                                            // fall through
                                        case 2:
                                            applyPenalty(index);
                                            break;
                                        case 3:
                                            chanVolume[2][index] = 1;
                                            // A move count of 65536 keeps the catcher falling
                                            // until some other event stops it, unlike the 16-step
                                            // move of type 5.
                                            shotPower[index] = 65536;
                                            initChannel(2, index, 24);
                                            break;
                                        case 4:
                                            freezeActor(index);
                                            initChannel(2, index, 25);
                                            break;
                                        case 5:
                                            chanVolume[2][index] = 1;
                                            shotPower[index] = 16;
                                            initChannel(2, index, 24);
                                            break;
                                        case 6:
                                            chanVolume[2][index] = 2;
                                            shotPower[index] = 16;
                                            shotDone[index] = false;
                                            shotActive[index] = false;
                                            initChannel(2, index, 25);
                                            break;
                                        case 7:
                                            {
                                                // The first type-7 catch stuns the catcher for two
                                                // settle cycles. A catcher already marked completed
                                                // is instead removed and launched as an effect.
                                                if (!shotDone[index]) {
                                                    chanVolume[2][index] = 9;
                                                    rowDirections[2][index] = false;
                                                    shotReady[index] = true;
                                                    shotTimes[index] = 2;
                                                    initChannel(2, index, 12);
                                                    eventFlags |= 0x204;
                                                    laneStates[rowSteps[2][index]] = 3;
                                                    break;
                                                }
                                                chanVolume[2][index] = 0;
                                                shotDone[index] = true;
                                                shotActive[index] = false;
                                                rowDirections[2][index] = false;
                                                slotEnabled[2][index] = false;
                                                int effect = spawnFlyer(2, index);
                                                buttonState[effect] = 4096;
                                                buttonTimer[effect] = -4096;
                                                slotGravity[effect] = -1024;
                                                buttonY[effect] = 1;
                                                initChannel(3, effect, 10);
                                                break;
                                            }
                                        case 9:
                                            launchFlyer(spawnFlyer(1, item), 3);
                                            applyBonus(index);
                                            break;
                                        case 10:
                                            chanVolume[2][index] = 4;
                                            shotHit[index] = true;
                                            shotTimes[index] = 2;
                                            initChannel(2, index, 17);
                                            break;
                                        case 12:
                                            launchFlyer(spawnFlyer(1, item), 0);
                                            applyBonus(index);
                                            break;
                                        case 14:
                                            launchFlyer(spawnFlyer(1, item), 0);
                                            applyPenalty(index);
                                            break;
                                        case 15:
                                            chanVolume[2][index] = 3;
                                            // Below difficulty 5 this item only plays an effect.
                                            // From difficulty 5 upward it grants the reward.
                                            if (difficulty < 5) {
                                                launchFlyer(spawnFlyer(1, item), 1);
                                                break;
                                            }
                                            grantReward();
                                            break;
                                        case 16:
                                            launchDelivery(spawnFlyer(1, item), rowSteps[2][index]);
                                            applyBonus(index);
                                            break;
                                        case 17:
                                            launchDelivery(spawnFlyer(1, item), rowSteps[2][index]);
                                            applyPenalty(index);
                                            break;
                                        case 18:
                                            chanVolume[2][index] = 3;
                                            launchFlyer(spawnFlyer(1, item), 4);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // A catcher that cannot collide and is not guarding ignores
                                    // the item, which keeps falling.
                                    outcome = 2;
                                    if (shotActive[index]) {
                                        // a guarding catcher knocks the item away
                                        outcome = 1;
                                        // Each knock-away uses up one guard charge. When the
                                        // charges run out, the catcher becomes collidable again.
                                        if (--shotTimes[index] <= 0) {
                                            shotTimes[index] = 0;
                                            rowDirections[2][index] = true;
                                            shotActive[index] = false;
                                            initChannel(2, index, 11);
                                        } else {
                                            initChannel(2, index, 16);
                                        }
                                        int effect = spawnFlyer(1, item);
                                        buttonState[effect] = 2048 + nextRandom(2047);
                                        // The lowest bit of the random speed decides the
                                        // direction, so about half the bounces go left.
                                        if ((buttonState[effect] & 1) == 0) {
                                            buttonState[effect] = -buttonState[effect];
                                        }
                                        buttonTimer[effect] = -14336;
                                        buttonY[effect] = 3;
                                        initChannel(3, effect, chanSeq[1][item]);
                                    }
                                }
                                switch (outcome) {
                                    case 0:
                                        chanVibrato[1][item] = cellAges[item];
                                        removeItem(item);
                                        break scan;
                                    case 1:
                                        bounceItem(item);
                                        break scan;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
            chanVibrato[2][index] = groundY(scaleToSpriteSpan(slotPosFixed[2][index]));
        }
        // Once the round has ended during this tick, the clear and settle checks are skipped.
        if (gameOver2) {
            return;
        }
        boolean allCompleted = true;
        for (int index = 0; index < cellCount; index++) {
            if (!shotDone[index]) {
                allCompleted = false;
                break;
            }
        }
        if (allCompleted) {
            // every catcher is done: the level is cleared
            for (int index = 0; index < cellCount; index++) {
                initChannel(2, index, 26);
                chanVolume[2][index] = 8;
                shotDone[index] = false;
            }
            gameOver2 = true;
            maxRows = 14;
            // bestWave tracks the next unlocked level. It is capped so that finishing level 49
            // unlocks nothing further.
            if (bestWave < levelNumber + 1 && levelNumber < 49) {
                bestWave = levelNumber + 1;
            }
            messageTimer = 60;
            flashScreen();
            bonusState = 3;
            return;
        }
        // After the round's time has elapsed and every actor has settled, phase 11 starts a new
        // round. Stun and reversal counters go down by one per such round.
        if (System.currentTimeMillis() >= lastSpawnTime + delay) {
            boolean allSettled = true;
            for (int index = 0; index < cellCount; index++) {
                if (!cellDone[index]) {
                    allSettled = false;
                    break;
                }
            }
            if (allSettled) {
                maxRows = 11;
                for (int index = 0; index < cellCount; index++) {
                    if (shotReady[index]) {
                        if (--shotTimes[index] <= 0) {
                            shotReady[index] = false;
                            rowDirections[2][index] = true;
                            chanVolume[2][index] = 3;
                            initChannel(2, index, 11);
                            updateColumn(index);
                        }
                    } else if (shotHit[index] && --shotTimes[index] <= 0) {
                        shotHit[index] = false;
                        initChannel(2, index, 11);
                        updateColumn(index);
                    }
                }
            }
        }
    }

    // Sets up what a whole game keeps: the HUD buffer with its backdrop, the header and panel
    // layout, the counters and the flyer pool. Runs once per Play, before the level is known.
    private static void initPlayfield(int mode) {
        backBuffer = Image.createImage(screenWidth, screenHeight);
        currentGraphics = backBuffer.getGraphics();
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
        currentGraphics.drawImage(backgroundImage2, 0, elapsedTicks, 20);
        // The header: the lives icon and counter, then the bombs icon and counter; the score is
        // right-aligned on the same line.
        boundsTop = groundLevel + (lineHeight2 - getGlyphHeight(0) >> 1);
        currentGraphics.drawImage(barImageA, 1, groundLevel, 20);
        coinX = 2 + barImageA.getWidth();
        currentGraphics.drawImage(badgeIcon, coinX + coinAreaWidth, groundLevel, 20);
        bestX = coinX + coinAreaWidth + badgeIcon.getWidth() + 1;
        // The bottom panel holds the energy bar, the power strip and the token box.
        topY = screenHeight - groundImage.getHeight();
        currentGraphics.drawImage(groundImage, 0, topY, 20);
        rightX = screenWidth - 2;
        rowTextY = topY + (screenHeight - topY - 2 - getGlyphHeight(0) >> 1);
        mapX = rightX - coinAreaWidth - 2 - 5 * cellWidth;
        mapY = topY + (groundImage.getHeight() - cellHeight >> 1);
        barX = 2;
        barHeight = max(4, groundImage.getHeight() >> 1);
        barY = topY + (groundImage.getHeight() - barHeight >> 1);
        barWidth = mapX - 4 - barX;
        currentGraphics.setColor(0);
        currentGraphics.fillRect(barX, barY, barWidth, barHeight);
        currentGraphics.setColor(16777215);
        currentGraphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        // Each flyer route ends over the counter it feeds: energy bar, power strip, token box,
        // bombs and lives.
        buttonX[10] = barX + (barWidth - bossFrameWidth >> 1);
        buttonX[11] = mapX;
        buttonX[12] = rightX - coinAreaWidth;
        buttonX[13] = bestX;
        buttonX[14] = coinX;
        // Tokens are not saved, so every game starts without any.
        bonusCount = 0;
        bonusWidth = measureString(0, String.valueOf(score));
        bonusTextId = measureString(0, String.valueOf(bonusCount));
        pendingWaveText = true;
        pendingLivesText = true;
        pendingBonusText = true;
        bonusDirty = true;
        spawnCount = 0;
        resetActors();
        allocChannel(3, slotUsed.length);
        chanFlag[3] = new boolean[slotUsed.length];
        playMusic(0);
    }

    // Builds the board of the current level: columns, hatches and catchers, with a full energy
    // bar. Runs at every level start and every retry.
    private static void buildLevel() {
        // Every ten levels form a group with its own column count and item table.
        cellCount = cellsPerRow[levelNumber / 10];
        for (int layer = 0; layer < 3; layer++) {
            allocChannel(layer, cellCount);
        }
        for (int layer = 1; layer < 3; layer++) {
            rowSteps[layer] = new int[cellCount];
            rowDirections[layer] = new boolean[cellCount];
            slotPosFixed[layer] = new int[cellCount];
            slotEnabled[layer] = new boolean[cellCount];
        }
        chanFlag[1] = new boolean[cellCount];
        cellCounts = new int[cellCount];
        cellBonus = new int[cellCount];
        cellTargets = new int[cellCount];
        cellWeights = new int[cellCount];
        cellRows = new int[cellCount];
        cellYs = new int[cellCount];
        cellXs = new int[cellCount];
        cellDepths = new int[cellCount];
        cellSpeeds = new int[cellCount];
        cellHealth = new int[cellCount];
        cellDone = new boolean[cellCount];
        cellDelays = new int[cellCount];
        cellAges = new int[cellCount];
        cellFreed = new boolean[cellCount];
        cellLevels = new int[cellCount];
        shotDone = new boolean[cellCount];
        shotActive = new boolean[cellCount];
        shotReady = new boolean[cellCount];
        shotHit = new boolean[cellCount];
        shotTimes = new int[cellCount];
        shotPower = new int[cellCount];
        laneStates = new int[cellCount];
        for (int index = 0; index < cellCount; index++) {
            // The hatch hangs over its column at the top row; the catcher stands on the ground
            // below it.
            chanEnvelope[0][index] = columnX(index, cellCount);
            chanVibrato[0][index] = groundY(scaleToSpriteSpan(randomValue));
            initChannel(0, index, 23);
            rowSteps[2][index] = index;
            chanEnvelope[2][index] = chanEnvelope[0][index] + (bossFrameWidth - enemyFrameWidth) / 2;
            slotEnabled[2][index] = true;
            rowDirections[2][index] = true;
            chanVolume[2][index] = 3;
        }
        updateAllColumns();
        // A full bar drains faster on later levels.
        autoAdvance = 163840;
        baseX = 128 + (levelNumber << 2);
        bonusState = 0;
        bonusTotal = 0;
        gameOver2 = false;
        messageTimer = 60;
        stage = 0;
        bossWaveStarted = false;
        eventFlags = 0;
        // A quit before the level is won restores these.
        defaultX = coins;
        defaultY = bestScore;
    }

    // Opens every hatch and loads one item behind it.
    private static void startRound() {
        maxRows = 12;
        lastSpawnTime = System.currentTimeMillis();
        delay = 0;
        paused = false;
        byte[][] table = tableData[levelNumber / 10];
        int subLevel = levelNumber % 10;
        // Each table row is {type, sub-level, weight, sub-level, weight, ...} and the table ends
        // with {-1}; the weight at this sub-level is interpolated between the pairs around it.
        int[] weights = new int[table.length];
        int total = 0;
        for (int row = 0; table[row][0] >= 0; row++) {
            byte[] entry = table[row];
            for (int k = 1; k + 1 < entry.length; k += 2) {
                if (entry[k] <= subLevel) {
                    weights[row] = entry[k + 1];
                } else {
                    if (k > 1) {
                        weights[row] = entry[k - 1] + (entry[k + 1] - entry[k - 1]) * (subLevel - entry[k - 2]) / (entry[k] - entry[k - 2]);
                    }
                    break;
                }
            }
            total += weights[row];
        }
        for (int index = 0; index < cellCount; index++) {
            resetChannel(index);
            int row = 0;
            for (int pick = nextRandom(total); (pick -= weights[row]) >= 0; row++) {}
            int type = table[row][0];
            // Each plain item makes its own draw below cellScores.length: the first baseCounts
            // numbers of its group keep it plain, the next growthRatesUnused give it a token or
            // energy flyer, and the last baseSizes a bomb flyer.
            if (type == 1 || type == 2) {
                int group = levelNumber / 10;
                int draw = nextRandom(cellScores.length);
                if (draw >= baseCounts[group] + growthRatesUnused[group]) {
                    type = type == 1 ? 9 : 13;
                } else if (draw >= baseCounts[group]) {
                    type = (draw & 1) == 0 ? (type == 1 ? 16 : 17) : (type == 1 ? 12 : 14);
                }
            }
            // A queued lane event replaces the item of its column.
            if ((eventFlags & 0x200) != 0 && laneStates[index] != 0) {
                type = laneStates[index];
                laneStates[index] = 0;
            }
            cellTargets[index] = type;
            chanVolume[1][index] = 1;
            chanPitchOffset[1][index] = 1;
            cellWeights[index] = 10 + nextRandom(30);
            rowSteps[1][index] = index;
            chanEnvelope[1][index] = chanEnvelope[0][index];
            chanVibrato[1][index] = chanVibrato[0][index];
            cellXs[index] = randomValue;
            slotPosFixed[1][index] = cellXs[index];
            slotEnabled[1][index] = true;
            rowDirections[1][index] = true;
            chanFlag[1][index] = false;
            cellLevels[index] = 0;
            cellDone[index] = false;
            // Items fall in 16.16 rows per tick: they speed up by cellYs down to cellDepths.
            cellRows[index] = 0;
            cellYs[index] = -512;
            cellDepths[index] = -8192;
            initChannel(1, index, typeIndexes[type]);
        }
        eventFlags &= ~0x200;
    }

    // Drops everything built for one level; the HUD buffer, the layout and the progress stay.
    private static void releaseLevel() {
        for (int layer = 0; layer < 3; layer++) {
            freeChannel(layer);
            rowSteps[layer] = null;
            rowDirections[layer] = null;
            slotPosFixed[layer] = null;
            slotEnabled[layer] = null;
            chanFlag[layer] = null;
        }
        cellCount = 0;
        cellCounts = null;
        cellBonus = null;
        cellTargets = null;
        cellWeights = null;
        cellRows = null;
        cellYs = null;
        cellXs = null;
        cellDepths = null;
        cellSpeeds = null;
        cellHealth = null;
        cellDone = null;
        cellDelays = null;
        cellAges = null;
        cellFreed = null;
        cellLevels = null;
        shotDone = null;
        shotActive = null;
        shotReady = null;
        shotHit = null;
        shotTimes = null;
        shotPower = null;
        laneStates = null;
    }

    // Empties the flyer pool, so that no flyer of an earlier attempt delivers into this one.
    private static void resetActors() {
        for (int slot = 0; slot < slotUsed.length; slot++) {
            slotUsed[slot] = false;
        }
    }

    // Drops the flyer layer at the end of a game.
    private static void clearActors() {
        freeChannel(3);
        chanFlag[3] = null;
    }

    // A lost game starts the next one afresh.
    private static void stopGame() {
        resetSettings();
        saveGame();
    }

    // A catcher that has risen four rows is done; it stops there.
    private static void updateColumn(int col) {
        if (slotPosFixed[2][col] >= 262144) {
            slotPosFixed[2][col] = 262144;
            chanVolume[2][col] = 3;
            shotDone[col] = true;
        }
    }

    // A good catch lifts the catcher one row.
    private static void applyBonus(int index) {
        chanVolume[2][index] = 1;
        shotPower[index] = 16;
        initChannel(2, index, 24);
    }

    // A bad catch sinks the catcher one row.
    private static void applyPenalty(int index) {
        chanVolume[2][index] = 2;
        shotPower[index] = 16;
        shotDone[index] = false;
        shotActive[index] = false;
        initChannel(2, index, 25);
    }

    // Sinks the catcher all the way to the ground.
    private static void freezeActor(int index) {
        chanVolume[2][index] = 2;
        shotPower[index] = 65536;
        shotDone[index] = false;
        shotActive[index] = false;
    }

    // The caught or landed item leaves its column; its closing animation settles the column.
    private static void removeItem(int item) {
        slotEnabled[1][item] = false;
        rowDirections[1][item] = false;
        chanVolume[1][item] = 0;
        cellSpeeds[item] = 0;
        cellFreed[item] = false;
        int slot = spawnFlyer(1, item);
        buttonY[slot] = 4;
        buttonState[slot] = 0;
        buttonTimer[slot] = 0;
        initChannel(3, slot, 19);
    }

    // The knocked-away item leaves its column, which is settled at once.
    private static void bounceItem(int item) {
        slotEnabled[1][item] = false;
        rowDirections[1][item] = false;
        chanVolume[1][item] = 0;
        cellSpeeds[item] = 0;
        cellFreed[item] = false;
        cellDone[item] = true;
    }

    // A full power meter gives every catcher on the board a guard with one charge per meter cell.
    private static void grantReward() {
        for (int index = 0; index < cellCount; index++) {
            if (!slotEnabled[2][index]) {
                continue;
            }
            shotActive[index] = true;
            rowDirections[2][index] = false;
            shotTimes[index] = difficulty;
            initChannel(2, index, 15);
        }
    }

    // A power-up fills one more cell of the power meter, up to five.
    private static void applyPowerUp() {
        if (difficulty < 5) {
            difficulty++;
        }
    }

    // Energy refills the bar, unless the level is already over.
    private static void addEnergy(int energy) {
        if (bonusState != 3) {
            bonusTotal = min(max(bonusTotal, autoAdvance) + energy, 163840);
            meterFill = 2048;
            bonusState = 1;
        }
    }

    // Converts one step of the energy left into time bonus; true once none is left.
    private static boolean addTimeBonus() {
        if (autoAdvance <= 0) {
            autoAdvance = 0;
            return true;
        }
        autoAdvance = max(0, autoAdvance - 4096);
        return false;
    }

    // The skip key is still held: it must not skip the summary too.
    private static void finishTally() {
        gameAction = 0;
        dirtyFlag = true;
    }

    // A device cue; the key that set off a bomb is used up.
    private static void flashScreen() {
        display.flashBacklight(200);
        gameAction = 0;
    }

    // Slot 0 of the result holds the widest line, the others the word count at each line break
    private static int[] wrapWords(String text, int maxWidth)
    {
        // The word list has ten slots, so text that needs more than nine line breaks overruns it.
        int[] words = new int[10];
        int textW = measureString(0, text);
        int p = -1;
        int wordCount = 0;
        int index = 1;
        words[0] = 0;
        // Each pass cuts one line off the front of the text and repeats until the remainder fits
        // within maxWidth.
        for (; textW > maxWidth; textW = measureString(0, text)) {
            int n;
            // Words are added while the prefix up to the next space stays narrower than maxWidth;
            // p ends on the space before the first word that would not fit.
            for (; measureString(0, text.substring(0, (n = text.indexOf(32, p + 1)) != -1 ? n : text.length())) < maxWidth; p = n) {
                wordCount++;
            }
            // A single word wider than maxWidth leaves p at -1, and substring(0, -1) then throws.
            words[0] = max(words[0], measureString(0, text.substring(0, p)));
            // Counts are cumulative over the whole text, not per line; drawMessageBox steps its
            // word counter up to each of these totals.
            words[index++] = wordCount;
            text = text.substring(p + 1);
            p = -1;
        }
        // The last line, which fits, also counts toward the widest width in slot 0.
        words[0] = max(words[0], measureString(0, text.substring(0)));

        // The result is trimmed to the slots in use, so its length is one more than the number of
        // line breaks.
        int[] temp = new int[index];
        for (int i = 0; i < index; i++) {
            temp[i] = words[i];
        }
        return temp;
    }

    private static int drawMessageBox(Graphics g, String text, int y, int[] layout)
    {
        // Each line is one glyph height plus line spacing tall; the corner images are assumed to
        // be that size, since they are placed lineHeight apart around the text.
        int lineHeight = getGlyphHeight(0) + getCharSpacing(0);
        g.setColor(4473992);
        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
        if (layout.length == 1) {
            // With one line, the two corners sit half a line beyond each side of the text box,
            // centred on screen.
            g.drawImage(arrowImage, screenWidth - layout[0] - lineHeight >> 1, y, 20);
            g.drawImage(arrowImage, screenWidth + layout[0] - lineHeight >> 1, y, 20);
            fillBox(g, screenWidth - layout[0] >> 1, y, layout[0], lineHeight);
        } else {
            // With several lines, the corners are placed at the top and bottom rows on both sides,
            // and the side strips fill between them.
            g.drawImage(arrowImage, screenWidth - layout[0] - lineHeight >> 1, y, 20);
            g.drawImage(arrowImage, screenWidth - layout[0] - lineHeight >> 1, y + (layout.length - 1) * lineHeight, 20);
            g.drawImage(arrowImage, screenWidth + layout[0] - lineHeight >> 1, y, 20);
            g.drawImage(arrowImage, screenWidth + layout[0] - lineHeight >> 1, y + (layout.length - 1) * lineHeight, 20);
            // The side strips start half a line down and span (lines - 1) lines, joining the
            // round-cornered top and bottom rows.
            fillBox(g, screenWidth - layout[0] - lineHeight >> 1, y + (lineHeight >> 1), lineHeight, (layout.length - 1) * lineHeight);
            fillBox(g, screenWidth + layout[0] - lineHeight >> 1, y + (lineHeight >> 1), lineHeight, (layout.length - 1) * lineHeight);
            fillBox(g, screenWidth - layout[0] >> 1, y, layout[0], layout.length * lineHeight);
        }
        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
        int wordsPassed = 0;
        int wordEnd = 0;
        int lineStart = 0;
        // layout[line] is the running word total at the end of line; wordsPassed carries over
        // between lines so each scan only moves forward.
        for (int line = 1; line < layout.length; line++) {
            for (; wordsPassed < layout[line]; wordsPassed++) {
                wordEnd = text.indexOf(32, wordEnd + 1);
            }
            String row = text.substring(lineStart, wordEnd);
            lineStart = wordEnd + 1;
            drawString(0, row, screenWidth - measureString(0, row) >> 1, y);
            y += lineHeight;
        }
        // The final row starts at the last break, which is the space itself, so it keeps a leading
        // space; with one line wordEnd is 0 and the whole text is drawn.
        String row = text.substring(wordEnd);
        drawString(0, row, screenWidth - measureString(0, row) >> 1, y);
        // Returns the y just below the box, so the caller can stack further boxes.
        return y + lineHeight;
    }

    // Shows a message for the lowest flag that was achieved but not yet announced
    private static void announceNewFlags()
    {
        // The XOR and AND leave the bits achieved but not yet announced; bits announced but never
        // achieved are dropped.
        int newFlags = (cameraY ^ cameraX) & cameraY;
        if (cheatArmed && newFlags != 0) {
            int bit = 1;
            for (int i = 0; i < 32; i++) {
                if ((bit & newFlags) != 0) {
                    // Only one flag is announced per call, and it is marked before the message
                    // shows so the next call moves on to the next bit.
                    cameraX |= bit;
                    setOverlay(0);
                    setOverlay(-1);
                    resetKeys();
                    menuTitle = String.valueOf(getText(13));
                    menuIndex = 0;
                    // Each flag bit i has its own message text at index 40 + i.
                    showMessage(getText(i + 40), -2, 0);
                    dirtyFlag = true;
                    return;
                }
                bit <<= 1;
            }
        }
    }

    // Moves every column one place left (direction < 0) or right, wrapping at the ends
    private static void shiftColumns(int direction)
    {
        // Only layer 1 moves; other layers keep their columns.
        for (int col = 0; col < cellCount; col++) {
            int count = cellCount;
            int target;
            // The previous on-board state is kept before a wrap can clear it.
            cellFreed[col] = rowDirections[1][col];
            if (direction < 0) {
                // A column leaving the left edge wraps to the last column; it is pushed to depth 2
                // and taken off the board while it crosses.
                if (rowSteps[1][col] == 0) {
                    target = count - 1;
                    chanPitchOffset[1][col] = 2;
                    rowDirections[1][col] = false;
                } else {
                    target = rowSteps[1][col] - 1;
                    chanPitchOffset[1][col] = 1;
                }
            } else if (rowSteps[1][col] == count - 1) {
                target = 0;
                chanPitchOffset[1][col] = 2;
                rowDirections[1][col] = false;
            } else {
                target = rowSteps[1][col] + 1;
                chanPitchOffset[1][col] = 1;
            }
            // The step spreads the move over four ticks; for a wrap this is a large jump across
            // the whole row. Integer division drops any remainder.
            cellBonus[col] = (columnX(target, count) - columnX(rowSteps[1][col], count)) / 4;
            rowSteps[1][col] = target;
            // The state before the move is kept so it can be restored when the 4-tick move ends;
            // state 4 marks the move.
            cellSpeeds[col] = chanVolume[1][col];
            cellDelays[col] = count;
            chanVolume[1][col] = 4;
            cellHealth[col] = 4;
        }
        pauseCounter = 4;
    }

    private static void updateAllColumns()
    {
        for (int col = 0; col < cellCount; col++) {
            updateColumn(col);
        }
    }

    private static void drawGame(Graphics g)
    {
        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
        g.drawImage(backBuffer, 0, 0, 20);
        setClipAndSave(g, mapX, mapY, cellWidth * difficulty, cellHeight);
        g.drawImage(spriteSheet, mapX, mapY, 20);
        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
        // The bar fills in proportion to energy, with 163840 as full; for example, a 102-pixel bar
        // at energy 81920 fills 50 of its 100 inner pixels.
        int filled = (barWidth - 2) * autoAdvance / 163840;
        g.setColor(4255824);
        if (filled > 0) {
            g.fillRect(barX + 1, barY + 1, filled, barHeight - 2);
        }
        int alarmColor = 0;
        if (bonusState == 2) {
            // Bit 4 of reserve switches every four ticks between red and black.
            if ((reserve & 4) != 0) {
                alarmColor = 11141120;
            }
            g.setColor(alarmColor);
            // The alarm overlay covers the whole bar whenever energy is below full.
            if (autoAdvance < 163840) {
                g.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);
            }
        }

        // Changed HUD counters are redrawn into the HUD buffer; the text helpers draw through activeGraphics
        Graphics screenTextGraphics = activeGraphics;
        if (pendingWaveText || pendingLivesText || pendingBonusText || bonusDirty) {
            // The text helpers draw through the static activeGraphics, so it is pointed at the HUD
            // buffer for this block and then put back.
            Graphics savedTextGraphics = activeGraphics;
            activeGraphics = currentGraphics;
            int fieldHeight = getGlyphHeight(0);
            if (pendingWaveText) {
                // Each counter field is cleared by redrawing the HUD background under a clip that
                // covers just that field.
                setClipAndSave(currentGraphics, coinX, boundsTop, coinAreaWidth, fieldHeight);
                currentGraphics.drawImage(backgroundImage2, 0, elapsedTicks, 20);
                colorBuffer[0] = 16777130;
                drawString(0, String.valueOf(coins), coinX, boundsTop);
                pendingWaveText = false;
            }
            if (pendingLivesText) {
                setClipAndSave(currentGraphics, bestX, boundsTop, coinAreaWidth, fieldHeight);
                currentGraphics.drawImage(backgroundImage2, 0, elapsedTicks, 20);
                colorBuffer[0] = 16777130;
                drawString(0, String.valueOf(bestScore), bestX, boundsTop);
                pendingLivesText = false;
            }
            if (pendingBonusText) {
                // The clip uses the width last drawn, so a score that got shorter still has its
                // old digits wiped.
                setClipAndSave(currentGraphics, screenWidth - bonusBoxWidth - 1, boundsTop, bonusBoxWidth, fieldHeight);
                currentGraphics.drawImage(backgroundImage2, 0, elapsedTicks, 20);
                setClipAndSave(currentGraphics, 0, 0, screenWidth, screenHeight);
                colorBuffer[0] = 11206485;
                drawString(0, String.valueOf(score), screenWidth - bonusWidth - 1, boundsTop);
                bonusBoxWidth = bonusWidth;
                pendingBonusText = false;
            }
            if (bonusDirty) {
                setClipAndSave(currentGraphics, 0, 0, screenWidth, screenHeight);
                currentGraphics.setColor(11699038);
                currentGraphics.fillRect(rightX - coinAreaWidth, topY, coinAreaWidth, screenHeight - topY - 2);
                colorBuffer[0] = -1;
                drawString(0, String.valueOf(bonusCount), rightX - bonusTextId - (bossHealth[0] & 0xff), rowTextY);
                bonusDirty = false;
            }
            activeGraphics = savedTextGraphics;
        }
        setClipAndSave(screenTextGraphics, 0, 0, screenWidth, screenHeight);

        // Drawing goes by depth first, so everything at depth 0 in every column is drawn before
        // anything at depth 1. This gives the overlap order while columns move and wrap.
        for (int depth = 0; depth < 3; depth++) {
            for (int col = 0; col < cellCount; col++) {
                if (chanPitchOffset[2][col] == depth) {
                    if (slotEnabled[2][col]) {
                        drawFrame(g, enemySheet, gameMode == 8 ? nextNote(2, col) : chanNote[2][col], chanEnvelope[2][col], chanVibrato[2][col], enemyFrameWidth, enemyFrameHeight);
                    }
                    if (shotActive[col] && chanVolume[2][col] != 8) {
                        // At a fill level of 262144 the strip is pinned to a fixed top; otherwise
                        // it rides one large sprite height above the entity.
                        int top = slotPosFixed[2][col] == 262144 ? spriteBottomY : chanVibrato[2][col] - bossFrameHeight;
                        setClipAndSave(g, chanEnvelope[2][col] + spriteOffsetX, top, shotTimes[col] * cellWidth, min(cellHeight, bossFrameHeight - boardOffset - 1));
                        g.drawImage(spriteSheet, chanEnvelope[2][col] + spriteOffsetX, top, 20);
                        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
                    }
                }
                if (chanPitchOffset[1][col] == depth && slotEnabled[1][col]) {
                    if (chanVolume[1][col] == 1) {
                        // State 1 clips the sprite to an 18 by 17 window inside its cell; the clip
                        // is cleared again after drawing.
                        setClipAndSave(g, chanEnvelope[1][col] + 1, chanVibrato[1][col] + 3, 18, 17);
                    }
                    if (chanFlag[1][col] && cellLevels[col] > 0) {
                        // The effect frame alternates between 0 and 1 every four ticks; its drop
                        // doubles with the tick count until it reaches the sprite height.
                        int effectFrame = (cellLevels[col]++ & 4) >> 2;
                        int drop = cellLevels[col] < bossFrameHeight / 2 ? cellLevels[col] << 1 : bossFrameHeight;
                        drawFrame(g, bannerSheet, effectFrame, chanEnvelope[1][col] + bossFrameWidth / 2, chanVibrato[1][col] + drop, bannerHalfW, bannerH);
                    }
                    // Frames from 24 on come from the large sprite sheet
                    int frame = gameMode == 8 ? nextNote(1, col) : chanNote[1][col];
                    if (frame < 24) {
                        drawFrame(g, enemySheet, frame, chanEnvelope[1][col], chanVibrato[1][col], enemyFrameWidth, enemyFrameHeight);
                    } else {
                        drawFrame(g, bossSheet, frame - 24, chanEnvelope[1][col], chanVibrato[1][col], bossFrameWidth, bossFrameHeight);
                    }
                    if (chanVolume[1][col] == 1) {
                        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
                    }
                }
                if (chanPitchOffset[0][col] == depth) {
                    // Layer 0 always uses the large sheet, so its frames are expected to be 24 or
                    // more.
                    drawFrame(g, bossSheet, (gameMode == 8 ? nextNote(0, col) : chanNote[0][col]) - 24, chanEnvelope[0][col], chanVibrato[0][col], bossFrameWidth, bossFrameHeight);
                }
            }
        }
        setClipAndSave(g, 0, 0, screenWidth, screenHeight);

        // Phase 12 shows its banner only while messageTimer is positive; phase 15 picks its text by
        // whether lives has gone below zero.
        banner: {
            String bannerText;
            switch (maxRows) {
                case 12:
                    if (messageTimer > 0) {
                        bannerText = new StringBuffer().append(String.valueOf(getText(7))).append(" ").append(levelNumber + 1).toString();
                        break;
                    }
                    break banner;
                case 14:
                    bannerText = String.valueOf(getText(8));
                    break;
                case 15:
                    bannerText = coins < 0 ? String.valueOf(getText(3)) : String.valueOf(getText(14));
                    break;
                default:
                    break banner;
            }
            // Grows over the first 20 ticks, holds, then shrinks again
            int fade = messageTimer > 40 ? 60 - messageTimer : messageTimer > 20 ? 20 : messageTimer;
            scoreColor = 16777215;
            lineHeight3 = 48059;
            setScale(fade * 2304);
            // When the text is too wide at the new scale, the last scale that fitted is used
            // instead, so the banner stops growing rather than overflowing.
            if (measureText(bannerText) > screenWidth) {
                setScale(messageOffset);
            } else {
                messageOffset = fade * 2304;
            }
            drawText(g, bannerText, screenWidth / 2, screenHeight / 3, screenWidth);
        }
        drawFlyers(g);
        if (stage > 0) {
            colorBuffer[0] = -1;
            int lineHeight = getGlyphHeight(0) + getCharSpacing(0);
            int y = drawMessageBox(g,
                    new StringBuffer().append(String.valueOf(getText(7))).append(" ").append(levelNumber + 1).append(" ")
                    .append(String.valueOf(getText(29))).toString(), summaryY, summaryLineA);
            if (stage > 1) {
                if (summaryPlural) {
                    y += lineHeight;
                } else {
                    y++;
                }
                y = drawMessageBox(g,
                        new StringBuffer().append(String.valueOf(bonusScore)).append(" ").append(String.valueOf(getText(18)))
                        .toString(), y, summaryLineB);
            }
            if (stage > 2) {
                y++;
                drawMessageBox(g,
                        new StringBuffer().append(String.valueOf(bonusAccum)).append(" ").append(String.valueOf(getText(39)))
                        .toString(), y, summaryLineC);
            }
        }
        frameCounter++;
    }

    private static int spawnFlyer(int layer, int index)
    {
        int slot;
        // The loop tests slotUsed[slot] before slot < 20, so with all 20 slots active it reads
        // index 20.
        for (slot = 0; slotUsed[slot] && slot < 20; slot++) {}
        slotUsed[slot] = true;
        chanEnvelope[3][slot] = chanEnvelope[layer][index];
        chanVibrato[3][slot] = chanVibrato[layer][index];
        // Flyer positions are kept in 20.12 fixed point so small per-tick steps add up.
        spriteFixedX[slot] = chanEnvelope[3][slot] << 12;
        spriteFixedY[slot] = chanVibrato[3][slot] << 12;
        chanPitchOffset[3][slot] = 2;
        chanFlag[3][slot] = false;
        chanNote[3][slot] = 53;
        spriteRow[slot] = index;
        return slot;
    }

    // Sends a flyer along one of the routes in buttonX, arriving after 16 ticks
    private static void launchFlyer(int slot, int route)
    {
        // The shift binds tighter than the cast target here: (destX - x) << 12 is divided over 16
        // ticks. Routes 0 to 4 keep their kind at route, the x at route + 10 and the animation at
        // route + 5.
        buttonState[slot] = (buttonX[route + 10] - chanEnvelope[3][slot] << 12) / 16;
        // Routes 0 to 2 end just above the bottom of the panel; the others end at groundLevel.
        int targetY = route < 3 ? topY + groundImage.getHeight() - bossFrameHeight : groundLevel;
        buttonTimer[slot] = (targetY - chanVibrato[3][slot] << 12) / 16;
        buttonY[slot] = buttonX[route];
        spriteTicks[slot] = 16;
        initChannel(3, slot, buttonX[route + 5]);
    }

    private static void launchDelivery(int slot, int column)
    {
        launchFlyer(slot, 2);
        spriteTarget[slot] = column;
        spawnCount++;
        // The bonus fires at most once, on delivery 10, 20 or 30.
        if (!bossWaveStarted && spawnCount % 10 == 0 && spawnCount < 35) {
            eventFlags |= 0x200;
            laneStates[column] = 18;
            bossWaveStarted = true;
        }
    }

    private static void updateFlyers()
    {
        for (int slot = 0; slot < slotUsed.length; slot++) {
            if (slotUsed[slot]) {
                spriteFixedX[slot] += buttonState[slot];
                spriteFixedY[slot] += buttonTimer[slot];
                chanEnvelope[3][slot] = spriteFixedX[slot] >> 12;
                chanVibrato[3][slot] = spriteFixedY[slot] >> 12;
                boolean finished = false;
                switch (buttonY[slot]) {
                    case 1:
                        // Kind 1 sways: dx changes by slotGravity each tick and the swing reverses
                        // once |dx| passes one pixel per tick (4096).
                        buttonState[slot] += slotGravity[slot];
                        if (buttonState[slot] > 4096 || buttonState[slot] < -4096) {
                            slotGravity[slot] = -slotGravity[slot];
                        }
                        finished = chanVibrato[3][slot] < -20;
                        break;
                    case 2:
                        if (--spriteTicks[slot] <= 0) {
                            cameraY |= 0x2000;
                            // Pickups cap at 50; further ones set a separate achievement bit
                            // instead.
                            if (bestScore < 50) {
                                bestScore++;
                                pendingLivesText = true;
                            } else {
                                cameraY |= 0x40000;
                            }
                            finished = true;
                        }
                        break;
                    case 3:
                        finished = chanVibrato[3][slot] < -20;
                        break;
                    case 4:
                        // Kind 4 finishes when its animation timer runs out, flagging the column
                        // it came from.
                        if (chanTimer[3][slot] < 0) {
                            cellDone[spriteRow[slot]] = true;
                            finished = true;
                        }
                        break;
                    case 6:
                        if (--spriteTicks[slot] <= 0) {
                            addEnergy(26624);
                            finished = true;
                        }
                        break;
                    case 7:
                        if (--spriteTicks[slot] <= 0) {
                            applyPowerUp();
                            finished = true;
                        }
                        break;
                    case 8:
                        if (--spriteTicks[slot] <= 0) {
                            if (bonusCount < 99) {
                                bonusCount++;
                                bonusTextId = measureString(0, String.valueOf(bonusCount));
                                bonusDirty = true;
                            }
                            finished = true;
                        }
                        break;
                    case 9:
                        if (--spriteTicks[slot] <= 0) {
                            if (coins < 99) {
                                coins++;
                                pendingWaveText = true;
                            }
                            finished = true;
                        }
                        break;
                    default:
                        break;
                }
                if (finished) {
                    slotUsed[slot] = false;
                }
            }
        }
    }

    private static void drawFlyers(Graphics g)
    {
        for (int slot = 0; slot < slotUsed.length; slot++) {
            if (slotUsed[slot]) {
                int frame = gameMode == 8 ? nextNote(3, slot) : chanNote[3][slot];
                if (frame >= 24) {
                    drawFrame(g, bossSheet, frame - 24, chanEnvelope[3][slot], chanVibrato[3][slot], bossFrameWidth, bossFrameHeight);
                } else {
                    drawFrame(g, enemySheet, frame, chanEnvelope[3][slot], chanVibrato[3][slot], enemyFrameWidth, enemyFrameHeight);
                }
                if (chanFlag[3][slot]) {
                    drawFrame(g, bannerSheet, (spriteAnimTick[slot]++ & 4) >> 2, chanEnvelope[3][slot] + (bossFrameWidth >> 1), chanVibrato[3][slot] + bossFrameHeight, bannerHalfW, bannerH);
                }
            }
        }
    }

    private static int columnX(int column, int count)
    {
        // Columns are centred as a block of count sprite widths; for example, a 240-wide screen
        // with 5 columns of 40 starts column 0 at x 20.
        return (screenWidth - bossFrameWidth * count) / 2 + bossFrameWidth * column;
    }

    private static int scaleToSpriteSpan(int value)
    {
        // value is a 16.16 fraction of the sprite height with the inset removed; 65536 gives the
        // whole span.
        return value * (bossFrameHeight - boardOffset) >> 16;
    }

    private static int groundY(int offset)
    {
        // The ground lies 28 pixels above the bottom of the screen, adjusted for sprite height and
        // inset; offset raises it.
        return screenHeight - 28 - bossFrameHeight + boardOffset - offset;
    }

    public GameScreen(MIDlet mid, Display disp)
    {
        super(false);

        instance = this;

        midlet = (MainMidlet) mid;
        display = disp;
        gameMode = 0;
        handleCommand(0);
    }

    public final synchronized void resume()
    {
        // States 0 and 3 are not saved, and everything else goes through state 1 and then back to
        // previousMode.
        if (gameMode != 0 && gameMode != 3) {
            previousMode = gameMode;
            gameMode = 1;
        }
        // Only one game thread is started; shutdown clears the field so a later resume can start a
        // new one.
        if (gameThread == null) {
            (gameThread = new Thread(this)).start();
        }
        handleCommand(1);
    }

    public final void hideNotify()
    {
        frameBusy = true;
        // A new hide cancels the wake-up of a show that came before it.
        introDone = false;
        // Only one visibility event is queued at a time, and none while exiting; the flag is
        // expected to be cleared where the event is handled.
        if (!hidden && !pauseWanted) {
            pauseWanted = true;
            handleCommand(4);
            return;
        }
    }

    public final void showNotify()
    {
        if (frameBusy) {
            introDone = true;
        }
        if (!hidden && !pauseWanted) {
            pauseWanted = true;
            handleCommand(5);
            return;
        }
    }

    public static void shutdown()
    {
        // Clearing the thread field before the exit command lets run stop on its next check of
        // gameThread.
        gameThread = null;

        handleCommand(3);

        stopPlayer(true);
    }

	// handles a pending pause request: switches to the pause mode, waits, then restores the game
	private static void resumeAfterPause()
	{
		// Mode 3 is the pause mode itself, and hidden guards against re-entry, since this is
		// reached both from mode 1 and from advanceTime during a frame.
		if (!hidden && pauseWanted && gameMode != 3) {
			pauseWanted = false;

			// ignore pause requests that follow the last one within a second
			if (System.currentTimeMillis() - lastPauseMs < 1000L)
				return;

			hidden = true;
			stopMusic();
			// A mode queued before the pause is applied first so it becomes previousMode once mode
			// 3 is entered.
			if (statePending != -1)
				setNextState(statePending, true);
			setNextState(3, true);

			// wait until the pause is over
			while (!introDone)
				sleepAdjusted(200);

			dirtyFlag2 = true;
			layoutDirty = true;
			paintFrame();

			if (gameStarted && levelLoaded) {
				if (currentMusic != -1) {
					// Showing and at once closing the overlay forces one repaint with it when
					// music was active; setOverlay does nothing while menuOpen is set or off the
					// game thread.
					setOverlay(5);
					setOverlay(-1);
				}
				playMusic(0);
				dirtyFlag2 = true;
				if (showingScore)
					layoutDirty = true;
				// Restarting the frame clock keeps the time spent paused out of the next frame's
				// timing.
				frameStart = System.currentTimeMillis();
			}

			introDone = false;
			frameBusy = false;
			// Stamped after everything else so the one-second ignore window counts from the end of
			// the pause.
			lastPauseMs = System.currentTimeMillis();
			hidden = false;
		}
	}
	
	// game thread: sets up the screen, loads the resources and runs the main loop
	public final void run()
	{
		// attempt to enter full screen mode
		setFullScreenMode(true);

		// if we haven't switched to the Canvas properly, then try to switch to it again and wait briefly
		while (display.getCurrent() != this) {
			display.setCurrent(this);
			try {
				Thread.sleep(20);
			} catch (Exception exception) { }
		}

		// hopefully SOON the canvas will be lit up
		setFullScreenMode(true);
		
		// until we get a width & height for the screen (which happens after the canvas becomes active)
		while (screenWidth == 0 || screenHeight == 0) {
			screenWidth = getWidth();
			screenHeight = getHeight();
			try {
				Thread.sleep(100);
			} catch (Exception exception) { }
		}
		
		// get the graphics
		gameGraphics = null;
		gameGraphics = getGraphics();
		
		// general clean up of old stuff
		paintFrame();
		collectGarbage();

		// get system clock accuracy
		clockResolution = 0;
		// Eight samples of the gap between two clock ticks are averaged; the shift by 3 below
		// divides by 8. The first wait aligns to a tick edge so a partial tick is never counted.
		for (int sample = 0; sample < 8; sample ++) {
			long
				start = System.currentTimeMillis(),
				temp2;
			int
				unused = 0;

			// wait for the clock to change first so we don't wind up with a slice smaller than we would normally get
			while ((temp2 = System.currentTimeMillis()) == start)
				Thread.yield();

			// wait for it to change again
			while ((unused = (int) (System.currentTimeMillis() - temp2)) == 0)
				Thread.yield();

			// add the clock resolution
			clockResolution += unused;
		}
		
		// finish up
		clockResolution >>= 3;
		System.out.println("Clock accuracy: " + clockResolution);

		// start up, then run the game engine
		handleCommand(7);
		// Replacing or clearing gameThread ends this loop as well as exitPending; only exitPending
		// leads to exitRequested afterwards.
		while (Thread.currentThread() == gameThread && !exitPending) {
			// get the start time
			frameStart = System.currentTimeMillis();

			// do one step for the current screen
			switch (gameMode) {
				// Mode 0 is the one-time load: it builds every table, reads fonts and settings,
				// then queues mode 5, so it runs only once per start.
				case 0:
					menuOpen = true;
					introDone = false;

					frameTimes = new long[4];
					rowLengths = new int[4];
					columnOffsets = new int[4];
					chanVolumeTable = new int[4];
					chanPitchTable = new int[4];
					chanEnvelopeTable = new int[4];
					chanVibratoTable = new int[4];
					flagLoaded = new boolean[4];
					itemLocked = new boolean[4];
					activeFlags = new boolean[4];
					chanPosTable = new int[4];
					hitPoints = new int[4];
					rowWidths = new int[4];

					startTween(1, 0, 10, -1, 10, 1, false);
					setBackground(loadImage("/l", -1, 0, 0), -1);

					tick(1, 1);

					// set up the font tables
					fontSheets = new Image[1];
					fontCharSets = new String[1];
					glyphAdvances = new int[1][];
					bossHealth = new short[1];
					fontNoFixedWidth = new boolean[1];
					glyphCodes = new int[1][];
					fontSpacing = new short[1];
					fontHasColor = new boolean[1];
					glyphColorRects = new int[1][][];
					colorBuffer = new int[1];
					fontTracking = new int[1];

					for (int fontIndex = 0; fontIndex < 1; fontIndex ++) {
						// load the font image and its data
						Image
							graphics = loadImage("/FNT.bin", fontIndex, 0, 0);
						byte[]
							streamData = loadResource("/FNT.bin", fontIndex + 1);

						// put the graphics in the fonts structure now
						fontSheets[fontIndex] = graphics;

						// create a stream for this data
						DataInputStream
							stream = new DataInputStream(new ByteArrayInputStream(streamData));

						// read the font data; errors are only printed
						try {
							// load how many characters we have
							short
								numGlyphs = stream.readShort();

							// read the font 'flags'
							byte
								flags = stream.readByte();
							// Bit 0 set means one char per glyph; clear means two chars per glyph,
							// so the shift doubles the char array and each glyph occupies a pair.
							fontNoFixedWidth[fontIndex] = ((flags & 0x01) == 0x01);
							fontHasColor[fontIndex] = ((flags & 0x02) == 0x02);

							bossHealth[fontIndex] = stream.readShort();
							fontSpacing[fontIndex] = stream.readShort();

							// create the arrays that hold our font information
							int[]
								codes = glyphCodes[fontIndex] = new int[numGlyphs];
							int
								shift = ((fontNoFixedWidth[fontIndex]) ? 0 : 1);
							char[]
								chars = new char[numGlyphs << shift];
							int[]
								advances = glyphAdvances[fontIndex] = new int[numGlyphs];
							int[][]
								colorRects = glyphColorRects[fontIndex] = new int[numGlyphs][];

							// read all the Unicode characters & other info out
							for (int glyph = 0; glyph < numGlyphs; glyph ++) {
								// read in the character(s)
								chars[glyph << shift] = stream.readChar();
								if (shift > 0)
									chars[(glyph << shift) + 1] = stream.readChar();

								// if the font has colors, read the color rectangles
								if (fontHasColor[fontIndex]) {
									// create an array for this character's color rectangles
									byte
										tagCount = stream.readByte();
									colorRects[glyph] = new int[tagCount];

									// read the color rectangles in
									for (int tagIndex = 0; tagIndex < tagCount; tagIndex ++) {
										colorRects[glyph][tagIndex] = stream.readInt();
									}
								}

								// load the glyph advance
								advances[glyph] = stream.readInt();

								// load the glyph code
								codes[glyph] = stream.readInt();
							}

							// create the String that contains the characters for this font
							fontCharSets[fontIndex] = String.valueOf(chars);

							// close the stream
							stream.close();
						} catch (Exception ex) {
							// print out the stack trace
							ex.printStackTrace();
						}

						// set the character spacing
						fontTracking[fontIndex] = 0;
						// fontTracking is zeroed first, presumably read by getCharSpacing.
						fontIds[fontIndex] = getCharSpacing(fontIndex);
					}

					glyphChars = (int[]) loadArray1D(openResourceStream("/v.bin", 0), 4, 2);
					dataBlob = loadResource("/v.bin", 1);

					setScale(32768);
					tick(1, 1);

					// load the text table
					loadTextTable(openResourceStream("/t", -1));

					// finish loading
					tick(1, 1);

					// load the overlay image
					pendingOverlay = loadImage("/wi", -1, 0, 0);

					// load the enemy sprite sheet
					enemySheet = loadImage("/sp.bin", 0, 0, 0);
					// The enemy sheet is cut into 6 columns and 4 rows; the boss sheet below into
					// 6 columns and 5 rows.
					enemyFrameWidth = enemySheet.getWidth() / 6;		// number of frames
					enemyFrameHeight = enemySheet.getHeight() >> 2;		// number of action

					// load the boss sprite sheet
					bossSheet = loadImage("/sp.bin", 1, 0, 0);
					bossFrameWidth = bossSheet.getWidth() / 6;		// number of frames
					bossFrameHeight = bossSheet.getHeight() / 5;		// number of action

					// load the banner sheet
					bannerSheet = loadImage("/sp.bin", 4, 0, 0);
					// Stored as half the width, so users of bannerHalfW work from the centre.
					bannerHalfW = bannerSheet.getWidth() >> 1;
					bannerH = bannerSheet.getHeight();

					// finish loading
					tick(1, 1);

					// load the sprite sheet
					spriteSheet = loadImage("/sp.bin", 3, 0, 0);
					cellWidth = spriteSheet.getWidth() / 5;		// number of frames for player sprite in this sheet
					cellHeight = spriteSheet.getHeight();		// there is only one row
					backgroundImage = loadImage("/sp.bin", 2, 0, 0);

					// finish loading
					tick(1, 1);

					// load the game images
					badgeIcon = loadImage("/h.bin", 0, 0, 0);
					groundImage = loadImage("/h.bin", 1, 0, 0);
					barImageA = loadImage("/h.bin", 2, 0, 0);
					centerIcon = loadImage("/h.bin", 3, 0, 0);

					cornerIcon = loadImage("/mc", -1, 0, 0);
					arrowImage = loadImage("/r", -1, 0, 0);
					frameImage = loadImage("/h", -1, 0, 0);
					
					// finish loading
					tick(1, 1);

					
					// finish loading
					tick(1, 1);

					// load soundtrack volume
					String
						value = midlet.getAppProperty(manifestKeys[1]);
							
					// if we found the property, coerce it
					volumeLevel = ((value != null) ? Integer.parseInt(value.trim()) : 75);

					// finish loading
					tick(1, 1);

					// load the more games url
					statusText = midlet.getAppProperty(manifestKeys[2]);
					if (statusText != null)
						statusText = statusText.trim();

					tick(1, 1);

					// if we could not successfully load the settings
					if (!loadSettings()) {
						cheatArmed = true;
						cameraX = 0;
						bestScore2 = 0;
						level = 0;
						resetSettings();
						saveGame();
					}

					tick(1, 1);

					// create the areas for displaying things
					coinAreaWidth = measureMaxWidth(0, "0123456789".toCharArray()) + (bossHealth[0] & 0xFF) << 1;
					lineHeight2 = max(barImageA.getHeight(), badgeIcon.getHeight());

					rowWidths[1] = -1;
					setNextState(5, false);

					backgroundColor = 0xFFFFFFFF;
					break;
				case 1:		// resume after a pause
					// Mode 1 first returns to the mode before it, then handles any pending pause.
					gameMode = previousMode;
					resumeAfterPause();
					break;
				default:		// deal with the current screen mode
					stepState();
					break;
			}
			// repaint, then sleep (if necessary)
			paintFrame();

			// sleep for the rest of the frame, taking the compensation into account
			long
				currentTime = System.currentTimeMillis();
			int
				sleepTime;
			// Frame budget is 50 ms (about 20 frames per second); drawStep carries the overshoot
			// or undershoot of the last sleep into this one, e.g. sleepTime 30 but 34 ms slept
			// gives drawStep -4, so the next frame aims for 46 ms.
			if ((sleepTime = (int) (50 - currentTime + frameStart + drawStep)) > 0) {
				// sleep until it's time to wakeup
				sleepAdjusted(sleepTime);
			} else {
				// sleep for the min. time
				sleepAdjusted(1);
			}

			// note how long this frame took
			long
				afterSleep;
			int
				frameTime = (int) ((afterSleep = System.currentTimeMillis()) - frameStart);

			// recalculate the overhead & see how much we might need to compensate
			drawStep = (int) (sleepTime - (afterSleep - currentTime));
			// Only the upper bound is clamped; a long stall can drive drawStep far negative, which
			// just makes the following frames sleep the 1 ms minimum until it recovers.
			if (drawStep > 1000)
				drawStep = 1000;

			advanceTime(frameTime);

			// if there's a state pending, update the state immediately
			applyNextState();
		}

		// perform shutdown & exit the application
		handleCommand(8);
		if (exitPending)
			midlet.exitRequested();
	}

	// queues a new screen mode
	private static void setNextState(int p, boolean applyNow)
	{
		// state is pending
		statePending = p;

		// apply the new state now or later
		if (applyNow)
			applyNextState();
	}

	// applies the pending screen mode
	private static void applyNextState()
	{
		// if we're queued to change the screen number
		if (statePending >= 0) {
			// previousMode records the mode being left, which mode 1 returns to.
			previousMode = gameMode;

			// update the new mode
			gameMode = statePending;
			statePending = -1;

			// initialize any new mode
			switch (gameMode) {
				case 5:
					setBackground(loadImage("/a", -1, 0, 0), -1);
					// Vertically centres the banner: half of what remains of the screen below
					// bannerHeight.
					elapsedTicks = screenHeight - bannerHeight >> 1;
					startTween(1, 0, 2, 3000, 0, 0, false);
					resetKeys();
					return;

				case 7:
					setOverlay(0);
					setOverlay(-1);
					break;
				case 8:
					dirtyFlag = true;
					return;
				default:
					break;
			}
		}
	}

	// advances the frameTimeMs, totalTimeMs values
	private static int advanceTime(int p)
	{
		// if no time was given, measure it from the start of the frame
		if (p == -1)
			p = (int) (System.currentTimeMillis() - frameStart);

		// add the time to the current value & keep track of the total accumulated time
		frameTimeMs += p;
		totalTimeMs += p;

		// if we've been asked to pause, then pause it immediately (unless a pause is already being handled)
		if (pauseWanted && Thread.currentThread() == gameThread && !hidden) {
			// Still true here; resumeAfterPause itself clears it once it accepts the request.
			pauseWanted = true;
			resumeAfterPause();

			// report a normal frame time after the pause
			p = 50;
		}

		// return our info in case someone needs it
		return p;
	}

	// sleeps for about 'sleepTime' milliseconds, scaled by the measured sleep accuracy
	private static int sleepAdjusted(int sleepTime)
	{
		int
			sleepExec = 0;
		long
			start = System.currentTimeMillis();

		// attempt to sleep the prescribed amount of time
		sleepTime = (sleepTime * sleepScale) >> 10;
		try {
			Thread.sleep(sleepTime);
		} catch (Exception exception) { }

		// how much time did we actually sleep for
		sleepExec = (int) (System.currentTimeMillis() - start);
		if (sleepExec > 0) {
			// The scale is relearned only from trustworthy samples: a request longer than one
			// clock tick, an actual sleep longer than two ticks, and an overshoot under four
			// ticks. E.g. resolution 10, asked 40, slept 50 gives scale 40*1024/50 = 819.
			if (sleepTime > clockResolution)
				if (sleepExec > (clockResolution << 1))
					if ((sleepExec - sleepTime) < (clockResolution << 2))
						sleepScale = sleepTime * 1024 / sleepExec;
		} else {
			// A zero reading means the clock did not tick, so the requested time is reported
			// instead of 0.
			sleepExec = sleepTime;
		}

		return sleepExec;
	}
	
	// shows the overlay, or closes it when p is -1
	private static void setOverlay(int p)
	{
		if (menuOpen)
			return;

		if (p == -1) {
			// close the overlay
			activeOverlay = null;
		} else {
			// Only the game thread may open the overlay, because it repaints at once; any thread
			// may close it.
			if (Thread.currentThread() != gameThread)
				return;
			
			// set up the overlay
			activeOverlay = pendingOverlay;
			paintFrame();
		}
	}

	/**
	 * Paints one frame into the buffer and flushes it. The painting flag makes a re-entrant call
	 * return at once instead of drawing over a frame already in progress.
	 */
	private static void paintFrame() {
		if (rendering) {
			return;
		}
		frameDone = false;
		Graphics target = gameGraphics;
		if (!frameDone) {
			rendering = true;
			activeGraphics = target;
			// The caller's clip is saved here so it can be restored later; the whole frame is then
			// drawn with the clip opened to the full screen.
			clipX = target.getClipX();
			clipY = target.getClipY();
			clipWidth = target.getClipWidth();
			clipHeight = target.getClipHeight();
			setClipAndSave(target, 0, 0, screenWidth, screenHeight);
			frameTimeMs = 0;
			if (activeOverlay != null) {
				// When an overlay image is set, it replaces all other drawing. It is centred
				// horizontally and placed three quarters of the way down the free vertical space.
				activeGraphics.drawImage(activeOverlay, screenWidth - activeOverlay.getWidth() >> 1,
					(screenHeight - activeOverlay.getHeight()) * 3 >> 2, 20);
			} else {
				Graphics g = activeGraphics;
				switch (gameMode) {
					case 0:
						// loading screen with progress bar
						if (screenWidth != 0 && rowWidths != null) {
							g.setColor(-1);
							g.fillRect(0, 0, screenWidth, screenHeight);
							int progress;
							// A negative progress value hides the bar and the logo, which leaves
							// only the white fill.
							if ((progress = rowWidths[1]) >= 0) {
								int barWidth = screenWidth >> 1;
								int barHeight = screenHeight >> 4;
								int barX = screenWidth >> 2;
								int logoTop;
								// Moves the logo up until the logo, the bar and a 4-pixel margin
								// fit on the screen. For example, with a 160 px screen, a 120 px
								// logo and a 10 px bar, the logo starts at 20 and stops at 26.
								for (logoTop = screenHeight - bannerHeight >> 1; logoTop + bannerHeight + barHeight + 4 > screenHeight; logoTop--) {}
								// The bar is centred in the space between the bottom of the logo
								// and the bottom of the screen.
								int barY = logoTop + bannerHeight + (screenHeight - logoTop - bannerHeight - barHeight >> 1);
								if (background != null) {
									g.drawImage(background, screenWidth - imageWidth >> 1, logoTop, 20);
								}
								g.setColor(-1);
								g.fillRect(barX - 2, barY - 2, barWidth + 3, barHeight + 3);
								g.setColor(-16777216);
								g.drawRect(barX - 2, barY - 2, barWidth + 3, barHeight + 3);
								// Progress runs from 0 to 10, so each step fills a tenth of the
								// bar. At 5 on a 120 px screen, the bar is 60 px wide and 30 px of
								// it are filled.
								g.fillRect(barX, barY, progress * barWidth / 10, barHeight);
							}
						}
						break;

					case 1:
					case 3:
						switch (previousMode) {
							case 2:
							case 7:
								if (paintReady) {
									drawGame(activeGraphics);
								} else if (background != null) {
									activeGraphics.drawImage(background, screenWidth - imageWidth >> 1, elapsedTicks, 20);
								}
								setNextState(previousMode, true);
								break;

							// State 8 draws the background and then asks for state 7, but
							// previousMode is put back to 8 afterwards so that this branch keeps
							// running on later frames.
							case 8:
								drawGame(activeGraphics);
								setNextState(7, true);
								previousMode = 8;
								break;

							default:
								setNextState(previousMode, true);
								break;
						}
						break;

					case 5:
						g.setColor(backgroundColor);
						g.fillRect(0, 0, screenWidth, screenHeight);
						if (background != null) {
							g.drawImage(background, screenWidth - imageWidth >> 1, elapsedTicks, 20);
						}
						break;

					case 8:
						drawGame(activeGraphics);
						break;

					default:
						break;
				}
				// This is tested after the switch instead of as one of its cases, so the menu and
				// text screens are drawn only in app state 2.
				if (gameMode == 2) {
					switch (contextFlag) {
						case 0:
							// menu screen
							if (itemTexts != null) {
								Graphics menuGraphics = activeGraphics;
								setClipAndSave(menuGraphics, 0, 0, screenWidth, screenHeight);
								if (dirtyFlag2) {
									if (!paintReady && background != null) {
										menuGraphics.drawImage(background, screenWidth - imageWidth >> 1, elapsedTicks, 20);
									} else if (paintReady && layoutDirty) {
										layoutDirty = false;
										drawGame(menuGraphics);
									}
								}
								if (menuTitle.length() > 0) {
									initColors();
								}
								switch (layoutMode) {
									case 0:
										eventTick = screenHeight - footerHeight - 3;
										// On a partial repaint only the title strip inside the
										// panel is opened for drawing, which leaves the background
										// and the other items untouched.
										if (!dirtyFlag2) {
											setClipAndSave(menuGraphics, 3, eventTick + 1, screenWidth - 6, lineHeight + 2);
										}
										if (hasPanelBorder) {
											menuGraphics.setColor(menuIndex);
											menuGraphics.fillRect(2, eventTick, screenWidth - 4, footerHeight);
											menuGraphics.setColor(-1);
											menuGraphics.drawRect(2, eventTick, screenWidth - 5, footerHeight);
										}
										eventTick += 2;
										if (menuTitle.length() > 0) {
											drawText(menuGraphics, menuTitle, screenWidth >> 1, eventTick + headerPadding, screenWidth - 6);
										}
										eventTick += lineHeight + extraSpacing;
										for (int item = firstVisibleIndex; item < firstVisibleIndex + pageSize; item++) {
											// only the selected item is redrawn unless the whole screen is
											if (!entryPersistent[item] && (dirtyFlag2 || !dirtyFlag2 && item == menuCursor)) {
												switch (entryFlags[item]) {
													case 3:
														{
															// numeric option with arrows on both sides
															int textWidth = measureString(0, String.valueOf(entryX[item]));
															colorBuffer[0] = -1;
															drawString(0, String.valueOf(entryX[item]), screenWidth - textWidth >> 1, eventTick);
															if (coinImage != null) {
																int arrowWidth = coinImage.getWidth();
																int arrowHeight = coinImage.getHeight();
																int rowHeight = getCharSpacing(0);
																int arrowY = eventTick + (rowHeight - arrowHeight >> 1);
																// The left arrow is shown only when the value can
																// still go down (above 1). The right arrow is shown
																// while the value is at most bestWave. Each
																// arrow is clipped to half of the image width.
																if (entryX[item] > 1) {
																	setClipAndSave(menuGraphics, (screenWidth - coinAreaWidth >> 1) - arrowWidth, arrowY, arrowWidth >> 1,
																		arrowHeight);
																	menuGraphics.drawImage(coinImage, (screenWidth - coinAreaWidth >> 1) - arrowWidth, arrowY, 20);
																}
																if (entryX[item] <= bestWave) {
																	setClipAndSave(menuGraphics, screenWidth + coinAreaWidth + arrowWidth >> 1, arrowY, arrowWidth >> 1,
																		arrowHeight);
																	menuGraphics.drawImage(coinImage, screenWidth + coinAreaWidth >> 1, arrowY, 20);
																}
															}
															break;
														}
													default:
														{
															char[] label = itemTexts[item];
															int textWidth = measureText(0, label, 0, label.length);
															if (item == menuCursor) {
																// labels wider than the item scroll back and forth
																if (textWidth > itemWidth) {
																	// A label wider than its slot scrolls with tween 3.
																	// When the tween finishes or is flagged to restart,
																	// it starts again from -30 to 30 px past the
																	// overflow, and the result is limited to the range 0
																	// to (textWidth - itemWidth). That limit makes the
																	// label pause at each end.
																	if (!flagLoaded[3] && !activeFlags[3]) {
																		if ((lastIndex = stepTween(3)) < 0) {
																			lastIndex = 0;
																		}
																		if (lastIndex > textWidth - itemWidth) {
																			lastIndex = textWidth - itemWidth;
																		}
																	} else {
																		// The duration grows with the width of the label
																		// (textWidth * 10), so every label scrolls at about
																		// the same speed.
																		startTween(3, -30, textWidth - itemWidth + 30, textWidth * 10, -1, -1, true);
																		lastIndex = 0;
																	}
																} else {
																	lastIndex = 0;
																}
																if (dirtyFlag2 || lastIndex != rowSelect) {
																	menuGraphics.setColor(4473992);
																	setClipAndSave(menuGraphics, 0, 0, screenWidth, screenHeight);
																	// The highlight is made of two end-cap images and a
																	// filled box of itemWidth. The whole screen is
																	// unclipped first so that the caps outside the text
																	// slot get drawn.
																	menuGraphics.drawImage(arrowImage, screenWidth - itemWidth - iconHeight >> 1, eventTick, 20);
																	menuGraphics.drawImage(arrowImage, screenWidth + itemWidth - iconHeight >> 1, eventTick, 20);
																	fillBox(menuGraphics, screenWidth - itemWidth >> 1, eventTick, itemWidth, itemHeight);
																}
															} else {
																lastIndex = 0;
															}
															// If nothing was forced and the scroll offset has
															// not changed, the label is skipped. This keeps
															// redrawing to a minimum on idle frames.
															if (!dirtyFlag2 && lastIndex == rowSelect) {
																break;
															}
															int visibleWidth = min(textWidth, itemWidth);
															fillCount = screenWidth - visibleWidth >> 1;
															setClipAndSave(menuGraphics, fillCount, eventTick, visibleWidth + 1, iconHeight + 1);
															// The label is clipped to its slot and shifted left
															// by the scroll offset. Text is shadowed except for
															// unselected labels on a black panel.
															drawShadowText(label, fillCount - lastIndex, eventTick, !hasPanelBorder || menuIndex != -16777216 || item == menuCursor);
															// rowSelect is shared by all items. On a
															// partial repaint only the selected item reaches
															// this line, so it follows that item's offset.
															rowSelect = lastIndex;
															break;
														}
												}
											}
											eventTick += itemHeight;
										}
										// The scroll indicators and the soft keys lie outside the
										// clipped title strip, so they are drawn only on a full
										// repaint. That same repaint clears dirtyFlag2.
										if (dirtyFlag2) {
											dirtyFlag2 = false;
											setClipAndSave(menuGraphics, 0, 0, screenWidth, screenHeight);
											if (pageSize < maxVisibleItems) {
												// Both arrows are drawn side by side, offset by a
												// quarter of the arrow width, when items are hidden
												// both above and below the visible range.
												if (firstVisibleIndex > 0 && firstVisibleIndex + pageSize < maxVisibleItems) {
													drawIcon(menuGraphics, 1, (screenWidth >> 1) + (arrowImage2 == null ? 0 : arrowImage2.getWidth() >> 2), eventTick);
													drawIcon(menuGraphics, 2, (screenWidth >> 1) - (arrowImage2 == null ? 0 : arrowImage2.getWidth() >> 2), eventTick);
												} else if (firstVisibleIndex > 0) {
													drawIcon(menuGraphics, 1, screenWidth >> 1, eventTick);
												} else if (firstVisibleIndex + pageSize < maxVisibleItems) {
													drawIcon(menuGraphics, 2, screenWidth >> 1, eventTick);
												}
												eventTick += arrowImage2 == null ? 0 : arrowImage2.getHeight();
											}
											drawShadowText(footerText, 4, screenHeight - iconHeight - 3, !hasPanelBorder || menuIndex != -16777216);
											if (footerRightText != null) {
												drawShadowText(footerRightText, screenWidth - measureText(0, footerRightText, 0, footerRightText.length) - 5, screenHeight - iconHeight - 3,
													!hasPanelBorder || menuIndex != -16777216);
											}
										}
										break;

									case 3:
										eventTick = screenHeight - centerY - 3;
										if (!dirtyFlag2) {
											setClipAndSave(menuGraphics, 3, eventTick + 1, screenWidth - 6, lineHeight + 2);
										}
										menuGraphics.setColor(menuIndex);
										menuGraphics.fillRect(2, eventTick, screenWidth - 4, centerY);
										menuGraphics.setColor(-1);
										menuGraphics.drawRect(2, eventTick, screenWidth - 5, centerY);
										eventTick += 2;
										if (menuTitle.length() > 0) {
											drawText(menuGraphics, menuTitle, screenWidth >> 1, eventTick + headerPadding, screenWidth - 6);
										}
										if (dirtyFlag2) {
											dirtyFlag2 = false;
											eventTick += lineHeight + (iconHeight >> 1);
											colorBuffer[0] = -1;
											drawWrappedText(screenWidth >> 1, eventTick, 16711935, 9, menuText, layoutTable, numberLayout);
											drawShadowText(getText(38), 4, screenHeight - iconHeight - 3, true);
											char[] label = getText(36);
											drawShadowText(label, screenWidth - measureText(0, label, 0, label.length) - 5, screenHeight - iconHeight - 3, true);
										}
										break;

									default:
										break;
								}
							}
							break;

						case 1:
							{
								// text screen
								Graphics textGraphics = activeGraphics;
								// The clip is opened well past the screen edges so that no text or
								// image on the text screen gets cut off.
								setClipAndSave(textGraphics, -100, -100, 1000, 1000);
								if (dirtyFlag2) {
									if (!paintReady && background != null) {
										textGraphics.drawImage(background, screenWidth - imageWidth >> 1, elapsedTicks, 20);
									}
									if (paintReady && layoutDirty) {
										layoutDirty = false;
										drawGame(textGraphics);
									}
								}
								char[] softKey;
								int keyX;
								int keyY;
								boolean shadowed;
								if (showingScore) {
									// In plain mode the text is centred vertically unless it fills
									// the screen. Only a full-screen plain text shows a left soft
									// key.
									drawDialog(textGraphics, menuText, layoutTable, compactLayout ? 0 : screenHeight - layoutTable[8] >> 1);
									if (!compactLayout) {
										break;
									}
									softKey = footerText;
									keyX = 4;
									keyY = screenHeight - iconHeight - 3;
									shadowed = true;
								} else {
									if (menuTitle.length() > 0) {
										initColors();
									}
									// The line and title heights are worked out again on each
									// frame, because the dialog panel height below depends on
									// them.
									iconHeight = getCharSpacing(0) + getGlyphHeight(0);
									lineHeight = headerPadding + bottomMargin;
									if (!compactLayout) {
										centerY = lineHeight + layoutTable[8] + (arrowImage2 == null ? 0 : arrowImage2.getHeight()) + iconHeight + 3;
										// The gap under the title is at most one line. It shrinks
										// so that the panel stays within about two thirds of the
										// screen height.
										extraSpacing = min(iconHeight, (screenHeight << 1) / 3 - centerY - 3);
										centerY += extraSpacing;
										eventTick = screenHeight - centerY - 3;
										if (!dirtyFlag2) {
											setClipAndSave(textGraphics, 3, eventTick + 1, screenWidth - 6, lineHeight + 2);
										}
										textGraphics.setColor(menuIndex);
										textGraphics.fillRect(2, eventTick, screenWidth - 4, centerY);
										textGraphics.setColor(-1);
										textGraphics.drawRect(2, eventTick, screenWidth - 5, centerY);
										eventTick += 2;
										if (menuTitle.length() > 0) {
											drawText(textGraphics, menuTitle, screenWidth >> 1, eventTick + headerPadding, screenWidth - 6);
										}
										if (dirtyFlag2) {
											eventTick += lineHeight + extraSpacing;
											colorBuffer[0] = -1;
											drawWrappedText(screenWidth >> 1, eventTick, 16711935, 9, menuText, layoutTable, numberLayout);
										}
									} else if (background != null) {
										eventTick = 1;
										if (!dirtyFlag2) {
											setClipAndSave(textGraphics, 3, eventTick, screenWidth - 6, lineHeight);
											textGraphics.drawImage(background, screenWidth - imageWidth >> 1, elapsedTicks, 20);
										}
										if (menuTitle.length() > 0) {
											drawText(textGraphics, menuTitle, screenWidth >> 1, 1 + headerPadding, screenWidth - 6);
										}
										if (dirtyFlag2) {
											// The free vertical space is split into three equal
											// gaps: title to first text, first text to second
											// text, and the bottom. The -5 leaves a margin.
											int gap = (screenHeight - getCharSpacing(0) - getGlyphHeight(0) - lineHeight - layoutTable[8] - confirmLayout[8]
												- (arrowImage2 == null ? 0 : arrowImage2.getHeight()) - 5) / 3;
											eventTick += lineHeight + gap;
											drawDialog(textGraphics, menuText, layoutTable, eventTick);
											drawDialog(textGraphics, confirmText, confirmLayout, eventTick + layoutTable[8] + (arrowImage2 == null ? 0 : arrowImage2.getHeight()) + gap);
										}
									}
									if (!dirtyFlag2) {
										break;
									}
									dirtyFlag2 = false;
									eventTick += layoutTable[8];
									// Layout slots 3 and 4 are compared with slot 0 to decide
									// which scroll arrows to draw. This follows the same rule as
									// the menu indicators.
									if (layoutTable[3] > 0 && layoutTable[4] < layoutTable[0]) {
										drawIcon(textGraphics, 1, (screenWidth >> 1) + (arrowImage2 == null ? 0 : arrowImage2.getWidth() >> 2), eventTick);
										drawIcon(textGraphics, 2, (screenWidth >> 1) - (arrowImage2 == null ? 0 : arrowImage2.getWidth() >> 2), eventTick);
									} else if (layoutTable[3] > 0) {
										drawIcon(textGraphics, 1, screenWidth >> 1, eventTick);
									} else if (layoutTable[4] < layoutTable[0]) {
										drawIcon(textGraphics, 2, screenWidth >> 1, eventTick);
									}
									drawShadowText(footerText, 4, screenHeight - iconHeight - 3, compactLayout || menuIndex != -16777216);
									if (footerRightText == null) {
										break;
									}
									softKey = footerRightText;
									keyX = screenWidth - measureText(0, footerRightText, 0, footerRightText.length) - 5;
									keyY = screenHeight - iconHeight - 3;
									shadowed = compactLayout || menuIndex != -16777216;
								}
								drawShadowText(softKey, keyX, keyY, shadowed);
								break;
							}
						default:
							break;
					}
				}
			}
			activeGraphics = null;
			rendering = false;
		}
		// The buffer is flushed even when the body was skipped, so the last completed frame is
		// shown again; frameDone is set only after the flush.
		instance.flushGraphics();
		frameDone = true;
	}

	public final void sizeChanged(int width, int height) {
	}

	/**
	 * Softkeys and keypad digits are given fixed action codes. Any other key is mapped through
	 * getGameAction, and 17 stands for an unmapped key.
	 */
	public final void keyPressed(int key) {
		keyDown = true;
		keyCode = key;
		pressedKey = key;
		switch (key) {
			case -7:
				gameAction = 11;
				break;

			case -6:
				gameAction = 10;
				break;

			case KEY_POUND:
				gameAction = 13;
				break;

			case KEY_STAR:
				gameAction = 12;
				break;

			case KEY_NUM1:
				gameAction = 5;
				break;

			case KEY_NUM2:
				gameAction = 1;
				break;

			case KEY_NUM3:
				gameAction = 6;
				break;

			case KEY_NUM4:
				gameAction = 4;
				break;

			case KEY_NUM5:
				gameAction = 9;
				break;

			case KEY_NUM6:
				gameAction = 2;
				break;

			case KEY_NUM7:
				gameAction = 7;
				break;

			case KEY_NUM8:
				gameAction = 3;
				break;

			case KEY_NUM9:
				gameAction = 8;
				break;

			default:
				try {
					switch (instance.getGameAction(key)) {
						case UP:
							gameAction = 1;
							break;

						case LEFT:
							gameAction = 4;
							break;

						case RIGHT:
							gameAction = 2;
							break;

						case DOWN:
							gameAction = 3;
							break;

						case FIRE:
							gameAction = 9;
							break;

						default:
							gameAction = 17;
							break;
					}
				} catch (Exception exception) {
				}
				break;
		}
		inputCode = gameAction;
	}

	public final void keyReleased(int key) {
		// On release only the current action and the raw key are cleared. keyCode and inputCode
		// stay set until resetKeys runs.
		gameAction = 0;
		pressedKey = -99999;
	}

	private static void resetKeys() {
		inputCode = 0;
		gameAction = 0;
		// -99999 marks "no key", because real key codes can be negative.
		keyCode = -99999;
		pressedKey = -99999;
		keyDown = false;
	}
}
