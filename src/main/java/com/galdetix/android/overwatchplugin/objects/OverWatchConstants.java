/*
 * Defines string constants used as keys, most of them built by prefixing PRODUCT, plus two default
 * values and two boolean values. Because PRODUCT is "ow", VIDEO_PORT_1 resolves to "ow_video_port"
 * and FOV_ALPHA to "ow_fov_alpha". Several keys, among them MOTION_DETECTED, the COT_ and
 * OVERWATCH_ keys, the RES_ keys and the EVENT_ keys, carry no prefix and stay unchanged if
 * PRODUCT changes. The class holds no state or behaviour.
 */
package com.galdetix.android.overwatchplugin.objects;

public class OverWatchConstants {
	/**
	 * Changing this value renames every prefixed constant below at once; the unprefixed ones keep
	 * their strings.
	 */
	public static final String PRODUCT = "ow";
	public static final String VIDEO_PORT_1 = PRODUCT + "_video_port";
	public static final String CALLSIGN = PRODUCT + "_board_name";

	public static final String FOV_ALPHA = PRODUCT + "_fov_alpha";
	public static final String FOV_COLOR = PRODUCT + "_fov_color";

	public static final String MOTION_MARKER = PRODUCT + "_motion_marker";
	public static final String MOTION_DETECTION = PRODUCT + "_motion_detection";
	/**
	 * Unlike the two keys above, this string has no PRODUCT prefix.
	 */
	public static final String MOTION_DETECTED = "motion_detected";

	public static final String LTE_NOTIFICATION1 = PRODUCT + "_lte_notification1";
	public static final String AUTH_DHCP = PRODUCT + "_authoritative_dhcp";
	public static final String LOCATION_MODE = PRODUCT + "_location_mode";
	public static final String GATEWAY = PRODUCT + "_gateway";

	/**
	 * Written without spaces around +, but built the same way, giving "ow_publish_atak".
	 */
	public static final String PUBLISH_ATAK = PRODUCT+ "_publish_atak";


	public static final String FOV_ANGLE = PRODUCT + "_fov_angle";
	public static final String FOV_RANGE = PRODUCT + "_fov_range";
	public static final String FOV_BEARING = PRODUCT + "_fov_bearing";
	public static final String VIBRATION_SUPPORTED = "vibration_supported";
	public static final String ATAK_UDP_GROUP = PRODUCT + "_atak_udp_group";
	public static final String ATAK_UDP_PORT = PRODUCT + "_atak_udp_port";
	public static final String BOARD_IP = PRODUCT + "_board_ip";
	public static final String MULTICAST = PRODUCT + "_multicast";
	public static final String UNICAST = PRODUCT + "_unicast";
	public static final String NETMASK = PRODUCT + "_netmask";

	public static final String BOARD_LONGITUDE = PRODUCT+ "_board_longitude";
	public static final String BOARD_LATITUDE = PRODUCT+ "_board_latitude";



	/**
	 * Keys in this group follow the same pattern; for example, TCP_INTERVAL is "ow_tcp_interval".
	 */
	public static final String ATAK_TCP_PORT = PRODUCT + "_atak_tcp_port";
	public static final String UDP_INTERVAL = PRODUCT + "_udp_interval";
	public static final String TCP_INTERVAL = PRODUCT + "_tcp_interval";

	public static final String STREAM_FRAMERATE  = PRODUCT + "_stream_framerate";
	public static final String STREAM_QUALITY = PRODUCT + "_stream_quality";
	public static final String STREAM_THRESHOLD= PRODUCT + "_stream_threshold";

	public static final String COT_MULTICAST_GROUP = "cot_multicast_group";
	/**
	 * Defaults are given as strings, the port included, each placed next to the key it pairs with.
	 */
	public static final String COT_MULTICAST_GROUP_DEFAULT = "239.2.3.1";
	public static final String COT_MULTICAST_PORT = "cot_multicast_port";
	public static final String COT_MULTICAST_PORT_DEFAULT = "6969";



	/**
	 * OVERWATCH_UDP_SA_GROUP and OVERWATCH_UDP_SA_PORT below skip the prefix, unlike the four keys
	 * before them.
	 */
	public static final String NOTIFICATION_PORT = PRODUCT+ "_notification_port";
	public static final String UDP_MOTION_PORT = PRODUCT+ "_udp_motion_port";
	public static final String UDP_MOTION_GROUP = PRODUCT+ "_udp_motion_group";
	public static final String TCP_MOTION_PORT = PRODUCT+ "_tcp_motion_port";
	public static final String OVERWATCH_UDP_SA_GROUP = "overwatch_udp_sa_group";
	public static final String OVERWATCH_UDP_SA_PORT = "overwatch_udp_sa_port";

	public static final String GPS_UPDATE_RATE = PRODUCT + "_gps_update_rate";
	public static final String TIMEOUT = PRODUCT + "_timeout";


	public static final String GATEWAY_INPUT_TOGGLED = "gateway_input_toggled";
	/**
	 * Each boolean constant pairs by name with the string key above it, and both are true.
	 */
	public static final boolean GATEWAY_INPUT_TOGGLED_VALUE = true;
	public static final String NETMASK_INPUT_MANUAL = "netmask_input_manual";
	public static final boolean NETMASK_INPUT_MANUAL_VALUE = true;

	public static final String PUBLISH_MCH = PRODUCT+ "_publish_mch";


	/**
	 * This key is in mixed case, so it reads "ow_lastIpAddress", and string comparison is
	 * case-sensitive.
	 */
	public static final String LAST_IP_ADDRESS = PRODUCT + "_lastIpAddress";
	public static final String INPUT_CONNECT_STRING = PRODUCT+ "_input_connect_string";
	public static final String CAMERA_PORT = PRODUCT+ "_camera_port";
	public static final String CAMERA_NAME = PRODUCT+ "_camera_name";
	public static final String CAMERA_LABEL = PRODUCT+ "_camera_label";
	public static final String CAMERA_URL = PRODUCT+ "_camera_url";

	public static final String OVERWATCH_PLAYBACK_SPEED = "overwatch_playback_speed";
	public static final String OVERWATCH_CAMERA_ID = "overwatch_camera_id";

	/**
	 * The constant's name differs from its string: it holds "overwatch_selected_camera_number",
	 * with no PRODUCT prefix.
	 */
	public static final String SELECTED_CAMERA_NUMBER = "overwatch_selected_camera_number";

	public static final String LAST_SELECTED_FEED_UID = "overwatch_last_selected_uid";
	public static final String RADIO_CONNECTION_STATUS = PRODUCT + "_radio_connection_status";
	public static final String RADIO_LAT_LON = PRODUCT + "_radio_lat_lon";
	public static final String RADIO_IP = PRODUCT + "_radio_ip";
	/**
	 * RES_HEIGHT_VALUE and RES_HEIGHT are separate keys whose strings differ only by the "_value"
	 * suffix; the same holds for the width keys.
	 */
	public static final String RES_HEIGHT_VALUE = "res_height_value";
	public static final String RES_WIDTH_VALUE = "res_width_value";

	public static final String RES_HEIGHT = "res_height";
	public static final String RES_WIDTH = "res_width";

	public static final String NOISE_LEVEL = PRODUCT + "_noise_level";

	public static final String EVENT_START = "event_start";
	public static final String EVENT_END = "event_end";



}
