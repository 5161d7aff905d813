/*
 * Fetches a user timeline from Twitter with app-only auth through Retrofit. fetchAccessToken posts
 * a client_credentials grant and returns the access token. Callers store that token in
 * TwitterSession before fetchTweets builds an authenticated client from the session. fetchTweets
 * maps each raw JSON tweet to a Tweet with a parsed date and adjusted text. Both methods log and
 * swallow failures, returning null or the tweets collected so far.
 */
package com.gallatec.transittracker.twitter;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class TwitterWorker {

    /**
     * Retrofit interface. TwitterClientFactory creates the instance used for the token call, and
     * TwitterSession creates the instance used for timeline calls.
     */
    static interface TwitterClient {

        @FormUrlEncoded
        @POST("/oauth2/token")
        Call<AccessTokenResponse> getAccessToken(@Field("grant_type") String grantType);

        @GET("/1.1/statuses/user_timeline.json")
        Call<List<RawTweet>> getTweets(@Query("screen_name") String screenName, @Query("exclude_replies") boolean exclude, @Query("count") int count);
    }

    /**
     * Do an http request to get an access token from twitter so queries can then be made.
     */
    public static String fetchAccessToken(TwitterClientFactory twitterClientFactory) {

        // Create the retrofit interface instance for this api
        TwitterClient client = twitterClientFactory.create(TwitterClient.class);

        try {
            // Any failure here, including a missing body, lands in the catch and produces a null
            // return.
            AccessTokenResponse response = client.getAccessToken("client_credentials").execute().body();
            return response.getAccessToken();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static List<Tweet> fetchTweets(TwitterSession session, String screenName) {

        TwitterClient client = session.create(TwitterClient.class);
        List<Tweet> tweets = new ArrayList<>();

        try {
            // Asks for up to 200 entries with replies excluded. If anything throws midway, the
            // tweets converted so far are still returned.
            for (RawTweet tweet : client.getTweets(screenName, true, 200).execute().body()) {
                tweets.add(new Tweet(tweet.getCreatedAt(), tweet.getText()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tweets;
    }

    public static class AccessTokenResponse {

        @SerializedName("access_token")
        private String accessToken;

        private String getAccessToken() {
            return accessToken;
        }
    }

    public static class RawTweet {

        /**
         * Shared parser for timestamps made of a day name, month name, day, time, numeric zone
         * offset and year. It uses English names so parsing does not depend on the device locale.
         */
        private static SimpleDateFormat dateFormat;

        @SerializedName("created_at")
        private String createdAt;

        @SerializedName("text")
        private String text;

        static {
            dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);
            dateFormat.setLenient(true);
        }

        public Date getCreatedAt() {
            try {
                // A ParseException yields null, so a Tweet can carry a null date.
                return dateFormat.parse(createdAt);
            } catch (ParseException e) {
                return null;
            }
        }

        public String getText() {
            // Separate a period that directly follows a t.co link from the link.
            return text.replaceAll("(http://t\\.co/\\w+)\\.", "$1 .");
        }
    }

    /**
     * Plain value holder consumed by GetTweetsService. Its date may be null when parsing failed.
     */
    public static class Tweet {

        private Date createdAt;
        private String text;

        public Tweet(Date createdAt, String text) {
            this.createdAt = createdAt;
            this.text = text;
        }

        public Date getCreatedAt() {
            return createdAt;
        }

        public String getText() {
            return text;
        }
    }
}
