import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's text and level data, loaded from the /dat files, and the drawing helpers shared by
 * the menus and the stages.
 *
 * Text files hold a short count followed by that many UTF strings. Table files hold a short row
 * count, then each row as a short length followed by that many shorts.
 */
public final class Tiles
{
    /**
     * 0 about, 1 to 5 the help tabs, 6 onward the level names, then one description per level,
     * the intro, the credits, and after them the dialogue lines that dialogLines points at.
     */
    static String[] texts = new String[0];

    /**
     * One row per level: 0-2 star time limits in minutes, 3 enemy shown in stage select, 4 map
     * id, 5 floor id, 6 damage (or heal when negative) per 201 ticks, 7 time limit in seconds (0
     * for a stage won by destroying every enemy), 8 star cap or -1, 9-10 the script trigger range.
     */
    static short[][] levelInfo;

    static RecordTable[] scripts = new RecordTable[0];

    /** Per dialogue, the index into texts of each line. */
    static short[][] dialogLines;

    /** Per dialogue, the speaker of each line. */
    static byte[][] dialogSpeakers;

    static String[] speakerNames;

    /** Per speaker, the tank sprite drawn as the portrait. */
    static int[] portraits;

    private static DataInputStream open(String path)
    {
        // Class.getResourceAsStream returns null for a missing path. The first read then throws,
        // and the caller's catch handles it.
        return new DataInputStream(AppMidlet.class.getResourceAsStream(path));
    }

    private static String[] readTexts(String path)
    {
        try
        {
            DataInputStream in = open(path);
            // The count is a signed short. A negative count throws NegativeArraySizeException,
            // which the catch below turns into an empty result.
            String[] result = new String[in.readShort()];
            for (int i = 0; i < result.length; i++)
            {
                result[i] = in.readUTF();
            }
            in.close();
            return result;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Any failure, including a truncated file, gives an empty array rather than null, and
        // strings read before it are dropped.
        return new String[0];
    }

    private static short[][] readRows(DataInputStream in) throws Exception
    {
        // Rows may differ in length, since each row carries its own length.
        short[][] table = new short[in.readShort()][];
        for (int i = 0; i < table.length; i++)
        {
            table[i] = new short[in.readShort()];
            for (int j = 0; j < table[i].length; j++)
            {
                table[i][j] = in.readShort();
            }
        }
        return table;
    }

    private static short[][] readTable(String path)
    {
        try
        {
            DataInputStream in = open(path);
            short[][] table = readRows(in);
            in.close();
            return table;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return new short[0][];
    }

    /** The menu texts: about, help tabs, level names and descriptions, intro and credits. */
    public static void loadHelp(String path)
    {
        texts = readTexts(path);
    }

    /** The dialogue lines, appended to texts. */
    public static void loadSay(String path)
    {
        // Run only after loadHelp. dialogLines holds absolute indexes into texts, so the dialogue
        // lines must follow the help texts.
        String[] lines = readTexts(path);
        // For example, 30 help texts and 50 dialogue lines give 80 entries, and dialogue line k
        // lands at index 30 + k.
        String[] all = new String[texts.length + lines.length];
        System.arraycopy(texts, 0, all, 0, texts.length);
        System.arraycopy(lines, 0, all, texts.length, lines.length);
        texts = all;
    }

    public static void loadLevelData(String path)
    {
        levelInfo = readTable(path);
        // The level count follows the row count, so an unreadable file leaves 0 levels.
        Assets.levelCount = levelInfo.length;
    }

    /**
     * Scripts: a short script count, then each script as a table (see readTable's layout) read
     * into a RecordTable.
     */
    public static void loadStory(String path)
    {
        try
        {
            DataInputStream in = open(path);
            // The array is assigned before its scripts are read, so a failure part way leaves the
            // later entries null.
            scripts = new RecordTable[in.readShort()];
            for (int i = 0; i < scripts.length; i++)
            {
                scripts[i] = new RecordTable();
                scripts[i].rows = readRows(in);
                scripts[i].locateEnd();
            }
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Per speaker: the name (UTF) and the tank sprite drawn as its portrait (short). */
    public static void loadNames(String path)
    {
        try
        {
            DataInputStream in = open(path);
            speakerNames = new String[in.readShort()];
            // Sized from the name count so both arrays index by speaker. A failure part way leaves
            // later names null and portraits 0.
            portraits = new int[speakerNames.length];
            for (int i = 0; i < speakerNames.length; i++)
            {
                speakerNames[i] = in.readUTF();
                portraits[i] = in.readShort();
            }
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void loadDialog(String path)
    {
        dialogLines = readTable(path);
    }

    public static void loadDialogue(String path)
    {
        short[][] table = readTable(path);
        dialogSpeakers = new byte[table.length][];
        for (int i = 0; i < table.length; i++)
        {
            dialogSpeakers[i] = new byte[table[i].length];
            for (int j = 0; j < table[i].length; j++)
            {
                // The cast keeps the low 8 bits, so a speaker id above 127 turns negative. For
                // example, 200 becomes -56.
                dialogSpeakers[i][j] = (byte) table[i][j];
            }
        }
    }

    /**
     * MIDP 2.0 drawRegion with the caller's transform (a Sprite TRANS_ constant) and anchor. An
     * anchor of 0 means top left.
     */
    public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y, int transform,
        int anchor)
    {
        // 20 is Graphics.TOP | Graphics.LEFT. MIDP's drawRegion takes the transform before x and
        // y, the reverse of this method's order.
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor == 0 ? 20 : anchor);
    }

    public static void drawTransformed(Graphics g, Image image, int x, int y, int anchor, int transform)
    {
        drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), x, y, transform, anchor);
    }

    /**
     * A framed panel of width w and height h: the fill colour inside, the bars along the edges
     * and a corner image at each corner, mirrored for the right side. border is the frame
     * thickness.
     */
    public static void drawPanel(Graphics g, Image topLeft, Image bottomLeft, Image topBar, Image leftBar, Image bottomBar, int x, int y,
        int w, int h, int color, byte border)
    {
        g.setColor(color);
        // The fill is inset by border on every side. For example, w 100 with border 4 fills 92
        // wide, and the frame is drawn over the rest.
        g.fillRect(x + border, y + border, w - 2 * border, h - 2 * border);
        // Bars are stepped by whole tiles, so the last one can run past the panel. The clip cuts
        // it at the edge.
        g.setClip(x, y, w, h);
        for (int i = x; i < x + w; i += topBar.getWidth())
        {
            g.drawImage(topBar, i, y, 20);
            // 36 is BOTTOM | LEFT, so the bottom bar hangs above y + h.
            g.drawImage(bottomBar, i, y + h, 36);
        }
        for (int j = y; j < y + h; j += leftBar.getHeight())
        {
            g.drawImage(leftBar, x, j, 20);
            // 24 is TOP | RIGHT and transform 2 is Sprite.TRANS_MIRROR, so the right edge is the
            // left bar mirrored and ending at x + w.
            drawTransformed(g, leftBar, x + w, j, 24, 2);
        }
        // Corners are drawn after the bars so they cover the bars' ends.
        g.drawImage(topLeft, x, y, 20);
        drawTransformed(g, topLeft, x + w, y, 24, 2);
        g.drawImage(bottomLeft, x, y + h, 36);
        // 40 is BOTTOM | RIGHT.
        drawTransformed(g, bottomLeft, x + w, y + h, 40, 2);
        // The panel's clip must not stay on for whatever is drawn next.
        Assets.resetClip(g);
    }

    /**
     * A number from a strip of cells equal in width, digit n in cell n. With rightAlign the
     * digits start at x, otherwise they end at x.
     */
    public static void drawDigitImage(Graphics g, Image strip, int value, int x, int y, boolean rightAlign, byte cells)
    {
        // The sign is dropped, so a negative value is drawn without a minus.
        String digits = String.valueOf(Math.abs(value));
        int cellW = strip.getWidth() / cells;
        // For example, 3 digits in 8 px cells with rightAlign false start at x - 24, so the last
        // digit ends at x.
        int startX = rightAlign ? x : x - digits.length() * cellW;
        for (int i = 0; i < digits.length(); i++)
        {
            int cellX = startX + i * cellW;
            g.setClip(cellX, y, cellW, strip.getHeight());
            // The strip is shifted left so digit d's cell sits under the clip. Digit 7 in 8 px
            // cells draws the strip at cellX - 56.
            g.drawImage(strip, cellX - (digits.charAt(i) - '0') * cellW, y, 20);
        }
        Assets.resetClip(g);
    }

    public static void drawLevelNumber(Graphics g, Image strip, int level, int x, int y, boolean rightAlign)
    {
        // Ten cells, one per digit 0 to 9.
        drawDigitImage(g, strip, level, x, y, rightAlign, (byte) 10);
    }
}
