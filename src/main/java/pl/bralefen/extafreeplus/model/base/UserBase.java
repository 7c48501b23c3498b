/*
 * Keeps a user's menu tree, transmitters, scenes and their buttons in SQLite, and mirrors that
 * data into a Simple XML object model kept in the userBase field. Menu rows form a tree through
 * their parent column, with -1 marking the nine top-level sections seeded by onCreate. Each row
 * points through tableName and tableId at a nadajniki row, at a scene's button rows, or, for time
 * events, at another menu row. Transmitter and scene buttons share the przyciski table and are
 * told apart by id_nadajnik and id_sceny. The constructor loads the XML file named after the
 * database, and upgrade() compares the app version code with one stored in preferences to rebuild
 * that XML from SQL and pass data to the connection thread on background threads.
 */
package pl.bralefen.extafreeplus.model.base;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.connection.ConnectionThread;

public class UserBase extends SQLiteOpenHelper {
	/**
	 * Passed to SQLiteOpenHelper as the schema version. Because onUpgrade does nothing, tables are
	 * only built by onCreate on a new file. Data migrations are instead driven by upgrade() from
	 * the app's versionCode.
	 */
	private static final int BASE_VERSION = 15;
	/**
	 * Used for package info, preferences, the database path and the files directory that holds the
	 * XML copy.
	 */
	private Context ctx = null;
	/**
	 * Serves as the database file name, the key in VersionPreferences and the XML file's base
	 * name; a name of abc gives the file abc.xml in the files directory.
	 */
	private String name;

	/**
	 * XML model of the same data. It starts empty and is replaced by loadUserBase when the file
	 * parses. translateBase adds to it and saveUserBase writes it out.
	 */
	UserBase_ userBase;

	public UserBase(Context context, String name) {
		super(context, name, null, BASE_VERSION);
		ctx = context;
		Log.i("BASE NAME", name + BASE_VERSION);
		this.name = name;
		userBase = new UserBase_();
		// Loading here lets getUserBase return the file's contents right after construction. If
		// the file is missing or fails to parse, the empty instance from the line above stays.
		loadUserBase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Tworzenie tabel
		// Menu

		db.execSQL("CREATE TABLE menu ( _id INTEGER PRIMARY KEY AUTOINCREMENT, parent INTEGER NOT NULL, position INTEGER NOT NULL, name TEXT NOT NULL, icon TEXT, activity TEXT, activityDesc TEXT, tableName TEXT, tableId INTEGER);");
		// Nadajnik
		db.execSQL("CREATE TABLE nadajniki ( _id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, typeDesc TEXT, buttonNumber INTEGER);");
		// Przycisk
		db.execSQL("CREATE TABLE przyciski ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, position INTEGER,pressed TEXT,released TEXT,id_sceny INTEGER NOT NULL,time INTEGER NOT NULL,add_data TEXT,id_nadajnik INTEGER NOT NULL);");

		db.execSQL("CREATE TABLE ustawienia ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT);");

		// Menu base items
		addMenu(db, -1, 1, "Nadajniki", "", "MenuActivity", "Nadajniki", "", 0);
		// Each seeded section row, like the one above and those below, has parent -1 and a blank
		// table with tableId 0. getMainMenuId finds these rows by name with parent -1, and getMenu
		// orders siblings by position, so positions 1 to 9 fix the section order.
		addMenu(db, -1, 2, "Dom", "", "MenuActivity", "Dom", "", 0);
		addMenu(db, -1, 3, "Sceny", "", "MenuActivity", "Sceny", "", 0);
		addMenu(db, -1, 4, "Czasowe", "", "MenuActivity", "Czasowe", "", 0);
		addMenu(db, -1, 5, "Logiczne", "", "MenuActivity", "Logiczne", "", 0);
		addMenu(db, -1, 6, "Czujniki", "", "MenuActivity", "Czujniki", "", 0);
		addMenu(db, -1, 7, "Domofony", "", "MenuActivity", "Domofony", "", 0);
		addMenu(db, -1, 8, "Wykresy", "", "MenuActivity", "Wykresy", "", 0);
		addMenu(db, -1, 9, "Konfiguracja", "", "MenuActivity",
				"Konfiguracja", "", 0);
	}

	/**
	 * Left empty, so a change of BASE_VERSION keeps existing tables and rows as they are. The
	 * steps that follow app updates live in upgrade().
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Runs one-time data steps keyed on the app's versionCode. Example: stored 0 (no entry yet)
	 * and current 120 runs both the below-109 and below-116 steps; stored 110 and current 120 runs
	 * only the below-116 step. Equal values, or a versionCode of 0 after a failed lookup, do
	 * nothing.
	 */
	public void upgrade() {
		int newVersion = 0;
		try {
			PackageManager manager = ctx.getPackageManager();
			PackageInfo pInfo = manager.getPackageInfo(ctx.getPackageName(), 0);
			newVersion = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		SharedPreferences preferences = ctx.getSharedPreferences(
				"VersionPreferences", Context.MODE_PRIVATE);
		// Stored per database name, so each user base tracks its own last-seen version; 0 when
		// nothing has been stored yet.
		int oldVersion = preferences.getInt(name, 0);
		Log.i("UPGGRADE", "UPGGRADE" + oldVersion + newVersion);
		if (oldVersion != newVersion && newVersion != 0) {
			SharedPreferences versionPreferences = ctx.getSharedPreferences(
					"VersionPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor preferencesEditor = versionPreferences
					.edit();
			// The new version is recorded before any step below runs, so those steps run at most
			// once per version change on this key, whatever their outcome.
			preferencesEditor.putInt(name, newVersion);
			preferencesEditor.commit();
			// Pushes each time event's name and scene data to the connection thread, then converts
			// the SQL tables into the XML model.
			if (oldVersion < 109) {
				Log.i("UPGGRADE", "109");
				// ZDARZENIA CZASOWE
				List<Menu> lm = getMenu(getMainMenuId("Czasowe"));
				for (int i = 0; i < lm.size(); i++) {
					final ZdarzenieCzasowe czasowe = getCzasowe(lm.get(i));
					Log.i("BAZA CZASOWE", czasowe.getIdZdarzenia()
							+ czasowe.getName());
					Log.i("BAZA CZASOWE", czasowe.toString());
					Log.i("BAZA CZASOWE",
							ConnectionThread.toHexString(czasowe
									.getDataWithId()));
					// One thread per event, each capturing its own final czasowe. The connection
					// calls run off the caller's thread, in no set order, and may finish after
					// translateBase below.
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							Model.getInstance()
									.getConnectionThread()
									.updateNameZdarzenieCzasowe(
											czasowe.getIdZdarzenia(),
											czasowe.getName());
							Model.getInstance()
									.getConnectionThread()
									.saveEventSceneNames(ctx,
											czasowe);
						}
					});
					thread.start();
				}
				// Adds the converted data to whatever the userBase field already holds and writes
				// the result to the XML file.
				translateBase(userBase);
			}
			
			// Hands the absolute path of this SQLite file to the connection thread on a separate
			// thread and does not wait for it.
			if (oldVersion < 116) {
				final File path = ctx.getDatabasePath(name);
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						 Model.getInstance().getConnectionThread().saveOldDatabase(path.getAbsolutePath());

					}
				});
				thread.start();
			}
		}
	}

	/**
	 * Shared insert used inside onCreate and by methods that already hold a writable handle; it
	 * does not close db. A failed insert is logged and the method returns normally.
	 */
	private synchronized void addMenu(SQLiteDatabase db, int parent, int pos,
			String name, String icon, String activity, String activityDesc,
			String table, int tableId) {
		ContentValues val = new ContentValues();
		val.put("parent", parent);
		val.put("position", pos);
		val.put("name", name);
		val.put("icon", icon);

		val.put("activity", activity);
		val.put("activityDesc", activityDesc);

		val.put("tableName", table);
		val.put("tableId", tableId);

		// Zapis do bazy danych
		try {
			db.insertOrThrow("menu", null, val);
		} catch (SQLException e) {
			Log.e("BD", e.getMessage());
		}
	}

	// Dodawanie menu
	public synchronized void addMenu(Menu m) {
		addMenu(m.getParentId(), m.getPosition(), m.getName(), m.getIcon(),
				m.getActivity(), m.getActivityDesc(), m.getTable(),
				m.getTableId());
	}

	/**
	 * Opens its own writable handle and closes it after the insert; use the private overload when
	 * a handle is already open.
	 */
	public synchronized void addMenu(int parent, int pos, String name,
			String icon, String activity, String activityDesc, String table,
			int tableId) {

		SQLiteDatabase db = getWritableDatabase();
		addMenu(db, parent, pos, name, icon, activity, activityDesc, table,
				tableId);
		db.close();
	}

	/**
	 * Counterpart of the private addMenu for existing rows: it matches on _id, overwrites every
	 * menu column and leaves db open for the caller.
	 */
	private synchronized void updateMenu(SQLiteDatabase db, int id, int parent,
			int pos, String name, String icon, String activity,
			String activityDesc, String table, int tableId) {
		String strFilter = "_id=" + id;
		ContentValues val = new ContentValues();

		val.put("parent", parent);
		val.put("position", pos);
		val.put("name", name);
		val.put("icon", icon);

		val.put("activity", activity);
		val.put("activityDesc", activityDesc);

		val.put("tableName", table);
		val.put("tableId", tableId);

		// Zapis do bazy danych
		try {
			db.update("menu", val, strFilter, null);
		} catch (SQLException e) {
			Log.e("BD", e.getMessage());
		}
	}

	// Edycja menu
	public synchronized void updateMenu(Menu m) {
		// Opens and closes its own handle. An id that matches no row updates nothing and raises no
		// error.
		try {
			SQLiteDatabase db = getWritableDatabase();

			String strFilter = "_id=" + m.getId();
			ContentValues val = new ContentValues();

			val.put("parent", m.getParentId());
			val.put("position", m.getPosition());
			val.put("name", m.getName());
			val.put("icon", m.getIcon());

			val.put("activity", m.getActivity());
			val.put("activityDesc", m.getActivityDesc());

			val.put("tableId", m.getTableId());
			val.put("tableName", m.getTable());

			db.update("menu", val, strFilter, null);

			db.close();
		} catch (SQLException e) {
			Log.e("BD", e.getMessage());
		}
	}

	// Usuwanie menu
	public synchronized void deleteMenu(Menu m) {
		try {
			SQLiteDatabase db = getWritableDatabase();

			String menuFilter = "_id=" + m.getId();

			// Transmitter entries own a nadajniki row, found by tableId, and the button rows that
			// point at it through id_nadajnik.
			if (m.getTable().equals("nadajniki")) {
				String nadajnikiFilter = "_id=" + m.getTableId();
				String przyciskiFilter = "id_nadajnik=" + m.getTableId();
				db.delete("nadajniki", nadajnikiFilter, null);
				db.delete("przyciski", przyciskiFilter, null);

			}
			// A scene's buttons are kept under its menu _id; a time event's under its scene's.
			if (m.getTable().equals("sceny"))
				db.delete("przyciski", "id_sceny=?", new String[] { Integer.toString(m.getId()) });
			if (m.getActivity().equals("CzasoweActivity"))
				db.delete("przyciski", "id_sceny=?", new String[] { Integer.toString(m.getTableId()) });
			// The menu row goes last. Child menu rows that name it as parent are not touched.
			db.delete("menu", menuFilter, null);
			db.close();

		} catch (SQLException e) {
			Log.e("BD", e.getMessage());
		}
	}

	public List<Menu> getMenu(int parentId) {
		// Opens and closes its own handle.
		return getMenu(parentId, null);
	}

	/**
	 * Returns the direct children of parentId in position order, or an empty list when there are
	 * none or a query fails. A passed-in db is used and left open, so callers can chain several
	 * reads on one handle.
	 */
	public synchronized List<Menu> getMenu(int parentId, SQLiteDatabase db) {
		SQLiteDatabase base;
		List<Menu> menu = new ArrayList<Menu>();
		try {
			base = db;
			if (base == null) {
				base = getReadableDatabase();
			}
			Cursor c = base.rawQuery(
					"SELECT * FROM menu WHERE parent = "
							+ Integer.toString(parentId) + " ORDER BY position;",
					null);
			if (c != null && c.moveToFirst()) {
				do {
					int id = c.getInt(c.getColumnIndex("_id"));
					int parent = c.getInt(c.getColumnIndex("parent"));
					int position = c.getInt(c.getColumnIndex("position"));
					String name = c.getString(c.getColumnIndex("name"));
					String icon = c.getString(c.getColumnIndex("icon"));
					String activity = c.getString(c
							.getColumnIndex("activity"));
					String activityDesc = c.getString(c
							.getColumnIndex("activityDesc"));
					String table = c.getString(c.getColumnIndex("tableName"));
					int tableId = c.getInt(c.getColumnIndex("tableId"));

					menu.add(new Menu(id, parent, position, name, icon,
							activity, activityDesc, table, tableId));
				} while (c.moveToNext());
			}
			c.close();
			// Only a handle opened by this call is closed; the caller owns a passed-in one.
			if (db == null) {
				base.close();
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return menu;
	}

	public Menu getMenuWithId(int id_) {
		return getMenuWithId(id_, null);
	}

	/**
	 * Returns the row with this _id, or null when none matches or the query fails. Because _id is
	 * the primary key, at most one row is read. Handle ownership is the same as in getMenu.
	 */
	public synchronized Menu getMenuWithId(int id_, SQLiteDatabase db) {
		SQLiteDatabase base;
		Menu menu = null;
		try {
			base = db;
			if (base == null) {
				base = getReadableDatabase();
			}
			Cursor c = base.rawQuery("SELECT * FROM menu WHERE _id = "
					+ Integer.toString(id_) + " ;", null);
			if (c != null && c.moveToFirst()) {
				do {
					int id = c.getInt(c.getColumnIndex("_id"));
					int parent = c.getInt(c.getColumnIndex("parent"));
					int position = c.getInt(c.getColumnIndex("position"));
					String name = c.getString(c.getColumnIndex("name"));
					String icon = c.getString(c.getColumnIndex("icon"));
					String activity = c.getString(c
							.getColumnIndex("activity"));
					String activityDesc = c.getString(c
							.getColumnIndex("activityDesc"));
					String table = c.getString(c.getColumnIndex("tableName"));
					int tableId = c.getInt(c.getColumnIndex("tableId"));

					menu = new Menu(id, parent, position, name, icon, activity,
							activityDesc, table, tableId);
				} while (c.moveToNext());
			}
			if (db == null) {
				base.close();
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return menu;
	}

	public int getMainMenuId(String name) {
		return getMainMenuId(name, null);
	}

	/**
	 * Looks up a top-level section by name and returns its _id, or -1 when no row with parent -1
	 * has that name. If several match, the loop keeps the last one read.
	 */
	public synchronized int getMainMenuId(String name, SQLiteDatabase db) {
		SQLiteDatabase base;
		int id = -1;
		try {
			base = db;
			if (base == null) {
				base = getReadableDatabase();
			}
			Cursor c = base
					.rawQuery("SELECT * FROM menu WHERE name = ? AND parent = -1;",
							new String[] { name });
			if (c != null && c.moveToFirst()) {
				do {
					id = c.getInt(c.getColumnIndex("_id"));
				} while (c.moveToNext());
			}
			if (db == null) {
				base.close();
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return id;
	}

	// Nadajnik
	public synchronized void addNadajnik(Nadajnik nadajnik) {
		int nadajnik_id;
		try {
			SQLiteDatabase db = getWritableDatabase();

			// Zapisanie nadajnika
			ContentValues val = new ContentValues();
			val.put("type", nadajnik.getType().toString());
			val.put("typeDesc", nadajnik.getTypeDesc());
			val.put("buttonNumber", nadajnik.getNumberOfButtons());

			db.insertOrThrow("nadajniki", null, val);

			// Maksymalne id nadajnika
			nadajnik_id = 0;
			// With AUTOINCREMENT the row just inserted has the largest _id, so MAX(_id) reads it
			// back; the value stays 0 if the cursor is empty.
			Cursor c = db.rawQuery("SELECT MAX(_id) AS _id FROM nadajniki;",
					null);
			if (c != null && c.moveToFirst()) {
				do {
					nadajnik_id = c.getInt(c.getColumnIndex("_id"));
				} while (c.moveToNext());
			}

			// Zapisanie przycisków
			List<Przycisk> buttonList = nadajnik.getListOfButtons();
			for (int i = 0; i < buttonList.size(); i++) {
				Przycisk p = buttonList.get(i);
				ContentValues v = new ContentValues();
				v.put("name", p.getAllName());
				// Position is the list index, so getNadajnik's ORDER BY position returns buttons
				// in this order. id_sceny -1 marks a transmitter button, which getPrzyciskiZNazwa
				// filters on.
				v.put("position", i);
				// Byte arrays are kept as hex text and turned back with
				// ConnectionThread.toByteArray when read.
				v.put("pressed", ConnectionThread.toHexString(p.getPressData()));
				v.put("released",
						ConnectionThread.toHexString(p.getReleaseData()));
				v.put("id_nadajnik", nadajnik_id);
				v.put("id_sceny", -1);
				v.put("time", 0);
				v.put("add_data", "");
				db.insertOrThrow("przyciski", null, v);
			}

			addMenu(db, nadajnik.getParentId(), nadajnik.getPosition(),
					nadajnik.getName(), nadajnik.getIcon(),
					nadajnik.getActivity(), nadajnik.getActivityDesc(),
					nadajnik.getTable(), nadajnik_id);

			db.close();

		} catch (Exception ex) {
			Log.e("BD", "" + ex.getMessage());
		}
	}

	/**
	 * Returns null unless the item's table is nadajniki and its tableId matches a row. The type is
	 * read back with Nadajnik.Type.valueOf, so a stored name that is not an enum constant throws;
	 * the exception is caught below and n keeps whatever it held.
	 */
	public synchronized Nadajnik getNadajnik(Menu menuItem) {
		Nadajnik n = null;
		List<Przycisk> list = new ArrayList<Przycisk>();
		if (menuItem.getTable().equals("nadajniki")) {
			try {
				SQLiteDatabase base = getReadableDatabase();

				Cursor c = base.rawQuery(
						"SELECT * FROM nadajniki WHERE _id = "
								+ menuItem.getTableId() + " ;", null);
				int nadajnikId = 0;
				if (c != null && c.moveToFirst()) {
					do {
						nadajnikId = c.getInt(c.getColumnIndex("_id"));
						Nadajnik.Type type = Nadajnik.Type.valueOf(c.getString(c
								.getColumnIndex("type")));
						String typeDesc = c.getString(c
								.getColumnIndex("typeDesc"));
						int buttonNumber = c.getInt(c
								.getColumnIndex("buttonNumber"));

						// The button list is passed to the constructor still empty and is filled
						// by the second query below.
						n = new Nadajnik(menuItem.getId(),
								menuItem.getTableId(), menuItem.getName(),
								menuItem.getPosition(), menuItem.getParentId(),
								type, typeDesc, menuItem.getIcon(),
								buttonNumber, list, menuItem.getActivity(),
								menuItem.getActivityDesc(), menuItem.getTable());

					} while (c.moveToNext());
				}

				// nadajnikId stays 0 when the first query found nothing, so buttons are then
				// looked up with id_nadajnik 0.
				Cursor c1 = base
						.rawQuery("SELECT * FROM przyciski WHERE id_nadajnik = "
								+ nadajnikId + " ORDER BY position;", null);
				if (c1 != null && c1.moveToFirst()) {
					do {
						int id = c1.getInt(c1.getColumnIndex("_id"));
						String name = c1.getString(c1.getColumnIndex("name"));

						byte[] pressed = ConnectionThread.toByteArray(c1
								.getString(c1.getColumnIndex("pressed")));
						byte[] released = ConnectionThread.toByteArray(c1
								.getString(c1.getColumnIndex("released")));
						String addData = c1.getString(c1
								.getColumnIndex("add_data"));

						list.add(new Przycisk(id, name, pressed, released,
								addData));

					} while (c1.moveToNext());
				}
				c.close();
				c1.close();

				base.close();
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
		return n;
	}

	/**
	 * Updates the nadajniki row, each listed button by its _id, and the menu row, all on one
	 * handle. A button whose id has no row is not inserted. Positions are rewritten from list
	 * order.
	 */
	public synchronized void updateNadajnik(Nadajnik nadajnik) {
		try {
			SQLiteDatabase db = getWritableDatabase();

			// Zapisanie nadajnika
			String strFilter = "_id=" + nadajnik.getTableId();
			ContentValues val = new ContentValues();
			val.put("type", nadajnik.getType().toString());
			val.put("typeDesc", nadajnik.getTypeDesc());
			val.put("buttonNumber", nadajnik.getNumberOfButtons());

			db.update("nadajniki", val, strFilter, null);

			// Zapisanie przycisków
			List<Przycisk> buttonList = nadajnik.getListOfButtons();
			for (int i = 0; i < buttonList.size(); i++) {
				Przycisk p = buttonList.get(i);
				String przyciskiFilter = "_id=" + p.getId();

				ContentValues v = new ContentValues();

				v.put("name", p.getAllName());
				v.put("position", i);
				v.put("pressed", ConnectionThread.toHexString(p.getPressData()));
				v.put("released",
						ConnectionThread.toHexString(p.getReleaseData()));
				v.put("id_nadajnik", nadajnik.getTableId());

				db.update("przyciski", v, przyciskiFilter, null);
			}

			updateMenu(db, nadajnik.getId(), nadajnik.getParentId(),
					nadajnik.getPosition(), nadajnik.getName(),
					nadajnik.getIcon(), nadajnik.getActivity(),
					nadajnik.getActivityDesc(), nadajnik.getTable(),
					nadajnik.getTableId());

			db.close();
		} catch (Exception ex) {
			Log.e("BD", ex.getMessage());
		}
	}

	// Scena
	public synchronized int addScena(Scena scena) {
		int scena_id = 0;

		try {
			SQLiteDatabase db = getWritableDatabase();

			// tableName is fixed to sceny and tableId to -1, whatever the Scena itself holds.
			addMenu(db, scena.getParentId(), scena.getPosition(), scena.getName(), scena.getIcon(), scena.getActivity(),
					scena.getActivityDesc(), "sceny", -1);
			// MAX(_id) of menu is the row inserted just above, as with AUTOINCREMENT a new row
			// gets the largest key.
			Cursor c = db.rawQuery("SELECT MAX(_id) AS _id FROM menu;", null);
			if (c != null && c.moveToFirst()) {
				do {
					scena_id = c.getInt(c.getColumnIndex("_id"));
				} while (c.moveToNext());
			}

			// Zapisanie przycisków
			List<Przycisk> buttonList = scena.getListOfButtons();
			for (int i = 0; i < buttonList.size(); i++) {
				Przycisk p = buttonList.get(i);

				ContentValues v = new ContentValues();
				v.put("name", p.getAllName());
				v.put("position", i);
				v.put("pressed", ConnectionThread.toHexString(p.getPressData()));
				v.put("released",
						ConnectionThread.toHexString(p.getReleaseData()));
				// Ties each button to the scene's menu _id; id_nadajnik -1 marks it as not owned
				// by a transmitter.
				v.put("id_sceny", scena_id);
				v.put("id_nadajnik", -1);
				v.put("time", p.getTime());
				v.put("add_data", "");
				db.insertOrThrow("przyciski", null, v);
			}

			db.close();
			return scena_id;
		} catch (Exception ex) {
			Log.e("BD", ex.getMessage());
		}
		return scena_id;
	}

	public Scena getScena(Menu menuItem) {
		return getScena(menuItem, null);
	}

	/**
	 * Returns a Scena built from the menu item. Buttons are only loaded when its table is sceny,
	 * and they are keyed by the item's _id. A passed-in db is left open.
	 */
	public synchronized Scena getScena(Menu menuItem, SQLiteDatabase db) {
		Scena s = new Scena(menuItem);

		SQLiteDatabase base;

		List<Przycisk> list = new ArrayList<Przycisk>();

		if (menuItem.getTable().equals("sceny")) {
			try {
				base = db;
				if (base == null) {
					base = getReadableDatabase();
				}
				Cursor c1 = base.rawQuery(
						"SELECT * FROM przyciski WHERE id_sceny = "
								+ menuItem.getId() + " ORDER BY position ASC;",
						null);
				if (c1 != null && c1.moveToFirst()) {
					do {
						int id = c1.getInt(c1.getColumnIndex("_id"));
						String name = c1.getString(c1.getColumnIndex("name"));
						String addData = c1.getString(c1
								.getColumnIndex("add_data"));

						byte[] pressed = ConnectionThread.toByteArray(c1
								.getString(c1.getColumnIndex("pressed")));
						byte[] released = ConnectionThread.toByteArray(c1
								.getString(c1.getColumnIndex("released")));

						int time = c1.getInt(c1.getColumnIndex("time"));
						list.add(new Przycisk(id, name, pressed, released, time,
								addData));

					} while (c1.moveToNext());
				}

				s.setListOfButtons(list);
				c1.close();

				if (db == null) {
					base.close();
				}
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
		return s;
	}

	/**
	 * Applies per-button markers by id: -1 inserts a new row, -2 deletes the row named by
	 * getOldId, and any other id updates that row. Example: ids [-1, 7, -2] insert a row at
	 * position 0, update row 7 at position 1 and delete the old row. Positions come from the list
	 * index, so a deleted entry still uses up a slot.
	 */
	public synchronized void updateScena(Scena scena) {
		try {
			SQLiteDatabase db = getWritableDatabase();

			// Zapisanie przycisków
			List<Przycisk> buttonList = scena.getListOfButtons();
			for (int i = 0; i < buttonList.size(); i++) {
				Przycisk p = buttonList.get(i);
				if (p.getId() == -1) {
					// New button
					ContentValues v = new ContentValues();

					v.put("name", p.getAllName());
					v.put("position", i);
					v.put("pressed",
							ConnectionThread.toHexString(p.getPressData()));
					v.put("released",
							ConnectionThread.toHexString(p.getReleaseData()));
					v.put("id_sceny", scena.getId());
					v.put("id_nadajnik", -1);
					v.put("time", p.getTime());
					v.put("add_data", p.getAddData());

					db.insertOrThrow("przyciski", null, v);
				} else if (p.getId() == -2) {
					// Delete button
					String przyciskiFilter = "_id=" + p.getOldId();
					db.delete("przyciski", przyciskiFilter, null);
				} else {
					// Active button
					String strFilter = "_id=" + p.getId();

					ContentValues v = new ContentValues();

					v.put("name", p.getAllName());
					v.put("position", i);
					v.put("pressed",
							ConnectionThread.toHexString(p.getPressData()));
					v.put("released",
							ConnectionThread.toHexString(p.getReleaseData()));
					v.put("id_sceny", scena.getId());
					v.put("time", p.getTime());
					v.put("add_data", p.getAddData());

					db.update("przyciski", v, strFilter, null);
				}
			}

			// The scene's menu row is rewritten after its buttons, on the same handle, before that
			// handle is closed.
			updateMenu(db, scena.getId(), scena.getParentId(),
					scena.getPosition(), scena.getName(), scena.getIcon(),
					scena.getActivity(), scena.getActivityDesc(),
					scena.getTable(), scena.getTableId());

			db.close();

			getScena(scena);

		} catch (Exception ex) {
			Log.e("BD", ex.getMessage());
		}
	}

	/**
	 * Lists buttons not owned by a scene (id_sceny -1, as addNadajnik writes them), sorted by
	 * name. It keeps only those whose pressed data decodes to exactly six bytes and whose trimmed
	 * name is not empty.
	 */
	public synchronized List<Przycisk> getPrzyciskiZNazwa() {
		List<Przycisk> list = new ArrayList<Przycisk>();

		SQLiteDatabase base;

		try {
			base = getReadableDatabase();

			Cursor c1 = base
					.rawQuery(
							"SELECT * FROM przyciski WHERE id_sceny = -1 ORDER BY name ASC;",
							null);
			if (c1 != null && c1.moveToFirst()) {
				do {
					int id = c1.getInt(c1.getColumnIndex("_id"));
					String name = c1.getString(c1.getColumnIndex("name"));

					byte[] pressed = ConnectionThread.toByteArray(c1
							.getString(c1.getColumnIndex("pressed")));
					byte[] released = ConnectionThread.toByteArray(c1
							.getString(c1.getColumnIndex("released")));

					int time = c1.getInt(c1.getColumnIndex("time"));
					String addData = c1.getString(c1
							.getColumnIndex("add_data"));

					if ((pressed.length == 6) && !name.trim().isEmpty()) {
						list.add(new Przycisk(id, name, pressed, released,
								time, addData));
					}
				} while (c1.moveToNext());
			}

			base.close();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return list;
	}

	// Czasowe
	public synchronized void addZdarzenieCzasowe() {
		ZdarzenieCzasowe czasowe = new ZdarzenieCzasowe("nazwa", 4, "icon");
		czasowe.setIdZdarzenia(0);
		try {

			// Scena
			Scena scena = czasowe.getScena();
			int id_sceny = addScena(scena);
			czasowe.setTableId(id_sceny);

			// Czasowe
			SQLiteDatabase db = getWritableDatabase();

			addMenu(db, czasowe.getParentId(), czasowe.getPosition(), czasowe.getName(), czasowe.getIcon(),
					czasowe.getActivity(), czasowe.getActivityDesc(),
					czasowe.getTable(), czasowe.getTableId());
			db.close();

		} catch (Exception ex) {
			Log.e("BD", ex.getMessage());
		}
	}

	/**
	 * Loads the scene linked through tableId only for rows whose activity is CzasoweActivity;
	 * other items come back without a scene set. Both lookups use the caller's handle and leave it
	 * open. This method is not synchronized, but each lookup it calls is.
	 */
	public ZdarzenieCzasowe getCzasowe(Menu menuItem, SQLiteDatabase db) {
		ZdarzenieCzasowe czasowe = new ZdarzenieCzasowe(menuItem);
		if (menuItem.getActivity().equals("CzasoweActivity")) {

			Menu menu = getMenuWithId(czasowe.getTableId(), db);

			Scena scena = getScena(menu, db);

			czasowe.setScena(scena);

		}
		return czasowe;
	}

	/**
	 * Same as the overload above, but each lookup opens and closes its own handle.
	 */
	public ZdarzenieCzasowe getCzasowe(Menu menuItem) {
		ZdarzenieCzasowe czasowe = new ZdarzenieCzasowe(menuItem);
		if (menuItem.getActivity().equals("CzasoweActivity")) {

			Menu menu = getMenuWithId(czasowe.getTableId());

			Scena scena = getScena(menu);

			czasowe.setScena(scena);

		}
		return czasowe;
	}

	/**
	 * Reads every menu row regardless of parent, in the order SQLite returns them, and logs each
	 * one.
	 */
	public synchronized List<Menu> getAllMenu() {
		SQLiteDatabase base;
		List<Menu> menu = new ArrayList<Menu>();
		try {
			base = getReadableDatabase();
			Cursor c = base.rawQuery("SELECT * FROM menu", null);
			if (c != null && c.moveToFirst()) {
				do {
					int id = c.getInt(c.getColumnIndex("_id"));
					int parent = c.getInt(c.getColumnIndex("parent"));
					int position = c.getInt(c.getColumnIndex("position"));
					String name = c.getString(c.getColumnIndex("name"));
					String icon = c.getString(c.getColumnIndex("icon"));
					String activity = c.getString(c
							.getColumnIndex("activity"));
					String activityDesc = c.getString(c
							.getColumnIndex("activityDesc"));
					String table = c.getString(c.getColumnIndex("tableName"));
					int tableId = c.getInt(c.getColumnIndex("tableId"));

					menu.add(new Menu(id, parent, position, name, icon,
							activity, activityDesc, table, tableId));

					Log.i("BASE", menu.get(menu.size() - 1).toString());

				} while (c.moveToNext());
			}
			base.close();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		return menu;
	}

	/**
	 * Round-trips four sample transmitters through Simple XML: it writes them to example.xml in
	 * the files directory, reads the file back line by line and logs the parsed object.
	 * Transmitter i gets position i and a button count of i + 1, with one Button in its list.
	 */
	private void test() {
		ArrayList<Transmitter> l = new ArrayList<Transmitter>();
		for (int i = 0; i < 4; i++) {
			Transmitter nadajnik;
			byte[] bz = new byte[3];
			bz[1] = 0x02;
			bz[2] = (byte) 0xff;

			Button b = new Button(bz, "nazwa", 10, 20);

			ArrayList<Button> bl = new ArrayList<Button>();
			bl.add(b);

			nadajnik = new Transmitter(i, "name", "icon",
					MenuElement.Type.TRANSMITTER, i + 1,
					Transmitter.Type.RNK02, bl);

			l.add(nadajnik);
		}

		UserBase_ ub = new UserBase_();

		ub.setTransmitterList(l);

		Serializer serializer = new Persister();

		File result = new File(ctx.getFilesDir() + "/example.xml");
		try {
			serializer.write(ub, result);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			String x = "";
			String all = "";
			BufferedReader r = new BufferedReader(new FileReader(
					ctx.getFilesDir() + "/example.xml"));
			while ((x = r.readLine()) != null) {
				Log.i("FILE", x);
				all += x;
			}
			r.close();

			serializer = new Persister();

			Log.i("ODCZYT", serializer.read(UserBase_.class, all).toString());

		} catch (FileNotFoundException e) {
			Log.i("TFTP", e.getMessage());
		} catch (IOException e) {
			Log.i("TFTP", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the passed model from the SQL tables section by section, then writes it to the XML
	 * file. Transmitter, sequence and sensor lists are added to, while the house list is replaced.
	 */
	private void translateBase(UserBase_ userBase) {
		translateNadajniki(userBase);
		translateSceny(userBase);
		translateCzujniki(userBase);
		translateHouse(userBase);
		Log.i("USERBASE", userBase.toString());
		saveUserBase(userBase);

	}

	/**
	 * Each child of the Nadajniki section becomes a Transmitter carrying its converted buttons.
	 */
	private void translateNadajniki(UserBase_ userBase) {

		Nadajnik nadajnik;
		List<Menu> lm = getMenu(getMainMenuId("Nadajniki"));
		for (int i = 0; i < lm.size(); i++) {
			Log.i("NADAJNIK", lm.get(i).toString());
			nadajnik = getNadajnik(lm.get(i));
			Transmitter t = fromNadajnikToTransmitter(nadajnik);
			userBase.getTransmitterList().add(t);
		}
	}

	private void translateHouse(UserBase_ userBase) {
		ArrayList<House> hl = fromMenuToHouseList(getMainMenuId("Dom"));
		userBase.setHouseList(hl);
	}

	/**
	 * Walks the Dom subtree recursively. Rows with DomActivity are transmitters wrapped in a
	 * House; any other row becomes a category House whose list is built from that row's children.
	 * Example: Dom, then Salon, then a DomActivity row Lamp yields one category House named Salon
	 * holding one House for Lamp.
	 */
	private ArrayList<House> fromMenuToHouseList(int parentId) {
		ArrayList<House> houseList = new ArrayList<House>();
		House h;
		List<Menu> lm = getMenu(parentId);
		for (int i = 0; i < lm.size(); i++) {
			Log.i("DOM", lm.get(i).toString());
			if (lm.get(i).getActivity().equals("DomActivity")) {
				Nadajnik nadajnik = getNadajnik(lm.get(i));
				Transmitter t = fromNadajnikToTransmitter(nadajnik);
				houseList.add(new House(t));
				Log.i("DOM2", t.toString());
			} else {
				Log.i("DOM2", "KATEGORIA");
				h = new House(0, lm.get(i).getName(), lm.get(i).getIcon(),
						MenuElement.Type.CATEGORY, 0, Transmitter.Type.DEF,
						new ArrayList<Button>(), null);
				h.setHouseList(fromMenuToHouseList(lm.get(i).getId()));
				houseList.add(h);
			}
		}
		return houseList;
	}

	private void translateSceny(UserBase_ userBase) {

		Scena scena;

		List<Menu> lm = getMenu(getMainMenuId("Sceny"));
		for (int i = 0; i < lm.size(); i++) {
			Log.i("SCENA", lm.get(i).toString());
			scena = getScena(lm.get(i));
			Sequence sq = fromScenaToSequence(scena);
			userBase.getSequenceList().add(sq);
		}

	}

	/**
	 * Takes each sensor's kind from byte 3 of its hex-decoded activityDesc: 'B' gives MOVE, and
	 * 'a' gives TEMP when tableId is 0 and LUX otherwise. Anything else stays DOOR. A description
	 * that decodes to fewer than four bytes throws ArrayIndexOutOfBoundsException.
	 */
	private void translateCzujniki(UserBase_ userBase) {

		Czujnik czujnik;
		Sensor sensor;

		List<Menu> lm = getMenu(getMainMenuId("Czujniki"));
		for (int i = 0; i < lm.size(); i++) {
			Log.i("CZUjNIK", lm.get(i).toString());
			czujnik = new Czujnik(lm.get(i));

			Sensor.SensorType sensortype = Sensor.SensorType.DOOR;
			byte typeByte = ConnectionThread.toByteArray(czujnik.getActivityDesc())[3];

			if (typeByte == 'B') {
				sensortype = Sensor.SensorType.MOVE;
			} else if (typeByte == 'a') {
				if (czujnik.getTableId() == 0) {
					sensortype = Sensor.SensorType.TEMP;
				} else {
					sensortype = Sensor.SensorType.LUX;
				}
			}

			sensor = new Sensor(0, czujnik.getName(), czujnik.getIcon(),
					MenuElement.Type.SENSOR, sensortype, czujnik.getActivityDesc());
			userBase.getSensorList().add(sensor);

		}
	}

	/**
	 * Scene position, name and icon carry over, and each button is converted in list order.
	 */
	private Sequence fromScenaToSequence(Scena s) {
		ArrayList<Button> lb = new ArrayList<Button>();
		for (int j = 0; j < s.getListOfButtons().size(); j++) {
			Button b = fromPrzyciskToButton(s.getListOfButtons().get(j));
			lb.add(b);
		}

		return new Sequence(s.getPosition(), s.getName(), s.getIcon(),
				MenuElement.Type.SEQUENCE, lb);
	}

	/**
	 * Transmitter.Type is looked up by the name of the Nadajnik.Type constant, so both enums need
	 * a constant of that name or valueOf throws.
	 */
	private Transmitter fromNadajnikToTransmitter(Nadajnik n) {
		ArrayList<Button> lb = new ArrayList<Button>();
		for (int j = 0; j < n.getListOfButtons().size(); j++) {
			Button b = fromPrzyciskToButton(n.getListOfButtons().get(j));
			lb.add(b);
		}

		return new Transmitter(n.getPosition(), n.getName(),
				n.getIcon(), MenuElement.Type.TRANSMITTER,
				n.getNumberOfButtons(), Transmitter.Type.valueOf(n.getType()
						.toString()), lb);
	}

	/**
	 * Both times are scaled by 10 for the XML model; a time of 5 becomes 50 and a duration of 3
	 * becomes 30.
	 */
	private Button fromPrzyciskToButton(Przycisk p) {
		return new Button(p.getPressData(), p.getAllName(),
				p.getTime() * 10, p.getTimeOfDuration() * 10);
	}

	/**
	 * Writes to the file named after the database in the files directory, the same file
	 * loadUserBase reads and the sync methods pass on. A write failure is only printed.
	 */
	private void saveUserBase(UserBase_ userBase) {
		Log.i("SAVE USER BASE", ctx.getFilesDir() + "/" + name + ".xml");
		Serializer serializer = new Persister();

		File result = new File(ctx.getFilesDir() + "/" + name + ".xml");
		try {
			serializer.write(userBase, result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveUserBase() {
		saveUserBase(userBase);
	}

	/**
	 * Reads the whole file into one string, dropping line breaks, and parses it with Simple XML.
	 * The field is only replaced when parsing succeeds, so a missing file (a
	 * FileNotFoundException, caught as IOException) keeps the previous model.
	 */
	public void loadUserBase() {
		Log.i("LOAD USER BASE", ctx.getFilesDir() + "/" + name + ".xml");
		try {
			BufferedReader r = new BufferedReader(new FileReader(
					ctx.getFilesDir() + "/" + name + ".xml"));
			String x = "";
			String all = "";
			while ((x = r.readLine()) != null) {
				Log.i("FILE", x);
				all += x;
			}
			r.close();

			Serializer serializer = new Persister();
			UserBase_ userBase = serializer.read(UserBase_.class, all);
			Log.i("ODCZYT", userBase.toString());
			this.userBase = userBase;
		} catch (Resources.NotFoundException e) {
			Log.i("TFTP", e.getMessage());
		} catch (IOException e) {
			Log.i("TFTP", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the field itself; changes made through it can be written with saveUserBase().
	 */
	public UserBase_ getUserBase() {
		return userBase;
	}	
	
	/**
	 * Passes the XML file's path to the connection thread on a new thread and returns without
	 * waiting for it.
	 */
	public void synchroUserBase() {
		final String dataBaseName = ctx.getFilesDir() + "/" + name + ".xml";

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				Model.getInstance().getConnectionThread().synchroUserDatabase(dataBaseName);

			}
		});
		thread.start();

	}
	
	/**
	 * Same threading and path as synchroUserBase. This method does not itself reload the userBase
	 * field.
	 */
	public void loadFromGateUserBase() {
		final String dataBaseName = ctx.getFilesDir() + "/" + name + ".xml";

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				Model.getInstance().getConnectionThread().loadFromGateUserDatabase(dataBaseName);

			}
		});
		thread.start();

	}

}
