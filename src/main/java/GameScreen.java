/*
 * Runs one stage of a top-down tank game on a 240×320 screen. The constructor builds the map, hero
 * and text box, loadImages loads the interface images, and restart rebuilds all per-stage state
 * from the map and the level tables. Each frame, update() takes input and runs the shop, then
 * steps the level script and the camera. paint() draws the map, HUD, dialog, banners, results and
 * revive prompt, and afterPaint() turns a reported game over into the revive prompt or a failed
 * stage. The static phase links these: 0 intro banner, 1 play, 2 failed, 3 results; loadImages
 * must run before restart, whose setTankSet reads the banner images.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
    /**
     * Built once in the constructor and refilled by map.loadLevel in each restart, so the same
     * object serves every stage.
     */
    GameMap map;
    /**
     * Static so the static helpers (centerX, centerY, drawTanks, syncDisplayedHp) can reach the
     * player without an instance.
     */
    static PlayerTank hero;
    /**
     * Set to the last constructed screen; paint uses it to call addHealPopup for the timed stage
     * heal.
     */
    static GameScreen instance;

    /**
     * Seven label strips cut from updateName in loadImages, indexed by upgrade slot in
     * drawTankSlot.
     */
    private Image[] dustImages = new Image[7];
    private Image dustImage;
    private Image moneyIcon;
    private Image tipImage;
    static Image moneySign;
    static Image xueSign;
    private Image askImage;
    private Image yesNoImage;

    private Image lineImage;
    private static Image dialogBar;
    static Image[] tankSignV = new Image[4];

    static Image[] tankSignH = new Image[4];

    private Image[] renImages;
    private Image[] wanImages;

    private Image[] uiNumImages;
    private Image timeSignImage;
    private Image moneyLackImage;
    private Image namePanel;
    private Image leftSoftPanel;
    private Image leftSoftArrow;
    private Image fivePanel;
    private Image fiveArrow;
    private static Image skipPanel;
    private static Image skipArrow;

    /**
     * Sized to map.spawnTiles in restart; the radar reads its first enemyCount entries, which are
     * the same objects held in enemyList.
     */
    static Tank[] enemies;

    /**
     * Rising score and heal numbers; drawPopups draws them and drops the finished ones.
     */
    private static Vector popups = new Vector();
    /**
     * Enemies still alive: filled with every spawned tank in restart, and updateKills removes each
     * one once it is dead.
     */
    static Vector enemyList = new Vector();
    /**
     * AnimEffect markers queued by addEffect and stepped by drawEffects.
     */
    private static Vector effects = new Vector();

    /**
     * Number of tanks put in enemyList by restart, equal to the spawn tile count; it is the kill
     * target for stages without a time limit.
     */
    private int enemyCount;

    static int stage = 0;
    static int money = 0;
    public static boolean paused = false;

    /**
     * Stage flow: 0 intro banner, 1 play, 2 failed banner and fade, 3 results screen.
     */
    static byte phase;
    /**
     * Shop sub-state: 0 browsing, 1 waiting for purchase confirmation, 2 showing the
     * not-enough-money image for 8 frames.
     */
    private byte shopState;

    private Image BF_blood;
    private Image BF_blood_edge;

    private Image[] heroImages;

    private Image speedImage;
    private Image sunImage;
    private Image sunSelect;
    private Image sunCancel;

    private Image updateWord;

    Image updateBlackBar;

    Image updateWhiteBar;

    private Image updateImage;

    private Image updateRec;

    private Image updateName;
    private Image missionBar;
    private Image missionWord;
    private Image missionStar;
    private Image missionStar1;
    private Image missionBag;
    /**
     * Revives bought this stage; the next revive costs (reviveCount + 1) * 50000, so 50000, then
     * 100000, and so on.
     */
    private static byte reviveCount = 0;
    /**
     * While true, paint draws the revive prompt over everything and update skips updateShop, so
     * only the prompt reads keys.
     */
    static boolean deathMode = false;
    /**
     * Remembers that the revive prompt was shown for this death; afterPaint clears it whenever hp
     * is positive again.
     */
    private boolean revivePrompted;
    /**
     * Trigger id that the next script must carry in rows[0][1]. -1 means no script is pending,
     * which is the one case where nextStage is allowed to end the stage.
     */
    private short targetStage;
    /**
     * True while a script table is being stepped; the trigger search runs only while it is false.
     */
    private static boolean scriptActive = false;
    /**
     * Gate of the script interpreter: while true one command is taken per frame. Commands that
     * wait clear it, and it is set again by dialog close, a finished wait, camera arrival, a
     * matched key or a finished scripted purchase.
     */
    static boolean scriptWait = true;
    /**
     * The script table being run; its cursor advances one row per command taken.
     */
    private RecordTable script;
    /**
     * Frames left for a command 44 wait; counted down in updateShop, and reaching zero sets
     * scriptWait again.
     */
    private short waitTicks;
    /**
     * Event flags read and consumed by trigger conditions 8 (flagA) and 7 with argument -1
     * (flagB); command 96 clears both.
     */
    static boolean flagA = false;
    static boolean flagB = false;

    /**
     * The unit the camera follows or pans to; reset to the hero each restart.
     */
    private static Unit focusUnit;
    /**
     * Camera mode: -1 snaps to focusUnit every frame, 0 pans toward it by focusSpeed pixels per
     * frame and then releases the script.
     */
    private static int focusMode = -1;
    private static int focusSpeed;
    /**
     * Skip mode entered with the # key: the interpreter discards commands until it reaches a
     * command 102.
     */
    private boolean scriptBusy;
    /**
     * Whether # may skip script commands at all; command 103 flips it, and paint shows the skip
     * icon only while it is true.
     */
    private boolean scriptAuto;
    /**
     * Shop slot forced by command 97 (pendingAction) or 98 (pendingTarget); updateShop pins the
     * cursor to it and discards other keys until the scripted step is done.
     */
    private short pendingAction;
    private short pendingTarget;

    /**
     * When set, the next sprite update makes every other sprite with a non-zero type that is not
     * busy take behaviour column 4 of Tank.behaviorTable, then the flag clears.
     */
    static boolean redirect = false;
    /**
     * Speaker id per dialog page from Tiles.dialogSpeakers; even ids show their portrait and name
     * on the right, odd ids on the left.
     */
    private byte[] textTypes;
    /**
     * Each dialog page wrapped to 220-pixel lines; textBox pages through one entry at a time.
     */
    private String[][] textPages;
    private int textPage;
    private int textHeight;
    private int textIndex;

    /**
     * Vertical or horizontal bob of the key hint arrows, stepped by textIndex; one cycle is six
     * frames.
     */
    static int[] bounceOffsets = {0, 1, 2, 3, 2, 1};

    /**
     * Dialog animation: 0 box slides in, 1 holds 10 frames, 2 portrait rises and text types, 3
     * portrait sinks, 4 closes the dialog and releases the script.
     */
    private byte textState;
    /**
     * Grows by 10 to 91 during state 0; together with boxSlide reaching 83 it ends the slide-in.
     */
    private int textSlide;
    private int boxSlide;
    private boolean inText;
    private boolean textDone;
    /**
     * Top edge of the dialog box; the text sits 6 pixels below it and the speaker name 22 pixels
     * above.
     */
    private int boxY;
    /**
     * Set when the next page has a new speaker, so state 3 lowers the previous speaker's portrait
     * before the new one rises.
     */
    private boolean textBack;

    /**
     * Height of each of the 20 black bands, spaced 16 pixels apart, so 16 covers the full
     * 320-pixel screen and 0 covers nothing.
     */
    private int fadeAmount;
    /**
     * Set when the banner fade to black is complete; drawFade then counts the bands back down, and
     * the failed flow uses it to leave for the menu.
     */
    boolean fadeOut;

    /**
     * The four banner images drawn by drawStageIntro, chosen by setTankSet: set 0 at stage start,
     * 1 on clear, 2 on failure.
     */
    private Image[] currentHeroImages;
    private int[] heroY;
    /**
     * Left edges of the four banner images, 34 pixels apart.
     */
    private int[] heroX;
    private int setBaseY;
    /**
     * Snapshot taken in nextStage: kill score, kill count, remaining hp and elapsed frames.
     */
    private int[] results;

    private int killScore;
    private int killCount;
    private int bossKills;
    /**
     * Kills the stage may go without: stages with no time limit end when killCount reaches
     * enemyCount - requiredKills, while timed stages end once bossKills reaches it. restart sets
     * it to 0.
     */
    static int requiredKills;
    /**
     * Set once the bonus has been paid out on the results screen; a fire press before that pays
     * the whole bonus at once.
     */
    private boolean stageClearing;
    /**
     * True once the results panel has finished sliding in; money and stars are drawn only after
     * that.
     */
    private boolean clearSlide;
    /**
     * Bonus counted as killScore / 100 + 1; each one is worth 100 money, so a score of 250 gives 3
     * and pays 300.
     */
    private int bonusStars;

    /**
     * Frame counter reused by the banner hold, the dialog hold and the shop's money notice.
     */
    private int slideTick;
    /**
     * Banner step: 0 opens, 1 holds, 2 closes, 3 fades or finishes, 4 done.
     */
    private int slidePhase;
    /**
     * Upper edge of the banner's visible band; the band is 320 - 2 * slideY tall, so 160 hides it
     * and 130 shows 60 pixels.
     */
    private int slideY;

    private int slotA;

    private int slotB;

    private int slotC;

    /**
     * Frame count on the results screen, used to time the tutorial-exit path.
     */
    private int resultTicks;
    boolean stageFailed;

    private int rollIndex;

    /**
     * Health-ring colours for hp above half, above a quarter, and the rest.
     */
    private int[] powerColors;
    /**
     * Blink counter for the low-health bar: it runs 1 to 5 and the bar is skipped on the frame it
     * equals 3.
     */
    private byte flashTick;
    /**
     * Frame timer for the stage's periodic hp change in levelInfo column 6; it fires once it
     * passes 200.
     */
    private int hintTick;
    /**
     * Energy from 0 to 1000 that dash and shield drain and that recharges otherwise; trigger
     * condition 10 waits for it to be exactly 1000.
     */
    int powerTick;

    private boolean rightSoftVisible;

    /**
     * Hp value drawn by the health bar; it trails hero.hp by hpBarStep per frame and snaps up at
     * once on a heal.
     */
    private static int displayedHp;
    public boolean gameOver;

    private int minutes;
    private int seconds;
    /**
     * Play frames counted while not paused, frozen or shopping; ten frames make one displayed
     * second, so 1234 shows as 2:03.
     */
    private int elapsed;
    static boolean shopOpen = false;

    private int radarBlink;
    /**
     * Countdown in frames, ten per second, for timed stages; restart sets it from levelInfo column
     * 7.
     */
    private long timeLeft;
    /**
     * timeLeft split for the timer: 305 gives 30 and 50.
     */
    private int timeTens;
    private int timeOnes;
    private int shopCursor;
    /**
     * Four menu entries; entries 1 to 3 are greyed once records 4, 5 and 6 hold 1.
     */
    private String[] menuItems;
    private int menuIndex;
    private boolean menuOpen;
    private int slotLevel;

    /**
     * Levels queued per upgrade slot before confirming; one entry per shop description.
     */
    private int[] buyCounts;
    /**
     * Total price of the queued levels. drawTankSlot recomputes it while drawing, so updateShop's
     * fire check uses the total drawn on the previous frame.
     */
    private int shopCost;
    private int currentPrice;
    private int shopPriceNext;

    private String[] shopDescs;
    private String[] shopDesc;
    private static int[] cheatSequence = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * How many entries of cheatSequence have been matched in a row.
     */
    private static byte cheatIndex;
    public static boolean tutorial = false;
    /** Open every level in the stage select. Nothing sets it. */
    public static boolean allLevelsOpen = false;
    /** A trial build: progress is saved without money or attributes. Nothing sets it. */
    public static boolean trialMode = false;
    /** The main menu ignores keys while set. */
    boolean busy;
    /**
     * While set, every shop frame sets money to 999999.
     */
    public static boolean cheatUnlocked = false;
    /**
     * Key the script is waiting for: -1 none, -2 any key, -3 right soft or back, 0 to 9 a digit,
     * or a direction mapped to 2, 4, 6 or 8.
     */
    private int choiceIndex;
    public static boolean skipFlag = false;
    /**
     * Cleared by command 88 and set by 89; while false the player cannot open or close the shop
     * with the right soft key.
     */
    private static boolean inputEnabled = true;
    /**
     * Flipped by command 101.
     */
    public static boolean visible = true;

    /**
     * Static so the static advanceText can page it.
     */
    private static TextBox textBox;

    // vertical offsets of the rising popups, one row per popup kind
    static int[][] popupOffsets = {
        {-20, 3, 2, 1, 0, 1, 0, 1, 0}, {-1, 0, 1, 2, 3, 4, 5}
    };

    static
    {
        new Vector();
        new Vector();
        new Vector();
        new Vector();
    }

    /**
     * Sets the per-screen defaults and registers this screen as instance before building the map,
     * hero and text box. The enemy type table is loaded before PlayerTank is built, because hero
     * speed is later reset from Tank.typeTable[0][2].
     */
    public GameScreen()
    {
        int[][] panelSizes = {{100, 100}, {200, 120}};
        waitTicks = 0;
        scriptBusy = false;
        scriptAuto = true;
        pendingAction = -1;
        pendingTarget = -1;
        int[][] speakerOrder = {{0, 1, 0, 1, 0, 0, 1, 0, 1}, {0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 1}, {1, 0, 1, 0, 1, 0, 1, 0, 1},
                {0, 1, 0, 1, 0, 1, 0}, {0, 1, 0, 1, 0, 0, 1, 0, 1}, {0, 1, 0, 0, 0, 0, 1}, {1, 0, 1, 0, 1, 0},
                {0, 1, 0, 1, 1, 0, 1}, {0, 1, 0, 1}, {0, 1}};
        String[][] dialogScripts = {
//0
                {"\u514b\u4e3d\u4e1d\uff0c\u6211\u4eec\u7684\u7b2c\u4e00\u4e2a\u8bad\u7ec3\u662f\u84c4\u529b\u70ae\u7684\u4f7f\u7528\u3002",
                "\u84c4\u529b\u70ae\u554a\uff1f\u90a3\u79cd\u4f20\u8bf4\u4e2d\u5a01\u529b\u6781\u5927\u7684\u80fd\u91cf\u70ae\uff1f",
                "\u662f\u554a\uff0c\u957f\u6309\u201c5\u201d\u952e\u84c4\u529b\u2026\u2026",
                "\u7b49\u5f85\u84c4\u529b\u69fd\u5347\u4e3a100%\u540e\u653e\u5f00\u5bf9\u5427\uff1f",
                "\u6ca1\u9519\uff01\u4e0d\u8fc7\u6211\u8fd8\u7279\u522b\u6dfb\u52a0\u4e86\u80fd\u91cf\u5bfc\u6d41\u73af\u3002",
                "\u7b2c\u4e00\u53d1\u51fa\u9557\u7684\u65f6\u5019\uff0c\u53ea\u8981\u8fde\u7eed\u6309\u952e\uff0c\u4f1a\u5728\u4e00\u5c0f\u6bb5\u65f6\u95f4\u6301\u7eed\u5c04\u51fa\u84c4\u529b\u70ae\u54e6~\uff01",
                "\u70ae\u7ba1\u4e0d\u4f1a\u56e0\u4e3a\u8fc7\u70ed\u70e7\u6bc1\u5427\uff1f",
                "\u54ce\uff1f\u8fd9\u4e2a\u561b\u2026\u2026\u53ea\u6709\u8bd5\u8bd5\u624d\u77e5\u9053\u5566\uff01",
                "\u8fd9\u5c31\u662f\u80cc\u9ed1\u9505\u4f60\u6765\uff0c\u9001\u6b7b\u6211\u53bb\u5bf9\u5427\u2026\u2026"},
//1
                {"\u54b1\u4eec\u7684\u5766\u514b\u53ef\u4ee5\u52a0\u8f7d\u526f\u6b66\u5668\u7cfb\u7edf\u3002",
                "\u662f\u4e0d\u662f\u5728\u5de6\u8fb9\u7684\u5e73\u53f0\u4e0a\u52a0\u8f7d\u554a\uff1f",
                "\u5bf9\uff0c\u52a0\u8f7d\u4e0a\u4e86\u4ee5\u540e\uff0c\u6309\u201c1\u201d\u952e\u5c31\u80fd\u4f7f\u7528\u4e86\u3002",
                "\u526f\u6b66\u5668\u90fd\u6709\u54ea\u51e0\u79cd\u5462\uff1f",
                "\u5f88\u591a\u79cd\uff0c\u5177\u4f53\u4fe1\u606f\u53ef\u4ee5\u5728\u7cfb\u7edf\u4e2d\u7684\u5e2e\u52a9\u83dc\u5355\u67e5\u770b\u3002",
                "\u90a3\u4e48\u54ea\u4e00\u79cd\u6700\u5389\u5bb3\u5462\uff1f",
                "\u5404\u6709\u5404\u7684\u7528\u5904\u5566~\u4f60\u5148\u8bd5\u8bd5\u9632\u5fa1\u76fe\uff0c\u4f7f\u7528\u53ef\u4ee5\u62b5\u6d88\u4e00\u6b21\u653b\u51fb\u3002",
                "\u4e0d\u8981\u5566\uff0c\u6211\u60f3\u8981\u5389\u5bb3\u7684\u2026\u2026",
                "\u52a0\u8f7d\u4e0a\u4ee5\u540e30\u79d2\u5c31\u968f\u673a\u5237\u65b0\u5176\u4ed6\u79cd\u7c7b\u7684\u526f\u6b66\u5668\uff0c\u5230\u65f6\u4e0a\u53bb\u66f4\u6362\u5c31\u884c\u5566\u3002",
                "\u8fd8\u6709\uff01\u4e00\u5b9a\u8981\u786e\u4fdd\u201c\u80fd\u91cf\u5668\u201d\u7684\u5b89\u5168\u54e6~",
                "\u77e5~~~\u9053~~~\u90a3\u4e1c\u897f\u88ab\u6467\u6bc1\u7684\u8bdd\u53ef\u4e0d\u662f\u95f9\u7740\u73a9\u7684\uff01"},
//2
                {"\u67ef\u6797\uff0c\u6709\u4e9b\u5766\u514b\u4e3a\u4ec0\u4e48\u4e00\u95ea\u4e00\u95ea\u7684\uff1f",
                "\u4f60\u4e5f\u53d1\u73b0\u4e86\u4e48\uff1f\u90a3\u662f\u4ed6\u4eec\u80fd\u91cf\u8fc7\u5269\u7684\u6807\u5fd7\u3002",
                "\u54ce\uff1f\u80fd\u91cf\u8fc7\u5269\uff1f",
                "\u5bf9\uff0c\u51fb\u6bc1\u4ed6\u4eec\u4ee5\u540e\u53ef\u4ee5\u51fa\u73b0\u5404\u79cd\u9053\u5177\u5956\u52b1\u3002",
                "\u539f\u6765\u5982\u6b64\u554a\u2026\u2026\u597d\u50cf\u83b7\u5f97\u9053\u5177\u7684\u540c\u65f6\u9053\u5177\u5c31\u751f\u6548\u4e86\u3002",
                "\u6ca1\u9519\uff01\u4f46\u662f\u9053\u5177\u90fd\u6709\u65f6\u95f4\u9650\u5236\uff0c\u6240\u4ee5\u6293\u7d27\u4f7f\u7528\u5427~",
                "\u4f46\u662f\u9053\u5177\u90fd\u662f\u505a\u4ec0\u4e48\u7528\u7684\u5462\uff1f",
                "\u5443\uff0c\u4f5c\u7528\u7684\u8bdd\u6211\u4e5f\u4e0d\u662f\u5f88\u6e05\u695a\u5566\u2026\u2026",
                "\u54ce\uff1f"},
//3
                {"\u57fa\u672c\u64cd\u4f5c\u719f\u6089\u4ee5\u540e\uff0c\u9488\u5bf9\u654c\u65b9\u7279\u70b9\u5236\u5b9a\u6218\u672f\u624d\u662f\u5173\u952e\uff01",
                "\u55ef\uff1f\u654c\u65b9\u5766\u514b\u6709\u4ec0\u4e48\u4e0d\u540c\u4e48\uff1f",
                "\u521a\u624d\u4f60\u9047\u5230\u7684\u90a3\u79cd\u5c31\u975e\u5e38\u8010\u6253\u3002",
                "\u8bdd\u867d\u5982\u6b64\uff0c\u7528\u53f3\u8f6f\u952e\u7684\u5347\u7ea7\u7cfb\u7edf\u5f3a\u5316\u5766\u514b\u4ee5\u540e\uff0c\u4e0d\u662f\u53d8\u5f97\u5f88\u7b80\u5355\u4e86\u4e48\uff1f",
                "\u554a\uff01\u4f60\u5df2\u7ecf\u77e5\u9053\u4e86\uff1f\u5347\u7ea7\u7cfb\u7edf\u7684\u4e8b\uff1f",
                "\u5bf9\u554a\uff0c\u5229\u7528\u51fb\u6bc1\u654c\u4eba\u83b7\u5f97\u7684\u5206\u6570\u8fdb\u884c\u5766\u514b\u5347\u7ea7\uff0c\u5f88\u7b80\u5355\u7684\u3002",
                "\u90a3\u4e48\u4f60\u8bd5\u8bd5\u8fd9\u79cd\u654c\u4eba\u5427\uff1f\u53ea\u6709\u84c4\u529b\u70ae\u624d\u80fd\u6d88\u706d\u4ed6\u4eec\uff0c\u5c0f\u5fc3\u54e6\u3002"},
//4
                {"\u63a5\u4e0b\u6765\u6211\u4eec\u8981\u9762\u5bf9\u4e00\u79cd\u53d8\u6001\u7684\u654c\u4eba\uff01",
                "\u5176\u5b9e\u662f\u6211\u8981\u9762\u5bf9\u5427\uff1f",
                "\u5f53\u4f60\u7ad9\u5728\u8fd9\u79cd\u654c\u4eba\u9762\u524d\u6216\u540e\u80cc\u7684\u65f6\u5019\uff0c\u4ed6\u4eec\u4f1a\u731b\u51b2\u8fc7\u6765\uff01",
                "\u5c31\u8fd9\u6837\uff1f\u8d81\u4ed6\u4eec\u649e\u5230\u81ea\u5df1\u4e4b\u524d\u6d88\u706d\u6389\u5427\uff01",
                "\u54fc\u54fc\uff0c\u63a5\u4e0b\u6765\u624d\u662f\u91cd\u70b9\uff01\u5b83\u4eec\u51b2\u8d77\u6765\u7684\u65f6\u5019\uff0c\u4fbf\u6210\u4e3a\u65e0\u654c\u7684\u4e86\u2026\u2026",
                "\u6240\u4ee5\u4e00\u5b9a\u8981\u4ece\u4fa7\u9762\u7a81\u7834\u554a\uff01",
                "\u7b49\u7b49\uff0c\u5982\u679c\u4e24\u4e2a\u654c\u4eba\u56e0\u6b64\u649e\u5728\u4e86\u4e00\u8d77\uff1f",
                "\u4e5f\u8bb8\uff0c\u4f1a\u5408\u4f53\u5427\u2026\u2026",
                "\u5582\u2026\u2026\u4e0d\u662f\u5728\u5f00\u73a9\u7b11\u5427\uff1f"},
//5
                {"\u53e6\u6709\u4e00\u79cd\u5f88\u96be\u5bf9\u4ed8\u7684\u654c\u4eba\u2026\u2026",
                "\u600e\u4e48\u96be\u5bf9\u4ed8\u5462\uff1f", "\u4f60\u4e00\u770b\u5c31\u77e5\u9053\u4e86\u3002",
                "\u55ef\uff0c\u5c24\u5176\u662f\u4e00\u65e6\u6709\u5f88\u591a\u7684\u8bdd\u2026\u2026",
                "\u771f\u5f97\u5f88\u8ba9\u4eba\u5934\u75bc\u5566\u2026\u2026",
                "\u867d\u7136\u8fd9\u79cd\u654c\u4eba\u4e5f\u5f88\u5c11\u89c1\u2026\u2026",
                "\u67ef\u6797\uff01\u522b\u5e9f\u8bdd\u5566\uff01\u5f00\u59cb\u5427\uff01"},
//6
                {"\u8bd5\u9a8c\u573a\u6700\u6df1\u5904\u600e\u4e48\u6709\u4e2a\u5947\u602a\u7684\u654c\u4eba\uff1f",
                "\u6700\u6df1\u5904\uff1f\u90a3\u91cc\u600e\u4e48\u4f1a\u6709\u4e1c\u897f\u561b\u2026\u2026\u4e0d\u7ba1\u4ed6\uff0c\u6253\u4e00\u6253\u770b\u3002",
                "\u8fd9\u662f\u4ec0\u4e48\u88c5\u7532\u554a\uff0c\u5e38\u89c4\u70ae\u548c\u84c4\u529b\u70ae\u90fd\u62ff\u5b83\u6ca1\u529e\u6cd5\u2026\u2026",
                "\u554a\uff1f\u602a\u54ce\u2026\u2026",
                "\u6211\u5c1d\u8bd5\u4e00\u4e0b\u5f15\u8bf1\u9644\u8fd1\u4f1a\u81ea\u7206\u7684\u654c\u4eba\u649e\u5b83\uff01",
                "\u2026\u2026\u52a0\u6cb9\u554a\u3002"},
//7
                {"\u5e72\u6389\u4e86\uff01\u8fd8\u771f\u662f\u4ee5\u5f7c\u4e4b\u9053\u8fd8\u65bd\u5f7c\u8eab\u554a\uff01",
                "\u54c8\u54c8\uff01\u54ce\uff1f\u600e\u4e48\u5b83\u52a8\u8d77\u6765\u4e86\uff1f",
                "\u96be\u9053\u54b1\u4eec\u53ea\u6253\u6389\u4e86\u5b83\u7684\u5916\u58f3\u4e48\uff1f",
                "\u55ef\u2026\u2026\u4e0d\u8fc7\u8fd9\u6b21\u597d\u50cf\u80fd\u7528\u84c4\u529b\u70ae\u6253\u4e86\u5462\uff01",
                "\u5b83\u53d1\u5c04\u4e86\u4e00\u79cd\u5f88\u6162\u7684\u84dd\u8272\u70ae\u5f39\uff0c\u6839\u672c\u6d88\u706d\u4e0d\u4e86\u3002",
                "\u554a\uff0c\u5206\u88c2\u6210\u7d2b\u8272\u7684\u5c0f\u70ae\u5f39\u4e86\uff01",
                "\u73b0\u5728\u5c31\u80fd\u6e05\u9664\u8fd9\u4e9b\u70ae\u5f39\u4e86\u3002"},
//8
                {"\u53c8\u53d8\u5f62\u4e86\u5462\uff01", "\u8fd9\u5c31\u662f\u672c\u4f53\u4e48\uff01",
                "\u597d\u96be\u770b\u2026\u2026\u800c\u4e14\u8fd9\u79cd\u88c5\u7532\uff0c\u7528\u5e38\u89c4\u70ae\u5f39\u5c31\u80fd\u5bf9\u4ed8\u3002",
                "\u5e0c\u671b\u6d88\u706d\u8fd9\u4e2a\u4ee5\u540e\u4e0d\u4f1a\u518d\u722c\u51fa\u4ec0\u4e48\u4e86\u3002"},
//9
                {"\u8fd9\u4e2a\u5bb6\u4f19\u8fd8\u771f\u662f\u4e00\u5c42\u5c42\u8715\u58f3\u554a\uff01",
                "\u55ef\uff0c\u8fd8\u597d\u54b1\u4eec\u77e5\u9053\u4ed6\u7684\u5f31\u70b9\u4e86\u3002"}};
        inText = false;
        // Dialog box top: 249 leaves 71 pixels down to the 320-pixel screen bottom.
        boxY = 249;
        int[] pointSmall = {
            123, 87
        };
        textBack = false;
        heroY = new int[4];
        // Banner image x positions 52, 86, 120 and 154, 34 pixels apart, all drawn at setBaseY.
        heroX = (new int[] {
            52, 86, 120, 154
        });
        setBaseY = 142;
        results = new int[4];
        slotA = 1;
        slotB = 2;
        slotC = 3;
        int[] slots = {
            slotA, slotB, slotC
        };
        resultTicks = 0;
        stageFailed = false;
        rollIndex = -1;
        // Three RGB colours packed as ints for the health ring.
        powerColors = (new int[] {
            3211008, 16704256, 10683653
        });
        flashTick = 0;
        hintTick = 0;
        powerTick = 0;
        rightSoftVisible = true;
        gameOver = false;
        elapsed = 0;
        // Shop menu labels; paint maps index 0 to record 2 and indexes 1 to 3 to records 4 to 6.
        menuItems = (new String[] {
            "购买80000金币", "奖励翻倍", "防御力翻倍", "攻击力翻倍"
        });
        menuIndex = 0;
        menuOpen = false;
        buyCounts = new int[7];
        // Seven slot descriptions indexed by shopCursor and wrapped to 180 pixels by resetShop and
        // the cursor keys.
        shopDescs = (new String[] {
            "改进机体材料，提高\n坦克的抗击打能力", "大幅提高坦克的攻击\n力", "加快炮弹的上堂速度", "可同时发射多枚炮弹", "锁定目标，自动攻击", "开启神圣护甲（1键\n使用）", "开启冲刺（3键使\n用）"
        });
        choiceIndex = -1;
        // Registered before the map and hero are built, in case their constructors reach back
        // through GameScreen.instance.
        instance = this;
        map = new GameMap();
        // The enemy table is read before the hero exists, so hero construction can use
        // Tank.typeTable.
        Tank.loadTypeTable("/dat/enemy_0.dat");
        hero = new PlayerTank(this, map);
        textBox = new TextBox();
    }

    /**
     * Rebuilds every per-stage value before a stage starts. Progress goes through 0, 20, 40, 45
     * and 150 and ends in setLoadState(200, true). The map is loaded before the hero is placed and
     * before objects and enemies are built from map.spawnTiles.
     */
    public final void restart()
    {
        shopOpen = false;
        rightSoftVisible = true;
        scriptBusy = false;
        scriptAuto = true;
        reviveCount = 0;
        resultTicks = 0;
        deathMode = false;
        scriptActive = false;
        scriptWait = true;
        if(script != null)
        {
            // The last row of a script table holds, in its first column, the next trigger id;
            // updateScript uses the same rule when a script ends.
            targetStage = script.rows[script.rows.length - 1][0];
        } else
        {
            targetStage = -1;
        }
        inText = false;
        focusUnit = hero;
        focusMode = -1;
        waitTicks = 0;
        // Drops the scripted paths and turns that any sprite kept from the previous stage.
        if(Assets.instance.sprites != null)
        {
            for(byte i = 0; i < Assets.instance.sprites.length; i++)
            {
                if(Assets.instance.sprites[i] != null)
                {
                    clearUnit(Assets.instance.sprites[i]);
                }
            }
        }

        choiceIndex = -1;
        hero.frozen = false;
        inputEnabled = true;
        Assets.demoMode = false;
        paused = false;
        visible = true;
        // Stage 0 is the training stage; it also sets money to 119000 further down.
        if(stage == 0)
        {
            tutorial = true;
        }
        if(Assets.instance.readyToPlayImage != null)
        {
            Assets.instance.readyToPlayImage = null;
            Assets.instance.readyToPlayWordImage = null;
        }
        // Loading runs through progress values 0, 20, 40, 45 and 150 and ends with the flagged 200
        // at the end of this method.
        Assets.setLoadProgressFlag(0, false);
        lineImage = Assets.loadImage("/line.io");
        hero.resetForStage();
        skipFlag = false;

        enemyCount = 0;
        killScore = 0;
        killCount = 0;
        bossKills = 0;
        requiredKills = 0;

        effects.removeAllElements();
        Assets.setLoadProgress(0);
        enemyList.removeAllElements();
        Assets.setLoadProgress(20);
        // The level must be loaded before the player tile and the spawn tiles are read below.
        map.loadLevel();
        Assets.setLoadProgress(40);

        hero.place(map.getPlayerTile(), 1);
        hero.setState((byte)0);

        Assets.setLoadProgress(45);

        map.loadObjectSprites();

        elapsed = 0;
        minutes = 0;
        seconds = 0;
        hintTick = 0;
        inText = false;
        enemies = null;
        // One tank per spawn tile; since the array has the same length, i % length is just i.
        enemies = new Tank[map.spawnTiles.length];
        for(int i = 0; i < enemies.length; i++)
        {
            enemies[i] = new Tank(map.spawnTiles[i % map.spawnTiles.length]);
            enemies[i].init();
        }

        // Every spawned tank goes into enemyList, so enemyCount ends equal to the spawn tile
        // count. With no spawn tiles it is 0, and on an untimed stage with requiredKills 0 the
        // first play frame already meets the kill goal.
        for(int i = 0; i < map.spawnTiles.length; i++)
        {
            Tank unit = enemies[enemyCount];
            enemyList.addElement(unit);
            enemyCount++;
        }

        slideTick = 0;
        slidePhase = 0;
        // The banner starts closed, since at slideY 160 the visible band is 0 pixels tall.
        slideY = 160;
        int index = stage;
        int lastStage = Assets.levelCount - 1;
        phase = 0;
        Assets.setLoadProgress(150);
        // Set 0 selects the intro banner images and moves heroY to -34.
        setTankSet((byte)0);
        Assets.instance.resetPanelPositions();
        Assets.clearInput();

        powerTick = 0;
        hero.shielded = false;
        hero.dashing = false;
        hero.pathActive = false;
        hero.turnActive = false;
        hero.frozen = false;
        hero.resetEffects();
        // First trigger id of this stage from levelInfo column 9; updateScript accepts triggers
        // between columns 9 and 10.
        targetStage = Tiles.levelInfo[stage][9];
        scriptActive = false;
        choiceIndex = -1;
        scriptWait = true;
        inputEnabled = true;

        // Every script table is rewound before the stage uses it.
        for(int i = 0; i < Tiles.scripts.length; i++)
        {
            Tiles.scripts[i].locateEnd();
        }

        Assets.cursorVisible = false;
        Assets.demoMode = false;

        clearUnit(Assets.instance.heroState);

        clearUnit(hero);

        flagB = false;
        flagA = false;
        hero.scriptToggle = false;
        pendingAction = -1;
        paused = false;
        visible = true;
        PlayerTank.destroyed = false;
        // Full hp and a cleared destroyed flag, so the failed check in paint cannot fire from the
        // previous stage.
        hero.hp = hero.getMaxHp();
        gameOver = false;
        focusMode = -1;
        redirect = false;
        // Training runs on a fixed budget of 119000, whatever the saved money.
        if(tutorial)
        {
            Assets.toggleTutorialSave();
            money = 119000;
        }
        focusUnit = hero;
        // Timed stages get ten frames per second of limit: a limit of 90 gives 900 frames. Untimed
        // stages keep the old value, which paint neither counts nor draws.
        if(Tiles.levelInfo[stage][7] != 0)
        {
            timeLeft = Tiles.levelInfo[stage][7] * 10;
        }
        Assets.setLoadProgressFlag(200, true);
    }

    /**
     * Stops any scripted walk or turn on the unit and empties its path queues, so a later command
     * starts from an empty path.
     */
    public static void clearUnit(Actor unit)
    {
        unit.pathActive = false;
        unit.turnActive = false;
        unit.pathPoints.removeAllElements();
        unit.pathQueue.removeAllElements();
        unit.pathIndex = 0;
    }

    public final void updateScript()
    {
        // Triggers, script commands and sprite updates run only in play; the camera block after
        // them runs in every phase.
        if(phase == 1)
        {
            // Looks for a script to start when none is running and the pending trigger id lies
            // within this stage's range in levelInfo columns 9 and 10. A script matches on
            // rows[0][1]; when several match and pass, the last one in Tiles.scripts is the one
            // kept.
            if(!scriptActive && targetStage >= Tiles.levelInfo[stage][9] && targetStage <= Tiles.levelInfo[stage][10])
            {
                for(byte i = 0; i < Tiles.scripts.length; i++)
                {
                    if(Tiles.scripts[i].rows[0][1] == targetStage)
                    {
                        int matched = 1;
                        // endIndex 3 marks a script without conditions. Otherwise rows[2][0] gives
                        // the condition count and each condition sits at rows[cond + 3]; one
                        // satisfied condition is enough, since ok is never set back to 0.
                        if(Tiles.scripts[i].endIndex != 3)
                        {
                            int ok = 0;
                            for(byte cond = 0; cond < Tiles.scripts[i].rows[2][0]; cond++)
                            {
                                switch(Tiles.scripts[i].rows[cond + 3][0])
                                {
                                case 7:
                                    // Argument -1 waits for flagB and consumes it, -2 never
                                    // passes, and a positive value passes once any sprite of that
                                    // type is dead.
                                    if(Tiles.scripts[i].rows[cond + 3][1] == -1)
                                    {
                                        if(flagB)
                                        {
                                            flagB = false;
                                            ok = 1;
                                        }
                                    } else
                                    if(Tiles.scripts[i].rows[cond + 3][1] == -2)
                                    {
                                        int unused = 0;
                                    } else
                                    if(Tiles.scripts[i].rows[cond + 3][1] > 0)
                                    {
                                        for(byte u = 0; u < Assets.instance.sprites.length; u++)
                                        {
                                            if(Assets.instance.sprites[u].typeId == Tiles.scripts[i].rows[cond + 3][1] && Assets.instance.sprites[u].dead)
                                            {
                                                ok = 1;
                                            }
                                        }

                                    }
                                    break;

                                case 8:
                                    // Consumes flagA, so one event starts at most one script
                                    // through this condition.
                                    if(flagA)
                                    {
                                        flagA = false;
                                        ok = 1;
                                    }
                                    break;

                                case 9:
                                    // Passes only outside the shop, when every upgrade attribute
                                    // equals its maximum level.
                                    if(!shopOpen)
                                    {
                                        int all = 1;
                                        for(byte s = 0; s < Tank.attributes.length; s++)
                                        {
                                            if(Tank.attributes[s] != PlayerTank.maxLevels[s])
                                            {
                                                all = 0;
                                            }
                                        }

                                        if(all != 0)
                                        {
                                            ok = 1;
                                        }
                                    }
                                    break;

                                case 10:
                                    // Passes when the energy bar is exactly full.
                                    if(powerTick == 1000)
                                    {
                                        ok = 1;
                                    }
                                    break;

                                default:
                                    break;
                                }
                            }

                            matched = ok;
                        }
                        // A passing script replaces any earlier match from this scan and starts on
                        // the next interpreter step.
                        if(matched != 0)
                        {
                            script = Tiles.scripts[i];
                            scriptActive = true;
                        }
                    }
                }

            }
            l2: {
                if(scriptActive)
                {
                    // One command per frame while scriptWait holds. The row is endIndex plus the
                    // cursor, and the cursor advances before the row is read.
                    if(scriptWait)
                    {
                        RecordTable current;
                        int row = (current = script).endIndex + current.cursor++;
                        short[] cmd;
                        // A first column of -100 ends the script: the interpreter stops and the
                        // last row's first column becomes the next trigger id to look for.
                        if((cmd = current.rows[row][0] == -100 ? null : current.rows[row]) == null)
                        {
                            scriptBusy = false;
                            scriptActive = false;
                            targetStage = script.rows[script.rows.length - 1][0];
                            break l2;
                        }
                        // In skip mode every command is dropped until a 102; that 102 ends skip
                        // mode and is then dropped itself by the check below.
                        if(scriptBusy)
                        {
                            if(cmd[1] != 102)
                            {
                                break l2;
                            }
                            scriptBusy = false;
                        }
                        // Command 102 has no effect of its own; it only marks where a skip stops.
                        if(!scriptBusy && cmd[1] == 102)
                        {
                            break l2;
                        }
                        // cmd[1] is the command id, its arguments follow
                        if(cmd[1] == 0)
                        {
                            // Command 0 opens dialog cmd[2]: its lines become wrapped pages, the
                            // hero freezes and the script waits until the dialog reaches state 4
                            // in paint.
                            short textId = cmd[2];
                            inText = true;
                            textPage = 0;
                            textHeight = 0;
                            textIndex = 0;
                            textState = 0;
                            slideTick = 0;
                            textSlide = 0;
                            boxSlide = 0;
                            textTypes = Tiles.dialogSpeakers[textId];
                            textPages = null;
                            textDone = false;
                            textPages = new String[Tiles.dialogLines[textId].length][];
                            for(int p = 0; p < Tiles.dialogLines[textId].length; p++)
                            {
                                textPages[p] = Assets.wrapText(Tiles.texts[Tiles.dialogLines[textId][p]], 220);
                            }

                            // Loads page 0 into the typing box at x 5, 6 pixels under the box top.
                            textBox.setText(5, boxY + 6, 45, textPages[textPage]);
                            hero.frozen = true;
                            scriptWait = false;
                        } else
                        if(cmd[1] == 5)
                        {
                            for(byte u = 0; u < Assets.instance.sprites.length; u++)
                            {
                                if(Assets.instance.sprites[u].typeId == cmd[2])
                                {
                                    Assets.instance.sprites[u].aiMode = (byte)cmd[3];
                                    Assets.instance.sprites[u].refresh();
                                }
                            }

                        } else
                        if(cmd[1] == 6)
                        {
                            // Command 6 with cmd[3] == 2 pans the camera to the last sprite of
                            // type cmd[2] at cmd[4] pixels per frame; the script resumes when the
                            // pan arrives. Other cmd[3] values do nothing.
                            if(cmd[3] == 2)
                            {
                                for(byte u = 0; u < Assets.instance.sprites.length; u++)
                                {
                                    if(Assets.instance.sprites[u].typeId == cmd[2])
                                    {
                                        focusUnit = Assets.instance.sprites[u];
                                        focusSpeed = cmd[4];
                                        focusMode = 0;
                                    }
                                }

                                scriptWait = false;
                            }
                        } else
                        if(cmd[1] == 44)
                        {
                            // Command 44 waits cmd[2] frames; updateShop counts them down, in the
                            // shop or in play.
                            waitTicks = cmd[2];
                            scriptWait = false;
                        } else
                        if(cmd[1] == 82)
                        {
                            // Command 82 starts walk animation cmd[3] along the path of every
                            // sprite of type cmd[2] that is not turning. The script waits only if
                            // such a sprite was found.
                            for(byte u = 0; u < Assets.instance.sprites.length; u++)
                            {
                                if(Assets.instance.sprites[u].typeId == cmd[2] && !Assets.instance.sprites[u].turnActive)
                                {
                                    Assets.instance.sprites[u].setAnimation(cmd[3], true);
                                    Assets.instance.sprites[u].pathActive = true;
                                    Assets.instance.sprites[u].turnActive = false;
                                    scriptWait = false;
                                }
                            }

                        } else
                        if(cmd[1] == 84)
                        {
                            // Command 84 plays turn animation cmd[3]; -2 targets the hero state
                            // actor, any other value every sprite of that type.
                            if(cmd[2] == -2)
                            {
                                Assets.instance.heroState.setAnimation(cmd[3], true);
                                Assets.instance.heroState.pathActive = false;
                                Assets.instance.heroState.turnActive = true;
                            } else
                            {
                                for(byte u = 0; u < Assets.instance.sprites.length; u++)
                                {
                                    if(Assets.instance.sprites[u].typeId == cmd[2])
                                    {
                                        Assets.instance.sprites[u].setAnimation(cmd[3], true);
                                        Assets.instance.sprites[u].pathActive = false;
                                        Assets.instance.sprites[u].turnActive = true;
                                    }
                                }

                            }
                        } else
                        if(cmd[1] == 83)
                        {
                            // Command 83 waits until the player presses the key numbered cmd[2];
                            // checkInput resolves it.
                            choiceIndex = cmd[2];
                            scriptWait = false;
                        } else
                        if(cmd[1] == 85)
                        {
                            hero.frozen = true;
                        } else
                        if(cmd[1] == 86)
                        {
                            hero.frozen = false;
                        } else
                        if(cmd[1] == 87)
                        {
                            // Command 87 stops movement and clears paths, for the hero state actor
                            // on -2 or for sprites of type cmd[2].
                            if(cmd[2] == -2)
                            {
                                clearUnit(Assets.instance.heroState);
                            } else
                            {
                                for(byte u = 0; u < Assets.instance.sprites.length; u++)
                                {
                                    if(Assets.instance.sprites[u].typeId == cmd[2])
                                    {
                                        clearUnit(Assets.instance.sprites[u]);
                                    }
                                }

                            }
                        } else
                        if(cmd[1] == 88)
                        {
                            inputEnabled = false;
                        } else
                        if(cmd[1] == 89)
                        {
                            inputEnabled = true;
                        } else
                        if(cmd[1] == 90)
                        {
                            // Command 90 sets demo mode when cmd[2] is 0 and clears it otherwise.
                            if(cmd[2] == 0)
                            {
                                Assets.demoMode = true;
                            } else
                            {
                                Assets.demoMode = false;
                            }
                        } else
                        if(cmd[1] == 91)
                        {
                            // Command 91 moves the pointer cursor to (cmd[2], cmd[3]).
                            Assets.instance.moveCursor(cmd[2], cmd[3], cmd[4], true);
                        } else
                        if(cmd[1] == 92)
                        {
                            // -20 matches none of the values checkInput reports, so player input
                            // stays blocked while the script keeps running, until command 93 sets
                            // -1.
                            choiceIndex = -20;
                        } else
                        if(cmd[1] == 93)
                        {
                            choiceIndex = -1;
                        } else
                        if(cmd[1] == 94)
                        {
                            // Command 94 sets every sprite of type cmd[2] to hp cmd[3]. A higher
                            // value is written directly, a lower one goes through damage() for the
                            // difference, with tutorial cleared during that call.
                            for(byte u = 0; u < Assets.instance.sprites.length; u++)
                            {
                                if(Assets.instance.sprites[u].typeId != cmd[2])
                                {
                                    continue;
                                }
                                if(cmd[3] > Assets.instance.sprites[u].hp)
                                {
                                    Assets.instance.sprites[u].hp = cmd[3];
                                    continue;
                                }
                                if(cmd[3] < Assets.instance.sprites[u].hp)
                                {
                                    if(tutorial)
                                    {
                                        tutorial = false;
                                        Assets.instance.sprites[u].damage(Assets.instance.sprites[u].hp - cmd[3]);
                                        tutorial = true;
                                        continue;
                                    }
                                    Assets.instance.sprites[u].damage(Assets.instance.sprites[u].hp - cmd[3]);
                                }
                            }

                        } else
                        if(cmd[1] == 95)
                        {
                            hero.scriptToggle = !hero.scriptToggle;
                        } else
                        if(cmd[1] == 96)
                        {
                            flagA = false;
                            flagB = false;
                        } else
                        if(cmd[1] == 97)
                        {
                            // Command 97 pins the shop cursor to slot cmd[2] and waits until that
                            // slot is filled to its maximum.
                            pendingAction = cmd[2];
                            scriptWait = false;
                        } else
                        if(cmd[1] == 98)
                        {
                            // Command 98 pins the shop cursor to slot cmd[2] and waits until a
                            // purchase is confirmed.
                            pendingTarget = cmd[2];
                            scriptWait = false;
                        } else
                        if(cmd[1] == 99)
                        {
                            // Command 99 opens the shop, or closes it and restarts music when
                            // sound is on.
                            if(!shopOpen)
                            {
                                resetShop();
                            } else
                            {
                                shopOpen = false;
                                if(Assets.soundOn)
                                {
                                    Assets.playMusic();
                                }
                            }
                        } else
                        if(cmd[1] == 100)
                        {
                            paused = !paused;
                        } else
                        if(cmd[1] == 101)
                        {
                            visible = !visible;
                        } else
                        if(cmd[1] == 103)
                        {
                            scriptAuto = !scriptAuto;
                        } else
                        if(cmd[1] == 104)
                        {
                            // Command 104 maxes upgrade track cmd[2] for free and drops any
                            // pending purchase. Max hp is recomputed when armour (track 0) is
                            // maxed or the pending basket held armour levels.
                            Tank.attributes[cmd[2]] = PlayerTank.maxLevels[cmd[2]];
                            if(cmd[2] == 0 || buyCounts[0] != 0)
                            {
                                hero.refreshMaxHp();
                            }
                            for(int s = 0; s < buyCounts.length; s++)
                            {
                                buyCounts[s] = 0;
                            }

                        } else
                        if(cmd[1] == 105)
                        {
                            rightSoftVisible = !rightSoftVisible;
                        }
                    }
                    // Pressing # while skipping is allowed enters skip mode and drops every wait
                    // at once: dialog, timer, key choice and forced shop slot. This runs every
                    // frame of an active script, not just when a command was taken.
                    if(scriptAuto && Assets.isKeyHash())
                    {
                        scriptBusy = true;
                        scriptWait = true;
                        waitTicks = 0;
                        choiceIndex = -1;
                        inText = false;
                        if(pendingAction != -1)
                        {
                            pendingAction = -1;
                        }
                        if(pendingTarget != -1)
                        {
                            pendingTarget = -1;
                        }
                    }
                }
            }
            // Each sprite is updated in turn. A redirect raised during one sprite's update
            // retargets the others straight away, before they update in this frame.
            for(byte i = 0; i < Assets.instance.sprites.length; i++)
            {
                Assets.instance.sprites[i].update();
                if(redirect)
                {
                    for(byte other = 0; other < Assets.instance.sprites.length; other++)
                    {
                        if(other != i && Assets.instance.sprites[other].typeId != 0 && !Assets.instance.sprites[other].busy)
                        {
                            Assets.instance.sprites[other].setBehavior(Tank.behaviorTable[Assets.instance.sprites[other].typeId][4], true, (byte)4);
                        }
                    }

                    redirect = false;
                }
            }

        }
        // Follow mode puts the focus unit 120 pixels from the view's left edge and 147 from its
        // top.
        if(focusMode == -1)
        {
            GameMap.setViewOffset(focusUnit.x - 120, focusUnit.y - 147);
            return;
        }
        if(focusMode == 0)
        {
            boolean xDone = false;
            boolean yDone = false;
            int targetX = focusUnit.x - 120;
            int targetY = focusUnit.y - 147;
            // The pan target is clamped to the map: from 0 to map size in pixels minus the screen
            // size, on each axis.
            int clampX = targetX < 0 ? 0 : targetX;
            int tx = clampX > GameMap.MapWidth * GameMap.tileW - GameMap.screenW ? GameMap.MapWidth * GameMap.tileW - GameMap.screenW : clampX;
            int clampY = targetY < 0 ? 0 : targetY;
            int ty = clampY > GameMap.MapHeight * GameMap.tileH - GameMap.screenH ? GameMap.MapHeight * GameMap.tileH - GameMap.screenH : clampY;
            int curX = GameMap.viewX;
            int curY = GameMap.viewY;
            // Each axis moves at most focusSpeed per frame. With viewX 100, target 30 and speed 20
            // it goes 80, 60, 40, then snaps to 30.
            if(curX > tx)
            {
                if(curX - tx > focusSpeed)
                {
                    curX -= focusSpeed;
                } else
                {
                    curX = tx;
                }
            } else
            if(curX < tx)
            {
                if(tx - GameMap.viewX > focusSpeed)
                {
                    curX += focusSpeed;
                } else
                {
                    curX = tx;
                }
            } else
            {
                // The x axis counts as done only on a frame that starts already on target, so
                // after x snaps the pan lasts one more frame.
                xDone = true;
            }
            if(curY > ty)
            {
                if(curY - ty > focusSpeed)
                {
                    curY -= focusSpeed;
                } else
                {
                    yDone = true;
                    curY = ty;
                }
            } else
            if(curY < ty)
            {
                if(ty - curY > focusSpeed)
                {
                    curY += focusSpeed;
                } else
                {
                    yDone = true;
                    curY = ty;
                }
            } else
            {
                yDone = true;
            }
            // Arrival on both axes releases the script and returns the camera to follow mode.
            if(scriptWait = xDone & yDone)
            {
                focusMode = -1;
            }
            GameMap.setViewOffset(curX, curY);
        }
    }

    /**
     * One frame of a stage: the input and the shop, then the script, the units and the camera.
     */
    public final void update()
    {
        Assets.instance.refreshSprites();
        // Global frame counter shared with the Tank code.
        Tank.frame++;
        // While the revive prompt is up, its keys are its own.
        if(!deathMode)
        {
            updateShop();
        }
        updateScript();
    }

    /**
     * Runs after the frame is drawn. Game over opens the revive prompt; game over again once the
     * prompt was answered without reviving destroys the hero, which starts the failed slide.
     */
    public final void afterPaint()
    {
        // Any positive hp clears the prompt marker, so after a paid revive the next death opens
        // the prompt again.
        if(hero.hp > 0)
        {
            revivePrompted = false;
        }
        if(gameOver)
        {
            gameOver = false;
            // A second game over after the prompt was declined marks the hero destroyed; paint
            // then starts the failed banner. Declining sets off that second report, since the
            // health bar snaps to hp of zero or less again on the next frame.
            if(revivePrompted)
            {
                PlayerTank.destroyed = true;
            } else
            {
                revivePrompted = true;
                deathMode = true;
            }
        }
    }

    public static int centerX()
    {
        // Centre of the hero's bounding box in map pixels.
        return hero.x + hero.width / 2;
    }

    public static int centerY()
    {
        return hero.y + hero.height / 2;
    }

    /**
     * Anchor 36 is BOTTOM|LEFT, so y is the lower edge of the bar; a second copy is drawn through
     * Tiles.drawRegion toward x 240 to fill the right side.
     */
    private static void drawDialogBar(Graphics g, int y)
    {
        g.drawImage(dialogBar, 0, y, 36);
        Tiles.drawRegion(g, dialogBar, 0, 0, dialogBar.getWidth(), dialogBar.getHeight(), 240, y, 2, 40);
    }

    /**
     * Returns true when no fade is running or the fade has just ended, and false while bands
     * remain. Each call draws the bands and then shrinks them by one pixel, so a full 16 takes 16
     * frames to clear.
     */
    private boolean drawFade(Graphics g)
    {
        if(!fadeOut)
        {
            return true;
        }
        Assets.resetClip(g);
        g.setColor(0);
        for(int i = 0; i < 20; i++)
        {
            g.fillRect(0, i << 4, 240, fadeAmount);
        }

        if(fadeAmount == 0)
        {
            fadeOut = false;
            return true;
        }
        if(fadeAmount > 0)
        {
            fadeAmount--;
            if(fadeAmount < 0)
            {
                fadeAmount = 0;
            }
        }
        return false;
    }

    /**
     * Draws the popups, skipping any whose x and y equal those of the one drawn just before it. A
     * skipped popup does not advance its step, so it waits until the one ahead finishes. Heal
     * popups keep x and y at 0, so consecutive ones show one at a time.
     */
    private static void drawPopups(Graphics g)
    {
        int lastX = -1;
        int lastY = -1;
        for(int i = 0; i < popups.size(); i++)
        {
            Popup popup = (Popup)popups.elementAt(i);
            if(i == 0 || popup.x != lastX || popup.y != lastY)
            {
                lastX = popup.x;
                lastY = popup.y;
                popup.draw(g);
            }
        }

        // Finished popups are removed after the draw pass, so each shows its last step before it
        // goes.
        for(int i = 0; i < popups.size(); i++)
        {
            Popup popup;
            if((popup = (Popup)popups.elementAt(i)).finished)
            {
                popups.removeElement(popup);
            }
        }

    }

    /**
     * Loads the stage interface images and reports one loading step after each group through
     * loadCounter. It must run before restart and paint, which draw these fields without null
     * checks.
     */
    public final void loadImages()
    {
        BF_blood = Assets.loadImage("/blood_new.io");
        BF_blood_edge = Assets.loadImage("/bloodframe_new.io");
        Assets.setLoadProgress(Assets.loadCounter++);
        heroImages = new Image[3];
        heroImages[0] = Assets.loadImage("/hero0.io");
        heroImages[1] = Assets.loadImage("/hero1.io");
        heroImages[2] = Assets.loadImage("/hero2.io");
        Assets.setLoadProgress(Assets.loadCounter++);
        speedImage = Assets.loadImage("/speed_new.io");
        sunSelect = Assets.loadImage("/ui2/sun_select.io");
        sunCancel = Assets.loadImage("/ui2/sun_cancel.io");
        Assets.setLoadProgress(Assets.loadCounter++);
        updateWord = Assets.loadImage("/ui2/update_word.io");
        updateBlackBar = Assets.loadImage("/ui2/update_black_bar.io");
        updateWhiteBar = Assets.loadImage("/ui2/update_white_bar.io");
        Assets.setLoadProgress(Assets.loadCounter++);
        updateImage = Assets.loadImage("/ui2/update_img.io");
        updateRec = Assets.loadImage("/ui2/update_rec.io");
        Assets.setLoadProgress(Assets.loadCounter++);
        updateName = Assets.loadImage("/ui2/update_name.io");
        missionBar = Assets.loadImage("/ui2/mission_complete_bar.io");
        Assets.setLoadProgress(Assets.loadCounter++);
        missionWord = Assets.loadImage("/ui2/mission_complete_word.io");
        missionStar = Assets.loadImage("/ui2/mission_complete_star.io");
        Assets.setLoadProgress(Assets.loadCounter++);
        missionStar1 = Assets.loadImage("/ui2/mission_complete_star1.io");
        missionBag = Assets.loadImage("/ui2/mission_complete_bag1.io");
        Assets.setLoadProgress(Assets.loadCounter++);
        sunImage = Assets.loadImage("/ui2/sun.io");
        sunSelect = Assets.loadImage("/ui2/sun_select.io");
        sunCancel = Assets.loadImage("/ui2/sun_cancel.io");
        Assets.setLoadProgress(Assets.loadCounter++);
        Assets.shadowImage = Assets.loadImage("/ui2/ying0.io");
        Assets.shadowImages = new Image[2];
        Assets.shadowImages[0] = Assets.loadImage("/ui2/ying1.io");
        Assets.setLoadProgress(Assets.loadCounter++);
        Assets.shadowImages[1] = Assets.loadImage("/ui2/ying2.io");
        Assets.setLoadProgress(Assets.loadCounter++);
        // Seven slot labels cut from the update-name strip, one per index.
        for(int i = 0; i < dustImages.length; i++)
        {
            dustImages[i] = Assets.cropStrip(updateName, 94, 11, i);
        }
        Assets.setLoadProgress(Assets.loadCounter++);
        dustImage = Assets.loadImage("/ui2/updateJT.io");
        Assets.setLoadProgress(Assets.loadCounter++);
        moneyIcon = Assets.loadImage("/updateMoney.io");
        tipImage = Assets.loadImage("/tipTop.io");
        Assets.setLoadProgress(Assets.loadCounter++);
        moneySign = Assets.loadImage("/moneySign.io");
        xueSign = Assets.loadImage("/ui2/xue.io");
        Assets.setLoadProgress(Assets.loadCounter++);
        timeSignImage = Assets.loadImage("/timeSign.io");
        askImage = Assets.loadImage("/updateAsk.io");
        Assets.setLoadProgress(Assets.loadCounter++);
        yesNoImage = Assets.loadImage("/ui/yesNo.io");
        moneyLackImage = Assets.loadImage("/moneyLack.io");
        Assets.setLoadProgress(Assets.loadCounter++);
        dialogBar = Assets.loadImage("/dialogBar.io");
        namePanel = Assets.loadImage("/namePanel.io");
        Assets.setLoadProgress(Assets.loadCounter++);
        skipPanel = Assets.poundPanelImage;
        fivePanel = Assets.loadImage("/fivePanel.io");
        Assets.setLoadProgress(Assets.loadCounter++);
        leftSoftPanel = Assets.loadImage("/leftSoftPanel.io");
        leftSoftArrow = Assets.loadImage("/leftSoftSJ.io");
        Assets.setLoadProgress(Assets.loadCounter++);
        fiveArrow = Assets.loadImage("/fiveSJ.io");
        skipArrow = Assets.poundSjImage;
        Assets.setLoadProgress(Assets.loadCounter++);
        // Banner image sets: renImages for the intro, wanImages for a clear, uiNumImages for a
        // failure, as chosen by setTankSet.
        renImages = (new Image[] {
            Assets.loadImage("/ren.io"), Assets.loadImage("/wu.io"), Assets.loadImage("/kai.io"), Assets.loadImage("/shi.io")
        });
        Assets.setLoadProgress(Assets.loadCounter++);
        wanImages = (new Image[] {
            Assets.loadImage("/ren.io"), Assets.loadImage("/wu.io"), Assets.loadImage("/wan.io"), Assets.loadImage("/cheng.io")
        });
        Assets.setLoadProgress(Assets.loadCounter++);
        uiNumImages = (new Image[] {
            Assets.loadImage("/ui/ren1.io"), Assets.loadImage("/ui/wu1.io"), Assets.loadImage("/ui/shi1.io"), Assets.loadImage("/ui/bai1.io")
        });
        Assets.setLoadProgress(Assets.loadCounter++);
        // Four frames each for the AnimEffect markers: tankSignH for kinds 0 and 1, tankSignV for
        // kinds 2 and 3.
        for(int i = 0; i < tankSignH.length; i++)
        {
            tankSignH[i] = Assets.loadImage((new StringBuffer()).append("/tankSignH_").append(i).append(".io").toString());
        }

        Assets.setLoadProgress(Assets.loadCounter++);
        for(int i = 0; i < tankSignV.length; i++)
        {
            tankSignV[i] = Assets.loadImage((new StringBuffer()).append("/tankSignV_").append(i).append(".io").toString());
        }

        Assets.setLoadProgress(Assets.loadCounter++);
        GameMap.loadBulletImages();
        Effects.init();
        Assets.setLoadProgress(Assets.loadCounter++);
        Bullet.runGc();
        Assets.setLoadProgress(Assets.loadCounter++);
        // The shared sprite 0 is loaded only once and reused on later calls.
        if(Actor.spriteData[0] == null)
        {
            Actor.spriteData[0] = Sprites.load("/things/b/b0.ct");
            Actor.spriteImages[0] = Sprites.loadImages(Actor.spriteData[0], "/things/b/b0.pkg", "f");
        }
        System.gc();
        Assets.setLoadProgress(Assets.loadCounter++);
        System.gc();
    }

    /**
     * Picks the banner set; values other than 0, 1 and 2 keep the current set. heroY is moved to
     * -34 in every case.
     */
    private void setTankSet(byte set)
    {
        if(set == 0)
        {
            currentHeroImages = renImages;
        } else
        if(set == 1)
        {
            currentHeroImages = wanImages;
        } else
        if(set == 2)
        {
            currentHeroImages = uiNumImages;
        }
        for(int i = 0; i < heroY.length; i++)
        {
            heroY[i] = -34;
        }

    }

    final void nextStage()
    {
        // The stage cannot end while a script trigger is still pending, so every scripted event
        // must have run before the results screen opens.
        if(targetStage != -1)
        {
            return;
        }
        slideTick = 0;
        slidePhase = 0;
        slideY = 160;
        stageClearing = false;
        clearSlide = false;
        // The results panel starts off screen (x -100, top 308) and slides in from there in
        // drawMissionResult.
        Assets.panelX = -100;
        Assets.contentTop = 308;
        // Leaving phase 1 stops updateKills, so the repeated end checks reach this point only
        // once.
        phase = 3;
        results[0] = killScore;
        results[1] = killCount;
        results[2] = hero.hp;
        results[3] = elapsed;
        // At least one bonus is paid even with a score of 0.
        bonusStars = killScore / 100 + 1;
        setTankSet((byte)1);
        hero.setState((byte)0);
        hero.refresh();
    }

    public final void startStageFailed()
    {
        // The failed banner fades from no bands up to a black screen, so the fade starts at 0.
        slideTick = 0;
        slidePhase = 0;
        fadeAmount = 0;
        slideY = 160;
        phase = 2;
        setTankSet((byte)2);
    }

    /**
     * Two line images open a clipped band around the banner images and close it again. slideY goes
     * 160, 150, 140, 130 (clamped from 120), holds 20 frames, then returns to 160. On an intro it
     * finishes at once; otherwise it fades to black by one band pixel per frame to 16, sets
     * fadeOut and finishes.
     */
    private void drawStageIntro(Graphics g)
    {
        Assets.drawTopBar(g);
        if(slidePhase != 3)
        {
            g.drawImage(lineImage, 0, slideY, 36);
            Tiles.drawRegion(g, lineImage, 0, 0, lineImage.getWidth(), lineImage.getHeight(), 239, slideY, 0, 40);
            g.drawImage(lineImage, 1, 320 - slideY, 0);
            Tiles.drawRegion(g, lineImage, 0, 0, lineImage.getWidth(), lineImage.getHeight(), 239, 320 - slideY, 0, 24);
            // The visible band runs from slideY down to 320 - slideY; at 130 it is 60 pixels tall
            // and holds the images drawn at y 142.
            g.setClip(0, slideY, 240, 320 - (slideY << 1));
            for(int i = 0; i < currentHeroImages.length; i++)
            {
                g.drawImage(currentHeroImages[i], heroX[i], setBaseY, 0);
            }

            Assets.resetClip(g);
        }
        if(slidePhase == 0)
        {
            slideY -= 10;
            if(slideY < 130)
            {
                slideY = 130;
                slidePhase = 1;
            }
        } else
        if(slidePhase == 1)
        {
            slideTick++;
            if(slideTick >= 20)
            {
                slideTick = 0;
                slidePhase = 2;
            }
        } else
        if(slidePhase == 2)
        {
            slideY += 10;
            if(slideY > 160)
            {
                slideY = 160;
                slidePhase = 3;
            }
        } else
        if(slidePhase == 3)
        {
            // On the intro there is no fade, so the banner ends as soon as it closes.
            if(phase == 0)
            {
                slidePhase = 4;
            } else
            {
                Assets.resetClip(g);
                g.setColor(0);
                for(int i = 0; i < 20; i++)
                {
                    g.fillRect(0, i << 4, 240, fadeAmount);
                }

                int done;
                // Black is reached at 16 band pixels; fadeOut then makes drawFade lighten the
                // screen again.
                if(fadeAmount == 16)
                {
                    fadeOut = true;
                    done = 1;
                } else
                {
                    if(fadeAmount < 16)
                    {
                        fadeAmount++;
                        if(fadeAmount > 16)
                        {
                            fadeAmount = 16;
                        }
                    }
                    done = 0;
                }
                if(done != 0)
                {
                    slidePhase = 4;
                }
            }
        }
    }

    /**
     * Results screen for phase 3. The banner plays first, then the fade clears, then the panel
     * slides in and the bonus is paid one star of 100 per frame. Right soft or back pays any rest,
     * marks the stage cleared, saves, and moves to the next stage or the menu.
     */
    private void drawMissionResult(Graphics g)
    {
        if(phase != 3)
        {
            return;
        }
        // In the training stage with record 0 still at 0, record 0 is offered once, and after 5
        // frames training ends and the game returns to the menu without the results panel.
        if(SmsForm.records[0][0] == 0 && tutorial && resultTicks == 0)
        {
            Assets.smsForm.selectRecord(0);
            resultTicks = 1;
            return;
        }
        resultTicks++;
        if(resultTicks < 5 && SmsForm.records[0][0] == 0 && tutorial)
        {
            return;
        }
        if(SmsForm.records[0][0] == 0 && tutorial)
        {
            tutorial = false;
            Assets.toggleTutorialSave();
            Assets.returnToMenu();
            return;
        }
        if(slidePhase < 4)
        {
            drawStageIntro(g);
            return;
        }
        Assets.drawTopBar(g);
        if(!drawFade(g))
        {
            return;
        }
        Assets.resetClip(g);
        g.setColor(3200087);
        g.fillRect(0, 55, 240, 205);
        g.drawImage(missionBar, 0, 50, 0);
        g.drawImage(missionBar, 120, 50, 0);
        Tiles.drawRegion(g, missionBar, 0, 0, 120, 16, 0, 254, 1, 0);
        Tiles.drawRegion(g, missionBar, 0, 0, 120, 16, 120, 254, 1, 0);
        Assets.resetClip(g);
        g.drawImage(missionWord, 47, 90, 0);
        g.drawImage(missionBag, 38, 198, 0);
        for(int i = 0; i < 3; i++)
        {
            g.drawImage(missionStar, 31 + i * 60, 134, 0);
        }

        g.drawImage(Assets.instance.newCancelImage, 210, 290, 0);
        // Fire before the panel settles snaps it into place and pays the whole bonus at once.
        if(!Assets.isSoftRight() && !Assets.isKeyBack())
        {
            if(!stageClearing && Assets.isGameFire())
            {
                stageClearing = true;
                clearSlide = true;
                Assets.panelX = 9;
                Assets.contentTop = 240;
                slideTick = 25;
                if(bonusStars > 0)
                {
                    money += 100 * bonusStars;
                    bonusStars = 0;
                }
                Assets.clearInput();
            }
            if(!clearSlide)
            {
                // The panel moves 20 pixels per frame: x from -100 reaches 9 after 6 frames and
                // the top from 308 reaches 240 after 4; the slide ends only when both are in
                // place.
                if((Assets.panelX += 20) > 9)
                {
                    Assets.panelX = 9;
                }
                if((Assets.contentTop -= 20) < 240)
                {
                    Assets.contentTop = 240;
                }
                if(Assets.panelX == 9 && Assets.contentTop == 240)
                {
                    clearSlide = true;
                }
            }
            if(!clearSlide)
            {
                return;
            }
            Tiles.drawDigitImage(g, Assets.instance.numImage, money, 190, 225, false, (byte) 10);
            // Pays one bonus star of 100 per frame until none are left.
            if(!stageClearing)
            {
                if(bonusStars > 0)
                {
                    bonusStars--;
                    money += 100;
                }
                if(bonusStars == 0)
                {
                    stageClearing = true;
                }
            }
            Assets.frameCounter++;
            // Finishing in fewer minutes than levelInfo column 0 earns three stars, fewer than
            // column 1 two, fewer than column 2 one. They appear at frameCounter 20, 40 and 60.
            if(minutes < Tiles.levelInfo[stage][0])
            {
                if(Assets.frameCounter >= 20)
                {
                    g.drawImage(missionStar1, 30, 132, 0);
                }
                if(Assets.frameCounter >= 40)
                {
                    g.drawImage(missionStar1, 90, 132, 0);
                }
                if(Assets.frameCounter >= 60)
                {
                    g.drawImage(missionStar1, 150, 132, 0);
                }
            } else
            if(Tiles.levelInfo[stage][0] <= minutes && minutes < Tiles.levelInfo[stage][1])
            {
                if(Assets.frameCounter >= 20)
                {
                    g.drawImage(missionStar1, 30, 132, 0);
                }
                if(Assets.frameCounter >= 40)
                {
                    g.drawImage(missionStar1, 90, 132, 0);
                }
            } else
            if(Tiles.levelInfo[stage][1] <= minutes && minutes < Tiles.levelInfo[stage][2] && Assets.frameCounter >= 20)
            {
                g.drawImage(missionStar1, 30, 132, 0);
            }
        } else
        {
            // Leaving the results screen always pays what is left of the bonus before progress is
            // saved.
            if(bonusStars > 0)
            {
                money += 100 * bonusStars;
                bonusStars = 0;
            }
            Assets.markLevelCleared(stage);
            Assets.saveProgress();
            if(Assets.hasNextStage())
            {
                Assets.startNextStage();
            } else
            {
                Assets.returnToMenu();
            }
            if(tutorial)
            {
                tutorial = false;
                Assets.toggleTutorialSave();
            }
        }
    }

    /**
     * Makes the health bar jump to the current hp instead of draining down to it.
     */
    public static void syncDisplayedHp()
    {
        displayedHp = hero.hp;
    }

    /**
     * Draws the whole frame and also runs most of the per-frame timers and input of the HUD,
     * dialog, menu and revive prompt, so it must run exactly once per frame. Opening the shop
     * outside training raises the menu and the shop together: the menu shows first and the shop
     * after it closes.
     */
    public final void paint(Graphics g)
    {
        if(menuOpen)
        {
            // A record 2 value of 1 credits 80000 money once and is written back as 0.
            if(SmsForm.records[2][0] == 1)
            {
                money += 80000;
                SmsForm.records[2][0] = 0;
                SmsForm.saveRecords();
            }
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            int length = menuItems.length;
            // The box width follows the first item's text width plus 6, and the block is centred:
            // with 20-pixel lines, four items start at y (320 - 80) / 2 = 120.
            int menuW = Assets.textWidth(menuItems[0]) + 6;
            int startX = 240 - menuW >> 1;
            int lineH = Assets.textHeight() + 4;
            int startY = 320 - lineH * length >> 1;
            for(int z = 0; z < length; z++)
            {
                if(z == menuIndex)
                {
                    g.setColor(16370825);
                    g.fillRect(startX, startY + z * lineH, menuW, lineH - 2);
                    g.setColor(3355443);
                    // Items whose records 4 to 6 already hold 1 are drawn grey.
                    if(menuIndex == 1 && SmsForm.records[4][0] == 1)
                    {
                        g.setColor(8354683);
                    }
                    if(menuIndex == 2 && SmsForm.records[5][0] == 1)
                    {
                        g.setColor(8354683);
                    }
                    if(menuIndex == 3 && SmsForm.records[6][0] == 1)
                    {
                        g.setColor(8354683);
                    }
                    g.drawString(menuItems[z], 120, startY + z * lineH + 1, 17);
                } else
                {
                    g.setColor(16777214);
                    if(z == 1 && SmsForm.records[4][0] == 1)
                    {
                        g.setColor(8354683);
                    }
                    if(z == 2 && SmsForm.records[5][0] == 1)
                    {
                        g.setColor(8354683);
                    }
                    if(z == 3 && SmsForm.records[6][0] == 1)
                    {
                        g.setColor(8354683);
                    }
                    g.drawString(menuItems[z], 120, startY + z * lineH + 1, 17);
                }
            }

            g.setColor(16777215);
            g.drawString((new StringBuffer()).append("当前金币：").append(money).toString(), 120, 295, 17);
            g.drawImage(Assets.instance.newCancelImage, 210, 290, 0);
            g.drawImage(Assets.instance.newSelectImage, 5, 290, 0);
            // Up and down wrap around the four items. Fire or left soft opens the record for the
            // item, and right soft closes the menu.
            if(Assets.isGameDown())
            {
                menuIndex++;
                if(menuIndex > menuItems.length - 1)
                {
                    menuIndex = 0;
                }
            } else
            if(Assets.isGameUp())
            {
                menuIndex--;
                if(menuIndex < 0)
                {
                    menuIndex = menuItems.length - 1;
                }
            } else
            if(Assets.isGameFire() || Assets.isSoftLeft())
            {
                if(menuIndex == 0)
                {
                    Assets.smsForm.selectRecord(2);
                }
                if(menuIndex == 1)
                {
                    Assets.smsForm.selectRecord(4);
                }
                if(menuIndex == 2)
                {
                    Assets.smsForm.selectRecord(5);
                }
                if(menuIndex == 3)
                {
                    Assets.smsForm.selectRecord(6);
                }
            } else
            if(Assets.isSoftRight())
            {
                menuOpen = false;
            }
            // Input is cleared every menu frame, so one press moves one step.
            Assets.clearInput();
        }
        if(!menuOpen && shopOpen)
        {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            Assets.drawTopBar(g);
            if(cheatUnlocked)
            {
                money = 999999;
            }
            // A forced shop slot moves the pointer cursor to that row, 18 pixels per row below y
            // 60.
            if(pendingAction != -1)
            {
                Assets.instance.moveCursor(165, 60 + shopCursor * 18, 0, true);
            }
            if(pendingTarget != -1)
            {
                if(shopState == 0)
                {
                    Assets.instance.moveCursor(165, 60 + shopCursor * 18, 0, true);
                } else
                if(shopState == 1)
                {
                    Assets.instance.moveCursor(100, 260, 1, true);
                }
            }
            if(shopState == 0)
            {
                g.drawImage(Assets.instance.newCancelImage, 210, 290, 0);
            }
            Tiles.drawPanel(g, Assets.instance.topLeftImage, Assets.instance.bottomLeftImage, Assets.instance.topBarImage, Assets.instance.leftBarImage, Assets.instance.bottomBarImage, 19, 30, 202, 280, 2721650, (byte)7);
            g.drawImage(updateWord, 84, 45, 0);
            // Eight divider lines, 18 pixels apart, each drawn as a black and a white pixel row.
            for(int i = 0; i < 8; i++)
            {
                g.setColor(0);
                g.drawLine(39, 72 + i * 18, 200, 72 + i * 18);
                g.setColor(16777214);
                g.drawLine(39, 73 + i * 18, 200, 73 + i * 18);
            }

            Assets.drawBottomBar(g, Assets.contentTop);
            g.drawImage(updateBlackBar, 120, 75 + 18 * shopCursor, 17);
            // The white bar is shifted up and left by blinkFrame, which drawTankSlot raises to 2
            // for the selected row.
            g.drawImage(updateWhiteBar, 120 - Assets.blinkFrame, 75 + 18 * shopCursor - Assets.blinkFrame, 17);
            for(int i = 0; i < Tank.attributes.length; i++)
            {
                drawTankSlot(g, 75 + i * 18, i, shopCursor);
            }

            int currentMoney = money;
            int labelY = 200;
            int labelX = 123;
            g.drawImage(moneySign, 123, 200, 0);
            Assets.drawNumber(g, 140, 200, currentMoney, false);
        }
        // While the shop is open the map and HUD are not drawn.
        if(shopOpen)
        {
            return;
        }
        map.render(g);
        drawExplosions(g);
        drawPopups(g);
        // Kills are counted during drawing, before the failed check below.
        updateKills();
        // A destroyed hero in play starts the failed banner; phase 2 keeps this from repeating.
        if(phase == 1 && PlayerTank.destroyed)
        {
            startStageFailed();
        }
        drawRadar(g);
        if(Assets.screenState != 9 && !shopOpen)
        {
            g.drawImage(sunImage, 0, 300, 0);
            g.drawImage(sunSelect, 6, 307, 0);
            if(rightSoftVisible || inputEnabled)
            {
                g.drawImage(sunImage, 220, 300, 0);
                g.drawImage(sunCancel, 226, 305, 0);
            }
        }
        // The HUD is hidden while a script runs, except in training.
        if(!scriptActive || tutorial)
        {
            if(phase == 1)
            {
                Assets.resetClip(g);
                if(rollIndex == -1)
                {
                    rollIndex = 0;
                }
                g.setClip(0, 0, 132, 32);
                g.drawImage(BF_blood_edge, 0, 0, 20);
                int heroType = 0;
                // Maps the hero frame type to a portrait: types 0 and 3 to image 0, 1 and 4 to
                // image 2, 2 to image 1.
                switch(hero.getFrameType())
                {
                case 0:
                case 3:
                    heroType = 0;
                    break;

                case 1:
                case 4:
                    heroType = 2;
                    break;

                case 2:
                    heroType = 1;
                    break;

                default:
                    break;
                }
                g.setClip(0, 0, 34, 21);
                g.drawImage(heroImages[heroType], 0, 0, 20);
                // The bar is clipped to 92 pixels times the hp per mille of displayedHp, so half
                // health shows 46 pixels.
                g.setClip(40, 7, 92 * hero.toPermille(displayedHp) / 1000, 17);
                // The shown hp drops by hpBarStep per frame and snaps to hp once it would pass
                // below it; a heal snaps at once. A snap at hp of zero or less with no prompt
                // showing reports game over to afterPaint.
                if((displayedHp -= hero.hpBarStep) < hero.hp)
                {
                    displayedHp = hero.hp;
                    if(hero.hp <= 0 && !deathMode)
                    {
                        gameOver = true;
                    }
                }
                int powerLevel = 0;
                int colorIndex;
                // With max hp 100: above 50 uses colour 0, 26 to 50 colour 1, 25 or less colour 2.
                if(hero.hp > hero.getMaxHp() / 2)
                {
                    colorIndex = 0;
                } else
                if(hero.hp > hero.getMaxHp() / 4)
                {
                    colorIndex = 1;
                } else
                {
                    colorIndex = 2;
                }
                g.setColor(powerColors[colorIndex]);
                if(colorIndex == 2)
                {
                    // low health: the bar blinks
                    flashTick++;
                    if(flashTick != 3)
                    {
                        g.drawImage(BF_blood, 40, 7, 20);
                        Assets.resetClip(g);
                        g.fillArc(34, 18, 11, 12, 0, 360);
                    }
                    if(flashTick >= 5)
                    {
                        flashTick = 0;
                    }
                } else
                {
                    g.drawImage(BF_blood, 40, 7, 20);
                    Assets.resetClip(g);
                    g.fillArc(34, 18, 11, 12, 0, 360);
                }
                Assets.resetClip(g);
                // Dash drains energy each frame unless the hero is frozen or the game is paused.
                // At 0 it ends the dash and resets the hero speed from the type table.
                if(hero.dashing)
                {
                    // The energy bar is clipped to 70 pixels times energy / 1000, so 500 shows 35
                    // pixels.
                    g.setClip(2, 1, 70 * powerTick / 1000, 28);
                    if(powerTick > 0)
                    {
                        if(!hero.frozen && !skipFlag)
                        {
                            powerTick -= PlayerTank.dashDrain;
                        }
                        if(powerTick <= 0)
                        {
                            powerTick = 0;
                            hero.speed = Tank.typeTable[0][2];
                            hero.dashing = false;
                            hero.setState((byte)0);
                            hero.refresh();
                        }
                    } else
                    {
                        powerTick = 0;
                        hero.speed = Tank.typeTable[0][2];
                        hero.dashing = false;
                        hero.setState((byte)0);
                        hero.refresh();
                    }
                } else
                if(hero.shielded)
                {
                    g.setClip(2, 1, 70 * powerTick / 1000, 28);
                    if(powerTick > 0)
                    {
                        if(!hero.frozen && !skipFlag)
                        {
                            powerTick -= PlayerTank.shieldDrain;
                        }
                        if(powerTick <= 0)
                        {
                            powerTick = 0;
                            hero.shielded = false;
                        }
                    } else
                    {
                        powerTick = 0;
                        hero.shielded = false;
                    }
                } else
                if(powerTick < 1000)
                {
                    if(!hero.frozen && !skipFlag)
                    {
                        powerTick += PlayerTank.energyRecharge;
                    }
                    g.setClip(2, 1, 70 * powerTick / 1000, 28);
                } else
                {
                    powerTick = 1000;
                }
                g.drawImage(speedImage, 2, 1, 20);
                // Every 201 play frames a non-zero levelInfo column 6 acts: a positive value
                // damages the hero by that much with sound 3, a negative one heals by its size
                // with a popup.
                if(!hero.frozen && !skipFlag && Tiles.levelInfo[stage][6] != 0)
                {
                    hintTick++;
                    if(hintTick > 200)
                    {
                        hintTick = 0;
                        if(Tiles.levelInfo[stage][6] > 0)
                        {
                            hero.damage(Tiles.levelInfo[stage][6]);
                            Assets.playSound(3);
                        } else
                        {
                            instance.addHealPopup(hero, -Tiles.levelInfo[stage][6]);
                        }
                    }
                }
                if(!skipFlag && !hero.frozen && !shopOpen)
                {
                    elapsed++;
                }
                Assets.resetClip(g);
                // Ten frames per second: elapsed 1234 is 123 seconds, shown as 2:03.
                seconds = elapsed / 10 % 60;
                minutes = elapsed / 10 / 60;
                g.drawImage(timeSignImage, 39, 308, 0);
                Assets.drawDigitsPair(g, 65, 308, minutes, seconds);
                g.drawImage(moneySign, 89, 308, 0);
                Assets.drawScore(g, 139, 308, killScore, false);
                // Timed stages count down one frame at a time, stopping at 0. The same limit ends
                // the stage in updateKills when elapsed seconds reach it, so a limit of 90 ends
                // after 900 play frames.
                if(Tiles.levelInfo[stage][7] != 0)
                {
                    if(!skipFlag && !hero.frozen && !shopOpen)
                    {
                        timeLeft--;
                    }
                    if(timeLeft < 0L)
                    {
                        timeLeft = 0L;
                    }
                    timeTens = (int)(timeLeft / 10L);
                    timeOnes = (int)((timeLeft % 10L) * 10L);
                    Assets.drawTimer(g, 56, 32, timeTens, timeOnes);
                }
            }
        }
        hero.drawOverlay(g);
        // When the intro banner finishes, play begins and the hero is unfrozen.
        if(phase == 0 && !fadeOut)
        {
            if(slidePhase < 4)
            {
                drawStageIntro(g);
            } else
            {
                phase = 1;
                hero.frozen = false;
            }
        }
        drawMissionResult(g);
        // The failed banner runs until its fade sets fadeOut; then the game returns to the menu
        // and stageFailed is left set.
        if(phase == 2 && slidePhase < 4)
        {
            drawStageIntro(g);
            if(fadeOut)
            {
                Assets.returnToMenu();
                gameOver = false;
                PlayerTank.destroyed = false;
                stageFailed = true;
                fadeOut = false;
            }
        }
        l2: {
            if(inText)
            {
                // Fire on a page still typing shows the page at once. Otherwise it turns the box
                // page if there is another; if not, it moves to the next dialog page, lowering the
                // old portrait when the speaker changes, or ends the dialog after the last page.
                if(Assets.isGameFire())
                {
                    if(textBox.typing)
                    {
                        if(textBox.page == textBox.pageCount - 1)
                        {
                            textBox.line = textBox.lines.length - 1;
                        } else
                        {
                            textBox.line = textBox.linesPerPage - 1;
                        }
                        textBox.typing = false;
                    } else
                    if(textPage == textPages.length - 1)
                    {
                        if(!textDone)
                        {
                            if(!advanceText())
                            {
                                textDone = true;
                                textState = 3;
                            } else
                            {
                                textState = 2;
                            }
                        } else
                        {
                            textState = 4;
                        }
                    } else
                    if(textTypes[textPage] != textTypes[textPage + 1])
                    {
                        if(!advanceText())
                        {
                            textBack = true;
                            textPage++;
                            textBox.setText(5, boxY + 6, 45, textPages[textPage]);
                            textState = 3;
                        } else
                        {
                            textState = 2;
                        }
                    } else
                    {
                        textState = 2;
                        if(!advanceText())
                        {
                            textPage++;
                            textBox.setText(5, boxY + 6, 45, textPages[textPage]);
                        }
                    }
                } else
                if(Assets.isKeyHash())
                {
                    textState = 4;
                } else
                if(Assets.isSoftLeft())
                {
                    pauseGame();
                    break l2;
                }
                if(textState == 0)
                {
                    // The box rises from y 332 to 249 by 10 pixels per frame; the state ends when
                    // boxSlide reaches 83 and textSlide 91, after 10 frames.
                    Assets.drawGradientRect(g, 0, 83 - boxSlide + 249, 240, 59, 3822194, 4880010);
                    drawDialogBar(g, 83 - boxSlide + 249);
                    drawDialogBar(g, 320);
                    g.drawImage(leftSoftPanel, 12, 318, 36);
                    g.drawImage(leftSoftArrow, 13, 315 + bounceOffsets[textIndex], 36);
                    g.drawImage(skipPanel, 197, 318, 36);
                    g.drawImage(skipArrow, 205 + bounceOffsets[textIndex], 317, 36);
                    g.drawImage(fivePanel, 220, 318, 36);
                    g.drawImage(fiveArrow, 228 + bounceOffsets[textIndex], 317, 36);
                    if(textSlide < 91)
                    {
                        if((textSlide += 10) > 91)
                        {
                            textSlide = 91;
                        }
                    }
                    if(boxSlide < 83)
                    {
                        if((boxSlide += 10) > 83)
                        {
                            boxSlide = 83;
                        }
                    }
                    if(textSlide == 91 && boxSlide == 83)
                    {
                        textState = 1;
                    }
                } else
                if(textState == 1)
                {
                    Assets.drawGradientRect(g, 0, 249, 240, 59, 3822194, 4880010);
                    drawDialogBar(g, 249);
                    drawDialogBar(g, 320);
                    g.drawImage(leftSoftPanel, 12, 318, 36);
                    g.drawImage(leftSoftArrow, 13, 315 + bounceOffsets[textIndex], 36);
                    g.drawImage(skipPanel, 197, 318, 36);
                    g.drawImage(skipArrow, 205 + bounceOffsets[textIndex], 317, 36);
                    g.drawImage(fivePanel, 220, 318, 36);
                    g.drawImage(fiveArrow, 228 + bounceOffsets[textIndex], 317, 36);
                    // Holds the full box for 10 frames before the portrait rises.
                    slideTick++;
                    if(slideTick == 10)
                    {
                        slideTick = 0;
                        textState = 2;
                    }
                } else
                if(textState == 2)
                {
                    textIndex++;
                    if(textIndex == bounceOffsets.length)
                    {
                        textIndex = 0;
                    }
                    // Even speakers are drawn at x 200 and odd ones at x 30, rising with
                    // textHeight.
                    Assets.drawEnemyFrame(g, Tiles.portraits[textTypes[textPage]], textTypes[textPage] % 2 == 0 ? 200 : 30, 320 - textHeight - 60);
                    drawDialogBar(g, 320);
                    g.drawImage(leftSoftPanel, 12, 318, 36);
                    g.drawImage(leftSoftArrow, 13, 315 + bounceOffsets[textIndex], 36);
                    g.drawImage(skipPanel, 197, 318, 36);
                    g.drawImage(skipArrow, 205 + bounceOffsets[textIndex], 317, 36);
                    g.drawImage(fivePanel, 220, 318, 36);
                    g.drawImage(fiveArrow, 228 + bounceOffsets[textIndex], 317, 36);
                    Assets.drawGradientRect(g, 0, 249, 240, 59, 3822194, 4880010);
                    drawDialogBar(g, 249);
                    byte speaker = textTypes[textPage];
                    g.setClip(0, 0, 240, boxY - 12);
                    g.setColor(16777215);
                    Assets.resetClip(g);
                    int nameY = boxY - 22;
                    if(speaker % 2 == 0)
                    {
                        Assets.drawClippedImage(g, namePanel, 158, nameY, 8192);
                        g.setColor(16776960);
                        g.drawString(Tiles.speakerNames[speaker], 209, nameY + 2, 17);
                    } else
                    {
                        g.drawImage(namePanel, 0, nameY, 0);
                        g.setColor(16776960);
                        g.drawString(Tiles.speakerNames[speaker], 31, nameY + 2, 17);
                    }
                    // The portrait rises 10 pixels per frame up to 50, and text is drawn only
                    // after that.
                    if(textHeight < 50)
                    {
                        if((textHeight += 10) > 50)
                        {
                            textHeight = 50;
                        }
                    } else
                    {
                        TextBox box = textBox;
                        int white = 16777215;
                        g.setColor(white);
                        // While typing, only the lines already finished are drawn in full;
                        // afterwards every line up to line is drawn, limited to the lines that
                        // exist.
                        if(box.typing)
                        {
                            for(int i = 0; i < box.line; i++)
                            {
                                g.drawString(box.lines[box.page * box.linesPerPage + i], box.x, box.y + i * Assets.textHeight(), 0);
                            }

                        } else
                        {
                            for(int i = 0; i <= box.line; i++)
                            {
                                if(box.page * box.linesPerPage + i < box.lines.length)
                                {
                                    g.drawString(box.lines[box.page * box.linesPerPage + i], box.x, box.y + i * Assets.textHeight(), 0);
                                }
                            }

                        }
                        if(box.typing)
                        {
                            // typewriter effect on the current line
                            for(int i = 0; i < box.lines[box.page * box.linesPerPage + box.line].length(); i++)
                            {
                                g.drawString(box.lines[box.page * box.linesPerPage + box.line].substring(0, box.charCount), box.x, box.y + box.line * Assets.textHeight(), 0);
                            }

                            // One more character per frame; at the end of a line typing moves to
                            // the next line, unless this is the page's last line or the last line
                            // of the text.
                            box.charCount++;
                            if(box.charCount > box.lines[box.page * box.linesPerPage + box.line].length())
                            {
                                if(box.line + box.page * box.linesPerPage != box.lines.length - 1 && box.line < box.linesPerPage - 1)
                                {
                                    box.charCount = 0;
                                    box.line++;
                                } else
                                {
                                    box.typing = false;
                                }
                            }
                        }
                    }
                } else
                if(textState == 4)
                {
                    // Closing the dialog releases the script, which waited since command 0.
                    if(!scriptWait)
                    {
                        scriptWait = true;
                    }
                    inText = false;
                    hero.frozen = false;
                } else
                {
                    textIndex++;
                    if(textIndex == bounceOffsets.length)
                    {
                        textIndex = 0;
                    }
                    drawDialogBar(g, 320);
                    g.drawImage(leftSoftPanel, 12, 318, 36);
                    g.drawImage(leftSoftArrow, 13, 315 + bounceOffsets[textIndex], 36);
                    g.drawImage(skipPanel, 197, 318, 36);
                    g.drawImage(skipArrow, 205 + bounceOffsets[textIndex], 317, 36);
                    g.drawImage(fivePanel, 220, 318, 36);
                    g.drawImage(fiveArrow, 228 + bounceOffsets[textIndex], 317, 36);
                    Assets.drawGradientRect(g, 0, 249, 240, 59, 3822194, 4880010);
                    drawDialogBar(g, 249);
                    // State 3 lowers the portrait by 10 per frame; at 0 it goes back to state 2
                    // for the next page, or to state 4 when the dialog is done.
                    if(textHeight <= 0)
                    {
                        textHeight = 0;
                        textBack = false;
                        if(textDone)
                        {
                            textState = 4;
                        } else
                        {
                            textState = 2;
                        }
                    }
                    g.setClip(0, 0, 240, boxY - 12);
                    g.setColor(16777215);
                    byte speaker;
                    // The sinking portrait is the previous speaker's after a speaker change, or
                    // the last speaker's at the end.
                    if(textBack)
                    {
                        speaker = textTypes[textPage - 1];
                    } else
                    {
                        speaker = textTypes[textPage];
                    }
                    if(textDone)
                    {
                        speaker = textTypes[textTypes.length - 1];
                    }
                    Assets.drawEnemyFrame(g, Tiles.portraits[speaker], speaker % 2 == 0 ? 200 : 30, 320 - textHeight - 60);
                    Assets.resetClip(g);
                    if(textHeight > 0)
                    {
                        if((textHeight -= 10) < 0)
                        {
                            textHeight = 0;
                            textBack = false;
                            if(textDone)
                            {
                                textState = 4;
                            } else
                            {
                                textState = 2;
                            }
                        }
                    }
                }
            }
        }
        // Runs the fade-back every frame; the results screen also waits on it.
        drawFade(g);
        if(SmsForm.records[2][0] == 1)
        {
            money += 80000;
            SmsForm.records[2][0] = 0;
            SmsForm.saveRecords();
        }
        if(deathMode)
        {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16777215);
            g.drawString("没有生命力了！", 120, 20, 17);
            g.drawString("是否购买复活？", 120, 40, 17);
            // The price grows with each revive bought this stage: 50000, then 100000, then 150000.
            g.drawString((new StringBuffer()).append("复活花费金币：").append((reviveCount + 1) * 50000).toString(), 120, 60, 17);
            g.drawString((new StringBuffer()).append("当前拥有金币：").append(money).toString(), 120, 80, 17);
            g.drawImage(Assets.instance.newCancelImage, 210, 290, 0);
            g.drawImage(Assets.instance.newSelectImage, 5, 290, 0);
            // Declining closes the prompt but keeps revivePrompted set, so the next game over
            // report destroys the hero.
            if(Assets.isSoftRight())
            {
                deathMode = false;
            }
            if(Assets.isSoftLeft() || Assets.isGameFire())
            {
                // Paying restores full hp; without enough money record 2 is offered instead.
                if(money >= (reviveCount + 1) * 50000)
                {
                    deathMode = false;
                    money -= (reviveCount + 1) * 50000;
                    reviveCount++;
                    hero.hp = hero.getMaxHp();
                } else
                {
                    Assets.smsForm.selectRecord(2);
                }
            }
        }
        if(scriptActive)
        {
            if(scriptAuto)
            {
                g.drawImage(skipPanel, 197, 318, 36);
                g.drawImage(skipArrow, 205 + bounceOffsets[textIndex], 317, 36);
            }
            g.drawImage(fivePanel, 220, 318, 36);
            g.drawImage(fiveArrow, 228 + bounceOffsets[textIndex], 317, 36);
            textIndex++;
            if(textIndex == bounceOffsets.length)
            {
                textIndex = 0;
            }
        }
    }

    /**
     * The minimap is a 62×60 box in the top right, at a twelfth of map scale: a hero at (600, 240)
     * shows at (228, 20). The hero dot is blue for 15 frames, then green for one. Enemies are
     * drawn only when alive and not of type class 2 in column 8.
     */
    private void drawRadar(Graphics g)
    {
        if(phase != 1)
        {
            return;
        }
        Assets.resetClip(g);
        g.setColor(244, 255, 244);
        g.drawRect(178, 0, 62, 60);
        if(radarBlink < 15)
        {
            g.setColor(2, 24, 223);
            radarBlink++;
        } else
        {
            g.setColor(32, 233, 37);
            radarBlink = 0;
        }
        g.fillRect(hero.x / 12 + 178, hero.y / 12, 4, 4);
        for(int z = 0; z < enemyCount; z++)
        {
            g.setColor(16589585);
            if(!enemies[z].dead && Tank.typeTable[enemies[z].typeId][8] != 2)
            {
                g.fillRect(enemies[z].x / 12 + 178, enemies[z].y / 12, 4, 4);
            }
        }

    }

    /**
     * Counts each dead enemy once, as a boss when type column 8 is 2 and as a normal kill
     * otherwise. It adds the bounty with a popup and removes the enemy from enemyList. The end
     * checks then run on every play frame and call nextStage.
     */
    private void updateKills()
    {
        if(phase != 1)
        {
            return;
        }
        for(int i = 0; i < enemyList.size(); i++)
        {
            Tank unit;
            if(((Unit)(unit = (Tank)enemyList.elementAt(i))).dead)
            {
                if(Tank.typeTable[unit.typeId][8] != 2)
                {
                    killCount++;
                } else
                {
                    bossKills++;
                }
                killScore += unit.bounty;
                popups.addElement(new Popup(unit.x - 24, unit.y - 40, unit.bounty, (byte)0));
                enemyList.removeElement(unit);
            }
        }

        // Untimed stages end on kills; timed stages end once enough bosses are down or the time
        // limit is reached.
        if(Tiles.levelInfo[stage][7] == 0)
        {
            if(killCount >= enemyCount - requiredKills)
            {
                nextStage();
            }
        } else
        if(bossKills >= requiredKills)
        {
            nextStage();
        }
        if(Tiles.levelInfo[stage][7] > 0 && minutes * 60 + seconds >= Tiles.levelInfo[stage][7])
        {
            nextStage();
        }
    }

    public static void drawTanks(Graphics g)
    {
        // The hero is drawn first, so enemies appear over it.
        hero.draw(g);
        for(int i = 0; i < enemyList.size(); i++)
        {
            Unit enemy = (Unit)enemyList.elementAt(i);
            enemy.draw(g);
        }

    }

    /**
     * Explosions that report done are removed; then the hero's front and rear effects are drawn.
     */
    private static void drawExplosions(Graphics g)
    {
        for(short z = 0; z < PlayerTank.explosions.size(); z++)
        {
            Explosion explosion;
            if(!(explosion = (Explosion)PlayerTank.explosions.elementAt(z)).updateAndDraw(g))
            {
                PlayerTank.explosions.removeElementAt(z);
            }
        }

        hero.frontEffect.draw(g);
        hero.rearEffect.draw(g);
    }

    /**
     * Draws one upgrade row: the slot icon from row slot * 14 of updateImage, the label (left half
     * of its strip when selected, right half otherwise), one pip per level, and the current and
     * next prices. Owned and queued levels use the same pip cell, empty levels another.
     */
    private void drawTankSlot(Graphics g, int y, int slot, int cursor)
    {
        int x = 40;
        int rowY = y;
        if(slot == cursor)
        {
            x = 40 - Assets.blinkFrame;
            rowY -= Assets.blinkFrame;
        }
        g.setClip(x, rowY, 14, 14);
        g.drawImage(updateImage, x, rowY - slot * 14, 0);
        slotLevel = Tank.attributes[slot];
        x += 18;
        rowY++;
        g.setClip(x, rowY, 47, 11);
        if(slot == cursor)
        {
            g.drawImage(dustImages[slot], x, rowY, 0);
        } else
        {
            g.drawImage(dustImages[slot], x - 47, rowY, 0);
        }
        x += 92;
        rowY += 2;
        for(int level = 0; level < PlayerTank.maxLevels[slot]; level++)
        {
            g.setClip(x + level * 13, rowY, 12, 7);
            if(level < slotLevel)
            {
                g.drawImage(updateRec, x + level * 13, rowY - 14, 0);
            } else
            if(level >= slotLevel && level < slotLevel + buyCounts[slot])
            {
                g.drawImage(updateRec, x + level * 13, rowY - 14, 0);
            } else
            {
                g.drawImage(updateRec, x + level * 13, rowY - 7, 0);
            }
        }

        x -= 24;
        rowY++;
        g.setClip(x, rowY, 7, 5);
        if(slot == cursor)
        {
            g.drawImage(dustImage, x, rowY, 0);
        } else
        {
            g.drawImage(dustImage, x, rowY - 5, 0);
        }
        rowY--;
        // For the selected row the next price includes the queued levels, so it shows the price
        // after the basket is bought.
        currentPrice = hero.getUpgradeValue(slot);
        if(slot == cursor)
        {
            shopPriceNext = PlayerTank.upgradeValue(slot, Tank.attributes[slot] + buyCounts[slot]);
        } else
        {
            shopPriceNext = hero.getUpgradeValue(slot);
        }
        Assets.drawDigits(g, x - 1, rowY, currentPrice, false);
        Assets.drawDigits(g, x + 7 + 1, rowY, shopPriceNext, true);
        // The selected row's offset grows one pixel per frame up to 2, which makes the highlight
        // slide in.
        if(slot == cursor && Assets.blinkFrame < 2)
        {
            Assets.blinkFrame++;
        }
        Assets.drawGradientRect(g, 30, 215, 180, 80, 4815243, 3756912);
        if(shopState == 1)
        {
            g.drawImage(askImage, 120, 227, 17);
            g.drawImage(yesNoImage, 120, 242, 17);
            return;
        }
        if(shopState == 2)
        {
            g.drawImage(moneyLackImage, 120, 227, 17);
            return;
        }
        g.setColor(0);
        Assets.drawTextScroll(g, shopDesc, 36, 218, 148, 100);
        Assets.resetClip(g);
        // A slot already at its maximum shows the tip image instead of a price.
        if(Tank.attributes[cursor] == PlayerTank.maxLevels[cursor])
        {
            g.drawImage(tipImage, 113, 280, 0);
            return;
        }
        // Sums the price of each queued level over all slots: a slot at level 2 with 2 queued adds
        // upgradeCosts[slot][2] and upgradeCosts[slot][3]. The total is drawn in the second style
        // when it exceeds money.
        shopCost = 0;
        for(int i = 0; i < buyCounts.length; i++)
        {
            for(int lvl = Tank.attributes[i]; lvl < Tank.attributes[i] + buyCounts[i]; lvl++)
            {
                shopCost += PlayerTank.upgradeCosts[i][lvl];
            }

        }

        if(shopCost != 0)
        {
            g.drawImage(moneyIcon, 36, 280, 0);
            if(shopCost <= money)
            {
                Assets.drawNumber(g, 113, 280, shopCost, false);
                return;
            }
            Assets.drawNumber(g, 113, 280, shopCost, true);
        }
    }

    /**
     * skipFlag stops the play timers and the energy and hp timers before the level menu opens.
     */
    static void pauseGame()
    {
        skipFlag = true;
        Assets.showLevelMenu();
    }

    static boolean isPlaying()
    {
        if(phase == 1)
        {
            return true;
        }
        return false;
    }

    /**
     * The highest digit reported in this call counts, since later checks overwrite found. A match
     * moves one step along cheatSequence and the final match sets cheatUnlocked; any other value
     * resets progress to the start.
     */
    public static void checkCheat()
    {
        int found = -1;
        if(Assets.isKey0())
        {
            found = 0;
        }
        if(Assets.isKey1())
        {
            found = 1;
        }
        if(Assets.isKey2())
        {
            found = 2;
        }
        if(Assets.isKey3())
        {
            found = 3;
        }
        if(Assets.isKey4())
        {
            found = 4;
        }
        if(Assets.isKey5())
        {
            found = 5;
        }
        if(Assets.isKey6())
        {
            found = 6;
        }
        if(Assets.isKey7())
        {
            found = 7;
        }
        if(Assets.isKey8())
        {
            found = 8;
        }
        if(Assets.isKey9())
        {
            found = 9;
        }
        if(found == cheatSequence[cheatIndex])
        {
            if(cheatIndex < cheatSequence.length - 1)
            {
                cheatIndex++;
                return;
            }
            cheatUnlocked = true;
            return;
        }
        cheatIndex = 0;
    }

    /**
     * Returns true while the script waits for a key that was not pressed, which makes updateShop
     * stop handling input for that frame. A matching key, or any key when -2 is set, clears the
     * wait and releases the script.
     */
    private boolean checkInput()
    {
        if(choiceIndex != -1)
        {
            int found = -1;
            if(-2 == choiceIndex && Assets.anyKeyPressed())
            {
                Assets.clearInput();
                choiceIndex = -1;
                scriptWait = true;
                return false;
            }
            if(Assets.isKey0())
            {
                found = 0;
            } else
            if(Assets.isKey1())
            {
                found = 1;
            } else
            if(Assets.isKey2() || Assets.isUpKey())
            {
                found = 2;
            } else
            if(Assets.isKey3())
            {
                found = 3;
            } else
            if(Assets.isKey4() || Assets.isLeftKey())
            {
                found = 4;
            } else
            if(Assets.isKey5())
            {
                found = 5;
            } else
            if(Assets.isKey6() || Assets.isRightKey())
            {
                found = 6;
            } else
            if(Assets.isKey7())
            {
                found = 7;
            } else
            if(Assets.isKey8() || Assets.isDownKey())
            {
                found = 8;
            } else
            if(Assets.isKey9())
            {
                found = 9;
            } else
            if(Assets.isSoftRight() || Assets.isKeyBack())
            {
                found = -3;
            }
            if(found == choiceIndex)
            {
                choiceIndex = -1;
                scriptWait = true;
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the shop with an empty basket, the cursor on slot 0 and the first description; input
     * is cleared so the opening key does not act inside the shop.
     */
    private void resetShop()
    {
        shopOpen = true;
        Assets.contentTop = 308;
        shopState = 0;
        shopCursor = 0;
        for(int i = 0; i < buyCounts.length; i++)
        {
            buyCounts[i] = 0;
        }

        Assets.blinkFrame = 0;
        Assets.clearInput();
        shopDesc = Assets.wrapText(shopDescs[shopCursor], 180);
    }

    /**
     * Handles play-time input and the shop in play only, and not while the camera pans. In the
     * shop it runs script waits, key choices, forced slots, confirmation and browsing. In play it
     * handles pause, waits, key choices, opening the shop and finally the hero's own input.
     */
    public final void updateShop()
    {
        if(focusMode != -1)
        {
            return;
        }
        if(phase != 1)
        {
            return;
        }
        if(shopOpen)
        {
            // A script wait also counts down in the shop and blocks shop input until it ends.
            if(waitTicks > 0)
            {
                waitTicks--;
                if(waitTicks == 0)
                {
                    scriptWait = true;
                }
                return;
            }
            if(!menuOpen && !checkInput())
            {
                // A forced slot pins the cursor and discards keys other than the ones that
                // complete the scripted step.
                if(pendingTarget != -1)
                {
                    shopCursor = pendingTarget;
                    if(!Assets.isGameFire() && !Assets.isSoftLeft() && !Assets.isKeyHash())
                    {
                        Assets.clearInput();
                    }
                }
                if(pendingAction != -1)
                {
                    shopCursor = pendingAction;
                    if(!Assets.isGameRight() && !Assets.isKeyHash())
                    {
                        Assets.clearInput();
                    }
                }
                if(shopState == 1)
                {
                    // Confirming pays the whole basket, raises each attribute by its queued count,
                    // recomputes max hp if armour (slot 0) was bought, and saves. A forced
                    // purchase is released here.
                    if(Assets.isGameFire() || Assets.isSoftLeft())
                    {
                        money -= shopCost;
                        for(int i = 0; i < buyCounts.length; i++)
                        {
                            Tank.attributes[i] += buyCounts[i];
                        }

                        if(buyCounts[0] != 0)
                        {
                            hero.refreshMaxHp();
                        }
                        for(int i = 0; i < buyCounts.length; i++)
                        {
                            buyCounts[i] = 0;
                        }

                        shopState = 0;
                        shopCost = 0;
                        Assets.saveProgress();
                        Assets.saveAttributes();
                        if(pendingTarget != -1)
                        {
                            pendingTarget = -1;
                            scriptWait = true;
                        }
                    } else
                    if(Assets.isSoftRight() || Assets.isKeyBack())
                    {
                        shopState = 0;
                    }
                } else
                if(shopState == 2)
                {
                    // The not-enough-money notice lasts 8 frames.
                    slideTick++;
                    if(slideTick == 8)
                    {
                        slideTick = 0;
                        shopState = 0;
                        return;
                    }
                } else
                {
                    if(Assets.isGameUp())
                    {
                        Assets.blinkFrame = 0;
                        --shopCursor;
                        if(shopCursor < 0)
                        {
                            shopCursor = Tank.attributes.length - 1;
                        }
                        shopDesc = Assets.wrapText(shopDescs[shopCursor], 180);
                    } else
                    if(Assets.isGameDown())
                    {
                        Assets.blinkFrame = 0;
                        ++shopCursor;
                        if(shopCursor >= Tank.attributes.length)
                        {
                            shopCursor = 0;
                        }
                        shopDesc = Assets.wrapText(shopDescs[shopCursor], 180);
                    } else
                    if(Assets.isGameLeft())
                    {
                        if(buyCounts[shopCursor] > 0)
                        {
                            buyCounts[shopCursor]--;
                        }
                    } else
                    if(Assets.isGameRight())
                    {
                        // Right queues one more level up to the slot's maximum. Outside training,
                        // slots 4 and 5 first need records 1 and 3 set; until then the record is
                        // offered instead. Filling a forced slot releases the script.
                        if(buyCounts[shopCursor] < PlayerTank.maxLevels[shopCursor] - Tank.attributes[shopCursor])
                        {
                            if(!tutorial && shopCursor == 4 && SmsForm.records[1][0] == 0)
                            {
                                Assets.smsForm.selectRecord(1);
                                Assets.clearInput();
                                return;
                            }
                            if(!tutorial && shopCursor == 5 && SmsForm.records[3][0] == 0)
                            {
                                Assets.smsForm.selectRecord(3);
                                Assets.clearInput();
                                return;
                            }
                            buyCounts[shopCursor]++;
                            if(buyCounts[shopCursor] >= PlayerTank.maxLevels[shopCursor] - Tank.attributes[shopCursor] && pendingAction != -1)
                            {
                                pendingAction = -1;
                                scriptWait = true;
                            }
                        }
                    } else
                    if(Assets.isGameFire() || Assets.isSoftLeft())
                    {
                        // Fire asks for confirmation when something is queued and affordable, and
                        // shows the notice when the total is more than the money.
                        if(shopCost > money)
                        {
                            shopState = 2;
                        } else
                        if(shopCost > 0 && shopCost <= shopCost)
                        {
                            shopState = 1;
                        }
                    }
                    // Right soft or back leaves the shop and restarts music when sound is on,
                    // unless command 88 disabled input.
                    if(inputEnabled && (Assets.isSoftRight() || Assets.isKeyBack()))
                    {
                        shopOpen = false;
                        if(Assets.soundOn)
                        {
                            Assets.playMusic();
                        }
                    }
                }
            }
            return;
        }
        // Left soft pauses, except while the revive prompt owns the keys.
        if(Assets.isSoftLeft() && !deathMode)
        {
            pauseGame();
        }
        if(waitTicks > 0)
        {
            waitTicks--;
            if(waitTicks == 0)
            {
                scriptWait = true;
            }
            return;
        }
        if(inText)
        {
            return;
        }
        if(checkInput())
        {
            return;
        }
        // Outside training this raises the purchase menu as well as the shop; the menu is drawn
        // first.
        if((Assets.isSoftRight() || Assets.isKeyBack()) && inputEnabled)
        {
            Assets.clearInput();
            if(!tutorial)
            {
                menuOpen = true;
            }
            resetShop();
        }
        hero.handleInput();
    }

    /**
     * Turns to the next page of the text box and restarts typing there; returns false when already
     * on the last page.
     */
    private static boolean advanceText()
    {
        if(textBox.page < textBox.pageCount - 1)
        {
            textBox.charCount = 0;
            textBox.line = 0;
            textBox.page++;
            textBox.typing = true;
            return true;
        }
        return false;
    }

    /**
     * Heals the hero by value and shows a popup that follows unit.
     */
    public final void addHealPopup(Unit unit, int value)
    {
        hero.heal(value);
        popups.addElement(new Popup(unit, value, (byte)1));
    }

    /**
     * Adds the score and shows it 12 pixels right of x and 75 above y; the coin image is then
     * drawn 60 below that point.
     */
    public final void addKillPopup(int x, int y, int score)
    {
        killScore += score;
        popups.addElement(new Popup(x + 12, y - 75, score, (byte)0));
    }

    /**
     * Draws each marker for four frames, 24 pixels above its point, with an anchor picked by kind:
     * 33 BOTTOM|HCENTER, 17 TOP|HCENTER, 10 VCENTER|RIGHT, 6 VCENTER|LEFT. Finished markers are
     * removed after the draw pass.
     */
    public static void drawEffects(Graphics g)
    {
        for(int z = 0; z < effects.size(); z++)
        {
            AnimEffect effect;
            if((effect = (AnimEffect)effects.elementAt(z)).done)
            {
                continue;
            }
            Assets.resetClip(g);
            switch(effect.kind)
            {
            case 0:
                g.drawImage(effect.frames[effect.frame], effect.x - GameMap.viewX, effect.y - GameMap.viewY - 24, 33);
                break;

            case 1:
                g.drawImage(effect.frames[effect.frame], effect.x - GameMap.viewX, effect.y - GameMap.viewY - 24, 17);
                break;

            case 2:
                g.drawImage(effect.frames[effect.frame], effect.x - GameMap.viewX, effect.y - GameMap.viewY - 24, 10);
                break;

            case 3:
                g.drawImage(effect.frames[effect.frame], effect.x - GameMap.viewX, effect.y - GameMap.viewY - 24, 6);
                break;

            default:
                break;
            }
            if(++effect.frame == 4)
            {
                effect.done = true;
            }
        }

        for(int z = 0; z < effects.size(); z++)
        {
            AnimEffect effect;
            if((effect = (AnimEffect)effects.elementAt(z)).done)
            {
                effects.removeElement(effect);
            }
        }
    }

    public final void addEffect(int x, int y, int kind)
    {
        effects.addElement(new AnimEffect(x, y, kind));
    }

    /**
     * A 4-frame marker. Kinds 0 and 1 use the horizontal images and kinds 2 and 3 the vertical
     * ones; the kind also picks the anchor in drawEffects.
     */
    final class AnimEffect
    {
        int kind;
        int x;
        int y;
        int frame;
        Image frames[];
        boolean done;

        AnimEffect(int x, int y, int kind)
        {
            this.x = x;
            this.y = y;
            this.kind = kind;
            if(kind > 1)
            {
                frames = tankSignV;
                return;
            }
            frames = tankSignH;
        }
    }

    /**
     * A rising number: kind 0 stays at a map point with a coin animation and the money sign, kind
     * 1 follows its target with a heal animation. It finishes once it has stepped through its row
     * of popupOffsets.
     */
    final class Popup
    {
        int x;
        int y;
        private int value;
        private int step;
        boolean finished;
        private Unit target;
        private byte kind;
        private byte frameA = 0;
        private byte frameB = 0;

        Popup(int x, int y, int value, byte flag)
        {
            this.x = x;
            this.y = y;
            this.value = value;
            kind = 0;
        }

        Popup(Unit target, int value, byte flag)
        {
            this.target = target;
            this.value = value;
            kind = 1;
        }

        public final void draw(Graphics g)
        {
            if(finished)
            {
                return;
            }
            Assets.resetClip(g);
            if(kind == 0)
            {
                int drawX = x - GameMap.viewX;
                int drawY = y - GameMap.viewY + 60;
                // The animation wraps: the frame that reaches the end draws nothing and goes back
                // to frame 0.
                if(frameA >= Tank.coinAnim.frames[0].length)
                {
                    frameA = 0;
                } else
                {
                    Sprites.drawFrame(g, Tank.coinSprite, Tank.coinAnim, Tank.coinAnim.frames[0][frameA], drawX, drawY, false, false);
                }
                frameA++;
                g.drawImage(moneySign, x - GameMap.viewX, y - GameMap.viewY - popupOffsets[kind][step], 0);
                Assets.drawScore(g, x + 12 - GameMap.viewX, y - popupOffsets[kind][step] - GameMap.viewY, value, true);
            } else
            if(kind == 1)
            {
                int drawX = target.x - GameMap.viewX - 20;
                int drawY = target.y - GameMap.viewY + 25;
                if(frameB >= Tank.healAnim.frames[0].length)
                {
                    frameB = 0;
                } else
                {
                    Sprites.drawFrame(g, Tank.healSprite, Tank.healAnim, Tank.healAnim.frames[0][frameB], drawX, drawY, false, false);
                }
                frameB++;
                g.drawImage(xueSign, target.x - GameMap.viewX, target.y - GameMap.viewY - popupOffsets[kind][step], 0);
                Assets.drawScore(g, target.x + 12 - GameMap.viewX, target.y - popupOffsets[kind][step] - GameMap.viewY, value, true);
            }
            // One offset step per drawn frame, so a kind 0 popup lasts 9 drawn frames and a kind 1
            // popup 7.
            step++;
            if(step == popupOffsets[kind].length)
            {
                finished = true;
            }
        }
    }

    /**
     * Pages wrapped lines into fixed-height pages and types them out one character per frame, with
     * paint drawing them and advanceText turning pages.
     */
    final class TextBox
    {
        int x;

        int y;

        int line;
        int charCount;
        int page;
        int linesPerPage;
        int pageCount;

        boolean typing;
        String[] lines;

        public final void setText(int x, int y, int height, String[] lines)
        {
            this.x = 5;
            this.y = y;
            charCount = 0;
            line = 0;
            page = 0;
            linesPerPage = 45 / Assets.textHeight();
            pageCount = lines.length / linesPerPage + (lines.length % linesPerPage == 0 ? 0 : 1);
            this.lines = lines;
            typing = true;
        }
    }
}
