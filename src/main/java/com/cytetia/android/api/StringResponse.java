/*
 * Immutable pair of a body string and a status code that can be written to and rebuilt from an
 * Android Parcel.
 */
package com.cytetia.android.api;

import android.os.Parcel;
import android.os.Parcelable;

public class StringResponse implements Parcelable {

	public final String body;
	public final int status;
	
	public static final Parcelable.Creator<StringResponse> CREATOR = new Creator<StringResponse>() {
		
		public StringResponse[] newArray(int size) {
			return new StringResponse[size];
		}
		
		// Fields are read in the same order writeToParcel writes them, body first and then status;
		// changing one order without the other would mix them up.
		public StringResponse createFromParcel(Parcel source) {
			
			String body = source.readString();
			int status = source.readInt();
			
			return new StringResponse(body, status);
		}
	};
	
	public StringResponse(String body, int status) {
		this.body = body;
		this.status = status;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(body);
		out.writeInt(status);
	}
}
