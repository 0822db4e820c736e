package com.sytera.leavedates.bulb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.uimanager.DisplayMetricsHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Date;

/**
 * Example of a caller of the calendar pager, run under Robolectric and left out of the normal
 * test run: mvn -B test -Dtest=CalendarExample
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarExample {
    @Test
    public void run() {
        // The host's part: an Activity, and the display metrics React Native fills for PixelUtil.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayMetricsHolder.setWindowDisplayMetrics(activity.getResources().getDisplayMetrics());

        CalendarViewPager pager = new CalendarViewPager(activity);
        pager.setStartDay(1);
        pager.setDaysOff(new int[]{6, 0});
        pager.setOnScrollPagerListener((position, currentDate, yearOffset, clickedDate) ->
                System.out.println("onScroll position=" + position + " date=" + new Date(currentDate)
                        + " yearOffset=" + yearOffset + " clickedDate=" + clickedDate));
        activity.setContentView(pager);

        pager.setIsOpen(true);
        settle();
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        settle();
        MonthView page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((MonthView) pager.getChildAt(i)).getIndex() == pager.getCurrentItem()) {
                page = (MonthView) pager.getChildAt(i);
            }
        }
        // Taps the day in the third row, fourth column; day cells are tagged with their time.
        page.findViewWithTag("" + (page.getTime() + 17L * MonthView.MillisecondsInDay)).performClick();
        settle();
        System.out.println("title=" + page.getMonthTitle() + " open=" + pager.getIsOpen());
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
