package com.galdetix.android.overwatchplugin.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
 * What the viewers FilesFragment opens have in common: one file of a list shown with its name
 * and place in the list, previous/next through the list, and back to FilesFragment on the tab it
 * came from. The layout holds fileName, previous, next and back; the subclass shows the file.
 */
public abstract class FileViewerFragment extends Fragment implements View.OnClickListener {

    private final int layoutId;
    private Context context;
    private MapView mapView;
    private LayoutInflater pluginInflater;
    private Resources resources;
    protected SharedPreferences sharedPreferences;
    private ArrayList<SelectableFile> files;
    private int currentIndex;
    private FilesFragment.TabState tabState;
    private TextView fileNameTV;
    private Button previousBtn;
    private Button nextBtn;

    protected FileViewerFragment(int layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * Must be called before the fragment is shown. selectedIndex is the file's position in
     * files; if it does not point at selectedFile, the file is looked up in the list.
     */
    public void initialize(Context context, MapView mapView, LayoutInflater pluginInflater, Resources resources, SharedPreferences sharedPreferences, File selectedFile, ArrayList<SelectableFile> files, int selectedIndex, FilesFragment.TabState tabState) {
        this.context = context;
        this.mapView = mapView;
        this.pluginInflater = pluginInflater;
        this.resources = resources;
        this.sharedPreferences = sharedPreferences;
        this.files = files;
        this.tabState = tabState;
        this.currentIndex = selectedIndex;
        if (selectedIndex < 0 || selectedIndex >= files.size() || !files.get(selectedIndex).getFile().equals(selectedFile)) {
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).getFile().equals(selectedFile))
                    currentIndex = i;
            }
        }
    }

    /**
     * Inflates the layout with the plugin inflater (the layout and ids come from the plugin's R)
     * and hands it to onViewInflated for the subclass's own views.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (container != null) {
            container.removeAllViews();
        }
        View view = pluginInflater.inflate(layoutId, container, false);
        fileNameTV = view.findViewById(R.id.fileName);
        previousBtn = view.findViewById(R.id.previous);
        nextBtn = view.findViewById(R.id.next);
        Button back = view.findViewById(R.id.back);

        back.setOnClickListener(this);
        previousBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        onViewInflated(view);
        return view;
    }

    /**
     * The subclass finds its own views in the inflated layout.
     */
    protected abstract void onViewInflated(View view);

    /**
     * The subclass shows the file.
     */
    protected abstract void show(File file);

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back: {
                back();
                break;
            }
            case R.id.previous: {
                currentIndex--;
                showCurrentFile();
                break;
            }
            case R.id.next: {
                currentIndex++;
                showCurrentFile();
                break;
            }
        }
    }

    /**
     * Previous and next are enabled only where the list has a file before or after this one.
     */
    protected void showCurrentFile() {
        File file = files.get(currentIndex).getFile();
        fileNameTV.setText(file.getName() + " (" + (currentIndex + 1) + " of " + files.size() + ")");
        previousBtn.setEnabled(currentIndex > 0);
        nextBtn.setEnabled(currentIndex < files.size() - 1);
        show(file);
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
