/*
 * Reuses the new-user dialog but hides the login, both password rows and the configuration row, so
 * only the permissions spinner stays visible; the selection is then read back as a single
 * permission character.
 */
package pl.bralefen.extafreeplus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;

import pl.bralefen.extafreeplus.R;

public class UserPermissionsDialog extends NewUserDialog {

	public UserPermissionsDialog(Context context, String title) {
		super(context, title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TableRow userTableRow = (TableRow) findViewById(R.id.userTableRow);
		TableRow passTableRow = (TableRow) findViewById(R.id.passTableRow);
		TableRow pass2TableRow = (TableRow) findViewById(R.id.pass2TableRow);

		// The inherited focus listeners are removed because the fields they watch sit in rows that
		// are hidden below.
		userTextEdit.setOnFocusChangeListener(null);
		passTextEdit.setOnFocusChangeListener(null);
		pass2TextEdit.setOnFocusChangeListener(null);

		passTableRow.setVisibility(View.GONE);
		pass2TableRow.setVisibility(View.GONE);

		userTableRow.setVisibility(View.GONE);
		TableRow configurationTableRow = (TableRow) findViewById(R.id.configurationTableRow);
		configurationTableRow.setVisibility(View.GONE);
	}

	public char getPermissions() {
		// Spinner position 1 maps to '2'; every other position maps to '1', including 0 and -1
		// when nothing is selected.
		return permissionsSpinner.getSelectedItemPosition() == 1 ? '2' : '1';
	}
}
