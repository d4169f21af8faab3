/*
 * Loads game resources off the paint thread for a LoadingScreen and hands back the screen to show
 * next. It marks the owner started, then branches on the owner's mode. Mode 1 resets the battle
 * state and opens the world map at a chosen node. Mode 2 drops nearly every static sprite, image
 * and table so the main menu starts from nothing. Any other mode enters a named map at a start
 * point. The ready state is set only after loadedScreen is assigned; any exception skips it and is
 * reported through GameScreen's error flag and message.
 */
package game;

import lhq.j2me.game.ScriptPlayer;
import lhq.j2me.game.Sprite;
import lhq.j2me.game.TileMap;

/**
 * Background loading task driven by the loading screen.
 *
 * Depending on the loading mode it either enters a map, switches to the world map,
 * or clears most game state when returning to the main menu.
 */
final class LoadTask
    implements Runnable
{
	/** The screen this task reports progress and results to */
    private final LoadingScreen owner;
    /**
     * Package-private: only code in this package can create the task, normally the loading screen
     * it reports to.
     */
    LoadTask(LoadingScreen screen)
    {
        owner = screen;
    }

    public final void run()
    {
        try
        {
            // Set before any loading work, so the owner can tell the task is already running even
            // if a later step throws.
            LoadingScreen.setStarted(owner, true);
            switch(LoadingScreen.getMode(owner))
            {
            case 1: // world map
            	System.out.println(1111);
            	GameScreen.getInstance().resetState();
                // The tile cache is emptied and a collection is requested before the world map
                // allocates its own images; System.gc is only a request, and the short sleep gives
                // it time to run.
                TileMap.clearCache();
                System.gc();
                Thread.sleep(100L);
                // Called first so the world map instance exists before its static selectNode runs
                // on the owner's group and index.
                WorldMapScreen.getInstance();
                WorldMapScreen.selectNode(LoadingScreen.getNodeGroup(owner), LoadingScreen.getNodeIndex(owner));
                owner.loadedScreen = WorldMapScreen.getInstance();
                break;
            case 2: // main menu
            	System.out.println(2222);
                ScriptPlayer.variables.clear();
                // The skill slots are emptied while the hero is still reachable, because the hero
                // reference is dropped a few lines below.
                for (int i = 0; i < GameScreen.hero.skillSlots.length; i++) {
                    GameScreen.hero.skillSlots[i] = null;
                }
                GameScreen.getInstance().resetState();
                // Each sprite is passed to Sprite.release before its field is nulled, so its
                // resources are freed rather than just left unreferenced.
                Sprite.release(GameScreen.hero.sprite);
                GameScreen.hero.sprite = null;
                GameScreen.hero = null;
                if (GameScreen.map != null)
                {
                    GameScreen.map.release();
                    GameScreen.map = null; 
                }
                for (int i = 0; i < GameScreen.uiImages.length; i++)
                {
                    GameScreen.uiImages[i] = null;
                }

                GameScreen.uiImages = null;
                Sprite.release(GameScreen.attackEffect);
                GameScreen.attackEffect = null;
                GameScreen.numFont = null;
                Sprite.release(GameScreen.comboHundredsSprite);
                GameScreen.comboHundredsSprite = null;
                Sprite.release(GameScreen.comboOnesSprite);
                GameScreen.comboOnesSprite = null;
                Sprite.release(GameScreen.comboLabelSprite);
                GameScreen.comboLabelSprite = null;
            	// Pending tasks are cleared so none carry over into the next game from the menu.
            	GameScreen.tasks.removeAllElements();           	
                if (KeyTutorialScreen.alertImage != null)
                {
                	KeyTutorialScreen.alertImage = null;
                }
                if (AlertScreen.alertImage != null)
                {
                	AlertScreen.alertImage = null;
                }
                if(MessageDialog.uiSprites != null)
                {
                	for(int j = 0; j < MessageDialog.uiSprites.length; j++)
                	{
                		Sprite.release(MessageDialog.uiSprites[j]);
                		MessageDialog.uiSprites[j] = null;
                	}
                	MessageDialog.uiSprites = null;
                }               
                Sprite.release(WorldMapScreen.background);
                WorldMapScreen.background = null;
                Sprite.release(WorldMapScreen.nodeIcon);
                WorldMapScreen.nodeIcon = null;
                Sprite.release(WorldMapScreen.cursor);
                WorldMapScreen.cursor = null;
                WorldMapScreen.tile = null;               
                if(TaskScreen.sprites != null)
                {
                	for(int j = 0; j < TaskScreen.sprites.length; j++)
                	{
                		Sprite.release(TaskScreen.sprites[j]);
                		TaskScreen.sprites[j] = null;
                    }
                	TaskScreen.sprites = null;
                }
                for (int j = 0; j < TaskScreen.images.length; j++)
                {
                	TaskScreen.images[j] = null;
                }
                TaskScreen.images = null;
                if (MainMenuScreen2.scene != null)
                {
                	Sprite.release(MainMenuScreen2.scene);
                	MainMenuScreen2.scene = null;
                }
                for (int j = 0; j < MainMenuScreen2.buttonImages.length; j++)
                {
                    MainMenuScreen2.buttonImages[j] = null;
                }
                MainMenuScreen2.buttonImages = null;
                if (MainMenuScreen2.scene != null) {
                	Sprite.release(MainMenuScreen2.scene);
                	MainMenuScreen2.scene = null;
                	MainMenuScreen2.scene = null;
                }
                // The static lookup tables are nulled so they are rebuilt when a new game starts.
                game.Item.items = null;
                game.LevelInfo.byKey = null;
                game.Task.tasks = null;
                game.Equipment.table = null;
                TileMap.clearCache();
                System.gc();
                Thread.sleep(100L);
                owner.loadedScreen = MainMenuScreen.getInstance();
                break;
            default: // enter a map
            	System.out.println(3333);
            	// The map name and start coordinates come from the owner; enterMap does the actual
            	// loading.
            	GameScreen.getInstance().enterMap(LoadingScreen.getName(owner), LoadingScreen.getStartX(owner), LoadingScreen.getStartY(owner));
            	owner.loadedScreen = GameScreen.getInstance();
                break;
            }
            // Runs only when the switch finishes without an exception, after loadedScreen is
            // already set.
            LoadingScreen.setStateReady(owner, 1);
            System.out.println("--------------------------------");
            System.out.println("loadEnd");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            GameScreen.errorFlag = true;
            GameScreen.errorMessage = "loadrun" + e.toString();
        }
    }
}
