/*
 * Immutable value that holds a download's status, resulting file path and error message, and
 * compares instances by all three fields.
 */
package popup;

import java.util.Objects;

public final class DownloadResult {
    private final DownloadStatus status;
    private final String filePath;
    private final String errorMessage;

    public DownloadResult(DownloadStatus status, String filePath, String errorMessage) {
        this.status = status;
        this.filePath = filePath;
        this.errorMessage = errorMessage;
    }

    public final String getFilePath() {
        return filePath;
    }

    public final DownloadStatus getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DownloadResult)) {
            return false;
        }
        DownloadResult other = (DownloadResult) o;
        if (status != other.status) {
            return false;
        }
        if (!Objects.equals(filePath, other.filePath)) {
            return false;
        }
        if (!Objects.equals(errorMessage, other.errorMessage)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the fields as ((status * 31) + filePath) * 31 + errorMessage, with null strings
        // counting as 0. This keeps it consistent with the three fields that equals compares.
        int result = status.hashCode() * 31;
        result = (result + (filePath == null ? 0 : filePath.hashCode())) * 31;
        return result + (errorMessage != null ? errorMessage.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "DownloadResult(status=" + status + ", filePath=" + filePath + ", errorMessage=" + errorMessage + ")";
    }
}
