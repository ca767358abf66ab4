/*
 * Drives a multi-step setup flow: a loader that spreads scene setup over several frames, then a
 * chain of numbered phases for intro scripts, menu choices, name entry and a difficulty pick,
 * ending in level start. setScreen switches the top-level mode and restarts its stage counter,
 * while changeState moves between phases and resets the per-phase counter hintCount, which each
 * phase uses to run its setup once on the first frame. updateScene runs once per frame. It handles
 * input for the current phase, then redraws the actor list, the shared headline text and the menu
 * or price widgets chosen by phase. handleMenuKeys turns raw keys into dialog codes and leaves the
 * dialog for mode 6. fillGradient is a standalone drawing helper.
 */
import javax.microedition.lcdui.Graphics;

public class GameCanvasBase extends Platform {
   static boolean paused;
   static Point[] sprites = new Point[25];
   static SpriteSheet[] sprites2 = new SpriteSheet[97];
   private static byte[] flags2 = new byte[97];
   private static byte[] bufB = new byte[97];
   static SpriteSheet font;
   /**
    * Step counter inside the current mode; setScreen resets it to 0, and updateScene advances it
    * once per frame until it reaches 5.
    */
   private static int stage;
   /**
    * Sub-step within the current phase; 0 means the phase's one-time setup has not run yet, and
    * changeState resets it.
    */
   static int hintCount;
   static int delayTimer;
   static int mode;
   /**
    * Holds the mode that was active before the last setScreen call.
    */
   static int clearedCount;
   /**
    * Current phase of updateScene; only changeState writes it.
    */
   static int phase2;
   /**
    * Holds the phase that was active before the last phase change.
    */
   static int menuSubIndex;
   static int pendingAction;
   static int[] stats = new int[33];
   static int timer;
   static int mode2;
   static String[] names = new String[5];
   static String inputText;
   static int pageIndex;
   static int cursorIndex;
   private static int[] choiceValues;
   private static int bonus;
   /**
    * Indexed by the menu 43 choice (0 to 2); the chosen entry is copied into stats[12] and drawn
    * as a dollar price.
    */
   private static int[] basePrices = {450, 350, 300};
   /**
    * Indexed by the menu 51 choice. The first two columns become choiceValues, and the third is
    * shown as a dollar price and multiplied by 100 into bonus.
    */
   private static int[][] difficultyTable = {{240, 200, 280}, {300, 200, 300}, {240, 250, 300}};
   static boolean finished;
   private static boolean bonusFlag;
   /**
    * Accumulates frame time in phase 7 so that phase can end after two seconds.
    */
   private static long elapsedMs;
   static boolean gameOver2;
   static boolean isInvincible;
   static byte dirY2;
   static byte armorTier;
   static int activeScript;
   /**
    * Bit set checked before each intro script is loaded (1, 2, 4, 8, 16, 32 for scripts 0 to 5); a
    * script loads only while its bit is clear, so setting flags to 0 lets all of them load again.
    */
   static int flags;
   static byte[][] levelInfo;
   static int currentMenu;
   static int bestScore;
   static int bonusPoints;
   static int menuY;
   static int boxW;
   private static int boxH;
   static int colCount;
   static int cursorY;
   static int dashCount;
   /**
    * Text id shown as the headline above the scene, or -1 for none; changeState clears it.
    */
   static int eventIndex;
   static int chainCount;
   static String messageText;
   private static short[] textWidths;
   private static int hudOffset;
   /**
    * Singly linked through each actor's phase field, starting at firstActor and ending at -1.
    */
   static Actor[] actors;
   static int firstActor;
   static int currentActor;
   static int[] playerStats;

   /**
    * Stores the previous mode in clearedCount before overwriting it, so handleMenuKeys can tell
    * which mode opened the dialog. Mode 4 also runs stage setup, and any exception from that setup
    * is swallowed so the mode switch still completes.
    */
   static void setScreen(int m, int s) {
      clearedCount = mode;
      mode = m;
      stage = s;
      delayTimer = 0;

      try {
         if (m == 4) {
            GameScreens.initStage(0);
         }
      } catch (Exception e) {
      }

   }

   static void enterState(int p) {
      changeState(p, 0);
   }

   /**
    * Does nothing when p equals the current phase, so calling it every frame is harmless.
    * Otherwise it records the old phase, resets hintCount so the new phase's setup block runs on
    * its next frame, and clears the headline. The option argument is not read.
    */
   static void changeState(int p, int option) {
      if (phase2 != p) {
         if (p == 1 || p == 17) {
            gameOver2 = true;
         }

         menuSubIndex = phase2;
         phase2 = p;
         hintCount = 0;
         if (p == 16 && mode == 14) {
            isInvincible = true;
         }

         finished = true;
         eventIndex = -1;
      }
   }

   // Fills a vertical gradient from cTop to cBot using d horizontal bands.
   public static void fillGradient(Graphics r, int x1, int y1, int w, int h, int d, int cTop, int cBot) {
      // With d of 0 or 1 nothing is drawn at all.
      if (d > 1) {
         // The h % d rows left over are filled with cBot after the loop. For example, h=100 and
         // d=3 gives bands of 33 rows at y1, y1+33 and y1+66, plus one row of cBot at y1+99.
         int dh = h / d;
         int wh = h % d;
         int rd = (cBot >> 16 & 255) - (cTop >> 16 & 255);
         int gd = (cBot >> 8 & 255) - (cTop >> 8 & 255);
         int bd = (cBot & 255) - (cTop & 255);
         // Steps are truncated toward zero, so rs*i never passes rd for any i < d and each channel
         // stays within 0..255. For example, a red change from 0 to 255 with d=3 gives band reds
         // 0, 85 and 170, and the last row gets 255 from cBot.
         int rs = rd / d;
         int gs = gd / d;
         int bs = bd / d;

         for(int i = 0; i < d; ++i) {
            r.setColor(((cTop >> 16 & 255) + rs * i << 16) | (((cTop >> 8 & 255) + gs * i) << 8) | ((cTop & 255) + bs * i));
            r.fillRect(x1, y1 + i * dh, w, dh);
         }

         r.setColor(cBot);
         r.fillRect(x1, y1 + d * dh, w, wh);
      }

   }

   public static int pollKey() {
      int k;
      // Returns -1 both when no key is pending and for key codes 20 to 23, so callers treat those
      // codes as no input.
      return (k = Platform.readKey()) != 0 && k != -1 && k != 21 && k != 20 && k != 23 && k != 22 ? k : -1;
   }

   private static void handleMenuKeys() {
      // Shows the dialog text only on the first call after setScreen, because stage becomes
      // nonzero afterwards.
      if (stage == 0) {
         Dialogs.show(Platform.getText(26), 0);
         ++stage;
      }

      int b = 0;
      // Pairs of raw codes map to the same dialog code, and code 19 maps to 26. Since b starts at
      // 0, each |= acts as a plain assignment.
      switch(pollKey()) {
      case 1:
      case 8:
         b |= 21;
         break;
      case 2:
      case 14:
         b |= 32;
         break;
      case 3:
      case 10:
         b |= 23;
         break;
      case 4:
      case 12:
         b |= 24;
         break;
      case 5:
      case 11:
      case 18:
         b |= 25;
         break;
      case 19:
         b |= 26;
      }

      int b2 = b;
      boolean closed;
      // The dialog closing always leaves for mode 6. If the dialog was opened from mode 18 while
      // bonusFlag is set, it also enters stage 1 and phase 5 and fires event 22.
      if (closed = Dialogs.handleInput(b)) {
         if (clearedCount == 18 && bonusFlag) {
            setScreen(6, 1);
            changeState(5, 0);
            triggerEvent(22, -1);
         } else {
            setScreen(6, 0);
         }
      }

      Dialogs.draw(Platform.graphics);
   }

   /**
    * Stages 0 to 4 each do one loading step per frame, then stage 5 and above runs the phase
    * logic. Input is handled before drawing, so a phase change made this frame is first drawn on
    * the next frame.
    */
   private void updateScene() {
      int editResult = 0;
      // Loading runs over several frames before the scene becomes interactive.
      if (stage == 0) {
         clearSprites();
         stopEffect(0);
      } else if (stage == 1) {
         loadScene(1, false);
         drawResultScreen();
      } else if (stage == 2) {
         setFlags(9, 1, 0, 1);
         setFlags(96, 1, 0, 1);
         finishLoading();
      } else if (stage == 3) {
         drawSprite(sprites[2], 9, 10, 0, 0);
      } else if (stage == 4) {
         changeState(0, 0);
         hintCount = 0;
         pendingAction = -1;
      }

      // The check happens before the increment, so the effect starts on the frame that runs stage
      // 4, and again whenever a full redraw is requested.
      if (stage == 4 || Platform.redrawAll) {
         playEffect(0, 0, 1, 15);
      }

      if (stage <= 4) {
         ++stage;
      }

      if (stage < 5) {
         // Uses the already advanced stage. The frame that ran stage 0 shows 0 percent, stage 1
         // shows 25, and so on up to 75 after stage 3. After stage 4 the stage is 5, so no bar is
         // drawn.
         drawProgress((stage - 1) * 100 / 4, 205);
      } else {
         // In the name-entry phases, hintCount 2 means a text field is being edited. editResult
         // carries this frame's edit outcome into the phase code below, where 2 means the edit
         // ended and sends the phase back to browsing.
         if (hintCount == 2 && (phase2 == 4 || phase2 == 6)) {
            editResult = editText(7);
            if (editResult != 0) {
               pendingAction = -1;
            }
         }

         switch(phase2) {
         case 0:
            // One-time intro setup: runs and draws the actor list once, then records hudOffset for
            // the first confirm press to copy into chainCount.
            if (hintCount == 0) {
               showTextString(Platform.getText(161), Platform.screenWidth >> 1, 180, 170, 106, 0);
               setPendingText(1, 2);
               if ((flags & 32) == 0) {
                  loadScript(5);
               }

               updateScripts();
               currentActor = firstActor;

               while(currentActor != -1) {
                  actors[currentActor].update();
                  actors[currentActor].draw();
                  currentActor = actors[currentActor].phase;
               }

               chainCount = 0;
               hudOffset = textWidths[0] - 1;
               ++hintCount;
            }

            // Confirm keys are 18, 5 and 11, and key 19 backs out. In this phase the first confirm
            // moves hintCount from 1 to 2 and the second moves to phase 1.
            if (Platform.isKeyPressed(18) || Platform.isKeyPressed(5) || Platform.isKeyPressed(11)) {
               if (hintCount == 1) {
                  chainCount = hudOffset;
                  ++hintCount;
               } else if (hintCount >= 2) {
                  changeState(1, 0);
               }
            } else if (Platform.isKeyPressed(19)) {
               setScreen(6, 0);
               return;
            }
            break;
         case 1:
            if (hintCount == 0) {
               showTextString(Platform.getText(163), Platform.screenWidth >> 1, 180, 170, 106, 0);
               if ((flags & 1) == 0) {
                  loadScript(0);
               }

               setPendingText(5, -1);
               ++hintCount;
            }

            if (Platform.isKeyPressed(18)) {
               resetWaits();
            }

            // updateScripts returns false once the loaded script has finished, and that moves the
            // flow forward; key 18 skips the script's waits.
            if (!updateScripts()) {
               changeState(2, 0);
            }
            break;
         case 2:
            if (hintCount == 0) {
               int h = sprites2[9].getHeight(57) + 2;
               configureMenu(43, Platform.screenWidth >> 1, 185, true, h, 3);
               dashCount = Platform.screenHeight - 185 + (h * colCount >> 1);
               setPendingText(1, 2);
               ++hintCount;
            }

            // A changed selection sets hintCount back to 1, so the block below refreshes the
            // headline to text 164 plus the choice index.
            if (handleMenuInput(currentMenu)) {
               hintCount = 1;
            }

            if (hintCount == 1) {
               eventIndex = 164 + levelInfo[43][1];
               playerStats[1] = levelInfo[43][1];
               ++hintCount;
            }

            if (Platform.isKeyPressed(18) || Platform.isKeyPressed(5) || Platform.isKeyPressed(11)) {
               changeState(3, 0);
               playerStats[1] = levelInfo[43][1];
               // Stores the chosen price; for example, choice 1 stores 350.
               stats[12] = basePrices[playerStats[1]];
            } else if (Platform.isKeyPressed(19)) {
               setScreen(6, 0);
               return;
            }
            break;
         case 3:
            if (hintCount == 0) {
               currentMenu = -1;
               int h = 0;
               // Raises the text by 4 pixels when glyph 99 is at most 70 pixels tall.
               if (sprites2[9].getHeight(99) <= 70) {
                  h += 4;
               }

               showTextString(Platform.getText(162), Platform.screenWidth >> 1, 164 - h, 170, 106, 0);
               if ((flags & 2) == 0) {
                  loadScript(1);
               }

               setPendingText(5, -1);
               ++hintCount;
            }

            // The menu is built only after script 1 finishes. currentMenu of -1 marks it as not
            // yet built, so configureMenu runs once and the default choice becomes 1.
            if (activeScript == 1 && !updateScripts()) {
               if (currentMenu == -1) {
                  int h = sprites2[9].getHeight(57) + 2;
                  configureMenu(50, Platform.screenWidth >> 1, 208, true, h, 3);
                  dashCount = Platform.screenHeight - 185 + (h * colCount >> 1);
                  levelInfo[currentMenu][1] = 1;
               }

               handleMenuInput(currentMenu);
               setPendingText(1, 2);
               if (Platform.isKeyPressed(18) || Platform.isKeyPressed(5) || Platform.isKeyPressed(11)) {
                  pickRandomWords();
                  // Choice 0 goes to name entry in phase 4. Choice 1 plays script 2 if its flag
                  // bit is clear, otherwise it goes straight to phase 10.
                  switch(levelInfo[currentMenu][1]) {
                  case 0:
                     changeState(4, 0);
                     break;
                  case 1:
                     if ((flags & 4) == 0) {
                        setPendingText(5, -1);
                        loadScript(2);
                     } else {
                        changeState(10, 0);
                        flags = 0;
                     }
                  }
               } else if (Platform.isKeyPressed(19)) {
                  changeState(1, 0);
                  flags = 0;
               }
            }

            if (Platform.isKeyPressed(18)) {
               resetWaits();
            }

            // Script 2 started above runs on later frames through this check, which moves on to
            // phase 10 when the script ends.
            if (activeScript == 2 && !updateScripts()) {
               changeState(10, 0);
            }
            break;
         case 4:
            // Setup skips hintCount 1 and starts directly in edit mode (2) on the name in slot 0.
            if (hintCount == 0) {
               showTextString(Platform.getText(167), Platform.screenWidth >> 1, 160, 170, 40, 0);
               levelInfo[44][2] = 1;
               levelInfo[44][1] = 0;
               configureMenu(44, Platform.screenWidth >> 1, 191, true, sprites2[9].getHeight(57) + 2, 17);
               cursorY |= 1;
               setText(names[levelInfo[44][1]], 7);
               hintCount = 2;
            }

            if (hintCount == 1) {
               setPendingText(1, 2);
            } else if (hintCount == 2) {
               // Softkey labels depend on whether text has been typed or a timer is still running.
               if (pageIndex > 0 || pageIndex == 0 && delayTimer > 0) {
                  setPendingText(1, 9);
               } else {
                  setPendingText(3, -1);
               }
            }

            if (hintCount == 1 && editResult == 0) {
               if (Platform.isKeyPressed(5) || Platform.isKeyPressed(11)) {
                  setText(names[levelInfo[44][1]], 7);
                  hintCount = 2;
               }

               if (Platform.isKeyPressed(18)) {
                  changeState(5, 0);
               } else if (Platform.isKeyPressed(19)) {
                  changeState(1, 0);
                  flags = 0;
               }
            } else if (hintCount == 2) {
               // A confirm commits the typed text into the selected name slot only if it is
               // non-empty, so an empty entry keeps the old name.
               if ((Platform.isKeyPressed(18) || Platform.isKeyPressed(5)) && inputText.length() > 0) {
                  names[levelInfo[44][1]] = inputText;
               }

               if (editResult == 2) {
                  hintCount = 1;
               }
            }
            break;
         case 5:
            if (hintCount == 0) {
               showTextString(Platform.getText(168), Platform.screenWidth >> 1, 180, 170, 106, 0);
               setPendingText(4, -1);
               if ((flags & 2) == 0) {
                  loadScript(1);
               }

               ++hintCount;
            }

            if (Platform.isKeyPressed(18) || Platform.isKeyPressed(5) || Platform.isKeyPressed(11)) {
               changeState(6, 0);
            }
            break;
         case 6:
            // Same name-entry flow as phase 4, but it starts on slot 1 with the menu placed
            // higher. It also exits through script 2 or phase 10 instead of phase 5.
            if (hintCount == 0) {
               levelInfo[44][2] = -1;
               levelInfo[44][1] = 1;
               sprites2[9].getHeight(99);
               configureMenu(44, Platform.screenWidth >> 1, 140, true, sprites2[9].getHeight(57), 17);
               cursorY |= 1;
               setText(names[levelInfo[44][1]], 7);
               hintCount = 2;
            }

            if (hintCount == 1) {
               setPendingText(1, 2);
            } else if (hintCount == 2) {
               if (pageIndex > 0 || pageIndex == 0 && delayTimer > 0) {
                  setPendingText(1, 9);
               } else {
                  setPendingText(3, -1);
               }
            }

            // Keys 1 and 2 leave edit mode back to browsing. They save the text only when it is
            // non-empty and pageIndex is positive.
            if (hintCount == 2 && (Platform.isKeyPressed(1) || Platform.isKeyPressed(2))) {
               if (inputText.length() > 0 && pageIndex > 0) {
                  names[levelInfo[44][1]] = inputText;
               }

               hintCount = 1;
            }

            if (hintCount == 1 && editResult == 0) {
               handleMenuInput(currentMenu);
               if (!Platform.isKeyPressed(5) && !Platform.isKeyPressed(11)) {
                  if (Platform.isKeyPressed(18)) {
                     if ((flags & 4) == 0) {
                        loadScript(2);
                        setPendingText(5, -1);
                        currentMenu = -1;
                        // hintCount 3 matches neither browse nor edit, and currentMenu -1 hides
                        // the name list, so only the script is active until it ends.
                        hintCount = 3;
                     } else {
                        changeState(10, 0);
                     }
                  } else if (Platform.isKeyPressed(19)) {
                     changeState(1, 0);
                     flags = 0;
                  }
               } else {
                  setText(names[levelInfo[44][1]], 7);
                  hintCount = 2;
               }
            } else if (hintCount == 2) {
               if ((Platform.isKeyPressed(18) || Platform.isKeyPressed(5)) && inputText.length() > 0) {
                  names[levelInfo[44][1]] = inputText;
               }

               if (editResult == 2) {
                  hintCount = 1;
               }
            }

            if (Platform.isKeyPressed(18)) {
               resetWaits();
            }

            if (activeScript == 2 && !updateScripts()) {
               changeState(10, 0);
            }
            break;
         case 7:
            if (hintCount == 0) {
               showTextString(Platform.getText(199), Platform.screenWidth >> 1, 180, 170, 106, 0);
               setPendingText(-1, -1);
               ++hintCount;
               elapsedMs = 0L;
            }

            // Frame time adds up across frames, so the move to phase 8 happens on the first frame
            // at or after 2000 ms, whatever the frame rate.
            elapsedMs += (long)Platform.frameTime;
            if (elapsedMs >= 2000L) {
               changeState(8, 0);
               flags = 0;
            }
            break;
         case 8:
            if (hintCount == 0) {
               int h = sprites2[9].getHeight(57) + 2;
               configureMenu(47, Platform.screenWidth >> 1, 185, true, h, 3);
               dashCount = Platform.screenHeight - 185 + (h * colCount >> 1);
               setPendingText(1, 2);
               ++hintCount;
            }

            if (handleMenuInput(currentMenu)) {
               hintCount = 1;
            }

            if (hintCount == 1) {
               // Headline tracks the menu 47 choice, starting at text 200.
               eventIndex = 200 + levelInfo[currentMenu][1];
               ++hintCount;
            }

            if (Platform.isKeyPressed(18) || Platform.isKeyPressed(5) || Platform.isKeyPressed(11)) {
               // Passes the menu 47 choice plus 2 to sumMonthDays and stores the result in both
               // stats[10] and stats[11].
               stats[11] = sumMonthDays(levelInfo[47][1] + 2, 0);
               stats[10] = stats[11];
               this.initLevel2();
            } else if (Platform.isKeyPressed(19)) {
               changeState(1, 0);
               flags = 0;
            }
            break;
         case 9:
            if (hintCount == 0) {
               showTextString(Platform.getText(169), Platform.screenWidth >> 1, 180, 170, 106, 0);
               setPendingText(1, 2);
               ++hintCount;
            }

            if (Platform.isKeyPressed(18) || Platform.isKeyPressed(5) || Platform.isKeyPressed(11)) {
               this.initLevel2();
            } else if (Platform.isKeyPressed(19)) {
               changeState(7, 0);
            }
            break;
         case 10:
            if (hintCount == 0) {
               if ((flags & 8) == 0) {
                  loadScript(3);
               }

               showTextString(Platform.getText(144), Platform.screenWidth >> 1, 180, 170, 106, 0);
               setPendingText(5, -1);
               ++hintCount;
            }

            if (Platform.isKeyPressed(18)) {
               resetWaits();
            }

            if (!updateScripts()) {
               changeState(11, 0);
               activeScript = -1;
            }
            break;
         case 11:
            // Menu 51 sits at x 88 rather than centred, and its default choice is 0.
            if (hintCount == 0) {
               configureMenu(51, 88, 155, true, sprites2[9].getHeight(57) + 2, 17);
               levelInfo[currentMenu][1] = 0;
               setPendingText(1, 2);
               ++hintCount;
            }

            // Menu input is ignored while script 4 plays, so the choice cannot change after
            // confirming.
            if (activeScript != 4 && handleMenuInput(currentMenu)) {
               hintCount = 1;
            }

            if (hintCount == 1) {
               playerStats[15] = levelInfo[currentMenu][1];
               eventIndex = 145 + levelInfo[currentMenu][1];
               ++hintCount;
            }

            if (activeScript != 4) {
               if (Platform.isKeyPressed(18) || Platform.isKeyPressed(5) || Platform.isKeyPressed(11)) {
                  eventIndex = -1;
                  dirY2 = 0;
                  armorTier = 0;
                  stats[2] = 300;
                  stats[3] = 250;
                  playerStats[15] = levelInfo[currentMenu][1];
                  byte i = (byte)playerStats[15];
                  // For example, choice 0 gives a bonus of 280 * 100 = 28000 and choiceValues
                  // {240, 200}.
                  bonus = difficultyTable[i][2] * 100;
                  choiceValues = new int[2];

                  for(int j = 0; j < 2; ++j) {
                     choiceValues[j] = difficultyTable[i][j];
                  }

                  applySavedValues();
                  if ((flags & 16) == 0) {
                     loadScript(4);
                     setPendingText(5, -1);
                  } else {
                     changeState(7, 0);
                  }
               } else if (Platform.isKeyPressed(19)) {
                  changeState(1, 0);
                  flags = 0;
               }
            }

            if (Platform.isKeyPressed(18)) {
               resetWaits();
            }

            if (activeScript == 4 && !updateScripts()) {
               changeState(7, 0);
            }
            break;
         default:
            break;
         }
      }

      // Nothing is drawn on a frame where the phase changed and its setup has not run yet.
      if (hintCount == 0) {
         return;
      }

      // Drawing happens only when no action is pending or a full redraw is forced.
      if (pendingAction == -1 || Platform.redrawAll) {
         currentActor = firstActor;

         while(currentActor != -1) {
            actors[currentActor].update();
            // The background is drawn after the first actor updates but before any actor draws, so
            // every actor appears on top of it.
            if (currentActor == firstActor) {
               Point.drawBackground(Platform.graphics, 0, 0, 0);
            }

            actors[currentActor].draw();
            currentActor = actors[currentActor].phase;
         }

         drawText(1, Platform.getText(160), Platform.screenWidth >> 1, 10, 3);
         sprites2[9].draw(Platform.graphics, 99, Platform.screenWidth >> 1, Platform.screenHeight - sprites2[9].getHeight(99) + 45, 0, 0, 0);
         if (eventIndex != -1) {
            int y = 2;
            String text = Platform.getText(eventIndex);
            sprites2[63].draw(Platform.graphics, 6, Platform.screenWidth >> 1, y, 0, 0, 0);
            font.setStyle(1);
            // expandPlaceholders works on messageText, so the headline is swapped in, expanded,
            // read back, and the old message is restored.
            String oldMsg = messageText;
            messageText = text;
            GameScreens.expandPlaceholders();
            text = messageText;
            messageText = oldMsg;
            // Wraps the headline to 150 pixels and draws it centred at y 30.
            short[] widths = font.wrap(text, 150);
            textWidths = null;
            font.drawWrapped(Platform.graphics, text, widths, Platform.screenWidth >> 1, 30, 0, -1, 3, -1);
         }

         if (phase2 == 0 || phase2 == 1 || phase2 == 4 || phase2 == 5 || phase2 == 7 || phase2 == 9 || phase2 == 3 || phase2 == 10) {
            drawTextLine();
         }

         if (phase2 != 2 && phase2 != 8 && phase2 != 3 && phase2 != 11) {
            // Name-entry phases draw the name list, using glyph 97 for rows while editing and
            // glyph 57 otherwise. Phase 6 also moves sprites[2] to the list position.
            if (phase2 == 4 || phase2 == 6) {
               if (currentMenu != -1) {
                  if (hintCount == 2) {
                     drawMenuItems(-1, 97, 0, bonusPoints, menuY, 80);
                  } else {
                     drawMenuItems(-1, 57, 0, bonusPoints, menuY, 80);
                  }

                  GameScreens.drawScrollingMenu(0, 0, 1);
                  if (hintCount == 2) {
                     drawInputField(boxW, GameCanvasBase.boxH, 7);
                  }

                  if (phase2 == 6) {
                     sprites[2].x = bonusPoints;
                     sprites[2].y = GameCanvasBase.boxH;
                     resetSprite(sprites[2]);
                  }
               }

               if (hintCount == 1) {
                  drawText(1, Platform.getText(230), Platform.screenWidth >> 1, 216, 3);
               }
            }
         } else {
            if (currentMenu != -1) {
               drawMenuBox();
            }

            dashCount = 0;
            if (phase2 != 2 && phase2 != 8) {
               if (phase2 == 11) {
                  // Shows the price column of the chosen difficulty; for example, choice 2 shows
                  // "$300".
                  drawText(1, "$" + difficultyTable[levelInfo[currentMenu][1]][2], Platform.screenWidth >> 1, 214, 3);
               }
            } else {
               if (dashCount == 0) {
                  if (phase2 == 2) {
                     // When the choice is nonzero, the price moves 12 pixels left to make room for
                     // the badge drawn at +12 below.
                     int i = 0;
                     if (levelInfo[43][1] != 0) {
                        i = -12;
                     }

                     drawText(1, "$" + basePrices[levelInfo[43][1]], (Platform.screenWidth >> 1) + i, 209, 3);
                  }

                  if (phase2 == 8) {
                     byte secondDigit;
                     byte firstDigit;
                     // Maps choice 0 to digits 1 and 0, choice 1 to 2 and 2, and choice 2 to 0 and
                     // 1. Each digit is drawn as a stack of three glyphs in two columns, each one
                     // glyph-80 width wide and centred on the screen.
                     if (levelInfo[47][1] == 0) {
                        secondDigit = 0;
                        firstDigit = 1;
                     } else if (levelInfo[47][1] == 1) {
                        secondDigit = 2;
                        firstDigit = 2;
                     } else {
                        secondDigit = 1;
                        firstDigit = 0;
                     }

                     int offsetX = -(sprites2[9].getWidth(80) >> 1);
                     sprites2[9].draw(Platform.graphics, 80 + firstDigit, (Platform.screenWidth >> 1) + offsetX, 209, 0, 0, 0);
                     sprites2[9].draw(Platform.graphics, 86, (Platform.screenWidth >> 1) + offsetX, 209, 0, 0, 0);
                     sprites2[9].draw(Platform.graphics, 83 + firstDigit, (Platform.screenWidth >> 1) + offsetX, 209, 0, 0, 0);
                     offsetX += sprites2[9].getWidth(80);
                     sprites2[9].draw(Platform.graphics, 80 + secondDigit, (Platform.screenWidth >> 1) + offsetX, 209, 0, 0, 0);
                     sprites2[9].draw(Platform.graphics, 89, (Platform.screenWidth >> 1) + offsetX, 209, 0, 0, 0);
                     sprites2[9].draw(Platform.graphics, 83 + secondDigit, (Platform.screenWidth >> 1) + offsetX, 209, 0, 0, 0);
                  }
               }

               // The badge is a stack of glyphs 80 and 83 with 88 for choice 1 and 87 for choice
               // 2; choice 0 shows no badge.
               if (phase2 == 2 && levelInfo[43][1] != 0) {
                  sprites2[9].draw(Platform.graphics, 80, (Platform.screenWidth >> 1) + 12, 209, 0, 0, 0);
                  if (levelInfo[43][1] == 1) {
                     sprites2[9].draw(Platform.graphics, 88, (Platform.screenWidth >> 1) + 12, 209, 0, 0, 0);
                  } else {
                     sprites2[9].draw(Platform.graphics, 87, (Platform.screenWidth >> 1) + 12, 209, 0, 0, 0);
                  }

                  sprites2[9].draw(Platform.graphics, 83, (Platform.screenWidth >> 1) + 12, 209, 0, 0, 0);
               }
            }
         }

         if (phase2 == 8) {
            // Draws the frame of sheet 96 that matches the menu 47 choice.
            sprites2[96].draw(Platform.graphics, 0 + levelInfo[47][1], Platform.screenWidth >> 1, 100, 0, 0, 0);
         }

         // Softkey labels are drawn last so they appear above everything else.
         drawPendingText();
      }

   }
}
