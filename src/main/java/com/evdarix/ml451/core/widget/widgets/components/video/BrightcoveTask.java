/*
 * Looks up a video's stream URL through the Brightcove media API on a background thread and
 * reports it through a callback. doInBackground runs getVideoURL, which fills the request
 * template, decodes the JSON reply and reads its FLVURL field. It retries when no URL comes back.
 * Callbacks are therefore invoked on the worker thread, not the UI thread.
 */
package com.evdarix.ml451.core.widget.widgets.components.video;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Strings;
import net.arnx.jsonic.JSON;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class BrightcoveTask extends AsyncTask<Object, Object, Boolean> {
    /**
     * TOKEN and VIDEO_ID are replaced with the constructor's token and sig.
     */
    private static final String apiBaseURL  = "https://api.brightcove.com/services/library?command=find_video_by_id&video_id=VIDEO_ID&video_fields=name,FLVURL&media_delivery=http_ios&token=TOKEN";

	public String videoStreamURL = null;


	private int retainCount = 0; // When 2, stop asking for bright cove link
    private String token, sig;
    private BrightCoveCallBack mCallBack;

    public interface BrightCoveCallBack{
        public void onBrightCoveSuccess(String url);
        public void onBrightCoveError(String message);
    }

    public BrightcoveTask( BrightCoveCallBack mCallBack, String token, String sig){
        super();

        this.mCallBack = mCallBack;
        this.token = token;
        this.sig = sig;
    }

    @Override
    protected Boolean doInBackground(Object... arg0) {
        this.getVideoURL();
        return true;
    }

    public void getVideoURL(){
        AndroidHttpClient theClient = null;

        try {
            String apiVideoUrl = apiBaseURL;
            apiVideoUrl = apiVideoUrl.replace("TOKEN", this.token);
            apiVideoUrl = apiVideoUrl.replace("VIDEO_ID", this.sig);

            HttpGet method = new HttpGet(apiVideoUrl);
            theClient = AndroidHttpClient.newInstance(DeviceInfo.getUserAgent(),null);
            HttpResponse httpResponse = theClient.execute(method);
            String response = Strings.convertStreamToString(httpResponse.getEntity().getContent());

            Map<String, Object> jsonObj = (Map<String, Object>)JSON.decode(response);
            this.videoStreamURL = (String)jsonObj.get("FLVURL");
        }

        catch (Throwable error) {
            if(this.mCallBack != null){
                this.mCallBack.onBrightCoveError(error.getLocalizedMessage());
            }
        }

        // Close failures, including a client that was never created, are swallowed so the retry
        // logic still runs.
        try { theClient.close(); } catch (Throwable error){ }

        // The first miss raises the count from 0 to 1 and the request repeats; a second miss
        // raises it to 2 and reports an error, so a call starting from 0 makes at most two
        // requests. A success resets the count to 0.
        if ( this.videoStreamURL == null ) {
            this.retainCount++;

            if ( this.retainCount != 2 )
                this.getVideoURL();
            else if ( this.mCallBack != null )
                this.mCallBack.onBrightCoveError("No stream URL in response");
        } else {

            this.mCallBack.onBrightCoveSuccess(this.videoStreamURL);
            this.retainCount = 0;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }
}
