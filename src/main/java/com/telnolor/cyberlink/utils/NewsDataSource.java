/*
 * Keeps the SQLite "news" table in step with JSON news items and reads it back through a writable
 * database that open() gets from DbHelper. Every other instance method needs open() to have run
 * first. updateNews upserts by news_id, copying only keys for which News has a public no-argument
 * getter. cursorToNews and update map between rows and News objects by setter and getter names.
 * The updated flag supports a sweep over the whole table: resetUpdatedNews clears it, each upsert
 * sets it to 1, and removeNotUpdatedNews deletes rows still at 0.
 */
package com.telnolor.cyberlink.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ch.itrust.pareto.baselibrary.BaseLogger;

import com.telnolor.cyberlink.models.News;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDataSource {


    // Database fields
    private SQLiteDatabase database;
    private DbHelper dbHelper;
    private Context myContext;
    /**
     * Whitelist read only by update(News), so that getters without a matching column, such as
     * getClass, are not written.
     */
    private String[] allColumns = {"_id",
            "news_id", "text",
            "title", "date_created",
            "formatted_date", "updated", "seen"};

    public NewsDataSource(Context context) {
        dbHelper = new DbHelper(context);
        myContext = context;
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }



    /**
     * Returns an open cursor over all rows, newest date_created first; the caller must close it.
     */
    public Cursor getAllNews() {
        String query = "SELECT * FROM news ORDER BY " +
                "date_created DESC";
        Cursor cursor = database.rawQuery(query, new String[]{

        });
        return cursor;
    }


    public void updateNews(JSONObject news) {
        ContentValues values = new ContentValues();
        Iterator<String> it = news.keys();

        try {
            while (it.hasNext()) {
                String key = it.next();

                // only keys that have a getter in News are stored
                try {
                    // A missing getter throws, and the empty catch drops the key silently.
                    News.class.getMethod("get"
                            + Utils.capitalizeFirstLetter(key));
                    values.put(key, news.get(key).toString());
                } catch (Exception e) {

                }
            }
            values.put("updated", 1);
            // A missing news_id throws JSONException before any write, and the catch logs its
            // message and stack trace.
            String news_id = news.getString("news_id");

            // Zero affected rows means this news_id is new, so the same values, including updated
            // 1, are inserted.
            int affected = database.update("news", values,
                    "news_id=?", new String[]{news_id});

            if (affected == 0) {
                database.insert("news", null, values);
            }

        } catch (JSONException e) {
            BaseLogger.getInstance(myContext).writeToLog(e.getLocalizedMessage());
            BaseLogger.getInstance(myContext).writeToLog(Log.getStackTraceString(e));
        }
    }

    /**
     * Uses the same reflective mapping as cursorToMessage. A column whose setter is missing, takes
     * a primitive, or whose value is NULL leaves the News field at its default.
     */
    public static News cursorToNews(Cursor cursor) {

        News news = new News();
        int columnsNumber = cursor.getColumnCount();


        for (int i = 0; i < columnsNumber; i++) {
            // setter named after the column
            String techName = "set" + Utils.capitalizeFirstLetter(cursor.getColumnName(i));

            int type = cursor.getType(i);

            switch (type) {
                case Cursor.FIELD_TYPE_INTEGER:

                    try {
                        Method method = News.class.getMethod(techName, Integer.class);
                        method.invoke(news, cursor.getInt(i));
                    } catch (Exception e) {

                    }


                    break;
                case Cursor.FIELD_TYPE_FLOAT:

                    try {
                        Method method = News.class.getMethod(techName, Float.class);
                        method.invoke(news, cursor.getFloat(i));
                    } catch (Exception e) {

                    }


                    break;
                default:
                    try {
                        Method method = News.class.getMethod(techName, String.class);
                        method.invoke(news, new String(cursor.getString(i)));
                    } catch (Exception e) {

                    }

                    break;
            }


        }
        return news;
    }


    public void update(News news) {
        ContentValues values = new ContentValues();
        Method[] methods = News.class.getMethods();
        try {


            for (int j = 0; j < methods.length; j++) {
                if (methods[j].getName().startsWith("get")) {
                    String property = methods[j].getName();
                    // Example: getTitle gives "title", which is kept; getClass gives "class",
                    // which allColumns excludes.
                    property = property.substring(3, 4).toLowerCase() + property.substring(4);
                    Method method = News.class.getMethod(methods[j].getName());

                    Object value = method.invoke(news);
                    if (value != null && Arrays.asList(allColumns).contains(property))
                        values.put(property, value.toString());
                }
            }

            values.put("updated", 1);

            // Matched on getNews_id. There is no insert path, so an item without a stored row is
            // not written.
            database.update("news", values,
                    "news_id=?", new String[]{String.valueOf(news.getNews_id())});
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
     * Deletes every news row that no upsert has touched since resetUpdatedNews.
     */
    public void removeNotUpdatedNews() {
        String deleteSql = "DELETE FROM news WHERE updated=0";
        database.execSQL(deleteSql);

    }

    /**
     * Clears the flag on every row, so until updateNews runs again for an item,
     * removeNotUpdatedNews would delete it.
     */
    public void resetUpdatedNews() {
        String updateSql = "UPDATE news SET updated=0";
        database.execSQL(updateSql);

    }

    public void markNewsAsSeen(String news_id){
        ContentValues values = new ContentValues();

        values.put("seen", 1);

        database.update("news", values,
                "news_id=?", new String[]{news_id});
    }

    /**
     * COUNT returns a single row even when nothing is unseen, so getInt(0) then reads 0.
     */
    public int getNumberOfUnseenNews(){
        String query = "SELECT COUNT(news_id) as number FROM news WHERE " +
                "seen=0";
        Cursor cursor = database.rawQuery(query, new String[] {

        });

        cursor.moveToFirst();
        int number = cursor.getInt(0); // number of unseen records
        cursor.close();

        return number;
    }
}
