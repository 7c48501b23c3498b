/*
 * Shows the app's version name and the controller's version, both "--" until a status reply comes
 * back. onCreate paints the placeholders and asks the connection thread for a status on a new
 * thread. The reply arrives later through newMessage, which fills both fields and repaints on the
 * UI thread. Replies that arrive while the screen is paused are not delivered to it.
 */
package pl.bralefen.extafreeplus;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.GateStatus;
import pl.bralefen.extafreeplus.model.connection.Message;

public class AboutSystemActivity extends ParentActivity implements
		ConnectionListener {
	
	/**
	 * Written on whatever thread calls newMessage and read on the UI thread by refresh.
	 */
	private String controllerVersion = "--";
	private String appVersion = "--";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_system);
		getInfo();
		refresh();
	}


	/**
	 * The status request runs on a fresh thread, so the call stays off the UI thread. Its result
	 * comes back asynchronously as a STATUS message, not as a return value.
	 */
	public void getInfo() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Model.getInstance().getConnectionThread().getStatus();
			}
		});
		thread.start();
		
	}
	
	public void refresh() {
		TextView controllerVersionText = (TextView) findViewById(R.id.controllerVersionText);
		TextView appVersionText= (TextView) findViewById(R.id.appVersionText);
		controllerVersionText.setText(controllerVersion);
		appVersionText.setText(appVersion);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Model.getInstance().getConnectionThread()
				.deleteListener();
	}

	/**
	 * Registered in onResume and removed in onPause, so replies reach this screen only while it is
	 * in front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Model.getInstance().getConnectionThread()
		.setListener(this);
	}
	@Override
	public void newMessage(Message message) {
		super.newMessage(message);
		// The app version is looked up only when a STATUS message arrives, so it also stays "--"
		// until the controller answers.
		if (message.getType() == Message.Type.STATUS) {
			PackageInfo pInfo;
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				appVersion = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The controller version is parsed out of the raw bytes of the reply frame.
			GateStatus status = new GateStatus(message.getFrame().getData());
			controllerVersion = status.getVersion();
		}
		// The repaint runs for every message type, not only STATUS. Views may be touched only on
		// the UI thread, which is why it is posted with runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	public void cancelButtonClicked(View view) {
		finish();
	}

	/**
	 * Opens the credits screen on top of this one; pressing back returns here.
	 */
	public void aboutButtonClicked(View view) {
		Intent i = new Intent(this, AboutAboutSystemActivity.class);
		startActivity(i);
	}
}
