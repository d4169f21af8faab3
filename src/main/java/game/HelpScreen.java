/*
 * Singleton screen that shows either fixed about text (option 0) or help text in a scrolling
 * TextBox over a help image, with two bobbing arrow images above and below it. open builds the
 * panel, loads the images once into a static array and enters the state. handleKey scrolls the
 * panel on up and down. The right soft key finishes the screen and drops the images, so the next
 * open loads them again.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpScreen extends lhq.j2me.game.GameState {
   private static HelpScreen instance;
   private static TextBox helpPanel;
   private static String helpText;
   private static Image[] images;
   private static int frame;

   public static HelpScreen getInstance() {
      if(instance == null) {
         instance = new HelpScreen();
      }

      return instance;
   }

   private HelpScreen() {
   }

   public final void open(lhq.j2me.game.GameState screen, int option) {
      if(option == 0) {
         String about = "\u5173\u4e8e\n\u516c\u53f8\uff1a\u793a\u4f8b\u8f6f\u4ef6\u5de5\u4f5c\u5ba4\n\u7535\u8bdd\uff1a5550100\n\u90ae\u7bb1\uff1asupport@studio.example";
         helpPanel = new TextBox(about, 130, 145, 4, null, false);
      } else {
         if(helpText == null) {
            // The help text is read from /help.txt only once and then cached in the static field.
            helpText = UiHelper.loadTaggedText("/help.txt", "utf-8", "help");
         }

         helpPanel = new TextBox(helpText, 130, 145, 4, null, false);
      }

      // A load failure records the exception text in GameScreen's error fields; the entries that
      // failed stay null.
      if(images == null) {
         images = new Image[3];

         try {
            images[0] = Image.createImage("/help.png");
            images[1] = Image.createImage("/jiantoudoudong.png");
            images[2] = Image.createImage("/back.png");
         } catch (IOException e) {
            e.printStackTrace();
            GameScreen.errorFlag = true;
            GameScreen.errorMessage = "help" + e.toString();
         }
      }

      // White text.
      helpPanel.setTextColor(16777215);
      super.enter(screen);
   }

   public final void paint(Graphics g) {
      // frame cycles from 0 to 9, and frame % 3 gives a 0–2 pixel bob. The upper arrow moves down
      // as the lower one moves up.
      if(++frame > 9) {
         frame = 0;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(images[0], screenWidth >> 1, screenHeight >> 1, 3);
      g.drawImage(images[2], screenWidth - 1, screenHeight - 1, 40);
      // '-' binds tighter than '>>', so x is (screenWidth − arrowWidth)/2; for 240 and 20 that
      // gives 110. This clip shows only the top half of the centred arrow image.
      g.setClip(screenWidth - images[1].getWidth() >> 1, (screenHeight - images[0].getHeight() - images[1].getHeight() >> 1) + frame % 3, images[1].getWidth(), images[1].getHeight() / 2);
      g.drawImage(images[1], screenWidth >> 1, (screenHeight - images[0].getHeight() >> 1) + frame % 3, 3);
      // Clipping from the lower arrow's centre down by half its height shows only its bottom half.
      g.setClip(screenWidth - images[1].getWidth() >> 1, (screenHeight + images[0].getHeight() >> 1) - frame % 3, images[1].getWidth(), images[1].getHeight() / 2);
      g.drawImage(images[1], screenWidth >> 1, (screenHeight + images[0].getHeight() >> 1) - frame % 3, 3);
      g.setClip(0, 0, screenWidth, screenHeight);
      helpPanel.paint(g, 60, 90);
   }

   public final void handleKey(int keyCode) {
      if(keyCode == lhq.j2me.game.GameCanvas.softKeyRight) {
         this.finish();

         for(int i = 0; i < images.length; ++i) {
            images[i] = null;
         }

         images = null;
      } else {
         int gameAction;
         // MIDP game actions 1 and 6 are UP and DOWN.
         if((gameAction = canvas.getGameAction(keyCode)) == 1) {
            helpPanel.scrollUp();
         } else if(gameAction == 6) {
            helpPanel.scrollDown();
         }

      }
   }
}
