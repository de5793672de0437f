/*
 * Carries a request's message code, status code, JSON body and ad string as a Parcelable.
 * writeToParcel and the private Parcel constructor must keep the same order: message, status,
 * json, then ad.
 */
package ch.itrust.pareto.baselibrary;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseRequestResult implements Parcelable {
	public int message;
	public int status;
	public String json;
	public String ad;
	
	/**
	 * Defaults are zeros and empty strings, so a fresh result has no null fields.
	 */
	public BaseRequestResult() {
		status = 0;
		message = 0;
		json = "";
		ad = "";
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(message);
		dest.writeInt(status);
		dest.writeString(json);
		dest.writeString(ad);
	}
	
	public static final Parcelable.Creator<BaseRequestResult> CREATOR = new Parcelable.Creator<BaseRequestResult>() {
		public BaseRequestResult createFromParcel(Parcel in) {
			return new BaseRequestResult(in);
		}

		public BaseRequestResult[] newArray(int size) {
			return new BaseRequestResult[size];
		}
	};
	
	private BaseRequestResult(Parcel in) {
		message = in.readInt();
		status = in.readInt();
		json = in.readString();
		ad = in.readString();
	}
}
