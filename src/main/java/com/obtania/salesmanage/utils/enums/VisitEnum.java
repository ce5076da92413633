package com.obtania.salesmanage.utils.enums;

/**
 * The follow-up tabs (visits, visit plans, clock-ins) as the flag passed between screens.
 */
public enum VisitEnum {
    VISIT(1), VISIT_APPLY(2), CLOCK(3);

    private final int visitValue;

    VisitEnum(int visitValue) {
        this.visitValue = visitValue;
    }

    public int getVisitValue() {
        return visitValue;
    }
}
