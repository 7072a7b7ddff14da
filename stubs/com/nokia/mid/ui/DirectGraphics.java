// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: drawPixels for the
// 444 (12-bit RGB) and 4444 (16-bit ARGB) formats, with no manipulation, a flip (0x2000
// horizontal, 0x4000 vertical) or a counter-clockwise rotation by 90, 180 or 270 degrees, drawn
// for real through the MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        boolean alpha = transparency && format == 4444;
        int rotation = manipulation & 0x1ff;
        boolean quarter = rotation == 90 || rotation == 270;
        int outW = quarter ? height : width;
        int outH = quarter ? width : height;
        int[] argb = new int[outW * outH];
        for (int sy = 0; sy < height; sy++) {
            for (int sx = 0; sx < width; sx++) {
                int p = pixels[offset + sy * scanlength + sx] & 0xffff;
                int a = alpha ? (p >> 12) * 17 : 255;
                // Any format but 4444 is unpacked as 444 here, whereas Nokia decodes 565 pixels as
                // 5-6-5 bits.
                int c = a << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
                int fx = (manipulation & 0x2000) != 0 ? width - 1 - sx : sx;
                int fy = (manipulation & 0x4000) != 0 ? height - 1 - sy : sy;
                int dx = fx;
                int dy = fy;
                if (rotation == 90) {
                    dx = fy;
                    dy = width - 1 - fx;
                } else if (rotation == 180) {
                    dx = width - 1 - fx;
                    dy = height - 1 - fy;
                } else if (rotation == 270) {
                    dx = height - 1 - fy;
                    dy = fx;
                }
                argb[dy * outW + dx] = c;
            }
        }
        graphics.drawImage(Image.createRGBImage(argb, outW, outH, alpha), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
