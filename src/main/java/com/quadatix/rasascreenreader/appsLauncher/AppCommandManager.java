/*
 * Keeps every app voice entry in one in-memory list, loaded from app_commands.json in the app's
 * files directory when the shared instance is first created. Each change edits the list, rewrites
 * the whole file through saveCommands and returns the lastSaveSucceeded flag that saveCommands
 * sets. findCommand resolves spoken input by first asking each entry's matches. If none accepts,
 * it falls back to Levenshtein similarity over all stored phrases. Export and import use the same
 * JSON shape as the file: a root object holding a commands array.
 */
package com.quadatix.rasascreenreader.appsLauncher;

import android.content.Context;

import com.quadatix.rasascreenreader.untils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * مدیریت تمام دستورات برنامه‌ها
 * - خواندن از فایل JSON
 * - نوشتن JSON
 * - جستجوی دستور
 */
public class AppCommandManager {

    private static final String TAG = "AppCommandManager";
    private static final String FILE_NAME = "app_commands.json";

    // Singleton
    private static AppCommandManager instance;

    private final Context context;
    private final List<AppCommand> commands;
    /**
     * Set only by saveCommands and read right after it by the mutating methods. It is false until
     * the first save.
     */
    private boolean lastSaveSucceeded;

    // ========== SINGLETON ==========

    private AppCommandManager(Context context) {
        // Keeps the application context, so the long-lived shared instance does not hold on to the
        // Activity that created it. The file is then read synchronously, on whichever thread first
        // calls getInstance.
        this.context = context.getApplicationContext();
        this.commands = new ArrayList<>();
        loadCommands();
    }

    /**
     * Helper: محاسبه شباهت بین دو رشته (0-100)
     */
    private int calculateSimilarity(String str1, String str2) {
        // Scales the edit distance to 0-100 by the longer length. For example, "whatsap" against
        // "whatsapp" has distance 1 over length 8, giving (7*100)/8 = 87.5, truncated to 87. Two
        // empty strings score 100.
        int maxLen = Math.max(str1.length(), str2.length());
        if (maxLen == 0) return 100;

        int distance = levenshteinDistance(str1, str2);
        return (int) (((maxLen - distance) * 100.0) / maxLen);
    }

    /**
     * جستجوی شباهت با Fuzzy Matching
     */
    private AppCommand findSimilarCommand(String searchTerm) {
        // Scores the lowercased, trimmed term against every stored phrase and keeps the entry with
        // the highest score above 60. Both comparisons are strict, so a tie keeps the earlier
        // phrase and a score of exactly 60 is rejected; two five-letter words at distance 2 score
        // 60 and do not match. Returns null when nothing passes.
        String cleanedTerm = searchTerm.toLowerCase().trim();

        AppCommand bestMatch = null;
        int bestScore = 0;

        for (AppCommand cmd : commands) {
            for (String command : cmd.getCommands()) {
                int score = calculateSimilarity(cleanedTerm, command);

                if (score > bestScore && score > 60) { // حداقل 60% شباهت
                    bestScore = score;
                    bestMatch = cmd;
                }
            }
        }

        return bestMatch;
    }

    /**
     * گرفتن نمونه Singleton
     */
    public static AppCommandManager getInstance(Context context) {
        // The context is used only on the first call. Later calls return the existing instance and
        // ignore the argument.
        if (instance == null) {
            instance = new AppCommandManager(context);
        }
        return instance;
    }

    // ========== FUZZY MATCHING ==========

    /**
     * Helper: محاسبه فاصله Levenshtein
     */
    private int levenshteinDistance(String str1, String str2) {
        // Dynamic-programming table of size (n+1) by (m+1). Cell [i][j] holds the edits needed to
        // turn the first i characters of str1 into the first j of str2. The first row and column
        // give the cost against an empty prefix.
        int[][] matrix = new int[str1.length() + 1][str2.length() + 1];

        for (int i = 0; i <= str1.length(); i++) {
            matrix[i][0] = i;
        }

        for (int j = 0; j <= str2.length(); j++) {
            matrix[0][j] = j;
        }

        for (int i = 1; i <= str1.length(); i++) {
            for (int j = 1; j <= str2.length(); j++) {
                int cost = (str1.charAt(i - 1) == str2.charAt(j - 1)) ? 0 : 1;

                matrix[i][j] = Math.min(
                        Math.min(
                                matrix[i - 1][j] + 1,      // Deletion
                                matrix[i][j - 1] + 1       // Insertion
                        ),
                        matrix[i - 1][j - 1] + cost        // Substitution
                );
            }
        }

        return matrix[str1.length()][str2.length()];
    }

    // ========== FILE I/O ==========

    /**
     * بارگذاری دستورات از فایل JSON
     */
    private void loadCommands() {
        try {
            File file = new File(context.getFilesDir(), FILE_NAME);

            // A missing file leaves the list empty, and the first save creates it.
            if (!file.exists()) {
                Logger.d(TAG, "فایل دستورات وجود ندارد");
                return;
            }

            FileInputStream fis = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            fis.close();

            // Decoded with the default charset, the same one saveCommands uses with getBytes.
            String json = new String(data);
            JSONObject root = new JSONObject(json);

            // The list is cleared before the entries are parsed. If one entry fails, those read
            // before it stay loaded and the rest are skipped.
            commands.clear();

            JSONArray commandsArray = root.getJSONArray("commands");
            for (int i = 0; i < commandsArray.length(); i++) {
                JSONObject cmdJson = commandsArray.getJSONObject(i);
                AppCommand cmd = AppCommand.fromJson(cmdJson);
                commands.add(cmd);
            }

            Logger.d(TAG, "دستورات بارگذاری شدند: " + commands.size());

        } catch (JSONException | IOException e) {
            Logger.e(TAG, "خطا در بارگذاری دستورات", e);
        }
    }

    /**
     * ذخیره دستورات در فایل JSON
     */
    private void saveCommands() {
        try {
            // The whole file is rebuilt and overwritten on every save, with a version number and
            // the time of the write.
            JSONObject root = new JSONObject();
            root.put("version", 1);
            root.put("lastUpdate", System.currentTimeMillis());

            JSONArray commandsArray = new JSONArray();
            for (AppCommand cmd : commands) {
                commandsArray.put(cmd.toJson());
            }

            root.put("commands", commandsArray);

            // ذخیره در فایل
            File file = new File(context.getFilesDir(), FILE_NAME);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(root.toString(2).getBytes()); // 2 = Pretty print
            fos.close();
            lastSaveSucceeded = true;

            Logger.d(TAG, "دستورات ذخیره شدند: " + commands.size());

        } catch (JSONException | IOException e) {
            // Failures are logged and recorded in lastSaveSucceeded, and the in-memory change
            // remains.
            lastSaveSucceeded = false;
            Logger.e(TAG, "خطا در ذخیره دستورات", e);
        }
    }

    // ========== CRUD OPERATIONS ==========

    /**
     * اضافه کردن دستور جدید
     */
    public boolean addCommand(AppCommand command) {
        // چک تکراری
        for (AppCommand existing : commands) {
            // One entry per package: a second entry for the same package is rejected without
            // touching the file.
            if (existing.getPackageName().equals(command.getPackageName())) {
                Logger.w(TAG, "این برنامه قبلاً اضافه شده است");
                return false;
            }
        }

        // If the save then fails, the new entry still stays in the list, so a retry for the same
        // package is reported as a duplicate.
        commands.add(command);
        saveCommands();
        return lastSaveSucceeded;
    }

    /**
     * حذف تمام دستورات
     */
    public void clearAll() {
        // The save result is recorded in lastSaveSucceeded but not returned here.
        commands.clear();
        saveCommands();
    }

    /**
     * Export به JSON String
     */
    public String exportToJson() {
        try {
            // Same layout as the saved file, except that exportDate replaces lastUpdate.
            // importFromJson reads only the commands array, so it accepts either. Returns null if
            // building the JSON fails.
            JSONObject root = new JSONObject();
            root.put("version", 1);
            root.put("exportDate", System.currentTimeMillis());

            JSONArray commandsArray = new JSONArray();
            for (AppCommand cmd : commands) {
                commandsArray.put(cmd.toJson());
            }

            root.put("commands", commandsArray);

            return root.toString(2);

        } catch (JSONException e) {
            Logger.e(TAG, "خطا در Export", e);
            return null;
        }
    }

    // ========== SEARCH & MATCHING ==========

    /**
     * جستجوی دستور مطابق با ورودی کاربر
     */
    public AppCommand findCommand(String userInput) {
        // Null or blank input returns null without scanning. Entries are tried in list order, and
        // the first whose matches accepts the raw input wins. Fuzzy matching runs only when none
        // does.
        if (userInput == null || userInput.trim().isEmpty()) {
            return null;
        }

        // ابتدا Exact Match
        for (AppCommand cmd : commands) {
            if (cmd.matches(userInput)) {
                return cmd;
            }
        }

        // سپس Fuzzy Match (شباهت)
        return findSimilarCommand(userInput);
    }

    /**
     * گرفتن همه دستورات
     */
    public List<AppCommand> getAllCommands() {
        // A new list holding the same AppCommand objects. Adding to it or removing from it leaves
        // the manager unchanged, but editing an entry changes the object the manager holds.
        return new ArrayList<>(commands);
    }

    /**
     * پیدا کردن دستور بر اساس packageName
     */
    public AppCommand getCommandByPackage(String packageName) {
        for (AppCommand cmd : commands) {
            if (cmd.getPackageName().equals(packageName)) {
                return cmd;
            }
        }
        return null;
    }

    /**
     * گرفتن تعداد دستورات
     */
    public int getCommandCount() {
        return commands.size();
    }

    // ========== CATEGORY MANAGEMENT ==========

    /**
     * گرفتن دستورات بر اساس دسته‌بندی
     */
    public List<AppCommand> getCommandsByCategory(String category) {
        List<AppCommand> filtered = new ArrayList<>();
        for (AppCommand cmd : commands) {
            // A null category returns every entry. Otherwise equals is called on the argument, so
            // entries with a null category never match a non-null one.
            if (category == null || category.equals(cmd.getCategory())) {
                filtered.add(cmd);
            }
        }
        return filtered;
    }

    /**
     * Helper: چک وجود دستور برای یک برنامه
     */
    public boolean hasCommandForPackage(String packageName) {
        for (AppCommand cmd : commands) {
            if (cmd.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    // ========== BACKUP & RESTORE ==========

    /**
     * Import از JSON String
     */
    public boolean importFromJson(String jsonString) {
        try {
            JSONObject root = new JSONObject(jsonString);
            JSONArray commandsArray = root.getJSONArray("commands");

            // Every entry is parsed into a separate list first, so a malformed entry throws before
            // the current list is touched.
            List<AppCommand> importedCommands = new ArrayList<>();
            for (int i = 0; i < commandsArray.length(); i++) {
                JSONObject cmdJson = commandsArray.getJSONObject(i);
                AppCommand cmd = AppCommand.fromJson(cmdJson);
                importedCommands.add(cmd);
            }

            // The import replaces all existing entries rather than merging with them, and packages
            // within the imported data are not checked for repeats.
            commands.clear();
            commands.addAll(importedCommands);
            saveCommands();

            Logger.d(TAG, "Import موفق: " + commands.size() + " دستور");
            return lastSaveSucceeded;

        } catch (JSONException e) {
            Logger.e(TAG, "خطا در Import", e);
            return false;
        }
    }

    /**
     * حذف یک دستور
     */
    public boolean removeCommand(String commandId) {
        // Only the first entry with the given id is removed. Returns false without saving when no
        // id matches.
        for (int i = 0; i < commands.size(); i++) {
            if (commands.get(i).getId().equals(commandId)) {
                commands.remove(i);
                saveCommands();
                return lastSaveSucceeded;
            }
        }
        return false;
    }

    /**
     * حذف دستور بر اساس packageName
     */
    public boolean removeCommandByPackage(String packageName) {
        // Removes only the first entry for the package and saves once. Returns false without
        // saving when none is found.
        for (int i = 0; i < commands.size(); i++) {
            if (commands.get(i).getPackageName().equals(packageName)) {
                commands.remove(i);
                saveCommands();
                return lastSaveSucceeded;
            }
        }
        return false;
    }

    /**
     * ویرایش دستور
     */
    public boolean updateCommand(AppCommand updated) {
        // Replaces the entry whose id equals updated's id with the given object itself, keeping
        // its list position. Returns false without saving when no id matches.
        for (int i = 0; i < commands.size(); i++) {
            if (commands.get(i).getId().equals(updated.getId())) {
                commands.set(i, updated);
                saveCommands();
                return lastSaveSucceeded;
            }
        }
        return false;
    }
}
