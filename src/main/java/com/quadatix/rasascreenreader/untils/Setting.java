/*
 * Keeps the app's settings as in-memory fields that mirror two SharedPreferences stores. Speech,
 * call, SMS, announcement and feature settings live in a plain store, and account and license data
 * live in an EncryptedSharedPreferences store. The constructor opens both stores, and init copies
 * every stored value into the fields; for a key never written it falls back to the field's current
 * value or to a literal. Every setter changes one field and then calls save, which writes all
 * fields back and re-reads them through loadSettings. Two static helpers build the master key
 * before a Setting is created: one tests it, and the other prepares it, wiping the encrypted file
 * if the first attempt fails.
 */
package com.quadatix.rasascreenreader.untils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import ai.onnxruntime.SharedHelpers;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Each new Setting opens its handles on the same preference files and loads all values into its
 * own fields. Two instances therefore hold separate in-memory copies, and one sees the other's
 * changes only after it reloads.
 */
public class Setting {
    /**
     * Plain store in the file "gata_rasa_setting". It holds every non-account setting, and it also
     * receives any account value whose encrypted write threw.
     */
    private SharedPreferences sharedPreferences;
    // Secure storage for sensitive user data
    private SharedPreferences securePreferences;
    /**
     * The initial values below act as first-run defaults. init passes most fields as their own
     * default, so a key never written leaves the field at its initializer.
     */
    private boolean gWelcomeMessage = true;
    private boolean gNotSpeakInSilentMode = false;
    private boolean gSpeakOnlyWithHeadphone = false;
    /**
     * Has no initializer, so it is null until init runs.
     */
    private String secondaryTTs;
    private int gTTS_Speed = 1;
    private int gSpeakerID = 0;
    private float gVolume = 50.0f;
    private int gSilentTTS = 0;
    private String gLocale = "fa";
    private boolean gReadIncomingCall = false;
    private int gReadIncomingCallCount = 2;
    private int gReadIncomingCallInterval = 5;
    private boolean gReadIncomingCallAnnounceCallDuration = false;
    private boolean gReadIncomingSMS = false;
    private String gReadIncomingSMS_First_Message = "از";
    private boolean gReadIncomingSMS_Text = true;
    private String gReadIncomingSMS_Before_Text_Message = "که میگه";
    private int gSilentHours = 0;
    private boolean gFirstInstallRun = true;
    private String gApplicationVersion = "";
    private boolean gAuto_Announcement_Enabled = false;
    private int gAuto_Announcement_MODE = 0;
    private int gAuto_Announcement_INTERVAL = 0;
    private boolean gReadChargeState = false;
    private boolean gReadInternetState = false;
    private boolean gReadNotifications = false;
    private boolean gVoiceAssistant = false;
    /**
     * Stored code for number reading: 0 is rnContext, 1 is rnPersian and 2 is rnEnglish in
     * LanguageUtils.ReadNumber.
     */
    private int gReadNumberState = 0;
    private int gPunctuationState = 3;
    private boolean chSayEmoji = true;
    private boolean chPackageChangeReceiver = true;
    private boolean chResample = true;
    private int ResampleState = 1;
    private int ResampleQuality = 5;
    private boolean chSayPasokh = false;
    private String gPasokhDastyar = "بله";
    private boolean chSayTime = true;
    private boolean chSayDate = true;
    private boolean chSaySharj = true;
    private boolean chSayLocation = false;
    private boolean chSayHelp = false;
    private String et_help_phone_number = "";
    private boolean chSayPhoto = false;
    private boolean chVoiceCommand = false;
    private boolean chVibrator = false;
    private boolean gSpeakerVerificationEnabled = false;
    private int gReadShakeState = 0;
    /**
     * The fields from here to the end of the list are account data. They are read through
     * getSecure* and written through putSecure*.
     */
    private boolean gUserExist = false;
    private boolean gUserEshterakState = false;
    private int gUserDaysLeft = 0;
    private String gUserPhoneNumber = "";
    private String gUseremail = "";
    private String gUserSessionToken = "";
    private String gUserID = "";
    private String gUserStartLicenseDate = "";
    private String gUserEndLicenseDate = "";
    private String gUser_Name = "";
    private String gUser_Family = "";
    private String gUser_BirthDate = "";

    /**
     * PublicVals.getContext() must return a usable context, because both stores are opened from
     * it. initPreferences sets both handles first, so init's null checks skip re-creation and go
     * straight to loading values.
     */
    public Setting() {
        initPreferences(PublicVals.getContext());
        init();
    }
    
    /**
     * Initialize secure shared preferences with encryption
     * @param context Application context
     * @return Encrypted SharedPreferences instance
     */
    private SharedPreferences createEncryptedSharedPreferences(Context context) {
        // MasterKey.Builder creates the key in the Android keystore on first use and returns the
        // existing key afterwards. EncryptedSharedPreferences then encrypts key names
        // deterministically with AES256_SIV, so lookups by name still work, and encrypts values
        // with AES256_GCM.
        try {
            // Create or retrieve the master key for encryption
            MasterKey.Builder masterKeyBuilder = new MasterKey.Builder(context);
            masterKeyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
            
            MasterKey masterKey = masterKeyBuilder.build();
            
            // The file name must match the one prepareSecureStorage clears by name, or that wipe
            // would miss the encrypted entries.
            return EncryptedSharedPreferences.create(
                context,
                "gata_rasa_secure",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            // On failure the account data goes to a separate plain file. Entries already written
            // to "gata_rasa_secure" are not reachable through this handle, so keys absent from the
            // fallback return the defaults passed to getSecure*.
            e.printStackTrace();
            // Fallback to default shared preferences if encryption fails
            return context.getSharedPreferences("gata_rasa_secure_fallback", Context.MODE_PRIVATE);
        }
    }
    
    /**
     * Safe method to get boolean from secure preferences
     */
    private boolean getSecureBoolean(String key, boolean defaultValue) {
        // Any exception from the read is swallowed and the caller's default is returned, for
        // example a ClassCastException when the key holds another type. This way one unreadable
        // entry cannot stop init from loading the rest.
        try {
            return securePreferences.getBoolean(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }
    
    /**
     * Safe method to get int from secure preferences
     */
    private int getSecureInt(String key, int defaultValue) {
        // Same contract as getSecureBoolean, for ints. UserDaysLeft is its only caller.
        try {
            return securePreferences.getInt(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }
    
    /**
     * Safe method to get string from secure preferences
     */
    private String getSecureString(String key, String defaultValue) {
        // Same contract, used for the nine string account fields. Each caller passes the field's
        // current value as the default.
        try {
            return securePreferences.getString(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Loads every field from the stores and overwrites the in-memory values. It runs from the
     * constructor and, through loadSettings, at the end of every save. The null checks let it open
     * the stores itself if it is called before initPreferences.
     */
    private void init() {
        if (sharedPreferences == null) {
            sharedPreferences = PublicVals.getContext().getSharedPreferences(
                    "gata_rasa_setting",
                    Context.MODE_PRIVATE
            );
        }
        
        // Initialize secure preferences if not already initialized
        if (securePreferences == null) {
            securePreferences = createEncryptedSharedPreferences(PublicVals.getContext());
        }
        
        // Each read passes the field's current value as default. On a fresh install the
        // initializer stands, and on a reload after save the value just written comes back either
        // way.
        gWelcomeMessage = sharedPreferences.getBoolean("WelcomeMessage", gWelcomeMessage);
        gSpeakOnlyWithHeadphone = sharedPreferences.getBoolean("SpeakOnlyWithHeadphone", gSpeakOnlyWithHeadphone);
        gNotSpeakInSilentMode = sharedPreferences.getBoolean("NotSpeakInSilentMode", gNotSpeakInSilentMode);
        // Unlike most reads, this one defaults to a literal, so an absent key replaces the null
        // initializer with an empty string.
        secondaryTTs = sharedPreferences.getString("secondaryTTs", "");
        gLocale = sharedPreferences.getString("locale", gLocale);
        gSpeakerID = sharedPreferences.getInt("SpeakerID", gSpeakerID);
        gTTS_Speed = sharedPreferences.getInt("TTS_Speed", gTTS_Speed);
        gVolume = sharedPreferences.getFloat("Volume", gVolume);
        gSilentTTS = sharedPreferences.getInt("SilentTTS", gSilentTTS);
        gReadIncomingCall = sharedPreferences.getBoolean("ReadIncomingCall", gReadIncomingCall);
        gReadIncomingCallCount = sharedPreferences.getInt("ReadIncomingCallCount", gReadIncomingCallCount);
        gReadIncomingCallInterval = sharedPreferences.getInt("ReadIncomingCallInterval", gReadIncomingCallInterval);
        gReadIncomingCallAnnounceCallDuration = sharedPreferences.getBoolean("ReadIncomingCallAnnounceCallDuration", gReadIncomingCallAnnounceCallDuration);
        gReadIncomingSMS = sharedPreferences.getBoolean("ReadIncomingSMS", gReadIncomingSMS);
        gReadIncomingSMS_First_Message = sharedPreferences.getString("gReadIncomingSMS_First_Message", gReadIncomingSMS_First_Message);
        gReadIncomingSMS_Text = sharedPreferences.getBoolean("gReadIncomingSMS_Text", gReadIncomingSMS_Text);
        gReadIncomingSMS_Before_Text_Message = sharedPreferences.getString("gReadIncomingSMS_Before_Text_Message", gReadIncomingSMS_Before_Text_Message);
        gSilentHours = sharedPreferences.getInt("gSilentHours", gSilentHours);
        gFirstInstallRun = sharedPreferences.getBoolean("gFirstInstallRun", gFirstInstallRun);
        gApplicationVersion = sharedPreferences.getString("gApplicationVersion", gApplicationVersion);
        gAuto_Announcement_Enabled = sharedPreferences.getBoolean("gAuto_Announcement_Enabled", gAuto_Announcement_Enabled);
        gAuto_Announcement_MODE = sharedPreferences.getInt("gAuto_Announcement_MODE", gAuto_Announcement_MODE);
        gAuto_Announcement_INTERVAL = sharedPreferences.getInt("gAuto_Announcement_INTERVAL", gAuto_Announcement_INTERVAL);
        gReadChargeState = sharedPreferences.getBoolean("ReadChargeState", gReadChargeState);
        gReadInternetState = sharedPreferences.getBoolean("ReadInternetState", gReadInternetState);
        gReadNotifications = sharedPreferences.getBoolean("ReadNotifications", gReadNotifications);
        gVoiceAssistant = sharedPreferences.getBoolean("VoiceAssistant", gVoiceAssistant);
        gReadNumberState = sharedPreferences.getInt("ReadNumber", gReadNumberState);
        // The stored code is converted back to an enum and pushed into LanguageUtils on every
        // load. Number reading therefore follows the stored code after construction and after each
        // save, without the caller doing it.
        LanguageUtils.setReadNumber(getReadNumberState());
        gPunctuationState = sharedPreferences.getInt("PunctuationState", gPunctuationState);
        chSayEmoji = sharedPreferences.getBoolean("SayEmoji", chSayEmoji);
        chPackageChangeReceiver = sharedPreferences.getBoolean("PackageChangeReceiver", chPackageChangeReceiver);
        chResample = sharedPreferences.getBoolean("Resample", chResample);
        ResampleState = sharedPreferences.getInt("ResampleState", ResampleState);
        ResampleQuality = sharedPreferences.getInt("ResampleQuality", ResampleQuality);
        // From here, several reads pass a literal instead of the field as default. For these keys
        // an absent entry yields the literal, whatever the field's initializer is.
        chSayPasokh = sharedPreferences.getBoolean("chSayPasokh", false);
        gPasokhDastyar = sharedPreferences.getString("PasokhDastyar", gPasokhDastyar);
        chSayDate = sharedPreferences.getBoolean("chSayDate", true);
        chSaySharj = sharedPreferences.getBoolean("chSaySharj", true);
        chSayLocation = sharedPreferences.getBoolean("chSayLocation", true);
        chSayHelp = sharedPreferences.getBoolean("chSayHelp", false);
        et_help_phone_number = sharedPreferences.getString("et_help_phone_number", "");
        chSayTime = sharedPreferences.getBoolean("chSayTime", true);
        chSayPhoto = sharedPreferences.getBoolean("chSayPhoto", true);
        chVoiceCommand = sharedPreferences.getBoolean("chVoiceCommand", false);
        chVibrator = sharedPreferences.getBoolean("chVibrator", false);
        gSpeakerVerificationEnabled = sharedPreferences.getBoolean("SpeakerVerificationEnabled", false);
        gReadShakeState = sharedPreferences.getInt("ReadShakeState", gReadShakeState);
        // Sensitive user data comes from secure preferences
        gUserExist = getSecureBoolean("UserExist", gUserExist);
        // Each sensitive field is read on its own, so a failure on one key returns that field's
        // default while the others still load.
        gUserEshterakState = getSecureBoolean("UserEshterakState", gUserEshterakState);
        gUserDaysLeft = getSecureInt("UserDaysLeft", gUserDaysLeft);
        gUserPhoneNumber = getSecureString("UserPhoneNumber", gUserPhoneNumber);
        gUseremail = getSecureString("Useremail", gUseremail);
        gUserSessionToken = getSecureString("UserSessionToken", gUserSessionToken);
        gUserID = getSecureString("UserID", gUserID);
        gUserStartLicenseDate = getSecureString("UserStartLicenseDate", gUserStartLicenseDate);
        gUserEndLicenseDate = getSecureString("UserEndLicenseDate", gUserEndLicenseDate);
        gUser_Name = getSecureString("User_Name", gUser_Name);
        gUser_Family = getSecureString("User_Family", gUser_Family);
        gUser_BirthDate = getSecureString("User_BirthDate", gUser_BirthDate);
    }

    /**
     * Opens both stores unconditionally and replaces any handles already held. Only the
     * constructor calls it.
     */
    private void initPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences(
                "gata_rasa_setting",
                Context.MODE_PRIVATE
        );
        // Create encrypted preferences with explicit error handling
        securePreferences = createEncryptedSharedPreferences(context);
    }

    /**
     * Reports only whether the master key can be built or fetched. It does not open the encrypted
     * file, so a true result says nothing about whether stored entries decrypt. Any exception type
     * counts as not ready.
     */
    public static boolean isSecureStorageReady(Context context) {
        try {
            MasterKey.Builder masterKeyBuilder = new MasterKey.Builder(context);
            masterKeyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
            masterKeyBuilder.build(); // Just test if we can build the key
            return true;
        } catch (Exception e) {
            SharedHelpers.logError(e, new StringBuilder("Secure storage not ready: "), "Setting");
            return false;
        }
    }

    /**
     * Builds the master key ahead of first use. If that throws a GeneralSecurityException or
     * IOException, it wipes the file behind the encrypted store and tries once more. Other
     * exception types from the first attempt propagate to the caller.
     */
    public static void prepareSecureStorage(Context context) {
        try {
            Logger.d("Setting", "Preparing secure storage...");
            MasterKey.Builder masterKeyBuilder = new MasterKey.Builder(context);
            masterKeyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
            masterKeyBuilder.build();
            Logger.d("Setting", "Secure storage prepared successfully");
        } catch (GeneralSecurityException | IOException e) {
            Logger.e("Setting", "Error preparing secure storage: " + e.getMessage(), e);
            // EncryptedSharedPreferences keeps its entries in an ordinary preferences file of the
            // same name. Clearing "gata_rasa_secure" through the plain API therefore drops every
            // encrypted account value, leaving later reads no old entries to decrypt.
            try {
                // Clear SharedPreferences and recreate
                context.getSharedPreferences("gata_rasa_secure", Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .apply();

                // This is the second and last attempt, and a failure here is only logged, so the
                // caller gets no signal. If the key still cannot be built, a later Setting
                // constructor takes the fallback path in createEncryptedSharedPreferences.
                MasterKey.Builder masterKeyBuilder = new MasterKey.Builder(context);
                masterKeyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
                masterKeyBuilder.build();
                Logger.d("Setting", "Secure storage recreated successfully");
            } catch (Exception ex) {
                Logger.e("Setting", "Failed to recreate secure storage: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Safe method to put boolean into secure preferences
     */
    private void putSecureBoolean(String key, boolean value) {
        // apply writes asynchronously, so only exceptions raised while staging the edit reach the
        // catch. In that case the value is written under the same key into the plain store.
        try {
            securePreferences.edit().putBoolean(key, value).apply();
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback to normal preferences if encryption fails
            sharedPreferences.edit().putBoolean(key, value).apply();
        }
    }
    
    /**
     * Safe method to put int into secure preferences
     */
    private void putSecureInt(String key, int value) {
        // Same fallback as putSecureBoolean. Only UserDaysLeft goes through here.
        try {
            securePreferences.edit().putInt(key, value).apply();
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback to normal preferences if encryption fails
            sharedPreferences.edit().putInt(key, value).apply();
        }
    }
    
    /**
     * Safe method to put string into secure preferences
     */
    private void putSecureString(String key, String value) {
        // Same fallback for the nine string account fields. On failure they are written to the
        // plain "gata_rasa_setting" file.
        try {
            securePreferences.edit().putString(key, value).apply();
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback to normal preferences if encryption fails
            sharedPreferences.edit().putString(key, value).apply();
        }
    }

    /**
     * Writes every field, not just the changed one, so any setter persists the whole in-memory
     * state. It is synchronized on this instance, so two saves do not interleave their writes.
     */
    private synchronized void save() {
        // All plain keys go into one editor and one apply, so they land together. Each key string
        // must match the one read in init, or a value would be saved under one name and read back
        // from another.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("WelcomeMessage", gWelcomeMessage);
        editor.putBoolean("NotSpeakInSilentMode", gNotSpeakInSilentMode);
        editor.putBoolean("SpeakOnlyWithHeadphone", gSpeakOnlyWithHeadphone);
        editor.putString("secondaryTTs", secondaryTTs);
        editor.putString("locale", gLocale);
        editor.putInt("SpeakerID", gSpeakerID);
        editor.putInt("TTS_Speed", gTTS_Speed);
        editor.putFloat("Volume", gVolume);
        editor.putInt("SilentTTS", gSilentTTS);
        editor.putBoolean("ReadIncomingCall", gReadIncomingCall);
        editor.putInt("ReadIncomingCallCount", gReadIncomingCallCount);
        editor.putInt("ReadIncomingCallInterval", gReadIncomingCallInterval);
        editor.putBoolean("ReadIncomingCallAnnounceCallDuration", gReadIncomingCallAnnounceCallDuration);
        editor.putBoolean("ReadIncomingSMS", gReadIncomingSMS);
        editor.putString("gReadIncomingSMS_First_Message", gReadIncomingSMS_First_Message);
        editor.putBoolean("gReadIncomingSMS_Text", gReadIncomingSMS_Text);
        editor.putString("gReadIncomingSMS_Before_Text_Message", gReadIncomingSMS_Before_Text_Message);
        editor.putInt("gSilentHours", gSilentHours);
        editor.putBoolean("gFirstInstallRun", gFirstInstallRun);
        editor.putString("gApplicationVersion", gApplicationVersion);
        editor.putBoolean("gAuto_Announcement_Enabled", gAuto_Announcement_Enabled);
        editor.putInt("gAuto_Announcement_MODE", gAuto_Announcement_MODE);
        editor.putInt("gAuto_Announcement_INTERVAL", gAuto_Announcement_INTERVAL);
        editor.putBoolean("ReadChargeState", gReadChargeState);
        editor.putBoolean("ReadInternetState", gReadInternetState);
        editor.putBoolean("ReadNotifications", gReadNotifications);
        editor.putBoolean("VoiceAssistant", gVoiceAssistant);
        editor.putInt("ReadNumber", gReadNumberState);
        editor.putInt("PunctuationState", gPunctuationState);
        editor.putBoolean("SayEmoji", chSayEmoji);
        editor.putBoolean("PackageChangeReceiver", chPackageChangeReceiver);
        editor.putBoolean("Resample", chResample);
        editor.putInt("ResampleState", ResampleState);
        editor.putInt("ResampleQuality", ResampleQuality);
        editor.putBoolean("chSayPasokh", chSayPasokh);
        editor.putString("PasokhDastyar", gPasokhDastyar);
        editor.putBoolean("chSayTime", chSayTime);
        editor.putBoolean("chSayDate", chSayDate);
        editor.putBoolean("chSaySharj", chSaySharj);
        editor.putBoolean("chSayLocation", chSayLocation);
        editor.putBoolean("chSayHelp", chSayHelp);
        editor.putString("et_help_phone_number", et_help_phone_number);
        editor.putBoolean("chSayPhoto", chSayPhoto);
        editor.putBoolean("chVoiceCommand", chVoiceCommand);
        editor.putBoolean("chVibrator", chVibrator);
        editor.putBoolean("SpeakerVerificationEnabled", gSpeakerVerificationEnabled);
        editor.putInt("ReadShakeState", gReadShakeState);
        // apply updates the in-memory preferences map at once and writes to disk in the
        // background, so the loadSettings call below already sees these values.
        editor.apply();
        
        // Save sensitive data to encrypted preferences with individual error handling
        putSecureBoolean("UserExist", gUserExist);
        // Account values are written with one apply per key, so a failure on one key falls back
        // alone without dropping the rest.
        putSecureBoolean("UserEshterakState", gUserEshterakState);
        putSecureInt("UserDaysLeft", gUserDaysLeft);
        putSecureString("UserPhoneNumber", gUserPhoneNumber);
        putSecureString("Useremail", gUseremail);
        putSecureString("UserSessionToken", gUserSessionToken);
        putSecureString("UserID", gUserID);
        putSecureString("UserStartLicenseDate", gUserStartLicenseDate);
        putSecureString("UserEndLicenseDate", gUserEndLicenseDate);
        putSecureString("User_Name", gUser_Name);
        putSecureString("User_Family", gUser_Family);
        putSecureString("User_BirthDate", gUser_BirthDate);

        // Reloads all fields from the stores just written. Because apply already updated them in
        // memory, this mainly re-applies the read-number mode to LanguageUtils.
        loadSettings();
    }

    /**
     * Restores the defaults for speech, call, SMS, announcement and feature settings, then saves
     * once. Locale, secondary engine, first-run flag, application version and all account fields
     * keep their current values and are rewritten unchanged.
     */
    public synchronized void ReasetToDefault() {
        gWelcomeMessage = true;
        gNotSpeakInSilentMode = false;
        gSpeakOnlyWithHeadphone = false;
        gTTS_Speed = 1;
        gSpeakerID = 0;
        gVolume = 50.0f;
        gSilentTTS = 0;
        gReadIncomingCall = false;
        gReadIncomingCallCount = 2;
        gReadIncomingCallInterval = 5;
        gReadIncomingCallAnnounceCallDuration = false;
        gReadIncomingSMS = false;
        // The SMS phrases come from string resources for the current language, not from the field
        // initializers.
        gReadIncomingSMS_First_Message = PublicVals.getString(R.string.Setting_sms_from);
        gReadIncomingSMS_Text = true;
        gReadIncomingSMS_Before_Text_Message = PublicVals.getString(R.string.Setting_sms_says);
        gSilentHours = 0;
        gAuto_Announcement_Enabled = false;
        gAuto_Announcement_MODE = 0;
        gAuto_Announcement_INTERVAL = 0;
        gReadChargeState = false;
        gReadInternetState = false;
        gReadNotifications = false;
        gVoiceAssistant = false;
        // Only the stored code is reset here. LanguageUtils picks up rnContext when save reloads
        // through init.
        gReadNumberState = 0;
        gPunctuationState = 3;
        chSayEmoji = true;
        chPackageChangeReceiver = true;
        chResample = true;
        ResampleState = 1;
        ResampleQuality = 5;
        chSayPasokh = false;
        gPasokhDastyar = "بله؟";
        chSayTime = true;
        chSayDate = true;
        chSaySharj = true;
        chSayLocation = true;
        chSayHelp = false;
        et_help_phone_number = "";
        chSayPhoto = false;
        chVoiceCommand = false;
        chVibrator = false;
        gSpeakerVerificationEnabled = false;
        gReadShakeState = 0;
        save();
    }

    public String getApplicationVersion() {
        return gApplicationVersion;
    }

    public boolean getAuto_Announcement_Enabled() {
        return gAuto_Announcement_Enabled;
    }

    public int getAuto_Announcement_INTERVAL() {
        return gAuto_Announcement_INTERVAL;
    }

    public int getAuto_Announcement_MODE() {
        return gAuto_Announcement_MODE;
    }

    public String getEt_help_phone_number() {
        return et_help_phone_number;
    }

    public boolean getFirstInstallRun() {
        return gFirstInstallRun;
    }

    public String getLocale() {
        return gLocale;
    }

    public boolean getNotSpeakInSilentMode() {
        return gNotSpeakInSilentMode;
    }

    public boolean getPackageChangeReceiver() {
        return chPackageChangeReceiver;
    }

    public int getPunctuationState() {
        return gPunctuationState;
    }

    public boolean getReadChargeState() {
        return gReadChargeState;
    }

    public boolean getReadIncomingCall() {
        return gReadIncomingCall;
    }

    public boolean getReadIncomingCallAnnounceCallDuration() {
        return gReadIncomingCallAnnounceCallDuration;
    }

    public int getReadIncomingCallCount() {
        return gReadIncomingCallCount;
    }

    public int getReadIncomingCallInterval() {
        return gReadIncomingCallInterval;
    }

    public boolean getReadIncomingSMS() {
        return gReadIncomingSMS;
    }

    public String getReadIncomingSMS_Before_Text_Message() {
        return gReadIncomingSMS_Before_Text_Message;
    }

    public String getReadIncomingSMS_First_Message() {
        return gReadIncomingSMS_First_Message;
    }

    public boolean getReadIncomingSMS_Text() {
        return gReadIncomingSMS_Text;
    }

    public boolean getReadInternetState() {
        return gReadInternetState;
    }

    public boolean getReadNotifications() {
        return gReadNotifications;
    }

    /**
     * Maps the stored code to the enum: 1 gives rnPersian, 2 gives rnEnglish, and 0 or any other
     * value (for example 5) gives rnContext.
     */
    public LanguageUtils.ReadNumber getReadNumberState() {
        switch (gReadNumberState) {
            case 1:
                return LanguageUtils.ReadNumber.rnPersian;
            case 2:
                return LanguageUtils.ReadNumber.rnEnglish;
        }
        return LanguageUtils.ReadNumber.rnContext;
    }

    /**
     * Pushes the mode into LanguageUtils before storing its code. A null argument throws from the
     * switch after LanguageUtils has already been called.
     */
    public void setReadNumberState(LanguageUtils.ReadNumber newState) {
        LanguageUtils.setReadNumber(newState);

        switch (newState) {
            case rnContext:
                gReadNumberState = 0;
                break;
            case rnPersian:
                gReadNumberState = 1;
                break;
            case rnEnglish:
                gReadNumberState = 2;
                break;
        }
        save();
    }

    public int getReadNumberStateInt() {
        return gReadNumberState;
    }

    /**
     * Out-of-range codes are coerced to 0 rather than rejected: setReadNumberState(7) stores 0 and
     * selects rnContext. The switch mirrors getReadNumberState, so the enum and the stored code
     * stay in step.
     */
    public void setReadNumberState(int newState) {
        if (newState < 0 || newState > 2) {
            newState = 0;
        }
        gReadNumberState = newState;

        switch (newState) {
            case 0:
                LanguageUtils.setReadNumber(LanguageUtils.ReadNumber.rnContext);
                break;
            case 1:
                LanguageUtils.setReadNumber(LanguageUtils.ReadNumber.rnPersian);
                break;
            case 2:
                LanguageUtils.setReadNumber(LanguageUtils.ReadNumber.rnEnglish);
                break;
        }
        save();
    }

    public boolean getResample() {
        return chResample;
    }

    public int getResampleQuality() {
        return ResampleQuality;
    }

    public int getResampleState() {
        return ResampleState;
    }

    public boolean getSayEmoji() {
        return chSayEmoji;
    }

    public String getSecondaryTTs() {
        return secondaryTTs;
    }

    public int getSilentHours() {
        return gSilentHours;
    }

    public int getSilentTTS() {
        return gSilentTTS;
    }

    public boolean getSpeakOnlyWithHeadphone() {
        return gSpeakOnlyWithHeadphone;
    }

    public int getSpeakerID() {
        return gSpeakerID;
    }

    /**
     * PublicVals._ForNextVersion() overrides the stored flag. While it returns true, this getter
     * reports false whatever setSpeakerVerificationEnabled stored, and the stored value stays
     * untouched for when it returns false.
     */
    public boolean getSpeakerVerificationEnabled() {
        if (PublicVals._ForNextVersion()) {
            return false;
        } else {
            return gSpeakerVerificationEnabled;
        }
    }

    public int getTTS_Speed() {
        return gTTS_Speed;
    }

    public int getUserDaysLeft() {
        return gUserDaysLeft;
    }

    public String getUserEmail() {
        return gUseremail;
    }

    public String getUserEndLicenseDate() {
        return gUserEndLicenseDate;
    }

    /**
     * An empty date string gives 0 without parsing. Otherwise the trimmed text goes to
     * SystemUtils.convertDateTimeToTimestamp, so it must be in a format that method accepts.
     */
    public long getUserEndLicenseDateTimestamp() {
        if (gUserEndLicenseDate.isEmpty()) {
            return 0;
        } else {
            return SystemUtils.convertDateTimeToTimestamp(gUserEndLicenseDate);
        }
    }

    public boolean getUserEshterakState() {
        return gUserEshterakState;
    }

    public boolean getUserExist() {
        return gUserExist;
    }

    /**
     * Replaces a null ID with an empty string and keeps it in the field, so callers never receive
     * null. The replacement is not saved.
     */
    public String getUserID() {
        if (gUserID == null) {
            gUserID = "";
        }
        return gUserID;
    }

    public String getUserPhoneNumber() {
        return gUserPhoneNumber;
    }

    public String getUserSessionToken() {
        return gUserSessionToken;
    }

    public String getUserStartLicenseDate() {
        return gUserStartLicenseDate;
    }

    /**
     * Same rule as getUserEndLicenseDateTimestamp, applied to the start date.
     */
    public long getUserStartLicenseDateTimestamp() {
        if (gUserStartLicenseDate.isEmpty()) {
            return 0;
        } else {
            return SystemUtils.convertDateTimeToTimestamp(gUserStartLicenseDate);
        }
    }

    public String getUser_BirthDate() {
        return gUser_BirthDate;
    }

    public String getUser_Family() {
        return gUser_Family;
    }

    public String getUser_Name() {
        return gUser_Name;
    }

    public boolean getVoiceAssistant() {
        return gVoiceAssistant;
    }

    public float getVolume() {
        return gVolume;
    }

    public boolean getWelcomeMessage() {
        return gWelcomeMessage;
    }

    /**
     * Blank or whitespace-only text is replaced in memory by the literal that ReasetToDefault also
     * uses, without saving. A blank stored value therefore stays blank on disk until the next save
     * of any setting.
     */
    public String getgPasokhDastyar() {
        if (gPasokhDastyar.trim().isEmpty()) {
            gPasokhDastyar = "بله؟";
        }
        return gPasokhDastyar;
    }

    public boolean isChSayDate() {
        return chSayDate;
    }

    public boolean isChSayHelp() {
        return chSayHelp;
    }

    public boolean isChSayLocation() {
        return chSayLocation;
    }

    public boolean isChSayPasokh() {
        return chSayPasokh;
    }

    public boolean isChSayPhoto() {
        return chSayPhoto;
    }

    public boolean isChSaySharj() {
        return chSaySharj;
    }

    public boolean isChSayTime() {
        return chSayTime;
    }

    public boolean isChVoiceCommand() {
        return chVoiceCommand;
    }

    public boolean ischVibrator() {
        return chVibrator;
    }

    /**
     * Public entry to init: it re-reads every field from both stores and re-applies the
     * read-number mode. save ends with it, and callers can use it to pick up changes written by
     * another Setting instance.
     */
    public void loadSettings() {
        init();
    }

    /**
     * Only these three fields are refreshed, and no save follows, so nothing is written back.
     */
    public void reloadStrings() {
        // SMS phrases never stored take the current language's resources; stored ones are kept.
        gReadIncomingSMS_First_Message = sharedPreferences.getString("gReadIncomingSMS_First_Message", PublicVals.getString(R.string.Setting_sms_from));
        gReadIncomingSMS_Before_Text_Message = sharedPreferences.getString("gReadIncomingSMS_Before_Text_Message", PublicVals.getString(R.string.Setting_sms_says));
        // The assistant reply has no resource fallback: an absent key leaves the in-memory value
        // as it is.
        gPasokhDastyar = sharedPreferences.getString("PasokhDastyar", gPasokhDastyar);
    }

    /**
     * Each setter below assigns one field and then calls save, which writes every setting and
     * reloads them all. Changing many settings in a row therefore costs one full write and reload
     * per call.
     */
    public void setApplicationVersion(String newApplicationVersion) {
        gApplicationVersion = newApplicationVersion;
        save();
    }

    public void setAuto_Announcement_Enabled(boolean newAuto_Announcement_Enabled) {
        gAuto_Announcement_Enabled = newAuto_Announcement_Enabled;
        save();
    }

    public void setAuto_Announcement_INTERVAL(int newAuto_Announcement_INTERVAL) {
        gAuto_Announcement_INTERVAL = newAuto_Announcement_INTERVAL;
        save();
    }

    public void setAuto_Announcement_MODE(int newAuto_Announcement_MODE) {
        gAuto_Announcement_MODE = newAuto_Announcement_MODE;
        save();
    }

    public void setChSayDate(boolean newStatus) {
        chSayDate = newStatus;
        save();
    }

    public void setChSayHelp(boolean newStatus) {
        chSayHelp = newStatus;
        save();
    }

    public void setChSayLocation(boolean newStatus) {
        chSayLocation = newStatus;
        save();
    }

    public void setChSayPasokh(boolean newStatus) {
        chSayPasokh = newStatus;
        save();
    }

    public void setChSayPhoto(boolean newStatus) {
        chSayPhoto = newStatus;
        save();
    }

    public void setChSaySharj(boolean newStatus) {
        chSaySharj = newStatus;
        save();
    }

    public void setChSayTime(boolean newStatus) {
        chSayTime = newStatus;
        save();
    }

    public void setChVoiceCommand(boolean newStatus) {
        chVoiceCommand = newStatus;
        save();
    }

    /**
     * Trims before storing. A null argument throws NullPointerException from trim before anything
     * changes, and the same holds for every other setter here that trims.
     */
    public void setEt_help_phone_number(String newPhoneNumber) {
        newPhoneNumber = newPhoneNumber.trim();
        et_help_phone_number = newPhoneNumber;
        save();
    }

    public void setFirstInstallRun(boolean newFirstInstallRun) {
        gFirstInstallRun = newFirstInstallRun;
        save();
    }

    /**
     * The locale is stored trimmed but is not checked against any list, and init reads it back as
     * it is.
     */
    public void setLocale(String newLocale) {
        newLocale = newLocale.trim();
        gLocale = newLocale;
        save();
    }

    public void setNotSpeakInSilentMode(boolean newNotSpeakInSilentMode) {
        gNotSpeakInSilentMode = newNotSpeakInSilentMode;
        save();
    }

    public void setPackageChangeReceiver(boolean newStatus) {
        chPackageChangeReceiver = newStatus;
        save();
    }

    public void setPunctuationState(int newPunctuationState) {
        gPunctuationState = newPunctuationState;
        save();
    }

    public void setReadChargeState(boolean newReadChargeState) {
        gReadChargeState = newReadChargeState;
        save();
    }

    public void setReadIncomingCall(boolean newReadIncomingCall) {
        gReadIncomingCall = newReadIncomingCall;
        save();
    }

    public void setReadIncomingCallAnnounceCallDuration(boolean newStatus) {
        gReadIncomingCallAnnounceCallDuration = newStatus;
        save();
    }

    /**
     * Count and interval are stored without bounds checks, so zero or negative values reach
     * callers of the getters unchanged.
     */
    public void setReadIncomingCallCount(int newReadIncomingCallCount) {
        gReadIncomingCallCount = newReadIncomingCallCount;
        save();
    }

    public void setReadIncomingCallInterval(int newReadIncomingCallInterval) {
        gReadIncomingCallInterval = newReadIncomingCallInterval;
        save();
    }

    public void setReadIncomingSMS(boolean newReadIncomingSMS) {
        gReadIncomingSMS = newReadIncomingSMS;
        save();
    }

    public void setReadIncomingSMS_Before_Text_Message(String newReadIncomingSMS_Before_Text_Message) {
        gReadIncomingSMS_Before_Text_Message = newReadIncomingSMS_Before_Text_Message;
        save();
    }

    public void setReadIncomingSMS_First_Message(String newReadIncomingSMS_First_Message) {
        gReadIncomingSMS_First_Message = newReadIncomingSMS_First_Message;
        save();
    }

    public void setReadIncomingSMS_Text(boolean newReadIncomingSMS_Text) {
        gReadIncomingSMS_Text = newReadIncomingSMS_Text;
        save();
    }

    public void setReadInternetState(boolean newReadInternetState) {
        gReadInternetState = newReadInternetState;
        save();
    }

    public void setReadNotifications(boolean newReadNotifications) {
        gReadNotifications = newReadNotifications;
        save();
    }

    public void setResample(boolean newStatus) {
        chResample = newStatus;
        save();
    }

    public void setResampleQuality(int newResampleQuality) {
        ResampleQuality = newResampleQuality;
        save();
    }

    public void setResampleState(int newResampleState) {
        ResampleState = newResampleState;
        save();
    }

    public void setSayEmoji(boolean newSayEmoji) {
        chSayEmoji = newSayEmoji;
        save();
    }

    public void setSecondaryTTs(String newSecondaryTTs) {
        newSecondaryTTs = newSecondaryTTs.trim();
        secondaryTTs = newSecondaryTTs;
        save();
    }

    public void setSilentHours(int newSilentHours) {
        gSilentHours = newSilentHours;
        save();
    }

    public void setSilentTTS(int newSilentTTS) {
        gSilentTTS = newSilentTTS;
        save();
    }

    public void setSpeakOnlyWithHeadphone(boolean newSpeakOnlyWithHeadphone) {
        gSpeakOnlyWithHeadphone = newSpeakOnlyWithHeadphone;
        save();
    }

    public void setSpeakerID(int newSpeakerID) {
        gSpeakerID = newSpeakerID;
        save();
    }

    /**
     * Stores the flag even while getSpeakerVerificationEnabled is forced to false, so it takes
     * effect once PublicVals._ForNextVersion() returns false.
     */
    public void setSpeakerVerificationEnabled(boolean newSpeakerVerificationEnabled) {
        gSpeakerVerificationEnabled = newSpeakerVerificationEnabled;
        save();
    }

    public void setTTS_Speed(int newTTS_Speed) {
        gTTS_Speed = newTTS_Speed;
        save();
    }

    /**
     * From here, the account setters are persisted through putSecure*, inside the same full save
     * as every other setting.
     */
    public void setUserDaysLeft(int newDaysLeft) {
        gUserDaysLeft = newDaysLeft;
        save();
    }

    public void setUserEmail(String newEmail) {
        newEmail = newEmail.trim();
        gUseremail = newEmail;
        save();
    }

    public void setUserEndLicenseDate(String newEndLicenseDate) {
        newEndLicenseDate = newEndLicenseDate.trim();
        gUserEndLicenseDate = newEndLicenseDate;
        save();
    }

    public void setUserEshterakState(boolean newUserState) {
        gUserEshterakState = newUserState;
        save();
    }

    public void setUserExist(boolean newExist) {
        gUserExist = newExist;
        save();
    }

    public void setUserID(String newUserID) {
        newUserID = newUserID.trim();
        gUserID = newUserID;
        save();
    }

    public void setUserPhoneNumber(String newPhoneNumber) {
        newPhoneNumber = newPhoneNumber.trim();
        gUserPhoneNumber = newPhoneNumber;
        save();
    }

    public void setUserSessionToken(String newUserSessionToken) {
        newUserSessionToken = newUserSessionToken.trim();
        gUserSessionToken = newUserSessionToken;
        save();
    }

    public void setUserStartLicenseDate(String newStartLicenseDate) {
        newStartLicenseDate = newStartLicenseDate.trim();
        gUserStartLicenseDate = newStartLicenseDate;
        save();
    }

    public void setUser_BirthDate(String newBirthDate) {
        newBirthDate = newBirthDate.trim();
        gUser_BirthDate = newBirthDate;
        save();
    }

    public void setUser_Family(String newFamily) {
        newFamily = newFamily.trim();
        gUser_Family = newFamily;
        save();
    }

    public void setUser_Name(String newName) {
        newName = newName.trim();
        gUser_Name = newName;
        save();
    }

    public void setVoiceAssistant(boolean newVoiceMessage) {
        gVoiceAssistant = newVoiceMessage;
        save();
    }

    public void setVolume(float newVolume) {
        gVolume = newVolume;
        save();
    }

    public void setWelcomeMessage(boolean newWelcomeMessage) {
        gWelcomeMessage = newWelcomeMessage;
        save();
    }

    public void setchVibrator(boolean newStatus) {
        chVibrator = newStatus;
        save();
    }

    /**
     * Unlike the other string setters, it accepts null. Null or blank input becomes the default
     * literal, and other input is trimmed, so "  x " is stored as "x".
     */
    public void setgPasokhDastyar(String inputString) {
        if (inputString == null || inputString.trim().isEmpty()) {
            inputString = "بله؟";
        }
        inputString = inputString.trim();
        gPasokhDastyar = inputString;
        save();
    }

    public int getReadShakeState() {
        return gReadShakeState;
    }

    /**
     * Stored as given with no range check. The default is 0, and ReasetToDefault restores 0.
     */
    public void setReadShakeState(int gReadShakeState_new) {
        gReadShakeState = gReadShakeState_new;
        save();
    }
}
