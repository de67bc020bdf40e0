/*
 * LitePal entity storing how and in what form the app was started, as two free-form string columns
 * with plain accessors.
 */
package com.evvabex.activity.model;

import org.litepal.crud.DataSupport;

public class DataAcquisition extends DataSupport {
    private String startMode;//打开方式
    private String startType;//启动类型

    public String getStartMode() {
        return startMode;
    }

    public String getStartType() {
        return startType;
    }

    public void setStartMode(String startMode) {
        this.startMode = startMode;
    }

    public void setStartType(String startType) {
        this.startType = startType;
    }
}
