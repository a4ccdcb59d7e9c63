package net.obdanor.wiz.interfaces;

/**
 * A simple Toolbar Listener to handle the back button action
 */
public interface OnToolbarListener {
    /**
     * Called when the toolbar back button is pressed.
     */
    void onBackClicked();
}
