/*
 * Plain data holder for one row of TCOMPONY_HISTORY. Its fields are a local key, a company
 * identifier, name, contact, two phone fields, address, category, two integer codes, coordinates
 * kept as text and a tips note. TComponyHistoryDao fills it through the full constructor when
 * reading a row and reads its getters when writing one, always in the fixed column order 0 to 12.
 */
package com.obtania.salesmanage;

/**
 * Entity mapped to table TCOMPONY_HISTORY (see TComponyHistoryDao): a company the user opened
 * from search, mirroring model.Customers.
 */
public class TComponyHistory {

    /**
     * Row key, null on an object that has not been inserted; after an insert the DAO sets it to
     * the new SQLite row id.
     */
    private Long id;
    private String CID;
    private String NAME;
    private String CONTACTNAME;
    private String MOBILE;
    private String TEL;
    private String ADDR;
    private String CATENAME;
    /**
     * CHECKSTATUS and GPSID are primitive ints stored in NOT NULL columns, so on a fresh object
     * they are 0 and can never be missing, unlike the String fields, which may be null.
     */
    private int CHECKSTATUS;
    private int GPSID;
    /**
     * Latitude and longitude are strings here and go to TEXT columns, so any numeric use needs
     * parsing by the caller.
     */
    private String LAT;
    private String LNG;
    private String TIPS;

    public TComponyHistory() {
    }

    /**
     * Argument order must match the column indices the DAO reads, id first and TIPS last; swapping
     * two String parameters would still compile but would store values in the wrong fields.
     */
    public TComponyHistory(Long id, String CID, String NAME, String CONTACTNAME, String MOBILE, String TEL, String ADDR, String CATENAME, int CHECKSTATUS, int GPSID, String LAT, String LNG, String TIPS) {
        this.id = id;
        this.CID = CID;
        this.NAME = NAME;
        this.CONTACTNAME = CONTACTNAME;
        this.MOBILE = MOBILE;
        this.TEL = TEL;
        this.ADDR = ADDR;
        this.CATENAME = CATENAME;
        this.CHECKSTATUS = CHECKSTATUS;
        this.GPSID = GPSID;
        this.LAT = LAT;
        this.LNG = LNG;
        this.TIPS = TIPS;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCID() {
        return CID;
    }

    public void setCID(String CID) {
        this.CID = CID;
    }

    public String getNAME() {
        return NAME;
    }

    public void setNAME(String NAME) {
        this.NAME = NAME;
    }

    public String getCONTACTNAME() {
        return CONTACTNAME;
    }

    public void setCONTACTNAME(String CONTACTNAME) {
        this.CONTACTNAME = CONTACTNAME;
    }

    public String getMOBILE() {
        return MOBILE;
    }

    public void setMOBILE(String MOBILE) {
        this.MOBILE = MOBILE;
    }

    public String getTEL() {
        return TEL;
    }

    public void setTEL(String TEL) {
        this.TEL = TEL;
    }

    public String getADDR() {
        return ADDR;
    }

    public void setADDR(String ADDR) {
        this.ADDR = ADDR;
    }

    public String getCATENAME() {
        return CATENAME;
    }

    public void setCATENAME(String CATENAME) {
        this.CATENAME = CATENAME;
    }

    public int getCHECKSTATUS() {
        return CHECKSTATUS;
    }

    public void setCHECKSTATUS(int CHECKSTATUS) {
        this.CHECKSTATUS = CHECKSTATUS;
    }

    public int getGPSID() {
        return GPSID;
    }

    public void setGPSID(int GPSID) {
        this.GPSID = GPSID;
    }

    public String getLAT() {
        return LAT;
    }

    public void setLAT(String LAT) {
        this.LAT = LAT;
    }

    public String getLNG() {
        return LNG;
    }

    public void setLNG(String LNG) {
        this.LNG = LNG;
    }

    public String getTIPS() {
        return TIPS;
    }

    public void setTIPS(String TIPS) {
        this.TIPS = TIPS;
    }

}
