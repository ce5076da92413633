package com.obtania.salesmanage.model;

/** Clock-in list rows; same fields as the daily report's punch list. */
public class Myclocklistmodle {
    public static class Punchlist extends NewribaoModel.PunchList {
    }
}
