/*
 * Groups entries into two lists, VIP and SVIP, each read and replaced through its own getter and
 * setter; a list stays null until it is set.
 */
package com.evvabex.activity.model;

import java.util.List;

public class VipRightList {
    private List<VipRightBean> VIP;
    private List<VipRightBean> SVIP;

    public List<VipRightBean> getSVIP() {
        return SVIP;
    }

    public List<VipRightBean> getVIP() {
        return VIP;
    }

    public void setSVIP(List<VipRightBean> SVIP) {
        this.SVIP = SVIP;
    }

    public void setVIP(List<VipRightBean> VIP) {
        this.VIP = VIP;
    }
}
