/*
 * Reuses the new-user dialog to change a password: only the two password fields stay visible, with
 * their focus checks kept. getPassword returns the first password when both entries match and null
 * otherwise.
 */
package pl.bralefen.extafreeplus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;

import pl.bralefen.extafreeplus.R;

public class UserPasswordDialog extends NewUserDialog
{

   public UserPasswordDialog(Context context, String title)
   {
      super(context, title);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      TableRow userRow = (TableRow) findViewById(R.id.userTableRow);

      TableRow permissionsRow = (TableRow) findViewById(R.id.permissionsTableRow);

      permissionsRow.setVisibility(View.GONE);

      // Only the login listener is removed, so the short-password and mismatch messages still
      // appear.
      userTextEdit.setOnFocusChangeListener(null);

      userRow.setVisibility(View.GONE);

      TableRow configurationRow = (TableRow) findViewById(R.id.configurationTableRow);
      configurationRow.setVisibility(View.GONE);

   }

   public String getPassword()
   {
      String pass = passTextEdit.getText().toString();
      String pass2 = pass2TextEdit.getText().toString();
      // Length is not checked here; "abc" typed twice is returned unchanged.
      if (!pass.equals(pass2))
      {
         pass = null;
      }

      return pass;
   }

}
