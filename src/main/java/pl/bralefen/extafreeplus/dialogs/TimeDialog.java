/*
 * Shows a 24-hour time picker seeded with an hour and minute and reads the chosen time back. The
 * OK button is exposed for the caller to wire up. The getters and getOkButton depend on onCreate
 * having run, because the picker and button are found only there.
 */
package pl.bralefen.extafreeplus.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TimePicker;

import pl.bralefen.extafreeplus.R;

public class TimeDialog extends Dialog
{

   private Button ok;
   private String title;
   private int currentHour;
   private int currentMinute;
   private TimePicker timePicker;
   // ---- METHODS ----

   // Public methods ----------------------------------------------------------------------------------------------------------------------

   public TimeDialog(Activity a, String title, int hour, int minute)
   {
      super(a);
      this.title = title;
      this.currentHour = hour;
      this.currentMinute = minute;
   }

   // Protected methods -------------------------------------------------------------------------------------------------------------------

   /** Called when the dialog is first created. */
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      this.setTitle(title);
      this.setContentView(R.layout.dialog_time);
      ok = (Button) findViewById(R.id.okButton);

      timePicker = (TimePicker) findViewById(R.id.timePicker);
      // In 24-hour mode the hour is expected in 0 to 23, so 17 shows as 17 rather than 5 PM.
      timePicker.setIs24HourView(true);

      timePicker.setCurrentHour(currentHour);
      timePicker.setCurrentMinute(currentMinute);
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

   public int getCurrentHour()
   {
      // Unboxes the picker's Integer and returns the user's choice, not the constructor value.
      return timePicker.getCurrentHour();
   }

   public int getCurrentMinute()
   {
      return timePicker.getCurrentMinute();
   }
}
