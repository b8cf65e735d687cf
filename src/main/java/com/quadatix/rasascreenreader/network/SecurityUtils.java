/*
 * Wraps the string encode and decode calls of CPersianTTS so that empty input gives an empty
 * string instead of reaching them.
 */
package com.quadatix.rasascreenreader.network;

import com.quadatix.gatatts.CPersianTTS;

public class SecurityUtils {


    //-------- decrypt data --------
    public static String decryptData(String encryptedData) {
        try {
            // Null or blank input, or a blank decoded result, gives ""; null is returned only when
            // an exception is caught.
            if( encryptedData == null || encryptedData.trim().isEmpty() ) return "";

            String decodedStr = CPersianTTS.decodeStr(encryptedData);
            if( decodedStr == null || decodedStr.trim().isEmpty() ) return "";

            return decodedStr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //-------- encryptRequest --------
    public static String encryptRequest(Object data) {
        // A null object gives ""; any other object is encoded through its toString form.
        if( data == null ) return "";
        return CPersianTTS.encodeStr(data.toString());
    }

    //-------- encryptString --------
    public static String encryptString(String originalData) {
        // originalData must not be null, because trim is called on it first; a blank string gives
        // "".
        if( originalData.trim().isEmpty() ) return "";
        return CPersianTTS.encodeStr(originalData);
    }


}
