/*
 * Adds a button to a sequence chosen by the "sequencePos" extra. A value of 0 or more is an index
 * into the user's sequence list, -1 is the time event's sequence and -2 is its button sequence.
 * The list offers existing named buttons, and tapping one appends a new Button built from it. The
 * clone button starts remote cloning and shows a progress dialog. A GET_CLONED_KEY message brings
 * up a confirmation, and accepting it appends a Button made from the frame, stops cloning and
 * finishes. The house and transmitter buttons pass sequencePos on to chooser activities and close
 * this one.
 */
package pl.bralefen.extafreeplus;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Button;
import pl.bralefen.extafreeplus.model.base.ExtaFreeType;
import pl.bralefen.extafreeplus.model.base.Menu;
import pl.bralefen.extafreeplus.model.base.Sequence;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.ConnectionThread;
import pl.bralefen.extafreeplus.model.connection.Message;

public class NewSequenceButtonActivity extends ParentActivity implements ConnectionListener {

	/**
	 * Stays 0 if the extra is missing or reading the extras throws, which selects the first user
	 * sequence.
	 */
	private int sequencePos;
	private Dialog cloningDialog = null;
	/**
	 * Target sequence; it stays null for any sequencePos below -2.
	 */
	private Sequence sequence = null;

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_sceny_przycisk);
		try {
			sequencePos = this.getIntent().getExtras().getInt("sequencePos");	
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}		
		
		// -1: sekwencja zdarzenia czasowego, -2: sekwencja przycisków zdarzenia czasowego
		if(sequencePos > -1) 
			sequence = Model.getInstance().getUserBase().getUserBase().getSequenceList().get(sequencePos);
		else if(sequencePos == -1) 
			sequence = Model.getInstance().getTimeEvent().getSequence();
		else if(sequencePos == -2) 
			sequence = Model.getInstance().getTimeEvent().getButtonSequence();
		
		// Rows are built one per entry of lb and in the same order, so a row position indexes lb
		// directly.
		List<Menu> menuList = new ArrayList<Menu>();
		final List<Button> lb = Model.getInstance().getUserBase().getUserBase().getButtonsWithNames();
		for (int i = 0; i < lb.size(); i++) {
			Button b = lb.get(i);
			String icon = "drawable/ikona_przycisk_off";
			// The first character of the full name is dropped for display only; the Button added
			// on tap gets the full name.
			menuList.add(new Menu(1, b.getAllName().substring(1), icon, "", "", "", -1));
		}
		ListView listView = (ListView) this.findViewById(R.id.listView);
		Menu[] menuData = menuList.toArray(new Menu[menuList.size()]);
		MenuAdapter adapter = new MenuAdapter(this, R.layout.menu_item, menuData);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) { 				
				Button b = lb.get(position);
				// A new Button object with the same press data and full name is added, not the
				// listed instance.
				Button copy = new Button(b.getPressData(), b.getAllName(), 1, 1); 
				sequence.getListOfButtons().add(copy);
				// Only sequences stored in the user base are saved here; for -1 and -2 the
				// sequence is only changed in memory.
				if(sequencePos > -1) saveChanges();
				finish();
			}
		});
	} 

	/**
	 * Rozpoczyna procedurę klonowania pilota do <i> Extapilota </i>.
	 */
	private void startCloning() {
		final Dialog dialog = new Dialog(this);
		cloningDialog = dialog;
		dialog.setContentView(R.layout.dialog_cloning);
		dialog.setTitle(this.getString(R.string.menu_klonowanie_w_toku));
		ProgressBar progressBar = (ProgressBar) dialog
				.findViewById(R.id.cloningProgressBar);
		progressBar.setIndeterminate(true);
		android.widget.Button button = (android.widget.Button) dialog.findViewById(R.id.cloningDialogButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endCloning();
			}
		});
		dialog.show();

		// The start command runs on a background thread after the dialog is shown; results arrive
		// through newMessage.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Model.getInstance().getConnectionThread().startCloning();
			}
		});
		thread.start();
	}

	/**
	 * Kończy procedurę klonowania pilota do <i> Extapilota </i> poprzez zamknięcie okna dialogowego i wysłanie komendy zatrzymującej
	 * procedurę klonowania.
	 */
	private void endCloning() {
		// The dialog is dismissed first and the stop command is then sent off the UI thread
		// without waiting.
		if (cloningDialog != null)
			cloningDialog.dismiss();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Model.getInstance().getConnectionThread().endCloning();
			}
		});
		thread.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener is removed while paused and set again in onResume. Cloned-key messages are
		// ignored meanwhile, but cloning itself is not stopped.
		Model.getInstance().getConnectionThread().deleteListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers for cloned-key messages each time the screen returns to the foreground.
		Model.getInstance().getConnectionThread().setListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		return true;
	}

	/**
	 * Zamyka okno bez dodawania przycisku.
	 * @param view
	 */
	public void cancelButtonClicked(View view) {
		finish();
	}

	/**
	 * Otwiera okno służące do klonowania przycisków do sterownika. 
	 * po udanym sklonowaniu przycisk zostanie dodany do listy przycisków w scenie.
	 * @param view
	 */
	public void klonujButtonClicked(View view) {
		startCloning();
	}

	/**
	 * Umożliwia przeniesienie do okna wybory domu i wybór w nim przycku
	 *  do którego ma się odnosić nowa scena.
	 * @param view
	 */
	public void domButtonClicked(View view) {
		// Resets the current house list to the whole house list before the house chooser opens.
		Model.getInstance().getUserBase().getUserBase()
				.setActualHouseList(Model.getInstance().getUserBase().getUserBase().getHouseList());
		Intent i = new Intent(this, MenuChooseHouseActivity.class);
		// Forwards sequencePos, and finishing removes this screen from the back stack.
		i.putExtra("sequencePos", sequencePos);
		startActivity(i);	
		finish();
	}

	/**
	 * Umożliwia przeniesienie do okna wybory nadajnika i wybór
	 *  w nim przycku do którego ma się odnosić nowa scena.
	 * @param view
	 */
	public void nadajnikiButtonClicked(View view) {
		Intent i = new Intent(this, MenuChooseTransmitterActivity.class);
		i.putExtra("sequencePos", sequencePos);
		startActivity(i);	
		finish();
	}

	@Override
	public void newMessage(final Message msg) {
		super.newMessage(msg);
		if(msg.getType() == Message.Type.GET_CLONED_KEY){
			runOnUiThread(new Runnable() {
       		@Override
	       		public void run() {
	       			byte ba[] = msg.getFrame().getData();
	       			// Serial bytes are read in reverse order, byte 1 then byte 0; the type is byte
	       			// 2 and the button code is byte 3.
	       			byte serial[] = {ba[1], ba[0]}; 
	       			String serialString = ConnectionThread.toHexString(serial);
	       			StringBuilder buttonString = new StringBuilder();
					String typeString = ExtaFreeType.getName(ba[2]);
					// The button code is printed as lowercase hex with a trailing space; a byte of
					// 0x8F gives "8f ".
					buttonString.append(String.format("%x ", ba[3]));				
					
					new AlertDialog.Builder(NewSequenceButtonActivity.this)
					.setTitle(NewSequenceButtonActivity.this.getString(R.string.nadajnik_nowy_przycisk))
						 .setMessage(getString(R.string.nadajnik_nowy_przycisk_1)
								 + serialString + 
								 getString(R.string.nadajnik_nowy_przycisk_2) + 
								 buttonString + 
								 getString(R.string.nadajnik_nowy_przycisk_3) + 
								 typeString + 
								 getString(R.string.nadajnik_nowy_przycisk_4))						
						.setCancelable(false)
						.setPositiveButton(getString(R.string.tak),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										Log.i("NadajnikActivity", "Sklonowanie przycisku");
										// Unlike a list pick, the new Button holds the whole frame
										// data and the default new-button name.
										Button b = new Button(msg.getFrame().getData(),
												NewSequenceButtonActivity.this.getString(R.string.nadajnik_nowy_przycisk), 1, 1);
										sequence.getListOfButtons().add(b);
										if(sequencePos > -1) saveChanges();
										// Ends cloning only after the button is added, which also
										// closes the progress dialog before the activity finishes.
										endCloning();
										dialog.cancel();
										finish();	
									}
								})
						.setNegativeButton(getString(R.string.nie),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {	
										// Declining keeps cloning active and the progress dialog
										// open, so another key can be received.
										dialog.cancel();
									}
						}).show();
	       		
	       		}
	       	});
		}
		
	}

}
