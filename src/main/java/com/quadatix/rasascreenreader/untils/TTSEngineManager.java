/*
 * Lists the text-to-speech engines installed on the device and reports the default engine. Engines
 * whose name contains "samsung" and this app's own package are left out. Each query creates a
 * short-lived TextToSpeech instance, reads from it and shuts it down, so no engine binding
 * outlives the call. Results are TTSEngineInfo records holding a package name, a label and a
 * default flag. A lazily created shared instance serves callers that have no Context, and static
 * init callbacks pass status codes on to private handlers.
 */
package com.quadatix.rasascreenreader.untils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.ttsUtils.InitListenerRouter;

import java.util.ArrayList;
import java.util.List;

public class TTSEngineManager {
    private static final String TAG = "TTSEngineManager";

    /**
     * Only the application context is kept, so the long-lived shared instance does not hold on to
     * an Activity.
     */
    private final Context context;

    public TTSEngineManager(Context context) {
        this.context = context.getApplicationContext();
    }


    /**
     * Plain record for one engine whose public fields are filled in by whoever creates it.
     * supportedLanguages starts empty, and language checks compare exact strings, so "fa" matches
     * an entry "fa" but not "fa-IR".
     */
    public static class TTSEngineInfo {
        public String packageName;
        public String engineName;
        public String label;
        public boolean isDefault;
        public List<String> supportedLanguages = new ArrayList<>();

        public boolean supportsPersian() {
            return supportsLanguage("fa");
        }

        public boolean supportsEnglish() {
            return supportsLanguage("en");
        }

        public boolean supportsLanguage(String langCode) {
            return supportedLanguages.contains(langCode);
        }

        @Override
        public String toString() {
            return label + " (" + packageName + ")" + (isDefault ? " [پیش‌فرض]" : "") +
                    " - زبان‌ها: " + supportedLanguages;
        }
    }


    /**
     * Builds the list from TextToSpeech.getEngines(). An exception anywhere in the loop is logged
     * and the engines collected so far are returned, and the finally block shuts the instance down
     * on every path.
     */
    public List<TTSEngineInfo> getAllTTSEngines() {
        List<TTSEngineInfo> engines = new ArrayList<>();
        TextToSpeech tts = new TextToSpeech(context, new InitListenerRouter(2));

        try {
            // An interrupt during this sleep lands in the catch below, so the method then returns
            // an empty list.
            Thread.sleep(500); // مکث کوتاه پیش از گرفتن لیست موتورها

            List<TextToSpeech.EngineInfo> engineInfoList = tts.getEngines();

            for (TextToSpeech.EngineInfo engine : engineInfoList) {
                // Null names are skipped before anything else, so the equals calls below can
                // safely dereference engine.name.
                if (engine.name == null || engine.name.toLowerCase().contains("samsung")) {
                    continue;
                }

                // موتورهای سامسونگ و خود این برنامه حذف می‌شوند
                if (engine.name.equals("com.samsung.SMT")
                        || engine.name.equals("com.samsung.android.SMT")
                        || engine.name.equals(PublicVals.getPackageName())) {
                    continue;
                }


                TTSEngineInfo engineInfo = new TTSEngineInfo();
                engineInfo.packageName = engine.name;
                engineInfo.label = engine.label;
                // The default engine is read from the same TextToSpeech instance for each kept
                // entry, and isDefault is true where the package equals it.
                engineInfo.isDefault = engine.name.equals(tts.getDefaultEngine());

                engines.add(engineInfo);
                Logger.d(TAG, "موتور پیدا شد: " + engineInfo.label + " (" + engineInfo.packageName + ")");
            }
        } catch (Exception e) {
            Logger.e(TAG, "خطا در دریافت لیست استاندارد", e);
        } finally {
            tts.shutdown();
        }

        return engines;
    }


    /**
     * Reads the default engine name straight after construction and shuts the instance down before
     * returning the value.
     */
    public String getDefaultEngine() {
        TextToSpeech tts = new TextToSpeech(context, new InitListenerRouter(1));
        String defaultEngine = tts.getDefaultEngine();
        tts.shutdown();
        return defaultEngine;
    }

    private static TTSEngineManager gInstance;

    /**
     * The first call creates the instance from PublicVals.getContext(), and every later call
     * returns that same object.
     */
    public static TTSEngineManager getInstance() {
        if (gInstance == null) {
            gInstance = new TTSEngineManager(PublicVals.getContext());
        }
        return gInstance;
    }

    private static void handleAllEnginesInit(int status) {
    }

    private static void handleDefaultEngineInit(int status) {
    }

    /**
     * Static entry points let a listener with no reference to a manager forward an init status;
     * each one passes the status unchanged to its private handler.
     */
    public static void onDefaultEngineInit(int status) {
        handleDefaultEngineInit(status);
    }
    public static void onAllEnginesInit(int status) {
        handleAllEnginesInit(status);
    }

    /**
     * Finds engines by querying the services that answer the TTS_SERVICE action, one entry per
     * resolved service. Unlike getAllTTSEngines, nothing is filtered out here and isDefault stays
     * false.
     */
    private List<TTSEngineInfo> findTTSEnginesByIntent() {
        List<TTSEngineInfo> engines = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent("android.intent.action.TTS_SERVICE");

        List<ResolveInfo> services = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);

        for (ResolveInfo resolveInfo : services) {
            TTSEngineInfo engine = new TTSEngineInfo();
            engine.packageName = extractPackageName(resolveInfo.serviceInfo.packageName);
            engine.label = resolveInfo.loadLabel(pm).toString();
            engines.add(engine);
        }

        return engines;
    }

    /**
     * Keeps what comes before the first colon, so "com.example.tts:remote" gives
     * "com.example.tts"; a name without a colon is returned as it is.
     */
    private String extractPackageName(String fullPackageName) {
        return fullPackageName.contains(":") ?
                fullPackageName.split(":")[0] : fullPackageName;
    }

    /**
     * Adds each fixed package name that is installed and not already in the list, labelled with
     * its app label. NameNotFoundException means the package is not installed, and that name is
     * skipped.
     */
    private void checkSpecificEngines(List<TTSEngineInfo> engines) {
        final String[] knownEngines = {
                "com.samsung.SMT",
                "com.samsung.android.smt",
                "com.google.android.tts",
                "com.svox.pico",
                "com.android.speech.tts",
                "es.codefactory.vocalizertts",
                "com.acapelagroup.android.tts",
                "com.ivona.tts",
                "com.cereproc.cerevoice.amy"
        };

        PackageManager pm = context.getPackageManager();
        for (String engine : knownEngines) {
            try {
                ApplicationInfo info = pm.getApplicationInfo(engine, 0);
                if (!containsEngine(engines, engine)) {
                    TTSEngineInfo engineInfo = new TTSEngineInfo();
                    engineInfo.packageName = engine;
                    engineInfo.label = pm.getApplicationLabel(info).toString();
                    engines.add(engineInfo);
                    Logger.d(TAG, "موتور خاص پیدا شد: " + engineInfo.label);
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
    }

    /**
     * Linear scan with an exact, case-sensitive comparison of package names.
     */
    private boolean containsEngine(List<TTSEngineInfo> engines, String packageName) {
        for (TTSEngineInfo engine : engines) {
            if (engine.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
