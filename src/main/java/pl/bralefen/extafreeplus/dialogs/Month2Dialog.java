package pl.bralefen.extafreeplus.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;

import pl.bralefen.extafreeplus.InputFilterMinMax;
import pl.bralefen.extafreeplus.R;

/**
 * Dialog for entering two days of the month, each bounded by 1 and 31.
 */
public class Month2Dialog extends Dialog
{

   private Button ok;
   private String title;
   private int dayOfMonth;
   private int dayOfMonth2;
   // ---- METHODS ----

   // Public methods ----------------------------------------------------------------------------------------------------------------------

   /**
    * Konstruktor
    * 
    * @param a
    * @param title
    * @param dayOfMonth - pierwszy dzien miesiaca
    * @param dayOfMonth2 - drugi dzien miesiaca
    */
   public Month2Dialog(Activity a, String title, int dayOfMonth, int dayOfMonth2)
   {
      super(a);
      this.title = title;
      this.dayOfMonth = dayOfMonth;
      this.dayOfMonth2 = dayOfMonth2;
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
      this.setContentView(R.layout.dialog_month2);

      ok = (Button) findViewById(R.id.okButton);

      EditText input1 = (EditText) findViewById(R.id.monthText);
      input1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      // The text is set before the filter is attached. TextView filters run on setText too, so
      // doing this in the other order would run the constructor value through the filter.
      input1.setText(Integer.toString(dayOfMonth));
      input1.setFilters(new InputFilter[]
      {
      new InputFilterMinMax("1", "31")
      });

      EditText input2 = (EditText) findViewById(R.id.monthText2);
      input2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      input2.setText(Integer.toString(dayOfMonth2));
      input2.setFilters(new InputFilter[]
      {
      new InputFilterMinMax("1", "31")
      });
   }

   /**
    * Zwraca dayOfMonth miesiaca
    * 
    * @return
    */
   public int getDayOfMonth()
   {
      EditText edit = (EditText) findViewById(R.id.monthText);
      // Reads the field as typed; an empty field keeps the day the dialog opened with. This works
      // only after onCreate.
      String text = edit.getText().toString();
      return text.isEmpty() ? dayOfMonth : Integer.parseInt(text);
   }

   /**
    * Zwraca dayOfMonth2 miesiaca
    * 
    * @return
    */
   public int getDayOfMonth2()
   {
      EditText edit = (EditText) findViewById(R.id.monthText2);
      String text = edit.getText().toString();
      return text.isEmpty() ? dayOfMonth2 : Integer.parseInt(text);
   }
}
