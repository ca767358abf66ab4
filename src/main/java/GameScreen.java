/**
 * Runs one game screen as a per-frame state machine over shared static state in GameCanvasBase.
 * update() branches on screenPhase, reads key presses from Platform and moves between phases with
 * enterPhase. The phases cover the icon strip, submenus, messages and name entry, the panel, the
 * pause and confirm menus, the entry browser, results, free walking, the errand list and a popup.
 * runScript() interprets one row of scriptData at a time. It treats opcodes below 17 as conditions
 * and 17 and above as effects, and it hands numbered actions to runScriptAction() and level starts
 * to startLevel(). render() draws from the same state and clears dirty once it has drawn a full
 * frame.
 */
public final class GameScreen extends GameCanvasBase
{
	/**
	 * Passes nulls to the superclass because this class works only through static members; nothing
	 * here reads instance state.
	 */
	public GameScreen() {
		super(null,null);
	}


	/**
	 * Advances one frame of the phase held in screenPhase. Phase 2 can fall through into phase 1,
	 * so the strip logic also runs while a submenu is open. After the switch, actors are updated
	 * in every phase except 12, 13 and 15. fadeCount is decremented last, and phase 7 waits on
	 * that decrement.
	 */
	static void update() {
		switch(GameCanvasBase.screenPhase) {
		// Setup phase. It runs once, ends in enterPhase(17) for world 2 or enterPhase(1)
		// otherwise, and prepares the strip menu, scroll and soft keys.
		case 0:
			// vars[46] is written by startLevel as 0 or 2, which selects strip menu 3 or 5 here.
			// Any other value keeps the previous iconMenu.
			if(GameCanvasBase.vars[46]==0) GameCanvasBase.iconMenu=3; else if(GameCanvasBase.vars[46]==2) GameCanvasBase.iconMenu=5;

			if(GameCanvasBase.pendingRunAction==57) GameCanvasBase.iconMenu=5;

			// Forces entry 1 of menus 4 and 5 to action 33. Phase 1 treats that action as opening
			// submenu 7 or 8.
			GameCanvasBase.actionTable[5][1]=33;
			GameCanvasBase.actionTable[4][1]=33;

			// A mask of -1 sets every bit, so every entry is enabled. Phase 1 tests bit (1 <<
			// selected index); for example, selected index 2 tests mask 4.
			GameCanvasBase.menuInfo[GameCanvasBase.iconMenu][2]=-1;
			// The strip sits at y = screenHeight - 23 - 32. Submenus, the cursor sprite and
			// drawTileRow in render all use the same y.
			GameCanvasBase.openMenu(3,Platform.screenWidth>>1,Platform.screenHeight-23-32);
			GameCanvasBase.menuInfo[3][1]=3;
			GameCanvasBase.initStripScroll();
			GameCanvasBase.advanceTicks(256);
			GameCanvasBase.pendingRoom=-1;
			// Keeps the value of levelGrid[6][0] at setup. render draws that same cell as the
			// second status bar.
			GameCanvasBase.lastRightValue=GameCanvasBase.levelGrid[6][0];
			GameCanvasBase.resetScroll();

			if(GameCanvasBase.worldId==2) GameCanvasBase.enterPhase(17);
			else GameCanvasBase.enterPhase(1);

			// The null test short-circuits before routeEvents is indexed. The trigger fires only
			// when the level's first event is 0 and entryTable's first column equals stats[5].
			if(GameCanvasBase.routeEvents!=null&&GameCanvasBase.routeEvents[GameCanvasBase.levelIndex][0][0]==0&&GameCanvasBase.entryTable[GameCanvasBase.levelIndex][0]==GameCanvasBase.stats[5]) GameCanvasBase.runTriggerEvent();

			GameCanvasBase.setSoftKeySprites(-1,-1);
			GameCanvasBase.dirty=true;
			// A negative x keeps the cursor left of the screen edge until action 33 on menu 3 sets
			// it to 109.
			GameCanvasBase.cursorX=-10;
			break;

		// Submenu phase. Input goes to currentMenu, and confirm keys 18, 5 or 11 run the selected
		// action.
		case 2:
			// Applies the same rule as phase 1 uses when it opens menu 6. Once levelGrid[6][0]
			// reaches stats[3], bit 0 is cleared, entry 0 becomes disabled, and the menu is
			// rebuilt with that mask.
			if(GameCanvasBase.currentMenu==6&&GameCanvasBase.levelGrid[6][0]>=GameCanvasBase.stats[3]) {
				GameCanvasBase.menuInfo[6][2]&=~1;
				GameCanvasBase.configureMenu(6,GameCanvasBase.cursorX,Platform.screenHeight-23-32,true,GameCanvasBase.sheets[9].frameWidth(57)+2,33);
			}
			GameCanvasBase.handleMenuInput(GameCanvasBase.currentMenu);
			GameCanvasBase.setSoftKeySprites(7,-1);
			GameCanvasBase.dirty=true;

			// World 3 ignores confirm in this phase, so the submenu can only be navigated.
			if(GameCanvasBase.worldId!=3) {
				if(Platform.isPressed(18)||Platform.isPressed(5)||Platform.isPressed(11)) {
					switch(GameCanvasBase.actionTable[GameCanvasBase.currentMenu][GameCanvasBase.menuInfo[GameCanvasBase.currentMenu][1]]) {
					case 82:
						GameCanvasBase.runAction(55,1);
						break;

					case 83:
						// Reads object 83 from resource "/6" as a short[][] into stageData and
						// flushes afterwards. Phase 15 and several other phases later index
						// stageData by levelIndex.
						Platform.openResource("/6");

						GameCanvasBase.stageData=(short[][])Platform.readObject(83);
						Platform.flush();

						// The panel starts on the level's own entry, which is levelIndex plus
						// column 4. For example, levelIndex 3 with column 4 equal to 2 gives entry
						// 5.
						GameCanvasBase.panelEntry=GameCanvasBase.levelIndex+GameCanvasBase.stageData[GameCanvasBase.levelIndex][4];

						// visitedEntryIndex is left unchanged if panelEntry is not in actorList. If it
						// appears more than once, the last match wins.
						for(int i=0;i<GameCanvasBase.visitedEntries.length;i++) if(GameCanvasBase.visitedEntries[i]==GameCanvasBase.panelEntry) GameCanvasBase.visitedEntryIndex=i;

						GameCanvasBase.enterPhase(15);
						GameCanvasBase.setSoftKeySprites(-1,8);
						break;

					case 84:
						// Enemy states are refreshed first, so the counts below see the current
						// kinds.
						GameCanvasBase.updateEnemyStates();
						GameCanvasBase.errandCount=0;
						GameCanvasBase.errandPage=0;

						// The first pass only counts slots of kind 1 to 3 so that errandSlots can be
						// sized exactly. The second pass then fills it.
						for(int i=0;i<GameCanvasBase.enemyStates.length;i++) if(GameCanvasBase.enemyStates[i][0]==1||GameCanvasBase.enemyStates[i][0]==2||GameCanvasBase.enemyStates[i][0]==3) GameCanvasBase.errandCount++;

						// When no slot qualifies, errandSlots is not reallocated and keeps its
						// previous contents. errandCount stays 0, and state 18 checks errandCount
						// before reading errandSlots.
						if(GameCanvasBase.errandCount!=0) {
							// The array is sized exactly to the counted entries. errandCount is
							// then reset so the second pass can use it as the write index.
							GameCanvasBase.errandSlots=new int[GameCanvasBase.errandCount];
							GameCanvasBase.errandCount=0;

							for(int i=0;i<GameCanvasBase.enemyStates.length;i++) if(GameCanvasBase.enemyStates[i][0]==1||GameCanvasBase.enemyStates[i][0]==2||GameCanvasBase.enemyStates[i][0]==3) {
								GameCanvasBase.errandSlots[GameCanvasBase.errandCount]=i;
								GameCanvasBase.errandCount++;
							}
						}

						// slots of kind 1 first, then by descending second value
						if(GameCanvasBase.errandCount>0) for(int i=0;i<GameCanvasBase.errandSlots.length;i++) for(int j=i+1;j<GameCanvasBase.errandSlots.length;j++)
							if((GameCanvasBase.enemyStates[GameCanvasBase.errandSlots[j]][0]==1&&GameCanvasBase.enemyStates[GameCanvasBase.errandSlots[i]][0]!=1) ||
							(GameCanvasBase.enemyStates[GameCanvasBase.errandSlots[j]][0]==GameCanvasBase.enemyStates[GameCanvasBase.errandSlots[i]][0]&&GameCanvasBase.enemyStates[GameCanvasBase.errandSlots[i]][1]<GameCanvasBase.enemyStates[GameCanvasBase.errandSlots[j]][1])) {
								int temp=GameCanvasBase.errandSlots[i];
								GameCanvasBase.errandSlots[i]=GameCanvasBase.errandSlots[j];
								GameCanvasBase.errandSlots[j]=temp;
							}

						// Phase 18 pages through errandSlots in the order produced here.
						GameCanvasBase.enterPhase(18);
						GameCanvasBase.setSoftKeySprites(-1,8);
						break;

					case 85:
						// The three changes all use mode 16: stat 1 falls by 10, stat 0 rises by
						// 25 and stat 10 rises by 1.
						GameCanvasBase.adjustStat(1,-10,16);
						GameCanvasBase.adjustStat(0,25,16);
						GameCanvasBase.adjustStat(10,1,16);
						break;

					case 91:
					case 92:
					case 93:
						// Actions 91 to 93 are ignored in world 2 and while the current or
						// previous journey state is 2. Otherwise they clear the pending room and
						// call setState(2,0).
						if(GameCanvasBase.worldId!=2&&GameCanvasBase.journeyState!=2&&GameCanvasBase.prevJourneyState!=2) {
							GameCanvasBase.pendingRoom=-1;
							GameCanvasBase.redrawFlags=GameCanvasBase.redrawFlags|1;
							GameCanvasBase.setState(2,0);
							GameCanvasBase.setSoftKeySprites(-1,-1);
						}
						break;

					default: break;
					}
				}
			}
			// If the action moved the game to another phase, the frame ends here. Otherwise
			// control falls into case 1, so the strip logic runs on this frame as well.
			if(GameCanvasBase.screenPhase!=2&&GameCanvasBase.screenPhase!=1) break;

		// Main strip phase. It handles selection near the actors, the strip menu, script
		// countdowns, opening submenus and the pause key.
		case 1:
			GameCanvasBase.updateNearbySelection();

			// While the current or previous journey state is 2, phase 1 only updates the nearby
			// selection and takes no input.
			if(GameCanvasBase.journeyState==2||GameCanvasBase.prevJourneyState==2) break;

			// The room sprite is added only on the first frame after entering state 1, detected by
			// previousPhase differing from state.
			if(GameCanvasBase.screenPhase==1&&GameCanvasBase.previousPhase!=GameCanvasBase.screenPhase) {
				GameCanvasBase.configureMenu(GameCanvasBase.iconMenu,Platform.screenWidth>>1,Platform.screenHeight-23-32,true,0,0);
			}
			// Bit 1 of statusFlags is raised only around the canEnter check below and cleared
			// again right after it.
			if(GameCanvasBase.facingDirection==-1) GameCanvasBase.inputFlags|=2;

			// Bit 0x10 of menu 3's mask is cleared while a script runs or a room is pending.
			// Otherwise it is set again, but only when the mask is nonzero, so an all-disabled
			// menu stays at 0.
			if(GameCanvasBase.runningScript!=-1||GameCanvasBase.pendingRoom!=-1) GameCanvasBase.menuInfo[3][2]&=~0x10;
			else if(GameCanvasBase.menuInfo[3][2]!=0) GameCanvasBase.menuInfo[3][2]|=0x10;
			// Strip input is skipped when journeyState is 5 with a zero argument, or when
			// journeyState is 2. A true result from handleMenuInput starts the fade through phases
			// 6 and 7, then sets the travel pace from the chosen action.
			if(GameCanvasBase.journeyState!=5||GameCanvasBase.journeyStateArg!=0) if(GameCanvasBase.journeyState!=2) if(GameCanvasBase.handleMenuInput(GameCanvasBase.iconMenu)) {
				GameCanvasBase.enterPhase(6);

				switch(GameCanvasBase.actionTable[GameCanvasBase.iconMenu][GameCanvasBase.menuInfo[GameCanvasBase.iconMenu][1]]) {
				case 32:
				case 33:
					GameCanvasBase.setTravelPace(0,true);
					break;

				case 34:
				case 35:
				// Actions 34 to 36 map to pace 1 to 3 through value - 34 + 1, so 35 gives 2. The
				// value is read from menu 3's selected entry, not from iconMenu's.
				case 36: GameCanvasBase.setTravelPace(GameCanvasBase.actionTable[3][GameCanvasBase.menuInfo[3][1]]-34+1,true); break;
				default: break;
				}
			}
			// Clears bit 2 of inputFlags again, so it is only set while handleMenuInput runs.
			GameCanvasBase.inputFlags&=~2;

			// A confirm that reached phase 2 through the fall-through stops here, so nothing below
			// runs a second time.
			if(GameCanvasBase.screenPhase==2) break;

			// vars[43] is a countdown. Confirm on strip 3 cancels it and runs the script with
			// depth 2; otherwise it drops by one each frame and runs the script with depth 4 when
			// it reaches 0. runScript returns at once when no script is running.
			if(GameCanvasBase.vars[4]==1||GameCanvasBase.vars[42]==1||GameCanvasBase.vars[43]!=0) {
				if(Platform.isPressed(5)||Platform.isPressed(11))
					if(GameCanvasBase.iconMenu==3) {
						GameCanvasBase.vars[43]=0;
						runScript(2);
						break;
					}
				if(GameCanvasBase.vars[43]>0) {
					GameCanvasBase.vars[43]--;

					if(GameCanvasBase.vars[43]==0) runScript(4);
				}
			}
			// Phase 3 sets moveTimer to 2, so action 33 is accepted only from the second frame of
			// phase 1: 2 becomes 1, then 0.
			GameCanvasBase.moveTimer--;
			int subMenu=-1;

			// The selected entry's bit must be set in the mask. The trigger is then one of keys 1,
			// 8, 5 or 11, or pressedKeys with bit 1 set and bit 2 clear. runScriptAction sets both
			// bits, bit 2 is cleared at the end of this frame, and bit 1 fires on the next frame,
			// which then clears it.
			if((GameCanvasBase.menuInfo[GameCanvasBase.iconMenu][2]&1<<GameCanvasBase.menuInfo[GameCanvasBase.iconMenu][1])!=0&&(Platform.isPressed(1)||Platform.isPressed(8)||Platform.isPressed(5)||Platform.isPressed(11)||(GameCanvasBase.pressedKeys&1)!=0&&(GameCanvasBase.pressedKeys&2)==0)) {
				if((GameCanvasBase.pressedKeys&1)!=0) GameCanvasBase.pressedKeys=GameCanvasBase.pressedKeys&~1;

				switch(GameCanvasBase.actionTable[GameCanvasBase.iconMenu][GameCanvasBase.menuInfo[GameCanvasBase.iconMenu][1]]) {
				case 32:
					subMenu=10;
					GameCanvasBase.redrawFlags=GameCanvasBase.redrawFlags|1;
					break;

				case 33:
					// The else chain binds to the inner if, so every choice for action 33 needs
					// moveTimer at 0 or below. Strip 3 opens menu 6 at x 109. Strip 4, or strip 5
					// when entryTable column 1 is not 6, opens menu 7. Strip 5 with column 1 equal
					// to 6 opens menu 8.
					if(GameCanvasBase.moveTimer<=0) if(GameCanvasBase.iconMenu==3) {
						GameCanvasBase.cursorX=109;
						subMenu=6;
					} else if(GameCanvasBase.iconMenu==4||(GameCanvasBase.iconMenu==5&&GameCanvasBase.entryTable[GameCanvasBase.levelIndex][1]!=6)) subMenu=7; else if(GameCanvasBase.iconMenu==5) subMenu=8;
					break;

				case 34:
					// Action 34 opens menu 29 only from strip 5; on other strips it does nothing.
					if(GameCanvasBase.iconMenu==5) subMenu=29;
					break;

				case 37: subMenu=9; break;
				default: break;
				}
				if(subMenu!=-1) {
					if(subMenu==6) {
						// Menu 6 is fully enabled only when no room is pending and levelGrid[6][0]
						// is below stats[3]. Otherwise entry 0 is disabled. Phase 2 applies the
						// same rule.
						if(GameCanvasBase.pendingRoom==-1&&GameCanvasBase.levelGrid[6][0]<GameCanvasBase.stats[3]) GameCanvasBase.menuInfo[subMenu][2]=-1; else GameCanvasBase.menuInfo[subMenu][2]&=~1;
					}
					// Every submenu uses the strip's y, the cursor's x, a width of frame 57 of
					// sheet 9 plus 2, and 33 as the last argument, matching the call phase 2 makes
					// for menu 6.
					GameCanvasBase.configureMenu(subMenu,GameCanvasBase.cursorX,Platform.screenHeight-23-32,true,GameCanvasBase.sheets[9].frameWidth(57)+2,33);
					GameCanvasBase.enterPhase(2);
				}
			}
			// Bit 2 of pressedKeys lasts only one frame, which delays the bit 1 auto-trigger by a
			// frame.
			if((GameCanvasBase.pressedKeys&2)!=0) GameCanvasBase.pressedKeys=GameCanvasBase.pressedKeys&~2;

			// Pending room 72 hides both soft keys and, on the next line, blocks the pause menu.
			if(GameCanvasBase.pendingRoom!=-1&&GameCanvasBase.pendingRoom==72) GameCanvasBase.setSoftKeySprites(-1,-1); else GameCanvasBase.setSoftKeySprites(9,-1);

			// Key 18 or an interruption opens pause phase 12, except on a frame that already
			// opened a submenu or while room 72 is pending.
			if((Platform.isPressed(18)||Platform.wasInterrupted)&&GameCanvasBase.screenPhase!=2) if(GameCanvasBase.pendingRoom==-1||GameCanvasBase.pendingRoom!=72) GameCanvasBase.enterPhase(12);
			break;

		// Message phase. It handles either a selection menu (selectionMenuId set), the name-entry
		// prompt (message 978 with vars[48] equal to -1), or a plain message closed by a confirm
		// key.
		case 3:
			// Keeps moveTimer at 2 for as long as the message is up. Phase 1 then needs two frames
			// before it accepts action 33.
			GameCanvasBase.moveTimer=2;
			GameCanvasBase.dirty=true;

			if(GameCanvasBase.selectionMenuId!=-1) {
				GameCanvasBase.setSoftKeySprites(7,-1);
				GameCanvasBase.handleMenuInput(GameCanvasBase.currentMenu);
				// Halves scrollX each frame, rounding up, until it reaches 0. For example, 10
				// becomes 5, then 2, then 1, then 0.
				GameCanvasBase.scrollX-=GameCanvasBase.scrollX+1>>1;
				// animTime grows by frameTime / 5 and is capped at 100, so it reaches 100 after
				// 500 ms in total; with frameTime 50 that is 10 frames. render draws frame 12 at
				// screenHeight - animTime, so the frame rises by 100 pixels.
				GameCanvasBase.animTime+=(100*Platform.frameTime)/500;
				if(GameCanvasBase.animTime>100) GameCanvasBase.animTime=100;

				// A nonzero vars[22] selects a choiceActorStates table. For the highlighted option
				// it holds pairs of (target state, actorIds index), and each named actor gets that
				// target state with a timer of 5.
				if(GameCanvasBase.vars[22]!=0) {
					GameCanvasBase.pendingRoom=-1;

					for(int i=0;i<GameCanvasBase.choiceActorStates[GameCanvasBase.vars[22]][GameCanvasBase.menuInfo[GameCanvasBase.currentMenu][1]].length;i=i+2) {
						short state;

						if(GameCanvasBase.choiceActorStates[GameCanvasBase.vars[22]][GameCanvasBase.menuInfo[GameCanvasBase.currentMenu][1]][i]!=-1) state=GameCanvasBase.choiceActorStates[GameCanvasBase.vars[22]][GameCanvasBase.menuInfo[GameCanvasBase.currentMenu][1]][i]; else state=-1;

						short actorIndex=GameCanvasBase.choiceActorStates[GameCanvasBase.vars[22]][GameCanvasBase.menuInfo[GameCanvasBase.currentMenu][1]][i+1];
						GameCanvasBase.actors[GameCanvasBase.actorIds[actorIndex]].targetState=state;
						GameCanvasBase.actors[GameCanvasBase.actorIds[actorIndex]].stateTimer=5;
					}
				}
				if(Platform.isPressed(5)||Platform.isPressed(11)||Platform.isPressed(18)) {
					GameCanvasBase.sceneDirty=true;
					GameCanvasBase.headlineTextId=-1;
					GameCanvasBase.returnFlag=0;

					// World 2 has two entries. Entry 97 resets stats 21 and 22, returns to phase
					// 17, runs action 55 and returns at once. Entry 98 only returns to phase 17
					// and then continues below with a redraw forced for 5 frames.
					if(GameCanvasBase.worldId==2) {
						switch(GameCanvasBase.actionTable[GameCanvasBase.currentMenu][GameCanvasBase.menuInfo[GameCanvasBase.currentMenu][1]]) {
						case 97:
							GameCanvasBase.stats[21]=0;
							GameCanvasBase.stats[22]=0;

							GameCanvasBase.enterPhase(17);
							GameCanvasBase.runAction(55,1);

							if(GameCanvasBase.vars[4]==2) GameCanvasBase.vars[4]=0;
							return;

						case 98: GameCanvasBase.enterPhase(17); break;
						default: break;
						}
						GameCanvasBase.forcedRedrawFrames=5;
					}

					// Every menu 9 path returns, so the room and actor reset below is never
					// applied to menu 9.
					if(GameCanvasBase.currentMenu==9) {
						switch(GameCanvasBase.actionTable[GameCanvasBase.currentMenu][GameCanvasBase.menuInfo[GameCanvasBase.currentMenu][1]]) {
						case 86:
							GameCanvasBase.runAction(32,1);
							return;

						case 88:
							GameCanvasBase.runAction(33,1);
							break;

						case 89:
							// Tile 89 needs vars[7] of at least 25. vars[7] is shown in tenths at
							// render, so 25 is displayed as 2.5.
							if(GameCanvasBase.vars[7]<25) GameCanvasBase.showSelectionMenu(876,-1);
							else {
								GameCanvasBase.adjustStat(10,1,16);
								GameCanvasBase.switchMode(19,0);
							}

							return;

						case 90:
							GameCanvasBase.runAction(31,1);
							return;

						default: break;
						}
						return;
					}
					// For other menus, confirm clears the pending room and the journey argument.
					// In world 0 it also stops the target states of actors 8 and 9.
					GameCanvasBase.pendingRoom=-1;
					GameCanvasBase.journeyStateArg=0;

					if(GameCanvasBase.worldId==0) {
						GameCanvasBase.actors[GameCanvasBase.actorIds[8]].targetState=-1;
						GameCanvasBase.actors[GameCanvasBase.actorIds[8]].stateTimer=0;
						GameCanvasBase.actors[GameCanvasBase.actorIds[9]].targetState=-1;
						GameCanvasBase.actors[GameCanvasBase.actorIds[9]].stateTimer=0;
					}
				}
				break;
			}

			// Name entry. phaseStep 0 prepares the buffer, step 2 edits, and step 1 shows the
			// result with key 19 to edit again.
			if(GameCanvasBase.messageTextId==978&&GameCanvasBase.vars[48]==-1) {
				if(GameCanvasBase.phaseStep==0) {
					// The first test compares references; the null test comes before trim(). Only
					// a null or blank name is loaded into the 16-character edit buffer here.
					if(GameCanvasBase.nameText==""||GameCanvasBase.nameText==null||GameCanvasBase.nameText.trim().length()==0) GameCanvasBase.setText(GameCanvasBase.nameText,16);
					GameCanvasBase.phaseStep=2;
					GameCanvasBase.repeatMessage(978,GameCanvasBase.messageStyle);
				}

				if(GameCanvasBase.phaseStep==2) {
					int inputResult=0;
					// Any nonzero result redraws message 978. Result 2 ends editing and keeps the
					// previous name when the entered text is empty.
					if((inputResult=GameCanvasBase.handleTextInput(16))!=0) GameCanvasBase.repeatMessage(978,GameCanvasBase.messageStyle);

					if(inputResult==2) {
						GameCanvasBase.phaseStep=1;

						if(GameCanvasBase.inputText.length()>0) GameCanvasBase.nameText=GameCanvasBase.inputText;
					}
					// Soft key text 675 appears only when the buffer holds something: cursorIndex
					// above 0, or 0 with a nonzero first character.
					if(GameCanvasBase.cursorIndex<=0&&(GameCanvasBase.cursorIndex!=0||GameCanvasBase.textBuffer[0]==0)) GameCanvasBase.setSoftKeyTexts(667,-1);
					else GameCanvasBase.setSoftKeyTexts(667,675);
				} else {
					if(Platform.isPressed(19)) {
						GameCanvasBase.setText(GameCanvasBase.nameText,16);
						GameCanvasBase.phaseStep=2;
					} else if(Platform.isPressed(18)) GameCanvasBase.journeyStateArg=0;
					GameCanvasBase.setSoftKeySprites(7,8);
				}
				break;
			}
			GameCanvasBase.setSoftKeySprites(7,-1);

			// A plain message closes on key 5, 11 or 18 by clearing journeyStateArg, or by setting
			// it to 1 when returnFlag was set.
			if(Platform.isPressed(5)||Platform.isPressed(11)||Platform.isPressed(18)) {
				GameCanvasBase.journeyStateArg=0;
				// returnFlag is consumed here. Setting wasInterrupted to 1 makes render show message
				// 957 only while returnFlag is still positive.
				if(GameCanvasBase.returnFlag!=0) GameCanvasBase.journeyStateArg=1;
				GameCanvasBase.returnFlag=0;
			}
			break;

		// Fade start. fadeCount is 3 and is decremented at the end of this frame, so phase 7 sees
		// 2, then 1, then 0. It returns to phase 1 on its third frame.
		case 6:
			GameCanvasBase.fadeCount=3;
			GameCanvasBase.enterPhase(7);
			break;

		case 7:
			if(GameCanvasBase.fadeCount==0) GameCanvasBase.enterPhase(1);
			break;

		// Waits for key 18, 5 or 11 and then returns to phase 1.
		case 10:
			if(!Platform.isPressed(18)&&!Platform.isPressed(5)&&!Platform.isPressed(11)) break;
			GameCanvasBase.enterPhase(1);
			break;

		// Panel phase, driven by bits of vars[38]. Bit 1 places the panel at x -95 and moves to
		// bit 2; bit 2 moves to bit 4; bit 4 places the panel at x 0. Bit 0x10 becomes 32, and 32
		// closes the panel.
		case 11:
			GameCanvasBase.dirty=true;
			boolean closePanel=false;

			// Example: phase 17 enters with 9 (bits 1 and 8). That gives 0xA on the first frame,
			// 0xC on the second, and then x 0 on each later frame. Bit 8 is kept throughout, so a
			// later confirm can turn the value into 16.
			if((GameCanvasBase.vars[38]&1)!=0) {
				GameCanvasBase.panelX=-95;
				GameCanvasBase.vars[38]=GameCanvasBase.vars[38]&~1;
				GameCanvasBase.vars[38]=GameCanvasBase.vars[38]|2;
			} else if((GameCanvasBase.vars[38]&2)!=0) {
				GameCanvasBase.vars[38]=GameCanvasBase.vars[38]&~2;
				GameCanvasBase.vars[38]=GameCanvasBase.vars[38]|4;
			} else if((GameCanvasBase.vars[38]&0x10)!=0) GameCanvasBase.vars[38]=32;
			else if((GameCanvasBase.vars[38]&4)!=0) GameCanvasBase.panelX=0;
			else if((GameCanvasBase.vars[38]&0x20)!=0) {
				GameCanvasBase.panelX=-95;
				closePanel=true;

				// Sheets 44, 46, 47, 48, 75 and 93 to 95 are the sheets phase 17 and runScript
				// request with mode 1. Here they are requested with mode 2 and applied in batches.
				GameCanvasBase.requestSheet(44,2,0,1);
				GameCanvasBase.applySheetRequests();
				GameCanvasBase.requestSheet(47,2,0,1);
				GameCanvasBase.applySheetRequests();
				GameCanvasBase.requestSheet(48,2,0,1);
				GameCanvasBase.applySheetRequests();
				GameCanvasBase.requestSheet(75,2,0,1);
				GameCanvasBase.applySheetRequests();
				GameCanvasBase.requestSheet(93,2,0,1);
				GameCanvasBase.requestSheet(94,2,0,1);
				GameCanvasBase.requestSheet(95,2,0,1);
				GameCanvasBase.requestSheet(46,2,0,1);
				GameCanvasBase.applySheetRequests();
			}
			// Once bit 4 is set, setAnimation(0,-1) is called on sprite 11 on every frame of this
			// phase.
			if((GameCanvasBase.vars[38]&4)!=0) GameCanvasBase.sprites[11].setAnimation(0,-1);
			GameCanvasBase.sprites[11].x=GameCanvasBase.panelX;
			// Sprite 11 takes panelX for x and 222 for y, the same y that initIcon gave it.
			GameCanvasBase.sprites[11].y=222;

			// The marker is placed only when both coordinates are positive. Closing the panel sets
			// both to -1, which also hides it in render.
			if(GameCanvasBase.markerPos[0]>0&&GameCanvasBase.markerPos[1]>0) {
				GameCanvasBase.sprites[12].x=GameCanvasBase.markerPos[0];
				GameCanvasBase.sprites[12].y=GameCanvasBase.markerPos[1];
			}

			// Message 255 keeps both flash timers at 1000 and requests a status bar redraw on each
			// frame it is shown.
			if(GameCanvasBase.messageTextId==255) {
				GameCanvasBase.leftFlashTime=1000;
				GameCanvasBase.rightFlashTime=1000;
				GameCanvasBase.redrawFlags=GameCanvasBase.redrawFlags|1;
			}
			// A confirm while bit 1 or 2 is set skips the rest of the slide and goes straight to
			// bit 4, where the panel is at x 0.
			if(Platform.isPressed(5)||Platform.isPressed(11)) {
				if((GameCanvasBase.vars[38]&2)!=0||(GameCanvasBase.vars[38]&1)!=0) {
					if((GameCanvasBase.vars[38]&2)!=0) GameCanvasBase.vars[38]=GameCanvasBase.vars[38]&~2;
					if((GameCanvasBase.vars[38]&1)!=0) GameCanvasBase.vars[38]=GameCanvasBase.vars[38]&~1;
					GameCanvasBase.vars[38]=GameCanvasBase.vars[38]|4;
				} else {
					// Bits 8 and 4 together turn vars[38] into 16, which the 0x10 check above turns into 32 on
					// the next frame. Otherwise the confirm key closes the panel.
					if((GameCanvasBase.vars[38]&8)!=0&&(GameCanvasBase.vars[38]&4)!=0) {
						GameCanvasBase.vars[38]=0;
						GameCanvasBase.vars[38]=16;
					} else if(!closePanel) closePanel=true;
				}
				GameCanvasBase.sceneDirty=true;
				GameCanvasBase.redrawFlags=GameCanvasBase.redrawFlags|1;
			}
			GameCanvasBase.setSoftKeySprites(-1,-1);
			if(GameCanvasBase.worldId==2) GameCanvasBase.redrawFlags=GameCanvasBase.redrawFlags|1;
			// The panel stays until confirm closes it or resetPending is set. resetPending leaves
			// vars[38] at 16, which the next entry to this phase turns into 32.
			if(!closePanel&&!GameCanvasBase.resetPending) break;
			if(GameCanvasBase.resetPending) {
				GameCanvasBase.vars[38]=16;
				GameCanvasBase.resetPending=false;
			}
			GameCanvasBase.markerPos[0]=-1;
			GameCanvasBase.markerPos[1]=-1;
			GameCanvasBase.sceneDirty=true;
			GameCanvasBase.journeyStateArg=0;
			break;

		// Pause menu. On the first step it stops music and opens menu 30 with entry 0 selected.
		// Key 19 or entry 117 returns to previousPhase with exitDelay 15.
		case 12:
			if(GameCanvasBase.phaseStep==0) {
				GameCanvasBase.stopMusic(0);

				GameCanvasBase.configureMenu(30,Platform.screenWidth>>1,80,true,10,17);
				GameCanvasBase.menuInfo[30][1]=0;
				GameCanvasBase.redrawFlags=GameCanvasBase.redrawFlags|2;
				GameCanvasBase.phaseStep++;
			}
			GameCanvasBase.setSoftKeySprites(7,8);
			GameCanvasBase.handleMenuInput(GameCanvasBase.currentMenu);

			if(Platform.isPressed(19)) {
				GameCanvasBase.stopMusic(0);
				GameCanvasBase.enterPhase(GameCanvasBase.previousPhase);

				GameCanvasBase.redrawFlags=GameCanvasBase.redrawFlags|2;
				GameCanvasBase.setSoftKeySprites(9,-1);
				GameCanvasBase.dirty=true;
				GameCanvasBase.exitDelay=15;
			}
			if(Platform.isPressed(18)||Platform.isPressed(5)||Platform.isPressed(11)) switch(GameCanvasBase.actionTable[GameCanvasBase.currentMenu][GameCanvasBase.menuInfo[GameCanvasBase.currentMenu][1]]) {
			case 117:
				GameCanvasBase.stopMusic(0);
				GameCanvasBase.enterPhase(GameCanvasBase.previousPhase);

				// Entry 117 sets every redraw bit, while key 19 sets only bit 2.
				GameCanvasBase.redrawFlags=-1;
				GameCanvasBase.setSoftKeySprites(9,-1);
				GameCanvasBase.dirty=true;
				GameCanvasBase.exitDelay=15;
				break;

			case 123: GameCanvasBase.switchMode(7,0); return;
			// Entry 125 flips vibration, and entry 124 flips sound. After a sound flip, music
			// stops and effect 10 plays, so the new setting is heard at once.
			case 125: GameCanvasBase.vibrationEnabled=!GameCanvasBase.vibrationEnabled; break;

			case 124:
				GameCanvasBase.soundEnabled=!GameCanvasBase.soundEnabled;

				GameCanvasBase.stopMusic(0);
				GameCanvasBase.playEffect(0,10,1,15);
				break;
				
			case 119:
			case 120:
				GameCanvasBase.setSoftKeySprites(7,-1);
				// Entries 119 and 120 open confirm menu 11. Menu 30's selection is left as it was,
				// because phase 13 reads it to tell 119 from 120.
				GameCanvasBase.configureMenu(11,Platform.screenWidth>>1,80,true,10,17);
				GameCanvasBase.menuInfo[GameCanvasBase.currentMenu][1]=1;
				
				// previousPhase is queued before 13, which makes the confirm dialog the next state.
				GameCanvasBase.enterPhase(GameCanvasBase.previousPhase);
				GameCanvasBase.enterPhase(13);
				GameCanvasBase.redrawFlags=GameCanvasBase.redrawFlags|1;
			}
			break;

		// Confirm dialog. Entry 97 carries out the choice from menu 30: 119 calls switchMode(4,0)
		// and 120 calls switchMode(-1,0). Entry 98 goes back to the pause menu with entry 0
		// selected.
		case 13:
			if(GameCanvasBase.phaseStep==0) {
				GameCanvasBase.redrawFlags=GameCanvasBase.redrawFlags|2;
				GameCanvasBase.redrawFlags=GameCanvasBase.redrawFlags|1;

				GameCanvasBase.phaseStep++;
			}
			GameCanvasBase.handleMenuInput(GameCanvasBase.currentMenu);

			if(!Platform.isPressed(18)&&!Platform.isPressed(5)&&!Platform.isPressed(11)) break;

			switch(GameCanvasBase.actionTable[GameCanvasBase.currentMenu][GameCanvasBase.menuInfo[GameCanvasBase.currentMenu][1]]) {
			case 97:
				if(GameCanvasBase.actionTable[30][GameCanvasBase.menuInfo[30][1]]==119) GameCanvasBase.switchMode(4,0);
				else if(GameCanvasBase.actionTable[30][GameCanvasBase.menuInfo[30][1]]==120) GameCanvasBase.switchMode(-1,0);
				break;

			case 98:
				GameCanvasBase.enterPhase(GameCanvasBase.previousPhase);
				GameCanvasBase.enterPhase(12);

				GameCanvasBase.configureMenu(30,Platform.screenWidth>>1,80,true,10,17);
				GameCanvasBase.menuInfo[GameCanvasBase.currentMenu][1]=0;
				GameCanvasBase.redrawFlags=GameCanvasBase.redrawFlags|1;
				break;
			default: break;
			}
			break;

		// Entry browser. Keys 3 and 10 move forward, keys 4 and 12 move back, key 5 or 11 toggles
		// listLocked, and key 19 leaves. Moving is ignored while the list is locked.
		case 15:
			GameCanvasBase.setSoftKeySprites(-1,8);

			if(!GameCanvasBase.listLocked&&(Platform.isPressed(3)||Platform.isPressed(10))) {
				// Moving right clamps at the last entry instead of wrapping. Moving left, further
				// below, clamps at 0.
				if(++GameCanvasBase.visitedEntryIndex>GameCanvasBase.visitedEntries.length-1) GameCanvasBase.visitedEntryIndex=GameCanvasBase.visitedEntries.length-1;
				GameCanvasBase.panelEntry=GameCanvasBase.visitedEntries[GameCanvasBase.visitedEntryIndex];
				GameCanvasBase.dirty=true;
			} else if(Platform.isPressed(5)||Platform.isPressed(11)) {
				GameCanvasBase.listLocked=!GameCanvasBase.listLocked;
				GameCanvasBase.dirty=true;
			} else if(!GameCanvasBase.listLocked&&(Platform.isPressed(4)||Platform.isPressed(12))) {
				if(--GameCanvasBase.visitedEntryIndex<0) GameCanvasBase.visitedEntryIndex=0;
				GameCanvasBase.panelEntry=GameCanvasBase.visitedEntries[GameCanvasBase.visitedEntryIndex];
				GameCanvasBase.dirty=true;
			} else if(Platform.isPressed(19)) {
				GameCanvasBase.setSoftKeySprites(9,-1);
				GameCanvasBase.listLocked=false;
				GameCanvasBase.dirty=true;
				GameCanvasBase.redrawFlags=GameCanvasBase.redrawFlags|1;
				
				// Leaving resets panelEntry to the level's own entry with the same formula used on
				// opening, so the next opening starts there.
				GameCanvasBase.panelEntry=GameCanvasBase.levelIndex+GameCanvasBase.stageData[GameCanvasBase.levelIndex][4];
				GameCanvasBase.enterPhase(1);
			}
			// The name text for the selected actor is drawn only while the list is locked, at text
			// id 1081 + panelEntry.
			if(GameCanvasBase.listLocked) GameCanvasBase.showTextString(Platform.getText(1081+GameCanvasBase.panelEntry),Platform.screenWidth>>1,100,100,Platform.screenHeight,0);
			break;

		// Results phase. Step 0 picks items, and steps 1 and 2 each wait for resultTallyPending to
		// return to 0. update itself only ever sets that flag to 1.
		case 16:
			GameCanvasBase.setSoftKeySprites(7,-1);

			if(GameCanvasBase.phaseStep==0) {
				int[] pick=new int[8];
				int count=0;

				// Collects offsets 0 to 7 of the nonzero stats 13 to 20. For example, nonzero
				// stats 13, 15 and 18 give pick {0, 2, 5} with count 3.
				for(int i=13;i<=20;i++) if(GameCanvasBase.stats[i]!=0) {
					pick[count]=i-13;
					count++;
				}

				// up to four distinct random picks, the rest cleared
				for(int i=0;i<4;i++) {
					if(i>=count) {
						GameCanvasBase.pickedItems[i]=0;
						continue;
					}
					int j;
					// Redraws until the value differs from every earlier pick. The loop ends
					// because i < count means distinct values remain. With count 3, slots 0 to 2
					// hold the three offsets in random order and slot 3 is 0.
					do {
						GameCanvasBase.pickedItems[i]=(byte)pick[Platform.random(0,count)];
						
						for(j=0;j<i&&GameCanvasBase.pickedItems[i]!=GameCanvasBase.pickedItems[j];j++);
					} while(j!=i);
				}
				GameCanvasBase.resultTallyPending=1;
				GameCanvasBase.phaseStep++;
			} else if(GameCanvasBase.phaseStep==1&&GameCanvasBase.resultTallyPending==0) {
				if(Platform.isPressed(5)||Platform.isPressed(11)||Platform.isPressed(18)) {
					GameCanvasBase.resultTallyPending=1;
					GameCanvasBase.phaseStep++;
				}
			} else if(GameCanvasBase.phaseStep==2&&GameCanvasBase.resultTallyPending==0) {
				GameCanvasBase.journeyStateArg=0;
				// Step 2 clears the journey argument and runs the script with depth 6.
				runScript(6);
			}
			GameCanvasBase.redrawFlags=GameCanvasBase.redrawFlags|1;
			break;

		// Free-walk phase. It is entered from setup in world 2 and from messages in that world.
		// Confirm acts on the item slot selected by the slot 0 actor, and horizontal keys move
		// that actor and the view.
		case 17:
			GameCanvasBase.redrawFlags=GameCanvasBase.redrawFlags|1;
			short stageId=GameCanvasBase.stageData[GameCanvasBase.levelIndex][1];
			subMenu=-1;

			// If any list entry in this stage has state 0 and column 4 between 8 and 13, bit 0x40
			// is set on both slots 5 and 6.
			for(int i=0;i<GameCanvasBase.enemyLists[stageId].length;i++) if(GameCanvasBase.enemyLists[stageId][i]!=-1&&GameCanvasBase.enemyStates[GameCanvasBase.enemyLists[stageId][i]][0]==0&&GameCanvasBase.enemyStats[GameCanvasBase.enemyLists[stageId][i]][4]>=8&&GameCanvasBase.enemyStats[GameCanvasBase.enemyLists[stageId][i]][4]<=13) {
				GameCanvasBase.actors[GameCanvasBase.itemSlot[5]].flags|=0x40;
				GameCanvasBase.actors[GameCanvasBase.itemSlot[6]].flags|=0x40;
			}
			GameCanvasBase.updateNearbySelection();
			int selection=GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].selection;

			if(Platform.isPressed(5)||Platform.isPressed(11)) {
				switch(selection) {
				case 1:
					if((GameCanvasBase.actors[GameCanvasBase.itemSlot[selection]].flags&0x80)!=0) {
						GameCanvasBase.vars[4]=0;
						GameCanvasBase.runAction(54,1);

						GameCanvasBase.actors[GameCanvasBase.itemSlot[selection]].flags&=~0x80;
					}
					break;

				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					if((GameCanvasBase.actors[GameCanvasBase.itemSlot[selection]].flags&0x80)!=0) {
						// Enters every enemy of this stage in state 1 whose column 5 matches the
						// slot's itemType. The bit is cleared on the first match, but the loop
						// continues.
						for(int i=0;i<GameCanvasBase.enemyStats.length;i++) if(GameCanvasBase.enemyStats[i][3]==stageId&&GameCanvasBase.enemyStates[i][0]==1&&GameCanvasBase.actors[GameCanvasBase.itemSlot[selection]].itemType==GameCanvasBase.enemyStats[i][5]) {
							GameCanvasBase.enterEnemy(i);
							GameCanvasBase.actors[GameCanvasBase.itemSlot[selection]].flags&=~0x80;
						}
					} else if((GameCanvasBase.actors[GameCanvasBase.itemSlot[selection]].flags&0x40)!=0) {
						for(int i=0;i<GameCanvasBase.enemyLists[stageId].length;i++) {
							byte enemyIndex=GameCanvasBase.enemyLists[stageId][i];

							if(enemyIndex!=-1&&GameCanvasBase.actors[GameCanvasBase.itemSlot[selection]].itemType==GameCanvasBase.enemyStats[enemyIndex][4]) {
								GameCanvasBase.enterEntry(enemyIndex);
								GameCanvasBase.actors[GameCanvasBase.itemSlot[selection]].flags&=~0x40;
							}
						}
					} else {
						GameCanvasBase.enterPhase(11);

						// kind equals selection here, with 5 used for slots 5 and 6. Icon frame
						// kind + 44 then pairs with the sheet loaded above: kind 2 uses 46, 3 uses
						// 47, 4 uses 48. Text is stageTextBase[stage] + kind - 2, so kind 3 gives
						// base + 1.
						int kind=GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].selection;
						if(selection==5||selection==6) kind=5;
						short stage=GameCanvasBase.stageData[GameCanvasBase.levelIndex][1];

						if(GameCanvasBase.sheets[46]==null&&kind==2) {
							GameCanvasBase.requestSheet(46,1,0,1);
							GameCanvasBase.applySheetRequests();
						}
						if(GameCanvasBase.sheets[47]==null&&kind==3) {
							GameCanvasBase.requestSheet(47,1,0,1);
							GameCanvasBase.applySheetRequests();
						}
						if(GameCanvasBase.sheets[48]==null&&kind==4) {
							GameCanvasBase.requestSheet(48,1,0,1);
							GameCanvasBase.applySheetRequests();
						}
						// Because && binds tighter than ||, selections 5 and 6 request sheet 75
						// even when it is already loaded.
						if(GameCanvasBase.sheets[75]==null&&kind>=8&&kind<=13||selection==5||selection==6) {
							GameCanvasBase.requestSheet(75,1,0,1);
							GameCanvasBase.applySheetRequests();
						}
						if(selection==5||selection==6) GameCanvasBase.initIcon(GameCanvasBase.sprites[11],75,0,-95,222);
						else GameCanvasBase.initIcon(GameCanvasBase.sprites[11],kind+44,0,-95,222);
						GameCanvasBase.showTextId(GameCanvasBase.stageTextBase[stage]+(kind-2),120,180,110,110,0);
						GameCanvasBase.setState(4,-1);
						GameCanvasBase.playEffect(0,-1,1,20);

						// 9 sets bits 1 and 8. Bit 1 starts phase 11's slide, and bit 8 lets a
						// later confirm move the panel toward closing through 16 and 32.
						GameCanvasBase.vars[38]=0x9;
					}
					break;

				case 7:
					// Positions are 8.8 fixed point, so shifting right by 8 gives whole pixels.
					GameCanvasBase.shopEntryX=GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].positions[0][0]>>8;
					GameCanvasBase.switchMode(10,0);
					break;

				case 8:
					// Each value is divided by a quarter of its maximum, so 1 or less means below
					// half. For example, 49 / (100 >> 2) = 1 and 50 / 25 = 2. Both maxima must be
					// at least 4 to keep the divisor nonzero.
					int leftQuarter=GameCanvasBase.stats[1]/(GameCanvasBase.stats[2]>>2);
					int rightQuarter=GameCanvasBase.levelGrid[6][0]/(GameCanvasBase.stats[3]>>2);

					if(leftQuarter<=1&&rightQuarter<=1) GameCanvasBase.headlineTextId=932;
					else if(leftQuarter<=1) GameCanvasBase.headlineTextId=933;
					else if(rightQuarter<=1) GameCanvasBase.headlineTextId=934;
					else GameCanvasBase.headlineTextId=-1;

					GameCanvasBase.showSelectionMenu(935,11);
					// subMenu is set so that the menu key check below does not also open state 12 on
					// this frame.
					subMenu=11;

					GameCanvasBase.menuInfo[GameCanvasBase.currentMenu][1]=1;
					GameCanvasBase.vars[4]=0;
					break;

				default: break;
				}
			}
			// The outer test guards against a null or state 12 actor. The final else binds to the
			// inner if, so state 2 is set only when the actor exists, is not in state 12 and no
			// horizontal key is held.
			if(GameCanvasBase.actors[GameCanvasBase.itemSlot[0]]!=null&&GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].state!=12) if(GameCanvasBase.screenPhase==17&&(Platform.isKeyDown(3)||Platform.isKeyDown(10)||Platform.isKeyDown(4)||Platform.isKeyDown(12))) {
				// 1280 is 5 pixels per frame in 8.8 fixed point. facingDirection -1 flips the
				// sign, and keys 3 and 10 flip it again.
				int speed=1280;
				if(GameCanvasBase.facingDirection==-1) speed=-1280;

				if(Platform.isKeyDown(3)||Platform.isKeyDown(10)) speed=-speed;
				// x is kept within 0 to 2 * screenWidth pixels. For example, a width of 240 gives
				// 122880 in fixed point. Animation 2 plays when the move agrees with the facing,
				// and animation 0 plays otherwise.
				if(GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].positions[0][0]>=0&&GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].positions[0][0]<=Platform.screenWidth<<1<<8) {
					GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].positions[0][0]+=speed;
					if((speed<0&&GameCanvasBase.facingDirection==-1)||(speed>=0&&GameCanvasBase.facingDirection==1)) GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].sprite.loopAnimation(2);
					else GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].sprite.loopAnimation(0);
					if(GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].positions[0][0]<0) GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].positions[0][0]=0;
					else if(GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].positions[0][0]>Platform.screenWidth<<1<<8) GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].positions[0][0]=Platform.screenWidth<<1<<8;
				}
				// Centres the view on the actor and clamps it to 0 to screenWidth pixels, so the
				// view spans twice the screen width. viewTargetX follows only at the clamps.
				GameCanvasBase.viewX=GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].positions[0][0]-(Platform.screenWidth>>1<<8);

				if(GameCanvasBase.viewX<0) {
					GameCanvasBase.viewX=0;
					GameCanvasBase.viewTargetX=0;
				} else if(GameCanvasBase.viewX>Platform.screenWidth<<8) {
					GameCanvasBase.viewX=Platform.screenWidth<<8;
					GameCanvasBase.viewTargetX=GameCanvasBase.viewX;
				}
				GameCanvasBase.viewStepX=0;
				GameCanvasBase.shopEntryX=-1;
				// State 3 marks walking. shopEntryX of -1 drops any stored shop position.
				GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].state=3;
			} else GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].state=2;

			// The pause menu opens here unless confirm opened a selection menu or the panel on
			// this frame.
			if((Platform.isPressed(18)||Platform.wasInterrupted)&&subMenu==-1&&GameCanvasBase.screenPhase!=11) GameCanvasBase.enterPhase(12);
			GameCanvasBase.setSoftKeySprites(9,-1);
			break;

		// Errand list built by action 84. Text 308 + slot index is shown for the current page, or
		// text 1011 when the list is empty.
		case 18:
			if(GameCanvasBase.phaseStep==0) {
				GameCanvasBase.errandPage=0;
				GameCanvasBase.infoText="";

				if(GameCanvasBase.errandCount!=0) GameCanvasBase.showTextString(Platform.getText(308+GameCanvasBase.errandSlots[GameCanvasBase.errandPage]),Platform.screenWidth>>1,103,120,35,0);
				else GameCanvasBase.showTextString(Platform.getText(1011),Platform.screenWidth>>1,103,120,35,0);
				GameCanvasBase.setSoftKeySprites(-1,8);
				GameCanvasBase.dirty=true;
				GameCanvasBase.phaseStep++;
			}

			if(Platform.isPressed(19)) {
				GameCanvasBase.enterPhase(1);
				GameCanvasBase.setSoftKeySprites(9,-1);
				GameCanvasBase.dirty=true;
				GameCanvasBase.redrawFlags=GameCanvasBase.redrawFlags|1;
			} else if(GameCanvasBase.errandCount!=0) if(Platform.isPressed(3)||Platform.isPressed(10)||Platform.isPressed(4)||Platform.isPressed(12)) {
				if(Platform.isPressed(3)||Platform.isPressed(10)) {
					// Paging wraps both ways, unlike phase 15, which clamps. For example, with 3
					// entries, going back from page 0 gives page 2.
					if(--GameCanvasBase.errandPage<0) GameCanvasBase.errandPage=GameCanvasBase.errandCount-1;
					GameCanvasBase.dirty=true;
				} else if(Platform.isPressed(4)||Platform.isPressed(12)) {
					if(++GameCanvasBase.errandPage>GameCanvasBase.errandCount-1) GameCanvasBase.errandPage=0;
					GameCanvasBase.dirty=true;
				}
				GameCanvasBase.showTextString(Platform.getText(308+GameCanvasBase.errandSlots[GameCanvasBase.errandPage]),Platform.screenWidth>>1,103,120,35,0);
			}
			// The info line follows the page's kind: 2 gives text 1008 and 3 gives text 995. Kind
			// 1 sets text 1009 only when enemyStats column 0 is 1; otherwise the previous info
			// text stays.
			if(GameCanvasBase.errandCount!=0) {
				if(GameCanvasBase.enemyStates[GameCanvasBase.errandSlots[GameCanvasBase.errandPage]][0]==1) {
					switch(GameCanvasBase.enemyStats[GameCanvasBase.errandSlots[GameCanvasBase.errandPage]][0]) {
					case 1: GameCanvasBase.infoText=Platform.getText(1009); break;

					default: break;
					}
				} else if(GameCanvasBase.enemyStates[GameCanvasBase.errandSlots[GameCanvasBase.errandPage]][0]==2) GameCanvasBase.infoText=Platform.getText(1008);
				else if(GameCanvasBase.enemyStates[GameCanvasBase.errandSlots[GameCanvasBase.errandPage]][0]==3) GameCanvasBase.infoText=Platform.getText(995);
			} else GameCanvasBase.infoText="";
			break;

		// Popup opened by script effects. Confirm or resetPending closes it with the same cleanup
		// as phase 11, without setting sceneDirty.
		case 19:
			GameCanvasBase.dirty=true;
			GameCanvasBase.redrawFlags=GameCanvasBase.redrawFlags|1;
			if(GameCanvasBase.markerPos[0]>0&&GameCanvasBase.markerPos[1]>0) {
				GameCanvasBase.sprites[12].x=GameCanvasBase.markerPos[0];
				GameCanvasBase.sprites[12].y=GameCanvasBase.markerPos[1];
			}
			closePanel=false;
			if(Platform.isPressed(5)||Platform.isPressed(11)) closePanel=true;

			GameCanvasBase.setSoftKeySprites(-1,-1);
			if(!closePanel&&!GameCanvasBase.resetPending) break;
			if(GameCanvasBase.resetPending) {
				GameCanvasBase.vars[38]=16;
				GameCanvasBase.resetPending=false;
			}
			GameCanvasBase.markerPos[0]=-1;
			GameCanvasBase.markerPos[1]=-1;

			GameCanvasBase.journeyStateArg=0;
			break;

		default: break;
		}

		// Actors stay still during the pause menu, the confirm dialog and the entry browser.
		if(GameCanvasBase.screenPhase!=12&&GameCanvasBase.screenPhase!=13&&GameCanvasBase.screenPhase!=15) GameCanvasBase.updateActors();
		if(GameCanvasBase.fadeCount>0) GameCanvasBase.fadeCount--;
	}

	/**
	 * Runs the next row of the running script and returns false only when no script is running.
	 * Depth 0 is a probe: effects are skipped and the result of the first entry not filtered out
	 * is returned. Other depths are passed in by callers: 2, 4 and 6 from update, 3 for chained
	 * rows. Comparison conditions can test the depth.
	 */
	static boolean runScript(int depth) {
		if(GameCanvasBase.runningScript==-1) return false;

		// scriptRow is advanced before use, even on a probe, so it always holds the row being or
		// last run. Opcode 25 relies on this.
		GameCanvasBase.scriptRow++;
		// vars[21] is the menu whose selection filters entries and picks operands. Opcode 17 on
		// var 20 sets it for later rows.
		int menuIndex=GameCanvasBase.vars[21];
		// vars[20] is cleared for each row, so runScriptAction(3) only sees a value set by this
		// row.
		GameCanvasBase.vars[20]=-1;

		boolean refresh=false;
		boolean battle=false;
		boolean condition=true;
		boolean runNextRow=false;
		boolean startLevelAtEnd=false;

		int i=GameCanvasBase.scriptRow;

		// Each entry is a short array: flags, an optional required index when flag 2 is set, then
		// opcodes. Each opcode has opSpec[op][0] operands, and op holds at most 4 of them.
		for(int j=0;j<GameCanvasBase.scriptData[GameCanvasBase.runningScript][i].length;j++) {
			GameCanvasBase.scriptCursor=0;
			short flags=GameCanvasBase.scriptData[GameCanvasBase.runningScript][i][j][GameCanvasBase.scriptCursor++];

			// Flag bit 2 limits the entry to one selected index of menu menuIndex. The entry is skipped
			// unless menuInfo[menuIndex][1] matches.
			if((flags&2)!=0) {
				int requiredEntry=GameCanvasBase.scriptData[GameCanvasBase.runningScript][i][j][GameCanvasBase.scriptCursor++];
				if(requiredEntry!=GameCanvasBase.menuInfo[menuIndex][1]) continue;
			}
			// op[0] is the opcode, op[1..] its operands
			int[] op=new int[5];

			while(GameCanvasBase.scriptCursor<GameCanvasBase.scriptData[GameCanvasBase.runningScript][i][j].length) {
				int offset=0;
				int stride=1;
				op[0]=GameCanvasBase.scriptData[GameCanvasBase.runningScript][i][j][GameCanvasBase.scriptCursor++];

				for(int k=0;k<GameCanvasBase.opSpec[op[0]][0];k++) {
					// The operand at position opSpec[1] is chosen per menu. Flag 1 indexes it by
					// the menu's selected entry with a stride of menuInfo[menuIndex][0]. Flag 4 doubles both
					// values and reads a (low, high) pair. For example, entry 2 with stride 3
					// gives offset 4 and advances the cursor by 6.
					if(k==GameCanvasBase.opSpec[op[0]][1]) {
						offset=0;
						stride=1;

						// Flags 1 and 4 apply only to effect opcodes, 17 and above. Conditions
						// always read their operand inline.
						if((flags&1)!=0&&op[0]>=17) {
							offset=GameCanvasBase.menuInfo[menuIndex][1];
							stride=GameCanvasBase.menuInfo[menuIndex][0];
						}
						if((flags&4)!=0&&op[0]>=17) {
							offset=offset<<1;
							stride=stride<<1;
						}
						op[k+1]=GameCanvasBase.scriptData[GameCanvasBase.runningScript][i][j][GameCanvasBase.scriptCursor+offset];

						// For opcode 17 on vars 25 to 29, an operand with varKind 123 is scaled by
						// stats[target - 25]. For example, target 27 uses stats[2].
						if(GameCanvasBase.varKind(op[k+1])==123&&op[0]==17&&op[1]>=25&&op[1]<=29) op[k+1]=GameCanvasBase.scriptScale(op[k+1])*GameCanvasBase.stats[op[1]-25];
						if((flags&4)!=0&&op[0]>=17) {
							short pairHigh=GameCanvasBase.scriptData[GameCanvasBase.runningScript][i][j][GameCanvasBase.scriptCursor+offset+1];
							// Picks a value between the low and high of the pair, inclusive of
							// both, given the exclusive upper bound implied by the +1. For
							// example, pair (3, 7) gives 3 to 7.
							op[k+1]=Platform.random(op[k+1],pairHigh+1);
						}
						GameCanvasBase.scriptCursor+=stride;
					} else op[k+1]=GameCanvasBase.scriptData[GameCanvasBase.runningScript][i][j][GameCanvasBase.scriptCursor++];

					// Flag bit 8 << k marks operand k as a variable reference. Bits 8, 16, 32 and
					// 64 cover operands 0 to 3. The operand becomes scriptScale times
					// vars[varKind].
					if(op[0]>=17&&(flags&8<<k)!=0) op[k+1]=GameCanvasBase.scriptScale(op[k+1])*GameCanvasBase.vars[GameCanvasBase.varKind(op[k+1])];
				}
				// A probe still reads the effect's operands, so the cursor stays aligned, but it
				// does not run the effect.
				if(depth==0&&op[0]>=17) continue;
				condition=true;

				// Opcodes 0 to 16 only clear condition. Opcodes 17 and above always leave it true,
				// except that nothing after a failed condition runs.
				switch(op[0]) {
				case 0: if(GameCanvasBase.prevJourneyState==2) condition=false; break;

				case 1:
				case 2:
				case 3:
				case 4:
					// Operand -4 compares the call depth. Operand 8 compares vars[8] with the
					// variable named by the second operand; any other operand compares that
					// variable with a constant. Opcode 1 passes on equal, 2 on different, 3 on
					// less than and 4 on greater or equal.
					if(op[1]==-4) op[1]=depth;
					else if(op[1]==8) {
						op[1]=GameCanvasBase.vars[op[1]];
						op[2]=GameCanvasBase.vars[op[2]];
					} else op[1]=GameCanvasBase.vars[op[1]];
					if((op[0]==1&&op[1]!=op[2])||(op[0]==2&&op[1]==op[2])||(op[0]==3&&op[1]>=op[2])||(op[0]==4&&op[1]<op[2])) condition=false;
					break;

				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
					if(op[2]==-9) op[2]=GameCanvasBase.varKind(GameCanvasBase.vars[31]);
					// Compares stats[op1] with the value: 5 passes on less than, 6 on at most, 7
					// on greater than, 8 on at least and 9 on equal. The value -9 is replaced by
					// varKind(vars[31]).
					if((op[0]==5&&GameCanvasBase.stats[op[1]]>=op[2])||(op[0]==6&&GameCanvasBase.stats[op[1]]>op[2])||(op[0]==7&&GameCanvasBase.stats[op[1]]<=op[2])||(op[0]==8&&GameCanvasBase.stats[op[1]]<op[2])||(op[0]==9&&GameCanvasBase.stats[op[1]]!=op[2])) condition=false;
					break;

				case 10:
					// Rows 8 to 12 map to levelGrid rows 0 to 4. With -3 the first row whose
					// column is below the value goes into vars[0], for opcodes 20, 21 and 26 to
					// use. The entry then always stops. Otherwise the opcode passes when the given
					// row is below the value.
					if(op[3]==-3) {
						for(int k=8;k<=12;k++) if(GameCanvasBase.levelGrid[k-8][op[1]]<op[2]) {
							GameCanvasBase.vars[0]=k;
							break;
						}
						condition=false;
					} else if(GameCanvasBase.levelGrid[op[3]-8][op[1]]>=op[2]) condition=false;
					break;

				case 11:
				case 12: {
					// Passes when some row from 10 (opcode 11) or 9 (opcode 12) through 12 has
					// column 1 different from 6.
					int start=9;
					if(op[0]==11) start=10;

					int row;
					for(row=start;row<=12;row++) if(GameCanvasBase.levelGrid[row-8][1]!=6) break;
					if(row>12) condition=false;
					else condition=true;
					break;
				}

				case 13: if(GameCanvasBase.entryIds[2]==-1) condition=false; break;
				case 14: if(GameCanvasBase.entryIds[2]!=-1) condition=false; break;
				case 15: if(GameCanvasBase.levelIndex!=op[1]) condition=false; break;
				case 16: if(GameCanvasBase.entryTable[GameCanvasBase.levelIndex][1]!=op[1]) condition=false; break;

				case 17:
					// Special sources: vars[0] with -1 or -6 takes pickRandomSlot, vars[18] with
					// -7 takes entryIds[4], and vars[20] with -8 takes entryIds[5].
					if(op[1]==0&&(op[2]==-1||op[2]==-6)) GameCanvasBase.vars[op[1]]=GameCanvasBase.pickRandomSlot(op[2]);
					else if(op[1]==18&&op[2]==-7) GameCanvasBase.vars[op[1]]=GameCanvasBase.entryIds[4];
					else if(op[1]==20&&op[2]==-8) GameCanvasBase.vars[op[1]]=GameCanvasBase.entryIds[5];
					else GameCanvasBase.vars[op[1]]=op[2];

					// vars 40 and 41 also become the marker's x and y, and no other side effect
					// runs for them.
					if(op[1]>=40&&op[1]<=41) {
						GameCanvasBase.markerPos[op[1]-40]=op[2];
						break;
					}
					// Setting var 18 refreshes the selection menu after the row, and var 39 opens
					// the battle panel after the row. Both are deferred so the rest of the row
					// still runs first.
					if(op[1]==18) refresh=true;
					else if(op[1]==39) {
						if(op[2]==-7) GameCanvasBase.vars[op[1]]=GameCanvasBase.entryIds[4];
						battle=true;
					} else if(op[1]==52) {
						// For values 188 and 131, vars[2] is random and vars[3] is 5 times a
						// random factor, doubled when vars[2] is 0. Either way phase 19 shows text
						// vars[52].
						if(op[2]==188||op[2]==131) {
							GameCanvasBase.vars[2]=Platform.random(0,9);
							GameCanvasBase.vars[3]=(Platform.random(1,4)*5);
							if(GameCanvasBase.vars[2]==0) GameCanvasBase.vars[3]=GameCanvasBase.vars[3]<<1;
						}
						GameCanvasBase.enterPhase(19);
						GameCanvasBase.playEffect(0,-1,1,20);
						GameCanvasBase.showTextId(GameCanvasBase.vars[52],Platform.screenWidth>>1,Platform.screenHeight>>1,110,110,0);
						GameCanvasBase.messageStyle=1;
						GameCanvasBase.setState(4,-1);
					} else if(op[1]==44) {
						if(GameCanvasBase.vars[44]<0) GameCanvasBase.vars[44]=GameCanvasBase.resolveEntryId(GameCanvasBase.vars[44]);
						if(GameCanvasBase.checkMotionScriptConditions(GameCanvasBase.vars[44]))GameCanvasBase.startMotionScript(GameCanvasBase.vars[44]);
					} else if(op[1]==20) GameCanvasBase.vars[21]=op[2];
					else if(op[1]>=25&&op[1]<=29) GameCanvasBase.adjustStat(op[1]-25,op[2],16);
					else if(op[1]==53) {
						GameCanvasBase.headlineTextId=op[2];
					}
					break;

				// Opcode 18 writes a stat directly, with no adjustStat call and no flash.
				case 18: GameCanvasBase.stats[op[1]]=op[2]; break;

				case 19:
					// Changing stat 10 also flashes the date and lowers stat 1 by 2 times the
					// change times difficulty. For example, a change of 3 with stats[9] at 2 gives
					// -12, or -18 when vars[4] is 2.
					GameCanvasBase.adjustStat(op[1],op[2],32);

					if(op[1]==10) {
						GameCanvasBase.dateFlashTime=2000;
						GameCanvasBase.redrawFlags=GameCanvasBase.redrawFlags|1;
						int difficulty=GameCanvasBase.stats[9];

						if(GameCanvasBase.vars[4]==2) difficulty++;
						GameCanvasBase.adjustStat(1,(-op[2]<<1)*difficulty,32);
					}
					break;

				case 20:
				case 21: {
					int firstRow;
					int lastRow;

					// -2 covers rows 8 to 12; 0 uses the row found earlier into vars[0]. Opcode 20
					// sets the column and 21 adds to it. Row 14 is levelGrid[6], the second status
					// bar, and adding to it flashes that bar for 5000 ms in scripts 14 and 15, or
					// 1000 ms otherwise.
					if(op[3]==-2) {
						firstRow=8;
						lastRow=12;
					} else {
						if(op[3]==0) op[3]=GameCanvasBase.vars[0];
						firstRow=op[3];
						lastRow=op[3];
					}
					if(op[0]==21&&firstRow==14) GameCanvasBase.rightFlashTime=(GameCanvasBase.runningScript==15||GameCanvasBase.runningScript==14)?5000:1000;

					for(int k=firstRow;k<=lastRow;k++) {
						if(op[0]==20) GameCanvasBase.levelGrid[k-8][op[1]]=op[2];
						else GameCanvasBase.levelGrid[k-8][op[1]]+=op[2];
					}
					break;
				}

				case 22:
					GameCanvasBase.setState(op[1],0);

					// Entering state 3 restores the saved pace when stats[7] is 0. Menu 3's
					// selection becomes 3 - stats[7], so stats[7] of 1 selects entry 2.
					if(op[1]==3) {
						if(GameCanvasBase.stats[7]==0) GameCanvasBase.setTravelPace(GameCanvasBase.stats[8],false);

						GameCanvasBase.menuInfo[3][1]=(byte)(3-GameCanvasBase.stats[7]);
					} else if(op[1]==1) {
						GameCanvasBase.setTravelPace(0,false);
						GameCanvasBase.menuInfo[3][1]=(byte)(3-GameCanvasBase.stats[7]);
					}
					break;

				case 23: GameCanvasBase.switchMode(op[1],0); break;

				case 24: GameCanvasBase.actors[GameCanvasBase.actorIds[op[1]]].state=op[2]; break;

				case 25:
					if(op[1]==-1) {
						// The target minus 1 is stored because the next call increments first. -1
						// jumps to the last row, which ends the script below.
						GameCanvasBase.scriptRow=GameCanvasBase.scriptData[GameCanvasBase.runningScript].length-1;
						break;
					}
					GameCanvasBase.scriptRow=op[1]-1;
					break;

				case 26:
					if(op[1]==-1) {
						GameCanvasBase.setCurrentRegion(-1);
						break;
					}
					// -5 takes the level's region. 52, 20 and 42 are offset by vars[0] - 9, so
					// vars[0] of 11 turns 52 into 54. 48 and 49 are remapped for regions 1 and 4.
					if(op[1]==-5) op[1]=GameCanvasBase.entryTable[GameCanvasBase.levelIndex][2];
					else if(op[1]==52||op[1]==20||op[1]==42) {
						op[1]=op[1]+(GameCanvasBase.vars[0]-9);
					}
					if(op[1]==48) {
						if(GameCanvasBase.currentRegion==1) op[1]=51;
						else if(GameCanvasBase.currentRegion==4) op[1]=102;
					}
					if(op[1]==49) {
						if(GameCanvasBase.currentRegion==1) op[1]=51;
						else if(GameCanvasBase.currentRegion==4) op[1]=103;
					}
					GameCanvasBase.vars[47]=op[1];

					GameCanvasBase.setCurrentRegion(op[1]);
					break;

				// Action 12 is deferred to the end of the call so the row finishes before
				// startLevel runs.
				case 27: if(op[1]==12) startLevelAtEnd=true; else runScriptAction(op[1]); break;
				case 28: GameCanvasBase.applyToActors(op[1],op[2],0,0,op[3],op[4]); break;

				case 29:
					// Any exception from loading or playing the sound is dropped, so a sound
					// failure does not stop the row.
					try {
						if(op[1]==6) GameCanvasBase.loadSoundClip(0);
						GameCanvasBase.playEffect(1,op[1],1,20);
					} catch(Exception e) {
					}
					break;

				case 30:
					GameCanvasBase.setEnemyState(op[1],op[2],op[3]);
					if(op[2]==0&&(op[3]==1||op[3]==0)) GameCanvasBase.mapLoaded=true;
					break;

				case 31:
					GameCanvasBase.resetSound();
					GameCanvasBase.setState(7,0);
					break;

				// Marks that the next row runs right after this one, through a call with depth 3.
				case 32: runNextRow=true; break;

				case 33:
					GameCanvasBase.changeState(16,0);
					GameCanvasBase.journeyStateArg=-1;
					break;
				case 34: GameCanvasBase.menuInfo[op[1]][2]&=~op[2]; break;
				case 35: GameCanvasBase.menuInfo[op[1]][2]|=op[2]; break;
				case 36: if(GameCanvasBase.worldId==2) GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].state=12; break;

				case 37:
					// Operand 0 saves progress, marks the scene once when the level index is at
					// least 1, and sets returnFlag for phase 3. Any other operand defers
					// startLevel to the end.
					if(op[1]==0) {
						if(GameCanvasBase.sceneFlag==0&&GameCanvasBase.levelIndex>=1) GameCanvasBase.sceneFlag=1;
						GameCanvasBase.saveProgress();
						GameCanvasBase.returnFlag=1;
					} else startLevelAtEnd=true;
					if(GameCanvasBase.worldId==2) GameCanvasBase.actors[GameCanvasBase.itemSlot[op[1]]].flags|=op[2];
					break;

				case 38:
					if(GameCanvasBase.worldId==2) GameCanvasBase.actors[GameCanvasBase.itemSlot[op[1]]].flags|=op[2];
					break;
				default: break;
				}
				// A failed condition ends only the current entry; later entries in the row are
				// still tried.
				if(!condition) break;
			}
			// A probe returns after the first entry that was not filtered out by flag 2.
			if(depth==0) {
				if(condition) return true;
				else return false;
			}
		}
		if(refresh) GameCanvasBase.showScriptSelectionMenu();

		// vars[39] -10 takes entryIds[6] and, when entryIds[7] is missing, sets bit 8 so a later
		// confirm can close the panel. -11 takes entryIds[7] or closes the panel when it is
		// missing. Other values keep vars[39] and reset the pace and strip selection.
		setup: if(battle) {
			if(GameCanvasBase.vars[39]==-10) {
				if(GameCanvasBase.entryIds[6]<0) break setup;
				if(GameCanvasBase.entryIds[7]<0) GameCanvasBase.vars[38]=GameCanvasBase.vars[38]|8;
				GameCanvasBase.vars[39]=GameCanvasBase.entryIds[6];
			} else if(GameCanvasBase.vars[39]==-11) {
				if(GameCanvasBase.entryIds[7]<0) {
					GameCanvasBase.vars[38]=32;
					break setup;
				}
				GameCanvasBase.vars[39]=GameCanvasBase.entryIds[7];
			} else {
				GameCanvasBase.setTravelPace(0,false);
				GameCanvasBase.menuInfo[3][1]=3;
			}
			// Each icon kind in vars[19] loads its sheet only if it is absent. Sheet 44 is
			// requested with part mask 1 << vars[1], matching setPart(vars[1]) in render.
			if(GameCanvasBase.sheets[44]==null&&GameCanvasBase.vars[19]==0) {
				GameCanvasBase.requestSheet(44,1,0,1<<GameCanvasBase.vars[1]);
				GameCanvasBase.applySheetRequests();
			}
			if(GameCanvasBase.sheets[47]==null&&GameCanvasBase.vars[19]==3) {
				GameCanvasBase.requestSheet(47,1,0,1);
				GameCanvasBase.applySheetRequests();
			}
			if(GameCanvasBase.sheets[48]==null&&GameCanvasBase.vars[19]==4) {
				GameCanvasBase.requestSheet(48,1,0,1);
				GameCanvasBase.applySheetRequests();
			}
			if(GameCanvasBase.sheets[93]==null&&GameCanvasBase.vars[19]==5) {
				GameCanvasBase.requestSheet(93,1,0,1);
				GameCanvasBase.applySheetRequests();
			}
			if(GameCanvasBase.sheets[94]==null&&GameCanvasBase.vars[19]==6) {
				GameCanvasBase.requestSheet(94,1,0,1);
				GameCanvasBase.applySheetRequests();
			}
			if(GameCanvasBase.sheets[95]==null&&GameCanvasBase.vars[19]==7) {
				GameCanvasBase.requestSheet(95,1,0,1);
				GameCanvasBase.applySheetRequests();
			}
			if(GameCanvasBase.sheets[46]==null&&GameCanvasBase.vars[19]==2) {
				GameCanvasBase.requestSheet(46,1,0,1);
				GameCanvasBase.applySheetRequests();
			}
			if(GameCanvasBase.sheets[75]==null&&(GameCanvasBase.vars[19]>=8&&GameCanvasBase.vars[19]<=13)) {
				GameCanvasBase.requestSheet(75,1,0,1);
				GameCanvasBase.applySheetRequests();
			}
			// Kinds below 5 use frame 44 + kind, kinds 5 to 7 use 93 to 95, and any other kind
			// uses 75.
			if(GameCanvasBase.vars[19]<5) GameCanvasBase.initIcon(GameCanvasBase.sprites[11],GameCanvasBase.vars[19]+44,0,-95,222);
			else if(GameCanvasBase.vars[19]==5) GameCanvasBase.initIcon(GameCanvasBase.sprites[11],93,0,-95,222);
			else if(GameCanvasBase.vars[19]==6) GameCanvasBase.initIcon(GameCanvasBase.sprites[11],94,0,-95,222);
			else if(GameCanvasBase.vars[19]==7) GameCanvasBase.initIcon(GameCanvasBase.sprites[11],95,0,-95,222);
			else GameCanvasBase.initIcon(GameCanvasBase.sprites[11],75,0,-95,222);

			GameCanvasBase.enterPhase(11);
			GameCanvasBase.playEffect(0,-1,1,20);
			GameCanvasBase.showTextId(GameCanvasBase.vars[39],120,180,110,110,0);
			GameCanvasBase.setState(4,-1);
		}
		// Chained rows stop at the last row, and each chained call can chain again.
		if(runNextRow&&GameCanvasBase.scriptRow<GameCanvasBase.scriptData[GameCanvasBase.runningScript].length-1) runScript(3);

		// Reaching the last row ends the script. If it changed stat 10 or 1 during journey state
		// 3, state 8 follows.
		if(GameCanvasBase.runningScript!=-1&&GameCanvasBase.scriptRow==GameCanvasBase.scriptData[GameCanvasBase.runningScript].length-1) {
			GameCanvasBase.runningScript=-1;

			if((GameCanvasBase.statDeltas[10]!=0||GameCanvasBase.statDeltas[1]!=0)&&GameCanvasBase.journeyState==3) GameCanvasBase.setState(8,0);
			GameCanvasBase.applyToActors(0,16,0,0,0,0);
			GameCanvasBase.applyToActors(1,32,0,0,0,0);
		}
		// startLevel runs last, so it sees the state left by the whole row.
		if(startLevelAtEnd) startLevel();
		return true;
	}

	/**
	 * Numbered actions reached through opcode 27 in runScript. Most set up menus, regions and item
	 * slots for the next phase.
	 */
	static void runScriptAction(int scriptStep) {
		short regionId;

		switch(scriptStep) {
		case 0:
			// Both tests check 15, so bit 0 of menu 9 is set only on level 15. Bit 1 is always
			// set.
			if(GameCanvasBase.levelIndex!=15&&GameCanvasBase.levelIndex!=15) GameCanvasBase.menuInfo[9][2]&=~1;
			else GameCanvasBase.menuInfo[9][2]|=1;

			GameCanvasBase.menuInfo[9][2]|=2;

			GameCanvasBase.setTravelPace(0,true);
			// On level 0 both pressedKeys bits are set, which makes phase 1 trigger the selected
			// strip action on its own a frame later.
			if(GameCanvasBase.levelIndex==0) {
				GameCanvasBase.pressedKeys=GameCanvasBase.pressedKeys|1;
				GameCanvasBase.pressedKeys=GameCanvasBase.pressedKeys|2;
			}
			GameCanvasBase.showSelectionMenu(1021,9);
			break;

		case 9:
			GameCanvasBase.iconMenu=5;
			GameCanvasBase.menuInfo[GameCanvasBase.iconMenu][2]=-1;
			GameCanvasBase.menuInfo[5][1]=0;
			GameCanvasBase.setTravelPace(0,true);
			break;

		case 10:
			GameCanvasBase.setCurrentRegion(GameCanvasBase.entryTable[GameCanvasBase.levelIndex][3]);
			break;

		case 2:
			GameCanvasBase.currentActor=GameCanvasBase.firstActor;

			while(GameCanvasBase.currentActor!=-1) {
				// Walks the actor list from firstActor through next until -1. Kind 1 actors get
				// positions 0 and 2 reset to position 3's x.
				if(GameCanvasBase.actors[GameCanvasBase.currentActor].kind==1) GameCanvasBase.actors[GameCanvasBase.currentActor].positions[0][0]=GameCanvasBase.actors[GameCanvasBase.currentActor].positions[2][0]=GameCanvasBase.actors[GameCanvasBase.currentActor].positions[3][0];
				GameCanvasBase.currentActor=GameCanvasBase.actors[GameCanvasBase.currentActor].next;
			}
			GameCanvasBase.iconMenu=3;
			GameCanvasBase.menuInfo[GameCanvasBase.iconMenu][2]=-1;
			GameCanvasBase.setTravelPace(0,true);
			break;

		case 3:
			// vars[20] is the menu id set earlier in the same row. The chosen menu sets vars[34]
			// and vars[35], and vars[36] for menu 33, and gets a fixed selected entry. Ids outside
			// 31 to 42 change nothing.
			switch(GameCanvasBase.vars[20]) {
			case 31:
				GameCanvasBase.vars[34]=129;
				GameCanvasBase.vars[35]=67;
				GameCanvasBase.menuInfo[GameCanvasBase.vars[20]][1]=0;
				break;

			case 32:
				GameCanvasBase.vars[34]=66;
				GameCanvasBase.vars[35]=129;
				GameCanvasBase.menuInfo[GameCanvasBase.vars[20]][1]=1;
				break;

			case 33:
				GameCanvasBase.vars[34]=66;
				GameCanvasBase.vars[35]=67;
				GameCanvasBase.vars[36]=195;
				GameCanvasBase.menuInfo[GameCanvasBase.vars[20]][1]=1;
				break;

			case 34:
				GameCanvasBase.vars[34]=194;
				GameCanvasBase.vars[35]=67;
				GameCanvasBase.menuInfo[GameCanvasBase.vars[20]][1]=1;
				break;

			case 35:
				GameCanvasBase.vars[34]=129;
				GameCanvasBase.vars[35]=66;
				GameCanvasBase.menuInfo[GameCanvasBase.vars[20]][1]=0;
				break;

			case 36:
				GameCanvasBase.vars[34]=129;
				GameCanvasBase.vars[35]=66;
				GameCanvasBase.menuInfo[GameCanvasBase.vars[20]][1]=0;
				break;

			case 37:
				GameCanvasBase.vars[34]=131;
				GameCanvasBase.vars[35]=67;
				GameCanvasBase.menuInfo[GameCanvasBase.vars[20]][1]=1;
				break;

			case 38:
				GameCanvasBase.vars[34]=66;
				GameCanvasBase.vars[35]=129;
				GameCanvasBase.menuInfo[GameCanvasBase.vars[20]][1]=1;
				break;

			case 39:
				GameCanvasBase.vars[34]=66;
				GameCanvasBase.vars[35]=129;
				GameCanvasBase.menuInfo[GameCanvasBase.vars[20]][1]=1;
				break;

			case 40:
				GameCanvasBase.vars[34]=66;
				GameCanvasBase.vars[35]=129;
				GameCanvasBase.menuInfo[GameCanvasBase.vars[20]][1]=1;
				break;

			case 41:
				GameCanvasBase.vars[34]=66;
				GameCanvasBase.vars[35]=129;
				GameCanvasBase.menuInfo[GameCanvasBase.vars[20]][1]=1;
				break;

			case 42:
				GameCanvasBase.vars[34]=66;
				GameCanvasBase.vars[35]=129;
				GameCanvasBase.menuInfo[GameCanvasBase.vars[20]][1]=1;
				break;

			default: break;
			}
			break;

		case 4:
			// The stage step is stored in selectedStage and run before switching to mode 18.
			GameScreens.runResourceStep(GameCanvasBase.selectedStage=GameScreens.getSoundUnloadStep());
			GameCanvasBase.switchMode(18,0);
			break;

		case 5:
			// Region 2 when entryTable column 4 is 1, and 4 otherwise; one higher when vars[7] is
			// above 25. For example, column 4 at 1 with vars[7] of 30 gives region 3.
			if(GameCanvasBase.entryTable[GameCanvasBase.levelIndex][4]==1) regionId=2;
			else regionId=4;
			if(GameCanvasBase.vars[7]>25) regionId++;

			GameCanvasBase.setCurrentRegion(regionId);
			break;

		case 6:
			GameCanvasBase.setCurrentRegion(GameCanvasBase.entryTable[GameCanvasBase.levelIndex][3]);

			// Clears bits 0x80 and 0x40 on the 13 slots. Bit 8 goes on slots 1, 5 and 6, and on
			// slots 9 to 12 when levelGrid row i - 8, column 1 is 6.
			for(int i=0;i<13;i++) if(GameCanvasBase.actors[GameCanvasBase.itemSlot[i]]!=null) {
				GameCanvasBase.actors[GameCanvasBase.itemSlot[i]].flags&=~0x80;
				GameCanvasBase.actors[GameCanvasBase.itemSlot[i]].flags&=~0x40;

				if(i==5||i==6||i==1) GameCanvasBase.actors[GameCanvasBase.itemSlot[i]].flags|=8;
				else if(i>=9&&i<=12&&GameCanvasBase.levelGrid[i-9+1][1]==6) GameCanvasBase.actors[GameCanvasBase.itemSlot[i]].flags|=8;
			}
			if(GameCanvasBase.vars[4]==2) {
				GameCanvasBase.actors[GameCanvasBase.itemSlot[1]].flags&=~8;
				GameCanvasBase.actors[GameCanvasBase.itemSlot[1]].flags|=0x80;
			}
			int stageId=GameCanvasBase.stageData[GameCanvasBase.levelIndex][1];

			for(int i=0;i<GameCanvasBase.enemyStats.length;i++) if(GameCanvasBase.enemyStats[i][3]==stageId&&GameCanvasBase.enemyStates[i][0]==1) {
				int slotIndex=0;

				// Types 2 to 4 use slots 2 to 4, types 8, 10 and 12 use slot 5, and 9, 11 and 13
				// use slot 6. Any other type leaves slotIndex 0, so the flag lands on slot 0's
				// actor.
				switch(GameCanvasBase.enemyStats[i][5]) {
				case 2: slotIndex=2; break;
				case 3: slotIndex=3; break;
				case 4: slotIndex=4; break;

				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
					if(GameCanvasBase.enemyStats[i][5]==8||GameCanvasBase.enemyStats[i][5]==10||GameCanvasBase.enemyStats[i][5]==12) slotIndex=5;
					else slotIndex=6;
					break;

				default: break;
				}
				GameCanvasBase.actors[GameCanvasBase.itemSlot[slotIndex]].flags|=0x80;
				GameCanvasBase.actors[GameCanvasBase.itemSlot[slotIndex]].itemType=GameCanvasBase.enemyStats[i][5];

				if(slotIndex==5||slotIndex==6) GameCanvasBase.actors[GameCanvasBase.itemSlot[slotIndex]].flags&=~8;
			}

			// Listed enemies still in state 0 mark their slot with 0x40 and take column 4 as
			// itemType. Phase 17 uses this to call enterEntry.
			for(int i=0;i<GameCanvasBase.enemyLists[stageId].length;i++) if(GameCanvasBase.enemyLists[stageId][i]!=-1&&GameCanvasBase.enemyStates[GameCanvasBase.enemyLists[stageId][i]][0]==0) {
				int slotIndex=0;
				byte enemyIndex=GameCanvasBase.enemyLists[stageId][i];

				switch(GameCanvasBase.enemyStats[enemyIndex][4]) {
				case 2: slotIndex=2; break;
				case 3: slotIndex=3; break;
				case 4: slotIndex=4; break;

				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
					if(GameCanvasBase.enemyStats[enemyIndex][4]==8||GameCanvasBase.enemyStats[enemyIndex][4]==10||GameCanvasBase.enemyStats[enemyIndex][4]==12) slotIndex=5; else slotIndex=6;
					break;

				default: break;
				}
				GameCanvasBase.actors[GameCanvasBase.itemSlot[slotIndex]].flags|=0x40;
				GameCanvasBase.actors[GameCanvasBase.itemSlot[slotIndex]].itemType=GameCanvasBase.enemyStats[enemyIndex][4];

				if(slotIndex==5||slotIndex==6) GameCanvasBase.actors[GameCanvasBase.itemSlot[slotIndex]].flags&=~8;
			}
			// Saved flags and types for slots 5 and 6 override everything computed above, once.
			// Without a restore, stage 2 also runs action 60.
			if(GameCanvasBase.restoreSlotStates) {
				GameCanvasBase.actors[GameCanvasBase.itemSlot[5]].flags=GameCanvasBase.savedSlotStates[0];
				GameCanvasBase.actors[GameCanvasBase.itemSlot[5]].itemType=GameCanvasBase.savedSlotStates[1];
				GameCanvasBase.actors[GameCanvasBase.itemSlot[6]].flags=GameCanvasBase.savedSlotStates[2];
				GameCanvasBase.actors[GameCanvasBase.itemSlot[6]].itemType=GameCanvasBase.savedSlotStates[3];
				GameCanvasBase.restoreSlotStates=false;
			} else {
				GameCanvasBase.pendingMenu=null;

				if(stageId==2) GameCanvasBase.runAction(60,1);
			}
			break;

		case 7:
			GameCanvasBase.vars[31]=50;
			GameCanvasBase.vars[30]=1;
			break;

		case 8:
			int difficulty=GameCanvasBase.stats[7];
			// The else binds to the inner if, so difficulty 0 leaves the cell unchanged, 1 lowers
			// it by 10, and any other value by 30.
			if(difficulty==0) difficulty=GameCanvasBase.stats[8];

			if(difficulty!=0) if(difficulty==1) GameCanvasBase.levelGrid[6][0]=GameCanvasBase.levelGrid[6][0]-10;
			else GameCanvasBase.levelGrid[6][0]=GameCanvasBase.levelGrid[6][0]-30;

			GameCanvasBase.rightFlashTime=1000;
			GameCanvasBase.redrawFlags=GameCanvasBase.redrawFlags|1;
			break;

		case 11:
			GameCanvasBase.advanceEntry(1);
			break;

		case 12:
			startLevel();
			break;

		case 13:
			// Fifty of the possible draws win. A win adds 200 to stat 12 and shows text 1145, a
			// loss shows 1146, and both open popup phase 19.
			if(Platform.random(0,101)<50) {
				GameCanvasBase.adjustStat(12,200,16);
				GameCanvasBase.showTextId(1145,Platform.screenWidth>>1,Platform.screenHeight>>1,110,110,1);
			} else GameCanvasBase.showTextId(1146,Platform.screenWidth>>1,Platform.screenHeight>>1,110,110,1);

			GameCanvasBase.enterPhase(19);
			GameCanvasBase.playEffect(0,-1,1,20);
			GameCanvasBase.setState(4,-1);
			break;

		default: break;
		}
	}


	/**
	 * Loads the save record and picks the next mode. Level -1 goes to mode 12, levels 34 and 35 go
	 * to mode 18, and others go to mode 13 with the starting strip stored in vars[46].
	 */
	static void startLevel() {
		GameScreens.loadSaveRecord();

		if(GameCanvasBase.levelIndex==-1) {
			GameCanvasBase.switchMode(12,0);
			return;
		} else {
			GameCanvasBase.stopMusic(0);
			GameCanvasBase.resetSession();

			GameCanvasBase.entryScriptPending=1;
			int startRoom;

			if(GameCanvasBase.levelIndex==34||GameCanvasBase.levelIndex==35) {
				GameCanvasBase.switchMode(18,0);
				return;
			}
			// Column 1 values 5 and 7 start on strip 3 (0), and others on strip 5 (2), as read by
			// setup phase 0.
			if(GameCanvasBase.entryTable[GameCanvasBase.levelIndex][1]==5||GameCanvasBase.entryTable[GameCanvasBase.levelIndex][1]==7) startRoom=0;
			else startRoom=2;
			GameCanvasBase.vars[46]=startRoom;

			GameCanvasBase.switchMode(13,0);
		}
	}

	/**
	 * Draws the current phase. Status bars, the two counters and the cursor are drawn every frame.
	 * The scene is drawn only when dirty or in phases 12, 13, 16 and 18.
	 */
	static void render() {
		// The check runs on the value before the decrement, so the screen is forced dirty for
		// forcedRedrawFrames frames.
		if(GameCanvasBase.forcedRedrawFrames-->0) GameCanvasBase.dirty=true;

		// Sprite 16 follows the same condition as the countdown in phase 1, so it shows only while
		// that script state is active.
		if((GameCanvasBase.redrawFlags&2)!=0) if(GameCanvasBase.vars[4]==1||GameCanvasBase.vars[42]==1||GameCanvasBase.vars[43]!=0) GameCanvasBase.updateAndDraw(GameCanvasBase.sprites[16]);

		if((GameCanvasBase.redrawFlags&1)!=0) {
			// Draws stats[1] against its maximum stats[2] with its delta, and levelGrid[6][0]
			// against stats[3].
			GameScreens.drawStatusBars(0,GameCanvasBase.stats[1],GameCanvasBase.statDeltas[1],GameCanvasBase.stats[2],GameCanvasBase.levelGrid[6][0],1,GameCanvasBase.stats[3]);
			
			GameCanvasBase.sheets[9].drawFrame(Platform.graphics,6,Platform.screenWidth>>1,0,0,0,0);
			GameCanvasBase.sheets[9].drawFrame(Platform.graphics,7,Platform.screenWidth>>1,0,0,0,0);
		}
		// Clears the two counter boxes before stats[5] and stats[12] are drawn over them, because
		// this part is redrawn even on frames that are not dirty.
		Platform.graphics.setColor(6575716);
		Platform.graphics.fillRect(37,18,23,8);
		Platform.graphics.fillRect(117,18,26,8);

		GameCanvasBase.drawValue(GameCanvasBase.stats[5],129,Platform.screenHeight-198,3);
		GameCanvasBase.drawValue(GameCanvasBase.stats[12],47,Platform.screenHeight-198,3);

		// The cursor shows only in phase 1 with the strip focused and the selected entry enabled.
		// The action must be 32, 33 or 37, or 34 on menu 5, which are the actions phase 1 opens
		// submenus for. It is vertically centred on the strip using half the height of frame 48.
		if(GameCanvasBase.screenPhase==1&&GameCanvasBase.iconMenu==GameCanvasBase.currentMenu&&(GameCanvasBase.menuInfo[GameCanvasBase.iconMenu][2]&1<<GameCanvasBase.menuInfo[GameCanvasBase.iconMenu][1])!=0&&(GameCanvasBase.actionTable[GameCanvasBase.currentMenu][GameCanvasBase.menuInfo[GameCanvasBase.currentMenu][1]]==33
			||GameCanvasBase.actionTable[GameCanvasBase.currentMenu][GameCanvasBase.menuInfo[GameCanvasBase.currentMenu][1]]==37
			||GameCanvasBase.actionTable[GameCanvasBase.currentMenu][GameCanvasBase.menuInfo[GameCanvasBase.currentMenu][1]]==32||(GameCanvasBase.currentMenu==5&&GameCanvasBase.actionTable[GameCanvasBase.currentMenu][GameCanvasBase.menuInfo[GameCanvasBase.currentMenu][1]]==34))) {
			GameCanvasBase.sprites[1].x=GameCanvasBase.cursorX;
			GameCanvasBase.sprites[1].y=Platform.screenHeight-23-32-(GameCanvasBase.sheets[9].frameHeight(48)>>1);
			GameCanvasBase.sprites[1].loopAnimation(0);
			GameCanvasBase.updateAndDraw(GameCanvasBase.sprites[1]);
		}
		// Phases 12, 13, 16 and 18 redraw every frame; other phases stop here until something sets
		// dirty.
		if(!GameCanvasBase.dirty&&GameCanvasBase.screenPhase!=12&&GameCanvasBase.screenPhase!=13&&GameCanvasBase.screenPhase!=16&&GameCanvasBase.screenPhase!=18) return;

		if(GameCanvasBase.currentRegion==1&&GameCanvasBase.worldId!=2) GameCanvasBase.fillGradient(Platform.graphics,0,148,Platform.screenWidth,78,15,15777944,0);
		else if(GameCanvasBase.currentRegion==2||GameCanvasBase.worldId==2) GameCanvasBase.fillGradient(Platform.graphics,0,148,Platform.screenWidth,78,15,15773784,0);
		else if(GameCanvasBase.currentRegion==4) GameCanvasBase.fillGradient(Platform.graphics,0,148,Platform.screenWidth,78,15,5279800,0);

		// In phase 3, frame 12 rises with animTime while frame 13 stays at the bottom.
		if(GameCanvasBase.screenPhase==3) {
			GameCanvasBase.sheets[9].drawFrame(Platform.graphics,12,Platform.screenWidth>>1,Platform.screenHeight-GameCanvasBase.animTime,0,0,0);
			GameCanvasBase.sheets[9].drawFrame(Platform.graphics,13,Platform.screenWidth>>1,Platform.screenHeight,0,0,0);
			if(GameCanvasBase.selectionMenuId!=-1) GameCanvasBase.drawMenu(0,0,true);
			GameCanvasBase.drawTextLine();

			// Centres the input cursor in the message box by subtracting one line height plus gap
			// from the box height and halving the rest.
			if(GameCanvasBase.messageTextId==978&&GameCanvasBase.phaseStep==2) GameCanvasBase.drawInputCursor(GameCanvasBase.messageX,GameCanvasBase.messageY+((GameCanvasBase.messageHeight-(GameCanvasBase.font.lineHeight()+GameCanvasBase.font.lineGap()))>>1),16);
			if(GameCanvasBase.returnFlag>0) GameCanvasBase.drawText(1,Platform.getText(957),Platform.screenWidth>>1,80,3);
		} else if(GameCanvasBase.screenPhase==11) {
			// The panel is drawn only after phase 11 has reached bit 4. Sheet 44 takes vars[1] as
			// part and palette before sprite 11 is drawn.
			if((GameCanvasBase.vars[38]&4)!=0) {
				GameCanvasBase.sheets[9].drawFrame(Platform.graphics,12,Platform.screenWidth>>1,134,0,0,0);
				GameCanvasBase.sheets[9].drawFrame(Platform.graphics,13,Platform.screenWidth>>1,Platform.screenHeight,0,0,0);

				GameCanvasBase.drawTextLine();

				GameCanvasBase.sprites[22].x=168;
				GameCanvasBase.sprites[22].y=GameCanvasBase.messageY+32;
				GameCanvasBase.updateAndDraw(GameCanvasBase.sprites[22]);
				if(GameCanvasBase.sheets[44]!=null) {
					GameCanvasBase.sheets[44].setPart(GameCanvasBase.vars[1]);
					GameCanvasBase.sheets[44].setPalette(GameCanvasBase.vars[1]);
				}
				GameCanvasBase.updateAndDraw(GameCanvasBase.sprites[11]);
			}
		} else {
			// The level is drawn unless strip 4 is shown or the world is 2; those use frame 53
			// instead.
			if(GameCanvasBase.iconMenu!=4&&GameCanvasBase.worldId!=2) GameCanvasBase.drawLevel(Platform.screenHeight-23-1);
			else GameCanvasBase.sheets[9].drawFrame(Platform.graphics,53,Platform.screenWidth>>1,Platform.screenHeight-23,0,0,0);
			GameCanvasBase.sheets[9].drawFrame(Platform.graphics,14,Platform.screenWidth>>1,Platform.screenHeight-23,0,0,0);
			GameCanvasBase.sheets[9].drawFrame(Platform.graphics,137,Platform.screenWidth>>1,Platform.screenHeight-23,0,0,0);

			if(GameCanvasBase.worldId!=3&&GameCanvasBase.worldId!=2) {
				GameScreens.drawTileRow(Platform.screenHeight-23-32);
				if(GameCanvasBase.screenPhase==2) GameCanvasBase.drawMenuBox();
			}
			if(GameCanvasBase.iconMenu==4&&GameCanvasBase.screenPhase!=11) {
				GameCanvasBase.messageStyle=1;
				GameCanvasBase.drawTextLine();

				// vars[7] is shown in tenths, so 25 appears as "2.5". Style 2 marks entry 89 when
				// vars[7] is below 25, or entry 90 when it is above 25.
				if(GameCanvasBase.currentMenu==9) if(GameCanvasBase.actionTable[GameCanvasBase.currentMenu][GameCanvasBase.menuInfo[GameCanvasBase.currentMenu][1]]==89) GameCanvasBase.messageStyle=(GameCanvasBase.vars[7]<25)?2:1;
				else if(GameCanvasBase.actionTable[GameCanvasBase.currentMenu][GameCanvasBase.menuInfo[GameCanvasBase.currentMenu][1]]==90) GameCanvasBase.messageStyle=(GameCanvasBase.vars[7]>25)?2:1;

				GameCanvasBase.drawText(GameCanvasBase.messageStyle,Platform.getText(1006)+" : "+(GameCanvasBase.vars[7]/10)+"."+(GameCanvasBase.vars[7]%10)+" "+Platform.getText(1013),Platform.screenWidth>>1,192,17);
			} else if(GameCanvasBase.worldId==2&&GameCanvasBase.screenPhase!=11&&GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].selection!=0) {
				// Selections 1 to 4 map to text 917 onward. Slots 5 and 6 use 926 + itemType - 8,
				// so itemType 10 gives 928.
				int textId=917+(GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].selection)-1;

				if(GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].selection==5||GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].selection==6) {
					int selection=GameCanvasBase.actors[GameCanvasBase.itemSlot[0]].selection;
					textId=926+(GameCanvasBase.actors[GameCanvasBase.itemSlot[selection]].itemType-8);
				}
				GameCanvasBase.font.setPalette(1);
				GameCanvasBase.font.drawString(Platform.graphics,Platform.getText(textId),Platform.screenWidth>>1,193+2,3,true);
			}
			// The pause menu is drawn once its first step has run.
			if((GameCanvasBase.screenPhase==12&&GameCanvasBase.phaseStep!=0)||GameCanvasBase.screenPhase==13) GameCanvasBase.drawMenu(0,0,false);
			else if(GameCanvasBase.screenPhase==15) GameScreens.drawDetailPanel();
			else if(GameCanvasBase.screenPhase==16) GameScreens.drawResultsScreen(0,true);
			else if(GameCanvasBase.screenPhase==18) GameCanvasBase.drawPapersScreen();
			else if(GameCanvasBase.screenPhase==19) {
				GameCanvasBase.sheets[63].drawFrame(Platform.graphics,12,Platform.screenWidth>>1,Platform.screenHeight>>1,0,0,0);
				GameCanvasBase.drawTextLine();

				GameCanvasBase.sprites[22].x=144;
				GameCanvasBase.sprites[22].y=GameCanvasBase.messageY+32-10;
				GameCanvasBase.updateAndDraw(GameCanvasBase.sprites[22]);
			}
		}
		if(GameCanvasBase.markerPos[0]>0&&GameCanvasBase.markerPos[1]>0) GameCanvasBase.updateAndDraw(GameCanvasBase.sprites[12]);
		GameCanvasBase.drawSoftKeys();
		// Cleared only after a full redraw, so the next frame draws the scene only if update sets
		// dirty again.
		GameCanvasBase.dirty=false;
	}
}
