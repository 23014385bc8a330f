package engine.game.world.map;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.game.GameConfig;
import app.game.Texts;
import game.engine.system.GameScreen;
import game.player.Pickup;

/**
 * The map of one level part: reads the map text, builds the tile layer for GameConfig.mapIndex,
 * queues its objects, keeps the camera and draws cells and pickups as plain colour blocks.
 */
public final class Scene {
	// Sky and ground colours, one entry per theme (world 0 only).
	private static final int[] SKY = { 0x88CCFF };
	private static final int[] GROUND = { 0x8B5A2B };

	public TileLayer layer;
	/** The map size in pixels, set by build(). */
	public Extent mapSize;
	private String text;
	private int cameraX;
	private int cameraY;
	private int sky;
	private int ground;

	/**
	 * A width and a height in pixels.
	 */
	public static class Extent {
		public int width;
		public int height;
	}

	public void setTheme(int t) {
		this.sky = SKY[t];
		this.ground = GROUND[t];
	}

	/**
	 * Reads the resource /name.txt (UTF-8) into memory. The block counts are not needed.
	 */
	public void load(String name, int blocks, int blocks2) {
		try {
			this.text = Texts.read("/" + name + ".txt");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the block that lists GameConfig.mapIndex. Lines: "map i ...", "size cols rows",
	 * "grid" and rows lines of cols characters, "obj x y size value kind facing", "end";
	 * ';' starts a comment line.
	 */
	public void build() {
		GameConfig.pendingQueue.removeAllElements();
		GameConfig.sprites = null;
		boolean mine = false;
		int cols = 0;
		int rows = 0;
		int gridRow = -1;
		int pos = 0;
		while (pos < this.text.length()) {
			int end = this.text.indexOf('\n', pos);
			if (end < 0) {
				end = this.text.length();
			}
			String line = this.text.substring(pos, end).trim();
			pos = end + 1;
			if (gridRow >= 0) {
				if (mine) {
					for (int col = 0; col < cols; ++col) {
						int i = gridRow * cols + col;
						char ch = line.charAt(col);
						switch (ch) {
						case '#':
							this.layer.tiles[i] = 1;
							break;
						case 'A':
							this.layer.tiles[i] = 10;
							break;
						case 'B':
							this.layer.tiles[i] = 11;
							break;
						case 'W':
							this.layer.tiles[i] = 99;
							break;
						case 'E':
							this.layer.tiles[i] = 1;
							this.layer.data.cells[i] = 5;
							this.layer.data.filled[i] = true;
							break;
						case 'e':
							this.layer.data.cells[i] = 5;
							this.layer.data.filled[i] = true;
							break;
						default:
							if (ch >= '2' && ch <= '9') {
								this.layer.tiles[i] = ch - '0';
							}
						}
					}
				}
				if (++gridRow == rows) {
					gridRow = -1;
				}
				continue;
			}
			if (line.length() == 0 || line.charAt(0) == ';') {
				continue;
			}
			Vector words = words(line);
			String key = (String) words.elementAt(0);
			if (key.equals("map")) {
				mine = false;
				for (int i = 1; i < words.size(); ++i) {
					if (Integer.parseInt((String) words.elementAt(i)) == GameConfig.mapIndex) {
						mine = true;
					}
				}
			} else if (key.equals("size")) {
				cols = Integer.parseInt((String) words.elementAt(1));
				rows = Integer.parseInt((String) words.elementAt(2));
				if (mine) {
					this.layer = new TileLayer();
					this.layer.tiles = new int[cols * rows];
					this.layer.data = new TileLayer.Data();
					this.layer.data.columns = cols;
					this.layer.data.rows = rows;
					this.layer.data.stride = cols;
					this.layer.data.size = cols * rows;
					this.layer.data.cells = new int[cols * rows];
					this.layer.data.filled = new boolean[cols * rows];
				}
			} else if (key.equals("grid")) {
				gridRow = 0;
			} else if (key.equals("obj")) {
				if (mine) {
					int[] params = new int[6];
					for (int i = 0; i < 6; ++i) {
						params[i] = Integer.parseInt((String) words.elementAt(i + 1));
					}
					GameConfig.pendingQueue.addElement(params);
				}
			} else if (key.equals("end")) {
				if (mine) {
					this.layer.width = cols * this.layer.tileWidth;
					this.layer.height = rows * this.layer.tileHeight;
					this.mapSize = new Extent();
					this.mapSize.width = this.layer.width;
					this.mapSize.height = this.layer.height;
					GameConfig.boundaryX = this.layer.width;
					GameConfig.count = GameConfig.pendingQueue.size();
					GameConfig.ready = true;
					return;
				}
			}
		}
	}

	/**
	 * The space-separated words of a line.
	 */
	private static Vector words(String line) {
		Vector words = new Vector();
		int start = 0;
		while (start < line.length()) {
			int end = line.indexOf(' ', start);
			if (end < 0) {
				end = line.length();
			}
			if (end > start) {
				words.addElement(line.substring(start, end));
			}
			start = end + 1;
		}
		return words;
	}

	/**
	 * The camera keeps inside [0, width - 128] x [0, height - 128].
	 */
	public void setCamera(int x, int y) {
		this.cameraX = clamp(x, this.layer.width - 128);
		this.cameraY = clamp(y, this.layer.height - 128);
	}

	public void moveCameraX(int dx) {
		this.cameraX = clamp(this.cameraX + dx, this.layer.width - 128);
	}

	public void moveCameraY(int dy) {
		this.cameraY = clamp(this.cameraY + dy, this.layer.height - 128);
	}

	private static int clamp(int value, int max) {
		if (value > max) {
			value = max;
		}
		if (value < 0) {
			value = 0;
		}
		return value;
	}

	public int getCameraX() {
		return this.cameraX;
	}

	public int getCameraY() {
		return this.cameraY;
	}

	/**
	 * Draws the 128x128 view at (sx, sy): sky, cells as colour blocks by collision code, exit
	 * marks, then the pickups as plain boxes at their foot points.
	 */
	public void draw(int sx, int sy) {
		Graphics g = GameScreen.graphics;
		g.setClip(sx, sy, 128, 128);
		g.setColor(this.sky);
		g.fillRect(sx, sy, 128, 128);
		int cols = this.layer.data.columns;
		for (int row = this.cameraY / 24; row <= (this.cameraY + 127) / 24 && row < this.layer.data.rows; ++row) {
			for (int col = this.cameraX / 24; col <= (this.cameraX + 127) / 24 && col < cols; ++col) {
				int i = row * cols + col;
				int x = sx + col * 24 - this.cameraX;
				int y = sy + row * 24 - this.cameraY;
				int tile = this.layer.tiles[i];
				if (tile == 99) {
					g.setColor(this.ground);
					g.fillRect(x, y, 24, 24);
				} else if (tile >= 1 && tile <= 3) {
					// a floor stands 8 pixels into its cell
					g.setColor(this.ground);
					g.fillRect(x, y + 8, 24, 16);
				} else if (tile >= 4 && tile <= 11) {
					g.setColor(0x6B8E23);
					g.fillRect(x, y + 8, 24, 16);
				}
				if (this.layer.data.filled[i] && this.layer.data.cells[i] == 5) {
					g.setColor(0xFFD700);
					g.drawRect(x, y, 23, 23);
				}
			}
		}
		Pickup[] sprites = GameConfig.sprites;
		if (sprites != null) {
			for (int i = 0; i < sprites.length; ++i) {
				Pickup p = sprites[i];
				if (p != null) {
					// door blue, health red
					g.setColor(p.getKind() == 26 ? 0x3050C0 : 0xE03030);
					g.fillRect(sx + p.getX() - p.width / 2 - this.cameraX, sy + p.getY() - p.height - this.cameraY, p.width, p.height);
				}
			}
		}
		g.setClip(0, 0, 128, 128);
	}

	/**
	 * Drops the layer and the map text.
	 */
	public void release() {
		this.layer = null;
		this.text = null;
	}
}
