import javax.microedition.lcdui.Graphics;

/**
 * The menus' cursor tank. The menus place the tank they control (moveCursor); the controller's
 * own x, y glide there at the tank's speed, up and down along the menu, then sideways.
 */
public final class TankController
{
    private Tank tank;
    boolean autoPilot;
    /** Set while the cursor still has to travel up or down to its target. */
    boolean moving;
    int[] target = new int[2];
    int x;
    int y;
    private byte direction;
    private int step;

    public TankController(Tank tank)
    {
        this.tank = tank;
        x = tank.x;
        y = tank.y;
    }

    public final void update()
    {
        target[0] = tank.x;
        target[1] = tank.y;
        // moving holds while the cursor's y differs from the tank's.
        moving = y != target[1];
        if (moving && autoPilot)
        {
            // With autoPilot, x jumps to the target at once while y is still travelling.
            x = target[0];
        }
    }

    public final void setDirection(byte direction)
    {
        this.direction = direction;
    }

    /** One step of tank.speed along the direction, stopping at the target. */
    public final void move()
    {
        if (direction < 2)
        {
            // Clamped at the target: speed 5 from 12 toward 20 stops at 20, not 22.
            y = y < target[1] ? Math.min(target[1], y + tank.speed) : Math.max(target[1], y - tank.speed);
        }
        else
        {
            x = x < target[0] ? Math.min(target[0], x + tank.speed) : Math.max(target[0], x - tank.speed);
        }
    }

    public final void paintShadow(Graphics g)
    {
        if (Assets.shadowImages != null && Assets.shadowImages[step % 2] != null)
        {
            // Anchor 3 is HCENTER | VCENTER; the two shadow images alternate with the frame step.
            g.drawImage(Assets.shadowImages[step % 2], x, y + 12, 3);
        }
    }

    public final void paint(Graphics g)
    {
        if (SpriteCache.tankSprites == null)
        {
            return;
        }
        // Always the last tank sprite, the hero's, drawing the action numbered by direction.
        Sprites sprite = SpriteCache.tankSprites[Assets.tankTypeCount - 1];
        short[] frames = sprite.frames[direction];
        step = (step + 1) % frames.length;
        Sprites.drawFrame(g, SpriteCache.tankImages[Assets.tankTypeCount - 1], sprite, frames[step], x, y, false, false);
    }
}
