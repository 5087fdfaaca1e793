package com.mivorio.dev663676.app661982;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, its shuffle and repeat modes, and the metadata
 * its playlist file keeps. {@code id} is the playlist's identity; {@code folder} is the asset
 * sub-folder its asset tracks live in.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the current track moves on: a user's request, or the end of the track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Where a playlist came from: built from a screen's track arrays. */
    public enum PlaylistSource { AUTOMATIC }

    private static final Random random = new Random();

    public String id;
    public String title;
    public String folder;
    public String artist;
    public String imageUrl;
    public String album;
    public String genre;
    public String description;
    public String author;
    public boolean connectionRequired;
    public boolean autoPlay;
    public boolean continuous;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player state kept with the playlist; never null. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * True when some entry of the screen's arrays is of an expandable type (a feed that the
     * playlist manager expands into its episodes).
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioSource.valueOf(types[i].trim()) == AudioSource.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called right before {@link #matches(Playlist)}; the comparison needs no shared state.
     */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index >= 0 && index == currentIndex;
    }

    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the previous track; from the first (or none) it wraps to the last.
     */
    public void movePrevious() {
        if (items.isEmpty()) {
            return;
        }
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
    }

    /**
     * Moves to the next track. A completed track stays current under ONE_TRACK. Past the last
     * track a manual move and ALL_TRACKS wrap to the first; a completed last track otherwise
     * leaves no current track (-1), so playback ends.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return;
        }
        int next = currentIndex + 1;
        if (next >= items.size()) {
            next = (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
        }
        currentIndex = next;
    }

    /**
     * Puts the tracks in a random order; the current item stays current.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        currentIndex = current != null ? items.indexOf(current) : -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same identity and the same tracks, in any order.
     */
    public boolean matches(Playlist other) {
        if (!isSamePlaylist(other) || other.items.size() != items.size()) {
            return false;
        }
        List<String> mine = urls();
        List<String> theirs = other.urls();
        Collections.sort(mine);
        Collections.sort(theirs);
        return mine.equals(theirs);
    }

    /**
     * The same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        return other != null && urls().equals(other.urls());
    }

    private List<String> urls() {
        List<String> urls = new ArrayList<>();
        for (AudioItem item : items) {
            urls.add(item.url != null ? item.url : "");
        }
        return urls;
    }


    /**
     * Builds a playlist from a screen's four parallel track arrays. {@link #build()} fetches every
     * entry of an expandable type (a podcast feed) over HTTP and puts its episodes in its place,
     * so for such arrays it runs on a worker thread; {@link #cancel()} may come from any thread.
     */
    public static class PlaylistBuilder {
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;

        /** Becomes the playlist's id; the part before "/" names its asset folder. */
        public String storageKey;
        public String ownerClass;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String artist;
        public String imageUrl;
        public String album;
        public String genre;
        public String description;
        public String author;
        public boolean connectionRequired;
        public boolean autoPlay;
        public boolean continuous;

        private final List<String[]> entries = new ArrayList<>();
        private volatile int state = PENDING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        /**
         * A builder for a screen's playlist; the tracks come from {@link #addTracks}.
         */
        public PlaylistBuilder(Context context) {
        }

        /**
         * A builder that keeps a seed playlist's identity, so the built playlist is the same one.
         */
        public PlaylistBuilder(String id, String title) {
            this.storageKey = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions, int types) {
            return addTracks(context.getResources().getStringArray(files),
                    context.getResources().getStringArray(titles),
                    context.getResources().getStringArray(descriptions),
                    context.getResources().getStringArray(types));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] { files[i],
                        i < titles.length ? titles[i] : null,
                        i < descriptions.length ? descriptions[i] : null,
                        i < types.length ? types[i].trim() : AudioSource.REMOTE.name() });
            }
            return this;
        }

        /**
         * Returns the playlist, or null when a feed could not be fetched or read, or after
         * {@link #cancel()}.
         */
        public Playlist build() {
            state = RUNNING;
            try {
                List<AudioItem> items = new ArrayList<>();
                for (String[] entry : entries) {
                    AudioSource type = AudioSource.valueOf(entry[3]);
                    if (type == AudioSource.FEED) {
                        items.addAll(fetchEpisodes(entry[0]));
                    } else {
                        items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                    }
                    if (cancelled) {
                        return null;
                    }
                }
                Playlist playlist = new Playlist(items);
                playlist.id = storageKey;
                playlist.folder = storageKey != null && storageKey.indexOf('/') > 0
                        ? storageKey.substring(0, storageKey.indexOf('/')) : null;
                playlist.title = title;
                playlist.artist = artist;
                playlist.imageUrl = imageUrl;
                playlist.album = album;
                playlist.genre = genre;
                playlist.description = description;
                playlist.author = author;
                playlist.connectionRequired = connectionRequired;
                playlist.autoPlay = autoPlay;
                playlist.continuous = continuous;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                return playlist;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                state = DONE;
            }
        }

        /**
         * Reads an RSS feed's items: title, description and enclosure URL, as remote tracks.
         */
        private List<AudioItem> fetchEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection = conn;
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            List<AudioItem> episodes = new ArrayList<>();
            try {
                if (cancelled) {
                    return episodes;
                }
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed " + feedUrl + ": HTTP " + conn.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(conn.getInputStream(), null);
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        episode = new AudioItem(null, null, null, AudioSource.REMOTE);
                    } else if (event == XmlPullParser.START_TAG && episode != null) {
                        if ("title".equals(name)) {
                            episode.title = parser.nextText().trim();
                        } else if ("description".equals(name)) {
                            episode.description = parser.nextText().trim();
                        } else if ("enclosure".equals(name)) {
                            episode.url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        if (episode != null && !TextUtils.isEmpty(episode.url)) {
                            episodes.add(episode);
                        }
                        episode = null;
                    }
                }
                return episodes;
            } finally {
                connection = null;
                conn.disconnect();
            }
        }

        public void cancel() {
            cancelled = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }


    /**
     * Reads or writes a playlist file (JSON) in the app's files dir. {@code state} may be set to
     * CANCELLED from another thread; open, read and write then stop.
     */
    public static class Loader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the opened or written file was written, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private String text;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException.
         */
        public void open(Context context, String fileName) throws IOException {
            if (!begin()) {
                return;
            }
            File file = context.getFileStreamPath(fileName);
            try (InputStream in = new FileInputStream(file)) {
                timestamp = file.lastModified();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; ) {
                    out.write(buffer, 0, n);
                }
                text = out.toString("UTF-8");
            } catch (IOException e) {
                fail();
                throw e;
            }
            end();
        }

        /**
         * Parses the opened file; null when cancelled.
         */
        public Playlist read(Context context) throws IOException {
            if (!begin()) {
                return null;
            }
            try {
                JSONObject json = new JSONObject(text);
                List<AudioItem> items = new ArrayList<>();
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null), AudioSource.valueOf(track.getString("source"))));
                }
                Playlist p = new Playlist(items);
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                p.artist = json.optString("artist", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.album = json.optString("album", null);
                p.genre = json.optString("genre", null);
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.connectionRequired = json.optBoolean("connectionRequired");
                p.autoPlay = json.optBoolean("autoPlay");
                p.continuous = json.optBoolean("continuous");
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                fail();
                throw new IOException("Unreadable playlist file", e);
            }
            end();
            return playlist;
        }

        /**
         * Writes the wrapped playlist to the file.
         */
        public void write(Context context, String fileName) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("artist", playlist.artist);
                json.put("imageUrl", playlist.imageUrl);
                json.put("album", playlist.album);
                json.put("genre", playlist.genre);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("connectionRequired", playlist.connectionRequired);
                json.put("autoPlay", playlist.autoPlay);
                json.put("continuous", playlist.continuous);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name()));
                }
                json.put("tracks", tracks);
                File file = context.getFileStreamPath(fileName);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                timestamp = file.lastModified();
            } catch (JSONException | IOException e) {
                fail();
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            end();
        }

        private boolean begin() {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        private void end() {
            if (state != LoadState.CANCELLED) {
                state = LoadState.DONE;
            }
        }

        private void fail() {
            if (state != LoadState.CANCELLED) {
                state = LoadState.FAILED;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
