import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The hero. The arrows move it, fire or 5 shoots, 1 raises the shield and 3 starts the dash, both
 * once bought in the shop and both drawing on GameScreen's power gauge. The seven shop tracks
 * (Tank.attributes) are armour (max hp), attack (damage per shot), reload (ticks between shots),
 * shots side by side, lock-on (fires by itself at an enemy in line), shield and dash (speed).
 */
public final class PlayerTank extends Tank
{
    /** Explosions on the map, drawn and removed by GameScreen. */
    static Vector explosions = new Vector();
    static boolean destroyed;
    static int[] maxLevels;
    static int[][] upgradeCosts;
    static int dashDrain;
    static int shieldDrain;
    static int energyRecharge;

    boolean frozen;
    boolean dashing;
    boolean shielded;
    /** Toggled by script command 95. */
    boolean scriptToggle;
    /** How far the HUD's hp bar falls each frame. */
    int hpBarStep = 2;

    /** The hit flash, shown while getEffectTime() is above 0. */
    SpriteCache effect = new SpriteCache();
    /** The shield, over the tank. */
    SpriteCache frontEffect = new SpriteCache();
    /** The dash trail, behind the tank. */
    SpriteCache rearEffect = new SpriteCache();

    private GameScreen screen;
    private byte state;
    private int effectTime;

    public PlayerTank(GameScreen screen, GameMap map)
    {
        // The hero starts at the map origin facing up; place sets its tile.
        super(0, 0, (byte) 0);
        this.screen = screen;
        // The hero uses the last tank sprite, the same one TankController draws.
        sprite = Assets.tankTypeCount - 1;
        speed = typeTable[0][2];
    }

    /** The value of upgrade track n at level: row 1 + n of UnitData.table, column 1 + level. */
    public static int upgradeValue(int n, int level)
    {
        // Column 0 of the row is the track's max level and columns from 7 on are its costs, so
        // levels 0 to 5 map to columns 1 to 6.
        return UnitData.table[1 + n][1 + level];
    }

    public final int getUpgradeValue(int n)
    {
        return upgradeValue(n, attributes[n]);
    }

    public final int getMaxHp()
    {
        return getUpgradeValue(0);
    }

    /** After armour is bought the hero starts again from its new max hp. */
    public final void refreshMaxHp()
    {
        hp = getMaxHp();
        GameScreen.syncDisplayedHp();
    }

    public final int toPermille(int value)
    {
        // Hp in thousandths of max hp, rounded down: 45 of 120 gives 375.
        return value * 1000 / getMaxHp();
    }

    /** tile is {column, row}. */
    public final void place(int[] tile, int direction)
    {
        // Here the tile is {column, row}, the reverse of Tank's spawn tile.
        x = tile[0] * GameMap.tileW;
        y = tile[1] * GameMap.tileH;
        facing = (byte) direction;
    }

    public final void resetForStage()
    {
        dead = false;
        speed = typeTable[0][2];
        reload = 0;
        bullets.removeAllElements();
        aiMode = 0;
        // -1 makes the tank draw by facing again.
        animation = -1;
    }

    public final void resetEffects()
    {
        effectTime = 0;
        state = 0;
        explosions.removeAllElements();
    }

    /** 0 normal, 1 hit, 3 dashing, 4 shielded; the HUD picks the portrait from it. */
    public final int getFrameType()
    {
        // A hit outranks the shield, and the shield outranks state.
        return effectTime > 0 ? 1 : shielded ? 4 : state;
    }

    public final int getEffectTime()
    {
        return effectTime;
    }

    public final void setState(byte state)
    {
        this.state = state;
    }

    public final void refresh()
    {
        animation = -1;
    }

    public final void heal(int amount)
    {
        // Never above max hp, however large the heal.
        hp = Math.min(getMaxHp(), hp + amount);
    }

    /**
     * Nothing hurts the shielded hero, nor the hero in the tutorial. Doubled defence halves the
     * damage.
     */
    public final void damage(int amount)
    {
        // A dead hero takes no more damage, so the flash and shake are not replayed.
        if (GameScreen.tutorial || hp <= 0)
        {
            return;
        }
        if (shielded)
        {
            return;
        }
        // Integer halving rounds down: 7 becomes 3.
        if (SmsForm.records[5][0] == 1)
        {
            amount /= 2;
        }
        hp = Math.max(0, hp - amount);
        // Six ticks of hit flash; update counts them down.
        effectTime = 6;
        effect.sprite = SpriteCache.explosionSprites[0];
        effect.images = SpriteCache.explosionImages[0];
        effect.step = 0;
        effect.finished = false;
        Assets.startShake(4);
    }

    private void shoot()
    {
        // Track 3 sets the shots side by side, and track 2 the reload that starts now.
        fire(typeTable[0][3], getUpgradeValue(3));
        reload = getUpgradeValue(2);
        screen.addEffect(x + width / 2, y + height / 2 + GameMap.tileH, facing);
    }

    private boolean enemyInLine()
    {
        for (int i = 0; i < GameScreen.enemyList.size(); i++)
        {
            Tank enemy = (Tank) GameScreen.enemyList.elementAt(i);
            // Facing up or down needs the enemy within half a width sideways and on the side
            // faced; facing left or right, within half a height vertically.
            if (!enemy.dead && ((facing < 2 && Math.abs(enemy.x - x) < width / 2 && (facing == 0) == (enemy.y < y))
                || (facing >= 2 && Math.abs(enemy.y - y) < height / 2 && (facing == 2) == (enemy.x < x))))
            {
                return true;
            }
        }
        return false;
    }

    public final void handleInput()
    {
        if (frozen || hp <= 0)
        {
            return;
        }
        // One direction at a time: up over down over left over right.
        int direction = Assets.isHeldUp() ? 0 : Assets.isHeldDown() ? 1 : Assets.isHeldLeft() ? 2 : Assets.isHeldRight() ? 3 : -1;
        if (direction != -1)
        {
            facing = (byte) direction;
            move(direction);
        }
        // While reload is above 0 the fire keys and lock-on are ignored; a shot comes only on a
        // tick where it is already 0.
        if (reload > 0)
        {
            reload--;
        }
        else if (Assets.isHeldFire() || Assets.isGameFire() || Assets.isKey5() || (attributes[4] > 0 && enemyInLine()))
        {
            shoot();
        }
        // The shield cannot start while dashing, nor the dash while shielded; neither flag is
        // cleared in this class.
        if (Assets.isKey1() && attributes[5] > 0 && screen.powerTick > 0 && !dashing)
        {
            shielded = true;
        }
        if (Assets.isKey3() && attributes[6] > 0 && screen.powerTick > 0 && !shielded)
        {
            dashing = true;
            // Dash speed from track 6 replaces the type's speed until resetForStage.
            speed = getUpgradeValue(6);
            state = 3;
        }
    }

    public final void update()
    {
        if (effectTime > 0)
        {
            effectTime--;
        }
        effect.spriteX = x + width / 2;
        effect.spriteY = y + height / 2;
        // Shield and dash share the one animation; a null sprite hides it.
        frontEffect.sprite = shielded ? spriteData[0] : null;
        rearEffect.sprite = dashing ? spriteData[0] : null;
        frontEffect.images = spriteImages[0];
        rearEffect.images = spriteImages[0];
        frontEffect.loop = true;
        rearEffect.loop = true;
        frontEffect.spriteX = effect.spriteX;
        frontEffect.spriteY = effect.spriteY;
        // The trail sits one tank width or height behind the centre, opposite the facing.
        rearEffect.spriteX = effect.spriteX - (facing == 2 ? -width : facing == 3 ? width : 0);
        rearEffect.spriteY = effect.spriteY - (facing == 0 ? -height : facing == 1 ? height : 0);
        int damage = getUpgradeValue(1);
        // Record 6 set doubles the damage of the hero's shots.
        if (SmsForm.records[6][0] == 1)
        {
            damage *= 2;
        }
        // The hero's bullets are tested only against enemies.
        updateBullets(GameScreen.enemyList, damage);
    }

    /** The muzzle flashes over the map. */
    public final void drawOverlay(Graphics g)
    {
        GameScreen.drawEffects(g);
    }
}
