/*
 * Runs the game's front end on one full-screen canvas: a background thread asks for a repaint
 * about every 60 ms, and paint switches on screenState to draw the logo, the sound prompt, the
 * loading gear, the menus, the help and story texts, the stage select, a confirm dialog, or the
 * running GameScreen. keyPressed switches on the same value and moves between screens through
 * setState, which loads each screen's images and text. startTransition runs setState on a second
 * thread while loading is true, so paint shows a progress gear driven by loadProgress. The last
 * key is kept as lastKeyCode, gameAction and a held-key bitmask, and paint clears the first two at
 * its end. Static helpers draw digits from image strips, wrap and scroll text, and save or load
 * progress and tank attributes in two record stores.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class Assets extends FullCanvas implements Runnable
{
    /**
     * Start time of the current frame in run; the loop sleeps whatever is left of 60 ms after it.
     */
    private static long lastFrameTime;
    /**
     * Face 0, style 0, size 8 are the MIDP system, plain and small values; every text measurement,
     * wrap and line height in this class uses this font.
     */
    private static Font font = Font.getFont(0, 0, 8);
    /**
     * Bitmask of held keys: 1 up, 2 down, 4 left, 8 right, 0x10 fire. keyPressed sets a bit,
     * keyReleased clears it, and setState zeroes it so a held key does not carry into a new
     * screen.
     */
    private static short keyState;
    /**
     * Screen selector read by paint and keyPressed; 8 is the running game, 9 the pause menu, 10
     * the stage select, 11 the confirm dialog.
     */
    public static byte screenState = 0;
    /**
     * Ends the run loop once set; set only when state 7 is entered.
     */
    private static boolean quitRequested = false;
    /**
     * True from startTransition until paint sees the progress reach 240. While it is set, paint
     * draws only the progress screen, keyPressed ignores keys, and setState keeps the screenState
     * that startTransition stored.
     */
    private static boolean loading = false;
    public static boolean soundOn = false;
    /**
     * Absolute value of the last pressed key code, so soft keys with negative codes compare as
     * small positives; zero means no press since the last clearInput.
     */
    private static int lastKeyCode;
    /**
     * Game action of the last press; the isGame* checks read it and clearInput resets it to 0.
     */
    private static int gameAction;
    /**
     * Frame counter shared by the logo timing, the blinking word on the ready screen and the help
     * arrows; screens reset it when they change hands.
     */
    public static int frameCounter;
    private static Player player;
    private static DirectGraphics directGraphics;
    /**
     * Holds the screen to go back to from help or about, 3 for the main menu or 9 for the pause
     * menu; pushed on entry and popped by the back key.
     */
    private static Stack menuStack = new Stack();
    public static int levelCount; // 关卡总数
    /**
     * One cleared flag per level, sized to levelCount in loadImages; saved after the money and the
     * star counts.
     */
    private static boolean[] levelCleared;
    /**
     * Count per level raised by markLevelCleared; once it reaches levelInfo[level][8] (unless that
     * is -1) the stage select shows the level as locked.
     */
    public static byte[] levelStars;
    private GameScreen gameSession;
    public static Assets instance;
    /**
     * Hero in slot 0 followed by every enemy; sortSprites reorders it by position.
     */
    public Actor[] sprites = null;
    /**
     * -1 means no shake; 0 to 3 shift one frame by 5 pixels, 4 and 5 walk the offset tables below
     * one entry per frame.
     */
    private static int shakeMode = -1;
    /**
     * Set by paint when the current shake has run out; the end of paint then returns shakeMode to
     * -1.
     */
    private static boolean shakeFinished;
    private static Image cancelImage;
    private static Image helpTitleImage;
    private static Image helpIndexImage;
    private static Image sjImage;
    /**
     * Image numbers for the main menu rows; row i shows /ui/menu{n}.io, or /ui/menu_{n}.io when
     * selected.
     */
    private static int[] mainMenuIndexes = { 0, 1, 2, 3, 4 };
    /**
     * Image numbers for the pause menu; rows 2 to 4 share images 2, 3 and 4 with the main menu, so
     * setState(9) loads only those still null.
     */
    private static int[] levelMenuIndexes = { 5, 6, 2, 3, 4 };
    static int spriteSlot;
    static int contentTop;
    static int panelX;
    /**
     * Player's money kept aside while the tutorial runs on starting values.
     */
    private static int savedMoney;
    /**
     * Copy of Tank.attributes made by toggleTutorialSave; non-null while a copy is held, so it
     * tells that method which half to run.
     */
    private static int[] savedLevels;
    static Image poundPanelImage;
    static Image poundSjImage;
    private Image yesNoImage;
    private Image soundPromptImage;
    Image readyToPlayImage;
    Image readyToPlayWordImage;
    private Image continueImage;
    private Image[] menuImages;
    private Image[] menuSelectedImages;
    private Image boyIconImage;
    private Image barBlueImage;
    private Image barYellow1Image;
    private Image barYellowHighImage;
    private Image startMissionImage;
    private Image startMissionLeftImage;
    private Image startMissionTopImage;
    private Image startMissionBottomImage;
    private Image volumeYImage;
    private Image volumeNImage;
    private Image whitePointImage;
    private Image greenPointImage;
    private Image exitPanelImage;
    private Image exitChangeImage;
    private Image exitYesNormalImage;
    private Image exitNoNormalImage;
    private Image exitYesHighImage;
    private Image exitNoHighImage;
    private Image exitWordImage;
    private Image backMainMenuImage;
    private Image arrowImage;
    private Image changePanelUpImage;
    private Image changePanelDownImage;
    private Image squareLittleImage;
    private Image questionMarkImage;
    private Image lockLittleImage;
    private Image selectYesImage;
    Image newSelectImage;
    Image newCancelImage;
    Image topLeftImage;
    Image bottomLeftImage;
    Image topBarImage;
    Image bottomBarImage;
    Image leftBarImage;
    private Image clearRmsWordImage;
    private Image yellowPanelImage;
    private Image yellowPanel1Image;
    Image numImage; // 关卡数
    public static Image shadowImage;
    public static Image[] shadowImages;
    private Image[] chilunImages;
    private Sprites chilunSprite;
    private int chilunFrame;
    private static int enemyFrame;
    TankController heroController;
    /**
     * Extra x shift per menu row for the cursor tank, added when the cursor moves to that row.
     */
    private byte menuOffsets[] = { 0, 0, 20, 20, 0 };
    /**
     * Tank whose x, y and facing moveCursor writes; heroController is built around it in
     * loadImages and steers toward it.
     */
    Tank heroState;
    /**
     * When demoMode is false, paint draws and moves the cursor tank only while this is true; menus
     * set it on entry and clear it on a selection.
     */
    static boolean cursorVisible = false;
    /**
     * When true, moveCursor ignores non-forced moves and paint draws the cursor tank only during
     * state 8.
     */
    static boolean demoMode = false;
    /**
     * Main menu row i puts its label at menuY + menuSpacing * i and its bar 10 pixels lower, so
     * rows sit at 60, 104, 148, 192 and 236.
     */
    private int menuY = 60;
    private int menuSpacing = 44;
    private static Image tiaoImage;
    /**
     * Frames left to show the bright bar on the selected row; set to 2 on each up or down and
     * counted down by the menu drawing.
     */
    private short blinkTimer = -1;
    private int levelMenuY = 60;
    private int levelMenuSpacing = 41;
    private int levelMenuIndex = 0;
    /**
     * Press-in offset from 0 to 2; screens reset it on a change and their draw code raises it by
     * one per frame until 2, shifting the selected item up and left.
     */
    static int blinkFrame;
    public static Assets currentCanvas;
    private static int shakeStep;
    /**
     * Offsets used by shake mode 5, one per frame, applied to x and y alike.
     */
    private int shakeOffsetsH[] = { 3, -3, 2, -2, 1, -1 };
    /**
     * Offsets used by shake mode 4; with the table (2, -2, 1, -1) the frame moves diagonally
     * down-right, up-left and back over four frames.
     */
    private int shakeOffsetsV[] = { 2, -2, 1, -1 };
    private Image logoImage;
    /**
     * Loading progress on a 0 to 240 scale; paint shows loadProgress * 100 / 240 percent, so 120
     * reads 50%.
     */
    private static int loadProgress;
    /**
     * When set, paint adds 10 to loadProgress on each loading frame, which carries the bar to 240
     * after the last load step.
     */
    private static boolean progressVisibleFlag;
    /**
     * Loading text sits at titleY + titleBaseY, 226 pixels down.
     */
    private int titleBaseY;
    private int titleY;
    /**
     * Highest progress paint has seen in this load; the gear advances one frame each time
     * loadProgress rises above it, and it is reset to 0 when loading ends.
     */
    private int loadBarTarget;
    /**
     * Credits text wrapped to 220 pixels, drawn from scrollY down.
     */
    private String helpDisplayLines[];
    private int scrollY;
    /**
     * Current credits text colour, faded by drawCredits; creditFadeState is 0 while brightening
     * and 1 while darkening.
     */
    private int helpDisplayColor;
    private byte creditFadeState;
    /**
     * Selected main menu row, 0 to 4; row 1 is skipped while no level record exists.
     */
    private static int menuIndex = 0;
    /**
     * Selected dialog button: 0 the left button, 1 the right button, which confirms.
     */
    static int confirmIndex;
    /**
     * Selected level is stageOffset + stageIndex; stageIndex is the row from 0 to 3 in the
     * four-row window and stageOffset the level shown in the top row.
     */
    private int stageOffset;
    private int stageIndex; // 记录关卡选择中的index
    private String[] levelNames;
    /**
     * 1 asks to clear the saved game, 2 to leave the pause menu for the main menu, 3 to quit; any
     * other choice is set with no key handling.
     */
    private byte dialogType;
    /**
     * Screen that showDialog came from; the left button returns to it.
     */
    private byte dialogReturn;
    private Image dialogTitleImage;
    /**
     * Dialog panel positions; paint moves each up by panelSpeed per frame until it rests at 70,
     * 140, 148, 170 and 165.
     */
    private int panelTopY;
    private int panelMidY;
    private int iconX;
    private int panelLowY;
    private int buttonY;
    private int buttonY2;
    private int panelSpeed;
    /**
     * Wrapped lines of the text now shown by help, about or the stage description.
     */
    private String[] textLines;
    /**
     * Help tab from 0 to 4; helpScrollTop is the first of the three tab titles shown, so helpTab -
     * helpScrollTop stays from 0 to 2.
     */
    private int helpTab;
    private int helpScrollTop;
    private int helpTextWidth;
    private int helpTextHeight;
    private String[] helpLines;
    private int helpColor;
    private byte helpPhase;
    public static byte tankTypeCount = 16; // 坦克个数
    /**
     * Load step counter, raised once per step and copied into loadProgress so the progress text
     * moves while resources load.
     */
    static short loadCounter = 0;
    static SmsForm smsForm;
    /**
     * 0 while the still logo shows, 1 while the animated logo plays.
     */
    private static int logoPhase = 0;
    private Sprites logoSprite;
    private Image[] logoImages;
    private byte logoFrame;
    /**
     * Index into GameScreen.bounceOffsets for the bobbing icon drawn by drawPoundPanel.
     */
    private static int enemyAnimFrame;
    private static Player musicPlayer;
    private static VolumeControl volumeControl;
    /**
     * Digit strip whose glyphs are 5 by 7 pixels side by side; glyph d starts at x = 5 * d.
     */
    private static Image num1Image = loadImage("/num1.io");
    private static int digitWidthA = 5;
    private static int digitHeightA = 7;
    /**
     * Digits of the last value drawn by drawScore, most significant first.
     */
    private static int[] digitsA;
    private static int digitsWidthA;
    /**
     * Digit strips with 6 by 11 glyphs; glyph 10 is the separator used by drawDigitsPair and glyph
     * 11 the '.' used by drawNumber.
     */
    private static Image num2Image = loadImage("/num2.io");
    private static Image num22Image = loadImage("/num22.io");
    private static int digitWidthB = 6;
    private static int digitHeightB = 11;
    private static int[] digitsB;
    private static int digitsStartX;
    private static int digitsWidthB;
    /**
     * Scratch state for drawNumber, overwritten on each call.
     */
    private static char numChar;
    private static int numGlyph;
    private static String numText;
    private static StringBuffer numBuffer;
    private static int numCommaCount;
    /**
     * Glyph order of the 6-pixel strips; drawNumber finds each character's glyph by its index
     * here.
     */
    private static String digitChars = "0123456789:.";
    /**
     * Glyph size of num3Image, used by drawTimer.
     */
    private static int digitWidthC = 26;
    private static int digitHeightC = 22;
    /**
     * Padding count in drawPower; toDigits also writes it.
     */
    private static int emptyDigits;
    private static int[] digitsBuffer;
    private static int digitValue;
    private static int digitCount;
    /**
     * Created on the first randomInt call.
     */
    private static Random random;
    /**
     * Largest scroll offset for the text last drawn by drawTextScroll or drawHelpScroll;
     * scrollDown stops there.
     */
    private static int scrollMax;
    /**
     * First visible line of the scrolling text; screens that show scrolled text reset it to 0.
     */
    private static int scrollOffset;
    private static Image num3Image = loadImage("/num3.io");
    private static String levelRecordName = "TankFightLevel1"; // 记录关卡信息的RecordStore name
    private static String attrRecordName = "TankFightAttri1"; // 记录RecordStore name
    /**
     * Whether the level record store exists; it enables the continue row and makes a new game ask
     * before clearing.
     */
    private static boolean recordExists;
    /**
     * Whether the attribute record store exists; without it money starts from UnitData.table[0][3]
     * and Continue skips loadAttr.
     */
    private static boolean recordExistsExtra;

    public static void startShake(int mode)
    {
        // Shake starts on the next paint and is cleared at the end of the paint that sets
        // shakeFinished.
        shakeMode = mode;
        shakeStep = 0;
        shakeFinished = false;
    }

    public static Image cropStrip(Image image, int x, int y, int row)
    {
        // Cuts band number row, 94 by 11 pixels, from the image's left edge; row 2 gives y 22 to
        // 32.
        return Image.createImage(image, 0, row * 11, 94, 11, 0);
    }

    public final void moveCursor(int x, int y, int direction, boolean force)
    {
        // In demo mode only forced moves go through, so menu navigation cannot pull the tank off
        // its demo path.
        if (!demoMode || force)
        {
            heroState.x = x;
            heroState.y = y;
            heroState.facing = (byte) direction;
        }
    }

    public static void drawTopBar(Graphics g)
    {
        // Loaded on first use and kept for every screen that draws the top bar.
        if (tiaoImage == null)
        {
            tiaoImage = loadImage("/ui/tiao.io");
        }
        g.drawImage(tiaoImage, 0, 0, 0);
    }

    // 以屏幕中线为轴, 用四个翻转方向拼出菜单条
    private static void drawBar(Graphics g, Image image, int x, int y)
    {
        // Each of the four calls draws the whole image at x 120 with a different transform and
        // anchor, so the mirrored copies meet on the screen's centre line.
        Tiles.drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), 120, y, 2, 36);
        Tiles.drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), 120, y, 0, 40);
        Tiles.drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), 120, y, 3, 20);
        Tiles.drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), 120, y, 1, 24);
    }

    private void drawReadyMenu(Graphics g)
    {
        // Loaded on first use; state 14 also loads these, so on arrival from the ready screen they
        // exist already.
        if (readyToPlayImage == null)
        {
            readyToPlayWordImage = loadImage("/ui/readytoplay_word.io");
            readyToPlayImage = loadImage("/ui/readytoplay1.io");
        }
        g.drawImage(readyToPlayImage, 0, 0, 0);
        drawTopBar(g);
        // Each row draws the blue bar, then, for the selected row, a yellow bar over it.
        for (int i = 0; i < mainMenuIndexes.length; i++)
        {
            drawBar(g, barBlueImage, 120, menuY + menuSpacing * i + 10);
            if (i == menuIndex)
            {
                // For the frames after a move only the bright bar shows, without a label, which
                // gives the press a flash.
                if (blinkTimer > 0)
                {
                    drawBar(g, barYellowHighImage, 120, menuY + menuSpacing * i + 10);
                    blinkTimer--;
                }
                else
                {
                    drawBar(g, barYellow1Image, 120, menuY + menuSpacing * i + 10);
                    g.drawImage(menuSelectedImages[mainMenuIndexes[i]], 120, menuY + menuSpacing * i, 17);
                }
            }
            else if (i == 1 && !recordExists)
            {
                g.drawImage(continueImage, 120, menuY + menuSpacing * i, 17);
            }
            else
            {
                g.drawImage(menuImages[mainMenuIndexes[i]], 120, menuY + menuSpacing * i, 17);
            }
        }
        // Volume choice sits under the menu at (130, 275); the main menu's left and right keys
        // move the cursor tank to its two points.
        drawVolume(g, 130, 275);
    }

    private void drawLevelMenu(Graphics g)
    {
        // Drawn over the frozen game picture that paint draws first in state 9.
        drawTopBar(g);
        for (int i = 0; i < levelMenuIndexes.length; i++)
        {
            drawBar(g, barBlueImage, 120, levelMenuY + levelMenuSpacing * i + 10);
            if (i == levelMenuIndex)
            {
                if (blinkTimer > 0)
                {
                    drawBar(g, barYellowHighImage, 120, levelMenuY + levelMenuSpacing * i + 10);
                    blinkTimer--;
                }
                else
                {
                    drawBar(g, barYellow1Image, 120, levelMenuY + levelMenuSpacing * i + 10);
                    g.drawImage(menuSelectedImages[levelMenuIndexes[i]], 120, levelMenuY + levelMenuSpacing * i, 17);
                }
            }
            else
            {
                g.drawImage(menuImages[levelMenuIndexes[i]], 120, levelMenuY + levelMenuSpacing * i, 17);
            }
        }
        // Select and cancel hints at the bottom corners, 290 pixels down.
        g.drawImage(newSelectImage, 5, 290, 0);
        g.drawImage(newCancelImage, 210, 290, 0);
        drawVolume(g, 140, 260);
    }

    private void drawVolume(Graphics g, int x, int y)
    {
        // Two white points, at x and x + 30, each followed by a volume icon; the second icon gets
        // the volumeN overlay.
        g.drawImage(whitePointImage, x, y + 4, 0);
        g.drawImage(volumeYImage, x + 15, y, 0);
        g.drawImage(whitePointImage, x + 30, y + 4, 0);
        g.drawImage(volumeYImage, x + 45, y, 0);
        g.drawImage(volumeNImage, x + 44, y + 1, 0);
        // Green point covers the white one at x when sound is on and at x + 30 when it is off.
        if (soundOn)
        {
            g.drawImage(greenPointImage, x, y + 4, 0);
            return;
        }
        g.drawImage(greenPointImage, x + 30, y + 4, 0);
    }

    public static void drawCancel(Graphics g, int x)
    {
        // Anchor 24 is MIDP TOP|RIGHT, so x is the button's right edge.
        g.drawImage(cancelImage, x, 288, 24);
    }

    public Assets()
    {
        Runtime.getRuntime();
        titleBaseY = 6;
        titleY = 220;
        loadBarTarget = 0;
        helpDisplayColor = 0;
        creditFadeState = 0;
        String chapterNames[] = { "\u7b2c\u4e00\u7ae0", "\u7b2c\u4e00\u7ae0", "\u7b2c\u4e00\u7ae0", "\u7b2c\u4e00\u7ae0",
            "\u7b2c\u4e00\u7ae0", "\u7b2c\u4e00\u7ae0", "\u7b2c\u4e00\u7ae0", "\u7b2c\u4e00\u7ae0", "\u7b2c\u4e00\u7ae0", "\u7b2c\u4e00\u7ae0",
            "\u7b2c\u4e00\u7ae0", "\u7b2c\u4e00\u7ae0" };
        String numberNames[] = { "\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u4e03", "\u516b", "\u4e5d", "\u5341", "\u5341\u4e00",
            "\u5341\u4e8c", "\u5341\u4e09", "\u5341\u56db", "\u5341\u4e94", "\u5341\u516d", "\u5341\u4e03", "\u5341\u516b", "\u5341\u4e5d" };
        String stageNames[] = { "\u7b2c\u4e00\u5173", "\u7b2c\u4e8c\u5173", "\u7b2c\u4e09\u5173", "\u7b2c\u56db\u5173", "\u7b2c\u4e94\u5173",
            "\u7b2c\u516d\u5173", "\u7b2c\u4e03\u5173", "\u7b2c\u516b\u5173", "\u7b2c\u4e5d\u5173", "\u7b2c\u5341\u5173", "\u7b2c\u5341\u4e00\u5173",
            "\u7b2c\u5341\u4e8c\u5173", "\u7b2c\u5341\u4e09\u5173", "\u7b2c\u5341\u56db\u5173", "\u7b2c\u5341\u4e94\u5173", "\u7b2c\u5341\u516d\u5173",
            "\u7b2c\u5341\u4e03\u5173", "\u7b2c\u5341\u516b\u5173", "\u7b2c\u5341\u4e5d\u5173" };
        levelNames = new String[] { "\u7b2c\u4e00\u5173", "\u7b2c\u4e8c\u5173", "\u7b2c\u4e09\u5173", "\u7b2c\u56db\u5173", "\u7b2c\u4e94\u5173",
            "\u7b2c\u516d\u5173", "\u7b2c\u4e03\u5173", "\u7b2c\u516b\u5173", "\u7b2c\u4e5d\u5173", "\u7b2c\u5341\u5173", "\u7b2c\u5341\u4e00\u5173",
            "\u7b2c\u5341\u4e8c\u5173", "\u7b2c\u5341\u4e09\u5173", "\u7b2c\u5341\u56db\u5173", "\u7b2c\u5341\u4e94\u5173", "\u7b2c\u5341\u516d\u5173",
            "\u7b2c\u5341\u4e03\u5173", "\u7b2c\u5341\u516b\u5173", "\u7b2c\u5341\u4e5d\u5173" };
        levelNames[stageIndex + stageOffset].length();
        panelTopY = 320;
        panelMidY = 390;
        panelLowY = 398;
        buttonY = 420;
        buttonY2 = 415;
        panelSpeed = 50;
        new Vector();
        int steps[] = { 0, 4, 7, 9, 12 };
        helpTextWidth = 162;
        helpTextHeight = 160;
        helpColor = 0;
        helpPhase = 0;
        logoFrame = 0;
        // instance is assigned before GameScreen is built and before the repaint thread starts, so
        // the static helpers that reach through instance work from here on.
        instance = this;
        gameSession = new GameScreen();
        // Repainting starts now, on its own thread, and keeps going until quitRequested is set.
        new Thread(this).start();
        currentCanvas = this;
        // State 0 loads the still logo and the logo animation that paint's first screen draws.
        setState((byte) 0);
    }

    private void loadImages()
    {
        // Seven slots cover image numbers 0 to 6 used by both menus; setState(3) and setState(9)
        // fill them.
        menuImages = new Image[7];
        menuSelectedImages = new Image[7];
        // Each pair of loads below raises loadCounter once, so the loading text moves while this
        // runs on the transition thread.
        loadProgress = loadCounter++;
        continueImage = loadImage("/ui/jixu.io");
        boyIconImage = loadImage("/ui/boy_icon1.io");
        loadProgress = loadCounter++;
        barBlueImage = loadImage("/ui/barLan.io");
        barYellow1Image = loadImage("/ui/barHuang1.io");
        loadProgress = loadCounter++;
        barYellowHighImage = loadImage("/ui/barHuang2.io");
        volumeYImage = loadImage("/ui/volumeY.io");
        loadProgress = loadCounter++;
        volumeNImage = loadImage("/ui/volumeN.io");
        whitePointImage = loadImage("/ui/white_point.io");
        loadProgress = loadCounter++;
        greenPointImage = loadImage("/ui/green_point.io");
        exitPanelImage = loadImage("/ui/exit_panel.io");
        loadProgress = loadCounter++;
        exitChangeImage = loadImage("/ui/exit_change.io");
        exitYesNormalImage = loadImage("/ui/exit_Y_n.io");
        loadProgress = loadCounter++;
        exitNoNormalImage = loadImage("/ui/exit_N_n.io");
        exitYesHighImage = loadImage("/ui/exit_Y_y.io");
        loadProgress = loadCounter++;
        exitNoHighImage = loadImage("/ui/exit_N_y.io");
        exitWordImage = loadImage("/ui/exit_word.io");
        loadProgress = loadCounter++;
        backMainMenuImage = loadImage("/ui/back_mainmenu.io");
        arrowImage = loadImage("/ui/jiantou.io");
        loadProgress = loadCounter++;
        squareLittleImage = loadImage("/ui/square_little.io");
        questionMarkImage = loadImage("/ui/question_mark_little.io");
        loadProgress = loadCounter++;
        lockLittleImage = loadImage("/ui/lock_little.io");
        selectYesImage = loadImage("/ui/select_yes.io");
        loadProgress = loadCounter++;
        newSelectImage = loadImage("/ui/new_select.io");
        newCancelImage = loadImage("/ui/new_cancel.io");
        loadProgress = loadCounter++;
        topLeftImage = loadImage("/ui/top_left1.io");
        bottomLeftImage = loadImage("/ui/bottom_left1.io");
        loadProgress = loadCounter++;
        topBarImage = loadImage("/ui/top_bar1.io");
        bottomBarImage = loadImage("/ui/bottom_bar1.io");
        loadProgress = loadCounter++;
        leftBarImage = loadImage("/ui/left_bar1.io");
        clearRmsWordImage = loadImage("/ui/clear_rms_word.io");
        loadProgress = loadCounter++;
        yellowPanelImage = loadImage("/ui/yellow_panel.io");
        yellowPanel1Image = loadImage("/ui/yellow_panel1.io");
        loadProgress = loadCounter++;
        numImage = loadImage("/ui/num.io");
        // Both existence checks must finish before menu state 3 draws, because the continue row
        // and the dialogs depend on them.
        recordExists = checkRecordStore();
        loadProgress = loadCounter++;
        recordExistsExtra = checkAttrRecord();
        // 读取子弹信息表, 数据都保存在静态变量中
        Bullet.loadTable("/dat/zidan_0.dat");
        String tilePath = "/dat/bigTile_z_0.dat";
        try
        {
            // bigTile file format: row count, column count, then rows x columns shorts in
            // row-major order. Any read failure is swallowed, leaving typeTableZ as far as it got.
            InputStream in = AppMidlet.class.getResourceAsStream(tilePath);
            DataInputStream stream = new DataInputStream(in);
            short rows = stream.readShort();
            short cols = stream.readShort();
            MapObject.typeTableZ = new short[rows][cols];
            for (int i = 0; i < rows; i++)
            {
                for (int j = 0; j < cols; j++)
                {
                    MapObject.typeTableZ[i][j] = stream.readShort();
                }
            }
            stream.close();
            in.close();
        }
        catch (Exception exception)
        {
        }
        loadProgress = loadCounter++;
        MapObject.loadTypeTableC("/dat/bigTile_c_0.dat");
        Tiles.loadHelp("/dat/help.dat");
        loadProgress = loadCounter++;
        Tiles.loadSay("/dat/say.dat");
        Tiles.loadLevelData("/dat/guanDate_0.dat");
        loadProgress = loadCounter++;
        Tiles.loadStory("/dat/juqing_0.dat");
        Tiles.loadNames("/dat/name.dat");
        loadProgress = loadCounter++;
        Tiles.loadDialog("/dat/dialog.dat");
        Tiles.loadDialogue("/dat/dialogue_0.dat");
        loadProgress = loadCounter++;
        // levelCount must be set by this point; both arrays start all false and zero, and
        // loadLevelRecord fills them later on Continue.
        levelCleared = new boolean[levelCount];
        levelStars = new byte[levelCount];
        Tank.loadLevelUp("/dat/levelUp_0.dat");
        // With no saved attributes the money starts from the table's starting value; otherwise
        // Continue's loadAttr replaces it.
        if (!recordExistsExtra)
        {
            GameScreen.money = UnitData.table[0][3];
        }
        loadProgress = loadCounter++;
        // Cursor tank is built once and kept across later loads; autoPilot lets it steer toward
        // its target without key input.
        if (heroController == null)
        {
            heroState = new Tank(0, 0, (byte) 3);
            heroState.speed = 20;
            heroController = new TankController(heroState);
            heroController.autoPilot = true;
        }

        // Asks for a collection after the large load, before the menus begin.
        System.gc();
    }

    private void startTransition(byte state, boolean showProgress)
    {
        // loading is set before screenState so the paint thread shows the progress screen rather
        // than the new screen with its images missing.
        loading = true;
        screenState = state;
        // 在后台线程中载入新状态所需的资源
        new Thread()
        {
            // setState runs on this worker while loading is true, so it keeps the screenState
            // stored above; paint, not this thread, clears loading once progress reaches 240.
            public void run()
            {
                setState(screenState);
            }
        }.start();
    }

    public final void refreshSprites()
    {
        // One slot more than the enemy count holds the hero at index 0.
        sprites = new Actor[GameScreen.enemyList.size() + 1];
        sprites[0] = GameScreen.hero;
        short s = 1;
        if (GameScreen.enemyList.size() > 0)
        {
            for (int j = 0; j < GameScreen.enemyList.size(); j++)
            {
                sprites[s] = (Actor) GameScreen.enemyList.elementAt(j);
                s++;
            }

        }
        // Reorders at once so the list is never left in insertion order.
        sortSprites();
    }

    private void sortSprites()
    {
        // paint calls this each game frame, possibly before refreshSprites has built the array.
        if (sprites == null)
        {
            return;
        }
        // For each i from the end, any earlier entry lower or further right swaps with slot i, so
        // slot i ends with the smallest of 0..i; the array ends in descending order of y, ties by
        // descending x, so ys 5, 9, 7 become 9, 7, 5.
        for (int i = sprites.length - 1; i > 0; i--)
        {
            Actor current = sprites[i];
            for (int j = i - 1; j >= 0; j--)
            {
                if (current.y <= sprites[j].y)
                {
                    if (current.y != sprites[j].y)
                    {
                        continue;
                    }
                    if (current.x <= sprites[j].x)
                    {
                        continue;
                    }
                }
                current = sprites[j];
                sprites[j] = sprites[i];
                sprites[i] = current;
            }
        }
    }

    public static void drawClippedImage(Graphics g, Image src, int destX, int destY, int transform)
    {
        // DirectGraphics is fetched for every call, since each Graphics may differ.
        directGraphics = DirectUtils.getDirectGraphics(g);
        // Clip keeps the transformed drawing inside the image's own box at the destination.
        g.setClip(destX, destY, src.getWidth(), src.getHeight());
        directGraphics.drawImage(src, destX, destY, 0, transform);
        // Clip returns to the full 240 by 320 screen for the next caller.
        resetClip(g);
    }

    public final void paint(Graphics g)
    {
        // Translation applies to this Graphics only, so the shift lasts one frame; modes 0 to 3
        // finish at once, modes 4 and 5 take one table entry per frame.
        if (shakeMode != -1)
        {
            switch (shakeMode)
            {

                case 0:
                    g.translate(0, -5);
                    shakeFinished = true;
                    break;

                case 1:
                    g.translate(0, 5);
                    shakeFinished = true;
                    break;

                case 2:
                    g.translate(-5, 0);
                    shakeFinished = true;
                    break;

                case 3:
                    g.translate(5, 0);
                    shakeFinished = true;
                    break;

                case 4:
                    // Mode 4 uses the same value for x and y, so the frame moves diagonally; after
                    // the fourth entry shakeStep wraps and the shake ends.
                    g.translate(shakeOffsetsV[shakeStep], shakeOffsetsV[shakeStep]);
                    shakeStep++;

                    if (shakeStep == shakeOffsetsV.length)
                    {
                        shakeStep = 0;
                        shakeFinished = true;
                    }
                    break;

                case 5:
                    g.translate(shakeOffsetsH[shakeStep], shakeOffsetsH[shakeStep]);
                    shakeStep++;

                    if (shakeStep == shakeOffsetsH.length)
                    {
                        shakeStep = 0;
                        shakeFinished = true;
                    }
                    break;

                default:
                    break;
            }
        }
        g.setFont(font);
        // During a transition nothing but the progress screen is drawn, whatever screenState says.
        if (loading)
        {
            fillScreen(g, 0);
            resetClip(g);
            // After the last load step progressVisibleFlag is on, so 10 per frame carries progress
            // to 240; from 200 that takes four frames.
            if (progressVisibleFlag)
            {
                loadProgress += 10;
            }
            int y = 250;
            int x = 150;
            // Gear animation is loaded on first use and freed once loading ends.
            if (chilunSprite == null)
            {
                chilunSprite = Sprites.load("/things/chilun.ct");
                chilunImages = Sprites.loadImages(chilunSprite, "/things/chilun.pkg", "f");
            }
            if (chilunFrame >= chilunSprite.frames[0].length)
            {
                chilunFrame = 0;
            }
            Sprites.drawFrame(g, chilunImages, chilunSprite, chilunSprite.frames[0][chilunFrame], x, y, false, false);
            // Gear turns one frame only when progress has risen since the last frame, so a stalled
            // load shows a still gear.
            if (loadBarTarget < loadProgress)
            {
                loadBarTarget = loadProgress;
                chilunFrame++;
            }
            // Reaching 240 ends the transition; the next paint draws the real screen.
            if (loadProgress >= 240)
            {
                loadProgress = 240;
                loading = false;
                loadBarTarget = 0;
            }
            g.setColor(15309872);
            g.setColor(0xfffffe);
            // Percentage is loadProgress * 100 / 240, so 180 reads 75%.
            g.drawString((new StringBuffer()).append("\u8f7d\u5165\u4e2d ").append(String.valueOf((loadProgress * 100) / 240)).append("%")
                .toString(), 120, titleY + titleBaseY, 17);
        }
        else
        {
            // Gear images are freed on the first frame after loading.
            if (chilunSprite != null)
            {
                chilunSprite = null;
                chilunImages = null;
            }
            switch (screenState)
            {
                case 0:
                    fillScreen(g, 0xffffff);
                    // Still logo for the first 31 frames, then the animation, which holds its last
                    // frame; after 41 more frames the sound prompt follows.
                    if (logoPhase == 0)
                    {
                        g.drawImage(logoImage, 120, 160, 3);
                    }
                    else if (logoPhase == 1)
                    {
                        if (logoImage != null)
                        {
                            logoImage = null;
                        }
                        Sprites logo = logoSprite;
                        Image[] logoImgs = logoImages;
                        int y = 160;
                        int x = 135;
                        byte frame = logoFrame;
                        boolean lastFrame = false;

                        // A frame count past the animation's end starts it again from frame 0.
                        if (frame >= logo.frames[0].length)
                        {
                            frame = 0;
                        }
                        if (frame == logo.frames[0].length - 1)
                        {
                            lastFrame = true;
                        }

                        Sprites.drawFrame(g, logoImgs, logo, logo.frames[0][frame], x, y, false, false);
                        // Counting stops on the last frame, so the animation holds there until the
                        // screen changes.
                        if (!lastFrame)
                        {
                            logoFrame++;
                        }
                    }
                    frameCounter++;
                    if (logoPhase == 0)
                    {
                        if (frameCounter > 30)
                        {
                            frameCounter = 0;
                            logoPhase = 1;
                        }
                    }
                    else if (frameCounter > 40)
                    {
                        frameCounter = 0;
                        // State changes from paint itself; state 1 frees the logo and loads the
                        // prompt and music.
                        setState((byte) 1);
                    }
                    break;

                case 1:
                    fillScreen(g, 0);
                    g.drawImage(soundPromptImage, 120, 160, 33);
                    g.setColor(0xf7bb51);
                    g.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3", 120, 160, 17);
                    // Two 13 by 9 windows show the strip's left part at the bottom-left corner
                    // and, with the image shifted to x 214, its columns 13 to 25 at the
                    // bottom-right.
                    g.setClip(0, 311, 13, 9);
                    g.drawImage(yesNoImage, 0, 311, 0);
                    g.setClip(227, 311, 13, 9);
                    g.drawImage(yesNoImage, 214, 311, 0);
                    break;

                case 2:
                    drawHelpText(g);
                    break;

                case 3:
                    drawReadyMenu(g);
                    break;

                // State 4 is only a loading target; once loading ends, the first real frame moves
                // on to the ready screen.
                case 4:
                    resetClip(g);
                    setState((byte) 14);
                    break;

                case 5:
                    drawHelp(g);
                    break;

                case 6:
                    drawTopBar(g);
                    Tiles.drawPanel(g, topLeftImage, bottomLeftImage, topBarImage, leftBarImage, bottomBarImage, 19, 30, 202, 259, 0x298772,
                        (byte) 7);
                    drawHelpScroll(g, textLines, 29, 36, 182, 247);
                    g.drawImage(newCancelImage, 210, 290, 0);
                    break;

                case 8:
                    // Game logic advances once per painted frame, so the game runs at the repaint
                    // rate.
                    gameSession.update();
                    sortSprites();
                    gameSession.paint(g);

                    gameSession.afterPaint();
                    break;

                case 9:
                    // Pause menu shows the game picture without updating it, which freezes play
                    // underneath.
                    gameSession.paint(g);

                    drawLevelMenu(g);
                    break;

                case 10:
                    drawStartMission(g);
                    break;

                case 11:
                    drawTopBar(g);
                    resetClip(g);
                    g.drawImage(boyIconImage, 120, panelTopY + 25, 17);
                    g.drawImage(exitPanelImage, 45, panelMidY, 0);
                    // Right half is the left half mirrored about x 120.
                    Tiles.drawRegion(g, exitPanelImage, 0, 0, 75, 58, 120, panelMidY, 2, 0);
                    resetClip(g);
                    // Title x per dialog kind puts each word image in the panel.
                    switch (dialogType)
                    {
                        case 1:
                            iconX = 63;
                            break;

                        case 2:
                            iconX = 67;
                            break;

                        case 3:
                            iconX = 77;
                            break;

                        default:
                            break;
                    }
                    g.drawImage(dialogTitleImage, iconX, panelLowY, 0);
                    // Selected button gets the highlighted image, the other the normal one.
                    if (confirmIndex == 0)
                    {
                        g.drawImage(exitNoHighImage, 80, buttonY, 0);
                        g.drawImage(exitYesNormalImage, 145, buttonY, 0);
                    }
                    else
                    {
                        g.drawImage(exitNoNormalImage, 80, buttonY, 0);
                        g.drawImage(exitYesHighImage, 145, buttonY, 0);
                    }
                    // Frame sits at x 75 over the left button and at 141 over the right.
                    g.drawImage(exitChangeImage, 75 + confirmIndex * 66, buttonY2, 0);
                    // Each part slides up 50 per frame and stops at its rest value; panelTopY goes
                    // 320, 270, 220, 170, 120, 70, so the panel arrives in five frames.
                    if (panelTopY != 70)
                    {
                        panelTopY -= panelSpeed;
                        if (panelTopY < 70)
                        {
                            panelTopY = 70;
                        }
                    }
                    if (panelMidY != 140)
                    {
                        panelMidY -= panelSpeed;
                        if (panelMidY < 140)
                        {
                            panelMidY = 140;
                        }
                    }
                    if (panelLowY != 148)
                    {
                        panelLowY -= panelSpeed;
                        if (panelLowY < 148)
                        {
                            panelLowY = 148;
                        }
                    }
                    if (buttonY != 170)
                    {
                        buttonY -= panelSpeed;
                        if (buttonY < 170)
                        {
                            buttonY = 170;
                        }
                    }
                    if (buttonY2 != 165)
                    {
                        buttonY2 -= panelSpeed;
                        if (buttonY2 < 165)
                        {
                            buttonY2 = 165;
                        }
                    }
                    break;

                case 12:
                    drawCredits(g);
                    break;

                case 14:
                    resetClip(g);
                    // On the first frame the images are only loaded; drawing starts with the next
                    // frame.
                    if (readyToPlayImage == null)
                    {
                        readyToPlayWordImage = loadImage("/ui/readytoplay_word.io");
                        readyToPlayImage = loadImage("/ui/readytoplay1.io");
                    }
                    else
                    {
                        g.drawImage(readyToPlayImage, 0, 0, 0);
                    }
                    g.drawImage(yellowPanelImage, 68, 248, 0);
                    Tiles.drawRegion(g, yellowPanelImage, 0, 0, 52, 26, 120, 248, 2, 0);
                    resetClip(g);
                    g.drawImage(yellowPanel1Image, 68, 274, 0);
                    Tiles.drawRegion(g, yellowPanel1Image, 0, 0, 52, 26, 120, 274, 2, 0);
                    resetClip(g);
                    // frameCounter cycles 1 to 23, so the word shows for 11 frames and hides for
                    // 12.
                    if (frameCounter < 12)
                    {
                        g.drawImage(readyToPlayWordImage, 93, 260, 0);
                    }
                    if (frameCounter == 23)
                    {
                        frameCounter = 0;
                    }
                    frameCounter++;
                    break;

                default:
                    break;
            }
            // In demo mode the cursor tank appears only during play; otherwise it appears while a
            // menu has made it visible.
            if (demoMode ? screenState == 8 && screenState == 8 : cursorVisible)
            {
                heroController.paintShadow(g);
                heroController.update();
                // While moving, the controller turns toward the target's y: direction 1 when the
                // target is below, 0 when above; when it stops it takes heroState's facing.
                if (heroController.moving)
                {
                    if (heroController.target[1] > heroController.y)
                    {
                        heroController.setDirection((byte) 1);
                        heroController.move();
                    }
                    if (heroController.target[1] < heroController.y)
                    {
                        heroController.setDirection((byte) 0);
                        heroController.move();
                    }
                }
                else
                {
                    heroController.setDirection(heroState.facing);
                    heroController.move();
                }
                heroController.paint(g);
            }
        }
        // Clip is reset for the next frame; a finished shake is cleared here, after drawing, so
        // its last offset is still shown.
        resetClip(g);
        if (shakeFinished)
        {
            shakeFinished = false;
            shakeStep = 0;
            shakeMode = -1;
        }
        // Key press flags last for one frame, so the game update in the next paint sees each press
        // once.
        clearInput();
    }

    private static void startMusicIfOn()
    {
        if (soundOn)
        {
            playMusic();
        }
    }

    public final void setState(byte state)
    {
        // During a transition the state was already stored by startTransition, so the argument is
        // ignored and the stored one is used.
        if (!loading)
        {
            screenState = state;
        }
        // Held keys are dropped so a press from the previous screen does not act on the new one.
        keyState = 0;
        switch (screenState)
        {

            default:
                break;

            case 0:
                logoImage = loadImage("/logo0.io");
                logoSprite = Sprites.load("/logo.ct");
                logoImages = Sprites.loadImages(logoSprite, "/logo.pkg", "f");
                break;

            case 3:
                // Ready screen panels are freed when the menu opens.
                yellowPanelImage = null;
                yellowPanel1Image = null;
                contentTop = 308;
                if (soundOn)
                {
                    playMusic();
                }
                // Both label images of every row are loaded again, since leaving the menu sets
                // them all to null.
                for (byte k = 0; k < mainMenuIndexes.length; k++)
                {
                    menuImages[mainMenuIndexes[k]] = loadImage((new StringBuffer()).append("/ui/menu").append(mainMenuIndexes[k]).append(".io")
                        .toString());
                    menuSelectedImages[mainMenuIndexes[k]] = loadImage((new StringBuffer()).append("/ui/menu_").append(mainMenuIndexes[k])
                        .append(".io").toString());
                }

                GameScreen.paused = false;
                // With a 130-wide label and menuIndex 2 the cursor goes to x (240 - 130) / 2 + 5 +
                // 20 = 80 and y 60 + 12 + 88 = 160.
                int x = (240 - menuImages[0].getWidth()) / 2 + 5 + menuOffsets[menuIndex];
                int y = menuY + 12 + menuIndex * menuSpacing;
                moveCursor(x, y, 3, false);
                cursorVisible = true;
                break;

            case 9:
                for (byte i = 0; i < levelMenuIndexes.length; i++)
                {
                    // Rows shared with the main menu keep their images, so only missing ones load.
                    if (menuImages[levelMenuIndexes[i]] == null)
                    {
                        menuImages[levelMenuIndexes[i]] = loadImage((new StringBuffer()).append("/ui/menu").append(levelMenuIndexes[i])
                            .append(".io").toString());
                        menuSelectedImages[levelMenuIndexes[i]] = loadImage((new StringBuffer()).append("/ui/menu_")
                            .append(levelMenuIndexes[i]).append(".io").toString());
                    }
                }

                // Main menu selection goes back to its top row for the next visit.
                menuIndex = 0;
                contentTop = 308;
                blinkFrame = 0;
                // Music stops while the pause menu is open; resuming play through it starts music
                // again.
                if (soundOn)
                {
                    stopMusic();
                }
                clearInput();
                // Cursor x is based on the width of image 4.
                int xx = (240 - menuImages[4].getWidth()) / 2 + menuOffsets[levelMenuIndex];
                int yy = levelMenuY + 12 + levelMenuIndex * levelMenuSpacing;
                moveCursor(xx, yy, 3, false);
                cursorVisible = true;
                break;

            case 1:
                // Logo animation is freed before the prompt's images load.
                logoSprite = null;
                logoImages = null;
                soundPromptImage = loadImage("/sound.io");
                yesNoImage = loadImage("/OC.io");
                // Music is loaded once and shared by both fields; playMusic and stopMusic use
                // musicPlayer.
                Player loaded = loadPlayer("/play.mid", 0);
                player = loaded;
                musicPlayer = loaded;
                System.gc();
                break;

            case 4:
                soundPromptImage = null;
                yesNoImage = null;
                // Progress starts at 0 without the automatic climb, so it moves only as each step
                // below raises loadCounter.
                setLoadProgressFlag(0, false);
                smsForm = new SmsForm();

                loadProgress = loadCounter++;
                cancelImage = loadImage("/cansel.io");
                loadProgress = loadCounter++;
                helpTitleImage = loadImage("/helpTitle.io");
                loadProgress = loadCounter++;
                helpIndexImage = loadImage("/helpIndex.io");
                loadProgress = loadCounter++;
                poundPanelImage = loadImage("/poundPanel.io");
                loadProgress = loadCounter++;
                poundSjImage = loadImage("/poundSJ.io");
                loadProgress = loadCounter++;
                sjImage = loadImage("/SJ.io");
                loadProgress = loadCounter++;

                loadImages();
                loadProgress = loadCounter++;

                loadTankSprites();
                gameSession.loadImages();
                // Automatic +10 per frame is enabled last, to finish the bar once every resource
                // is in.
                setLoadProgressFlag(loadCounter++, true);
                break;

            case 2:
                helpColor = 0;
                helpPhase = 0;
                // Text table order used here: index 0 about, 1 to 5 help tabs, 6 onward level
                // names, then one description per level, then this story text, then the credits;
                // with 10 levels the story is text 26.
                helpLines = wrapText(Tiles.texts[6 + (levelCount << 1)], 220);
                break;

            case 5:
                helpTab = 0;
                helpScrollTop = 0;
                scrollOffset = 0;
                blinkFrame = 0;
                contentTop = 308;
                // Help opens on tab 0, text 1, wrapped to the 162-pixel help width.
                textLines = wrapText(Tiles.texts[1], helpTextWidth);
                break;

            case 6:
                textLines = wrapText(Tiles.texts[0], 180);
                scrollOffset = 0;
                contentTop = 308;
                break;

            case 7:
                quitRequested = true;
                // quitRequested is set first so the repaint loop ends.
                AppMidlet.quitApp();
                break;

            case 8:
                keyState = 0;
                // Entering play restarts the session; the pause menu's resume sets screenState to
                // 8 directly to avoid this.
                gameSession.restart();
                break;

            case 10:
                startMissionImage = loadImage("/ui/start_mission.io");
                startMissionLeftImage = loadImage("/ui/start_mission_left.io");
                startMissionTopImage = loadImage("/ui/start_mission_top.io");
                startMissionBottomImage = loadImage("/ui/start_mission_bottom.io");
                changePanelUpImage = loadImage("/ui/change_panel_up.io");
                changePanelDownImage = loadImage("/ui/change_panel_down.io");
                // Start at the top and move down to the first uncleared level; with levels 0 to 5
                // cleared out of 10 the loop stops on row 3 with offset 3, level 6.
                stageIndex = 0;
                stageOffset = 0;
                while (levelCleared[stageIndex + stageOffset])
                {
                    stageIndex++;
                    // After the fourth row the window scrolls, keeping the selection on the bottom
                    // row.
                    if (stageIndex > 3)
                    {
                        stageOffset++;
                        stageIndex = 3;
                    }
                    // With every level cleared the selection goes back to level 0.
                    if (stageIndex + stageOffset > levelCount - 1)
                    {
                        stageOffset = 0;
                        stageIndex = 0;
                        break;
                    }
                }
                confirmIndex = 0;
                blinkFrame = 0;
                scrollOffset = 0;
                contentTop = 308;
                // Description text of level n is at 6 + levelCount + n.
                textLines = wrapText(Tiles.texts[6 + levelCount + stageIndex + stageOffset], 140);
                break;

            case 11:
                contentTop = 308;
                break;

            case 12:
                helpDisplayColor = 0;
                creditFadeState = 0;
                helpDisplayLines = wrapText(Tiles.texts[6 + (levelCount << 1) + 1], 220);
                // Credits are centred vertically: 10 lines of 15 pixels start at y 85.
                scrollY = (320 - helpDisplayLines.length * font.getHeight()) / 2;
                break;
        }
    }

    public static void setLoadProgress(int progress)
    {
        loadProgress = progress;
    }

    /**
     * Sets the value and whether paint adds 10 per frame to it.
     */
    public static void setLoadProgressFlag(int progress, boolean visible)
    {
        loadProgress = progress;
        progressVisibleFlag = visible;
    }

    protected final void keyPressed(int keyCode)
    {
        // These three codes are dropped before any state or key record changes.
        if (keyCode == -10 || keyCode == -20 || keyCode == -8)
        {
            return;
        }
        // Keys during a transition are ignored, so no handler runs against half-loaded screens.
        if (loading)
        {
            return;
        }
        lastKeyCode = Math.abs(keyCode);
        try
        {
            // getGameAction can throw for codes with no game action; the catch keeps the screen
            // dispatch below running.
            gameAction = getGameAction(keyCode);
            switch (gameAction)
            {
                case FIRE:
                    keyState |= 0x10;
                    break;

                case UP:
                    keyState |= 1;
                    break;

                case LEFT:
                    keyState |= 4;
                    break;

                case DOWN:
                    keyState |= 2;
                    break;

                case RIGHT:
                    keyState |= 8;
                    break;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        // Each accepted press goes to GameScreen's cheat check before the screen handling.
        GameScreen.checkCheat();
        switch (screenState)
        {
            case 11:
                switch (dialogType)
                {
                    default:
                        break;

                    case 1:
                        // Left and right move between the two buttons and stop at the ends rather
                        // than wrapping.
                        switch (gameAction)
                        {
                            case LEFT:
                                confirmIndex--;
                                if (confirmIndex < 0)
                                {
                                    confirmIndex = 0;
                                }
                                break;

                            case RIGHT:
                                confirmIndex++;
                                if (confirmIndex > 1)
                                {
                                    confirmIndex = 1;
                                }
                                break;
                        }
                        if (isGameFire() || isSoftLeft())
                        {
                            // Right button wipes the saved game and starts the story; the left
                            // button returns to the main menu.
                            if (confirmIndex == 1)
                            {
                                confirmIndex = 0;
                                resetProgress();
                                setState((byte) 2);
                            }
                            else
                            {
                                setState((byte) 3);
                            }
                            // Panel goes back below the screen so the next dialog slides in again.
                            resetPanelPositions();
                        }
                        break;

                    case 2:
                        switch (gameAction)
                        {
                            case LEFT:
                                confirmIndex--;
                                if (confirmIndex < 0)
                                {
                                    confirmIndex = 0;
                                }
                                break;

                            case RIGHT:
                                confirmIndex++;
                                if (confirmIndex > 1)
                                {
                                    confirmIndex = 1;
                                }
                                break;
                        }
                        if (isGameFire() || isSoftLeft())
                        {
                            // Right button leaves play for the main menu, preselecting continue
                            // when a save exists; the left button returns to the pause menu.
                            if (confirmIndex == 1)
                            {
                                menuIndex = 0;
                                confirmIndex = 0;
                                levelMenuIndex = 0;
                                if (recordExists)
                                {
                                    menuIndex = 1;
                                }
                                else
                                {
                                    menuIndex = 0;
                                }
                                setState((byte) 3);
                            }
                            else
                            {
                                setState(dialogReturn);
                            }
                            resetPanelPositions();
                        }
                        break;

                    case 3:
                        switch (gameAction)
                        {
                            case LEFT:
                                confirmIndex--;
                                if (confirmIndex < 0)
                                {
                                    confirmIndex = 0;
                                }
                                break;

                            case RIGHT:
                                confirmIndex++;
                                if (confirmIndex > 1)
                                {
                                    confirmIndex = 1;
                                }
                                break;
                        }
                        if (isGameFire() || isSoftLeft())
                        {
                            // Right button on the quit dialog closes the application through state
                            // 7.
                            if (confirmIndex == 1)
                            {
                                if (dialogType == 3)
                                {
                                    setState((byte) 7);
                                }
                                else if (dialogType == 1)
                                {
                                    resetProgress();
                                    setState((byte) 10);
                                }
                                else if (dialogType == 2)
                                {
                                    menuIndex = 0;
                                    setState((byte) 3);
                                }
                            }
                            else
                            {
                                setState(dialogReturn);
                            }
                            resetPanelPositions();
                        }
                        break;
                }
                break;

            case 3:
                // Menu input waits while the game session reports it is busy.
                if (gameSession.busy)
                {
                    break;
                }
                switch (gameAction)
                {
                    // Left and right pick sound on or off at once and move the cursor tank to that
                    // volume point.
                    case RIGHT:
                        if (soundOn)
                        {
                            setSound(false);
                        }
                        moveCursor(161, 275, 0, false);
                        break;

                    case LEFT:
                        if (!soundOn)
                        {
                            setSound(true);
                        }
                        moveCursor(131, 275, 0, false);
                        break;

                    // Up wraps from row 0 to row 4 and skips row 1 when no save exists: from row 2
                    // with no save it lands on row 0.
                    case UP:
                        blinkFrame = 0;
                        menuIndex--;
                        if (menuIndex < 0)
                        {
                            menuIndex = mainMenuIndexes.length - 1;
                        }
                        if (menuIndex == 1 && !recordExists)
                        {
                            menuIndex--;
                        }
                        moveCursor((240 - menuImages[0].getWidth()) / 2 - 10 + menuOffsets[menuIndex], menuY + 12 + menuIndex
                            * menuSpacing, 3, false);
                        blinkTimer = 2;
                        break;

                    case DOWN:
                        blinkFrame = 0;
                        menuIndex++;
                        // Down skips row 1 without a save, and wraps from the last row to 0.
                        if (menuIndex == 1 && !recordExists)
                        {
                            menuIndex++;
                        }
                        if (menuIndex > mainMenuIndexes.length - 1)
                        {
                            menuIndex = 0;
                        }
                        blinkTimer = 2;
                        moveCursor((240 - menuImages[0].getWidth()) / 2 - 10 + menuOffsets[menuIndex], menuY + 12 + menuIndex
                            * menuSpacing, 3, false);
                        break;
                }
                if (isSoftLeft() || isGameFire())
                {
                    switch (menuIndex)
                    {
                        case 0:
                            // New game with a save asks first, since it would clear the save;
                            // without one the story starts at once.
                            if (recordExists)
                            {
                                showDialog(1);
                            }
                            else
                            {
                                setState((byte) 2);
                            }
                            // Leaving the menu frees all label images; setState(3) loads them
                            // again.
                            for (byte i = 0; i < menuImages.length; i++)
                            {
                                menuImages[i] = null;
                                menuSelectedImages[i] = null;
                            }
                            break;

                        case 1:
                            // Continue reads levels and money, then the attributes if they exist,
                            // and opens the stage select.
                            loadLevelRecord();
                            if (recordExistsExtra)
                            {
                                loadAttr();
                            }
                            setState((byte) 10);
                            for (byte i = 0; i < menuImages.length; i++)
                            {
                                menuImages[i] = null;
                                menuSelectedImages[i] = null;
                            }
                            break;

                        case 2:
                            // Help and about remember the main menu so back returns here.
                            menuStack.push(new Integer(3));
                            setState((byte) 5);
                            break;

                        case 3:
                            menuStack.push(new Integer(3));
                            setState((byte) 6);
                            break;

                        case 4:
                            showDialog(3);
                            break;
                    }
                    // Any selection hides the cursor tank.
                    cursorVisible = false;
                }
                break;

            case 0:
                break;

            case 1:
                if (isSoftLeft() || isGameFire())
                {
                    // Either answer starts the full asset load in state 4; only soundOn differs.
                    soundOn = true;
                    startTransition((byte) 4, true);
                }
                if (isSoftRight() || isKeyBack())
                {
                    soundOn = false;
                    startTransition((byte) 4, true);
                }
                break;

            case 2:
                if (isKeyHash() || isGameFire())
                {
                    // Story screen starts the first stage through a loading transition.
                    GameScreen.stage = 0;
                    startTransition((byte) 8, true);
                    frameCounter = 0;
                    System.gc();
                }
                break;

            case 4:
                setState((byte) 14);
                if (soundOn)
                {
                    setSound(true);
                }
                System.gc();
                break;

            case 5:
                if (isGameLeft())
                {
                    blinkFrame = 0;
                    scrollOffset = 0;
                    // Left wraps from tab 0 to tab 4 with titles 2 to 4 shown; otherwise the
                    // three-title window scrolls only when the tab leaves it.
                    helpTab--;
                    if (helpTab < helpScrollTop)
                    {
                        helpScrollTop--;
                    }
                    if (helpTab < 0)
                    {
                        helpTab = 4;
                        helpScrollTop = 2;
                    }
                    textLines = wrapText(Tiles.texts[1 + helpTab], helpTextWidth);
                }
                else if (isGameRight())
                {
                    blinkFrame = 0;
                    scrollOffset = 0;
                    // Right past the window's third title scrolls it: from tab 2 with top 0, tab 3
                    // sets the top to 1.
                    helpTab++;
                    if (helpTab - helpScrollTop > 2)
                    {
                        helpScrollTop = helpTab - 2;
                    }
                    if (helpTab > 4)
                    {
                        helpTab = 0;
                        helpScrollTop = 0;
                    }
                    textLines = wrapText(Tiles.texts[1 + helpTab], helpTextWidth);
                }
                else if (isHeldUp())
                {
                    scrollUp();
                }
                else if (isGameDown())
                {
                    scrollDown();
                }
                if (isSoftRight() || isKeyBack())
                {
                    frameCounter = 0;
                    // Back returns to the screen that opened help, the main menu or the pause
                    // menu.
                    setState(((Integer) menuStack.pop()).byteValue());
                }
                break;

            case 6:
                if (isGameUp())
                {
                    scrollUp();
                }
                else if (isGameDown())
                {
                    scrollDown();
                }
                if (isSoftRight() || isKeyBack())
                {
                    frameCounter = 0;
                    setState(((Integer) menuStack.pop()).byteValue());
                }
                break;

            case 9:
                switch (gameAction)
                {
                    // Here left and right only change soundOn; music starts on resume through
                    // startMusicIfOn.
                    case RIGHT:
                        if (soundOn)
                        {
                            soundOn = false;
                        }
                        moveCursor(170, 245, 0, false);
                        break;

                    case LEFT:
                        if (!soundOn)
                        {
                            soundOn = true;
                        }
                        moveCursor(140, 245, 0, false);
                        break;

                    case UP:
                        blinkFrame = 0;
                        levelMenuIndex--;
                        if (levelMenuIndex < 0)
                        {
                            levelMenuIndex = levelMenuIndexes.length - 1;
                        }
                        moveCursor((240 - menuImages[4].getWidth()) / 2 + menuOffsets[levelMenuIndex], levelMenuY + 12
                            + levelMenuIndex * levelMenuSpacing, 3, false);
                        blinkTimer = 2;
                        break;

                    case DOWN:
                        blinkFrame = 0;
                        levelMenuIndex++;
                        if (levelMenuIndex > levelMenuIndexes.length - 1)
                        {
                            levelMenuIndex = 0;
                        }
                        moveCursor((240 - menuImages[4].getWidth()) / 2 + menuOffsets[levelMenuIndex], levelMenuY + 12
                            + levelMenuIndex * levelMenuSpacing, 3, false);
                        blinkTimer = 2;
                        break;
                }
                if (isSoftLeft() || isGameFire())
                {
                    switch (levelMenuIndex)
                    {
                        case 0:
                            // Resume sets the state directly, without setState, so the game is not
                            // restarted and continues from the frozen frame.
                            screenState = 8;
                            startMusicIfOn();
                            clearInput();
                            keyState = 0;
                            // Both ways back into play clear GameScreen.skipFlag.
                            GameScreen.skipFlag = false;
                            break;

                        case 1:
                            showDialog(2);
                            break;

                        case 2:
                            menuStack.push(new Integer(9));
                            setState((byte) 5);
                            break;

                        case 3:
                            menuStack.push(new Integer(9));
                            setState((byte) 6);
                            break;

                        case 4:
                            showDialog(3);
                            break;
                    }
                    cursorVisible = false;
                }
                else if (isSoftRight() || isKeyBack())
                {
                    GameScreen.skipFlag = false;
                    levelMenuIndex = 0;
                    screenState = 8;
                    startMusicIfOn();
                    clearInput();
                    cursorVisible = false;
                }
                break;

            case 10:
                if (isGameUp())
                {
                    // Up from the first row scrolls the window; from level 0 it wraps to the last
                    // level on the bottom row, so with 10 levels stageIndex 3 and stageOffset 6.
                    stageIndex--;
                    if (stageIndex < 0)
                    {
                        stageOffset--;
                        stageIndex = 0;
                    }
                    if (stageOffset < 0)
                    {
                        stageIndex = 3;
                        stageOffset = levelCount - 1 - stageIndex;
                    }
                    blinkFrame = 0;
                    textLines = wrapText(Tiles.texts[6 + levelCount + stageIndex + stageOffset], 140);
                }
                else if (isGameDown())
                {
                    // Down past the last level wraps to level 0 at the top.
                    stageIndex++;
                    if (stageIndex > 3)
                    {
                        stageOffset++;
                        stageIndex = 3;
                    }
                    if (stageIndex + stageOffset > levelCount - 1)
                    {
                        stageOffset = 0;
                        stageIndex = 0;
                    }
                    blinkFrame = 0;
                    textLines = wrapText(Tiles.texts[6 + levelCount + stageIndex + stageOffset], 140);
                }
                else if (isGameFire() || isSoftLeft())
                {
                    // Chosen level; a value past the last level wraps back by levelCount.
                    int j = stageOffset + stageIndex;
                    if (j > levelCount - 1)
                    {
                        j -= levelCount;
                    }

                    boolean unlocked = false;

                    // A level can be played if it is level 0, already cleared, or follows a
                    // cleared level.
                    if (j == 0 || levelCleared[j] || levelCleared[j - 1])
                    {
                        unlocked = true;
                    }

                    // Reaching the star limit in levelInfo[j][8] locks a level even if it is
                    // reachable; -1 means no limit.
                    if (Tiles.levelInfo[j][8] != -1 && levelStars[j] >= Tiles.levelInfo[j][8])
                    {
                        unlocked = false;
                    }

                    // GameScreen.allLevelsOpen overrides both rules.
                    if (GameScreen.allLevelsOpen)
                    {
                        unlocked = true;
                    }

                    if (unlocked)
                    {
                        // Stage select images are freed before the level loads.
                        startMissionImage = null;
                        startMissionLeftImage = null;
                        startMissionTopImage = null;
                        startMissionBottomImage = null;
                        changePanelUpImage = null;
                        changePanelDownImage = null;
                        GameScreen.stage = j;
                        startTransition((byte) 8, true);
                    }
                }
                else if (isSoftRight() || isKeyBack())
                {
                    // Back to the main menu; the next stage select starts again from the first
                    // uncleared level.
                    changePanelUpImage = null;
                    changePanelDownImage = null;
                    stageIndex = 0;
                    setState((byte) 3);
                }
                break;

            case 12:
                if (isKeyHash() || isGameFire())
                {
                    setState((byte) 10);
                }
                break;

            case 14:
                // Any key on the ready screen opens the main menu, preselecting continue when a
                // save exists.
                if (anyKeyPressed())
                {
                    levelMenuIndex = 0;
                    if (recordExists)
                    {
                        menuIndex = 1;
                    }
                    else
                    {
                        menuIndex = 0;
                    }
                    setState((byte) 3);
                    if (soundOn)
                    {
                        setSound(true);
                    }
                    System.gc();
                }
                break;
        }
    }

    /**
     * A release clears its key's bit, whether or not its press was seen. If nothing is held at all
     * the release is ignored.
     */
    protected final void keyReleased(int keyCode)
    {
        // Releases with no held key return at once.
        if (keyState == 0)
        {
            return;
        }
        switch (getGameAction(keyCode))
        {
            case FIRE:
                keyState &= ~0x10;
                break;

            case UP:
                keyState &= ~1;
                break;

            case LEFT:
                keyState &= ~4;
                break;

            case DOWN:
                keyState &= ~2;
                break;

            case RIGHT:
                keyState &= ~8;
                break;
        }
    }

    private void drawCredits(Graphics g)
    {
        // Credits fade up from black to white, then down to black, then the stage select opens.
        fillScreen(g, 0);
        g.setColor(helpDisplayColor);
        for (int i = 0; i < helpDisplayLines.length; i++)
        {
            g.drawString(helpDisplayLines[i], 5, scrollY + i * font.getHeight(), 0);
        }

        drawPoundPanel(g);
        if (creditFadeState == 0)
        {
            // blendColor adds 3 to each channel, so black reaches white after 85 frames; its -1
            // marks white.
            helpDisplayColor = blendColor(helpDisplayColor, 3);
            if (helpDisplayColor == -1)
            {
                creditFadeState = 1;
                helpDisplayColor = 0xffffff;
                return;
            }
        }
        else
        {
            int j = helpDisplayColor;
            int step = 3;

            int r = (j >> 16) & 0xff;
            int gr = (j >> 8) & 0xff;
            int b = j & 0xff;

            // Darkening mirrors blendColor: each channel drops 3 and stops at 0.
            r -= step;
            gr -= step;
            b -= step;

            if (r < 0)
            {
                r = 0;
            }
            if (gr < 0)
            {
                gr = 0;
            }
            if (b < 0)
            {
                b = 0;
            }
            // Alpha bits are kept, and MIDP setColor ignores the high byte; black becomes -1 so
            // the same end test as brightening works.
            j = 0xff000000 | r << 16 | gr << 8 | b;

            if (j == 0xff000000)
            {
                j = 0xffffffff;
            }
            helpDisplayColor = j;

            if (helpDisplayColor == -1)
            {
                helpDisplayColor = 0;
                setState((byte) 10);
            }
        }
    }

    public static void showLevelMenu()
    {
        instance.setState((byte) 9);
    }

    public static void showLevelSelect()
    {
        instance.setState((byte) 10);
    }

    public static boolean allLevelsCleared()
    {
        // Only clearing the last level can count as finishing the game.
        if (GameScreen.stage != levelCount - 1)
        {
            return false;
        }
        int missing = 0;
        // Returns false at the first uncleared level.
        for (int level = 0; level < levelCleared.length; level++)
        {
            if (!levelCleared[level])
            {
                missing = 1;
            }
            if (missing == 1)
            {
                return false;
            }
        }

        return true;
    }

    public static void showAbout()
    {
        instance.setState((byte) 12);
    }

    /**
     * Leaves a stage for the stage select, or for the credits once the last level is cleared.
     */
    public static void returnToMenu()
    {
        if (allLevelsCleared())
        {
            showAbout();
        }
        else
        {
            showLevelSelect();
        }
    }

    public static boolean hasNextStage()
    {
        // Levels run 0 to levelCount - 1.
        return GameScreen.stage < levelCount - 1;
    }

    public static void startNextStage()
    {
        // The stage number rises before the transition reloads play at state 8.
        GameScreen.stage++;
        instance.startTransition((byte) 8, true);
    }

    /**
     * The tutorial plays from the starting attributes and money. The first call keeps the
     * player's own aside, the second puts them back and saves them.
     */
    public static void toggleTutorialSave()
    {
        // First call: keep money and attributes, then reset to starting values.
        if (savedLevels == null)
        {
            savedMoney = GameScreen.money;
            savedLevels = new int[Tank.attributes.length];
            System.arraycopy(Tank.attributes, 0, savedLevels, 0, savedLevels.length);
            restoreAttributes();
            return;
        }
        // Second call: put them back, clear the copy and save both records.
        GameScreen.money = savedMoney;
        System.arraycopy(savedLevels, 0, Tank.attributes, 0, savedLevels.length);
        savedLevels = null;
        saveProgress();
        saveAttributes();
    }

    /** A short tone for the HUD's sounds, when sound is on. */
    public static void playSound(int sound)
    {
        if (soundOn)
        {
            try
            {
                // Note 72 + sound at 100 ms and volume 60; a failed tone is ignored.
                Manager.playTone(72 + sound, 100, 60);
            }
            catch (Exception ex)
            {
            }
        }
    }

    /** The bar under the shop, its top at y. */
    public static void drawBottomBar(Graphics g, int y)
    {
        // Tiled across the 240-pixel width; anchor 20 is TOP|LEFT.
        for (int x = 0; x < 240; x += instance.bottomBarImage.getWidth())
        {
            g.drawImage(instance.bottomBarImage, x, y, 20);
        }
    }

    public static void drawEnemyFrame(Graphics g, int type, int x, int y)
    {
        // -1 means no enemy for that level, and nothing is drawn before the tank sprites load.
        if (type == -1)
        {
            return;
        }
        if (SpriteCache.tankSprites == null)
        {
            return;
        }
        // One animation frame is shared by all calls and advances once per call.
        enemyFrame++;
        if (enemyFrame >= SpriteCache.tankSprites[type].frames[0].length)
        {
            enemyFrame = 0;
        }
        // Last slot holds the hero sprite, whose animation is sequence 27 rather than 0.
        if (type == tankTypeCount - 1)
        {
            Sprites.drawFrame(g, SpriteCache.tankImages[type], SpriteCache.tankSprites[type], SpriteCache.tankSprites[type].frames[27][enemyFrame], x, y,
                false, false);
        }
        else
        {
            Sprites.drawFrame(g, SpriteCache.tankImages[type], SpriteCache.tankSprites[type], SpriteCache.tankSprites[type].frames[0][enemyFrame], x, y,
                false, false);
        }
    }

    private void drawStartMission(Graphics g)
    {
        // Keeps frameCounter at 0 while this screen is shown.
        frameCounter = 0;
        drawTopBar(g);
        g.setColor(0xff9a00);
        g.fillRect(43, 13, 36 + 118, 36);
        g.drawImage(startMissionLeftImage, 35, 8, 0);
        Tiles.drawRegion(g, startMissionLeftImage, 0, 0, 11, 51, 120 + 76, 8, 2, 0);
        resetClip(g);

        g.drawImage(startMissionTopImage, 46, 9, 0);
        g.drawImage(startMissionTopImage, 121, 9, 0);
        g.drawImage(startMissionBottomImage, 46, 48, 0);
        g.drawImage(startMissionBottomImage, 121, 48, 0);

        g.drawImage(startMissionImage, 64, 20, 0);

        g.drawImage(newSelectImage, 5, 290, 0);
        g.drawImage(newCancelImage, 210, 290, 0);

        Tiles.drawPanel(g, topLeftImage, bottomLeftImage, topBarImage, leftBarImage, bottomBarImage, 20, 60, 20 + 180, 235, 0x298772, (byte) 7);
        g.drawImage(arrowImage, 120, 68, 17);
        Tiles.drawRegion(g, arrowImage, 0, 0, 10, 9, 115, 60 + 105, 1, 0);
        resetClip(g);
        // Five ruled lines separate the four level rows.
        for (int i = 0; i < 5; i++)
        {
            g.setColor(0);
            g.drawLine(39, 80 + i * 20, 39 + 161, 80 + i * 20);
            g.setColor(0x496170);
            g.drawLine(39, 81 + i * 20, 160 + 39, 81 + i * 20);
            g.setColor(0);
        }

        // First pass draws all four rows unpressed; the selected row is drawn again below with the
        // press-in offset.
        for (int i = 0; i < 4; i++)
        {
            int j = i + stageOffset;
            if (j > levelCount - 1)
            {
                j -= levelCount;
            }

            if (stageIndex == i)
            {
                g.setColor(0);
            }
            else
            {
                g.setColor(0xffffff);
            }

            g.drawImage(squareLittleImage, 182, 86 + i * 20, 0);

            g.drawString(Tiles.texts[j + 6], 51, 85 + i * 20, 0);

            byte state;

            // Row icon: a tick for a cleared level, a question mark for a playable one, a lock
            // when the previous level is uncleared.
            if (levelCleared[j])
            {
                state = 0;
            }
            else if (j != 0 && !levelCleared[j - 1])
            {
                state = 2;
            }
            else
            {
                state = 1;
            }

            if (state != 2)
            {
                // 星级达到上限
                if (Tiles.levelInfo[j][8] != -1)
                {
                    if (levelStars[j] >= Tiles.levelInfo[j][8])
                    {
                        state = 2;
                    }
                }
            }
            if (state == 0)
            {
                g.drawImage(selectYesImage, 182, 88 + i * 20, 0);
            }
            else if (state == 1)
            {
                g.drawImage(questionMarkImage, 184, 87 + i * 20, 0);
            }
            else if (state == 2)
            {
                g.drawImage(lockLittleImage, 183, 86 + i * 20, 0);
            }
        }

        // Clip to the selected 20-pixel row so its redrawn, shifted copy stays inside it.
        g.setClip(30, 80 + 20 * stageIndex, 240, 20);
        g.drawImage(GameScreen.instance.updateBlackBar, 34, 84 + 20 * stageIndex, 0);
        // White bar moves up and left by blinkFrame over the black one, which gives the selected
        // row a raised look.
        g.drawImage(GameScreen.instance.updateWhiteBar, 34 - blinkFrame, 84 + 20 * stageIndex - blinkFrame, 0);

        for (int i = 0; i < 4; i++)
        {
            int j = i + stageOffset;
            if (j > levelCount - 1)
            {
                j -= levelCount;
            }

            if (stageIndex == i)
            {
                resetClip(g);
                // Number of the selected level is drawn outside the row clip, then the clip is put
                // back.
                Tiles.drawLevelNumber(g, instance.numImage, stageIndex + stageOffset + 1, 39, 77 + i * 20 - blinkFrame, false);

                g.setClip(30, 80 + 20 * stageIndex, 240, 20);

                g.setColor(0);
            }
            else
            {
                g.setColor(0xffffff);
            }

            g.drawImage(squareLittleImage, 182 - blinkFrame, 86 + i * 20 - blinkFrame, 0);

            g.drawString(Tiles.texts[j + 6], 51 - blinkFrame, 85 + i * 20 - blinkFrame, 0);

            byte state;

            if (levelCleared[j])
            {
                state = 0;
            }
            else if (j != 0 && !levelCleared[j - 1])
            {
                state = 2;
            }
            else
            {
                state = 1;
            }
            if (state != 2)
            {
                // 星级达到上限
                if (Tiles.levelInfo[j][8] != -1)
                {
                    if (levelStars[j] >= Tiles.levelInfo[j][8])
                    {
                        state = 2;
                    }
                }
            }

            if (state == 0)
            {
                g.drawImage(selectYesImage, 182 - blinkFrame, 88 + i * 20 - blinkFrame, 0);
            }
            else if (state == 1)
            {
                g.drawImage(questionMarkImage, 184 - blinkFrame, 87 + i * 20 - blinkFrame, 0);
            }
            else if (state == 2)
            {
                g.drawImage(lockLittleImage, 183 - blinkFrame, 86 + i * 20 - blinkFrame, 0);
            }
        }

        // Same wrap as the stage select's fire key.
        int n = stageOffset + stageIndex;
        if (n > levelCount - 1)
        {
            n -= levelCount;
        }

        g.setColor(0xec2f2f);
        // Objective line depends on levelInfo[n][7] and on whether this is level 0.
        if (Tiles.levelInfo[n][7] == 0) // 显示目标 消灭
        {
            if (n == 0)
            {
                resetClip(g);
                g.drawString("目的：完成训练任务", 120, 196, 33);
            }
            else
            {
                resetClip(g);
                g.drawString("目的：消灭所有敌人", 120, 196, 33);
            }
        }
        else
        {
            resetClip(g);
            g.drawString("目的：水果大采购", 120, 196, 33);
        }

        resetClip(g);
        g.drawImage(changePanelUpImage, 35, 196, 0);
        // Lower panels are mirrored about x 120 like the other half-images.
        Tiles.drawRegion(g, changePanelUpImage, 0, 0, 85, 43, 120, 196, 2, 0);
        resetClip(g);
        g.drawImage(changePanelDownImage, 35, 239, 0);
        Tiles.drawRegion(g, changePanelDownImage, 0, 0, 85, 43, 120, 239, 2, 0);
        resetClip(g);
        g.setColor(0xffffff);
        g.setColor(0);
        // Press-in offset rises to 2 and stays until the selection changes.
        if (blinkFrame < 2)
        {
            blinkFrame++;
        }
        // Description and enemy preview show only for a level that can be reached.
        if (levelCleared[n] || n == 0 || levelCleared[n - 1])
        {
            drawTextScroll(g, textLines, 40, 200, 140, 120);
            drawEnemyFrame(g, (byte) Tiles.levelInfo[n][3], 195, 257);
        }
    }

    private void showDialog(int type)
    {
        // Records where the dialog was opened; its left button goes back there.
        dialogType = (byte) type;
        dialogReturn = screenState;
        switch (dialogType)
        {

            case 0:
                dialogTitleImage = exitWordImage;
                break;

            case 1:
                dialogTitleImage = clearRmsWordImage;
                break;

            case 2:
                dialogTitleImage = backMainMenuImage;
                break;

            case 3:
                dialogTitleImage = exitWordImage;
                break;
        }
        // State 11 also sets contentTop.
        setState((byte) 11);
    }

    void resetPanelPositions()
    {
        // Start positions below the screen, 10 pixels higher than at construction; paint slides
        // them up to the same rest values.
        panelTopY = 310;
        panelMidY = 380;
        panelLowY = 388;
        buttonY = 410;
        buttonY2 = 405;
    }

    private void drawHelp(Graphics g)
    {
        drawTopBar(g);
        Tiles.drawPanel(g, topLeftImage, bottomLeftImage, topBarImage, leftBarImage, bottomBarImage, 19, 30, 202, 259, 0x298772, (byte) 7);
        // Highlight frame sits over the selected title's slot, 49 pixels per slot.
        g.drawImage(helpIndexImage, 52 + ((helpTab - helpScrollTop) * 49) - blinkFrame, 51 - blinkFrame - 3, 0);
        resetClip(g);
        g.setColor(0xffff);

        // Arrows alternate every five frames, moving 3 pixels out and back.
        frameCounter++;
        if (frameCounter >= 10)
        {
            frameCounter = 0;
        }
        if (frameCounter < 5)
        {
            g.fillTriangle(40, 52, 40, 58, 37, 55);
            g.fillTriangle(200, 52, 200, 58, 203, 55);
        }
        else if (frameCounter >= 5 && frameCounter < 10)
        {
            g.fillTriangle(37, 52, 37, 58, 34, 55);
            g.fillTriangle(203, 52, 203, 58, 206, 55);
        }

        g.setColor(0x184b42);
        g.drawLine(35, 72, 35 + 170, 72);
        g.drawLine(35, 73, 35 + 170, 73);
        g.setColor(0x5ea595);
        g.drawLine(35, 74, 35 + 170, 74);

        // Title strip has one 11-pixel row per tab and two 23-pixel columns: the left for the
        // selected title, the right for the rest; tab 3 in slot 2 clips to x 158 and draws the
        // image at y 51 - 33.
        for (int i = 0; i < 3; i++)
        {
            if (i + helpScrollTop == helpTab)
            {
                g.setClip((60 + i * 49) - blinkFrame, 51 - blinkFrame, 23, 11);
                g.drawImage(helpTitleImage, (60 + i * 49) - blinkFrame, 51 - (i + helpScrollTop) * 11 - blinkFrame, 0);
            }
            else
            {
                g.setClip(60 + i * 49, 51, 23, 11);
                g.drawImage(helpTitleImage, (60 + i * 49) - 23, 51 - (i + helpScrollTop) * 11, 0);
            }
        }

        // Press-in offset for the selected title rises to 2.
        if (blinkFrame < 2)
        {
            blinkFrame++;
        }

        resetClip(g);
        if (helpTab == 0)
        {
            drawTextScroll(g, textLines, 38, 100, helpTextWidth, helpTextHeight);
        }
        else if (helpTab == 1)
        {
            drawTextScroll(g, textLines, 38, 100, helpTextWidth, helpTextHeight);
        }
        else if (helpTab == 2)
        {
            drawTextScroll(g, textLines, 38, 100, helpTextWidth, helpTextHeight);
        }
        else if (helpTab == 3)
        {
            drawTextScroll(g, textLines, 38, 100, helpTextWidth, helpTextHeight);
        }
        else if (helpTab == 4)
        {
            drawTextScroll(g, textLines, 38, 100, helpTextWidth, helpTextHeight);
        }
        // Full-screen clip before the cancel hint, which sits outside the panel.
        g.setClip(0, 0, 240, 320);
        g.drawImage(newCancelImage, 210, 290, 0);

    }

    private void drawHelpText(Graphics g)
    {
        fillScreen(g, 0);
        // Story text fades from black to white and stays white until a key starts play.
        g.setColor(helpColor);

        for (int i = 0; i < helpLines.length; i++)
        {
            g.drawString(helpLines[i], 5, 20 + i * font.getHeight(), 0);
        }

        helpColor = blendColor(helpColor, 3);
        if (helpColor == -1)
        {
            helpColor = 0xffffff;
        }
        drawPoundPanel(g);
    }

    /**
     * Tank sprites are loaded once for all types; enemies fill slots 0 to 14 and the hero the last
     * slot.
     */
    private static void loadTankSprites()
    {
        if (SpriteCache.tankSprites == null)
        {
            SpriteCache.tankSprites = new Sprites[tankTypeCount];
            SpriteCache.tankImages = new Image[tankTypeCount][];

            for (byte type = 0; type < tankTypeCount - 1; type++)
            {
                // Each enemy type is one step of the loading progress.
                loadProgress = loadCounter++;
                SpriteCache.tankSprites[type] = Sprites.load((new StringBuffer()).append("/tank/enemy").append(type).append(".ct").toString());
                SpriteCache.tankImages[type] = Sprites.loadImages(SpriteCache.tankSprites[type], (new StringBuffer()).append("/tank/enemy").append(type)
                    .append(".pkg").toString(), "f");
            }

            SpriteCache.tankSprites[tankTypeCount - 1] = Sprites.load("/tank/hero.ct");
            SpriteCache.tankImages[tankTypeCount - 1] = Sprites.loadImages(SpriteCache.tankSprites[tankTypeCount - 1], "/tank/hero.pkg", "f");
        }

        // Preview animation restarts at frame 0.
        enemyFrame = 0;
    }

    public static void loadTankSprite(int type)
    {
        // Arrays are created on demand so single types can load before the full set.
        if (SpriteCache.tankImages == null || SpriteCache.tankSprites == null)
        {
            SpriteCache.tankSprites = new Sprites[tankTypeCount];
            SpriteCache.tankImages = new Image[tankTypeCount][];
        }
        if (type == tankTypeCount - 1) // 英雄
        {
            if (SpriteCache.tankSprites[tankTypeCount - 1] == null)
            {
                SpriteCache.tankSprites[tankTypeCount - 1] = Sprites.load("/tank/hero.ct");
                SpriteCache.tankImages[tankTypeCount - 1] = Sprites.loadImages(SpriteCache.tankSprites[tankTypeCount - 1], "/tank/hero.pkg", "f");
                return;
            }
            return;
        }
        // Each type is loaded only if its slot is still empty.
        if (SpriteCache.tankSprites[type] == null)
        {
            SpriteCache.tankSprites[type] = Sprites.load((new StringBuffer()).append("/tank/enemy").append(type).append(".ct").toString());
            SpriteCache.tankImages[type] = Sprites.loadImages(SpriteCache.tankSprites[type], (new StringBuffer()).append("/tank/enemy").append(type)
                .append(".pkg").toString(), "f");
        }
    }

    public static boolean isSoftLeft()
    {
        // 6 and 7 match the absolute values of FullCanvas.KEY_SOFTKEY1 and KEY_SOFTKEY2, since
        // lastKeyCode is stored as an absolute value.
        if (lastKeyCode == 6)
        {
            return true;
        }
        return false;
    }

    public static boolean isSoftRight()
    {
        if (lastKeyCode == 7)
        {
            return true;
        }
        return false;
    }

    public static boolean isKeyBack()
    {
        if (lastKeyCode == 11)
        {
            return true;
        }
        return false;
    }

    public static boolean isKey0()
    {
        // 48 to 57 are the MIDP codes for keys 0 to 9, and 35 below is the pound key.
        if (lastKeyCode == 48)
        {
            return true;
        }
        return false;
    }

    public static boolean isKey1()
    {
        if (lastKeyCode == 49)
        {
            return true;
        }
        return false;
    }

    public static boolean isKey2()
    {
        if (lastKeyCode == 50)
        {
            return true;
        }
        return false;
    }

    public static boolean isKey3()
    {
        if (lastKeyCode == 51)
        {
            return true;
        }
        return false;
    }

    public static boolean isKey4()
    {
        if (lastKeyCode == 52)
        {
            return true;
        }
        return false;
    }

    public static boolean isKey5()
    {
        if (lastKeyCode == 53)
        {
            return true;
        }
        return false;
    }

    public static boolean isKey6()
    {
        if (lastKeyCode == 54)
        {
            return true;
        }
        return false;
    }

    public static boolean isKey7()
    {
        if (lastKeyCode == 55)
        {
            return true;
        }
        return false;
    }

    public static boolean isKey8()
    {
        if (lastKeyCode == 56)
        {
            return true;
        }
        return false;
    }

    public static boolean isKey9()
    {
        if (lastKeyCode == 57)
        {
            return true;
        }
        return false;
    }

    public static boolean isKeyHash()
    {
        if (lastKeyCode == 35)
        {
            return true;
        }
        return false;
    }

    public static boolean isGameUp()
    {
        // These compare the last press's game action, so they hold only until clearInput at the
        // end of the next paint.
        if (gameAction == UP)
        {
            return true;
        }
        return false;
    }

    public static boolean isGameDown()
    {
        if (gameAction == DOWN)
        {
            return true;
        }
        return false;
    }

    public static boolean isGameLeft()
    {
        if (gameAction == LEFT)
        {
            return true;
        }
        return false;
    }

    public static boolean isGameRight()
    {
        if (gameAction == RIGHT)
        {
            return true;
        }
        return false;
    }

    public static boolean isGameFire()
    {
        if (gameAction == FIRE)
        {
            return true;
        }
        return false;
    }

    public static boolean isHeldUp()
    {
        // Held checks read keyState, which stays set from press to release.
        if ((keyState & 1) != 0)
        {
            return true;
        }
        return false;
    }

    public static boolean isHeldDown()
    {
        if ((keyState & 2) != 0)
        {
            return true;
        }
        return false;
    }

    public static boolean isHeldRight()
    {
        if ((keyState & 8) != 0)
        {
            return true;
        }
        return false;
    }

    public static boolean isHeldFire()
    {
        if ((keyState & 0x10) != 0)
        {
            return true;
        }
        return false;
    }

    public static boolean isHeldLeft()
    {
        if ((keyState & 4) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Same bit tests as the isHeld* methods above.
     */
    public static boolean isUpKey()
    {
        if ((keyState & 1) != 0)
        {
            return true;
        }
        return false;
    }

    public static boolean isLeftKey()
    {
        if ((keyState & 4) != 0)
        {
            return true;
        }
        return false;
    }

    public static boolean isRightKey()
    {
        if ((keyState & 8) != 0)
        {
            return true;
        }
        return false;
    }

    public static boolean isDownKey()
    {
        if ((keyState & 2) != 0)
        {
            return true;
        }
        return false;
    }

    public static void clearInput()
    {
        // Clears the press record but not the held-key bitmask.
        gameAction = 0;
        lastKeyCode = 0;
    }

    public static boolean anyKeyPressed()
    {
        // True for any press since the last clearInput.
        if (lastKeyCode != 0)
        {
            return true;
        }
        return false;
    }

    public final void run()
    {
        while (!quitRequested)
        {
            // repaint only asks for a paint, so the sleep paces requests to one per 60 ms, about
            // 16 per second.
            lastFrameTime = System.currentTimeMillis();
            repaint();
            try
            {
                long timeElapsed;
                if ((timeElapsed = System.currentTimeMillis() - lastFrameTime) < 60L)
                {
                    // A frame that took 60 ms or more is followed by no sleep at all.
                    Thread.sleep(60L - timeElapsed);
                }
            }
            catch (InterruptedException exception)
            {
                exception.printStackTrace();
            }
        }
    }

    private static void drawPoundPanel(Graphics g)
    {
        resetClip(g);
        // Anchor 0x24 is MIDP BOTTOM|LEFT; the icon bobs through GameScreen.bounceOffsets, one
        // step per call.
        g.drawImage(poundPanelImage, 220, 318, 0x24);
        g.drawImage(poundSjImage, 228 + GameScreen.bounceOffsets[enemyAnimFrame], 317, 0x24);
        enemyAnimFrame++;
        if (enemyAnimFrame == GameScreen.bounceOffsets.length)
        {
            enemyAnimFrame = 0;
        }
    }

    public static void playMusic()
    {
        Player p;
        if ((p = musicPlayer) != null)
        {
            try
            {
                // Loops without end and sets volume 50; any failure is ignored.
                p.setLoopCount(-1);
                p.start();
                volumeControl = (VolumeControl) p.getControl("VolumeControl");
                volumeControl.setLevel(50);
            }
            catch (Exception ex)
            {
            }
        }
    }

    private static void stopMusic()
    {
        Player p;
        if ((p = musicPlayer) != null)
        {
            try
            {
                // stop keeps the player, so playMusic can start it again.
                p.stop();
            }
            catch (Exception ex)
            {
            }
        }
    }

    private static Player loadPlayer(String path, int j)
    {
        Player p = null;
        try
        {
            // Player is realized but not prefetched or started; on failure null is returned and
            // the music calls skip it.
            p = Manager.createPlayer(new DataInputStream(AppMidlet.class.getResourceAsStream(path)), "audio/midi");
            p.realize();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return p;
    }

    private static void setSound(boolean on)
    {
        // Changing the setting starts or stops music at once.
        if (on)
        {
            soundOn = true;
            playMusic();
            return;
        }
        soundOn = false;
        stopMusic();
    }

    public final void hideNotify()
    {
        // Music stops when the canvas is hidden, and a running game is paused.
        if (soundOn)
        {
            stopMusic();
        }
        if (screenState == 8)
        {
            if (GameScreen.isPlaying())
            {
                GameScreen.pauseGame();
            }
        }
    }

    public final void showNotify()
    {
        // Music stays off on the pause menu and on the back-to-main dialog opened from it.
        if (screenState != 9 && (screenState != 11 || dialogType != 2))
        {
            if (soundOn)
            {
                playMusic();
            }
        }
        // A press from before hiding is dropped.
        clearInput();
    }

    private static void fillScreen(Graphics g, int color)
    {
        // Fill covers the whole 240 by 320 screen regardless of the earlier clip.
        g.setColor(color);
        resetClip(g);
        g.fillRect(0, 0, 240, 320);
    }

    public static final void resetClip(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
    }

    public static final Image loadImage(String path)
    {
        Image img = null;
        try
        {
            // Returns null on IOException; other exceptions reach the caller.
            img = Image.createImage(path);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return img;
    }

    public static boolean checkOverlapOffset(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
    {
        boolean result;
        result = false;
        // Box b is treated as 24 pixels taller upward, and its top must not be above a's; a
        // (0,0,10,10) and b (5,30,10,10) overlap here.
        if (ax + aw >= bx && ay + ah >= by - 24 && bx + bw >= ax && by >= ay)
        {
            result = true;
            return result;
        }
        return result;
    }

    // 碰撞检测
    public static boolean checkOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
    {
        boolean result;

        result = false;
        // Edges are inclusive, so boxes that only touch count: (0,0,10,10) and (10,0,5,5) overlap.
        if (ax + aw >= bx && ay + ah >= by && bx + bw >= ax && by + bh >= ay)
        {
            result = true;
            return result;
        }
        return result;
    }

    public static void drawGradientRect(Graphics g, int x, int y, int w, int h, int startColor, int endColor)
    {
        int aR = (startColor >> 16) & 0xff;
        int aG = (startColor >> 8) & 0xff;
        int aB = startColor & 0xff;
        int cR = (endColor >> 16) & 0xff;
        int cG = (endColor >> 8) & 0xff;
        int cB = endColor & 0xff;

        int dR = aR - cR;
        int dG = aG - cG;
        int dB = aB - cB;

        // Clip keeps each row's line inside the rectangle.
        g.setClip(x, y, w, h);

        for (int i = y; i < y + h; i++)
        {
            // Row k gets start - (start - end) * k / h, so the last row is one step short of
            // endColor; red 255 to 0 over 4 rows gives 255, 192, 128, 64.
            int nowcolorR = aR - (dR * (i - y)) / h;
            int nowcolorG = aG - (dG * (i - y)) / h;
            int nowcolorB = aB - (dB * (i - y)) / h;

            if (nowcolorR < 0)
            {
                nowcolorR = 0;
            }
            if (nowcolorG < 0)
            {
                nowcolorG = 0;
            }
            if (nowcolorB < 0)
            {
                nowcolorB = 0;
            }

            g.setColor(nowcolorR, nowcolorG, nowcolorB);
            g.drawLine(x, i, x + w, i);
        }
        resetClip(g);

        g.setColor(0);
        // One-pixel black border is drawn last.
        g.drawRect(x, y, w - 1, h - 1);
    }

    // 每次把颜色的三个分量各提亮 3, 到达白色时返回 -1
    private static int blendColor(int color, int step)
    {
        int r = (color >> 16) & 0xff;
        int gr = (color >> 8) & 0xff;
        int b = color & 0xff;

        // Every channel rises by 3 and stops at 255.
        r += 3;
        gr += 3;
        b += 3;

        if (r > 255)
        {
            r = 255;
        }
        if (gr > 255)
        {
            gr = 255;
        }
        if (b > 255)
        {
            b = 255;
        }
        // Result carries the alpha byte, so it is never plain RGB; white gives 0xffffffff, which
        // is -1.
        color = 0xff000000 | r << 16 | gr << 8 | b;

        if (color == 0xffffffff)
        {
            return 0xffffffff;
        }
        return color;
    }

    public static final int textWidth(String text)
    {
        return font.stringWidth(text);
    }

    public static final int textHeight()
    {
        return font.getHeight();
    }

    public static int drawScore(Graphics g, int startX, int baseY, int value, boolean rightAlign)
    {
        int absValue = Math.abs(value);

        // Sign is dropped; digits come most significant first.
        digitsA = toDigits(absValue);
        digitsWidthA = digitsA.length * digitWidthA;
        // True draws rightward from startX; false ends at startX, so 42 with startX 100 spans 90
        // to 100.
        if (rightAlign)
        {
            for (int i = 0; i < digitsA.length; i++)
            {
                g.setClip(startX + digitWidthA * i, baseY, digitWidthA, digitHeightA);
                // Each glyph is drawn through a 5 by 7 clip, with the strip shifted left by digit
                // * 5 so that digit falls inside it.
                g.drawImage(num1Image, startX + digitWidthA * i - digitWidthA * digitsA[i], baseY, 0);
            }
        }
        else
        {
            int startAdjust = startX - digitsWidthA;
            for (int i = 0; i < digitsA.length; i++)
            {
                g.setClip(startAdjust + digitWidthA * i, baseY, digitWidthA, digitHeightA);
                g.drawImage(num1Image, startAdjust + digitWidthA * i - digitWidthA * digitsA[i], baseY, 0);
            }
        }

        resetClip(g);
        // Width drawn, 5 per digit.
        return digitWidthA * digitsA.length;
    }

    public static void drawPower(Graphics g, int currentPower, int totalPower, int currentLevel)
    {
        int levelValue = Math.abs(currentLevel);
        int reservedSlots = 6;

        // Level digits end at x 139 on row 308, padded on the left with zero glyphs to six places:
        // 57 gives four zeros from x 103, then 5 at 127 and 7 at 133.
        digitsB = toDigits(levelValue);
        digitsWidthB = digitsB.length * digitWidthB;
        digitsStartX = 139 - reservedSlots * digitWidthB;
        int startX = 139 - digitsWidthB;
        emptyDigits = reservedSlots - digitsB.length;

        for (int i = 0; i < emptyDigits; i++)
        {
            g.setClip(digitsStartX + digitWidthB * i, 308, digitWidthB, digitHeightB);
            g.drawImage(num2Image, digitsStartX + digitWidthB * i, 308, 0);
        }

        for (int i = 0; i < digitsB.length; i++)
        {
            g.setClip(startX + digitWidthB * i, 308, digitWidthB, digitHeightB);
            g.drawImage(num2Image, startX + digitWidthB * i - digitWidthB * digitsB[i], 308, 0);
        }
        resetClip(g);
    }

    public static void drawNumber(Graphics g, int startX, int baseY, int value, boolean useBigFont)
    {
        numText = String.valueOf(value);
        numBuffer = null;
        numBuffer = new StringBuffer();
        numCommaCount = 0;
        Image fontImage = useBigFont ? num22Image : num2Image;
        for (int i = 0; i < numText.length(); i++)
        {
            numBuffer.append(numText.charAt(i));
        }

        // A '.' goes before every third digit from the right: 1234567 becomes "1.234.567".
        for (int i = numBuffer.length() - 1; i > 0; i--)
        {
            numCommaCount++;
            if (numCommaCount % 3 == 0)
            {
                numBuffer.insert(i, '.');
            }
        }
        numText = numBuffer.toString();

        for (int i = 0; i < numText.length(); i++)
        {
            numChar = numText.charAt(i);
            numGlyph = indexOfChar(digitChars, numChar);
            // Each character uses its glyph index from digitChars, so '.' uses glyph 11 of the
            // chosen strip.
            g.setClip(startX + digitWidthB * i, baseY, digitWidthB, digitHeightB);
            g.drawImage(fontImage, startX + digitWidthB * i - digitWidthB * numGlyph, baseY, 0);
        }
        resetClip(g);
    }

    private static int indexOfChar(String set, char ch)
    {
        // Index of the character in the set, or -1 if absent.
        for (int i = 0; i < set.length(); i++)
        {
            if (ch == set.charAt(i))
            {
                return i;
            }
        }
        return -1;
    }

    public static int drawDigits(Graphics g, int startX, int baseY, int value, boolean rightAlign)
    {
        int absValue = Math.abs(value);
        digitsB = toDigits(absValue);
        digitsWidthB = digitsB.length * digitWidthB;

        if (rightAlign)
        {
            // A single digit gets a leading zero glyph: 7 at startX 50 draws 0 at 50 and 7 at 56.
            if (digitsB.length == 1)
            {
                g.setClip(startX, baseY, digitWidthB, digitHeightB);
                g.drawImage(num2Image, startX, baseY, 0);
                g.setClip(startX + digitWidthB, baseY, digitWidthB, digitHeightB);
                g.drawImage(num2Image, startX + digitWidthB - digitWidthB * digitsB[0], baseY, 0);
            }
            else
            {
                for (int i = 0; i < digitsB.length; i++)
                {
                    g.setClip(startX + digitWidthB * i, baseY, digitWidthB, digitHeightB);
                    g.drawImage(num2Image, startX + digitWidthB * i - digitWidthB * digitsB[i], baseY, 0);
                }
            }
        }
        else
        {
            // Left form ends at startX; a single digit's "07" then spans startX - 12 to startX.
            int adjustedX = startX - digitsWidthB;
            if (digitsB.length == 1)
            {
                int subX = adjustedX - digitWidthB;
                g.setClip(subX, baseY, digitWidthB, digitHeightB);
                g.drawImage(num2Image, subX, baseY, 0);
                g.setClip(subX + digitWidthB, baseY, digitWidthB, digitHeightB);
                g.drawImage(num2Image, subX + digitWidthB - digitWidthB * digitsB[0], baseY, 0);
            }
            else
            {
                for (int i = 0; i < digitsB.length; i++)
                {
                    g.setClip(adjustedX + digitWidthB * i, baseY, digitWidthB, digitHeightB);
                    g.drawImage(num2Image, adjustedX + digitWidthB * i - digitWidthB * digitsB[i], baseY, 0);
                }
            }
        }

        resetClip(g);
        // Width counts real digits only, 6 per digit.
        return digitWidthB * digitsB.length;
    }

    public static void drawDigitsPair(Graphics g, int leftDeco, int rightDeco, int leftVal, int rightVal)
    {
        int baseY = 308;
        int anchorX = 65;
        // Glyph 10 at x 65 separates the values: 3 and 9 give "03", the separator, then "09" from
        // x 71.
        g.setClip(anchorX, baseY, digitWidthB, digitHeightB);
        g.drawImage(num2Image, anchorX - digitWidthB * 10, baseY, 0);
        resetClip(g);
        final int spacing = digitWidthB;
        drawDigits(g, anchorX, baseY, leftVal, false);
        drawDigits(g, anchorX + spacing, baseY, rightVal, true);
    }

    private static int[] toDigits(int value)
    {
        // Values below 10, including negatives, return as one element; callers pass absolute
        // values.
        if (value < 10)
        {
            return new int[]
            { value };
        }

        digitCount = 1;
        digitValue = value;

        // Counts digits: 305 has 3.
        while (digitValue / 10 > 0)
        {
            digitValue /= 10;
            digitCount++;
        }

        digitsBuffer = new int[emptyDigits = digitCount];
        int[] set = digitsBuffer;

        for (int i = 0; i < set.length; i++)
        {
            int position = i;
            // Digit i is value / 10^(n-1-i) % 10, so 305 gives 3, 0, 5.
            int exponent = set.length - 1 - i;
            digitCount = 1;
            for (int p = 0; p < exponent; p++)
            {
                digitCount *= 10;
            }
            set[position] = (value / digitCount) % 10;
        }

        return set;
    }

    public static int randomInt(int min, int max)
    {
        if (random == null)
        {
            random = new Random();
        }
        // Result is the absolute value of nextInt() % (max + 1), so from 0 to max.
        return Math.abs(random.nextInt() % (max + 1));
    }

    public static final boolean chance(int probability)
    {
        // randomInt(0, 100) has 101 outcomes, so probability 30 is true for 31 of them.
        if (randomInt(0, 100) <= probability)
        {
            return true;
        }
        return false;
    }

    public static String[] wrapText(String input, int maxWidth)
    {
        int start = 0;
        int wordStart = 0;
        int currentWidth = 0;
        int length = input.length();
        // Estimated line count, used only as the Vector's initial size.
        int expectedLines = font.stringWidth(input) / maxWidth;
        Vector wrappedLines = new Vector(expectedLines, 4);

        while (start < length)
        {
            char ch;
            // Characters are taken until a newline or until the next would pass maxWidth; breaks
            // may fall mid-word.
            for (; start < length && (ch = input.charAt(start)) != '\n'; start++)
            {
                int charWidth = font.charWidth(ch);
                if (currentWidth + charWidth > maxWidth)
                {
                    break;
                }
                currentWidth += charWidth;
            }

            boolean hasBreakCharAhead = false;
            // A break at a space or newline uses that character up; any other stays to begin the
            // next line. Width 2 splits "abcd" into "ab" and "cd", and "ab cd" into "ab" and "cd".
            if (start < length)
            {
                char nextChar = input.charAt(start);
                switch (nextChar)
                {
                    case '\n':
                    case ' ':
                        break;
                    default:
                        hasBreakCharAhead = true;
                        break;
                }
            }

            // Two newlines in a row produce an empty line; a trailing newline adds no line, and an
            // empty input yields no lines.
            String segment = start > wordStart ? input.substring(wordStart, start) : "";
            wrappedLines.addElement(segment);
            start++;

            wordStart = start;
            if (hasBreakCharAhead)
            {
                wordStart--;
                start--;
            }
            currentWidth = 0;
        }

        String[] result = new String[wrappedLines.size()];
        for (int i = 0; i < wrappedLines.size(); i++)
        {
            result[i] = wrappedLines.elementAt(i).toString();
        }
        return result;
    }

    public static void drawTextScroll(Graphics g, String[] lines, int textX, int textY, int anchorX, int baseY)
    {
        // Lines that fit the given height are drawn from scrollOffset; the third and fourth
        // arguments are the text width and height.
        int visible = baseY / font.getHeight();
        if (visible > lines.length)
        {
            visible = lines.length;
        }

        // Recomputed on each draw, so scrollDown stops at the view last shown.
        scrollMax = lines.length > visible ? lines.length - visible : 0;
        g.setColor(16777215);
        for (int i = 0; i < visible; i++)
        {
            String text = lines[i + scrollOffset];
            g.drawString(text, textX, textY + i * font.getHeight(), 0);
        }

        // Scrollbar sits 5 pixels right of the text area.
        int x = textX + anchorX + 5;
        int y = textY;
        int minHeight = baseY;

        int sliderHeight;
        // Track is cut into scrollMax + 1 equal steps; with height 120 and scrollMax 12 each step
        // is 9, the track 117 tall, and the thumb at y + offset * 9.
        int trackSize = minHeight / (scrollMax + 1);
        sliderHeight = trackSize * (scrollMax + 1);
        int sliderY = y + scrollOffset * trackSize;
        // When everything fits, no scrollbar is drawn.
        if (scrollMax == 0)
        {
            return;
        }
        g.drawImage(sjImage, x - 1, y - 6, 0);
        // Arrow image above the track is drawn again vertically flipped below it, 16384 being the
        // DirectGraphics vertical flip.
        drawClippedImage(g, sjImage, x - 1, y + sliderHeight + 1, 16384);
        g.setColor(9803157);
        g.fillRect(x, y, 4, sliderHeight - 1);
        g.setColor(4815243);
        g.fillRect(x, sliderY, 4, trackSize - 1);
        g.setColor(0);
        g.drawRect(x, y, 4, sliderHeight - 1);
    }

    private static void drawHelpScroll(Graphics g, String[] lines, int textX, int textY, int anchorX, int baseY)
    {
        // Same as drawTextScroll but with a fixed box: 247 pixels tall at (29, 36), bar at x 216.
        int visible = 247 / font.getHeight();
        if (visible > lines.length)
        {
            visible = lines.length;
        }

        scrollMax = lines.length > visible ? lines.length - visible : 0;
        g.setColor(16777215);
        for (int i = 0; i < visible; i++)
        {
            int j = i + scrollOffset;
            // 前两行为标题, 居中显示
            if (j < 2)
            {
                g.drawString(lines[j], 120, 36 + i * font.getHeight(), 17);
            }
            else
            {
                g.drawString(lines[j], 29, 36 + i * font.getHeight(), 0);
            }
        }

        int x = 216;
        int y = 36;
        int minHeight = 247;
        int sliderHeight;
        int trackSize = minHeight / (scrollMax + 1);
        sliderHeight = trackSize * (scrollMax + 1);
        int sliderY = y + scrollOffset * trackSize;
        if (scrollMax == 0)
        {
            return;
        }
        g.drawImage(sjImage, x - 1, y - 6, 0);
        drawClippedImage(g, sjImage, x - 1, y + sliderHeight + 1, 16384);
        g.setColor(9803157);
        g.fillRect(x, y, 4, sliderHeight - 1);
        g.setColor(4815243);
        g.fillRect(x, sliderY, 4, trackSize - 1);
        g.setColor(0);
        g.drawRect(x, y, 4, sliderHeight - 1);
    }

    private static void scrollDown()
    {
        // Stops at the last full page.
        if (scrollOffset < scrollMax)
        {
            scrollOffset++;
        }
    }

    private static void scrollUp()
    {
        if (scrollOffset > 0)
        {
            scrollOffset--;
        }
    }

    public static void drawTimer(Graphics g, int x, int y, int leftValue, int rightValue)
    {
        // Separator glyph 10 at x 56, the values placed by Tiles.drawDigitImage on either side of
        // it.
        g.setClip(56, 32, digitWidthC, digitHeightC);
        g.drawImage(num3Image, 56 - digitWidthC * 10, 32, 0);
        resetClip(g);
        Tiles.drawDigitImage(g, num3Image, leftValue, 56, 32, false, (byte) 11);
        resetClip(g);
        Tiles.drawDigitImage(g, num3Image, rightValue, 56 + digitWidthC, 32, true, (byte) 11);
        resetClip(g);
    }

    public static void markLevelCleared(int level)
    {
        // Cleared flag and star count both go to the given level; the star is added on every call.
        if (level < levelCount)
        {
            levelCleared[level] = true;
        }
        levelStars[level]++;
    }

    private static boolean checkRecordStore()
    {
        RecordStore recordStore = null;
        try
        {
            // Opening with create false throws when the store is missing, which reads as false.
            recordStore = RecordStore.openRecordStore(levelRecordName, false);
            recordStore.closeRecordStore();
            return true;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return false;
    }

    private static boolean checkAttrRecord()
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore(attrRecordName, false);
            recordStore.closeRecordStore();
            return true;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return false;
    }

    public static void restoreAttributes()
    {
        try
        {
            // Back to starting attributes and money; the stores are not touched.
            Tank.resetAttributes();
            GameScreen.money = UnitData.table[0][3];
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private static void resetProgress()
    {
        try
        {
            // Only reached from the clear dialog, which appears only when the level store exists.
            RecordStore.deleteRecordStore(levelRecordName);
            if (recordExistsExtra)
            {
                RecordStore.deleteRecordStore(attrRecordName);
                Tank.resetAttributes();
                recordExistsExtra = false;
            }
            recordExists = false;
            // Fresh arrays start all false and zero.
            levelCleared = new boolean[levelCount];
            for (byte i = 1; i < levelCount; i++)
            {
                levelCleared[i] = false;
            }

            levelStars = new byte[levelCount];
            for (byte i = 1; i < levelCount; i++)
            {
                levelStars[i] = 0;
            }
            GameScreen.money = UnitData.table[0][3];
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static boolean saveProgress()
    {
        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            RecordStore recordStore = null;
            recordStore = RecordStore.openRecordStore(levelRecordName, true);
            // Record layout: int money (0 in trial mode), one byte of stars per level, then one
            // boolean per level; 10 levels make 24 bytes.
            if (GameScreen.trialMode)
            {
                dataStream.writeInt(0);
            }
            else
            {
                dataStream.writeInt(GameScreen.money);
            }
            for (int index = 0; index < levelStars.length; index++)
            {
                dataStream.writeByte(levelStars[index]);
            }

            for (int index = 0; index < levelCleared.length; index++)
            {
                dataStream.writeBoolean(levelCleared[index]);
            }

            // A saved level record enables continue.
            if (!recordExists)
            {
                recordExists = true;
            }

            byte[] data = byteStream.toByteArray();
            // Store holds one record: the first save adds it, as id 1 in a new store, and later
            // saves overwrite id 1.
            if (recordStore.getNumRecords() == 0)
            {
                recordStore.addRecord(data, 0, data.length);
            }
            else
            {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;

    }

    private static boolean loadLevelRecord()
    {
        RecordStore recordStore = null;
        try
        {
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;
            recordStore = RecordStore.openRecordStore(levelRecordName, false);
            // Reads the layout saveProgress writes, with lengths from the current arrays, so
            // levelCount must match the saved one.
            bais = new ByteArrayInputStream(recordStore.getRecord(1));
            dis = new DataInputStream(bais);
            GameScreen.money = dis.readInt();
            for (int i = 0; i < levelStars.length; i++)
            {
                levelStars[i] = dis.readByte();
            }

            for (int i = 0; i < levelCleared.length; i++)
            {
                levelCleared[i] = dis.readBoolean();
            }

            recordStore.closeRecordStore();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A missing or short record must not leave the store open.
            if (recordStore != null)
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (Exception closeException)
                {
                }
            }
        }

        return false;
    }

    public static boolean saveAttributes()
    {
        // Trial mode never writes attributes.
        if (GameScreen.trialMode)
        {
            return false;
        }
        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            RecordStore recordStore = null;

            recordStore = RecordStore.openRecordStore(attrRecordName, true);

            // One int per attribute, in array order, in a single record with id 1.
            for (int idx = 0; idx < Tank.attributes.length; idx++)
            {
                dataStream.writeInt(Tank.attributes[idx]);
            }

            if (!recordExistsExtra)
            {
                recordExistsExtra = true;
            }

            byte[] data = byteStream.toByteArray();
            if (recordStore.getNumRecords() == 0)
            {
                recordStore.addRecord(data, 0, data.length);
            }
            else
            {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
            return true;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return false;
    }

    private static boolean loadAttr()
    {
        RecordStore recordStore = null;
        try
        {
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;
            recordStore = RecordStore.openRecordStore(attrRecordName, false);
            bais = new ByteArrayInputStream(recordStore.getRecord(1));
            dis = new DataInputStream(bais);

            // Reads back into the existing Tank.attributes array, one int per entry.
            for (int idx = 0; idx < Tank.attributes.length; idx++)
            {
                Tank.attributes[idx] = dis.readInt();
            }

            recordStore.closeRecordStore();
            return true;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            // A missing or short record must not leave the store open.
            if (recordStore != null)
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (Exception closeException)
                {
                }
            }
        }

        return false;
    }
}
