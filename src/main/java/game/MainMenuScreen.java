/*
 * Runs the title menu as a single shared state with three display modes chosen in paint and
 * handleKey: the normal menu, an exit confirmation, and a closing image with two soft-key buttons.
 * In the normal menu the left and right game actions cycle the selection through seven entries,
 * and fire starts a new game, restores a saved game from GameCanvas.gameDb, opens an external
 * link, opens the music menu or a help page, or asks to exit. Restoring rebuilds the hero,
 * equipment, items, passed levels, tasks and script variables before handing the map name and
 * position to LoadingScreen.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lhq.j2me.game.GameCanvas;
import lhq.j2me.game.GameState;
import lhq.j2me.game.ScriptPlayer;
import lhq.j2me.game.Sprite;

public final class MainMenuScreen extends GameState {
    private static MainMenuScreen instance;
    public int selected;
    private Image lastImage;
    private static Image bgImage;
    private static Image titleImage;
    private boolean exitConfirm;

    public static MainMenuScreen getInstance() {
        if (instance == null) {
            instance = new MainMenuScreen();
        }
        return instance;
    }

    private MainMenuScreen() {
    }

    public final void enter(GameState previous) {
        super.enter(previous);
    }

    public final void update() {
    }

    public final void handleCommand(int command) {
        currentState = this;
        if ("sound".equals(null)) {
            if (command == 0) {
                MusicPlayer.play("/0.mid", -1);
            } else {
                MusicPlayer.stop();
            }
        } else if ("exit".equals(null) && command == 0) {
            MusicPlayer.stop();
            GameCanvas.stop();
        }

    }

    public final void paint(Graphics g) {
        // Exit confirmation takes priority over the closing image, which in turn replaces the
        // menu.
        if (exitConfirm) {
            g.setColor(16777215);
            g.drawString("确定要退出游戏吗？", screenWidth >> 1, screenHeight >> 1,
                    32 | 1);
            g.drawString("确定", 10, screenHeight - 10, 32 | 4);
            g.drawString("返回", screenWidth - 10, screenHeight - 10, 32 | 8);
        } else if (lastImage != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(lastImage, 0, 0, 0);
        } else {
            try {
                // Images are loaded lazily and dropped again by clearImages when a game starts, so
                // a return to the menu loads them anew.
                if (bgImage == null) {
                    bgImage = Image.createImage("/main.png");
                }
                if (titleImage == null) {
                    titleImage = Image.createImage("/mainwz.png");
                }
            } catch (IOException ex) {
                IOException error = ex;
                ex.printStackTrace();
                GameScreen.errorFlag = true;
                GameScreen.errorMessage = new StringBuffer().append("startPaint")
                        .append(error.toString()).toString();
            }

            g.drawImage(bgImage, 0, 0, 0);
            // the title strip holds 7 entries stacked vertically; only the selected one is visible
            g.setClip(screenWidth - titleImage.getWidth() >> 1, screenHeight - 55, titleImage.getWidth(),
                    titleImage.getHeight() / 7);
            // The clip is centred horizontally, as >> binds looser than minus, and one seventh of
            // the strip high; shifting the image up by selected sevenths brings that entry into
            // it, e.g. a 210-pixel strip with selected 2 shows rows 60 to 89.
            g.drawImage(titleImage, screenWidth >> 1, screenHeight - 55 - selected * titleImage.getHeight() / 7,
                    16 | 1);
        }
    }

    public final void handlePointer(int x, int y) {
        if (lastImage != null) {
            // Two fixed rectangles near the bottom act as the left and right soft keys, only while
            // the closing image is shown.
            if (x > 9 && x < 61 && y > 282 && y < 309) {
                handleKey(GameCanvas.softKeyLeft);
                return;
            }

            if (x > 175 && x < 227 && y > 282 && y < 309) {
                handleKey(GameCanvas.softKeyRight);
            }
        }

    }

    public final void handleKey(int keyCode) {
        if (exitConfirm) {
            // Confirming loads /last.png and switches to the closing image; if it fails to load,
            // lastImage stays null and the menu returns.
            if (keyCode == GameCanvas.softKeyLeft) {
                try {
                    lastImage = Image.createImage("/last.png");
                } catch (IOException ex) {
                    IOException error = ex;
                    ex.printStackTrace();
                }

                exitConfirm = false;
                return;
            }

            if (keyCode == GameCanvas.softKeyRight) {
                exitConfirm = false;
            }

        } else if (lastImage != null) {
            // On the closing image either soft key ends the program; the left one first asks the
            // platform to open the link.
            if (keyCode == GameCanvas.softKeyLeft) {
                try {
                    midlet.platformRequest("http://games.example/gamecms/go/jpgd");
                } catch (Exception ex) {
                    Exception error = ex;
                    ex.printStackTrace();
                    GameScreen.errorFlag = true;
                    GameScreen.errorMessage = new StringBuffer().append("lianwang")
                            .append(error.toString()).toString();
                }

                GameCanvas.stop();
            } else if (keyCode == GameCanvas.softKeyRight) {
                GameCanvas.stop();
            }

        } else {
            int gameAction;
            // MIDP game actions: 2 is LEFT, 5 is RIGHT and 8 is FIRE; the selection wraps between
            // 0 and 6.
            if ((gameAction = canvas.getGameAction(keyCode)) == 2) {
                if (--selected < 0) {
                    selected = 6;
                }

            } else if (gameAction == 5) {
                if (++selected > 6) {
                    selected = 0;
                }

            } else if (gameAction == 8) {
                int index;
                if (selected == 0) {
                    GameScreen.hero = null;
                    // A new game clears the hero and starts loading the CG1.m map at (25, 233)
                    // with no previous state.
                    LoadingScreen.getInstance().beginNamed(null, "CG1.m", 25, 233);
                    clearImages();
                } else {
                    if (selected == 1) {
                        String mapName;
                        // With no saved map, continuing falls back to the new-game load but leaves
                        // GameScreen.hero and the cached images untouched.
                        if ((mapName = GameCanvas.gameDb.getString("map")) == null) {
                            LoadingScreen.getInstance().beginNamed(null, "CG1.m", 25, 233);
                            return;
                        }

                        GameScreen.hero = new Hero(null);
                        // Saved hero record: level, experience, health, mana, bonus, money, then
                        // the x and y to place the hero at.
                        int[] heroData = GameCanvas.gameDb.getInts("heromsg");
                        GameScreen.hero.level = heroData[0];
                        GameScreen.hero.experience = heroData[1];
                        GameScreen.hero.health = heroData[2];
                        GameScreen.hero.mana = heroData[3];
                        GameScreen.hero.bonus = heroData[4];
                        GameScreen.hero.money = heroData[5];
                        int startX = heroData[6];
                        int startY = heroData[7];

                        for (int slot = 0; slot < GameScreen.hero.skillSlots.length; ++slot) {
                            int[] equipData;
                            // Each slot's record is type, level, a value stored into the static
                            // Equipment.lastValue, and attack; as the loop runs over all slots,
                            // only the last saved slot's value remains there.
                            if ((equipData = GameCanvas.gameDb
                                    .getInts(new StringBuffer().append("zhuangbei").append(slot).toString())) != null) {
                                GameScreen.hero.skillSlots[slot] = Equipment.getCopy(equipData[0], equipData[1]);
                                Equipment.lastValue = equipData[2];
                                GameScreen.hero.skillSlots[slot].attack = equipData[3];
                            } else {
                                GameScreen.hero.skillSlots[slot] = null;
                            }
                        }

                        String currentSlot;
                        if ((currentSlot = GameCanvas.gameDb.getString("curzb")) != null) {
                            // The saved current-slot string is an index into skillSlots.
                            GameScreen.hero.target = GameScreen.hero.skillSlots[Integer.parseInt(currentSlot)];
                        } else {
                            GameScreen.hero.target = null;
                        }

                        GameScreen.hero.items.removeAllElements();
                        int[] itemData;
                        if ((itemData = GameCanvas.gameDb.getInts("daoju")) != null) {
                            // Items are stored as id and count pairs.
                            for (index = 0; index < itemData.length; index += 2) {
                                Item item = Item.createItem(itemData[index],
                                        itemData[index + 1]);
                                GameScreen.hero.items.addElement(item);
                            }
                        }

                        String[] passedMaps = GameCanvas.gameDb.getStrings("okmaps");
                        WorldMapScreen.loadMapData();

                        for (index = 0; index < passedMaps.length; ++index) {
                            LevelInfo level;
                            if ((level = LevelInfo.getByKey(passedMaps[index])) != null) {
                                level.passed = true;
                            }
                        }

                        WorldMapScreen.loadMapData();
                        String[] taskData;
                        if ((taskData = GameCanvas.gameDb.getStrings("task")) != null) {
                            for (index = 0; index < taskData.length; index += 4) {
                                Task task;
                                (task = Task.get(taskData[index])).completed = "1"
                                        .equals(taskData[index + 1]);
                                task.ready = "1".equals(taskData[index + 2]);
                                task.progress = Sprite.split(taskData[index + 3], ',');
                                GameScreen.tasks.addElement(task);
                            }
                        }

                        String[] scriptData;
                        if ((scriptData = GameCanvas.gameDb.getStrings("scriptv")) != null) {
                            for (index = 0; index < scriptData.length; index += 2) {
                                // Script variables come as name and value pairs.
                                ScriptPlayer.variables.put(scriptData[index], scriptData[index + 1]);
                            }
                        }

                        // This menu is passed as the previous state, unlike the new-game path,
                        // which passes null.
                        LoadingScreen.getInstance().beginNamed(this, mapName, startX, startY);
                        clearImages();
                    } else {
                        if (selected == 2) {
                            try {
                                midlet.platformRequest("http://games.example/gamecms/go/jpgd");
                            } catch (Exception ex) {
                                Exception error = ex;
                                ex.printStackTrace();
                                GameScreen.errorFlag = true;
                                GameScreen.errorMessage = new StringBuffer().append("lianwang1")
                                        .append(error.toString()).toString();
                            }

                            GameCanvas.stop();
                            return;
                        }

                        if (selected == 3) {
                            MusicMenu.getInstance().enter(this);
                        } else if (selected == 4) {
                            // Entries 4 and 5 open the same help screen on pages 1 and 0.
                            HelpScreen.getInstance().open(this, 1);
                        } else if (selected == 5) {
                            HelpScreen.getInstance().open(this, 0);
                        } else if (selected == 6) {
                            exitConfirm = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops the image references so their memory can be reclaimed while a game runs; paint reloads
     * the two static ones on demand.
     */
    private void clearImages() {
        lastImage = null;
        bgImage = null;
        titleImage = null;
    }
}
