package com.allevan.music.burnaboy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's SHOUTcast server for its status: /7.html on the stream's host and port,
 * whose body is "current listeners,status,peak,max,unique listeners,bitrate,song title"; the
 * station name is the stream's icy-name header. Reports the status with onMetadata; an answer it
 * can't read with onError(stream URI, -1), a server it can't reach with onError(stream URI, -2),
 * either then with onMetadata(null).
 */
class MetadataFetchTask extends MetadataTask<String> {

    /** Receives a fetch's outcome: the metadata, or the stream URI and an error code. */
    interface Listener {
        void onMetadata(TrackMetadata metadata);

        void onError(String uri, int errorCode);
    }

    private final Listener listener;
    private String streamUri;
    private int errorCode = -1;

    MetadataFetchTask(Listener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        streamUri = uris[0];
        try {
            URL stream = new URL(uris[0]);
            String[] fields = Playlist.readText(open(new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html"), true).getInputStream())
                    .replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                return null;
            }
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            try {
                HttpURLConnection connection = open(stream, false);
                metadata.stationName = connection.getHeaderField("icy-name");
                connection.disconnect();
            } catch (IOException e) {
                // A full or silent stream: the status stays, with no station name.
            }
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        } catch (IOException e) {
            errorCode = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(streamUri, errorCode);
        }
        listener.onMetadata(metadata);
    }

    private static HttpURLConnection open(URL url, boolean asBrowser) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        if (asBrowser) {
            // SHOUTcast servers give their status page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        return connection;
    }
}
