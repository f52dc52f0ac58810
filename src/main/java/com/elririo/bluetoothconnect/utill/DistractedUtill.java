/*
 * Flags a sharp fall in a stream of integer readings. It keeps the highest peak seen since the
 * last flag and returns true once when a reading falls more than 30 below it; later falls return
 * false until a rise clears isOnDistracting. The value -1 serves as the "no data" sentinel, so a
 * reading of -1 makes the next reading count as the first. Example: 50, 80, 45 gives a peak of 80,
 * and 80 - 45 = 35 > 30, so true; a following 10 gives false.
 */
package com.elririo.bluetoothconnect.utill;

public class DistractedUtill {
    private final String TAG = "DistractedUtill";
    private int maximum1 = -1;
    private int minimum1 = -1;
    private int lastData = -1;
    private boolean isOnDistracting;
    private boolean isLastUp = true;

    public boolean add(int newData) {
        boolean isDistracting = false;
        if (lastData == -1) {//如果是第一个数据直接跳过
            lastData = newData;
        } else {
            if (newData > lastData) {//数据增大
                if (!isLastUp) {
                    if (!isOnDistracting) {
                        minimum1 = lastData;
                    }
                }
                isOnDistracting = false;
                isLastUp = true;
            } else if (newData < lastData) {//数据在减小
                if (isLastUp) {
                    if (maximum1 < lastData) {
                        maximum1 = lastData;
                    }
                }
                if (maximum1 - newData > 30) {
                    if (!isOnDistracting) {
                        isOnDistracting = true;
                        isDistracting = true;
                        maximum1 = -1;
                        minimum1 = -1;
                    }
                }
                isLastUp = false;
            }
            lastData = newData;
        }
        return isDistracting;
    }

    public int getLastData() {
        return lastData;
    }
}
