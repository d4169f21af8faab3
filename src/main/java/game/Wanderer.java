package game;

import java.util.Vector;

import lhq.j2me.game.GameState;
import lhq.j2me.game.Sprite;

public final class Wanderer {
   public static Vector registry = new Vector();
   private static int idleAnim;
   private static int walkAnim;
   private static boolean initialized = true;
   public Sprite sprite;
   private int frameCounter = 0;
   private int moveSpeed;
   private int pauseTicks;

   public Wanderer(Sprite sprite) {
      this.sprite = sprite;
      if (this.sprite.frames != null) {
         // frames whose fifth value is 0 all get the same fixed box
         for(int i = 0; i < this.sprite.frames.length; ++i) {
            if (this.sprite.frames[i] != null) {
               for(int j = 0; j < this.sprite.frames[i].length; ++j) {
                  if (this.sprite.frames[i][j][4] == 0) {
                     this.sprite.frames[i][j][0] = -13;
                     this.sprite.frames[i][j][1] = -6;
                     this.sprite.frames[i][j][2] = 26;
                     this.sprite.frames[i][j][3] = 8;
                     this.sprite.boxes[i][j][0] = -13;
                     this.sprite.boxes[i][j][1] = -6;
                     this.sprite.boxes[i][j][2] = 26;
                     this.sprite.boxes[i][j][3] = 8;
                  }
               }
            }
         }
      }

      if (initialized) {
         initialized = false;
         idleAnim = this.sprite.getAnimIndex("dj");
         walkAnim = this.sprite.getAnimIndex("zl");
      }

      this.sprite.setAnim(idleAnim, 0);
   }

   public final void update(Hero player) {
      int animId = this.sprite.getAnimId();
      int moveX = 0;
      int moveY = 0;
      if (this.sprite.posX > 1155) {
         GameScreen.map.getSprites().removeElement(this.sprite);
         registry.removeElement(this);
         GameScreen.updateTaskProgress(this.sprite, 0);
      } else if (Sprite.abs(player.sprite.posX - this.sprite.posX) < 70) {
         AlertScreen.getInstance().show(GameState.current, "啊~~~被发现了吗?");
         GameScreen.hero.health = 0;
         GameScreen.hero.playIdle();
      } else {
         if (Sprite.abs(player.sprite.posX - this.sprite.posX) > 150) {
            AlertScreen.getInstance().show(GameState.current, "啊~~~跟丢了吗?");
            GameScreen.hero.health = 0;
            GameScreen.hero.playIdle();
            return;
         }

         if (animId == walkAnim || animId == idleAnim) {
            ++this.frameCounter;
            if (this.frameCounter > 10) {
               this.frameCounter = this.pauseTicks = this.moveSpeed = 0;
               this.sprite.setAnim(walkAnim, 0);
               int roll = Sprite.randomInt(0, 100);
               if (roll <= 15) {
                  this.moveSpeed = 0;
                  this.sprite.setAnim(idleAnim, 0);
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

         int[] velocity = this.sprite.getVelocity();
         int dx = moveX + velocity[0];
         int dy = moveY + velocity[1];
         this.sprite.posX += dx;
         if (dx != 0) {
            int collision = GameScreen.map.checkCollision(this.sprite, 0, (Sprite)null);
            if (collision == 0 || GameScreen.hitsBlocker(this.sprite) || this.sprite.posX < 30 || this.sprite.posX > GameScreen.map.getWidth() - 30) {
               this.sprite.posX -= dx;
            }
         }

         this.sprite.posY += dy;
         if (dy != 0) {
            int collision = GameScreen.map.checkCollision(this.sprite, 0, (Sprite)null);
            if (collision == 0 || GameScreen.hitsBlocker(this.sprite) || this.sprite.posY < 0 || this.sprite.posY > GameScreen.map.getHeight()) {
               this.sprite.posY -= dy;
            }
         }
      }

   }
}
