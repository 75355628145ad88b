/*
 * Keeps the group client's local SQLite store: collected topics, notifications, saved user
 * sessions, contacts, chat threads, mail messages and thread-notify pairs, with most tables tagged
 * with the owning user's id. An inner SQLiteOpenHelper builds the seven tables on first open and
 * migrates older schemas version by version. Each data method obtains the database from that
 * helper and runs a query, or a batch of writes inside a transaction. Model objects are stored as
 * JSON text made by the application's shared Gson instance and parsed back the same way. Most
 * errors are caught and logged, so callers usually get an empty list, null, zero or false. Chat
 * threads and their mails are linked by user_id plus target_id.
 */
package com.talderex.group.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.talderex.group.GroupApplication;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.Session;
import com.talderex.model.group.Contact;
import com.talderex.model.group.Mail;
import com.talderex.model.group.MailThread;
import com.talderex.model.group.Topic;
import com.talderex.model.group.User;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import natalya.log.NLog;

/**
 * An instance owns a single helper, so every method here works on the same database connection;
 * call close() when the instance is no longer needed.
 */
public class GroupDB {

    private static final String TAG = "GroupDB";

    private static final String DATABASE_NAME = "group.db";

    private static final String TABLE_COLLECT = "collect";
    private static final String TABLE_NOTIFICATION = "notification";
    private static final String TABLE_SESSION = "session";
    private static final String TABLE_CONTACTS = "contacts";
    private static final String TABLE_CHAT = "chat";
    private static final String TABLE_MAIL = "mail";
    private static final String TABLE_MAIL_THREAD_NOTIFY = "mail_thread_notify";

    /**
     * Schema version given to the helper. When the file on disk has a lower version,
     * SQLiteOpenHelper calls onUpgrade with both numbers, so each increase needs a matching step
     * there and in onCreate.
     */
    private static int DATABASE_VERSION = 7;
    private GroupDB.DatabaseHelper helper;
    /**
     * Used by the 3->4 upgrade to read the saved session and preference, and by collectNewTopic to
     * send its broadcast.
     */
    private Context context;

    /**
     * Building the helper does not touch the file; the database is created or upgraded lazily on
     * the first getReadableDatabase or getWritableDatabase call.
     */
    public GroupDB(Context context) {
        this.context = context;
        helper = new GroupDB.DatabaseHelper(context);
    }

    /**
     * Closes the connection the helper holds; a later data call makes the helper open it again.
     */
    public void close() {
        helper.close();
    }

    /**
     * Declared as an inner class rather than a static one so that the upgrade steps can reach the
     * outer context field.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the file does not exist yet, so it must produce the full current schema
         * directly; no upgrade step runs after it. Each CREATE constant supplies the parenthesised
         * column list that follows the table name.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_COLLECT + CREATE_TABLE_COLLECT);
            db.execSQL("CREATE TABLE " + TABLE_NOTIFICATION + CREATE_TABLE_NOTIFICATION);
            db.execSQL("CREATE TABLE " + TABLE_SESSION + CREATE_TABLE_SESSION);
            db.execSQL("CREATE TABLE " + TABLE_CONTACTS + CREATE_TABLE_CONTACTS);
            db.execSQL("CREATE TABLE " + TABLE_CHAT + CREATE_TABLE_CHAT);
            db.execSQL("CREATE TABLE " + TABLE_MAIL + CREATE_TABLE_MAIL);
            db.execSQL("CREATE TABLE " + TABLE_MAIL_THREAD_NOTIFY + CREATE_MAIL_THREAD_NOTIFY);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtils.v(TAG, "onUpgrade " + oldVersion + " " + newVersion);
            // The first branches handle one starting version each; the steps from 4->5 onwards
            // run for every older version. For example, a database at version 1 runs 1->2,
            // 3->4, 4->5, 5->6 and 6->7.
            if (oldVersion == 1) {
                upgradeFrom1To2(db);
                upgradeFrom3To4(db);
            }
            if (oldVersion == 2) {
                upgradeFrom2To3(db);
                upgradeFrom3To4(db);
            }
            if (oldVersion == 3) {
                upgradeFrom3To4(db);
            }
            if (oldVersion <= 4) {
                upgradeFrom4To5(db);
            }
            if (oldVersion <= 5) {
                upgradeFrom5To6(db);
            }
            if (oldVersion <= 6) {
                upgradeFrom6To7(db);
            }
        }

        /**
         * Drops and recreates collect with the current definition, discarding every collected
         * topic stored under the old layout.
         */
        private void upgradeFrom1To2(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS collect");
            db.execSQL("CREATE TABLE " + TABLE_COLLECT + CREATE_TABLE_COLLECT);
        }

        /**
         * Performs the same rebuild of collect as the 1->2 step, for databases starting at version
         * 2.
         */
        private void upgradeFrom2To3(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS collect");
            db.execSQL("CREATE TABLE " + TABLE_COLLECT + CREATE_TABLE_COLLECT);
        }

        /**
         * Adds per-user columns, rebuilds session and stamps existing rows with the currently
         * signed-in user so that old data stays visible to that account.
         */
        private void upgradeFrom3To4(SQLiteDatabase db) {
            // The ALTER is wrapped because collect may already have user_id: after the 1->2 or
            // 2->3 rebuild it uses the current definition, which includes that column, and SQLite
            // then rejects the duplicate column.
            try {
                db.execSQL("ALTER TABLE collect ADD COLUMN user_id TEXT");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The same guard applies to notification, so a failure here does not stop the session
            // rebuild that follows.
            try {
                db.execSQL("ALTER TABLE notification ADD COLUMN user_id TEXT");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The session table is dropped and created fresh, so any earlier rows are lost and
            // only the row written below survives.
            db.execSQL("DROP TABLE IF EXISTS session");
            db.execSQL("CREATE TABLE " + TABLE_SESSION + CREATE_TABLE_SESSION);

            // Only a session with a positive userId is migrated. With no such session, the old
            // collect and notification rows keep a null user_id and no per-user query will return
            // them.
            Session session = Session.get(context);
            if (session != null && session.userId > 0) {
                Object[] bindArgs = {
                    session.userId
                };
                // These UPDATEs have no WHERE clause, so every existing row is assigned the
                // current user's id.
                db.execSQL("UPDATE collect set user_id = ?", bindArgs);
                db.execSQL("UPDATE notification set user_id = ?", bindArgs);

                // Reads the user JSON kept under the "screen_user" preference and parses it
                // leniently. Any exception while reading, parsing or writing is printed, and the
                // upgrade goes on without a session row.
                try {
                    String userJson = Utils.getString(context, "screen_user");
                    JsonReader jr = new JsonReader(new StringReader(userJson));
                    jr.setLenient(true);
                    User user = GroupApplication.getApi().getGson().fromJson(jr, User.class);
                    bindArgs = new Object[] {
                            session.userId,
                            user.jsonString()
                    };
                    // The unnamed column list depends on the session definition's order, user_id
                    // followed by json.
                    db.execSQL("replace into session values(?, ?)", bindArgs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * CREATE IF NOT EXISTS makes this step do nothing when 3->4 has already built session. It
         * only creates the table when it is missing.
         */
        private void upgradeFrom4To5(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SESSION + CREATE_TABLE_SESSION);
        }

        /**
         * Adds the contacts, chat and mail tables. IF NOT EXISTS keeps the step harmless if they
         * already exist.
         */
        private void upgradeFrom5To6(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONTACTS + CREATE_TABLE_CONTACTS);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CHAT + CREATE_TABLE_CHAT);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MAIL + CREATE_TABLE_MAIL);
        }

        /**
         * Rebuilds mail with the current columns, empties chat while keeping its structure, and
         * adds mail_thread_notify. A database coming from version 5 creates mail in 5->6 and drops
         * it again here, so it ends up empty.
         */
        private void upgradeFrom6To7(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MAIL);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MAIL + CREATE_TABLE_MAIL);
            db.execSQL("DELETE FROM " + TABLE_CHAT);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MAIL_THREAD_NOTIFY + CREATE_MAIL_THREAD_NOTIFY);
        }
    }

    /**
     * collect is unique on topic_id alone, not per user. A REPLACE with a repeated topic_id
     * deletes the old row and inserts a new one with a larger AUTOINCREMENT id, so a topic
     * collected again moves to the front of getCollect's "order by id desc".
     */
    private static final String CREATE_TABLE_COLLECT = ""
            + "(id INTEGER PRIMARY KEY AUTOINCREMENT, " + "user_id TEXT, "
            + "topic_id TEXT, " + "json TEXT, " + "unique(topic_id))";

    /**
     * Notifications are unique on notification_id across all users. create_at is text, so time
     * filtering in clean() is a string comparison.
     */
    private static final String CREATE_TABLE_NOTIFICATION = ""
            + "(notification_id INTEGER, " + "user_id TEXT, "
            + "json TEXT, " + "is_new INTEGER, "
            + "create_at TEXT, " + "unique(notification_id))";

    /**
     * Holds at most one row per user_id. json is the serialized User.
     */
    private static final String CREATE_TABLE_SESSION = ""
            + "(user_id TEXT, " + "json TEXT, "
            + "unique(user_id))";

    /**
     * Contacts are unique on the (id, user_id) pair, so the same contact id can be stored once for
     * each account.
     */
    private static final String CREATE_TABLE_CONTACTS = ""
            + "(id TEXT, " + "uid TEXT, "
            + "user_id TEXT, " + "name TEXT, "
            + "pinyin_all TEXT, " + "pinyin_simple TEXT, "
            + "alt TEXT, " + "avatar TEXT, "
            + "large_avatar TEXT, " + "created TEXT, "
            + "loc_name TEXT, " + "type INTEGER, "
            + "unique(id, user_id))";

    /**
     * Each chat thread row is unique on (id, user_id). published takes the last mail's published
     * value and drives the newest-first ordering. target and last_mail hold Gson JSON.
     */
    private static final String CREATE_TABLE_CHAT = ""
            + "(id TEXT, " + "user_id TEXT, "
            + "unread_count INTEGER, " + "type TEXT, "
            + "target_id TEXT, " + "target TEXT, "
            + "last_mail_id TEXT, " + "last_mail TEXT, "
            + "published DATE, " + "unique(id, user_id))";

    /**
     * Each mail row is unique on (id, user_id). data holds the whole Mail as JSON, and target_id
     * ties the row to a chat row with the same target_id.
     */
    private static final String CREATE_TABLE_MAIL = ""
            + "(id TEXT, " + "user_id TEXT, "
            + "target_id TEXT, " + "data TEXT, "
            + "published DATE, " + "unique(id, user_id))";

    /**
     * Each (from_id, to_id) pair is stored at most once.
     */
    private static final String CREATE_MAIL_THREAD_NOTIFY = ""
            + "(from_id TEXT, " + "to_id TEXT, "
            + "unique(from_id, to_id))";

    /**
     * Columns fetched by getContacts. Values are located with getColumnIndex by name, so the order
     * of this array does not matter.
     */
    private static final String[] PROJECT_CONTACTS = {
            "id", "uid", "name", "avatar", "pinyin_all", "pinyin_simple"
    };

    /**
     * Columns fetched for building MailThread objects in getMailThreads and getMailThread.
     */
    private static final String[] PROJECT_CHAT = {
            "id", "unread_count", "type", "target_id", "target", "last_mail_id", "last_mail"
    };

    /**
     * Name of the mail column that holds the serialized Mail. It is also used as the key when
     * writing that column.
     */
    public static final String DATA = "data";

    /**
     * Only the JSON column is read. The mail's id, target and publish time are taken from the
     * parsed object, not from the other columns.
     */
    private static final String[] PROJECT_MAIL = {
            DATA
    };

    private static final String[] PROJECT_MAIL_THREAD_NOTIFY = {
            "from_id", "to_id"
    };

    /**
     * Removes notification rows whose stored json text is exactly '{}', that is, entries that were
     * saved as an empty object.
     */
    public void deleteDirty() {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();

            db.execSQL("delete from notification where json = '{}' ");

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLiteException e) {
            LogUtils.v(TAG, e.toString());
        }
    }

    /**
     * Stores each notification that is non-null and has an id as a new row (is_new = 1) stamped
     * with currentTime and user_id. REPLACE on notification_id overwrites an earlier copy. Returns
     * 0 for a null or empty batch.
     */
    public int saveNotifications(Notifications notifications, String currentTime, String user_id) {
        int count = 0;
        if (notifications != null) {
            try {
                if (notifications.notifications.size() > 0) {
                    SQLiteDatabase db = helper.getWritableDatabase();
                    db.beginTransaction();

                    for (int i = 0; i < notifications.notifications.size(); i++) {
                        Notification notif = notifications.notifications.get(i);
                        // Entries that are null or have no id are skipped, but the counter below
                        // still advances. For example, a list of three with one null entry writes
                        // two rows and returns 3.
                        if (notif != null && notif.id != null) {
                            Object[] bindArgs = {
                                    notif.id,
                                    user_id,
                                    notif.jsonString(),
                                    1,
                                    currentTime
                            };
                            LogUtils.v(TAG, "start : " + notif.start);
                            db.execSQL("replace into " + TABLE_NOTIFICATION + "(notification_id, user_id, json, is_new, create_at) "
                                            + "values(?, ?, ?, ?, ?)",
                                    bindArgs);
                        }
                        count++;
                    }

                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            } catch (SQLiteException e) {
                LogUtils.v(TAG, e.toString());
            }
        }
        return count;
    }

    /**
     * Deletes notifications created more than three days ago, across all users. The cutoff is
     * built in local time and formatted as "yyyy-MM-dd HH:mm:ss".
     */
    public void clean() {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();

            Object[] bindArgs = new Object[1];
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            // Subtracting three days through Calendar correctly handles month and year boundaries.
            calendar.add(Calendar.DAY_OF_MONTH, -3);
            Date date = calendar.getTime();
            bindArgs[0] = sdf.format(date);
            // The comparison is textual. It only follows time order when create_at values use the
            // same zero-padded "yyyy-MM-dd HH:mm:ss" format, so callers of saveNotifications must
            // pass currentTime in that form.
            db.execSQL("delete from " + TABLE_NOTIFICATION + " where create_at < ?", bindArgs);

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLiteException e) {
            LogUtils.v(TAG, e.toString());
        }
    }

    /**
     * Clears notifications for every user, not just one account.
     */
    public void deleteAllNotifs() {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();

            db.execSQL("delete from " + TABLE_NOTIFICATION);

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLiteException e) {
            LogUtils.v(TAG, e.toString());
        }
    }

    /**
     * Saves one topic for the given user and then announces the change with a broadcast. It runs
     * outside a transaction, and database errors are not caught here.
     */
    private void collectNewTopic(WrappedTopic wrappedTopic, String user_id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Object[] bindArgs = {
                wrappedTopic.topic.id,
                user_id,
                wrappedTopic.topic.jsonString()
        };
        // Keyed by topic_id, so collecting a topic already stored under another user moves the row
        // to this user.
        db.execSQL("replace into " + TABLE_COLLECT + "(topic_id, user_id, json) values(?, ?, ?)", bindArgs);
        // The broadcast is sent after the write so that any receiver reading the table sees the
        // new row.
        Intent i = new Intent("com.talderex.intent.async_notification");

        context.sendBroadcast(i);
    }

    /**
     * Counts collected topics for all users together.
     */
    private int getAllCollectCount() {
        int count = 0;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = db.rawQuery("select count(*) from " + TABLE_COLLECT, null);
            // count(*) always returns exactly one row, so moveToFirst succeeds and an empty table
            // gives 0.
            c.moveToFirst();
            count = c.getInt(0);
            c.close();
        } catch (SQLiteException e) {
            LogUtils.v(TAG, e.getMessage());
        }

        return count;
    }

    /**
     * Returns how many topics the given user has collected. A database error is logged and 0 is
     * returned.
     */
    public int getCollectCount(String user_id) {
        int count = 0;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = db.rawQuery("select count(*) from " + TABLE_COLLECT + " where user_id = ?",
                    new String[] {
                        user_id
                    });
            c.moveToFirst();
            count = c.getInt(0);
            c.close();
        } catch (SQLiteException e) {
            LogUtils.v(TAG, e.getMessage());
        }

        return count;
    }

    /**
     * Returns the user's collected topics, most recently stored first.
     */
    public ArrayList<WrappedTopic> getCollect(String user_id) {
        ArrayList<WrappedTopic> collections = new ArrayList<WrappedTopic>();
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = db.rawQuery("select json from " + TABLE_COLLECT + " where user_id = ? order by id desc",
                    new String[] {
                        user_id
                    });
            int count = c.getCount();
            if (count > 0) {
                c.moveToFirst();
                for (int i = 0; i < count; i++) {
                    String topicJson = c.getString(0);
                    JsonReader jr = new JsonReader(new StringReader(topicJson));
                    jr.setLenient(true);
                    // Parsing is guarded per row, so a row with bad JSON is skipped and the list
                    // can hold fewer items than the cursor has rows.
                    try {
                        Topic topic = GroupApplication.getApi().getGson().fromJson(jr, Topic.class);
                        WrappedTopic wrappedTopic = new WrappedTopic(topic);
                        collections.add(wrappedTopic);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    c.moveToNext();
                }
            }

            c.close();
        } catch (SQLiteException e) {
            LogUtils.v(TAG, e.toString());
        }
        return collections;
    }

    /**
     * Removes all collected topics of one user. Returns false only when a SQLiteException is
     * thrown, and true otherwise, even if no rows matched.
     */
    public boolean deleteCollects(String user_id) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();

            Object[] bindArgs = {
                    user_id
            };
            db.execSQL("delete from " + TABLE_COLLECT + " where user_id = ?", bindArgs);

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLiteException e) {
            LogUtils.v(TAG, e.toString());
            return false;
        }

        return true;
    }

    /**
     * Returns the saved User for user_id, or null when there is no row or when reading or parsing
     * fails. session is unique on user_id, so at most one row matches.
     */
    public User getUser(String user_id) {
        User user = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            String[] seleArgs = {
                user_id
            };
            Cursor c = db.rawQuery("select json from " + TABLE_SESSION + " where user_id = ?", seleArgs);

            int count = c.getCount();

            if (count > 0) {
                c.moveToFirst();

                String userJson = c.getString(0);
                JsonReader jr = new JsonReader(new StringReader(userJson));
                jr.setLenient(true);
                user = GroupApplication.getApi().getGson().fromJson(jr, User.class);
            }
            c.close();
        } catch (SQLiteException e) {
            LogUtils.v(TAG, e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Returns every saved user in the order SQLite returns the rows.
     */
    public ArrayList<User> getUsers() {
        ArrayList<User> users = new ArrayList<User>();
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = db.rawQuery("select json from " + TABLE_SESSION, null);
            int count = c.getCount();
            if (count > 0) {
                c.moveToFirst();
                for (int i = 0; i < count; i++) {
                    String userJson = c.getString(0);
                    JsonReader jr = new JsonReader(new StringReader(userJson));
                    jr.setLenient(true);
                    // A parse error here throws out of the loop into the outer catch, so the list
                    // holds only the users read before the bad row.
                    User user = GroupApplication.getApi().getGson().fromJson(jr, User.class);

                    users.add(user);
                    c.moveToNext();
                }
            }
            c.close();
        } catch (SQLiteException e) {
            LogUtils.v(TAG, e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return users;
    }

    /**
     * Loads all users the same way as getUsers(), then stable-sorts them. Collections.sort keeps
     * equal elements in order, so with users [A, B, C] and uid equal to B's id the result is [B,
     * A, C].
     */
    public ArrayList<User> getUsers(final String uid) {
        ArrayList<User> users = new ArrayList<User>();
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = db.rawQuery("select json from " + TABLE_SESSION, null);
            int count = c.getCount();
            if (count > 0) {
                c.moveToFirst();
                for (int i = 0; i < count; i++) {
                    String userJson = c.getString(0);
                    JsonReader jr = new JsonReader(new StringReader(userJson));
                    jr.setLenient(true);
                    User user = GroupApplication.getApi().getGson().fromJson(jr, User.class);

                    users.add(user);
                    c.moveToNext();
                }
            }
            c.close();
        } catch (SQLiteException e) {
            LogUtils.v(TAG, e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // moves the user with the given id to the front
        Collections.sort(users, new Comparator<User>() {
            @Override
            public int compare(User user, User user2) {
                // The user whose id equals uid sorts ahead of the others, which keep their order.
                // A user with a null id throws a NullPointerException here.
                boolean first = user.id.equals(uid), second = user2.id.equals(uid);
                return first == second ? 0 : (first ? -1 : 1);
            }
        });
        return users;
    }

    /**
     * Stores the caller's JSON text as given, without validating it. REPLACE keeps one row per
     * user_id, so saving again overwrites the previous value.
     */
    public void saveUser(String user_id, String json) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();

            Object[] insertArgs = {
                    user_id,
                    json
            };
            db.execSQL("replace into " + TABLE_SESSION + "(user_id, json) values(?, ?)", insertArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the session row for each user's id within one transaction.
     */
    public void deleteUsers(ArrayList<User> users) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();

            for (User user : users) {
                Object[] bindArgs = {
                        user.id
                };
                db.execSQL("delete from " + TABLE_SESSION + " where user_id = ?", bindArgs);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteUser(String user_id) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();

            Object[] bindArgs = {
                    user_id
            };
            db.execSQL("delete from " + TABLE_SESSION + " where user_id = ?", bindArgs);

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteAllUsers() {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();

            db.execSQL("delete from " + TABLE_SESSION);

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other count methods, this one has no try block, so a SQLiteException reaches the
     * caller.
     */
    public int getUserCount() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery("select count(*) from " + TABLE_SESSION, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * Returns the user's contacts in no guaranteed order, since the query has no ORDER BY. The
     * cursor is closed in finally on every path.
     */
    public List<Contact> getContacts(String user_id) {
        List<Contact> contacts = new ArrayList<Contact>();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.query(TABLE_CONTACTS, PROJECT_CONTACTS,
                    "user_id = ?", new String[] {
                        user_id
                    }, null, null, null);

            // The timer starts after the query call, so the logged time covers walking the rows
            // and building Contact objects.
            long t = System.currentTimeMillis();
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                int count = cursor.getCount();
                for (int i = 0; i < count; i++) {
                    Contact contact = new Contact();

                    // Each column is read only when the cursor has it, which leaves the field at
                    // its default if the projection changes.
                    int ciId = cursor.getColumnIndex("id");
                    if (ciId >= 0)
                        contact.id = cursor.getString(ciId);

                    ciId = cursor.getColumnIndex("uid");
                    if (ciId >= 0)
                        contact.uid = cursor.getString(ciId);

                    ciId = cursor.getColumnIndex("name");
                    if (ciId >= 0)
                        contact.name = cursor.getString(ciId);

                    ciId = cursor.getColumnIndex("avatar");
                    if (ciId >= 0)
                        contact.avatar = cursor.getString(ciId);

                    ciId = cursor.getColumnIndex("pinyin_all");
                    if (ciId >= 0)
                        contact.pinyinAll = cursor.getString(ciId);

                    ciId = cursor.getColumnIndex("pinyin_simple");
                    if (ciId >= 0)
                        contact.pinyinSimple = cursor.getString(ciId);

                    contacts.add(contact);

                    cursor.moveToNext();
                }
            }
            NLog.d(TAG, "getCurrentContacts time:" + (System.currentTimeMillis() - t));
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return contacts;
    }

    /**
     * Writes all contacts in one transaction. setTransactionSuccessful is reached only if no
     * exception was thrown, so endTransaction in finally either commits the whole batch or rolls
     * it back. Returns how many replace calls were made.
     */
    public int saveContacts(String user_id, List<Contact> contacts) {
        SQLiteDatabase db = null;
        int count = 0;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();

            for (Contact contact : contacts) {
                ContentValues value = new ContentValues();
                value.put("id", contact.id);
                value.put("user_id", user_id);
                value.put("uid", contact.uid);
                value.put("name", contact.name);
                value.put("avatar", contact.avatar);
                value.put("pinyin_all", contact.pinyinAll);
                value.put("pinyin_simple", contact.pinyinSimple);
                // SQLite REPLACE rewrites the whole row, so columns not put into the values here,
                // such as alt or type, become null for that (id, user_id).
                db.replace(TABLE_CONTACTS, null, value);

                count++;
            }

            // Marking the transaction successful after the loop makes the batch commit as a unit.
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.endTransaction();
        }
        return count;
    }

    /**
     * Returns the user's threads newest first by published. Rows saved without a last mail have a
     * null published and sort last, because SQLite orders NULL lowest.
     */
    public List<MailThread> getMailThreads(String user_id) {
        Cursor cursor = null;
        List<MailThread> mailThreads = new ArrayList<MailThread>();
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.query(TABLE_CHAT, PROJECT_CHAT,
                    "user_id=?", new String[] {
                        user_id
                    }, null, null, "published desc");
            if (cursor != null && cursor.getCount() > 0) {

                final int count = cursor.getCount();
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    MailThread mailThread = new MailThread();

                    int ciId = cursor.getColumnIndex("id");
                    if (ciId >= 0)
                        mailThread.id = cursor.getString(ciId);

                    ciId = cursor.getColumnIndex("unread_count");
                    if (ciId >= 0)
                        mailThread.unread_count = cursor.getInt(ciId);

                    ciId = cursor.getColumnIndex("type");
                    if (ciId >= 0)
                        mailThread.type = cursor.getString(ciId);

                    ciId = cursor.getColumnIndex("target_id");
                    if (ciId >= 0)
                        mailThread.targetId = cursor.getString(ciId);

                    ciId = cursor.getColumnIndex("target");
                    // target and last_mail hold the JSON written by getUserString and
                    // getMailString. A null column parses back to a null field.
                    if (ciId >= 0)
                        mailThread.target = parseUser(cursor.getString(ciId));

                    ciId = cursor.getColumnIndex("last_mail");
                    if (ciId >= 0)
                        mailThread.lastMail = parseMail(cursor.getString(ciId));

                    mailThreads.add(mailThread);

                    cursor.moveToNext();
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return mailThreads;
    }

    /**
     * Turns stored JSON back into a User. Null or empty text yields null, and malformed JSON is
     * printed and yields null. Text that is valid JSON but not an object makes getAsJsonObject
     * throw IllegalStateException, which is not caught here.
     */
    private User parseUser(String json) {
        User user = null;
        try {
            if (!TextUtils.isEmpty(json)) {
                // Parsing into a JsonObject first and then mapping with the shared Gson keeps the
                // same field naming rules used when the object was saved.
                JsonObject jsonObj = new JsonParser().parse(json).getAsJsonObject();
                user = GroupApplication.getApi().getGson().fromJson(jsonObj, User.class);
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Same conversion as parseUser, for a Mail: empty text gives null and a JsonSyntaxException is
     * printed.
     */
    private Mail parseMail(String json) {
        Mail mail = null;
        try {
            if (!TextUtils.isEmpty(json)) {
                JsonObject jsonObj = new JsonParser().parse(json).getAsJsonObject();
                mail = GroupApplication.getApi().getGson().fromJson(jsonObj, Mail.class);
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return mail;
    }

    /**
     * Writes the half-open index range [form, to) of the list, clipped to its size. For example,
     * with size 5, form 3 and to 10, indexes 3 and 4 are written and 2 is returned. A negative
     * form returns 0 without touching the database.
     */
    public int saveMailThreads(String user_id, List<MailThread> mailThreads, int form, int to) {
        SQLiteDatabase db = null;
        int count = 0;

        int size = mailThreads.size();
        if (form < 0)
            return count;

        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();

            // Both bounds are checked in the loop condition, so a 'to' beyond the list end stops
            // at its last element instead of throwing.
            for (int i = form; i < to && i < size; i++) {
                MailThread mailThread = mailThreads.get(i);

                ContentValues value = new ContentValues();
                value.put("id", mailThread.id);
                value.put("user_id", user_id);
                value.put("unread_count", mailThread.unread_count);
                value.put("type", mailThread.type);
                value.put("target_id", mailThread.targetId);
                value.put("target", getUserString(mailThread.target));

                // Without a last mail, published, last_mail_id and last_mail are left out. Because
                // REPLACE rewrites the row, any earlier values in those columns are cleared.
                if (mailThread.lastMail != null) {
                    value.put("last_mail_id", mailThread.lastMail.id);
                    value.put("published", mailThread.lastMail.published);
                    value.put("last_mail", getMailString(mailThread.lastMail));
                }

                db.replace(TABLE_CHAT, null, value);

                count++;
            }

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.endTransaction();
        }
        return count;
    }

    /**
     * Sets unread_count to 0 on every thread of this user with the given target. Returns the
     * number of rows changed, or 0 on error.
     */
    public int clearMailThreadsUnreadCount(String user_id, String target_id) {
        SQLiteDatabase db = null;
        int count = 0;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();

            ContentValues value = new ContentValues();
            value.put("unread_count", 0);
            count = db.update(TABLE_CHAT, value, "user_id=? and target_id=?", new String[] {
                    user_id, target_id
            });

            db.setTransactionSuccessful();

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.endTransaction();
        }

        return count;
    }

    /**
     * Updates only an existing thread row with the mail's JSON, publish time and id; it never
     * creates a thread. Returns 0 for a null mail, when no row matches, or on error.
     */
    public int updateMailThread(String user_id, String target_id, Mail mail) {
        int count = 0;
        if (mail != null) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                db.beginTransaction();

                ContentValues values = new ContentValues();
                values.put("last_mail", getMailString(mail));
                values.put("published", mail.published);
                values.put("last_mail_id", mail.id);

                count = db.update(TABLE_CHAT, values, "user_id=? and target_id=?", new String[] {
                        user_id, target_id
                });

                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.endTransaction();
            }
        }
        return count;
    }

    /**
     * Returns the number of chat threads stored for the user, or 0 after a logged error.
     */
    public int getMailThreadsCount(String user_id) {
        int count = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.rawQuery("select count(*) from " + TABLE_CHAT + " where user_id=?", new String[] {
                    user_id
            });
            cursor.moveToFirst();
            count = cursor.getInt(0);

        } catch (SQLiteException e) {
            LogUtils.v(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * Looks the thread up by id alone, across all users. Rows are ordered by published descending,
     * and the loop stops after building the first one, so the newest matching row is returned, or
     * null when none matches.
     */
    public MailThread getMailThread(String id) {
        MailThread mailThread = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.query(TABLE_CHAT, PROJECT_CHAT,
                    "id=?", new String[] {
                        id
                    }, null, null, "published desc");
            if (cursor != null && cursor.getCount() > 0) {

                final int count = cursor.getCount();
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    mailThread = new MailThread();

                    int ciId = cursor.getColumnIndex("id");
                    if (ciId >= 0)
                        mailThread.id = cursor.getString(ciId);

                    ciId = cursor.getColumnIndex("unread_count");
                    if (ciId >= 0)
                        mailThread.unread_count = cursor.getInt(ciId);

                    ciId = cursor.getColumnIndex("type");
                    if (ciId >= 0)
                        mailThread.type = cursor.getString(ciId);

                    ciId = cursor.getColumnIndex("target_id");
                    if (ciId >= 0)
                        mailThread.targetId = cursor.getString(ciId);

                    ciId = cursor.getColumnIndex("target");
                    if (ciId >= 0)
                        mailThread.target = parseUser(cursor.getString(ciId));

                    ciId = cursor.getColumnIndex("last_mail");
                    if (ciId >= 0)
                        mailThread.lastMail = parseMail(cursor.getString(ciId));

                    if (mailThread != null)
                        break;

                    cursor.moveToNext();
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return mailThread;
    }

    /**
     * For each thread in the clipped range [form, to), deletes its chat row by id and every mail
     * with the same target_id, all in one transaction. The returned count covers chat rows only;
     * for example, two threads with five mails in total return 2.
     */
    public int deleteMailThreads(String user_id, List<MailThread> mailThreads, int form, int to) {
        SQLiteDatabase db = null;
        int count = 0;
        int size = mailThreads.size();
        if (form < 0)
            return count;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();

            for (int i = form; i < to && i < size; i++) {
                MailThread mailThread = mailThreads.get(i);
                count += db.delete(TABLE_CHAT, "user_id = ? and id = ?", new String[] {
                        user_id, mailThread.id
                });

                // Mails are removed by target_id rather than thread id, because the mail table
                // stores no thread id.
                db.delete(TABLE_MAIL, "user_id = ? and target_id = ?", new String[] {
                        user_id, mailThread.targetId
                });
            }

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.endTransaction();
        }

        return count;
    }

    /**
     * Deletes only the chat rows for this target. The thread's mails stay in the mail table,
     * unlike in the range overload above.
     */
    public int deleteMailThreads(String user_id, String target_id) {
        SQLiteDatabase db = null;
        int count = 0;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();
            count += db.delete(TABLE_CHAT, "user_id = ? and target_id = ?", new String[] {
                    user_id, target_id
            });
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.endTransaction();
        }

        return count;
    }

    /**
     * Removes every chat thread of the user but leaves that user's mails in place. Returns the
     * number of threads deleted.
     */
    public int clearMailThreads(String user_id) {
        SQLiteDatabase db = null;
        int count = 0;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();
            count = db.delete(TABLE_CHAT, "user_id = ?", new String[] {
                user_id
            });

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.endTransaction();
        }

        return count;
    }

    /**
     * Returns the conversation's mails oldest first. Rows whose data is empty or fails to parse
     * are skipped, so the list may be shorter than getMailsCount.
     */
    public List<Mail> getMails(String user_id, String target_id) {
        Cursor cursor = null;
        List<Mail> mails = new ArrayList<Mail>();
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.query(TABLE_MAIL, PROJECT_MAIL,
                    "user_id = ? and target_id=?", new String[] {
                            user_id, target_id
                    }, null, null, "published asc");
            if (cursor != null && cursor.getCount() > 0) {

                final int count = cursor.getCount();
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    Mail mail = null;
                    int data = cursor.getColumnIndex(DATA);
                    if (data >= 0)
                        mail = parseMail(cursor.getString(data));

                    if (mail != null)
                        mails.add(mail);

                    cursor.moveToNext();
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return mails;
    }

    /**
     * Finds one mail by its id for the user. Rows that parse to null are passed over and the next
     * one is tried. Returns null when nothing usable is found.
     */
    public Mail getMail(String user_id, String mail_id) {
        Cursor cursor = null;
        Mail mail = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.query(TABLE_MAIL, PROJECT_MAIL,
                    "user_id = ? and id=?", new String[] {
                            user_id, mail_id
                    }, null, null, "published asc");
            if (cursor != null && cursor.getCount() > 0) {

                final int count = cursor.getCount();
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    int data = cursor.getColumnIndex(DATA);
                    if (data >= 0)
                        mail = parseMail(cursor.getString(data));

                    if (mail != null)
                        break;

                    cursor.moveToNext();
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return mail;
    }

    /**
     * Returns how many mails are stored for one conversation, or 0 after a logged error.
     */
    public int getMailsCount(String user_id, String target_id) {
        int count = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.rawQuery("select count(*) from " + TABLE_MAIL + " where user_id=? and target_id=?", new String[] {
                    user_id, target_id
            });
            cursor.moveToFirst();
            count = cursor.getInt(0);

        } catch (SQLiteException e) {
            LogUtils.v(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * Used as a check before insertMailThreadNotify, so a (from_id, to_id) pair is recorded once.
     */
    public boolean needInsertMailThreadNotify(String from_id, String to_id) {
        Cursor cursor = null;
        int count = 0;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.rawQuery("select count(*) from " + TABLE_MAIL_THREAD_NOTIFY + " where from_id=? and to_id=?", new String[] {
                    from_id, to_id
            });
            cursor.moveToFirst();
            count = cursor.getInt(0);

        } catch (SQLiteException e) {
            LogUtils.v(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Returns true when no (from_id, to_id) row exists. If the query throws, count stays 0 and
        // the method still returns true.
        return count <= 0;
    }

    /**
     * REPLACE on the unique pair means calling this twice still leaves a single row. Errors are
     * printed and not reported to the caller.
     */
    public void insertMailThreadNotify(String from_id, String to_id) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();

            Object[] insertArgs = {
                    from_id,
                    to_id
            };
            db.execSQL("replace into " + TABLE_MAIL_THREAD_NOTIFY + "(from_id, to_id) values(?, ?)", insertArgs);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes mails for one conversation. A mail that is new, or whose sendStatus differs from the
     * stored copy, is written; an identical-status copy is left as is. For example, one new, one
     * changed and one unchanged mail give a count of 2.
     */
    public int updateMails(String user_id, String target_id, List<Mail> mails) {
        SQLiteDatabase db = null;
        int count = 0;
        int size = mails.size();
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();

            for (int i = 0; i < size; i++) {
                Mail mail = mails.get(i);

                // skip mails already stored with the same send status
                Mail saveMail = getMail(user_id, mail.id);
                if (saveMail != null) {
                    if (saveMail.sendStatus != mail.sendStatus) {
                        // getMail and deleteMail get the same connection from the helper.
                        // deleteMail's transaction therefore nests inside this method's
                        // transaction and is committed or rolled back with it.
                        deleteMail(user_id, saveMail.id);
                    } else {
                        continue;
                    }
                }

                ContentValues value = new ContentValues();
                value.put("id", mail.id);
                value.put("user_id", user_id);
                value.put("target_id", target_id);
                value.put(DATA, getMailString(mail));
                value.put("published", mail.published);
                db.replace(TABLE_MAIL, null, value);

                count++;
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.endTransaction();
        }

        return count;
    }

    /**
     * Replaces a mail stored under old_mail_id with the given mail. The old row is deleted in its
     * own transaction before the new one is written. Does nothing when the mail or the old id is
     * null.
     */
    public void updateReMail(String user_id, String old_mail_id, Mail mail) {
        if (mail != null && old_mail_id != null) {
            deleteMail(user_id, old_mail_id);

            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                db.beginTransaction();

                ContentValues value = new ContentValues();
                value.put("id", mail.id);
                value.put("user_id", user_id);
                // The conversation is taken from the mail's receiverId, not from a parameter, so
                // the mail is filed under the thread whose target is its receiver.
                value.put("target_id", mail.receiverId);
                value.put(DATA, getMailString(mail));
                value.put("published", mail.published);
                db.replace(TABLE_MAIL, null, value);

                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.endTransaction();
            }
        }
    }

    /**
     * Stores the clipped range [form, to) of mails for one conversation in a single transaction,
     * with the same bounds handling as saveMailThreads. REPLACE on (id, user_id) overwrites mails
     * already stored.
     */
    public int saveMails(String user_id, String target_id, List<Mail> mails,
            int form, int to) {
        SQLiteDatabase db = null;
        int count = 0;

        int size = mails.size();
        if (form < 0)
            return count;

        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();

            for (int i = form; i < to && i < size; i++) {
                Mail mail = mails.get(i);

                ContentValues value = new ContentValues();
                value.put("id", mail.id);
                value.put("user_id", user_id);
                value.put("target_id", target_id);
                value.put(DATA, getMailString(mail));
                value.put("published", mail.published);
                db.replace(TABLE_MAIL, null, value);

                count++;
            }

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.endTransaction();
        }
        return count;
    }

    /**
     * Deletes every mail of one conversation and returns how many were removed. It removes the
     * same rows as deleteMails(user_id, target_id).
     */
    public int clearMails(String user_id, String target_id) {
        SQLiteDatabase db = null;
        int count = 0;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();
            count = db.delete(TABLE_MAIL, "user_id = ? and target_id = ?", new String[] {
                    user_id, target_id
            });

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.endTransaction();
        }

        return count;
    }

    /**
     * Deletes one mail by id. When called from updateMails, its transaction nests inside the
     * caller's.
     */
    public void deleteMail(String user_id, String id) {
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();

            db.delete(TABLE_MAIL, "user_id = ? and id = ?", new String[] {
                    user_id, id
            });

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.endTransaction();
        }
    }

    /**
     * Deletes the mails in the clipped range [form, to) by id. The returned total is the number of
     * rows actually removed, so ids not in the table add nothing.
     */
    public int deleteMails(String user_id, List<Mail> mails, int form, int to) {
        SQLiteDatabase db = null;
        int count = 0;
        int size = mails.size();

        if (form < 0)
            return count;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();

            for (int i = form; i < to && i < size; i++) {
                Mail mail = mails.get(i);
                count += db.delete(TABLE_MAIL, "user_id = ? and id = ?", new String[] {
                        user_id, mail.id
                });
            }

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.endTransaction();
        }

        return count;
    }

    /**
     * Removes all of the user's mails for the target in one transaction and returns the number
     * deleted.
     */
    public int deleteMails(String user_id, String target_id) {
        SQLiteDatabase db = null;
        int count = 0;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();
            count = db.delete(TABLE_MAIL, "user_id = ? and target_id = ?", new String[] {
                    user_id, target_id
            });

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.endTransaction();
        }

        return count;
    }

    /**
     * A null user yields null, which ContentValues stores as SQL NULL and parseUser turns back
     * into null.
     */
    private String getUserString(User user) {
        if (user != null) {
            return GroupApplication.getApi().getGson().toJson(user, User.class);
        }
        return null;
    }

    /**
     * Serializes with the same Gson used by parseMail, so stored mails round-trip. A null mail
     * becomes a NULL column.
     */
    private String getMailString(Mail mail) {
        if (mail != null) {
            return GroupApplication.getApi().getGson().toJson(mail, Mail.class);
        }
        return null;
    }
}
