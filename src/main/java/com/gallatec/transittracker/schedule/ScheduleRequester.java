package com.gallatec.transittracker.schedule;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.gallatec.transittracker.api.Api;
import com.gallatec.transittracker.api.NullOnFailureCallback;
import com.gallatec.transittracker.util.CardContract;
import com.gallatec.transittracker.util.NetworkUtil;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.model.api.ScheduleResponse;
import com.gallatec.transittracker.model.api.UpdateAvailableResponse;
import com.gallatec.transittracker.ui.view.FontProgressDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Supports requesting a schedule for a given route.
 * 
 */
public abstract class ScheduleRequester {

	/**
	 * 24 * 60 * 60 * 1000.
	 */
	private final static long MILLISECONDS_IN_A_DAY= 86400000;

	/**
	 * 
	 * ScheduleRequestListener provides a callback mechanism for
	 * schedule requests.
	 *
	 */
	public interface ScheduleRequestListener {
		void requestCompleted(Schedule schedule);
		void requestFailed(String route);
		void requestCancelled();
	}

	private Context mContext;

	private FontProgressDialog mProgressDialog;
	private ScheduleRequestListener mScheduleRequestListener;

	/**
	 * Creates a new instance.
	 * 
	 * @param context which context to use
	 */
	public ScheduleRequester(Context context) {
		mContext = context;
	}

	/**
	 * Called internally by request().
	 * 
	 * @param scheduleFile the schedule file
	 */
	private void parseAndPublishSchedule(File scheduleFile) {
		// With no listener the file is not even read.
		if (mScheduleRequestListener != null) {
			Gson gson = new Gson();
			try {
				FileInputStream fis = new FileInputStream(scheduleFile);
				InputStreamReader reader =  new InputStreamReader(fis);
				Schedule schedule = gson.fromJson(reader, Schedule.class);
				reader.close();
				mScheduleRequestListener.requestCompleted(schedule);
			}
			catch (Exception e) {
				e.printStackTrace();   
				Toast.makeText(mContext, "Failed to load schedule.  Please try again.", Toast.LENGTH_SHORT).show();
				// An unreadable cached file is deleted so the next request downloads it again.
				scheduleFile.delete();
			}
		}
	}

	/**
	 * Returns the class name of the schedule requester.
	 * 
	 * @return the class name
	 */
	protected abstract String getClassName();
	
	/**
	 * Returns the query route which is used to talk to the back-end.
	 * Subclasses can override this to return a custom query route.
	 * By default, this function returns an uppercase version of the
	 * route argument.
	 * 
	 * @param route the route
	 * @return the query route
	 */
	protected String getQueryRoute(String route) {
		return route.toUpperCase();
	}

	/**
	 * Returns a helper class for transit tracker specific routines.
	 * 
	 * @return the helper class
	 */
	protected abstract CardContract getTransitTrackerHelper();
	
	/**
	 * Dismisses the progress dialog if it is showing.
	 */
	public void cancel() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Makes a schedule request.
	 * 
	 * @param route the route
	 * @param allowLocalCopy when false, the schedule is always downloaded; when true,
	 * an existing local copy is used until the update interval has passed or while offline
	 * @param storeOnCard true to also save the schedule through the transit tracker helper
	 */
	public void request(String route, boolean allowLocalCopy, final boolean storeOnCard) {
		final String queryRoute = getQueryRoute(route);
		// For example, the route "red" gives the query route "RED" and the file "RED.json".
		final String scheduleFileName = String.format("%s.json", queryRoute);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The storage location follows the sd_card preference, so switching it hides schedules
		// saved in the other directory.
		File dir = (preferences.getBoolean("sd_card", false) ? mContext.getExternalFilesDir(null) : mContext.getFilesDir());
		final File scheduleFile = new File(dir, scheduleFileName);
		// A null lastModified forces the network path below.
		Date lastModified = (allowLocalCopy && scheduleFile.exists() ? new Date(scheduleFile.lastModified()) : null);
		long lastCheck = preferences.getLong("last_schedule_update_check_" + queryRoute, 0);
		// The preference holds days as a string, so the default "2" gives 172800000 ms. A
		// non-numeric value throws NumberFormatException.
		long interval = (MILLISECONDS_IN_A_DAY * Integer.parseInt(preferences.getString("schedule_updates", "2")));
		// "hash" is sent when no hash has been stored yet for this route.
		final String oldHash = preferences.getString("schedule_hash_" + queryRoute, "hash");
		// A cached file is used without contacting the server until the interval since the last
		// check has passed, and while offline.
		if (lastModified == null || (lastCheck + interval <= System.currentTimeMillis() && NetworkUtil.isNetworkAvailable(mContext))) {
			mProgressDialog = new FontProgressDialog(mContext);
			mProgressDialog.setMessage("querying route " + queryRoute + "...");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			Api.checkScheduleUpdate(mContext, queryRoute, oldHash).enqueue(new NullOnFailureCallback<UpdateAvailableResponse>() {
				

				@Override
				public void onResponse(Call<UpdateAvailableResponse> call, Response<UpdateAvailableResponse> response) {
					mProgressDialog.dismiss();
					UpdateAvailableResponse updateAvailableResponse = (response != null ? response.body() : null);
					if (updateAvailableResponse != null && updateAvailableResponse.isSuccess()) {
						SharedPreferences.Editor editor = preferences.edit();
						// The check time is recorded only after a successful reply, so failed
						// checks are retried on the next request.
						editor.putLong("last_schedule_update_check_" + queryRoute, System.currentTimeMillis());
						editor.commit();
						// If the file is gone, the schedule is downloaded even when the server
						// reports no update.
						if (scheduleFile.exists() && !updateAvailableResponse.isUpdateAvailable()) {
							parseAndPublishSchedule(scheduleFile);
						}
						else {
							mProgressDialog = new FontProgressDialog(mContext);
							mProgressDialog.setProgressStyle(FontProgressDialog.STYLE_HORIZONTAL);
							mProgressDialog.setMessage("downloading route " + queryRoute + "...");
							mProgressDialog.setCancelable(false);
							mProgressDialog.show();

							Api.loadSchedule(mContext, queryRoute, new Api.ProgressListener() {
								
								@Override
								public void update(long bytesRead, long contentLength, boolean done) {
									// Percent of bytes received, for example 512 of 2048 bytes
									// gives 25.
									mProgressDialog.setProgress((int)(100 * ((double)bytesRead / contentLength)));
								}
							}).enqueue(new NullOnFailureCallback<ScheduleResponse>() {
								

								@Override
								public void onResponse(Call<ScheduleResponse> call, Response<ScheduleResponse> response) {
									mProgressDialog.dismiss();
									ScheduleResponse scheduleResponse = (response != null ? response.body() : null);

									if (scheduleResponse != null && scheduleResponse.isSuccess()) {

										SharedPreferences.Editor editor = preferences.edit();
										// The new hash is stored before the file is written. If
										// writing fails, the file is deleted, so the next request
										// downloads again.
										editor.putString("schedule_hash_" + queryRoute, scheduleResponse.getHash());
										editor.commit();

										try {
											scheduleFile.delete();
											scheduleFile.setReadOnly();
											BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(scheduleFile));
											Gson gson = new Gson();
											String json = gson.toJson(scheduleResponse.getSchedule());
											outputStream.write(json.getBytes());
											outputStream.flush();
											outputStream.close();
											if (storeOnCard) {
												getTransitTrackerHelper().saveSchedule(mContext, scheduleResponse.getSchedule(), scheduleFile);
											}
											if (mScheduleRequestListener != null) {
												mScheduleRequestListener.requestCompleted(scheduleResponse.getSchedule());
											}
										}
										catch (Exception e) {
											e.printStackTrace();
											scheduleFile.delete();
											if (mScheduleRequestListener != null) {
												mScheduleRequestListener.requestFailed(queryRoute);
											}
										}
									}
									else if (mScheduleRequestListener != null) {
										mScheduleRequestListener.requestFailed(queryRoute);
									}
								}
							});
						}
					}
					// A failed check falls back to the cached file when there is one.
					else if (scheduleFile.exists()) {
						parseAndPublishSchedule(scheduleFile);
					}
					else if (mScheduleRequestListener != null) {
						mScheduleRequestListener.requestFailed(queryRoute);
					}
				}
			});
		}
		else {
			parseAndPublishSchedule(scheduleFile);
		}
	}
	
	/**
	 * Sets the listener for schedule requests.
	 * 
	 * @param scheduleRequestListener which listener to use
	 */
	public void setScheduleRequestListener(ScheduleRequestListener scheduleRequestListener) {
		mScheduleRequestListener = scheduleRequestListener;
	}
}
