/*
 * Keeps a user base in step with a gate and shows the state of that work on a blinking synchro
 * button. A timer wakes every 30 s and queries the gate's user base time on a worker thread. If
 * the gate is newer, the user is asked whether to load it. If the local copy is newer, the local
 * copy is bumped, saved and the button starts blinking, and tapping it asks whether to send the
 * base. Replies come in through newMessage as the connection listener. State lives in static
 * fields, so it carries across activity instances, and onPause and onResume stop and rebuild the
 * timers and listener registration.
 */
package pl.bralefen.extafreeplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.Message;
import pl.bralefen.extafreeplus.services.SensorService;

public class ParentActivity extends Activity implements ConnectionListener
{
	/**
	 * NO means idle; in synchroState WAITING means local changes await sending, in
	 * loadSynchroState it means a load question is pending.
	 */
	enum SynchroState
	{
		NO, WAITING
	};
	
	/**
	 * Runs on the Timer's own thread, so the view change in blink is posted to the UI thread.
	 */
	class BlinkTask extends TimerTask
	{
		public void run()
		{
			runOnUiThread(new Runnable() {
				   public void run() 
				   {
					   blink();
				   }
			});
		}
	}
	
	/**
	 * Each tick starts a separate thread for the gate query in checkUserBaseVersion.
	 */
	class UserBaseVersionTask extends TimerTask
	{
		public void run()
		{
				checkUserBaseVersion();
		}
	}
	
	/**
	 * Static, so a blink started on one screen can be cancelled from another; a new Timer is made
	 * each time blinking starts because a cancelled Timer cannot be reused.
	 */
	private static Timer blinkTimer = null;
	protected static SynchroState synchroState = SynchroState.NO;
	/**
	 * While WAITING, checkUserBaseVersion skips the gate query, so the load question is not asked
	 * again every 30 s; only the load dialog's yes button or logout set it back to NO.
	 */
	private static SynchroState loadSynchroState = SynchroState.NO; 
	protected static Timer synchroTimer = new Timer();
	/**
	 * True while the no-communication dialog is showing or should be shown again on resume.
	 */
	protected static boolean communicationTimeout = false; 

	
	
	private Drawable synchroDrawable1;
	private Drawable synchroDrawable2;
	/**
	 * Selects the image for the next blink; it alternates 1, 2, 1, ... so each image shows for one
	 * tick.
	 */
	private int drawableNumber = 1;
	
	protected AlertDialog communicationDialog = null;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        //Keep screen always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        //Get drawables
        synchroDrawable1 = getResources().getDrawable(R.drawable.klawisz_synchro_1);
        synchroDrawable2 = getResources().getDrawable(R.drawable.klawisz_synchro_2);
        
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if(blinkTimer!=null)
		{
			blinkTimer.cancel();
		}
		synchroTimer.cancel();
		// Messages stop reaching this screen while it is paused. onResume registers it again.
		Model.getInstance().getConnectionThread().deleteListener();
		
		if(communicationDialog != null)
		{
			communicationDialog.dismiss();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Model.getInstance().getConnectionThread().setListener(this);

		if(synchroState==SynchroState.NO)
		{
			synchroWaitingStop();
		}
		
		// Reset to NO first because synchroWaitingStart acts only from NO; this shows the button
		// again and replaces the blinkTimer that onPause cancelled.
		if(synchroState==SynchroState.WAITING)
		{
			synchroState=SynchroState.NO;
			synchroWaitingStart();
		}
		
		// onPause cancels synchroTimer, and a cancelled Timer cannot schedule again, so a new one
		// is needed; the old one is cancelled here too, as some screens call onResume by hand.
		// The first check runs after 2 s, then every 30 s.
		synchroTimer.cancel();
		synchroTimer = new Timer();
		synchroTimer.schedule(new UserBaseVersionTask(), 2000, 30000);
		
		if(communicationTimeout)
		{
			// Cleared first, so the dialog that onPause dismissed is shown again.
			communicationTimeout = false;
			communicationTimeout(true);
		}
		
	}
	
	protected void logout()
	{
		// Lets version checks run again for the next session even if a load question was left
		// unanswered.
		loadSynchroState = SynchroState.NO;
	}

	/**
	 * Called on the synchro Timer thread. Example: local time 5, gate 7 asks to load; local 7,
	 * gate 5 saves as 8 and blinks; a gate time of -1 is excluded from both comparisons.
	 */
	private void checkUserBaseVersion()
	{
			if(loadSynchroState == SynchroState.NO)
			{
				Thread thread = new Thread(new Runnable()
				{
						public void run()
						{
							long time = Model.getInstance().getConnectionThread().getUserBaseTime();
							Log.i("USER BASE", "time:" + time);
							
							if(Model.getInstance().getUserBase() != null)
							{
								Log.i("USER BASE", "time2:" + Model.getInstance().getUserBase().getUserBase().getTime());
							}
							else
								return;
							if(Model.getInstance().getUserBase().getUserBase().getTime()!=time  && time != -1)	//JESLI CZASY STACJI I APLIKACJI SA INNE
							{
								if( Model.getInstance().getUserBase().getUserBase().getTime()<time)	//STACJA JEST NOWSZA ZAPYTANIE CZY ZALADOWAC
								{
									// The dialog has to be built on the UI thread; the flag is set
									// there too, just before it opens.
									runOnUiThread(new Runnable() {
										public void run()
										{
											loadSynchroState = SynchroState.WAITING;
											loadQuestion();
										}
									});
									
								}

								if(Model.getInstance().getUserBase().getUserBase().getTime()>time && time != -1)	//APLIKACJA JEST NOWSZA SYNCHRONIZACJA
								{
									saveChanges();
								}
							}
							else if(time == 0)
							{
								saveChanges();
							}
						}
				});
				thread.start();
			}
	}
	
	
	public void synchroButtonClicked(View view)
	{
		Log.i("PARENT", "synchroClicked");
		if(synchroState == SynchroState.WAITING)
		{
			synchroQuestion();
		}
	}
	
	/**
	 * May run on the worker thread; adding one makes the local time strictly newer than the
	 * gate's, e.g. 7 becomes 8, and synchroWaitingStart posts its view work to the UI thread.
	 */
	protected void saveChanges()
	{
			//SAVE AND SYNCHRO USER BASE
			Model.getInstance().getUserBase().getUserBase().setTime(Model.getInstance().getUserBase().getUserBase().getTime()+1);
			Model.getInstance().getUserBase().saveUserBase();
			synchroWaitingStart();
	}
	
	protected void synchroWaitingStart()
	{
		Log.i("PARENT", "WaitingStart");
		// Guarding on NO keeps repeated calls, such as one per 30 s poll while the local copy
		// stays newer, from stacking blink timers.
		if(synchroState == SynchroState.NO)
		{
			runOnUiThread(new Runnable() {
				   public void run() 
				   {
						if(blinkTimer != null)
						{
							blinkTimer.cancel();
						}
				
						ImageButton synchroButton = (ImageButton) findViewById(R.id.synchro_button);
						synchroButton.setVisibility(View.VISIBLE);
						
						//START THE TIMER THAT BLINKS THE SYNCHRO BUTTON
						blinkTimer = new Timer();
						// First blink at once, then one per 1000 ms, so a full two-image cycle
						// takes 2 s.
						blinkTimer.schedule(new BlinkTask(), 0, 1000); //1 SEKUNDA
						synchroState = SynchroState.WAITING;
				   }
			});
		}	
	}
	
	protected void synchroWaitingStop()
	{
		Log.i("PARENT", "WaitingStop");
		// This touches views, so it must run on the UI thread, as it does from onResume and the
		// dialog.
		ImageButton synchroButton = (ImageButton) findViewById(R.id.synchro_button);
		synchroButton.setVisibility(View.GONE);
		
		if(blinkTimer != null)
		{
			blinkTimer.cancel();
		}
	
		// From here a later saveChanges or a failed reply can start blinking again.
		synchroState = SynchroState.NO;
	}
	
	protected void blink()
	{
			ImageButton synchroButton = (ImageButton) findViewById(R.id.synchro_button);
			
			if(drawableNumber == 1)
			{
				synchroButton.setImageDrawable(synchroDrawable1);
				drawableNumber = 2;
			}
			else
			{
				synchroButton.setImageDrawable(synchroDrawable2);
				drawableNumber = 1;
			}
	}
	

	
	/**
	 * Yes stops blinking before sending, and a SYNCHRO_NOT_OK reply restarts it; no leaves the
	 * button blinking so the user can try later.
	 */
	private void synchroQuestion()
	{
 		new AlertDialog.Builder(this)
		   .setTitle(getString(R.string.parent_synchronizacja))
		   .setMessage(getString(R.string.parent_synchro_question))
		   .setCancelable(false)
		   
		    .setPositiveButton(getString(R.string.tak), new DialogInterface.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int whichButton)
		        {
		        	//STOP BLINKING
		        	synchroWaitingStop();

		        	//SEND BASE TO GATE
		        	Model.getInstance().getUserBase().synchroUserBase();
		        	
		        }
		    })
		    .setNegativeButton(getString(R.string.nie), new DialogInterface.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int whichButton)
		        {
		        	//NONE DO NOT CHANGE ANYTHING
		        }
		    })
		    .show();	
	}
	
	/**
	 * Yes loads and sets loadSynchroState back to NO so polling resumes; no leaves it WAITING, so
	 * no more gate queries run until logout.
	 */
	private void loadQuestion()
	{
 		new AlertDialog.Builder(this)
		   .setTitle(getString(R.string.parent_synchronizacja))
		   .setMessage(getString(R.string.parent_wykryto_nowsza_wersje))
		   .setCancelable(false)
		   
		    .setPositiveButton(getString(R.string.tak), new DialogInterface.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int whichButton)
		        {
		        	//LOAD FROM GATE BASE
		        	Model.getInstance().getUserBase().loadFromGateUserBase();
		        	loadSynchroState = SynchroState.NO;
		        }
		    })
		    .setNegativeButton(getString(R.string.nie), new DialogInterface.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int whichButton)
		        {
		        	//NONE DO NOT CHANGE ANYTHING
		        }
		    })
		    .show();	
	}
	
	

	/**
	 * Each branch posts its work to the UI thread, since toasts, dialogs, services and activity
	 * starts are done there.
	 */
	@Override
	public void newMessage(Message msg) 
	{
		if(msg.getType() == Message.Type.SYNCHRO_OK)
		{
			final Activity activity = this;
			runOnUiThread(new Runnable() {
				   public void run() 
				   {
					  	Toast.makeText(activity, activity.getString(R.string.parent_synchronizacja_ok), Toast.LENGTH_SHORT).show();
				   }
			});
		}
		else if(msg.getType() == Message.Type.SYNCHRO_NOT_OK)
		{
			final Activity activity = this;
			runOnUiThread(new Runnable() {
				   public void run() 
				   {
					  	Toast.makeText(activity, activity.getString(R.string.parent_synchronizacja_nie_ok), Toast.LENGTH_SHORT).show();
					  	// The send failed, so blinking resumes to offer another try.
					  	synchroWaitingStart();
				   }
			});
		}
		else if(msg.getType() == Message.Type.SYNCHRO_LOAD_OK)
		{
			Log.e("ParentActivity", "SYNCHRO_LOAD_OK");
			final Activity activity = this;
			runOnUiThread(new Runnable() {
				   public void run() 
				   {
					  	Toast.makeText(activity, activity.getString(R.string.parent_synchronizacja_ok), Toast.LENGTH_SHORT).show();
					  	//START / STOP SERVICE SENSOR
					  	if(Model.getInstance().getUserBase().getUserBase().isSensorService())
					  	{
					  		Log.e("ParentActivity", ": startService");
					  		startService(new Intent(activity, SensorService.class));
					  	}
					  	else
					  	{
					  		Log.e("ParentActivity", ": stopService");
					  		stopService(new Intent(activity, SensorService.class));
					  	}
						
						
						//START MAIN MENU ACTIVITY AND GUI
	                    Intent i = new Intent(activity, MainMenuActivity.class);
	                    // Reuses a main menu already on the stack, finishing the activities above
	                    // it instead of opening a second copy.
	                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	                    startActivity(i);
				   }
			});
		}
		else if(msg.getType() == Message.Type.SYNCHRO_LOAD_NOT_OK)
		{
			final Activity activity = this;
			runOnUiThread(new Runnable() {
				   public void run() 
				   {
					  	Toast.makeText(activity, activity.getString(R.string.parent_synchronizacja_nie_ok), Toast.LENGTH_SHORT).show();
					  	synchroWaitingStart();
				   }
			});
		}
		else if(msg.getType() == Message.Type.NO_COMMUNICATION)
		{
			runOnUiThread(new Runnable() {
				   public void run() 
				   {
					  communicationTimeout(true);
				   }
			});
		}
		else if(msg.getType() == Message.Type.COMMUNICATION)
		{
			runOnUiThread(new Runnable() {
				   public void run() 
				   {
					  communicationTimeout(false);
				   }
			});
		}
	}
	
	/**
	 * The flag makes repeated NO_COMMUNICATION messages show just one dialog; COMMUNICATION
	 * dismisses it, and the OK button clears the flag so the next loss shows it again.
	 */
	protected void communicationTimeout(boolean timeout)
	{
		if(timeout)
		{
			if(!communicationTimeout)
			{
				communicationTimeout = true;
		  		communicationDialog = new AlertDialog.Builder(this)
				   .setTitle(getString(R.string.parent_brak_komunikacji))
				   .setMessage(getString(R.string.parent_brak_komunikacji))
				   .setCancelable(false)
				   
				    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
				    {
				        public void onClick(DialogInterface dialog, int whichButton)
				        {
				        	communicationTimeout = false;
				        }
				    })
				    .show();
			}
		}
		else
		{
			if(communicationTimeout)
			{
				communicationTimeout = false;
				if(communicationDialog != null)
				{
					communicationDialog.dismiss();
				}
			}
		}
	}

}
