/*
 * Lets the user pick one transmitter button to append to a scene, reusing the NadajnikActivity
 * screen with a prompt shown and the edit button hidden. A picked button that has press data is
 * copied into a new Przycisk with time and duration 1. The copy is added to one of two scenes. If
 * a "scenaId" extra was passed, it goes to the scene of the menu with that id, which is then
 * saved. Otherwise it goes to the scene of the current timed event.
 */
package pl.bralefen.extafreeplus;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Menu;
import pl.bralefen.extafreeplus.model.base.Przycisk;
import pl.bralefen.extafreeplus.model.base.Scena;

/**
 * Kontener widoku Nadajnik, w którym wybieramy przycisk dodawany do sceny
 *
 */
public class NadajnikChooseButtonActivity extends NadajnikActivity {

	/**
	 * -1 means no scene id was passed, and the value stays -1 if reading the extras throws.
	 */
	private int scenaId = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		TextView info = (TextView) findViewById(R.id.nadajnikName);
		info.setVisibility(View.VISIBLE);
		info.setText(getString(R.string.nadajnik_wybierz_przycisk));
		
		ImageButton b = (ImageButton) findViewById(R.id.editButton);
		b.setVisibility(View.GONE);
		
		try {
			// With extras present but no "scenaId" key, getInt returns 0, not -1; with no extras
			// at all the exception is caught and timed-event mode is kept.
			scenaId = getIntent().getExtras().getInt("scenaId");
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	@Override
	protected void buttonPressed(int key) {
		// Keys are numbered from 1, so key 1 maps to list index 0.
		Przycisk p = nadajnik.getListOfButtons().get(key - 1);
		
		// A button with no recorded code is refused with a toast, and the screen stays open.
		if (p.getPressData().length == 0) {
			Toast.makeText(this, getString(R.string.nadajnik_przycisk_bez_kodu), Toast.LENGTH_SHORT).show();
			return;
		}
		
		Scena scena;
		
		if (scenaId != -1) {
			Menu menu = Model.getInstance().getUserBase().getMenuWithId(scenaId);
			scena = Model.getInstance().getUserBase().getScena(menu);
		} else {
			scena = Model.getInstance().getZdarzenieCzasowe().getScena();
		}
		
		// A new Przycisk is built from the name and press data instead of adding p itself to the
		// scene.
		Przycisk przycisk = new Przycisk(p.getAllName(), p.getPressData());
		przycisk.setTime(1);
		przycisk.setTimeOfDuration(1);
		
		scena.getListOfButtons().add(przycisk);

		// updateScena is called only for a user-base scene; no update call is made here for the
		// timed event's scene.
		if (scenaId != -1) {
			Model.getInstance().getUserBase().updateScena(scena);
		}		
		
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void buttonReleased(int key) {
		
	}
}
