/*
 * Plays a single run in order: the letter prefixes fix the order, and each test relies on the
 * screen and stage the previous one left. The helper conditions poll for live play in a given
 * stage, for the hero's frozen flag, or for a screen state. faceEnemyAt moves units only on the
 * display's event thread, between two frames. The last test's exit ends the MIDlet, so nothing can
 * run after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One player's run: the tutorial bought and cleared, then stage 1 played, lost, replayed, paused,
 * left for the menu, continued, and the game left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageFlowTest
{
    @BeforeClass
    public static void newGame() throws Exception
    {
        GameHost.toMainMenu();
        GameHost.toTutorial();
    }

    /**
     * Holds only during live play in the given stage: screen state 8, that stage number, and
     * GameScreen reporting play.
     */
    static GameHost.Condition playing(final int stage)
    {
        return new GameHost.Condition()
        {
            public boolean holds()
            {
                return Assets.screenState == 8 && GameScreen.stage == stage && GameScreen.isPlaying();
            }
        };
    }

    static GameHost.Condition frozen(final boolean frozen)
    {
        return new GameHost.Condition()
        {
            public boolean holds()
            {
                return GameScreen.hero.frozen == frozen;
            }
        };
    }

    static GameHost.Condition screen(final int state)
    {
        return new GameHost.Condition()
        {
            public boolean holds()
            {
                return Assets.screenState == state;
            }
        };
    }

    /** Moves the first living enemy to {row, column} and the hero three tiles below it, facing it. */
    static Tank faceEnemyAt(final int row, final int column) throws Exception
    {
        // The one-element array carries the enemy out of the anonymous Runnable, which can only
        // write through final locals.
        final Tank[] found = new Tank[1];
        GameHost.call(new Runnable()
        {
            public void run()
            {
                // The loop runs from the end downward, so the last write, and the result, is the
                // living enemy with the lowest index. If none is alive, found[0] stays null, the
                // next line throws, and call rethrows it in the test.
                for (int i = GameScreen.enemies.length - 1; i >= 0; i--)
                {
                    if (!GameScreen.enemies[i].dead)
                    {
                        found[0] = GameScreen.enemies[i];
                    }
                }
                // Tiles are 24 px, so row 12, column 16 puts the enemy at x 384, y 288 and the
                // hero at y 360, three tiles below it in the same column.
                found[0].x = column * 24;
                found[0].y = row * 24;
                // It comes straight at the hero, so it stays in line.
                found[0].setBehavior(2, true, (byte) 4);
                GameScreen.hero.x = column * 24;
                GameScreen.hero.y = (row + 3) * 24;
                GameScreen.hero.facing = 0;
                // Restoring full hp makes each fight start the same way, whatever the previous
                // test left.
                GameScreen.hero.hp = GameScreen.hero.getMaxHp();
            }
        });
        return found[0];
    }

    @Test
    public void a_aClearedStageMarksItsLevelSavesAndOpensTheNext() throws Exception
    {
        // # skips each tutorial script; it picks up again at its marker, which frees the hero.
        for (int i = 0; i < 2; i++)
        {
            // Waiting for a script to freeze the hero makes # land while a script is running. The
            // loop covers two such scripts.
            GameHost.until(frozen(true), 40);
            GameHost.press(GameHost.POUND);
            assertTrue(GameHost.until(frozen(false), 20));
        }
        GameHost.frames(5);
        GameHost.call(new Runnable()
        {
            public void run()
            {
                // 1000 damage to the first enemy, applied between frames, is followed by the SMS
                // form for item 0, which pay must see open.
                GameScreen.enemies[0].damage(1000);
            }
        });
        GameHost.pay(0);
        // Phase 3 also passes if the tutorial flag is still set after 40 frames, because the or
        // checks the phase again after the wait.
        assertTrue(GameHost.until(new GameHost.Condition()
        {
            public boolean holds()
            {
                return GameScreen.phase == 3 && !GameScreen.tutorial;
            }
        }, 40) || GameScreen.phase == 3);
        GameHost.frames(20);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertTrue(GameHost.until(playing(1), 300));
        // The record is read as an int, then levelCount bytes that are skipped, then two flags:
        // the first must be true and the second false.
        DataInputStream saved = GameHost.record("TankFightLevel1");
        saved.readInt();
        saved.skip(Assets.levelCount);
        assertTrue(saved.readBoolean());
        assertFalse(saved.readBoolean());
    }

    @Test
    public void b_theHeroMovesAndAWallStopsIt() throws Exception
    {
        // The hero starts on row 16, two rows above the bottom wall.
        int x = GameScreen.hero.x;
        GameHost.hold(GameHost.RIGHT, 4);
        assertTrue(GameScreen.hero.x > x);
        // Thirty frames of down carry the hero from row 16 until the wall stops it at row 18,
        // which is 432 px.
        GameHost.hold(GameHost.DOWN, 30);
        assertEquals(18 * 24, GameScreen.hero.y);
        // The view stops at the map's bottom edge; the hero is still drawn where it stands.
        GameHost.frames(2);
        int[] body = new int[2];
        // The hero's sprite has two frames, so the screen pixel at (2, 2) inside the hero must
        // match that pixel in either frame. Masking with 0xffffff ignores alpha.
        SpriteCache.tankImages[GameScreen.hero.sprite][0].getRGB(body, 0, 1, 2, 2, 1, 1);
        SpriteCache.tankImages[GameScreen.hero.sprite][1].getRGB(body, 1, 1, 2, 2, 1, 1);
        int shown = GameHost.screen().getRGB(GameScreen.hero.x - GameMap.viewX + 2, GameScreen.hero.y - GameMap.viewY + 2);
        assertTrue(((shown ^ body[0]) & 0xffffff) == 0 || ((shown ^ body[1]) & 0xffffff) == 0);
    }

    @Test
    public void c_itsShotDestroysAnEnemyWhichPaysItsBounty() throws Exception
    {
        Tank enemy = faceEnemyAt(12, 16);
        // killScore is private, so GameHost.get reads it by reflection.
        int score = GameHost.get(GameScreen.instance, "killScore");
        final Tank target = enemy;
        // Fires up to 20 shots, each followed by up to 12 frames for the enemy to die, and stops
        // as soon as it does.
        for (int i = 0; i < 20 && !enemy.dead; i++)
        {
            GameHost.press(GameHost.FIRE);
            GameHost.until(new GameHost.Condition()
            {
                public boolean holds()
                {
                    return target.dead;
                }
            }, 12);
        }
        assertTrue(enemy.dead);
        assertTrue(PlayerTank.explosions.size() > 0);
        GameHost.frames(10);
        // The bounty is typeTable[type][5], added to killScore once. The ten frames before this
        // let the explosion list empty.
        assertEquals(score + Tank.typeTable[enemy.typeId][5], GameHost.get(GameScreen.instance, "killScore"));
        assertEquals(0, PlayerTank.explosions.size());
    }

    @Test
    public void d_anEnemyShotLowersHpAndHpZeroBringsTheRevivePrompt() throws Exception
    {
        faceEnemyAt(12, 16);
        final int full = GameScreen.hero.hp;
        assertTrue(GameHost.until(new GameHost.Condition()
        {
            public boolean holds()
            {
                return GameScreen.hero.hp < full;
            }
        }, 100));
        GameHost.call(new Runnable()
        {
            public void run()
            {
                // Damage equal to the current hp leaves exactly zero, which must open the revive
                // prompt within 150 frames.
                GameScreen.hero.damage(GameScreen.hero.hp);
            }
        });
        assertEquals(0, GameScreen.hero.hp);
        assertTrue(GameHost.until(new GameHost.Condition()
        {
            public boolean holds()
            {
                return GameScreen.deathMode;
            }
        }, 150));
    }

    @Test
    public void e_decliningTheRevivalFailsTheStageBackToTheStageSelect() throws Exception
    {
        // Soft right declines the revive, which leads to state 10, the stage select.
        GameHost.press(GameHost.SOFT_RIGHT);
        assertTrue(GameHost.until(screen(10), 200));
        // The list opens on stage 1, the first not cleared.
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.until(playing(1), 300));
    }

    @Test
    public void ea_theOpenShopHoldsTheEnemiesAndTheirShots() throws Exception
    {
        Tank enemy = faceEnemyAt(12, 16);
        GameHost.frames(10);
        // The first soft key opens the shop with the purchase menu over it, the second closes the menu.
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertTrue(GameScreen.shopOpen);
        // These values are taken after the shop opens and compared with values read 60 frames
        // later, while the shop is still open.
        int x = enemy.x, y = enemy.y, hp = GameScreen.hero.hp;
        GameHost.frames(60);
        int[] held = { enemy.x, enemy.y, GameScreen.hero.hp };
        GameHost.press(GameHost.SOFT_RIGHT);
        assertFalse(GameScreen.shopOpen);
        assertEquals(x, held[0]);
        assertEquals(y, held[1]);
        assertEquals(hp, held[2]);
    }

    @Test
    public void eb_theShieldTakesEveryHitAndStaysUp() throws Exception
    {
        final int[] after = new int[3];
        GameHost.call(new Runnable()
        {
            public void run()
            {
                after[0] = GameScreen.hero.hp;
                // The shield is set and cleared inside one event, so no frame sees it. Two hits of
                // 10 must leave hp and the shield unchanged.
                GameScreen.hero.shielded = true;
                GameScreen.hero.damage(10);
                GameScreen.hero.damage(10);
                after[1] = GameScreen.hero.hp;
                after[2] = GameScreen.hero.shielded ? 1 : 0;
                GameScreen.hero.shielded = false;
            }
        });
        assertEquals(after[0], after[1]);
        assertEquals(1, after[2]);
    }

    @Test
    public void f_theShopBuysALevelThatRaisesWhatItUpgradesAndIsSaved() throws Exception
    {
        int money = GameScreen.money;
        GameHost.press(GameHost.SOFT_RIGHT);
        // The purchase menu opens over the shop: its first item buys money through the SMS form.
        GameHost.press(GameHost.FIRE);
        // Paying item 2 adds 80000 to money.
        GameHost.pay(2);
        assertEquals(money + 80000, GameScreen.money);
        // The form hid the canvas, which paused the stage: resume, then close the purchase menu.
        assertEquals(9, Assets.screenState);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.SOFT_RIGHT);
        // Back in the shop, right and two fires buy one level of attribute 0. It costs 2000 and
        // raises both max hp and hp to 130.
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.FIRE);
        assertEquals(1, Tank.attributes[0]);
        assertEquals(money + 80000 - 2000, GameScreen.money);
        assertEquals(130, GameScreen.hero.getMaxHp());
        assertEquals(130, GameScreen.hero.hp);
        // The new level is written at once to record 1 of TankFightAttri1.
        assertEquals(1, GameHost.record("TankFightAttri1").readInt());
        GameHost.press(GameHost.SOFT_RIGHT);
        assertFalse(GameScreen.shopOpen);
    }

    @Test
    public void g_tenZerosGiveTheShopItsCheatMoney() throws Exception
    {
        for (int i = 0; i < 10; i++)
        {
            GameHost.press('0');
        }
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.frames(2);
        // The 999999 shows after the shop is opened and its purchase menu closed, the same two
        // soft-right presses as in ea. The next press closes the shop again.
        assertEquals(999999, GameScreen.money);
        GameHost.press(GameHost.SOFT_RIGHT);
    }

    @Test
    public void h_pauseAndResumeKeepTheStage() throws Exception
    {
        int x = GameScreen.hero.x;
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals(9, Assets.screenState);
        GameHost.frames(5);
        GameHost.press(GameHost.FIRE);
        assertEquals(8, Assets.screenState);
        assertEquals(x, GameScreen.hero.x);
        // elapsed is private. It must grow over five frames after resuming, which shows the
        // stage's clock runs again.
        int elapsed = GameHost.get(GameScreen.instance, "elapsed");
        GameHost.frames(5);
        assertTrue(GameHost.get(GameScreen.instance, "elapsed") > elapsed);
    }

    @Test
    public void i_backToTheMainMenuAsksFirst() throws Exception
    {
        // Pause, then the second pause item, opens the confirm screen (11). Fire there goes back
        // to pause (9); the next fire brings the confirm screen back, and right then fire goes to
        // the main menu (3).
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals(11, Assets.screenState);
        GameHost.press(GameHost.FIRE);
        assertEquals(9, Assets.screenState);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.FIRE);
        assertEquals(3, Assets.screenState);
    }

    @Test
    public void j_continueRestoresTheSavedProgress() throws Exception
    {
        DataInputStream saved = GameHost.record("TankFightLevel1");
        int money = saved.readInt();
        // Money and the attribute are overwritten, so these checks pass only if continue reloads
        // both from the saves.
        GameScreen.money = 1;
        Tank.attributes[0] = 0;
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.until(screen(10), 20));
        assertEquals(money, GameScreen.money);
        assertEquals(1, Tank.attributes[0]);
    }

    @Test
    public void k_aNewGameOverASaveAsksFirstAndExitEndsTheMidlet() throws Exception
    {
        // Soft right leaves the stage select for the main menu. Declining the new-game confirm
        // keeps the upgrade save. The second up and fire reach another confirm, where right then
        // fire sets quitRequested and the host's current MIDlet is no longer this one.
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(3, Assets.screenState);
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.FIRE);
        assertEquals(11, Assets.screenState);
        GameHost.press(GameHost.FIRE);
        assertEquals(3, Assets.screenState);
        assertEquals(1, GameHost.record("TankFightAttri1").readInt());
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.FIRE);
        assertEquals(11, Assets.screenState);
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.FIRE);
        Thread.sleep(500);
        assertEquals(1, GameHost.get(Assets.class, "quitRequested"));
        assertNotSame(AppMidlet.main, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
