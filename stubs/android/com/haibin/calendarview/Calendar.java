// Stand-in for CalendarView: a day (month 1-based), with the scheme text shown in its cell.
package com.haibin.calendarview;

public class Calendar {
    private int year, month, day;
    private String scheme;

    public Calendar() {
    }

    Calendar(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() { return year; }

    public int getMonth() { return month; }

    public int getDay() { return day; }

    public void setYear(int year) { this.year = year; }

    public void setMonth(int month) { this.month = month; }

    public void setDay(int day) { this.day = day; }

    public String getScheme() { return scheme; }

    public void setScheme(String scheme) { this.scheme = scheme; }

    /** yyyyMMdd, the key of setSchemeDate's map. */
    @Override
    public String toString() { return String.format(java.util.Locale.ROOT, "%04d%02d%02d", year, month, day); }
}
