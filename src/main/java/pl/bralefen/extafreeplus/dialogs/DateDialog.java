/*
 * Shows a date picker in a dialog seeded with a day, a 1-based month and a year, and reads the
 * chosen date back with the month 1-based again. The caller fetches the OK button through
 * getOkButton to attach its own handler. That getter and the date getters only work after onCreate
 * has run, because the picker and button are found there.
 */
package pl.bralefen.extafreeplus.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.DatePicker;

import pl.bralefen.extafreeplus.R;

public class DateDialog extends Dialog
{

   private Button ok;
   private String title;
   private int currentDay;
   private int currentMonth;
   private int currentYear;
   private DatePicker datePicker;
   // ---- METHODS ----

   // Public methods ----------------------------------------------------------------------------------------------------------------------


   public DateDialog(Activity a, String title, int dayOfMonth, int month, int year)
   {
      super(a);
      this.title = title;
      this.currentDay = dayOfMonth;
      // DatePicker counts months from 0, so a caller's March (3) is stored as 2; getCurrentMonth
      // adds the 1 back.
      this.currentMonth = month - 1;
      this.currentYear = year;
   }

   /**
    * Zwraca przycisk OK
    * 
    * @return
    */
   public Button getOkButton()
   {
      return ok;
   }

   // Protected methods -------------------------------------------------------------------------------------------------------------------

   /** Called when the dialog is first created. */
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      this.setTitle(title);
      this.setContentView(R.layout.dialog_date);
      ok = (Button) findViewById(R.id.okButton);

      datePicker = (DatePicker) findViewById(R.id.datePicker);
      datePicker.updateDate(currentYear, currentMonth, currentDay);

   }

   public int getCurrentDay()
   {
      // Reads the picker rather than the stored fields, so the result is the user's edit; before
      // onCreate the picker field is still null.
      return datePicker.getDayOfMonth();
   }

   public int getCurrentMonth()
   {
      return datePicker.getMonth() + 1;
   }

   public int getCurrentYear()
   {
      return datePicker.getYear();
   }
}
