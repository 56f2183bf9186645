/*
 * Carries one int state code across a binder. writeToParcel writes it as a single int and CREATOR
 * reads that int back into a fresh RadioState, so the two must write and read the same fields in
 * the same order.
 */
package com.selvibex.majik.radio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The radio's state code, passed across the IRadioService binder (see RadioService for the codes).
 */
public class RadioState implements Parcelable {
	private int state;

	public static final Parcelable.Creator<RadioState> CREATOR = new Parcelable.Creator<RadioState>() {
		public RadioState createFromParcel(Parcel in) {
			RadioState radioState = new RadioState();
			radioState.setState(in.readInt());
			return radioState;
		}

		public RadioState[] newArray(int size) {
			return new RadioState[size];
		}
	};

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public int describeContents() {
		// Zero, since the parcel carries only an int and no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(state);
	}
}
