/*
 * Lists the user base's sequences; a tap sends that sequence through the connection thread and a
 * long press opens a dialog of actions. onResume registers the activity as the connection listener
 * and calls onStartRefresh, which always builds a new adapter from menuList and attaches both
 * click handlers. menuList is taken once in onCreate; rename, delete and add change the model,
 * call saveChanges, then onStartRefresh to redraw. There is no timer: the list changes only
 * through these actions.
 */
package pl.bralefen.extafreeplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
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
import pl.bralefen.extafreeplus.model.base.Button;
import pl.bralefen.extafreeplus.model.base.MenuElement;
import pl.bralefen.extafreeplus.model.base.Sequence;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.Message;

public class MenuActivitySequence extends ParentActivity implements
		ConnectionListener {

	protected ImageButton newCategoryButton;
	protected ImageButton newItemButton;
	/**
	 * Set once in onCreate; rows, renames and deletes all use its indices.
	 */
	protected List<Sequence> menuList;
	protected int contextMenuItemIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		newCategoryButton = (ImageButton) findViewById(R.id.new_category_button);
		newItemButton = (ImageButton) findViewById(R.id.new_item_button);

		ListView listView = (ListView) findViewById(R.id.listView);
		registerForContextMenu(listView);

		newCategoryButton.setVisibility(View.GONE);

		menuList = Model.getInstance().getUserBase().getUserBase()
				.getSequenceList();

	}

	public void onStartRefresh() {

		final MenuActivitySequence activity = this;
		ListView listView = (ListView) findViewById(R.id.listView);
		final MenuElement[] menuData = menuList
				.toArray(new MenuElement[menuList.size()]);
		// A new adapter every time, so a renamed, removed or added sequence shows on the next
		// call.
		MenuElementAdapter adapter = new MenuElementAdapter(this,
				R.layout.menu_item, menuData);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {

				// The send runs on its own thread, so the UI thread does not wait for the
				// connection thread.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {

						// Takes the sequence from the user base list at the tapped position, not
						// from menuList.
						Model.getInstance()
								.getConnectionThread()
								.sendSequence(
										Model.getInstance().getUserBase()
												.getUserBase()
												.getSequenceList().get(position));

					}
				});
				thread.start();

				// Shown at once; it does not wait for the send thread to finish.
				Toast.makeText(getApplicationContext(),
						activity.getString(R.string.menu_scena) + menuList.get(position).getName()
								+ activity.getString(R.string.menu_uruchomiona), Toast.LENGTH_LONG).show();
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int pos, long id) {
				contextMenuItemIndex = pos;

				final Dialog dialog = new Dialog(activity);
				dialog.setContentView(R.layout.dialog_with_list_view);
				// Still the field here; the local menuList below shadows it only from its
				// declaration on.
				dialog.setTitle(menuList.get(pos).getName());

				String[] menuItems = getResources().getStringArray(
						R.array.menu_sceny);
				String[] menuIcons = getResources().getStringArray(
						R.array.menu_sceny_icons);

				ListView listView = (ListView) dialog
						.findViewById(R.id.listView);

				List<ContextMenu> menuList = new ArrayList<ContextMenu>();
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
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Entry 0 opens SequenceActivity with the row as sequencePos, 1 calls
						// shortcutToItem, 2 renames, 3 deletes; any other entry only closes the
						// dialog.
						if (position == 0) {
							// For entry 0 the dialog closes before the new activity starts.
							dialog.dismiss();
							Intent i = new Intent(activity,
									SequenceActivity.class);
							i.putExtra("sequencePos", contextMenuItemIndex);
							startActivity(i);
						} else if (position == 2) {
							renameItem(contextMenuItemIndex);
							dialog.dismiss();
						} else if (position == 3) {
							deleteItem(contextMenuItemIndex);
							dialog.dismiss();
						} else if (position == 1) {
							shortcutToItem(contextMenuItemIndex);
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
	}

	@Override
	public void onResume() {
		super.onResume();

		Model.getInstance().getConnectionThread().setListener(this);

		onStartRefresh();

	}

	@Override
	protected void onPause() {
		super.onPause();

		Model.getInstance().getConnectionThread().deleteListener();

	}

	public void renameItem(final int contextMenuItemIndex) {
		final Sequence seq = menuList.get(contextMenuItemIndex);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.menu_nowa_nazwa));
		alert.setMessage(getString(R.string.menu_podaj_nowa_nazwe));

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setSingleLine();
		input.setText(seq.getName());
		int maxLength = 20;
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				maxLength) });
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// Edits the Sequence held in menuList, so the redraw below shows the new
						// name.
						seq.setName(input.getText().toString());

						// zapisz zmiany w modelu
						saveChanges();
						// Only the list is redrawn here; onResume is not called.
						onStartRefresh();

					}
				});

		alert.setNegativeButton(getString(R.string.anuluj),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		alert.show();
	}

	public void deleteItem(final int contextMenuItemIndex) {
		final Sequence seq = menuList.get(contextMenuItemIndex);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(seq.getName());
		alert.setMessage(getString(R.string.menu_czy_usunac));

		alert.setPositiveButton(getString(R.string.tak),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// Removes by row index; with 3 sequences and row 1 removed, the old rows 0
						// and 2 become rows 0 and 1 after the redraw.
						menuList.remove(contextMenuItemIndex);

						// zapisz zmiany w modelu
						saveChanges();
						onStartRefresh();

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
		ArrayList<Button> list = new ArrayList<Button>();
		// A new sequence starts with id 0, a default name and icon, type SEQUENCE and an empty
		// button list.
		Sequence seq = new Sequence(0, getString(R.string.menu_nowa_scena),
				"drawable/pictogram_sceny", MenuElement.Type.SEQUENCE, list);
		// Appended at the end of the user base list, then saved and redrawn.
		Model.getInstance().getUserBase().getUserBase().getSequenceList()
				.add(seq);

		saveChanges();
		onStartRefresh();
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

	private void shortcutToItem(int contextMenuItemIndex) {

		// Only shows a short toast; the index is not used.
		Toast.makeText(this, getString(R.string.menu_funkcjonalnosc), Toast.LENGTH_SHORT)
				.show();
	}

	public void cancelButtonClicked(View view) {
		// Drops the listener before finishing; onPause removes it again.
		Model.getInstance().getConnectionThread().deleteListener();
		finish();
	}
}
