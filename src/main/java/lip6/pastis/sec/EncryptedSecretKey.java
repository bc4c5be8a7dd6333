/*
 * Serializable type holding only a byte array field, with no methods.
 */
package lip6.pastis.sec;

import java.io.Serializable;

public final class EncryptedSecretKey
    implements Serializable 
{
    private byte[] encryptedkey;
}
