/*
 * Static wrapper over the CPersianTTS engine that turns text into PCM bytes. Constructing an
 * instance records a "/Data/" folder under the app's files directory, then initialises the engine
 * with the app key, user ID and SIM count. GetPersionVoice sets pitch and speaker, then speaks
 * through FN_Speak, which normalises the text and reapplies speed and volume from settings. It
 * then zeroes the start of the buffer. The five-argument overload resamples when the requested
 * rate differs from the global one.
 */
package com.quadatix.rasascreenreader;

import android.content.Context;
import android.os.Build;

import com.quadatix.gataresample.CGataResample;
import com.quadatix.gatatts.CPersianTTS;
import com.quadatix.rasascreenreader.untils.LanguageUtils;
import com.quadatix.rasascreenreader.untils.Logger;
import com.quadatix.rasascreenreader.untils.Setting;
import com.quadatix.rasascreenreader.untils.StrUtils;

import java.util.Arrays;

public class CGataTTS {

 private String gDataDirectory="";
 private Context gContext;

    public CGataTTS(Context aContext){

		try{

			gDataDirectory = aContext.getFilesDir().getAbsolutePath() +  "/Data/";
			
			PublicVals.setPathDatas(gDataDirectory);

			// gContext is assigned before init() because init passes it to CPersianTTS.init. Any
			// exception in these steps is caught without logging.
			gContext=aContext;
			
			init();

		}catch(Exception e){

		}
	}
	
    public static int FN_ReCreateUserDic(String aPath, String aDicFile , int aUserLexicon){
        return CPersianTTS.recreateUserDic( aUserLexicon,aPath,  aDicFile);
    }

	//--------------------------------------------------------
	public static void FN_SetSpeed(int aSpeed){
		CPersianTTS.setSpeed(aSpeed);
	}
    public static void FN_SetPitch(int aPitch){
        CPersianTTS.setPitch(aPitch);
    }
	public static void FN_SetVolume(float aVolume){
		CPersianTTS.setVolume(PublicVals.CalculateVolume(aVolume));
	}

	public static void FN_SetSpeakerVoice(int aVoice){
        CPersianTTS.setSpeakerVoice(aVoice);
	}

    public static void FN_SetSampleRate(int aSampleRate){
        CPersianTTS.setSampleRate(aSampleRate);
    }


	public static byte[] FN_Speak(String aText){
		Logger.d("FN_Speak","Speed:"+PublicVals.getSettings().getTTS_Speed() + "  Text:"+aText);
		String text=LanguageUtils.cleanAndNormalizeText(aText);

		// Speed and volume are read from settings on every call, so they replace the speed 0 set
		// in init and any earlier FN_SetSpeed value.
		FN_SetSpeed(PublicVals.getSettings().getTTS_Speed());
		FN_SetVolume(PublicVals.getSettings().getVolume());
		return	CPersianTTS.speak(text);
	}




	public static String FN_GetDeviceProperty(){
		return CPersianTTS.getDeviceProperty() + " ===>>> "+CGataTTS.getAndroidVersion();
	}
	public static String FN_GetPhonetic(String aText){

		return CPersianTTS.getPhonetic(aText);
	}
	private void init(){
        try {
            String aClientKey = PublicVals.getSettings().getUserID();

            CPersianTTS.init(gContext , PublicVals.getAppKey(), aClientKey, Utils.getSimCount(), "1.0.0");
            FN_SetSpeed(0);
        }catch (Exception ex){
            Logger.d("CGataTTS", "Engine init failed: " + ex);
        }

	}
	/**
	 * Example: "Android 13 (API 33)", which FN_GetDeviceProperty appends after " ===>>> ".
	 */
	private static  String getAndroidVersion() {
		String release = Build.VERSION.RELEASE;
		int sdkVersion = Build.VERSION.SDK_INT;
		StringBuilder sb = new StringBuilder();
		sb.append("Android " + release + " (API ");
		sb.append(sdkVersion);
		sb.append(")");
		return sb.toString();
	}
	public byte[] GetPersionVoice(String str,int aSpeed,int aPitch,int aSampleRate) {
		// Empty input, a null engine result or any exception each yield an empty array, so this
		// overload never returns null.
		if (StrUtils.isEmptyString(str))
			return new byte[0];

		try {
			PublicVals.SpeechRateToPersionRate(aSpeed);
			FN_SetPitch(PublicVals.SpeechPitchToPersionRate(aPitch));
			// The fourth argument is passed on as the speaker voice, and newlines become periods
			// before speaking.
			FN_SetSpeakerVoice(aSampleRate);
			byte[] pcmdata = FN_Speak(str.replace("\n", "."));
			
			// Math.min keeps the zeroing inside short buffers. A 50-byte result has all 50 bytes
			// cleared, while a 4000-byte one has only the first 128 cleared.
			if (pcmdata == null)
				return new byte[0];

			// Silence the first 128 bytes of the generated audio
			Arrays.fill(pcmdata, 0, Math.min(128, pcmdata.length), (byte) 0);
			
			return pcmdata;
		} catch (Exception ex) {
			return new byte[0];
		}
	}

	public byte[] GetPersionVoice(String aStr, int aSpeed, int aPitch, Setting aSetting, int aSampleRate) {
		Logger.d("GetPersionVoice","Speed:"+aSpeed + " aPitch:" + aPitch + " aSampleRate:"+aSampleRate + " getGlobalSmpelRateFAR:" + PublicVals.getGlobalSmpelRateFAR()+ " aStr:"+aStr);

		byte[] pcmdata = GetPersionVoice(aStr, aSpeed, aPitch, aSetting.getSpeakerID());
		if (pcmdata != null && pcmdata.length > 0) {
			// Converts from the engine's global rate to aSampleRate, using the resample quality
			// from settings, only when the two rates differ. An empty result skips this step.
			if(aSampleRate != PublicVals.getGlobalSmpelRateFAR())
				pcmdata = CGataResample.resample(pcmdata, PublicVals.getGlobalSmpelRateFAR(), aSampleRate, PublicVals.getSettings().getResampleQuality());
		}
		return pcmdata;
	}

     public boolean isLock(){
         // True only when checkLock returns exactly 1.
         return  CPersianTTS.checkLock()==1;
    }

}
