/*
 * Runs MetadataFetchTask against a local HTTP server and records what the task passes to its
 * callback.
 */
package net.fenrito.dev.masterkicauburungjalak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest
{
    /** What the task handed to its callback. */
    static class Reply implements MetadataFetchTask.DialogCallback
    {
        /**
         * Set by onMessage; stay null and 0 if the task never calls it.
         */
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
        // Blocks up to 20 s on the background part; a timeout fails the test.
        new MetadataFetchTask(reply).execute(_uri).get(20, TimeUnit.SECONDS);
        // Runs what the task posted to the main looper, where it reports to the callback.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Test
    public void reportsAPageThatIsNoStatusPage() throws Exception
    {
        // Port 0 takes any free port; the URL below is built from the port actually bound.
        HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The server answers only /7.html, with a plain page that holds no status fields.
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
            // assertSame: the task hands over the shared empty result, not an equal copy.
            assertSame(DialogResult.empty(), notStatus.result);
        }
        finally
        {
            // Stopped in finally so the port is freed even when an assertion fails.
            web.stop(0);
        }
    }
}
