/*
 * Lists time events fetched over the shared connection and lets the user act on them. onResume
 * registers the activity as the connection's listener, clears the list and asks for all events on
 * a background thread. The reply reaches newMessage, which swaps in the new list on the UI thread
 * and calls onStartRefresh to rebuild the adapter. Long-pressing an entry opens an action dialog
 * whose choices depend on whether the connected user is an admin. Rename, delete and add each send
 * their request on a new thread and then ask for all events again, so the list refreshes through
 * the same reply path.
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

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.MenuElement;
import pl.bralefen.extafreeplus.model.base.TimeEvent;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.Message;

public class MenuActivityTimeEvent extends ParentActivity implements ConnectionListener
{
	protected ImageButton newCategoryButton;
	protected ImageButton newItemButton;
	/**
	 * Entries shown in the list view. The list is cleared on each resume and replaced as a whole
	 * when a GET_ALL_TIME_EVENTS reply arrives.
	 */
	protected List<TimeEvent> menuList = new ArrayList<TimeEvent>();
	/**
	 * Position of the last long-pressed entry. The dialog choices read it to pick the event to
	 * rename, delete or link.
	 */
	protected int contextMenuItemIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		newCategoryButton = (ImageButton) findViewById(R.id.new_category_button);
		newItemButton = (ImageButton) findViewById(R.id.new_item_button);
		// Only admins get the add button. The category button is hidden for every user.
		if(!Model.getInstance().getConnectionThread().getUser().isAdmin()) {
			newItemButton.setVisibility(View.GONE);
		}
		newCategoryButton.setVisibility(View.GONE);	
	}

	public void onStartRefresh()
	{
		ListView listView = (ListView) findViewById(R.id.listView);

		// The adapter gets an array copy of the list, so later changes to menuList appear only
		// after this method runs again.
		MenuElement[] menuData = menuList.toArray(new MenuElement[menuList.size()]);

		MenuElementAdapter adapter = new MenuElementAdapter(this, R.layout.menu_item, menuData);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			// Plain taps do nothing; every action goes through the long-press dialog.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
			}
		});

		final MenuActivityTimeEvent activity = this;

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id)
			{
				contextMenuItemIndex = pos;
				// The event is captured now, so the details choice uses the id of the entry that
				// was pressed even if the field changes later.
				final TimeEvent te = menuList.get(contextMenuItemIndex);

				if (Model.getInstance().getConnectionThread().getUser().isAdmin())
				{
					Dialog dialog = new Dialog(activity);
					dialog.setContentView(R.layout.dialog_with_list_view);
					dialog.setTitle(menuList.get(pos).getName());

					// Choice positions below follow the order of this string array: 0 opens
					// details, 1 is the shortcut, 2 renames and 3 deletes. The icon array is
					// indexed in step with it, so it needs at least as many entries.
					String[] menuItems = getResources().getStringArray(R.array.menu_czasowe);
					String[] menuIcons = getResources().getStringArray(R.array.menu_czasowe_icons);
					ListView listView = (ListView) dialog.findViewById(R.id.listView);

					// This local list shadows the menuList field for the rest of the block. The
					// dialog title above still reads the field.
					List<ContextMenu> menuList = new ArrayList<ContextMenu>();
					for (int index = 0; index < menuItems.length; index++)
						menuList.add(new ContextMenu(menuItems[index], menuIcons[index]));

					ContextMenu[] menuData = menuList.toArray(new ContextMenu[menuList.size()]);

					ContextMenuAdapter adapter = new ContextMenuAdapter(activity, R.layout.dialog_listview_item, menuData);

					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{

							if (position == 2)
							{
								renameItem(contextMenuItemIndex);
								dialog.dismiss();
							}
							else if (position == 3)
							{
								deleteItem(contextMenuItemIndex);
								dialog.dismiss();
							}
							else if (position == 1)
							{
								shortcutToItem(contextMenuItemIndex);
								dialog.dismiss();
							}
							else if (position == 0)
							{
								// TimeEventActivity receives the event id under the key eventId.
								Intent i = new Intent(activity, TimeEventActivity.class);
								i.putExtra("eventId", te.getEventId());
								startActivity(i);
								dialog.dismiss();
							}
							else
							{
								dialog.dismiss();
							}

						}
					});					
					dialog.show();
					return true;
				}
				else if (!Model.getInstance().getConnectionThread().getUser().isAdmin()) {
					Dialog dialog = new Dialog(activity);
					dialog.setContentView(R.layout.dialog_with_list_view);
					dialog.setTitle(menuList.get(pos).getName());

					// Non-admins get a shorter menu: 0 opens details and 1 is the shortcut. Any
					// other position only closes the dialog.
					String[] menuItems = getResources().getStringArray(R.array.menu_czasowe_user);
					String[] menuIcons = getResources().getStringArray(R.array.menu_czasowe_icons_user);
					ListView listView = (ListView) dialog.findViewById(R.id.listView);

					List<ContextMenu> menuList = new ArrayList<ContextMenu>();
					for (int index = 0; index < menuItems.length; index++)
						menuList.add(new ContextMenu(menuItems[index], menuIcons[index]));

					ContextMenu[] menuData = menuList.toArray(new ContextMenu[menuList.size()]);

					ContextMenuAdapter adapter = new ContextMenuAdapter(activity, R.layout.dialog_listview_item, menuData);

					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							if (position == 1) {
								shortcutToItem(contextMenuItemIndex);
								dialog.dismiss();
							} else if (position == 0) {
								Intent i = new Intent(activity, TimeEventActivity.class);
								i.putExtra("eventId", te.getEventId());
								startActivity(i);
								dialog.dismiss();
							} else {
								dialog.dismiss();
							}
						}
					});
					dialog.show();
					return true;
				}
				return true;
			}

		});

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registering before the request is sent makes sure the reply is delivered to this
		// activity.
		Model.getInstance().getConnectionThread().setListener(this);
		menuList.clear();
		// The fetch runs off the UI thread and its reply arrives later in newMessage. Until then
		// the refresh below shows an empty list, because the list was just cleared.
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Model.getInstance().getConnectionThread().getAllEvents();
			}
		});
		thread.start();
		onStartRefresh();
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        // Sensor reads stop and the listener is detached while paused. onResume attaches it again
        // and fetches a fresh list.
        Model.getInstance().getConnectionThread().setReadSensorsState(false);
        Model.getInstance().getConnectionThread().deleteListener();
    }

	private void shortcutToItem(int contextMenuItemIndex)
	{
		// TODO Shortcut to menu element
		Toast.makeText(this, getString(R.string.menu_funkcjonalnosc), Toast.LENGTH_SHORT).show();
	}

	public void renameItem(int contextMenuItemIndex)
	{
		final TimeEvent te = menuList.get(contextMenuItemIndex);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.menu_nowa_nazwa));
		alert.setMessage(getString(R.string.menu_podaj_nowa_nazwe));

		final EditText input = new EditText(this);
		input.setSingleLine();
		input.setText(te.getName());

		// Names are capped at 20 characters while typing, and the field starts with the current
		// name.
		int maxLength = 20;
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{

				Thread thread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// The rename is sent first, and then the full event list is requested, so
						// the new name shows up through the GET_ALL_TIME_EVENTS reply.
						Model.getInstance().getConnectionThread().updateNameZdarzenieCzasowe(te.getEventId(), input.getText().toString());
						Model.getInstance().getConnectionThread().getAllEvents();
					}
				});
				thread.start();
			}
		});
		alert.setNegativeButton(getString(R.string.anuluj), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Canceled.
			}
		});
		alert.show();
	}

	public void deleteItem(int contextMenuItemIndex)
	{
		final TimeEvent te = menuList.get(contextMenuItemIndex);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(te.getName());
		alert.setMessage(getString(R.string.menu_czy_usunac));

		alert.setPositiveButton(getString(R.string.tak), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				Thread thread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// After the delete request, the list is fetched again so the removed entry
						// disappears through the same reply path.
						Model.getInstance().getConnectionThread().deleteZdarzenieCzasowe(te.getEventId());
						Model.getInstance().getConnectionThread().getAllEvents();
					}
				});
				thread.start();
			}
		});
		alert.setNegativeButton(getString(R.string.nie), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Canceled.
			}
		});
		alert.show();
	}

	public void newItemButtonClicked(View view)
	{
		// The count is taken from the list currently loaded. With 49 entries a new event is
		// requested; with 50 a toast is shown instead.
		if (menuList.size() < 50)
		{

			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// The new event gets a default name from resources, and then the list is
					// fetched again so it appears.
					Model.getInstance().getConnectionThread().addEmptyZdarzenieCzasowe(getString(R.string.menu_nowe_zdarzenie));
					Model.getInstance().getConnectionThread().getAllEvents();
				}
			});
			thread.start();
		}
		else
		{
			Toast.makeText(this, getString(R.string.menu_przekroczono_liczbe_zdarzen), Toast.LENGTH_SHORT).show();

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// No items are added to the options menu.
		return true;
	}

	public void longToast(String msg)
	{
		// Uses the application context, so the toast does not keep a reference to this activity.
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	public void shortToast(String msg)
	{
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void newMessage(Message msg)
	{
		// The parent handles the message first. This method then reacts only to the time-event
		// types below and ignores all others.
		super.newMessage(msg);
		if (msg.getType() == Message.Type.GET_ALL_TIME_EVENTS)
		{
			Log.i("MenuActivity", "GET_ALL_TIME_EVENTS");
			final List<TimeEvent> list = TimeEvent.getAllEvents(msg.getFrame().getData());
			// The list is replaced rather than filled in place, on the UI thread together with the
			// adapter that onStartRefresh rebuilds, so a position from the adapter indexes this list.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					menuList = list;
					onStartRefresh();
				}
			});

		}
		else if (msg.getType() == Message.Type.CZASOWE_EDITED)
		{
			Log.i("MenuActivity", "CZASOWE_EDITED");
			final MenuActivityTimeEvent activity = this;
			// Each toast is posted with runOnUiThread, so it shows on the UI thread whichever
			// thread delivers the message.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(activity, activity.getString(R.string.zdarzenia_zedytowano), Toast.LENGTH_SHORT).show();
				}
			});
		}
		else if (msg.getType() == Message.Type.CZASOWE_NOT_EDITED)
		{
			Log.i("MenuActivity", "CZASOWE_NOT_EDITED");
			final MenuActivityTimeEvent activity = this;
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(activity, activity.getString(R.string.zdarzenia_nie_zedytowano), Toast.LENGTH_SHORT).show();
				}
			});
		}
		else if (msg.getType() == Message.Type.TIME_EVENT_NOT_DELETED)
		{
			Log.i("MenuActivity", "TIME_EVENT_NOT_DELETED");
			final MenuActivityTimeEvent activity = this;
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(activity, activity.getString(R.string.zdarzenia_nie_usunieto), Toast.LENGTH_SHORT).show();
				}
			});
		}
		else if (msg.getType() == Message.Type.TIME_EVENT_DELETED)
		{
			Log.i("MenuActivity", "TIME_EVENT_DELETED");
			final MenuActivityTimeEvent activity = this;
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(activity, activity.getString(R.string.zdarzenia_usunieto), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public void cancelButtonClicked(View view)
	{
		// The listener is detached before finishing, so further messages no longer reach this
		// closing activity.
		Model.getInstance().getConnectionThread().deleteListener();
		finish();
	}
}
