/*
 * i writes to stderr only when level shares a bit with mask; for example, mask 5 shows level 4 but
 * hides level 2. p always writes to stdout.
 */
package lip6.pastis.misc;

public final class Trace
{
    /*
     * bits of the levels that i() prints; 0 keeps it silent
     */
    public static int mask = 0;

    public static void i(int level, String s)
    {
	if((mask & level) != 0)
	    System.err.println(s);
    }

    public static void p(String s)
    {
	System.out.println(s);
    }
}
