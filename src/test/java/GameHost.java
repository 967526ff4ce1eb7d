import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts the real AppMidlet the way the host does (MicroEmulator headless, records in memory, the
 * MIDlet in this class loader) and drives it as a player would: keys go through the display's
 * event queue, between the frames it paints.
 */
final class GameHost
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int POUND = '#';

    private static int frames;
    private static MutableImage screen;
    private static EventDispatcher events;

    static synchronized void start() throws Exception
    {
        // Start only once per JVM. Every test class shares this one running MIDlet and its static
        // state.
        if (events != null)
        {
            return;
        }
        // The system class loader lets tests see the same static fields the MIDlet uses. In-memory
        // records mean no save outlives the run.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "AppMidlet" });
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        // The display keeps its context in a field with no accessor, so it is reached by
        // reflection.
        Field context = display.getClass().getDeclaredField("context");
        context.setAccessible(true);
        ((EmulatorContext) context.get(display)).getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener()
        {
            public void repaintInvoked(MutableImage image)
            {
                // This runs on the emulator's paint thread. Counting under the class lock pairs
                // with the wait in frames.
                synchronized (GameHost.class)
                {
                    frames++;
                    screen = image;
                    GameHost.class.notifyAll();
                }
            }
        });
        // Key events and calls go through the display's own dispatcher, so they run on the same
        // thread that paints and never overlap a frame.
        Field dispatcher = javax.microedition.lcdui.Display.class.getDeclaredField("eventDispatcher");
        dispatcher.setAccessible(true);
        events = (EventDispatcher) dispatcher.get(AppMidlet.display);
    }

    /** Lets n frames be painted. */
    static synchronized void frames(int n) throws InterruptedException
    {
        int end = frames + n;
        // 200 ms per frame plus one second, for example 2 s for n = 5. If painting stalls, this
        // returns with fewer than n frames.
        long deadline = System.currentTimeMillis() + 200L * n + 1000;
        while (frames < end && System.currentTimeMillis() < deadline)
        {
            // wait releases the class lock so repaintInvoked can count. The 100 ms timeout
            // rechecks the deadline.
            GameHost.class.wait(100);
        }
    }

    interface Condition
    {
        boolean holds();
    }

    /** Lets frames pass until the condition holds; false if it did not within max frames. */
    static boolean until(Condition condition, int max) throws InterruptedException
    {
        for (int i = 0; i < max; i++)
        {
            if (condition.holds())
            {
                return true;
            }
            frames(1);
        }
        // Checked once more after the last frame. A max of 0 checks only this once.
        return condition.holds();
    }

    static void keyDown(final int key)
    {
        events.put(new Runnable()
        {
            public void run()
            {
                AppMidlet.canvas.keyPressed(key);
            }
        });
    }

    static void keyUp(final int key)
    {
        events.put(new Runnable()
        {
            public void run()
            {
                AppMidlet.canvas.keyReleased(key);
            }
        });
    }

    /** A press and release, with a frame after each. */
    static void press(int key) throws InterruptedException
    {
        keyDown(key);
        frames(1);
        keyUp(key);
        frames(1);
    }

    /** Holds a key down for n frames. */
    static void hold(int key, int n) throws InterruptedException
    {
        keyDown(key);
        frames(n);
        keyUp(key);
        frames(1);
    }

    /**
     * Runs r on the display's event thread, between two frames, and waits for it. What r throws
     * is thrown here.
     */
    static void call(final Runnable r) throws InterruptedException
    {
        // Stays null until r has run. TRUE marks a normal return, and a RuntimeException is
        // carried back instead.
        final Object[] done = new Object[1];
        events.put(new Runnable()
        {
            public void run()
            {
                Object result = Boolean.TRUE;
                try
                {
                    r.run();
                }
                catch (RuntimeException e)
                {
                    result = e;
                }
                synchronized (done)
                {
                    done[0] = result;
                    done.notifyAll();
                }
            }
        });
        synchronized (done)
        {
            // Gives up after about 10 s (100 waits of 100 ms) and returns even if r has not run.
            // An Error from r is not relayed.
            for (int i = 0; i < 100 && done[0] == null; i++)
            {
                done.wait(100);
            }
        }
        if (done[0] instanceof RuntimeException)
        {
            throw (RuntimeException) done[0];
        }
    }

    /** A field the game keeps to itself: on target, or static on the class target. */
    static int get(Object target, String name) throws Exception
    {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(target instanceof Class ? null : target);
        // Booleans come back as 1 or 0. Any other non-Number type makes the cast throw.
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }

    /** The first line of the text the current menu screen shows. */
    static String textLine() throws Exception
    {
        Field field = Assets.class.getDeclaredField("textLines");
        field.setAccessible(true);
        return ((String[]) field.get(AppMidlet.canvas))[0];
    }

    /** Whether d becomes the current screen within a few seconds. */
    static boolean showing(javax.microedition.lcdui.Displayable d) throws InterruptedException
    {
        for (int i = 0; i < 100 && AppMidlet.display.getCurrent() != d; i++)
        {
            Thread.sleep(50);
        }
        return AppMidlet.display.getCurrent() == d;
    }

    /** Goes through the SMS form's own flow until item is paid, then leaves the form. */
    static void pay(final int item) throws Exception
    {
        if (!showing(Assets.smsForm))
        {
            throw new AssertionError("the SMS form did not open");
        }
        // Handed to commandAction as the form's send command.
        final javax.microedition.lcdui.Command send = new javax.microedition.lcdui.Command("", javax.microedition.lcdui.Command.ITEM, 1);
        // At most 60 rounds of 100 ms. In state 2 nothing is sent, and the loop only waits. In
        // state 3 the exit command is given, and in any other state send is given.
        for (int i = 0; i < 60 && SmsForm.records[item][0] == 0; i++)
        {
            final int state = Assets.smsForm.state;
            if (state != 2)
            {
                call(new Runnable()
                {
                    public void run()
                    {
                        Assets.smsForm.commandAction(state == 3 ? Assets.smsForm.exitCommand : send, Assets.smsForm);
                    }
                });
            }
            Thread.sleep(100);
        }
        // Waits up to 20 frames for state 4 and leaves the form either way.
        until(new Condition()
        {
            public boolean holds()
            {
                return Assets.smsForm.state == 4;
            }
        }, 20);
        call(new Runnable()
        {
            public void run()
            {
                Assets.smsForm.commandAction(Assets.smsForm.exitCommand, Assets.smsForm);
            }
        });
        showing(AppMidlet.canvas);
        frames(2);
    }

    /** Record 1 of a record store, read as the game reads it. */
    static java.io.DataInputStream record(final String store) throws Exception
    {
        final byte[][] data = new byte[1][];
        call(new Runnable()
        {
            public void run()
            {
                try
                {
                    javax.microedition.rms.RecordStore records = javax.microedition.rms.RecordStore.openRecordStore(store, false);
                    // RMS record ids start at 1. The store is opened without creating it, so a
                    // missing store throws, and call rethrows it here.
                    data[0] = records.getRecord(1);
                    records.closeRecordStore();
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        });
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(data[0]));
    }

    /** The last frame shown, as a picture. */
    static synchronized BufferedImage screen()
    {
        return (BufferedImage) ((J2SEMutableImage) screen).getImage();
    }

    /** From the start of the MIDlet to the main menu, sound off. */
    static void toMainMenu() throws Exception
    {
        start();
        until(new Condition()
        {
            public boolean holds()
            {
                return Assets.screenState == 1;
            }
        }, 200);
        // The right soft key in state 1, then fire in state 14, leaves the sound off.
        press(SOFT_RIGHT);
        until(new Condition()
        {
            public boolean holds()
            {
                return Assets.screenState == 14;
            }
        }, 200);
        frames(2);
        press(FIRE);
        frames(2);
    }

    /** From the main menu: a new game, through the intro, to live play in the tutorial. */
    static void toTutorial() throws Exception
    {
        press(FIRE);
        until(new Condition()
        {
            public boolean holds()
            {
                return Assets.screenState == 2;
            }
        }, 50);
        // # skips the intro.
        press(POUND);
        until(new Condition()
        {
            public boolean holds()
            {
                return Assets.screenState == 8 && GameScreen.isPlaying();
            }
        }, 300);
    }

    /** Presses fire until the script stops waiting on the dialogue box. */
    static void readDialogue() throws Exception
    {
        // At most 60 presses, stopping as soon as the script waits.
        for (int i = 0; i < 60 && !GameScreen.scriptWait; i++)
        {
            press(FIRE);
        }
    }
}
