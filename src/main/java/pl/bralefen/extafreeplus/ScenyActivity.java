/*
 * Lists the buttons of a scene, or the buttons of the timed event, and lets the user edit them or
 * clone a new remote key into the timed event. The intent's parentId picks the mode. Above -1, the
 * scene is loaded from the user base for that menu entry, and edits are saved with updateScena. At
 * -1, the timed event's scene is edited in memory, and -2 edits the timed event's own button list.
 * refresh rebuilds the list and its long-click menu from the model after every edit, and the
 * activity receives connection messages only between onResume and onPause.
 */
package pl.bralefen.extafreeplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.ExtaFreeType;
import pl.bralefen.extafreeplus.model.base.Menu;
import pl.bralefen.extafreeplus.model.base.Przycisk;
import pl.bralefen.extafreeplus.model.base.Scena;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.ConnectionThread;
import pl.bralefen.extafreeplus.model.connection.Message;

public class ScenyActivity extends Activity implements ConnectionListener {
	
	/**
	 * Stays -1 when the intent has no extras, because the lookup below throws and the exception is
	 * only printed.
	 */
	private int parentId = -1; // jak id jest -2 to wchodzimy z zewnątrz jako dodatkowe zdarzenia
	Menu menuItem;
	/**
	 * Reloaded on every refresh; in mode -2 it still comes from the timed event, but its name is
	 * replaced in the title.
	 */
	private Scena scena = null;
	/**
	 * Null until the first startCloning; a new dialog replaces it on each cloning run.
	 */
	Dialog cloningDialog = null;
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops cloned-key messages reaching this activity while it is hidden, and stops any
		// cloning in progress.
		Model.getInstance().getConnectionThread().deleteListener();
		endCloning();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sceny);

		try {
			// Bundle.getInt gives 0 for a missing key, so extras without "parentId" make the
			// activity treat 0 as a menu id.
			parentId = getIntent().getExtras().getInt("parentId");
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		// menuItem is looked up only for real menu ids; non-admin users lose the add button in
		// both the -1 and -2 modes.
		if (parentId > -1) {
			menuItem = Model.getInstance().getUserBase().getMenuWithId(parentId);
		} else if (!Model.getInstance().getConnectionThread().getUser().isAdmin()) {
			//ukrywamy przycisk
			((ImageButton) findViewById(R.id.new_item_button)).setVisibility(View.GONE);
		}
		refresh();
	}
	
	void refresh() {
		if (parentId > -1) {
			scena = Model.getInstance().getUserBase().getScena(menuItem);
		} else {
			scena = Model.getInstance().getZdarzenieCzasowe().getScena();
		}
		
		List<Menu> list = new ArrayList<Menu>();
		// Index in the button list of each listed row, as buttons without press data are skipped.
		final List<Integer> rows = new ArrayList<Integer>();
		// Covers both scene modes (-1 and menu ids); only -2 reads the timed event's own buttons.
		if (parentId > -2) {
			for (int i=0; i<scena.getListOfButtons().size(); i++) {
				Przycisk p = scena.getListOfButtons().get(i);
				// Buttons with empty press data are left out of the list but still count toward
				// the add limits in newItemButtonClicked.
				if (p.getPressData().length != 0) {
					rows.add(i);
					String s = "drawable/" + "ikona_przycisk_off";
					String name = p.getAllName();
					if (name.length() > 0) {
						name = name.substring(1);		//usuwamy pierwszą spacje
					}
					// With no press duration the stored time is shown as is, so 25 reads "25 s".
					// Otherwise both values are divided by ten: time 25 and duration 5 read "2.5 s
					// (0.5 s)".
					if (p.getTimeOfDuration() == 0) {	//dla przycisków bez czasu nacisnięcia
						list.add(new Menu(1, name, s, "", "", "" + p.getTime() + " s", 0));
					} else {
						list.add(new Menu(1, name, s, "", "", "" + p.getTime()/10.0 + " s (" + (p.getTimeOfDuration()/10.0) + " s)", 0));
					}
				}
			}
		} else {
			for (int i=0; i<Model.getInstance().getZdarzenieCzasowe().getButtons().size(); i++) {
				Przycisk p = Model.getInstance().getZdarzenieCzasowe().getButtons().get(i);
				if (p.getPressData().length != 0) {
					rows.add(i);
					String s = "drawable/" + "ikona_przycisk_off";
					String name = p.getName();
					list.add(new Menu(1, name, s, "", "", "", 0));
				}
			}
		}

		ListView listView = (ListView) findViewById(R.id.listView);
		Menu[] menuData = list.toArray(new Menu[list.size()]);
		// Modes -1 and above use the scene row layout with the timing column; mode -2 uses the
		// plain menu layout.
		if (parentId != -2) {
			ScenyPrzyciskAdapter adapter = new ScenyPrzyciskAdapter(this, R.layout.sceny_menu_item, menuData);
			listView.setAdapter(adapter);
		} else {
			MenuAdapter adapter = new MenuAdapter(this, R.layout.menu_item, menuData);
			listView.setAdapter(adapter);
		}
		
		TextView scenaName = (TextView) findViewById(R.id.scenaName);
		scenaName.setText(scena.getName());
		// The timed event's button list has no scene name of its own, so a fixed title replaces
		// it.
		if (parentId == -2) {
			scenaName.setText(getString(R.string.zdarzenia_przyciski));
		}
		
    	final Activity activity = this;
    	listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
 
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,final int row, long id) {
				
				// Converts the clicked list row into the button index, so edits and removal hit
				// the right entry even when hidden buttons sit before it.
				final int pos = rows.get(row);
				final Dialog dialog = new Dialog(activity); //activity to jest Context danego obiektu.

				dialog.setContentView(R.layout.dialog_with_list_view);
				if (parentId != -2) {
					dialog.setTitle(scena.getListOfButtons().get(pos).getName());
				} else {
					dialog.setTitle(Model.getInstance().getZdarzenieCzasowe().getButtons().get(pos).getName());
				}

				String[] menuItems = getResources().getStringArray(R.array.menu_przyciski);
				String[] menuIcons = getResources().getStringArray(R.array.menu_przyciski_icons);
				
				// Mode -2 offers only rename and delete, so its option positions differ. Scene
				// modes use 0 delay, 1 press duration, 2 rename and 3 delete, while mode -2 uses 0
				// rename and 1 delete.
				if (parentId == -2) {
					menuItems = getResources().getStringArray(R.array.menu_przyciski_krotkie);
					menuIcons = getResources().getStringArray(R.array.menu_przyciski_krotkie_icons);
				}
				
				ListView listView = (ListView) dialog.findViewById(R.id.listView);
				List<ContextMenu> menuList = new ArrayList<ContextMenu>();
				for (int j=0; j<menuItems.length; j++) {
					menuList.add(new ContextMenu(menuItems[j], menuIcons[j]));
				}
				ContextMenu[] menuData = menuList.toArray(new ContextMenu[menuList.size()]);
				ContextMenuAdapter adapter = new ContextMenuAdapter(activity, R.layout.dialog_listview_item, menuData);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						if ((parentId != -2 && position == 0)) {
							AlertDialog.Builder alert = new AlertDialog.Builder(activity);
							alert.setTitle(scena.getListOfButtons().get(pos).getName());
							alert.setMessage(getString(R.string.sceny_podaj_opoznienie));
							final EditText input = new EditText(activity); 
							
							// InputFilterMinMax is given the bounds 1 and 999; the field starts
							// with the current delay.
							input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
							input.setText(Integer.toString(scena.getListOfButtons().get(pos).getTime()));
							input.setFilters(new InputFilter[]{ new InputFilterMinMax("1", "999")});
							
							alert.setView(input);
							alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String s = input.getText().toString();
								// An empty field leaves the delay unchanged, but the list is still
								// rebuilt.
								if (s.length() != 0) {
									int i = Integer.parseInt(input.getText().toString());
									scena.getListOfButtons().get(pos).setTime(i);
									// Only a scene from the user base is written back; in mode -1
									// the change lives in the in-memory scene object.
									if (parentId > -1) {
										Model.getInstance().getUserBase().updateScena(scena);
									}
								}
								refresh();
							  }
							});

							alert.setNegativeButton(getString(R.string.anuluj),
							  new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Canceled.
								}
							  });
							alert.show();
						}
						else if ((parentId != -2 && position == 1)) {
							AlertDialog.Builder alert = new AlertDialog.Builder(activity);
							alert.setTitle(scena.getListOfButtons().get(pos).getName());
							alert.setMessage(getString(R.string.sceny_podaj_czas_nacisniecia));
							final EditText input = new EditText(activity); 
							
							input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
							// Prefilled with the stored duration, which refresh shows divided by
							// ten.
							input.setText(Integer.toString(scena.getListOfButtons().get(pos).getTimeOfDuration()));
							input.setFilters(new InputFilter[]{ new InputFilterMinMax("1", "999")});
							
							alert.setView(input);
							alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String s = input.getText().toString();
								// Same handling as the delay: an empty field keeps the old
								// duration, and only menu-backed scenes are saved.
								if (s.length() != 0) {
									int i = Integer.parseInt(input.getText().toString());
									scena.getListOfButtons().get(pos).setTimeOfDuration(i);
									if (parentId > -1) {
										Model.getInstance().getUserBase().updateScena(scena);
									}
								}
								refresh();
							  }
							});

							alert.setNegativeButton(getString(R.string.anuluj),
							  new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Canceled.
								}
							  });
							alert.show();
						}
						else if ((parentId != -2 && position == 2) || (parentId == -2 && position == 0)) {
							AlertDialog.Builder alert = new AlertDialog.Builder(activity);
							alert.setTitle(getString(R.string.menu_nowa_nazwa));
							alert.setMessage(getString(R.string.menu_podaj_nowa_nazwe));
							final EditText input = new EditText(activity); 
							
							input.setSingleLine();
							// Names are cut to 20 characters as they are typed.
							input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
							if (parentId != -2) {
								input.setText(scena.getListOfButtons().get(pos).getName());
							} else {
								input.setText(Model.getInstance().getZdarzenieCzasowe().getButtons().get(pos).getName());
							}
							alert.setView(input);
							alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Scene buttons may be saved through updateScena; timed-event
								// buttons are only changed in memory.
								if (parentId != -2) {
									scena.getListOfButtons().get(pos).setName(input.getText().toString());
									if (parentId > -1) {
										Model.getInstance().getUserBase().updateScena(scena);
									}
								} else {
									Model.getInstance().getZdarzenieCzasowe().getButtons().get(pos).setName(input.getText().toString());
								}
								refresh();
							  }
							});

							alert.setNegativeButton(getString(R.string.anuluj),
							  new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Canceled.
								}
							  });
							alert.show();
						}
						else if ((parentId != -2 && position == 3) || (parentId == -2 && position == 1)) {
							if (parentId != -2) {
								// A stored scene button is not removed from the list. Its id is
								// kept as the old id and replaced by -2 before saving, which
								// leaves the removal to updateScena. Unsaved lists drop the entry
								// at once, and refresh rebuilds the row mapping so later indices
								// stay valid.
								if (parentId > -1) {
									scena.getListOfButtons().get(pos).setOldId(scena.getListOfButtons().get(pos).getId());
									scena.getListOfButtons().get(pos).setId(-2);
									Model.getInstance().getUserBase().updateScena(scena);
								} else {
									scena.getListOfButtons().remove(pos);
								}
							} else {
								Model.getInstance().getZdarzenieCzasowe().getButtons().remove(pos);
							}
							refresh();
						}
						// The menu closes after any choice; the input dialogs opened above live on
						// independently.
						dialog.dismiss();
					}
					
				});
				dialog.show();
				return true;
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registers for cloned-key messages and reloads the list, so buttons added in
		// NewScenyPrzyciskActivity show up on return.
		Model.getInstance().getConnectionThread().setListener(this);
		refresh();
	}
	
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		return true;
	}
	
	public void cancelButtonClicked(View view) {
		// Unregisters before finish so no message arrives after the activity closes.
		Model.getInstance().getConnectionThread().deleteListener();
		finish();
	}

	public void newItemButtonClicked(View view) {
		if (parentId == -2) {
			// The timed event holds at most 5 buttons and a scene at most 15; the counts include
			// buttons hidden from the list.
			if (Model.getInstance().getZdarzenieCzasowe().getButtons().size() < 5) {
				startCloning();
			} else {
				Toast.makeText(this, getString(R.string.sceny_przekroczono_liczbe_przyciskow), Toast.LENGTH_SHORT).show();
			}
		} else {
			if (scena.getListOfButtons().size() < 15) {
				Intent i = new Intent(this, NewScenyPrzyciskActivity.class); 
				// Passes the same mode on so the new button goes into the same scene.
				i.putExtra("parentId", parentId);
				startActivity(i);
			} else {
				Toast.makeText(this, getString(R.string.sceny_przekroczono_liczbe_przyciskow), Toast.LENGTH_SHORT).show();
			}
		}
	}


	@Override
	public void newMessage(final Message msg) {
		// All other message types are ignored.
		if (msg.getType() == Message.Type.GET_CLONED_KEY) {
	    	// Builds the dialog on the UI thread, whichever thread delivered the message.
	    	runOnUiThread(new Runnable() {
				@Override
				public void run() {				
					byte[] ba = msg.getFrame().getData();
					byte[] serial = new byte[2];
					// The first two data bytes are swapped before hex formatting: bytes 12 34 are
					// passed as 34 12.
					serial[1] = ba[0]; serial[0] = ba[1];
					String serialString = ConnectionThread.toHexString(serial);
			    	StringBuilder buttonString = new StringBuilder();
					String typeString = ExtaFreeType.getName(ba[2]);
					// A byte's %x output uses its unsigned value, so 0xF0 prints as "f0"; the
					// trailing space separates it from the next text.
					buttonString.append(String.format("%x ", ba[3]));
					new AlertDialog.Builder(ScenyActivity.this)
							.setTitle(getString(R.string.nadajnik_nowy_przycisk))
							.setMessage(getString(R.string.nadajnik_nowy_przycisk_1) +
									serialString +
									getString(R.string.nadajnik_nowy_przycisk_2) +
									buttonString +
									getString(R.string.nadajnik_nowy_przycisk_3) +
									typeString +
									getString(R.string.nadajnik_nowy_przycisk_4))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.tak),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// The whole frame data becomes the press data, so the
											// new button is non-empty and appears in the list.
											Przycisk p = new Przycisk("." + getString(R.string.nadajnik_nowy_przycisk), msg.getFrame().getData());
											Model.getInstance().getZdarzenieCzasowe().getButtons().add(p);
											// Cloning stops only when a key is accepted; the list
											// is then rebuilt with the new entry.
											endCloning();
											dialog.cancel();
											refresh();
									}})
							.setNegativeButton(getString(R.string.nie),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Declining keeps cloning running with its dialog
											// still open, so another key can be offered.
											dialog.cancel();
									}}).show();
				}
	    	});
	    }
	}

	private void startCloning() {

		cloningDialog = new Dialog(this);
		cloningDialog.setContentView(R.layout.dialog_cloning);
		cloningDialog.setTitle(getString(R.string.menu_klonowanie_w_toku));
		
		ProgressBar progressBar = (ProgressBar) cloningDialog.findViewById(R.id.cloningProgressBar);
		// The progress bar cannot show real progress, so it runs indeterminate until endCloning
		// dismisses the dialog.
		progressBar.setIndeterminate(true); 
		
		Button button = (Button) cloningDialog.findViewById(R.id.cloningDialogButton);
		button.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        endCloning();
		    }
		});
		
		cloningDialog.show();
		
		// The connection call runs on a separate thread so it does not block the UI thread.
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Model.getInstance().getConnectionThread().startCloning();
			}
		});
		thread.start();
	}
	
	private void endCloning() {
		// onPause calls this even when no cloning was started, so the dialog may still be null.
		if (cloningDialog != null) {
			cloningDialog.dismiss();
		}
		
		// The stop request is sent on its own thread every time, even if no cloning is running.
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Model.getInstance().getConnectionThread().endCloning();
			}
		});
		thread.start();
	}
}
