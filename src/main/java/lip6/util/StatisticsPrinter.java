/*
 * A pair of calls for objects that print and reset their statistics.
 */
package lip6.util;

public interface StatisticsPrinter
{
    void printStats();

    void resetStats();
}
