/*
 * Mutable name/value pair that also carries an edittext string and the flags bitian, rigth,
 * canchange and iscaogao. The constructor sets only name and value, every flag starts false and
 * edittext starts null, and no method changes one field based on another.
 */
package com.obtania.salesmanage.model;

public class KeyandValue{
    String  name;
    String value;
    boolean bitian=false;
    boolean rigth=false;
    boolean canchange=false;
    String edittext;
    boolean iscaogao=false;

    /**
     * Named iscaogao() rather than isIscaogao(), so it does not match the JavaBeans getter pattern
     * that goes with setIscaogao.
     */
    public boolean iscaogao() {
        return iscaogao;
    }

    public void setIscaogao(boolean iscaogao) {
        this.iscaogao = iscaogao;
    }

    public boolean isBitian() {
        return bitian;
    }

    public void setBitian(boolean bitian) {
        this.bitian = bitian;
    }

    public boolean isRigth() {
        return rigth;
    }

    public void setRigth(boolean rigth) {
        this.rigth = rigth;
    }

    public boolean isCanchange() {
        return canchange;
    }

    public KeyandValue(String name,String value){
        this.name=name;
        this.value=value;
    }

    public void setCanchange(boolean canchange) {
        this.canchange = canchange;
    }

    public String getEdittext() {
        return edittext;
    }

    public void setEdittext(String edittext) {
        this.edittext = edittext;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
