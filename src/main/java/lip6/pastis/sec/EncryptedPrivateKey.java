/*
 * Serializable holder for the DES-encrypted key bytes that encryptKey produces and decryptKey
 * reads back.
 */
package lip6.pastis.sec;

import java.io.Serializable;

public final class EncryptedPrivateKey
    implements Serializable 
{
    private byte[] wrappedkey;

    public EncryptedPrivateKey(byte[] s)
    {
	wrappedkey = s;
    }

    public byte[] getWrappedKey()
    {
	return(wrappedkey);
    }
}
