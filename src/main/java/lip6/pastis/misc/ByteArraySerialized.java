/*
 * Serializes one object with Java serialization at construction and keeps the result; getBytes
 * returns that same array each time.
 */
package lip6.pastis.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class ByteArraySerialized
{
    private byte[] bytes;

    public ByteArraySerialized(Serializable s)
	throws IOException
    {
	ByteArrayOutputStream bs = new ByteArrayOutputStream();
	ObjectOutputStream os = new ObjectOutputStream(bs);
	os.writeObject(s);
	// Closing flushes the object stream's buffered data into bs, so toByteArray sees the whole
	// object.
	os.close();
	bytes = bs.toByteArray();
    }

    public byte[] getBytes()
    {
	return(bytes);
    }
}
