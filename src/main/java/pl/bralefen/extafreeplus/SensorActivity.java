/*
 * Shows the live state of one sensor, chosen by its list position, and lets flood and doorbell
 * sensors have their alarm settings edited. onCreate takes the sensor from the user's stored list
 * and swaps in the connection thread's copy when one exists. onResume registers the activity as
 * connection listener, turns sensor reading on and starts a timer that re-fetches the sensor and
 * redraws it on the UI thread; onPause reverses all of that. The alarm dialog writes its choices
 * to both the shown sensor and the stored list entry before saving, and a picked ringtone reaches
 * it through onActivityResult and newSound.
 */
package pl.bralefen.extafreeplus;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import pl.bralefen.extafreeplus.dialogs.SensorAlarmDialog;
import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Sensor;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.Message;

public class SensorActivity extends ParentActivity implements ConnectionListener{
	private Sensor sensor = null;
	/**
	 * Checked by each timer tick; onPause clears it so a tick that still fires skips the refresh.
	 */
	private boolean refreshCzujniki = false;
	private Timer timer = null;
	/**
	 * Ringtone URI from the picker; it stays empty until one is picked, and empty means the OK
	 * button keeps the sensor's existing sound.
	 */
	private String newSound = "";
	/**
	 * Index into the user base's sensor list, used both to load the sensor and to find the stored
	 * entry to update on save.
	 */
	private int sensorPos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_czujnik);
		
		try{
		  // If the intent has no extras, the exception is printed and sensorPos keeps its default
		  // of 0, so the first sensor in the list is shown.
		  Bundle extras = getIntent().getExtras();

		  sensorPos = extras.getInt("sensorPos");
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		
		sensor = Model.getInstance().getUserBase().getUserBase().getSensorList().get(sensorPos);
		
		// Prefer the connection thread's copy, which carries live readings; null means it has
		// none, so the stored entry is kept.
		Sensor s = Model.getInstance().getConnectionThread().getSensor(sensor);
		
    	if (s != null)
    		sensor = s;
    	
    	// Only these two types have alarm settings, so only they get the edit button made visible.
    	if (sensor.getSensorType() == Sensor.SensorType.FLOOD || sensor.getSensorType() == Sensor.SensorType.DOORBELL)
    		findViewById(R.id.editButton).setVisibility(View.VISIBLE);
	}
	
	
    @Override
    protected void onResume() { 	
    	Log.e("SensorActivity", "onResume");
    	
    	super.onResume();
    	
        // onPause undoes both of these calls, so each onResume has to register them again.
        Model.getInstance().getConnectionThread().setListener(this);
        Model.getInstance().getConnectionThread().setReadSensorsState(true);

    	refreshCzujniki = true;
        // onActivityResult also calls onResume directly, so this can run twice in a row; the old
        // timer is cancelled so only one keeps ticking.
        if (timer != null) timer.cancel();
        timer = new Timer();
    	// First tick after 50 ms, then one every 250 ms, on the timer's own thread.
    	timer.schedule(new RefreshCzujnikiTask(), 50, 250);
    	
    	
    	// Draw once right away so the screen is filled before the first tick.
    	onStartRefresh();
    }
    
   
    private void onStartRefresh() {
		if (sensor != null) {
        	TextView name = (TextView) findViewById(R.id.czujnikName);
        	name.setText(sensor.getName());
        	TextView delay = (TextView) findViewById(R.id.delayText);
        	TextView addText = (TextView) findViewById(R.id.czujnikAddData);
        	delay.setText(Long.toString(sensor.getTime()) + getString(R.string.czujnik_sekund_temu)); 
        	
        	// The drawable is looked up by name, the sensor's icon name plus "_d"; an unknown name
        	// yields 0.
        	int res = getResources().getIdentifier(sensor.getIcon()+"_d", "drawable", getPackageName());
        	ImageView icon = (ImageView) findViewById(R.id.mainImage);
        	icon.setImageResource(res);
        	
        	ImageView batteryImage = (ImageView) findViewById(R.id.batteryImage);
        	// Reset to full on every redraw so a battery that recovers stops showing low.
        	batteryImage.setImageResource(R.drawable.battery_full);
        	
        	if(sensor.isBatteryLow())
        		batteryImage.setImageResource(R.drawable.battery_low);
        			
        	// -1 marks an unknown time since the last report and replaces the seconds text set
        	// above.
        	if (sensor.getTime() == -1) {
        		delay.setText(getString(R.string.czujnik_nieokreslony));
        		
        	}
        	else {
        		String s = "";
        		// Split the seconds into hours, minutes and seconds; e.g. 3725 gives 1 h, 2 min, 5
        		// s. Zero hours or minutes are left out but seconds are always shown, so 45 reads
        		// as just 45 s.
        		int godziny = (int) (sensor.getTime() / 3600);
        		int minuty = (int) ((sensor.getTime() % 3600) / 60);
        		int sekundy = (int) (sensor.getTime() % 60); 
    	 
        		if (godziny > 0)
        			s += Integer.toString(godziny) + getString(R.string.czujnik_godzin);
        		if (minuty > 0)
        			s += Integer.toString(minuty) + getString(R.string.czujnik_minut);
        	
        		s += Integer.toString(sekundy) + getString(R.string.czujnik_sekund);
        		delay.setText(s+getString(R.string.czujnik_temu)); 
        	}
        	
        	// Extra reading only for light and temperature sensors; other types leave addText
        	// unchanged.
        	if (sensor.getSensorType() == Sensor.SensorType.LUX)
        		addText.setText(Integer.toString(sensor.getLux())+" lx");
        	if (sensor.getSensorType() == Sensor.SensorType.TEMP)
        		addText.setText(Float.toString(sensor.getTemp())+" °C");
		}
		
	}
    
    
    class RefreshCzujnikiTask extends TimerTask {
		public void run() {
			if (refreshCzujniki) {
	    	    Log.i("TIK1","TAK1");
	    	    
	    	    // Runs off the UI thread, so only the sensor field is swapped here and the views
	    	    // are touched through runOnUiThread.
	    	    Sensor c = Model.getInstance().getConnectionThread().getSensor(sensor);
	    	    
	    	    if (c != null)
	    	    	sensor = c;
	    	    
	    	    runOnUiThread(new Runnable() {
					public void run() {
						onStartRefresh();
					}
				});
			}
		}
        	
	}
	
    
    @Override
    protected void onPause() {
    	Log.e("SensorActivity", "onPause");
    	
    	super.onPause();
    	
        // Stop sensor reading and drop the listener so the connection thread stops feeding this
        // activity while it is hidden.
        Model.getInstance().getConnectionThread().setReadSensorsState(false);
        Model.getInstance().getConnectionThread().deleteListener();
        refreshCzujniki = false;
        
        if (timer != null) {
	    	// cancel stops future ticks; purge drops the cancelled tasks from the timer's queue.
	    	timer.cancel();
	    	timer.purge();
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public void newMessage(Message msg) {
		super.newMessage(msg);
	}
	
	public void cancelButtonClicked(View view) {
		Model.getInstance().getConnectionThread().deleteListener();
		finish();
	}
	
	public void editButtonClicked(View view) {
		// The dialog is built around the sensor as currently shown, so it opens with its present
		// alarm settings.
		final SensorAlarmDialog dialog = new SensorAlarmDialog(this, getString(R.string.czujnik_ustawienia_alarmu), sensor);
		Log.e("SensorActivity", sensor.toString());
		dialog.show();
		
    	final SensorActivity activity = this;
		
		dialog.getChangeSoundButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("SENSORSETTINGS", "chooseSoundButtonClicked");
				
				// Doorbells pick from ringtones, flood sensors from notification sounds, with the
				// current sound preselected; request code 5 is matched in onActivityResult.
				Intent intent = new Intent( RingtoneManager.ACTION_RINGTONE_PICKER );
				if(sensor.getSensorType() == Sensor.SensorType.DOORBELL )
					intent.putExtra( RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
				else if(sensor.getSensorType() == Sensor.SensorType.FLOOD)
					intent.putExtra( RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				
				intent.putExtra( RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(sensor.getSoundAndroid()));
				activity.startActivityForResult( intent, 5);
			}
		});
		
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e("SensorActivity", "onclick");
				Log.e("SensorActivity 1", sensor.toString());
				
				// Applied to the shown sensor, which may be the connection thread's copy, and
				// again below to the stored list entry, so both agree before saveChanges.
				sensor.setAlarmActivity(dialog.isAlarmActive());
				sensor.setAlarmDialog(dialog.isAlarmDialogActive());
				sensor.setAlarmType(dialog.getSensorAlarmType());
				if(!newSound.equals(""))
					sensor.setSoundAndroid(newSound);
				 
				Sensor s = Model.getInstance().getUserBase().getUserBase().getSensorList().get(sensorPos);
				
				s.setAlarmActivity(dialog.isAlarmActive());
				s.setAlarmDialog(dialog.isAlarmDialogActive());
				s.setAlarmType(dialog.getSensorAlarmType());
				if(!newSound.equals(""))
					s.setSoundAndroid(newSound);
				
				Log.e("SensorActivity 2", sensor.toString());
				 
				Log.e("SensorActivity 3", Model.getInstance().getUserBase().getUserBase().getSensorList().get(sensorPos).toString());
				 
				saveChanges();
				dialog.dismiss();
			}
		});
		
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Only a successful result with request code 5 and a non-null URI changes newSound; the OK
    	// button applies it later.
    	if(resultCode == RESULT_OK ) {
    		switch( requestCode ) {
    			case 5:
    				Uri ringtone = intent.getParcelableExtra( RingtoneManager.EXTRA_RINGTONE_PICKED_URI );
    				if( ringtone != null ) {
    					newSound = ringtone.toString();
    					Log.i("SensorActivity", "newSound: "+newSound);
    				}
    		}

    	}
     // Restarts the refresh and re-registers the listener after every result, cancelled ones
     // included.
     onResume();
    	
    }
}
