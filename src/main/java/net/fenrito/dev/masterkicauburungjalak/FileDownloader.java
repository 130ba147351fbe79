/*
 * Requests arrive through onStartCommand, which runs on the main thread and marks CANCEL targets
 * at once. The IntentService queue then hands each intent in turn to onHandleIntent on its single
 * worker thread. onHandleIntent routes a request to download, which opens the connection, screens
 * the response code and content type, and streams the body through copy into the .part file before
 * renaming it. copy polls cancelledUris between reads, so a cancel takes effect within one buffer.
 * Every outcome leaves through newBroadcast, so listeners can match a report to its request by the
 * copied extras.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads files over HTTP into the audio cache for AudioCacheService, one at a time. A request
 * without an action downloads FROM_URI to TO_PATH (through TO_PATH.part, so a file at TO_PATH is
 * always complete). It reports by local broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * and ERROR, each carrying every extra of its request. The CANCEL action stops the download of its
 * URI that runs or waits in the queue.
 */
public class FileDownloader extends IntentService
{
    /**
     * Action of a cancel request; its FROM_URI extra names the download to stop.
     */
    private static final String CANCEL = "net.fenrito.dev.masterkicauburungjalak.FileDownloader.action.CANCEL";

    /**
     * Minimum gap between PROGRESS broadcasts, so a fast download sends at most about four per
     * second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * URIs cancelled in onStartCommand. A CANCEL also passes through the queue, behind the
     * requests it may stop, and clears its mark there, so later requests of that URI run.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        // Names the worker thread that the IntentService creates.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches a copy already
        // in progress instead of waiting behind it in the queue.
        if (CANCEL.equals(intent.getAction()))
        {
            cancelledUris.add(intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI"));
        }

        // The superclass queues every intent for onHandleIntent, the cancel included.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI");

        if (CANCEL.equals(intent.getAction()))
        {
            cancelledUris.remove(fromUri);
        }
        else if (cancelledUris.contains(fromUri))
        {
            // A queued request whose URI was cancelled ahead of it is reported without any network
            // access.
            broadcast("CANCELLED", intent);
        }
        else
        {
            download(intent, fromUri, intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.TO_PATH"));
        }
    }

    private void download(Intent _request, String _fromUri, String _toPath)
    {
        File target = new File(_toPath);

        // An existing file is reused unless OVERWRITE is set. A leftover .part never counts, since
        // only a finished copy is renamed to the target.
        if (target.exists() && !_request.getBooleanExtra("net.fenrito.dev.masterkicauburungjalak.extra.OVERWRITE", false))
        {
            broadcast("DOWNLOADED", _request);

            return;
        }

        broadcast("DOWNLOADING", _request);

        // A leftover .part from an earlier attempt is truncated by the FileOutputStream in copy,
        // not appended to.
        File part = new File(_toPath + ".part");

        HttpURLConnection connection = null;

        try
        {
            // The cast throws ClassCastException for a URL whose scheme does not yield an
            // HttpURLConnection, such as file:. The catch below reports that as an error.
            connection = (HttpURLConnection) new URL(_fromUri).openConnection();

            // 15 s to connect and 30 s between reads. An expired timeout throws
            // SocketTimeoutException, an IOException handled below.
            connection.setConnectTimeout(15000);

            connection.setReadTimeout(30000);

            connection.setRequestProperty("Accept",
                    _request.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.ACCEPT_HEADER"));

            // getResponseCode sends the request and waits for the status line. Any code but 200 is
            // reported with its message, for example "HTTP 404 Not Found: <uri>".
            int responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                broadcastError(_request, "HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + _fromUri);

                return;
            }

            // A page where audio was expected (a login page of a hotspot, say) is not cached.
            String contentType = connection.getContentType();

            ArrayList<String> unacceptables = _request.getStringArrayListExtra(
                    "net.fenrito.dev.masterkicauburungjalak.extra.UNACCEPTABLE_MIME_TYPES");

            // Only the media type is compared: "text/html; charset=UTF-8" becomes "text/html"
            // before the lookup, so the list must hold lowercase types without parameters.
            if (contentType != null && unacceptables.contains(contentType.split(";")[0].trim().toLowerCase()))
            {
                broadcastError(_request, "Unacceptable content type " + contentType + ": " + _fromUri);

                return;
            }

            // getContentLength is -1 when the server sends no length, and PROGRESS then carries
            // TOTAL_BYTES -1.
            if (!copy(_request, _fromUri, connection.getInputStream(), part, connection.getContentLength()))
            {
                part.delete();

                broadcast("CANCELLED", _request);
            }
            else if ((target.exists() && !target.delete()) || !part.renameTo(target))
            {
                part.delete();

                broadcastError(_request, "Unable to write " + _toPath);
            }
            else
            {
                broadcast("DOWNLOADED", _request);
            }
        }
        catch (IOException | ClassCastException e)
        {
            // A failure at any stage, including a read timeout mid-copy, discards the partial
            // bytes, so no half file remains.
            part.delete();

            broadcastError(_request, e.toString());
        }
        finally
        {
            // Releases the connection whichever branch returned.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns false when the URI was cancelled before the copy ended.
     */
    private boolean copy(Intent _request, String _fromUri, InputStream _in, File _part, long _totalBytes)
            throws IOException
    {
        // Opened before the try, so a failure to create the file skips the closes below and
        // propagates to the catch in download.
        OutputStream out = new FileOutputStream(_part);

        try
        {
            byte[] buffer = new byte[8192];

            long progressBytes = 0;

            long lastProgressMillis = 0;

            int count;

            while ((count = _in.read(buffer)) > 0)
            {
                // Checked after each read and before writing, so a cancel stops the copy within
                // one 8 KiB chunk.
                if (cancelledUris.contains(_fromUri))
                {
                    return false;
                }

                out.write(buffer, 0, count);

                progressBytes += count;

                // lastProgressMillis starts at 0, so the first chunk always triggers a PROGRESS.
                // For example, chunks at 0, 100 and 260 ms after the first chunk report only at 0
                // and 260.
                if (System.currentTimeMillis() - lastProgressMillis >= PROGRESS_INTERVAL_MILLIS)
                {
                    lastProgressMillis = System.currentTimeMillis();

                    // Built per report, so each PROGRESS carries the request's extras plus the
                    // running counts.
                    Intent broadcastIntent = newBroadcast("PROGRESS", _request);

                    broadcastIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PROGRESS_BYTES", progressBytes);

                    broadcastIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TOTAL_BYTES", _totalBytes);

                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                }
            }

            // Checked once more, so a cancel that arrives after the last read still drops the
            // file.
            return !cancelledUris.contains(_fromUri);
        }
        finally
        {
            // Both streams are closed on every exit, including the early cancelled return.
            out.close();

            _in.close();
        }
    }

    private Intent newBroadcast(String _name, Intent _request)
    {
        // The action is the fixed prefix plus the event name, such as "...broadcast.PROGRESS".
        // Receivers filter on that action and the default category.
        Intent broadcastIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.FileDownloader.broadcast." + _name);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Copies all of the request's extras, so a receiver can read FROM_URI and TO_PATH from any
        // report.
        broadcastIntent.putExtras(_request);

        return broadcastIntent;
    }

    private void broadcast(String _name, Intent _request)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(_name, _request));
    }

    private void broadcastError(Intent _request, String _errorMessage)
    {
        Intent broadcastIntent = newBroadcast("ERROR", _request);

        broadcastIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.ERROR_MESSAGE", _errorMessage);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
