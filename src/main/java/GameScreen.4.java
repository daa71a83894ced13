import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable
{
   private static long[] frameTimes;

   private static int[] columnOffsets;

   private static int[] chanVolumeTable;

   private static int[] chanPitchTable;

   private static int[] chanEnvelopeTable;

   private static int[] chanVibratoTable;

   private static boolean[] activeFlags;

	private static int[] chanPosTable;
	
	private static int lineHeight3;

	private static int scaleX = 0x8000;
	
	private static String statusText;
	
	private static boolean openingUrl = false;
	
   private static Image spriteSheet = null;
   private static int enemyFrameHeight;
   private static int bannerH;

	private static long frameStartTime;
	
	// manifest keys
	private static String[] manifestKeys =
	{
	    "MIDlet-Version", "VOLUME", "GET_MORE_GAMES_URL"
	};
	
    private static char[][] textTable;

    private static StringBuffer textBuffer = new StringBuffer();

    private static int clipX, clipY;
    private static int clipWidth, clipHeight;

    // PRNG array
    private static Random[] randoms =
    {
        new Random()
    };

    private static int layoutBase = 3 * ((GameScreen)null).layoutMetrics[1];

    private static int layoutStep = ((GameScreen)null).layoutMetrics[1];

    private static char[] hyphen =
    {
        '-'
    };
    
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
	
	private static int[] layoutWindow =
	{
	    0, 0
	};

	private static int[][] chanVolume = new int[4][];

	private static int[][] chanPitchOffset = new int[4][];

	private static int[][] chanEnvelope = new int[4][];

	private static int[][] chanVibrato = new int[4][];

	private static int[][] chanPos = new int[4][];

	private static int[][] chanSeq = new int[4][];

	private static int[][] chanTimer = new int[4][];

	private static int[][] chanDelay = new int[4][];

    private static int[][] chanNote = new int[4][];

	private static boolean[][] chanFlag = new boolean[4][];
	
	private static int[] cellCounts;
	
	private static MainMidlet midlet;  

	private static Graphics activeGraphics;   
	   
	private static int screenWidth;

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
        long r = (long)(randoms[0].nextInt() & 0xFFFFFFFFL);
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
            int start0 = 0;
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
            int baseX = 0;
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
                if ((note = sequenceData[chanSeq[ch][ii]][chanPos[ch][ii]++]) < 0)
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
                            chanSeq[ch][ii] = sequenceData[chanSeq[ch][ii]][chanPos[ch][ii]++];
                            if (chanSeq[ch][ii] < 0)
                                chanSeq[ch][ii] = 28 + nextRandom(8);
                            chanPos[ch][ii] = 0;
                            break;
                        case -2:
                            chanDelay[ch][ii] = sequenceData[chanSeq[ch][ii]][chanPos[ch][ii]++];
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
}
