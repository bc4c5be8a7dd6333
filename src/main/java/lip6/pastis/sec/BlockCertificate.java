/*
 * Binds a user public key to a block public key with an expiration time, and signs the result on
 * construction with the SecurityController's client private key. The signature covers the
 * serialized certificate while its own field is still null. verify rebuilds that state by hiding
 * the stored signature during the check, so the signed bytes and the checked bytes match.
 */
package lip6.pastis.sec;

import java.io.Serializable;
import java.security.PublicKey;

import lip6.pastis.misc.Trace;
import lip6.util.pastry.LocalNode;

public final class BlockCertificate
    implements Serializable 
{
    /**
     * default certificate expiration: 24 hours
     */
    private static final long DEFAULT_EXPIRATION_DELAY = 24 * 60 * 60 * 1000;

    private PublicKey userKey;
    private PublicKey blockKey;
    /*
     * date of certificate expiration 
     */
    private long expiration;
    private byte[] signature;

    private final static boolean enabled = true;

    private void log(String s)
    {
	Trace.i(32, "Certificate." + s);
    }

    public BlockCertificate(PublicKey userKey,
			    PublicKey blockKey,
			    SecurityController controller)
    {
	// Expiration defaults to 24 hours after the current LocalNode time.
	this(userKey,
	     blockKey,
	     LocalNode.currentTimeMillis() + DEFAULT_EXPIRATION_DELAY,
	     controller);
    }

    public BlockCertificate(PublicKey userKey,
			    PublicKey blockKey,
			    long expiration,
			    SecurityController controller)
    {
	this.userKey = userKey;
	this.blockKey = blockKey;
	this.expiration = expiration;
	// The signature field is still null when this runs, which is the exact state verify recreates.
	signature = controller.sign(this);
    }

    public String toString()
    {
	return("Certificate [user: " +
	       SecurityController.stringValue(userKey) +
	       ", block: " +
	       SecurityController.stringValue(blockKey) + "]");
    }

    public PublicKey getUserKey()
    {
	return(userKey);
    }

    public PublicKey getBlockKey()
    {
	return(blockKey);
    }

    public boolean verify(PublicKey key)
    {
	byte[] tmpSignature = signature;

	// the signature was computed without itself, so hide it while verifying
	signature = null;
	// SecurityController.verify catches signing exceptions and returns false, so the next line
	// restores the field after a failed check too.
	boolean result = SecurityController.verify(this,
						   tmpSignature,
						   key);
	signature = tmpSignature;
	return(result);
    }

    public boolean expired()
    {
	// An expiration of -1 never expires; any other value is compared against LocalNode time.
	if(expiration == -1)
	    return(false);
	else
	    return(expiration < LocalNode.currentTimeMillis());
    }
}
