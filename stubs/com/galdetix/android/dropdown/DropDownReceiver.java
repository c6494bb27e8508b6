// Stand-in for the host map application's DropDownReceiver: a broadcast receiver that shows a
// fragment in the host's drop-down panel (a_2).
package com.galdetix.android.dropdown;

import android.content.BroadcastReceiver;

import androidx.fragment.app.Fragment;

import com.galdetix.android.maps.MapView;

/**
 * Shows and closes its drop-down in the panel beside the map, and gets the back presses while
 * its drop-down is shown.
 */
public abstract class DropDownReceiver extends BroadcastReceiver {

    boolean retain;
    String associationKey;

    /**
     * @param mapView the map the host's drop-down panel sits beside
     */
    protected DropDownReceiver(MapView mapView) {
        super();
    }

    /**
     * The key of the tool preference page that belongs to this drop-down; the host's panel
     * opens that page from its settings button.
     */
    public void setAssociationKey(String key) {
        this.associationKey = key;
    }

    /**
     * Whether the fragment is kept (hidden) when the drop-down closes, so its state is there
     * the next time it shows; otherwise it is removed.
     */
    public void setRetain(boolean retain) {
        this.retain = retain;
    }

    /**
     * Shows the fragment in the panel, closing any other drop-down. The panel takes the given
     * fractions of the screen: width and height in landscape, then in portrait.
     *
     * @param ignoreBackButton whether back presses pass by this drop-down
     * @param switchable       whether another drop-down may take the panel (the stand-in's
     *                         panel shows one at a time, so a new one always does)
     */
    public void showDropDown(Fragment fragment, double landscapeWidth, double landscapeHeight,
            double portraitWidth, double portraitHeight, boolean ignoreBackButton,
            boolean switchable, a_2.b_2 listener) {
        a_2.getInstance().show(this, fragment, landscapeWidth, landscapeHeight, portraitWidth,
                portraitHeight, ignoreBackButton, listener);
    }

    /**
     * Closes this receiver's drop-down if it is shown.
     */
    public void closeDropDown() {
        a_2.getInstance().close(this);
    }

    /**
     * A back press while this drop-down is shown.
     *
     * @return true when handled; false closes the drop-down
     */
    protected boolean onBackButtonPressed() {
        return false;
    }
}
