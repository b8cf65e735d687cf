/*
 * Returns a fixed Persian sample sentence under the "sampleText" extra with result LANG_AVAILABLE,
 * whatever language or voice was requested. It extends Activity directly, so BaseActivity's locale
 * and permission setup do not run.
 */
package com.quadatix.rasascreenreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.quadatix.rasascreenreader.untils.Logger;

@SuppressLint("NewApi")
public class GetSampleText extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState); 
		
		Logger.d("GetSampleText", "onCreate called");
		
		Intent intent = this.getIntent();
		
		intent.getStringExtra("language");
		intent.getStringExtra("voiceName");

			String text = "سلام، این متنِ نمونه برای صدای رسا ویژن است.";

			Intent returnIntent = new Intent();

			returnIntent.putExtra("sampleText",text);

			setResult(TextToSpeech.LANG_AVAILABLE,returnIntent);
			
			finish();

	}
}
