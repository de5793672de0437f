package com.telnolor.cyberlink.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens cyberlink.sqlite, the local copy of the messages, news and partners the server sends.
 * The rows are only a cache, so an upgrade drops the tables and creates them anew.
 */
public class DbHelper extends SQLiteOpenHelper {
	public static final String DBNAME = "cyberlink.sqlite";
	public static final int VERSION = 1;

	private static final String[] TABLES = {"messages", "news", "partners"};

	private static final String[] CREATE_STMTS = {
			"CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, message_id INTEGER, "
					+ "status TEXT, description TEXT, detail TEXT, created_date TEXT, formatted_date TEXT, "
					+ "message_type TEXT, email TEXT, fullname TEXT, sender TEXT, "
					+ "updated INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, has_audio TEXT)",
			"CREATE TABLE news (_id INTEGER PRIMARY KEY AUTOINCREMENT, news_id INTEGER, "
					+ "text TEXT, title TEXT, date_created TEXT, formatted_date TEXT, "
					+ "updated INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)",
			"CREATE TABLE partners (_id INTEGER PRIMARY KEY AUTOINCREMENT, partner_id INTEGER, "
					+ "name TEXT, address TEXT, city TEXT, contact_person_id TEXT, phone TEXT, "
					+ "nr_of_employees TEXT, description TEXT, fullname TEXT, "
					+ "updated INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, "
					+ "company_function TEXT, photo_url TEXT)"};

	public DbHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		for (String stmt : CREATE_STMTS) {
			database.execSQL(stmt);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		for (String table : TABLES) {
			database.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(database);
	}
}
