package com.galdetix.android.overwatchplugin.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.overwatchplugin.objects.SelectableFile;
import com.galdetix.android.overwatchplugin.plugin.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the snapshot picked in FilesFragment, steps to the previous or next snapshot of the same
 * list, and goes back to FilesFragment on the tab it came from.
 */
public class ViewSnapShotFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "ViewSnapShotFragment";

    private Context context;
    private MapView mapView;
    private LayoutInflater pluginInflater;
    private Resources resources;
    private SharedPreferences sharedPreferences;
    private ArrayList<SelectableFile> snapShots;
    private int currentIndex;
    private FilesFragment.TabState tabState;
    private ImageView snapShotImage;
    private TextView fileNameTV;
    private Button previousBtn;
    private Button nextBtn;

    public ViewSnapShotFragment() {
    }

    /**
     * Must be called before the fragment is shown. selectedIndex is the snapshot's position in
     * snapShots; if it does not point at selectedFile, the file is looked up in the list.
     */
    public void initialize(Context context, MapView mapView, LayoutInflater pluginInflater, Resources resources, SharedPreferences sharedPreferences, File selectedFile, ArrayList<SelectableFile> snapShots, int selectedIndex, FilesFragment.TabState tabState) {
        this.context = context;
        this.mapView = mapView;
        this.pluginInflater = pluginInflater;
        this.resources = resources;
        this.sharedPreferences = sharedPreferences;
        this.snapShots = snapShots;
        this.tabState = tabState;
        this.currentIndex = selectedIndex;
        if (selectedIndex < 0 || selectedIndex >= snapShots.size() || !snapShots.get(selectedIndex).getFile().equals(selectedFile)) {
            for (int i = 0; i < snapShots.size(); i++) {
                if (snapShots.get(i).getFile().equals(selectedFile))
                    currentIndex = i;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (container != null) {
            container.removeAllViews();
        }
        View view = pluginInflater.inflate(R.layout.view_snap_shot_fragment_view, container, false);
        fileNameTV = view.findViewById(R.id.fileName);
        snapShotImage = view.findViewById(R.id.snapShotImage);
        previousBtn = view.findViewById(R.id.previous);
        nextBtn = view.findViewById(R.id.next);
        Button back = view.findViewById(R.id.back);

        back.setOnClickListener(this);
        previousBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);

        showCurrentSnapShot();
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back: {
                back();
                break;
            }
            case R.id.previous: {
                currentIndex--;
                showCurrentSnapShot();
                break;
            }
            case R.id.next: {
                currentIndex++;
                showCurrentSnapShot();
                break;
            }
        }
    }

    /**
     * Previous and next are enabled only where the list has a snapshot before or after this one.
     */
    private void showCurrentSnapShot() {
        File snapShot = snapShots.get(currentIndex).getFile();
        fileNameTV.setText(snapShot.getName() + " (" + (currentIndex + 1) + " of " + snapShots.size() + ")");
        previousBtn.setEnabled(currentIndex > 0);
        nextBtn.setEnabled(currentIndex < snapShots.size() - 1);
        Log.d(TAG, "Showing: " + snapShot.getAbsolutePath());
        snapShotImage.setImageBitmap(BitmapFactory.decodeFile(snapShot.getAbsolutePath()));
    }

    /**
     * Puts a new FilesFragment, on the tab the files were shown on, into parentFragmentContainer,
     * where FilesFragment put this one, so this fragment is replaced.
     */
    private void back() {
        FilesFragment filesFragment = new FilesFragment();
        filesFragment.initialize(context, mapView, pluginInflater, resources, sharedPreferences, tabState);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.parentFragmentContainer, filesFragment);
        transaction.commit();
    }
}
