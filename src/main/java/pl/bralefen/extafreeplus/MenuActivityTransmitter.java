/*
 * Lists the user's transmitters from the model's shared user base, opens a transmitter's screen on
 * tap, and on long press shows a popup with shortcut, clone, rename and delete actions. Rename and
 * delete change the shared transmitter list, call saveChanges, and then rebuild the view through
 * onStartRefresh. Cloning runs in steps: startCloning stores the target transmitter and asks the
 * connection thread to start, newMessage waits for GET_CLONED_KEY frames whose type byte matches
 * the target, and a confirmed frame is copied into the target before endCloning runs. The activity
 * is the connection listener only between onResume and onPause.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.ExtaFreeType;
import pl.bralefen.extafreeplus.model.base.MenuElement;
import pl.bralefen.extafreeplus.model.base.Transmitter;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.ConnectionThread;
import pl.bralefen.extafreeplus.model.connection.Message;

public class MenuActivityTransmitter extends ParentActivity implements ConnectionListener {
	protected ImageButton newCategoryButton;
	protected ImageButton newItemButton;
	protected List<Transmitter> menuList;
	/**
	 * Position of the last long-pressed row, kept in a field because the popup's actions and
	 * startCloning run later than the long press that sets it.
	 */
	protected int contextMenuItemIndex = 0;
	/**
	 * Set only by startCloning and cleared by endCloning; a non-null value means a cloned key is
	 * awaited, and newMessage ignores keys while it is null.
	 */
	protected Transmitter transmitter = null;
	protected Dialog cloningDialog = null;
	protected boolean cloning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		newCategoryButton = (ImageButton) findViewById(R.id.new_category_button);
		newCategoryButton.setVisibility(View.GONE);
		newItemButton = (ImageButton) findViewById(R.id.new_item_button);

		ListView listView = (ListView) findViewById(R.id.listView);
		// Uruchomienie obslugi dlugiego klikniecia dla widoku
		this.registerForContextMenu(listView);

		// Pobranie listy nadajnikow
		menuList = Model.getInstance().getUserBase().getUserBase().getTransmitterList();

	}

	/**
	 * Each call builds a new adapter from a fresh array taken from menuList, so the rows reflect
	 * any rename or delete made since. Subclasses call this and then replace the adapter and
	 * listeners.
	 */
	public void onStartRefresh() {
		// Wypelnienie widoku
		ListView listView = (ListView) findViewById(R.id.listView);
		MenuElement[] menuData = menuList.toArray(new MenuElement[menuList.size()]);
		MenuElementAdapter adapter = new MenuElementAdapter(this, R.layout.menu_item, menuData);
		listView.setAdapter(adapter);
		final MenuActivityTransmitter activity = this;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(activity, TransmitterActivity.class);
				// The row position is used as the transmitter's index, which holds because the
				// adapter array is built from menuList in the same order.
				i.putExtra("transmitterPos", position);
				startActivity(i);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
				contextMenuItemIndex = pos;
				// Inicjalizajca popupa
				final Dialog dialog = new Dialog(activity);
				dialog.setContentView(R.layout.dialog_with_list_view);
				dialog.setTitle(menuList.get(pos).getName());

				// Names and icons are paired by index, so the icons array must be at least as long
				// as the names array or the loop below throws ArrayIndexOutOfBoundsException.
				String[] menuItems = getResources().getStringArray(R.array.menu_nadajnik);
				String[] menuIcons = getResources().getStringArray(R.array.menu_nadajnik_icons);
				ListView listView = (ListView) dialog.findViewById(R.id.listView);

				// Wybranie nazw i ikon z tablicy String
				List<ContextMenu> menuList = new ArrayList<ContextMenu>();
				for (int i = 0; i < menuItems.length; i++) {
					menuList.add(new ContextMenu(menuItems[i], menuIcons[i]));
				}

				ContextMenu[] menuData = menuList.toArray(new ContextMenu[menuList.size()]);
				ContextMenuAdapter adapter = new ContextMenuAdapter(activity, R.layout.dialog_listview_item, menuData);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Positions follow the order of R.array.menu_nadajnik: 0 shortcut, 1
						// clone, 2 rename, 3 delete; any other position just closes the popup.
						if (position == 2) {
							renameItem(contextMenuItemIndex);
							dialog.dismiss();
						} else {
							if (position == 3) {
								deleteItem(contextMenuItemIndex); // Usunciecie
																	// elementu
								dialog.dismiss();
							} else {
								if (position == 1) {
									// Sklonowanie nadajnika
									startCloning();
									dialog.dismiss();
								} else {
									if (position == 0) {
										shortcutToItem(contextMenuItemIndex); // Dodanie
																				// skrótu
																				// do
																				// pulpitu
										dialog.dismiss();
									} else {
										dialog.dismiss();
									}
								}
							}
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

		// Registering here and removing the listener in onPause means connection messages reach
		// this activity only while it is in the foreground.
		Model.getInstance().getConnectionThread().setListener(this);

		this.onStartRefresh();

	}

	@Override
	protected void onPause() {
		super.onPause();
		Model.getInstance().getConnectionThread().setReadSensorsState(false);
		Model.getInstance().getConnectionThread().deleteListener();

	}

	/**
	 * Only shows a toast; the index argument is not used.
	 */
	@SuppressWarnings("unused")
	private void shortcutToItem(int contextMenuItemIndex) {
		Toast.makeText(this, this.getString(R.string.menu_funkcjonalnosc), Toast.LENGTH_SHORT).show();

	}

	public void renameItem(int contextMenuItemIndex) {
		final MenuElement m = menuList.get(contextMenuItemIndex);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.menu_nowa_nazwa));
		alert.setMessage(getString(R.string.menu_podaj_nowa_nazwe));

		// Popup: Ustawienie wartosci wpisanej w komórce
		final EditText input = new EditText(this);
		input.setSingleLine();
		input.setText(m.getName());
		// LengthFilter truncates typed or pasted text to 20 characters; an empty entry is still
		// accepted and stored as the name.
		int maxLength = 20;
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				m.setName(value);
				saveChanges();
				onStartRefresh();
			}
		});

		alert.setNegativeButton(getString(R.string.anuluj), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Dialog zostanie zamknięty
			}
		});

		alert.show();

	}

	public void deleteItem(final int contextMenuItemIndex) {
		MenuElement m = menuList.get(contextMenuItemIndex);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		// Ustawienie tytulu
		alert.setTitle(m.getName());

		alert.setMessage(getString(R.string.menu_czy_usunac));

		// Dodanie przycisku "Tak"
		alert.setPositiveButton(getString(R.string.tak), new DialogInterface.OnClickListener() {
			// Removes by the index captured when this dialog was built; later rows shift down by
			// one, which is why the view is rebuilt afterwards.
			public void onClick(DialogInterface dialog, int whichButton) {
				// Usuniecie elementu z listy
				menuList.remove(contextMenuItemIndex);
				// Zapisanie do bazy
				saveChanges();
				// Odswiezenie listy
				onStartRefresh();
			}
		});

		// Dodanie przycisku "Nie"
		alert.setNegativeButton(getString(R.string.nie), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Dialog zostanie zamknięty
			}
		});

		alert.show();
	}

	public void newItemButtonClicked(View view) {
		// Uruchomienie kolejnego widoku
		Intent i = new Intent(this, NewTransmitterActivity.class);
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
	public void newMessage(final Message msg) {
		super.newMessage(msg);
		// Oczekiwanie na wiadomosc typu GET_CLONED_KEY
		if (msg.getType() == Message.Type.GET_CLONED_KEY) {
			// Posted to the UI thread because it builds dialogs and reads the transmitter field;
			// since it runs later, cloning may already have ended, hence the null check inside.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A key that comes after cloning ended (or before it started) has no target.
					if (transmitter == null)
						return;
					// Pobranie danych z ramki
					byte[] ba = msg.getFrame().getData();
					// Stworzenie numeru seryjnego
					byte[] serial = new byte[] { ba[1], ba[0] };
					// Bytes 0 and 1 of the frame are swapped before hex conversion, so a frame
					// starting 0x34, 0x12 passes the serial bytes 0x12, 0x34.
					String serialString = ConnectionThread.toHexString(serial);
					// Pobranie przycisku nacisnietego w nadajniku
					StringBuilder buttonString = new StringBuilder();

					// Byte 2 carries the type code also checked below, and byte 3 is formatted
					// unsigned by %x, so 0xF0 gives "f0", not a negative value.
					String typeString = ExtaFreeType.getName(ba[2]);
					buttonString.append(String.format("%x", ba[3]));

					// A frame whose type does not match the target is ignored without a message,
					// and cloning stays active waiting for another frame.
					if (sprawdzTypNadajnika(ba[2])) {

						// Dialog Tak/Nie czy nadpisac dane klucza
						new AlertDialog.Builder(MenuActivityTransmitter.this)
								.setTitle(MenuActivityTransmitter.this.getString(R.string.menu_nowy_nadajnik))
								.setMessage(MenuActivityTransmitter.this.getString(R.string.menu_nowy_nadajnik_1)
										+ serialString +
										MenuActivityTransmitter.this.getString(R.string.menu_nowy_nadajnik_2)
										+ typeString +
										MenuActivityTransmitter.this.getString(R.string.menu_nowy_nadajnik_3))
								.setCancelable(false)
								.setPositiveButton(MenuActivityTransmitter.this.getString(R.string.tak), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Log.i("NadajnikActivity", "Sklonowanie nadajnika");
										// An earlier confirmation already ended cloning.
										if (transmitter == null)
											return;
										// The whole frame data is handed to the target; endCloning
										// then nulls only the field, while the transmitter object
										// stays in the list, so saveChanges still stores the new
										// data.
										transmitter.setButtonsData(msg.getFrame().getData());
										endCloning();
										saveChanges();
										dialog.cancel();
									}
								})
								.setNegativeButton(MenuActivityTransmitter.this.getString(R.string.nie), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}).show();
					}
				}
			});
		}

	}

	/**
	 * Matches the frame type code to the target's type: RNK02 to 1, RNK04 to 2, P256_8 to 17,
	 * P257_2 to 20, P257_4 to 19, P260 to 21; any other pair gives false. It dereferences
	 * transmitter, so it is only called after the null check in newMessage.
	 */
	boolean sprawdzTypNadajnika(byte type) {
		boolean b = false;
		if (((transmitter.getTransmitterType() == Transmitter.Type.RNK02) && (type == 1))
				|| ((transmitter.getTransmitterType() == Transmitter.Type.RNK04) && (type == 2))
				|| ((transmitter.getTransmitterType() == Transmitter.Type.P256_8) && (type == 17))
				|| ((transmitter.getTransmitterType() == Transmitter.Type.P257_2) && (type == 20))
				|| ((transmitter.getTransmitterType() == Transmitter.Type.P257_4) && (type == 19))
				|| ((transmitter.getTransmitterType() == Transmitter.Type.P260) && (type == 21))) {
			b = true;
		}
		return b;
	}

	private void startCloning() {
		// Reads the list from the model again rather than from menuList, using the index stored at
		// the long press.
		transmitter = Model.getInstance().getUserBase().getUserBase().getTransmitterList()
				.get(contextMenuItemIndex);
		cloningDialog = new Dialog(this);
		cloningDialog.setContentView(R.layout.dialog_cloning);
		cloningDialog.setTitle(getString(R.string.menu_klonowanie_w_toku));
		// Not cancelable, so cloning ends only through the dialog's button or a confirmed key.
		cloningDialog.setCancelable(false);
		ProgressBar progressBar = (ProgressBar) cloningDialog.findViewById(R.id.cloningProgressBar);
		progressBar.setIndeterminate(true);
		Button button = (Button) cloningDialog.findViewById(R.id.cloningDialogButton);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				endCloning();

			}
		});
		cloningDialog.show();
		cloning = true;

		// The connection-thread call is made on a new thread so the UI thread does not wait on it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Model.getInstance().getConnectionThread().startCloning();

			}
		}).start();
	}

	/**
	 * Reached from the dialog button or after a confirmed key; every call starts a new thread that
	 * tells the connection thread to stop cloning.
	 */
	private void endCloning() {
		transmitter = null;
		if (cloningDialog != null)
			cloningDialog.dismiss();
		cloning = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Model.getInstance().getConnectionThread().endCloning();
			}
		}).start();
	}

	public void cancelButtonClicked(View view) {
		// Removes the listener before finishing so no more messages are delivered here; onPause
		// removes it as well.
		Model.getInstance().getConnectionThread().deleteListener();
		finish();
	}

}
