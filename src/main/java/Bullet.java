import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A projectile moving straight in one of four directions with a 10-by-10 box whose four corners
 * are tested against map tiles. Per-type data comes from the static table, so loadTable must run
 * before any bullet is built.
 */
public final class Bullet
{

    public Bullet(int x, int y, int direction, int kind)
    {
        hitPoint = new int[2];
        speed = 0;
        topLeft = new int[2];
        topRight = new int[2];
        bottomLeft = new int[2];
        bottomRight = new int[2];
        tile = 0;
        posX = x;
        posY = y;
        this.direction = direction;
        typeIndex = kind;
        // Column 4 of the type's row is the step in pixels per unmoved frame; kind must be a valid
        // row of table.
        speed = table[kind][4];
        int newState = lastState;
        if(lastState != newState)
        {
            lastState = newState;
            ageTicks = 0;
        }
        updateRects();
    }

    /**
     * Resource layout: two shorts give rows and columns, then rows*columns shorts row by row.
     * Columns 0 to 4 are read per type, so columns must be at least 5. Any read error is swallowed
     * and leaves the tables partly filled.
     */
    public static void loadTable(String path)
    {
        DataInputStream in;
        InputStream stream;
        in = null;
        stream = null;
        int rows;
        int columns;
        try
        {
            stream = AppMidlet.class.getResourceAsStream(path);
            in = new DataInputStream(stream);
            rows = in.readShort();
            columns = in.readShort();
            table = new short[rows][columns];
            for(int r = 0; r < rows; r++)
            {
                for(int c = 0; c < columns; c++)
                    table[r][c] = in.readShort();

            }

            // The cast to byte keeps only image indices in -128..127.
            Obstacle.imageIndex = new byte[table.length];
            for(int n = 0; n < table.length; n++)
                Obstacle.imageIndex[n] = (byte)table[n][0];

            Obstacle.piercing = new boolean[table.length];
            for(int n = 0; n < table.length; n++)
            {
                // A type stops on impact only when column 1 is exactly 1; every other value leaves
                // it piercing.
                Obstacle.piercing[n] = true;
                if(table[n][1] == 1)
                    Obstacle.piercing[n] = false;
            }

            // Each row holds the inclusive range of tile ids that count as a hit for that bullet
            // type.
            GameMap.tileProps = new short[table.length][];
            for(int n = 0; n < table.length; n++)
            {
                GameMap.tileProps[n] = new short[2];
                GameMap.tileProps[n][0] = table[n][2];
                GameMap.tileProps[n][1] = table[n][3];
            }

            in.close();
            stream.close();
        }
        catch(Exception exception) { }
    }

    static void runGc()
    {
        System.gc();
    }

    /**
     * The box starts 5 px up and left of posX/posY, so with a size of 10 posX/posY is its center.
     * Example: pos (40,60) gives topLeft (35,55), bottomRight (45,65) and hitPoint (40,60).
     */
    public final void updateRects()
    {
        topLeft[0] = posX - 5;
        topLeft[1] = posY - 5;
        topRight[0] = topLeft[0] + width;
        topRight[1] = topLeft[1];
        bottomLeft[0] = topLeft[0];
        bottomLeft[1] = topLeft[1] + height;
        bottomRight[0] = topLeft[0] + width;
        bottomRight[1] = topLeft[1] + height;
        hitPoint[0] = topLeft[0] + width / 2;
        hitPoint[1] = topLeft[1] + height / 2;
    }

    /**
     * Moves and draws in one call; movement stops while skipped, paused or in the shop, but the
     * bullet is still drawn in place.
     */
    public final void paint(Graphics graphics)
    {
        if(!GameScreen.skipFlag && !GameScreen.paused && !GameScreen.shopOpen)
        {
            // 0 up, 1 down, 2 left, 3 right in screen coordinates where y grows downward; any
            // other value does not move.
            switch(direction)
            {
            case 0:
                move(0, -speed);
                break;

            case 1:
                move(0, speed);
                break;

            case 2:
                move(-speed, 0);
                break;

            case 3:
                move(speed, 0);
                break;
            }
            updateRects();
        }
        // Each direction passes its own transform code to drawRegion; a direction outside 0..3
        // draws nothing.
        switch(direction)
        {
        case 0:
            Tiles.drawRegion(graphics, Obstacle.images[Obstacle.imageIndex[typeIndex]], 0, 0, Obstacle.images[Obstacle.imageIndex[typeIndex]].getWidth(), Obstacle.images[Obstacle.imageIndex[typeIndex]].getHeight(), posX - GameMap.viewX, posY - GameMap.viewY, 0, 3);
            break;

        case 1:
            Tiles.drawRegion(graphics, Obstacle.images[Obstacle.imageIndex[typeIndex]], 0, 0, Obstacle.images[Obstacle.imageIndex[typeIndex]].getWidth(), Obstacle.images[Obstacle.imageIndex[typeIndex]].getHeight(), posX - GameMap.viewX, posY - GameMap.viewY, 1, 3);
            break;

        case 2:
            Tiles.drawRegion(graphics, Obstacle.images[Obstacle.imageIndex[typeIndex]], 0, 0, Obstacle.images[Obstacle.imageIndex[typeIndex]].getWidth(), Obstacle.images[Obstacle.imageIndex[typeIndex]].getHeight(), posX - GameMap.viewX, posY - GameMap.viewY, 6, 3);
            break;

        case 3:
            Tiles.drawRegion(graphics, Obstacle.images[Obstacle.imageIndex[typeIndex]], 0, 0, Obstacle.images[Obstacle.imageIndex[typeIndex]].getWidth(), Obstacle.images[Obstacle.imageIndex[typeIndex]].getHeight(), posX - GameMap.viewX, posY - GameMap.viewY, 5, 3);
            break;
        }
        ageTicks++;
        Assets.resetClip(graphics);
    }

    private void move(int dx, int dy)
    {
        posX += dx;
        posY += dy;
    }

    /**
     * A non-piercing bullet is marked dead and removed at the next hitsTarget; a piercing one
     * keeps flying. The explosion is added either way.
     */
    public final void explode(boolean flag)
    {
        if(!Obstacle.piercing[typeIndex])
            dead = true;
        Explosion explosion = new Explosion();
        explosion.start(hitPoint[0], hitPoint[1], 2);
        PlayerTank.explosions.addElement(explosion);
    }

    /**
     * Returns true when the bullet should be removed: already dead, a non-piercing bullet that hit
     * something, or its leading edge reaching the screen border. Only the edge in the direction of
     * travel is checked.
     */
    public final boolean hitsTarget()
    {
        if(dead)
            return true;
        boolean blocked;
        boolean offScreen = false;
        updateRects();
        screenX = topLeft[0] - GameMap.viewX;
        screenY = topLeft[1] - GameMap.viewY;
        switch(direction)
        {
        case 0:
            if(screenY <= 0)
                offScreen = true;
            break;

        case 1:
            if(screenY + height >= GameMap.screenH)
                offScreen = true;
            break;

        case 2:
            if(screenX <= 0)
                offScreen = true;
            break;

        case 3:
            if(screenX + width >= GameMap.screenW)
                offScreen = true;
            break;
        }
        // Collisions are only checked while the bullet is inside the view
        if(offScreen)
            blocked = false;
        else
        if(GameMap.isBlockedBy(this))
        {
            // When the map reports this bullet as blocked, the stage advances before the hit is
            // returned.
            GameScreen.instance.nextStage();
            blocked = true;
        } else
        {
            hit = false;
            // Any of the four corners inside the type's tile range counts, and one explosion is
            // added however many corners hit. Example: range 3..7 with corners on tiles 1, 4, 0, 9
            // is a hit.
            tile = GameMap.getTileAtPixel(topLeft);
            if(tile >= GameMap.tileProps[typeIndex][0] && tile <= GameMap.tileProps[typeIndex][1])
                hit = true;
            tile = GameMap.getTileAtPixel(topRight);
            if(tile >= GameMap.tileProps[typeIndex][0] && tile <= GameMap.tileProps[typeIndex][1])
                hit = true;
            tile = GameMap.getTileAtPixel(bottomLeft);
            if(tile >= GameMap.tileProps[typeIndex][0] && tile <= GameMap.tileProps[typeIndex][1])
                hit = true;
            tile = GameMap.getTileAtPixel(bottomRight);
            if(tile >= GameMap.tileProps[typeIndex][0] && tile <= GameMap.tileProps[typeIndex][1])
                hit = true;
            if(hit)
            {
                Explosion explosion = new Explosion();
                explosion.start(hitPoint[0], hitPoint[1], 2);
                PlayerTank.explosions.addElement(explosion);
            }
            blocked = hit;
        }
        // Piercing bullets fall through, so for them only reaching the screen edge ends the
        // flight.
        if(blocked && !Obstacle.piercing[typeIndex])
            return true;
        // The box and screen position are taken again after collision handling, and this second
        // edge test gives the result.
        updateRects();
        screenX = topLeft[0] - GameMap.viewX;
        screenY = topLeft[1] - GameMap.viewY;
        offScreen = false;
        switch(direction)
        {
        case 0:
            if(screenY <= 0)
                offScreen = true;
            break;

        case 1:
            if(screenY + height >= GameMap.screenH)
                offScreen = true;
            break;

        case 2:
            if(screenX <= 0)
                offScreen = true;
            break;

        case 3:
            if(screenX + width >= GameMap.screenW)
                offScreen = true;
            break;
        }
        return offScreen;
    }

    int posX;
    int posY;
    /**
     * Static, so every bullet shares one box size.
     */
    static int width = 10;
    static int height = 10;
    private int hitPoint[];
    private int speed;
    int direction;
    private int typeIndex;
    private int ageTicks;
    private int lastState;
    boolean dead;
    static short table[][];
    private int screenX;
    private int screenY;
    int topLeft[];
    private int topRight[];
    private int bottomLeft[];
    private int bottomRight[];
    private boolean hit;
    private int tile;

}
