/*
 * Keeps an in-memory ranking of at most capacity score entries, best first, and mirrors it in an
 * RMS record store named dbName. rankList holds the entries in descending compareTo order, and
 * idList holds each entry's record ID at the same index, so the two Vectors must change together.
 * The first call to load opens the store and rebuilds both lists from its records. Every other
 * public method except close sets accessed, so calling any of them first makes a later load return
 * without reading storage. After close, or after a store failure in load, removeAllScores or
 * recordScore, the ranker stays disconnected and changes only memory.
 */
package com.cyrelor.games.score;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class ScoreRanker {
    private String dbName;
    private ScoreEntryFactory factory;
    private int capacity;
    /**
     * Its size never goes above capacity, and idList keeps the matching record IDs at the same
     * indexes.
     */
    Vector rankList;
    Vector idList;
    private RecordStore store;
    /**
     * Once true it is never reset, so a closed ranker never reopens the store.
     */
    private boolean closed = false;
    /**
     * Set by the first public call other than close; load reads storage only while this is still
     * false.
     */
    private boolean accessed = false;

    public ScoreRanker(String dbName, final ScoreEntryFactory factory,
        int capacity) {
        // A non-positive capacity is rejected, which also means an empty list always has room for
        // rank 0.
        if ((dbName == null) || (factory == null) || (capacity <= 0)) {
            throw new IllegalArgumentException("Illegal Ranker Argument");
        }

        this.dbName = dbName;
        this.factory = factory;
        this.capacity = capacity;
        rankList = new Vector(capacity);
        idList = new Vector(capacity);
    }

    private synchronized void open(ScoreRankerListener listener)
        throws RecordStoreException {
        // The true flag creates the store if it does not exist yet.
        store = RecordStore.openRecordStore(dbName, true);
    }

    public synchronized void close() throws RecordStoreException {
        if (closed) {
            return;
        }

        // Set before closing, so repeated calls return at once even if closeRecordStore throws.
        closed = true;

        try {
            if (store == null) {
                return;
            }

            store.closeRecordStore();
        } finally {
            // Cleared in finally, so isConnected reports false even when closing failed.
            store = null;
        }
    }

    /**
     * Returns the index the entry would take: the first position holding an entry it compares
     * greater than, else the end of a list that still has room, else -1. Ties go after existing
     * equal entries because the test is strictly greater. Example with capacity 3 and three
     * entries: an entry greater than only the third gets 2, and one greater than none gets -1.
     * With only two entries, that second entry would get 2.
     */
    public synchronized int rankOf(ScoreEntry entry) {
        if (!accessed) {
            accessed = true;
        }

        int newRank = -1;
        int rankSize = rankList.size();

        // NOTE special consider for zero rank list
        if (rankList.size() == 0) {
            newRank = 0;

            return newRank;
        }

        for (int i = 0; i < rankSize; i++) {
            // if found a score larger than the higher score, set the rank
            if (entry.compareTo(rankList.elementAt(i)) > 0) {
                newRank = i;

                break;
            }
        }

        // if the list is not full and can't get a better rank,
        // then set the rank - add a new record at last
        if ((rankSize < capacity) && (newRank < 0)) {
            newRank = rankSize;
        }

        // NOTE rank useful only for rank >= 0
        return newRank;
    }

    /**
     * Reads every record through the factory and insertion-sorts the entries into fresh Vectors in
     * descending order, then keeps the first capacity of them. The fresh Vectors replace rankList
     * and idList only after the whole read succeeds, so a failure leaves the old lists in place.
     * scoreLoading fires only once the store is connected, while scoreLoaded fires in finally,
     * even after a failure.
     */
    public synchronized void load(ScoreRankerListener listener)
        throws RecordStoreException, RecordStoreFullException, IOException {
        if (accessed) {
            return;
        }

        accessed = true;

        // A closed ranker is not reopened; the connection check below then returns with the lists
        // unchanged.
        if (!closed) {
            open(listener);
        }

        // failed to connect rms
        if (!isConnected()) {
            return;
        }

        if (listener != null) {
            listener.scoreLoading();
        }

        Vector tmpList = new Vector(capacity);
        Vector tmpID = new Vector(capacity);
        RecordEnumeration enm = null;

        try {
            // A null filter and null comparator enumerate all records in no set order, so the
            // insertion sort below decides the ranking.
            enm = store.enumerateRecords(null, null, false);

            while (enm.hasNextElement()) {
                int recordID = enm.nextRecordId();
                byte[] data = store.getRecord(recordID);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
                            data));
                ScoreEntry entry = factory.readEntry(dis);
                dis.close();

                // insert in descending order
                boolean added = false;

                for (int i = 0; i < tmpList.size(); i++) {
                    if (entry.compareTo(tmpList.elementAt(i)) > 0) {
                        tmpList.insertElementAt(entry, i);
                        tmpID.insertElementAt(new Integer(recordID), i);
                        added = true;

                        break;
                    }
                }

                if (!added) {
                    tmpList.insertElementAt(entry, tmpList.size());
                    tmpID.insertElementAt(new Integer(recordID),
                        tmpID.size());
                }
            }

            // Keeps the best capacity entries, cutting both Vectors together so they stay aligned.
            if (tmpList.size() > capacity) {
                tmpList.setSize(capacity);
                tmpID.setSize(capacity);
            }

            rankList = tmpList;
            idList = tmpID;
        } catch (RecordStoreException rse) {
            // when connection broke
            try {
                // close rms and cut off connection
                close();
            } catch (RecordStoreException e) {
            }

            // The store is closed before rethrowing, so later calls work on memory only.
            throw rse;
        } catch (IOException ioe) {
            // when data corrupted
            try {
                // close rms and cut off connection
                close();
            } catch (RecordStoreException e) {
            }

            throw ioe;
        } finally {
            if (enm != null) {
                enm.destroy();
            }

            if (listener != null) {
                listener.scoreLoaded();
            }
        }
    }

    private synchronized boolean isConnected() {
        return !closed && (store != null);
    }

    /**
     * Clears memory first, so the lists empty even when disconnected, then deletes each stored
     * record. When disconnected, the listener is not called at all. A store failure closes the
     * ranker and is not rethrown.
     */
    public synchronized void removeAllScores(ScoreRankerListener listener)
        throws RecordStoreException {
        if (!accessed) {
            accessed = true;
        }

        rankList.setSize(0);
        idList.setSize(0);

        if (!isConnected()) {
            return;
        }

        RecordEnumeration enm = null;

        try {
            if (listener != null) {
                listener.scoreUpdating();
            }

            enm = store.enumerateRecords(null, null, false);

            while (enm.hasNextElement()) {
                int recordID = enm.nextRecordId();
                store.deleteRecord(recordID);
            }
        } catch (RecordStoreException rse) {
            // 连接错误
            try {
                // close rms and cut off connection
                close();
            } catch (RecordStoreException e) {
            }
        } finally {
            if (enm != null) {
                enm.destroy();
            }

            if (listener != null) {
                listener.scoreUpdated();
            }
        }
    }

    /**
     * Inserts the entry at the index from rankOf and writes it to the store when connected,
     * returning that index. It returns -1, with no change and no callback, when the entry does not
     * place.
     */
    public synchronized int recordScore(ScoreRankerListener listener,
        ScoreEntry entry) throws RecordStoreException {
        if (!accessed) {
            accessed = true;
        }

        int rank = rankOf(entry);

        if (rank < 0) {
            // return rank status.
            return rank;
        }

        if (listener != null) {
            listener.scoreUpdating();
        }

        try {
            // if the list is full, reuse the record of the last entry
            if (rankList.size() >= capacity) {
                // When full, rankOf only returns an index below capacity, so dropping the last
                // entry before inserting at rank keeps the size at capacity. The dropped entry's
                // record ID moves to the new entry, whose bytes overwrite that record. Example:
                // with capacity 3 and a new rank of 1, the entry at index 2 drops out and the new
                // one takes index 1 with the freed ID.
                int id = ((Integer) idList.lastElement()).intValue();
                rankList.removeElementAt(capacity - 1);
                idList.removeElementAt(capacity - 1);
                rankList.insertElementAt(entry, rank);
                idList.insertElementAt(new Integer(id), rank);

                if (isConnected()) {
                    byte[] data = entry.toByteArray();
                    store.setRecord(id, data, 0, data.length);
                }
            } else {
                rankList.insertElementAt(entry, rank);

                // When disconnected, id 0 (never a record id) keeps idList aligned with rankList.
                int recordID = 0;
                if (isConnected()) {
                    byte[] data = entry.toByteArray();
                    // addRecord returns the new record's ID, which is stored at the same index as
                    // the entry.
                    recordID = store.addRecord(data, 0, data.length);
                }

                idList.insertElementAt(new Integer(recordID), rank);
            }

            return rank;
        } catch (RecordStoreException rse) {
            // 连接错误
            try {
                // close rms and cut off connection
                close();
            } catch (RecordStoreException e) {
            }

            throw rse;
        } finally {
            if (listener != null) {
                listener.scoreUpdated();
            }
        }
    }

    public synchronized int getScoreCount() {
        if (!accessed) {
            accessed = true;
        }

        return rankList.size();
    }

    public synchronized ScoreEntry getScore(int i) {
        if (!accessed) {
            accessed = true;
        }

        // Index 0 is the best entry; an index outside 0 to getScoreCount()-1 makes
        // Vector.elementAt throw.
        return (ScoreEntry) rankList.elementAt(i);
    }
}
