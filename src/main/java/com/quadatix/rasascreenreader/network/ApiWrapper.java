/*
 * Connects the UI to the server: each public method starts one APIs call with an ApiCallback,
 * reads a few fields of the JSON reply through JsonUtils, and turns them into popups, downloads,
 * notifications, license changes or dialogs. All success handlers return at once on a null reply.
 * Login, Logout and getUserInformation share user state through PublicVals, LicenseManager and the
 * TtsSettingsActivity instance, and a successful Login chains into getUserInformation. Every entry
 * point except the two GoToPaymentPage overloads is static synchronized, so no two of those bodies
 * run at once.
 */
package com.quadatix.rasascreenreader.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.dialogs.Dialog_Register;
import com.quadatix.rasascreenreader.dialogs.PeymentPlanDialogHelper;
import com.quadatix.rasascreenreader.dialogs.PeymentPlanDialogHelperForOther;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;
import com.quadatix.rasascreenreader.untils.GataDownloadManager;
import com.quadatix.rasascreenreader.untils.InternetUtils;
import com.quadatix.rasascreenreader.untils.JsonUtils;
import com.quadatix.rasascreenreader.untils.LicenseManager;
import com.quadatix.rasascreenreader.untils.Logger;
import com.quadatix.rasascreenreader.untils.NotificationUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class ApiWrapper {


    //---------- fetch dataset update
    //****************************
    public static synchronized void CheckDatasetUpdate(Context aContext ) {

        // The updating popup is shown before the request is made, so the user sees it whether the
        // call succeeds or fails.
        Utils.ShowMessagePopup(PublicVals.getString(R.string.ApiWrapper_updating_vocabulary),false);
        APIs.call_UpdateDataSet(aContext,true, new ApiCallback() {
            @Override
            public void onSuccess(JsonObject resultJson) {
                if( resultJson == null ) return;
                String downloadLink = JsonUtils.ReadString(resultJson, "downloadUrl", "");

                String outDir = PublicVals.getContext().getFilesDir().getAbsolutePath() + "/Data";

                // outDir is built first, but nothing is downloaded unless the reply carries a
                // non-empty downloadUrl; a missing key gives the "" default and handling stops
                // here.
                if (downloadLink == null || downloadLink.isEmpty()) return;

                // Downloads the file at downloadLink and extracts it into the Data folder under
                // the app's files directory.
                GataDownloadManager.downloadAndExtract(
                        PublicVals.getContext(),
                        downloadLink,
                        outDir,
                        new GataDownloadManager.DownloadCallback() {
                            @Override
                            public void onProgress(int percent, String message)
                            {
                                Logger.i("Download", percent + "% - " + message);
                                // Each progress report is also spoken, for example percent 40 is
                                // spoken as "40" followed by the localized percent-downloaded
                                // text.
                                CGataTextToSpeech.Say(PublicVals.getContext(),percent + PublicVals.getString(R.string.ApiWrapper_percent_downloaded));
                            }
                            @Override
                            public void onSuccess()
                            {
                                Logger.i("Download", "Download completed successfully!");
                                Utils.ShowMessagePopup(PublicVals.getContext(),PublicVals.getString(R.string.ApiWrapper_vocabulary_updated),false);
                            }
                            @Override
                            public void onError(String error)
                            {
                                Logger.e("Download", "Error: " + error);
                                // The downloader's error text is appended to the localized error
                                // message.
                                Utils.ShowMessagePopup(PublicVals.getContext(), PublicVals.getString(R.string.ApiWrapper_vocabulary_update_error) + error,true);
                            }
                        }
                );

            }
            @Override
            public void onError(String errorMessage) {
                // A failed request shows only the generic localized error; the server's
                // errorMessage is not shown.
                Utils.ShowMessagePopup(PublicVals.getString(R.string.ApiWrapper_vocabulary_update_error),true);
            }
        });
    }


    //------------ new version -------
    //****************************
    public static synchronized void CheckNewVersion(Context aContext ) {

        APIs.call_checkNewVerion(aContext,true, new ApiCallback() {
            @Override
            public void onSuccess(JsonObject resultJson) {
                if( resultJson == null ) return;
                // A missing hasUpdate key counts as false, so the user is then told the version is
                // up to date.
                boolean hasUpdate = JsonUtils.ReadBoolean(resultJson, "hasUpdate", false);
                if( hasUpdate == true ) {
                    Utils.ShowMessagePopup(PublicVals.getString(R.string.ApiWrapper_new_version_available),false);
                }
                else {
                    Utils.ShowMessagePopup(PublicVals.getString(R.string.ApiWrapper_version_up_to_date),false);
                }

            }
            // Request errors are ignored and no popup is shown.
            @Override
            public void onError(String errorMessage) {
            }
        });


    }


    //------------ check notifications -------
    //-----------------------------
    public static synchronized void CheckNotification(Context aContext ) {
        // Returns before any request when there is no connection, so no callback runs in that
        // case.
        if( !InternetUtils.isConnected() ) return;
        APIs.call_checkNotification(aContext,true, new ApiCallback() {
            @Override
            public void onSuccess(JsonObject resultJson) {
                if( resultJson == null ) return;
                boolean success = JsonUtils.ReadBoolean(resultJson,"success", false);
                // A missing or false success flag ends handling, as does a missing notifications
                // array below.
                if(success == false ) return;
                JsonArray notificationsArry = JsonUtils.ReadJsonArray(resultJson, "notifications" , null);
                if( notificationsArry == null ) return;
                for( int ti = 0; ti < notificationsArry.size(); ti++ ) {
                    // Each element is cast to JsonObject, so the array must hold only objects.
                    JsonObject notifObj = (JsonObject) notificationsArry.get(ti);
                    int NotifID = JsonUtils.ReadInt(notifObj, "NotifID", 1);
                    String Title = JsonUtils.ReadString(notifObj, "Title", "");
                    String Body = JsonUtils.ReadString(notifObj, "Body", "");
                    String NotifType = JsonUtils.ReadString(notifObj, "NotifType", "");
                    String ActionUrl = JsonUtils.ReadString(notifObj, "ActionUrl", "");
                    String Priority = JsonUtils.ReadString(notifObj, "Priority", "");
                    int ShowCount = JsonUtils.ReadInt(notifObj, "ShowCount", 1);
                    int MaxShowCount = JsonUtils.ReadInt(notifObj, "MaxShowCount", 1);
                    String MediaMimeType = JsonUtils.ReadString(notifObj, "MediaMimeType", "");
                    String MediaBase64 = JsonUtils.ReadString(notifObj, "MediaBase64", "");
                    // The channel id is "Rasa_vision_" plus NotifID, so an entry with NotifID 7
                    // uses "Rasa_vision_7", and entries without NotifID all share "Rasa_vision_1";
                    // the last argument is always an empty string.
                    NotificationUtils.CreateNotificationChannelFromWeb(PublicVals.getContext(),"Rasa_vision_" + NotifID,PublicVals.getString(R.string.ApiWrapper_rasa_vision),Title,Body,"");
                }
            }
            @Override
            public void onError(String errorMessage) {
                // Errors are only logged.
                Logger.d("CheckNotification",errorMessage);
            }
        });
    }


    //----------------get Payment Page Link-------
    //****************************
    public static void GoToPaymentPage(Context aContext,String CodeMelliSenfi,String Name, String Family, String Email ) {
        // The identity values are passed after the callback as extra arguments of the payment-link
        // request.
        APIs.call_getPaymentLink(aContext,true, new ApiCallback() {
            @Override
            public void onSuccess(JsonObject resultJson) {
                if( resultJson == null ) return;
                boolean success = JsonUtils.ReadBoolean(resultJson, "success", false);
                if (success == true) {
                    String paymentUrl = JsonUtils.ReadString(resultJson, "paymentUrl", "");
                    String message = JsonUtils.ReadString(resultJson, "message", "").trim();
                    // A non-blank paymentUrl wins: it is opened and the message is not shown; the
                    // message is shown only when the URL is blank, and when both are blank nothing
                    // happens.
                    if( paymentUrl != null && paymentUrl.trim().isEmpty() == false ) {
                        ApiWrapper.GoToPaymentPage(paymentUrl);
                    }
                    else if( message != null && message.trim().isEmpty() == false ) {
                        Utils.ShowMessagePopup(message,true);
                    }

                } else {
                    // On failure, a missing or blank message is replaced by the localized
                    // user-not-found text.
                    String message = JsonUtils.ReadString(resultJson, "message", "");
                    if(message.trim().isEmpty() ) {
                        message = PublicVals.getString(R.string.ApiWrapper_user_not_found);
                    }
                    Utils.ShowMessagePopup(message,true);
                }
            }
            @Override
            public void onError(String errorMessage) {
                // Any request error shows the same generic localized text.
                Utils.ShowMessagePopup(PublicVals.getString(R.string.ApiWrapper_request_error),true);
            }
        },CodeMelliSenfi,Name,Family,Email);
    }

    //---------------- open payment url -----
    //****************************
    public static void GoToPaymentPage(String url ) {
        if( url == null || url.trim().isEmpty() ) return;
        url = url.trim();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        // The browser is started from the TtsSettingsActivity instance, since this overload
        // receives no context.
        TtsSettingsActivity.getInstance().startActivity(browserIntent);
    }



    //---------- get user information
    //****************************
    public static synchronized void getUserInformation(Context aContext, boolean ShowDialogIfNeed ) {

        APIs.call_getUserInformation(aContext,true,new ApiCallback() {
            @Override
            public void onSuccess(JsonObject resultJson) {
                if( resultJson == null ) return;
                // Whether the user exists is read from PublicVals, not from resultJson, so the
                // reply is only checked for null here.
                boolean userExist = PublicVals.getUserExist();
                if( userExist == false ) {
                    // For a missing user this resets the stored EshterakState to false, clears the
                    // registration data, removes the license and then updates it before the label
                    // is refreshed.
                    PublicVals.getSettings().setUserEshterakState(false);
                    PublicVals.ClearUserRegisterData();
                    LicenseManager.RemoveLicense();
                    LicenseManager.UpdateLicense();
                    TtsSettingsActivity.getInstance().Update_lblStateEshterak();
                    // The register dialog opens only when the caller asks for it; Login passes
                    // false, so a login never opens it from here.
                    if( ShowDialogIfNeed == true ) {
                        Dialog_Register.showRegisterDialog();
                    }
                }
                else{
                    // For an existing user only the license and label are refreshed, and stored
                    // registration data is kept.
                    LicenseManager.UpdateLicense();
                    TtsSettingsActivity.getInstance().Update_lblStateEshterak();
                }
            }
            @Override
            public void onError(String errorMessage) {
                // On error the label is still refreshed from the state already stored.
                TtsSettingsActivity.getInstance().Update_lblStateEshterak();
            }
        });
    }




    //---------- login to server (with melliCodeSenfi or email)________
    //****************************************
    public static synchronized void Login(Context aContext, String CodeMelliSenfi_or_Email, String password) {
      APIs.call_Loging(aContext,true, CodeMelliSenfi_or_Email, password, new ApiCallback() {
            @Override
            public void onSuccess(JsonObject resultJson) {
                if( resultJson == null ) return;
                boolean success = JsonUtils.ReadBoolean(resultJson, "success", false);
                String message = JsonUtils.ReadString(resultJson, "message", "");

                if(success) {
                    String sessionToken = JsonUtils.ReadString(resultJson, "sessionToken", "");
                    // User information is requested before the new token is stored, with
                    // ShowDialogIfNeed false.
                    getUserInformation(aContext,false);
                    // An empty or missing token leaves any previously stored token in place.
                    if( !sessionToken.isEmpty() ) {
                        PublicVals.getSettings().setUserSessionToken(sessionToken);
                    }
                    // The server message is shown as a normal popup on success and as an error
                    // popup on failure.
                    Utils.ShowMessagePopup(message,false);
                }
                else
                {
                    Utils.ShowMessagePopup(message,true);
                }
            }
            // Request errors are ignored.
            @Override
            public void onError(String errorMessage) {
            }
        });

    }


    //---------- Logout from Server ________
    //****************************************
    public static synchronized void Logout(Context aContext ) {

        APIs.call_Logout(aContext,true, new ApiCallback() {
            @Override
            public void onSuccess(JsonObject resultJson) {
                if( resultJson == null ) return;
                boolean success = JsonUtils.ReadBoolean(resultJson, "success", false);
                String message = JsonUtils.ReadString(resultJson, "message", "");
                // Only a successful logout clears the local registration data and license,
                // refreshes the label and shows the register dialog; on failure the local state is
                // unchanged.
                if(success) {
                    Utils.ShowMessagePopup(message,false);
                    PublicVals.ClearUserRegisterData();
                    LicenseManager.RemoveLicense();
                    TtsSettingsActivity.getInstance().Update_lblStateEshterak();
                    Dialog_Register.showRegisterDialog();
                }
                else
                {
                    Utils.ShowMessagePopup(message,true);
                }
            }
            // Request errors are ignored.
            @Override
            public void onError(String errorMessage) {
            }
        });
    }


    //---------- Send Feedback to Server ________
    //****************************************
    public static synchronized void SendFeedback(Context aContext ,String feedback) {
        APIs.call_SendFeedback(aContext,feedback,true, new ApiCallback() {
            @Override
            public void onSuccess(JsonObject resultJson) {
                if( resultJson == null ) return;
                boolean success = JsonUtils.ReadBoolean(resultJson, "success", false);
                String message = JsonUtils.ReadString(resultJson, "message", "");
                if(success) {
                    // Success shows the localized confirmation in place of the server message,
                    // which is shown only on failure.
                    Utils.ShowMessagePopup(PublicVals.getString(R.string.ApiWrapper_feedback_sent),false);
                }
                else
                {
                    Utils.ShowMessagePopup(message,true);
                }
            }
            @Override
            public void onError(String errorMessage) {
                // Request errors show the localized feedback error, not the server's errorMessage.
                Utils.ShowMessagePopup(PublicVals.getString(R.string.ApiWrapper_feedback_error),true);
            }
        });
    }


    //----------- show payment plan dialog --------------

    public static synchronized void ShowPeymentPalneDialog( Context aContext ) {
        APIs.call_getPaymentsList(aContext,true, new ApiCallback() {
            @Override
            public void onSuccess(JsonObject resultJson) {
                if( resultJson == null ) return;
                // The whole reply object goes to the dialog helper unparsed.
                PeymentPlanDialogHelper.showPlansDialog(aContext,resultJson);
            }
            @Override
            public void onError(String errorMessage) {
            }
        });
    }

    /**
     * Makes the same request as ShowPeymentPalneDialog and differs only in the dialog helper that
     * receives the reply; request errors are ignored in both.
     */
    public static synchronized void ShowPeymentPalneDialogForOther( Context aContext ) {
        APIs.call_getPaymentsList(aContext,true, new ApiCallback() {
            @Override
            public void onSuccess(JsonObject resultJson) {
                if( resultJson == null ) return;
                PeymentPlanDialogHelperForOther.showPlansDialogForOther(aContext,resultJson);
            }
            @Override
            public void onError(String errorMessage) {
            }
        });
    }





}
