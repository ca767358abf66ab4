/**
 * Runs one screen of a shooting game: while stage is 0 to 7, each call does one loading step and
 * redraws a progress bar, and at stage 8 each call runs one frame of play. A play frame first
 * redraws the field, with actors and the player depth-sorted by bottom edge, then dispatches on
 * phase. Phase 15 is live play: keys move an aiming cursor, the cursor's distance and angle from
 * the player pick a power level and a facing, and the fire keys resolve a random hit on the actor
 * under the cursor. Five actor slots share parallel arrays indexed by slot, and a new actor spawns
 * only when every slot is idle. When time runs out, tallies go into stats2 and playerStats and
 * phase 17 shows them; phase 39 pauses and later shifts stored timestamps forward, and stage 9
 * releases resources.
 */
public class GameCanvasBase extends Platform {
  static boolean paused;
  /**
   * Sprite sheets shared by index; this screen draws from slots 9, 14, 15, 16 and 68, which must
   * be loaded before stages 5 and 6 build Points from them.
   */
  static SpriteSheet[] sprites = new SpriteSheet[97];
  private static byte[] bufB = new byte[97];
  private static byte[] resourceData;
  /**
   * Loading step counter: 0 to 7 each do one setup step per call, 8 runs the play loop, and 9
   * releases resources; the play loop reaches 9 only through phase 18.
   */
  private static int stage;
  static int mode;
  static int clearedCount;
  static int nextEventMs;
  /**
   * Set to -1 to ask for a full redraw on the next frame; the draw block sets it back to 0 after
   * drawing.
   */
  static int pendingAction;
  static int[] stats = new int[33];
  static int mode2;
  static int cursorIndex;
  /**
   * Key polled at the start of each play frame and reset to -1 at its end, so one press is acted
   * on in one frame only.
   */
  private static int lastKey;
  /**
   * While this is not -1, stage 4 repeats setupStage on the next call.
   */
  private static int activeSprite;
  static int bossIndex;
  static byte[] chainData;
  static short[][] chainOffsets;
  static short[] chainStarts;
  static short[] chainEnds;
  static byte[] opcodes;
  static byte[] operands;
  static short[] rowOffsets;
  static byte[] extras;
  static int flags;
  static int boxW;
  static int actionDelay;
  static int actionTimer;
  static int actionFlag;
  static int actionCount;
  static int firstActor;
  static int currentActor;
  static int heartCount;
  private static int nextMode;
  static int bonus2;
  static int bonusCounter;
  static int lastScore;
  static int comboLength;
  static int levelIndex;
  /**
   * Indices used here: 1 picks the player sprite frame, palette and a flag bit; 11 holds a
   * progress value; 17 holds the round grade.
   */
  static int[] playerStats;
  /**
   * Play-loop sub-state: 13 waits for a key to reset, 14 shows the level title, 15 is live play,
   * 16 shows a message, 17 shows results, 18 leaves the screen, 39 is the pause.
   */
  private static int phase;
  /**
   * Round time left, lowered by frameMs only while activeIndex is -1; once timed is set, a value
   * of zero or below ends the round.
   */
  private static long timeLeftMs;
  /**
   * Counts frames in phase 16 (0 shows the message, above 10 accepts a key) and also counts down
   * with the round time in live play.
   */
  private static long alertTimer;
  private static long frameDelta;
  /**
   * The bonus row slides into view while less than 3000 ms have passed since this time, and slides
   * out after that.
   */
  private static long lastSpawnTime;
  private static boolean hasSave;
  /**
   * Vertical slide of the bonus row, where 20 is fully shown; once it drops below 0 the row is no
   * longer drawn.
   */
  private static int shakeOffset;
  /**
   * Level variant; values 9 to 15 switch on special goals, spawn sides, scare rules and scoring
   * throughout the play loop.
   */
  static int difficulty;
  private static int targetScore;
  private static int currentScore;
  private static int animIndex;
  private static Point backgroundSprite;
  /**
   * Round tallies: 0 shots, 1 hits, 2 to 4 downs by actor kind, 5 accuracy percent, 6 total downs,
   * 7 the bonus count shown in the row, 8 a value capped at 100 and passed to adjustStat.
   */
  static int[] stats2;
  private static int[] animScript;
  /**
   * Chooses which kinds a spawn may pick; with value 4, a spawn may instead be a chaser aimed at
   * an actor that has waited too long.
   */
  private static int spawnRate;
  /**
   * End-of-round countdown: 0 means the goal is still being checked, a positive value counts
   * frames down, and -1 means the round has been ended.
   */
  private static int delayTicks2;
  private static boolean timed;
  static int[][][] levelTable;
  /**
   * Player rectangle as x, y, width, height in the first four entries; cursorPos, stageStarts and
   * each actor row use the same layout.
   */
  private static int[] playerPos;
  private static int[] cursorPos;
  /**
   * Walk target for the player, taken from targetRect or from a downed actor's position.
   */
  private static int[] stageStarts;
  private static int[] ghostRect;
  /**
   * Draw list, one row per drawable: entries 0 to 3 a rectangle, 6 the actor slot, 7 the type,
   * where 1 is an actor and 3 is the player.
   */
  private static int[][] drawOrder;
  /**
   * Reload countdown in frames, despite the name: set to 7 on a shot, lowered by one each live
   * frame, and firing needs it at 0.
   */
  private static long lastTickMs;
  /**
   * Time the cursor left an actor; for 337 ms after that, a shot is still allowed.
   */
  private static long bestStageTime;
  private static boolean alarmRaised;
  private static long alarmStartTime;
  /**
   * Player action: 0 idle, 1 walking to stageStarts, 2 firing this frame, 3 walking to a downed
   * actor, 4 alarm, when aiming input is ignored.
   */
  private static int aiMode;
  /**
   * Step size passed to stepTowards on every walk.
   */
  private static int checkpointCount;
  /**
   * Aim state from what is under the cursor: 0 nothing, 2 a live actor, 3 grace period just after
   * leaving one, 4 a downed actor that can be collected.
   */
  private static int checkpointX;
  /**
   * Look of the aiming cursor, used as its animation and size; for a live actor in range it equals
   * the power level 0 to 3.
   */
  private static int checkpointY;
  /**
   * Frames counted toward the next spawn check; a check runs once this passes missCount.
   */
  private static int deathTimer;
  /**
   * Spawn gap in frames; each downed actor adds 5, except in difficulties 9 and 10, so spawns slow
   * as the round goes on.
   */
  private static int missCount;
  /**
   * True while a chaser is on the field; it blocks new spawns until that actor is downed.
   */
  private static boolean chasing;
  /**
   * Slot of the actor under the cursor by findActorAt mode 0, or a negative value if none.
   */
  private static int ammoCount;
  /**
   * Slot of the downed actor the player is walking to in aiMode 3.
   */
  private static int ammoMax;
  /**
   * Slot found by findActorAt mode 1, used to snap the idle cursor onto an actor.
   */
  private static int ammoReload;
  /**
   * Set once the cursor has snapped, so it does not snap again until a direction key moves it.
   */
  private static boolean blocked;
  private static int[][] hitBoxes;
  /**
   * Per-slot rectangles passed to placeAnimal and overlapsAny; their row count also decides which
   * draw-list rows are actors.
   */
  private static int[][] cellCosts;
  /**
   * Per-slot actor rectangle as x, y, width, height, used for hit tests, drawing and walk targets.
   */
  private static int[][] animalSizes;
  /**
   * Hits taken per slot; kind 1 goes straight to 2, and any slot reaching 2 is downed.
   */
  private static int[] animalSpeeds;
  /**
   * Slot an actor is linked to or chasing, or -1 for none.
   */
  private static int[] enemyTargets;
  private static int[] animalCounters;
  /**
   * Horizontal facing per slot, +1 when the actor entered from the left; dirY is chosen from the
   * parity of the entry y.
   */
  private static int[] dirX;
  private static int[] dirY;
  /**
   * Marker drawn at the walk target while aiMode is 1.
   */
  private static Point aimCursor;
  /**
   * One-shot marker showing where a shot landed, animation 7 on a hit and 8 on a miss.
   */
  private static Point buttonB;
  /**
   * The aiming cursor sprite, drawn centred on cursorPos.
   */
  private static Point buttonC;
  /**
   * The player sprite, anchored at the player's feet each live frame.
   */
  private static Point buttonD;
  private static Point[] animalSprites;
  /**
   * Per-slot state: column 0 is the actor kind 1 to 4; column 1 is the state, where 0 is an empty
   * slot, 1 to 5 count as active for spawning, and 6 is downed; columns 4 and 6 are set on scare,
   * collect and spawn.
   */
  private int[][] animalStates;
  /**
   * Per-slot destination rectangle for an actor's movement, in the same layout as animalSizes.
   */
  private int[][] animalFlags;
  /**
   * Per-slot timestamps; column 3, when not 0, is compared against 5000 ms to choose a chaser's
   * prey.
   */
  private static long[][] animalTimestamps;
  /**
   * Two exit positions; an actor may be sent to one whose flag in exitFlags is 1.
   */
  private static int[][] exitPoints;
  private static int[] exitFlags;
  /**
   * -1 is normal play; values 0 to 2 are steps that show message 967 plus this value, during which
   * shots always hit, time stands still and nothing spawns.
   */
  private static int activeIndex;
  private static long gridTime;
  /**
   * Asks the draw block to rebuild and re-sort the draw list; it is set on a key press or a spawn
   * and cleared after drawing.
   */
  private static boolean exitRequested;
  /**
   * Counts spawns.
   */
  private static int gridOffset;
  private Point bonusActor;

  /**
   * Called once per frame by the owner; while loading, each call does one step and advances stage
   * by one, so eight calls finish setup before play begins.
   */
  private void updateStage() {
    if (stage >= 0 && stage <= 7) {
      if (stage == 0) {
        try {
          Point.reset();
        } catch (Exception e) {}
        // Shared chain and opcode tables are dropped here so the loading steps start without data
        // left from an earlier screen.
        resetFlags();
        clearSprites();
        chainData = null;
        chainOffsets = null;
        opcodes = null;
        operands = null;
        rowOffsets = null;
        extras = null;
        chainStarts = null;
        chainEnds = null;
        // True only when clearedCount is exactly 25; it forces nextMode 2 at stage 3 and skips the
        // progress and stat updates at round end.
        hasSave = (clearedCount == 25);
      } else if (stage == 1) {
        setLocale(2);
        drawResultScreen();
      } else if (stage == 2) {
        setFlags(9, 1, 0, 1);
        setFlags(63, 1, 0, 1);
        setFlags(15, 1, 0, 1);
      } else if (stage == 3) {
        if (hasSave)
          nextMode = 2; 
        setFlags(68, 1, 0, 1);
        setFlags(14, 1, 0, 1);
        // The last argument is a single bit chosen by playerStats[1]; for example a value of 2
        // gives 4.
        setFlags(16, 1, 0, 1 << playerStats[1]);
        setupStage();
      } else if (stage == 4) {
        setupStage();
        // Stepping back cancels the increment below, so stage 4 runs again on the next call until
        // activeSprite becomes -1.
        if (activeSprite != -1)
          stage--; 
        playTrack(9);
      } else if (stage == 5) {
        // Every per-slot array is sized 5, one row per actor slot; the loops below all count to 5
        // and rely on this.
        playerPos = new int[6];
        cursorPos = new int[6];
        stageStarts = new int[6];
        ghostRect = new int[6];
        hitBoxes = new int[5][6];
        animalSizes = new int[5][6];
        cellCosts = new int[5][6];
        animalSpeeds = new int[5];
        animalCounters = new int[5];
        animalTimestamps = new long[5][4];
        dirX = new int[5];
        dirY = new int[5];
        enemyTargets = new int[5];
        this.animalStates = new int[5][9];
        this.animalFlags = new int[5][6];
        exitPoints = new int[2][6];
        exitFlags = new int[2];
        animalSprites = new Point[5];
        buttonD = new Point(sprites[16], 1, 1);
        buttonC = new Point(sprites[14], 1, 1);
        buttonB = new Point(sprites[14], 1, 1);
        aimCursor = new Point(sprites[14], 1, 1);
      } else if (stage == 6) {
        for (int slot = 0; slot < 5; slot++) {
          animalSprites[slot] = new Point(sprites[15], 1, 1);
        } 
        this.bonusActor = new Point(sprites[68], 0, 0);
        this.bonusActor.setAnim(0, 1);
        // Started with a looping animation, it is drawn only in phase 16 after more than 10
        // frames.
        backgroundSprite = new Point(sprites[9], 88, 215);
        backgroundSprite.setAnim(35, -1);
        resetLevel();
      } 
      // Progress over the six steps, for example stage 3 gives 300 / 6 = 50.
      drawProgress(stage * 100 / 6, screenHeight - 10);
      if (stage < 7) {
        stage++;
      } else if (stage == 7 && pollKey() >= 0) {
        stats[26]++;
        stage++;
        playEffect(0, 5, 1, 15);
      } 
    } else if (stage == 8) {
      // Read once per frame; the phase handlers below use this value rather than polling again.
      lastKey = pollKey();
      try {
        sprites[16].selectFrame(playerStats[1]);
        sprites[16].applyPalette(playerStats[1]);
        // The full field is redrawn only when a redraw was asked for or a menu is open; otherwise
        // the frame goes straight to the phase logic.
        if (pendingAction == -1 || inMenu) {
          gfx.setColor(0);
          fillRect(gfx, 0, 0, screenWidth, screenHeight);
          sprites[14].draw(gfx, 17, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
          // Phases other than 15 and 16 draw their own screens here and clear the redraw request.
          if (phase != 15 && phase != 16) {
            if (phase == 39) {
              reloadMap();
              pendingAction = 0;
              exitRequested = false;
            } else if (phase == 14) {
              drawLevelTitle();
            } else {
              if (phase == 17)
                drawRows(35, 15, 30); 
              pendingAction = 0;
              exitRequested = false;
            } 
          } else {
            // Sorting happens only after a key press or a spawn, so the order stays fixed between
            // those events even while actors move.
            if (exitRequested) {
              // Rebuild the draw list: animals first, the player in the remaining slots.
              for (int k = 0; k < drawOrder.length; k++) {
                // Rows below the actor count take a live actor's rectangle; empty actor slots keep
                // the rectangle they held before, and the remaining rows hold the player.
                if (k < cellCosts.length) {
                  if (this.animalStates[k][1] != 0) {
                    drawOrder[k][0] = animalSizes[k][0];
                    drawOrder[k][1] = animalSizes[k][1];
                    drawOrder[k][2] = animalSizes[k][2];
                    drawOrder[k][3] = animalSizes[k][3];
                    drawOrder[k][6] = k;
                    drawOrder[k][7] = 1;
                  } 
                } else {
                  drawOrder[k][0] = playerPos[0];
                  drawOrder[k][1] = playerPos[1];
                  drawOrder[k][2] = playerPos[2];
                  drawOrder[k][3] = playerPos[3];
                  drawOrder[k][6] = 0;
                  drawOrder[k][7] = 3;
                } 
              }  
              // Depth-sort by bottom edge.
              for (int k = 0; k < drawOrder.length; k++) {
                for (int other = k + 1; other < drawOrder.length; other++) {
                  // Compares bottom edges (y plus height), so a row whose bottom is higher on
                  // screen moves earlier and is drawn behind; for example y 40, h 30 (70) goes
                  // before y 50, h 30 (80).
                  if (drawOrder[other][1] + drawOrder[other][3] < drawOrder[k][1] + drawOrder[k][3]) {
                    int[] swap = drawOrder[k];
                    drawOrder[k] = drawOrder[other];
                    drawOrder[other] = swap;
                  } 
                } 
              } 
            } 
            for (int k = 0; k < drawOrder.length; k++) {
              // Actors in states 0, 1 and 8 are skipped in the sorted pass; state 1 actors are
              // drawn in the next loop, on top of everything sorted.
              if (drawOrder[k][7] == 1) {
                int slot = drawOrder[k][6];
                if (this.animalStates[slot][1] != 1 && this.animalStates[slot][1] != 0 && this.animalStates[slot][1] != 8) {
                  animalSprites[slot].animate();
                }
              } else if (drawOrder[k][7] == 3) {
                buttonD.animate();
              } 
            } 
            for (int k = 0; k < drawOrder.length; k++) {
              if (drawOrder[k][7] == 1 && this.animalStates[drawOrder[k][6]][1] == 1)
                animalSprites[drawOrder[k][6]].animate(); 
            } 
            if (aiMode == 1)
              aimCursor.animate(); 
            buttonC.animate();
            if (!buttonB.isFinished()) {
              buttonB.animate();
            } 
            // Reload bar over the player's head: its width is 30 * (7 - t) / 7, so t = 7 gives 0
            // and t = 1 gives 25.
            if (lastTickMs > 0L) {
              int barWidth = (int)(30L * (7L - lastTickMs) / 7L);
              gfx.setColor(0);
              fillRect(gfx, playerPos[0], playerPos[1], 32, 4);
              gfx.setColor(16711680);
              fillRect(gfx, playerPos[0] + 1, playerPos[1] + 1, barWidth, 2);
            } 
            updateProgressBars();
            // Bonus row for difficulties 9 and 11: five icons, where slots below the remaining
            // count use frame 30 and the others frame 31.
            if (difficulty == 9 || difficulty == 11) {
              int remaining;
              // Remaining is 5 minus the bonus count, clamped at 0, so it is the slot where the
              // animated bonus actor is shown.
              if ((remaining = 5 - stats2[7]) < 0)
                remaining = 0; 
              if (shakeOffset > -1) {
                if (39 != phase) {
                  // With frameMs of 50, the row slides 20 * 50 / 500 = 2 pixels per frame, and y =
                  // screenHeight - 13 + (20 - shakeOffset) puts it 20 pixels lower at offset 0.
                  if (System.currentTimeMillis() - lastSpawnTime < 3000L) {
                    if (shakeOffset < 20)
                      shakeOffset += 20 * frameMs / 500;
                  } else {
                    shakeOffset -= 20 * frameMs / 500;
                  }  
                }
                for (int slot = 0; slot < 5; slot++) {
                  if (slot == remaining && !this.bonusActor.isFinished()) {
                    this.bonusActor.x = 40 + slot * 25;
                    this.bonusActor.y = screenHeight - 13 + (20 - shakeOffset);
                    this.bonusActor.animate();
                    this.bonusActor.advance(frameMs);
                  } else {
                    int frame = 30 + ((slot < remaining) ? 0 : 1);
                    sprites[68].draw(gfx, frame, 40 + slot * 25, screenHeight - 13 + (20 - shakeOffset), 0, 0, 0);
                  }
                } 
              } 
            } 
            // Pending text is skipped on the message screen and at guided step 0 in play.
            if (phase != 16 && (phase != 15 || activeIndex != 0))
              drawPendingText(); 
            if (phase == 16) {
              drawPauseBanner();
              if (alertTimer > 10L)
                backgroundSprite.animate(); 
            } 
            pendingAction = 0;
            exitRequested = false;
          } 
        } else {
          exitRequested = false;
        } 
        switch (phase) {
          case 13:
            // Any key restarts the level and reloads the target score for the current difficulty.
            if (lastKey >= 0) {
              resetLevel();
              currentScore = 0;
              targetScore = levelTable[0][6][difficulty];
            } 
            break;
          case 14:
            if (lastKey >= 0)
              setPhase(15, 0L); 
            break;
          case 15:
            setPendingMenu(9, -1);
            // Key 18 or an open menu sends play to the pause branch at the end of this case
            // instead.
            if (!isKeyPressed(18) && !inMenu) {
              // At step 0, once 1500 ms have passed since gridTime, the next message is shown.
              if (activeIndex == 0 && System.currentTimeMillis() - gridTime > 1500L) {
                setPhase(16, 0L);
              }
              // Mode 1 is used only to find an actor to snap to; the hit test below uses mode 0.
              ammoReload = findActorAt(cursorPos, 1);
              // While the alarm is raised, movement and firing input are ignored until the alarm
              // case clears it.
              if (alarmRaised)
                aiMode = 4; 
              if (aiMode != 4) {
                // Eight-way cursor movement; snap to the animal under the cursor when idle.
                if (isKeyDown(7) || isKeyDown(1) && isKeyDown(3) || isKeyDown(8) && isKeyDown(10)) {
                  // Diagonals move 9 pixels on each axis, about the same length as the 12 pixel
                  // straight step; each direction also accepts a pair of keys held together.
                  cursorPos[0] -= 9;
                  cursorPos[1] -= 9;
                  blocked = false;
                } else if (isKeyDown(9) || isKeyDown(1) && isKeyDown(4) || isKeyDown(8) && isKeyDown(12)) {
                  cursorPos[0] += 9;
                  cursorPos[1] -= 9;
                  blocked = false;
                } else if (isKeyDown(13) || isKeyDown(2) && isKeyDown(3) || isKeyDown(14) && isKeyDown(10)) {
                  cursorPos[0] -= 9;
                  cursorPos[1] += 9;
                  blocked = false;
                } else if (isKeyDown(15) || isKeyDown(2) && isKeyDown(4) || isKeyDown(14) && isKeyDown(12)) {
                  cursorPos[0] += 9;
                  cursorPos[1] += 9;
                  blocked = false;
                } else if (isKeyDown(1) || isKeyDown(8)) {
                  cursorPos[1] -= 12;
                  blocked = false;
                } else if (isKeyDown(2) || isKeyDown(14)) {
                  cursorPos[1] += 12;
                  blocked = false;
                } else if (isKeyDown(3) || isKeyDown(10)) {
                  cursorPos[0] -= 12;
                  blocked = false;
                } else if (isKeyDown(4) || isKeyDown(12)) {
                  cursorPos[0] += 12;
                  blocked = false;
                } else if (ammoReload >= 0 && !blocked) {
                  int target = ammoReload;
                  cursorPos[0] = animalSizes[target][0] + (animalSizes[target][2] >> 1) - 5;
                  cursorPos[1] = animalSizes[target][1] + (animalSizes[target][3] >> 1) - 5;
                  blocked = true;
                } 
                // Any key press in live play asks for the draw list to be rebuilt on the next
                // frame.
                if (lastKey > 0)
                  exitRequested = true; 
              } 
              if (cursorPos[0] < 0)
                cursorPos[0] = 0; 
              if (cursorPos[1] < 0)
                cursorPos[1] = 0; 
              // The bottom limit checks half the cursor height against screenHeight - 13, leaving
              // the bonus row area below free; the right limit uses the full width.
              if (cursorPos[1] + (cursorPos[3] >> 1) > screenHeight - 13)
                cursorPos[1] = screenHeight - 13 - (cursorPos[3] >> 1); 
              if (cursorPos[0] + cursorPos[2] > screenWidth)
                cursorPos[0] = screenWidth - cursorPos[2]; 
              int hit;
              ammoCount = hit = findActorAt(cursorPos, 0);
              // A live actor gives state 2; a downed actor gives 4, except in difficulty 10;
              // leaving an actor from state 2 starts the 337 ms grace state 3; otherwise the state
              // falls back to 0.
              if (hit >= 0) {
                if (this.animalStates[hit][1] != 6) {
                  checkpointX = 2;
                } else if (difficulty != 10) {
                  checkpointX = 4;
                } 
              } else if (checkpointX == 2) {
                bestStageTime = System.currentTimeMillis();
                checkpointX = 3;
              } else if (checkpointX != 3) {
                checkpointX = 0;
              } 
              int dx = cursorPos[0] - playerPos[0];
              int dy = cursorPos[1] - playerPos[1];
              // Squared distance avoids a square root; the bounds match distances of 180, 130 and
              // 80 pixels, so closer aim gives higher power, for example dx 60 and dy 80 gives
              // 10000, which is power 2.
              int distSq = dx * dx + dy * dy;
              int power;
              if (distSq > 32400) {
                power = 0;
              } else if (distSq > 16900) {
                power = 1;
              } else if (distSq > 6400) {
                power = 2;
              } else {
                power = 3;
              } 
              // Eight direction sectors from the aim angle.
              int direction = -1;
              int angle;
              // The angle range is cut into 32-wide sectors from 16 to 240, mapped to directions
              // 3, 4, 5, 6, 7, 0, 1; anything outside falls to direction 2, for example an angle
              // of 100 gives direction 5.
              if ((angle = angleOf(dx, dy)) <= 240 && angle > 16) {
                if (angle <= 48) {
                  direction = 3;
                } else if (angle <= 80) {
                  direction = 4;
                } else if (angle <= 112) {
                  direction = 5;
                } else if (angle <= 144) {
                  direction = 6;
                } else if (angle <= 176) {
                  direction = 7;
                } else if (angle <= 208) {
                  direction = 0;
                } else if (angle <= 240) {
                  direction = 1;
                } 
              } else {
                direction = 2;
              } 
              // Reset each frame, so the cursor look is rebuilt from the aim state below.
              checkpointY = 0;
              if (lastTickMs > 0L)
                lastTickMs -= 1L; 
              switch (checkpointX) {
                case 0:
                case 1:
                  // Firing with nothing under the cursor walks the player toward it; at a guided
                  // step the target is set but aiMode stays unchanged.
                  if (aiMode != 4 && (lastKey == 5 || lastKey == 11)) {
                    if (activeIndex == -1)
                      aiMode = 1; 
                    // The y is clamped so the player's rectangle stays above the bottom edge with
                    // 2 pixels to spare.
                    stageStarts = targetRect(playerPos, cursorPos[0], cursorPos[1]);
                    if (stageStarts[1] > screenHeight - playerPos[3])
                      stageStarts[1] = screenHeight - playerPos[3] - 2; 
                    aimCursor.x = stageStarts[0] + (cursorPos[2] >> 1);
                    aimCursor.y = stageStarts[1] + (cursorPos[3] >> 1);
                  } 
                  break;
                case 2:
                  if (difficulty == 10 && hit == 0)
                    checkpointX = 1; 
                  // A shot needs the actor within range of the player and the reload at 0; out of
                  // range, the cursor shows look 6.
                  if (inRange(playerPos, cursorPos)) {
                    // At step 1, reaching range ends the frame here and shows the next message.
                    if (activeIndex == 1) {
                      setPhase(16, 0L);
                      return;
                    } 
                    if ((lastKey == 5 || lastKey == 11) && aiMode != 4 && lastTickMs == 0L) {
                      lastTickMs = 7L;
                      aiMode = 2;
                    } 
                    checkpointY = power;
                    break;
                  } 
                  checkpointY = 6;
                  break;
                case 3:
                  // After 337 ms the grace period ends and the state returns to 0; until then a
                  // shot at the last actor can still be taken.
                  if (System.currentTimeMillis() - bestStageTime > 337L) {
                    checkpointX = 0;
                    bestStageTime = System.currentTimeMillis();
                  } 
                  if ((lastKey == 5 || lastKey == 11) && aiMode != 4 && lastTickMs == 0L) {
                    lastTickMs = 7L;
                    aiMode = 2;
                  } 
                  checkpointY = power;
                  break;
                case 4:
                  // Firing at a downed actor walks the player to it; stageStarts is reused only as
                  // the point the player faces.
                  if (aiMode != 4 && (lastKey == 5 || lastKey == 11)) {
                    stageStarts[0] = animalSizes[hit][0];
                    stageStarts[1] = animalSizes[hit][1];
                    ammoMax = hit;
                    aiMode = 3;
                  } 
                  checkpointY = 11;
                  break;
                default:
                  break;
              } 
              // Power 0 gives the widest cursor (21) and power 3 or out of range the smallest
              // (11); look 11 leaves the size unchanged.
              switch (checkpointY) {
                case 0:
                  cursorPos[2] = 21;
                  cursorPos[3] = 21;
                  break;
                case 1:
                  cursorPos[2] = 19;
                  cursorPos[3] = 19;
                  break;
                case 2:
                  cursorPos[2] = 17;
                  cursorPos[3] = 17;
                  break;
                case 3:
                case 6:
                  cursorPos[2] = 11;
                  cursorPos[3] = 11;
                  break;
                case 4:
                  cursorPos[2] = 9;
                  cursorPos[3] = 9;
                  break;
                default:
                  break;
              } 
              // The cursor sprite is centred on the cursor rectangle using its half width and
              // height.
              buttonC.setAnim(checkpointY, -1);
              buttonC.x = cursorPos[0] + (cursorPos[2] >> 1);
              buttonC.y = cursorPos[1] + (cursorPos[3] >> 1);
              buttonC.advance(frameMs);
              checkpointCount = 8;
              switch (aiMode) {
                case 0: {
                  int anim = 0;
                  switch (direction) {
                    case 1:
                    case 7:
                      anim++;
                      break;
                    case 2:
                    case 6:
                      anim += 2;
                      break;
                    case 3:
                    case 5:
                      anim += 3;
                      break;
                    case 4:
                      anim += 4;
                      break;
                    default:
                      break;
                  } 
                  // The facing animation is replaced only when the shot animation (14 to 18) has
                  // finished, when no shot animation is playing, or during the alarm pose 24.
                  if (buttonD.anim >= 14 && buttonD.anim <= 18 && buttonD.isFinished() || buttonD.anim < 14 || buttonD.anim == 24) {
                    buttonD.setAnim(anim, -1);
                    // Directions 5 to 7 reuse the frames of 3 to 1 and are mirrored by transform
                    // 2, so five animations cover eight directions.
                    if (direction > 4) {
                      buttonD.setTransform(2);
                      break;
                    } 
                    buttonD.setTransform(0);
                  } 
                  break;
                }
                case 1: {
                  aimCursor.setAnim(5, -1);
                  aimCursor.advance(frameMs);
                  // stepTowards returns true on arrival, which ends the walk.
                  if (stepTowards(-1, stageStarts, checkpointCount, true))
                    aiMode = 0; 
                  int anim;
                  if (playerPos[1] < stageStarts[1]) {
                    anim = 6;
                  } else {
                    anim = 5;
                  } 
                  buttonD.setAnim(anim, -1);
                  if (playerPos[0] > stageStarts[0]) {
                    buttonD.setTransform(2);
                    break;
                  } 
                  buttonD.setTransform(0);
                  break;
                }
                case 2: {
                  // Every shot counts toward stats2[0], hit or not, and feeds the accuracy figure
                  // at round end.
                  stats2[0]++;
                  // An 80 by 80 box centred on the cursor; on a miss its corner is reused to place
                  // the miss marker.
                  int[] shot = new int[6];
                  shot[2] = 80;
                  shot[3] = 80;
                  shot[0] = cursorPos[0] - shot[2] / 2;
                  shot[1] = cursorPos[1] - shot[3] / 2;
                  if (activeIndex == -1) {
                    // A shot scares the other animals that are still in the field.
                    for (int k = 0; k < 5; k++) {
                      // Only actors in states 2 and 3 other than the one hit react: kind 3 flees
                      // with state 4 and drops its target; kinds other than 4 go to state 5, or in
                      // difficulties 12 and 15 get column 4 set instead.
                      if (this.animalStates[k][1] > 1 && this.animalStates[k][1] < 4 && k != hit) {
                        if (this.animalStates[k][0] == 3) {
                          enemyTargets[k] = -1;
                          this.animalStates[k][1] = 4;
                        } else if (this.animalStates[k][0] != 4) {
                          if (difficulty != 12 && difficulty != 15) {
                            this.animalStates[k][1] = 5;
                          } else {
                            this.animalStates[k][4] = 4;
                          } 
                        } 
                      } 
                    } 
                  } 
                  // States 0 and 3 draw only a miss marker at the cursor; in state 2 the shot
                  // resolves against the actor under the cursor.
                  if (checkpointX != 3 && checkpointX != 0) {
                    if (checkpointX == 2) {
                      // Hitting a kind 4 actor always counts, downs its linked slot, and sends the
                      // kind 4 actor to state 5.
                      if (this.animalStates[hit][0] == 4) {
                        stats2[1]++;
                        this.animalStates[enemyTargets[hit]][1] = 6;
                        // The linked actor is moved onto the kind 4 actor's rectangle after that
                        // rectangle is clamped inside the screen.
                        if (this.animalStates[hit][0] == 4 && this.animalStates[hit][1] == 2 && this.animalStates[hit][6] == 0) {
                          if (animalSizes[hit][0] < 0) {
                            animalSizes[hit][0] = 0;
                          } else if (animalSizes[hit][0] + animalSizes[hit][2] > screenWidth) {
                            animalSizes[hit][0] = screenWidth - animalSizes[hit][2];
                          } 
                          if (animalSizes[hit][1] < 0) {
                            animalSizes[hit][1] = 0;
                          } else if (animalSizes[hit][1] + animalSizes[hit][3] > screenHeight) {
                            animalSizes[hit][1] = screenHeight - animalSizes[hit][3];
                          } 
                          placeAnimal(enemyTargets[hit], animalSizes[hit][0], animalSizes[hit][1]);
                        } 
                        this.animalStates[hit][1] = 5;
                      } else {
                        // Hit chance is 70 plus 10 per power level, so power 2 gives 90; at guided
                        // steps 101 makes every shot hit.
                        int chance = 70 + checkpointY * 10;
                        if (activeIndex != -1)
                          chance = 101; 
                        if (chance > randomInt(0, 100)) {
                          stats2[1]++;
                          if (this.animalStates[hit][0] == 1) {
                            animalSpeeds[hit] = 2;
                          } else {
                            animalSpeeds[hit]++;
                          } 
                          // A second hit downs the actor, counts it by kind and in stats2[6], and
                          // lengthens the spawn gap.
                          if (animalSpeeds[hit] >= 2) {
                            if (difficulty != 9 && difficulty != 10)
                              missCount += 5; 
                            // At step 2, downing an actor shows the next message.
                            if (activeIndex == 2)
                              setPhase(16, 0L); 
                            switch (this.animalStates[hit][0]) {
                              case 1:
                                stats2[2]++;
                                break;
                              case 2:
                                stats2[3]++;
                                break;
                              case 3:
                                // Downing a kind 3 actor clears chasing, so spawns can resume.
                                if (chasing)
                                  chasing = false; 
                                stats2[4]++;
                                break;
                              default:
                                break;
                            } 
                            this.animalStates[hit][1] = 6;
                            stats2[6]++;
                          } else if (animalSpeeds[hit] > 0) {
                            if (this.animalStates[hit][0] == 3) {
                              this.animalStates[hit][1] = 4;
                              if (this.animalStates[hit][0] == 3)
                                enemyTargets[hit] = -1; 
                            } else {
                              this.animalStates[hit][1] = 5;
                            } 
                          } 
                          // The hit marker is placed at a random point inside the actor's
                          // rectangle.
                          buttonB.setAnim(7, 1);
                          buttonB.x = animalSizes[hit][0] + randomInt(0, animalSizes[hit][2]);
                          buttonB.y = animalSizes[hit][1] + randomInt(0, animalSizes[hit][3]);
                        } else {
                          buttonB.setAnim(8, 1);
                          // Place the miss marker near, but not on, the animal.
                          do {
                            // Candidates fall within 20 pixels around the actor; the loop repeats
                            // until the box no longer overlaps it.
                            shot[0] = randomInt(animalSizes[hit][0] - 20, animalSizes[hit][0] + animalSizes[hit][2] + 20);
                            shot[1] = randomInt(animalSizes[hit][1] - 20, animalSizes[hit][1] + animalSizes[hit][3] + 20);
                          } while (intersects(shot, animalSizes[hit]));
                          buttonB.x = shot[0];
                          buttonB.y = shot[1];
                          if (this.animalStates[hit][0] == 3) {
                            this.animalStates[hit][1] = 4;
                            if (this.animalStates[hit][0] == 3)
                              enemyTargets[hit] = -1; 
                          } else {
                            this.animalStates[hit][1] = 5;
                          } 
                        } 
                      } 
                    } 
                  } else {
                    buttonB.setAnim(8, 1);
                    buttonB.x = cursorPos[0];
                    buttonB.y = cursorPos[1];
                  } 
                  // Shot animations 14 to 18 follow the same direction mapping and mirroring as
                  // the idle facing and play once.
                  int anim = 14;
                  switch (direction) {
                    case 1:
                    case 7:
                      anim++;
                      break;
                    case 2:
                    case 6:
                      anim += 2;
                      break;
                    case 3:
                    case 5:
                      anim += 3;
                      break;
                    case 4:
                      anim += 4;
                      break;
                    default:
                      break;
                  } 
                  buttonD.setAnim(anim, 1);
                  if (direction > 4) {
                    buttonD.setTransform(2);
                  } else {
                    buttonD.setTransform(0);
                  } 
                  playEffect(0, 9, 1, 20);
                  aiMode = 0;
                  break;
                }
                case 3: {
                  // Arriving at a downed actor clears its age timestamp, sets column 4 to 30 and
                  // moves it to state 7.
                  if (stepTowards(-1, animalSizes[ammoMax], checkpointCount, true)) {
                    animalTimestamps[ammoMax][3] = 0L;
                    this.animalStates[ammoMax][4] = 30;
                    this.animalStates[ammoMax][1] = 7;
                    playEffect(0, 10, 1, 20);
                    aiMode = 0;
                  } 
                  int anim;
                  if (playerPos[1] < stageStarts[1]) {
                    anim = 6;
                  } else {
                    anim = 5;
                  } 
                  buttonD.setAnim(anim, -1);
                  if (playerPos[0] > stageStarts[0]) {
                    buttonD.setTransform(2);
                    break;
                  } 
                  buttonD.setTransform(0);
                  break;
                }
                // The alarm shows pose 24 for 2000 ms; in difficulties 12 and 15 the player must
                // also finish walking to stageStarts before control returns.
                case 4:
                  buttonD.setAnim(24, -1);
                  if (difficulty != 12 && difficulty != 15) {
                    if (System.currentTimeMillis() - alarmStartTime > 2000L) {
                      alarmRaised = false;
                      aiMode = 0;
                    } 
                    break;
                  } 
                  stageStarts[2] = 1;
                  stageStarts[3] = 1;
                  if (stepTowards(-1, stageStarts, checkpointCount, false) && System.currentTimeMillis() - alarmStartTime > 2000L) {
                    alarmRaised = false;
                    aiMode = 0;
                  } 
                  break;
                default:
                  break;
              } 
              buttonB.advance(frameMs);
              // The player sprite is anchored 13 pixels right of the player's left edge, at the
              // bottom of its rectangle.
              buttonD.x = playerPos[0] + 13;
              buttonD.y = playerPos[1] + playerPos[3];
              buttonD.advance(frameMs);
              // Each non-empty slot is updated, then its sprite is placed at the bottom centre of
              // its rectangle and mirrored when moving right, except when downed.
              for (int k = 0; k < 5; k++) {
                if (this.animalStates[k][1] != 0) {
                  updateAnimal(k);
                  if (this.animalStates[k][1] > 1) {
                    animalSprites[k].x = animalSizes[k][0] + (animalSizes[k][2] >> 1);
                    animalSprites[k].y = animalSizes[k][1] + animalSizes[k][3];
                    if (this.animalStates[k][1] != 6) {
                      animalSprites[k].setTransform(0);
                      if (dirX[k] > 0)
                        animalSprites[k].setTransform(2); 
                    } 
                  } else if (this.animalStates[k][1] == 1) {
                    // State 1 actors are pinned to the screen edge they enter from, mirrored when
                    // entering from the left.
                    animalSprites[k].setTransform(0);
                    if (animalSizes[k][0] < 0) {
                      animalSprites[k].setTransform(2);
                      animalSprites[k].x = 0;
                      animalSprites[k].y = animalSizes[k][1];
                    } else {
                      animalSprites[k].x = screenWidth;
                      animalSprites[k].y = animalSizes[k][1];
                    } 
                  } else {
                    animalSprites[k].x = animalSizes[k][0] + (animalSizes[k][2] >> 1);
                    animalSprites[k].y = animalSizes[k][1] + animalSizes[k][3];
                  } 
                  animalSprites[k].advance(frameMs);
                } 
              } 
              // Difficulties 9 to 13 end on their own goals after 30 frames; other difficulties
              // end one frame after the score reaches the target.
              if (delayTicks2 == 0) {
                if (difficulty >= 9 && difficulty <= 13) {
                  if ((difficulty == 10 || difficulty == 13) && reachedGoal(animalSizes[0]) || (difficulty == 9 || difficulty == 11) && stats2[7] >= 5
                      || difficulty == 13 && (reachedGoal(animalSizes[0]) || currentScore >= targetScore)) {
                    // Every goal difficulty except 13 sets the score to -1 when its goal is met.
                    if (difficulty != 13)
                      currentScore = -1; 
                    delayTicks2 = 30;
                  } 
                } else if (currentScore >= targetScore) {
                  delayTicks2 = 1;
                } 
              } 
              // When the countdown reaches zero, the round time is forced to 0 and timed is set,
              // so the round-end check below fires on this same frame.
              if (delayTicks2 > 0 && --delayTicks2 == 0) {
                delayTicks2 = -1;
                timeLeftMs = 0L;
                timed = true;
              } 
              // Spawn a new animal once every active one has left the field.
              if (difficulty != 13 && activeIndex == -1 && (timeLeftMs > 0L || !timed) && ++deathTimer > missCount && !chasing) {
                // Spawning is off for difficulty 13, at guided steps, after time runs out and
                // while a chaser is on the field.
                deathTimer = 0;
                // Any actor in states 1 to 5 blocks spawning, so only one group is on the field at
                // a time.
                boolean allIdle = true;
                for (int k = 0; k < 5; k++) {
                  if (this.animalStates[k][1] >= 1 && this.animalStates[k][1] <= 5)
                    allIdle = false; 
                } 
                if (allIdle) {
                  // The first empty slot gets the new actor; the labelled break leaves the whole
                  // search when placement gives up.
                  spawn: for (int slot = 0; slot < 5; slot++) {
                    if (this.animalStates[slot][1] == 0) {
                      gridOffset++;
                      resetAnimal(slot);
                      exitRequested = true;
                      int roll = randomInt(0, 100);
                      this.animalStates[slot][0] = 0;
                      boolean fresh = true;
                      int kind = -1;
                      int prey = -1;
                      // With spawnRate 4, an actor whose column 3 timestamp is set and older than
                      // 5000 ms becomes prey, and this spawn becomes a chaser instead.
                      if (spawnRate == 4) {
                        for (int other = 0; other < 5; other++) {
                          if (animalTimestamps[other][3] != 0L && System.currentTimeMillis() - animalTimestamps[other][3] > 5000L) {
                            fresh = false;
                            prey = other;
                            break;
                          } 
                        } 
                      } 
                      // Rate 0 always gives kind 1, 2 gives kind 4, 3 gives kind 3; rate 4 gives
                      // kind 3 below 20, kind 2 below 40, otherwise kind 1.
                      switch (spawnRate) {
                        case 0:
                          kind = 1;
                          break;
                        case 1:
                          if (difficulty == 14) {
                            if (roll >= 50) {
                              kind = 1;
                              break;
                            } 
                            kind = 1;
                            break;
                          } 
                          if (roll < 50) {
                            kind = 2;
                            break;
                          } 
                          kind = 1;
                          break;
                        case 2:
                          kind = 4;
                          break;
                        case 3:
                          kind = 3;
                          break;
                        case 4:
                          if (roll < 20) {
                            kind = 3;
                            break;
                          } 
                          if (roll < 40) {
                            kind = 2;
                            break;
                          } 
                          kind = 1;
                          break;
                        default:
                          break;
                      } 
                      if (fresh) {
                        setupAnimal(kind, slot);
                        int tries = 0;
                        int startX;
                        int startY;
                        // Actors start 74 pixels beyond the left or right edge at a random height;
                        // placement repeats until it overlaps no other actor.
                        do {
                          if (difficulty != 12 && difficulty != 15) {
                            if (randomInt(0, 2) % 2 == 0) {
                              startX = -74;
                              startY = randomInt(55, screenHeight - 30);
                            } else {
                              startX = screenWidth + 74;
                              startY = randomInt(30, screenHeight - 30);
                            } 
                          } else {
                            // Difficulties 12 and 15 spawn only from the right near the top; after
                            // 20 failed placements the spawn is dropped for this check.
                            if (tries > 20)
                              break spawn; 
                            startX = screenWidth + 74;
                            startY = randomInt(0, 70);
                          } 
                          placeAnimal(slot, startX, startY);
                          tries++;
                        } while (overlapsAny(cellCosts[slot]));
                        // The route decides the destination; difficulties 12 and 15 force 9, the
                        // cross-screen path.
                        int route = randomInt(10, 30);
                        if (difficulty == 12 || difficulty == 15)
                          route = 9; 
                        // In difficulty 10, each new actor heads for slot 0's rectangle and is
                        // linked to slot 0.
                        if (difficulty == 10) {
                          this.animalStates[slot][6] = 1;
                          this.animalFlags[slot][3] = 1;
                          this.animalFlags[slot][2] = 1;
                          enemyTargets[slot] = 0;
                          this.animalFlags[slot][0] = cellCosts[0][0];
                          this.animalFlags[slot][1] = cellCosts[0][1];
                        } else {
                          // A cross-screen actor targets the opposite edge at a random height; in
                          // difficulties 12 and 15 it heads to the left edge 150 pixels lower.
                          if (route < 10) {
                            this.animalFlags[slot][3] = 1;
                            this.animalFlags[slot][2] = 1;
                            if (difficulty != 12 && difficulty != 15) {
                              if (startX < 0) {
                                this.animalFlags[slot][0] = screenWidth + 74;
                              } else {
                                this.animalFlags[slot][0] = -74;
                              } 
                              this.animalFlags[slot][1] = randomInt(0, screenHeight);
                              this.animalStates[slot][6] = 1;
                            } else {
                              this.animalFlags[slot][0] = -74;
                              this.animalFlags[slot][1] = startY + 150;
                              this.animalStates[slot][6] = 0;
                            } 
                          } else if (route < 30) {
                            this.animalStates[slot][6] = randomInt(1, 3);
                            int[] dest = new int[6];
                            dest[3] = 1;
                            dest[2] = 1;
                            // A stop point inside the screen with a 20-pixel margin, retried until
                            // it overlaps no actor.
                            do {
                              dest[0] = randomInt(20, screenWidth - animalSizes[slot][2] - 20);
                              dest[1] = randomInt(20, screenHeight - animalSizes[slot][3] - 20);
                            } while (overlapsAny(dest));
                            this.animalFlags[slot] = targetRect(cellCosts[slot], dest[0], dest[1]);
                          } else {
                            this.animalStates[slot][6] = 1;
                            // With both exits open, the second one wins because the loop keeps the
                            // last match.
                            for (int exit = 0; exit < 2; exit++) {
                              if (exitFlags[exit] == 1)
                                this.animalFlags[slot] = targetRect(cellCosts[slot], exitPoints[exit][0], exitPoints[exit][1]); 
                            } 
                          } 
                          enemyTargets[slot] = -1;
                        } 
                        // Entering from the left or from x 0 faces right; an even entry y moves
                        // up.
                        dirX[slot] = startX <= 0 ? 1 : -1;
                        dirY[slot] = startY % 2 == 0 ? -1 : 1;
                        break;
                      } 
                      // A predator goes after an animal that has been waiting too long.
                      chasing = true;
                      // The chaser is kind 3 after the first two levels, otherwise kind 4.
                      if (levelIndex > 1) {
                        setupAnimal(3, slot);
                      } else {
                        setupAnimal(4, slot);
                      } 
                      this.animalStates[slot][6] = 1;
                      int startY;
                      int startX;
                      // The chaser enters from a random side, retrying until it overlaps no actor.
                      do {
                        int side = randomInt(0, 2);
                        startY = randomInt(30, screenHeight - 30);
                        if (side % 2 == 0) {
                          startX = -74;
                          startY = randomInt(55, screenHeight - 30);
                        } else {
                          startX = screenWidth + 74;
                        } 
                        placeAnimal(slot, startX, startY);
                      } while (overlapsAny(animalSizes[slot]));
                      // The chaser's destination is a copy of the prey's rectangle at the moment
                      // of spawning.
                      enemyTargets[slot] = prey;
                      this.animalFlags[slot][0] = animalSizes[prey][0];
                      this.animalFlags[slot][1] = animalSizes[prey][1];
                      this.animalFlags[slot][2] = animalSizes[prey][2];
                      this.animalFlags[slot][3] = animalSizes[prey][3];
                      dirX[slot] = startX <= 0 ? 1 : -1;
                      dirY[slot] = startY % 2 == 0 ? -1 : 1;
                      break;
                    } 
                  } 
                } 
              } 
              // Round end runs once: the phase moves to 17, so this block is not reached again.
              if (timeLeftMs <= 0L && timed && phase == 15) {
                if (stats2[8] > 100)
                  stats2[8] = 100; 
                // Accuracy is hits times 100 over shots, 0 when no shot was taken; for example 6
                // hits of 8 shots gives 75.
                if (stats2[0] == 0) {
                  stats2[5] = 0;
                } else {
                  stats2[5] = stats2[1] * 100 / stats2[0];
                } 
                // Grade 2 for reaching the target (0 in difficulties 9 and 11 when five bonuses
                // were collected), 1 for more than half, otherwise unchanged; with a target of 10,
                // a score of 6 gives 1.
                if (currentScore >= targetScore) {
                  if (difficulty != 9 && difficulty != 11) {
                    playerStats[17] = 2;
                  } else if (stats2[7] >= 5) {
                    playerStats[17] = 0;
                  } else {
                    playerStats[17] = 2;
                  } 
                } else if (currentScore > targetScore >> 1) {
                  playerStats[17] = 1;
                } 
                // Progress is recorded as difficulty + 1 only without hasSave, with a nonzero
                // grade, and while the stored value is below 8.
                if (!hasSave && playerStats[17] != 0 && playerStats[11] < 8)
                  playerStats[11] = difficulty + 1; 
                try {
                  Point.reset();
                } catch (Exception e) {}
                setPhase(17, 0L);
                // Clearing the key keeps the press that ended the round from acting on the results
                // screen.
                lastKey = -1;
              } 
              // Round and alert timers stand still at guided steps.
              if (activeIndex == -1) {
                timeLeftMs -= (long) frameMs;
                alertTimer -= (long) frameMs;
              } 
              // Live play asks for a full redraw on every frame.
              pendingAction = -1;
              break;
            } 
            // A pause or open menu stops play here and enters phase 39, whose exit shifts
            // timestamps by the paused time.
            pauseGame();
            setPhase(39, 0L);
            break;
          case 16:
            // The message for the current step is shown once, on the first frame of phase 16.
            if (alertTimer == 0L) {
              showTextId(967 + activeIndex, screenWidth >> 1, screenHeight >> 1, screenWidth >> 1, screenHeight, 1);
              setPendingMenu(-1, -1);
              pendingAction = -1;
            } 
            // Keys are accepted only after 10 frames, so the press that opened the message cannot
            // dismiss it.
            if (alertTimer > 10L) {
              backgroundSprite.advance(frameMs);
              if (isKeyPressed(5) || isKeyPressed(11)) {
                // Steps run 0, 1, 2, and after step 2 the value wraps to -1, which is normal play.
                if (++activeIndex > 2)
                  activeIndex = -1; 
                setPhase(15, 0L);
              } 
              pendingAction = -1;
            } 
            alertTimer++;
            break;
          case 17:
            // The stat update happens once, when the result animation reaches its midpoint, and
            // only without hasSave.
            if (animIndex == animScript.length / 2 && !hasSave)
              adjustStat(1, stats2[8], 16); 
            alertTimer++;
            updateResultScreen();
            pendingAction = -1;
            break;
          case 18:
            // Moves stage to 9, so the next call releases resources instead of running play.
            stage++;
            break;
          case 39:
            handleKeyInput();
            if (phase != 39) {
              // Shift stored timestamps by the time spent paused.
              bestStageTime += frameDelta;
              alarmStartTime += frameDelta;
              for (int k = 0; k < 5; k++) {
                animalTimestamps[k][0] += frameDelta;
                animalTimestamps[k][1] += frameDelta;
                animalTimestamps[k][2] += frameDelta;
                animalTimestamps[k][3] += frameDelta;
              } 
            } 
            break;
          default:
            break;
        } 
      } catch (Exception exception) {}
      // Any exception in the frame is swallowed above, and the key is still cleared so it cannot
      // repeat.
      lastKey = -1;
    } else {
      // Stage 9 makes sure progress is at least 1 before resources are released; stages beyond 9
      // do nothing.
      if (stage == 9) {
        if (playerStats[11] == 0)
          playerStats[11] = 1; 
        releaseResources();
        resetPanel();
      } 
    } 
  }

}
