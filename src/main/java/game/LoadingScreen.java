package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lhq.j2me.game.GameState;

/**
 * Runs a LoadTask on its own thread behind a "loading" screen, then hands over
 * to the screen the task loaded. Modes: 0 enter a map, 1 the world map, 2 back
 * to the main menu; any other mode loads a map too (beginWait: an ending CG map).
 * While a map loads, its entry script runs over this screen (ScriptPlayer with
 * this as its base); once the task is done this screen paints the loaded one,
 * and when it is the current state again it enters the loaded screen.
 */
public final class LoadingScreen extends GameState {
    private static LoadingScreen instance;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** The screen the task loaded, entered once the load is ready */
    public GameState loadedScreen;
    private int mode;
    private String name;
    private int startX;
    private int startY;
    private int nodeGroup;
    private int nodeIndex;
    /** Set by the task when it starts working */
    private boolean started;
    /** 1 once the task has loaded loadedScreen */
    private volatile int stateReady;
    private Thread thread;
    /** True while a new task waits for the previous one to end */
    private boolean pending;
    private int frame;

    public static LoadingScreen getInstance() {
        if (instance == null) {
            instance = new LoadingScreen();
        }
        return instance;
    }

    private LoadingScreen() {
    }

    static void setStarted(LoadingScreen screen, boolean value) {
        screen.started = value;
    }

    static int getMode(LoadingScreen screen) {
        return screen.mode;
    }

    static int getNodeGroup(LoadingScreen screen) {
        return screen.nodeGroup;
    }

    static int getNodeIndex(LoadingScreen screen) {
        return screen.nodeIndex;
    }

    static String getName(LoadingScreen screen) {
        return screen.name;
    }

    static int getStartX(LoadingScreen screen) {
        return screen.startX;
    }

    static int getStartY(LoadingScreen screen) {
        return screen.startY;
    }

    static void setStateReady(LoadingScreen screen, int state) {
        screen.stateReady = state;
    }

    /** Loads the map file and puts the hero at x, y. */
    public final void beginNamed(GameState previous, String mapFile, int x, int y) {
        name = mapFile;
        startX = x;
        startY = y;
        begin(previous, 0);
    }

    /** Goes to the world map with the node of the given group and index selected. */
    public final void beginMove(GameState previous, int group, int index) {
        nodeGroup = group;
        nodeIndex = index;
        begin(previous, 1);
    }

    /** Frees the game and goes back to the main menu. */
    public final void beginReturn(GameState previous) {
        begin(previous, 2);
    }

    /** Loads ending CG map n + 1 (the CG maps are CG1..CG4, CG1 the opening). */
    public final void beginWait(GameState previous, int n) {
        name = "CG" + (n + 1) + ".m";
        startX = 25;
        startY = 233;
        begin(previous, 3);
    }

    private void begin(GameState previous, int mode) {
        this.mode = mode;
        frame = 0;
        started = false;
        stateReady = 0;
        loadedScreen = null;
        pending = true;
        enter(previous);
        startTask();
    }

    /** Starts the task, once the previous one (if any) has ended. */
    private void startTask() {
        // A new thread starts only once the previous task's thread has ended; until then pending
        // stays true and update retries this every frame.
        if (pending && (thread == null || !thread.isAlive())) {
            pending = false;
            // Cleared here as well as in begin, because the previous task may set them while it
            // ends, and its result must not be entered for the new load.
            stateReady = 0;
            loadedScreen = null;
            thread = new Thread(new LoadTask(this));
            thread.start();
        }
    }

    public final void update() {
        frame++;
        startTask();
        // Requiring !pending keeps an old task's result from being entered while a new task waits
        // to start.
        if (!pending && stateReady != 0 && loadedScreen != null) {
            GameState next = loadedScreen;
            // Cleared before entering, so the loaded screen is entered only once.
            loadedScreen = null;
            baseState = null;
            if (next == WorldMapScreen.getInstance()) {
                WorldMapScreen.getInstance().enter(null, nodeGroup, nodeIndex);
            } else {
                next.enter(null);
            }
        }
    }

    public final void paint(Graphics g) {
        // Read once, so that the test and the paint use the same screen even if update clears the
        // field between them.
        GameState loaded = loadedScreen;
        if (!pending && stateReady != 0 && loaded != null) {
            loaded.paint(g);
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        g.setColor(0xffffff);
        // Three characters, then zero to three dots, cycling every four frames. Frame 6 shows 3 +
        // 2 = 5 characters.
        String text = "加载中...".substring(0, 3 + frame % 4);
        // Centred on the full text, so it does not shift as the dots appear.
        int textX = (screenWidth - font.stringWidth("加载中...")) >> 1;
        int barY = (screenHeight >> 1) + 10;
        g.drawString(text, textX, barY - font.getHeight() - 6, Graphics.TOP | Graphics.LEFT);
        int barWidth = screenWidth - 80;
        g.drawRect(40, barY, barWidth, 6);
        // The bar follows frames, not the load itself: 5 per frame once the task has started, and
        // held at 95 from frame 19 on.
        int progress = started ? Math.min(frame * 5, 95) : 0;
        // Filled two pixels inside the outline. On a 240-wide screen the bar is 160, so 95 fills
        // 157 * 95 / 100 = 149.
        g.fillRect(42, barY + 2, (barWidth - 3) * progress / 100, 3);
        // The error shows only when the task's thread has ended and no loaded screen is ready.
        if (!pending && thread != null && !thread.isAlive() && GameScreen.errorFlag && GameScreen.errorMessage != null) {
            g.drawString(GameScreen.errorMessage, screenWidth >> 1, barY + 16, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
