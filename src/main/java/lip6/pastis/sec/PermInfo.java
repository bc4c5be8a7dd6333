/*
 * Checks Unix-style access with a nine-bit mode split into user, group and other read, write and
 * execute bits, plus the owner's Authinfo. Each is* method grants access in three cases: the other
 * bit is set; the caller's gid equals the owner's and the group bit is set; or the uid matches and
 * the user bit is set. The three tests are ORed, so a caller whose uid matches still falls back to
 * the group and other bits.
 */
package lip6.pastis.sec;

import java.io.Serializable;

public final class PermInfo
    implements Serializable
{
    /**
     * The bits follow octal order, so mode 0644 = 420 gives the user read and write, and gives the
     * group and others read only.
     */
    private static final int OX = 1; /* 0000 0000 0001 */
    private static final int OW = 2; /* 0000 0000 0010 */
    private static final int OR = 4; /* 0000 0000 0100 */
    private static final int GX = 8; /* 0000 0000 1000 */
    private static final int GW = 16; /* 0000 0001 0000 */
    private static final int GR = 32; /* 0000 0010 0000 */
    private static final int UX = 64; /* 0000 0100 0000 */
    private static final int UW = 128; /* 0000 1000 0000 */
    private static final int UR = 256; /* 0001 0000 0000 */

    private int mode;
    private Authinfo ainfo;

    /**
     * The mode starts at zero, so every check fails; the owner is uid 0, gid 0.
     */
    public PermInfo()
    {
	ainfo = new Authinfo();
    }

    public PermInfo(int m,
		    Authinfo a)
    {
	mode = m;
	ainfo = a;
    }

    public void setMode(int m)
    {
	mode = m;
    }

    public int getMode()
    {
	return(mode);
    }

    public void setAuthinfo(Authinfo a)
    {
	ainfo = a;
    }

    public Authinfo getAuthinfo()
    {
	return(ainfo);
    }

    public int getUid()
    {
	return(ainfo.getUid());
    }

    public int getGid()
    {
	return(ainfo.getGid());
    }

    public boolean isWritable(Authinfo auth)
    {
	// With mode 0640 (416) and owner uid 5, gid 2, a caller with uid 7, gid 2 can read through GR
	// but cannot write, since GW and OW are clear.
	return((mode & OW) != 0
	       || (auth.getGid() == ainfo.getGid()
		   && (mode & GW) != 0)
	       || (auth.getUid() == ainfo.getUid()
		   && (mode & UW) != 0));
    }

    public boolean isReadable(Authinfo auth)
    {
	return((mode & OR) != 0
	       || (auth.getGid() == ainfo.getGid()
		   && (mode & GR) != 0)
	       || (auth.getUid() == ainfo.getUid()
		   && (mode & UR) != 0));
    }


    public boolean isExecutable(Authinfo auth)
    {
	return((mode & OX) != 0
	       || (auth.getGid() == ainfo.getGid()
		   && (mode & GX) != 0)
	       || (auth.getUid() == ainfo.getUid()
		   && (mode & UX) != 0));
    }
}
