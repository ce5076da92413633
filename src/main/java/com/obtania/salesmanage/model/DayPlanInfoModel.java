/*
 * Holds two PlanInfoModel lists, am_list and pm_list. It is Serializable, so serializing it also
 * requires PlanInfoModel to be serializable.
 */
package com.obtania.salesmanage.model;

import java.io.Serializable;
import java.util.ArrayList;

public class DayPlanInfoModel implements Serializable {
    /**
     * Each list is null until it is set.
     */
    ArrayList<PlanInfoModel> am_list;
    ArrayList<PlanInfoModel> pm_list;

    public ArrayList<PlanInfoModel> getAm_list() {
        return am_list;
    }

    public void setAm_list(ArrayList<PlanInfoModel> am_list) {
        this.am_list = am_list;
    }

    public ArrayList<PlanInfoModel> getPm_list() {
        return pm_list;
    }

    public void setPm_list(ArrayList<PlanInfoModel> pm_list) {
        this.pm_list = pm_list;
    }
}
