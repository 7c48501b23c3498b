/*
 * Shows one timed event and lets an admin edit it. onCreate reads the event id from the intent and
 * asks the connection thread for the event on a background thread. The reply arrives in
 * newMessage, which builds czasowe and posts refresh to the UI thread. Each edit dialog changes
 * czasowe in memory and calls refresh, so nothing is sent until the change button runs
 * updateCzasowe. The reply to that send becomes a toast. Users who are not admins get the edit
 * controls disabled and the change button hidden.
 */
package pl.bralefen.extafreeplus;

import android.app.Activity;
import android.content.Context;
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
import pl.bralefen.extafreeplus.model.base.ZdarzenieCzasowe;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.Message;

public class ZdarzeniaCzasoweActivity extends Activity implements ConnectionListener {

	/**
	 * Stays -1 when the intent has no extras: getExtras() then returns null, and the exception is
	 * caught. If extras exist but lack the key, Bundle.getInt returns 0, so a request still goes
	 * out for id 0.
	 */
	private int parentId = -1; 
	/**
	 * Null until a GET_TIME_EVENT reply arrives. Every edit handler checks for null first, so taps
	 * before the data loads do nothing.
	 */
	private ZdarzenieCzasowe czasowe = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zdarzenia_czasowe);
		
		final Context activity = this;
		
		TextView textView = (TextView) findViewById(R.id.czasoweName);
		textView.setText("--");
		
		try {
			parentId = getIntent().getExtras().getInt("parentId");
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		
		if (parentId != -1) {
			
			// The request runs off the UI thread. Its result is delivered through newMessage, not
			// through a return value.
			Thread thread = new Thread(new Runnable() {				
				@Override
				public void run() {
					Model.getInstance().getConnectionThread().getZdarzenieCzasoweWithNames(activity, parentId);	
				}
			});
			thread.start();	
			
		}
		
		// Disabled controls cannot be tapped. Each click handler also checks isAdmin, so the rule
		// holds even if a control becomes enabled again.
		if(!Model.getInstance().getConnectionThread().getUser().isAdmin()) {
			ToggleButton activeButton = (ToggleButton) findViewById(R.id.activeButton);
			activeButton.setClickable(false);
			activeButton.setEnabled(false);
			Button timeButton =  (Button) findViewById(R.id.timeButton);
			timeButton.setClickable(false);
			timeButton.setEnabled(false);
			Button date1Button =  (Button) findViewById(R.id.date1Button);
			date1Button.setClickable(false);
			date1Button.setEnabled(false);
			Button typeButton =  (Button) findViewById(R.id.typeButton);
			typeButton.setClickable(false);
			typeButton.setEnabled(false);
			Button date2Button =  (Button) findViewById(R.id.date2Button);
			date2Button.setClickable(false);
			date2Button.setEnabled(false);
			Button weekButton =  (Button) findViewById(R.id.weekButton);
			weekButton.setClickable(false);
			weekButton.setEnabled(false);
			Button monthButton =  (Button) findViewById(R.id.monthButton);
			monthButton.setClickable(false);
			monthButton.setEnabled(false);		
			Button month2Button =  (Button) findViewById(R.id.month2Button);
			month2Button.setClickable(false);
			month2Button.setEnabled(false);
		}
		
		if(!Model.getInstance().getConnectionThread().getUser().isAdmin()) {
			ImageButton changeButton = (ImageButton) findViewById(R.id.changeButton);
			changeButton.setVisibility(View.GONE);
		}	
	}

	@Override
	protected void onResume() {    
		super.onResume();		
		// Replies from the connection thread reach this activity only while it is the registered
		// listener, from onResume until onPause.
		Model.getInstance().getConnectionThread().setListener(this);	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here stops replies from reaching a paused activity. Replies that arrive
		// while it is paused are not delivered to newMessage.
		Model.getInstance().getConnectionThread().deleteListener();
	}

	
	/**
	 * Rebuilds every label, visibility and listener from czasowe. It runs after the load reply and
	 * after each dialog or checkbox edit, and it logs and does nothing while czasowe is null.
	 */
	private void refresh() {	
		
		if (czasowe == null) {
			Log.i("REFRESH", "null");
		}
		
		if (czasowe != null) {
			
			Log.i("REFRESH", czasowe.toString());
			
			TextView nameText = (TextView) findViewById(R.id.czasoweName);
			nameText.setText(czasowe.getName());
			
			String[] typeName = getResources().getStringArray(R.array.zdarzeniaCzasowe);
			
			if (czasowe.isRunFromClock()) {
				Button typeButton = (Button) findViewById(R.id.typeButton);
				// The array index is the type code minus one, so code 1 selects the first entry.
				// The label and the per-type rows update only when the event runs from the clock.
				typeButton.setText(typeName[czasowe.getType().getCode() - 1]);	
				updateVisibilityOfType();
			}
			
	
			
			Button timeButton = (Button) findViewById(R.id.timeButton);
			// Pads each part to two digits: hour 7 and minute 5 give "07:05".
			timeButton.setText(String.format("%02d", czasowe.getHour()) + ":" 
					+ String.format("%02d", czasowe.getMinute()));
			
			Button dateButton = (Button) findViewById(R.id.date1Button);
			// Built as day/month/year with each part padded to at least two digits: day 3, month
			// 9, year 24 give "03/09/24".
			dateButton.setText(String.format("%02d", czasowe.getDay()) + "/"
					+ String.format("%02d", czasowe.getMonth()) + "/"
					+ String.format("%02d", czasowe.getYear()));
			
			Button date2Button = (Button) findViewById(R.id.date2Button);
			date2Button.setText(String.format("%02d", czasowe.getDay2()) + "/"
					+ String.format("%02d", czasowe.getMonth2()) + "/"
					+ String.format("%02d", czasowe.getYear2()));
			
			Button weekButton = (Button) findViewById(R.id.weekButton);
			List<Integer> weekList = czasowe.getDaysOfWeek();
			// Numbers 1 to 7 each add one fixed string, always in numeric order. A list of [5, 1]
			// therefore gives the label for 1 and then 5. Duplicates appear once, and any value
			// outside 1 to 7 is ignored.
			String weekString = "";
			if (weekList.contains(1)) {
				weekString += getString(R.string.zdarzenia_poniedzialek_1);
			}
			if (weekList.contains(2)) {
				weekString += getString(R.string.zdarzenia_wtorek_1);
			}
			if (weekList.contains(3)) {
				weekString += getString(R.string.zdarzenia_sroda_1);
			}
			if (weekList.contains(4)) {
				weekString += getString(R.string.zdarzenia_czwartek_1);
			}
			if (weekList.contains(5)) {
				weekString += getString(R.string.zdarzenia_piatek_1);
			}		
			if (weekList.contains(6)) {
				weekString += getString(R.string.zdarzenia_sobota_1);
			}	
			if (weekList.contains(7)) {
				weekString += getString(R.string.zdarzenia_niedziela_1);
			}		
			weekButton.setText(weekString);
			
			Button monthButton = (Button) findViewById(R.id.monthButton);
			List<Integer> monthList = czasowe.getDaysOfMonth();
			String monthString = "";
			// Keeps the list order and adds a space after each entry: [1, 15] gives "1 15 ".
			for (int i = 0; i < monthList.size(); i++) {
				monthString += monthList.get(i) + " ";
			}
			monthButton.setText(monthString);
			
			Button month2Button = (Button) findViewById(R.id.month2Button);
			month2Button.setText(czasowe.getDayOfMonth() + " - " + czasowe.getDayOfMonth2());
			
			final ToggleButton activeButton = (ToggleButton) findViewById(R.id.activeButton);
			activeButton.setChecked(czasowe.isActive());
			// Only changes the in-memory flag; the change button sends it.
			activeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					czasowe.setActive(activeButton.isChecked());			
				}
			});
			
			final CheckBox czasowoCheckBox = (CheckBox) findViewById(R.id.czasowoCheckBox);
			// setChecked at the end of refresh also fires this listener. The comparison with
			// isRunFromClock stops that call from changing the type again or looping through
			// refresh. Unchecking sets the type to NONE, and checking starts from type ONE.
			czasowoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
					if (czasowe.isRunFromClock() != isChecked) {
						
						czasowe.setRunFromClock(isChecked);
						
						if (!isChecked) {
							czasowe.setType(ZdarzenieCzasowe.Type.NONE);
						}
						else {
							czasowe.setType(ZdarzenieCzasowe.Type.ONE);
						}
						
						refresh();	
					
					
					}	
				}
			});
			
			TableLayout czasoweRow = (TableLayout) findViewById(R.id.czasowoTableLayout);
			
			if (czasowe.isRunFromClock()) {			
				czasoweRow.setVisibility(View.VISIBLE);	
			}
			else {
				czasoweRow.setVisibility(View.GONE);			
			}
			
				
			// The box is only ever checked from the model here, never unchecked. It matches the
			// data when the event loads, and the guard in the listener makes this a no-op.
			if (czasowe.isRunFromClock() && ! czasowoCheckBox.isChecked()) {
				czasowoCheckBox.setChecked(true);
			}		
			
			final CheckBox buttonsCheckBox = (CheckBox) findViewById(R.id.przyciskiCheckBox);
			buttonsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
					// Unchecking also empties the button list. Without that, the row test below
					// would keep the buttons table visible.
					if (czasowe.isRunFromButtons() != isChecked) {
						
						czasowe.setRunFromButtons(isChecked);
						
						if (!isChecked) {
							czasowe.getButtons().clear();
						}
						
						refresh();
					}	
				}
			});			
			
			TableLayout przyciskiRow = (TableLayout) findViewById(R.id.przyciskiTableLayout);
			
			// Any stored button keeps the table visible even when the run-from-buttons flag is
			// false.
			if (czasowe.isRunFromButtons() || czasowe.getButtons().size() > 0) {
				przyciskiRow.setVisibility(View.VISIBLE);		
			}
			else {
				przyciskiRow.setVisibility(View.GONE);	
			}	
				
			
			if (czasowe.getButtons().size() > 0 && !buttonsCheckBox.isChecked()) {
				buttonsCheckBox.setChecked(true);
			}
		}
	}
	
	/**
	 * Sends the current in-memory state on a background thread. The reply arrives in newMessage as
	 * GET_NEW_ID_CZASOWE, CZASOWE_EDITED or CZASOWE_NOT_EDITED and is shown as a toast.
	 */
	private void updateCzasowe() {
		
		final Context activity = this;
		
		Thread thread = new Thread(new Runnable() {					
			@Override
			public void run() {
				Model.getInstance().getConnectionThread().updateZdarzenieCzasowe(activity, czasowe);		
			}
		});
		thread.start();
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}
		
	public void timeButtonClicked(View view) {
		
		if (!Model.getInstance().getConnectionThread().getUser().isAdmin() || czasowe == null)
			return;
		
		final TimeDialog dialog = new TimeDialog(this, getString(R.string.zdarzenia_ustaw_czas), czasowe.getHour(), czasowe.getMinute());
		dialog.show();
		// Only the OK button writes back to czasowe, so closing the dialog any other way leaves
		// the event unchanged.
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				czasowe.setHour(dialog.getCurrentHour());
				czasowe.setMinute(dialog.getCurrentMinute());
				
				refresh();
				
				dialog.dismiss();
			}
		});	
	}

	public void date1ButtonClicked(View view) {
		
		if (!Model.getInstance().getConnectionThread().getUser().isAdmin() || czasowe == null)
			return;
		
		final DateDialog dialog = new DateDialog(this, getString(R.string.zdarzenia_ustaw_date), czasowe.getDay(), czasowe.getMonth(), czasowe.getYear());
		dialog.show();
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				czasowe.setDay(dialog.getCurrentDay());
				czasowe.setMonth(dialog.getCurrentMonth());
				czasowe.setYear(dialog.getCurrentYear());
				
				refresh();
				
				dialog.dismiss();
			}
		});	
	}

	public void date2ButtonClicked(View view) {
		
		if (!Model.getInstance().getConnectionThread().getUser().isAdmin() || czasowe == null)
			return;
		
		// Same flow as the first date, but it reads and writes the second date fields, shown only
		// for the range type.
		final DateDialog dialog = new DateDialog(this, getString(R.string.zdarzenia_ustaw_date), czasowe.getDay2(), czasowe.getMonth2(), czasowe.getYear2());
		dialog.show();
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				czasowe.setDay2(dialog.getCurrentDay());
				czasowe.setMonth2(dialog.getCurrentMonth());
				czasowe.setYear2(dialog.getCurrentYear());
				
				refresh();
				
				dialog.dismiss();
			}
		});	
	}

	public void weekButtonClicked(View view) {
		
		if (!Model.getInstance().getConnectionThread().getUser().isAdmin() || czasowe == null)
			return;
		
		List<Integer> startList = czasowe.getDaysOfWeek();
		// The dialog starts from the current list, and OK replaces it with the dialog's own week
		// list.
		final WeekDialog dialog = new WeekDialog(this, getString(R.string.zdarzenia_wybierz_dni_tygodnia), startList);
		dialog.show();
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				czasowe.setDaysOfWeek(dialog.getWeek());			
				refresh();
				
				dialog.dismiss();
			}
		});	
	}

	public void monthButtonClicked(View view) {
		
		if (!Model.getInstance().getConnectionThread().getUser().isAdmin() || czasowe == null)
			return;
		
		List<Integer> startList = czasowe.getDaysOfMonth();
		final MonthDialog dialog = new MonthDialog(this, getString(R.string.zdarzenia_wybierz_dni_miesiaca), startList);
		dialog.show();
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				czasowe.setDaysOfMonth(dialog.getMonth());
				refresh();
				
				dialog.dismiss();
			}
		});	
	}

	public void cancelButtonClicked(View view) {
		finish();	
	}

	public void scenaButtonClicked(View view) {
		
		if (czasowe != null) {		
			// The event is passed through the Model singleton, not the intent. This handler and
			// przyciskiButtonClicked differ only in the parentId extra, -1 or -2. Neither checks
			// isAdmin.
			Intent i = new Intent(this, ScenyActivity.class);
			Model.getInstance().setZdarzenieCzasowe(czasowe);		
			i.putExtra("parentId", -1);
			startActivity(i);	
		}	
	}
	
	public void przyciskiButtonClicked(View view) {
		
		if (czasowe != null) {		
			Intent i = new Intent(this, ScenyActivity.class);
			Model.getInstance().setZdarzenieCzasowe(czasowe);		
			i.putExtra("parentId", -2);
			startActivity(i);	
		}	
	}

	public void month2ButtonClicked(View view) {
		
		if (!Model.getInstance().getConnectionThread().getUser().isAdmin() || czasowe == null)
			return;
		
		final Month2Dialog dialog = new Month2Dialog(this, getString(R.string.zdarzenia_wybierz_zakres_dni), czasowe.getDayOfMonth(),czasowe.getDayOfMonth2());
		dialog.show();
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				czasowe.setDayOfMonth(dialog.getDayOfMonth());
				czasowe.setDayOfMonth2(dialog.getDayOfMonth2());
				refresh();
				
				dialog.dismiss();
			}
		});	
	}
	 
	@Override
	public void newMessage(Message msg) {
		
		String s = "";
				
		if (msg.getType() == Message.Type.GET_TIME_EVENT) {
			// Replaces any earlier object, so edits made before a repeated GET_TIME_EVENT are
			// lost. The id comes from parentId, not from the frame.
			czasowe = new ZdarzenieCzasowe(msg.getFrame().getData(), msg.getFrame().getEventSceneNames(), msg.getFrame().getEventButtonsNames());
			czasowe.setIdZdarzenia(parentId);
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					refresh();	
				}
			});
		}
		
		if (msg.getType() == Message.Type.GET_NEW_ID_CZASOWE) {
			// The first element of the frame data becomes the event id.
			czasowe.setIdZdarzenia(msg.getFrame().getData()[0]);	
			Log.i("ID ZDARZENIA", "" + czasowe.getIdZdarzenia());
			s = getString(R.string.zdarzenia_zapisano);
		}
		
		if (msg.getType() == Message.Type.CZASOWE_EDITED) {
			s = getString(R.string.zdarzenia_zedytowano);
		}
		
		if (msg.getType() == Message.Type.CZASOWE_NOT_EDITED) {
			s = getString(R.string.zdarzenia_nie_zedytowano);
		}
		
		final String toastText = s;

		// An empty text means the message needs no toast, as with GET_TIME_EVENT or an unhandled
		// type.
		if (!s.equals("")) {	
			final Context activity = this;			
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();	
				}
			});	
		}
	}

	public void changeButtonClicked(View view) {
		if (czasowe == null)
			return;
		// Sends whatever is in memory, including toggle and checkbox changes made since the last
		// load.
		updateCzasowe();
	}	
		
	public void typeButtonClicked(View view) {
		
		if (!Model.getInstance().getConnectionThread().getUser().isAdmin() || czasowe == null)
			return;

		int type = czasowe.getType().getCode();
		// The current type code is passed to the dialog, and OK stores the dialog's chosen
		// position as the new type before refresh redraws the rows.
		final EventTypeDialog dialog = new EventTypeDialog(this, getString(R.string.zdarzenia_wybierz_typ_zdarzenia), type);
		dialog.show();
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				czasowe.setType(dialog.getCurrentPosition());			
				refresh();		
				dialog.dismiss();		
			}
		});
	}
	
	private void updateVisibilityOfType() {
		
		TableRow date1Row = (TableRow) findViewById(R.id.date1Row);
		TableRow date2Row = (TableRow) findViewById(R.id.date2Row);
		TableRow weekRow = (TableRow) findViewById(R.id.weekRow);
		TableRow monthRow = (TableRow) findViewById(R.id.monthRow);
		TableRow month2Row = (TableRow) findViewById(R.id.month2Row);
		
		TextView date1Text = (TextView) findViewById(R.id.date1Text);
		
		// The type code minus one selects which date rows are shown. Code 5 gives position 4,
		// which shows both date rows and sets the start label. Any position outside 0 to 4 leaves
		// every row as it was.
		int position = czasowe.getType().getCode() - 1;
		
		if (position == 0) {
			date1Row.setVisibility(View.VISIBLE);
			date2Row.setVisibility(View.GONE);
			monthRow.setVisibility(View.GONE);	
			month2Row.setVisibility(View.GONE);
			weekRow.setVisibility(View.GONE);
			
			// Resets the label because position 4 changes it to the start label.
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
