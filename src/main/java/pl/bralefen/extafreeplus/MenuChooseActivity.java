package pl.bralefen.extafreeplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Menu;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;

/**
 * MenuChooseActivity, Activity wyboru przycisku nadajnika dla sceny
 */
public class MenuChooseActivity extends MenuActivity implements ConnectionListener {
	// Identyfikator przenoszonej sceny
	private int scenaId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		newCategoryButton.setVisibility(View.GONE); // Wylaczenie opcji
		newItemButton.setVisibility(View.GONE); // Wylacznie opcji
		TextView info = (TextView) findViewById(R.id.addInfo);
		info.setVisibility(View.VISIBLE); // Widocznosc informacji dla uzytkownika
		info.setText(this.getString(R.string.menu_wybierz_nadajnik));

		// Pobranie identyfikatora sceny
		try {
			Intent intent = getIntent();
			Bundle b = intent.getExtras();
			// getInt gives 0 when the key is missing. With no extras at all, the exception is only
			// printed and scenaId stays 0.
			scenaId = b.getInt("scenaId");
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	@Override
	public void onStartRefresh() {
		// The parent's adapter and listeners are replaced below, and long presses do nothing here.
		super.onStartRefresh();
		Model.getInstance().getConnectionThread().setListener(this);

		// Wypelnienie widoku
		ListView listView = (ListView) findViewById(R.id.listView);
		Menu[] menuData = menuList.toArray(new Menu[menuList.size()]);
		MenuAdapter adapter = new MenuAdapter(this, R.layout.menu_item, menuData);
		listView.setAdapter(adapter);
		// Brak akcji dla dlugiego klikniecia
		listView.setOnItemLongClickListener(null);

		// Ustawienie akcji dla normalnego klikniecia
		final MenuChooseActivity activity = this;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Uruchomienie kolejnego widoku
				// Jesli element należy do kategoii NadajnikActivity uruchomienie
				// widoku
				if (menuList.get(position).getActivity().equals("NadajnikActivity")
					|| menuList.get(position).getActivity().equals("DomActivity")) {
					// Transmitter and house entries open the button chooser. MenuActivity entries
					// open a nested chooser with the same scenaId, and other entries do nothing.
					Intent i = new Intent(activity, NadajnikChooseButtonActivity.class);
					i.putExtra("scenaId", scenaId);
					i.putExtra("parentId", menuList.get(position).getId());

					startActivityForResult(i, 1);
				}
				if (menuList.get(position).getActivity().equals("MenuActivity")) {
					Intent i = new Intent(activity, MenuChooseActivity.class);
					i.putExtra("parentId", menuList.get(position).getId());
					i.putExtra("scenaId", scenaId);
					startActivityForResult(i, 1);
				}
			}
		});
	}

	// Metoda uruchamiana po zakończeniu Activity uruchominego przez metode
	// startActivityForResult
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child that finishes without setResult also returns RESULT_CANCELED. So a cancel
		// anywhere in the chain of choosers closes each of them in turn. Other results keep this
		// one open.
		if (resultCode == RESULT_CANCELED) {
			// Jesli nacisnieto przycisk Cancel Zakoncz dana Activity
			finish();
		}
	}
}
