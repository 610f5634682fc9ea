/*
 * Stand-in for the video service (post pages, detail API, video files), which can't be reached
 * here: a small HTTP server on 127.0.0.1 that answers from the request.
 *   GET /.../@<author>/video/<id>             the post page, whose script holds the page state
 *                                             (videoData and shareMeta) for that author and id
 *   GET /aweme/v1/aweme/detail/?aweme_id=<id> the detail JSON; its first download address is the
 *                                             play address /play/?video_id=<id>
 *   GET /play/?video_id=<id>                  a redirect to /video/<id>.mp4
 *   GET /video/<name>                         the bytes of <name> in the folder it is given (typed by
 *                                             its name, video/mp4 when unknown), 404 when absent
 * Run: java videoservice.VideoService <port> <folder>; the app's detail.api setting then points at
 * http://127.0.0.1:<port>/aweme/v1/aweme/detail/?aweme_id=
 */
package videoservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoService {
    private static final Pattern POST = Pattern.compile(".*/@([^/]+)/video/([^/]+)/?");
    private static final Pattern ID = Pattern.compile("(?:aweme_id|video_id)=([^&]+)");

    private final HttpServer server;
    private final File folder;

    private VideoService(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the server; port 0 takes a free one. */
    public static VideoService start(int port, File folder) throws IOException {
        return new VideoService(port, folder);
    }

    /** The address of the server, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The detail API address the app's detail.api setting takes. */
    public String detailApi() {
        return url() + "/aweme/v1/aweme/detail/?aweme_id=";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        String query = exchange.getRequestURI().getRawQuery();
        Matcher id = ID.matcher(query == null ? "" : query);
        Matcher post = POST.matcher(path);
        try {
            if (path.startsWith("/aweme/v1/aweme/detail") && id.find()) {
                send(exchange, 200, "application/json", ("{\"aweme_detail\":{\"video\":{\"download_addr\":{\"url_list\":[\""
                        + url() + "/play/?video_id=" + id.group(1) + "\"]}}}}").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/play") && id.find()) {
                exchange.getResponseHeaders().set("Location", url() + "/video/" + id.group(1) + ".mp4");
                send(exchange, 302, "text/plain", new byte[0]);
            } else if (path.startsWith("/video/")) {
                File file = new File(folder, path.substring("/video/".length()));
                if (file.isFile() && file.getParentFile().equals(folder)) {
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    send(exchange, 200, type == null ? "video/mp4" : type, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                }
            } else if (post.matches()) {
                send(exchange, 200, "text/html", page(post.group(1), post.group(2)).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the client went away before the whole answer was sent
        } finally {
            exchange.close();
        }
    }

    /** The post page: its script holds the page state, ending in videoData and shareMeta. */
    private String page(String author, String id) {
        String name = quote(author);
        String cover = quote(url() + "/video/" + id + ".jpg");
        return "<!DOCTYPE html><html><head><title>@" + author + "</title></head><body>"
                + "<script>window.__INIT_PROPS__ = {\"videoData\":{"
                + "\"itemInfos\":{\"id\":\"" + quote(id) + "\"},"
                + "\"authorInfos\":{\"nickName\":\"" + name + "\",\"covers\":[\"" + cover + "\"]},"
                + "\"musicInfos\":{\"musicName\":\"original sound - " + name + "\"}},"
                + "\"shareMeta\":{\"image\":{\"url\":\"" + cover + "\"},\"title\":\"" + name + "\","
                + "\"desc\":\"Video " + quote(id) + " by @" + name + "\"}};</script></body></html>";
    }

    private static String quote(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        VideoService service = start(Integer.parseInt(args[0]), new File(args[1]).getAbsoluteFile());
        System.out.println("video service stand-in at " + service.url() + ", detail.api=" + service.detailApi());
    }
}
