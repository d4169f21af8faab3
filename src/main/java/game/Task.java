/*
 * Holds quest definitions parsed once from /task.xml into a static table keyed by id, plus the
 * rules that decide and settle them. A task is met either by carrying enough of one item or by
 * reaching a count kept in its progress array; checkReady evaluates that and latches ready,
 * complete consumes the items and pays money and reward items, and getStatusText reports the
 * state. get loads the table on first use, so it may be called at any time.
 */
package game;

import java.util.Hashtable;

import lhq.j2me.game.Sprite;

public final class Task {
    public String id;
    public String name;
    private String description;
    public boolean completed = false;
    public boolean ready = false;
    private int[] itemReq;
    public String[] progress;
    private int reward;
    private int[] rewardItems;
    public static Hashtable tasks;

    public static void loadAll() {
        if (tasks == null) {
            tasks = new Hashtable();

            try {
                XmlReader reader = new XmlReader("/task.xml");

                while (reader.findNextElement("task")) {
                    Task task;
                    (task = new Task()).id = reader.getAttribute("id");
                    task.name = reader.getAttribute("name");
                    task.description = reader.getAttribute("shuoming");
                    reader.getAttribute("getmap");
                    reader.getAttribute("getnpc");
                    reader.getAttribute("putmap");
                    reader.getAttribute("putnpc");
                    task.reward = Integer.parseInt(reader.getAttribute("money"));
                    String[] parts;
                    int index;
                    int[] values;
                    // Reward items are a flat list of id and count pairs, consumed two at a time
                    // by complete.
                    if ((parts = Sprite.split(reader.getAttribute("jldaoju"), ',')) != null) {
                        values = new int[parts.length];

                        for (index = 0; index < values.length; ++index) {
                            values[index] = Integer.parseInt(parts[index]);
                        }

                        task.rewardItems = values;
                    }

                    // item id and required count
                    if ((parts = Sprite.split(reader.getAttribute("daoju"), ',')) != null) {
                        task.itemReq = new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
                    }

                    // progress holds five strings: an enemy filter, where "-" or "all" in any case
                    // becomes an empty string, two further fields, the target count, and the
                    // current count starting at "0".
                    if ((parts = Sprite.split(reader.getAttribute("enemy"), ',')) != null) {
                        if ("-".equals(parts[0]) || "all".equals(parts[0].toLowerCase())) {
                            parts[0] = "";
                        }

                        task.progress = new String[]{parts[0], parts[1], parts[2], parts[3], "0"};
                    }

                    tasks.put(task.id, task);
                }
            } catch (Exception ex) {
                Exception error = ex;
                ex.printStackTrace();
                GameScreen.errorFlag = true;
                GameScreen.errorMessage = new StringBuffer().append("Ztask")
                        .append(error.toString()).toString();
            }

        }
    }

    public static Task get(String id) {
        loadAll();
        return (Task) tasks.get(id);
    }

    public static boolean checkReady(Task task) {
        // Once ready is set, this returns true without re-checking.
        if (task.ready) {
            return true;
        } else {
            // The first held item with the required id decides the result: holding 2 of a required
            // 3 returns false without looking at progress; if no such item is held, the progress
            // count is checked instead.
            if (task.itemReq != null) {
                for (int index = 0; index < GameScreen.hero.items.size(); ++index) {
                    Item item;
                    if ((item = (Item) GameScreen.hero.items.elementAt(index)).id == task.itemReq[0]) {
                        task.ready = item.count >= task.itemReq[1];
                        return task.ready;
                    }
                }
            }

            if (task.progress != null) {
                task.ready = Integer.parseInt(task.progress[4]) >= Integer.parseInt(task.progress[3]);
                return task.ready;
            } else {
                return false;
            }
        }
    }

    public static void complete(Task task) {
        // The held amount is not checked here: the first matching stack loses the required count
        // and is removed once it reaches zero or below.
        if (task.itemReq != null) {
            for (int index = 0; index < GameScreen.hero.items.size(); ++index) {
                Item item;
                if ((item = (Item) GameScreen.hero.items.elementAt(index)).id == task.itemReq[0]) {
                    item.count -= task.itemReq[1];
                    if (item.count <= 0) {
                        GameScreen.hero.items.removeElementAt(index);
                    }
                    break;
                }
            }
        }

        GameScreen.hero.money += task.reward;
        int[] rewardItems;
        if ((rewardItems = task.rewardItems) != null) {
            for (int index = 0; index < rewardItems.length; index += 2) {
                Item item = Item.createItem(rewardItems[index], rewardItems[index + 1]);
                GameScreen.hero.addItem(item);
            }
        }

        task.completed = true;
    }

    /**
     * A ready task shows a fixed message, a counted task shows current/target such as 3/10, and
     * any other task a fixed not-done text.
     */
    public final String getStatusText() {
        String header = new StringBuffer().append(description).append("\n完成状态:").toString();
        String text;
        if (ready) {
            text = new StringBuffer().append(header).append("已完成，请尽快提交任务！").toString();
        } else if (progress != null) {
            text = new StringBuffer().append(header).append(progress[4]).append("/").append(progress[3]).toString();
        } else {
            text = new StringBuffer().append(header).append("未完成").toString();
        }

        return text;
    }
}
