/*
 * Shows one level of a tree of houses and categories as a list, where a category holds its own
 * house list. The level shown is the model's actual house list. onCreate stores it in menuList,
 * and onResume writes it back, because opening a child category replaces that list in the model.
 * Tapping a category starts another instance of this activity on the child list, and tapping a
 * house opens HouseActivity with its position. A long press opens a dialog of actions that change
 * menuList in place, call saveChanges and rebuild the list through onStartRefresh.
 */
package pl.bralefen.extafreeplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Button;
import pl.bralefen.extafreeplus.model.base.House;
import pl.bralefen.extafreeplus.model.base.MenuElement;
import pl.bralefen.extafreeplus.model.base.Transmitter;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.Message;

public class MenuActivityHouse extends ParentActivity  implements ConnectionListener{

	protected ImageButton newCategoryButton;
	protected ImageButton newItemButton;
	/**
	 * Position of the last long-pressed row. The action dialogs read this field when an action is
	 * picked, not the row position of the dialog.
	 */
	protected int contextMenuItemIndex = 0; 

	/**
	 * Taken from the model's actual house list in onCreate and written back as that list in
	 * onResume, so each instance keeps its own level.
	 */
	protected ArrayList<House> menuList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.activity_menu);

        
		newCategoryButton = (ImageButton) findViewById(R.id.new_category_button);
		newItemButton = (ImageButton) findViewById(R.id.new_item_button);

		// The new item button shows the add-device drawable on this screen.
		newItemButton.setImageDrawable(getResources().getDrawable(R.drawable.klawisz_dodaj_urzadzenie));
		ListView mListView = (ListView) findViewById(R.id.listView);
		registerForContextMenu(mListView);
		menuList = Model.getInstance().getUserBase().getUserBase().getActualHouseList();
	}
	
	
	
	/**
	 * Builds a fresh adapter from a snapshot array of menuList and attaches the click listeners
	 * again. Every edit calls it, because the array does not follow later changes to menuList.
	 */
	public void onStartRefresh() {
		ListView mListView = (ListView) findViewById(R.id.listView);
    	MenuElement[] array = menuList.toArray(new MenuElement[menuList.size()]);
		MenuElementAdapter mAdapter = new MenuElementAdapter(this, R.layout.menu_item, array);
		mListView.setAdapter(mAdapter);
		final MenuActivityHouse activity = this;
		
		

		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A category replaces the model's actual list with its child list before the new
				// instance starts, and that instance reads the list in its onCreate.
				if(menuList.get(position).getType() == MenuElement.Type.CATEGORY) {
					Model.getInstance().getUserBase().getUserBase().setActualHouseList(menuList.get(position).getHouseList());
                    Intent i = new Intent(activity, MenuActivityHouse.class); 
                    startActivity(i);
			
				}
				else {
                    Intent i = new Intent(activity, HouseActivity.class); 
                    // position indexes menuList, which onResume also made the actual house list.
                    i.putExtra("housePos",position);
                    startActivity(i);
				}
			}
		});
		
		
		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long arg3) {
				contextMenuItemIndex = position;
				
				// Categories get three actions. The position mapping below expects
				// R.array.menu_category to list rename, change icon and delete in that order.
				if(menuList.get(contextMenuItemIndex).getType() == MenuElement.Type.CATEGORY) {
					
					final Dialog dialog = new Dialog(activity);
					dialog.setContentView(R.layout.dialog_with_list_view);
			        dialog.setTitle(menuList.get(position).getName());
			        
			        String[] menu = getResources().getStringArray(R.array.menu_category);
			        String[] icons = getResources().getStringArray(R.array.menu_category_icons);
			        
			        ListView mListView = (ListView) dialog.findViewById(R.id.listView);

			        List<ContextMenu> list = new ArrayList<ContextMenu>();
			        
			        // icons is indexed with the positions of menu, so it needs at least as many
			        // entries as menu.
			        for(int i=0;i<menu.length;i++) {
			        	list.add(new ContextMenu(menu[i], icons[i]));
			        }
			        
			        ContextMenu[] array = list.toArray(new ContextMenu[list.size()]);
	
			        ContextMenuAdapter mAdapter = new ContextMenuAdapter(activity, R.layout.dialog_listview_item, array);
			        mListView.setAdapter(mAdapter);
			        
			        mListView.setOnItemClickListener(new OnItemClickListener() {
			            @Override
			            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			            	// The action is applied to contextMenuItemIndex; position here is only
			            	// the row picked in the dialog.
			            	if(position == 0)
			            		renameItem(contextMenuItemIndex);
			            	else if(position == 1)
			            		changeIcon(contextMenuItemIndex);
			            	else if(position == 2)
			            		deleteItem(contextMenuItemIndex);
			                dialog.dismiss();
			            }
			        });
			        
					dialog.show();
					
					return true;
				}
				
				// Houses get four actions: shortcut, rename, change icon and delete, taken by
				// position from R.array.menu_dom.
				final Dialog dialog = new Dialog(activity);
				dialog.setContentView(R.layout.dialog_with_list_view);
		        dialog.setTitle(menuList.get(position).getName());
		        
		        String[] menu = getResources().getStringArray(R.array.menu_dom);
		        String[] icons = getResources().getStringArray(R.array.menu_dom_icons);
		        
		        ListView mListView = (ListView) dialog.findViewById(R.id.listView);

		        List<ContextMenu> list = new ArrayList<ContextMenu>();
		        
		        for(int i=0;i<menu.length;i++) {
		        	list.add(new ContextMenu(menu[i], icons[i]));
		        }
		        
		        ContextMenu[] array = list.toArray(new ContextMenu[list.size()]);

		        ContextMenuAdapter mAdapter = new ContextMenuAdapter(activity, R.layout.dialog_listview_item, array);
		        mListView.setAdapter(mAdapter);
		        
		        mListView.setOnItemClickListener(new OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		            	// For a house, changeIcon returns without showing anything, because it
		            	// handles only categories.
		            	if(position == 0)
		            		shortcutToItem(contextMenuItemIndex);
		            	else if(position == 1)
		            		renameItem(contextMenuItemIndex);
		            	else if(position == 2)
		            		changeIcon(contextMenuItemIndex);
		            	else if(position == 3)
		            		deleteItem(contextMenuItemIndex);
		                dialog.dismiss();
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
		// Makes this level the model's actual list again, since a child category screen replaced
		// it. For example, after going back from a subcategory, a new category is added here and
		// not in the child. The listener is set here and removed in onPause, so only the activity
		// in front gets messages.
		Model.getInstance().getUserBase().getUserBase().setActualHouseList(menuList);
		Model.getInstance().getConnectionThread().setListener(this);
		onStartRefresh();

	}
	

	@Override
	protected void onPause() {
		super.onPause();
		Model.getInstance().getConnectionThread().deleteListener();
	}
	
	
	private void shortcutToItem(int itemNumber) {
		// Only shows a toast; no shortcut is created.
		Toast.makeText(this, getString(R.string.menu_funkcjonalnosc), Toast.LENGTH_SHORT).show();
		
	}

	public void changeIcon(final int houseItem) {
		
		// For any other element type the method does nothing.
		if(menuList.get(houseItem).getType() == MenuElement.Type.CATEGORY) {
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_change_icon_category);
	        dialog.setTitle(getString(R.string.menu_wybierz_ikone));
	
	        final String[] sl= {"drawable/pictogram_parter", 
	    						"drawable/pictogram_pietro",
	    						"drawable/pictogram_ogrod",
	    						"drawable/pictogram_salon",
	    						"drawable/pictogram_sypialnia",
	    						"drawable/pictogram_kuchnia",
	    						"drawable/pictogram_lazienka"};
	        
	        for(int i = 0; i<sl.length; i++) {
	        	final int index = i; 
	        	// The buttons are looked up by the names imageButton1 to imageButton7, so sl[0]
	        	// goes with imageButton1, and the layout must define all seven.
	        	int id = dialog.getContext().getResources().getIdentifier("imageButton"+Integer.toString(index+1), "id", getPackageName());
				ImageView button = (ImageView)dialog.findViewById(id);
		        button.setOnTouchListener(new OnTouchListener() {
		            @Override
		            public boolean onTouch(View view, MotionEvent motionEvent) {
		            	
		            	// Runs on any touch event, including the first press, so the icon is set
		            	// and saved as soon as the button is touched.
		            	menuList.get(houseItem).setIcon(sl[index]);
		            	saveChanges();
		            	dialog.dismiss();
		    			onStartRefresh();
		                return true;
		            }
		        });
	        }
			dialog.show();
			return;
		}
	}
	public void renameItem(final int houseItem) {
		
		
		final MenuElement m = menuList.get(houseItem);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.menu_nowa_nazwa));
		alert.setMessage(getString(R.string.menu_podaj_nowa_nazwe));

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		input.setSingleLine();
		input.setText(m.getName());
		// The name is limited to 20 characters, and an empty name is accepted as entered.
		int maxLength = 20;
		input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			  String value = input.getText().toString();
			  // The new name is set on the element itself, then saved and shown by rebuilding the
			  // list.
			  m.setName(value);
			  		
  
			  saveChanges();
			  onStartRefresh();				
			}
		});

		alert.setNegativeButton(getString(R.string.anuluj), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		
		alert.show();
		return;
		
	}
	public void deleteItem(final int houseItem) {
		
		
		final MenuElement m = menuList.get(houseItem);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(m.getName());
		alert.setMessage(getString(R.string.menu_czy_usunac));
 
		alert.setPositiveButton(getString(R.string.tak), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			  
				// Removes by the position captured when the dialog was built. A removed category
				// takes its child house list with it.
				menuList.remove(houseItem);
				saveChanges();
				onStartRefresh();
			}
		});

		alert.setNegativeButton(getString(R.string.nie), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		
		alert.show();
		
		
	
	}


	
	public void newItemButtonClicked(View view) {
        // The result is not read here; onResume rebuilds the list when that screen closes.
        Intent i = new Intent(this, NewHouseActivity.class); 
        startActivity(i);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public void longToast(String s) {
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
	}
	public void shortToast(String s) {
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
	}
	

	@Override
	public void newMessage(Message msg) {
		super.newMessage(msg);
	}

	public void cancelButtonClicked(View view) {
		// The listener is removed here before finish, in addition to the removal in onPause.
		Model.getInstance().getConnectionThread().deleteListener();
		finish();
	}
	
	public void newCategoryButtonClicked(View view) {
		// Two empty lists become the new category's button and house lists.
		ArrayList<Button> b = new ArrayList<Button>(); 
		ArrayList<House> h = new ArrayList<House>(); 
		// A new category gets id 0, the default name, the first pictogram and empty lists. It is
		// added at the end of the actual house list, which onResume set to this level's list.
		House category = new House(0, getString(R.string.menu_nowa_kategoria), "drawable/pictogram_parter", MenuElement.Type.CATEGORY, 0,Transmitter.Type.DEF, b, h);
		
		Model.getInstance().getUserBase().getUserBase().getActualHouseList().add(category);
		saveChanges();

		onStartRefresh();
	}

	
}
