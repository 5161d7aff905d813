/*
 * Opens date and time picker dialogs seeded from a button's current text and, on confirmation,
 * writes the chosen value back to the button through the same DateFormat and passes it to a
 * callback. The button text is thus both the starting value and the display of the result, so
 * format must be able to parse what it formats.
 */
package com.gallatec.transittracker.util;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.Button;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;

public class DateTimePickers {

  /**
   * Returns the parsed moment, or the current date and time if the text does not parse; the
   * ParseException is only printed.
   */
  public static Calendar parseDate(DateFormat format, String dateString) {
    Calendar c = Calendar.getInstance();
    try {
      c.setTime(format.parse(dateString));
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return c;
  }

  public interface DateCallback {
    void accept(Calendar date, String dateString);
  }

  public static void showDatePicker(Context context, DateFormat format, Button button, DateCallback callback) {

    String dateString = button.getText().toString();
    Calendar c = parseDate(format, dateString);

    // Starts from the current moment and sets year, month and day, so the time-of-day fields keep
    // the present time; month is zero-based, e.g. March arrives as 2.
    DatePickerDialog.OnDateSetListener listener = (v, year, month, dayOfMonth) -> {
      Calendar date = Calendar.getInstance();
      date.set(Calendar.YEAR, year);
      date.set(Calendar.MONTH, month);
      date.set(Calendar.DAY_OF_MONTH, dayOfMonth);

      String selected = format.format(date.getTime());
      button.setText(selected);
      callback.accept(date, selected);
    };


    DatePickerDialog pickerDialog = new DatePickerDialog(
      context,
      listener,
      c.get(Calendar.YEAR),
      c.get(Calendar.MONTH),
      c.get(Calendar.DAY_OF_MONTH));

    pickerDialog.show();
  }

  public interface TimeCallback {
    void accept(Calendar date, String dateString);
  }


  public static void showTimePicker(Context context, DateFormat format, Button button, TimeCallback callback) {

    String dateString = button.getText().toString();
    Calendar c = parseDate(format, dateString);

    // Only hour and minute are set, so the date and seconds keep today's current values.
    TimePickerDialog.OnTimeSetListener listener = (v, hour, minute) -> {
      Calendar date = Calendar.getInstance();
      date.set(Calendar.HOUR_OF_DAY, hour);
      date.set(Calendar.MINUTE, minute);

      String selected = format.format(date.getTime());
      button.setText(selected);
      callback.accept(date, selected);
    };

    TimePickerDialog pickerDialog = new TimePickerDialog(
      context,
      listener,
      c.get(Calendar.HOUR_OF_DAY),
      c.get(Calendar.MINUTE),
      android.text.format.DateFormat.is24HourFormat(context));

    pickerDialog.show();
  }
}
