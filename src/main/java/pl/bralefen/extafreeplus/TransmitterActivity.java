/*
 * Shows one stored transmitter as an on-screen remote and turns touches on its picture or buttons
 * into press, release and colour frames, sent through Model's connection thread. onCreate picks
 * the transmitter and a layout by its type, and onResume registers this activity as the connection
 * listener and calls refreshView, which fills in button and group names and installs the type's
 * touch map and label placement. Touches reach buttonPressed and buttonReleased, which act on the
 * mode field: SEND queues frames on the shared single-thread executor, EDIT opens a per-button
 * menu for cloning or renaming, and a button without data first asks for a free serial. Replies
 * come back through newMessage, which stores a new serial or a cloned frame on the buttons, resets
 * mode and przyciskId, and calls saveChanges.
 */
package pl.bralefen.extafreeplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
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
import pl.bralefen.extafreeplus.model.base.Button;
import pl.bralefen.extafreeplus.model.base.ExtaFreeType;
import pl.bralefen.extafreeplus.model.base.Transmitter;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.ConnectionThread;
import pl.bralefen.extafreeplus.model.connection.Message;

public class TransmitterActivity extends ParentActivity implements ConnectionListener
{	
	
	/*
	 * Komentarze na temat klonowania.
	 * 
	 * 1. Nacisniecie przycisku nadajnika bez przypisanych danych rozpoczyna ciag operacji, w sposób sekwencyjny:
	 * 	  a. Pobranie przez centralke wolnego serial number (GET_FREE_SERIAL)
	 *    b. Wyslanie sygnalu z przycisku nadajnika
	 *    
	 *    
	 * 2. Klonowanie (wybor z MENU dla przycisku) rozpoczyna ciag operacji:
	 * 	  a. Wlaczenie trybu klonowania na centralce
	 * 	  b. Poinformowanie uzytkownika o naciskaniu klonowanego przycisku
	 * 	  c. Reakcja na zdarzenie GET_CLONED_KEY (odebranie ramki)
	 *    d. Wylaczenie trybu klonowania na centralce
	 * 
	 */
	
	private int transmitterPos = -1;
	/**
	 * The transmitter shown, taken from the user base list at transmitterPos; every handler reads
	 * its type and button list, so it must be set before onResume runs refreshView.
	 */
	protected Transmitter transmitter;
	
	/**
	 * Decides what a touch does: SEND transmits and EDIT opens the button menu, while in
	 * GET_FREE_KEY and CLONE presses and releases send nothing until newMessage or endCloning sets
	 * the mode back.
	 */
	Mode mode = Mode.SEND;
	/**
	 * One-based number of the button waiting on a reply, set by a press without data or by opening
	 * the button menu; -1 means none, and a confirmed cloned frame is then not stored.
	 */
	protected int przyciskId = -1;
	/**
	 * The progress dialog opened by startCloning, kept so endCloning can close it whether cloning
	 * ends from the dialog's own button or from the clone confirmation.
	 */
	Dialog cloningDialog = null;
	
	/**
	 * When true, onCreate looks up no diode drawables and blinkDiode does nothing.
	 */
	boolean domActivity = false;
	/**
	 * Drawable resource ids for the unlit and lit diode picture, built from the type's diode icon
	 * name plus a suffix; getIdentifier gives 0 when no drawable has that name. RNK02 and RNK04
	 * swap them per button in buttonPressed and buttonReleased.
	 */
	int diodeOff, diodeOn;
	/**
	 * Timer of the latest blink; blinkDiode cancels the previous one before making a new one, and
	 * BlinkOffTask cancels it once it has fired.
	 */
	Timer timer;
	/**
	 * The transmitter picture, found by R.id.nadajnikImage after the final layout is set;
	 * blinkDiode switches it to the lit diode drawable.
	 */
	ImageView imageView;
	/** Presses, releases and colours are sent one at a time, in the order they were made. */
	protected static final ExecutorService sends = Executors.newSingleThreadExecutor();
	
	/**
	 * GET_FREE_KEY is entered only from buttonPressed and CLONE only from startCloning; EDIT is
	 * set by changeModeToEdit and endCloning, SEND by changeModeToSend and by newMessage after a
	 * serial reply.
	 */
	enum Mode
	{
		SEND, EDIT, CLONE, GET_FREE_KEY
	}  
	
	/**
	 * Sets a default layout, reads the list position from the intent extra "transmitterPos", and
	 * for this class and TransmitterChooseButtonActivity replaces the layout with the one for the
	 * transmitter's type before the name, diode drawables and RGB sliders are looked up. Views are
	 * found only after the final setContentView, so they belong to the layout actually shown.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{	
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_nadajnik);
	    
	    try
	    {
	    	// getExtras gives null when the intent carries no extras; the exception is then
	    	// printed and transmitterPos keeps -1.
	    	Bundle extras = getIntent().getExtras(); 
	    	transmitterPos = extras.getInt("transmitterPos" );
	    }
	    catch ( Exception e )
	    {
	    	System.out.println(e.getMessage() );
	    }
	    
	    // Only this class and TransmitterChooseButtonActivity look the transmitter up here. Any
	    // other subclass must set transmitter itself before onResume, since refreshView reads it.
	    if (getClass() == TransmitterActivity.class || getClass() == TransmitterChooseButtonActivity.class)
	    {
	    	// The position indexes the stored transmitter list directly. Types without a branch
	    	// below, such as ON_OFF, ONOFF, RGB1 and ROLETY, keep activity_nadajnik, so that
	    	// layout is where refreshView and setRGBSettings find their imageButton and seekBar
	    	// views.
	    	transmitter = Model.getInstance().getUserBase().getUserBase().getTransmitterList().get(transmitterPos); 
	    	
	    	//ustawienie widoku - tekstury itp.
		    if(transmitter.getTransmitterType() == Transmitter.Type.P257_2)
		    {
		    	setContentView(R.layout.activity_nadajnik_p257_2);
		    }
		    else if(transmitter.getTransmitterType() == Transmitter.Type.P257_4)
		    {
		    	setContentView(R.layout.activity_nadajnik_p257_4);
		    }
		    else if(transmitter.getTransmitterType() == Transmitter.Type.P256_8)
		    {
		    	setContentView(R.layout.activity_nadajnik_p256_8);
		    }
		    else if(transmitter.getTransmitterType() == Transmitter.Type.RNK02)
		    {
		    	setContentView(R.layout.activity_nadajnik_rnk02);
		    }
		    else if(transmitter.getTransmitterType() == Transmitter.Type.RNK04)
		    {
		    	setContentView(R.layout.activity_nadajnik_rnk04);
		    }
		    else if(transmitter.getTransmitterType() == Transmitter.Type.P260)
		    {
		    	setContentView(R.layout.activity_nadajnik_p260);
		    }
		    
		    // Set once here; renaming only touches button and group names, which refreshView
		    // redraws.
		    TextView nadajnikName = (TextView) findViewById(R.id.nadajnikName);
		    nadajnikName.setText(transmitter.getName());
		    
		    // With domActivity false, diodeOff and diodeOn point at the type's "_czarna" and
		    // "_czerwona" drawables; for RNK02 and RNK04 buttonPressed replaces these with
		    // numbered variants and buttonReleased restores them.
		    if (!domActivity){	
			    String nazwa = transmitter.getTransmitterType().getDiodeIconName();
			    
			    diodeOff = getResources().getIdentifier(nazwa + "_czarna", "drawable", getPackageName());
			    diodeOn = getResources().getIdentifier(nazwa + "_czerwona", "drawable", getPackageName());
			}
		    
		    // Acts only for RGB1, wiring its three sliders to sendRGB.
		    setRGBSettings();
		}
	    
	    // Looked up after the type layout is in place, so it is the same view the touch maps and
	    // blinkDiode work on.
	    imageView = (ImageView) findViewById(R.id.nadajnikImage);
	}
	
	//odswieza dane o nadajniku
	private void refreshView( )
	{
		//ustawienie nazw przycisków
		for( int i = 0; i < transmitter.getButtonNumber(); i++)
		{			
			// Button numbers are one-based and list indexes zero-based; ids are built by name, so
			// the layout must hold textButtonN for each button, textGroupN for odd N, and
			// imageButtonN for the four plain-button types.
			final int buttonNumber = i+1;
			int id = getResources().getIdentifier("imageButton" + Integer.toString(buttonNumber),"id", getPackageName());	
			if (transmitter.getTransmitterType() == Transmitter.Type.ON_OFF ||
					transmitter.getTransmitterType() == Transmitter.Type.ONOFF || 
					transmitter.getTransmitterType() == Transmitter.Type.RGB1 ||
					transmitter.getTransmitterType() == Transmitter.Type.ROLETY)
			{
				ImageView b = (ImageView) findViewById(id);
				
				// Each plain button view sends a press on ACTION_DOWN and a release on ACTION_UP;
				// returning true claims the gesture, so the later UP event is delivered to this
				// listener too.
				b.setOnTouchListener( new View.OnTouchListener() {
	                public boolean onTouch(View view, MotionEvent motionEvent) {
	                		                	
	                	if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) 
	                	{
	                		buttonPressed(buttonNumber);
	                    } 
	                	else if (motionEvent.getAction() == MotionEvent.ACTION_UP) 
	                	{
	                		buttonReleased(buttonNumber);
	                    }
	                    return true;
	                }
	            });
			}
			
			// Every button's name is written each time, so a rename shows after the next
			// refreshView.
			id = getResources().getIdentifier("textButton" + Integer.toString(buttonNumber),"id", getPackageName()); 
			TextView t = (TextView) findViewById(id);
			String tekst = transmitter.getListOfButtons().get(i).getName();
			t.setText(tekst);
			
			// Buttons come in pairs (indexes 0-1, 2-3, ...) sharing one group label; only the
			// first of each pair, even i, writes its group name, into textGroup1, textGroup3 and
			// so on. Example: four buttons fill textGroup1 from index 0 and textGroup3 from index
			// 2.
			if( i % 2 == 0 )
			{
				id = getResources().getIdentifier("textGroup" + Integer.toString(buttonNumber),"id", getPackageName());
				TextView g = (TextView) findViewById(id);
				String grupa = transmitter.getListOfButtons().get(i).getGroupName();
				g.setText(grupa);
			}	
		}
		
		// Each of these checks the type itself, so only the one matching this transmitter does
		// anything. refreshView runs on every onResume and after each rename, and each run adds
		// another one-shot layout listener and replaces the touch listener.
		setP257_2ButtonsSettings();
		setP257_4ButtonsSettings();
		setP256ButtonsSettings();
		setP260ButtonsSettings();
		setRNK02ButtonsSettings();
		setRNK04ButtonsSettings();
	}
	
	
	/**
	 * Metoda ustawia nadajnik P257-2. 
	 */
	@SuppressLint("NewApi")
	private void setP257_2ButtonsSettings()
	{
		
		// Places the labels once the picture has a size and maps touches on the picture to buttons
		// 1 and 2. height * 552 / width is the view's height in artwork units; above 982 the
		// picture is fitted to the width with empty space above and below.
		if (transmitter.getTransmitterType() == Transmitter.Type.P257_2)
		{ 
			final ImageView nadajnikImage = (ImageView) findViewById(R.id.nadajnikImage);
			ViewTreeObserver vto = nadajnikImage.getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					Log.i("wys",nadajnikImage.getHeight()+":");
					// The listener removes itself on its first call, so labels are placed once per
					// refreshView, from the first layout pass.
					nadajnikImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					
					//wymiary tej grafiki 552 x 982
					
					//widok jest wyzszy niz proporcje grafiki...
					if( nadajnikImage.getHeight() * 552.0F / nadajnikImage.getWidth() > 982 ) 
					{					
						Log.i("!=","Większa wysokosc");
						// Example for a 1080 x 2000 view: 2000 * 552 / 1080 = 1022 > 982, so wys =
						// 1080 * 982 / 552 = 1921 and polRoznicy = 39, giving label 1 a top margin
						// of 39 + 0.35 * 1921 = 711 px and text of 0.04 * 1921 = 77 px.
						float wys = nadajnikImage.getWidth() * 982.0F / 552.0F;
						float polRoznicy = ( nadajnikImage.getHeight() - wys )/2;  //polowa wolnego miejsca nad i pod grafika
						
						TextView button1 = (TextView) findViewById(R.id.textButton1);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						// Margins and text sizes are fractions of the fitted picture height, so
						// labels keep their spot on the artwork on any screen size.
						params.setMargins(0, (int)(polRoznicy + wys*0.35), 0, 0);
						button1.setLayoutParams(params);
						button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.04));
						
						TextView button2 = (TextView) findViewById(R.id.textButton2);
						params = new RelativeLayout.LayoutParams(
						        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						params.setMargins(0, (int)(polRoznicy + wys*0.39), 0, 0);
						button2.setLayoutParams(params);
						button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.04));
						
						TextView Grupa1 = (TextView) findViewById(R.id.textGroup1);
						params = new RelativeLayout.LayoutParams(
						        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						params.setMargins(0, (int)(polRoznicy + wys*0.36), 0, 0);
						Grupa1.setLayoutParams(params);
						Grupa1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.05));
					}
					else
					{
						Log.i("!=","Większa szerokosc");
						// Here the picture fills the view's height, so the view height is the
						// picture height and no vertical offset is added; horizontal centring
						// handles any space at the sides.
						float wys = nadajnikImage.getHeight();
						
						TextView button1 = (TextView) findViewById(R.id.textButton1);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						params.setMargins(0, (int)(wys*0.35), 0, 0);
						button1.setLayoutParams(params);
						button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.04));
						
						TextView button2 = (TextView) findViewById(R.id.textButton2);
						params = new RelativeLayout.LayoutParams(
						        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						params.setMargins(0, (int)(wys*0.39), 0, 0);
						button2.setLayoutParams(params);
						button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.04));
						
						TextView Grupa1 = (TextView) findViewById(R.id.textGroup1);
						params = new RelativeLayout.LayoutParams(
						        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						params.setMargins(0, (int)(wys*0.36), 0, 0);
						Grupa1.setLayoutParams(params);
						Grupa1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.05));
					}
				}
			  });
			
			// Replaces any earlier touch listener on the picture, so the map from the latest
			// refreshView is the one in effect.
			nadajnikImage.setOnTouchListener( new View.OnTouchListener() {
	             
				@SuppressLint("NewApi")
				public boolean onTouch(View view, MotionEvent motionEvent) {
					
					// Touch points become percentages of the view, then are corrected to
					// percentages of the picture when the view's shape differs from the artwork by
					// more than 25 artwork units either way (1007 and 957 around 982).
					float eventX = ( 100 * motionEvent.getX( ) / nadajnikImage.getWidth() );  //wspolrzedne zapisane w procentach
					float eventY = ( 100 * motionEvent.getY( ) / nadajnikImage.getHeight() );
					
					// Example with the same 1080 x 2000 view: the ratio 1022 exceeds 1007, so a
					// touch at y = 600 gives 100 * (600 - 39) / 1921 = 29.2, inside the 26 to 38
					// band of button 1. Between 957 and 1007 the plain view percentage is used
					// unchanged.
					if( (nadajnikImage.getHeight() * 552.0F / nadajnikImage.getWidth()) > 1007 )
					{
						float wys = nadajnikImage.getWidth() * 982.0F / 552.0F; //wysokosc grafiki wpasowanej w widok
						float polRoznicy = ( nadajnikImage.getHeight() - wys )/2;
						
						//przeliczenie na wspolrzedne grafiki w skali 0 - 100
						eventY = ( 100*(motionEvent.getY( ) - polRoznicy) / wys );
					}
					
					if( (nadajnikImage.getHeight() * 552.0F / nadajnikImage.getWidth()) < 957 )
					{
						float szer = nadajnikImage.getHeight() * 552.0F / 982.0F; //szerokosc grafiki wpasowanej w widok
						float polRoznicy = ( nadajnikImage.getWidth() - szer )/2;
						
						//przeliczenie na wspolrzedne grafiki w skali 0 - 100
						eventX = ( 100*(motionEvent.getX( ) - polRoznicy) / szer );
					}
					
					// DOWN and UP test the same bands independently, so the release goes to the
					// band where the finger lifts, which may differ from where it went down or be
					// none; other actions return false.
					switch( motionEvent.getAction( ) )
					{
						case MotionEvent.ACTION_DOWN:
						{
							
							Log.i("DOWN",":" + eventX+"   "+eventY+"   "+nadajnikImage.getWidth()+"    "+nadajnikImage.getHeight());
							
							// x between 29 and 70 percent covers both buttons; y 26 to 38 is
							// button 1 and 41 to 55 button 2, and a touch in the gap between them
							// does nothing.
							if( eventX > 29 && eventX < 70 )
							{
								if( eventY > 26 && eventY < 38 )
								{
									buttonPressed( 1 );
								}
								if( eventY > 41 && eventY < 55 ) 
								{
									buttonPressed( 2 );
								}
							}
							break;
							
						}
						case MotionEvent.ACTION_UP:
						{
							Log.i("UP",":" + eventX+"   "+eventY+"   "+nadajnikImage.getWidth()+"   "+nadajnikImage.getHeight());
							
							if( eventX > 29 && eventX < 70 )
							{
								if( eventY > 26 && eventY < 38 )
								{
									buttonReleased( 1 );
								}
								if( eventY > 41 && eventY < 55 ) 
								{
									buttonReleased( 2 );
								}
							}
							break;
						}
						default:
							return false;
					}
					return true;
				}
			});
			
			
		}
	}
	
	
	/**
	 * Metoda ustawia nadajnik RNK02. 
	 */
	@SuppressLint("NewApi")
	private void setRNK02ButtonsSettings()
	{
		
		// Same scheme as setP257_2ButtonsSettings for the 640 x 590 RNK02 artwork, with two
		// buttons stacked in the centre.
		if (transmitter.getTransmitterType() == Transmitter.Type.RNK02)
		{ 
			final ImageView nadajnikImage = (ImageView) findViewById(R.id.nadajnikImage);
			ViewTreeObserver vto = nadajnikImage.getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					Log.i("wys",nadajnikImage.getHeight()+":");
					nadajnikImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					
					//wymiary tej grafiki 640 x 590
					
					//widok jest wyzszy niz proporcje grafiki...
					if( nadajnikImage.getHeight() * 640.0F / nadajnikImage.getWidth() > 590 ) 
					{					
						Log.i("!=","Większa wysokosc");
						// Example for a 1080 x 1200 view: 1200 * 640 / 1080 = 711 > 590, so wys =
						// 1080 * 590 / 640 = 996 and polRoznicy = 102; label 1 sits at 102 + 0.30
						// * 996 = 400 px and label 2 at 102 + 0.55 * 996 = 649 px.
						float wys = nadajnikImage.getWidth() * 590.0F / 640.0F;
						float polRoznicy = ( nadajnikImage.getHeight() - wys )/2;  //polowa wolnego miejsca nad i pod grafika
						
						TextView button1 = (TextView) findViewById(R.id.textButton1);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						params.setMargins(0, (int)(polRoznicy + wys*0.300), 0, 0);
						button1.setLayoutParams(params);
						button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.05));
						
						TextView button2 = (TextView) findViewById(R.id.textButton2);
						params = new RelativeLayout.LayoutParams(
						        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						params.setMargins(0, (int)(polRoznicy + wys*0.550), 0, 0);
						button2.setLayoutParams(params);
						button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.05));
						
						TextView Grupa1 = (TextView) findViewById(R.id.textGroup1);
						params = new RelativeLayout.LayoutParams(
						        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						params.setMargins(0, (int)(polRoznicy + wys*0.42), 0, 0);
						Grupa1.setLayoutParams(params);
						Grupa1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.07));
					}
					else
					{
						Log.i("!=","Większa szerokosc");
						Log.i("!=","Większa wysokosc");
						// When the view is relatively wider, the picture fills its height, so
						// fractions of the view height are used directly.
						float wys = nadajnikImage.getHeight();
						
						TextView button1 = (TextView) findViewById(R.id.textButton1);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						params.setMargins(0, (int)(wys*0.300), 0, 0);
						button1.setLayoutParams(params);
						button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.05));
						
						TextView button2 = (TextView) findViewById(R.id.textButton2);
						params = new RelativeLayout.LayoutParams(
						        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						params.setMargins(0, (int)(wys*0.550), 0, 0);
						button2.setLayoutParams(params);
						button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.05));
						
						TextView Grupa1 = (TextView) findViewById(R.id.textGroup1);
						params = new RelativeLayout.LayoutParams(
						        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						params.setMargins(0, (int)(wys*0.42), 0, 0);
						Grupa1.setLayoutParams(params);
						Grupa1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.07));
					}
				}
			  });
			
			nadajnikImage.setOnTouchListener( new View.OnTouchListener() {
	             
				@SuppressLint("NewApi")
				public boolean onTouch(View view, MotionEvent motionEvent) {
					
					float eventX = ( 100 * motionEvent.getX( ) / nadajnikImage.getWidth() );
					float eventY = ( 100 * motionEvent.getY( ) / nadajnikImage.getHeight() );
					
					// Corrections apply beyond 25 artwork units from 590, that is above 615 or
					// below 565, the same tolerance as the P257-2 map.
					if( (nadajnikImage.getHeight() * 640.0F / nadajnikImage.getWidth()) > 615 )
					{
						float wys = nadajnikImage.getWidth() * 590.0F / 640.0F; //wysokosc grafiki wpasowanej w widok
						float polRoznicy = ( nadajnikImage.getHeight() - wys )/2;
						
						//przeliczenie na wspolrzedne grafiki w skali 0 - 100
						eventY = ( 100*(motionEvent.getY( ) - polRoznicy) / wys );
					}
					
					if( nadajnikImage.getHeight() * 640.0F / nadajnikImage.getWidth() < 565 )
					{
						float szer = nadajnikImage.getHeight() * 640.0F / 590.0F; //szerokosc grafiki wpasowanej w widok
						float polRoznicy = ( nadajnikImage.getWidth() - szer )/2;
						
						//przeliczenie na wspolrzedne grafiki w skali 0 - 100
						eventX = (  100*(motionEvent.getX( ) - polRoznicy) / szer );
					}
					
					
					
					switch( motionEvent.getAction( ) )
					{
						case MotionEvent.ACTION_DOWN:
						{
							
							
							Log.i("DOWN",":" + eventX+"   "+eventY+"   "+nadajnikImage.getWidth()+"    "+nadajnikImage.getHeight());
							
							// x between 24 and 76 percent covers the buttons; y 17 to 43 is button
							// 1 and 50 to 75 button 2, measured on the corrected coordinates so
							// they match the artwork rather than the view.
							if( eventX > 24 && eventX < 76 )
							{
								if( eventY > 17 && eventY < 43 ) 
								{
									buttonPressed( 1 );
								}
								if( eventY > 50 && eventY < 75 )
								{
									buttonPressed( 2 );
								}
							}
							break;
							
						}
						case MotionEvent.ACTION_UP:
						{
							 
							Log.i("UP",":" + eventX+"   "+eventY+"   "+nadajnikImage.getWidth()+"    "+nadajnikImage.getHeight());
							
							if( eventX > 24 && eventX < 76 )
							{
								if( eventY > 17 && eventY < 43 ) 
								{
									buttonReleased( 1 );
								}
								if( eventY > 50 && eventY < 75 ) 
								{
									buttonReleased( 2 );
								}
							}
							break;
						}
						default:
							return false;
					}
					return true;
				}
			});
			
			
		}
	}
	
	
	/**
	 * Metoda ustawia nadajnik P257-4. 
	 */
	@SuppressLint("NewApi")
	private void setP257_4ButtonsSettings()
	{
		// P257-4 uses the 552 x 982 label geometry of the P257-2 but lays four labels out in two
		// columns; each label spans the parent and is shifted to the left column by a right margin
		// of 0.25 * szer or to the right column by the same left margin.
		if(transmitter.getTransmitterType() == Transmitter.Type.P257_4)
		{
			final ImageView nadajnikImage = (ImageView) findViewById(R.id.nadajnikImage);
			ViewTreeObserver vto = nadajnikImage.getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					Log.i("wys",nadajnikImage.getHeight()+":");
					nadajnikImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					
					//widok jest wyzszy niz proporcje grafiki...
					if( nadajnikImage.getHeight() * 552.0F / nadajnikImage.getWidth() > 982 ) 
					{					
						Log.i("!=","Większa wysokosc");
						float wys = nadajnikImage.getWidth() * 982.0F / 552.0F;
						float polRoznicy = ( nadajnikImage.getHeight() - wys )/2;  //polowa wolnego miejsca nad i pod grafika
						
						Log.i("!=","Większa szerokosc");
						// The artwork fills the view's width here, so szer is that width.
						float szer = nadajnikImage.getWidth();
						
						TextView button1 = (TextView) findViewById(R.id.textButton1);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						
						// Buttons 1 and 3 take the left column (right margin), 2 and 4 the right
						// column (left margin); rows sit at 0.34 and 0.38 of the picture height,
						// matching the numbering of the touch map.
						params.setMargins(0, (int)(polRoznicy + wys*0.340 ), (int)(0.25*szer), 0);
						button1.setLayoutParams(params);
						button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.03));
						
						TextView button2 = (TextView) findViewById(R.id.textButton2);
						params = new RelativeLayout.LayoutParams(
						        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						params.setMargins((int)(0.25*szer), (int)(polRoznicy + wys*0.340), 0, 0);
						button2.setLayoutParams(params);
						button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.03));
						
						TextView button3 = (TextView) findViewById(R.id.textButton3);
						 params = new RelativeLayout.LayoutParams(
						        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						params.setMargins(0, (int)(polRoznicy + wys*0.3800), (int)(0.25*szer), 0);
						button3.setLayoutParams(params);
						button3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.03));
						
						TextView button4 = (TextView) findViewById(R.id.textButton4);
						params = new RelativeLayout.LayoutParams(
						        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						params.setMargins((int)(0.25*szer), (int)( polRoznicy + wys*0.3800), 0, 0);
						button4.setLayoutParams(params);
						button4.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.03));
						
						TextView Grupa1 = (TextView) findViewById(R.id.textGroup1);
						params = new RelativeLayout.LayoutParams(
						        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						params.setMargins( 0, (int)(polRoznicy + wys*0.3500) , 0, 0);
						Grupa1.setLayoutParams(params);
						Grupa1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.03));
						
						// Grupa2 holds textGroup3, the label of the pair formed by buttons 3 and
						// 4, which refreshView fills from index 2.
						TextView Grupa2 = (TextView) findViewById(R.id.textGroup3);
						params = new RelativeLayout.LayoutParams(
						        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						params.setMargins( 0, (int)(polRoznicy + wys*0.3800), 0, 0);
						Grupa2.setLayoutParams(params);
						Grupa2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.03));
							
					}
					else
					{
						Log.i("!=","Większa szerokosc");
						// szer is the fitted picture width when the picture fills the view height;
						// for a 1200 x 1000 view it is 1000 * 552 / 982 = 562 px, so the column
						// shift is 0.25 * 562 = 140 px.
						float szer = nadajnikImage.getHeight() * 552.0F / 982.0F; 
						float wys = nadajnikImage.getHeight();
						
						TextView button1 = (TextView) findViewById(R.id.textButton1);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						
						params.setMargins(0, (int)(wys*0.340 ), (int)(0.25*szer), 0);
						button1.setLayoutParams(params);
						button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.03));
						
						TextView button2 = (TextView) findViewById(R.id.textButton2);
						params = new RelativeLayout.LayoutParams(
						        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						params.setMargins((int)(0.25*szer), (int)( wys*0.340), 0, 0);
						button2.setLayoutParams(params);
						button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.03));
						
						TextView button3 = (TextView) findViewById(R.id.textButton3);
						 params = new RelativeLayout.LayoutParams(
						        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						params.setMargins(0, (int)( wys*0.3800), (int)(0.25*szer), 0);
						button3.setLayoutParams(params);
						button3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.03));
						
						TextView button4 = (TextView) findViewById(R.id.textButton4);
						params = new RelativeLayout.LayoutParams(
						        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						params.setMargins((int)(0.25*szer), (int)(  wys*0.3800), 0, 0);
						button4.setLayoutParams(params);
						button4.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.03));
						
						TextView Grupa1 = (TextView) findViewById(R.id.textGroup1);
						params = new RelativeLayout.LayoutParams(
						        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						params.setMargins( 0, (int)( wys*0.3500) , 0, 0);
						Grupa1.setLayoutParams(params);
						Grupa1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.03));
						
						TextView Grupa2 = (TextView) findViewById(R.id.textGroup3);
						params = new RelativeLayout.LayoutParams(
						        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						params.setMargins( 0, (int)( wys*0.3800), 0, 0);
						Grupa2.setLayoutParams(params);
						Grupa2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.03));
					}
				}
			  });
			
			nadajnikImage.setOnTouchListener( new View.OnTouchListener() {
	             
				@SuppressLint("NewApi")
				public boolean onTouch(View view, MotionEvent motionEvent) {
					
					float eventX = ( 100 * motionEvent.getX( ) / nadajnikImage.getWidth() );
					float eventY = ( 100 * motionEvent.getY( ) / nadajnikImage.getHeight() );
					
					// The touch map uses its own base size of 556 x 1016 with the 25-unit
					// tolerance, not the 552 x 982 used for placing labels.
					float bazowyH = 1016;
					float bazowyW = 556;
					
					// Example for a 1080 x 2000 view: 2000 * 556 / 1080 = 1030, not above 1041 and
					// not below 991, so x and y stay plain view percentages.
					if( nadajnikImage.getHeight() * bazowyW / nadajnikImage.getWidth() > 25 + bazowyH )
					{
						float wys = nadajnikImage.getWidth() * bazowyH / bazowyW; //wysokosc grafiki wpasowanej w widok
						float polRoznicy = ( nadajnikImage.getHeight() - wys )/2;
						eventY = ( 100*(motionEvent.getY( ) - polRoznicy) / wys );
						
						Log.i("!=","Większa wysokosc");
					}
					
					if( nadajnikImage.getHeight() * bazowyW / nadajnikImage.getWidth() < bazowyH - 25 )
					{
						float szer = nadajnikImage.getHeight() * bazowyW / bazowyH; //szerokosc grafiki wpasowanej w widok
						float polRoznicy = ( nadajnikImage.getWidth() - szer )/2;
						eventX = ( 100*(motionEvent.getX( ) - polRoznicy) / szer );
						
						Log.i("!=","Większa szerokosc");
					}
					
					
					switch( motionEvent.getAction( ) )
					{
						case MotionEvent.ACTION_DOWN:
						{
							
							Log.i("DOWN",":" + eventX+"   "+eventY+"   "+nadajnikImage.getWidth()+"    "+nadajnikImage.getHeight());
							
							// Left column x 30 to 49 holds button 1 (top row, y 26 to 37) and
							// button 3 (bottom row, y 41 to 52); right column x 51 to 70 holds 2
							// and 4. A touch in the 49 to 51 gap hits nothing.
							if( eventX > 30 && eventX < 49 )
							{
								if( eventY > 26 && eventY < 37 ) 
								{
									buttonPressed( 1 );
								}
								
								if( eventY > 41 && eventY < 52 ) 
								{
									buttonPressed( 3 );
								}
							}
							
							if( eventX > 51 && eventX < 70 ) 
							{
								if( eventY > 26 && eventY < 37 ) 
								{
									buttonPressed( 2 );
								}
								
								if( eventY > 41 && eventY < 52 )
								{
									buttonPressed( 4 );
								}
							}
							break;
						}
						case MotionEvent.ACTION_UP:
						{
							
							Log.i("UP",":" + eventX+"   "+eventY+"   "+nadajnikImage.getWidth()+"    "+nadajnikImage.getHeight());
							
							if( eventX > 30 && eventX < 49 )
							{
								if( eventY > 26 && eventY < 37 ) 
								{
									buttonReleased( 1 );
								}
								
								if( eventY > 41 && eventY < 52 ) 
								{
									buttonReleased( 3 );
								}
							}
							
							if( eventX > 51 && eventX < 70 ) 
							{
								if( eventY > 26 && eventY < 37 ) 
								{
									buttonReleased( 2 );
								}
								
								if( eventY > 41 && eventY < 52 )
								{
									buttonReleased( 4 );
								}
							}
							break;
						}
						default:
							return false;
					}
					return true;
				}
			});
			
			
		}
	}
	
	/**
	 * Metoda ustawia nadajnik RNK04. 
	 */
	@SuppressLint("NewApi")
	private void setRNK04ButtonsSettings()
	{
		// Labels for the 643 x 593 RNK04 artwork are placed in one pass with wys from the view
		// width and szer from the view height, while the touch map corrects either axis.
		if(transmitter.getTransmitterType() == Transmitter.Type.RNK04)
		{
			final ImageView nadajnikImage = (ImageView) findViewById(R.id.nadajnikImage);
			ViewTreeObserver vto = nadajnikImage.getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() 
				{
					Log.i("wys",nadajnikImage.getHeight()+":");
					nadajnikImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					
					//wymiary tej grafiki 643 x 593
					
					Log.i("!=","Większa wysokosc");
					float wys = nadajnikImage.getWidth() * 593.0F / 643.0F;
					float polRoznicy = ( nadajnikImage.getHeight() - wys )/2;  //polowa wolnego miejsca nad i pod grafika
					// szer is the width the picture would have at the full view height; it only
					// sets the column shift of 0.20 * szer.
					float szer = nadajnikImage.getHeight() * 643.0F / 593.0F; 
					
					TextView button1 = (TextView) findViewById(R.id.textButton1);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					
					params.setMargins(0, (int)(polRoznicy + wys*0.320 ), (int)(0.20*szer), 0);
					button1.setLayoutParams(params);
					button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.05));
					
					// Here button2 holds textButton3, placed in the right column of the top row,
					// and button3 holds textButton2, in the left column of the bottom row,
					// matching the touch map where 3 is top right and 2 is bottom left.
					TextView button2 = (TextView) findViewById(R.id.textButton3);
					params = new RelativeLayout.LayoutParams(
					        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins((int)(0.20*szer), (int)(polRoznicy + wys*0.320), 0, 0);
					button2.setLayoutParams(params);
					button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.05));
					
					TextView button3 = (TextView) findViewById(R.id.textButton2);
					 params = new RelativeLayout.LayoutParams(
					        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins(0, (int)(polRoznicy + wys*0.5300), (int)(0.20*szer), 0);
					button3.setLayoutParams(params);
					button3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.05));
					
					TextView button4 = (TextView) findViewById(R.id.textButton4);
					params = new RelativeLayout.LayoutParams(
					        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins((int)(0.20*szer), (int)( polRoznicy + wys*0.5300), 0, 0);
					button4.setLayoutParams(params);
					button4.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.05));
					
					TextView Grupa1 = (TextView) findViewById(R.id.textGroup1);
					params = new RelativeLayout.LayoutParams(
					        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins( 0, (int)(polRoznicy + wys*0.420) , (int)(0.20*szer), 0);
					Grupa1.setLayoutParams(params);
					Grupa1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.06));
					
					TextView Grupa2 = (TextView) findViewById(R.id.textGroup3);
					params = new RelativeLayout.LayoutParams(
					        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins((int)(0.20*szer),  (int)(polRoznicy + wys*0.420), 0, 0);
					Grupa2.setLayoutParams(params);
					Grupa2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.06));
				}
			  });
			
			nadajnikImage.setOnTouchListener( new View.OnTouchListener() {
	             
				@SuppressLint("NewApi")
				public boolean onTouch(View view, MotionEvent motionEvent) {
					
					// The touch base size matches the label artwork, 643 x 593, with the 25-unit
					// tolerance.
					float bazowyW = 643;
					float bazowyH = 593;
					
					float eventX = ( 100 * motionEvent.getX( ) / nadajnikImage.getWidth() );
					float eventY = ( 100 * motionEvent.getY( ) / nadajnikImage.getHeight() );
					
					if( nadajnikImage.getHeight() * bazowyW / nadajnikImage.getWidth() > 25 + bazowyH )
					{
						float wys = nadajnikImage.getWidth() * bazowyH / bazowyW; //wysokosc grafiki wpasowanej w widok
						float polRoznicy = ( nadajnikImage.getHeight() - wys )/2;
						eventY = ( 100*(motionEvent.getY( ) - polRoznicy) / wys );
						
						Log.i("!=","Większa wysokosc");
					}
					
					if( nadajnikImage.getHeight() * bazowyW / nadajnikImage.getWidth() < bazowyH - 25 )
					{
						float szer = nadajnikImage.getHeight() * bazowyW / bazowyH; //szerokosc grafiki wpasowanej w widok
						float polRoznicy = ( nadajnikImage.getWidth() - szer )/2;
						eventX = ( 100*(motionEvent.getX( ) - polRoznicy) / szer );
						
						Log.i("!=","Większa szerokosc");
					}
					
					
					switch( motionEvent.getAction( ) )
					{
						case MotionEvent.ACTION_DOWN:
						{
							
							Log.i("DOWN",":" + eventX+"   "+eventY+"   "+nadajnikImage.getWidth()+"    "+nadajnikImage.getHeight());
							
							// Left column x 24 to 49 holds button 1 (y 18 to 43) above button 2 (y
							// 50 to 75); right column x 50 to 76 holds 3 above 4.
							if( eventX > 24 && eventX < 49 )
							{
								if( eventY > 18 && eventY < 43 ) 
								{
									buttonPressed( 1 );
								}
								
								if( eventY > 50 && eventY < 75 ) 
								{
									buttonPressed( 2 );
								}
							}
							
							if( eventX > 50 && eventX < 76 ) 
							{
								if( eventY > 18 && eventY < 43 ) 
								{
									buttonPressed( 3 );
								}
								
								if( eventY > 50 && eventY < 75 )
								{
									buttonPressed( 4 );
								}
							}
							break;
						}
						case MotionEvent.ACTION_UP:
						{
							
							Log.i("UP",":" + eventX+"   "+eventY+"   "+nadajnikImage.getWidth()+"    "+nadajnikImage.getHeight());
							
							if( eventX > 24 && eventX < 49 )
							{
								if( eventY > 18 && eventY < 43 ) 
								{
									buttonReleased( 1 );
								}
								
								if( eventY > 50 && eventY < 75 ) 
								{
									buttonReleased( 2 );
								}
							}
							
							if( eventX > 50 && eventX < 76 ) 
							{
								if( eventY > 18 && eventY < 43 ) 
								{
									buttonReleased( 3 );
								}
								
								if( eventY > 50 && eventY < 75 )
								{
									buttonReleased( 4 );
								}
							}
							break;
						}
						default:
							return false;
					}
					return true;
				}
			});
			
			
		}
	}
	
	/**
	 * Metoda ustawia nadajnik P256-8. 
	 */
	@SuppressLint("NewApi")
	private void setP256ButtonsSettings()
	{
		// P256-8 labels are placed as if the 482 x 998 picture fills the view height, with eight
		// button labels and four group labels in two staggered columns, while touches get the full
		// two-axis correction.
		if(transmitter.getTransmitterType() == Transmitter.Type.P256_8)
		{
			final ImageView nadajnikImage = (ImageView) findViewById(R.id.nadajnikImage);
			ViewTreeObserver vto = nadajnikImage.getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() 
				{
					Log.i("wys",nadajnikImage.getHeight()+":");
					nadajnikImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					
					//wymiary tej grafiki 482 x 998
					
					Log.i("!=","Większa szerokosc");
					// Example for a 1080 x 2000 view: szer = 2000 * 482 / 998 = 966, so
					// left-column labels get a right margin of 0.26 * 966 = 251 px and
					// right-column labels a left margin of 0.24 * 966 = 231 px; label 1 sits at
					// 0.315 * 2000 = 630 px.
					float szer = nadajnikImage.getHeight() * 482.0F / 998.0F; 
					float wys = nadajnikImage.getHeight();
					
					TextView przycisk1 = (TextView) findViewById(R.id.textButton1);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					// The left column holds buttons 1, 2, 5, 6 and the right column 3, 4, 7, 8,
					// set 0.07 of the height lower; group labels textGroup1, 3, 5 and 7 sit level
					// with the first button of each pair.
					params.setMargins(0, (int)(wys*0.315), (int)(0.26*szer), 0);
					przycisk1.setLayoutParams(params);
					przycisk1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.02));
					
					TextView przycisk3 = (TextView) findViewById(R.id.textButton3);
					params = new RelativeLayout.LayoutParams(
					        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins((int)(0.24*szer), (int)(wys*0.385), 0, 0);
					przycisk3.setLayoutParams(params);
					przycisk3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.02));
					
					TextView przycisk2 = (TextView) findViewById(R.id.textButton2);
					params = new RelativeLayout.LayoutParams(
					        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins(0, (int)(wys*0.335), (int)(0.26*szer), 0);
					przycisk2.setLayoutParams(params);
					przycisk2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.02));
					
					TextView przycisk4 = (TextView) findViewById(R.id.textButton4);
					params = new RelativeLayout.LayoutParams(
					        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins((int)(0.24*szer), (int)(wys*0.405), 0, 0);
					przycisk4.setLayoutParams(params);
					przycisk4.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.02));
					
					TextView przycisk5 = (TextView) findViewById(R.id.textButton5);
					params = new RelativeLayout.LayoutParams(
					        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins(0, (int)(wys*0.465), (int)(0.26*szer), 0);
					przycisk5.setLayoutParams(params);
					przycisk5.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.02));
					
					TextView przycisk7 = (TextView) findViewById(R.id.textButton7);
					params = new RelativeLayout.LayoutParams(
					        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins((int)(0.24*szer), (int)(wys*0.535), 0, 0);
					przycisk7.setLayoutParams(params);
					przycisk7.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.02));
					
					TextView przycisk6 = (TextView) findViewById(R.id.textButton6);
					params = new RelativeLayout.LayoutParams(
					        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins(0, (int)(wys*0.485), (int)(0.26*szer), 0);
					przycisk6.setLayoutParams(params);
					przycisk6.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.02));
					
					TextView przycisk8 = (TextView) findViewById(R.id.textButton8);
					params = new RelativeLayout.LayoutParams(
					        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins((int)(0.24*szer), (int)(wys*0.555), 0, 0);
					przycisk8.setLayoutParams(params);
					przycisk8.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.02));
					
					TextView grupowy1 = (TextView) findViewById(R.id.textGroup1);
					params = new RelativeLayout.LayoutParams(
					        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins(0, (int)(wys*0.315), (int)(0.26*szer), 0);
					grupowy1.setLayoutParams(params);
					grupowy1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.03));
					
					TextView grupowy2 = (TextView) findViewById(R.id.textGroup3);
					params = new RelativeLayout.LayoutParams(
					        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins((int)(0.24*szer), (int)(wys*0.385), 0, 0);
					grupowy2.setLayoutParams(params);
					grupowy2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.03));
					
					TextView grupowy3 = (TextView) findViewById(R.id.textGroup5);
					params = new RelativeLayout.LayoutParams(
					        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins(0, (int)(wys*0.463), (int)(0.26*szer), 0);
					grupowy3.setLayoutParams(params);
					grupowy3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.03));
					
					TextView grupowy4 = (TextView) findViewById(R.id.textGroup7);
					params = new RelativeLayout.LayoutParams(
					        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins((int)(0.24*szer), (int)(wys*0.535), 0, 0);
					grupowy4.setLayoutParams(params);
					grupowy4.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(wys*0.03));
				}
			  });
			
			nadajnikImage.setOnTouchListener( new View.OnTouchListener() {
	             
				@SuppressLint("NewApi")
				public boolean onTouch(View view, MotionEvent motionEvent) {
					
					// Base size 482 x 998 with the 25-unit tolerance, the same artwork size the
					// labels use.
					float bazowyW = 482;
					float bazowyH = 998;
					
					float eventX = ( 100 * motionEvent.getX( ) / nadajnikImage.getWidth() );
					float eventY = ( 100 * motionEvent.getY( ) / nadajnikImage.getHeight() );
					
					if( nadajnikImage.getHeight() * bazowyW / nadajnikImage.getWidth() > 25 + bazowyH )
					{
						float wys = nadajnikImage.getWidth() * bazowyH / bazowyW; //wysokosc grafiki wpasowanej w widok
						float polRoznicy = ( nadajnikImage.getHeight() - wys )/2;
						eventY = ( 100*(motionEvent.getY( ) - polRoznicy) / wys );
						
						Log.i("!=","Większa wysokosc");
					}
					
					if( nadajnikImage.getHeight() * bazowyW / nadajnikImage.getWidth() < bazowyH - 25 )
					{
						float szer = nadajnikImage.getHeight() * bazowyW / bazowyH; //szerokosc grafiki wpasowanej w widok
						float polRoznicy = ( nadajnikImage.getWidth() - szer )/2;
						eventX = ( 100*(motionEvent.getX( ) - polRoznicy) / szer );
						
						Log.i("!=","Większa szerokosc");
					}
					
					
					switch( motionEvent.getAction( ) )
					{
						case MotionEvent.ACTION_DOWN:
						{
							
							Log.i("DOWN",":" + eventX+"   "+eventY+"   "+nadajnikImage.getWidth()+"    "+nadajnikImage.getHeight());
							
							//lewa kolumna przyciskow
							if( eventX > 25 && eventX < 49 )
							{
								// The left column holds 1, 2, 5, 6 from top to bottom in bands of
								// about 6 percent; the right column starts lower and holds 3, 4,
								// 7, 8, as the labels do.
								if( eventY > 26 && eventY < 32 ) 
								{
									buttonPressed( 1 );
								}
								if( eventY > 34 && eventY < 40 ) 
								{
									buttonPressed( 2 );
								}
								if( eventY > 42 && eventY < 48 ) 
								{
									buttonPressed( 5 );
								}
								if( eventY > 50 && eventY < 56 ) 
								{
									buttonPressed( 6 );
								}
							}
							
							//prawa kolumna przyciskow
							if( eventX > 51 && eventX < 74 ) 
							{
								if( eventY > 33 && eventY < 40 ) 
								{
									buttonPressed( 3 );
								}
								if( eventY > 42 && eventY < 48 ) 
								{
									buttonPressed( 4 );
								}
								if( eventY > 50 && eventY < 55 ) 
								{
									buttonPressed( 7 );
								}
								if( eventY > 57 && eventY < 64 ) 
								{
									buttonPressed( 8 );
								}
							}
							break;
						}
						case MotionEvent.ACTION_UP:
						{
							//lewa kolumna przyciskow
							if( eventX > 25 && eventX < 49 )
							{
								if( eventY > 26 && eventY < 32 ) 
								{
									buttonReleased( 1 );
								}
								if( eventY > 34 && eventY < 40 ) 
								{
									buttonReleased( 2 );
								}
								if( eventY > 42 && eventY < 48 ) 
								{
									buttonReleased( 5 );
								}
								if( eventY > 50 && eventY < 56 ) 
								{
									buttonReleased( 6 );
								}
							}
							
							//prawa kolumna przyciskow
							if( eventX > 51 && eventX < 74 ) 
							{
								if( eventY > 33 && eventY < 40 ) 
								{
									buttonReleased( 3 );
								}
								if( eventY > 42 && eventY < 48 ) 
								{
									buttonReleased( 4 );
								}
								if( eventY > 50 && eventY < 55 ) 
								{
									buttonReleased( 7 );
								}
								if( eventY > 57 && eventY < 64 ) 
								{
									buttonReleased( 8 );
								}
							}
							break;
						}
						default:
							return false;
					}
					return true;
				}
			});
			
			
		}
	}
	
	/**
	 * Metoda ustawia nadajnik P260. 
	 */
	@SuppressLint("NewApi")
	private void setP260ButtonsSettings()
	{
		// P260 gets no label placement, only a touch map: five buttons in a cross plus a colour
		// field below them that feeds obliczKolor.
		if(transmitter.getTransmitterType() == Transmitter.Type.P260)
		{
			final ImageView nadajnikImage = (ImageView) findViewById(R.id.nadajnikImage);
			nadajnikImage.setOnTouchListener( new View.OnTouchListener() {
	             
				@SuppressLint("NewApi")
				public boolean onTouch(View view, MotionEvent motionEvent) {
					
					float eventX = ( 100 * motionEvent.getX( ) / nadajnikImage.getWidth() );
					float eventY = ( 100 * motionEvent.getY( ) / nadajnikImage.getHeight() );
					
					// Base size 478 x 828 with the 25-unit tolerance.
					float bazowyH = 828;
					float bazowyW = 478;
					
					if( nadajnikImage.getHeight() * bazowyW / nadajnikImage.getWidth() > 25 + bazowyH )
					{
						float wys = nadajnikImage.getWidth() * bazowyH / bazowyW; //wysokosc grafiki wpasowanej w widok
						float polRoznicy = ( nadajnikImage.getHeight() - wys )/2;
						eventY = ( 100*(motionEvent.getY( ) - polRoznicy) / wys );
						
						Log.i("!=","Większa wysokosc");
					}
					
					if( nadajnikImage.getHeight() * bazowyW / nadajnikImage.getWidth() < bazowyH - 25 )
					{
						float szer = nadajnikImage.getHeight() * bazowyW / bazowyH; //szerokosc grafiki wpasowanej w widok
						float polRoznicy = ( nadajnikImage.getWidth() - szer )/2;
						eventX = ( 100*(motionEvent.getX( ) - polRoznicy) / szer );
						
						Log.i("!=","Większa szerokosc");
					}
					
					
					switch( motionEvent.getAction( ) )
					{
						case MotionEvent.ACTION_DOWN:
						{
							
							Log.i("DOWN",":" + eventX+"   "+eventY+"   "+nadajnikImage.getWidth()+"    "+nadajnikImage.getHeight());
							
							//lewy przycisk
							if( eventX > 28 && eventX < 39 &&
								eventY > 26 && eventY < 35 )
							{
								// Button 2 is on the left and 4 on the right of the centre row y
								// 26 to 35; the middle column x 39 to 61 holds 3 above, 1 in that
								// row and 5 below.
								buttonPressed( 2 );
							}
							
							//srodkowa kolumna przyciskow
							if( eventX > 39 && eventX < 61 ) 
							{
								if( eventY > 19 && eventY < 26 ) 
								{
									buttonPressed( 3 );
								}
								
								if( eventY > 26 && eventY < 35 )
								{
									buttonPressed( 1 );
								}
								
								if( eventY > 35 && eventY < 42 ) 
								{
									buttonPressed( 5 );
								}
							}
							
							//prawy przycisk
							if( eventX > 61 && eventX < 72 &&
								eventY > 26 && eventY < 35 )
							{
								buttonPressed( 4 );
					
							}
							
							//pole wyboru koloru
							if( eventX > 22 && eventX < 78 &&
								eventY > 46 && eventY < 78 )
							{
								// The colour field spans x 22 to 78 and y 46 to 78 percent, and
								// both are rescaled to 0..100 so obliczKolor sees a square of side
								// 100. Example: eventX 50 and eventY 62 give x = 100 * 28 / 56 =
								// 50 and y = 100 * 16 / 32 = 50, the centre.
								int x = (int)( 100 * (eventX - 22) / (78 - 22) );
								int y = (int)( 100 * (eventY - 46) / (78 - 46) );
								obliczKolor(x, y, 100);
							}
							
							break;
						}
						case MotionEvent.ACTION_UP:
						{
							
							//lewy przycisk
							if( eventX > 28 && eventX < 39 &&
								eventY > 26 && eventY < 35 )
							{
								buttonReleased( 2 );
							}
							
							//srodkowa kolumna przyciskow
							if( eventX > 39 && eventX < 61 ) 
							{
								if( eventY > 19 && eventY < 26 ) 
								{
									buttonReleased( 3 );
								}
								
								if( eventY > 26 && eventY < 35 )
								{
									buttonReleased( 1 );
								}
								
								if( eventY > 35 && eventY < 42 ) 
								{
									buttonReleased( 5 );
								}
							}
							
							//prawy przycisk
							if( eventX > 61 && eventX < 72 &&
								eventY > 26 && eventY < 35 )
							{
								buttonReleased( 4 );
					
							}
							
							break;
						}
						
						
						// Dragging inside the colour field sends a new colour on every MOVE;
						// buttons do not react to MOVE, and UP sends nothing for the field.
						case MotionEvent.ACTION_MOVE:
						{
							
							int x = (int)( 100 * ( eventX - 22) / (78 - 22) );
							int y = (int)( 100 * ( eventY - 46) / (78 - 46) );
							if( eventX  > 22 && eventX  < 78 &&
								eventY  > 46 && eventY  < 78 )
							{
								obliczKolor(x, y, 100);
							}
							
							break;
						}
						
						default:
							return false;
					}
					return true;
				}
			});
			
			
		}
	}
	
	/**
	 * Metoda ustawia suwaki RGB i obsluguje zmiane koloru w zaleznosci od ich ustawienia. 
	 */
	private void setRGBSettings()
	{
		// Only for RGB1; one listener serves all three sliders and reads all three each time, so
		// moving any one sends the full current colour.
		if (transmitter.getTransmitterType() == Transmitter.Type.RGB1) { 
	        final SeekBar barR = (SeekBar) findViewById(R.id.seekBarR);
	        final SeekBar barG = (SeekBar) findViewById(R.id.seekBarG);
	        final SeekBar barB = (SeekBar) findViewById(R.id.seekBarB);
	        
	        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
	        	 public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	        		 // Runs on every progress change, from the user or from code, so one drag
	        		 // queues many colour sends on the executor in order.
	        		 sendRGB(barR.getProgress(), barG.getProgress(), barB.getProgress());
	        	 }
	        	 public void onStartTrackingTouch(SeekBar seekBar) {}
	        	 public void onStopTrackingTouch(SeekBar seekBar) {}
	        };
	        barR.setOnSeekBarChangeListener(listener);		        
	        barG.setOnSeekBarChangeListener(listener);
	        barB.setOnSeekBarChangeListener(listener);
		}
	}
	
	
	/*
	 * Obliczanie koloru w zaleznosci od polozenia palca (wspolrzedne x i y).
	 * 
	 * x, y - wspolrzedne punktu dotyku z uwzglednieniem skali; obszar jest kwadratowy o boku size,
	 * 		  dlatego centreX = centreY
	*/
	
	void obliczKolor(int x, int y, int size)
	{
		// This rejects points outside the square 0..size on either axis. The only caller maps the
		// P260 colour field to 0..100 with size=100, so the centre is (50,50).
		if(x < 0 || x > size || y < 0 || y > size)
			return;
		
		// With x and y in range, every point falls into an axis or a quadrant branch below, so
		// each call sends a colour.
		int R = 0, G = 0, B = 0;
		
		int centreX, centreY; 
		float kat;
		int pom1, pom2;
		double as;

		//jezeli wspolrzedne punktu dotyku x lub y sa rowne wspolrzednym srodka to wartosc na sztywno
		centreX = size/2;
		// With size 100 the centre is (50, 50).
		centreY = size/2;
		
		
		// Points exactly on the vertical line get fixed colours: above the centre magenta (255, 0,
		// 255), below it and at the centre itself green (0, 255, 0), since y < centreY is false at
		// the centre.
		if (x == centreX) { //palec na Y
			if(y < centreY) { //palec powyzej srodka
				R = 255;
				G = 0;
				B = 255;
			}
			else          { //palec ponizej srodka
				R = 0;
				G = 255;
				B = 0;
			}
		}
		else
			if (y == centreY) { //palec na X
				// Points on the horizontal line: left gives (0, 128, 255), right gives (255, 128,
				// 0).
				if(x < centreX) { //palec na lewo od srodka
					R = 0;
					G = 128;
					B = 255;
				}
				else            { //palec na prawo od srodka
					R = 255;
					G = 128;
					B = 0;
				}
			}
			else {

				if(x < centreX && y < centreY) { //palec w lewym gornym rogu
					// kat is the angle in degrees between the vertical line and the line from the
					// centre to the touch, as asin of horizontal distance over distance. pom2 is
					// truncated to an int, which never falls below the whole number pom1, so the
					// asin argument stays at most 1.
					pom1 = abs(x - centreX); 
					pom2 = sqrt(pow(x - centreX,2) + pow(y - centreY,2));
					
					as = asin( ((double)pom1) / pom2);
					// 57.29577951308 is 180 / pi, turning radians into degrees.
					kat = (float)(as * 57.29577951308);
					// Example at (30, 30): pom1 = 20, pom2 = (int)sqrt(800) = 28, asin(20 / 28) =
					// 45.6 degrees, so R = 255 - round(228) = 27, G = 0, B = 255. Past 46 degrees
					// G grows by 2 per degree beyond 45, up to 90 at the horizontal.
					if(kat < 46) {
						B = 255;
						R = 255 - round(5 * kat);
						G = 0;
					}
					else {
						G = round((kat - 45) * 2);
						B = 255;
						R = 0;
					}

				}

				// Lower-left quadrant: below 46 degrees B rises by 5 per degree with G at 255;
				// from there G falls by 2 per degree beyond 45 with B at 255.
				if(x < centreX && y > centreY) { //palec w lewym dolnym rogu
					pom1 = abs(x - centreX); 
					pom2 = sqrt(pow(x - centreX,2) + pow(y - centreY,2));
					
					as = asin( ((double)pom1) / pom2);
					kat = (float)(as * 57.29577951308);
					if(kat < 46) {
						B = round(5 * kat);
						G = 255;
						R = 0;
					}
					else {
						G = 255 - round((kat - 45) * 2);
						B = 255;
						R = 0;
					}
				}
				// Upper-right quadrant mirrors the upper-left with R fixed at 255: B falls by 5
				// per degree near the vertical, then G rises by 2 per degree beyond 45.
				if(x > centreX && y < centreY) { //palec w prawym gornym rogu
					pom1 = abs(x - centreX); 
					pom2 = sqrt(pow(x - centreX,2) + pow(y - centreY,2));
					
					as = asin( ((double)pom1) / pom2);
					kat = (float)(as * 57.29577951308);
					if(kat < 46) {
						G = 0;
						B = 255 - round(5 * kat);
						R = 255;
					}
					else {
						G = round((kat - 45) * 2);
						B = 0;
						R = 255;
					}
				}
				// Lower-right quadrant: R rises by 5 per degree while G is 255, then G falls by 2
				// per degree beyond 45 with R at 255.
				if(x > centreX && y > centreY) { //palec w prawym dolnym rogu 
					pom1 = abs(x - centreX); 
					pom2 = sqrt(pow(x - centreX,2) + pow(y - centreY,2));
					
					as = asin( ((double)pom1) / pom2);
					kat = (float)(as * 57.29577951308);
					if(kat < 46) {
						G = 255;
						B = 0;
						R = round(5 * kat);
					}
					else {
						G = 255 - round((kat - 45) * 2);
						B = 0;
						R = 255;
					}
				}
			}		
		// Whichever branch ran, the colour goes through sendRGB and is queued on the executor.
		sendRGB(R, G, B);
	}

	private double asin(double arg) {
		return Math.asin(arg);
	}

	private int round(float arg) {
		return Math.round(arg);
	}

	/**
	 * sqrt and pow cast their double results to int, so distances in obliczKolor are whole
	 * numbers.
	 */
	private int sqrt(int arg) {
		return (int)Math.sqrt(arg);
	}

	private int abs(int arg) {
		return Math.abs(arg);
	}
	
	private int pow(int a, int b) {
		return (int)Math.pow(a, b);
	}

	
	
	/**
	 * Metoda wysyla informacje o ustawieniach koloru. Zostanie sprawdzone, czy pierwszy przycisk ma przypisane dane.
	 * @param r poziom czerwonej
	 * @param g poziom zielonej
	 * @param b poziom niebieskiej
	 */
	private void sendRGB(final int r,final int g,final int b)
	{
		// Logged on the calling thread, before the task is queued.
		Log.i("RGB", "R " + r + " G " + g + " B " + b);
		// Each call is queued after the sends before it, and nothing is sent until the first button
		// has press data.
		sends.execute(new Runnable() {
			public void run() {
				// The check runs on the executor thread when the task runs, not when it is queued;
				// while the first button has no press data, colours are dropped.
				if (transmitter.getListOfButtons().get(0).getPressData().length != 0)
				Model.getInstance().getConnectionThread().sendRGB(transmitter, r, g, b);
			}
		});
	}
	
	/**
	 * Pairs with setListener in onResume, so the registration lasts from resume to pause.
	 */
	@Override
	protected void onPause( )
	{
		super.onPause( );
		// The listener set in onResume is dropped while the activity is paused.
		Model.getInstance().getConnectionThread().deleteListener( );
	}
	
	@Override
	protected void onResume( )
	{
		super.onResume( );
		Model.getInstance().getConnectionThread().setListener(this );
		// Runs after the listener is set, so button names are re-read from the transmitter on
		// every resume.
		refreshView( );
	}
	
	/**
	 * Adds no items; per-button actions go through showContextMenu in edit mode.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) 
	{
	    return true;
	}
	
	/**
	 * Metoda wywolywana w odpowiedzi na wcisniecie przycisku
	 * @param buttonNumber numer przycisku
	 */
	protected void buttonPressed( int buttonNumber )
	{
		// This first part only changes visuals and runs in every mode: RNK02 and RNK04 pick
		// numbered diode drawables so the blink from sendButtonPress shows which button fired, and
		// the four plain-button types swap in the pressed "_d" picture.
		if (transmitter.getTransmitterType() == Transmitter.Type.RNK02)
		{
			if (buttonNumber == 1) //wirtualny przycisk 1
			{
			    String nazwa = transmitter.getTransmitterType().getDiodeIconName();
			    
			    diodeOff = getResources().getIdentifier(nazwa + "_czarna_1", "drawable", getPackageName());
			    diodeOn = getResources().getIdentifier(nazwa + "_czerwona_1", "drawable", getPackageName());
			}
			else
			if (buttonNumber == 2) //wirtualny przycisk 2
			{
			    String nazwa = transmitter.getTransmitterType().getDiodeIconName();
			    
			    diodeOff = getResources().getIdentifier(nazwa + "_czarna_2", "drawable", getPackageName());
			    diodeOn = getResources().getIdentifier(nazwa + "_czerwona_2", "drawable", getPackageName());
			}

		}
		
		else
		if (transmitter.getTransmitterType() == Transmitter.Type.RNK04)
		{
			if (buttonNumber == 1) //wirtualny przycisk 1
			{
			    String nazwa = transmitter.getTransmitterType().getDiodeIconName();
			    
			    diodeOff = getResources().getIdentifier(nazwa + "_czarna_1", "drawable", getPackageName());
			    diodeOn = getResources().getIdentifier(nazwa + "_czerwona_1", "drawable", getPackageName());
			}
			else
			if (buttonNumber == 2) //wirtualny przycisk 2
			{
			    String nazwa = transmitter.getTransmitterType().getDiodeIconName();
			    
			    diodeOff = getResources().getIdentifier(nazwa + "_czarna_2", "drawable", getPackageName());
			    diodeOn = getResources().getIdentifier(nazwa + "_czerwona_2", "drawable", getPackageName());
			}
			else
			if (buttonNumber == 3) //wirtualny przycisk 3
			{
			    String nazwa = transmitter.getTransmitterType().getDiodeIconName();
			    
			    diodeOff = getResources().getIdentifier(nazwa + "_czarna_3", "drawable", getPackageName());
			    diodeOn = getResources().getIdentifier(nazwa + "_czerwona_3", "drawable", getPackageName());
			}
			else
			if (buttonNumber == 4) //wirtualny przycisk 4
			{
			    String nazwa = transmitter.getTransmitterType().getDiodeIconName();
			    
			    diodeOff = getResources().getIdentifier(nazwa + "_czarna_4", "drawable", getPackageName());
			    diodeOn = getResources().getIdentifier(nazwa + "_czerwona_4", "drawable", getPackageName());
			}

		}
		
		else
		
		if (transmitter.getTransmitterType() == Transmitter.Type.ONOFF)
		{
			ImageView przycisk1 = (ImageView) findViewById(R.id.imageButton1);
			if (buttonNumber == 1) //wirtualny przycisk 1
			{
				przycisk1.setImageResource(R.drawable.sterowanie_przycisk_on_off_d);
			}

		}
		
		else
			
		if (transmitter.getTransmitterType() == Transmitter.Type.ON_OFF)
		{
			ImageView przycisk1 = (ImageView) findViewById(R.id.imageButton1);
			ImageView przycisk2 = (ImageView) findViewById(R.id.imageButton2);
			
			if (buttonNumber == 1) //wirtualny przycisk 1
			{
				przycisk1.setImageResource(R.drawable.sterowanie_przycisk_on_d);
			}
			else
			if (buttonNumber == 2) //wirtualny przycisk 2
			{
			    przycisk2.setImageResource(R.drawable.sterowanie_przycisk_off_d);
			}

		}
		
		else
			
		if (transmitter.getTransmitterType() == Transmitter.Type.ROLETY)
		{
			ImageView przycisk1 = (ImageView) findViewById(R.id.imageButton1);
			ImageView przycisk2 = (ImageView) findViewById(R.id.imageButton2);
			
			if (buttonNumber == 1) //wirtualny przycisk 1
			{
				przycisk1.setImageResource(R.drawable.sterowanie_przycisk_local_up_d);
			}
			else
			if (buttonNumber == 2) //wirtualny przycisk 2
			{
			    przycisk2.setImageResource(R.drawable.sterowanie_przycisk_local_down_d);
			}

		}
		
		else
			
		if (transmitter.getTransmitterType() == Transmitter.Type.RGB1)
		{
			ImageView przycisk1 = (ImageView) findViewById(R.id.imageButton1);
			ImageView przycisk2 = (ImageView) findViewById(R.id.imageButton2);
			
			if (buttonNumber == 1) //wirtualny przycisk 1
			{
				przycisk1.setImageResource(R.drawable.sterowanie_przycisk_on_off_d);
			}
			else
			if (buttonNumber == 2) //wirtualny przycisk 2
			{
			    przycisk2.setImageResource(R.drawable.sterowanie_przycisk_floating_d);
			}

		}
		
		
		Log.i("PRESSED", Integer.toString(buttonNumber));
		// In SEND a button with press data is sent at once; one without data starts the
		// free-serial exchange, and newMessage sends the press when the serial arrives. In
		// GET_FREE_KEY and CLONE nothing is sent.
		if( mode == Mode.SEND )
		{
			//tryb wysylania
			if( transmitter.getListOfButtons().get( buttonNumber -1 ).getPressData().length != 0 )
			{
				//wysylanie ramki dla przycisku
				sendButtonPress( transmitter.getListOfButtons().get( buttonNumber -1 ) );
			}
			else
			{
				//pobranie klucza i wyslanie sygnalu (potem)
				mode = Mode.GET_FREE_KEY;
				// Remembered so newMessage knows which button to press when GET_FREE_SERIAL comes
				// back; while mode is GET_FREE_KEY further presses and releases send nothing.
				przyciskId = buttonNumber;
				sendGetFreeSerial( );
			}
		} 
		else if( mode == Mode.EDIT )
		{
			//tryb edycji
			showContextMenu( buttonNumber );
		}
	}
	
	/**
	 * Metoda wywolywana w odpowiedzi na puszczenie przycisku
	 * @param buttonNumber numer przycisku
	 */
	protected void buttonReleased( int buttonNumber )
	{
		// RNK02 and RNK04 go back to the plain diode drawables for any button, so the release
		// blink uses the unnumbered pictures.
		if (transmitter.getTransmitterType() == Transmitter.Type.RNK02)
		{
			
		    String nazwa = transmitter.getTransmitterType().getDiodeIconName();
		    
		    diodeOff = getResources().getIdentifier(nazwa + "_czarna", "drawable", getPackageName());
		    diodeOn = getResources().getIdentifier(nazwa + "_czerwona", "drawable", getPackageName());
		}
		
		else
		if (transmitter.getTransmitterType() == Transmitter.Type.RNK04)
		{
			
		    String nazwa = transmitter.getTransmitterType().getDiodeIconName();
		    
		    diodeOff = getResources().getIdentifier(nazwa + "_czarna", "drawable", getPackageName());
		    diodeOn = getResources().getIdentifier(nazwa + "_czerwona", "drawable", getPackageName());
		}
		
		else
		if (transmitter.getTransmitterType() == Transmitter.Type.ONOFF)
		{
			ImageView przycisk1 = (ImageView) findViewById(R.id.imageButton1);
			if (buttonNumber == 1) //wirtualny przycisk 1
			{
				przycisk1.setImageResource(R.drawable.sterowanie_przycisk_on_off_g);
			}

		}
		
		else
			
		if (transmitter.getTransmitterType() == Transmitter.Type.ON_OFF)
		{
			ImageView przycisk1 = (ImageView) findViewById(R.id.imageButton1);
			ImageView przycisk2 = (ImageView) findViewById(R.id.imageButton2);
			
			if (buttonNumber == 1) //wirtualny przycisk 1
			{
				przycisk1.setImageResource(R.drawable.sterowanie_przycisk_on_g);
			}
			else
			if (buttonNumber == 2) //wirtualny przycisk 2
			{
			    przycisk2.setImageResource(R.drawable.sterowanie_przycisk_off_g);
			}

		}
		
		else
			
		if (transmitter.getTransmitterType() == Transmitter.Type.ROLETY)
		{
			ImageView przycisk1 = (ImageView) findViewById(R.id.imageButton1);
			ImageView przycisk2 = (ImageView) findViewById(R.id.imageButton2);
			
			if (buttonNumber == 1) //wirtualny przycisk 1
			{
				przycisk1.setImageResource(R.drawable.sterowanie_przycisk_local_up_g);
			}
			else
			if (buttonNumber == 2) //wirtualny przycisk 2
			{
			    przycisk2.setImageResource(R.drawable.sterowanie_przycisk_local_down_g);
			}

		}
		
		else
			
		if (transmitter.getTransmitterType() == Transmitter.Type.RGB1)
		{
			ImageView przycisk1 = (ImageView) findViewById(R.id.imageButton1);
			ImageView przycisk2 = (ImageView) findViewById(R.id.imageButton2);
			
			if (buttonNumber == 1) //wirtualny przycisk 1
			{
				przycisk1.setImageResource(R.drawable.sterowanie_przycisk_on_off_g);
			}
			else
			if (buttonNumber == 2) //wirtualny przycisk 2
			{
			    przycisk2.setImageResource(R.drawable.sterowanie_przycisk_floating_g);
			}

		}
		
		Log.i("RELEASED", Integer.toString(buttonNumber));
		// Releases are sent only in SEND; in EDIT the press has already opened the menu instead.
		if( mode == Mode.SEND )
		{
			sendButtonRelease( transmitter.getListOfButtons().get( buttonNumber -1 ) );
		}
	}
	
	/**
	 * Pokazywanie listy dialogowej
	 * @param buttonNumber numer wybranego przycisku
	 */
	private void showContextMenu( final int buttonNumber )
	{
		// Stored so a clone reply or a later free-serial reply in newMessage applies to this
		// button.
		przyciskId = buttonNumber;
		final Dialog dialog = new Dialog( this );
		dialog.setContentView( R.layout.dialog_with_list_view );
		dialog.setTitle( this.getString( R.string.nadajnik_przycisk ) + buttonNumber );
		
		// The item and icon arrays are read in parallel by index, so the icon array needs at least
		// as many entries as the item array.
		String[] menuItems = this.getResources( ).getStringArray( R.array.menu_przycisk ); 
		String[] menuIcons = this.getResources( ).getStringArray( R.array.menu_przycisk_icons );
		ListView listView = ( ListView ) dialog.findViewById( R.id.listView );
		
		List< ContextMenu > menuList = new ArrayList< ContextMenu >( );
		for( int i = 0; i < menuItems.length; i++ )
		{
			menuList.add( new ContextMenu( menuItems[ i ], menuIcons[ i ] ) );
		}
	
		ContextMenu[ ] menuData = menuList.toArray( new ContextMenu[ menuList.size( ) ] );
		ContextMenuAdapter adapter = new ContextMenuAdapter( this, R.layout.dialog_listview_item, menuData );
		listView.setAdapter( adapter );
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener( )
		{
		
			public void onItemClick( AdapterView< ? > a, View v, int position, long id )
			{
				// Positions map to fixed actions: 0 starts cloning, 1 renames the button, 2
				// renames its group; any other position only closes the dialog.
				if( position == 0 )
				{
					//klonowanie
					startCloning( );
					dialog.dismiss( );
				}
				else
				if( position == 1 )
				{
					//zmiana nazwy
					changeButtonName( buttonNumber );
					dialog.dismiss( );
				}
				else
				if( position == 2 )
				{
					//zmiana nazwy grupy
					changeButtonGroupName( buttonNumber );
					dialog.dismiss( );
				}
				dialog.dismiss( );
			}
		});
		
		dialog.show( );
	}
	
	/**
	 * Zmiana nazwy przycisku
	 * @param buttonNumber numer przycisku
	 */
	void changeButtonName( final int buttonNumber )
	{
		// Prefills the current name in a single-line field; OK saves the change, Cancel does
		// nothing.
		AlertDialog.Builder alert = new AlertDialog.Builder( this );

		alert.setTitle( this.getString( R.string.menu_nowa_nazwa ) );
		alert.setMessage( this.getString( R.string.menu_podaj_nowa_nazwe ));

		// Set an EditText view to get user input 
		final EditText input = new EditText( this );
		input.setText( transmitter.getListOfButtons( ).get( buttonNumber - 1 ).getName( ) );
		input.setSingleLine( );
		// Names are cut at 15 characters while typing.
		input.setFilters( new InputFilter[ ] { new InputFilter.LengthFilter( 15 ) } );
		alert.setView( input );

		alert.setPositiveButton( this.getString( R.string.ok ), new DialogInterface.OnClickListener( )
		{
			public void onClick( DialogInterface dialog, int whichButton )
			{
				//sprawdzenie czy zastepowany przycisk ma nazwe grupy
				if (!"".equals(transmitter.getListOfButtons().get( buttonNumber - 1 ).getGroupName()))
				{
					// When the renamed button has a group name, its partner in the pair takes its
					// own group name as its button name. Example: renaming button 3 (index 2,
					// even) sets index 3's name to index 3's group name; renaming button 4 (index
					// 3, odd) does the same for index 2.
					if((buttonNumber - 1) % 2 == 0) // indeks parzysty
					{
						// Covers a last button with no partner, as with an odd button count.
						if (transmitter.getListOfButtons().size() > buttonNumber)
						{
							transmitter.getListOfButtons().get( buttonNumber).setName( transmitter.getListOfButtons().get( buttonNumber).getGroupName() ); //przypisanie nazwy owczesnej grupy do skladowej
						}
					}
					else  // indeks nieparzysty
					{
						transmitter.getListOfButtons().get( buttonNumber - 2 ).setName(transmitter.getListOfButtons().get( buttonNumber - 2).getGroupName() ); //przypisanie nazwy owczesnej grupy do skladowej
					}
				}
				
				// Set after the partner is updated, so the renamed button keeps the typed name.
				transmitter.getListOfButtons( ).get( buttonNumber - 1 ).setName( input.getText( ).toString( ) ); //przypisanie nowej nazwy
				
				// A button still without press data asks for a free serial; przyciskId was set by
				// showContextMenu, so the reply sends a press for this button and fills the
				// transmitter data, while mode stays EDIT.
				if( transmitter.getListOfButtons( ).get( buttonNumber - 1 ).getPressData( ).length == 0 )
				{
					sendGetFreeSerial( );
				} 
				//wywolanie zapisu do bazy
				saveChanges();
				refreshView( );
			}
	
		});
		
		alert.setNegativeButton( this.getString( R.string.anuluj ), new DialogInterface.OnClickListener( )
		{
			public void onClick( DialogInterface dialog, int whichButton )
			{
			  
			}
		});
	
		alert.show( );
	
	}
	
	/**
	 * Zmiana nazwy grupy
	 * @param buttonNumber numer przycisku
	 */
	void changeButtonGroupName( final int buttonNumber )
	{
		// Same dialog shape as changeButtonName, prefilled with the button's group name.
		AlertDialog.Builder alert = new AlertDialog.Builder( this );

		alert.setTitle( this.getString( R.string.nadajnik_nowa_nazwa_grupy ) );
		alert.setMessage( this.getString( R.string.nadajnik_podaj_nowa_nazwe_grupy ) );

		// Set an EditText view to get user input 
		final EditText input = new EditText( this );
		input.setText( transmitter.getListOfButtons( ).get( buttonNumber - 1 ).getGroupName( ) );
		input.setSingleLine( );
		input.setFilters( new InputFilter[ ] { new InputFilter.LengthFilter( 15 ) } );
		alert.setView( input );

		alert.setPositiveButton( this.getString( R.string.ok ), new DialogInterface.OnClickListener( )
		{
			public void onClick( DialogInterface dialog, int whichButton )
			{
				//sprawdzanie czy dalej mamy 1 czy 2
				if( ( buttonNumber - 1 ) % 2 == 0 )
				{
					// Both buttons of the pair get the typed name, with " 1" on the first and " 2"
					// on the second. Example: typing "Salon" on button 3 sets index 2 to "Salon 1"
					// and, if it exists, index 3 to "Salon 2".
					transmitter.getListOfButtons( ).get( buttonNumber - 1 ).setGroupName( input.getText( ).toString( ) + " 1" );
					if (transmitter.getListOfButtons( ).size() > buttonNumber)
						transmitter.getListOfButtons( ).get( buttonNumber ).setGroupName( input.getText( ).toString( ) + " 2" );
				}
				else
				{
					// For the second of a pair the first is at buttonNumber - 2, so no bounds
					// check is needed here.
					transmitter.getListOfButtons( ).get( buttonNumber - 1 ).setGroupName( input.getText( ).toString( ) + " 2" );
					transmitter.getListOfButtons( ).get( buttonNumber - 2 ).setGroupName( input.getText( ).toString( ) + " 1" );
				}
				//wywolanie zapisu do bazy
				saveChanges();
				refreshView( );
			}

		});
		alert.setNegativeButton(this.getString( R.string.anuluj ), new DialogInterface.OnClickListener( )
		{
			public void onClick( DialogInterface dialog, int whichButton )
			{
			  
			}
		});
		alert.show( );
	}
	
	/**
	 * Metoda rozpoczynajaca klonowanie
	 */
	void startCloning( )
	{
		// Opens a non-cancelable progress dialog, sets CLONE and asks the connection to start
		// cloning on a new thread; the dialog is closed by endCloning, from its own button or from
		// the confirmation in newMessage.
		final Dialog dialog = new Dialog( this );
		cloningDialog = dialog;
		dialog.setContentView( R.layout.dialog_cloning );
		dialog.setTitle( this.getString( R.string.menu_klonowanie_w_toku ) );
		dialog.setCancelable( false );
		
		final ProgressBar progressBar = ( ProgressBar ) dialog.findViewById( R.id.cloningProgressBar );
		progressBar.setIndeterminate( true );
		
		android.widget.Button button = (android.widget.Button) dialog.findViewById( R.id.cloningDialogButton );
		button.setOnClickListener(new View.OnClickListener() {
		
			public void onClick( View v )
			{
				//na wypadek nie otrzymania ramki
				endCloning( );
			}
		});
		dialog.show( );
		
		// Set before the request thread starts, so presses send nothing from now until endCloning.
		mode = Mode.CLONE;
		//przekazanie info do centralki
		Thread thread = new Thread(new Runnable() {
			// Calls to the connection run off the UI thread, one new thread per call, as in
			// endCloning and sendGetFreeSerial below.
			public void run() {
				Model.getInstance().getConnectionThread().startCloning( );
			}
		});
		thread.start();
	}
	
	/**
	 * Metoda uzywana przy wysylaniu komunikatu o zakonczeniu klonowania
	 */
	private void endCloning( )
	{
		// Leaves the activity in EDIT, not SEND; editButtonClicked switches to SEND afterwards.
		przyciskId = -1;
		if( cloningDialog != null )
		{
			cloningDialog.dismiss( );
		}
		mode = Mode.EDIT;
		//przekazanie info do centralki
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Model.getInstance().getConnectionThread().endCloning( );
			}
		});
		thread.start();
	}
	
	////////////////////////////////////////////////////////
	//metody wywolujace w centralce akcje
	protected void sendGetFreeSerial( )
	{
		Log.i("sendGetFreeSerial", "");
		// Runs on a fresh thread; the answer comes later through newMessage as GET_FREE_SERIAL or
		// GET_FREE_SERIAL_ERROR.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Model.getInstance().getConnectionThread().getFreeSerial( );
			}
		});
		thread.start();
	}
	
	protected void sendButtonPress( final Button button )
	{
		// The blink is posted to the UI thread before the frame is queued; the executor keeps
		// press, release and colour frames in call order, and being static it is shared by every
		// instance of this class and its subclasses.
		blinkDiode();
		sends.execute(new Runnable() {
			public void run() {
				Model.getInstance().getConnectionThread().sendButtonPress(button);
			}
		});
	}
	
	/**
	 * Queued on the same executor as the press, so a release never overtakes the press made before
	 * it.
	 */
	protected void sendButtonRelease( final Button button )
	{
		blinkDiode();
		sends.execute(new Runnable() {
			public void run() {
				Model.getInstance().getConnectionThread().sendButtonRelease(button);
			}
		});
	}
	////////////////////////////////////////////////////////
	
	/**
	 * Przelaczanie trybu edycji
	 */
	public void editButtonClicked( View v )
	{
		// In GET_FREE_KEY or CLONE the edit button does nothing.
		if( mode == Mode.SEND )
		{
			//wejscie w tryb edycji
			changeModeToEdit( );
		}
		else if( mode == Mode.EDIT )
		{
			//wyjscie z trybu edycji
			endCloning( );
			// Must follow endCloning, which leaves mode at EDIT.
			changeModeToSend( );
		}
	}
	
	/**
	 * Metoda zmieniajaca wyglad przycisku i ustawiajaca mode na wysylanie
	 */
	private void changeModeToSend( )
	{
		ImageButton editButton = ( ImageButton ) findViewById( R.id.editButton );
		editButton.setImageResource( R.drawable.klawisz_edycja );
		mode = Mode.SEND;
	}
	
	/**
	 * Metoda zmieniajaca wyglad przycisku i ustawiajaca mode na edycje
	 */
	private void changeModeToEdit( )
	{
		ImageButton editButton = ( ImageButton ) findViewById( R.id.editButton );
		editButton.setImageResource( R.drawable.klawisz_edycja_2 );
		mode = Mode.EDIT;
	}
	
	/**
	 * Wyjscie z konkretnej aktywnosci
	 */
	public void cancelButtonClicked( View v )
	{
		//usuniecie sluchacza polaczenia
		Model.getInstance().getConnectionThread().deleteListener( );
		// The listener is removed before finish; onPause removes it again.
		finish( );
	}
	
	@Override
	public void newMessage( final Message msg )
	{
		// The superclass handles the message first.
		super.newMessage( msg );
		if( msg.getType( ) == Message.Type.GET_FREE_SERIAL )
		{
			//przypisanie nowego serialu i wyslanie sygnalu
			Log.i( "NadajnikActivity", "Nadanie nowego serialu" );
			// The frame data is given to the whole transmitter, then the pending button's press is
			// sent, mode returns to SEND unless the user is in EDIT, przyciskId is cleared and the
			// result is saved.
			transmitter.setButtonsData( msg.getFrame().getData() );
			// The press is queued before GET_FREE_KEY is left, so the release of the same touch
			// can't be sent ahead of it.
			sendButtonPress( transmitter.getListOfButtons().get( przyciskId - 1 ) );
			if( mode != Mode.EDIT )
				mode = Mode.SEND;
			przyciskId = -1;
			//zapis do bazy
			saveChanges();
		}
		else
		if( msg.getType( ) == Message.Type.GET_FREE_SERIAL_ERROR )
		{
			//komunikat, ze koniec puli
			Log.i( "NadajnikActivity", "Nadanie nowego serialu - koniec puli" );
			final TransmitterActivity activity = this;
			// Toasts are shown from the UI thread, so the message is posted there, while mode and
			// przyciskId are reset right away.
			runOnUiThread(new Runnable() {
				public void run() {
					longToast( activity.getString( R.string.nadajnik_koniec_puli ) );
				}
			  });
			// Presses work again, as after a serial was given.
			if( mode != Mode.EDIT )
				mode = Mode.SEND;
			przyciskId = -1;
		}
		else
		if( msg.getType( ) == Message.Type.GET_CLONED_KEY )
		{
			// The whole confirmation dialog is built and shown on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					byte[ ] ba = msg.getFrame().getData();
					// Bytes 0 and 1 hold the serial and are swapped for display, byte 2 is looked
					// up as a type name and byte 3 is shown as a hex button code, so the frame
					// needs at least four bytes.
					byte[ ] serial = { ba[ 1 ], ba[ 0 ] };
					String serialString = ConnectionThread.toHexString( serial );
					StringBuilder buttonString = new StringBuilder();
					String typeString = ExtaFreeType.getName( ba[ 2 ] );
					buttonString.append( String.format( "%x ", ba[ 3 ] ) );
					//odebranie ramki
									
					new AlertDialog.Builder( TransmitterActivity.this )
							.setTitle( TransmitterActivity.this.getString( R.string.nadajnik_nowy_przycisk ) )
							.setMessage( TransmitterActivity.this.getString( R.string.nadajnik_nowy_przycisk_1 ) + serialString
									+ TransmitterActivity.this.getString( R.string.nadajnik_nowy_przycisk_2 ) + buttonString
									+ TransmitterActivity.this.getString( R.string.nadajnik_nowy_przycisk_3 ) + typeString
									+ TransmitterActivity.this.getString( R.string.nadajnik_nowy_przycisk_4 ) )
							.setCancelable( false )
							.setPositiveButton( TransmitterActivity.this.getString( R.string.tak ),
									new DialogInterface.OnClickListener( )
									{
										public void onClick( DialogInterface dialog, int id )
										{
											//zapis
											if( przyciskId >= 0 )
											{
												Log.i( "NadajnikActivity", "Sklonowanie przycisku" );
												// The whole frame becomes this button's press data;
												// for RGB1 and P260 it is also passed to
												// setButtonsData for the whole transmitter.
												transmitter.getListOfButtons().get( przyciskId - 1 ).setPressData( msg.getFrame().getData() );
												if( transmitter.getTransmitterType() == Transmitter.Type.RGB1 || transmitter.getTransmitterType() == Transmitter.Type.P260) 
												{
													transmitter.setButtonsData( msg.getFrame().getData() );
												}
											}
											else
											{
												// With przyciskId at -1 no button is waiting, so
												// nothing is stored and a short toast is shown.
												shortToast( TransmitterActivity.this.getString( R.string.nadajnik_przycisk_przypisany ) );
											} 
											// endCloning closes the progress dialog and sets EDIT;
											// the save runs whether or not anything was stored.
											endCloning( );
											//zapis do bazy
											saveChanges();
											dialog.cancel( );
										}
									} ).setNegativeButton( TransmitterActivity.this.getString( R.string.nie ), new DialogInterface.OnClickListener( )
							{
								public void onClick( DialogInterface dialog, int id )
								{
									// Choosing No keeps cloning going: the progress dialog stays,
									// mode stays CLONE, and another GET_CLONED_KEY can still be
									// confirmed.
									dialog.cancel( );
								}
							} ).show( );
					
				}
			});
		}
	}
	
	/**
	 * Shows diodeOn on the transmitter picture and schedules diodeOff 200 ms later; posting to the
	 * UI thread lets it be called from newMessage as well as from touch handlers.
	 */
	public void blinkDiode() {
		if (!domActivity){
			
			runOnUiThread(new Runnable() {
				public void run() {
					imageView.setImageResource(diodeOn);
		           	// The lit drawable is shown for 200 ms, then BlinkOffTask puts back diodeOff.
		           	// Each blink makes a new Timer, and the field keeps only the latest one, so
		           	// the one before is cancelled here.
		           	if (timer != null) timer.cancel();
		           	timer = new Timer();
		        	timer.schedule(new BlinkOffTask(), 200);
					
				}
			  });
			
			
		}
	}
	public void blinkOff() {
		
		// Looks the picture up by R.id.nadajnikImage, the same view held in imageView.
		ImageView imageView = (ImageView) findViewById(R.id.nadajnikImage);
        imageView.setImageResource(diodeOff);
        Log.i("BLINK", "blinkOff");
	}
	
	class BlinkOffTask extends TimerTask {
		@Override
		public void run() {
			Log.i("Logo Timer", "Czas upłynął");
			// TimerTask runs on the timer's own thread, so the timer is stopped after its one
			// blink-off and blinkOff is posted to the UI thread.
			timer.cancel(); //Terminate the timer thread
	        runOnUiThread(new Runnable() {
				public void run() {
					blinkOff();
				}
			  });
	        
		}
	}
	
	/**
	 * Toast helpers; callers reach them on the UI thread, as newMessage does through
	 * runOnUiThread.
	 */
	public void longToast( String text )
	{
		Toast.makeText( getApplicationContext( ), text, Toast.LENGTH_LONG ).show( );
	}
	
	public void shortToast( String text )
	{
		Toast.makeText( getApplicationContext( ), text, Toast.LENGTH_SHORT ).show( );
	}

}
