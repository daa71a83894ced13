import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	// arrays
	private static long[]
		frameTimes;
	private static int[]
		rowLengths,
		columnOffsets,
		chanVolumeTable,
		chanPitchTable,
		chanEnvelopeTable,
		chanVibratoTable;
	private static boolean[]
		flagLoaded,
		itemLocked,
		activeFlags;
	private static int[]
		chanPosTable,
		hitPoints,
		rowWidths;
	private static int[]
		fontIds = new int[1];
	private static byte[]
		dataBlob;
	private static int[]
		valueTable;

	private static int lineHeight3, elapsedFrames;
	private static String statusText;

	// sprite sheet
	private static Image
		spriteSheet		= null;
	private static int
		cellWidth,
		cellHeight;
	
	private static Image
		backgroundImage				= null;

	// enemy
	private static Image
		enemySheet		= null;
	private static int
		enemyFrameWidth,
		enemyFrameHeight;


	
	// boss
	
	private static Image
		bossSheet								= null;
	private static int
		bossFrameWidth,
		bossFrameHeight;
	
	// banner
	private static Image
		bannerSheet		= null;
	private static int
		bannerHalfW,
		bannerH;

	// game images
	private static Image
		groundImage, centerIcon, barImageA, badgeIcon, cornerIcon, arrowImage, frameImage;

	// game variables
	private static int
		level,
		bestScore2,
		coins;
	private static boolean
		cheatArmed;

	private static int
		cameraX,			// horizontal camera position
		cameraY;			// vertical camera position
	private static boolean
		levelLoaded					= false;

	private static boolean
		dirtyFlag;
	
	// game variables
	private static int
		elapsedTicks;

	// active game variables
	private static boolean
		layoutDirty	= false;

	// overlay image
	private static Image
		pendingOverlay;

	
	private static int
		currentMusic	= -1;
	
	private static boolean
		showingScore = false;
	
	private static boolean
		dirtyFlag2 = false;

	private static int
		bannerHeight,
		backgroundColor;

	
	private static String[]
		manifestKeys = {"MIDlet-Version", "VOLUME", "GET_MORE_GAMES_URL"};

	private static boolean
		gameStarted = false;

	private static int
		volumeLevel;

	// font data
	private static Image[]
		fontSheets;
	private static String[]
		fontCharSets;
	private static int[][]
		glyphAdvances,
		glyphCodes;
	private static short[]
		fontSpacing,
		bossHealth;
	private static boolean[]
		fontNoFixedWidth,
		fontHasColor;
	private static int[][][]
		glyphColorRects;
	private static int[]
		colorBuffer,
		fontTracking;
	
	private static int
		lineHeight2,
		coinAreaWidth;

	// MIDlet
	private static MainMidlet
		midlet;
	private static Display
		display;

	
	
	// threading, timing
	private static volatile Thread
		gameThread;				// our game thread
	private static volatile int
		gameMode;				// the current screen mode
	private static int
		previousMode,			// previous screen mode
		statePending;			// the screen mode to change to (-1 if none)
	private static boolean
		exitPending;			// set when we're done and waiting for the thread to end so we can exit
	private static boolean
		hidden;	// set while a pause is being handled
	private static volatile boolean
		pauseWanted;				// a request to pause the thread
	private static int
		clockResolution;		// the resolution of the clock (how many msecs)
	private static long
		frameStart;				// the time we started our current cycle
	private static int
		drawStep;				// timing compensation carried over to the next frame
	private static long
		totalTimeMs,
		frameTimeMs;
	private static int
		screenWidth,
		screenHeight;
	private static Graphics
		gameGraphics;

	// screen variables
	private static Image
		activeOverlay;
	private static boolean
		menuOpen;
	
	private static boolean
		frameBusy;
	
	private static boolean
		introDone;
	
	// timing variables
	private static long
		lastPauseMs;
	private static int
		sleepScale;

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
			preparePause();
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
			renderFrame();

			if (gameStarted && levelLoaded) {
				if (currentMusic != -1) {
					// Showing and at once closing the overlay forces one repaint with it when
					// music was active; setOverlay does nothing while menuOpen is set or off the
					// game thread.
					setOverlay(5);
					setOverlay(-1);
				}
				restoreState(0);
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
		renderFrame();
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

					startTween(1, 0, 10, -1, -1, 1, false);
					setSprite(loadImage("/l", -1, 0, 0), -1);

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
							streamData = loadResourceBytes("/FNT.bin", fontIndex + 1);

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
										int
											temp = stream.readInt();
										colorRects[glyph][tagIndex] = temp;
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

					valueTable = (int[]) loadArray1D(openResourceStream("/v.bin", 0), 4, 2);
					dataBlob = readDataChunk("/v.bin", 1);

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
						storeSettings();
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
			renderFrame();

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
					setSprite(loadImage("/a", -1, 0, 0), -1);
					// Vertically centres the banner: half of what remains of the screen below
					// bannerHeight.
					elapsedTicks = screenHeight - bannerHeight >> 1;
					startTween(1, 0, 2, 3000, 0, 0, false);
					resetKeyState();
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
			renderFrame();
		}
	}
}
