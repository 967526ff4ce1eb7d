import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tank on the map. Enemies are built from a spawn cell (20 + type) and act by the behaviour of
 * their slot; the hero is the PlayerTank subclass.
 *
 * enemy_0.dat holds two tables, each a short row count, a short column count and the shorts row by
 * row. typeTable, one row per type (row 0 is the hero): 0 hp, 1 sprite, 2 speed, 3 bullet kind,
 * 4 reload ticks, 5 bounty, 6 damage per shot, 7 sight in tiles, 8 2 for a boss. behaviorTable,
 * one row per type: the behaviour of each slot 0 to 4, where 0 holds its place, 1 wanders and 2
 * chases the hero. Slot 4 is the one a redirect switches to.
 */
public class Tank extends Actor
{
    static short[][] typeTable;
    static short[][] behaviorTable;

    /** The upgrade level of each of the seven shop tracks; Assets saves and loads them. */
    static int[] attributes = new int[7];

    static Sprites coinAnim;
    static Image[] coinSprite;
    static Sprites healAnim;
    static Image[] healSprite;

    /** Counts frames, so that bullets move once a frame however often a tank is drawn. */
    static int frame;

    int speed;
    int bounty;
    int behavior;
    int sprite;
    int reload;
    /**
     * -1 means the action follows facing; otherwise that action index is drawn.
     */
    int animation = -1;
    private int step;
    /**
     * The value of frame when this tank's bullets were last painted.
     */
    private int bulletFrame = -1;
    /**
     * Set by heroInLine and used only after it returns a distance.
     */
    private byte lineFacing;
    Vector bullets = new Vector();

    public Tank(int x, int y, byte facing)
    {
        this.x = x;
        this.y = y;
        this.facing = facing;
    }

    /** tile is {row, column} of a spawn cell. */
    public Tank(int[] tile)
    {
        // A spawn tile is {row, column}; new enemies face down.
        this(tile[1] * GameMap.tileW, tile[0] * GameMap.tileH, (byte) 1);
        // Spawn cells hold 20 + type, so cell 23 gives type 3.
        typeId = GameMap.getCellAt(tile) - 20;
    }

    public final void init()
    {
        hp = typeTable[typeId][0];
        sprite = typeTable[typeId][1];
        speed = typeTable[typeId][2];
        bounty = typeTable[typeId][5];
        Assets.loadTankSprite(sprite);
        // Each boss raises the kills the stage asks for.
        if (typeTable[typeId][8] == 2)
        {
            GameScreen.requiredKills++;
        }
        // refresh reads both tables, so typeId and aiMode must be set first.
        refresh();
    }

    /** A short row count, a short column count, then the shorts row by row. */
    static short[][] readTable(DataInputStream in) throws Exception
    {
        // Java evaluates the dimensions left to right, so the row count is read before the column
        // count.
        short[][] table = new short[in.readShort()][in.readShort()];
        for (int i = 0; i < table.length; i++)
        {
            for (int j = 0; j < table[i].length; j++)
            {
                table[i][j] = in.readShort();
            }
        }
        return table;
    }

    public static void loadTypeTable(String path)
    {
        try
        {
            DataInputStream in = new DataInputStream(AppMidlet.class.getResourceAsStream(path));
            typeTable = readTable(in);
            // behaviorTable follows typeTable in the same stream, so the order of the reads
            // matters.
            behaviorTable = readTable(in);
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Reads levelUp_0.dat (see UnitData) and sets out the upgrade tracks. */
    public static void loadLevelUp(String path)
    {
        try
        {
            DataInputStream in = new DataInputStream(AppMidlet.class.getResourceAsStream(path));
            UnitData.table = readTable(in);
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Without the table, the derived arrays are left as they were.
            return;
        }
        short[][] table = UnitData.table;
        PlayerTank.dashDrain = table[0][0];
        PlayerTank.shieldDrain = table[0][1];
        PlayerTank.energyRecharge = table[0][2];
        PlayerTank.maxLevels = new int[attributes.length];
        PlayerTank.upgradeCosts = new int[attributes.length][];
        for (int n = 0; n < attributes.length; n++)
        {
            PlayerTank.maxLevels[n] = table[1 + n][0];
            // upgradeCosts[n][level] comes from column 7 + level of row 1 + n; a max level of 3
            // reads columns 7 to 9.
            PlayerTank.upgradeCosts[n] = new int[PlayerTank.maxLevels[n]];
            for (int level = 0; level < PlayerTank.maxLevels[n]; level++)
            {
                PlayerTank.upgradeCosts[n][level] = table[1 + n][7 + level];
            }
        }
    }

    public static void resetAttributes()
    {
        for (int n = 0; n < attributes.length; n++)
        {
            attributes[n] = 0;
        }
    }

    public void refresh()
    {
        // aiMode must lie within the type's behaviorTable row.
        behavior = behaviorTable[typeId][aiMode];
        animation = -1;
        reload = typeTable[typeId][4];
    }

    public final void setAnimation(int animation, boolean loop)
    {
        this.animation = animation;
        step = 0;
    }

    public final void setBehavior(int behavior, boolean force, byte slot)
    {
        // A unit walking or turning for a script keeps its behaviour unless forced; the slot
        // changes only together with it.
        if (force || !busy)
        {
            this.behavior = behavior;
            aiMode = slot;
        }
    }

    public void damage(int amount)
    {
        if (dead)
        {
            return;
        }
        // Hp is clamped at 0, and a dead tank ignores damage, so it dies and explodes only once.
        hp -= amount;
        if (hp <= 0)
        {
            hp = 0;
            dead = true;
            Explosion explosion = new Explosion();
            explosion.start(x + width / 2, y + height / 2, 2);
            PlayerTank.explosions.addElement(explosion);
            // Doubled rewards pay the bounty a second time.
            if (SmsForm.records[4][0] == 1)
            {
                GameScreen.instance.addKillPopup(x, y, bounty);
            }
        }
    }

    /**
     * Moves one step of speed pixels toward direction. Walls (GameMap.isWalkable at each corner)
     * and other living tanks stop it. Returns whether it moved.
     */
    final boolean move(int direction)
    {
        // The far corners use width - 1 and height - 1, the last pixels the tank covers, so it may
        // stand flush against a blocked tile.
        int nx = x + (direction == 2 ? -speed : direction == 3 ? speed : 0);
        int ny = y + (direction == 0 ? -speed : direction == 1 ? speed : 0);
        if (!GameMap.isWalkable(new int[] { nx, ny }) || !GameMap.isWalkable(new int[] { nx + width - 1, ny })
            || !GameMap.isWalkable(new int[] { nx, ny + height - 1 }) || !GameMap.isWalkable(new int[] { nx + width - 1, ny + height - 1 }))
        {
            return false;
        }
        // Before sprites is set only walls stop the tank.
        Actor[] others = Assets.instance.sprites;
        for (int i = 0; others != null && i < others.length; i++)
        {
            if (others[i] != this && !others[i].dead
                && Assets.checkOverlap(nx, ny, width - 1, height - 1, others[i].x, others[i].y, others[i].width - 1, others[i].height - 1))
            {
                return false;
            }
        }
        x = nx;
        y = ny;
        return true;
    }

    /** Fires count bullets of kind from the gun, side by side. */
    final void fire(int kind, int count)
    {
        int gunX = x + width / 2 + (facing == 2 ? -width / 2 : facing == 3 ? width / 2 : 0);
        int gunY = y + height / 2 + (facing == 0 ? -height / 2 : facing == 1 ? height / 2 : 0);
        for (int i = 0; i < count; i++)
        {
            // Bullets are 8 pixels apart: count 3 gives -8, 0, 8; an even count leans positive, so
            // count 2 gives 0 and 8.
            int offset = (i - (count - 1) / 2) * 8;
            bullets.addElement(new Bullet(gunX + (facing < 2 ? offset : 0), gunY + (facing < 2 ? 0 : offset), facing, kind));
        }
    }

    /**
     * Removes the bullets that left the view or hit a wall, and lets the others hit the first
     * target they touch for damage.
     */
    final void updateBullets(Vector targets, int damage)
    {
        // Runs backward so that removing a bullet does not skip the next one.
        for (int i = bullets.size() - 1; i >= 0; i--)
        {
            Bullet bullet = (Bullet) bullets.elementAt(i);
            if (bullet.hitsTarget())
            {
                bullets.removeElementAt(i);
                continue;
            }
            for (int t = 0; t < targets.size(); t++)
            {
                Actor target = (Actor) targets.elementAt(t);
                if (!target.dead && Assets.checkOverlap(bullet.topLeft[0], bullet.topLeft[1], Bullet.width, Bullet.height, target.x, target.y,
                    target.width, target.height))
                {
                    target.damage(damage);
                    bullet.explode(false);
                    // A bullet still alive after explode stays, yet the break lets it hurt only
                    // one target per tick.
                    if (bullet.dead)
                    {
                        bullets.removeElementAt(i);
                    }
                    break;
                }
            }
        }
    }

    /**
     * The distance to the hero along the axis the tank is aligned on, or -1 when not aligned;
     * lineFacing is then the direction toward the hero.
     */
    private int heroInLine()
    {
        PlayerTank hero = GameScreen.hero;
        int dx = hero.x - x;
        int dy = hero.y - y;
        // Vertical alignment is tested first, so when both hold the tank faces up or down.
        if (Math.abs(dx) < width / 2)
        {
            lineFacing = (byte) (dy < 0 ? 0 : 1);
            return Math.abs(dy);
        }
        if (Math.abs(dy) < height / 2)
        {
            lineFacing = (byte) (dx < 0 ? 2 : 3);
            return Math.abs(dx);
        }
        return -1;
    }

    public void update()
    {
        // busy is refreshed before any early return, so even a dead or paused tank reports it.
        busy = pathActive || turnActive;
        if (dead)
        {
            return;
        }
        if (GameScreen.skipFlag || GameScreen.shopOpen)
        {
            return;
        }
        Vector hero = new Vector();
        hero.addElement(GameScreen.hero);
        // Bullets already fired still hit the hero while paused or outside phase 1; only skipFlag
        // or the shop stops them.
        updateBullets(hero, typeTable[typeId][6]);
        if (GameScreen.paused || GameScreen.phase != 1 || GameScreen.hero.frozen)
        {
            return;
        }
        if (pathActive)
        {
            if (pathIndex < pathPoints.size())
            {
                int[] point = (int[]) pathPoints.elementAt(pathIndex);
                // Closes the x gap first, then the y gap.
                facing = (byte) (point[0] < x ? 2 : point[0] > x ? 3 : point[1] < y ? 0 : 1);
                // A blocked step also skips the point, so a scripted walk never stalls.
                if (!move(facing) || (x == point[0] && y == point[1]))
                {
                    pathIndex++;
                }
                return;
            }
            // The end of a scripted walk lets the script that started it (command 82) go on.
            pathActive = false;
            GameScreen.scriptWait = true;
        }
        int sight = typeTable[typeId][7] * GameMap.tileW;
        // move runs first, so a wanderer steps every tick; blocked, or when Assets.chance(3)
        // holds, it also turns at random.
        if (behavior == 1 && (!move(facing) || Assets.chance(3)))
        {
            facing = (byte) Assets.randomInt(0, 3);
        }
        else if (behavior == 2)
        {
            int dx = GameScreen.hero.x - x;
            int dy = GameScreen.hero.y - y;
            // Turns along the larger gap; a tie goes vertical.
            facing = (byte) (Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1));
            if (!move(facing))
            {
                facing = (byte) Assets.randomInt(0, 3);
                move(facing);
            }
        }
        if (reload > 0)
        {
            reload--;
        }
        int distance = heroInLine();
        // sight is tiles times tileW, and the same length is used for vertical gaps.
        if (distance >= 0 && distance <= sight)
        {
            facing = lineFacing;
            // The first enemy to see the hero calls the others.
            if (aiMode != 4)
            {
                // force ignores busy, and the aiMode check keeps a tank already in slot 4 from
                // raising redirect every tick.
                setBehavior(behaviorTable[typeId][4], true, (byte) 4);
                GameScreen.redirect = true;
            }
            // reload is counted down above, so the tank fires on the tick it reaches 0.
            if (reload == 0)
            {
                fire(typeTable[typeId][3], 1);
                reload = typeTable[typeId][4];
            }
        }
    }

    public void draw(Graphics g)
    {
        if (dead)
        {
            return;
        }
        int screenX = x - GameMap.viewX;
        int screenY = y - GameMap.viewY;
        if (Assets.shadowImage != null)
        {
            // Anchor 33 is BOTTOM | HCENTER: the shadow is centred on the tank's bottom edge.
            g.drawImage(Assets.shadowImage, screenX + width / 2, screenY + height, 33);
        }
        Sprites tankSprite = SpriteCache.tankSprites[sprite];
        // The modulo keeps an action index past the sprite's count in range.
        short[] action = tankSprite.frames[(animation >= 0 ? animation : facing) % tankSprite.frames.length];
        // step advances before drawing, so it stays within the current action even after a switch
        // to a shorter one.
        step = (step + 1) % action.length;
        Sprites.drawFrame(g, SpriteCache.tankImages[sprite], tankSprite, action[step], screenX + width / 2, screenY + height / 2, false, false);
        if (bulletFrame != frame)
        {
            bulletFrame = frame;
            for (int i = 0; i < bullets.size(); i++)
            {
                ((Bullet) bullets.elementAt(i)).paint(g);
            }
        }
    }
}
