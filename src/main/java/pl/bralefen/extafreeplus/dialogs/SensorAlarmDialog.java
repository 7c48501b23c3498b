/*
 * Edits a sensor's alarm settings: whether alarms are active, whether an alarm window is shown,
 * and, for FLOOD sensors, a MULTIPLE or SINGLE alarm type. onCreate loads the current values from
 * the Sensor. A listener on the activity checkbox calls setAlarmActive, which shows or hides the
 * dependent rows as the box toggles. The getters read the widgets back without writing to the
 * Sensor, so the caller applies them after OK. The OK and change-sound buttons are exposed for the
 * caller to handle.
 */
package pl.bralefen.extafreeplus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.R;
import pl.bralefen.extafreeplus.model.base.Sensor;

public class SensorAlarmDialog extends Dialog
{

   private Button ok;
   private String title = "";
   private Context ctx;
   /**
    * Source of the initial values and of the sensor type that decides whether the type row
    * appears; never written to here.
    */
   private Sensor sensor;

   private CheckBox alarmActivityCheckBox; // wysylac alarmy z tego czujnika
   private CheckBox alarmDialogCheckBox; // czy wyswietlac okienko alarmu dla danego czujnika
   private Spinner alarmTypeSpinner; // jaki typ alarmu wysylac dla czujnika
   private Button changeSoundButton;

   // ---- METHODS ----

   // Public methods ----------------------------------------------------------------------------------------------------------------------

   public SensorAlarmDialog(Context context, String title, Sensor sensor)
   {
      super(context);
      this.title = title;
      ctx = context;

      this.sensor = sensor;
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

   /**
    * Zwraca przycisk zmian dzwieku
    * 
    * @return
    */
   public Button getChangeSoundButton()
   {
      return changeSoundButton;
   }

   // Protected methods -------------------------------------------------------------------------------------------------------------------

   /** Called when the dialog is first created. */
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      this.setTitle(title);
      this.setContentView(R.layout.dialog_sensor_alarm);
      ok = (Button) findViewById(R.id.okButton);
      changeSoundButton = (Button) findViewById(R.id.changeSoundButton);
      alarmActivityCheckBox = (CheckBox) findViewById(R.id.alarmActivityCheckBox);
      alarmDialogCheckBox = (CheckBox) findViewById(R.id.alarmDialogCheckBox);
      alarmTypeSpinner = (Spinner) findViewById(R.id.alarmTypeSpinner);

      // The listener is attached before the initial setChecked, so checking the box already runs
      // setAlarmActive. The explicit call afterwards covers a box that is already unchecked, where
      // setChecked(false) fires nothing.
      alarmActivityCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {

         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            setAlarmActive(isChecked);
         }
      });

      if (sensor.isAlarmActivity())
      {
         alarmActivityCheckBox.setChecked(true);
      }
      else
      {
         alarmActivityCheckBox.setChecked(false);
      }
      setAlarmActive(sensor.isAlarmActivity());

      List<String> list_conf = new ArrayList<String>();
      list_conf.add(ctx.getString(R.string.czujnik_wielokrotne));
      list_conf.add(ctx.getString(R.string.czujnik_jednokrotne));
      String array_spinner_conf[] = new String[list_conf.size()];
      list_conf.toArray(array_spinner_conf);
      // Spinner index 0 is the multiple-alarm entry and 1 the single one; getSensorAlarmType reads
      // this same mapping back.
      ArrayAdapter<String> adapter_conf = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, array_spinner_conf);
      alarmTypeSpinner.setAdapter(adapter_conf);
      // Any alarm type other than MULTIPLE, including null, selects index 1.
      if (sensor.getAlarmType() == Sensor.AlarmType.MULTIPLE)
      {
         alarmTypeSpinner.setSelection(0);
      }
      else
      {
         alarmTypeSpinner.setSelection(1);
      }

      if (sensor.isAlarmDialog())
      {
         alarmDialogCheckBox.setChecked(true);
      }
      else
      {
         alarmDialogCheckBox.setChecked(false);
      }
   }

   /**
    * With alarms on, the sound and alarm-window rows are shown, and the type row appears only for
    * FLOOD sensors. With alarms off, all three rows are hidden.
    */
   private void setAlarmActive(boolean isChecked)
   {

      TableRow typeTableRow = (TableRow) findViewById(R.id.alarmTypeTableRow);
      TableRow soundTableRow = (TableRow) findViewById(R.id.soundTableRow);
      TableRow alarmDialogTableRow = (TableRow) findViewById(R.id.alarmDialogTableRow);

      if (isChecked)
      {
         if (sensor.getSensorType() == Sensor.SensorType.FLOOD)
         {
            typeTableRow.setVisibility(View.VISIBLE);
         }
         else
         {
            typeTableRow.setVisibility(View.GONE);
         }
         soundTableRow.setVisibility(View.VISIBLE);
         alarmDialogTableRow.setVisibility(View.VISIBLE);
      }
      else
      {
         typeTableRow.setVisibility(View.GONE);
         soundTableRow.setVisibility(View.GONE);
         alarmDialogTableRow.setVisibility(View.GONE);
      }
   }

   public Sensor.AlarmType getSensorAlarmType()
   {
      Sensor.AlarmType result;
      // Index 0 gives MULTIPLE and any other index gives SINGLE; the spinner is read even while
      // its row is hidden.
      if (alarmTypeSpinner.getSelectedItemPosition() == 0)
      {
         result = Sensor.AlarmType.MULTIPLE;
      }
      else
      {
         result = Sensor.AlarmType.SINGLE;
      }

      return result;
   }

   /**
    * Reflects the checkbox at call time, not the sensor's stored flag.
    */
   public boolean isAlarmActive()
   {

      return alarmActivityCheckBox.isChecked();
   }

   public boolean isAlarmDialogActive()
   {

      return alarmDialogCheckBox.isChecked();
   }

   public void chooseSoundButtonClicked(View v)
   {
   }
}
