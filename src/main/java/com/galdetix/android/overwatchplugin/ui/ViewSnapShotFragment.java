package com.galdetix.android.overwatchplugin.ui;

import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.galdetix.android.overwatchplugin.plugin.R;

import java.io.File;

/**
 * Shows the snapshot picked in FilesFragment, steps to the previous or next snapshot of the same
 * list, and goes back to FilesFragment on the tab it came from.
 */
public class ViewSnapShotFragment extends FileViewerFragment {

    private static final String TAG = "ViewSnapShotFragment";

    private ImageView snapShotImage;

    public ViewSnapShotFragment() {
        super(R.layout.view_snap_shot_fragment_view);
    }

    @Override
    protected void onViewInflated(View view) {
        snapShotImage = view.findViewById(R.id.snapShotImage);
        showCurrentFile();
    }

    @Override
    protected void show(File snapShot) {
        Log.d(TAG, "Showing: " + snapShot.getAbsolutePath());
        snapShotImage.setImageBitmap(BitmapFactory.decodeFile(snapShot.getAbsolutePath()));
    }
}
