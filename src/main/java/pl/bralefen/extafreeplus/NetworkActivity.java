/*
 * Edits the gateway's network settings: DHCP or static addressing, the device name, and the remote
 * access address and port. The fields cache the last values reported by the gateway. getInfo
 * requests a status on a worker thread. newMessage parses the STATUS reply into the fields and
 * stores the remote settings in the "RemotePreferences" shared preferences, and refresh copies the
 * fields into the form and shows or hides its rows. changeButtonClicked reads the form back into
 * the fields, validates them, sends them on a worker thread followed by a new status request, and
 * shows a restart notice when addressing changed. Replies reach this screen only while it is
 * registered as the connection listener, between onResume and onPause.
 */
package pl.bralefen.extafreeplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.Toast;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.GateStatus;
import pl.bralefen.extafreeplus.model.connection.Message;

/**
 * Kontener widoku Network do ustawiania parametrów sieciowych bramy
 *
 */
public class NetworkActivity extends ParentActivity implements ConnectionListener {

	/**
	 * Mirrors the DHCP checkbox; when it is true the IP, mask and gate rows are hidden and those
	 * values are not validated.
	 */
	private boolean dhcp = false;
	private String ip = "";
	private String gate = "";
	private String mask = "";

	private boolean remote = false;
	private String remoteIp = "";
	private String remotePort = "";
	private String name = "";
	/**
	 * Set when DHCP or any static address field changes; changeButtonClicked shows the restart
	 * notice once and then clears the flag.
	 */
	private boolean restartNecessary = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network);

		CheckBox dhcpCheckBox = (CheckBox)findViewById(R.id.dhcpCheckBox);
		dhcpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only a real change sets the flag. When refresh syncs the box with
				// setChecked(dhcp), the field already equals the new state, so that call does not
				// mark a restart.
				if (dhcp != isChecked) {
					restartNecessary = true;
				} 

				dhcp = isChecked;
				refresh();
			}
		});

		CheckBox remoteCheckBox = (CheckBox)findViewById(R.id.remoteCheckBox);
		remoteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				remote = isChecked;
				refresh();
			}
		});

		EditText t = (EditText) findViewById(R.id.remotePortEditText);
		// The InputFilterMinMax bounds are 0 and 65535, the port number range.
		t.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		t.setFilters(new InputFilter[]{ new InputFilterMinMax(0, 65535)});

		// The status reply arrives asynchronously, so this first refresh shows the empty initial
		// fields until the STATUS message is handled.
		getInfo();
		refresh();
	}

	public void getInfo() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The network call runs off the UI thread, and the answer comes back through
				// newMessage as a STATUS message.
				Model.getInstance().getConnectionThread().getStatus();
			}
		});
		thread.start();
	}

	/**
	 * Rewrites every text box from the cached fields, so unsaved edits in the form are replaced
	 * each time it runs, for example after a checkbox is toggled.
	 */
	public void refresh() {
		TableRow ipRow = (TableRow)findViewById(R.id.ipTableRow);
		TableRow maskRow = (TableRow)findViewById(R.id.maskTableRow);
		TableRow gateRow = (TableRow)findViewById(R.id.gateTableRow);

		EditText ipText = (EditText) findViewById(R.id.ipEditText);
		EditText maskText = (EditText) findViewById(R.id.maskEditText);
		EditText gateText = (EditText) findViewById(R.id.gateEditText);

		if (dhcp) {
			ipRow.setVisibility(View.GONE);
			maskRow.setVisibility(View.GONE);
			gateRow.setVisibility(View.GONE);
		} else {
			ipRow.setVisibility(View.VISIBLE);
			maskRow.setVisibility(View.VISIBLE);
			gateRow.setVisibility(View.VISIBLE);
		}

		ipText.setText(ip);
		maskText.setText(mask);
		gateText.setText(gate);

		EditText nameText = (EditText) findViewById(R.id.nameEditText);
		nameText.setText(name);

		TableRow remoteIpRow = (TableRow)findViewById(R.id.remoteIpTableRow);
		TableRow remotePortRow = (TableRow)findViewById(R.id.remotePortTableRow);

		EditText remoteIpText = (EditText) findViewById(R.id.remoteIpEditText);
		EditText remotePortText = (EditText) findViewById(R.id.remotePortEditText);

		if (!remote) {
			remoteIpRow.setVisibility(View.GONE);
			remotePortRow.setVisibility(View.GONE);
		} else {
			remoteIpRow.setVisibility(View.VISIBLE);
			remotePortRow.setVisibility(View.VISIBLE);

			// The remote texts are rewritten only while their rows are visible.
			remoteIpText.setText(remoteIp);
			remotePortText.setText(remotePort);
		}

		CheckBox dhcpCheckBox = (CheckBox)findViewById(R.id.dhcpCheckBox);
		CheckBox remoteCheckBox = (CheckBox)findViewById(R.id.remoteCheckBox);

		// setChecked fires the listener, which calls refresh again, so it is called only when the
		// box disagrees with the field.
		if (dhcpCheckBox.isChecked() != dhcp)
			dhcpCheckBox.setChecked(dhcp);
		if (remoteCheckBox.isChecked() != remote)
			remoteCheckBox.setChecked(remote);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with setListener in onResume.
		Model.getInstance().getConnectionThread().deleteListener();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity for gateway replies, and newMessage passes each reply to
		// ParentActivity first.
		Model.getInstance().getConnectionThread().setListener(this);
	}

	public void cancelButtonClicked(View view) {
		finish();
	}

	/**
	 * Action to press change button: validates and sends the network settings
	 *
	 * @param view instance of view
	 */
	public void changeButtonClicked(View view) {

		EditText ipText = (EditText) findViewById(R.id.ipEditText);
		EditText maskText = (EditText) findViewById(R.id.maskEditText);
		EditText gateText = (EditText) findViewById(R.id.gateEditText);

		EditText remoteIpText = (EditText) findViewById(R.id.remoteIpEditText);
		EditText remotePortText = (EditText) findViewById(R.id.remotePortEditText);

		// The fields are overwritten before validation, so a rejected value stays cached and
		// reappears on the next refresh. restartNecessary also stays set after an early return, so
		// the notice shows on the next successful send.
		String newIp = ipText.getText().toString();
		if (!ip.equals(newIp)) {
			ip = newIp;
			restartNecessary = true;
		}

		String newMask = maskText.getText().toString();
		if (!mask.equals(newMask)) {
			mask = newMask;
			restartNecessary = true;
		}

		String newGate = gateText.getText().toString();
		if (!gate.equals(newGate)) {
			gate = newGate;
			restartNecessary = true;
		}

		// The remote values and the name are taken without marking a restart.
		remoteIp = remoteIpText.getText().toString();
		remotePort = remotePortText.getText().toString();

		EditText nameText = (EditText) findViewById(R.id.nameEditText);
		name = nameText.getText().toString();

		// With DHCP on, the static values are sent unchecked.
		if (!dhcp) {
			if (!isValidIp(ip)) {
				Toast.makeText(this, getString(R.string.network_niepoprawne_ip), Toast.LENGTH_SHORT).show();
				return;
			}

			if (!isValidIp(mask)) {
				Toast.makeText(this, getString(R.string.network_niepoprawna_maska), Toast.LENGTH_SHORT).show();
				return;
			}

			if (!isValidIp(gate)) {
				Toast.makeText(this, getString(R.string.network_niepoprawna_brama), Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// The port is checked only by the input filter set in onCreate.
		if (remote) {
			if (!isValidIp(remoteIp)) {
				Toast.makeText(this, getString(R.string.network_niepoprawne_zdalne_ip), Toast.LENGTH_SHORT).show();
				return;
			}
		}

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The three settings calls and the status request run in this order on one worker
				// thread, and the status reply redraws the form with what the gateway now reports.
				Model.getInstance().getConnectionThread().setIpOptions(dhcp, ip, mask, gate);
				Model.getInstance().getConnectionThread().setRemoteIpOptions(remote, remoteIp, remotePort);
				Model.getInstance().getConnectionThread().setDeviceName(name);

				Model.getInstance().getConnectionThread().getStatus();

			};
		});
		thread.start();

		// The notice is shown as soon as the send starts, not after the gateway confirms it.
		if (restartNecessary) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.network_konieczny_restart))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

			restartNecessary = false;
		}
	}

	/**
	 * Check whether IP format is correct
	 *
	 * @param ip IP to check
	 * @return true if IP has correct format
	 */
	public static boolean isValidIp(String ip) {
		return  ip.length() >= 7 && ip.substring(0, 1).matches("[0-9]") && ip.split("\\.").length-1 == 3;
	}

	@Override
	public void newMessage(final Message msg) {
		super.newMessage(msg);
		// s stays empty in the STATUS branch, so that branch's toast check shows nothing and only
		// refresh runs.
		String s = "";

		if (msg.getType() == Message.Type.STATUS) {
			// newMessage may be called off the UI thread, which is why every UI step below goes
			// through runOnUiThread.
			final GateStatus status = new GateStatus(msg.getFrame().getData());

			dhcp = status.isDhcp();
			ip = status.getIp();
			mask = status.getMask();
			gate = status.getGate();

			name = status.getName();

			remote = status.isRemote();
			remoteIp = status.getRemoteIp();
			remotePort = status.getRemotePort();

			final Context activity = this;

			runOnUiThread(new Runnable() {
				public void run() {
					// Stores the keys "remoteIp", "remotePort", "remote", "remoteSerial" and
					// "remoteName"; the serial comes from the connection thread, not from the
					// status frame, and commit writes synchronously.
					SharedPreferences preferences = activity.getSharedPreferences("RemotePreferences", MODE_PRIVATE);
					SharedPreferences.Editor preferencesEditor = preferences.edit();

					preferencesEditor.putString("remoteIp", status.getRemoteIp());
					preferencesEditor.putString("remotePort", status.getRemotePort());
					preferencesEditor.putBoolean("remote", status.isRemote());
					preferencesEditor.putString("remoteSerial", Model.getInstance().getConnectionThread().getSerialNumber());
					preferencesEditor.putString("remoteName", status.getName());

					preferencesEditor.commit();

					Log.i("SAVED", status.getRemoteIp());
				};
			});

			final String toastText = s;

			runOnUiThread(new Runnable() {
				public void run() {
					if (!toastText.equals("")) {
						Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
					}
					refresh();
				};
			});

		} else if (msg.getType() == Message.Type.IP_OPTIONS) {
			// Each remaining branch maps one reply type to a success or error toast, then calls
			// refresh to redraw the form from the cached fields.
			s = getString(R.string.network_ustawiono_ip);

			final Context activity = this;
			final String toastText = s;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!toastText.equals("")) {
						Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
					}
					refresh();
				}
			});

		} else if (msg.getType() == Message.Type.IP_OPTIONS_ERROR) {
			s = getString(R.string.network_nie_ustawiono_ip);

			final Context activity = this;
			final String toastText = s;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!toastText.equals("")) {
						Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
					}
					refresh();
				}
			});

		} else if (msg.getType() == Message.Type.DEVICE_NAME) {
			s = getString(R.string.network_ustawiono_nazwe);

			final Context activity = this;
			final String toastText = s;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!toastText.equals("")) {
						Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
					}
					refresh();
				}
			});

		} else if (msg.getType() == Message.Type.DEVICE_NAME_ERROR) {
			s = getString(R.string.network_nie_ustawiono_nazwy);

			final Context activity = this;
			final String toastText = s;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!toastText.equals("")) {
						Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
					}
					refresh();
				}
			});

		} else if (msg.getType() == Message.Type.REMOTE_OPTIONS_SAVED) {
			s = getString(R.string.network_ustawiono_zdalne);

			final Context activity = this;
			final String toastText = s;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!toastText.equals("")) {
						Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
					}
					refresh();
				}
			});

		} else if (msg.getType() == Message.Type.REMOTE_OPTIONS_NOT_SAVED) {
			s = getString(R.string.network_nie_ustawiono_zdalnych);

			final Context activity = this;
			final String toastText = s;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!toastText.equals("")) {
						Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
					}
					refresh();
				}
			});

		}
	}
}
