import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import payment.codes.PaymentCodes;
import payment.codes.PaymentOrder;

/**
 * Order screen with states 0 info, 1 confirm, 2 sending, 3 result, 4 completed. Per-entry progress
 * is kept in a record store so it survives a restart.
 */
public final class SmsForm extends Form
    implements CommandListener
{

    public SmsForm()
    {
        super("\u77ED\u4FE1\u70B9\u64AD");
        new StringItem("", "");
        sendCommand = new Command("\u70B9\u64AD", 8, 1);
        exitCommand = new Command("\u9000\u51FA", 7, 1);
        state = 0;
        paid = false;
        sendSucceeded = false;
        smsCount = 0;
        try
        {
            loadTexts("/dat/smsStr.dat");
            loadSmsTable("/dat/sms.dat");
            initCommands();
            // Must follow initCommands, which creates the array it fills; without a stored record
            // the defaults from sms.dat stay.
            loadRecords();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private void initCommands()
        throws Exception
    {
        setCommandListener(this);
        addCommand(exitCommand);
        // Columns: 0 completed flag, 1 messages sent, 2 compared with smsType on resume, 3 code
        // for createOrder, 4 text index, 5 smsCount at the last send.
        records = new short[rawRecords.length][6];
        for(byte byte0 = 0; byte0 < records.length; byte0++)
        {
            records[byte0][3] = rawRecords[byte0][1];
            records[byte0][4] = rawRecords[byte0][2];
        }

    }

    private static void loadSmsTable(String s)
    {
        DataInputStream datainputstream;
        InputStream inputstream;
        datainputstream = null;
        inputstream = null;
        int i;
        int j;
        try
        {
            Object obj = new Object();
            inputstream = AppMidlet.class.getResourceAsStream(s);
            datainputstream = new DataInputStream(inputstream);
            i = datainputstream.readShort();
            j = datainputstream.readShort();
            rawRecords = new short[i][j];
            for(int k = 0; k < i; k++)
            {
                for(int l = 0; l < j; l++)
                    rawRecords[k][l] = datainputstream.readShort();

            }

            datainputstream.close();
            inputstream.close();
        }
        catch(Exception exception) { }
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Command type 7 is EXIT and 8 is ITEM; EXIT in state 2 does nothing.
        if(command.getCommandType() == 7)
        {
            if(state == 1)
            {
                showInfo();
                state = 0;
            } else
            if(state == 3)
            {
                showInfo();
                addCommand(sendCommand);
                state = 0;
            } else
            if(state == 0 || state == 4)
            {
                AppMidlet.display.setCurrent(AppMidlet.canvas);
                return;
            }
        } else
        if(command.getCommandType() == 8)
            if(state == 0)
            {
                showText("\n\n\n\n\n\u786E\u8BA4\u70B9\u64AD\uFF1F");
                state = 1;
            } else
            if(state == 1)
            {
                // Both commands are removed so nothing can be chosen while the sending thread
                // runs.
                state = 2;
                Assets.smsForm.removeCommand(sendCommand);
                Assets.smsForm.removeCommand(exitCommand);
                showText("\n\n\n\n\n\u77ED\u4FE1\u53D1\u9001\u4E2D...");
                (new Thread() {

                    public final void run()
                    {
                        StringBuffer stringbuffer = new StringBuffer();
                        // The free message is used only as the first one of an entry and once per
                        // selection.
                        if(orderInfo.freeDestination != null && orderInfo.freeCode != null && SmsForm.records[currentIndex][1] == 0 && !paid)
                        {
                            sendSucceeded = false;
                            sendSms(orderInfo.freeDestination, orderInfo.freeCode);
                            paid = true;
                        } else
                        {
                            sendSucceeded = false;
                            sendSms(orderInfo.destination, orderInfo.message);
                        }
                        // Once the sent count reaches smsCount, the entry is marked complete and
                        // its counter cleared before saving.
                        if(SmsForm.records[currentIndex][1] >= smsCount)
                        {
                            SmsForm.records[currentIndex][0] = 1;
                            SmsForm.records[currentIndex][1] = 0;
                            saveRecords();
                            Assets.smsForm.deleteAll();
                            Assets.smsForm.append("\n\n\n\n\n\n\u4ED8\u8D39\u6210\u529F\uFF01");
                            addCommand(exitCommand);
                            state = 4;
                            return;
                        }
                        if(sendSucceeded)
                            showText("\n\n\n\n\n\u77ED\u4FE1\u5DF2\u53D1\u9001");
                        else
                            showText("\n\n\n\n\n\u77ED\u4FE1\u53D1\u9001\u5931\u8D25");
                        addCommand(exitCommand);
                        state = 3;
                    }

                }
).start();
            }
    }

    // Counts one message as sent and stores the progress; destination and code are not used here.
    private void sendSms(String destination, String code)
    {
        // Saved after every message so a restart resumes at the same count.
        records[currentIndex][1]++;
        records[currentIndex][5] = (short)smsCount;
        sendSucceeded = true;
        saveRecords();
    }

    /**
     * All rows go into record id 1 as rows*6 shorts; loading must use the same row count.
     */
    public static boolean saveRecords()
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            RecordStore recordstore = null;
            recordstore = RecordStore.openRecordStore(recordStoreName, true);
            for(int i = 0; i < records.length; i++)
                for(int j = 0; j < records[i].length; j++)
                    dataoutputstream.writeShort(records[i][j]);

            byte abyte0[] = bytearrayoutputstream.toByteArray();
            if(recordstore.getNumRecords() == 0)
                recordstore.addRecord(abyte0, 0, abyte0.length);
            else
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
            return true;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return false;
    }

    private static boolean loadRecords()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(recordStoreName, false);
            // A missing store throws and an empty one returns false; either way the defaults
            // remain.
            if(recordstore.getNumRecords() == 0)
                return false;
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordstore.getRecord(1));
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            for(int i = 0; i < records.length; i++)
            {
                for(int j = 0; j < records[i].length; j++)
                    records[i][j] = datainputstream.readShort();

            }

            recordstore.closeRecordStore();
            return true;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return false;
    }

    private void showInfo()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append((new StringBuffer()).append(texts[records[currentIndex][4]]).append("\n").toString());
        stringbuffer.append((new StringBuffer()).append("\u4FE1\u606F\u8D39").append(orderInfo.smsType).append("\u5143/\u6761").append("\n").toString());
        stringbuffer.append((new StringBuffer()).append("\u5171").append(smsCount).append("\u6761").append("\n").toString());
        stringbuffer.append((new StringBuffer()).append("\u5408\u8BA1").append(orderInfo.price * orderInfo.smsType).append("\u5143").append("\n").toString());
        stringbuffer.append("\u4E0D\u542B\u901A\u4FE1\u8D39\n");
        stringbuffer.append("\u70B9\u51FB\u201C\u70B9\u64AD\u201D\u5F00\u59CB\u4EAB\u53D7\u670D\u52A1\n");
        stringbuffer.append("\u8FD4\u56DE\u5219\u4E0D\u6263\u8D39\n");
        stringbuffer.append("\u5BA2\u670D\u7535\u8BDD\uFF1A000-00000000\n");
        stringbuffer.append((new StringBuffer()).append(orderInfo.description).append("\n\n").toString());
        stringbuffer.append((new StringBuffer()).append("\u4F60\u5DF2\u53D1\u9001\u4E86").append(records[currentIndex][1]).append("\u6761\u77ED\u4FE1").append("\n").toString());
        stringbuffer.append((new StringBuffer()).append("\u8FD8\u9700\u53D1\u9001").append(smsCount - records[currentIndex][1]).append("\u6761\u77ED\u4FE1").append("\n").toString());
        if(orderInfo.freeDestination != null && orderInfo.freeCode != null)
            stringbuffer.append("\u7B2C\u4E00\u6761\u514D\u8D39\u77ED\u4FE1\u662F\u7528\u6765\u63A5\u6536\u514D\u8D39\u6E38\u620F\u4FE1\u606F\n");
        showText(stringbuffer.toString());
    }

    public final void selectRecord(int i)
    {
        try
        {
            currentIndex = i;
            // Completed entries return without showing the form.
            if(records[currentIndex][0] == 1)
                return;
            if(records[currentIndex][1] != 0)
            {
                orderInfo = PaymentCodes.createOrder("161", "001", "03", "100", String.valueOf(records[currentIndex][3]));
                // One more message when a free destination exists. Example: price 2 with a free
                // destination gives 3 messages.
                smsCount = orderInfo.price + (orderInfo.freeDestination != null ? 1 : 0);
                // Draw new orders until one matches the stored values of a started payment
                while(orderInfo.smsType != records[currentIndex][2] && smsCount != records[currentIndex][5])
                {
                    orderInfo = PaymentCodes.createOrder("161", "001", "03", "100", String.valueOf(records[currentIndex][3]));
                    smsCount = orderInfo.price + (orderInfo.freeDestination != null ? 1 : 0);
                }

            } else
            {
                orderInfo = PaymentCodes.createOrder("161", "001", "03", "100", String.valueOf(records[currentIndex][3]));
                smsCount = orderInfo.price + (orderInfo.freeDestination != null ? 1 : 0);
            }
            paid = false;
            state = 0;
            showInfo();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return;
        }
        // Reached only if the order was set up without an exception.
        addCommand(sendCommand);
        AppMidlet.display.setCurrent(Assets.smsForm);
    }

    final void showText(String s)
    {
        deleteAll();
        append(s);
    }

    private static void loadTexts(String s)
    {
        int i = 0;
        InputStream inputstream = null;
        DataInputStream datainputstream = null;
        try
        {
            Object obj = new Object();
            inputstream = AppMidlet.class.getResourceAsStream(s);
            datainputstream = new DataInputStream(inputstream);
            // A short count, then that many UTF strings.
            texts = new String[datainputstream.readShort()];
            for(i = 0; i < texts.length; i++)
                texts[i] = datainputstream.readUTF();

            datainputstream.close();
            inputstream.close();
        }
        catch(Exception exception) { }
    }

    private Command sendCommand;
    Command exitCommand;
    PaymentOrder orderInfo;
    static short records[][];
    private static short rawRecords[][];
    public byte state;
    public boolean paid;
    boolean sendSucceeded;
    /**
     * Saved progress is tied to this name; changing it starts every entry over.
     */
    private static String recordStoreName = "TankFightSMS1";
    public int smsCount;
    public int currentIndex;
    private static String texts[];

}
