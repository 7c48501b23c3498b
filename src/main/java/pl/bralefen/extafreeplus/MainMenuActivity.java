/*
 * Main menu screen: its buttons open the other menu screens, and it handles messages from the
 * gateway connection. On creation it registers as the connection thread's listener. A background
 * thread then polls every 100 ms until the model's user base exists, asks the connection thread
 * for the gate status, and starts SensorService on the UI thread if the user base has the sensor
 * service flag set. Messages reach newMessage possibly off the UI thread, so every toast, dialog
 * and screen change there is posted with runOnUiThread.
 */
package pl.bralefen.extafreeplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.GateStatus;
import pl.bralefen.extafreeplus.model.connection.Message;
import pl.bralefen.extafreeplus.model.connection.Message.Type;
import pl.bralefen.extafreeplus.services.SensorService;

public class MainMenuActivity extends ParentActivity implements ConnectionListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);
    	// Registered before the status request below, so the STATUS reply comes back through
    	// newMessage of this activity.
    	Model.getInstance().getConnectionThread().setListener(this);
	  
	    final MainMenuActivity activity = this;
	    // wait for the user base to load, then request gate status and start the sensor service if enabled
	    new Thread(new Runnable() {
	    	  @Override
	    	  public void run() {
	    		  try {
	    			  // The loop has no time limit, so the status request waits as long as the
	    			  // user base takes to appear.
	    			  while(Model.getInstance().getUserBase() == null) {
	    				  Thread.sleep(100);
	    			  }
	    		  } catch (InterruptedException e) {
	    			  e.printStackTrace();
	    		  }
	    		  Model.getInstance().getConnectionThread().getStatus();
	    		  if(Model.getInstance().getUserBase().getUserBase().isSensorService()) {
    	    		  // The flag is checked on the background thread, and only the service start
    	    		  // is posted to the UI thread.
    	    		  activity.runOnUiThread(new Runnable()
				      {
				          @Override
				          public void run() {
				        	  Log.e("MainMenuActivity", "onCreate: starting srvice");
				        	  startService(new Intent(activity, SensorService.class));	   
				          }
				      });
    	    		  
	    		  }
    	      }

    	}).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added, so the options menu stays empty while reported as enabled.
		return true;
	}

	public void NadajnikiButtonClicked(View view) {
		Intent i = new Intent(this, MenuActivityTransmitter.class); 
		startActivity(i);
		
	}
	
	public void CzujnikiButtonClicked(View view) {
		Intent i = new Intent(this, MenuActivitySensor.class); 
		startActivity(i);
		
	}

	public void DomButtonClicked(View view) {
		// Resets the actual house list to the top-level house list, so MenuActivityHouse opens at
		// the root and not inside a category entered earlier.
		Model.getInstance().getUserBase().getUserBase().setActualHouseList(Model.getInstance().getUserBase().getUserBase().getHouseList());
		Intent i = new Intent(this, MenuActivityHouse.class); 
		startActivity(i);
		
	}
	
	public void ScenyButtonClicked(View view) {
		Intent i = new Intent(this, MenuActivitySequence.class);
		startActivity(i);
		
	}
	
	public void LogiczneButtonClicked(View view) {
		Toast.makeText(this, getString(R.string.main_menu_funkcja_niedostepna), Toast.LENGTH_SHORT).show();
	}
	
	public void CzasoweButtonClicked(View view) {
		Intent i = new Intent(this, MenuActivityTimeEvent.class); 
		startActivity(i);
		
	}
	
	public void DomofonyButtonClicked(View view) {
		Toast.makeText(this, getString(R.string.main_menu_funkcja_niedostepna), Toast.LENGTH_SHORT).show();
	}
	
	public void KonfiguracjaButtonClicked(View view) {
		Intent i = new Intent(this, MenuActivitySettings.class); 
		startActivity(i);
	}
	
	public void WykresyButtonClicked(View view) {
		Toast.makeText(this, getString(R.string.main_menu_funkcja_niedostepna), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void newMessage(Message msg) {
		Log.i("MainMenuActivity", msg.getType().toString());
		// s stays empty for every other message type, and an empty s means no toast is shown
		// further down.
		String s="";
		if(msg.getType() == Type.NO_GATE) 
			s = getString(R.string.no_gate);
		else if(msg.getType() == Type.WRONG_USER_OR_PASSWORD)
			s = getString(R.string.wrong_user_or_pass);
		else if(msg.getType() == Type.LOGGED_IN) 
			s = getString(R.string.logged_in);
		
		
		
		if(msg.getType() == Type.STATUS) {
			// The gate status is parsed from the data bytes of the message's frame.
			final GateStatus status = new GateStatus(msg.getFrame().getData());
			
			// Only version strings beginning with "2.3" pass; for example "2.3.1" passes while
			// "2.4" or "1.0" shows the dialog.
			if(!status.getVersion().startsWith("2.3")) {
				final MainMenuActivity activity = this;
				runOnUiThread(new Runnable() { 
					public void run() { 				
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(getString(R.string.nieprawidlowa_wersja_bramki))
						.setMessage(getString(R.string.nieprawidlowa_1) + status.getVersion() + getString(R.string.nieprawidlowa_2) + "2.3.")
						.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								activity.finish();
							}
						});
						
						// Not cancelable, so back cannot dismiss it; the only way out is OK, which
						// finishes this activity.
						builder.setCancelable(false);
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
				
			}
			else {
				Log.i("MainMenuActivity", ""+Model.getInstance().getUserBase());
				// The user base upgrade runs only after a gateway with a matching version answers.
				Model.getInstance().getUserBase().upgrade();
			}
		}
		final String s1 = s;
    	runOnUiThread(new Runnable() { 
    		 public void run() { 
    			 if(s1 != "")
    				 longToast(s1);
    		 }
    	});
		
		
		//Synchronizacja
		if(msg.getType() == Type.SYNCHRO_LOAD_OK)
		{
			// After a successful synchronization, the sensor service is started or stopped to
			// match the reloaded flag.
			Log.e("MainMenuActivity", "SYNCHRO_LOAD_OK");

			final MainMenuActivity activity = this;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, activity.getString(R.string.parent_synchronizacja_ok), Toast.LENGTH_SHORT).show();
					if(Model.getInstance().getUserBase().getUserBase().isSensorService()) {
						  Log.e("MainMenuActivity", ": startService" );
		        		  startService(	  new Intent(activity, SensorService.class));	   
		        		  
		        	  }
		        	  else {
		        		  Log.e("MainMenuActivity", ": stopService" );
		        		  stopService(new Intent(activity, SensorService.class));
		        	  }
		        		  
		        	  // SINGLE_TOP with CLEAR_TOP removes any activities above this one in the
		        	  // task and reuses this instance, which brings the user back to the main
		        	  // menu.
		        	  Intent i = new Intent(activity, MainMenuActivity.class); 
		        	  i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP );
		        	  startActivity(i);
				}
			});
		}
		else if(msg.getType() == Type.SYNCHRO_LOAD_NOT_OK) 
		{
			final MainMenuActivity activity = this;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, activity.getString(R.string.parent_synchronizacja_nie_ok), Toast.LENGTH_SHORT).show();
					// A failed synchronization puts the synchronization state into waiting.
					synchroWaitingStart();
				}
			});
		}
		else if(msg.getType() == Type.NO_COMMUNICATION) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // NO_COMMUNICATION passes true and COMMUNICATION passes false to
                    // communicationTimeout.
                    communicationTimeout(true);
                }
            });
        }
		else if(msg.getType() == Type.COMMUNICATION) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    communicationTimeout(false);
                }
            });
        }
	}
		
	public void longToast(String msg) {
		// Uses the application context, so the toast does not depend on this activity's window.
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void blink() {
	}
	@Override
	protected void synchroWaitingStart() {
		Log.i("PARENT", "WaitingStart");
		// Only NO moves to WAITING, and any other state is left unchanged.
		if(synchroState == SynchroState.NO)
			synchroState = SynchroState.WAITING;
	}
	@Override
	protected void synchroWaitingStop() {
	}
	
	@Override
	public void onBackPressed() {
		// Back sends the whole task behind others and does not finish this activity, so the main
		// menu and its listener registration stay in place.
		moveTaskToBack(true);
	}
	@Override
	protected void onDestroy() {
		Log.e("MainMenuActivity", "onDestroy");
	    super.onDestroy();
	    // The sensor service is stopped whenever the main menu is destroyed, whichever path
	    // started it.
	    stopService(new Intent(this, SensorService.class));
	}
}
