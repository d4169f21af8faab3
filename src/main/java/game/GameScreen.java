/*
 * Runs the in-map play screen. Entering a map loads animation files, enemy stats and shared
 * assets, builds the tile map, and registers one controller per enemy entry in that type's static
 * list. It then places the hero and starts the map script. Each update tick moves the hero,
 * updates every enemy inside the map bounds, counts combos, pulls drops to the hero and runs
 * script 700 once no enemy remains in bounds; paint then draws the map, HUD, floating texts and
 * effects. Keys drive movement, attack chains and skills, handleCommand serves script commands,
 * and saveGame writes progress to GameCanvas.gameDb, all through static state that resetState
 * clears before each map.
 */
package game;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lhq.j2me.game.GameCanvas;
import lhq.j2me.game.GameState;
import lhq.j2me.game.ScriptPlayer;
import lhq.j2me.game.Sprite;
import lhq.j2me.game.TileMap;

/**
 * Holds a single shared instance that acts as the GameState other screens and scripts return to;
 * nearly all data lives in static fields, so it survives between calls and between maps until
 * resetState clears it.
 */
public final class GameScreen extends GameState {

    private static GameScreen instance;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so
     * comparisons such as currentState == this in handleKey work.
     */
    public static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
        }
        return instance;
    }

    /**
     * Small plain system font, set before any text is drawn in paint and again on the error
     * screen.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Current tile map; it is null before the first enterMap and right after resetState, and
     * update and paint return at once while it is null.
     */
    public static TileMap map;
    private static String mapName;
    /**
     * Text searched by map name in enterMap; when the name is found, the text between the
     * following "pkg:" and ">" names the package the map is built from.
     */
    private static String savedMapData;

    /**
     * Map sprites with collision boxes that are not enemies; hitsBlocker tests against these.
     */
    private static Vector blockers = new Vector();

    public static Hero hero;
    public static Image[] uiImages;
    /**
     * Filled once from /enemy.xml on the first enterMap and kept for later maps; each key is the
     * anim file plus "_" plus level, such as "tw1.an_2", and each value is {attack, defend, hp,
     * drop} as strings.
     */
    public static Hashtable enemyStats;    //怪物属性表
    /**
     * Counted down once per paint; while it is above zero the view offset is jolted and
     * attackEffect is drawn over the screen.
     */
    public static int shakeTimer = 0;
    public static Sprite attackEffect;
    private static Sprite transformEffect;
    /**
     * Map sprites that paint removes from the map, via toggleSprite, once their action has
     * finished.
     */
    private static Vector dropItems = new Vector();
    /**
     * Dropped items moving towards the hero; update advances them and hands them to the hero on
     * arrival.
     */
    private static Vector flyingDrops = new Vector();
    private static Vector pendingEffects = new Vector();
    /**
     * Tasks accepted through the acceptTask script command, in the order accepted.
     */
    public static Vector tasks = new Vector();

    /**
     * Recomputed every update; true when no enemy of any list lies strictly inside the map bounds,
     * which also holds on a map with no enemies.
     */
    public static boolean allMonstersDead = false;

    /**
     * Highest comboCount reached on this map; reset by resetState.
     */
    private static int maxCombo;
    public static int combo;
    /**
     * Hits counted in the current chain; it returns to zero after more than 10 update ticks
     * without a hit.
     */
    public static int comboCount;
    public static int comboIdleTicks = 0;
    /**
     * Floating combo counters, each int[]{count, worldX, worldY, startY}; paint raises worldY and
     * drops the entry once it has risen more than 70 pixels.
     */
    private static Vector comboTexts = new Vector();
    public static Vector effectSprites = new Vector();
    /**
     * Floating item-name texts, each int[]{itemId, screenX, screenY, framesLeft}; the coordinates
     * are already screen-relative when the entry is added.
     */
    private static Vector damageTexts = new Vector();

    public static Sprite comboHundredsSprite;
    public static Sprite comboOnesSprite;
    public static Sprite comboLabelSprite;

    /**
     * Makes the end-of-map script 700 run only once per map; resetState clears it.
     */
    private static boolean endTriggered = false;

    /**
     * Enemy health bar shown at the top right; paint drops it 5000 ms after its lastHitTime.
     */
    public static HealthBar hintSprite;
    /**
     * While non-null, the item key (9) in useSkill does nothing.
     */
    public static SlidingSprite modalPanel;

    /**
     * Ticks left before control returns to the script player; set by the backtime command and
     * counted down in update.
     */
    private static int backTimer = 0;
    /**
     * Set when a resource fails to load; paint then covers the screen in white and shows
     * errorMessage.
     */
    public static boolean errorFlag;
    public static String errorMessage = null;

    private GameScreen() {
    }

    /**
     * Frees the world-map sprites and the old tile map, and empties every per-map list, including
     * each enemy type's static registry, so enterMap starts from nothing; hero, enemyStats, tasks
     * and loaded images are kept.
     */
    public static void resetState() {
        Sprite.release(WorldMapScreen.background);
        WorldMapScreen.background = null;
        Sprite.release(WorldMapScreen.nodeIcon);
        WorldMapScreen.nodeIcon = null;
        Sprite.release(WorldMapScreen.cursor);
        WorldMapScreen.cursor = null;

        // The old map's resources are released before the field is cleared, so enterMap can
        // replace it.
        if (map != null) {
            map.release();
            map = null;
        }
        endTriggered = false;
        long now = System.currentTimeMillis();
        maxCombo = 0;
        combo = 0;
        comboCount = 0;
        comboTexts.removeAllElements();
        effectSprites.removeAllElements();
        damageTexts.removeAllElements();
        flyingDrops.removeAllElements();
        pendingEffects.removeAllElements();
        dropItems.removeAllElements();
        blockers.removeAllElements();
        // Each enemy type keeps its own static list; all ten are emptied here, so enemies of an
        // old map are never updated on the next one.
        EnemyController.all.removeAllElements();
        Enemy.enemies.removeAllElements();
        CombatUnit.units.removeAllElements();
        Wanderer.registry.removeAllElements();
        GuardMover.entries.removeAllElements();
        BattleUnitAlt.activeUnits.removeAllElements();
        MonsterAgent.allEnemies.removeAllElements();
        BattleUnit.activeUnits.removeAllElements();
        MinionAi.instances.removeAllElements();
        BossAi.instances.removeAllElements();
    }

    /**
     * Builds a map and its entities, then positions the hero at the given world coordinates. The
     * steps run in a fixed order: reset, load assets, build the map, create one controller per
     * entry, place the hero, start the map script, center the view, then save. It ends with a
     * one-second sleep on the calling thread.
     */
    public final void enterMap(String mapName, int heroX, int heroY) {
        resetState();

        // Every animation file the map, hero, UI and effects use is loaded here, before any
        // Sprite.load or map entry refers to it.
        TileMap.load("zj01.an");
        TileMap.load("jn.an");
        TileMap.load("jn_hq.an");
        TileMap.load("jn_fq.an");
        TileMap.load("jn_dh.an");
        TileMap.load("jn_gq.an");
        TileMap.load("ui_jiemian.an");
        TileMap.load("ui_jiemian2.an");
        TileMap.load("ui_diaoluowupin.an");
        TileMap.load("ui.an");
        TileMap.load("zdxg.an");
        TileMap.load("guangshu1.an");
        TileMap.load("sg.an");
        TileMap.load("ui_diaoluowupin.an");

        int i;
        GameScreen.mapName = mapName;

        // The stats table is read only once; a failure while parsing leaves whatever rows were
        // read so far and raises errorFlag with a message for paint to show.
        if (enemyStats == null) {
            enemyStats = new Hashtable();
            
            try {
                XmlReader parser = new XmlReader("/enemy.xml");
                while (parser.findNextElement("enemy")) {
                    String name = parser.getAttribute("anim");
                    String level = parser.getAttribute("level");
                    String attack = parser.getAttribute("attack");
                    String defend = parser.getAttribute("defend");
                    String hp = parser.getAttribute("hp");
                    String dropItem = parser.getAttribute("daoju");
                    // The key appends ".an_" to the anim attribute, so for anim "tw1" with level
                    // "2" the key is "tw1.an_2", matching the lookup anim + "_" + level below,
                    // where anim already ends in ".an".
                    enemyStats.put(name + ".an_" + level, new String[]{attack, defend, hp, dropItem});
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorFlag = true;
                errorMessage = "loadenemy" + e.toString();
            }
        }

        //加载数据
        Task.loadAll();
        Item.loadItems();
        Equipment.loadAll();
        MainMenuScreen2.loadAssets();
        WorldMapScreen.loadMapData();
        TaskScreen.loadResources();
        MessageDialog.loadSprites();

        // The hero object persists across maps; only its sprite is reattached when it has none.
        if (hero == null) {
            hero = new Hero(Sprite.load("zj01.an"));
        } else if (hero.sprite == null) {
            hero.bindSprite(Sprite.load("zj01.an"));
        }
        // A hero without a current equipment gets equipment copy (0, 0) both as current equipment
        // and in skill slot 0; saveGame finds the current one by identity in skillSlots.
        if (hero.target == null) {  //默认装备
            hero.target =
                    hero.skillSlots[0] = Equipment.getCopy(0, 0);
        }

        // The three combo sprites are separate loads of the same file, so each can show its own
        // action in the same frame.
        if (comboHundredsSprite == null) {
            comboHundredsSprite = Sprite.load("ui.an");
            comboLabelSprite = Sprite.load("ui.an");
            comboOnesSprite = Sprite.load("ui.an");
        }

        if (attackEffect == null) {
            attackEffect = Sprite.load("zdxg.an");
            attackEffect.setAction("zdxg", 0);
            attackEffect.x = 0;
            attackEffect.y = 0;
        }

        //加载界面图片
        try {
            // Loads /UI1.png to /UI6.png into slots 0 to 5 once; paint uses 0 and 1 as the top and
            // bottom frames, 2 and 3 as the HP and MP fills, and 4 and 5 as bottom-corner pieces.
            if (uiImages == null) {
                uiImages = new Image[6];
                for (i = 0; i < uiImages.length; i++) {
                    uiImages[i] = Image.createImage("/UI" + (1 + i) + ".png");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorFlag = true;
            errorMessage = "loadmap" + e.toString();
        }

        // Null becomes an empty string so the indexOf search below can run.
        if (savedMapData == null) {
            savedMapData = "";
        }
        // If savedMapData holds the map name, the package name is the text after the next "pkg:"
        // up to the following ">", and the map is built from that package; otherwise the map is
        // built from its name alone.
        i = savedMapData.indexOf(mapName);
        if (i != -1) {  //地图在archive里
            i = savedMapData.indexOf("pkg:", i + 1);
            int j = savedMapData.indexOf(">", i + 1);
            String pkg = savedMapData.substring(i + 4, j);
            map = new TileMap(pkg, GameScreen.mapName);
        } else {
            map = new TileMap(GameScreen.mapName);
        }

        EnemyController enemy;
        CombatUnit cenemy;
        Wanderer right;
        BattleUnitAlt Benemy;
        MonsterAgent Cenemy;
        BattleUnit CBenemy;
        BossAi Dbenemy;
        MinionAi Denemy;

        // Each map entry is turned into a controller according to its anfile attribute; entries
        // without anfile are skipped. For each enemy type, level defaults to 1 when absent, and
        // enemyStats must hold a row for that anim and level.
        i = map.getEntryCount();
        for (int count = 0; count < i; count++) {
            String anim = map.getAttribute(count, "anfile");
            if (anim == null) {
                continue;
            }

            if (anim.equals("tw1.an")) {
                enemy = new EnemyController(map.getSprite(count));
                int level = 1;
                String s = map.getAttribute(count, "level");
                if (s != null) {
                    level = Integer.parseInt(s);
                }
                // For anim "tw1.an" at level 3 the key is "tw1.an_3"; fields 0 to 3 give attack,
                // defense, starting hp for the HealthBar, and the drop table string.
                String[] parts = (String[]) enemyStats.get(anim + "_" + level);

                enemy.level = level;
                enemy.attack = Integer.parseInt(parts[0]);
                enemy.defense = Integer.parseInt(parts[1]);
                int hp = Integer.parseInt(parts[2]);
                enemy.name = parts[3];
                enemy.healthBar = new HealthBar(hp, enemy.portrait);

                EnemyController.all.addElement(enemy);
            } else if (anim.equals("db.an") || anim.equals("qb.an")) {
                Enemy Denemy1 = new Enemy(map.getSprite(count));
                int level = 1;
                String s = map.getAttribute(count, "level");
                if (s != null) {
                    level = Integer.parseInt(s);
                }
                String[] parts = (String[]) enemyStats.get(anim + "_" + level);
                Denemy1.level = level;
                Denemy1.attack = Integer.parseInt(parts[0]);
                Denemy1.defense = Integer.parseInt(parts[1]);
                int hp = Integer.parseInt(parts[2]);
                Denemy1.name = parts[3];
                Denemy1.skill = new HealthBar(hp, Denemy1.avatar);

                Enemy.enemies.addElement(Denemy1);
            } else if (anim.equals("tw2.an")) {
                // tw2.an entries get no level or stats; they are only registered.
                right = new Wanderer(map.getSprite(count));
                Wanderer.registry.addElement(right);
            } else if (anim.equals("tw.an")) {
                // Patrol bounds come from leftX and rightX; a missing attribute leaves that bound
                // at 0.
                int leftX = 0;
                int rightX = 0;
                String s;
                if ((s = map.getAttribute(count, "leftX")) != null) {
                    leftX = Integer.parseInt(s);
                }
                if ((s = map.getAttribute(count, "rightX")) != null) {
                    rightX = Integer.parseInt(s);
                }

                GuardMover guardMover = new GuardMover(map.getSprite(count), leftX, rightX);
                GuardMover.entries.addElement(guardMover);
            } else if (anim.equals("ss.an")) {
                cenemy = new CombatUnit(map.getSprite(count));
                int level = 1;
                String s = map.getAttribute(count, "level");
                if (s != null) {
                    level = Integer.parseInt(s);
                }
                String[] parts = (String[]) enemyStats.get(anim + "_" + level);

                cenemy.level = level;
                cenemy.attack = Integer.parseInt(parts[0]);
                cenemy.defense = Integer.parseInt(parts[1]);
                int hp = Integer.parseInt(parts[2]);
                cenemy.name = parts[3];
                cenemy.health = new HealthBar(hp, cenemy.avatar);
                CombatUnit.units.addElement(cenemy);
            } else if (anim.equals("fqboss.an")) {
                Benemy = new BattleUnitAlt(map.getSprite(count));
                int level = 1;
                String s = map.getAttribute(count, "level");
                if (s != null) {
                    level = Integer.parseInt(s);
                }
                String[] parts = (String[]) enemyStats.get(anim + "_" + level);

                Benemy.level = level;
                Benemy.attack = Integer.parseInt(parts[0]);
                Benemy.defense = Integer.parseInt(parts[1]);
                int hp = Integer.parseInt(parts[2]);
                Benemy.ownerName = parts[3];
                Benemy.weapon = new HealthBar(hp, Benemy.avatar);
                BattleUnitAlt.activeUnits.addElement(Benemy);
            } else if (anim.equals("szbboss.an")) {
                Cenemy = new MonsterAgent(map.getSprite(count));
                int level = 1;
                String s = map.getAttribute(count, "level");
                if (s != null) {
                    level = Integer.parseInt(s);
                }
                String[] parts = (String[]) enemyStats.get(anim + "_" + level);
                Cenemy.level = level;
                Cenemy.attack = Integer.parseInt(parts[0]);
                Cenemy.defense = Integer.parseInt(parts[1]);
                int hp = Integer.parseInt(parts[2]);
                Cenemy.name = parts[3];
                Cenemy.target = new HealthBar(hp, Cenemy.avatar);
                MonsterAgent.allEnemies.addElement(Cenemy);
            } else if (anim.equals("ycboss.an")) {
                CBenemy = new BattleUnit(map.getSprite(count));
                int level = 1;
                String s = map.getAttribute(count, "level");
                if (s != null) {
                    level = Integer.parseInt(s);
                }
                String[] parts = (String[]) enemyStats.get(anim + "_" + level);

                CBenemy.level = level;
                CBenemy.attack = Integer.parseInt(parts[0]);
                CBenemy.defense = Integer.parseInt(parts[1]);
                int hp = Integer.parseInt(parts[2]);
                CBenemy.ownerName = parts[3];
                CBenemy.weapon = new HealthBar(hp, CBenemy.avatar);
                BattleUnit.activeUnits.addElement(CBenemy);
            } else if (anim.equals("rcboss.an")) {
                Dbenemy = new BossAi(map.getSprite(count));
                int level = 1;
                String s1 = map.getAttribute(count, "level");
                if (s1 != null) {
                    level = Integer.parseInt(s1);
                }
                String[] parts = (String[]) enemyStats.get(anim + "_" + level);
                Dbenemy.level = level;
                Dbenemy.attack = Integer.parseInt(parts[0]);
                Dbenemy.defense = Integer.parseInt(parts[1]);
                int hp = Integer.parseInt(parts[2]);
                Dbenemy.groupName = parts[3];
                Dbenemy.health = new HealthBar(hp, Dbenemy.avatar);
                BossAi.instances.addElement(Dbenemy);
            } else if (anim.equals("zef.an")) {
                Denemy = new MinionAi(map.getSprite(count));
                int level = 1;
                String s = map.getAttribute(count, "level");
                if (s != null) {
                    level = Integer.parseInt(s);
                }
                String[] parts = (String[]) enemyStats.get(anim + "_" + level);
                Denemy.level = level;
                Denemy.attack = Integer.parseInt(parts[0]);
                Denemy.defense = Integer.parseInt(parts[1]);
                int hp = Integer.parseInt(parts[2]);
                Denemy.groupName = parts[3];
                Denemy.health = new HealthBar(hp, Denemy.avatar);
                MinionAi.instances.addElement(Denemy);
            } else {
                // Other entries become blockers only when their sprite has at least one collision
                // box.
                Sprite sprite = map.getSprite(count);
                if (sprite.boxes != null && sprite.boxes.length > 0) {
                    blockers.addElement(sprite);
                }
            }
        }

        // The hero is set to idle and placed on the map after all entities exist, so the map
        // script started next sees the full scene.
        hero.sprite.x = heroX;
        hero.sprite.y = heroY;
        hero.playIdle();
        map.placeSprite(hero.sprite);

        ScriptPlayer.getInstance().start(map, this);
        KeyTutorialScreen.getInstance().baseState = null;
        // Script 999 runs on every map entry; KeyTutorialScreen's baseState is cleared first, as
        // it is before every runScript call in this class.
        ScriptPlayer.getInstance().runScript(LoadingScreen.getInstance(), 999);

        // Centers the view on the hero; updateScroll applies the offset at once so the first frame
        // is not drawn at the old scroll.
        map.scrollTo(hero.sprite.x - screenWidth / 2, hero.sprite.y - screenHeight / 2);
        map.updateScroll();

        // An automatic save is written each time a map is entered, with the hero already at the
        // new position.
        saveGame();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances one game tick. Order matters: backTimer, transition, hero, all enemy lists, combo,
     * flying drops, scroll, end check.
     */
    public final void update() {
        // backTimer counts down one per tick; when it reaches 0 the hero goes idle and control
        // returns to ScriptPlayer without running this tick. Set to 30, it allows 29 normal ticks
        // and switches on the 30th.
        if (backTimer > 0 && --backTimer < 1) {
            backTimer = 0;
            hero.playIdle();
            currentState = ScriptPlayer.getInstance();
            return;
        }

        if (map == null) {
            return;
        }
        // While the map transition plays, nothing moves.
        if (map.getTransitionState() > 0) {   //转场动画
            return;
        }

        // hitBoxes is cleared before hero.update so that a non-null value afterwards means the
        // hero landed an attack this tick; the combo count below depends on this.
        hero.hitBoxes = null;
        hero.update();
        // At zero or less health the game-over screen takes over before any enemy moves.
        if (hero.health <= 0) {
            GameOverScreen.getInstance().enter(this);
            return;
        }

        EnemyController enemy;

        boolean deadFlag = true;
        int counter;
        // Only enemies strictly inside the map rectangle (x and y above 0 and below width and
        // height) are updated and counted as alive; the same test repeats for each of the enemy
        // lists below.
        for (counter = 0; counter < EnemyController.all.size(); counter++) {
            enemy = (EnemyController) EnemyController.all.elementAt(counter);
            if (enemy.sprite.x > 0 && enemy.sprite.x < map.getWidth()
                    && enemy.sprite.y > 0 && enemy.sprite.y < map.getHeight()) {
                enemy.update(hero);
                
                deadFlag = false;
            }
        }

        for (counter = 0; counter < Enemy.enemies.size(); counter++) {
            Enemy denemy = (Enemy) Enemy.enemies.elementAt(counter);
            if (denemy.sprite.x > 0 && denemy.sprite.x < map.getWidth()
                    && denemy.sprite.y > 0 && denemy.sprite.y < map.getHeight()) {
                denemy.update(hero);
                deadFlag = false;
            }
        }

        for (counter = 0; counter < CombatUnit.units.size(); counter++) {
            CombatUnit cenemy = (CombatUnit) CombatUnit.units.elementAt(counter);
            if (cenemy.sprite.x > 0 && cenemy.sprite.x < map.getWidth()
                    && cenemy.sprite.y > 0 && cenemy.sprite.y < map.getHeight()) {
                cenemy.update(hero);
                deadFlag = false;
            }
        }

        for (counter = 0; counter < Wanderer.registry.size(); counter++) {
            Wanderer right = (Wanderer) Wanderer.registry.elementAt(counter);
            if (right.sprite.x > 0 && right.sprite.x < map.getWidth()
                    && right.sprite.y > 0 && right.sprite.y < map.getHeight()) {
                right.update(hero);
                deadFlag = false;
            }
        }

        for (counter = 0; counter < GuardMover.entries.size(); counter++) {
            GuardMover xenemy = (GuardMover) GuardMover.entries.elementAt(counter);
            if (xenemy.sprite.x > 0 && xenemy.sprite.x < map.getWidth()
                    && xenemy.sprite.y > 0 && xenemy.sprite.y < map.getHeight()) {
                xenemy.step(hero);
                deadFlag = false;
            }
        }

        for (counter = 0; counter < BattleUnitAlt.activeUnits.size(); counter++) {
            BattleUnitAlt Benemy = (BattleUnitAlt) BattleUnitAlt.activeUnits.elementAt(counter);
            if (Benemy.sprite.x > 0 && Benemy.sprite.x < map.getWidth()
                    && Benemy.sprite.y > 0 && Benemy.sprite.y < map.getHeight()) {
                Benemy.update(hero);
                deadFlag = false;
            }
        }

        for (counter = 0; counter < MonsterAgent.allEnemies.size(); counter++) {
            MonsterAgent Cenemy = (MonsterAgent) MonsterAgent.allEnemies.elementAt(counter);
            if (Cenemy.sprite.x > 0 && Cenemy.sprite.x < map.getWidth()
                    && Cenemy.sprite.y > 0 && Cenemy.sprite.y < map.getHeight()) {
                Cenemy.update(hero);
                deadFlag = false;
            }
        }

        for (counter = 0; counter < BattleUnit.activeUnits.size(); counter++) {
            BattleUnit CBenemy = (BattleUnit) BattleUnit.activeUnits.elementAt(counter);
            if (CBenemy.sprite.x > 0 && CBenemy.sprite.x < map.getWidth()
                    && CBenemy.sprite.y > 0 && CBenemy.sprite.y < map.getHeight()) {
                CBenemy.update(hero);
                deadFlag = false;
            }
        }

        for (counter = 0; counter < MinionAi.instances.size(); counter++) {
            MinionAi Denemy = (MinionAi) MinionAi.instances.elementAt(counter);
            if (Denemy.sprite.x > 0 && Denemy.sprite.x < map.getWidth()
                    && Denemy.sprite.y > 0 && Denemy.sprite.y < map.getHeight()) {
                Denemy.update(hero);
                deadFlag = false;
            }
        }

        for (counter = 0; counter < BossAi.instances.size(); counter++) {
            BossAi Dbenemy = (BossAi) BossAi.instances.elementAt(counter);
            if (Dbenemy.sprite.x > 0 && Dbenemy.sprite.x < map.getWidth()
                    && Dbenemy.sprite.y > 0 && Dbenemy.sprite.y < map.getHeight()) {
                // BossAi is the one enemy type that also receives the map.
                Dbenemy.update(hero, map);
                deadFlag = false;
            }
        }
        allMonstersDead = deadFlag;

        // Each hitting tick adds one to the chain; from the second hit a floating counter is
        // queued at the first two hitBoxes values, with the y value also stored as startY. After
        // 11 ticks in a row without a hit the chain ends.
        if (hero.hitBoxes != null) {
            ++comboCount;
            if (comboCount > maxCombo) {
                maxCombo = comboCount;
            }
            if (comboCount > 1) {
                comboTexts.addElement(new int[]{comboCount, hero.hitBoxes[0], hero.hitBoxes[1], hero.hitBoxes[1]});
            }
            comboIdleTicks = 0;
        } else if (++comboIdleTicks > 10) {
            comboIdleTicks = 0;
            comboCount = 0;
        }


        Item item;
        // Each flying drop moves 15 pixels per axis per tick towards a point 43 pixels above the
        // hero, clamped so it never overshoots. For an item at x=100 with the hero at x=70, x goes
        // 85 and then 70.
        for (counter = 0; counter < flyingDrops.size(); counter++) {
            item = (Item) flyingDrops.elementAt(counter);
            int destX = hero.sprite.x;
            int destY = hero.sprite.y - 43;
            if (item.sprite.x > destX) {
                item.sprite.x -= 15;
                if (item.sprite.x <= destX) {
                    item.sprite.x = destX;
                }
            } else if (item.sprite.x < destX) {
                item.sprite.x += 15;
                if (item.sprite.x >= destX) {
                    item.sprite.x = destX;
                }
            }
            if (item.sprite.y > destY) {
                item.sprite.y -= 15;
                if (item.sprite.y <= destY) {
                    item.sprite.y = destY;
                }
            } else if (item.sprite.y < destY) {
                item.sprite.y += 15;
                if (item.sprite.y >= destY) {
                    item.sprite.y = destY;
                }
            }

            //判断位置
            if (item.sprite.x == destX && item.sprite.y == destY) {
                map.toggleSprite(item.sprite);
                //获得物品
                if (item.id == 0) {
                    hero.addItem(item);
                    damageTexts.addElement(new int[]{
                                item.id, item.sprite.x - map.offsetX, item.sprite.y - map.offsetY, 10});
                } else if (item.id == 1) {  //血包
                    hero.health += hero.maxHealth * 3 / 10;
                    if (hero.health >= hero.maxHealth) {
                        hero.health = hero.maxHealth;
                    }
                }

                flyingDrops.removeElement(item);
                // The removed item shifts later entries down, so the index steps back to visit the
                // next one.
                counter--;
            }
        }

        for (int i = 0; i < tasks.size(); i++) {
            tasks.elementAt(i);
        }

        // The view follows the hero each tick; paint applies it through updateScroll.
        map.scrollTo(hero.sprite.x - screenWidth / 2, hero.sprite.y - screenHeight / 2);

        // Once all enemies are gone, script 700 runs a single time for this map, with the hero
        // made idle first.
        if (!endTriggered && allMonstersDead) {
            endTriggered = true;
            hero.playIdle();
            KeyTutorialScreen.getInstance().baseState = null;
            ScriptPlayer.getInstance().runScript(getInstance(), 700);
        }

        System.gc();
    }

    /**
     * Draws one frame: shake, map layers, HUD (skipped on the CG1.m to CG4.m maps), enemy hint
     * bar, combo counters, effects, item labels, the level-up effect and, if set, the error
     * screen. It also advances several animations, so it changes state as well as drawing.
     */
    public final void paint(Graphics g) {
        if (map == null) {
            return;
        }
        g.setFont(font);

        if (!errorFlag) {
            errorMessage = "  ";
        }

        //震屏
        if (shakeTimer > 0) {
            // The stage comes from the already decremented timer modulo 4. Stage 0 moves the view
            // up 4 and left 3, stage 1 right 3, stage 2 down 4, stage 3 left 3. The offsets are
            // changed before updateScroll runs.
            int shakeStage = --shakeTimer % 4;
            if (shakeStage == 0) {
                map.offsetY -= 4;
                map.offsetX -= 3;
            } else if (shakeStage == 1) {
                map.offsetX += 3;
            } else if (shakeStage == 2) {
                map.offsetY += 4;
            } else if (shakeStage == 3) {
                map.offsetX -= 3;
            }
        }

        map.updateScroll();

        // During a map transition a black fill replaces the background layer.
        if (map.getTransitionState() > 0) {   //转场动画
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            map.paintBackground(g);     //画背景
        }
        if (!errorFlag) {
            errorMessage = "  ";
        }

        map.paintForeground(g);
        map.paintOverlay(g);

        if (mapName.equals("CG1.m") || mapName.equals("CG2.m") || mapName.equals("CG3.m") || mapName.equals("CG4.m")) {
        } else {
            //画头部
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(uiImages[0], 0, 0, 0);
            g.drawImage(uiImages[1], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

            // hp/mp值
            drawNumber(g, "" + hero.health, 55, 3); //血
            drawNumber(g, "/", 55, 3);
            drawNumber(g, "" + hero.maxHealth, 75, 3);
            drawNumber(g, "" + hero.mana, 55, 20);  //蓝
            drawNumber(g, "/", 55, 20);
            drawNumber(g, "" + hero.maxMana, 75, 20);

            g.drawImage(uiImages[4], 18, screenHeight - 9, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(uiImages[5], screenWidth - 18, screenHeight - 9, Graphics.BOTTOM | Graphics.RIGHT);

            // The bar images are clipped to the fraction left, multiplying before dividing: a
            // 100-pixel-wide bar at health 45 of 150 shows 100*45/150 = 30 pixels.
            g.setClip(36, 10, uiImages[2].getWidth() * hero.health / hero.maxHealth, uiImages[2].getHeight());
            g.drawImage(uiImages[2], 36, 10, 0);  //血UI
            g.setClip(36, 27, uiImages[3].getWidth() * hero.mana / hero.maxMana, uiImages[3].getHeight());
            g.drawImage(uiImages[3], 36, 27, 0);  //蓝UI

            // 更新动画效果
            Sprite.updateAll();
            g.setClip(0, 0, screenWidth, screenHeight);

            //画道具数量
            if (hero.items.size() > 0) {
                for (int i = 0; i < hero.items.size(); i++) {
                    Item it = (Item) hero.items.elementAt(i);
                    if (it.id == 0) {
                        if (it.count > 0) {
                            drawNumber(g, "" + it.count, 37, 40);
                        } else {
                            drawNumber(g, "" + 0, 37, 40);
                        }
                    }
                }
            } else {
                drawNumber(g, "" + 0, 37, 40);
            }
        }
        if (!errorFlag) {
            errorMessage = "  ";
        }

        //画提示
        if (hintSprite != null) {
            hintSprite.draw(g, screenWidth - 65, 10);
            if (System.currentTimeMillis() - hintSprite.lastHitTime > 5000) {
                hintSprite = null;
            }
        }

        //显示combo
        g.setClip(0, 0, screenWidth, screenHeight); // the enemy health bar above leaves its clip set
        // Each counter is capped at 99 and drawn as two digit sprites plus a label at x, x+10,
        // x+20: 7 becomes "0","7" and 23 becomes "2","3". It rises 8 pixels per frame and is
        // removed when more than 70 above its start, after 9 frames (9 × 8 = 72).
        for (int i = 0; i < comboTexts.size(); i++) {
            int[] combo = (int[]) comboTexts.elementAt(i);
            int value = combo[0];
            int x = combo[1] - map.offsetX;
            int y = combo[2] - map.offsetY;

            int hundredsDigit = value;
            if (hundredsDigit >= 99) {
                hundredsDigit = 99;
            }
            if (hundredsDigit < 10) {
                comboHundredsSprite.setAction("0", 0);
                comboOnesSprite.setAction("" + hundredsDigit, 0);
            } else {
                comboHundredsSprite.setAction("" + hundredsDigit / 10, 0);
                comboOnesSprite.setAction("" + hundredsDigit % 10, 0);
            }
            comboHundredsSprite.x = x;
            comboHundredsSprite.y = y;
            comboOnesSprite.x = x + 10;
            comboOnesSprite.y = y;
            comboLabelSprite.setAction("lianji", 0);
            comboLabelSprite.x = x + 20;
            comboLabelSprite.y = y;
            comboHundredsSprite.draw(g, 0, 0);
            comboOnesSprite.draw(g, 0, 0);
            comboLabelSprite.draw(g, 0, 0);
            combo[2] -= 8;
            if (combo[3] - combo[2] > 70) {
                comboTexts.removeElementAt(i);
                i--;
            }
        }

        //画特效
        for (int i = 0; i < effectSprites.size(); i++) {
            Sprite se = (Sprite) effectSprites.elementAt(i);
            se.draw(g, map.offsetX, map.offsetY);
            se.nextFrame();
            if (se.isActionDone()) {
                effectSprites.removeElementAt(i);
                i--;
            }
        }

        //移除已结束的掉落物品
        for (int i = 0; i < dropItems.size(); i++) {
            Sprite spr = (Sprite) dropItems.elementAt(i);
            if (spr.isActionDone()) {
                map.toggleSprite(spr);
                dropItems.removeElement(spr);
                i--;
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        int[] ints;
        Item item;
        // Each label shows the item's name, rises 2 pixels per frame, and is removed when
        // framesLeft reaches 0, after 10 frames as added in update.
        for (int i = 0; i < damageTexts.size(); i++) {
            ints = (int[]) damageTexts.elementAt(i);
            item = Item.createItem(ints[0], 1);
            g.setColor(0xFFFFFF);
            g.drawString(item.name, ints[1], ints[2], 0);
            ints[2] -= 2;
            ints[3]--;
            if (ints[3] <= 0) {
                damageTexts.removeElementAt(i);
                i--;
            }
        }

        //画升级特效
        if (transformEffect != null) {
            transformEffect.x = hero.sprite.x;
            transformEffect.y = hero.sprite.y;
            transformEffect.draw(g, map.offsetX, map.offsetY);
            transformEffect.nextFrame();
            if (transformEffect.isActionDone()) {
                transformEffect = null;
            }
        }

        if(shakeTimer > 0){
            attackEffect.draw(g, 0, 0);
        }

        if (!errorFlag) {
            errorMessage = "  ";
        }
        // With errorFlag set, the screen is covered in white with the message drawn in black at
        // the top left.
        if (errorFlag) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setFont(font);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0x000000);
            g.drawString(errorMessage, 1, 1, 0);
        }

        g.setColor(0xFF0000);
        g.drawString(map.getName(), -50, 80, 0);
        g.setColor(0xFF0000);
        g.drawString(errorMessage, 50, 50, 0);
    }

    public static Image numFont;

    /**
     * Draws str from the /num.png strip, loaded on first use and split into 11 equal cells: digits
     * 0 to 9 in cells 0 to 9 and "/" in cell 10. Digit strings end at x hw, while "/" starts at x
     * hw.
     */
    private static void drawNumber(Graphics g, String str, int hw, int yPos) {
        try {
            if (numFont == null) {
                numFont = Image.createImage("/num.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorFlag = true;
            errorMessage = "num" + e.toString();
        }

        if (str.equals("/")) {
            // Only the slash's cell is clipped in; the strip is shifted left by 10 cell widths so
            // cell 10 lands at hw.
            g.setClip(hw, yPos, numFont.getWidth() / 11, numFont.getHeight());
            g.drawImage(numFont, hw - 10 * numFont.getWidth() / 11, yPos, Graphics.TOP | Graphics.LEFT);
        } else {
            String c = null;
            int width = 0, height = 0;
            int w = numFont.getWidth() / 11;
            // For a one-character string, hashCode equals the character code, so '0' (48) - 32 -
            // 16 gives cell 0. With cell width 8 and hw 55, "45" places '4' at 39 by drawing the
            // strip at 39 - 4*8 = 7, then '5' at 47.
            for (int h = 0; h < str.length(); h++) {
                c = str.substring(h, h + 1);
                width = h * w + hw;
                height = yPos;
                g.setClip(width - str.length() * w, height, w, numFont.getHeight());
                g.drawImage(numFont, width - ((int) c.hashCode() - 32 - 16) * w - str.length() * w, height, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The clip is set back to the full screen so later drawing is not cut off.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * True when the sprite's first collision box overlaps that of any blocker sprite; stops at the
     * first match.
     */
    public static boolean hitsBlocker(Sprite sprite) {
        Sprite blocker;
        for (int i = 0; i < blockers.size(); i++) {
            blocker = (Sprite) blockers.elementAt(i);
            if (Sprite.collides(sprite, 0, blocker, 0, null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The table is a comma-separated list of triples (item id, chance, count). A random roll is
     * compared with the running total of chances, and the first triple whose total reaches the
     * roll drops. For "3,20,1,5,50,2" a roll of 35 skips item 3 (total 20) and drops two of item 5
     * (total 70). A roll above every total drops nothing.
     */
    public static void spawnDrop(String table, Sprite source) {
        String[] drops = Sprite.split(table, ',');
        if (drops != null) {
            int rand = Sprite.random(0, 100);
            int max = 0;
            int i = 0;
            while (i < drops.length) {
                max += Integer.parseInt(drops[i + 1]);
                if (rand <= max) {
                    Item dropItem = Item.createItem(Integer.parseInt(drops[i]), Integer.parseInt(drops[i + 2]));
                    if (dropItem != null) {
                        dropItem.sprite.x = source.x;
                        dropItem.sprite.y = source.y;
                        // The drop appears at the source's position and is added to flyingDrops,
                        // so update carries it to the hero.
                        map.placeSprite(dropItem.sprite);
                        flyingDrops.addElement(dropItem);
                    }
                    break;
                }
                i += 3;
            }
        }
    }

    /**
     * Called with a defeated sprite and id. Each task's progress holds {map, sprite name, id, …,
     * count}; when the name and id match and the map field is empty or equals the current map, the
     * count in field 4 goes up by one. Afterwards it checks whether the hero levels up.
     */
    public static void updateTaskProgress(Sprite spr, int id) {
        for (int i = 0; i < tasks.size(); i++) {
            Task task = (Task) tasks.elementAt(i);
            if (task.progress == null || !task.progress[1].equals(spr.getName())) {
                continue;
            }
            if (Integer.parseInt(task.progress[2]) != id) {
                continue;
            }
            if (task.progress[0].length() < 1 || task.progress[0].equals(map.getName())) {
                String[] progress = task.progress;
                progress[4] = String.valueOf(Integer.parseInt(task.progress[4]) + 1);
            }
        }
        // On a level-up the upgrade effect starts and health and mana are fully restored.
        if (hero.advanceLevel()) {
            transformEffect = Sprite.load("sj.an");
            transformEffect.setAction("sj", 1);
            hero.health = hero.maxHealth;
            hero.mana = hero.maxMana;
        }
    }

    /**
     * Turns one key press into a hero action. Order: busy and backTimer checks, soft keys,
     * two-press sequences within 500 ms, directions, FIRE (map script or attack chain), then the
     * number-key skills.
     */
    public final void handleKey(int keyCode) {
        if (hero.busy) {
            return;
        }

        // During the last four ticks of backTimer, keys only make the hero idle.
        if (backTimer > 0 && backTimer < 5) {
            hero.playIdle();
            return;
        }

        // The left soft key opens the main menu and the right one the task screen, but neither
        // works while backTimer is running.
        if (keyCode == GameCanvas.softKeyLeft) {
            if (backTimer > 0) {
                return;
            }
            MainMenuScreen2.getInstance().enter(this);
            return;
        } else if (keyCode == GameCanvas.softKeyRight) {
            if (backTimer > 0) {
                return;
            }
            //任务
            TaskScreen.getInstance().enter(this);
            return;
        }

        int btn = canvas.getGameAction(keyCode);

        // 左左
        if (canvas.matchesKeySequence(new int[]{
                    canvas.getKeyCode(Canvas.LEFT),
                    canvas.getKeyCode(Canvas.LEFT),},
                500)) {
            hero.jumpRight();
            return;
        }
        // 右右
        if (canvas.matchesKeySequence(new int[]{
                    canvas.getKeyCode(Canvas.RIGHT),
                    canvas.getKeyCode(Canvas.RIGHT),},
                500)) {
            hero.jumpLeft();
            return;
        }

        if (canvas.matchesKeySequence(new int[]{Canvas.KEY_NUM4, Canvas.KEY_NUM4,}, 500)) {
            hero.jumpRight();
            return;
        }

        if (canvas.matchesKeySequence(new int[]{Canvas.KEY_NUM6, Canvas.KEY_NUM6,}, 500)) {
            hero.jumpLeft();
            return;
        }

        if (btn == Canvas.UP) {
            hero.walkUp();
        } else if (btn == Canvas.DOWN) {
            hero.walkDown();
        } else if (btn == Canvas.RIGHT) {
            hero.walkRight();
        } else if (btn == Canvas.LEFT) {
            hero.walkLeft();
        } else if (btn == Canvas.FIRE) {
            //----chk collision
            int script = map.checkCollision(hero.sprite, 0, null);
            if (script > 800 && currentState == this) {
                hero.playIdle();
                KeyTutorialScreen.getInstance().baseState = null;
                ScriptPlayer.getInstance().runScript(getInstance(), script);
                return;
            }

            // 技能攻击
            int anim = hero.sprite.getAction();

            // hero 是否处于跳跃状态
            boolean inJump = hero.sprite.getAction() == hero.jumpAnim;
            // A FIRE during a jump switches to pageAnim. Otherwise, during a ground attack the
            // next one is queued in the cycle attackAnim1, attackAnim3, attackAnim2, back to
            // attackAnim1; from any other action attackAnim1 starts.
            if (inJump) {
                hero.sprite.setAction(hero.pageAnim, 1);
                return;
            }
            if (anim == hero.attackAnim1) {
                hero.sprite.reset();
                hero.sprite.queueAnim(hero.attackAnim3, 1);
                return;
            }
            if (anim == hero.attackAnim3) {
                hero.sprite.reset();
                hero.sprite.queueAnim(hero.attackAnim2, 1);
                return;
            }
            if (anim == hero.attackAnim2) {
                hero.sprite.reset();
                hero.sprite.queueAnim(hero.attackAnim1, 1);
                return;
            }
            System.out.println(5555);
            hero.sprite.setAction(hero.attackAnim1, 1);

        } else if (keyCode == Canvas.KEY_NUM1) {
            useSkill(1);
        } else if (keyCode == Canvas.KEY_NUM3) {
            useSkill(3);
        } else if (keyCode == Canvas.KEY_NUM7) {
            useSkill(7);
        } else if (keyCode == Canvas.KEY_NUM9) {
            useSkill(9);
        }
    }

    /**
     * Keys 1, 3 and 7 cost 30, 65 and 100 mana and start skillAnim1 to skillAnim3; with too little
     * mana nothing happens. Key 9 uses one item with id 0 if any are left.
     */
    private static void useSkill(int keyCode) {
        if (hero.busy) {
            return;
        }

        int n = hero.mana;
        if (keyCode == 1) {   //技能1
            if (hero.mana < 30) {
                return;
            }
            if (n >= hero.mana) {
                hero.sprite.setAction(hero.skillAnim1, 1);
            }
            hero.spendMana(30);
        } else if (keyCode == 3) {    //技能2
            if (hero.mana < 65) {
                return;
            }
            if (n >= hero.mana) {
                hero.sprite.setAction(hero.skillAnim2, 1);
            }
            hero.spendMana(65);
        } else if (keyCode == 7) {    //技能3
            if (hero.mana < 100) {
                return;
            }
            if (n >= hero.mana) {
                hero.sprite.setAction(hero.skillAnim3, 1);
            }
            hero.spendMana(100);
        } else if (keyCode == 9) { //使用道具
            if (modalPanel != null) {
                return;
            }

            for (int i = 0; i < hero.items.size(); i++) {
                Item it = (Item) hero.items.elementAt(i);
                if (it.id == 0) {
                    if (it.count > 0) {
                        hero.sprite.setAction(hero.skillAnim4, 1);
                        --it.count;
                    }
                    return;
                }
            }
        }
        // busy becomes true when mana was spent here; paths that return early leave busy
        // unchanged.
        hero.busy = (hero.mana < n);
    }

    private static String pendingCommand;

    /**
     * Answers the last confirm dialog according to pendingCommand. A script confirm stores the
     * choice in script variable "confirm" and returns control to ScriptPlayer; a save confirm with
     * choice 0 saves and shows a success or failure alert.
     */
    public final void onDialogResult(int result) {
        if ("scriptConfirm".equals(pendingCommand)) {
            ScriptPlayer.variables.put("confirm", String.valueOf(result));
            ScriptPlayer.getInstance().returnScene = this;
            currentState = ScriptPlayer.getInstance();
        } else if ("save".equals(pendingCommand)) {
            currentState = this;
            if (result == 0) {
                AlertScreen.getInstance().show(currentState, saveGame() ? "存档成功！" : "存档失败！");
            }
        }
    }

    /**
     * Rewrites the whole save. The store is cleared first, so sections written only when non-empty
     * (tasks, script variables, passed maps) are absent when empty. Returns the flush result.
     */
    private static boolean saveGame() {
        GameCanvas.gameDb.clear();
        GameCanvas.gameDb.put("map", mapName);
        // Fixed order of eight ints: level, experience, health, mana, bonus, money, sprite x,
        // sprite y.
        GameCanvas.gameDb.put("heromsg", new int[]{
                    hero.level, hero.experience, hero.health, hero.mana,
                    hero.bonus, hero.money, hero.sprite.x, hero.sprite.y});
        // The current equipment is saved as the index of the skill slot that holds that same
        // object.
        if (hero.target != null) {
            for (int i = 0; i < hero.skillSlots.length; i++) {
                if (hero.target == hero.skillSlots[i]) {
                    GameCanvas.gameDb.put("curzb", String.valueOf(i));
                    break;
                }
            }
        }
        // Each filled slot i is saved under "zhuangbei" + i as {type, level, Equipment.lastValue,
        // attack}.
        for (int i = 0; i < hero.skillSlots.length; i++) {
            if (hero.skillSlots[i] != null) {
                GameCanvas.gameDb.put("zhuangbei" + i, new int[]{
                            hero.skillSlots[i].type,
                            hero.skillSlots[i].level,
                            Equipment.lastValue,
                            hero.skillSlots[i].attack
                        });
            }
        }
        // Items are flattened to id, count pairs, so 3 items give an array of 6.
        int[] daojuData = new int[hero.items.size() << 1];
        int m = 0;
        for (int i = 0; i < hero.items.size(); i++) {
            Item item = (Item) hero.items.elementAt(i);
            daojuData[m++] = item.id;
            daojuData[m++] = item.count;
        }
        GameCanvas.gameDb.put("daoju", daojuData);

        // Only the keys of levels marked passed are stored.
        if (LevelInfo.byKey != null) {
            Vector vector = new Vector();
            for (Enumeration e = LevelInfo.byKey.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                LevelInfo levelInfo = (LevelInfo) LevelInfo.byKey.get(key);
                if (levelInfo.passed) {
                    vector.addElement(key);
                }
            }
            String[] values = new String[vector.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = (String) vector.elementAt(i);
            }
            GameCanvas.gameDb.put("okmaps", values);
        }
        // Four strings per task: id, completed flag, ready flag, and the five progress fields
        // joined by commas, or empty when there is no progress.
        if (tasks.size() > 0) {
            String[] values = new String[tasks.size() << 2];
            int j = 0;
            for (int i = 0; i < tasks.size(); i++) {
                Task t = (Task) tasks.elementAt(i);
                values[j++] = t.id;
                values[j++] = t.completed ? "1" : "0";
                values[j++] = t.ready ? "1" : "0";
                if (t.progress != null) {
                    values[j++] = (
                              t.progress[0] + "," + t.progress[1] + "," + t.progress[2] + ","
                            + t.progress[3] + "," + t.progress[4]);
                } else {
                    values[j++] = "";
                }
            }
            GameCanvas.gameDb.put("task", values);
        }
        // Script variables are flattened to key, value pairs in enumeration order.
        if (ScriptPlayer.variables.size() > 0) {
            String key, val;
            String[] values = new String[ScriptPlayer.variables.size() << 1];
            int j = 0;
            for (Enumeration e = ScriptPlayer.variables.keys(); e.hasMoreElements();) {
                key = (String) e.nextElement();
                val = (String) ScriptPlayer.variables.get(key);
                values[j++] = key;
                values[j++] = val;
            }
            GameCanvas.gameDb.put("scriptv", values);
        }

        return GameCanvas.gameDb.flush();
    }

    /**
     * Runs one script command. Returns true for commands that hand off to a dialog, loader or
     * other screen, and for the no-op shop and effect; returns false for those that only set state
     * here, and for unknown commands.
     */
    public final boolean handleCommand(String command, String[] arguments) {
        if ("intro".equals(command)) {
            String text = arguments[0];
            Sprite unit = null;
            String anim = arguments[1];
            unit = Sprite.load("tx.an");
            unit.setAction(anim, 0);
            String speaker = arguments[2];
            CreditsScreen.getInstance().start(ScriptPlayer.getInstance(), text, unit, speaker);
            return true;
        }
        if ("alert".equals(command)) {
            String text = arguments[0];
            AlertScreen.getInstance().show(ScriptPlayer.getInstance(), text);
            return true;
        }
        if ("dialog".equals(command)) {
            String title = arguments[0];
            Sprite unit = null;
            
            // A portrait is shown only with at least three arguments and a non-empty second one;
            // its extension is cut at the first dot and ".an" appended, so "npc.xyz" loads
            // "npc.an".
            if (arguments.length > 2
                    && arguments[1].length() > 0) {
                String data = arguments[1];
                int i = data.indexOf(".");
                if (i != -1) {
                    data = data.substring(0, i);
                }
                String anim = arguments[2];
                unit = Sprite.load(data + ".an");
                unit.setAction(anim, 0);
            }

            String labels = null;
            if (arguments.length > 3) {
                labels = arguments[3];
            }

            String events = null;
            if (arguments.length > 4) {
                events = arguments[4];
            }

            MessageDialog.getInstance().open(ScriptPlayer.getInstance(), title, unit, labels, events);
            return true;
        }
        // The map name in arguments[0] is trimmed at its first dot in place. The load starts only
        // with fewer than four arguments or a fourth equal to "nopj", with hero x and y from
        // arguments 1 and 2; true is returned either way.
        if ("loadmap".equals(command)) {
            int i = arguments[0].indexOf(".");
            if (i != -1) {
                arguments[0] = arguments[0].substring(0, i);
            }
            if (arguments.length < 4 || "nopj".equals(arguments[3])) {
                LoadingScreen.getInstance().beginNamed(getInstance(), arguments[0] + ".m", Integer.parseInt(arguments[1]), Integer.parseInt(arguments[2]));
            }
            return true;
        }
        if ("shop".equals(command)) {
            return true;
        }
        // Writes "1" or "0" into the named script variable from the last update's allMonstersDead.
        if ("isKillAll".equals(command)) {
            ScriptPlayer.variables.put(arguments[0], allMonstersDead ? "1" : "0");
            return false;
        }
        if ("acceptTask".equals(command)) {
            tasks.addElement(Task.get(arguments[0]));
            return false;
        }
        // Writes the task state into the variable named by arguments[1]: 0 when not accepted, 1
        // when accepted, 2 when its goals are met, 3 when completed.
        if ("getTaskStatus".equals(command)) {
            ScriptPlayer.variables.put(arguments[1], "0");
            for (int j = 0; j < tasks.size(); j++) {
                Task t = (Task) tasks.elementAt(j);
                if (t.id.equals(arguments[0])) {
                    if (t.completed) {
                        ScriptPlayer.variables.put(arguments[1], "3");  //已完成
                    } else if (Task.checkReady(t)) {
                        ScriptPlayer.variables.put(arguments[1], "2");  //已完成目标
                    } else {
                        ScriptPlayer.variables.put(arguments[1], "1");  //已接
                    }
                    return false;
                }
            }
            return false;
        }
        // Marks the accepted task ready; ids not in the list are ignored.
        if ("completeTask".equals(command)) {
            for (int j = 0; j < tasks.size(); j++) {
                Task t = (Task) tasks.elementAt(j);
                if (t.id.equals(arguments[0])) {
                    t.ready = true;
                    return false;
                }
            }
            return false;
        }
        // Hands the matching accepted task to Task.complete; ids not in the list are ignored.
        if ("endTask".equals(command)) {
            for (int j = 0; j < tasks.size(); j++) {
                Task t = (Task) tasks.elementAt(j);
                if (t.id.equals(arguments[0])) {
                    Task.complete(t);
                    return false;
                }
            }
            return false;
        }
        if ("bigmap".equals(command)) {
            int group = Integer.parseInt(arguments[0]);
            int index = Integer.parseInt(arguments[1]);
            LoadingScreen.getInstance().beginMove(this, group, index);
            return true;
        }
        // Marks the level found by group and index as passed, which saveGame then lists under
        // "okmaps".
        if ("endmap".equals(command)) {
            LevelInfo levelInfo = LevelInfo.getByStageIndex(Integer.parseInt(arguments[0]), Integer.parseInt(arguments[1]));
            levelInfo.passed = true;
            return false;
        }
        // Opens a confirm panel; pendingCommand routes its answer to the save branch of
        // onDialogResult.
        if ("save".equals(command)) {
            Sprite panel = Sprite.load("ui_zi4.an");
            panel.setAction("yxcd", 0);
            pendingCommand = "save";
            ConfirmDialog.getInstance().showPanel(this, panel);
            return true;
        }
        if ("loadSound".equals(command)) {
            return false;
        }
        if ("addhp".equals(command)) {
            hero.health = hero.maxHealth;
            return false;
        }
        if ("keydown".equals(command)) {
            String key = null;
            if (arguments.length > 1) {
                key = arguments[1];
            }
            KeyTutorialScreen.getInstance().showHint(arguments[0], key);
            return true;
        }
        // Gives control back to this screen for the given number of ticks; update then returns it
        // to ScriptPlayer.
        if ("backtime".equals(command)) {
            backTimer = Integer.parseInt(arguments[0]);
            currentState = this;
            return true;
        }
        // Asks a yes/no question; onDialogResult stores the chosen index in script variable
        // "confirm".
        if ("confirm".equals(command)) {
            pendingCommand = "scriptConfirm";
            ConfirmDialog.getInstance().showChoice(this, arguments[0], new String[]{"是", "否"});
            return true;
        }
        if ("loadEndCG".equals(command)) {
            LoadingScreen.getInstance().beginWait(this, 3);
            return true;
        }
        if ("EndGame".equals(command)) {
            System.out.println("EndGame");
            LoadingScreen.getInstance().beginReturn(this);
            return true;
        }
        if ("effect".equals(command)) {
            return true;
        }
        return false;
    }


}
