/*
 * Builds a static credits screen in which each pair of text views gets two HTML anchors whose
 * visible text is a localized "homepage" or "license" string, one for a third-party component's
 * home page and one for its license terms. Nothing here sends or reads anything over the
 * controller connection. The screen's only action is the cancel handler, which closes it.
 */
package pl.bralefen.extafreeplus;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import pl.bralefen.extafreeplus.model.connection.ConnectionListener;

public class AboutAboutSystemActivity extends ParentActivity implements
		ConnectionListener {

	/**
	 * Html.fromHtml turns each anchor into a URLSpan that is drawn as a link, but the span only
	 * reacts to taps once LinkMovementMethod is set on that TextView. That is why every setText is
	 * followed by setMovementMethod. The space after each anchor is part of the shown text.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_about_system);

		// Each ID must exist in activity_about_about_system. If it does not, findViewById returns
		// null and the following setText throws a NullPointerException.
		TextView textView = (TextView) findViewById(R.id.simpleText1);
		textView.setText(Html.fromHtml("<a href=\"http://simple.sourceforge.net\">"
				+ getString(R.string.about_homepage) + "</a> "));
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		textView = (TextView) findViewById(R.id.simpleText2);
		textView.setText(Html.fromHtml("<a href=\"http://mmapps.sourceforge.net/simplexml/license.html\">"
				+ getString(R.string.about_license) + "</a> "));
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		textView = (TextView) findViewById(R.id.fileText1);
		textView.setText(Html.fromHtml("<a href=\"https://code.google.com/p/android-file-dialog\">"
				+ getString(R.string.about_homepage) + "</a> "));
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		textView = (TextView) findViewById(R.id.fileText2);
		textView.setText(Html.fromHtml("<a href=\"http://opensource.org/licenses/BSD-3-Clause\">"
				+ getString(R.string.about_license) + "</a> "));
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		textView = (TextView) findViewById(R.id.commonsText1);
		textView.setText(Html.fromHtml("<a href=\"http://commons.apache.org\">"
				+ getString(R.string.about_homepage) + "</a> "));
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		textView = (TextView) findViewById(R.id.commonsText2);
		textView.setText(Html.fromHtml("<a href=\"http://www.apache.org/licenses\">"
				+ getString(R.string.about_license) + "</a> "));
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		textView = (TextView) findViewById(R.id.colorsText1);
		textView.setText(Html.fromHtml("<a href=\"http://android-holo-colors.com\">"
				+ getString(R.string.about_homepage) + "</a> "));
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		textView = (TextView) findViewById(R.id.colorsText2);
		textView.setText(Html.fromHtml("<a href=\"http://creativecommons.org/licenses/by/3.0\">"
				+ getString(R.string.about_license) + "</a> "));
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		textView = (TextView) findViewById(R.id.ipText1);
		textView.setText(Html.fromHtml("<a href=\"http://savannah.nongnu.org/projects/lwip\">"
				+ getString(R.string.about_homepage) + "</a> "));
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		textView = (TextView) findViewById(R.id.ipText2);
		textView.setText(Html.fromHtml("<a href=\"http://lwip.wikia.com/wiki/License\">"
				+ getString(R.string.about_license) + "</a> "));
		textView.setMovementMethod(LinkMovementMethod.getInstance());

	}

	/**
	 * Takes a single View, the signature a click handler named in layout XML needs. finish() drops
	 * this screen and returns to the one under it.
	 */
	public void cancelButtonClicked(View view) {
		finish();
	}

}
