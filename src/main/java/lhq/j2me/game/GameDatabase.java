package lhq.j2me.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Named values (String, int[], String[]) kept in one record store, a record
 * a value. put and clear change the values in memory; flush writes them all.
 */
public final class GameDatabase {
	private final String name;
	private RecordStore store;
	private Hashtable values;

	public GameDatabase(String name) {
		this.name = name;
	}

	private Hashtable values() {
		// The store is read once, on first use. If reading fails part-way, the values read so far
		// are kept and no later call reads again.
		if (values == null) {
			values = new Hashtable();
			try {
				open();
				RecordEnumeration records = store.enumerateRecords(null, null, false);
				while (records.hasNextElement()) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
					String key = in.readUTF();
					int type = in.readByte();
					// A String record has no count; int[] and String[] records give their length
					// first.
					int length = type == 0 ? 0 : in.readInt();
					if (type == 0) {
						values.put(key, in.readUTF());
					} else if (type == 1) {
						int[] ints = new int[length];
						for (int i = 0; i < length; i++) ints[i] = in.readInt();
						values.put(key, ints);
					} else {
						String[] strings = new String[length];
						for (int i = 0; i < length; i++) strings[i] = in.readUTF();
						values.put(key, strings);
					}
				}
				records.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return values;
	}

	private void open() throws Exception {
		if (store == null) store = RecordStore.openRecordStore(name, true);
	}

	public void put(String key, String value) {
		values().put(key, value);
	}

	public void put(String key, int[] value) {
		values().put(key, value);
	}

	public void put(String key, String[] value) {
		values().put(key, value);
	}

	public String getString(String key) {
		return (String) values().get(key);
	}

	public int[] getInts(String key) {
		return (int[]) values().get(key);
	}

	public String[] getStrings(String key) {
		return (String[]) values().get(key);
	}

	/**
	 * This changes memory only; the store keeps its records until flush.
	 */
	public void clear() {
		values().clear();
	}

	/** Writes every value to the record store, in place of what it held; false if it could not. */
	public boolean flush() {
		try {
			// The values must be read before the store is deleted below. Otherwise a flush before
			// any other call would lose what was stored.
			Hashtable all = values();
			// The store is closed first, since an open record store cannot be deleted.
			if (store != null) {
				store.closeRecordStore();
				store = null;
			}
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception none) {
			}
			// If writing fails past this point, the store holds only part of the values; the
			// values in memory are kept.
			open();
			for (Enumeration keys = all.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				Object value = all.get(key);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeUTF(key);
				if (value instanceof String) {
					out.writeByte(0);
					out.writeUTF((String) value);
				} else if (value instanceof int[]) {
					int[] ints = (int[]) value;
					out.writeByte(1);
					out.writeInt(ints.length);
					for (int i = 0; i < ints.length; i++) out.writeInt(ints[i]);
				} else {
					String[] strings = (String[]) value;
					out.writeByte(2);
					out.writeInt(strings.length);
					for (int i = 0; i < strings.length; i++) out.writeUTF(strings[i]);
				}
				byte[] data = bytes.toByteArray();
				store.addRecord(data, 0, data.length);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void close() {
		try {
			if (store != null) store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		store = null;
	}
}
