import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Bullet
{

    public Bullet(int i, int j, int k, int l)
    {
        hitPoint = new int[2];
        frameIndex = 0;
        topLeft = new int[2];
        topRight = new int[2];
        bottomLeft = new int[2];
        bottomRight = new int[2];
        tmp = 0;
        posX = i;
        posY = j;
        direction = k;
        typeIndex = l;
        frameIndex = table[l][4];
        int newState = lastState;
        if(lastState != newState)
        {
            lastState = newState;
            ageTicks = 0;
        }
        updateRects();
    }

    public static void loadTable(String s)
    {
        DataInputStream datainputstream;
        InputStream inputstream;
        datainputstream = null;
        inputstream = null;
        int i;
        int j;
        try
        {
            Object obj = new Object();
            inputstream = AppMidlet.class.getResourceAsStream(s);
            datainputstream = new DataInputStream(inputstream);
            i = datainputstream.readShort();
            j = datainputstream.readShort();
            table = new short[i][j];
            for(int k = 0; k < i; k++)
            {
                for(int l = 0; l < j; l++)
                    table[k][l] = datainputstream.readShort();

            }

            Obstacle.imageIndex = new byte[table.length];
            for(int n = 0; n < table.length; n++)
                Obstacle.imageIndex[n] = (byte)table[n][0];

            Obstacle.piercing = new boolean[table.length];
            for(int n = 0; n < table.length; n++)
            {
                Obstacle.piercing[n] = true;
                if(table[n][1] == 1)
                    Obstacle.piercing[n] = false;
            }

            GameMap.tileProps = new short[table.length][];
            for(int n = 0; n < table.length; n++)
            {
                GameMap.tileProps[n] = new short[2];
                GameMap.tileProps[n][0] = table[n][2];
                GameMap.tileProps[n][1] = table[n][3];
            }

            datainputstream.close();
            inputstream.close();
        }
        catch(Exception exception) { }
    }

    static void runGc()
    {
        System.gc();
    }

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

    public final void paint(Graphics graphics)
    {
        if(!GameScreen.skipFlag && !GameScreen.paused && !GameScreen.shopOpen)
        {
            switch(direction)
            {
            case 0:
                move(0, -frameIndex);
                break;

            case 1:
                move(0, frameIndex);
                break;

            case 2:
                move(-frameIndex, 0);
                break;

            case 3:
                move(frameIndex, 0);
                break;
            }
            updateRects();
        }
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

    private void move(int i, int j)
    {
        posX += i;
        posY += j;
    }

    public final void explode(boolean flag)
    {
        if(!Obstacle.piercing[typeIndex])
            dead = true;
        Explosion explosion = new Explosion();
        explosion.start(hitPoint[0], hitPoint[1], 2);
        PlayerTank.explosions.addElement(explosion);
    }

    public final boolean hitsTarget()
    {
        if(dead)
            return true;
        boolean flag;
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
            flag = false;
        else
        if(GameMap.isBlockedBy(this))
        {
            GameScreen.instance.nextStage();
            flag = true;
        } else
        {
            hit = false;
            tmp = GameMap.getTileAtPixel(topLeft);
            if(tmp >= GameMap.tileProps[typeIndex][0] && tmp <= GameMap.tileProps[typeIndex][1])
                hit = true;
            tmp = GameMap.getTileAtPixel(topRight);
            if(tmp >= GameMap.tileProps[typeIndex][0] && tmp <= GameMap.tileProps[typeIndex][1])
                hit = true;
            tmp = GameMap.getTileAtPixel(bottomLeft);
            if(tmp >= GameMap.tileProps[typeIndex][0] && tmp <= GameMap.tileProps[typeIndex][1])
                hit = true;
            tmp = GameMap.getTileAtPixel(bottomRight);
            if(tmp >= GameMap.tileProps[typeIndex][0] && tmp <= GameMap.tileProps[typeIndex][1])
                hit = true;
            if(hit)
            {
                Explosion explosion = new Explosion();
                explosion.start(hitPoint[0], hitPoint[1], 2);
                PlayerTank.explosions.addElement(explosion);
            }
            flag = hit;
        }
        if(flag && !Obstacle.piercing[typeIndex])
            return true;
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
        if(offScreen)
            return true;
        else
            return false;
    }

    int posX;
    int posY;
    static int width = 10;
    static int height = 10;
    private int hitPoint[];
    private int frameIndex;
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
    private int tmp;

}
