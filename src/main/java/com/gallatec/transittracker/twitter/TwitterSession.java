package com.gallatec.transittracker.twitter;

/**
 * Twitter API clients that send the app's bearer token from the last token request.
 */
public class TwitterSession {

    private static TwitterSession instance;

    private final TwitterClientFactory factory;

    private TwitterSession(String accessToken) {
        factory = new TwitterClientFactory("Bearer " + accessToken);
    }

    /**
     * Each call replaces the session. Clients created earlier keep sending the old token.
     */
    public static synchronized void setAccessToken(String token) {
        instance = new TwitterSession(token);
    }

    /**
     * Null until setAccessToken has been called.
     */
    public static synchronized TwitterSession get() {
        return instance;
    }

    public <T> T create(Class<T> service) {
        return factory.create(service);
    }
}
