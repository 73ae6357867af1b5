/*
 * Loads one level's tile grid and placement data from two resources, then draws the visible part
 * of the map and answers collision queries against it. The constructor picks the resource ids for
 * the level, reads the grid and the spawn, path, item and object lists, and sizes the map both in
 * pixels and in fixed point with 10 fractional bits. scrollBy works as the per-tick update: it
 * clamps the camera, sets viewTileX and viewTileY, advances and may spawn power-ups, and toggles
 * the shared frame counter. render and drawObjectSprites then draw against that camera. isBlocked
 * returns its answer and also leaves it, with neighbour data, in public fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap {
	/**
	 * Maps a tile id, as stored in tileIds, to its type; tileAt and so isBlocked work only on
	 * these types, never on raw ids.
	 */
	public int[] tileTypes;

	public int mapWidthPx;
	public int mapHeightPx;
	/**
	 * Pixel size shifted left by 10, so a 20-tile-wide map is 960 px wide and 983040 here.
	 */
	public int mapWidthFixed;
	public int mapHeightFixed;

	/**
	 * Added to a tile id to give the frame drawn for it; loadLevel sets 57 for levels 0, 2 and 6
	 * and 32 for the others.
	 */
	private int tileSpriteBase = -1;
	private int theme;
	private int mapDataId;
	private int spawnDataId;

	/**
	 * Static, so the last TileMap built sets these for every instance; each is the screen size in
	 * tiles plus 2, which covers partly visible tiles at both edges.
	 */
	public static int visibleCols;
	public static int visibleRows;
	public static int tileCount;
	/**
	 * Despite the name, scrollBy sets this to the scroll offset in whole pixels, and render and
	 * drawSpriteList subtract it as such.
	 */
	public int viewTileX;
	public int viewTileY;
	public int scrollXFixed;
	public int scrollYFixed;

	public int mapWidth = 0;
	public int mapHeight = 0;
	/**
	 * Row-major grid of tile ids, one per cell, indexed as x + y * mapWidth.
	 */
	public int[] tileIds = null;

	/**
	 * Number of occupied power-up slots; updatePowerups spawns only while this is below 6 and
	 * removePowerup lowers it.
	 */
	public int activePowerups;
	private int[] powerupKinds;
	private int[][] powerupPositions;
	private AnimationPlayer[][] animators;
	/**
	 * Milliseconds since the last power-up spawn, reset to 0 when one spawns.
	 */
	private int powerupTimer;

	public int[][] pathX;
	public int[][] pathY;
	public int[] pathPointCount;
	public int pathSegments;

	public int[] spawnX;
	public int[] spawnY;
	public int spawnPointCount;

	public int[] objectX;
	public int[] objectY;
	public int[] objectIds;

	public int[] itemX;
	public int[] itemY;
	public int[] itemIds;

	public int itemCount;
	public int objectCount;

	/**
	 * Static and toggled between 0 and 1 by tickAnimation, so it is shared by all instances.
	 */
	private static int animFrame;
	private int frameTimer;
	/**
	 * Set by isBlocked to a wallTable value for a blocking case, or to -1 where the point is open.
	 */
	public int slope = -1;
	public boolean blocked;

	/**
	 * Tile types around the last tile that isBlocked found to be of type 0; a side beyond the map
	 * edge is stored as 0.
	 */
	public int tileNorth;
	public int tileSouth;
	public int tileWest;
	public int tileEast;

	/**
	 * themeOf gives levels 0, 2 and 6 theme 0 and every other level theme 1, which picks the
	 * background colour in render.
	 */
	public TileMap(int level, Arena arena) {
		// The theme is fixed here for the life of the map; render reads it on every frame.
		theme = themeOf(level);
		loadLevel(level);
		// Six power-up slots, each holding a fixed-point x and y; only the first two columns are
		// used.
		powerupPositions = new int[6][6];
		powerupKinds = new int[6];
		activePowerups = 0;

		// -1 marks a free slot; drawPowerups, updatePowerups and the spawn search all test for it.
		for (int i = 0; i < powerupKinds.length; i++) {
		  powerupKinds[i] = -1;
		}

		powerupTimer = 0;
		// One row of four animators per slot; a slot's value in powerupKinds picks the column. Rows
		// beyond the sixth are never reached by the slot loops.
		animators = new AnimationPlayer[][]{
			{new AnimationPlayer(20, 1), new AnimationPlayer(20, 0), new AnimationPlayer(20, 2), new AnimationPlayer(20, 3)}, 
			{new AnimationPlayer(20, 1), new AnimationPlayer(20, 0), new AnimationPlayer(20, 2), new AnimationPlayer(20, 3)}, 
			{new AnimationPlayer(20, 1), new AnimationPlayer(20, 0), new AnimationPlayer(20, 2), new AnimationPlayer(20, 3)}, 
			{new AnimationPlayer(20, 1), new AnimationPlayer(20, 0), new AnimationPlayer(20, 2), new AnimationPlayer(20, 3)}, 
			{new AnimationPlayer(20, 1), new AnimationPlayer(20, 0), new AnimationPlayer(20, 2), new AnimationPlayer(20, 3)}, 
			{new AnimationPlayer(20, 1), new AnimationPlayer(20, 0), new AnimationPlayer(20, 2), new AnimationPlayer(20, 3)}, 
			{new AnimationPlayer(20, 1), new AnimationPlayer(20, 0), new AnimationPlayer(20, 2), new AnimationPlayer(20, 3)}, 
			{new AnimationPlayer(20, 1), new AnimationPlayer(20, 0), new AnimationPlayer(20, 2), new AnimationPlayer(20, 3)}
 		};
	}

	private void loadLevel(int level) {
		switch (level) {
		case 0:
			mapDataId = 36;
			spawnDataId = 37;
			this.tileSpriteBase = 57;
			break;
		case 1:
			mapDataId = 27;
			spawnDataId = 28;
			this.tileSpriteBase = 32;
			break;
		case 2:
			mapDataId = 40;
			spawnDataId = 41;
			this.tileSpriteBase = 57;
			break;
		case 3:
			mapDataId = 29;
			spawnDataId = 30;
			this.tileSpriteBase = 32;
			break;
		case 4:
			mapDataId = 33;
			spawnDataId = 34;
			this.tileSpriteBase = 32;
			break;
		case 5:
			mapDataId = 31;
			spawnDataId = 32;
			this.tileSpriteBase = 32;
			break;
		case 6:
			mapDataId = 38;
			spawnDataId = 39;
			this.tileSpriteBase = 57;
		}

		// The grid must be read first, since computeDimensions sizes the map and tileCount from
		// mapWidth and mapHeight.
		loadTileMap();
		loadSpawnData();
		computeDimensions();
	}

	private void computeDimensions() {
		viewTileX = 0;
		viewTileY = 0;
		scrollXFixed = 0;
		scrollYFixed = 0;
		mapWidthPx = mapWidth * 48;
		mapHeightPx = mapHeight * 48;
		mapWidthFixed = mapWidthPx << 10;
		mapHeightFixed = mapHeightPx << 10;

		visibleRows = (Screen.getScreenHeight() / 48) + 2;
		visibleCols = (Screen.getScreenWidth() / 48) + 2;
		tileCount = mapWidth * mapHeight;
	}

	private void loadTileMap() {
		try {
			byte[] data = Resources.readResource(mapDataId);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream dataStream = new DataInputStream(byteStream);

			// Layout: 8 bytes skipped, a width byte and a height byte (so at most 255 tiles each),
			// a type count, then that many 10-byte records whose first byte is the type, then one
			// id byte per cell, row by row.
			try {
				dataStream.skip(4L);
				dataStream.skip(4L);
				mapWidth = dataStream.readUnsignedByte();
				mapHeight = dataStream.readUnsignedByte();
				int count = dataStream.readUnsignedByte();
				tileTypes = new int[count];

				for (int i = 0; i < tileTypes.length; i++) {
					tileTypes[i] = dataStream.readUnsignedByte();
					dataStream.skip(1L);
					dataStream.skip(8L);
				}

  				// tileIds is sized from the header, so a resource shorter than width times height
  				// bytes ends in an IOException that is caught below and printed.
  				tileIds = new int[mapWidth * mapHeight];

				for (int y = 0; y < mapHeight; y++) {
					for (int x = 0; x < mapWidth; x++) {
						tileIds[x + y * mapWidth] = dataStream.readUnsignedByte();
					}
				}
			}
			finally {
				dataStream.close();
				byteStream.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every count is little-endian, low byte first. In demo mode the spawn and path blocks are
	 * skipped, not stored, so pathX, pathY and pathPointCount stay null.
	 */
	private void loadSpawnData() {
		try {
			byte[] data = Resources.readResource(spawnDataId);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream dataStream = new DataInputStream(byteStream);

			try {
				// The count is in bytes, and each spawn record takes 3 of them, so 9 bytes give 3
				// spawn points.
				int spawnTilesCount = dataStream.readUnsignedByte()
						+ (dataStream.readUnsignedByte() << 8);
				spawnPointCount = spawnTilesCount / 3;
				new StringBuffer().append("spawn points count").append(spawnPointCount).toString();
				spawnX = new int[spawnPointCount];
				spawnY = new int[spawnPointCount];

				if (!GameContext.isTouchEnabled()) {
					for (int i = 0; i < spawnPointCount; i++) {
						dataStream.skip(1L);
						// The byte before x and y is skipped. Tile coordinates become the
						// fixed-point tile centre: tile 2 gives 2 * 48 + 24 = 120 px, then 120 <<
						// 10 = 122880.
						spawnX[i] = ((dataStream.readUnsignedByte() * 48) + 24) << 10;
						spawnY[i] = ((dataStream.readUnsignedByte() * 48) + 24) << 10;
					}

					// Only the first segment's point count is kept; the counts of any later
					// segments are skipped, and so only one path is stored.
					pathSegments = dataStream.readUnsignedByte();
					pathPointCount = new int[1];

					if (pathSegments > 0) {
						pathPointCount[0] = dataStream.readUnsignedByte();
						dataStream.skip(pathSegments - 1);
					}

					pathX = new int[1][pathPointCount[0]];
					pathY = new int[1][pathPointCount[0]];

					for (int i = 0; i < pathPointCount[0]; i++) {
						pathX[0][i] = ((dataStream.readUnsignedByte() * 48) + 24) << 10;
						pathY[0][i] = ((dataStream.readUnsignedByte() * 48) + 24) << 10;
					}
				} else {
					// The same bytes are passed over without being stored: 3 per spawn record,
					// then the segment counts, then 2 bytes per point of the first segment.
					dataStream.skip(spawnPointCount * 3);
					if ((pathSegments = dataStream.readUnsignedByte()) > 0) {
						dataStream.skip(pathSegments - 1 + 2 * dataStream.readUnsignedByte());
					}
				}

				// After 12 skipped bytes, a two-byte count of record bytes follows; each item or
				// object record takes 6 of them.
				dataStream.skip(12L);
				int byteCount = dataStream.readUnsignedByte()
						+ (dataStream.readUnsignedByte() << 8);
				int recordCount = byteCount / 6;
				int[] entries = new int[byteCount];

				for (int i = 0; i < recordCount; i++) {
					entries[i * 6 + 0] = dataStream.readUnsignedByte();
					entries[i * 6 + 1] = dataStream.readUnsignedByte();
					entries[i * 6 + 2] = dataStream.readUnsignedByte();
					entries[i * 6 + 3] = dataStream.readUnsignedByte();
					entries[i * 6 + 4] = dataStream.readUnsignedByte();
					entries[i * 6 + 5] = dataStream.readUnsignedByte();
				}

				for (int i = 0; i < recordCount; i++) {
					// The second byte of a record is a kind flag: 0 makes an item, any other value
					// an object. Counting first lets both sets of arrays be sized exactly.
					if (entries[i * 6 + 1] == 0) {
						itemCount++;
					}
				}

				this.objectCount = recordCount - itemCount;
				objectIds = new int[this.objectCount];
				objectX = new int[this.objectCount];
				objectY = new int[this.objectCount];
				itemIds = new int[itemCount];
				itemX = new int[itemCount];
				itemY = new int[itemCount];

				int itemIdx = 0;
				int objectIdx = 0;

				for (int i = 0; i < recordCount; i++) {
					if (entries[i * 6 + 1] == 0) {
						itemIds[itemIdx] = entries[i * 6 + 0];
						// Item and object coordinates are two-byte little-endian pixel values, not
						// fixed point, which is how drawSpriteList compares them with the pixel
						// scroll.
						itemX[itemIdx] = entries[i * 6 + 2] + (entries[i * 6 + 3] << 8);
						itemY[itemIdx] = entries[i * 6 + 4] + (entries[i * 6 + 5] << 8);
						++itemIdx;
					} else {
						objectIds[objectIdx] = entries[i * 6 + 0];
						objectX[objectIdx] = entries[i * 6 + 2] + (entries[i * 6 + 3] << 8);
						objectY[objectIdx] = entries[i * 6 + 4] + (entries[i * 6 + 5] << 8);
						++objectIdx;
					}
				}
			}

			finally {
				dataStream.close();
				byteStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws each sprite centred on its pixel position, with frame 83 plus its id, and culls any
	 * that lie wholly off screen; the sprite's own size sets the cull margin.
	 */
	private final void drawSpriteList(Painter g, int[] spriteIds, int[] xs,
			int[] ys) {
		for (int i = 0; i < spriteIds.length; i++) {
			int spriteId = spriteIds[i];
			int spriteW = Painter.frameWidth(83 + spriteId);
			int spriteH = Painter.frameHeight(83 + spriteId);
			// Half the frame size is subtracted to centre it; viewTileX and viewTileY are pixel
			// scroll offsets here.
			int drawX = xs[i] - (spriteW >> 1) - viewTileX;
			int drawY = ys[i] - (spriteH >> 1) - viewTileY;

			if ((drawX > -spriteW) && (drawX < Screen.getScreenWidth())
					&& (drawY > -spriteH) && (drawY < Screen.getScreenHeight())) {
				g.drawFrame(83 + spriteId, drawX, drawY, 20);
			}
		}
	}

	private void drawPowerups(Painter g) {
		for (int i = 0; i < powerupKinds.length; i++) {
			if (powerupKinds[i] != -1) {
				// Power-up positions are fixed point, so the scroll offset is taken off before
				// shifting down to pixels.
				animators[i][powerupKinds[i]].draw(g,
						powerupPositions[i][0] - scrollXFixed >> 10,
						powerupPositions[i][1] - scrollYFixed >> 10);
			}
		}
	}

	/**
	 * Fills the background, draws the visible tile window, then items and power-ups; map objects are
	 * drawn separately by drawObjectSprites. Tile id 0 is left as background.
	 */
	public final void render(Painter g) {
		// First visible tile, plus how far its left and top edges sit before the screen edge: a
		// pixel scroll of 100 gives tile 2 and startX = 96 - 100 = -4.
		int tileX = this.viewTileX / 48;
		int tileY = this.viewTileY / 48;
		int startX = tileX * 48 - this.viewTileX;
		int startY = tileY * 48 - this.viewTileY;
		int drawX = startX;
		g.fillMode = 1;
		g.color = this.theme == 0 ? 5328734 : 5589304;
		g.fillBox(0, 0, Screen.getScreenWidth(), Screen.getScreenHeight());
		g.color = 0;
		g.fillMode = 2;
		// Clamps the start tile if the scroll is negative, so no negative index reaches tileIds.
		if (tileY < 0) {
			tileY = 0;
		}

		if (tileX < 0) {
			tileX = 0;
		}

		for (int y = tileY; y < tileY + visibleRows; y++) {
			for (int x = tileX; x < tileX + visibleCols; x++) {
				int index = x + y * this.mapWidth;

				// Stops the row once the index passes the end of the grid.
				if (index >= tileCount) {
					break;
				}

				int tileId;
				if (((tileId = this.tileIds[index]) != 0)
						&& (drawX < Screen.getScreenWidth()) && (startY < Screen.getScreenHeight())) {
					// Tiles are drawn at tileSpriteBase plus their id, stepping 48 px across and
					// down from startX and startY.
					g.drawFrame(tileSpriteBase + tileId, drawX, startY, 20);
				}

				drawX += 48;
			}

			drawX = startX;
			startY += 48;
		}

		drawSpriteList(g, itemIds, itemX, itemY);
		drawPowerups(g);

		// Debug overlay of the path when debugMode is 2. Points are read as pairs, opposite corners of
		// a rectangle, each joined by a line to the next pair and labelled with its pair number.
		if (!GameContext.isTouchEnabled()
				&& GameTables.debugMode == 2) {
			g.fillColor = 16711680;
			g.fillMode = 1;

			// Each rectangle's size is the gap between the two points of a pair, and it is drawn
			// around their midpoint in screen pixels.
			for (int idx = 0; idx < pathPointCount[0] >> 1; idx++) {
				int rectW = FixedMath.abs(pathX[0][2 * idx]
						- pathX[0][2 * idx + 1]) >> 10;
				int rectH = FixedMath.abs(pathY[0][2 * idx]
						- pathY[0][2 * idx + 1]) >> 10;
				int rectX = (pathX[0][(2 * idx)]
						+ pathX[0][(2 * idx + 1)] >> 1)
						- this.scrollXFixed >> 10;
				int rectY = (pathY[0][(2 * idx)]
						+ pathY[0][(2 * idx + 1)] >> 1)
						- this.scrollYFixed >> 10;

				g.fillBox(rectX - rectW / 2, rectY - rectH / 2, rectW, rectH);
			}

			// The test on isTouchEnabled above matches loadSpawnData, which fills pathX, pathY and
			// pathPointCount only in that mode.
			for (int idx = 0; idx < pathPointCount[0]; idx += 2) {
				int sx = this.pathX[0][idx] - this.scrollXFixed >> 10;
				int sy = this.pathY[0][idx] - this.scrollYFixed >> 10;
				int ex = this.pathX[0][(idx + 1)] - this.scrollXFixed >> 10;
				int ey = this.pathY[0][(idx + 1)] - this.scrollYFixed >> 10;
				g.color = 16711680;
				g.fillMode = 2;
				g.drawBox(FixedMath.min(sx, ex), FixedMath.min(sy, ey),
						FixedMath.abs(sx - ex), FixedMath.abs(sy - ey));
				g.fillColor = 16711680;
				g.fillMode = 1;
				g.fillBox((sx + ex >> 1) - 5, (sy + ey >> 1) - 5, 10, 10);
				// The modulo wraps the last pair around to the first, so the final line joins the
				// end of the path to its start.
				int nextIdx = (idx + 2) % pathPointCount[0];
				int nx = this.pathX[0][nextIdx] - this.scrollXFixed >> 10;
				int ny = this.pathY[0][nextIdx] - this.scrollYFixed >> 10;
				int ex2 = (this.pathX[0][(nextIdx + 1)] - this.scrollXFixed >> 10);
				int ey2 = (this.pathY[0][(nextIdx + 1)] - this.scrollYFixed >> 10);
				int midX = (sx + ex >> 1);
				int midY = (sy + ey >> 1);
				int nextMidX = (nx + ex2 >> 1);
				int nextMidY = (ny + ey2 >> 1);
				g.drawLine(midX, midY, nextMidX, nextMidY);
				g.drawString(Integer.toString(idx >> 1), midX, midY, 20);
			}
		}
	}

	public final void drawObjectSprites(Painter g) {
		drawSpriteList(g, objectIds, objectX, objectY);
	}

	/**
	 * scrollXFixed cancels out of the sum, so newX is dx minus half the screen width in fixed
	 * point: dx is the point to centre the view on, not a step.
	 */
	public final void scrollBy(int dx, int dy,
			int dt) {
		int newX = this.scrollXFixed + dx
				- (this.scrollXFixed + (Screen.getScreenWidth() << 10 >> 1));
		int newY = this.scrollYFixed + dy
				- (this.scrollYFixed + (Screen.getScreenHeight() << 10 >> 1));

		// Clamps the camera to the range 0 to map size minus screen size; on a 240 px screen, dx
		// of 100 px gives newX of -20 px, held at 0.
		if (newX < 0) {
			this.scrollXFixed = 0;
		} else if (newX + (Screen.getScreenWidth() << 10) < this.mapWidthFixed) {
			this.scrollXFixed = newX;
		} else {
			this.scrollXFixed = (this.mapWidthFixed - (Screen.getScreenWidth() << 10));
		}

		if (newY < 0) {
			this.scrollYFixed = 0;
		} else if (newY + (Screen.getScreenHeight() << 10) < this.mapHeightFixed) {
			this.scrollYFixed = newY;
		} else {
			this.scrollYFixed = (this.mapHeightFixed - (Screen.getScreenHeight() << 10));
		}

		this.viewTileX = (this.scrollXFixed >> 10);
		this.viewTileY = (this.scrollYFixed >> 10);
		// Besides moving the camera, each call advances power-ups and the frame toggle by dt, so
		// it is meant to run once per tick.
		updatePowerups(dt);
		tickAnimation(dt);
	}

	private final void tickAnimation(int dt) {
		// The tick that reaches 3000 ms or more resets the timer and flips animFrame between 0 and
		// 1, and its own dt is not carried over.
		if (frameTimer < 3000) {
			frameTimer += dt;
		} else {
			frameTimer = 0;
			animFrame = ++animFrame % 2;
		}
	}

	/**
	 * Takes a fixed-point position. As side effects it sets blocked and, where a case matches,
	 * slope, and caches the neighbouring tile types. For an empty tile whose neighbours match no
	 * rule, slope keeps its previous value.
	 */
	public final boolean isBlocked(int px, int py) {
		// Shifts the fixed-point position down to pixels and divides by 48 to get the tile.
		int tileX = (px >> 10) / 48;
		int tileY = (py >> 10) / 48;
		int tileValue;

		// Type 0, which tileAt also returns for any cell off the map, always blocks; the neighbour
		// tests below only choose a slope for it.
		if ((tileValue = tileAt(tileX, tileY)) == 0) {
			blocked = true;

			if (tileY == 0) {
				tileNorth = 0;
			} else {
				tileNorth = tileAt(tileX, tileY - 1);
			}

			if (tileY == this.mapHeight - 1) {
				tileSouth = 0;
			} else {
				tileSouth = tileAt(tileX, tileY + 1);
			}

			if (tileX == 0) {
				tileWest = 0;
			} else {
				tileWest = tileAt(tileX - 1, tileY);
			}

			if (tileX == this.mapWidth - 1) {
				tileEast = 0;
			} else {
				tileEast = tileAt(tileX + 1, tileY);
			}

			if (tileNorth != 0) {
				if (((tileNorth == 3) && (tileEast == 29))
						|| ((tileNorth == 3) && (tileEast == 2))
						|| ((tileNorth == 3) && (tileEast == 22))) {
					// Averages the east tile's slope with the constant 368640.
					slope = (GameTables.wallTable[tileEast][0] + 368640 >> 1);
				} else if (((tileNorth == 29) && (tileEast == 2))
						|| ((tileNorth == 23) && (tileEast == 2))) {
					slope = (GameTables.wallTable[tileNorth][0] + GameTables.wallTable[tileEast][0] >> 1);
				} else if (((tileNorth == 29) && (tileEast == 29))
						|| ((tileNorth == 23) && (tileEast == 22))
						|| ((tileNorth == 28) && (tileWest == 28))
						|| ((tileNorth == 24) && (tileWest == 25))) {
					slope = GameTables.wallTable[tileNorth][0];
				} else if (((tileNorth == 28) && (tileWest == 2))
						|| ((tileNorth == 5) && (tileWest == 28))
						|| ((tileNorth == 5) && (tileWest == 2))
						|| ((tileNorth == 24) && (tileWest == 2))
						|| ((tileNorth == 5) && (tileWest == 25))) {
					slope = (GameTables.wallTable[tileNorth][0] + GameTables.wallTable[tileWest][0] >> 1);
				}
			} else if (((tileSouth == 3) && (tileEast == 26))
					|| ((tileSouth == 26) && (tileEast == 4))
					|| ((tileSouth == 3) && (tileEast == 4))
					|| ((tileSouth == 19) && (tileEast == 4))
					|| ((tileSouth == 3) && (tileEast == 18))) {
				slope = (GameTables.wallTable[tileSouth][0] + GameTables.wallTable[tileEast][0] >> 1);
			} else if (((tileSouth == 26) && (tileEast == 26))
					|| ((tileSouth == 19) && (tileEast == 18))
					|| ((tileSouth == 27) && (tileWest == 27))
					|| ((tileSouth == 20) && (tileWest == 21))) {
				slope = GameTables.wallTable[tileSouth][0];
			} else if (((tileSouth == 5) && (tileWest == 27))
					|| ((tileSouth == 27) && (tileWest == 4))
					|| ((tileSouth == 5) && (tileWest == 4))
					|| ((tileSouth == 20) && (tileWest == 4))
					|| ((tileSouth == 5) && (tileWest == 21))) {
				slope = (GameTables.wallTable[tileSouth][0] + GameTables.wallTable[tileWest][0] >> 1);
			}
		} else {
			// Type 1 never blocks; types 2 to 5 always block, each with its own slope.
			if (tileValue == 1) {
				slope = -1;
				blocked = false;
 			} else if (tileValue <= 5) {
				blocked = true;
				slope = GameTables.wallTable[tileValue][0];
 			} else {
				// Diagonal types: the point is blocked only on the negative side of the edge
				// line, with the normal and edge point taken from the tile properties.
				int normalX = GameTables.wallTable[tileValue][1];
				int normalY = GameTables.wallTable[tileValue][2];
				// 49152 is 48 << 10, one tile in fixed point, so the offsets taken from wallTable
				// columns 3 and 4 scale to a point inside this tile.
				int edgeOffset = 49152;
				int centerFixedX = (tileX * 48 << 10)
						+ FixedMath.mul(
								GameTables.wallTable[tileValue][3],
								edgeOffset);
				int centerFixedY = (tileY * 48 << 10)
						+ FixedMath.mul(
								GameTables.wallTable[tileValue][4],
								edgeOffset);
				// The sign of the dot product of the position, taken relative to that point, with
				// the normal from wallTable columns 1 and 2 decides which side of the edge it is
				// on.
				if (FixedMath.mul(px - centerFixedX, normalX)
						+ FixedMath.mul(py - centerFixedY, normalY) < 0) {
					blocked = true;
					slope = GameTables.wallTable[tileValue][0];
				} else {
					blocked = false;
					slope = -1;
				}
			}
		}

		return blocked;
	}

	/**
	 * Theme of a level: 1 unless the level is 0, 2 or 6.
	 */
	public static int themeOf(int level) {
		// Levels 0, 2 and 6 are the same ones that loadLevel gives tile sprite base 57.
		return (level != 0) && (level != 2) && (level != 6) ? 1 : 0;
	}

	/**
	 * Returns the type of a cell, looked up through tileTypes, or 0 for any coordinate outside the
	 * map, so callers can probe neighbours past the edge.
	 */
	private int tileAt(int tx, int ty) {
		if (tx <= mapWidth - 1
				&& tx >= 0 
				&& ty <= mapHeight - 1 
				&& ty >= 0) {
			int index = tx + ty * mapWidth;
			return tileTypes[tileIds[index]];
		} else
			return 0;
	}

	public static int isWaterType(int tileType) {
		// Returns 1 for types 1, 2, 3 and 8 and 0 for every other type.
		return (tileType == 1 || tileType == 2 || tileType == 3 || tileType == 8) ? 1
				: 0;
	}

	private final void updatePowerups(int dt) {
		for (int i = 0; i < powerupKinds.length; i++) {
			if (powerupKinds[i] != -1) {
				// Each occupied slot advances only the animator in the column that its kind
				// selects.
				animators[i][powerupKinds[i]].advance(dt);
			}
		}

		// Spawning runs only when touch is not enabled; the animators above advance in either
		// mode.
		if (!GameContext.isTouchEnabled()) {
			powerupTimer += dt;

			if (powerupTimer > 14000) {
				if (activePowerups < 6) {
					// Random.nextInt() is never negative, so the type indexes animators and the
					// tile lies on the map.
					int animType = Random.nextInt() % 4;

					int spawnTileX, spawnTileY;

					// Picks random cells until one has type 1, the type that isBlocked treats as
					// open, so power-ups appear only on open tiles.
					do {
						spawnTileX = Random.nextInt() % mapWidth;
						spawnTileY = Random.nextInt() % mapHeight;
					} while (tileAt(spawnTileX, spawnTileY) != 1);

					int slot;

					// A free slot always exists because activePowerups is below 6.
					for (slot = 0; powerupKinds[slot] != -1; ++slot) {
					}

					powerupKinds[slot] = animType;
					// Stored as the fixed-point centre of the chosen tile, the same form as spawn
					// and path points.
					powerupPositions[slot][0] = ((spawnTileX * 48) + 24) << 10;
					powerupPositions[slot][1] = ((spawnTileY * 48) + 24) << 10;
					++activePowerups;
					powerupTimer = 0;
					// Starts the chosen animator playing; removePowerup stops it again.
					animators[slot][animType].play(true);
				}
			}
		}
	}

	/**
	 * Returns -1 for a free slot, otherwise the column of the slot's animator.
	 */
	public final int getPowerupKind(int index) {
		return powerupKinds[index];
	}

	/**
	 * A fixed-point tile centre, as set when the power-up spawned.
	 */
	public final int getPowerupX(int index) {
		return powerupPositions[index][0];
	}

	public final int getPowerupY(int index) {
		return powerupPositions[index][1];
	}

	/**
	 * The slot must be occupied: with a kind of -1 the animator lookup would use index -1 and
	 * throw. Freeing it lowers activePowerups, so a new one can spawn once the timer passes 14000
	 * ms.
	 */
	public final void removePowerup(int index) {
		animators[index][powerupKinds[index]].stop();
		powerupKinds[index] = -1;
		--activePowerups;
	}
}
