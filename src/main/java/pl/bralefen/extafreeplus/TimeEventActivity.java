/*
 * Shows one time event fetched from the controller and lets an admin edit it before sending it
 * back. onCreate reads the event id from the intent and requests the event on a background thread;
 * the reply reaches newMessage, which builds timeEvent and posts refresh to the UI thread. Each
 * dialog handler only changes the in-memory timeEvent and calls refresh; nothing is sent until
 * changeButtonClicked runs updateCzasowe, whose edited or not-edited reply is shown as a toast.
 * Replies arrive only while onResume has registered this activity as the connection thread's
 * listener, until onPause removes it. The scene and buttons actions pass timeEvent to
 * SequenceActivity through the Model singleton.
 */
package pl.bralefen.extafreeplus;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.List;

import pl.bralefen.extafreeplus.dialogs.DateDialog;
import pl.bralefen.extafreeplus.dialogs.EventTypeDialog;
import pl.bralefen.extafreeplus.dialogs.Month2Dialog;
import pl.bralefen.extafreeplus.dialogs.MonthDialog;
import pl.bralefen.extafreeplus.dialogs.TimeDialog;
import pl.bralefen.extafreeplus.dialogs.WeekDialog;
import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.TimeEvent;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.Message;

public class TimeEventActivity extends ParentActivity implements ConnectionListener {

	/**
	 * Id of the event to load, read from the "eventId" extra; stays -1 if the extra cannot be
	 * read.
	 */
	private int eventId;
	/**
	 * Null until the GET_TIME_EVENT reply is parsed, which is why every click handler checks it
	 * before use.
	 */
	private TimeEvent timeEvent;
	
	public TimeEventActivity() {
		eventId = -1;
		timeEvent = null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zdarzenia_czasowe);
		final TimeEventActivity activity = this;
	
		((TextView)findViewById(R.id.czasoweName)).setText("--");
		
		// If there are no extras, getExtras returns null and getInt throws, so the exception is
		// caught and the activity is closed.
		try {
			eventId = getIntent().getExtras().getInt("eventId");
		} catch (Exception e) {
			System.out.println(e.getMessage());
			finish();
		}
		
		// The request runs off the UI thread; its result comes back as a message to newMessage,
		// not as a return value.
		Thread th = new Thread(new Runnable() {
			public void run() {
				Model.getInstance().getConnectionThread().getZdarzenieCzasoweWithNames(activity, eventId);
			}});
		th.start();
		
		// For non-admin users every editing control is disabled here, and the click handlers below
		// also check isAdmin, so no edit dialog opens for them.
		if (!Model.getInstance().getConnectionThread().getUser().isAdmin()) {
			final ToggleButton activeButton = (ToggleButton) findViewById(R.id.activeButton);
			activeButton.setClickable(false);
			activeButton.setEnabled(false);
			
			Button timeButton = (Button) findViewById(R.id.timeButton);
			timeButton.setClickable(false);
			timeButton.setEnabled(false);
			
			Button date1Button = (Button) findViewById(R.id.date1Button);
			date1Button.setClickable(false);
			date1Button.setEnabled(false);
			
			Button typeButton = (Button) findViewById(R.id.typeButton);
			typeButton.setClickable(false);
			typeButton.setEnabled(false);
			
			Button date2Button = (Button) findViewById(R.id.date2Button);
			date2Button.setClickable(false);
			date2Button.setEnabled(false);
			
			Button weekButton = (Button) findViewById(R.id.weekButton);
			weekButton.setClickable(false);
			weekButton.setEnabled(false);
			
			Button monthButton = (Button) findViewById(R.id.monthButton);
			monthButton.setClickable(false);
			monthButton.setEnabled(false);
			
			Button month2Button = (Button) findViewById(R.id.month2Button);
			month2Button.setClickable(false);
			month2Button.setEnabled(false);
			
		}
		// The change button is hidden and both trigger checkboxes are disabled for non-admins, so
		// they cannot send edits or switch triggers.
		if (!Model.getInstance().getConnectionThread().getUser().isAdmin()) {
			ImageButton changeButton = (ImageButton) findViewById(R.id.changeButton);
			changeButton.setVisibility(View.GONE);
			
	    	CheckBox czasowoCheckBox = (CheckBox) findViewById(R.id.czasowoCheckBox);
	    	czasowoCheckBox.setEnabled(false);
			
	    	CheckBox przyciskiCheckBox = (CheckBox) findViewById(R.id.przyciskiCheckBox);
	    	przyciskiCheckBox.setEnabled(false);
		}
	}
	
	@Override 
	protected void onResume() {
		super.onResume();
		Model.getInstance().getConnectionThread().setListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Model.getInstance().getConnectionThread().deleteListener();
	}
	
	/**
	 * Copies every field of timeEvent into the views and reattaches the listeners, replacing those
	 * set by the previous call; it is called after each load and each local edit.
	 */
	private void refresh() {
		if (timeEvent == null) Log.i("REFRESH", "null");
		if (timeEvent != null) {
			Log.i("REFRESH", timeEvent.toString());
			TextView nameText = (TextView) findViewById(R.id.czasoweName);
			nameText.setText(timeEvent.getName());
			
			// Type codes start at 1, so code minus one indexes the array; the type button and row
			// visibility change only for events run from the clock.
			String typeName[] = getResources().getStringArray(R.array.zdarzeniaCzasowe);
			if (timeEvent.isRunFromClock()) {
				Button typeButton = (Button) findViewById(R.id.typeButton);
				typeButton.setText(typeName[timeEvent.getEventType().getCode()-1]);
				updateVisibilityOfType();
			}
			Button timeButton = (Button) findViewById(R.id.timeButton);
			// Each part is zero-padded to two digits, e.g. hour 7 and minute 5 give "07:05"; the
			// dates use the same padding, e.g. 3, 9, 24 give "03/09/24".
			timeButton.setText(String.format("%02d", timeEvent.getHour()) + ":" + String.format("%02d", timeEvent.getMinute()));
			
			Button dateButton = (Button)findViewById(R.id.date1Button);
			dateButton.setText(String.format("%02d", timeEvent.getDay()) + "/" + String.format("%02d", timeEvent.getMonth()) + "/" + String.format("%02d", timeEvent.getYear()));
			
			Button date2Button = (Button)findViewById(R.id.date2Button);
			date2Button.setText(String.format("%02d", timeEvent.getDay2()) + "/" + String.format("%02d", timeEvent.getMonth2()) + "/" + String.format("%02d", timeEvent.getYear2()));
			
			Button weekButton = (Button)findViewById(R.id.weekButton);
			List<Integer> weekList = timeEvent.getDaysOfWeek();
			String weekString = "";
			// Days 1 to 7 are checked in a fixed order, so the label lists them in ascending order
			// whatever order the list holds them in.
			if (weekList.contains(1)) weekString = weekString + getString(R.string.zdarzenia_poniedzialek_1);
			if (weekList.contains(2)) weekString = weekString + getString(R.string.zdarzenia_wtorek_1);
			if (weekList.contains(3)) weekString = weekString + getString(R.string.zdarzenia_sroda_1);
			if (weekList.contains(4)) weekString = weekString + getString(R.string.zdarzenia_czwartek_1);
			if (weekList.contains(5)) weekString = weekString + getString(R.string.zdarzenia_piatek_1);
			if (weekList.contains(6)) weekString = weekString + getString(R.string.zdarzenia_sobota_1);
			if (weekList.contains(7)) weekString = weekString + getString(R.string.zdarzenia_niedziela_1);
			weekButton.setText(weekString);
			
			Button monthButton = (Button)findViewById(R.id.monthButton);
			List<Integer> monthList = timeEvent.getDaysOfMonth();
			String monthString = "";
			// Each day is followed by a space, e.g. the list [1, 15] gives "1 15 ".
			for (int i=0; i<monthList.size(); ++i) {
				monthString = monthString + monthList.get(i) + " ";
			}
			monthButton.setText(monthString);
			
			Button month2Button = (Button)findViewById(R.id.month2Button);
			month2Button.setText(timeEvent.getDayOfMonth() + " - " + timeEvent.getDayOfMonth2());
			
			final ToggleButton activeButton = (ToggleButton) findViewById(R.id.activeButton);
			activeButton.setChecked(timeEvent.isActive());
			// The toggle changes only the local event; the new state reaches the controller only
			// when the change button sends the event.
			activeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					timeEvent.setActive(activeButton.isChecked());
				}
			});
			

			CheckBox czasowoCheckBox = (CheckBox) findViewById(R.id.czasowoCheckBox);
			// The state check makes the listener do nothing when refresh itself calls setChecked
			// with the state the event already has. Turning the trigger off sets the type to NONE,
			// and turning it on sets it to ONE, before the views are redrawn.
			czasowoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (timeEvent.isRunFromClock() != isChecked) {
						timeEvent.setRunFromClock(isChecked);
						if (isChecked == false) timeEvent.setEventType(TimeEvent.Type.NONE);
						else timeEvent.setEventType(TimeEvent.Type.ONE);
						refresh();
					}
				}
			});
			TableLayout czasoweRow = (TableLayout) findViewById(R.id.czasowoTableLayout);
	    	// The clock settings table is shown only while the event runs from the clock.
	    	if (timeEvent.isRunFromClock() == true) {
	    		czasoweRow.setVisibility(View.VISIBLE);
	    	}
	    	else czasoweRow.setVisibility(View.GONE);
	    	// This syncs the checkbox with a loaded event; the listener then sees matching state
	    	// and does not refresh again.
	    	if (timeEvent.isRunFromClock() == true && czasowoCheckBox.isChecked() == false) {
	    		czasowoCheckBox.setChecked(true);
	    	}
			
			
	    	CheckBox przyciskiCheckBox = (CheckBox) findViewById(R.id.przyciskiCheckBox);
	    	przyciskiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Same guard as the clock checkbox; unchecking also empties the button list,
					// so the table below can hide.
					if (timeEvent.isRunFromButtons() != isChecked) {
						timeEvent.setRunFromButtons(isChecked);
						if (isChecked == false) timeEvent.getButtonSequence().getListOfButtons().clear();
						refresh();
					}
				}
			});
			TableLayout przyciskiRow = (TableLayout) findViewById(R.id.przyciskiTableLayout);
	    	// The buttons table stays visible if either the flag is set or buttons remain in the
	    	// sequence.
	    	if (timeEvent.isRunFromButtons() == false && timeEvent.getButtonSequence().getListOfButtons().size()<=0) {
	    		przyciskiRow.setVisibility(View.GONE);
	    	}
	    	else przyciskiRow.setVisibility(View.VISIBLE);
			
	    	// If buttons exist, the checkbox is ticked. When the flag was still false, the
	    	// listener then sets it and runs refresh once more.
	    	if (timeEvent.getButtonSequence().getListOfButtons().size()>0 && przyciskiCheckBox.isChecked() == false) {
	    		przyciskiCheckBox.setChecked(true);
	    	}
		}
	}
	
	/**
	 * Sends the whole local timeEvent on a background thread. The result arrives in newMessage as
	 * CZASOWE_EDITED or CZASOWE_NOT_EDITED.
	 */
	private void updateCzasowe() {
		final TimeEventActivity activity = this;
		Thread th = new Thread(new Runnable() {
			public void run() {
				Model.getInstance().getConnectionThread().updateTimeEvent(activity, timeEvent);
			}
		});
		th.start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the menu has no entries.
		return true;
	}
	
	/**
	 * The dialog starts at the event's current time. OK copies the chosen time into timeEvent,
	 * redraws and closes; nothing is sent yet.
	 */
	public void timeButtonClicked(View view) {		
		if (Model.getInstance().getConnectionThread().getUser().isAdmin() && timeEvent != null) {
			final TimeDialog dialog = new TimeDialog(this, getString(R.string.zdarzenia_ustaw_czas), timeEvent.getHour(), timeEvent.getMinute());
			dialog.show();
			dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	timeEvent.setHour(dialog.getCurrentHour());
			    	timeEvent.setMinute(dialog.getCurrentMinute());
					refresh();
			        dialog.dismiss();
			    }
			});
		}
	}
	
	public void date1ButtonClicked(View view) {
		if (Model.getInstance().getConnectionThread().getUser().isAdmin() && timeEvent != null) {
			final DateDialog dialog = new DateDialog(this, getString(R.string.zdarzenia_ustaw_date), timeEvent.getDay(), timeEvent.getMonth(), timeEvent.getYear());
			dialog.show();
			dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	timeEvent.setDay(dialog.getCurrentDay());
			    	timeEvent.setMonth(dialog.getCurrentMonth());
			    	timeEvent.setYear(dialog.getCurrentYear());
					refresh();
			        dialog.dismiss();
			    }
			});
		}
	}
	
	/**
	 * Same as date1ButtonClicked, but for the second date, which updateVisibilityOfType shows only
	 * for the date-range type.
	 */
	public void date2ButtonClicked(View view) {
		if (Model.getInstance().getConnectionThread().getUser().isAdmin() && timeEvent != null) {
			final DateDialog dialog = new DateDialog(this, getString(R.string.zdarzenia_ustaw_date), timeEvent.getDay2(), timeEvent.getMonth2(), timeEvent.getYear2());
			dialog.show();
			dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	timeEvent.setDay2(dialog.getCurrentDay());
			    	timeEvent.setMonth2(dialog.getCurrentMonth());
			    	timeEvent.setYear2(dialog.getCurrentYear());
					refresh();
			        dialog.dismiss();
			    }
			});
		}
	}
	
	public void weekButtonClicked(View view) {
		if (Model.getInstance().getConnectionThread().getUser().isAdmin() && timeEvent != null) {
			List<Integer> startList = timeEvent.getDaysOfWeek();
			final WeekDialog dialog = new WeekDialog(this, getString(R.string.zdarzenia_wybierz_dni_tygodnia), startList);
			dialog.show();
			dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	timeEvent.setDaysOfWeek(dialog.getWeek());
					refresh();
			        dialog.dismiss();
			    }
			});
		}
	}
	
	public void monthButtonClicked(View view) {
		if (Model.getInstance().getConnectionThread().getUser().isAdmin() && timeEvent != null) {
			List<Integer> startList = timeEvent.getDaysOfMonth();
			final MonthDialog dialog = new MonthDialog(this, getString(R.string.zdarzenia_wybierz_dni_miesiaca), startList);
			dialog.show();
			dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	timeEvent.setDaysOfMonth(dialog.getMonth());
					refresh();
			        dialog.dismiss();
			    }
			});
		}
	}
	
	public void cancelButtonClicked(View view) {
		finish();
	}
	
	/**
	 * The event is handed over through the Model singleton rather than the intent. Position -1
	 * marks the scene sequence, and -2 below marks the buttons sequence.
	 */
	public void scenaButtonClicked(View view) {
		if (timeEvent != null) {
			final Intent intent = new Intent(this, SequenceActivity.class);
			Model.getInstance().setTimeEvent(timeEvent);
			intent.putExtra("sequencePos", -1);
			startActivity(intent);
		}
	}
	
	public void przyciskiButtonClicked(View view) {
		if (timeEvent != null) {
			final Intent intent = new Intent(this, SequenceActivity.class);
			Model.getInstance().setTimeEvent(timeEvent);
			intent.putExtra("sequencePos", -2);
			startActivity(intent);
		}
	}
	
	public void month2ButtonClicked(View view) {
		if (Model.getInstance().getConnectionThread().getUser().isAdmin() && timeEvent != null) {
			final Month2Dialog dialog = new Month2Dialog(this, getString(R.string.zdarzenia_wybierz_zakres_dni), timeEvent.getDayOfMonth(), timeEvent.getDayOfMonth2());
			dialog.show();
			dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	timeEvent.setDayOfMonth(dialog.getDayOfMonth());
			    	timeEvent.setDayOfMonth2(dialog.getDayOfMonth2());
					refresh();
			        dialog.dismiss();
			    }
			});
		}
	}

	/**
	 * Other message types are only passed to the parent. An empty s means no toast is shown.
	 */
	@Override
	public void newMessage(Message msg) {
		super.newMessage(msg);
		String s = "";
		if (msg.getType() == Message.Type.GET_TIME_EVENT) {
			timeEvent = new TimeEvent(msg.getFrame().getData(), msg.getFrame().getEventSceneNames(), msg.getFrame().getEventButtonsNames());
			// Stamps the id this activity requested onto the newly parsed event.
			timeEvent.setEventId(eventId);
			// Views must be changed on the UI thread, so refresh is posted there rather than
			// called directly.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
		if (msg.getType() == Message.Type.CZASOWE_EDITED) {
			s = getString(R.string.zdarzenia_zedytowano);
		}
		if (msg.getType() == Message.Type.CZASOWE_NOT_EDITED) {
			s = getString(R.string.zdarzenia_nie_zedytowano);
		}
		
		final String messageText = s;
		if (!s.equals("")) {
			final TimeEventActivity activity = this;
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, messageText, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	public void changeButtonClicked(View view) {
		if (timeEvent == null)
			return;
		updateCzasowe();
	}
	
	public void typeButtonClicked(View view) {
		if (Model.getInstance().getConnectionThread().getUser().isAdmin() && timeEvent != null) {
			
			int type = timeEvent.getEventType().getCode();
			
			// The dialog opens at the current type code, and the position it returns on OK becomes
			// the new event type.
			final EventTypeDialog dialog = new EventTypeDialog(this, getString(R.string.zdarzenia_wybierz_typ_zdarzenia), type);
			dialog.show();
			dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	timeEvent.setEventType(dialog.getCurrentPosition());
					refresh();
			        dialog.dismiss();
			    }
			});
		}
	}
	
    /**
     * Shows the rows for the selected type, using position = code minus one. 0 shows one date
     * labelled as a date, 1 the week row, 2 the days-of-month row, 3 the day range row, and 4 both
     * dates with the first labelled as the start. Any other position leaves the rows unchanged.
     * Only positions 0 and 4 set the first date's label.
     */
    private void updateVisibilityOfType() {
        TableRow date1Row, date2Row, weekRow, monthRow, month2Row;
        date1Row = (TableRow) findViewById(R.id.date1Row);
        date2Row = (TableRow) findViewById(R.id.date2Row);
        weekRow = (TableRow) findViewById(R.id.weekRow);
        monthRow = (TableRow) findViewById(R.id.monthRow);
        month2Row = (TableRow) findViewById(R.id.month2Row);
        TextView date1Text = (TextView) findViewById(R.id.date1Text);
        int position = timeEvent.getEventType().getCode()-1;
        if (position == 0) {
        	date1Row.setVisibility(View.VISIBLE);
        	date2Row.setVisibility(View.GONE);
        	monthRow.setVisibility(View.GONE);	
        	month2Row.setVisibility(View.GONE);	
        	weekRow.setVisibility(View.GONE);
        	date1Text.setText(getString(R.string.zdarzenia_data));
        }
        else if (position == 1) {
          	date1Row.setVisibility(View.GONE);
        	date2Row.setVisibility(View.GONE);
        	monthRow.setVisibility(View.GONE);	
        	month2Row.setVisibility(View.GONE);	
        	weekRow.setVisibility(View.VISIBLE);
        }
        else if (position == 2) {
           	date1Row.setVisibility(View.GONE);
        	date2Row.setVisibility(View.GONE);
        	monthRow.setVisibility(View.VISIBLE);	
        	month2Row.setVisibility(View.GONE);
        	weekRow.setVisibility(View.GONE);
        }
        else if (position == 3) {
           	date1Row.setVisibility(View.GONE);
        	date2Row.setVisibility(View.GONE);
        	monthRow.setVisibility(View.GONE);	
        	month2Row.setVisibility(View.VISIBLE);	
        	weekRow.setVisibility(View.GONE);
        }
        else if (position == 4) {
           	date1Row.setVisibility(View.VISIBLE);
        	date2Row.setVisibility(View.VISIBLE);
        	monthRow.setVisibility(View.GONE);
        	weekRow.setVisibility(View.GONE);
        	month2Row.setVisibility(View.GONE);	
        	date1Text.setText(getString(R.string.zdarzenia_poczatek));
        }
    }

}
