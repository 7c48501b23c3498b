/*
 * Shows one level of a menu tree in a ListView and turns taps into screen changes or device
 * commands sent through the shared connection thread. The level is the entry named by the
 * "parentId" intent extra. onCreate resolves that parent entry and hides the add buttons according
 * to its activity description. onResume then fills menuList in one of three ways: from the user
 * base, as a fixed configuration list, or from the device (a sensor-polling timer or a time-event
 * request). onStartRefresh binds the adapter and click handlers to that list. Long presses open
 * per-type dialogs whose row positions map to rename, icon, delete, shortcut or cloning actions.
 * Device replies reach newMessage and are handed to the UI thread with runOnUiThread, and onPause
 * detaches the listener and stops the timer.
 */
package pl.bralefen.extafreeplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Czujnik;
import pl.bralefen.extafreeplus.model.base.ExtaFreeType;
import pl.bralefen.extafreeplus.model.base.Menu;
import pl.bralefen.extafreeplus.model.base.Nadajnik;
import pl.bralefen.extafreeplus.model.base.Przycisk;
import pl.bralefen.extafreeplus.model.base.Scena;
import pl.bralefen.extafreeplus.model.base.ZdarzenieCzasowe;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.ConnectionThread;
import pl.bralefen.extafreeplus.model.connection.Message;

/**
 * Receives connection replies through newMessage only while registered; onStartRefresh registers
 * it and onPause removes it.
 */
public class MenuActivity extends ParentActivity implements ConnectionListener{
	
	/**
	 * Id of the entry whose children are listed; it stays -1 if reading the extra throws.
	 */
	protected int parentId=-1;
	/**
	 * Parent entry. Its getActivityDesc value ("Dom", "Konfiguracja", "Czasowe", "Czujniki",
	 * "Nadajniki" or "Sceny") decides which buttons show, where the list comes from and which
	 * long-press dialog opens.
	 */
	protected Menu menuItem = null;
	/**
	 * Row of the last long press. The dialog actions read it after the dialog closes, so it must
	 * be set before any of them run.
	 */
	protected int contextMenuItemIndex=0;
	/**
	 * Transmitter being cloned. It is non-null only between startCloning and endCloning, and
	 * newMessage ignores cloned-key replies while it is null.
	 */
	protected Nadajnik nadajnik=null;
	/**
	 * Kept so endCloning can dismiss the dialog that startCloning opened.
	 */
	protected Dialog cloningDialog = null;
	protected boolean cloning = false;
	/**
	 * Rows currently shown. The sensor task and time-event replies replace the whole reference;
	 * onStartRefresh copies it into an array for the adapter.
	 */
	protected List<Menu> menuList;
	/**
	 * Gates RefreshCzujnikiTask. onPause clears it, so a tick that still fires after pausing does
	 * nothing.
	 */
	protected boolean refreshCzujniki = false;
	protected ImageButton newCategoryButton;
	protected ImageButton newItemButton;
	/**
	 * Shared by restartDialog(), which creates both, and RestartTimeoutTask, which dismisses the
	 * dialog and cancels the timer.
	 */
	Dialog restartDialog;
	Timer restartTimer;
	
	/**
	 * Runs on the Timer thread every 250 ms. For each row it asks the connection thread for a
	 * matching Czujnik and puts it in the row's place, keeping the original Menu when null comes
	 * back. Row count and order therefore never change, so contextMenuItemIndex still points at
	 * the same row.
	 */
	class RefreshCzujnikiTask extends TimerTask{
		@Override
		public void run() {
			if(refreshCzujniki){
				Log.i("TIK", "TAK");
				// Builds a new list and swaps the reference afterwards instead of editing the
				// shown list entry by entry.
				List<Menu> ml = new ArrayList<Menu>();
				for(int i=0;i<menuList.size();i++){
					Menu m = menuList.get(i);
					Czujnik c = Model.getInstance().getConnectionThread().getCzujnik(m);
					if(c!=null){
						ml.add(c);
					} else {
						ml.add(m);
					}
				}
				menuList = ml;
				// The adapter is rebuilt on the UI thread because Android views may only be
				// changed from it.
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						onStartRefresh();			
					}
				});
			}
		}
	};
	
	/**
	 * Sensor polling timer. It is cancelled before onResume makes a new one and again in onPause.
	 */
	Timer timer=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_menu);
	    newCategoryButton = (ImageButton) findViewById(R.id.new_category_button);
	    newItemButton = (ImageButton) findViewById(R.id.new_item_button);
		// When the intent has no extras, getExtras returns null and the exception is only printed,
		// leaving parentId at -1.
		try{
			Bundle bundle = getIntent().getExtras();
			parentId = bundle.getInt("parentId");
		} catch(Exception e){
			System.out.println(e.getMessage());
		}
		
		// Precondition: parentId must name an existing entry, because menuItem is dereferenced
		// below without a null check.
		menuItem =  Model.getInstance().getUserBase().getMenuWithId(parentId);

		ListView listView = (ListView) findViewById(R.id.listView);	
		
		registerForContextMenu(listView);
		
	    // Only a "Dom" parent keeps the category button. "Konfiguracja" hides the item button, and
	    // "Czasowe" hides it for users who are not admins.
	    if(!menuItem.getActivityDesc().equals("Dom"))
	    	newCategoryButton.setVisibility(View.GONE);
	    if(menuItem.getActivityDesc().equals("Konfiguracja"))
	    	newItemButton.setVisibility(View.GONE);
	    if(menuItem.getActivityDesc().equals("Czasowe"))
	    	if(!Model.getInstance().getConnectionThread().getUser().isAdmin())
	    		newItemButton.setVisibility(View.GONE);
	}
	
	
	/**
	 * Rebuilds the list view from menuList. Every change calls it: renames, icon changes, sensor
	 * ticks and device replies. It registers the listener again each time, so replies resume after
	 * onPause removed it.
	 */
	public void onStartRefresh(){	
		final MenuActivity activity = this;		

		Model.getInstance().getConnectionThread().setListener(this);
		
		final ListView listView = (ListView) findViewById(R.id.listView);
		
		// The adapter gets an array snapshot, so later swaps of menuList only show after the next
		// call.
		Menu [] menuData= menuList.toArray(new Menu[menuList.size()]);
		MenuAdapter adapter = new MenuAdapter(this, R.layout.menu_item, menuData);
		
		listView.setAdapter(adapter);
		// Captures the list as it was at bind time. The Sceny and Czasowe dialog actions read row
		// ids from this snapshot, while the other actions read the current menuList field.
		final List<Menu> mList = this.menuList;

		// Dispatches on the tapped entry's getActivity string. "CzasoweActivity" and any string
		// not listed do nothing on a short tap.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(menuList.get(position).getActivity().equals("DateTimeActivity")){
					Intent i = new Intent(activity, DateTimeActivity.class);
					startActivity(i);					
				}
				else if(menuList.get(position).getActivity().equals("NetworkActivity")){
					Intent i = new Intent(activity, NetworkActivity.class);
					startActivity(i);					
				}
				else if(menuList.get(position).getActivity().equals("AboutSystemActivity")){
					Intent i = new Intent(activity, AboutSystemActivity.class);
					startActivity(i);					
				}
				else if(menuList.get(position).getActivity().equals("RestartActivity")){	
					// Restart asks first and cannot be cancelled by tapping outside. On yes, the
					// restart command runs on a worker thread so network I/O stays off the UI
					// thread, and the blocking restart dialog opens at once.
					new AlertDialog.Builder(MenuActivity.this)
				    .setTitle(activity.getString(R.string.menu_restart))
				    .setMessage(activity.getString(R.string.menu_czy_restart))
				    .setCancelable(false)
				    .setPositiveButton(activity.getString(R.string.tak), new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int which) { 
				    		Thread thread = new Thread(new Runnable(){
								@Override
								public void run() {
									Model.getInstance().getConnectionThread().restartDevice();							
								}								
							});
							thread.start();
							restartDialog();
				    	}
				    })
				    .setNegativeButton(activity.getString(R.string.nie), new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) { 				        	
				            dialog.cancel();
				        }
				    })
				    .show();	
				}
				else if(menuList.get(position).getActivity().equals("UsersActivity")){
					Intent i = new Intent(activity, UserActivity.class);
					startActivity(i);					
				}
				else if(menuList.get(position).getActivity().equals("LogoutActivity")){
					// Logs out in the activity and in the model, then opens LoginActivity with
					// CLEAR_TOP and SINGLE_TOP. An existing login screen in the back stack is
					// reused and everything above it is closed.
					activity.logout();					
					Model.getInstance().applicationLogout(activity);
					Intent i = new Intent(activity, LoginActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				}
				else if(menuList.get(position).getActivity().equals("MenuActivity")){
					// Opens another instance of this activity one level deeper, with the tapped
					// entry's id as its parentId.
					Intent i = new Intent(activity, MenuActivity.class);
					i.putExtra("parentId", menuList.get(position).getId());
					startActivity(i);
				}
				
				else if(menuList.get(position).getActivity().equals("NadajnikActivity") ||
						menuList.get(position).getActivity().equals("DomActivity")){
					// Both "NadajnikActivity" and "DomActivity" rows open NadajnikActivity.
					Intent i = new Intent(activity, NadajnikActivity.class);
					i.putExtra("parentId", menuList.get(position).getId());
					startActivity(i);
				}
				else if(menuList.get(position).getActivity().equals("CzujnikActivity")){
					Intent i = new Intent(activity, CzujnikActivity.class);
					i.putExtra("parentId", menuList.get(position).getId());
					startActivity(i);
				}
				else if(menuList.get(position).getActivity().equals("CzasoweActivity")){
					
				}
				else if(menuList.get(position).getActivity().equals("ScenyActivity")){
					// The scene is looked up and sent on a worker thread. The toast appears
					// immediately and does not wait for the send to finish.
					Thread thread = new Thread(new Runnable(){
						@Override
						public void run() {
							Model.getInstance().getConnectionThread().sendSequence(Model.getInstance().getUserBase().getScena(menuList.get(position)));

						}
					});
					thread.start();
					Toast.makeText(getApplicationContext(), getString(R.string.menu_scena)+menuList.get(position).getName()+getString(R.string.menu_uruchomiona), Toast.LENGTH_LONG).show();
				}
			}
		});

		// The press is always consumed. The "Dom" parent check comes first and applies to every
		// row type there; otherwise the row's getActivity picks the dialog, and rows matching no
		// case just return true.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
					contextMenuItemIndex = pos;
					
					//Menu widoku głównego
					if(menuItem.getActivityDesc().equals("Dom")){
						final Dialog dialog = new Dialog(activity);
						dialog.setContentView(R.layout.dialog_with_list_view);
						dialog.setTitle(menuList.get(pos).getName());
						
						// The category and plain-row arrays list their actions in different
						// orders, so kind shifts the positions. For kind 0, position 1 is rename;
						// for kind 1, position 0 is rename and position 1 changes the icon.
						final int kind;
						String[] menuItems;
						String[] menuIcons;
						if(menuList.get(pos).getActivity().equals("MenuActivity")){
							kind = 1;
							menuItems = getResources().getStringArray(R.array.menu_category);
							menuIcons = getResources().getStringArray(R.array.menu_category_icons);
						}
						else{
							kind = 0;
							menuItems = getResources().getStringArray(R.array.menu_dom);
							menuIcons = getResources().getStringArray(R.array.menu_dom_icons);
						}
						
						ListView listView = (ListView) dialog.findViewById(R.id.listView);

						// This local menuList shadows the field inside this block only; the field
						// keeps the shown rows.
						List<ContextMenu> menuList = new ArrayList<ContextMenu>();

						// Labels and icons are paired by index, so each icon array must be at
						// least as long as its label array.
						for(int i=0;i<menuItems.length;i++){
							menuList.add(new ContextMenu(menuItems[i], menuIcons[i]));
						}

						ContextMenu [] menuData= menuList.toArray(new ContextMenu[menuList.size()]);

							ContextMenuAdapter adapter = new ContextMenuAdapter(activity, R.layout.dialog_listview_item, menuData);		

						listView.setAdapter(adapter);

						listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {						
								if(kind==0){
									if(position==0){
										shortcutToItem(contextMenuItemIndex);
									} else if(position==1){
										renameItem(contextMenuItemIndex);
									} else if(position==2){
										changeIcon(contextMenuItemIndex);
									} else if(position==3){
										deleteItem(contextMenuItemIndex);
									}
								} else {
									if(position==0){
										renameItem(contextMenuItemIndex);
									} else if(position==1){
										changeIcon(contextMenuItemIndex);
									} else if(position==2){
										deleteItem(contextMenuItemIndex);
									}									
								}
								// Dismissed after the chosen action runs, also for positions that
								// match no case.
								dialog.dismiss();
							}
						});

						dialog.show();	
						return true;
					}
					
					//Menu nadajnika
					if(menuList.get(pos).getActivity().equals("NadajnikActivity")){
						final Dialog dialog = new Dialog(activity);
						dialog.setContentView(R.layout.dialog_with_list_view);
						dialog.setTitle(menuList.get(pos).getName());
							
						final String[] menuItems = getResources().getStringArray(R.array.menu_nadajnik);
						final String[] menuIcons = getResources().getStringArray(R.array.menu_nadajnik_icons);

						ListView listView = (ListView) dialog.findViewById(R.id.listView);

						List<ContextMenu> menuList = new ArrayList<ContextMenu>();

						for(int i=0;i<menuItems.length;i++){
							menuList.add(new ContextMenu(menuItems[i], menuIcons[i]));
						}

						ContextMenu [] menuData= menuList.toArray(new ContextMenu[menuList.size()]);

						ContextMenuAdapter adapter = new ContextMenuAdapter(activity, R.layout.dialog_listview_item, menuData);		
						listView.setAdapter(adapter);

						listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {		
								if(position==2){
									renameItem(contextMenuItemIndex);
									dialog.dismiss();
								} else if(position==3){
									deleteItem(contextMenuItemIndex);
									dialog.dismiss();
								} else if(position==1){
									startCloning();
									dialog.dismiss();
								} else if(position==0){
									//Skrót do urządzenia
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
					
					//Menu czujników
					if(menuList.get(pos).getActivity().equals("CzujnikActivity")){
						final Dialog dialog = new Dialog(activity);
						dialog.setContentView(R.layout.dialog_with_list_view);
						dialog.setTitle(menuList.get(pos).getName());
							
						final String[] menuItems = getResources().getStringArray(R.array.menu_czujnik);
						final String[] menuIcons = getResources().getStringArray(R.array.menu_czujnik_icons);

						ListView listView = (ListView) dialog.findViewById(R.id.listView);

						List<ContextMenu> menuList = new ArrayList<ContextMenu>();

						for(int i=0;i<menuItems.length;i++){
							menuList.add(new ContextMenu(menuItems[i], menuIcons[i]));
						}

						ContextMenu [] menuData= menuList.toArray(new ContextMenu[menuList.size()]);

						ContextMenuAdapter adapter = new ContextMenuAdapter(activity, R.layout.dialog_listview_item, menuData);		
						listView.setAdapter(adapter);

						listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {		
								if(position==0){
									renameItem(contextMenuItemIndex);
									dialog.dismiss();
								} else if(position==2){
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
					
					//Menu scen
					if(menuList.get(pos).getActivity().equals("ScenyActivity")){
						final Dialog dialog = new Dialog(activity);
						dialog.setContentView(R.layout.dialog_with_list_view);
						dialog.setTitle(menuList.get(pos).getName());
							
						final String[] menuItems = getResources().getStringArray(R.array.menu_sceny);
						final String[] menuIcons = getResources().getStringArray(R.array.menu_sceny_icons);

						ListView listView = (ListView) dialog.findViewById(R.id.listView);

						List<ContextMenu> menuList = new ArrayList<ContextMenu>();

						for(int i=0;i<menuItems.length;i++){
							menuList.add(new ContextMenu(menuItems[i], menuIcons[i]));
						}

						ContextMenu [] menuData= menuList.toArray(new ContextMenu[menuList.size()]);

						ContextMenuAdapter adapter = new ContextMenuAdapter(activity, R.layout.dialog_listview_item, menuData);		
						listView.setAdapter(adapter);

						listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {		
								if(position==0){
									dialog.dismiss();
									Intent i = new Intent(activity, ScenyActivity.class);
									i.putExtra("parentId", mList.get(contextMenuItemIndex).getId());
									startActivity(i);
								} else if(position==2){
									renameItem(contextMenuItemIndex);
									dialog.dismiss();
								} else if(position==3){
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
					
					//Menu zdarzeń czasowych
					if(menuList.get(pos).getActivity().equals("CzasoweActivity")){
						if(Model.getInstance().getConnectionThread().getUser().isAdmin()){
							final Dialog dialog = new Dialog(activity);
							dialog.setContentView(R.layout.dialog_with_list_view);
							dialog.setTitle(menuList.get(pos).getName());
								
							final String[] menuItems = getResources().getStringArray(R.array.menu_czasowe);
							final String[] menuIcons = getResources().getStringArray(R.array.menu_czasowe_icons);

							ListView listView = (ListView) dialog.findViewById(R.id.listView);

							List<ContextMenu> menuList = new ArrayList<ContextMenu>();

							for(int i=0;i<menuItems.length;i++){
								menuList.add(new ContextMenu(menuItems[i], menuIcons[i]));
							}

							ContextMenu [] menuData= menuList.toArray(new ContextMenu[menuList.size()]);

							ContextMenuAdapter adapter = new ContextMenuAdapter(activity, R.layout.dialog_listview_item, menuData);		
							listView.setAdapter(adapter);

							listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
								@Override
								public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {		
									if(position==2){
										renameItem(contextMenuItemIndex);
										dialog.dismiss();
									} else if(position==3){
										deleteItem(contextMenuItemIndex);
										dialog.dismiss();
									} else if(position==1){
										//Skrót do urządzenia
										shortcutToItem(contextMenuItemIndex);
										dialog.dismiss();
									} else if(position==0){
										Intent i = new Intent(activity, ZdarzeniaCzasoweActivity.class);
										i.putExtra("parentId", mList.get(contextMenuItemIndex).getId());
										startActivity(i);
										dialog.dismiss();
									} else {
										dialog.dismiss();
									}									

								}
							});
							dialog.show();
							return true;
						} else {
							final Dialog dialog = new Dialog(activity);
							dialog.setContentView(R.layout.dialog_with_list_view);
							dialog.setTitle(menuList.get(pos).getName());
								
							final String[] menuItems = getResources().getStringArray(R.array.menu_czasowe_user);
							final String[] menuIcons = getResources().getStringArray(R.array.menu_czasowe_icons_user);

							ListView listView = (ListView) dialog.findViewById(R.id.listView);

							List<ContextMenu> menuList = new ArrayList<ContextMenu>();

							for(int i=0;i<menuItems.length;i++){
								menuList.add(new ContextMenu(menuItems[i], menuIcons[i]));
							}

							ContextMenu [] menuData= menuList.toArray(new ContextMenu[menuList.size()]);

							ContextMenuAdapter adapter = new ContextMenuAdapter(activity, R.layout.dialog_listview_item, menuData);		
							listView.setAdapter(adapter);

							listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
								@Override
								public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {		
									if(position==1){
										//Skrót do urządzenia
										shortcutToItem(contextMenuItemIndex);
										dialog.dismiss();
									} else if(position==0){
										Intent i = new Intent(activity, ZdarzeniaCzasoweActivity.class);
										i.putExtra("parentId", mList.get(contextMenuItemIndex).getId());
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
						
					}
	
				// Reached for rows of types without a dialog; returning true still marks the press
				// as handled.
				return true;

			}




		});

	}
	
	/**
	 * Blocks the screen for 30 * 1000 = 30000 ms. The key listener swallows every key, including
	 * Back, and the close button is hidden. After that time RestartTimeoutTask logs out and returns to the
	 * login screen.
	 */
	public void restartDialog(){

		restartDialog = new Dialog(this);
		restartDialog.setContentView(R.layout.dialog_cloning);

		restartDialog.setTitle(getString(R.string.menu_trwa_restartowanie));

		// Consume every key so the dialog cannot be dismissed during the restart
		restartDialog.setOnKeyListener(new Dialog.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event)
			{
				return true;
			}
		});

		// Reuses the cloning layout; the progress bar is indeterminate because no progress is
		// reported during the restart.
		ProgressBar progressBar = (ProgressBar) restartDialog.findViewById(R.id.cloningProgressBar);
		progressBar.setIndeterminate(true);

		Button button = (Button) restartDialog.findViewById(R.id.cloningDialogButton);
		button.setVisibility(View.GONE);
		
		restartDialog.show();
		
		// A new Timer is made on each call and runs the task once, not repeatedly.
		restartTimer = new Timer();
		    restartTimer.schedule(new RestartTimeoutTask(), 30*1000);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloaded on every resume. Rename, delete and the add buttons call onResume again to
		// rebuild the list.
		menuList = Model.getInstance().getUserBase().getMenu(parentId);
		
		// For "Konfiguracja", stored children are ignored and a fixed list is built in code with
		// id -1. Admins see six rows, in the order Users, Network, Logout, DateTime, About,
		// Restart. Other users see only the Logout and About rows.
		if(menuItem.getActivityDesc().equals("Konfiguracja")){
			menuList = new ArrayList<Menu>();
			if(Model.getInstance().getConnectionThread().getUser().isAdmin())
				menuList.add(new Menu(-1, getString(R.string.menu_uzytkownicy), "drawable/pictogram_konfiguracja", "UsersActivity", "", "", 0));
			if(Model.getInstance().getConnectionThread().getUser().isAdmin())
				menuList.add(new Menu(-1, getString(R.string.menu_ustawienia_sieciowe), "drawable/pictogram_konfiguracja", "NetworkActivity", "", "", 0));
			menuList.add(new Menu(-1, getString(R.string.menu_wyloguj), "drawable/pictogram_konfiguracja", "LogoutActivity", "", "", 0));
			if(Model.getInstance().getConnectionThread().getUser().isAdmin())
				menuList.add(new Menu(-1, getString(R.string.menu_data_i_czas), "drawable/pictogram_konfiguracja", "DateTimeActivity", "", "", 0));
			menuList.add(new Menu(-1, getString(R.string.menu_o_systemie), "drawable/pictogram_konfiguracja", "AboutSystemActivity", "", "", 0));
			if(Model.getInstance().getConnectionThread().getUser().isAdmin())
				menuList.add(new Menu(-1, getString(R.string.menu_zrestartuj), "drawable/pictogram_konfiguracja", "RestartActivity", "", "", 0));

		}
		
		// For sensors, reading is switched on and the timer makes the first tick after 50 ms, then
		// one every 250 ms. The task calls onStartRefresh itself, so it is not called here. The
		// old timer is cancelled so repeated onResume calls, for example from renameItem, do not
		// leave two pollers running.
		if(menuItem.getActivityDesc().equals("Czujniki")){
			Model.getInstance().getConnectionThread().setReadSensorsState(true);		
			refreshCzujniki=true;
			if (timer != null) timer.cancel();
			timer = new Timer();
			timer.schedule(new RefreshCzujnikiTask(), 50, 250);
		} else if(menuItem.getActivityDesc().equals("Czasowe")){
			// Time events start from an empty list. Rows appear only when the GET_ALL_TIME_EVENTS
			// reply arrives in newMessage.
			menuList.clear();
			Thread thread = new Thread(new Runnable(){
				@Override
				public void run() {
					Model.getInstance().getConnectionThread().getAllEvents();
				}								
			});
			thread.start();
			onStartRefresh();
		} else {
			onStartRefresh();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Undoes what onResume and onStartRefresh switched on. Sensor reading stops, replies no
		// longer reach this activity, and polling halts; purge drops the cancelled tasks from the
		// timer.
		Model.getInstance().getConnectionThread().setReadSensorsState(false);
		Model.getInstance().getConnectionThread().deleteListener();
		refreshCzujniki=false;
		if(timer!=null){
			timer.cancel();
			timer.purge();
		}
	}

	/**
	 * Ignores the index and only shows a fixed message.
	 */
	private void shortcutToItem(int contextMenuItemIndex){
		Toast.makeText(this, getString(R.string.menu_funkcjonalnosc), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Acts only on category rows ("MenuActivity"); for any other row nothing happens.
	 */
	public void changeIcon(final int contextMenuItemIndex){
		if(menuList.get(contextMenuItemIndex).getActivity().equals("MenuActivity")){
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_change_icon_category);
			dialog.setTitle(getString(R.string.menu_wybierz_ikone));
			String [] iconPaths = {
					"drawable/pictogram_parter",
					"drawable/pictogram_pietro",
					"drawable/pictogram_ogrod",
					"drawable/pictogram_salon",
					"drawable/pictogram_sypialnia",
					"drawable/pictogram_kuchnia",
					"drawable/pictogram_lazienka",
			};
			for(int i=0;i<iconPaths.length;i++){
				final int iconIndex=i;
				// Icon i is bound to the view named "imageButton" + (i + 1). For example, i = 0
				// resolves imageButton1 and picks pictogram_parter. The layout must contain
				// imageButton1 to imageButton7, or findViewById returns null for the missing one.
				int id = dialog.getContext().getResources().getIdentifier("imageButton"+Integer.toString(iconIndex+1), "id", getPackageName());
				ImageView button = (ImageView) dialog.findViewById(id);
				// Reacts to the first touch event and returns true, so the icon is chosen on press
				// down, not on release.
				button.setOnTouchListener(new View.OnTouchListener() {			
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						changeIcon(contextMenuItemIndex, iconPaths[iconIndex]);
						dialog.dismiss();
						return true;
					}
				});
			}
			dialog.show();
		}
	
	}

	/**
	 * Changes the shown entry in place, saves it with updateMenu and rebinds without reloading
	 * from the user base.
	 */
	public void changeIcon(int contextMenuItemIndex, String name){
		Menu m = menuList.get(contextMenuItemIndex);
		m.setIcon(name);
		Model.getInstance().getUserBase().updateMenu(m);
		onStartRefresh();
	}

	/**
	 * Offers the current name, cut to at most 20 characters by a LengthFilter.
	 */
	public void renameItem(int contextMenuItemIndex){
		final Menu m = menuList.get(contextMenuItemIndex);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.menu_nowa_nazwa));
		alert.setMessage(getString(R.string.menu_podaj_nowa_nazwe));

		//Ustawienie pola do wpisania tekstu
		final EditText input = new EditText(this);
		input.setText(m.getName());
		int maxLength = 20;
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(maxLength);
		input.setFilters(FilterArray);		
		alert.setView(input);	

		//Przycisk "Ok" - zatwierdzenie zmiany nazwy
		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) { 				
				// Time events are renamed on the device by a worker thread, followed by a full
				// event request. The shown entry is not changed here; the new name arrives with
				// the GET_ALL_TIME_EVENTS reply.
				if(m.getActivity().equals("CzasoweActivity")){
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							Model.getInstance().getConnectionThread().updateNameZdarzenieCzasowe(m.getId(), input.getText().toString());
							Model.getInstance().getConnectionThread().getAllEvents();
							
						}
					});
					thread.start();
				} else {
					m.setName(input.getText().toString());
					Model.getInstance().getUserBase().updateMenu(m);
					// Under a "Czujniki" parent, the list is reloaded through onResume, which also
					// restarts the polling timer. Elsewhere, only the adapter is rebuilt from the
					// edited entry.
					if(menuItem.getActivityDesc().equals("Czujniki"))
						onResume();
					else
						onStartRefresh();
				}
			}
		});

		//Przycisk "Anuluj" - anulowanie zmiany nazwy
		alert.setNegativeButton(getString(R.string.anuluj), new DialogInterface.OnClickListener() {
			// Cancel does nothing beyond the dialog's own dismissal.
			public void onClick(DialogInterface dialog, int whichButton) {}
		});

		alert.show();
	}

	//Usunięcie menu (kategorii lub pozycji menu) po ostrzeżeniu	
	public void deleteItem(int contextMenuItemIndex){			
		final Menu m = menuList.get(contextMenuItemIndex);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);			
		alert.setTitle(m.getName());
		alert.setMessage(getString(R.string.menu_czy_usunac));
		alert.setPositiveButton(getString(R.string.tak), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Time events are deleted on the device and fetched again. Other entries are
				// removed from the user base and reloaded through onResume.
				if(m.getActivity().equals("CzasoweActivity")){
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							Model.getInstance().getConnectionThread().deleteZdarzenieCzasowe(m.getId());
							Model.getInstance().getConnectionThread().getAllEvents();
							
						}
					});
					thread.start();
				} else {
					// Reads the entry again by index when the user confirms.
					Menu m = menuList.get(contextMenuItemIndex);
					Model.getInstance().getUserBase().deleteMenu(m);
					Log.i("!!!!"+Integer.toString(contextMenuItemIndex), m.toString());
					onResume();
				}
				
			}
		});
		alert.setNegativeButton(getString(R.string.nie), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		});

		alert.show();
	}
	
	/**
	 * For "Czujniki" it opens CzujnikStaraActivity. For "Dom" it stores a new category under this
	 * parent, passing the current row count (3 when three rows are shown), and reloads through
	 * onResume. Other parents ignore the click.
	 */
	public void newCategoryButtonClicked(View view){
		
		if(menuItem.getActivityDesc().equals("Czujniki")){
			Intent i = new Intent(this, CzujnikStaraActivity.class);
			i.putExtra("parentId", menuItem.getId());
			startActivity(i);
		}
		else if(menuItem.getActivityDesc().equals("Dom")){
			Model.getInstance().getUserBase().addMenu(menuItem.getId(), menuList.size(), getString(R.string.menu_nowa_kategoria), "drawable/pictogram_parter", "MenuActivity", menuItem.getActivityDesc(),"",0);
			onResume();
		}
	}
	
	/**
	 * Nadajniki, Czujniki and Dom open their own creation screens with this parent's id. Sceny
	 * stores an empty scene with a default name and icon and reloads at once. Czasowe asks the
	 * device to add an event.
	 */
	public void newItemButtonClicked(View view){
		if(menuItem.getActivityDesc().equals("Nadajniki")){
			Intent i = new Intent(this, NewNadajnikActivity.class);
			i.putExtra("parentId", menuItem.getId());
			startActivity(i);
		}
		
		else if(menuItem.getActivityDesc().equals("Czujniki")){
			Intent i = new Intent(this, NewCzujnikActivity.class);
			i.putExtra("parentId", menuItem.getId());
			startActivity(i);
		}
		
		else if(menuItem.getActivityDesc().equals("Dom")){
			Intent i = new Intent(this, NewDomActivity.class);
			i.putExtra("parentId", menuItem.getId());
			startActivity(i);
		}

		else if(menuItem.getActivityDesc().equals("Sceny")){
			List<Przycisk> list = new ArrayList<Przycisk>();
			Scena scena = new Scena(
					getString(R.string.menu_nowa_scena),
					parentId,
					"drawable/pictogram_sceny",
					list
			);
			Model.getInstance().getUserBase().addScena(scena);
			onResume();
		}
		
		else if(menuItem.getActivityDesc().equals("Czasowe")){
			// The device request is sent only below 50 rows. With 49 rows an event is added; with
			// 50 a toast is shown. The list updates from the follow-up event request.
			if(menuList.size()<50){
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						Model.getInstance().getConnectionThread().addEmptyZdarzenieCzasowe(getString(R.string.menu_nowe_zdarzenie));
						Model.getInstance().getConnectionThread().getAllEvents();
						
					}
				});
				thread.start();
			} else {
				Toast.makeText(this, getString(R.string.menu_przekroczono_liczbe_zdarzen), Toast.LENGTH_SHORT).show();
			}
		}
		
}

	/**
	 * Returns true without adding any items.
	 */
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		return true;
	}	

	public void longToast(String msg){
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	public void shortToast(String msg){
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The superclass handles the message first; each branch then moves its UI work onto the UI
	 * thread.
	 */
	@Override
	public void newMessage(final Message msg) {
		super.newMessage(msg);
		if(msg.getType()==Message.Type.GET_CLONED_KEY){

			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					if(nadajnik==null)
						return;
					// Frame layout used here: bytes 0 and 1 hold the serial, swapped so ba[1]
					// comes first before hex formatting, and byte 2 is the type code passed to
					// ExtaFreeType and sprawdzTypNadajnika.
					byte [] ba = msg.getFrame().getData();

					byte [] serial = new byte [2];
					serial[0] = ba[1];
					serial[1] = ba[0];

					String serialString = ConnectionThread.toHexString(serial);

					StringBuilder buttonString = new StringBuilder();
					String typeString = ExtaFreeType.getName(ba[2]);

					buttonString.append(String.format("%x",ba[3]));
					// A reply whose type does not match the transmitter being cloned is dropped
					// without a message.
					if(sprawdzTypNadajnika(nadajnik, ba[2])){
						new AlertDialog.Builder(MenuActivity.this)
						.setTitle(getString(R.string.menu_nowy_nadajnik))
						.setMessage(getString(R.string.menu_nowy_nadajnik_1)+ serialString + getString(R.string.menu_nowy_nadajnik_2) + typeString + getString(R.string.menu_nowy_nadajnik_3))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.tak), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 
								// Checked again because endCloning may have cleared nadajnik
								// through the cancel button while this dialog was open.
								if(nadajnik==null)
									return;
								Log.i("NadajnikActivity", "Sklonowanie nadajnika");
								// The whole frame data is stored on the transmitter, then saved,
								// and cloning ends.
								nadajnik.setButtonsData(msg.getFrame().getData());
								Model.getInstance().getUserBase().updateNadajnik(nadajnik);
								endCloning();								
								dialog.cancel();
							}
						})
						.setNegativeButton(getString(R.string.nie), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 				        	
								dialog.cancel();
							}
						})
						.show();	
						
					}
				}
			});
		} else if(msg.getType()==Message.Type.GET_ALL_TIME_EVENTS){
			Log.i("MenuActivity", "GET_ALL_TIME_EVENTS");
			// Parsed into a new list on the thread that delivers the message. The list is swapped in
			// and the adapter rebuilt on the UI thread.
			final List<ZdarzenieCzasowe> list = ZdarzenieCzasowe.getAllEvents(msg.getFrame().getData());
			final List<Menu> ml = new ArrayList<Menu>();
			for(int i=0;i<list.size();i++){
				// Each event becomes a row whose event id is passed twice and whose activity is
				// "CzasoweActivity", so taps and long presses treat it as a time event.
				ml.add(new Menu(
						list.get(i).getIdZdarzenia(), 
						list.get(i).getIdZdarzenia(), 
						-1, 
						list.get(i).getName(), 
						list.get(i).getIcon(), 
						"CzasoweActivity", 
						"", 
						"", 
						0
						));
			}
			
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					menuList = ml;
					onStartRefresh();
				}
			});

		}
		else if(msg.getType()==Message.Type.CZASOWE_EDITED){
			// An edit result shows a toast and rebinds the current list; the delete results below
			// only show a toast.
			Log.i("MenuActivity", "CZASOWE_EDITED");
			final MenuActivity activity = this;
			runOnUiThread(new Runnable(){
				public void run(){
					Toast.makeText(activity, activity.getString(R.string.zdarzenia_zedytowano), Toast.LENGTH_SHORT).show();
					onStartRefresh();
				}
				});
		}else if(msg.getType()==Message.Type.CZASOWE_NOT_EDITED){
			Log.i("MenuActivity", "CZASOWE_NOT_EDITED");
			final MenuActivity activity = this;
			runOnUiThread(new Runnable(){
				public void run(){
					Toast.makeText(activity, activity.getString(R.string.zdarzenia_nie_zedytowano), Toast.LENGTH_SHORT).show();
					onStartRefresh();
				}
				});
		}else if(msg.getType()==Message.Type.TIME_EVENT_NOT_DELETED){
			Log.i("MenuActivity", "TIME_EVENT_NOT_DELETED");
			final MenuActivity activity = this;
			runOnUiThread(new Runnable(){
				public void run(){
					Toast.makeText(activity, activity.getString(R.string.zdarzenia_nie_usunieto), Toast.LENGTH_SHORT).show();
				}
				});
		}else if(msg.getType()==Message.Type.TIME_EVENT_DELETED){
			Log.i("MenuActivity", "TIME_EVENT_DELETED");
			final MenuActivity activity = this;
			runOnUiThread(new Runnable(){
				public void run(){
					Toast.makeText(activity, activity.getString(R.string.zdarzenia_usunieto), Toast.LENGTH_SHORT).show();
				}
				});
		}
	}

	/**
	 * True only for the six listed pairs of transmitter type and frame type byte. Any other
	 * combination is false, including a listed type with another byte, e.g. RNK02 with 0x02.
	 */
	boolean sprawdzTypNadajnika(Nadajnik n, byte type){
		return  (n.getType()==Nadajnik.Type.RNK02	&&	type==0x01) 	||
				(n.getType()==Nadajnik.Type.RNK04	&&	type==0x02)		||
				(n.getType()==Nadajnik.Type.P256_8&&	type==0x11)		||
				(n.getType()==Nadajnik.Type.P257_2&&	type==0x14)		||
				(n.getType()==Nadajnik.Type.P257_4&&	type==0x13)		||
				(n.getType()==Nadajnik.Type.P260	&&	type==0x15);
	}
	
	/**
	 * Looks up the transmitter for the long-pressed row, so contextMenuItemIndex must already be
	 * set. It then shows a dialog whose button ends cloning, and sends the start command on a
	 * worker thread.
	 */
	private void startCloning(){
		nadajnik  = Model.getInstance().getUserBase().getNadajnik(menuList.get(contextMenuItemIndex));

		final Dialog dialog = new Dialog(this);
		cloningDialog = dialog;
		dialog.setContentView(R.layout.dialog_cloning);

		dialog.setTitle(getString(R.string.menu_klonowanie_w_toku));

		ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.cloningProgressBar);
		progressBar.setIndeterminate(true);

		Button button = (Button) dialog.findViewById(R.id.cloningDialogButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endCloning();				
			}

		});
		dialog.show();
		cloning = true;

		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				Model.getInstance().getConnectionThread().startCloning();
			}

		});
		thread.start();
	}
	
	private void endCloning(){
		// Cleared first so cloned-key replies arriving later are ignored by newMessage.
		nadajnik = null;
		if(cloningDialog!=null)
			cloningDialog.dismiss();
		cloning = false;

		// The end command goes to the device on a worker thread, even when cloning was never
		// started.
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				Model.getInstance().getConnectionThread().endCloning();
			}								
		});
		thread.start();
	}

	
	/**
	 * Removes the listener before finishing, so no more replies reach this activity.
	 */
	public void cancelButtonClicked(View view){
		Model.getInstance().getConnectionThread().deleteListener();
		finish();
	}
	
	/**
	 * Runs once on the restart timer's thread. Cancelling the timer ends that thread, and the
	 * dialog and navigation work is posted to the UI thread.
	 */
	class RestartTimeoutTask extends TimerTask {
	    public void run() {
	      Log.i("RestartTimer", "Czas upłynął");
	      restartTimer.cancel(); 
	      runOnUiThread(new Runnable() {						
				@Override
				public void run() {
					restartDialog.dismiss();
					// Logs out before opening LoginActivity with CLEAR_TOP and SINGLE_TOP, as the
					// Logout row does.
					Model.getInstance().applicationLogout(MenuActivity.this);
					Intent i = new Intent(MenuActivity.this, LoginActivity.class);	        			
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				}
			});
	    }
	}
}
