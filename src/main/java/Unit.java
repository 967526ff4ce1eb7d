import javax.microedition.lcdui.Graphics;

/**
 * Anything drawn on the map that the camera and the popups can follow: its box in map pixels
 * (x, y the top left corner) and whether it has been destroyed.
 */
public abstract class Unit
{
    int x;
    int y;
    /**
     * The default box is 24 by 24 map pixels. Subclasses may change it.
     */
    int width = 24;
    int height = 24;
    boolean dead;

    public abstract void draw(Graphics g);
}
