import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tutorial, played from a new game: its scripts, its shop steps and its end without the purchase. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest
{
    /**
     * The tests share the one game started here, and each carries on from where the one before
     * stopped, so the name-ascending order keeps a to e in sequence.
     */
    @BeforeClass
    public static void newGame() throws Exception
    {
        GameHost.toMainMenu();
        GameHost.toTutorial();
    }

    @Test
    public void a_scriptRunsItsDialogueThenWaitsForItsKeyThenChains() throws Exception
    {
        assertEquals(0, GameScreen.stage);
        assertTrue(GameHost.until(new GameHost.Condition()
        {
            public boolean holds()
            {
                return GameScreen.hero.frozen;
            }
        }, 50));
        GameHost.readDialogue();
        assertTrue(GameScreen.scriptWait);
        GameHost.frames(3);
        // Command 83: the script waits for key 5, and other keys do not release it.
        assertFalse(GameScreen.scriptWait);
        GameHost.press(GameHost.FIRE);
        assertFalse(GameScreen.scriptWait);
        // The second script has not moved while the first one still waits for its key.
        assertEquals(0, Tiles.scripts[1].cursor);
        GameHost.press('5');
        // The first script ends and names trigger 1: the second one starts with its dialogue.
        assertTrue(GameHost.until(new GameHost.Condition()
        {
            public boolean holds()
            {
                // A cursor past 0 means the second script has begun.
                return Tiles.scripts[1].cursor > 0;
            }
        }, 20));
        assertTrue(GameScreen.hero.frozen);
    }

    @Test
    public void b_scriptedShopStepsBuyTheTrackItPointsAt() throws Exception
    {
        GameHost.readDialogue();
        assertTrue(GameHost.until(new GameHost.Condition()
        {
            public boolean holds()
            {
                return GameScreen.shopOpen;
            }
        }, 20));
        // This is the money before the scripted purchase, so the cost can be measured.
        int money = GameScreen.money;
        // Other keys are dropped while the script points at track 1.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.FIRE);
        // Attribute 0 staying 0 shows that the Down and Right presses bought nothing. The Fire
        // presses together cost 18000.
        assertEquals(3, Tank.attributes[1]);
        assertEquals(0, Tank.attributes[0]);
        assertEquals(money - 18000, GameScreen.money);
        assertTrue(GameHost.until(new GameHost.Condition()
        {
            public boolean holds()
            {
                return !GameScreen.shopOpen;
            }
        }, 20));
    }

    @Test
    public void c_withoutThePurchaseTheTutorialEndsAtThePromptAndStageOneStaysLocked() throws Exception
    {
        // Damaging every enemy by 1000 ends the fight without playing it. Phase 3 is the end that
        // follows.
        GameHost.call(new Runnable()
        {
            public void run()
            {
                for (int i = 0; i < GameScreen.enemies.length; i++)
                {
                    GameScreen.enemies[i].damage(1000);
                }
            }
        });
        assertTrue(GameHost.until(new GameHost.Condition()
        {
            public boolean holds()
            {
                return GameScreen.phase == 3;
            }
        }, 60));
        assertTrue(GameHost.showing(Assets.smsForm));
        assertEquals(0, Assets.smsForm.currentIndex);
        // Exit declines the offer, so the tutorial ends without the purchase.
        Assets.smsForm.commandAction(Assets.smsForm.exitCommand, Assets.smsForm);
        assertTrue(GameHost.until(new GameHost.Condition()
        {
            public boolean holds()
            {
                return Assets.screenState == 10;
            }
        }, 60));
        assertSame(AppMidlet.canvas, AppMidlet.display.getCurrent());
        assertEquals(0, SmsForm.records[0][0]);
        // The tutorial's purchases were its own: the player's levels and money are back.
        assertEquals(0, Tank.attributes[1]);
        assertEquals(5000, GameScreen.money);
        // The stage select describes the level under the cursor; stage 1 is shown but locked.
        assertEquals(Assets.wrapText(Tiles.texts[6 + Assets.levelCount], 140)[0], GameHost.textLine());
        GameHost.press(GameHost.DOWN);
        assertEquals(Assets.wrapText(Tiles.texts[6 + Assets.levelCount + 1], 140)[0], GameHost.textLine());
        // Fire on the locked stage leaves the stage select open.
        GameHost.press(GameHost.FIRE);
        GameHost.frames(5);
        assertEquals(10, Assets.screenState);
    }

    @Test
    public void d_theStageSelectScrollsOverEveryLevelBothWays() throws Exception
    {
        // On stage 1's row: Up twice passes the top row to the last level in the fourth row.
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.UP);
        int offset = GameHost.get(AppMidlet.canvas, "stageOffset");
        // Row 3 plus offset levelCount - 4 gives levelCount - 1, the last level. With 8 levels,
        // that is 3 + 4 = 7.
        assertEquals(3, GameHost.get(AppMidlet.canvas, "stageIndex"));
        assertEquals(Assets.levelCount - 4, offset);
        // This holds only with at least four levels.
        assertTrue(offset >= 0);
        // 5 + 2 * levelCount is the last level's text: 6 + levelCount + (levelCount - 1).
        assertEquals(Assets.wrapText(Tiles.texts[5 + 2 * Assets.levelCount], 140)[0], GameHost.textLine());
        GameHost.press(GameHost.DOWN);
        // Down from the last level wraps to level 0.
        assertEquals(0, GameHost.get(AppMidlet.canvas, "stageIndex") + GameHost.get(AppMidlet.canvas, "stageOffset"));
        assertEquals(Assets.wrapText(Tiles.texts[6 + Assets.levelCount], 140)[0], GameHost.textLine());
        assertEquals(10, Assets.screenState);
    }

    @Test
    public void e_aHelpTextScrolledDownLeavesTheStageSelectsTextAtItsTop() throws Exception
    {
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(3, Assets.screenState);
        String help = Tiles.texts[1];
        // A help text longer than its panel, so that it scrolls.
        Tiles.texts[1] = help + help + help + help;
        try
        {
            for (int i = 0; i < 4 && GameHost.get(Assets.class, "menuIndex") != 2; i++)
            {
                GameHost.press(GameHost.DOWN);
            }
            GameHost.press(GameHost.FIRE);
            assertEquals(5, Assets.screenState);
            GameHost.press(GameHost.DOWN);
            GameHost.press(GameHost.DOWN);
            assertTrue(GameHost.get(Assets.class, "scrollOffset") > 0);
            GameHost.press(GameHost.SOFT_RIGHT);
            // Up to "continue", which opens the stage select.
            GameHost.press(GameHost.UP);
            GameHost.press(GameHost.FIRE);
            assertEquals(10, Assets.screenState);
            // The scroll offset is shared with the help screen, so it has to be back at 0 here.
            assertEquals(0, GameHost.get(Assets.class, "scrollOffset"));
        }
        finally
        {
            // The original text is restored so that later tests see it.
            Tiles.texts[1] = help;
        }
    }
}
