package com.galdetix.android.overwatchplugin.ui.dialogs;

/**
 * Result of the subscribe and unsubscribe dialogs.
 */
public interface IOnSubscription {
    /**
     * The user confirmed. fileName is the alert sound picked when subscribing (a file name in the
     * audio alert folder); the unsubscribe dialog picks none and passes null.
     */
    public void onConfirm(String fileName);

    /**
     * The user closed the dialog without confirming.
     */
    public void onCancel();
}
