/*
 * Runs one enemy per instance as a state machine keyed on its sprite's current action. Idle and
 * walk choose movement, the charge action fires a projectile sprite, and the hit action leads to
 * stun and then removal. Each tick, update(player) tests the hero's attack boxes to apply damage
 * to `health`, moves the projectile, then moves the unit on each axis separately with map
 * collision. Live units sit in the static `units` vector, and the action ids are static and shared
 * by every instance.
 */
package game;

import java.util.Vector;

import lhq.j2me.game.GameState;
import lhq.j2me.game.Sprite;

public final class CombatUnit {
   /**
    * Every live unit. update takes the unit out of it, and its sprites off the map, after the
    * removal action finishes.
    */
   public static Vector units = new Vector();
   private static int idleAnim;
   private static int walkAnim;
   private static int chargeAnim;
   private static int hitAnim;
   private static int stunAnim;
   private static int removeAnim;
   /**
    * Starts true so the first constructed unit resolves the six action ids from its own sprite.
    * Later units reuse those ids without a lookup, so they rely on their sprites sharing that
    * numbering.
    */
   private static boolean initialized = true;
   public Sprite sprite;
   public Sprite avatar;
   /**
    * Projectile sprite while one is in flight, null otherwise. The aligned branch only starts a
    * new charge while this is null.
    */
   private Sprite bullet;
   public int level;
   public int attack;
   public int defense;
   /**
    * Recomputed each tick the unit is neither hit nor stunned. It decides which side the
    * projectile spawns on.
    */
   private boolean facingLeft = false;
   /**
    * Counts unaligned walk/idle ticks. Movement is re-chosen each time the count passes 10, so
    * about every 11th tick.
    */
   private int stateTicks = 0;
   /**
    * Current step of 4, -4 or 0 on each axis. It is kept between decisions and added to the
    * position on every walk or idle tick.
    */
   private int moveX;
   private int moveY;
   public String name;
   public HealthBar health;
   /**
    * Filled by Sprite.collides with the overlap rectangle. The code reads [0] and [1] as the
    * origin and [2] and [3] as the size, and uses its centre as the impact point.
    */
   private int[] hitBox = new int[4];

   /**
    * Rewrites the box data in place. baseBoxes must match the shape of boxes, since both are
    * indexed with the same i and j.
    */
   public CombatUnit(Sprite sprite) {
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
         chargeAnim = this.sprite.findAction("gj");
         hitAnim = this.sprite.findAction("bj");
         idleAnim = this.sprite.findAction("dj");
         walkAnim = this.sprite.findAction("zl");
         stunAnim = this.sprite.findAction("sw");
         removeAnim = this.sprite.findAction("xs");
      }

      // Every unit starts idle, which sends its first update into the walk/idle branch.
      this.sprite.setAction(idleAnim, 0);
      this.avatar = Sprite.load("touxiang.an");
      this.avatar.setAction("tou3", 0);
   }

   /**
    * Called once per tick with the hero. The removal and stun actions only wait for their
    * animation to end. Every other action runs hit detection, AI, projectile and movement in that
    * order, and animId keeps the action from the start of the tick unless a hit replaces it.
    */
   public final void update(Hero player) {
      int animId = this.sprite.getAction();
      int stepX = 0;
      int stepY = 0;
      // Once the removal animation ends, the unit takes its projectile and body off the map and
      // out of `units`, then reports the kill for drops and task progress.
      if (animId == removeAnim) {
         if (this.sprite.isActionDone()) {
            GameScreen.map.getSprites().removeElement(this.bullet);
            GameScreen.map.getSprites().removeElement(this.sprite);
            units.removeElement(this);
            GameScreen.spawnDrop(this.name, this.sprite);
            GameScreen.updateTaskProgress(this.sprite, this.level);
         }
      } else if (animId == stunAnim) {
         if (this.sprite.isActionDone()) {
            // A finished stun always chains into the removal action.
            this.sprite.setAction(removeAnim, 3);
         }
      } else {
         // Hero contact and hits only count when the two sprites are within 20 px of each other
         // vertically.
         if (Sprite.abs(player.sprite.y - this.sprite.y) < 20) {
            // Contact between the hero's box type 6 and this unit's box type 2 only shakes the
            // screen and deals no damage.
            if (Sprite.collides(player.sprite, 6, this.sprite, 2, null)) {
               GameScreen.shakeTimer = 8;
            }

            boolean hit = false;
            // Hero attacks land only while invulnerable is 0 or 3. A hit sets it to 3, which still
            // passes this test, so a hit here does not stop units updated later from taking the
            // same attack.
            if (GameScreen.hero.invulnerable == 0 || GameScreen.hero.invulnerable == 3) {
               if (Sprite.collides(player.sprite, 1, this.sprite, 2, this.hitBox)) {
                  this.sprite.setAction(hitAnim, 3);
                  hit = true;
                  // Skill actions add screen shake and knock the unit 10 px away from the hero. A
                  // unit at exactly the hero's x is not pushed.
                  if (player.sprite.getAction() == Hero.skillAnim1 || player.sprite.getAction() == Hero.skillAnim2 || player.sprite.getAction() == Hero.skillAnim3) {
                     GameScreen.shakeTimer = 8;
                     if (this.sprite.x > player.sprite.x) {
                        this.sprite.x += 10;
                     } else if (this.sprite.x < player.sprite.x) {
                        this.sprite.x -= 10;
                     }
                  }

                  // Only ordinary attacks refund 5 mana; skill hits refund none.
                  if (player.sprite.getAction() != Hero.skillAnim1 && player.sprite.getAction() != Hero.skillAnim2 && player.sprite.getAction() != Hero.skillAnim3) {
                     GameScreen.hero.restoreMana(5);
                  }
               } else if (GameScreen.modalPanel != null && Sprite.collides(GameScreen.modalPanel.sprite, 1, this.sprite, 2, this.hitBox)) {
                  this.sprite.setAction(hitAnim, 3);
                  hit = true;
                  GameScreen.shakeTimer = 8;
                  if (this.sprite.x > player.sprite.x) {
                     this.sprite.x += 10;
                  } else if (this.sprite.x < player.sprite.x) {
                     this.sprite.x -= 10;
                  }

                  GameScreen.hero.restoreMana(5);
               }
            }

            if (hit) {
               System.currentTimeMillis();
               // Only the first unit hit while hitBoxes is null records its overlap centre. For
               // example, hitBox (100,40,20,10) gives (110,45).
               if (GameScreen.hero.hitBoxes == null) {
                  GameScreen.hero.hitBoxes = new int[]{this.hitBox[0] + this.hitBox[2] / 2, this.hitBox[1] + this.hitBox[3] / 2};
               }

               GameScreen.hero.invulnerable = 3;
               GameScreen.hero.sprite.setHitStop(GameScreen.hero.invulnerable - 1);
               // Damage comes from the hero against this unit's defense. Setting animId to hitAnim
               // makes the branch below treat the unit as already reeling this tick.
               int damage = player.calcDamage(this.defense);
               int hitX = this.sprite.x;
               int hitY = this.hitBox[1] + this.hitBox[3] / 2;
               this.health.takeDamage(damage);
               animId = hitAnim;
            }
         }

         // When the hit animation ends, a dead unit goes to stun (and later removal) and a living
         // one resumes walking.
         if (animId == hitAnim) {
            if (this.sprite.isActionDone()) {
               if (this.health.isDead()) {
                  this.sprite.setAction(stunAnim, 1);
               } else {
                  this.sprite.setAction(walkAnim, 0);
               }
            }
         } else if (animId == walkAnim || animId == idleAnim) {
            boolean aligned = false;
            // Within 10 px vertically the unit counts as aligned. With no projectile in flight it
            // charges on a roll below 80; otherwise it steps 4 px toward the hero. Charging leaves
            // moveX at its old value.
            if (Sprite.abs(player.sprite.y - this.sprite.y) < 10) {
               this.moveY = 0;
               int roll = Sprite.random(0, 100);
               if (this.bullet == null && roll < 80) {
                  this.sprite.setAction(chargeAnim, 1);
               } else if (this.sprite.x < player.sprite.x) {
                  this.moveX = 4;
               } else {
                  this.moveX = -4;
               }

               aligned = true;
            }

            if (!aligned) {
               ++this.stateTicks;
               // Both steps are zeroed first, so any branch that sets no axis leaves the unit
               // standing.
               if (this.stateTicks > 10) {
                  this.moveY = 0;
                  this.moveX = 0;
                  this.stateTicks = 0;
                  // Within 120 px on both axes the unit always closes vertically, and on a roll
                  // below 60 it also closes horizontally.
                  if (Sprite.abs(player.sprite.y - this.sprite.y) < 120 && Sprite.abs(player.sprite.x - this.sprite.x) < 120) {
                     if (this.sprite.y < player.sprite.y) {
                        this.moveY = 4;
                     } else {
                        this.moveY = -4;
                     }

                     int roll = Sprite.random(0, 100);
                     if (roll < 60) {
                        if (this.sprite.x < player.sprite.x) {
                           this.moveX = 4;
                        } else {
                           this.moveX = -4;
                        }
                     }

                     this.sprite.setAction(walkAnim, 0);
                  } else {
                     // Far from the hero it wanders. Rolls 0 to 3 move along one axis, 4 to 7 move
                     // diagonally, and any other roll switches to idle with no movement.
                     this.sprite.setAction(walkAnim, 0);
                     int roll = Sprite.random(0, 20);
                     if (roll == 0) {
                        this.moveY = -4;
                     } else if (roll == 1) {
                        this.moveY = 4;
                     } else if (roll == 2) {
                        this.moveX = -4;
                     } else if (roll == 3) {
                        this.moveX = 4;
                     } else if (roll == 4) {
                        this.moveX = -4;
                        this.moveY = -4;
                     } else if (roll == 5) {
                        this.moveX = 4;
                        this.moveY = -4;
                     } else if (roll == 6) {
                        this.moveX = 4;
                        this.moveY = 4;
                     } else if (roll == 7) {
                        this.moveX = -4;
                        this.moveY = 4;
                     } else {
                        this.sprite.setAction(idleAnim, 0);
                     }
                  }
               }
            }

            // Steps apply only in walk and idle. The hit and charge actions move only by the
            // animation's frame offset.
            stepY = this.moveY;
            stepX = this.moveX;
         }

         // This test uses the action from the start of the tick, so a charge chosen this tick
         // fires on a later tick. The projectile is a copy placed 20 px up and 20 px toward the
         // facing side; flipped true means it travels right.
         if (animId == chargeAnim && this.sprite.isActionDone()) {
            this.bullet = this.sprite.copy();
            this.bullet.setAction("dg", 0);
            this.bullet.y = this.sprite.y - 20;
            if (this.facingLeft) {
               this.bullet.x = this.sprite.x - 20;
               this.bullet.flipped = false;
            } else {
               this.bullet.x = this.sprite.x + 20;
               this.bullet.flipped = true;
            }

            GameScreen.map.getSprites().addElement(this.bullet);
            this.sprite.setAction(walkAnim, 0);
         }

         // The projectile moves 10 px per tick. It is dropped when its animation ends, when it
         // hits the hero, or when it leaves the scrolled screen span horizontally.
         if (this.bullet != null) {
            if (this.bullet.flipped) {
               this.bullet.x += 10;
            } else {
               this.bullet.x -= 10;
            }

            if (this.bullet.isActionDone()) {
               GameScreen.map.getSprites().removeElement(this.bullet);
               this.bullet = null;
            } else if (Sprite.abs(player.sprite.y - this.sprite.y) < 10 && Sprite.collides(player.sprite, 2, this.bullet, 1, this.hitBox)) {
               GameScreen.map.getSprites().removeElement(this.bullet);
               this.bullet = null;
               // Damage is (attack*8 - defense*2)/10; for example, attack 20 and defense 10 give
               // (160-20)/10 = 14. It is not clamped here, so it is zero or below once defense
               // reaches four times attack. The impact point is the overlap centre.
               player.takeHit(((this.attack << 3) - (player.getDefense() << 1)) / 10, this.hitBox[0] + this.hitBox[2] / 2, this.hitBox[1] + this.hitBox[3] / 2);
            } else if (this.bullet.x < GameScreen.map.getScrollX() || this.bullet.x > GameScreen.map.getScrollX() + GameState.screenWidth) {
               GameScreen.map.getSprites().removeElement(this.bullet);
               this.bullet = null;
            }
         }

         // The animation's frame offset is added to the AI step. x and y are applied and tested
         // separately, so a blocked axis is undone while the other still moves. For example, dx 4
         // into a wall with dy -4 clear leaves only the upward move.
         int[] velocity = this.sprite.getFrameOffset();
         int dx = stepX + velocity[0];
         int dy = stepY + velocity[1];
         this.sprite.x += dx;
         if (dx != 0) {
            int collision = GameScreen.map.checkCollision(this.sprite, 0, (Sprite)null);
            // A checkCollision result of 0 counts as blocked. x must also stay more than 30 px
            // inside either side edge of the map.
            if (collision == 0 || GameScreen.hitsBlocker(this.sprite) || this.sprite.x < 30 || this.sprite.x > GameScreen.map.getWidth() - 30) {
               this.sprite.x -= dx;
            }
         }

         this.sprite.y += dy;
         if (dy != 0) {
            int collision = GameScreen.map.checkCollision(this.sprite, 0, (Sprite)null);
            // Vertically the unit may range from 0 to the map height.
            if (collision == 0 || GameScreen.hitsBlocker(this.sprite) || this.sprite.y < 0 || this.sprite.y > GameScreen.map.getHeight()) {
               this.sprite.y -= dy;
            }
         }

         // Facing tracks the hero except while hit or stunned. flipped is true when the unit faces
         // right.
         if (animId != stunAnim && animId != hitAnim) {
            this.facingLeft = player.sprite.x < this.sprite.x;
            this.sprite.flipped = !this.facingLeft;
         }
      }

   }
}
