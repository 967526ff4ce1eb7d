/**
 * The upgrade table from levelUp_0.dat. Row 0: dash drain, shield drain, energy recharge and
 * starting money. Row 1 + n for upgrade track n: its level count, the value at levels 0 to 5, then
 * the cost of each of the five levels.
 */
public final class UnitData
{
    /**
     * Null until loaded. Row 0 holds the shared values, and row 1 + n holds track n.
     */
    static short[][] table;
}
