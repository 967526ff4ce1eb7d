/*
 * Checks the SMS order rules offline and the purchase form's flow inside the running MIDlet.
 * createOrder throws IllegalArgumentException for malformed ids and prices. For valid input the
 * code group varies from call to call, so the second test loops until it has seen both groups. The
 * form test backs out of one item unpaid, then pays another through GameHost.pay, and reads
 * SmsForm.records to see what was paid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import payment.codes.PaymentCodes;
import payment.codes.PaymentOrder;

/** The SMS purchase: the order rules on /dcn.bin, and the form's flow. */
public class PaymentTest
{
    /**
     * Passes only when createOrder throws IllegalArgumentException. Any other exception fails the
     * test, and so does a normal return, with the arguments in the message.
     */
    private static void refused(String channel, String game, String action, String model, String price)
    {
        try
        {
            PaymentCodes.createOrder(channel, game, action, model, price);
            fail("accepted " + channel + " " + game + " " + action + " " + model + " " + price);
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void createOrderChecksItsIdsAndPrice()
    {
        // Each call breaks one rule of the accepted "161", "001", "03", "100", "6": a two-digit
        // channel, a non-digit game id, a one-digit action, a two-digit model, then the prices 7,
        // 100 and null.
        refused("16", "001", "03", "100", "6");
        refused("161", "0a1", "03", "100", "6");
        refused("161", "001", "3", "100", "6");
        refused("161", "001", "03", "10", "6");
        refused("161", "001", "03", "100", "7");
        refused("161", "001", "03", "100", "100");
        refused("161", "001", "03", "100", null);
    }

    @Test
    public void createOrderPicksACodeGroupAndAddsTheFreeCodeToALongNumber() throws Exception
    {
        boolean[] seen = new boolean[3];
        // Makes up to 2000 orders with a 1 ms pause after each, and stops once both smsType 1 and
        // smsType 2 have come up.
        for (int i = 0; i < 2000 && !(seen[1] && seen[2]); i++)
        {
            PaymentOrder order = PaymentCodes.createOrder("161", "001", "03", "100", "6");
            seen[order.smsType] = true;
            if (order.smsType == 1)
            {
                // A short number: the ids packed in base 62 after the code's prefix.
                assertEquals("10000", order.destination);
                assertEquals("TK15YN5", order.message);
                assertEquals(6, order.price);
                assertNull(order.freeDestination);
            }
            else
            {
                // A long number (X...): the code's prefix alone, half the price, and a free code.
                assertEquals("10001", order.destination);
                assertEquals("TKB", order.message);
                assertEquals(3, order.price);
                assertEquals("10002", order.freeDestination);
                assertEquals("FR16100103100C-6", order.freeCode);
            }
            Thread.sleep(1);
        }
        assertTrue(seen[1] && seen[2]);
    }

    @Test
    public void theFormPaysAnItemThroughItsOwnFlowAndItsBackCommandLeavesItUnpaid() throws Exception
    {
        GameHost.toMainMenu();
        GameHost.call(new Runnable()
        {
            public void run()
            {
                Assets.smsForm.selectRecord(6);
            }
        });
        assertTrue(GameHost.showing(Assets.smsForm));
        GameHost.call(new Runnable()
        {
            public void run()
            {
                Assets.smsForm.commandAction(Assets.smsForm.exitCommand, Assets.smsForm);
            }
        });
        // records[item][0] is the entry that pay waits on. Leaving by the exit command keeps both
        // checked entries of item 6 at zero.
        assertEquals(0, SmsForm.records[6][0]);
        assertEquals(0, SmsForm.records[6][1]);
        assertTrue(GameHost.showing(AppMidlet.canvas));

        GameHost.call(new Runnable()
        {
            public void run()
            {
                Assets.smsForm.selectRecord(5);
            }
        });
        final Command send = new Command("", Command.ITEM, 1);
        GameHost.call(new Runnable()
        {
            public void run()
            {
                Assets.smsForm.commandAction(send, Assets.smsForm);
            }
        });
        // The first send only asks to confirm.
        assertEquals(1, Assets.smsForm.state);
        // The confirmation step leaves record 5 unchanged, so pay starts from state 1 and keeps
        // sending until record 5 is marked paid.
        assertEquals(0, SmsForm.records[5][1]);
        GameHost.pay(5);
        assertEquals(1, SmsForm.records[5][0]);
        assertTrue(GameHost.showing(AppMidlet.canvas));
    }
}
