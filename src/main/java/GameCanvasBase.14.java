/**
 * Runs the per-tick behaviour of a small set of animals, five slots in the scans: each enters,
 * wanders between screen spots, notices the player, chases or flees, is caught and flies off to a
 * scoring point. Per-animal data lives in parallel arrays that share the slot index. animalSizes
 * holds the current rect, animalFlags the movement target, animalStates the kind, state and
 * counters, and animalTimestamps the timers that gate each change. updateAnimal reads the shared
 * player rect and difficulty, can raise a one-shot alarm through static fields, and changes other
 * slots' states when one animal grabs or hits another. The helpers choose exit points, reject
 * overlapping spots, rank hits and sample a curve between two rect centres.
 */
public class GameCanvasBase extends Platform {
    static boolean active;

    private static byte[] bufB = new byte[97];
    private static byte[] resourceData;

    /**
     * Only the value 15 is tested here: it makes overlapsOthers also reject spots that overlap the
     * player rect.
     */
    private static int phase;

    /**
     * Zeroed by the state-7 scoring switch on difficulties 9, 10 and 11 when their conditions
     * hold.
     */
    private static long timeLeftMs;
    /**
     * Stamped with the current time whenever the alarm is raised.
     */
    private static long lastSpawnTime;
    /**
     * Floored at 0 when the alarm is raised, so a negative value never outlasts an alarm.
     */
    private static int shakeOffset;

    /**
     * Selects rule variants throughout: 9, 10, 11 and 13 change movement and timing, 12 and 15
     * switch off sensing, and the scoring switch maps each value to the kind that earns a point.
     */
    static int difficulty;

    /**
     * Goes up by one per qualifying arrival in state 7; difficulty 10 lowers it instead.
     */
    private static int currentScore;

    /**
     * Index 7 counts raised alarms, and difficulties 9 and 11 zero timeLeftMs once it reaches 5;
     * index 8 accumulates column 3 of each scored animal's animalStates row.
     */
    static int[] stats2;

    /**
     * Set to 30 when a kind-3 animal scores on difficulty 13.
     */
    private static int delayTicks2;
    /**
     * Player rect as x, y, width, height; every sense, chase and exit decision below is measured
     * against it.
     */
    private static int[] playerPos;
    /**
     * Destination rect for state 7; the step passed to stepToward grows each tick until it returns
     * true.
     */
    private static int[] ghostRect;
    /**
     * One-shot latch: while it is true, further catches neither bump the counters nor restart the
     * alarm clocks.
     */
    private static boolean alarmRaised;

    private static long alarmStartTime;

    /**
     * When it is 1, a kind-4 animal whose tracePath test fails leaves without the field-of-view
     * check.
     */
    private static int aiMode;

    /**
     * Cleared whenever a kind-3 or kind-4 animal resets or exits.
     */
    private static boolean chasing;

    /**
     * Compared to a slot index in state 6 to give that one slot the alternate 34 to 36 animation.
     */
    private static int ammoCount;
    /**
     * Returned unchanged by findHitEnemy while blocked is set.
     */
    private static int ammoReload;

    /**
     * While it is true, findHitEnemy skips its scan entirely.
     */
    private static boolean blocked;

    /**
     * Per-slot hit rects, tested by findHitEnemy in mode 1.
     */
    private static int[][] hitBoxes;
    /**
     * Per-slot rects tested by overlapsOthers. Column 1 also ranks hits in findHitEnemy, and slot
     * 0 is the fixed target on difficulty 10.
     */
    private static int[][] cellCosts;
    /**
     * Per-slot current rect as x, y, width, height; x and y become -74 to park a slot after it
     * scores.
     */
    private static int[][] animalSizes;
    /**
     * A positive entry gives step 2 when chasing or leaving; zero or below gives 4.
     */
    private static int[] animalSpeeds;
    /**
     * A slot index, or -1 for the player; a kind-3 animal is not alerted when findCollidingAnimal
     * gives a value below -1.
     */
    private static int[] enemyTargets;
    /**
     * Counts catches this slot made while the alarm was down; on difficulty 10 a kind-4 animal
     * re-alerts only while this is 0.
     */
    private static int[] animalCounters;
    /**
     * Recomputed each tick from the target rect: 1 when the target lies further right, -1
     * otherwise, including a tie.
     */
    private static int[] dirX;
    /**
     * Same rule on y; it picks the animation, using the base index when 1 and the base plus one
     * otherwise.
     */
    private static int[] dirY;
    private static Point[] animalSprites;
    /**
     * Per slot: column 0 is the kind, 1 to 5. Column 1 is the state: 0 does nothing, 1 waits to
     * enter, 2 moves to the target, 3 pauses, 4 reacts to the player, 5 heads off screen, 6 plays
     * a body animation, 7 flies to ghostRect and scores, and 8 is set on a carried animal. Column
     * 3 is banked into stats2[8], 4 is the step for stepToward, 6 counts the stops left, and 8 is
     * the state a kind-2 animal returns to.
     */
    private int[][] animalStates;
    /**
     * Per-slot target rect for stepToward. Rows can be replaced by fresh arrays from offscreenRect
     * or the random pick, so a held reference may go stale.
     */
    private int[][] animalFlags;

    /**
     * Column 0 is the entry start (3000 ms wait), 1 the pause start, 2 the alert time, and 3 the
     * time the first state-6 animation finished, which stays 0 while it still runs.
     */
    private static long[][] animalTimestamps;

    /**
     * Sensing runs only while this is -1; while it is not -1, slot 0 never finishes a pause.
     */
    private static int activeIndex;

    /**
     * Restarted on animation 0 whenever the alarm is raised.
     */
    private Point bonusActor;

    // Advances the state machine of one animal by a single tick.
    private void updateAnimal(int idx) {
        // A slot in state 0 skips even the sensing block and the direction update.
        if(this.animalStates[idx][1] == 0) {
            return;
        }
        int margin = 0;
        int anim = 0;
        // chaser is 1 for kinds 3 and 4. It decides whether exits and resets clear chasing, and it
        // moves the entry animation from 19 to 20.
        int chaser = 0;
        if(this.animalStates[idx][0] == 3
                || this.animalStates[idx][0] == 4) {
            chaser = 1;
        }
        int[] senseRect = new int[6];
        if(this.animalStates[idx][1] == 3) {
            margin = 20;
        } else if(this.animalStates[idx][1] == 2
                || this.animalStates[idx][1] == 4) {
            margin = 30;
        }
        // Example: a state-2 animal at (100, 50), 20 by 20, gets margin 30 and senseRect (70, 20,
        // 80, 80); state 3 uses margin 20, and any other state uses the bare rect.
        senseRect[0] = this.animalSizes[idx][0]-margin;
        senseRect[1] = this.animalSizes[idx][1]-margin;
        senseRect[2] = this.animalSizes[idx][2]+(margin<<1);
        senseRect[3] = this.animalSizes[idx][3]+(margin<<1);
        // Sensing needs no active slot, difficulty other than 12 or 15, state 2 or 3, and the
        // animal on screen.
        if(activeIndex == -1
                && difficulty != 12
                && difficulty != 15
                && this.animalStates[idx][1] >= 2
                && this.animalStates[idx][1] < 4) {
            boolean onScreen = platformIsRectOnScreen(this.animalSizes[idx]);
            if(onScreen) {
                boolean playerNear = false;
                if(rectsIntersect(GameCanvasBase.playerPos, senseRect)) {
                    playerNear = true;
                }
                switch(this.animalStates[idx][0]) {
                    case 1:
                    case 2: {
                        // A kind-1 or kind-2 animal that senses the player records the alert time
                        // and its current state, so kind 2 can resume that state once the player
                        // moves away.
                        if(playerNear) {
                            this.animalTimestamps[idx][2] = System.currentTimeMillis();
                            this.animalStates[idx][8] = this.animalStates[idx][1];
                            this.animalStates[idx][1] = 4;
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    case 3: {
                        if(!playerNear) {
                            break;
                        }
                        // On difficulty 11 a kind-3 animal always targets the player.
                        if(difficulty == 11) {
                            this.enemyTargets[idx] = -1;
                            this.animalStates[idx][1] = 4;
                            break;
                        }
                        // Any result of -1 or higher alerts it; a lower result leaves its state as
                        // it was.
                        this.enemyTargets[idx] = findCollidingAnimal(idx, senseRect);
                        if(this.enemyTargets[idx] >= -1) {
                            this.animalStates[idx][1] = 4;
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    case 4: {
                        chaser = 1;
                        int hit = findCollidingAnimal(idx, senseRect);
                        // On difficulty 10 a kind-4 animal re-alerts only when the result is -1,
                        // it has no catches yet and it still has stops left.
                        if(difficulty == 10) {
                            if(hit == -1 && this.animalCounters[idx] == 0 &&
                                    this.animalStates[idx][6] > 0) {
                                this.animalStates[idx][1] = 4;
                            }
                            break;
                        }
                        // A kind-4 animal that overlaps another animal sends that animal into
                        // state 5.
                        if(hit >= 0) {
                            this.animalStates[hit][1] = 5;
                            break;
                        }
                        else if(hit == -1) {
                            // If tracePath fails and aiMode is not 1, the animal leaves only when
                            // it is on screen, the player lies in its view rect and tracePath then
                            // succeeds; otherwise its state stays as it was.
                            if(!this.tracePath(GameCanvasBase.playerPos, this.animalSizes[idx]) &&
                                    GameCanvasBase.aiMode != 1) {
                                // dirX still holds last tick's value, because it is recomputed
                                // only after this block.
                                int facing = this.dirX[idx];
                                int canSee = 1;
                                int watcher = idx;
                                if(platformIsRectOnScreen(this.animalSizes[watcher])) {
                                    // Field of view in front of the animal
                                    int[] viewRect = new int[6];
                                    // The view rect is four widths long and two heights tall,
                                    // starting half a height above the animal. Example: x 100, y
                                    // 40, width 10, height 8 gives (110, 36, 40, 16) facing right
                                    // and (60, 36, 40, 16) facing left.
                                    if(facing > 0) {
                                        viewRect[0] = this.animalSizes[watcher][0]+this.animalSizes[watcher][2];
                                        viewRect[1] = this.animalSizes[watcher][1]-(this.animalSizes[watcher][3]>>1);
                                    }
                                    else {
                                        viewRect[0] = this.animalSizes[watcher][0]-(this.animalSizes[watcher][2]<<2);
                                        viewRect[1] = this.animalSizes[watcher][1]-(this.animalSizes[watcher][3]>>1);
                                    }
                                    viewRect[2] = this.animalSizes[watcher][2]<<2;
                                    viewRect[3] = this.animalSizes[watcher][3]<<1;
                                    if(!rectsIntersect(GameCanvasBase.playerPos, viewRect) ||
                                            !this.tracePath(GameCanvasBase.playerPos, this.animalSizes[watcher])) {
                                        canSee = 0;
                                    }
                                }
                                else {
                                    canSee = 0;
                                }
                                if(canSee == 0) {
                                    break;
                                }
                            }
                            // Reached when tracePath succeeds, when aiMode is 1, or when the view
                            // check passes.
                            this.animalStates[idx][1] = 5;
                            break;
                        }
                        else {
                            break;
                        }
                    }
                }
            }
        }
        // Directions point from the current rect toward animalFlags, so they follow whichever
        // target the state set up on the previous tick.
        if(this.animalFlags[idx][0] > this.animalSizes[idx][0]) {
            this.dirX[idx] = 1;
        }
        else {
            this.dirX[idx] = -1;
        }
        if(this.animalFlags[idx][1] > this.animalSizes[idx][1]) {
            this.dirY[idx] = 1;
        }
        else {
            this.dirY[idx] = -1;
        }
        switch(this.animalStates[idx][1]) {
            case 0:
            {
                return;
            }
            case 1:
            {
                // Entry waits 3000 ms from column 0 of animalTimestamps, showing animation 19 or
                // 20 according to chaser.
                if(System.currentTimeMillis()-this.animalTimestamps[idx][0] < 3000) {
                    if(this.animalSizes[idx][0] < 0) {
                        this.animalSprites[idx].setAnimation(chaser+19, -1);
                    }
                    else {
                        this.animalSprites[idx].setAnimation(chaser+19, -1);
                    }
                }
                else {
                    this.animalSprites[idx].setFrame(0);
                    int startX = 0;
                    // Difficulties 9 and 11 skip wandering and go straight to state 4.
                    if(difficulty == 9 || difficulty == 11) {
                        this.animalStates[idx][1] = 4;
                    }
                    else {
                        this.animalStates[idx][1] = 2;
                    }
                    // An animal left of the screen starts just outside the left edge (x equals
                    // minus its width), and one right of it starts at screenWidth; otherwise x
                    // becomes 0. y is kept.
                    if(this.animalSizes[idx][0] < 0) {
                        startX = -this.animalSizes[idx][2];
                    }
                    else if(this.animalSizes[idx][0] > Platform.screenWidth) {
                        startX = Platform.screenWidth;
                    }
                    this.setAnimalSize(idx, startX, this.animalSizes[idx][1]);
                }
                return;
            }
            case 2:
            {
                // Moving animation bases: kind 1 uses 0, kind 2 uses 6, kind 3 uses 12, kind 4
                // uses 24, and kind 5 keeps 0.
                switch(this.animalStates[idx][0]) {
                    case 1: {
                        anim = 0;
                        break;
                    }
                    case 2: {
                        anim = 6;
                        break;
                    }
                    case 3: {
                        anim = 12;
                        break;
                    }
                    case 4: {
                        anim = 24;
                        break;
                    }
                }
                // A kind-3 or kind-4 animal with stops left switches to leaving whenever its
                // target animal is not in state 6; the rest of this tick's movement still runs.
                if((this.enemyTargets[idx] >= 0)
                        && ((this.animalStates[idx][0] == 4) || (this.animalStates[idx][0] == 3))
                        && (this.animalStates[idx][6] > 0)
                        && this.animalStates[this.enemyTargets[idx]][1] != 6) {
                    this.animalStates[idx][1] = 5;
                }
                // On difficulty 10 the target is re-copied from cellCosts[0] every tick while
                // stops remain.
                if(difficulty == 10 && this.animalStates[idx][6] > 0) {
                    this.animalFlags[idx][0] = this.cellCosts[0][0];
                    this.animalFlags[idx][1] = this.cellCosts[0][1];
                    this.animalFlags[idx][2] = this.cellCosts[0][2];
                    this.animalFlags[idx][3] = this.cellCosts[0][3];
                }
                // When stepToward returns true and stops remain, the pause clock starts; with no
                // stops left the slot is reset instead.
                if(this.stepToward(idx, this.animalFlags[idx], this.animalStates[idx][4], true)) {
                    if(this.animalStates[idx][6] > 0) {
                        this.animalTimestamps[idx][1] = System.currentTimeMillis();
                        this.animalStates[idx][1] = 3;
                    }
                    else {
                        if(chaser == 1) {
                            GameCanvasBase.chasing = false;
                        }
                        this.resetAnimal(idx);
                    }
                }
                else {
                    // A kind-4 animal on its last leg carries its target animal, moving it to its
                    // own x and y and holding it in state 8. This needs enemyTargets[idx] to be a
                    // slot index, as the grab in state 4 sets it to 0.
                    if(this.animalStates[idx][0] == 4 && this.animalStates[idx][6] == 0) {
                        this.animalSizes[this.enemyTargets[idx]][0] = this.animalSizes[idx][0];
                        this.animalSizes[this.enemyTargets[idx]][1] = this.animalSizes[idx][1];
                        this.setAnimalSize(this.enemyTargets[idx], this.animalSizes[this.enemyTargets[idx]][0], this.animalSizes[this.enemyTargets[idx]][1]);
                        this.animalStates[this.enemyTargets[idx]][1] = 8;
                        if(difficulty == 10) {
                            anim = 26;
                        }
                    }
                    // Base animation when dirY is 1, base plus one otherwise; the same pattern
                    // repeats in every state.
                    if(this.dirY[idx] == 1) {
                        this.animalSprites[idx].setAnimation(anim, -1);
                    }
                    else {
                        this.animalSprites[idx].setAnimation(anim+1, -1);
                    }
                }
                // An animal with no stops left that is off screen is reset; kind 4 also returns
                // its carried animal to state 0.
                if((this.animalStates[idx][6] == 0)
                        && (this.platformIsRectOffScreen(this.animalSizes[idx]))) {
                    this.resetAnimal(idx);
                    if(chaser == 1) {
                        GameCanvasBase.chasing = false;
                    }
                    if(this.animalStates[idx][0] == 4) {
                        this.animalStates[this.enemyTargets[idx]][1] = 0;
                        return;
                    }
                }
                break;
            }
            case 3:
            {
                // Pause animations: kind 1 uses 2, kind 2 uses 4, kind 3 uses 14 (or 18, always
                // facing down, on difficulty 13) and kind 4 uses 24.
                switch(this.animalStates[idx][0]) {
                    case 1: {
                        anim = 2;
                        break;
                    }
                    case 2: {
                        anim = 4;
                        break;
                    }
                    case 3: {
                        if(difficulty == 13) {
                            anim = 18;
                            this.dirY[idx] = 1;
                        }
                        else {
                            anim = 14;
                        }
                        break;
                    }
                    case 4: {
                        anim = 24;
                        break;
                    }
                }
                // Restamping every tick keeps the elapsed time near zero. Slot 0 therefore never
                // finishes its pause while activeIndex is set, and no animal finishes on
                // difficulty 13.
                if((GameCanvasBase.activeIndex != -1
                        && idx == 0) || difficulty == 13) {
                    this.animalTimestamps[idx][1] = System.currentTimeMillis();
                }
                // A pause lasts 3000 ms, or 1500 ms on difficulty 10.
                int waitMs = 3000;
                if(difficulty == 10) {
                    waitMs = 1500;
                }
                if(System.currentTimeMillis()-this.animalTimestamps[idx][1] > waitMs) {
                    // Each finished pause uses one stop. Example: column 6 at 2 drops to 1 and a
                    // new random spot is picked; at 1 it drops to 0 and the animal heads for an
                    // exit point.
                    this.animalStates[idx][6]--;
                    // The targeted animal is released, to state 8 for kind 4 and to state 0
                    // otherwise.
                    if(this.enemyTargets[idx] >= 0) {
                        if(this.animalStates[idx][0] == 4) {
                            this.animalStates[this.enemyTargets[idx]][1] = 8;
                        }
                        else {
                            this.animalStates[this.enemyTargets[idx]][1] = 0;
                        }
                    }
                    if(this.animalStates[idx][6] > 0) {
                        // Pick a random free spot on screen as the next target
                        boolean searching = true;
                        int[] targetRect = new int[6];
                        targetRect[2] = 1;
                        targetRect[3] = 1;
                        do {
                            targetRect[0] = Platform.randomBetween(0, Platform.screenWidth-this.animalSizes[idx][2]);
                            targetRect[1] = Platform.randomBetween(0, Platform.screenHeight-this.animalSizes[idx][3]);
                            boolean overlaps = this.overlapsOthers(targetRect);
                            if(!overlaps) {
                                searching = false;
                            }
                        } while(searching);
                        // The row is replaced by the new array, not copied into.
                        this.animalFlags[idx] = targetRect;
                    }
                    else {
                        this.animalFlags[idx] = GameCanvasBase.offscreenRect(this.animalSizes[idx]);
                    }
                    this.animalStates[idx][1] = 2;
                }
                else {
                    // On difficulty 10 the animal keeps tracking cellCosts[0] while pausing, and
                    // it switches to leaving when stepToward returns false or slot 0 is in state
                    // 8.
                    if(difficulty == 10) {
                        this.animalFlags[idx][0] = this.cellCosts[0][0];
                        this.animalFlags[idx][1] = this.cellCosts[0][1];
                        this.animalFlags[idx][2] = this.cellCosts[0][2];
                        this.animalFlags[idx][3] = this.cellCosts[0][3];
                        if(!this.stepToward(idx, this.animalFlags[idx], this.animalStates[idx][4], true)
                                || this.animalStates[0][1] == 8) {
                            this.animalStates[idx][1] = 5;
                        }
                    }
                    if(this.dirY[idx] == 1) {
                        this.animalSprites[idx].setAnimation(anim, -1);
                    }
                    else {
                        this.animalSprites[idx].setAnimation(anim+1, -1);
                    }
                }
                return;
            }
            case 4:
            {
                switch(this.animalStates[idx][0]) {
                    case 1:
                    case 4:
                    {
                        // Only kind 1 on difficulty 9 and kind 4 on difficulty 10 chase the
                        // player; every other kind-1 or kind-4 animal shows its alert animation
                        // and then leaves.
                        if(difficulty != 9 || this.animalStates[idx][0] != 1) {
                            if(difficulty != 10 || this.animalStates[idx][0] != 4) {
                                switch(this.animalStates[idx][0]) {
                                    case 1: {
                                        anim = 2;
                                        break;
                                    }
                                    case 4: {
                                        anim = 24;
                                        break;
                                    }
                                }
                                // Kind 1 leaves once a second has passed since the alert time;
                                // kind 4 leaves at once.
                                if((System.currentTimeMillis()-this.animalTimestamps[idx][2] > 1000)
                                        || this.animalStates[idx][0] == 4) {
                                    this.animalStates[idx][1] = 5;
                                }
                                if(this.dirY[idx] == 1) {
                                    this.animalSprites[idx].setAnimation(anim, -1);
                                }
                                else {
                                    this.animalSprites[idx].setAnimation(anim+1, -1);
                                }
                                return;
                            }
                        }
                        // The chaser uses step 4 straight toward the player's rect, with dirX set
                        // from the x positions alone.
                        this.animalStates[idx][4] = 4;
                        if(this.animalSizes[idx][0]-GameCanvasBase.playerPos[0] > 0) {
                            this.dirX[idx] = -1;
                        }
                        else {
                            this.dirX[idx] = 1;
                        }
                        this.animalFlags[idx][0] = GameCanvasBase.playerPos[0];
                        this.animalFlags[idx][1] = GameCanvasBase.playerPos[1];
                        this.animalFlags[idx][2] = GameCanvasBase.playerPos[2];
                        this.animalFlags[idx][3] = GameCanvasBase.playerPos[3];
                        // When stepToward returns true and the alarm is down, the alarm is raised:
                        // both catch counters rise, shakeOffset is floored at 0, both clocks
                        // restart and bonusActor plays. A catch while the alarm is up skips all of
                        // this.
                        if(this.stepToward(idx, this.animalFlags[idx], this.animalStates[idx][4], true)) {
                            if(!alarmRaised) {
                                ++this.animalCounters[idx];
                                ++GameCanvasBase.stats2[7];
                                if(shakeOffset < 0) {
                                    shakeOffset = 0;
                                }
                                lastSpawnTime = System.currentTimeMillis();
                                this.bonusActor.setAnimation(0, 1);
                                GameCanvasBase.alarmRaised = true;
                                GameCanvasBase.alarmStartTime = System.currentTimeMillis();
                            }
                            // A kind-4 chaser then grabs slot 0 with one stop and a 1-by-1 target
                            // at slot 0's position. State 2 takes it there, and its pause and last
                            // leg then carry slot 0 off screen.
                            if(this.animalStates[idx][0] == 4) {
                                this.animalStates[idx][1] = 2;
                                this.animalStates[idx][6] = 1;
                                this.enemyTargets[idx] = 0;
                                this.animalFlags[idx][0] = this.animalSizes[0][0];
                                this.animalFlags[idx][1] = this.animalSizes[0][1];
                                this.animalFlags[idx][3] = 1;
                                this.animalFlags[idx][2] = 1;
                            }
                            else {
                                this.animalStates[idx][1] = 5;
                            }
                        }
                        // Only kind 4 changes the chase animation; kind 1 keeps 0.
                        switch(this.animalStates[idx][0]) {
                            case 4: {
                                anim = 24;
                                break;
                            }
                        }
                        if(this.dirY[idx] == 1) {
                            this.animalSprites[idx].setAnimation(anim, -1);
                        }
                        else {
                            this.animalSprites[idx].setAnimation(anim+1, -1);
                        }
                        break;
                    }
                    case 2: {
                        // A kind-2 animal stays alert for 2000 ms from the alert time. It shows 10
                        // or 11 while the player is still in senseRect and returns to its saved
                        // state as soon as the player is not; after 2000 ms it leaves.
                        if(System.currentTimeMillis()-this.animalTimestamps[idx][2] <= 2000) {
                            if(rectsIntersect(GameCanvasBase.playerPos, senseRect)) {
                                if(dirY[idx] == 1) {
                                    this.animalSprites[idx].setAnimation(10, -1);
                                }
                                else {
                                    this.animalSprites[idx].setAnimation(11, -1);
                                }
                            }
                            else {
                                this.animalStates[idx][1] = this.animalStates[idx][8];
                            }
                        }
                        else {
                            this.animalStates[idx][1] = 5;
                        }
                        break;
                    }
                    case 3: {
                        // Kind 3 heads for its target animal's rect, or for the player's rect when
                        // the target is negative.
                        if(this.animalSpeeds[idx] > 0) {
                            this.animalStates[idx][4] = 2;
                        }
                        else {
                            this.animalStates[idx][4] = 4;
                        }
                        if(this.enemyTargets[idx] >= 0) {
                            this.animalFlags[idx][0] = this.animalSizes[this.enemyTargets[idx]][0];
                            this.animalFlags[idx][1] = this.animalSizes[this.enemyTargets[idx]][1];
                            this.animalFlags[idx][2] = this.animalSizes[this.enemyTargets[idx]][2];
                            this.animalFlags[idx][3] = this.animalSizes[this.enemyTargets[idx]][3];
                        }
                        else {
                            this.animalFlags[idx][0] = GameCanvasBase.playerPos[0];
                            this.animalFlags[idx][1] = GameCanvasBase.playerPos[1];
                            this.animalFlags[idx][2] = GameCanvasBase.playerPos[2];
                            this.animalFlags[idx][3] = GameCanvasBase.playerPos[3];
                        }
                        if(this.stepToward(idx, this.animalFlags[idx], this.animalStates[idx][4], true)) {
                            // When stepToward returns true, animation 16 or 17 starts once with
                            // argument 1. Later ticks leave it running until isFinished; then the
                            // target animal goes to state 6, or for the player the alarm is raised
                            // if it is down, and the animal leaves.
                            if(this.animalSprites[idx].animation != 17
                                            && this.animalSprites[idx].animation != 16) {
                                if(this.dirY[idx] == 1) {
                                    this.animalSprites[idx].setAnimation(16, 1);
                                }
                                else {
                                    this.animalSprites[idx].setAnimation(17, 1);
                                }
                            }
                            if((this.animalSprites[idx].animation == 17
                                            || this.animalSprites[idx].animation == 16)
                                    && this.animalSprites[idx].isFinished()) {
                                if(this.enemyTargets[idx] >= 0) {
                                    this.animalStates[this.enemyTargets[idx]][1] = 6;
                                }
                                else if(!GameCanvasBase.alarmRaised) {
                                    ++this.animalCounters[idx];
                                    ++GameCanvasBase.stats2[7];
                                    if(shakeOffset < 0) {
                                        shakeOffset = 0;
                                    }
                                    lastSpawnTime = System.currentTimeMillis();
                                    this.bonusActor.setAnimation(0, 1);
                                    GameCanvasBase.alarmRaised = true;
                                    GameCanvasBase.alarmStartTime = System.currentTimeMillis();
                                }
                                this.animalStates[idx][1] = 5;
                                break;
                            }
                            break;
                        }
                        else if(this.dirY[idx] == 1) {
                            this.animalSprites[idx].setAnimation(12, -1);
                            break;
                        }
                        else {
                            this.animalSprites[idx].setAnimation(12+1, -1);
                            break;
                        }
                    }
                }
                break;
            }
            case 5:
            {
                // Leaving animations: kind 1 uses 0, kind 2 uses 8, kind 3 uses 12 and kind 4 uses
                // 24.
                switch(this.animalStates[idx][0]) {
                    case 1: {
                        anim = 0;
                        break;
                    }
                    case 2: {
                        anim = 8;
                        break;
                    }
                    case 3: {
                        anim = 12;
                        break;
                    }
                    case 4: {
                        anim = 24;
                        break;
                    }
                }
                if(this.animalSpeeds[idx] > 0) {
                    this.animalStates[idx][4] = 2;
                }
                else {
                    this.animalStates[idx][4] = 4;
                }
                // The exit point is recomputed every tick from the current player position, so it
                // can switch corners as the player moves.
                this.animalFlags[idx] = GameCanvasBase.offscreenRect(this.animalSizes[idx]);
                // Reaching the exit resets the slot and clears chasing for kinds 3 and 4.
                if(this.stepToward(idx, this.animalFlags[idx], this.animalStates[idx][4], true)) {
                    this.resetAnimal(idx);
                    if(chaser == 1) {
                        GameCanvasBase.chasing = false;
                    }
                }
                if(this.dirY[idx] == 1) {
                    this.animalSprites[idx].setAnimation(anim, -1);
                }
                else {
                    this.animalSprites[idx].setAnimation(anim+1, -1);
                }
                return;
            }
            case 6:
            {
                // Size and animation by kind: 21, 22 or 23 while column 3 of animalTimestamps is
                // 0, then 34 to 36 for the slot equal to ammoCount and 31 to 33 for the rest. Kind
                // 5 uses 28 at 11 by 13, or 29 at 21 by 25 on difficulty 10, which kind 1 also
                // uses there.
                int width = 0;
                int height = 0;
                switch(this.animalStates[idx][0]) {
                    case 1: {
                        width = 15;
                        height = 10;
                        if(difficulty == 10) {
                            width = 21;
                            height = 25;
                            anim = 29;
                        }
                        else if(this.animalTimestamps[idx][3] == 0) {
                            anim = 21;
                        }
                        else if(GameCanvasBase.ammoCount == idx) {
                            anim = 36;
                        }
                        else {
                            anim = 33;
                        }
                        break;
                    }
                    case 2: {
                        width = 17;
                        height = 15;
                        if(this.animalTimestamps[idx][3] == 0) {
                            anim = 22;
                        }
                        else if(GameCanvasBase.ammoCount == idx) {
                            anim = 35;
                        }
                        else {
                            anim = 32;
                        }
                        break;
                    }
                    case 3: {
                        width = 28;
                        height = 28;
                        if(this.animalTimestamps[idx][3] == 0) {
                            anim = 23;
                        }
                        else if(GameCanvasBase.ammoCount == idx) {
                            anim = 34;
                        }
                        else {
                            anim = 31;
                        }
                        break;
                    }
                    case 5: {
                        if(difficulty == 10) {
                            width = 21;
                            height = 25;
                            anim = 29;
                        }
                        else {
                            anim = 28;
                            width = 11;
                            height = 13;
                        }
                        break;
                    }
                }
                // Until the first animation finishes it is restarted with argument 1, and the
                // finish time is stored on the tick isFinished reports true. The rect takes the
                // new size and, if platformIsRectOnScreen rejects it, is moved back toward the
                // screen.
                if(this.animalTimestamps[idx][3] == 0) {
                    if(this.animalSprites[idx].isFinished()) {
                        this.animalTimestamps[idx][3] = System.currentTimeMillis();
                    }
                    else {
                        this.animalSprites[idx].setAnimation(anim, 1);
                    }
                    this.animalSizes[idx][2] = width;
                    this.animalSizes[idx][3] = height;
                    if(!this.platformIsRectOnScreen(this.animalSizes[idx])) {
                        if(this.animalSizes[idx][0] < 0) {
                            this.animalSizes[idx][0] = 0+this.animalSizes[idx][2];
                        }
                        else if(this.animalSizes[idx][0]+this.animalSizes[idx][2] > Platform.screenWidth) {
                            this.animalSizes[idx][0] = Platform.screenWidth-this.animalSizes[idx][2];
                        }
                        if(this.animalSizes[idx][1] < 0) {
                            this.animalSizes[idx][1] = 0;
                        }
                        else if(this.animalSizes[idx][1]+this.animalSizes[idx][3] > Platform.screenHeight) {
                            this.animalSizes[idx][1] = Platform.screenHeight-this.animalSizes[idx][3];
                        }
                    }
                }
                else if(difficulty == 10 && anim == 29) {
                    this.animalSprites[idx].setAnimation(anim, 0);
                }
                else {
                    this.animalSprites[idx].setAnimation(anim, 1);
                }
                break;
            }
            case 7:
            {
                // The post-increment passes the current step and raises it for the next tick, so
                // the flight speeds up: a column 4 of 2 gives steps 2, 3, 4 and so on.
                if(this.stepToward(idx, this.ghostRect, this.animalStates[idx][4]++, false)) {
                    // On arrival, column 3 is banked into stats2[8] and the rect is parked at
                    // (-74, -74) before scoring.
                    GameCanvasBase.stats2[8] += this.animalStates[idx][3];
                    this.animalSizes[idx][0] = -74;
                    this.animalSizes[idx][1] = -74;
                    int scored = idx;
                    // Each difficulty rewards one kind: 0 to 2 and 14 score kind 1, 3 and 6 score
                    // kind 2, and 4, 5, 7, 8, 13 and 15 score kind 3; any other difficulty gains
                    // no point.
                    switch(difficulty) {
                        case 0:
                        case 1:
                        case 2: {
                            if(this.animalStates[scored][0] == 1) {
                                ++GameCanvasBase.currentScore;
                            }
                            break;
                        }
                        case 8:
                        case 7: {
                            if(this.animalStates[scored][0] == 3) {
                                ++GameCanvasBase.currentScore;
                            }
                            break;
                        }
                        case 6: {
                            if(this.animalStates[scored][0] == 2) {
                                ++GameCanvasBase.currentScore;
                            }
                            break;
                        }
                        case 3: {
                            if(this.animalStates[scored][0] == 2) {
                                ++GameCanvasBase.currentScore;
                            }
                            break;
                        }
                        case 5:
                        case 4: {
                            if(this.animalStates[scored][0] == 3) {
                                ++GameCanvasBase.currentScore;
                            }
                            break;
                        }
                        case 13: {
                            if(this.animalStates[scored][0] == 3) {
                                ++GameCanvasBase.currentScore;
                                GameCanvasBase.delayTicks2 = 30;
                            }
                            break;
                        }
                        // Difficulty 10 instead takes a point away and zeroes timeLeftMs when slot
                        // 0 is in state 0 or this rect counts as off screen.
                        case 10: {
                            if(this.animalStates[0][1] == 0
                                    || this.platformIsRectOffScreen(this.animalSizes[scored])) {
                                --GameCanvasBase.currentScore;
                                GameCanvasBase.timeLeftMs = 0;
                            }
                            break;
                        }
                        case 14: {
                            if(this.animalStates[scored][0] == 1) {
                                ++GameCanvasBase.currentScore;
                            }
                            break;
                        }
                        // Difficulties 9 and 11 zero timeLeftMs once five alarms have been
                        // counted.
                        case 9: {
                            if(GameCanvasBase.stats2[7] >= 5) {
                                GameCanvasBase.timeLeftMs = 0;
                            }
                            break;
                        }
                        case 11: {
                            if(GameCanvasBase.stats2[7] >= 5) {
                                GameCanvasBase.timeLeftMs = 0;
                            }
                            break;
                        }
                        case 15: {
                            if(this.animalStates[scored][0] == 3) {
                                ++GameCanvasBase.currentScore;
                            }
                            break;
                        }
                    }
                    // The slot returns to state 0 whatever the scoring outcome.
                    this.animalStates[idx][1] = 0;
                }
            }
        }
    }

    // Target point off screen, on the side of the rect away from the player.
    private static int[] offscreenRect(int[] rect) {
        // Returns a new 1-by-1 rect 74 units past a screen corner. Example: a rect at (10, 20)
        // with the player at (50, 60) gives (-74, -74). When either coordinate equals the
        // player's, no branch matches and the point stays at (0, 0).
        int[] result = new int[6];
        result[2] = 1;
        result[3] = 1;
        if((rect[0] < GameCanvasBase.playerPos[0]) && (rect[1] < GameCanvasBase.playerPos[1])) {
            result[0] = -74;
            result[1] = -74;
        }
        else if((rect[0] > GameCanvasBase.playerPos[0]) && (rect[1] > GameCanvasBase.playerPos[1])) {
            result[0] = (Platform.screenWidth+74);
            result[1] = (Platform.screenHeight+74);
        }
        else if((rect[0] > GameCanvasBase.playerPos[0]) && (rect[1] < GameCanvasBase.playerPos[1])) {
            result[0] = (Platform.screenWidth+74);
            result[1] = -74;
        }
        else if((rect[0] < GameCanvasBase.playerPos[0]) && (rect[1] > GameCanvasBase.playerPos[1])) {
            result[0] = -74;
            result[1] = (Platform.screenHeight+74);
        }
        return result;
    }

    /**
     * True when rect overlaps the cellCosts rect of a slot in states 2 to 5; on difficulty 10 a
     * kind-5 slot 0 in state 6 also blocks, and so does the player in phase 15. It rejects random
     * pause spots.
     */
    private boolean overlapsOthers(int[] rect) {
        if((GameCanvasBase.difficulty == 10) && (this.animalStates[0][1] == 6)
                && (this.animalStates[0][0] == 5)) {
            if(rectsIntersect(this.cellCosts[0], rect)) {
                return true;
            }
        }
        // Five slots are scanned. The identity check lets a caller pass one of the cellCosts
        // arrays without it blocking itself.
        for(int i = 0; i < 5; ++i) {
            if(this.animalStates[i][1] <= 1 || this.animalStates[i][1] >= 6
                    || !rectsIntersect(this.cellCosts[i], rect)
                    || rect == this.cellCosts[i]) {
            }
            else {
                return true;
            }
        }
        if(GameCanvasBase.phase == 15) {
            if((rectsIntersect(rect, GameCanvasBase.playerPos))) {
                // Passing playerPos itself never counts as an overlap.
                if(rect == GameCanvasBase.playerPos || GameCanvasBase.playerPos == null) {
                }
                else {
                    return true;
                }
            }
        }
        return false;
    }

    // Returns the index of the hit animal, -1 if only the player is hit, -2 if nothing.
    private int findHitEnemy(int[] rect, int mode) {
        // While blocked is set, the stored ammoReload index is returned without looking at rect.
        if(GameCanvasBase.blocked) {
            return GameCanvasBase.ammoReload;
        }
        int[] hits = new int[5];
        int count = 0;
        for(int i = 0; i < 5; ++i) {
            // Candidates are slots in states 2 to 6, leaving out kind 5 on difficulty 10. Mode 0
            // tests animalSizes, mode 1 tests hitBoxes and also drops state 6, and any other mode
            // finds no animal.
            if(this.animalStates[i][1] >= 2 && this.animalStates[i][1] <= 6
                    && (GameCanvasBase.difficulty != 10
                        || this.animalStates[i][0] != 5)) {
                if(mode == 0) {
                    if((rectsIntersect(this.animalSizes[i], rect))) {
                        hits[count++] = i;
                    }
                }
                else if(mode == 1) {
                    if((rectsIntersect(this.hitBoxes[i], rect))) {
                        if(this.animalStates[i][1] != 6) {
                            hits[count++] = i;
                        }
                    }
                }
            }
        }
        if(count > 0) {
            // One pass moves the preferred hit to the front: one with a larger column 1 in
            // cellCosts, or any hit not in state 6 over one that is. Example: hits 1 and 3 with
            // column 1 values 40 and 70 return 3.
            if(count > 1) {
                for(int j = 1; j < count; ++j) {
                    if(this.cellCosts[hits[j]][1] > this.cellCosts[hits[0]][1]
                            || this.animalStates[hits[0]][1] == 6
                                    && this.animalStates[hits[j]][1] != 6) {
                        int tmp = hits[0];
                        hits[0] = hits[j];
                        hits[j] = tmp;
                    }
                }
            }
            if(GameCanvasBase.ammoReload != hits[0]) {
                GameCanvasBase.blocked = false;
            }
            return hits[0];
        }
        else if(rectsIntersect(GameCanvasBase.playerPos, rect)) {
            return -1;
        }
        else {
            return -2;
        }
    }

    // Walks the curve between the centres of both rects.
    private boolean tracePath(int[] from, int[] to) {
        boolean clear = true;
        // Centres add half the width and height by a right shift; a rect at x 10 with width 20 has
        // centre x 20.
        int fromX = from[0]+(from[2]>>1);
        int fromY = from[1]+(from[3]>>1);
        int toX = to[0]+(to[2]>>1);
        int toY = to[1]+(to[3]>>1);
        int midX = fromX+(toX-fromX);
        int midY = fromY+(toY-fromY);
        int[] point = new int[6];
        int step;
        for(step = 0; step < Platform.curveSteps && clear; ++step) {
            // curvePoint reports through the shared Platform.curveX and curveY, so they are read
            // right after each call, before another call overwrites them.
            Platform.curvePoint(fromX, fromY, midX, midY, toX, toY, step);
            point[0] = Platform.curveX;
            point[1] = Platform.curveY;
            point[2] = 2;
            point[3] = 2;
        }
        return clear;
    }

}
