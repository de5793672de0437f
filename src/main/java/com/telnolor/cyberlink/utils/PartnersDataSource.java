/*
 * Mirrors the SQLite "partners" table from JSON partner objects and serves it to the UI through a
 * writable database that open() gets from DbHelper. Every other instance method needs open() to
 * have run first. updatePartners upserts by partner_id, keeping only keys for which Partners has a
 * public no-argument getter. cursorToPartners and update convert between rows and Partners objects
 * by setter and getter names, and getAllPartners returns all partners or those matching a search
 * term. resetUpdatedPartners, the upserts and removeNotUpdatedPartners together form a sweep that
 * deletes partners not seen in the latest sync.
 */
package com.telnolor.cyberlink.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ch.itrust.pareto.baselibrary.BaseLogger;

import com.telnolor.cyberlink.models.Partners;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnersDataSource {


    // Database fields
    private SQLiteDatabase database;
    private DbHelper dbHelper;
    private Context myContext;
    /**
     * Read only by update(Partners): a getter's derived name must appear here to be written back.
     */
    private String[] allColumns = {"_id",
            "partner_id", "name",
            "address", "city",
            "contact_person_id", "phone",
            "nr_of_employees", "description",
            "fullname",
            "updated", "seen",
            "company_function", "photo_url"};

    public PartnersDataSource(Context context) {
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
     * Upserts one partner; keys without a matching getter are ignored, and every stored value is
     * the JSON value's toString() text.
     */
    public void updatePartners(JSONObject partner) {
        ContentValues values = new ContentValues();
        Iterator<String> it = partner.keys();

        try {
            while (it.hasNext()) {
                String key = it.next();

                // only keys that have a getter in Partners are stored
                try {
                    // NoSuchMethodException for an unknown key is swallowed, so that key is left
                    // out.
                    Partners.class.getMethod("get"
                            + Utils.capitalizeFirstLetter(key));
                    values.put(key, partner.get(key).toString());
                } catch (Exception e) {

                }
            }
            values.put("updated", 1);
            // A missing partner_id throws JSONException before any write, and only a log entry
            // results.
            String id = partner.getString("partner_id");

            // Example: partner_id "7" already stored updates 1 row and returns; a new "8" updates
            // 0 rows and is inserted with updated 1.
            int affected = database.update("partners", values,
                    "partner_id=?", new String[]{id});
            if (affected == 0) {
                database.insert("partners", null, values);
            }

        } catch (JSONException e) {
            BaseLogger.getInstance(myContext).writeToLog(e.getLocalizedMessage());
            BaseLogger.getInstance(myContext).writeToLog(Log.getStackTraceString(e));
        }
    }

    /**
     * Fills a Partners object from the cursor's current row via setters named after the columns.
     * Setters taking primitives, missing setters and NULL values are skipped silently.
     */
    public static Partners cursorToPartners(Cursor cursor) {

        Partners partner = new Partners();
        int columnsNumber = cursor.getColumnCount();


        for (int i = 0; i < columnsNumber; i++) {
            // setter named after the column
            String techName = "set" + Utils.capitalizeFirstLetter(cursor.getColumnName(i));

            int type = cursor.getType(i);

            switch (type) {
                case Cursor.FIELD_TYPE_INTEGER:

                    try {
                        Method method = Partners.class.getMethod(techName, Integer.class);
                        method.invoke(partner, cursor.getInt(i));
                    } catch (Exception e) {

                    }


                    break;
                case Cursor.FIELD_TYPE_FLOAT:

                    try {
                        Method method = Partners.class.getMethod(techName, Float.class);
                        method.invoke(partner, cursor.getFloat(i));
                    } catch (Exception e) {

                    }


                    break;
                default:
                    try {
                        Method method = Partners.class.getMethod(techName, String.class);
                        method.invoke(partner, new String(cursor.getString(i)));
                    } catch (Exception e) {

                    }

                    break;
            }


        }
        return partner;
    }

    /**
     * An empty term returns every partner by name. Otherwise the term is wrapped as %term% and
     * matched against five columns. Example: "ber" becomes "%ber%" and matches any name, fullname,
     * description, address or company_function containing ber. A % or _ typed in the term still
     * acts as a LIKE wildcard.
     */
    public Cursor getAllPartners(String search_term) {
        Cursor cursor = null;
        try {
            if (search_term.isEmpty()) {
                String query = "SELECT * FROM partners" +
                        " ORDER BY name ASC";
                cursor = database.rawQuery(query, new String[]{

                });
            } else {
                String pattern = "%" + search_term + "%";
                String query = "SELECT * FROM partners"
                        + " WHERE name"
                        + " LIKE ?"
                        + " OR "
                        + "fullname"
                        + " LIKE ?"
                        + " OR "
                        + "description"
                        + " LIKE ?"
                        + " OR "
                        + "address LIKE ?"
                        + " OR "
                        + "company_function LIKE ?"
                        +  " ORDER BY name ASC";
                cursor = database.rawQuery(query, new String[]{
                        pattern, pattern, pattern, pattern, pattern
                });
            }
        } catch (Exception e) {

        }


        // Null when search_term was null or the query threw, because the catch swallows the error.
        // Otherwise it is an open cursor that the caller must close.
        return cursor;
    }


    public void update(Partners partner) {
        ContentValues values = new ContentValues();
        Method[] methods = Partners.class.getMethods();
        try {


            for (int j = 0; j < methods.length; j++) {
                if (methods[j].getName().startsWith("get")) {
                    String property = methods[j].getName();
                    // Example: getPhoto_url gives "P" lowercased to "p" plus "hoto_url", which is
                    // photo_url, a listed column.
                    property = property.substring(3, 4).toLowerCase() + property.substring(4);
                    Method method = Partners.class.getMethod(methods[j].getName());

                    Object value = method.invoke(partner);
                    if (value != null && Arrays.asList(allColumns).contains(property))
                        values.put(property, value.toString());
                }
            }

            values.put("updated", 1);

            // Matched on getPartner_id without any insert, so only existing rows change.
            database.update("partners", values,
                    "partner_id=?", new String[]{String.valueOf(partner.getPartner_id())});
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
     * Deletes every partner that no upsert has touched since resetUpdatedPartners.
     */
    public void removeNotUpdatedPartners() {
        String deleteSql = "DELETE FROM partners WHERE updated=0 ";

        database.execSQL(deleteSql);

    }

    /**
     * Resets the flag on the whole table, so it must precede the upserts of a sync and the removal
     * must follow them.
     */
    public void resetUpdatedPartners() {
        String updateSql = "UPDATE partners SET updated=0";
        database.execSQL(updateSql);

    }

}
