import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A unit the scripts can drive: its type, hp, behaviour slot (aiMode), and the scripted path it
 * walks (pathPoints, {x, y} points in map pixels) or the animation it turns through.
 */
public abstract class Actor extends Unit
{
    /** The shield and dash animation (/things/b/b0), loaded by GameScreen.loadImages. */
    static Sprites[] spriteData = new Sprites[1];
    static Image[][] spriteImages = new Image[1][];

    /** 0 up, 1 down, 2 left, 3 right, as for bullets. */
    byte facing;
    int typeId;
    int hp;
    /**
     * The behaviour slot, 0 to 4; Tank reads its column of behaviorTable for the type.
     */
    byte aiMode;
    /** Set while the unit walks or turns for a script; such a unit is not redirected. */
    boolean busy;
    boolean pathActive;
    boolean turnActive;
    Vector pathPoints = new Vector();
    Vector pathQueue = new Vector();
    /**
     * Index into pathPoints of the point being walked to; the walk ends once it reaches the size.
     */
    int pathIndex;

    /** Takes up the behaviour of the current slot again. */
    public abstract void refresh();

    public abstract void setAnimation(int animation, boolean loop);

    public abstract void damage(int amount);

    public abstract void update();

    public abstract void setBehavior(int behavior, boolean force, byte slot);
}
