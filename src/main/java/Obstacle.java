import javax.microedition.lcdui.Image;

/**
 * The bullet kinds from zidan_0.dat: the image each kind draws and whether it pierces what it hits.
 */
public final class Obstacle
{
    /**
     * Per bullet kind, the index into images it draws.
     */
    static byte[] imageIndex;
    static boolean[] piercing;

    /** The bullet images, /zidan/N.io, loaded by GameMap.loadBulletImages. */
    static Image[] images;
}
