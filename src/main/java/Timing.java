/*
 * Timing constants of the game.
 */
public class Timing {

    /** Frames each tally entry is shown for. */
    static int tallyFrames = 20;
}
