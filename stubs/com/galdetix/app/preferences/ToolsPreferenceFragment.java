// Stand-in for the host map application's ToolsPreferenceFragment (the host's list of tool
// preference pages) and its entry (ToolsPreferenceFragment.a_2).
package com.galdetix.app.preferences;

import android.graphics.drawable.Drawable;
import android.preference.PreferenceFragment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the tool preference pages plug-ins register, by key; the host activity shows one by
 * its key.
 */
public final class ToolsPreferenceFragment {

    private static final Map<String, a_2> pages = new LinkedHashMap<>();

    private ToolsPreferenceFragment() {
    }

    /**
     * Registers a page; one registered before under the same key is replaced.
     */
    public static synchronized void b(a_2 page) {
        pages.put(page.getKey(), page);
    }

    /**
     * The registered pages by key.
     */
    public static synchronized Map<String, a_2> getPages() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(pages));
    }

    /**
     * A tool preference page: title, summary, key, icon and the fragment that shows it.
     */
    public static class a_2 {

        private final String title;
        private final String summary;
        private final String key;
        private final Drawable icon;
        private final PreferenceFragment fragment;

        public a_2(String title, String summary, String key, Drawable icon, PreferenceFragment fragment) {
            this.title = title;
            this.summary = summary;
            this.key = key;
            this.icon = icon;
            this.fragment = fragment;
        }

        public String getTitle() {
            return title;
        }

        public String getSummary() {
            return summary;
        }

        public String getKey() {
            return key;
        }

        public Drawable getIcon() {
            return icon;
        }

        public PreferenceFragment getFragment() {
            return fragment;
        }
    }
}
