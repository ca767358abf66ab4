/**
 * Runs several of the game's screens from shared static state inherited from GameCanvasBase, such
 * as vars, stats, levelGrid, menuInfo, actionTable, sprites and sheets. runChainStep interprets
 * one step of a per-slot byte script in chainData, either applying it or previewing it to compute
 * per-millisecond movement. expandPlaceholders rewrites messageText from game values. A set of
 * draw methods lays out an icon row, a scrolling menu, status bars, a results table and a detail
 * panel. runResourceStep loads tables and sounds in numbered steps; step 0 fills actionTable,
 * menuInfo, directionTable and entryTable, which the draw methods index. storeSaveRecord and
 * loadSaveRecord write and read the same fixed byte offsets of the "OT" record.
 */
public final class GameScreens extends GameCanvasBase
{
	public GameScreens()
	{
		super(null, null);
	}

	// Runs one step of an actor script: a duration followed by a list of opcodes.
	static void runChainStep(int script_slot, int preview)
	{
		short   msecs;
		// readPos starts at this slot's saved script offset and walks forward over the step's
		// bytes; only an applying call writes it back.
		int     opcount, readPos = chainPos[script_slot];

		// Every step begins with a signed 16-bit time value, followed by a one-byte opcode count.
		msecs = Platform.readShort(chainData, readPos);
		readPos += 2;

		// With preview 0 the step is applied: start positions and flags are set, and the read
		// position is saved at the end. With any other value the step is only previewed: targets
		// and per-millisecond steps are computed, and scriptPos is left unchanged.
		if (preview == 0)
		{
			slotWaits[script_slot] = msecs;
		}
		else
		{
			// A preview turns the absolute step time into the time since the step last applied.
			// For example, if the applied step stored 500 and the step at chainPos holds 1500, the
			// divisor becomes 1000 ms.
			slotWaits[script_slot] = (short) (msecs - slotWaits[script_slot]);
		}

		// Masked to 0..255, so a step holds at most 255 opcodes.
		opcount = (chainData[readPos++] & 0x000000FF);

		for (; opcount > 0; --opcount)
		{
			// The opcode is read unsigned; each case must consume exactly its own argument bytes,
			// or every later opcode in the step is misread.
			int opcode = (chainData[readPos++] & 0x000000FF);
			int number;

			switch (opcode)
			{
				case 11:
				case 12:
				{
					int destx = Platform.readShort(chainData, readPos);
					readPos += 2;

					int desty = Platform.readShort(chainData, readPos);
					readPos += 2;

					// For example, with a 176-pixel-wide screen, a destx of 200 becomes 112.
					if (opcode == 12)
					{
						// Relative to the screen centre.
						destx -= Platform.screenWidth >> 1;
						desty -= Platform.screenHeight >> 1;
					}

					if (preview == 0)
					{
						// Coordinates are stored in fixed point with 8 fractional bits, so pixel
						// 100 becomes 25600.
						viewX = destx << 8;
						viewY = desty << 8;
					}
					else
					{
						viewTargetX  = destx << 8;
						viewTargetY  = desty << 8;
						// This gives the view's movement per millisecond in the same fixed point.
						// For example, a move of 10 pixels (2560) over 1000 ms gives 2 per ms.
						viewStepX = (viewTargetX - viewX) / slotWaits[script_slot];
						viewStepY = (viewTargetY - viewY) / slotWaits[script_slot];
					}
					break;
				}

				case 13:
				{
					// The 5 argument bytes are skipped without effect.
					readPos += 5;
					break;
				}

				case 21:
				{
					short destx = Platform.readShort(chainData, readPos);
					readPos += 2;

					short desty = Platform.readShort(chainData, readPos);
					readPos += 2;

					if (preview == 0)
					{
						// Applying sets row 0 and row 2 to the same point, so the actor stands
						// still until a preview gives row 2 a new target.
						actors[scriptActor[script_slot]].positions[0][0]
						= actors[scriptActor[script_slot]].positions[2][0]
						  = destx << 8;

						actors[scriptActor[script_slot]].positions[0][1]
						= actors[scriptActor[script_slot]].positions[2][1]
						  = desty << 8;
					}
					else
					{
						actors[scriptActor[script_slot]].positions[2][0] = destx << 8;
						actors[scriptActor[script_slot]].positions[2][1] = desty << 8;

						// The per-millisecond step is computed from row 0 (start) to row 2
						// (target), using the duration derived in the preview.
						actors[scriptActor[script_slot]].stepX
						= (actors[scriptActor[script_slot]].positions[2][0] - actors[scriptActor[script_slot]].positions[0][0]) / slotWaits[script_slot];

						actors[scriptActor[script_slot]].stepY
						= (actors[scriptActor[script_slot]].positions[2][1] - actors[scriptActor[script_slot]].positions[0][1]) / slotWaits[script_slot];
					}
					break;
				}

				case 22:
				{
					// This is a signed byte read, so entry numbers above 127 come out negative.
					int dialogueEntry = chainData[readPos++];

					if (preview == 0)
					{
						if (worldId == 4)
						{
							// In world 4 an owned actor whose stage is above 1 and marked 1 in
							// levelGrid column 2 plays the entry two further on. For example,
							// entry 3 becomes 5.
							if (actors[scriptActor[script_slot]].ownerIndex >= 0)
							{
								int advance = 0;

								if (actors[scriptActor[script_slot]].stageIndex > 1)
								{
									advance = (levelGrid[actors[scriptActor[script_slot]].stageIndex][2] == 1) ? 1 : 0;
								}

								if (advance != 0)
								{
									dialogueEntry += 2;
								}
							}
						}

						// The sheet is loaded on demand, and bindSheet runs only if loadSheet
						// reports success.
						if (actors[scriptActor[script_slot]].sprite == null
						|| actors[scriptActor[script_slot]].sprite.spriteSheet == null
						|| actors[scriptActor[script_slot]].sprite.spriteSheet.data == null)
						{
							if (actors[scriptActor[script_slot]].loadSheet())
							{
								actors[scriptActor[script_slot]].bindSheet(actors[scriptActor[script_slot]].type);
							}
						}

						// Any exception, such as a still-missing sheet or an entry the sheet
						// lacks, is swallowed and leaves the animation as it was.
						try
						{
							int lastLine = actors[scriptActor[script_slot]].sprite.spriteSheet.animFrameCount(dialogueEntry) - 1;

							// The direction passed to selectLine depends on whether the last line
							// of dialogueEntry is 0.
							if (actors[scriptActor[script_slot]].sprite.spriteSheet.animFrameDuration(dialogueEntry, lastLine) == 0)
							{
								actors[scriptActor[script_slot]].sprite.setAnimation(dialogueEntry, 1);
							}
							else
							{
								actors[scriptActor[script_slot]].sprite.setAnimation(dialogueEntry, -1);
							}
						}
						catch (Exception catchException)
						{
						}
					}
					break;
				}

				case 23:
				{
					// Signed read: a byte of 0x80 becomes -128, which sets or clears every bit
					// above bit 6 as well.
					int flag = chainData[readPos++];

					if (preview == 0)
					{
						actors[scriptActor[script_slot]].flags |= flag;
					}
					break;
				}

				case 24:
				{
					int flag = chainData[readPos++];

					if (preview == 0)
					{
						actors[scriptActor[script_slot]].flags &= ~flag;
					}
					break;
				}

				// Opcodes without effect here only skip their arguments.
				case 31:
				{
					readPos += 4;
					break;
				}

				case 32:
				{
					readPos++;
					break;
				}

				case 34:
				{
					readPos += 2;
					readPos++;
					break;
				}

				case 35:
				{
					readPos += 5;
					break;
				}

				case 36:
				{
					readPos += 7;
					break;
				}

				case 37:
				{
					readPos++;
					break;
				}

				case 38:
				{
					readPos += 3;
					break;
				}

				case 39:
				{
					readPos += 5;
					break;
				}

				case 41:
				{
					readPos += 4;
					break;
				}

				case 42:
				{
					readPos++;
					break;
				}

				case 43:
				{
					readPos++;
					break;
				}

				case 44:
				{
					readPos++;
					break;
				}

				// Opcodes 101 to 104 map to applyToActors selectors 0 to 3. For example, opcode
				// 103 with number 5 calls applyToActors(2, 0, 0, 0, 3, 5), and a number of 0
				// selects mode 0 instead of 3.
				case 101:
				case 102:
				case 103:
				case 104:
				{
					number = Platform.readShort(chainData, readPos);
					readPos += 2;

					int vartype = 0;
					// Only 101 and 102 carry the extra type byte; for 103 and 104 vartype stays 0.
					if (opcode <= 102)
					{
						vartype = chainData[readPos++];
					}

					if (preview == 0)
					{
						int applyMode = (number == 0x0 ? 0 : 3);

						applyToActors(opcode - 100 - 1, vartype, 0, 0, applyMode, number);
					}
					break;
				}

				case 105:
				{
					readPos++;
					break;
				}

				case 106:
				{
					int flag = chainData[readPos++];

					if (preview == 0)
					{
						if (flag == 0)
						{
							menuInfo[iconMenu][2] = 0;
						}
						else
						{
							// menuInfo is a byte table, so -1 sets every bit of the mask that
							// drawTileRow tests per slot, while 0 clears all of them.
							menuInfo[iconMenu][2] = -1;
						}
					}
					break;
				}

				case 107:
				{
					int effectId = chainData[readPos++];

					try
					{
						// This runs in both modes, not only when preview is 0.
						playEffect(1, effectId, 1, 15);
					}
					catch (Exception catchException)
					{
					}
					break;
				}

				default:
				{
					// An unknown opcode consumes only its own byte.
					break;
				}
			}
		}

		// A preview leaves chainPos where it is, so after an applying call, a preview reads the
		// step that will be applied next.
		if (preview == 0)
		{
			// The offset is narrowed to short, so it wraps negative past 32767.
			chainPos[script_slot] = (short) readPos;
			chainStepsLeft[script_slot]--;
		}
	}

	static void expandPlaceholders()
	{
		int offset;
		// Only text whose first character is '%' is expanded, and that leading '%' is dropped. For
		// example, "%Score %a pts" with vars[6] = 12 becomes "Score 12 pts".
		if (messageText.charAt(0) != '%')
		{
			return;
		}

		offset	= 1;
		expandedText = "";

		for (;;)
		{
			int marker;

			// Each pass copies the literal text up to the next '%', then replaces the single
			// letter after it.
			if ((marker = messageText.indexOf('%', offset)) == -1)
			{
				// We're at the end of the string.
				expandedText += messageText.substring(offset);
				messageText = expandedText;

				return;
			}
			else
			{
				// Copy the text up to the next '%'.
				expandedText += messageText.substring(offset, marker);
			}

			offset = marker + 1;
			switch (messageText.charAt(offset))
			{
				case 'a':
				{
					expandedText += vars[6];
					break;
				}

				case 'b':
				{
					// vars[7] holds tenths, so 57 is shown as "5.7".
					expandedText += ""+vars[7] / 10 + "." + vars[7] % 10;
					break;
				}

				case 'c':
				{
					int points = vars[31];
					expandedText += abs(points);
					break;
				}

				case 'd':
				{
					expandedText += vars[30];
					break;
				}

				case 'e':
				{
					if (friendName == null || friendName.length() == 0)
					{
						// With no friend name set, a stock text is picked by Platform.random
						// between ids 980 and 986.
						expandedText += Platform.getText(Platform.random(980, 986));
					}
					else
					{
						expandedText += friendName;
					}
					break;
				}

				case 'f':
				{
					expandedText += stats[12];
					break;
				}

				case 'i':
				{
					// Column 1 of the current level's row selects the text. For example, a value
					// of 3 yields text 247; case 'j' uses the same column minus 7 from text 250.
					int island = levelGrid[vars[0] - 8][1] - 1;
					expandedText += Platform.getText(245 + island);
					break;
				}

				case 'j':
				{
					int island = levelGrid[vars[0] - 8][1] - 7;
					expandedText += Platform.getText(250 + island);
					break;
				}

				case 'k':
				{
					// A vars[48] of -1 means there is no text id, so the typed inputText is used
					// instead; a blank is used when that is empty or starts with a NUL character.
					if (vars[48] != -1)
					{
						expandedText += Platform.getText(vars[48]);
					}
					else if (inputText == null
					|| inputText.length() == 0
					|| inputText.charAt(0) == 0)
					{
						// No title - just use a blank.
						expandedText += " ";
					}
					else
					{
						expandedText += inputText;
					}
					break;
				}

				case 'l':
				{
					expandedText += Platform.getText(vars[5]);
					break;
				}

				case 'm':
				{
					int time = ((int[]) null)[1];
					int seconds = time / 100;
					int hundredths = time % 100;

					expandedText += ""+seconds+"."+hundredths;
					break;
				}

				case 'n':
				{
					expandedText += names[vars[0] - 8];
					break;
				}

				case 'p':
				{
					expandedText += Platform.getText(132 + vars[2]);
					break;
				}

				case 'r':
				{
					expandedText += vars[3];
					break;
				}

				case 's':
				{
					int subQuestID = roundStats[13];
					expandedText += abs(subQuestID);
					break;
				}

				case 'u':
				{
					int questID = roundStats[12];
					expandedText += abs(questID);
					break;
				}

				case 'v':
				{
					// Reads the MIDlet-Version attribute through the MIDlet's getAppProperty.
					expandedText += GloftOTGR.instance.getAppProperty("MIDlet-Version");
					break;
				}

				case 'w':
				{
					expandedText += abs(vars[26]);
					break;
				}

				case 'x':
				{
					expandedText += stats[5];
					break;
				}

				default:
				{
					// An unknown letter is reported on the console and inserts nothing; the letter
					// itself is still dropped by the offset++ below.
					System.out.println("Unknown % parameter "+messageText.charAt(offset));
					break;
				}
			}

			// Steps past the placeholder letter, so the next search starts after it.
			offset++;
		}
	}

	static void drawTileRow(int ypos)
	{
		int ind, iconFrame, arrowFrame;
		int grow, gshift, side;
		int distance;
		int shiftX, shiftY;
		int midx;

		// Frame 49 is the plain slot and frame 48 the selected slot. Their widths are taken here
		// only to size the row before centring.
		grow = sheets[9].frameWidth(49);
		gshift = sheets[9].frameWidth(48);

		// Centre the row of slots on the screen.
		gshift = (Platform.screenWidth >> 1)
				- (grow * (menuInfo[iconMenu][0] - 1) + gshift >> 1)
				- (menuInfo[iconMenu][0] - 1);

		for (ind = 0; ind < menuInfo[iconMenu][0]; ++ind)
		{
			int slotIndex;

			slotIndex = ind;
			// A facingDirection of -1 reverses the slot order and mirrors the icon and arrow
			// frames below.
			if (facingDirection == -1)
			{
				slotIndex = menuInfo[iconMenu][0] - ind - 1;
			}

			distance = -1;

			// While dashCount is nonzero, only slots on the same side of the selection as the
			// previous selection get a distance, which feeds the shift below.
			if (dashCount != 0 && sign(menuInfo[iconMenu][1] - prevSelection) == sign(menuInfo[iconMenu][1] - slotIndex))
			{
				distance = abs(menuInfo[iconMenu][1] - slotIndex);
			}

			arrowFrame = -1;

			if (slotIndex == menuInfo[iconMenu][1])
			{
				iconFrame = actionTable[iconMenu][slotIndex] + 7;
				grow = 48;

				// The arrow is shown only when this position's bit in the menu mask is clear.
				if ((menuInfo[iconMenu][2] & (1 << ind)) == 0)
				{
					arrowFrame = 107;
				}
			}
			else
			{
				iconFrame = actionTable[iconMenu][slotIndex];
				grow = 49;

				if ((menuInfo[iconMenu][2] & (1 << ind)) == 0)
				{
					arrowFrame = 106;
				}
			}

			shiftX = shiftY = 0;

			// Only the three nearest slots move. directionTable row distance holds x,y pairs per
			// dash frame, so dashCount must be at least 1 here.
			if (distance >= 0 && distance <= 2)
			{
				side = sign(menuInfo[iconMenu][1] - slotIndex);
				shiftX = side * directionTable[distance][(dashCount - 1) << 1];
				shiftY = side * directionTable[distance][((dashCount - 1) << 1) + 1];
			}

			midx = gshift + ((sheets[9].frameWidth(grow) - 1 >> 1) + 2);

			// The selected slot's background frame counts down with dashCount. For example,
			// dashCount 2 draws frame 46 instead of 48.
			sheets[9].drawFrame(Platform.graphics,
					grow - (slotIndex == menuInfo[iconMenu][1] ? dashCount : 0), midx, ypos, 0, 0, 0);

			sheets[9].drawFrame(Platform.graphics, iconFrame, midx, ypos, facingDirection != -1 ? 0 : 1, 0, 0);

			if (arrowFrame != -1)
			{
				sheets[9].drawFrame(Platform.graphics, arrowFrame, midx + shiftY, ypos,
							(facingDirection != -1 ? 0 : 1), 0, 0);
			}

			if (slotIndex == menuInfo[iconMenu][1])
			{
				cursorX = midx + shiftX;
			}

			gshift = midx + ((sheets[9].frameWidth(grow) - 1 >> 1) + 2);
		}

		// The cursor sprite follows the selected slot's centre as found in the loop.
		sprites[0].x = cursorX;
		sprites[0].y = ypos;

		if ((menuInfo[iconMenu][2] & (1 << menuInfo[iconMenu][1])) != 0
		&&  (screenPhase == 1 || screenPhase == 2))
		{
			// In 1 << menuInfo[iconMenu][1] + 1, the addition binds first, so this tests the bit
			// of the slot to the right.
			if (menuInfo[iconMenu][1] != menuInfo[iconMenu][0] - 1
			&&  (menuInfo[iconMenu][2] & (1 << menuInfo[iconMenu][1] + 1)) != 0
			&&  screenPhase != 12 && screenPhase != 13
			&&  sprites[0].animation != -1)
			{
				sprites[0].loopAnimation(0);
				updateAndDraw(sprites[0]);
			}
			if (menuInfo[iconMenu][1] != 0
			&&  (menuInfo[iconMenu][2] & (1 << (menuInfo[iconMenu][1] - 1))) != 0
			&&  screenPhase != 12 && screenPhase != 13
			&&  sprites[0].animation != -1)
			{
				// The left-neighbour animation is drawn without updateAndDraw, unlike the right
				// one.
				sprites[0].loopAnimation(2);
				sprites[0].draw();
			}
		}
	}

	static void drawScrollingMenu(int xoffset, int yoffset, int spacing)
	{
		int entry, rowY, palette, ind, shownRows;
		String title;

		shownRows = 0;
		// Drawing starts at firstVisible, and the first drawn row sits at menuY.
		rowY = menuY;

		for (ind = firstVisible; ind < menuInfo[currentMenu][0]; ++ind)
		{
			entry = ind;
			palette = 1;
			if (currentMenu == 0 && actionTable[currentMenu][entry] == 36)
			{
				palette = 2;
			}

			// This reduces to: the entry's bit is clear and shownItemCount differs from the entry
			// count. When every item is counted as shown, no entry is hidden.
			if ((menuInfo[currentMenu][2] & (1 << entry)) == 0
			&&  ((menuInfo[currentMenu][2] & (1 << entry)) != 0
				 || shownItemCount != menuInfo[currentMenu][0]))
			{
				// Hidden entry: takes no row.
				rowY -= rowHeight;
			}
			else
			{
				// Bit 0 of inputFlags switches to a name list, where the selected row shows the
				// text being typed while phaseStep is 2.
				if ((inputFlags & 1) != 0)
				{
					if (entry == menuInfo[currentMenu][1] && phaseStep == 2)
					{
						title = inputText;
					}
					else
					{
						title = names[entry];
					}
				}
				else
				{
					// Only the low 8 bits of the action code are used as the text id.
					title = Platform.getText(actionTable[currentMenu][entry] & 0xFF);
				}

				if (title != null)
				{
					if ((currentMenu == 1
					||   (currentMenu == 30
						  && screenPhase == 12)
					||   (currentMenu == 46))
					&&  (actionTable[currentMenu][entry] == 18
					||   actionTable[currentMenu][entry] == 124
					||   actionTable[currentMenu][entry] == 19
					||   actionTable[currentMenu][entry] == 125))
					{
						title += ": ";

						// In menu 1 only action 18 shows sound; in menus 30 and 46 only 124 does.
						// Every other matching action shows the vibration state.
						if (currentMenu == 1)
						{
							if (actionTable[currentMenu][entry] == 18)
							{
								title += soundEnabled ? Platform.getText(6)
									: Platform.getText(7);
							}
							else
							{
								title += vibrationEnabled ? Platform.getText(6)
									: Platform.getText(7);
							}
						}
						else if (currentMenu == 30 || currentMenu == 46)
						{
							if (actionTable[currentMenu][entry] == 124)
							{
								title += soundEnabled ? Platform.getText(97)
									: Platform.getText(98);
							}
							else
							{
								title += vibrationEnabled ? Platform.getText(97)
									: Platform.getText(98);
							}
						}
					}

					if (entry == menuInfo[currentMenu][1]
					&&  (mode == 23
						 || mode == 24
						 || mode == 20
						 || mode == 3
						 || mode == 29
						 || mode == 6
						 || mode == 25
						 || (mode == 14
							 && (screenPhase == 12 || screenPhase == 13))))
					{
						// The selected row is drawn in palette 0 over highlight frame 13, and
						// listSelected records which entry that was.
						palette = 0;
						if (sheets[63] != null)
						{
							sheets[63].drawFrame(Platform.graphics, 13, menuX + xoffset,
								rowY + yoffset, 0, 0, 0);
						}

						listSelected = entry;
					}

					// In screenPhase 6, entry 0's text is not drawn, though its row still counts
					// toward the visible limit.
					if (screenPhase != 6 || ind != 0)
					{
						drawText(palette, title,
							menuX + xoffset, rowY + yoffset, 3);
					}

					if (currentMenu == 0
					&&  actionTable[currentMenu][ind] == 36
					&&  (Platform.frameCount % 10) > 3)
					{
						// The marker sits to the right of the text's centre, offset by half of
						// SpriteSheet.textWidth plus 6 pixels.
						int markerOffset = (SpriteSheet.textWidth >> 1) + 3;
						DrawUtil.drawMarker(Platform.graphics,
										markerData, menuX + xoffset + markerOffset + 3,
										rowY + yoffset - 6, 0);
					}
				}

				++shownRows;
			}

			rowY += rowHeight;
			// shownRows counts only visible entries, so hidden entries do not use up the visible-row
			// limit.
			if (shownRows == visibleRows)
			{
				break;
			}
		}

		// Two fixed frames are drawn at set positions in mode 6, phase 2, until trailBossUnlock
		// reaches 2.
		if (mode == 6
		&&  2 == screenPhase
		&&  trailBossUnlock != 2)
		{
			sheets[9].drawFrame(Platform.graphics, 134,
					60,
					168, 0, 0, 0);

			sheets[9].drawFrame(Platform.graphics, 134,
					118,
					168, 0, 0, 0);
		}
	}

	static void runResourceStep(int setupStep)
	{
		// Each setup step does one slice of loading, so a caller can spread the work over several
		// calls.
		switch (setupStep)
		{
			case 3:
			{
				// Nearly all icons come from sheet 9; sprites 3, 4 and 15 are anchored at the
				// screen bottom, and sprite 4 sits 23 pixels in from the right edge.
				initIcon(sprites[0], 9, 11, 0, 0);
				initIcon(sprites[1], 9, 12, 0, 0);
				initIcon(sprites[2], 9, 10, 0, 0);
				initIcon(sprites[3], 9, 7, 0, Platform.screenHeight);
				initIcon(sprites[4], 9, 8, Platform.screenWidth - 22 - 1, Platform.screenHeight);
				initIcon(sprites[5], 9, 37, 0, 0);

				for (int i = 6; i <= 10; ++i)
				{
					initIcon(sprites[i], 9, 14, 0, 0);
				}

				initIcon(sprites[12], 9, 38, 0, 0);
				initIcon(sprites[13], 10, 0, 0, 0);
				initIcon(sprites[14], 10, 6, 0, 0);
				initIcon(sprites[15], 9, 22, 0, Platform.screenHeight);
				initIcon(sprites[16], 9, 40, 85, 70);
				initIcon(sprites[22], 9, 35, 0, 0);
				initIcon(sprites[18], 9, 2, 0, 0);
				initIcon(sprites[19], 9, 4, 0, 0);
				initIcon(sprites[23], 9, 3, 0, 0);
				initIcon(sprites[24], 9, 5, 0, 0);

				// Sprites 20 and 21 are set up here and again on their own in step 6.
				initIcon(sprites[20], 9, 15, 0, 0);
				initIcon(sprites[21], 9, 15, 0, 0);
				break;
			}

			case 4:
			{
				// The five extra clips are loaded only while vars[46] is 0; clips 10 and 1 are
				// always loaded.
				if (vars[46] == 0)
				{
					loadSoundClip(4);
					loadSoundClip(3);
					loadSoundClip(2);
					loadSoundClip(6);
					loadSoundClip(7);
				}

				loadSoundClip(10);
				loadSoundClip(1);
				// All the loadSoundClip calls above share one open resource, which is closed once here.
				Platform.flush();
				break;
			}

			case 7:
			{
				// This releases the same clip slots that step 4 loads, plus slot -1;
				// getSoundUnloadStep points to this step.
				releaseSlot(-1);
				releaseSlot(10);
				releaseSlot(4);
				releaseSlot(3);
				releaseSlot(2);
				releaseSlot(1);
				releaseSlot(6);
				releaseSlot(7);
				// The collect request and yield give the runtime a chance to reclaim the released
				// sound memory before the next step.
				System.gc();
				Thread.yield();
				break;
			}

			case 1:
			case 2:
			{
				// Steps 1 and 2 issue the same requests, so running either one loads the same five
				// sheets.
				requestSheet(9, 1, 0, 1);
				requestSheet(10, 1, 0, 1);
				requestSheet(63, 1, 0, 1);
				requestSheet(90, 1, 64, 0);
				requestSheet(43, 1, 0, 1);
				break;
			}
			case 6:
			{
				initIcon(sprites[20], 9, 15, 0, 0);
				initIcon(sprites[21], 9, 15, 0, 0);
				break;
			}

			case 0:
			{
				// Load the data.
				Platform.openResource("/6");

				// Objects 0 to 60 of resource "/6" are the per-index script tables; the other
				// tables are read by their fixed object numbers below.
				scriptData = new short[61][][][];
				for (int i = 0; i < 61; ++i)
				{
					scriptData[i] = (short[][][]) Platform.readObject(i);
				}

				actionTable = (short[][]) Platform.readObject(81);
				menuInfo = (byte[][]) Platform.readObject(82);

				motionScripts = (short[][]) Platform.readObject(95);

				opSpec     = (byte[][]) Platform.readObject(61);
				enemyLists = (byte[][]) Platform.readObject(62);
				slotParams = (byte[][]) Platform.readObject(63);
				monthLengths     = (byte[])   Platform.readObject(64);
				directionTable = (byte[][]) Platform.readObject(65);
				motionScriptConditions      = (byte[][]) Platform.readObject(66);
				entryTable      = (short[][])Platform.readObject(67);
				travelStepLimits     = (byte[][]) Platform.readObject(68);
				enemyStats    = (byte[][]) Platform.readObject(69);
				menuSubtitleTable   = (short[][])Platform.readObject(70);
				choiceActorStates  = (short[][][])Platform.readObject(71);
				exitTable    = (short[])  Platform.readObject(74);
				itemMapTable  = (byte[][]) Platform.readObject(73);
				dropTable     = (byte[][]) Platform.readObject(72);
				stageData     = (short[][])Platform.readObject(83);
							   Platform.readObject(84);
				effectTemplates     = (int[][])  Platform.readObject(85);
				slotMasks     = (short[])  Platform.readObject(86);
				primaryNames   = (short[])  Platform.readObject(87);
				secondaryNames     = (short[])  Platform.readObject(88);
				stageTextBase = (short[])  Platform.readObject(90);
				soundTable    = (byte[])   Platform.readObject(93);

				Platform.flush();
				break;
			}

			case 5:
			{
				// This step opens the same resource again for the route event table alone, and
				// flushes it on its own.
				Platform.openResource("/6");
				routeEvents = (short[][][])Platform.readObject(89);
				Platform.flush();
				break;
			}

		}
	}

	static void loadSaveRecord()
	{
		byte[] save;

		// With no stored record, progress is reset instead of being read.
		if ((save = Platform.loadRecord("OT")) == null)
		{
			resetGameProgress();
		}
		else
		{
			int i;

			visitedCount = save[3];
			levelIndex = save[43];
			// The array is allocated from save[4] only when none exists yet; an existing array
			// keeps its own length, and that length decides how many bytes from offset 5 are read.
			if (visitedEntries == null)
			{
				visitedEntries = new int[save[4]];
			}
			for (i = 0; i < visitedEntries.length; ++i)
			{
				visitedEntries[i] = save[i + 5];
			}
			animPhase = save[44];
			specialEntryCount = save[45];
			foodCapTier  = save[46];
			healthCapTier = save[47];

			// Names: a length byte followed by up to 7 bytes of text.
			names = new String[5];
			// Names sit in 8-byte cells from offset 48: a length byte, then 7 bytes that are cut
			// down to that length after decoding.
			byte[] nameBytes = new byte[7];
			for (i = 0; i < 5; ++i)
			{
				byte length = save[48 + (i << 3)];
				Platform.readBytes(save, 48 + (i << 3) +1, nameBytes);
				names[i] = new String(nameBytes);
				names[i] = names[i].substring(0, length);
			}

			for (i = 0; i < 18; ++i)
			{
				// The layout mirrors storeSaveRecord: 18 ints at 88 and at 160, 17 shorts at 232,
				// 33 ints at 266, 9x3 ints at 398, 6x3 shorts at 506, and 3 ints at 542.
				slotWeights[i] = readInt(save,  88 + (i << 2));
				slotCooldowns[i] = readInt(save, 160 + (i << 2));
			}

			for (i = 0; i < 17; ++i)
			{
				vars[i + 0] = Platform.readShort(save, 232 + (i << 1));
			}

			for (i = 0; i < 33; ++i)
			{
				stats[i + 0] = readInt(save, 266 + (i << 2));
			}

			for (i = 8; i <= 16; ++i)
			{
				for (int j = 0; j < 3; ++j)
				{
					levelGrid[i - 8][j] = readInt(save, 398 + ((i - 8) * 3 << 2) + (j << 2));
				}
			}

			for (i = 0; i < 6; ++i)
			{
				for (int j = 0; j < 3; ++j)
				{
					enemyStates[i][j] = Platform.readShort(save, 506 + ((i * 3 + j) << 1));
				}
			}

			for (i = 0; i < 3; ++i)
			{
				entryDone[i] = readInt(save, 542 + (i << 2));
			}

			facingDirection = save[554];
			// The friend name is as long as its stored length byte and starts at offset 556.
			int nameLength = save[555];

			byte[] textBytes = new byte[nameLength];
			Platform.readBytes(save, 556, textBytes);
			friendName = new String(textBytes);

			highScores = new int[5];
			highScoreTitles = new byte[5];
			highScoreNames = new String[5];
			textBytes = new byte[7];
			// Each high score takes 13 bytes from offset 1113: a 4-byte score, a title byte, a
			// length byte and 7 name bytes, ending at offset 1178.
			for (i = 0; i < 5; ++i)
			{
				highScores[i] = readInt(save,  (1113 + (i * 13)));
				highScoreTitles[i] = save[(1113 + (i * 13) + 4)];

				nameLength = save[(1113 + (i * 13) + 5)];

				Platform.readBytes(save, ((1113 + (i * 13) + 6)), textBytes);
				highScoreNames[i] = new String(textBytes);
				highScoreNames[i] = highScoreNames[i].substring(0, nameLength);
			}

			// 1118 + 60 is offset 1178, the first byte after the high-score block; the settings
			// bytes follow up to offset 1185.
			vars[16]    = save[1118 + 60];

			// Vibration is restored only on the first load, so a later reload keeps the current
			// setting.
			if (firstLoad)
			{
				vibrationEnabled = save[1119 + 60] == 1;
				firstLoad = false;
			}

			saveValid = save[(1120 + 60)] == 1;

			trailBossUnlock = save[(1121 + 60)];

			unlockedCounts[0] = save[(1122 + 60)];
			unlockedCounts[1] = save[(1123 + 60)];
			unlockedCounts[2] = save[(1124 + 60)];

			playerTitle = save[(1125 + 60)];

			// The last 4 bytes, 1186 to 1189, fill the 1190-byte record that storeSaveRecord
			// builds.
			lastRating = readInt(save, (1126 + 60));
		}
	}

	static void drawStatusBars(int leftTime,
									int leftValue, int leftChange,
									int leftMax, int rightValue, int updateLastRight, int rightMax)
	{
		// There is one colour per quarter of the maximum, from low (red) to high (green).
		int[] bar_colours =
		{
			0xFF0000,
			0xFF8040,
			0xFFFF00,
			0x00FF00
		};

		int band, colour;

		if (mode != 10
		&&  mode != 20
		&&	mode != 23
		&&	mode != 24
		&&  worldId != 2
		&&  mode != 7)
		{
			if (worldId == 2)
			{
				fillGradient(Platform.graphics, 0, 0, Platform.screenWidth, 46, 10, 0, 0);
			}
			else
			{
				fillGradient(Platform.graphics, 0, 0, Platform.screenWidth, 46, 2, 0x1673F3, 0x1673F3);
			}
		}

		if (mode == 7)
		{
			sheets[9].drawFrame(Platform.graphics, 0, (Platform.screenWidth >> 1), 0, 0, 0, 0);
			sheets[9].drawFrame(Platform.graphics, 3, (Platform.screenWidth >> 1), 0, 0, 0, 0);
		}
		else
		{
			sheets[9].drawFrame(Platform.graphics, 0 + foodCapTier, (Platform.screenWidth >> 1), 0, 0, 0, 0);
			sheets[9].drawFrame(Platform.graphics, 3 + healthCapTier, (Platform.screenWidth >> 1), 0, 0, 0, 0);
		}

		if (leftMax >= 4)
		{
			// The band is the value divided by a quarter of the maximum, clamped to 0..3. For
			// example, max 100 and value 60 give 60 / 25 = 2, which is yellow. A maximum below 4
			// always uses band 0, since a quarter of it would be 0.
			band = leftValue / (leftMax >> 2);
			if (band < 0)
			{
				band = 0;
			}
		}
		else
		{
			band = 0;
		}

		if (band >= bar_colours.length)
		{
			band = bar_colours.length - 1;
		}

		colour = bar_colours[band];

		int leftGauge = gaugeWidths[foodCapTier];
		int rightGauge = gaugeWidths[healthCapTier];

		// The bar's pixel width is in proportion to value/max within the gauge for the current cap
		// tier, capped at the gauge's full width.
		int leftWidth = leftGauge * leftValue / leftMax;
		if (leftWidth > leftGauge)
		{
			leftWidth = leftGauge;
		}

		int rightWidth = rightGauge * rightValue / rightMax;
		if (rightWidth > rightGauge)
		{
			rightWidth = rightGauge;
		}

		// While the flash timer outlasts this frame, the bar alternates white for 200 ms of every
		// 400 ms.
		if ((leftFlashTime - Platform.frameTime) > 0
		&&  System.currentTimeMillis() % 400L < 200L)
		{
			Platform.graphics.setColor(0xFFFFFF);
		}
		else
		{
			Platform.graphics.setColor(colour);
		}

		// The left bar grows rightward from x = 20, while the right bar is anchored at x = 155 and
		// grows leftward.
		Platform.fillRect(Platform.graphics, 20, 6, leftWidth, 6);

		if ((leftFlashTime - Platform.frameTime) > 0
		&&  leftChange != 0
		&&  screenPhase != 18)
		{
			int arrowSprite = leftChange > 0
				? 18
				: 19;

			sprites[arrowSprite].x = 32;
			sprites[arrowSprite].y =  9;
			updateAndDraw(sprites[arrowSprite]);
		}

		if (leftFlashTime > 0)
		{
			// The timers count down by the frame time on every call, so they only expire while
			// this method keeps being called.
			leftFlashTime -= Platform.frameTime;
		}

		if (rightMax >= 4)
		{
			band = rightValue / (rightMax >> 2);
			if (band < 0)
			{
				band = 0;
			}
		}
		else
		{
			band = 0;
		}

		if (band >= bar_colours.length)
		{
			band = bar_colours.length - 1;
		}

		colour = bar_colours[band];

		if ((rightFlashTime - Platform.frameTime) > 0
		&&  System.currentTimeMillis() % 400L < 200L)
		{
			Platform.graphics.setColor(0xFFFFFF);
		}
		else
		{
			Platform.graphics.setColor(colour);
		}

		Platform.fillRect(Platform.graphics, 155 - rightWidth, 6, rightWidth, 6);

		if ((rightFlashTime - Platform.frameTime) > 0
		&&  (lastRightValue != rightValue)
		&&  screenPhase != 18)
		{
			// The right arrow compares against lastRightValue, which is left unchanged until the
			// flash ends, so it shows the direction of the change that started the flash.
			int arrowSprite = lastRightValue < rightValue
				? 23
				: 24;

			sprites[arrowSprite].x = 143;
			sprites[arrowSprite].y =   9;
			updateAndDraw(sprites[arrowSprite]);
		}

		if (rightFlashTime > 0)
		{
			rightFlashTime -= Platform.frameTime;
		}
		else if (updateLastRight == 1)
		{
			lastRightValue = rightValue;

			if (rightValue < 0) { lastRightValue = 0; }
		}

		if (mode != 10)
		{
			int palette;

			if (dateFlashTime > 0
			&&  System.currentTimeMillis() % 400L < 200L)
			{
				palette = 2;
			}
			else
			{
				palette = 1;
			}

			drawText(palette, getDateText(worldId == 0 ? 1 : 0), (Platform.screenWidth >> 1), 5, 17);
		}

		if (dateFlashTime > 0)
		{
			dateFlashTime -= Platform.frameTime;
		}

		// Bit 0 of redrawFlags is cleared only when all three flash timers have run out.
		if (dateFlashTime <= 0
		&&  rightFlashTime <= 0
		&&  leftFlashTime <= 0)
		{
			redrawFlags &= ~1;
		}
	}

	static void drawResultsScreen(int ypos, boolean expressable)
	{
		int ind;
		int averageRating, palette, yo = 0, xo = 0;

		if (!expressable)
		{
			drawText(1, Platform.getText(1143), 90, 32, 17);
		}
		else
		{
			int[] details = computeScores();
			int grade, ploughs, rowsCounted;
			int band, dayTextId;
			int starWidth;

			ploughs  = details[0];
			rowsCounted = details[1];
			averageRating = details[2];

			palette = expressable ? 0 : 1;

			// Grade steps every 1000 points above 2000 and is clamped to 0..4. For example, 4500
			// gives 2, and 1500 gives 0, since -500 / 1000 truncates to 0.
			grade = (ploughs - 2000) / 1000;
			if (grade < 0) { grade = 0; }
			if (grade >= 5) { grade = 4; }

			// Exactly one of stats[29], stats[30] or stats[31] is incremented, and the pending
			// flag is cleared so later redraws of this screen do not count again.
			if (resultTallyPending != 0 && expressable)
			{
				if (grade >= 3)
				{
					++stats[29];
				}
				else if (grade >= 1)
				{
					++stats[30];
				}
				else
				{
					++stats[31];
				}

				resultTallyPending = 0;
			}

			dayTextId = getDayStringId();

			if (expressable)
			{
				sheets[90].drawFrame(Platform.graphics, 0, (Platform.screenWidth >> 1), 110, 0, 0, 0);
				sheets[90].drawFrame(Platform.graphics, 1, (Platform.screenWidth >> 1), 110, 0, 0, 0);
				drawText(palette, getDateText(0), 90, 32, 17);
			}
			else
			{
				xo = 19;
			}

			if (!expressable)
			{
				yo = 10 - ypos;
				drawText(palette, Platform.getText(1007), (Platform.screenWidth >> 1), 43 +yo, 1);
			}

			for (ind = 0; ind < 7; ++ind)
			{
				drawText(palette, Platform.getText(805 +ind),
									105, 56 +yo +(ind * 13), 24);
			}

			if (expressable)
			{
				for (ind = 0; ind < 7; ++ind)
				{
					sheets[90].drawFrame(Platform.graphics, 25,
										(140 + xo),
										(59 + (ind * 13)) +yo, 0, 0, 0);
				}
			}

			drawText(palette, stats[6] + "", (140 + xo), 56 +yo, 17);
			drawText(palette, (stats[10] - stats[11]) + "",
								(140 + xo), 69 +yo, 17);

			// This uses the same quarter banding as the status bars: stats[1] against stats[2],
			// picking one of texts 822 to 825.
			band = 0;
			if (stats[2] >= 4)
			{
				band = stats[1] / (stats[2] >> 2);
				if (band < 0) { band = 0; }
			}
			if (band > 3) { band = 3; }
			drawText(palette, Platform.getText(822 +band), (140 + xo), 82 +yo, 17);

			drawText(palette, Platform.getText(801 +averageRating), (140 + xo), 95 +yo, 17);

			band  = 0;
			if (stats[3] >= 4)
			{
				// This is the same banding, applied to levelGrid row 6, column 0, against
				// stats[3].
				band = levelGrid[8 - 2][0] / (stats[3] >> 2);
				if (band < 0) { band = 0; }
			}
			if (band > 3) { band = 3; }
			drawText(palette, Platform.getText(822 +band), (140 + xo), 108 +yo, 17);

			drawText(palette, rowsCounted + "/5",
								(140 + xo), 121 +yo, 17);

			drawText(palette, Platform.getText(dayTextId), (140 + xo), 134 +yo, 17);

			if (expressable)
			{
				drawText(palette, Platform.getText(795) + Platform.getText(796 +grade),
							90, 175, 17);

				// Five star slots are laid out starting at 90 minus twice the star width, and
				// filled frame 29 covers slots 0 through grade, so grade 2 shows three filled
				// stars.
				for (ploughs = 0; ploughs < 5; ++ploughs)
				{
					starWidth = sheets[10].frameWidth(28);
					sheets[10].drawFrame(Platform.graphics, 28, (90 - starWidth * 4 / 2 + starWidth * ploughs), 160, 0, 0, 0);
					if (ploughs <= grade)
					{
						sheets[10].drawFrame(Platform.graphics, 29,
										(90 - starWidth * 4 / 2 + starWidth * ploughs),
										160, 0, 0, 0);
					}
				}
			}
		}
	}

	static void storeSaveRecord()
	{
		byte[] save = new byte[1190];
		byte[] nameBytes;
		int i;

		// Each unlocked count only ever rises: the byte value of vars[11], vars[12] or vars[13]
		// replaces it only when larger.
		if ((byte) vars[11] > unlockedCounts[0])
		{
			unlockedCounts[0] = (byte) vars[11];
		}

		if ((byte) vars[12] > unlockedCounts[1])
		{
			unlockedCounts[1] = (byte) vars[12];
		}

		if ((byte) vars[13] > unlockedCounts[2])
		{
			unlockedCounts[2] = (byte) vars[13];
		}

		save[3] = (byte) visitedCount;
		save[43] = (byte) levelIndex;
		if (visitedEntries != null)
		{
			save[4] = (byte) visitedEntries.length;
			for (i = 0; i < visitedEntries.length; ++i)
			{
				save[i + 5] = (byte) visitedEntries[i];
			}
		}
		save[44] = (byte) animPhase;
		save[45] = (byte) specialEntryCount;
		save[46] = foodCapTier;
		save[47] = healthCapTier;

		for (i = 0; i < 5; ++i)
		{
			// Null names are stored as empty strings.
			if (names[i] == null) { names[i] = ""; }
			nameBytes = names[i].getBytes();

			// An exception while writing one name is caught, so the other names and all later
			// fields are still written.
			try
			{
				save[48 + (i << 3)] = (byte) names[i].length();
				Platform.writeBytes(save, 48 + (i << 3) +1, nameBytes);
			}
			catch (Exception catchException)
			{
			}
		}

		for (i = 0; i < 18; ++i)
		{
			writeInt(save,  88 + (i << 2), slotWeights[i]);
			writeInt(save, 160 + (i << 2), slotCooldowns[i]);
		}

		for (i = 0; i < 17; ++i)
		{
			Platform.writeShort(save, 232 + (i << 1), vars[i + 0]);
		}

		for (i = 0; i < 33; ++i)
		{
			writeInt(save, 266 + (i << 2), stats[i + 0]);
		}

		for (i = 8; i <= 16; ++i)
		{
			for (int j = 0; j < 3; ++j)
			{
				writeInt(save, 398 + ((i - 8) * 3 << 2) + (j << 2), levelGrid[i - 8][j]);
			}
		}

		for (i = 0; i < 6; ++i)
		{
			for (int j = 0; j < 3; ++j)
			{
				Platform.writeShort(save, 506 + ((i * 3 + j) << 1), enemyStates[i][j]);
			}
		}

		for (i = 0; i < 3; ++i)
		{
			writeInt(save, (542 + (i << 2)), entryDone[i]);
		}

		save[554] = (byte) facingDirection;
		// The stored length is the character count, while the bytes come from getBytes;
		// loadSaveRecord reads back that many bytes from offset 556.
		save[555] = (byte) friendName.length();

		nameBytes = friendName.getBytes();
		System.arraycopy(nameBytes, 0, save, 556, nameBytes.length);

		for (i = 0; i < 5; ++i)
		{
			if (highScoreNames[i] == null)
			{
				highScoreNames[i] = "";
			}
			nameBytes = highScoreNames[i].getBytes();

			try
			{
				writeInt(save,  (1113 + (i * 13)), highScores[i]);
				save[(1113 + (i * 13) + 4)] = highScoreTitles[i];
				save[(1113 + (i * 13) + 5)] = (byte) highScoreNames[i].length();

				Platform.writeBytes(save, ((1113 + (i * 13) + 6)), nameBytes);
			}
			catch (Exception catchException)
			{
			}
		}

		save[1118+60] = (byte) vars[16];
		save[1119+60] = (byte) (vibrationEnabled ? 1 : 0);
		save[1120+60] = (byte) (saveValid ? 1 : 0);
		save[1121+60] = (byte) trailBossUnlock;

		save[1122+60] = unlockedCounts[0];
		save[1123+60] = unlockedCounts[1];
		save[1124+60] = unlockedCounts[2];

		save[1125+60] = playerTitle;

		writeInt(save, (1126 + 60), lastRating);

		// The record is written whole under the same "OT" key that loadSaveRecord reads.
		Platform.saveRecord("OT", save);
	}

	static void drawDetailPanel()
	{
		short descriptionId;
		int entry, category, index;
		int xpos, ypos;

		xpos = Platform.screenWidth;
		ypos = Platform.screenHeight;

		// Refresh full screen.
		Platform.fillRect(Platform.graphics, 0, 0, xpos, ypos);

		ypos = 120;
		drawDifficultyChart(ypos, 0, -1);

		// A panelEntry of -2 stands for the current level.
		entry = panelEntry == -2 ? levelIndex : panelEntry;
		category = panelEntry == -2 ? currentEntryDifficulty() : difficultyOf(entry);
		// This gives a 1-based position within the entry's difficulty category. For example, with
		// a first category of size 5, entry 7 in category 1 gives 8 - 5 = 3.
		index = entry + 1;
		for (int ind = 0; ind < category; ++ind)
		{
			index -= categorySizes[ind];
		}

		// The marker sprite is placed at a part position of sheet 10 frame 2 + 3*category, offset
		// from the screen centre.
		xpos = (Platform.screenWidth >> 1) + sheets[10].partX(2 + (category * 3), index) + 8;
		ypos = ypos + sheets[10].partY(2 + (category * 3), index) +5;

		sprites[12].x = xpos;
		sprites[12].y = ypos;

		updateAndDraw(sprites[12]);

		// A panelEntry of -1 uses text 24 without touching entryTable, because the conditional
		// never evaluates the other branch. A stored description id of 22 is swapped for text 790.
		descriptionId = panelEntry == -1
			? 24
			: (entryTable[entry][4] == 22
			   ? 790
			   : entryTable[entry][4]);

		if (listLocked)
		{
			sheets[90].drawFrame(Platform.graphics, 21, Platform.screenWidth >> 1, 100, 0, 0, 0);
			setClip(Platform.graphics, 0, 0, Platform.screenWidth, Platform.screenHeight);
		}

		showTextString(Platform.getText(descriptionId), 60, 186, 84, 20, 1);

		setClip(Platform.graphics, 0, 0, Platform.screenWidth, Platform.screenHeight);
		sheets[9].drawFrame(Platform.graphics, 7, 88, 163, 0, 0, 0);

		drawValue(stats[5], 129, 186, 3);

		// Here xpos is reused as a flag: it stays 1 only for panel entries 8, 23, 5 and 19, which
		// draw an extra frame and the cursor sprite.
		xpos = 1;

		switch (panelEntry)
		{
		case 8:
		case 23:
			{
				sheets[90].drawFrame(Platform.graphics, 3, 145, 46, 0, 0, 0);
				break;
			}

		case 5:
		case 19:
			{
				sheets[90].drawFrame(Platform.graphics, 2, 30, 46, 0, 0, 0);
				break;
			}

		default:
			{
				xpos = 0;
				break;
			}
		}

		if (xpos != 0)
		{
			updateAndDraw(sprites[0]);
			sprites[0].draw();
		}
	}


	/** The journey's sounds are unloaded before the ending screen takes over. */
	static int getSoundUnloadStep() {
		// This is the runResourceStep case that releases the sound slots and requests a
		// collection, so the two values must stay in step.
		return 7;
	}
}
