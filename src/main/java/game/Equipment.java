/*
 * Loads equipment templates from /quantao.xml into a static table keyed by type and level, such as
 * "3_2" for type 3 level 2, and hands out fresh copies of them. loadAll parses only while the
 * table is null, so getCopy can call it every time.
 */
package game;

import java.util.Hashtable;
import java.util.Vector;

public final class Equipment {
    public int type;
    public int level;
    public int attack;
    private int defense;
    private int hp;
    private int critRate;
    private Vector skills;
    public static Hashtable table;
    public static int lastValue;

    static {
        (new String[1][])[0] = new String[]{"烈魂剑"};
        (new String[1])[0] = "烈魂剑";
        lastValue = 0;
    }

    public static void loadAll() {
        if (table == null) {
            table = new Hashtable();

            try {
                XmlReader reader = new XmlReader("/quantao.xml");

                while (reader.findNextElement("quantao")) {
                    Equipment equipment;
                    (equipment = new Equipment()).type = Integer.parseInt(reader.getAttribute("type"));
                    equipment.level = Integer.parseInt(reader.getAttribute("level"));
                    equipment.attack = Integer.parseInt(reader.getAttribute("attack"));
                    equipment.defense = Integer.parseInt(reader.getAttribute("defend"));
                    equipment.hp = Integer.parseInt(reader.getAttribute("hp"));
                    equipment.critRate = Integer.parseInt(reader.getAttribute("baoji"));
                    table.put(new StringBuffer().append(equipment.type).append("_").append(equipment.level).toString(), equipment);
                }
            } catch (Exception ex) {
                Exception error = ex;
                ex.printStackTrace();
                GameScreen.errorFlag = true;
                GameScreen.errorMessage = new StringBuffer().append("Zzhuangbei")
                        .append(error.toString()).toString();
            }

        }
    }

    private Equipment() {
        skills = new Vector();
    }

    public static Equipment getCopy(int type, int level) {
        loadAll();
        // A type and level pair with no template yields null here, and the field copy below then
        // throws NullPointerException.
        Equipment template = (Equipment) table.get(new StringBuffer().append(type).append("_").append(level).toString());
        Equipment copy;
        (copy = new Equipment()).type = template.type;
        copy.level = template.level;
        copy.attack = template.attack;
        copy.defense = template.defense;
        copy.hp = template.hp;
        copy.critRate = template.critRate;
        // The skills Vector is shared with the template rather than copied, replacing the empty
        // one the constructor made.
        copy.skills = template.skills;
        return copy;
    }
}
