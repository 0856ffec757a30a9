import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Storage
public final class GameCanvas extends FullCanvas implements Runnable {

    // Fundamental properties
    //// Display
    public static int glyphBitmapSize;
    public static final GameCanvas instance;
    public static boolean running;
    public static boolean paused;
    public static boolean soundEnabled;
    private static Random random;
    public static short mode;
    public static short previousMode;
    public static short screenMode;
    public static short selection;
    public static short scrollPosition;
    public static short[] stateValues;
    public static int sheetColumns;
    public static int sheetRows;
    public static int tileWidth;
    public static int tileHeight;
    public static int altGridCols;
    public static int altGridRows;
    public static int cellWidth;
    public static int cellHeight;
    public static int offsetX;
    public static int offsetY;

    //// Grid
    public static byte[] mapData;
    public static byte[] altTopLayer;
    public static byte[] bottomLayer;
    public static short[] altLayerFlags;
    public static byte[][] collisionMap;
    public static Image bufferImage;
    public static Graphics bufferGraphics;

    //// Scroll bar
    private static byte[] scrollBarLayout;
    private static int scrollAction;

    //// Contents
    public static short[] entityData;
    public static byte[] frameTable;
    public static short[] levelTable;
    public static byte[] contentBytesB;
    public static byte[] contentBytesC;
    public static short[] contentShortsB;
    public static byte[] contentBytesA;
    public static byte[] extraContentBytes;
    private static byte[] keyCodesF;
    public static Image[] tileImages;

    //// Images
    public static short[] charImageIndexes;
    public static short[] charMetrics;
    public static short[] frameWidths;
    public static short[] frameHeights;

    //// Font
    private static final int[] alignShifts;
    private static byte[] glyphOffsetsX;
    private static short[] glyphOffsetsY;
    private static byte[] fontBits;
    private static byte lineSpacing;
    private static byte defaultWidth;
    private static byte cspace;

    //// Text
    private static short[] frameOffsets;
    private static short[] frameIndexes;
    private static byte[] enemyBits;

    //// Integrity keys, compared against GuardKeys.values before each method runs
    public static int guardKey0 = 52901;
    public static int guardKey1 = 30430;
    public static int guardKey2 = 42249;
    public static int guardKey3 = 53614;
    public static int guardKey4 = 42220;
    public static int guardKey5 = 64555;
    public static int guardKey6 = 6996;
    public static int guardKey7 = 45535;

    // Load game information

    /**
     * Load frame information
     */
    private static void loadFontMetrics() {
        // On a key mismatch every method returns at once with a neutral value (0, false or null)
        // and does nothing else.
        if (guardKey3 != GuardKeys.values[3]) {
            return;
        }
        // Any read error is swallowed; arrays assigned before the failure keep what was loaded.
        try {
            // Load content
            DataInputStream dis = openResource("chars.img");
            int max = 0;

            // Load char information
            charImageIndexes = new short[dis.readShort()];
            // Four shorts per char: source x, source y, width, height. Char 3 uses entries 12 to
            // 15.
            charMetrics = new short[charImageIndexes.length << 2];
            for (int i = 0; i < charImageIndexes.length; i++) {
                // The byte is sign-extended, so stored values above 127 read as negative indexes.
                charImageIndexes[i] = (short) dis.readByte();
                max = Math.max(max, charImageIndexes[i]);
                charMetrics[(i << 2) + 0] = dis.readShort();
                charMetrics[(i << 2) + 1] = dis.readShort();
                charMetrics[(i << 2) + 2] = dis.readShort();
                charMetrics[(i << 2) + 3] = dis.readShort();
            }

            // Load frame information
            frameWidths = new short[dis.readShort()];
            for (int i = 0; i < frameWidths.length; i++) frameWidths[i] = dis.readShort();
            // Four shorts per part but only three are read: part index, x offset, y offset. The
            // fourth stays 0. A count of 10 gives 40 shorts.
            frameHeights = new short[dis.readShort() << 2];
            for (int i = 0; i < frameHeights.length >> 2; i++) {
                frameHeights[(i << 2) + 0] = dis.readShort();
                frameHeights[(i << 2) + 1] = dis.readShort();
                frameHeights[(i << 2) + 2] = dis.readShort();
            }

            // For each frame
            for (int i = 0; i < frameWidths.length; i++) {
                int left = 0;
                int top = 0;
                int right = 0;
                int bottom = 0;

                // For each image of the frame, terminated by a negative index
                for (int j = frameWidths[i]; frameHeights[(j << 2) + 0] >= 0; j++) {
                    int k = frameHeights[(j << 2) + 0] << 2;

                    // Find bounds of frame
                    left = Math.min(left, frameHeights[(j << 2) + 1]);
                    top = Math.min(top, frameHeights[(j << 2) + 2]);
                    right = Math.max(right, frameHeights[(j << 2) + 1] + charMetrics[k + 2]);
                    bottom = Math.max(bottom, frameHeights[(j << 2) + 2] + charMetrics[k + 3]);
                }
            }
        } // If any error
        catch (Exception e) {
        }
    }

    /**
     * Draw image glyphs of a frame in a 2D area
     * @param g the graphics object to draw to
     * @param index the frame index
     * @param x the x position
     * @param y the y position
     * @param alignment 1 to draw mirrored
     * @param clip the clip area to draw to
     */
    private static void drawLineGlyphs(Graphics g, int index, int x, int y, int alignment, int[] clip) {
        if (guardKey5 != GuardKeys.values[5]) {
            return;
        }

        // Skip if frame is empty
        if (index == -1) return;
        int frame = index;
        if (index == -1) return;

        // For each image in the frame
        short part;
        // The parts of a frame start at frameWidths[frame] and run until a part index is negative,
        // so every run must end with such a terminator.
        for (int i = frameWidths[frame]; (part = frameHeights[(i << 2) + 0]) >= 0; i++) {
            int ii = part << 2;
            short imageIndex;
            Image img = getImage((int) (imageIndex = charImageIndexes[part]));

            // Store image dimensions
            short w = charMetrics[ii + 2];
            short h = charMetrics[ii + 3];

            // If mirrored, shift area to right and reverse
            int anchorX = alignment != 1 ? x : x - (w + (frameHeights[(i << 2) + 1] << 1));
            int anchorY = y;

            // Set image position
            int imageX = alignment != 1 ? anchorX - charMetrics[ii + 0] + alignOffsetX(w, 0)
                    : anchorX - (getImage((int) imageIndex).getWidth() - charMetrics[ii + 0] - w) + alignOffsetX(w, 0);
            int imageY = anchorY - charMetrics[ii + 1] + alignOffsetY(h, 0);

            // Set draw bounds and draw only if not empty
            if (clipToRect(g, clip, anchorX + frameHeights[(i << 2) + 1], anchorY + frameHeights[(i << 2) + 2], w,
                    Math.min(h, Math.max(-frameHeights[(i << 2) + 2], 0)))
                    && (g.getClipWidth() | g.getClipHeight()) > 0) {
                if (alignment == 1) {
                    // Draw mirrored image
                    g.drawImage(img != getImage(6) ? getImage(13) : getImage(12), imageX + frameHeights[(i << 2) + 1],
                            imageY + frameHeights[(i << 2) + 2], 0);
                } else {
                    // Draw normal image
                    g.drawImage(img, imageX + frameHeights[(i << 2) + 1], imageY + frameHeights[(i << 2) + 2], 0);
                }
            }
        }
    }

    /**
     * Determine horizontal anchor offset from given width and alignment
     * @param x the width
     * @param type the alignment anchor point
     * @return the x offset
     */
    private static int alignOffsetX(int x, int type) {
        if (guardKey7 != GuardKeys.values[7]) {
            return 0;
        }
        // If centre
        if ((type & 1) == 1) {
            // Return inverted half width
            return -(x >>> 1);
        } // If right
        else if ((type & 8) == 8) {
            // Return inverted width
            return -x;
        } else {
            // Unchanged position
            return 0;
        }
    }

    /**
     * Determine vertical anchor offset from given height and alignment
     * @param y the height
     * @param type the alignment anchor point
     * @return the y offset
     */
    private static int alignOffsetY(int y, int type) {
        if (guardKey0 != GuardKeys.values[0]) {
            return 0;
        }
        // If centre
        if ((type & 2) == 2) {
            // Return inverted half height
            return -(y >>> 1);
        } // If bottom
        else if ((type & 0x20) == 32) {
            // Return inverted height
            return -y;
        } else {
            // Unchanged position
            return 0;
        }
    }

    /**
     * Create byte tile data
     * @param name the path to the tile data
     * @return the tile data
     */
    private static byte[][] loadByteGrid(String name) throws Exception {
        if (guardKey7 != GuardKeys.values[7]) {
            return null;
        }

        // Open given tile data
        DataInputStream dis = openResource(name);

        // Read metrics
        byte[][] array = new byte[dis.readShort()][dis.readShort()];

        // For every row of tile data
        for (int i = 0; i < array.length; i++) {
            // Fill in row of tile data
            array[i] = readBytes(dis, array[i].length);
        }

        // Return level grid
        return array;
    }

    /**
     * Load tile sheet and populate according arrays
     * @param fileID the index of the tile sheet file
     */
    private static void loadFrameData(int fileID) throws Exception {
        if (guardKey3 != GuardKeys.values[3]) {
            return;
        }

        // Open tile sheet
        DataInputStream dis = openResource(new StringBuffer().append(fileID).append(".tst").toString());

        // Retrieve cell dimensions
        byte cw = dis.readByte();
        byte ch = dis.readByte();

        // If layer data exists
        if (dis.readBoolean()) {
            // Retrieve length of layer
            byte length = dis.readByte();
            int offset = 0;
            offset += length;

            // Sheet 0 provides the main tile size and the two map layers and stops here. Every
            // other sheet fills the alternate layer instead.
            if (fileID == 0) {
                // Store cell dimensions
                tileWidth = cw;
                tileHeight = ch;

                // Create grids
                mapData = new byte[length];
                bottomLayer = new byte[length];

                // Read layers
                mapData = readBytes(dis, length);
                bottomLayer = readBytes(dis, length);

                getImage(4).getWidth();
                getImage(4).getHeight();
                return;
            }

            // Store second cell dimensions
            altGridCols = cw;
            altGridRows = ch;

            // Create second layer grid
            altTopLayer = new byte[length];
            altLayerFlags = new short[length];

            // Read second layer grid data
            altTopLayer = readBytes(dis, length);
            altLayerFlags = readShorts(dis, length);

            // Read one entry per tile of sheet image 5
            int total = offset + getImage(5).getWidth() / cw * (getImage(5).getHeight() / ch);
            keyCodesF = new byte[total];
            keyCodesF = readBytes(dis, total);
        }
    }

    /**
     * Open a given resource name
     * @param name the resource name
     * @return the opened stream
     */
    private static DataInputStream openResource(String name) {
        if (guardKey0 != GuardKeys.values[0]) {
            return null;
        }
        // The leading slash resolves the name from the root of the JAR rather than the class's
        // package. A missing resource gives a null stream, so the first read fails.
        return new DataInputStream(GameMidlet.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
    }

    /**
     * Read in bytes from an open file
     * @param dis the opened file
     * @param length the number of bytes to read
     * @return the bytes
     */
    private static byte[] readBytes(DataInputStream dis, int length) throws Exception {
        if (guardKey6 != GuardKeys.values[6]) {
            return null;
        }

        // Create byte array
        byte[] array = new byte[length];

        // Read in bytes from file
        dis.read(array);

        // Return read-in bytes
        return array;
    }

    /**
     * Read in short-sized integers from an open file
     * @param dis the opened file
     * @param length the number of shorts to read
     * @return the short integers
     */
    private static short[] readShorts(DataInputStream dis, int length) throws Exception {
        if (guardKey4 != GuardKeys.values[4]) {
            return null;
        }

        // Create short array
        short[] array = new short[length];

        // Read in shorts from file
        for (int i = 0; i < length; i++) {
            array[i] = dis.readShort();
        }

        // Return read-in shorts
        return array;
    }

    /**
     * Offset for an anchor mode, shifting the size by the mode's table entry
     * @param type the anchor mode
     * @param size the size to anchor
     * @return the negative offset
     */
    private static int anchorOffset(int type, int size) {
        if (guardKey4 != GuardKeys.values[4]) {
            return 0;
        }
        return -(size >>> alignShifts[type]);
    }

    // Clip methods

    /**
     * Intersect a clip with a rectangle
     * @param clip the clip bounds as left, top, right, bottom
     * @return the intersection, or null if empty
     */
    private static int[] intersectClip(int[] clip, int x, int y, int w, int h) {
        if (guardKey0 != GuardKeys.values[0]) {
            return null;
        }
        // Clips are left, top, right, bottom with right and bottom exclusive. Zero-width or
        // zero-height results are still returned.
        int[] result = new int[]{Math.max(clip[0], x), Math.max(clip[1], y), Math.min(clip[2], x + w),
                Math.min(clip[3], y + h)};
        if (result[2] >= result[0] && result[3] >= result[1]) {
            return result;
        }
        return null;
    }

    /**
     * Check whether a rectangle lies fully outside a clip
     */
    private static boolean isOutsideClip(int[] clip, int x, int y, int w, int h) {
        if (guardKey2 != GuardKeys.values[2]) {
            return false;
        }
        // Strict comparisons make a rectangle that only touches the clip edge count as outside.
        if (clip[0] < x + w && clip[1] < y + h && clip[2] > x && clip[3] > y) {
            return false;
        }
        return true;
    }

    /**
     * Set the graphics clip to the given bounds
     */
    private static boolean applyClip(Graphics g, int[] clip) {
        if (guardKey6 != GuardKeys.values[6]) {
            return false;
        }
        g.setClip(clip[0], clip[1], clipWidth(clip), clipHeight(clip));
        return true;
    }

    /**
     * Clip the graphics to the intersection of a clip and a rectangle
     * @return whether anything is left to draw
     */
    private static boolean clipToRect(Graphics g, int[] clip, int x, int y, int w, int h) {
        if (guardKey3 != GuardKeys.values[3]) {
            return false;
        }
        if (isOutsideClip(clip, x, y, w, h)) {
            return false;
        }
        int[] area = intersectClip(clip, x, y, w, h);
        if (area == null) {
            return false;
        }
        // The graphics clip stays set to this area after return; later draws that need another
        // clip must set their own.
        applyClip(g, area);
        return true;
    }

    private static int clipWidth(int[] clip) {
        if (guardKey2 != GuardKeys.values[2]) {
            return 0;
        }
        return clip[2] - clip[0];
    }

    private static int clipHeight(int[] clip) {
        if (guardKey4 != GuardKeys.values[4]) {
            return 0;
        }
        return clip[3] - clip[1];
    }

    /**
     * Draw a glyph and return its width
     * @param index the glyph index; above 126 the glyph is drawn from bitmap data
     * @param x the x position
     * @param y the y position
     * @param alignment the alignment anchor point
     * @param clip the clip area to draw to
     * @return the width of the glyph
     */
    private static int drawGlyph(Graphics g, int index, int x, int y, int alignment, int[] clip) {
        if (guardKey2 != GuardKeys.values[2]) {
            return 0;
        }
        int[] bitMasks = {128, 64, 32, 16, 8, 4, 2, 1};

        // Get width
        int width = glyphWidth(index);

        // Valid glyph
        if (index >= 0) {
            byte height = lineSpacing;
            // The low two bits of alignment pick the horizontal offset and the remaining bits the
            // vertical one.
            int left = x + anchorOffset(alignment & 3, width);
            int top = y + anchorOffset(alignment >>> 2, height);
            if (clipToRect(g, clip, left, top, width, height)) {
                if (index <= 126) {
                    // Draw glyph from font image
                    g.drawImage(tileImages[0], left - glyphOffsetsX[index], top - glyphOffsetsY[index], 20);
                } else {
                    // Expand two bytes per row into pixels
                    short[] pixels = new short[144];
                    // Bitmap glyphs start at index 127 and use two bytes per row. With
                    // glyphBitmapSize 12, glyph 129 starts at byte (129 - 127) * 2 * 12 = 48.
                    int offset = (index - 127) * 2 * glyphBitmapSize;
                    for (int row = 0; row < glyphBitmapSize; row++) {
                        byte bits = enemyBits[offset++];
                        for (int bit = 0; bit < 8; bit++) {
                            if ((bits & bitMasks[bit]) == bitMasks[bit]) {
                                // In the 4444 ARGB format used below, -1 (0xFFFF) is an opaque
                                // white pixel and 0 is fully transparent.
                                pixels[row * glyphBitmapSize + bit] = -1;
                            } else {
                                pixels[row * glyphBitmapSize + bit] = 0;
                            }
                        }
                        byte bits2 = enemyBits[offset++];
                        for (int bit = 0; bit < glyphBitmapSize - 8; bit++) {
                            if ((bits2 & bitMasks[bit]) == bitMasks[bit]) {
                                pixels[row * glyphBitmapSize + bit + 8] = -1;
                            } else {
                                pixels[row * glyphBitmapSize + bit + 8] = 0;
                            }
                        }
                    }
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                    directGraphics.drawPixels(pixels, true, 0, glyphBitmapSize, left, top, glyphBitmapSize,
                            glyphBitmapSize, 0, 4444);
                }
            }
        }
        return width;
    }

    /**
     * Load font definition
     * @param fontId the index of the font file
     */
    private static void loadFont(int fontId) {
        if (guardKey0 != GuardKeys.values[0]) {
            return;
        }
        // Loading is skipped if this font's image slot is already filled, yet the image itself is
        // stored in slot 0.
        if (tileImages[fontId] == null) {
            try {
                DataInputStream dis = openResource(new StringBuffer().append(fontId).append(".def").toString());
                // The reads must follow the file order: count, x offsets, y offsets, widths, then
                // line spacing, default width and spacing adjust.
                short count = dis.readShort();
                glyphOffsetsX = readBytes(dis, count);
                glyphOffsetsY = readShorts(dis, count);
                fontBits = readBytes(dis, count);
                lineSpacing = dis.readByte();
                defaultWidth = dis.readByte();
                cspace = dis.readByte();
                tileImages[0] = getImage(fontId);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Load binary content data
     */
    private static void loadContents() {
        if (guardKey7 != GuardKeys.values[7]) {
            return;
        }
        try {
            DataInputStream contentFile = openResource("conts.data");

            DataInputStream cf = contentFile;

            // Each block starts with its own element count, and loadEntryPositions depends on this
            // block order.
            contentBytesA = readBytes(contentFile, contentFile.readShort());

            extraContentBytes = readBytes(cf, cf.readShort());

            frameTable = readBytes(cf, cf.readShort());

            entityData = readShorts(cf, cf.readShort());

            levelTable = readShorts(cf, cf.readShort());

            contentBytesB = readBytes(cf, cf.readShort());

            contentBytesC = readBytes(cf, cf.readShort());

            contentShortsB = readShorts(cf, cf.readShort());
        } catch (Exception e) {
        }
    }

    /**
     * Reload one value of each of 33 level table entries from the content data
     */
    private static void loadEntryPositions() {
        if (guardKey1 != GuardKeys.values[1]) {
            return;
        }
        try {
            DataInputStream dis = openResource("conts.data");

            // Skip byte blocks
            for (int i = 0; i < 3; i++) {
                // These skips must follow the block order written by loadContents: three byte
                // blocks, then entityData as a count of shorts, hence the doubling below, then the
                // levelTable count.
                dis.skipBytes(dis.readShort());
            }

            // Skip short block
            dis.skipBytes(dis.readShort() * 2);
            dis.readShort();
            dis.skipBytes(1142);

            // Store values, entries are 13 shorts apart
            for (int i = 0; i < 33; i++) {
                // levelTable entries are 13 shorts wide, so this writes field 12 of entries 43 to
                // 75. The first write lands on short 571, which is why 1142 bytes (571 shorts)
                // were skipped, and the 24 bytes skipped after each read are the other 12 shorts
                // of that entry. levelTable must already be loaded by loadContents and hold at
                // least 988 shorts; otherwise the exception is swallowed and earlier writes stay.
                levelTable[(43 + i) * 13 + 12] = dis.readShort();
                dis.skipBytes(24);
            }
        } // If any errors
        catch (Exception e) {
        }
    }

    /**
     * Return the width of a glyph
     * @param i the index of the glyph
     * @return the glyph's width
     */
    private static int glyphWidth(int i) {
        if (guardKey7 != GuardKeys.values[7]) {
            return 0;
        }
        // If no glyph
        if (i < 0) {
            // Choose default width
            return defaultWidth;
        }
        // Return width of glyph at index
        return fontBits[i];
    }

    /**
     * Load text block and glyph bitmap data
     * @param index the index of the text file
     */
    private static void loadTextBlock(int index) throws Exception {
        if (guardKey2 != GuardKeys.values[2]) {
            return;
        }

        // Open text file
        DataInputStream dis = openResource(new StringBuffer().append("t").append(index).toString());

        // Read line offsets
        frameOffsets = new short[dis.readUnsignedShort()];
        for (int i = 0; i < frameOffsets.length; i++) {
            frameOffsets[i] = dis.readShort();
        }

        // Read glyph indexes
        frameIndexes = readShorts(dis, dis.readUnsignedShort());

        // Open glyph bitmap package
        dis = openResource("p0");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Store file data in buffer
        int read;
        byte[] buffer = new byte[1024];
        while ((read = dis.read(buffer)) != -1) baos.write(buffer, 0, read);

        // Store buffer
        enemyBits = baos.toByteArray();
    }

    /**
     * Measures the width of a text line
     * @param at the index of the text line to measure
     * @return the width of this text line in pixels
     */
    private static int measureLine(int at) {
        if (guardKey4 != GuardKeys.values[4]) {
            return 0;
        }
        return measureShorts(frameIndexes, frameOffsets[at], frameOffsets[at + 1]);
    }

    /**
     * Measure width of byte glyphs
     * @param text the glyph indexes
     * @param offset the start offset
     * @param end the end offset
     * @return the width in pixels including spacing between characters
     */
    private static int measureBytes(byte[] text, int offset, int end) {
        if (guardKey3 != GuardKeys.values[3]) {
            return 0;
        }
        int w = 0;

        if (offset < end) {
            // Spacing between characters
            int space = 1 - cspace;

            for (int i = offset; i < end; i++) {
                w += glyphWidth(text[i]) + space;
            }

            // No spacing after the last character
            w -= space;
        }

        return w;
    }

    /**
     * Measure width of short-typed glyphs
     * @param index the glyph indexes
     * @param offset the start offset
     * @param end the end offset
     * @return the width in pixels including spacing between characters
     */
    private static int measureShorts(short[] index, int offset, int end) {
        if (guardKey3 != GuardKeys.values[3]) {
            return 0;
        }
        int w = 0;

        if (offset < end) {
            // Spacing between characters
            int space = 1 - cspace;

            for (int i = offset; i < end; i++) {
                w += glyphWidth(index[i]) + space;
            }

            // No spacing after the last character
            w -= space;
        }

        return w;
    }

    /**
     * Find the height of a text line
     * @return the height in pixels
     */
    private static int lineHeight() {
        if (guardKey3 != GuardKeys.values[3]) {
            return 0;
        }
        // Two pixels of leading are added below each line.
        return lineSpacing + 2;
    }

    /**
     * Draw line of glyphs from text block
     * @param g the graphics handle to use to draw with
     * @param index the index of the text line
     * @param x the x coordinate of anchor point
     * @param y the y coordinate of anchor point
     * @param align the alignment anchor point
     * @param clip the clip bounds
     */
    private static void drawTextLine(Graphics g, int index, int x, int y, int align, int[] clip) {
        if (guardKey3 != GuardKeys.values[3]) {
            return;
        }
        // -1 draws nothing. Line index spans frameOffsets[index] to frameOffsets[index + 1], so
        // index must be below frameOffsets.length - 1.
        if (index != -1) {
            drawShortsText(g, frameIndexes, frameOffsets[index], frameOffsets[index + 1], x, y, align, clip);
        }
    }

    // Display methods

    /**
     * Draw glyphs from a byte array
     * @param g the graphics handle to use to draw with
     * @param text the glyph indexes
     * @param offset the start offset
     * @param end the end offset
     * @param x the x coordinate to start drawing at
     * @param y the y coordinate to start drawing at
     * @param alignment the alignment anchor point
     * @param clip the clip bounds
     */
    private static void drawBytesText(Graphics g, byte[] text, int offset, int end, int x, int y, int alignment, int[] clip) {
        if (guardKey2 != GuardKeys.values[2]) {
            return;
        }
        // The whole line is shifted once for its anchor, and glyphs are then drawn with anchor 0.
        // Measuring is skipped when no horizontal anchor is set.
        if ((alignment & 3) != 0) {
            x += anchorOffset(alignment & 3, measureBytes(text, offset, end));
        }
        if (alignment >>> 2 != 0) {
            y += anchorOffset(alignment >>> 2, lineSpacing);
        }

        // For each character, move to start of next character
        for (int i = offset; i < end; i++) {
            // Each step is glyph width + 1 - cspace, the same spacing measureBytes counts.
            x += 1 - cspace + drawGlyph(g, text[i], x, y, 0, clip);
        }
    }

    /**
     * Draw glyphs from a short-typed array
     * @param g the graphics handle to use to draw with
     * @param index the glyph indexes
     * @param offset the start offset
     * @param end the end offset
     * @param x the x coordinate to start drawing at
     * @param y the y coordinate to start drawing at
     * @param alignment the alignment anchor point
     * @param clip the clip bounds
     */
    private static void drawShortsText(Graphics g, short[] index, int offset, int end, int x, int y, int alignment, int[] clip) {
        if (guardKey0 != GuardKeys.values[0]) {
            return;
        }
        if ((alignment & 3) != 0) {
            x += anchorOffset(alignment & 3, measureShorts(index, offset, end));
        }
        if (alignment >>> 2 != 0) {
            y += anchorOffset(alignment >>> 2, lineSpacing);
        }

        // For each character, move to start of next character
        for (int i = offset; i < end; i++) {
            // Each step is glyph width + 1 - cspace, the same spacing measureShorts counts.
            x += 1 - cspace + drawGlyph(g, index[i], x, y, 0, clip);
        }
    }

    /**
     * Draw wrapped text lines that can be paged, with a scroll bar
     * @param text the glyph indexes
     * @param lines the line start offsets
     * @param first the first visible line
     * @param clip the clip bounds
     * @param align 0 left, 1 centre, 2 right
     * @param barStyle which scroll bar layout to use
     * @return the first visible line after paging
     */
    private static short drawScrollingText(Graphics g, short[] text, short[] lines, short first, int[] clip, int align, int barStyle) {
        // On a key mismatch this returns 0, so a caller that stores the result goes back to the
        // first line.
        if (guardKey3 != GuardKeys.values[3]) {
            return 0;
        }
        if (lines != null && text != null) {
            // visible is one less than the number of lines drawn, since the loop below runs from
            // first to first + visible inclusive. With a clip 100 high and lineHeight 10 it is 8,
            // so 9 lines show.
            int visible = (clip[3] - clip[1]) / lineHeight() - 2;
            // lines carries one end offset after the last start, hence the extra - 1 when finding
            // the last first line that still fills a page.
            short last = (short) (lines.length - 1 - visible - 1);

            // Page up or down on pending action
            if (scrollAction == 1) {
                if (first - 1 >= 0) {
                    first -= visible + 1;
                }
            } else if (scrollAction == 6 && first + 1 <= last) {
                first += visible + 1;
            }
            scrollAction = 0;
            if (first < 0) {
                first = 0;
            }

            if (visible >= lines.length - 2) {
                // Everything fits
                first = 0;
                visible = lines.length - 2;
            } else if (screenMode != 14) {
                int range = lines.length - 1;
                int xIndex = 0;
                int topIndex = 1;
                int bottomIndex = 3;
                if (barStyle == 1) {
                    xIndex = 4;
                    topIndex = 5;
                    bottomIndex = 7;
                } else if (barStyle == 2) {
                    xIndex = 8;
                    topIndex = 9;
                    bottomIndex = 11;
                }
                // The track starts one cell below the top entry and spans bottom - top - 1 cells.
                // With top 2, bottom 12 and cellHeight 8 it is 72 pixels from y 24. With range 20,
                // first 5 and visible 8 the thumb starts at 24 + 5 * 72 / 20 = 42 (plus offsetY)
                // and is 72 * 9 / 20 + 1 = 33 high. Multiplying before dividing keeps the integer
                // result from collapsing to 0.
                drawScrollBar(g,
                        (scrollBarLayout[topIndex] + 1) * cellHeight + (first <= last ? first : last)
                                * ((scrollBarLayout[bottomIndex] - scrollBarLayout[topIndex] - 1) * cellHeight) / range
                                + offsetY,
                        (scrollBarLayout[bottomIndex] - scrollBarLayout[topIndex] - 1) * cellHeight * (visible + 1) / range + 1,
                        scrollBarLayout[xIndex] * cellWidth);
            }

            for (int line = first; line <= first + visible; line++) {
                // A page that runs past the end draws only the lines that exist.
                if (line + 1 < lines.length) {
                    if (align == 0) {
                        drawShortsText(g, text, lines[line], lines[line + 1], clip[0] + cellWidth,
                                clip[1] + cellHeight + lineHeight() * (line - first), align, clip);
                    }
                    if (align == 2) {
                        drawShortsText(g, text, lines[line], lines[line + 1], clip[2],
                                clip[1] + cellHeight + lineHeight() * (line - first), align, clip);
                    }
                    if (align == 1) {
                        drawShortsText(g, text, lines[line], lines[line + 1], (clip[2] + clip[0]) / 2,
                                clip[1] + cellHeight + lineHeight() * (line - first), align, clip);
                    }
                }
            }
            // Callers must keep the returned value for paging to persist.
            return first;
        }
        return first;
    }

    /**
     * Draw a vertical scroll bar from sheet tiles
     * @param y the top of the bar
     * @param height the height of the bar
     * @param x the x position before offset
     */
    private static void drawScrollBar(Graphics g, int y, int height, int x) {
        if (guardKey3 != GuardKeys.values[3]) {
            return;
        }
        int left = x + offsetX;
        // Bars taller than two cells use a top end, repeated middle tiles and a bottom end placed
        // so it ends one pixel above top + height.
        if (height > 2 * cellHeight) {
            // Top end, middle pieces, bottom end
            drawSheetTile(g, (short) 22, (short) 4, left, y, sheetColumns, sheetRows, cellWidth, cellHeight);
            int top = y;
            while (y + cellHeight * 2 < top + height) {
                y += cellHeight;
                drawSheetTile(g, (short) 77, (short) 4, left, y, sheetColumns, sheetRows, cellWidth, cellHeight);
            }
            drawSheetTile(g, (short) 28, (short) 4, left, top + height - cellHeight - 1, sheetColumns, sheetRows,
                    cellWidth, cellHeight);
            return;
        }

        // Short bar: upper half of the top end, lower half of the bottom end
        g.setClip(left, y, cellWidth, height / 2);
        g.drawImage(getImage(4), left - tileSourceX(22, sheetColumns, sheetRows, cellWidth),
                y - tileSourceY(22, sheetColumns, sheetRows, cellHeight), 0);
        g.setClip(left, y + height / 2, cellWidth, height / 2);
        g.drawImage(getImage(4), left - tileSourceX(28, sheetColumns, sheetRows, cellWidth),
                y + height - cellHeight - tileSourceY(28, sheetColumns, sheetRows, cellHeight), 0);
    }

    private static short[] wrapText(int index, int width) {
        if (guardKey2 != GuardKeys.values[2]) {
            return null;
        }
        short end = frameOffsets[index + 1];
        short[] temp = new short[end - frameOffsets[index]];
        System.arraycopy(frameIndexes, frameOffsets[index], temp, 0, end - frameOffsets[index]);
        // The glyphs are copied out so wrapping sees offsets from 0; passing frameOffsets[index]
        // shifts the breaks back to frameIndexes offsets, so the result can be drawn with
        // frameIndexes as the text.
        return computeLineBreaks(temp, frameOffsets[index], width);
    }

    /**
     * Compute line start offsets for text wrapped to a width; -2 marks a forced line break
     * @param text the glyph indexes
     * @param start the offset added to every line start
     * @param width the pixel width to wrap at
     * @return the line starts followed by the end offset
     */
    private static short[] computeLineBreaks(short[] text, int start, int width) {
        if (guardKey0 != GuardKeys.values[0]) {
            return null;
        }
        if (text != null && width != 0) {
            // At most 100 line starts fit in this buffer, and each forced break can add two, so
            // longer text throws an exception that is not caught here.
            short[] breaks = new short[100];
            short lineStart = 0;
            short lastBreak = 0;
            short pos = 0;
            short count = 0;
            for (; pos < text.length; pos++) {
                // A -2 glyph always closes the current line. If that line is already over the
                // limit, an extra start at lastBreak + 1 is added first, and the next line begins
                // after the marker.
                if (text[pos] == -2) {
                    if (measureShorts(text, lineStart, pos) > width - 12) {
                        breaks[count++] = lineStart;
                        breaks[count++] = (short) (lastBreak + 1);
                    } else {
                        breaks[count++] = lineStart;
                    }
                    lineStart = (short) (pos + 1);
                    lastBreak = (short) (pos + 1);
                } else {
                    // Wrapping is per glyph, with a 12 pixel margin: once lineStart..pos is too
                    // wide, lastBreak is pos - 1, so the new line begins at the glyph that did not
                    // fit.
                    if (measureShorts(text, lineStart, pos) > width - 12) {
                        breaks[count++] = lineStart;
                        lineStart = (short) (lastBreak + 1);
                    }
                    lastBreak = pos;
                }
            }
            // The last line is tested against the full width, not width - 12.
            if (measureShorts(text, lineStart, pos) > width) {
                breaks[count++] = lineStart;
                breaks[count++] = (short) (lastBreak + 1);
            } else {
                breaks[count++] = lineStart;
            }
            // The result holds the line starts plus one end offset, so line i spans result[i] to
            // result[i + 1]. Empty text gives just [start, start].
            short[] result = new short[count + 1];
            for (byte b = 0; b < count; b++) {
                result[b] = (short) (breaks[b] + start);
            }
            result[count] = (short) (text.length + start);
            return result;
        }
        return null;
    }
}
