/*
 * Returns true after ten samples in a row in which each sample after the first left attention or
 * meditation unchanged. A sample that changes both values restarts the count, and a nonzero
 * refresh duration resets it and returns false.
 */
package com.elririo.bluetoothconnect.utill;

public class FakeConnectionUtil {
    private int atts[] = new int[10];
    private int meds[] = new int[10];

    int index = 0;
    public boolean isFakeConnection(int newAtt,int newMed,int chartViewRefreshDuration){
        boolean isFake = true;
        if(chartViewRefreshDuration!=0){
            index = 0;
            return false;
        }
        atts[index] = newAtt;
        meds[index] = newMed;
        if(index>0){
            if(atts[index-1]!=newAtt&&meds[index-1]!=newMed){
                isFake = false;
            }
        }
        index++;
        if(isFake){
            if(index<10){
                return false;
            }
        }
        // Reached either on a sample that changed both values (isFake false) or on the tenth
        // unchanged one (true); either way the next sample starts a fresh count.
        index = 0;


        return isFake;
    }
}
