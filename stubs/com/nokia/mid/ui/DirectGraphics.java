// Stand-in for Nokia's UI API (served by no registry here): drawPixels for 16-bit 4444 ARGB pixels,
// drawn through Graphics.drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    // Widens each 4-bit channel to 8 bits (0xF becomes 0xFF); manipulation is not used by callers.
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        // Format is ignored and every pixel is read as 4444 ARGB; Nokia's drawPixels decodes by
        // format and applies manipulation's flips and rotations.
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                int argb = 0;
                for (int shift = 0; shift < 16; shift += 4) {
                    argb |= ((p >> shift) & 0xF) * 0x11 << (shift * 2);
                }
                rgb[row * width + col] = transparency ? argb : argb | 0xFF000000;
            }
        }
        graphics.drawRGB(rgb, 0, width, x, y, width, height, true);
    }
}
