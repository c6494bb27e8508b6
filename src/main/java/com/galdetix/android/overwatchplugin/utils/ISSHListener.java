package com.galdetix.android.overwatchplugin.utils;

/**
 * Receives the results of the commands SSHUtil runs on the board. SSHUtil calls these from its
 * own worker thread, so implementations post any view changes to the UI thread themselves.
 */
public interface ISSHListener {
    /**
     * A connection or radio check has finished. result is the board's reply line, or the error
     * text when the board could not be asked.
     */
    void onCheckConnectionFinished(String result);

    void onCheckConnectionStarted();

    /**
     * Every settings group has been read and delivered through onParseStringArray or onScriptFail.
     */
    void onCheckCurrentOverWatchConfsFinished();

    void onCheckCurrentOverWatchConfsStarted();

    /**
     * A commit of the settings group id has been sent.
     */
    void onCommitValuesStarted(String id);

    /**
     * The board rejected the command for the settings group id; error is its message.
     */
    void onScriptFail(String id, String error);

    /**
     * The board's values for the settings group id, in the board's order.
     */
    void onParseStringArray(String id, String[] values);

    /**
     * The board could not be reached over SSH.
     */
    void onConnectionIssue();
}
