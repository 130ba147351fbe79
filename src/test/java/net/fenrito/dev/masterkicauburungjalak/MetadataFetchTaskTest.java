package net.fenrito.dev.masterkicauburungjalak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest
{
    /** What the task handed to its callback. */
    static class Reply implements MetadataFetchTask.DialogCallback
    {
        String url;
        int code;
        DialogResult result;

        @Override
        public void onMessage(String _url, int _code)
        {
            url = _url;
            code = _code;
        }

        @Override
        public void onResult(DialogResult _result)
        {
            result = _result;
        }
    }

    static Reply fetch(String _uri) throws Exception
    {
        Reply reply = new Reply();
        new MetadataFetchTask(reply).execute(_uri).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** Connects to the stand-in's /live and returns once the stream has begun. */
    static Socket listen(int _port) throws Exception
    {
        Socket socket = new Socket("localhost", _port);
        socket.getOutputStream().write("GET /live HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        InputStream in = socket.getInputStream();
        while (in.read() != '\n')
        {
            // The status line is sent after the listener is counted.
        }
        return socket;
    }

    @Test
    public void readsTheStatusPageOfTheStreamsServer() throws Exception
    {
        RadioServer radio = RadioServer.start(0, new File("stubs/radio/files"));
        try (Socket first = listen(radio.getPort()); Socket second = listen(radio.getPort()))
        {
            Reply reply = fetch("http://localhost:" + radio.getPort() + "/live");
            assertEquals(0, reply.code);
            DialogResult result = reply.result;
            assertEquals(2, result.currentListeners);
            assertEquals(1, result.status);
            assertEquals(2, result.peakListeners);
            assertEquals(32, result.maxListeners);
            assertEquals(1, result.uniqueListeners);
            assertEquals(128, result.bitrate);
            assertEquals("jalak_1.wav", result.getSongTitle());
        }
        finally
        {
            radio.stop();
        }
    }

    @Test
    public void reportsUnreachableServerAndPageThatIsNoStatusPage() throws Exception
    {
        ServerSocket closed = new ServerSocket(0);
        String nobody = "http://localhost:" + closed.getLocalPort() + "/live";
        closed.close();
        Reply unreachable = fetch(nobody);
        assertEquals(nobody, unreachable.url);
        assertEquals(-1, unreachable.code);
        assertSame(DialogResult.empty(), unreachable.result);

        HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>It works!</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        try
        {
            String other = "http://localhost:" + web.getAddress().getPort() + "/;stream.mp3";
            Reply notStatus = fetch(other);
            assertEquals(other, notStatus.url);
            assertEquals(-3, notStatus.code);
            assertSame(DialogResult.empty(), notStatus.result);
        }
        finally
        {
            web.stop(0);
        }
    }
}
