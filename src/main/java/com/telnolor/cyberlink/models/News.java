package com.telnolor.cyberlink.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the news table, filled by NewsDataSource through the setters named after the columns.
 */
public class News implements Parcelable {
	private int news_id;
	private String text;
	private String title;
	private String date_created;
	private String formatted_date;

	public News() {
	}

	public int getNews_id() {
		return news_id;
	}

	public void setNews_id(Integer news_id) {
		this.news_id = news_id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDate_created() {
		return date_created;
	}

	public void setDate_created(String date_created) {
		this.date_created = date_created;
	}

	public String getFormatted_date() {
		return formatted_date;
	}

	public void setFormatted_date(String formatted_date) {
		this.formatted_date = formatted_date;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(news_id);
		out.writeString(text);
		out.writeString(title);
		out.writeString(date_created);
		out.writeString(formatted_date);
	}

	public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {
		public News createFromParcel(Parcel in) {
			return new News(in);
		}

		public News[] newArray(int size) {
			return new News[size];
		}
	};

	private News(Parcel in) {
		news_id = in.readInt();
		text = in.readString();
		title = in.readString();
		date_created = in.readString();
		formatted_date = in.readString();
	}
}
