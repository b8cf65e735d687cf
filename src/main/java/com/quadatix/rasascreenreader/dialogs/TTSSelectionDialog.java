/*
 * Builds and runs a modal dialog that lists the installed text-to-speech engines as radio buttons,
 * lets the user pick one, tune its speech rate and pitch with two sliders, hear a sample, and save
 * the choice. All state is static: the live TextToSpeech instance, the chosen engine, cached rate
 * and pitch, and the slider, label and button views made by the latest show call. show builds the
 * views and preselects the engine stored as the secondary TTS. onEngineSelected loads that
 * engine's saved values into the sliders and starts a new TextToSpeech whose init callback applies
 * them, wires the test button and announces the engine. Rate and pitch are kept per engine package
 * in a private SharedPreferences file, and onSaveClicked and onCancelClicked shut the engine down
 * before dismissing.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.untils.Logger;
import com.quadatix.rasascreenreader.untils.TTSEngineManager;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.slider.Slider;

import java.util.List;
import java.util.Locale;

/**
 * Has no instance state, so only one dialog's views and engine are tracked at a time; a later show
 * call replaces the view references left by an earlier one.
 */
public class TTSSelectionDialog {

    /**
     * Application context captured by show, used to start the engine data check screen from
     * outside any activity.
     */
    private static Context appContext;
    /**
     * Null before any engine is selected and after shutdown; every method that speaks or
     * configures the engine checks it first.
     */
    private static TextToSpeech currentTts;
    private static String currentEnginePackage;
    private static TTSEngineManager.TTSEngineInfo currentEngine;
    /**
     * Cached rate and pitch, starting at 1.0; setSpeed and setPitch update them, and each test
     * utterance re-applies both before speaking.
     */
    private static float gSpeed = 1.0f, gPitch = 1.0f;
    /**
     * Bound by createControlLayout when the control title matches; null until show has run.
     */
    private static Slider speedSlider, pitchSlider;
    private static TextView speedValueText, pitchValueText;
    /**
     * setupTestButton assumes testButton is set, which holds because show assigns it before any
     * engine is created.
     */
    private static Button testButton, resetButton;

    private static LinearLayout createControlLayout(Context context, String title, String description, float min, float max) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0, 10, 0, 10);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(14);
        titleView.setTypeface(null, Typeface.BOLD);
        layout.addView(titleView);

        LinearLayout sliderLayout = new LinearLayout(context);
        sliderLayout.setOrientation(LinearLayout.HORIZONTAL);
        sliderLayout.setPadding(0, 10, 0, 0);

        Slider slider = new Slider(context);
        slider.setValueFrom(min);
        slider.setValueTo(max);
        // 1.0 lies inside both ranges show passes (0.5 to 3.0 and 0.5 to 2.0) and is a multiple of
        // the 0.1 step.
        slider.setValue(1.0f); // default
        slider.setStepSize(0.1f);

        // A width of 0 with weights 0.7 and 0.3 splits the row 70/30 between the slider and its
        // value label.
        LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0.7f);
        slider.setLayoutParams(sliderParams);
        TextView valueText = new TextView(context);
        valueText.setText("1.0");
        valueText.setTextSize(12);
        valueText.setPadding(15, 0, 0, 0);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0.3f);
        valueText.setLayoutParams(textParams);
        sliderLayout.addView(slider);
        sliderLayout.addView(valueText);
        layout.addView(sliderLayout);

        TextView descView = new TextView(context);
        descView.setText(description);
        descView.setTextSize(11);
        descView.setTextColor(0xFF757575);
        descView.setPadding(0, 5, 0, 0);
        layout.addView(descView);

        // The binding is chosen by comparing the title to the localized strings; a title matching
        // neither gets no static field and no change listener.
        if (title.equals(PublicVals.getString(R.string.TTSSelectionDialog_speed))) {
            speedSlider = slider;
            speedValueText = valueText;
            slider.addOnChangeListener(new SliderChangeListener(valueText, context, 0));
        } else if (title.equals(PublicVals.getString(R.string.TTSSelectionDialog_pitch))) {
            pitchSlider = slider;
            pitchValueText = valueText;
            slider.addOnChangeListener(new SliderChangeListener(valueText, context, 1));
        }

        return layout;
    }

    /**
     * The label is always refreshed, but the engine and preferences change only when fromUser is
     * true, so programmatic setValue calls from loading or resetting never write back. Example:
     * dragging to 1.5 with engine package P stores 1.5 under "tts_speed_" plus P.
     */
    static void onSpeedChanged(TextView valueText, Context context, Slider s, float value, boolean fromUser) {
        // String.format without a Locale uses the default locale, so the separator may be a comma,
        // giving "1,5".
        valueText.setText(String.format("%.1f", value));
        if (currentTts != null && fromUser) {
            setSpeed(value);
            if (currentEnginePackage != null) {
                PreferencesHelper.saveFloat(context, "tts_speed_" + currentEnginePackage, value);
            }
        }
    }

    static void onPitchChanged(TextView valueText, Context context, Slider s, float value, boolean fromUser) {
        valueText.setText(String.format("%.1f", value));
        if (currentTts != null && fromUser) {
            setPitch(value);
            if (currentEnginePackage != null) {
                PreferencesHelper.saveFloat(context, "tts_pitch_" + currentEnginePackage, value);
            }
        }
    }


    /**
     * The constructor returns at once and initialization finishes later in the listener; only a
     * SUCCESS status leads to setup, so on failure the sliders keep their loaded values and the
     * test button gets no handler. A thrown exception is only printed.
     */
    private static void createNewTTS(Context context, TTSEngineManager.TTSEngineInfo engine) {
        try {
            currentTts = new TextToSpeech(context, status -> {
                if (status == TextToSpeech.SUCCESS) setupTTSAfterInit(context, engine);
            }, engine.packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setupTTSAfterInit(Context context, TTSEngineManager.TTSEngineInfo engine) {
        // Guards against the instance having been shut down and cleared before the init callback
        // ran.
        if (currentTts == null) return;
        try {
            float speed = getSavedEngineSpeed(context, engine.packageName);
            float pitch = getSavedEnginePitch(context, engine.packageName);
            // The saved values go into the cache and the engine first; the later slider setValue
            // calls are programmatic and therefore do not save again.
            setSpeed(speed);
            setPitch(pitch);
            if (speedSlider != null && speedValueText != null) {
                speedSlider.setValue(speed);
                speedValueText.setText(String.format("%.1f", speed));
            }
            if (pitchSlider != null && pitchValueText != null) {
                pitchSlider.setValue(pitch);
                pitchValueText.setText(String.format("%.1f", pitch));
            }
            setupTestButton(context, engine);
            // The announcement is posted to the main looper half a second later rather than spoken
            // inside the init callback.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> testTTS("You have selected " + engine.label), 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setupTestButton(Context context, TTSEngineManager.TTSEngineInfo engine) {
        // Each press stops current speech, then re-applies the cached rate and pitch and the locale
        // of the test text before speaking. QUEUE_FLUSH drops anything still queued.
        testButton.setOnClickListener(new ViewClickListener(1));
        testButton.setEnabled(true);
    }

    /**
     * Picks the speaking locale as the engine default, else the device locale, and falls back to
     * US English when the engine has no voice for that language; getTestText applies the same rule
     * to choose the words. A speak result of ERROR opens the engine data check screen.
     */
    static void onTestClicked(View v) {
        if (currentTts != null) {
            currentTts.stop();
            String testText = getTestText();
            Logger.d("TTS_TEST", "Trying to speak: " + testText);
            Logger.d("TTS_TEST", "Current engine: " + currentTts.getDefaultEngine());
            Bundle params = new Bundle();
            String utteranceId = "TTS_test_" + System.currentTimeMillis();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            currentTts.setSpeechRate(getSpeed());
            currentTts.setPitch(getPitch());
            Locale testLocale = currentTts.getDefaultLanguage();
            if (testLocale == null) testLocale = Locale.getDefault();
            // Example: device locale fr_FR on an engine without French switches to Locale.US here,
            // and getTestText likewise returns the English sample.
            if (!isLanguageAvailable(currentTts, testLocale.getLanguage())) testLocale = Locale.US;
            currentTts.setLanguage(testLocale);
            int result = currentTts.speak(testText, TextToSpeech.QUEUE_FLUSH, params, utteranceId);
            Logger.d("TTS_TEST", "Speak result: " + result);
            if (result == TextToSpeech.ERROR) testTTSAlternative(testText);
        }
    }

    /**
     * Returns a sample sentence in the engine's default language when the engine lists that
     * language, otherwise the English sample.
     */
    private static String getTestText() {
        if (currentTts == null) return "TTS not available";
        Locale currentLocale = currentTts.getDefaultLanguage();
        if (currentLocale == null) currentLocale = Locale.getDefault();
        String languageCode = currentLocale.getLanguage();
        String languageName = currentLocale.getDisplayLanguage();
        if (!isLanguageAvailable(currentTts, languageCode)) languageCode = "en";
        // Locale.getLanguage can return a two- or three-letter code, so each case accepts both
        // forms.
        switch (languageCode.trim().toLowerCase()) {
            case "ar":
            case "ara":
                return "مرحبًا. هذا اختبار. كيف هي جودة الصوت؟";
            case "en":
            case "eng":
                return "Hello. This is a test. How is the voice quality?";
            case "fa":
            case "fas":
            case "per":
                return "سلام. این یک تست است. کیفیت صدا چطور است؟";
            case "fr":
            case "fra":
            case "fre":
                return "Bonjour. Ceci est un test. Comment est la qualité vocale ?";
            case "de":
            case "deu":
            case "ger":
                return "Hallo. Das ist ein Test. Wie ist die Sprachqualität?";
            case "es":
            case "spa":
                return "Hola. Esto es una prueba. ¿Cómo es la calidad de la voz?";
            case "it":
            case "ita":
                return "Ciao. Questo è un test. Com'è la qualità della voce؟";
            case "ru":
            case "rus":
                return "Здравствуйте. Это тест. Как качество голоса؟";
            case "zh":
            case "chi":
            case "zho":
                return "你好。这是一个测试。语音质量怎么样؟";
            case "ja":
            case "jpn":
                return "こんにちは。これはテストです。音声の質はどうですか؟";
            case "ko":
            case "kor":
                return "안녕하세요. 이것은 테스트입니다. 음성 품질은 어떻습니까؟";
            case "tr":
            case "tur":
                return "Merhaba. Bu bir test. Ses kalitesi nasıl?";
            case "pt":
            case "por":
                return "Olá. Isso é um teste. Como está a qualidade da voz؟";
            case "hi":
            case "hin":
                return "नमस्ते। यह एक परीक्षण है। आवाज़ की गुणवत्ता कैसी है؟";
            // Reached only for an available language without a sample. Example: Dutch gives
            // "Hello. This is a test. Current language: Dutch (nl)", with the name shown in the
            // device's display language.
            default:
                return "Hello. This is a test. Current language: " + languageName + " (" + languageCode + ")";
        }
    }

    /**
     * Ignores both parameters and returns the same text as getTestText.
     */
    private static String getLocalizedSampleText(Context context, String engineName) {
        return getTestText();
    }

    /**
     * Matches on language alone, so "en" is found when the engine offers en_US or en_GB; a null
     * engine or a null language set counts as unavailable.
     */
    public static boolean isLanguageAvailable(TextToSpeech tts, String languageCode) {
        if (tts == null || tts.getAvailableLanguages() == null) return false;
        for (Locale locale : tts.getAvailableLanguages())
            if (locale.getLanguage().equals(languageCode)) return true;
        return false;
    }

    /**
     * Unlike onTestClicked it does not stop speech or change the language; QUEUE_FLUSH still drops
     * anything already queued. The logged results are the engine's SUCCESS or ERROR codes.
     */
    static void testTTS(String testText) {
        if (currentTts != null) {
            Bundle params = new Bundle();
            String utteranceId = "TTS_test_" + System.currentTimeMillis();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            int spdRes = currentTts.setSpeechRate(getSpeed());
            Logger.d("TTS_test", "Speed Result:" + spdRes);
            int pitchRes = currentTts.setPitch(getPitch());
            Logger.d("TTS_test", "Pitch Result:" + pitchRes);
            currentTts.speak(testText, TextToSpeech.QUEUE_FLUSH, params, utteranceId);
        }
    }

    /**
     * Does nothing when show has not yet captured the application context; any failure to start
     * the activity is printed.
     */
    private static void testTTSAlternative(String testText) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
            // Starting an activity from the application context, which is not an activity,
            // requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (appContext != null) appContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns engine, sliders, labels and stored values for the current engine to 1.0, then speaks
     * a confirmation.
     */
    private static void resetToDefaultSettings(Context context) {
            if (speedSlider != null) {
                speedSlider.setValue(1.0f);
                setSpeed(1.0f);
            }

            if (pitchSlider != null) {
                pitchSlider.setValue(1.0f);
                setPitch(1.0f);
            }

            if (speedValueText != null) {
                speedValueText.setText("1.0");
            }

            if (pitchValueText != null) {
                pitchValueText.setText("1.0");
            }

            // The slider setValue calls above are programmatic, so the change listeners do not
            // persist them; the defaults are saved here explicitly.
            if (currentEnginePackage != null) {
                PreferencesHelper.saveFloat(context, "tts_speed_" + currentEnginePackage, 1.0f);
                PreferencesHelper.saveFloat(context, "tts_pitch_" + currentEnginePackage, 1.0f);
            }

            testTTS("Default settings restored");
    }

    // Helper method to reset UI values
    private static void resetUISettings() {
        // Used when no engine exists; the cached rate and pitch and the stored preferences are
        // left unchanged.
        if (speedSlider != null) {
            speedSlider.setValue(1.0f);
        }

        if (pitchSlider != null) {
            pitchSlider.setValue(1.0f);
        }

        if (speedValueText != null) {
            speedValueText.setText("1.0");
        }

        if (pitchValueText != null) {
            pitchValueText.setText("1.0");
        }
    }

    /**
     * Returns 1.0 when nothing is stored for this engine package.
     */
    private static float getSavedEngineSpeed(Context context, String enginePackage) {
        return PreferencesHelper.getFloat(context, "tts_speed_" + enginePackage, 1.0f);
    }

    private static float getSavedEnginePitch(Context context, String enginePackage) {
        return PreferencesHelper.getFloat(context, "tts_pitch_" + enginePackage, 1.0f);
    }

    private static float getSpeed() {
        return gSpeed;
    }

    private static float getPitch() {
        return gPitch;
    }

    /**
     * Pushes both cached values, not just the rate, so the engine always holds the current pair.
     */
    private static void setSpeed(float speed) {
        gSpeed = speed;
        if (currentTts != null) {
            currentTts.setSpeechRate(speed);
            currentTts.setPitch(gPitch);
        }
    }

    private static void setPitch(float pitch) {
        gPitch = pitch;
        if (currentTts != null) {
            currentTts.setSpeechRate(gSpeed);
            currentTts.setPitch(gPitch);
        }
    }

    /**
     * Stores the slider positions, not the cached gSpeed and gPitch, under the per-package keys.
     */
    private static void saveEngineSettings(Context context, String enginePackage) {
        if (speedSlider != null) {
            float speed = speedSlider.getValue();
            PreferencesHelper.saveFloat(context, "tts_speed_" + enginePackage, speed);
        }
        if (pitchSlider != null) {
            float pitch = pitchSlider.getValue();
            PreferencesHelper.saveFloat(context, "tts_pitch_" + enginePackage, pitch);
        }
    }

    /**
     * Only moves the sliders and labels; the cache and engine receive these values later, in
     * setupTTSAfterInit once the new engine has initialized.
     */
    private static void loadEngineSettings(Context context, String enginePackage) {
        if (speedSlider != null) {
            float speed = PreferencesHelper.getFloat(context, "tts_speed_" + enginePackage, 1.0f);
            speedSlider.setValue(speed);
            if (speedValueText != null) speedValueText.setText(String.format("%.1f", speed));
        }
        if (pitchSlider != null) {
            float pitch = PreferencesHelper.getFloat(context, "tts_pitch_" + enginePackage, 1.0f);
            pitchSlider.setValue(pitch);
            if (pitchValueText != null) pitchValueText.setText(String.format("%.1f", pitch));
        }
    }

    /**
     * Builds the whole view tree in code on each call, binds the static view fields, preselects
     * the stored secondary engine if it is installed, and shows a dialog that only its buttons can
     * close.
     */
    public static void show(Context context) {
        appContext = context.getApplicationContext();
        TTSEngineManager manager = TTSEngineManager.getInstance();
        List<TTSEngineManager.TTSEngineInfo> engines = manager.getAllTTSEngines();
        // With no engines installed, no dialog is shown.
        if (engines.isEmpty()) return;

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(40, 40, 40, 40);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView titleView = new TextView(context);
        titleView.setText(PublicVals.getString(R.string.TTSSelectionDialog_title));
        titleView.setTextSize(16);
        titleView.setTextColor(0xFF000000);
        titleView.setPadding(0, 0, 0, 20);
        titleView.setTypeface(null, Typeface.BOLD);
        mainLayout.addView(titleView);

        ScrollView scrollView = new ScrollView(context);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 200);
        scrollView.setLayoutParams(scrollParams);

        RadioGroup radioGroup = new RadioGroup(context);
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        radioGroup.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.addView(radioGroup);
        mainLayout.addView(scrollView);

        String secondaryTtsPackage = PublicVals.getSettings().getSecondaryTTs();
        final RadioButton[] radioButtons = new RadioButton[engines.size()];

        for (int i = 0; i < engines.size(); i++) {
            final TTSEngineManager.TTSEngineInfo engine = engines.get(i);
            final RadioButton radioButton = new RadioButton(context);
            String buttonText = engine.label;
            if (engine.isDefault) buttonText += " (" + PublicVals.getString(R.string.TTSSelectionDialog_system_default) + ")";
            radioButton.setText(buttonText);
            // The tag carries the engine info back to onEngineSelected and the preselection loop;
            // the generated ID lets the RadioGroup keep one button checked.
            radioButton.setTag(engine);
            radioButton.setId(View.generateViewId());
            radioButton.setContentDescription(PublicVals.getString(R.string.TTSSelectionDialog_engine_desc) + engine.label);
            // This check happens before the group's listener is attached, so it starts no engine
            // by itself.
            if (engine.packageName.equals(secondaryTtsPackage)) radioButton.setChecked(true);
            radioGroup.addView(radioButton);
            radioButtons[i] = radioButton;
        }

        MaterialCardView settingsCard = new MaterialCardView(context);
        // Stays hidden until an engine is selected.
        settingsCard.setVisibility(View.GONE);
        settingsCard.setCardElevation(4);
        settingsCard.setRadius(12);
        settingsCard.setContentPadding(20, 20, 20, 20);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = 30;
        settingsCard.setLayoutParams(cardParams);
        mainLayout.addView(settingsCard);

        LinearLayout settingsLayout = new LinearLayout(context);
        settingsLayout.setOrientation(LinearLayout.VERTICAL);
        settingsCard.addView(settingsLayout);

        TextView settingsTitle = new TextView(context);
        settingsTitle.setText(PublicVals.getString(R.string.TTSSelectionDialog_settings_title));
        settingsTitle.setTextSize(16);
        settingsTitle.setTextColor(0xFF000000);
        settingsTitle.setTypeface(null, Typeface.BOLD);
        settingsTitle.setPadding(0, 0, 0, 15);
        settingsLayout.addView(settingsTitle);

        // Speed runs from 0.5 to 3.0 and pitch from 0.5 to 2.0, both in steps of 0.1.
        settingsLayout.addView(createControlLayout(context, PublicVals.getString(R.string.TTSSelectionDialog_speed), PublicVals.getString(R.string.TTSSelectionDialog_speed_desc), 0.5f, 3.0f));
        settingsLayout.addView(createControlLayout(context, PublicVals.getString(R.string.TTSSelectionDialog_pitch), PublicVals.getString(R.string.TTSSelectionDialog_pitch_desc), 0.5f, 2.0f));

        // Has no click listener until an engine finishes initializing and setupTestButton runs.
        testButton = new Button(context);
        testButton.setText(PublicVals.getString(R.string.TTSSelectionDialog_test));
        testButton.setBackgroundColor(0xFF000000);
        testButton.setTextColor(0xFFFFFFFF);
        testButton.setPadding(20, 15, 20, 15);
        testButton.setAllCaps(false);
        testButton.setContentDescription(PublicVals.getString(R.string.TTSSelectionDialog_test_desc));
        LinearLayout.LayoutParams testParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        testParams.topMargin = 20;
        testButton.setLayoutParams(testParams);
        settingsLayout.addView(testButton);

        // Reset settings button
        resetButton = new Button(context);
        resetButton.setText(PublicVals.getString(R.string.TTSSelectionDialog_reset));
        resetButton.setBackgroundColor(0xFF000000);
        resetButton.setTextColor(0xFFFFFFFF);
        resetButton.setAllCaps(false);
        resetButton.setContentDescription(PublicVals.getString(R.string.TTSSelectionDialog_reset_desc));
        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        resetParams.topMargin = 10;
        resetButton.setLayoutParams(resetParams);
        settingsLayout.addView(resetButton);
        resetButton.setOnClickListener(new MiscClickListener(3, context));

        radioGroup.setOnCheckedChangeListener(new RadioCheckListener(settingsCard, context, 0));

        // The stored engine is already checked, so setChecked below changes nothing and no check
        // event fires; this block does the selection work directly instead.
        if (secondaryTtsPackage != null && !secondaryTtsPackage.isEmpty()) {
            for (int i = 0; i < radioButtons.length; i++) {
                RadioButton rb = radioButtons[i];
                if (rb.getTag() instanceof TTSEngineManager.TTSEngineInfo) {
                    TTSEngineManager.TTSEngineInfo engine = (TTSEngineManager.TTSEngineInfo) rb.getTag();
                    if (engine.packageName.equals(secondaryTtsPackage)) {
                        rb.setChecked(true);

                        currentEngine = engine;
                        currentEnginePackage = secondaryTtsPackage;
                        settingsCard.setVisibility(View.VISIBLE);
                        loadEngineSettings(context, secondaryTtsPackage);
                        createNewTTS(context, engine);
                        break;
                    }
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(PublicVals.getString(R.string.TTSSelectionDialog_builder_title));
        builder.setView(mainLayout);
        builder.setCancelable(false);
        builder.setPositiveButton(PublicVals.getString(R.string.TTSSelectionDialog_save), new MultiDialogClickListener(2, context));
        builder.setNegativeButton(PublicVals.getString(R.string.TTSSelectionDialog_close), new ConfirmDialogListener(4));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogShowListener(dialog, 0));
        // Cancelable is off on both builder and dialog, so back and outside touches do not dismiss
        // it.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * With a live engine, speech is stopped and the defaults are saved and spoken; otherwise only
     * the UI is reset.
     */
    static void onResetClicked(Context context, View v) {
        if (currentTts != null) {
            currentTts.stop();
            resetToDefaultSettings(context);
        } else {
            resetUISettings();
        }
    }

    /**
     * The old engine is stopped, shut down and cleared before its replacement is created, so only
     * one instance is held. The saved values are loaded into the sliders first, so they show at
     * once while the new engine initializes.
     */
    static void onEngineSelected(MaterialCardView settingsCard, Context context, RadioGroup group, int checkedId) {
        RadioButton selectedRadio = group.findViewById(checkedId);
        if (selectedRadio != null && selectedRadio.getTag() instanceof TTSEngineManager.TTSEngineInfo) {
            currentEngine = (TTSEngineManager.TTSEngineInfo) selectedRadio.getTag();
            currentEnginePackage = currentEngine.packageName;
            settingsCard.setVisibility(View.VISIBLE);
            loadEngineSettings(context, currentEnginePackage);
            if (currentTts != null) {
                currentTts.stop();
                currentTts.shutdown();
                currentTts = null;
            }
            createNewTTS(context, currentEngine);
        }
    }

    /**
     * Stores the chosen engine as the secondary TTS and its slider values, then releases the
     * engine; with no engine chosen only the release and dismissal happen.
     */
    static void onSaveClicked(Context context, DialogInterface dialog, int which) {
        if (currentEngine != null) {
            PublicVals.getSettings().setSecondaryTTs(currentEngine.packageName);
            saveEngineSettings(context, currentEngine.packageName);
        }
        if (currentTts != null) {
            currentTts.shutdown();
            currentTts = null;
        }
        TtsSettingsActivity.getInstance().UpdateResampleHint();
        dialog.dismiss();
    }

    /**
     * Releases the engine without saving; values already stored by slider changes or reset stay
     * stored.
     */
    static void onCancelClicked(DialogInterface dialog, int which) {
        if (currentTts != null) {
            currentTts.shutdown();
            currentTts = null;
        }
        TtsSettingsActivity.getInstance().UpdateResampleHint();
        dialog.dismiss();
    }

    /**
     * getWindow can return null, in which case no description is set.
     */
    static void onDialogShow(AlertDialog dialog, DialogInterface dialogInterface) {
        if (dialog.getWindow() != null) dialog.getWindow().getDecorView().setContentDescription(PublicVals.getString(R.string.TTSSelectionDialog_content_desc));
    }

    /**
     * Reads and writes floats in the private "tts_settings" preferences file.
     */
    public static class PreferencesHelper {
        private static final String PREF_NAME = "tts_settings";
        private PreferencesHelper() {}

        public static float getFloat(Context context, String key, float defaultValue) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return prefs.getFloat(key, defaultValue);
        }

        public static void saveFloat(Context context, String key, float value) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a getFloat right after sees the new value.
            prefs.edit().putFloat(key, value).apply();
        }
    }
}
