/*
 * Runs one of two jobs on a thread, chosen by mode. Mode 0 keeps accepting connections and hands
 * each accepted socket to the server's executor as a new mode 1 task. Any other mode handles a
 * single request with a read timeout and then closes the socket.
 */
package buzzer;

import java.io.Closeable;
import java.net.ServerSocket;
import java.net.Socket;

public final class SocketTask implements Runnable
{
    public final int mode;
    public final BuzzerServer server;
    public final Closeable connection;

    public SocketTask(final BuzzerServer server, final Closeable connection, final int mode)
    {
        this.mode = mode;
        this.server = server;
        this.connection = connection;
    }

    @Override
    public final void run()
    {
        switch (mode)
        {
            case 0:
                var listener = (ServerSocket) this.connection;

                // The loop ends only once the listener is closed, for example by stop(); accept
                // errors are ignored and the loop retries.
                while (!listener.isClosed())
                {
                    try
                    {
                        final var socket = listener.accept();
                        server.executor.execute(new SocketTask(server, socket, 1));
                    }
                    catch (final Exception ignored)
                    {
                    }
                }

                break;
            default:
                var client = (Socket) this.connection;

                // The socket is closed after the single response, which matches the Connection:
                // close header.
                try (client)
                {
                    // A client idle for 8,000 ms makes a read throw, which frees the worker
                    // thread.
                    client.setSoTimeout(8_000);
                    server.handleRequest(client);
                }
                catch (final Exception ignored)
                {
                }
        }
    }
}
