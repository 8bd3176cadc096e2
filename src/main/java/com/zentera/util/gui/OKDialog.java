package com.zentera.util.gui;

import javax.swing.JOptionPane;

/**
 * A small modal dialog that shows a message with an OK button.
 */
public class OKDialog {

    /**
     * Blocks the caller until OK is pressed; the null parent centres the dialog on the screen.
     */
    public static void createOKDialog(String message) {
        JOptionPane.showMessageDialog(null, message, "Message", JOptionPane.INFORMATION_MESSAGE);
    }
}
