/*
 * Renders text from bitmap glyph sheets in two fonts and wraps text into lines. The static block
 * derives per-font row heights from glyphMetrics. buildGlyphTable must run before any measuring,
 * drawing or wrapping, since those read glyphTable for each glyph's sheet position and size.
 * charIndex turns a character into a glyph code and, for accented letters, stores which accent
 * offset row applies in shared state that drawString reads straight after. wrapText fills
 * wrapLines and lineCount, and tintImage builds a recoloured second sheet that drawString can
 * select through its align argument.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphFont{
    private static byte[][][] glyphMetrics;
    /**
     * Per font, an {x, y} shift added to the pen before an accent glyph is drawn over its base
     * letter; the row is chosen by accentRow.
     */
    private static short[][][] accentOffsets;
    /**
     * Per font and sheet row, cumulative x positions of glyph edges: entries k and k+1 bound the
     * k-th glyph of that row, so a row with n entries holds n-1 glyphs.
     */
    private static short[][][] glyphAdvances;
    /**
     * Filled by buildGlyphTable: per font and glyph index, {sheet x, width, sheet y of its row,
     * row height, vertical offset within the cell}.
     */
    private static short[][][] glyphTable;
    /**
     * Tint colours; tintImage reads only entry 1.
     */
    private static int[] palette;
    /**
     * Height of sheet row 0 per font, used by drawString for bottom and vertical-centre alignment.
     */
    private static byte[] firstRowHeights;
    /**
     * Glyph height of sheet row 0 per font; every glyph's vertical offset is measured against it.
     */
    private static byte[] cellHeights;
    /**
     * Tallest row height per font, e.g. font 0 with rows 10, 15, 15 and 13 gets 15.
     */
    static byte[] maxRowHeights;
    static Image[][] images;
    /**
     * Written by charIndex as a side effect for accented characters; drawString reads it on the
     * accent pass, so no other charIndex call may come between the two.
     */
    private static int accentRow;
    /**
     * Output of wrapText, one line per slot; 26 slots bound how many lines one call can produce.
     */
    static String[] wrapLines;
    static byte lineCount;
    /**
     * Total characters placed into wrapLines by the last wrapText call.
     */
    private static short wrappedChars;

    static{
        // Per font, each entry is one glyph-sheet row as {row height, glyph height}; the first
        // entry also sets the font's first-row height and cell height.
        glyphMetrics = new byte[][][]{new byte[][]{new byte[]{10, 10}, new byte[]{15, 12}, new byte[]{15, 12}, new byte[]{13, 12}}, new byte[][]{new byte[]{12, 12}, new byte[]{12, 12}, new byte[]{15, 12}, new byte[]{15, 12}, new byte[]{15, 12}, new byte[]{19, 15}, new byte[]{15, 15}, new byte[]{14, 13}}};
        accentOffsets = new short[][][]{new short[][]{new short[]{1, -3}, new short[]{1, -3}, new short[]{-1, -3}, new short[]{1, -3}, new short[]{1, -3}, new short[]{1, -1}, new short[]{1, -1}, new short[]{-1, -1}, new short[]{1, -1}, new short[]{1, -1}, new short[]{0, -3}, new short[]{-1, -1}, new short[]{0, -3}, new short[]{-1, -1}, new short[]{0, -3}, new short[]{-1, -1}, new short[]{0, -3}, new short[]{-1, -1}, new short[]{0, -3}, new short[]{-1, -1}, new short[]{0, -3}, new short[]{-1, -1}}, new short[][]{new short[]{1, -4}, new short[]{0, -4}, new short[]{-3, -4}, new short[]{1, -4}, new short[]{0, -4}, new short[]{0, -1}, new short[]{0, -1}, new short[]{-3, -1}, new short[]{0, -1}, new short[]{0, -1}}};
        glyphAdvances = new short[][][]{new short[][]{new short[]{0, 6, 12, 18, 24, 30, 36, 42, 48, 50, 56, 62, 68, 76, 83, 89, 95, 102, 108, 114, 120, 126, 132, 142, 148, 154, 160}, new short[]{0, 6, 12, 18, 24, 30, 35, 41, 47, 49, 52, 58, 60, 70, 76, 82, 88, 94, 99, 105, 110, 116, 122, 130, 136, 142, 148, 154, 158}, new short[]{0, 6, 12, 18, 24, 30, 36, 42, 48, 55, 61, 67, 73, 79, 81, 85, 88, 91, 93, 96, 101, 103, 106, 112, 116, 118, 124, 128, 130, 136, 139, 142, 148}, new short[]{0, 7, 11, 13, 16, 20, 26, 33, 40, 46, 52, 60, 68, 74, 78, 97}}, new short[][]{new short[]{0, 13, 24, 34, 45, 55, 65, 76, 86, 89, 97, 107, 115}, new short[]{0, 13, 23, 35, 46, 59, 70, 81, 90, 100, 113}, new short[]{0, 18, 29, 40, 50, 59, 68, 76, 85, 93, 100, 109, 117}, new short[]{0, 3, 8, 17, 20, 33, 41, 50, 59, 68, 75, 84, 90, 98, 109, 124}, new short[]{0, 9, 17, 25, 37, 40, 50, 60, 72, 83, 94, 105, 116}, new short[]{0, 11, 21, 29, 39, 47, 58, 61, 65, 70, 75, 78, 81, 88, 91, 94, 104, 113, 116}, new short[]{0, 10, 19, 22, 31, 41, 51, 61, 71, 81, 91, 101, 111, 121}, new short[]{0, 12, 23, 34, 44, 58, 69, 69, 78}}};
        palette = new int[]{0xFFFFFF, 0xFF0000, 0xFF00, 0xFF, 0xFFFF00, 0x010101};
        GlyphFont.firstRowHeights = new byte[2];
        GlyphFont.cellHeights = new byte[2];
        GlyphFont.maxRowHeights = new byte[2];
        int fontIdx = 0;
        while(fontIdx < 2){
            // Row 0 gives the reference heights: font 0 gets first-row height 10 and cell height
            // 10, font 1 gets 12 and 12.
            GlyphFont.firstRowHeights[fontIdx] = GlyphFont.glyphMetrics[fontIdx][0][0];
            GlyphFont.cellHeights[fontIdx] = GlyphFont.glyphMetrics[fontIdx][0][1];
            // Reset before the scan so the maximum comes only from this font's rows.
            GlyphFont.maxRowHeights[fontIdx] = 0;
            int metricIdx = 0;
            while(metricIdx < GlyphFont.glyphMetrics[fontIdx].length){
                if(GlyphFont.glyphMetrics[fontIdx][metricIdx][0] > GlyphFont.maxRowHeights[fontIdx])
                    GlyphFont.maxRowHeights[fontIdx] = GlyphFont.glyphMetrics[fontIdx][metricIdx][0];
                ++metricIdx;
            }
            ++fontIdx;
        }
        // Two fonts by five sheet images; drawString picks the slot from align >> 8, and tintImage
        // writes slot 1 from slot 0.
        GlyphFont.images = new Image[2][5];
        GlyphFont.wrapLines = new String[26];
    }

    /**
     * Precomputes glyphTable for character codes 0 to 254 in both fonts by finding each glyph's
     * sheet row and its x range in that row.
     */
    static void buildGlyphTable(){
        try{
            // 255 codes by 5 values each; the first dimension follows the number of fonts in
            // glyphMetrics.
            GlyphFont.glyphTable = new short[GlyphFont.glyphMetrics.length][255][5];
            for(int i = 0; i < 2; ++i)
                try{
                    for(int j = 0; j < 255; ++j){
                        // Masking keeps only the base glyph, so accented and unlisted characters
                        // rewrite entries shared with other characters using identical values.
                        int glyph = charIndex(j) & 0xFF;
                        int glyphBase = 0;
                        int imageY = 0;
                        int row = 0;
                        // Subtracts each row's glyph count until the glyph falls inside a row,
                        // summing row heights into imageY. Example, font 0, glyph 30: row 0 holds
                        // 26 glyphs, so glyphBase becomes 26 and imageY 10; row 1 holds 28, so
                        // glyph 30 is its entry 4, at x 24 with width 30 - 24 = 6.
                        while(row < GlyphFont.glyphAdvances[i].length && glyph >= glyphBase + GlyphFont.glyphAdvances[i][row].length - 1){
                            glyphBase += GlyphFont.glyphAdvances[i][row].length - 1;
                            imageY += GlyphFont.glyphMetrics[i][row][0];
                            ++row;
                        }
                        GlyphFont.glyphTable[i][glyph][0] = GlyphFont.glyphAdvances[i][row][(glyph & 0xFF) - glyphBase];
                        GlyphFont.glyphTable[i][glyph][1] = (short)(GlyphFont.glyphAdvances[i][row][(glyph & 0xFF) - glyphBase + 1] - GlyphFont.glyphAdvances[i][row][(glyph & 0xFF) - glyphBase]);
                        GlyphFont.glyphTable[i][glyph][2] = (short)imageY;
                        GlyphFont.glyphTable[i][glyph][3] = GlyphFont.glyphMetrics[i][row][0];
                        // Offsets glyphs whose height differs from row 0's so baselines line up;
                        // font 1 row 5 has glyph height 15 against cell height 12, giving -3.
                        GlyphFont.glyphTable[i][glyph][4] = (short)(GlyphFont.cellHeights[i] - GlyphFont.glyphMetrics[i][row][1]);
                    }
                }catch(Exception ignored){
                }
        }catch(Exception ignored){
        }
    }

    /**
     * Sums glyph widths plus spacing and drops the trailing spacing: three 6-pixel glyphs with
     * spacing 1 give 3 * 7 - 1 = 20. Empty text returns 0 early rather than -spacing.
     */
    private static int measureString(int fontIdx, String text, int spacing){
        int width = 0;
        final int length = text.length();
        if(length == 0)
            return 0;
        int pos = 0;
        while(pos < length){
            // The 0xFF mask drops any accent glyph, so an accented letter measures the same as its
            // base letter.
            width += spacing + GlyphFont.glyphTable[fontIdx][charIndex(text.charAt(pos)) & 0xFF][1];
            ++pos;
        }
        return width - spacing;
    }

    /**
     * Draws each glyph by clipping to its cell and drawing the whole sheet shifted so that glyph
     * lands at the pen; an accented character takes two loop passes, base glyph then accent.
     */
    static void drawString(Graphics g, int fontIdx, String text, int anchorX, int y, int spacing, int align, int length){
        // Alignment is measured from x 160, and the clip restored at the end spans 320 pixels
        // wide.
        int xAlign = 160;
        boolean accentPass = false;
        // The high byte of align selects the sheet image, e.g. 1 for the tinted copy made by
        // tintImage.
        int index = align >> 8;
        int x = xAlign;
        int yPos = y;
        // A negative length draws the whole string; otherwise drawing stops at length or the
        // string end, whichever comes first.
        int endIdx = (length >= 0) ? Math.min(length, text.length()) : text.length();
        int resumeX = 0;
        int resumeY = 0;
        int charCode = 0;
        int glyphIdx = 0;
        // Bit 1 centres on 160 and bit 8 right-aligns to it; a 40-pixel string becomes x 140 or x
        // 120, and with neither bit it starts at 160.
        if((align & 1) != 0){
            x = xAlign - GlyphFont.measureString(fontIdx, text, spacing) / 2;
        } else if((align & 8) != 0)
            x = xAlign - GlyphFont.measureString(fontIdx, text, spacing);
        // Bit 0x40 treats y as the bottom and bit 2 as the vertical centre; font 0 at y 100 gives
        // 90 or 95.
        if((align & 0x40) != 0){
            yPos = y - GlyphFont.firstRowHeights[fontIdx];
        } else if((align & 2) != 0)
            yPos = y - (GlyphFont.firstRowHeights[fontIdx] >> 1);
        int i = 0;
        while(i < endIdx){
            // On the accent pass charCode already holds the accent glyph shifted down, so the same
            // character is not re-read.
            if(!accentPass)
                charCode = GlyphFont.charIndex(text.charAt(i));
            if(accentPass){
                x += GlyphFont.accentOffsets[fontIdx][GlyphFont.accentRow][0];
                yPos += GlyphFont.accentOffsets[fontIdx][GlyphFont.accentRow][1];
            }
            // Glyphs starting at x 320 or beyond are not drawn but still advance the pen.
            if(x < 320){
                glyphIdx = charCode & 0xFF;
                g.setClip(x, yPos + GlyphFont.glyphTable[fontIdx][glyphIdx][4], GlyphFont.glyphTable[fontIdx][glyphIdx][1], GlyphFont.glyphTable[fontIdx][glyphIdx][3]);
                // Shifting the sheet left by the glyph's sheet x and up by its row's sheet y
                // places that glyph at the pen, and the vertical offset moves it down within the
                // line.
                g.drawImage(GlyphFont.images[fontIdx][index], x - GlyphFont.glyphTable[fontIdx][glyphIdx][0], yPos -
                        GlyphFont.glyphTable[fontIdx][glyphIdx][2] + GlyphFont.glyphTable[fontIdx][glyphIdx][4], Graphics.TOP | Graphics.LEFT);
            }
            // A code of 255 or less has nothing stacked above it, so this is either a plain glyph
            // or the end of an accent pass, and the loop moves to the next character.
            if(charCode <= 255){
                if(accentPass){
                    accentPass = false;
                    // Returns the pen to the spot just after the base glyph, undoing the accent
                    // offsets.
                    x = resumeX;
                    yPos = resumeY;
                } else
                    x += GlyphFont.glyphTable[fontIdx][glyphIdx][1] + spacing;
                ++i;
                continue;
            }
            // The accent in the high byte is drawn over the base glyph on the next pass.
            accentPass = true;
            // glyphIdx still holds the base glyph here, so the pen resumes after the base letter's
            // width.
            resumeX = x + GlyphFont.glyphTable[fontIdx][glyphIdx][1] + spacing;
            resumeY = yPos;
            // The loop index is not advanced, so the next pass draws this accent glyph for the
            // same character.
            charCode >>= 8;
        }
        // Restores a full-width clip, since each glyph left the clip set to its own cell.
        g.setClip(0, 0, 320, Config.clipHeight);
    }

    // Accented letters pack the base glyph in the low byte and the accent glyph in the high byte.
    private static int charIndex(int c){
        // A to Z map to 0 to 25, a to z to 26 to 51, and digits to 52 to 61.
        if(c >= 65 && c <= 90)
            return c - 65;
        if(c >= 97 && c <= 122)
            return c - 97 + 26;
        if(c >= 48 && c <= 57)
            return c - 48 + 52;
        // Each accented range keeps a base letter glyph in the low byte and steps the accent glyph
        // upward from 83 in the high byte; 193 gives (1 + 83) << 8, base glyph 0 with accent glyph
        // 84.
        if(c >= 192 && c <= 196){
            GlyphFont.accentRow = 0;
            return c - 192 + 83 << 8;
        }
        if(c >= 200 && c <= 202){
            GlyphFont.accentRow = 1;
            return c - 200 + 83 << 8 | 0x4;
        }
        if(c == 203){
            GlyphFont.accentRow = 1;
            return 22276;
        }
        if(c >= 204 && c <= 206){
            GlyphFont.accentRow = 2;
            return c - 204 + 83 << 8 | 0x8;
        }
        if(c == 207){
            GlyphFont.accentRow = 2;
            return 22280;
        }
        if(c >= 210 && c <= 214){
            GlyphFont.accentRow = 3;
            return c - 210 + 83 << 8 | 0xE;
        }
        if(c >= 217 && c <= 219){
            GlyphFont.accentRow = 4;
            return c - 217 + 83 << 8 | 0x14;
        }
        if(c == 220){
            GlyphFont.accentRow = 4;
            return 22292;
        }
        if(c >= 224 && c <= 228){
            GlyphFont.accentRow = 5;
            return c - 224 + 83 << 8 | 0x1A;
        }
        if(c >= 232 && c <= 234){
            GlyphFont.accentRow = 6;
            return c - 232 + 83 << 8 | 0x1E;
        }
        if(c == 235){
            GlyphFont.accentRow = 6;
            return 22302;
        }
        if(c >= 236 && c <= 238){
            GlyphFont.accentRow = 7;
            return c - 236 + 83 << 8 | 0x22;
        }
        if(c == 239){
            GlyphFont.accentRow = 7;
            return 22306;
        }
        if(c >= 242 && c <= 246){
            GlyphFont.accentRow = 8;
            return c-242+83<<8|40;
        }
        if(c >= 249 && c <= 251){
            GlyphFont.accentRow = 9;
            return c-249+83<<8|46;
        }
        if(c == 252){
            GlyphFont.accentRow = 9;
            return 22318;
        }
        // The remaining characters get fixed glyph indices.
        if(c == 209)
            return 62;
        if(c == 241)
            return 63;
        if(c == 199)
            return 64;
        if(c == 231)
            return 65;
        if(c == 223)
            return 66;
        if(c == 33)
            return 67;
        if(c == 34)
            return 68;
        if(c == 40)
            return 69;
        if(c == 41)
            return 70;
        if(c == 46)
            return 71;
        if(c == 44)
            return 72;
        if(c == 47)
            return 73;
        if(c == 58)
            return 74;
        if(c == 59)
            return 75;
        if(c == 63)
            return 76;
        if(c == 95)
            return 77;
        if(c == 161)
            return 78;
        if(c == 191)
            return 79;
        if(c == 45)
            return 80;
        if(c == 43)
            return 82;
        if(c == 96)
            return 83;
        if(c == 180)
            return 84;
        if(c == 94)
            return 85;
        if(c == 126)
            return 86;
        if(c == 168)
            return 87;
        if(c == 39)
            return 88;
        if(c == 185)
            return 89;
        if(c == 176)
            return 90;
        if(c == 42)
            return 91;
        if(c == 35)
            return 92;
        if(c == 170)
            return 93;
        if(c == 37)
            return 96;
        if(c == 38)
            return 97;
        if(c == 164)
            return 98;
        // Any character not listed falls back to glyph 99.
        return 99;
    }

    // Breaks the given strings into lines of about 240 pixels in the small font.
    static byte wrapText(String[] strings, int maxWidth, int fontIdx, int spacing){
        int cursor = 0;
        int lineStart = 0;
        int breakIdx = 0;
        int stringIdx = 0;
        byte lineIdx = 0;
        int widthSoFar = 0;
        int row = 0;
        // Clears every slot so lines from an earlier call cannot survive past the new line count.
        while(row < GlyphFont.wrapLines.length){
            GlyphFont.wrapLines[row] = null;
            ++row;
        }
        GlyphFont.wrappedChars = 0;
        // Each input string starts on a new line; the per-string positions are reset once its
        // characters are used up.
        while(stringIdx < strings.length){
            String s = strings[stringIdx];
            while(cursor < s.length()){
                // breakIdx keeps the end of the last word, just past a space or at the string end,
                // reached while the line was still under 240 pixels.
                if((s.charAt(cursor) == ' ' || cursor + 1 == s.length()) && widthSoFar < 240)
                    breakIdx = cursor + 1;
                // A line is emitted when a space arrives after the width has reached 240, or at
                // the last character, ending at the last recorded break.
                if(s.charAt(cursor) == ' ' && widthSoFar >= 240 ||
                        cursor + 1 == s.length()){
                    GlyphFont.wrapLines[lineIdx] = s.substring(lineStart, breakIdx);
                    GlyphFont.wrappedChars += breakIdx - lineStart;
                    widthSoFar = 0;
                    // Characters between the break and the cursor carry over to the next line, so
                    // their widths seed widthSoFar.
                    int pos = breakIdx;
                    while(pos < cursor){
                        final int charCode = GlyphFont.charIndex(s.charAt(pos)) & 0xFF;
                        // Widths come from font 0 with 1 pixel between glyphs.
                        widthSoFar += GlyphFont.glyphTable[0][charCode][1] + 1;
                        ++pos;
                    }
                    ++lineIdx;
                    lineStart = breakIdx;
                    breakIdx = cursor + 1;
                }
                if(cursor < s.length()){
                    final int charCode = GlyphFont.charIndex(s.charAt(cursor)) & 0xFF;
                    widthSoFar += GlyphFont.glyphTable[0][charCode][1] + 1;
                }
                ++cursor;
                // If the final word pushed the width past 240, the check above emitted text only
                // up to the previous break; the trailing word is emitted here as its own line.
                if(cursor >= s.length() && lineStart < cursor){
                    GlyphFont.wrapLines[lineIdx] = s.substring(lineStart, cursor);
                    GlyphFont.wrappedChars += cursor - lineStart;
                    ++lineIdx;
                }
            }
            ++stringIdx;
            cursor = 0;
            lineStart = 0;
            breakIdx = 0;
            widthSoFar = 0;
        }
        // Stored so later code can read the line count without the return value.
        GlyphFont.lineCount = lineIdx;
        return lineIdx;
    }

    // Recolours the white pixels of the base glyph image into a second, tinted image.
    static void tintImage(int fontIdx, int colorIdx){
        try{
            // Reads slot 0 of the chosen font, so that image must be loaded before this call.
            int[] pixels = new int[GlyphFont.images[fontIdx][0].getWidth() * GlyphFont.images[fontIdx][0].getHeight()];
            final int width = GlyphFont.images[fontIdx][0].getWidth();
            final int height = GlyphFont.images[fontIdx][0].getHeight();
            // The tint is palette entry 1, 0xFF0000.
            final int rgb = GlyphFont.palette[1];
            GlyphFont.images[fontIdx][0].getRGB(pixels, 0, width, 0, 0, width, height);
            for(int i = 0; i < pixels.length; ++i)
                if((pixels[i] == -1 && GameCanvas.colorCount <= 65536) || pixels[i] == -131587)
                    pixels[i] = 0xFF000000 | rgb;
            // Creating with alpha keeps transparent pixels; any exception leaves slot 1 as it was.
            GlyphFont.images[fontIdx][1] = Image.createRGBImage(pixels, width, height, true);
        }catch(Exception ignored){
        }
    }
}
