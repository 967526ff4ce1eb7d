/*
 * Drives the main menu by key presses through help, about and the sound toggle. The tests run in
 * name order, and each one starts where the last left the menu, so the cursor goes down from help
 * to about. Screen state 3 is the main menu, 5 is help and 6 is about, and soft right goes back
 * from either page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's help, about and sound. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest
{
    @BeforeClass
    public static void mainMenu() throws Exception
    {
        GameHost.toMainMenu();
    }

    @Test
    public void a_helpShowsItsTabsAndGoesBack() throws Exception
    {
        assertEquals(3, Assets.screenState);
        // Without a save, down skips "continue".
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals(5, Assets.screenState);
        // Help text is wrapped at 162 px and about text at 180 px, and only the first wrapped line
        // is compared with the line on screen.
        assertEquals(Assets.wrapText(Tiles.texts[1], 162)[0], GameHost.textLine());
        GameHost.press(GameHost.RIGHT);
        assertEquals(Assets.wrapText(Tiles.texts[2], 162)[0], GameHost.textLine());
        GameHost.press(GameHost.LEFT);
        // Two presses left from the second tab wrap past the first tab to the last one, text 5.
        GameHost.press(GameHost.LEFT);
        assertEquals(Assets.wrapText(Tiles.texts[5], 162)[0], GameHost.textLine());
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(3, Assets.screenState);
    }

    @Test
    public void b_aboutShowsItsTextAndGoesBack() throws Exception
    {
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals(6, Assets.screenState);
        assertEquals(Assets.wrapText(Tiles.texts[0], 180)[0], GameHost.textLine());
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(3, Assets.screenState);
    }

    @Test
    public void c_leftAndRightTurnTheSoundOnAndOff() throws Exception
    {
        GameHost.press(GameHost.LEFT);
        assertTrue(Assets.soundOn);
        GameHost.press(GameHost.RIGHT);
        assertFalse(Assets.soundOn);
    }
}
