/*
 * Carries the delegation mode and the startup message as a Parcelable, so they can be passed
 * between Android components. writeToParcel writes the mode as a serialized enum inside a Bundle
 * and then the message as a string. The private Parcel constructor must read them back in that
 * same order.
 */
package ch.itrust.pareto.baselibrary;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class BaseParetoSettings implements Parcelable {
	/**
	 * Each string equals the name of the matching SettingDelegationMode constant.
	 */
	public static final String DELEGATION_MODE_ONE = "me2one";
	public static final String DELEGATION_MODE_ALL = "me2all";
	public static final String DELEGATION_MODE_ME = "me2me";
	
	public enum SettingDelegationMode {
		me2me,		
		me2one,		
		me2all, 
		};

		
		
	/**
	 * Stays null until set; a null mode comes back as null after a parcel round trip.
	 */
	private SettingDelegationMode delegationMode;
	private String startupMessage;

	
	public BaseParetoSettings() {
		startupMessage="";
	}
	
	public void setDelegationMode(SettingDelegationMode mode) {
		delegationMode=mode;
	}
	
	public SettingDelegationMode getDelegationMode() {
		return delegationMode;
	}
	
	public void setStartupMessage(String message) {
		startupMessage=message;
	}
	
	public String getStartupMessage() {
		return startupMessage;
	}
	
	
	
	@Override
	public int describeContents() {
	    // No file descriptors are written, so no content flags are reported.
	    return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
     	Bundle args = new Bundle();
		args.putSerializable("delegationMode", delegationMode);
	   	out.writeBundle(args);
	   	out.writeString(startupMessage);
	}
	
	public static final Parcelable.Creator<BaseParetoSettings> CREATOR = new Parcelable.Creator<BaseParetoSettings>() {
		@Override
		public BaseParetoSettings createFromParcel(Parcel in) {
	    return new BaseParetoSettings(in);
	}
	
		@Override
		public BaseParetoSettings[] newArray(int size) {
		    return new BaseParetoSettings[size];
		}
	};
	
	private BaseParetoSettings(Parcel in) {
	    Bundle args = in.readBundle();
	    
	    // The cast relies on writeToParcel having stored a SettingDelegationMode or null under
	    // this key.
	    delegationMode = (SettingDelegationMode) args.getSerializable("delegationMode");
	    startupMessage = in.readString();
	}
}
