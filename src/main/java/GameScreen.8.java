import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static long[] tweenTimes;
	private static int[] tweenFrom;
	private static int[] tweenTo;
	private static int[] tweenValues;
	private static boolean[] tweenDone;
	private static boolean[] tweenRestart;
	private static int titleAscent;
	private static int titleDescent;
	private static int counter;
	private static int limit = 32768;
	private static String propertyValue;
	private static Image selectionCap;
	private static int maxOptionValue;
	private static int originX;
	private static int originY;
	private static boolean animatedBackground = false;
	private static int logoY;
	private static boolean backgroundPending = false;
	private static int itemX;
	private static int penY;
	private static int itemScroll;
	private static Image arrowImage;
	private static int[] textLayout;
	private static int[] secondTextLayout;
	private static char[] secondText;
	private static Image valueArrow;
	private static char[] leftSoftKey = null;
	private static char[] rightSoftKey = null;
	private static int panelColor;
	private static boolean drawPanel;
	private static String title;
	private static boolean fullScreenText = false;
	private static boolean plainText = false;
	private static int itemHeight;
	private static int lineHeight;
	private static int titleHeight;
	private static int menuPanelHeight;
	private static int dialogPanelHeight;
	private static int itemWidth;
	private static int titleGap;
	private static boolean repaintAll = false;
	private static int lastItemScroll = -1;
	private static Image logo;
	private static int logoWidth;
	private static int logoHeight;
	private static int splashColor;
	private static String[] appPropertyKeys = {"MIDlet-Version", "VOLUME", "GET_MORE_GAMES_URL"};
	private static int[] textLineStarts;
	private static int screenType = -1;
	private static char[] dialogText;
	private static char[][] menuItems;
	private static boolean[] itemHidden;
	private static byte[] itemTypes;
	private static short[] itemValues;
	private static int selectedItem;
	private static int itemCount;
	private static int visibleItems;
	private static int firstVisible;
	private static int menuStyle;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int[] textState;
	private static int valueWidth;
	private static GameScreen instance;
	private static volatile int appState;
	private static int gameState;
	private static int frameTicks;
	private static volatile boolean frameDone;
	private static volatile boolean painting;
	private static Graphics graphics;
	private static int screenWidth;
	private static int screenHeight;
	private static Graphics bufferGraphics;
	private static Image overlayImage;
	private static volatile int rawKey;
	private static volatile int keyAction;
	private static volatile int lastKey;
	private static volatile int lastAction;
	private static volatile boolean keyDown;

	/**
	 * Paints one frame into the buffer and flushes it. The painting flag makes a re-entrant call
	 * return at once instead of drawing over a frame already in progress.
	 */
	private static void paintFrame() {
		if (painting) {
			return;
		}
		frameDone = false;
		Graphics target = bufferGraphics;
		if (!frameDone) {
			painting = true;
			graphics = target;
			// The caller's clip is saved here so it can be restored later; the whole frame is then
			// drawn with the clip opened to the full screen.
			clipX = target.getClipX();
			clipY = target.getClipY();
			clipWidth = target.getClipWidth();
			clipHeight = target.getClipHeight();
			setClipArea(target, 0, 0, screenWidth, screenHeight);
			frameTicks = 0;
			if (overlayImage != null) {
				// When an overlay image is set, it replaces all other drawing. It is centred
				// horizontally and placed three quarters of the way down the free vertical space.
				graphics.drawImage(overlayImage, screenWidth - overlayImage.getWidth() >> 1,
					(screenHeight - overlayImage.getHeight()) * 3 >> 2, 20);
			} else {
				Graphics g = graphics;
				switch (appState) {
					case 0:
						// loading screen with progress bar
						if (screenWidth != 0 && tweenValues != null) {
							g.setColor(-1);
							g.fillRect(0, 0, screenWidth, screenHeight);
							int progress;
							// A negative progress value hides the bar and the logo, which leaves
							// only the white fill.
							if ((progress = tweenValues[1]) >= 0) {
								int barWidth = screenWidth >> 1;
								int barHeight = screenHeight >> 4;
								int barX = screenWidth >> 2;
								int logoTop;
								// Moves the logo up until the logo, the bar and a 4-pixel margin
								// fit on the screen. For example, with a 160 px screen, a 120 px
								// logo and a 10 px bar, the logo starts at 20 and stops at 26.
								for (logoTop = screenHeight - logoHeight >> 1; logoTop + logoHeight + barHeight + 4 > screenHeight; logoTop--) {}
								// The bar is centred in the space between the bottom of the logo
								// and the bottom of the screen.
								int barY = logoTop + logoHeight + (screenHeight - logoTop - logoHeight - barHeight >> 1);
								if (logo != null) {
									g.drawImage(logo, screenWidth - logoWidth >> 1, logoTop, 20);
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
						switch (gameState) {
							case 2:
							case 7:
								if (animatedBackground) {
									render(graphics);
								} else if (logo != null) {
									graphics.drawImage(logo, screenWidth - logoWidth >> 1, logoY, 20);
								}
								setNextState(gameState, true);
								break;

							// State 8 draws the background and then asks for state 7, but
							// gameState is put back to 8 afterwards so that this branch keeps
							// running on later frames.
							case 8:
								render(graphics);
								setNextState(7, true);
								gameState = 8;
								break;

							default:
								setNextState(gameState, true);
								break;
						}
						break;

					case 5:
						g.setColor(splashColor);
						g.fillRect(0, 0, screenWidth, screenHeight);
						if (logo != null) {
							g.drawImage(logo, screenWidth - logoWidth >> 1, logoY, 20);
						}
						break;

					case 8:
						render(graphics);
						break;

					default:
						break;
				}
				// This is tested after the switch instead of as one of its cases, so the menu and
				// text screens are drawn only in app state 2.
				if (appState == 2) {
					switch (screenType) {
						case 0:
							// menu screen
							if (menuItems != null) {
								Graphics menuGraphics = graphics;
								setClipArea(menuGraphics, 0, 0, screenWidth, screenHeight);
								if (repaintAll) {
									if (!animatedBackground && logo != null) {
										menuGraphics.drawImage(logo, screenWidth - logoWidth >> 1, logoY, 20);
									} else if (animatedBackground && backgroundPending) {
										backgroundPending = false;
										render(menuGraphics);
									}
								}
								if (title.length() > 0) {
									initColors();
								}
								switch (menuStyle) {
									case 0:
										penY = screenHeight - menuPanelHeight - 3;
										// On a partial repaint only the title strip inside the
										// panel is opened for drawing, which leaves the background
										// and the other items untouched.
										if (!repaintAll) {
											setClipArea(menuGraphics, 3, penY + 1, screenWidth - 6, titleHeight + 2);
										}
										if (drawPanel) {
											menuGraphics.setColor(panelColor);
											menuGraphics.fillRect(2, penY, screenWidth - 4, menuPanelHeight);
											menuGraphics.setColor(-1);
											menuGraphics.drawRect(2, penY, screenWidth - 5, menuPanelHeight);
										}
										penY += 2;
										if (title.length() > 0) {
											drawText(menuGraphics, title, screenWidth >> 1, penY + titleAscent, screenWidth - 6);
										}
										penY += titleHeight + titleGap;
										for (int item = firstVisible; item < firstVisible + visibleItems; item++) {
											// only the selected item is redrawn unless the whole screen is
											if (!itemHidden[item] && (repaintAll || !repaintAll && item == selectedItem)) {
												switch (itemTypes[item]) {
													case 3:
														{
															// numeric option with arrows on both sides
															int textWidth = measureString(0, String.valueOf(itemValues[item]));
															textState[0] = -1;
															drawString(0, String.valueOf(itemValues[item]), screenWidth - textWidth >> 1, penY);
															if (valueArrow != null) {
																int arrowWidth = valueArrow.getWidth();
																int arrowHeight = valueArrow.getHeight();
																int rowHeight = getCharSpacing(0);
																int arrowY = penY + (rowHeight - arrowHeight >> 1);
																// The left arrow is shown only when the value can
																// still go down (above 1). The right arrow is shown
																// while the value is at most maxOptionValue. Each
																// arrow is clipped to half of the image width.
																if (itemValues[item] > 1) {
																	setClipArea(menuGraphics, (screenWidth - valueWidth >> 1) - arrowWidth, arrowY, arrowWidth >> 1,
																		arrowHeight);
																	menuGraphics.drawImage(valueArrow, (screenWidth - valueWidth >> 1) - arrowWidth, arrowY, 20);
																}
																if (itemValues[item] <= maxOptionValue) {
																	setClipArea(menuGraphics, screenWidth + valueWidth + arrowWidth >> 1, arrowY, arrowWidth >> 1,
																		arrowHeight);
																	menuGraphics.drawImage(valueArrow, screenWidth + valueWidth >> 1, arrowY, 20);
																}
															}
															break;
														}
													default:
														{
															char[] label = menuItems[item];
															int textWidth = measureText(0, label, 0, label.length);
															if (item == selectedItem) {
																// labels wider than the item scroll back and forth
																if (textWidth > itemWidth) {
																	// A label wider than its slot scrolls with tween 3.
																	// When the tween finishes or is flagged to restart,
																	// it starts again from -30 to 30 px past the
																	// overflow, and the result is limited to the range 0
																	// to (textWidth - itemWidth). That limit makes the
																	// label pause at each end.
																	if (!tweenDone[3] && !tweenRestart[3]) {
																		if ((itemScroll = stepTween(3)) < 0) {
																			itemScroll = 0;
																		}
																		if (itemScroll > textWidth - itemWidth) {
																			itemScroll = textWidth - itemWidth;
																		}
																	} else {
																		// The duration grows with the width of the label
																		// (textWidth * 10), so every label scrolls at about
																		// the same speed.
																		startTween(3, -30, textWidth - itemWidth + 30, textWidth * 10, -1, -1, true);
																		itemScroll = 0;
																	}
																} else {
																	itemScroll = 0;
																}
																if (repaintAll || itemScroll != lastItemScroll) {
																	menuGraphics.setColor(4473992);
																	setClipArea(menuGraphics, 0, 0, screenWidth, screenHeight);
																	// The highlight is made of two end-cap images and a
																	// filled box of itemWidth. The whole screen is
																	// unclipped first so that the caps outside the text
																	// slot get drawn.
																	menuGraphics.drawImage(selectionCap, screenWidth - itemWidth - lineHeight >> 1, penY, 20);
																	menuGraphics.drawImage(selectionCap, screenWidth + itemWidth - lineHeight >> 1, penY, 20);
																	fillBox(menuGraphics, screenWidth - itemWidth >> 1, penY, itemWidth, itemHeight);
																}
															} else {
																itemScroll = 0;
															}
															// If nothing was forced and the scroll offset has
															// not changed, the label is skipped. This keeps
															// redrawing to a minimum on idle frames.
															if (!repaintAll && itemScroll == lastItemScroll) {
																break;
															}
															int visibleWidth = min(textWidth, itemWidth);
															itemX = screenWidth - visibleWidth >> 1;
															setClipArea(menuGraphics, itemX, penY, visibleWidth + 1, lineHeight + 1);
															// The label is clipped to its slot and shifted left
															// by the scroll offset. Text is shadowed except for
															// unselected labels on a black panel.
															drawShadowText(label, itemX - itemScroll, penY, !drawPanel || panelColor != -16777216 || item == selectedItem);
															// lastItemScroll is shared by all items. On a
															// partial repaint only the selected item reaches
															// this line, so it follows that item's offset.
															lastItemScroll = itemScroll;
															break;
														}
												}
											}
											penY += itemHeight;
										}
										// The scroll indicators and the soft keys lie outside the
										// clipped title strip, so they are drawn only on a full
										// repaint. That same repaint clears repaintAll.
										if (repaintAll) {
											repaintAll = false;
											setClipArea(menuGraphics, 0, 0, screenWidth, screenHeight);
											if (visibleItems < itemCount) {
												// Both arrows are drawn side by side, offset by a
												// quarter of the arrow width, when items are hidden
												// both above and below the visible range.
												if (firstVisible > 0 && firstVisible + visibleItems < itemCount) {
													drawIcon(menuGraphics, 1, (screenWidth >> 1) + (arrowImage == null ? 0 : arrowImage.getWidth() >> 2), penY);
													drawIcon(menuGraphics, 2, (screenWidth >> 1) - (arrowImage == null ? 0 : arrowImage.getWidth() >> 2), penY);
												} else if (firstVisible > 0) {
													drawIcon(menuGraphics, 1, screenWidth >> 1, penY);
												} else if (firstVisible + visibleItems < itemCount) {
													drawIcon(menuGraphics, 2, screenWidth >> 1, penY);
												}
												penY += arrowImage == null ? 0 : arrowImage.getHeight();
											}
											drawShadowText(leftSoftKey, 4, screenHeight - lineHeight - 3, !drawPanel || panelColor != -16777216);
											if (rightSoftKey != null) {
												drawShadowText(rightSoftKey, screenWidth - measureText(0, rightSoftKey, 0, rightSoftKey.length) - 5, screenHeight - lineHeight - 3,
													!drawPanel || panelColor != -16777216);
											}
										}
										break;

									case 3:
										penY = screenHeight - dialogPanelHeight - 3;
										if (!repaintAll) {
											setClipArea(menuGraphics, 3, penY + 1, screenWidth - 6, titleHeight + 2);
										}
										menuGraphics.setColor(panelColor);
										menuGraphics.fillRect(2, penY, screenWidth - 4, dialogPanelHeight);
										menuGraphics.setColor(-1);
										menuGraphics.drawRect(2, penY, screenWidth - 5, dialogPanelHeight);
										penY += 2;
										if (title.length() > 0) {
											drawText(menuGraphics, title, screenWidth >> 1, penY + titleAscent, screenWidth - 6);
										}
										if (repaintAll) {
											repaintAll = false;
											penY += titleHeight + (lineHeight >> 1);
											textState[0] = -1;
											drawWrappedText(screenWidth >> 1, penY, 16711935, 9, dialogText, textLayout, textLineStarts);
											drawShadowText(getText(38), 4, screenHeight - lineHeight - 3, true);
											char[] label = getText(36);
											drawShadowText(label, screenWidth - measureText(0, label, 0, label.length) - 5, screenHeight - lineHeight - 3, true);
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
								Graphics textGraphics = graphics;
								// The clip is opened well past the screen edges so that no text or
								// image on the text screen gets cut off.
								setClipArea(textGraphics, -100, -100, 1000, 1000);
								if (repaintAll) {
									if (!animatedBackground && logo != null) {
										textGraphics.drawImage(logo, screenWidth - logoWidth >> 1, logoY, 20);
									}
									if (animatedBackground && backgroundPending) {
										backgroundPending = false;
										render(textGraphics);
									}
								}
								char[] softKey;
								int keyX;
								int keyY;
								boolean shadowed;
								if (plainText) {
									// In plain mode the text is centred vertically unless it fills
									// the screen. Only a full-screen plain text shows a left soft
									// key.
									drawDialog(textGraphics, dialogText, textLayout, fullScreenText ? 0 : screenHeight - textLayout[8] >> 1);
									if (!fullScreenText) {
										break;
									}
									softKey = leftSoftKey;
									keyX = 4;
									keyY = screenHeight - lineHeight - 3;
									shadowed = true;
								} else {
									if (title.length() > 0) {
										initColors();
									}
									// The line and title heights are worked out again on each
									// frame, because the dialog panel height below depends on
									// them.
									lineHeight = getCharSpacing(0) + getGlyphHeight(0);
									titleHeight = titleAscent + titleDescent;
									if (!fullScreenText) {
										dialogPanelHeight = titleHeight + textLayout[8] + (arrowImage == null ? 0 : arrowImage.getHeight()) + lineHeight + 3;
										// The gap under the title is at most one line. It shrinks
										// so that the panel stays within about two thirds of the
										// screen height.
										titleGap = min(lineHeight, (screenHeight << 1) / 3 - dialogPanelHeight - 3);
										dialogPanelHeight += titleGap;
										penY = screenHeight - dialogPanelHeight - 3;
										if (!repaintAll) {
											setClipArea(textGraphics, 3, penY + 1, screenWidth - 6, titleHeight + 2);
										}
										textGraphics.setColor(panelColor);
										textGraphics.fillRect(2, penY, screenWidth - 4, dialogPanelHeight);
										textGraphics.setColor(-1);
										textGraphics.drawRect(2, penY, screenWidth - 5, dialogPanelHeight);
										penY += 2;
										if (title.length() > 0) {
											drawText(textGraphics, title, screenWidth >> 1, penY + titleAscent, screenWidth - 6);
										}
										if (repaintAll) {
											penY += titleHeight + titleGap;
											textState[0] = -1;
											drawWrappedText(screenWidth >> 1, penY, 16711935, 9, dialogText, textLayout, textLineStarts);
										}
									} else if (logo != null) {
										penY = 1;
										if (!repaintAll) {
											setClipArea(textGraphics, 3, penY, screenWidth - 6, titleHeight);
											textGraphics.drawImage(logo, screenWidth - logoWidth >> 1, logoY, 20);
										}
										if (title.length() > 0) {
											drawText(textGraphics, title, screenWidth >> 1, 1 + titleAscent, screenWidth - 6);
										}
										if (repaintAll) {
											// The free vertical space is split into three equal
											// gaps: title to first text, first text to second
											// text, and the bottom. The -5 leaves a margin.
											int gap = (screenHeight - getCharSpacing(0) - getGlyphHeight(0) - titleHeight - textLayout[8] - secondTextLayout[8]
												- (arrowImage == null ? 0 : arrowImage.getHeight()) - 5) / 3;
											penY += titleHeight + gap;
											drawDialog(textGraphics, dialogText, textLayout, penY);
											drawDialog(textGraphics, secondText, secondTextLayout, penY + textLayout[8] + (arrowImage == null ? 0 : arrowImage.getHeight()) + gap);
										}
									}
									if (!repaintAll) {
										break;
									}
									repaintAll = false;
									penY += textLayout[8];
									// Layout slots 3 and 4 are compared with slot 0 to decide
									// which scroll arrows to draw. This follows the same rule as
									// the menu indicators.
									if (textLayout[3] > 0 && textLayout[4] < textLayout[0]) {
										drawIcon(textGraphics, 1, (screenWidth >> 1) + (arrowImage == null ? 0 : arrowImage.getWidth() >> 2), penY);
										drawIcon(textGraphics, 2, (screenWidth >> 1) - (arrowImage == null ? 0 : arrowImage.getWidth() >> 2), penY);
									} else if (textLayout[3] > 0) {
										drawIcon(textGraphics, 1, screenWidth >> 1, penY);
									} else if (textLayout[4] < textLayout[0]) {
										drawIcon(textGraphics, 2, screenWidth >> 1, penY);
									}
									drawShadowText(leftSoftKey, 4, screenHeight - lineHeight - 3, fullScreenText || panelColor != -16777216);
									if (rightSoftKey == null) {
										break;
									}
									softKey = rightSoftKey;
									keyX = screenWidth - measureText(0, rightSoftKey, 0, rightSoftKey.length) - 5;
									keyY = screenHeight - lineHeight - 3;
									shadowed = fullScreenText || panelColor != -16777216;
								}
								drawShadowText(softKey, keyX, keyY, shadowed);
								break;
							}
						default:
							break;
					}
				}
			}
			graphics = null;
			painting = false;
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
		lastKey = key;
		rawKey = key;
		switch (key) {
			case -7:
				keyAction = 11;
				break;

			case -6:
				keyAction = 10;
				break;

			case 35:
				keyAction = 13;
				break;

			case 42:
				keyAction = 12;
				break;

			case 49:
				keyAction = 5;
				break;

			case 50:
				keyAction = 1;
				break;

			case 51:
				keyAction = 6;
				break;

			case 52:
				keyAction = 4;
				break;

			case 53:
				keyAction = 9;
				break;

			case 54:
				keyAction = 2;
				break;

			case 55:
				keyAction = 7;
				break;

			case 56:
				keyAction = 3;
				break;

			case 57:
				keyAction = 8;
				break;

			default:
				try {
					switch (instance.getGameAction(key)) {
						case 1:
							keyAction = 1;
							break;

						case 2:
							keyAction = 4;
							break;

						case 5:
							keyAction = 2;
							break;

						case 6:
							keyAction = 3;
							break;

						case 8:
							keyAction = 9;
							break;

						default:
							keyAction = 17;
							break;
					}
				} catch (Exception exception) {
				}
				break;
		}
		lastAction = keyAction;
	}

	public final void keyReleased(int key) {
		// On release only the current action and the raw key are cleared. lastKey and lastAction
		// stay set until resetKeys runs.
		keyAction = 0;
		rawKey = -99999;
	}

	private static void resetKeys() {
		lastAction = 0;
		keyAction = 0;
		// -99999 marks "no key", because real key codes can be negative.
		lastKey = -99999;
		rawKey = -99999;
		keyDown = false;
	}
}
