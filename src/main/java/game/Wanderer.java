/*
 * Moves a figure the hero must follow at a set distance. Each tick, update first removes the
 * figure and reports task progress once it passes x 1155. Otherwise it fails the hero with an
 * alert if the horizontal gap is under 70 px or over 150 px, and if not, moves the figure on a
 * random walk that favours the right. Action ids come from the first instance's sprite and are
 * shared. Movement uses the same per-axis collision rules as CombatUnit.
 */
package game;

import java.util.Vector;

import lhq.j2me.game.GameState;
import lhq.j2me.game.Sprite;

public final class Wanderer {
   /**
    * Live wanderers. An instance leaves this vector when it passes the right-hand limit.
    */
   public static Vector registry = new Vector();
   private static int idleAnim;
   private static int walkAnim;
   /**
    * The first instance resolves the idle and walk ids from its sprite, and later ones reuse them.
    */
   private static boolean initialized = true;
   public Sprite sprite;
   private int frameCounter = 0;
   /**
    * Horizontal step per tick, -4, 0 or 4, re-chosen every 11th tick.
    */
   private int moveSpeed;
   private int pauseTicks;

   public Wanderer(Sprite sprite) {
      this.sprite = sprite;
      if (this.sprite.boxes != null) {
         // frames whose fifth value is 0 all get the same fixed box
         for(int i = 0; i < this.sprite.boxes.length; ++i) {
            if (this.sprite.boxes[i] != null) {
               for(int j = 0; j < this.sprite.boxes[i].length; ++j) {
                  if (this.sprite.boxes[i][j][4] == 0) {
                     this.sprite.boxes[i][j][0] = -13;
                     this.sprite.boxes[i][j][1] = -6;
                     this.sprite.boxes[i][j][2] = 26;
                     this.sprite.boxes[i][j][3] = 8;
                     this.sprite.baseBoxes[i][j][0] = -13;
                     this.sprite.baseBoxes[i][j][1] = -6;
                     this.sprite.baseBoxes[i][j][2] = 26;
                     this.sprite.baseBoxes[i][j][3] = 8;
                  }
               }
            }
         }
      }

      if (initialized) {
         initialized = false;
         idleAnim = this.sprite.findAction("dj");
         walkAnim = this.sprite.findAction("zl");
      }

      this.sprite.setAction(idleAnim, 0);
   }

   public final void update(Hero player) {
      int animId = this.sprite.getAction();
      int moveX = 0;
      int moveY = 0;
      // The limit is checked first, so once the figure is past it the distance checks no longer
      // apply.
      if (this.sprite.x > 1155) {
         GameScreen.map.getSprites().removeElement(this.sprite);
         registry.removeElement(this);
         GameScreen.updateTaskProgress(this.sprite, 0);
      } else if (Sprite.abs(player.sprite.x - this.sprite.x) < 70) {
         AlertScreen.getInstance().show(GameState.currentState, "啊~~~被发现了吗?");
         GameScreen.hero.health = 0;
         GameScreen.hero.playIdle();
      } else {
         // A gap over 150 px fails in the same way, and the return skips movement for this tick.
         if (Sprite.abs(player.sprite.x - this.sprite.x) > 150) {
            AlertScreen.getInstance().show(GameState.currentState, "啊~~~跟丢了吗?");
            GameScreen.hero.health = 0;
            GameScreen.hero.playIdle();
            return;
         }

         if (animId == walkAnim || animId == idleAnim) {
            ++this.frameCounter;
            // Every 11th walk/idle tick picks a new move. A roll up to 15 stands idle unflipped,
            // 16 to 30 walks left, and above 30 walks right, which is the widest range.
            if (this.frameCounter > 10) {
               this.frameCounter = this.pauseTicks = this.moveSpeed = 0;
               this.sprite.setAction(walkAnim, 0);
               int roll = Sprite.random(0, 100);
               if (roll <= 15) {
                  this.moveSpeed = 0;
                  this.sprite.setAction(idleAnim, 0);
                  this.sprite.flipped = false;
               } else if (roll <= 30) {
                  this.moveSpeed = -4;
                  this.sprite.flipped = false;
               } else if (roll <= 100) {
                  this.moveSpeed = 4;
                  this.sprite.flipped = true;
               }
            }

            moveX = this.moveSpeed;
         }

         // Only the frame offset moves the figure vertically, since moveY stays 0. Each axis is
         // tried and undone separately on collision, within 30 px of the map's side edges, or
         // outside 0 to the map height.
         int[] velocity = this.sprite.getFrameOffset();
         int dx = moveX + velocity[0];
         int dy = moveY + velocity[1];
         this.sprite.x += dx;
         if (dx != 0) {
            int collision = GameScreen.map.checkCollision(this.sprite, 0, (Sprite)null);
            if (collision == 0 || GameScreen.hitsBlocker(this.sprite) || this.sprite.x < 30 || this.sprite.x > GameScreen.map.getWidth() - 30) {
               this.sprite.x -= dx;
            }
         }

         this.sprite.y += dy;
         if (dy != 0) {
            int collision = GameScreen.map.checkCollision(this.sprite, 0, (Sprite)null);
            if (collision == 0 || GameScreen.hitsBlocker(this.sprite) || this.sprite.y < 0 || this.sprite.y > GameScreen.map.getHeight()) {
               this.sprite.y -= dy;
            }
         }
      }

   }
}
