/*
 * A screen for finding new sensors and dumping the raw state of known ones. The search button
 * toggles between starting and ending a sensor search on the connection thread, and each press
 * uses a new thread. A GET_FOUND_SENSOR message opens a confirmation dialog showing the serial,
 * button number and transmitter type; "Tak" passes the raw frame data to saveSensor. A
 * GET_SENSORS_STATE message is printed as hex, one 14-byte record per line.
 */
package pl.bralefen.extafreeplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.ConnectionThread;
import pl.bralefen.extafreeplus.model.connection.Message;

public class CzujnikStaraActivity extends Activity implements ConnectionListener {

	private enum Mode {
		FINDING_SENSORS, SENSORS_STATE
	};

	/**
	 * Starts as SENSORS_STATE, so the first press of the search button starts a search and the
	 * next press ends it.
	 */
	Mode mode = Mode.SENSORS_STATE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_czujnik_stara);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Model.getInstance().getConnectionThread()
				.setListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.czujnik, menu);
		return true;
	}

	/**
	 * The mode flips on the UI thread before the background call runs. The button's meaning
	 * therefore follows presses, not the outcome of the connection call.
	 */
	public void searchCzujnikButton(View view) {
		if (mode != Mode.FINDING_SENSORS) {
			mode = Mode.FINDING_SENSORS;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Model.getInstance().getConnectionThread()
							.startSearchingForSensors();
				}
			});
			thread.start();
		} else {
			mode = Mode.SENSORS_STATE;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Model.getInstance().getConnectionThread()
							.endSearchingForSensors();
				}
			});
			thread.start();
		}
	}

	public void refreshCzujnikButton(View view) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Model.getInstance().getConnectionThread()
						.getSensorsState();
			}
		});
		thread.start();
	}

	@Override
	public void newMessage(final Message msg) {
		if (msg.getType() == Message.Type.GET_FOUND_SENSOR) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					byte[] ba = msg.getFrame().getData();
					// The serial is frame bytes 0 and 1 in swapped order: data 0x34, 0x12 gives
					// {0x12, 0x34} for toHexString. Byte 3 is the button number and byte 2 the
					// transmitter type, so the data must hold at least 4 bytes.
					byte[] serial = { ba[1], ba[0] };
					String serialString = ConnectionThread
							.toHexString(serial);
					StringBuilder buttonString = new StringBuilder();
					StringBuilder typeString = new StringBuilder();
					// With %x, Formatter prints a negative byte as its unsigned value, so 0xFF
					// shows as "ff". The trailing space is kept in the message.
					buttonString.append(String.format("%x ", ba[3]));
					typeString.append(String.format("%x ", ba[2]));
					new AlertDialog.Builder(CzujnikStaraActivity.this)
							.setTitle("Nowy czujnik")
							.setMessage(
									"Otrzymano nowy czujnik:\nnr seryjny: "
											+ serialString + ", \nprzycisk nr.: "
											+ buttonString + ", \ntyp nadajnika:"
											+ typeString + ". \nCzy chcesz zapisac?")
							.setCancelable(false)
							.setPositiveButton("Tak",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											// saveSensor gets the whole frame data array, not the
											// decoded fields, and runs off the UI thread.
											Thread thread = new Thread(new Runnable() {
												@Override
												public void run() {
													Model.getInstance()
															.getConnectionThread()
															.saveSensor(
																	msg.getFrame()
																			.getData());
												}
											});
											thread.start();
										}
									})
							.setNegativeButton("Nie",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									}).show();
				}
			});
		} else if (msg.getType() == Message.Type.GET_SENSORS_STATE) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView text = (TextView) findViewById(R.id.textView1);
					byte[] data = msg.getFrame().getData();
					String s = "";
					// The data is cut into 14-byte records, so 28 bytes give two lines. If the
					// length is not a multiple of 14, arraycopy throws IndexOutOfBoundsException
					// on the last, partial record.
					for (int i = 0; i < data.length; i += 14) {
						byte[] part = new byte[14];
						System.arraycopy(data, i, part, 0, 14);
						s += ConnectionThread.toHexString(part) + "\n";
					}
					text.setText(s);
				}
			});
		}
	}
}
