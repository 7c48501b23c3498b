/*
 * Reuses the house transmitter screen as a button picker: the title asks for a button and the edit
 * button is hidden. A press on a button with press data appends a new Button holding that data and
 * name to a sequence, then finishes the activity. The target is the user base sequence at
 * sequencePos when that extra is given, and it is saved at once; otherwise it is the model's time
 * event sequence. Releases are ignored, so button touches send no codes.
 */
package pl.bralefen.extafreeplus;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Button;
import pl.bralefen.extafreeplus.model.base.Sequence;

public class HouseChooseButtonActivity extends HouseActivity {

	/**
	 * -1 means no sequence index; getInt's default below keeps that value when the key is missing.
	 */
	private int sequencePos = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		TextView nadajnikName = (TextView) findViewById(R.id.nadajnikName);
		nadajnikName.setVisibility(TextView.VISIBLE);
		nadajnikName.setText(this.getString(R.string.nadajnik_wybierz_przycisk));

		ImageButton editButton = (ImageButton) findViewById(R.id.editButton);
		editButton.setVisibility(ImageButton.GONE);
		
		//***POBRANIE WSZYSTKICH DANYCH
		try {
			Bundle extras = getIntent().getExtras();
			this.sequencePos = extras.getInt("sequencePos", -1);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	@Override
	protected void buttonPressed(int button) {
		
		Button przycisk = this.transmitter.getListOfButtons().get(button - 1);
		
		// An empty button only shows a toast, and the picker stays open for another choice.
		if (przycisk.getPressData().length == 0) {
			//przycisk pusty

			Toast.makeText(this, getString(R.string.nadajnik_przycisk_bez_kodu), Toast.LENGTH_SHORT).show();
		
		} else {
			//przycisk ma swoje kody
			Sequence seq;
			
			if(this.sequencePos > -1){
				seq = Model.getInstance().getUserBase().getUserBase().getSequenceList().get(sequencePos);
			}else{
				seq = Model.getInstance().getTimeEvent().getSequence();
			}
			
			// A new Button object is added rather than przycisk itself, built from the picked
			// button's press data and getAllName().
			Button przycisk1 = new Button(przycisk.getPressData(), przycisk.getAllName(),
					1, 1);
			
			seq.getListOfButtons().add(przycisk1);
			
			//jesli to wybor przycisku z istniejacej sekwencji
			if(this.sequencePos > -1){
				// Only an existing sequence is saved here; the time event sequence is not saved by
				// this class.
				this.saveChanges();
			}
			
			// RESULT_CANCELED is returned even after a button was added.
			this.setResult(RESULT_CANCELED);
			this.finish();
		}
	}
	
	@Override
	protected void buttonReleased(int button) {
	}
}
