import javax.microedition.lcdui.Graphics;

/**
 * A one-shot effect placed in world coordinates and drawn relative to the view.
 */
public final class Explosion extends SpriteCache
{

    public Explosion()
    {
    }

    public final void start(int x, int y, int kind)
    {
        centerX = x;
        centerY = y;
        active = true;
        // The type always ends up 2 here, whatever kind is passed.
        if(type != 2)
            type = 2;
        // The sprite is assigned only on the first start, so a reused explosion keeps its images.
        if(sprite == null)
        {
            sprite = SpriteCache.explosionSprites[0];
            images = SpriteCache.explosionImages[0];
        }
    }

    /**
     * Returns false once inactive; when finished is set the explosion turns inactive and is not
     * drawn that frame.
     */
    public final boolean updateAndDraw(Graphics graphics)
    {
        if(!active)
            return false;
        // Types 5 and 10 follow the screen center instead of their start point.
        if(type == 10 || type == 5)
        {
            centerX = GameScreen.centerX();
            centerY = GameScreen.centerY();
        }
        if(type > 5 && type < 10)
            if(((Actor)null).facing == 0)
            {
                centerX = ((SpriteCache)null).spriteX + ((Actor)null).width / 2;
                centerY = ((SpriteCache)null).spriteY;
            } else
            if(((Actor)null).facing == 1)
            {
                centerX = ((SpriteCache)null).spriteX + ((Actor)null).width / 2;
                centerY = ((SpriteCache)null).spriteY + ((Actor)null).height;
            } else
            if(((Actor)null).facing == 2)
            {
                centerX = ((SpriteCache)null).spriteX;
                centerY = ((SpriteCache)null).spriteY + ((Actor)null).height / 2;
            } else
            {
                centerX = ((SpriteCache)null).spriteX + ((Actor)null).width;
                centerY = ((SpriteCache)null).spriteY + ((Actor)null).height / 2;
            }
        if(type > 11)
            if(((Actor)null).facing == 0)
            {
                centerX = ((SpriteCache)null).spriteX + ((Actor)null).width / 2;
                centerY = ((SpriteCache)null).spriteY + ((Actor)null).height;
            } else
            if(((Actor)null).facing == 1)
            {
                centerX = ((SpriteCache)null).spriteX + ((Actor)null).width / 2;
                centerY = ((SpriteCache)null).spriteY;
            } else
            if(((Actor)null).facing == 2)
            {
                centerX = ((SpriteCache)null).spriteX + ((Actor)null).width;
                centerY = ((SpriteCache)null).spriteY + ((Actor)null).height / 2;
            } else
            {
                centerX = ((SpriteCache)null).spriteX;
                centerY = ((SpriteCache)null).spriteY + ((Actor)null).height / 2;
            }
        if(finished)
        {
            active = false;
            return false;
        }
        // World to screen: subtract the view origin.
        drawAt(graphics, centerX - GameMap.viewX, centerY - GameMap.viewY);
        Assets.resetClip(graphics);
        return active;
    }

    private int type;
    private int centerX;
    private int centerY;
    boolean active;
}
