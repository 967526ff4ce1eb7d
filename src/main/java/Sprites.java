import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation table (.ct) and its images (.pkg).
 *
 * A .ct file holds a short frame count; each frame a short piece count and, per piece, five
 * shorts: image index, x offset, y offset, width and height. Then a short action count; each action
 * a short length and that many frame ids. A .pkg file holds a short image count and, per image, an
 * int length followed by that many bytes of PNG data.
 */
public final class Sprites
{
    /** pieces[frame][piece] = {image, dx, dy, width, height} */
    short[][][] pieces;

    /** frames[action][i] is the frame id drawn at step i of the action. */
    short[][] frames;

    public static Sprites load(String path)
    {
        Sprites sprite = new Sprites();
        try
        {
            DataInputStream in = new DataInputStream(AppMidlet.class.getResourceAsStream(path));
            // On a failed read the later arrays stay null, and the half-filled Sprites is still
            // returned.
            sprite.pieces = new short[in.readShort()][][];
            for (int f = 0; f < sprite.pieces.length; f++)
            {
                sprite.pieces[f] = new short[in.readShort()][5];
                for (int p = 0; p < sprite.pieces[f].length; p++)
                {
                    for (int k = 0; k < 5; k++)
                    {
                        sprite.pieces[f][p][k] = in.readShort();
                    }
                }
            }
            sprite.frames = new short[in.readShort()][];
            for (int a = 0; a < sprite.frames.length; a++)
            {
                sprite.frames[a] = new short[in.readShort()];
                for (int i = 0; i < sprite.frames[a].length; i++)
                {
                    sprite.frames[a][i] = in.readShort();
                }
            }
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return sprite;
    }

    /**
     * Reads the package's images. The name prefix is the one every caller passes, "f"; the
     * package holds the images in order, so it is not looked up.
     */
    public static Image[] loadImages(Sprites sprite, String path, String prefix)
    {
        // Stays empty unless the package opens; after a read failure the array keeps its length,
        // with null entries past the last image read.
        Image[] images = new Image[0];
        try
        {
            DataInputStream in = new DataInputStream(AppMidlet.class.getResourceAsStream(path));
            images = new Image[in.readShort()];
            for (int i = 0; i < images.length; i++)
            {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                images[i] = Image.createImage(data, 0, data.length);
            }
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return images;
    }

    /**
     * Draws frame frameId with its origin at x, y. A flip mirrors every piece and its offset
     * around the origin.
     */
    public static void drawFrame(Graphics g, Image[] images, Sprites sprite, int frameId, int x, int y, boolean flipX, boolean flipY)
    {
        // Graphics transform codes: 0 none, 1 mirror with 180 turn (a vertical flip), 2 mirror, 3
        // 180 turn (both flips).
        int transform = flipX ? (flipY ? 3 : 2) : (flipY ? 1 : 0);
        short[][] frame = sprite.pieces[frameId];
        for (int p = 0; p < frame.length; p++)
        {
            // Flipped, a piece at dx 4 and width 10 covers x - 14 to x - 4, mirroring x + 4 to x +
            // 14.
            int px = flipX ? x - frame[p][1] - frame[p][3] : x + frame[p][1];
            int py = flipY ? y - frame[p][2] - frame[p][4] : y + frame[p][2];
            Image image = images[frame[p][0]];
            // Anchor 20 is TOP | LEFT. Each piece draws its whole image, so the table's width and
            // height matter only for flipping and bounds.
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, px, py, 20);
        }
    }

    /**
     * out receives x, y, width and height of the box around the frame at step frame of action,
     * drawn at x, y, grown by the four margins.
     */
    public static void getBounds(Sprites sprite, int left, int top, int right, int bottom, int x, int y, int action, int frame, int[] out)
    {
        // frame is a step of the action and is turned into a frame id here.
        short[][] pieces = sprite.pieces[sprite.frames[action][frame]];
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int p = 0; p < pieces.length; p++)
        {
            minX = Math.min(minX, pieces[p][1]);
            minY = Math.min(minY, pieces[p][2]);
            maxX = Math.max(maxX, pieces[p][1] + pieces[p][3]);
            maxY = Math.max(maxY, pieces[p][2] + pieces[p][4]);
        }
        out[0] = x + minX - left;
        out[1] = y + minY - top;
        // Pieces spanning -8 to 8 with left 2 and right 3 give width 16 + 5 = 21 and out[0] = x -
        // 10.
        out[2] = maxX - minX + left + right;
        out[3] = maxY - minY + top + bottom;
    }
}
