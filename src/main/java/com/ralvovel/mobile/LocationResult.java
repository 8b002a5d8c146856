/*
 * Holds a latitude, longitude and accuracy as doubles, each starting at -1, and passes them
 * through a Parcel as one three-element double array. writeToParcel writes them in the order
 * latitude, longitude, accuracy, and the Parcel constructor reads them back in that same order.
 */
package com.ralvovel.mobile;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationResult implements Parcelable {
	public static final Parcelable.Creator<LocationResult> CREATOR = new Parcelable.Creator<LocationResult>() {
		public LocationResult[] newArray (int size)
		{
			return new LocationResult [size];
		}
		public LocationResult createFromParcel (Parcel source)
		{
			return new LocationResult(source);
		}
	};

	/**
	 * Initial values for parcel
	 */
	public LocationResult() {
		mLat = -1;
		mLon = -1;
		mAcc = -1;
	}

	public int describeContents() {
		return 0;
	}

	private double mLat;
	private double mLon;
	private double mAcc;

	/**
	 * Reads the array in writeToParcel's order; a change to one side must be made to the other.
	 */
	public LocationResult(Parcel parcel) {
		double[] data = new double[3];

		parcel.readDoubleArray(data);

		mLat = data[0];
		mLon = data[1];
		mAcc = data[2];
	}
	
	public void setLat(double lat){
		mLat = lat;
	}
	
	public double getLat() {
		return mLat;
	}
	
	public void setLon(double lon){
		mLon = lon;
	}
	
	public double getLon() {
		return mLon;
	}
	
	public void setAcc(double acc){
		mAcc = acc;
	}
	
	public double getAcc() {
		return mAcc;
	}

	public void writeToParcel(Parcel dest, int flags) {
		double[] data = {mLat, mLon, mAcc};
		dest.writeDoubleArray(data);
	}
}
