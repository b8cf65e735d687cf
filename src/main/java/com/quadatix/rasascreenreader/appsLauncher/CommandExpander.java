/*
 * Builds one comma-separated string of quoted voice phrases from app_commands.json in the app's
 * private files directory. Each command name of every enabled entry is put into every template in
 * PATTERNS, and StrUtils double-quotes each result before it is joined. A missing file gives an
 * empty string. A read or parse failure is logged and returns whatever was joined before the
 * exception.
 */
package com.quadatix.rasascreenreader.appsLauncher;

import android.content.Context;

import com.quadatix.rasascreenreader.untils.Logger;
import com.quadatix.rasascreenreader.untils.StrUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommandExpander {
    private static final String FILE_NAME = "app_commands.json";
    private static final String TAG = "CommandExpander";

    public static String getExpandedCommands(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (!file.exists()) {
            Logger.d(TAG, "File does not exist: " + file.getAbsolutePath());
            return "";
        }

        // The result is built up across the loops so the catch path can still return the phrases
        // joined before a failure.
        String result = "";
        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader reader = new BufferedReader(isr);

            StringBuilder jsonBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) jsonBuilder.append(line);
            reader.close();

            JSONObject root = new JSONObject(jsonBuilder.toString());
            JSONArray jsonArray = root.getJSONArray("commands");


            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                // An entry with no enabled flag counts as disabled and adds nothing.
                boolean enabled = item.optBoolean("enabled", false);
                if (!enabled) continue;
                // A missing or non-array commands key throws JSONException, which ends the whole
                // expansion at this entry.
                JSONArray commands = item.getJSONArray("commands");


                for (int c = 0; c < commands.length(); c++) {
                    String command = commands.getString(c);

                    for (String pattern : PATTERNS) {//all patterns

                        // %s is replaced by the command name. With 12 templates, one enabled entry
                        // holding two commands adds 24 quoted phrases in template order.
                        String expanded = String.format(pattern, command);
                        expanded = StrUtils.addDoubleQuotes(expanded);
                        // The first phrase goes in without a leading comma, so the joined list
                        // never starts with a separator.
                        if (result.isEmpty()) result += expanded;
                        else result += ("," + expanded);


                    }

                }

            }

            Logger.d(TAG, "Expanded commands count: " + result);
            return result;

        } catch (Exception e) {
            Logger.e(TAG, "Error reading or parsing JSON file", e);
        }
        return result;
    }

    /**
     * Sentence templates, each with one %s slot. Every command is expanded through all of them, in
     * this order.
     */
    private static final String[] PATTERNS = new String[]{
            "%s رو باز کن",
            "%s رو اجرا کن",
            "برنامه %s رو باز کن",
            "برنامه %s رو اجرا کن",
            "باز کن %s",
            "اجرا کن %s",
            "%s را باز کن",
            "%s را اجرا کن",
            "برنامه %s را باز کن",
            "برنامه %s را اجرا کن",
            "باز کن برنامه %s",
            "اجرا کن برنامه %s"};

}
