/*
 * Lets the user choose one of five event types shown as buttons labelled from a string-array
 * resource, painting the chosen button cyan and the others white. The dialog starts from a 1-based
 * position given to the constructor. Each button click calls setSelectedButton, which records the
 * position and repaints, and getCurrentPosition returns the last recorded value. The OK button is
 * exposed for the caller to wire up and exists only after onCreate.
 */
package pl.bralefen.extafreeplus.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import pl.bralefen.extafreeplus.R;

public class EventTypeDialog extends Dialog
{

   private Button ok;
   private String title;
   /**
    * 1-based index of the selected button, 1 to 5 when set by a click; holds the constructor's
    * value until the first click.
    */
   private int currentPosition;
   /**
    * Kept to reach the resources for the button labels in onCreate.
    */
   private Activity activity;

   // ---- METHODS ----

   // Public methods ----------------------------------------------------------------------------------------------------------------------

   public EventTypeDialog(Activity a, String title, int position)
   {
      super(a);
      this.title = title;
      this.currentPosition = position;
      this.activity = a;
   }

   // Protected methods -------------------------------------------------------------------------------------------------------------------

   /** Called when the dialog is first created. */
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      this.setTitle(title);
      this.setContentView(R.layout.dialog_event_type);

      ok = (Button) findViewById(R.id.okButton);

      // The array needs at least five entries, because indexes 0 to 4 are read below; fewer would
      // throw ArrayIndexOutOfBoundsException.
      String[] typeName = activity.getResources().getStringArray(R.array.zdarzeniaCzasowe);

      Button button1 = (Button) findViewById(R.id.button1);
      button1.setText(typeName[0]);
      // Button N selects position N, so the label at array index N-1 belongs to position N.
      button1.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            EventTypeDialog.this.setSelectedButton(1);
         }
      });

      Button button2 = (Button) findViewById(R.id.button2);
      button2.setText(typeName[1]);
      button2.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            EventTypeDialog.this.setSelectedButton(2);
         }
      });

      Button button3 = (Button) findViewById(R.id.button3);
      button3.setText(typeName[2]);
      button3.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            EventTypeDialog.this.setSelectedButton(3);
         }
      });

      Button button4 = (Button) findViewById(R.id.button4);
      button4.setText(typeName[3]);
      button4.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            EventTypeDialog.this.setSelectedButton(4);
         }
      });

      Button button5 = (Button) findViewById(R.id.button5);
      button5.setText(typeName[4]);
      button5.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            EventTypeDialog.this.setSelectedButton(5);
         }
      });

      // Applies the starting highlight; a position outside 1 to 5 leaves every button white but is
      // still returned by getCurrentPosition until a click.
      setSelectedButton(currentPosition);
   }

   /**
    * Zwraca wybrana pozycje
    * 
    * @return
    */
   public int getCurrentPosition()
   {

      return currentPosition;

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

   private void setSelectedButton(int pos)
   {
      // Stored before repainting, so the value is kept even when pos matches no button.
      currentPosition = pos;

      // Resets every button first so that at most one button is cyan at a time.
      clearAllButtons();

      int color = Color.CYAN;

      if (pos == 1)
      {
         Button button1 = (Button) findViewById(R.id.button1);
         button1.setBackgroundColor(color);
      }
      else if (pos == 2)
      {
         Button button2 = (Button) findViewById(R.id.button2);
         button2.setBackgroundColor(color);
      }
      else if (pos == 3)
      {
         Button button3 = (Button) findViewById(R.id.button3);
         button3.setBackgroundColor(color);
      }
      else if (pos == 4)
      {
         Button button4 = (Button) findViewById(R.id.button4);
         button4.setBackgroundColor(color);
      }
      else if (pos == 5)
      {
         Button button5 = (Button) findViewById(R.id.button5);
         button5.setBackgroundColor(color);
      }

   }

   private void clearAllButtons()
   {

      // White marks an unselected button and replaces the buttons' default background.
      int color = Color.WHITE;

      Button button1 = (Button) findViewById(R.id.button1);
      button1.setBackgroundColor(color);

      Button button2 = (Button) findViewById(R.id.button2);
      button2.setBackgroundColor(color);

      Button button3 = (Button) findViewById(R.id.button3);
      button3.setBackgroundColor(color);

      Button button4 = (Button) findViewById(R.id.button4);
      button4.setBackgroundColor(color);

      Button button5 = (Button) findViewById(R.id.button5);
      button5.setBackgroundColor(color);
   }

}
