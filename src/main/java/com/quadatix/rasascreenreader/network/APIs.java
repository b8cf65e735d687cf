/*
 * Sends the app's requests to remote services and hands each reply back through an ApiCallback.
 * Every public call_ method builds an Authorization header, seeds a JSON body with
 * AddDefaultValues (user id, app key and version), adds its own fields, and passes these to
 * ApiManager.call with a base-URL index and a path. An anonymous ApiCallback forwards onError and
 * onSuccess to the caller's callback when that callback is non-null. Only call_getUserInformation
 * acts on the reply itself: it copies the user profile and license fields into PublicVals settings
 * and refreshes the license before forwarding. The class keeps no state of its own beyond
 * constants, and reads all user and device values from PublicVals at call time.
 */
package com.quadatix.rasascreenreader.network;

import android.content.Context;

import com.quadatix.rasascreenreader.CGataTTS;
import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.dialogs.Dialog_Register;
import com.quadatix.rasascreenreader.untils.JsonUtils;
import com.quadatix.rasascreenreader.untils.LicenseManager;
import com.quadatix.rasascreenreader.untils.Logger;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class APIs {
    /**
     * Returns the same map unchanged. Every call_ method passes its header map through here after
     * setting Authorization, so a header added here would reach all requests.
     */
    public static Map<String, String> AddDefaultHeaders(Map<String, String> header) {
        return header;
    }

    /**
     * Adds the four def* fields to the given object and returns that same object, so callers must
     * seed the body here before adding endpoint fields. The version code is stored as a string,
     * e.g. code 42 becomes "42". Later addProperty calls with the same key would replace these
     * values.
     */
    public static JsonObject AddDefaultValues(JsonObject values) {
        values.addProperty("defUserName", getUserID());
        values.addProperty("defAppKey", getAppKey());
        values.addProperty("defAppVersion", PublicVals.getCurrentVersionStr());
        values.addProperty("defAppVersionCode", String.valueOf(PublicVals.getCurrentVersionCode()));
        return values;
    }

    /**
     * Each of these private getters reads PublicVals at call time rather than caching, so a
     * request always carries the current app key, device id, user id or session token.
     */
    private static String getAppKey() {
        return PublicVals.getAppKey();
    }

    private static String getDeviceID() {
        return PublicVals.getDeviceID();
    }

    private static String getUserID() {
        return PublicVals.getUserID();
    }

    /**
     * Callers call isEmpty on the result, so the settings must return a non-null token.
     */
    private static String getUserSessionToken() {
        return PublicVals.getSettings().getUserSessionToken();
    }

    /**
     * Every request sends this value as "Bearer " plus the constant in the Authorization header.
     * It is the same for all users; the per-user SessionToken travels in the JSON body instead.
     */
    private final static String DEFAULT_TOKEN = "YOUR_API_TOKEN";
    /**
     * These indices are the first argument to ApiManager.call, which resolves them to a base URL.
     * They must keep matching the order that ApiManager uses.
     */
    private static final int BASE_URL_gataai = 0;
    private static final int BASE_URL_msgata = 1;
    private static final int BASE_URL_UserManager = 2;

    /**
     * Asks Subscription/appversion about the app version for this device. The ctx argument is not
     * read here, and useSnak is passed unchanged to ApiManager.call.
     */
    public static void call_checkNewVerion(Context ctx, boolean useSnak, final ApiCallback callbackObj) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + DEFAULT_TOKEN);
        header = AddDefaultHeaders(header);
        JsonObject values = new JsonObject();
        values = AddDefaultValues(values);
        values.addProperty("AndroidID", getDeviceID());
        values.addProperty("AppKey", getAppKey());
        // Unlike defAppVersionCode, this field is added as a JSON number rather than a string.
        values.addProperty("CurrentVersionCode", PublicVals.getCurrentVersionCode());
        // The wrapper checks callbackObj for null before each forward, so a caller may pass null
        // to send a request without handling the reply.
        ApiManager.call(BASE_URL_gataai, "Subscription/appversion", values, header, new ApiCallback() {
                    @Override
                    public void onError(String errorMessage) {
                        if (callbackObj != null) {
                            callbackObj.onError(errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess(JsonObject resultObj) {
                        if (callbackObj != null) {
                            callbackObj.onSuccess(resultObj);
                        }
                    }
                }, useSnak
        );
    }

    /**
     * Posts the device id and app key to Subscription/checklicense and forwards the raw reply. It
     * does not change any stored license state.
     */
    public static void call_checklicense(Context ctx, boolean useSnak, final ApiCallback callbackObj) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + DEFAULT_TOKEN);
        header = AddDefaultHeaders(header);
        JsonObject values = new JsonObject();
        values = AddDefaultValues(values);
        values.addProperty("AndroidID", getDeviceID());
        values.addProperty("AppKey", getAppKey());
        ApiManager.call(BASE_URL_gataai, "Subscription/checklicense", values, header, new ApiCallback() {
                    @Override
                    public void onError(String errorMessage) {
                        if (callbackObj != null) {
                            callbackObj.onError(errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess(JsonObject resultObj) {
                        if (callbackObj != null) {
                            callbackObj.onSuccess(resultObj);
                        }
                    }
                }, useSnak
        );
    }

    /**
     * Requests a payment link from the BASE_URL_msgata service at v2/request. All four string
     * arguments are trimmed, so none may be null, or a NullPointerException is thrown before any
     * request is made.
     */
    public static void call_getPaymentLink(Context ctx, boolean useSnak, final ApiCallback callbackObj,
                                           String packageSKU, String discount, String username, String phone) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + DEFAULT_TOKEN);
        header = AddDefaultHeaders(header);
        // Fall back to the stored user name and phone number when none is given
        username = username.trim();
        if (username.isEmpty()) {
            username = getUserID();
        }
        phone = phone.trim();
        if (phone.isEmpty()) {
            phone = PublicVals.getUserPhoneNumber();
        }
        JsonObject values = new JsonObject();
        values = AddDefaultValues(values);
        values.addProperty("Username", username);
        values.addProperty("AppKey", getAppKey());
        values.addProperty("PlanSku", packageSKU.trim());
        values.addProperty("Mobile", phone);
        values.addProperty("DiscountCode", discount.trim());


        ApiManager.call(BASE_URL_msgata, "v2/request", values, header, new ApiCallback() {
                    @Override
                    public void onError(String errorMessage) {
                        if (callbackObj != null) {
                            callbackObj.onError(errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess(JsonObject resultObj) {
                        if (callbackObj != null) {
                            callbackObj.onSuccess(resultObj);
                        }
                    }
                }, useSnak
        );
    }

    /**
     * Same flow as call_getPaymentLink, but it identifies the buyer by device id instead of user
     * name and posts to payment/request. The same non-null rule applies to all four string
     * arguments.
     */
    public static void call_getPaymentLink1(Context ctx, boolean useSnak, final ApiCallback callbackObj,
                                            String packageSKU, String discount, String androidId, String phone) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + DEFAULT_TOKEN);
        header = AddDefaultHeaders(header);
        // Fall back to this device's id and the stored phone number when none is given
        androidId = androidId.trim();
        if (androidId.isEmpty()) {
            androidId = getDeviceID();
        }
        phone = phone.trim();
        if (phone.isEmpty()) {
            phone = PublicVals.getUserPhoneNumber();
        }
        JsonObject values = new JsonObject();
        values = AddDefaultValues(values);
        values.addProperty("AppKey", getAppKey());
        values.addProperty("AndroidID", androidId);
        values.addProperty("PlanSku", packageSKU.trim());
        values.addProperty("Mobile", phone);
        values.addProperty("DiscountCode", discount.trim());


        ApiManager.call(BASE_URL_msgata, "payment/request", values, header, new ApiCallback() {
                    @Override
                    public void onError(String errorMessage) {
                        if (callbackObj != null) {
                            callbackObj.onError(errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess(JsonObject resultObj) {
                        if (callbackObj != null) {
                            callbackObj.onSuccess(resultObj);
                        }
                    }
                }, useSnak
        );
    }

    /**
     * Posts the device id and app key to Subscription/getnotifications and forwards the reply
     * untouched.
     */
    public static void call_checkNotification(Context ctx, boolean useSnak, final ApiCallback callbackObj) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + DEFAULT_TOKEN);
        header = AddDefaultHeaders(header);
        JsonObject values = new JsonObject();
        values = AddDefaultValues(values);
        values.addProperty("AndroidID", getDeviceID());
        values.addProperty("AppKey", getAppKey());
        ApiManager.call(BASE_URL_gataai, "Subscription/getnotifications", values, header, new ApiCallback() {
                    @Override
                    public void onError(String errorMessage) {
                        if (callbackObj != null) {
                            callbackObj.onError(errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess(JsonObject resultObj) {
                        if (callbackObj != null) {
                            callbackObj.onSuccess(resultObj);
                        }
                    }
                }, useSnak
        );
    }

    /**
     * Fetches plans from Subscription/getplans. The body carries only the defaults and AppKey,
     * with no device id.
     */
    public static void call_getPaymentsList(Context ctx, boolean useSnak, final ApiCallback callbackObj) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + DEFAULT_TOKEN);
        header = AddDefaultHeaders(header);
        JsonObject values = new JsonObject();
        values = AddDefaultValues(values);
        values.addProperty("AppKey", getAppKey());
        ApiManager.call(BASE_URL_gataai, "Subscription/getplans", values, header, new ApiCallback() {
                    @Override
                    public void onError(String errorMessage) {
                        if (callbackObj != null) {
                            callbackObj.onError(errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess(JsonObject resultObj) {
                        if (callbackObj != null) {
                            callbackObj.onSuccess(resultObj);
                        }
                    }
                }, useSnak
        );
    }

    /**
     * Asks Subscription/getlibrarylink for a link, sending the user id under Username as well as
     * in defUserName.
     */
    public static void call_UpdateDataSet(Context ctx, boolean useSnak, final ApiCallback callbackObj) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + DEFAULT_TOKEN);
        header = AddDefaultHeaders(header);
        JsonObject values = new JsonObject();
        values = AddDefaultValues(values);
        values.addProperty("Username", getUserID());
        values.addProperty("AndroidID", getDeviceID());
        values.addProperty("AppKey", getAppKey());
        ApiManager.call(BASE_URL_gataai, "Subscription/getlibrarylink", values, header, new ApiCallback() {
                    @Override
                    public void onError(String errorMessage) {
                        if (callbackObj != null) {
                            callbackObj.onError(errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess(JsonObject resultObj) {
                        if (callbackObj != null) {
                            callbackObj.onSuccess(resultObj);
                        }
                    }
                }, useSnak
        );
    }

    /**
     * Sends coordinates to Subscription/getlocation as decimal strings. For example, latitude 35.7
     * is sent as "35.7", and String.valueOf writes NaN as "NaN".
     */
    public static void call_getlocation(Context ctx, boolean useSnak, final ApiCallback callbackObj, double latitude, double longitude) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + DEFAULT_TOKEN);
        header = AddDefaultHeaders(header);
        JsonObject values = new JsonObject();
        values = AddDefaultValues(values);
        values.addProperty("AndroidID", getDeviceID());
        values.addProperty("AppKey", getAppKey());
        values.addProperty("latitude", String.valueOf(latitude));
        values.addProperty("longitude", String.valueOf(longitude));
        // The popup is shown before the request is sent, whatever the outcome. Nothing in this
        // method or its callback hides it, so the caller's callback is the place to do that.
        Utils.ShowMessagePopup(PublicVals.getString(R.string.APIs_getting_location), false);
        ApiManager.call(BASE_URL_gataai, "Subscription/getlocation", values, header, new ApiCallback() {
                    @Override
                    public void onError(String errorMessage) {
                        if (callbackObj != null) {
                            callbackObj.onError(errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess(JsonObject resultObj) {
                        if (callbackObj != null) {
                            callbackObj.onSuccess(resultObj);
                        }
                    }
                }, useSnak
        );
    }

    /**
     * Same body and flow as call_getlocation, but it posts to Subscription/getweather and shows
     * the weather message instead.
     */
    public static void call_getweather(Context ctx, boolean useSnak, final ApiCallback callbackObj, double latitude, double longitude) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + DEFAULT_TOKEN);
        header = AddDefaultHeaders(header);
        JsonObject values = new JsonObject();
        values = AddDefaultValues(values);
        values.addProperty("AndroidID", getDeviceID());
        values.addProperty("AppKey", getAppKey());
        values.addProperty("latitude", String.valueOf(latitude));
        values.addProperty("longitude", String.valueOf(longitude));
        Utils.ShowMessagePopup(PublicVals.getString(R.string.APIs_getting_weather), false);
        ApiManager.call(BASE_URL_gataai, "Subscription/getweather", values, header, new ApiCallback() {
                    @Override
                    public void onError(String errorMessage) {
                        if (callbackObj != null) {
                            callbackObj.onError(errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess(JsonObject resultObj) {
                        if (callbackObj != null) {
                            callbackObj.onSuccess(resultObj);
                        }
                    }
                }, useSnak
        );
    }

    /**
     * Note the parameter order: message comes before useSnak, unlike most methods here. The text
     * is sent under the key "Text".
     */
    public static void call_SendFeedback(Context ctx, String message, boolean useSnak, final ApiCallback callbackObj) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + DEFAULT_TOKEN);
        header = AddDefaultHeaders(header);
        JsonObject values = new JsonObject();
        values = AddDefaultValues(values);
        values.addProperty("AndroidID", getDeviceID());
        values.addProperty("AppKey", getAppKey());
        values.addProperty("Text", message);
        ApiManager.call(BASE_URL_gataai, "Subscription/submitfeedback", values, header, new ApiCallback() {
                    @Override
                    public void onError(String errorMessage) {
                        if (callbackObj != null) {
                            callbackObj.onError(errorMessage);
                        }
                        // Logged after the caller's callback has run, so the log entry is written
                        // even when callbackObj is null.
                        Logger.d("call_SendFeedback", errorMessage);
                    }

                    @Override
                    public void onSuccess(JsonObject resultObj) {
                        if (callbackObj != null) {
                            callbackObj.onSuccess(resultObj);
                        }
                    }
                }, useSnak
        );
    }

    /**
     * Sends a user-dictionary word to Subscription/uploadfile under the lowercase key "text",
     * which differs from the "Text" key that feedback uses.
     */
    public static void call_SendUserDic(Context ctx, String userword, boolean useSnak, final ApiCallback callbackObj) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + DEFAULT_TOKEN);
        header = AddDefaultHeaders(header);
        JsonObject values = new JsonObject();
        values = AddDefaultValues(values);
        values.addProperty("AndroidID", getDeviceID());
        values.addProperty("AppKey", getAppKey());
        values.addProperty("text", userword);
        ApiManager.call(BASE_URL_gataai, "Subscription/uploadfile", values, header, new ApiCallback() {
                    @Override
                    public void onError(String errorMessage) {
                        if (callbackObj != null) {
                            callbackObj.onError(errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess(JsonObject resultObj) {
                        if (callbackObj != null) {
                            callbackObj.onSuccess(resultObj);
                        }
                    }
                }, useSnak
        );
    }

    /**
     * Registers an account with the BASE_URL_UserManager service. Profile fields are sent as
     * given, and a null value is accepted by JsonObject.addProperty.
     */
    public static void call_RegisterUser(Context ctx, boolean useSnak, String username, String password, String Name, String family, String birthdate, String phone, String email, final ApiCallback callbackObj) {
        // Returns silently, without calling callbackObj, when username or password is non-null but
        // blank. For example, password "   " stops here, so a caller waiting on the callback hears
        // nothing. A null username or password passes this check and is sent.
        if ((username != null && username.trim().isEmpty()) || (password != null && password.trim().isEmpty())) {
            return;
        }
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + DEFAULT_TOKEN);
        header = AddDefaultHeaders(header);
        JsonObject values = new JsonObject();
        values = AddDefaultValues(values);
        values.addProperty("Username", username);
        values.addProperty("Password", password);
        values.addProperty("Mobile", phone);
        values.addProperty("AndroidID", getDeviceID());
        values.addProperty("AppKey", getAppKey());
        values.addProperty("Name", Name);
        values.addProperty("Family", family);
        values.addProperty("BirthDate", birthdate);
        values.addProperty("Email", email);

        // Device details here come from CGataTTS.FN_GetDeviceProperty, while login takes them from
        // PublicVals.getDeviceProperty.
        values.addProperty("DeviceInfo", CGataTTS.FN_GetDeviceProperty());

        ApiManager.call(BASE_URL_UserManager, "register", values, header, new ApiCallback() {
                    @Override
                    public void onError(String errorMessage) {
                        if (callbackObj != null) {
                            callbackObj.onError(errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess(JsonObject resultObj) {
                        if (callbackObj != null) {
                            callbackObj.onSuccess(resultObj);
                        }
                    }
                }, useSnak
        );
    }

    /**
     * Sends the credentials to login and forwards the reply. Nothing here stores a session token
     * or user data; the caller has to handle the result.
     */
    public static void call_Loging(Context ctx, boolean useSnak, String username, String password, final ApiCallback callbackObj) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + DEFAULT_TOKEN);
        header = AddDefaultHeaders(header);
        JsonObject values = new JsonObject();
        values = AddDefaultValues(values);
        values.addProperty("AndroidID", getDeviceID());
        values.addProperty("AppKey", getAppKey());
        values.addProperty("Username", username);
        values.addProperty("Password", password);
        values.addProperty("DeviceInfo", PublicVals.getDeviceProperty());
        ApiManager.call(BASE_URL_UserManager, "login", values, header, new ApiCallback() {
                    @Override
                    public void onError(String errorMessage) {
                        if (callbackObj != null) {
                            callbackObj.onError(errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess(JsonObject resultObj) {
                        if (callbackObj != null) {
                            callbackObj.onSuccess(resultObj);
                        }
                    }
                }, useSnak
        );
    }

    /**
     * Loads the signed-in user's profile and license and saves them into settings. It needs a
     * stored session token.
     */
    public static void call_getUserInformation(Context ctx, boolean useSnak, final ApiCallback callbackObj) {
        // With no session token, it wipes the stored registration data, opens the register dialog
        // and returns without calling callbackObj, so no request is sent.
        if (getUserSessionToken().isEmpty()) {
            PublicVals.ClearUserRegisterData();
            Dialog_Register.showRegisterDialog();
            return;
        }
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + DEFAULT_TOKEN);
        header = AddDefaultHeaders(header);
        JsonObject values = new JsonObject();
        values = AddDefaultValues(values);
        values.addProperty("AppKey", getAppKey());
        values.addProperty("AndroidID", getDeviceID());
        values.addProperty("SessionToken", getUserSessionToken());
        values.addProperty("UserID", getUserID());
        ApiManager.call(BASE_URL_UserManager, "getuserinfo", values, header, new ApiCallback() {
                    @Override
                    public void onError(String errorMessage) {
                        if (callbackObj != null) {
                            callbackObj.onError(errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess(JsonObject resultObj) {
                        // A null reply skips all settings updates but is still forwarded below.
                        if (resultObj != null) {
                            boolean success = JsonUtils.ReadBoolean(resultObj, "success", false);
                            // Written even when success is false, so a failed lookup marks the
                            // user as not existing.
                            PublicVals.getSettings().setUserExist(success);
                            if (success) {
                                JsonObject user = JsonUtils.ReadJsonObject(resultObj, "user", null);
                                // Each profile field that is missing in the reply is stored as "",
                                // which overwrites any earlier value.
                                if (user != null) {
                                    PublicVals.getSettings().setUserID(JsonUtils.ReadString(user, "Username", ""));
                                    PublicVals.getSettings().setUserPhoneNumber(JsonUtils.ReadString(user, "Mobile", ""));
                                    PublicVals.getSettings().setUserEmail(JsonUtils.ReadString(user, "Email", ""));
                                    PublicVals.getSettings().setUser_Name(JsonUtils.ReadString(user, "Name", ""));
                                    PublicVals.getSettings().setUser_Family(JsonUtils.ReadString(user, "Family", ""));
                                    PublicVals.getSettings().setUser_BirthDate(JsonUtils.ReadString(user, "BirthDate", ""));
                                }
                                // ReadJsonObject may return null here. The Read* calls below
                                // receive that license value, so how a missing license is handled
                                // depends on JsonUtils.
                                JsonObject license = JsonUtils.ReadJsonObject(resultObj, "license", null);
                                int DaysLeft = JsonUtils.ReadInt(license, "DaysLeft", 0);

                                PublicVals.getSettings().setUserStartLicenseDate(JsonUtils.ReadString(license, "StartDate", ""));
                                PublicVals.getSettings().setUserEndLicenseDate(JsonUtils.ReadString(license, "EndDate", ""));
                                PublicVals.getSettings().setUserDaysLeft(DaysLeft);
                                // The subscription counts as active only when IsValid is true and
                                // at least one day is left. For example, IsValid true with
                                // DaysLeft 0 stores false, and IsValid false with DaysLeft 30 also
                                // stores false.
                                PublicVals.getSettings().setUserEshterakState(JsonUtils.ReadBoolean(license, "IsValid", false) && (DaysLeft > 0));

                                // The license is written for the library from the settings saved
                                // above and then updated, so these two calls must stay after every
                                // setter.
                                LicenseManager.writeLicenseForLib(TtsSettingsActivity.getInstance());
                                LicenseManager.UpdateLicense();
                            }
                        }
                        // Forwarded only after the settings are updated, so a callback that reads
                        // PublicVals sees the new values.
                        if (callbackObj != null) {
                            callbackObj.onSuccess(resultObj);
                        }
                    }
                }, useSnak
        );
    }

    /**
     * Sends the current session token to logout. The reply is only forwarded, and the stored token
     * and user data are left unchanged here.
     */
    public static void call_Logout(Context ctx, boolean useSnak, final ApiCallback callbackObj) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + DEFAULT_TOKEN);
        header = AddDefaultHeaders(header);
        JsonObject values = new JsonObject();
        values = AddDefaultValues(values);
        values.addProperty("AndroidID", getDeviceID());
        values.addProperty("AppKey", getAppKey());
        values.addProperty("SessionToken", getUserSessionToken());
        ApiManager.call(BASE_URL_UserManager, "logout", values, header, new ApiCallback() {
                    @Override
                    public void onError(String errorMessage) {
                        if (callbackObj != null) {
                            callbackObj.onError(errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess(JsonObject resultObj) {
                        if (callbackObj != null) {
                            callbackObj.onSuccess(resultObj);
                        }
                    }
                }, useSnak
        );
    }
}
