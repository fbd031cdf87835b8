/*
 * Downloads an HTTP(S) URL, or any other URL that Files.getStreamFromURL can open, on a background
 * thread into a file path, or into a cache temp file whose text is read and handed back instead of
 * a path. doInBackground writes to a sibling ".tmp" file and renames it onto the destination only
 * after the whole body is read. Any failure is turned into an error message for onPostExecute to
 * report on the UI thread. Each listener event is sent twice, once through the plain overload and
 * once through the overload that also carries the status code.
 */
package com.evdarix.ml451.core.additions;

import android.os.AsyncTask;
import android.util.Log;

import com.evdarix.ml451.core.activity.ML451Activity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFileTask extends AsyncTask<Object, Integer, Object> {

    /**
     * Every callback is an empty method, so a listener overrides only the events it needs.
     */
    public static class DownloadFileTaskListener {
        public void onSuccess(String path) { }

        public void onFailure(Object error) { }
        
        public void onSuccess(String path, int status) { }

        public void onFailure(Object error, int status) { }

        public void onProgress(int progress) { }
    }

    private String mUrl;
    private String mDest;
    private Object mError = null;
    private boolean mCancelled = false;
    /**
     * Starts at 404 and stays there for non-HTTP sources until a successful copy turns it into
     * 200.
     */
    private int mStatus = 404;
    private String mUserAgent = null;
    private DownloadFileTaskListener mListener;
    /**
     * When true, the listener receives the file's text rather than its path, and the file is
     * deleted after it is reported.
     */
    private boolean mTemporaryFileAndReturnContents = false;
    /**
     * Stays null unless temp-file mode reads the file, and is set to "" when the downloaded file
     * is empty.
     */
    private String mStringResult = null;

    public DownloadFileTask(String url, String dest, DownloadFileTaskListener listener) {
        this.mUrl = url;
        this.mDest = dest;
        this.mListener = listener;
    }
    
    /**
     * Needs ML451Activity.getCurrent() to be non-null, because the destination is made in that
     * activity's cache directory.
     */
    public DownloadFileTask(String url, DownloadFileTaskListener listener) {
        this.mUrl = url;
        this.mDest = null;
        this.mListener = listener;
        this.createTemporaryFileAndReturnContents();
    }
    
    public void setUserAgent(String agent) {
        mUserAgent = agent;
    }
    
    /**
     * Creates an empty file in the cache directory and uses its path as mDest; if creation throws
     * IOException, mDest keeps its earlier value.
     */
    public void createTemporaryFileAndReturnContents() {
        this.mTemporaryFileAndReturnContents = true;
        File outputDir = ML451Activity.getCurrent().getCacheDir();
        try {
            File outputFile = File.createTempFile("downloadTask", "data", outputDir);
            this.mDest = outputFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The argument passed to execute is a placeholder, since doInBackground ignores its params.
     */
    public void start() {
        this.execute(new Object());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Object... params) {
        File tempFile = null;
        try {
            File destFile = new File(this.mDest);
            // Writing to "<dest>.tmp" first leaves an existing destination untouched if the
            // download fails or is cancelled.
            tempFile = new File(this.mDest + ".tmp");
            if (tempFile.exists())
                tempFile.delete();
            // The parent path is everything before the last "/", so "/a/b/f.tmp" gives "/a/b" and
            // mkdirs creates both levels.
            String parentDirectory = tempFile.getAbsolutePath().substring(0, tempFile.getAbsolutePath().lastIndexOf("/"));
            new File(parentDirectory).mkdirs(); // create all required directories (mkdir does not create required parent directories)

            InputStream fromStream = null;
            int fileLength = -1;
            if (this.mUrl.startsWith("http://") || this.mUrl.startsWith("https://")) {
                URL url = new URL(this.mUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                if (this.mUserAgent != null) {
                    connection.setRequestProperty("User-Agent", this.mUserAgent);
                }
                connection.connect();
                this.mStatus = connection.getResponseCode();
                // Any status outside 200–299 is thrown and so reported as a failure; a server 404
                // is therefore never mistaken for the default value.
                if (this.mStatus < 200 || this.mStatus > 299) {
                    throw new RuntimeException("The download has failed with status " + this.mStatus);
                }
                // This is -1 when the server sends no length, and non-HTTP sources also leave it
                // at -1, which disables progress updates.
                fileLength = connection.getContentLength();
                fromStream = url.openStream();                
            } else {
                fromStream = Files.getStreamFromURL(this.mUrl);                
            }
            
            InputStream input = new BufferedInputStream(fromStream);
            OutputStream output = new FileOutputStream(tempFile);

            if (isCancelled()) {
                output.close();
                throw new RuntimeException("The download has been cancelled");
            }

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                if (fileLength > 0) {
                    // Percent is computed in long arithmetic to avoid overflow; for example 1024
                    // of 2048 bytes gives 1024*100/2048 = 50.
                    publishProgress((int) (total * 100 / fileLength));
                }
                output.write(data, 0, count);
                if (isCancelled()) {
                    output.close();
                    throw new RuntimeException("The download has been cancelled");
                }
            }
            
            output.flush();
            output.close();
            input.close();

            // A cancel after the last read is checked before the destination is touched, so the
            // old file is kept.
            if (isCancelled()) {
                throw new RuntimeException("The download has been cancelled");
            }
            
            if (destFile.exists())
                destFile.delete();
            tempFile.renameTo(destFile);
            // Only a non-HTTP source can reach here with 404, because an HTTP 404 was already
            // thrown above.
            if (this.mStatus == 404) {
                this.mStatus = 200;
            }
            // An empty download still counts as success: temp mode reports "" and path mode
            // reports the existing path.
            if (destFile.length() == 0) {
                Log.w("451", "Downloaded empty file at " + destFile.getAbsolutePath());
                if (this.mTemporaryFileAndReturnContents) {
                    this.mStringResult = "";
                }
                return null;
            }
            
            if (this.mTemporaryFileAndReturnContents) {
                // récupérer le contenu
                this.mStringResult = Strings.getStringFromFile(destFile.getAbsolutePath());
            }
            
        } catch (Exception e) {
            try {
                if (tempFile != null && tempFile.exists())
                    tempFile.delete();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            Log.e("451", "failed to download " + this.mUrl);
            mError = e.getMessage();
        }
        return null;
    }    

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        try {
            // Set only by onCancelled, so a cancelled task reports nothing to the listener.
            if (!mCancelled) {
                if (mError != null) {
                    if (this.mListener != null) {
                        this.mListener.onFailure("Download failed: " + mError);
                        this.mListener.onFailure("Download failed: " + mError, this.mStatus);
                    }
                } else {
                    File finalFile = new File(this.mDest);
                    if (finalFile.exists()) {    
                        if (this.mListener != null) {
                            if (this.mTemporaryFileAndReturnContents) {
                                // A null result here means the contents were never read into a
                                // string, and that is reported as a failure.
                                if (this.mStringResult != null) {
                                    this.mListener.onSuccess(this.mStringResult);
                                    this.mListener.onSuccess(this.mStringResult, this.mStatus);
                                } else {
                                    this.mListener.onFailure("The content is empty after download at " + finalFile.getAbsolutePath());
                                    this.mListener.onFailure("The content is empty after download at " + finalFile.getAbsolutePath(), this.mStatus);
                                }
                                try {
                                    // The temp file is deleted whether it was reported as success
                                    // or failure, because only its text is handed out.
                                    finalFile.delete();
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                this.mListener.onSuccess(this.mDest);
                                this.mListener.onSuccess(this.mDest, this.mStatus); 
                            }
                        }
                        this.mStringResult = null;
                    } else {
                        if (this.mListener != null) {
                            this.mListener.onFailure("The destination file doesn't exist after download at " + finalFile.getAbsolutePath());
                            this.mListener.onFailure("The destination file doesn't exist after download at " + finalFile.getAbsolutePath(), this.mStatus); 
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (this.mListener != null) {
            this.mListener.onProgress(progress[0]);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        this.mCancelled = true;
    }
}
