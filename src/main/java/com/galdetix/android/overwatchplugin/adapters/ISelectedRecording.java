/*
 * Callback for a recording chosen from the list, with its row position.
 */
package com.galdetix.android.overwatchplugin.adapters;

import com.galdetix.android.overwatchplugin.objects.SelectableFile;

public interface ISelectedRecording{
	public void onVideoRecordingSelected(SelectableFile file, int position);
}
