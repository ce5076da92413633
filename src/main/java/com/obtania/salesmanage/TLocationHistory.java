/*
 * Plain data holder for one row of TLOCATION_HISTORY: a local key, name, address, latitude and
 * longitude, and three note fields. The public isCompany flag lives only in memory, and
 * AddressAdapter reads it to decide whether a row shows its "已收录" tag.
 */
package com.obtania.salesmanage;

/**
 * Entity mapped to table TLOCATION_HISTORY (see TLocationHistoryDao).
 */
public class TLocationHistory {

    private Long id;
    private String NAME;
    private String ADDRESS;
    /**
     * Boxed Doubles let a missing coordinate be null rather than 0.0, which would be a real
     * position.
     */
    private Double LATITUDE;
    private Double LONGITUDE;
    private String NOTE1;
    private String NOTE2;
    private String NOTE3;

    // KEEP FIELDS - not persisted: true for a company suggested by the server, not a map POI
    public boolean isCompany;
    // KEEP FIELDS END

    public TLocationHistory() {
    }

    /**
     * isCompany is not a constructor argument, so it is false on every object built here until a
     * caller sets it.
     */
    public TLocationHistory(Long id, String NAME, String ADDRESS, Double LATITUDE, Double LONGITUDE, String NOTE1, String NOTE2, String NOTE3) {
        this.id = id;
        this.NAME = NAME;
        this.ADDRESS = ADDRESS;
        this.LATITUDE = LATITUDE;
        this.LONGITUDE = LONGITUDE;
        this.NOTE1 = NOTE1;
        this.NOTE2 = NOTE2;
        this.NOTE3 = NOTE3;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNAME() {
        return NAME;
    }

    public void setNAME(String NAME) {
        this.NAME = NAME;
    }

    public String getADDRESS() {
        return ADDRESS;
    }

    public void setADDRESS(String ADDRESS) {
        this.ADDRESS = ADDRESS;
    }

    public Double getLATITUDE() {
        return LATITUDE;
    }

    public void setLATITUDE(Double LATITUDE) {
        this.LATITUDE = LATITUDE;
    }

    public Double getLONGITUDE() {
        return LONGITUDE;
    }

    public void setLONGITUDE(Double LONGITUDE) {
        this.LONGITUDE = LONGITUDE;
    }

    public String getNOTE1() {
        return NOTE1;
    }

    public void setNOTE1(String NOTE1) {
        this.NOTE1 = NOTE1;
    }

    public String getNOTE2() {
        return NOTE2;
    }

    public void setNOTE2(String NOTE2) {
        this.NOTE2 = NOTE2;
    }

    public String getNOTE3() {
        return NOTE3;
    }

    public void setNOTE3(String NOTE3) {
        this.NOTE3 = NOTE3;
    }

}
