/*
 * Callbacks through which install and launch code reports progress: show and dispose the display,
 * set totals, report bytes and the file being fetched, and set status text; it also extends the
 * download listener nested in BytesBuilder.
 */
package net.jalmetor.launcher.launcher;

import java.io.File;

import net.jalmetor.launcher.appdef.Resource;
import net.jalmetor.launcher.util.BytesBuilder;

public interface LaunchedAppInstallerMonitor extends BytesBuilder.DownloadListener {
    void show();

    void dispose();

    void setTotals(int totalFiles, int totalBytes);

    void progressUpdate(int bytesDownloaded);

    void doneDownloading();

    void startedDownloading(final File file, final int downloadedFilePosition, Resource resource);

    void setStatusMessage(String msg);

    void logProgress();
}
