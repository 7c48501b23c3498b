/*
 * Reuses the new-user dialog only to pick a configuration. It hides the login, password and
 * permission rows and drops their focus listeners so no error text appears. It then refills the
 * spinner without the "none" entry, so spinner index k means configurationList.get(k).
 */
package pl.bralefen.extafreeplus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.R;
import pl.bralefen.extafreeplus.model.base.User;

public class UserConfigurationDialog extends NewUserDialog
{

   public UserConfigurationDialog(Context context, String title, List<User> configurationList) 
   {
      super(context, title, configurationList);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      TableRow userRow = (TableRow) findViewById(R.id.userTableRow);

      TableRow passRow = (TableRow) findViewById(R.id.passTableRow);

      TableRow pass2Row = (TableRow) findViewById(R.id.pass2TableRow);
      
      // Without these removals, the hidden fields could still write error messages when focus
      // moves.
      userTextEdit.setOnFocusChangeListener(null);
      
      passTextEdit.setOnFocusChangeListener(null);
      
      pass2TextEdit.setOnFocusChangeListener(null);
      
      passRow.setVisibility(View.GONE);

      pass2Row.setVisibility(View.GONE);

      // With the login hidden and empty, the inherited getUser returns null here because of its
      // length check.
      userRow.setVisibility(View.GONE);
      
      TableRow permissionsTableRow = (TableRow) findViewById(R.id.permissionsTableRow);
      permissionsTableRow.setVisibility(View.GONE);

      List<String> list_conf = new ArrayList<String>();
      // configurationList must not be null here or size() throws; the new adapter replaces the
      // parent's list and drops its "none" item at index 0.
      for (int i = 0; i < configurationList.size(); i++)
      {
         list_conf.add(configurationList.get(i).getLogin());
      }
      String array_spinner_conf[] = new String[list_conf.size()];
      list_conf.toArray(array_spinner_conf);
      ArrayAdapter<String> adapter_conf = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, array_spinner_conf);
      configurationSpinner.setAdapter(adapter_conf);
      configurationSpinner.setSelection(0);
      
   }

}
