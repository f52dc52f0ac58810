/*
 * Same fall detection as DistractedUtill, but troughs are counted while no flag is active. The
 * first trough goes to minimum1 and the second to minimum2; on a third, the peak and both troughs
 * reset without storing it, so the peak only covers recent swings. Example: 60, 100, 75, 90, 75,
 * 85, 75, 80, 55 resets at 80 and then sets the peak to 80; 80 - 55 = 25, so false, whereas
 * DistractedUtill measures from 100 and returns true.
 */
package com.elririo.bluetoothconnect.utill;

public class DistractedUtill2 {
    private final String TAG = "DistractedUtill2";
    private int maximum1 = -1;
    private int minimum1 = -1;
    private int minimum2 = -1;
    private int lastData = -1;
    private boolean isOnDistracting;
    private boolean isLastUp = true;

    public boolean add(int newData) {
        boolean isDistracting = false;
        if(lastData==-1){//如果是第一个数据直接跳过
            lastData = newData;
        }else{
            if(newData>lastData) {//数据增大
                if (!isLastUp) {
                    if(!isOnDistracting){
                        if(minimum1==-1){
                            minimum1 = lastData;
                        }else if(minimum2==-1){
                            minimum2 = lastData;
                        }else{
                            minimum1 = -1;
                            minimum2 = -1;
                            maximum1 = -1;
                        }
                    }
                }
                isOnDistracting = false;
                isLastUp = true;
            }else if(newData<lastData) {//数据在减小
                if (isLastUp) {
                    if (maximum1 < lastData) {
                        maximum1 = lastData;
                    }
                }
                if (maximum1 - newData >30) {
                    if(!isOnDistracting) {
                        isOnDistracting = true;
                        isDistracting = true;
                        maximum1 = -1;
                        minimum1 = -1;
                        minimum2 = -1;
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
