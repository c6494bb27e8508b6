/*
 * Single-method callback that hands a confirmed bearing over as a double.
 */
package com.galdetix.android.overwatchplugin.objects;

public interface IBearingDialogCallback {
    void onBearingConfirmed(double bearing);
}
