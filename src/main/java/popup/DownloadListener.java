/*
 * Callback contract that receives one DownloadResult when a download ends.
 */
package popup;

public interface DownloadListener {
    void onResult(DownloadResult result);
}
