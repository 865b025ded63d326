/*
 * Serves an M3U listing from a loopback HTTP server on a free port and checks how the playlist
 * builder treats each track type. A "playlist" entry is replaced by the tracks its listing names,
 * and the other entries keep their order and types. Building returns null when the listing cannot
 * be fetched.
 */
package com.selrelor.remixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistBuilderTest {

	@Test
	public void playlistEntryIsReplacedByTheTracksItsListingNames() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// The listing has an #EXTINF title for a relative entry, a blank line, and an absolute
			// URL with no title. The asserts expect the relative entry to be resolved against the
			// listing's directory, and the untitled one to take the entry's own title "Mix".
			byte[] body = "#EXTM3U\n#EXTINF:61,First mix\nmix1.mp3\n\nhttp://127.0.0.1/other/mix2.mp3\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Playlist playlist = new Playlist.PlaylistBuilder("Audio559985/list", null).addTracks(
					new String[] {"intro.mp3", base + "/list.m3u", "http://127.0.0.1/live"}, new String[] {"Intro", "Mix", "Radio"},
					new String[] {"", "Weekly", ""}, new String[] {"asset", "playlist", "live"}).build();
			// Three entries become four items because the one playlist entry expands to two
			// tracks.
			assertEquals(4, playlist.size());
			assertEquals(AudioItem.StreamType.ASSET, playlist.getItem(0).type);
			AudioItem first = playlist.getItem(1);
			// Expanded tracks are REMOTE and carry the playlist entry's description "Weekly".
			assertEquals("First mix|" + base + "/mix1.mp3|REMOTE|Weekly", first.title + "|" + first.url + "|" + first.type + "|" + first.description);
			assertEquals("Mix|http://127.0.0.1/other/mix2.mp3", playlist.getItem(2).title + "|" + playlist.getItem(2).url);
			assertEquals(AudioItem.StreamType.LIVE_STREAM, playlist.getItem(3).type);

			// No context is registered for /missing.m3u, so the JDK server answers 404 and build()
			// is expected to return null.
			assertNull(new Playlist.PlaylistBuilder("Audio559985/list", null).addTracks(new String[] {base + "/missing.m3u"},
					new String[] {"Mix"}, new String[] {""}, new String[] {"playlist"}).build());
		} finally {
			server.stop(0);
		}
	}
}
