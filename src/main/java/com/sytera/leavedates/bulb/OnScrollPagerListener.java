/*
 * Callback receiving a pager position, a millisecond date, a year offset and a date string.
 */
package com.sytera.leavedates.bulb;

public interface OnScrollPagerListener {
    public void onScroll(int position, long currentDate, int yearOffset, String clickedDate);
}
