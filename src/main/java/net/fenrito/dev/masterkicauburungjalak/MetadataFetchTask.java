/*
 * Runs as an AsyncTask given the stream URL. doInBackground builds the status-page URL, reads a
 * capped amount of it and parses the body. fail reports problems through the callback before
 * onPostExecute hands over the result. Unless the task is cancelled, the caller always receives
 * either a parsed DialogResult or the empty one through onResult, after any onMessage.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page /7.html of a live stream's server (same host and port as the stream) on
 * a worker thread and reads its one line
 * "current,status,peak,max,unique,bitrate,title" into a DialogResult.
 * A page that cannot be fetched is reported as code -1, a page that is not such a status page as
 * code -3, both with the stream URL as given; the result is then DialogResult.empty().
 */
public class MetadataFetchTask extends InfoLoaderTask<String, DialogResult>
{
    /**
     * onMessage is called on the worker thread, onResult on the UI thread. A cancelled task calls
     * neither.
     */
    public interface DialogCallback
    {
        void onMessage(String _url, int _code);

        void onResult(DialogResult _result);
    }

    /**
     * The two codes that onMessage can receive from this task.
     */
    static final int ERROR_UNREACHABLE = -1;

    static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Cap on characters read. The loop may overshoot it by up to one 1024-char buffer: at 4095
     * chars one more read brings the page to 5119.
     */
    private static final int MAX_PAGE_CHARS = 4096;

    private final DialogCallback callback;

    public MetadataFetchTask(DialogCallback _callback)
    {
        callback = _callback;
    }

    @Override
    protected DialogResult doInBackground(String... _uris)
    {
        // Only the first parameter is used, so execute must pass at least one URL.
        String uri = _uris[0];
        String page;
        try
        {
            page = fetchStatusPage(uri);
        }
        catch (IOException e)
        {
            // Any IOException here counts as unreachable, whether from a malformed URL, a timeout
            // or an HTTP error status.
            return fail(uri, ERROR_UNREACHABLE);
        }
        DialogResult result = parse(page);
        return result != null ? result : fail(uri, ERROR_NOT_STATUS_PAGE);
    }

    @Override
    protected void onPostExecute(DialogResult _result)
    {
        callback.onResult(_result);
    }

    private DialogResult fail(String _uri, int _code)
    {
        // A cancelled task stays silent here too, matching the skipped onPostExecute after cancel.
        if (!isCancelled())
        {
            callback.onMessage(_uri, _code);
        }
        return DialogResult.empty();
    }

    private static String fetchStatusPage(String _uri) throws IOException
    {
        URL stream = new URL(_uri);
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        try
        {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast server sends its pages only to browsers and the stream to anyone else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try
            {
                StringBuilder page = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                // The length check comes first, so no read happens once the cap is reached.
                while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1)
                {
                    page.append(buffer, 0, count);
                }
                return page.toString();
            }
            finally
            {
                reader.close();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * Returns null when the page is not "<html><body>c,s,p,m,u,b,title</body></html>".
     */
    private static DialogResult parse(String _page)
    {
        int start = _page.indexOf("<body>");
        int end = _page.indexOf("</body>");
        // end < start also rejects a page whose closing tag comes before the opening one.
        if (start < 0 || end < start)
        {
            return null;
        }
        // The song title is last and may itself hold commas.
        String[] fields = _page.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than seven fields means fewer than six commas, so "5,1,9,100,40,128" is rejected.
        // With a trailing comma, split keeps an empty seventh field and the page passes with an
        // empty title.
        if (fields.length < 7)
        {
            return null;
        }
        int[] numbers = new int[6];
        try
        {
            for (int i = 0; i < numbers.length; i++)
            {
                // trim allows spaces around the numbers. A value beyond int range also throws
                // NumberFormatException and rejects the page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        // Html.fromHtml decodes entities and drops tags in the title, so "AC&amp;DC" becomes
        // "AC&DC".
        return new DialogResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                Html.fromHtml(fields[6]).toString());
    }
}
