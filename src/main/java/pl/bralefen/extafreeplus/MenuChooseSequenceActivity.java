package pl.bralefen.extafreeplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Button;
import pl.bralefen.extafreeplus.model.base.MenuElement;
import pl.bralefen.extafreeplus.model.base.Sequence;
import pl.bralefen.extafreeplus.model.connection.ConnectionThread;

/**
 * MenuChooseSequenceActivity, Activity wyboru sekwencji dla zapisu do sekwencji
 * czasowej
 */
public class MenuChooseSequenceActivity extends MenuActivitySequence {
	// Pozycja docelowej sekwencji lub -1, gdy przyciski kopiowane sa do
	// sekwencji zdarzenia czasowego
	protected int sequencePos = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		newCategoryButton.setVisibility(View.GONE); // Wylaczenie opcji
		newItemButton.setVisibility(View.GONE); // Wylacznie opcji
		TextView info = (TextView) findViewById(R.id.addInfo);
		info.setVisibility(View.VISIBLE); // Widoczosc informacji dla
											// uzytkownika
		info.setText(this.getString(R.string.menu_wybierz_sekwencje));

		// Pobranie pozycji sekwencji

		try {
			Intent intent = getIntent();
			Bundle b = intent.getExtras();
			// -1 remains when the intent has no "sequencePos", which targets the time event.
			sequencePos = b.getInt("sequencePos", -1);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

	}

	@Override
	public void onStartRefresh() {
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
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The source is read from the model's sequence list by position, so the shown list
				// must keep that order.
				Sequence s = Model.getInstance().getUserBase().getUserBase().getSequenceList()
						.get(position);
				// Zero or more targets a user sequence, and -1 targets the time event's sequence.
				if (sequencePos > -1) {
					Sequence dst = Model.getInstance().getUserBase().getUserBase()
							.getSequenceList().get(sequencePos);

					// The target's buttons are replaced, not merged. The source's buttons are read
					// from a copy, since the source may be the target itself.
					List<Button> src = new ArrayList<Button>(s.getListOfButtons());
					dst.getListOfButtons().clear();

					for (int i = 0; i < src.size(); i++) {
						Button b = src.get(i);
						// Each button is rebuilt from its fields, with the press data passed as a
						// hex string, so the target holds new Button objects.
						Button bDst = new Button(b.getPosition(),
								ConnectionThread.toHexString(b.getPressData()),
								b.getAllName(), b.getTime(), b.getTimeOfDuration());
						dst.getListOfButtons().add(bDst);
					}
					// saveChanges runs only when a user sequence was the target.
					saveChanges();
				} else {
					Sequence dst = Model.getInstance().getTimeEvent().getSequence();

					dst.getListOfButtons().clear();

					for (int i = 0; i < s.getListOfButtons().size(); i++) {
						Button b = s.getListOfButtons().get(i);
						Button bDst = new Button(b.getPosition(),
								ConnectionThread.toHexString(b.getPressData()),
								b.getAllName(), b.getTime(), b.getTimeOfDuration());
						dst.getListOfButtons().add(bDst);
					}
				}
				// Finishes without setResult, so a caller that started this for a result sees
				// RESULT_CANCELED.
				finish();
			}
		});
	}
}
