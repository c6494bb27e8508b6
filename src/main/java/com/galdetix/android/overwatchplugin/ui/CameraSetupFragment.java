/*
 * Edits the position and field-of-view settings that are sent to the board over SSH, and mirrors
 * them as a marker with a FOV wedge on the map. initialize must run first; it stores the
 * dependencies and sets the static cameraID and markerSourceClass. onCreateView then wires the
 * widgets and asks for the stored "camSA" values, and onParseStringArray loads them into the
 * seekbars, radio groups, newX strings and ow_* preferences. Placement comes from a map tap, the
 * self marker or the radio check, and each path feeds point and createCamera1.
 * commitCameraSAPosition sends the ten-value array and back() swaps ParentFragment into the
 * container.
 */
package com.galdetix.android.overwatchplugin.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import atak.core.az;
import atak.core.ud;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.ai;
import com.galdetix.android.maps.aj;
import com.galdetix.android.maps.am;
import com.galdetix.android.maps.ar;
import com.galdetix.android.maps.bd;
import com.galdetix.android.overwatchplugin.objects.IOnLocationUpdated;
import com.galdetix.android.overwatchplugin.objects.LocationManager;
import com.galdetix.android.overwatchplugin.objects.OverWatchConfs;
import com.galdetix.android.overwatchplugin.plugin.R;
import com.galdetix.android.overwatchplugin.utils.ISSHListener;
import com.galdetix.android.overwatchplugin.utils.OverWatchUtils;
import com.galdetix.android.overwatchplugin.utils.ssh.SSHUtil;
import com.galdetix.android.user.i_2;
import com.galdetix.android.video.b_2;
import com.galdetix.coremap.maps.coords.GeoPoint;
import com.galdetix.coremap.maps.coords.MGRSPoint;
import com.galdetix.map.CameraController;

import java.text.DecimalFormat;

/**
 * Acts as the ISSHListener for the "camSA" get and commit calls. Radio checks report to the
 * separate checkRadioListener, so the connection callbacks this class implements stay empty.
 */
public class CameraSetupFragment extends Fragment implements View.OnClickListener, ISSHListener ,IOnLocationUpdated {

    private static final String TAG = "CameraSetupFragment";
    /**
     * Static, so every instance reads the same location mode and FOV color. The radio-group
     * listeners write it, and commitCameraSAPosition reads it, not the loaded
     * newColor/newLocationMode, to build the array it sends.
     */
    private static final OverWatchConfs currentOverWatchPrefs = new OverWatchConfs();
    /**
     * Passed as the last argument of CameraController.c_2.c after every pan, both from
     * panZoomUpdate and from panZoomCommit.
     */
    private static final Double GSD_ZOOM_LEVEL = 0.1;
    /**
     * Set to this.getClass() in initialize and passed to persist in createCamera1. It is static
     * because createCamera1 is static.
     */
    static Class markerSourceClass;
    /**
     * Read from the "overwatch_camera_id" preference in initialize. The same string keys the
     * marker and, with "ow" appended, its video entry.
     */
    private static String cameraID;
    /**
     * Eight fixed decimals, used when the MGRS watcher fills the coordinate fields; for example
     * 34.5 is written as "34.50000000".
     */
    private DecimalFormat df = new DecimalFormat("0.00000000");
    RadioButton userBtn, twBtn, yellowBtn, cyanBtn, greenBtn, blueBtn;
    Button checkRadioBtn;
    ISSHListener checkRadioListener;
    TextView radioInfoValue, saMGRSValue, rangeValue, bearingValue, angleValue, alphaValue;
    EditText radioIPET;
    RadioGroup colorGroup, locationModeGroup;
    ScrollView cameraSetupScrollView;
    ProgressBar cameraSetupPB, saMGRSPB, radioInfoPB;
    SeekBar rangeSeekBar, bearingSeekBar, angleSeekBar, alphaSeekBar;
    LinearLayout mgrsContainer, fovContainer, radioContainer;
    /**
     * Passed unchanged to sendCheckRadioCommand as the radio type argument.
     */
    private String radioType = "tw";
    private SharedPreferences sharedPreferences;
    /**
     * Set only by checkRadioListener; true once a reply carries an MGRS line other than "MGRS: No
     * GPS Source", and then the marker is built at the radio's coordinates.
     */
    private boolean radioHasGPS = false;
    private Context pluginContext;
    private LayoutInflater pluginInflater;
    private Resources resources;
    private MapView mapView;
    private SSHUtil sshUtil;
    Button placeCamera1Btn, commitCamera1Btn;
    private Button autoPlaceCameraBtn, panToLocationBtn;
    private EditText latValue;
    private EditText lonValue;
    /**
     * Last chosen marker position. The seekbar and color listeners rebuild the marker only while
     * it is non-null, so edits before any placement just update the preferences and labels.
     */
    private GeoPoint point;
    /**
     * Packed color for the FOV, set by the color group and by checkRadioListener. It stays 0 until
     * one of them runs.
     */
    private int color;
    /**
     * String form of each value in the commit array. onParseStringArray fills them from the board,
     * the seekbars' onStopTrackingTouch refresh bearing, range, angle and alpha, and placement or
     * the radio check refresh lat and lon.
     */
    private String newLon, newLat, newBearing, newRange,
            newAngle, newColor, newAlpha, newLocationMode, newRadioIP, newUpdateRate;
    /**
     * Set by the manual-place button. While true, commit takes its position from the marker
     * instead of the location-mode branch.
     */
    private boolean isManual = false;
    private LinearLayout coordContainer, finalLatContainer, finalLonContainer, convertMGRSContainer,
            buttonContainer, positionContainer;
    private EditText mgrsValue;
    private TextView mgrsTV, latTV, lonTV, hasGPStv;
    /**
     * Latest self position from onLocationUpdated. Both stay null until the first update arrives.
     */
    private String selfLat, selfLon;

    public CameraSetupFragment() {
    }


    /**
     * Builds a new ParentFragment with the same dependencies and replaces this one in
     * cameraSetupFragmentContainer. The marker under cameraID is removed on the way out, so
     * leaving here, including after a failed connection, takes the placed marker off the map.
     */
    private void back() {
        ParentFragment parentFragment = new ParentFragment();
        parentFragment.initialize(pluginContext, mapView,
                pluginInflater, resources, sharedPreferences);
        // The same b() call also follows a handled placement tap and precedes back() in commit,
        // matching the a() calls made before placement starts.
        mapView.getMapEventDispatcher().b();
        am camera1Marker = mapView.getRootGroup().b(cameraID);

        if (camera1Marker != null)
            camera1Marker.removeFromGroup();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction =
                fragmentManager.beginTransaction();
        // The replacement runs when the transaction commits. Because this fragment is replaced
        // rather than removed, its onDestroy, and so the location unregister, comes from the
        // FragmentManager.
        fragmentTransaction.replace(R.id.cameraSetupFragmentContainer, parentFragment);
        fragmentTransaction.commit();

    }

    /**
     * Sends location, FOV settings, radio IP and update rate to the board, then returns to the
     * parent screen. Each rejected input shows a toast and returns without sending, keeping the
     * placed marker. isManual is cleared on success and on an invalid location.
     */
    private void commitCameraSAPosition() {
        // Looked up before any check, so the success path at the end can remove this same marker.
        am camera1 = mapView.getRootGroup().b(cameraID);
        // May be null here; it is passed through to sendCommitSAInfoCommand unchanged.
        String cameraURL = sharedPreferences.getString("ow_camera_url", null);
        if (isManual) {
            if (camera1 == null) {
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mapView.getContext(),
                                "Place your camera and fov first", Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            // A manual placement leaves an ar under cameraID. Any other kind falls back to the
            // board position last stored by onParseStringArray.
            if (camera1 instanceof ar) {
                point = ((ar) camera1).getPoint();
                newLon = String.valueOf(point.getLongitude());
                newLat = String.valueOf(point.getLatitude());

            } else {
                Log.d(TAG, "camera1 Does not exist");
                newLon = sharedPreferences.getString("ow_board_longitude", null);
                newLat = sharedPreferences.getString("ow_board_latitude", null);
            }

        }

        // Color and mode come from the shared static prefs, which track the radio groups, so a
        // board value in newColor is replaced by the current selection.
        newColor = currentOverWatchPrefs.getFovColor1();
        newLocationMode = currentOverWatchPrefs.getLocationMode();
        newRadioIP = radioIPET.getText().toString();
        // User mode passes whatever is in the IP field. Any other mode needs a non-empty IP that
        // OverWatchUtils accepts; for example "tw" with an empty field ends at the "Enter a valid
        // Radio IP" toast.
        if (currentOverWatchPrefs.getLocationMode().equals("user") || (!newRadioIP.equals("") && OverWatchUtils.isValidIpAddress(newRadioIP))) {
            // "none" is the token onParseStringArray skips when it later loads the IP back into
            // the field.
            if (newRadioIP.equals(""))
                newRadioIP = "none";
            // Picks the position source: manual uses the marker's point (newLat/newLon), tw uses
            // newLat/newLon from the radio check or an earlier step, and user mode reads the two
            // text fields.
            if (isManual) {
                if (OverWatchUtils.isValidLatitude(newLat) && OverWatchUtils.isValidLongitude(newLon)) {
                    // The order must match what onParseStringArray reads back: 0 lat, 1 lon, 2
                    // bearing, 3 range, 4 angle, 5 color, 6 alpha, 7 mode, 8 radio IP, 9 update
                    // rate.
                    String[] SAInfo = {newLat, newLon, newBearing, newRange, newAngle, newColor,
                            newAlpha, newLocationMode, newRadioIP, newUpdateRate};
                    // This fragment is the listener handed over, so its onCommitValuesStarted and
                    // onConnectionIssue are the callbacks tied to the commit.
                    sshUtil.sendCommitSAInfoCommand(cameraURL, this, "camSA", SAInfo);
                    // Pans only after validation, because panZoomCommit parses the strings with
                    // Double.parseDouble and has no checks of its own.
                    panZoomCommit(newLat, newLon, GSD_ZOOM_LEVEL);
                } else {
                    mapView.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mapView.getContext(),
                                    "Please enter a valid location", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Clearing the flag means the next commit uses the location-mode branch unless
                    // manual placement is chosen again.
                    isManual = false;
                    return;
                }
            } else {

                // In tw mode newLat/newLon are usually the radio's coordinates from
                // checkRadioListener. Without a GPS reply they keep whatever value they had
                // before, possibly null, and validation decides.
                if (currentOverWatchPrefs.getLocationMode().equals("tw")) {
                    if (OverWatchUtils.isValidLatitude(newLat) && OverWatchUtils.isValidLongitude(newLon)) {
                        String[] SAInfo = {newLat, newLon, newBearing, newRange, newAngle, newColor,
                                newAlpha, newLocationMode, newRadioIP, newUpdateRate};
                        sshUtil.sendCommitSAInfoCommand(cameraURL, this, "camSA", SAInfo);
                        panZoomCommit(newLat, newLon, GSD_ZOOM_LEVEL);
                    } else {
                        mapView.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mapView.getContext(),
                                        "Please enter a valid location", Toast.LENGTH_SHORT).show();
                            }
                        });
                        isManual = false;
                        return;
                    }

                } else {
                    // User mode reads the fields directly. Placement, auto placement and the MGRS
                    // watcher all write these fields, so they hold the latest choice from any of
                    // those paths.
                    String latValueString = latValue.getText().toString();
                    String lonValueString = lonValue.getText().toString();
                    if (OverWatchUtils.isValidLatitude(latValueString) && OverWatchUtils.isValidLongitude(lonValueString)) {
                        String[] SAInfo = {latValueString, lonValueString, newBearing, newRange,
                                newAngle, newColor, newAlpha, newLocationMode, newRadioIP, newUpdateRate};
                        sshUtil.sendCommitSAInfoCommand(cameraURL, this, "camSA", SAInfo);
                        panZoomCommit(latValueString, lonValueString, GSD_ZOOM_LEVEL);
                    } else {
                        mapView.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mapView.getContext(), "Please enter a valid location", Toast.LENGTH_SHORT).show();
                            }
                        });
                        isManual = false;
                        return;
                    }

                }

            }
        } else {
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mapView.getContext(),
                            "Enter a valid Radio IP", Toast.LENGTH_SHORT).show();
                }
            });
            // This exit keeps both isManual and the placed marker, so the user can correct the IP
            // and commit again.
            return;
        }
        // Reached only after a command was sent; the placed marker is removed with it.
        if (camera1 != null)
            camera1.removeFromGroup();
        isManual = false;
        // Runs before back(), which makes the same dispatcher call again as it leaves.
        mapView.getMapEventDispatcher().b();
        back();
    }

    /**
     * Static, so it relies on the static cameraID and markerSourceClass, both set in initialize. It creates
     * the marker only when none exists under cameraID, then creates or updates its FOV from the
     * stored ow_fov_* preferences.
     */
    private static void createCamera1(MapView mapView, SharedPreferences sharedPreferences, GeoPoint point, int color) {
        // Looks up with mapView.a, while the instance methods use getRootGroup().b. A null result
        // is the only case that builds a new marker and video entry.
        am cameraMarker = mapView.a(cameraID);
        {
            if (cameraMarker == null) {
                // The builder gets the position, a fixed type string, a title of "OverWatch-" plus
                // the device callsign, and cameraID as its UID.
                i_2.a_2 markerBuilder = new i_2.a_2(point);
                markerBuilder.g(false);
                markerBuilder.e(true);
                markerBuilder.a("b-m-p-s-p-loc");
                markerBuilder.e("OverWatch-" + mapView.getDeviceCallsign());
                markerBuilder.d(false);
                markerBuilder.b(cameraID);
                // Any entry whose e() equals cameraID + "ow" goes to ud.a().b before a new one
                // with that key is passed to ud.a().a below. Pref changes to URL, port or name
                // therefore reach the map on the next rebuild.
                for (b_2 existingConnection : ud.a().c()) {
                    if (existingConnection.e().equals(cameraID + "ow")) {
                        ud.a().b(existingConnection);
                        Log.d(TAG, "Connection exists remove it so we can make sure its up to date");
                    }
                }
                // Defaults apply only when a preference is missing; a stored empty string is used
                // as it is.
                String cameraURL = sharedPreferences.getString("ow_camera_url", "10.151.51.10");
                String cameraPort = sharedPreferences.getString("ow_camera_port", "8011");
                String cameraName = sharedPreferences.getString("ow_camera_name", "ow1");
                b_2 videoConnection = new b_2();
                videoConnection.c(cameraURL);
                videoConnection.a("OverWatchStream " + cameraName);
                videoConnection.d(0);
                videoConnection.a(true);
                videoConnection.c(0);
                videoConnection.a(b_2.a_2.f);
                // Integer.parseInt throws NumberFormatException when the stored port is not a
                // decimal integer, and that ends this method before the marker is built.
                videoConnection.b(Integer.parseInt(cameraPort));
                // The same cameraID + "ow" string is used as the key checked in the loop above and
                // stored on the marker as "videoUID". This ties the marker to its video entry.
                videoConnection.b(cameraID + "ow");

                markerBuilder.a("videoUID", cameraID + "ow");

                ud.a().a(videoConnection);

                // Only an ar gets the camera name as its title. The cast below still assumes an ar
                // in every case.
                cameraMarker = markerBuilder.a();
                if (cameraMarker instanceof ar) {
                    cameraMarker.setTitle(cameraName);

                }

            }

            ar marker = (ar) cameraMarker;
            // Read on every call, which is why the seekbars commit their preference before calling
            // here: the rebuilt marker shows the new value at once. Range, bearing and angle must
            // be integer strings; alpha is parsed as a double.
            int range = Integer.parseInt(sharedPreferences.getString("ow_fov_range", "400"));
            int bearing = Integer.parseInt(sharedPreferences.getString("ow_fov_bearing", "0"));
            int angle = Integer.parseInt(sharedPreferences.getString("ow_fov_angle", "70"));
            double alpha = Double.parseDouble(sharedPreferences.getString("ow_fov_alpha", "0.3"));
            {
                // The FOV is found under the marker's UID plus "-fov". An existing bd is updated
                // in place with the color and then with bearing, angle and range. Otherwise az.a
                // builds one with the RGBA array, where alpha comes from preferences.
                am existing = mapView.a(marker.getUID() + "-fov");
                // Split the packed RGB color into components in [0, 1)
                float red = (float) ((color & 0x00FF0000) >> 16) / 256.0f;
                // For Color.CYAN (0xFF00FFFF), red is 0 and green and blue are 255/256 ≈ 0.996.
                // The alpha byte is masked off, and the wedge's alpha comes from ow_fov_alpha
                // instead.
                float green = (float) ((color & 0x0000FF00) >> 8) / 256.0f;
                float blue = (float) ((color & 0x000000FF) >> 0) / 256.0f;
                if (existing instanceof bd) {
                    bd dmi = (bd) existing;
                    dmi.b(red, green, blue);
                    dmi.a(bearing, angle, range);
                } else {
                    az.a(marker, bearing, angle, range,
                            new float[]{red, green, blue, (float) alpha},
                            true);
                    cameraMarker = mapView.a(marker.getUID() + "-fov");
                }

                // The metadata mirrors the values just applied, including the color components as
                // doubles, so the persisted marker carries its FOV settings.
                marker.setMetaInteger("range", range);
                marker.setMetaInteger("azimuth", bearing);
                marker.setMetaInteger("fov", angle);
                marker.setMetaInteger("displayMagneticReference", 0);
                marker.setMetaDouble("fovAlpha", alpha);
                marker.setMetaDouble("fovRed", red);
                marker.setMetaDouble("fovGreen", green);
                marker.setMetaDouble("fovBlue", blue);
                // markerSourceClass is set in initialize, so initialize must run before any marker is
                // persisted here.
                marker.persist(mapView.getMapEventDispatcher(), null, markerSourceClass);
                Log.d(TAG, "created");


            }
        }
    }

    /**
     * The local cameraID comes from the same preference that initialize copies into the static
     * field. The tap's screen x and y are truncated to ints and handed to mapView.a, whose get()
     * becomes point.
     */
    private void handleCamera1Event(ai event) {
        String cameraID = sharedPreferences.getString("overwatch_camera_id", null);
        am camera1 = mapView.getRootGroup().b(cameraID);
        int x = (int) event.d().x;
        int y = (int) event.d().y;
        point = mapView.a(x, y).get();
        // An existing marker is moved and refreshed, which keeps its FOV and video entry. Only
        // when none exists is one created.
        if (camera1 != null) {
            ((ar) camera1).setPoint(point);
            camera1.refresh(mapView.getMapEventDispatcher(), null, this.getClass());

        } else {
            int color;
            // Uses newColor, the board's or the last committed name, rather than the color field.
            // "yellow", "cyan" and "blue" map to their Color constants, and anything else,
            // including "green" or null, gives green.
            switch (newColor) {
                case "yellow":
                    color = Color.YELLOW;
                    break;
                case "cyan":
                    color = Color.CYAN;
                    break;
                case "blue":
                    color = Color.BLUE;
                    break;
                default:
                    color = Color.GREEN;
            }
            createCamera1(mapView, sharedPreferences, point, color);
        }
        // Posted to the UI thread. Setting the lon field fires its watcher, which recomputes the
        // MGRS text and enables commit.
        setLatLonValues(String.valueOf(point.getLatitude()), String.valueOf(point.getLongitude()));
        // After a placement the MGRS, lat and lon fields stop being clickable or focusable.
        // Nothing in this class turns them back on, so later edits come from placements.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                mgrsValue.setClickable(false);
                mgrsValue.setFocusable(false);
                mgrsValue.setFocusableInTouchMode(false);
                latValue.setClickable(false);
                latValue.setFocusable(false);
                latValue.setFocusableInTouchMode(false);
                lonValue.setClickable(false);
                lonValue.setFocusable(false);
                lonValue.setFocusableInTouchMode(false);
            }
        });
        // Undoes the setSelected(true) done in placeCamera1 when placement started.
        placeCamera1Btn.setSelected(false);

    }

    private void handleCamera1EventAuto() {
        // Makes the same two dispatcher calls placeCamera1 makes before waiting for a tap. Here
        // the position comes straight from the self marker instead of a tap.
        mapView.getMapEventDispatcher().a();
        mapView.getMapEventDispatcher().a(false);
        String cameraID = sharedPreferences.getString("overwatch_camera_id", null);
        am camera1 = mapView.getRootGroup().b(cameraID);

        // The self marker's point is used, not selfLat/selfLon, so the marker follows the map's
        // own self position.
        point = mapView.getSelfMarker().getPoint();

        if (camera1 != null) {
            ((ar) camera1).setPoint(point);
            camera1.refresh(mapView.getMapEventDispatcher(), null, this.getClass());

        } else {
            int color;
            switch (newColor) {
                case "yellow":
                    color = Color.YELLOW;
                    break;
                case "cyan":
                    color = Color.CYAN;
                    break;
                case "blue":
                    color = Color.BLUE;
                    break;
                default:
                    color = Color.GREEN;
            }
            createCamera1(mapView, sharedPreferences, point, color);
        }
        // This second set of field values is posted after the one in placeCameraAtSelfPosition.
        // Posted runnables run in order, so these self-marker coordinates end up in the fields.
        setLatLonValues(String.valueOf(point.getLatitude()), String.valueOf(point.getLongitude()));
        mapView.post(new Runnable() {
            @Override
            public void run() {
                mgrsValue.setClickable(false);
                mgrsValue.setFocusable(false);
                mgrsValue.setFocusableInTouchMode(false);
                latValue.setClickable(false);
                latValue.setFocusable(false);
                latValue.setFocusableInTouchMode(false);
                lonValue.setClickable(false);
                lonValue.setFocusable(false);
                lonValue.setFocusableInTouchMode(false);
            }
        });
        placeCamera1Btn.setSelected(false);

    }

    /**
     * Both strings must be non-empty and pass the OverWatchUtils checks; otherwise the same toast
     * appears for either failure.
     */
    private void panZoomUpdate(Double GSDZoomLevel, String lat, String lon) {
        if (!lat.isEmpty() && !lon.isEmpty()) {
            if (OverWatchUtils.isValidLatitude(lat)
                    && OverWatchUtils.isValidLongitude(lon)) {
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops every character other than digits, '.' and '-' before parsing. For
                        // example "Latitude: 34.5" becomes "34.5", which matters because
                        // placeCameraAtSelfPosition passes the labels' text.
                        String numericLat = lat.replaceAll("[^-\\d.]+", "");
                        String numericLon = lon.replaceAll("[^-\\d.]+", "");
                        // Centres on the point first and then applies the zoom value, both through
                        // CameraController.c_2 on the map renderer.
                        CameraController.c_2.a(mapView.getRenderer3(),
                                new GeoPoint(Double.parseDouble(numericLat), Double.parseDouble(numericLon)), true);
                        CameraController.c_2.c(mapView.getRenderer3(), GSDZoomLevel, true);

                    }
                });
            } else
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mapView.getContext(),
                                "Please enter a valid location", Toast.LENGTH_SHORT).show();
                    }
                });

        } else
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mapView.getContext(),
                            "Please enter a valid location", Toast.LENGTH_SHORT).show();
                }
            });


    }

    /**
     * Marks the button selected and registers a one-time map listener. The next matching click or
     * press sets the position, so no marker exists until the user taps.
     */
    private void placeCamera1() {
        Log.d(TAG, "placing camera 1");
        placeCamera1Btn.setSelected(true);
        // Dispatcher calls made before registering, the same pair used in handleCamera1EventAuto.
        mapView.getMapEventDispatcher().a();
        mapView.getMapEventDispatcher().a(false);


        mapView.getMapEventDispatcher().a(new aj.a_2() {
            public void onMapEvent(ai event) {
                // Only these six event names are accepted, covering click, confirmed click and
                // press on both items and the bare map. Other events leave the listener waiting.
                if (event.a().equals("item_click")
                        || event.a().equals("item_confirmed_click")
                        || event.a().equals("item_press")
                        || event.a().equals("map_click")
                        || event.a().equals("map_confirmed_click")
                        || event.a().equals("map_press")) {
                    Log.d(TAG, "Map Interaction Detected");
                    handleCamera1Event(event);
                    // Runs after handling, matching the b() calls in commit and back(). The FOV
                    // controls are then shown so the wedge can be tuned.
                    mapView.getMapEventDispatcher().b();
                    fovContainer.setVisibility(View.VISIBLE);

                }
            }
        });

    }

    /**
     * Clears isManual, so commit takes its position from the mode branch. In user mode that branch
     * reads the fields, which end up holding the self marker's coordinates.
     */
    private void placeCameraAtSelfPosition() {
        setLatLonValues(selfLat, selfLon);
        isManual = false;
        handleCamera1EventAuto();
        // Pans using the labels' text, which carries "Latitude: " and "Longitude: " prefixes that
        // panZoomUpdate strips before parsing.
        panZoomUpdate(GSD_ZOOM_LEVEL, latTV.getText().toString(), lonTV.getText().toString());

        // Commit is enabled here without waiting for the lon watcher, since a position now exists.
        commitCamera1Btn.setEnabled(true);


        fovContainer.setVisibility(View.VISIBLE);

    }

    /**
     * Must be called before the view is created, since onCreateView and the listeners use these
     * fields. cameraID and markerSourceClass are static, so the last instance initialized sets them for
     * all.
     */
    public void initialize(final Context pluginContext, final MapView mapView, LayoutInflater pluginInflater, Resources resources, SharedPreferences sharedPreferences) {
        this.pluginContext = pluginContext;
        this.resources = resources;
        this.mapView = mapView;
        this.pluginInflater = pluginInflater;
        this.sharedPreferences = sharedPreferences;
        // This fragment is the SSHUtil's default listener. Radio checks pass checkRadioListener in
        // its place.
        this.sshUtil = new SSHUtil(this, sharedPreferences);
        cameraID = sharedPreferences.getString("overwatch_camera_id", null);

        // A separate listener for radio checks, so their results drive the radio widgets while the
        // fragment's own connection callbacks stay empty.
        this.checkRadioListener = new ISSHListener() {

            @Override
            public void onCheckConnectionFinished(String result) {
                // The reply is comma-separated: [0] is the status line, [1] the MGRS line, and [2]
                // and [3] the latitude and longitude. Only an inactive status can get by with a
                // single field.
                String[] response = result.split(",");
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        radioInfoValue.setText(response[0]);
                        // An inactive status paints the status red and shows "MGRS: No Radio
                        // Source" without reading any other field.
                        if (response[0].equals("Radio Status: INACTIVE")) {
                            radioInfoValue.setTextColor(Color.RED);
                            saMGRSValue.setText("MGRS: No Radio Source");
                            saMGRSValue.setVisibility(View.VISIBLE);
                            saMGRSPB.setVisibility(View.GONE);
                            radioHasGPS = false;
                        } else {
                            radioInfoValue.setTextColor(Color.GREEN);
                            radioInfoValue.setVisibility(View.VISIBLE);
                            radioInfoPB.setVisibility(View.GONE);
                            saMGRSValue.setText(response[1]);
                            // "MGRS: No GPS Source" marks a radio with no fix. Any other MGRS line
                            // means [2] and [3] are read as the radio's coordinates.
                            if (response[1].equals("MGRS: No GPS Source")) {
                                saMGRSValue.setTextColor(Color.RED);
                                radioHasGPS = false;
                            } else {
                                saMGRSValue.setTextColor(Color.GREEN);
                                // These become the position that commit sends in tw mode.
                                newLat = response[2];
                                newLon = response[3];
                                radioHasGPS = true;
                            }
                        }
                        // With a fix, the marker is built at the radio's position using the shared
                        // color choice, with unknown names falling back to green, and commit is
                        // enabled.
                        if (radioHasGPS) {
                            point = new GeoPoint(Double.parseDouble(newLat), Double.parseDouble(newLon));

                            switch (currentOverWatchPrefs.getFovColor1()) {
                                case "yellow":
                                    color = Color.YELLOW;
                                    break;
                                case "cyan":
                                    color = Color.CYAN;
                                    break;
                                case "blue":
                                    color = Color.BLUE;
                                    break;
                                case "green":
                                    color = Color.GREEN;
                                    break;
                                default:
                                    color = Color.GREEN;
                            }
                            createCamera1(mapView, sharedPreferences, point, color);
                            commitCamera1Btn.setEnabled(true);
                            fovContainer.setVisibility(View.VISIBLE);

                        } else
                            placeCamera1Btn.setVisibility(View.VISIBLE);
                        // Every outcome ends with both values shown and both progress bars hidden,
                        // reversing onCheckConnectionStarted.
                        saMGRSValue.setVisibility(View.VISIBLE);
                        saMGRSPB.setVisibility(View.GONE);
                        radioInfoValue.setVisibility(View.VISIBLE);
                        radioInfoPB.setVisibility(View.GONE);
                    }
                });

            }

            @Override
            public void onCheckConnectionStarted() {
                // Swaps the status and MGRS texts for their progress bars while the check runs.
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        radioInfoValue.setVisibility(View.GONE);
                        radioInfoPB.setVisibility(View.VISIBLE);
                        saMGRSValue.setVisibility(View.GONE);
                        saMGRSPB.setVisibility(View.VISIBLE);
                    }
                });

            }

            @Override
            public void onCheckCurrentOverWatchConfsFinished() {

            }

            @Override
            public void onCheckCurrentOverWatchConfsStarted() {

            }

            @Override
            public void onCommitValuesStarted(final String streamURL) {
            }

            @Override
            public void onScriptFail(final String errorMessage, final String currPortInfo) {
            }

            @Override
            public void onParseStringArray(String action, String[] responseArray) {

            }


            // A failed radio check only updates the status line and stays on this screen. The
            // fragment's own onConnectionIssue leaves the screen instead.
            @Override
            public void onConnectionIssue() {

                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        radioInfoValue.setText("Failed to Connect to Board");
                        radioInfoValue.setTextColor(Color.RED);
                        radioInfoValue.setVisibility(View.VISIBLE);
                        radioInfoPB.setVisibility(View.GONE);
                    }
                });


            }
        };
        // Set last. It is static, so the most recently initialized instance decides the class
        // every later persist uses.
        markerSourceClass = this.getClass();


    }

    @Override
    public void onClick(View v) {
        // Every button wired in onCreateView routes here by view id.
        switch (v.getId()) {
            case R.id.back:
                back();
                break;
            case R.id.checkRadioBtn:
                String modifiedRadioIP = radioIPET.getText().toString();
                // The radio check needs a non-empty IP that OverWatchUtils accepts, whatever the
                // location mode.
                if (modifiedRadioIP.equals("") || !OverWatchUtils.isValidIpAddress(modifiedRadioIP)) {
                    mapView.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mapView.getContext(),
                                    "Enter a valid IP for the Radio",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // Hidden while the check runs; checkRadioListener shows it again only when the
                    // radio reports no GPS.
                    placeCamera1Btn.setVisibility(View.GONE);
                    sshUtil.sendCheckRadioCommand(sharedPreferences, checkRadioListener,
                            modifiedRadioIP, this.radioType);
                }

                break;
            case R.id.commitCamera1:
                commitCameraSAPosition();
                break;
            case R.id.manually_place_cam_btn:
                // Set before placement so the following commit reads the marker's position.
                isManual = true;
                placeCamera1();
                break;
            case R.id.auto_place_cam_btn:
                placeCameraAtSelfPosition();
                break;
            case R.id.pan_btn:
                // Pans to the typed coordinates without moving the marker.
                panZoomUpdate(GSD_ZOOM_LEVEL, latValue.getText().toString(), lonValue.getText().toString());
                break;
        }
    }


    @Override
    public void onConnectionIssue() {
        // A board connection failure shows a toast and leaves the screen, which also removes the
        // placed marker.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mapView.getContext(),
                        "Could Not Connect to Board.", Toast.LENGTH_SHORT).show();
            }
        });
        back();

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registered by onCreateView: a closed screen is told no more.
        LocationManager.getInstance().unregisterLocationCallback(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,

                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Clears whatever the container already holds before this view is returned.
        if (container != null) {
            container.removeAllViews();
        }
        // Registered every time the view is created and unregistered in onDestroy. Updates feed
        // the self-position labels and selfLat/selfLon.
        LocationManager.getInstance().registerLocationCallback(this);
        // Inflated with the plugin's inflater from initialize, not the parameter, so the layout
        // resolves against the plugin's resources. There is no parent, so no layout params come
        // from the container.
        View v = pluginInflater.inflate(R.layout.camera_setup_fragment_view, null);
        cameraSetupPB = v.findViewById(R.id.cameraSetupProgressBar);
        cameraSetupScrollView = v.findViewById(R.id.scrollViewContainer);
        locationModeGroup = v.findViewById(R.id.locationMode_options);
        userBtn = v.findViewById(R.id.userMode);
        twBtn = v.findViewById(R.id.twMode);
        radioContainer = v.findViewById(R.id.radioContainer);
        radioInfoValue = v.findViewById(R.id.radioInfoValue);
        radioInfoPB = v.findViewById(R.id.radioInfoProgressBar);
        radioIPET = v.findViewById(R.id.radioIPValue);
        checkRadioBtn = v.findViewById(R.id.checkRadioBtn);
        saMGRSValue = v.findViewById(R.id.saMGRSValue);
        saMGRSPB = v.findViewById(R.id.saMGRSProgressBar);
        fovContainer = v.findViewById(R.id.fovContainer);
        colorGroup = v.findViewById(R.id.color_options);
        greenBtn = v.findViewById(R.id.green);
        cyanBtn = v.findViewById(R.id.cyan);
        yellowBtn = v.findViewById(R.id.yellow);
        blueBtn = v.findViewById(R.id.blue);
        rangeSeekBar = v.findViewById(R.id.rangeSeekBar);
        rangeValue = v.findViewById(R.id.rangeSeekBarValue);
        bearingSeekBar = v.findViewById(R.id.bearingSeekBar);
        bearingValue = v.findViewById(R.id.bearingSeekBarValue);
        angleSeekBar = v.findViewById(R.id.angleSeekBar);
        angleValue = v.findViewById(R.id.angleSeekBarValue);
        alphaSeekBar = v.findViewById(R.id.alphaSeekBar);
        alphaValue = v.findViewById(R.id.alphaSeekBarValue);
        mgrsContainer = v.findViewById(R.id.mgrsContainer);
        hasGPStv = v.findViewById(R.id.has_gps_tv);
        mgrsTV = v.findViewById(R.id.eud_mgrsTV);
        latTV = v.findViewById(R.id.eud_lat_tv);
        lonTV = v.findViewById(R.id.eud_lon_tv);
        positionContainer = v.findViewById(R.id.lat_lon_container);
        finalLatContainer = v.findViewById(R.id.final_lat_conatiner);
        finalLonContainer = v.findViewById(R.id.final_lon_conatiner);
        convertMGRSContainer = v.findViewById(R.id.mgrs_conatiner);
        buttonContainer = v.findViewById(R.id.btn_container);
        coordContainer = v.findViewById(R.id.coord_container);
        autoPlaceCameraBtn = v.findViewById(R.id.auto_place_cam_btn);
        panToLocationBtn = v.findViewById(R.id.pan_btn);
        latValue = v.findViewById(R.id.latET);
        lonValue = v.findViewById(R.id.lonET);
        mgrsValue = v.findViewById(R.id.mgrsET);
        Button backButton = v.findViewById(R.id.back);
        placeCamera1Btn = v.findViewById(R.id.manually_place_cam_btn);
        commitCamera1Btn = v.findViewById(R.id.commitCamera1);
        // All six buttons share this fragment's onClick.
        checkRadioBtn.setOnClickListener(this);
        backButton.setOnClickListener(this);
        placeCamera1Btn.setOnClickListener(this);
        commitCamera1Btn.setOnClickListener(this);
        autoPlaceCameraBtn.setOnClickListener(this);
        panToLocationBtn.setOnClickListener(this);
        // The lat watcher does nothing, so typing a latitude alone changes nothing until the lon
        // field changes too.
        latValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable modifiedLat) {
            }
        });
        lonValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable modifiedLon) {
                // Both values are read now, but the checks and widget changes run in a posted
                // runnable on the UI thread.
                String lat = latValue.getText().toString();
                String lon = lonValue.getText().toString();
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any non-empty pair enables commit and shows the FOV controls, even when
                        // the MGRS conversion below is skipped. Validity is checked again at
                        // commit.
                        if (!lat.isEmpty() && !lon.isEmpty()) {
                            // Skip the MGRS conversion while a lone "." or "-" is being typed
                            if ((lat.length() != 1 || (!lat.contains(".") && !lat.contains("-")))
                                    && (lon.length() != 1 || (!lon.contains(".") && !lon.contains("-")))
                                    && OverWatchUtils.isValidLatitude(lat)
                                    && OverWatchUtils.isValidLongitude(lon)) {
                                mgrsValue.setText(OverWatchUtils.getMGRS(lat, lon));
                            }
                            commitCamera1Btn.setEnabled(true);
                            fovContainer.setVisibility(View.VISIBLE);
                        } else
                            commitCamera1Btn.setEnabled(false);
                    }
                });

            }
        });
        mgrsValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Keeps letters and digits and uppercases them. For example "11s ku 12345 67890"
                // becomes "11SKU1234567890", 15 characters.
                String input = s.toString().replaceAll("[^a-zA-Z0-9]", "").toUpperCase();
                // Taken off while the text is handled, because the replacements below edit the
                // same Editable.
                mgrsValue.removeTextChangedListener(this);
                // A 15-character input is regrouped as 3, 2, 5 and 5 characters with spaces, 18 in
                // all, such as "11S KU 12345 67890".
                if (input.length() == 15) {

                    StringBuilder sb = new StringBuilder();
                    sb.append(input.substring(0, 3));
                    sb.append(' ');
                    sb.append(input.substring(3, 5));
                    sb.append(' ');
                    sb.append(input.substring(5, 10));
                    sb.append(' ');
                    sb.append(input.substring(10, 15));
                    mapView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The posted replace runs after the watcher is added back, so it fires
                            // this watcher again. On that second pass the text already equals the
                            // grouped form, and this check stops a further replace.
                            if (!sb.toString().equals(mgrsValue.getText().toString())) {
                                s.replace(0, s.length(), sb.toString());
                                mgrsValue.setSelection(sb.length());
                                // The coordinates come from the ungrouped input. They fill only
                                // empty fields, so typed values stay, and filling lon fires its
                                // watcher, which writes the MGRS text back.
                                double latlon[] = OverWatchUtils.getLatLonFromMGRS(input);
                                if (latValue.getText().toString().isEmpty())
                                    latValue.setText(df.format(latlon[0]));
                                if (lonValue.getText().toString().isEmpty())
                                    lonValue.setText(df.format(latlon[1]));
                            }
                        }
                    });

                } else if (mgrsValue.getText().toString().length() == 17) {
                    final String unformattedMGRS = input.replaceAll("\\s", "");
                    mapView.post(new Runnable() {
                        @Override
                        public void run() {
                            s.replace(0, s.length(), unformattedMGRS);
                            latValue.setText("");
                            lonValue.setText("");
                        }
                    });
                } else if (mgrsValue.getText().toString().length() != 18) {
                    mapView.post(new Runnable() {
                        @Override
                        public void run() {
                            latValue.setText("");
                            lonValue.setText("");
                        }
                    });
                }

                // Put back so the next edit is processed.
                mgrsValue.addTextChangedListener(this);
            }
        });


        String cameraURL = sharedPreferences.getString("ow_camera_url", null);
        // With no URL set, a toast is shown and back() is called. The listeners below are still
        // wired on this view.
        if (cameraURL == null) {
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mapView.getContext(), "Camera URL is not set up yet", Toast.LENGTH_SHORT).show();
                }
            });
            back();
        } else
            sshUtil.sendGetSAInfoCommand(this, "camSA", cameraURL);
        locationModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Writes the mode into the shared prefs and toggles the widgets: user shows the
                // coordinate entry, and tw shows the radio IP, check button and MGRS line. This
                // also fires when onParseStringArray checks a mode button.
                switch (checkedId) {
                    case R.id.userMode:
                        currentOverWatchPrefs.setLocationMode("user");
                        radioContainer.setVisibility(View.GONE);
                        checkRadioBtn.setVisibility(View.GONE);
                        mgrsContainer.setVisibility(View.GONE);
                        placeCamera1Btn.setVisibility(View.VISIBLE);
                        positionContainer.setVisibility(View.VISIBLE);
                        buttonContainer.setVisibility(View.VISIBLE);
                        finalLatContainer.setVisibility(View.VISIBLE);
                        finalLonContainer.setVisibility(View.VISIBLE);
                        convertMGRSContainer.setVisibility(View.VISIBLE);
                        panToLocationBtn.setVisibility(View.VISIBLE);
                        coordContainer.setVisibility(View.VISIBLE);

                        break;
                    case R.id.twMode:
                        currentOverWatchPrefs.setLocationMode("tw");
                        radioContainer.setVisibility(View.VISIBLE);
                        checkRadioBtn.setVisibility(View.VISIBLE);
                        mgrsContainer.setVisibility(View.VISIBLE);
                        placeCamera1Btn.setVisibility(View.GONE);
                        positionContainer.setVisibility(View.GONE);
                        buttonContainer.setVisibility(View.GONE);
                        finalLatContainer.setVisibility(View.GONE);
                        finalLonContainer.setVisibility(View.GONE);
                        convertMGRSContainer.setVisibility(View.GONE);
                        panToLocationBtn.setVisibility(View.GONE);
                        coordContainer.setVisibility(View.GONE);
                        break;
                }
            }
        });


        rangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on every progress change, including setProgress from onParseStringArray.
                // The label and ow_fov_range are updated, and if a position exists the marker is
                // rebuilt so createCamera1 reads the new range.
                am camera1 = mapView.getRootGroup().b(cameraID);

                rangeValue.setText(String.valueOf(progress));
                // commit() writes synchronously, so the value is stored before createCamera1 reads
                // it a few lines down.
                sharedPreferences.edit().putString("ow_fov_range", String.valueOf(progress)).commit();
                if (point != null) {
                    camera1.removeFromGroup();
                    createCamera1(mapView, sharedPreferences, point, color);
                } else
                    Log.d(TAG, "point is null");


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the end of a drag updates newRange. Programmatic changes leave it alone,
                // and onParseStringArray sets it directly.
                newRange = String.valueOf(seekBar.getProgress());
            }
        });
        angleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reads the id from preferences rather than the static field. Both come from the
                // same key.
                String cameraID = sharedPreferences.getString("overwatch_camera_id", null);
                am camera1 = mapView.getRootGroup().b(cameraID);

                angleValue.setText(String.valueOf(progress));
                sharedPreferences.edit().putString("ow_fov_angle", String.valueOf(progress)).commit();
                if (point != null) {
                    camera1.removeFromGroup();

                    createCamera1(mapView, sharedPreferences, point, color);
                } else
                    Log.d(TAG, "point is null");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                newAngle = String.valueOf(seekBar.getProgress());
            }
        });
        bearingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                am camera1 = mapView.getRootGroup().b(cameraID);

                bearingValue.setText(String.valueOf(progress));
                sharedPreferences.edit().putString("ow_fov_bearing", String.valueOf(progress)).commit();
                if (point != null) {
                    camera1.removeFromGroup();

                    createCamera1(mapView, sharedPreferences, point, color);
                } else
                    Log.d(TAG, "point is null");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                newBearing = String.valueOf(seekBar.getProgress());
            }
        });
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                am camera1 = mapView.getRootGroup().b(cameraID);

                // Progress is tenths of opacity; for example 3 becomes "0.3". onParseStringArray
                // converts back by multiplying by 10.
                alphaValue.setText(String.valueOf(progress / 10.0));
                sharedPreferences.edit().putString("ow_fov_alpha", String.valueOf(progress / 10.0)).commit();
                if (point != null) {
                    camera1.removeFromGroup();
                    createCamera1(mapView, sharedPreferences, point, color);
                } else
                    Log.d(TAG, "point is null");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The same tenths scale as the label, so a drag ending at 7 sends "0.7".
                newAlpha = String.valueOf(seekBar.getProgress() / 10.0);
            }
        });
        colorGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                am camera1 = mapView.getRootGroup().b(cameraID);
                // Starts at green so an unmatched id still leaves a color. Each matched id writes
                // its name to the shared prefs and its Color constant to the field.
                color = Color.GREEN;
                switch (checkedId) {
                    case R.id.green:
                        currentOverWatchPrefs.setFovColor1("green");
                        color = Color.GREEN;
                        break;
                    case R.id.cyan:
                        currentOverWatchPrefs.setFovColor1("cyan");
                        color = Color.CYAN;
                        break;
                    case R.id.yellow:
                        currentOverWatchPrefs.setFovColor1("yellow");
                        color = Color.YELLOW;
                        break;
                    case R.id.blue:
                        currentOverWatchPrefs.setFovColor1("blue");
                        color = Color.BLUE;
                        break;
                }
                // The rebuild uses the new color field. createCamera1 takes the RGB from it and
                // the alpha from ow_fov_alpha.
                if (point != null) {
                    camera1.removeFromGroup();
                    createCamera1(mapView, sharedPreferences, point, color);
                } else
                    Log.d(TAG, "point is null");
            }
        });

        return v;
    }

    @Override
    public void onLocationUpdated(String lat, String lon) {
        selfLat = lat;
        selfLon = lon;

        // Only the exact pair "0.00000000", "0.00000000" counts as no fix. Any other text, such as
        // "0.0", is shown as a position.
        if (selfLat.equals("0.00000000") && selfLon.equals("0.00000000")) {
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    hasGPStv.setTextColor(Color.parseColor("#FF0000"));
                    hasGPStv.setText("NO GPS");
                }
            });
        } else {
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    hasGPStv.setText("");
                    latTV.setText("Latitude: " + selfLat);
                    lonTV.setText("Longitude: " + selfLon);
                    // The MGRS label is computed from the same strings the labels show.
                    mgrsTV.setText("MGRS: " + OverWatchUtils.getMGRS(selfLat, selfLon));
                }
            });

        }


    }

    @Override
    public void onParseStringArray(final String action, final String[] args) {
        // Only the "camSA" action is handled. The widgets are loaded only for an 11-value reply.
        if (action.equals("camSA")) {
            if (args.length == 11) {
                try {

                    // A lat or lon that fails to parse is logged and the MGRS line is left as it
                    // was, while the remaining fields still load.
                    final String mgrsString = "MGRS: " + new MGRSPoint(Double.parseDouble(args[0]), Double.parseDouble(args[1])).toString();
                    mapView.post(new Runnable() {
                        @Override
                        public void run() {
                            saMGRSValue.setText(mgrsString);
                        }
                    });
                } catch (NumberFormatException exception) {
                    Log.d(TAG, "Lat Lon is not double");
                }
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Bearings above 359 are shown as 0; for example "360" sets the seekbar
                        // and label to 0.
                        if (Integer.parseInt(args[2]) > 359)
                            args[2] = "0";

                        // Each setProgress fires its seekbar listener, which stores the matching
                        // ow_fov_* preference and may rebuild the marker.
                        bearingSeekBar.setProgress(Integer.parseInt(args[2]));
                        bearingValue.setText(args[2]);
                        rangeSeekBar.setProgress(Integer.parseInt(args[3]));
                        rangeValue.setText(args[3]);
                        angleSeekBar.setProgress(Integer.parseInt(args[4]));
                        angleValue.setText(args[4]);
                        alphaSeekBar.setProgress((int) (Double.parseDouble(args[6]) * 10.0));
                        alphaValue.setText(args[6]);
                        // Checking a color button fires the color group listener, which updates
                        // the shared prefs and the color field. An unknown name leaves the buttons
                        // as they were.
                        switch (args[5]) {
                            case "green":
                                greenBtn.setChecked(true);
                                break;
                            case "cyan":
                                cyanBtn.setChecked(true);
                                break;
                            case "yellow":
                                yellowBtn.setChecked(true);
                                break;
                            case "blue":
                                blueBtn.setChecked(true);
                                break;
                        }
                        if (args[7].equals("user"))
                            userBtn.setChecked(true);
                        else if (args[7].equals("tw"))
                            twBtn.setChecked(true);
                        // "none" is the marker for no radio IP, the same token commit sends when
                        // the field is empty in user mode.
                        if (!args[8].equals("none"))
                            radioIPET.setText(args[8]);


                        // The setup form is shown and its progress bar hidden only here, after the
                        // values are loaded.
                        cameraSetupScrollView.setVisibility(View.VISIBLE);
                        cameraSetupPB.setVisibility(View.GONE);
                    }
                });

            }

            // These lines run for any camSA reply and read indices up to 9, so they need at least
            // ten values.
            newBearing = args[2];
            newRange = args[3];
            newAngle = args[4];
            newColor = args[5];
            newAlpha = args[6];
            newLocationMode = args[7];
            newRadioIP = args[8];
            newUpdateRate = args[9];
            // Saved under the keys createCamera1 reads, so markers built later use the board's
            // FOV.
            sharedPreferences.edit().putString("ow_fov_bearing", args[2])
                    .putString("ow_fov_range", args[3])
                    .putString("ow_fov_angle", args[4])
                    .putString("ow_fov_color", args[5])
                    .putString("ow_fov_alpha", args[6])
                    .putString("ow_location_mode", args[7])
                    .putString("ow_radio_ip", args[8])
                    .putString("ow_gps_update_rate", args[9]).commit();
            // The board position is saved for user mode or a full 11-value reply. Commit falls
            // back to these keys when a manual marker is not an ar.
            if (args[7].equals("user") || args.length == 11)
                sharedPreferences.edit().putString("ow_board_latitude", args[0])
                        .putString("ow_board_longitude", args[1]).commit();


        }
    }

    /**
     * Does no validation; every caller checks the strings with OverWatchUtils first, since
     * Double.parseDouble would throw on bad input.
     */
    private void panZoomCommit(String lat, String lon, Double gsd) {


        mapView.post(new Runnable() {
            @Override
            public void run() {
                CameraController.c_2.a(mapView.getRenderer3(), new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lon)), true);
                CameraController.c_2.c(mapView.getRenderer3(), gsd, true);
            }
        });


    }

    /**
     * Posted so it can be called off the UI thread. Setting lon fires its watcher, which
     * recomputes the MGRS text and enables commit.
     */
    private void setLatLonValues(final String latV, final String lonV) {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                latValue.setText(latV);
                lonValue.setText(lonV);
            }
        });


    }

    /**
     * Left empty because radio check results go to checkRadioListener.
     */
    @Override
    public void onCheckConnectionFinished(String result) {

    }


    @Override
    public void onCheckConnectionStarted() {


    }


    @Override
    public void onCheckCurrentOverWatchConfsFinished() {

    }

    @Override
    public void onCheckCurrentOverWatchConfsStarted() {

    }

    /**
     * Hides the form and shows the progress bar while a commit runs. back() follows in
     * commitCameraSAPosition.
     */
    @Override
    public void onCommitValuesStarted(final String currStreamURL) {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                cameraSetupScrollView.setVisibility(View.GONE);
                cameraSetupPB.setVisibility(View.VISIBLE);
            }
        });

    }


    @Override
    public void onScriptFail(final String errorMessage, final String currPortInfo) {
    }


}
