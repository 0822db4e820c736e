/*
 * Receives the tapped week's first day in milliseconds and its grid row.
 */
package com.sytera.leavedates.bulb;

public interface OnSelectDayListener {
    void onSelectDay(long date, int weekIndex);
}
