/*
 * Lets the user pick one of six sensor kinds and then searches for a new sensor of that kind.
 * Tapping a row opens a waiting dialog that cannot be cancelled and asks the connection thread, on
 * a background thread, to search for that row's type code or codes. The activity registers itself
 * as the connection listener in onResume. When a GET_FOUND_SENSOR message arrives, it shows the
 * serial and type read from the frame and asks for confirmation. Confirming builds a Sensor whose
 * kind follows the tapped row index, stops the search, saves and finishes. The dialog's button and
 * onPause only stop the search.
 */
package pl.bralefen.extafreeplus;

import android.app.AlertDialog;
import android.app.Dialog;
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
import pl.bralefen.extafreeplus.model.base.ExtaFreeType;
import pl.bralefen.extafreeplus.model.base.Menu;
import pl.bralefen.extafreeplus.model.base.MenuElement;
import pl.bralefen.extafreeplus.model.base.Sensor;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.ConnectionThread;
import pl.bralefen.extafreeplus.model.connection.Message;

public class NewSensorActivity extends ParentActivity implements ConnectionListener {
	
	/**
	 * Waiting dialog from the most recent row tap; it is null before any tap, which the
	 * no-argument endSearching checks before dismissing it.
	 */
	private Dialog cloningDialog = null;
	private List<Menu> menuList = null;
	/**
	 * Index of the last tapped row; endSearching(byte[]) maps it to a SensorType, so the row order
	 * built in onCreate must stay in step with that mapping.
	 */
	private int listItem = 0;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_nadajnik);
		menuList = new ArrayList<Menu>();
		// Each row stores an ExtaFreeType name as its activity string, which the click handler
		// turns back into a type code; rows 1 and 2 both carry RCL01.
		menuList.add(new Menu(-1, this.getString(R.string.czujnik_ruchu), "drawable/pictogram_czujnik_ruchu_a", ExtaFreeType.RCR01.toString(),"", "", 0));
		menuList.add(new Menu(-1, this.getString(R.string.czujnik_temperatury), "drawable/pictogram_czujnik_temp", ExtaFreeType.RCL01.toString(),"", "", 0));
		menuList.add(new Menu(-1, this.getString(R.string.czujnik_luxow), "drawable/pictogram_czujnik_lux", ExtaFreeType.RCL01.toString(),"", "", 0));
		menuList.add(new Menu(-1, this.getString(R.string.czujnik_drzwiowy), "drawable/pictogram_czujnik_drzwi_z", ExtaFreeType.RCK01.toString(),"", "", 0));
		menuList.add(new Menu(-1, this.getString(R.string.czujnik_dzwonek), "drawable/pictogram_czujnik_dzwonek_s", ExtaFreeType.RND01.toString(),"", "", 0));
		menuList.add(new Menu(-1, this.getString(R.string.czujnik_zalania), "drawable/pictogram_czujnik_zalania_s",ExtaFreeType.RCZ01.toString(), "", "", 0));
		ListView listView = (ListView) this.findViewById(R.id.listView);
		Menu[] menuData = menuList.toArray(new Menu[menuList.size()]);
		MenuAdapter adapter =  new MenuAdapter(this, R.layout.menu_item, menuData);
		listView.setAdapter(adapter);
 
		final NewSensorActivity activity = this;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) { 
				final Dialog dialog = new Dialog(activity); 
				// The shared field is updated before the search starts so that both endSearching
				// methods dismiss this dialog.
				cloningDialog = dialog;
				dialog.setContentView(R.layout.dialog_cloning);
	            dialog.setTitle(NewSensorActivity.this.getString(R.string.czujnik_oczekiwanie)); 
	            dialog.setCancelable(false);	            
	            ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.cloningProgressBar);
		        progressBar.setIndeterminate(true);
		        Button button = (Button) dialog.findViewById(R.id.cloningDialogButton);
		        button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						endSearching();
					}
		        });
	            dialog.show();
	            listItem = position;
	            // czujnik temperatury: wyszukiwanie także typów RCT01 i RND01_
	            if(position == 1){
	            	// Only the temperature row uses the three-code overload; row 2 carries the
	            	// same RCL01 code but searches for it alone.
	            	startSearching(ExtaFreeType.valueOf(menuList.get(position).getActivity()).getCode(), ExtaFreeType.RCT01.getCode(), ExtaFreeType.RND01_.getCode());
	            }else{
	            	startSearching(ExtaFreeType.valueOf(menuList.get(position).getActivity()).getCode());
	            }
			}
			
		});
	}
	
	/**
	 * The stop command is sent on a new thread, off the UI thread, while the dialog is dismissed
	 * at once without waiting for that command.
	 */
	private void endSearching() {
		Thread thread = new Thread(new Runnable(){
			@Override
		    public void run() {
		    	Model.getInstance().getConnectionThread().endSearchingForSensors();
		    }
		});
		thread.start();
		if (cloningDialog != null)
			cloningDialog.dismiss();
	}
	
	/**
	 * Each startSearching overload starts one thread and returns at once; any sensor found is
	 * reported later through newMessage.
	 */
	private void startSearching(final byte b) {
		Thread thread = new Thread(new Runnable(){
			@Override
		    public void run() {
		    	Model.getInstance().getConnectionThread().startSearchingForSensors(b);
		    }
		});
		thread.start();
	}
	
	
	private void startSearching(final byte type1, final byte type2) {
		Thread thread = new Thread(new Runnable(){
			@Override
		    public void run() {
		    	Model.getInstance().getConnectionThread().startSearchingForSensors(type1, type2);
		    }
		});
		thread.start();
	}
	
	private void startSearching(final byte type1, final byte type2, final byte type3) {
		Thread thread = new Thread(new Runnable(){
			@Override
		    public void run() {
		    	Model.getInstance().getConnectionThread().startSearchingForSensors(type1, type2, type3);
		    }
		});
		thread.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground stops the search; the listener is not removed here and onResume
		// simply sets it again.
		endSearching();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-registers this activity on every resume so that newMessage receives found-sensor
		// messages.
		Model.getInstance().getConnectionThread().setListener(this);
	}

	
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		return true;
	}
	
	/**
	 * Row index to sensor kind: 0 MOVE, 1 TEMP, 2 LUX, 3 DOOR, 4 DOORBELL, and any other value
	 * FLOOD. For example, listItem 5 gives FLOOD. The sensor gets id 0, the default new-sensor
	 * name and the found frame data.
	 */
	private void endSearching(final byte[] data) {
		Sensor s;
		if (listItem == 0) 
			s = new Sensor(0, getString(R.string.czujnik_nowy), "",
				MenuElement.Type.SENSOR, Sensor.SensorType.MOVE, data);
		else if (listItem == 1) 
			s = new Sensor(0, getString(R.string.czujnik_nowy), "",
				MenuElement.Type.SENSOR, Sensor.SensorType.TEMP, data);
		else if (listItem == 2) 
			s = new Sensor(0, getString(R.string.czujnik_nowy), "",
				MenuElement.Type.SENSOR, Sensor.SensorType.LUX, data);
		else if (listItem == 3) 
			s = new Sensor(0, getString(R.string.czujnik_nowy), "",
				MenuElement.Type.SENSOR, Sensor.SensorType.DOOR, data);
		else if (listItem == 4) 
			s = new Sensor(0, getString(R.string.czujnik_nowy), "",
				MenuElement.Type.SENSOR, Sensor.SensorType.DOORBELL, data);
		else
			s = new Sensor(0, getString(R.string.czujnik_nowy), "",
				MenuElement.Type.SENSOR, Sensor.SensorType.FLOOD, data);
		
		// The background thread first stops the search and then saves the sensor data; the list
		// update, saveChanges and finish below do not wait for it.
		Thread thread = new Thread(new Runnable(){
			@Override
		    public void run() {
				Model.getInstance().getConnectionThread().endSearchingForSensors();
				Model.getInstance().getConnectionThread().saveSensor(data);
			}
		});
		thread.start();
		// The sensor is added to the in-memory list before saveChanges, so it is included in what
		// is saved.
		Model.getInstance().getUserBase().getUserBase().getSensorList().add(s);
		cloningDialog.dismiss();
		saveChanges();
		finish();
	}

	public void cancelButtonClicked(View view) {
		finish();
	}

	@Override
	public void newMessage(final Message msg) {
		super.newMessage(msg);
		if(msg.getType() == Message.Type.GET_FOUND_SENSOR){
			// Dialogs must be built on the UI thread, so the handling is posted there.
			runOnUiThread(new Runnable() {
	       		@Override
	       		public void run() {
	       			byte ba[] = msg.getFrame().getData();
					// Serial is taken from bytes 4 and 5 in that order and the type from byte 3,
					// so the frame data must hold at least six bytes.
					byte serial[] = {ba[4], ba[5]}; 
					String serialString = ConnectionThread.toHexString(serial);
					String typeString = ExtaFreeType.getName(ba[3]);	
					
					new AlertDialog.Builder(NewSensorActivity.this)
					.setTitle(getString(R.string.czujnik_nowy))
							.setMessage(getString(R.string.czujnik_nowy_1)+ serialString + getString(R.string.czujnik_nowy_2) + typeString  + getString(R.string.czujnik_nowy_3))	
							.setCancelable(false)
							.setPositiveButton(getString(R.string.tak),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											// The whole frame data is passed on, not just the
											// serial.
											endSearching(msg.getFrame().getData());
											dialog.cancel();
										}
									})
							.setNegativeButton(getString(R.string.nie),				
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											
											// Declining only closes this dialog; the search
											// continues and the waiting dialog stays open for
											// further results.
											dialog.cancel();
										}
							}).show();
	       		
	       		}
	       	});
		}
	}
}
