/*
 * Stand-in for PdfViewPager's FileUtil (es.voghdev.pdfviewpager, not served by any registry here).
 */
package es.voghdev.pdfviewpager.library.util;

public class FileUtil {
    public static String extractFileNameFromURL(String url) {
        if (url == null) return "";
        String path = url.split("[?#]")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
