/*
 * Runs one enemy per instance through a per-frame state machine keyed on its sprite's current
 * action: dying enemies are removed and rewarded, others take hits from the hero or the modal
 * panel's sprite, chase or wander, attack when close, then move with blocked steps undone per
 * axis. The shared Vector all holds live controllers, and update removes its own entry when the
 * death action ends. Action indices are static and resolved from the first sprite constructed, so
 * all enemy sprites are expected to share one action layout.
 */
package game;

import java.util.Vector;

import lhq.j2me.game.Sprite;

public final class EnemyController {

   public static Vector all = new Vector();
   private static int standAnim;
   private static int walkAnim;
   private static int attackAnim;
   private static int hitAnim;
   private static int skillAnim;
   private static int deathAnim;
   private static boolean firstInit = true;
   public Sprite sprite;
   public Sprite portrait;
   public int level;
   public int attack;
   public int defense;
   private boolean facingRight = false;
   private int moveTimer = 0;
   private int dirX;
   private int dirY;
   public String name;
   public HealthBar healthBar;
   private int[] hitBox = new int[4];


   /**
    * Every box whose fifth value is 0 is overwritten, in both boxes and baseBoxes, with the fixed
    * rectangle (-13, -6, 26, 8), so these boxes have one size across all animations and frames.
    */
   public EnemyController(Sprite sprite) {
      this.sprite = sprite;
      if(this.sprite.boxes != null) {
         for(int anim = 0; anim < this.sprite.boxes.length; anim++) {
            if(this.sprite.boxes[anim] != null) {
               for(int frame = 0; frame < this.sprite.boxes[anim].length; frame++) {
                  if(this.sprite.boxes[anim][frame][4] == 0) {
                     this.sprite.boxes[anim][frame][0] = -13;
                     this.sprite.boxes[anim][frame][1] = -6;
                     this.sprite.boxes[anim][frame][2] = 26;
                     this.sprite.boxes[anim][frame][3] = 8;
                     this.sprite.baseBoxes[anim][frame][0] = -13;
                     this.sprite.baseBoxes[anim][frame][1] = -6;
                     this.sprite.baseBoxes[anim][frame][2] = 26;
                     this.sprite.baseBoxes[anim][frame][3] = 8;
                  }
               }
            }
         }
      }

      // Only the first constructed enemy's sprite is searched for the action names; later enemies
      // reuse those indices.
      if(firstInit) {
         firstInit = false;
         standAnim = this.sprite.findAction("dj");
         walkAnim = this.sprite.findAction("zl");
         attackAnim = this.sprite.findAction("gj");
         hitAnim = this.sprite.findAction("bj");
         skillAnim = this.sprite.findAction("sw");
         deathAnim = this.sprite.findAction("xs");
      }

      this.sprite.setAction(standAnim, 0);
      this.portrait = Sprite.load("touxiang.an");
      this.portrait.setAction("tou2", 0);
   }

   public final void update(Hero hero) {
      int anim = this.sprite.getAction();
      int moveX = 0;
      int moveY = 0;
      // The skill action serves as the dying animation: it is chosen when a hit leaves no health,
      // and on finishing it hands over to the death action, whose end removes the enemy from the
      // map and the list, spawns its drop and credits task progress.
      if(anim == deathAnim) {
         if(this.sprite.isActionDone()) {
            GameScreen.map.getSprites().removeElement(this.sprite);
            all.removeElement(this);
            GameScreen.spawnDrop(this.name, this.sprite);
            GameScreen.updateTaskProgress(this.sprite, this.level);
         }

      } else if(anim == skillAnim) {
         if(this.sprite.isActionDone()) {
            this.sprite.setAction(deathAnim, 1);
         }

      } else {
         // Combat checks only run while hero and enemy are within 20 pixels of each other
         // vertically.
         if(Sprite.abs(hero.sprite.y - this.sprite.y) < 20) {
            if(Sprite.collides(hero.sprite, 6, this.sprite, 2, null)) {
               GameScreen.shakeTimer = 8;
            }

            boolean wasHit = false;
            // Hits register while the hero's invulnerable value is 0 or 3; a hit sets it to 3, an
            // accepted value, so it does not stop further enemies from being hit.
            if(GameScreen.hero.invulnerable == 0 || GameScreen.hero.invulnerable == 3) {
               if(Sprite.collides(hero.sprite, 1, this.sprite, 2, this.hitBox)) {
                  this.sprite.setAction(hitAnim, 3);
                  wasHit = true;
                  // Ordinary attacks refill 5 mana; the three skill actions instead shake the
                  // screen and knock the enemy 10 pixels away from the hero, with equal x giving
                  // no push.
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
               } else if(GameScreen.modalPanel != null && Sprite.collides(GameScreen.modalPanel.sprite, 1, this.sprite, 2, this.hitBox)) {
                  this.sprite.setAction(hitAnim, 3);
                  wasHit = true;
                  GameScreen.shakeTimer = 8;
                  if(this.sprite.x > hero.sprite.x) {
                     this.sprite.x += 10;
                  } else if(this.sprite.x < hero.sprite.x) {
                     this.sprite.x -= 10;
                  }

                  GameScreen.hero.restoreMana(5);
               }
            }

            if(wasHit) {
               System.currentTimeMillis();
               if(GameScreen.hero.hitBoxes == null) {
                  // hitBox holds the overlap rectangle as x, y, width, height; its centre, for
                  // example {110, 55} from {100, 50, 20, 10}, is stored only if no point is
                  // already there.
                  GameScreen.hero.hitBoxes = new int[]{this.hitBox[0] + this.hitBox[2] / 2, this.hitBox[1] + this.hitBox[3] / 2};
               }

               GameScreen.hero.invulnerable = 3;
               GameScreen.hero.sprite.setHitStop(GameScreen.hero.invulnerable - 1);
               int damage = hero.calcDamage(this.defense);
               int hitX = this.sprite.x;
               int hitY = this.hitBox[1] + this.hitBox[3] / 2;
               int effectX = hitX;
               this.healthBar.takeDamage(damage);
               // Makes the hit branch below run this same frame.
               anim = hitAnim;
            }
         }

         if(anim == hitAnim) {
            if(this.sprite.isActionDone()) {
               // A finished hit reaction leads to the skill action when health is gone, otherwise
               // back to walking.
               if(this.healthBar.isDead()) {
                  this.sprite.setAction(skillAnim, 1);
               } else {
                  this.sprite.setAction(walkAnim, 0);
               }
            }
         } else if(anim == walkAnim || anim == standAnim) {
            if(Sprite.abs(hero.sprite.y - this.sprite.y) < 10 && Sprite.abs(hero.sprite.x - this.sprite.x) < 60) {
               this.dirY = 0;
               this.sprite.setAction(attackAnim, 1);
            } else if(++this.moveTimer > 10) {
               this.dirY = 0;
               this.dirX = 0;
               this.moveTimer = 0;
               if(Sprite.abs(hero.sprite.y - this.sprite.y) < 120 && Sprite.abs(hero.sprite.x - this.sprite.x) < 120) {
                  // chase the hero when close enough
                  if(this.sprite.y < hero.sprite.y) {
                     this.dirY = 4;
                  } else {
                     this.dirY = -4;
                  }

                  if(this.sprite.x < hero.sprite.x) {
                     this.dirX = 4;
                  } else {
                     this.dirX = -4;
                  }

                  this.sprite.setAction(walkAnim, 0);
               } else {
                  // otherwise wander in a random direction or stand still
                  this.sprite.setAction(walkAnim, 0);
                  int direction;
                  // Only values 0 to 7 pick one of eight headings; any other value leaves both
                  // directions at zero and shows the stand action.
                  if((direction = Sprite.random(0, 20)) == 0) {
                     this.dirY = -4;
                  } else if(direction == 1) {
                     this.dirY = 4;
                  } else if(direction == 2) {
                     this.dirX = -4;
                  } else if(direction == 3) {
                     this.dirX = 4;
                  } else if(direction == 4) {
                     this.dirX = -4;
                     this.dirY = -4;
                  } else if(direction == 5) {
                     this.dirX = 4;
                     this.dirY = -4;
                  } else if(direction == 6) {
                     this.dirX = 4;
                     this.dirY = 4;
                  } else if(direction == 7) {
                     this.dirX = -4;
                     this.dirY = 4;
                  } else {
                     this.sprite.setAction(standAnim, 0);
                  }
               }
            }

            moveX = dirX;
            moveY = dirY;
         }

         if(anim == attackAnim) {
            if(Sprite.abs(hero.sprite.y - this.sprite.y) < 20) {
               if(Sprite.collides(hero.sprite, 2, this.sprite, 6, null)) {
                  GameScreen.shakeTimer = 8;
               }

               if(Sprite.collides(hero.sprite, 2, this.sprite, 1, this.hitBox)) {
                  // Damage is (8 × attack − 2 × defense) / 10 with integer division; attack 20
                  // against defense 15 gives (160 − 30) / 10 = 13. No lower bound is applied here.
                  hero.takeHit(((attack << 3) - (hero.getDefense() << 1)) / 10, this.hitBox[0] + this.hitBox[2] / 2, this.hitBox[1] + this.hitBox[3] / 2);
                  // The hero is flipped when this enemy is to its left and unflipped when it is to
                  // its right; equal x leaves it unchanged.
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
               this.sprite.setAction(walkAnim, 0);
            }
         }

         // The step adds the animation frame's own offset to the AI heading; the AI part is
         // non-zero only in the walk and stand actions.
         int[] velocity = this.sprite.getFrameOffset();
         int stepX = moveX + velocity[0];
         int stepY = moveY + velocity[1];
         this.sprite.x += stepX;
         int blocked;
         // Each axis is applied and undone separately, so a block on one axis still lets the enemy
         // slide along the other; a collision result of 0, a blocker, or leaving the x range from
         // 30 to map width minus 30 cancels the x step.
         if(stepX != 0 && ((blocked = GameScreen.map.checkCollision(this.sprite, 0, null)) == 0 || GameScreen.hitsBlocker(this.sprite) || this.sprite.x < 30 || this.sprite.x > GameScreen.map.getWidth() - 30)) {
            this.sprite.x -= stepX;
         }

         this.sprite.y += stepY;
         // The y step is cancelled the same way, using the range from 0 to the map height.
         if(stepY != 0 && ((blocked = GameScreen.map.checkCollision(this.sprite, 0, null)) == 0 || GameScreen.hitsBlocker(this.sprite) || this.sprite.y < 0 || this.sprite.y > GameScreen.map.getHeight())) {
            this.sprite.y -= stepY;
         }

         // Facing stays fixed during the hit and skill actions, so knock-back and dying do not
         // turn the sprite.
         if(anim != skillAnim && anim != hitAnim) {
            this.facingRight = hero.sprite.x < this.sprite.x;
            this.sprite.flipped = !this.facingRight;
         }

      }
   }
}
