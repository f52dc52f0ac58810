/*
 * Carries a three-axis reading as the integer fields X, Y and Z and lets it pass through an
 * Android Parcel. writeToParcel and the Parcel constructor handle the fields in the same X, Y, Z
 * order, which must stay aligned.
 */
package com.elririo.bluetoothconnect.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Gravity implements Parcelable {
    public int X;
    public int Y;
    public int Z;

    public Gravity() {

    }

    protected Gravity(Parcel in) {
        X = in.readInt();
        Y = in.readInt();
        Z = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(X);
        dest.writeInt(Y);
        dest.writeInt(Z);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Gravity> CREATOR = new Creator<Gravity>() {
        @Override
        public Gravity createFromParcel(Parcel in) {
            return new Gravity(in);
        }

        @Override
        public Gravity[] newArray(int size) {
            return new Gravity[size];
        }
    };
}
