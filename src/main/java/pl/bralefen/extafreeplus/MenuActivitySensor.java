/*
 * Shows the user's stored sensors in a list that refreshes with live readings while the screen is
 * in front. onResume turns on sensor reads and starts a timer whose task, every 250 ms, maps each
 * stored sensor to the connection thread's live copy (or a copy of the stored one) and posts
 * onStartRefresh to the UI thread. onStartRefresh builds a new adapter when the row count changes
 * and otherwise copies names, icons and TEMP/LUX data into the adapter's existing items. A long
 * press opens a dialog whose entries lead to renameItem or deleteItem, which edit the user base
 * list by index, save, and rerun onResume. onPause stops the reads, drops the listener and cancels
 * the timer.
 */
package pl.bralefen.extafreeplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.MenuElement;
import pl.bralefen.extafreeplus.model.base.Sensor;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.Message;

public class MenuActivitySensor extends ParentActivity implements
		ConnectionListener {

	protected ImageButton newCategoryButton;
	protected ImageButton newItemButton;
	/**
	 * Null until the timer task first runs; after that it holds either the user base's sensor list
	 * or a new list with one live or copied sensor per stored sensor, in the same order, so a row
	 * position is also a user base index.
	 */
	protected List<Sensor> menuList;
	/**
	 * Row of the last long press; the dialog's handlers read it when an entry is picked.
	 */
	protected int contextMenuItemIndex = 0;
	/**
	 * Set in onResume and cleared in onPause; while false the timer task only reloads menuList and
	 * posts no refresh.
	 */
	protected boolean refreshCzujniki = false;
	/**
	 * Each onResume replaces it, cancelling the previous timer first so only one refresh task
	 * runs.
	 */
	Timer timer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		newCategoryButton = (ImageButton) findViewById(R.id.new_category_button);
		newItemButton = (ImageButton) findViewById(R.id.new_item_button);

		ListView listView = (ListView) findViewById(R.id.listView);
		registerForContextMenu(listView);

		// The layout is shared with the sequence list, and this screen has no categories, so that
		// button is hidden.
		newCategoryButton.setVisibility(View.GONE);
	}

	public void onStartRefresh() {

		// Set again on every refresh, so this activity stays the connection thread's listener
		// while the timer runs.
		Model.getInstance().getConnectionThread().setListener(this);

		final MenuActivitySensor activity = this;
		// The timer thread replaces the field at any time, so this refresh reads one list.
		final List<Sensor> list = menuList;
		ListView listView = (ListView) findViewById(R.id.listView);
		final MenuElement[] menuData = list
				.toArray(new MenuElement[list.size()]);
		MenuElementAdapter adapter = (MenuElementAdapter) listView.getAdapter();

		// A new adapter is built on the first refresh or when the count changed, e.g. after a
		// delete takes 5 rows to 4; with an equal count the existing rows are updated in place, so
		// the list is not rebuilt four times a second.
		if (adapter == null || list.size() != adapter.getCount()) {
			adapter = new MenuElementAdapter(this, R.layout.menu_item, menuData);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						final int position, long id) {
					
					Intent i = new Intent(activity, SensorActivity.class);
					// The position works as a user base index because menuList keeps the stored
					// order.
					i.putExtra("sensorPos", position);
					startActivity(i);

				}
			});

			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int pos, long id) {
					contextMenuItemIndex = pos;

					final Dialog dialog = new Dialog(activity);
					dialog.setContentView(R.layout.dialog_with_list_view);
					// This menuList is still the field; the local of the same name declared below
					// shadows it only from that point on.
					dialog.setTitle(menuList.get(pos).getName());

					String[] menuItems = getResources().getStringArray(
							R.array.menu_czujnik);
					String[] menuIcons = getResources().getStringArray(
							R.array.menu_czujnik_icons);

					ListView listView = (ListView) dialog
							.findViewById(R.id.listView);

					List<ContextMenu> menuList = new ArrayList<ContextMenu>();
					// Items and icons are paired by index, so the two resource arrays must have
					// the same length.
					for (int itemIndex = 0; itemIndex < menuItems.length; itemIndex++) {
						menuList.add(new ContextMenu(menuItems[itemIndex],
								menuIcons[itemIndex]));
					}

					ContextMenu[] menuData = menuList
							.toArray(new ContextMenu[menuList.size()]);

					ContextMenuAdapter adapter = new ContextMenuAdapter(activity,
							R.layout.dialog_listview_item, menuData);
					listView.setAdapter(adapter);

					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Entry 0 renames and entry 2 deletes; any other entry only closes the
							// dialog.
							if (position == 0) {
								renameItem(contextMenuItemIndex);
								dialog.dismiss();
							} else if (position == 2) {
								deleteItem(contextMenuItemIndex);
								dialog.dismiss();
							} else {
								dialog.dismiss();
							}
						}
					});

					dialog.show();

					return true;
				}
			});
		} else {

			// The adapter's items are the sensors from the list it was built with, so these calls
			// change them in place.
			for (int i = 0; i < list.size(); i++) {
				Log.i("TIK", list.get(i).getIcon());
				adapter.getItem(i).setName(list.get(i).getName());

				adapter.getItem(i).setIcon(list.get(i).getIcon());

				Sensor listSensor = list.get(i);
				Sensor adapterSensor = (Sensor) adapter.getItem(i);

				// Only TEMP and LUX sensors get their data copied; other types keep the data they
				// had when the adapter was built.
				if (listSensor.getSensorType() == Sensor.SensorType.TEMP
						|| listSensor.getSensorType() == Sensor.SensorType.LUX) {
					adapterSensor.setData(listSensor.getData());
				}

			}

			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		// Tells the connection thread to read sensors; onPause turns this off again.
		Model.getInstance().getConnectionThread().setReadSensorsState(true);

		refreshCzujniki = true;
		if (timer != null) timer.cancel();
		timer = new Timer();
		// First run after 50 ms, then every 250 ms, about four refreshes a second.
		timer.schedule(new RefreshCzujnikiTask(), 50, 250);

	}

	@Override
	protected void onPause() {
		super.onPause();

		Model.getInstance().getConnectionThread().setReadSensorsState(false);
		Model.getInstance().getConnectionThread().deleteListener();

		refreshCzujniki = false;
		// Null if onResume never ran; cancel stops later runs and purge drops cancelled tasks from
		// the timer's queue.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}

	}

	// Periodically replaces stored sensors with their live state and refreshes the list on the UI thread
	class RefreshCzujnikiTask extends TimerTask {

		@Override
		public void run() {

			// Reloaded on every run, even with refreshCzujniki false, so a deleted sensor leaves
			// the list on the next tick.
			menuList = Model.getInstance().getUserBase().getUserBase()
					.getSensorList();

			if (refreshCzujniki) {

				Log.i("TIK", "TAK");

				List<Sensor> ml = new ArrayList<Sensor>();
				// deleteItem removes from this list on the UI thread, holding it as well.
				synchronized (menuList) {
					for (int sensorIndex = 0; sensorIndex < menuList.size(); sensorIndex++) {
						Sensor m = menuList.get(sensorIndex);
						// Null means the connection thread has no live state for this stored
						// sensor.
						Sensor c = Model.getInstance().getConnectionThread()
								.getSensor(m);

						if (c != null) {
							ml.add(c);
						} else {
							// A copy: the list's adapter may keep these items and takes later
							// refreshes into them, which must not rename the user base's sensor.
							ml.add(m.withData(m.getData()));
						}

					}
				}

				// Published before posting, so the posted onStartRefresh reads this tick's list.
				menuList = ml;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onStartRefresh();
					}
				});

			}

		}

	}

	/**
	 * The index points into the user base sensor list, and the new name is capped at 20
	 * characters. OK saves the change and calls onResume to restart the sensor reads.
	 */
	public void renameItem(final int contextMenuItemIndex) {
		final MenuElement m = Model.getInstance().getUserBase().getUserBase()
				.getSensorList().get(contextMenuItemIndex);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.menu_nowa_nazwa));
		alert.setMessage(getString(R.string.menu_podaj_nowa_nazwe));

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setSingleLine();
		input.setText(m.getName());
		int maxLength = 20;
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				maxLength) });
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// Changes the stored sensor itself, not a refresh copy, so the name
						// survives the next timer tick.
						m.setName(input.getText().toString());

						// zapisz zmiany w modelu
						saveChanges();
						onResume();

					}
				});

		alert.setNegativeButton(getString(R.string.anuluj),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		alert.show();
	}

	/**
	 * Removes the sensor by index only after the user confirms, then saves and restarts reads
	 * through onResume.
	 */
	public void deleteItem(final int contextMenuItemIndex) {
		final MenuElement m = Model.getInstance().getUserBase().getUserBase()
				.getSensorList().get(contextMenuItemIndex);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(m.getName());
		alert.setMessage(getString(R.string.menu_czy_usunac));

		alert.setPositiveButton(getString(R.string.tak),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						List<Sensor> sensors = Model.getInstance().getUserBase()
								.getUserBase().getSensorList();
						synchronized (sensors) {
							// The index is the long-pressed row, which matches the user base list
							// because each refresh keeps one entry per stored sensor in order.
							sensors.remove(contextMenuItemIndex);
						}

						// zapisz zmiany w modelu
						saveChanges();
						onResume();

					}
				});
		alert.setNegativeButton(getString(R.string.nie),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		alert.show();
	}

	public void newItemButtonClicked(View view) {
		// When NewSensorActivity closes, onResume restarts the timer, and the changed count makes
		// onStartRefresh build a new adapter.
		Intent i = new Intent(this, NewSensorActivity.class);
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public void longToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	public void shortToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void newMessage(Message msg) {
		super.newMessage(msg);
	}

	public void cancelButtonClicked(View view) {
		// Drops the listener before finishing; onPause removes it again.
		Model.getInstance().getConnectionThread().deleteListener();
		finish();
	}
}
