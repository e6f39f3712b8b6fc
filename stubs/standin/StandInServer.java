/*
 * Builds every response except the rule files from fixed tables inside one handler, so on one
 * running server a given path and query always give the same bytes. The only outside input is the
 * rules folder, which is listed again on each request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the servers the app can't reach here, on 127.0.0.1 and a free port:
 * - the rule repository that GithubSiteHolder scrapes: the tree page at TREE_PATH links each
 *   *.rule file of the rules folder (hrefs with /blob/), served raw at RAW_PATH + name;
 * - the sample sites those rules describe: an image gallery (/site/list?page=N,
 *   /site/search?page=N&amp;tags=T, /site/group/ID, /site/post/ID), a video site (/video/list?page=N,
 *   /video/group/ID) and the files they link (/img/RRGGBB-WxH.png, /video/file/NAME.mp4).
 * "{{host}}" in a served rule becomes the address the server listens on.
 * On its own: java -cp target/classes standin.StandInServer [rules folder]; the app reaches it
 * with -Dmoefragmentex.ruleHost=the printed address.
 */
public class StandInServer implements HttpHandler {
    public static final String TREE_PATH = "/example-user/Moe-Vewer_Sites/tree/master/example-user";
    public static final String RAW_PATH = "/example-user/Moe-Vewer_Sites/master/example-user/";
    private static final String[] COLOURS = {"e53935", "8e24aa", "3949ab", "039be5", "00897b", "7cb342",
            "fdd835", "fb8c00", "6d4c41", "546e7a", "d81b60", "c0ca33"};
    private static final String[] NAMES = {"red", "purple", "indigo", "blue", "teal", "green",
            "yellow", "orange", "brown", "grey", "pink", "lime"};
    private static final String[] THEMES = {"flower", "sky", "cat"};
    private static final int PAGE_SIZE = 6, VIDEOS = 8, VIDEO_PAGE_SIZE = 4;

    private final HttpServer server;
    private final File rulesDir;
    private final String baseUrl;

    private StandInServer(HttpServer server, File rulesDir) {
        this.server = server;
        this.rulesDir = rulesDir;
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static StandInServer start() throws IOException {
        return start(new File("stubs/standin/rules"));
    }

    public static StandInServer start(File rulesDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        StandInServer standIn = new StandInServer(server, rulesDir);
        server.createContext("/", standIn);
        server.start();
        return standIn;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer standIn = args.length > 0 ? start(new File(args[0])) : start();
        System.out.println("Stand-in listening on " + standIn.getBaseUrl()
                + " (rules: " + standIn.getBaseUrl() + TREE_PATH + ")");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        int page = Integer.parseInt(param(query, "page", "1"));
        String type = "text/html; charset=utf-8";
        String html = null;
        byte[] body = null;
        Matcher m;
        // Unlike a real repository tree page, this one lists only the .rule files sitting directly
        // in the folder, sorted by name, as bare table rows with no subfolders or commit details.
        if (path.equals(TREE_PATH)) {
            StringBuilder sb = new StringBuilder("<html><body><table>");
            for (String name : ruleNames())
                sb.append("<tr><td><a class=\"js-navigation-open\" href=\"")
                        .append(TREE_PATH.replaceFirst("/tree", "/blob")).append('/').append(name).append("\">")
                        .append(name).append("</a></td></tr>");
            html = sb.append("</table></body></html>").toString();
        } else if (path.startsWith(RAW_PATH) && ruleNames().contains(path.substring(RAW_PATH.length()))) {
            type = "text/plain; charset=utf-8";
            html = new String(Files.readAllBytes(new File(rulesDir, path.substring(RAW_PATH.length())).toPath()), "UTF-8");
        } else if (path.equals("/site/list")) {
            html = gallery(posts(null), page);
        } else if (path.equals("/site/search")) {
            html = gallery(posts(param(query, "tags", "")), page);
        } else if ((m = Pattern.compile("/site/group/(\\d+)").matcher(path)).matches()) {
            int id = Integer.parseInt(m.group(1));
            StringBuilder sb = new StringBuilder("<html><body>");
            for (int k = 0; k < 3; k++) {
                String c = COLOURS[(id - 1 + k) % COLOURS.length];
                sb.append("<div class=\"child\"><a href=\"").append(img(c, 600, 600)).append("\"><img src=\"")
                        .append(img(c, 150, 150)).append("\" alt=\"").append(title(id)).append(' ').append(k + 1)
                        .append("\"></a></div>");
            }
            html = sb.append("</body></html>").toString();
        } else if ((m = Pattern.compile("/site/post/(\\d+)").matcher(path)).matches()) {
            int id = Integer.parseInt(m.group(1));
            String c = COLOURS[id - 1];
            html = "<html><body><div id=\"detail\"><img id=\"sample\" src=\"" + img(c, 400, 300 + 100 * (id % 4))
                    + "\"><a class=\"original\" href=\"" + img(c, 800, 600 + 200 * (id % 4)) + "\">original</a>"
                    + "<p class=\"tags\">" + title(id) + "</p></div></body></html>";
        } else if (path.equals("/video/list")) {
            StringBuilder sb = new StringBuilder("<html><body>");
            for (int id = (page - 1) * VIDEO_PAGE_SIZE + 1; id <= Math.min(VIDEOS, page * VIDEO_PAGE_SIZE); id++) {
                // the first video of a page is a series: groups come first, as rows fill from the top
                boolean series = (id - 1) % VIDEO_PAGE_SIZE == 0;
                sb.append(series ? "<div class=\"video series\">" : "<div class=\"video\">")
                        .append(video(id + ".mp4", COLOURS[id - 1], "Video " + id));
                if (series)
                    sb.append("<a class=\"open\" href=\"").append(baseUrl).append("/video/group/").append(id).append("\">episodes</a>");
                sb.append("</div>");
            }
            html = sb.append("</body></html>").toString();
        } else if ((m = Pattern.compile("/video/group/(\\d+)").matcher(path)).matches()) {
            int id = Integer.parseInt(m.group(1));
            StringBuilder sb = new StringBuilder("<html><body>");
            for (int k = 1; k <= 3; k++)
                sb.append("<div class=\"episode\">").append(video(id + "-" + k + ".mp4", COLOURS[(id + k) % COLOURS.length],
                        "Video " + id + " episode " + k)).append("</div>");
            html = sb.append("</body></html>").toString();
        } else if ((m = Pattern.compile("/img/([0-9a-f]{6})-(\\d+)x(\\d+)\\.png").matcher(path)).matches()) {
            type = "image/png";
            body = png(Integer.parseInt(m.group(1), 16), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        } else if (path.startsWith("/video/file/") && path.endsWith(".mp4")) {
            // Every .mp4 path, whatever its name, gets the same 32 bytes with no track description
            // or samples, so nothing in it can play.
            type = "video/mp4";
            // an "ftyp" box and an empty "mdat" box
            body = new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                    'i', 's', 'o', 'm', 'm', 'p', '4', '1', 0, 0, 0, 8, 'm', 'd', 'a', 't'};
        }
        if (html != null)
            body = html.replace("{{host}}", baseUrl).getBytes("UTF-8");
        int status = body == null ? 404 : 200;
        if (body == null)
            body = "<html><head><title>404 Not Found</title></head></html>".getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private List<String> ruleNames() {
        String[] names = rulesDir.list();
        List<String> rules = new ArrayList<>();
        if (names != null)
            for (String name : names)
                if (name.endsWith(".rule"))
                    rules.add(name);
        Collections.sort(rules);
        return rules;
    }

    private static String param(String query, String name, String def) {
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith(name + "="))
                    return pair.substring(name.length() + 1);
        return def;
    }

    /** Post ids 1..12, or those whose title holds every tag given, groups first (group_url rows fill from the top). */
    private static List<Integer> posts(String tags) {
        List<Integer> posts = new ArrayList<>(), singles = new ArrayList<>();
        for (int id = 1; id <= COLOURS.length; id++)
            if (tags == null)
                posts.add(id);
            else if (Arrays.asList(title(id).split(" ")).containsAll(Arrays.asList(tags.trim().split("\\s+"))))
                (isGroup(id) ? posts : singles).add(id);
        posts.addAll(singles);
        return posts;
    }

    private static boolean isGroup(int id) {
        return (id - 1) % PAGE_SIZE < 2;
    }

    private static String title(int id) {
        return NAMES[id - 1] + " " + THEMES[id % THEMES.length];
    }

    private String gallery(List<Integer> posts, int page) {
        StringBuilder sb = new StringBuilder("<html><body>");
        for (int i = Math.max(0, (page - 1) * PAGE_SIZE); i < Math.min(posts.size(), page * PAGE_SIZE); i++) {
            int id = posts.get(i);
            sb.append(isGroup(id) ? "<div class=\"post group\">" : "<div class=\"post\">")
                    .append("<img src=\"").append(img(COLOURS[id - 1], 200, 150 + 50 * (id % 4)))
                    .append("\" alt=\"").append(title(id)).append("\">")
                    .append("<a class=\"detail\" href=\"").append(baseUrl).append("/site/post/").append(id).append("\">detail</a>");
            if (isGroup(id))
                sb.append("<a class=\"open\" href=\"").append(baseUrl).append("/site/group/").append(id).append("\">group</a>");
            sb.append("</div>");
        }
        return sb.append("</body></html>").toString();
    }

    private String video(String file, String colour, String title) {
        return "<a class=\"play\" href=\"" + baseUrl + "/video/file/" + file + "\"><img src=\""
                + img(colour, 320, 180) + "\" alt=\"" + title + "\"></a>";
    }

    private String img(String colour, int width, int height) {
        return baseUrl + "/img/" + colour + "-" + width + "x" + height + ".png";
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int rgb, int width, int height) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(pixels);
        byte[] row = new byte[1 + 3 * width];
        for (int x = 0; x < width; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        for (int y = 0; y < height; y++)
            z.write(row);
        z.close();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(width);
        ihdr.writeInt(height);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
