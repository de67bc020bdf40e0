/*
 * Receives exportLogs results on the main thread: merged file or error message.
 */
package app.logging;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LogExportCallback {
    void onSuccess(@NotNull File file);

    void onError(@Nullable String error);
}
