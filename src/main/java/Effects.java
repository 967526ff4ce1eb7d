/**
 * Loads the shared animations once: the explosion, and the coin and heal animations of the
 * popups.
 */
public final class Effects
{
    public static void init()
    {
        // Only the explosion slot is tested, so all three animations load together on the first
        // call and later calls load nothing.
        if (SpriteCache.explosionSprites[0] == null)
        {
            SpriteCache.explosionSprites[0] = Sprites.load("/things/explode.ct");
            SpriteCache.explosionImages[0] = Sprites.loadImages(SpriteCache.explosionSprites[0], "/things/explode.pkg", "f");
            Tank.coinAnim = Sprites.load("/things/coin.ct");
            Tank.coinSprite = Sprites.loadImages(Tank.coinAnim, "/things/coin.pkg", "f");
            Tank.healAnim = Sprites.load("/things/heal.ct");
            Tank.healSprite = Sprites.loadImages(Tank.healAnim, "/things/heal.pkg", "f");
        }
    }
}
