/*
 * Lists every type from Transmitter.getTypes(), showing the localized name for DEF. Tapping any
 * type except DEF creates a Transmitter with the default name and that type's icon and button
 * count. It then adds the transmitter to the user's list, saves and finishes. Tapping DEF does
 * nothing here.
 */
package pl.bralefen.extafreeplus;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Button;
import pl.bralefen.extafreeplus.model.base.Menu;
import pl.bralefen.extafreeplus.model.base.MenuElement;
import pl.bralefen.extafreeplus.model.base.Transmitter;

public class NewTransmitterActivity extends ParentActivity {
	private List<Menu> menuList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_nadajnik);
		menuList = new ArrayList<Menu>();
		for (Transmitter.Type type : Transmitter.getTypes()) {
			String name = type.getName();
			String icon = type.getIconName();
			// The enum's string is stored as the row's activity so the click handler can turn it
			// back with valueOf.
			String activity = type.toString();
			if(type == Transmitter.Type.DEF) 
				name = this.getString(R.string.pilot_definiowany);
			menuList.add(new Menu(-1, name, icon, activity,"", "", 0));
		}
		ListView listView = (ListView) this.findViewById(R.id.listView);
		Menu[] menuData = menuList.toArray(new Menu[menuList.size()]);
		MenuAdapter adapter = new MenuAdapter(this, R.layout.menu_item, menuData);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// pilot definiowany nie jest tu tworzony
				if (!menuList.get(position).getActivity().equals(Transmitter.Type.DEF.toString())) {
					// The empty list is filled after construction with getButtonNumber()
					// placeholder Buttons that have empty press data and an empty name; a type
					// with 4 buttons gets 4.
					ArrayList<Button> list = new ArrayList<Button>();					
					Transmitter.Type nadajnikType = Transmitter.Type.valueOf(menuList.get(position).getActivity());
					Transmitter transmitter = new Transmitter (0, getString(R.string.menu_nowy_nadajnik), nadajnikType.getIconName(), MenuElement.Type.TRANSMITTER, nadajnikType.getButtonNumber(), nadajnikType, list);
					for (int i = 0; i < transmitter.getButtonNumber(); i++) {
						list.add(new Button(new byte[0], "", 1, 1));
					}
					// Added to the in-memory list before saveChanges so the new transmitter is
					// included in the save.
					Model.getInstance().getUserBase().getUserBase().getTransmitterList().add(transmitter);
					saveChanges();
					finish();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		return true;
	}

	
	public void cancelButtonClicked(View view) {
		finish();
	}
}
