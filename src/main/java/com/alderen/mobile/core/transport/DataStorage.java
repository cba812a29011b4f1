package com.alderen.mobile.core.transport;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;

import com.agent.util.AgentLog;
import com.b.a.a.queue.Event;
import com.b.a.a.queue.QueueItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of queued events. A row's loader is the pid of the process that loaded it into
 * its pending data, null while no process has.
 */
public class DataStorage {
    private static final String TAG = "UBTMobileAgent-DataStorage";
    private SQLiteDatabase db;

    DataStorage() {
    }

    public static DataStorage getInstance() {
        return StorageHolder.StorageService.storage;
    }

    /**
     * Opens the database. This process has loaded nothing yet, so rows marked with its pid were
     * loaded by an earlier process that did not send them: they become loadable again.
     */
    public static void init(Context context) {
        DataStorage storage = getInstance();
        synchronized (storage) {
            if (storage.db == null) {
                storage.db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("ubt_queue.db"), null);
                storage.db.execSQL("CREATE TABLE IF NOT EXISTS queue (id INTEGER PRIMARY KEY AUTOINCREMENT, topic TEXT, source TEXT, "
                        + "priority INTEGER, timestamp INTEGER, event BLOB, loader INTEGER)");
                ContentValues values = new ContentValues();
                values.putNull("loader");
                storage.db.update("queue", values, "loader = ?", new String[]{String.valueOf(Process.myPid())});
            }
        }
    }

    public synchronized void saveBatch(List<QueueItem> items) {
        db.beginTransaction();
        try {
            for (QueueItem item : items) {
                ContentValues values = new ContentValues();
                values.put("topic", item.getTopic());
                values.put("source", item.getSource());
                values.put("priority", item.getPriority());
                values.put("timestamp", item.getTimestamp());
                values.put("event", serialize(item.getEvent()));
                db.insert("queue", null, values);
            }
            db.setTransactionSuccessful();
        } catch (IOException e) {
            AgentLog.error(TAG, e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Up to max rows that this process has not loaded yet, highest priority first, then oldest.
     * Each item's order is its row id.
     */
    public synchronized List load(int max) {
        List items = new ArrayList();
        String pid = String.valueOf(Process.myPid());
        db.beginTransaction();
        try {
            Cursor cursor = db.query("queue", new String[]{"id", "topic", "source", "priority", "timestamp", "event"},
                    "loader IS NOT ?", new String[]{pid}, null, null, "priority DESC, id ASC", String.valueOf(max));
            try {
                while (cursor.moveToNext()) {
                    QueueItem item = new QueueItem();
                    item.setOrder(cursor.getInt(0));
                    item.setTopic(cursor.getString(1));
                    item.setSource(cursor.getString(2));
                    item.setPriority(cursor.getShort(3));
                    item.setTimestamp(cursor.getLong(4));
                    item.setEvent(deserialize(cursor.getBlob(5)));
                    items.add(item);
                }
            } finally {
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put("loader", pid);
            for (Object item : items) {
                db.update("queue", values, "id = ?", new String[]{String.valueOf(((QueueItem) item).getOrder())});
            }
            db.setTransactionSuccessful();
        } catch (IOException | ClassNotFoundException e) {
            AgentLog.error(TAG, e.getMessage(), e);
            items.clear();
        } finally {
            db.endTransaction();
        }
        return items;
    }

    /**
     * Removes the rows with these ids: their events were sent or dropped.
     */
    public synchronized void save(List ids) {
        db.beginTransaction();
        try {
            for (Object id : ids) {
                db.delete("queue", "id = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized long getCount() {
        return DatabaseUtils.queryNumEntries(db, "queue");
    }

    /**
     * Removes the rows whose priority is p or lower.
     */
    public synchronized void removeByPriority(short p) {
        db.delete("queue", "priority <= ?", new String[]{String.valueOf(p)});
    }

    /**
     * Removes the rows whose time to live has run out: a timestamp is the enqueue time plus the
     * ttl.
     */
    public synchronized void evictOldest() {
        db.delete("queue", "timestamp < ?", new String[]{String.valueOf(System.currentTimeMillis())});
    }

    public synchronized void close() {
        db.close();
        db = null;
    }

    private static byte[] serialize(Event event) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(event);
        out.close();
        return bytes.toByteArray();
    }

    private static Event deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return (Event) in.readObject();
        } finally {
            in.close();
        }
    }
}
