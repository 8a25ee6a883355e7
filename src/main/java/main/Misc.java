/*
 * Converts PDF points to whole millimetres: 72 points is 1 inch, 1/0.03937 ≈ 25.4, rounded to 25.
 */
package main;

public class Misc {
    public static long pointsToMM(Double d) {
        return Math.round( ((d/72)/0.0393700787402 ) );
    }
}
