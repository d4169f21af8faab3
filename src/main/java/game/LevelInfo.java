package game;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A node of the world map, read from /bigmap.xml by WorldMapScreen.loadMapData:
 * its group and index, where it is drawn, the map it loads, its name and
 * description, the keys of its neighbours and whether it has been passed.
 */
public final class LevelInfo {

    /** Nodes by "stage_index" */
    public static Hashtable byKey;
    /** Nodes in file order */
    public static Vector list;

    /** Group (chapter) of the node */
    public int stage;
    /** Index of the node in its group */
    public int index;
    /** Screen x of the node */
    public int id;
    /** Screen y of the node */
    public int slot;
    /** Map to load: "file.m,x,y" */
    public String title;
    /** Name of the node */
    public String subtitle;
    /** Description of the node */
    public String sceneName;
    /** Key of the node reached with UP */
    public String note;
    /** Key of the node reached with DOWN */
    public String label;
    /** Key of the node reached with LEFT */
    public String tip;
    /** Key of the node reached with RIGHT */
    public String info;
    /** Set by the script command endmap; saved as "okmaps" */
    public boolean passed;

    /** The node of key "stage_index", or null. */
    public static LevelInfo getByKey(String key) {
        if (key == null || byKey == null) {
            return null;
        }
        return (LevelInfo) byKey.get(key);
    }

    public static LevelInfo getByStageIndex(int stage, int index) {
        return getByKey(stage + "_" + index);
    }

    /** A node is shown and can be chosen when it belongs to the current group or has been passed. */
    public boolean isAvailable(int group) {
        return passed || stage == group;
    }
}
