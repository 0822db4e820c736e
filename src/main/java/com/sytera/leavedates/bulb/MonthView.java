/*
 * Builds one calendar page for a pager: a spacer, a row of weekday letters and a grid of day cells
 * covering every week that touches one month. The caller sets start day, page index, selected
 * index, selected time and open state, then calls validate(), which works out the page's month,
 * fills the grid and draws days-off strips. In open mode the whole grid shows; when closed, only
 * the row at weekIndex shows, by shifting the grid up inside a clipping viewport and shrinking the
 * strip container to one cell. Taps in open mode report the tapped week through
 * OnSelectDayListener, and the animations rebuild non-selected pages once the pager's open state
 * is re-read.
 */
package com.sytera.leavedates.bulb;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.react.uimanager.PixelUtil;
import com.sytera.leavedates.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class MonthView extends LinearLayout implements View.OnClickListener {
    private OnSelectDayListener onSelectDayListener;
    private Calendar firstDay;
    private int startDay;
    /**
     * Number of grid rows, set by validate(); it sizes the grid and the height that animateOpen
     * grows the strip container to.
     */
    private int weekCount;
    // 目前選中
    private long currentSelectedTime;
    // 目前選中
    private int currentSelectedIndex;
    /**
     * This page's position in the pager; its distance from currentSelectedIndex picks how many
     * months or weeks validate() moves from the selected time.
     */
    private int index;
    /**
     * Row kept visible when the page is closed; validate() sets it from
     * CalendarViewPager.weekOfMonth and onClick overwrites it with the tapped row.
     */
    private int weekIndex = 2;
    private SimpleDateFormat dateFormat;
    private boolean isOpen;
    private static final int WeekTag = 1;
    private static final int TimeTag = 2;
    private static final int AnimationTime = 150;
    private RelativeLayout backgroundContainer;
    /**
     * Date this page represents after validate() shifts it; month checks, click clamping and the
     * title all read it.
     */
    private Calendar lastCalculatedCalendar;
    private CalendarViewPager parentPager;
    private LinearLayout datesAnimLayout;
    /**
     * Height of one grid row in dp; each closed-mode offset is a whole number of these.
     */
    private static final float DayCellHeight = 32;
    private boolean runningAnimation = false;
    /**
     * Becomes true at the end of the first validate(), so setDaysOff knows whether there are views
     * to redraw.
     */
    private boolean inited;
    public static int MillisecondsInHour = 60 * 60 * 1000;
    /**
     * 86,400,000 fits in an int, and the largest product used, six days, is 518,400,000, which
     * still fits.
     */
    public static int MillisecondsInDay = 60 * 60 * 1000 * 24;
    public static String TAG = "tag";
    private static Typeface font;
    /**
     * Weekday numbers with 0 for the first letter of daysOfWeek, the same numbering as DAY_OF_WEEK
     * - 1 and startDay.
     */
    private int[] daysOff = new int[]{};
    private static String[] daysOfWeek = {
            "S",
            "M",
            "T",
            "W",
            "T",
            "F",
            "S"
    };

    /**
     * Horizontal position and width in pixels of one days-off strip, made from a run of adjacent
     * columns.
     */
    private class DayBackground {
        public DayBackground(int left, int width) {
            this.left = left;
            this.width = width;
        }

        int left;
        int width;
    }

    public MonthView(Context context) {
        super(context);
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCurrentSelectedIndex(int index) {
        currentSelectedIndex = index;
    }

    public void setCurrentSelectedTime(long time) {
        currentSelectedTime = time;
    }

    public void setOnSelectDayListener(OnSelectDayListener onSelectDayListener) {
        this.onSelectDayListener = onSelectDayListener;
    }

    public void setIsOpen(boolean isOpen) {
        this.isOpen = isOpen;
    }

    /**
     * Equal arrays are ignored; before the first validate() the array is only stored, because
     * validate() draws the strips itself.
     */
    public void setDaysOff(int[] days) {
        if (isEqualDaysOff(days, daysOff)){
            return;
        }else{
            daysOff = days;
            if (!inited) return;
            validateDaysOff();
            Log.d("Tag", "days = " + days.length);
        }
    }

    /**
     * Returns the top-left cell of the grid, which may fall in the previous month, not the month's
     * first day.
     */
    public long getTime() {
        return firstDay.getTimeInMillis();
    }

    /**
     * Returns the day in column 0 of the week holding timeStamp, keeping its time of day; for a
     * Wednesday (3) with startDay 1 it steps back 2 days, with startDay 5 the offset is -2 and it
     * steps back 5 days.
     */
    private long firstDayOfWeek(long timeStamp, int startDay) {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(timeStamp);
        // Adding 7 when the offset is negative keeps the step back in the range 0 to 6 days.
        int daysToLastWeek = c.get(Calendar.DAY_OF_WEEK)-1 - startDay;
        if (daysToLastWeek >= 0) {
            c.add(Calendar.DAY_OF_MONTH, -daysToLastWeek);
        } else {
            c.add(Calendar.DAY_OF_MONTH, -(daysToLastWeek + 7));
        }
        return c.getTimeInMillis();
    }

    /**
     * Must be called after the setters, and after removeAllViews() when rebuilding, because it
     * only appends views.
     */
    public void validate() {
        if (font == null) {
            font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Regular.ttf");
        }
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(currentSelectedTime);
        // lastCalculatedCalendar is the same object as calendar, so the shift below also moves it.
        lastCalculatedCalendar = calendar;
     
        // Open pages step by months, so index 5 with selected index 3 lands two months after the
        // selected date.
        if (isOpen) {
            calendar.add(Calendar.MONTH, index - currentSelectedIndex);
        } else {
            // Closed pages step by weeks; setting a day past the month's end relies on the lenient
            // calendar rolling into the next month, so day 28 plus 7 becomes day 4 or so of the
            // next.
            int count = index - currentSelectedIndex;
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + count * 7);
        }

        SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        Log.d("TAG", "[Calendar] date = " + f.format(calendar.getTime()) + " index = " + index);

        // Length of the shifted month, used to find its last day.
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Back from the 1st to the nearest earlier day in column 0, with the same offset rule as
        // firstDayOfWeek.
        firstDay = Calendar.getInstance();
        firstDay.setTimeInMillis(calendar.getTimeInMillis());
        firstDay.set(Calendar.DAY_OF_MONTH, 1);
        int offsetToLastWeek = firstDay.get(Calendar.DAY_OF_WEEK) - 1 - startDay;
        if (offsetToLastWeek >= 0) {
            firstDay.add(Calendar.DAY_OF_MONTH, -offsetToLastWeek);
        } else {
            firstDay.add(Calendar.DAY_OF_MONTH, -(offsetToLastWeek + 7));
        }

        // lastDay moves back to the start of the week holding the month's last day, then forward 6
        // days, so it ends on the last cell of the final row.
        Calendar lastDay = Calendar.getInstance();
        lastDay.setTimeInMillis(calendar.getTimeInMillis());
        lastDay.set(Calendar.DAY_OF_MONTH, days);
        offsetToLastWeek = lastDay.get(Calendar.DAY_OF_WEEK) - 1 -startDay;
        if (offsetToLastWeek >= 0) {
            lastDay.setTimeInMillis(lastDay.getTimeInMillis() - MillisecondsInDay * offsetToLastWeek);
        } else {
            lastDay.setTimeInMillis(lastDay.getTimeInMillis() - MillisecondsInDay * (offsetToLastWeek + 7));
        }
        lastDay.setTimeInMillis(lastDay.getTimeInMillis() + MillisecondsInDay * 6);

        int darkTextColor = Color.parseColor("#333333");
        int greyTextColor = Color.parseColor("#BDBDBD");
        long date = firstDay.getTimeInMillis();
        dateFormat = new SimpleDateFormat("d");
        LinearLayout.LayoutParams weekParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 4);

        setOrientation(LinearLayout.VERTICAL);
        {
            LinearLayout spacerLayout = new LinearLayout(getContext());
            spacerLayout.setOrientation(LinearLayout.HORIZONTAL);
            spacerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) PixelUtil.toPixelFromDIP(11)));
            addView(spacerLayout);
        }
        LinearLayout.LayoutParams weekWrapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) PixelUtil.toPixelFromDIP(34));
        LinearLayout weekWrapLayout = new LinearLayout(getContext());
        weekWrapLayout.setOrientation(HORIZONTAL);
        weekWrapLayout.setLayoutParams(weekWrapParams);
        addView(weekWrapLayout);

        for (int i = 0; i < 7; i++) {
            TextView weekTextView = new TextView(getContext());
            // Header letters are rotated so column 0 shows startDay; startDay 1 gives M T W T F S
            // S.
            weekTextView.setText(daysOfWeek[(startDay + i) % 7]);
            weekTextView.setTypeface(font);
            weekTextView.setTextColor(greyTextColor);
            weekTextView.setLayoutParams(weekParams);
            weekTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            weekTextView.setGravity(Gravity.CENTER);
            weekWrapLayout.addView(weekTextView);
        }

        // Adding one hour before dividing stops a lost daylight-saving hour from cutting a day;
        // for a span of 34 days, (34 + 1) / 7 gives 5 rows.
        weekCount = (int) ((((lastDay.getTimeInMillis() - firstDay.getTimeInMillis() + MillisecondsInHour) / MillisecondsInDay + 1) / 7));
        weekIndex = CalendarViewPager.weekOfMonth(lastCalculatedCalendar.getTimeInMillis(), startDay);
        LinearLayout.LayoutParams dateLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        RelativeLayout dateLayout = new RelativeLayout(getContext());
        dateLayout.setLayoutParams(dateLayoutParams);
        addView(dateLayout);
        // Strip container sits behind the day cells; it spans the full grid when open and one row
        // when closed.
        backgroundContainer = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams backgroundParams;
        if (isOpen) {
            backgroundParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            backgroundParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) PixelUtil.toPixelFromDIP(DayCellHeight));
        }
        backgroundContainer.setLayoutParams(backgroundParams);
        dateLayout.addView(backgroundContainer);
        validateDaysOff();

        LinearLayout contentViewPort = new LinearLayout(getContext());
        contentViewPort.setLayoutParams(dateLayoutParams);
        dateLayout.addView(contentViewPort);
        // The viewport clips the grid, so only the rows not shifted out of view are drawn.
        contentViewPort.setClipChildren(true);

        datesAnimLayout = new LinearLayout(getContext());
        datesAnimLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams datesAnimParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) (PixelUtil.toPixelFromDIP(DayCellHeight) * weekCount));
        datesAnimLayout.setLayoutParams(datesAnimParams);
        float containerHeight = PixelUtil.toPixelFromDIP(weekCount * DayCellHeight);
        // Offset is weekIndex rows, for example 2 rows of 32 dp moves the grid up 64 dp, leaving
        // the third row in view.
        float containerOffset = containerHeight * ((float) weekIndex / weekCount);
        datesAnimLayout.setTranslationY(-(int)containerOffset);
        contentViewPort.addView(datesAnimLayout);

        
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) PixelUtil.toPixelFromDIP(DayCellHeight));
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams((int) PixelUtil.toPixelFromDIP(30),
                (int) PixelUtil.toPixelFromDIP(30));
        for (int y = 0; y < weekCount; y++) {
            LinearLayout weekLayout = new LinearLayout(getContext());
            weekLayout.setOrientation(HORIZONTAL);
            weekLayout.setLayoutParams(linearLayoutParams);
            // The Integer row tag is read back in onClick as the new weekIndex through the tapped
            // cell's parent.
            weekLayout.setTag(y);
            
            datesAnimLayout.addView(weekLayout);
            for (int x = 0; x < 7; x++) {
                Date d = new Date(date);

                TextView button = new TextView(getContext());
                button.setText(dateFormat.format(d));
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                button.setTypeface(font);
                button.setGravity(Gravity.CENTER);
                // Today's cell is wrapped so the round background keeps a fixed 30 dp size; the
                // wrapper carries the tag and the click, so in both branches the clicked view's
                // parent is the week row.
                if (isToday(date)) {
                    button.setBackgroundResource(R.drawable.current_day);
                    button.setLayoutParams(buttonLayoutParams);
                    button.setClickable(false);
                    button.setTextColor(Color.WHITE);
                    LinearLayout buttonWrap = new LinearLayout(getContext());
                    buttonWrap.setTag("" + date);
                    buttonWrap.setLayoutParams(weekParams);
                    buttonWrap.addView(button);
                    buttonWrap.setGravity(Gravity.CENTER);
                    buttonWrap.setClickable(true);
                    buttonWrap.setOnClickListener(this);
                    weekLayout.addView(buttonWrap);
                } else {
                    // Each date cell's tag is its time in milliseconds as a String; onClick
                    // ignores views without a String tag.
                    button.setTag("" + date);
                    button.setTextColor(isEqualMonth(date, lastCalculatedCalendar.getTimeInMillis()) ? darkTextColor : greyTextColor);
                    button.setClickable(true);
                    button.setOnClickListener(this);
                    button.setLayoutParams(weekParams);
                    weekLayout.addView(button);
                }
             
                // Stepping with Calendar.add keeps the same clock time across daylight-saving
                // changes, which adding a fixed 24 hours would not.
                Calendar nextDay = new GregorianCalendar();
                nextDay.setTimeInMillis(date);
                nextDay.add(Calendar.DAY_OF_MONTH, 1);
                date = nextDay.getTimeInMillis();
            }
        }
        
        // From here setDaysOff redraws the strips at once.
        inited = true;
    }

    /**
     * Rebuilds the days-off strips: the weekdays are rotated so results[i] is the weekday in
     * column i, then each run of adjacent days off becomes one strip. With startDay 1 and days off
     * {0, 6}, results is [1,2,3,4,5,6,0] and a single run starts at column 5 with length 2. Runs
     * do not wrap from the last column to the first.
     */
    private void validateDaysOff(){
        if (this.backgroundContainer == null) return;
        backgroundContainer.removeAllViews();
        // Cell width assumes the grid is as wide as screenWidth() reports.
        float cellWidth = screenWidth() / 7;
        List<DayBackground> backgrounds =  new ArrayList<>();
        List<Integer> days =  Arrays.asList(0, 1, 2, 3, 4, 5, 6);
        List<Integer> daysCopy = new ArrayList<>(days);
        // subList needs startDay between 0 and 7, else it throws.
        List<Integer> firstPart = daysCopy.subList(0, startDay);
        List<Integer> secondPart = daysCopy.subList(startDay, daysCopy.size());
        List<Integer> results = new ArrayList<>();
        results.addAll(secondPart);
        results.addAll(firstPart);
        int startIndex = -1;
        int subSequenceLength = 0;
        for (int i = 0; i < results.size(); i++) {
            int d = results.get(i);
            if (contains(daysOff, d)){
                subSequenceLength++;
                if (startIndex == -1) startIndex = i;
            }else{
                if (startIndex != -1 && subSequenceLength > 0){
                    backgrounds.add(new DayBackground((int) (startIndex * cellWidth), (int)(subSequenceLength * cellWidth)));
                }
                startIndex = -1;
                subSequenceLength = 0;
            }
        }
        // Closes a run that reaches the last column, which the loop never ends on its own.
        if (startIndex != -1 && (subSequenceLength > 0))
        {
            backgrounds.add(new DayBackground((int) (startIndex * cellWidth), (int)(subSequenceLength * cellWidth)));
        }
        for (int i = 0;  i < backgrounds.size(); i++){
            int width = backgrounds.get(i).width;
            RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
    
            View background = new View(getContext());
            backgroundParams.leftMargin = backgrounds.get(i).left;
            background.setBackgroundResource(R.drawable.days_off_background);
            background.setLayoutParams(backgroundParams);
            backgroundContainer.addView(background);
        }
    }

    /**
     * Width of the shorter display side minus 16 dp, capped at 450 dp, in pixels.
     */
    private  float screenWidth(){
        int width = Math.min(getContext().getResources().getDisplayMetrics().widthPixels, getContext().getResources().getDisplayMetrics().heightPixels);
        width = width - (int)PixelUtil.toPixelFromDIP(16.f);
        float maxAllowedWidth = PixelUtil.toPixelFromDIP(450);
        return Math.min(width, (int) maxAllowedWidth);
    }

    /**
     * True when both times share month and year in the device time zone.
     */
    private boolean isEqualMonth(long date1, long date2) {
        Calendar c1 = new GregorianCalendar();
        c1.setTimeInMillis(date1);
        Calendar c2 = new GregorianCalendar();
        c2.setTimeInMillis(date2);
        return (
                c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
                        c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR));
    }

    /**
     * Compares with the device's current date, so the highlighted cell changes only when the page
     * is rebuilt.
     */
    private boolean isToday(long date) {
        Calendar calendarToday = Calendar.getInstance();
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(date);
        return (
                calendarToday.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH) &&
                        calendarToday.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
                        calendarToday.get(Calendar.YEAR) == calendar.get(Calendar.YEAR));
    }

    private boolean isCurrentDay(long date) {
        return false;
    }

    /**
     * Linear search; an empty array gives false.
     */
    public static boolean contains(final int[] array, final int v) {
        for (int i = 0; i < array.length; i++)
            if (array[i] == v)
                return true;
        return false;
    }

    /**
     * Order matters, so the same days in another order count as a change and cause a redraw.
     */
    private boolean isEqualDaysOff(int[] daysOff1, int[] daysOff2)
    {
        if (daysOff1.length != daysOff2.length) return false;
        for (int i = 0; i < daysOff1.length; i++) {
            if (daysOff1[i] != daysOff2[i]) return false;
        }
        return true;
    }

    /**
     * Makes the parent clip too, so the grid shifted by translation is not drawn outside this
     * view.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewGroup mainParent = (ViewGroup) getParent();
        if (mainParent != null) {
            mainParent.setClipChildren(true);
        }
    }

    /**
     * While an animation runs the layout pass leaves the translation alone, since each strip
     * height change asks for a new layout and would snap the grid to its final place.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (runningAnimation) {
            return;
        }
        if (isOpen) {
            datesAnimLayout.setTranslationY(0);
        } else {
            datesAnimLayout.setTranslationY(-PixelUtil.toPixelFromDIP(DayCellHeight) * weekIndex);
        }
    }

    /**
     * Works only when open; it finds the tapped row and date, clamps dates outside the page's
     * month to its first or last day, and reports the first day of that week with the row. Errors
     * are caught and printed.
     */
    @Override
    public void onClick(View view) {
        try {
            if (!isOpen) {
                return;
            }

            Object tag = view.getTag();
            if (!(tag instanceof String)) {
                return;
            }
            // Reads the row tag set in validate(); both plain cells and today's wrapper sit
            // directly in a week row.
            weekIndex = (Integer) ((ViewGroup) view.getParent()).getTag();

            long time = Long.parseLong((String) tag);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);

            Calendar calendarFirstDay = Calendar.getInstance();
            calendarFirstDay.setTimeInMillis(lastCalculatedCalendar.getTimeInMillis());
            calendarFirstDay.set(Calendar.DAY_OF_MONTH, 1);
            int daysOfMonth = lastCalculatedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            Calendar calendarLastDay = Calendar.getInstance();
            calendarLastDay.setTimeInMillis(lastCalculatedCalendar.getTimeInMillis());
            calendarLastDay.set(Calendar.DAY_OF_MONTH, daysOfMonth);
            // Taps on days from a neighbouring month or year are clamped to the first or last day
            // of the calculated month.
            if (calendar.get(Calendar.YEAR) == lastCalculatedCalendar.get(Calendar.YEAR)) {
                if (calendar.get(Calendar.MONTH) < lastCalculatedCalendar.get(Calendar.MONTH)) {
                    calendar = new GregorianCalendar();
                    calendar.setTimeInMillis(calendarFirstDay.getTimeInMillis());
                } else if (calendar.get(Calendar.MONTH) > lastCalculatedCalendar.get(Calendar.MONTH)) {
                    calendar = new GregorianCalendar();
                    calendar.setTimeInMillis(calendarLastDay.getTimeInMillis());
                }
            } else {
                if (calendar.get(Calendar.YEAR) > lastCalculatedCalendar.get(Calendar.YEAR)) {
                    calendar = new GregorianCalendar();
                    calendar.setTimeInMillis(calendarLastDay.getTimeInMillis());
                } else if (calendar.get(Calendar.YEAR) < lastCalculatedCalendar.get(Calendar.YEAR)) {
                    calendar = new GregorianCalendar();
                    calendar.setTimeInMillis(calendarFirstDay.getTimeInMillis());
                }
            }
            // A tap on the previous month's day becomes the 1st, so the reported week is the first
            // row's week.
            long firstDayOfWeek = firstDayOfWeek(calendar.getTimeInMillis(),startDay);
            if (onSelectDayListener != null) {
                onSelectDayListener.onSelectDay(firstDayOfWeek, weekIndex);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Slides the grid back to offset 0 and grows the strip container from its measured height to
     * all rows, both over AnimationTime ms.
     */
    public void animateOpen() {
        runningAnimation = true;
        ObjectAnimator translationAnim = ObjectAnimator.ofFloat(datesAnimLayout, "translationY", 0);
        translationAnim.setDuration(AnimationTime);
        translationAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The wait of 100 ms lets the height animation finish before the page is rebuilt
                // and layout resumes its translation.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishOpenAnimation();
                        runningAnimation = false;
                    }
                }, 100);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        translationAnim.start();

        // Start value is the container's current measured height, so a change of direction
        // continues from where it stands.
        ValueAnimator animator = ValueAnimator.ofInt(backgroundContainer.getMeasuredHeight(), (int) PixelUtil.toPixelFromDIP(weekCount * DayCellHeight));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = backgroundContainer.getLayoutParams();
                layoutParams.height = val;
                backgroundContainer.setLayoutParams(layoutParams);
            }
        });
        animator.setDuration(AnimationTime);
        animator.start();
    }

    /**
     * Slides the grid up by weekIndex rows and shrinks the strip container to one row, mirroring
     * animateOpen.
     */
    public void animateHide() {
        runningAnimation = true;
        ObjectAnimator translationAnim = ObjectAnimator.ofFloat(datesAnimLayout, "translationY",
                -PixelUtil.toPixelFromDIP(DayCellHeight) * weekIndex);
        translationAnim.setDuration(AnimationTime);
        translationAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishCloseAnimation();
                        runningAnimation = false;
                    }
                }, 100);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        translationAnim.start();

        // Target height is one row, matching the closed-mode size validate() gives the container.
        ValueAnimator animator = ValueAnimator.ofInt(backgroundContainer.getMeasuredHeight(), (int) (PixelUtil.toPixelFromDIP(DayCellHeight)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = backgroundContainer.getLayoutParams();
                layoutParams.height = val;
                backgroundContainer.setLayoutParams(layoutParams);
            }
        });
        animator.setDuration(AnimationTime);
        animator.start();
    }

    /**
     * Needs setViewPager first; it takes the pager's open state and rebuilds pages other than the
     * selected one, whose month or week is now counted in the new mode.
     */
    private void finishOpenAnimation() {
        isOpen = parentPager.getIsOpen();
        // The selected page keeps its views, since its date does not depend on the mode.
        if (index != currentSelectedIndex) {
            removeAllViews();
            validate();
        }
    }

    private void finishCloseAnimation() {
        isOpen = parentPager.getIsOpen();
        if (index != currentSelectedIndex) {
            removeAllViews();
            validate();
        }
    }

    public void setViewPager(CalendarViewPager pager) {
        parentPager = pager;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Full English month name of the page's month, with " - " and the year added when it is not
     * the current year.
     */
    public String getMonthTitle() {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(System.currentTimeMillis());
        int currentYear = c.get(Calendar.YEAR);
     

        int year = lastCalculatedCalendar.get(Calendar.YEAR);
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM", Locale.ENGLISH);
        String title = sdf.format(lastCalculatedCalendar.getTime());
        if(currentYear != year){
            title += " - " + year;
        }
        return title;
    }
}
