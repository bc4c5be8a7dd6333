/*
 * Holds a numeric user id and group id pair that PermInfo compares against, printed as "[uid: u,
 * gid: g]".
 */
package lip6.pastis.sec;

import java.io.Serializable;

public final class Authinfo
    implements Serializable
{
    private int gid;
    private int uid;

    /**
     * Both ids start at zero.
     */
    public Authinfo()
    {
	gid = uid = 0;
    }

    public Authinfo(int u,
		    int g)
    {
	uid = u;
	gid = g;
    }

    public String toString()
    {
	return("[uid: " + uid + ", gid: " + gid + "]");
    }

    public void setUid(int u)
    {
	uid = u;
    }

    public void setGid(int g)
    {
	gid = g;
    }

    public int getUid()
    {
	return(uid);
    }

    public int getGid()
    {
	return(gid);
    }
}
