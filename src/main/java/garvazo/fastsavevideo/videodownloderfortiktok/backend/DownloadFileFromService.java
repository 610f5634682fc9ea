/*
 * Downloads a batch of posts one after another on a single background task, writing each into a
 * folder named after the app on external storage. Each completed file has its path saved through
 * DatabaseHelper.InsertPath and is handed to Utils.scanMedia. Progress goes to the listener at
 * most about once per second. The final result is reported as complete or as a connection error.
 * Every callback carries the NotifId given to the constructor, so one listener can tell several
 * batches apart.
 */
package garvazo.fastsavevideo.videodownloderfortiktok.backend;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import garvazo.fastsavevideo.videodownloderfortiktok.R;
import garvazo.fastsavevideo.videodownloderfortiktok.beans.VideoPath;
import garvazo.fastsavevideo.videodownloderfortiktok.db.DatabaseHelper;
import garvazo.fastsavevideo.videodownloderfortiktok.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class DownloadFileFromService
{
    /**
     * Both callbacks are invoked from AsyncTask's onProgressUpdate and onPostExecute, so they run
     * on the main thread.
     */
    FileDownloadFromServiceListener mListener;
    Context ctx;
    int NotifId;
    public void doDownloadFile(ArrayList<VideoPath> arrayList)
    {
        // The thread pool executor lets several batches download at once instead of queuing behind
        // each other on AsyncTask's default serial executor.
        new dwnfilefromservice(arrayList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    private static boolean isInsideFolder(File folder, File f) throws IOException
    {
        // The trailing separator stops a sibling folder that shares the name as a prefix from
        // matching. Canonical paths resolve any ".." that comes from username or postId. For
        // example, a name of "../x_1.mp4" resolves outside the folder, fails the prefix test, and
        // the file is skipped.
        String base = folder.getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(base);
    }
    public DownloadFileFromService(Context ctx,FileDownloadFromServiceListener listener,int NotifID)
    {
        mListener=listener;
        this.ctx=ctx;
        this.NotifId=NotifID;
    }
    /**
     * Each progress value is {file number counted from 1, file count, percent, content length,
     * speed}.
     */
    class dwnfilefromservice extends AsyncTask<Void,Integer[],Boolean>
    {

        private final ArrayList downloadablefile;

        float lastProgress;
        dwnfilefromservice(ArrayList downloadablefile)
        {
            this.downloadablefile=downloadablefile;
            lastProgress=0;
        }
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }
        @Override
        protected Boolean doInBackground(Void... params) {
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/"+ctx.getString(R.string.app_name));
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // The file being written; a failure that ends the batch removes it
            File partial = null;
            try {
                int count, fileCount;
                fileCount=downloadablefile.size();
                // progress timing is carried over from one file to the next, the size is not
                long lastUpdate=0;
                int lastLength=0;
                for (int i=0;i<fileCount;i++) {
                    VideoPath mVP=(VideoPath)downloadablefile.get(i);
                    // A url of "Not Video" marks an image, which is fetched from its display_src and
                    // scanned as an image; the file still gets the ".mp4" name.
                    boolean isVideo = !mVP.getVideo_url().equals("Not Video");
                    URL url = new URL(isVideo ? mVP.getVideo_url() : mVP.getDisplay_src());
                    HttpURLConnection ucon =(HttpURLConnection) url.openConnection();
                    ucon.connect();
                    // getContentLength gives -1 when the server sends no length. This value is
                    // forwarded to the listener as the file size.
                    int totalSize = ucon.getContentLength();
                    // download the file
                    File f=new File(folder + "/" +mVP.getUsername()+"_"+mVP.getPostId()+".mp4");
                    if (!isInsideFolder(folder, f))
                    {
                        ucon.disconnect();
                        continue;
                    }
                    // A file that already exists is never downloaded again, so re-running a batch
                    // resumes after the completed files; a failed file was removed.
                    if (!f.exists())
                    {
                        int lenghtOfFile = ucon.getContentLength();
                        // The body is read through a second connection opened by url.openStream;
                        // ucon only supplies the length.
                        InputStream input = new BufferedInputStream(url.openStream());
                        // Output stream
                        OutputStream output = new FileOutputStream(f);
                        // From here until the streams close, an exception leaves partial set, so
                        // the finally block deletes the short file.
                        partial = f;
                        byte data[] = new byte[1024];
                        int currentFileSize=0;
                        lastLength = 0;
                        while ((count = input.read(data,0,1024)) != -1) {
                            // writing data to file; a failed write, such as on full storage,
                            // fails the batch, so a short file is never recorded as downloaded.
                            output.write(data, 0,count);


                            try
                            {
                                if (lastUpdate==0) {
                                    lastUpdate=System.currentTimeMillis();
                                }


                                long currentTime = System.currentTimeMillis();


                                // lastUpdate is set on the first chunk of the batch, so the first
                                // report comes only once more than a second of copying has passed.
                                if ((currentTime - lastUpdate) > 1000) // 1000 = 1 second
                                {
                                    currentFileSize = (int) f.length();


                                    // KB gained in the last interval, about KB/s. Example: 512000
                                    // bytes on disk after 307200 gives 200.
                                    int speed = (currentFileSize - lastLength)/1024;


                                    int percent = 0;
                                    if (currentFileSize != 0)
                                    {
                                        // The long multiply avoids int overflow above 21,474,836
                                        // bytes. For example, 30,000,000 × 100 would exceed
                                        // Integer.MAX_VALUE, but as a long it gives 3,000,000,000
                                        // / length. A zero length throws ArithmeticException,
                                        // which the empty catch swallows, so copying continues
                                        // without that report.
                                        percent = (int) (currentFileSize * 100L / lenghtOfFile);
                                    }


                                    // onProgressUpdate reads only indexes 2, 3 and 4 of this
                                    // array.
                                    Integer[] ans = {i+1,fileCount,percent,totalSize,speed};
                                    this.publishProgress(ans);
                                    lastUpdate = currentTime;
                                    lastLength = currentFileSize;
                                }
                            }
                            catch (Exception e)
                            {



                            }
                        }
                        output.close();
                        input.close();
                        ucon.disconnect();
                        // partial is cleared only after both streams are closed, so the database
                        // entry and the media scan happen only for a fully written file.
                        partial = null;
                        DatabaseHelper.getInstance(ctx).InsertPath(String.valueOf(f));
                        Utils.scanMedia(ctx, f, isVideo ? "video/*" : "image/*");
                    }
                    else
                    {

                        // An existing file is complete and reports 100.
                        ucon.disconnect();
                        // The two-dimensional array is needed because publishProgress takes
                        // varargs of Integer[]; this passes exactly one progress value.
                        this.publishProgress(new Integer[][]{{i+1, fileCount, 100, totalSize,0}});
                    }
                }
                // A file skipped by the folder check still counts toward success.
                return true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (partial != null) {
                    partial.delete();
                }
            }
            // Reached after any IOException, including a MalformedURLException. The files not yet
            // processed are abandoned, and the listener gets onConnectionError.
            return false;
        }
        @Override
        protected void onProgressUpdate(Integer[]... values) {
            mListener.onProgressUpdate(NotifId,values[0][2],values[0][3],values[0][4]);
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Any exception thrown by the listener is swallowed here, so it never reaches
            // AsyncTask.
            try
            {
                if(aBoolean)
                    mListener.onFileDownloadComplete(NotifId);
                else
                    mListener.onConnectionError(NotifId);
            }catch(Exception e)
            {

            }


            super.onPostExecute(aBoolean);

        }
    }

    /**
     * All three methods receive the NotifId of the DownloadFileFromService that raised them.
     */
    public interface FileDownloadFromServiceListener
    {
        public void onFileDownloadComplete(int Notif);
        public void onProgressUpdate(int Notif,int Progress,int FileSize,int downloadSpeed);
        public void onConnectionError(int Notif);
    }

}
