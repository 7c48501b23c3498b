/*
 * Shows a settings menu whose entries are rebuilt on each resume, depending on whether the
 * connected user is an admin. Taps lead to navigation, logout, device restart, backup creation or
 * backup restore. onResume builds menuList, then onStartRefresh binds the list and registers the
 * activity as the connection thread's listener, and onPause removes that listener again. Restart,
 * backup and restore each start their connection-thread call on a new thread behind a
 * non-cancelable progress dialog held in progressDialog. newMessage closes that dialog on backup
 * or restore outcomes, and a 30-second timer ends the restart wait by logging out.
 */
package pl.bralefen.extafreeplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pl.bralefen.extafreeplus.dialogs.FileDialog;
import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Menu;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.Message;
import pl.bralefen.extafreeplus.services.SensorService;

public class MenuActivitySettings extends ParentActivity implements ConnectionListener {

	/**
	 * Rebuilt by onResume; row positions in the list view match indexes here, which is how
	 * onItemClick finds the tapped entry.
	 */
	protected List<Menu> menuList;
	protected ImageButton newCategoryButton, newItemButton;
	protected Menu menuItem = null;
	protected int contextMenuItemIndex = 0;
	/**
	 * timer is only cancelled in onPause in this class; restartTimer is created by restartDialog
	 * and cancelled by RestartTimeoutTask.
	 */
	Timer timer = null, restartTimer;
	Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		newCategoryButton = (ImageButton) findViewById(R.id.new_category_button);
		newItemButton = (ImageButton) findViewById(R.id.new_item_button);
		ListView listView = (ListView) findViewById(R.id.listView);
		// Registers the list for long-press context menus.
		registerForContextMenu(listView);
		// The add buttons of the shared activity_menu layout are hidden, because the entries come
		// only from onResume.
		newCategoryButton.setVisibility(View.GONE);
		newItemButton.setVisibility(View.GONE);
	}

	/**
	 * Must run after menuList is built, since the adapter gets an array snapshot of it. Setting
	 * the listener here lets newMessage receive backup and restore results while the screen is
	 * shown.
	 */
	public void onStartRefresh() {
		Model.getInstance().getConnectionThread().setListener(this);
		ListView listView = (ListView) findViewById(R.id.listView);
		Menu[] menuData = menuList.toArray(new Menu[menuList.size()]);
		MenuAdapter adapter = new MenuAdapter(this,
				R.layout.menu_item, menuData);
		listView.setAdapter(adapter);
		final MenuActivitySettings settings = this;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Dispatch is by the activity string stored in the Menu entry. Each string must
				// match exactly one used in onResume, and any other string makes the tap do
				// nothing.
				if (menuList.get(position).getActivity()
						.equals("DateTimeActivity")) {
					Intent i = new Intent(settings, DateTimeActivity.class);
					startActivity(i);
				} else if (menuList.get(position).getActivity()
						.equals("NetworkActivity")) {
					Intent i = new Intent(settings, NetworkActivity.class);
					startActivity(i);
				} else if (menuList.get(position).getActivity()
						.equals("AboutSystemActivity")) {
					Intent i = new Intent(settings, AboutSystemActivity.class);
					startActivity(i);
				} else if (menuList.get(position).getActivity()
						.equals("RestartActivity")) {
					restart();
				} else if (menuList.get(position).getActivity()
						.equals("UsersActivity")) {
					Intent i = new Intent(settings, UserActivity.class);
					startActivity(i);
				} else if (menuList.get(position).getActivity()
						.equals("LogoutActivity")) {
					// The sensor service is stopped before logout, and the login screen is started
					// with CLEAR_TOP and SINGLE_TOP, so activities above an existing LoginActivity
					// in the task are removed and that instance is reused.
					stopService(new Intent(settings, SensorService.class));
					settings.logout();
					Model.getInstance().applicationLogout(settings);
					Intent i = new Intent(settings, LoginActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				} else if (menuList.get(position).getActivity()
						.equals("CreateCopy")) {
					createCopy();
				} else if (menuList.get(position).getActivity()
						.equals("LoadCopy")) {
					loadCopy();
				} else if (menuList.get(position).getActivity()
						.equals("SensorSettings")) {
					Intent i = new Intent(settings, SensorSettingsActivity.class);
					startActivity(i);
				}
			}
		});
	}

	/**
	 * Asks for confirmation. "Yes" starts restartDevice on a new thread and shows the waiting
	 * dialog at once, without waiting for the call to return; "No" only cancels. Also reached
	 * after a successful backup restore.
	 */
	protected void restart() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.menu_restart))
				.setMessage(getString(R.string.menu_czy_restart))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.tak),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Keeps the device call off the UI thread that runs this click
								// handler.
								Thread thread = new Thread(new Runnable() {
									@Override
									public void run() {
										Model.getInstance()
												.getConnectionThread()
												.restartDevice();
									}
								});
								thread.start();
								restartDialog();
							}
						})
				.setNegativeButton(getString(R.string.nie),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						}).show();
	}

	public void restartDialog() {
		// The progressDialog field is shared by restart, backup and restore. newMessage and
		// RestartTimeoutTask dismiss whichever dialog is current.
		progressDialog = new Dialog(this);
		progressDialog.setContentView(R.layout.dialog_cloning);
		progressDialog.setTitle(getString(R.string.menu_trwa_restartowanie));
		// With cancel disabled and the button hidden, the user cannot close this dialog; in this
		// class only RestartTimeoutTask dismisses it.
		progressDialog.setCancelable(false);
		final ProgressBar progBar;
		Button cancelButton;

		progBar = (ProgressBar) progressDialog
				.findViewById(R.id.cloningProgressBar);
		progBar.setIndeterminate(true);

		cancelButton = (Button) progressDialog
				.findViewById(R.id.cloningDialogButton);
		cancelButton.setVisibility(View.GONE);
		progressDialog.show();
		restartTimer = new Timer();
		// One-shot timer of 30000 ms (30 s). After it fires, RestartTimeoutTask logs out and returns to
		// the login screen.
		restartTimer.schedule(new RestartTimeoutTask(), 30000);
	}

	@Override
	public void onResume() {
		super.onResume();
		menuList = new ArrayList<Menu>();
		// The order of these adds is the display order. Admin-only entries are left out for other
		// users, so positions differ between admin and non-admin sessions. The list is rebuilt on
		// every onResume, so admin status is checked again each time the screen comes back.
		if(Model.getInstance().getConnectionThread().getUser().isAdmin() == true){
			menuList.add(new Menu(-1, getString(R.string.menu_uzytkownicy), "drawable/pictogram_konfiguracja", "UsersActivity", "", "", 0));
		}
		if(Model.getInstance().getConnectionThread().getUser().isAdmin() == true){
			menuList.add(new Menu(-1, getString(R.string.menu_ustawienia_sieciowe), "drawable/pictogram_konfiguracja", "NetworkActivity", "", "", 0));
		}
		 
		// Example: an admin sees 9 entries (Users, Network, Logout, DateTime, About, Restart,
		// CreateCopy, LoadCopy, Sensors), while a non-admin sees 3 (Logout, About, Sensors). So
		// position 0 is Users for one and Logout for the other.
		menuList.add(new Menu(-1, getString(R.string.menu_wyloguj), "drawable/pictogram_konfiguracja", "LogoutActivity", "", "", 0));
		if(Model.getInstance().getConnectionThread().getUser().isAdmin() == true){
			menuList.add(new Menu(-1, getString(R.string.menu_data_i_czas), "drawable/pictogram_konfiguracja", "DateTimeActivity", "", "", 0));
		}
		menuList.add(new Menu(-1, getString(R.string.menu_o_systemie), "drawable/pictogram_konfiguracja", "AboutSystemActivity", "", "", 0));
		if(Model.getInstance().getConnectionThread().getUser().isAdmin() == true){
			menuList.add(new Menu(-1, getString(R.string.menu_zrestartuj), "drawable/pictogram_konfiguracja", "RestartActivity", "", "", 0));
		}
		if(Model.getInstance().getConnectionThread().getUser().isAdmin() == true){
			menuList.add(new Menu(-1, getString(R.string.menu_utworz_kopie), "drawable/pictogram_konfiguracja", "CreateCopy", "", "", 0));
		}
		if(Model.getInstance().getConnectionThread().getUser().isAdmin() == true){
			menuList.add(new Menu(-1, getString(R.string.menu_przywroc_kopie), "drawable/pictogram_konfiguracja", "LoadCopy", "", "", 0));
		}
		menuList.add(new Menu(-1, getString(R.string.main_menu_czujniki), "drawable/pictogram_konfiguracja", "SensorSettings", "", "", 0));
		
		// Called last so the adapter snapshot includes every entry added above.
		onStartRefresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops connection messages from reaching this paused activity. timer can be null, so it
		// is cancelled only when set. purge then drops cancelled tasks from its queue.
		Model.getInstance().getConnectionThread().deleteListener();
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		return true;
	}

	/**
	 * Uses the application context, so the toast does not hold a reference to this activity.
	 */
	public void longToast(String msg) {
		Toast toast = Toast
				.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
		toast.show();
	}

	public void shortToast(String msg) {
		Toast toast = Toast.makeText(getApplicationContext(), msg,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	public void newMessage(Message msg) {
		// The base handler runs first. Each of the four backup and restore outcomes posts a toast
		// to the UI thread and dismisses the current progressDialog; other message types get
		// nothing more here.
		super.newMessage(msg);
		if (msg.getType() == Message.Type.BACKUP_OK) {
			runOnUiThread(new Runnable(){public void run(){
				shortToast(getString(R.string.menu_kopia_ok));
			}});
			progressDialog.dismiss();
		} else if (msg.getType() == Message.Type.BACKUP_NOT_OK) {
			runOnUiThread(new Runnable(){public void run(){
				shortToast(getString(R.string.menu_kopia_not_ok));
			}});					
			progressDialog.dismiss();
		} else if (msg.getType() == Message.Type.RESTORE_BACKUP_OK) {
			runOnUiThread(new Runnable(){public void run(){
				shortToast(getString(R.string.menu_przywracanie_kopii_ok));
				// After a successful restore, the restart confirmation dialog is offered from the
				// UI thread.
				restart();
			}});
			progressDialog.dismiss();
		} else if (msg.getType() == Message.Type.RESTORE_BACKUP_NOT_OK) {
			runOnUiThread(new Runnable(){public void run(){
				shortToast(getString(R.string.menu_przywracanie_kopii_not_ok));
			}});					
			progressDialog.dismiss();
		}
	}

	/**
	 * Runs once on restartTimer's background thread. Cancelling the timer ends that thread, and
	 * the dialog and navigation work are posted to the UI thread. Unlike the logout entry, this
	 * path does not stop SensorService.
	 */
	class RestartTimeoutTask extends TimerTask {

		@Override
		public void run() {
			Log.i("RestartTimer", "Czas upłynął");
			restartTimer.cancel();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
					Model.getInstance().applicationLogout(MenuActivitySettings.this);
					Intent i = new Intent(MenuActivitySettings.this, LoginActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				}
			});
		}

	}

	/**
	 * Removes the connection listener before finishing, so this activity gets no further messages.
	 */
	public void cancelButtonClicked(View view) {
		Model.getInstance().getConnectionThread().deleteListener();
		finish();
	}

	/**
	 * Shows the same locked progress dialog, then passes this activity to the connection thread's
	 * createCopy on a new thread. newMessage dismisses the dialog when BACKUP_OK or BACKUP_NOT_OK
	 * arrives.
	 */
	public void createCopy() {
		progressDialog = new Dialog(this);
		progressDialog.setContentView(R.layout.dialog_cloning);
		progressDialog.setTitle(getString(R.string.menu_trwa_tworzenie_kopii));
		progressDialog.setCancelable(false);
		final ProgressBar progBar;
		Button cancelButton;

		progBar = (ProgressBar) progressDialog
				.findViewById(R.id.cloningProgressBar);
		progBar.setIndeterminate(true);

		cancelButton = (Button) progressDialog
				.findViewById(R.id.cloningDialogButton);
		cancelButton.setVisibility(View.GONE);
		progressDialog.show();
		final MenuActivitySettings settings = this;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Model.getInstance().getConnectionThread().createCopy(settings);
			}
		});
		thread.start();
	}
	/**
	 * Request codes for startActivityForResult; only REQUEST_LOAD is started in this class.
	 */
	static final int REQUEST_SAVE = 123, REQUEST_LOAD = 124;

	private void loadCopy() {
		showFileChooser();
	}

	/**
	 * Opens FileDialog for a result under REQUEST_LOAD. It starts at the external storage root,
	 * with directory selection off and an efg format filter.
	 */
	private void showFileChooser() {
		Intent intent = new Intent(getBaseContext(), FileDialog.class);
		intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());

		intent.putExtra("CAN_SELECT_DIR", false);

		intent.putExtra("FORMAT_FILTER", new String[] { "efg" });

		intent.putExtra("SELECTION_MODE", 1);

		startActivityForResult(intent, REQUEST_LOAD);
	}
	/**
	 * Any RESULT_OK result, whichever request code, passes RESULT_PATH to restoreCopy; the
	 * request-code branches only print to stdout. A cancelled chooser does nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK) {

			if (requestCode == REQUEST_SAVE) {
				System.out.println("Saving...");
			} else if (requestCode == REQUEST_LOAD) {
				System.out.println("Loading...");
			}
			final String zipFileName = data.getStringExtra("RESULT_PATH");
			restoreCopy(zipFileName);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Same dialog pattern as createCopy. The chosen path is passed to the connection thread's
	 * loadCopy on a new thread, and RESTORE_BACKUP_OK or RESTORE_BACKUP_NOT_OK in newMessage
	 * dismisses the dialog.
	 */
	private void restoreCopy(final String zipFileName) {
		Log.i("PATH", "File Uri: " + zipFileName);
		progressDialog = new Dialog(this);
		progressDialog.setContentView(R.layout.dialog_cloning);
		progressDialog.setTitle(getString(R.string.menu_trwa_przywracanie_kopii));
		progressDialog.setCancelable(false);
		final ProgressBar progBar;
		Button cancelButton;

		progBar = (ProgressBar) progressDialog
				.findViewById(R.id.cloningProgressBar);
		progBar.setIndeterminate(true);

		cancelButton = (Button) progressDialog
				.findViewById(R.id.cloningDialogButton);
		cancelButton.setVisibility(View.GONE);
		progressDialog.show();
		final MenuActivitySettings settings = this;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Model.getInstance().getConnectionThread()
						.loadCopy(settings, zipFileName);	
			}
		});
		thread.start();
		
	}
}
