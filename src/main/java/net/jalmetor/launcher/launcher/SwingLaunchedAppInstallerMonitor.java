/*
 * Shows install progress in a modal dialog holding a progress bar and a status label. setTotals
 * sets the bar's maximum in bytes and the file count shown in the label. startedDownloading adds
 * each resource's size to a running total and names the file. progressUpdate shows that total plus
 * the bytes it is given. show and dispose queue their work on the event thread, so show does not
 * block its caller.
 */
package net.jalmetor.launcher.launcher;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.jalmetor.launcher.appdef.Resource;

public class SwingLaunchedAppInstallerMonitor implements LaunchedAppInstallerMonitor {
    private static final Logger logger = Logger.getLogger(SwingLaunchedAppInstallerMonitor.class.getName());
    private JDialog _dialog;
    private JLabel _statusBar = new JLabel();
    private JProgressBar _progressBar = new JProgressBar();
    private int _totalBytesDownloaded;
    private int _totalBytesToDownload;
    private int _totalFilesToDownload;

    public SwingLaunchedAppInstallerMonitor() {
        // No owner frame, and modal, which is why setVisible blocks inside show's runnable.
        _dialog = new JDialog((Frame) null, "Application Installation Progress Monitor", true);
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        p.setBorder(new EmptyBorder(5, 5, 5, 5));
        p.add(_progressBar, BorderLayout.CENTER);
        p.add(_statusBar, BorderLayout.SOUTH);
        _dialog.add(p);
    }

    public void show() {
        // Runs later on the event thread because the modal setVisible blocks until dispose hides
        // the dialog; show itself returns at once.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _dialog.setLocation(400, 400);
                _dialog.setSize(400, 200);
                _dialog.setResizable(true);
                _dialog.setVisible(true);
            }
        });
    }

    // this methods needs to return immediately, so the dialog is closed on the event thread,
    // after show has opened it
    public void dispose() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _dialog.setVisible(false);
                _dialog.dispose();
            }
        });
    }

    public void setTotals(int totalFiles, int totalBytes) {
        // The bar's maximum is in bytes, so the values from progressUpdate and doneDownloading are
        // bytes too.
        _progressBar.setMaximum(totalBytes);
        _totalFilesToDownload = totalFiles;
        _totalBytesToDownload = totalBytes;
    }

    public void progressUpdate(final int bytesDownloaded) {
        SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        // Reads the running total when the runnable runs, e.g. after resources of
                        // 100 and 50 bytes have started, progressUpdate(20) sets 170.
                        _progressBar.setValue(_totalBytesDownloaded + bytesDownloaded);
                    }
                }
        );
    }

    public void doneDownloading() {
        // Fills the bar to the total set by setTotals.
        _progressBar.setValue(_totalBytesToDownload);
    }

    public void startedDownloading(final File file, final int downloadedFilePosition, Resource resource) {
        if (resource != null) {
            // A null resource leaves the running total unchanged; only the label is updated.
            _totalBytesDownloaded += resource.getSize();
        }
        // E.g. position 2 of 5 totals for a.jar gives "downloading file 2 of 5  a.jar".
        _statusBar.setText("downloading file " + downloadedFilePosition + " of " + _totalFilesToDownload + "  " + file.getName());
    }

    public void setStatusMessage(String msg) {
        _statusBar.setText(msg);
    }

    public void logProgress() {
        // Logs the bar's current value and maximum at FINE, e.g. "170 of 500".
        logger.fine(_progressBar.getValue() + " of " + _progressBar.getMaximum());
    }
}
