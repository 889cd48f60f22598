/*
 * Stand-in for SingleDateAndTimePicker (com.github.florent37:singledateandtimepicker), which no
 * registry here serves. A date-and-time picker view: a day wheel, an hour wheel, a minute wheel
 * and, in 12-hour mode, an AM/PM wheel, built from the platform's NumberPicker. It never lets the
 * chosen time go below its minimum date.
 */
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SingleDateAndTimePicker extends LinearLayout {

    /** Days offered, from the first day on. */
    private static final int DAYS_COUNT = 365;

    private final NumberPicker dayPicker;
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final NumberPicker amPmPicker;

    /** Midnight of the first day the day wheel offers: today, or the minimum date's day. */
    private final Calendar firstDay = Calendar.getInstance();
    private boolean isAmPm;
    private Date minDate;

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        dayPicker = addPicker(2);
        hourPicker = addPicker(1);
        minutePicker = addPicker(1);
        amPmPicker = addPicker(1);

        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.getDefault(), "%02d", value);
            }
        });
        amPmPicker.setMinValue(0);
        amPmPicker.setMaxValue(1);
        amPmPicker.setDisplayedValues(new String[]{"AM", "PM"});

        Date now = new Date();
        setFirstDay(now);
        setIsAmPm(false);
        setDate(now);
    }

    private NumberPicker addPicker(float weight) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (minDate != null && getDate().before(minDate)) {
                    setDate(minDate);
                }
            }
        });
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return picker;
    }

    /**
     * Starts the day wheel on the day of the given date.
     */
    private void setFirstDay(Date date) {
        firstDay.setTime(date);
        firstDay.set(Calendar.HOUR_OF_DAY, 0);
        firstDay.set(Calendar.MINUTE, 0);
        firstDay.set(Calendar.SECOND, 0);
        firstDay.set(Calendar.MILLISECOND, 0);

        SimpleDateFormat format = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
        Calendar day = (Calendar) firstDay.clone();
        String[] labels = new String[DAYS_COUNT];
        for (int i = 0; i < DAYS_COUNT; i++) {
            labels[i] = format.format(day.getTime());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        dayPicker.setDisplayedValues(null);
        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(DAYS_COUNT - 1);
        dayPicker.setDisplayedValues(labels);
    }

    /**
     * Moves the wheels to the given date (to the nearest offered day when it is out of range).
     */
    private void setDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long days = Math.round((day.getTimeInMillis() - firstDay.getTimeInMillis()) / (24.0 * 60 * 60 * 1000));
        dayPicker.setValue((int) Math.max(0, Math.min(DAYS_COUNT - 1, days)));

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (isAmPm) {
            hourPicker.setValue(hour % 12 == 0 ? 12 : hour % 12);
            amPmPicker.setValue(hour < 12 ? 0 : 1);
        } else {
            hourPicker.setValue(hour);
        }
        minutePicker.setValue(calendar.get(Calendar.MINUTE));
    }

    /**
     * 12-hour wheels with AM/PM when true, else 24-hour wheels. The chosen time stays the same.
     */
    public void setIsAmPm(boolean isAmPm) {
        Date current = getDate();
        this.isAmPm = isAmPm;
        hourPicker.setMinValue(isAmPm ? 1 : 0);
        hourPicker.setMaxValue(isAmPm ? 12 : 23);
        amPmPicker.setVisibility(isAmPm ? VISIBLE : GONE);
        setDate(current);
    }

    public void setDefaultDate(Date date) {
        setDate(date);
    }

    /**
     * The earliest date and time that can be chosen, to the minute. The day wheel starts on its day.
     */
    public void setMinDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        minDate = calendar.getTime();
        Date current = getDate();
        setFirstDay(minDate);
        setDate(current.before(minDate) ? minDate : current);
    }

    public void setSelectedTextColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dayPicker.setTextColor(color);
            hourPicker.setTextColor(color);
            minutePicker.setTextColor(color);
            amPmPicker.setTextColor(color);
        }
    }

    /**
     * Colour of the band behind the chosen values.
     */
    public void setSelectorColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * The chosen date and time, to the minute.
     */
    public Date getDate() {
        Calendar calendar = (Calendar) firstDay.clone();
        calendar.add(Calendar.DAY_OF_MONTH, dayPicker.getValue());
        int hour = hourPicker.getValue();
        if (isAmPm) {
            hour = hour % 12 + (amPmPicker.getValue() == 1 ? 12 : 0);
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minutePicker.getValue());
        return calendar.getTime();
    }
}
