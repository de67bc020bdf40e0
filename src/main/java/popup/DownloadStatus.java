/*
 * The two outcomes a DownloadResult can report: success or failure.
 */
package popup;

public enum DownloadStatus { SUCCESS, FAILED }
