/*
 * Loads one level from a binary map resource, keeps its layers in static fields and draws the part
 * of the level that is on screen each frame. loadLevel reads the file, initialises and sorts the
 * layer 1 objects, then scans layer 2 for spawn cells and the player start before loading the
 * floor image. render reads viewX and viewY, which setViewOffset clamps, and copies each visible
 * layer 0 tile through a one-tile image. It then merges the sorted objects with the game sprites
 * by vertical position. getTileAtPixel and isWalkable answer pixel queries against layer 2, and
 * loadObjectSprites reads the objects that loadLevel created.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap {

	private int bufferWidth = 0;

    private int bufferHeight = 0;
    private Image[] floorImages = null;
    private static GameMap instance;

	/**
	 * Index 0 holds floor tile numbers and their transforms, index 1 the placed objects, and index
	 * 2 the grid of cell codes used for spawns, the player start and walkability.
	 */
	public static MapLayer[] layers = null;
	/**
	 * Holds the player start as column then row, the reverse of the row, column pairs in
	 * spawnTiles.
	 */
	private int[] playerTile = new int[2];
	private Graphics graphicsBuffer;
	/**
	 * Used as the loop counters of collectSpawns, so after a scan row equals MapHeight and col
	 * equals MapWidth.
	 */
	private int row;
	private int col;
	/**
	 * Count the tiles render has drawn across the current row and down the screen, which gives
	 * each tile its screen slot.
	 */
	private int visibleStartX;
	private int visibleStartY;
	private int startCol;
	private int endCol;
	private int startRow;
	private int endRow;
	/**
	 * A single tile-sized image: render copies each floor tile into it through graphicsBuffer and
	 * then draws it to the screen.
	 */
	private Image terrainBuffer;
	private short tileOffset;
	/**
	 * Stays 0 in the shown code, which selects the only floor image.
	 */
	private short imgIndex;
	private short floorTilesPerRow;
	
	private short tileIndex = 0;
	/**
	 * One row, column pair per spawn cell. loadLevel rebuilds it only when the level has at least
	 * one; otherwise it keeps the previous level's array.
	 */
	int[][] spawnTiles;
	/**
	 * Caches static object images by typeId, so every typeId must be below 24.
	 */
	private Image[] objectImages = new Image[24];

	public GameMap() {
		this.row = 0;
		this.col = 0;
		this.visibleStartX = 0;
		this.visibleStartY = 0;
		this.startCol = 0;
		this.endCol = 0;
		this.startRow = 0;
		this.endRow = 0;
		this.tileOffset = 0;
		this.imgIndex = 0;
		this.floorTilesPerRow = 0;
		screenW = 240;
		screenH = 320;
		// tileW and tileH are already 24 here, so the buffer is 24 by 24 pixels.
		this.terrainBuffer = Image.createImage(tileW, tileH);
		this.graphicsBuffer = this.terrainBuffer.getGraphics();
	}

	/**
	 * Creates the shared map on the first call and returns the same one afterwards.
	 */
	public static GameMap getInstance() {
		if (instance == null) {
			instance = new GameMap();
		}
		return instance;
	}
	
	// Cells with a value of 20 or more mark spawn points.
	private void collectSpawns() {
        // The scan is row-major, so spawnList ends up ordered top to bottom, then left to right.
        for (this.row = 0; this.row < MapHeight; this.row = this.row + 1) {
            for (this.col = 0; this.col < MapWidth; this.col = this.col + 1) {
                if (layers[2].cells[this.row][this.col] >= 20) {
                    spawnList.addElement(new int[] { this.row, this.col });
                }
            }
        }
    }

	/**
	 * Takes a row, column pair, the order collectSpawns stores. There is no bounds check, so a
	 * pair outside the grid throws ArrayIndexOutOfBoundsException.
	 */
	public static int getCellAt(int[] pos) {
		return layers[2].cells[pos[0]][pos[1]];
	}

	public static boolean isBlockedBy(Obstacle obstacle) {
		return false;
	}

	public static boolean isBlockedBy(Bullet bullet) {
		return false;
	}

	public final int[] getPlayerTile() {
		return this.playerTile;
	}

	/**
	 * Sorts the objects ascending by sortKey, with secondarySortKey breaking ties. For each i from
	 * the end, any earlier larger object is swapped into slot i, so slot i ends up holding the
	 * largest of 0..i. Example keys [3,1,2]: i=2 swaps 2 and 3 to give [2,1,3], then i=1 swaps to
	 * give [1,2,3].
	 */
	private static void sortObjects() {
		if (layers[1].objects == null) {
			return;
		}
		MapObject temp = null;
		for (int i = layers[1].objects.length - 1; i > 0; i--) {
			MapObject current = layers[1].objects[i];
			for (int j = i - 1; j >= 0; j--) {
				if ((current.sortKey() < layers[1].objects[j].sortKey())
						|| ((current.sortKey() == layers[1].objects[j]
								.sortKey()) && (current.secondarySortKey() < layers[1].objects[j]
								.secondarySortKey()))) {
					temp = layers[1].objects[j];
					layers[1].objects[j] = layers[1].objects[i];
					layers[1].objects[i] = temp;
					current = temp;
				}
			}
		}
	}

	public final void loadLevel() {
		// The map name comes from column 4 of the current stage's row in Tiles.levelInfo.
		loadMapFile("/map/" + Tiles.levelInfo[GameScreen.stage][4] + ".map");
		// Each object is initialised before sortObjects reads its sort keys.
		for (int i = 0; i < layers[1].objects.length; i++) {
		    layers[1].objects[i].init();
        }
		sortObjects();
		// The static list still holds the previous level's spawns, so it is emptied before the
		// scan.
		spawnList.removeAllElements();
	    collectSpawns();
	    if (!spawnList.isEmpty()) {
	        spawnTiles = new int[spawnList.size()][];
	        for (int i = 0; i < spawnList.size(); i++) {
	        	spawnTiles[i] = (int[]) spawnList.elementAt(i);
	        }
	    }
		// The player starts one tile right of the cell marked 14.
		for (int i = 0; i < MapHeight; i++) {
			for (int j = 0; j < MapWidth; j++) {
				// When several cells hold 14, the last one in row-major order wins. When none do,
				// playerTile keeps its earlier values.
				if (layers[2].cells[i][j] == 14) {
					this.playerTile[0] = (j + 1);
					this.playerTile[1] = i;
				}
			}
		}
		loadFloorImages();
		// With a 240 by 320 screen and 24-pixel tiles, the width is 240/24*24+24 = 264. The height
		// is (320+8)/24 = 13 tiles, which gives 312+24 = 336.
		this.bufferWidth = ((screenW + screenW % tileW) / tileW * tileW + tileW);
		this.bufferHeight = ((screenH + screenH % tileH) / tileH * tileH + tileH);
	}

	/**
	 * Clamps the pixel offset to 0..MapWidth*tileW-screenW, for example 0..480 on a 30-column map.
	 * The upper clamp is applied last, so a map narrower than the screen yields a negative offset.
	 */
	public static void setViewOffset(int x, int y) {
		viewX = x;
		viewY = y;
		viewX = viewX < 0 ? 0 : viewX;
		viewX = viewX > MapWidth * tileW - screenW ? MapWidth
						* tileW - screenW : viewX;
		viewY = viewY < 0 ? 0 : viewY;
		viewY = viewY > MapHeight * tileH - screenH ? MapHeight
						* tileH - screenH : viewY;
	}

	/**
	 * pos is x, y in pixels. Rows 0 and above 29 and columns above 29 return 0, whatever the
	 * loaded map size.
	 */
	public static int getTileAtPixel(int[] pos) {
	    // Integer division truncates toward zero, so x from -23 to -1 gives column 0 and passes
	    // the negative check.
	    if ((pos[1] / tileH <= 0) | (pos[1] / tileH >= 30) | (pos[0] / tileW >= 30) | (pos[0] / tileW) < 0) {
            return 0;
        }
	    return layers[2].cells[pos[1] / tileH][pos[0] / tileW];
	}
	
	private static boolean passable;

    /**
     * Cell codes 0, 1 and 10 block movement, and out-of-range pixels read as 0, so they block too.
     * The result goes through the static field passable.
     */
    public static boolean isWalkable(int[] coord) {
        passable = true;
        int tile;
        if ((tile = getTileAtPixel(coord)) == 0 || tile == 1 || tile == 10) {
            passable = false;
        }
        return passable;
    }

    /** Loads the bullet images that the bullet kinds point at. */
    public static void loadBulletImages() {
        // The array must cover the largest index in Obstacle.imageIndex. Indexes {0,2,1} give 3
        // images. An empty table gives an empty array.
        int count = 0;
        for (int i = 0; i < Obstacle.imageIndex.length; i++) {
            count = Math.max(count, Obstacle.imageIndex[i] + 1);
        }
        Obstacle.images = new Image[count];
        for (int i = 0; i < count; i++) {
            Obstacle.images[i] = Assets.loadImage("/zidan/" + i + ".io");
        }
    }

    public static void collectGarbage() {
        System.gc();
    }
	
	private void loadFloorImages() {
		this.floorImages = new Image[1];

		for (int i = this.floorImages.length - 1; i >= 0; i--) {
			// The floor sheet name comes from column 5 of the current stage's row in
			// Tiles.levelInfo.
			this.floorImages[i] = Assets.loadImage("/map/floor_" + Tiles.levelInfo[GameScreen.stage][5]
					+ ".io");
		}
	}

	private void loadMapFile(String file) {
		DataInputStream in = new DataInputStream(AppMidlet.class.getResourceAsStream(file));
		try {
			// The header string is read and discarded.
			in.readUTF();
			// Height is stored before width.
			MapHeight = in.readShort();
			MapWidth = in.readShort();
			// These three shorts are read only to advance the stream.
			in.readShort();
			in.readShort();
			in.readShort();
			objectCount = in.readShort();
            objectIds = new short[objectCount];
			for (int i = 0; i < objectCount; i++) {
			    objectIds[i] = in.readShort();
			}
			extraCount = in.readShort();
			extraIds = new short[extraCount];
			for (int i = 0; i < extraCount; i++) {
			    extraIds[i] = in.readShort();
			}
			layerCount = in.readShort();
			layers = new MapLayer[layerCount];
			for (int i = 0; i < layerCount; i++) {
			    layers[i] = new MapLayer();
			    // Each layer reads its own data from the same stream, so the layers must be read
			    // in file order.
			    layers[i].load(in);
			}
			in.close();
            System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void render(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		int yOffset = 0;
		int xOffset = 0;
		// Example: viewX=30 gives columns 1 to 270/24=11, and viewX%24=6 later shifts each drawn
		// tile 6 pixels left.
		this.startCol = viewX / tileW;
		this.endCol = (viewX + 240) / tileW;
		this.startRow = viewY / tileH;
		this.endRow = (viewY + 320) / tileH;
		if (this.startCol < 0)
			this.startCol = 0;
		if (this.endCol >= layers[0].columns)
			this.endCol = layers[0].columns - 1;
		if (this.startRow < 0)
			this.startRow = 0;
		if (this.endRow >= layers[0].rows)
			this.endRow = layers[0].rows - 1;
		this.visibleStartX = 0;
	    this.visibleStartY = 0;
	    g.setClip(0 + this.visibleStartX * tileW, 0 + this.visibleStartY * tileH, 240, 320);
	    for (int i = this.startRow; i <= this.endRow; i++) {
	    	this.visibleStartX = 0;
	    	for (int j = this.startCol; j <= this.endCol; j++) {
	    		// A stored 0 becomes -1 and is skipped, leaving that slot black.
	    		this.tileIndex = (short) (layers[0].tiles[i][j] - 1);

	            if (this.tileIndex >= 0) {
	                // Copy the tile from the floor sheet into the one-tile buffer.
	                this.graphicsBuffer.setClip(0, 0, tileW, tileH);

	            	this.tileOffset = 0;
	                // The sheet is read row by row. A 192-pixel-wide sheet holds 8 tiles per row,
	                // so tile value 11 becomes index 10 at column 2, row 1, and is drawn at
	                // (-48,-24) so that it lands at the buffer's origin.
	                this.floorTilesPerRow = (short) (this.floorImages[this.imgIndex].getWidth() / tileW);

	                this.graphicsBuffer.drawImage(this.floorImages[this.imgIndex], 0 - (this.tileIndex - this.tileOffset)
	                		% this.floorTilesPerRow * tileW, 0 - (this.tileIndex - this.tileOffset)
	                		/ this.floorTilesPerRow * tileH, 0);

	                // 20 is Graphics.TOP | Graphics.LEFT. Cases 1, 2 and 3 pass 2, 1 and 3, the
	                // same mapping as flipOrder.
	                switch (layers[0].transforms[i][j]) {
		                case 0:
		                    // The subtraction of viewX % tileW (and viewY % tileH) shifts
		                    // the whole grid left and up by the part of a tile that has scrolled
		                    // off-screen.
		                    g.drawImage(this.terrainBuffer, xOffset + this.visibleStartX * tileW - viewX % tileW,
		                    		yOffset + this.visibleStartY * tileH - viewY % tileH, 0);
		                    break;
		                case 1:
		                    Tiles.drawTransformed(g, this.terrainBuffer, xOffset + this.visibleStartX * tileW - viewX % tileW,
		                    		yOffset + this.visibleStartY * tileH - viewY % tileH, 20, 2);
		                    break;
		                case 2:
		                    Tiles.drawTransformed(g, this.terrainBuffer, xOffset + this.visibleStartX * tileW - viewX % tileW,
		                    		yOffset + this.visibleStartY * tileH - viewY % tileH, 20, 1);
		                    break;
		                case 3:
		                    Tiles.drawTransformed(g, this.terrainBuffer, xOffset + this.visibleStartX * tileW - viewX % tileW,
		                    		yOffset + this.visibleStartY * tileH - viewY % tileH, 20, 3);
		                    break;
		            }
	            }
	    		this.visibleStartX++;
	        }
	    	this.visibleStartY++;
	    }
	    // The clip is restored to the full screen before tanks and sprites are drawn.
	    g.setClip(0, 0, screenW, screenH);

		GameScreen.drawTanks(g);

	    // Draw map objects and actors interleaved by their vertical position.
	    int objCount = Assets.instance.sprites.length;
	    // Merges two ordered lists: objects ascending by index, and sprites from the last index
	    // down. The sprites are compared by their vertical midpoint y+height/2. The drawing order
	    // is correct only when both lists run in that vertical order.
	    int index = objCount - 1;
	    int objectIndex;
	    if (layers[1].objects != null) {
	        objectIndex = 0;
	        while (objectIndex < layers[1].objects.length) {
	            if (index < 0) {
	                layers[1].objects[objectIndex].draw(g);
	                objectIndex++;
	            } else if (layers[1].objects[objectIndex].posY < Assets.instance.sprites[index].y
	                    + Assets.instance.sprites[index].height / 2) {
	                layers[1].objects[objectIndex].draw(g);
	                objectIndex++;
	            } else if (layers[1].objects[objectIndex].posY == Assets.instance.sprites[index].y
	                    + Assets.instance.sprites[index].height / 2
	                    && layers[1].objects[objectIndex].posX <= Assets.instance.sprites[index].x
	                    - Assets.instance.sprites[index].width / 2) {
	                layers[1].objects[objectIndex].draw(g);
	                objectIndex++;
	            } else {
	            	Assets.instance.sprites[index].draw(g);
	                index--;
	            }
	        }

	    }
	    // Sprites left over after the last object, or all of them when layer 1 has no objects, are
	    // drawn from the highest index remaining down to 0.
	    if (index >= 0) {
	        objectIndex = index;
	        while (objectIndex >= 0) {
	        	Assets.instance.sprites[objectIndex].draw(g);
	            objectIndex--;
	        }
	    }

		// The hero's effect is drawn last, above everything else.
		if (GameScreen.hero.getEffectTime() > 0) {
        GameScreen.hero.effect.draw(g);
		}
	}
	
	public final void loadObjectSprites() {
		if (layers[1].objects == null) {
			return;
		}
		int i = 0;
		for (i = 0; i < layers[1].objects.length; i++) {
			// Progress is reported as the object index plus 45.
			Assets.setLoadProgress(i + 45);
			
			if (layers[1].objects[i].animated) {
				MapObject mo = layers[1].objects[i];
				// Sprite data and images are loaded once per table index into SpriteCache and then
				// shared by every object of that type. An object's own references are set only if
				// it has none yet.
				if (mo.kind == 1) {
					if (SpriteCache.cSpriteData[MapObject.typeTableC[mo.typeId][2]] == null) {
						SpriteCache.cSpriteData[MapObject.typeTableC[mo.typeId][2]] = Sprites
								.load("/things/c/c"
										+ MapObject.typeTableC[mo.typeId][2] + ".ct");
						
						SpriteCache.cSpriteImages[MapObject.typeTableC[mo.typeId][2]] = Sprites
								.loadImages(SpriteCache.cSpriteData[MapObject.typeTableC[mo.typeId][2]], "/things/c/c"
										+ MapObject.typeTableC[mo.typeId][2] + ".pkg", "f");
					}
					if (mo.spriteData == null) {
						mo.spriteData = SpriteCache.cSpriteData[MapObject.typeTableC[mo.typeId][2]];
						mo.spriteImages = SpriteCache.cSpriteImages[MapObject.typeTableC[mo.typeId][2]];
					}
				} else {
					if (SpriteCache.zSpriteData[MapObject.typeTableZ[mo.typeId][3]] == null) {
						SpriteCache.zSpriteData[MapObject.typeTableZ[mo.typeId][3]] = Sprites
								.load("/things/z/z"
										+ MapObject.typeTableZ[mo.typeId][3] + ".ct");
						
						SpriteCache.zSpriteImages[MapObject.typeTableZ[mo.typeId][3]] = Sprites
								.loadImages(SpriteCache.zSpriteData[MapObject.typeTableZ[mo.typeId][3]], "/things/z/z"
										+ MapObject.typeTableZ[mo.typeId][3] + ".pkg", "f");
					}
					if (mo.spriteData == null) {
						mo.spriteData = SpriteCache.zSpriteData[MapObject.typeTableZ[mo.typeId][3]];
						mo.spriteImages = SpriteCache.zSpriteImages[MapObject.typeTableZ[mo.typeId][3]];
					}
					byte backgroundIndex;
					// Column 4 of the Z table names a background sprite, with -1 meaning none.
					if ((backgroundIndex = (byte) MapObject.typeTableZ[mo.typeId][4]) != -1) {
						if (SpriteCache.bSpriteData[backgroundIndex] == null) {
							SpriteCache.bSpriteData[backgroundIndex] = Sprites.load("/things/b/b" + backgroundIndex + ".ct");
							SpriteCache.bSpriteImages[backgroundIndex] = Sprites.loadImages(
									SpriteCache.bSpriteData[backgroundIndex], "/things/b/b"
											+ backgroundIndex + ".pkg", "f");
						}

						if (mo.backSpriteData == null) {
							mo.backSpriteData = SpriteCache.bSpriteData[backgroundIndex];
							mo.backSpriteImages = SpriteCache.bSpriteImages[backgroundIndex];
						}
					}
				}
				if (mo.kind != 1) {
					mo.setState(0);
				}
				// Derive the edge and corner points from the sprite bounds (x, y, width, height).
				int[] result = new int[4];
				// Example bounds {100,50,40,30} give topLeft (100,50), bottomRight (140,80),
				// topCenter (120,50) and leftCenter (100,65).
				Sprites.getBounds(mo.spriteData, 0, 0, 0, 0, mo.posX,
						mo.posY, mo.actionIndex, mo.frameIndex, result);
				mo.topLeft[0] = result[0];
				mo.topLeft[1] = result[1];
				mo.topRight[0] = result[0] + result[2];
				mo.topRight[1] = mo.topLeft[1];
				mo.bottomLeft[0] = mo.topLeft[0];
				mo.bottomLeft[1] = mo.topLeft[1] + result[3];
				mo.bottomRight[0] = mo.topRight[0];
				mo.bottomRight[1] = mo.topRight[1] + result[3];
				mo.topCenter[0] = result[0] + result[2] / 2;
				mo.topCenter[1] = mo.topLeft[1];
				mo.bottomCenter[0] = mo.topCenter[0];
				mo.bottomCenter[1] = mo.bottomLeft[1];
				mo.leftCenter[0] = mo.topLeft[0];
				mo.leftCenter[1] = result[1] + result[3] / 2;
				mo.rightCenter[0] = mo.topRight[0];
				mo.rightCenter[1] = mo.leftCenter[1];
				// The stored size is fixed by kind: 48 by 48 for kind 0 and 80 by 60 otherwise,
				// whatever the sprite bounds are.
				if (mo.kind == 0) {
	                mo.width = 48;
	                mo.height = 48;
	            } else {
	            	mo.width = 80;
	                mo.height = 60;
	            }
			} else {
				if (this.objectImages[layers[1].objects[i].typeId] == null) {
					this.objectImages[layers[1].objects[i].typeId] = Assets
							.loadImage("/map/" + layers[1].objects[i].typeId + ".io");
				}
				MapObject mo = layers[1].objects[i];
	            Image im = this.objectImages[layers[1].objects[i].typeId];
	            mo.image = im;
	            
	            // Static objects take their size from their cached image.
	            mo.width = im.getWidth();
	            mo.height = im.getHeight();
	            
			}
		}
	}

	/**
	 * Maps a layer 0 transform code to the value render passes to Tiles.drawTransformed.
	 */
	public static final int flipOrder[] = { 0, 2, 1, 3 };
	
	/**
	 * One pair per tile value from 0 to 15. Values 13 to 15 hold -2, -2 and the rest hold 0, 1.
	 */
	static short[][] tileProps = {
	     {0, 1}, // 0
	     {0, 1}, // 1
	     {0, 1}, // 2
	     {0, 1}, // 3
	     {0, 1}, // 4
	     {0, 1}, // 5
	     {0, 1}, // 6
	     {0, 1}, // 7
	     {0, 1}, // 8
	     {0, 1}, // 9
	     {0, 1}, // 10
	     {0, 1}, // 11
	     {0, 1}, // 12
	     {-2, -2}, // 13
	     {-2, -2}, // 14
	     {-2, -2} // 15
	};
	
	private short[] objectIds;
	
	private short[] extraIds;
	
	/**
	 * Tile size in pixels, used both for drawing and for pixel-to-cell conversion.
	 */
	static int tileW = 24;
	static int tileH = 24;
	
	private short objectCount;
	private short extraCount;
	private short layerCount;
	
	/**
	 * Map size in tiles, read from the map file.
	 */
	static int MapWidth;
	static int MapHeight;
	
	static int screenW;
	static int screenH;
	
	/**
	 * Pixel offset of the screen's top-left corner within the map.
	 */
	static int viewX;
	static int viewY;
	
	/**
	 * Holds the row, column pairs collected for the current level.
	 */
	private static Vector spawnList = new Vector();
}
