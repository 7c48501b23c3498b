/*
 * Lets the user switch background sensor monitoring on or off, set its Wi-Fi option and set a time
 * in milliseconds, all kept in the user base. The checkboxes start from the stored values, and the
 * monitor box shows or hides the Wi-Fi and time rows. The time dialog only changes the time field;
 * nothing is stored, started or stopped until changeButtonClicked runs, which starts or stops
 * SensorService when the monitor flag changed and then saves.
 */
package pl.bralefen.extafreeplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableRow;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.services.SensorService;

public class SensorSettingsActivity extends ParentActivity{
	private CheckBox monitorCheckBox;
	private CheckBox monitorWifiCheckBox;
	/**
	 * Working copy of the time in ms, loaded in onCreate, changed by the time dialog and written
	 * back only by changeButtonClicked.
	 */
	private int time = 0;
	
    private static final String TAG = "ServicesDemo";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensor_settings);

		time = Model.getInstance().getUserBase().getUserBase().getSensorServiceTime();
		monitorCheckBox = (CheckBox) findViewById(R.id.monitorCheckBox);
		monitorWifiCheckBox = (CheckBox) findViewById(R.id.monitorWifiCheckBox);
		
		monitorCheckBox.setChecked(Model.getInstance().getUserBase().getUserBase().isSensorService());
		monitorWifiCheckBox.setChecked(Model.getInstance().getUserBase().getUserBase().isSensorServiceWifi());
		
	    final TableRow monitorWifiTableRow = (TableRow) findViewById(R.id.monitorWifiRow);
	    final TableRow monitorTimeTableRow = (TableRow) findViewById(R.id.timeRow);
	    
	    // Keeps both rows in step with later toggles of the monitor box.
	    monitorCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			
			@Override
	        public void onCheckedChanged( CompoundButton buttonView, boolean isChecked) {
	            if (isChecked) {
	            	monitorWifiTableRow.setVisibility(View.VISIBLE);
	            	monitorTimeTableRow.setVisibility(View.VISIBLE);
	            }
	            else {
	            	monitorWifiTableRow.setVisibility(View.GONE);
	            	monitorTimeTableRow.setVisibility(View.GONE);
	            }
	        }
		});
	    
	    // setChecked ran before the listener was attached, so the starting visibility is set here
	    // by hand.
	    if (monitorCheckBox.isChecked()) {
        	monitorWifiTableRow.setVisibility(View.VISIBLE);
        	monitorTimeTableRow.setVisibility(View.VISIBLE);
        }
        else {
        	monitorWifiTableRow.setVisibility(View.GONE);
        	monitorTimeTableRow.setVisibility(View.GONE);
        }
	}
	
	public void changeButtonClicked(View view) {
		// The service is started or stopped only when the checkbox differs from the stored flag,
		// so pressing change twice does not start it again.
		if (monitorCheckBox.isChecked() != Model.getInstance().getUserBase().getUserBase().isSensorService()) {
		    if (monitorCheckBox.isChecked()) {
	            Log.d(TAG, "onClick: starting service");
	            startService(
	                new Intent(this, SensorService.class));
	        } else {
	            Log.d(TAG, "onClick: stopping service");
	            stopService(
	                new Intent(this, SensorService.class));
	        }
		}
		// All three values are written even when unchanged, then saved together.
		Model.getInstance().getUserBase().getUserBase().setSensorServiceTime(time);
		Model.getInstance().getUserBase().getUserBase().setSensorServiceWifi(monitorWifiCheckBox.isChecked());
		Model.getInstance().getUserBase().getUserBase().setSensorService(monitorCheckBox.isChecked());
		
		saveChanges();
	}
	
	public void timeButtonClicked(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);  

		alert.setTitle(getString(R.string.czujnik_monitoruj_ustaw_czas));
		alert.setMessage(getString(R.string.czujnik_monitoruj_ustaw_czas)+" [ms]:"); 
		
		final EditText input = new EditText(this); 
		input.setInputType(InputType.TYPE_CLASS_NUMBER  | InputType.TYPE_NUMBER_FLAG_DECIMAL  );
		input.setText(Integer.toString(time));
		// InputFilterMinMax is given 0 and 5000 as its bounds for the typed value.
		input.setFilters(new InputFilter[]{ new InputFilterMinMax("0", "5000")});
		alert.setView(input);
		
		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) { 
				String s = input.getText().toString();
				
				// Empty text keeps the previous time.
				if (s.length() != 0)
					time = Integer.parseInt(input.getText().toString());
			}
		});
		
		alert.setNegativeButton(getString(R.string.anuluj), new DialogInterface.OnClickListener() {
			
			// Cancel leaves the time unchanged.
			public void onClick(DialogInterface dialog, int whichButton) {}
		});
		
		alert.show();
	}
	
	public void cancelButtonClicked(View view) {
		// Leaves without storing anything, so a time set in the dialog is dropped too.
		finish();
	}
}
