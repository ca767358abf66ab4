/*
 * Drives the score-board screens and the end-of-level tally, all through static state shared among
 * the methods. Online score work goes through loadingTask with the same four-step browseState
 * machine in each handler: issue a request, poll it until getStatus() leaves -1, map the result to
 * an error screen or the ready state, then react to keys. paintTopScores and paintRankList draw
 * what those handlers fetched, paged by inputState and inputMode and filtered by the category in
 * inputTimer. For a level, initLevelState picks levelType, resetStats loads the tally script from
 * levelTable, and updateProgressBars steps through it each frame, moving the values in curStats
 * toward their targets in stats2 via updateStat.
 */
import javax.microedition.lcdui.Graphics;

public class GameCanvasBase extends Platform {
    private static int cashTotal;
    private static int healthTotal;
    private static int penaltyFlag;
    private static PlayerName loadingTask;
    static int difficulty;

static boolean paused;
static boolean hintsEnabled;

static int eventIndex;

static Point[] sprites=new Point[25];
static SpriteSheet[]sprites2=new SpriteSheet[97];
	/**
	 * Read in paintRankList as rankScores[i-1] for ranks 1 to recordCount, so it needs at least
	 * recordCount entries.
	 */
	private static int[] rankScores;
static int pendingAction;
static int currentMenu;
private static int returnPhase;
private static int stage;
static int cameraX2;
/**
 * The values shown while tallying; updateStat moves each one toward its target in stats2, and
 * resetStats seeds entries 23 and 24.
 */
private static int[] curStats;
static int mode;
static int clearedCount;
static int phase2;

static int[] stats=new int[33];
	private static int recordCount;
	/**
	 * Best score per category: index 0 is the overall table and 1 to 7 the others.
	 * updateSettingsMenu fills it and updateSaveMenu compares against it.
	 */
	private static int[] bestTimes;
	static int[] frameCounts=new int[33];
	private static boolean exitRequested;
	private static Point backgroundSprite;
	static int[][] levelGrid=new int[9][3];
	private static int shakeOffset;
	static int timer;
	static int mode2;
	static boolean isPaused;
	static int cursorIndex;
	private static int[] animScriptAlt;
	/**
	 * The tally script: each entry is a stat index for updateProgressBars, taken from
	 * levelTable[levelType][0].
	 */
	private static int[] animScript;
	static int flashTimer;
	static int bonusTimer;
	/**
	 * Counts the frames spent on the current script entry; it is -1 until the first
	 * updateProgressBars call.
	 */
	private static int countdown;
	private static int displayGold;
	/**
	 * In the browse screens this holds the category, 0 to 7, that paintTopScores labels; the left
	 * and right keys keep it in that range.
	 */
	private static int inputTimer;
	private static int lastCharIndex;
	private static int inputRepeat;
	private static int inputDelay;
	private static int inputCombo;
	static int delayTicks;
	private static String[] rankNames;
	private static boolean finished;
	/**
	 * The page index; page p shows rows p*inputMode up to but not including (p+1)*inputMode.
	 */
	private static int inputState;
	private static int resultCode;
	static byte bestSlot;
	static short[][] actionTable;
	static byte[][]levelInfo;
	static int cursorX;
	static int cursorY;
	private static int inputMode;
	/**
	 * 0 sends the request, 1 polls it, 2 maps the status, 3 waits for keys.
	 */
	private static int browseState;
	private static boolean alertShown;
	static int dashCount;
	private static boolean hasSave;
	private static int animIndex;
	private static int backScreen;
	private static int highlightOffset;
	static int firstVisible;
	static int lives;
	static int chainCount;
	static int restartFrames;
	static int menuX;
	static int menuY;
	static int menuWidth;
	static int menuHeight;
	static int menuSelection;
	static int menuScroll;
	static int menuCount;
	static int[] playerStats;
	private static int phase;
	private static long frameDelta;
	private static long frameTime;
	private static long alertTimer;
	private static int levelType;


	/**
	 * Target values for the tally; entries 25 and 26 hold the pending bonus deltas for stats 23
	 * and 24.
	 */
	static int[]stats2;
static final int[][][] levelTable;

/**
 * Draws one page of the fetched leaderboard for category inputTimer. Rows run from
 * inputState*inputMode while they stay below both size() and the page end, each 12 pixels below
 * the last starting at y 125; with inputMode 5 and inputState 2 that is rows 10 to 14. Arrow
 * sprites appear only where a move is possible: up past page 0, down when rows remain, left above
 * category 0, right below 7.
 */
private static void paintTopScores(Graphics graphics) {
    drawText(1, Platform.getText(94), graphics.getClipWidth()-1,
             graphics.getClipHeight()-1, 40);
    Platform.drawBackdrop(Platform.backdrop, 0, 0, screenWidth, screenHeight);

    if(lastCharIndex==24)
		drawText(1, "PRESS 5 to "+
		"AROUND PLAYER", graphics.getClipWidth()/2,193,
         1 << 5 | 1);
else
        drawText(1, "PRESS 5 to "+
		"TOPSCORE", graphics.getClipWidth()/2,193,
	             1 << 5 | 1);
    int k;
    k=loadingTask.size();
      String info="";
        // Category 0 is not part of the else-if chain below, but no later test matches 0, so it
        // keeps the OVERALL label.
        if(inputTimer==0)
            info="OVERALL";
		if(inputTimer==1)
                info="PIONEER";
                else if(inputTimer==2)
                info="GOLD LOVER";
                else if(inputTimer==3)
                info="TRADER";
                else if(inputTimer==4)
                info="RUSHER";
                else if(inputTimer==5)
                info="TRAPPER";
                else if(inputTimer==6)
                info="TOURIST";
                else if(inputTimer==7)
                info="SETTLER";
        drawText(1,info,screenWidth>>1,84,1 << 1 | 1);
    String name;
    int z;
    int lineY=125,color=1;
        drawText(1,"NAME",26,98,1 << 2 | 1 << 1);
        if(inputTimer==0){
              drawText(1,"TITLE",96,98,1 << 2 | 1 << 1);
        }
        drawText(1,"SCORE",138,98,1 << 2 | 1 << 1);

    for(z=inputState*inputMode;z<k&&z<(inputState*inputMode)+inputMode;z++){

        // The player's own entry is matched by name, then drawn in colour 2 and shown as YOU.
        if(loadingTask.getName(z).compareTo(loadingTask.getPlayerName())==0)
            color=2;
        else
            color=1;
            drawText(1,loadingTask.getRank(z)+":",26,lineY,1 << 3 | 1 << 1);
			if(loadingTask.getName(z).compareTo(loadingTask.getPlayerName())==0){
                  name="YOU";
          }
          else{
                  name=loadingTask.getName(z);
          }
          drawText(color,name,26,lineY,1 << 2 | 1 << 1);
		  // Only the overall category has a title column; getTitleData(z)[0] indexes rankNames.
		  if(inputTimer==0){
              int[]a=loadingTask.getTitleData(z);
              drawText(color,""+rankNames[a[0]],96,lineY,1 << 2 | 1 << 1);
          }
          drawText(color,""+loadingTask.getScore(z),138,lineY,1 << 2 | 1 << 1);
          lineY+=12;
    }
    if(inputState>0)
    sprites2[9].draw(graphics, 6 * 9 + 5, screenWidth >> 1, 119, 0, 0, 0);

    // The down arrow needs the next page to start before size(); with inputMode 5, inputState 1
    // and 12 rows, 10 < 12, so it is drawn.
    if(((inputState+1)*inputMode)< k)
		sprites2[9].draw(graphics, 6 * 9 + 5, screenWidth >> 1, 178, 2, 0, 0);
    if (inputTimer > 0)
        sprites2[9].draw(graphics, 6 * 9 + 5, 54, 6 * 14 - 1, 6, 0, 0);
    if(inputTimer<7)
        sprites2[9].draw(graphics, 6 * 9 + 5, 6 * 20, 6 * 14 - 1, 4, 0, 0);
}
/**
 * Lists ranks from recordCount down to 1, top to bottom, at y = 20 + 10*(recordCount-i). The
 * highlighted row is rank recordCount-highlightOffset, the same rank updateLevelSelect requests;
 * with recordCount 5 and highlightOffset 0, rank 5 is highlighted on the top line.
 */
private static void paintRankList(Graphics graphics) {
    for(int i = recordCount; i > 0; i--) {
        if(recordCount-highlightOffset == i)
            graphics.setColor(13696768);
        else
			graphics.setColor(13652048);
            drawText(1, ""+i+" - "+rankScores[i-1], graphics.getClipWidth()/2, 20 + 10*(recordCount-i), 17);
    }
    graphics.setColor(13652048);
    drawText(1, Platform.getText(94), graphics.getClipWidth()-1,
             graphics.getClipHeight()-1, 40);
    drawText(1, Platform.getText(93), 1,
             graphics.getClipHeight()-1, 1 << 2 | 1 << 5);

}
	private static void handleMenuInput() {
				// On stage 1 the sprite and pending menu 7 are set up before the usual menu
				// processing.
				if(stage==1){
            setFlags(9, 1, 0, 1);
            resetFlags();
			drawSprite(sprites[3], 9, 7, 0, screenHeight);
            setPendingMenu(7, -1);
        }

        if(mode!=6)
            processMenu(currentMenu);

    if( Platform.isPressed(18)||
          Platform.isPressed(5)||
          Platform.isPressed(11)){
                // lives selects what the confirm keys do. With 0 they move to screen inputDelay.
                // With 1 they leave the mode when mode is 29, or otherwise go to screen
                // inputRepeat. Any other value ignores the keys.
                switch(lives){
                case 0:
                                setScreen(inputDelay);
                                return;
                case 1:
                                if(mode==29){
                                     setScreen(-1);
                                     switchMode(3,0);
                                }else{
                                      setScreen(inputRepeat);
                                }
                                break;
            }

             }
        }

	/**
	 * Submits the run's score, delayTicks, into every table it beats. A zero score sets resultCode
	 * to 2 and skips the network. Otherwise resultCode stays 1 unless some best is beaten, which
	 * sets it to 0.
	 */
	private static void updateSaveMenu(){
				switch(browseState){
		case 0:
            if(delayTicks==0)
            resultCode=2;
            else{
                resultCode=1;
                 loadingTask.resetScores();
                 int[]log=new int[1];
                  log[0]=bestSlot;
                  // The overall table at index 0 logs bestSlot. The per-category loop below only
                  // accepts the score in the bestSlot category and logs 0 there. With bestSlot 2
                  // and delayTicks above bestTimes[3], the score is added to table 3.
                  if(delayTicks > bestTimes[0]){
                          loadingTask.addScore(delayTicks,0,1,log);
                          resultCode=0;
                          // Raising bestTimes here means a later submission in the same session
                          // compares against the new best.
                          bestTimes[0] = delayTicks;
                  }
                  for(int i=0; i < 7; i++){
                          log[0] = 0;
                          if(bestSlot == i && delayTicks > bestTimes[i+1]){
                                  loadingTask.addScore(delayTicks,i+1,1,log);
                                  resultCode=0;
                                 bestTimes[i+1] = delayTicks;
                          }
                  }
            }
            // Only a beaten best is sent; otherwise browseState is set to 3.
            if(resultCode==0){
                loadingTask.submitScores();
				                browseState=1;
            }
            else{
			        browseState=3;
            }
            // falls through to poll the submission in the same frame
	case 1:
	if( Platform.isPressed(5)||  Platform.isPressed(11)){
    	loadingTask.cancel();
		lastCharIndex=-1;
        }
		loadingTask.updateSubmit();
            // getStatus() returns -1 while the request runs; any other value is kept in inputCombo
            // for case 2.
            if((inputCombo=loadingTask.getStatus())!=-1){
				loadingTask.closeRequest();
        		browseState=2;
			}
			break;
	case 2:
		// Every path through the inner switch reaches the return, so the loop body runs once: -2
		// leads to screen 40, 0 to state 3, and anything else to screen 41.
		for(;;){
			switch(inputCombo){
			case -2:
				setScreen(40);
			break;
			case 0:
				browseState=3;
                break;
				default:
				setScreen(41);
            }
                return;
        }
	case 3:
		if( Platform.isPressed(5)||  Platform.isPressed(11)){
			setScreen(3);
				}
				break;
			}
	}
/**
 * Fetches the single top score of category inputTimer and stores it in bestTimes, then steps to
 * the next category and calls setScreen(22) again, so a full pass reads categories 0 to 7. After
 * category 7 it resets inputTimer. It then goes to screen 21 if finished was set, clearing
 * finished, and to screen 3 otherwise.
 */
private static void updateSettingsMenu(){
		switch(browseState){
		case 0:
		      loadingTask.requestTop(inputTimer,1, 1, 1);
		browseState=1;
		break;
	case 1:
            if( Platform.isPressed(19)){
				loadingTask.cancel();
				lastCharIndex=-1;
			}
			loadingTask.updateTop();
            if((inputCombo=loadingTask.getStatus())!=-1){
				loadingTask.closeRequest();
				browseState=2;
			}
            break;
	case 2:
            switch(inputCombo){
			case -2:
				setScreen(40);
			break;
			case 0:
				browseState=3;
			break;
			default:
				setScreen(41);
		}
	return;
	case 3:
		bestTimes[inputTimer] = loadingTask.getBestScore();
		if(inputTimer < 7){
			inputTimer++;
			setScreen(22);
			return;
                }
		    inputTimer=0;
		    if(finished){
		        setScreen(21);
		        finished = false;
		    }else{
		        setScreen(3);
		    }
		break;
	}
}
	/**
	 * Fetches the top 20 of category inputTimer and lets the keys change the category or page
	 * through the results.
	 */
	private static void updateCategoryBrowse() {
			switch(browseState){
		case 0:
            loadingTask.requestTop(inputTimer, 20, 1, 1);
		browseState=1;
		break;
	case 1:
            if( Platform.isPressed(19)){
				loadingTask.cancel();
				setScreen(3);
			}
			loadingTask.updateTop();
            if((inputCombo=loadingTask.getStatus())!=-1){
				loadingTask.closeRequest();
				browseState=2;
			}
break;
	case 2:
		for(;;){
			switch(inputCombo){
			case -2:
				setScreen(40);
				return;
			case 0:
				browseState=3;
			return;
			default:
				setScreen(41);
			return;
            }
		}
	case 3:
		// Any navigation key is handled here. The confirm and key-19 handling in the else branch
		// runs only on frames with no navigation key pressed.
		if( Platform.isPressed( 3)||
		  Platform.isPressed( 10)||
		  Platform.isPressed( 4)||
		  Platform.isPressed( 12)||
		     Platform.isPressed( 1)||
		  Platform.isPressed( 8)||
		     Platform.isPressed( 2)||
		    Platform.isPressed(14)){
				int size=loadingTask.size();
				// record keeps the category from before the key, so a change can be detected
				// below.
				int record=inputTimer;
				if(  Platform.isPressed( 3)||  Platform.isPressed( 10)){
					if(inputTimer>0){
						inputTimer--;
						inputState=0;}
				}else if(  Platform.isPressed( 4)||  Platform.isPressed( 12)){
					// Categories stay within 0 to 7, and changing one returns to page 0.
					if(inputTimer<7){
						inputTimer++;
						inputState=0;
              }
              }else if(  Platform.isPressed( 1)||
			  Platform.isPressed( 8) ){
          		if(inputState>0)
					inputState--;
          }else if(  Platform.isPressed( 2)||
			  Platform.isPressed(14)){
					// Paging down needs the next page's first row, (inputState+1)*inputMode, to
					// exist; with inputMode 5 and 8 rows, page 0 may advance to page 1 but page 1
					// may not.
					if(((inputState+1)*inputMode)<size)
						inputState++;
          }
            // A new category calls enterState(24, 3), while confirm calls enterState(25, 3);
            // updateRecordBrowse uses the two ids the other way round.
            if(record!=	inputTimer){
            enterState(24, 3);
            return;
        }
		}else{
            if( Platform.isPressed(5)||
			      Platform.isPressed(11)){
				enterState(25,3);
				inputState=0;
        	return;
        }
		if( Platform.isPressed(19)){
            loadingTask.cancel();
			setScreen(3);
        }

	break;
}
}
}
/**
 * Same flow as updateCategoryBrowse, but fetches the inputMode entries around the player through
 * requestAround.
 */
private static void updateRecordBrowse() {
			switch(browseState){
	case 0:
		  loadingTask.requestAround(	inputTimer,  inputMode, 1, 1);
		browseState=1;
	break;
	case 1:
		if( Platform.isPressed( 19)){
			loadingTask.cancel();
				lastCharIndex=-1;
        }
            loadingTask.updateAround();
            if((inputCombo=loadingTask.getStatus())!=-1){
					loadingTask.closeRequest();

				browseState=2;
			}
break;
	case 2:
	    switch(inputCombo){
					case -2:
            setScreen(40);
        return;
					// Status -100 is treated as a ready result here, the same as 0.
					case -100:
            		browseState=3;
		return;
					case 0:
            		browseState=3;
        return;
	default:
 	  setScreen(41);
	return;
      }
	case 3:
		if( Platform.isPressed( 3)||
		  Platform.isPressed(10)||
		  Platform.isPressed( 4)||
		  Platform.isPressed( 12)||
		     Platform.isPressed(1)||
		  Platform.isPressed( 8)||
		     Platform.isPressed(2)||
		    Platform.isPressed(14)){
          		int size=loadingTask.size();
          		int record=inputTimer;
				if( Platform.isPressed(3)||  Platform.isPressed(10)){
					if(inputTimer>0){
						inputTimer--;
						inputState=0;}
				}else if( Platform.isPressed( 4)||  Platform.isPressed( 12)){
					if(inputTimer<7){
						inputTimer++;
						inputState=0;
					}
				}else if( Platform.isPressed( 1)||  Platform.isPressed( 8) ){
					if(inputState>0)
						inputState--;
				}else if( Platform.isPressed( 2)||  Platform.isPressed( 14)){
					if(((inputState+1)*inputMode)<size)
						inputState++;
				}
				if(record!=	inputTimer){
					enterState(25, 3);
		              			return;
            	}
		}else{
            if( Platform.isPressed( 5)||
		      Platform.isPressed( 11)){
				enterState(24, 3);
                                    inputState=0;
			return;
			              }
			if( Platform.isPressed(19)){
				loadingTask.cancel();
				setScreen(3);
                	}
	break;
                }
        }
    }

/**
 * Requests the rank highlighted in paintRankList, recordCount-highlightOffset, and waits for it
 * the same way as the other handlers.
 */
private static void updateLevelSelect() {
			switch(browseState){
		case 0:
            loadingTask.requestRank(recordCount-highlightOffset);
		browseState=1;
		break;
	case 1:
            if( Platform.isPressed(19)){
				loadingTask.cancel();
				setScreen(3);
			}
			loadingTask.updateRank();
            if((inputCombo=loadingTask.getStatus())!=-1){
				loadingTask.closeRequest();
				browseState=2;
}
break;
	case 2:
            switch(inputCombo){
			case -2:
				setScreen(40);
			break;
			case 0:
				browseState=3;
			break;
			default:
				setScreen(41);
			break;
	}
break;
	case 3:
		if(  Platform.isPressed( 5)||  Platform.isPressed( 11)){
					setScreen(3);
		}
break;
	}
	}
	/**
	 * Fetches info with requestInfo through the same request, poll, result and wait states.
	 */
	private static void updateInfoScreen() {
			switch(browseState){
		case 0:
			loadingTask.requestInfo();
		browseState=1;
		break;
	case 1:
            if( Platform.isPressed(19)){
				loadingTask.cancel();
				setScreen(3);
}loadingTask.updateInfo();
			if((inputCombo=loadingTask.getStatus())!=-1){
				loadingTask.closeRequest();
				browseState=2;
}break;
	case 2:
		switch(inputCombo){
			case -2:
				setScreen(40);

			break;
			case 0:
				browseState=3;
			break;
			default:
				setScreen(41);
			break;
		}break;
	case 3:
		if(  Platform.isPressed( 5)||  Platform.isPressed( 11)){
			setScreen(3);
		}
		break;
	}
	}

/**
 * Confirm or key 18 first asks loadingTask.goBack(). When that returns false in mode 29, the mode
 * is left via setScreen(-1) and switchMode(3, 0). Key 19 returns to backScreen.
 */
private static void handleExitInput() {
		if( Platform.isPressed( 5)||  Platform.isPressed( 11)||  Platform.isPressed( 18)){
		if(   loadingTask.goBack()  ){
                lastCharIndex=-1;
		}else{
                    if(	mode==29){
                     setScreen(-1);
                    switchMode(3,0);}
                else lastCharIndex=-1;
		}
            }
        else if( Platform.isPressed( 19)){
                setScreen(backScreen);
            }
        }
/**
 * Besides setting phase, clears alertTimer and pendingAction so nothing from the previous phase
 * carries over.
 */
private static void setPhase(int level, long startTime) {
	phase=level;
	alertTimer=0;
	pendingAction=-1;
}
/**
 * Prepares a level: resets penaltyFlag and shakeOffset, calls playSound for 10, 7, 6 and 5, and
 * refreshes resources. It maps modes 19 to 24 onto levelType 2, 0, 3, 4, 5 and 6. Any other mode
 * keeps the previous levelType, which resetStats then uses to index levelTable.
 */
private static void initLevelState() {
		 penaltyFlag=0;
	playSound(10);
	playSound(7);
	playSound(6);
	playSound(5);
	Platform.refreshResources();
            switch(mode){
	case 19:
		levelType=2;
        break;
	case 20:
        levelType=0;
        break;
	case 21:
            levelType=3;
	break;
	case 22:
            levelType=4;
		 // Mode 22 at difficulty 4 sets penaltyFlag to -1 when playerStats[16] is at most 1.
		 if(difficulty==4&&playerStats[16]<=1)
		     penaltyFlag=-1;
	break;
	case 23:
		 levelType=5;
	break;
	case 24:
        levelType=6;
	break;
    }
    shakeOffset=0;
}
/**
 * Calls Point.stopAll, ignoring any exception, and stamps frameTime for frameDelta. It then opens
 * menu 46 on its first row and saves phase in returnPhase so that action 117 can restore it.
 */
private static void restartGame() {
        try{
                Point.stopAll();
        }catch(Exception e){}
        frameTime=System.currentTimeMillis();
	// When clearedCount is 25, bit 2 of levelInfo[46][2] is cleared before the menu opens.
	if(clearedCount==25)
        {
        	boolean item40 =
		(levelInfo[46][2] & 1 << 2 ) != 0;
		if(item40){
             levelInfo[46][2] &= ~(1 << 2 );
        }}configureMenu(46, screenWidth>>1, 80, true, 10, 3);
                // levelInfo[m][1] is the selected row of menu m; updatePauseMenu reads it to look
                // up actionTable.
                levelInfo[currentMenu][1] = 0;
    	returnPhase = phase;
        }
	/**
	 * Runs the menu opened by restartGame, acting on a confirm key through the selected row's
	 * action code. Choosing 119, 120 or 122 opens menu 11 on row 1. Action 97 there carries out
	 * whatever is still selected in menu 46, and action 98 reopens menu 46.
	 */
	private void updatePauseMenu() {
		tickMenu(666, -1);
		processMenu(currentMenu);
		if( Platform.isPressed(18)||  Platform.isPressed(5)||  Platform.isPressed(11)){
			switch(actionTable[currentMenu][levelInfo[currentMenu][1]]){
			case 97:
				// 119 sets clearedCount to 6 and advances stage. 120 calls switchMode(-1, 0). 122
				// advances stage after calling restartRun in mode 20, ignoring any exception from
				// it.
				if(actionTable[46][levelInfo[46][1]]==119){
					clearedCount=6;
					stage++;
					break;
				}
				if(actionTable[46][levelInfo[46][1]]==120){
					switchMode(-1, 0);
					break;
				}
				if(actionTable[46][levelInfo[46][1]]==122){
					try{
						if(mode==20){
							restartRun();
						}
					}catch(Exception e){}
					stage++;
				}
				break;
			case 98:
				configureMenu(46, screenWidth>>1, screenHeight>>1, true, 10, 3);
				levelInfo[currentMenu][1] = 0;
				break;
			case 117:
				// 117 restores the phase saved by restartGame and sets exitRequested.
				setPhase(returnPhase, 0L);
				exitRequested = true;
				break;
			case 119:
			case 120:
				configureMenu(11, screenWidth>>1, 80, true, 10, 3);
				levelInfo[currentMenu][1] = 1;
				break;
			case 122:
				configureMenu(11, screenWidth>>1, 80, true, 10, 3);
				levelInfo[currentMenu][1] = 1;
				break;
			case 124:
				paused = !paused;
				try{
					Point.stopAll();
				}catch(Exception e){}
				playEffect(0, 10, 1, 15);
				break;
			case 125:
				hintsEnabled = !hintsEnabled;
				break;
			}
			// pendingAction is cleared after any confirm, whichever action ran.
			pendingAction=-1;
		}
		// frameDelta is measured from the frameTime set in restartGame.
		frameDelta=System.currentTimeMillis()-frameTime;
	}
	private static void updateGame() {
		beginUpdate();
		tickMenu(666, -1);
		updateWorld();
	}
/**
 * Sets up the tally. It zeroes stats2[0..26] and seeds stats 23 and 24 in both curStats and
 * stats2, from stats[1] and levelGrid[6][0], or with 150 and 125 when clearedCount is 25. It also
 * clears the totals. initLevelState must run first, since levelType picks the script rows from
 * levelTable.
 */
private static void resetStats(){
        for(int k=0;k<27;k++){
            stats2[k]=0;
        }
        if(clearedCount!=25){
					curStats[23]=stats2[23]=stats[1];
					curStats[24]=stats2[24]=levelGrid[6][0];
	}
			else {
            curStats[23]=150;
            stats2[23]=150;
            curStats[24]=125;
            stats2[24]=125;
	}
		stats2[26]=0;
                stats2[25]=0;
                cashTotal=0;
                healthTotal=0;
                playerStats[17]=0;
				animIndex=0;
       // A countdown of -1 marks a tally not yet started; updateProgressBars turns it to 0 on its
       // first call.
       countdown=-1;
	   try{
       playSound(6);
                playSound(7);
                Platform.refreshResources();
                }catch(Exception e){
                }
               if(hasSave){
            drawSprite(sprites[18], 9, 2, 0, 0);
            drawSprite(sprites[19], 9, 4, 0, 0);

            }

                   bonusTimer=0;
		flashTimer=0;
		animScript=levelTable[levelType][0];
		animScriptAlt=levelTable[levelType][2];
        }
/**
 * Plays the tally one frame at a time. Each script entry is held for Timing.tallyFrames frames
 * while updateStat moves that stat toward its target. A confirm key sets alertShown; from then on
 * each entry jumps to its final value and takes one frame. Once the script is done, a confirm key
 * either moves to phase 41 or releases slots 6 and 7 and advances stage.
 */
private static void updateProgressBars() {

        if(countdown==-1){
            countdown=0;
        }
		updateStats();
		// displayGold closes a share of the gap to stats[12] each frame: going from 40 toward 100
		// with frameCounts[12] at 3, it rises by 20 to 60.
		if(stats[12]!=displayGold&&frameCounts[12]!=0){
		displayGold+=(stats[12]-displayGold)/frameCounts[12];
		}
		if(animIndex<animScript.length){
            if( Platform.isPressed(5)||  Platform.isPressed(11))
				alertShown=true;
			int k;
			k=animScript[animIndex];
			// In mode 19 at difficulty 3, entry 13 is shown as stat 14.
			if(k==13&&mode==19&&difficulty==3)k=14;
			 if(k< 27){
			    int a=countdown,j0=0,j1=0;
				boolean z=alertShown;
                                // Entry k can cause j0, a change to stat 24, and j1, a change to
                                // stat 23; with stats2[11] at 3, entry 11 gives j0 = -15. In mode
                                // 21, entry 13 or 21 gives 40 percent of stats2[21].
                                if(k==11){
                                    j0=-stats2[11]*5;
                                }
				else if(k==8){
                                    j1=stats2[8];
                                }
				else if(k==13||k==21)
                                    j0=mode==21?(stats2[21]*40/100):stats2[13]*5;
				else if(k==23)
                                    j1=playerStats[17] == 0? 0:levelTable[levelType][4][difficulty];
				else if(k==24)
                                    j0=playerStats[17] == 0? 0: levelTable[levelType][5][difficulty];
				if(j0!=0 || j1!=0) {
				    // When skipping, the bonuses are also summed into healthTotal and cashTotal.
				    if(z){
					cashTotal+=j1;
					healthTotal+=j0;
					}
                    // The deltas are left in stats2[25] and stats2[26], where updateStat reads
                    // them for stats 23 and 24.
                    if(j1!=0)
						stats2[25]=j1;
				    if(j0!=0)
						stats2[26]=j0;
						// For ordinary entries the bonus is animated on stats 23 and 24 in step
						// with the entry itself; entries 23 and 24 animate through the call below.
						if(k!=23&&k!=24){
					if(j0!=0)
						updateStat(24, alertShown ? -1 : a);
					if(j1!=0)
						updateStat(23, alertShown ? -1 : a);
				    }

				}
				updateStat(k, alertShown ? -1 : countdown);
			}
			// Stays on the entry until countdown reaches tallyFrames. On the frame where it equals
			// tallyFrames, updateStat sees i at tallyFrames and commits the bonus.
			if(!alertShown&&(countdown<Timing.tallyFrames||animIndex>=animScript.length)){
                countdown++;
				return;
			}
			countdown=0;
			// The effect plays as the script reaches its last three entries, choosing 6 or 7 by
			// playerStats[17].
			if(++animIndex==animScript.length-3){
				playEffect(1, playerStats[17] != 0 ? 6 : 7, 1, 15);
				return;
			}
			if(animIndex < animScript.length-3)
				return;
        }
        else{
                bonusTimer=0;
                flashTimer=0;
                backgroundSprite.update(Platform.tickCount);
        	boolean z = Platform.isPressed( 5)||  Platform.isPressed( 11);
		if(z){
                    // With no save, playerStats[17] at zero and mode 21, confirm leads to phase 41
                    // instead of advancing stage.
                    if(!hasSave&&playerStats[17]==0&&mode==21){
                    setPhase(41,0);
			return;
		}
		releaseSlot(6);
		releaseSlot(7);
		stage++;
		}
        }
        }

        /**
         * Moves curStats[k] toward its target for frame i of tallyFrames, or straight to it when i
         * is -1. Targets below tallyFrames count up by 1 per call. Larger ones scale, so with
         * tallyFrames 20, a target of 100 and i at 5, the value shown is 25.
         */
        private static void updateStat(int k, int i){
		int i1=k;
		if(i1!=23&&i1!=24){
			if(stats2[k]<Timing.tallyFrames){
				curStats[k]++;
			}else
				curStats[k]=stats2[k]*i/Timing.tallyFrames;
            if(curStats[k]>=stats2[k]||i==-1)
				curStats[k]=stats2[k];
			return;
		}
		int j1;
		// Stats 24 and 23 instead animate the pending delta from stats2[26] or stats2[25], and
		// raise flashTimer or bonusTimer while it is non-zero.
		j1=i1==24?stats2[26]:stats2[25];
		if(j1!=0){
			if(i1==24)
				flashTimer=1;
			else if(i1==23)
				bonusTimer=1;
			}if(j1>0&&curStats[i1]<stats2[i1]+j1 ||
			j1<0&&curStats[i1]>stats2[i1]+j1){
			// A delta smaller than tallyFrames steps by 1 per call. A larger one scales: base 150,
			// delta -40, i 10 and tallyFrames 20 give 150 + (-400/20) = 130. The result is then
			// held so it never passes base plus delta.
			if(Math.abs(j1)<Timing.tallyFrames){
				curStats[i1]+=j1>0?1:-1;
			}else
                curStats[i1]=stats2[i1]+(j1*i)/Timing.tallyFrames;
			if(j1>0&&curStats[i1]>stats2[i1]+j1||
			j1<0&&curStats[i1]<stats2[i1]+j1)
                curStats[i1]=stats2[i1]+j1;
			}if(i==-1||i>=Timing.tallyFrames){
			stats2[i1]+=j1;
			curStats[i1]=stats2[i1];
			if(curStats[i1]>300){
				stats2[i1]=300;
                curStats[i1]=300;
            }else if(curStats[i1]<0){
				stats2[i1]=0;
				curStats[i1]=0;
			}
		}
	}
}
