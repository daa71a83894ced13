import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static long[] timestamps;
    private static int[] savedValues;
    private static int[] settingValues;
    private static int[] spriteOffsets;
    private static int[] spriteSizes;
    private static boolean[] unlocked;
    private static int[] menuItems;
    private static int[] menuOffsets;
    private static int[] fontWidths;
    private static int[] fontOffsets;
    private static int menuIndex;
    private static int menuScroll;
    private static int viewOffsetX;
    private static int scaleFactorX = 32768;
    private static int scaleFactorY = 32768;
    private static int viewOffsetY;
    private static String statusText;
    private static Image catcherImage = null;
    private static int catcherWidth;
    private static int lineHeight;
    private static int itemWidth;
    private static int spriteHeight;
    private static int lineGap;
    private static Image headerLeftImage;
    private static Image headerRightImage;
    private static int stageCounter;
    private static int levelScore;
    private static int highestLevel;
    private static int bombs;
    private static int score;
    private static int lives;
    private static boolean levelAdvanced;
    private static int settingsFlags;
    private static int soundFlags;
    private static boolean hudVisible = false;
    private static boolean playfieldVisible = false;
    private static boolean repaintNeeded;
    private static int panelTop;
    private static char[] textBuffer;
    private static int[][] status = new int[4][];
    private static int[][] animationTick = new int[4][];
    private static int[][] posX = new int[4][];
    private static int[][] screenY = new int[4][];
    private static int[][] animationIds = new int[4][];
    private static int[][] frameIds = new int[4][];
    private static int[][] lane = new int[4][];
    private static boolean[][] collidable = new boolean[4][];
    private static int[][] posY = new int[4][];
    private static boolean[][] active = new boolean[4][];
    private static int[] expireTimer;
    private static int[] typeSoundFlags = {0, 2, 2, 16, 16, 8, 8, 96, 0, 128, 512, 1024, 256, 128, 256, 524288, 1048576, 1048576,
            2097152};
    private static int[] driftX;
    private static int[] itemType;
    private static int[] spawnDelay;
    private static int[] fallVelocity;
    private static int[] fallAcceleration;
    private static int[] fallPosition;
    private static int[] minFallVelocity;
    private static int[] statusAfterDrift;
    private static int[] driftTime;
    private static boolean[] settled;
    private static int[] driftTarget;
    private static int[] previousScreenY;
    private static boolean[] collidableAfterDrift;
    private static int[] itemPhase;
    private static boolean catcherActive;
    private static int timeLeft;
    private static int timeDrain;
    private static int timeRefill;
    private static int timeTarget;
    private static int timerMode;
    private static int timeoutDelay;
    private static boolean[] completed;
    private static boolean[] guarding;
    private static boolean[] stunned;
    private static boolean[] reversed;
    private static int[] effectCounter;
    private static int[] moveSteps;
    private static int[] reversedType = {0, 2, 1, 4, 3, 6, 5, 7, 8, 13, 10, 11, 14, 9, 12, 15, 17, 16, 18};
    private static int topY;
    private static int difficulty;
    private static int actorCount;
    private static int phase;
    private static long roundStartTime;
    private static int roundDuration;
    private static int phaseTimer;
    private static int summaryStep;
    private static int timeBonus;
    private static int bonusCount;
    private static int itemBonus;
    private static int eventFlags;
    private static int[] laneTimers;
    private static boolean roundOver;
    private static int inputDelay;
    private static int level;
    private static Graphics bufferGraphics;
    private static Image bufferImage;
    private static boolean retrying;
    private static boolean bombsChanged;
    private static boolean scoreChanged;
    private static boolean bonusCountChanged;
    private static int[] headingLines;
    private static int[] firstBonusLines;
    private static int[] secondBonusLines;
    private static boolean summaryHeaderVisible;
    private static int summaryY;
    private static Image panelImage;
    private static int hiddenRows;
    private static int headerY;
    private static int summaryMinY;
    private static int bonusCountWidth;
    private static int scoreWidth;
    private static int panelX;
    private static int panelY;
    private static int rowStep;
    private static int[] effectType;
    private static int[] effectVelX;
    private static int[] effectVelY;
    private static int[] effectGravity;
    private static volatile int screenState;
    private static int screenWidth;
    private static int screenHeight;
    private static volatile int keyAction;

    private static void updateGame() {
        // While the screen is in state 8, key action 10 leaves the game at once, before any phase
        // or timer logic runs this tick.
        if (screenState == 8 && keyAction == 10) {
            setNextState(7, false);
            return;
        }
        // Phase is a small state machine. 16 lays out the playfield once, 11 starts a round, 12 is
        // live play, 14 leads into the summary, 15 handles a lost life, 17 to 20 run the bonus
        // tally, and 21 skips it. Several cases deliberately fall through into the next one.
        switch (phase) {
            case 16:
                // The panel image being null marks the first entry into phase 16. The layout
                // values computed here (hiddenRows, rowStep, panelX, panelY) stay in use until
                // panelImage is cleared.
                if (panelImage == null) {
                    panelImage = loadImage("/g", -1, 0, 0);
                    hiddenRows = 0;
                    int top = rowY(scaleY(topY));
                    int minTop = headerY + maxOf(headerLeftImage.getHeight(), headerRightImage.getHeight()) + 1;
                    if (top < minTop) {
                        // hide rows until the remaining ones fit below the header
                        while (rowY(0) - minTop < 13 * (spriteHeight - hiddenRows) >> 1) {
                            hiddenRows++;
                        }
                        top = rowY(0) - (13 * (spriteHeight - hiddenRows) >> 1);
                    }
                    // rowStep is a 16.16 fixed-point distance per visible row. It is tuned in
                    // steps of 4096 and then 512 until scaleY(rowStep) maps exactly onto the
                    // chosen top row.
                    rowStep = (rowY(top) << 16) / (spriteHeight - hiddenRows);
                    while (rowY(scaleY(rowStep)) > top) {
                        rowStep += 4096;
                    }
                    // The coarse loop can overshoot upward, so this finer loop steps back until
                    // the row is no longer above top.
                    while (rowY(scaleY(rowStep)) < top) {
                        rowStep -= 512;
                    }
                    panelX = catcherWidth - catcherImage.getWidth() >> 1;
                    panelY = top + 1 + maxOf(spriteHeight, 3 * (spriteHeight - hiddenRows) >> 1);
                }
                // panelTop is recomputed on every entry, even after the first. It depends only on
                // the current screen height and the panel image.
                panelTop = screenHeight - panelImage.getHeight();
                initPlayfield(0);
                level = stageCounter;
                buildLevel();
                playfieldVisible = true;
                hudVisible = true;
                // fall through
            case 11:
                startRound();
                phase = 12;
                // fall through
            case 12:
                // phaseTimer counts down here without changing phase. Other phases read it later
                // as a countdown or count-up from wherever it stopped.
                if (phaseTimer > 0) {
                    phaseTimer--;
                }
                // inputDelay blocks catcher movement until it reaches zero. It is decremented only
                // on ticks where input is ignored.
                if (inputDelay == 0) {
                    if (catcherActive) {
                        if (keyAction == 4) {
                            moveCatcher(-1);
                        } else if (keyAction == 2) {
                            moveCatcher(1);
                        }
                    }
                } else {
                    inputDelay--;
                }
                break;
            case 14:
                if (--phaseTimer <= 0) {
                    summaryHeaderVisible = true;
                    summaryY = rowY(scaleY(331776));
                    int lineStep = fontHeight(0) + lineSpacing(0);
                    // the widest digit sizes the number placeholders in the summary texts
                    char widestDigit = 'i';
                    int widestWidth = 0;
                    for (char digit = '0'; digit <= '9'; digit++) {
                        if (charWidth(0, digit, false) > widestWidth) {
                            widestWidth = charWidth(0, digit, false);
                            widestDigit = digit;
                        }
                    }
                    String twoDigits = "" + widestDigit + widestDigit;
                    // The heading is wrapped with room for a two-digit level number. The bonus
                    // lines reserve five and four digits.
                    headingLines = wrapText(String.valueOf(getText(7)) + " " + twoDigits + " "
                            + String.valueOf(getText(29)), screenWidth - lineStep);
                    String fiveDigits = "" + widestDigit + widestDigit + widestDigit + widestDigit + widestDigit;
                    firstBonusLines = wrapText(fiveDigits + " " + String.valueOf(getText(18)),
                            screenWidth - lineStep);
                    String fourDigits = "" + widestDigit + widestDigit + widestDigit + widestDigit;
                    secondBonusLines = wrapText(fourDigits + " " + String.valueOf(getText(39)),
                            screenWidth - lineStep);
                    int summaryBottom;
                    // If the summary block would run into the bottom 28 pixels, it is moved up. If
                    // moving it pushes the top above summaryMinY plus one line, the header is
                    // dropped and the block is nudged down by one line.
                    if ((summaryBottom = summaryY + lineStep * (headingLines.length + 1 + firstBonusLines.length
                            + secondBonusLines.length)) > screenHeight - 28
                            && (summaryY -= summaryBottom - screenHeight + 28) < summaryMinY + lineStep) {
                        summaryY += lineStep - 1;
                        summaryHeaderVisible = false;
                    }
                    phase = 17;
                    phaseTimer = 15;
                    summaryStep = 1;
                    timeBonus = 0;
                    itemBonus = 0;
                    break;
                }
                // When level is above 5, this sound flag is raised once, exactly 30 ticks into the
                // countdown. Even and odd levels pick different sounds.
                if (phaseTimer == 30 && level > 5) {
                    soundFlags |= (level & 1) == 0 ? 4194304 : 131072;
                }
                break;
            case 15:
                if (--phaseTimer <= 0) {
                    // lives falls below zero only after the last life is spent. In that case the
                    // game and its buffers are torn down instead of retrying the level.
                    if (lives < 0) {
                        stopGame();
                        bufferGraphics = null;
                        bufferImage = null;
                        releaseLevel();
                        clearActors();
                        resetActors();
                        playfieldVisible = false;
                        hudVisible = false;
                        setNextState(7, true);
                        repaintNeeded = true;
                        return;
                    }
                    // Retrying rebuilds the same level rather than advancing it. Score and
                    // stageCounter are left as they are.
                    retrying = true;
                    releaseLevel();
                    resetActors();
                    buildLevel();
                    startRound();
                }
                break;
            case 17:
                // In every tally phase, key action 9 jumps to phase 21, which finishes all
                // remaining bonuses in a single tick.
                if (keyAction == 9) {
                    phase = 21;
                    break;
                }
                if (--phaseTimer <= 0) {
                    summaryStep++;
                    phase = 18;
                    phaseTimer = 0;
                }
                break;
            case 18:
                if (keyAction == 9) {
                    phase = 21;
                    break;
                }
                // After a pause of 10 ticks, one bonus item is counted every fourth tick. Each
                // item adds 400. The pre-decrement means bonusCount ends at 0 rather than -1.
                if (phaseTimer++ > 10 && (phaseTimer & 3) == 0) {
                    if (--bonusCount < 0) {
                        bonusCount = 0;
                        summaryStep++;
                        phase = 19;
                        phaseTimer = 0;
                    } else {
                        itemBonus += 400;
                        score += 400;
                        scoreWidth = stringWidth(0, String.valueOf(score));
                        scoreChanged = true;
                        bonusCountWidth = stringWidth(0, String.valueOf(bonusCount));
                        bonusCountChanged = true;
                    }
                    repaintNeeded = true;
                }
                break;
            case 19:
                if (keyAction == 9) {
                    phase = 21;
                    break;
                }
                if (phaseTimer++ > 10) {
                    // addTimeBonus returns true when no time is left to convert. Until then, each
                    // tick adds 200 points.
                    if (addTimeBonus()) {
                        summaryStep++;
                        phase = 20;
                        phaseTimer = 0;
                    } else {
                        timeBonus += 200;
                        score += 200;
                        scoreWidth = stringWidth(0, String.valueOf(score));
                        scoreChanged = true;
                    }
                    repaintNeeded = true;
                }
                break;
            case 21:
                // skip the tally: add all remaining bonuses at once
                while (bonusCount-- > 0) {
                    itemBonus += 400;
                    score += 400;
                }
                bonusCount = 0;
                // When timeLeft is already zero, the time conversion is skipped entirely.
                if (timeLeft != 0) {
                    while (!addTimeBonus()) {
                        timeBonus += 200;
                        score += 200;
                    }
                }
                scoreWidth = stringWidth(0, String.valueOf(score));
                scoreChanged = true;
                bonusCountWidth = stringWidth(0, String.valueOf(bonusCount));
                bonusCountChanged = true;
                phaseTimer = 0;
                phase = 20;
                summaryStep = 3;
                // finishTally runs only on the skip path. The step-by-step tally reaches phase 20
                // without calling it.
                finishTally();
                // fall through
            case 20:
                // Phase 20 waits more than 25 ticks, or until key action 9 is pressed, before
                // moving to the next level.
                if (phaseTimer++ <= 25 && keyAction != 9) {
                    break;
                }
                level++;
                stageCounter++;
                // Level 49 is the last one. Going past it resets progress to level 0 and switches
                // to screen state 9 instead of building another level.
                if (level > 49) {
                    level = 0;
                    stageCounter = 0;
                    levelScore = 0;
                    bufferGraphics = null;
                    bufferImage = null;
                    releaseLevel();
                    setNextState(9, true);
                    return;
                }
                releaseLevel();
                levelAdvanced = true;
                resetActors();
                buildLevel();
                startRound();
                break;
            default:
                break;
        }
        boolean timeRunning;
        // Timer modes: 0 drains time, 1 refills it up to timeTarget, 2 waits timeoutDelay ticks
        // after time runs out, and 3 holds still. Only the end of mode 2 stops the round.
        switch (timerMode) {
            case 0:
                // Draining clamps timeLeft at 0 and arms a 60-tick grace period before the life is
                // lost.
                if ((timeLeft -= timeDrain) <= 0) {
                    timeLeft = 0;
                    timerMode = 2;
                    timeoutDelay = 60;
                }
                timeRunning = true;
                break;
            case 1:
                if ((timeLeft += timeRefill) >= timeTarget) {
                    timeLeft = timeTarget;
                    timeTarget = 0;
                    timerMode = 0;
                }
                timeRunning = true;
                break;
            case 2:
                if (--timeoutDelay <= 0) {
                    timerMode = 3;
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
            if ((settingsFlags & 0x4000) != 0) {
                sound = 32768;
            }
            soundFlags |= sound;
            phase = 15;
            lives--;
            roundOver = true;
            phaseTimer = 60;
            flashScreen();
            for (int index = 0; index < actorCount; index++) {
                freezeActor(index);
            }
            return;
        }
        updateEffects();
        for (int index = 0; index < actorCount; index++) {
            // The item's screen row is saved before it moves, so a caught item can be drawn at the
            // position it was caught.
            previousScreenY[index] = screenY[1][index];
            switch (status[1][index]) {
                case 1:
                    // A waiting item is released only once its delay has run out and its frame is
                    // 34.
                    if (--spawnDelay[index] <= 0 && frameIds[0][index] == 34) {
                        status[1][index] = 2;
                        itemPhase[index] = 1;
                        soundFlags |= typeSoundFlags[itemType[index]];
                        catcherActive = true;
                    }
                    break;
                case 2:
                    {
                        if (keyAction == 1 && bombs > 0) {
                            flashScreen();
                            bombs--;
                            bombsChanged = true;
                        }
                        int step;
                        // Key action 3 moves the item upward at a fixed step and also lowers its
                        // falling speed by 288 per tick.
                        if (keyAction == 3) {
                            step = -12288;
                            fallVelocity[index] -= 288;
                        } else {
                            fallVelocity[index] += fallAcceleration[index];
                            // Velocity is held at its minimum once acceleration would push it
                            // lower, and acceleration is then switched off for good.
                            if (fallVelocity[index] < minFallVelocity[index]) {
                                fallAcceleration[index] = 0;
                                fallVelocity[index] = minFallVelocity[index];
                            }
                            step = fallVelocity[index];
                        }
                        fallPosition[index] += step;
                        posY[1][index] = fallPosition[index];
                        // An item pushed above row 0 is clamped there and removed.
                        if (posY[1][index] < 0) {
                            posY[1][index] = 0;
                            removeItem(index);
                        }
                        screenY[1][index] = rowY(scaleY(posY[1][index]));
                        break;
                    }
                case 4:
                    posX[1][index] += driftX[index];
                    // When the drift ends, the item snaps to its exact lane position and takes on
                    // its queued status and collidability.
                    if (--driftTime[index] == 0) {
                        status[1][index] = statusAfterDrift[index];
                        collidable[1][index] = collidableAfterDrift[index];
                        posX[1][index] = laneX(lane[1][index], driftTarget[index]);
                    }
                    break;
                default:
                    break;
            }
            switch (status[0][index]) {
                case 1:
                    // These expire only while input is enabled. They then switch to animation 22
                    // and raise a sound flag.
                    if (inputDelay == 0 && --expireTimer[index] <= 0) {
                        status[0][index] = 0;
                        animationTick[0][index] = 0;
                        setAnimation(0, index, 22);
                        soundFlags |= 0x1000;
                    }
                    break;
                default:
                    break;
            }
            switch (status[2][index]) {
                case 1:
                    // While animation 24 or 25 is still showing, the catcher does not move. Each
                    // step moves it by 4096, one sixteenth of a 65536 unit.
                    if (animationIds[2][index] != 24) {
                        posY[2][index] += 4096;
                        if (--moveSteps[index] <= 0) {
                            status[2][index] = 3;
                        }
                        updateCatcher(index);
                    }
                    break;
                case 2:
                    if (animationIds[2][index] != 25) {
                        posY[2][index] -= 4096;
                        if (--moveSteps[index] <= 0) {
                            status[2][index] = 3;
                        }
                        // A catcher rising to row 0 stops there. During a lost-life phase it
                        // switches to animation 27 and status 6 instead.
                        if (posY[2][index] <= 0) {
                            posY[2][index] = 0;
                            status[2][index] = 3;
                            if (phase == 15) {
                                setAnimation(2, index, 27);
                                status[2][index] = 6;
                            }
                        }
                    }
                    break;
                case 3:
                    status[2][index] = 4;
                    setAnimation(2, index, 11);
                    break;
                case 7:
                    posY[2][index] += 4096;
                    if (posX[2][index] < 0) {
                        status[2][index] = 0;
                    }
                    break;
                default:
                    break;
            }
            if (!roundOver) {
                if (collidable[2][index] || guarding[index]) {
                    // Only one item is handled per catcher per tick. Removing or bouncing an item
                    // ends the scan.
                    scan: for (int item = 0; item < actorCount; item++) {
                        if (active[1][item] && collidable[1][item]
                                && (status[1][item] == 4 || lane[1][item] == lane[2][index])) {
                            int catcherRow = scaleY(posY[2][index]);
                            int itemRow = scaleY(posY[1][item]);
                            if (catcherRow + spriteHeight > itemRow && itemRow + spriteHeight > catcherRow
                                    && posX[2][index] + catcherWidth > posX[1][item]
                                    && posX[1][item] + itemWidth > posX[2][index]) {
                                int type = itemType[item];
                                int outcome = 0;
                                if (collidable[2][index]) {
                                    // Type 11 resolves to type 1 or type 2 depending on its
                                    // current frame.
                                    if (type == 11) {
                                        type = frameIds[1][item] == 27 ? 1 : 2;
                                    }
                                    // A reversed catcher swaps item types through reversedType,
                                    // for example 1 becomes 2 and 3 becomes 4, and the reversal is
                                    // used up. If the swap yields type 10 or 7, the catch is
                                    // cancelled and only a lane event is raised.
                                    if (reversed[index]) {
                                        type = reversedType[type];
                                        reversed[index] = false;
                                        if (type == 10 || type == 7) {
                                            if (difficulty < 5) {
                                                eventFlags |= 0x200;
                                                laneTimers[lane[2][index]] = 15;
                                            } else {
                                                eventFlags |= 0x100;
                                            }
                                            type = 0;
                                            setAnimation(2, index, 11);
                                        }
                                    }
                                    switch (type) {
                                        case 1:
                                            applyBonus(index);
                                            break;
                                        case 13:
                                            startEffect(spawnEffect(1, item), 3);
                                            // fall through
                                        case 2:
                                            applyPenalty(index);
                                            break;
                                        case 3:
                                            status[2][index] = 1;
                                            // A move count of 65536 keeps the catcher falling
                                            // until some other event stops it, unlike the 16-step
                                            // move of type 5.
                                            moveSteps[index] = 65536;
                                            setAnimation(2, index, 24);
                                            break;
                                        case 4:
                                            freezeActor(index);
                                            setAnimation(2, index, 25);
                                            break;
                                        case 5:
                                            status[2][index] = 1;
                                            moveSteps[index] = 16;
                                            setAnimation(2, index, 24);
                                            break;
                                        case 6:
                                            status[2][index] = 2;
                                            moveSteps[index] = 16;
                                            completed[index] = false;
                                            guarding[index] = false;
                                            setAnimation(2, index, 25);
                                            break;
                                        case 7:
                                            {
                                                // The first type-7 catch stuns the catcher for two
                                                // settle cycles. A catcher already marked completed
                                                // is instead removed and launched as an effect.
                                                if (!completed[index]) {
                                                    status[2][index] = 9;
                                                    collidable[2][index] = false;
                                                    stunned[index] = true;
                                                    effectCounter[index] = 2;
                                                    setAnimation(2, index, 12);
                                                    eventFlags |= 0x204;
                                                    laneTimers[lane[2][index]] = 3;
                                                    break;
                                                }
                                                status[2][index] = 0;
                                                completed[index] = true;
                                                guarding[index] = false;
                                                collidable[2][index] = false;
                                                active[2][index] = false;
                                                int effect = spawnEffect(2, index);
                                                effectVelX[effect] = 4096;
                                                effectVelY[effect] = -4096;
                                                effectGravity[effect] = -1024;
                                                effectType[effect] = 1;
                                                setAnimation(3, effect, 10);
                                                break;
                                            }
                                        case 9:
                                            startEffect(spawnEffect(1, item), 3);
                                            applyBonus(index);
                                            break;
                                        case 10:
                                            status[2][index] = 4;
                                            reversed[index] = true;
                                            effectCounter[index] = 2;
                                            setAnimation(2, index, 17);
                                            break;
                                        case 12:
                                            startEffect(spawnEffect(1, item), 0);
                                            applyBonus(index);
                                            break;
                                        case 14:
                                            startEffect(spawnEffect(1, item), 0);
                                            applyPenalty(index);
                                            break;
                                        case 15:
                                            status[2][index] = 3;
                                            // Below difficulty 5 this item only plays an effect.
                                            // From difficulty 5 upward it grants the reward.
                                            if (difficulty < 5) {
                                                startEffect(spawnEffect(1, item), 1);
                                                break;
                                            }
                                            grantReward();
                                            break;
                                        case 16:
                                            sendEffectToLane(spawnEffect(1, item), lane[2][index]);
                                            applyBonus(index);
                                            break;
                                        case 17:
                                            sendEffectToLane(spawnEffect(1, item), lane[2][index]);
                                            applyPenalty(index);
                                            break;
                                        case 18:
                                            status[2][index] = 3;
                                            startEffect(spawnEffect(1, item), 4);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // A catcher that cannot collide and is not guarding ignores
                                    // the item, which keeps falling.
                                    outcome = 2;
                                    if (guarding[index]) {
                                        // a guarding catcher knocks the item away
                                        outcome = 1;
                                        // Each knock-away uses up one guard charge. When the
                                        // charges run out, the catcher becomes collidable again.
                                        if (--effectCounter[index] <= 0) {
                                            effectCounter[index] = 0;
                                            collidable[2][index] = true;
                                            guarding[index] = false;
                                            setAnimation(2, index, 11);
                                        } else {
                                            setAnimation(2, index, 16);
                                        }
                                        int effect = spawnEffect(1, item);
                                        effectVelX[effect] = 2048 + random(2047);
                                        // The lowest bit of the random speed decides the
                                        // direction, so about half the bounces go left.
                                        if ((effectVelX[effect] & 1) == 0) {
                                            effectVelX[effect] = -effectVelX[effect];
                                        }
                                        effectVelY[effect] = -14336;
                                        effectType[effect] = 3;
                                        setAnimation(3, effect, animationIds[1][item]);
                                    }
                                }
                                switch (outcome) {
                                    case 0:
                                        screenY[1][item] = previousScreenY[item];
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
            screenY[2][index] = rowY(scaleY(posY[2][index]));
        }
        // Once the round has ended during this tick, the clear and settle checks are skipped.
        if (roundOver) {
            return;
        }
        boolean allCompleted = true;
        for (int index = 0; index < actorCount; index++) {
            if (!completed[index]) {
                allCompleted = false;
                break;
            }
        }
        if (allCompleted) {
            // every catcher is done: the level is cleared
            for (int index = 0; index < actorCount; index++) {
                setAnimation(2, index, 26);
                status[2][index] = 8;
                completed[index] = false;
            }
            roundOver = true;
            phase = 14;
            // highestLevel tracks the next unlocked level. It is capped so that finishing level 49
            // unlocks nothing further.
            if (highestLevel < level + 1 && level < 49) {
                highestLevel = level + 1;
            }
            phaseTimer = 60;
            flashScreen();
            timerMode = 3;
            return;
        }
        // After the round's time has elapsed and every actor has settled, phase 11 starts a new
        // round. Stun and reversal counters go down by one per such round.
        if (System.currentTimeMillis() >= roundStartTime + roundDuration) {
            boolean allSettled = true;
            for (int index = 0; index < actorCount; index++) {
                if (!settled[index]) {
                    allSettled = false;
                    break;
                }
            }
            if (allSettled) {
                phase = 11;
                for (int index = 0; index < actorCount; index++) {
                    if (stunned[index]) {
                        if (--effectCounter[index] <= 0) {
                            stunned[index] = false;
                            collidable[2][index] = true;
                            status[2][index] = 3;
                            setAnimation(2, index, 11);
                            updateCatcher(index);
                        }
                    } else if (reversed[index] && --effectCounter[index] <= 0) {
                        reversed[index] = false;
                        setAnimation(2, index, 11);
                        updateCatcher(index);
                    }
                }
            }
        }
    }
}
