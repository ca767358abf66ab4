/**
 * Runs a shop screen and a keypad-style text entry, sharing static state with the rest of the
 * game. init is called once per frame. It first spends five calls loading resources, then steps a
 * small state machine: state 0 sets up the shop's item mask, state 1 handles browsing and buying,
 * and state 2 animates the gold counter or shows an alert until it returns to state 1. setText
 * must seed the text buffer before handleTextInput is polled each frame, and drawText draws the
 * blinking cursor. The pendingAction value chosen in each state decides how much of the screen is
 * redrawn.
 */
public class GameCanvasBase extends Platform {

  static boolean paused;

  static SpriteSheet[] sprites2 = new SpriteSheet[97];

  private static byte[] flags2 = new byte[97];

  private static byte[] bufB = new byte[97];

  static SpriteSheet font;

  private static int loadStep;

  static int pendingAction;

  static int screen;

  static int state;

  static int[] stats = new int[33];

  static int[] boxY = new int[33];

  static int[] frameCounts = new int[33];

  static int[][] levelGrid = new int[9][3];

  static byte[] digitBuffer = new byte[13];

  static int menuIndex;

  static boolean isPaused;

  /**
   * Fixed 16-byte buffer holding the text being edited, zero past its end; inputText is rebuilt
   * from it.
   */
  static byte[] paletteBytes = new byte[16];

  static String inputText;

  static int cursorIndex;

  static short[][] mapRows;

  static int rowCount;

  /**
   * First two columns of the chosen difficultyTable row, set once per new game.
   */
  private static int[] choiceValues;

  private static int bonus;

  private static int[] basePrices = new int[] {450, 350, 300};

  private static int[][] difficultyTable = new int[][] {{240, 200, 280}, {0x12c, 200, 0x12c}, {240, 250, 0x12c}};

  private static int lastKey;

  // Bitmask of the items offered in each shop, -1 offers all of them.
  private short[] shopItemMasks = new short[] {-1, -1, 68, 100, -1, -1, 76, -1, -1, 196, -1, -1, 68, -1, 69, 84, -1, 70, 68, -1, -1, -1, 68,
      68};

  static byte[] owned;

  /**
   * Price of each of the eight shop items, indexed by the selected item bit.
   */
  private int[] hitboxes = new int[] {199, 0x18f, 50, 299, 0x18f, 199, 50, 199};

  private static boolean multiItems;

  private static boolean inPanel;

  /**
   * Index (0..7) of the shop item currently selected, or -1 while none has been found.
   */
  private static int fadeAlpha;

  /**
   * Bitmask of items offered by the current shop, taken from shopItemMasks and reduced for maxed
   * upgrades.
   */
  private static int fadeSpeed;

  private static int itemCount;

  private static int price;

  private static int displayGold;

  static int[] actorCoords;

  static int timerValue;

  static int holdCounter;

  /**
   * -1 right after setText so the next poll is skipped, 30 after a letter key, 0 after a delete.
   */
  static int delayTicks;

  static byte dirY2;

  static byte armorTier;

  private static int[] enemySpeeds;

  private static int[] armorSteps;

  static int scrollX;

  static int scrollY;

  static int viewWidth;

  static int viewHeight;

  static int tileCount;

  static Actor[] actors;

  static int animFrame;

  static int levelIndex;

  static int[] playerStats;

  private static long alertTimer;

  private static boolean awaitingInput;

  /**
   * Resets the run's stats only when isPaused is set, then always leaves for screen 12.
   */
  private void startNewGame() {
    // Clearing isPaused at the end makes this reset happen once per new game.
    if (isPaused) {
      playerStats[1] = Platform.random(0, 3);
      stats[12] = basePrices[playerStats[1]];
      dirY2 = 0;
      armorTier = 0;
      stats[2] = 300;
      stats[3] = 250;
      int index = Platform.random(0, 3);
      // One random difficulty row supplies both the bonus (third column times 100) and the two
      // choice values.
      bonus = difficultyTable[index][2] * 100;
      choiceValues = new int[2];
      for (int i = 0; i < 2; i++) {
        choiceValues[i] = difficultyTable[index][i];
      }
      applySavedValues();
      pickRandomWords();
      stats[11] = sumMonthDays(Platform.random(2, 5), 0);
      stats[10] = stats[11];
      isPaused = false;
    }
    stopEffect(0);
    releaseSlot(0);
    setFlags(9, 2, 0, 1);
    setFlags(92, 2, 0, 1);
    setScreen(12, 0);
  }

  /**
   * The text must fit in the 16-byte buffer; the cursor lands on the last character or is clamped
   * to length - 1.
   */
  static void setText(String text, int length) {
    inputText = text;
    System.arraycopy(text.getBytes(), 0, paletteBytes, 0, inputText.length());
    cursorIndex = inputText.length();
    if (cursorIndex >= length) {
      cursorIndex = length - 1;
    }
    for (int i = inputText.length(); i < paletteBytes.length; i++) {
      paletteBytes[i] = 0;
    }
    // Makes the first handleTextInput call return 0 without reading a key.
    delayTicks = -1;
  }

  // Keys 8..15 cycle through letters like a phone keypad, key 16 enters a space.
  // Returns 1 when a character changed, 2 on confirm and 3 on delete.
  static int handleTextInput(int maxLen) {
    int result = 0;
    if (delayTicks == -1) {
      delayTicks = 0;
      result = 0;
      return result;
    }
    // Once the letter timeout has reached 1, the cursor moves past the committed letter and clears
    // the next slot.
    if (delayTicks == 1) {
      if (cursorIndex < maxLen - 1) {
        cursorIndex++;
        paletteBytes[cursorIndex] = 0;
      }
    }
    lastKey = pollKey();
    if ((lastKey >= 8 && lastKey <= 15) || lastKey == 16) {
      int baseChar = 65;
      int charRange = 0;
      if (lastKey != 16) {
        // Walks the eight letter groups, three letters each except groups 5 and 7 with four; key
        // 13 stops at i = 5, giving baseChar 80 ('P') and range 4.
        for (int i = 0; i < 8; i++) {
          charRange = 3;
          if (i == 5 || i == 7) {
            charRange = 4;
          }
          if (lastKey == i + 8) {
            break;
          }
          baseChar += charRange;
        }
      } else {
        // A space is refused as the first character.
        if (cursorIndex == 0) {
          result = 0;
          return result;
        }
        baseChar = 32;
        charRange = 1;
      }
      if (cursorIndex == -1) {
        cursorIndex = 0;
      }
      // Pressing the same key again cycles within its group: 'S' (83) becomes 84, which wraps back
      // to 'P'.
      if (paletteBytes[cursorIndex] >= baseChar && paletteBytes[cursorIndex] < baseChar + charRange) {
        paletteBytes[cursorIndex]++;
        if (paletteBytes[cursorIndex] >= baseChar + charRange) {
          paletteBytes[cursorIndex] = (byte) baseChar;
        }
      } else {
        // A different key moves to the next slot unless the current one is empty or the maximum
        // length is reached, where it overwrites.
        if (paletteBytes[cursorIndex] != 0 && cursorIndex < maxLen - 1) {
          cursorIndex++;
        }
        paletteBytes[cursorIndex] = (byte) baseChar;
      }
      delayTicks = 30;
      result = 1;
    } else if (lastKey == 18 || lastKey == 5) {
      result = 2;
    } else if (lastKey == 19 || lastKey == 3) {
      // Deleting on an empty slot steps back first, so the previous character is the one cleared.
      if (paletteBytes[cursorIndex] == 0) {
        if (cursorIndex > 0) {
          cursorIndex--;
        }
      }
      paletteBytes[cursorIndex] = 0;
      delayTicks = 0;
      result = 3;
    }
    if (result != 0) {
      if (result == 2) {
        // On confirm, trailing empty slots and spaces are trimmed; a fully blank entry leaves
        // cursorIndex at -1 and inputText empty.
        while (cursorIndex >= 0 && (paletteBytes[cursorIndex] == 0 || paletteBytes[cursorIndex] == 32)) {
          cursorIndex--;
        }
      }
      inputText = new String(paletteBytes);
      inputText = inputText.substring(0, cursorIndex + 1);
    }
    return result;
  }

  /**
   * align is the maximum text length; the cursor shows on frames 6..9 of every 10.
   */
  static void drawText(int x, int y, int align) {
    if (Platform.frameCount % 10 > 5) {
      int offset;
      // The cursor sits 3 pixels past the text while idle with room left, and 3 pixels back over
      // the last letter while a letter is pending or the buffer is full.
      if (delayTicks == 0 && (inputText.length() != align || paletteBytes[align - 1] == 0)) {
        offset = 3;
      } else {
        offset = -3;
      }
      SpriteSheet font2 = font;
      String text = inputText;
      // measureText is called for SpriteSheet.textWidth, which is read on the next line.
      font2.measureText(text, null);
      drawString(1, "_", x + SpriteSheet.textWidth / 2 + offset, y + 5, 3);
    }
  }

  /**
   * Scans fadeSpeed for the next set bit after or before currentIndex and returns -1 when none is
   * left, so callers handle wrap-around.
   */
  private static int nextItemBit(boolean isRight, int currentIndex) {
    int i;
    if (isRight) {
      for (i = currentIndex + 1; i < 8; i++) {
        if ((fadeSpeed & (1 << i)) != 0) {
          return i;
        }
      }
    } else {
      for (i = currentIndex - 1; i >= 0; i--) {
        if ((fadeSpeed & (1 << i)) != 0) {
          return i;
        }
      }
    }
    return -1;
  }

  private void init() {
    // Resources are loaded over several frames while a progress bar is shown.
    if (loadStep == 0) {
      // Stores the positions of the two actors named by digitBuffer[5] and digitBuffer[6] before
      // the sprites are cleared.
      actorCoords[0] = actors[digitBuffer[5]].x;
      actorCoords[1] = actors[digitBuffer[5]].y;
      actorCoords[2] = actors[digitBuffer[6]].x;
      actorCoords[3] = actors[digitBuffer[6]].y;
      clearSprites();
      resetFlags();
      try {
        // A failure in Point.prepare is ignored so loading continues.
        Point.prepare();
      } catch (Exception e) {
      }
    } else if (loadStep == 1) {
      setLocale(1);
      drawResultScreen();
    } else if (loadStep == 2) {
      setFlags(90, 1, 0, 1);
      setFlags(9, 1, 0, 1);
      setFlags(91, 1, 0, 1);
      setFlags(63, 1, 0, 1);
      applyFlags();
    } else if (loadStep == 3) {
      playTrack(8);
      Platform.clearKeys();
    } else if (loadStep == 4) {
      changeState(0, 0);
      pendingAction = -1;
    }
    if (loadStep <= 4) {
      loadStep++;
    }
    // Steps 0..3 each draw progress (25, 50, 75, 100) and return; after step 4 loadStep is 5 and
    // the shop runs in the same call.
    if (loadStep < 5) {
      drawProgress(loadStep * 100 / 4, 205);
      return;
    }
    switch (state) {
    case 0:
      // Example: mask 68 has bits 2 and 6, giving itemCount 2 and first selection 2; -1 offers all
      // eight with selection 0.
      fadeSpeed = shopItemMasks[mapRows[levelIndex][1]];
      itemCount = 0;
      fadeAlpha = -1;
      for (int i = 0; i < 8; i++) {
        if ((fadeSpeed & (1 << i)) != 0) {
          if (fadeAlpha == -1) {
            fadeAlpha = i;
          }
          itemCount++;
        }
      }
      if (itemCount > 1) {
        multiItems = true;
      }
      // Only on the first visit are fully upgraded items removed: bits 0 and 1 once dirY2 is 2,
      // bits 4 and 5 once armorTier is 2.
      if (owned == null) {
        owned = new byte[8];
        if (dirY2 == 2) {
          fadeSpeed &= ~(1 | 2);
        }
        if (armorTier == 2) {
          fadeSpeed &= ~(16 | 32);
        }
      }
      displayGold = stats[12];
      showTextId(235 + 2 * fadeAlpha + 1, 93, 111, 130, 80, 0);
      changeState(1, 0);
      break;
    case 1:
      inPanel = false;
      if (owned[fadeAlpha] == 1) {
        setPendingMenu(-1, 8);
      } else {
        setPendingMenu(7, 8);
      }
      // Items 2 and 6 are shown as owned while the matching stat equals its limit.
      if (stats[1] == stats[2]) {
        owned[2] = 1;
      }
      if (levelGrid[6][0] == stats[3]) {
        owned[6] = 1;
      }
      // Key 19 leaves the shop for screen 13.
      if (Platform.isKeyPressed(19)) {
        setFlags(91, 2, 0, 1);
        applyFlags();
        stopEffect(0);
        releaseSlot(8);
        setPendingText(-1, -1);
        playerStats[46] = 2;
        setScreen(13, 0);
        return;
      }
      // A purchase needs an unowned item and enough gold; otherwise alert text 153 opens in state
      // 2 and waits for a key.
      if (Platform.isKeyPressed(18) || Platform.isKeyPressed(5) || Platform.isKeyPressed(11)) {
        price = hitboxes[fadeAlpha];
        displayGold = stats[12];
        if (owned[fadeAlpha] == 1) {
          return;
        }
        if (price > displayGold) {
          showTextId(153, Platform.screenWidth >> 1, Platform.screenHeight >> 1, Platform.screenWidth >> 1, Platform.screenHeight, 1);
          awaitingInput = true;
          alertTimer = 10;
          changeState(2, 0);
          return;
        }
        playEffect(0, 8, 1, 15);
        // stats[28] counts purchases, but items 2 and 6 undo the count and add 50 to stat 1 or
        // stat 0 instead.
        adjustStat(12, -price, 16);
        stats[28]++;
        if ((4 & (1 << fadeAlpha)) != 0) {
          adjustStat(1, 50, 16);
          stats[28]--;
        }
        if ((0x40 & (1 << fadeAlpha)) != 0) {
          adjustStat(0, 50, 16);
          stats[28]--;
        }
        // Items 0 and 1 raise dirY2 and items 4 and 5 raise armorTier, each capped at 2, and both
        // write the new tier value into stats[2].
        if ((3 & (1 << fadeAlpha)) != 0) {
          dirY2 = (byte) (dirY2 + 1);
          if (dirY2 > 2) {
            dirY2 = 2;
          }
          stats[2] = enemySpeeds[dirY2];
        }
        if ((0x30 & (1 << fadeAlpha)) != 0) {
          armorTier = (byte) (armorTier + 1);
          if (armorTier > 2) {
            armorTier = 2;
          }
          stats[2] = armorSteps[armorTier];
        }
        // Items 2 and 6 are never marked owned by buying, so they can be bought again.
        if (fadeAlpha != 2 && fadeAlpha != 6) {
          owned[fadeAlpha] = 1;
        }
        changeState(2, 0);
      }
      if (itemCount > 1) {
        if (Platform.isKeyRepeated(12) || Platform.isKeyRepeated(4)) {
          fadeAlpha = nextItemBit(true, fadeAlpha);
          // With no higher bit, a second scan from -1 wraps to the lowest offered item; with mask
          // 68 at item 6, right moves to item 2.
          if (fadeAlpha == -1) {
            fadeAlpha = nextItemBit(true, fadeAlpha);
          }
        } else if (itemCount > 1) {
          if (Platform.isKeyRepeated(10) || Platform.isKeyRepeated(3)) {
            fadeAlpha = nextItemBit(false, fadeAlpha);
            // Starting again from 8 wraps left to the highest offered item.
            if (fadeAlpha == -1) {
              fadeAlpha = 8;
              fadeAlpha = nextItemBit(false, fadeAlpha);
            }
          }
        }
      }
      pendingAction = -1;
      showTextId(235 + 2 * fadeAlpha + 1, 93, 111, 130, 80, 0);
      break;
    case 2:
      inPanel = true;
      updateStats();
      // The shown gold moves toward the real value by the gap divided by frameCounts[12] each
      // frame.
      if (stats[12] != displayGold) {
        displayGold += (stats[12] - displayGold) / frameCounts[12];
      }
      // Without an alert, state 1 resumes once boxY[0], boxY[1] and boxY[12] are all zero.
      if (!awaitingInput && boxY[1] == 0 && boxY[0] == 0 && boxY[12] == 0) {
        displayGold = stats[12];
        changeState(1, 0);
      }
      lastKey = pollKey();
      if (awaitingInput && lastKey > 0) {
        displayGold = stats[12];
        inPanel = false;
        awaitingInput = false;
        changeState(1, 0);
      }
      pendingAction = 2;
      break;
    }
    // The shop panel is drawn 13 pixels lower, and the offset is undone before the alert and
    // status bar.
    Platform.graphics.translate(0, 13);
    // pendingAction -1 redraws everything, 1 only the item area, and 2 only the status bar.
    if (pendingAction == -1) {
      Platform.graphics.setColor(0);
      Platform.graphics.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
      sprites2[90].drawFrame(Platform.graphics, 0, Platform.screenWidth >> 1, 110, 0, 0, 0);
      sprites2[90].drawFrame(Platform.graphics, 1, Platform.screenWidth >> 1, 110, 0, 0, 0);
      if (multiItems) {
        sprites2[90].drawFrame(Platform.graphics, 2, 30, 36, 0, 0, 0);
        sprites2[90].drawFrame(Platform.graphics, 3, 145, 36, 0, 0, 0);
      }
      sprites2[90].drawFrame(Platform.graphics, 9, Platform.screenWidth >> 1, 64, 0, 0, 0);
      sprites2[90].drawFrame(Platform.graphics, 10, 57, 163, 0, 0, 0);
      drawString(1, Platform.getString(251), 33, 153, 20);
      drawString(1, Platform.getString(252), 33, 165, 20);
      sprites2[90].drawFrame(Platform.graphics, 11, 125, 163, 0, 0, 0);
    }
    if (pendingAction == -1 || pendingAction == 1) {
      drawString(1, Platform.getString(235 + 2 * fadeAlpha), Platform.screenWidth >> 1, 38, 3);
      sprites2[91].drawFrame(Platform.graphics, 0 + fadeAlpha, Platform.screenWidth >> 1, 64, 0, 0, 0);
      drawTextLine();
      drawString(1, "" + stats[12], 78, 153, 24);
      drawString(1, "" + hitboxes[fadeAlpha], 78, 165, 24);
      if (owned[fadeAlpha] == 1) {
        sprites2[91].drawFrame(Platform.graphics, 8, 107, 153, 0, 0, 0);
      } else {
        sprites2[9].drawFrame(Platform.graphics, 170, 125, 163, 0, 0, 0);
      }
    }
    Platform.graphics.translate(0, -13);
    if (awaitingInput) {
      drawPauseBanner();
      drawString(1, Platform.getString(27), Platform.screenWidth >> 1, 194, 3);
    }
    // inPanel is set here, so the status bar always draws when pendingAction allows it.
    inPanel = true;
    if (pendingAction == -1 || pendingAction == 2) {
      if (inPanel) {
        GameScreens.drawStatusBars(0, stats[1], boxY[1], stats[2], levelGrid[6][0], 1, stats[3]);
        sprites2[9].drawFrame(Platform.graphics, 6, Platform.screenWidth >> 1, 0, 0, 0, 0);
        sprites2[9].drawFrame(Platform.graphics, 7, Platform.screenWidth >> 1, 0, 0, 0, 0);
        Platform.graphics.setColor(6575716);
        Platform.graphics.fillRect(37, 18, 23, 8);
        Platform.graphics.fillRect(117, 18, 26, 8);
        drawNumber(stats[5], 129, Platform.screenHeight - 198, 3);
        drawNumber(displayGold, 47, Platform.screenHeight - 198, 3);
      }
    }
    drawPendingText();
  }
}
