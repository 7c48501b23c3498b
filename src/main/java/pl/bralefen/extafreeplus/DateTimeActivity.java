/*
 * Lets the user read and set the controller's clock. onCreate and the refresh button request a
 * status on a new thread. The STATUS reply fills both buttons, the five date-time fields and a
 * status text, and keeps the parsed GateStatus so the pickers open at the controller's values. The
 * pickers change only the local fields and labels; the change button sends all five fields through
 * setDateTime. A TIME_CHANGED or TIME_NOT_CHANGED reply shows a toast.
 */
package pl.bralefen.extafreeplus;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import pl.bralefen.extafreeplus.dialogs.DateDialog;
import pl.bralefen.extafreeplus.dialogs.TimeDialog;
import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.GateStatus;
import pl.bralefen.extafreeplus.model.connection.Message;

public class DateTimeActivity extends ParentActivity implements
		ConnectionListener {

	Button dateButton;
	Button timeButton;
	/**
	 * A default-built status until the first STATUS reply. Pickers opened before that start from
	 * this object's values.
	 */
	GateStatus status = new GateStatus();

	/**
	 * These are the values sent by changeButtonClicked. They start at 0 and hold whichever came
	 * last: a STATUS reply or an OK in a picker.
	 */
	private int hour = 0;
	private int minute = 0;
	private int day = 0;
	private int month = 0;
	private int year = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_date_time);
		dateButton = (Button) findViewById(R.id.dateButton);
		timeButton = (Button) findViewById(R.id.timeButton);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Model.getInstance().getConnectionThread()
						.getStatus();
			}
		});
		thread.start();
	}

	/**
	 * Every part is zero-padded to two digits: hour 7 and minute 5 show as "07:05". A year of more
	 * than two digits is printed in full.
	 */
	public void refresh() {
		timeButton
				.setText(String.format("%02d", hour) + ":" + String.format("%02d", minute));
		dateButton.setText(String.format("%02d", day) + "/" + String.format("%02d",month) + "/"
				+ String.format("%02d", year));
	}

	@Override
	protected void onPause() {
		super.onPause();
		Model.getInstance().getConnectionThread()
		.deleteListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Model.getInstance().getConnectionThread()
		.setListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void newMessage(final Message msg) {
		super.newMessage(msg);
		if (msg.getType() == Message.Type.STATUS) {
			// Parsed on the calling thread, but the fields are assigned inside the UI runnable.
			// They are therefore written on the same thread as the picker handlers.
			final GateStatus status = new GateStatus(msg.getFrame().getData());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					timeButton.setText(String.format("%02d", status.getHour())
							+ ":" + String.format("%02d", status.getMinute()));
					dateButton.setText(String.format("%02d",
							status.getDay())
							+ "/"
							+ String.format("%02d",
									status.getMonth())
							+ "/"
							+ String.format("%02d",
									status.getYear()));
					hour = status.getHour();
					minute = status.getMinute();
					day = status.getDay();
					month = status.getMonth();
					year = status.getYear();
					TextView tv = (TextView) findViewById(R.id.statusTextView);
					tv.setText(status.toString());
				}
			});
			// The status field is replaced right away, while the runnable above works on its own
			// final reference.
			this.status = status;
		} else if (msg.getType() == Message.Type.TIME_CHANGED) {
			final DateTimeActivity activity = this;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, getString(R.string.date_time_zmieniono), Toast.LENGTH_SHORT).show();
				}
			});
		} else if (msg.getType() == Message.Type.TIME_NOT_CHANGED) {
			final DateTimeActivity activity = this;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, getString(R.string.date_time_nie_zmieniono), Toast.LENGTH_SHORT).show();
				}
			});
		}

	}

	/**
	 * The picker opens at the last controller status, not at hour and minute. A second edit
	 * therefore starts again from the controller's time. The OK listener is set after show() and
	 * replaces whatever the dialog's button had.
	 */
	public void timeButtonClicked(View view) {
		final TimeDialog dialog = new TimeDialog(this, 
				getString(R.string.date_time_ustaw_czas), status.getHour(), status.getMinute());
		dialog.show();
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hour = dialog.getCurrentHour();
				minute = dialog.getCurrentMinute();
				refresh();
				dialog.dismiss();
			}
		});
	}

	/**
	 * Like the time picker, this opens at the last status's day, month and year. Only OK copies
	 * the picked values into the fields.
	 */
	public void dateButtonClicked(View view) {
		final DateDialog dialog = new DateDialog(this, getString(R.string.date_time_ustaw_date), status.getDay(), status.getMonth(), status.getYear());
		dialog.show();
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				day = dialog.getCurrentDay();
				month = dialog.getCurrentMonth();
				year = dialog.getCurrentYear();
				refresh();
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Sends the current local fields without checking them. Before any status reply or picker
	 * choice, all five are still 0.
	 */
	public void changeButtonClicked(View view) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Model.getInstance().getConnectionThread()
				.setDateTime(hour, minute, day, month, year);
			}
		});
		thread.start();
	}
	
	/**
	 * Same request as in onCreate; the reply is handled in newMessage.
	 */
	public void refreshButtonClicked(View view) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Model.getInstance().getConnectionThread()
						.getStatus();
			}
		});
		thread.start();
	}
	
	public void cancelButtonClicked(View view) {
		finish();
	}
}
