/*
 * Checks that a mode grants owner, group and other rights by spelling each Authinfo's rights as an
 * ls-style r, w, x triple.
 */
package lip6.pastis.sec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PermInfoTest
{
    private static String rights(PermInfo perm, Authinfo auth)
    {
	return((perm.isReadable(auth) ? "r" : "-") +
	       (perm.isWritable(auth) ? "w" : "-") +
	       (perm.isExecutable(auth) ? "x" : "-"));
    }

    @Test
    public void ownerGroupAndOthers()
    {
	// The owner is matched on the first number regardless of group: user 1 gets rwx, user 2 in
	// group 10 gets r-x, and user 3 in group 20 gets r--.
	PermInfo perm = new PermInfo(0754, new Authinfo(1, 10));
	assertEquals("rwx", rights(perm, new Authinfo(1, 99)));
	assertEquals("r-x", rights(perm, new Authinfo(2, 10)));
	assertEquals("r--", rights(perm, new Authinfo(3, 20)));
    }
}
