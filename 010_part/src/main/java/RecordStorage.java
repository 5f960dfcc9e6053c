/*
 * Saves and loads a Vector of Progress bookmarks in a record store named by path. Each bookmark
 * takes two records, its title and then its count as decimal text, both encoded with CharCodec.
 * Saving deletes the store first, so loading can read the pairs back by record id.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 该类用于基于MIDP的存储操作。
 * （保存书签等信息）
 */
public final class RecordStorage {
	public final void saveRecords(Vector vector, String path) {
		try {
			try {
				// A fresh store keeps only this vector's pairs, with ids starting at 1, the
				// numbering that loadRecords assumes.
				RecordStore.deleteRecordStore(path);
			} catch (RecordStoreNotFoundException re) {
			}
			RecordStore store = RecordStore.openRecordStore(path, true);
			for (int i = 0; i < vector.size(); i++) {
				Progress bookmark = (Progress) vector.elementAt(i);
				byte[] title = CharCodec.encode(bookmark.text);
				store.addRecord(title, 0, title.length);
				Integer position = new Integer(bookmark.count);
				byte[] encoded = CharCodec.encode(position.toString());
				store.addRecord(encoded, 0, encoded.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public final Vector loadRecords(String path) {
		Vector vector = new Vector();
		try {
			RecordStore store = RecordStore.openRecordStore(path, false);
			// An unpaired trailing record is ignored.
			int entries = store.getNumRecords() / 2;
			for (int i = 0; i < entries; i++) {
				Progress bookmark = new Progress();
				// Bookmark i sits at ids 2i+1 and 2i+2; e.g. i = 1 reads records 3 and 4.
				bookmark.text = CharCodec.decode(store.getRecord(i * 2 + 1));
				try {
					bookmark.count = Integer.parseInt(CharCodec.decode(store
							.getRecord(i * 2 + 2)));
				} catch (Exception e) {
					bookmark.count = 0;
				}
				vector.addElement(bookmark);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return vector;
	}
}
