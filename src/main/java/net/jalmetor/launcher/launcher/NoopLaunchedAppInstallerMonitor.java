/*
 * A monitor in which every method has an empty body, so installs and launches that use it show and
 * log no progress and keep no download counts.
 */
package net.jalmetor.launcher.launcher;

import java.io.File;

import net.jalmetor.launcher.appdef.Resource;

public class NoopLaunchedAppInstallerMonitor implements LaunchedAppInstallerMonitor {
    public void show() {
    }

    public void dispose() {
    }

    public void setTotals(int totalFiles, int totalBytes) {
    }

    public void progressUpdate(int bytesDownloaded) {
    }

    public void doneDownloading() {
    }

    public void startedDownloading(File file, int downloadedFilePosition, Resource resource) {
    }

    public void setStatusMessage(String msg) {
    }

    public void logProgress() {
    }
}
