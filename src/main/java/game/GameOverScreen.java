/*
 * Shows the game-over overlay on top of the previous state. The failure image slides down with a
 * tick counter, then a blinking hint appears, and the fire key returns through the loading screen.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lhq.j2me.game.GameState;

public final class GameOverScreen extends GameState {
   private static GameOverScreen instance;
   private static Image gameOverImage;
   private int timer;
   private static String exitHint = "按5键退出";

   public static GameOverScreen getInstance() {
      if (instance == null) {
         instance = new GameOverScreen();
      }

      return instance;
   }

   private GameOverScreen() {
   }

   public final void enter(GameState previous) {
      this.timer = 0;
      super.enter(previous);
   }

   public final void update() {
      ++this.timer;
      // Wraps from 101 back to 20. After the first pass the image keeps sliding between y 20 and
      // 100, and the timer never again drops below the 20 that the hint and the key need.
      if (this.timer > 100) {
         this.timer = 20;
      }

   }

   public final void paint(Graphics graphics) {
      baseState.paint(graphics);
      UiHelper.tileImage(graphics, UiHelper.dimOverlay, 0, 0, screenWidth, screenHeight);
      // Loaded lazily. On failure the error flags are set, drawing is skipped, and the next paint
      // tries the load again.
      if (gameOverImage == null) {
         try {
            gameOverImage = Image.createImage("/youxishibai.png");
         } catch (IOException e) {
            e.printStackTrace();
            GameScreen.errorFlag = true;
            GameScreen.errorMessage = (new StringBuffer()).append("lost").append(e.toString()).toString();
         }
      }

      if (gameOverImage != null) {
         // Anchor 33 is HCENTER|BOTTOM, so timer sets the image's bottom edge.
         graphics.drawImage(gameOverImage, screenWidth / 2, this.timer, 33);
      }

      // blink the exit hint once the image has dropped in
      if (this.timer >= 20 && this.timer % 5 <= 3) {
         // Drawn in red on 4 of every 5 ticks, whenever timer % 5 is 0 to 3.
         graphics.setColor(16711680);
         graphics.drawString(exitHint, (screenWidth - graphics.getFont().stringWidth(exitHint)) / 2, screenHeight - graphics.getFont().getHeight() - 2, 0);
      }

   }

   public final void handleKey(int key) {
      int gameAction = canvas.getGameAction(key);
      // Game action 8 is FIRE, and it is ignored until timer reaches 20.
      if (this.timer >= 20 && gameAction == 8) {
         MainMenuScreen.getInstance().selected = 1;
         LoadingScreen.getInstance().beginReturn(this);
         // Clearing the static image makes the next game over load it again.
         gameOverImage = null;
      }

   }
}
