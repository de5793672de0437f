package com.telnolor.cyberlink.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One row of the messages table. MessageDataSource fills it through the setters named after the
 * columns and stores a JSON key only when a getter named after it exists. isSection marks the
 * header rows of the lists and is no column.
 */
public class Message implements Parcelable {
	private int id;
	private int isSection;
	private String status;
	private String description;
	private String detail;
	private String created_date;
	private String formatted_date;
	private String message_type;
	private String email;
	private String fullname;
	private String sender;
	private String has_audio;

	public Message() {
	}

	public Message(JSONObject obj) {
		id = obj.optInt("message_id");
		status = obj.optString("status");
		description = obj.optString("description");
		detail = obj.optString("detail");
		created_date = obj.optString("created_date");
		formatted_date = obj.optString("formatted_date");
		message_type = obj.optString("message_type");
		email = obj.optString("email");
		fullname = obj.optString("fullname");
		sender = obj.optString("sender");
		has_audio = obj.optString("has_audio");
	}

	public int getId() {
		return id;
	}

	public int getMessage_id() {
		return id;
	}

	public void setMessage_id(Integer message_id) {
		id = message_id;
	}

	public int getIsSection() {
		return isSection;
	}

	public void setIsSection(int isSection) {
		this.isSection = isSection;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getCreated_date() {
		return created_date;
	}

	public void setCreated_date(String created_date) {
		this.created_date = created_date;
	}

	public String getFormatted_date() {
		return formatted_date;
	}

	public void setFormatted_date(String formatted_date) {
		this.formatted_date = formatted_date;
	}

	public String getMessage_type() {
		return message_type;
	}

	public void setMessage_type(String message_type) {
		this.message_type = message_type;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getHas_audio() {
		return has_audio;
	}

	public void setHas_audio(String has_audio) {
		this.has_audio = has_audio;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeInt(isSection);
		out.writeString(status);
		out.writeString(description);
		out.writeString(detail);
		out.writeString(created_date);
		out.writeString(formatted_date);
		out.writeString(message_type);
		out.writeString(email);
		out.writeString(fullname);
		out.writeString(sender);
		out.writeString(has_audio);
	}

	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}

		public Message[] newArray(int size) {
			return new Message[size];
		}
	};

	private Message(Parcel in) {
		id = in.readInt();
		isSection = in.readInt();
		status = in.readString();
		description = in.readString();
		detail = in.readString();
		created_date = in.readString();
		formatted_date = in.readString();
		message_type = in.readString();
		email = in.readString();
		fullname = in.readString();
		sender = in.readString();
		has_audio = in.readString();
	}
}
