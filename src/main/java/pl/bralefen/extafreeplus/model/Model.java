/*
 * Holds session state for the whole app in a lazily created singleton: the per-user database, the
 * login, the selected time events and one connection thread started when the instance is built.
 * applicationLogin first sets up or clears remote data on that thread, then logs in, then opens a
 * database file named from the connection's serial number and the login, and finally saves or
 * clears the credentials in the "LoginPreferences" shared preferences. The static getters read
 * those saved values back. applicationLogout clears them and runs the connection logout on a
 * separate thread.
 */
package pl.bralefen.extafreeplus.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import pl.bralefen.extafreeplus.model.base.TimeEvent;
import pl.bralefen.extafreeplus.model.base.UserBase;
import pl.bralefen.extafreeplus.model.base.ZdarzenieCzasowe;
import pl.bralefen.extafreeplus.model.connection.ConnectionThread;

public class Model {

	private static Model INSTANCE = null;

	private UserBase userBase;
	private String login;
	private ConnectionThread connectionThread;
	private TimeEvent timeEvent;
	private ZdarzenieCzasowe zdarzenieCzasowe;

	/**
	 * The connection thread is started here, so the first getInstance call starts it; the private
	 * constructor ensures only one Model, and therefore only one thread, is created.
	 */
	private Model() {
		this.userBase = null;
		this.login = "";
		this.zdarzenieCzasowe = null;
		this.timeEvent = null;
		this.connectionThread = new ConnectionThread();
		this.connectionThread.start();
	}

	public UserBase getUserBase() {
		return userBase;
	}

	public void setUserBase(UserBase userBase) {
		this.userBase = userBase;
	}

	public ConnectionThread getConnectionThread() {
		return connectionThread;
	}

	/**
	 * The outer check skips locking once the instance exists; the inner check, made under the
	 * class lock, stops two threads that both saw null from building two Models and two connection
	 * threads.
	 */
	public static Model getInstance() {

		if (INSTANCE == null) {
			synchronized (Model.class) {
				if (INSTANCE == null) {
					INSTANCE = new Model();
				}
			}
		}

		return INSTANCE;
	}

	/**
	 * Returns the saved login only while "remember" is true, otherwise ""; getSavedPassword
	 * follows the same rule, while the port and IP getters depend on the "remote" flag instead.
	 */
	public static String getSavedLogin(Context ctx) {
		SharedPreferences loginPreferences = ctx.getSharedPreferences(
				"LoginPreferences", Context.MODE_PRIVATE);

		boolean save = loginPreferences.getBoolean("remember", false);
		String login = "";
		if (save) {
			login = loginPreferences.getString("login", "");
		}

		return login;
	}

	public static String getSavedPassword(Context ctx) {
		SharedPreferences loginPreferences = ctx.getSharedPreferences(
				"LoginPreferences", Context.MODE_PRIVATE);

		boolean save = loginPreferences.getBoolean("remember", false);

		String password = "";
		if (save) {
			password = loginPreferences.getString("password", "");
		}

		return password;
	}

	public static String getSavedRemotePort(Context ctx) {
		SharedPreferences loginPreferences = ctx.getSharedPreferences(
				"LoginPreferences", Context.MODE_PRIVATE);

		boolean save = loginPreferences.getBoolean("remote", false);

		String port = "";
		if (save) {
			port = loginPreferences.getString("port", "");
		}

		return port;
	}

	public static String getSavedRemoteIp(Context ctx) {
		SharedPreferences loginPreferences = ctx.getSharedPreferences(
				"LoginPreferences", Context.MODE_PRIVATE);

		boolean save = loginPreferences.getBoolean("remote", false);

		String ip = "";
		if (save) {
			ip = loginPreferences.getString("ip", "");
		}

		return ip;
	}

	public void applicationLogin(Context ctx, String login, String password,
			boolean remember, boolean remote, String port, String remoteip) {

		Log.i("Logowanie", "LOGIN:" + login + " REM: "
				+ remember + "IP:" + remoteip + " PORT: " + port + " REMOTE: "
				+ remote);

		// With remote off, any remote data set earlier is removed before logging in, so an earlier
		// remote session does not carry over.
		if (remote) {
			connectionThread.setRemoteData(remoteip, port, "", "");
		} else {
			connectionThread.deleteRemoteData();
		}
		connectionThread.applicationLogin(login, password);

		// The database name is built after login from the serial number and the login, for example
		// serial 1234 and login admin give "1234_admin.db", so each serial and login pair gets its
		// own file.
		this.userBase = new UserBase(ctx, connectionThread.getSerialNumber()
				+ "_" + login + ".db");

		if (remember) {

			if (remote) {
				saveLoginConfiguration(ctx, login, password, remote, port,
						remoteip);
			} else {
				// For a local login, IP and port are stored as empty strings, so stale remote
				// settings are not kept.
				saveLoginConfiguration(ctx, login, password, remote, "", "");
			}
		} else {
			dontSaveLoginConfiguration(ctx);
		}

		this.login = login;
	}

	public TimeEvent getTimeEvent() {
		return timeEvent;
	}

	public void setTimeEvent(TimeEvent timeEvent) {
		this.timeEvent = timeEvent;
	}

	/**
	 * Opens the same per-user database file as applicationLogin, without contacting the connection
	 * thread or touching the preferences.
	 */
	public void loggedIn(Context ctx, String login) {
		this.userBase = new UserBase(ctx, connectionThread.getSerialNumber()
				+ "_" + login + ".db");
	}

	/**
	 * The preferences are cleared at once on the caller's thread, while the connection logout runs
	 * on a new thread so the caller does not wait for it.
	 */
	public void applicationLogout(Context ctx) {

		dontSaveLoginConfiguration(ctx);

		(new Thread(new Runnable() {
			@Override
			public void run() {
				Model.getInstance().getConnectionThread().logout();
			}
		})).start();
	}

	/**
	 * Always sets "remember" to true; commit writes the values synchronously before returning.
	 */
	private void saveLoginConfiguration(Context ctx, String login,
			String password, boolean remote, String port, String ip) {
		SharedPreferences loginPreferences = ctx.getSharedPreferences(
				"LoginPreferences", Context.MODE_PRIVATE);

		SharedPreferences.Editor loginPreferencesEditor = loginPreferences
				.edit();

		loginPreferencesEditor.putString("login", login);
		loginPreferencesEditor.putString("password", password);
		loginPreferencesEditor.putBoolean("remember", true);

		loginPreferencesEditor.putBoolean("remote", remote);
		loginPreferencesEditor.putString("ip", ip);
		loginPreferencesEditor.putString("port", port);

		loginPreferencesEditor.commit();

	}

	/**
	 * Resets all six keys, so every getSaved method afterwards returns "".
	 */
	private void dontSaveLoginConfiguration(Context ctx) {
		SharedPreferences loginPreferences = ctx.getSharedPreferences(
				"LoginPreferences", Context.MODE_PRIVATE);

		SharedPreferences.Editor loginPreferencesEditor = loginPreferences
				.edit();

		loginPreferencesEditor.putString("login", "");
		loginPreferencesEditor.putString("password", "");
		loginPreferencesEditor.putBoolean("remember", false);

		loginPreferencesEditor.putBoolean("remote", false);
		loginPreferencesEditor.putString("ip", "");
		loginPreferencesEditor.putString("port", "");

		loginPreferencesEditor.commit();

	}

	public ZdarzenieCzasowe getZdarzenieCzasowe() {
		return zdarzenieCzasowe;
	}

	public void setZdarzenieCzasowe(ZdarzenieCzasowe zdarzenieCzasowe) {
		this.zdarzenieCzasowe = zdarzenieCzasowe;
	}
}
