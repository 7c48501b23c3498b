/*
 * Collects a login, a password typed twice, a permission level and an optional configuration, and
 * builds a User from them. onCreate inflates the layout and gives each text field an
 * AlphaNumericFilter and a 20-character limit. It also attaches focus listeners that write one
 * error message when a field is left too short or the two passwords differ. getUser repeats the
 * login-length and match checks and returns null on failure, and getConfigurationNumber returns
 * the spinner index. The two subclasses reuse this layout and hide rows, so the protected fields
 * are shared with them.
 */
package pl.bralefen.extafreeplus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.AlphaNumericFilter;
import pl.bralefen.extafreeplus.R;
import pl.bralefen.extafreeplus.model.base.User;

public class NewUserDialog extends Dialog
{

   private Button ok;
   private String title = "";
   /**
    * Context used for strings, resources and spinner adapters; subclasses read it too.
    */
   protected Context ctx;

   protected EditText userTextEdit;
   protected EditText passTextEdit;
   protected EditText pass2TextEdit;
   protected Spinner permissionsSpinner;
   private TextView errorTextView;
   protected Spinner configurationSpinner;
   /**
    * Null when the two-argument constructor is used; onCreate then offers only the "none" entry.
    */
   protected List<User> configurationList;

   // ---- METHODS ----

   // Public methods ----------------------------------------------------------------------------------------------------------------------

   public NewUserDialog(Context context, String title)
   {
      super(context);
      this.title = title;
      ctx = context;
   }
   
   public NewUserDialog(Context context, String title, List<User> configurationList)
   {
      super(context);
      this.title = title;
      ctx = context;
      this.configurationList = configurationList;
   }

   /**
    * Zwraca przycisk OK
    * 
    * @return
    */
   public Button getOkButton()
   {
      return ok;
   }

   // Protected methods -------------------------------------------------------------------------------------------------------------------

   /** Called when the dialog is first created. */
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      this.setTitle(title);
      this.setContentView(R.layout.dialog_new_user);
      ok = (Button) findViewById(R.id.okButton);
      userTextEdit = (EditText) findViewById(R.id.userTextEdit);
      passTextEdit = (EditText) findViewById(R.id.passTextEdit);
      pass2TextEdit = (EditText) findViewById(R.id.pass2TextEdit);
      permissionsSpinner = (Spinner) findViewById(R.id.permissionsSpinner);
      configurationSpinner = (Spinner) findViewById(R.id.configurationSpinner);
      errorTextView = (TextView) findViewById(R.id.errorTextView);

      userTextEdit.setSingleLine();
      userTextEdit.setFilters(new InputFilter[]
      {
               new AlphaNumericFilter(), new InputFilter.LengthFilter(20)
      });

      passTextEdit.setSingleLine();
      passTextEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      passTextEdit.setFilters(new InputFilter[]
      {
               new AlphaNumericFilter(), new InputFilter.LengthFilter(20)
      });

      pass2TextEdit.setSingleLine();
      pass2TextEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      pass2TextEdit.setFilters(new InputFilter[]
      {
               new AlphaNumericFilter(), new InputFilter.LengthFilter(20)
      });

      // All three listeners write to the same error view, so leaving a later field can clear an
      // earlier message while that problem remains.
      userTextEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {

         public void onFocusChange(View v, boolean hasFocus)
         {
            if (!hasFocus)
            {
               String user = userTextEdit.getText().toString();

               // A login of four characters such as "abcd" is flagged; the length filter caps
               // input at 20.
               if (user.length() < 5)
               {
                  errorTextView.setText(ctx.getString(R.string.users_nazwa_za_krotka));
               }
               else
               {
                  errorTextView.setText("");
               }
            }
         }
      });

      passTextEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {

         public void onFocusChange(View v, boolean hasFocus)
         {
            if (!hasFocus)
            {
               String pass = passTextEdit.getText().toString();

               if (pass.length() < 5)
               {
                  errorTextView.setText(ctx.getString(R.string.users_haslo_za_krotkie));
               }
               else
               {
                  errorTextView.setText("");
               }
            }
         }
      });

      pass2TextEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {

         public void onFocusChange(View v, boolean hasFocus)
         {
            if (!hasFocus)
            {
               // Compared only when the second field loses focus; two empty fields count as
               // matching.
               String pass = passTextEdit.getText().toString();
               String pass2 = pass2TextEdit.getText().toString();

               if (!pass.equals(pass2))
               {
                  errorTextView.setText(ctx.getString(R.string.users_hasla_nie_zgodne));
               }
               else
               {
                  errorTextView.setText("");
               }
            }
         }
      });

      String array_spinner[] = ctx.getResources().getStringArray(R.array.userTypes);
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, array_spinner);
      permissionsSpinner.setAdapter(adapter);
      // Index 0 of the userTypes array is the default; getUser turns index 1 into permission '2'
      // and any other index into '1'.
      permissionsSpinner.setSelection(0);

      List<String> list_conf = new ArrayList<String>();
      // The "none" entry takes index 0, so configurationList.get(k) is shown at spinner index k+1.
      list_conf.add(ctx.getString(R.string.users_brak));
      if (configurationList != null)
      {
         for (int i = 0; i < configurationList.size(); i++)
         {
            list_conf.add(configurationList.get(i).getLogin());
         }
      }
      String array_spinner_conf[] = new String[list_conf.size()];
      list_conf.toArray(array_spinner_conf);
      ArrayAdapter<String> adapter_conf = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, array_spinner_conf);
      configurationSpinner.setAdapter(adapter_conf);
      configurationSpinner.setSelection(0);
   }

   public User getUser()
   {
      User newUser;
      String user = userTextEdit.getText().toString();
      String pass = passTextEdit.getText().toString();
      String pass2 = pass2TextEdit.getText().toString();

      // Only login length and password equality decide the result; login "admin1" with passwords
      // "ab" and "ab" still yields a User.
      if (user.length() < 5 || !pass.equals(pass2))
      {
         newUser = null;
      }
      else
      {
         // Permission is a char code: '2' for spinner index 1, '1' for index 0 or any other index.
         char permissions = '1';
         if (permissionsSpinner.getSelectedItemPosition() == 1)
         {
            permissions = '2';
         }
         newUser = new User(user, pass, permissions);
      }

      return newUser;
   }

   /**
    * Here 0 is the "none" entry and an index k of 1 or more means configurationList.get(k-1).
    * UserConfigurationDialog drops "none", so there the index maps to the list directly.
    */
   public int getConfigurationNumber()
   {
      return configurationSpinner.getSelectedItemPosition();
   }
}
