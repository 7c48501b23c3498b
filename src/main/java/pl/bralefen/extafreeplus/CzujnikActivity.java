/*
 * Shows the live state of one sensor, chosen by the menu item whose ID is passed as "parentId" in
 * the intent. While the screen is in front it is the connection listener and has switched on
 * sensor-state reading. A Timer task then refetches the sensor from the connection thread every
 * 250 ms and redraws its name, icon, battery, time since last report and extra data on the UI
 * thread. onPause switches reading off, removes the listener, clears the flag and cancels the
 * timer.
 */
package pl.bralefen.extafreeplus;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Czujnik;
import pl.bralefen.extafreeplus.model.base.ExtaFreeType;
import pl.bralefen.extafreeplus.model.base.Menu;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.Message;

public class CzujnikActivity extends Activity implements ConnectionListener {

	private Czujnik czujnik = null;
	/**
	 * Set true in onResume and false in onPause. A timer run that starts after onPause sees false
	 * and skips the refetch.
	 */
	private boolean refreshCzujniki = false;
	private Timer timer = null;
	private int parentId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_czujnik);
		
		try {
			// If the intent has no extras, getExtras() returns null and the exception is printed.
			// parentId then stays 0, and the menu lookup below runs with ID 0.
			parentId = getIntent().getExtras().getInt("parentId");
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		Menu menuItem = Model.getInstance().getUserBase().getMenuWithId(parentId);
		// While czujnik is null, onStartRefresh draws nothing.
		czujnik = Model.getInstance().getConnectionThread().getCzujnik(menuItem);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Model.getInstance().getConnectionThread().setListener(this);
		Model.getInstance().getConnectionThread()
		.setReadSensorsState(true);
		refreshCzujniki = true;
		timer = new Timer();
		// The first run is after 50 ms, then every 250 ms. A new Timer is made on each resume and
		// cancelled in onPause.
		timer.schedule(new RefreshCzujnikiTask(), 50, 250);
	}
	
	/**
	 * The icon resource is the sensor's icon name plus "_d", looked up by name in drawable.
	 * getIdentifier returns 0 when no such drawable exists. The seconds-ago text set first is
	 * always overwritten by one of the branches further down.
	 */
	private void onStartRefresh() {
		if (czujnik != null) {
			TextView name = (TextView) findViewById(R.id.czujnikName);
			name.setText(czujnik.getName());
			TextView delay = (TextView) findViewById(R.id.delayText);
			TextView addText = (TextView) findViewById(R.id.czujnikAddData);
			delay.setText(Long.toString(czujnik.getTime()) + getString(R.string.czujnik_sekund_temu));

			Log.i("ICON", "" + czujnik.getIcon() + "_d");
			int res = getResources().getIdentifier(czujnik.getIcon() + "_d", "drawable",getPackageName());
			ImageView icon = (ImageView) findViewById(R.id.mainImage);
			icon.setImageResource(res);
			
			ImageView batteryImage = (ImageView) findViewById(R.id.batteryImage);
			// The image is reset to the full-battery image on every redraw before the check. This
			// way it goes back to full once isBatteryLow turns false.
			batteryImage.setImageResource(R.drawable.battery_full);
			if(czujnik.isBatteryLow()) {
				batteryImage.setImageResource(R.drawable.battery_low);
			}
			
			// -1 means the time is unknown. Any other value is split into hours, minutes and
			// seconds. For example, 3725 gives hours 1, minutes 62 - 60 = 2 and seconds 3725 -
			// 3600 - 120 = 5, so the text shows 1 hour, 2 minutes, 5 seconds, then "ago". Zero
			// hours or minutes are left out, but seconds are always shown.
			if (czujnik.getTime() == -1) {
				delay.setText(getString(R.string.czujnik_nieokreslony));
			} else {
				String s = "";
				int godziny = (int) (czujnik.getTime() / 3600);
				int minuty = (int) (czujnik.getTime() / 60) - godziny * 60;
				int sekundy = (int) (czujnik.getTime()) - godziny * 3600
						- minuty * 60;
				if (godziny > 0)
					s += Integer.toString(godziny)
							+ getString(R.string.czujnik_godzin);
				if (minuty > 0)
					s += Integer.toString(minuty)
							+ getString(R.string.czujnik_minut);
				s += Integer.toString(sekundy)
						+ getString(R.string.czujnik_sekund);
				delay.setText(s + getString(R.string.czujnik_temu));
			}
			// Extra data is written only for RCL01 sensors. For any other type, the text keeps
			// whatever it already had.
			if(czujnik.getType() == ExtaFreeType.RCL01) {
				addText.setText(czujnik.getAddData());
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Model.getInstance().getConnectionThread()
		.setReadSensorsState(false);
		Model.getInstance().getConnectionThread().deleteListener();
		refreshCzujniki = false;
		// cancel stops all further runs and purge drops the cancelled task from the timer's queue.
		// A fresh Timer is built on the next onResume.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		return true;
	}

	@Override
	public void newMessage(Message response) {
	}

	/**
	 * Removing the listener here happens before finish; onPause, which finish leads to, removes it
	 * again.
	 */
	public void cancelButtonClicked(View view) {
		Model.getInstance().getConnectionThread().deleteListener();
		finish();
	}

	class RefreshCzujnikiTask extends TimerTask {
		@Override
		public void run() {
			if (refreshCzujniki) {
				Log.i("TIK1", "TAK1");
				// The current sensor object is handed back to get its newer copy. That copy
				// replaces the field that onStartRefresh draws from.
				czujnik = Model.getInstance().getConnectionThread()
						.getCzujnik(czujnik);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onStartRefresh();
					}
				});
			}
		}
	}
}
