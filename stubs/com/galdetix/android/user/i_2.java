// Stand-in for the host map application's point placing tool (com.galdetix.android.user.i_2)
// and its marker builder (i_2.a_2).
package com.galdetix.android.user;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.ar;
import com.galdetix.coremap.maps.coords.GeoPoint;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Places points on the map.
 */
public final class i_2 {

    private i_2() {
    }

    /**
     * Builds a marker and puts it in the map's root group.
     */
    public static class a_2 {

        private final GeoPoint point;
        private String uid;
        private String type;
        private String callsign;
        private boolean showDetails;
        private boolean neverPersist;
        private boolean archive;
        private final Map<String, String> metadata = new LinkedHashMap<>();

        public a_2(GeoPoint point) {
            this.point = point;
        }

        /**
         * Whether the host opens the new marker's details (kept as metadata "showCotDetails").
         */
        public a_2 g(boolean showDetails) {
            this.showDetails = showDetails;
            return this;
        }

        /**
         * Whether the marker is kept out of the host's saved items (metadata "nevercot").
         */
        public a_2 e(boolean neverPersist) {
            this.neverPersist = neverPersist;
            return this;
        }

        /**
         * The marker type, e.g. "b-m-p-s-p-loc" (metadata "type").
         */
        public a_2 a(String type) {
            this.type = type;
            return this;
        }

        /**
         * The callsign, which is the marker's title.
         */
        public a_2 e(String callsign) {
            this.callsign = callsign;
            return this;
        }

        /**
         * Whether the marker is archived (metadata "archive").
         */
        public a_2 d(boolean archive) {
            this.archive = archive;
            return this;
        }

        /**
         * The marker UID; without one a random UID is used.
         */
        public a_2 b(String uid) {
            this.uid = uid;
            return this;
        }

        /**
         * A metadata string of the marker.
         */
        public a_2 a(String key, String value) {
            metadata.put(key, value);
            return this;
        }

        /**
         * Makes the marker and puts it on the map.
         */
        public ar a() {
            ar marker = new ar(uid != null ? uid : UUID.randomUUID().toString(), point);
            marker.setTitle(callsign);
            marker.setMetaString("type", type);
            marker.setMetaBoolean("showCotDetails", showDetails);
            marker.setMetaBoolean("nevercot", neverPersist);
            marker.setMetaBoolean("archive", archive);
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                marker.setMetaString(entry.getKey(), entry.getValue());
            }
            MapView.getMapView().getRootGroup().addItem(marker);
            return marker;
        }
    }
}
