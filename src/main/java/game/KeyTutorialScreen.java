/*
 * Pauses a script until one specific key is pressed. showHint maps a key name to a key code and
 * label, builds a text panel, and makes itself the current state over the base state. While it
 * waits, update keeps only the hero and camera running when the base is GameScreen, and paint
 * blinks an alert image with the text. The matching key is passed on to the base state, and
 * control then goes to ScriptPlayer.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lhq.j2me.game.GameState;
import lhq.j2me.game.GameCanvas;
import lhq.j2me.game.ScriptPlayer;

public final class KeyTutorialScreen extends GameState {
   private static KeyTutorialScreen instance;
   private static Font hintFont = Font.getFont(0, 0, 8);
   public static Image alertImage;
   /**
    * Key code the prompt waits for. handleKey compares raw key codes, not game actions.
    */
   private int keyCode;
   private TextBox hintPanel;
   private int hintX;
   /**
    * Blink counter from 0 to 10, advanced on each paint.
    */
   private int frame;

   public static KeyTutorialScreen getInstance() {
      if (instance == null) {
         instance = new KeyTutorialScreen();
      }

      return instance;
   }

   private KeyTutorialScreen() {
   }

   /**
    * text may be null, in which case a default prompt naming the key is built. keyName must be
    * non-empty when it reaches the last branch, because charAt(0) is read.
    */
   public final void showHint(String keyName, String text) {
      String label;
      if ("leftsoft".equals(keyName)) {
         this.keyCode = GameCanvas.softKeyLeft;
         label = "左软键";
      } else if ("rightsoft".equals(keyName)) {
         this.keyCode = GameCanvas.softKeyRight;
         label = "右软键";
      } else if ("up".equals(keyName)) {
         this.keyCode = canvas.getKeyCode(1);
         label = "导航键上";
      } else if ("down".equals(keyName)) {
         this.keyCode = canvas.getKeyCode(6);
         label = "导航键下";
      } else if ("left".equals(keyName)) {
         this.keyCode = canvas.getKeyCode(2);
         label = "导航键左";
      } else if ("right".equals(keyName)) {
         this.keyCode = canvas.getKeyCode(5);
         label = "导航键右";
      } else if ("fire".equals(keyName)) {
         this.keyCode = canvas.getKeyCode(8);
         label = "确定键";
      } else {
         // Any other name waits for the code of its first character; for example, "9" gives 57.
         // The label is the name followed by 键.
         this.keyCode = keyName.charAt(0);
         label = (new StringBuffer()).append(keyName).append("键").toString();
      }

      if (text == null) {
         text = (new StringBuffer()).append("[教学]请按【").append(label).append("】").toString();
      }

      this.hintPanel = new TextBox(text, 200, 0, 4, hintFont, false);
      this.hintPanel.setTextColor(16776960);
      // Offset that centres the panel vertically. paint passes it as the panel's second
      // coordinate, with 20 as the first.
      this.hintX = (screenHeight - this.hintPanel.getHeight()) / 2;
      // With no base state the prompt falls back to GameScreen, so paint and key forwarding always
      // have a target.
      if (baseState == null) {
         baseState = GameScreen.getInstance();
      }

      currentState = this;
      GameCanvas.clearKeyState();
   }

   public final void update() {
      // Over GameScreen only the hero moves, and the map scrolls to keep the hero centred. The
      // game screen's own update does not run, so the rest of the scene holds still.
      if (baseState == GameScreen.getInstance()) {
         GameScreen.hero.update();
         GameScreen.map.scrollTo(GameScreen.hero.sprite.x - screenWidth / 2, GameScreen.hero.sprite.y - screenHeight / 2);
      } else {
         baseState.update();
      }

   }

   public final void paint(Graphics graphics) {
      baseState.paint(graphics);
      // Drawn on frames 0 to 6 of each 11-frame cycle, so the prompt blinks.
      if (this.frame < 7) {
         if (alertImage == null) {
            try {
               alertImage = Image.createImage("/Alert.png");
            } catch (IOException e) {
               e.printStackTrace();
               GameScreen.errorFlag = true;
               GameScreen.errorMessage = (new StringBuffer()).append("study").append(e.toString()).toString();
            }
         }

         graphics.setFont(hintFont);
         graphics.setColor(1690367);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         // Anchor 3 is HCENTER|VCENTER, which centres the alert image on screen.
         graphics.drawImage(alertImage, screenWidth >> 1, screenHeight >> 1, 3);
         this.hintPanel.paint(graphics, 20, this.hintX);
      }

      ++this.frame;
      if (this.frame > 10) {
         this.frame = 0;
      }

   }

   public final void handleKey(int key) {
      GameCanvas.clearKeyState();
      // Other keys are swallowed. Key code 57 ('9') also grants an item before the key is
      // forwarded.
      if (this.keyCode == key) {
         if (key == 57) {
            GameScreen.hero.addItem(Item.createItem(0, 1));
         }

         baseState.handleKey(this.keyCode);
         // If the forwarded key switched states, that new state becomes the base under
         // ScriptPlayer instead.
         if (currentState != this) {
            baseState = currentState;
         }

         ScriptPlayer.getInstance().baseState = baseState;
         currentState = ScriptPlayer.getInstance();
      }

   }

   /**
    * Releasing a direction key (game actions 1, 6, 2 or 5) returns the hero to idle, because
    * update keeps the hero running while the prompt waits.
    */
   public final void handleKeyRelease(int key) {
      int gameAction = canvas.getGameAction(key);
      if (gameAction == 1 || gameAction == 6 || gameAction == 2 || gameAction == 5) {
         GameScreen.hero.playIdle();
      }

   }
}
