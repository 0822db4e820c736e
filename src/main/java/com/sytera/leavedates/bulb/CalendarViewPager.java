package com.sytera.leavedates.bulb;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Pager of MonthView pages: whole months apart when open, whole weeks apart when closed, with the
 * selected page in the middle of a fixed page count.
 */
public class CalendarViewPager extends ViewPager implements OnSelectDayListener {
    private static final int PageCount = 10000;
    private OnScrollPagerListener onScrollPagerListener;
    private int startDay;
    private int[] daysOff = new int[]{};
    private boolean isOpen;
    private long currentSelectedTime = System.currentTimeMillis();
    private int currentSelectedIndex = PageCount / 2;
    // The last day reported by onSelectDay, in the form of the day cells' tags.
    private String clickedDate;

    public CalendarViewPager(Context context) {
        super(context);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PageCount;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                MonthView page = new MonthView(getContext());
                page.setIndex(position);
                page.setStartDay(startDay);
                page.setCurrentSelectedIndex(currentSelectedIndex);
                page.setCurrentSelectedTime(currentSelectedTime);
                page.setIsOpen(isOpen);
                page.setDaysOff(daysOff);
                page.setOnSelectDayListener(CalendarViewPager.this);
                page.setViewPager(CalendarViewPager.this);
                page.validate();
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        setCurrentItem(currentSelectedIndex, false);
        setOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                reportScroll(position);
            }
        });
    }

    /**
     * 0-based row of the week holding time, in the grid of its month that starts on the week
     * holding the 1st.
     */
    public static int weekOfMonth(long time, int startDay) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(time);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Days of the previous month that come before the 1st in the first row.
        int daysBeforeFirst = (calendar.get(Calendar.DAY_OF_WEEK) - 1 - startDay + 7) % 7;
        return (daysBeforeFirst + dayOfMonth - 1) / 7;
    }

    public boolean getIsOpen() {
        return isOpen;
    }

    public void setIsOpen(boolean isOpen) {
        select(pageTime(getCurrentItem()), isOpen);
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
        for (int i = 0; i < getChildCount(); i++) {
            MonthView page = (MonthView) getChildAt(i);
            page.setStartDay(startDay);
            page.removeAllViews();
            page.validate();
        }
    }

    public void setDaysOff(int[] daysOff) {
        this.daysOff = daysOff;
        for (int i = 0; i < getChildCount(); i++) {
            ((MonthView) getChildAt(i)).setDaysOff(daysOff);
        }
    }

    public void setOnScrollPagerListener(OnScrollPagerListener onScrollPagerListener) {
        this.onScrollPagerListener = onScrollPagerListener;
    }

    /**
     * A tap on a day in month mode: closes onto the week that starts at date.
     */
    @Override
    public void onSelectDay(long date, int weekIndex) {
        clickedDate = "" + date;
        select(date, false);
        reportScroll(getCurrentItem());
    }

    /**
     * Makes the shown page and time the selection, hands it to every built page and runs their
     * open or close animation; each page rebuilds in the new mode when its animation ends.
     */
    private void select(long time, boolean isOpen) {
        currentSelectedIndex = getCurrentItem();
        currentSelectedTime = time;
        this.isOpen = isOpen;
        for (int i = 0; i < getChildCount(); i++) {
            MonthView page = (MonthView) getChildAt(i);
            page.setCurrentSelectedIndex(currentSelectedIndex);
            page.setCurrentSelectedTime(currentSelectedTime);
            if (isOpen) {
                page.animateOpen();
            } else {
                page.animateHide();
            }
        }
    }

    /**
     * Date of the page at position, moved from the selected time as MonthView.validate moves it.
     */
    private long pageTime(int position) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(currentSelectedTime);
        if (isOpen) {
            calendar.add(Calendar.MONTH, position - currentSelectedIndex);
        } else {
            calendar.add(Calendar.DAY_OF_MONTH, (position - currentSelectedIndex) * 7);
        }
        return calendar.getTimeInMillis();
    }

    private void reportScroll(int position) {
        if (onScrollPagerListener == null) {
            return;
        }
        long date = pageTime(position);
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(date);
        int yearOffset = calendar.get(Calendar.YEAR) - Calendar.getInstance().get(Calendar.YEAR);
        onScrollPagerListener.onScroll(position, date, yearOffset, clickedDate);
    }
}
