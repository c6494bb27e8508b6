package com.galdetix.android.overwatchplugin.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.overwatchplugin.OverWatchPluginDropDownReceiver;
import com.galdetix.android.overwatchplugin.managers.SensorMetaDataManager;
import com.galdetix.android.overwatchplugin.objects.SensorMetaData;
import com.galdetix.android.overwatchplugin.plugin.R;

import java.util.List;

/**
 * The drop-down's main screen: the live view of the selected feed (a ViewStreamFragment child)
 * and the buttons to the Files and Camera Setup screens. Those screens go into this fragment's
 * root, parentFragmentContainer, through the child fragment manager, and their back() puts a new
 * ParentFragment into their own root, so every screen of one drop-down session lives under the
 * fragment the receiver shows and goes with it.
 */
public class ParentFragment extends Fragment implements View.OnClickListener, IChangeStreamCallback {

    private static final String TAG = "ParentFragment";

    private Context pluginContext;
    private MapView mapView;
    private LayoutInflater pluginInflater;
    private Resources resources;
    private SharedPreferences sharedPreferences;
    private TextView selectedFeedTV;

    public ParentFragment() {
    }

    /**
     * Must be called before the fragment is shown; onCreateView and the screens it opens use
     * these values.
     */
    public void initialize(Context pluginContext, MapView mapView, LayoutInflater pluginInflater, Resources resources, SharedPreferences sharedPreferences) {
        this.pluginContext = pluginContext;
        this.mapView = mapView;
        this.pluginInflater = pluginInflater;
        this.resources = resources;
        this.sharedPreferences = sharedPreferences;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A screen's back() puts this fragment into that screen's root, so what the container
        // still shows is cleared first, as the other screens do.
        if (container != null) {
            container.removeAllViews();
        }
        // The plugin inflater, because the layout and ids come from the plugin's R. Inflated
        // against the container (not attached) so the root keeps its match_parent size there.
        View view = pluginInflater.inflate(R.layout.parent_fragment_view, container, false);
        Button filesBtn = view.findViewById(R.id.filesBtn);
        Button cameraSetupBtn = view.findViewById(R.id.cameraSetupBtn);
        selectedFeedTV = view.findViewById(R.id.selectedFeedTV);
        filesBtn.setOnClickListener(this);
        cameraSetupBtn.setOnClickListener(this);
        showSelectedFeed(SensorMetaDataManager.getInstance().getCurrentlySelectedSensor());
        Log.d(TAG, "View Created");
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The live view is added once the root exists, since its container is looked up in it.
        startLiveView();
    }

    /**
     * Called by the receiver before it closes the drop-down (while this fragment is still shown)
     * and again by the fragment manager when the drop-down removes it. The first call removes
     * every child, so the live view stops (ViewStreamFragment.onPause/onDestroy) and the next show
     * starts from the main screen; by the second the children are already gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isAdded() && !getChildFragmentManager().isDestroyed()) {
            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            for (Fragment child : childFragmentManager.getFragments()) {
                transaction.remove(child);
            }
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.filesBtn: {
                showFiles();
                break;
            }
            case R.id.cameraSetupBtn: {
                showCameraSetup();
                break;
            }
        }
    }

    /**
     * The back key: a screen opened from here goes back through its own back button (so it does
     * what pressing it does), a ParentFragment that a screen's back() put here hands the key on,
     * and on the main screen itself the drop-down is closed with the receiver's CLOSE_PLUGIN.
     */
    public void handleBackPressed() {
        if (!isAdded()) {
            return;
        }
        Fragment shownScreen = getShownScreen();
        if (shownScreen instanceof ParentFragment) {
            ((ParentFragment) shownScreen).handleBackPressed();
        } else if (shownScreen != null) {
            View screenView = shownScreen.getView();
            View backBtn = screenView == null ? null : screenView.findViewById(R.id.back);
            if (backBtn != null) {
                backBtn.performClick();
            }
        } else {
            AtakBroadcast.getInstance().sendBroadcast(new Intent(OverWatchPluginDropDownReceiver.CLOSE_PLUGIN));
        }
    }

    /**
     * The feed changed (its address is already stored): the live view is replaced by a new one,
     * which connects to the stored address. Only while this screen is shown, as another screen has
     * cleared the live view's container; the main screen starts a new one when it comes back.
     * Posted, as the change may be reported off the UI thread.
     */
    @Override
    public void onChangeStreamCallback() {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && !getChildFragmentManager().isStateSaved() && getShownScreen() == null) {
                    showSelectedFeed(SensorMetaDataManager.getInstance().getCurrentlySelectedSensor());
                    startLiveView();
                }
            }
        });
    }

    @Override
    public void onSensorSelected(final SensorMetaData sensorMetaData) {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                showSelectedFeed(sensorMetaData);
            }
        });
    }

    /**
     * Puts a new ViewStreamFragment in viewStreamContainer; replace() removes the one shown before,
     * which stops its stream.
     */
    private void startLiveView() {
        ViewStreamFragment viewStreamFragment = new ViewStreamFragment();
        viewStreamFragment.initialize(pluginContext, mapView, pluginInflater, resources, sharedPreferences, this);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.viewStreamContainer, viewStreamFragment);
        transaction.commit();
    }

    /**
     * Opens the Files screen on the recordings tab in place of this screen. The live view is
     * removed in the same transaction, so the stream stops while the screen is away.
     */
    private void showFiles() {
        FilesFragment filesFragment = new FilesFragment();
        filesFragment.initialize(pluginContext, mapView, pluginInflater, resources, sharedPreferences, FilesFragment.TabState.RECORDINGS1);
        showScreen(filesFragment);
    }

    private void showCameraSetup() {
        CameraSetupFragment cameraSetupFragment = new CameraSetupFragment();
        cameraSetupFragment.initialize(pluginContext, mapView, pluginInflater, resources, sharedPreferences);
        showScreen(cameraSetupFragment);
    }

    private void showScreen(Fragment screen) {
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        for (Fragment child : childFragmentManager.getFragments()) {
            if (child instanceof ViewStreamFragment) {
                transaction.remove(child);
            }
        }
        transaction.replace(R.id.parentFragmentContainer, screen);
        transaction.commit();
    }

    /**
     * The screen shown in place of this one: the last child added other than the live view
     * (screens put back by back() stay added under the ParentFragment that replaced them), or
     * null while this fragment itself is the screen shown.
     */
    private Fragment getShownScreen() {
        List<Fragment> children = getChildFragmentManager().getFragments();
        for (int i = children.size() - 1; i >= 0; i--) {
            Fragment child = children.get(i);
            if (!(child instanceof ViewStreamFragment)) {
                return child;
            }
        }
        return null;
    }

    private void showSelectedFeed(SensorMetaData sensorMetaData) {
        if (selectedFeedTV == null) {
            return;
        }
        if (sensorMetaData != null) {
            selectedFeedTV.setText("Feed: " + sensorMetaData.getContactCallsign() + " (" + sensorMetaData.getVideoAddress() + ":" + sensorMetaData.getVideoPort() + ")");
        } else {
            selectedFeedTV.setText("No feed selected");
        }
    }
}
