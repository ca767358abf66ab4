/*
 * A scene actor. Each one is built from a record of a scene's actor header (pack "/7", item
 * sceneId), read at GameCanvasBase.actorRecordPos, which the constructor advances. The actor links
 * itself into GameCanvasBase's depth-sorted list (addSprite) and registers in the two slot tables
 * (actorIds, itemSlot) that the scripts and screens address it by. Positions are 8.8 fixed point:
 * row 0 current, 1 saved, 2 move target, 3 home; columns x, y, z.
 *
 * The actor's sheet is requested at construction and bound once it is loaded.
 *
 * Record (big-endian): short id, byte kind, group, state, type (sheet, -1 none), animation,
 * depth, flags, short x, short y, byte layer, subCount, actorIds key, itemSlot key (-1 none).
 */
public class Actor {
	/** Index in GameCanvasBase.actors of the player (itemSlot key 0). */
	static int playerIndex = -1;
	/**
	 * The map view: the play area below the 18-pixel header, taken from the screen as each actor is
	 * built (the class may load before the canvas has its size).
	 */
	static int viewWidth, viewBottom;
	/** Movement bounds in map pixels, set when a scene map is loaded. */
	static int boundLeft, boundTop, boundRight, boundBottom;

	int id, kind, group, state, type, depth, flags, layer, subCount, hidden;
	/** Own index in GameCanvasBase.actors; next and prev link the depth-sorted list (-1 = end). */
	int index, next, prev;
	int itemType, selection, pathIndex, stageIndex, ownerIndex = -1;
	int motion, motionTimer, targetState = -1, stateTimer;
	/** 8.8 step per frame toward positions[2]. */
	int stepX, stepY;
	int[][] positions = new int[4][3];
	Point sprite, subSprite;
	/** Key in actorIds (-1 none): party members are 8 to 12. */
	private int slotKey;

	Actor(byte[] header) {
		int p = GameCanvasBase.actorRecordPos;
		viewWidth = Platform.screenWidth;
		viewBottom = Platform.screenHeight - 18;
		id = Platform.readShort(header, p);
		kind = header[p + 2];
		group = header[p + 3];
		state = header[p + 4];
		type = header[p + 5];
		int animation = header[p + 6];
		depth = header[p + 7];
		flags = header[p + 8] & 0xFF;
		int x = Platform.readShort(header, p + 9), y = Platform.readShort(header, p + 11);
		layer = header[p + 13];
		subCount = header[p + 14];
		slotKey = header[p + 15];
		int itemKey = header[p + 16];
		GameCanvasBase.actorRecordPos = p + 17;

		for (int i = 0; i < 4; i++) {
			positions[i][0] = x << 8;
			positions[i][1] = y << 8;
		}
		if (type >= 0) {
			// The sheet is requested here and loaded by the scene loader's next applyFlags.
			GameCanvasBase.requestSheet(type, 1, 0, 1);
			sprite = new Point(GameCanvasBase.sheets[type], x, y);
			sprite.setAnimation(animation, -1);
		}
		if (subCount > 0) {
			subSprite = new Point(GameCanvasBase.sheets[43], x, y);
			subSprite.setAnimation(0, -1);
		}
		index = GameCanvasBase.actorCount;
		if (index == 0) {
			GameCanvasBase.cameraActor = this;
		}
		if (slotKey >= 0) {
			GameCanvasBase.actorIds[slotKey] = (byte) index;
		}
		if (itemKey >= 0) {
			GameCanvasBase.itemSlot[itemKey] = (byte) index;
			if (itemKey == 0) {
				playerIndex = index;
			}
		}
		refreshState();
		GameCanvasBase.insertActor(this);
	}

	/**
	 * One frame: moves toward the target by the step (snapping once a step would pass it), counts the
	 * timers down and advances the sprites. Kind 5 sprites are advanced by their screen.
	 */
	void update() {
		for (int k = 0; k < 2; k++) {
			int step = k == 0 ? stepX : stepY;
			int distance = positions[2][k] - positions[0][k];
			if (distance != 0 && step != 0) {
				positions[0][k] = (step == 0 || Math.abs(step) >= Math.abs(distance) || (step ^ distance) < 0) ? positions[2][k] : positions[0][k] + step;
			}
		}
		if (motionTimer > 0) {
			motionTimer -= Platform.frameTime;
		}
		if (stateTimer > 0 && --stateTimer == 0 && targetState != -1) {
			state = targetState;
		}
		if (GameCanvasBase.worldId == 6) {
			walkCoinField();
		}
		if (kind != 5) {
			if (sprite != null) {
				sprite.update(Platform.frameTime);
			}
			if (subSprite != null) {
				subSprite.update(Platform.frameTime);
			}
		}
	}

	/**
	 * The coin field (scene 6, mode 24). The player walks by the held arrows (or 2 4 6 8) at 64 pixels
	 * a second within the map; stepping on a TAG_COIN cell of mapCells that is not found yet marks it
	 * in foundCoinCells (the coin then shows there), adds the coin's gold to the tally's gold row
	 * (roundStats[22]) and sends coinFlySprite from the player to the score;
	 * runStage counts the coin when it arrives, so one coin flies at a time. The camera keeps the
	 * player in the middle of the view, within the map.
	 */
	private void walkCoinField() {
		if (index == playerIndex) {
			int dx = (Platform.isKeyDown(4) || Platform.isKeyDown(12) ? 1 : 0) - (Platform.isKeyDown(3) || Platform.isKeyDown(10) ? 1 : 0);
			int dy = (Platform.isKeyDown(2) || Platform.isKeyDown(14) ? 1 : 0) - (Platform.isKeyDown(1) || Platform.isKeyDown(8) ? 1 : 0);
			positions[0][0] = positions[2][0] = Math.max(boundLeft << 8, Math.min((boundRight - 1) << 8, positions[0][0] + dx * (Platform.frameTime << 4)));
			positions[0][1] = positions[2][1] = Math.max(boundTop << 8, Math.min((boundBottom - 1) << 8, positions[0][1] + dy * (Platform.frameTime << 4)));
			sprite.setAnimation(dy > 0 ? 0 : dy < 0 ? 1 : dx < 0 ? 2 : dx > 0 ? 3 : 4, -1);
			int cell = (positions[0][0] >> 8) / Point.mapInfo[0][0] + (positions[0][1] >> 8) / Point.mapInfo[0][1] * Point.mapInfo[0][2];
			if (GameCanvasBase.mapCells[cell] == GameCanvasBase.TAG_COIN && GameCanvasBase.foundCoinCells[cell] == -1 && GameCanvasBase.coinFlyMs <= 0) {
				GameCanvasBase.foundCoinCells[cell] = GameCanvasBase.TAG_COIN;
				GameCanvasBase.roundStats[22] += GameCanvasBase.levelTable[6][5][GameCanvasBase.difficulty];
				GameCanvasBase.coinFlySprite.x = sprite.x;
				GameCanvasBase.coinFlySprite.y = sprite.y + Platform.screenHeight - viewBottom;
				GameCanvasBase.coinFlySprite.setAnimation(43, -1);
				GameCanvasBase.coinFlyMs = 500;
			}
		} else if (this == GameCanvasBase.cameraActor && playerIndex >= 0) {
			int[] playerPos = GameCanvasBase.actors[playerIndex].positions[0];
			positions[0][0] = Math.max(0, Math.min((boundRight - viewWidth) << 8, playerPos[0] - (viewWidth << 7)));
			positions[0][1] = Math.max(0, Math.min((boundBottom - viewBottom) << 8, playerPos[1] - (viewBottom << 7)));
			Point.setCamera(0, positions[0][0] >> 8, positions[0][1] >> 8);
		}
	}

	/**
	 * Draws the sprite at the current position less the scroll (viewX, viewY), or at the
	 * screen position itself with flag 0x08. Kind 5 sprites are placed by their screen.
	 */
	void draw() {
		if (hidden != 0 || state == 5 || sprite == null) {
			return;
		}
		if (sprite.spriteSheet == null) {
			sprite.setSheet(GameCanvasBase.sheets[type]);
		}
		if (kind != 5) {
			int sx = (flags & 0x08) != 0 ? 0 : GameCanvasBase.viewX;
			int sy = (flags & 0x08) != 0 ? 0 : GameCanvasBase.viewY;
			sprite.x = (positions[0][0] - sx) >> 8;
			sprite.y = (positions[0][1] - sy) >> 8;
			sprite.setTransform((flags & 1) != 0 ? 2 : 0);
			if (subSprite != null) {
				subSprite.x = (positions[2][0] - sx) >> 8;
				subSprite.y = (positions[2][1] - sy) >> 8;
			}
		}
		sprite.draw();
		if (subCount > 0 && subSprite != null) {
			subSprite.draw();
		}
	}

	/** A party member (actorIds 8 to 12) is hidden once its row of levelGrid is 6 (gone). */
	void refreshState() {
		if (slotKey >= 8 && slotKey <= 12) {
			hidden = GameCanvasBase.levelGrid[slotKey - 8][1] == 6 ? 1 : 0;
		}
	}

	/** Back to the home position, with no move, motion or pending state. */
	void reset() {
		for (int k = 0; k < 3; k++) {
			positions[0][k] = positions[2][k] = positions[3][k];
		}
		stepX = stepY = motionTimer = stateTimer = 0;
		targetState = -1;
		refreshState();
	}

	/** Requests the actor's sheet and loads it; true when it is there. */
	boolean loadSheet() {
		if (type < 0) {
			return false;
		}
		GameCanvasBase.requestSheet(type, 1, 0, 1);
		GameCanvasBase.applySheetRequests();
		return GameCanvasBase.sheets[type] != null;
	}

	/** Puts the sprite on the given sheet. */
	void bindSheet(int sheet) {
		if (sprite == null) {
			sprite = new Point(GameCanvasBase.sheets[sheet], positions[0][0] >> 8, positions[0][1] >> 8);
		}
		sprite.setSheet(GameCanvasBase.sheets[sheet]);
	}
}
