package pl.bralefen.extafreeplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.MenuElement;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;

/**
 * MenuChooseTransmitterActivity, Activity wyboru przycku nadajnika dla
 * sekwencji czasowej
 */
public class MenuChooseTransmitterActivity extends MenuActivityTransmitter implements
		ConnectionListener {
	private int sequencePos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		newCategoryButton.setVisibility(View.GONE); // Wylaczenie opcji
		newItemButton.setVisibility(View.GONE); // Wylacznie opcji
		TextView info = (TextView) findViewById(R.id.addInfo);
		info.setVisibility(View.VISIBLE); // Widoczosc informacji dla
											// użytkownika
		info.setText(this.getString(R.string.menu_wybierz_nadajnik));

		// Pobranie pozycji sekwencji
		try {
			Intent intent = getIntent();
			Bundle b = intent.getExtras();
			// getInt gives 0 when the key is missing. With no extras the exception is only printed
			// and sequencePos stays 0.
			sequencePos = b.getInt("sequencePos");
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

	}

	@Override
	public void onStartRefresh() {
		// The parent's adapter and listeners are replaced below, so long presses open no context
		// dialog here.
		super.onStartRefresh();
		Model.getInstance().getConnectionThread().setListener(this);

		// Wypelnienie widoku
		ListView listView = (ListView) findViewById(R.id.listView);
		MenuElement[] menuData = menuList.toArray(new MenuElement[menuList.size()]);
		MenuElementAdapter adapter = new MenuElementAdapter(this, R.layout.menu_item, menuData);
		listView.setAdapter(adapter);
		// Brak akcji dla dlugiego klikniecia
		listView.setOnItemLongClickListener(null);

		// Ustawienie akcji dla normalnego klikniecia
		final MenuChooseTransmitterActivity activity = this;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Uruchomienie kolejnego widoku
				Intent i = new Intent(activity, TransmitterChooseButtonActivity.class);
				i.putExtra("sequencePos", sequencePos);
				// transmitterPos is the index in the transmitter list, matching the order of
				// menuList.
				i.putExtra("transmitterPos", position);
				startActivityForResult(i, 1);

			}
		});

	}

	// Metoda uruchamiana po zakoczeniu Activity uruchominego przez startActivityForResult
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CANCELED, also returned by a child that finishes without setResult, closes this
		// chooser too. Other results keep it open.
		if (resultCode == RESULT_CANCELED) {
			// Jesli nacisnieto przycisk Cancel Zakoncz dana Activity
			finish();
		}
	}
}
