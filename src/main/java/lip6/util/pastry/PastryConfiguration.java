/*
 * One shared instance of pastry settings, changed by assigning its public fields; tests set
 * randomSeed and restore it afterwards.
 */
package lip6.util.pastry;

public final class PastryConfiguration
{
    private static final PastryConfiguration instance =
	new PastryConfiguration();

    public boolean usingLS3 = false;

    /*
     * seed of the node; -1 for none
     */
    public long randomSeed = -1;

    public static PastryConfiguration getInstance()
    {
	return(instance);
    }
}
