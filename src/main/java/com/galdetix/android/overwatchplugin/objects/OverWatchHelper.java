/*
 * Empty final class with no members; it cannot be subclassed.
 */
package com.galdetix.android.overwatchplugin.objects;

public final class OverWatchHelper {
}
