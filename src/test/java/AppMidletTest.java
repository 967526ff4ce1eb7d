/*
 * Starts the MIDlet in the headless host, lets five frames paint, and checks that its canvas is
 * current on a 240 by 320 screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class AppMidletTest
{
    @Test
    public void startsInTheHostWithItsCanvasCurrent() throws Exception
    {
        GameHost.start();
        GameHost.frames(5);
        assertSame(AppMidlet.canvas, AppMidlet.display.getCurrent());
        assertEquals(240, GameHost.screen().getWidth());
        assertEquals(320, GameHost.screen().getHeight());
    }
}
