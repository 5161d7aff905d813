/*
 * Builds Retrofit clients for the transit backend and wraps each endpoint in a static helper that
 * fills in the agency from the application's card contract. createClient assembles an OkHttp
 * client whose TLS trust comes from a certificate bundled as a raw resource. It adds a newly
 * signed bearer token to every request and, when a listener is given, wraps response bodies so
 * read progress is reported. Each helper builds a new client and returns an unexecuted Call, so
 * the caller chooses enqueue or execute, and enqueued callbacks run on the main thread.
 */
package com.gallatec.transittracker.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.vending.licensing.util.Base64;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.TransitTrackerApplication;
import com.gallatec.transittracker.util.CardContract;
import com.gallatec.transittracker.model.ModelAdapterFactory;
import com.gallatec.transittracker.model.api.MessagesResponse;
import com.gallatec.transittracker.model.api.ScheduleResponse;
import com.gallatec.transittracker.model.api.SimpleResponse;
import com.gallatec.transittracker.model.api.StopsResponse;
import com.gallatec.transittracker.model.api.Token;
import com.gallatec.transittracker.model.api.TrackResponse;
import com.gallatec.transittracker.model.api.UpdateAvailableResponse;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class Api {
	
	/**
	 * Same as the two-argument form with a null listener, so response bodies are passed through
	 * unwrapped.
	 */
	public static TransitTrackerClient createClient(Context context) {
		return createClient(context, null);
	}
	
	public static TransitTrackerClient createClient(Context context, final ProgressListener listener) {
		final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
		// Level NONE keeps the interceptor in the chain but logs nothing.
		logging.setLevel(HttpLoggingInterceptor.Level.NONE);

		// Trust only the server certificate bundled with the app
		SSLContext ssl = null;

		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// The raw resource must hold one X.509 certificate; the finally block closes the
			// stream even when parsing throws.
			InputStream caInput = context.getResources().openRawResource(R.raw.transit_tracker);
			Certificate ca;
			try {
				ca = cf.generateCertificate(caInput);
			} finally {
				caInput.close();
			}

			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// Loading with null creates an empty key store, so the bundled certificate becomes its
			// only trusted entry.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);

			ssl = SSLContext.getInstance("TLS");
			ssl.init(null, tmf.getTrustManagers(), null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Application interceptors run before network interceptors, so the token header is added
		// once per call while the progress wrapper sees each network response.
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.connectTimeout(15, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.addInterceptor(logging)
				.addInterceptor(new Interceptor() {
					@SuppressLint("SimpleDateFormat")
					@Override
					public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
						// A new formatter per request keeps SimpleDateFormat, which is not
						// thread-safe, from being shared across concurrent calls; the claim is the
						// current time in UTC as yyyy-MM-dd HH:mm:ss.
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						df.setTimeZone(TimeZone.getTimeZone("UTC"));
						// The HS256 key is the Base64 encoding of the string's UTF-8 bytes, not
						// the raw bytes, and a new token is signed for each request.
						String jwtToken = Jwts.builder()
								.claim("time", df.format(new Date()))
								.signWith(
										SignatureAlgorithm.HS256,
										Base64.encode("YOUR_JWT_SECRET".getBytes("UTF-8"))
								)
								.compact();
						Request newRequest  = chain.request().newBuilder()
								.addHeader("Authorization", "Bearer " + jwtToken)
								.build();
						return chain.proceed(newRequest);
					}
				})
				.addNetworkInterceptor(new Interceptor() {
					@Override
					public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
						// Swapping the body here means every byte the converter or caller reads
						// passes through the counting source.
						Response originalResponse = chain.proceed(chain.request());
						if (listener != null) {
							return originalResponse.newBuilder()
									.body(new ProgressResponseBody(originalResponse.body(), listener))
									.build();
						}
						return originalResponse;
					}
				});
		// ssl is null when any step of the certificate setup threw; the builder then keeps its
		// default socket factory.
		if (ssl != null) {
			builder.sslSocketFactory(ssl.getSocketFactory());
		}
		OkHttpClient client = builder.build();

		Gson gson = new GsonBuilder()
				.registerTypeAdapterFactory(ModelAdapterFactory.createTypeAdapterFactory())
				.create();
		
		// The base URL comes from the backend.url system property when set, else the given
		// default; endpoint paths start with a slash, so they resolve from the host root.
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(System.getProperty("backend.url", "https://backend.example"))
				.client(client)
				.addConverterFactory(GsonConverterFactory.create(gson))
				// Replies reach their callbacks on the main thread, as Retrofit does on a device
				.callbackExecutor(new Handler(Looper.getMainLooper())::post)
				.build();
		
		return retrofit.create(TransitTrackerClient.class);
	}
	
	/**
	 * Each method maps to one endpoint; path arguments replace the braced segments and lat and lon
	 * become query parameters.
	 */
	public interface TransitTrackerClient {
		
		@GET("/{agency}/stops/closest/{count}")
		Call<StopsResponse> closeStops(
				@Path("agency") String agency,
				@Path("count") int count,
				@Query("lat") double lat,
				@Query("lon") double lon);
		
		/**
		 * Returns the raw body rather than a Gson model, so the caller handles the downloaded
		 * bytes itself.
		 */
		@GET("/{agency}/database/download/{version}")
		Call<ResponseBody> database(
				@Path("agency") String agency,
				@Path("version") int version);
		
		@GET("/{agency}/database/update-available/{version}")
		Call<UpdateAvailableResponse> databaseUpdateAvailable(
				@Path("agency") String agency,
				@Path("version") int version
		);
		
		@POST("/devices")
		Call<SimpleResponse> registerDeviceToken(
				@Body Token token);
		
		@GET("/{agency}/route/{route}/schedule")
		Call<ScheduleResponse> schedule(
				@Path("agency") String agency,
				@Path("route") String route);

		@GET("/{agency}/route/{route}/schedule/update-available/{hash}")
		Call<UpdateAvailableResponse> scheduleUpdateAvailable(
				@Path("agency") String agency,
				@Path("route") String route,
				@Path("hash") String hash);

		@GET("/{agency}/messages")
		Call<MessagesResponse> messages(
				@Path("agency") String agency);

		@GET("/track/{agency}/{type}/{number}")
		Call<TrackResponse> track(
				@Path("agency") String agency,
				@Path("type") String type,
				@Path("number") String number);
	}

	/**
	 * Each helper casts the application context to TransitTrackerApplication, so it throws
	 * ClassCastException if the app runs under another Application class.
	 */
	public static Call<UpdateAvailableResponse> checkDatabaseUpdate(Context context, int version) {
		CardContract cardContract = ((TransitTrackerApplication) context.getApplicationContext()).getCardContract();
		return createClient(context).databaseUpdateAvailable(
				cardContract.getAgency(),
				version
		);
	}
	
	public static Call<StopsResponse> findClosestStops(Context context, int count, double latitude, double longitude) {
		CardContract cardContract = ((TransitTrackerApplication) context.getApplicationContext()).getCardContract();
		return createClient(context).closeStops(
				cardContract.getAgency(),
				count,
				latitude,
				longitude
		);
	}
	
	/**
	 * The listener is wired into this new client only, so its reports cover just this download.
	 */
	public static Call<ResponseBody> downloadDatabase(Context context, int version, ProgressListener listener) {
		CardContract cardContract = ((TransitTrackerApplication) context.getApplicationContext()).getCardContract();
		return createClient(context, listener).database(
			cardContract.getAgency(),
			version
		);
	}
	
	public static Call<ScheduleResponse> loadSchedule(Context context, String number, ProgressListener listener) {
		CardContract cardContract = ((TransitTrackerApplication) context.getApplicationContext()).getCardContract();
		return createClient(context, listener).schedule(
				cardContract.getAgency(),
				number
		);
	}

	public static Call<UpdateAvailableResponse> checkScheduleUpdate(Context context, String number, String hash) {
		CardContract cardContract = ((TransitTrackerApplication) context.getApplicationContext()).getCardContract();
		return createClient(context).scheduleUpdateAvailable(
				cardContract.getAgency(),
				number,
				hash
		);
	}

	public static Call<MessagesResponse> loadMessages(Context context) {
		CardContract cardContract = ((TransitTrackerApplication) context.getApplicationContext()).getCardContract();
		return createClient(context).messages(
				cardContract.getAgency()
		);
	}

	public static Call<TrackResponse> trackVehicle(Context context, String type, String id) {
		CardContract cardContract = ((TransitTrackerApplication) context.getApplicationContext()).getCardContract();
		return createClient(context).track(
				cardContract.getAgency(),
				type,
				id
		);
	}

	/**
	 * Delegates type and length to the wrapped body but replaces its source with one that reports
	 * a running byte count to the listener.
	 */
	private static class ProgressResponseBody extends ResponseBody {
		private final ResponseBody body;
		private final ProgressListener listener;
		/**
		 * Created lazily by source() and kept, so repeated calls share one wrapped stream and one
		 * running total.
		 */
		private BufferedSource bufferedSource;

		public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
			this.body = body;
			this.listener = listener;
		}

		private Source wrapSource(Source source) {
			return new ForwardingSource(source) {
				// Running total for this wrapped source only, starting at zero.
				long totalBytesRead = 0L;

				@Override
				public long read(Buffer sink, long byteCount) throws IOException {
					long bytesRead = super.read(sink, byteCount);
					// read() returns the number of bytes read, or -1 if this source is exhausted.
					totalBytesRead += bytesRead != -1 ? bytesRead : 0;
					// For a 1000-byte body read as 512 bytes, then 488, then end of stream, the
					// listener gets (512, 1000, false), (1000, 1000, false), (1000, 1000, true);
					// contentLength is -1 when the length is unknown.
					listener.update(totalBytesRead, body.contentLength(), bytesRead == -1);
					return bytesRead;
				}
			};
		}

		@Override
		public MediaType contentType() {
			return body.contentType();
		}

		@Override
		public long contentLength() {
			return body.contentLength();
		}

		@Override
		public BufferedSource source() {
			if (bufferedSource == null) {
				bufferedSource = Okio.buffer(wrapSource(body.source()));
			}
			return bufferedSource;
		}
	}

	public interface ProgressListener {
		/**
		 * bytesRead is cumulative, and done is true only on the read that reaches end of stream;
		 * calls come on whichever thread reads the body, not through the main-thread executor.
		 */
		void update(long bytesRead, long contentLength, boolean done);
	}
}
