/*
 * Opens a phone call, a mail chooser or an SMS composer filled from the chosen section's settings,
 * picked by the "subtype" extra, and logs a visit for that section's id. When the launched screen
 * returns, tab and drawer-menu apps reopen ModuleLauncher at section 0, and this activity then
 * always finishes.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class ClickToController extends Activity {
	private int section_pos;
	private MainConfig appState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle b = getIntent().getExtras();
		section_pos = b.getInt("section_pos");

		appState = Utils.getAppConfig(this);
		final String subtype = b.getString("subtype");

		// An unknown subtype launches nothing, but the event is still registered.
		if (subtype.equals("call")) {
			final Intent i = new Intent(Intent.ACTION_CALL);
			i.setData(Uri.parse("tel:"
					+ appState.getWs().getSections().get(section_pos)
							.getPhone()));
			startActivityForResult(i, 1);
		} else if (subtype.equals("mail")) {
			final Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(
					Intent.EXTRA_EMAIL,
					new String[] { appState.getWs().getSections()
							.get(section_pos).getMailTo() });
			i.putExtra(Intent.EXTRA_SUBJECT,
					appState.getWs().getSections().get(section_pos)
							.getMailSubject());
			i.putExtra(Intent.EXTRA_TEXT,
					appState.getWs().getSections().get(section_pos)
							.getMailBody());
			// Offers the apps that handle the rfc822 mail type in a chooser.
			startActivityForResult(Intent.createChooser(i, ""), 1);
		} else if (subtype.equals("sms")) {
			final Intent i = new Intent(
					android.content.Intent.ACTION_SENDTO,
					Uri.parse("sms:"
							+ appState.getWs().getSections().get(section_pos)
									.getSmsTo()));
			i.putExtra("sms_body",
					appState.getWs().getSections().get(section_pos).getSmsText());
			startActivityForResult(i, 1);
		}

		new AsyncEventRegister(this, "sectionID", appState.getWs()
				.getSections().get(section_pos).getSectionID()).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is used for all three subtypes, so any of them returning leads here.
		if (requestCode == 1) {
			if (appState.getWs().getConfig().getMenuType().equals("0")
					|| appState.getWs().getConfig().getMenuType().equals("4")) {
				final Intent intent = new Intent(ClickToController.this,
						ModuleLauncher.class);
				final Bundle bundle = new Bundle();
				bundle.putInt("section_pos", 0);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (appState.wasInBackground) {
		}
		// Pairs with starting the timer in onPause.
		appState.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		appState.startActivityTransitionTimer();
	}
}
