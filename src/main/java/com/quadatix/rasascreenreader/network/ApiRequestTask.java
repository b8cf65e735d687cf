/*
 * Runnable that holds one API request's type, endpoint, JSON body, params and callback, and on run
 * passes them to a blocking ApiManager call. The constructor that built the task fixes which call
 * runs. The first constructor sets variant 0, which routes to callBlockingSilently. The second
 * sets variant 1, which routes to performBlockingRequest.
 */
package com.quadatix.rasascreenreader.network;

import com.google.gson.JsonObject;

import java.util.Map;

public final class ApiRequestTask
        implements Runnable
{

    /**
     * Set only by the constructors: 0 for the first, 1 for the second, so the default branch in
     * run serves variant 1.
     */
    public final int variant;


    @Override
    public final void run() {


        switch (variant) {

            case 0:

                ApiManager.callBlockingSilently( requestType, endpoint, body,params,callback);
                return;


            default:

                ApiManager.performBlockingRequest( requestType, endpoint, body,params,callback);
                return;


        }


    }




    public ApiRequestTask(int requestType, String endpoint, JsonObject body, Map params, ApiCallback callback) {
        this.variant = 0;


        this.requestType = requestType;
        this.endpoint = endpoint;

        this.body       = body;
        this.params      = params;

        this.callback   = callback;
    }



    /**
     * Takes the same values as the other constructor with the body moved first, and that parameter
     * order is what keeps the two overloads distinct.
     */
    public ApiRequestTask(JsonObject body, int type, String endpoint, Map params, ApiCallback callback) {
        this.variant = 1;

        this.body      = body;
        this.requestType = type;
        this.endpoint    = endpoint;
        this.params     = params;
        this.callback   = callback;
    }

    public final int requestType;
    public final String endpoint;

    public final JsonObject body;
    public final Map params;
    public final ApiCallback callback;











}
