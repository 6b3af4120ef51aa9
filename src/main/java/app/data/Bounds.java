/*
 * Holds a mutable pair of int values, low and high, without checks.
 */
package app.data;

public class Bounds {
    public int low;
    public int high;
}
