/*
 * Loads images by URL into ImageViews through two memory LRU caches sized in kilobytes and two
 * disk cache directories whose files are named by the URL's hash code. A URL whose uppercased text
 * contains the content-moderation marker uses the picture cache and directory, and every other URL
 * uses the album pair. displayImage shows a memory hit at once; otherwise it pushes a Task onto a
 * shared stack, and one background Downloader pops tasks newest first, reads the file or downloads
 * it, and posts a BitmapDisplayer to the UI thread. getInstance must run first, because only it
 * creates the static memory caches.
 */
package com.m123.chat.android.library.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.utils.PictureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Stack;

public class PictureLoader {
    private static final String TAG = PictureLoader.class.getSimpleName();

    /**
     * Subdirectory names under the app cache directory; isCachePicture decides which one a URL
     * uses.
     */
    public static final String PICTURE_CACHE_DIRECTORY_NAME = "Picture";
    public static final String ALBUM_CACHE_DIRECTORY_NAME = "Album";

    /**
     * Used for both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int HTTP_TIMEOUT = 15 * 1000;

    /**
     * Static and created only inside getInstance, so each use checks for null; they are replaced
     * by new caches when getInstance builds a new instance after clearInstance.
     */
    private static LruCache<String, Bitmap> cachePicture;
    private static LruCache<String, Bitmap> cacheAlbum;

    /**
     * Volatile, so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile PictureLoader instance = null;
    private File cacheDirectoryPicture;
    private File cacheDirectoryAlbum;

    /**
     * Started by the first queueImage call; shutdown sets it back to null so a later queueImage
     * starts a new worker.
     */
    private Downloader downloader = null;
    private Queue queue = new Queue();

    /**
     * Uses external app cache storage when it is mounted and internal cache storage otherwise,
     * then creates both subdirectories.
     */
    private PictureLoader(Context context) {
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            this.cacheDirectoryPicture = getAppSpecificExternalCacheDir(context, PICTURE_CACHE_DIRECTORY_NAME);
            this.cacheDirectoryAlbum = getAppSpecificExternalCacheDir(context, ALBUM_CACHE_DIRECTORY_NAME);
        }else{
            this.cacheDirectoryPicture = getAppSpecificInternalCacheDir(context, PICTURE_CACHE_DIRECTORY_NAME);
            this.cacheDirectoryAlbum = getAppSpecificInternalCacheDir(context, ALBUM_CACHE_DIRECTORY_NAME);
        }

        if(!this.cacheDirectoryPicture.exists()) {
            this.cacheDirectoryPicture.mkdirs();
        }
        if(!this.cacheDirectoryAlbum.exists()) {
            this.cacheDirectoryAlbum.mkdirs();
        }
        // The mkdirs results are not checked, so existence is tested again here; a failure is only
        // logged and the loader is still built.
        if(!this.cacheDirectoryPicture.exists()) {
            Log.i(TAG, "PictureLoader cacheDirectory not exists");
        }
        if(!this.cacheDirectoryAlbum.exists()) {
            Log.i(TAG, "PictureLoader cacheDirectoryAlbum not exists");
        }
    }

    /**
     * Only drops the reference, without calling shutdown: files on disk and a running downloader
     * of the old instance stay as they are, and the next getInstance builds a new loader with new
     * memory caches.
     */
    public static void clearInstance(){
        instance =  null;
    }

    /**
     * Double-checked locking: the context is used only by the call that builds the instance, and
     * later calls return the same object whatever context they pass.
     */
    public static PictureLoader getInstance(Context context) {
        if(instance == null){
            synchronized (PictureLoader.class) {
                if(instance == null){
                    instance = new PictureLoader(context);

                    // maxMemory is in bytes, so this is kilobytes; for a 256 MB heap it gives
                    // 262144, and each cache gets 32768 KB, so the two caches together can hold up
                    // to a quarter of the heap.
                    final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

                    // Use 1/8th of the available memory for this memory cache.
                    int cacheSize = memClass / 8;
                    // sizeOf must report in the same unit as the capacity, which is kilobytes
                    // here.
                    cachePicture = new LruCache<String, Bitmap>(cacheSize) {
                        @Override
                        protected int sizeOf(String key, Bitmap bitmap) {
                            // The cache size will be measured in kilobytes rather than
                            // number of items.
                            return bitmap.getByteCount() / 1024;
                        }
                    };

                    cacheSize = memClass / 8;
                    cacheAlbum = new LruCache<String, Bitmap>(cacheSize) {
                        @Override
                        protected int sizeOf(String key, Bitmap bitmap) {
                            // The cache size will be measured in kilobytes rather than
                            // number of items.
                            return bitmap.getByteCount() / 1024;
                        }
                    };
                }
            }
        }
        return instance;
    }

    File getAppSpecificExternalCacheDir(Context context, String dir_name) {
        return new File(context.getExternalCacheDir(), dir_name);
    }

    File getAppSpecificInternalCacheDir(Context context, String dir_name) {
        return new File(context.getCacheDir(), dir_name);
    }

    /**
     * The caller must set the view's tag to url before calling, because the worker shows a
     * downloaded bitmap only when the tag equals the task's URL. With a null view even a cached
     * URL is queued, and the worker then only fills the caches.
     */
    public void displayImage(String url, ImageView imageView, int minPictureSize, int sex) {

        Bitmap bitmap = getImageFromMemoryCache(url);
        if (bitmap != null && imageView != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            queueImage(url, imageView, minPictureSize, sex);
            if(imageView != null) {
                imageView.setImageResource(R.drawable.pictureloading);
            }
        }
    }

    /**
     * Case-insensitive substring test; a null or empty URL returns false and so goes to the album
     * side.
     */
    private boolean isCachePicture(String url) {
        if(!TextUtils.isEmpty(url)) {
            if (url.toUpperCase().contains("MASTERSTORE=CONTENTMODERATION")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a null URL, a cache miss, or when the caches have not been created yet.
     */
    private Bitmap getImageFromMemoryCache(String url) {
        Bitmap out = null;
        if (url != null) {
            if (isCachePicture(url) && cachePicture != null) {
                out = cachePicture.get(url);
            } else if (cacheAlbum != null){
                out = cacheAlbum.get(url);
            }
        }
        return out;
    }

    /**
     * Does the disk read or the download on the calling thread; any exception is printed and
     * leaves the memory caches unchanged.
     */
    public void setImageInCache(String url, int minPictureSize) {
        if (getImageFromMemoryCache(url) == null) {
            if (url != null) {
                Bitmap bmp = null;
                try {
                    // The file name is the decimal hash code and can be negative; getBitmap and
                    // removeImageFromCaches build the same name, so all three find the same file.
                    String filename = String.valueOf(url.hashCode());
                    File f = null;
                    if (isCachePicture(url)) {
                        f = new File(this.cacheDirectoryPicture, filename);
                    } else {
                        f = new File(this.cacheDirectoryAlbum, filename);
                    }

                    if (f.exists()) {
                        // Decoded with subsampling for minPictureSize
                        bmp = decodeFile(f, minPictureSize);
                    } else {
                        //from web
                        URL imageUrl = new URL(url);
                        // Wraps the connection with Firebase Performance monitoring before the
                        // timeouts are set.
                        URLConnection conn = (URLConnection) FirebasePerfUrlConnection.instrument(imageUrl.openConnection());
                        conn.setConnectTimeout(HTTP_TIMEOUT);
                        conn.setReadTimeout(HTTP_TIMEOUT);
                        // The file is written before decoding
                        download(conn, f);

                        bmp = decodeFile(f, minPictureSize);
                    }


                    // A null decode leaves the memory caches unchanged, but the downloaded file
                    // stays on disk.
                    if (bmp != null) {
                        if (isCachePicture(url) && cachePicture != null) {
                            cachePicture.put(url, bmp);
                        } else if (cacheAlbum != null){
                            cacheAlbum.put(url, bmp);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The disk file is deleted whether or not the bitmap is still in memory.
     */
    public void removeImageFromCaches(String url) {
        if (url != null) {
            File directory = null;
            if (isCachePicture(url) && cachePicture != null) {
                cachePicture.remove(url);
                directory = this.cacheDirectoryPicture;
            } else if (cacheAlbum != null){
                cacheAlbum.remove(url);
                directory = this.cacheDirectoryAlbum;
            }

            if (directory != null) {
                String filename = String.valueOf(url.hashCode());
                File f = new File(directory, filename);
                // The boolean result of delete is ignored; the exists check below detects the
                // failure and logs it.
                f.delete();
                if (f.exists()) {
                    Log.i(TAG, "removeImageFromCache f cannot remove: " + f.getAbsolutePath());
                }
                System.gc();
            }
        }
    }

    /**
     * Writes the downloaded image to its cache file; if the download fails, the partial file is
     * deleted so that it is not later read as cached.
     */
    private static void download(URLConnection conn, File f) throws IOException {
        // Try-with-resources closes both streams before the catch block runs, so the delete acts
        // on a closed file.
        try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(f)) {
            PictureUtils.CopyStream(is, os);
        } catch (IOException e) {
            f.delete();
            throw e;
        }
    }

    /**
     * clean first drops earlier tasks for the same view, so a view waits only for its newest URL.
     * notifyAll wakes the worker if it is waiting on the empty stack.
     */
    private void queueImage(String url, ImageView imageView, int minPictureSize, int sex) {
        this.queue.clean(imageView);
        Task p = new Task(url, imageView, minPictureSize, sex);
        synchronized (this.queue.picturesToDownload) {
            this.queue.picturesToDownload.push(p);
            this.queue.picturesToDownload.notifyAll();
        }

        //start thread if its not started
        if (this.downloader == null) {
            this.downloader = new Downloader();
            // One step below normal priority, so downloads yield to UI work.
            this.downloader.setPriority(Thread.NORM_PRIORITY - 1);
            this.downloader.start();
        }
    }

    /**
     * The first pass reads only the size; the second pass decodes with the chosen subsampling. Each
     * stream is closed after its pass.
     */
    private Bitmap decodeFile(File f, int minPictureSize) {
        // A missing file raises FileNotFoundException, which is an IOException, so the result is
        // null; getBitmap relies on this to decide to download. If the bounds pass cannot read the
        // image, outWidth is -1, the loop stops at scale 1, and the second decode returns null.
        try {
            // decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (FileInputStream fis = new FileInputStream(f)) {
                BitmapFactory.decodeStream(fis, null, o);
            }

            // find the correct scale value

            int scale = 1;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            while (true) {
                // Halves until one side would fall below minPictureSize, doubling the scale per
                // halving. For example, 1600x1200 with min 300 gives scale 4 after two halvings.
                // BitmapFactory uses inSampleSize as a power of two, which this scale always is.
                if (width_tmp / 2 < minPictureSize || height_tmp / 2 < minPictureSize) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            try (FileInputStream fis = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(fis, null, o2);
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Used by the worker thread. It decodes from disk even when memory already holds the URL,
     * keeps the existing memory entry in that case, and returns the fresh decode.
     */
    private Bitmap getBitmap(String url, int minPictureSize) {
        if(url == null){
            return null;
        }
        String filename = String.valueOf(url.hashCode());
        File f = null;
        if (isCachePicture(url)) {
            f = new File(this.cacheDirectoryPicture, filename);
        } else {
            f = new File(this.cacheDirectoryAlbum, filename);
        }

        // A missing or unreadable file gives null here, which sends control to the download
        // branch.
        Bitmap bmp = decodeFile(f, minPictureSize);
        if (bmp != null) {
            if (getImageFromMemoryCache(url) == null) {
                if (isCachePicture(url) && cachePicture != null) {
                    cachePicture.put(url, bmp);
                } else if (cacheAlbum != null) {
                    cacheAlbum.put(url, bmp);
                }
            }
            return bmp;
        }else {

            try {
                //from web
                URL imageUrl = new URL(url);
                URLConnection conn = (URLConnection) FirebasePerfUrlConnection.instrument(imageUrl.openConnection());
                conn.setConnectTimeout(HTTP_TIMEOUT);
                conn.setReadTimeout(HTTP_TIMEOUT);
                download(conn, f);
                System.gc();
                bmp = decodeFile(f, minPictureSize);
                if (bmp != null) {
                    if (isCachePicture(url)) {
                        if (cachePicture != null) {
                            cachePicture.put(url, bmp);
                        }
                    } else if (cacheAlbum != null){
                        cacheAlbum.put(url, bmp);
                    }
                }
                // Can be null when the file downloaded but could not be decoded; the file stays on
                // disk.
                return bmp;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Empties both memory caches and both directories and stops the worker. Pending tasks stay on
     * the stack and are taken by the next worker that queueImage starts.
     */
    public void shutdown() {
        clearPictureCache();
        clearAlbumCache();
        if (this.downloader != null) {
            this.downloader.shutdown();
        }
        this.downloader = null;
    }

    /**
     * Deletes only the entries listed directly in the directory; listFiles returns null when the
     * directory is missing, and then nothing is deleted.
     */
    public void clearPictureCache() {
        if (cachePicture != null) {
            cachePicture.evictAll();
        }
        if (cacheDirectoryPicture != null) {
            File[] files = cacheDirectoryPicture.listFiles();

            if (files != null && files.length > 0) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
        System.gc();
    }

    public void clearAlbumCache() {
        if (cacheAlbum != null) {
            cacheAlbum.evictAll();
        }
        if (cacheDirectoryAlbum != null) {
            File[] files = cacheDirectoryAlbum.listFiles();

            if (files != null && files.length > 0) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
        System.gc();
    }

    /**
     * A stack, so the most recently queued task is downloaded first.
     */
    class Queue {
        Stack<PictureLoader.Task> picturesToDownload = new Stack<PictureLoader.Task>();

        /**
         * j moves on only when nothing was removed, because a removal shifts later tasks down by
         * one. For [A, B, A] and view A: remove at 0 gives [B, A], B is kept so j becomes 1, then
         * remove at 1 gives [B].
         */
        void clean(ImageView image) {
            if (image != null && this.picturesToDownload != null && this.picturesToDownload.size() > 0) {
                for (int j = 0; j < this.picturesToDownload.size();) {
                    try {
                        if (this.picturesToDownload.size() > 0 && this.picturesToDownload.get(j) != null && this.picturesToDownload.get(j).imageView != null
                                && this.picturesToDownload.get(j).imageView.equals(image)) {
                            this.picturesToDownload.remove(j);
                        } else {
                            ++j;
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                    }
                }
            }
        }
    }

    /**
     * requiredSize is the minimum side length passed to decodeFile; sex picks the fallback avatar
     * when loading fails.
     */
    private static class Task {
        public String url;
        public ImageView imageView;
        int requiredSize;
        public int sex;

        Task(String u, ImageView i, int pictureSize, int sex) {
            url = u;
            imageView = i;
            requiredSize = pictureSize;
            this.sex = sex;
        }
    }

    /**
     * Single worker that takes tasks from the shared stack until it is shut down or interrupted.
     */
    class Downloader extends Thread {

        /**
         * Set true when run starts and false by shutdown; checked once at the top of each pass.
         */
        private boolean isRunning = false;

        /**
         * notify wakes the worker if it waits on the empty stack, so it loops round and sees
         * isRunning false.
         */
        void shutdown() {
            this.isRunning = false;
            if(PictureLoader.this.queue != null && PictureLoader.this.queue.picturesToDownload != null) {
                synchronized (PictureLoader.this.queue.picturesToDownload) {
                    PictureLoader.this.queue.picturesToDownload.notify();
                }
            }
        }

        @Override
        public void run() {
            setName("images-downloader");
            this.isRunning = true;
            try {
                for (; ; ) {
                    if(!isRunning){
                        break;
                    }

                    // Waits only while the stack is empty; a push's notifyAll or shutdown's notify
                    // ends the wait.
                    if (PictureLoader.this.queue != null && PictureLoader.this.queue.picturesToDownload != null && PictureLoader.this.queue.picturesToDownload.size() == 0) {
                        synchronized (PictureLoader.this.queue.picturesToDownload) {
                            PictureLoader.this.queue.picturesToDownload.wait();
                        }
                    }

                    // The size is checked again under the lock because the first check was
                    // unlocked. On an empty stack the loop goes back to waiting.
                    if (PictureLoader.this.queue != null && PictureLoader.this.queue.picturesToDownload != null && PictureLoader.this.queue.picturesToDownload.size() != 0) {
                        PictureLoader.Task task = null;
                        synchronized (PictureLoader.this.queue.picturesToDownload) {
                            if (PictureLoader.this.queue != null && PictureLoader.this.queue.picturesToDownload != null && PictureLoader.this.queue.picturesToDownload.size() != 0) {
                                task = PictureLoader.this.queue.picturesToDownload.pop();
                            }
                        }

                        // getBitmap may return null; the displayer then shows the avatar for the
                        // task's sex.
                        if (task != null) {
                            Bitmap bmp = getBitmap(task.url, task.requiredSize);
                            if (task.imageView != null) {
                                // Skips views whose tag has changed to another URL since the task
                                // was queued.
                                String tag = (String) task.imageView.getTag();
                                if (tag != null && tag.equals(task.url)) {
                                    BitmapDisplayer bd = new BitmapDisplayer(bmp, task.imageView, task.sex);
                                    // The view's context must be an Activity; otherwise the cast
                                    // throws, the exception is swallowed and nothing is shown,
                                    // though the bitmap stays in the memory cache.
                                    try {
                                        ((Activity) task.imageView.getContext()).runOnUiThread(bd);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    } else {
                        continue;
                    }

                    // Thread.interrupted clears the flag; an interrupt during wait instead throws
                    // InterruptedException, which the outer catch turns into a normal end of run.
                    if (Thread.interrupted()) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
            }

        }
    }

    /**
     * Runs on the UI thread. A null bitmap shows an avatar: sex 0 gives the man avatar, 1 or 2 the
     * woman avatar, and any other value the loading placeholder.
     */
    static class BitmapDisplayer implements Runnable {
        private Bitmap bitmap;
        private ImageView imageView;
        private int sex;

        BitmapDisplayer(Bitmap b, ImageView i, int s) {
            this.bitmap = b;
            this.imageView = i;
            this.sex = s;
        }

        @Override
        public void run() {
            if (this.imageView != null) {
                if (this.bitmap != null) {
                    this.imageView.setImageBitmap(this.bitmap);
                } else {
                    switch (this.sex) {
                        case 0:
                            this.imageView.setImageResource(R.drawable.avatar_man);
                            break;
                        case 1:
                        case 2:
                            this.imageView.setImageResource(R.drawable.avatar_woman);
                            break;
                        default:
                            this.imageView.setImageResource(R.drawable.pictureloading);

                    }

                }

            }
        }
    }





}
