import java.io.DataInputStream;
import java.io.IOException;

/**
 * One layer of a .map file: a short kind, short rows and short columns, then the layer's data.
 * Kind 0 (floor): per cell, a short tile (1-based, 0 for none) and a short transform. Kind 1
 * (objects): a short count and, per object, shorts kind, typeId, animated (0 or 1), x and y in
 * pixels. Kind 2 (cells): per cell a short value.
 */
public final class MapLayer
{
    int rows;
    int columns;
    short[][] tiles;
    short[][] transforms;
    MapObject[] objects;
    short[][] cells;

    public final void load(DataInputStream in) throws IOException
    {
        short kind = in.readShort();
        rows = in.readShort();
        columns = in.readShort();
        if (kind == 1)
        {
            objects = new MapObject[in.readShort()];
            for (int i = 0; i < objects.length; i++)
            {
                MapObject object = new MapObject();
                object.kind = in.readShort();
                object.typeId = in.readShort();
                object.animated = in.readShort() == 1;
                object.posX = in.readShort();
                object.posY = in.readShort();
                objects[i] = object;
            }
            // An object layer fills only objects; tiles, transforms and cells stay null.
            return;
        }
        // The same array becomes tiles for kind 0 and cells for any other kind, so the loop below
        // fills whichever it is.
        short[][] values = new short[rows][columns];
        if (kind == 0)
        {
            tiles = values;
            transforms = new short[rows][columns];
        }
        else
        {
            cells = values;
        }
        for (int r = 0; r < rows; r++)
        {
            for (int c = 0; c < columns; c++)
            {
                values[r][c] = in.readShort();
                if (kind == 0)
                {
                    // Floor cells interleave tile and transform, so each transform must be read
                    // straight after its tile.
                    transforms[r][c] = in.readShort();
                }
            }
        }
    }
}
