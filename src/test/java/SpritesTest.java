import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The explosion and tank sprites, loaded from their .ct and .pkg files. */
public class SpritesTest
{
    @BeforeClass
    public static void load() throws Exception
    {
        GameHost.toMainMenu();
    }

    private static boolean painted(Image image, int x, int y)
    {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Any pixel that is not white counts as painted. Alpha is ignored.
        return (pixel[0] & 0xffffff) != 0xffffff;
    }

    @Test
    public void anExplosionDrawsItsFramesInOrderThenEnds()
    {
        Image image = Image.createImage(64, 64);
        Graphics g = image.getGraphics();
        Explosion explosion = new Explosion();
        // start takes map coordinates, so adding the view offset puts the centre at (32, 32) in
        // the image.
        explosion.start(32 + GameMap.viewX, 32 + GameMap.viewY, 2);
        // Frame n is a block 8(n+1) wide, centred on the explosion.
        for (int n = 0; n < 4; n++)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 64, 64);
            assertTrue(explosion.updateAndDraw(g));
            // Frame n reaches 4(n + 1) px right of centre. For n = 0, column 35 is painted and 36
            // is not.
            assertTrue(painted(image, 32 + 4 * (n + 1) - 1, 32));
            assertFalse(painted(image, 32 + 4 * (n + 1), 32));
        }
        // After four frames the fifth call reports the explosion finished.
        assertFalse(explosion.updateAndDraw(g));
        assertFalse(explosion.active);
    }

    @Test
    public void boundsCoverEveryPieceOfTheFrame()
    {
        int[] bounds = new int[4];
        // The hero facing up: a 24 px body and the barrel standing 4 px above it.
        Sprites.getBounds(SpriteCache.tankSprites[Assets.tankTypeCount - 1], 0, 0, 0, 0, 100, 50, 0, 1, bounds);
        // The body is 24 wide, centred on 100, so it starts at 100 - 12 = 88. The top is 50 - 12 -
        // 4 = 34 with the barrel, so the height is 24 + 4 = 28.
        assertEquals(88, bounds[0]);
        assertEquals(34, bounds[1]);
        assertEquals(24, bounds[2]);
        assertEquals(28, bounds[3]);
    }
}
