/*
 * Receives the plugin's show and close broadcasts and drives one ParentFragment through them.
 * SHOW_PLUGIN places the current fragment in a drop-down. CLOSE_PLUGIN destroys that fragment,
 * closes the drop-down and builds a freshly initialized fragment for the next show. The
 * constructor and the close branch initialize the fragment the same way, with the plugin context's
 * inflater and resources and the map view's default preferences. Back presses are passed to the
 * fragment.
 */
package com.galdetix.android.overwatchplugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;

import com.galdetix.android.dropdown.DropDownReceiver;
import com.galdetix.android.dropdown.a_2;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.overwatchplugin.ui.ParentFragment;
import com.galdetix.coremap.log.Log;

/**
 * Shows or closes the plugin drop-down for the two action strings below. A ParentFragment is built
 * in the constructor and a new one after each close, so a torn-down one is never shown again.
 */
public class OverWatchPluginDropDownReceiver extends DropDownReceiver implements
        a_2.b_2 {

    public static final String TAG = "OWDropDownReceiver";

    public static final String SHOW_PLUGIN = "com.galdetix.android.overwatchplugin.SHOW_PLUGIN";
    public static final String CLOSE_PLUGIN = "com.galdetix.android.overwatchplugin.CLOSE_PLUGIN";

    /**
     * Kept so the fragment rebuilt after each close gets the same context as the first one, since
     * onReceive's own context argument is not used.
     */
    private final Context pluginContext;
    /**
     * The default store of the map view's context, the same store the map component fills with its
     * defaults.
     */
    private SharedPreferences sharedPreferences;
    private ParentFragment parentFragment;

    private final MapView mapView;

    /**************************** CONSTRUCTOR *****************************/

    public OverWatchPluginDropDownReceiver(final MapView mapView,
            final Context context) {
        super(mapView);
        this.pluginContext = context;
        this.mapView = mapView;
        this.sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mapView.getContext());
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        parentFragment = new ParentFragment();
        parentFragment.initialize(context, mapView, inflater, context.getResources(), this.sharedPreferences);
    }

    /**************************** PUBLIC METHODS *****************************/

    public void disposeImpl() {
    }

    /**************************** INHERITED METHODS *****************************/

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "showing plugin drop down");

        // A broadcast without an action throws a NullPointerException here, because equals is
        // called on the result of getAction().
        if (intent.getAction().equals(SHOW_PLUGIN)) {
            this.setAssociationKey("OverWatchPreferences");
            this.showDropDown(parentFragment, 0.5, 1.0,
                    1.0, 0.5, false, false, this);
            this.setRetain(false);
        } else if (intent.getAction().equals(this.CLOSE_PLUGIN)) {
            // The fragment is torn down before the drop-down closes; the next SHOW_PLUGIN shows a
            // new one.
            parentFragment.onDestroy();
            closeDropDown();
            parentFragment = new ParentFragment();
            // Repeats the constructor's setup so the next SHOW_PLUGIN finds an initialized
            // fragment.
            parentFragment.initialize(pluginContext, mapView, (LayoutInflater) pluginContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE), pluginContext.getResources(), this.sharedPreferences);
        }
    }

    @Override
    public void onDropDownSelectionRemoved() {
    }

    @Override
    public void onDropDownVisible(final boolean v) {
    }

    @Override
    public void onDropDownSizeChanged(final double width, final double height) {
    }

    /**
     * Nothing happens here, so a drop-down closed some other way keeps its current fragment; only
     * CLOSE_PLUGIN destroys and replaces it.
     */
    @Override
    public void onDropDownClose() {
    }

    @Override
    protected boolean onBackButtonPressed() {
        // Every back press goes to the fragment, and true is returned whatever the fragment does
        // with it.
        parentFragment.handleBackPressed();
        return true;
    }

}
