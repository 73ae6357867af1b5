/*
 * Loads a tile map with its spawn, path and entity data from packed resources, answers terrain
 * collision queries, scrolls a view over the map, spawns animated power-ups and draws the map of a
 * linked scene. Static members also hold the resource index, the locale table, the lazily built
 * string table and the saved progress. start must run first: it fills the name, locale and
 * override tables that loadResource, loadBytes, openStream and getString read. A scene is built
 * from resources chosen by mode; after that, scrollView runs each frame, isBlocked answers
 * collision and drawMap renders the scene held in subScene. World positions carry 10 fractional
 * bits, and tiles are 48 pixels square.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import vallevel.Framework;

public final class GameScene implements Drawable
{
	/**
	 * Tables filled once by the static block through readIntArray at the char offsets given there;
	 * the keySeq tables are the three key sequences matched in onKeyPressed.
	 */
	public static final int[] sineTable;
	public static final int[] fixedTable;
	public static final int[] keyCodesD;
	public static final int[] keyCodesA;
	public static final int[] keyCodesB;
	public static final int[] keyCodesC;
	public static final int[] spawnTable;
	public static int[] keySeqA;
	public static int[] keySeqB;
	public static int[] keySeqC;

	static {
		sineTable = GameScene.readIntArray(61, "");
		fixedTable = GameScene.readIntArray(31, "");
		keyCodesD = GameScene.readIntArray(153, "");
		keyCodesA = GameScene.readIntArray(0, "");
		keyCodesB = GameScene.readIntArray(5, "");
		keyCodesC = GameScene.readIntArray(43, "");
		spawnTable = GameScene.readIntArray(19, "");
		readIntArray(9, "");
		readIntArray(52, "");
		keySeqA = GameScene.readIntArray(39, "");
		keySeqB = GameScene.readIntArray(15, "");
		keySeqC = GameScene.readIntArray(27, "");
	}

	/**
	 * Toggled between 0 and 1 by scrollView each time at least 3000 time units have accumulated;
	 * shared by every scene because it is static.
	 */
	private static int frameTimer;
	private static MIDlet midlet;
	/**
	 * resourceIds, resourceFlags and resourceAliases are parallel arrays of length
	 * resourceEntryCount, read by start from the optional tail of /resources.dat.
	 */
	private static short resourceIds[];
	private static short resourceFlags[];
	private static String resourceNames[];
	/**
	 * Parallel arrays: localeKeys holds the locale codes matched by findLocaleIndex, and
	 * localeValues holds the UTF string stored with each code, as returned by translateOrSelf.
	 */
	private static String localeKeys[];
	private static String localeValues[];
	private static String resourceAliases[];
	private static String stringTable[];
	/**
	 * stringTableOffset is the resource id that getString reads; localeIndex selects the current
	 * entry of localeKeys and stays 0 until selectLocale changes it.
	 */
	private static int stringTableOffset, localeIndex, resourceEntryCount;

	public static boolean soundEnabled;
	private static boolean saveOk_unused_guard;
	public static boolean saveOk = true;
	/**
	 * Static view and grid sizes are overwritten by each newly constructed scene, so they describe
	 * the last one built.
	 */
	public static int viewRowsVisible, viewColsVisible, cellCount;
	/**
	 * Progress arrays written and read by saveProgress and loadProgress; they must be allocated,
	 * for example by resetProgress, before loadProgress reads into them.
	 */
	public static int[] powerups;
	public static int[] savedDamage;
	public static int[] points;
	public static int race, credits, money, stage, level;

	private int spawnDataId;
	private int powerupTimer;
	private int frameAccum;
	/**
	 * Indexed [slot][animation type]; scrollView advances, and drawMap paints, only the entry
	 * chosen by powerupKinds for each occupied slot.
	 */
	private GameController[][] animators;
	/**
	 * Per power-up slot: index 0 is the x position and index 1 the y position, both fixed-point
	 * world coordinates of a tile centre.
	 */
	private int [][] powerupPositions;
	private GameController pauseTimer;
	/**
	 * Animation type (0 to 3) of each of the 6 power-up slots, or -1 when the slot is free.
	 */
	private int []powerupKinds;
	private int tileSpriteBase = -1;
	private int theme;

	public int pathX[][];
	public GameScene subScene; // upper level
	public Craft[] units;
	public int pathIndexX;
	public boolean blocked;
	public int tileTypes[];
	/**
	 * Map size in pixels (mapCols or mapRows times 48); mapWidthFixed and mapHeightFixed hold the
	 * same sizes in fixed point and are used as scroll limits.
	 */
	public int mapHeightPx;
	public int [] tileGrid;
	public int pathY[][];
	public int mapWidthFixed;
	public int pathPointCount[];
	public int mapHeightFixed;
	public int spawnX[];
	public int mapCols;
	public int []spawnY;
	public int mapRows;
	public int objectX[];
	public int objectY[];
	public int viewX;
	public int []objectIds;
	public int viewY;
	public int []itemX;
	public int scrollX;
	public int scrollY;
	public int itemY[];
	public int itemIds[];
	public int activePowerups;
	public int pathSegments;
	public int spawnPointCount;
	public int itemCount;
	public int objectCount;
	public int slope;
	public int tileNorth;
	public int tileSouth;
	public int tileWest;
	public int tileEast;
	public int mapDataId;

	/**
	 * Builds the table on first use from two UTF strings at resource stringTableOffset: every char
	 * of the second string is the length of the next entry in the first. For example, data "HiYou"
	 * with length chars 2 and 3 gives "Hi" and "You". start sets the cache back to null so it is
	 * rebuilt.
	 */
	public static String getString(int i) {
		if(stringTable == null) {
			DataInputStream dis;
			if (false) {
				final byte[] b = GameScene.loadBytes(stringTableOffset + 0);
				final InputStream is = new ByteArrayInputStream(b);
				dis = new DataInputStream(is);
			} else {
				dis = new DataInputStream(GameScene.openStream(stringTableOffset + 0));
			}
			String data = null;
			String lengths = null;
			try {
				try {
					data = dis.readUTF();
					lengths = dis.readUTF();
				} finally {
					closeStream(dis);
				}
			} catch (final IOException e) {
			}

			// the second string holds the length of each entry of the first one
			int pos = 0;
			int j = 0;
			final int c = lengths.length();
			final String s[] = new String[c];
			while (j < c) {
				// The mask keeps the char's unsigned 16-bit value, so a single entry can be up to
				// 65535 chars long.
				final int len = lengths.charAt(j) & 0xffff;
				s[j] = data.substring(pos, pos + len);
				j++;
				pos += len;
			}
			stringTable = s;
		}
		return stringTable[i];
	}

	/**
	 * Mode chooses the map and entity resources: modes 0, 2 and 6 load their own pair of resources
	 * and use theme 0, and any other mode uses theme 1 and keeps id 0 for both.
	 */
	public GameScene(int mode, GameScene parent) {
		slope = -1;
		theme = mode == 0 || mode == 2 || mode == 6 ? 0 : 1;
		switch (mode) {
			case 0:
				mapDataId = 26;
				spawnDataId = 27;
				tileSpriteBase = 0;
				break;
			case 2:
				mapDataId = 30;
				spawnDataId = 31;
				tileSpriteBase = 0;
				break;
			case 6:
				mapDataId = 28;
				spawnDataId = 29;
				tileSpriteBase = 0;
				break;
			default:
				break;
		}

		try {
			// Map layout: two 4-byte references, width and height bytes, a count of tile
			// references, 10 bytes per reference (terrain type, flags, 8 user bytes), then width
			// times height tile bytes stored row by row.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(GameScene.loadBytes(mapDataId))); // map
			try {
				dis.skip(4); // tile images ref
				dis.skip(4); // objects ref
				mapCols = dis.readUnsignedByte(); // map width
				mapRows = dis.readUnsignedByte(); // map height

				final int tileRefCount = dis.readUnsignedByte();
				tileTypes = new int[tileRefCount];
				for (int i = 0; i < tileRefCount; i++) {
					tileTypes[i] = dis.readUnsignedByte(); // terrain type
					dis.skip(1L); // tile flags
					dis.skip(8); // user data
				}

				// tileGrid holds raw tile-reference indices; tileAt maps them through tileTypes to
				// terrain types, while drawMap switches on the raw values.
				tileGrid = new int[mapCols * mapRows];
				for (int y = 0; y < mapRows; y++)
					for (int x = 0; x < mapCols; x++)
						tileGrid[x + y * mapCols] = dis.readUnsignedByte();
			} finally {
				dis.close();
			}
		} catch (IOException e) { e.printStackTrace(); }

		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(GameScene.loadBytes(spawnDataId))); // entity data
			try {
				// The count is a little-endian 16-bit byte total; each spawn record is 3 bytes
				// (id, x, y), so for example bytes 0x09, 0x00 give 9 / 3 = 3 spawn points.
				spawnPointCount = (dis.readUnsignedByte() + (dis.readUnsignedByte() << 8)) / 3;
				("spawn points count"+spawnPointCount).toString();
				spawnX = new int[spawnPointCount];
				spawnY = new int[spawnPointCount];
				if (!GameController.isTouchEnabled()) {
					for (int i = 0; i < spawnPointCount; i++) {
						dis.skip(1L); // id
						// Tile coordinates become the tile's centre pixel before conversion: tile
						// 2 gives 2 * 48 + 24 = 120.
						spawnX[i] = intToFixed(dis.readUnsignedByte() * 48 + 24);
						spawnY[i] = intToFixed(dis.readUnsignedByte() * 48 + 24);
					}
					// Only the first path segment is kept: its point count is read, the other
					// segments' count bytes are skipped, and then that many x,y tile pairs follow.
					pathSegments = dis.readUnsignedByte();
					pathPointCount = new int[1];
					if (pathSegments > 0) {
						pathPointCount[0] = dis.readUnsignedByte();
						dis.skip(pathSegments - 1);
					}
					pathX = new int[1][pathPointCount[0]];
					pathY = new int[1][pathPointCount[0]];
					for (int j = 0; j < pathPointCount[0]; j++) {
						pathX[0][j] = intToFixed(dis.readUnsignedByte() * 48 + 24);
						pathY[0][j] = intToFixed(dis.readUnsignedByte() * 48 + 24);
					}
				} else {
					// In touch mode the spawn records and the path header are skipped without
					// being stored, so spawnX and spawnY keep their default zeros.
					dis.skip(spawnPointCount * 3);
					if ((pathSegments = dis.readUnsignedByte()) > 0) {
						dis.skip(pathSegments - 1 + 2 * dis.readUnsignedByte());
					}
				}
				dis.skip(12);

				// The entity block is a little-endian 16-bit byte count followed by 6-byte
				// records: id, type, x low, x high, y low, y high.
				int pointCount = (dis.readUnsignedByte() + (dis.readUnsignedByte() << 8));
				int eCount = pointCount / 6;
				int[] entityData = new int[pointCount];
				for (int i = 0; i < eCount; i++) {
					int idx = i * 6;
					entityData[idx + 0] = dis.readUnsignedByte();
					entityData[idx + 1] = dis.readUnsignedByte();
					entityData[idx + 2] = dis.readUnsignedByte();
					entityData[idx + 3] = dis.readUnsignedByte();
					entityData[idx + 4] = dis.readUnsignedByte();
					entityData[idx + 5] = dis.readUnsignedByte();
				}
				// A first pass counts items (type 0) so that the item and object arrays can be
				// sized exactly before the second pass splits the records.
				for (int i = 0; i < eCount; i++) {
					if (entityData[i * 6 + 1] == 0) itemCount++; // entity type
				}
				objectCount = eCount - itemCount;
				objectIds = new int[objectCount];
				objectX = new int[objectCount];
				objectY = new int[objectCount];

				itemIds = new int[itemCount];
				itemX = new int[itemCount];
				itemY = new int[itemCount];
				for(int k = 0, u = 0, e = 0; k < eCount; k++) {
					int offset = k * 6;
					if(entityData[offset+1] != 0) {
						objectIds[u] = entityData[offset+0];
						// Entity positions are plain 16-bit pixel values, not fixed point, which
						// matches drawSprites subtracting the pixel viewX.
						objectX[u] = entityData[offset+2] + (entityData[offset+3] << 8);
						objectY[u] = entityData[offset+4] + (entityData[offset+5] << 8);
						u++;
					} else {
						itemIds[e] = entityData[offset+0];
						itemX[e] = entityData[offset+2] + (entityData[offset+3] << 8);
						itemY[e] = entityData[offset+4] + (entityData[offset+5] << 8);
						e++;
					}
				}
			} finally {
				dis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		viewX = 0;
		viewY = 0;
		scrollX = 0;
		scrollY = 0;

		// pathIndexX starts as the map width in pixels; onKeyPressed later uses the same field as
		// a key-sequence counter.
		pathIndexX = mapCols * 48;
		mapHeightPx = mapRows * 48;

		mapWidthFixed = intToFixed(pathIndexX);
		mapHeightFixed = intToFixed(mapHeightPx);

		// Two extra rows and columns cover tiles partly visible at both edges: a 320-pixel-high
		// screen gives 320 / 48 + 2 = 8 rows.
		viewRowsVisible = GameController.getScreenHeight() / 48 + 2;
		viewColsVisible = GameController.getScreenWidth() / 48 + 2;

		cellCount = mapCols * mapRows;

		powerupPositions = new int[6][6];
		powerupKinds = new int[6];
		activePowerups = 0;
		for (int i = 0; i < 6; i++) {
			powerupKinds[i] = -1;
		}
		powerupTimer = 0;

		animators = new GameController[][] {
			{ new GameController(20, 1), new GameController(20, 0), new GameController(20, 2), new GameController(20, 3) },
			{ new GameController(20, 1), new GameController(20, 0), new GameController(20, 2), new GameController(20, 3) },
			{ new GameController(20, 1), new GameController(20, 0), new GameController(20, 2), new GameController(20, 3) },
			{ new GameController(20, 1), new GameController(20, 0), new GameController(20, 2), new GameController(20, 3) },
			{ new GameController(20, 1), new GameController(20, 0), new GameController(20, 2), new GameController(20, 3) },
			{ new GameController(20, 1), new GameController(20, 0), new GameController(20, 2), new GameController(20, 3) },
			{ new GameController(20, 1), new GameController(20, 0), new GameController(20, 2), new GameController(20, 3) },
			{ new GameController(20, 1), new GameController(20, 0), new GameController(20, 2), new GameController(20, 3) }
		};
	}

	/**
	 * Centres the view on the fixed-point target, clamped to the map. The scrollX terms cancel,
	 * leaving target minus half the screen. Example: a 240-pixel screen and a target at x = 500 px
	 * give a desired 380 px; on a 480-pixel-wide map 380 + 240 >= 480, so scrollX becomes 480 -
	 * 240 = 240 px. It also advances power-up animations, spawns power-ups and toggles frameTimer.
	 */
	public final void scrollView(int pScrollX, int pScrollY, int dt) {
		int desiredScrollX = scrollX + pScrollX - (scrollX + (intToFixed(GameController.getScreenWidth()) >> 1));
		int desiredScrollY = scrollY + pScrollY - (scrollY + (intToFixed(GameController.getScreenHeight()) >> 1));

		if (desiredScrollX >= 0) {
			if (desiredScrollX + intToFixed(GameController.getScreenWidth()) >= mapWidthFixed) {
				scrollX = mapWidthFixed - intToFixed(GameController.getScreenWidth());
			} else {
				scrollX = desiredScrollX;
			}
		} else {
			scrollX = 0;
		}
		if (desiredScrollY >= 0) {
			if (desiredScrollY + intToFixed(GameController.getScreenHeight()) >= mapHeightFixed) {
				scrollY = mapHeightFixed - intToFixed(GameController.getScreenHeight());
			} else {
				scrollY = desiredScrollY;
			}
		} else {
			scrollY = 0;
		}
		// viewX and viewY are the whole-pixel scroll that drawMap and drawSprites subtract from
		// pixel positions.
		viewX = scrollX >> 10;
		viewY = scrollY >> 10;

		for (int slot = 0; slot < powerupKinds.length; slot++) {
			if (powerupKinds[slot] != -1) {
				animators[slot][powerupKinds[slot]].advance(dt);
			}
		}

		if (!GameController.isTouchEnabled()) {
			powerupTimer += dt;
			// A new power-up appears once more than 14000 time units have passed, but only while
			// fewer than 6 are active; the timer keeps growing while all slots are full.
			if ((powerupTimer > 14000) && (activePowerups < 6)) {
				final int animType = Rng.next() % 4;
				int spawnTileX;
				int spawnTileY;

				// pick a random cell of terrain type 1
				do {
					spawnTileX = Rng.next() % mapCols;
					spawnTileY = Rng.next() % mapRows;
				} while (tileAt(spawnTileX, spawnTileY) != 1);

				int slot;
				// activePowerups < 6 is checked above, so this scan for the first free slot stops
				// inside the 6-slot array.
				for (slot = 0; powerupKinds[slot] != -1; slot++) { }

				/* place power-up */
				powerupKinds[slot] = animType;
				powerupPositions[slot][0] = intToFixed(spawnTileX * 48 + 24);
				powerupPositions[slot][1] = intToFixed(spawnTileY * 48 + 24);
				activePowerups++;
				powerupTimer = 0;
				animators[slot][animType].startPlayback(true);
			}
		}

		// The frame on which the flip happens returns before adding its dt, so that time is not
		// counted toward the next 3000.
		if (frameAccum >= 3000) {
			frameAccum = 0;
			frameTimer = (frameTimer + 1) % 2;
			return;
		}
		frameAccum += dt;
	}

	/**
	 * Each of the three sequences has its own counter: a matching key advances it, any other key
	 * resets it to 0, and reaching 3 fires the action. Sequence A locks units 1 to activePowerups
	 * - 1, sequence B locks unit 0, and sequence C toggles soundEnabled.
	 */
	public void onKeyPressed(int keyCode) {
		if (!GameController.isTouchEnabled()) {
			if (GameController.ready) {
				// cheat key sequences
				if (keyCode == keySeqA[viewX]) {
					++viewX;
					if (viewX == 3) {
						for (int k = 1; k < activePowerups; k++) {
							units[k].lock();
						}
						viewX = 0;
					}
				} else {
					viewX = 0;
				}
				if (keyCode == keySeqB[pathIndexX]) {
					++pathIndexX;
					if (pathIndexX == 3) {
						units[0].lock();
						pathIndexX = 0;
					}
				} else {
					pathIndexX = 0;
				}
				if (keyCode == keySeqC[scrollX]) {
					++scrollX;
					if (scrollX == 3) {
						soundEnabled = !soundEnabled;
						scrollX = 0;
					}
				} else {
					scrollX = 0;
				}
			}
		}
	}

	/**
	 * Renders subScene, not this scene: it clears the screen with the theme colour, draws each
	 * visible tile by its raw grid value, then draws items and active power-ups. Example: viewX
	 * 100 gives firstCol 2 and startX 96 - 100 = -4, so the first column starts 4 pixels off
	 * screen.
	 */
	private void drawMap(GameCanvasView g) {
		if (subScene != null) {
			GameScene map = subScene;
			int firstCol = map.viewX / 48;
			int firstRow = map.viewY / 48;
			int startX = firstCol * 48 - map.viewX;
			int screenY = firstRow * 48 - map.viewY;
			g.drawMode = 1;
			if (map.theme == 0) {
				g.color = 0x514F5E;
			} else {
				g.color = 0x554938;
			}
			g.fillRect(0, 0, GameController.getScreenWidth(), GameController.getScreenHeight());
			g.color = 0;
			g.drawMode = 2;
			if (firstRow < 0) {
				firstRow = 0;
			}
			if (firstCol < 0) {
				firstCol = 0;
			}
			for (int row = firstRow; row < firstRow + viewRowsVisible; row++) {
				int tileX = startX;
				for (int colX = firstCol; colX < firstCol + viewColsVisible; colX++) {
					final int cellIndex = row * map.mapCols + colX;
					// cellCount is the static size of the last constructed scene; the break ends
					// only the current row, and the next row is still tried.
					if (cellIndex >= cellCount) {
						break;
					}
					int terrainType = map.tileGrid[cellIndex];
					// Value 0 is not drawn, so the theme background filled above shows through.
					if (terrainType != 0 && tileX < GameController.getScreenWidth() && screenY < GameController.getScreenHeight()) {
						int background = map.theme == 0 ? 0x514F5E : 0x554938;
						if (terrainType == 1
						|| terrainType == 3
						|| terrainType == 7
						|| terrainType == 9
						|| terrainType == 12
						|| terrainType == 15
						|| terrainType == 16
						|| terrainType == 17
						|| terrainType == 18) {
							g.color = 0x0D2523;
							g.fillRect(tileX, screenY, 48, 48);
						} else if (terrainType == 2) { // border at the bottom
							g.color = 0x0D2523;
							g.fillRect(tileX, screenY, 48, 47);
							g.color = 0xFFFFFF;
							g.drawLine(tileX, screenY + 48, tileX + 48, screenY + 48);
						} else if (terrainType == 4 || terrainType == 19 || terrainType == 21) { // border on the right
							g.color = 0x0D2523;
							g.fillRect(tileX, screenY, 47, 48);
							g.color = 0xFFFFFF;
							g.drawLine(tileX + 48, screenY, tileX + 48, screenY + 48);
						} else if (terrainType == 6 || terrainType == 20 || terrainType == 22) { // border on the left
							g.color = 0x0D2523;
							g.fillRect(tileX + 1, screenY, 47, 48);
							g.color = 0xFFFFFF;
							g.drawLine(tileX, screenY, tileX, screenY + 48);
						} else if (terrainType == 8) { // border at the top
							g.color = 0x0D2523;
							g.fillRect(tileX, screenY + 1, 48, 47);
							g.color = 0xFFFFFF;
							g.drawLine(tileX, screenY, tileX + 48, screenY);
						} else if (terrainType == 10) { // diagonal corners
							g.color = 0x0D2523;
							g.fillRect(tileX, screenY, 48, 48);
							g.color = background;
							g.fillTriangle(tileX, screenY + 48, tileX + 48, screenY + 48, tileX + 48, screenY);
							g.color = 0xFFFFFF;
							g.drawLine(tileX, screenY + 48, tileX + 48, screenY);
						} else if (terrainType == 11) {
							g.color = 0x0D2523;
							g.fillRect(tileX, screenY, 48, 48);
							g.color = background;
							g.fillTriangle(tileX + 48, screenY + 48, tileX, screenY + 48, tileX, screenY);
							g.color = 0xFFFFFF;
							g.drawLine(tileX, screenY, tileX + 48, screenY + 48);
						} else if (terrainType == 13) {
							g.color = 0x0D2523;
							g.fillRect(tileX, screenY, 48, 48);
							g.color = background;
							g.fillTriangle(tileX, screenY, tileX + 48, screenY, tileX + 48, screenY + 48);
							g.color = 0xFFFFFF;
							g.drawLine(tileX, screenY, tileX + 48, screenY + 48);
						} else if (terrainType == 14) {
							g.color = 0x0D2523;
							g.fillRect(tileX, screenY, 48, 48);
							g.color = background;
							g.fillTriangle(tileX + 48, screenY, tileX, screenY, tileX, screenY + 48);
							g.color = 0xFFFFFF;
							g.drawLine(tileX, screenY + 48, tileX + 48, screenY);
						} else if (terrainType == 20) {
							g.color = 0xFF0000;
							g.fillRect(tileX, screenY, 48, 48);
						} else {
							// Values not handled above are drawn from the sprite bank starting at
							// tileSpriteBase.
							g.drawSprite(map.tileSpriteBase + terrainType, tileX, screenY, 20);
						}
					}
					tileX += 48;
				}
				screenY += 48;
			}

			map.drawSprites(g, map.itemIds, map.itemX, map.itemY);
			for (int a = 0; a < map.powerupKinds.length; a++) {
				if (map.powerupKinds[a] != -1) {
					// Power-up positions are fixed point, so subtracting the fixed scroll and
					// shifting right by 10 gives screen pixels.
					map.animators[a][map.powerupKinds[a]].paint(g, (map.powerupPositions[a][0] - map.scrollX) >> 10, (map.powerupPositions[a][1] - map.scrollY) >> 10);
				}
			}
			if (!GameController.isTouchEnabled()) {
				int fieldCount = Craft.fieldCount;
				// waypoint debug overlay, switched off
				if (0 == 2) {
					int k = 0;
					g.clipY = 0xFF0000;
					g.drawMode = 1;
					while (k < map.pathPointCount[0] >> 1) {
						final int fieldW = absValue(map.pathX[0][2 * k] - map.pathX[0][2 * k + 1]) >> 10;
						final int fieldH = absValue(map.pathY[0][2 * k] - map.pathY[0][2 * k + 1]) >> 10;
						final int centerX = ((map.pathX[0][2 * k] + map.pathX[0][2 * k + 1]) >> 1) - map.scrollX >> 10;
						final int centerY = ((map.pathY[0][2 * k] + map.pathY[0][2 * k + 1]) >> 1) - map.scrollY >> 10;
						k++;
						g.fillRect(centerX - fieldW / 2, centerY - fieldH / 2, fieldW, fieldH);
					}

					for (k = 0; k < map.pathPointCount[0]; k += 2) {
						final int x0 = map.pathX[0][k] - map.scrollX >> 10;
						final int y0 = map.pathY[0][k] - map.scrollY >> 10;
						final int x1 = map.pathX[0][k + 1] - map.scrollX >> 10;
						final int y1 = map.pathY[0][k + 1] - map.scrollY >> 10;

						g.color = 0xFF0000;
						g.drawMode = 2;
						g.drawRect(minValue(x0, x1), minValue(y0, y1), absValue(x0 - x1), absValue(y0 - y1));

						g.clipY = 0xFF0000;
						g.drawMode = 1;
						g.fillRect((x0 + x1 >> 1) - 5, (y0 + y1 >> 1) - 5, 10, 10);

						final int next = (k + 2) % map.pathPointCount[0];
						final int nextX = map.pathX[0][next] - map.scrollX >> 10;
						final int nextY = map.pathY[0][next] - map.scrollY >> 10;
						g.drawLine(x0 + x1 >> 1, y0 + y1 >> 1, nextX + (map.pathX[0][next + 1] - map.scrollX >> 10) >> 1,
								nextY + (map.pathY[0][next + 1] - map.scrollY >> 10) >> 1);

						g.drawString(Integer.toString(k >> 1), x0 + x1 >> 1, y0 + y1 >> 1, 20);
					}
				}
			}
		}
	}

	/**
	 * Converts a fixed-point world position to a tile and classifies it. Besides returning the
	 * result, it stores blocked and slope, and for terrain 0 the four neighbour types, in fields
	 * that callers can read afterwards. Tiles outside the map count as terrain 0.
	 */
	public final boolean isBlocked(int nWorldPosX, int nWorldPosY) {
		final int tileX = (nWorldPosX >> 10) / 48;
		final int tileY = (nWorldPosY >> 10) / 48;
		final int terrainType = tileAt(tileX, tileY);
		// On a solid tile the slope comes from the Craft.rowTables entries of neighbour tiles that
		// match the listed pairs, often the average of two of them; when no pair matches, slope
		// keeps its previous value.
		if (terrainType == 0) {
			blocked = true;
			// Neighbours past the map edge count as terrain 0, matching what tileAt returns
			// outside the map.
			if (tileY == 0) {
				tileNorth = 0;
			} else {
				tileNorth = tileAt(tileX, tileY - 1);
			}
			if (tileY == mapRows - 1) {
				tileSouth = 0;
			} else {
				tileSouth = tileAt(tileX, tileY + 1);
			}
			if (tileX == 0) {
				tileWest = 0;
			} else {
				tileWest = tileAt(tileX - 1, tileY);
			}
			if (tileX == mapCols - 1) {
				tileEast = 0;
			} else {
				tileEast = tileAt(tileX + 1, tileY);
			}
			if (tileNorth == 0) {
				if ((tileSouth == 0x03 && tileEast == 0x1a) || (tileSouth == 0x1a && tileEast == 0x04) || (tileSouth == 0x03 && tileEast == 0x04) || (tileSouth == 0x13 && tileEast == 0x04) || (tileSouth == 0x03 && tileEast == 0x12)) {
					slope = Craft.rowTables[tileSouth][0] + Craft.rowTables[tileEast][0] >> 1;
				} else if ((tileSouth == 0x1a && tileEast == 0x1a) || (tileSouth == 0x13 && tileEast == 0x12) || (tileSouth == 0x1b && tileWest == 0x1b) || (tileSouth == 0x14 && tileWest == 0x15)) {
					slope = Craft.rowTables[tileSouth][0];
				} else if ((tileSouth == 0x05 && tileWest == 0x1b) || (tileSouth == 0x1b && tileWest == 0x04) || (tileSouth == 0x05 && tileWest == 0x04) || (tileSouth == 0x14 && tileWest == 0x04) || (tileSouth == 0x05 && tileWest == 0x15)) {
					slope = Craft.rowTables[tileSouth][0] + Craft.rowTables[tileWest][0] >> 1;
				}
			} else if ((tileNorth == 0x03 && tileEast == 0x1d) || (tileNorth == 0x03 && tileEast == 0x02) || (tileNorth == 0x03 && tileEast == 0x16)) {
				slope = Craft.rowTables[tileEast][0] + 368640 >> 1;
			} else if ((tileNorth == 0x1d && tileEast == 0x02) || (tileNorth == 0x17 && tileEast == 0x02)) {
				slope = Craft.rowTables[tileNorth][0] + Craft.rowTables[tileEast][0] >> 1;
			} else if ((tileNorth == 0x1d && tileEast == 0x1d) || (tileNorth == 0x17 && tileEast == 0x16) || (tileNorth == 0x1c && tileWest == 0x1c) || (tileNorth == 0x18 && tileWest == 0x19)) {
				slope = Craft.rowTables[tileNorth][0];
			} else if ((tileNorth == 0x1c && tileWest == 0x02) || (tileNorth == 0x05 && tileWest == 0x1c) || (tileNorth == 0x05 && tileWest == 0x02) || (tileNorth == 0x18 && tileWest == 0x02) || (tileNorth == 0x05 && tileWest == 0x19)) {
				slope = Craft.rowTables[tileNorth][0] + Craft.rowTables[tileWest][0] >> 1;
			}
		} else if (terrainType == 1) {
			slope = -1;
			blocked = false;
		} else if (terrainType > 5) {
			// half-open tile: test which side of the edge line the point lies on
			final int normalX = Craft.rowTables[terrainType][1];
			final int normalY = Craft.rowTables[terrainType][2];
			final int offsetX = nWorldPosX - ((tileX * 48 << 10) + fixedMul(Craft.rowTables[terrainType][3], 49152));
			final int offsetY = nWorldPosY - ((tileY * 48 << 10) + fixedMul(Craft.rowTables[terrainType][4], 49152));
			if (fixedMul(offsetX, normalX) + fixedMul(offsetY, normalY) < 0) {
				blocked = true;
				slope = Craft.rowTables[terrainType][0];
			} else {
				blocked = false;
				slope = -1;
			}
		} else {
			blocked = true;
			slope = Craft.rowTables[terrainType][0];
		}
		return blocked;
	}

	/**
	 * Lookup order: if hasResource marks the id, the record store keyed by id plus current locale,
	 * then the one keyed by id alone. Next come bundled files: the locale inserted before the
	 * extension, then as a directory before the file name, then the plain name. For example
	 * "/a/b.png" with locale "de" tries "/a/bde.png", then "/a/de/b.png", then "/a/b.png". The
	 * result is either a RecordStore or an InputStream.
	 */
	private static Object loadResource(int id, String locale) {
		Object obj;
		if (hasResource(id)) {
			obj = openRecordStore(makeKey(id, currentLocale()));
			if (obj == null) {
				obj = openRecordStore(makeKey(id, null));
			}
			if (obj != null) {
				return obj;
			}
		}

		final String name = resourceNames[id];
		final String suffix = currentLocale();
		final int dotIdx = name.lastIndexOf('.');
		String localized;
		if (dotIdx != -1) {
			localized = name.substring(0, dotIdx) + "" + suffix + name.substring(dotIdx);
		} else {
			localized = name + "" + suffix;
		}
		obj = GameScene.openResource(localized);
		if (obj == null) {
			final String prefix = currentLocale();
			final int slashIdx = name.lastIndexOf('/');
			if (slashIdx != -1) {
				localized = name.substring(0, slashIdx + 1) + prefix + name.substring(slashIdx);
			} else {
				localized = prefix + "" + name;
			}
			obj = GameScene.openResource(localized);
		}
		if (obj == null) {
			return GameScene.openResource(resourceNames[id]);
		}
		return obj;
	}

	/**
	 * Record store names are the decimal id followed by the locale, if one is given: id 55 with no
	 * locale gives "55".
	 */
	private static String makeKey(int id, String locale) {
		return "" + id + (locale == null ? "" : locale);
	}

	// the char at byteOff holds the count, the following chars the values
	public static int[] readIntArray(int byteOff, String text) {
		// Reads a count char at byteOff and then that many chars as unsigned 16-bit values, so
		// every value lies in 0 to 65535.
		int i = byteOff + 1;
		final char count = text.charAt(byteOff);
		final int data[] = new int[count];
		for (int j = 0; j < count; j++) {
			data[j] = text.charAt(i++);
		}
		return data;
	}

	/**
	 * Replaces "%n" with args[n] for a single digit n and "%%" with "%". Digits outside args are
	 * dropped, and so is a lone '%' at the very end. Example: "Score %0%%" with args {"5"} gives
	 * "Score 5%".
	 */
	public static String formatMessage(int id, String args[]) {
		int state = 0;
		String s = getString(id);
		final int length = s.length();
		int step = 0;
		final StringBuffer sb = new StringBuffer(length);
		for (int pos = 0; pos < length; pos += step) {
			switch (state) {
			case 0: // regular text
				if ('%' != s.charAt(pos)) {
					sb.append(s.charAt(pos));
				} else {
					state = 1;
				}
				step = 1;
				break;
			case 1: // after '%': argument index or literal '%'
				if ('%' != s.charAt(pos)) {
					int argIdx = s.charAt(pos) - '0';
					if (argIdx >= 0 && argIdx < args.length) {
						sb.append(args[argIdx]);
					}
				} else {
					sb.append('%');
				}
				step = 1;
				state = 0;
				break;
			default:
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Sprite ids are offset by 33 into the sprite bank; each sprite is centred on its pixel
	 * position and skipped when it lies wholly off screen.
	 */
	private final void drawSprites(GameCanvasView g, int[] spriteIds, int[] xs, int[] ys) {
		for (int i = 0; i < spriteIds.length; i++) {
			int spID = spriteIds[i];
			int nSpriteWidth = GameCanvasView.frameWidth(33 + spID);
			int nSpriteHeight = GameCanvasView.frameHeight(33 + spID);
			int nSpriteX = xs[i] - (nSpriteWidth >> 1) - viewX;
			int nSpriteY = ys[i] - (nSpriteHeight >> 1) - viewY;
			if (nSpriteX > -nSpriteWidth && nSpriteX < GameController.getScreenWidth() && nSpriteY > -nSpriteHeight && nSpriteY < GameController.getScreenHeight()) {
				g.drawSprite(33 + spID, nSpriteX, nSpriteY, 20);
			}
		}
	}

	/**
	 * Starting at nSrcPos, skips whitespace (chars up to 32) and stops at the first other char
	 * without consuming it. On a line break it also consumes the partner char of a CR LF or LF CR
	 * pair, but not a second identical break, so "\n\n" counts as two lines.
	 */
	public static int skipLine(String pText, final int nSrcPos) {
		int i = nSrcPos;
		final int j = pText.length();
		while (i < j) {
			final char c = pText.charAt(i);
			if (c == '\r' || c == '\n') {
				i++;
				if (i <= j - 1) {
					final char c1 = pText.charAt(i);
					if ((c1 == '\r' || c1 == '\n') && c1 != c) {
						i++;
					}
				}
				break;
			}
			if (!(c <= 32)) {
				break;
			}
			i++;
		}
		return i;
	}

	/**
	 * Tries the Locale and Force-Locale application properties, then microedition.locale, and
	 * falls back to "no locale" when none is set. If the full code is not in the table, its
	 * language part before '-' is tried ("en-US" becomes "en"), and the last fallback is the first
	 * table entry. It returns a key without changing localeIndex.
	 */
	public static String detectLocale() {
		String reqLocale = null;
		try {
			reqLocale = midlet.getAppProperty("Locale");
			if (reqLocale == null) reqLocale = midlet.getAppProperty("Force-Locale");
			if (reqLocale == null) reqLocale = System.getProperty("microedition.locale");
		} catch (final Exception e) {
			reqLocale = null;
		}
		if (reqLocale == null) reqLocale = "no locale";

		int locIdx = findLocaleIndex(reqLocale);
		if (locIdx < 0) {
			final int sepPos = reqLocale.indexOf('-');
			if (sepPos >= 0) {
				locIdx = findLocaleIndex(reqLocale.substring(0, sepPos));
			}
		}
		if (locIdx < 0) locIdx = 0;

		return localeKeys[locIdx];
	}

	/**
	 * Returns the UTF value stored with a known locale key, or the argument itself when the key is
	 * not in the table.
	 */
	public static String translateOrSelf(String locale) {
		final int locIdx = findLocaleIndex(locale);
		return locIdx >= 0 ? localeValues[locIdx] : locale;
	}

	public static boolean selectLocale(String locale) {
		final int locIdx = findLocaleIndex(locale);
		if (locIdx >= 0) {
			localeIndex = locIdx;
			return true;
		}
		return false;
	}

	/**
	 * Returns the terrain type through tileTypes, or 0 for coordinates outside the map, which
	 * isBlocked treats as solid.
	 */
	private int tileAt(int nX, int nY) {
		int nTile = 0;
		if (nX <= (mapCols - 1) && nX >= 0 && nY <= (mapRows - 1) && nY >= 0) {
			nTile = tileTypes[tileGrid[nX + (nY * mapCols)]];
		}
		return nTile;
	}

	/**
	 * Recreates the progress arrays with all zeros, sets 120 credits and the default palette
	 * colours, and applies the palettes at once so the colours take effect.
	 */
	public static void resetProgress() {
		points = new int[8 * Craft.fieldCount];
		for (int i = 0; i < Craft.fieldCount; i++) points[i] = 0;
		powerups = new int[14];
		for (int i = 0; i < 14; i++) powerups[i] = 0;
		for (int i = 0; i < 8 * Craft.fieldCount; i++) points[i] = 0;
		race = 0;
		stage = 0;
		level = 0;
		savedDamage = new int[8];
		for (int i = 0; i < 8; i++) savedDamage[i] = 0;
		credits = 120;
		money = 0;
		GameCanvasView.redColor = 5;
		GameCanvasView.blueColor = 4;
		GameCanvasView.yellowColor = 4;

		GameScene.applyPalettes();
	}

	/**
	 * Record layout, which loadProgress must read in the same order: 8 * Craft.fieldCount point
	 * ints, 14 power-up ints, 8 damage ints, then race, stage, money, level, credits and the three
	 * palette colours.
	 */
	public static void saveProgress() {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);
		try {
			for (int i = 0; i < 8 * Craft.fieldCount; i++) {
				dos.writeInt(points[i]);
			}
			for (int i = 0; i < 14; i++) {
				dos.writeInt(powerups[i]);
			}
			for (int i = 0; i < 8; i++) {
				dos.writeInt(savedDamage[i]);
			}
			dos.writeInt(race);
			dos.writeInt(stage);
			dos.writeInt(money);
			dos.writeInt(level);
			dos.writeInt(credits);
			dos.writeInt(GameCanvasView.redColor);
			dos.writeInt(GameCanvasView.blueColor);
			dos.writeInt(GameCanvasView.yellowColor);
			dos.flush();
			final byte[] buf = baos.toByteArray();
			// Ids without a record-store flag in hasResource are refused; this exception is not an
			// IOException, so it reaches the caller.
			if (!hasResource(55)) {
				throw new IllegalArgumentException("Attempt to overwrite a read only resource " + 55);
			}
			final String key = makeKey(55, null);
			RecordStore rs = null;
			boolean success = true;
			try {
				// The store is created if absent; record 1 is overwritten when it exists,
				// otherwise added, so the save always occupies that first record.
				rs = RecordStore.openRecordStore(key, true);
				if (rs.getNumRecords() > 0) {
					rs.setRecord(1, buf, 0, buf.length);
				} else {
					rs.addRecord(buf, 0, buf.length);
				}
			} catch (final Throwable t) {
				success = false;
			} finally {
				closeStore(rs);
			}

			saveOk = success;
			dos.close();
			baos.close();
			System.gc();
		} catch (final IOException ioe) {
			saveOk = false;
		}
	}

	/**
	 * Loads through loadBytes, so a record-store copy takes priority over a bundled file. When
	 * there is no data, or reading stops early (for example a shorter save), defaults are reset
	 * and written back. The palettes are applied on every path.
	 */
	public static void loadProgress() {
		final byte[] b = GameScene.loadBytes(55);
		if (b != null) {
			final ByteArrayInputStream bais = new ByteArrayInputStream(b);
			final DataInputStream dis = new DataInputStream(bais);
			try {
				for (int i = 0; i < 8 * Craft.fieldCount; i++) {
					points[i] = dis.readInt();
				}
				for (int i = 0; i < 14; i++) {
					powerups[i] = dis.readInt();
				}
				for (int i = 0; i < 8; i++) {
					savedDamage[i] = dis.readInt();
				}
				race = dis.readInt();
				stage = dis.readInt();
				money = dis.readInt();
				level = dis.readInt();
				credits = dis.readInt();
				GameCanvasView.redColor = dis.readInt();
				GameCanvasView.blueColor = dis.readInt();
				GameCanvasView.yellowColor = dis.readInt();
				dis.close();
				bais.close();
				System.gc();
			} catch (final IOException ioe) {
				GameScene.resetProgress();
				GameScene.saveProgress();
			}
			GameScene.applyPalettes();
			return;
		}
		GameScene.resetProgress();
		GameScene.saveProgress();
	}

	/**
	 * Must run before any other static loader. It reads /resources.dat in order: 3 header bytes,
	 * the resource names, the canvas and sound sections read by their own classes, the string
	 * table id, an unused short, the locale pairs and an optional override table. Exceptions are
	 * swallowed, leaving later tables unset.
	 */
	public static void start(MIDlet midlet) {
		GameScene.midlet = midlet;
		final DataInputStream dis = new DataInputStream(GameScene.openResource("/resources.dat"));
		try {
			dis.readUnsignedByte(); // header bytes
			dis.readUnsignedByte();
			dis.readUnsignedByte();

			final int resCount = dis.readUnsignedShort();
			resourceNames = new String[resCount];
			for (int i = 0; i < resCount; i++) {
				resourceNames[i] = readString(dis);
			}
			// These two readers consume their own parts of the same stream, so their order here
			// must match the file.
			GameCanvasView.load(dis);
			GameController.loadSounds(dis);

			stringTableOffset = dis.readUnsignedShort();
			stringTable = null;
			dis.readUnsignedShort();

			final int localeCount = dis.readUnsignedByte();
			GameScene.localeKeys = new String[localeCount];
			GameScene.localeValues = new String[localeCount];
			for (int i = 0; i < localeCount; i++) {
				GameScene.localeKeys[i] = readString(dis);
				GameScene.localeValues[i] = dis.readUTF();
			}
			if (dis.available() > 0) {
				resourceEntryCount = dis.readShort();
				if (resourceEntryCount > 0) {
					resourceIds = new short[resourceEntryCount];
					resourceFlags = new short[resourceEntryCount];
					resourceAliases = new String[resourceEntryCount];
					for (int i = 0; i < resourceEntryCount; i++) {
						resourceIds[i] = dis.readShort();
						resourceFlags[i] = dis.readShort();
						// On a signed short the test checks bit 15; only entries with that bit set
						// carry an alias string.
						if ((resourceFlags[i] & 0xffff8000) != 0) {
							resourceAliases[i] = readString(dis);
						}
					}
				}
			} else {
				resourceEntryCount = 0;
			}
		} catch (final Exception e) {
		} finally {
			closeStream(dis);
		}
	}

	/**
	 * Searches the override table for the id and returns true only if the entry has either of the
	 * two low flag bits set; ids that are not listed give false.
	 */
	public static boolean hasResource(int id) {
		int index = -1;
		for (int i = 0; i < resourceEntryCount; i++) {
			if (resourceIds[i] == id) {
				index = i;
				break;
			}
		}
		return index >= 0 && (resourceFlags[index] & 3) != 0;
	}

	/**
	 * Reads a stream in 1000-byte chunks, growing the result by each chunk: 2500 bytes read as
	 * 1000, 1000, 500 give arrays of 1000, 2000 and 2500. An empty stream makes the first read
	 * return -1, and the resulting exception is caught, so null is returned. A record store yields
	 * its record 1.
	 */
	public static byte[] loadBytes(final int res) {
		final Object o = loadResource(res, null);
		if (res < resourceNames.length) {
		}
		if (o != null) {
			if (o instanceof InputStream) {
				final DataInputStream dis = new DataInputStream((InputStream)o);
				final byte[] buf = new byte[1000];
				try {
					byte[] b = new byte[dis.read(buf)];
					System.arraycopy(buf, 0, b, 0, b.length);
					while (true) {
						final int len = dis.read(buf);
						if (len == -1) {
							break;
						}
						final int size = b.length;
						final byte[] b2 = new byte[b.length + len];
						System.arraycopy(b, 0, b2, 0, b.length);
						b = b2;
						System.arraycopy(buf, 0, b2, size, len);
					}
					return b;
				} catch (final Exception e) {
				} finally {
					closeStream(dis);
				}
			} else if (o instanceof RecordStore) {
				return readRecord((RecordStore)o);
			}
		}
		return null;
	}

	/**
	 * Returns a bundled stream directly, or wraps record 1 of a record store in a byte stream; the
	 * store is closed by readRecord.
	 */
	public static InputStream openStream(final int res) {
		final Object o = loadResource(res, null);
		if (o != null) {
			if (o instanceof InputStream) {
				return (InputStream)o;
			}
			if (o instanceof RecordStore) {
				return new ByteArrayInputStream(readRecord((RecordStore)o));
			}
		}
		return null;
	}

	private static void closeStore(Object o) {
		try {
			if (o instanceof RecordStore) {
				((RecordStore)o).closeRecordStore();
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * Any exception from close is swallowed, including the one a null stream raises.
	 */
	public static void closeStream(InputStream is) {
		try {
			is.close();
		} catch (final Exception e) {
		}
	}

	/**
	 * Opens an existing store only; a missing store gives null instead of being created.
	 */
	private static RecordStore openRecordStore(String key) {
		try {
			return RecordStore.openRecordStore(key, false);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Always reads record 1 (record ids start at 1) and closes the store afterwards, whether or
	 * not the read succeeds.
	 */
	private static byte[] readRecord(RecordStore rs) {
		try {
			return rs.getRecord(1);
		} catch (final Exception e) {
			return null;
		} finally {
			closeStore(rs);
		}
	}

	/**
	 * Matches exact, case-sensitive keys and returns -1 when there is no match.
	 */
	private static int findLocaleIndex(String locale) {
		for (int i = 0; i < localeKeys.length; i++) {
			if (localeKeys[i].equals(locale)) return i;
		}
		return -1;
	}

	public void initPauseTimer() {
		pauseTimer = new GameController();
	}

	public void freePauseTimer() {
		pauseTimer = null;
	}

	public static String getResourceName(int id) {
		return resourceNames[id];
	}

	private static InputStream openResource(String name) {
		return BoundedInputStream.openResource(Framework.instance.getClass(), name);
	}

	/**
	 * Strings are stored as one unsigned length byte followed by that many bytes, so each is at
	 * most 255 bytes long, and they are decoded with the platform default charset.
	 */
	private static String readString(final DataInputStream dis) throws IOException {
		final byte[] data = new byte[dis.readUnsignedByte()];
		dis.readFully(data);
		return new String(data);
	}

	/**
	 * Returns a copy, so callers cannot change the locale table through the result.
	 */
	public static String[] getLocaleKeys() {
		final String[] result = new String[GameScene.localeKeys.length];
		System.arraycopy(GameScene.localeKeys, 0, result, 0, GameScene.localeKeys.length);
		return result;
	}

	/**
	 * Palettes 0, 1 and 2 take the red, blue and yellow colour values kept in GameCanvasView.
	 */
	private static void applyPalettes() {
		GameCanvasView.applyPalette(0, GameCanvasView.redColor);
		GameCanvasView.applyPalette(1, GameCanvasView.blueColor);
		GameCanvasView.applyPalette(2, GameCanvasView.yellowColor);
	}

	/**
	 * Returns the fixed-point centre stored when the slot's power-up was placed; a freed slot
	 * keeps its last values.
	 */
	public final int getPowerupY(int i) {
		return this.powerupPositions[i][1];
	}

	public final int getPowerupX(int i) {
		return this.powerupPositions[i][0];
	}

	public static boolean isDebugOff() {
		return false;
	}

	public static boolean isTrialOff() {
		return false;
	}

	/**
	 * Uses localeIndex, which is 0 until selectLocale accepts a known key.
	 */
	private static String currentLocale() {
		return GameScene.localeKeys[GameScene.localeIndex];
	}
}
