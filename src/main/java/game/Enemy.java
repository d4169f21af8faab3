/*
 * Drives one enemy sprite through a per-tick state machine that is keyed on the sprite's current
 * action: idle, walk, attack, hurt, die and vanish. update(hero) first tests, while the hero is
 * within 20 pixels vertically, whether the hero's box (or the modal panel sprite's box) overlaps
 * this enemy, and applies damage through skill. It then advances the action, moves the sprite one
 * axis at a time with blocked moves undone, and turns it to face the hero. The static action
 * indices are looked up only on the first sprite constructed and are reused for every later enemy.
 * After its vanish animation ends, an enemy removes itself from enemies and from the map's sprite
 * list, then triggers a drop and task progress.
 */
package game;

import java.util.Vector;

public final class Enemy {
   /**
    * avatar is a portrait sprite loaded from "touxiang.an" and set to action "tou1"; update never
    * touches it.
    */
   public lhq.j2me.game.Sprite sprite, avatar;
   /**
    * Health of this enemy: hits call takeDamage, and isDead decides between the die action and a
    * return to walking once the hurt animation ends.
    */
   public HealthBar skill;
   /**
    * Side the hero was on at the last facing update; flipped is derived from it.
    */
   private boolean heroOnLeft = false;
   /**
    * Action indices shared by every enemy, filled from the first constructed sprite's "bj", "dj",
    * "gj", "sw", "xs" and "zl" actions.
    */
   private static int actionHurt, actionIdle, actionAttack, actionWalk, actionDie, actionVanish;
   private static boolean firstInstance = true;
   public static Vector enemies = new Vector();
   /**
    * Output rectangle for Sprite.collides; afterwards [0]+[2]/2 and [1]+[3]/2 are read as the
    * centre of the overlap.
    */
   private int[] hitBox = new int[4];
   /**
    * thinkTicks counts idle/walk ticks between movement decisions, and stepX/stepY hold the
    * current per-tick step of 0 or ±4, which persists across ticks.
    */
   private int thinkTicks = 0, stepX, stepY;
   public int level, attack, defense;
   public String name;

   public Enemy(lhq.j2me.game.Sprite sprite) {
      this.sprite = sprite;
      // Frames without a box of type 0 get a default one
      if(this.sprite.boxes != null) {
         // Every box whose element 4 is 0 is overwritten, in both boxes and baseBoxes, with the
         // rectangle (-13, -6, 26, 8), so baseBoxes[i][j] must exist wherever boxes[i][j] does.
         for(int i = 0; i < this.sprite.boxes.length; ++i) {
            if(this.sprite.boxes[i] != null) {
               for(int j = 0; j < this.sprite.boxes[i].length; ++j) {
                  if(this.sprite.boxes[i][j][4] == 0) {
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

      // Only the first constructor call resolves the action names; later enemies reuse those
      // indices with their own sprites.
      if(firstInstance) {
         firstInstance = false;
         actionHurt = this.sprite.findAction("bj");
         actionIdle = this.sprite.findAction("dj");
         actionAttack = this.sprite.findAction("gj");
         actionDie = this.sprite.findAction("sw");
         actionVanish = this.sprite.findAction("xs");
         actionWalk = this.sprite.findAction("zl");
      }

      this.sprite.setAction(actionIdle, 0);
      this.avatar = lhq.j2me.game.Sprite.load("touxiang.an");
      this.avatar.setAction("tou1", 0);
   }

   /**
    * Reads the action once at the start, so a state change made during this tick takes effect in
    * the branches on the next tick, except for a hit, which forces the local action to hurt.
    */
   public final void update(Hero hero) {
      int action = this.sprite.getAction();
      int dx = 0;
      int dy = 0;
      // When the vanish animation ends, the enemy leaves both lists, and spawnDrop and
      // updateTaskProgress receive its name, sprite and level.
      if(action == actionVanish) {
         if(this.sprite.isActionDone()) {
            GameScreen.map.getSprites().removeElement(this.sprite);
            enemies.removeElement(this);
            GameScreen.spawnDrop(this.name, this.sprite);
            GameScreen.updateTaskProgress(this.sprite, this.level);
         }

      } else if(action == actionDie) {
         // die always runs to completion before vanish starts, and vanish is the only state that
         // removes the enemy.
         if(this.sprite.isActionDone()) {
            this.sprite.setAction(actionVanish, 1);
         }

      } else {
         // Combat is only checked within 20 pixels vertically; overlap of hero box type 6 with
         // enemy box type 2 only shakes the screen.
         if(lhq.j2me.game.Sprite.abs(hero.sprite.y - this.sprite.y) < 20) {
            if(lhq.j2me.game.Sprite.collides(hero.sprite, 6, this.sprite, 2, null)) {
               GameScreen.shakeTimer = 8;
            }

            boolean hit = false;
            // A hit sets invulnerable to 3, which this gate still accepts, so several enemies can
            // each be hit while it stays at 3.
            if(GameScreen.hero.invulnerable == 0 || GameScreen.hero.invulnerable == 3) {
               if(lhq.j2me.game.Sprite.collides(hero.sprite, 1, this.sprite, 2, this.hitBox)) {
                  this.sprite.setAction(actionHurt, 3);
                  hit = true;
                  // An ordinary hit restores 5 mana; a hit during any of the three skill
                  // animations instead shakes the screen and knocks the enemy 10 pixels away from
                  // the hero, with no knockback when both x values are equal.
                  if(hero.sprite.getAction() != Hero.skillAnim1 && hero.sprite.getAction() != Hero.skillAnim2 && hero.sprite.getAction() != Hero.skillAnim3) {
                     GameScreen.hero.restoreMana(5);
                  } else {
                     GameScreen.shakeTimer = 8;
                     if(this.sprite.x > hero.sprite.x) {
                        this.sprite.x += 10;
                     } else if(this.sprite.x < hero.sprite.x) {
                        this.sprite.x -= 10;
                     }
                  }
               } else if(GameScreen.modalPanel != null && lhq.j2me.game.Sprite.collides(GameScreen.modalPanel.sprite, 1, this.sprite, 2, this.hitBox)) {
                  this.sprite.setAction(actionHurt, 3);
                  hit = true;
                  GameScreen.shakeTimer = 8;
                  if(this.sprite.x > hero.sprite.x) {
                     this.sprite.x += 10;
                  } else if(this.sprite.x < hero.sprite.x) {
                     this.sprite.x -= 10;
                  }
                  GameScreen.hero.restoreMana(5);
               }
            }

            if(hit) {
               System.currentTimeMillis();
               // Only the first hit records its centre in hero.hitBoxes while that field is null.
               if(GameScreen.hero.hitBoxes == null) {
                  GameScreen.hero.hitBoxes = new int[]{this.hitBox[0] + this.hitBox[2] / 2, this.hitBox[1] + this.hitBox[3] / 2};
               }

               GameScreen.hero.invulnerable = 3;
               // Passes 2 (invulnerable minus 1) as the hit-stop length.
               GameScreen.hero.sprite.setHitStop(GameScreen.hero.invulnerable - 1);
               int damage = hero.calcDamage(this.defense);
               int hitX = this.sprite.x;
               int hitY = this.hitBox[1] + this.hitBox[3] / 2;
               int effectX = hitX;
               this.skill.takeDamage(damage);
               // Forces the hurt branch to run on this same tick.
               action = actionHurt;
            }
         }

         // The outcome is decided only after the hurt animation finishes: die if health is gone,
         // otherwise walk.
         if(action == actionHurt) {
            if(this.sprite.isActionDone()) {
               if(this.skill.isDead()) {
                  this.sprite.setAction(actionDie, 1);
               } else {
                  this.sprite.setAction(actionWalk, 0);
               }
            }
         } else if(action == actionWalk || action == actionIdle) {
            // The enemy attacks when within 10 pixels vertically and 60 horizontally; this check
            // skips the thinkTicks increment.
            if(lhq.j2me.game.Sprite.abs(hero.sprite.y - this.sprite.y) < 10 && lhq.j2me.game.Sprite.abs(hero.sprite.x - this.sprite.x) < 60) {
               this.stepY = 0;
               this.sprite.setAction(actionAttack, 1);
            } else if(++this.thinkTicks > 10) {
               this.stepY = 0;
               this.stepX = 0;
               this.thinkTicks = 0;
               // Inside a 120-pixel square around the hero, the enemy chases diagonally at 4 per
               // axis; for an enemy at (100, 50) and the hero at (150, 80), the step is (+4, +4).
               if(lhq.j2me.game.Sprite.abs(hero.sprite.y - this.sprite.y) < 120 && lhq.j2me.game.Sprite.abs(hero.sprite.x - this.sprite.x) < 120) {
                  if(this.sprite.y < hero.sprite.y) {
                     this.stepY = 4;
                  } else {
                     this.stepY = -4;
                  }

                  if(this.sprite.x < hero.sprite.x) {
                     this.stepX = 4;
                  } else {
                     this.stepX = -4;
                  }

                  this.sprite.setAction(actionWalk, 0);
               } else {
                  this.sprite.setAction(actionWalk, 0);
                  // Wander in a random direction, or stand still
                  int choice;
                  // Values 0 to 7 pick one of eight directions; any other value clears both steps
                  // and shows idle.
                  if((choice = lhq.j2me.game.Sprite.random(0, 20)) == 0) {
                     this.stepY = -4;
                  } else if(choice == 1) {
                     this.stepY = 4;
                  } else if(choice == 2) {
                     this.stepX = -4;
                  } else if(choice == 3) {
                     this.stepX = 4;
                  } else if(choice == 4) {
                     this.stepX = -4;
                     this.stepY = -4;
                  } else if(choice == 5) {
                     this.stepX = 4;
                     this.stepY = -4;
                  } else if(choice == 6) {
                     this.stepX = 4;
                     this.stepY = 4;
                  } else if(choice == 7) {
                     this.stepX = -4;
                     this.stepY = 4;
                  } else {
                     this.sprite.setAction(actionIdle, 0);
                  }
               }
            }

            // Only the idle/walk branch produces a step; in every other state, movement comes from
            // the frame offset alone.
            dy = this.stepY;
            dx = this.stepX;
         }

         // Because action was read before the switch, a newly started attack is first handled on
         // the next tick.
         if(action == actionAttack) {
            if(lhq.j2me.game.Sprite.abs(hero.sprite.y - this.sprite.y) < 20) {
               if(lhq.j2me.game.Sprite.collides(hero.sprite, 2, this.sprite, 6, null)) {
                  GameScreen.shakeTimer = 8;
               }

               if(lhq.j2me.game.Sprite.collides(hero.sprite, 2, this.sprite, 1, this.hitBox)) {
                  // Damage is (attack·8 − defense·2)/10 with integer division; for attack 20 and
                  // defense 15, that is (160 − 30)/10 = 13. The hero's flipped flag is set when
                  // this enemy is to its left and cleared when it is to its right.
                  hero.takeHit(((this.attack << 3) - (hero.getDefense() << 1)) / 10, this.hitBox[0] + this.hitBox[2] / 2, this.hitBox[1] + this.hitBox[3] / 2);
                  if(this.sprite.x < hero.sprite.x) {
                     if(!hero.sprite.flipped) {
                        hero.sprite.flipped = true;
                     }
                  } else if(this.sprite.x > hero.sprite.x && hero.sprite.flipped) {
                     hero.sprite.flipped = false;
                  }
               }
            }

            if(this.sprite.isActionDone()) {
               this.sprite.setAction(actionWalk, 0);
            }
         }

         // The animation's frame offset is added to the step, then each axis is tried separately
         // so a blocked axis doesn't cancel the other. A checkCollision result of 0, a blocker, or
         // leaving x in [30, width−30] or y in [0, height] undoes that axis.
         int[] delta = this.sprite.getFrameOffset();
         int moveX = dx + delta[0];
         int moveY = dy + delta[1];
         this.sprite.x += moveX;
         if(moveX != 0 && (GameScreen.map.checkCollision(this.sprite, 0, null) == 0 || GameScreen.hitsBlocker(this.sprite) || this.sprite.x < 30 || this.sprite.x > GameScreen.map.getWidth() - 30)) {
            this.sprite.x -= moveX;
         }

         this.sprite.y += moveY;
         if(moveY != 0 && (GameScreen.map.checkCollision(this.sprite, 0, null) == 0 || GameScreen.hitsBlocker(this.sprite) || this.sprite.y < 0 || this.sprite.y > GameScreen.map.getHeight())) {
            this.sprite.y -= moveY;
         }

         // Facing is frozen while hurt or dying; otherwise flipped is true unless the hero is
         // strictly to the left.
         if(action != actionDie && action != actionHurt) {
            this.heroOnLeft = hero.sprite.x < this.sprite.x;
            this.sprite.flipped = !this.heroOnLeft;
         }

      }
   }
}
