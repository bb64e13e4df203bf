/*
 * Builds a Retrofit proxy for a service interface on every call, pointing it at the configured
 * server plus the chosen API version's path. Each proxy gets its own OkHttp client, the shared
 * Jackson mapper, the shared error handler and the caller's interceptor, which adds the headers
 * that service needs.
 */
package com.sytanix.api;

import com.sytanix.dataservices.prefs.ServerSettingsDataService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.JacksonConverter;

public class ServiceGenerator {
    @Inject
    RetrofitErrorHandler retrofitErrorHandler;

    @Inject
    ServerSettingsDataService serverSettingsDataService;

    @Inject
    ObjectMapper defaultObjectMapper;

    /**
     * @param serviceInterface The API service type (e.g. token/auth, get expenses, etc...)
     * @param interceptor The authentication header (auth server, main API, etc...)
     */
    public final <S> S createService(Class<S> serviceInterface, RequestInterceptor interceptor) {
        // Without a version, services go to V2.
        return createService(serviceInterface, interceptor, ApiVersion.V2);
    }

    public final <S> S createService(Class<S> serviceInterface, RequestInterceptor interceptor, ApiVersion version) {
        // The server is read on each call, so a change in server settings applies to the next
        // proxy built.
        String baseUrl = serverSettingsDataService.getServer().getServer() + version.path;

        // Each proxy gets a fresh client with 10-second read, connect and write timeouts.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(10, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(10, TimeUnit.SECONDS);

        // Only HTTP/1.1 is offered, and TLS settings are then applied to the same client.
        okHttpClient.setProtocols(Collections.<Protocol> singletonList(Protocol.HTTP_1_1));
        TlsCompat.configureClient(okHttpClient);

        OkClient client = new OkClient(okHttpClient);
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setConverter(new JacksonConverter(defaultObjectMapper))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(baseUrl)
                .setClient(client)
                .setErrorHandler(retrofitErrorHandler);

        builder.setRequestInterceptor(interceptor);
        return builder.build().create(serviceInterface);
    }
}
