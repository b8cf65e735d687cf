/*
 * Answers the engine's voice-data check. After BaseActivity setup it reports three voice tags as
 * available and none as unavailable, sets CHECK_VOICE_DATA_PASS and closes at once, without
 * looking at any file.
 */
package com.quadatix.rasascreenreader;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;

public class CheckVoiceData extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		Intent returnIntent = new Intent();

		ArrayList<String> avail_list = new ArrayList<String>();

		avail_list.add("eng-USA");
		avail_list.add("fa-IR");
		avail_list.add("fas-IRN");
		
		ArrayList<String> unavail_list = new ArrayList<String>();

		returnIntent.putStringArrayListExtra(
				TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES,
				avail_list);
		
		returnIntent.putStringArrayListExtra(
				TextToSpeech.Engine.EXTRA_UNAVAILABLE_VOICES,
				unavail_list);

		setResult(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, returnIntent);

		finish();

	}
}
