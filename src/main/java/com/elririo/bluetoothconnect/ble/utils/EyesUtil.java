package com.elririo.bluetoothconnect.ble.utils;

public class EyesUtil {
    /**
     * State is static, so all callers share one window and one counter.
     */
    static int eye_data = 0;
    static int i = 0;

    public static int eyesDate(int data) {
        // 以80帧为一个统计周期
        i++;
        // Keeps the sample with the largest magnitude in the window, of either sign.
        if (Math.abs(data) > Math.abs(eye_data)) {
            eye_data = data;
        }
        if (i % 80 == 0) {
            if (eye_data < 0){
                eye_data = - eye_data;
            }
            if (eye_data > 2500){
                eye_data = 2500;
            }
            // Magnitude is capped at 2500 and scaled to 0-100, e.g. 1250 becomes 50. Every other
            // call returns -1.
            int percent = eye_data * 100 / 2500;
            eye_data = 0;
            return percent;
        }
        return -1;
    }

}
