/*
 * A Swing Timer polls every 200 ms for showing dialogs whose first content component is a
 * JOptionPane. It prints each one's message to standard output and disposes it, so a test reading
 * the output can check what was shown.
 */
package net.jalmetor.launcher;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Test helper: prints the message of every option pane dialog and closes it, as a user would,
 * so that a start that shows one goes on. Its main runs Launch4j in this JVM.
 */
public class DialogCloser
{
	public static void main(String[] args)
	{
		start();
		// start comes first, so the timer is already running when Launch4j shows a dialog.
		Launch4j.main(args);
	}

	static void start()
	{
		new Timer(200, e -> {
			for (Window w : Window.getWindows())
			{
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
				{
					System.out.println("dialog: " + ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
					w.dispose();
				}
			}
		}).start();
	}
}
