import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Game canvas: menu and state stepping, score display, music playback, drawing helpers
// for frames, icons, dialogs and boxes, and the save routine.
public final class GameScreen extends GameCanvas implements Runnable {

    private static long[] frameTimes;
    private static int[] rowLengths;
    private static int[] columnOffsets;
    private static int[] chanVolumeTable;
    private static int[] hitPoints;
    private static int[] timerSteps;
    private static int[] chanPosTable;
    private static boolean[] timerDone;
    private static boolean[] timerFlags;
    private static boolean[] activeFlags;
    private static int[] rowWidths;
    private static int[] glyphChars;
    private static int[] glyphWidths;
    private static int[] glyphOffsets;

    private static int headerPadding;
    private static int bottomMargin;
    private static int lineHeight3;

    private static int scaleX = 32768;

    private static String statusText;
    private static boolean openingUrl = false;

    private static int enemyFrameHeight;

    private static int bannerHalfW;
    private static int bannerH;

    private static Image arrowImage;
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

    private static int selectedItem = -1;

    private static int[] musicId = { -2147479296 };
    private static int currentMusic = -1;
    private static Image arrowImage2;
    private static int[] layoutTable;
    private static int defaultItem;
    private static int[] confirmLayout;

    private static char[] confirmText;

    private static char[] footerRightText = null;
    private static int menuIndex;
    private static boolean hasPanelBorder;

    /** Current menu/dialog title. */
    private static String menuTitle;
    private static boolean compactLayout = false;
    private static boolean showingScore = false;
    private static int savedLevel;

    private static int iconHeight;

    private static boolean dirtyFlag2 = false;
    private static boolean dirty = false;

    private static Image background;

    private static String[] manifestKeys = { "MIDlet-Version", "VOLUME", "GET_MORE_GAMES_URL" };

    private static int contextFlag = -1;

    private static char[] menuText;

    private static char[][] itemTexts;

    private static short[] entryType;

    private static boolean[] entryPersistent;
    private static byte[] entryFlags;

    private static short[] entryX;
    private static int[] entryY;

    private static int[] entryLength;

    private static int maxVisibleItems;
    private static int firstVisibleIndex;

    private static boolean actionFired = false;
    private static boolean actionHandled = false;
    private static int noEvent = -999;
    private static boolean outputOpen;

    private static ByteArrayOutputStream recordBuffer;

    private static RecordStore recordStore;

    private static boolean gameStarted = false;
    private static int volumeLevel;

    private static Player musicPlayer;
    private static StringBuffer textBuffer = new StringBuffer();

    private static int[] colorBuffer;

    private static int autoAdvance;
    private static int difficulty;

    private static int cellCount;
    private static int maxRows;
    private static int bonusCount;

    private static boolean gameOver2;

    private static int levelNumber;
    private static Graphics currentGraphics;

    private static Image backBuffer;
    private static int defaultX;
    private static int defaultY;
    private static MainMidlet midlet;

    private static volatile Thread gameThread;

    private static volatile int gameMode;
    private static int previousMode;
    private static boolean exitPending;

    private static boolean hidden;

    private static volatile boolean pauseWanted;
    private static long frameStart;
    private static int screenWidth;
    private static int screenHeight;

    private static boolean menuOpen;

    private static volatile int inputCode;
    private static volatile boolean keyDown;
    private static boolean introDone;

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
                if (timerDone[1]) {
                    setSprite(loadImage("/s", -1, 0, 0), 154114);
                    frameStart = System.currentTimeMillis();
                    elapsedTicks = 0;
                    hidden = false;
                    introDone = false;
                    startTween(1, 1, 5000, 5000, 0, 0, false);
                    resetKeyState();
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
                if (timerDone[1] || keyDown) {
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
                    setSprite(loadImage("/s", -1, 0, 0), 154114);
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
                        addMenuItem(11, getText(11), selectedItem == 11);
                    }
                    if (!levelLoaded && bestWave > 0) {
                        addMenuItem(33, getText(33), selectedItem == 33);
                    }
                    if (levelLoaded) {
                        addMenuItem(28, getText(28), selectedItem == 28);
                    }
                    // The extra-link item appears only when statusText holds a non-empty target,
                    // because handleCommand passes statusText to platformRequest.
                    if (!levelLoaded && statusText != null && statusText.length() > 0) {
                        addMenuItem(4, getText(4), selectedItem == 4);
                    }
                    addMenuItem(67, cheatArmed ? getText(67) : getText(68), selectedItem == 67);
                    addMenuItem(65, gameStarted ? getText(65) : getText(66), selectedItem == 65);
                    addMenuItem(5, getText(5), selectedItem == 5);
                    if (levelLoaded) {
                        addMenuItem(12, getText(12), selectedItem == 12);
                    }
                    if (!levelLoaded) {
                        addMenuItem(0, getText(0), selectedItem == 0);
                        addMenuItem(2, getText(2), selectedItem == 2);
                        footerRightText = getText(2);
                        setItemDisabled(2, false);
                    } else {
                        footerRightText = null;
                    }
                    // With no level loaded, item 2 is passed to runMenu as the back/cancel choice.
                    // During play no back item is passed.
                    selectedItem = runMenu(levelLoaded ? -1 : 2);
                    // Keeps the menu scroll position so popEntry can restore it when the menu
                    // reopens on item 11 or 28.
                    savedLevel = firstVisibleIndex;
                    switch (selectedItem) {
                        case 0: {
                            menuTitle = String.valueOf(getText(0));
                            menuIndex = -16777216;
                            textBuffer.setLength(0);
                            int placeholderIndex = 0;
                            int aboutTextId = 15;
                            textBuffer.append(getText(15));
                            char[] entry = formatText(textBuffer.toString().toCharArray());
                            textBuffer.setLength(0);
                            textBuffer.append(entry);
                            // Fills placeholder 0 of the about text with the MIDlet-Version
                            // manifest value.
                            substitutePlaceholder(0, getAppProperty2(manifestKeys[0]));
                            int firstLine = 0;
                            int bufferText = -2;
                            int messageX = -2;
                            showMessage(getText(-2), -2, 0);
                            formatText("".toCharArray());
                            menuTitle = "";
                            break;
                        }
                        case 2:
                            menuTitle = String.valueOf(getText(2));
                            menuIndex = 2237064;
                            // A dialog result of 0 confirms. exitPending is then picked up by
                            // handleCommand(8), and "continue" leaves the menu loop without
                            // rebuilding it.
                            if (showDialog(getText(16), null) == 0) {
                                exitPending = true;
                                continue;
                            }
                            selectedItem = 11;
                            savedLevel = 0;
                            break;
                        case 4:
                            menuTitle = "";
                            menuIndex = 2237064;
                            if (showDialog(getText(23), null) == 0) {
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
                                if (showDialog(getText(20), null) != 0) {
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
                            if (showDialog(new StringBuffer().append(String.valueOf(getText(16)))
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
                                            // autoAdvance is set, each step until decayBudget
                                            // returns true adds 200.
                                            while (bonusCount-- > 0) {
                                                score += 400;
                                            }
                                            if (autoAdvance != 0) {
                                                while (!decayBudget()) {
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
                            int waveCount = bestWave + 1;
                            int stageNumber = level + 1;
                            int minValue = 0;
                            int step = 1;
                            int noLimit = -1;
                            int value = stageNumber;
                            int maxValue = waveCount;
                            int firstValue = 1;
                            char[] entryLabel = label;
                            int entryKind = 6;
                            // Value picker entry: current value in entryX, upper bound in the high half of entryY.
                            entryType[maxVisibleItems] = 6;
                            itemTexts[maxVisibleItems] = entryLabel;
                            entryFlags[maxVisibleItems] = 3;
                            entryX[maxVisibleItems] = (short) value;
                            // The upper bound goes in the high 16 bits and 1 in the low bits. For
                            // example, maxValue 5 is stored as 0x50001.
                            entryY[maxVisibleItems] = ((short) maxValue << 16) + 1;
                            entryLength[maxVisibleItems] = -1;
                            maxVisibleItems++;
                            outputOpen = false;
                            addMenuItem(34, "".toCharArray(), false);
                            setItemDisabled(34, false);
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
                advanceFrame();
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
                        advanceFrame();
                        frameIndex++;
                    }
                }
                checkKeyCombo();
                break;
            case 9: {
                paintReady = false;
                if (background == null) {
                    // Loads the summary backdrop only when none is held. paintReady is cleared
                    // first so the level is no longer drawn.
                    setSprite(loadImage("/w", -1, 0, 0), 154114);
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
                    stopSound(true);
                }
                else if (openingUrl) {
                    stopSound(true);
                    setOverlay(7);
                    setOverlay(-1);
                    openingUrl = false;
                    try {
                        ((MIDlet)midlet).platformRequest(statusText);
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
            stopSound(true);

            byte[] data = (id & 0x80000000) != 0 ? loadResourceBytes("/" + (id & 0xFF) + ".mid", -1) : null;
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
        stopSound(true);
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
                resetKeyState();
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
        hitPoints[3]++;
        chanPosTable[3] = 0;
        activeFlags[3] = true;
        if (chanVolumeTable[timer] <= 0) {
            columnOffsets[timer] = (int) rowLengths[timer];
            return;
        }
        columnOffsets[timer] = (int) (System.currentTimeMillis() - frameTimes[timer]);
        // The elapsed time is kept under 60 s by moving the base forward, so the int value does
        // not grow without limit.
        if (columnOffsets[timer] > 60000) {
            columnOffsets[timer] -= 60000;
            frameTimes[timer] = frameTimes[timer] + 60000L;
        }
        hitPoints[timer] = chanVolumeTable[timer] - 1;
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
        DataOutputStream dos = openRecordWriter("MPCData", false);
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
                flushRecord();
            }
            recordBuffer = null;
            closeStore(recordStore);
        } catch (Exception e) {
        }
        setOverlay(-1);
    }
}
