/*
 * Lets the user pick a date through three number pickers whose lower bounds come from today's
 * date, and hands the choice to the InternationalPlan2 screen as a start or an end date. The
 * helper methods compute the allowed month and day ranges for the year and month being shown, and
 * both value listeners rerun them so the day range tracks the selection. The last pick is stored
 * in MyPrefs under Year, Month and Day and reopens the pickers there next time, whichever mode
 * made it.
 */
package com.quararel.sakonmm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.InternationalPlan2;
import com.quararel.sakonmm.mystuffs.MyPrefs;
import com.quararel.sakonmm.numberpickerlib.NumberPicker;

import java.util.Calendar;

public class DatePicker extends Dialog {
    /**
     * month holds Calendar's zero-based month (January is 0), so the code adds 1 wherever it
     * compares it with picker months, which start at 1.
     */
    private int month;
    private int year;
    private int today;

    private MyPrefs prefs;
    private Calendar calendar = Calendar.getInstance();

    /**
     * 1 sends the pick to setFromDate; any other value sends it to setToDate.
     */
    private int mode;
    private Context context;
    private NumberPicker dayPicker;
    private NumberPicker monthPicker;
    private NumberPicker yearPicker;
    private InternationalPlan2 plan;

    public DatePicker(@NonNull Context context, int mode) {
        super(context);
        this.context = context;
        this.mode = mode;
    }

    /**
     * For the current year the lowest month is this.month + 1, the current month counted from 1;
     * any other year allows every month from 1. Example: in May month is 4, so this year's floor
     * is 5.
     */
    private int minMonth(int year) {
        if (year == this.year) {
            return (this.month == 12) ? 12 : this.month + 1;
        }
        return 1;
    }

    /**
     * Days in a month numbered 1 to 12, with 29 in February for years divisible by 4: maxDay(2024,
     * 2) is 29 and maxDay(2023, 2) is 28. Any other month number returns 0.
     */
    private int maxDay(int year, int month) {
        int lastDay = 0;
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                lastDay = 31;
                break;
            case 2:
                lastDay = (year % 4 == 0) ? 29 : 28;
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                lastDay = 30;
                break;
        }
        return lastDay;
    }

    /**
     * Only the current month of the current year starts at today's day; on the 15th the day picker
     * starts at 15 there and at 1 in any later month.
     */
    private int minDay(int year, int month) {
        if (year == this.year && month == this.month + 1) {
            return today;
        }
        return 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DiStuff.applyWindowStyle(this, R.drawable.rc_white,
                Gravity.NO_GRAVITY, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true, false, false);
        setContentView(R.layout.date_picker);

        Typeface font = ResourcesCompat.getFont(context, R.font.medium);
        Button cancelButton = findViewById(R.id.dialogCancel);
        Button okButton = findViewById(R.id.dialogOK);
        dayPicker = findViewById(R.id.day_picker);
        monthPicker = findViewById(R.id.month_picker);
        yearPicker = findViewById(R.id.year_picker);
        dayPicker.setTypeface(font);
        monthPicker.setTypeface(font);
        yearPicker.setTypeface(font);

        prefs = new MyPrefs(context);
        int selectedYear = prefs.getInt("Year");
        int selectedMonth = prefs.getInt("Month");
        int selectedDay = prefs.getInt("Day");

        // These fields must be set before the range helpers run, since minMonth and minDay read
        // them.
        today = calendar.get(Calendar.DAY_OF_MONTH);
        month = calendar.get(Calendar.MONTH);
        year = calendar.get(Calendar.YEAR);

        yearPicker.setMinValue(year);
        yearPicker.setMaxValue(2099);
        monthPicker.setMinValue(minMonth(year));
        dayPicker.setMinValue(minDay(year, month + 1));
        dayPicker.setMaxValue(maxDay(year, month + 1));

        // If any saved part is 0, the saved date is ignored and the pickers are placed on today's
        // date.
        if (selectedYear == 0 || selectedMonth == 0 || selectedDay == 0) {
            yearPicker.setValue(1990);
            monthPicker.setValue(1);
            dayPicker.setValue(1);
            yearPicker.setValue(year);
            if (month != 12) {
                monthPicker.setValue(month + 1);
            } else {
                monthPicker.setValue(1);
            }
            dayPicker.setValue(today);
        } else {
            // The bounds follow the saved month, as a pick of that month would set them.
            monthPicker.setMinValue(minMonth(selectedYear));
            dayPicker.setMinValue(minDay(selectedYear, selectedMonth));
            dayPicker.setMaxValue(maxDay(selectedYear, selectedMonth));
            yearPicker.setValue(selectedYear);
            monthPicker.setValue(selectedMonth);
            dayPicker.setValue(selectedDay);
        }

        yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                // A year change can move the month floor and the February length, so both the
                // month bounds and the day bounds are recomputed using the month still shown.
                monthPicker.setMinValue(minMonth(newValue));
                dayPicker.setMinValue(minDay(newValue, monthPicker.getValue()));
                dayPicker.setMaxValue(maxDay(newValue, monthPicker.getValue()));
            }
        });

        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                // A month change only affects the day range, because the month floor depends on
                // the year alone.
                dayPicker.setMinValue(minDay(yearPicker.getValue(), newValue));
                dayPicker.setMaxValue(maxDay(yearPicker.getValue(), newValue));
            }
        });


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plan = (InternationalPlan2)context;
                int clickedYear = yearPicker.getValue();
                int clickedMonth = monthPicker.getValue();
                int clickedDay = dayPicker.getValue();

                // Saved before the callback, so the next dialog, in either mode, opens on this
                // date.
                prefs.saveInt("Year", clickedYear);
                prefs.saveInt("Month", clickedMonth);
                prefs.saveInt("Day", clickedDay);

                if (mode == 1) plan.setFromDate(clickedYear, clickedMonth, clickedDay);
                else plan.setToDate(clickedYear, clickedMonth, clickedDay);

                dismiss();
            }
        });
    }
}
