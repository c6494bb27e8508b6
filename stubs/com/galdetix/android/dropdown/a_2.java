// Stand-in for the host map application's drop-down (com.galdetix.android.dropdown.a_2): the
// panel beside the map where a DropDownReceiver shows its fragment, and the panel's state
// listener (a_2.b_2).
package com.galdetix.android.dropdown;

import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

/**
 * The host's drop-down panel: one drop-down at a time, on the right of the map in landscape and
 * below it in portrait, sized by the fractions the receiver gives. The host activity makes it.
 */
public class a_2 {

    /**
     * Told about the drop-down's state.
     */
    public interface b_2 {
        void onDropDownSelectionRemoved();

        void onDropDownVisible(boolean visible);

        void onDropDownSizeChanged(double width, double height);

        void onDropDownClose();
    }

    private static a_2 instance;

    private final FragmentActivity activity;
    private final View mapView;
    private final LinearLayout body;
    private final LinearLayout holder;
    private final FrameLayout panel;
    private DropDownReceiver receiver;
    private Fragment fragment;
    private boolean ignoreBackButton;
    private b_2 listener;

    /**
     * @param mapView the map, a child of {@code body} before {@code holder}
     * @param body    a LinearLayout holding the map and the panel
     * @param holder  the panel's holder, a LinearLayout in {@code body}
     * @param panel   the panel (with an id), the holder's only child
     */
    public a_2(FragmentActivity activity, View mapView, LinearLayout body, LinearLayout holder, FrameLayout panel) {
        this.activity = activity;
        this.mapView = mapView;
        this.body = body;
        this.holder = holder;
        this.panel = panel;
        instance = this;
    }

    /**
     * The host's drop-down panel.
     */
    static a_2 getInstance() {
        return instance;
    }

    /**
     * Whether a drop-down is shown.
     */
    public boolean isOpen() {
        return receiver != null;
    }

    /**
     * The tool preference key the shown drop-down's receiver gave (setAssociationKey), or null.
     */
    public String getAssociationKey() {
        return receiver != null ? receiver.associationKey : null;
    }

    void show(DropDownReceiver newReceiver, Fragment newFragment, double landscapeWidth,
            double landscapeHeight, double portraitWidth, double portraitHeight,
            boolean ignoreBack, b_2 newListener) {
        if (receiver != null && (receiver != newReceiver || fragment != newFragment)) {
            close(receiver);
        }
        boolean landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        double width = landscape ? landscapeWidth : portraitWidth;
        double height = landscape ? landscapeHeight : portraitHeight;
        // Along the body the panel takes its share from the map; across it, its share of the
        // holder.
        double along = landscape ? width : height;
        double across = landscape ? height : width;
        body.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        holder.setOrientation(landscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        mapView.setLayoutParams(landscape
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) (1 - along))
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, (float) (1 - along)));
        holder.setLayoutParams(landscape
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) along)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, (float) along));
        holder.setWeightSum(1f);
        panel.setLayoutParams(landscape
                ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, (float) across)
                : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) across));
        holder.setVisibility(View.VISIBLE);

        if (fragment != newFragment) {
            // A fragment its receiver retained is still added, only hidden.
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            if (newFragment.isAdded()) {
                transaction.show(newFragment);
            } else {
                transaction.add(panel.getId(), newFragment);
            }
            transaction.commitNowAllowingStateLoss();
        }
        receiver = newReceiver;
        fragment = newFragment;
        ignoreBackButton = ignoreBack;
        listener = newListener;
        if (listener != null) {
            listener.onDropDownSizeChanged(width, height);
            listener.onDropDownVisible(true);
        }
    }

    /**
     * Closes the receiver's drop-down, if it is the one shown: the fragment is removed (only
     * hidden when the receiver retains it) and the panel hidden.
     */
    void close(DropDownReceiver closing) {
        if (receiver == null || receiver != closing) {
            return;
        }
        Fragment closed = fragment;
        b_2 closedListener = listener;
        receiver = null;
        fragment = null;
        listener = null;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (closing.retain) {
            transaction.hide(closed);
        } else {
            transaction.remove(closed);
        }
        transaction.commitNowAllowingStateLoss();
        holder.setVisibility(View.GONE);
        if (closedListener != null) {
            closedListener.onDropDownVisible(false);
            closedListener.onDropDownClose();
        }
    }

    /**
     * A back press for the shown drop-down: its receiver handles it first; when it does not, the
     * drop-down closes.
     *
     * @return false when no drop-down takes back presses (none shown, or it ignores them)
     */
    public boolean onBackPressed() {
        if (receiver == null || ignoreBackButton) {
            return false;
        }
        DropDownReceiver shown = receiver;
        if (!shown.onBackButtonPressed()) {
            close(shown);
        }
        return true;
    }
}
