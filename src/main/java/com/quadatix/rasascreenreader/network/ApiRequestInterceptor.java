package com.quadatix.rasascreenreader.network;

import r7.k0_2;
import r7.x_2;

import w7.f_2;

/**
 * Chooses the no-cache handling in ApiManager from the kind fixed at construction.
 */
public final class ApiRequestInterceptor
        implements x_2
{

    public final int kind;

    public ApiRequestInterceptor(int kind) {
        this.kind = kind;

    }

    @Override
    public final k0_2 a(f_2 aChain) {

        switch (kind) {
            // Only 0 selects request handling. Every other value selects response handling.
            case 0:
                return ApiManager.requestNoCacheInterceptor(aChain);


            default:
                return ApiManager.responseNoCacheInterceptor(aChain);
        }

    }





}
