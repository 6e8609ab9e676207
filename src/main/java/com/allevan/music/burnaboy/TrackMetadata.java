package com.allevan.music.burnaboy;

/**
 * A track's metadata: a SHOUTcast server's status of a live stream.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int currentListeners;
    /** 0 when the server is offline. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbps. */
    public int bitrate;
    public String songTitle = "";
    String stationName;

    /** The one shared instance for "nothing known". */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** "" when none. */
    public String getStationName() {
        return stationName != null ? stationName : "";
    }
}
