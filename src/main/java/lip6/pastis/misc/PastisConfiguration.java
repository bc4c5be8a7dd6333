/*
 * Holds process-wide pastis settings in one shared instance whose public fields callers read and
 * assign directly.
 */
package lip6.pastis.misc;

public final class PastisConfiguration
{
    private static final PastisConfiguration instance =
	new PastisConfiguration();

    /*
     * seed of PastisRandom; -1 for none
     */
    public long randomSeed = -1;

    public static PastisConfiguration getInstance()
    {
	return(instance);
    }
}
