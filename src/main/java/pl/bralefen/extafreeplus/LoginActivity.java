/*
 * Runs the login screen. onStart fills the fields from saved credentials and remote settings,
 * starts a background login when a saved login exists, and sets up the port field. A login click
 * checks that login and password are non-empty and logs in on a new thread, searching gates first
 * when remote mode is checked. Connection messages arrive in newMessage, which maps the known
 * types to a text shown as a long toast on the UI thread; on LOGGED_IN it drops the listener and
 * opens the main menu.
 */
package pl.bralefen.extafreeplus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.Toast;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.Message;

public class LoginActivity extends Activity implements ConnectionListener {
	
	private EditText loginEditText;
	private EditText passwordEditText;
	private CheckBox rememberCheckBox;
	
	private EditText remotePortEditText;
	private EditText remoteIpEditText;
	private CheckBox remoteCheckBox;
    /*******FUNKCJA STARTU ACTIVITY*******/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

	}
	
	/**
	 * Shows the remote table only while the remote box is checked; onStart must have set
	 * remoteCheckBox first.
	 */
	private void refreshRemoteWidgets(){
		TableLayout remoteTableLayout = (TableLayout)findViewById(R.id.tableLayout);
		
		if(this.remoteCheckBox.isChecked())
			remoteTableLayout.setVisibility(TableLayout.VISIBLE);
		else
			remoteTableLayout.setVisibility(TableLayout.GONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		
		Model.getInstance().getConnectionThread().deleteListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause removed the listener; a pause without a stop does not run onStart again.
		Model.getInstance().getConnectionThread().setListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Registered before the auto-login below starts, so replies from that login can reach
		// newMessage.
		Model.getInstance().getConnectionThread().setListener(this);
		
		this.remotePortEditText = (EditText)this.findViewById(R.id.remotePortEditText);
		this.remoteIpEditText = (EditText)this.findViewById(R.id.remoteIpEditText);
		this.remoteCheckBox = (CheckBox)this.findViewById(R.id.remoteCheckBox);
		
		this.remotePortEditText.setText(Model.getSavedRemotePort(this));
		this.remoteIpEditText.setText(Model.getSavedRemoteIp(this));
		// Remote mode starts checked exactly when a saved remote IP exists; an empty string means
		// none.
		this.remoteCheckBox.setChecked(!Model.getSavedRemoteIp(this).equals(""));
		
		this.loginEditText = (EditText)this.findViewById(R.id.login_edit_text);
		this.passwordEditText = (EditText)this.findViewById(R.id.password_edit_text);
		this.rememberCheckBox = (CheckBox)this.findViewById(R.id.remember_me_check_box);
		
		//wczytanie zapisanego loginu i hasla
		this.loginEditText.setText(Model.getSavedLogin(this));
		this.passwordEditText.setText(Model.getSavedPassword(this));
		// Remember starts checked exactly when a saved login exists.
		this.rememberCheckBox.setChecked(!Model.getSavedLogin(this).equals(""));
		
		//proba automatycznego zalogowania, jesli zapisano login
			if(!Model.getSavedLogin(this).equals("")){
				// The thread reads the field texts just filled from saved values, and passes
				// remember as true.
				final Activity activity = this;
				
				Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						Model.getInstance().applicationLogin(activity, loginEditText.getText().toString(), passwordEditText.getText().toString(), true, remoteCheckBox.isChecked(),
								remotePortEditText.getText().toString(), remoteIpEditText.getText().toString());
					}
				});
				thread.start();
			}
		
		// Digits and a decimal point are allowed; the filter is given the port number bounds 0 and
		// 65535.
		this.remotePortEditText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		InputFilter f[] = {new InputFilterMinMax(0, 65535)};
		this.remotePortEditText.setFilters(f);
		
		refreshRemoteWidgets();
		
		//---WCZYTUJE ZAPISANE DANE DO ZDALNEGO LOGOWANIA
		if(!this.remoteCheckBox.isChecked()){
			SharedPreferences settings = getSharedPreferences("RemotePreferences", MODE_PRIVATE);
			String remoteIp = settings.getString("remoteIp", "");
			String remotePort = settings.getString("remotePort", "");
			String remoteSerial = settings.getString("remoteSerial", "");
			
			EditText serialNumberEditText = (EditText)this.findViewById(R.id.serialNumberEditText);
			
			this.remoteIpEditText.setText(remoteIp);
			this.remotePortEditText.setText(remotePort);
			serialNumberEditText.setText(remoteSerial);
		}
		
		// Set last, so the setChecked calls above do not fire it; later toggles run
		// refreshRemoteWidgets again.
		this.remoteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				refreshRemoteWidgets();
			}});
	}
	
	/*********************/
    /*** MENU ZARZADANIE**/
    /**********************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return true;
	}

	@Override
	public void newMessage(Message msg) {
		Log.i("Login - New Message", msg.getType().toString());
		
		String str = "";
		
			// Types not listed leave str empty, so no toast is shown.
			if(msg.getType() == Message.Type.NO_GATE)
				str = this.getString(R.string.no_gate);
			else if(msg.getType() == Message.Type.ERROR)
				str = msg.getErrorString();
			else if(msg.getType() == Message.Type.NO_WIFI)
				str = this.getString(R.string.no_wifi);
			else if(msg.getType() == Message.Type.WRONG_USER_OR_PASSWORD)
				str = this.getString(R.string.wrong_user_or_pass);
			else if(msg.getType() == Message.Type.LOGGED_IN){
				str = this.getString(R.string.logged_in);
				
				// Removed before navigating, so messages after login no longer reach this screen.
				Model.getInstance().getConnectionThread().deleteListener();
				
				// View changes are posted with runOnUiThread, since newMessage is not assumed to
				// run on the UI thread.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						//wyczysc pola tekstowe
						loginEditText.setText("");
						loginEditText.setText("");
						passwordEditText.setText("");
					}
				});
				
				Intent i = new Intent(this, MainMenuActivity.class);
				
				i.putExtra("parentId", -1);
				
				// With CLEAR_TOP and SINGLE_TOP together, an existing MainMenuActivity in the task
				// is reused and the activities above it are cleared, instead of a new one being
				// stacked.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
					    Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
				
				final String finalStr = str;
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(finalStr != ""){
						longToast(finalStr);
					}
				}
			});
	}
	
	/**********************/
    /**** ZDARZENIA *******/
    /**********************/

	public void LoginButtonClicked (View view){
		// Takes a View, the shape Android uses for click handlers named in a layout, and forwards
		// to the no-argument version.
		LoginButtonClicked();
	}

	public void LoginButtonClicked(){
		Log.i("Login","Kliknieto zaloguj");
		final String login = loginEditText.getText().toString();
		final String password = passwordEditText.getText().toString();
		final boolean remember = rememberCheckBox.isChecked();
		
			
		// An empty login is reported before the password; a login thread starts only when both are
		// non-empty.
		if(login.length() == 0){
			longToast(getString(R.string.no_login));
		}else if(password.length() == 0){
			longToast(getString(R.string.no_password));
		}else{
			final Activity activity = this;
			// Network work runs off the UI thread; results come back through newMessage.
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// wyszukanie bramek przed zdalnym logowaniem
					if(remoteCheckBox.isChecked()){
						// On the same thread, the gate search is called before the login call.
						Model.getInstance().getConnectionThread().searchGates();
				    }
					
					Model.getInstance().applicationLogin(activity, login, password, remember, remoteCheckBox.isChecked(),
							remotePortEditText.getText().toString(), remoteIpEditText.getText().toString());
				}
			});
			
			thread.start();
			
		}
	}

	public void longToast(String s){
	   	Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
	}
	public void shortToast(String s){
	   	Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
	}
	
}
