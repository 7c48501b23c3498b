/*
 * Reuses the transmitter screen so the user can pick a button whose press code is appended to a
 * sequence. onCreate shows a prompt, hides the edit button and reads the target sequence position.
 * A pick closes the screen.
 */
package pl.bralefen.extafreeplus;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Button;
import pl.bralefen.extafreeplus.model.base.Sequence;

public class TransmitterChooseButtonActivity extends TransmitterActivity {

	/**
	 * A stored-sequence index, or -1 when the extra is absent.
	 */
	private int sequencePos;
	
	public TransmitterChooseButtonActivity() {
		sequencePos = -1;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView info = (TextView) findViewById(R.id.nadajnikName);
		info.setVisibility(TextView.VISIBLE);
		info.setText(getString(R.string.nadajnik_wybierz_przycisk));
		ImageButton edit = (ImageButton) findViewById(R.id.editButton);
		edit.setVisibility(ImageButton.GONE);
		
        try {
        	sequencePos = getIntent().getExtras().getInt("sequencePos", -1);
        } catch (Exception e) {
        	System.out.println(e.getMessage());
        }
		
	}
		
	@Override
	protected void buttonPressed(int pos) {		
		// Positions are 1-based, so pos 1 reads list index 0.
		Button button = transmitter.getListOfButtons().get(pos-1);

		// A button with no press code cannot be added, so the user is told and the screen stays
		// open.
		if (button.getPressData().length == 0) {
			Toast.makeText(this, getString(R.string.nadajnik_przycisk_bez_kodu), Toast.LENGTH_SHORT).show();
		}
		else {
			// a non-negative position selects a stored sequence, otherwise the time event's sequence is used
			Sequence seq;
			if (sequencePos > -1) seq = Model.getInstance().getUserBase().getUserBase().getSequenceList().get(sequencePos);
			else seq = Model.getInstance().getTimeEvent().getSequence();
			Button przycisk = new Button(button.getPressData(), button.getAllName(), 1, 1);
			seq.getListOfButtons().add(przycisk);
			// Only a stored sequence is saved here; for the time event's sequence nothing is saved
			// by this method.
			if (sequencePos > -1) saveChanges();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void buttonReleased(int pos) {
	}

}
