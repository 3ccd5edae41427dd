/*
 * Serializable record of one camera device: its ID, display name, apil string, state, preview
 * image and session handle, with bean-style accessors for the text and flag fields.
 */
package com.p2p.manager;

import android.graphics.Bitmap;

import java.io.Serializable;

public class LocalDevice implements Serializable {

    /**
     * A fixed value keeps earlier serialized instances readable while the fields stay compatible.
     */
    private static final long serialVersionUID = -3206065828593806732L;
    public String deviceID;
    public String name;
    public String apil;

    public int state;
    public Bitmap preImg;

    public boolean isSubOK;

    /**
     * 该摄像机的Session.
     * >=0:  表示Session已经获取
     * == -1: Session还没有打开或已经关闭
     */
    public int mHandleSession = -1;

    public LocalDevice() {
    }

    /**
     * Leaves state at 0, preImg null and mHandleSession at -1 until set elsewhere.
     */
    public LocalDevice(String deviceID, String name, String apil, boolean isSubOK) {
        this.deviceID = deviceID;
        this.name = name;
        this.apil = apil;
        this.isSubOK = isSubOK;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getApil() {
        return apil;
    }

    public void setApil(String apil) {
        this.apil = apil;
    }

    public boolean getIsSubOK() {
        return isSubOK;
    }

    public void setIsSubOK(boolean subOK) {
        isSubOK = subOK;
    }
}
