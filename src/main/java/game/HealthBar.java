/*
 * Tracks an enemy's health as a bar. takeDamage lowers health and recomputes the filled width on a
 * 45 px scale. draw paints an optional overlay sprite, then a background image and a fill image
 * clipped to that width, near the top-right corner.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lhq.j2me.game.GameState;
import lhq.j2me.game.Sprite;

public final class HealthBar {
   public int maxHealth;
   public long lastHitTime;
   public int health;
   private int barWidth;
   private Sprite overlay;
   private static Image[] barImages;

   public HealthBar(int maxHealth, Sprite overlay) {
      this.overlay = overlay;
      this.maxHealth = maxHealth;
      this.health = maxHealth;
   }

   public final void takeDamage(int damage) {
      // Damage to a bar already at zero or below is ignored. The killing blow can push health
      // below zero.
      if (this.health > 0) {
         this.health -= damage;
         // Scales health to 45 px; for example, 60 of 100 gives 27.
         this.barWidth = 45 * this.health / this.maxHealth;
         this.lastHitTime = System.currentTimeMillis();
         if (this.health > 0) {
            // Only a target that survives the hit is published as hintSprite.
            GameScreen.hintSprite = this;
         }

      }
   }

   public final boolean isDead() {
      return this.health <= 0;
   }

   public final void draw(Graphics graphics, int x, int y) {
      if (this.overlay != null) {
         this.overlay.x = x;
         this.overlay.y = 10;
         this.overlay.draw(graphics, 0, 0);
      }

      // Both images are static and loaded once for all bars: index 0 is the background and index 1
      // the fill.
      if (barImages == null) {
         barImages = new Image[2];

         try {
            for(int i = 0; i < barImages.length; ++i) {
               barImages[i] = Image.createImage((new StringBuffer()).append("/enemyHP").append(i).append(".png").toString());
            }
         } catch (IOException e) {
            e.printStackTrace();
            GameScreen.errorFlag = true;
            GameScreen.errorMessage = (new StringBuffer()).append("hpbar").append(e.toString()).toString();
         }
      }

      graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      // Anchor 24 is RIGHT|TOP, which puts the bar's right edge 3 px from the screen's right edge.
      graphics.drawImage(barImages[0], GameState.screenWidth - 3, 21, 24);
      // clip the filled bar to the remaining health
      graphics.setClip(GameState.screenWidth - 3 - barImages[1].getWidth(), 21, this.barWidth, barImages[1].getHeight());
      // The clip starts at the fill image's left edge, so the visible fill grows from the left and
      // shrinks toward it.
      graphics.drawImage(barImages[1], GameState.screenWidth - 3, 21, 24);
   }
}
