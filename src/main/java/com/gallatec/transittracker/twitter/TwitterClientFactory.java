/*
 * Builds Retrofit service clients for the Twitter API, where every request carries one fixed
 * Authorization header. get() lazily creates a shared instance that uses HTTP Basic credentials
 * made from the consumer key and secret. TwitterSession builds its own instance with a Bearer
 * header.
 */
package com.gallatec.transittracker.twitter;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Twitter API clients that authenticate as the app (the application-only token request).
 */
public class TwitterClientFactory {

    // No credentials are kept in the project; supply the app's own.
    private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    private static TwitterClientFactory instance;

    private final Retrofit retrofit;

    /**
     * Package-private so that TwitterSession can pass its own header value.
     */
    TwitterClientFactory(final String authorization) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // header() replaces any Authorization header that the service method set
                        // itself.
                        return chain.proceed(chain.request().newBuilder()
                                .header("Authorization", authorization).build());
                    }
                })
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl("https://api.twitter.com/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static synchronized TwitterClientFactory get() {
        if (instance == null) {
            // Credentials.basic gives "Basic " followed by the Base64 encoding of key:secret.
            instance = new TwitterClientFactory(Credentials.basic(CONSUMER_KEY, CONSUMER_SECRET));
        }
        return instance;
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }
}
