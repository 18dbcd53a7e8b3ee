package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The music folder browser's DLNA source against a media server on loopback that answers
 * ContentDirectory Browse requests from its own list, two entries a page.
 */
@RunWith(RobolectricTestRunner.class)
public class DLNAMusicTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String location;
    private final List<String> actions = new ArrayList<>();

    /** parent id, id, title, UPnP class, resource path (null for a folder) */
    private static final String[][] CONTENT = {
        {"0", "10", "Albums", "object.container.storageFolder", null},
        {"0", "11", "Song & Dance", "object.item.audioItem.musicTrack", "/media/11.mp3"},
        {"0", "12", "Cover", "object.item.imageItem.photo", "/media/12.jpg"},
        {"10", "20", "Track <2>", "object.item.audioItem.musicTrack", "/media/20.flac"},
    };

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/dev/desc.xml", exchange -> reply(exchange, 200,
            "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>Loopback NAS</friendlyName>"
                + "<UDN>uuid:loopback-nas</UDN><serviceList>"
                + "<service><serviceType>urn:schemas-upnp-org:service:ConnectionManager:1</serviceType><controlURL>/cm</controlURL></service>"
                + "<service><serviceType>urn:schemas-upnp-org:service:ContentDirectory:1</serviceType><controlURL>cd/control</controlURL></service>"
                + "</serviceList></device></root>"));
        server.createContext("/dev/cd/control", this::browse);
        server.start();
        location = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/dev/desc.xml";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void browse(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        actions.add(exchange.getRequestHeaders().getFirst("SOAPACTION"));
        String parent = field(body, "ObjectID");
        if ("broken".equals(parent)) {
            reply(exchange, 500, "<s:Envelope/>");
            return;
        }
        int start = Integer.parseInt(field(body, "StartingIndex"));
        List<String[]> children = new ArrayList<>();
        for (String[] entry : CONTENT)
            if (entry[0].equals(parent))
                children.add(entry);
        StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        int returned = 0;
        for (int i = start; i < children.size() && returned < 2; i++, returned++) {
            String[] e = children.get(i);
            String tag = e[4] == null ? "container" : "item";
            didl.append('<').append(tag).append(" id=\"").append(e[1]).append("\" parentID=\"").append(e[0]).append("\">")
                .append("<dc:title>").append(xml(e[2])).append("</dc:title><upnp:class>").append(e[3]).append("</upnp:class>");
            if (e[4] != null)
                didl.append("<res protocolInfo=\"http-get:*:").append(e[4].endsWith(".jpg") ? "image/jpeg" : "audio/mpeg")
                    .append(":*\">http://media.invalid").append(e[4]).append("</res>");
            didl.append("</").append(tag).append('>');
        }
        didl.append("</DIDL-Lite>");
        reply(exchange, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
            + "<u:BrowseResponse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\"><Result>" + xml(didl.toString())
            + "</Result><NumberReturned>" + returned + "</NumberReturned><TotalMatches>" + children.size()
            + "</TotalMatches><UpdateID>1</UpdateID></u:BrowseResponse></s:Body></s:Envelope>");
    }

    private static String field(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static List<String> rows(List<MusicBrowserEntry> entries) {
        List<String> rows = new ArrayList<>();
        for (MusicBrowserEntry e : entries)
            rows.add(e.getId() + " " + e.getTitle() + (e.getFolder() ? "/" : " " + e.getPath()));
        return rows;
    }

    @Test
    public void musicBrowserListsTheFoldersAndTracksOfTheActiveServer() throws IOException {
        DLNALoadMedia.connect(context, location);
        MusicBrowserEntry root = MusicNetworkUtils.activeServerRoot(context, "dlna");
        assertEquals("uuid:loopback-nas", root.getConnectionId());
        assertEquals("Loopback NAS", root.getTitle());

        // Two pages of the top folder; the photo is left out.
        assertEquals(Arrays.asList("10 Albums/", "11 Song & Dance http://media.invalid/media/11.mp3"),
            rows(MusicNetworkUtils.listDlnaFolder(context, root.getConnectionId(), root.getId(), root.getTitle())));
        assertEquals(Arrays.asList("20 Track <2> http://media.invalid/media/20.flac"),
            rows(MusicNetworkUtils.listDlnaFolder(context, root.getConnectionId(), "10", "Albums")));
        assertEquals("\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\"", actions.get(0));
        assertEquals(3, actions.size());
    }

    @Test
    public void failedBrowsesAndForgottenServersAreReported() throws IOException {
        DLNALoadMedia.connect(context, location);
        try {
            MusicNetworkUtils.listDlnaFolder(context, "uuid:loopback-nas", "broken", "Broken");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP 500 browsing broken"));
        }
        try {
            MusicNetworkUtils.listDlnaFolder(context, "uuid:gone", DLNALoadMedia.ROOT_FOLDER, "");
            fail();
        } catch (IOException e) {
            assertEquals(context.getString(R.string.music_dlna_connection_unavailable), e.getMessage());
        }
    }
}
