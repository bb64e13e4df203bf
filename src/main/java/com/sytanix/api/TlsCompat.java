package com.sytanix.api;

import android.os.Build;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public final class TlsCompat {

    /**
     * Below API level 20, installs a socket factory on the client that enables
     * TLS 1.1 and 1.2.
     *
     * @param client http client to configure
     * @return OkHttpClient
     */
    public static OkHttpClient configureClient(OkHttpClient client) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return client;
        }

        try {

            client.setSslSocketFactory(new TlsSocketFactory());

        } catch (KeyManagementException | NoSuchAlgorithmException exc) {

            // On failure the client keeps its default socket factory, so requests still go out
            // without TLS 1.1/1.2 forced.
            Log.e("TLSCompat::OkHttp2", "Unable to configure custom TLS1.1+ socket factory.", exc);

        }

        // The same instance is returned, modified in place.
        return client;
    }
}
