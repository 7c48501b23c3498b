/*
 * Runs a background Android service that polls alarm-enabled sensors on a timer and, when a
 * doorbell or flood sensor shows a new event, posts a notification and can also show a
 * system-level dialog. onStart creates the Timer that drives RefreshCzujnikiTask and tells the
 * shared connection thread to read sensor states. onDestroy turns that reading off and stops the
 * timer. Each timer run compares freshly read sensors with the previous run's list in sensorList,
 * position by position, and hands detected events to createNotification.
 */
package pl.bralefen.extafreeplus.services;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pl.bralefen.extafreeplus.R;
import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Sensor;
import pl.bralefen.extafreeplus.model.base.Sensor.AlarmType;
import pl.bralefen.extafreeplus.model.base.Sensor.SensorType;

public class SensorService extends Service{

	private Timer timer = null;

	private static final String TAG = "SensorService";
	

	/**
	 * Static counter raised before every notification, so within one process each notification
	 * gets its own id under the TAG tag and does not replace an earlier one.
	 */
	private static int notificationId = 0;

	/**
	 * Snapshot from the previous poll. It is null until the first completed run, so the first run
	 * can never notify.
	 */
	private List<Sensor> sensorList = null;

	@Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Wywoływana przy tworzeniu serwisu. */
    @Override
    public void onCreate() { 
    	Toast.makeText(this, getString(R.string.czujnik_rozpoczeto_monitorowanie), Toast.LENGTH_LONG).show();
		Log.i(TAG, "onCreate");
    } 

    /** Usunięcie serwisu (po wywołaniu stopService). */
    @Override
    public void onDestroy() {
    	Log.i(TAG, "onDestroy");
        Toast.makeText(this, getString(R.string.czujnik_zakonczono_monitorowanie), Toast.LENGTH_LONG).show();
        // Sensor reading is switched off here, and the cancelled timer is purged so no scheduled
        // task runs again.
        Model.getInstance().getConnectionThread().setReadSensorsStateForService(false);
        timer.cancel();
        timer.purge();
    }

    /** Wywoływana zaraz po uruchomieniu serwisu. */
    @Override
    public void onStart(Intent intent, int startid) {
    	Log.i(TAG, "onStart");
    	// A repeated start replaces the running timer rather than stacking a second polling task.
    	if (timer != null) timer.cancel();
    	timer = new Timer();
    	// The first run comes after 50 ms and later runs follow at the configured sensor service
    	// time plus 250. For example, a setting of 1000 gives a period of 1250 ms.
    	timer.schedule(new RefreshCzujnikiTask(), 50, (Model.getInstance().getUserBase().getUserBase().getSensorServiceTime()+250));
    	Model.getInstance().getConnectionThread().setReadSensorsStateForService(true);
    }

	
	private boolean isConnectedViaWifi() {
	    ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    // Returns true only when the Wi-Fi network reports connected. The task uses it to skip
	    // polling when monitoring is limited to Wi-Fi.
	    return mWifi.isConnected();
	}
	
	class RefreshCzujnikiTask extends TimerTask {
		
		@Override
		public void run() {
			// These early returns leave sensorList untouched, so the next run that gets through
			// compares against the last saved snapshot.
			if(Model.getInstance().getUserBase()==null)
				return;
			if(!Model.getInstance().getUserBase().getUserBase().isSensorService())
				return;
			if(Model.getInstance().getUserBase().getUserBase().isSensorServiceWifi()) {
			
				if(!isConnectedViaWifi())
					return;
			}
			List<Sensor> sl = Model.getInstance().getUserBase().getUserBase().getSensorList();
			List<Sensor> ml = new ArrayList<Sensor>();
			
			// Only sensors with alarm activity are read. Sensors the connection thread returns
			// null for are dropped, which can shift positions between runs.
			for(int i=0; i<sl.size(); i++) {
				if(sl.get(i).isAlarmActivity()) {
					Sensor c = Model.getInstance().getConnectionThread().getSensor(sl.get(i));
					if(c != null)
						ml.add(c);
				}
			}
			
			// Lists are compared only when their sizes match. A changed count just replaces the
			// snapshot without notifying. Matching positions must also carry equal names.
			if(sensorList != null && sensorList.size() == ml.size()) {
				
				for(int i=0; i<sensorList.size(); i++) {
					if(sensorList.get(i).getName().equals(ml.get(i).getName())) {
						
						Log.e(TAG, ml.get(i).getName());
						Log.e(TAG, "old " + sensorList.get(i).getTime());
						Log.e(TAG, "new " + ml.get(i).getTime());

						if(ml.get(i).getSensorType() == SensorType.DOORBELL) {
							// An event is a time value lower than the previous one, or a change
							// from -1 to another value. Example with service time 1000: the
							// threshold is 5 - 1 = 4. Old 20 and new 3 notifies, because 20 > 4.
							// Old 3 and new 1 does not.
							if(ml.get(i).getTime() < sensorList.get(i).getTime() 
									|| (sensorList.get(i).getTime() ==-1 && ml.get(i).getTime() != -1)) {
								if(sensorList.get(i).getTime() ==-1 && ml.get(i).getTime() != -1) {
									createNotification(ml.get(i));
								}else if(sensorList.get(i).getTime() > (5 - (Model.getInstance().getUserBase().getUserBase().getSensorServiceTime()/1000)) )
									createNotification(ml.get(i));
							}
						}else if(ml.get(i).getSensorType() == SensorType.FLOOD) {
							if(ml.get(i).getTime() < sensorList.get(i).getTime() 
									|| (sensorList.get(i).getTime() ==-1 && ml.get(i).getTime() != -1)) {
								if(sensorList.get(i).getTime() ==-1 && ml.get(i).getTime() != -1) {
									 createNotification(ml.get(i));
								}else if(ml.get(i).getAlarmType() == AlarmType.MULTIPLE) {
									// Flood sensors notify on a drop only if the old time exceeded
									// 6 for MULTIPLE alarms, or 345 otherwise. So old 300 and new
									// 10 notifies only for MULTIPLE.
									if(sensorList.get(i).getTime() > 6)
										createNotification(ml.get(i));
								}else {
									if(sensorList.get(i).getTime() > 345)
										createNotification(ml.get(i));
								}
							}
						}

					}
					
				}
				
			}
			
			// The snapshot is replaced at the end of every run that passed the guards.
			sensorList = ml;
		}
		
	}
	 

	public void createNotification(Sensor czujnik) {
	   
		notificationId++;
			NotificationCompat.Builder mBuilder = null;
		// Any type other than DOORBELL gets the flood pictogram.
		if(czujnik.getSensorType() == SensorType.DOORBELL) {
			mBuilder =
					new NotificationCompat.Builder(this)
					.setSmallIcon(getResources().getIdentifier("drawable/pictogram_czujnik_dzwonek_a", null, getPackageName()))
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("drawable/pictogram_czujnik_dzwonek_a", null, getPackageName())))
					.setContentTitle(czujnik.getName());
			
		}else {
			mBuilder =
					new NotificationCompat.Builder(this)
					.setSmallIcon(getResources().getIdentifier("drawable/pictogram_czujnik_zalania_a", null, getPackageName()))
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("drawable/pictogram_czujnik_zalania_a", null, getPackageName())))
					.setContentTitle(czujnik.getName());
		}
		
		Log.e("SensorActivity", "sensor" + czujnik.toString());
		Log.e("SensorActivity", ""+ RingtoneManager.getRingtone(this, Uri.parse(czujnik.getSoundAndroid())));
		// The sensor's own sound is used when RingtoneManager resolves its URI to a ringtone.
		// Otherwise doorbells use the default ringtone and flood sensors the default notification
		// sound. Other types get no sound.
		if(RingtoneManager.getRingtone(this, Uri.parse(czujnik.getSoundAndroid())) != null) {
			mBuilder.setSound(Uri.parse(czujnik.getSoundAndroid()));
		}else if(czujnik.getSensorType() == SensorType.DOORBELL) {
			mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		}else if(czujnik.getSensorType() == SensorType.FLOOD) {
			mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = mBuilder.build();
	
		mNotificationManager.notify(TAG, notificationId, notification);
		
		if(czujnik.isAlarmDialog()) {
			// The timer thread has no looper, so the dialog is built and shown by posting to the
			// main looper.
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				public void run() {
					ImageView image = new ImageView(SensorService.this);
					if(czujnik.getSensorType() == SensorType.DOORBELL) {
						image.setImageResource(getResources().getIdentifier("drawable/pictogram_czujnik_dzwonek_a_d", null, getPackageName()));
					}else {
						image.setImageResource(getResources().getIdentifier("drawable/pictogram_czujnik_zalania_a_d", null, getPackageName()));
					}
					// The dialog is not cancelable, so only the OK button closes it.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SensorService.this);
			        alertDialogBuilder.setTitle(czujnik.getName());
			        alertDialogBuilder.setView(image);
			        alertDialogBuilder
			                .setCancelable(false)
			                .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
			                    public void onClick(final DialogInterface dialog,int id) {
			                         // jeżeli kliknięto przycisk
			                         dialog.dismiss();
			                    }
			                  });
			        final AlertDialog dialog = alertDialogBuilder.create();
			        // dialog wyświetlany z serwisu, poza aktywnością
			        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			    	dialog.show();
				}
			});

		}
	}
	
	
}
