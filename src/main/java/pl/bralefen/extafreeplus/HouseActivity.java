/*
 * Drives the screen for one transmitter of the current house. onCreate looks the transmitter up by
 * position, picks a layout by its type and renames its first buttons; onResume registers the
 * activity as connection listener and wires touch handlers to the image buttons. A touch down goes
 * to buttonPressed, which swaps the button image and then, depending on the inherited mode, sends
 * the button's press data, asks for a free serial when the button has none, or opens the edit
 * dialog. A touch up restores the image and, in send mode, sends the release. For RGB1
 * transmitters, three seek bars queue an RGB send on each progress change.
 */
package pl.bralefen.extafreeplus;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Button;
import pl.bralefen.extafreeplus.model.base.Transmitter;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;

/**
 * Shows one transmitter from the current house list, picked by the "housePos" extra, and is the
 * connection listener from onResume until onPause.
 */
public class HouseActivity extends TransmitterActivity implements ConnectionListener {

	/**
	 * Position of the transmitter in getActualHouseList(), read from the "housePos" extra in
	 * onCreate; it is -1 until then.
	 */
	private int housePos = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Base layout; it stays only for a type outside the four checked below, since each
		// matching branch sets its own layout in its place.
		setContentView(R.layout.activity_nadajnik);
		

		//***POBRANIE WSZYSTKICH DANYCH
		try {
			Bundle extras = getIntent().getExtras();
			// getInt returns 0 when the key is absent, so a missing key selects the first
			// transmitter; a null extras bundle throws here, is caught, and leaves housePos at -1.
			this.housePos = extras.getInt("housePos");			
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		
		// housePos must be a valid index of the house list; every type check below reads this
		// transmitter.
		this.transmitter = Model.getInstance().getUserBase().getUserBase().getActualHouseList().get(this.housePos);

		// Each branch sets domActivity, swaps in the type's layout and renames list entries 0 and
		// 1 as the transmitter name plus a suffix, so the button list must hold at least that many
		// entries.
		if(transmitter.getTransmitterType() == Transmitter.Type.ROLETY){
			domActivity = true;
			setContentView(R.layout.activity_dom_rolety);
			transmitter.getListOfButtons().get(0).setName(transmitter.getName() + " \u25B2");
			transmitter.getListOfButtons().get(1).setName(transmitter.getName() + " \u25BC");
		}else if(transmitter.getTransmitterType() == Transmitter.Type.ON_OFF){
			domActivity = true;
			setContentView(R.layout.activity_dom_on_off);
			transmitter.getListOfButtons().get(0).setName(transmitter.getName() + getString(R.string.nadajnik_on));
			transmitter.getListOfButtons().get(1).setName(transmitter.getName() + getString(R.string.nadajnik_off));
		}else if(transmitter.getTransmitterType() == Transmitter.Type.ONOFF){
			domActivity = true;
			setContentView(R.layout.activity_dom_onoff);
			// ONOFF has a single on/off button, so only entry 0 is renamed.
			transmitter.getListOfButtons().get(0).setName(transmitter.getName() + getString(R.string.nadajnik_on_off));
		}else if(transmitter.getTransmitterType() == Transmitter.Type.RGB1){
			domActivity = true;
			setContentView(R.layout.activity_dom_rgb1);
			transmitter.getListOfButtons().get(0).setName(transmitter.getName() + getString(R.string.nadajnik_on_off));
			transmitter.getListOfButtons().get(1).setName(transmitter.getName() + getString(R.string.nadajnik_floating));
		}
		
		// *****USTAWIENIE NAZWY NADAJNIKA
		TextView nadajnikName = (TextView) findViewById(R.id.nadajnikName);
		// This has to run after the last setContentView, because each layout supplies its own
		// nadajnikName view.
		nadajnikName.setText(transmitter.getName());

		// The seek bars are looked up only for RGB1; the other layouts are not searched for them.
		this.setRGBSettings();
		
		//*****USTAWIENIE LOGA NADAJNIKA
		imageView = (ImageView) findViewById(R.id.nadajnikImage);
	}
	
	/**
	 * Wires imageButton1..N, with ids resolved by name at runtime, so the layout needs an id for
	 * every number up to getButtonNumber(). It runs from onResume, so the listeners are set again
	 * on every start.
	 */
	private void refreshView() {
		// ZAMIANA RESOURCE R EDIT BUTTON NA PRZYCISKI
		for (int i = 0; i < transmitter.getButtonNumber(); i++) {
			// Buttons are numbered from 1 while the loop starts at 0. For example, i = 0 gives the
			// id name imageButton1 and buttonNumber 1, which buttonPressed maps back to list index
			// 0.
			final int buttonNumber = i + 1;
			// getIdentifier returns 0 when no resource of that name and type exists.
			int id = getResources().getIdentifier("imageButton" + Integer.toString(buttonNumber), "id", this.getPackageName());

			// USTAWIENIE LISTENERA NA PRZYCISK ON OFF i ON
			if (transmitter.getTransmitterType() == Transmitter.Type.ON_OFF
					|| transmitter.getTransmitterType() == Transmitter.Type.ONOFF
					|| transmitter.getTransmitterType() == Transmitter.Type.RGB1
					|| transmitter.getTransmitterType() == Transmitter.Type.ROLETY) {
				ImageView button = (ImageView) findViewById(id);
				// setOnTouchListener replaces any earlier listener on the view, so repeated
				// onResume calls do not stack handlers.
				button.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Only down and up are acted on; move and cancel events fall through
						// without calling either handler.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							buttonPressed(buttonNumber);
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							buttonReleased(buttonNumber);
						}

						// Returning true consumes the gesture, so the view keeps receiving the
						// later events, including the ACTION_UP that reaches buttonReleased.
						return true;
					}
				});

			}
		}
	}  

	private void setRGBSettings(){
		if(transmitter.getTransmitterType() == Transmitter.Type.RGB1){
			final SeekBar barR = (SeekBar) findViewById(R.id.seekBarR);
			final SeekBar barG = (SeekBar) findViewById(R.id.seekBarG);
			final SeekBar barB = (SeekBar) findViewById(R.id.seekBarB);
			
			// One listener serves all three bars and reads every bar's current progress, so moving
			// any one sends the full triple. For example, with R at 10 and B at 0, dragging G to
			// 20 sends (10, 20, 0).
			SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// fromUser is not checked, so programmatic changes send too, and a drag sends
					// once for each progress step.
					sendRGB(barR.getProgress(), barG.getProgress(), barB.getProgress());
				}
			};
			
			barR.setOnSeekBarChangeListener(listener);
			barG.setOnSeekBarChangeListener(listener);
			barB.setOnSeekBarChangeListener(listener);
		}
	}
	
	/**
	 * Every call queues the send off the UI thread, after the sends before it.
	 */
	private void sendRGB(final int r, final int g, final int b){
		Log.i("RGB", "R " + r + " G " + g + " B " + b);
		// r, g and b are captured when the bar moves, so each queued task sends its own triple,
		// not the latest one.
		sends.execute(new Runnable() {
			
			@Override
			public void run() {
				// The check runs on the worker when the task executes; while entry 0's press data
				// is empty, no RGB is sent.
				if(transmitter.getListOfButtons().get(0).getPressData().length != 0){
					Model.getInstance().getConnectionThread().sendRGB(transmitter, r, g, b);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		Model.getInstance().getConnectionThread().deleteListener();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Model.getInstance().getConnectionThread().setListener(this);
		// Touch listeners are wired here rather than in onCreate, after this activity has become
		// the connection listener.
		this.refreshView();
	}
	
	/************************/
    /*** ZARZADZANIE MENU ***/
    /**********************/
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Returning true without adding any items leaves the options menu empty.
	    return true;
	}
	
	@Override
	protected void buttonPressed(int button) {
		
		// Each branch shows the pressed (_d) drawable for the touched button; buttonReleased puts
		// the matching _g drawable back.
		if (transmitter.getTransmitterType() == Transmitter.Type.ONOFF) {
			final ImageView button1 = (ImageView) findViewById(R.id.imageButton1);

			if(button == 1){
				button1.setImageResource(R.drawable.sterowanie_przycisk_on_off_d);
			}

		} else if (transmitter.getTransmitterType() == Transmitter.Type.ON_OFF) {
			final ImageView button1 = (ImageView) findViewById(R.id.imageButton1);
			final ImageView button2 = (ImageView) findViewById(R.id.imageButton2);

			if (button == 1) {
				button1.setImageResource(R.drawable.sterowanie_przycisk_on_d);
			} else if(button == 2){
				button2.setImageResource(R.drawable.sterowanie_przycisk_off_d);
			}
			
		}else if(transmitter.getTransmitterType() == Transmitter.Type.ROLETY){
			final ImageView button1 = (ImageView) findViewById(R.id.imageButton1);
			final ImageView button2 = (ImageView) findViewById(R.id.imageButton2);
			
			if (button == 1) {
				button1.setImageResource(R.drawable.sterowanie_przycisk_local_up_d);
			} else if(button == 2){
				button2.setImageResource(R.drawable.sterowanie_przycisk_local_down_d);
			}
		}else if(transmitter.getTransmitterType() == Transmitter.Type.RGB1){
			final ImageView button1 = (ImageView) findViewById(R.id.imageButton1);
			final ImageView button2 = (ImageView) findViewById(R.id.imageButton2);
			
			if (button == 1) {
				button1.setImageResource(R.drawable.sterowanie_przycisk_on_off_d);
			} else if(button == 2){
				button2.setImageResource(R.drawable.sterowanie_przycisk_floating_d);
			}
		}

		Log.i("PRESSED", Integer.toString(button));

		// mode is inherited. SEND transmits and EDIT opens the button menu; any other mode,
		// including the GET_FREE_KEY set below, only changes the image.
		if (mode == Mode.SEND) {
			// button is 1-based, so button - 1 is the list index. A button with empty press data
			// cannot be sent, so its number goes to przyciskId, a free serial is requested, and
			// the mode change keeps further presses from sending.
			if (transmitter.getListOfButtons().get(button - 1).getPressData().length != 0) {
				sendButtonPress(transmitter.getListOfButtons().get(button - 1));
			} else {
				mode = Mode.GET_FREE_KEY;
				przyciskId = button;
				sendGetFreeSerial();
			}
		} else if (mode == Mode.EDIT) {
			showContextMenu(button);
		}
	}

	@Override
	protected void buttonReleased(int button) {
		
		// Mirrors buttonPressed, with the same type checks, restoring the _g drawables.
		if (transmitter.getTransmitterType() == Transmitter.Type.ONOFF) {
			final ImageView button1 = (ImageView) findViewById(R.id.imageButton1);
			
			if(button == 1){
				button1.setImageResource(R.drawable.sterowanie_przycisk_on_off_g);
			}

		} else if (transmitter.getTransmitterType() == Transmitter.Type.ON_OFF) {
			final ImageView button1 = (ImageView) findViewById(R.id.imageButton1);
			final ImageView button2 = (ImageView) findViewById(R.id.imageButton2);

			if (button == 1) {
				button1.setImageResource(R.drawable.sterowanie_przycisk_on_g);
			} else if(button == 2){
				button2.setImageResource(R.drawable.sterowanie_przycisk_off_g);
			}
			
		} else if(transmitter.getTransmitterType() == Transmitter.Type.ROLETY){
			final ImageView button1 = (ImageView) findViewById(R.id.imageButton1);
			final ImageView button2 = (ImageView) findViewById(R.id.imageButton2);
			
			if (button == 1) {
				button1.setImageResource(R.drawable.sterowanie_przycisk_local_up_g);
			} else if(button == 2){
				button2.setImageResource(R.drawable.sterowanie_przycisk_local_down_g);
			}
		}  else if(transmitter.getTransmitterType() == Transmitter.Type.RGB1){
			final ImageView button1 = (ImageView) findViewById(R.id.imageButton1);
			final ImageView button2 = (ImageView) findViewById(R.id.imageButton2);
			
			if (button == 1) {
				button1.setImageResource(R.drawable.sterowanie_przycisk_on_off_g);
			} else if(button == 2){
				button2.setImageResource(R.drawable.sterowanie_przycisk_floating_g);
			}
		}

		Log.i("RELEASED", Integer.toString(button));

		if (mode == Mode.SEND) {
			// Unlike the press, this does not check for empty data. When that press switched the
			// mode to GET_FREE_KEY, mode is no longer SEND here and no release is sent.
			sendButtonRelease(transmitter.getListOfButtons().get(button - 1));
		}
	}

	/**
	 * Builds a dialog from the first element of two string arrays, so both arrays need at least
	 * one entry.
	 */
	private void showContextMenu(int button) {
		// Set before the dialog opens, so the button number is already in przyciskId when
		// startCloning runs from the click.
		przyciskId = button;

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_with_list_view);

		dialog.setTitle(getString(R.string.nadajnik_przycisk) + button);

		String[] items = getResources().getStringArray(R.array.menu_przycisk);
		String[] iconDrawables = getResources().getStringArray(R.array.menu_przycisk_icons);

		// tylko pierwsza pozycja menu
		String str = items[0];
		String ic = iconDrawables[0];
		// With one-element arrays, the loop below builds exactly one ContextMenu row.
		items = new String[] { str };
		iconDrawables = new String[] { ic };

		final ListView listView = (ListView) dialog
				.findViewById(R.id.listView);

		List<ContextMenu> data = new ArrayList<ContextMenu>();
		for (int i = 0; i < items.length; i++) {
			data.add(new ContextMenu(items[i], iconDrawables[i]));
		}

		ContextMenu[] menuData = data.toArray(new ContextMenu[data.size()]);
		ContextMenuAdapter adapter = new ContextMenuAdapter(this,
				R.layout.dialog_listview_item, menuData);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				// Position 0 is the only row, so any click starts cloning and closes the dialog.
				if (position == 0) {
					startCloning();
					dialog.dismiss();
				}

				dialog.dismiss();
			}
		});

		dialog.show();
	}

}
