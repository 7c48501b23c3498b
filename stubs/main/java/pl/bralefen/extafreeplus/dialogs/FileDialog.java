/*
 * Stand-in for the android-file-dialog library's FileDialog, which no registry serves; written from
 * MenuActivitySettings' use: START_PATH (String), CAN_SELECT_DIR (false), FORMAT_FILTER (String[]
 * of extensions) and SELECTION_MODE (1, open) in; RESULT_PATH (absolute path) out with RESULT_OK.
 */
package pl.bralefen.extafreeplus.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders and the files matching FORMAT_FILTER of one folder. Tapping a folder (or "..")
 * opens it, tapping a file returns it. Back leaves with RESULT_CANCELED, the Activity default.
 */
public class FileDialog extends Activity {

	private String[] formatFilter;
	private final List<File> files = new ArrayList<File>();
	private final List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only FORMAT_FILTER and START_PATH are read here; SELECTION_MODE and CAN_SELECT_DIR are
		// ignored, so a tapped folder is always opened and never returned. The library reads both
		// extras and also offers a mode for creating a new file.
		formatFilter = getIntent().getStringArrayExtra("FORMAT_FILTER");
		String startPath = getIntent().getStringExtra("START_PATH");

		ListView listView = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = files.get(position);
				if (file.isDirectory()) {
					show(file);
				} else {
					setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", file.getAbsolutePath()));
					finish();
				}
			}
		});
		setContentView(listView);
		show(new File(startPath != null ? startPath : "/"));
	}

	private void show(File dir) {
		setTitle(dir.getAbsolutePath());
		files.clear();
		names.clear();
		if (dir.getParentFile() != null) {
			files.add(dir.getParentFile());
			names.add("..");
		}
		File[] content = dir.listFiles();
		if (content != null) {
			Arrays.sort(content);
			// Folders first, then the matching files.
			for (File f : content) {
				if (f.isDirectory()) {
					files.add(f);
					names.add(f.getName() + "/");
				}
			}
			for (File f : content) {
				if (f.isFile() && matches(f.getName())) {
					files.add(f);
					names.add(f.getName());
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	private boolean matches(String name) {
		if (formatFilter == null) return true;
		for (String ext : formatFilter) {
			if (name.toLowerCase().endsWith("." + ext.toLowerCase())) return true;
		}
		return false;
	}
}
