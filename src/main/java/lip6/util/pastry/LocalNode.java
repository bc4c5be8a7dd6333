/*
 * Static access to the node's clock and seed; getSeed reads PastryConfiguration on each call, so
 * it returns -1 when none is set.
 */
package lip6.util.pastry;

public final class LocalNode
{
    /*
     * the node's clock
     */
    public static long currentTimeMillis()
    {
	return(System.currentTimeMillis());
    }

    public static long getSeed()
    {
	return(PastryConfiguration.getInstance().randomSeed);
    }
}
