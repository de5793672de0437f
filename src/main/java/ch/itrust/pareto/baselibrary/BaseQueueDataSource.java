/*
 * Stores queued actions in the SQLite table queue and reads them back in order. Each public method
 * opens the writable database through the helper, runs its statement and closes the helper before
 * returning, so callers need not call open or close. Rows are keyed by a day string plus an _id
 * that counts up from 1 within that day. addToQueue assigns that key, and getAllData and
 * getFirstTask order by it. cursorToTask turns rows back into BaseQueueItem objects.
 */
package ch.itrust.pareto.baselibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BaseQueueDataSource {
    private BaseDbHelper dbHelper;
    private SQLiteDatabase database;
    private Context myContext;

    public BaseQueueDataSource(Context context) {
        dbHelper = new BaseDbHelper(context);
        myContext = context;
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Only action, parameters and path come from the arguments; the overload below chooses the
     * stored _id and date.
     */
    public void addToQueue(String action, String actionParameters, String filePath) {
        BaseQueueItem queueItem = new BaseQueueItem();

        queueItem.setAction(action);
        queueItem.setActionParameters(actionParameters);
        queueItem.setFilePath(filePath);

        addToQueue(queueItem);
    }

    /**
     * The item's own id and date are ignored: the row gets today's date and the next free _id for
     * that day.
     */
    public void addToQueue(BaseQueueItem queueItem) {
        open();

        // Prepare data struct
        ContentValues values = new ContentValues();

        // Get current date
        Date date = new Date();
        // The day key is in yyyy-MM-dd form and uses the device's default time zone; _id numbering
        // restarts with each new key.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String today = dateFormat.format(date);

        // Get ID within the same date that is to be inserted
        int id = 1;
        // MAX over no rows is NULL, so IFNULL yields 1 for a day's first item; with today's rows
        // at _id 1 and 2 it yields 3.
        String[] columns = {"IFNULL(MAX(_id)+1, 1) AS new_id "};
        Cursor cursor = database.query("queue", columns, "date = ? ", new String[] { today }, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            id = cursor.getInt(0);

            BaseLogger.getInstance(myContext).writeToLog("Max ID is: " + Integer.toString(id));
        }
        cursor.close();

        // Insert queue item
        values.put("_id", id);
        values.put("date", today);
        values.put("action", queueItem.getAction());
        values.put("action_parameters", queueItem.getActionParameters());
        values.put("filepath", queueItem.getFilePath());
        database.insert("queue", null, values);

        close();
    }

    /**
     * Remove all items in queue.
     */
    public void emptyQueue() {
        open();
        BaseLogger.getInstance(myContext).writeToLog("flushQueue");

        String[] columns = {"filepath"};
        // Deletes by each row's file path in turn, nulls included; a path shared by several rows
        // is removed on its first visit, and later deletes for it match nothing.
        Cursor cursor = database.query("queue", columns, null, null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                removeFromQueue(cursor.getString(0));

                cursor.moveToNext();
            }
        }
        else {
            BaseLogger.getInstance(myContext).writeToLog("No data in queue.");
        }
        cursor.close();
        close();
    }

    /**
     * Deletes every row with this file path, so items sharing a file are removed together; a null
     * path matches the rows stored without one.
     */
    public void removeFromQueue(String filePath) {
        open();
        database.delete("queue", "filepath IS ?", new String[]{filePath});
        BaseLogger.getInstance(myContext).writeToLog("Deleted task from queue for file " + filePath);
        close();

    }
    /**
     * Deletes the row of this _id and date, since _id restarts each day.
     */
    public void removeFromInfo(int id, String date) {
        open();
        String sqlQuery = "DELETE FROM queue WHERE _id=? AND date=?";
        database.execSQL(sqlQuery, new Object[]{id, date});
        close();
    }

    public int getQueueSize() {
        open();
        // Counts only rows whose action is insertMessage; an empty result gives 0.
        Cursor count = database.rawQuery("SELECT * FROM queue WHERE action='insertMessage'", new String[] {});
        int totalData = 0;
        if (count != null && count.getCount() > 0) {
            totalData = count.getCount();
        }
        else {
            BaseLogger.getInstance(myContext).writeToLog("No data in queue.");
        }
        count.close();

        BaseLogger.getInstance(myContext).writeToLog("Total data in queue: " + Integer.toString(totalData));
        close();

        return totalData;
    }

    public int getInfoPackageSize() {
        open();
        // Same as getQueueSize, but counts rows whose action is sendInfoPackages.
        Cursor count = database.rawQuery("SELECT * FROM queue WHERE action='sendInfoPackages'", new String[] {});
        int totalData = 0;
        if (count != null && count.getCount() > 0) {
            totalData = count.getCount();
        }
        else {
            BaseLogger.getInstance(myContext).writeToLog("No data in queue.");
        }
        count.close();

        BaseLogger.getInstance(myContext).writeToLog("Total data in queue: " + Integer.toString(totalData));
        close();

        return totalData;
    }

    /**
     * Sorting the yyyy-MM-dd strings as text gives calendar order. An empty queue gives an empty
     * list, not null.
     */
    public ArrayList<BaseQueueItem> getAllData() {
        open();
        ArrayList<BaseQueueItem> list = new ArrayList<BaseQueueItem>();
        // Orders by date, then by _id within one day.
        Cursor cursor = database.query("queue", new String[]{"*"}, null, null, null, null, "date, _id");

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BaseQueueItem task = cursorToTask(cursor);
                list.add(task);

                cursor.moveToNext();
            }
        }
        else {
            BaseLogger.getInstance(myContext).writeToLog("No data in queue.");
        }

        cursor.close();
        close();

        return list;
    }

    /**
     * The cursor must sit on a row that has the _id, date, action, action_parameters and filepath
     * columns; getColumnIndex returns -1 for a missing column.
     */
    public static BaseQueueItem cursorToTask(Cursor cursor) {
        BaseQueueItem queueTask = new BaseQueueItem();
        queueTask.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        queueTask.setDate(cursor.getString(cursor.getColumnIndex("date")));
        queueTask.setAction(cursor.getString(cursor.getColumnIndex("action")));
        queueTask.setActionParameters(cursor.getString(cursor.getColumnIndex("action_parameters")));
        queueTask.setFilePath(cursor.getString(cursor.getColumnIndex("filepath")));

        return queueTask;
    }

    /**
     * Returns the row with the earliest day and the lowest _id, or null when the queue is empty.
     */
    public BaseQueueItem getFirstTask() {
        open();
        BaseQueueItem task = null;
        // STRFTIME('%s', date) gives the day's midnight in epoch seconds, and adding _id orders
        // rows by day, then id, while a day holds fewer than 86400 ids. Day start S with ids 1 and
        // 2 gives S+1 and S+2, and the next day's first id gives S+86401, so MIN picks S+1.
        Cursor cursor = database.query("queue", new String[]{"*"}, "STRFTIME('%s', date) + "
                +"_id = (select MIN(STRFTIME('%s', date) + "
                +"_id) from queue)", null, null, null, null );

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // If several rows share the minimum key, only the first one returned is used.
            task = cursorToTask(cursor);
        }

        cursor.close();
        close();

        return task;
    }
}
