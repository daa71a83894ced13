import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameScreen extends GameCanvas
        implements Runnable {

    private static long[] timerStamps;
    private static int[] stateTable;
    private static int[] paramTable;
    private static int[] offsetTable;
    private static int[] sizeTable;
    private static boolean[] activeFlags;
    private static boolean[] visibleFlags;
    private static int[] dataTable;
    private static int[] indexTable;
    private static int[] singleHolder = new int[1];
    private static byte[] byteTable;
    private static int[] keyTable;
    private static short[] shortTable = new short[97];
    private static int titleTextHeight;
    private static int titleSpacing;
    private static int baseOffset;
    private static int scaleFactor = 32768;
    private static int elapsedTime;
    private static String currentText;
    private static int tickCount;
    private static int loadState;
    private static int currentLevel;
    private static int maxLevel;
    private static int bestScore;
    private static int totalKills;
    private static int money;
    private static int playCount;
    private static int gameSpeed;
    private static boolean hasSavedGame;
    private static boolean cheatMode;
    private static int lifeCount;
    private static int settingExtra;
    private static boolean fullRepaint = false;
    private static Image arrowDownImage;
    private static int[] layoutMetrics;
    private static int defaultMessageDelay;
    private static long lastSliderChange;
    private static Image arrowUpImage;
    private static char[] menuTitleText = null;
    private static boolean hasScrollbar;
    private static String menuTitle;
    private static int itemHeight;
    private static int rowHeight;
    private static int titleHeight;
    private static int menuHeight;
    private static int dialogHeight;
    private static int menuWidth;
    private static int scrollbarWidth;
    private static int itemGap;
    private static boolean needsRepaint = false;
    private static boolean soundEnabled = false;
    private static Image backgroundImage;
    private static int backgroundWidth;
    private static int backgroundHeight;
    private static int backgroundMode;
    private static int[] textColors = {-1, -7829249};
    private static int[] colorRuns;
    private static int[] packOffsets;
    private static DataInputStream packStream;
    private static int packPosition = -1;
    private static String packName;
    private static int messageState = -1;
    private static char[] messageText;
    private static char[][] menuItems;
    private static short[] menuItemIds;
    private static boolean[] menuItemDisabled;
    private static byte[] menuItemTypes;
    private static short[] menuItemValues;
    private static int[] menuItemRanges;
    private static int[] menuItemExtras;
    private static int menuLastItem;
    private static int menuSelected;
    private static int menuCount;
    private static int menuTotal;
    private static int menuVisibleRows;
    private static int menuScroll;
    private static int menuType;
    private static boolean menuDone = false;
    private static int menuResult = -1;
    private static boolean menuBackChosen = false;
    private static int messageTime;
    private static int keepKeyCode = -999;
    private static int savedSoftkeys;
    private static boolean clearMenuOnExit;
    private static ByteArrayOutputStream saveBuffer;
    private static RecordStore recordStore;
    private static boolean soundSaved = false;
    private static int volume;
    private static Player player;
    private static StringBuffer textBuffer = new StringBuffer();
    private static int difficulty;
    private static GameMidlet midlet;
    private static long frameStart;
    private static int sleepCarry;
    private static int screenWidth;
    private static int screenHeight;
    private static volatile int previousKey;
    private static volatile int currentKey;
    private static volatile boolean keyRepeatReady;

    // Reads the saved settings record; returns false when no record exists.
    private static boolean loadSettings() {
        byte[] data;
        DataInputStream stream;
        // Opens the "MPCData" store and reads its newest record; a missing store or record leaves
        // the stream null and reports no saved settings.
        if ((stream = (data = readRecord("MPCData")) == null ? null : new DataInputStream(new ByteArrayInputStream(data))) == null) {
            return false;
        }
        setLoadState(1);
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
            bestScore = stream.readInt();
            currentLevel = stream.readInt();
            maxLevel = stream.readInt();
            cheatMode = stream.readBoolean();
            lifeCount = stream.readInt();
            difficulty = stream.readInt();
            totalKills = stream.readInt();
            // The stored sound flag sets both the live flag and soundSaved, so later code can
            // compare the two.
            soundSaved = soundEnabled = stream.readBoolean();
            money = stream.readInt();
            gameSpeed = stream.readInt();
            playCount = stream.readInt();
            hasSavedGame = stream.readBoolean();
            // The store is closed only after a full read; if a read throws, the catch skips this
            // close and recordStore stays open.
            closeRecordStore(recordStore);
        } catch (Exception e) {}
        setLoadState(-1);
        return true;
    }

    /**
     * Clears progress and sets speed and difficulty to 2, but leaves bestScore, maxLevel,
     * cheatMode, lifeCount and playCount unchanged.
     */
    private static void resetSettings() {
        currentLevel = 0;
        totalKills = 0;
        money = 0;
        gameSpeed = 2;
        difficulty = 2;
        hasSavedGame = false;
    }

    private static void setBackground(Image image, int mode) {
        backgroundImage = image;
        backgroundWidth = image.getWidth();
        backgroundHeight = image.getHeight();
        backgroundMode = mode;
    }

    // Strips "^n" color markers from the text and records the color runs in colorRuns.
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
                // An index outside textColors keeps the current color but still starts a new run.
                if (colorIndex < textColors.length) {
                    color = textColors[colorIndex];
                }
                runCount++;
            }
        }
        // Text without markers sets colorRuns to null so the caller can draw it in one color;
        // otherwise the closing run covers from the last marker to the end of the text.
        if (runCount > 0) {
            runs[runCount << 1] = (runStart << 16) + pos - runStart;
            runs[(runCount << 1) + 1] = color;
            runCount++;
            colorRuns = new int[runCount << 1];
            System.arraycopy(runs, 0, colorRuns, 0, colorRuns.length);
        } else {
            colorRuns = null;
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
        setLoadState(0);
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
        setLoadState(-1);
        return stream.toByteArray();
    }

    private static DataInputStream openResourceStream(String name, int index) {
        setLoadState(0);
        setLoadState(-1);
        // Lends the pack stream out by opening the pack, skipping to the entry, handing that
        // stream back, and then restoring the caller's pack state. The returned stream is then no
        // longer tracked by packStream.
        if (index >= 0) {
            DataInputStream oldStream = packStream;
            String oldName = packName;
            int oldPosition = packPosition;
            int[] oldOffsets = packOffsets;
            packStream = null;
            packName = null;
            packOffsets = null;
            openPack(name);
            int start = packOffsets[index];
            // Equal neighbouring offsets mark an empty entry, which gives null.
            if (start == packOffsets[index + 1]) {
                packStream = oldStream;
                packName = oldName;
                packPosition = oldPosition;
                packOffsets = oldOffsets;
                return null;
            }
            try {
                // The skip is relative to packPosition, which openPack leaves just past the offset
                // table.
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
        if (name.equals(packName)) {
            return;
        }
        try {
            if (packStream != null) {
                packStream.close();
            }
            packName = name;
            packStream = new DataInputStream(midlet.getClass().getResourceAsStream(name));
            // The first 3 bytes are skipped. The next int is both the first entry's offset and the
            // size of the table in bytes, so it holds size / 4 offsets. For example, 40 gives 10
            // offsets and 9 entries, where entry i runs from offsets[i] to offsets[i+1].
            packStream.skip(3L);
            packPosition = packStream.readInt();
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

    private static byte[] readPackEntry(String name, int index) {
        setLoadState(0);
        byte[] data = null;
        try {
            int reopened = 0;
            String oldName = packName;
            // The pack is opened only when none is open or a different one is, and reopened marks
            // it for restoring afterwards.
            if (packStream == null || packPosition == -1 || !name.equals(oldName)) {
                openPack(name);
                reopened = 1;
            }
            int start = packOffsets[index];
            int end = packOffsets[index + 1];
            if (start < packPosition) {
                // the stream cannot seek backwards, so the pack is reopened
                packName = null;
                openPack(name);
            }
            packStream.skip(start - packPosition);
            data = new byte[end - start];
            packStream.readFully(data);
            // Tracks the stream position for the next relative skip.
            packPosition = end;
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
        setLoadState(-1);
        return data;
    }

    private static void initMenu(int type) {
        setLoadState(3);
        setLoadState(-1);
        // Every menu holds at most 26 items; addMenuItem does no bounds check.
        menuItems = new char[26][];
        menuItemIds = new short[26];
        menuItemTypes = new byte[26];
        menuItemValues = new short[26];
        menuItemRanges = new int[26];
        menuItemExtras = new int[26];
        menuLastItem = -1;
        menuItemDisabled = new boolean[26];
        menuSelected = -1;
        menuCount = 0;
        menuType = type;
        // Type 1 uses the same list layout as type 0.
        if (type == 1) {
            menuType = 0;
        }
        clearMenuOnExit = true;
        if (menuTitleText == null) {
            menuTitleText = getText(37);
        }
        needsRepaint = true;
        fullRepaint = true;
    }

    private static void addMenuItem(int id, char[] text, boolean selected) {
        menuItemIds[menuCount] = (short) id;
        menuItemExtras[menuCount] = -1;
        menuItems[menuCount] = text;
        if (selected) {
            menuSelected = menuCount;
        }
        menuCount++;
    }

    /**
     * Disables every item with the matching id, not just the first one.
     */
    private static void disableMenuItem(int id, boolean z1) {
        for (int n = 0; n < menuCount; n++) {
            if (menuItemIds[n] == id) {
                menuItemDisabled[n] = true;
            }
        }
    }

    // Runs the menu loop until an item is chosen; returns the chosen item's id.
    private static int runMenu(int backId) {
        menuBackChosen = false;
        if (arrowDownImage == null) {
            arrowUpImage = loadImage("/mb", -1, 0, 0);
            arrowDownImage = loadImage("/ma", -1, 0, 0);
        }
        switch (menuType) {
            case 0:
                {
                    // A disabled last item is left out of the layout height and width.
                    int itemCount = menuCount - (menuItemDisabled[menuCount - 1] ? 1 : 0);
                    int lineHeight = getFontHeight(0) + getFontSpacing(0);
                    rowHeight = lineHeight;
                    itemHeight = lineHeight;
                    itemGap = lineHeight;
                    if (menuTitle.length() > 0) {
                        layoutTitle();
                        titleHeight = titleTextHeight + titleSpacing;
                    } else {
                        titleHeight = 0;
                        itemGap = 0;
                    }
                    menuVisibleRows = itemCount;
                    // The height counts a 2-pixel border, the title, the gap, and one more item
                    // row than is visible.
                    menuHeight = 2 + titleHeight + itemGap + (menuVisibleRows + 1) * itemHeight;
                    int maxHeight = (screenHeight << 1) / 3;
                    // The menu is limited to two thirds of the screen height. It shrinks the gap
                    // first, then room is made for the scroll arrow and rows are dropped, keeping
                    // at least 2.
                    if (menuHeight > maxHeight && itemGap != 0) {
                        itemGap = 1;
                        menuHeight -= itemHeight - itemGap;
                    }
                    if (menuHeight > maxHeight && menuVisibleRows > 2) {
                        menuHeight += arrowDownImage == null ? 0 : arrowDownImage.getHeight();
                        while (menuHeight > maxHeight && menuVisibleRows > 2) {
                            menuVisibleRows--;
                            menuHeight -= itemHeight;
                        }
                    }
                    // Spare height goes back into the gap, aligned by alignGap.
                    if (menuHeight < maxHeight) {
                        menuHeight -= itemGap;
                        itemGap = alignGap(itemHeight, maxHeight - menuHeight);
                        menuHeight += itemGap;
                    }
                    menuWidth = 0;
                    for (int n = 0; n < itemCount; n++) {
                        int width;
                        if ((width = measureText(0, menuItems[n], 0, menuItems[n].length)) > menuWidth) {
                            menuWidth = width;
                        }
                    }
                    if (hasScrollbar) {
                        scrollbarWidth = 6;
                    } else {
                        scrollbarWidth = 0;
                    }
                    // Caps the width so one item height and the scrollbar still fit beside the
                    // text.
                    if (menuWidth > screenWidth - itemHeight - scrollbarWidth) {
                        menuWidth = screenWidth - itemHeight - scrollbarWidth;
                    }
                    break;
                }
            case 3:
                rowHeight = getFontHeight(0) + getFontSpacing(0);
                titleHeight = titleTextHeight + titleSpacing;
                dialogHeight = layoutMetrics[8] + (rowHeight << 1) + titleHeight;
                break;
            default:
                break;
        }
        int backIndex = -1;
        // Scans downward so the lowest index with the back id wins.
        for (int n = menuCount - 1; n >= 0; n--) {
            if (menuItemIds[n] == backId) {
                backIndex = n;
            }
        }
        // An empty menu returns -1 before any loop runs.
        if (menuCount <= 0) {
            return -1;
        }
        menuTotal = menuCount;
        if (menuSelected < 0) {
            for (int n = 0; n < menuCount; n++) {
                if (!menuItemDisabled[n]) {
                    menuSelected = n;
                    break;
                }
            }
            if (menuSelected < 0) {
                menuSelected = 0;
            }
        }
        onSelectionChanged();
        menuScroll = 0;
        menuDone = false;
        menuResult = -1;
        clearKeys();
        savedSoftkeys = setSoftkeys(2, 0);
        setMenuVisible(true);
        while (!menuDone) {
            frameStart = System.currentTimeMillis();
            int oldSelected = menuSelected;
            int consumeKey = 1;
            int oldPreviousKey = previousKey;
            int oldCurrentKey = currentKey;
            // Scrolling is adjusted before the selection moves, so the window follows the
            // selection. Wrapping from the first item to the last, or the reverse, jumps the
            // scroll to the other end.
            if (currentKey != 0 || previousKey != 0) {
                // keep the selection inside the visible rows
                switch (currentKey) {
                    case 1:
                        if (menuSelected == menuScroll) {
                            if (menuSelected == 0) {
                                menuScroll = menuCount - menuVisibleRows;
                                break;
                            }
                            menuScroll--;
                        }
                        break;
                    case 3:
                        if (menuSelected + 2 > menuScroll + menuVisibleRows) {
                            if (menuSelected + 2 > menuCount) {
                                menuScroll = 0;
                                break;
                            }
                            menuScroll++;
                        }
                        break;
                    default:
                        break;
                }
                needsRepaint = true;
            }
            switch (currentKey) {
                case 1:
                    if (menuType != 3 && --menuSelected < 0) {
                        menuSelected = menuCount - 1;
                    }
                    break;
                case 2:
                case 4:
                    // Slider items (types 2 and 3) change their value with left and right. A held
                    // key is not consumed, so it keeps repeating, but the value changes at most
                    // every 100 ms and stays clamped to the range kept in menuItemRanges.
                    if (menuType != 3 && (menuItemTypes[menuSelected] == 2 || menuItemTypes[menuSelected] == 3) && !menuItemDisabled[menuSelected]) {
                        consumeKey = 0;
                        if (previousKey != currentKey) {
                            consumeKey = 1;
                        }
                        int value = menuItemValues[menuSelected];
                        // The range packs the maximum in the high 16 bits and a signed minimum in
                        // the low 16 bits.
                        int maxValue = menuItemRanges[menuSelected] >> 16;
                        short minValue = (short) menuItemRanges[menuSelected];
                        if (consumeKey != 0 && !keyRepeatReady) {
                            break;
                        }
                        keyRepeatReady = false;
                        int step = 0;
                        if (System.currentTimeMillis() - lastSliderChange > 100L && (menuItemTypes[menuSelected] == 2 || menuItemTypes[menuSelected] == 3)) {
                            lastSliderChange = System.currentTimeMillis();
                            step = 1;
                        }
                        if (currentKey == 4 && value > minValue && (value -= step) < minValue) {
                            value = minValue;
                        }
                        if (currentKey == 2 && value < maxValue && (value += step) > maxValue) {
                            value = maxValue;
                        }
                        menuItemValues[menuSelected] = (short) value;
                    }
                    break;
                case 3:
                    if (menuType != 3 && ++menuSelected >= menuCount) {
                        menuSelected = 0;
                    }
                    break;
                case 9:
                case 10:
                    // A dialog (type 3) always chooses item 0 when confirmed.
                    if (menuType == 3) {
                        if (!menuItemDisabled[0]) {
                            menuResult = menuItemIds[0];
                            menuDone = true;
                        }
                    } else {
                        switch (menuItemTypes[menuSelected]) {
                            case 0:
                            case 2:
                            case 3:
                            case 4:
                                if (!menuItemDisabled[menuSelected]) {
                                    menuResult = menuItemIds[menuSelected];
                                    menuDone = true;
                                }
                                break;
                            // Type 1 items toggle between 0 and 1 in place, and the menu stays
                            // open.
                            case 1:
                                if (!menuItemDisabled[menuSelected]) {
                                    menuItemValues[menuSelected] = (short) (1 - menuItemValues[menuSelected]);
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
                        menuResult = menuItemIds[backIndex];
                        menuDone = true;
                        menuSelected = backIndex;
                        menuDone = true;
                    }
                    break;
                default:
                    break;
            }
            if (consumeKey != 0) {
                clearKeys();
            } else {
                // An unconsumed key is put back so it can repeat on the next frame.
                previousKey = oldPreviousKey;
                currentKey = oldCurrentKey;
            }
            if (oldSelected != menuSelected) {
                onSelectionChanged();
            }
            // Items with an extra index of 0 or more have their value reset every frame.
            for (int n = 0; n < menuCount; n++) {
                if (menuItemExtras[n] >= 0) {
                    menuItemValues[n] = 0;
                }
            }
            if (!menuDone && messageText != null) {
                updateMessage(0);
            }
            if (!menuDone) {
                repaintScreen();
                waitFrame();
            }
        }
        setMenuVisible(false);
        setSoftkeys(savedSoftkeys, -1);
        // The item arrays are dropped after the loop. Ids and values are kept only when
        // clearMenuOnExit is false, so callers can read them.
        menuItems = null;
        menuItemTypes = null;
        menuItemRanges = null;
        menuItemExtras = null;
        setMessage((char[]) null, -1);
        menuItemDisabled = null;
        if (backIndex >= 0) {
            menuBackChosen = menuResult == menuItemIds[backIndex];
        }
        if (clearMenuOnExit) {
            menuItemIds = null;
            menuItemValues = null;
            menuCount = 0;
        }
        frameStart = System.currentTimeMillis();
        return menuResult;
    }

    private static int showConfirm(char[] text, char[][] options) {
        initMenu(3);
        setMessage(text, 1);
        addMenuItem(0, getText(27), true);
        addMenuItem(1, getText(26), false);
        return runMenu(1);
    }

    private static void showMessage(char[] text, int time, int i1) {
        setMessage(text, 2);
        messageTime = time;
        if (time == -1) {
            messageTime = defaultMessageDelay;
        }
        // A key equal to keepKeyCode survives the key clearing both before and after the message.
        int keepKey = currentKey == keepKeyCode ? 1 : 0;
        clearKeys();
        if (keepKey != 0) {
            currentKey = keepKeyCode;
        }
        savedSoftkeys = setSoftkeys(2, 1);
        messageState = 1;
        System.currentTimeMillis();
        menuDone = false;
        menuBackChosen = false;
        while (!menuDone) {
            frameStart = System.currentTimeMillis();
            updateMessage(2);
            if (!menuDone) {
                repaintScreen();
                waitFrame();
            }
        }
        setSoftkeys(savedSoftkeys, -1);
        savedSoftkeys = -1;
        setMessage((char[]) null, -1);
        frameStart = System.currentTimeMillis();
        int keepKeyAfter = currentKey == keepKeyCode ? 1 : 0;
        clearKeys();
        if (keepKeyAfter != 0) {
            currentKey = keepKeyCode;
        }
    }

    // Sleeps out the rest of a 50 ms frame, carrying over the sleep error.
    private static int waitFrame() {
        long before = System.currentTimeMillis();
        int delay;
        // The frame budget is 50 ms counted from frameStart, plus the carry left by the last
        // oversleep or undersleep. For example, 30 ms of work with a carry of -5 gives a 15 ms
        // sleep. At least 1 ms is always slept.
        if ((delay = (int) (50L - before + frameStart + sleepCarry)) > 0) {
            sleepFor(delay);
        } else {
            sleepFor(1);
        }
        long after;
        int elapsed = (int) ((after = System.currentTimeMillis()) - frameStart);
        // The carry is capped at 1000 ms, so one long stall cannot pile up.
        if ((sleepCarry = (int) (delay - (after - before))) > 1000) {
            sleepCarry = 1000;
        }
        return updateFrameTime(elapsed);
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
            saveBuffer = new ByteArrayOutputStream();
            return new DataOutputStream(saveBuffer);
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord() {
        // The buffered bytes are added as a single new record in the store opened by
        // openRecordForWrite.
        byte[] data = saveBuffer.toByteArray();
        try {
            recordStore.addRecord(data, 0, data.length);
            saveBuffer.reset();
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
                        control.setLevel(volume);
                    }
                    player = newPlayer;
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void stopPlayer(boolean z1) {
        Player oldPlayer = player;
        player = null;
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
}
