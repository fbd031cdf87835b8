/*
 * Background task that turns a video id into a stream URL with two HTTP GETs to the remote API.
 * The first exchanges the application key for an app token; the second sends that token and the id
 * (sig) and asks for an "iphone" format stream. The state field carries the flow from the token
 * step to the video step inside doInBackground. Both callbacks fire on the worker thread, so
 * receivers must switch threads themselves.
 */
package com.evdarix.ml451.core.widget.widgets.components.video;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Strings;
import net.arnx.jsonic.JSON;

import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class KewegoTask extends AsyncTask<Object, Object, Boolean> {
	private static final String apiBaseURL = "http://api.kewego.com";
	/**
	 * The three states of the flow. doInBackground runs the video step only when the token step
	 * left the state at VIDEO.
	 */
	private static final int TOKEN = 0, VIDEO = 1, ERROR = 2;
	private String applicationKey = "YOUR_KEWEGO_APP_KEY", appToken = "";
	public String videoStreamURL = null;
	private kewegoCallBack mCallBack;
	private String sig;
	/**
	 * retainCount is shared by both steps and reset only after a stream URL is found, so a token
	 * step that needed a retry leaves the video step a single attempt.
	 */
	private int state = TOKEN, retainCount = 0;

	public KewegoTask(kewegoCallBack callBack, String token, String id) {
		super();
		sig = id;
		// A null token keeps the default application key; the id is always used as sig.
		if (token != null)
			applicationKey = token;
		mCallBack = callBack;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		if (state == TOKEN)
			getToken();
		if (state == VIDEO)
			getVideoURL();
		return true;
	}

	public void getToken() {
		AndroidHttpClient httpClient = null;
		String failure = null;
		try {
			String apiTokenUrl = "API_BASE_URL/app/getToken/?appKey=API_KEY&APIFormat=json".replace("API_BASE_URL", apiBaseURL);
			apiTokenUrl = apiTokenUrl.replace("API_KEY", applicationKey);
			HttpGet request = new HttpGet(apiTokenUrl);
			httpClient = AndroidHttpClient.newInstance(DeviceInfo.getUserAgent(), null);
			HttpResponse response = httpClient.execute(request);
			HttpEntity entity = response.getEntity();
			String json = Strings.convertStreamToString(entity.getContent());
			// Expects JSON shaped as kewego_response → message → appToken, with an optional
			// kewego_error string. A different shape throws on a cast or null access, which the
			// catch below turns into the failure message.
			Map<String, Object> tmp = (Map<String, Object>) JSON.decode(json);
			Map<String, Object> kewego_response = (Map<String, Object>) tmp.get("kewego_response");
			Map<String, Object> message = (Map<String, Object>) kewego_response.get("message");
			String error = (String) kewego_response.get("kewego_error");
			if (error != null) {
				failure = error;
			} else
				appToken = (String) message.get("appToken");

		} catch (Throwable e) {
			state = ERROR;
			failure = e.getLocalizedMessage();
		} finally {
			try {
				// httpClient is still null when the request failed before it was created; the
				// NullPointerException from close is swallowed.
				httpClient.close();
			} catch (Throwable e){}
		}
		// The state is reset to ERROR on every outcome, and only a non-empty token moves it to
		// VIDEO. Worked count: the first failure raises retainCount to 1 and retries; the second
		// raises it to 2 and reports the error.
		state = ERROR;
		if (appToken == null || appToken.length() == 0) {
			retainCount++;
			if (retainCount == 2) {
				state = ERROR;
				// failure can be null when the response carried neither an error nor a token.
				mCallBack.onKewegoError(failure);
			} else
				getToken();
		} else
			state = VIDEO;
	}

	public void getVideoURL() {
		AndroidHttpClient httpClient = null;
		String failure = null;
		try {
			String apiVideoUrl = "API_BASE_URL/iphone/getStreamURL/?format=FORMAT&appToken=APP_TOKEN&sig=SIG".replace("API_BASE_URL", apiBaseURL);
			apiVideoUrl = apiVideoUrl.replace("APP_TOKEN", appToken);
			// The token and sig are substituted into the template before the format value
			// "iphone".
			apiVideoUrl = apiVideoUrl.replace("SIG", sig).replace("FORMAT", "iphone");
			HttpGet request = new HttpGet(apiVideoUrl);
			httpClient = AndroidHttpClient.newInstance(DeviceInfo.getUserAgent(), null);
			HttpResponse response = httpClient.execute(request);
			HttpEntity entity = response.getEntity();
			String json = Strings.convertStreamToString(entity.getContent());
			Map<String, Object> tmp = (Map<String, Object>) JSON.decode(json);
			Map<String, Object> kewego_response = (Map<String, Object>) tmp.get("kewego_response");
			Map<String, Object> message = (Map<String, Object>) kewego_response.get("message");
			String error = (String) kewego_response.get("kewego_error");
			if (error != null) {
				failure = error;
			} else
				videoStreamURL = (String) message.get("videoStream");
		} catch (Throwable e) {
			state = ERROR;
			failure = e.getLocalizedMessage();
		} finally {
			try {
				httpClient.close();
			} catch (Throwable e){}
		}
		// A null stream URL counts as failure and is retried under the same two-attempt count as
		// the token step.
		if (videoStreamURL == null) {
			retainCount++;
			if (retainCount == 2) {
				state = ERROR;
				mCallBack.onKewegoError(failure);
			} else
				getVideoURL();
		} else {
			// Success is reported before the counter is reset, still on the worker thread.
			mCallBack.onKewegoSuccess(videoStreamURL);
			retainCount = 0;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
	}

	/**
	 * Both methods are called from doInBackground, off the UI thread.
	 */
	public interface kewegoCallBack {
		public void onKewegoSuccess(String url);

		public void onKewegoError(String error);
	}

}
