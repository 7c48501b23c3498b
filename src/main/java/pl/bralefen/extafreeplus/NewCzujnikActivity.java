/*
 * Adds a new wireless sensor to the gateway. The screen lists four sensor kinds, and picking one
 * opens a waiting dialog and asks the gateway, on a worker thread, to search for that device type.
 * When a GET_FOUND_SENSOR reply arrives, the user is asked to confirm the serial and type read
 * from the frame. On yes, the search ends, the frame data is saved on the gateway, and a Czujnik
 * built from it is added to the user base under the "parentId" menu. The dialog button or pausing
 * the activity also ends the search.
 */
package pl.bralefen.extafreeplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Czujnik;
import pl.bralefen.extafreeplus.model.base.ExtaFreeType;
import pl.bralefen.extafreeplus.model.base.Menu;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.ConnectionThread;
import pl.bralefen.extafreeplus.model.connection.Message;

/**
 * Kontener widoku NewCzujnik -> dodawanie nowego czujnika do bramy
 *
 */
public class NewCzujnikActivity extends Activity implements ConnectionListener {

	/**
	 * Comes from the "parentId" extra and stays 0 if reading the extras throws.
	 */
	private int parentId;
	private List<Menu> menuList;
	private Dialog cloningDialog = null;
	/**
	 * Position of the chosen list entry; endSearching(byte[]) uses it to pick the last Czujnik
	 * argument.
	 */
	private int listItem = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_nadajnik);
		
		try {
			parentId = getIntent().getExtras().getInt("parentId");			
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		
		menuList = new ArrayList<Menu>();
		
		// Each Menu keeps the ExtaFreeType name in the slot read back by getActivity, and the
		// click handler converts it with valueOf to get the search code. Temperature and lux share
		// RCL01, so they start the same search and only listItem tells them apart.
		menuList.add(new Menu(-1, getString(R.string.czujnik_ruchu), "drawable/pictogram_czujnik_ruchu_a", 
				ExtaFreeType.RCR01.toString(), "", "", 0));
		menuList.add(new Menu(-1, getString(R.string.czujnik_temperatury), "drawable/pictogram_czujnik_temp", 
				ExtaFreeType.RCL01.toString(), "", "", 0));
		menuList.add(new Menu(-1, getString(R.string.czujnik_luxow), "drawable/pictogram_czujnik_lux", 
				ExtaFreeType.RCL01.toString(), "", "", 0));
		menuList.add(new Menu(-1, getString(R.string.czujnik_drzwiowy), "drawable/pictogram_czujnik_drzwi_z", 
				ExtaFreeType.RCK01.toString(), "", "", 0));
				
		ListView listView = (ListView)findViewById(R.id.listView);
				
		Menu[] menuData = menuList.toArray(new Menu[menuList.size()]);
				
		MenuAdapter adapter = new MenuAdapter(this, R.layout.menu_item, menuData);
		listView.setAdapter(adapter);
		
		final Context activity = this;
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// A new dialog is built on each click; its button ends the search and dismisses
				// it.
				cloningDialog = new Dialog(activity);
		    	cloningDialog.setContentView(R.layout.dialog_cloning);
		    	cloningDialog.setTitle(getString(R.string.czujnik_oczekiwanie));
		    	
		    	ProgressBar bar = (ProgressBar) cloningDialog.findViewById(R.id.cloningProgressBar);
		    	bar.setIndeterminate(true);
		    	
		    	Button button = (Button) cloningDialog.findViewById(R.id.cloningDialogButton);
		    	button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						endSearching();
					}
				});
		    	
		    	cloningDialog.show();
				
				listItem = position;
				
				startSearching(ExtaFreeType.valueOf(menuList.get(position).getActivity()).getCode());
				
			}
			
 		});
	}
	
	private void endSearching() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Asks the gateway to stop searching even when no sensor was found.
				Model.getInstance().getConnectionThread().endSearchingForSensors();
			}
		});
		thread.start();
		
		
		if (cloningDialog != null) {
			cloningDialog.dismiss();
		}
	}
	
	private void endSearching(final byte[] data) {
		
		final Czujnik czujnik;
		
		// Tapping the lux row sets listItem to 2, so the sensor gets 1. The temperature row (index
		// 1) starts the same RCL01 search but gets 0.
		if (listItem == 2) {
			czujnik = new Czujnik(parentId, data, 1);
		} else {
			czujnik = new Czujnik(parentId, data, 0);
		}

		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Model.getInstance().getConnectionThread().endSearchingForSensors();
				// These run in order on one thread: stop the search, save the sensor on the
				// gateway, then add it to the user base.
				Model.getInstance().getConnectionThread().saveSensor(data);
				Model.getInstance().getUserBase().addMenu(czujnik);
			}
		});
		thread.start(); 
		
		
		// finish runs right after the thread starts, so the save carries on after the screen
		// closes.
		cloningDialog.dismiss();
		finish();
	}
	
	private void startSearching(final byte b) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Model.getInstance().getConnectionThread().startSearchingForSensors(b);
			}
		});
		thread.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Ends the search whenever the screen leaves the foreground, including after finish.
		endSearching();
	}

	@Override
	public void onStart() {
		super.onStart();
		Model.getInstance().getConnectionThread().setListener(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		return true;
	}
	
	public void cancelButtonClicked(View view) {
		finish();
	}

	@Override
	public void newMessage(final Message msg) {

		if (msg.getType() == Message.Type.GET_FOUND_SENSOR) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
		
					byte[] ba = msg.getFrame().getData();
					
					// As read here, byte 3 of the frame data is the device type code, and bytes 4
					// and 5 are the serial shown in hex.
					byte[] serial = {ba[4], ba[5]};
					
					String serialString = ConnectionThread.toHexString(serial);
					String typeString = ExtaFreeType.getName(ba[3]);
					
			    	new AlertDialog.Builder(NewCzujnikActivity.this)
			    	.setTitle(getString(R.string.czujnik_nowy))
			    	.setMessage(getString(R.string.czujnik_nowy_1) + serialString + getString(R.string.czujnik_nowy_2) + typeString + getString(R.string.czujnik_nowy_3))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.tak), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							
							// The whole frame data, not only the serial, is passed on and saved.
							endSearching(msg.getFrame().getData());
				    		
				    		dialog.cancel();
						}
					})
					.setNegativeButton(getString(R.string.nie), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
				    		// Declining leaves the search running and the waiting dialog open, so
				    		// another sensor can still be reported.
				    		dialog.cancel();
						}
					})
					.show();
				}
			});
		}
	}
}
