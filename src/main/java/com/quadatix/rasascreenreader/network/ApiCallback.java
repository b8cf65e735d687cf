/*
 * Receives one request's result: a parsed JSON reply or an error text.
 */
package com.quadatix.rasascreenreader.network;

import com.google.gson.JsonObject;

public interface ApiCallback {
    void onSuccess(JsonObject response);
    void onError(String errorMessage);
}
