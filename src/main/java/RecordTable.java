public final class RecordTable
{

    public RecordTable()
    {
        rows = null;
        texts = null;
        cursor = 0;
        endIndex = -1;
    }

    public final void locateEnd()
    {
        cursor = 0;
        for(byte byte0 = 0; byte0 < rows.length; byte0++)
            if(rows[byte0][0] == -100)
            {
                endIndex = (byte)(byte0 + 1);
                return;
            }

    }

    public short rows[][];
    public String texts[];
    byte cursor;
    byte endIndex;
}
