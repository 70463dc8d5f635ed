/*
 * Stand-in for PdfViewPager's RemotePDFViewPager (es.voghdev.pdfviewpager, not served by any
 * registry here): a ViewPager that downloads the PDF at the URL into the cache folder, under the
 * URL's file name, reporting progress, then success or failure on the main thread.
 */
package es.voghdev.pdfviewpager.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import es.voghdev.pdfviewpager.library.remote.DownloadFile;
import es.voghdev.pdfviewpager.library.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Starts downloading as soon as it is constructed, on a thread of its own, and posts every
 * listener call to the main looper, so they arrive in the order sent.
 */
public class RemotePDFViewPager extends ViewPager {

    public RemotePDFViewPager(Context context, String url, DownloadFile.Listener listener) {
        super(context);
        Handler main = new Handler(Looper.getMainLooper());
        File file = new File(context.getCacheDir(), FileUtil.extractFileNameFromURL(url));
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
                int total = connection.getContentLength();
                int read = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        read += n;
                        final int done = read;
                        main.post(() -> listener.onProgressUpdate(done, total));
                    }
                }
                main.post(() -> listener.onSuccess(url, file.getAbsolutePath()));
            } catch (IOException | RuntimeException e) {
                main.post(() -> listener.onFailure(e));
            }
        }).start();
    }
}
