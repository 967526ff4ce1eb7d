/*
 * Checks stage 1's map against the 240 by 320 screen: its size, the player tile, the spawn cells,
 * which points can be walked on, and how the view is clamped. The main menu is reached first so
 * the MIDlet is running. GameMap's size and view offset are static, so every test here shares what
 * the setup loaded. The setup also sets GameScreen.stage to 1, the stage whose map is loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 1's map, loaded as a stage loads it. */
public class MapTest
{
    @BeforeClass
    public static void loadStageOne() throws Exception
    {
        GameHost.toMainMenu();
        GameScreen.stage = 1;
        new GameMap().loadLevel();
    }

    @Test
    public void aLevelLoadsWithItsSizePlayerTileAndSpawns()
    {
        assertEquals(20, GameMap.MapWidth);
        assertEquals(20, GameMap.MapHeight);
        GameMap map = new GameMap();
        map.loadLevel();
        // One tile right of the cell marked 14, as {column, row}.
        assertEquals(9, map.getPlayerTile()[0]);
        assertEquals(16, map.getPlayerTile()[1]);
        assertEquals(6, map.spawnTiles.length);
        for (int i = 0; i < map.spawnTiles.length; i++)
        {
            assertTrue(GameMap.getCellAt(map.spawnTiles[i]) > 20);
        }
        assertEquals(3, map.spawnTiles[0][1]);
        assertEquals(2, map.spawnTiles[0][0]);
    }

    @Test
    public void wallsAndWaterAreNotWalkable()
    {
        assertTrue(GameMap.isWalkable(new int[] { 30, 30 }));
        assertFalse(GameMap.isWalkable(new int[] { 5, 30 }));
        // This point lies in column 13, row 4, five pixels inside that tile, on a cell that blocks
        // movement.
        assertFalse(GameMap.isWalkable(new int[] { 13 * 24 + 5, 4 * 24 + 5 }));
        assertFalse(GameMap.isWalkable(new int[] { 30, 5 }));
    }

    @Test
    public void theViewClampsAtTheMapsEdges()
    {
        GameMap.setViewOffset(-50, -50);
        assertEquals(0, GameMap.viewX);
        assertEquals(0, GameMap.viewY);
        GameMap.setViewOffset(1000, 1000);
        // The largest offset is the map's pixel size minus the screen's: 20 * 24 = 480, so viewX
        // stops at 480 - 240 = 240 and viewY at 480 - 320 = 160.
        assertEquals(20 * 24 - 240, GameMap.viewX);
        assertEquals(20 * 24 - 320, GameMap.viewY);
        GameMap.setViewOffset(100, 50);
        assertEquals(100, GameMap.viewX);
        assertEquals(50, GameMap.viewY);
    }
}
