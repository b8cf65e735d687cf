/*
 * Models one app's voice entry: package, display name, a list of lowercase trigger phrases, an
 * optional category, an enabled flag and a creation time. AppCommandManager builds entries with
 * fromJson and writes them with toJson. It also asks each entry, through matches, whether a spoken
 * command refers to it.
 */
package com.quadatix.rasascreenreader.appsLauncher;

import com.quadatix.rasascreenreader.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * مدل دستور برنامه
 * هر دستور شامل: نام برنامه، دستورات، کلاس‌بندی
 */
public class AppCommand {
    private String id;
    private String packageName;      // com.whatsapp
    private String appName;          // واتس‌اپ
    private List<String> commands;   // [واتس اپ, واتساپ, واتس]
    private String category;         // ارتباطات، موسیقی
    private boolean enabled;         // فعال/غیرفعال
    private long createdAt;          // زمان ایجاد

    /**
     * Sets a new id, an empty phrase list, the enabled state and the current time. fromJson starts
     * from these defaults and overwrites whatever the JSON supplies.
     */
    public AppCommand() {
        this.id = generateId();
        this.commands = new ArrayList<>();
        this.enabled = true;
        this.createdAt = System.currentTimeMillis();
    }

    public AppCommand(String packageName, String appName) {
        this();
        this.packageName = packageName;
        this.appName = appName;
    }

    /**
     * ساخت از JSON
     */
    public static AppCommand fromJson(JSONObject json) throws JSONException {
        AppCommand cmd = new AppCommand();
        cmd.id = json.optString("id", cmd.generateId());
        // packageName, appName and commands are required, because getString and getJSONArray throw
        // JSONException when they are missing. id, category, enabled and createdAt fall back to
        // defaults.
        cmd.packageName = json.getString("packageName");
        cmd.appName = json.getString("appName");
        cmd.category = json.optString("category", null);
        cmd.enabled = json.optBoolean("enabled", true);
        cmd.createdAt = json.optLong("createdAt", System.currentTimeMillis());

        JSONArray commandsArray = json.getJSONArray("commands");
        cmd.commands = new ArrayList<>();
        for (int j = 0; j < commandsArray.length(); j++) {
            // Loaded phrases are kept as written, without the trimming and lowercasing that
            // addCommand applies.
            cmd.commands.add(commandsArray.getString(j));
        }

        return cmd;
    }

    /**
     * تولید ID یکتا
     */
    private String generateId() {
        // Combines the current time in milliseconds with a value from Utils.fnRandom scaled by
        // 1000, giving ids of the form cmd_<millis>_<number>.
        return "cmd_" + System.currentTimeMillis() + "_" + (Utils.fnRandom(1000) + 1) * 1000;
    }

    /**
     * اضافه کردن دستور جدید
     */
    public void addCommand(String command) {
        // Blank input is ignored. The rest is trimmed and lowercased, so " WhatsApp " and
        // "whatsapp" are stored once, as "whatsapp".
        if (command == null || command.trim().isEmpty()) return;

        String cleanCommand = command.trim().toLowerCase();
        if (!commands.contains(cleanCommand)) {
            commands.add(cleanCommand);
        }
    }

    // ========== Getters & Setters ==========

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Returns the live list, so changes made through it alter this entry.
     */
    public List<String> getCommands() {
        return commands;
    }

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Helper: بررسی match با دستور داده شده
     */
    public boolean matches(String userCommand) {
        // Disabled entries never match. The input is lowercased, trimmed and stripped of common
        // Persian filler. For example, "باز کن واتساپ" loses " کن" to become "باز واتساپ", then
        // loses "باز " to become "واتساپ". A phrase matches when either string contains the other,
        // so a stored "واتس" matches the input "واتساپ".
        if (userCommand == null || !enabled) return false;

        // پاکسازی متن ورودی
        String cleanedCommand = userCommand.toLowerCase().trim();

        // حذف کلمات زائد فارسی
        cleanedCommand = cleanedCommand
                .replace(" رو ", " ")
                .replace(" را ", " ")
                .replace(" کن", "")
                .replace("باز ", "")
                .replace("اجرا ", "")
                .replace("برنامه ", "")
                .trim();

        // بررسی تطابق با هر یک از دستورات
        for (String cmd : commands) {
            // Exact match یا Contains
            if (cleanedCommand.contains(cmd) || cmd.contains(cleanedCommand)) {
                return true;
            }
        }

        return false;
    }

    /**
     * حذف یک دستور
     */
    public void removeCommand(String command) {
        // Only the argument is lowercased, so it must equal a stored phrase apart from case.
        // Surrounding spaces prevent a match.
        commands.remove(command.toLowerCase());
    }

    /**
     * تبدیل به JSON
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("packageName", packageName);
        json.put("appName", appName);

        JSONArray commandsArray = new JSONArray(commands);
        json.put("commands", commandsArray);

        // A null category is not written, because org.json's put removes the key for a null value.
        // fromJson then reads it back as null.
        json.put("category", category);
        json.put("enabled", enabled);
        json.put("createdAt", createdAt);

        return json;
    }

    @Override
    public String toString() {
        return appName + " (" + String.join(", ", commands) + ")";
    }
}
