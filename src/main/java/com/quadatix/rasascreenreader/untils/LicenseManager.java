/*
 * Keeps the license file read by the CPersianTTS engine in line with the app's stored user data
 * and tells the engine to reload it. One path builds the record locally from PublicVals fields and
 * encrypts it with SecurityUtils; the other asks the server through APIs.call_checklicense and
 * stores the returned license text as it arrives. Both write the same file name in the folder
 * picked by dataPath and then call UpdateLicense. RemoveLicense deletes that file and passes the
 * engine the current time as well.
 */
package com.quadatix.rasascreenreader.untils;

import android.content.Context;

import com.quadatix.gatatts.CPersianTTS;
import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.network.APIs;
import com.quadatix.rasascreenreader.network.ApiCallback;
import com.quadatix.rasascreenreader.network.SecurityUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.time.Instant;

public class LicenseManager {
    /**
     * Fields are joined with semicolons in a fixed order (device ID, app key, user ID, start
     * timestamp, end timestamp, days left), so the reader must split them in that order; context
     * is not read. With invalid user data an empty file is written instead and UpdateLicense is
     * not called.
     */
    public static void writeLicenseForLib(Context context) {
        if (PublicVals.UserDataIsValid()) {
            String licenseData = PublicVals.getDeviceID().trim() + ";" +
                    PublicVals.getAppKey().trim() + ";" +
                    PublicVals.getSettings().getUserID().trim() + ";" +
                    PublicVals.getSettings().getUserStartLicenseDateTimestamp() + ";" +
                    PublicVals.getSettings().getUserEndLicenseDateTimestamp() + ";" +
                    PublicVals.getSettings().getUserDaysLeft();
            String encryptedValue = SecurityUtils.encryptString(licenseData);
            Utils.saveDataToFile(encryptedValue, dataPath(), "3FD7AB84.DDL");
            UpdateLicense();
        } else { Utils.saveDataToFile("", dataPath(), "3FD7AB84.DDL"); }
    }

    /**
     * A missing or empty license field writes nothing, yet UpdateLicense still runs; onError does
     * nothing, so an existing file is kept.
     */
    public static void writeLicenseForLib1(Context context) {
        APIs.call_checklicense(context, false, new ApiCallback() {
            @Override
            public void onSuccess(JsonObject result) {
                String license = JsonUtils.ReadString(result, "license", "");
                if (license != null && !license.isEmpty()) {
                    Utils.saveDataToFile(license, dataPath(), "3FD7AB84.DDL");
                }
                UpdateLicense();
            }

            @Override
            public void onError(String error) {}
        });
    }
    
    /**
     * init runs only with valid user data, while updateLicense runs on every call, receiving
     * seconds since the Unix epoch.
     */
    public static void UpdateLicense() {
        if (PublicVals.UserDataIsValid()) {
            CPersianTTS.init(PublicVals.getContext(), 
                PublicVals.getAppKey(), 
                PublicVals.getSettings().getUserID(), 
                PublicVals.getSimCount(),
                PublicVals.getCurrentVersionStr());
        }
        CPersianTTS.updateLicense(Instant.now().getEpochSecond());
    }
    
    /**
     * The engine's data folder; before the engine has set it, the same <filesDir>/Data/ folder.
     */
    private static String dataPath() {
        String path = PublicVals.getPathDatas();
        // An empty engine path means it is not set yet; the fallback folder is created so the
        // following save has a directory to write into.
        if (path.isEmpty()) {
            path = PublicVals.getContext().getFilesDir().getAbsolutePath() + "/Data/";
            new File(path).mkdirs();
        }
        return path;
    }

    public static void RemoveLicense() {
        Utils.DeleteFile(dataPath(), "3FD7AB84.DDL");
        CPersianTTS.updateLicense(Instant.now().getEpochSecond());
    }
}
