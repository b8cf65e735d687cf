/*
 * OkHttp interceptor that forwards each chain to one of two static ApiManager handlers, chosen by
 * the integer passed at construction.
 */
package com.quadatix.rasascreenreader.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class ApiRequestInterceptor
        implements Interceptor
{

    public final int kind;

    public ApiRequestInterceptor(int kind) {
        this.kind = kind;

    }

    @Override
    public final Response intercept(Chain aChain) throws IOException {

        switch (kind) {
            case 0:
                return ApiManager.requestNoCacheInterceptor(aChain);


            // Any kind other than 0, negatives included, selects the response-side handler.
            default:
                return ApiManager.responseNoCacheInterceptor(aChain);
        }

    }





}
