/*
 * Holds one set of readings from a device as public fields (signal, att, med, the frequency-band
 * values, ap, battery, hardwareversion, grind, plus hrv, heart rate and temperature) and lets it
 * travel through an Android Parcel. writeToParcel and the Parcel constructor must handle the same
 * fields in the same order. CREATOR is the entry point the framework uses to rebuild instances.
 */
package com.elririo.bluetoothconnect.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class BrainWave implements Parcelable {
    public int signal;
    public int att;
    public int med;
    public int delta;
    public int theta;
    public int lowAlpha;
    public int highAlpha;
    public int lowBeta;
    public int highBeta;
    public int lowGamma;
    public int middleGamma;
    public int ap;
    public int batteryCapacity;
    public Double hardwareversion;
    public int grind;
    //心率变异性
    public ArrayList<Integer> hrv=new ArrayList<Integer>();
    //心律
    public int heartRate;
    //体表温度
    public float temperature;

    public BrainWave() {}

    /**
     * Reads thirteen ints, one double, then grind, in exactly the order writeToParcel writes them;
     * reordering either side without the other puts values into the wrong fields.
     */
    protected BrainWave(Parcel in) {
        signal = in.readInt();
        att = in.readInt();
        med = in.readInt();
        delta = in.readInt();
        theta = in.readInt();
        lowAlpha = in.readInt();
        highAlpha = in.readInt();
        lowBeta = in.readInt();
        highBeta = in.readInt();
        lowGamma = in.readInt();
        middleGamma = in.readInt();
        ap = in.readInt();
        batteryCapacity = in.readInt();
        hardwareversion = in.readDouble();
        grind=in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(signal);
        dest.writeInt(att);
        dest.writeInt(med);
        dest.writeInt(delta);
        dest.writeInt(theta);
        dest.writeInt(lowAlpha);
        dest.writeInt(highAlpha);
        dest.writeInt(lowBeta);
        dest.writeInt(highBeta);
        dest.writeInt(lowGamma);
        dest.writeInt(middleGamma);
        dest.writeInt(ap);
        dest.writeInt(batteryCapacity);
        // A null hardwareversion is written as 0, so after a round trip it comes back as 0.0
        // rather than null.
        dest.writeDouble(hardwareversion == null ? 0 : hardwareversion);
        dest.writeInt(grind);
    }

    @Override
    public String toString() {
        // A null hardwareversion prints as the text null here, unlike in the parcel.
        return "BrainWave{" +
                "signal=" + signal +
                ", att=" + att +
                ", med=" + med +
                ", delta=" + delta +
                ", theta=" + theta +
                ", lowAlpha=" + lowAlpha +
                ", highAlpha=" + highAlpha +
                ", lowBeta=" + lowBeta +
                ", highBeta=" + highBeta +
                ", lowGamma=" + lowGamma +
                ", middleGamma=" + middleGamma +
                ", ap=" + ap +
                ", batteryCapacity=" + batteryCapacity +
                ", hardwareversion=" + hardwareversion +
                ", grind=" + grind +
                '}';
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Rebuilds a BrainWave from a Parcel through the protected constructor; newArray returns an
     * array whose slots are all null.
     */
    public static final Creator<BrainWave> CREATOR = new Creator<BrainWave>() {
        @Override
        public BrainWave createFromParcel(Parcel in) {
            return new BrainWave(in);
        }

        @Override
        public BrainWave[] newArray(int size) {
            return new BrainWave[size];
        }
    };
}
