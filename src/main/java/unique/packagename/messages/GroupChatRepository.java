/*
 * Keeps group chats and their members in two SQLite tables, group_chats and group_members, linked
 * by chat id without a foreign key. Every public method is static and reaches the database through
 * db(), which rebuilds the helper whenever the application context changes. save replaces a group
 * wholesale inside one transaction, delete removes it, and findById and findCommonChats read it
 * back, each loading members through findMembers.
 */
package unique.packagename.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.messages.groupchat.CommonChat;
import unique.packagename.messages.groupchat.GroupChatInfo;
import unique.packagename.messages.groupchat.GroupChatMember;
import unique.packagename.messages.groupchat.GroupChatMemberStatus;

/**
 * The group chats known on this device (SQLite), as last reported by the web service.
 */
public final class GroupChatRepository extends SQLiteOpenHelper {

    /**
     * Shared helper, replaced by db() when it was built with another context; access is guarded by
     * db()'s class lock.
     */
    private static GroupChatRepository instance;
    private final Context context;

    private GroupChatRepository(Context context) {
        super(context, "groupchats.db", null, 1);
        this.context = context;
    }

    /** The database of the running application. */
    private static synchronized SQLiteDatabase db() {
        // Compares contexts by identity, so any context object other than the one the helper holds
        // makes a new helper for the current one.
        if (instance == null || instance.context != VippieApplication.getContext()) {
            instance = new GroupChatRepository(VippieApplication.getContext());
        }
        // Opens the database, creating its tables through onCreate on first use; reads use this
        // writable handle too.
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE group_chats (id INTEGER PRIMARY KEY, subject TEXT, creator_id TEXT,"
                + " creation_date TEXT)");
        db.execSQL("CREATE TABLE group_members (chat_id INTEGER, address TEXT, user_id TEXT,"
                + " name TEXT, is_admin INTEGER, status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The group with this id, or null if it is not stored. */
    public static GroupChatInfo findById(long id) {
        Cursor c = db().rawQuery("SELECT subject, creator_id, creation_date FROM group_chats WHERE id = ?",
                new String[]{String.valueOf(id)});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            GroupChatInfo info = new GroupChatInfo();
            info.chatId = id;
            info.subject = c.getString(0);
            info.creatorId = c.getString(1);
            info.creationDate = c.getString(2);
            // Loads every member, deleted ones included (activeOnly false).
            info.members = findMembers(id, false);
            return info;
        } finally {
            c.close();
        }
    }

    /** Replaces the stored group and its members. */
    public static void save(GroupChatInfo info) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Old rows go first so a re-save neither duplicates members nor clashes on the primary
            // key; an exception before setTransactionSuccessful rolls back the delete too, keeping
            // the old rows.
            deleteRows(db, info.chatId);
            ContentValues chat = new ContentValues();
            chat.put("id", info.chatId);
            chat.put("subject", info.subject);
            chat.put("creator_id", info.creatorId);
            chat.put("creation_date", info.creationDate);
            db.insert("group_chats", null, chat);
            // info.members must not be null; an empty list stores the group with no members.
            for (GroupChatMember m : info.members) {
                ContentValues row = new ContentValues();
                row.put("chat_id", info.chatId);
                row.put("address", m.address);
                row.put("user_id", m.userId);
                row.put("name", m.name);
                // Stored as 0 or 1 and read back by findMembers as nonzero.
                row.put("is_admin", m.isAdmin ? 1 : 0);
                row.put("status", m.status);
                db.insert("group_members", null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void delete(long id) {
        // Removes the group row and all its member rows; an unknown id deletes nothing.
        deleteRows(db(), id);
    }

    /**
     * The groups in which the given address is a member that has not been deleted; each lists
     * its members that have not been deleted.
     */
    public static ArrayList<CommonChat> findCommonChats(String address) {
        ArrayList<CommonChat> chats = new ArrayList<CommonChat>();
        // Yields one result per matching member row, so a group that lists the address twice
        // appears twice; results are ordered by group id, e.g. groups 7 and 3 come back as 3, 7.
        Cursor c = db().rawQuery("SELECT g.id, g.subject FROM group_chats g JOIN group_members m"
                        + " ON m.chat_id = g.id WHERE m.address = ? AND m.status != ? ORDER BY g.id",
                new String[]{address, String.valueOf(GroupChatMemberStatus.DELETED)});
        try {
            while (c.moveToNext()) {
                // Each group's members come from one further query per group, with deleted members
                // left out.
                chats.add(new CommonChat(c.getLong(0), c.getString(1), findMembers(c.getLong(0), true)));
            }
        } finally {
            c.close();
        }
        return chats;
    }

    private static List<GroupChatMember> findMembers(long id, boolean activeOnly) {
        List<GroupChatMember> members = new ArrayList<GroupChatMember>();
        // ORDER BY rowid returns members in the order save inserted them.
        Cursor c = db().rawQuery("SELECT address, user_id, name, is_admin, status FROM group_members"
                        + " WHERE chat_id = ? AND status != ? ORDER BY rowid",
                new String[]{String.valueOf(id), activeOnly ? String.valueOf(GroupChatMemberStatus.DELETED) : "-1"});
        try {
            while (c.moveToNext()) {
                GroupChatMember m = new GroupChatMember(c.getString(0), c.getString(1), c.getString(2));
                m.isAdmin = c.getInt(3) != 0;
                m.status = c.getInt(4);
                members.add(m);
            }
        } finally {
            c.close();
        }
        return members;
    }

    private static void deleteRows(SQLiteDatabase db, long id) {
        String[] args = {String.valueOf(id)};
        // Used by save inside its transaction and by delete on its own.
        db.delete("group_chats", "id = ?", args);
        db.delete("group_members", "chat_id = ?", args);
    }
}
