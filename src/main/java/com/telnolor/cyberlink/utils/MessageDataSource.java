/*
 * Stores and reads rows of the SQLite "messages" table through a writable database that open()
 * gets from DbHelper, and every other instance method needs open() to have run first. JSON
 * messages are upserted by message_id, copying only the keys for which Message has a public
 * no-argument getter. cursorToMessage and update map between rows and Message objects by setter
 * and getter names. Query and count methods split rows into lists by message_type: 1 to 4, 5, and
 * 6, with type 6 split further by a non-empty sender or fullname. The updated flag drives a sweep
 * for each list: a reset method sets it to 0, each upsert sets it to 1, and the matching remove
 * method deletes rows still at 0.
 */
package com.telnolor.cyberlink.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ch.itrust.pareto.baselibrary.BaseLogger;

import com.telnolor.cyberlink.models.Message;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDataSource {

    // Database fields
    private SQLiteDatabase database;
    private DbHelper dbHelper;
    private Context myContext;
    /**
     * Used only by update(Message) as a whitelist: a getter's value is written only when its
     * derived property name is listed here, so getters such as getClass, giving "class", are
     * skipped.
     */
    private String[] allColumns = {"_id",
            "message_id", "status",
            "description", "detail",
            "created_date", "formatted_date",
            "message_type", "email",
            "fullname", "sender",
            "updated", "seen", "has_audio"};

    public MessageDataSource(Context context) {
        dbHelper = new DbHelper(context);
        myContext = context;
    }

    /**
     * Every query and write below uses database, which stays null until this runs, so call it
     * before anything else and pair it with close().
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }




    /**
     * Upserts one JSON message like updateMessage, but a newly inserted row also starts as seen.
     */
    public void updateMessageAnfragen(JSONObject message) {
        ContentValues values = new ContentValues();
        Iterator<String> it = message.keys();

        try {
            while (it.hasNext()) {
                String key = it.next();

                // only keys that have a getter in Message are stored
                try {
                    // getMethod throws when Message lacks a public no-argument getter for the key;
                    // the empty catch then drops the key, so unknown JSON fields never reach the
                    // ContentValues.
                    Message.class.getMethod("get"
                            + Utils.capitalizeFirstLetter(key));
                    // Values are stored as text; a JSON null becomes the string "null" through
                    // JSONObject.NULL.toString().
                    values.put(key, message.get(key).toString());
                } catch (Exception e) {

                }
            }
            // Setting the flag here is what keeps this row when removeNotUpdatedAnfragenMessage
            // runs after a resetUpdatedAnfragenMessage.
            values.put("updated", 1);
            // A missing message_id throws JSONException before any database call, so nothing is
            // written and the catch only logs the error.
            String id = message.getString("message_id");

            // Update first, insert only when no row matched. Example: the first sync of id 42
            // updates 0 rows and inserts; a later sync of 42 updates 1 row and stops there.
            int affected = database.update("messages", values,
                    "message_id=?", new String[]{id});
            if (affected == 0) {
                // Put only on the insert path, so existing rows keep their seen value while new
                // rows start at 1, overriding any seen key that came from the JSON.
                values.put("seen", 1);
                database.insert("messages", null, values);
            }
           System.out.println("Test");

        } catch (JSONException e) {
            BaseLogger.getInstance(myContext).writeToLog(e.getLocalizedMessage());
            BaseLogger.getInstance(myContext).writeToLog(Log.getStackTraceString(e));
        }
    }


    /**
     * The same upsert as updateMessageAnfragen, except that an inserted row keeps whatever seen
     * value the JSON supplied, or none if it had no seen key.
     */
    public void updateMessage(JSONObject message) {
        ContentValues values = new ContentValues();
        Iterator<String> it = message.keys();

        try {
            while (it.hasNext()) {
                String key = it.next();

                try {
                    Message.class.getMethod("get"
                            + Utils.capitalizeFirstLetter(key));
                    values.put(key, message.get(key).toString());
                } catch (Exception e) {

                }
            }
            values.put("updated", 1);
            String id = message.getString("message_id");

            int affected = database.update("messages", values,
                    "message_id=?", new String[]{id});
            if (affected == 0) {
                database.insert("messages", null, values);
            }
            System.out.println("Test");

        } catch (JSONException e) {
            BaseLogger.getInstance(myContext).writeToLog(e.getLocalizedMessage());
            BaseLogger.getInstance(myContext).writeToLog(Log.getStackTraceString(e));
        }
    }

    /**
     * Fills a Message from the cursor's current row, so the cursor must already be positioned on a
     * row. For each column it calls a public setter whose name is "set" plus the column name
     * passed through Utils.capitalizeFirstLetter.
     */
    public static Message cursorToMessage(Cursor cursor) {

        Message message = new Message();
        int columnsNumber = cursor.getColumnCount();


        for (int i = 0; i < columnsNumber; i++) {
            // setter named after the column
            String techName = "set" + Utils.capitalizeFirstLetter(cursor.getColumnName(i));

            // The stored type of this row's value picks the setter's parameter type, so the same
            // column can map differently from one row to the next.
            int type = cursor.getType(i);

            switch (type) {
                case Cursor.FIELD_TYPE_INTEGER:

                    try {
                        // Only a setter declared with Integer matches. One taking a primitive int,
                        // or a missing setter, throws, and the field keeps its default.
                        Method method = Message.class.getMethod(techName, Integer.class);
                        method.invoke(message, cursor.getInt(i));
                    } catch (Exception e) {

                    }


                    break;
                case Cursor.FIELD_TYPE_FLOAT:

                    try {
                        Method method = Message.class.getMethod(techName, Float.class);
                        method.invoke(message, cursor.getFloat(i));
                    } catch (Exception e) {

                    }


                    break;
                // NULL and any other storage type land here. For NULL, getString either returns
                // null, which makes new String throw, or throws itself; either way the catch
                // leaves the field unset.
                default:
                    try {
                        Method method = Message.class.getMethod(techName, String.class);
                        method.invoke(message, new String(cursor.getString(i)));
                    } catch (Exception e) {

                    }

                    break;
            }


        }
        return message;
    }



    /**
     * Returns an open cursor over types 1 to 4, sorted by ascending status and newest created_date
     * first within each status. The caller must close it.
     */
    public Cursor getAllAnfragen() {
        String query = "SELECT * FROM messages WHERE "
                + "message_type=1 OR "
                + "message_type=2 OR "
                + "message_type=3 OR "
                + "message_type=4"
                + " ORDER BY status, created_date DESC";
        Cursor cursor = database.rawQuery(query, new String[]{

        });
        return cursor;
    }

    public Cursor getAllLeads() {
        String query = "SELECT * FROM messages WHERE "
                + "message_type=5"
                + " ORDER BY status, created_date DESC";
        Cursor cursor = database.rawQuery(query, new String[]{

        });
        return cursor;
    }

    /**
     * Received partner messages are type 6 rows with a non-empty sender. getAllPartnersSent tests
     * fullname instead, so a row with both columns set shows up in both lists.
     */
    public Cursor getAllPartnersRcv(){
        String query = "SELECT * FROM messages WHERE "
                + "message_type=6 AND sender" +
                " IS NOT NULL AND sender != ''" +
                " ORDER BY status, created_date DESC";
        Cursor cursor = database.rawQuery(query, new String[]{

        });
        return cursor;
    }

    public Cursor getAllPartnersSent(){
        String query = "SELECT * FROM messages WHERE "
                + "message_type=6 AND fullname" +
                " IS NOT NULL AND fullname != ''" +
                " ORDER BY status, created_date DESC";
        Cursor cursor = database.rawQuery(query, new String[]{

        });
        return cursor;
    }

    /**
     * An empty cursor means no type 6 row with this message_id is stored. The caller must close
     * the cursor either way.
     */
    public Cursor checkIfMessageSentOrRcv(String msg_id){
        String query = "SELECT * FROM messages WHERE "
                + "message_type=6 AND " +
                "message_id=?" +
                " ORDER BY status, created_date DESC";
        Cursor cursor = database.rawQuery(query, new String[]{
                msg_id
        });
        return cursor;

    }








    /**
     * Writes a Message back over its row by reflection. Each public getter whose derived name is
     * in allColumns and whose value is non-null becomes a column, so null fields leave the stored
     * values untouched.
     */
    public void update(Message message) {
        ContentValues values = new ContentValues();
        Method[] methods = Message.class.getMethods();
        try {


            for (int j = 0; j < methods.length; j++) {
                if (methods[j].getName().startsWith("get")) {
                    String property = methods[j].getName();
                    // Drops "get" and lowercases the next letter: getStatus gives "S" lowercased
                    // to "s" plus "tatus", which is status.
                    property = property.substring(3, 4).toLowerCase() + property.substring(4);
                    Method method = Message.class.getMethod(methods[j].getName());

                    Object value = method.invoke(message);
                    if (value != null && Arrays.asList(allColumns).contains(property))
                        values.put(property, value.toString());
                }
            }

            values.put("updated", 1);

            // The row is matched on message_id using the value of getId(). No insert follows, so a
            // Message without a matching row is never stored.
            database.update("messages", values,
                    "message_id=?", new String[]{String.valueOf(message.getId())});
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sweep for types 1 to 4: deletes rows whose flag is still 0 because no upsert touched them
     * since resetUpdatedAnfragenMessage.
     */
    public void removeNotUpdatedAnfragenMessage() {
        String deleteSql = "DELETE FROM messages WHERE " +
                "updated=0 AND " +
                "message_type IN(1, 4, 3, 2)";
        database.execSQL(deleteSql);

    }

    /**
     * Clears the flag on type 1 to 4 rows only, before a sync of that list.
     */
    public void resetUpdatedAnfragenMessage() {
        String updateSql = "UPDATE messages SET " +
                "updated=0 WHERE " +
                "message_type IN (?, ?, ?, ?)";
        database.execSQL(updateSql, new Object[]{"1", "4", "3", "2"});

    }

    /**
     * Sweep for type 5, paired with resetUpdatedLeadMessage.
     */
    public void removeNotUpdatedLeadMessage() {
        String deleteSql = "DELETE FROM messages WHERE " +
                "updated=0 AND " +
                "message_type IN(5)";

        database.execSQL(deleteSql);

    }

    public void resetUpdatedLeadMessage() {
        String updateSql = "UPDATE messages SET " +
                "updated=0 WHERE " +
                "message_type IN(?)";

        database.execSQL(updateSql, new Object[]{"5"});

    }

    /**
     * Uses the same sender filter as getAllPartnersRcv, so type 6 rows that are only sent survive
     * this sweep.
     */
    public void removeNotUpdatedPartnerRcvMessage() {
        String deleteSql = "DELETE FROM messages WHERE " +
                "updated=0 AND " +
                "message_type IN (6) AND " +
                "sender IS NOT NULL AND sender != ''";
        database.execSQL(deleteSql);

    }

    public void resetUpdatedPartnerRcvMessage() {
        String updateSql = "UPDATE messages SET " +
                "updated=0 WHERE " +
                "message_type IN (?) AND " +
                "sender IS NOT NULL AND sender != ''";
        database.execSQL(updateSql, new Object[]{"6"});

    }

    /**
     * Uses the same fullname filter as getAllPartnersSent, so received-only type 6 rows are left
     * alone.
     */
    public void removeNotUpdatedPartnerSentMessage() {
        String deleteSql = "DELETE FROM messages WHERE " +
                "updated=0 AND " +
                "message_type IN (6) AND " +
                "fullname IS NOT NULL AND fullname != ''";
        database.execSQL(deleteSql);

    }

    public void resetUpdatedPartnerSentMessage() {
        String updateSql = "UPDATE messages SET " +
                "updated=0 WHERE " +
                "message_type IN (?) AND " +
                "fullname IS NOT NULL AND fullname != ''";
        database.execSQL(updateSql, new Object[]{"6"});

    }

    /**
     * Matching no row is not an error; the update simply affects nothing.
     */
    public void markMessageAsSeen(String message_id){
        ContentValues values = new ContentValues();

        values.put("seen", 1);

        database.update("messages", values,
                "message_id=?", new String[]{message_id});
    }

    public void markMessageAsNotSeen(String message_id){
        ContentValues values = new ContentValues();

        values.put("seen", 0);

        database.update("messages", values,
                "message_id=?", new String[]{message_id});
    }

    /**
     * COUNT always returns exactly one row, so moveToFirst succeeds and the result is 0 when
     * nothing matches; the cursor is closed here rather than by the caller.
     */
    public int getNumberOfUnseenAnfragenMessages(){
        String query = "SELECT COUNT(message_id) as number FROM messages WHERE " +
                "seen=0 AND " +
                "message_type IN(1, 4, 3, 2)";
        Cursor cursor = database.rawQuery(query, new String[] {

        });

        cursor.moveToFirst();
        int number = cursor.getInt(0); // number of unseen records
        cursor.close();

        return number;

    }

    public int getNumberOfUnseenLeadsMessages(){
        String query = "SELECT COUNT(message_id) as number FROM messages WHERE " +
                "seen=0 AND " +
                "message_type IN(5)";
        Cursor cursor = database.rawQuery(query, new String[] {

        });

        cursor.moveToFirst();
        int number = cursor.getInt(0); // number of unseen records
        cursor.close();

        return number;
    }


    public int getNumberOfUnseenPartnersRcvMessages(){
        String query = "SELECT COUNT(message_id) as number FROM messages WHERE " +
                "seen=0 AND " +
                "message_type IN(6) AND " +
                "sender IS NOT NULL AND sender != ''";
        Cursor cursor = database.rawQuery(query, new String[] {

        });

        cursor.moveToFirst();
        int number = cursor.getInt(0); // number of unseen records
        cursor.close();

        return number;
    }


}
