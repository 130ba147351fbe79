/*
 * A stand-in for an internet radio server, used by the tests and the run command. It serves, over
 * plain HTTP on localhost:
 * - /live: a looping audio stream, the first audio file of its folder sent again and again at the
 *   bitrate setting, with Shoutcast-like icy-* headers;
 * - /7.html: its status page, one line computed from its own live state:
 *   <html><body>current,status,peak,max,unique,bitrate,title</body></html>
 *   (current and peak = open /live connections now and at most, status 1 while it has a file to
 *   stream, max and bitrate from its settings, unique = distinct /live client addresses, title =
 *   the name of the file it streams);
 * - any other /name: the file of that name in its folder.
 *
 * Run: java stubs/radio/RadioServer.java [port] [folder]
 * Settings: port = first argument, else system property radio.port, else 8765; folder = second
 * argument, else radio.folder, else stubs/radio/files; radio.maxListeners (32); radio.bitrate in
 * kbit/s (128, the byte rate of the 8 kHz 16-bit mono files it ships with).
 * In-process: RadioServer.start(port, folder) (port 0 picks a free one), getPort(), stop().
 */
package radio;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RadioServer
{
    private final ServerSocket serverSocket;

    private final File folder;

    private final int maxListeners = Integer.getInteger("radio.maxListeners", 32);

    private final int bitrate = Integer.getInteger("radio.bitrate", 128);

    private final Set<Socket> listeners = ConcurrentHashMap.newKeySet();

    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    private int peakListeners;

    private Thread acceptor;

    private RadioServer(int _port, File _folder) throws IOException
    {
        serverSocket = new ServerSocket(_port, 50, InetAddress.getLoopbackAddress());

        folder = _folder;
    }

    public static RadioServer start(int _port, File _folder) throws IOException
    {
        final RadioServer server = new RadioServer(_port, _folder);

        server.acceptor = new Thread(server::acceptAll, "radio-accept");

        server.acceptor.setDaemon(true);

        server.acceptor.start();

        return server;
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    public void stop()
    {
        close(serverSocket);

        for (Socket listener : listeners)
        {
            close(listener);
        }

        // The port is free only once the blocked accept has returned.
        try
        {
            acceptor.join();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptAll()
    {
        while (!serverSocket.isClosed())
        {
            try
            {
                final Socket socket = serverSocket.accept();

                Thread client = new Thread(() -> serve(socket), "radio-client");

                client.setDaemon(true);

                client.start();
            }
            catch (IOException e)
            {
                // Closed by stop.
            }
        }
    }

    private void serve(Socket _socket)
    {
        try
        {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(_socket.getInputStream(), StandardCharsets.ISO_8859_1));

            String requestLine = reader.readLine();

            String header = requestLine;

            while (header != null && header.length() > 0)
            {
                header = reader.readLine();
            }

            String[] parts = requestLine != null ? requestLine.split(" ") : new String[0];

            String path = parts.length > 1 ? parts[1] : "/";

            if (path.indexOf('?') >= 0)
            {
                path = path.substring(0, path.indexOf('?'));
            }

            OutputStream out = _socket.getOutputStream();

            if (path.equals("/live"))
            {
                streamLive(_socket, out);
            }
            else if (path.equals("/7.html"))
            {
                send(out, "200 OK", "text/html", statusLine().getBytes(StandardCharsets.ISO_8859_1));
            }
            else
            {
                sendFile(path.substring(1), out);
            }
        }
        catch (IOException e)
        {
            // The client went away.
        }
        finally
        {
            close(_socket);
        }
    }

    private void streamLive(Socket _socket, OutputStream _out) throws IOException
    {
        File file = streamFile();

        if (file == null)
        {
            send(_out, "404 Not Found", "text/plain", "Nothing to stream\n".getBytes(StandardCharsets.ISO_8859_1));

            return;
        }

        byte[] audio = Files.readAllBytes(file.toPath());

        listeners.add(_socket);

        uniqueListeners.add(_socket.getInetAddress().getHostAddress());

        synchronized (this)
        {
            peakListeners = Math.max(peakListeners, listeners.size());
        }

        try
        {
            _out.write(("HTTP/1.0 200 OK\r\n"
                    + "Content-Type: " + contentType(file.getName()) + "\r\n"
                    + "icy-name: Radio stand-in\r\n"
                    + "icy-br: " + bitrate + "\r\n"
                    + "icy-pub: 0\r\n"
                    + "Cache-Control: no-cache\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));

            int bytesPerSecond = bitrate * 1000 / 8;

            int offset = 0;

            // Sent in tenths of a second, paced at the bitrate, until the client goes away.
            while (true)
            {
                int count = Math.min(bytesPerSecond / 10, audio.length - offset);

                _out.write(audio, offset, count);

                _out.flush();

                offset = (offset + count) % audio.length;

                Thread.sleep(count * 1000L / bytesPerSecond);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            listeners.remove(_socket);
        }
    }

    private String statusLine()
    {
        File file = streamFile();

        int peak;

        synchronized (this)
        {
            peak = peakListeners;
        }

        return "<html><body>" + listeners.size() + "," + (file != null ? 1 : 0) + "," + peak + ","
                + maxListeners + "," + uniqueListeners.size() + "," + bitrate + ","
                + (file != null ? file.getName() : "") + "</body></html>";
    }

    private void sendFile(String _name, OutputStream _out) throws IOException
    {
        File file = new File(folder, _name);

        if (_name.length() == 0 || _name.indexOf('/') >= 0 || !file.isFile())
        {
            send(_out, "404 Not Found", "text/plain", ("Not found: /" + _name + "\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        else
        {
            send(_out, "200 OK", contentType(_name), Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(OutputStream _out, String _status, String _contentType, byte[] _body) throws IOException
    {
        _out.write(("HTTP/1.0 " + _status + "\r\n"
                + "Content-Type: " + _contentType + "\r\n"
                + "Content-Length: " + _body.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));

        _out.write(_body);

        _out.flush();
    }

    /**
     * The first audio file of the folder by name, or null when it has none.
     */
    private File streamFile()
    {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".wav") || name.endsWith(".mp3"));

        if (files == null || files.length == 0)
        {
            return null;
        }

        Arrays.sort(files);

        return files[0];
    }

    private static String contentType(String _name)
    {
        if (_name.endsWith(".wav"))
        {
            return "audio/x-wav";
        }
        else if (_name.endsWith(".mp3"))
        {
            return "audio/mpeg";
        }
        else if (_name.endsWith(".m3u"))
        {
            return "audio/x-mpegurl";
        }
        else
        {
            return "application/octet-stream";
        }
    }

    private static void close(Closeable _closeable)
    {
        try
        {
            _closeable.close();
        }
        catch (IOException e)
        {
            // Already closed.
        }
    }

    public static void main(String[] _args) throws IOException, InterruptedException
    {
        int port = _args.length > 0 ? Integer.parseInt(_args[0]) : Integer.getInteger("radio.port", 8765);

        File folder = new File(_args.length > 1 ? _args[1] : System.getProperty("radio.folder", "stubs/radio/files"));

        RadioServer server = start(port, folder);

        System.out.println("Radio stand-in on http://localhost:" + server.getPort() + "/live, status page /7.html, files from "
                + folder.getAbsolutePath());

        Thread.currentThread().join();
    }
}
