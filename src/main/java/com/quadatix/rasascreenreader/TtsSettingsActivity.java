/*
 * Runs the app's main settings screen. It loads each stored Setting into checkboxes, sliders and a
 * speaker radio group, and writes changes straight back. Toggles that need Android permissions go
 * through PermissionOrchestrator callbacks, which later set both the stored flag and the box.
 * onCreate builds the toolbar, status colour and subscription label. onResume schedules the
 * CoreService start, marks the screen ready, runs the one-time RunOnce setup and permission sync,
 * then refreshes the user's subscription. Other code reaches the live screen through the static
 * getInstance, and the drawer's onclick_ methods open the dialogs and activities.
 */
package com.quadatix.rasascreenreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;

import com.quadatix.rasascreenreader.accessibility.VoiceNavServiceHelper;
import com.quadatix.rasascreenreader.accessibility.VoiceNavigationAccessibilityService;
import com.quadatix.rasascreenreader.appsLauncher.ManageCommandsActivity;
import com.quadatix.rasascreenreader.dialogs.AutoTimeAnnouncementDialog;
import com.quadatix.rasascreenreader.dialogs.Dialog_Register;
import com.quadatix.rasascreenreader.dialogs.Dialog_TextToMp3;
import com.quadatix.rasascreenreader.dialogs.FeedbackDialog;
import com.quadatix.rasascreenreader.dialogs.KeywordDialogFragment;
import com.quadatix.rasascreenreader.dialogs.LanguageSelectDialog;
import com.quadatix.rasascreenreader.dialogs.NumberReadingDialogFragment;
import com.quadatix.rasascreenreader.dialogs.PunctuationDialogFragment;
import com.quadatix.rasascreenreader.dialogs.SelectPeymentDialog;
import com.quadatix.rasascreenreader.dialogs.SettingsGuideDialog;
import com.quadatix.rasascreenreader.dialogs.ShakeSettingsDialogFragment;
import com.quadatix.rasascreenreader.dialogs.SmsReadSettingsDialog;
import com.quadatix.rasascreenreader.dialogs.SpeakersEnrollmentDialogFragment;
import com.quadatix.rasascreenreader.dialogs.TTSSelectionDialog;
import com.quadatix.rasascreenreader.dialogs.TtsSilentHoursDialog;
import com.quadatix.rasascreenreader.dialogs.TtsSilentHoursManager;
import com.quadatix.rasascreenreader.dialogs.VoiceSyncDialog;
import com.quadatix.rasascreenreader.eye1.OCRActivity;
import com.quadatix.rasascreenreader.network.ApiWrapper;
import com.quadatix.rasascreenreader.permission.Feature;
import com.quadatix.rasascreenreader.permission.NotificationPermissionUtils;
import com.quadatix.rasascreenreader.permission.PermissionHelperNew;
import com.quadatix.rasascreenreader.permission.PermissionOrchestrator;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;
import com.quadatix.rasascreenreader.services.CoreService;
import com.quadatix.rasascreenreader.untils.AccessibilityUtils;
import com.quadatix.rasascreenreader.untils.CopyAssets;
import com.quadatix.rasascreenreader.untils.InternetUtils;
import com.quadatix.rasascreenreader.untils.LanguageUtils;
import com.quadatix.rasascreenreader.untils.LicenseManager;
import com.quadatix.rasascreenreader.untils.Logger;
import com.quadatix.rasascreenreader.untils.Setting;
import com.quadatix.rasascreenreader.untils.TTimer;
import com.quadatix.rasascreenreader.untils.TextImportHelper;
import com.google.android.material.slider.Slider;

import java.util.Map;

public class TtsSettingsActivity extends BaseActivity {
    /**
     * Points at the most recently created or resumed instance. onCreate and onResume set it, and
     * onDestroy clears it only while it still points at the instance being destroyed, so a newer
     * screen that already replaced it is not dropped.
     */
    @SuppressLint("StaticFieldLeak")
    private static TtsSettingsActivity gInstance = null;

    private static final String TAG = "TtsSettingsActivity";

    /**
     * Timer owned by this instance; CheckUser uses it to run the user-information request after a
     * delay of 1000.
     */
    private final TTimer tmrCheckUser = new TTimer();

    /**
     * Flag to prevent multiple simultaneous CoreService starts
     * when onResume is called multiple times.
     */
    private boolean isCoreServiceStarting = false;

    /**
     * Holds a colour resource id, not a colour value, so toolbarInitialize resolves it with
     * getColor before tinting the task, status bar and toolbar.
     */
    private final int appColor = R.color.app_color;

    /**
     * Static ready flag shared by every instance. onCreate clears it and onResume sets it before
     * RunOnce, and several checkbox listeners reject or undo a change made while it is false.
     */
    static boolean gThis_Is_Ready = false;
    /**
     * Static guard so InitComponents binds the views only once. onCreate resets it, so each new
     * instance binds its own views even if an earlier one had set it.
     */
    private static boolean gInitedComponents = false;
    /**
     * Per-instance guard so RunOnce's view binding, permission sync and hourly notification chain
     * start once per activity, not on every onResume.
     */
    private boolean RunOnceIsRun = false;
    /**
     * Created in code by addClickableLabelToToolbar, not inflated from the layout. It stays null
     * when the toolbar view is missing, which Update_lblStateEshterak checks before writing to it.
     */
    public TextView lblStateEshterak;
    /**
     * Set each time onclick_TextToMp3 opens the dialog. The three launcher callbacks hand picked
     * files to whichever dialog it last held.
     */
    private Dialog_TextToMp3 gDialog_TextToMp3;

    /**
     * Activity result launchers must be registered before the activity reaches the started state,
     * so all three are created as field initializers. They are handed to Dialog_TextToMp3 in
     * onclick_TextToMp3.
     */
    private final ActivityResultLauncher<Intent> filePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onTextFilePicked
    );

    /**
     * Its result goes to onSaveFilePicked, which writes the dialog's current text to the chosen
     * Uri.
     */
    private final ActivityResultLauncher<Intent> savePDFFileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onSaveFilePicked
    );
    // Launcher for MP3 file picking
    private final ActivityResultLauncher<Intent> mp3Launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onMp3Picked
    );

    // --- Unified Permission Handler ---
    private PermissionOrchestrator permissionOrchestrator;

    /**
     * Null when the layout has no drawer_layout; nav_open, nav_close and onPostCreate all check
     * for that before touching it.
     */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle toggle;

    /* ------------- components --------------*/

    RadioGroup rgSpeakers;

    /**
     * The layout ids are generic, so the mapping comes only from initOtherSettings: checkBox1 is
     * the silent-mode option, checkBox3 the welcome message and CheckBox01 the headphone-only
     * option.
     */
    CheckBox cSilent;
    CheckBox cWelcome;
    CheckBox cHeadphone;


    /**
     * Bound in InitComponents; until then MenuRegister_ChangeName does nothing.
     */
    private LinearLayout mnuRegisterUser;
    /**
     * Returns null before the first onCreate and after the tracked instance is destroyed, so
     * callers must check the result.
     */
    public static TtsSettingsActivity getInstance() {
        return gInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only view-independent setup happens here. Checkbox and slider binding waits for RunOnce
        // in onResume, after the ready flag is set.
        Logger.v("RASA_TTS", "TtsSettingsActivity started");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_configure_tts);
        // Kept for the permission requests started by the checkbox handlers. The notification and
        // camera flows call PermissionOrchestrator.getInstance instead.
        permissionOrchestrator = getPermissionOrchestrator();
        // Both static flags are reset, so a new instance rejects early toggles and rebinds its
        // views even if an earlier instance had set them.
        gThis_Is_Ready = false;
        gInitedComponents = false;
        gInstance = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The shared Setting object. Most handlers read and write through this field; some go
        // through PublicVals.getSettings directly.
        setting = PublicVals.getSettings();
        // Must follow setContentView because it looks up the toolbar and drawer views. Through
        // setstatuscolor it also adds the subscription label to the toolbar.
        toolbarInitialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the options menu show, but nothing is inflated into it here;
        // navigation goes through the drawer handlers instead.
        return true;
    }

    @Override
    public void onDestroy() {
        // Calls cancelPermissionSession and drops every pending notificationHandler callback,
        // which ends the hourly chain started by startNotificationChecking for this instance.
        cancelPermissionSession();
        notificationHandler.removeCallbacksAndMessages(null);
        if (gInstance == this) {
            gInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the restore step makes the toolbar's drawer indicator match whether the
        // drawer is open. The null checks cover layouts with no drawer, where no toggle was built.
        if (toggle != null && mDrawerLayout != null) {
            try {
                // Sync the toggle state with the drawer
                toggle.syncState();
            } catch (Exception e) {
                Logger.e(TAG, "Error syncing toggle state", e);
            }
        }

    }

    private void InitComponents() {
        // Order matters here. The views must be found before initTtsSettings, initReadingFeatures
        // and the assistant setup attach listeners. initOtherSettings then uses the three
        // checkboxes and the radio group found here.
        if (gInitedComponents) return;
        gInitedComponents = true;

        rgSpeakers = findViewById(R.id.rgSpeakers);
        cSilent = findViewById(R.id.checkBox1);
        cWelcome = findViewById(R.id.checkBox3);
        cHeadphone = findViewById(R.id.CheckBox01);
        mnuRegisterUser = findViewById(R.id.mnuRegisterUser);

        initTtsSettings();
        initReadingFeatures();

        InitComponents_VoiceAssistant();

        initOtherSettings();
    }

    private LinearLayout Assistant_settings;
    CheckBox chVoiceAssistant, chSayTime, chVibrator, chSayDate, chSaySharj, chSayLocation, chSayHelp, chSayPasokh, chSayPhoto, chVoiceCommand, chSpeakEmoji;
    LinearLayout chSayPasokh_settings, chSayHelp_settings;
    private EditText et_pasokh_dastyar, et_help_phone_number;
    LinearLayout llVibratorSettings;

    /**
     * Binds the assistant boxes and text fields, fills them from Setting and attaches listeners.
     * CompoundButton calls its listener only when the state actually changes, so for each box the
     * order of setChecked and listener attachment decides whether loading a stored value runs the
     * listener.
     */
    private void InitComponents_VoiceAssistant(){
        Assistant_settings = findViewById(R.id.Assistant_settings);

        chVoiceAssistant = findViewById(R.id.chVoiceAssistant);

        chSayPasokh_settings = findViewById(R.id.chSayPasokh_settings);
        chSayPasokh = findViewById(R.id.chSayPasokh);
        et_pasokh_dastyar = findViewById(R.id.et_pasokh_dastyar);

        chSayHelp_settings = findViewById(R.id.chSayHelp_settings);
        et_help_phone_number = findViewById(R.id.et_help_phone_number);

        chSayTime = findViewById(R.id.chSayTime);
        chSayDate = findViewById(R.id.chSayDate);
        chSaySharj = findViewById(R.id.chSaySharj);
        chSayLocation = findViewById(R.id.chSayLocation);
        chSayHelp = findViewById(R.id.chSayHelp);
        chSayPhoto = findViewById(R.id.chSayPhoto);
        chVoiceCommand = findViewById(R.id.chVoiceCommand);
        chVibrator = findViewById(R.id.chVibrator);
        llVibratorSettings = findViewById(R.id.llVibratorSettings);

        // The box is set before its listener is attached, so restoring a stored true does not
        // start the voice-assistant permission flow.
        boolean voiceEnabled = setting.getVoiceAssistant();
        chVoiceAssistant.setChecked(voiceEnabled);
        Assistant_settings.setVisibility(voiceEnabled ? View.VISIBLE : View.GONE);

        if (voiceEnabled) {chVoiceAssistant.setChecked(true);}

        chVoiceAssistant.setOnCheckedChangeListener(this::onVoiceAssistantCheckedChanged);

        // Filled before the watcher is added, so loading the stored reply does not write it
        // straight back.
        et_pasokh_dastyar.setText(setting.getgPasokhDastyar());

        // Store the assistant's reply text whenever it changes
        et_pasokh_dastyar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // A blank reply is stored as a fixed default string rather than as empty, while
                // the field itself keeps showing blank.
                String new_pasokh = et_pasokh_dastyar.getText().toString().trim();
                if (new_pasokh.isEmpty())  new_pasokh = "بله؟";
                setting.setgPasokhDastyar(new_pasokh);
            }
        });



        // chSayPasokh
        chSayPasokh.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setting.setChSayPasokh(isChecked);
            chSayPasokh_settings.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });
        // Applied after the listener, so a stored true runs it and shows the reply row. A stored
        // false changes nothing and leaves the row as the layout sets it.
        chSayPasokh.setChecked(setting.isChSayPasokh());

        et_help_phone_number.setText(setting.getEt_help_phone_number());

        // Store the help phone number whenever it changes
        et_help_phone_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Stores the trimmed number on every keystroke. An empty field stores an empty
                // string, unlike the reply field above, which falls back to a default.
                setting.setEt_help_phone_number(et_help_phone_number.getText().toString().trim());
            }
        });

        // The box is checked only when both the stored flag and PermissionHelperNew's CALL_HELP
        // availability allow it. Because the listener is already attached, checking it runs
        // onSayHelpCheckedChanged. The visibility line below then sets the row from the final box
        // state.
        chSayHelp.setOnCheckedChangeListener(this::onSayHelpCheckedChanged);
        boolean actualState = setting.isChSayHelp();
        chSayHelp.setChecked(actualState && PermissionHelperNew.isFeatureAvailable(this, Feature.CALL_HELP));
        chSayHelp_settings.setVisibility(chSayHelp.isChecked() ? View.VISIBLE : View.GONE);

        // These three options need no permission and simply mirror the box into Setting. The
        // stored value is applied after the listener, which then writes the same value back.
        chSayTime.setOnCheckedChangeListener((buttonView, isChecked) -> setting.setChSayTime(isChecked));
        chSayTime.setChecked(setting.isChSayTime());

        chSayDate.setOnCheckedChangeListener((buttonView, isChecked) -> setting.setChSayDate(isChecked));
        chSayDate.setChecked(setting.isChSayDate());

        chSaySharj.setOnCheckedChangeListener((buttonView, isChecked) -> setting.setChSaySharj(isChecked));
        chSaySharj.setChecked(setting.isChSaySharj());

        // Checked before the listener is attached, so loading a stored true does not start a
        // permission request.
        chSayLocation.setChecked(setting.isChSayLocation());
        chSayLocation.setOnCheckedChangeListener(this::onSayLocationCheckedChanged);

        // Loaded before the listener, like the location box. Checking goes through
        // requestCameraPermission, whose callback stores the outcome, while unchecking stores
        // false at once. CompoundButton does not call the listener for a setChecked made inside
        // its own callback, so the early-change undo below does not run this listener again.
        chSayPhoto.setChecked(setting.isChSayPhoto());
        chSayPhoto.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!gThis_Is_Ready) {
                buttonView.setChecked(!isChecked);
                return;
            }
            if (isChecked) {
                requestCameraPermission();
            } else {
                setting.setChSayPhoto(false);
            }
        });

        // The listener is attached first, and gThis_Is_Ready is already true when this runs from
        // onResume. So a stored true runs onVoiceCommandCheckedChanged at load time, which starts
        // the navigation service if it is not yet enabled.
        chVoiceCommand.setOnCheckedChangeListener(this::onVoiceCommandCheckedChanged);
        chVoiceCommand.setChecked(setting.isChVoiceCommand());

        chVibrator.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!gThis_Is_Ready) {
                // Unlike most guards in this screen, this one forces the box off rather than
                // undoing the change.
                chVibrator.setChecked(false);
                return;
            }
            boolean enabled = isChecked;
            // Vibration is only stored as on while the voice assistant is on. Otherwise false is
            // stored and the box is unchecked.
            if (enabled && PublicVals.getSettings().getVoiceAssistant()) {
                llVibratorSettings.setVisibility(View.VISIBLE);
            } else {
                llVibratorSettings.setVisibility(View.GONE);
                if (enabled) chVibrator.setChecked(false);
                enabled = false;
            }
            PublicVals.getSettings().setchVibrator(enabled);
        });
        // Applied after the listener, so a stored true with the assistant off is turned off and
        // saved as false when the screen loads.
        chVibrator.setChecked(setting.ischVibrator());
    }

    /**
     * Binds the reading options for SMS, charge, internet, notifications, package changes and
     * incoming calls, plus the two call sliders. Each is restored from Setting, and the
     * listener-versus-setChecked order again decides whether loading runs a listener.
     */
    private void initReadingFeatures() {
        chReadIncomingSMS = findViewById(R.id.chRead_incoming_SMS);
        // Initialize the sms button and hide it
        btnRead_incoming_SMS_Setting = findViewById(R.id.btnRead_incoming_SMS_Setting);
        // Hidden first; only the listener below shows it, while SMS reading is being turned on.
        btnRead_incoming_SMS_Setting.setVisibility(View.GONE);

        // The listener is attached before the stored value is applied, so a stored true runs
        // requestSmsPermission during load and shows the settings button. The permission callback
        // then confirms or clears the flag.
        chReadIncomingSMS.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!gThis_Is_Ready) {
                buttonView.setChecked(false);
                btnRead_incoming_SMS_Setting.setVisibility(View.GONE);
                return;
            }
            if (isChecked) {
                requestSmsPermission();
                btnRead_incoming_SMS_Setting.setVisibility(View.VISIBLE);
            } else {
                setting.setReadIncomingSMS(false);
                btnRead_incoming_SMS_Setting.setVisibility(View.GONE);
                AccessibilityUtils.announce(buttonView, PublicVals.getString(R.string.TtsSettingsActivity_sms_disabled));
            }
        });
        chReadIncomingSMS.setChecked(setting.getReadIncomingSMS());

        chReadChargeSate = findViewById(R.id.chRead_Charge_State);
        // Besides storing the flag, each change is pushed to CoreService through
        // notifySettingsChanged, as the internet option below does too.
        chReadChargeSate.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setting.setReadChargeState(isChecked);
            CoreService.notifySettingsChanged(this);
        });
        chReadChargeSate.setChecked(setting.getReadChargeState());

        chReadInternetSate = findViewById(R.id.chRead_Internet_State);
        chReadInternetSate.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setting.setReadInternetState(isChecked);
            CoreService.notifySettingsChanged(this);
        });
        chReadInternetSate.setChecked(setting.getReadInternetState());

        chReadNotifications = findViewById(R.id.chRead_Notifications);
        // Turning this on needs notification access. Without it the box is unchecked, false is
        // stored, the need is announced and NotificationPermissionUtils' enable dialog opens. The
        // nested setChecked happens inside this callback, so it does not re-enter it.
        chReadNotifications.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!gThis_Is_Ready) {
                return;
            }
            if (isChecked) {
                if (!NotificationPermissionUtils.isGranted(this)) {
                    chReadNotifications.setChecked(false);
                    setting.setReadNotifications(false);
                    AccessibilityUtils.announce(buttonView,
                            PublicVals.getString(R.string.TtsSettingsActivity_notification_required));
                    NotificationPermissionUtils.showEnableDialog(this);
                    return;
                }
                setting.setReadNotifications(true);
            } else {
                setting.setReadNotifications(false);
            }
        });
        chReadNotifications.setChecked(setting.getReadNotifications());

        chPackageChangeReceiver = findViewById(R.id.chPackageChangeReceiver);
        chPackageChangeReceiver.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Stored only while the screen is ready; an earlier change leaves the box toggled but
            // not saved.
            if (!gThis_Is_Ready) {
                return;
            }
            PublicVals.getSettings().setPackageChangeReceiver(isChecked);
        });
        chPackageChangeReceiver.setChecked(setting.getPackageChangeReceiver());

        // The box and the call-settings row are set from the stored value before the listener is
        // attached, so loading never starts a call permission request.
        llCallSettings = findViewById(R.id.ll_call_settings);
        chReadIncomingCall = findViewById(R.id.chRead_incoming_call);
        chReadIncomingCall.setChecked(setting.getReadIncomingCall());
        llCallSettings.setVisibility(setting.getReadIncomingCall() ? View.VISIBLE : View.GONE);

        chReadIncomingCall.setOnCheckedChangeListener(this::onReadIncomingCallCheckedChanged);

        // Set up call repeat count slider
        sliderRepeatCount = findViewById(R.id.sliderRepeatCount);
        // Two listeners store the count. The change listener saves on every user-driven step, and
        // the touch listener saves once more on release. A drag therefore saves and shows a popup
        // per step plus one at the end. The step popup prints the raw float, such as 3.0, while
        // the release popup prints the int 3.
        sliderRepeatCount.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {
            }
            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                PublicVals.getSettings().setReadIncomingCallCount((int) slider.getValue());

                Utils.ShowMessagePopup(TtsSettingsActivity.this,
                        PublicVals.getString(R.string.TtsSettingsActivity_repeat_count_changed) + (int) slider.getValue() + PublicVals.getString(R.string.TtsSettingsActivity_changed),false);
            }
        });
        sliderRepeatCount.addOnChangeListener((slider, value, fromUser) -> {
            if (fromUser) {
                PublicVals.getSettings().setReadIncomingCallCount((int) value);
                Utils.ShowMessagePopup(this,
                        PublicVals.getString(R.string.TtsSettingsActivity_repeat_count_changed) + value + PublicVals.getString(R.string.TtsSettingsActivity_changed), false);
            }
        });
        // setValue reports fromUser as false, so loading neither saves nor shows a popup. Material
        // Slider rejects a value outside its range or off its step size, so the stored count must
        // fit the layout's slider.
        sliderRepeatCount.setValue(PublicVals.getSettings().getReadIncomingCallCount());

        // Set up call repeat interval slider
        sliderRepeatInterval = findViewById(R.id.sliderRepeatInterval);
        // Same store-on-step and store-on-release pattern as the count slider;
        // onRepeatIntervalChanged handles the per-step case.
        sliderRepeatInterval.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {
            }
            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                PublicVals.getSettings().setReadIncomingCallInterval((int) slider.getValue());

                Utils.ShowMessagePopup(TtsSettingsActivity.this,
                        PublicVals.getString(R.string.TtsSettingsActivity_interval_changed) + (int) slider.getValue() + PublicVals.getString(R.string.TtsSettingsActivity_seconds),false);
            }
        });
        sliderRepeatInterval.addOnChangeListener(this::onRepeatIntervalChanged);
        sliderRepeatInterval.setValue(PublicVals.getSettings().getReadIncomingCallInterval());

        chReadIncomingCallAnnounceCallDuration = findViewById(R.id.chReadIncomingCallAnnounceCallDuration);
        chReadIncomingCallAnnounceCallDuration.setOnCheckedChangeListener(this::onAnnounceCallDurationCheckedChanged);
        chReadIncomingCallAnnounceCallDuration.setChecked(setting.getReadIncomingCallAnnounceCallDuration());

    }
    /**
     * Fills the punctuation, number-reading and shake labels through their dialog classes' static
     * loaders. It then wires the emoji box and the speed, volume and silence sliders, each
     * restored from Setting after its listeners are attached.
     */
    private void initTtsSettings() {
        tvCurrentPunctuationState = findViewById(R.id.tvCurrentPunctuationState);
        PunctuationDialogFragment.loadPunctuationState(tvCurrentPunctuationState);

        tvCurrentNumberReadingState = findViewById(R.id.tvCurrentNumberReadingState);
        NumberReadingDialogFragment.loadNumberReadingState(tvCurrentNumberReadingState);

        tvCurrentShakeState = findViewById(R.id.tvCurrentShakeState);
        // The same string array is kept in shakeStateItems, so the reset and the shake dialog can
        // label any later state with it.
        shakeStateItems = getResources().getStringArray(R.array.cmb_ReadShakeState_Item);
        ShakeSettingsDialogFragment.loadShakeState(tvCurrentShakeState, shakeStateItems);
        chSpeakEmoji = findViewById(R.id.chSpeakEmoji);
        chSpeakEmoji.setOnCheckedChangeListener((buttonView, isChecked) -> setting.setSayEmoji(isChecked));
        chSpeakEmoji.setChecked(setting.getSayEmoji());

        txtResampleHint = findViewById(R.id.ResampleHint);
        //------- speed ------------
        sliderTtsSpeed = findViewById(R.id.slider_tts_speed);

        // Each speed change is saved and pushed to the engine with CGataTTS.FN_SetSpeed. The popup
        // adds the speed_manfi string before negative values, so a speed of -2 shows that string,
        // then -2 and x.
        sliderTtsSpeed.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {
            }
            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                String mnfi = "";
                if ((int)slider.getValue()<0)   mnfi = PublicVals.getString(R.string.TtsSettingsActivity_speed_manfi);
                PublicVals.getSettings().setTTS_Speed((int) slider.getValue());
                CGataTTS.FN_SetSpeed((int) slider.getValue());

                Utils.ShowMessagePopup(TtsSettingsActivity.this,
                        PublicVals.getString(R.string.TtsSettingsActivity_speed_changed) + mnfi + (int) slider.getValue() + "x" + PublicVals.getString(R.string.TtsSettingsActivity_changed),false);
            }
        });

        sliderTtsSpeed.addOnChangeListener((slider, value, fromUser) -> {
            if (fromUser) {
                int speed = (int) value;
                String mnfi = speed < 0 ? PublicVals.getString(R.string.TtsSettingsActivity_speed_manfi) : "";
                PublicVals.getSettings().setTTS_Speed(speed);
                CGataTTS.FN_SetSpeed(speed);
                Utils.ShowMessagePopup(this,
                        PublicVals.getString(R.string.TtsSettingsActivity_speed_changed) + mnfi + speed + "x" + PublicVals.getString(R.string.TtsSettingsActivity_changed), false);
            }
        });

        sliderTtsSpeed.setValue(PublicVals.getSettings().getTTS_Speed());

        //------- volume ------------------------
        sliderTtsVolume = findViewById(R.id.slider_tts_Volume);
        // Unlike speed, volume keeps its float value for storage, the engine call and the popup
        // text, so 1.5 is stored, applied and shown as 1.5.
        sliderTtsVolume.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {
            }
            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                String mnfi = "";
                if (slider.getValue()<0)   mnfi = PublicVals.getString(R.string.TtsSettingsActivity_speed_manfi);
                PublicVals.getSettings().setVolume(slider.getValue());
                CGataTTS.FN_SetVolume(slider.getValue());

                Utils.ShowMessagePopup(TtsSettingsActivity.this,
                        PublicVals.getString(R.string.TtsSettingsActivity_volume_changed) + mnfi + slider.getValue() + PublicVals.getString(R.string.TtsSettingsActivity_changed),false);
            }
        });

        sliderTtsVolume.addOnChangeListener((slider, value, fromUser) -> {
            if (fromUser) {
                String mnfi = value < 0.0F ? PublicVals.getString(R.string.TtsSettingsActivity_speed_manfi) : "";
                PublicVals.getSettings().setVolume(value);
                CGataTTS.FN_SetVolume(value);
                Utils.ShowMessagePopup(this,
                        PublicVals.getString(R.string.TtsSettingsActivity_volume_changed) + mnfi + value + PublicVals.getString(R.string.TtsSettingsActivity_changed), false);
            }
        });

        sliderTtsVolume.setValue(PublicVals.getSettings().getVolume());
        //------- silent tts ----------------------
        slider_tts_silent_FA_EN = findViewById(R.id.slider_tts_silent_FA_EN);
        // Both listeners go through UpdateSilentTTS, so a drag saves on every step and again on
        // release.
        slider_tts_silent_FA_EN.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {
            }
            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                UpdateSilentTTS(slider);
            }
        });

        slider_tts_silent_FA_EN.addOnChangeListener((slider, value, fromUser) -> {
            if (fromUser) {
                UpdateSilentTTS(slider);
            }
        });

        slider_tts_silent_FA_EN.setValue(PublicVals.getSettings().getSilentTTS());

    }

    /**
     * Stores the slider value as an int and shows it in seconds. For example, 15 gives 15 * 100 /
     * 1000.0 = 1.5, shown as 1.5. A value of 20 gives 2.0, which equals its whole part and is
     * shown as 2. A value of -5 gives -0.5, shown after the speed_manfi string.
     */
    void UpdateSilentTTS(Slider slider) {
        int value = (int) slider.getValue();
        String mnfi = value < 0 ? PublicVals.getString(R.string.TtsSettingsActivity_speed_manfi) : "";
        PublicVals.getSettings().setSilentTTS(value);
        // The slider value is in tenths of a second
        float seconds = value * 100 / 1000.0F;
        int wholeSeconds = (int) seconds;
        String secondsText = seconds == wholeSeconds ? String.valueOf(wholeSeconds) : String.valueOf(seconds);
        Utils.ShowMessagePopup(this,
                PublicVals.getString(R.string.TtsSettingsActivity_silent_changed) + mnfi + secondsText
                        + PublicVals.getString(R.string.TtsSettingsActivity_seconds), false);
    }

    /**
     * Speaker ids 0 to 3 map to four radio buttons; any other stored id leaves the group as the
     * layout sets it. The group listener is attached after the button is checked, so loading does
     * not write the id back. A checked id outside the four buttons leaves the stored id unchanged.
     */
    private void initOtherSettings() {
        cSilent.setChecked(setting.getNotSpeakInSilentMode());
        cHeadphone.setChecked(setting.getSpeakOnlyWithHeadphone());
        cWelcome.setChecked(setting.getWelcomeMessage());

        // set speaker id default state
        switch (setting.getSpeakerID()) {
            case 0:
                ((RadioButton) findViewById(R.id.rbAvaa)).setChecked(true);
                break;
            case 1:
                ((RadioButton) findViewById(R.id.rbBorna)).setChecked(true);
                break;
            case 2:
                ((RadioButton) findViewById(R.id.RadioButton02)).setChecked(true);
                break;
            case 3:
                ((RadioButton) findViewById(R.id.RadioButton01)).setChecked(true);
                break;
        }

        rgSpeakers.setOnCheckedChangeListener((group, checkedId) ->
        {
            if (checkedId == R.id.rbAvaa) {
                setting.setSpeakerID(0);
            } else if (checkedId == R.id.rbBorna) {
                setting.setSpeakerID(1);
            } else if (checkedId == R.id.RadioButton02) {
                setting.setSpeakerID(2);
            } else if (checkedId == R.id.RadioButton01) {
                setting.setSpeakerID(3);
            }
        });

        //---------cSilent-----------------
        cSilent.setOnCheckedChangeListener((buttonView, isChecked) -> setting.setNotSpeakInSilentMode(isChecked));
        //---------cWelcome-----------------
        cWelcome.setOnCheckedChangeListener((buttonView, isChecked) -> setting.setWelcomeMessage(isChecked));

        //---------cHeadphone-----------------
        cHeadphone.setOnCheckedChangeListener((buttonView, isChecked) -> setting.setSpeakOnlyWithHeadphone(isChecked));

    }

    public static final int DEFAULT_INDEX = 0;

    private Slider sliderTtsSpeed, slider_tts_silent_FA_EN, sliderTtsVolume, sliderRepeatCount, sliderRepeatInterval;
    private TextView txtResampleHint;

    Setting setting;

    private CheckBox chReadIncomingSMS;
    Button btnRead_incoming_SMS_Setting;
    CheckBox chReadChargeSate, chReadInternetSate, chReadNotifications, chReadIncomingCall, chPackageChangeReceiver, chReadIncomingCallAnnounceCallDuration;
    private LinearLayout llCallSettings;

    TextView tvCurrentPunctuationState;

    TextView tvCurrentNumberReadingState;

    TextView tvCurrentShakeState;
    String[] shakeStateItems;

    /**
     * Refreshes the subscription label at once from cached state. It then asks ApiWrapper for
     * fresh user information after tmrCheckUser's 1000 delay, passing showMsg through to that
     * request.
     */
    public void CheckUser( boolean showMsg) {
        Update_lblStateEshterak();
        tmrCheckUser.runOnce(1000, () -> ApiWrapper.getUserInformation(this, showMsg));
    }
    /**
     * Null until initTtsSettings binds the hint view, so a call made before RunOnce does nothing.
     */
    public void UpdateResampleHint() {
        if (txtResampleHint != null) {
            txtResampleHint.setText(PublicVals.getResampleHint());
        }
    }
    /**
     * Acts only when a connection exists and the subscription is inactive. It then removes the
     * stored license and calls UpdateLicense, in that order.
     */
    void LisenceChecker(){
        if (InternetUtils.isConnected(PublicVals.getContext()) && !PublicVals.getUserEshterakState()) {
            LicenseManager.RemoveLicense();
            LicenseManager.UpdateLicense();
        }
    }
    /**
     * The text set here is also what onclick_Version later reads aloud.
     */
    public void UpdateVersion() {
        // Set version
        String strVesrion = PublicVals.getString(R.string.TtsSettingsActivity_version)+PublicVals.getCurrentVersionStr();
        ((TextView) findViewById(R.id.mnuReasaVersion)).setText(strVesrion);
    }
    /**
     * Recomputes the label text and status circle: green for active, red for inactive. When there
     * is no connection the circle is orange and an offline note is added, whatever the
     * subscription state. It also closes the drawer and schedules LisenceChecker after 2000.
     */
    public void Update_lblStateEshterak() {
        nav_close();
        if(PublicVals.getSettings().getUserExist()) MenuRegister_ChangeName();
        LicenseManager.UpdateLicense();
        boolean blnIsOnline = InternetUtils.isConnected(this);

        String Eshterak = PublicVals.getUserEshterakState() ? PublicVals.getString(R.string.TtsSettingsActivity_active) : PublicVals.getString(R.string.TtsSettingsActivity_inactive);
        TTimer.runAfter(2000, this::LisenceChecker);

        int iconResId = PublicVals.getUserEshterakState() ? R.drawable.circle_green : R.drawable.circle_red;
        String newText = PublicVals.getString(R.string.TtsSettingsActivity_subscription_status) + Eshterak;

        if (!blnIsOnline) {
            iconResId = R.drawable.circle_orange;
            newText += " " + PublicVals.getString(R.string.TtsSettingsActivity_offline);
        }
        // Warnings apply only to a user with a non-blank id. For example, 0 days left goes to
        // CheckLockExist_SayMessage. One day, or any negative count, passes the second test and
        // shows the ending popup. Two or more days shows nothing.
        if (!PublicVals.getSettings().getUserID().trim().isEmpty())
        {
            if (PublicVals.getUserDateLeft() == 0) {
                PublicVals.CheckLockExist_SayMessage();
            } else if (PublicVals.getUserDateLeft() <= 1) {
                Utils.ShowMessagePopup(this,
                        PublicVals.getString(R.string.TtsSettingsActivity_subscription_ending),
                        false);
            }
        }


        if (lblStateEshterak != null) {
            lblStateEshterak.setText(newText);
            //----------------------------------------------------
            lblStateEshterak.setContentDescription(newText+"." +
                    PublicVals.getString(R.string.TtsSettingsActivity_subscription_click_info));
            // Load the status circle drawable
            Drawable circleDrawable = AppCompatResources.getDrawable(lblStateEshterak.getContext(), iconResId);
            if (null != circleDrawable)
            {
                // Bounds must be set because setCompoundDrawables, unlike the WithIntrinsicBounds
                // variant, draws with the drawable's own bounds. Here that is a 35 by 35 pixel
                // circle placed 8 pixels from the text.
                circleDrawable.setBounds(0, 0, 35, 35);
            }
            lblStateEshterak.setCompoundDrawables(null, null, circleDrawable, null);
            lblStateEshterak.setCompoundDrawablePadding(8);
        }
    }

    public void nav_close() {
        if (mDrawerLayout == null) return; // prevents crash if layout not ready
        mDrawerLayout.closeDrawers();
    }
    public void nav_open() {
        if (mDrawerLayout == null) return; // prevents crash if layout not ready
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Order matters here. setstatuscolor runs first and adds the subscription label to the
     * toolbar, so the closing loop styles the label as well as the title, making every TextView
     * child 12sp bold. The drawer toggle is built only when drawer_layout exists; otherwise the
     * toolbar gets no indicator and onPostCreate skips syncing.
     */
    public void toolbarInitialize()
    {
        setstatuscolor(this, getColor(appColor));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            //--- set the color of bar-----------------------
            toolbar.setBackgroundColor(getColor(appColor));

            //----------------------------------------------------
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (mDrawerLayout != null) {
                toggle = new ActionBarDrawerToggle(
                        this, mDrawerLayout, toolbar, R.string.strOpen_desk, R.string.strClose_desk);
                toggle.setDrawerIndicatorEnabled(true);
                //----------------------------------------------------
                toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
                mDrawerLayout.addDrawerListener(toggle);
            } else {
                Logger.w(TAG, "DrawerLayout is null! Check your layout file.");
            }
            //-------------------------
            for(int i = 0; i < toolbar.getChildCount(); i++){
                View v = toolbar.getChildAt(i);
                if(v  instanceof TextView){
                    TextView t = (TextView)v;
                    t.setTextSize(Dimension.SP,12);
                    t.setTypeface(t.getTypeface(), Typeface.BOLD);
                }
            }
        }
    }


    /**
     * Color.rgb rebuilds the colour from its three channels, which drops any alpha, so the task
     * description gets an opaque colour. For the status bar each channel is scaled to 80 percent
     * with integer division: 200 becomes 200 * 80 / 100 = 160, and 255 becomes 204.
     */
    public void setstatuscolor(Activity activity, int color2) {
        Logger.d("setstatuscolor", "setstatuscolor");
        try {
            final int color = Color.rgb(Color.red(color2), Color.green(color2), Color.blue(color2));
            // change title and icon in taskbar
            final Resources resources = getResources();
            final Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_luncher);
            final ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(resources.getString(R.string.strAPP_Name), bitmap, color);
            activity.setTaskDescription(taskDescription);
        } catch (Exception e) {
            Logger.e("TtsSettingsActivity", "Error setting task description", e);
        }

        // The label is added inside this second try, so if adding it throws, the catch sets the
        // status bar back to the unscaled colour.
        try {
            // Status bar is 80% of the toolbar color
            int r = (color2 >> 16 & 255) * 80 / 100;
            int g = (color2 >> 8 & 255) * 80 / 100;
            int b = (color2 & 255) * 80 / 100;

            activity.getWindow().setStatusBarColor(Color.rgb(r, g, b));
            addClickableLabelToToolbar(activity);
        } catch (Exception ee) {
            activity.getWindow().setStatusBarColor(color2);
        }
    }

    /**
     * Creates the label as a focusable white TextView and adds it with Toolbar.LayoutParams(0),
     * which gives it no gravity. Clicking it closes the drawer and opens a dialog with the user
     * id, subscription state and days left. The dialog's two buttons open the payment plans for
     * the user or for someone else.
     */
    private void addClickableLabelToToolbar(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            lblStateEshterak = new TextView(activity);
            lblStateEshterak.setTextColor(Color.WHITE);
            lblStateEshterak.setFocusable(true);
            lblStateEshterak.setPadding(16, 0, 16, 0); // Optional spacing

            lblStateEshterak.setOnClickListener(v -> {
                nav_close();
                Logger.d("Toolbar", "Label clicked!");
                String inactive = PublicVals.getString(R.string.TtsSettingsActivity_inactive);
                String state = PublicVals.getUserEshterakState() ? PublicVals.getString(R.string.TtsSettingsActivity_active) : inactive;
                AlertDialog dialog = new AlertDialog.Builder(v.getContext())
                        .setTitle(PublicVals.getString(R.string.TtsSettingsActivity_subscription_status_dialog_title))
                        .setMessage(PublicVals.getString(R.string.TtsSettingsActivity_subscription_status_dialog_message)
                                + PublicVals.getSettings().getUserID() + ".\n"
                                + PublicVals.getString(R.string.TtsSettingsActivity_subscription_status) + state + ".\n"
                                + PublicVals.getString(R.string.TtsSettingsActivity_subscription_days_left)
                                + PublicVals.getUserDateLeft() + PublicVals.getString(R.string.TtsSettingsActivity_days) + ".")
                        .setCancelable(true)
                        .create();
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, PublicVals.getString(R.string.TtsSettingsActivity_buy), (dialogInterface, which) -> {
                    ApiWrapper.ShowPeymentPalneDialog(this);
                    dialogInterface.dismiss();
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, PublicVals.getString(R.string.TtsSettingsActivity_buy_for_others), (dialogInterface, which) -> {
                    ApiWrapper.ShowPeymentPalneDialogForOther(this);
                    dialogInterface.dismiss();
                });
                dialog.show();
            });
            Toolbar.LayoutParams lp = new Toolbar.LayoutParams(0);
            toolbar.addView(lblStateEshterak, lp);

        }
    }

    @Override
    public void onResume() {
        // The flag covers only the 500 ms wait. startCoreService clears it, so resumes inside the
        // wait share one start, while a resume after the start has run schedules another.
        super.onResume();

        // Start CoreService only once, even if onResume is called multiple times.
        if (!isCoreServiceStarting) {
            isCoreServiceStarting = true;
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::startCoreService, 500);
        }

        // Set before RunOnce, so listeners that fire while the views are first filled accept their
        // changes.
        gThis_Is_Ready = true;
        gInstance = this;
        // On the first resume this call does nothing, because the hint view is bound inside
        // RunOnce.
        UpdateResampleHint();
        RunOnce();
        // --------------------------------
        PublicVals.getSettings().reloadStrings();
        // This second call sets the hint after reloadStrings. CheckUser, which follows, runs on
        // every resume, so the label and the user-information request refresh each time the screen
        // returns.
        UpdateResampleHint();
        //------------------------------------
        CheckUser(true);
    }

    /**
     * syncPermissionsWithSettings must follow InitComponents because it unchecks bound boxes and
     * hides the call row. Unchecking from outside a listener runs that box's listener, which
     * stores false and may announce the change as well.
     */
    private void RunOnce()  {
        if (!RunOnceIsRun) {
            RunOnceIsRun = true;

            InitComponents();
            UpdateVersion();

            syncPermissionsWithSettings();
            checkAndRequestNotificationPermission();

            // Run the below code after 2 seconds
            TTimer.runAfter(2000, () -> {
                // This block runs after TTimer's 2000 delay. It speaks the welcome line only when
                // enabled, runs one notification check, then starts the hourly chain. Because
                // RunOnce runs once per instance, each instance starts one chain.
                if (PublicVals.getSettings().getWelcomeMessage()) {
                    CGataTextToSpeech.SaySilentMode(this, PublicVals.getString(R.string.TtsSettingsActivity_rasa_vision));
                }
                ApiWrapper.CheckNotification(PublicVals.getContext());
                startNotificationChecking();
            });

        }

    }

    /**
     * Check and request notification permission on app startup.
     * For versions below API 33, notifications are enabled by default;
     * for API 33+, POST_NOTIFICATIONS has to be requested explicitly.
     */
    private void checkAndRequestNotificationPermission() {
        Logger.d(TAG, "checkAndRequestNotificationPermission called");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // For versions below Android 13, notifications are enabled by default
            Logger.d(TAG, "Android version < 33, no need for POST_NOTIFICATIONS permission");
            return;
        }

        // Use PermissionOrchestrator to check notification permission
        PermissionOrchestrator.PermissionResult result = PermissionOrchestrator.getInstance()
                .checkFeaturePermission(this, Feature.POST_NOTIFICATIONS);

        Logger.d(TAG, "Notification permission result: " + result.type + ", canProceed: " + result.canProceed);

        // A request starts only when checkFeaturePermission says the app cannot proceed. The
        // outcome is then spoken by requestNotificationPermission's callback.
        if (!result.canProceed) {
            // Permission not granted, request it
            Logger.d(TAG, "Requesting notification permission...");
            requestNotificationPermission();
        } else {
            Logger.d(TAG, "Notification permission already granted");
        }
    }

    /**
     * Every outcome is spoken rather than shown, and after a grant retryPendingNotifications
     * fetches notifications again. onProgress speaks a fixed prompt and does not use its index
     * arguments.
     */
    private void requestNotificationPermission() {
        Logger.d(TAG, "requestNotificationPermission called");
        PermissionOrchestrator.getInstance().requestSingle(this, Feature.POST_NOTIFICATIONS, new PermissionOrchestrator.PermissionCallback() {
            @Override
            public void onPermissionResult(PermissionOrchestrator.PermissionResult result) {
                Logger.d(TAG, "Permission result: " + result.type);
                switch (result.type) {
                    case GRANTED:
                        Logger.d(TAG, "Notification permission granted");
                        CGataTextToSpeech.SayToQueue(TtsSettingsActivity.this,
                                PublicVals.getString(R.string.TtsSettingsActivity_notification_granted));
                        retryPendingNotifications();
                        break;
                    case DENIED_TEMPORARY:
                        Logger.w(TAG, "Notification permission denied temporarily");
                        CGataTextToSpeech.SayToQueue(TtsSettingsActivity.this,
                                PublicVals.getString(R.string.TtsSettingsActivity_notification_denied));
                        break;
                    case DENIED_PERMANENT:
                        Logger.w(TAG, "Notification permission permanently denied");
                        CGataTextToSpeech.SayToQueue(TtsSettingsActivity.this,
                                PublicVals.getString(R.string.TtsSettingsActivity_notification_permanent));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onProgress(Feature feature, int currentIndex, int totalFeatures) {
                Logger.d(TAG, "Permission request progress: " + currentIndex + "/" + totalFeatures);
                CGataTextToSpeech.SayToQueue(TtsSettingsActivity.this,
                        PublicVals.getString(R.string.TtsSettingsActivity_requesting_notification));
            }

            @Override
            public void onError(String error) {
                Logger.e(TAG, "Error requesting notification permission: " + error);
            }

            @Override
            public void onSessionCompleted(Map<Feature, PermissionOrchestrator.PermissionResult> results) {
                Logger.d(TAG, "Permission session completed");
            }
        });
    }

    /**
     * Uses this activity as the context, while the timed checks pass PublicVals.getContext.
     */
    private void retryPendingNotifications() {
        ApiWrapper.CheckNotification(this);
    }

    /**
     * Main-thread handler used only for the hourly check, so onDestroy can cancel the whole chain
     * with one removeCallbacksAndMessages(null).
     */
    private final Handler notificationHandler = new Handler(Looper.getMainLooper());

    // Checks for new notifications every hour
    void startNotificationChecking() {
        // Each run schedules the next one 3600000 ms (one hour) later; onDestroy cancels the
        // chain of this instance.
        notificationHandler.postDelayed(() -> {
            ApiWrapper.CheckNotification(PublicVals.getContext());
            startNotificationChecking();
        }, 3600000L);
    }

    /**
     * Sync permissions with settings on startup and disable features whose permissions were revoked
     */
    private void syncPermissionsWithSettings() {
        StringBuilder disabledFeatures = new StringBuilder();
        boolean anyDisabled = false;

        // SMS reader
        PermissionOrchestrator.PermissionResult smsResult = PermissionHelperNew.checkFeaturePermissionDetailed(this, Feature.SMS_READER);
        // A feature is switched off only when it cannot proceed and the result is not merely
        // limited. A limited result is logged and the feature stays on, as the call check below
        // also does.
        if (setting.getReadIncomingSMS() && !smsResult.canProceed) {
            if (!smsResult.isLimited) {
                setting.setReadIncomingSMS(false);
                chReadIncomingSMS.setChecked(false);
                disabledFeatures.append(PublicVals.getString(R.string.TtsSettingsActivity_sms));
                Logger.w(TAG, "SMS permission revoked by system, disabled feature. " + smsResult.message);
                anyDisabled = true;
            } else {
                Logger.w(TAG, "SMS feature will work with limitation: " + smsResult.message);
            }
        }

        // Incoming call reader
        PermissionOrchestrator.PermissionResult callResult = PermissionHelperNew.checkFeaturePermissionDetailed(this, Feature.INCOMING_CALL_READER);
        if (setting.getReadIncomingCall() && !callResult.canProceed) {
            if (callResult.isLimited) {
                Logger.w(TAG, "Call feature will work with limitation: " + callResult.message);
            } else {
                setting.setReadIncomingCall(false);
                chReadIncomingCall.setChecked(false);
                llCallSettings.setVisibility(View.GONE);
                disabledFeatures.append(PublicVals.getString(R.string.TtsSettingsActivity_call));
                Logger.w(TAG, "Call permission revoked by system, disabled feature. " + callResult.message);
                anyDisabled = true;
            }
        }

        // Notification reader
        boolean notificationsGranted = NotificationPermissionUtils.isGranted(this);
        // Notification reading has no limited case: any missing grant turns it off.
        if (setting.getReadNotifications() && !notificationsGranted) {
            setting.setReadNotifications(false);
            chReadNotifications.setChecked(false);
            disabledFeatures.append(PublicVals.getString(R.string.TtsSettingsActivity_notifications));
            Logger.w(TAG, "Notification permission revoked by system, disabled feature");
            anyDisabled = true;
        }

        // Voice assistant
        if (setting.getVoiceAssistant()) {
            // Only a VOICE_ASSISTANT result that cannot proceed disables the assistant, and it
            // also stops the loop. Results for the other two features add a bullet line to the
            // limitations text only when flagged isLimited.
            PermissionOrchestrator.PermissionResult[] voiceResults = PermissionHelperNew.checkMultipleFeaturesDetailed(this,
                    new Feature[]{Feature.VOICE_ASSISTANT, Feature.ACCESSIBILITY_SERVICE, Feature.DRAW_OVER_OTHER_APPS});
            StringBuilder limitationsMessage = new StringBuilder();
            boolean voiceAssistantOk = true;
            boolean hasLimitations = false;
            for (PermissionOrchestrator.PermissionResult result : voiceResults) {
                if (result.feature == Feature.VOICE_ASSISTANT && !result.canProceed) {
                    Logger.e(TAG, "Essential voice assistant permission missing: " + result.message);
                    voiceAssistantOk = false;
                    break;
                }
                if (result.isLimited) {
                    limitationsMessage.append("• ")
                            .append(PermissionHelperNew.getFeatureDisplayName(result.feature))
                            .append(": ")
                            .append(result.message)
                            .append("\n");
                    hasLimitations = true;
                }
            }
            if (!voiceAssistantOk) {
                disableVoiceAssistant();
                disabledFeatures.append(PublicVals.getString(R.string.TtsSettingsActivity_voice_assistant));
                Logger.w(TAG, "Essential voice assistant permissions revoked, disabled feature");
                anyDisabled = true;
            } else if (hasLimitations) {
                Logger.w(TAG, "Voice assistant will work with limitations: " + limitationsMessage);
                // The limitations popup appears only if an earlier feature in this same pass was
                // disabled; otherwise the limitations are just logged.
                if (anyDisabled) {
                    Utils.ShowMessagePopup(this,
                            PublicVals.getString(R.string.TtsSettingsActivity_voice_limited) + limitationsMessage, false);
                }
            }
        }

        // For example, with SMS and notifications both revoked, one spoken message is the
        // permissions_disabled text, a space, then the SMS and notifications names appended in
        // that order.
        if (anyDisabled && disabledFeatures.length() > 0) {
            CGataTextToSpeech.SayToQueue(this,
                    PublicVals.getString(R.string.TtsSettingsActivity_permissions_disabled) + " " + disabledFeatures);
        }
    }



    /**
     * Clearing the flag first lets a later onResume schedule a new start.
     */
    void startCoreService() {
        isCoreServiceStarting = false;
        CoreService.start(this);
        CoreService.notifySettingsChanged(this);
    }

    /**
     * Because of the short-circuit, startService is tried only when the service is not already
     * enabled. A failed start unchecks the box and stores false explicitly, since a setChecked
     * inside this callback does not run it again. Unchecking stops a running service, stores false
     * and hides the focus border when the service instance exists.
     */
    void onVoiceCommandCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reject toggles made before the activity is ready
        if (!gThis_Is_Ready) {
            chVoiceCommand.setChecked(false);
            return;
        }

        if (isChecked) {
            // Start the service if it is not enabled yet
            if (!VoiceNavServiceHelper.isServiceEnabled(this) && !VoiceNavServiceHelper.startService(this)) {
                // Failed to start service
                chVoiceCommand.setChecked(false);
                PublicVals.getSettings().setChVoiceCommand(false);
                return;
            }

            PublicVals.getSettings().setChVoiceCommand(true);
        } else {
            // User disabled - stop service if running
            if (VoiceNavServiceHelper.isServiceEnabled(this)) {
                VoiceNavServiceHelper.stopService(this);
            }
            PublicVals.getSettings().setChVoiceCommand(false);
            // Clean up: Hide focus border when service is disabled
            VoiceNavigationAccessibilityService service = VoiceNavigationAccessibilityService.getInstance();
            if (service != null) service.hideFocusBorder();
        }
    }

    /**
     * Resets the stored values first, then refreshes every bound view from them, then speaks the
     * result; the UI refresh reads the new values, so the order cannot be swapped.
     */
    void onResetConfirmed(DialogInterface dialog, int which) {
        PublicVals.getSettings().ReasetToDefault();
        UpdateAllUIAfterReset();
        CGataTextToSpeech.Say(this, PublicVals.getString(R.string.TtsSettingsActivity_reset_done));
    }

    /**
     * Each setChecked that changes a box runs that box's listener. So a reset can store values
     * again, start permission flows or speak announcements for options whose default differs from
     * what was shown. Checking rbAvaa also runs the radio group listener, which stores speaker 0.
     */
    private void UpdateAllUIAfterReset() {
        Setting s = PublicVals.getSettings();

        // Update Speaker ID (rbAvaa is default)
        ((RadioButton) findViewById(R.id.rbAvaa)).setChecked(true);

        // Update Sliders
        if (sliderTtsSpeed != null) {
            // setValue reports fromUser as false, so the slider listeners stay silent; the engine
            // speed and volume are applied here directly instead.
            sliderTtsSpeed.setValue(s.getTTS_Speed());
            CGataTTS.FN_SetSpeed(s.getTTS_Speed());
        }

        if (sliderTtsVolume != null) {
            sliderTtsVolume.setValue(s.getVolume());
            CGataTTS.FN_SetVolume(s.getVolume());
        }

        if (slider_tts_silent_FA_EN != null) {
            slider_tts_silent_FA_EN.setValue(s.getSilentTTS());
        }

        // Update Checkboxes
        if (cSilent != null) cSilent.setChecked(s.getNotSpeakInSilentMode());
        if (cHeadphone != null) cHeadphone.setChecked(s.getSpeakOnlyWithHeadphone());
        if (cWelcome != null) cWelcome.setChecked(s.getWelcomeMessage());
        if (chSpeakEmoji != null) chSpeakEmoji.setChecked(s.getSayEmoji());

        // Update Others
        UpdateResampleHint();
        if (chPackageChangeReceiver != null) chPackageChangeReceiver.setChecked(s.getPackageChangeReceiver());
        if (chReadIncomingCall != null) {
            chReadIncomingCall.setChecked(s.getReadIncomingCall());
            if (llCallSettings != null) llCallSettings.setVisibility(s.getReadIncomingCall() ? View.VISIBLE : View.GONE);
        }
        if (sliderRepeatCount != null) sliderRepeatCount.setValue(s.getReadIncomingCallCount());
        if (sliderRepeatInterval != null) sliderRepeatInterval.setValue(s.getReadIncomingCallInterval());
        if (chReadIncomingCallAnnounceCallDuration != null) chReadIncomingCallAnnounceCallDuration.setChecked(s.getReadIncomingCallAnnounceCallDuration());
        if (chReadIncomingSMS != null) chReadIncomingSMS.setChecked(s.getReadIncomingSMS());
        // The three SMS message settings and the silent hours are written here rather than read
        // back, using fixed strings and a silent-hours value of 0.
        s.setReadIncomingSMS_First_Message(PublicVals.getString(R.string.TtsSettingsActivity_sms_from));
        s.setReadIncomingSMS_Text(true);
        s.setReadIncomingSMS_Before_Text_Message(PublicVals.getString(R.string.TtsSettingsActivity_sms_says));
        TtsSilentHoursManager.saveSilentHours(0);
        if (chReadChargeSate != null) chReadChargeSate.setChecked(s.getReadChargeState());
        if (chReadInternetSate != null) chReadInternetSate.setChecked(s.getReadInternetState());
        if (chReadNotifications != null) chReadNotifications.setChecked(s.getReadNotifications());

        //Update Voice Assistant UI
        boolean voiceMode = s.getVoiceAssistant();
        if (chVoiceAssistant != null) chVoiceAssistant.setChecked(voiceMode);
        if (Assistant_settings != null) Assistant_settings.setVisibility(voiceMode ? View.VISIBLE : View.GONE);


        if (chSayPasokh != null) { chSayPasokh.setChecked(s.isChSayPasokh()); if (chSayPasokh_settings != null) chSayPasokh_settings.setVisibility(s.isChSayPasokh() ? View.VISIBLE : View.GONE); }
        if (et_pasokh_dastyar != null) et_pasokh_dastyar.setText(s.getgPasokhDastyar());

        if (chSayTime != null) chSayTime.setChecked(s.isChSayTime());
        if (chSayDate != null) chSayDate.setChecked(s.isChSayDate());
        if (chSaySharj != null) chSaySharj.setChecked(s.isChSaySharj());
        if (chSayLocation != null) chSayLocation.setChecked(s.isChSayLocation());
        if (chSayHelp != null) { chSayHelp.setChecked(s.isChSayHelp()); if (chSayHelp_settings != null) chSayHelp_settings.setVisibility(s.isChSayHelp() ? View.VISIBLE : View.GONE); }
        if (et_help_phone_number != null) et_help_phone_number.setText(s.getEt_help_phone_number());
        if (chSayPhoto != null) chSayPhoto.setChecked(s.isChSayPhoto());

        // Update TTS Settings Dialogs
        if (tvCurrentPunctuationState != null) PunctuationDialogFragment.updatePunctuationStateText(tvCurrentPunctuationState, s.getPunctuationState());
        if (tvCurrentNumberReadingState != null) NumberReadingDialogFragment.updateNumberReadingStateText(tvCurrentNumberReadingState, s.getReadNumberState());
        if (tvCurrentShakeState != null && shakeStateItems != null) ShakeSettingsDialogFragment.updateShakeStateText(tvCurrentShakeState, shakeStateItems, s.getReadShakeState());
        if (chVoiceCommand != null) chVoiceCommand.setChecked(s.isChVoiceCommand());
        // ischVibrator is read after setChecked, whose listener may have unchecked the box and
        // stored false when the assistant is off. In that case the row ends up hidden.
        if (chVibrator != null) { chVibrator.setChecked(s.ischVibrator()); if (llVibratorSettings != null) llVibratorSettings.setVisibility(s.ischVibrator() ? View.VISIBLE : View.GONE); }
    }
    /**
     * Stores the value as whole seconds but shows the float, so 5 appears as 5.0 in the popup.
     */
    void onRepeatIntervalChanged(Slider slider, float value, boolean fromUser) {
        if (fromUser) {
            PublicVals.getSettings().setReadIncomingCallInterval((int) value);
            Utils.ShowMessagePopup(
                    this,
                    PublicVals.getString(R.string.TtsSettingsActivity_interval_changed) + value + PublicVals.getString(R.string.TtsSettingsActivity_seconds),
                    false
            );
        }
    }


    /**
     * Ignored unless the pick succeeded with a Uri and a Text-to-MP3 dialog exists to receive the
     * extracted text.
     */
    void onTextFilePicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri fileUri = result.getData().getData();
            if (fileUri != null && gDialog_TextToMp3 != null) {
                showPdfMethodDialog(fileUri);
            }
        }
    }

    /**
     * Passes the picked Uri to the dialog that onclick_TextToMp3 last created.
     */
    void onMp3Picked(ActivityResult result) {
        if (result != null && result.getData() != null) {
            Uri uri = result.getData().getData();
            gDialog_TextToMp3.onMp3UriSelected(uri);
        }
    }


    /**
     * An early change is undone. The nested setChecked does not call this listener again, so the
     * undo is not stored.
     */
    void onAnnounceCallDurationCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!gThis_Is_Ready) {
            buttonView.setChecked(!isChecked);
            return;
        }
        setting.setReadIncomingCallAnnounceCallDuration(isChecked);
    }


    /**
     * Checking stores true through activityRequestLocation before the permission answer arrives.
     * The callback in requestLocationPermission then stores the real outcome, and unchecking
     * stores false and announces it.
     */
    void onSayLocationCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!gThis_Is_Ready) {
            buttonView.setChecked(!isChecked);
            return;
        }
        if (isChecked) {
            activityRequestLocation();
        } else {
            // Ensure setting is updated when unchecked
            setting.setChSayLocation(false);
            AccessibilityUtils.announce(buttonView, PublicVals.getString(R.string.TtsSettingsActivity_location_disabled));
        }
    }

    private void activityRequestLocation() {
        requestLocationPermission();
        setting.setChSayLocation(true);
    }

    /**
     * Has no ready guard. When checked: already allowed stores true and shows the row, and limited
     * does the same plus a popup. Otherwise a request starts and the box is unchecked meanwhile.
     * That uncheck happens inside the listener, so it neither reruns it nor stores false. Only a
     * later grant, checking the box from the callback, stores true.
     */
    void onSayHelpCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // request permission
            Feature callHelpFeature = Feature.CALL_HELP;
            PermissionOrchestrator.PermissionResult result = PermissionHelperNew.checkFeaturePermissionDetailed(this, callHelpFeature);

            if (result.canProceed) {
                // Permission already granted, proceed
                setting.setChSayHelp(true);
                chSayHelp_settings.setVisibility(View.VISIBLE);
            } else if (result.isLimited) {
                // Limited, show message
                setting.setChSayHelp(true);
                chSayHelp_settings.setVisibility(View.VISIBLE);
                Utils.ShowMessagePopup(this, PublicVals.getString(R.string.TtsSettingsActivity_help_limited) + result.message,
                        false
                );
            } else {
                // request the permission
                permissionOrchestrator.requestSingle(this, callHelpFeature, new PermissionOrchestrator.PermissionCallback() {
                    @Override
                    public void onPermissionResult(PermissionOrchestrator.PermissionResult result) {
                        if (result.canProceed) {
                            setting.setChSayHelp(true);
                            // Also update the checkbox to ensure it stays checked
                            chSayHelp.setChecked(true);
                            chSayHelp_settings.setVisibility(View.VISIBLE);
                            CGataTextToSpeech.SayToQueue(TtsSettingsActivity.this, PublicVals.getString(R.string.TtsSettingsActivity_help_enabled));
                        } else {
                            buttonView.setChecked(false);
                            if (result.message != null && !result.message.isEmpty()) {
                                Utils.ShowMessagePopup(TtsSettingsActivity.this, result.message, false);
                            }
                        }
                    }

                    @Override
                    public void onProgress(Feature feature, int current, int total) { }

                    @Override
                    public void onError(String error) {
                        buttonView.setChecked(false);
                        Utils.ShowMessagePopup(TtsSettingsActivity.this,
                                PublicVals.getString(R.string.TtsSettingsActivity_error) + error,
                                false
                        );
                    }

                    @Override
                    public void onSessionCompleted(Map<Feature, PermissionOrchestrator.PermissionResult> results) { }
                });
                // Default to unchecked while permission request is pending
                buttonView.setChecked(false);
            }
        }
        else{
            setting.setChSayHelp(false);
            chSayHelp_settings.setVisibility(View.GONE);
        }

    }

    /**
     * Checking never stores true here; analyzeVoiceAssistantResults does that once the permission
     * session ends. Unchecking goes straight to disableVoiceAssistant, which stores false and
     * speaks.
     */
    void onVoiceAssistantCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Logger.d("setOnCheckedChangeListener: ", String.valueOf(isChecked));
        if (!gThis_Is_Ready) {
            buttonView.setChecked(false);
            return;
        }
        if (isChecked) {
            requestVoiceAssistantPermissions();
            return;
        }
        disableVoiceAssistant();
    }

    /**
     * Writes the dialog's current text to the chosen Uri. An empty text is not saved and a short
     * toast says so.
     */
    void onSaveFilePicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri uri = result.getData().getData();
            if (uri != null && gDialog_TextToMp3 != null) {
                String text = gDialog_TextToMp3.getText();
                if (!text.isEmpty()) {
                    gDialog_TextToMp3.saveTextToUri(uri, text);
                } else {
                    Toast.makeText(this, PublicVals.getString(R.string.TtsSettingsActivity_no_text_to_save), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Checking only starts requestCallPermission; true is stored by its callbacks, not here.
     */
    void onReadIncomingCallCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!gThis_Is_Ready) {
            buttonView.setChecked(!isChecked);
            return;
        }
        if (isChecked) {
            requestCallPermission();
        }
        else {
            setting.setReadIncomingCall(false);
            llCallSettings.setVisibility(View.GONE);
            AccessibilityUtils.announce(buttonView, PublicVals.getString(R.string.TtsSettingsActivity_call_disabled));
        }
    }

    //------------------------------
    private void showPdfMethodDialog(Uri uri) {
        // Shows nothing itself; it passes the Uri straight to extractTextFromFile.
        extractTextFromFile(uri);
    }

    private void extractTextFromFile(Uri uri) {
        try {
            DocumentFile document = DocumentFile.fromSingleUri(this, uri);
            String mimeType = document.getType();
            if ("vnd.android.document/directory".equals(mimeType)) {
                mimeType = null;
            }
            "application/pdf".equals(mimeType);
            if (mimeType == null) {
                String displayName = document.getName();
                if (displayName != null) {
                    displayName.toLowerCase().endsWith(".pdf");
                }
            }
        } catch (Exception e) {
            "application/pdf".equals(getContentResolver().getType(uri));
        }
        // TextImportHelper reads the document. On success the text goes into the dialog only while
        // it is still showing, so text for a closed dialog is dropped. Errors appear as a short
        // toast.
        TextImportHelper._readDocument(this, uri, new TextImportHelper.TextImportCallback() {
            @Override
            public void onError(String error) {
                Toast.makeText(TtsSettingsActivity.this, PublicVals.getString(R.string.TtsSettingsActivity_error) + error,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String text) {
                if (gDialog_TextToMp3 != null && gDialog_TextToMp3.isShowing()) {
                    gDialog_TextToMp3.setText(text);
                    Utils.ShowMessagePopup(PublicVals.getString(R.string.TtsSettingsActivity_file_converted), false);
                }
            }
        });
    }

    //----------------------------------------------
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Relabels the register menu entry with the profile string; Update_lblStateEshterak calls it
     * only for an existing user.
     */
    public void MenuRegister_ChangeName() {
        if (mnuRegisterUser != null) {
            TextView txtRegister = findViewById(R.id.txtRegister);
            if (txtRegister != null) {
                String txt_first = PublicVals.getString(R.string.TtsSettingsActivity_profile);
                txtRegister.setText(txt_first);
            }

        }
    }

    /**
     * The drawer handlers call nav_close first, so the drawer is shut before the dialog or
     * activity they open appears.
     */
    public void onclick_RegisterUser(View v) {
        nav_close();
        Dialog_Register.showRegisterDialog();
    }




    public void onclick_mnuSelectLanguage(View v) {
        nav_close();
        // show the language selection dialog
        LanguageSelectDialog dialog = new LanguageSelectDialog(TtsSettingsActivity.this);
        dialog.show();
    }

    public void onclick_setting(View v) {
        nav_close();
        SettingsGuideDialog.show(this);
    }

    public void onclick_aboutus(View v) {
        nav_close();
        Intent aboutUsIntent = new Intent(this, AboutusActivity.class);
        startActivity(aboutUsIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    public void onclick_exit(View v)
    {
        nav_close();
        // finish closes only this activity; the CoreService started in startCoreService is not
        // stopped here.
        finish();//Exit program
    }

    /**
     * The onlick_voice_ handlers are aliases for the plain ones, and each of those plays its
     * bundled sample through playSample.
     */
    public void onlick_voice_avina(View v){onlick_avina(v);}
    public void onlick_avina(View v){
        playSample("avina");
    }
    public void onlick_bourna(View v) {
        playSample("borna");
    }
    public void onlick_voice_bourna(View v){onlick_bourna(v);}
    public void onlick_voice_ava(View v){onlick_ava(v);}
    public void onlick_ava(View v) {
        playSample("ava");
    }
    public void onlick_voice_armana(View v){onlick_armana(v);}
    public void onlick_armana(View v){
        playSample("armana");
    }

    public void onclick_help(View v) {
        nav_close();
        // Offline, the bundled help page (HelpActivity, assets site/help.html) stands in for the
        // online one.
        if (InternetUtils.isConnected(this)) {
            PublicVals.OpenURL("https://vendor.example/home/help");
        } else {
            startActivity(new Intent(this, HelpActivity.class));
        }
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
    /**
     * Only closes the drawer, as onclick_sms and onclick_nav do.
     */
    public void onclick_sound(View v) {
        nav_close();
    }

    public void onclick_btnAutoRead(View v) {
        new AutoTimeAnnouncementDialog(TtsSettingsActivity.this).show();
    }

    public void onclick_btnTTS_Silent(View v) {
        new TtsSilentHoursDialog(TtsSettingsActivity.this).show();
    }

    public void onclick_sms(View v) {
        nav_close();
    }

    public void onclick_buy(View v) {
        nav_close();
        SelectPeymentDialog.ShowSelectPeymentDialog(TtsSettingsActivity.this);
    }

    public void onclick_nav(View v) {
        nav_close();
    }

    /**
     * The dialog gets the three stored SMS message settings, and its callback writes the three
     * returned values back.
     */
    public void onclick_btnRead_incoming_SMS_Setting(View v) {
        new SmsReadSettingsDialog(
                this,
                PublicVals.getSettings().getReadIncomingSMS_First_Message(),
                PublicVals.getSettings().getReadIncomingSMS_Text(),
                PublicVals.getSettings().getReadIncomingSMS_Before_Text_Message(),
                                (firstMessage, afterAnswerEnabled, beforeMessage) -> {
                    PublicVals.getSettings().setReadIncomingSMS_First_Message(firstMessage);
                    PublicVals.getSettings().setReadIncomingSMS_Text(afterAnswerEnabled);
                    PublicVals.getSettings().setReadIncomingSMS_Before_Text_Message(beforeMessage);
        }).show();
    }

    public void onclick_sec_tts(View v) {
        nav_close();
        TTSSelectionDialog.show(this);
    }

    public void onclick_send(View v) {
        nav_close();
        PublicVals.ShowUserDic(this);
    }

    public void onclick_feedback(View v) {
        nav_close();
        FeedbackDialog.show(this);
    }

    /**
     * Starts three checks in a row without waiting for any of them: app version, dataset update,
     * and the model copy with progress.
     */
    public void onclick_update(View v) {
        nav_close();
        Utils.ShowMessagePopup(PublicVals.getString(R.string.TtsSettingsActivity_checking_info), false);
        ApiWrapper.CheckNewVersion(this);
        ApiWrapper.CheckDatasetUpdate(PublicVals.getContext());
        CopyAssets.copyModelWithProgress(this, true);
    }

    public void onclick_Version(View v) {
        nav_close();
        String strVesion = ((TextView) findViewById(R.id.mnuReasaVersion)).getText().toString();
        CGataTextToSpeech.Say(this, strVesion);
    }

    /**
     * Only the yes button resets, through onResetConfirmed; the no button passes null, which just
     * closes the dialog.
     */
    public void onclick_ResetSetting(View v) {
        nav_close();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(PublicVals.getString(R.string.TtsSettingsActivity_reset_title));
        builder.setMessage(PublicVals.getString(R.string.TtsSettingsActivity_reset_confirm));

        builder.setPositiveButton(PublicVals.getString(R.string.TtsSettingsActivity_yes), this::onResetConfirmed);
        builder.setNegativeButton(PublicVals.getString(R.string.TtsSettingsActivity_no), null);
        builder.show();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    public void onclick_offer(View v) {
        nav_close();
        Intent moveToConfig = new Intent(this, ManageCommandsActivity.class);
        startActivity(moveToConfig);
    }

    public void onclick_Resample(View v) {
        nav_close();
        VoiceSyncDialog.show(this);
    }

    public void onclick_VibratorSetting(View v) {
        KeywordDialogFragment.showDialog(getSupportFragmentManager());
    }

    public void onclick_SpeakerSettings(View v) {
        SpeakersEnrollmentDialogFragment.showSpeakerSettings(this);
    }
    /**
     * A new dialog is built on each open and replaces gDialog_TextToMp3, so picker results always
     * go to the latest one.
     */
    public void onclick_TextToMp3(View v) {
        nav_close();
        gDialog_TextToMp3 = new Dialog_TextToMp3(this, filePickerLauncher, savePDFFileLauncher, mp3Launcher);
        gDialog_TextToMp3.show();
    }


    /**
     * Sets the player volume to 1.0, then plays the asset samples/<name>.mp3. For example, avina
     * plays samples/avina.mp3. Any exception is logged and nothing else happens.
     */
    private void playSample(String name) {
        try {
            PublicVals.getSoundPlayer().SetVolume(1.0f);
            PublicVals.getSoundPlayer().playAssets("samples/"+name+".mp3");
        } catch (Exception e) {
            Logger.e(TAG, "Error playing sample: " + name, e);
        }
    }

    /**
     * OCRActivity opens only from onSessionCompleted, and only when the camera result is GRANTED.
     * A non-granted per-feature result shows a message instead.
     */
    public  void onclick_EyeRasa(View v) {
        nav_close();
        Feature cameraFeature = Feature.CAMERA_ASSISTANT;
        PermissionOrchestrator.getInstance().requestPermissions(this, new Feature[]{cameraFeature}, new PermissionOrchestrator.PermissionCallback() {
            @Override
            public void onPermissionResult(PermissionOrchestrator.PermissionResult result) {
                // OCRActivity is started once, by onSessionCompleted.
                if (result.type != PermissionOrchestrator.PermissionResultType.GRANTED) {
                        Utils.ShowMessage(TtsSettingsActivity.this,
                                PublicVals.getString(R.string.TtsSettingsActivity_camera_not_granted));
                }
            }

            @Override
            public void onProgress(Feature feature, int currentIndex, int totalFeatures) {
                CGataTextToSpeech.SayToQueue(TtsSettingsActivity.this, PublicVals.getString(R.string.TtsSettingsActivity_requesting_camera));
            }

            @Override
            public void onError(String error) {
                Utils.ShowMessage(TtsSettingsActivity.this,
                        PublicVals.getString(R.string.TtsSettingsActivity_error) + error);
            }

            @Override
            public void onSessionCompleted(Map<Feature, PermissionOrchestrator.PermissionResult> results) {
                if (results.get(cameraFeature).type == PermissionOrchestrator.PermissionResultType.GRANTED)
                    startActivity(new Intent(TtsSettingsActivity.this, OCRActivity.class));

            }
        });

    }

    /**
     * Two callbacks can switch the feature on: onPermissionResult only for type GRANTED, and
     * onSessionCompleted for any result that can proceed. A result that can proceed without being
     * GRANTED is first switched off with a message, then switched on at session end.
     */
    private void requestCallPermission() {
        permissionOrchestrator.requestPermissions(this, new Feature[]{Feature.INCOMING_CALL_READER}, new PermissionOrchestrator.PermissionCallback() {
            @Override
            public void onPermissionResult(PermissionOrchestrator.PermissionResult result) {
                if (result.type == PermissionOrchestrator.PermissionResultType.GRANTED) {
                    setting.setReadIncomingCall(true);
                    chReadIncomingCall.setChecked(true);
                    llCallSettings.setVisibility(View.VISIBLE);
                    AccessibilityUtils.announce(chReadIncomingCall, PublicVals.getString(R.string.TtsSettingsActivity_call_enabled));
                } else {
                    setting.setReadIncomingCall(false);
                    chReadIncomingCall.setChecked(false);
                    llCallSettings.setVisibility(View.GONE);
                    Utils.ShowMessage(TtsSettingsActivity.this,
                            PublicVals.getString(R.string.TtsSettingsActivity_call_not_enabled) + result.message);
                }
            }

            @Override
            public void onProgress(Feature feature, int currentIndex, int totalFeatures) {
                CGataTextToSpeech.SayToQueue(TtsSettingsActivity.this, PublicVals.getString(R.string.TtsSettingsActivity_requesting_call));
            }

            @Override
            public void onError(String error) {
                Utils.ShowMessage(TtsSettingsActivity.this,
                        PublicVals.getString(R.string.TtsSettingsActivity_error) + error);
            }

            @Override
            public void onSessionCompleted(Map<Feature, PermissionOrchestrator.PermissionResult> results) {
                if (!results.get(Feature.INCOMING_CALL_READER).canProceed) return;
                setting.setReadIncomingCall(true);
                chReadIncomingCall.setChecked(true);
                llCallSettings.setVisibility(View.VISIBLE);
                AccessibilityUtils.announce(chReadIncomingCall, PublicVals.getString(R.string.TtsSettingsActivity_call_enabled));
            }
        });
    }

    /**
     * Only the per-feature result decides the stored value; onSessionCompleted does nothing, and
     * an error also stores false and unchecks the box.
     */
    void requestCameraPermission() {
        permissionOrchestrator.requestPermissions(this, new Feature[]{Feature.CAMERA_ASSISTANT}, new PermissionOrchestrator.PermissionCallback() {
            @Override
            public void onPermissionResult(PermissionOrchestrator.PermissionResult result) {
                if (result.type == PermissionOrchestrator.PermissionResultType.GRANTED) {
                    setting.setChSayPhoto(true);
                    chSayPhoto.setChecked(true);
                } else {
                    setting.setChSayPhoto(false);
                    chSayPhoto.setChecked(false);
                }
            }

            @Override
            public void onProgress(Feature feature, int currentIndex, int totalFeatures) { }

            @Override
            public void onError(String error) {
                Utils.ShowMessage(TtsSettingsActivity.this,
                        PublicVals.getString(R.string.TtsSettingsActivity_error) + error);
                setting.setChSayPhoto(false);
                chSayPhoto.setChecked(false);
            }

            @Override
            public void onSessionCompleted(Map<Feature, PermissionOrchestrator.PermissionResult> results) { }
        });
    }

    /**
     * A non-granted result or an error stores false, overwriting the true that
     * activityRequestLocation stored before the request.
     */
    private void requestLocationPermission() {
        permissionOrchestrator.requestPermissions(this, new Feature[]{Feature.LOCATION_ASSISTANT}, new PermissionOrchestrator.PermissionCallback() {
            @Override
            public void onPermissionResult(PermissionOrchestrator.PermissionResult result) {
                if (result.type == PermissionOrchestrator.PermissionResultType.GRANTED) {
                    setting.setChSayLocation(true);
                    chSayLocation.setChecked(true);
                    AccessibilityUtils.announce(chSayLocation, PublicVals.getString(R.string.TtsSettingsActivity_location_enabled));
                } else {
                    setting.setChSayLocation(false);
                    chSayLocation.setChecked(false);
                }
            }

            @Override
            public void onProgress(Feature feature, int currentIndex, int totalFeatures) { }

            @Override
            public void onError(String error) {
                Utils.ShowMessage(TtsSettingsActivity.this,
                        PublicVals.getString(R.string.TtsSettingsActivity_error) + error);
                setting.setChSayLocation(false);
                chSayLocation.setChecked(false);
            }

            @Override
            public void onSessionCompleted(Map<Feature, PermissionOrchestrator.PermissionResult> results) { }
        });
    }

    /**
     * Like requestCallPermission, the session-end callback switches the feature on for any result
     * that can proceed, even after a non-GRANTED result had switched it off.
     */
    void requestSmsPermission() {
        permissionOrchestrator.requestPermissions(this, new Feature[]{Feature.SMS_READER}, new PermissionOrchestrator.PermissionCallback() {
            @Override
            public void onPermissionResult(PermissionOrchestrator.PermissionResult result) {
                if (result.type == PermissionOrchestrator.PermissionResultType.GRANTED) {
                    setting.setReadIncomingSMS(true);
                    chReadIncomingSMS.setChecked(true);
                    AccessibilityUtils.announce(chReadIncomingSMS, PublicVals.getString(R.string.TtsSettingsActivity_sms_enabled));
                } else {
                    setting.setReadIncomingSMS(false);
                    chReadIncomingSMS.setChecked(false);
                    Utils.ShowMessage(TtsSettingsActivity.this,
                            PublicVals.getString(R.string.TtsSettingsActivity_sms_not_enabled) + result.message);
                }
            }

            @Override
            public void onProgress(Feature feature, int currentIndex, int totalFeatures) {
                CGataTextToSpeech.SayToQueue(TtsSettingsActivity.this, PublicVals.getString(R.string.TtsSettingsActivity_requesting_sms));
            }

            @Override
            public void onError(String error) {
                Utils.ShowMessage(TtsSettingsActivity.this,
                        PublicVals.getString(R.string.TtsSettingsActivity_error) + error);
            }

            @Override
            public void onSessionCompleted(Map<Feature, PermissionOrchestrator.PermissionResult> results) {
                if (!results.get(Feature.SMS_READER).canProceed) return;
                setting.setReadIncomingSMS(true);
                chReadIncomingSMS.setChecked(true);
            }
        });
    }

    /**
     * Asks for the three assistant features in one session. The per-feature callbacks only inform;
     * the enable decision waits for onSessionCompleted. An error disables the assistant at once.
     */
    private void requestVoiceAssistantPermissions() {
        Feature[] features = {Feature.VOICE_ASSISTANT, Feature.ACCESSIBILITY_SERVICE, Feature.DRAW_OVER_OTHER_APPS};
        permissionOrchestrator.requestPermissions(this, features, new PermissionOrchestrator.PermissionCallback() {
            @Override
            public void onPermissionResult(PermissionOrchestrator.PermissionResult result) {
                switch (result.type) {
                    case GRANTED:
                        Utils.ShowMessage(TtsSettingsActivity.this,
                                getFeatureName(result.feature) + PublicVals.getString(R.string.TtsSettingsActivity_granted));
                        break;
                    case DENIED_TEMPORARY:
                        Utils.ShowMessage(TtsSettingsActivity.this,
                                getFeatureName(result.feature) + PublicVals.getString(R.string.TtsSettingsActivity_denied_required));
                        break;
                    case OPTIONAL_DENIED:
                        Utils.ShowMessage(TtsSettingsActivity.this,
                                getFeatureName(result.feature) + PublicVals.getString(R.string.TtsSettingsActivity_denied_optional));
                        CGataTextToSpeech.SayToQueue(TtsSettingsActivity.this, result.message);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onProgress(Feature feature, int currentIndex, int totalFeatures) {
                // currentIndex starts at 0, so the second of three features is spoken as the
                // requesting text, 2, the of text, 3, a closing parenthesis and the feature name.
                String featureName = getFeatureName(feature);
                CGataTextToSpeech.SayToQueue(TtsSettingsActivity.this,
                        PublicVals.getString(R.string.TtsSettingsActivity_requesting_voice) + (currentIndex + 1)
                                + PublicVals.getString(R.string.TtsSettingsActivity_of) + totalFeatures + "): " + featureName);
            }

            @Override
            public void onError(String error) {
                Utils.ShowMessage(TtsSettingsActivity.this,
                        PublicVals.getString(R.string.TtsSettingsActivity_error) + error);
                disableVoiceAssistant();
            }

            @Override
            public void onSessionCompleted(Map<Feature, PermissionOrchestrator.PermissionResult> results) {
                analyzeVoiceAssistantResults(results);
            }
        });
    }

    /**
     * Returns the display name of a feature
     */
    private String getFeatureName(Feature feature) {
        // Features without their own string resource fall back to the enum constant's name.
        switch (feature) {
            case VOICE_ASSISTANT:
                return PublicVals.getString(R.string.TtsSettingsActivity_voice_assistant);
            case ACCESSIBILITY_SERVICE:
                return PublicVals.getString(R.string.TtsSettingsActivity_voice_ACCESSIBILITY_SERVICE);
            case DRAW_OVER_OTHER_APPS:
                return PublicVals.getString(R.string.TtsSettingsActivity_voice_OVER_OTHER_APPS);
            case SMS_READER:
                return PublicVals.getString(R.string.TtsSettingsActivity_sms);
            case INCOMING_CALL_READER:
                return PublicVals.getString(R.string.TtsSettingsActivity_call);
            case LOCATION_ASSISTANT:
                return PublicVals.getString(R.string.TtsSettingsActivity_voice_LOCATION_ASSISTANT);
            case CAMERA_ASSISTANT:
                return PublicVals.getString(R.string.TtsSettingsActivity_voice_CAMERA_ASSISTANT);
            case NOTIFICATION_READER:
                return PublicVals.getString(R.string.TtsSettingsActivity_notifications);
            default:
                return feature.name();
        }
    }

    /**
     * Analyzes results from voice assistant permission flow
     */
    private void analyzeVoiceAssistantResults(Map<Feature, PermissionOrchestrator.PermissionResult> results) {
        // For example, VOICE_ASSISTANT granted with DRAW_OVER_OTHER_APPS limited enables the
        // assistant and shows the enabled-with-limits text plus one bullet line. VOICE_ASSISTANT
        // unable to proceed disables it whatever the other two returned.
        boolean voiceAssistantOk = true;
        boolean hasLimitations = false;
        StringBuilder limitationsMessage = new StringBuilder();

        for (PermissionOrchestrator.PermissionResult result : results.values()) {
            if (result.feature == Feature.VOICE_ASSISTANT) {
                if (!result.canProceed) {
                    voiceAssistantOk = false;
                    Logger.e(TAG, "Essential voice assistant permission missing: " + result.message);
                    break;
                }
            }

            if (result.isLimited) {
                hasLimitations = true;
                limitationsMessage.append("• ")
                        .append(PermissionHelperNew.getFeatureDisplayName(result.feature))
                        .append(": ")
                        .append(result.message)
                        .append("\n");
            }
        }

        if (voiceAssistantOk) {
            // Essential permission is granted, enable basic voice assistant
            setting.setVoiceAssistant(true);
            chVoiceAssistant.setChecked(true);
            Assistant_settings.setVisibility(View.VISIBLE);
            // CoreService is told only after the stored flag, the box and the settings panel are
            // all updated.
            CoreService.notifySettingsChanged(this);

            if (hasLimitations) {
                String limitedMessage = PublicVals.getString(R.string.TtsSettingsActivity_voice_enabled_with_limits)
                        + "\n\n" + limitationsMessage;
                Utils.ShowMessage(this, limitedMessage);

                String spokenMessage = PublicVals.getString(R.string.TtsSettingsActivity_voice_limited_voice);
                CGataTextToSpeech.SayToQueue(this, spokenMessage);
            } else {
                String successMessage = PublicVals.getString(R.string.TtsSettingsActivity_voice_full_enabled);
                CGataTextToSpeech.SayToQueue(this, successMessage);
            }

            AccessibilityUtils.announce(chVoiceAssistant, PublicVals.getString(R.string.TtsSettingsActivity_voice_assistant_enabled));

        } else {
            disableVoiceAssistant();

            String failMessage = PublicVals.getString(R.string.TtsSettingsActivity_voice_cannot_enable);
            CGataTextToSpeech.SayToQueue(this, failMessage);
        }
    }

    /**
     * Disables voice assistant and announces it
     */
    private void disableVoiceAssistant() {
        // Called from the uncheck path, the startup sync, failed permission flows and permission
        // errors. Each call stores false, hides the panel, notifies CoreService, and both
        // announces through accessibility and speaks through the TTS queue.
        setting.setVoiceAssistant(false);
        chVoiceAssistant.setChecked(false);
        Assistant_settings.setVisibility(View.GONE);
        CoreService.notifySettingsChanged(this);
        AccessibilityUtils.announce(chVoiceAssistant, PublicVals.getString(R.string.TtsSettingsActivity_voice_assistant_disabled));
        String message = PublicVals.getString(R.string.TtsSettingsActivity_voice_disabled);
        CGataTextToSpeech.SayToQueue(this, message);
    }

    /**
     * A chosen state is written to Setting and to the PublicVals copy, then the label is refreshed
     * from it.
     */
    public void onclick_showPunctuationDialog(View v) {
        int currentState = setting.getPunctuationState();
        PunctuationDialogFragment dialog = new PunctuationDialogFragment(currentState);
        dialog.setOnPunctuationStateChangeListener(state -> {
            setting.setPunctuationState(state);
            PublicVals.setPunctuationState(state);
            PunctuationDialogFragment.updatePunctuationStateText(tvCurrentPunctuationState, state);
        });
        dialog.show(getSupportFragmentManager(), "punctuation_dialog");
    }
    public void onclick_showNumberReadingDialog(View v) {
        // Get current state from settings
        int currentStateInt = setting.getReadNumberStateInt();
        // The stored state is an int index, turned into a LanguageUtils.ReadNumber before the
        // dialog opens; a choice updates Setting, PublicVals and the label.
        LanguageUtils.ReadNumber currentState = NumberReadingDialogFragment.getReadNumberFromIndex(currentStateInt);

        NumberReadingDialogFragment dialog = new NumberReadingDialogFragment(currentState);
        dialog.setOnNumberReadingStateChangeListener(readNumber -> {
            setting.setReadNumberState(readNumber);
            PublicVals.setReadNumber(readNumber);
            NumberReadingDialogFragment.updateNumberReadingStateText(tvCurrentNumberReadingState, readNumber);
        });
        dialog.show(getSupportFragmentManager(), "number_reading_dialog");
    }


    /**
     * Unlike the other two dialogs, a shake change is also announced through the label, and no
     * PublicVals copy is updated.
     */
    public void onclick_showShakeSettingsDialog(View v) {
        // Get current shake state from settings
        int currentShakeState = setting.getReadShakeState();

        ShakeSettingsDialogFragment dialog = new ShakeSettingsDialogFragment(currentShakeState);
        dialog.setOnShakeStateChangeListener(state -> {
            setting.setReadShakeState(state);
            ShakeSettingsDialogFragment.updateShakeStateText(tvCurrentShakeState, shakeStateItems, state);
            ShakeSettingsDialogFragment.announceSelectionChange(tvCurrentShakeState, shakeStateItems, state);
        });
        dialog.show(getSupportFragmentManager(), "shake_settings_dialog");
    }

}
