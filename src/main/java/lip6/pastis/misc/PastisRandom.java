/*
 * A Random whose seed comes from PastisConfiguration at construction; with -1, the default seeding
 * from Random stays in place.
 */
package lip6.pastis.misc;

import java.util.Random;

public class PastisRandom
    extends Random
{
    /*
     * seeded by the configuration, if any, for repeatable runs
     */
    public PastisRandom()
    {
	long seed = PastisConfiguration.getInstance().randomSeed;
	if(seed != -1)
	    setSeed(seed);
    }
}
