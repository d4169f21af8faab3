/*
 * Draws a four-row menu over the base state, with a scrolling line of text at the bottom. Up and
 * down move the selection through rows 0 to 3 and wrap at either end. Fire or the left soft key
 * acts on the selected row; row 3 switches to a confirmation view, where the left soft key returns
 * through the loading screen and the right one cancels. The sprite and button images are static,
 * loaded once by loadAssets and reused.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lhq.j2me.game.GameState;
import lhq.j2me.game.GameCanvas;
import lhq.j2me.game.Sprite;

public final class MainMenuScreen2 extends GameState {
   private static MainMenuScreen2 instance;
   public static Sprite scene;
   public static Image[] buttonImages;
   private int selected;
   private String introText = "医人是我的本职，医国是我的天职。医术只能救人，而革命才能救中国。";
   /**
    * Marquee offset in pixels, advanced by 3 on each paint.
    */
   private int textScroll;
   private Font font;
   /**
    * True while the return confirmation is shown in place of the menu.
    */
   private boolean showingHelp;

   public static MainMenuScreen2 getInstance() {
      if (instance == null) {
         instance = new MainMenuScreen2();
      }

      return instance;
   }

   private MainMenuScreen2() {
      this.font = Font.getFont(0, 0, 8);
      loadAssets();
   }

   /**
    * The images are loaded only together with the scene sprite, so they are attempted once, when
    * the scene is first created.
    */
   public static void loadAssets() {
      if (scene == null) {
         scene = Sprite.load("ui.an");
         scene.setAction("xt", 0);
         if (buttonImages == null) {
            buttonImages = new Image[2];

            try {
               buttonImages[0] = Image.createImage("/anniu.png");
               buttonImages[1] = Image.createImage("/sys_wz.png");
            } catch (IOException e) {
               e.printStackTrace();
               GameScreen.errorFlag = true;
               GameScreen.errorMessage = (new StringBuffer()).append("xitong").append(e.toString()).toString();
            }
         }
      }

   }

   public final void enter(GameState previous) {
      this.selected = 0;
      this.showingHelp = false;
      super.enter(previous);
   }

   public final void paint(Graphics graphics) {
      if (this.showingHelp) {
         graphics.setColor(16711680);
         graphics.drawString("回主菜单？", screenWidth >> 1, 10, 17);
         UiHelper.drawSoftKeys(graphics, 1, 0);
      } else {
         // The wrap point estimates the text width as one wide glyph's width times the length. For
         // example, 32 characters at 12 px wrap after 384 px, about 128 paints.
         if (this.textScroll >= this.font.charWidth('国') * this.introText.length()) {
            this.textScroll = 0;
         }

         this.textScroll += 3;
         baseState.paint(graphics);
         UiHelper.tileImage(graphics, UiHelper.dimOverlay, 0, 0, screenWidth, screenHeight);
         scene.draw(graphics, -30, -33);
         scene.nextFrame();
         graphics.setClip(0, 0, screenWidth, screenHeight);
         // The highlight moves 33 px per row down from y 60; anchor 17 is HCENTER|TOP.
         graphics.drawImage(buttonImages[0], screenWidth >> 1, 60 + this.selected * 33, 17);

         // the label image holds four stacked labels; clip out one per row
         for(int i = 0; i < 4; ++i) {
            // Each row clips to one quarter-height strip and draws the image shifted up by i
            // quarters. For example, with an 80 px image, row 2 clips at y 131 and draws at y 91,
            // which shows image rows 40 to 59.
            graphics.setClip(screenWidth - buttonImages[1].getWidth() >> 1, 65 + i * 33, buttonImages[1].getWidth(), buttonImages[1].getHeight() / 4);
            graphics.drawImage(buttonImages[1], screenWidth >> 1, 65 + i * (33 - buttonImages[1].getHeight() / 4), 17);
         }

         // The marquee is clipped to a fixed 162×17 box. It starts at mid-screen and moves left as
         // textScroll grows.
         graphics.setClip(36, 210, 162, 17);
         graphics.setFont(this.font);
         graphics.setColor(16777215);
         graphics.drawString(this.introText, screenWidth / 2 - this.textScroll, 211, 0);
      }

   }

   public final void handleKey(int key) {
      int gameAction;
      if (this.showingHelp) {
         // In the confirmation view only the soft keys respond.
         if (key == GameCanvas.softKeyLeft) {
            LoadingScreen.getInstance().beginReturn(this);
         } else if (key == GameCanvas.softKeyRight) {
            this.showingHelp = false;
         }

      } else {
         gameAction = canvas.getGameAction(key);
         // Game actions 1 and 6 are UP and DOWN, and the selection wraps past either end.
         if (gameAction == 1) {
            --this.selected;
            if (this.selected < 0) {
               this.selected = 3;
            }

         } else if (gameAction == 6) {
            ++this.selected;
            if (this.selected > 3) {
               this.selected = 0;
            }

         } else if (gameAction == 8 || key == GameCanvas.softKeyLeft) {
            // Row 0 calls finish, row 1 opens MusicMenu, row 2 opens HelpScreen with argument 1,
            // and row 3 shows the confirmation.
            if (this.selected == 0) {
               finish();
            } else if (this.selected == 1) {
               MusicMenu.getInstance().enter(this);
            } else if (this.selected == 2) {
               HelpScreen.getInstance().open(this, 1);
            } else {
               if (this.selected == 3) {
                  this.showingHelp = true;
               }

            }
         }
      }
   }

   public final void handleSoundOption(int option) {
      currentState = this;
      if ("sound".equals((String)null)) {
         if (option == 0) {
            MusicPlayer.play("0.mid", -1);
         } else {
            MusicPlayer.stop();
         }
      } else if ("exit".equals((String)null) && option == 0) {
         LoadingScreen.getInstance().beginReturn(this);
      }

   }
}
