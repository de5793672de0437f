package com.telnolor.cyberlink.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the partners table, filled by PartnersDataSource through the setters named after the
 * columns.
 */
public class Partners implements Parcelable {
	private int partner_id;
	private String name;
	private String address;
	private String city;
	private String contact_person_id;
	private String phone;
	private String nr_of_employees;
	private String description;
	private String fullname;
	private String company_function;
	private String photo_url;

	public Partners() {
	}

	public int getPartner_id() {
		return partner_id;
	}

	public void setPartner_id(Integer partner_id) {
		this.partner_id = partner_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getContact_person_id() {
		return contact_person_id;
	}

	public void setContact_person_id(String contact_person_id) {
		this.contact_person_id = contact_person_id;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getNr_of_employees() {
		return nr_of_employees;
	}

	public void setNr_of_employees(String nr_of_employees) {
		this.nr_of_employees = nr_of_employees;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getCompany_function() {
		return company_function;
	}

	public void setCompany_function(String company_function) {
		this.company_function = company_function;
	}

	public String getPhoto_url() {
		return photo_url;
	}

	public void setPhoto_url(String photo_url) {
		this.photo_url = photo_url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(partner_id);
		out.writeString(name);
		out.writeString(address);
		out.writeString(city);
		out.writeString(contact_person_id);
		out.writeString(phone);
		out.writeString(nr_of_employees);
		out.writeString(description);
		out.writeString(fullname);
		out.writeString(company_function);
		out.writeString(photo_url);
	}

	public static final Parcelable.Creator<Partners> CREATOR = new Parcelable.Creator<Partners>() {
		public Partners createFromParcel(Parcel in) {
			return new Partners(in);
		}

		public Partners[] newArray(int size) {
			return new Partners[size];
		}
	};

	private Partners(Parcel in) {
		partner_id = in.readInt();
		name = in.readString();
		address = in.readString();
		city = in.readString();
		contact_person_id = in.readString();
		phone = in.readString();
		nr_of_employees = in.readString();
		description = in.readString();
		fullname = in.readString();
		company_function = in.readString();
		photo_url = in.readString();
	}
}
