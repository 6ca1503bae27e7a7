/*
 * Keeps chat messages in one SQLite table and turns rows back into Message objects. Inserts go
 * through addMessage and changes through one-column updates by id. Every read builds a WHERE
 * clause and shares one query method, which maps columns by their position in COLUMNS and orders
 * rows by timestamp, then id. The status, star, attachment-state and delete calls end with
 * notifyChanged so that registered listeners reload. setRemoteUrl, setText and markRead do not
 * notify. Listeners live in a copy-on-write list, so adding or removing one during a notification
 * leaves the loop in progress unchanged.
 */
package com.voipswitch.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's messages in SQLite. Listeners hear about received messages and about changes.
 */
public class MessageStore extends SQLiteOpenHelper {

    /**
     * query reads the columns by index 0 to 15 in exactly this order; reordering this list without
     * changing query puts values into the wrong fields.
     */
    private static final String TABLE = "messages";
    private static final String COLUMNS = "_id, type, message_type, attachment_state, direction, status, read, "
            + "starred, address, remote_address, username, text, remote_url, thumbnail_url, metadata, timestamp";

    private final List<MessageListener> listeners = new CopyOnWriteArrayList<MessageListener>();

    public MessageStore(Context context) {
        // Opens messages.db at schema version 1 with the default cursor factory.
        super(context, "messages.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps the ids of deleted rows from being handed out again; the booleans
        // are stored as INTEGER 0 or 1.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, "
                + "message_type INTEGER, attachment_state INTEGER, direction INTEGER, status INTEGER, "
                + "read INTEGER, starred INTEGER, address TEXT, remote_address TEXT, username TEXT, text TEXT, "
                + "remote_url TEXT, thumbnail_url TEXT, metadata TEXT, timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addListener(MessageListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MessageListener listener) {
        listeners.remove(listener);
    }

    /** Tells every listener about a newly received message. */
    public void notifyReceived(Message message) {
        // Listeners run synchronously on the caller's thread, in the order they were added.
        for (MessageListener listener : listeners) {
            listener.onMessageReceived(message);
        }
    }

    /**
     * Asks each listener to reload its shown list.
     */
    public void notifyChanged() {
        for (MessageListener listener : listeners) {
            listener.onReloadRequested();
        }
    }

    /** Stores the message and sets its id. */
    public long addMessage(Message m) {
        // _id is left out so that SQLite assigns it.
        ContentValues values = new ContentValues();
        values.put("type", m.type);
        values.put("message_type", m.messageType);
        values.put("attachment_state", m.attachmentState);
        values.put("direction", m.direction);
        values.put("status", m.status);
        values.put("read", m.read ? 1 : 0);
        values.put("starred", m.starred ? 1 : 0);
        values.put("address", m.address);
        values.put("remote_address", m.remoteAddress);
        values.put("username", m.username);
        values.put("text", m.text);
        values.put("remote_url", m.remoteUrl);
        values.put("thumbnail_url", m.thumbnailUrl);
        values.put("metadata", m.metadata);
        values.put("timestamp", m.timestamp);
        // insert returns the new row id, or -1 if the insert fails, and that value is also stored
        // in m.id.
        m.id = getWritableDatabase().insert(TABLE, null, values);
        return m.id;
    }

    /**
     * The messages of one conversation (recipient type and address), oldest first.
     */
    public Vector<Message> getMessages(int type, String address) {
        // Both values are bound as ? arguments, so the address never becomes part of the SQL text.
        return query("type = ? AND address = ?", new String[]{String.valueOf(type), address});
    }

    /**
     * Starred messages of the given conversations of that type, oldest first; all starred
     * messages when no conversation is given.
     */
    public Vector<Message> getMessagesFor(int type, JSONArray ids) {
        // An empty array ignores type and returns the starred messages of every conversation.
        if (ids.length() == 0) {
            return query("starred = 1", new String[0]);
        }
        // Example: for ids ["a", "b"] the loop builds starred = 1 AND type = ? AND address IN (?,
        // ?) with args [type, "a", "b"]. The first ? is already in this opening text, so index 0
        // appends nothing and each later id adds one.
        StringBuilder where = new StringBuilder("starred = 1 AND type = ? AND address IN (?");
        String[] args = new String[ids.length() + 1];
        args[0] = String.valueOf(type);
        for (int i = 0; i < ids.length(); i++) {
            where.append(i == 0 ? "" : ", ?");
            // args[0] holds the type, so each id sits one slot after its index in the array.
            args[i + 1] = ids.optString(i);
        }
        return query(where.append(")").toString(), args);
    }

    /**
     * Fields that are not in COLUMNS keep their Message defaults, such as idPrefix "".
     */
    private Vector<Message> query(String where, String[] args) {
        Vector<Message> messages = new Vector<Message>();
        Cursor c = getReadableDatabase().rawQuery("SELECT " + COLUMNS + " FROM " + TABLE + " WHERE " + where
                + " ORDER BY timestamp, _id", args);
        try {
            while (c.moveToNext()) {
                Message m = new Message();
                m.id = c.getLong(0);
                m.type = c.getInt(1);
                m.messageType = c.getInt(2);
                m.attachmentState = c.getInt(3);
                m.direction = c.getInt(4);
                m.status = c.getInt(5);
                m.read = c.getInt(6) != 0;
                m.starred = c.getInt(7) != 0;
                m.address = c.getString(8);
                m.remoteAddress = c.getString(9);
                m.username = c.getString(10);
                m.text = c.getString(11);
                m.remoteUrl = c.getString(12);
                m.thumbnailUrl = c.getString(13);
                m.metadata = c.getString(14);
                m.timestamp = c.getLong(15);
                messages.add(m);
            }
        } finally {
            // Closing in finally frees the cursor even if mapping a row throws.
            c.close();
        }
        return messages;
    }

    /**
     * Writes one column of one row, passing the value in its String form; for example starred 1
     * becomes "1", which the INTEGER column's affinity stores as a number.
     */
    private void update(long id, String column, Object value) {
        ContentValues values = new ContentValues();
        values.put(column, String.valueOf(value));
        getWritableDatabase().update(TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Updates both the row and the caller's object, so the object matches the database without a
     * reload.
     */
    public void setStarred(Message message, boolean starred) {
        update(message.id, "starred", starred ? 1 : 0);
        message.starred = starred;
        notifyChanged();
    }

    public void setStatus(long id, int status) {
        update(id, "status", status);
        notifyChanged();
    }

    /**
     * Unlike setStatus, this does not notify listeners.
     */
    public void setRemoteUrl(long id, String url) {
        update(id, "remote_url", url);
    }

    /** The local path of a received file once it is downloaded. */
    public void setText(long id, String text) {
        update(id, "text", text);
    }

    public void setAttachmentState(long id, int state) {
        update(id, "attachment_state", state);
        notifyChanged();
    }

    /**
     * Updates the row and the object but does not notify listeners.
     */
    public void markRead(Message message) {
        update(message.id, "read", 1);
        message.read = true;
    }

    /**
     * The type must match as well; an id stored under a different type deletes nothing.
     */
    public void deleteMessage(int type, long id) {
        getWritableDatabase().delete(TABLE, "type = ? AND _id = ?",
                new String[]{String.valueOf(type), String.valueOf(id)});
        notifyChanged();
    }

    /** Deletes the whole conversation the message belongs to. */
    public void deleteThread(int type, Message message) {
        // Removes every row of this type that has the message's address, not just this one
        // message.
        getWritableDatabase().delete(TABLE, "type = ? AND address = ?",
                new String[]{String.valueOf(type), message.address});
        notifyChanged();
    }
}
