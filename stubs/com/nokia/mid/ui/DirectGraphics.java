// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: drawImage with the
// flips its callers pass, done through MIDP 2.0 drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Only the two flip bits of manipulation are read in this stub; the Nokia API also applies its
     * ROTATE_90, ROTATE_180 and ROTATE_270 bits.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        if (flipH && flipV) {
            transform = Sprite.TRANS_ROT180;
        } else if (flipH) {
            transform = Sprite.TRANS_MIRROR;
        } else if (flipV) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
