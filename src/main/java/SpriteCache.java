import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sprite caches shared by every screen, and the base of a running animation: sprite with its
 * images, played once through its action (or looped), at spriteX, spriteY on the map.
 */
public class SpriteCache
{
    static Sprites[] tankSprites;
    static Image[][] tankImages;
    static Sprites[] cSpriteData = new Sprites[16];
    static Image[][] cSpriteImages = new Image[16][];
    static Sprites[] zSpriteData = new Sprites[16];
    static Image[][] zSpriteImages = new Image[16][];
    static Sprites[] bSpriteData = new Sprites[16];
    static Image[][] bSpriteImages = new Image[16][];

    /** The explosion animation and its images, loaded by Effects.init. */
    static Sprites[] explosionSprites = new Sprites[1];
    static Image[][] explosionImages = new Image[1][];

    Sprites sprite;
    Image[] images;
    int spriteX;
    int spriteY;
    int action;
    int step;
    boolean loop;

    /** Set once an animation that does not loop has shown its last frame. */
    boolean finished;

    public final void drawAt(Graphics g, int x, int y)
    {
        // Without a sprite, or after a finished run, nothing is drawn and step does not advance.
        if (sprite == null || finished)
        {
            return;
        }
        // Wraps a step left past the end, as after a change of action.
        if (step >= sprite.frames[action].length)
        {
            step = 0;
        }
        Sprites.drawFrame(g, images, sprite, sprite.frames[action][step], x, y, false, false);
        step++;
        // A run that does not loop stops after its last frame; setting loop afterwards does not
        // clear finished.
        if (step >= sprite.frames[action].length && !loop)
        {
            finished = true;
        }
    }

    /** Draws at spriteX, spriteY on the map. */
    public final void draw(Graphics g)
    {
        drawAt(g, spriteX - GameMap.viewX, spriteY - GameMap.viewY);
    }
}
