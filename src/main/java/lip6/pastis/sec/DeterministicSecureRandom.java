/*
 * A SecureRandom whose nextBytes draws from PastisRandom; SecurityController picks it when a
 * random seed is configured.
 */
package lip6.pastis.sec;

import java.security.SecureRandom;
import java.util.Random;

import lip6.pastis.misc.PastisRandom;

public final class DeterministicSecureRandom
    extends SecureRandom
{
    private Random random;

    public DeterministicSecureRandom()
    {
	super();
	random = new PastisRandom();
    }

    public void nextBytes(byte[] bytes)
    {
	random.nextBytes(bytes);
    }
}
