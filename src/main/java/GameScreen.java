/*
 * Runs a MIDP game on one game thread. run loads every resource in mode 0. After that, each 50 ms
 * frame steps the current screen mode through stepState, paints through paintFrame, sleeps with a
 * carried-over timing correction and applies any queued mode change. Screens go from loading (0)
 * to a splash (5), a sound prompt (6), the main or pause menu (7), play (8) and the end screen
 * (9), while modes 1 and 3 route a pause request back to the screen that was showing. Menus and
 * messages run nested frame loops inside runMenu and showMessage that switch gameMode to 2 and
 * paint through the same paintFrame. During play, updateGame moves hatches, falling items,
 * catchers and a pool of reward flyers held in static parallel arrays, and saveGame and
 * loadSettings keep the settings in a record store.
 */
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
    private static long[] tweenStartTimes;
    /**
     * Parallel tween arrays, indexed by tween slot. run allocates four slots in mode 0 before any
     * tween is started. startTween writes every field of a slot and stepTween advances it, so a
     * slot must be started before it is stepped. Slot 1 times the loading bar, the splash and the
     * sound prompt, and slot 3 drives the scroll of a long selected menu label.
     */
    private static int[] tweenDurations;
    private static int[] tweenElapsed;
    private static int[] tweenSteps;
    private static int[] tweenTicks;
    private static int[] tweenIncrements;
    private static int[] tweenRepeats;
    private static boolean[] tweenDone;
    private static boolean[] tweenPingPong;
    private static boolean[] tweenStopped;
    private static int[] tweenStartValues;
    private static int[] tweenTargets;
    private static int[] tweenValues;
    private static int[] fontIds = new int[1];
    /**
     * Vector font records, one per glyph in glyphChars order. Each record is a count of byte
     * pairs, an advance byte, then the pairs themselves, and a pair whose first byte is -1 starts
     * a new stroke. setScale and drawTitle both move past a glyph by skipping 2 + 2*count bytes.
     */
    private static byte[] vectorGlyphData;
    /**
     * Character for each vector glyph. The index where a character matches is its glyph number in
     * vectorGlyphData and glyphOffsets.
     */
    private static int[] glyphChars;
    /**
     * Running sums of scaled glyph advances, rebuilt by setScale. Entry g is the x offset where
     * glyph g starts, so entry g+1 minus entry g is that glyph's width at the current scale. The
     * 97 entries fit up to 96 glyphs plus the closing total.
     */
    private static short[] glyphOffsets = new short[97];
    private static int headerPadding;
    private static int bottomMargin;
    private static int titleColor;
    private static int titleShadowColor;
    /**
     * Vector text scale in 16.16 fixed point, so 32768 draws glyph units at half size. setScale
     * always sets both axes to the same value.
     */
    private static int scaleX = 32768;
    private static int scaleY = 32768;
    /**
     * Pen position of drawTitle, reset at the start of each drawing pass and advanced by each
     * glyph's scaled advance.
     */
    private static int titlePenX;
    private static int titlePenY;
    /**
     * Target of the extra-link menu item. It is read from the app property named by
     * manifestKeys[2] during loading and trimmed, and it stays null when the property is not set.
     */
    private static String moreGamesUrl;
    /**
     * Set when the extra-link confirm is accepted. The run loop then ends, and handleCommand(8)
     * clears the flag as it opens the link.
     */
    private static boolean openingUrl = false;
    // power strip
    private static Image powerStripImage = null;
    /**
     * Width of one of the five cells of the power strip. drawGame clips the strip to powerMeter
     * cells, and the guard strip to catcherCountdown cells.
     */
    private static int stripCellWidth;
    private static int stripCellHeight;
    private static Image backgroundImage = null;
    // small sprite sheet
    private static Image smallSheet = null;
    private static int smallFrameWidth;
    private static int smallFrameHeight;
    // large sprite sheet
    private static Image largeSheet = null;
    private static int largeFrameWidth;
    private static int largeFrameHeight;
    // effect sheet
    private static Image effectSheet = null;
    private static int effectFrameWidth;
    private static int effectFrameHeight;
    // game images
    private static Image panelImage;
    private static Image centerIcon;
    private static Image livesIcon;
    private static Image bombsIcon;
    private static Image cornerIcon;
    private static Image endCapImage;
    private static Image frameImage;
    /**
     * Zero-based level that the next Play starts from. It is saved, and phase 16 copies it into
     * levelNumber.
     */
    private static int resumeLevel;
    /**
     * Zero-based level chosen in the level picker, shown one higher. Starting a new game copies it
     * into resumeLevel.
     */
    private static int level;
    /**
     * Highest zero-based level the picker offers. Winning a level raises it to the next level, but
     * it never goes past 49.
     */
    private static int maxUnlockedLevel;
    private static int bombCount;
    private static int score;
    private static int highScore;
    /**
     * Lives left. It goes below zero only when a life is lost with none to spare, and phase 15
     * then ends the game.
     */
    private static int lifeCount;
    /**
     * Set when a game is left from the pause menu or a level is finished. Play then asks before it
     * keeps or wipes the progress.
     */
    private static boolean hasSavedGame;
    private static boolean tipsEnabled;
    /**
     * Bit mask of tips already shown. It is saved, and announceNewTips adds each bit as the
     * matching tip appears.
     */
    private static int tipBitsShown;
    /**
     * Bits earned by game events in this session. Bit i maps to text 40 + i. Toggling tips sets
     * this to 1, so text 40 is shown on the next game tick.
     */
    private static int tipBitsEarned;
    /**
     * True while a game is in progress. This switches the main menu to its in-game form and stops
     * the menu from restarting the menu music logic.
     */
    private static boolean levelLoaded = false;
    /**
     * True while the HUD buffer exists. Menus and messages then draw the game behind them instead
     * of the background picture.
     */
    private static boolean paintReady = false;
    /**
     * Base time and frame count for the fixed 50 ms catch-up in mode 8. resyncTiming moves the
     * base to the current time.
     */
    private static long frameStartTime;
    private static int frameIndex;
    /**
     * Asks mode 8 to restart its timing base on its next step, so that time spent in a message or
     * a tally is not replayed as frames.
     */
    private static boolean resyncTiming;
    // game variables
    private static int backgroundY;
    // active game variables
    private static boolean gameBackdropDirty = false;
    /**
     * Id of the last main-menu choice, used to preselect that item when the menu is rebuilt. It is
     * -1 before any choice.
     */
    private static int menuChoice = -1;
    // overlay image
    private static Image waitOverlay;
    /**
     * Packed track descriptor. playMusic needs the top bit set and takes the resource number from
     * the low byte, and it starts looping playback only when bit 0x1000 is set. createPlayer picks
     * the content type from bits 8 to 23.
     */
    private static int[] musicId = {-2147479296};
    /**
     * Track now considered playing: 0, or -1 for none. playMusic and stopMusic use it to skip
     * repeated calls.
     */
    private static int currentMusic = -1;
    private static int labelLeft;
    private static int drawY;
    /**
     * Horizontal scroll of the selected long label, clamped by paintFrame to 0 through textWidth -
     * itemWidth.
     */
    private static int labelScroll;
    private static Image scrollArrowImage;
    /**
     * Layout record made by wrapText. Slot 0 is the line count, 1 lines per page, 2 lines on the
     * current page, 3 the first line of the current page (-1 before any), 4 the first line of the
     * next page, 5 the widest line, 6 the total height, 7 the current page height, 8 the tallest
     * page, 10 the pages laid out, 13 the font, 14 the page read time in ms and 15 the extra line
     * spacing. From slot 16 on there is one packed entry per line.
     */
    private static int[] layoutTable;
    /**
     * Read time of the first page of the current message, used when showMessage is called with
     * time -1.
     */
    private static int messageReadTime;
    /**
     * Layout and text of the score line added under a message in compact layout. layoutText builds
     * both before it wraps the body text.
     */
    private static int[] scoreLineLayout;
    private static char[] scoreLineText;
    /**
     * Time of the last picker step. Holding left or right moves the value at most once every 100
     * ms.
     */
    private static long lastKeyTime;
    private static Image valueArrowImage;
    /**
     * Left soft-key label. The first initMenu loads it from text 37 and keeps it.
     */
    private static char[] footerText = null;
    /**
     * Right soft-key label, or null to hide it. layoutText sets it for messages longer than one
     * page.
     */
    private static char[] footerRightText = null;
    private static int panelColor;
    /**
     * When set, the menu panel is filled and outlined. The bare main menu over the title picture
     * clears it.
     */
    private static boolean hasPanelBorder;
    /** Current menu/dialog title. */
    private static String menuTitle;
    /**
     * Set by the end screen. layoutText then reserves room for a score line, and the text screen
     * draws boxed text over the full-screen background instead of a panel.
     */
    private static boolean compactLayout = false;
    private static boolean showingScore = false;
    /**
     * First visible row of the main or pause menu. popEntry restores it when that menu is shown
     * again after a submenu.
     */
    private static int savedScrollIndex;
    /**
     * Menu geometry worked out by runMenu and read by paintFrame: row height, line height, title
     * strip height, panel heights, widest label, side padding and the gap under the title.
     */
    private static int itemHeight;
    private static int textLineHeight;
    private static int titleHeight;
    private static int menuPanelHeight;
    private static int dialogPanelHeight;
    private static int itemWidth;
    private static int paddingX;
    private static int titleGap;
    /**
     * Asks for a repaint of the whole menu or text screen. Otherwise only the title strip and the
     * selected label are redrawn. The repaint that draws the soft keys clears it.
     */
    private static boolean fullRepaint = false;
    /**
     * Scroll offset of the label drawn last. A partial repaint skips the selected label when its
     * offset has not changed.
     */
    private static int drawnLabelOffset = -1;
    private static boolean savedSoundOn = false;
    /**
     * Picture behind menus and messages, centred horizontally at backgroundY. It is set to null
     * when play starts and when the end screen finishes.
     */
    private static Image background;
    private static int backgroundWidth;
    private static int backgroundHeight;
    /**
     * Colour that mode 5 fills behind the splash picture.
     */
    private static int backgroundColor;
    // manifest keys
    private static String[] manifestKeys = {"MIDlet-Version", "VOLUME", "GET_MORE_GAMES_URL"};
    /**
     * Colours chosen by the digit after a ^ marker in message text. A digit past the end keeps the
     * previous colour.
     */
    private static int[] colorPalette = {-1, -7829249};
    /**
     * Colour runs of the current message as int pairs: (run start << 16) + run length, then the
     * colour. It is null when the text had no markers.
     */
    private static int[] messageColorRuns;
    /**
     * Entry i of the open pack spans packOffsets[i] to packOffsets[i+1], counted from just after
     * the 3-byte prefix. The last value is the end of the last entry.
     */
    private static int[] packOffsets;
    private static DataInputStream packStream;
    /**
     * Read position inside packStream in the same units as packOffsets, or -1 when no pack is
     * open.
     */
    private static int packPosition = -1;
    private static String packName;
    /**
     * What paintFrame draws in mode 2: 0 the list or dialog menu, 1 the text screen.
     */
    private static int menuScreenKind = -1;
    private static char[] messageText;
    /**
     * Parallel item arrays for up to 26 entries. initMenu rebuilds them and addMenuItem fills them
     * in order. runMenu drops most of them when it returns.
     */
    private static char[][] itemTexts;
    private static short[] itemIds;
    private static boolean[] itemDisabled;
    /**
     * Item kind. Kinds 0, 2, 3 and 4 return their id on fire, kind 1 toggles its value between 0
     * and 1, and kinds 2 and 3 are value pickers changed with left and right.
     */
    private static byte[] itemKinds;
    private static short[] itemValues;
    /**
     * Picker bounds: the maximum in the high 16 bits and the minimum as the signed low 16 bits.
     */
    private static int[] itemRanges;
    /**
     * A non-negative entry makes runMenu zero that item's value on every frame. addMenuItem and
     * the level picker store -1.
     */
    private static int[] entryLength;
    private static int menuFirst;
    /**
     * Index of the highlighted item. It stays -1 until a preselected item or runMenu's default
     * fills it.
     */
    private static int menuCursor;
    private static int menuItemCount;
    private static int visibleCount;
    /**
     * Rows shown at once. firstVisibleIndex is the top visible row, and runMenu keeps menuCursor
     * inside the window.
     */
    private static int pageSize;
    private static int firstVisibleIndex;
    /**
     * 0 lays out a scrolling list, and 3 a two-choice dialog with message text. initMenu turns
     * type 1 into 0.
     */
    private static int layoutMode;
    /**
     * Ends the loops in runMenu and showMessage when set.
     */
    private static boolean actionFired = false;
    private static int menuResult = -1;
    /**
     * True when runMenu ended on the back item, or when a message was closed with dialogCloseKey.
     */
    private static boolean actionHandled = false;
    private static int messageTime;
    /**
     * Action that closes a message at once. -999 matches no action, so by default only fire on the
     * last page closes it.
     */
    private static int dialogCloseKey = -999;
    /**
     * Mode to restore when runMenu or showMessage returns.
     */
    private static int savedMode;
    /**
     * When false, runMenu keeps itemIds and itemValues after it returns, so a caller can read a
     * picker value. initMenu sets it back to true.
     */
    private static boolean discardItemValues;
    private static ByteArrayOutputStream recordBuffer;
    /**
     * Store left open by readRecord or openRecordForWrite for the caller to close with
     * closeRecordStore.
     */
    private static RecordStore recordStore;
    private static boolean soundEnabled = false;
    /**
     * Level passed to VolumeControl. It comes from the app property named by manifestKeys[1], or
     * 75 when that property is not set.
     */
    private static int volumeLevel;
    private static Player musicPlayer;
    /**
     * Decoded strings indexed by text id, built by loadTextTable.
     */
    private static char[][] textTable;
    /**
     * Shared scratch buffer. getText(-2) returns its contents and empties it, while
     * parseColorCodes and substitutePlaceholder rewrite it, so each use must finish before the
     * next starts.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    /**
     * Logical clip rectangle recorded by setClipAndSave. Unlike the Graphics clip it keeps
     * off-screen coordinates, and setClipIntersect crosses glyph boxes with it.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int scrollOffset = 0;
    // PRNG array
    private static Random[] randoms = {new Random()};
    /**
     * Milliseconds per word, used here only at index 1. That gives readTimeBase 3 * 500 = 1500 and
     * readTimePerWord 500.
     */
    private static int[] wordReadTimes = {750, 500, 250};
    private static int readTimeBase = 3 * wordReadTimes[1];
    private static int readTimePerWord = wordReadTimes[1];
    /**
     * Drawn after a line that wrapText broke in the middle of a word.
     */
    private static char[] hyphen = {'-'};
    // font data
    private static Image[] fontSheets;
    /**
     * Character set of each font. A glyph's index in it selects its entries in glyphSheetRects,
     * glyphMetrics and glyphColorRects.
     */
    private static String[] fontCharSets;
    /**
     * Per glyph: x and y of the glyph within the sheet in the top two bytes, then width and height
     * in the low two.
     */
    private static int[][] glyphSheetRects;
    /**
     * Per glyph: clip left offset, clip top offset and advance, in the top three bytes.
     */
    private static int[][] glyphMetrics;
    /**
     * Per font: getGlyphHeight reads the low byte, and getCharSpacing returns the high byte minus
     * the low byte.
     */
    private static short[] fontLineMetrics;
    /**
     * Per font: the space advance in the high byte and the signed spacing added after each
     * character in the low byte.
     */
    private static short[] fontCharMetrics;
    /**
     * When false, each glyph owns two characters in the char set, so indexOf results are halved to
     * get the glyph index.
     */
    private static boolean[] fontOneCharPerGlyph;
    /**
     * When set, each glyph has rectangles filled in the font colour before the glyph image is
     * drawn over them.
     */
    private static boolean[] fontHasColorRects;
    private static int[][][] glyphColorRects;
    /**
     * Colour used by the next text drawn with each font. Callers set it before drawing, and
     * drawWrappedText overwrites it for each colour run.
     */
    private static int[] fontColors;
    private static int[] fontTracking;
    /**
     * Reusable single colour run that covers a whole text, filled by drawWrappedText when no runs
     * are given.
     */
    private static int[] defaultColorRun = {0, 0};
    /**
     * Animation scripts read by nextAnimationFrame. Non-negative bytes are frame numbers and
     * negative bytes are commands. For example, script 6 {37, -5} shows frame 37 and stops, while
     * script 12 {3, 4, 5, -1} cycles frames 3, 4, 5 until another script replaces it.
     */
    private static byte[][] animationScripts = {{-8, 27, -5}, {-8, 24, -5}, {-8, 29, -5}, {-8, 26, -5}, {-8, 28, -5}, {-8, 25, -5},
            {37, -5}, {2, -1}, {-8, 36, -5}, {39, -5}, {16, 17, -1}, {-3, -1}, {3, 4, 5, -1}, {-2, 3, 6, 7, 8, -1},
            {15, -1}, {-2, 2, 9, 10, 11, 10, -1}, {-2, 7, 10, 11, 10, -1}, {18, 19, -1}, {38, -5},
            {-2, 2, 42, 43, 44, -5}, {-8, -2, 0, 27, 24, -1}, {-2, 3, 31, 32, 33, -6, 34, -5},
            {-2, 3, 34, 33, 32, 31, -5}, {31, -5}, {-2, 6, 14, -3, 13}, {-2, 6, 14, -3, 14}, {20, 21, -1}, {22, 23, -1},
            {-2, 3, 1, 0, 1, 2, 1, 2, -3, -1}, {-2, 15, 12, -3, -1}, {-2, 15, 13, -3, -1}, {-2, 2, 1, 2, 1, 2, -3, -1},
            {-2, 15, 1, -3, -1}, {-2, 2, 1, 0, 1, 0, 1, 0, -2, 10, -3, -1},
            {-2, 10, 2, -2, 1, 1, 2, 1, 2, 1, -2, 10, -3, -1}, {-2, 5, 13, 14, -3, -1}, {-8, 45, -5}, {-8, 47, -5},
            {-8, 46, -5}, {40, -5}, {35, -5}, {41, -5}, {-8, 48, -5}, {49, -5}, {-8, 50, -5}, {51, -5}, {52, -5}};
    // Entity tables, indexed by layer (0..2 board layers, 3 flyers) and then by slot
    private static int[][] entityState = new int[4][];
    /**
     * Draw pass of each entity, 0 to 2. drawGame draws every column once per pass, so depth 2
     * lands on top and a wrapping item at depth 2 passes in front of the hatches.
     */
    private static int[][] entityDepth = new int[4][];
    private static int[][] entityX = new int[4][];
    private static int[][] entityY = new int[4][];
    /**
     * Position of the next byte to read in the entity's animation script.
     */
    private static int[][] entityScriptPos = new int[4][];
    private static int[][] entityScript = new int[4][];
    /**
     * Ticks until the next frame is fetched. A negative value means the script has stopped on its
     * last frame.
     */
    private static int[][] entityFrameTimer = new int[4][];
    private static int[][] entityFrameDelay = new int[4][];
    private static int[][] entityFrame = new int[4][];
    /**
     * Column each item or catcher belongs to. shiftItems changes it for items, and a catcher keeps
     * its own index.
     */
    private static int[][] entityColumn = new int[4][];
    /**
     * Whether an item or catcher takes part in collisions. Items crossing an edge and guarded or
     * stunned catchers clear it.
     */
    private static boolean[][] entityCollidable = new boolean[4][];
    /**
     * Height above the ground in 16.16 rows. scaleToSpriteSpan and groundY turn it into a screen
     * y.
     */
    private static int[][] entityHeight = new int[4][];
    /**
     * Hidden entities are skipped by drawing and by collision tests.
     */
    private static boolean[][] entityVisible = new boolean[4][];
    private static boolean[][] entityTrail = new boolean[4][];
    /**
     * Ticks a hatch stays open after openHatch. It counts down only while shiftCooldown is 0.
     */
    private static int[] hatchTimer;
    /**
     * Tip bit earned when an item of each type is released, indexed by itemType. An entry of 0
     * earns nothing.
     */
    private static int[] itemTipBits = {0, 2, 2, 16, 16, 8, 8, 96, 0, 128, 512, 1024, 256, 128, 256, 524288, 1048576, 1048576,
            2097152};
    /**
     * Per-tick x step of an item slide, a quarter of the distance to its target column.
     */
    private static int[] shiftStepX;
    private static int[] itemType;
    private static int[] releaseDelay;
    /**
     * Fall speed in 16.16 rows per tick. Negative values move down, so speeding up means growing
     * more negative until terminalVelocity.
     */
    private static int[] fallVelocity;
    private static int[] fallAcceleration;
    private static int[] fallHeight;
    private static int[] terminalVelocity;
    /**
     * Item state to go back to when the four-tick slide ends, and below it the collidable flag to
     * restore.
     */
    private static int[] stateAfterShift;
    private static int[] shiftTicksLeft;
    /**
     * Set when a column's item has finished leaving. Once every column is set and the round time
     * has passed, updateGame starts the next round.
     */
    private static boolean[] columnSettled;
    /**
     * Column count used to recompute the exact x of an item when its slide ends.
     */
    private static int[] shiftColumnCount;
    /**
     * Item y before this tick's move. A caught item is put back there before removeItem spawns its
     * closing flyer.
     */
    private static int[] previousItemY;
    private static boolean[] collidableAfterShift;
    /**
     * Animation script for each item type, indexed like itemTipBits.
     */
    private static int[] itemScripts = {0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 18, 20, 36, 38, 37, 40, 44, 42, 45};
    /**
     * Frame counter of the effect drawn under a falling item. It is 0 while the item waits behind
     * its hatch.
     */
    private static int[] trailTicks;
    /**
     * Blocks item shifts until the first item of the round is released.
     */
    private static boolean shiftEnabled;
    /**
     * Energy bar value. buildLevel sets it to 163840 for a full bar, and drawGame scales the fill
     * by it.
     */
    private static int energyLevel;
    private static int energyDrain;
    private static int refillStep;
    /**
     * Value that refilling climbs to, capped at a full bar. It is set back to 0 when the refill
     * ends.
     */
    private static int refillTarget;
    private static int energyMode;
    /**
     * Ticks left between the bar running empty and the life being lost. drawGame blinks the bar
     * during this time.
     */
    private static int graceTicks;
    private static int bonusTimer;
    private static int penalty;
    private static int leftX;
    /**
     * Top of the bottom HUD panel. Flyers on routes 0 to 2 end just above its bottom edge.
     */
    private static int panelY;
    private static int iconX;
    private static int iconY;
    /**
     * Energy bar rectangle inside the panel, set by initPlayfield.
     */
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    /**
     * Right edge of the token counter box. The power strip and the token route are placed from it.
     */
    private static int tokenBoxRight;
    private static int powerStripX;
    private static int powerStripY;
    /**
     * Per-catcher flags. Completed means it reached the top row, and the level is cleared once
     * every catcher is completed.
     */
    private static boolean[] catcherCompleted;
    /**
     * A guarded catcher knocks items away instead of catching them, using up one catcherCountdown
     * charge per knock.
     */
    private static boolean[] catcherGuarding;
    private static boolean[] catcherStunned;
    private static boolean[] catcherReversed;
    /**
     * Guard charges of a guarded catcher, or the round ends left for a stunned or reversed one.
     */
    private static int[] catcherCountdown;
    /**
     * Ticks of movement left at 4096 per tick, so 16 steps make exactly one row of 65536.
     */
    private static int[] catcherMoveSteps;
    /**
     * Swaps paired item types and is its own inverse, so applying it twice gives back the type.
     */
    private static int[] reversedItemTypes = {0, 2, 1, 4, 3, 6, 5, 7, 8, 13, 10, 11, 14, 9, 12, 15, 17, 16, 18};
    /**
     * Item weights for levels 0 to 9. startRound reads a row per item type and stops at the {-1}
     * row.
     */
    private static byte[][] itemTableA = {{1, 0, 60, 2, 60, 3, 50, 9, 40}, {2, 0, 40, 2, 40, 3, 50, 9, 60},
            {5, 0, 0, 2, 6, 9, 3}, {6, 0, 0, 2, 10, 9, 10}, {10, 0, 0, 2, 0, 3, 4, 9, 15}, {11, 0, 0, 5, 0, 9, 16},
            {7, 0, 0, 5, 0, 9, 3}, {4, 0, 0, 3, 0, 6, 4, 9, 3}, {3, 0, 0, 3, 0, 7, 2, 9, 2}, {15, 0, 0, 5, 0, 9, 3},
            {-1}};
    private static byte[][] itemTableB = {{0, 0, 0, 9, 0}, {1, 0, 60, 5, 40, 9, 35}, {2, 0, 40, 5, 60, 9, 65},
            {5, 0, 0, 1, 3, 4, 6, 7, 3, 9, 3}, {6, 0, 0, 1, 4, 4, 10, 7, 10, 9, 10}, {10, 0, 0, 2, 5, 4, 7, 9, 8},
            {7, 0, 0, 3, 3, 6, 4, 9, 2}, {4, 0, 0, 2, 0, 5, 2, 9, 3}, {3, 0, 0, 2, 0, 5, 2, 9, 2},
            {11, 0, 0, 2, 4, 9, 12}, {15, 0, 2, 9, 2}, {-1}};
    private static byte[][] itemTableC = {{0, 0, 10, 9, 10}, {1, 0, 64, 9, 35}, {2, 0, 25, 9, 65}, {5, 0, 2, 2, 2, 9, 4},
            {6, 0, 2, 1, 2, 9, 7}, {4, 0, 0, 3, 1, 9, 2}, {3, 0, 0, 3, 1, 9, 2}, {7, 0, 0, 1, 2, 9, 2},
            {10, 0, 0, 1, 5, 9, 8}, {11, 0, 0, 1, 5, 9, 15}, {15, 0, 2, 9, 1}, {-1}};
    private static byte[][] itemTableD = {{0, 0, 40, 9, 50}, {1, 0, 60, 9, 40}, {2, 0, 40, 9, 60},
            {5, 0, 2, 2, 6, 3, 4, 5, 6, 9, 8}, {6, 0, 1, 4, 2, 5, 1, 15, 3, 9, 4}, {4, 0, 0, 3, 1, 5, 0, 9, 2},
            {3, 0, 0, 5, 0, 9, 2}, {7, 0, 2, 9, 2}, {10, 0, 8, 9, 6}, {11, 0, 0, 2, 4, 9, 5}, {15, 0, 2, 9, 2}, {-1}};
    private static byte[][] itemTableE = {{0, 0, 10, 9, 0}, {1, 0, 60, 9, 40}, {2, 0, 40, 9, 60},
            {5, 0, 2, 2, 6, 3, 4, 5, 6, 9, 8}, {6, 0, 1, 4, 2, 5, 1, 15, 3, 9, 4}, {4, 0, 0, 3, 1, 5, 0, 9, 2},
            {3, 0, 0, 5, 0, 9, 2}, {7, 0, 2, 9, 2}, {10, 0, 8, 9, 6}, {11, 0, 0, 2, 4, 9, 5}, {15, 0, 3, 9, 1}, {-1}};
    /**
     * Item table per group of ten levels, indexed by levelNumber / 10.
     */
    private static byte[][][] itemTables = {itemTableA, itemTableB, itemTableC, itemTableD, itemTableE};
    private static int[] pathOffsetsA = {10, 12, 14, 13, 15};
    private static int[] pathOffsetsB = {10, 12, 14, 15, 17};
    /**
     * Per-group tables indexed by levelNumber / 10, filled in the static block.
     */
    private static int[] columnsPerGroup;
    private static int[] plainDraws;
    private static int[] tokenEnergyDraws;
    private static int[] baseSizes;
    /**
     * Height of the hatch row in 16.16 rows. It is 6.5 rows, and phase 16 uses it to place the top
     * of the board.
     */
    private static int targetTopHeight;
    /**
     * Power meter cells filled, 0 to 5. It is saved, and resetProgress sets it to 2.
     */
    private static int powerMeter;
    private static int columnCount;
    /**
     * Only its length is read, as the range of the per-item draw in startRound.
     */
    private static int[] itemDrawSlots;
    /**
     * Play phase: 16 first entry, 11 next round, 12 play, 14 level won countdown, 15 life lost
     * countdown, 17 to 20 the bonus tally and 21 skipping the tally.
     */
    private static int gamePhase;
    private static long roundStartTime;
    /**
     * Minimum round length in ms. startRound sets it to 0, so the next round begins as soon as
     * every column has settled.
     */
    private static int roundDuration;
    /**
     * Countdown shared by the phases. For example, 60 ticks of level banner in phase 12 or 60
     * ticks before phase 15 retries.
     */
    private static int phaseTimer;
    /**
     * Lines of the end-of-level summary shown, 0 to 3. A nonzero value makes drawGame draw the
     * summary boxes.
     */
    private static int summaryLinesShown;
    private static int timeBonus;
    private static int tokenCount;
    private static int deliveryCount;
    private static int bonusScore;
    /**
     * Lane event bits. startRound reads bit 0x200, which forces queuedItemTypes into their columns
     * for the next round, and then clears it.
     */
    private static int eventFlags;
    /**
     * Item type forced into a column at the next round. 0 means none.
     */
    private static int[] queuedItemTypes;
    /**
     * Set once a level is won or a life is lost. Collisions stop and updateGame returns early
     * after moving entities.
     */
    private static boolean roundOver;
    /**
     * Ticks before the player may shift again. shiftItems sets 4, which matches the length of the
     * slide.
     */
    private static int shiftCooldown;
    /**
     * Zero-based level being played, 0 to 49. levelNumber / 10 picks the group tables.
     */
    private static int levelNumber;
    private static int stageGroup;
    private static int stageStart;
    private static int frameCounter;
    private static int[] sequence;
    private static int sequenceLength;
    private static int sequenceIndex;
    /**
     * Off-screen HUD image holding the backdrop, header icons, panel and counters. drawGame copies
     * it to the screen first.
     */
    private static Graphics hudGraphics;
    private static Image hudBuffer;
    /**
     * Counters to redraw into the HUD buffer on the next drawGame.
     */
    private static boolean livesDirty;
    private static boolean bombsDirty;
    private static boolean scoreDirty;
    private static boolean tokensDirty;
    /**
     * Layouts from wrapWords for the three summary lines. Their sizes come from placeholder digits
     * so the box does not change size as the numbers count up.
     */
    private static int[] summaryHeadingLayout;
    private static int[] summaryTokenLayout;
    private static int[] summaryTimeLayout;
    private static boolean summaryHeadingGap;
    /**
     * Top of the summary block, moved up in phase 14 when it would reach the bottom panel.
     */
    private static int summaryY;
    private static Image gameBackdrop;
    /**
     * Pixels by which rows of large sprites overlap. Phase 16 raises it until 6.5 rows fit below
     * the header.
     */
    private static int rowOverlap;
    private static int headerY;
    private static int headerHeight;
    /**
     * Text baseline area of the header, centred in headerHeight.
     */
    private static int headerTextY;
    private static int labelX;
    private static int levelX;
    private static int heartX;
    private static int scoreX;
    private static int livesX;
    private static int bombsX;
    /**
     * Y of the token count text, centred in the bottom panel.
     */
    private static int tokenTextY;
    private static int tokenTextWidth;
    private static int scoreTextWidth;
    /**
     * Width of the score as last drawn. That area is cleared before the new score is drawn, so a
     * shorter score leaves no stale digits.
     */
    private static int drawnScoreWidth;
    private static char[] levelText;
    /**
     * X offset that centres the guard strip over a catcher, and the fixed y the strip uses for a
     * catcher at the top row.
     */
    private static int guardStripOffsetX;
    private static int pinnedGuardStripY;
    /**
     * Last banner scale that fit the screen width, reused while a wider banner zooms.
     */
    private static int bannerFitScale;
    /**
     * Width reserved for two digits, sized from the widest digit plus spacing.
     */
    private static int twoDigitWidth;
    /**
     * Height of the hatch row in 16.16 rows, tuned in phase 16 so that it maps exactly onto the
     * chosen top pixel row.
     */
    private static int boardTopHeight;
    /**
     * Lives and bombs at the start of the level. Quitting before the level is won restores them.
     */
    private static int levelStartLives;
    private static int levelStartBombs;
    // Flyer slots (20 of them), stored in layer 3 of the entity tables
    private static boolean[] slotUsed;
    private static int[] flyerRoutes;
    /**
     * Behaviour per flyer, read by updateFlyers. Kinds 1 and 3 fly off the top, 2 and 6 to 9
     * deliver a reward after 16 ticks, and 4 waits for its animation to stop.
     */
    private static int[] flyerKind;
    private static int[] flyerTicksLeft;
    /**
     * Column that launched a token delivery.
     */
    private static int[] deliveryColumn;
    /**
     * Per-tick velocity in 1/4096 pixels.
     */
    private static int[] flyerDx;
    private static int[] flyerDy;
    /**
     * Position in 1/4096 pixels. The screen position is this value shifted right by 12.
     */
    private static int[] flyerFixedX;
    private static int[] flyerFixedY;
    /**
     * Change of flyerDx per tick for swaying kind-1 flyers.
     */
    private static int[] flyerSwayStep;
    private static int[] flyerTrailTick;
    /**
     * Index of the entity that spawned the flyer. Kind 4 settles the column with this index when
     * its animation stops.
     */
    private static int[] flyerSource;
    /**
     * Limits the extra life queued by deliveries to once per level. buildLevel clears it.
     */
    private static boolean deliveryBonusGiven;
    /**
     * The canvas, used by static code to flush graphics and look up game actions.
     */
    private static GameScreen instance;
    // MIDlet
    private static MainMidlet midlet;
    private static Display display;
    private static volatile Thread gameThread; // our game thread
    private static volatile int gameMode; // the current screen mode
    private static int previousMode; // previous screen mode
    private static int pendingMode; // the screen mode to change to (-1 if none)
    private static boolean exitPending; // set when we're done and waiting for the thread to end so we can exit
    private static boolean pauseBlocked; // set until loading ends and while a pause is being handled
    private static volatile boolean pauseWanted; // a request to pause the thread
    private static int clockResolution; // the resolution of the clock (how many msecs)
    private static long frameStart; // the time we started our current cycle
    private static int frameCarryMs; // timing compensation carried over to the next frame
    private static long totalTimeMs;
    /**
     * Time added since the last paint. paintFrame sets it back to 0.
     */
    private static long frameTimeMs;
    private static volatile boolean frameDone;
    private static volatile boolean rendering;
    /**
     * Graphics that the text helpers draw through. paintFrame sets it for the frame, and drawGame
     * points it at the HUD buffer for a moment.
     */
    private static Graphics activeGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static Graphics gameGraphics;
    /**
     * When set, paintFrame draws only this image, centred, instead of the current screen.
     */
    private static Image activeOverlay;
    /**
     * Set during loading so that setOverlay does nothing until the sound prompt ends.
     */
    private static boolean overlaysBlocked;
    /**
     * Raw key code and action of the key now down, with -99999 for no key. pendingAction keeps the
     * last action until resetKeys, so a quick tap between frames is not lost.
     */
    private static volatile int pressedKey;
    private static volatile int heldAction;
    private static volatile int keyCode;
    private static volatile int pendingAction;
    private static volatile boolean keyPressPending;
    /**
     * Hidden and shown again flags. handlePauseRequest waits for shownAgain and clears both.
     */
    private static boolean wasHidden;
    private static boolean shownAgain;
    // timing variables
    private static long lastPauseMs;
    /**
     * Correction applied to each sleep, where 1024 means 1.0. sleepAdjusted lowers it when sleeps
     * overshoot.
     */
    private static int sleepScale;

    static {
        int[] sizes = {8, 12, 15, 18, 18};
        // Column count per group of ten levels. The three draw tables below always sum to 8 per
        // group (for example 3 + 4 + 1), which matches the 8 draws startRound makes for plain
        // items.
        columnsPerGroup = new int[]{3, 4, 5, 6, 6};
        plainDraws = new int[]{3, 4, 4, 3, 4};
        tokenEnergyDraws = new int[]{4, 3, 3, 4, 3};
        baseSizes = new int[]{1, 1, 1, 1, 1};
        // 6.5 rows in 16.16 fixed point: the height of the hatch row above the ground.
        targetTopHeight = 425984;
        itemDrawSlots = new int[8];
        sequence = new int[128];
        livesDirty = false;
        bombsDirty = false;
        scoreDirty = false;
        tokensDirty = false;
        // Replaced in phase 16 once the real sprite sizes are known.
        rowOverlap = 3;
        headerY = 1;
        slotUsed = new boolean[20];
        // Entries 0 to 4 are the kind for routes 0 to 4: 6 energy, 7 power, 8 token, 2 bomb and 9
        // life. Entries 5 to 9 are their animation scripts, and entries 10 to 14 their target x,
        // which initPlayfield fills.
        flyerRoutes = new int[]{6, 7, 8, 2, 9, 39, 41, 43, 9, 46, 0, 0, 0, 0, 0};
        flyerKind = new int[20];
        flyerTicksLeft = new int[20];
        deliveryColumn = new int[20];
        flyerDx = new int[20];
        flyerDy = new int[20];
        flyerFixedX = new int[20];
        flyerFixedY = new int[20];
        flyerSwayStep = new int[20];
        flyerTrailTick = new int[20];
        flyerSource = new int[20];
        previousMode = -1;
        pendingMode = -1;
        exitPending = false;
        // Pauses are ignored until the splash finishes, because loading and the splash are not
        // interruptible.
        pauseBlocked = true;
        pauseWanted = false;
        frameDone = true;
        rendering = false;
        overlaysBlocked = false;
        // -99999 matches no key code, so it marks no key.
        pressedKey = -99999;
        heldAction = 0;
        keyCode = -99999;
        pendingAction = 0;
        keyPressPending = false;
        wasHidden = false;
        shownAgain = false;
        lastPauseMs = 0L;
        // 1024 is a scale of 1.0, so sleeps are not adjusted until sleepAdjusted has calibrated.
        sleepScale = 1024;
    }

    /**
     * Starts a tween in slot index. A positive steps count moves by a fixed increment per
     * stepTween call, while steps of 0 or less make the value follow elapsed time over duration
     * ms. repeat counts runs, and -1 means endless.
     */
    private static void startTween(int index, int from, int to, int duration, int steps, int repeat, boolean reversed) {
        if (repeat == 0) {
            repeat = 1;
        }
        // Time-based tweens measure elapsed time from here.
        tweenStartTimes[index] = System.currentTimeMillis();
        tweenValues[index] = tweenStartValues[index] = from;
        tweenTargets[index] = to;
        tweenStopped[index] = tweenDone[index] = false;
        tweenDurations[index] = duration;
        tweenSteps[index] = steps;
        tweenTicks[index] = 0;
        tweenRepeats[index] = repeat;
        tweenPingPong[index] = reversed;
        // For example, 0 to 10 in 3 steps gives an increment of 3. After 3 calls the value would
        // be 9, but stepTween snaps it to the target 10. With no steps, the whole span is stored
        // for the time formula.
        tweenIncrements[index] = steps > 0 ? (to - from) / steps : to - from;
    }

    // Advances a tween either per step or by elapsed time; restarts it (optionally reversed) while repeats remain.
    private static int stepTween(int index) {
        // Ticks count every call, including the one that stops a stopped tween.
        tweenTicks[index]++;
        // A stopped tween finishes on its next step and jumps to its target.
        if (tweenStopped[index]) {
            tweenDone[index] = true;
        } else if (tweenSteps[index] > 0) {
            tweenValues[index] += tweenIncrements[index];
            tweenDone[index] = tweenTicks[index] >= tweenSteps[index];
        } else {
            // A clock that moves backwards would give a negative elapsed time, so it is clamped to
            // 0.
            tweenElapsed[index] = (int) (System.currentTimeMillis() - tweenStartTimes[index]);
            if (tweenElapsed[index] < 0) {
                tweenElapsed[index] = 0;
            }
            tweenDone[index] = tweenElapsed[index] >= tweenDurations[index];
            // The value is linear in elapsed time. tweenIncrements holds the full span here
            // because steps is 0. A duration of 0 divides by zero, so time-based tweens need a
            // positive duration.
            tweenValues[index] = tweenStartValues[index] + tweenElapsed[index] * tweenIncrements[index] / tweenDurations[index];
        }
        // A finished tween always ends exactly on its target, whatever rounding the steps left.
        if (tweenDone[index]) {
            tweenValues[index] = tweenTargets[index];
            int repeats;
            if ((repeats = tweenRepeats[index]) > 1 || repeats == -1) {
                int from = tweenStartValues[index];
                int to = tweenTargets[index];
                // For example, repeat 3 restarts with 2, then with 1, and the run with 1 ends:
                // three runs in all. -1 is passed on unchanged, so it never ends.
                if (repeats > 1) {
                    repeats--;
                }
                // Ping-pong swaps the ends, so each repeat runs back the other way.
                if (tweenPingPong[index]) {
                    to = tweenStartValues[index];
                    from = tweenTargets[index];
                }
                startTween(index, from, to, tweenDurations[index], tweenSteps[index], repeats, tweenPingPong[index]);
            }
        }
        return tweenValues[index];
    }

    /**
     * Moves the loading bar one step, paints it and sleeps 1 ms so the bar shows between loading
     * stages. Tween 1 has 10 steps and mode 0 calls this ten times, which fills the bar.
     */
    private static int advanceLoadProgress(int delta, int flag) {
        int result = stepTween(1);
        paintFrame();
        sleepAdjusted(1);
        return result;
    }

    // Scale is 16.16 fixed point, relative to a 176 pixel wide screen.
    private static void setScale(int scale) {
        // For example, scale 32768 on a 240-pixel screen gives 32768 * 240 / 176 = 44683.
        scaleX = scaleY = scale * screenWidth / 176;
        // The last two bytes of vectorGlyphData are the header and bottom padding in glyph units, each
        // plus 2 and scaled like the glyphs.
        headerPadding = (vectorGlyphData[vectorGlyphData.length - 2] + 2) * scaleX >> 16;
        bottomMargin = (vectorGlyphData[vectorGlyphData.length - 1] + 2) * scaleX >> 16;
        // Walks each glyph record to take its advance byte, skipping 1 + 2*count bytes after the
        // count.
        int offset = 0;
        short sum = 0;
        int glyph;
        for (glyph = 0; glyph < glyphChars.length; glyph++) {
            byte count = vectorGlyphData[offset++];
            glyphOffsets[glyph] = sum;
            // Each advance is rounded down separately, so measureTitle and drawTitle agree on the
            // sum.
            sum += vectorGlyphData[offset] * scaleX >> 16;
            offset += 1 + (count << 1);
        }
        glyphOffsets[glyph] = sum;
    }

    private static void resetTitleStyle() {
        // titleColor is the main text colour used in the second drawing pass. titleShadowColor is the
        // shadow colour used in the first pass.
        titleColor = 16729156;
        titleShadowColor = 8921634;
        // This resets the text scale to one half, adjusted for screen width. drawTitle shrinks the
        // scale in place and never restores it, so this is where it returns to full size.
        setScale(32768);
    }

    /**
     * Sums the glyph widths from glyphOffsets at the current scale, so the result depends on the
     * last setScale call. It ignores jitter.
     */
    private static int measureTitle(String text) {
        int width = 0;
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
    private static void drawTitle(Graphics graphics, String text, int centerX, int baseY, int maxWidth) {
        // The fitting loop starts shrinking from 32768, whatever scale the caller set, so a larger
        // caller scale holds only when the text already fits.
        int scale = 32768;
        int textWidth;
        // Each loop shrinks the scale to 7/8 of its previous value until the text fits. For
        // example, 32768 becomes 28672, then 25088. setScale rebuilds glyphOffsets each time, so
        // measureTitle reflects the new size. If maxWidth can never be reached, the scale
        // eventually falls to 0 and the loop does not end.
        while ((textWidth = measureTitle(text)) > maxWidth) {
            setScale(scale = scale / 8 * 7);
        }
        int startX = centerX - textWidth / 2;
        // The shadow colour is set first. The second pass switches to titleColor at the end of the
        // first iteration, so the main colour draws on top.
        graphics.setColor(titleShadowColor);
        for (int pass = 0; pass < 2; pass++) {
            // The pen position is kept in the static fields titlePenX and titlePenY and
            // reset for each pass, so both passes start at the same origin.
            titlePenX = startX;
            titlePenY = baseY;
            for (int ci = 0; ci < text.length(); ci++) {
                int penY = titlePenY;
                int drawX = titlePenX;
                char ch = text.charAt(ci);
                // The glyph index comes from a linear search of glyphChars, then its record is
                // found by skipping every earlier record.
                int dataIndex = 0;
                boolean firstPoint = true;
                int lastX = 0;
                int lastY = 0;
                int glyph;
                for (glyph = 0; glyph < glyphChars.length && ch != glyphChars[glyph]; glyph++) {}
                for (int skip = 0; skip < glyph; skip++) {
                    dataIndex += 2 + (vectorGlyphData[dataIndex] << 1);
                }
                int pointCount = vectorGlyphData[dataIndex++];
                byte advance = vectorGlyphData[dataIndex++];
                while (--pointCount >= 0) {
                    byte px = vectorGlyphData[dataIndex++];
                    byte py = vectorGlyphData[dataIndex++];
                    // -1 marks the start of a new stroke
                    if (px == -1) {
                        firstPoint = true;
                        px = vectorGlyphData[dataIndex++];
                        py = vectorGlyphData[dataIndex++];
                        pointCount--;
                    }
                    int jitterRangeX;
                    // Jitter spans 5 scaled units across in x and 4 in y, centred on 0. At scale
                    // 32768 that is about ±1.25 pixels in x and ±1 pixel in y.
                    int jitterX = nextRandom(jitterRangeX = scaleX * 5) - jitterRangeX / 2;
                    int jitterRangeY;
                    int jitterY = nextRandom(jitterRangeY = scaleY << 2) - jitterRangeY / 2;
                    // Adding 32768 before the shift rounds to the nearest pixel.
                    int ptX = px * scaleX + 32768 + jitterX >> 16;
                    int ptY = py * scaleY + 32768 + jitterY >> 16;
                    int screenX = ptX + drawX;
                    // Glyph y values grow upward, so they are subtracted from the baseline.
                    int screenY = penY - ptY;
                    if (firstPoint) {
                        firstPoint = false;
                    } else {
                        graphics.drawLine(lastX, lastY, screenX, screenY);
                    }
                    lastX = screenX;
                    lastY = screenY;
                }
                // The advance uses the same per-glyph rounding as setScale, so the drawn width
                // matches what measureTitle reported apart from the jitter.
                titlePenX += advance * scaleX >> 16;
            }
            graphics.setColor(titleColor);
        }
    }

    private static void stepState() {
        // Called once per frame by run for every mode except 0 and 1. Menus in modes 6 and 7 block
        // here inside their own loops.
        switch (gameMode) {
            case 5: {
                // Mode 5 is the splash. applyNextState started tween 1 to run for 3000 ms.
                stepTween(1);
                if (tweenDone[1]) {
                    setBackground(loadImage("/s", -1, 0, 0), 154114);
                    frameStart = System.currentTimeMillis();
                    backgroundY = 0;
                    pauseBlocked = false;
                    shownAgain = false;
                    // Only the finishing of this 5000 ms time tween matters: it ends the sound
                    // prompt if no key is pressed.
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
                // menu's answer sets soundEnabled, and the answer is saved before the main menu
                // opens.
                if (tweenDone[1] || keyPressPending) {
                    overlaysBlocked = false;
                    // Showing and then closing the overlay paints one frame with it before the
                    // menu is built.
                    setOverlay(0);
                    setOverlay(-1);
                    menuTitle = String.valueOf(getText(9));
                    panelColor = -16777216;
                    hasPanelBorder = true;
                    initMenu(0);
                    // Item 26 is preselected. Choosing it turns sound off and item 27 turns it on.
                    // runMenu(-1) gives the prompt no back item.
                    addMenuItem(26, getText(26), true);
                    addMenuItem(27, getText(27), false);
                    switch (runMenu(-1)) {
                        case 26:
                            soundEnabled = false;
                            break;
                        case 27:
                            soundEnabled = true;
                            break;
                    }
                    saveGame();
                    setNextState(7, false);
                }
                break;
            }
            case 7: {
                // Music stops only in the main menu. The pause menu keeps the game music running.
                if (!levelLoaded) {
                    stopMusic();
                }
                if (background == null && !levelLoaded) {
                    setBackground(loadImage("/s", -1, 0, 0), 154114);
                    backgroundY = 0;
                    frameStart = System.currentTimeMillis();
                }
                fullRepaint = true;
                savedScrollIndex = 0;
                // A "break" from the switch shows the menu again, a "continue" leaves it.
                boolean needsInit = true;
                while (needsInit) {
                    needsInit = false;
                    if (levelLoaded) {
                        menuTitle = String.valueOf(getText(10));
                        panelColor = -16777216;
                        hasPanelBorder = true;
                    } else {
                        menuTitle = "";
                        hasPanelBorder = false;
                    }
                    initMenu(0);
                    if (!levelLoaded) {
                        // Each item is preselected when it was the last choice, so the cursor
                        // returns where it was.
                        addMenuItem(11, getText(11), menuChoice == 11);
                    }
                    if (!levelLoaded && maxUnlockedLevel > 0) {
                        addMenuItem(33, getText(33), menuChoice == 33);
                    }
                    if (levelLoaded) {
                        addMenuItem(28, getText(28), menuChoice == 28);
                    }
                    // The extra-link item appears only when moreGamesUrl holds a non-empty target,
                    // because handleCommand passes moreGamesUrl to platformRequest.
                    if (!levelLoaded && moreGamesUrl != null && moreGamesUrl.length() > 0) {
                        addMenuItem(4, getText(4), menuChoice == 4);
                    }
                    // Toggle labels show the current state by picking one of two texts.
                    addMenuItem(67, tipsEnabled ? getText(67) : getText(68), menuChoice == 67);
                    addMenuItem(65, soundEnabled ? getText(65) : getText(66), menuChoice == 65);
                    addMenuItem(5, getText(5), menuChoice == 5);
                    if (levelLoaded) {
                        addMenuItem(12, getText(12), menuChoice == 12);
                    }
                    if (!levelLoaded) {
                        addMenuItem(0, getText(0), menuChoice == 0);
                        addMenuItem(2, getText(2), menuChoice == 2);
                        // The exit item 2 is added last and then disabled. popEntry drops a
                        // disabled last item from the list, but runMenu(2) still maps the back key
                        // to it, so exit is reached only through the right soft key with this
                        // label.
                        footerRightText = getText(2);
                        disableMenuItem(2, false);
                    } else {
                        footerRightText = null;
                    }
                    // The pause menu passes -1, so the back key does nothing there.
                    menuChoice = runMenu(levelLoaded ? -1 : 2);
                    // Remembers the scroll position so popEntry can restore it when the menu comes
                    // back.
                    savedScrollIndex = firstVisibleIndex;
                    switch (menuChoice) {
                        case 0: {
                            menuTitle = String.valueOf(getText(0));
                            panelColor = -16777216;
                            // Builds the about text in textBuffer. parseColorCodes strips the ^
                            // markers into messageColorRuns, and the version property replaces the
                            // :0: placeholders.
                            textBuffer.setLength(0);
                            textBuffer.append(getText(15));
                            char[] aboutText = parseColorCodes(textBuffer.toString().toCharArray());
                            textBuffer.setLength(0);
                            textBuffer.append(aboutText);
                            substitutePlaceholder(0, getAppPropertyChars(manifestKeys[0]));
                            // getText(-2) takes the finished text out of textBuffer.
                            showMessage(getText(-2), -2, 0);
                            // Parsing an empty text sets messageColorRuns to null, so later
                            // messages draw in one colour.
                            parseColorCodes("".toCharArray());
                            menuTitle = "";
                            break;
                        }
                        case 2:
                            menuTitle = String.valueOf(getText(2));
                            panelColor = 2237064;
                            // showConfirm returns 0 for the first choice and 1 for the second or
                            // for back.
                            if (showConfirm(getText(16), null) == 0) {
                                exitPending = true;
                                // needsInit is still false, so continue leaves the loop and the
                                // run loop sees exitPending.
                                continue;
                            }
                            // Declining exit puts the cursor on Play.
                            menuChoice = 11;
                            savedScrollIndex = 0;
                            break;
                        case 4:
                            menuTitle = "";
                            panelColor = 2237064;
                            if (showConfirm(getText(23), null) == 0) {
                                // Clearing gameThread stops the run loop, and openingUrl makes
                                // handleCommand(8) open moreGamesUrl and then exit.
                                gameThread = null;
                                openingUrl = true;
                                continue;
                            }
                            break;
                        case 5:
                            menuTitle = String.valueOf(getText(5));
                            panelColor = -16777216;
                            showMessage(getText(24), -2, 0);
                            menuTitle = "";
                            break;
                        case 11:
                            // When a saved game is on record, declining the dialog (a nonzero
                            // result) wipes the progress before play starts. The level to resume
                            // from is copied into resumeLevel in both branches.
                            if (hasSavedGame) {
                                menuTitle = String.valueOf(getText(11));
                                panelColor = 2237064;
                                if (showConfirm(getText(20), null) != 0) {
                                    resetProgress();
                                    resumeLevel = level;
                                    saveGame();
                                }
                            } else {
                                resumeLevel = level;
                            }
                            columnCount = 0;
                            // Play starts with no columns in phase 16, the playfield layout. Case 12
                            // checks gamePhase against 15 when it awards end-of-level bonuses.
                            gamePhase = 16;
                            // The menu picture is released, and the game backdrop is loaded in
                            // phase 16.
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
                            panelColor = 2237064;
                            // The confirm text is text 16 followed by text 17.
                            if (showConfirm(new StringBuffer().append(String.valueOf(getText(16)))
                                    .append(String.valueOf(getText(17))).toString().toCharArray(), null) == 0) {
                                // A negative life count resets everything instead of keeping
                                // progress.
                                if (lifeCount < 0) {
                                    resetProgress();
                                } else {
                                    hasSavedGame = true;
                                    if (roundOver) {
                                        if (gamePhase != 15) {
                                            // Each leftover token is worth 400 points. While
                                            // energyLevel is set, each step until drainEnergyStep
                                            // returns true adds 200.
                                            while (tokenCount-- > 0) {
                                                score += 400;
                                            }
                                            if (energyLevel != 0) {
                                                while (!drainEnergyStep()) {
                                                    score += 200;
                                                }
                                            }
                                            // Levels run up to 49. Finishing level 49 records the
                                            // best score, sends resumeLevel back to 0 and resets the
                                            // progress.
                                            if (levelNumber < 49) {
                                                resumeLevel = ++levelNumber;
                                            } else {
                                                resumeLevel = 0;
                                                highScore = max(highScore, score);
                                                resetProgress();
                                            }
                                        }
                                    } else {
                                        // When roundOver is false, lifeCount and bombCount go back to
                                        // the values held in levelStartLives and levelStartBombs.
                                        lifeCount = levelStartLives;
                                        bombCount = levelStartBombs;
                                    }
                                }
                                saveGame();
                                // Clearing these returns the menu to its main form and frees the
                                // HUD and the level. The flyer layer is left allocated.
                                paintReady = false;
                                levelLoaded = false;
                                hudGraphics = null;
                                hudBuffer = null;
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
                            panelColor = 2237064;
                            hasPanelBorder = true;
                            initMenu(0);
                            char[] label = "".toCharArray();
                            // The picker allows levels 1 to maxUnlockedLevel+1, shown 1-based. For
                            // example, level 2 gives a start value of 3, and maxUnlockedLevel 4 gives an
                            // upper limit of 5.
                            int maxValue = maxUnlockedLevel + 1;
                            int value = level + 1;
                            // Value picker entry: current value in itemValues, upper bound in the high half of itemRanges.
                            itemIds[menuItemCount] = 6;
                            itemTexts[menuItemCount] = label;
                            itemKinds[menuItemCount] = 3;
                            itemValues[menuItemCount] = (short) value;
                            itemRanges[menuItemCount] = ((short) maxValue << 16) + 1;
                            entryLength[menuItemCount] = -1;
                            menuItemCount++;
                            discardItemValues = false;
                            // A hidden back entry: item 34 is disabled and last, so popEntry drops
                            // it, and back returns 34 as cancel.
                            addMenuItem(34, "".toCharArray(), false);
                            disableMenuItem(34, false);
                            footerRightText = getText(34);
                            int chosen;
                            // Any other result is the picker id. itemIds and itemValues survive
                            // runMenu because discardItemValues is false.
                            if ((chosen = runMenu(34)) != 34) {
                                short chosenValue;
                                lookup: {
                                    if (itemIds != null) {
                                        for (int idx = 0; idx < itemIds.length; idx++) {
                                            if (itemIds[idx] == chosen) {
                                                chosenValue = itemValues[idx];
                                                break lookup;
                                            }
                                        }
                                    }
                                    chosenValue = 0;
                                }
                                // The picker shows levels 1-based, so 1 is taken off.
                                level = chosenValue - 1;
                                // break reaches needsInit = true, so the main menu is shown again
                                // with the new level.
                                break;
                            }
                            needsInit = true;
                            continue;
                        }
                        case 65:
                            // stopMusic does nothing while soundEnabled is false, so the music is
                            // stopped before the flag is cleared.
                            if (soundEnabled) {
                                stopMusic();
                                soundEnabled = false;
                            } else {
                                soundEnabled = true;
                                // In the pause menu the game music restarts right away. In the
                                // main menu it waits until play starts.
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
                            // Toggling resets tipBitsShown and tipBitsEarned to 0 and 1 and saves the choice
                            // right away.
                            tipsEnabled = !tipsEnabled;
                            tipBitsShown = 0;
                            tipBitsEarned = 1;
                            menuTitle = "";
                            panelColor = 2237064;
                            showMessage(tipsEnabled ? getText(64) : getText(63), -2, 0);
                            saveGame();
                            break;
                        }
                        // Ids with no case, and -1 from an empty menu, leave the loop without
                        // showing the menu again.
                        default:
                            continue;
                    }
                    // Cases that break land here and rebuild the menu with the updated labels.
                    needsInit = true;
                }
                break;
            }
            case 8:
                updateGame();
                frameIndex++;
                // resyncTiming restarts the timing base so that time spent outside the loop is not
                // replayed as a burst of frames.
                if (resyncTiming) {
                    frameStartTime = System.currentTimeMillis();
                    frameIndex = 0;
                    resyncTiming = false;
                } else {
                    // Catch-up runs at a fixed 50 ms per frame. If 230 ms have passed and
                    // frameIndex is 2, frames are advanced until the count reaches 4. A pause
                    // request or a timing reset stops the catch-up.
                    int dueFrames = (int) (System.currentTimeMillis() - frameStartTime) / 50;
                    while (dueFrames > frameIndex && !pauseWanted && !resyncTiming) {
                        updateGame();
                        frameIndex++;
                    }
                }
                // Runs after the catch-up frames, so a tip that appears during play pauses the
                // game on a finished tick.
                announceNewTips();
                break;
            // Mode 9 follows level 50. The end screen shows text 19 in compact layout with the
            // score line, then the scores, then goes back to the menu.
            case 9: {
                paintReady = false;
                if (background == null) {
                    setBackground(loadImage("/w", -1, 0, 0), 154114);
                    frameStart = System.currentTimeMillis();
                }
                backgroundY = 0;
                setOverlay(0);
                setOverlay(-1);
                resetTitleStyle();
                footerRightText = null;
                menuTitle = String.valueOf(getText(1));
                // compactLayout must be set before showMessage lays out the text, because
                // layoutText reads it.
                compactLayout = true;
                showMessage(getText(19), -2, 0);
                menuTitle = "";
                showScores();
                compactLayout = false;
                levelLoaded = false;
                setNextState(7, false);
                background = null;
                collectGarbage();
                // Progress is reset and then saved, so the reset state is what gets stored.
                resetProgress();
                saveGame();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows the final score. A new record replaces highScore; otherwise the message shows both
     * the score and the best. showingScore switches layoutText to full-screen wrapping while this
     * message is up.
     */
    private static void showScores() {
        // layoutText reads showingScore, so it is set before showMessage is called.
        showingScore = true;
        if (score > highScore) {
            showMessage(new StringBuffer().append(getText(31)).append(" ").append(score).toString().toCharArray(), -2, 0);
            highScore = score;
        } else {
            showMessage(new StringBuffer().append(getText(32)).append(" ").append(score).append(getText(30)).append(" ")
                    .append(highScore).toString().toCharArray(), -2, 0);
        }
        showingScore = false;
    }

    /**
     * Lifecycle hook keyed by command number. Only commands 1 and 8 have effects here.
     */
    private static void handleCommand(int command) {

        switch (command) {
            case 0:
                break;
            case 1:
                // resume puts the game in mode 1 and then calls this. The mode goes straight back
                // and a pause is requested, which advanceTime or mode 1 then handles.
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
                // and moreGamesUrl is opened through platformRequest, and exitPending is set whether
                // that call fails or not.
                if (exitPending) {
                    stopPlayer(true);
                }
                else if (openingUrl) {
                    // Stopping the player before platformRequest releases the audio before control
                    // passes to the platform.
                    stopPlayer(true);
                    setOverlay(7);
                    setOverlay(-1);
                    openingUrl = false;
                    try {
                        midlet.platformRequest(moreGamesUrl);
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
        // Nothing plays while sound is off. Turning it on later calls this again.
        if (!soundEnabled) {
            return;
        }
        if (currentMusic == 0) {
            return;
        }

        // currentMusic is set before the resource checks, so a failed load is not tried again
        // until stopMusic clears it.
        currentMusic = 0;
        int id = musicId[0];
        if (id == -1) {
            return;
        }

        if ((id & 0x80000000) == 0) {
            return;
        }
        try {
            if (!soundEnabled) {
                return;
            }
            stopPlayer(true);

            // The resource name is the low byte of the descriptor, for example "/5.mid" when that
            // byte is 5.
            byte[] data = (id & 0x80000000) != 0 ? loadResource("/" + (id & 0xFF) + ".mid", -1) : null;
            if (data == null) {
                return;
            }
            createPlayer(id, data);
            // Only a looping descriptor is started. The volume is applied both before and after
            // start.
            if ((id & 0x1000) != 0) {
                Player player = musicPlayer;
                player.setLoopCount(-1);
                VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volumeLevel);
                }
                player.start();
                vc = (VolumeControl) player.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volumeLevel);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when sound is off or no track is marked as playing. currentMusic is cleared so
     * the next playMusic loads again.
     */
    private static void stopMusic() {
        if (!soundEnabled) {
            return;
        }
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
        // Frames are counted row by row. For example, on a sheet 6 frames wide, frame 8 is column
        // 2, row 1.
        int cols = img.getWidth() / w;
        int srcX = (frameIndex % cols) * w;
        int srcY = (frameIndex / cols) * h;
        setClipClamped(g, x, y, w, h);
        // The whole sheet is drawn, shifted so the clip shows only the chosen frame.
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        restoreClip(g, saved);
    }

    /**
     * Wraps text into layoutTable for the message screen (mode 2) or the confirm dialog (mode 1).
     * Null text clears the layout. It also sets messageText, which scrollText and the painters
     * read.
     */
    private static void layoutText(char[] text, int mode) {
        messageText = text;
        if (text == null) {
            layoutTable = null;
            return;
        }
        switch (mode) {
            case 2:
                fullRepaint = true;
                gameBackdropDirty = true;
                // Both wrap widths leave one line height plus spacing of side margin.
                int textMargin = getCharSpacing(0) + getGlyphHeight(0);
                if (showingScore) {
                    // The score message may fill the whole screen height.
                    layoutTable = wrapText(text, '\0', screenWidth - textMargin, screenHeight, 0, getGlyphHeight(0), true);
                } else {
                    // In compact layout a score line is wrapped first, and its height
                    // (scoreLineLayout[8]) is taken from the space left for the body text.
                    if (compactLayout) {
                        scoreLineText = new StringBuffer().append(getText(21)).append(" ").append(String.valueOf(score)).toString()
                                .toCharArray();
                        scoreLineLayout = wrapText(scoreLineText, '\0', screenWidth - textMargin, screenHeight, 0, getGlyphHeight(0), true);
                        layoutTable = wrapText(text, '\0', screenWidth - textMargin, screenHeight - headerPadding
                                - bottomMargin - textMargin - (scrollArrowImage == null ? 0 : scrollArrowImage.getHeight()) - scoreLineLayout[8] - 5, 0, getGlyphHeight(0), true);
                    } else if (isLayoutDone(layoutTable = wrapText(text, '\0', screenWidth - textMargin,
                            (screenHeight << 1) / 3 - headerPadding - bottomMargin - textMargin - (scrollArrowImage == null ? 0 : scrollArrowImage.getHeight()) - 6, 0, getGlyphHeight(0), true))) {
                        footerRightText = null;
                        dialogCloseKey = -999;
                    } else {
                        footerRightText = getText(34);
                        dialogCloseKey = 11;
                    }
                }
                break;
            case 1:
                // The confirm dialog uses fixed 20 and 25 pixel margins and no extra line spacing.
                layoutTable = wrapText(text, '\0', screenWidth - 20, screenHeight - 25, 0, 0, true);
        }
        // The read time of the first page, since wrapText lays out the first page last.
        messageReadTime = layoutTable[14];
    }

    /**
     * Handles keys on the message screen. Fire ends it on the last page, down shows the next page
     * and up shows the previous one. Other modes do nothing.
     */
    private static void scrollText(int mode) {
        switch (mode) {
            case 2:
                // A key equal to dialogCloseKey finishes the dialog at once, marking it both fired and
                // handled.
                if (pendingAction == dialogCloseKey) {
                    actionFired = true;
                    actionHandled = true;
                    return;
                }
                if (pendingAction != 9 && pendingAction != 10 && pendingAction != 3 && pendingAction != 1) {
                    break;
                }
                boolean isFire = pendingAction == 9 || pendingAction == 10;
                // Fire before the last page falls through to the last branch and shows the next
                // page.
                if (isFire && isLayoutDone(layoutTable)) {
                    actionFired = true;
                }
                else if (!isFire && (pendingAction != 3 || isLayoutDone(layoutTable))) {
                    if (pendingAction != 3) {
                        char[] text = messageText;
                        int[] layout = layoutTable;
                        if (layout[3] > 0) {
                            int targetPosition = layout[3];
                            layout[3] = -1;
                            layout[4] = 0;
                            while (layout[4] < targetPosition || layout[3] == -1) {
                                layoutLines(text, layout);
                            }
                        }
                    }
                }
                else {
                    layoutLines(messageText, layoutTable);
                }
                // The key is consumed, so one press moves one page.
                resetKeys();
                fullRepaint = true;
                break;
            default:
                break;
        }
    }

    /**
     * Called on entering runMenu with restoreScroll and on leaving without it. The scroll is
     * restored only for the main menu (first item 11) and the pause menu (first item 28).
     */
    private static void popEntry(boolean restoreScroll) {
        // Only a last entry marked disabled is removed.
        if (itemDisabled[menuItemCount - 1]) {
            menuItemCount--;
        }
        if (restoreScroll && ((itemIds[0] == 11 || (itemIds[0] == 28)))) {
            firstVisibleIndex = savedScrollIndex;
        }
    }

    /**
     * Draws one frame of the four-frame arrow strip; positive frames are centred on x.
     */
    private static void drawScrollArrow(Graphics g, int dir, int x, int y) {
        if (scrollArrowImage != null) {
            int[] saved = saveClip(g);
            int frameWidth = scrollArrowImage == null ? 0 : scrollArrowImage.getWidth() >> 2;
            if (dir > 0) {
                x -= frameWidth >> 1;
            }
            setClipAndSave(g, x, y, frameWidth, scrollArrowImage.getHeight());
            // dir picks the frame: the strip is shifted left by dir frame widths under a one-frame
            // clip.
            g.drawImage(scrollArrowImage, x - dir * frameWidth, y, Graphics.LEFT | Graphics.TOP);
            restoreClip(g, saved);
        }
    }

    /**
     * Draws the shadow one pixel down and to the right in its own colour, then the text itself.
     * The helper leaves fontColors[0] set to the main colour.
     */
    private static void drawShadowText(char[] text, int textX, int y, boolean drawShadow) {
        if (drawShadow) {
            fontColors[0] = -16777216;
            drawText(0, text, 0, text.length, textX + 1, y + 1);
        }
        fontColors[0] = -1;
        drawText(0, text, 0, text.length, textX, y);
    }

    /**
     * Draws a rounded box of end-cap images and fills sized from layout[5] and layout[8], then the
     * current page twice for a shadow. A one-line-per-page layout gets caps only at the two ends.
     */
    private static void drawDialog(Graphics g, char[] text, int[] layout, int y) {
        g.setColor(4473992);
        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
        if (layout[1] == 1) {
            g.drawImage(endCapImage, screenWidth - layout[5] - textLineHeight >> 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(endCapImage, screenWidth + layout[5] - textLineHeight >> 1, y, Graphics.TOP | Graphics.LEFT);
            fillBox(g, screenWidth - layout[5] >> 1, y, layout[5], textLineHeight);
        } else {
            g.drawImage(endCapImage, screenWidth - layout[5] - textLineHeight >> 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(endCapImage, screenWidth - layout[5] - textLineHeight >> 1, y + layout[8] - textLineHeight, Graphics.TOP | Graphics.LEFT);
            g.drawImage(endCapImage, screenWidth + layout[5] - textLineHeight >> 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(endCapImage, screenWidth + layout[5] - textLineHeight >> 1, y + layout[8] - textLineHeight, Graphics.TOP | Graphics.LEFT);
            fillBox(g, screenWidth - layout[5] - textLineHeight >> 1, y + (textLineHeight >> 1), textLineHeight, layout[8] - textLineHeight);
            fillBox(g, screenWidth + layout[5] - textLineHeight >> 1, y + (textLineHeight >> 1), textLineHeight, layout[8] - textLineHeight);
            fillBox(g, screenWidth - layout[5] >> 1, y, layout[5], layout[8]);
        }
        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
        fontColors[0] = -16777216;
        drawWrappedText((screenWidth >> 1) + 1, y + 1, 16711935, 9, text, layout, null);
        fontColors[0] = -1;
        drawWrappedText(screenWidth >> 1, y, 16711935, 9, text, layout, null);
    }

    /**
     * The clip limits the fill to the w by h box.
     */
    private static void fillBox(Graphics g, int x, int y, int w, int h) {
        setClipAndSave(g, x, y, w, h);
        g.fillRect(x, y, w + 1, h + 1);
    }

    /**
     * Marking tween 3 stopped makes the next paint of a long selected label start a new scroll
     * from the left.
     */
    private static void restartLabelScroll() {
        int timer = 3;
        // Tween 3 counts ticks here. A tween with no steps gets its full duration straight
        // away.
        tweenTicks[3]++;
        tweenRepeats[3] = 0;
        tweenStopped[3] = true;
        if (tweenSteps[timer] <= 0) {
            tweenElapsed[timer] = tweenDurations[timer];
            return;
        }
        tweenElapsed[timer] = (int) (System.currentTimeMillis() - tweenStartTimes[timer]);
        if (tweenElapsed[timer] > 60000) {
            tweenElapsed[timer] -= 60000;
            tweenStartTimes[timer] = tweenStartTimes[timer] + 60000L;
        }
        tweenTicks[timer] = tweenSteps[timer] - 1;
    }

    /**
     * context becomes menuScreenKind, which selects the painter in mode 2. The mode replaced is
     * returned so the caller can restore it.
     */
    private static int switchMode(int mode, int context) {
        int previous = gameMode;
        menuScreenKind = context;
        gameMode = mode;
        return previous;
    }

    private static void saveGame() {
        // The overlay shows while the store is rewritten. The store keeps one record with a
        // version byte of 12 first, and the field order must match loadSettings.
        setOverlay(2);
        // openRecordForWrite deletes a store that has records, so only the new record remains.
        DataOutputStream dos = openRecordForWrite("MPCData", false);
        try {
            dos.writeByte(12);
            dos.writeInt(maxUnlockedLevel);
            dos.writeInt(resumeLevel);
            dos.writeInt(level);
            dos.writeBoolean(tipsEnabled);
            dos.writeInt(tipBitsShown);
            dos.writeInt(powerMeter);
            dos.writeInt(bombCount);
            // Keeps savedSoundOn in step with the music setting that is written.
            savedSoundOn = soundEnabled;
            dos.writeBoolean(savedSoundOn);
            dos.writeInt(score);
            dos.writeInt(lifeCount);
            dos.writeInt(highScore);
            dos.writeBoolean(hasSavedGame);
            if (recordBuffer.size() > 0) {
                writeRecord();
            }
            // The buffer is dropped after writing and created again by the next
            // openRecordForWrite.
            recordBuffer = null;
            closeRecordStore(recordStore);
        } catch (Exception e) {
        }
        setOverlay(-1);
    }

    // Reads the saved settings record; returns false when no record exists.
    private static boolean loadSettings() {
        // readRecord leaves recordStore open, and it is closed after the fields are read.
        byte[] data;
        DataInputStream stream;
        if ((stream = (data = readRecord("MPCData")) == null ? null : new DataInputStream(new ByteArrayInputStream(data))) == null) {
            return false;
        }
        setOverlay(1);
        try {
            // A record from another version resets progress but still counts as loaded, so run
            // skips its defaults for tips and high score.
            if (stream.readByte() != 12) {
                resetProgress();
                return true;
            }
            maxUnlockedLevel = stream.readInt();
            resumeLevel = stream.readInt();
            level = stream.readInt();
            tipsEnabled = stream.readBoolean();
            tipBitsShown = stream.readInt();
            powerMeter = stream.readInt();
            bombCount = stream.readInt();
            // The stored sound flag sets both the live flag soundEnabled and its saved copy
            // savedSoundOn, so later code can compare the two.
            soundEnabled = savedSoundOn = stream.readBoolean();
            score = stream.readInt();
            lifeCount = stream.readInt();
            highScore = stream.readInt();
            hasSavedGame = stream.readBoolean();
            closeRecordStore(recordStore);
        } catch (Exception e) {}
        setOverlay(-1);
        return true;
    }

    /**
     * Clears progress and sets lifeCount and powerMeter to 2, but leaves maxUnlockedLevel, level,
     * tipsEnabled, tipBitsShown and highScore unchanged.
     */
    private static void resetProgress() {
        resumeLevel = 0;
        bombCount = 0;
        score = 0;
        lifeCount = 2;
        powerMeter = 2;
        hasSavedGame = false;
    }

    private static void setBackground(Image image, int fillColor) {
        background = image;
        backgroundWidth = image.getWidth();
        backgroundHeight = image.getHeight();
        backgroundColor = fillColor;
    }

    // Strips "^n" color markers from the text and records the color runs in messageColorRuns.
    private static char[] parseColorCodes(char[] text) {
        // Works in the shared textBuffer, so any text left there is replaced.
        StringBuffer buffer = textBuffer;
        // Room for 40 runs, counting the closing one.
        int[] runs = new int[80];
        int color = -16777216;
        int runCount = 0;
        int runStart = 0;
        buffer.setLength(0);
        buffer.append(text);
        int pos;
        for (pos = 0; pos < buffer.length(); pos++) {
            if (buffer.charAt(pos) == '^') {
                // The digit after ^ minus '0' indexes colorPalette. For example, "ab^1cd" becomes
                // "abcd" with runs (0, len 2, start colour) and (2, len 2, colorPalette[1]).
                int colorIndex = buffer.charAt(pos + 1) - 48;
                buffer.delete(pos, pos + 2);
                // Closes the run before the marker as (start << 16) + length in the starting
                // colour.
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
        // Text without markers sets messageColorRuns to null so the caller can draw it in one color;
        // otherwise the closing run covers from the last marker to the end of the text.
        if (runCount > 0) {
            runs[runCount << 1] = (runStart << 16) + pos - runStart;
            runs[(runCount << 1) + 1] = color;
            runCount++;
            messageColorRuns = new int[runCount << 1];
            System.arraycopy(runs, 0, messageColorRuns, 0, messageColorRuns.length);
        } else {
            messageColorRuns = null;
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

    /**
     * Reads one byte at a time until end of stream. On failure the bytes read so far are returned,
     * and loadImage treats an empty result as no image.
     */
    private static final byte[] readResourceFile(String name) {
        setOverlay(0);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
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

    /**
     * With index >= 0, returns the pack's own stream positioned at entry index. The shared pack
     * fields are saved and restored around this, so an open pack is not disturbed. The caller owns
     * the returned stream. An empty entry gives null.
     */
    private static DataInputStream openResourceStream(String name, int index) {
        setOverlay(0);
        setOverlay(-1);
        if (index >= 0) {
            DataInputStream oldStream = packStream;
            String oldName = packName;
            int oldPosition = packPosition;
            int[] oldOffsets = packOffsets;
            // Clearing packName makes openPack open the file fresh.
            packStream = null;
            packName = null;
            packOffsets = null;
            openPack(name);
            int start = packOffsets[index];
            if (start == packOffsets[index + 1]) {
                packStream = oldStream;
                packName = oldName;
                packPosition = oldPosition;
                packOffsets = oldOffsets;
                return null;
            }
            try {
                // After openPack the stream sits at packOffsets[0], so skipping start -
                // packPosition lands on the entry.
                packStream.skip(start - packPosition);
            } catch (Exception e) {}
            DataInputStream entryStream = packStream;
            packStream = oldStream;
            packName = oldName;
            packPosition = oldPosition;
            packOffsets = oldOffsets;
            return entryStream;
        }
        return new DataInputStream(midlet.getClass().getResourceAsStream(name));
    }

    /**
     * Returns null when the data is null or empty. Otherwise the bytes are decoded by
     * Image.createImage.
     */
    private static Image loadImage(String name, int index, int i2, int i3) {
        byte[] data = loadResource(name, index);
        return data != null && data.length != 0 ? Image.createImage(data, 0, data.length) : null;
    }

    /**
     * Sizes 1 and 2 read unsigned values, 4 reads a signed int, and any other size returns 0
     * without reading.
     */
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

    /**
     * Reads a count and then that many unsigned shorts. The result is an int[] returned as Object,
     * or null after a read error.
     */
    private static Object readUnsignedShorts(DataInputStream stream, int i1, int i2) {
        try {
            int length = readValue(stream, 2);
            int[] values = new int[length];
            for (int n = 0; n < length; n++) {
                values[n] = readValue(stream, 2);
            }
            return values;
        } catch (Exception e) {
            System.out.println("readUnsignedShorts failed");
            return null;
        }
    }

    // Opens a packed resource file and reads its offset table.
    private static void openPack(String name) {
        if (name == null) {
            closePack();
            return;
        }
        // The same pack stays open at its position, so sequential entry reads need no reopening.
        if (name.equals(packName)) {
            return;
        }
        try {
            if (packStream != null) {
                packStream.close();
            }
            packName = name;
            packStream = new DataInputStream(midlet.getClass().getResourceAsStream(name));
            // The first three bytes are skipped. Offsets are measured from just after them.
            packStream.skip(3L);
            packPosition = packStream.readInt();
            // The first offset is also the size of the table, so its value / 4 is the number of
            // offsets. For example, a first offset of 40 gives 10 offsets and 9 entries.
            packOffsets = new int[packPosition >> 2];
            packOffsets[0] = packPosition;
            for (int n = 1; n < packOffsets.length; n++) {
                packOffsets[n] = packStream.readInt();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void closePack() {
        try {
            if (packStream != null) {
                packStream.close();
            }
            packStream = null;
            packOffsets = null;
            packName = null;
            packPosition = -1;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads one entry of a pack into a new array. If another pack was open, this one is opened
     * only for the read, and the other is reopened afterwards at its table end.
     */
    private static byte[] readPackEntry(String name, int index) {
        setOverlay(0);
        byte[] data = null;
        try {
            int reopened = 0;
            String oldName = packName;
            if (packStream == null || packPosition == -1 || !name.equals(oldName)) {
                openPack(name);
                reopened = 1;
            }
            int start = packOffsets[index];
            int end = packOffsets[index + 1];
            // For example, loading sp.bin entries 0, 1 and 4 reads forward, and the following read
            // of entry 3 goes backwards and reopens the file.
            if (start < packPosition) {
                // the stream cannot seek backwards, so the pack is reopened
                packName = null;
                openPack(name);
            }
            packStream.skip(start - packPosition);
            data = new byte[end - start];
            packStream.readFully(data);
            // Recording the end lets the next read in the same pack skip forward from here.
            packPosition = end;
            if (reopened != 0) {
                closePack();
                if (oldName != null) {
                    openPack(oldName);
                }
            }
        } catch (Exception e) {}
        System.gc();
        setOverlay(-1);
        return data;
    }

    /**
     * Starts an empty menu with room for 26 items. Type 3 is the dialog layout, and types 0 and 1
     * both give the list.
     */
    private static void initMenu(int type) {
        // Showing and closing the overlay paints one frame with it while the menu is built.
        setOverlay(3);
        setOverlay(-1);
        itemTexts = new char[26][];
        itemIds = new short[26];
        itemKinds = new byte[26];
        itemValues = new short[26];
        itemRanges = new int[26];
        entryLength = new int[26];
        menuFirst = -1;
        itemDisabled = new boolean[26];
        menuCursor = -1;
        menuItemCount = 0;
        layoutMode = type;
        if (type == 1) {
            layoutMode = 0;
        }
        discardItemValues = true;
        // The left soft-key label is loaded once and kept for every menu.
        if (footerText == null) {
            footerText = getText(37);
        }
        fullRepaint = true;
        gameBackdropDirty = true;
    }

    private static void addMenuItem(int id, char[] text, boolean selected) {
        itemIds[menuItemCount] = (short) id;
        entryLength[menuItemCount] = -1;
        itemTexts[menuItemCount] = text;
        if (selected) {
            menuCursor = menuItemCount;
        }
        menuItemCount++;
    }

    /**
     * Marks every item with this id. A disabled item is skipped when drawn and cannot be chosen.
     */
    private static void disableMenuItem(int id, boolean z1) {
        for (int n = 0; n < menuItemCount; n++) {
            if (itemIds[n] == id) {
                itemDisabled[n] = true;
            }
        }
    }

    // Runs the menu loop until an item is chosen; returns the chosen item's id.
    private static int runMenu(int backId) {
        // Runs the menu's own frame loop until fire picks an enabled item or back picks the back
        // item. It returns the chosen id, or -1 for an empty menu.
        actionHandled = false;
        // The arrow images are loaded by the first menu and kept.
        if (scrollArrowImage == null) {
            valueArrowImage = loadImage("/mb", -1, 0, 0);
            scrollArrowImage = loadImage("/ma", -1, 0, 0);
        }
        switch (layoutMode) {
            case 0:
                {
                    // A disabled last item is left out of the layout, because popEntry hides it.
                    int itemCount = menuItemCount - (itemDisabled[menuItemCount - 1] ? 1 : 0);
                    int rowLineHeight = getGlyphHeight(0) + getCharSpacing(0);
                    textLineHeight = rowLineHeight;
                    itemHeight = rowLineHeight;
                    titleGap = rowLineHeight;
                    if (menuTitle.length() > 0) {
                        resetTitleStyle();
                        titleHeight = headerPadding + bottomMargin;
                    } else {
                        titleHeight = 0;
                        titleGap = 0;
                    }
                    pageSize = itemCount;
                    // For example, with 12-pixel rows, a 20-pixel title, a 12-pixel gap and 5
                    // items: 2 + 20 + 12 + 6 * 12 = 106 pixels.
                    menuPanelHeight = 2 + titleHeight + titleGap + (pageSize + 1) * itemHeight;
                    // The panel may take up to two-thirds of the screen height, for example 138
                    // pixels on a 208-pixel screen.
                    int maxHeight = (screenHeight << 1) / 3;
                    // The title gap is shrunk to 1 pixel first, before any rows are dropped.
                    if (menuPanelHeight > maxHeight && titleGap != 0) {
                        titleGap = 1;
                        menuPanelHeight -= itemHeight - titleGap;
                    }
                    // Then room for the scroll arrows is added and rows are dropped, keeping at
                    // least 2.
                    if (menuPanelHeight > maxHeight && pageSize > 2) {
                        menuPanelHeight += scrollArrowImage == null ? 0 : scrollArrowImage.getHeight();
                        while (menuPanelHeight > maxHeight && pageSize > 2) {
                            pageSize--;
                            menuPanelHeight -= itemHeight;
                        }
                    }
                    // Spare height goes back into the gap, capped by min.
                    if (menuPanelHeight < maxHeight) {
                        menuPanelHeight -= titleGap;
                        titleGap = min(itemHeight, maxHeight - menuPanelHeight);
                        menuPanelHeight += titleGap;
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
                    // Labels wider than the screen minus one row height and the padding are
                    // clipped and scroll when selected.
                    if (itemWidth > screenWidth - itemHeight - paddingX) {
                        itemWidth = screenWidth - itemHeight - paddingX;
                    }
                    break;
                }
            case 3:
                textLineHeight = getGlyphHeight(0) + getCharSpacing(0);
                titleHeight = headerPadding + bottomMargin;
                // The dialog is as tall as the tallest page of the message plus two lines and the
                // title.
                dialogPanelHeight = layoutTable[8] + (textLineHeight << 1) + titleHeight;
                break;
            default:
                break;
        }
        // The loop counts down, so the lowest index with backId wins. It runs before popEntry, so
        // a hidden back item keeps its index.
        int backIndex = -1;
        for (int n = menuItemCount - 1; n >= 0; n--) {
            if (itemIds[n] == backId) {
                backIndex = n;
            }
        }
        if (menuItemCount <= 0) {
            return -1;
        }
        visibleCount = menuItemCount;
        // Without a preselected item, the cursor starts on the first enabled item, or on 0 if none
        // is enabled.
        if (menuCursor < 0) {
            for (int n = 0; n < menuItemCount; n++) {
                if (!itemDisabled[n]) {
                    menuCursor = n;
                    break;
                }
            }
            if (menuCursor < 0) {
                menuCursor = 0;
            }
        }
        restartLabelScroll();
        firstVisibleIndex = 0;
        actionFired = false;
        menuResult = -1;
        resetKeys();
        // Mode 2 with context 0 makes paintFrame draw this menu.
        savedMode = switchMode(2, 0);
        popEntry(true);
        // One pass per frame. waitFrame sleeps out the 50 ms, and through advanceTime a pause can
        // run inside it.
        while (!actionFired) {
            frameStart = System.currentTimeMillis();
            int oldSelected = menuCursor;
            int consumeKey = 1;
            int savedHeldAction = heldAction;
            int savedPendingAction = pendingAction;
            if (pendingAction != 0 || heldAction != 0) {
                // keep the selection inside the visible rows
                switch (pendingAction) {
                    case 1:
                        if (menuCursor == firstVisibleIndex) {
                            if (menuCursor == 0) {
                                // Up from the first item wraps the window to the last page. For
                                // example, with 8 items and a page of 5 it shows items 3 to 7.
                                firstVisibleIndex = menuItemCount - pageSize;
                                break;
                            }
                            firstVisibleIndex--;
                        }
                        break;
                    case 3:
                        if (menuCursor + 2 > firstVisibleIndex + pageSize) {
                            if (menuCursor + 2 > menuItemCount) {
                                // Down from the last item wraps the window to the top.
                                firstVisibleIndex = 0;
                                break;
                            }
                            firstVisibleIndex++;
                        }
                        break;
                    default:
                        break;
                }
                fullRepaint = true;
            }
            switch (pendingAction) {
                case 1:
                    // The dialog layout has no list, so up and down do nothing.
                    if (layoutMode != 3 && --menuCursor < 0) {
                        menuCursor = menuItemCount - 1;
                    }
                    break;
                case 2:
                case 4:
                    // Slider items (types 2 and 3) change their value with left and right. A held
                    // key is not consumed, so it keeps repeating, but the value changes at most
                    // every 100 ms and stays clamped to the range kept in itemRanges.
                    if (layoutMode != 3 && (itemKinds[menuCursor] == 2 || itemKinds[menuCursor] == 3) && !itemDisabled[menuCursor]) {
                        consumeKey = 0;
                        if (heldAction != pendingAction) {
                            consumeKey = 1;
                        }
                        int value = itemValues[menuCursor];
                        int maxValue = itemRanges[menuCursor] >> 16;
                        short minValue = (short) itemRanges[menuCursor];
                        // A quick tap released before this frame still makes one step while
                        // keyPressPending is set. A release with no new press does nothing.
                        if (consumeKey != 0 && !keyPressPending) {
                            break;
                        }
                        keyPressPending = false;
                        int step = 0;
                        if (System.currentTimeMillis() - lastKeyTime > 100L && (itemKinds[menuCursor] == 2 || itemKinds[menuCursor] == 3)) {
                            lastKeyTime = System.currentTimeMillis();
                            step = 1;
                        }
                        // Left (action 4) lowers the value and right (action 2) raises it. For
                        // example, with value 3 and range 1 to 5, one left step gives 2.
                        if (pendingAction == 4 && value > minValue && (value -= step) < minValue) {
                            value = minValue;
                        }
                        if (pendingAction == 2 && value < maxValue && (value += step) > maxValue) {
                            value = maxValue;
                        }
                        itemValues[menuCursor] = (short) value;
                    }
                    break;
                case 3:
                    if (layoutMode != 3 && ++menuCursor >= menuItemCount) {
                        menuCursor = 0;
                    }
                    break;
                case 9:
                case 10:
                    // Fire in the dialog always means the first choice, id 0 from showConfirm.
                    if (layoutMode == 3) {
                        if (!itemDisabled[0]) {
                            menuResult = itemIds[0];
                            actionFired = true;
                        }
                    } else {
                        switch (itemKinds[menuCursor]) {
                            case 0:
                            case 2:
                            case 3:
                            case 4:
                                if (!itemDisabled[menuCursor]) {
                                    menuResult = itemIds[menuCursor];
                                    actionFired = true;
                                }
                                break;
                            case 1:
                                if (!itemDisabled[menuCursor]) {
                                    // Kind 1 flips its value between 0 and 1 and does not close
                                    // the menu.
                                    itemValues[menuCursor] = (short) (1 - itemValues[menuCursor]);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 11:
                case 14:
                    // Only actions 11 and 14 act as back, and only when a back item exists.
                    if (backIndex >= 0) {
                        menuResult = itemIds[backIndex];
                        actionFired = true;
                        menuCursor = backIndex;
                        actionFired = true;
                    }
                    break;
                default:
                    break;
            }
            // A held picker key keeps its actions so the next frame repeats the step, while other
            // keys are consumed.
            if (consumeKey != 0) {
                resetKeys();
            } else {
                heldAction = savedHeldAction;
                pendingAction = savedPendingAction;
            }
            if (oldSelected != menuCursor) {
                restartLabelScroll();
            }
            for (int n = 0; n < menuItemCount; n++) {
                if (entryLength[n] >= 0) {
                    itemValues[n] = 0;
                }
            }
            if (!actionFired && messageText != null) {
                scrollText(0);
            }
            if (!actionFired) {
                paintFrame();
                waitFrame();
            }
        }
        popEntry(false);
        switchMode(savedMode, -1);
        // The item arrays are dropped after the loop. Ids and values are kept only when
        // discardItemValues is false, so callers can read them.
        itemTexts = null;
        itemKinds = null;
        itemRanges = null;
        entryLength = null;
        layoutText(null, -1);
        itemDisabled = null;
        // actionHandled reports whether the result was the back item.
        if (backIndex >= 0) {
            actionHandled = menuResult == itemIds[backIndex];
        }
        if (discardItemValues) {
            itemIds = null;
            itemValues = null;
            menuItemCount = 0;
        }
        frameStart = System.currentTimeMillis();
        return menuResult;
    }

    /**
     * Builds a two-item dialog: id 0 with text 27 is preselected, and id 1 with text 26 is also
     * returned by back. A result of 0 means the first choice was accepted.
     */
    private static int showConfirm(char[] text, char[][] options) {
        initMenu(3);
        layoutText(text, 1);
        addMenuItem(0, getText(27), true);
        addMenuItem(1, getText(26), false);
        return runMenu(1);
    }

    /**
     * Shows text as a paged message in its own frame loop until scrollText sets actionFired.
     */
    private static void showMessage(char[] text, int time, int i1) {
        layoutText(text, 2);
        messageTime = time;
        if (time == -1) {
            messageTime = messageReadTime;
        }
        // A key equal to dialogCloseKey survives the key clearing both before and after the message.
        int keepKey = pendingAction == dialogCloseKey ? 1 : 0;
        resetKeys();
        if (keepKey != 0) {
            pendingAction = dialogCloseKey;
        }
        // Mode 2 with context 1 makes paintFrame draw the text screen.
        savedMode = switchMode(2, 1);
        menuScreenKind = 1;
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
        switchMode(savedMode, -1);
        savedMode = -1;
        layoutText(null, -1);
        frameStart = System.currentTimeMillis();
        int keepKeyAfter = pendingAction == dialogCloseKey ? 1 : 0;
        resetKeys();
        if (keepKeyAfter != 0) {
            pendingAction = dialogCloseKey;
        }
    }

    // Sleeps out the rest of a 50 ms frame, carrying over the sleep error.
    private static int waitFrame() {
        // Same timing as the run loop, but for the nested loops of menus and messages. For
        // example, frameStart 1000, now 1030 and carry 0 sleep 20 ms, and waking at 1052 leaves a
        // carry of -2.
        long before = System.currentTimeMillis();
        int delay;
        if ((delay = (int) (50L - before + frameStart + frameCarryMs)) > 0) {
            sleepAdjusted(delay);
        } else {
            sleepAdjusted(1);
        }
        long after;
        int elapsed = (int) ((after = System.currentTimeMillis()) - frameStart);
        if ((frameCarryMs = (int) (delay - (after - before))) > 1000) {
            frameCarryMs = 1000;
        }
        // advanceTime can run a pause inside a menu or message.
        return advanceTime(elapsed);
    }

    // Closes the store until every open reference to it is released.
    private static void closeRecordStore(RecordStore store) {
        if (store == null) {
            return;
        }
        int closed = 0;
        // Each close releases one open of the store. RecordStoreNotOpenException means none are
        // left and ends the loop. Other errors try again.
        while (closed == 0) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                closed = 1;
            } catch (Exception e) {}
        }
    }

    /**
     * Records are only added to a freshly created store, so the newest record id is
     * getNextRecordID() - 1. A store that does not exist gives null, which loadSettings reports as
     * false.
     */
    private static byte[] readRecord(String name) {
        try {
            return (recordStore = RecordStore.openRecordStore(name, false)).getRecord(recordStore.getNextRecordID() - 1);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deleting a store that has records keeps one record per save. The new store stays open in
     * recordStore for writeRecord and saveGame.
     */
    private static DataOutputStream openRecordForWrite(String name, boolean z1) {
        try {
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

    /**
     * Appends the buffered bytes as a new record and empties the buffer.
     */
    private static void writeRecord() {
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

    /**
     * Builds a player for the data and stores it in musicPlayer. The type bits 8 to 23 must
     * include 0x1000, and four exact values map to MIDI, WAV, AMR or SMAF content types.
     */
    private static void createPlayer(int format, byte[] data) {
        if (format != -1 && data != null) {
            try {
                int type;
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
                    // The player steps forward through realize and prefetch, ignoring errors at
                    // each step.
                    if ((newPlayer = Manager.createPlayer(stream, contentType)).getState() == Player.UNREALIZED) {
                        try {
                            newPlayer.realize();
                        } catch (Exception e) {}
                    }
                    // Realize comes first, and prefetch runs only if realize reached REALIZED.
                    if (newPlayer.getState() == Player.REALIZED) {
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
            // A playing player is stopped before it is closed. The field
            // is cleared first so other code does not use a player that is closing.
            if (oldPlayer.getState() == Player.STARTED) {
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

    /**
     * Reads the text table. The little-endian header gives the string count, a buffer length, and
     * ranges of start byte, length byte and 16-bit base char. Two bytes and a block of counted
     * pairs are skipped, then each string is a run of byte codes ended by 0xFF.
     */
    private static void loadTextTable(InputStream stream)
    {
        try
        {
            int count = stream.read() & 0xFF;
            count |= (stream.read() & 0xFF) << 8;
            textTable = new char[count][];

            int bufLen = stream.read() & 0xFF;
            bufLen |= (stream.read() & 0xFF) << 8;

            int rangeCount = stream.read();
            int[] ranges = new int[rangeCount * 3];
            for (int i = 0; i < ranges.length; i += 3)
            {
                ranges[i] = stream.read() & 0xFF;
                ranges[i + 1] = stream.read() & 0xFF;
                // Each range maps codes start to start + length - 1 onto chars starting at base.
                // For example, start 32 with base 32 maps code 65 to 'A'.
                ranges[i + 2] = (stream.read() & 0xFF) | ((stream.read() & 0xFF) << 8);
            }

            stream.read();
            stream.read();

            int subCount = stream.read() & 0xFF;
            subCount |= (stream.read() & 0xFF) << 8;
            for (int i = subCount << 1; i > 0; i--)
            {
                stream.read();
            }

            // Strings are decoded into one scratch buffer and copied out at their exact length, so
            // bufLen must be at least the longest string.
            char[] buf = new char[bufLen];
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
                    buf[pos++] = (char) (code - ranges[r] + ranges[r + 2]);
                }
                textTable[i] = new char[pos];
                System.arraycopy(buf, 0, textTable[i], 0, pos);
            }

            stream.close();
        }
        catch (Exception e) {}
    }

    /**
     * Id -2 takes and empties textBuffer, and ids -3 and below read a manifest property, for
     * example -4 reads manifestKeys[1]. Ids out of range give an empty array.
     */
    private static char[] getText(int id)
    {
        char[] result;
        if (id == -2)
        {
            int len = textBuffer.length();
            result = new char[len];
            textBuffer.getChars(0, len, result, 0);
            textBuffer.setLength(0);
        }
        else if (id <= -3)
        {
            result = getAppPropertyChars(manifestKeys[-id - 3]);
        }
        else
        {
            result = ((id >= 0 && id < textTable.length) ? textTable[id] : new char[0]);
        }

        return result;
    }

    /**
     * Replaces every ":0:" in textBuffer with substr. Matches are searched in a copy of the
     * unchanged text, and delta shifts them into the edited buffer. For example, with "1.2" each
     * replacement moves later matches 0 places, and with "1.23" by 1.
     */
    private static void substitutePlaceholder(int index, char[] substr)
    {
        String buf = textBuffer.toString();
        int found = -1;

        int delta = 0;
        String placeholder = new StringBuffer().append(':').append(0).append(':').toString();
        // positions are searched in the original text and shifted into the edited buffer
        while ((found = buf.indexOf(placeholder, found + 1)) >= 0)
        {
            int offset = found + delta;
            textBuffer.delete(offset, offset + placeholder.length());
            textBuffer.insert(offset, substr);
            delta += substr.length - placeholder.length();
        }
    }

    /**
     * A property that is not set gives an empty array.
     */
    private static char[] getAppPropertyChars(String key)
    {
        String val = midlet.getAppProperty(key);
        if (val == null)
            val = "";
        return val.toCharArray();
    }

    /**
     * A negative origin trims the size. For example, x -5 with width 20 becomes x 0 with width 15.
     * Sizes are never negative.
     */
    private static void setClipClamped(Graphics g, int x, int y, int w, int h)
    {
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
        if (w < 0)
            w = 0;
        if (h < 0)
            h = 0;
        g.setClip(x, y, w, h);
    }

    /**
     * The logical clip keeps the unclamped values, so later intersections use the true box.
     */
    private static void setClipAndSave(Graphics g, int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        setClipClamped(g, x, y, w, h);
    }

    /**
     * Intersects the box with the logical clip. For example, a clip of 0 to 100 and a box at 90
     * with width 20 give x 90, width 10.
     */
    private static void setClipIntersect(Graphics g, int x, int y, int w, int h)
    {
        int ix = (clipX > x ? clipX : x);
        int iy = (clipY > y ? clipY : y);
        int iw = (clipX + clipWidth < x + w ? clipX + clipWidth : x + w) - ix;
        int ih = (clipY + clipHeight < y + h ? clipY + clipHeight : y + h) - iy;
        setClipClamped(g, ix, iy, iw, ih);
    }

    /**
     * Saves both the device clip (slots 0 to 3) and the logical clip (slots 4 to 7).
     */
    private static int[] saveClip(Graphics g)
    {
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
        // The logical clip is restored first, because setClipAndSave also sets the device clip,
        // which is then put back exactly.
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
        // Multiplies 32 random bits by n and keeps the top 32 bits. For example, with n 8 the
        // result is the top 3 bits of r.
        long r = randoms[0].nextInt() & 0xFFFFFFFFL;
        return (int)(r * n >> 32);
    }

    private static void collectGarbage()
    {
        for (int i = 0; i < 4; i++)
            System.gc();
    }

    /**
     * Sums glyph advances plus the spacing after each character, then removes the last spacing.
     * For example, three glyphs of advance 5 with spacing 1 give 17. Characters that are neither
     * glyphs nor spaces add nothing.
     */
    private static int measureText(int id, char[] s, int off, int len)
    {
        int width = 0;
        String chars = fontCharSets[id];
        int[] codes = (glyphMetrics[id]);
        int spaceAdvance = fontCharMetrics[id] >>> 8;
        byte spacing = (byte) fontCharMetrics[id];
        // When fontOneCharPerGlyph is off, the charset holds two chars per glyph, so the index is
        // halved.
        int shift = (!fontOneCharPerGlyph[id] ? 1 : 0);
        for (int i = off + len - 1; i >= off; i--)
        {
            char c = s[i];
            int idx = chars.indexOf(c) >> shift;
            if (idx >= 0)
                width += (codes[idx] >>> 8 & 0xFF) + spacing;
            else if (c == 32)
                width += spaceAdvance + spacing;
        }
        width -= spacing;
        return width;
    }

    /**
     * Width of one character, with the spacing added only when withSpacing is set.
     */
    private static int measureChar(int id, char ch, boolean withSpacing)
    {
        int width = 0;
        String chars = fontCharSets[id];
        int[] codes = (glyphMetrics[id]);
        int spaceAdvance = fontCharMetrics[id] >>> 8;
        byte extra = (byte) (withSpacing ? fontCharMetrics[id] & 0xFF : 0);
        int shift = (!fontOneCharPerGlyph[id] ? 1 : 0);
        int idx = chars.indexOf(ch) >> shift;
        if (idx >= 0)
            width += (codes[idx] >>> 8 & 0xFF) + extra;
        else if (ch == 32)
            width += spaceAdvance + extra;
        return width;
    }

    /**
     * For example, a high byte of 14 and a low byte of 10 give 4. Callers add getGlyphHeight to it
     * to get a line advance.
     */
    private static int getCharSpacing(int id)
    {
        return (fontLineMetrics[id] >>> 8) - (fontLineMetrics[id] & 0xFF);
    }

    private static int getGlyphHeight(int id)
    {
        return fontLineMetrics[0] & 0xFF;
    }

    /**
     * Draws characters from font id at x, y through activeGraphics. Each glyph is clipped to its
     * box within the logical clip, and the clip is restored at the end.
     */
    private static void drawText(int id, char[] s, int off, int len, int x, int y)
    {
        if (len <= 0) return;

        Graphics g = activeGraphics;
        int cursorX = x, cursorY = y;
        String chars = fontCharSets[id];
        int[] sheetRects = (glyphSheetRects[id]);
        int[] codes = (glyphMetrics[id]);
        int spaceWidth = fontCharMetrics[id] >>> 8;
        byte spacing = (byte) fontCharMetrics[id];
        Image img = fontSheets[id];
        boolean pairedChars = (!fontOneCharPerGlyph[id]);
        int fontColor = fontColors[id];
        boolean hasColorRects = (fontHasColorRects[id]);
        int[][] fontColorRects = null;
        int end = off + len;
        int glyphShift = (pairedChars ? 1 : 0);
        int[] clip = saveClip(g);
        if (hasColorRects)
        {
            fontColorRects = (glyphColorRects[id]);
            activeGraphics.setColor(fontColor);
        }
        for (int j = off; j < end; j++)
        {
            char c = s[j];
            // With paired characters, both characters of a pair map to the same glyph.
            int idx = chars.indexOf(c) >> glyphShift;
            if (idx >= 0)
            {
                int sheetRect = sheetRects[idx];
                int code = codes[idx];
                // Glyph code: top byte clip left, next byte clip top, third byte advance; sheetRect
                // holds sheet position and glyph width and height.
                int offsetX = code >>> 24;
                int offsetY = code >>> 16 & 0xFF;
                int sheetX = cursorX - (sheetRect >>> 24) + offsetX;
                int sheetY = cursorY - (sheetRect >>> 16 & 0xFF) + offsetY;
                // The glyph box is the cursor plus the clip offsets, sized by the sheet
                // rectangle's width and height.
                setClipIntersect(g, cursorX + offsetX, cursorY + offsetY, sheetRect >>> 8 & 0xFF, sheetRect & 0xFF);
                // 0xFF00FF means no color, so the glyph's color rects are skipped.
                if (hasColorRects && fontColor != 0xFF00FF)
                {
                    int[] glyphRects = fontColorRects[idx];
                    for (int r = glyphRects.length - 1; r >= 0; r--)
                    {
                        int colorRect = glyphRects[r];
                        g.fillRect(cursorX + (colorRect >>> 24), cursorY + (colorRect >>> 16 & 0xFF), colorRect >>> 8 & 0xFF, colorRect & 0xFF);
                    }
                }
                // Anchor 0 is treated as TOP | LEFT by MIDP.
                g.drawImage(img, sheetX, sheetY, 0);
                cursorX += (code >>> 8 & 0xFF) + spacing;
            }
            else if (c == 32)
                cursorX += spaceWidth + spacing;
        }
        restoreClip(g, clip);
    }

    /**
     * Measures with font 0 whatever id is passed.
     */
    private static int measureString(int id, String s)
    {
        char[] chars = s.toCharArray();
        return measureText(0, chars, 0, chars.length);
    }

    private static void drawString(int id, String s, int x, int y)
    {
        char[] chars = s.toCharArray();
        drawText(0, chars, 0, chars.length, x, y);
    }

    /**
     * Breaks text into lines no wider than maxWidth and builds the layout record described at
     * layoutTable. A backslash cuts a line, '~' and '_' end a page, and '|' is turned into a space
     * in the caller's array. At most 100 lines are kept.
     */
    private static int[] wrapText(char[] text, char marker, int maxWidth, int totalHeight, int indent, int spacing, boolean done)
    {
        setOverlay(4);

        int width = 0;
        int count = text.length;
        int lineCount = 0;
        int[] lines = new int[100];

        // The width of 'i' limits how many characters a line can hold. For example, maxWidth 160
        // with a 4-pixel 'i' scans up to 40 characters.
        int charW = measureChar(0, 'i', true);
        if (charW <= 0) charW = 2;
        int charsPerLine = Math.max(maxWidth / charW, 1);

        int start = 0;
        int textLen = text.length;
        while (count >= 0 && lineCount < 100)
        {
            int lineW = 0;
            int len = 0;
            count = Math.min(charsPerLine, textLen - start);
            int breakAt = -1;
            int textEnd = -1;
            int newline = -1;
            int cut = -1;
            int lastSpace = -1;
            boolean hyphenCut = false;
            if (count <= 0) break;
            // Chars after this point are left out, and the loop stops early at text end or a cut.
            for (int i = 0; i < count && textEnd == -1 && cut == -1; i++)
            {
                // breakAt records the last length that still fit within maxWidth.
                if (lineW <= maxWidth) breakAt = i + 1;
                else if (lastSpace >= 0) break;
                char c = text[start + i];
                if (c == ' ') lastSpace = i;
                else if (cut == -1 && c == '\\') cut = i;
                else if (newline == -1 && c == '~') newline = i;
                else if (newline == -1 && c == '_') newline = i;
                else if (textEnd == -1 && i == count - 1 && start + count == text.length)
                    textEnd = i + 1;
                else if (c == '|')
                    text[start + i] = c = ' ';
                lineW += measureChar(0, c, true);
            }
            // Later checks win: newline beats text end, text end beats cut, cut beats last space.
            if (lastSpace > -1) count = lastSpace;
            if (cut > -1) count = cut;
            if (textEnd > -1) count = textEnd;
            if (newline > -1) count = newline;
            boolean skipBreak = true;
            if (breakAt < count)
            {
                // When no space, cut or marker falls within the fitting part, the line is cut 3
                // characters before the fit point to leave room for the hyphen. For example,
                // breakAt 20 keeps 17 characters, and the next line starts right at the cut.
                count = breakAt - 3;
                skipBreak = false;
                hyphenCut = true;
            }
            int txtW;
            if ((txtW = measureText(0, text, start, count)) > width) width = txtW;
            // line entry: start in the high 16 bits, length below, bit 15 marks a hyphenated break
            lines[lineCount] = (start << 16) + count + (hyphenCut ? 32768 : 0);
            // A line that ended on a space or marker skips that character.
            start += count + (skipBreak ? 1 : 0);
            lineCount++;
        }

        int[] result = new int[lineCount + 16];

        int lineAdvance = getCharSpacing(0) + spacing;
        // For example, a 120-pixel page with a line advance of 12 holds 10 lines.
        int linesPerPage = totalHeight / lineAdvance;

        result[0] = lineCount;
        result[15] = spacing;
        result[1] = linesPerPage;
        result[3] = -1;
        result[4] = 0;
        result[5] = width;
        result[6] = lineCount * lineAdvance;

        if (lineCount > 0)
        {
            result[11] = linesPerPage * lineAdvance / lineCount;
            result[12] = linesPerPage * lineAdvance % lineCount;
        }

        result[10] = -1;
        result[9] = 0;
        result[13] = 0;
        System.arraycopy(lines, 0, result, 16, lineCount);
        result[8] = 0;
        // This first pass lays out every page to find the tallest one for slot 8. The final call
        // then restarts from page one, because layoutLines rewinds a finished layout.
        while (!isLayoutDone(result))
        {
            layoutLines(text, result);
            if (result[8] < result[7]) result[8] = result[7];
        }
        layoutLines(text, result);
        setOverlay(-1);
        return result;
    }

    /**
     * Lays out the next page: it sets the page start and line count, the height in slot 7, the
     * widest line in slot 5 and the read time in slot 14, then moves slot 4 to the following page.
     * Once the text is finished, it starts again from the first page.
     */
    private static void layoutLines(char[] text, int[] textLayout)
    {
        if (isLayoutDone(textLayout))
        {
            textLayout[3] = -1;
            textLayout[4] = 0;
        }
        int pageStart = textLayout[3] = textLayout[4];
        int maxLines = textLayout[1];
        if (maxLines > textLayout[0] - pageStart) maxLines = textLayout[0] - pageStart;
        int count = 0;
        int longWords = 0;
        // For example, a page with 4 words longer than 3 characters reads for 1500 + 4 * 500 =
        // 3500 ms.
        textLayout[14] = readTimeBase;
        int widestLine = 0;
        while (count < maxLines)
        {
            int packed = textLayout[pageStart + 16 + count];
            int start = packed >>> 16;
            int len = packed & 32767;
            int lastSpace = start;
            int w = measureText(textLayout[13], text, start, len);
            if (w > widestLine) widestLine = w;
            for (int k = start; k < start + len; k++)
            {
                char ch = text[k];
                if (ch == ' ')
                {
                    // Counts words longer than 3 chars; the total adds to the read time in
                    // slot 14.
                    if (k - lastSpace > 3) longWords++;
                    lastSpace = k;
                }
            }
            // The last word on the line is checked too, since no space follows it.
            if (start + len - lastSpace > 3) longWords++;
            count++;
            if (text.length > start + len)
            {
                char nc = text[start + len];
                // '_' starts the word count again, so only the words after it count towards the
                // read time.
                if (nc == '_') longWords = 0;
                if (nc == '~' || nc == '_') break;
            }
        }
        textLayout[4] = pageStart + count;
        textLayout[2] = count;
        textLayout[14] += longWords * readTimePerWord;
        textLayout[7] = count * (getCharSpacing(textLayout[13]) + textLayout[15]);
        textLayout[5] = widestLine;
        textLayout[10]++;
    }

    private static boolean isLayoutDone(int[] textLayout)
    {
        if (textLayout == null) return true;
        if (textLayout[4] >= textLayout[0]) return true;
        return false;
    }

    /**
     * Draws the current page of a layout centred on x, one line per line advance, until the page
     * height is used or a page marker is reached. Colour runs can change the colour within a line.
     * Slot 4 is moved to the line after the last one drawn.
     */
    private static void drawWrappedText(int x, int y, int w, int h, char[] text, int[] layout, int[] colorRuns)
    {
        if (layout == null)
            layout = wrapText(text, (char) 0, screenWidth, 1000, 0, 2, true);
        int font = layout[13];
        if (colorRuns == null)
        {
            colorRuns = defaultColorRun;
            colorRuns[0] = text.length;
            colorRuns[1] = fontColors[font];
        }
        int lineH = getCharSpacing(font) + layout[15];
        int start = 16 + layout[3];
        int textW = layout[5];
        // The block is centred on x by its widest line, and each line is centred inside that
        // block.
        int lineX = x - (layout[5] >> 1);
        int bottom = layout[7] + y;
        int runIndex = 0;
        // Each run packs start and length into one int followed by a color; runEnd is where the
        // run ends.
        int runEnd = (colorRuns[0] >>> 16) + (colorRuns[0] & 65535);
        while (start < layout.length && y + lineH <= bottom)
        {
            int packed = layout[start];
            int off = packed >>> 16;
            int len = packed & 65535;
            // Runs that end before the line starts are skipped.
            while (off > runEnd)
                runEnd = (colorRuns[runIndex += 2] >>> 16) + (colorRuns[runIndex] & 65535);
            int runColor = colorRuns[runIndex + 1];
            fontColors[font] = runColor;
            boolean wrapped = false;
            if (len >>> 15 == 1)
            {
                len &= 32767;
                wrapped = true;
            }
            int segW = measureText(font, text, off, len);
            int segX;
            if ((segX = textW - segW >> 1) < 0) segX = 0;
            int placed = 0;
            // A line that crosses a run end is drawn in pieces. For example, a line from offset 10
            // to 30 with a run ending at 18 draws 10 to 17 in one colour and the rest in the next.
            while (off + len > runEnd)
            {
                int part;
                if ((part = runEnd - off) > 0)
                {
                    drawText(font, text, off, part, lineX + segX + placed, y);
                    placed += measureText(font, text, off, part);
                    off += part;
                    len -= part;
                }
                runEnd = (colorRuns[runIndex += 2] >>> 16) + (colorRuns[runIndex] & 65535);
                runColor = colorRuns[runIndex + 1];
                fontColors[font] = runColor;
            }
            drawText(font, text, off, len, lineX + segX + placed, y);
            // The hyphen goes right after the text of a line broken mid-word.
            if (wrapped)
                drawText(font, hyphen, 0, 1, lineX + segX + segW, y);
            y += lineH;
            start++;
            layout[4] = start - 16;
            if (text.length > off + len)
            {
                char nc = text[off + len];
                if (nc == '~' || nc == '_') break;
            }
        }
    }

    /**
     * Widest single character without spacing, or -1 for an empty text.
     */
    private static int measureMaxWidth(int id, char[] text)
    {
        int max = -1;
        for (int i = text.length - 1; i >= 0; i--)
        {
            int w = measureChar(0, text[i], false);
            if (w > max) max = w;
        }
        return max;
    }

    /**
     * Allocates the nine arrays every layer shares. Column, collision, height, visibility and
     * trail arrays are set separately by their users.
     */
    private static void allocLayer(int layerIndex, int count)
    {
        entityState[layerIndex] = new int[count];
        entityDepth[layerIndex] = new int[count];
        entityX[layerIndex] = new int[count];
        entityY[layerIndex] = new int[count];
        entityScriptPos[layerIndex] = new int[count];
        entityScript[layerIndex] = new int[count];
        entityFrameTimer[layerIndex] = new int[count];
        entityFrameDelay[layerIndex] = new int[count];
        entityFrame[layerIndex] = new int[count];
    }

    private static void freeLayer(int layerIndex)
    {
        entityState[layerIndex] = null;
        entityDepth[layerIndex] = null;
        entityX[layerIndex] = null;
        entityY[layerIndex] = null;
        entityScriptPos[layerIndex] = null;
        entityScript[layerIndex] = null;
        entityFrameTimer[layerIndex] = null;
        entityFrameDelay[layerIndex] = null;
        entityFrame[layerIndex] = null;
    }

    // negative bytes in a sequence are commands, the first non-negative one is the next frame
    private static int nextAnimationFrame(int layerIndex, int slotIndex)
    {
        byte scriptValue;
        // A negative timer stops the sequence; the current frame is held.
        if (entityFrameTimer[layerIndex][slotIndex] >= 0 && --entityFrameTimer[layerIndex][slotIndex] <= 0)
        {
            entityFrameTimer[layerIndex][slotIndex] = entityFrameDelay[layerIndex][slotIndex];
            do
            {
                // Reads bytes until a frame number. For example, script 12 {3, 4, 5, -1} gives 3,
                // 4, 5, and the -1 after 5 rewinds so the next frame is 3 again.
                if ((scriptValue = animationScripts[entityScript[layerIndex][slotIndex]][entityScriptPos[layerIndex][slotIndex]++]) < 0)
                {
                    switch (scriptValue)
                    {
                        case -8:
                            // Command -8 sets the trail flag only on layers 1 and 3.
                            if (layerIndex == 1 || layerIndex == 3)
                                entityTrail[layerIndex][slotIndex] = true;
                            break;
                        case -6:
                            entityDepth[layerIndex][slotIndex] = 0;
                            break;
                        case -5:
                            // Command -5 stops the script by setting the timer to -1 and keeps
                            // the last frame.
                            entityFrameTimer[layerIndex][slotIndex] = -1;
                            return entityFrame[layerIndex][slotIndex];
                        case -3:
                            // For example, script 24 {-2, 6, 14, -3, 13} sets a delay of 6, shows
                            // frame 14, then jumps to script 13.
                            entityScript[layerIndex][slotIndex] = animationScripts[entityScript[layerIndex][slotIndex]][entityScriptPos[layerIndex][slotIndex]++];
                            if (entityScript[layerIndex][slotIndex] < 0)
                                entityScript[layerIndex][slotIndex] = 28 + nextRandom(8);
                            entityScriptPos[layerIndex][slotIndex] = 0;
                            break;
                        case -2:
                            entityFrameDelay[layerIndex][slotIndex] = animationScripts[entityScript[layerIndex][slotIndex]][entityScriptPos[layerIndex][slotIndex]++];
                            if (entityFrameDelay[layerIndex][slotIndex] == 0)
                                entityFrameDelay[layerIndex][slotIndex] = 4 + nextRandom(2);
                            entityFrameTimer[layerIndex][slotIndex] = entityFrameDelay[layerIndex][slotIndex];
                            break;
                        case -1:
                            entityScriptPos[layerIndex][slotIndex] = 0;
                            break;
                    }
                }
            } while (scriptValue < 0);
            entityFrame[layerIndex][slotIndex] = scriptValue;
        }
        return entityFrame[layerIndex][slotIndex];
    }

    private static void startAnimation(int layerIndex, int slotIndex, int scriptIndex)
    {
        entityScript[layerIndex][slotIndex] = scriptIndex;
        entityScriptPos[layerIndex][slotIndex] = 0;
        // A timer of 0 makes the next call fetch a frame at once, since the decrement brings it to
        // -1... and it fails the >= 0 test only if already negative.
        entityFrameTimer[layerIndex][slotIndex] = 0;
        // Frames change every 5 ticks until a -2 command sets another delay.
        entityFrameDelay[layerIndex][slotIndex] = 5;
    }

    /**
     * Opens the hatch of a column: animation 21, drawn in front at depth 2, and open for 50 ticks.
     */
    private static void openHatch(int hatchColumn)
    {
        entityState[0][hatchColumn] = 1;
        entityDepth[0][hatchColumn] = 2;
        startAnimation(0, hatchColumn, 21);
        hatchTimer[hatchColumn] = 50;
    }

    /**
     * One 50 ms tick of play. The phase switch comes first, then the energy bar, flyers, items,
     * hatches and catchers, and last the checks for a cleared level and for the end of the round.
     */
    private static void updateGame() {
        // Action 10 comes from key -6 and opens the pause menu on the next frame.
        if (gameMode == 8 && heldAction == 10) {
            setNextState(7, false);
            return;
        }
        switch (gamePhase) {
            case 16:
                // The backdrop image being null marks the first entry into phase 16. The layout
                // values computed here (rowOverlap, boardTopHeight, guardStripOffsetX, pinnedGuardStripY) stay in use until
                // gameBackdrop is cleared.
                if (gameBackdrop == null) {
                    gameBackdrop = loadImage("/g", -1, 0, 0);
                    rowOverlap = 0;
                    // The top is where the 6.5-row hatch line would sit. It must clear the header
                    // icons plus one pixel.
                    int top = groundY(scaleToSpriteSpan(targetTopHeight));
                    int minTop = headerY + max(livesIcon.getHeight(), bombsIcon.getHeight()) + 1;
                    if (top < minTop) {
                        // overlap rows more until they all fit below the header
                        while (groundY(0) - minTop < 13 * (largeFrameHeight - rowOverlap) >> 1) {
                            rowOverlap++;
                        }
                        top = groundY(0) - (13 * (largeFrameHeight - rowOverlap) >> 1);
                    }
                    // boardTopHeight is a 16.16 fixed-point height in visible rows. It is tuned in
                    // steps of 4096 and then 512 until scaleToSpriteSpan(boardTopHeight) maps exactly onto the
                    // chosen top row.
                    boardTopHeight = (groundY(top) << 16) / (largeFrameHeight - rowOverlap);
                    while (groundY(scaleToSpriteSpan(boardTopHeight)) > top) {
                        boardTopHeight += 4096;
                    }
                    while (groundY(scaleToSpriteSpan(boardTopHeight)) < top) {
                        boardTopHeight -= 512;
                    }
                    // The guard strip is centred over a small-sprite catcher.
                    guardStripOffsetX = smallFrameWidth - powerStripImage.getWidth() >> 1;
                    pinnedGuardStripY = top + 1 + max(largeFrameHeight, 3 * (largeFrameHeight - rowOverlap) >> 1);
                }
                // backgroundY is recomputed on every entry, even after the first. It depends only on
                // the current screen height and the backdrop image.
                backgroundY = screenHeight - gameBackdrop.getHeight();
                // The HUD buffer is built before buildLevel, which reads the layout values set
                // here.
                initPlayfield(0);
                levelNumber = resumeLevel;
                buildLevel();
                paintReady = true;
                levelLoaded = true;
                // fall through
            case 11:
                // Phase 16 continues straight into the first round and into play on the same tick.
                startRound();
                gamePhase = 12;
                // fall through
            case 12:
                // During play, phaseTimer only counts down the level banner.
                if (phaseTimer > 0) {
                    phaseTimer--;
                }
                // shiftCooldown blocks the item shift until it reaches zero. It is decremented only
                // on ticks where input is ignored.
                if (shiftCooldown == 0) {
                    // Shifts need the first item released and the cooldown over. The key is read
                    // as held, so holding it repeats every 4 ticks.
                    if (shiftEnabled) {
                        if (heldAction == 4) {
                            shiftItems(-1);
                        } else if (heldAction == 2) {
                            shiftItems(1);
                        }
                    }
                } else {
                    shiftCooldown--;
                }
                break;
            case 14:
                // Phase 14 follows a won level. After 60 ticks the summary is sized and the tally
                // begins.
                if (--phaseTimer <= 0) {
                    summaryHeadingGap = true;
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
                    // The summary lines are sized with the widest digit as placeholders, so the
                    // boxes do not change size as the numbers count.
                    summaryHeadingLayout = wrapWords(String.valueOf(getText(7)) + " " + twoDigits + " "
                            + String.valueOf(getText(29)), screenWidth - lineStep);
                    String fiveDigits = "" + widestDigit + widestDigit + widestDigit + widestDigit + widestDigit;
                    summaryTokenLayout = wrapWords(fiveDigits + " " + String.valueOf(getText(18)),
                            screenWidth - lineStep);
                    String fourDigits = "" + widestDigit + widestDigit + widestDigit + widestDigit;
                    summaryTimeLayout = wrapWords(fourDigits + " " + String.valueOf(getText(39)),
                            screenWidth - lineStep);
                    int summaryBottom;
                    // If the summary block would run into the bottom 28 pixels, it is moved up. If
                    // moving it pushes the top above headerTextY plus one line, the gap after the
                    // heading is dropped and the block is nudged down by one line.
                    if ((summaryBottom = summaryY + lineStep * (summaryHeadingLayout.length + 1 + summaryTokenLayout.length
                            + summaryTimeLayout.length)) > screenHeight - 28
                            && (summaryY -= summaryBottom - screenHeight + 28) < headerTextY + lineStep) {
                        summaryY += lineStep - 1;
                        summaryHeadingGap = false;
                    }
                    // The heading shows for 15 ticks before the token line appears.
                    gamePhase = 17;
                    phaseTimer = 15;
                    summaryLinesShown = 1;
                    timeBonus = 0;
                    bonusScore = 0;
                    break;
                }
                // When level is above 5, this tip bit is earned once, exactly 30 ticks into the
                // countdown. Even and odd levels earn different tips.
                if (phaseTimer == 30 && levelNumber > 5) {
                    tipBitsEarned |= (levelNumber & 1) == 0 ? 4194304 : 131072;
                }
                break;
            case 15:
                // Phase 15 follows a lost life. After 60 ticks the game either ends or retries.
                if (--phaseTimer <= 0) {
                    // lifeCount falls below zero only after the last life is spent. In that case
                    // the game and its buffers are torn down instead of retrying the level.
                    if (lifeCount < 0) {
                        stopGame();
                        hudGraphics = null;
                        hudBuffer = null;
                        releaseLevel();
                        freeFlyerLayer();
                        clearFlyers();
                        paintReady = false;
                        levelLoaded = false;
                        setNextState(7, true);
                        resyncTiming = true;
                        return;
                    }
                    // Retrying rebuilds the same level rather than advancing it. Score and
                    // resumeLevel are left as they are.
                    livesDirty = true;
                    releaseLevel();
                    clearFlyers();
                    buildLevel();
                    startRound();
                }
                break;
            case 17:
                // Fire skips the rest of the tally.
                if (heldAction == 9) {
                    gamePhase = 21;
                    break;
                }
                if (--phaseTimer <= 0) {
                    summaryLinesShown++;
                    gamePhase = 18;
                    phaseTimer = 0;
                }
                break;
            case 18:
                if (heldAction == 9) {
                    gamePhase = 21;
                    break;
                }
                // After a pause of 10 ticks, one token is counted every fourth tick. Each
                // token adds 400. The pre-decrement means tokenCount ends at 0 rather than -1.
                if (phaseTimer++ > 10 && (phaseTimer & 3) == 0) {
                    if (--tokenCount < 0) {
                        tokenCount = 0;
                        summaryLinesShown++;
                        gamePhase = 19;
                        phaseTimer = 0;
                    } else {
                        bonusScore += 400;
                        score += 400;
                        scoreTextWidth = measureString(0, String.valueOf(score));
                        scoreDirty = true;
                        tokenTextWidth = measureString(0, String.valueOf(tokenCount));
                        tokensDirty = true;
                    }
                    resyncTiming = true;
                }
                break;
            case 19:
                if (heldAction == 9) {
                    gamePhase = 21;
                    break;
                }
                if (phaseTimer++ > 10) {
                    // drainEnergyStep returns true when no time is left to convert. Until then, each
                    // tick adds 200 points.
                    if (drainEnergyStep()) {
                        // The time line is done, and phase 20 waits before the next level.
                        summaryLinesShown++;
                        gamePhase = 20;
                        phaseTimer = 0;
                    } else {
                        timeBonus += 200;
                        score += 200;
                        scoreTextWidth = measureString(0, String.valueOf(score));
                        scoreDirty = true;
                    }
                    resyncTiming = true;
                }
                break;
            case 21:
                // skip the tally: add all remaining bonuses at once
                while (tokenCount-- > 0) {
                    bonusScore += 400;
                    score += 400;
                }
                tokenCount = 0;
                // When energyLevel is already zero, the time conversion is skipped entirely.
                if (energyLevel != 0) {
                    while (!drainEnergyStep()) {
                        timeBonus += 200;
                        score += 200;
                    }
                }
                scoreTextWidth = measureString(0, String.valueOf(score));
                scoreDirty = true;
                tokenTextWidth = measureString(0, String.valueOf(tokenCount));
                tokensDirty = true;
                phaseTimer = 0;
                gamePhase = 20;
                summaryLinesShown = 3;
                finishTally();
                // fall through
            case 20:
                // Phase 20 holds the summary for about 25 ticks, or until fire is held.
                if (phaseTimer++ <= 25 && heldAction != 9) {
                    break;
                }
                levelNumber++;
                resumeLevel++;
                // After level 50 the game is complete and the end screen takes over.
                if (levelNumber > 49) {
                    levelNumber = 0;
                    resumeLevel = 0;
                    level = 0;
                    hudGraphics = null;
                    hudBuffer = null;
                    releaseLevel();
                    setNextState(9, true);
                    resyncTiming = true;
                    return;
                }
                // The next level reuses the HUD buffer and flyer layer. Only the board is rebuilt.
                releaseLevel();
                hasSavedGame = true;
                clearFlyers();
                buildLevel();
                startRound();
                break;
            default:
                break;
        }
        boolean timeRunning;
        // Timer modes: 0 drains time, 1 refills it up to refillTarget, 2 waits graceTicks ticks
        // after time runs out, and 3 holds still. Only the end of mode 2 stops the round.
        switch (energyMode) {
            case 0:
                // Draining clamps energyLevel at 0 and arms a 60-tick grace period before the life is
                // lost.
                if ((energyLevel -= energyDrain) <= 0) {
                    // For example, at level 0 the bar drains by 128 per tick, so a full bar of
                    // 163840 lasts 1280 ticks, about 64 seconds.
                    energyLevel = 0;
                    energyMode = 2;
                    graceTicks = 60;
                }
                timeRunning = true;
                break;
            case 1:
                if ((energyLevel += refillStep) >= refillTarget) {
                    energyLevel = refillTarget;
                    refillTarget = 0;
                    energyMode = 0;
                }
                timeRunning = true;
                break;
            case 2:
                if (--graceTicks <= 0) {
                    energyMode = 3;
                    timeRunning = false;
                    break;
                }
                timeRunning = true;
                break;
            default:
                timeRunning = true;
                break;
        }
        if (!timeRunning) {
            // time is up: lose a life
            int timeOutTip = 16384;
            // Once the tip of bit 0x4000 has been shown, a time-out earns the next tip instead.
            if ((tipBitsShown & 0x4000) != 0) {
                timeOutTip = 32768;
            }
            tipBitsEarned |= timeOutTip;
            gamePhase = 15;
            lifeCount--;
            roundOver = true;
            phaseTimer = 60;
            flashScreen();
            // Every catcher sinks to the ground while the life-lost banner shows.
            for (int index = 0; index < columnCount; index++) {
                sinkCatcherToGround(index);
            }
            return;
        }
        // Flyers move before items, so a reward launched this tick starts moving on the next.
        updateFlyers();
        for (int index = 0; index < columnCount; index++) {
            // Saved so a caught item can be put back where it was before this tick's move.
            previousItemY[index] = entityY[1][index];
            switch (entityState[1][index]) {
                case 1:
                    // A waiting item is released only once its delay has run out and its hatch's
                    // frame is 34.
                    if (--releaseDelay[index] <= 0 && entityFrame[0][index] == 34) {
                        // Release starts the trail effect, earns the item's tip bit and allows
                        // shifting.
                        entityState[1][index] = 2;
                        trailTicks[index] = 1;
                        tipBitsEarned |= itemTipBits[itemType[index]];
                        shiftEnabled = true;
                    }
                    break;
                case 2:
                    {
                        // flashScreen clears heldAction, so one press uses one bomb even with
                        // several items falling.
                        if (heldAction == 1 && bombCount > 0) {
                            flashScreen();
                            bombCount--;
                            bombsDirty = true;
                        }
                        int step;
                        // Key action 3 drops the item at a fixed step and also lowers its
                        // velocity by 288 per tick.
                        if (heldAction == 3) {
                            // A fixed step of 12288 is 3/16 of a row per tick.
                            step = -12288;
                            fallVelocity[index] -= 288;
                        } else {
                            fallVelocity[index] += fallAcceleration[index];
                            // Velocities are negative, so going below terminalVelocity means too
                            // fast. The speed is then held there.
                            if (fallVelocity[index] < terminalVelocity[index]) {
                                fallAcceleration[index] = 0;
                                fallVelocity[index] = terminalVelocity[index];
                            }
                            step = fallVelocity[index];
                        }
                        fallHeight[index] += step;
                        entityHeight[1][index] = fallHeight[index];
                        // An item that falls below the ground is clamped there and removed.
                        if (entityHeight[1][index] < 0) {
                            entityHeight[1][index] = 0;
                            removeItem(index);
                        }
                        // The screen y follows the height in 16.16 rows.
                        entityY[1][index] = groundY(scaleToSpriteSpan(entityHeight[1][index]));
                        break;
                    }
                case 4:
                    // A slide takes 4 ticks. At the end the x snaps to the exact column position,
                    // absorbing the rounding of the quarter steps.
                    entityX[1][index] += shiftStepX[index];
                    if (--shiftTicksLeft[index] == 0) {
                        entityState[1][index] = stateAfterShift[index];
                        entityCollidable[1][index] = collidableAfterShift[index];
                        entityX[1][index] = columnX(entityColumn[1][index], shiftColumnCount[index]);
                    }
                    break;
                default:
                    break;
            }
            switch (entityState[0][index]) {
                case 1:
                    // These expire only while input is enabled. They then switch to animation 22
                    // and earn a tip bit.
                    if (shiftCooldown == 0 && --hatchTimer[index] <= 0) {
                        entityState[0][index] = 0;
                        entityDepth[0][index] = 0;
                        startAnimation(0, index, 22);
                        tipBitsEarned |= 0x1000;
                    }
                    break;
                default:
                    break;
            }
            switch (entityState[2][index]) {
                case 1:
                    // Movement waits while take-off script 24 plays. That script ends by jumping
                    // to another script, and then the catcher rises 4096 per tick, one row per 16
                    // ticks.
                    if (entityScript[2][index] != 24) {
                        entityHeight[2][index] += 4096;
                        if (--catcherMoveSteps[index] <= 0) {
                            entityState[2][index] = 3;
                        }
                        checkCatcherDone(index);
                    }
                    break;
                case 2:
                    // Script 25 likewise delays sinking until its animation hands off.
                    if (entityScript[2][index] != 25) {
                        entityHeight[2][index] -= 4096;
                        if (--catcherMoveSteps[index] <= 0) {
                            entityState[2][index] = 3;
                        }
                        // A catcher sinking to the ground stops there. During a lost-life phase it
                        // switches to animation 27 and status 6 instead.
                        if (entityHeight[2][index] <= 0) {
                            entityHeight[2][index] = 0;
                            entityState[2][index] = 3;
                            if (gamePhase == 15) {
                                startAnimation(2, index, 27);
                                entityState[2][index] = 6;
                            }
                        }
                    }
                    break;
                case 3:
                    // A catcher that stopped plays animation 11 and rests in state 4.
                    entityState[2][index] = 4;
                    startAnimation(2, index, 11);
                    break;
                case 7:
                    // State 7 rises each tick and becomes inactive once its x is negative.
                    entityHeight[2][index] += 4096;
                    if (entityX[2][index] < 0) {
                        entityState[2][index] = 0;
                    }
                    break;
                default:
                    break;
            }
            if (!roundOver) {
                // Only active catchers and guarded ones test collisions. The scan stops at the
                // first item that is caught or knocked away.
                if (entityCollidable[2][index] || catcherGuarding[index]) {
                    scan: for (int item = 0; item < columnCount; item++) {
                        if (entityVisible[1][item] && entityCollidable[1][item]
                                && (entityState[1][item] == 4 || entityColumn[1][item] == entityColumn[2][index])) {
                            int catcherRow = scaleToSpriteSpan(entityHeight[2][index]);
                            int itemRow = scaleToSpriteSpan(entityHeight[1][item]);
                            // Boxes overlap when the pixel heights are within one large sprite
                            // height and the x ranges overlap.
                            if (catcherRow + largeFrameHeight > itemRow && itemRow + largeFrameHeight > catcherRow
                                    && entityX[2][index] + smallFrameWidth > entityX[1][item]
                                    && entityX[1][item] + largeFrameWidth > entityX[2][index]) {
                                int type = itemType[item];
                                int outcome = 0;
                                if (entityCollidable[2][index]) {
                                    if (type == 11) {
                                        // Type 11 acts as type 1 while showing frame 27 and as
                                        // type 2 otherwise.
                                        type = entityFrame[1][item] == 27 ? 1 : 2;
                                    }
                                    // A reversed catcher swaps item types through reversedItemTypes,
                                    // for example 1 becomes 2 and 3 becomes 4, and the reversal is
                                    // used up. If the swap yields type 10 or 7, the catch is
                                    // cancelled and only a lane event is raised.
                                    if (catcherReversed[index]) {
                                        type = reversedItemTypes[type];
                                        catcherReversed[index] = false;
                                        if (type == 10 || type == 7) {
                                            if (powerMeter < 5) {
                                                eventFlags |= 0x200;
                                                queuedItemTypes[entityColumn[2][index]] = 15;
                                            } else {
                                                eventFlags |= 0x100;
                                            }
                                            type = 0;
                                            startAnimation(2, index, 11);
                                        }
                                    }
                                    switch (type) {
                                        case 1:
                                            // Type 1 lifts the catcher one row.
                                            raiseCatcher(index);
                                            break;
                                        case 13:
                                            // Type 13 sends a bomb flyer (route 3) and sinks the
                                            // catcher one row.
                                            launchFlyer(spawnFlyer(1, item), 3);
                                            // fall through
                                        case 2:
                                            // Type 2 sinks the catcher one row and cancels its
                                            // completion.
                                            lowerCatcher(index);
                                            break;
                                        case 3:
                                            entityState[2][index] = 1;
                                            // A move count of 65536 keeps the catcher rising
                                            // until some other event stops it, unlike the 16-step
                                            // move of type 5.
                                            catcherMoveSteps[index] = 65536;
                                            startAnimation(2, index, 24);
                                            break;
                                        case 4:
                                            // Type 4 sinks the catcher to the ground.
                                            sinkCatcherToGround(index);
                                            startAnimation(2, index, 25);
                                            break;
                                        case 5:
                                            entityState[2][index] = 1;
                                            catcherMoveSteps[index] = 16;
                                            startAnimation(2, index, 24);
                                            break;
                                        case 6:
                                            entityState[2][index] = 2;
                                            catcherMoveSteps[index] = 16;
                                            catcherCompleted[index] = false;
                                            catcherGuarding[index] = false;
                                            startAnimation(2, index, 25);
                                            break;
                                        case 7:
                                            {
                                                // A catcher that has not reached the top is stunned
                                                // for two round ends and queues a type 3 item for
                                                // its column. A completed catcher flies away and is
                                                // hidden.
                                                if (!catcherCompleted[index]) {
                                                    entityState[2][index] = 9;
                                                    entityCollidable[2][index] = false;
                                                    catcherStunned[index] = true;
                                                    catcherCountdown[index] = 2;
                                                    startAnimation(2, index, 12);
                                                    eventFlags |= 0x204;
                                                    queuedItemTypes[entityColumn[2][index]] = 3;
                                                    break;
                                                }
                                                entityState[2][index] = 0;
                                                catcherCompleted[index] = true;
                                                catcherGuarding[index] = false;
                                                entityCollidable[2][index] = false;
                                                entityVisible[2][index] = false;
                                                int flyerSlot = spawnFlyer(2, index);
                                                flyerDx[flyerSlot] = 4096;
                                                flyerDy[flyerSlot] = -4096;
                                                flyerSwayStep[flyerSlot] = -1024;
                                                flyerKind[flyerSlot] = 1;
                                                startAnimation(3, flyerSlot, 10);
                                                break;
                                            }
                                        case 9:
                                            launchFlyer(spawnFlyer(1, item), 3);
                                            // Type 9 sends a bomb flyer and lifts the catcher.
                                            raiseCatcher(index);
                                            break;
                                        case 10:
                                            entityState[2][index] = 4;
                                            // Type 10 reverses the catcher for its next catch or
                                            // two round ends.
                                            catcherReversed[index] = true;
                                            catcherCountdown[index] = 2;
                                            startAnimation(2, index, 17);
                                            break;
                                        case 12:
                                            // Type 12 sends an energy flyer (route 0) and lifts
                                            // the catcher.
                                            launchFlyer(spawnFlyer(1, item), 0);
                                            raiseCatcher(index);
                                            break;
                                        case 14:
                                            launchFlyer(spawnFlyer(1, item), 0);
                                            // Type 14 sends an energy flyer and sinks the catcher.
                                            lowerCatcher(index);
                                            break;
                                        case 15:
                                            entityState[2][index] = 3;
                                            // Below powerMeter 5 this item only plays an effect.
                                            // From powerMeter 5 upward it grants the reward.
                                            if (powerMeter < 5) {
                                                launchFlyer(spawnFlyer(1, item), 1);
                                                break;
                                            }
                                            grantGuards();
                                            break;
                                        case 16:
                                            // Types 16 and 17 send a token delivery and lift or
                                            // sink the catcher.
                                            launchDelivery(spawnFlyer(1, item), entityColumn[2][index]);
                                            raiseCatcher(index);
                                            break;
                                        case 17:
                                            launchDelivery(spawnFlyer(1, item), entityColumn[2][index]);
                                            lowerCatcher(index);
                                            break;
                                        case 18:
                                            entityState[2][index] = 3;
                                            // Type 18 sends a life flyer (route 4).
                                            launchFlyer(spawnFlyer(1, item), 4);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    outcome = 2;
                                    if (catcherGuarding[index]) {
                                        // a guarding catcher knocks the item away
                                        outcome = 1;
                                        if (--catcherCountdown[index] <= 0) {
                                            catcherCountdown[index] = 0;
                                            entityCollidable[2][index] = true;
                                            catcherGuarding[index] = false;
                                            startAnimation(2, index, 11);
                                        } else {
                                            startAnimation(2, index, 16);
                                        }
                                        int flyerSlot = spawnFlyer(1, item);
                                        // The knocked item flies upward with a random sideways
                                        // speed of 2048 to 4094, sent left when the value is odd.
                                        flyerDx[flyerSlot] = 2048 + nextRandom(2047);
                                        if ((flyerDx[flyerSlot] & 1) == 0) {
                                            flyerDx[flyerSlot] = -flyerDx[flyerSlot];
                                        }
                                        flyerDy[flyerSlot] = -14336;
                                        flyerKind[flyerSlot] = 3;
                                        startAnimation(3, flyerSlot, entityScript[1][item]);
                                    }
                                }
                                // Outcome 0 consumes the item, outcome 1 knocks it away, and
                                // outcome 2 leaves it falling.
                                switch (outcome) {
                                    case 0:
                                        entityY[1][item] = previousItemY[item];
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
            // The catcher's screen y follows its height on every tick.
            entityY[2][index] = groundY(scaleToSpriteSpan(entityHeight[2][index]));
        }
        if (roundOver) {
            return;
        }
        // A cleared level stops the bar and starts the 60-tick phase 14 countdown.
        boolean allCompleted = true;
        for (int index = 0; index < columnCount; index++) {
            if (!catcherCompleted[index]) {
                allCompleted = false;
                break;
            }
        }
        if (allCompleted) {
            // every catcher is done: the level is cleared
            for (int index = 0; index < columnCount; index++) {
                startAnimation(2, index, 26);
                entityState[2][index] = 8;
                catcherCompleted[index] = false;
            }
            roundOver = true;
            gamePhase = 14;
            // maxUnlockedLevel tracks the next unlocked level. It is capped so that finishing level 49
            // unlocks nothing further.
            if (maxUnlockedLevel < levelNumber + 1 && levelNumber < 49) {
                maxUnlockedLevel = levelNumber + 1;
            }
            phaseTimer = 60;
            flashScreen();
            energyMode = 3;
            return;
        }
        // With roundDuration 0, a round ends as soon as every column has settled.
        if (System.currentTimeMillis() >= roundStartTime + roundDuration) {
            boolean allSettled = true;
            for (int index = 0; index < columnCount; index++) {
                if (!columnSettled[index]) {
                    allSettled = false;
                    break;
                }
            }
            if (allSettled) {
                gamePhase = 11;
                // Stun and reversal wear off over round ends: a countdown of 2 lasts two rounds.
                for (int index = 0; index < columnCount; index++) {
                    if (catcherStunned[index]) {
                        if (--catcherCountdown[index] <= 0) {
                            catcherStunned[index] = false;
                            entityCollidable[2][index] = true;
                            entityState[2][index] = 3;
                            startAnimation(2, index, 11);
                            checkCatcherDone(index);
                        }
                    } else if (catcherReversed[index] && --catcherCountdown[index] <= 0) {
                        catcherReversed[index] = false;
                        startAnimation(2, index, 11);
                        checkCatcherDone(index);
                    }
                }
            }
        }
    }

    // Sets up what a whole game keeps: the HUD buffer with its backdrop, the header and panel
    // layout, the counters and the flyer pool. Runs once per Play, before the level is known.
    private static void initPlayfield(int mode) {
        // A screen-sized buffer holds everything that changes rarely. drawGame copies it each
        // frame and redraws only dirty counters into it.
        hudBuffer = Image.createImage(screenWidth, screenHeight);
        hudGraphics = hudBuffer.getGraphics();
        hudGraphics.setColor(0);
        hudGraphics.fillRect(0, 0, screenWidth, screenHeight);
        hudGraphics.drawImage(gameBackdrop, 0, backgroundY, Graphics.TOP | Graphics.LEFT);
        // The header: the lives icon and counter, then the bombs icon and counter; the score is
        // right-aligned on the same line.
        headerTextY = headerY + (headerHeight - getGlyphHeight(0) >> 1);
        hudGraphics.drawImage(livesIcon, 1, headerY, Graphics.TOP | Graphics.LEFT);
        livesX = 2 + livesIcon.getWidth();
        hudGraphics.drawImage(bombsIcon, livesX + twoDigitWidth, headerY, Graphics.TOP | Graphics.LEFT);
        bombsX = livesX + twoDigitWidth + bombsIcon.getWidth() + 1;
        // The bottom panel holds the energy bar, the power strip and the token box.
        panelY = screenHeight - panelImage.getHeight();
        hudGraphics.drawImage(panelImage, 0, panelY, Graphics.TOP | Graphics.LEFT);
        tokenBoxRight = screenWidth - 2;
        // The token text is centred in the panel height less 2 pixels.
        tokenTextY = panelY + (screenHeight - panelY - 2 - getGlyphHeight(0) >> 1);
        // The power strip sits just left of the token box and is five cells wide.
        powerStripX = tokenBoxRight - twoDigitWidth - 2 - 5 * stripCellWidth;
        powerStripY = panelY + (panelImage.getHeight() - stripCellHeight >> 1);
        barX = 2;
        // The energy bar is half the panel height, but at least 4 pixels.
        barHeight = max(4, panelImage.getHeight() >> 1);
        barY = panelY + (panelImage.getHeight() - barHeight >> 1);
        barWidth = powerStripX - 4 - barX;
        hudGraphics.setColor(0);
        hudGraphics.fillRect(barX, barY, barWidth, barHeight);
        hudGraphics.setColor(16777215);
        hudGraphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        // Each flyer route ends over the counter it feeds: energy bar, power strip, token box,
        // bombs and lives.
        flyerRoutes[10] = barX + (barWidth - largeFrameWidth >> 1);
        flyerRoutes[11] = powerStripX;
        flyerRoutes[12] = tokenBoxRight - twoDigitWidth;
        flyerRoutes[13] = bombsX;
        flyerRoutes[14] = livesX;
        // Tokens are not saved, so every game starts without any.
        tokenCount = 0;
        scoreTextWidth = measureString(0, String.valueOf(score));
        tokenTextWidth = measureString(0, String.valueOf(tokenCount));
        livesDirty = true;
        bombsDirty = true;
        scoreDirty = true;
        tokensDirty = true;
        deliveryCount = 0;
        clearFlyers();
        // The flyer layer has 20 slots and lasts for the whole game.
        allocLayer(3, slotUsed.length);
        entityTrail[3] = new boolean[slotUsed.length];
        playMusic(0);
    }

    // Builds the board of the current level: columns, hatches and catchers, with a full energy
    // bar. Runs at every level start and every retry.
    private static void buildLevel() {
        // Every ten levels form a group with its own column count and item table.
        columnCount = columnsPerGroup[levelNumber / 10];
        // Layers 0 to 2 hold hatches, items and catchers, one slot per column.
        for (int layer = 0; layer < 3; layer++) {
            allocLayer(layer, columnCount);
        }
        for (int layer = 1; layer < 3; layer++) {
            entityColumn[layer] = new int[columnCount];
            entityCollidable[layer] = new boolean[columnCount];
            entityHeight[layer] = new int[columnCount];
            entityVisible[layer] = new boolean[columnCount];
        }
        entityTrail[1] = new boolean[columnCount];
        hatchTimer = new int[columnCount];
        shiftStepX = new int[columnCount];
        itemType = new int[columnCount];
        releaseDelay = new int[columnCount];
        fallVelocity = new int[columnCount];
        fallAcceleration = new int[columnCount];
        fallHeight = new int[columnCount];
        terminalVelocity = new int[columnCount];
        stateAfterShift = new int[columnCount];
        shiftTicksLeft = new int[columnCount];
        columnSettled = new boolean[columnCount];
        shiftColumnCount = new int[columnCount];
        previousItemY = new int[columnCount];
        collidableAfterShift = new boolean[columnCount];
        trailTicks = new int[columnCount];
        catcherCompleted = new boolean[columnCount];
        catcherGuarding = new boolean[columnCount];
        catcherStunned = new boolean[columnCount];
        catcherReversed = new boolean[columnCount];
        catcherCountdown = new int[columnCount];
        catcherMoveSteps = new int[columnCount];
        queuedItemTypes = new int[columnCount];
        // Catchers start resting in state 3 on the ground under their hatches.
        for (int index = 0; index < columnCount; index++) {
            // The hatch hangs over its column at the top row; the catcher stands on the ground
            // below it.
            entityX[0][index] = columnX(index, columnCount);
            entityY[0][index] = groundY(scaleToSpriteSpan(boardTopHeight));
            startAnimation(0, index, 23);
            entityColumn[2][index] = index;
            entityX[2][index] = entityX[0][index] + (largeFrameWidth - smallFrameWidth) / 2;
            entityVisible[2][index] = true;
            entityCollidable[2][index] = true;
            entityState[2][index] = 3;
        }
        // Every catcher starts on the ground, so none is complete yet.
        checkCatchersDone();
        // A full bar drains faster on later levels.
        energyLevel = 163840;
        // For example, level 49 drains 128 + 196 = 324 per tick, so a full bar lasts about 505
        // ticks, roughly 25 seconds.
        energyDrain = 128 + (levelNumber << 2);
        energyMode = 0;
        refillTarget = 0;
        roundOver = false;
        phaseTimer = 60;
        summaryLinesShown = 0;
        deliveryBonusGiven = false;
        eventFlags = 0;
        // A quit before the level is won restores these.
        levelStartLives = lifeCount;
        levelStartBombs = bombCount;
    }

    // Opens every hatch and loads one item behind it.
    private static void startRound() {
        // A row's weight at a sub-level follows the pairs in its table row. For example, the first
        // row of itemTableA at sub-level 5 falls between (3, 50) and (9, 40): 50 + (40 - 50) * (5
        // - 3) / (9 - 3) = 50 - 3 = 47.
        gamePhase = 12;
        roundStartTime = System.currentTimeMillis();
        roundDuration = 0;
        shiftEnabled = false;
        byte[][] table = itemTables[levelNumber / 10];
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
        for (int index = 0; index < columnCount; index++) {
            openHatch(index);
            int row = 0;
            // A weighted pick: a random number below the total is reduced by each weight until it
            // goes negative, and that row wins.
            for (int pick = nextRandom(total); (pick -= weights[row]) >= 0; row++) {}
            int type = table[row][0];
            // Each plain item makes its own draw below itemDrawSlots.length: the first plainDraws
            // numbers of its group keep it plain, the next tokenEnergyDraws give it a token or
            // energy flyer, and the last baseSizes a bomb flyer.
            if (type == 1 || type == 2) {
                int group = levelNumber / 10;
                // For example, in group 0 draws 0 to 2 stay plain, 3 to 6 become a token delivery
                // when even or energy when odd, and 7 becomes a bomb-flyer type.
                int draw = nextRandom(itemDrawSlots.length);
                if (draw >= plainDraws[group] + tokenEnergyDraws[group]) {
                    type = type == 1 ? 9 : 13;
                } else if (draw >= plainDraws[group]) {
                    type = (draw & 1) == 0 ? (type == 1 ? 16 : 17) : (type == 1 ? 12 : 14);
                }
            }
            // A queued lane event replaces the item of its column.
            if ((eventFlags & 0x200) != 0 && queuedItemTypes[index] != 0) {
                type = queuedItemTypes[index];
                queuedItemTypes[index] = 0;
            }
            itemType[index] = type;
            entityState[1][index] = 1;
            entityDepth[1][index] = 1;
            // Each column waits 10 to 39 ticks before its item can drop.
            releaseDelay[index] = 10 + nextRandom(30);
            entityColumn[1][index] = index;
            entityX[1][index] = entityX[0][index];
            entityY[1][index] = entityY[0][index];
            // Items start at the hatch row and fall from there.
            fallHeight[index] = boardTopHeight;
            entityHeight[1][index] = fallHeight[index];
            entityVisible[1][index] = true;
            entityCollidable[1][index] = true;
            entityTrail[1][index] = false;
            trailTicks[index] = 0;
            columnSettled[index] = false;
            // Items fall in 16.16 rows per tick: they speed up by fallAcceleration down to terminalVelocity.
            fallVelocity[index] = 0;
            fallAcceleration[index] = -512;
            terminalVelocity[index] = -8192;
            startAnimation(1, index, itemScripts[type]);
        }
        // Queued lane items are used once.
        eventFlags &= ~0x200;
    }

    // Drops everything built for one level; the HUD buffer, the layout and the progress stay.
    private static void releaseLevel() {
        // The flyer layer, layer 3, is kept, and freeFlyerLayer drops it when a game ends.
        for (int layer = 0; layer < 3; layer++) {
            freeLayer(layer);
            entityColumn[layer] = null;
            entityCollidable[layer] = null;
            entityHeight[layer] = null;
            entityVisible[layer] = null;
            entityTrail[layer] = null;
        }
        columnCount = 0;
        hatchTimer = null;
        shiftStepX = null;
        itemType = null;
        releaseDelay = null;
        fallVelocity = null;
        fallAcceleration = null;
        fallHeight = null;
        terminalVelocity = null;
        stateAfterShift = null;
        shiftTicksLeft = null;
        columnSettled = null;
        shiftColumnCount = null;
        previousItemY = null;
        collidableAfterShift = null;
        trailTicks = null;
        catcherCompleted = null;
        catcherGuarding = null;
        catcherStunned = null;
        catcherReversed = null;
        catcherCountdown = null;
        catcherMoveSteps = null;
        queuedItemTypes = null;
    }

    // Empties the flyer pool, so that no flyer of an earlier attempt delivers into this one.
    private static void clearFlyers() {
        for (int slot = 0; slot < slotUsed.length; slot++) {
            slotUsed[slot] = false;
        }
    }

    // Drops the flyer layer at the end of a game.
    private static void freeFlyerLayer() {
        freeLayer(3);
        entityTrail[3] = null;
    }

    // A lost game starts the next one afresh.
    private static void stopGame() {
        resetProgress();
        saveGame();
    }

    // A catcher that has risen four rows is done; it stops there.
    private static void checkCatcherDone(int col) {
        // 262144 is four rows in 16.16, the top reachable height.
        if (entityHeight[2][col] >= 262144) {
            entityHeight[2][col] = 262144;
            entityState[2][col] = 3;
            catcherCompleted[col] = true;
        }
    }

    // A good catch lifts the catcher one row.
    private static void raiseCatcher(int index) {
        entityState[2][index] = 1;
        catcherMoveSteps[index] = 16;
        startAnimation(2, index, 24);
    }

    // A bad catch sinks the catcher one row.
    private static void lowerCatcher(int index) {
        entityState[2][index] = 2;
        catcherMoveSteps[index] = 16;
        catcherCompleted[index] = false;
        catcherGuarding[index] = false;
        startAnimation(2, index, 25);
    }

    // Sinks the catcher all the way to the ground.
    private static void sinkCatcherToGround(int index) {
        entityState[2][index] = 2;
        catcherMoveSteps[index] = 65536;
        catcherCompleted[index] = false;
        catcherGuarding[index] = false;
    }

    // The caught or landed item leaves its column; its closing animation settles the column.
    private static void removeItem(int item) {
        // The closing flyer (kind 4) plays animation 19 in place, and its end settles this column.
        entityVisible[1][item] = false;
        entityCollidable[1][item] = false;
        entityState[1][item] = 0;
        stateAfterShift[item] = 0;
        collidableAfterShift[item] = false;
        int slot = spawnFlyer(1, item);
        flyerKind[slot] = 4;
        flyerDx[slot] = 0;
        flyerDy[slot] = 0;
        startAnimation(3, slot, 19);
    }

    // The knocked-away item leaves its column, which is settled at once.
    private static void bounceItem(int item) {
        // A knocked-away item leaves by its own flyer, so the column settles at once.
        entityVisible[1][item] = false;
        entityCollidable[1][item] = false;
        entityState[1][item] = 0;
        stateAfterShift[item] = 0;
        collidableAfterShift[item] = false;
        columnSettled[item] = true;
    }

    // A full power meter gives every catcher on the board a guard with one charge per meter cell.
    private static void grantGuards() {
        // Hidden catchers, which already flew away, get no guard.
        for (int index = 0; index < columnCount; index++) {
            if (!entityVisible[2][index]) {
                continue;
            }
            catcherGuarding[index] = true;
            entityCollidable[2][index] = false;
            catcherCountdown[index] = powerMeter;
            startAnimation(2, index, 15);
        }
    }

    // A power-up fills one more cell of the power meter, up to five.
    private static void applyPowerUp() {
        if (powerMeter < 5) {
            powerMeter++;
        }
    }

    // Energy refills the bar, unless the level is already over.
    private static void addEnergy(int energy) {
        // Each energy flyer raises the refill target by 26624, up to a full bar, from whichever is
        // higher: the bar or a refill already in progress.
        if (energyMode != 3) {
            refillTarget = min(max(refillTarget, energyLevel) + energy, 163840);
            refillStep = 2048;
            energyMode = 1;
        }
    }

    // Converts one step of the energy left into time bonus; true once none is left.
    private static boolean drainEnergyStep() {
        // Each step takes 4096 from the bar, so a full bar of 163840 gives 40 steps and 40 * 200 =
        // 8000 points.
        if (energyLevel <= 0) {
            energyLevel = 0;
            return true;
        }
        energyLevel = max(0, energyLevel - 4096);
        return false;
    }

    // The skip key is still held: it must not skip the summary too.
    private static void finishTally() {
        heldAction = 0;
        resyncTiming = true;
    }

    // A device cue; the key that set off a bomb is used up.
    private static void flashScreen() {
        display.flashBacklight(200);
        heldAction = 0;
    }

    // Slot 0 of the result holds the widest line, the others the word count at each line break
    private static int[] wrapWords(String text, int maxWidth)
    {
        // Wraps text at spaces so no line is wider than maxWidth. Slot 0 returns the widest line,
        // and each later slot holds the running word count at a line break, which drawMessageBox
        // uses to split the text again.
        int[] words = new int[10];
        int textW = measureString(0, text);
        int lastBreak = -1;
        int wordCount = 0;
        int index = 1;
        words[0] = 0;
        for (; textW > maxWidth; textW = measureString(0, text)) {
            int nextSpace;
            // Words are added while the prefix up to the next space stays narrower than maxWidth;
            // lastBreak ends on the space before the first word that would not fit.
            for (; measureString(0, text.substring(0, (nextSpace = text.indexOf(32, lastBreak + 1)) != -1 ? nextSpace : text.length())) < maxWidth; lastBreak = nextSpace) {
                wordCount++;
            }
            // A single word wider than maxWidth leaves lastBreak at -1, and substring(0, -1) then
            // throws.
            words[0] = max(words[0], measureString(0, text.substring(0, lastBreak)));
            // The word count runs on across lines, so each slot is a total from the start of the
            // text.
            words[index++] = wordCount;
            text = text.substring(lastBreak + 1);
            lastBreak = -1;
        }
        words[0] = max(words[0], measureString(0, text.substring(0)));

        int[] trimmedWords = new int[index];
        for (int i = 0; i < index; i++) {
            trimmedWords[i] = words[i];
        }
        return trimmedWords;
    }

    /**
     * Draws a centred rounded box sized by a wrapWords layout, one line per slot, and the text
     * centred line by line. It returns the y just below the box.
     */
    private static int drawMessageBox(Graphics g, String text, int y, int[] layout)
    {
        int lineHeight = getGlyphHeight(0) + getCharSpacing(0);
        g.setColor(4473992);
        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
        if (layout.length == 1) {
            g.drawImage(endCapImage, screenWidth - layout[0] - lineHeight >> 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(endCapImage, screenWidth + layout[0] - lineHeight >> 1, y, Graphics.TOP | Graphics.LEFT);
            fillBox(g, screenWidth - layout[0] >> 1, y, layout[0], lineHeight);
        } else {
            g.drawImage(endCapImage, screenWidth - layout[0] - lineHeight >> 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(endCapImage, screenWidth - layout[0] - lineHeight >> 1, y + (layout.length - 1) * lineHeight, Graphics.TOP | Graphics.LEFT);
            g.drawImage(endCapImage, screenWidth + layout[0] - lineHeight >> 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(endCapImage, screenWidth + layout[0] - lineHeight >> 1, y + (layout.length - 1) * lineHeight, Graphics.TOP | Graphics.LEFT);
            fillBox(g, screenWidth - layout[0] - lineHeight >> 1, y + (lineHeight >> 1), lineHeight, (layout.length - 1) * lineHeight);
            fillBox(g, screenWidth + layout[0] - lineHeight >> 1, y + (lineHeight >> 1), lineHeight, (layout.length - 1) * lineHeight);
            fillBox(g, screenWidth - layout[0] >> 1, y, layout[0], layout.length * lineHeight);
        }
        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
        int wordsPassed = 0;
        int wordEnd = 0;
        int lineStart = 0;
        for (int line = 1; line < layout.length; line++) {
            // Skips spaces until the running word count of this line's break is reached.
            for (; wordsPassed < layout[line]; wordsPassed++) {
                wordEnd = text.indexOf(32, wordEnd + 1);
            }
            String row = text.substring(lineStart, wordEnd);
            lineStart = wordEnd + 1;
            drawString(0, row, screenWidth - measureString(0, row) >> 1, y);
            y += lineHeight;
        }
        String row = text.substring(wordEnd);
        drawString(0, row, screenWidth - measureString(0, row) >> 1, y);
        return y + lineHeight;
    }

    // Shows a message for the lowest flag that was achieved but not yet announced
    private static void announceNewTips()
    {
        // This keeps the bits that are earned but not shown. For example, earned 1011 and shown
        // 0001 give 1010, so bit 1 shows text 41.
        int newTipBits = (tipBitsEarned ^ tipBitsShown) & tipBitsEarned;
        if (tipsEnabled && newTipBits != 0) {
            int bit = 1;
            for (int i = 0; i < 32; i++) {
                if ((bit & newTipBits) != 0) {
                    tipBitsShown |= bit;
                    setOverlay(0);
                    setOverlay(-1);
                    resetKeys();
                    menuTitle = String.valueOf(getText(13));
                    panelColor = 0;
                    showMessage(getText(i + 40), -2, 0);
                    resyncTiming = true;
                    return;
                }
                bit <<= 1;
            }
        }
    }

    // Moves every item one place left (direction < 0) or right, wrapping at the ends
    private static void shiftItems(int direction)
    {
        for (int col = 0; col < columnCount; col++) {
            int count = columnCount;
            int target;
            collidableAfterShift[col] = entityCollidable[1][col];
            if (direction < 0) {
                // An item leaving the left edge wraps to the last column; it is pushed to depth 2
                // and taken off the board while it crosses.
                if (entityColumn[1][col] == 0) {
                    target = count - 1;
                    entityDepth[1][col] = 2;
                    entityCollidable[1][col] = false;
                } else {
                    target = entityColumn[1][col] - 1;
                    entityDepth[1][col] = 1;
                }
            } else if (entityColumn[1][col] == count - 1) {
                target = 0;
                entityDepth[1][col] = 2;
                entityCollidable[1][col] = false;
            } else {
                target = entityColumn[1][col] + 1;
                entityDepth[1][col] = 1;
            }
            // A quarter of the distance per tick. A wrap crosses the whole board in 4 ticks behind
            // the hatches.
            shiftStepX[col] = (columnX(target, count) - columnX(entityColumn[1][col], count)) / 4;
            entityColumn[1][col] = target;
            stateAfterShift[col] = entityState[1][col];
            shiftColumnCount[col] = count;
            entityState[1][col] = 4;
            shiftTicksLeft[col] = 4;
        }
        shiftCooldown = 4;
    }

    private static void checkCatchersDone()
    {
        for (int col = 0; col < columnCount; col++) {
            checkCatcherDone(col);
        }
    }

    /**
     * Paints the game: the HUD buffer, the power strip cut to powerMeter cells, the energy bar,
     * any changed counters, then hatches, items and catchers in three depth passes, the phase
     * banner, flyers and the summary.
     */
    private static void drawGame(Graphics g)
    {
        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
        g.drawImage(hudBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        setClipAndSave(g, powerStripX, powerStripY, stripCellWidth * powerMeter, stripCellHeight);
        g.drawImage(powerStripImage, powerStripX, powerStripY, Graphics.TOP | Graphics.LEFT);
        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
        // For example, a 60-pixel bar half full fills (58 * 81920) / 163840 = 29 pixels.
        int filled = (barWidth - 2) * energyLevel / 163840;
        g.setColor(4255824);
        if (filled > 0) {
            g.fillRect(barX + 1, barY + 1, filled, barHeight - 2);
        }
        int alarmColor = 0;
        if (energyMode == 2) {
            // The 4 bit of graceTicks switches every four ticks between red and black.
            if ((graceTicks & 4) != 0) {
                alarmColor = 11141120;
            }
            g.setColor(alarmColor);
            // During the grace period the whole bar blinks unless it is full.
            if (energyLevel < 163840) {
                g.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);
            }
        }

        // Changed HUD counters are redrawn into the HUD buffer; the text helpers draw through activeGraphics
        Graphics screenTextGraphics = activeGraphics;
        // Each changed counter area is cleared by redrawing the backdrop under a clip before the
        // new number is drawn.
        if (livesDirty || bombsDirty || scoreDirty || tokensDirty) {
            // The text helpers draw through the static activeGraphics, so it is pointed at the HUD
            // buffer for this block and then put back.
            Graphics savedTextGraphics = activeGraphics;
            activeGraphics = hudGraphics;
            int fieldHeight = getGlyphHeight(0);
            if (livesDirty) {
                setClipAndSave(hudGraphics, livesX, headerTextY, twoDigitWidth, fieldHeight);
                hudGraphics.drawImage(gameBackdrop, 0, backgroundY, Graphics.TOP | Graphics.LEFT);
                fontColors[0] = 16777130;
                drawString(0, String.valueOf(lifeCount), livesX, headerTextY);
                livesDirty = false;
            }
            if (bombsDirty) {
                setClipAndSave(hudGraphics, bombsX, headerTextY, twoDigitWidth, fieldHeight);
                hudGraphics.drawImage(gameBackdrop, 0, backgroundY, Graphics.TOP | Graphics.LEFT);
                fontColors[0] = 16777130;
                drawString(0, String.valueOf(bombCount), bombsX, headerTextY);
                bombsDirty = false;
            }
            if (scoreDirty) {
                setClipAndSave(hudGraphics, screenWidth - drawnScoreWidth - 1, headerTextY, drawnScoreWidth, fieldHeight);
                hudGraphics.drawImage(gameBackdrop, 0, backgroundY, Graphics.TOP | Graphics.LEFT);
                setClipAndSave(hudGraphics, 0, 0, screenWidth, screenHeight);
                fontColors[0] = 11206485;
                drawString(0, String.valueOf(score), screenWidth - scoreTextWidth - 1, headerTextY);
                drawnScoreWidth = scoreTextWidth;
                scoreDirty = false;
            }
            if (tokensDirty) {
                setClipAndSave(hudGraphics, 0, 0, screenWidth, screenHeight);
                hudGraphics.setColor(11699038);
                hudGraphics.fillRect(tokenBoxRight - twoDigitWidth, panelY, twoDigitWidth, screenHeight - panelY - 2);
                fontColors[0] = -1;
                drawString(0, String.valueOf(tokenCount), tokenBoxRight - tokenTextWidth - (fontCharMetrics[0] & 0xff), tokenTextY);
                tokensDirty = false;
            }
            activeGraphics = savedTextGraphics;
        }
        setClipAndSave(screenTextGraphics, 0, 0, screenWidth, screenHeight);

        for (int depth = 0; depth < 3; depth++) {
            for (int col = 0; col < columnCount; col++) {
                // Catchers are on the small sheet. Frames advance only in mode 8, so menus over
                // the game show a still board.
                if (entityDepth[2][col] == depth) {
                    if (entityVisible[2][col]) {
                        drawFrame(g, smallSheet, gameMode == 8 ? nextAnimationFrame(2, col) : entityFrame[2][col], entityX[2][col], entityY[2][col], smallFrameWidth, smallFrameHeight);
                    }
                    if (catcherGuarding[col] && entityState[2][col] != 8) {
                        // At a height of 262144 the strip is pinned to a fixed top; otherwise
                        // it rides one large sprite height above the entity.
                        int top = entityHeight[2][col] == 262144 ? pinnedGuardStripY : entityY[2][col] - largeFrameHeight;
                        setClipAndSave(g, entityX[2][col] + guardStripOffsetX, top, catcherCountdown[col] * stripCellWidth, min(stripCellHeight, largeFrameHeight - rowOverlap - 1));
                        g.drawImage(powerStripImage, entityX[2][col] + guardStripOffsetX, top, Graphics.TOP | Graphics.LEFT);
                        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
                    }
                }
                if (entityDepth[1][col] == depth && entityVisible[1][col]) {
                    if (entityState[1][col] == 1) {
                        // A waiting item is clipped to the hatch opening, 18 by 17 pixels from its
                        // corner, so it appears to be inside.
                        setClipAndSave(g, entityX[1][col] + 1, entityY[1][col] + 3, 18, 17);
                    }
                    if (entityTrail[1][col] && trailTicks[col] > 0) {
                        // The effect frame alternates between 0 and 1 every four ticks; its drop
                        // is twice the tick count until it reaches the sprite height.
                        int effectFrame = (trailTicks[col]++ & 4) >> 2;
                        int drop = trailTicks[col] < largeFrameHeight / 2 ? trailTicks[col] << 1 : largeFrameHeight;
                        drawFrame(g, effectSheet, effectFrame, entityX[1][col] + largeFrameWidth / 2, entityY[1][col] + drop, effectFrameWidth, effectFrameHeight);
                    }
                    // Frames from 24 on come from the large sprite sheet
                    int frame = gameMode == 8 ? nextAnimationFrame(1, col) : entityFrame[1][col];
                    if (frame < 24) {
                        drawFrame(g, smallSheet, frame, entityX[1][col], entityY[1][col], smallFrameWidth, smallFrameHeight);
                    } else {
                        drawFrame(g, largeSheet, frame - 24, entityX[1][col], entityY[1][col], largeFrameWidth, largeFrameHeight);
                    }
                    if (entityState[1][col] == 1) {
                        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
                    }
                }
                if (entityDepth[0][col] == depth) {
                    // Hatch frames are numbered from 24 on the large sheet.
                    drawFrame(g, largeSheet, (gameMode == 8 ? nextAnimationFrame(0, col) : entityFrame[0][col]) - 24, entityX[0][col], entityY[0][col], largeFrameWidth, largeFrameHeight);
                }
            }
        }
        setClipAndSave(g, 0, 0, screenWidth, screenHeight);

        // Phase 12 shows its banner only while phaseTimer is positive; phase 15 picks its text by
        // whether lives has gone below zero.
        banner: {
            String bannerText;
            switch (gamePhase) {
                case 12:
                    if (phaseTimer > 0) {
                        bannerText = new StringBuffer().append(String.valueOf(getText(7))).append(" ").append(levelNumber + 1).toString();
                        break;
                    }
                    break banner;
                case 14:
                    bannerText = String.valueOf(getText(8));
                    break;
                case 15:
                    bannerText = lifeCount < 0 ? String.valueOf(getText(3)) : String.valueOf(getText(14));
                    break;
                default:
                    break banner;
            }
            // Grows over the first 20 ticks, holds, then shrinks again
            int zoom = phaseTimer > 40 ? 60 - phaseTimer : phaseTimer > 20 ? 20 : phaseTimer;
            titleColor = 16777215;
            titleShadowColor = 48059;
            // The banner scale grows by 2304 per zoom tick. At the hold value of 20 it is 46080
            // before setScale's screen-width adjustment.
            setScale(zoom * 2304);
            if (measureTitle(bannerText) > screenWidth) {
                setScale(bannerFitScale);
            } else {
                bannerFitScale = zoom * 2304;
            }
            drawTitle(g, bannerText, screenWidth / 2, screenHeight / 3, screenWidth);
        }
        drawFlyers(g);
        if (summaryLinesShown > 0) {
            fontColors[0] = -1;
            int lineAdvance = getGlyphHeight(0) + getCharSpacing(0);
            int y = drawMessageBox(g,
                    new StringBuffer().append(String.valueOf(getText(7))).append(" ").append(levelNumber + 1).append(" ")
                    .append(String.valueOf(getText(29))).toString(), summaryY, summaryHeadingLayout);
            // Each further line sits one line lower, or one pixel lower when the heading gap was
            // dropped.
            if (summaryLinesShown > 1) {
                if (summaryHeadingGap) {
                    y += lineAdvance;
                } else {
                    y++;
                }
                y = drawMessageBox(g,
                        new StringBuffer().append(String.valueOf(bonusScore)).append(" ").append(String.valueOf(getText(18)))
                        .toString(), y, summaryTokenLayout);
            }
            if (summaryLinesShown > 2) {
                y++;
                drawMessageBox(g,
                        new StringBuffer().append(String.valueOf(timeBonus)).append(" ").append(String.valueOf(getText(39)))
                        .toString(), y, summaryTimeLayout);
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
        // The flyer starts at the spawning entity's position, kept in 1/4096 pixels for smooth
        // motion.
        entityX[3][slot] = entityX[layer][index];
        entityY[3][slot] = entityY[layer][index];
        flyerFixedX[slot] = entityX[3][slot] << 12;
        flyerFixedY[slot] = entityY[3][slot] << 12;
        entityDepth[3][slot] = 2;
        entityTrail[3][slot] = false;
        // Frame 53 shows until the flyer's animation is started by the caller.
        entityFrame[3][slot] = 53;
        flyerSource[slot] = index;
        return slot;
    }

    // Sends a flyer along one of the routes in flyerRoutes, arriving after 16 ticks
    private static void launchFlyer(int slot, int route)
    {
        // The subtraction binds tighter than the shift here: (destX - x) << 12 is divided over 16
        // ticks. Routes 0 to 4 keep their kind at route, the x at route + 10 and the animation at
        // route + 5.
        flyerDx[slot] = (flyerRoutes[route + 10] - entityX[3][slot] << 12) / 16;
        // Routes 0 to 2 end just above the bottom of the panel; the others end at headerY.
        int targetY = route < 3 ? panelY + panelImage.getHeight() - largeFrameHeight : headerY;
        // The y step is worked out the same way, so the flyer reaches its target in exactly 16
        // ticks.
        flyerDy[slot] = (targetY - entityY[3][slot] << 12) / 16;
        flyerKind[slot] = flyerRoutes[route];
        flyerTicksLeft[slot] = 16;
        startAnimation(3, slot, flyerRoutes[route + 5]);
    }

    /**
     * Sends tokens to the token box. The 10th, 20th or 30th delivery of the game also queues a
     * life item (type 18) in that column, at most once per level.
     */
    private static void launchDelivery(int slot, int column)
    {
        launchFlyer(slot, 2);
        deliveryColumn[slot] = column;
        deliveryCount++;
        if (!deliveryBonusGiven && deliveryCount % 10 == 0 && deliveryCount < 35) {
            eventFlags |= 0x200;
            queuedItemTypes[column] = 18;
            deliveryBonusGiven = true;
        }
    }

    /**
     * Moves every active flyer and handles its arrival. The rewards are energy (kind 6), power
     * (7), tokens and lives up to 99 (8 and 9) and bombs up to 50 (2).
     */
    private static void updateFlyers()
    {
        for (int slot = 0; slot < slotUsed.length; slot++) {
            if (slotUsed[slot]) {
                flyerFixedX[slot] += flyerDx[slot];
                flyerFixedY[slot] += flyerDy[slot];
                entityX[3][slot] = flyerFixedX[slot] >> 12;
                entityY[3][slot] = flyerFixedY[slot] >> 12;
                boolean finished = false;
                switch (flyerKind[slot]) {
                    case 1:
                        // Kind 1 sways: dx changes by flyerSwayStep each tick and the swing reverses
                        // once |dx| passes one pixel per tick (4096).
                        flyerDx[slot] += flyerSwayStep[slot];
                        if (flyerDx[slot] > 4096 || flyerDx[slot] < -4096) {
                            flyerSwayStep[slot] = -flyerSwayStep[slot];
                        }
                        // Swaying flyers are freed once they are 20 pixels above the screen.
                        finished = entityY[3][slot] < -20;
                        break;
                    case 2:
                        if (--flyerTicksLeft[slot] <= 0) {
                            tipBitsEarned |= 0x2000;
                            // Pickups cap at 50; further ones set a separate tip bit
                            // instead.
                            if (bombCount < 50) {
                                bombCount++;
                                bombsDirty = true;
                            } else {
                                tipBitsEarned |= 0x40000;
                            }
                            finished = true;
                        }
                        break;
                    case 3:
                        finished = entityY[3][slot] < -20;
                        break;
                    case 4:
                        // A stopped animation has a negative timer. The item's column is then
                        // settled.
                        if (entityFrameTimer[3][slot] < 0) {
                            columnSettled[flyerSource[slot]] = true;
                            finished = true;
                        }
                        break;
                    case 6:
                        if (--flyerTicksLeft[slot] <= 0) {
                            addEnergy(26624);
                            finished = true;
                        }
                        break;
                    case 7:
                        if (--flyerTicksLeft[slot] <= 0) {
                            applyPowerUp();
                            finished = true;
                        }
                        break;
                    case 8:
                        if (--flyerTicksLeft[slot] <= 0) {
                            if (tokenCount < 99) {
                                tokenCount++;
                                tokenTextWidth = measureString(0, String.valueOf(tokenCount));
                                tokensDirty = true;
                            }
                            finished = true;
                        }
                        break;
                    case 9:
                        if (--flyerTicksLeft[slot] <= 0) {
                            if (lifeCount < 99) {
                                lifeCount++;
                                livesDirty = true;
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
                int frame = gameMode == 8 ? nextAnimationFrame(3, slot) : entityFrame[3][slot];
                // Frames from 24 on come from the large sheet and lower ones from the small sheet.
                if (frame >= 24) {
                    drawFrame(g, largeSheet, frame - 24, entityX[3][slot], entityY[3][slot], largeFrameWidth, largeFrameHeight);
                } else {
                    drawFrame(g, smallSheet, frame, entityX[3][slot], entityY[3][slot], smallFrameWidth, smallFrameHeight);
                }
                if (entityTrail[3][slot]) {
                    // The trail effect is drawn under the flyer and switches frame every four
                    // ticks.
                    drawFrame(g, effectSheet, (flyerTrailTick[slot]++ & 4) >> 2, entityX[3][slot] + (largeFrameWidth >> 1), entityY[3][slot] + largeFrameHeight, effectFrameWidth, effectFrameHeight);
                }
            }
        }
    }

    private static int columnX(int column, int count)
    {
        // Columns are centred as a block. For example, a 176-pixel screen with 24-pixel sprites
        // and 4 columns starts at 40, and column 1 is at 64.
        return (screenWidth - largeFrameWidth * count) / 2 + largeFrameWidth * column;
    }

    private static int scaleToSpriteSpan(int value)
    {
        // Turns a 16.16 height in rows into pixels. For example, 65536 with a row span of 20 gives
        // 20.
        return value * (largeFrameHeight - rowOverlap) >> 16;
    }

    /**
     * Pixels are counted up from a ground line that leaves 28 pixels for the bottom panel.
     */
    private static int groundY(int offset)
    {
        return screenHeight - 28 - largeFrameHeight + rowOverlap - offset;
    }

    public GameScreen(MIDlet mid, Display disp)
    {
        // false keeps key events flowing to keyPressed and keyReleased.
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
        // The game thread is started only once. Later resumes only request a pause.
        if (gameThread == null) {
            (gameThread = new Thread(this)).start();
        }
        handleCommand(1);
    }

    public final void hideNotify()
    {
        wasHidden = true;
        // A new hide cancels the wake-up of a show that came before it.
        shownAgain = false;
        // Only one visibility event is queued at a time, and none during loading or a pause; the
        // flag is expected to be cleared where the event is handled.
        if (!pauseBlocked && !pauseWanted) {
            pauseWanted = true;
            handleCommand(4);
            return;
        }
    }

    public final void showNotify()
    {
        if (wasHidden) {
            shownAgain = true;
        }
        if (!pauseBlocked && !pauseWanted) {
            pauseWanted = true;
            handleCommand(5);
            return;
        }
    }

    public static void shutdown()
    {
        // The run loop checks gameThread each frame, so clearing it ends the loop.
        gameThread = null;

        handleCommand(3);

        stopPlayer(true);
    }

	// handles a pending pause request: switches to the pause mode, waits, then restores the game
	private static void handlePauseRequest()
	{
		// Mode 3 is the pause mode itself, and pauseBlocked guards against re-entry, since this is
		// reached both from mode 1 and from advanceTime during a frame.
		if (!pauseBlocked && pauseWanted && gameMode != 3) {
			pauseWanted = false;

			// ignore pause requests that follow the last one within a second
			if (System.currentTimeMillis() - lastPauseMs < 1000L)
				return;

			// pauseBlocked stays set for the whole pause, so hide and show events during it queue
			// nothing.
			pauseBlocked = true;
			stopMusic();
			// Applying mode 3 records the interrupted mode in previousMode. The paintFrame below
			// then draws that screen and switches back to it.
			if (pendingMode != -1)
				setNextState(pendingMode, true);
			setNextState(3, true);

			// wait until the pause is over
			while (!shownAgain)
				sleepAdjusted(200);

			fullRepaint = true;
			gameBackdropDirty = true;
			// In mode 3 this paint restores the interrupted mode, with the game or background
			// drawn under it.
			paintFrame();

			if (soundEnabled && levelLoaded) {
				if (currentMusic != -1) {
					// Showing and at once closing the overlay forces one repaint with it when
					// music was active; setOverlay does nothing while overlaysBlocked is set or off the
					// game thread.
					setOverlay(5);
					setOverlay(-1);
				}
				playMusic(0);
				fullRepaint = true;
				if (showingScore)
					gameBackdropDirty = true;
				frameStart = System.currentTimeMillis();
			}

			shownAgain = false;
			wasHidden = false;
			// The time is recorded here so that requests in the next second are ignored.
			lastPauseMs = System.currentTimeMillis();
			pauseBlocked = false;
		}
	}
	
	// game thread: sets up the screen, loads the resources and runs the main loop
	public final void run()
	{
		// attempt to enter full screen mode
		setFullScreenMode(true);

		// if we haven't switched to the Canvas properly, then try to switch to it again and wait briefly
		while (display.getCurrent() != this) {
			// The canvas may not be current yet when the thread starts, so it is set again every
			// 20 ms until it is.
			display.setCurrent(this);
			try {
				Thread.sleep(20);
			} catch (Exception exception) { }
		}

		// hopefully SOON the canvas will be lit up
		setFullScreenMode(true);
		
		// until we get a width & height for the screen (which happens after the canvas becomes active)
		while (screenWidth == 0 || screenHeight == 0) {
			// The size is read every 100 ms until the canvas reports a nonzero size.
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
		// Measures the clock tick eight times. Each sample waits for one tick edge and then times
		// the next tick, and the sum is divided by 8.
		for (int sample = 0; sample < 8; sample ++) {
			long
				start = System.currentTimeMillis(),
				tickEdge;
			int
				tickLength = 0;

			// wait for the clock to change first so we don't wind up with a slice smaller than we would normally get
			while ((tickEdge = System.currentTimeMillis()) == start)
				Thread.yield();

			// wait for it to change again
			while ((tickLength = (int) (System.currentTimeMillis() - tickEdge)) == 0)
				Thread.yield();

			// add the clock resolution
			clockResolution += tickLength;
		}
		
		// finish up
		clockResolution >>= 3;
		System.out.println("Clock accuracy: " + clockResolution);

		// start up, then run the game engine
		handleCommand(7);
		// The loop ends when shutdown clears gameThread, when a link is opened, or when exit is
		// confirmed.
		while (Thread.currentThread() == gameThread && !exitPending) {
			// get the start time
			frameStart = System.currentTimeMillis();

			// do one step for the current screen
			switch (gameMode) {
				case 0:
					overlaysBlocked = true;
					shownAgain = false;

					// Tweens are created before anything can step them.
					tweenStartTimes = new long[4];
					tweenDurations = new int[4];
					tweenElapsed = new int[4];
					tweenSteps = new int[4];
					tweenTicks = new int[4];
					tweenIncrements = new int[4];
					tweenRepeats = new int[4];
					tweenDone = new boolean[4];
					tweenPingPong = new boolean[4];
					tweenStopped = new boolean[4];
					tweenStartValues = new int[4];
					tweenTargets = new int[4];
					tweenValues = new int[4];

					// Ten steps of one unit. Each advanceLoadProgress call moves the bar by one,
					// and the painter draws progress * barWidth / 10.
					startTween(1, 0, 10, -1, 10, 1, false);
					setBackground(loadImage("/l", -1, 0, 0), -1);

					advanceLoadProgress(1, 1);

					// set up the font tables
					fontSheets = new Image[1];
					fontCharSets = new String[1];
					glyphSheetRects = new int[1][];
					fontCharMetrics = new short[1];
					fontOneCharPerGlyph = new boolean[1];
					glyphMetrics = new int[1][];
					fontLineMetrics = new short[1];
					fontHasColorRects = new boolean[1];
					glyphColorRects = new int[1][][];
					fontColors = new int[1];
					fontTracking = new int[1];

					for (int fontIndex = 0; fontIndex < 1; fontIndex ++) {
						// load the font image and its data
						Image
							fontImage = loadImage("/FNT.bin", fontIndex, 0, 0);
						// Each font is stored as two pack entries: the sheet image at fontIndex,
						// then its data at fontIndex + 1.
						byte[]
							fontData = loadResource("/FNT.bin", fontIndex + 1);

						// put the graphics in the fonts structure now
						fontSheets[fontIndex] = fontImage;

						// create a stream for this data
						DataInputStream
							stream = new DataInputStream(new ByteArrayInputStream(fontData));

						// read the font data; errors are only printed
						try {
							// load how many characters we have
							short
								numGlyphs = stream.readShort();

							// read the font 'flags'
							byte
								flags = stream.readByte();
							// Flag bit 1 means one character per glyph, and bit 2 means colour
							// rectangles follow each glyph's characters.
							fontOneCharPerGlyph[fontIndex] = ((flags & 0x01) == 0x01);
							fontHasColorRects[fontIndex] = ((flags & 0x02) == 0x02);

							fontCharMetrics[fontIndex] = stream.readShort();
							fontLineMetrics[fontIndex] = stream.readShort();

							// create the arrays that hold our font information
							int[]
								codes = glyphMetrics[fontIndex] = new int[numGlyphs];
							// With paired characters, each glyph reads two chars into the char
							// set.
							int
								shift = ((fontOneCharPerGlyph[fontIndex]) ? 0 : 1);
							char[]
								chars = new char[numGlyphs << shift];
							int[]
								sheetRects = glyphSheetRects[fontIndex] = new int[numGlyphs];
							int[][]
								colorRects = glyphColorRects[fontIndex] = new int[numGlyphs][];

							// read all the Unicode characters & other info out
							for (int glyph = 0; glyph < numGlyphs; glyph ++) {
								// read in the character(s)
								chars[glyph << shift] = stream.readChar();
								if (shift > 0)
									chars[(glyph << shift) + 1] = stream.readChar();

								// if the font has colors, read the color rectangles
								if (fontHasColorRects[fontIndex]) {
									// create an array for this character's color rectangles
									byte
										rectCount = stream.readByte();
									// Each rectangle packs x, y, width and height in its four
									// bytes.
									colorRects[glyph] = new int[rectCount];

									// read the color rectangles in
									for (int rectIndex = 0; rectIndex < rectCount; rectIndex ++) {
										colorRects[glyph][rectIndex] = stream.readInt();
									}
								}

								// load the glyph's sheet rectangle
								sheetRects[glyph] = stream.readInt();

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
						// fontIds keeps the line spacing that getCharSpacing reads from fontLineMetrics.
						fontIds[fontIndex] = getCharSpacing(fontIndex);
					}

					// Entry 0 of v.bin lists the vector glyph characters, and entry 1 holds their
					// stroke data.
					glyphChars = (int[]) readUnsignedShorts(openResourceStream("/v.bin", 0), 4, 2);
					vectorGlyphData = loadResource("/v.bin", 1);

					// Glyph offsets must exist before any title is measured.
					setScale(32768);
					advanceLoadProgress(1, 1);

					// load the text table
					loadTextTable(openResourceStream("/t", -1));

					// finish loading
					advanceLoadProgress(1, 1);

					// load the overlay image
					waitOverlay = loadImage("/wi", -1, 0, 0);

					// load the small sprite sheet
					smallSheet = loadImage("/sp.bin", 0, 0, 0);
					// The small sheet is cut into 6 columns and 4 rows; the large sheet below into
					// 6 columns and 5 rows.
					smallFrameWidth = smallSheet.getWidth() / 6;		// number of frames
					// The small sheet is split into frames of a sixth of its width and a quarter
					// of its height.
					smallFrameHeight = smallSheet.getHeight() >> 2;		// number of action

					// load the large sprite sheet
					largeSheet = loadImage("/sp.bin", 1, 0, 0);
					largeFrameWidth = largeSheet.getWidth() / 6;		// number of frames
					largeFrameHeight = largeSheet.getHeight() / 5;		// number of action

					// load the effect sheet
					effectSheet = loadImage("/sp.bin", 4, 0, 0);
					// Half the width: the effect sheet holds two frames side by side.
					effectFrameWidth = effectSheet.getWidth() >> 1;
					// The effect sheet has two frames side by side, one row high.
					effectFrameHeight = effectSheet.getHeight();

					// finish loading
					advanceLoadProgress(1, 1);

					// load the power strip
					powerStripImage = loadImage("/sp.bin", 3, 0, 0);
					// The power strip has five cells in one row, and drawGame clips it to the
					// filled cells.
					stripCellWidth = powerStripImage.getWidth() / 5;		// the strip has 5 cells
					stripCellHeight = powerStripImage.getHeight();		// there is only one row
					backgroundImage = loadImage("/sp.bin", 2, 0, 0);

					// finish loading
					advanceLoadProgress(1, 1);

					// load the game images
					bombsIcon = loadImage("/h.bin", 0, 0, 0);
					panelImage = loadImage("/h.bin", 1, 0, 0);
					livesIcon = loadImage("/h.bin", 2, 0, 0);
					centerIcon = loadImage("/h.bin", 3, 0, 0);

					// The end-cap image rounds the ends of menu highlights and message boxes.
					cornerIcon = loadImage("/mc", -1, 0, 0);
					endCapImage = loadImage("/r", -1, 0, 0);
					frameImage = loadImage("/h", -1, 0, 0);
					
					// finish loading
					advanceLoadProgress(1, 1);

					
					// finish loading
					advanceLoadProgress(1, 1);

					// load soundtrack volume
					String
						volumeText = midlet.getAppProperty(manifestKeys[1]);
							
					// if we found the property, coerce it
					volumeLevel = ((volumeText != null) ? Integer.parseInt(volumeText.trim()) : 75);

					// finish loading
					advanceLoadProgress(1, 1);

					// load the more games url
					moreGamesUrl = midlet.getAppProperty(manifestKeys[2]);
					// The link is trimmed, so a property holding only spaces ends up empty and
					// hides the link item.
					if (moreGamesUrl != null)
						moreGamesUrl = moreGamesUrl.trim();

					advanceLoadProgress(1, 1);

					// if we could not successfully load the settings
					if (!loadSettings()) {
						// With no saved record, the defaults are written at once so the next start
						// finds a record.
						tipsEnabled = true;
						tipBitsShown = 0;
						highScore = 0;
						level = 0;
						resetProgress();
						saveGame();
					}

					advanceLoadProgress(1, 1);

					// create the areas for displaying things
					twoDigitWidth = measureMaxWidth(0, "0123456789".toCharArray()) + (fontCharMetrics[0] & 0xFF) << 1;
					headerHeight = max(livesIcon.getHeight(), bombsIcon.getHeight());

					// A negative progress value hides the bar until the splash replaces the
					// screen.
					tweenValues[1] = -1;
					setNextState(5, false);

					backgroundColor = 0xFFFFFFFF;
					break;
				case 1:		// resume after a pause
					// Mode 1 returns to the interrupted mode and handles the pause request.
					gameMode = previousMode;
					handlePauseRequest();
					break;
				default:		// deal with the current screen mode
					stepState();
					break;
			}
			// repaint, then sleep (if necessary)
			paintFrame();

			// sleep for the rest of the frame, taking the compensation into account
			long
				beforeSleep = System.currentTimeMillis();
			int
				sleepTime;
			// Frame budget is 50 ms (about 20 frames per second); frameCarryMs carries the overshoot
			// or undershoot of the last sleep into this one, e.g. sleepTime 30 but 34 ms slept
			// gives frameCarryMs -4, so the next frame aims for 46 ms.
			if ((sleepTime = (int) (50 - beforeSleep + frameStart + frameCarryMs)) > 0) {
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
			frameCarryMs = (int) (sleepTime - (afterSleep - beforeSleep));
			// Only the upper bound is clamped; a long stall can drive frameCarryMs far negative, which
			// just makes the following frames sleep the 1 ms minimum until it recovers.
			if (frameCarryMs > 1000)
				frameCarryMs = 1000;

			// advanceTime may run a requested pause here, after the frame is drawn.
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
	private static void setNextState(int nextMode, boolean applyNow)
	{
		// state is pending
		pendingMode = nextMode;

		// apply the new state now or later
		if (applyNow)
			applyNextState();
	}

	// applies the pending screen mode
	private static void applyNextState()
	{
		// if we're queued to change the screen number
		if (pendingMode >= 0) {
			// previousMode lets modes 1 and 3 return to the screen they interrupted.
			previousMode = gameMode;

			// update the new mode
			gameMode = pendingMode;
			pendingMode = -1;

			// initialize any new mode
			switch (gameMode) {
				case 5:
					// The splash picture is centred vertically, and tween 1 times it for 3000 ms.
					setBackground(loadImage("/a", -1, 0, 0), -1);
					// Vertically centres the banner: half of what remains of the screen below
					// backgroundHeight.
					backgroundY = screenHeight - backgroundHeight >> 1;
					startTween(1, 0, 2, 3000, 0, 0, false);
					resetKeys();
					return;

				case 7:
					setOverlay(0);
					setOverlay(-1);
					break;
				case 8:
					// Entering play resets the catch-up clock, so time spent in menus is not
					// replayed.
					resyncTiming = true;
					return;
				default:
					break;
			}
		}
	}

	// advances the frameTimeMs, totalTimeMs values
	private static int advanceTime(int elapsedMs)
	{
		// if no time was given, measure it from the start of the frame
		if (elapsedMs == -1)
			elapsedMs = (int) (System.currentTimeMillis() - frameStart);

		// add the time to the current value & keep track of the total accumulated time
		frameTimeMs += elapsedMs;
		// frameTimeMs is zeroed by each paint, while totalTimeMs keeps growing.
		totalTimeMs += elapsedMs;

		// if we've been asked to pause, then pause it immediately (unless a pause is already being handled)
		if (pauseWanted && Thread.currentThread() == gameThread && !pauseBlocked) {
			// Still true here; handlePauseRequest itself clears it once it accepts the request.
			pauseWanted = true;
			// Only the game thread pauses here, and only when no pause is already being handled.
			handlePauseRequest();

			// report a normal frame time after the pause
			elapsedMs = 50;
		}

		// return our info in case someone needs it
		return elapsedMs;
	}

	// sleeps for about 'sleepTime' milliseconds, scaled by the measured sleep accuracy
	private static int sleepAdjusted(int sleepTime)
	{
		// Sleeps a request scaled by sleepScale and returns the time actually slept, calibrating
		// the scale as it goes.
		int
			sleptMs = 0;
		long
			start = System.currentTimeMillis();

		// attempt to sleep the prescribed amount of time
		sleepTime = (sleepTime * sleepScale) >> 10;
		// The request is scaled first. For example, with sleepScale 768 a 30 ms request sleeps 22
		// ms.
		try {
			Thread.sleep(sleepTime);
		} catch (Exception exception) { }

		// how much time did we actually sleep for
		sleptMs = (int) (System.currentTimeMillis() - start);
		if (sleptMs > 0) {
			// The scale is recalibrated only on long, measurable sleeps. For example, a resolution
			// of 10 with 30 ms asked and 40 slept gives 30 * 1024 / 40 = 768.
			if (sleepTime > clockResolution)
				if (sleptMs > (clockResolution << 1))
					if ((sleptMs - sleepTime) < (clockResolution << 2))
						sleepScale = sleepTime * 1024 / sleptMs;
		} else {
			// A sleep too short to measure counts as the full amount.
			sleptMs = sleepTime;
		}

		return sleptMs;
	}
	
	// shows the overlay, or closes it when given -1
	private static void setOverlay(int overlayId)
	{
		// Closing works from any thread, but only the game thread shows an overlay and paints it.
		if (overlaysBlocked)
			return;

		if (overlayId == -1) {
			// close the overlay
			activeOverlay = null;
		} else {
			if (Thread.currentThread() != gameThread)
				return;
			
			// set up the overlay
			activeOverlay = waitOverlay;
			paintFrame();
		}
	}

	/**
	 * Paints one frame into the buffer and flushes it. The rendering flag makes a re-entrant call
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
			// The device clip becomes the logical clip before the full-screen clip is set.
			clipX = target.getClipX();
			clipY = target.getClipY();
			clipWidth = target.getClipWidth();
			clipHeight = target.getClipHeight();
			setClipAndSave(target, 0, 0, screenWidth, screenHeight);
			frameTimeMs = 0;
			if (activeOverlay != null) {
				// The overlay is centred horizontally and placed three-quarters of the way down
				// the free height.
				activeGraphics.drawImage(activeOverlay, screenWidth - activeOverlay.getWidth() >> 1,
					(screenHeight - activeOverlay.getHeight()) * 3 >> 2, Graphics.TOP | Graphics.LEFT);
			} else {
				Graphics g = activeGraphics;
				switch (gameMode) {
					case 0:
						// loading screen with progress bar
						if (screenWidth != 0 && tweenValues != null) {
							g.setColor(-1);
							g.fillRect(0, 0, screenWidth, screenHeight);
							int progress;
							if ((progress = tweenValues[1]) >= 0) {
								int barWidth = screenWidth >> 1;
								int barHeight = screenHeight >> 4;
								int barX = screenWidth >> 2;
								int logoTop;
								// The logo is moved up until the bar and a 4-pixel margin fit
								// below it.
								for (logoTop = screenHeight - backgroundHeight >> 1; logoTop + backgroundHeight + barHeight + 4 > screenHeight; logoTop--) {}
								int barY = logoTop + backgroundHeight + (screenHeight - logoTop - backgroundHeight - barHeight >> 1);
								if (background != null) {
									g.drawImage(background, screenWidth - backgroundWidth >> 1, logoTop, Graphics.TOP | Graphics.LEFT);
								}
								g.setColor(-1);
								g.fillRect(barX - 2, barY - 2, barWidth + 3, barHeight + 3);
								g.setColor(-16777216);
								g.drawRect(barX - 2, barY - 2, barWidth + 3, barHeight + 3);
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
									activeGraphics.drawImage(background, screenWidth - backgroundWidth >> 1, backgroundY, Graphics.TOP | Graphics.LEFT);
								}
								// After one painted frame, the screen returns to the interrupted
								// mode.
								setNextState(previousMode, true);
								break;

							// State 8 draws the game and then asks for state 7, but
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
							g.drawImage(background, screenWidth - backgroundWidth >> 1, backgroundY, Graphics.TOP | Graphics.LEFT);
						}
						break;

					case 8:
						drawGame(activeGraphics);
						break;

					default:
						break;
				}
				// Menus and messages draw after the mode painter, over whatever it left.
				if (gameMode == 2) {
					switch (menuScreenKind) {
						case 0:
							// menu screen
							if (itemTexts != null) {
								Graphics menuGraphics = activeGraphics;
								setClipAndSave(menuGraphics, 0, 0, screenWidth, screenHeight);
								if (fullRepaint) {
									if (!paintReady && background != null) {
										menuGraphics.drawImage(background, screenWidth - backgroundWidth >> 1, backgroundY, Graphics.TOP | Graphics.LEFT);
									} else if (paintReady && gameBackdropDirty) {
										gameBackdropDirty = false;
										drawGame(menuGraphics);
									}
								}
								if (menuTitle.length() > 0) {
									resetTitleStyle();
								}
								switch (layoutMode) {
									case 0:
										// The panel sits 3 pixels above the bottom edge.
										drawY = screenHeight - menuPanelHeight - 3;
										if (!fullRepaint) {
											// On a partial repaint only the title strip is
											// refreshed, because drawTitle jitters and changes
											// every frame.
											setClipAndSave(menuGraphics, 3, drawY + 1, screenWidth - 6, titleHeight + 2);
										}
										if (hasPanelBorder) {
											menuGraphics.setColor(panelColor);
											menuGraphics.fillRect(2, drawY, screenWidth - 4, menuPanelHeight);
											menuGraphics.setColor(-1);
											menuGraphics.drawRect(2, drawY, screenWidth - 5, menuPanelHeight);
										}
										drawY += 2;
										if (menuTitle.length() > 0) {
											drawTitle(menuGraphics, menuTitle, screenWidth >> 1, drawY + headerPadding, screenWidth - 6);
										}
										drawY += titleHeight + titleGap;
										for (int item = firstVisibleIndex; item < firstVisibleIndex + pageSize; item++) {
											// only the selected item is redrawn unless the whole screen is
											if (!itemDisabled[item] && (fullRepaint || !fullRepaint && item == menuCursor)) {
												switch (itemKinds[item]) {
													case 3:
														{
															// numeric option with arrows on both sides
															int textWidth = measureString(0, String.valueOf(itemValues[item]));
															fontColors[0] = -1;
															drawString(0, String.valueOf(itemValues[item]), screenWidth - textWidth >> 1, drawY);
															if (valueArrowImage != null) {
																int arrowWidth = valueArrowImage.getWidth();
																int arrowHeight = valueArrowImage.getHeight();
																int rowHeight = getCharSpacing(0);
																int arrowY = drawY + (rowHeight - arrowHeight >> 1);
																// The left arrow is shown only when the value can
																// still go down (above 1). The right arrow is shown
																// while the value is at most maxUnlockedLevel. Each
																// arrow is clipped to half of the image width.
																if (itemValues[item] > 1) {
																	// The arrow image holds both directions side by
																	// side. The left half is the down arrow and the
																	// right half the up arrow.
																	setClipAndSave(menuGraphics, (screenWidth - twoDigitWidth >> 1) - arrowWidth, arrowY, arrowWidth >> 1,
																		arrowHeight);
																	menuGraphics.drawImage(valueArrowImage, (screenWidth - twoDigitWidth >> 1) - arrowWidth, arrowY, Graphics.TOP | Graphics.LEFT);
																}
																if (itemValues[item] <= maxUnlockedLevel) {
																	setClipAndSave(menuGraphics, screenWidth + twoDigitWidth + arrowWidth >> 1, arrowY, arrowWidth >> 1,
																		arrowHeight);
																	menuGraphics.drawImage(valueArrowImage, screenWidth + twoDigitWidth >> 1, arrowY, Graphics.TOP | Graphics.LEFT);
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
																	if (!tweenDone[3] && !tweenStopped[3]) {
																		if ((labelScroll = stepTween(3)) < 0) {
																			labelScroll = 0;
																		}
																		if (labelScroll > textWidth - itemWidth) {
																			labelScroll = textWidth - itemWidth;
																		}
																	} else {
																		// An endless ping-pong tween from -30 to 30 pixels
																		// past the end over textWidth * 10 ms. Clamping to
																		// the label range makes the scroll pause at each
																		// end. For example, a 100-pixel label in an 80-pixel
																		// item sweeps -30 to 50 over 1000 ms but moves only
																		// between 0 and 20.
																		startTween(3, -30, textWidth - itemWidth + 30, textWidth * 10, -1, -1, true);
																		labelScroll = 0;
																	}
																} else {
																	labelScroll = 0;
																}
																// The highlight is redrawn only when the label moved
																// or the whole menu is repainted.
																if (fullRepaint || labelScroll != drawnLabelOffset) {
																	menuGraphics.setColor(4473992);
																	setClipAndSave(menuGraphics, 0, 0, screenWidth, screenHeight);
																	menuGraphics.drawImage(endCapImage, screenWidth - itemWidth - textLineHeight >> 1, drawY, Graphics.TOP | Graphics.LEFT);
																	menuGraphics.drawImage(endCapImage, screenWidth + itemWidth - textLineHeight >> 1, drawY, Graphics.TOP | Graphics.LEFT);
																	fillBox(menuGraphics, screenWidth - itemWidth >> 1, drawY, itemWidth, itemHeight);
																}
															} else {
																labelScroll = 0;
															}
															if (!fullRepaint && labelScroll == drawnLabelOffset) {
																break;
															}
															int visibleWidth = min(textWidth, itemWidth);
															labelLeft = screenWidth - visibleWidth >> 1;
															setClipAndSave(menuGraphics, labelLeft, drawY, visibleWidth + 1, textLineHeight + 1);
															// The shadow is dropped only for unselected labels
															// on a bordered panel of the default colour.
															drawShadowText(label, labelLeft - labelScroll, drawY, !hasPanelBorder || panelColor != -16777216 || item == menuCursor);
															// drawnLabelOffset is shared by all items. On a
															// partial repaint only the selected item reaches
															// this line, so it follows that item's offset.
															drawnLabelOffset = labelScroll;
															break;
														}
												}
											}
											drawY += itemHeight;
										}
										// The scroll indicators and the soft keys lie outside the
										// clipped title strip, so they are drawn only on a full
										// repaint. That same repaint clears fullRepaint.
										if (fullRepaint) {
											fullRepaint = false;
											setClipAndSave(menuGraphics, 0, 0, screenWidth, screenHeight);
											// Arrows show only when items are hidden above or
											// below the window.
											if (pageSize < menuItemCount) {
												if (firstVisibleIndex > 0 && firstVisibleIndex + pageSize < menuItemCount) {
													drawScrollArrow(menuGraphics, 1, (screenWidth >> 1) + (scrollArrowImage == null ? 0 : scrollArrowImage.getWidth() >> 2), drawY);
													drawScrollArrow(menuGraphics, 2, (screenWidth >> 1) - (scrollArrowImage == null ? 0 : scrollArrowImage.getWidth() >> 2), drawY);
												} else if (firstVisibleIndex > 0) {
													drawScrollArrow(menuGraphics, 1, screenWidth >> 1, drawY);
												} else if (firstVisibleIndex + pageSize < menuItemCount) {
													drawScrollArrow(menuGraphics, 2, screenWidth >> 1, drawY);
												}
												drawY += scrollArrowImage == null ? 0 : scrollArrowImage.getHeight();
											}
											drawShadowText(footerText, 4, screenHeight - textLineHeight - 3, !hasPanelBorder || panelColor != -16777216);
											if (footerRightText != null) {
												drawShadowText(footerRightText, screenWidth - measureText(0, footerRightText, 0, footerRightText.length) - 5, screenHeight - textLineHeight - 3,
													!hasPanelBorder || panelColor != -16777216);
											}
										}
										break;

									case 3:
										// The dialog panel is sized by runMenu case 3 and the text
										// is drawn only on a full repaint.
										drawY = screenHeight - dialogPanelHeight - 3;
										if (!fullRepaint) {
											setClipAndSave(menuGraphics, 3, drawY + 1, screenWidth - 6, titleHeight + 2);
										}
										menuGraphics.setColor(panelColor);
										menuGraphics.fillRect(2, drawY, screenWidth - 4, dialogPanelHeight);
										menuGraphics.setColor(-1);
										menuGraphics.drawRect(2, drawY, screenWidth - 5, dialogPanelHeight);
										drawY += 2;
										if (menuTitle.length() > 0) {
											drawTitle(menuGraphics, menuTitle, screenWidth >> 1, drawY + headerPadding, screenWidth - 6);
										}
										if (fullRepaint) {
											fullRepaint = false;
											drawY += titleHeight + (textLineHeight >> 1);
											fontColors[0] = -1;
											drawWrappedText(screenWidth >> 1, drawY, 16711935, 9, messageText, layoutTable, messageColorRuns);
											drawShadowText(getText(38), 4, screenHeight - textLineHeight - 3, true);
											char[] label = getText(36);
											drawShadowText(label, screenWidth - measureText(0, label, 0, label.length) - 5, screenHeight - textLineHeight - 3, true);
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
								// A wide clip keeps nothing trimmed at the screen edges.
								setClipAndSave(textGraphics, -100, -100, 1000, 1000);
								if (fullRepaint) {
									if (!paintReady && background != null) {
										textGraphics.drawImage(background, screenWidth - backgroundWidth >> 1, backgroundY, Graphics.TOP | Graphics.LEFT);
									}
									if (paintReady && gameBackdropDirty) {
										gameBackdropDirty = false;
										drawGame(textGraphics);
									}
								}
								char[] softKey;
								int keyX;
								int keyY;
								boolean shadowed;
								if (showingScore) {
									// The score box is centred vertically, or drawn at the top in
									// compact layout.
									drawDialog(textGraphics, messageText, layoutTable, compactLayout ? 0 : screenHeight - layoutTable[8] >> 1);
									if (!compactLayout) {
										break;
									}
									softKey = footerText;
									keyX = 4;
									keyY = screenHeight - textLineHeight - 3;
									shadowed = true;
								} else {
									if (menuTitle.length() > 0) {
										resetTitleStyle();
									}
									textLineHeight = getCharSpacing(0) + getGlyphHeight(0);
									titleHeight = headerPadding + bottomMargin;
									if (!compactLayout) {
										// The panel height is worked out on each repaint, with the
										// gap under the title taking up to one line of spare
										// height.
										dialogPanelHeight = titleHeight + layoutTable[8] + (scrollArrowImage == null ? 0 : scrollArrowImage.getHeight()) + textLineHeight + 3;
										titleGap = min(textLineHeight, (screenHeight << 1) / 3 - dialogPanelHeight - 3);
										dialogPanelHeight += titleGap;
										drawY = screenHeight - dialogPanelHeight - 3;
										if (!fullRepaint) {
											setClipAndSave(textGraphics, 3, drawY + 1, screenWidth - 6, titleHeight + 2);
										}
										textGraphics.setColor(panelColor);
										textGraphics.fillRect(2, drawY, screenWidth - 4, dialogPanelHeight);
										textGraphics.setColor(-1);
										textGraphics.drawRect(2, drawY, screenWidth - 5, dialogPanelHeight);
										drawY += 2;
										if (menuTitle.length() > 0) {
											drawTitle(textGraphics, menuTitle, screenWidth >> 1, drawY + headerPadding, screenWidth - 6);
										}
										if (fullRepaint) {
											drawY += titleHeight + titleGap;
											fontColors[0] = -1;
											drawWrappedText(screenWidth >> 1, drawY, 16711935, 9, messageText, layoutTable, messageColorRuns);
										}
									} else if (background != null) {
										drawY = 1;
										if (!fullRepaint) {
											setClipAndSave(textGraphics, 3, drawY, screenWidth - 6, titleHeight);
											textGraphics.drawImage(background, screenWidth - backgroundWidth >> 1, backgroundY, Graphics.TOP | Graphics.LEFT);
										}
										if (menuTitle.length() > 0) {
											drawTitle(textGraphics, menuTitle, screenWidth >> 1, 1 + headerPadding, screenWidth - 6);
										}
										if (fullRepaint) {
											// The spare height is split into three equal gaps:
											// above the message, between the boxes and below.
											int gap = (screenHeight - getCharSpacing(0) - getGlyphHeight(0) - titleHeight - layoutTable[8] - scoreLineLayout[8]
												- (scrollArrowImage == null ? 0 : scrollArrowImage.getHeight()) - 5) / 3;
											drawY += titleHeight + gap;
											drawDialog(textGraphics, messageText, layoutTable, drawY);
											drawDialog(textGraphics, scoreLineText, scoreLineLayout, drawY + layoutTable[8] + (scrollArrowImage == null ? 0 : scrollArrowImage.getHeight()) + gap);
										}
									}
									if (!fullRepaint) {
										break;
									}
									fullRepaint = false;
									drawY += layoutTable[8];
									// Arrows mark pages before (slot 3 > 0) and after (slot 4
									// below the line count) the one shown.
									if (layoutTable[3] > 0 && layoutTable[4] < layoutTable[0]) {
										drawScrollArrow(textGraphics, 1, (screenWidth >> 1) + (scrollArrowImage == null ? 0 : scrollArrowImage.getWidth() >> 2), drawY);
										drawScrollArrow(textGraphics, 2, (screenWidth >> 1) - (scrollArrowImage == null ? 0 : scrollArrowImage.getWidth() >> 2), drawY);
									} else if (layoutTable[3] > 0) {
										drawScrollArrow(textGraphics, 1, screenWidth >> 1, drawY);
									} else if (layoutTable[4] < layoutTable[0]) {
										drawScrollArrow(textGraphics, 2, screenWidth >> 1, drawY);
									}
									drawShadowText(footerText, 4, screenHeight - textLineHeight - 3, compactLayout || panelColor != -16777216);
									if (footerRightText == null) {
										break;
									}
									softKey = footerRightText;
									keyX = screenWidth - measureText(0, footerRightText, 0, footerRightText.length) - 5;
									keyY = screenHeight - textLineHeight - 3;
									shadowed = compactLayout || panelColor != -16777216;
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
		instance.flushGraphics();
		frameDone = true;
	}

	public final void sizeChanged(int width, int height) {
	}

	public final void keyPressed(int key) {
		// Maps key codes to action codes: 1 up, 2 right, 3 down, 4 left, 9 fire, 10 and 11 the
		// soft keys -6 and -7, 12 and 13 star and pound, 5 to 8 the corner digits, and 17 anything
		// else.
		keyPressPending = true;
		keyCode = key;
		pressedKey = key;
		switch (key) {
			case -7:
				heldAction = 11;
				break;

			case -6:
				heldAction = 10;
				break;

			case KEY_POUND:
				heldAction = 13;
				break;

			case KEY_STAR:
				heldAction = 12;
				break;

			case KEY_NUM1:
				heldAction = 5;
				break;

			case KEY_NUM2:
				heldAction = 1;
				break;

			case KEY_NUM3:
				heldAction = 6;
				break;

			case KEY_NUM4:
				heldAction = 4;
				break;

			case KEY_NUM5:
				heldAction = 9;
				break;

			case KEY_NUM6:
				heldAction = 2;
				break;

			case KEY_NUM7:
				heldAction = 7;
				break;

			case KEY_NUM8:
				heldAction = 3;
				break;

			case KEY_NUM9:
				heldAction = 8;
				break;

			default:
				try {
					switch (instance.getGameAction(key)) {
						case UP:
							heldAction = 1;
							break;

						case LEFT:
							heldAction = 4;
							break;

						case RIGHT:
							heldAction = 2;
							break;

						case DOWN:
							heldAction = 3;
							break;

						case FIRE:
							heldAction = 9;
							break;

						default:
							heldAction = 17;
							break;
					}
				} catch (Exception exception) {
				}
				break;
		}
		// pendingAction latches the action until resetKeys, so a press is seen even if the key is
		// released before the next frame.
		pendingAction = heldAction;
	}

	public final void keyReleased(int key) {
		// On release only the current action and the raw key are cleared. keyCode and pendingAction
		// stay set until resetKeys runs.
		heldAction = 0;
		pressedKey = -99999;
	}

	private static void resetKeys() {
		// Consumes the current key, so it acts only once.
		pendingAction = 0;
		heldAction = 0;
		keyCode = -99999;
		pressedKey = -99999;
		keyPressPending = false;
	}
}
