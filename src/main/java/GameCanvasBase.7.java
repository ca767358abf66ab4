/*
 * Holds the game's shared static state (sprite sheets, stat arrays, the high-score table, scene
 * script tables and map data) plus helpers that load scenes, change stats and draw the score and
 * group screens. loadScene opens a resource pack and can rebuild the actors. It then walks a
 * script blob to index each chain's entries and size scratch arrays, and for some scenes loads a
 * tile map and places the camera. adjustStat applies a change to stats at once and queues the same
 * amount in 8-bit fixed point in boxY, which updateStats drains over several frames while setting
 * pendingAction bits. Date text treats stats[10] as a day count split across the month lengths
 * held in dataBlock.
 */
import javax.microedition.lcdui.Graphics;

public class GameCanvasBase extends Platform {

    static boolean paused;
    static Point[] sprites = new Point[25];
    /**
     * Sheets indexed by image id; flags2 and bufB below keep per-sheet state at the same 97
     * indexes.
     */
    static SpriteSheet[] sprites2 = new SpriteSheet[97];
    /**
     * Per-sheet state bits written only by setFlags: the low two bits hold the type, and bit 2
     * survives every setFlags call.
     */
    private static byte[] flags2 = new byte[97];
    /**
     * Per-sheet mask, stored by setFlags in the high nibble; setFlags reads the low nibble when
     * type is 1.
     */
    static private byte[] bufB = new byte[97];
    static SpriteSheet font;
    static int hintCount;
    static int cameraX2;
    static int mode;
    static int clearedCount;
    static int subState;
    static int pendingAction;
    /**
     * Stat values by index; adjustStat gives indexes 0, 1, 5, 10 and 12 side effects on other
     * entries.
     */
    static int[] stats = new int[33];
    /**
     * Part of each stat's last change still to be animated, in 8-bit fixed point; updateStats
     * drains it toward zero.
     */
    static int[] boxY = new int[33];
    /**
     * Frames left over which the matching boxY amount is drained.
     */
    static int[] frameCounts = new int[33];
    /**
     * Rows of value and status; column 1 equal to 6 leaves a row out of scoring, and row 6 column
     * 0 follows stat 0.
     */
    static int[][] levelGrid = new int[9][3];
    static byte[] digitBuffer = new byte[13];
    static int bonusPoints3;
    static int timer;
    static int cursorX2;
    static int cursorY2;
    static int pendingCount;
    static int coinCount;
    static String[] names = new String[5];
    static String[] highScoreNames = new String[5];
    /**
     * Sorted highest first; highScoreRanks and highScoreNames are shifted in step so the three
     * arrays stay parallel.
     */
    static int[] highScores = new int[5];
    static byte[] highScoreRanks = new byte[5];
    private static int bestTime;
    private static int locale;
    static int enemyCount;
    static int flashCounter;
    static int[] enemyTypes;
    static String groupName;
    static int lastChoice;
    /**
     * The first twelve bytes are read as month lengths by the date helpers.
     */
    static byte[] dataBlock;
    static int pageIndex;
    static int nextScene;
    private static String[] dialogLines;
    static int currentScene;
    static int sceneTick;
    static int comboCount;
    static boolean statsChanged;
    static int delayTicks;
    static byte bestSlot;
    static int bonusTimer;
    static int flashTimer;
    private static int frameBudget;
    static private int[][] effects;
    private static boolean cutsceneDone;
    /**
     * loadScene sets this to the chain count read from the first byte of the scene script.
     */
    static int bossIndex;
    static int levelIndex;
    static byte[] chainData;
    /**
     * For each chain, the offsets into chainData where each of its entries starts.
     */
    static short[][] chainOffsets;
    static short[] chainStarts;
    static short[] chainEnds;
    static int jumpCount;
    static byte[] opcodes;
    static byte[] operands;
    static short[] rowOffsets;
    static byte[] extras;
    static byte[] compressedData;
    static int flags;
    static byte[][] levelInfo;
    static int currentMenu;
    static int boxW;
    private static int lastDamage;
    static Actor[] actors;
    private static int nextMode;
    static int bonus2;
    static int bonusCounter;
    static int activeScript;
    static int[] playerStats;
    static short[][] blockDeltas;
    static int difficulty;
    static byte[] mapBytes;
    static byte[] mapCells;
    static byte[] tileCells;
    static Actor cameraActor;
    private static int lastTarget;

    /**
     * Sheets without bit 2 in flags2 only have bit 0 cleared; the rest take type 2 with mask 15.
     */
    private static void resetFlags() {

        for ( int index = 0; index < 97; index++ ) {

            setFlags( index, 2, 0, 15 );

        }

    }


    // Low two bits of flags2 hold the type, bit 2 is kept; bufB keeps the mask in its high nibble.
    static void setFlags( int index, int type, int extra, int mask ) {

        boolean newVal;

        if ( type == 1 ) {

                // True when mask has a bit missing from bufB's low nibble; for example, a low
                // nibble of 3 with mask 4 gives true.
                newVal = ( ~( bufB[index] & 15 ) & mask ) != 0;

                // With bit 2 set and no new mask bit, the call only clears bit 1 and returns,
                // leaving type and mask as they were.
                if ( ( flags2[index] & 4 ) != 0 && !newVal ) {
                    if ( ( flags2[index] & 2 ) != 0 ) {
                        flags2[index] &= 65533;
                    }
                    return;
                }

        } else if ( type == 2 ) {
            // Type 2 takes effect only when bit 2 is set; otherwise bit 0 is cleared and nothing
            // else changes.
            if ( ( flags2[index] & 4 ) == 0 ) {
                if ( ( flags2[index] & 1 ) != 0 ) {
                    flags2[index] &= 65534;
                }
                return;
            }
        }

        // Clears the two type bits before the new type is merged in.
        flags2[index] &= 65532;
        // Bit 2 is carried over, and extra is ORed in unmasked, so it can set any bit.
        flags2[index] = ( byte ) ( type | ( flags2[index] & 4 ) | extra );
        // Only the low four bits of mask survive the shift into a byte.
        bufB[index] = ( byte ) ( mask << 4 );

    }

    /**
     * Binds the point to sheet imageIndex, starts animation x and places it at (ax, ay).
     */
    static void drawSprite( Point point, int imageIndex, int x, int ax, int ay ) {
        point.setSheet( sprites2[imageIndex] );
        point.setAnimation( x, -1 );
        point.x = ax;
        point.y = ay;
    }

    /**
     * Advances the point's animation to the current platform time, then draws it.
     */
    static void resetSprite( Point point ) {
        point.update( Platform.currentTime );
        point.render();
    }

    /**
     * Text is reloaded only when the locale actually changes, so repeated calls cost nothing.
     */
    private static void setLocale( int newLocale ) {

        if ( locale != newLocale ) {

            locale = newLocale;

            Platform.loadText( "/EN", locale );

        }

    }

    /**
     * keepState true keeps the current actors and rebuilds only the script tables and the map.
     */
    private static void loadScene( int sceneId, boolean keepState ) {

        currentScene = sceneId;

        // Groups months into quarters of the year: (m + 1) / 4 maps months 0–2 to 0, 3–6 to 1,
        // 7–10 to 2 and 11 to 3.
        nextMode = ( getMonthIndex( stats[10] ) + 1 ) / 4;
        // The pack stays open through every resource load below and is closed at the end.
        Platform.openPack( "/7" );

        if ( !keepState ) {

            clearSprites();

            byte[] header = Platform.loadResource( sceneId + 0 );

            // Resets the read cursor that each Actor constructor advances, so actors are read from
            // the start of the header.
            cameraX2 = 0;

            // Each Actor reads its own record and advances cameraX2.
            while ( cameraX2 < header.length ) {
                new Actor( header );
            }

        }

        // The script for a scene sits seven resource ids after its actor header.
        byte[] data = Platform.loadResource( sceneId + 7 );

        int pos = 0;
        byte maxCount = 0;

        chainData = data;

        pos++;
        chainOffsets = new short[bossIndex = data[0]][];


        byte count;

        for ( int chain = 0; chain < bossIndex; chain++ ) {

            // Tracks the largest entry count over all chains, so the scratch arrays allocated
            // afterwards fit any chain.
            if ( ( count = data[pos++] ) > maxCount ) {
                maxCount = count;
            }

            chainOffsets[chain] = new short[count];

            for ( int entry = 0; entry < count; entry++ ) {
                // Stores where the entry starts, so later code can jump straight to it without
                // walking the blob again.
                chainOffsets[chain][entry] = ( short ) pos;

                // Each entry begins with a kind byte and one more byte; kind 2 carries two extra
                // bytes and kind 3 carries one.
                byte kind = data[pos++];
                pos++;

                if ( kind == 2 ) {

                    pos += 2;

                } else if ( kind == 3 ) {

                    pos++;

                }

                // Each step is two bytes, then an unsigned argument count, then that many opcodes
                // with their operands.
                byte stepCount = data[pos++];

                for ( int step = 0; step < stepCount; step++ ) {

                    pos += 2;

                    // Masked to read the count as unsigned, so values 128–255 are not treated as
                    // negative.
                    int argCount = data[pos++] & 255;

                    for ( int arg = 0; arg < argCount; arg++ ) {

                        int opcode;

                        // Skip the operand bytes of each opcode.
                        switch ( opcode = data[pos++] & 255 ) {

                            // Opcodes with no case carry no operand bytes; each size here must
                            // match the data, or every offset recorded afterwards is shifted.
                            case 11:
                                pos += 4;
                                break;

                            case 12:
                                pos += 4;
                                break;

                            case 13:
                                pos += 5;
                                break;

                            case 21:
                                pos += 4;
                                break;

                            case 22:
                                pos++;
                                break;

                            case 23:
                                pos++;
                                break;

                            case 24:
                                pos++;
                                break;

                            case 31:
                                pos += 4;
                                break;

                            case 32:
                                pos++;
                                break;

                            case 34:
                                pos += 3;
                                break;

                            case 35:
                                pos += 5;
                                break;

                            case 36:
                                pos += 7;
                                break;

                            case 37:
                                pos++;
                                break;

                            case 38:
                                pos += 3;
                                break;

                            case 39:
                                pos += 5;
                                break;

                            case 41:
                                pos += 4;
                                break;

                            case 42:
                                pos++;
                                break;

                            case 43:
                                pos++;
                                break;

                            case 44:
                                pos++;
                                break;

                            case 101:
                                pos += 3;
                                break;

                            case 102:
                                pos += 3;
                                break;

                            case 103:
                                pos += 2;
                                break;

                            case 104:
                                pos += 2;
                                break;

                            case 105:
                                pos++;
                                break;

                            case 106:
                                pos++;
                                break;

                            case 107:
                                pos++;
                                break;

                        }

                    }

                }

            }

        }

        // All scratch arrays share the largest entry count; when no chain has entries they all
        // have length 0.
        opcodes = new byte[maxCount];
        operands = new byte[maxCount];
        rowOffsets = new short[maxCount];
        extras = new byte[maxCount];
        chainStarts = new short[maxCount];
        chainEnds = new short[maxCount];
        compressedData = new byte[maxCount];
        flags = 0;

        if ( sceneId == 6 ) {

            // Each difficulty owns three consecutive resources (layout, cells, tiles); difficulty
            // 2 gives ids 20, 21 and 22.
            int baseIndex = 14 + difficulty * 3;
            int mapIdx = 44;
            int spriteIdx = 80;
            int blockIdx = baseIndex;

            // The view's tile size comes from frame 0 of sheet 80.
            Point.initView( Actor.viewWidth, Actor.viewHeight, sprites2[spriteIdx].frameWidth( 0 ), sprites2[spriteIdx].frameHeight( 0 ) );

            byte[] layout = Platform.loadResource( blockIdx + 0 );

            byte[] cells2;

            mapCells = cells2 = Platform.loadResource( blockIdx + 1 );

            // Same length as the map cells and filled with -1.
            tileCells = new byte[cells2.length];

            for ( int k = 0; k < tileCells.length; k++ ) {
                tileCells[k] = -1;
            }

            byte[] tiles = Platform.loadResource( blockIdx + 2 );

            mapBytes = Platform.loadResource( mapIdx );

            Point.loadMap( 0, layout, cells2, tiles, sprites2[spriteIdx], true, 16, 0, 0 );

            // Actor movement is bounded by the map size held in entries 4 and 5 of map 0's info.
            Actor.boundLeft = 0;
            Actor.boundTop = 0;
            Actor.boundRight = Point.mapInfo[0][4];
            Actor.boundBottom = Point.mapInfo[0][5];

            // Actor coordinates carry 8 fractional bits, so shifting by 8 gives whole pixels for
            // the camera.
            Point.setCamera( 0, cameraActor.coords[0][0] >> 8, cameraActor.coords[0][1] >> 8 );

        }

        // Scenes 1, 2 and 4 each load a map from their own triple of resources, three ids apart,
        // drawn with sheet 92.
        if ( sceneId == 1 ) {
            loadMapScene( 0, 45, 92 );
        }

        if ( sceneId == 2 ) {
            loadMapScene( 0, 48, 92 );
        }

        if ( sceneId == 4 ) {
            loadMapScene( 0, 51, 92 );
        }

        // Closes the pack opened at the start of this method.
        Platform.closePack();

    }

    /**
     * Loads the layout, cells and tiles at mapIndex, mapIndex + 1 and mapIndex + 2 with 16×16
     * tiles and sheet 92, and clamps actors to the map.
     */
    private static void loadMapScene( int unused, int mapIndex, int unusedSheet ) {

        setFlags( 92, 1, 0, 1 );

        resetView();

        Platform.openPack( "/7" );
        Point.initView( Actor.viewWidth, Actor.viewHeight, 16, 16 );

        byte[] layout = Platform.loadResource( mapIndex );

        mapCells = Platform.loadResource( mapIndex + 1 );

        byte[] cells = mapCells;
        Point.loadMap( 0, layout, cells, Platform.loadResource( mapIndex + 2 ), sprites2[92], true, 16, 0, 0 );

        Actor.boundLeft = 0;
        Actor.boundTop = 0;
        Actor.boundRight = Point.mapInfo[0][4];
        Actor.boundBottom = Point.mapInfo[0][5];

        // Clears the two positions that updateScroll moves toward their targets.
        bonusPoints3 = 0;
        timer = 0;

        Point.setCamera( 0, cameraActor.coords[0][0], cameraActor.coords[0][1] );

    }

    /**
     * Selects the font style, then draws through the shared platform graphics context.
     */
    static void drawText( int fontId, String text, int x, int y, int align ) {
        font.setStyle( fontId );
        font.drawString( Platform.graphics, text, x, y, align, true );
    }

    /**
     * Draws the number with style 1 and anchor 3.
     */
    static void drawValue( int value, int x, int y, int align ) {
        font.setStyle( 1 );
        font.drawString( Platform.graphics, "" + value, x, y, 3, true );
    }

    static int getDayStringId() {
        // 793 when no script is active (negative id), otherwise 792.
        return activeScript < 0 ? 793 : 792;
    }

    static String getDateText( int variant ) {
        String buffer;

        // mode 7 shows text 265 once clearedCount reaches 6, otherwise 1005; the final else, text
        // 663, covers variant 1 on menu 3 when that menu's info kind is 3 or 4.
        if ( mode == 7 ) {

            buffer = clearedCount == 6 ? Platform.getText( 265 ) : Platform.getText( 1005 );

        } else if ( variant != 1 || currentMenu != 3 || levelInfo[currentMenu][1] != 3 && levelInfo[currentMenu][1] != 4 ) {

            int day;
            // Subtracts the part of a day change still animating, so the shown date follows the
            // animation; stats[10] 40 with boxY[10] 5 << 8 gives day 35.
            int monthId = getMonthIndex( ( day = stats[10] - ( boxY[10] >> 8 ) ) );

            int dayOfYear = day % 365;
            int dayInMonth = 0;

            int m = 0;

            // Subtracts month lengths until the remainder fits; day 35 with a 31-day first month
            // gives day 4 of month 1, shown as "05".
            for ( m = 0; m < 12; m++ ) {

                if ( dayOfYear < dataBlock[m] ) {
                    dayInMonth = dayOfYear;
                    break;
                }

                dayOfYear -= dataBlock[m];

            }

            // Prefixing "0" and keeping the last two characters pads the day: 5 gives "05", and 12
            // gives "012", which becomes "12".
            String dayText = "0" + ( dayInMonth + 1 );

            buffer = Platform.getText( monthId + 233 ) + " " + dayText.substring( dayText.length() - 2 );

        } else {

            buffer = Platform.getText( 663 );

        }

        return buffer;

    }

    /**
     * Uses the same month walk as getDateText; a day past the sum of all twelve lengths falls back
     * to month 0.
     */
    private static int getMonthIndex( int dayCount ) {
        int dayOfYear = dayCount % 365;
        int monthId = 0;
        int m = 0;

        for ( m = 0; m < 12; m++ ) {

            if ( dayOfYear < dataBlock[m] ) {
                monthId = m;
                break;
            }

            dayOfYear -= dataBlock[m];

        }

        return monthId;
    }

    /**
     * Total days before month months; months 2 gives dataBlock[0] + dataBlock[1].
     */
    private static int sumMonthDays( int months, int unused ) {
        int total = 0;

        for ( int m = 0; m < months; m++ ) {
            total += dataBlock[m];
        }

        int result = total;

        return result;

    }

    static void adjustStat( int index, int delta, int value ) {
        statsChanged = true;

        // Trims the delta so the stat never drops below zero; a stat of 3 with delta -5 is changed
        // by -3.
        if ( stats[index] + delta < 0 ) {
            delta = -stats[index];
        }

        stats[index] += delta;

        // Stat 5 moves stats 6 and 21 by the same trimmed amount in the opposite direction.
        if ( index == 5 ) {
            stats[6] -= delta;
            stats[21] -= delta;
        }

        // Queues the change in 8-bit fixed point for updateStats, to be drained over value frames.
        boxY[index] += delta << 8;
        frameCounts[index] = value;

        if ( index == 10 ) {

            // Day changes add to the total in stats[22] and, for activity 1 or 3, to stats[25] or
            // stats[24].
            stats[22] += delta;

            if ( stats[7] == 1 ) {
                stats[25] += delta;
            } else if ( stats[7] == 3 ) {
                stats[24] += delta;
            }

        } else if ( index == 1 ) {

            // Stat 1 is capped by stats[2]; boxY still animates the full delta.
            if ( stats[index] > stats[2] ) {
                stats[index] = stats[2];
            }

            bonusTimer = 1000;

            if ( delta < 0 ) {
                // Losses of stat 1 build up in stats[17].
                stats[17] += Math.abs( delta );
            }

        } else if ( index == 0 ) {

            // Stat 0 also feeds levelGrid[6][0], which is capped by stats[3].
            levelGrid[6][0] += delta;

            if ( levelGrid[6][0] > stats[3] ) {
                levelGrid[6][0] = stats[3];
            }

            flashTimer = 1000;

        } else if ( index == 12 ) {

            // Losses of stat 12 build up in stats[23] (subtracting a negative delta) and gains in
            // stats[32].
            if ( delta < 0 ) {
                stats[23] -= delta;
            } else {
                stats[32] += delta;
            }

        }

    }

    static void updateStats() {
        int row;

        for ( int index = 0; index < 33; index++ ) {

            if ( boxY[index] != 0 ) {

                // The count drops before the division below; value 4 with boxY 1024 drains 341,
                // 341 and 342 over three frames, reaching zero when the count hits 1.
                frameCounts[index]--;

                if ( index == 5 ) {

                    // Stat 5 passes its negated share for this frame to advanceTicks and raises
                    // pendingAction bit 4.
                    advanceTicks( -boxY[index] / frameCounts[index] );

                    pendingAction |= 4;

                } else if ( index == 1 ) {

                    pendingAction |= 1;

                } else if ( index == 10 ) {

                    // While a day change animates with bonusCounter at 2, enemies are updated with
                    // no time delta every frame.
                    if ( bonusCounter == 2 ) {
                        updateEnemies( 0 );
                    }

                    // Ticks effects only when this frame's drain crosses a whole-unit boundary;
                    // boxY 600 with a share of 200 goes from 2 to 1 in the integer part.
                    if ( ( boxY[index] - 1 >> 8 ) - ( boxY[index] - boxY[index] / frameCounts[index] - 1 >> 8 ) >= 1 && bonus2 != 1 ) {

                        for ( row = 0; row < effects.length; row++ ) {

                            // Effects in state 0 or 1 are skipped.
                            if ( effects[row][6] != 1 && effects[row][6] != 0 ) {

                                // Counters of 10 or more always count down; smaller counters count
                                // down only while stats[5] is nonzero, otherwise the effect is
                                // reset to state 0.
                                if ( effects[row][5] != 0 && ( effects[row][5] >= 10 || stats[5] != 0 ) ) {

                                    effects[row][5]--;

                                } else {

                                    if ( effects[row][6] == 3 ) {
                                        cutsceneDone = false;
                                    }

                                    effects[row][6] = 0;

                                }

                            }

                        }

                    }

                    pendingAction |= 1;

                }

                boxY[index] -= boxY[index] / frameCounts[index];

            }

            // Recaps stat 1 every frame, so it follows stats[2] even when stats[2] drops.
            if ( index == 1 && stats[1] > stats[2] ) {
                stats[1] = stats[2];
            }

        }

    }

    static void setActivity( int value, boolean notify ) {

        // The previous activity is saved only on a real change, so a repeated call keeps the older
        // value in stats[8].
        if ( value != stats[7] ) {
            stats[8] = stats[7];
        }

        stats[7] = value;
        lastTarget = value + 1;

        // When bonus2 is 5 or 7, nothing is notified; positive activities switch to state 3 unless
        // bonus2 is already 3, and zero or negative ones switch to state 1.
        if ( notify && bonus2 != 5 && bonus2 != 7 ) {

            if ( stats[7] > 0 ) {

                if ( bonus2 != 3 ) {
                    setState( 3, 0 );
                }

            } else {

                setState( 1, 0 );

            }

        }

        bestTime |= 1;
        pendingAction |= 1;

    }

    static int[] computeScores() {
        int totalScore = 0;
        int count = 0;
        int sumRatings = 0;

        for ( int row = 0; row < 5; row++ ) {

            // Rows 0–4 with status other than 6 score 200 plus 100 per 50 points of value; a value
            // of 120 gives rating 2 and adds 400.
            if ( levelGrid[row][1] != 6 ) {

                int rating = levelGrid[row][0] / 50;

                count++;
                sumRatings += rating;
                totalScore += 200 + rating * 100;

            }

        }

        // The average rating is capped at 3.
        int avgBonus = sumRatings / count;

        if ( avgBonus > 3 ) {
            avgBonus = 3;
        }

        totalScore += 50;
        totalScore += stats[1] / 25;
        totalScore += stats[12] / 5;

        // The whole total is multiplied by playerStats[1] + 1.
        totalScore *= playerStats[1] + 1;

        int[] result = new int[]{totalScore, count, avgBonus};

        return result;

    }

    static int computeRating() {
        // Starts at 5000 and loses 10 per elapsed day (stats[10] minus stats[11]); 30 days gives
        // 4700.
        int rating = 5000 - ( stats[10] - stats[11] ) * 10;

        rating += stats[12];

        int row;

        for ( row = 2; row < 5; row++ ) {

            if ( levelGrid[row][1] != 6 ) {
                rating += 500;
            }
        }

        rating += stats[28] * 50;

        for ( row = 0; row < 6; row++ ) {

            if ( blockDeltas[row][0] == 2 ) {
                rating += 150;
            }

        }

        rating += stats[29] * 30 + stats[30] * 20 + stats[31] * 10;
        // Adds half the rating once for each unit of playerStats[16].
        rating += ( rating / 2 ) * playerStats[16];

        if ( rating < 0 ) {
            rating = 0;
        }

        // The first matching condition wins; the percentage tests compare stats[24] and stats[25]
        // with elapsed days.
        bestSlot = 0;

        if ( stats[23] == 0 ) {
            bestSlot = 1;
        } else if ( stats[23] >= 1000 ) {
            bestSlot = 2;
        } else if ( 100 * stats[24] / ( stats[10] - stats[11] ) > 75 ) {
            bestSlot = 3;
        } else if ( stats[26] >= 6 ) {
            bestSlot = 4;
        } else if ( 100 * stats[25] / ( stats[10] - stats[11] ) > 75 ) {
            bestSlot = 5;
        } else if ( stats[27] >= 6 ) {
            bestSlot = 6;
        }

        return rating;

    }

    private static void drawScoreScreen() {
        // Draws two panel frames of sheet 90, a title, eight labels 13 pixels apart, a marker
        // frame beside each, and the eight dialogLines values.
        computeScores();

        SpriteSheet sheet = sprites2[90];
        Graphics graphics = Platform.graphics;
        int centerX = Platform.screenWidth >> 1;

        sheet.drawFrame( graphics, 0, centerX, 110, 0, 0, 0 );

        sheet = sprites2[90];
        graphics = Platform.graphics;
        centerX = Platform.screenWidth >> 1;

        sheet.drawFrame( graphics, 1, centerX, 110, 0, 0, 0 );

        drawText( 0, Platform.getText( 285 ), 90, 32, 17 );

        for ( int i = 0; i < 8; i++ ) {
            drawText( 0, Platform.getText( i + 275 ), 105, 56 + i * 13, 24 );
        }

        for ( int i = 0; i < 8; i++ ) {

            sheet = sprites2[90];
            graphics = Platform.graphics;

            int y = 59 + i * 13;

            sheet.drawFrame( graphics, 25, 140, y, 0, 0, 0 );

        }

        for ( int i = 0; i < 8; i++ ) {
            drawText( 0, dialogLines[i], 140, 56 + i * 13, 17 );
        }

        // bestSlot 0–6 selects text 268–274 for the rank line.
        drawText( 0, Platform.getText( 283 ) + Platform.getText( 268 + bestSlot ), Platform.screenWidth >> 1, 175, 17 );
        drawText( 0, Platform.getText( 284 ) + delayTicks, Platform.screenWidth >> 1, 160, 17 );

    }

    static void insertScore( int score ) {

        // The first slot with a lower score takes the new one; ties go below existing entries, and
        // slot 4 drops off. With scores 900, 500, 300, a score of 600 lands in slot 1.
        for ( int slot = 0; slot < 5; slot++ ) {

            if ( score > highScores[slot] ) {

                for ( int shift = 4; shift > slot; shift-- ) {
                    highScores[shift] = highScores[shift - 1];
                    highScoreRanks[shift] = highScoreRanks[shift - 1];
                    highScoreNames[shift] = highScoreNames[shift - 1];
                }

                highScores[slot] = score;
                highScoreRanks[slot] = bestSlot;
                highScoreNames[slot] = names[0];

                return;

            }

        }

    }

    static void resetScroll() {
        if ( lastChoice != -1 ) {

            // Targets actor digitBuffer[0] minus half a screen in 8-bit fixed point, clamped to 0
            // through screenWidth << 8.
            bonusPoints3 = actors[digitBuffer[0]].coords[0][0] - ( Platform.screenWidth >> 1 << 8 );

            if ( bonusPoints3 < 0 ) {
                bonusPoints3 = 0;
                cursorX2 = 0;
            } else if ( bonusPoints3 > Platform.screenWidth << 8 ) {
                cursorX2 = bonusPoints3 = Platform.screenWidth << 8;
            }

            // Clearing lastChoice makes the next call take the else branch, which snaps both
            // positions to screenWidth << 8.
            pendingCount = 0;
            lastChoice = -1;

        } else {
            bonusPoints3 = cursorX2 = Platform.screenWidth << 8;
        }

        cursorY2 = 0;
        timer = 0;

    }

    // Steps each position toward its target, snapping to it once the step would overshoot.
    private static void updateScroll() {
        if ( bonusPoints3 != cursorX2 ) {

            // Equal signs of the distance before and after the step mean no overshoot; at 100
            // toward 150 by 30 the distances are -50 then -20, so it steps, and from 130 it snaps
            // to 150.
            if ( ( bonusPoints3 + pendingCount - cursorX2 ^ bonusPoints3 - cursorX2 ) >= 0 ) {
                bonusPoints3 += pendingCount;
            } else {
                bonusPoints3 = cursorX2;
            }

        }

        if ( timer != cursorY2 ) {

            if ( ( timer + coinCount - cursorY2 ^ timer - cursorY2 ) >= 0 ) {
                timer += coinCount;
            } else {
                timer = cursorY2;
            }

        }

    }

    static void drawGroupScreen() {
        int width = Platform.screenWidth;
        int height = Platform.screenHeight;
        // Clears the screen, then draws the panel, title 1010 and, when hints exist, the current
        // group page.
        Platform.fillBackground( Platform.graphics, 0, 0, width, height );

        SpriteSheet sheet = sprites2[90];
        Graphics graphics = Platform.graphics;
        int centerX = Platform.screenWidth >> 1;

        sheet.drawFrame( graphics, 0, centerX, 120, 0, 0, 0 );

        sheet = sprites2[90];
        graphics = Platform.graphics;
        centerX = Platform.screenWidth >> 1;

        sheet.drawFrame( graphics, 1, centerX, 120, 0, 0, 0 );

        drawText( 1, Platform.getText( 1010 ), Platform.screenWidth >> 1, 44, 17 );

        if ( hintCount > 0 ) {

            drawTextLine();

            if ( enemyCount > 0 ) {

                int color = 0;

                // The name's style follows the current enemy type's block value: 1 gives style 1,
                // 3 gives style 2, and anything else gives style 0.
                if ( groupName != "" ) {

                    if ( blockDeltas[enemyTypes[flashCounter]][0] == 1 ) {
                        color = 1;
                    } else if ( blockDeltas[enemyTypes[flashCounter]][0] == 2 ) {
                        color = 0;
                    } else if ( blockDeltas[enemyTypes[flashCounter]][0] == 3 ) {
                        color = 2;
                    }

                }

                drawText( color, groupName, Platform.screenWidth >> 1, 127, 17 );

                int n = enemyCount == 0 ? 1 : enemyCount;

                // Shows the 1-based page number out of enemyCount.
                drawText( 0, Platform.getText( 1012 ) + " " + ( flashCounter + 1 ) + "/" + n, Platform.screenWidth >> 1, 178, 3 );

                // Frames 2 and 3 are drawn only when there is more than one page to move between.
                if ( enemyCount > 1 ) {

                    sheet = sprites2[90];
                    graphics = Platform.graphics;

                    sheet.drawFrame( graphics, 2, 30, 46, 0, 0, 0 );

                    sheet = sprites2[90];
                    graphics = Platform.graphics;

                    sheet.drawFrame( graphics, 3, 145, 46, 0, 0, 0 );

                }

            }

        }

    }

    static void initTickBudget() {
        // The budget starts at the width of frame 60 of sheet 9, in 8-bit fixed point.
        frameBudget = sprites2[9].frameWidth( 60 ) << 8;
    }

    static void advanceTicks( int delta ) {
        frameBudget += delta;

        // Wraps a non-negative budget back below zero in steps of frame 72's width; the loop ends
        // only if that width is positive.
        while ( frameBudget >= 0 ) {
            frameBudget -= sprites2[9].frameWidth( 72 ) << 8;
        }

        sprites[5].update( Platform.currentTime );

        // In mode 7 only sprite 5 animates; enemies are not updated.
        if ( mode == 7 ) {
            return;
        }

        updateEnemies( delta );

    }


}
