import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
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
    private static Image spriteSheet = null;
    private static int cellWidth;
    private static int cellHeight;
    private static Image backgroundImage = null;
    private static Image enemySheet = null;
    private static int enemyFrameWidth;
    private static int enemyFrameHeight;
    private static Image bossSheet = null;
    private static int bossFrameWidth;
    private static int bossFrameHeight;
    private static Image bannerSheet = null;
    private static int bannerHalfW;
    private static int bannerH;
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
    private static int elapsedTicks;
    private static boolean layoutDirty = false;
    private static int pendingState = -1;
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
    private static Random[] randoms = {new Random()};
    private static int[] growthRates = {750, 500, 250};
    private static int layoutBase = 3 * growthRates[1];
    private static int layoutStep = growthRates[1];
    private static char[] hyphen = {'-'};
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
    private static MainMidlet midlet;
    private static Display display;
    private static volatile Thread gameThread;
    private static volatile int gameMode;
    private static int previousMode;
    private static int statePending;
    private static boolean exitPending;
    private static boolean hidden;
    private static volatile boolean pauseWanted;
    private static int clockResolution;
    private static long frameStart;
    private static int drawStep;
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
            int extra = 0;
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
        renderFrame();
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
                int spare1 = 0;
                int spare2 = 0;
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
                    int spare3 = 0;
                    int spare4 = 0;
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
                int step = advance * scaleX >> 16;
                frameCounter2 += step;
            }
            graphics.setColor(scoreColor);
        }
    }
}
