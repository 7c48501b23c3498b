/*
 * Shows seven toggle buttons for weekdays numbered 1 to 7, pre-checks those whose numbers are in
 * the list given to the constructor, and reads the checked numbers back on request. The OK button
 * exists only after onCreate has run, so getOkButton returns null before then, and callers attach
 * their listener to it afterwards.
 */
package pl.bralefen.extafreeplus.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.R;

public class WeekDialog extends Dialog {
	private String title;
	private List<Integer> startList;
	private Button ok;

	public WeekDialog(Activity activity, String title, List<Integer> list) {
		super(activity);
		this.title = title;
		this.startList = list;
	}

	public Button getOkButton() {
		return ok;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(title);
		setContentView(R.layout.dialog_week);

		ok = (Button) findViewById(R.id.okButton);

		// Toggle IDs are resolved by name at runtime: i = 0 gives "toggleButton1" and day 1, and i
		// = 6 gives "toggleButton7" and day 7.
		for (int i = 0; i < 7; i++) {
			String id = "toggleButton" + Integer.toString(i + 1);
			int resID = getContext().getResources().getIdentifier(id, "id",
					getContext().getPackageName());
			ToggleButton toggleButton = (ToggleButton) findViewById(resID);

			if (startList.contains(i + 1)) {
				toggleButton.setChecked(true);
			}
		}
	}

	/**
	 * Returns the checked day numbers in ascending order, for example [1, 5] when toggles 1 and 5
	 * are on, or an empty list if none are on; it needs the content view from onCreate to find the
	 * toggles.
	 */
	public List<Integer> getWeek() {
		List<Integer> list = new ArrayList<Integer>();

		for (int i = 0; i < 7; i++) {
			String id = "toggleButton" + Integer.toString(i + 1);
			int resID = getContext().getResources().getIdentifier(id, "id",
					getContext().getPackageName());
			ToggleButton toggleButton = (ToggleButton) findViewById(resID);

			if (toggleButton.isChecked()) {
				list.add(i + 1);
			}
		}

		return list;

	}
}
