/*
 * Shows and edits the button presses held in one Sequence, which sequencePos picks at creation: a
 * user scene from the user base, the microdisplay sequence or the physical-button sequence from
 * the time event. refresh rebuilds the list from that shared sequence object and runs on create,
 * on resume and after every edit, and a long click on a row opens a menu to change delay, press
 * time or name, or to remove the button. Physical buttons are added by cloning: startCloning asks
 * the connection thread to begin, GET_CLONED_KEY messages reach newMessage while this activity is
 * the registered listener (from onResume to onPause), and accepting one appends a Button and ends
 * cloning. Scene buttons are added or copied in other activities, which receive sequencePos.
 */
package pl.bralefen.extafreeplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Button;
import pl.bralefen.extafreeplus.model.base.ExtaFreeType;
import pl.bralefen.extafreeplus.model.base.Menu;
import pl.bralefen.extafreeplus.model.base.Sequence;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.ConnectionThread;
import pl.bralefen.extafreeplus.model.connection.Message;

/**
 * implementacja scen i przyciskow mikrowyswietlacza
 * <p/>
 * sequencePos == -1 to przyciski mikrowyswietlacza
 */

public class SequenceActivity extends ParentActivity implements
        ConnectionListener {
    protected int sequencePos = -1; // bedzie przechowywana pozycja sceny lub
    // -1 jesli to przyciski mikrowyswietlacza, -2 jesli fizyczne przyciski

    protected Sequence sequence = null; // to bedzie przechowywana scena,
    // ktorej lista przyciskow bedzie
    // aktualizowana

    Dialog cloningDialog = null;

    /**
     * Paired with onResume, which registers this activity as the connection listener again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stops connection messages from reaching this screen while it is paused. The listener is
        // registered again only in onResume.
        Model.getInstance().getConnectionThread().deleteListener();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sceny);

        try { // jesli nastapilo wywolanie sceny to pobierz jej pozycje
            // If the intent carries no extras, getExtras returns null and the exception is caught,
            // so sequencePos keeps its default -1 and the microdisplay sequence is shown. If
            // extras exist without the key, Bundle.getInt returns 0, which selects the first
            // scene.
            sequencePos = getIntent().getExtras().getInt("sequencePos");
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        // Picks the object that every later edit changes in place: a scene by its index in the
        // user base, or one of the two sequences kept by the time event.
        if (sequencePos > -1) { // jesli scena

            // ..to pobierz te scene
            sequence = Model.getInstance().getUserBase().getUserBase()
                    .getSequenceList().get(sequencePos);
        } else if (sequencePos == -1) { // jesli mikrowyswietlacz
            sequence = Model.getInstance().getTimeEvent().getSequence();
        } else if (sequencePos == -2) { // jesli fizyczne przyciski
            sequence = Model.getInstance().getTimeEvent().getButtonSequence();
        }

        // jesli uzytkownik nie jest administratotem to mozesz widziec
        // przyciski ale nie mozesz dodawac
        if (!Model.getInstance().getConnectionThread().getUser().isAdmin()
                && sequencePos < 0) {
            // Reached only for non-admins on the microdisplay or physical-button lists; on scenes
            // every user keeps the add button.
            ImageButton newButton = (ImageButton) findViewById(R.id.new_item_button);
            newButton.setVisibility(View.GONE);
        }

        // The copy button is made visible on the microdisplay list for admins only and on scenes
        // for everyone; nothing here changes it for physical buttons.
        if (sequencePos == -1) {
            if (Model.getInstance().getConnectionThread().getUser().isAdmin()) { // admin
                // moze
                // kopiowac
                // sceny
                ImageButton newButton = (ImageButton) findViewById(R.id.kopiuj_button);
                newButton.setVisibility(View.VISIBLE);
            }
        } else if (sequencePos > -1) {
            ImageButton newButton = (ImageButton) findViewById(R.id.kopiuj_button);
            newButton.setVisibility(View.VISIBLE);
        }
        // Fills the list once here; onResume calls refresh again right after, so the list is built
        // twice when the activity starts.
        refresh();
    }

    // ////// odswiezanie

    void refresh() {

        // Rebuilds the row list from the sequence on each call, so the current buttons are shown
        // after any change. It also writes default times into buttons whose time is still zero.
        // Only buttons with press data become rows, and rows keeps the button index for each row
        // so the long-click handler can map a row back to its button.
        List<Menu> menuTable = new ArrayList<Menu>();
        // Index in the button list of each listed row, as buttons without press data are skipped.
        final List<Integer> rows = new ArrayList<Integer>();

        // najpierw pobierz dane sceny

        for (int i = 0; i < sequence.getListOfButtons().size(); i++) {

            Button button = sequence.getListOfButtons().get(i);

            // Times are kept in tenths of a second, so 1 means 0.1 s. A zero is replaced and
            // saveChanges is called for any kind of list, even though the edit dialogs below call
            // it only for scenes.
            if (button.getTime() == 0) {
                button.setTime(1); // domyslnie 100ms
                saveChanges();
            }

            // Same default for the press duration: a zero becomes 1 (0.1 s) and is saved at once.
            if (button.getTimeOfDuration() == 0) {
                button.setTimeOfDuration(1); // domyslnie 0,1 s
                saveChanges();
            }
            // jesli przycisk zostal skonfigurowany
            if (button.getPressData().length != 0) {
                // Example: buttons [A without press data, B, C] give rows [1, 2], so a long click
                // on row 0 acts on button index 1.
                rows.add(i);

                String pathName = "drawable/ikona_przycisk_off";

                // Usuwamy znak separatora aby wyswietlic prawidlowa nazwe
                String buttonName = button.getAllName();

                // Drops the first character, the separator; an empty name is left as it is.
                if (buttonName.length() > 0)
                    buttonName = buttonName.substring(1);

                // A duration of 1 (the default) shows only the delay. For example time 25 gives
                // "2.5 s", while time 5 with duration 20 gives "0.5 s (2.0 s)".
                if (button.getTimeOfDuration() == 1) {
                    menuTable.add(new Menu(1, buttonName, pathName, "", "",
                            (button.getTime() / 10.0) + " s", 0));
                } else {
                    menuTable.add(new Menu(1, buttonName, pathName, "", "",
                            (button.getTime() / 10.0) + " s ("
                                    + (button.getTimeOfDuration() / 10.0)
                                    + " s)", 0));
                }
            }
        }

        // pokaz

        ListView listView = (ListView) findViewById(R.id.listView);
        // The array has one entry per visible row, in the same order as rows.
        Menu[] menuArray = menuTable.toArray(new Menu[menuTable.size()]);

        // Scenes and the microdisplay (0 and above, and -1) use the scene row layout; physical
        // buttons (-2) use the plain menu layout.
        if (sequencePos > -2) {
            ScenyPrzyciskAdapter adapter = new ScenyPrzyciskAdapter(
                    SequenceActivity.this, R.layout.sceny_menu_item, menuArray);
            listView.setAdapter(adapter);
        } else {
            MenuAdapter adapter = new MenuAdapter(SequenceActivity.this,
                    R.layout.menu_item, menuArray);
            listView.setAdapter(adapter);
        }

        TextView scenaName = (TextView) findViewById(R.id.scenaName);
        scenaName.setText(sequence.getName());
        // For physical buttons the title from the sequence name is replaced with a fixed string
        // resource.
        if (sequencePos == -2)
            scenaName
                    .setText(getString(R.string.zdarzenia_fizyczne_przyciski_1));

        final SequenceActivity activity = this;
        // The listener is set again on each refresh and captures the rows list built by that call,
        // so row indexes always match the list that is shown.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           final int row, long id) {
                // pos is the index into the button list, not the row in the ListView; every menu
                // action below uses pos.
                final int pos = rows.get(row);

                final Dialog dialog = new Dialog(activity);
                dialog.setContentView(R.layout.dialog_with_list_view);
                dialog.setTitle(sequence.getListOfButtons().get(pos).getName());

                // The full menu has delay, press time, rename and delete at entries 0 to 3. The
                // short menu for physical buttons has only rename and delete at entries 0 and 1.
                // The handlers below test sequencePos together with the entry number for this
                // reason.
                String[] menu = getResources().getStringArray(
                        R.array.menu_przyciski);
                String[] menuIcons = getResources().getStringArray(
                        R.array.menu_przyciski_icons);
                if (sequencePos == -2) {
                    menu = getResources().getStringArray(
                            R.array.menu_przyciski_krotkie);
                    menuIcons = getResources().getStringArray(
                            R.array.menu_przyciski_krotkie_icons);
                }

                ListView listView = (ListView) dialog
                        .findViewById(R.id.listView);

                List<ContextMenu> menuTable = new ArrayList<ContextMenu>();

                // Each label is paired with the icon at the same index, so each icons array must
                // be at least as long as its labels array.
                for (int i = 0; i < menu.length; i++) {
                    menuTable.add(new ContextMenu(menu[i], menuIcons[i]));
                }

                ContextMenu[] menuArray = menuTable.toArray(new ContextMenu[menuTable.size()]);
                ContextMenuAdapter adapter = new ContextMenuAdapter(activity,
                        R.layout.dialog_listview_item, menuArray);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Wybrano pierwszy element menu (opoznienie) tylko w przypadku sceny lub
                        // przycisku mikrowyświetlacza
                        if (position == 0 && sequencePos > -2) {

                            // zmiana opoznienia
                            AlertDialog.Builder alert = new AlertDialog.Builder(
                                    activity);

                            alert.setTitle(sequence.getListOfButtons().get(pos).getName());
                            alert.setMessage(getString(R.string.sceny_podaj_opoznienie));
                            final EditText input = new EditText(activity);
                            input.setInputType(InputType.TYPE_CLASS_NUMBER
                                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            // Shows the stored tenths as seconds, for example 25 becomes "2.5".
                            input.setText(Double.toString(((double) sequence
                                    .getListOfButtons().get(pos).getTime()) / 10));
                            // The field is limited by InputFilterMinMaxDouble built with the
                            // bounds 0 and 99.9 seconds.
                            input.setFilters(new InputFilter[]{new InputFilterMinMaxDouble(
                                    "0", "99.9")});
                            alert.setView(input);

                            alert.setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int whichButton) {
                                            String text = input.getText()
                                                    .toString();
                                            // Empty input changes nothing, but refresh below still
                                            // runs.
                                            if (text.length() != 0) {
                                                double value = Double
                                                        .parseDouble(input
                                                                .getText()
                                                                .toString());
                                                // A zero entry is raised to 0.1 s, so the stored
                                                // time is never 0.
                                                if (value == 0)
                                                    value = 0.1;
                                                // Seconds are stored as tenths and cut to a whole
                                                // number, for example 2.5 gives 25 and 1.25 gives
                                                // 12.
                                                sequence.getListOfButtons()
                                                        .get(pos)
                                                        .setTime((int) (value * 10));
                                                // Only scenes are saved here; for microdisplay and
                                                // physical lists the edit stays on the sequence
                                                // object.
                                                if (sequencePos > -1)
                                                    saveChanges();
                                            }
                                            refresh();
                                        }
                                    });

                            alert.setNegativeButton(getString(R.string.anuluj),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int whichButton) {
                                            // cancelled
                                        }
                                    });

                            alert.show();
                        }

                        // Wybrano drugi element menu "Czas naciśnięcia" tylko w przypadku sceny lub
                        // przycisku mikrowyświetlacza
                        if (position == 1 && sequencePos > -2) {

                            // zmiana czasu nacisniecia
                            AlertDialog.Builder alert = new AlertDialog.Builder(
                                    activity);

                            alert.setTitle(sequence.getListOfButtons().get(pos).getName());
                            alert.setMessage(getString(R.string.sceny_podaj_czas_nacisniecia));
                            final EditText input = new EditText(activity);
                            input.setInputType(InputType.TYPE_CLASS_NUMBER
                                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            // Press duration uses the same tenths-of-a-second rule as the delay
                            // above.
                            input.setText(Double.toString(((double) sequence
                                    .getListOfButtons().get(pos)
                                    .getTimeOfDuration()) / 10));
                            input.setFilters(new InputFilter[]{new InputFilterMinMaxDouble(
                                    "0", "99.9")});
                            alert.setView(input);

                            alert.setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int whichButton) {
                                            String text = input.getText()
                                                    .toString();
                                            if (text.length() != 0) {
                                                double value = Double
                                                        .parseDouble(input
                                                                .getText()
                                                                .toString());
                                                // As with the delay, zero becomes 0.1 s and the
                                                // value is stored as tenths cut to a whole number,
                                                // for example 3.0 gives 30.
                                                if (value == 0)
                                                    value = 0.1;
                                                sequence.getListOfButtons()
                                                        .get(pos)
                                                        .setTimeOfDuration(
                                                                (int) (value * 10));
                                                if (sequencePos > -1)
                                                    saveChanges();
                                            }
                                            refresh();
                                        }
                                    });

                            alert.setNegativeButton(getString(R.string.anuluj),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int whichButton) {
                                            // cancelled
                                        }
                                    });

                            alert.show();
                        }

                        // Wybrano trzeci element menu "Zmień nazwę" lub pierwszy element menu "Zmień nazwę" gdy
                        // to fizyczny przycisk
                        if ((position == 2 && sequencePos > -2)
                                || (position == 0 && sequencePos == -2)) {

                            // zmiana nazwy
                            AlertDialog.Builder alert = new AlertDialog.Builder(
                                    activity);

                            alert.setTitle(getString(R.string.menu_nowa_nazwa));
                            alert.setMessage(getString(R.string.menu_podaj_nowa_nazwe));
                            final EditText input = new EditText(activity);
                            // A single-line field limited to 20 characters; the text is not
                            // checked, so empty input is stored as the name.
                            input.setSingleLine();
                            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                                    20)}); // Max 20 znaków
                            input.setText(sequence.getListOfButtons().get(pos).getName());
                            alert.setView(input);

                            alert.setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int whichButton) {
                                            // The name is set on the button object itself, so the
                                            // change is seen by every holder of this sequence.
                                            sequence.getListOfButtons()
                                                    .get(pos)
                                                    .setName(
                                                            input.getText()
                                                                    .toString()
                                                    );
                                            if (sequencePos > -1)
                                                saveChanges();
                                            refresh();
                                        }
                                    });

                            alert.setNegativeButton(getString(R.string.anuluj),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // anulowano
                                        }
                                    });

                            alert.show();
                        }

                        // Wybrano czwarty element menu "Usuń" lub drugi element menu "Usuń" gdy 
                        // to fizyczny przycisk
                        if ((position == 3 && sequencePos > -2)
                                || (position == 1 && sequencePos == -2)) {
                            // Delete is entry 3 in the full menu and entry 1 in the
                            // physical-button menu. pos is the listed row's index in the button
                            // list.
                            sequence.getListOfButtons().remove(pos);
                            // After the removal the list shrinks and later indexes move down by
                            // one; refresh rebuilds rows so that old row-to-index values are not
                            // used again.
                            if (sequencePos > -1)
                                saveChanges();
                            refresh();
                        }
                        // Zamknij menu
                        dialog.dismiss();
                    }
                });
                // The dialog is dismissed at the end of every item click, whichever branch ran.
                dialog.show();
                // Returning true consumes the long click, so no ordinary item click follows it.
                return true;
            }
        });
    }

    /**
     * Also runs when the user comes back from NewSequenceButtonActivity or
     * MenuChooseSequenceActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Registered here, so the list is also rebuilt after returning
        // from the add or copy screens.
        Model.getInstance().getConnectionThread().setListener(this);
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Adds no items to the options menu.
        return true;
    }

    public void cancelButtonClicked(View v) {
        // Removes the listener before finishing, as onPause does, so no cloning message is
        // delivered to a closing activity.
        Model.getInstance().getConnectionThread().deleteListener();
        finish();
    }

    public void newItemButtonClicked(View v) {

        // Scenes and the microdisplay can hold up to 15 buttons and are filled by a separate
        // screen. Physical buttons can hold up to 5 and are filled by cloning.
        if (sequencePos > -2) {
            // The count includes buttons without press data, which refresh does not list, so the
            // limit can be reached with fewer visible rows.
            if (sequence.getListOfButtons().size() < 15) { // maksymalnie 15
                // przyciskow
                // w scenie

                Intent i = new Intent(this, NewSequenceButtonActivity.class);
                // The add screen receives the same position, so it can find the same sequence.
                i.putExtra("sequencePos", sequencePos);
                startActivity(i);

            } else { // przekroczono limit przyciskow
                Toast.makeText(this,
                        getString(R.string.sceny_przekroczono_liczbe_przyciskow),
                        Toast.LENGTH_SHORT).show();
            }
        } else { // dla fizycznych przyciskow
            // For example, with 5 physical buttons already stored, a toast is shown and cloning
            // does not start.
            if (sequence.getListOfButtons().size() < 5) { // maksymalnie 5 przyciskow
                startCloning();
            } else { // przekroczono limit przyciskow
                Toast.makeText(this,
                        getString(R.string.sceny_przekroczono_liczbe_przyciskow),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void newMessage(final Message msg) {

        // The parent class handles the message first; only cloned-key messages are handled here.
        super.newMessage(msg);

        if (msg.getType() == Message.Type.GET_CLONED_KEY) {

            // The dialog must be built and shown on the UI thread, so the work is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    byte[] data = msg.getFrame().getData();
                    // Bytes 1 and 0 are swapped before hex formatting, so data[1] is printed
                    // first; the frame must hold at least four bytes for the reads below.
                    byte[] serialTab = new byte[]{data[1], data[0]};
                    String serial = ConnectionThread.toHexString(serialTab);
                    StringBuilder buttonString = new StringBuilder();
                    // Byte 2 gives the transmitter type name and byte 3 is printed in lowercase
                    // hex followed by a space.
                    String type = ExtaFreeType.getName(data[2]);
                    buttonString.append(String.format("%x ", data[3]));
                    new AlertDialog.Builder(SequenceActivity.this)
                            .setTitle(getString(R.string.nadajnik_nowy_przycisk))
                            .setMessage(
                                    getString(R.string.nadajnik_nowy_przycisk_1)
                                            + serial
                                            + getString(R.string.nadajnik_nowy_przycisk_2)
                                            + buttonString
                                            + getString(R.string.nadajnik_nowy_przycisk_3)
                                            + type
                                            + getString(R.string.nadajnik_nowy_przycisk_4))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.tak),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            Log.i("NadajnikActivity",
                                                    "Sklonowanie przycisku");
                                            // The whole frame data goes to the new Button, with
                                            // the "new button" text as its starting name, which
                                            // the user can change later through the rename entry.
                                            Button button = new Button(
                                                    msg.getFrame().getData(),
                                                    getString(R.string.nadajnik_nowy_przycisk),
                                                    1, 1);
                                            sequence.getListOfButtons().add(
                                                    button);
                                            // Accepting ends cloning at once, so at most one
                                            // button is added per accepted key. Physical-button
                                            // changes are not followed by saveChanges here.
                                            endCloning();
                                            dialog.cancel();
                                            refresh();
                                        }
                                    })
                            .setNegativeButton(getString(R.string.nie),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            // Declining closes only this dialog; endCloning is not
                                            // called, so cloning and the cloning dialog stay
                                            // active.
                                            dialog.cancel();
                                        }
                                    }).show();
                }
            });
        }
    }

    private void startCloning() {

        // Kept in a field so endCloning can dismiss it, whether it is reached from the dialog
        // button or from an accepted key.
        cloningDialog = new Dialog(this);
        cloningDialog.setContentView(R.layout.dialog_cloning);
        cloningDialog.setTitle(getString(R.string.menu_klonowanie_w_toku));

        final ProgressBar progressBar = (ProgressBar) cloningDialog
                .findViewById(R.id.cloningProgressBar);
        // An indeterminate bar is used because nothing here reports progress; the dialog stays
        // open until endCloning.
        progressBar.setIndeterminate(true);

        android.widget.Button cloningButton = (android.widget.Button) cloningDialog
                .findViewById(R.id.cloningDialogButton);
        // The dialog's button is the user's way to stop cloning without accepting a key.
        cloningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endCloning();
            }
        });

        cloningDialog.show();

        // The connection call is made on a new thread, so the UI thread is not blocked while it
        // runs.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Model.getInstance().getConnectionThread().startCloning();
            }
        });

        thread.start();
    }

    private void endCloning() {
        // The field stays null until startCloning has run, hence the check.
        if (cloningDialog != null)
            cloningDialog.dismiss();

        // Each call starts a new thread to send the end request, in the same way as startCloning.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Model.getInstance().getConnectionThread().endCloning();
            }
        });

        thread.start();
    }

    public void kopiujButtonClicked(View v) {
        // The chooser receives the current position, so it knows which sequence the copy is for.
        Intent i = new Intent(this, MenuChooseSequenceActivity.class);
        i.putExtra("sequencePos", sequencePos);
        startActivity(i);
    }
}
