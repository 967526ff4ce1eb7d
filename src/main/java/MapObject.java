import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A thing on the map: a static image (/map/typeId.io) or an animation. Animated objects of kind 1
 * use the sprite typeTableC[typeId][2] from /things/c; the others use typeTableZ[typeId][3] from
 * /things/z, over the background sprite typeTableZ[typeId][4] from /things/b (-1 for none).
 */
public final class MapObject
{
    /** Rows of the kind 1 objects, from bigTile_c. */
    static short[][] typeTableC;

    /** Rows of the other objects, from bigTile_z. */
    static short[][] typeTableZ;

    int kind;
    int typeId;
    boolean animated;
    int posX;
    int posY;
    int width;
    int height;
    Image image;
    Sprites spriteData;
    Image[] spriteImages;
    Sprites backSpriteData;
    Image[] backSpriteImages;
    int actionIndex;
    int frameIndex;
    int[] topLeft;
    int[] topRight;
    int[] bottomLeft;
    int[] bottomRight;
    int[] topCenter;
    int[] bottomCenter;
    int[] leftCenter;
    int[] rightCenter;

    /** Reads bigTile_c: row count, column count, then the shorts row by row. */
    public static void loadTypeTableC(String path)
    {
        try
        {
            DataInputStream in = new DataInputStream(AppMidlet.class.getResourceAsStream(path));
            typeTableC = Tank.readTable(in);
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each corner and edge point is an {x, y} pair, starting at 0, 0.
     */
    public final void init()
    {
        topLeft = new int[2];
        topRight = new int[2];
        bottomLeft = new int[2];
        bottomRight = new int[2];
        topCenter = new int[2];
        bottomCenter = new int[2];
        leftCenter = new int[2];
        rightCenter = new int[2];
    }

    public final int sortKey()
    {
        return posY;
    }

    public final int secondarySortKey()
    {
        return posX;
    }

    /**
     * Restarts the new action from its first frame.
     */
    public final void setState(int action)
    {
        actionIndex = action;
        frameIndex = 0;
    }

    public final void draw(Graphics g)
    {
        int x = posX - GameMap.viewX;
        int y = posY - GameMap.viewY;
        if (!animated)
        {
            // Anchor 20 is TOP | LEFT, so posX, posY is the top left corner of the static image.
            g.drawImage(image, x, y, 20);
            return;
        }
        if (backSpriteData != null)
        {
            // The background always plays action 0; the modulo keeps frameIndex in range although
            // it counts the front action's steps.
            Sprites.drawFrame(g, backSpriteImages, backSpriteData, backSpriteData.frames[0][frameIndex % backSpriteData.frames[0].length], x, y,
                false, false);
        }
        short[] action = spriteData.frames[actionIndex];
        // frameIndex is advanced after drawing, so it wraps here: a 4-frame action draws steps 0,
        // 1, 2, 3, 0.
        if (frameIndex >= action.length)
        {
            frameIndex = 0;
        }
        Sprites.drawFrame(g, spriteImages, spriteData, action[frameIndex], x, y, false, false);
        frameIndex++;
    }
}
