public final class RecordTable
{

    public RecordTable()
    {
        rows = null;
        texts = null;
        cursor = 0;
        endIndex = -1;
    }

    /**
     * endIndex becomes one past the first row starting with -100; unchanged if none.
     */
    public final void locateEnd()
    {
        cursor = 0;
        for(byte i = 0; i < rows.length; i++)
            if(rows[i][0] == -100)
            {
                endIndex = (byte)(i + 1);
                return;
            }

    }

    public short rows[][];
    public String texts[];
    byte cursor;
    byte endIndex;
}
