/*
 * Shows 31 toggle buttons for the days of a month, pre-checks the days given in startList and
 * limits the number of checked days to eight. Each toggle's click goes through changeButton, which
 * keeps a running count of checked days and refuses a new check once eight are on. getMonth then
 * collects the checked days by scanning the buttons again. The OK button is exposed for the
 * caller, and the buttons are reachable only after onCreate.
 */
package pl.bralefen.extafreeplus.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.R;

public class MonthDialog extends Dialog
{

   private Button ok;
   private String title;
   private List<Integer> startList;
   /**
    * Running count of checked days, seeded from startList's size in onCreate and changed on each
    * click.
    */
   private int numberOfDays = 0;
   // ---- METHODS ----

   // Public methods ----------------------------------------------------------------------------------------------------------------------

   /**
    * Konstruktor
    * 
    * @param a
    * @param title
    * @param startList - ktore dni miesiaca sa zaznaczone
    */
   public MonthDialog(Activity a, String title, List<Integer> startList)
   {
      super(a);
      this.title = title;
      this.startList = startList;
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
      this.setContentView(R.layout.dialog_month);

      ok = (Button) findViewById(R.id.okButton);

      // Seeded from the list size, so a repeated day or a value outside 1 to 31 in startList
      // counts here without checking any button.
      numberOfDays = startList.size();

      // View ids are looked up by the names "toggleButton1" to "toggleButton31", so the layout
      // must define all 31; getIdentifier returns 0 for a missing name.
      for (int i = 0; i < 31; i++)
      {
         final int dayNumber = i + 1;
         int id = this.getContext().getResources()
                  .getIdentifier("toggleButton" + Integer.toString(dayNumber), "id", this.getContext().getPackageName());
         final ToggleButton button = (ToggleButton) findViewById(id);

         if (startList.contains(dayNumber))
         {
            button.setChecked(true);
         }

         button.setOnClickListener(new View.OnClickListener()
         {
            public void onClick(View v)
            {
               // The toggle has already flipped when onClick runs; changeButton's answer
               // overwrites that state and unchecks the button again when the limit is reached.
               button.setChecked(changeButton(dayNumber, button.isChecked()));
            }
         });
      }
   }

   /**
    * For a new check below eight days, it counts up and returns true; with eight already on, it
    * returns false so the ninth check is undone. For an uncheck, it counts down and returns false,
    * leaving the button unchecked. The parameter i is not read.
    */
   private boolean changeButton(int i, boolean checked)
   {
      boolean result = false;

      if (checked)
      {
         if (numberOfDays < 8)
         {
            numberOfDays++;
            result = true;
         }
      }
      else
      {
         numberOfDays--;
      }

      return result;

   }

   /**
    * Zwraca zaznaczone dni miesiaca
    * 
    * @return
    */
   public List<Integer> getMonth()
   {
      List<Integer> list = new ArrayList<Integer>();

      // Results follow day order, so days 15 and 3 checked in that order come back as [3, 15].
      for (int i = 0; i < 31; i++)
      {
         final int dayNumber = i + 1;
         int id = this.getContext().getResources()
                  .getIdentifier("toggleButton" + Integer.toString(dayNumber), "id", this.getContext().getPackageName());
         final ToggleButton button = (ToggleButton) findViewById(id);
         if (button.isChecked())
         {
            list.add(dayNumber);
         }
      }

      return list;
   }

}
