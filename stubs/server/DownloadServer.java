/* Stand-in for the launcher's download server: serves the files of a folder over HTTP on a local port.
 * Jetty's ResourceHandler does the work (200 with Content-Length, 206 for a Range, 416 past the end, 404). */
package server;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;

public final class DownloadServer {

    /** One line a request served: path, Range header and status. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Server server;

    /** Serves folder on port (0 takes a free one), at most bytesPerSecond like a distant server (0: no limit). */
    public DownloadServer(File folder, int port, final long bytesPerSecond) throws Exception {
        server = new Server(port);
        ResourceHandler files = new ResourceHandler();
        files.setBaseResource(ResourceFactory.of(server).newResource(folder.toPath()));
        server.setHandler(bytesPerSecond <= 0 ? files : new Handler.Wrapper(files) {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                return super.handle(request, new Response.Wrapper(request, response) {
                    @Override
                    public void write(boolean last, ByteBuffer content, Callback written) {
                        int size = Math.min(content.remaining(), 65536);
                        ByteBuffer chunk = content.slice(content.position(), size);
                        content.position(content.position() + size);
                        try {
                            Thread.sleep(size * 1000L / bytesPerSecond);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        if (!content.hasRemaining()) super.write(last, chunk, written);
                        else super.write(false, chunk, Callback.from(() -> write(last, content, written), written::failed));
                    }
                }, callback);
            }
        });
        server.setRequestLog((request, response) -> requests.add(request.getHttpURI().getPath() + " "
                + request.getHeaders().get("Range") + " " + response.getStatus()));
        server.start();
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }
}
