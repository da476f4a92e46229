/*
 * Sends one failure record per call. sendRemoteLog reads the static endpoint once and serializes
 * the record on the caller's thread. It then queues an HTTP POST on a single worker, so posts go
 * out one at a time in call order. A failed post is only logged and never retried.
 */
package org.prebid.mobile.logging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.prebid.mobile.LogUtil;

/**
 * Posts RemoteLog records as JSON, off the main thread, to the logging endpoint set with
 * setLoggingEndpoint. Nothing is sent while no endpoint is set.
 */
public class RemoteLoggingService {

	private static final String TAG = "RemoteLoggingService";

	/**
	 * Used for both the connect and the read timeout, 10 seconds each.
	 */
	private static final int TIMEOUT_MS = 10000;

	/**
	 * A single worker keeps posts in the order they were submitted.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Volatile, so a value set on one thread is seen by whichever thread calls sendRemoteLog.
	 */
	private static volatile String loggingEndpoint;


	public static void setLoggingEndpoint(String url) {
		loggingEndpoint = url;
	}


	public void sendRemoteLog(RemoteLog remoteLog) throws Exception {

		// Read once, so a change of endpoint after this point does not redirect the post already
		// being built.
		String endpoint = loggingEndpoint;
		if (endpoint == null || endpoint.isEmpty()) {
			LogUtil.debug(TAG, "No logging endpoint set, remote log dropped");
			return;
		}

		// Serialized before queuing, so later changes to the RemoteLog fields do not affect the
		// sent body; a JSONException reaches the caller.
		byte[] body = remoteLog.toJson().toString().getBytes(StandardCharsets.UTF_8);
		executor.execute(() -> post(endpoint, body));

	}


	private static void post(String endpoint, byte[] body) {

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(endpoint).openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
			// Reading the response code completes the request; any code, error codes included, is
			// only logged.
			int code = connection.getResponseCode();
			LogUtil.debug(TAG, "Remote log sent, response code: " + code);
		} catch (Exception e) {
			LogUtil.error(TAG, "Failed to send remote log: " + e.getMessage());
		} finally {
			if (connection != null) {
				// The connection is released on both success and failure.
				connection.disconnect();
			}
		}

	}

}
