import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static long[] longValues;
    private static int[] sharedInts;
    private static int[] spareInts;
    private static int[] extraInts;
    private static int[] auxInts;
    private static int[] bufferInts;
    private static int[] poolInts;
    private static int[] reserveInts;
    private static int[] storeInts;
    private static int[] intHolder = new int[1];
    private static int spareCount;
    private static int bannerColor;
    private static int bannerShadeColor;
    private static int primaryFixedFactor = 32768;
    private static int secondaryFixedFactor = 32768;
    private static int auxValue;
    private static String storedText;
    private static Image counterStripImage = null;
    private static int counterCellWidth;
    private static int counterCellHeight;
    private static Image auxImage = null;
    private static Image smallSpriteSheet = null;
    private static int smallSpriteWidth;
    private static int smallSpriteHeight;
    private static Image largeSpriteSheet = null;
    private static int largeSpriteWidth;
    private static int largeSpriteHeight;
    private static Image effectSheet = null;
    private static int effectWidth;
    private static int effectHeight;
    private static Image panelImage;
    private static Image cornerImage;
    private static int spareValue;
    private static int pickupCount;
    private static int score;
    private static int lives;
    private static boolean announcementsEnabled;
    private static int announcedFlags;
    private static int achievedFlags;
    private static boolean messageShowing;
    private static int hudBackgroundY;
    private static char[] charBuffer;
    private static int messageScroll;
    private static String messageTitle;
    private static String[] appPropertyKeys = {"MIDlet-Version", "VOLUME", "GET_MORE_GAMES_URL"};
    private static DataInputStream dataStream;
    private static short[] fontData;
    private static int[] textColors;

    // Entity tables, indexed by layer (0..2 board layers, 3 flyers) and then by slot
    private static int[][] entityState = new int[4][];
    private static int[][] entityDepth = new int[4][];
    private static int[][] entityX = new int[4][];
    private static int[][] entityY = new int[4][];
    private static int[][] entityTimer = new int[4][];
    private static int[][] entityFrame = new int[4][];
    private static int[][] entityColumn = new int[4][];
    private static boolean[][] entityOnBoard = new boolean[4][];
    private static int[][] entityFillLevel = new int[4][];
    private static boolean[][] entityVisible = new boolean[4][];
    private static boolean[][] entityHasEffect = new boolean[4][];

    private static int[] columnStepX;
    private static int[] columnPreviousState;
    private static int[] columnMoveTicks;
    private static boolean[] columnFlagged;
    private static int[] columnCountAtMove;
    private static boolean[] columnWasOnBoard;
    private static int[] columnEffectTicks;
    private static int energy;
    private static int barMode;
    private static int blinkTicks;
    private static int panelTop;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    private static int counterRight;
    private static int stripX;
    private static int stripY;
    private static boolean[] columnShowsStrip;
    private static int[] columnStripCells;
    private static int stripCells;
    private static int columnCount;
    private static int phase;
    private static int phaseTicks;
    private static int summaryStage;
    private static int summaryBonus;
    private static int tokenCount;
    private static int deliveredCount;
    private static int summaryScore;
    private static int eventFlags;
    private static int[] columnEvent;
    private static int moveTicks;
    private static int level;
    private static int frameCount;
    private static Graphics hudGraphics;
    private static Image backgroundImage;
    private static boolean livesDirty;
    private static boolean pickupsDirty;
    private static boolean scoreDirty;
    private static boolean tokensDirty;
    private static int[] levelLineLayout;
    private static int[] scoreLineLayout;
    private static int[] bonusLineLayout;
    private static boolean wideSummary;
    private static int summaryY;
    private static Image hudBackground;
    private static int spriteInset;
    private static int lowerTargetY;
    private static int hudTextY;
    private static int livesX;
    private static int pickupsX;
    private static int tokenY;
    private static int tokenTextWidth;
    private static int scoreWidth;
    private static int drawnScoreWidth;
    private static int stripOffsetX;
    private static int stripTopWhenFull;
    private static int bannerScale;
    private static int hudFieldWidth;

    // Flyer slots (20 of them), stored in layer 3 of the entity tables
    private static boolean[] flyerActive;
    private static int[] flightParams;
    private static int[] flyerKind;
    private static int[] flyerTicks;
    private static int[] flyerTarget;
    private static int[] flyerDx;
    private static int[] flyerDy;
    private static int[] flyerFixedX;
    private static int[] flyerFixedY;
    private static int[] flyerSwing;
    private static int[] flyerEffectTicks;
    private static int[] flyerSourceColumn;
    private static boolean bonusGranted;
    private static GameScreen instance;
    private static GameMidlet midlet;
    private static Display display;
    private static volatile Thread gameThread;
    private static volatile int state;
    private static int resumeState;
    private static boolean exiting;
    private static volatile boolean visibilityEventPending;
    private static Graphics textGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static boolean wasHidden;
    private static boolean shownAgain;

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
        int lineHeight = getGlyphHeight(0) + getLineSpacing(0);
        g.setColor(4473992);
        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
        if (layout.length == 1) {
            // With one line, the two corners sit half a line beyond each side of the text box,
            // centred on screen.
            g.drawImage(cornerImage, screenWidth - layout[0] - lineHeight >> 1, y, 20);
            g.drawImage(cornerImage, screenWidth + layout[0] - lineHeight >> 1, y, 20);
            fillBox(g, screenWidth - layout[0] >> 1, y, layout[0], lineHeight);
        } else {
            // With several lines, the corners are placed at the top and bottom rows on both sides,
            // and the side strips fill between them.
            g.drawImage(cornerImage, screenWidth - layout[0] - lineHeight >> 1, y, 20);
            g.drawImage(cornerImage, screenWidth - layout[0] - lineHeight >> 1, y + (layout.length - 1) * lineHeight, 20);
            g.drawImage(cornerImage, screenWidth + layout[0] - lineHeight >> 1, y, 20);
            g.drawImage(cornerImage, screenWidth + layout[0] - lineHeight >> 1, y + (layout.length - 1) * lineHeight, 20);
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
            // wordEnd is reset to 0, so the space search restarts from the start of the whole
            // text; this only lands on the right space because wordsPassed counts it the same
            // number of times.
            wordEnd = 0;
            for (; wordsPassed < layout[line]; wordsPassed++) {
                wordEnd = text.indexOf(32, wordEnd + 1);
            }
            String row = text.substring(lineStart, wordEnd);
            lineStart = wordEnd + 1;
            drawText(0, row, screenWidth - measureString(0, row) >> 1, y);
            y += lineHeight;
        }
        // The final row starts at the last break, which is the space itself, so it keeps a leading
        // space; with one line wordEnd is 0 and the whole text is drawn.
        String row = text.substring(wordEnd);
        drawText(0, row, screenWidth - measureString(0, row) >> 1, y);
        // Returns the y just below the box, so the caller can stack further boxes.
        return y + lineHeight;
    }

    // Shows a message for the lowest flag that was achieved but not yet announced
    private static void announceNewFlags()
    {
        // The XOR and AND leave the bits achieved but not yet announced; bits announced but never
        // achieved are dropped.
        int newFlags = (achievedFlags ^ announcedFlags) & achievedFlags;
        if (announcementsEnabled && newFlags != 0) {
            int bit = 1;
            for (int i = 0; i < 32; i++) {
                if ((bit & newFlags) != 0) {
                    // Only one flag is announced per call, and it is marked before the message
                    // shows so the next call moves on to the next bit.
                    announcedFlags |= bit;
                    setHighlight(0);
                    setHighlight(-1);
                    clearInput();
                    messageTitle = String.valueOf(getText(13));
                    messageScroll = 0;
                    // Each flag bit i has its own message text at index 40 + i.
                    showMessage(getText(i + 40), -2, 0);
                    messageShowing = true;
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
        for (int col = 0; col < columnCount; col++) {
            int count = columnCount;
            int target;
            // The previous on-board state is kept before a wrap can clear it.
            columnWasOnBoard[col] = entityOnBoard[1][col];
            if (direction < 0) {
                // A column leaving the left edge wraps to the last column; it is pushed to depth 2
                // and taken off the board while it crosses.
                if (entityColumn[1][col] == 0) {
                    target = count - 1;
                    entityDepth[1][col] = 2;
                    entityOnBoard[1][col] = false;
                } else {
                    target = entityColumn[1][col] - 1;
                    entityDepth[1][col] = 1;
                }
            } else if (entityColumn[1][col] == count - 1) {
                target = 0;
                entityDepth[1][col] = 2;
                entityOnBoard[1][col] = false;
            } else {
                target = entityColumn[1][col] + 1;
                entityDepth[1][col] = 1;
            }
            // The step spreads the move over four ticks; for a wrap this is a large jump across
            // the whole row. Integer division drops any remainder.
            columnStepX[col] = (columnX(target, count) - columnX(entityColumn[1][col], count)) / 4;
            entityColumn[1][col] = target;
            // The state before the move is kept so it can be restored when the 4-tick move ends;
            // state 4 marks the move.
            columnPreviousState[col] = entityState[1][col];
            columnCountAtMove[col] = count;
            entityState[1][col] = 4;
            columnMoveTicks[col] = 4;
        }
        moveTicks = 4;
    }

    private static void updateAllColumns()
    {
        for (int col = 0; col < columnCount; col++) {
            updateColumn(col);
        }
    }

    private static void drawGame(Graphics g)
    {
        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImage, 0, 0, 20);
        setClipAndSave(g, stripX, stripY, counterCellWidth * stripCells, counterCellHeight);
        g.drawImage(counterStripImage, stripX, stripY, 20);
        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
        // The bar fills in proportion to energy, with 163840 as full; for example, a 102-pixel bar
        // at energy 81920 fills 50 of its 100 inner pixels.
        int filled = (barWidth - 2) * energy / 163840;
        g.setColor(4255824);
        if (filled > 0) {
            g.fillRect(barX + 1, barY + 1, filled, barHeight - 2);
        }
        int alarmColor = 0;
        if (barMode == 2) {
            // Bit 4 of blinkTicks switches every four ticks between red and black.
            if ((blinkTicks & 4) != 0) {
                alarmColor = 11141120;
            }
            g.setColor(alarmColor);
            // The alarm overlay covers the whole bar whenever energy is below full.
            if (energy < 163840) {
                g.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);
            }
        }

        // Changed HUD counters are redrawn into the HUD buffer; the text helpers draw through textGraphics
        Graphics screenTextGraphics = textGraphics;
        if (livesDirty || pickupsDirty || scoreDirty || tokensDirty) {
            // The text helpers draw through the static textGraphics, so it is pointed at the HUD
            // buffer for this block and then put back.
            Graphics savedTextGraphics = textGraphics;
            textGraphics = hudGraphics;
            int fieldHeight = getGlyphHeight(0);
            if (livesDirty) {
                // Each counter field is cleared by redrawing the HUD background under a clip that
                // covers just that field.
                setClipAndSave(hudGraphics, livesX, hudTextY, hudFieldWidth, fieldHeight);
                hudGraphics.drawImage(hudBackground, 0, hudBackgroundY, 20);
                textColors[0] = 16777130;
                drawText(0, String.valueOf(lives), livesX, hudTextY);
                livesDirty = false;
            }
            if (pickupsDirty) {
                setClipAndSave(hudGraphics, pickupsX, hudTextY, hudFieldWidth, fieldHeight);
                hudGraphics.drawImage(hudBackground, 0, hudBackgroundY, 20);
                textColors[0] = 16777130;
                drawText(0, String.valueOf(pickupCount), pickupsX, hudTextY);
                pickupsDirty = false;
            }
            if (scoreDirty) {
                // The clip uses the width last drawn, so a score that got shorter still has its
                // old digits wiped.
                setClipAndSave(hudGraphics, screenWidth - drawnScoreWidth - 1, hudTextY, drawnScoreWidth, fieldHeight);
                hudGraphics.drawImage(hudBackground, 0, hudBackgroundY, 20);
                setClipAndSave(hudGraphics, 0, 0, screenWidth, screenHeight);
                textColors[0] = 11206485;
                drawText(0, String.valueOf(score), screenWidth - scoreWidth - 1, hudTextY);
                drawnScoreWidth = scoreWidth;
                scoreDirty = false;
            }
            if (tokensDirty) {
                setClipAndSave(hudGraphics, 0, 0, screenWidth, screenHeight);
                hudGraphics.setColor(11699038);
                hudGraphics.fillRect(counterRight - hudFieldWidth, panelTop, hudFieldWidth, screenHeight - panelTop - 2);
                textColors[0] = -1;
                drawText(0, String.valueOf(tokenCount), counterRight - tokenTextWidth - (fontData[0] & 0xff), tokenY);
                tokensDirty = false;
            }
            textGraphics = savedTextGraphics;
        }
        setClipAndSave(screenTextGraphics, 0, 0, screenWidth, screenHeight);

        // Drawing goes by depth first, so everything at depth 0 in every column is drawn before
        // anything at depth 1. This gives the overlap order while columns move and wrap.
        for (int depth = 0; depth < 3; depth++) {
            for (int col = 0; col < columnCount; col++) {
                if (entityDepth[2][col] == depth) {
                    if (entityVisible[2][col]) {
                        drawFrame(g, smallSpriteSheet, state == 8 ? animatedFrame(2, col) : entityFrame[2][col], entityX[2][col], entityY[2][col], smallSpriteWidth, smallSpriteHeight);
                    }
                    if (columnShowsStrip[col] && entityState[2][col] != 8) {
                        // At a fill level of 262144 the strip is pinned to a fixed top; otherwise
                        // it rides one large sprite height above the entity.
                        int top = entityFillLevel[2][col] == 262144 ? stripTopWhenFull : entityY[2][col] - largeSpriteHeight;
                        setClipAndSave(g, entityX[2][col] + stripOffsetX, top, columnStripCells[col] * counterCellWidth, min(counterCellHeight, largeSpriteHeight - spriteInset - 1));
                        g.drawImage(counterStripImage, entityX[2][col] + stripOffsetX, top, 20);
                        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
                    }
                }
                if (entityDepth[1][col] == depth && entityVisible[1][col]) {
                    if (entityState[1][col] == 1) {
                        // State 1 clips the sprite to an 18 by 17 window inside its cell; the clip
                        // is cleared again after drawing.
                        setClipAndSave(g, entityX[1][col] + 1, entityY[1][col] + 3, 18, 17);
                    }
                    if (entityHasEffect[1][col] && columnEffectTicks[col] > 0) {
                        // The effect frame alternates between 0 and 1 every four ticks; its drop
                        // doubles with the tick count until it reaches the sprite height.
                        int effectFrame = (columnEffectTicks[col]++ & 4) >> 2;
                        int drop = columnEffectTicks[col] < largeSpriteHeight / 2 ? columnEffectTicks[col] << 1 : largeSpriteHeight;
                        drawFrame(g, effectSheet, effectFrame, entityX[1][col] + largeSpriteWidth / 2, entityY[1][col] + drop, effectWidth, effectHeight);
                    }
                    // Frames from 24 on come from the large sprite sheet
                    int frame = state == 8 ? animatedFrame(1, col) : entityFrame[1][col];
                    if (frame < 24) {
                        drawFrame(g, smallSpriteSheet, frame, entityX[1][col], entityY[1][col], smallSpriteWidth, smallSpriteHeight);
                    } else {
                        drawFrame(g, largeSpriteSheet, frame - 24, entityX[1][col], entityY[1][col], largeSpriteWidth, largeSpriteHeight);
                    }
                    if (entityState[1][col] == 1) {
                        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
                    }
                }
                if (entityDepth[0][col] == depth) {
                    // Layer 0 always uses the large sheet, so its frames are expected to be 24 or
                    // more.
                    drawFrame(g, largeSpriteSheet, (state == 8 ? animatedFrame(0, col) : entityFrame[0][col]) - 24, entityX[0][col], entityY[0][col], largeSpriteWidth, largeSpriteHeight);
                }
            }
        }
        setClipAndSave(g, 0, 0, screenWidth, screenHeight);

        // Phase 12 shows its banner only while phaseTicks is positive; phase 15 picks its text by
        // whether lives has gone below zero.
        banner: {
            String bannerText;
            switch (phase) {
                case 12:
                    if (phaseTicks > 0) {
                        bannerText = new StringBuffer().append(String.valueOf(getText(7))).append(" ").append(level + 1).toString();
                        break;
                    }
                    break banner;
                case 14:
                    bannerText = String.valueOf(getText(8));
                    break;
                case 15:
                    bannerText = lives < 0 ? String.valueOf(getText(3)) : String.valueOf(getText(14));
                    break;
                default:
                    break banner;
            }
            // Grows over the first 20 ticks, holds, then shrinks again
            int fade = phaseTicks > 40 ? 60 - phaseTicks : phaseTicks > 20 ? 20 : phaseTicks;
            bannerColor = 16777215;
            bannerShadeColor = 48059;
            setScale(fade * 2304);
            // When the text is too wide at the new scale, the last scale that fitted is used
            // instead, so the banner stops growing rather than overflowing.
            if (measureText(bannerText) > screenWidth) {
                setScale(bannerScale);
            } else {
                bannerScale = fade * 2304;
            }
            drawBanner(g, bannerText, screenWidth / 2, screenHeight / 3, screenWidth);
        }
        drawFlyers(g);
        if (summaryStage > 0) {
            textColors[0] = -1;
            int lineHeight = getGlyphHeight(0) + getLineSpacing(0);
            int top = summaryY;
            int y = drawMessageBox(g,
                    new StringBuffer().append(String.valueOf(getText(7))).append(" ").append(level + 1).append(" ")
                    .append(String.valueOf(getText(29))).toString(), top, levelLineLayout);
            if (summaryStage > 1) {
                if (wideSummary) {
                    y += lineHeight;
                } else {
                    y++;
                }
                y = drawMessageBox(g,
                        new StringBuffer().append(String.valueOf(summaryScore)).append(" ").append(String.valueOf(getText(18)))
                        .toString(), y, scoreLineLayout);
            }
            if (summaryStage > 2) {
                y++;
                drawMessageBox(g,
                        new StringBuffer().append(String.valueOf(summaryBonus)).append(" ").append(String.valueOf(getText(39)))
                        .toString(), y, bonusLineLayout);
            }
        }
        frameCount++;
    }

    private static int spawnFlyer(int layer, int index)
    {
        int slot;
        // The loop tests flyerActive[slot] before slot < 20, so with all 20 slots active it reads
        // index 20.
        for (slot = 0; flyerActive[slot] && slot < 20; slot++) {}
        flyerActive[slot] = true;
        entityX[3][slot] = entityX[layer][index];
        entityY[3][slot] = entityY[layer][index];
        // Flyer positions are kept in 20.12 fixed point so small per-tick steps add up.
        flyerFixedX[slot] = entityX[3][slot] << 12;
        flyerFixedY[slot] = entityY[3][slot] << 12;
        entityDepth[3][slot] = 2;
        entityHasEffect[3][slot] = false;
        entityFrame[3][slot] = 53;
        flyerSourceColumn[slot] = index;
        return slot;
    }

    // Sends a flyer along one of the routes in flightParams, arriving after 16 ticks
    private static void launchFlyer(int slot, int route)
    {
        // The shift binds tighter than the cast target here: (destX - x) << 12 is divided over 16
        // ticks. Routes 0 to 4 keep their kind at route, the x at route + 10 and the animation at
        // route + 5.
        flyerDx[slot] = (flightParams[route + 10] - entityX[3][slot] << 12) / 16;
        // Routes 0 to 2 end just above the bottom of the panel; the others end at lowerTargetY.
        int targetY = route < 3 ? panelTop + panelImage.getHeight() - largeSpriteHeight : lowerTargetY;
        flyerDy[slot] = (targetY - entityY[3][slot] << 12) / 16;
        flyerKind[slot] = flightParams[route];
        flyerTicks[slot] = 16;
        startAnimation(3, slot, flightParams[route + 5]);
    }

    private static void launchDelivery(int slot, int column)
    {
        launchFlyer(slot, 2);
        flyerTarget[slot] = column;
        deliveredCount++;
        // The bonus fires at most once, on delivery 10, 20 or 30.
        if (!bonusGranted && deliveredCount % 10 == 0 && deliveredCount < 35) {
            eventFlags |= 0x200;
            columnEvent[column] = 18;
            bonusGranted = true;
        }
    }

    private static void updateFlyers()
    {
        for (int slot = 0; slot < 20; slot++) {
            if (flyerActive[slot]) {
                flyerFixedX[slot] += flyerDx[slot];
                flyerFixedY[slot] += flyerDy[slot];
                entityX[3][slot] = flyerFixedX[slot] >> 12;
                entityY[3][slot] = flyerFixedY[slot] >> 12;
                boolean finished = false;
                switch (flyerKind[slot]) {
                    case 1:
                        // Kind 1 sways: dx changes by flyerSwing each tick and the swing reverses
                        // once |dx| passes one pixel per tick (4096).
                        flyerDx[slot] += flyerSwing[slot];
                        if (flyerDx[slot] > 4096 || flyerDx[slot] < -4096) {
                            flyerSwing[slot] = -flyerSwing[slot];
                        }
                        finished = entityY[3][slot] < -20;
                        break;
                    case 2:
                        if (--flyerTicks[slot] <= 0) {
                            achievedFlags |= 0x2000;
                            // Pickups cap at 50; further ones set a separate achievement bit
                            // instead.
                            if (pickupCount < 50) {
                                pickupCount++;
                                pickupsDirty = true;
                            } else {
                                achievedFlags |= 0x40000;
                            }
                            finished = true;
                        }
                        break;
                    case 3:
                        finished = entityY[3][slot] < -20;
                        break;
                    case 4:
                        // Kind 4 finishes when its animation timer runs out, flagging the column
                        // it came from.
                        if (entityTimer[3][slot] < 0) {
                            columnFlagged[flyerSourceColumn[slot]] = true;
                            finished = true;
                        }
                        break;
                    case 6:
                        if (--flyerTicks[slot] <= 0) {
                            addEnergy(26624);
                            finished = true;
                        }
                        break;
                    case 7:
                        if (--flyerTicks[slot] <= 0) {
                            applyPowerUp();
                            finished = true;
                        }
                        break;
                    case 8:
                        if (--flyerTicks[slot] <= 0) {
                            if (tokenCount < 99) {
                                tokenCount++;
                                tokenTextWidth = measureString(0, String.valueOf(tokenCount));
                                tokensDirty = true;
                            }
                            finished = true;
                        }
                        break;
                    case 9:
                        if (--flyerTicks[slot] <= 0) {
                            if (lives < 99) {
                                lives++;
                                livesDirty = true;
                            }
                            finished = true;
                        }
                        break;
                    default:
                        break;
                }
                if (finished) {
                    flyerActive[slot] = false;
                }
            }
        }
    }

    private static void drawFlyers(Graphics g)
    {
        for (int slot = 0; slot < 20; slot++) {
            if (flyerActive[slot]) {
                int frame = state == 8 ? animatedFrame(3, slot) : entityFrame[3][slot];
                if (frame >= 24) {
                    drawFrame(g, largeSpriteSheet, frame - 24, entityX[3][slot], entityY[3][slot], largeSpriteWidth, largeSpriteHeight);
                } else {
                    drawFrame(g, smallSpriteSheet, frame, entityX[3][slot], entityY[3][slot], smallSpriteWidth, smallSpriteHeight);
                }
                if (entityHasEffect[3][slot]) {
                    drawFrame(g, effectSheet, (flyerEffectTicks[slot]++ & 4) >> 2, entityX[3][slot] + (largeSpriteWidth >> 1), entityY[3][slot] + largeSpriteHeight, effectWidth, effectHeight);
                }
            }
        }
    }

    private static int columnX(int column, int count)
    {
        // Columns are centred as a block of count sprite widths; for example, a 240-wide screen
        // with 5 columns of 40 starts column 0 at x 20.
        return (screenWidth - largeSpriteWidth * count) / 2 + largeSpriteWidth * column;
    }

    private static int scaleToSpriteSpan(int value)
    {
        // value is a 16.16 fraction of the sprite height with the inset removed; 65536 gives the
        // whole span.
        return value * (largeSpriteHeight - spriteInset) >> 16;
    }

    private static int groundY(int offset)
    {
        // The ground lies 28 pixels above the bottom of the screen, adjusted for sprite height and
        // inset; offset raises it.
        return screenHeight - 28 - largeSpriteHeight + spriteInset - offset;
    }

    public GameScreen(MIDlet mid, Display disp)
    {
        super(false);

        instance = this;

        midlet = (GameMidlet) mid;
        display = disp;
        state = 0;
        handleCommand(0);
    }

    public final synchronized void resume()
    {
        // States 0 and 3 are not saved, and everything else goes through state 1 and then back to
        // resumeState.
        if (state != 0 && state != 3) {
            resumeState = state;
            state = 1;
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
        wasHidden = true;
        // Only one visibility event is queued at a time, and none while exiting; the flag is
        // expected to be cleared where the event is handled.
        if (!exiting && !visibilityEventPending) {
            visibilityEventPending = true;
            handleCommand(4);
            return;
        }
    }

    public final void showNotify()
    {
        if (wasHidden) {
            shownAgain = true;
        }
        if (!exiting && !visibilityEventPending) {
            visibilityEventPending = true;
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

        stopSound(true);
    }
}
