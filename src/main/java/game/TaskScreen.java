/*
 * Singleton screen listing the tasks in GameScreen.tasks that are not completed, drawn over the
 * previous screen (baseState) under a dimming overlay. Each menu item's key is the task's index in
 * tasks, as a string, so the selection is mapped back with parseInt to rebuild the description
 * panel whenever it changes. paint also animates three UI sprites and scrolls a slogan through a
 * clipped strip. Sprites and images are static and loaded once, shared with any other user of
 * loadResources.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TaskScreen extends lhq.j2me.game.GameState {
   private static TaskScreen instance;
   private MenuList menu;
   private TextBox descPanel;
   public static lhq.j2me.game.Sprite[] sprites;
   public static Image[] images;
   private String slogan = "\u533b\u4eba\u662f\u6211\u7684\u672c\u804c\uff0c\u533b\u56fd\u662f\u6211\u7684\u5929\u804c\u3002\u533b\u672f\u53ea\u80fd\u6551\u4eba\uff0c\u800c\u9769\u547d\u624d\u80fd\u6551\u4e2d\u56fd\u3002";
   private int scrollOffset;
   private Font font;

   public static TaskScreen getInstance() {
      if(instance == null) {
         instance = new TaskScreen();
      }

      return instance;
   }

   private TaskScreen() {
      // System face, plain style, small size.
      this.font = Font.getFont(0, 0, 8);
      loadResources();
   }

   public static void loadResources() {
      // images is only checked and loaded inside this branch, so it is tried only on the call that
      // creates the sprites. The three sprites are separate loads of "ui.an" with different
      // actions.
      if(sprites == null) {
         sprites = new lhq.j2me.game.Sprite[3];
         sprites[0] = lhq.j2me.game.Sprite.load("ui.an");
         sprites[0].setAction("rw", 0);
         sprites[1] = lhq.j2me.game.Sprite.load("ui.an");
         sprites[1].setAction("jts", 0);
         sprites[2] = lhq.j2me.game.Sprite.load("ui.an");
         sprites[2].setAction("jtx", 0);
         if(images == null) {
            images = new Image[2];

            try {
               images[0] = Image.createImage("/Taskframe.png");
               images[1] = Image.createImage("/back.png");
            } catch (IOException e) {
               e.printStackTrace();
               GameScreen.errorFlag = true;
               GameScreen.errorMessage = "task" + e.toString();
            }
         }
      }

   }

   public final void enter(lhq.j2me.game.GameState screen) {
      this.menu = new MenuList(136, 180, 8, null);

      // Completed tasks are skipped, so menu rows and task indices can differ; if only task 0 is
      // completed, row 0 carries key "1".
      for(int i = 0; i < GameScreen.tasks.size(); ++i) {
         Task task;
         if(!(task = (Task)GameScreen.tasks.elementAt(i)).completed) {
            this.menu.addItem(String.valueOf(i), task.name);
         }
      }

      this.menu.setWrap(true);
      this.menu.setColors(15921223, 16711680);
      // With no open tasks, no description panel is built, and paint and handleKey both skip the
      // menu.
      if(this.menu.getCount() > 0) {
         int index = Integer.parseInt(this.menu.getSelectedItem());
         Task task = (Task)GameScreen.tasks.elementAt(index);
         this.descPanel = new TextBox(task.getStatusText(), 136, 60, 4, null, false);
         this.descPanel.setTextColor(16777215);
      }

      super.enter(screen);
   }

   public final void paint(Graphics g) {
      // Wraps the scroll once it passes the slogan's length times the width of one wide character,
      // an estimate of the text width.
      if(this.scrollOffset >= this.font.charWidth('\u56fd') * this.slogan.length()) {
         this.scrollOffset = 0;
      }

      // Moves 3 pixels per frame; offset % 4 makes the two arrow sprites bob 0–3 pixels in
      // opposite directions.
      this.scrollOffset += 3;
      baseState.paint(g);
      UiHelper.tileImage(g, UiHelper.dimOverlay, 0, 0, screenWidth, screenHeight);
      sprites[0].draw(g, -30, -33);
      sprites[0].nextFrame();
      sprites[1].draw(g, -110, -60 + this.scrollOffset % 4);
      sprites[1].nextFrame();
      sprites[2].draw(g, -110, -140 - this.scrollOffset % 4);
      sprites[2].nextFrame();
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(images[1], screenWidth - 10, screenHeight - 8, 40);
      // The slogan is clipped to a 162×17 strip and starts at the screen centre, sliding left.
      g.setClip(36, 210, 162, 17);
      g.setFont(this.font);
      g.setColor(16777215);
      g.drawString(this.slogan, screenWidth / 2 - this.scrollOffset, 211, 0);
      if(this.menu.getCount() > 0) {
         g.setClip(0, 0, screenWidth, screenHeight);
         // The highlight is anchored top-centre (17) and moves down by its height plus 5 for each
         // selected row.
         g.drawImage(images[0], screenWidth >> 1, 68 + (images[0].getHeight() + 5) * this.menu.getSelected(), 17);
         this.descPanel.startScroll();
         this.menu.paint(g, 50, 71);
         // The description is clipped to the band from y 152 to 202.
         g.setClip(0, 152, screenWidth, 50);
         this.descPanel.paint(g, 50, 130);
      }

   }

   public final void handleKey(int keyCode) {
      int gameAction = canvas.getGameAction(keyCode);
      if(keyCode == lhq.j2me.game.GameCanvas.softKeyRight) {
         this.finish();
      } else if(this.menu.getCount() >= 1) {
         if(GameScreen.tasks.size() > 0) {
            if(gameAction == 1) {
               this.menu.moveUp();
               int index = Integer.parseInt(this.menu.getSelectedItem());
               System.out.println(index);
               Task task = (Task)GameScreen.tasks.elementAt(index);
               this.descPanel = new TextBox(task.getStatusText(), 136, 60, 4, null, false);
               this.descPanel.setTextColor(16777215);
            } else if(gameAction == 6) {
               this.menu.moveDown();
               int index = Integer.parseInt(this.menu.getSelectedItem());
               Task task = (Task)GameScreen.tasks.elementAt(index);
               this.descPanel = new TextBox(task.getStatusText(), 136, 60, 4, null, false);
               this.descPanel.setTextColor(16777215);
            }
         }

      }
   }
}
