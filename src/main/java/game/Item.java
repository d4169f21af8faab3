package game;

import java.util.Hashtable;

import lhq.j2me.game.Sprite;

/**
 * An item (daoju) the hero carries or picks up: an id, a count, a name and the
 * sprite shown when it drops, an action of ui_diaoluowupin.an. The item data
 * come from /daoju.xml: {@code <daoju id="0" name="..." anim="..."/>}.
 */
public final class Item {

    /** Item data by id (String): String[]{name, anim}; null until loaded */
    public static Hashtable items;

    public int id;
    public int count;
    public String name;
    public Sprite sprite;

    private Item() {
    }

    /** Reads /daoju.xml once. */
    public static void loadItems() {
        if (items == null) {
            items = new Hashtable();
            try {
                XmlReader reader = new XmlReader("/daoju.xml");
                while (reader.findNextElement("daoju")) {
                    items.put(reader.getAttribute("id"), new String[]{
                                reader.getAttribute("name"), reader.getAttribute("anim")});
                }
            } catch (Exception e) {
                e.printStackTrace();
                GameScreen.errorFlag = true;
                GameScreen.errorMessage = "daoju" + e.toString();
            }
        }
    }

    /** A new item of the given id and count, or null for an unknown id. */
    public static Item createItem(int id, int count) {
        loadItems();
        String[] data = (String[]) items.get(String.valueOf(id));
        if (data == null) {
            return null;
        }
        Item item = new Item();
        item.id = id;
        item.count = count;
        item.name = data[0];
        item.sprite = Sprite.load("ui_diaoluowupin.an");
        if (item.sprite != null && data[1] != null) {
            item.sprite.setAction(data[1], 0);
        }
        return item;
    }
}
