/*
 * Shows one nadajnik, chosen through the parentId extra, with the layout for its type, and turns
 * touches into press, release and colour commands for the connection thread. Image-based types
 * convert each touch to a percentage of the drawn artwork, correcting for the bands left when the
 * view and artwork proportions differ, and hit-test fixed boxes. The domActivity types wire
 * separate image buttons instead. The mode field steers every press: SEND queues commands on one
 * shared executor, EDIT opens a per-button menu for cloning and renaming, and GET_FREE_KEY and
 * CLONE wait for replies that arrive through newMessage. The activity is the connection listener
 * from onResume until onPause, and refreshView runs on every resume to rebind labels and touch
 * handling.
 */
package pl.bralefen.extafreeplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.ExtaFreeType;
import pl.bralefen.extafreeplus.model.base.Menu;
import pl.bralefen.extafreeplus.model.base.Nadajnik;
import pl.bralefen.extafreeplus.model.base.Przycisk;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.ConnectionThread;
import pl.bralefen.extafreeplus.model.connection.Message;

/**
 * Implements ConnectionListener so replies to serial requests and cloning reach newMessage. The
 * listener binding is renewed in onResume and dropped in onPause and in cancelButtonClicked, so
 * replies are only handled while this screen is in the foreground.
 */
public class NadajnikActivity extends Activity implements ConnectionListener {

    /**
     * Drawable ids for the nadajnik image with the indicator dark and lit. onCreate picks them
     * from the type's icon prefix for image-based types. RNK02 and RNK04 presses swap in
     * per-button variants and releases restore the plain ones. getIdentifier yields 0 when no
     * drawable has the built name.
     */
    int diodeOff;
    int diodeOn;
    /**
     * Same view as nadajnikImage in the final layout. blink lights it through this field, while
     * blinkOff looks the view up again by id.
     */
    ImageView imageView;
    /**
     * Loaded once in onCreate from the user base. Every edit changes this object and then writes
     * it back with updateNadajnik. Button numbers used across the class are 1-based positions in
     * its button list, so button 3 is getListOfButtons().get(2).
     */
    protected Nadajnik nadajnik;
    /**
     * Holds the Timer of the latest blink. Each blink replaces it, and BlinkOffTask cancels it
     * after firing.
     */
    Timer timer;
    /** Presses, releases and colours are sent one at a time, in the order they were made. */
    private static final ExecutorService sends = Executors.newSingleThreadExecutor();

    /**
     * SEND sends presses and releases. EDIT makes a press open the button menu. CLONE is entered
     * by startCloning and left by endCloning, and presses only change visuals while it lasts.
     * GET_FREE_KEY is set while a serial is requested for a pressed button that has no press data.
     */
    enum Mode {
        SEND, EDIT, CLONE, GET_FREE_KEY
    }

    /**
     * Id of the menu entry whose nadajnik is shown. It stays -1 when the extra can't be read, and
     * that value is still passed to getMenuWithId.
     */
    private int parentId = -1;
    Mode mode = Mode.SEND;
    /**
     * 1-based number of the button waiting for a result: either the button that asked for a free
     * serial, or the button picked in the edit menu as the cloning target. -1 means none.
     * endCloning and both serial reply branches reset it.
     */
    private int przyciskId = -1;
    /**
     * Kept in a field so endCloning can close the progress dialog. endCloning is reached from the
     * dialog's own button, from the cloned-key dialog and from editButtonClicked.
     */
    Dialog cloningDialog = null;
    /**
     * True for ROLETY, ON_OFF, ONOFF and RGB1, whose layouts use separate image buttons. These
     * types get no diode drawables, and blink does nothing for them.
     */
    boolean domActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The generic layout is set first. The chain below replaces it with the layout for the
        // type, and the final else sets the generic one again for any other type.
        setContentView(R.layout.activity_nadajnik);

        // odebranie nadajnika z jego id
        try {
            // If the intent carries no extras, getExtras returns null and this call throws. The
            // catch prints the message and keeps parentId at -1, and creation carries on with that
            // id.
            parentId = this.getIntent().getExtras().getInt("parentId");
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        Menu menuItem = Model.getInstance().getUserBase()
                .getMenuWithId(parentId);

        // The nadajnik is looked up through its menu entry rather than by parentId directly.
        nadajnik = Model.getInstance().getUserBase().getNadajnik(menuItem);

        // WYSWIETLANIE ROZNYCH NADAJNIKOW (zmiana layout'a)
        if (nadajnik.getType() == Nadajnik.Type.P257_2) {
            // Each type gets its own layout. refreshView and the set*ButtonsSettings methods later
            // look up views by names such as imageButton1, textButton4 or textGroup3, so each
            // layout must supply the ids its type uses.
            setContentView(R.layout.activity_nadajnik_p257_2);
        } else if (nadajnik.getType() == Nadajnik.Type.P257_4) {
            setContentView(R.layout.activity_nadajnik_p257_4);
        } else if (nadajnik.getType() == Nadajnik.Type.P256_8) {
            setContentView(R.layout.activity_nadajnik_p256_8);
        } else if (nadajnik.getType() == Nadajnik.Type.RNK02) {
            setContentView(R.layout.activity_nadajnik_rnk02);
        } else if (nadajnik.getType() == Nadajnik.Type.RNK04) {
            setContentView(R.layout.activity_nadajnik_rnk04);
        } else if (nadajnik.getType() == Nadajnik.Type.P260) {
            setContentView(R.layout.activity_nadajnik_p260);
        } else if (nadajnik.getType() == Nadajnik.Type.ROLETY) {
            // For the domActivity types, the names of the first one or two buttons are rebuilt
            // from the nadajnik name plus a suffix on every open, then saved back. A renamed
            // nadajnik therefore also renames these buttons. Here the suffixes are an up and a
            // down triangle.
            domActivity = true;
            setContentView(R.layout.activity_dom_rolety);
            nadajnik.getListOfButtons().get(0)
                    .setName(nadajnik.getName() + " \u25B2");
            nadajnik.getListOfButtons().get(1)
                    .setName(nadajnik.getName() + " \u25BC");
            // Saving here writes the rebuilt names to the user base before refreshView shows them
            // on resume.
            Model.getInstance().getUserBase().updateNadajnik(nadajnik);
        } else if (nadajnik.getType() == Nadajnik.Type.ON_OFF) {
            domActivity = true;
            setContentView(R.layout.activity_dom_on_off);
            nadajnik.getListOfButtons().get(0)
                    .setName(nadajnik.getName()
                            + getString(R.string.nadajnik_on));
            nadajnik.getListOfButtons().get(1)
                    .setName(nadajnik.getName()
                            + getString(R.string.nadajnik_off));
            Model.getInstance().getUserBase().updateNadajnik(nadajnik);
        } else if (nadajnik.getType() == Nadajnik.Type.ONOFF) {
            domActivity = true;
            // ONOFF has a single toggle button, so only the first button is renamed.
            setContentView(R.layout.activity_dom_onoff);
            nadajnik.getListOfButtons().get(0)
                    .setName(nadajnik.getName()
                            + getString(R.string.nadajnik_on_off));
            Model.getInstance().getUserBase().updateNadajnik(nadajnik);
        } else if (nadajnik.getType() == Nadajnik.Type.RGB1) {
            domActivity = true;
            // RGB1 names two buttons, a toggle and a floating one, and also has the three colour
            // sliders that setRGBSettings wires below.
            setContentView(R.layout.activity_dom_rgb1);
            nadajnik.getListOfButtons().get(0)
                    .setName(nadajnik.getName()
                            + getString(R.string.nadajnik_on_off));
            nadajnik.getListOfButtons().get(1)
                    .setName(nadajnik.getName()
                            + getString(R.string.nadajnik_floating));
            Model.getInstance().getUserBase().updateNadajnik(nadajnik);
        } else {
            // Any other type falls back to the generic layout. None of the type-specific touch
            // methods in refreshView act for it.
            setContentView(R.layout.activity_nadajnik);
        }
        // Every layout used above must contain nadajnikName, because it is looked up for all
        // types.
        TextView nadajnikName = (TextView) findViewById(R.id.nadajnikName);
        nadajnikName.setText(nadajnik.getName());

        if (domActivity == false) {

            // Indicator drawables are named from the type's icon prefix plus _czarna for off and
            // _czerwona for on. For example, a prefix p gives p_czarna and p_czerwona.
            String nazwa = nadajnik.getType().getDiodeIconName();

            diodeOff = getResources().getIdentifier(
                    nazwa + "_czarna", "drawable", getPackageName());

            diodeOn = getResources().getIdentifier(
                    nazwa + "_czerwona", "drawable",
                    getPackageName());

        }

        // Acts only for RGB1. It runs once here, while the touch wiring for the other types runs
        // in refreshView on every resume.
        setRGBSettings();

        // Fetched after the final setContentView so it points into the layout actually shown.
        // blink sets the lit drawable through it.
        imageView = (ImageView) findViewById(R.id.nadajnikImage);

    }

    /**
     * Rebinds labels and touch handling for the current button list. It runs on each resume and
     * after each rename. Views are found by name from the 1-based button number, so button 3 uses
     * imageButton3 and textButton3. Each run adds a fresh one-shot layout listener and replaces
     * the touch listener, so the handlers on the image do not pile up.
     */
    private void refreshView() {
        for (int i = 0; i < nadajnik.getNumberOfButtons(); i++) {
            // Copied into a final local so the anonymous listener below captures this iteration's
            // button number.
            final int buttonNumber = i + 1;

            int id = getResources().getIdentifier(
                    "imageButton" + Integer.toString(buttonNumber), "id",
                    getPackageName());

            // jesli jest przycisk typu DOM (on off) przypisanie akcji dla
            // zwyklego przycisku
            if (nadajnik.getType() == Nadajnik.Type.ON_OFF
                    || nadajnik.getType() == Nadajnik.Type.ONOFF
                    || nadajnik.getType() == Nadajnik.Type.RGB1
                    || nadajnik.getType() == Nadajnik.Type.ROLETY) {
                // For domActivity types, each image button is driven directly: DOWN presses the
                // button and UP releases it. Returning true keeps the rest of the gesture coming
                // to this listener. Image-based types get their touches from the nadajnik image
                // instead.
                ImageView button = (ImageView) findViewById(id);
                button.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            buttonPressed(buttonNumber);
                        }

                        else if (event.getAction() == MotionEvent.ACTION_UP) {
                            buttonReleased(buttonNumber);
                        }
                        return true;
                    }
                });

            }

            // opisy przyciskow
            id = getResources().getIdentifier(
                    "textButton" + Integer.toString(buttonNumber), "id", getPackageName());
            // Every button needs a textButtonN view in the layout. Its text is the button's
            // current name.
            TextView text = (TextView) findViewById(id);
            text.setText(nadajnik.getListOfButtons().get(i).getName());

            // opisy grup przyciskow
            if (i % 2 == 0) {
                // Group labels exist only for odd-numbered buttons, one per pair. For i = 0, 2 and
                // 4, the views textGroup1, textGroup3 and textGroup5 show the group names of
                // buttons 1, 3 and 5.
                int idGroup = getResources().getIdentifier(
                        "textGroup" + Integer.toString(buttonNumber), "id",
                        getPackageName());
                TextView textGroup = (TextView) findViewById(idGroup);
                textGroup.setText(nadajnik.getListOfButtons().get(i)
                        .getGroupName());
            }
        }

        // ustawienie przyciskow dla konkretnych nadajnikow - tutaj tylko przyciski
        setP257_2ButtonsSettings();
        // Each of these methods checks the type itself and returns at once for other types, so at
        // most one of them does anything.
        setP257_4ButtonsSettings();
        setP256ButtonsSettings();
        setP260ButtonsSettings();
        setRNK02ButtonsSettings();
        setRNK04ButtonsSettings();

    }


    /**
     * Wires the two-button P257_2 artwork. A one-shot layout listener sizes and places the labels
     * once the image has real dimensions, and a touch listener maps touches to buttons 1 and 2.
     */
    private void setP257_2ButtonsSettings() {
        if (nadajnik.getType() == Nadajnik.Type.P257_2) {
            final ImageView nadajnikImage = (ImageView) findViewById(R.id.nadajnikImage);

            ViewTreeObserver vto = nadajnikImage.getViewTreeObserver();
            // Sizes are read in onGlobalLayout because the view has no width or height until it
            // has been laid out. The listener removes itself, so the labels are placed once for
            // each refreshView.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    Log.i("wys", nadajnikImage.getHeight() + ":");
                    nadajnikImage.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);

                    // Compares the view's proportion with a 552 by 982 reference. If the view is
                    // relatively taller, the drawn image is bound by the width: its height wys is
                    // width*982/552, and it is centred vertically with polRoznicy empty above it.
                    // Example: a 1080 by 2000 view gives 2000*552/1080 = 1022.2, which is above
                    // 982, so wys = 1921.3 and polRoznicy = 39.35.
                    if ((nadajnikImage.getHeight() * 552.0F / nadajnikImage
                            .getWidth()) > 982) {
                        Log.i("!=", "Większa wysokosc");
                        float wys = (nadajnikImage.getWidth() * 982.0F) / 552;
                        float polRoznicy = (nadajnikImage.getHeight() - wys) / 2;

                        // SKALOWANIE CZCIONKI I POZYCJI TEXTUR
                        TextView button1 = (TextView) findViewById(R.id.textButton1);
                        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        // Top margins and text sizes are fractions of the drawn image height,
                        // shifted down by the empty band above it. Continuing the example, button
                        // 1 sits at 39.35 + 0.35*1921.3 = 711.8, cut to 711 px, with text of
                        // 0.04*1921.3 = 76.9 px.
                        params1.setMargins(0, (int) (polRoznicy + wys * 0.35),
                                0, 0);
                        button1.setLayoutParams(params1);
                        button1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.04));

                        TextView button2 = (TextView) findViewById(R.id.textButton2);
                        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        params2.setMargins(0, (int) (polRoznicy + wys * 0.39),
                                0, 0);
                        button2.setLayoutParams(params2);
                        button2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.04));

                        TextView cyfry = (TextView) findViewById(R.id.textGroup1);
                        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params3.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        params3.setMargins(0, (int) (polRoznicy + wys * 0.36),
                                0, 0);
                        cyfry.setLayoutParams(params3);
                        cyfry.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.05));

                    } else {
                        Log.i("!=", "Większa szerokosc");
                        // Here the view is relatively wider or the same, so the image is taken to
                        // fill the height and no vertical offset is added. Horizontal centring of
                        // the labels absorbs any side bands.
                        float wys = nadajnikImage.getHeight();

                        // SKALOWANIE CZCIONKI I POZYCJI TEXTUR
                        TextView button1 = (TextView) findViewById(R.id.textButton1);
                        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        params1.setMargins(0, (int) (wys * 0.35), 0, 0);
                        button1.setLayoutParams(params1);
                        button1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.04));

                        TextView button2 = (TextView) findViewById(R.id.textButton2);
                        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        params2.setMargins(0, (int) (wys * 0.39), 0, 0);
                        button2.setLayoutParams(params2);
                        button2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.04));

                        TextView cyfry = (TextView) findViewById(R.id.textGroup1);
                        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params3.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        params3.setMargins(0, (int) (wys * 0.36), 0, 0);
                        cyfry.setLayoutParams(params3);
                        cyfry.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.05));

                    }
                }
            });

            nadajnikImage.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Only DOWN and UP are handled. The listener returns false for any other
                    // action, such as MOVE, and returns true for these two so the later events of
                    // the gesture keep arriving.
                    boolean zwroc = false;
                    if ((event.getAction() == MotionEvent.ACTION_DOWN)
                            || (event.getAction() == MotionEvent.ACTION_UP)) {
                        // The touch position becomes a percentage of the view, 0 to 100 on each
                        // axis, so the hit boxes below work at any screen size.
                        float x = event.getX() * 100 / nadajnikImage.getWidth();
                        float y = event.getY() * 100
                                / nadajnikImage.getHeight();
                        float imageHeight = 982, imageWidth = 552;
                        // A 25-unit dead band around the reference proportion avoids correcting
                        // for small mismatches. When the view is relatively taller, y is measured
                        // from the top of the drawn image. With the 1080 by 2000 view and a touch
                        // at y = 900, y becomes (900 - 39.35)*100/1921.3 = 44.8 instead of 45.
                        if ((nadajnikImage.getHeight() * imageWidth / nadajnikImage
                                .getWidth()) > (imageHeight + 25)) {
                            float wys = (nadajnikImage.getWidth() * 982.0F) / 552;
                            float polRoznicy = (nadajnikImage.getHeight() - wys) / 2;
                            y = (event.getY() - polRoznicy) * 100 / wys;
                        }
                        // When the view is relatively wider, x is measured across the drawn width
                        // szer = height*552/982, centred horizontally. Touches in the side bands
                        // then fall outside 0 to 100.
                        if ((nadajnikImage.getHeight() * imageWidth / nadajnikImage
                                .getWidth()) < (imageHeight - 25)) {
                            float szer = (nadajnikImage.getHeight() * 552.0F) / 982;
                            float polRoznicy = (nadajnikImage.getWidth() - szer) / 2;
                            x = (event.getX() - polRoznicy) * 100 / szer;
                        }

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                Log.i("DOWN",
                                        ":" + x + "   " + y + "   "
                                                + nadajnikImage.getWidth()
                                                + "    "
                                                + nadajnikImage.getHeight());
                                // Hit boxes are in percent of the drawn image. Both buttons share
                                // the column from 29 to 70; button 1 covers rows 26 to 38 and
                                // button 2 rows 41 to 55. The bounds are strict, so y = 38, or
                                // anything in the gap up to 41, selects nothing. In the example, y
                                // = 44.8 at x = 50 presses button 2.
                                if (x > 29 && x < 70) {
                                    if (y > 26 && y < 38) {
                                        buttonPressed(1);
                                    }
                                    if (y > 41 && y < 55) {
                                        buttonPressed(2);
                                    }
                                }
                                break;

                            case MotionEvent.ACTION_UP:
                                Log.i("UP",
                                        ":" + x + "   " + y + "   "
                                                + nadajnikImage.getWidth()
                                                + "   "
                                                + nadajnikImage.getHeight());
                                // UP is tested against the same boxes. A finger lifted outside the
                                // box it went down in sends no release for that button, and one
                                // lifted inside another box sends a release for that other button.
                                if (x > 29 && x < 70) {
                                    if (y > 26 && y < 38) {
                                        buttonReleased(1);
                                    }
                                    if (y > 41 && y < 55) {
                                        buttonReleased(2);
                                    }

                                }
                                break;
                        }
                        zwroc = true;
                    }
                    return zwroc;
                }
            });
        }
    }

    /**
     * Same scheme as P257_2, but with a 640 by 590 reference, which is wider than it is tall. It
     * places labels for two buttons with the group name between them.
     */
    private void setRNK02ButtonsSettings() {
        if (nadajnik.getType() == Nadajnik.Type.RNK02) {
            final ImageView nadajnikImage = (ImageView) findViewById(R.id.nadajnikImage);

            ViewTreeObserver vto = nadajnikImage.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    Log.i("wys", nadajnikImage.getHeight() + ":");
                    nadajnikImage.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);

                    // Example: a 1080 by 1400 view gives 1400*640/1080 = 829.6, which is above
                    // 590, so wys = 1080*590/640 = 995.6 and polRoznicy = (1400 - 995.6)/2 =
                    // 202.2. Button 1 then sits at 202.2 + 0.3*995.6 = 500.9 px.
                    if ((nadajnikImage.getHeight() * 640.0F / nadajnikImage
                            .getWidth()) > 590) {
                        Log.i("!=", "Większa wysokosc");
                        float wys = (nadajnikImage.getWidth() * 590.0F) / 640;
                        float polRoznicy = (nadajnikImage.getHeight() - wys) / 2;

                        // SKALOWANIE CZCIONKI I POZYCJI TEXTUR
                        TextView button1 = (TextView) findViewById(R.id.textButton1);
                        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        params1.setMargins(0, (int) (polRoznicy + wys * 0.3), 0,
                                0);
                        button1.setLayoutParams(params1);
                        button1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.05));

                        TextView button2 = (TextView) findViewById(R.id.textButton2);
                        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        params2.setMargins(0, (int) (polRoznicy + wys * 0.55),
                                0, 0);
                        button2.setLayoutParams(params2);
                        button2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.05));

                        TextView cyfry = (TextView) findViewById(R.id.textGroup1);
                        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params3.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        params3.setMargins(0, (int) (polRoznicy + wys * 0.42),
                                0, 0);
                        cyfry.setLayoutParams(params3);
                        cyfry.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.07));

                    } else {
                        Log.i("!=", "Większa szerokosc");
                        Log.i("!=", "Większa wysokosc");
                        // Otherwise the view height is used as the image height, and the margins
                        // are plain fractions of it with no offset.
                        float wys = nadajnikImage.getHeight();


                        // SKALOWANIE CZCIONKI I POZYCJI TEXTUR
                        TextView button1 = (TextView) findViewById(R.id.textButton1);
                        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        params1.setMargins(0, (int) (wys * 0.3), 0, 0);
                        button1.setLayoutParams(params1);
                        button1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.05));

                        TextView button2 = (TextView) findViewById(R.id.textButton2);
                        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        params2.setMargins(0, (int) (wys * 0.55), 0, 0);
                        button2.setLayoutParams(params2);
                        button2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.05));

                        TextView cyfry = (TextView) findViewById(R.id.textGroup1);
                        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params3.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        params3.setMargins(0, (int) (wys * 0.42), 0, 0);
                        cyfry.setLayoutParams(params3);
                        cyfry.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.07));
                    }
                }
            });

            nadajnikImage.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    boolean zwroc = false;
                    if ((event.getAction() == MotionEvent.ACTION_DOWN)
                            || (event.getAction() == MotionEvent.ACTION_UP)) {
                        float x = event.getX() * 100 / nadajnikImage.getWidth();
                        float y = event.getY() * 100
                                / nadajnikImage.getHeight();
                        // The dead band here is 590 plus or minus 25 on the scaled height. With
                        // the 1080 by 1400 view, a touch at y = 600 becomes (600 -
                        // 202.2)*100/995.6, which is about 40.
                        if ((nadajnikImage.getHeight() * 640.0F / nadajnikImage
                                .getWidth()) > (615)) {
                            float wys = (nadajnikImage.getWidth() * 590.0F) / 640;
                            float polRoznicy = (nadajnikImage.getHeight() - wys) / 2;
                            y = (event.getY() - polRoznicy) * 100 / wys;
                        }
                        if ((nadajnikImage.getHeight() * 640.0F / nadajnikImage
                                .getWidth()) < (565)) {
                            float szer = (nadajnikImage.getHeight() * 640.0F) / 590;
                            float polRoznicy = (nadajnikImage.getWidth() - szer) / 2;
                            x = (event.getX() - polRoznicy) * 100 / szer;
                        }

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                Log.i("DOWN",
                                        ":" + x + "   " + y + "   "
                                                + nadajnikImage.getWidth()
                                                + "    "
                                                + nadajnikImage.getHeight());
                                // Button 1 covers rows 17 to 43 and button 2 rows 50 to 75, both
                                // in the column from 24 to 76. The y of about 40 from the example,
                                // at x = 50, presses button 1.
                                if (x > 24 && x < 76) {
                                    if (y > 17 && y < 43) {
                                        buttonPressed(1);
                                    }
                                    if (y > 50 && y < 75) {
                                        buttonPressed(2);
                                    }
                                }
                                break;

                            case MotionEvent.ACTION_UP:
                                Log.i("UP",
                                        ":" + x + "   " + y + "   "
                                                + nadajnikImage.getWidth()
                                                + "    "
                                                + nadajnikImage.getHeight());
                                if (x > 24 && x < 76) {
                                    if (y > 17 && y < 43) {
                                        buttonReleased(1);
                                    }
                                    if (y > 50 && y < 75) {
                                        buttonReleased(2);
                                    }

                                }
                                break;
                        }
                        zwroc = true;
                    }
                    return zwroc;
                }
            });
        }
    }

    /**
     * Four-button variant of P257_2. Buttons 1 and 2 form the upper row and 3 and 4 the lower row,
     * with group labels for the pairs 1-2 and 3-4 centred between the columns.
     */
    private void setP257_4ButtonsSettings() {
        if (nadajnik.getType() == Nadajnik.Type.P257_4) {
            final ImageView nadajnikImage = (ImageView) findViewById(R.id.nadajnikImage);

            ViewTreeObserver vto = nadajnikImage.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    Log.i("wys", nadajnikImage.getHeight() + ":");
                    nadajnikImage.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                    if ((nadajnikImage.getHeight() * 552.0F / nadajnikImage
                            .getWidth()) > 982) {
                        Log.i("!=", "Większa wysokosc");
                        float wys = (nadajnikImage.getWidth() * 982.0F) / 552;
                        float polRoznicy = (nadajnikImage.getHeight() - wys) / 2;

                        Log.i("!=", "Większa szerokosc");
                        // szer is the artwork width, here the view width. Its quarter is used as
                        // a side margin to push the left and right labels apart.
                        float szer = nadajnikImage.getWidth();

                        // SKALOWANIE CZCIONKI I POZYCJI TEXTUR

                        TextView button1 = (TextView) findViewById(R.id.textButton1);
                        // The labels are MATCH_PARENT wide with an inset on one side. Buttons 1
                        // and 3 get a right margin of a quarter of szer, and buttons 2 and 4 get a
                        // left margin of the same size, so the two labels of a row start from
                        // opposite sides.
                        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params1.setMargins(0, (int) (polRoznicy + wys * 0.34),
                                (int) (szer * 0.25), 0);
                        button1.setLayoutParams(params1);
                        button1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.03));

                        TextView button2 = (TextView) findViewById(R.id.textButton2);
                        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params2.setMargins((int) (szer * 0.25),
                                (int) (polRoznicy + wys * 0.34), 0, 0);
                        button2.setLayoutParams(params2);
                        button2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.03));

                        TextView button3 = (TextView) findViewById(R.id.textButton3);
                        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params3.setMargins(0, (int) (polRoznicy + wys * 0.38),
                                (int) (szer * 0.25), 0);
                        button3.setLayoutParams(params3);
                        button3.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.03));

                        TextView button4 = (TextView) findViewById(R.id.textButton4);
                        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params4.setMargins((int) (szer * 0.25),
                                (int) (polRoznicy + wys * 0.38), 0, 0);
                        button4.setLayoutParams(params4);
                        button4.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.03));

                        TextView cyfry1 = (TextView) findViewById(R.id.textGroup1);
                        RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params5.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        params5.setMargins(0, (int) (polRoznicy + wys * 0.35),
                                0, 0);
                        cyfry1.setLayoutParams(params5);
                        cyfry1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.03));

                        TextView cyfry3 = (TextView) findViewById(R.id.textGroup3);
                        RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params6.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        params6.setMargins(0, (int) (polRoznicy + wys * 0.38),
                                0, 0);
                        cyfry3.setLayoutParams(params6);
                        cyfry3.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.03));

                    } else {
                        Log.i("!=", "Większa szerokosc");
                        // Here szer is the image width implied by the view height, height*552/982.
                        // The side insets therefore scale with the drawn image rather than with
                        // the view.
                        float szer = (nadajnikImage.getHeight() * 552.0F) / 982;
                        float wys = nadajnikImage.getHeight();

                        // SKALOWANIE CZCIONKI I POZYCJI TEXTUR

                        TextView button1 = (TextView) findViewById(R.id.textButton1);
                        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params1.setMargins(0, (int) (wys * 0.34),
                                (int) (szer * 0.25), 0);
                        button1.setLayoutParams(params1);
                        button1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.03));

                        TextView button2 = (TextView) findViewById(R.id.textButton2);
                        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params2.setMargins((int) (szer * 0.25),
                                (int) (wys * 0.34), 0, 0);
                        button2.setLayoutParams(params2);
                        button2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.03));

                        TextView button3 = (TextView) findViewById(R.id.textButton3);
                        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params3.setMargins(0, (int) (wys * 0.38),
                                (int) (szer * 0.25), 0);
                        button3.setLayoutParams(params3);
                        button3.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.03));

                        TextView button4 = (TextView) findViewById(R.id.textButton4);
                        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params4.setMargins((int) (szer * 0.25),
                                (int) (wys * 0.38), 0, 0);
                        button4.setLayoutParams(params4);
                        button4.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.03));

                        TextView cyfry1 = (TextView) findViewById(R.id.textGroup1);
                        RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params5.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        params5.setMargins(0, (int) (wys * 0.35), 0, 0);
                        cyfry1.setLayoutParams(params5);
                        cyfry1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.03));

                        TextView cyfry3 = (TextView) findViewById(R.id.textGroup3);
                        RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params6.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        params6.setMargins(0, (int) (wys * 0.38), 0, 0);
                        cyfry3.setLayoutParams(params6);
                        cyfry3.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) (wys * 0.03));
                    }
                }
            });

            nadajnikImage.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    float x = event.getX() * 100 / nadajnikImage.getWidth();
                    float y = event.getY() * 100 / nadajnikImage.getHeight();
                    // The touch mapping uses a 556 by 1016 reference, slightly different from the
                    // 552 by 982 used to place the labels. It runs for every action, and only DOWN
                    // and UP return true.
                    float imageHeight = 1016, imageWidth = 556;
                    if ((nadajnikImage.getHeight() * imageWidth / nadajnikImage
                            .getWidth()) > (imageHeight + 25)) {
                        float wys = (nadajnikImage.getWidth() * imageHeight) / imageWidth;
                        float polRoznicy = (nadajnikImage.getHeight() - wys) / 2;
                        y = (event.getY() - polRoznicy) * 100 / wys;
                        Log.i("!=", "Większa wysokosc");
                    }
                    if ((nadajnikImage.getHeight() * imageWidth / nadajnikImage
                            .getWidth()) < (imageHeight - 25)) {
                        float szer = (nadajnikImage.getHeight() * imageWidth) / imageHeight;
                        float polRoznicy = (nadajnikImage.getWidth() - szer) / 2;
                        x = (event.getX() - polRoznicy) * 100 / szer;
                        Log.i("!=", "Większa szerokosc");
                    }
                    boolean zwroc = false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Log.i("DOWN",
                                    ":" + x + "   " + y + "   "
                                            + nadajnikImage.getWidth() + "    "
                                            + nadajnikImage.getHeight());
                            // Columns run from 30 to 49 and from 51 to 70, and rows from 26 to 37
                            // and from 41 to 52. The left column holds buttons 1 and 3, the right
                            // column 2 and 4. A touch at x = 50 falls in the gap between them and
                            // selects nothing.
                            if (x > 30 && x < 49) {
                                if (y > 26 && y < 37) {
                                    buttonPressed(1);
                                }
                                if (y > 41 && y < 52) {
                                    buttonPressed(3);
                                }
                            }
                            if (x > 51 && x < 70) {
                                if (y > 26 && y < 37) {
                                    buttonPressed(2);
                                }
                                if (y > 41 && y < 52) {
                                    buttonPressed(4);
                                }
                            }
                            zwroc = true;
                            break;

                        case MotionEvent.ACTION_UP:
                            Log.i("UP",
                                    ":" + x + "   " + y + "   "
                                            + nadajnikImage.getWidth() + "    "
                                            + nadajnikImage.getHeight());
                            if (x > 30 && x < 49) {
                                if (y > 26 && y < 37) {
                                    buttonReleased(1);
                                }
                                if (y > 41 && y < 52) {
                                    buttonReleased(3);
                                }
                            }
                            if (x > 51 && x < 70) {
                                if (y > 26 && y < 37) {
                                    buttonReleased(2);
                                }
                                if (y > 41 && y < 52) {
                                    buttonReleased(4);
                                }
                            }
                            zwroc = true;
                            break;
                    }
                    return zwroc;
                }
            });
        }
    }

    /**
     * Four-button variant with a 643 by 593 reference. The labels use wys = width*593/643 and its
     * centring offset for all vertical positions, and szer = height*643/593 for the side insets.
     * Buttons 1 and 2 go in the left column and 3 and 4 in the right.
     */
    private void setRNK04ButtonsSettings() {
        if (nadajnik.getType() == Nadajnik.Type.RNK04) {
            final ImageView nadajnikImage = (ImageView) findViewById(R.id.nadajnikImage);

            ViewTreeObserver vto = nadajnikImage.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Log.i("wys", nadajnikImage.getHeight() + ":");
                    nadajnikImage.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                    Log.i("!=", "Większa wysokosc");
                    float wys = (nadajnikImage.getWidth() * 593.0F) / 643;
                    // Example: a 1080 by 1400 view gives wys = 996.0, polRoznicy = 202.0 and szer
                    // = 1518.0. Top-row labels sit at 202 + 0.32*996 = 520.7 px, with side insets
                    // of 0.2*1518 = 303.6 px.
                    float polRoznicy = (nadajnikImage.getHeight() - wys) / 2;

                    float szer = (nadajnikImage.getHeight() * 643.0F) / 593;

                    // SKALOWANIE CZCIONKI I POZYCJI TEXTUR
                    TextView button1 = (TextView) findViewById(R.id.textButton1);
                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params1.setMargins(0, (int) (polRoznicy + wys * 0.32),
                            (int) (szer * 0.2), 0);
                    button1.setLayoutParams(params1);
                    button1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (float) (wys * 0.05));

                    // The local names do not follow the ids: button2 holds textButton3 and button3
                    // holds textButton2. The ids decide placement, so textButton3 goes top right
                    // and textButton2 bottom left, matching the touch grid below.
                    TextView button2 = (TextView) findViewById(R.id.textButton3);
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params2.setMargins((int) (szer * 0.2),
                            (int) (polRoznicy + wys * 0.32), 0, 0);
                    button2.setLayoutParams(params2);
                    button2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (float) (wys * 0.05));

                    TextView button3 = (TextView) findViewById(R.id.textButton2);
                    RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params3.setMargins(0, (int) (polRoznicy + wys * 0.53),
                            (int) (szer * 0.2), 0);
                    button3.setLayoutParams(params3);
                    button3.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (float) (wys * 0.05));

                    TextView button4 = (TextView) findViewById(R.id.textButton4);
                    RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params4.setMargins((int) (szer * 0.2),
                            (int) (polRoznicy + wys * 0.53), 0, 0);
                    button4.setLayoutParams(params4);
                    button4.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (float) (wys * 0.05));

                    // Group labels sit between the rows at 0.42: textGroup1 in the left column for
                    // the 1-2 pair, and textGroup3 in the right column for the 3-4 pair.
                    TextView cyfry1 = (TextView) findViewById(R.id.textGroup1);
                    RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params5.setMargins(0, (int) (polRoznicy + wys * 0.42),
                            (int) (szer * 0.2), 0);
                    cyfry1.setLayoutParams(params5);
                    cyfry1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (float) (wys * 0.06));

                    TextView cyfry3 = (TextView) findViewById(R.id.textGroup3);
                    RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params6.setMargins((int) (szer * 0.2),
                            (int) (polRoznicy + wys * 0.42), 0, 0);
                    cyfry3.setLayoutParams(params6);
                    cyfry3.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (float) (wys * 0.06));

                }
            });

            nadajnikImage.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    float x = event.getX() * 100 / nadajnikImage.getWidth();
                    float y = event.getY() * 100 / nadajnikImage.getHeight();

                    // The dead band is 593 plus or minus 25 on the scaled height. Inside it the
                    // raw percentages are used unchanged.
                    if ((nadajnikImage.getHeight() * 643.0F / nadajnikImage
                            .getWidth()) > (593 + 25)) {
                        float wys = (nadajnikImage.getWidth() * 593.0F) / 643;
                        float polRoznicy = (nadajnikImage.getHeight() - wys) / 2;
                        y = (event.getY() - polRoznicy) * 100 / wys;
                        Log.i("!=", "Większa wysokosc");
                    }
                    if ((nadajnikImage.getHeight() * 643.0F / nadajnikImage
                            .getWidth()) < (593 - 25)) {
                        float szer = (nadajnikImage.getHeight() * 643.0F) / 593;
                        float polRoznicy = (nadajnikImage.getWidth() - szer) / 2;
                        x = (event.getX() - polRoznicy) * 100 / szer;
                        Log.i("!=", "Większa szerokosc");
                    }

                    boolean zwroc = false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Log.i("DOWN",
                                    ":" + x + "   " + y + "   "
                                            + nadajnikImage.getWidth() + "    "
                                            + nadajnikImage.getHeight());

                            // The left column, from 24 to 49, holds button 1 on rows 18 to 43 and
                            // button 2 on rows 50 to 75. The right column, from 50 to 76, holds 3
                            // and 4 on the same rows. For example, x = 60 and y = 60 presses
                            // button 4.
                            if (x > 24 && x < 49) {
                                if (y > 18 && y < 43) {
                                    buttonPressed(1);
                                }
                                if (y > 50 && y < 75) {
                                    buttonPressed(2);
                                }
                            }
                            if (x > 50 && x < 76) {
                                if (y > 18 && y < 43) {
                                    buttonPressed(3);
                                }
                                if (y > 50 && y < 75) {
                                    buttonPressed(4);
                                }
                            }
                            zwroc = true;
                            break;

                        case MotionEvent.ACTION_UP:
                            Log.i("UP",
                                    ":" + x + "   " + y + "   "
                                            + nadajnikImage.getWidth() + "    "
                                            + nadajnikImage.getHeight());
                            if (x > 24 && x < 49) {
                                if (y > 18 && y < 43) {
                                    buttonReleased(1);
                                }
                                if (y > 50 && y < 75) {
                                    buttonReleased(2);
                                }
                            }
                            if (x > 50 && x < 76) {
                                if (y > 18 && y < 43) {
                                    buttonReleased(3);
                                }
                                if (y > 50 && y < 75) {
                                    buttonReleased(4);
                                }
                            }
                            zwroc = true;
                            break;
                    }
                    return zwroc;
                }
            });
        }
    }

    /**
     * Eight-button layout with a 482 by 998 reference. Labels are placed from the view height with
     * no vertical offset, and side insets come from szer = height*482/998. The left column holds
     * buttons 1, 2, 5 and 6, and the right column, set slightly lower, holds 3, 4, 7 and 8.
     */
    private void setP256ButtonsSettings() {
        if (nadajnik.getType() == Nadajnik.Type.P256_8) {
            final ImageView nadajnikImage = (ImageView) findViewById(R.id.nadajnikImage);

            ViewTreeObserver vto = nadajnikImage.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Log.i("wys", nadajnikImage.getHeight() + ":");
                    nadajnikImage.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);

                    Log.i("!=", "Większa szerokosc");
                    float szer = (nadajnikImage.getHeight() * 482.0F) / 998;
                    float wys = nadajnikImage.getHeight();

                    // SKALOWANIE CZCIONKI I POZYCJI TEXTUR
                    TextView button1 = (TextView) findViewById(R.id.textButton1);
                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params1.setMargins(0, (int) (wys * 0.315),
                            (int) (szer * 0.26), 0);
                    button1.setLayoutParams(params1);
                    button1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (float) (wys * 0.02));

                    TextView button3 = (TextView) findViewById(R.id.textButton3);
                    RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params3.setMargins((int) (szer * 0.24),
                            (int) (wys * 0.385), 0, 0);
                    button3.setLayoutParams(params3);
                    button3.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (float) (wys * 0.02));

                    TextView button2 = (TextView) findViewById(R.id.textButton2);
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params2.setMargins(0, (int) (wys * 0.335),
                            (int) (szer * 0.26), 0);
                    button2.setLayoutParams(params2);
                    button2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (float) (wys * 0.02));

                    TextView button4 = (TextView) findViewById(R.id.textButton4);
                    RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params4.setMargins((int) (szer * 0.24),
                            (int) (wys * 0.405), 0, 0);
                    button4.setLayoutParams(params4);
                    button4.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (float) (wys * 0.02));

                    TextView button5 = (TextView) findViewById(R.id.textButton5);
                    RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params5.setMargins(0, (int) (wys * 0.465),
                            (int) (szer * 0.26), 0);
                    button5.setLayoutParams(params5);
                    button5.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (float) (wys * 0.02));

                    TextView button7 = (TextView) findViewById(R.id.textButton7);
                    RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params7.setMargins((int) (szer * 0.24),
                            (int) (wys * 0.535), 0, 0);
                    button7.setLayoutParams(params7);
                    button7.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (float) (wys * 0.02));

                    TextView button6 = (TextView) findViewById(R.id.textButton6);
                    RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params6.setMargins(0, (int) (wys * 0.485),
                            (int) (szer * 0.26), 0);
                    button6.setLayoutParams(params6);
                    button6.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (float) (wys * 0.02));

                    TextView button8 = (TextView) findViewById(R.id.textButton8);
                    RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params8.setMargins((int) (szer * 0.24),
                            (int) (wys * 0.555), 0, 0);
                    button8.setLayoutParams(params8);
                    button8.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (float) (wys * 0.02));

                    // Group labels sit at or near the height of the first button of each pair
                    // (textGroup1 with button 1, textGroup3 with button 3, and so on) and use
                    // larger text, 0.03 of the height against 0.02.
                    TextView cyfry1 = (TextView) findViewById(R.id.textGroup1);
                    RelativeLayout.LayoutParams params9 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params9.setMargins(0, (int) (wys * 0.315),
                            (int) (szer * 0.26), 0);
                    cyfry1.setLayoutParams(params9);
                    cyfry1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (float) (wys * 0.03));

                    TextView cyfry3 = (TextView) findViewById(R.id.textGroup3);
                    RelativeLayout.LayoutParams params10 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params10.setMargins((int) (szer * 0.24),
                            (int) (wys * 0.385), 0, 0);
                    cyfry3.setLayoutParams(params10);
                    cyfry3.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (float) (wys * 0.03));

                    TextView cyfry5 = (TextView) findViewById(R.id.textGroup5);
                    RelativeLayout.LayoutParams params11 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params11.setMargins(0, (int) (wys * 0.463),
                            (int) (szer * 0.26), 0);
                    cyfry5.setLayoutParams(params11);
                    cyfry5.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (float) (wys * 0.03));

                    TextView cyfry7 = (TextView) findViewById(R.id.textGroup7);
                    RelativeLayout.LayoutParams params12 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params12.setMargins((int) (szer * 0.24),
                            (int) (wys * 0.535), 0, 0);
                    cyfry7.setLayoutParams(params12);
                    cyfry7.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (float) (wys * 0.03));

                }
            });

            nadajnikImage.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    float x = event.getX() * 100 / nadajnikImage.getWidth();
                    float y = event.getY() * 100 / nadajnikImage.getHeight();

                    // Same band correction as the other types, with the 482 by 998 reference and a
                    // 25-unit dead band.
                    if ((nadajnikImage.getHeight() * 482.0F / nadajnikImage
                            .getWidth()) > (998 + 25)) {
                        float wys = (nadajnikImage.getWidth() * 998.0F) / 482;
                        float polRoznicy = (nadajnikImage.getHeight() - wys) / 2;
                        y = (event.getY() - polRoznicy) * 100 / wys;
                        Log.i("!=", "Większa wysokosc");
                    }
                    if ((nadajnikImage.getHeight() * 482.0F / nadajnikImage
                            .getWidth()) < (998 - 25)) {
                        float szer = (nadajnikImage.getHeight() * 482.0F) / 998;
                        float polRoznicy = (nadajnikImage.getWidth() - szer) / 2;
                        x = (event.getX() - polRoznicy) * 100 / szer;
                        Log.i("!=", "Większa szerokosc");
                    }

                    boolean zwroc = false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Log.i("DOWN",
                                    ":" + x + "   " + y + "   "
                                            + nadajnikImage.getWidth() + "    "
                                            + nadajnikImage.getHeight());
                            // The left column, from 25 to 49, has four rows of 6 units: 26-32 for
                            // button 1, 34-40 for button 2, 42-48 for button 5 and 50-56 for
                            // button 6. The right column, from 51 to 74, is shifted down: 33-40
                            // for 3, 42-48 for 4, 50-55 for 7 and 57-64 for 8. For example, x = 60
                            // and y = 45 presses button 4.
                            if (x > 25 && x < 49) {
                                if (y > 26 && y < 32) {
                                    buttonPressed(1);
                                }
                                if (y > 34 && y < 40) {
                                    buttonPressed(2);
                                }
                                if (y > 42 && y < 48) {
                                    buttonPressed(5);
                                }
                                if (y > 50 && y < 56) {
                                    buttonPressed(6);
                                }
                            }
                            if (x > 51 && x < 74) {
                                if (y > 33 && y < 40) {
                                    buttonPressed(3);
                                }
                                if (y > 42 && y < 48) {
                                    buttonPressed(4);
                                }
                                if (y > 50 && y < 55) {
                                    buttonPressed(7);
                                }
                                if (y > 57 && y < 64) {
                                    buttonPressed(8);
                                }
                            }
                            zwroc = true;
                            break;

                        case MotionEvent.ACTION_UP:
                            // The release uses the same grid as the press, so a lift in the same
                            // box sends the matching release.
                            if (x > 25 && x < 49) {
                                if (y > 26 && y < 32) {
                                    buttonReleased(1);
                                }
                                if (y > 34 && y < 40) {
                                    buttonReleased(2);
                                }
                                if (y > 42 && y < 48) {
                                    buttonReleased(5);
                                }
                                if (y > 50 && y < 56) {
                                    buttonReleased(6);
                                }
                            }
                            if (x > 51 && x < 74) {
                                if (y > 33 && y < 40) {
                                    buttonReleased(3);
                                }
                                if (y > 42 && y < 48) {
                                    buttonReleased(4);
                                }
                                if (y > 50 && y < 55) {
                                    buttonReleased(7);
                                }
                                if (y > 57 && y < 64) {
                                    buttonReleased(8);
                                }
                            }
                            zwroc = true;
                            break;
                    }
                    return zwroc;
                }
            });
        }
    }

    /**
     * P260 places no labels and has only touch handling. Five buttons form a cross: 3 above, 2 to
     * the left, 1 in the centre, 4 to the right and 5 below. Below them is a colour field whose
     * touches obliczKolor turns into a colour.
     */
    private void setP260ButtonsSettings() {
        if (nadajnik.getType() == Nadajnik.Type.P260) {
            final ImageView nadajnikImage = (ImageView) findViewById(R.id.nadajnikImage);

            nadajnikImage.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    float x = event.getX() * 100 / nadajnikImage.getWidth();
                    float y = event.getY() * 100 / nadajnikImage.getHeight();
                    // Reference size of 478 by 828, used for the same band correction as the other
                    // types.
                    float imageHeight = 828, imageWidth = 478;
                    if ((nadajnikImage.getHeight() * imageWidth / nadajnikImage
                            .getWidth()) > (imageHeight + 25)) {
                        float wys = (nadajnikImage.getWidth() * imageHeight) / imageWidth;
                        float polRoznicy = (nadajnikImage.getHeight() - wys) / 2;
                        y = (event.getY() - polRoznicy) * 100 / wys;
                        Log.i("!=", "Większa wysokosc");
                    }
                    if ((nadajnikImage.getHeight() * imageWidth / nadajnikImage
                            .getWidth()) < (imageHeight - 25)) {
                        float szer = (nadajnikImage.getHeight() * imageWidth) / imageHeight;
                        float polRoznicy = (nadajnikImage.getWidth() - szer) / 2;
                        x = (event.getX() - polRoznicy) * 100 / szer;
                        Log.i("!=", "Większa szerokosc");
                    }

                    boolean zwroc = false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Log.i("DOWN",
                                    ":" + x + "   " + y + "   "
                                            + nadajnikImage.getWidth() + "    "
                                            + nadajnikImage.getHeight());
                            // The centre column, from 39 to 61, holds button 3 on rows 19 to 26,
                            // button 1 on 26 to 35 and button 5 on 35 to 42. Button 2 lies left,
                            // from 28 to 39, and button 4 right, from 61 to 72, both on rows 26 to
                            // 35. All bounds are strict, so shared edges such as x = 39 or y = 26
                            // belong to no box.
                            if (x > 28 && x < 39) {
                                if (y > 26 && y < 35) {
                                    buttonPressed(2);
                                }
                            }
                            if (x > 39 && x < 61) {
                                if (y > 19 && y < 26) {
                                    buttonPressed(3);
                                }
                                if (y > 26 && y < 35) {
                                    buttonPressed(1);
                                }
                                if (y > 35 && y < 42) {
                                    buttonPressed(5);
                                }
                            }
                            if (x > 61 && x < 72) {
                                if (y > 26 && y < 35) {
                                    buttonPressed(4);
                                }
                            }

                            // The field spans x from 22 to 78 and y from 46 to 78, and is rescaled
                            // to 0 to 100 on both axes. For example, x = 50 and y = 62 give x1 =
                            // (50-22)*100/56 = 50 and y1 = (62-46)*100/32 = 50, the centre. The
                            // int cast truncates. A DOWN in the field sends one colour at once.
                            if (x > 22 && x < 78) {
                                if (y > 46 && y < 78) {
                                    float x1 = (x - 22) * 100 / 56;
                                    float y1 = (y - 46) * 100 / 32;
                                    obliczKolor((int) x1, (int) y1, 100);
                                }
                            }
                            zwroc = true;
                            break;

                        case MotionEvent.ACTION_UP:
                            if (x > 28 && x < 39) {
                                if (y > 26 && y < 35) {
                                    buttonReleased(2);
                                }
                            }
                            if (x > 39 && x < 61) {
                                if (y > 19 && y < 26) {
                                    buttonReleased(3);
                                }
                                if (y > 26 && y < 35) {
                                    buttonReleased(1);
                                }
                                if (y > 35 && y < 42) {
                                    buttonReleased(5);
                                }
                            }
                            if (x > 61 && x < 72) {
                                if (y > 26 && y < 35) {
                                    buttonReleased(4);
                                }
                            }
                            zwroc = true;
                            break;

                        // Only P260 handles MOVE, so dragging across the colour field sends a new
                        // colour for every move event. Each one is queued in order through
                        // sendRGB.
                        case MotionEvent.ACTION_MOVE:

                            if (x > 22 && x < 78) {
                                if (y > 46 && y < 78) {
                                    float x1 = (x - 22) * 100 / 56;
                                    float y1 = (y - 46) * 100 / 32;
                                    obliczKolor((int) x1, (int) y1, 100);
                                }
                            }
                            zwroc = true;
                            break;

                    }
                    return zwroc;
                }
            });
        }
    }

    /**
     * Acts only for RGB1. One listener, shared by the three sliders, reads all three bars on any
     * change and sends the full colour, so moving red alone still sends the current green and
     * blue. fromUser is not checked, so a change made from code also sends.
     */
    private void setRGBSettings() {
        if (nadajnik.getType() == Nadajnik.Type.RGB1) {
            final SeekBar barR = (SeekBar) findViewById(R.id.seekBarR);
            final SeekBar barG = (SeekBar) findViewById(R.id.seekBarG);
            final SeekBar barB = (SeekBar) findViewById(R.id.seekBarB);

            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    sendRGB(barR.getProgress(), barG.getProgress(), barB.getProgress());
                }

                public void onStartTrackingTouch(SeekBar arg0) {
                }

                public void onStopTrackingTouch(SeekBar arg0) {
                }
            };

            barR.setOnSeekBarChangeListener(listener);
            barG.setOnSeekBarChangeListener(listener);
            barB.setOnSeekBarChangeListener(listener);
        }
    }

    /**
     * Turns a point in an h by h square into a colour from its angle around the centre (h/2, h/2),
     * then queues it with sendRGB. A point outside 0 to h on either axis sends nothing. Callers
     * pass h = 100 with coordinates already scaled to 0 to 100. Because screen y grows downward, a
     * smaller y means above the centre.
     */
    void obliczKolor(int x, int y, int h) {
        int r = 0, g = 0, b = 0;
        if (x >= 0 && x <= h && y >= 0 && y <= h) {
            int xs = h / 2, ys = h / 2;
            // Points on the axes get fixed colours: straight above (255, 0, 255), below (0, 255,
            // 0), left (0, 128, 255) and right (255, 128, 0). The vertical axis is tested first,
            // so the exact centre counts as below and gives (0, 255, 0).
            if (x == xs) {
                if (y < ys) {
                    r = 255;
                    g = 0;
                    b = 255;
                } else {
                    r = 0;
                    g = 255;
                    b = 0;
                }
            } else if (y == ys) {
                if (x < xs) {
                    r = 0;
                    g = 128;
                    b = 255;
                } else {
                    r = 255;
                    g = 128;
                    b = 0;
                }
            } else if ((x < xs) && (y < ys)) {
                // kat is the angle in degrees between the vertical through the centre and the
                // point: the asin of the horizontal offset over the distance, with 57.29577951308
                // converting radians to degrees. The distance is truncated but never drops below
                // the offset, so the ratio is at most 1, and pom2 is never 0. Example: (30, 30)
                // gives pom1 = 20, pom2 = 28, kat = 45.6, so r = 255 - 228 = 27, g = 0 and b =
                // 255.
                int pom1 = abs(x - xs), pom2 = sqrt(pow(x - xs, 2)
                        + pow(y - ys, 2));
                double as = asin((double) pom1 / pom2);
                float kat = (float) (57.29577951308 * as);
                // Below 46 degrees, red falls by 5 per degree, down to about 25 just under 46.
                // From 46 degrees up, green rises by 2 per degree, reaching 90 at 90 degrees while
                // blue stays 255.
                if (kat < 46) {
                    g = 0;
                    b = 255;
                    r = 255 - round((float) 5 * kat);
                } else {
                    g = round((float) 2 * (kat - 45));
                    b = 255;
                    r = 0;
                }
            } else if ((x < xs) && (y > ys)) {
                // Left and below: green stays 255 while blue rises by 5 per degree up to 46
                // degrees. Past that, blue is 255 and green falls by 2 per degree.
                int pom1 = abs(x - xs), pom2 = sqrt(pow(x - xs, 2)
                        + pow(y - ys, 2));
                double as = asin((double) pom1 / pom2);
                float kat = (float) (57.29577951308 * as);
                if (kat < 46) {
                    g = 255;
                    b = round((float) 5 * kat);
                    r = 0;
                } else {
                    g = 255 - round((float) 2 * (kat - 45));
                    b = 255;
                    r = 0;
                }
            } else if ((x > xs) && (y < ys)) {
                // Right and above: red stays 255 while blue falls from 255 by 5 per degree. Past
                // 46 degrees, blue is 0 and green rises by 2 per degree.
                int pom1 = abs(x - xs), pom2 = sqrt(pow(x - xs, 2)
                        + pow(y - ys, 2));
                double as = asin((double) pom1 / pom2);
                float kat = (float) (57.29577951308 * as);
                if (kat < 46) {
                    g = 0;
                    b = 255 - round((float) 5 * kat);
                    r = 255;
                } else {
                    g = round((float) 2 * (kat - 45));
                    b = 0;
                    r = 255;
                }
            } else if ((x > xs) && (y > ys)) {
                // Right and below: green stays 255 while red rises by 5 per degree. Past 46
                // degrees, red is 255 and green falls by 2 per degree.
                int pom1 = abs(x - xs), pom2 = sqrt(pow(x - xs, 2)
                        + pow(y - ys, 2));
                double as = asin((double) pom1 / pom2);
                float kat = (float) (57.29577951308 * as);
                if (kat < 46) {
                    g = 255;
                    b = 0;
                    r = round((float) 5 * kat);
                } else {
                    g = 255 - round((float) 2 * (kat - 45));
                    b = 0;
                    r = 255;
                }
            }

            // Only points inside the square reach this send, and each call queues exactly one
            // colour.
            sendRGB(r, g, b);
        }
    }

    private double asin(double i) {
        return Math.asin(i);
    }

    /**
     * Math.round on a float rounds halves up, so 227.9 becomes 228 and 227.5 becomes 228.
     */
    private int round(float f) {
        return Math.round(f);
    }

    /**
     * The result is truncated to int, so sqrt(800) gives 28 rather than 28.28.
     */
    private int sqrt(int i) {
        return (int) Math.sqrt(i);
    }

    private int abs(int i) {
        return Math.abs(i);
    }

    /**
     * Used only for squaring the offsets from the centre. With h = 100 each offset is at most 50,
     * so the result stays at or below 2500.
     */
    private int pow(int i, int j) {
        return (int) Math.pow(i, j);
    }

    /**
     * Each call is queued after the sends before it, so rapid slider or drag updates reach the
     * connection thread in order. Nothing is sent while the first button has no press data, meaning
     * no serial has been assigned yet.
     */
    private void sendRGB(final int r, final int g, final int b) {
        Log.i("RGB", "R " + r + " G " + g + " B " + b);
        // The serial check runs on the executor thread when this task's turn comes, so it sees
        // button data assigned after the call was queued.
        sends.execute(new Runnable() {

            public void run() {
                // sprawdzenie czy nadajnik ma przypisane serial
                if (nadajnik.getListOfButtons().get(0).getPressData().length != 0) {
                    Model.getInstance().getConnectionThread()
                            .sendRGB(nadajnik, r, g, b);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // Paired with onResume, so the activity is the connection listener only while it is in the
        // foreground.
        super.onPause();
        Model.getInstance().getConnectionThread().deleteListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is set before refreshView, so replies to actions taken on the refreshed
        // screen have a receiver.
        Model.getInstance().getConnectionThread().setListener(this);
        refreshView();
    }



    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Returns true without adding any items to the menu.
        return true;
    }


    /**
     * Handles a press of the 1-based button i from any of the touch handlers. It first updates the
     * visuals for the type, then acts by mode. SEND sends the press or requests a serial, EDIT
     * opens the button menu, and CLONE and GET_FREE_KEY change only the visuals.
     */
    protected void buttonPressed(int i) {

        // RNK02 and RNK04 switch the diode drawables to per-button variants, with suffixes _1 to
        // _4, before sendButtonPress calls blink, so the lit image shows which button was pressed.
        // For example, button 3 on RNK04 lights the prefix plus _czerwona_3.
        if (nadajnik.getType() == Nadajnik.Type.RNK02) {
            if (i == 1) {
                String nazwa = nadajnik.getType().getDiodeIconName();
                diodeOff = getResources().getIdentifier(
                        nazwa + "_czarna_1", "drawable",
                        getPackageName());

                diodeOn = getResources().getIdentifier(
                        nazwa + "_czerwona_1", "drawable",
                        getPackageName());
            } else if (i == 2) {
                String nazwa = nadajnik.getType().getDiodeIconName();
                diodeOff = getResources().getIdentifier(
                        nazwa + "_czarna_2", "drawable",
                        getPackageName());

                diodeOn = getResources().getIdentifier(
                        nazwa + "_czerwona_2", "drawable",
                        getPackageName());

            }
        } else if (nadajnik.getType() == Nadajnik.Type.RNK04) {
            if (i == 1) {
                String nazwa = nadajnik.getType().getDiodeIconName();
                diodeOff = getResources().getIdentifier(
                        nazwa + "_czarna_1", "drawable",
                        getPackageName());

                diodeOn = getResources().getIdentifier(
                        nazwa + "_czerwona_1", "drawable",
                        getPackageName());
            } else if (i == 2) {
                String nazwa = nadajnik.getType().getDiodeIconName();
                diodeOff = getResources().getIdentifier(
                        nazwa + "_czarna_2", "drawable",
                        getPackageName());

                diodeOn = getResources().getIdentifier(
                        nazwa + "_czerwona_2", "drawable",
                        getPackageName());
            } else if (i == 3) {
                String nazwa = nadajnik.getType().getDiodeIconName();
                diodeOff = getResources().getIdentifier(
                        nazwa + "_czarna_3", "drawable",
                        getPackageName());

                diodeOn = getResources().getIdentifier(
                        nazwa + "_czerwona_3", "drawable",
                        getPackageName());
            } else if (i == 4) {
                String nazwa = nadajnik.getType().getDiodeIconName();
                diodeOff = getResources().getIdentifier(
                        nazwa + "_czarna_4", "drawable",
                        getPackageName());

                diodeOn = getResources().getIdentifier(
                        nazwa + "_czerwona_4", "drawable",
                        getPackageName());
            }
        } else if (nadajnik.getType() == Nadajnik.Type.ONOFF) {
            // domActivity types show the pressed artwork, the _d drawables, until buttonReleased
            // puts back the _g ones.
            ImageView button1 = (ImageView) findViewById(R.id.imageButton1);
            if (i == 1) {
                button1.setImageResource(R.drawable.sterowanie_przycisk_on_off_d);
            }

        } else if (nadajnik.getType() == Nadajnik.Type.ON_OFF) {
            ImageView button1 = (ImageView) findViewById(R.id.imageButton1);
            ImageView button2 = (ImageView) findViewById(R.id.imageButton2);
            if (i == 1) {
                button1.setImageResource(R.drawable.sterowanie_przycisk_on_d);
            } else if (i == 2) {
                button2.setImageResource(R.drawable.sterowanie_przycisk_off_d);
            }
        } else if (nadajnik.getType() == Nadajnik.Type.ROLETY) {
            ImageView button1 = (ImageView) findViewById(R.id.imageButton1);
            ImageView button2 = (ImageView) findViewById(R.id.imageButton2);
            if (i == 1) {
                button1.setImageResource(
                        R.drawable.sterowanie_przycisk_local_up_d);
            } else if (i == 2) {
                button2.setImageResource(
                        R.drawable.sterowanie_przycisk_local_down_d);
            }
        } else if (nadajnik.getType() == Nadajnik.Type.RGB1) {
            ImageView button1 = (ImageView) findViewById(R.id.imageButton1);
            ImageView button2 = (ImageView) findViewById(R.id.imageButton2);
            if (i == 1) {
                button1.setImageResource(R.drawable.sterowanie_przycisk_on_off_d);
            } else if (i == 2) {
                button2.setImageResource(
                        R.drawable.sterowanie_przycisk_floating_d);
            }
        }

        Log.i("PRESSED", Integer.toString(i));

        // In SEND, a button with press data sends at once. An empty press array means it has no
        // serial, so the number is kept in przyciskId and a free serial is requested; the
        // GET_FREE_SERIAL branch of newMessage then sends the press.
        if (mode == Mode.SEND) {
            if (nadajnik.getListOfButtons().get(i - 1).getPressData().length != 0) { // sprawdzenie czy przycisk ma przypisany serial
                sendButtonPress(nadajnik.getListOfButtons().get(i - 1));
            } else {
                // While in GET_FREE_KEY, further presses and releases send nothing until the
                // serial, or word that none is left, arrives.
                mode = Mode.GET_FREE_KEY;
                przyciskId = i;
                sendGetFreeSerial();
            }
        } else if (mode == Mode.EDIT) {
            // In EDIT, a press opens the menu for that button instead of sending anything.
            showContextMenu(i);
        }

    }

    /**
     * Mirrors buttonPressed. It restores the plain diode drawables or the released artwork, then
     * sends a release only in SEND. In GET_FREE_KEY, the release of the touch that triggered the
     * request is not sent.
     */
    protected void buttonReleased(int i) {

        // The plain names are restored before sendButtonRelease calls blink, so the release blink
        // uses the lit image without a number.
        if (nadajnik.getType() == Nadajnik.Type.RNK02) {

            String nazwa = nadajnik.getType().getDiodeIconName();
            diodeOff = getResources().getIdentifier(
                    nazwa + "_czarna", "drawable", getPackageName());

            diodeOn = getResources().getIdentifier(
                    nazwa + "_czerwona", "drawable",
                    getPackageName());

        } else if (nadajnik.getType() == Nadajnik.Type.RNK04) {
            String nazwa = nadajnik.getType().getDiodeIconName();
            diodeOff = getResources().getIdentifier(
                    nazwa + "_czarna", "drawable", getPackageName());

            diodeOn = getResources().getIdentifier(
                    nazwa + "_czerwona", "drawable",
                    getPackageName());
        } else if (nadajnik.getType() == Nadajnik.Type.ONOFF) {
            ImageView button1 = (ImageView) findViewById(R.id.imageButton1);
            if (i == 1) {
                button1.setImageResource(R.drawable.sterowanie_przycisk_on_off_g);
            }

        } else if (nadajnik.getType() == Nadajnik.Type.ON_OFF) {
            ImageView button1 = (ImageView) findViewById(R.id.imageButton1);
            ImageView button2 = (ImageView) findViewById(R.id.imageButton2);
            if (i == 1) {
                button1.setImageResource(R.drawable.sterowanie_przycisk_on_g);
            } else if (i == 2) {
                button2.setImageResource(R.drawable.sterowanie_przycisk_off_g);
            }
        } else if (nadajnik.getType() == Nadajnik.Type.ROLETY) {
            ImageView button1 = (ImageView) findViewById(R.id.imageButton1);
            ImageView button2 = (ImageView) findViewById(R.id.imageButton2);
            if (i == 1) {
                button1.setImageResource(
                        R.drawable.sterowanie_przycisk_local_up_g);
            } else if (i == 2) {
                button2.setImageResource(
                        R.drawable.sterowanie_przycisk_local_down_g);
            }
        } else if (nadajnik.getType() == Nadajnik.Type.RGB1) {
            ImageView button1 = (ImageView) findViewById(R.id.imageButton1);
            ImageView button2 = (ImageView) findViewById(R.id.imageButton2);
            if (i == 1) {
                button1.setImageResource(R.drawable.sterowanie_przycisk_on_off_g);
            } else if (i == 2) {
                button2.setImageResource(
                        R.drawable.sterowanie_przycisk_floating_g);
            }
        }
        Log.i("RELEASED", Integer.toString(i));

        if (mode == Mode.SEND) {
            sendButtonRelease(nadajnik.getListOfButtons().get(i - 1));

        }
    }

    /**
     * Opens the edit menu for button i and records i in przyciskId, which also makes it the
     * cloning target. Rows pair menu_przycisk labels with menu_przycisk_icons names by index, so
     * the icon array needs at least as many entries as the label array.
     */
    private void showContextMenu(final int i) {
        przyciskId = i;

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_with_list_view);
        dialog.setTitle(getString(R.string.nadajnik_przycisk) + i);

        String[] menuItems = getResources().getStringArray(R.array.menu_przycisk);
        String[] menuIcons = getResources().getStringArray(R.array.menu_przycisk_icons);
        // fill in listView
        ListView listView = (ListView) dialog.findViewById(R.id.listView);
        List<ContextMenu> menuList = new ArrayList<ContextMenu>();
        for (int item = 0; item < menuItems.length; item++) {
            menuList.add(
                    new ContextMenu(menuItems[item], menuIcons[item])
            );
        }

        ContextMenu[] menuData = menuList.toArray(
                new ContextMenu[menuList.size()]);
        ContextMenuAdapter adapter = new ContextMenuAdapter(this,
                R.layout.dialog_listview_item, menuData);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions follow the order of menu_przycisk: 0 starts cloning, 1 renames the
                // button and 2 renames its group. Any other row just closes the dialog.
                if (position == 0) { // klonuj przycisk
                    startCloning();
                    dialog.dismiss();
                } else if (position == 1) { // zmien nazwe przycisku
                    changeButtonName(i);
                    dialog.dismiss();
                } else if (position == 2) { // zmien nazwe grupy przycisku
                    changeButtonGroupName(i);

                    dialog.dismiss();
                }
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Asks for a new name for button i, at most 15 typed characters, and saves it on OK. If the
     * button has a non-empty group name, the other button of its pair first has its name reset to
     * that button's own group name. Cancel changes nothing.
     */
    private void changeButtonName(final int i) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.menu_nowa_nazwa));
        alert.setMessage(getString(R.string.menu_podaj_nowa_nazwe));

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        // pokazuje zaznaczony przycisk
        input.setText(nadajnik.getListOfButtons().get(i - 1).getName());
        input.setSingleLine();
        // 15 Znaków
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});

        alert.setView(input);

        alert.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (!"".equals(nadajnik.getListOfButtons().get(i - 1)
                                .getGroupName())) {
                            // Pairs are 1-2, 3-4, 5-6 and 7-8. An odd button's partner is at index
                            // i and an even button's at index i - 2. For example, renaming button
                            // 3 resets button 4's name first. The size check covers an odd last
                            // button with no partner.
                            if ((i - 1) % 2 == 0) {
                                // wybrany przycisk 1, 3, 5, 7
                                if (nadajnik.getListOfButtons().size() > i) {
                                    nadajnik.getListOfButtons().get(i)
                                            .setName(nadajnik.getListOfButtons().get(i).getGroupName());
                                }
                            } else {
                                // wybrany przycisk 2, 4, 6, 8
                                nadajnik.getListOfButtons().get(i - 2)
                                        .setName(nadajnik.getListOfButtons().get(i - 2).getGroupName());
                            }
                        }

                        // zmiana nazwy przycisku
                        nadajnik.getListOfButtons().get(i - 1)
                                .setName(input.getText().toString());


                        // Saved before the serial request and the redraw, so the stored names
                        // match what the screen shows.
                        Model.getInstance().getUserBase().updateNadajnik(nadajnik);

                        // A renamed button with no press data also gets a free serial requested.
                        // Mode is not switched here.
                        if (nadajnik.getListOfButtons().get(i - 1).getPressData().length == 0) {
                            // sprawdzenie czy przycisk ma przypisany serial
                            sendGetFreeSerial();
                        }
                        // Redraws the labels from the updated list.
                        refreshView();
                    }
                });

        alert.setNegativeButton(getString(R.string.anuluj),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });
        alert.show();
    }

    /**
     * Sets one group name on both buttons of a pair, adding " 1" for the odd button and " 2" for
     * the even one. For example, entering Hall on button 4 stores "Hall 2" on button 4 and "Hall
     * 1" on button 3. The 15-character limit applies to the typed text, so stored names can reach
     * 17 characters.
     */
    private void changeButtonGroupName(final int i) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.nadajnik_nowa_nazwa_grupy));
        alert.setMessage(getString(R.string.nadajnik_podaj_nowa_nazwe_grupy));

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        // pokazuje zaznaczony przycisk
        input.setText(nadajnik.getListOfButtons().get(i - 1).getGroupName());
        input.setSingleLine();
        // 15 Znaków
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});

        alert.setView(input);

        alert.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        if ((i - 1) % 2 == 0) {
                            // zmiana nazwy grupy przycisków 1, 3, 5, 7
                            nadajnik.getListOfButtons().get(i - 1)
                                    .setGroupName(input.getText().toString() + " 1");

                            if (nadajnik.getListOfButtons().size() > i) {
                                // zmiana nazwy grupy przycisków 2, 4, 6, 8
                                nadajnik.getListOfButtons().get(i)
                                        .setGroupName(input.getText().toString() + " 2");
                            }

                        } else {
                            // zmiana nazwy grupy przycisków 2, 4, 6, 8
                            nadajnik.getListOfButtons().get(i - 1)
                                    .setGroupName(input.getText().toString() + " 2");
                            // zmiana nazwy grupy przycisków 1, 3, 5, 7
                            nadajnik.getListOfButtons().get(i - 2)
                                    .setGroupName(input.getText().toString() + " 1");

                        }
                        Model.getInstance().getUserBase().updateNadajnik(nadajnik);

                        refreshView();
                    }
                });

        alert.setNegativeButton(getString(R.string.anuluj),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });
        alert.show();
    }

    /**
     * Shows a progress dialog whose button ends cloning, switches to CLONE so presses send
     * nothing, and asks the connection thread to start cloning. A captured key arrives later in
     * newMessage as GET_CLONED_KEY.
     */
    private void startCloning() {
        Dialog dialog = new Dialog(this);
        cloningDialog = dialog; // dialog bedzie dostepny z innych metod
        dialog.setContentView(R.layout.dialog_cloning);
        dialog.setTitle(getString(R.string.menu_klonowanie_w_toku));

        ProgressBar progressBar = (ProgressBar) dialog
                .findViewById(R.id.cloningProgressBar);
        progressBar.setIndeterminate(true);

        Button button = (Button) dialog.findViewById(R.id.cloningDialogButton);

        button.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                endCloning();
            }
        });

        dialog.show();

        mode = Mode.CLONE;

        Thread thread = new Thread(new Runnable() {

            public void run() {
                // The call runs on a new thread, not on the UI thread or the sends queue, so its
                // order relative to queued presses is not fixed.
                Model.getInstance().getConnectionThread().startCloning();
            }
        });
        thread.start();

    }

    /**
     * Clears the target button, closes the cloning dialog if one was opened, returns to EDIT and
     * tells the connection thread on a new thread to end cloning. editButtonClicked also calls it
     * when leaving EDIT, even if no cloning was started; the null check covers a dialog that was
     * never opened.
     */
    private void endCloning() {
        przyciskId = -1;
        if (cloningDialog != null) {
            cloningDialog.dismiss();
        }
        mode = Mode.EDIT;

        Thread thread = new Thread(new Runnable() {

            public void run() {
                Model.getInstance().getConnectionThread().endCloning();
            }
        });
        thread.start();
    }

    /**
     * Requests a free serial on a new thread. The answer comes back through newMessage as
     * GET_FREE_SERIAL or GET_FREE_SERIAL_ERROR.
     */
    private void sendGetFreeSerial() {
        Log.i("sendGetFreeSerial", "");
        Thread thread = new Thread(new Runnable() {

            public void run() {
                Model.getInstance().getConnectionThread().getFreeSerial();
            }
        });
        thread.start();
    }

    private void sendButtonPress(final Przycisk p) {
        // Blinks first for visual feedback, then queues the press behind any earlier sends on the
        // shared executor. The Przycisk is captured now and read when the task runs.
        blink();
        sends.execute(new Runnable() {

            public void run() {
                Model.getInstance().getConnectionThread().sendButtonPress(p);
            }
        });
    }

    private void sendButtonRelease(final Przycisk p) {
        // Queued on the same single-thread executor as presses, so a release is sent after the
        // press queued before it.
        blink();
        sends.execute(new Runnable() {

            public void run() {
                Model.getInstance().getConnectionThread().sendButtonRelease(p);
            }
        });
    }

    /**
     * Toggles between SEND and EDIT from the edit button. Leaving EDIT calls endCloning, which
     * sets EDIT, before changeModeToSend sets SEND, so these two calls must stay in this order. In
     * CLONE or GET_FREE_KEY a click does nothing.
     */
    public void editButtonClicked(View view) {
        if (mode == Mode.SEND) {
            changeModeToEdit();
        } else if (mode == Mode.EDIT) {
            endCloning();
            changeModeToSend();
        }
    }

    private void changeModeToSend() {
        ImageButton edytuj = (ImageButton) findViewById(R.id.editButton);
        // The edit button's icon shows the mode: klawisz_edycja in SEND and klawisz_edycja_2 in
        // EDIT.
        edytuj.setImageResource(R.drawable.klawisz_edycja);
        mode = Mode.SEND;
    }

    private void changeModeToEdit() {
        ImageButton edytuj = (ImageButton) findViewById(R.id.editButton);
        edytuj.setImageResource(R.drawable.klawisz_edycja_2);
        mode = Mode.EDIT;
    }

    public void cancelButtonClicked(View view) {
        // The listener is dropped before finish, and onPause removes it again as the activity goes
        // away.
        Model.getInstance().getConnectionThread().deleteListener();
        finish();
    }

    /**
     * Receives replies while the activity is registered as listener. The serial branches only
     * change fields and queue work. The cloned-key branch builds a dialog, so it moves to the UI
     * thread with runOnUiThread.
     */
    @Override
	public void newMessage(final Message msg) {
        if (msg.getType() == Message.Type.GET_FREE_SERIAL) {
            Log.i("NadajnikActivity", "Nadanie nowego serialu");
            // The frame's data goes to setButtonsData before the press is queued, so the press
            // task uses the data just stored.
            nadajnik.setButtonsData(msg.getFrame().getData());
            // przyciskId must still hold the 1-based button number here, so it is read before
            // being reset to -1. No views are touched in this branch; blink posts its own work to
            // the UI thread. The press is queued before GET_FREE_KEY is left, so the release of
            // the same touch can't be sent ahead of it.
            sendButtonPress(nadajnik.getListOfButtons().get(przyciskId - 1));

            // GET_FREE_KEY is left for SEND. EDIT is kept when the request came from a rename,
            // since renaming leaves the mode at EDIT. The nadajnik is then saved so the new data
            // is kept.
            if (mode != Mode.EDIT) {
                mode = Mode.SEND;
            }
            przyciskId = -1;
            Model.getInstance().getUserBase().updateNadajnik(nadajnik);

        } else if (msg.getType() == Message.Type.GET_FREE_SERIAL_ERROR) {
            // No serial is left: GET_FREE_KEY is left as after a serial, so presses work again.
            if (mode != Mode.EDIT) {
                mode = Mode.SEND;
            }
            przyciskId = -1;

        } else if (msg.getType() == Message.Type.GET_CLONED_KEY) {
            runOnUiThread(new Runnable() {

                public void run() {

                    // The reply bytes are read as follows: bytes 0 and 1 are the serial, converted
                    // in the order ba[1], ba[0]; byte 2 goes to ExtaFreeType.getName; byte 3 is
                    // printed in hex, so 10 shows as "a ". The frame must carry at least 4 data
                    // bytes.
                    byte[] ba = msg.getFrame().getData();

                    byte[] serial = {ba[1], ba[0]};
                    String serialString = ConnectionThread.toHexString(serial);

                    StringBuilder buttonString = new StringBuilder();
                    String typeString = ExtaFreeType.getName(ba[2]);
                    buttonString.append(String.format("%x ", ba[3]));

                    new AlertDialog.Builder(NadajnikActivity.this)
                            .setTitle(getString(R.string.nadajnik_nowy_przycisk))
                            .setMessage(
                                    getString(R.string.nadajnik_nowy_przycisk_1
                                    ) + serialString
                                            + getString(R.string.nadajnik_nowy_przycisk_2)
                                            + buttonString
                                            + getString(R.string.nadajnik_nowy_przycisk_3)
                                            + typeString
                                            + getString(R.string.nadajnik_nowy_przycisk_4))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.tak),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // przyciskId is the button picked in the edit menu.
                                            // Once a key has been accepted, endCloning resets it
                                            // to -1, so any later key only shows a toast.
                                            if (przyciskId >= 0) {
                                                Log.i("NadajnikActivity",
                                                        "Sklonowanie przycisku");
                                                // The whole reply frame becomes this button's press
                                                // data. For RGB1 and P260 it is also passed to
                                                // setButtonsData, as in the free-serial branch.
                                                nadajnik.getListOfButtons()
                                                        .get(przyciskId - 1)
                                                        .setPressData(
                                                                msg.getFrame().getData());

                                                if( nadajnik.getType() == Nadajnik.Type.RGB1 || nadajnik.getType() == Nadajnik.Type.P260 ){
                                                    nadajnik.setButtonsData(msg.getFrame().getData());
                                                }

                                                Model.getInstance().getUserBase()
                                                        .updateNadajnik(nadajnik);
                                            } else {
                                                shortToast(getString(R.string.nadajnik_przycisk_przypisany));
                                            }
                                            // Accepting ends cloning and returns to EDIT.
                                            // Declining only closes this dialog and leaves cloning
                                            // running with the progress dialog open, so another
                                            // key can still arrive.
                                            endCloning();
                                            dialog.cancel();
                                        }
                                    }).setNegativeButton(getString(R.string.nie),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            }).show();

                }

            });

        }
    }

    /**
     * Lights the indicator for 200 ms on image-based types. Each call cancels the previous Timer
     * and schedules a new one, so rapid presses keep it lit until 200 ms after the last.
     */
    public void blink() {
        if (!domActivity) {

            this.runOnUiThread(new Runnable() {

                public void run() {

                    imageView.setImageResource(diodeOn);
                    // The field keeps only the latest Timer, so the one before is cancelled here.
                    if (timer != null) timer.cancel();
                    timer = new Timer();
                    timer.schedule(new BlinkOffTask(), 200);

                }
            });

        }
    }

    class BlinkOffTask extends TimerTask {

        /**
         * Runs on the Timer's own thread, so it posts blinkOff to the UI thread before touching
         * views. Cancelling the timer field ends that Timer once its single task has run.
         */
        public void run() {
            Log.i("Logo Timer", "Czas upłynął");
            timer.cancel(); // Terminate the timer thread
            NadajnikActivity.this.runOnUiThread(new Runnable() {

                public void run() {
                    blinkOff();
                }
            });
        }
    }

    public void blinkOff() {

        // diodeOff is read when this runs, so after an RNK release it shows the plain drawable
        // that buttonReleased restored.
        ImageView imageView = (ImageView) findViewById(R.id.nadajnikImage);
        imageView.setImageResource(diodeOff);

        Log.i("BLINK", "blinkOff");
    }

    public void longToast(String msg) {
        // Shows msg as a long toast through the application context. Like any toast, it has to be
        // called on the UI thread.
        Toast toast = Toast.makeText(getApplicationContext(), msg,
                Toast.LENGTH_LONG);
        toast.show();
    }

    public void shortToast(String msg) {
        // Short variant, used by the cloned-key dialog's OK handler, which runs on the UI thread.
        Toast toast = Toast.makeText(getApplicationContext(), msg,
                Toast.LENGTH_SHORT);
        toast.show();
    }
}
