// Stand-in for the host map application's own part that a run needs: its main activity, with
// the map, the tool bar, the drop-down panel beside the map, the tool preference pages, plug-in
// loading and the host's receivers (action bar toggle, contact list).
package com.galdetix.android.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.atak.plugins.impl.AbstractPlugin;
import com.atak.plugins.impl.AbstractPluginTool;
import com.atak.plugins.impl.PluginContextProvider;
import com.galdetix.android.dropdown.a_2;
import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.maps.MapView;
import com.galdetix.app.preferences.ToolsPreferenceFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's main screen: an action bar (one button per loaded plug-in's tool, and Settings,
 * which opens the tool preference page of the shown drop-down) above the map, the drop-down
 * panel beside the map, and a tool preference page over everything while one is open.
 * <ul>
 * <li>loadPlugin(lifecycle class name) builds the plug-in's lifecycle with the host's service
 * controller and starts it; unloadPlugins() stops them;</li>
 * <li>clickTool(name) clicks a tool's button, which sends the tool's action;</li>
 * <li>showToolPreferences(key) opens a registered tool preference page;</li>
 * <li>tapMap(x, y) taps the map (a "map_click" event);</li>
 * <li>onBackPressed() closes an open preference page, else goes to the shown drop-down.</li>
 * </ul>
 */
public class HostActivity extends FragmentActivity {

    public static final String TOGGLE_ACTIONBAR = "com.galdetix.android.tools.TOGGLE_ACTIONBAR";
    public static final String CONTACT_LIST = "mil.arl.atak.CONTACT_LIST";

    private LinearLayout actionBar;
    private MapView mapView;
    private a_2 dropDown;
    private FrameLayout preferencePanel;
    private Context pluginContext;
    private final Map<AbstractPlugin, Button> plugins = new LinkedHashMap<>();
    private final List<String> contactListFiles = new ArrayList<>();

    /**
     * Hands a plug-in its context and the map.
     */
    private final gov.tak.api.plugin.a_2 serviceController = new gov.tak.api.plugin.a_2() {
        @Override
        public <T> T getService(Class<T> serviceClass) {
            if (serviceClass == PluginContextProvider.class) {
                return serviceClass.cast((PluginContextProvider) () -> pluginContext);
            }
            if (serviceClass == MapView.class) {
                return serviceClass.cast(mapView);
            }
            return null;
        }
    };

    /**
     * Shows or hides the action bar.
     */
    private final BroadcastReceiver toggleActionBarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            actionBar.setVisibility(actionBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    };

    /**
     * A file to send to contacts: kept in the list of files waiting for their recipients.
     */
    private final BroadcastReceiver contactListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename = intent.getStringExtra("filename");
            if (filename != null) {
                contactListFiles.add(filename);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AtakBroadcast.init(this);
        // The plug-in gets its own context (its own theme) over this activity.
        pluginContext = new ContextThemeWrapper(this, 0);

        actionBar = new LinearLayout(this);
        actionBar.setOrientation(LinearLayout.HORIZONTAL);
        Button settings = new Button(this);
        settings.setText("Settings");
        settings.setOnClickListener(v -> {
            String key = dropDown.getAssociationKey();
            if (key != null) {
                showToolPreferences(key);
            }
        });
        actionBar.addView(settings);

        mapView = new MapView(this, actionBar);
        LinearLayout body = new LinearLayout(this);
        body.addView(mapView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        LinearLayout holder = new LinearLayout(this);
        holder.setVisibility(View.GONE);
        FrameLayout panel = new FrameLayout(this);
        panel.setId(View.generateViewId());
        panel.setBackgroundColor(Color.DKGRAY);
        holder.addView(panel);
        body.addView(holder);
        dropDown = new a_2(this, mapView, body, holder, panel);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(actionBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        column.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        preferencePanel = new FrameLayout(this);
        preferencePanel.setId(View.generateViewId());
        preferencePanel.setBackgroundColor(Color.DKGRAY);
        preferencePanel.setClickable(true);
        preferencePanel.setVisibility(View.GONE);

        FrameLayout root = new FrameLayout(this);
        root.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(preferencePanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        AtakBroadcast.getInstance().registerReceiver(toggleActionBarReceiver, new IntentFilter(TOGGLE_ACTIONBAR));
        AtakBroadcast.getInstance().registerReceiver(contactListReceiver, new IntentFilter(CONTACT_LIST));
    }

    @Override
    protected void onDestroy() {
        unloadPlugins();
        AtakBroadcast.getInstance().unregisterReceiver(toggleActionBarReceiver);
        AtakBroadcast.getInstance().unregisterReceiver(contactListReceiver);
        super.onDestroy();
    }

    public MapView getMapView() {
        return mapView;
    }

    /**
     * The drop-down panel beside the map.
     */
    public a_2 getDropDown() {
        return dropDown;
    }

    /**
     * The files the contact list was asked to send, oldest first.
     */
    public List<String> getContactListFiles() {
        return Collections.unmodifiableList(contactListFiles);
    }

    /**
     * Loads a plug-in: builds its lifecycle class with the host's service controller, starts it
     * (its map component is created) and puts its tool on the action bar.
     */
    public AbstractPlugin loadPlugin(String lifecycleClassName) throws ReflectiveOperationException {
        AbstractPlugin plugin = (AbstractPlugin) Class.forName(lifecycleClassName)
                .getConstructor(gov.tak.api.plugin.a_2.class).newInstance(serviceController);
        plugin.onStart();
        AbstractPluginTool tool = plugin.getTool();
        Button button = new Button(this);
        button.setText(tool.getName());
        Drawable icon = tool.getIcon();
        if (icon != null) {
            icon.setBounds(0, 0, 40, 40);
            button.setCompoundDrawables(icon, null, null, null);
        }
        button.setOnClickListener(v -> tool.onClick());
        actionBar.addView(button, 0);
        plugins.put(plugin, button);
        return plugin;
    }

    /**
     * Stops every loaded plug-in (its map component is destroyed) and takes its tool off the
     * action bar.
     */
    public void unloadPlugins() {
        for (Map.Entry<AbstractPlugin, Button> entry : plugins.entrySet()) {
            entry.getKey().onStop();
            actionBar.removeView(entry.getValue());
        }
        plugins.clear();
    }

    /**
     * Clicks the tool with this name on the action bar.
     *
     * @return false when no loaded tool has the name
     */
    public boolean clickTool(String name) {
        for (Map.Entry<AbstractPlugin, Button> entry : plugins.entrySet()) {
            if (entry.getKey().getTool().getName().equals(name)) {
                return entry.getValue().performClick();
            }
        }
        return false;
    }

    /**
     * Opens the tool preference page registered under the key over the screen.
     *
     * @return false when no page has the key
     */
    @SuppressWarnings("deprecation")
    public boolean showToolPreferences(String key) {
        ToolsPreferenceFragment.a_2 page = ToolsPreferenceFragment.getPages().get(key);
        if (page == null) {
            return false;
        }
        getFragmentManager().beginTransaction().replace(preferencePanel.getId(), page.getFragment()).commit();
        getFragmentManager().executePendingTransactions();
        preferencePanel.setVisibility(View.VISIBLE);
        setTitle(page.getTitle());
        return true;
    }

    /**
     * Taps the map at a pixel of the map view: a touch down and up there.
     */
    public void tapMap(float x, float y) {
        long time = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0);
        mapView.dispatchTouchEvent(down);
        mapView.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /**
     * An open preference page closes; otherwise the shown drop-down gets the press; with
     * neither, the activity's own back handling runs.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        if (preferencePanel.getVisibility() == View.VISIBLE) {
            android.app.Fragment page = getFragmentManager().findFragmentById(preferencePanel.getId());
            if (page != null) {
                getFragmentManager().beginTransaction().remove(page).commit();
                getFragmentManager().executePendingTransactions();
            }
            preferencePanel.setVisibility(View.GONE);
            setTitle(getApplicationInfo().loadLabel(getPackageManager()));
            return;
        }
        if (!dropDown.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
