/*
 * Shows a window holding a single button labelled with a greeting; closing the window ends the
 * JVM.
 */
package net.jalmetor.launcher.testapp;

import javax.swing.JButton;
import javax.swing.JFrame;

public class HelloWorld {
    public static void main(final String[] args) {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); 
        frame.add(new JButton("Hello World!!!"));
        frame.pack();

        frame.setVisible(true);
    }
}
