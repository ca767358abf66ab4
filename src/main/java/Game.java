/**
 * Keeps the game's shared static state and drives several parts of it: a clipped horizontal strip
 * of level entries around a central sprite, with effect sprites that slide beside it; a three-step
 * slide transition; a slot-based script runner; and vertical list menus. Effect slots move in
 * updateEnemies and get their speeds from applySpeed, and then drawLevel picks their animations
 * and places them. loadScript decodes slot headers from chainData into parallel per-slot arrays,
 * and updateScripts counts their waits down and calls Events.runSlot in two phases. Menus are
 * described by levelInfo rows: configureMenu sets the anchor and counts, handleMenuInput moves the
 * selection and scroll window, and drawMenuBox renders the result.
 */
public class Game extends Platform 
{
    static boolean enabled;
    
    /**
     * Sprite slots: 2 follows the menu highlight, 5 is the strip's main sprite, and 6 onward hold
     * one sprite per effect row.
     */
    static Point[] sprites = new Point[25];
    
    /**
     * Only sheet 9 is drawn here; its frameOffsets hold four bytes per frame, and bytes 0 and 2
     * are used alone or summed as horizontal spacing.
     */
    static SpriteSheet[] sheets = new SpriteSheet[97];
    private static byte[] rightPressed = new byte[97];
    private static byte[] currentSubLevel = new byte[97];
    
    static SpriteSheet font;
    
    static int mode;
    static int phase2;
    static int menuSubIndex;
    static int pendingAction;
    
    /**
     * Index 5, minus boxY[5] scaled down by 256, is the strip's scroll amount; index 7 selects the
     * effect speed in applySpeed.
     */
    static int[] currStat = new int[33];
    static int[] boxY = new int[33];
    
    /**
     * Column 2 of rows 0 to 4 picks the name list in pickRandomWords; row 6 column 0 is restored
     * by applySavedValues.
     */
    static int[][] levelGrid = new int[9][3];
    static int mode2;
    
    static short[] primaryNames;
    static short[] secondaryNames;
    /**
     * Filled by pickRandomWords with five texts whose ids all differ.
     */
    static String[] names = new String[5];
    private static int[] choiceValues;
    private static int bonus;
    private static int locale;
    static byte[] dataBlock;
    static boolean finished;
    /**
     * Slide transition state: lastFrame holds one direction bit, slideTimer counts the three
     * steps, and slideOffset is the resulting shift.
     */
    private static int slideOffset;
    private static int lastFrame;
    private static int slideTimer;
    static boolean gameOver2;
    /**
     * X of the first repeated strip tile, scaled by 256.
     */
    private static int lastDamage;
    /**
     * One row per effect slot: [0] value copied to comboTimer on finish, [1] restart position, [2]
     * animation threshold, [3] and [4] two animations, [6] state, [7] position scaled by 256, [8]
     * own speed.
     */
    private static int[][] effects;
    private static int comboTimer;
    /**
     * Set while a state-3 slot is moving and cleared when one finishes.
     */
    private static boolean cutsceneDone;
    
    /**
     * -1 when no script runs; otherwise the row of chainOffsets being executed.
     */
    static int activeScript;
    static byte[] chainData; // script byte data
    static byte mapVersion; // bit 0: stop requested, bit 1: skip the next update
    
    // per-slot state of the active script
    static short[][] chainOffsets;
    /**
     * chainOffsets holds, per script, each slot header's offset in chainData; chainStarts is the
     * position just past each header, where the slot's body begins.
     */
    static short[] chainStarts;
    static short[] chainEnds; // remaining wait per slot
    static int jumpCount; // smallest remaining wait of the active slots
    static byte[] opcodes; // per-slot opcode
    static byte[] operands;
    static short[] rowOffsets; // actor index for opcode 2
    static byte[] extras; // extra byte for opcode 3
    static byte[] compressedData; // 0 when the slot is inactive
    static int flags; // bitmask of loaded scripts
    
    /**
     * The low byte of actionTable[menu][i] is the text id of item i.
     */
    static short[][] actionTable;
    
    /**
     * Per menu: [0] item count, [1] selected index, [2] bitmask of shown items, [3] flags (bit 0
     * picks the key set, bit 1 forbids wrapping).
     */
    static byte[][] levelInfo;
    
    static int currentMenu;
    static int menuOffset;
    static int menuX;
    static int menuY;
    /**
     * boxW and boxH receive the X and Y of the highlighted row while drawMenuItems runs.
     */
    static int boxW;
    private static int boxH;
    /**
     * Selection before the latest step, stored by handleMenuInput and playWrapAnimation.
     */
    static int menuWidth;
    /**
     * Number of shown items, as counted by configureMenu.
     */
    static int colCount;
    /**
     * Vertical spacing between menu rows.
     */
    static int cursorX;
    private static int alignFlags;
    /**
     * Bit 1 reverses the direction of key input.
     */
    static int cursorY;
    static int dashCount;
    /**
     * Most rows drawn at once; firstVisible is the index of the first of them.
     */
    static int bonusPoints2;
    static int firstVisible;
    static int actionCode;
    
    /**
     * Actors form a linked list that starts at firstActor, follows next and ends at -1.
     */
    static Actor[] actors;
    static int firstActor;
    static int currentActor;
    
    static int bonusCounter;
    static int levelIndex;
    
    /**
     * entryTable rows of the earlier entries, with -1 for a gap; only indices 0 to fontSize - 2
     * are read.
     */
    static int[] fontHeights;
    static int fontSize;
    
    /**
     * Per entry: [0] width added when spacing, [1] frame selector (frame 62 + value - 5), [5]
     * behavior flags.
     */
    static short[][] entryTable;
    
    
    
    
    /**
     * Draws the scrolling strip: background, repeated tiles, the entries before and after
     * the current one, the moving effect sprites and the main sprite.
     * @param centerY Vertical center of the strip.
     */
    static void drawLevel(int centerY)
    {
        // Frame 60 is the background; its size sets the clip rectangle, centered horizontally and
        // on centerY.
        int w = sheets[9].frameWidth(60);
        int h = sheets[9].frameHeight(60);
        // Extents of the main sprite's current frame; their sum is the gap to the first earlier
        // entry.
        int camIdx = sheets[9].frameIndex(sprites[5].animation, sprites[5].frame); 
        byte camOffX = sheets[9].frameOffsets[camIdx * 4];
        byte camOffY = sheets[9].frameOffsets[camIdx * 4 + 2];
        
        int camWidth = camOffX + camOffY;
        
        int bgX = (screenWidth - w) >> 1;
        int bgY = centerY - (h >> 1);
        
        setClip(graphics, bgX, bgY, w, h);
        
        // background
        sheets[9].drawFrame(graphics, 60, screenWidth >> 1, centerY, 0, 0, 0);
        
        // repeated tiles
        for(int var6 = lastDamage >> 8; var6 < screenWidth; var6 += sheets[9].frameWidth(72))
        {
            // Tiles start at lastDamage scaled down by 256 and repeat one frame-72 width apart up
            // to the right screen edge.
            sheets[9].drawFrame(graphics, 72, var6, centerY, 0, 0, 0);
        }

        if(mode != 7)
        {
            int DISTRICTINDEX = levelIndex;
            // Starts right of the main sprite by its extents plus the current entry's width, minus
            // the scroll amount; for example, center 120, extents 20, width 40 and scroll 15 give
            // 165.
            int var8 = (screenWidth >> 1) + camWidth + entryTable[DISTRICTINDEX][0] - (currStat[5] - (boxY[5] >> 8));

            // earlier entries, right of the center
            for(int lineNum = fontSize - 2; lineNum >= 0; lineNum--)
            {
                // A gap uses frame 63; otherwise, for example, entry type 7 maps to frame 62 + 7 -
                // 5 = 64.
                int fontCharIdx = 0;
                if(fontHeights[lineNum] == -1)
                    fontCharIdx = 63;
                else
                    fontCharIdx = 62 + entryTable[fontHeights[lineNum]][1] - 5;

                byte fontCamOffX = sheets[9].frameOffsets[fontCharIdx * 4];
                int drawX = var8 - fontCamOffX;
                sheets[9].drawFrame(graphics, fontCharIdx, drawX, centerY, 0, 0, 0);
                // The frame offset is subtracted for drawing and added back, so only the entry
                // width advances var8.
                var8 = drawX + fontCamOffX;
                
                if (fontHeights[lineNum] != -1) {
                    var8 += entryTable[fontHeights[lineNum]][0];
                }
                
                // Stops once the next piece would start past the right edge.
                if(var8 > screenWidth) break;
            }

            // current and next entry, left of the center
            int rawOffX = camOffX;
            // Neighbors are placed leftwards, starting 5 pixels left of the center plus camOffX.
            int neighborStartX = (screenWidth >> 1) + rawOffX - 5; 

            for(int neighborIdx = 0; neighborIdx < 2; neighborIdx++)
            {
                int targetID = levelIndex + neighborIdx;
                // Only entries below index 36 are drawn.
                if(targetID >= 36) break;

                int currentXPos;

                if(neighborIdx == 0)
                {
                    // The current entry is shifted by the scroll amount; the next one sits its own
                    // width further left.
                    currentXPos = neighborStartX - (currStat[5] - (boxY[5] >> 8));
                }
                else
                {
                    currentXPos = neighborStartX - entryTable[targetID][0];
                }

                if(currentXPos < 0) break; // Don't render off-screen

                int targetGfxIndex = 62 + entryTable[targetID][1] - 5;
                
                int targetWidth = sheets[9].frameOffsets[targetGfxIndex * 4 + 2] + rawOffX;
                int targetXFinal = currentXPos - targetWidth;
                sheets[9].drawFrame(graphics, targetGfxIndex, targetXFinal, centerY, 0, 0, 0);
                // targetXFinal + targetWidth equals currentXPos, so the next neighbor is measured
                // from where this one was placed.
                neighborStartX = targetXFinal + targetWidth; 

                // bit 1 ends the row here
                int behaviorFlags = entryTable[targetID][5];
                if((behaviorFlags & 2) != 0) break;
            }   
            int camIdx8 = sheets[9].frameIndex(sprites[5].animation, sprites[5].frame); 
            if(mode != 7)
            {
                camOffX = sheets[9].frameOffsets[camIdx8 * 4];
                camOffY = sheets[9].frameOffsets[camIdx8 * 4 + 2];
                int blockOffset = camOffX + camOffY;
                
                // effect sprites, placed beside the main sprite
                for (int localSlotIndex = 0; localSlotIndex < effects.length; localSlotIndex++)
                {
                    // Slots in state 0 or 1 are not shown; sprite 6 + i belongs to row i, so
                    // effects may have at most 19 rows.
                    if(effects[localSlotIndex][6] == 0 || effects[localSlotIndex][6] == 1)
                        continue;
                    
                    int Wy = effects[localSlotIndex][7] >> 8;
                    int DISTRICT_INDEX3 = 0;
                    
                    // Animation [3] is chosen only while the sprite is not already on [4] and the
                    // position has moved at least [2] pixels from zero; once on [4], the sprite
                    // stays there.
                    if(sprites[6 + localSlotIndex].animation != effects[localSlotIndex][4] 
                            && abs(effects[localSlotIndex][7]) >= abs(effects[localSlotIndex][2] << 8))
                    {
                        DISTRICT_INDEX3 = effects[localSlotIndex][3];
                        sprites[6 + localSlotIndex].setAnimation(DISTRICT_INDEX3, -1);
                    } else {
                        DISTRICT_INDEX3 = effects[localSlotIndex][4];
                        // In level 1, the switch of a state-3 slot from [3] back to [4] fires
                        // action 52.
                        if( levelIndex == 1 && effects[localSlotIndex][6] == 3 
                                && sprites[6 + localSlotIndex].animation == effects[localSlotIndex][3])
                            runAction(52, 1);
                        sprites[6 + localSlotIndex].setAnimation(DISTRICT_INDEX3, -1);
                    }
                    
                    int camIdx3 = sheets[9].frameIndex(sprites[6 + localSlotIndex].animation, sprites[6 + localSlotIndex].frame);
                    byte camOffX3 = sheets[9].frameOffsets[camIdx3 * 4];
                    byte camOffY3 = sheets[9].frameOffsets[camIdx3 * 4 + 2];
                    int blockOffset3 = camOffX3 + camOffY3;
                    
                    int localRawOffX3;
                    // A non-positive position puts the sprite left of the main sprite and a
                    // positive one right of it, offset by the position in pixels.
                    if(Wy <= 0)
                    {
                        localRawOffX3 = camOffX - blockOffset3 + Wy;
                    } else {
                        localRawOffX3 = blockOffset - camOffX3 + Wy;
                    } 
                      
                    int targetXFinal3 = localRawOffX3; 
                    int wy = centerY;

                    sprites[6 + localSlotIndex].x = (screenWidth >> 1) + targetXFinal3;
                    sprites[6 + localSlotIndex].y = wy;

                    resetSprite(sprites[6 + localSlotIndex]);
                }
            }
        }
        
        // The main sprite is drawn last, on top, at the strip center.
        sprites[5].x = screenWidth >> 1;
        sprites[5].y = centerY;
        sprites[5].draw();
        
        // Restores the full-screen clip for later drawing.
        setClip(graphics, 0, 0, screenWidth, screenHeight);
    }
    
    
    // Advances the effect slots; slots in state 3 move by their own speed, the others by delta.
    private static void updateEnemies(int delta)
    {
        // Every slot is moved, including slots in state 0.
        for(int var2 = 0; var2 < effects.length; ++var2)
        {
            int var3 = 0;
            // State-3 slots use their own speed [8]; all other slots move by delta.
            if(effects[var2][6] == 3)
                var3 = effects[var2][8];
            else
                var3 += delta;
        
            effects[var2][7] += var3;
            
            
            switch (effects[var2][6]) {
                case 3:
                    cutsceneDone = true;
                    // A slot finishes when its position is within 0..255 or its sign flipped in
                    // this step: for example, 100 moved by -300 gives -200, and 100 XOR -200 is
                    // negative.
                    if ( effects[var2][7] >> 8 == 0 || (effects[var2][7] ^ effects[var2][7]-var3) < 0 )
                    {
                        comboTimer = effects[var2][0];
                        effects[var2][6] = 0;
                        cutsceneDone = false;
                    }
                    break;
                case 2:
                case 4:

                    if ( effects[var2][7] >> 8 == 0 || (effects[var2][7] ^ effects[var2][7]-var3) < 0 )
                    {
                        comboTimer = effects[var2][0];
                        effects[var2][6] = 0;
                    }
                    // screenWidth << 7 is half the screen width scaled by 256, for example 120
                    // pixels on a 240-wide screen.
                    if(effects[var2][7] >= screenWidth << 7)
                    {
                        effects[var2][6] = 0;
                    }
                    break;
                case 1:
                    // A state-1 slot that crosses zero restarts at [1] pixels and stands still in
                    // state 3 until applySpeed gives it a speed.
                    if (  (effects[var2][7] ^ effects[var2][7]-var3) < 0 )
                    {
                        effects[var2][6] = 3;
                        if(levelIndex == 1)
                        {
                            comboTimer = 51;
                        }
                        effects[var2][7] = effects[var2][1] << 8;
                        effects[var2][8] = 0;
                    }
                break;
            }
            
        }
    }
    
    /**
     * Sets the speed of every state-3 slot to -426 * var2 (about 1.66 pixels per update when var2
     * is 1) when currStat[7] is 1 or 2 or bonusCounter is 2; otherwise it sets 0.
     */
    private static void applySpeed(int var1, int var2)
    {
        for(int var3 = 0; var3 < effects.length; ++var3)
        {
            if(effects[var3][6] == 3)
            {
                if(currStat[7] == 1 || bonusCounter == 2)
                    effects[var3][8] = -426 * var2;
                else if(currStat[7] == 2){
                    effects[var3][8] = -426 * var2; 
                } else { effects[var3][8] = 0; }
            }
        }
    
    }
        
    
    /**
     * Zero counts as positive and returns 1.
     */
    static int sign(int var0)
    {
        return var0 >= 0 ? 1 : -1;
    }
    
    static int abs(int var0)
    {
        return var0 < 0 ? -var0 : var0;
    }
   
    
    /**
     * Draws a loading screen on black, with either a 100-pixel bar filled qty pixels or a blinking
     * prompt once qty passes 100, and clears pendingAction.
     */
    private static void drawProgress(int qty, int y)
    {
        graphics.setColor(0);
        fillRect(graphics, 0, 0, screenWidth, screenHeight);
        
        // Text ids 936 to 949 and 286 are the ones drawResultScreen can choose, so their text line
        // is drawn under the bar.
        if( (actionCode >= 936 && actionCode <= 949) || actionCode == 286 )
        {
            if(locale == 2 && levelIndex < 36 )
                Events.trigger(20, false);
            drawTextLine();
            
        }

        // above 100 a blinking prompt replaces the bar
        if(qty > 100)
        {
            // The prompt is visible during the first half of each second.
            if(System.currentTimeMillis() % 1000L < 500L)
                drawText(1, getText(locale == 1 ? 27: 690), screenWidth >> 1, y, 17);
        } else
        {
            int var9 = qty * 100 / 100;
            int var5 = (screenWidth - 100) >> 1;
            graphics.setColor(16777215);
            
            // White frame one pixel around the bar, red for the remainder and green for the filled
            // part; qty 40 fills 40 of the 100 pixels.
            fillRect(graphics, var5-1, y-1, 100+2, 11);
            graphics.setColor(0xff0000);
            fillRect(graphics, var5, y, 100 ,9);
            
            graphics.setColor(0x00ff00);
            fillRect(graphics, var5, y, var9 ,9);
            drawText(1, qty + "%", screenWidth >> 1, y + 1, 17);
        }
        
        pendingAction = -1;
    }
    
    /**
     * Chooses the result text from locale and mode; when no case matches, actionCode becomes -1,
     * so drawProgress skips the text.
     */
    private static void drawResultScreen()
    {
        if(locale == 2)
        {
            // Picks one of the ids starting at 936, the range drawProgress checks.
            showTextId(random(936, 950), screenWidth >> 1, screenHeight >> 1, screenWidth - 20, screenHeight >> 1, 1);
        } else if(mode == 18 && locale == 1) {
            
            showTextId(286, screenWidth >> 1, screenHeight >> 1, screenWidth - 20, screenHeight >> 1, 1);
        } else {
            actionCode = -1;
        }    
    }
    
    
    
    /**
     * Fills names with five texts, drawing at random until each id differs from every id picked
     * before it, across both lists.
     */
    private static void pickRandomWords()
    {
        short[] var0 = new short[5];
        
        for(int var1 = 0; var1 < var0.length; ++var1)
        {
            // This is true for every index except 1, so only entry 1 comes from secondaryNames.
            if( var1 == 0 || var1 != 1 ||  1 != var1 )
                levelGrid[var1][2] = 0;
            else
                levelGrid[var1][2] = 1;
            
            short[] var2 = null;
            if( levelGrid[var1][2] == 0 ) var2 = primaryNames;
            else var2 = secondaryNames;
            
            
            // draw until the word differs from the ones already picked
            while(true)
            {
                
                boolean var3 = false;
                // var0 starts as zeros, so an id of 0 always counts as taken; each list needs
                // enough distinct nonzero ids for this loop to end.
                int var4 = random(0, var2.length);
                
                for(int var5 = 0; var5 < var0.length; ++var5)
                {
                    if(var2[var4] == var0[var5])
                    {
                        var3 = true;
                        break;
                    }
                }

                if(!var3)
                {
                    var0[var1] = var2[var4];
                    names[var1] = getText(var0[var1]);
                    break;
                }
            }
            
            
        }
    }
    
    private static void applySavedValues()
    {
        currStat[1] = choiceValues[0];
        levelGrid[6][0] = choiceValues[1];
        // bonus is divided by 100 with truncation, so 250 lowers currStat[12] by 2.
        currStat[12] -= bonus / 100;
    }
    
    
    /**
     * Starts the two-phase vertical slide: bit 4 first, then bit 8 once updateSlide switches
     * phases.
     */
    static void initSlide()
    {
        lastFrame = 4;
        slideTimer = 3;
    }
    
    /**
     * Call once per frame after initSlide; each phase takes three steps plus one call at zero that
     * switches to the next phase.
     */
    static void updateSlide()
    {
        if(slideTimer > 0)
        {
            --slideTimer;
            
            if((lastFrame & 1) != 0)
            {
                // Bit 1 moves from 0 to -360 in steps of 120 (-120, -240, -360); bit 2 runs 240,
                // 120, 0.
                slideOffset = -(360 - (360 * slideTimer) / 3);
            } else if((lastFrame & 2) != 0)
            {
                slideOffset = (360 * slideTimer) / 3;
            } else if((lastFrame & 4) != 0)
            {
                // With screenHeight 320, bit 4 gives 54, 107, 160, and bit 8 then gives 106, 53,
                // 0.
                slideOffset = (screenHeight >> 1) - ((screenHeight >> 1) * slideTimer) / 3;
            } else if((lastFrame & 8) != 0)
            {
                slideOffset = ((screenHeight >> 1) * slideTimer) / 3;
            }
        } else if(slideTimer == 0)
        {
            // Bit 4 is followed by bit 8 and bit 1 by bit 2; after those, lastFrame becomes 0 and
            // the slide ends.
            if(((lastFrame & 4) == 0) && ((lastFrame & 1) == 0))
                lastFrame = 0;
            else
            {
                if((lastFrame & 4) != 0)
                    lastFrame = 8;
                else
                    lastFrame = 2;
                
                slideTimer = 3;
            }
        }
    }
    
    
    
    /**
     * Decodes the slot headers of script var1 from chainData into the per-slot arrays and sets the
     * script's bit in flags.
     */
    static void loadScript(int var1)
    {
        activeScript = var1;
        // -3 clears bit 1, so a pending skip cannot swallow the first update of the new script.
        mapVersion &= -3;
        
        for(int var6 = 0; var6 < chainOffsets[activeScript].length; ++var6)
        {
            int vb = var6;
            int var5 = chainOffsets[activeScript][vb];
            // Header layout: opcode, operand, a two-byte actor id for opcode 2, one extra byte for
            // opcode 3, then the active byte; an opcode-2 header therefore uses five bytes.
            opcodes[vb] = chainData[var5++]; 
            operands[vb] = chainData[var5++]; 
            if(opcodes[vb] == 2)
            {
                short actorId = readShort(chainData, var5);
                var5 += 2;
                
                // currentActor is shared and is left on the match or on -1; if no actor matches,
                // rowOffsets keeps its old value.
                for(currentActor = firstActor; currentActor != -1; currentActor = actors[currentActor].next)
                {
                    if(actors[currentActor].id == actorId)
                    {
                        rowOffsets[vb] = (short)actors[currentActor].index;
                        break;
                    }
                }
            } else rowOffsets[vb] = -1;
            
            if(opcodes[vb] == 3)
                extras[vb] = chainData[var5++];
            else 
                extras[vb] = -1;
            
            // A zero wait makes the first updateScripts call run the slot at once.
            chainEnds[vb] = 0;

            compressedData[vb] = chainData[var5++];
            chainStarts[vb] = (short)var5;
            
        }
        flags |= 1 << activeScript; 
        
    }
    
    /**
     * Zeroes every slot's wait so that all active slots run on the next updateScripts.
     */
    private static void resetWaits()
    {
        for(int var0 = 0; var0 < chainOffsets[activeScript].length; chainEnds[var0++] = 0){}
    }
    
    
    // Returns true when no script runs or this update is skipped, else whether any slot is still active.
    private static boolean updateScripts()
    {
        if(activeScript == -1)
        {
            return true;
        } else if((mapVersion & 2) != 0)
        {
            mapVersion &= -3; 
            return true;
        } else
        {
            // The minimum starts at 65535, so any active slot's wait replaces it.
            jumpCount = '\uffff';
            boolean thereAreActiveScripts = false;
            
            for(int var0 = 0; var0 < chainOffsets[activeScript].length; ++var0)
            {
                boolean var1 = false;
                int i1 = var0;
                if(compressedData[i1] == 0)
                {
                    
                } else {
                    // A wait of 3 counts down to 2 and 1 and runs on the third update.
                    chainEnds[i1]--;
                    
                    if(chainEnds[i1] <= 0)
                    {
                        // Phase 0 may deactivate the slot; phase 1 is then skipped, and the slot
                        // neither counts as active nor affects jumpCount.
                        Events.runSlot(i1, 0);
                        if(compressedData[i1] == 0) {
                            var1 = false;
                            continue; 
                        }
                        
                        Events.runSlot(i1, 1);
                        
                    }
                    
                    
                    if(chainEnds[i1] < jumpCount)
                    {
                        jumpCount = chainEnds[i1];
                    }

                    var1 = true;
                }

                if(var1) 
                    thereAreActiveScripts = true;
            }

            return thereAreActiveScripts;
        }
    }
    
    /**
     * Sets stop bit 0 and clears activeScript, so updateScripts returns true from then on; the
     * slot arrays and flags keep their values.
     */
    static void stopScript()
    {
        if (activeScript == -1)
            return;
        
        mapVersion |= 1;
        activeScript = -1;
    }
    
    
    /**
     * Draws a horizontal bar of sprite frames: an end piece, repeated middle pieces and the mirrored end piece.
     * @param startTile Frame of the end piece; the middle piece is the next frame.
     * @param endTile Width the middle pieces have to cover.
     * @param tileX Center X position of the bar.
     * @param centerY Y position of the bar.
     */
    private static void drawSpriteColumn(int startTile, int endTile, int tileX, int centerY)
    {
        int middleTile = startTile + 1;
        int startTileWidth = sheets[9].frameWidth(startTile);
        int repeatTileWidth = sheets[9].frameWidth(middleTile);
        int DoorEdge = endTile;
        // Uses one more middle piece than the width needs, so the pieces always cover it: width 50
        // with 16-pixel pieces gives 4 (64 pixels). The middle frame needs a nonzero width.
        int repeats = DoorEdge / repeatTileWidth + 1;
        int totalWidth = startTileWidth * 2 + repeats * repeatTileWidth;
        // Centers the whole bar on tileX; 8-pixel ends with that middle give a total of 80 and a
        // start 40 pixels left of tileX.
        int startX = tileX - totalWidth / 2;
        sheets[9].drawFrame(graphics, startTile, startX, centerY, 0, 0, 0);
        startX += startTileWidth;

        for(int i = 0; i < repeats; ++i)
        {
            sheets[9].drawFrame(graphics, middleTile, startX, centerY, 0, 0, 0);
            startX += repeatTileWidth;
        }

        // The mirrored end piece is passed transform 1 and drawn one end-piece width past the last
        // middle piece.
        sheets[9].drawFrame(graphics, startTile, startX + startTileWidth, centerY, 1, 0, 0);
    }
    
    /**
     * Draws the rows of currentMenu downward from startY, cursorX apart, and stops after
     * bonusPoints2 rows.
     */
    private static void drawMenuItems(int itemImage, 
            int selectedImage, int upDirection, int centerX, int startY, int width)
    {
        int var9 = startY - 0 * cursorX;
        int var6 = 0;
        for(int var4 = 0; var4 < levelInfo[currentMenu][0]; ++var4)
        {
            // A hidden item is still drawn when colCount equals the item count, which is the case
            // when configureMenu did not drop hidden items.
            if((levelInfo[currentMenu][2] & (1 << var4)) != 0 ||
                    (levelInfo[currentMenu][2] & (1 << var4)) == 0 && colCount == levelInfo[currentMenu][0])
            {
                // background of every shown item
                if(itemImage != -1)
                {
                    drawSpriteColumn(itemImage, width, centerX, var9);
                }

                // highlight of the selected item
                if(selectedImage != -1 && var6 + firstVisible == levelInfo[currentMenu][1])
                {
                    // The shown-row counter plus firstVisible is compared with the selected index;
                    // boxW and boxH record where the highlight went.
                    drawSpriteColumn(selectedImage, width, centerX, var9);
                    boxW = centerX;
                    boxH = var9;
                }

                var9 += cursorX;
                ++var6;
            }
            
            if(var6 == bonusPoints2) { return; }
        }
    }
    
    
    static void drawMenuBox()
    {
        sprites[2].setAnimation(10, -1);
        // menuY is shifted by +5 or -3 for drawing only and restored afterward, so the stored
        // anchor never drifts.
        if(phase2 == 11 && mode == 9)
        {
            menuY -= -5;
        } else
        {
            menuY -= 3;
        }
        boxW = menuX;
        // Frames 55 and 57 are the row and highlight pieces, sized to the widest label.
        drawMenuItems(55, 57, 0, boxW, menuY, measureMenuWidth());
        // boxW was reset to menuX before drawing, so this passes the highlight's X shift from the
        // anchor.
        Events.update(boxW - menuX, 0, 1);
        if(phase2 == 11 && mode == 9)
        {
            menuY -= 5;
        } else
        {
            menuY += 3;
        }
        
        // The highlight sprite follows the highlighted row only when more than one item is shown.
        if (colCount > 1)
        {
            sprites[2].x = menuX;
            sprites[2].y = boxH;
            resetSprite(sprites[2]);
        }
            
    }
    
    
    
    
    /**
     * Returns the widest label of the shown items, read from SpriteSheet.textWidth after each
     * measureText call, or 0 when no item is shown.
     */
    private static int measureMenuWidth()
    {
        int var2 = 0;
    
        for(int var3 = 0; var3 < levelInfo[currentMenu][0]; ++var3)
        {
            if((levelInfo[currentMenu][2] & (1 << var3)) != 0)
            {
                String var4 = getText(actionTable[currentMenu][var3] & 0xff);
                font.measureText(var4, null);
                if(var2 < SpriteSheet.textWidth)
                    var2 = SpriteSheet.textWidth;
            }
        }
        
        return var2;
    }
    
    // Moves the selection of the given menu on key input; returns true when it moved.
    static boolean handleMenuInput(int menu)
    {
        if(Platform.resetSelection)
        {
            // Some menus restart on a fixed item when the selection is reset.
            if(menu == 50 || menu == 11 )
                levelInfo[menu][1] = 1; 
            else if(menu == 46 || menu == 30 )
                levelInfo[menu][1] = 0;
            
            pendingAction = -1;
        }

        int var1 = 0;
        // (1 << count) - 1 masks the first count items; if none of them is shown, there is nothing
        // to select.
        if((levelInfo[menu][2] & (1 << levelInfo[menu][0]) - 1) == 0)
            return false;
        
        // Bit 0 of [3] chooses which pair of keys steps forward and which pair steps back.
        if((levelInfo[menu][3] & 1) == 0 && (Platform.isKeyPressed(2) || Platform.isKeyPressed(14)) ||
                (levelInfo[menu][3] & 1) != 0 && (Platform.isKeyPressed(4) || Platform.isKeyPressed(12)))
        {
            var1 = 1;
            pendingAction = -1;
        } else if((levelInfo[menu][3] & 1) == 0 && (Platform.isKeyPressed(1) || Platform.isKeyPressed(8)) ||
               (levelInfo[menu][3] & 1) != 0 && (Platform.isKeyPressed(3) || Platform.isKeyPressed(10)))
        {
            var1 = -1;
            pendingAction = -1;
        }

        if((cursorY & 2) != 0)
        {
            var1 = -var1;
        }

        if(var1 != 0)
        {
            gameOver2 = true;
            int var2 = menuWidth = levelInfo[menu][1];

            // skip hidden items
            do
            {
                // Adding the count keeps the index non-negative: with 4 items, 0 - 1 + 4 gives 3
                // and 3 + 1 + 4 gives 0. Hidden items are skipped, and in phase2 6 item 0 is
                // passed over.
                var2 = (var2 + var1 + levelInfo[menu][0]) % levelInfo[menu][0];

                if(phase2 == 6 && var2 == 0)
                {
                    var2 = (var2 + var1 + levelInfo[menu][0]) % levelInfo[menu][0];
                }
            } while((levelInfo[menu][2] & (1 << var2)) == 0);

            // no wrap-around for menus with bit 1 set
            if((levelInfo[menu][3] & 2) != 0 && ((var2 - menuWidth) / abs(var2 - menuWidth)) != var1)
            {
                // A wrap moves against the key direction: 3 to 0 on +1 gives (0 - 3) / 3 = -1, so
                // the step is refused.
                return false;
            }

            levelInfo[menu][1] = (byte)var2;
            if(currentMenu == menu)
            {
                // Scrolls the window so the selection stays visible: with 3 rows, firstVisible 1
                // and selection 5, firstVisible becomes 3.
                if(firstVisible > levelInfo[menu][1])
                    firstVisible =  levelInfo[menu][1];
                if(firstVisible + bonusPoints2 - 1 <  levelInfo[menu][1])
                    firstVisible = levelInfo[menu][1] - bonusPoints2 + 1;
            }

            return true;
        } else if(currentMenu == menu)
        {
            var1 = 0;

            // Counts the leading hidden items; the earlier return guarantees a shown item, so this
            // loop ends.
            for(firstVisible = 0; (levelInfo[menu][2] & (1 << var1)) == 0; ++var1)
            {
                ++firstVisible;
            }

            if(firstVisible > levelInfo[menu][1])
                firstVisible = levelInfo[menu][1];
            if(firstVisible + bonusPoints2 - 1 <  levelInfo[menu][1])
                firstVisible = levelInfo[menu][1] - bonusPoints2 + 1;
        }

        return false;
    }
    
    
    /**
     * Row spacing is the font's line height plus its gap plus 1; hidden items are dropped, and
     * align flags 3 center the menu vertically.
     */
    static void openMenu(int newCurrentMenu, int newMenuX, int newMenuY)
    {
        configureMenu(newCurrentMenu, newMenuX, newMenuY, true, font.lineHeight() + font.lineGap() + 1, 3);
    }
    
    static void configureMenu(int newCurrentMenu, int newMenuX, int newMenuY,
            boolean skipHidden, int newCursorX, int newAlignFlags)
    {
        // Only a change of menu or position resets the state, so repeated calls each frame keep
        // the selection and the scroll position.
        if(newCurrentMenu != currentMenu
            || menuX != newMenuX
            || menuY != newMenuY)
        {
            currentMenu = newCurrentMenu;
            menuX = newMenuX;
            menuY = newMenuY;
            dashCount = 0;
            cursorX = newCursorX;
            
            colCount = levelInfo[currentMenu][0];
            
            if(skipHidden)
            {
                // bit i of [2] marks item i as shown
                for(int i = 0; i < levelInfo[currentMenu][0]; ++i)
                {
                    // Each hidden item lowers colCount; if the selected item is hidden, it moves
                    // to the first shown item, after which this check fails for later items.
                    if((levelInfo[currentMenu][2] & (1 << i)) == 0)
                        --colCount;
                    else if((levelInfo[currentMenu][2] & (1 << levelInfo[currentMenu][1])) == 0)
                        levelInfo[currentMenu][1] = (byte)i;
                }
            }

            menuWidth = levelInfo[currentMenu][1];
            alignFlags = newAlignFlags;
            // Flag 2 centers the rows on menuY and flag 0x20 ends them there: 4 rows 12 apart move
            // menuY up by 24 or 48.
            if((newAlignFlags & 2) != 0)
            {
                menuY -= colCount * cursorX / 2;
            } else if((alignFlags & 0x20) != 0)
            {
                menuY -= colCount * cursorX;
            }

            cursorY = 0;
            firstVisible = 0;
            // The window starts at the top and allows every item.
            bonusPoints2 = levelInfo[currentMenu][0];
        }
    }
    
    // Plays the bump animation when stepping the selection would wrap around.
    private static void playWrapAnimation(int menu, boolean backwards)
    {
        int step;
        if(backwards)
        {
            step = -1;
        } else
        {
            step = 1;
        }
        // Repeats the stepping of handleMenuInput without changing the selection, though menuWidth
        // is overwritten.
        int next = menuWidth = levelInfo[menu][1];
        do
        {
            next = (next + step + levelInfo[menu][0]) % levelInfo[menu][0];
            if(phase2 == 6 && next == 0)
            {
                next = (next + step + levelInfo[menu][0]) % levelInfo[menu][0];
            }
        } while((levelInfo[menu][2] & (1 << next)) == 0);
        
        // Only menus that forbid wrapping get animation 42 for a forward bump or 41 for a backward
        // one.
        if((levelInfo[menu][3] & 2) != 0 && (next - menuWidth) / abs(next - menuWidth) != step)
        {
            if(step > 0)
            {
                sprites[2].setAnimation(42, -1);
                return;
            }
            sprites[2].setAnimation(41, -1);
        }
    }
}
