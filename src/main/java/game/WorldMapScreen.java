/*
 * World-map screen. loadMapData parses /bigmap.xml once into LevelInfo.byKey (keyed "group_idx")
 * and LevelInfo.list. In each node, id and slot hold the x and y position, title holds loadmap,
 * subtitle holds name, sceneName holds shuoming, and note, label, tip and info hold the up, down,
 * left and right neighbour keys. enter picks the current node and wraps its text. paint draws the
 * map, icons for available nodes, the cursor and a description box that opens beside the cursor.
 * handleKey moves to an available neighbour, or on fire starts loading the level described by
 * title.
 */
package game;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldMapScreen extends lhq.j2me.game.GameState {
   private static WorldMapScreen instance;
   private static Font font = Font.getFont(0, 0, 8);
   public static lhq.j2me.game.Sprite background;
   public static lhq.j2me.game.Sprite nodeIcon;
   public static lhq.j2me.game.Sprite cursor;
   /**
    * Group passed to isAvailable to filter both the drawn icons and the allowed moves.
    */
   private static int currentGroup;
   private static LevelInfo currentNode;
   /**
    * Wrapped description lines as char arrays; the first is the node's name.
    */
   private Vector descLines;
   private int textScroll;
   /**
    * Full box size; boxShownW/boxShownH are the currently opened part, reset to 0 by
    * refreshDescription.
    */
   private int boxWidth = 100;
   private int boxHeight = 100;
   private int boxShownW;
   private int boxShownH;
   public static Image tile;

   public static WorldMapScreen getInstance() {
      if(instance == null) {
         instance = new WorldMapScreen();
      }

      return instance;
   }

   private WorldMapScreen() {
      loadMapData();
   }

   public static void loadMapData() {
      // Guarded by byKey, so a parse error leaves whatever nodes were read and is not retried; the
      // error text goes to GameScreen's error fields.
      if(LevelInfo.byKey == null) {
         LevelInfo.byKey = new Hashtable();
         LevelInfo.list = new Vector();

         try {
            XmlReader data = new XmlReader("/bigmap.xml");

            while(data.findNextElement("map")) {
               LevelInfo node;
               (node = new LevelInfo()).stage = Integer.parseInt(data.getAttribute("group"));
               node.index = Integer.parseInt(data.getAttribute("idx"));
               node.id = Integer.parseInt(data.getAttribute("x"));
               node.slot = Integer.parseInt(data.getAttribute("y"));
               node.title = data.getAttribute("loadmap");
               node.subtitle = data.getAttribute("name");
               node.sceneName = data.getAttribute("shuoming");
               node.note = data.getAttribute("up");
               node.label = data.getAttribute("down");
               node.tip = data.getAttribute("left");
               node.info = data.getAttribute("right");
               // Group 2, idx 3 is stored under "2_3".
               LevelInfo.byKey.put(node.stage + "_" + node.index, node);
               LevelInfo.list.addElement(node);
            }
         } catch (Exception e) {
            e.printStackTrace();
            GameScreen.errorFlag = true;
            GameScreen.errorMessage = "scnMap" + e.toString();
         }
      }

      if(tile == null) {
         // A 19×19 image repeated to fill the description box.
         tile = UiHelper.createTintedImage(19, 19, 0, 80);
      }

   }

   public static void selectNode(int group, int index) {
      // Loaded once; nodeIcon and cursor are copies of the map sprite set to other actions.
      if(background == null) {
         background = lhq.j2me.game.Sprite.load("wmap.an");
         background.setAction("wmap_map", 0);
         nodeIcon = background.copy();
         nodeIcon.setAction("wmap_ld", 0);
         cursor = background.copy();
         cursor.setAction("wmap_gb", 0);
      }

      currentGroup = group;
      // Falls back to group 1, index 0 when the requested node doesn't exist.
      if((currentNode = LevelInfo.getByStageIndex(group, index)) == null) {
         currentNode = LevelInfo.getByStageIndex(1, 0);
      }

   }

   public final void enter(lhq.j2me.game.GameState previousScreen, int group, int index) {
      selectNode(group, index);
      this.refreshDescription();
      super.enter((lhq.j2me.game.GameState)null);
   }

   public final void paint(Graphics g) {
      background.draw(g, 0, 0);

      // Icons are placed by setting the sprite's x and y and drawing with zero offset.
      for(int i = 0; i < LevelInfo.list.size(); ++i) {
         LevelInfo node;
         if((node = (LevelInfo)LevelInfo.list.elementAt(i)).isAvailable(currentGroup)) {
            nodeIcon.x = node.id;
            nodeIcon.y = node.slot;
            nodeIcon.draw(g, 0, 0);
         }
      }

      cursor.x = currentNode.id;
      cursor.y = currentNode.slot;
      cursor.draw(g, 0, 0);
      cursor.nextFrame();
      int boxX = currentNode.id + 10;
      int boxY = currentNode.slot + 10;
      if(this.descLines != null && this.descLines.size() >= 1) {
         // The description box grows a little each frame until it reaches full size
         if((this.boxShownW += 16) >= this.boxWidth) {
            this.boxShownW = this.boxWidth;
         }

         if((this.boxShownH += 16) >= this.boxHeight) {
            this.boxShownH = this.boxHeight;
         }

         // This first clip assumes the box opens down and to the right of the node.
         g.setClip(boxX, boxY, this.boxShownW, this.boxShownH);
         boolean alignRight = false;
         boolean alignBottom = false;
         // The box flips to the node's left when it would pass screenWidth − 10, and is clamped to
         // x = 1; with width 240 and the node at x 180, boxX goes from 190 to 90.
         if(boxX + this.boxWidth > screenWidth - 10) {
            if((boxX -= this.boxWidth) < 1) {
               boxX = 1;
            }

            alignRight = true;
         }

         if(boxY + this.boxHeight > screenHeight - 10) {
            if((boxY -= this.boxHeight) < 1) {
               boxY = 1;
            }

            alignBottom = true;
         }

         // When flipped, the clip is anchored to the far edge so the box still grows outward from
         // the node's side.
         if(alignRight && alignBottom) {
            g.setClip(boxX + this.boxWidth - this.boxShownW, boxY + this.boxHeight - this.boxShownH, this.boxShownW, this.boxShownH);
         } else if(alignRight) {
            g.setClip(boxX + this.boxWidth - this.boxShownW, boxY, this.boxShownW, this.boxShownH);
         } else if(alignBottom) {
            g.setClip(boxX, boxY + this.boxHeight - this.boxShownH, this.boxShownW, this.boxShownH);
         }

         g.setFont(font);
         // 100/19 + 1 = 6 columns, i.e. 114 pixels, cover the 100-pixel width; the clip hides the
         // overflow.
         int columns = this.boxWidth / tile.getWidth() + 1;
         int rows = this.boxHeight / tile.getHeight() + 1;
         int rowY = boxY;

         for(int row = 0; row < rows; ++row) {
            for(int column = 0; column < columns; ++column) {
               g.drawImage(tile, boxX + column * tile.getWidth(), rowY, 0);
            }

            rowY += tile.getHeight();
         }

         g.setColor(13674287);
         if(alignRight && alignBottom) {
            g.drawRect(boxX + this.boxWidth - this.boxShownW, boxY + this.boxHeight - this.boxShownH, this.boxShownW - 1, this.boxShownH - 1);
         } else if(alignRight) {
            g.drawRect(boxX + this.boxWidth - this.boxShownW, boxY, this.boxShownW - 1, this.boxShownH - 1);
         } else if(alignBottom) {
            g.drawRect(boxX, boxY + this.boxHeight - this.boxShownH, this.boxShownW - 1, this.boxShownH - 1);
         } else {
            g.drawRect(boxX, boxY, this.boxShownW - 1, this.boxShownH - 1);
         }

         int textHeight;
         // Text scrolls only when its height reaches boxHeight − 10 (90) and the box is fully
         // open; with 16 pixels per line, six lines give 96. Otherwise it stays 4 pixels from the
         // top.
         if((textHeight = this.descLines.size() * (font.getHeight() + 2)) >= this.boxHeight - 10 && this.boxShownW >= this.boxWidth && this.boxShownH >= this.boxHeight) {
            // Moves up 1 pixel per frame; once fully above the top, it restarts at the bottom
            // edge.
            if(--this.textScroll < -textHeight) {
               this.textScroll = this.boxHeight;
            }

            g.setClip(boxX + 2, boxY + 2, this.boxShownW - 4, this.boxShownH - 4);
         } else {
            this.textScroll = 4;
         }

         int lineY = this.textScroll + boxY;

         for(int i = 0; i < this.descLines.size(); ++i) {
            char[] text = (char[])this.descLines.elementAt(i);
            // The first line (the name) uses a different colour from the white body.
            if(i == 0) {
               g.setColor(15921223);
            } else {
               g.setColor(16777215);
            }

            g.drawChars(text, 0, text.length, boxX + 4, lineY, 0);
            lineY += font.getHeight() + 2;
         }

      }
   }

   public final void handleKey(int keyCode) {
      int gameAction;
      LevelInfo next;
      // MIDP game actions 1, 6, 2 and 5 (up, down, left, right) follow the node's note, label, tip
      // and info keys respectively, moving only to a node that exists and is available.
      if((gameAction = canvas.getGameAction(keyCode)) == 1) {
         if((next = LevelInfo.getByKey(currentNode.note)) != null && next.isAvailable(currentGroup)) {
            currentNode = next;
            this.refreshDescription();
         }

      } else if(gameAction == 6) {
         if((next = LevelInfo.getByKey(currentNode.label)) != null && next.isAvailable(currentGroup)) {
            currentNode = next;
            this.refreshDescription();
         }

      } else {
         if(gameAction == 2) {
            if((next = LevelInfo.getByKey(currentNode.tip)) != null && next.isAvailable(currentGroup)) {
               currentNode = next;
               this.refreshDescription();
            }
         } else if(gameAction == 5) {
            if((next = LevelInfo.getByKey(currentNode.info)) != null && next.isAvailable(currentGroup)) {
               currentNode = next;
               this.refreshDescription();
            }
         } else if(gameAction == 8) {
            // title is split on commas: for "town,120,80", beginNamed receives "town", 120 and 80.
            String[] parts = lhq.j2me.game.Sprite.split(currentNode.title, ',');
            LoadingScreen.getInstance().beginNamed(this, parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
         }

      }
   }

   /**
    * Wraps the name and description to 88 pixels (box width minus 12), then collapses the box to
    * zero so it opens again for the new node.
    */
   private void refreshDescription() {
      String fullText = currentNode.subtitle + "\n" + currentNode.sceneName;
      this.descLines = UiHelper.wrapText(fullText, font, this.boxWidth - 12);
      this.textScroll = 4;
      this.boxShownW = 0;
      this.boxShownH = 0;
   }
}
