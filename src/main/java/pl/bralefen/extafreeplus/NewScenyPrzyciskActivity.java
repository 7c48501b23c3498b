/*
 * Adds a button to a scene, either by picking one of the user's named buttons or by cloning a
 * remote's key over the connection thread. parentId picks the scene: a stored scene found through
 * its menu id, or, when it is -1, the scene held by the model's time event. Only stored scenes are
 * written back with updateScena. Between onResume and onPause this activity is the connection
 * thread's listener. During cloning, a GET_CLONED_KEY message opens a confirmation dialog that can
 * add the cloned key as a button.
 */
package pl.bralefen.extafreeplus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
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

/**
 * Activity dodawania nowego przełącznika do sceny
 */
public class NewScenyPrzyciskActivity extends Activity implements ConnectionListener
{
	/**
	 * Id obiektu Menu zawierające dodawanie Scena
	 */
	private int parentId;
	/**
	 * Obiekt Dialog informujący o klonowaniu składniku nadajnika
	 */
	private Dialog cloningDialog = null;
	/**
	 * Dodawana Scena
	 */
	private Scena scena = null;

	/**
	 * Konstruktor Activity
	 */
	@Override
	@TargetApi(9)
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_sceny_przycisk);

		try {
			Bundle bundle = this.getIntent().getExtras();
			// If there are no extras, the exception is caught and parentId keeps its default 0,
			// which is not -1, so a stored scene is looked up.
			parentId = bundle.getInt("parentId");
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		// Stworzona scena
		if (parentId != -1) {
			Menu menu = Model.getInstance().getUserBase().getMenuWithId(parentId);
			scena = Model.getInstance().getUserBase().getScena(menu);
		}
		// Edytowany przycisk sceny
		else {
			// A scene taken from here is changed only in memory. The click handlers skip
			// updateScena for it.
			scena = Model.getInstance().getZdarzenieCzasowe().getScena();
		}

		String name, icon;

		List<Menu> menuList = new ArrayList<Menu>();
		List<Przycisk> lp = Model.getInstance().getUserBase().getPrzyciskiZNazwa();

		// Unnamed buttons are removed from lp so that lp stays aligned with menuList and a click
		// position picks the matching button in both. The i-- revisits the index the next button
		// shifted into. For names ["", ".A"], index 0 is removed, i becomes 0 again, and ".A"
		// becomes row 0.
		for (int i = 0; i < lp.size(); i++) {
			Przycisk p = lp.get(i);
			if (!p.getAllName().isEmpty()) {
				// Ustalenie postaci danych przycisku
				ExtaFreeType.getType(p.getPressData()[2]).getIcon();
				// The first character is dropped, matching the "." prefix given to cloned buttons.
				// The isEmpty check makes this substring safe, and a one-character name shows as
				// an empty label.
				name = p.getAllName().substring(1);
				icon = "drawable/ikona_przycisk_off";
				menuList.add(new Menu(1, name, icon, "", "", "", -1));
			} else {
				lp.remove(i);
				i--;
			}
		}

		ListView listView = (ListView) findViewById(R.id.listView); //znajdź listView w pliku activity_new_sceny_przycisk.xml
		Menu[] menuData = menuList.toArray(new Menu[menuList.size()]);
		MenuAdapter adapter = new MenuAdapter(this, //ustaw adapter z utworzonymi wcześniej danymi menu
				R.layout.menu_item, menuData);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			/**
			 * Listener kliknięcia elementu listy
			 */
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Obiekt klikniętej pozycji
				Przycisk p = lp.get(position);
				// Nowy przycisk do dodania do bazy
				Przycisk p2 = new Przycisk(p.getAllName(), p.getPressData());
				// Domyślnie 1 s nacisku
				p2.setTime(1);
				p2.setTimeOfDuration(1);

				// The scene gets a new button built from the picked button's name and press data,
				// not the picked object itself.
				scena.getListOfButtons().add(p2);

				if (parentId != -1) {
					Model.getInstance().getUserBase().updateScena(scena);
				}

				NewScenyPrzyciskActivity.this.finish();
			}
		}); //nadaj listViewowi obsługę zdarzeń naciśnięcia
	}

	/**
	 * Metoda uruchomienia klonowania
	 */
	private void startCloning()
	{
		// The dialog's button calls endCloning. The connection thread's startCloning runs on a new
		// thread, not on the UI thread.
		cloningDialog = new Dialog(this);
		cloningDialog.setContentView(R.layout.dialog_cloning);
		cloningDialog.setTitle(this.getString(R.string.menu_klonowanie_w_toku));
		ProgressBar bar = (ProgressBar) cloningDialog.findViewById(R.id.cloningProgressBar);
		bar.setIndeterminate(true);
		Button button = (Button) cloningDialog.findViewById(R.id.cloningDialogButton);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				endCloning();
			}
		});
		cloningDialog.show();

		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Model.getInstance().getConnectionThread().startCloning();
			}
		});
		thread.start();
	}

	/**
	 * Metoda zakonczenia klonowania
	 */
	private void endCloning()
	{
		// The dialog is null until startCloning has run, yet endCloning still tells the connection
		// thread to stop.
		if (cloningDialog != null) {
			cloningDialog.dismiss();
		}

		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Model.getInstance().getConnectionThread().endCloning();
			}
		});
		thread.start();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Messages reach this activity only between onResume and onPause.
		Model.getInstance().getConnectionThread().deleteListener();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// This pairs with deleteListener in onPause, so cloned-key messages reach newMessage only
		// while the activity is visible.
		Model.getInstance().getConnectionThread().setListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		return true;
	}

	/**
	 * Listener kliknięcia przycisku zamknięcia
	 *
	 * @param view
	 * 		wykorzystywane widoki
	 */
	public void cancelButtonClicked(View view)
	{
		this.finish();
	}

	/**
	 * Listener kliknięcia przycisku klonującego pilot definiowany
	 *
	 * @param view
	 * 		wykorzystywane widoki
	 */
	public void klonujButtonClicked(View view)
	{
		startCloning();
	}

	/**
	 * Listener kliknięcia przycisku przechodzącego do obiektów Dom
	 *
	 * @param view
	 * 		wykorzystywane widoki
	 */
	public void domButtonClicked(View view)
	{
		// When no "Dom" main menu exists the id is -1 and only a toast is shown. In both cases
		// this activity finishes. The chooser gets the scene id so it can add to this scene.
		int id = Model.getInstance().getUserBase().getMainMenuId("Dom");
		if (id == -1) {
			Toast.makeText(this, ":(", Toast.LENGTH_LONG).show();
		} else {
			Intent i = new Intent(this, MenuChooseActivity.class);
			i.putExtra("parentId", id);
			i.putExtra("scenaId", scena.getId());
			startActivity(i);
		}
		this.finish();
	}

	/**
	 * Listener kliknięcia przycisku przechodzącego do Nadajniki
	 *
	 * @param view
	 * 		wykorzystywane widoki
	 */
	public void nadajnikiButtonClicked(View view)
	{
		// Works the same way as domButtonClicked, but starts from the "Nadajniki" main menu.
		int id = Model.getInstance().getUserBase().getMainMenuId("Nadajniki");

		if (id == -1) {
			Toast.makeText(this, ":(", Toast.LENGTH_LONG).show();
		} else {
			Intent i = new Intent(this, MenuChooseActivity.class);
			i.putExtra("parentId", id);
			i.putExtra("scenaId", scena.getId());
			startActivity(i);
		}
		this.finish();
	}

	@Override
	public void newMessage(final Message msg)
	{
		// Obsluga wiadomosci
		if (msg.getType() == Message.Type.GET_CLONED_KEY) {
			// The alert dialog is built inside runOnUiThread.
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					byte[] data = msg.getFrame().getData();
					// The two serial bytes are put in reverse order, so data[1] comes first in the
					// hex string.
					byte[] serial = new byte[] { data[1], data[0] };
					String serialString = ConnectionThread.toHexString(serial);
					StringBuilder buttonString = new StringBuilder();
					String typeString = ExtaFreeType.getName(data[2]);
					// data[3] is formatted as lowercase hex plus a space. For a Byte, %x prints a
					// negative value as its unsigned byte, so -1 gives "ff ".
					buttonString.append(String.format("%x ", data[3]));

					new AlertDialog.Builder(NewScenyPrzyciskActivity.this)
							.setTitle(NewScenyPrzyciskActivity.this.getString(R.string.nadajnik_nowy_przycisk))
							.setMessage(getString(R.string.nadajnik_nowy_przycisk_1) + serialString + getString(R.string.nadajnik_nowy_przycisk_2) + buttonString + getString(R.string.nadajnik_nowy_przycisk_3) + typeString + getString(R.string.nadajnik_nowy_przycisk_4))
							.setCancelable(false)
							.setPositiveButton(NewScenyPrzyciskActivity.this.getString(R.string.tak), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									Log.i("NadajnikActivity", "Sklonowanie przycisku");
									// The "." prefix is what the named-button list strips with
									// substring(1). The whole frame's data becomes the press data.
									Przycisk p = new Przycisk(
											"." + NewScenyPrzyciskActivity.this.getString(R.string.nadajnik_nowy_przycisk),
											msg.getFrame().getData()
									);
									p.setTime(1);
									p.setTimeOfDuration(1);
									scena.getListOfButtons().add(p);

									if (parentId != -1) {
										Model.getInstance().getUserBase().updateScena(scena);
									}

									// Cloning is stopped and its progress dialog dismissed before
									// the activity finishes.
									endCloning();
									dialog.cancel();
									NewScenyPrzyciskActivity.this.finish();
								}
							})
							.setNegativeButton(getString(R.string.nie), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									// Answering no only closes this alert. Cloning keeps running
									// with its progress dialog open, so another key can still
									// arrive.
									dialog.cancel();
								}
							}).show();
				}
			});
		}

	}
}
