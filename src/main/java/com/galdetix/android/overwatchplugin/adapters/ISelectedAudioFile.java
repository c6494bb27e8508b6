/*
 * Callback for an audio file chosen from the audio alert list.
 */
package com.galdetix.android.overwatchplugin.adapters;

import java.io.File;

public interface ISelectedAudioFile {
	public void onAudioFileSelected(File file);
}
