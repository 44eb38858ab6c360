/*
 * Runs one level of a tile-grid game. loadLevel reads a level resource into the tile grid and the
 * start cells of the movers. update() advances the player, the enemies, coin pickup and a state
 * number once per tick. paint() draws a player-centred view from a cached tile image, then coins,
 * enemies, the player and a status bar. The player and enemies are Mover objects that step one
 * cell at a time, with progress counting ticks toward stepX or stepY. update() and paint() share
 * state and stateTicks, and paint() itself moves state from 1 to 0 or 6, from 2 to 3 and from 4 to
 * 5, so both must be called for a level to progress.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Grid-based maze world: owns the player, up to 9 enemies and a 32x16 tile grid, advances them in
 * update() and renders a scrolling view in paint(). Directions used throughout are the Canvas game
 * actions UP, LEFT, RIGHT and DOWN; 0 means none.
 */
public final class World {
   /**
    * Shared by every World; the constructor loads all four only while pickupSound is still null,
    * so later levels reuse them.
    */
   static Sound pickupSound;
   static Sound openSound;
   static Sound closeSound;
   static Sound deathSound;
   /**
    * moveEnemy's option codes 0 to 3 index this table, and its codeDir bits 1, 2, 4 and 8 follow
    * the same order.
    */
   public static int[] directions = {Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN};
   /**
    * Phase read by update() and paint(). 1 plays the appearing animation. 0 and 6 accept input,
    * and 6 also means coinsLeft reached zero and the exit is drawn. 2 and 3 are the death
    * animation, 4 is the exit animation, 5 is what isWon reports, and 7 is set after construction
    * and by setGameOver.
    */
   int state = 7;
   /**
    * Ticks since state last changed; update() increments it before moving anything, so its state
    * sounds play only on the tick where it is still 0.
    */
   int stateTicks = 0;
   int columns;
   int rows;
   /**
    * (level - 1) / 2, passed to moveEnemy as chaseProb; levels 1 and 2 give 0, level 5 gives 2.
    */
   int chaseRange;
   /**
    * Copied from Game.modeIndex. In mode 1 key releases are ignored, and only mode 0 allows the
    * mid-step turns in update().
    */
   int mode;
   /**
    * Indexed [x][y]. The low 6 bits pick both the tileData entry used for movement and the drawn
    * tile, and bit 64 marks a coin on the cell.
    */
   int[][] tiles = new int[32][16];
   int coinsLeft;
   int enemyCount;
   /**
    * stepX 4 and stepY 8 are the ticks one horizontal or vertical cell move lasts; enemies use
    * 5/10 or 6/12, so the player is the fastest mover.
    */
   Mover player = new Mover(this) {
      private final World world;
      {this.world = World.this; dir = Canvas.DOWN; pos = new Cell(World.this, 0, 0); vel = new Cell(World.this, 0, 0); stepX = 4; stepY = 8;}
      // Puts the mover at rest on a cell facing down; reset() uses it to restart a life.
      final void placeAt(int x, int y) {
         this.pos.x = x;
         this.pos.y = y;
         this.vel.x = 0;
         this.vel.y = 0;
         this.dir = Canvas.DOWN;
         this.progress = 0;
      }
      // progress counts up from 1 each tick and the move commits when it reaches the axis step
      // length: with stepX 4, startMove sets 1 and three calls bring it to 2, 3, 4, then pos.x
      // changes. After reverse() progress is negative, counts up to 0 and ends with pos unchanged,
      // which cancels the move.
      final void advance() {
         if (this.progress != 0) {
            this.progress++;
            if (this.vel.x != 0 && this.progress >= this.stepX) {
               this.progress = 0;
               this.pos.x += this.vel.x;
            }

            if (this.vel.y != 0 && this.progress >= this.stepY) {
               this.progress = 0;
               this.pos.y += this.vel.y;
            }
         }

         // At rest the velocity is zeroed, so nextCell() returns pos and currentDir() returns 0.
         if (this.progress == 0) {
            this.vel.x = 0;
            this.vel.y = 0;
         }

      }
      // Does not check tiles or edges; update() and moveEnemy check with canMove, canDescend or
      // their own tile tests before calling it.
      final void startMove(int dir) {
         this.vel.x = 0;
         this.vel.y = 0;
         this.progress = 1;
         if (dir == Canvas.LEFT) {
            this.vel.x = -1;
         }

         if (dir == Canvas.RIGHT) {
            this.vel.x = 1;
         }

         if (dir == Canvas.UP) {
            this.vel.y = -1;
         }

         if (dir == Canvas.DOWN) {
            this.vel.y = 1;
         }

         this.dir = this.currentDir();
      }
      final int currentDir() {
         if (this.vel.x != 0) {
            // The sign of progress flips the reported direction: moving right (vel.x 1) with
            // progress -2 reports LEFT.
            return this.vel.x * this.progress > 0 ? Canvas.RIGHT : Canvas.LEFT;
         } else if (this.vel.y != 0) {
            return this.vel.y * this.progress > 0 ? Canvas.DOWN : Canvas.UP;
         } else {
            return 0;
         }
      }
      // Negating progress makes advance() count back toward 0, so the mover returns to pos instead
      // of reaching nextCell; progress 3 becomes -3 and takes three ticks to get back. vel is
      // kept, so nextCell() still names the cell originally targeted.
      final void reverse() {
         this.progress = -this.progress;
         this.dir = this.world.opposite(this.dir);
      }
      // Ticks spent in the current move, whichever way it runs; paint() and overlaps() scale the
      // partial cell offset by it.
      final int moveProgress() {
         return Math.abs(this.progress);
      }
      // Target of the current move, or pos itself at rest; a new Cell each call.
      final Cell nextCell() {
         return new Cell(this.world, this.pos.x + this.vel.x, this.pos.y + this.vel.y);
      }
   };
   /**
    * Nine slots filled in the constructor; update, paint and reset use only the first enemyCount,
    * while saveState stores all nine.
    */
   Mover[] enemies = new Mover[9];
   /**
    * Read from the level file. It picks the moveEnemy branch and the monster sprite row, and kind
    * 0 gets the slower 6/12 steps.
    */
   int[] enemyKinds = new int[9];
   Cell exit = new Cell(this, 0, 0);
   Cell start = new Cell(this, 0, 0);
   /**
    * Start cells copied from the level file, restored by reset().
    */
   Cell[] enemyStarts = new Cell[9];
   /**
    * Set when the player starts falling or finishes appearing, and cleared when a key move starts.
    * paint() then uses sprite row 0, and in states 2 and 3 update() keeps a falling player
    * dropping.
    */
   boolean atRest = false;// 不动
   /**
    * Direction of the last key pressed; cleared when that key is released (mode 0 only) and on
    * death.
    */
   int queuedDir = 0;
   /**
    * Last direction the player walked or reversed into. It is the fallback move when queuedDir is
    * blocked, and it mirrors the resting sprite.
    */
   int lastDir = 0;
   int animFrame = 0;
   int enemyFrame = 0;
   /**
    * Cycles 0 to 15; paint() maps it to coin frames 0 to 4 and back down, e.g. 12 gives 8 - 6 = 2.
    */
   int coinFrame = 0;
   Random random = new Random();
   /**
    * Two images of the same size, swapped when the view scrolls, so the old view can be copied
    * shifted into the other one.
    */
   Image backBuffer = null;// 后缓冲
   Image frontBuffer = null;// 前缓冲
   Font font;
   boolean viewValid = false;// 缓存是否有效
   /**
    * Tile column and row shown at the top-left of backBuffer.
    */
   Cell viewOrigin = new Cell(this, 0, 0);
   int viewAge = 0;// 有多少帧没有重绘缓冲了
   private boolean paused = false;

   /**
    * Any value other than the four directions, including 0 for a mover at rest, gives 0.
    */
   final int opposite(int dir) {
      switch(dir) {
         case Canvas.UP:
            return Canvas.DOWN;
         case Canvas.LEFT:
            return Canvas.RIGHT;
         default:
            return 0;
         case Canvas.RIGHT:
            return Canvas.LEFT;
         case Canvas.DOWN:
            return Canvas.UP;
      }
   }

   /**
    * The & 63 drops the coin bit, so a coin never changes how movement treats a cell. There is no
    * bounds check, so x and y must lie inside the 32x16 array.
    */
   final int tileAt(int x, int y) {
      return BitmapKeeper.tileData[this.tiles[x][y] & 63];
   }

   final int tileAt(Cell cell) {
      return this.tileAt(cell.x, cell.y);
   }

   /**
    * The enemy movers are built before loadLevel, which writes their positions. An exception is
    * only logged, leaving the world partly set up.
    */
   public World(int level) {
      try {
         if (pickupSound == null) {
            pickupSound = new Sound("/pickup.amr");
            openSound = new Sound("/open.amr");
            closeSound = new Sound("/close.amr");
            deathSound = new Sound("/death.amr");
         }

         for(int i = 0; i < 9; ++i) {
            // Same movement rules as the player; loadLevel replaces these step lengths according
            // to the enemy kind.
            this.enemies[i] = new Mover(this) {
               private final World world;
               {this.world = World.this; dir = Canvas.DOWN; pos = new Cell(World.this, 0, 0); vel = new Cell(World.this, 0, 0); stepX = 5; stepY = 10;}
               final void placeAt(int x, int y) {
                  this.pos.x = x;
                  this.pos.y = y;
                  this.vel.x = 0;
                  this.vel.y = 0;
                  this.dir = Canvas.DOWN;
                  this.progress = 0;
               }
               final void advance() {
                  if (this.progress != 0) {
                     this.progress++;
                     if (this.vel.x != 0 && this.progress >= this.stepX) {
                        this.progress = 0;
                        this.pos.x += this.vel.x;
                     }

                     if (this.vel.y != 0 && this.progress >= this.stepY) {
                        this.progress = 0;
                        this.pos.y += this.vel.y;
                     }
                  }

                  if (this.progress == 0) {
                     this.vel.x = 0;
                     this.vel.y = 0;
                  }

               }
               final void startMove(int dir) {
                  this.vel.x = 0;
                  this.vel.y = 0;
                  this.progress = 1;
                  if (dir == Canvas.LEFT) {
                     this.vel.x = -1;
                  }

                  if (dir == Canvas.RIGHT) {
                     this.vel.x = 1;
                  }

                  if (dir == Canvas.UP) {
                     this.vel.y = -1;
                  }

                  if (dir == Canvas.DOWN) {
                     this.vel.y = 1;
                  }

                  this.dir = this.currentDir();
               }
               final int currentDir() {
                  if (this.vel.x != 0) {
                     return this.vel.x * this.progress > 0 ? Canvas.RIGHT : Canvas.LEFT;
                  } else if (this.vel.y != 0) {
                     return this.vel.y * this.progress > 0 ? Canvas.DOWN : Canvas.UP;
                  } else {
                     return 0;
                  }
               }
               final void reverse() {
                  this.progress = -this.progress;
                  this.dir = this.world.opposite(this.dir);
               }
               final int moveProgress() {
                  return Math.abs(this.progress);
               }
               final Cell nextCell() {
                  return new Cell(this.world, this.pos.x + this.vel.x, this.pos.y + this.vel.y);
               }
            };
            this.enemyStarts[i] = new Cell(this, 0, 0);
         }

         this.loadLevel(level);
         this.chaseRange = (level - 1) / 2;
         this.mode = Game.modeIndex;
         // This replaces the 1 set by loadLevel, so update() moves nothing until reset() sets
         // state 1.
         this.state = 7;
         this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      } catch (Exception e) {
         Game.logError("CWorld.CWorld", e);
      }
   }

   final void loadLevel(int level) {
      try {
         // Byte layout of the level file: tile-set id, columns, rows, player x and y, exit x and
         // y, then one byte per tile row by row, then the enemy count and x, y and kind for each
         // enemy.
         InputStream inputStream = new Object().getClass().getResourceAsStream("/Level" + level + ".bin");
         BitmapKeeper.loadTiles(BitmapKeeper.readByte(inputStream));// 砖块和梯子
         this.columns = BitmapKeeper.readByte(inputStream);// 列数
         this.rows = BitmapKeeper.readByte(inputStream);// 几行
         this.player.pos.x = BitmapKeeper.readByte(inputStream);// 人物xy
         this.player.pos.y = BitmapKeeper.readByte(inputStream);
         this.start.x = this.player.pos.x;// 人物初xy
         this.start.y = this.player.pos.y;
         this.exit.x = BitmapKeeper.readByte(inputStream);// 门xy
         this.exit.y = BitmapKeeper.readByte(inputStream);

         // Cells outside columns by rows keep earlier values; the file must fit the 32x16 array.
         for(int y = 0; y < this.rows; ++y) {
            for(int x = 0; x < this.columns; ++x) {
               this.tiles[x][y] = BitmapKeeper.readByte(inputStream);// 一堆变量，每个变量一个地形信息
            }
         }

         this.coinsLeft = 0;
         for(int x = 0; x < this.columns; ++x) {
            for(int y = 0; y < this.rows; ++y) {
               if ((this.tiles[x][y] & 64) != 0) {
                  ++this.coinsLeft;// 地形是金币的加一
               }
            }
         }

         this.enemyCount = BitmapKeeper.readByte(inputStream);

         for(int i = 0; i < this.enemyCount; ++i) {
            this.enemies[i].pos.x = BitmapKeeper.readByte(inputStream);
            this.enemies[i].pos.y = BitmapKeeper.readByte(inputStream);
            this.enemies[i].progress = i;
            this.enemyStarts[i].x = this.enemies[i].pos.x;
            this.enemyStarts[i].y = this.enemies[i].pos.y;
            this.enemyKinds[i] = BitmapKeeper.readByte(inputStream);
            // Kind 0 enemies take 6 and 12 ticks per cell, other kinds 5 and 10.
            if (this.enemyKinds[i] == 0) {// 控制动作速度
               this.enemies[i].stepX = 6;
               this.enemies[i].stepY = 12;
            } else {
               this.enemies[i].stepX = 5;
               this.enemies[i].stepY = 10;
            }
         }
         inputStream.close();

         // The tile grid changed, so paint() must rebuild the whole cached view.
         this.viewValid = false;// 缓存是否有效
         // Starts the appearing animation that paint() plays before play begins.
         this.state = 1;
         this.stateTicks = 0;
      } catch (Exception e) {
         Game.logError("CWorld.LoadWorld", e);
      }
   }

   /**
    * Draws the level area above a 35-pixel status bar, in this order: black fill, cached tiles,
    * coins, enemies, the player or an animation, then the status bar. A tile is 16 pixels wide and
    * 35 tall.
    */
   public final void paint(Graphics g, int scWidth, int scHeight) {
      try {
         int visWidth = scWidth;
         int visHeight = scHeight - 35;
         ++this.viewAge;
         g.setClip(0, 0, visWidth, visHeight);
         g.setColor(0);
         g.fillRect(0, 0, visWidth, visHeight);
         // One or two spare tiles beyond what fits keep a partly scrolled view free of gaps; a
         // 176-pixel width gives 176 / 16 + 2 = 13 columns, capped by the level width.
         int visColumns = Math.min(this.columns, visWidth / 16 + 2);
         int visRows = Math.min(this.rows, visHeight / 35 + 2);
         // Both buffers are created on the first paint at that paint's size and kept afterwards.
         if (this.backBuffer == null) {
            this.backBuffer = Image.createImage(visColumns * 16, visRows * 35);
         }

         if (this.frontBuffer == null) {
            this.frontBuffer = Image.createImage(visColumns * 16, visRows * 35);
         }

         // Player pixel position in the level: pos in 1/16 tile units plus the fraction of the
         // move done, then scaled to tile pixels. For pos.x 3, vel.x 1 and progress 2 of stepX 4
         // this is 48 + 16 * 2 / 4 = 56, and 56 * 16 >> 4 gives 56 pixels.
         int playerXOff = ((this.player.pos.x << 4) + (this.player.vel.x << 4) * this.player.moveProgress() / this.player.stepX) * 16 >> 4;
         int playerYOff = ((this.player.pos.y << 4) + (this.player.vel.y << 4) * this.player.moveProgress() / this.player.stepY) * 35 >> 4;
         // First cached column, centred on the player. Moving left or up takes one extra column so
         // the cell being entered is already in the buffer.
         int visColumnStart = this.player.pos.x - (visColumns - 1) / 2 - (this.player.vel.x < 0 ? 1 : 0);
         int visRowStart = this.player.pos.y - (visRows - 1) / 2 - (this.player.vel.y < 0 ? 1 : 0);
         if (visColumnStart < 0) {
            visColumnStart = 0;
         }

         if (visRowStart < 0) {
            visRowStart = 0;
         }

         // Keeps the window inside the level; because visColumns is capped by columns, a narrow
         // level ends up at 0.
         if (visColumnStart > this.columns - visColumns) {
            visColumnStart = this.columns - visColumns;
         }

         if (visRowStart > this.rows - visRows) {
            visRowStart = this.rows - visRows;
         }

         int visColumnEnd = visColumnStart + visColumns;
         int visRowEnd = visRowStart + visRows;
         // Screen offset of the level's left edge that puts the centre of the player's 16x35 cell
         // at the view centre, clamped so the level never scrolls past an edge; a level narrower
         // than the view sits at offset 0.
         int playerBgposx = visWidth / 2 - playerXOff - 8;
         int playerBgposy = visHeight / 2 - playerYOff - 17;
         if (playerBgposx < visWidth - this.columns * 16) {
            playerBgposx = visWidth - this.columns * 16;
         }

         if (playerBgposx > 0) {
            playerBgposx = 0;
         }

         if (playerBgposy < visHeight - this.rows * 35) {
            playerBgposy = visHeight - this.rows * 35;
         }

         if (playerBgposy > 0) {
            playerBgposy = 0;
         }

         // The cache is redrawn only when invalid or when the tile window moved; otherwise
         // backBuffer is reused as is.
         if (!this.viewValid || this.viewOrigin.x != visColumnStart || this.viewOrigin.y != visRowStart) {
            this.viewAge = 0;
            // Tiles the window moved, positive when it moved left or up. The old image is drawn
            // shifted by that many tiles and the newly exposed column and row are repainted.
            // Moving right by one gives xDelta -1, which draws the old content 16 pixels to the
            // left and repaints column visColumnEnd - 1.
            int xDelta = this.viewOrigin.x - visColumnStart;
            int yDelta = this.viewOrigin.y - visRowStart;
            // After the swap the previous view is read from frontBuffer while the new one is drawn
            // into backBuffer.
            Image tempBuffer = this.frontBuffer;
            this.frontBuffer = this.backBuffer;
            this.backBuffer = tempBuffer;
            Graphics gg = this.backBuffer.getGraphics();
            gg.drawImage(this.frontBuffer, xDelta * 16, yDelta * 35, Graphics.LEFT | Graphics.TOP);
            int line;
            if (xDelta != 0) {
               line = xDelta > 0 ? visColumnStart : visColumnEnd - 1;

               for(int y = visRowStart; y < visRowEnd; ++y) {
                  this.drawCell(gg, (line - visColumnStart) * 16, (y - visRowStart) * 35, this.tiles[line][y] & 63);
               }
            }

            if (yDelta != 0) {
               line = yDelta > 0 ? visRowStart : visRowEnd - 1;

               for(int x = visColumnStart; x < visColumnEnd; ++x) {
                  this.drawCell(gg, (x - visColumnStart) * 16, (line - visRowStart) * 35, this.tiles[x][line] & 63);
               }
            }

            // An invalid cache is fully repainted, overwriting the shifted copy.
            if (!this.viewValid) {
               for(line = visColumnStart; line < visColumnEnd; ++line) {
                  for(int y = visRowStart; y < visRowEnd; ++y) {
                     this.drawCell(gg, (line - visColumnStart) * 16, (y - visRowStart) * 35, this.tiles[line][y] & 63);
                  }
               }

               this.viewAge = 2;
            }

            this.viewValid = true;
            this.viewOrigin.x = visColumnStart;
            this.viewOrigin.y = visRowStart;
         }

         g.setClip(0, 0, visWidth, visHeight);
         // backBuffer starts at tile visColumnStart, so it is placed at that column's screen
         // position.
         g.drawImage(this.backBuffer, playerBgposx + visColumnStart * 16, playerBgposy + visRowStart * 35, Graphics.LEFT | Graphics.TOP);
         g.setClip(0, 0, visWidth, visHeight);

         // Coins are drawn from the grid each frame instead of being cached, so collectCoin's
         // change shows at once without invalidating the view; the +1 and +7 offsets place the
         // 14x20 sprite inside the cell.
         for(int x = visColumnStart; x < visColumnEnd; ++x) {
            for(int y = visRowStart; y < visRowEnd; ++y) {
               if ((this.tiles[x][y] & 64) != 0) {
                  BitmapKeeper.drawTile(g, BitmapKeeper.getItemsImage(), playerBgposx + x * 16 + 1, playerBgposy + y * 35 + 7, this.coinFrame < 10 ? this.coinFrame / 2 : 8 - this.coinFrame / 2, 0, 14, 20);
               }
            }
         }

         this.coinFrame = (this.coinFrame + 1) % 16;

         // Same position formula as the player, shifted -3 and +3 for the 21x25 sprite; the sprite
         // row is the enemy kind.
         for(int i = 0; i < this.enemyCount; ++i) {
            BitmapKeeper.drawTile(g, BitmapKeeper.getMonsterImage(), playerBgposx + (((this.enemies[i].pos.x << 4) + (this.enemies[i].vel.x << 4) * this.enemies[i].moveProgress() / this.enemies[i].stepX) * 16 >> 4) - 3, playerBgposy + (((this.enemies[i].pos.y << 4) + (this.enemies[i].vel.y << 4) * this.enemies[i].moveProgress() / this.enemies[i].stepY) * 35 >> 4) + 3, this.enemyFrame, this.enemyKinds[i], 21, 25);
         }

         // In play the resting sprite uses row 0, mirrored by playing its frames in reverse unless
         // lastDir is LEFT: (8 - f) % 8 keeps 0 and turns 1 into 7. A moving player uses row 1 for
         // UP and DOWN, 2 for RIGHT and 3 for LEFT.
         if (this.state == 0 || this.state == 6) {
            if (this.atRest) {
               if (this.lastDir == Canvas.LEFT) {
                  BitmapKeeper.drawTile(g, BitmapKeeper.getTutImage(), playerBgposx + playerXOff - 2, playerBgposy + playerYOff, this.animFrame, 0, 20, 32);
               } else {
                  BitmapKeeper.drawTile(g, BitmapKeeper.getTutImage(), playerBgposx + playerXOff - 2, playerBgposy + playerYOff, (8 - this.animFrame) % 8, 0, 20, 32);
               }
            } else {
               switch(this.player.dir) {
                  case Canvas.UP:
                     BitmapKeeper.drawTile(g, BitmapKeeper.getTutImage(), playerBgposx + playerXOff - 2, playerBgposy + playerYOff, this.animFrame, 1, 20, 32);
                     break;
                  case Canvas.LEFT:
                     BitmapKeeper.drawTile(g, BitmapKeeper.getTutImage(), playerBgposx + playerXOff - 2, playerBgposy + playerYOff, this.animFrame, 3, 20, 32);
                     break;
                  default:
                     break;
                  case Canvas.RIGHT:
                     BitmapKeeper.drawTile(g, BitmapKeeper.getTutImage(), playerBgposx + playerXOff - 2, playerBgposy + playerYOff, this.animFrame, 2, 20, 32);
                     break;
                  case Canvas.DOWN:
                     BitmapKeeper.drawTile(g, BitmapKeeper.getTutImage(), playerBgposx + playerXOff - 2, playerBgposy + playerYOff, this.animFrame, 1, 20, 32);
               }
            }
         }

         // Appearing: nothing is drawn on ticks 0 to 2, a portal shows on ticks 3 to 8, the player
         // and a closing portal on ticks 9 to 11, and at tick 12 paint switches to play, or to
         // state 6 if no coins are left.
         if (this.state == 1) {
            if (this.stateTicks >= 12) {
               BitmapKeeper.drawTile(g, BitmapKeeper.getTutImage(), playerBgposx + playerXOff - 2, playerBgposy + playerYOff, 0, 0, 20, 32);
               this.state = 0;
               if (this.coinsLeft <= 0) {
                  this.state = 6;
               }

               this.stateTicks = 0;
               this.atRest = true;
            } else if (this.stateTicks >= 9) {
               BitmapKeeper.drawTile(g, BitmapKeeper.getTutImage(), playerBgposx + playerXOff - 2, playerBgposy + playerYOff, 0, 0, 20, 32);
               BitmapKeeper.drawTile(g, BitmapKeeper.getPortalImage(), playerBgposx + playerXOff, playerBgposy + playerYOff, 2 - this.stateTicks % 3, 1, 16, 35);
            } else if (this.stateTicks >= 6) {
               BitmapKeeper.drawTile(g, BitmapKeeper.getPortalImage(), playerBgposx + playerXOff, playerBgposy + playerYOff, this.stateTicks % 3, 0, 16, 35);
            } else if (this.stateTicks >= 3) {
               BitmapKeeper.drawTile(g, BitmapKeeper.getPortalImage(), playerBgposx + playerXOff, playerBgposy + playerYOff, this.stateTicks % 3, 1, 16, 35);
            }
         }

         // While the player is still falling, the resting frame is drawn and stateTicks is pinned
         // at 4, so the death frames start only on landing. Ticks 4 to 11 show frames 0 to 7 of
         // row 4, frame 7 holds, and at tick 20 the state becomes 3, which isDying reports.
         if (this.state == 2 || this.state == 3) {
            if (this.atRest && this.canDescend(this.player)) {
               if (this.lastDir == Canvas.LEFT) {
                  BitmapKeeper.drawTile(g, BitmapKeeper.getTutImage(), playerBgposx + playerXOff - 2, playerBgposy + playerYOff, this.animFrame, 0, 20, 32);
               } else {
                  BitmapKeeper.drawTile(g, BitmapKeeper.getTutImage(), playerBgposx + playerXOff - 2, playerBgposy + playerYOff, (8 - this.animFrame) % 8, 0, 20, 32);
               }

               this.stateTicks = 4;
            } else if (this.stateTicks >= 20) {
               this.state = 3;
               BitmapKeeper.drawTile(g, BitmapKeeper.getTutImage(), playerBgposx + playerXOff - 2, playerBgposy + playerYOff, 7, 4, 20, 32);
            } else if (this.stateTicks >= 4) {
               BitmapKeeper.drawTile(g, BitmapKeeper.getTutImage(), playerBgposx + playerXOff - 2, playerBgposy + playerYOff, Math.min(this.stateTicks - 4, 7), 4, 20, 32);
            } else {
               BitmapKeeper.drawTile(g, BitmapKeeper.getTutImage(), playerBgposx + playerXOff - 2, playerBgposy + playerYOff, 0, 4, 20, 32);
            }
         }

         // Open exit portal at the exit cell: row 1 on ticks 0 to 2, then row 0 cycling backwards
         // for the rest of the level.
         if (this.state == 6) {
            if (this.stateTicks < 3) {
               BitmapKeeper.drawTile(g, BitmapKeeper.getPortalImage(), playerBgposx + this.exit.x * 16, playerBgposy + this.exit.y * 35, this.stateTicks % 3, 1, 16, 35);
            } else {
               BitmapKeeper.drawTile(g, BitmapKeeper.getPortalImage(), playerBgposx + this.exit.x * 16, playerBgposy + this.exit.y * 35, 2 - this.stateTicks % 3, 0, 16, 35);
            }
         }

         // Exit animation: row 0 on ticks 0 to 2, row 1 on ticks 3 to 5, nothing on tick 6, and
         // from tick 7 state 5, which isWon reports.
         if (this.state == 4) {
            if (this.stateTicks < 3) {
               BitmapKeeper.drawTile(g, BitmapKeeper.getPortalImage(), playerBgposx + playerXOff, playerBgposy + playerYOff, 2 - this.stateTicks % 3, 0, 16, 35);
            } else if (this.stateTicks < 6) {
               BitmapKeeper.drawTile(g, BitmapKeeper.getPortalImage(), playerBgposx + playerXOff, playerBgposy + playerYOff, 2 - this.stateTicks % 3, 1, 16, 35);
            } else if (this.stateTicks > 6) {
               this.state = 5;
               this.stateTicks = 0;
            }
         }

         // Each number is drawn twice, dark one pixel right and down and then yellow on top,
         // giving a shadow; lives show at most 9.
         g.setClip(0, 0, scWidth, scHeight);
         BitmapKeeper.drawStatusBar(g);
         g.setFont(this.font);
         g.setColor(59, 51, 34);
         g.drawString("" + Math.min(GameState.lives, 9), 44, visHeight + 23, Graphics.LEFT | Graphics.BASELINE);
         g.drawString("" + this.coinsLeft, 144, visHeight + 23, Graphics.RIGHT | Graphics.BASELINE);
         g.drawString("" + GameState.score, scWidth / 2 + 1, visHeight + 23, Graphics.HCENTER | Graphics.BASELINE);
         g.setColor(247, 218, 2);
         g.drawString("" + Math.min(GameState.lives, 9), 43, visHeight + 22, Graphics.LEFT | Graphics.BASELINE);
         g.drawString("" + this.coinsLeft, 143, visHeight + 22, Graphics.RIGHT | Graphics.BASELINE);
         g.drawString("" + GameState.score, scWidth / 2, visHeight + 22, Graphics.HCENTER | Graphics.BASELINE);
      } catch (Exception e) {
         Game.logError("CWorld.Draw", e);
      }

   }

   final void drawCell(Graphics g, int x, int y, int tile) {
      BitmapKeeper.drawTile(g, BitmapKeeper.getTilesImage(), x, y, tile, 0, 16, 35);
   }

   /**
    * Clears bit 64 of the cell and reports whether a coin was there. The last coin switches to
    * state 6 without the pickup sound, because the next update() tick sees stateTicks 0 in state 6
    * and plays openSound.
    */
   final boolean collectCoin(int x, int y) {
      if ((this.tiles[x][y] & 64) != 0) {
         this.tiles[x][y] -= 64;
         --this.coinsLeft;
         GameState.score += 10;
         if (this.coinsLeft <= 0) {
            this.state = 6;
            this.stateTicks = 0;
         }

         if (Game.soundFxOn && this.coinsLeft > 0) {
            pickupSound.play(1);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Compares positions in 1/16 tile units, including the move fraction, and reports contact when
    * both axis gaps are at most 8, half a cell. A player at x 3 moving right with progress 2 of 4
    * is at 56, and an enemy resting at x 4 is at 64, so the gap is 8 and the x axis overlaps.
    */
   final boolean overlaps(Mover a, Mover b) {
      if (Math.abs((a.pos.x << 4) + (a.vel.x << 4) * a.moveProgress() / a.stepX - ((b.pos.x << 4) + (b.vel.x << 4) * b.moveProgress() / b.stepX)) > 8) {
         return false;
      } else {
         return Math.abs((a.pos.y << 4) + (a.vel.y << 4) * a.moveProgress() / a.stepY - ((b.pos.y << 4) + (b.vel.y << 4) * b.moveProgress() / b.stepY)) <= 8;
      }
   }

   /**
    * Called when the enemy is at rest. It lists option codes 0 to 3, where a code listed twice is
    * twice as likely, and sets codeDir bits for open ways. It then drops the reverse of the
    * current dir unless that leaves nothing, may step toward the player, and otherwise picks
    * evenly from the list.
    */
   final void moveEnemy(int enemy, int type, int chaseProb) {
      int[] options = new int[16];// 可以走的四个方向
      int count = 0;
      int codeDir = 0;// 可走方向的位标记：1左 2右 4上 8下
      int index;
      int sameIndex;
      switch(type) {
         case 0:
            if (this.tileAt(this.enemies[enemy].pos) == 0) {
               this.enemies[enemy].startMove(Canvas.DOWN);
               return;
            } else {
               // Kind 0 falls from tile 0 and walks sideways from any own tile but 5. A neighbour
               // with a nonzero tile gets two entries; a tile 0 neighbour keeps its single entry
               // only when the coin flip misses, since the decrement lets the next option
               // overwrite it, while its codeDir bit stays set.
               if (this.enemies[enemy].pos.x > 0 && this.tileAt(this.enemies[enemy].pos.x - 1, this.enemies[enemy].pos.y) <= 5 && this.tileAt(this.enemies[enemy].pos) != 5) {
                  options[0] = 0;
                  ++count;
                  ++codeDir;
                  if (this.tileAt(this.enemies[enemy].pos.x - 1, this.enemies[enemy].pos.y) > 0) {
                     options[1] = 0;
                     ++count;
                  } else if (this.random.nextInt() % 2 == 0) {
                     --count;
                  }
               }

               if (this.enemies[enemy].pos.x < this.columns - 1 && this.tileAt(this.enemies[enemy].pos.x + 1, this.enemies[enemy].pos.y) <= 5 && this.tileAt(this.enemies[enemy].pos) != 5) {
                  options[count] = 1;
                  ++count;
                  codeDir += 2;
                  if (this.tileAt(this.enemies[enemy].pos.x + 1, this.enemies[enemy].pos.y) > 0) {
                     options[count] = 1;
                     ++count;
                  } else if (this.random.nextInt() % 2 == 0) {
                     --count;
                  }
               }

               // Up from own tile 2, 4 or 5 gets two entries, down from 3, 4 or 5 one, so kind 0
               // prefers climbing.
               if (this.enemies[enemy].pos.y > 0 && (this.tileAt(this.enemies[enemy].pos) == 2 || this.tileAt(this.enemies[enemy].pos) == 4 || this.tileAt(this.enemies[enemy].pos) == 5)) {
                  options[count] = 2;
                  ++count;
                  options[count] = 2;
                  ++count;
                  codeDir += 4;
               }

               if (this.enemies[enemy].pos.y < this.rows - 1 && (this.tileAt(this.enemies[enemy].pos) == 3 || this.tileAt(this.enemies[enemy].pos) == 4 || this.tileAt(this.enemies[enemy].pos) == 5)) {
                  options[count] = 3;
                  ++count;
                  codeDir += 8;
               }
               // 目前成功判断出所有能行走的路径
               break;
            }
         case 1:
            if (this.tileAt(this.enemies[enemy].pos) == 0) {
               this.enemies[enemy].startMove(Canvas.DOWN);
               return;
            } else {
               // Kind 1 never steps sideways onto tile 0, and it later also drops its current
               // direction, so it turns at every junction that offers another way.
               if (this.enemies[enemy].pos.x > 0 && this.tileAt(this.enemies[enemy].pos.x - 1, this.enemies[enemy].pos.y) <= 5 && this.tileAt(this.enemies[enemy].pos.x - 1, this.enemies[enemy].pos.y) != 0 && this.tileAt(this.enemies[enemy].pos) != 5) {
                  options[0] = 0;
                  ++count;
                  ++codeDir;
               }

               if (this.enemies[enemy].pos.x < this.columns - 1 && this.tileAt(this.enemies[enemy].pos.x + 1, this.enemies[enemy].pos.y) <= 5 && this.tileAt(this.enemies[enemy].pos.x + 1, this.enemies[enemy].pos.y) != 0 && this.tileAt(this.enemies[enemy].pos) != 5) {
                  options[count] = 1;
                  ++count;
                  codeDir += 2;
               }

               if (this.enemies[enemy].pos.y > 0 && (this.tileAt(this.enemies[enemy].pos) == 2 || this.tileAt(this.enemies[enemy].pos) == 4 || this.tileAt(this.enemies[enemy].pos) == 5)) {
                  options[count] = 2;
                  ++count;
                  codeDir += 4;
               }

               if (this.enemies[enemy].pos.y < this.rows - 1 && (this.tileAt(this.enemies[enemy].pos) == 3 || this.tileAt(this.enemies[enemy].pos) == 4 || this.tileAt(this.enemies[enemy].pos) == 5)) {
                  options[count] = 3;
                  ++count;
                  codeDir += 8;
               }

               index = 0;

               // Removal copies the last entry into the hole and checks the same index again;
               // count > 1 always keeps one option, so at a dead end the enemy can still turn
               // back.
               while(count > 1 && index < count) {
                  if (directions[options[index]] == this.opposite(this.enemies[enemy].dir)) {// 排除相反方向的
                     --count;
                     options[index] = options[count];
                  } else {
                     ++index;
                  }
               }

               sameIndex = 0;

               while(count > 1 && sameIndex < count) {
                  if (directions[options[sameIndex]] == this.enemies[enemy].dir) {// 排除原本方向的
                     --count;
                     options[sameIndex] = options[count];
                  } else {
                     ++sameIndex;
                  }
               }
               break;
            }
         // Kind 2 ignores falling: it steps sideways onto any neighbour tile up to 5, up when the
         // tile above is 0 or 5, and down when its own tile is 0 or 5.
         case 2:
            if (this.enemies[enemy].pos.x > 0 && this.tileAt(this.enemies[enemy].pos.x - 1, this.enemies[enemy].pos.y) <= 5) {
               options[0] = 0;
               ++count;
               ++codeDir;
            }

            if (this.enemies[enemy].pos.x < this.columns - 1 && this.tileAt(this.enemies[enemy].pos.x + 1, this.enemies[enemy].pos.y) <= 5) {
               options[count] = 1;
               ++count;
               codeDir += 2;
            }

            if (this.enemies[enemy].pos.y > 0 && (this.tileAt(this.enemies[enemy].pos.x, this.enemies[enemy].pos.y - 1) == 5 || this.tileAt(this.enemies[enemy].pos.x, this.enemies[enemy].pos.y - 1) == 0)) {
               options[count] = 2;
               ++count;
               codeDir += 4;
            }

            if (this.enemies[enemy].pos.y < this.rows - 1 && (this.tileAt(this.enemies[enemy].pos) == 5 || this.tileAt(this.enemies[enemy].pos) == 0)) {
               options[count] = 3;
               ++count;
               codeDir += 8;
            }
      }

      index = 0;

      while(count > 1 && index < count) {
         if (directions[options[index]] == this.opposite(this.enemies[enemy].dir)) {
            --count;
            options[index] = options[count];
         } else {
            ++index;
         }
      }
      // 所有都排除相反方向的了
      if (chaseProb > 0) {
         if (this.enemies[enemy].pos.x != this.player.pos.x && this.enemies[enemy].pos.x != this.player.nextCell().x) {
            if ((this.enemies[enemy].pos.y == this.player.pos.y || this.enemies[enemy].pos.y == this.player.nextCell().y) && Math.abs(this.enemies[enemy].pos.x - this.player.pos.x) <= chaseProb * 3) {// 和player同行
               if (this.enemies[enemy].pos.x < this.player.pos.x && (codeDir & 2) != 0 && Math.abs(this.random.nextInt()) % 3 < chaseProb) {// 离得近时按概率走向player那边
                  this.enemies[enemy].startMove(Canvas.RIGHT);// 走向player 是 5 正东
                  return;                                 // 2 正西
               }

               if (this.enemies[enemy].pos.x > this.player.pos.x && (codeDir & 1) != 0 && Math.abs(this.random.nextInt()) % 3 < chaseProb) {
                  this.enemies[enemy].startMove(Canvas.LEFT);
                  return;
               }
            }
         } else if (Math.abs(this.enemies[enemy].pos.y - this.player.pos.y) <= chaseProb * 2) {
            if (this.enemies[enemy].pos.y < this.player.pos.y && (codeDir & 8) != 0 && Math.abs(this.random.nextInt()) % 3 < chaseProb) {
               this.enemies[enemy].startMove(Canvas.DOWN);// 向南
               return;
            }

            if (this.enemies[enemy].pos.y > this.player.pos.y && (codeDir & 4) != 0 && Math.abs(this.random.nextInt()) % 3 < chaseProb) {
               this.enemies[enemy].startMove(Canvas.UP);// 向北
               return;
            }
         }
      }

      // count can be 0, e.g. kind 0 whose only option lost its coin flip; the enemy then stays put
      // and is asked again next tick.
      if (count > 0) {
         this.enemies[enemy].startMove(directions[options[Math.abs(this.random.nextInt()) % count]]);
      }

   }

   /**
    * Whether the player may leave pos toward dir. Up needs own tile 2, 4 or 5. Down needs own tile
    * 0, 3, 4 or 5. Left or right needs own tile 1 to 4 and a neighbour other than 6. Grid edges
    * block their direction, and any other dir gives false.
    */
   final boolean canMove(Cell pos, int dir) {
      switch(dir) {
         case Canvas.UP:
            if (pos.y <= 0) {
               return false;
            }

            if (this.tileAt(pos) == 2) {
               return true;
            }

            if (this.tileAt(pos) == 4) {
               return true;
            }

            if (this.tileAt(pos) == 5) {
               return true;
            }
            break;
         case Canvas.LEFT:
            if (pos.x <= 0) {
               return false;
            }

            if (this.tileAt(pos) == 0) {
               return false;
            }

            if (this.tileAt(pos) >= 5) {
               return false;
            }

            if (this.tileAt(pos.x - 1, pos.y) == 6) {
               return false;
            }
            return true;
         default:
            break;
         case Canvas.RIGHT:
            if (pos.x >= this.columns - 1) {
               return false;
            }

            if (this.tileAt(pos) == 0) {
               return false;
            }

            if (this.tileAt(pos) >= 5) {
               return false;
            }

            if (this.tileAt(pos.x + 1, pos.y) == 6) {
               return false;
            }
            return true;
         case Canvas.DOWN:
            if (pos.y >= this.rows - 1) {
               return false;
            }

            if (this.tileAt(pos) == 0) {
               return true;
            }

            if (this.tileAt(pos) == 3) {
               return true;
            }

            if (this.tileAt(pos) == 4) {
               return true;
            }

            if (this.tileAt(pos) == 5) {
               return true;
            }
      }

      return false;
   }

   /**
    * True when the player should fall: it stands on tile 0, or it is walking sideways toward a
    * tile 0 cell with at most two ticks left (progress at least stepX - 2), so the fall starts as
    * the player arrives. False on the bottom row.
    */
   final boolean canDescend(Mover m) {
      if (m.pos.y >= this.rows - 1) {
         return false;
      } else {
         if (m.vel.x != 0 && m.moveProgress() >= m.stepX - 2 && this.tileAt(m.nextCell()) == 0) {
            return true;
         }
         return this.tileAt(m.pos) == 0;
      }
   }

   /**
    * One game tick; returns 0 on every path. Order matters: sounds for a newly entered state, then
    * the player, then each enemy moves and is tested for contact, so contact uses positions after
    * both have moved.
    */
   public final int update() {
      try {
         if (this.paused) {
            return 0;
         }

         if (this.stateTicks == 0 && Game.soundFxOn) {
            switch(this.state) {
               case 1:
                  openSound.play(1);
                  break;
               case 2:
               case 4:
               case 5:
               default:
                  break;
               case 3:
                  break;
               case 6:
                  openSound.play(1);
            }
         }

         ++this.stateTicks;
         // With no key held and not falling, the walk animation goes back to frame 0.
         if (this.queuedDir == 0 && !this.atRest) {
            this.animFrame = 0;
         }

         if (this.state == 0 || this.state == 2 || this.state == 3 || this.state == 4 || this.state == 5 || this.state == 6) {
            // Outside play (states 2 to 5) input is ignored and the player only continues a fall.
            if (this.state != 0 && this.state != 6) {
               if (this.atRest && this.canDescend(this.player)) {
                  if (this.player.moveProgress() == 0) {
                     this.player.startMove(Canvas.DOWN);
                     this.animFrame = 1;
                  } else {
                     this.player.advance();
                     this.animFrame = (this.animFrame + 1) % 8;
                  }
               }
            } else {
               // When a different key is held and the player isn't falling, the opposite key turns
               // back at once. In mode 0 another key can also cancel a move: early in a forward
               // move (progress 1 with stepX 4) the move is undone back to pos if the key's way is
               // open from pos. Late in a reversed move (progress -3) it is reversed again to
               // finish at the original target if the key's way is open from there. The turn
               // itself starts once the player is at rest.
               if (this.player.currentDir() != this.queuedDir && !this.canDescend(this.player) && this.queuedDir != 0) {
                  if (this.player.currentDir() == this.opposite(this.queuedDir)) {
                     this.player.reverse();
                     this.lastDir = this.queuedDir;
                  } else if (this.mode == 0) {
                     if (this.player.vel.x != 0 && (this.player.progress < this.player.stepX / 2 && this.player.progress > 0 || this.player.progress < -this.player.stepX / 2)) {
                        if (this.player.moveProgress() < this.player.stepX / 2 && this.canMove(this.player.pos, this.queuedDir)) {
                           this.player.reverse();
                        }

                        if (this.player.moveProgress() > this.player.stepX / 2 && this.canMove(this.player.nextCell(), this.queuedDir)) {
                           this.player.reverse();
                        }
                     }

                     if (this.player.vel.y != 0 && (this.player.progress < this.player.stepY / 2 && this.player.progress > 0 || this.player.progress < -this.player.stepY / 2)) {
                        if (this.player.moveProgress() < this.player.stepY / 2 && this.canMove(this.player.pos, this.queuedDir)) {
                           this.player.reverse();
                        }

                        if (this.player.moveProgress() > this.player.stepY / 2 && this.canMove(this.player.nextCell(), this.queuedDir)) {
                           this.player.reverse();
                        }
                     }
                  }
               }

               // At rest, falling comes first, then the queued direction, then lastDir, which
               // keeps the player walking when the pressed way is blocked, e.g. pressing UP in a
               // row without tiles 2, 4 or 5.
               if (this.player.moveProgress() == 0) {
                  if (this.canDescend(this.player)) {
                     this.player.startMove(Canvas.DOWN);
                     this.atRest = true;
                     this.animFrame = 1;
                  } else if (this.player.moveProgress() == 0 && this.queuedDir != 0) {
                     if (this.canMove(this.player.pos, this.queuedDir)) {
                        this.atRest = false;
                        this.player.startMove(this.queuedDir);
                        this.animFrame = (this.animFrame + 1) % 8;
                        this.lastDir = this.queuedDir;
                     } else if ((this.mode == 1 || this.queuedDir != 0) && this.canMove(this.player.pos, this.lastDir)) {
                        this.atRest = false;
                        this.player.startMove(this.lastDir);
                        this.animFrame = (this.animFrame + 1) % 8;
                     }

                     this.player.moveProgress();
                  }

                  // Only at rest on the exit cell with the exit open: it adds 100 points and one
                  // life (up to 9) and starts the exit animation.
                  if (this.state == 6 && this.player.pos.x == this.exit.x && this.player.pos.y == this.exit.y) {
                     if (Game.soundFxOn) {
                        closeSound.play(1);
                     }

                     this.player.progress = 0;
                     this.state = 4;
                     this.stateTicks = 0;
                     GameState.score += 100;
                     if (GameState.lives < 9) {
                        ++GameState.lives;
                     }
                  }
               } else if (this.queuedDir != 0 || this.canDescend(this.player)) {
                  this.player.advance();
                  this.animFrame = (this.animFrame + 1) % 8;
               }

               // Coins are taken from the current cell and, more than 2 ticks into a horizontal
               // move or more than 5 into a vertical one, from the cell being entered.
               this.collectCoin(this.player.pos.x, this.player.pos.y);
               if (this.player.vel.x != 0 && this.player.moveProgress() > 2 || this.player.vel.y != 0 && this.player.moveProgress() > 5) {
                  this.collectCoin(this.player.nextCell().x, this.player.nextCell().y);
               }
            }

            this.enemyFrame = (this.enemyFrame + 1) % 6;

            // Each enemy picks a new move only when at rest; otherwise it continues the current
            // one.
            for(int i = 0; i < this.enemyCount; ++i) {
               if (this.enemies[i].moveProgress() == 0) {
                  this.moveEnemy(i, this.enemyKinds[i], this.chaseRange);
               } else {
                  this.enemies[i].advance();
               }

               // Contact kills only in states 0 and 6, so enemies pass through the player during
               // animations; death also clears both directions.
               if (this.overlaps(this.player, this.enemies[i]) && (this.state == 0 || this.state == 6)) {
                  if (Game.soundFxOn) {
                     deathSound.play(1);
                  }

                  this.state = 2;
                  this.stateTicks = 0;
                  this.lastDir = 0;
                  this.queuedDir = 0;// 都重置了
               }
            }
         }
      } catch (Exception e) {
         Game.logError("CWorld.Process", e);
      }

      return 0;
   }

   /**
    * In mode 1 releases are ignored, so the last pressed direction stays queued. In mode 0 a
    * release clears only the direction still queued, so letting go of an earlier key keeps a newer
    * one. Other key codes are ignored.
    */
   public final void queueDirection(int dir, boolean pressed) {// 按下为true，松开为false
      if (this.mode == 1) {
         if (!pressed) {
            return;
         }
      }

      if (dir == Canvas.LEFT || dir == Canvas.RIGHT || dir == Canvas.UP || dir == Canvas.DOWN) {
         if (!pressed) {
            if (dir == this.queuedDir) {
               this.queuedDir = 0;
            }
         }
         if (pressed) {
            this.queuedDir = dir;
         }
      }

   }

   /**
    * Layout: [0] holds the length 312, then stateTicks, coinsLeft, atRest + state * 256, the
    * player's pos, vel and progress, lastDir, and mode * 256 + chaseRange, then 5 ints per enemy
    * for all nine, then 256 ints of packed tiles: 11 + 45 + 256 = 312. Level size, exit, enemy
    * kinds and start cells are not stored, so loadState needs a World built for the same level.
    */
   public final int[] saveState() {
      int index = 0;
      int length = 312;
      int[] saved = new int[length];
      saved[index++] = length;
      saved[index++] = this.stateTicks;
      saved[index++] = this.coinsLeft;
      saved[index++] = (this.atRest ? 1 : 0) + this.state * 256;// 最低位表示atRest，乘256表示state
      saved[index++] = this.player.pos.x;
      saved[index++] = this.player.pos.y;
      saved[index++] = this.player.vel.x;
      saved[index++] = this.player.vel.y;
      saved[index++] = this.player.progress;
      saved[index++] = this.lastDir;
      saved[index++] = this.mode * 256 + this.chaseRange;

      for(int i = 0; i < 9; ++i) {
         saved[index++] = this.enemies[i].pos.x;
         saved[index++] = this.enemies[i].pos.y;
         saved[index++] = this.enemies[i].vel.x;
         saved[index++] = this.enemies[i].vel.y;
         saved[index++] = this.enemies[i].progress;
      }

      // These loops cover the whole 32x16 array, whatever the level size.
      for(int y = 0; y < 16; ++y) {
         for(int x = 0; x < 16; ++x) {
            // Each int holds tile 2x in its low byte and tile 2x+1 in the next byte, so the 16
            // ints of a row keep all 32 columns.
            saved[index++] = this.tiles[x * 2][y] + (this.tiles[x * 2 + 1][y] << 8);
         }
      }

      return saved;
   }

   /**
    * Reads saveState's layout starting after the length at [0]. atRest is bit 0 and state is the
    * value / 256, so 6 * 256 + 1 = 1537 gives state 6 and atRest true; mode and chaseRange are
    * split the same way.
    */
   public final void loadState(int[] saved) {
      int index = 1;
      this.stateTicks = saved[index++];
      this.coinsLeft = saved[index++];
      this.atRest = (saved[index] & 1) != 0;
      this.state = saved[index++] / 256;
      this.player.pos.x = saved[index++];
      this.player.pos.y = saved[index++];
      this.player.vel.x = saved[index++];
      this.player.vel.y = saved[index++];
      this.player.progress = saved[index++];
      this.lastDir = saved[index++];
      this.mode = saved[index] / 256;
      this.chaseRange = saved[index++] % 256;

      for(int i = 0; i < 9; ++i) {
         this.enemies[i].pos.x = saved[index++];
         this.enemies[i].pos.y = saved[index++];
         this.enemies[i].vel.x = saved[index++];
         this.enemies[i].vel.y = saved[index++];
         this.enemies[i].progress = saved[index++];
      }

      for(int y = 0; y < 16; ++y) {
         for(int x = 0; x < 16; ++x) {
            this.tiles[x * 2][y] = saved[index] & 255;
            // Tile 2x+1 comes from the next byte, matching the packing in saveState.
            this.tiles[x * 2 + 1][y] = saved[index++] >> 8;
         }
      }

      this.viewValid = false;// 有修改整个地图
   }

   public final boolean isWon() {
      return this.state == 5;
   }

   public final boolean isDying() {
      return this.state == 3;
   }

   /**
    * Puts the player and enemies back on their start cells and replays the appearing animation.
    * Tiles are left as they are, so collected coins stay gone.
    */
   public final void reset() {
      this.player.placeAt(this.start.x, this.start.y);

      for(int i = 0; i < this.enemyCount; ++i) {
         this.enemies[i].placeAt(this.enemyStarts[i].x, this.enemyStarts[i].y);
      }

      this.viewValid = false;
      this.state = 1;
      this.stateTicks = 0;
   }

   /**
    * State 7 matches none of update()'s moving states or paint()'s player drawing, so movers
    * freeze and only enemies, coins and the status bar are drawn.
    */
   public final void setGameOver() {
      this.state = 7;
   }
}
