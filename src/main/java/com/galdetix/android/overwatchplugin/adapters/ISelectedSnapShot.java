/*
 * Callback for a snapshot chosen from the list, with its row position.
 */
package com.galdetix.android.overwatchplugin.adapters;

import com.galdetix.android.overwatchplugin.objects.SelectableFile;

public interface ISelectedSnapShot {
	public void onSnapShotSelected(SelectableFile file, int position);
}
