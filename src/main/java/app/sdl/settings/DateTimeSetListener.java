/*
 * Chains a date picker into a 24-hour time picker and stores the combined moment as the configured
 * start time. The fields start at the current date and time, so the time picker opens there.
 * onDateSet keeps the chosen date for onTimeSet to combine with the time.
 */
package app.sdl.settings;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import app.sdl.settings.ui.StartTimeSetListener;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class DateTimeSetListener implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener
{
    public Context context;
    public int year, month, dayOfMonth, hour, minute;

    public DateTimeSetListener (Context context)
    {
        this.context = context;
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        this.year = year;
        this.month = month;
        this.dayOfMonth = dayOfMonth;
        // The final true selects 24-hour mode, and this object also receives the time result.
        new TimePickerDialog(this.context, this, hour, minute, true).show();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        hour = hourOfDay;
        this.minute = minute;
        // The picked date and time are stored as the configured start time
        StartTimeSetListener listener = (StartTimeSetListener) this;
        Calendar calendar = new GregorianCalendar(this.year, this.month, this.dayOfMonth, hourOfDay, minute);
        String startTime = listener.dateFormat.format(calendar.getTime());
        listener.activity.lanmetecConfig.setClockTime(startTime);
        listener.activity.toaster.showToast("配置启动时间设置为" + startTime, false, -1, -1);
    }
}
