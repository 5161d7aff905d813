/*
 * Lazily builds one shared Retrofit client for the Metro HTTP API and exposes an endpoint that
 * fetches a route's runs. Gson maps the JSON into RouteRunsResponse and RouteRun objects.
 */
package com.gallatec.metrotracker.utilities;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class MetroApi {
    /**
     * Both statics are set together in one branch of getClient, so once retrofit is non-null,
     * apiClient is too.
     */
    private static Retrofit retrofit = null;
    private static MetroApiClient apiClient;

    /**
     * The context argument is not used; the first call builds the client and every later call
     * returns that same instance.
     */
    public static MetroApiClient getClient(Context context) {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.metro.net")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            apiClient = retrofit.create(MetroApiClient.class);
        }
        return apiClient;
    }

    public interface MetroApiClient {
        /**
         * The route string is put into the path, so route "28" requests
         * /agencies/lametro/routes/28/runs.
         */
        @GET("/agencies/lametro/routes/{route}/runs")
        Call<RouteRunsResponse> getRouteRuns(@Path("route") String route);
    }

    public class RouteRunsResponse {
        @SerializedName("items")
        private List<RouteRun> items;

        /**
         * Gson leaves this null when the response has no "items" field.
         */
        public List<RouteRun> getItems() {
            return this.items;
        }
    }

    public class RouteRun {
        @SerializedName("id")
        private String runId;
        @SerializedName("display_name")
        private String displayName;

        public String getRunId() {
            return runId;
        }

        /**
         * Returns display_name, so anything that shows a RouteRun as text shows that name rather
         * than the id.
         */
        @Override
        public String toString() {
            return this.displayName;
        }
    }
}
