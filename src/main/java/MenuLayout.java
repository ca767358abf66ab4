/*
 * Screen positions of menu decorations.
 */
public class MenuLayout {

    /** {x, y} of the help page marker for pages 0..6: a centred row of dots. */
    static int[][] positions = new int[7][];

    static {
        for (int i = 0; i < 7; i++) {
            positions[i] = new int[] { 88 + (i - 3) * 8, 205 };
        }
    }
}
