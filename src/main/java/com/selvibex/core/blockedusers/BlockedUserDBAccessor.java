/*
 * Keeps a list of blocked user names in a local SQLite database with two tables: owners in "users"
 * and one row per blocked name in "blockedusers", linked by userId. Each public method looks up
 * the id of the single owner named by USER_NAME, then reads, inserts or deletes rows for that id.
 * Any exception becomes a BlockedUsersException, and a finally block closes the helper, so every
 * call reopens the database. Only adding creates the owner row, so reading or removing before the
 * first add looks up id 0, which matches no row.
 */
package com.selvibex.core.blockedusers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BlockedUserDBAccessor {

    /**
     * Helper built once by createDB and left null if its construction throws SQLiteException; a
     * null helper makes each lookup throw, which the public methods report as
     * BlockedUsersException.
     */
    private DbHelper _base;

    /**
     * The only owner name the public methods pass in, so all blocked names hang off one users row.
     */
    private static final String USER_NAME = "DEFAULT";


//  #TABLES
    private static final String USERS_TABLE = "users";
    /**
     * Nothing makes (userId, blockedUserName) unique, so adding the same name twice stores two
     * rows.
     */
    private static final String BLOCKED_USERS_TABLE = "blockedusers";

//  # DB
    private static final String DATABASE_NAME = "blocked_users.db";
    private static final int DB_VERSION = 1;

//  # FIELDS
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_BLOCKED_USER = "blockedUserName";
    private static final String COLUMN_USER_ID = "userId";
    private static final String COLUMN_USER_NAME = "userName";

//  # REQUEST FOR CREATE TABLE
    private static final String REQUEST_CREATE_USERS_TABLE = "CREATE TABLE \"" + USERS_TABLE + "\" "
        + "(\"" + COLUMN_ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "\"" + COLUMN_USER_NAME + "\" TEXT)";

    private static final String REQUEST_CREATE_BLOCKED_USER_TABLE = "CREATE TABLE \"" + BLOCKED_USERS_TABLE + "\" "
        + "(\"" + COLUMN_ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "\"" + COLUMN_USER_ID + "\" INTEGER,"
        + "\"" + COLUMN_BLOCKED_USER + "\" TEXT)";

//  # REQUEST FOR OTHER OPERATIONS (SELECT + DELETE)
    private static final String GET_USER_ID_BY_NAME(final String userName) {
        // getIdByRequest reads only the first row this returns, and LIKE compares ASCII letters
        // without regard to case in SQLite by default.
        return "SELECT id FROM " + USERS_TABLE + " WHERE userName like '" + userName + "'";
    }

    private static final String REQUEST_GET_BLOCKED_USERS(final int userId) {
        // The join keeps only blocked rows whose owner row exists, and the single selected column
        // is read at index 0 by requestBlockedUsers.
        return "SELECT " + COLUMN_BLOCKED_USER + " FROM " + BLOCKED_USERS_TABLE + " INNER JOIN "  +
               USERS_TABLE + " ON " + USERS_TABLE + "." + COLUMN_ID + " == " + BLOCKED_USERS_TABLE + "." + COLUMN_USER_ID + " WHERE " +
               BLOCKED_USERS_TABLE + "." + COLUMN_USER_ID + " = " + Integer.toString(userId);
    }

    // the blocked user name is bound as the single "?" argument
    private static final String REQUEST_DELETE_BLOCKED_USER(final int userId) {
        // Every row for this owner with this exact name goes, so a name added twice is removed in
        // one call.
        return "DELETE FROM " + BLOCKED_USERS_TABLE + " WHERE " + BLOCKED_USERS_TABLE + "." +  COLUMN_USER_ID + " = " + Integer.toString(userId) +
               " and " + BLOCKED_USERS_TABLE + "." + COLUMN_BLOCKED_USER + " = ?";
    }

    private static final String REQUEST_DELETE_USER_FROM_USERS_TABLE(final long userId) {
        return "DELETE FROM " + USERS_TABLE + " WHERE " + COLUMN_ID + " = " +  Long.toString(userId);
    }

    private static final String REQUEST_DELETE_BLOCKED_USERS(final long userId) {
        // Deletes every blocked row of the owner but keeps the owner row, so later adds reuse the
        // same id.
        return "DELETE FROM " + BLOCKED_USERS_TABLE + " WHERE " + COLUMN_USER_ID + " = " +  Long.toString(userId);
    }

    public BlockedUserDBAccessor(Context context) {
        super();

        // SQLiteOpenHelper does not open the file here; the file is opened, and onCreate runs for
        // a new file, on the first getReadableDatabase or getWritableDatabase call.
        createDB(context);
    }

    public synchronized List<String> getBlockedUsers() throws BlockedUsersException {
        try {

            // With no owner row yet, the id is 0, the join matches nothing and an empty list comes
            // back; a null from requestBlockedUsers is passed through as is.
            int userId = getUserIdByName(USER_NAME);
            return requestBlockedUsers(REQUEST_GET_BLOCKED_USERS(userId));

        } catch (Exception e) {

            throw new BlockedUsersException("error with getting blocked users");

        } finally {

            closeDB();

        }
    }

    public void addToBlockedUsers(String userName) throws BlockedUsersException {

        if (userName == null) {

            // A null name stores nothing and throws nothing, but still closes the helper like
            // every other call.
            closeDB();

        } else {

            try {

                // The owner row must exist before its id is read. On an empty database this
                // inserts DEFAULT with id 1, the lookup then returns 1, and the new blocked row
                // gets userId 1 rather than 0.
                addUserIfNotExist(USER_NAME);
                int userId = getUserIdByName(USER_NAME);

                createBlockedUserItem(userName, userId);

            } catch (Exception e) {

                throw new BlockedUsersException("error with updating data in storage");

            } finally {

                closeDB();

            }

        }
    }

    public void removeFromBlockedUsers(String userName) throws BlockedUsersException {

        if (userName == null) {

            closeDB();

        } else {

            try {

                // If no name was ever added, this is 0 and the delete removes nothing without an
                // error.
                int userId = getUserIdByName(USER_NAME);

                SQLiteDatabase db = _base.getWritableDatabase();

                db.beginTransaction();
                db.execSQL( REQUEST_DELETE_BLOCKED_USER(userId), new Object[] { userName } );

                try {

                    // Marking success before endTransaction makes it commit the delete; without
                    // it, endTransaction rolls the delete back.
                    db.setTransactionSuccessful();

                } finally {

                    db.endTransaction();

                }

            } catch (Exception e) {

                throw new BlockedUsersException("error with removing blocked user");

            } finally {

                closeDB();

            }

        }
    }

    public void removeAllBlockedUsers() throws BlockedUsersException {
        try {

            int userId = getUserIdByName(USER_NAME);

            SQLiteDatabase db = _base.getWritableDatabase();

            db.beginTransaction();
            db.execSQL(REQUEST_DELETE_BLOCKED_USERS(userId));

            try {

                db.setTransactionSuccessful();

            } finally {

                db.endTransaction();

            }

        } catch (Exception e) {

            throw new BlockedUsersException("error with removing all blocked users");

        } finally {

            closeDB();

        }
    }

//   # WORK WITH SQL
    private static class DbHelper extends SQLiteOpenHelper {

        /**
         * Version 1 with no cursor factory; onUpgrade is empty, so raising DB_VERSION would leave
         * the existing tables as they are.
         */
        DbHelper(Context context, String dbName) {

            super(
                    context,
                    dbName,
                    null,
                    DB_VERSION
            );

        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            Log.d("DbHelper", String.format("creating base"));

            // Both tables are created inside one transaction that setTransactionSuccessful marks
            // for commit when endTransaction runs.
            db.beginTransaction();
            db.execSQL(REQUEST_CREATE_USERS_TABLE);
            db.execSQL(REQUEST_CREATE_BLOCKED_USER_TABLE);

            try {

                db.setTransactionSuccessful();

            } finally {

                db.endTransaction();

            }

            Log.d("DbHelper", String.format("initialized"));

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    }

    private void createDB(Context context) {
        try {

            _base = new BlockedUserDBAccessor.DbHelper(context, DATABASE_NAME);

        } catch (SQLiteException e) {

            // On failure only a log line is written and _base stays null.
            Log.e("DB", "Failed to open/create database!");

        }
    }

    private int getUserIdByName(String userName) {
        return getIdByRequest( GET_USER_ID_BY_NAME(userName) );
    }

    /**
     * Returns the first column of the first row, or 0 when there is none. AUTOINCREMENT ids start
     * at 1, which lets callers treat 0 as "not found": with an empty users table, moveToFirst is
     * false and 0 comes back.
     */
    private int getIdByRequest(final String request) {

        int id = 0;

        SQLiteDatabase db = _base.getReadableDatabase();
        db.beginTransaction();

        Cursor cursor = db.rawQuery(request, null);

        if (cursor != null) {

            boolean working = cursor.moveToFirst();

            if (working && cursor.getCount() > 0) {

                id = cursor.getInt(0);

            }

            cursor.close();

            try {

                db.setTransactionSuccessful();

            } finally {

                db.endTransaction();

            }
        }

        return id;

    }

    private void addUserIfNotExist(String userName) {

        if (!isUserExist(userName)) {

            SQLiteDatabase db = _base.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(COLUMN_USER_NAME, userName);

            // This insert runs without an explicit transaction, so it commits on its own.
            db.insert(USERS_TABLE, null, values);

        }

    }

    private boolean isUserExist(String userName) {

        return getUserIdByName(userName) != 0;

    }

    /**
     * Each call adds one row; blocking "bob" twice for owner 1 leaves two (1, "bob") rows.
     */
    private void createBlockedUserItem(String blockedUserName, int userId) {

        SQLiteDatabase db = _base.getWritableDatabase();

        db.beginTransaction();

        ContentValues values = new ContentValues();

        values.put(COLUMN_USER_ID, userId);
        values.put(COLUMN_BLOCKED_USER, blockedUserName);

        db.insert(BLOCKED_USERS_TABLE, null, values);

        try {

            db.setTransactionSuccessful();

        } finally {

            db.endTransaction();

        }

    }

    /**
     * Builds a list sized to the row count and fills it in cursor order, one name per row; it
     * returns null only when rawQuery gives no cursor.
     */
    private List<String> requestBlockedUsers(final String request) {

        List<String> entries;

        SQLiteDatabase db = _base.getReadableDatabase();
        db.beginTransaction();

        Cursor cursor = db.rawQuery(request, null);

        if (cursor == null) {

            Log.d("DbHelper", String.format("cursor = null"));
            entries = null;

        } else {

            boolean working = cursor.moveToFirst();

            int size = cursor.getCount();
            entries = new ArrayList<String>(size);

            if (working && size > 0) {

                // With two rows, the first name is added, moveToNext returns true, the second is
                // added, then moveToNext returns false and the loop ends.
                while (working) {

                    String blockeUser = cursor.getString(0);
                    entries.add(blockeUser);

                    working = cursor.moveToNext();

                }

            }

            cursor.close();

            try {

                db.setTransactionSuccessful();

            } finally {

                db.endTransaction();

            }
        }

        return  entries;

    }

    /**
     * Closing the helper closes its open database; the next get…Database call reopens it.
     */
    private synchronized void closeDB() {
        if(_base != null) {

            _base.close();

        }
    }

}
