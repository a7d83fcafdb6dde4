// Stand-in for the web sites that the app reads, which can't be reached from here. It serves, on
// 127.0.0.1, the pages that the app's code fetches, each built when it is asked for from the
// catalogue (catalogue.tsv beside this file, or another one), with the markup that the code's
// selectors read and links that lead to the next page the code fetches.
//   java site.StandInSite [catalogue] [port]
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Reads the catalogue once into titles, numbering each title by its order within its section, then
 * sends each request to one handler that maps the first path segments to a page builder. List,
 * series, show and links pages are each built on request from those titles, in their section's
 * markup, and their links lead back to this server, so one fetch leads to the next. Nothing is
 * kept between requests. An unknown path, or any runtime error while a page is built, gives a 404
 * with no body.
 */
public class StandInSite {
    public static final Path CATALOGUE = Path.of("stubs/java/site/catalogue.tsv");
    public static final int PORT = 8765;
    /** Titles on a list page, and episodes on a series page of the Maru sites. */
    static final int PAGE = 2;
    /** The sections whose entries lead to a series page of episodes. */
    static final Set<String> SERIES = Set.of("maru2", "marusearch", "marusearch2", "kormid", "atkormid");

    record Title(String section, int index, String name, String info, int episodes, int links, boolean poster) {}

    private final List<Title> titles = new ArrayList<>();
    private final String base;
    private final HttpServer server;

    public StandInSite(Path catalogue, int port) throws IOException {
        for (String line : Files.readAllLines(catalogue)) {
            String[] f = line.split("\t");
            if (line.isBlank() || line.startsWith("#")) continue;
            int index = (int) titles.stream().filter(t -> t.section.equals(f[0])).count();
            titles.add(new Title(f[0], index, f[1], f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4]), f[5].equals("y")));
        }
        base = "http://127.0.0.1:" + port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        // A thread per exchange, so that a client that never finishes its request holds up no other.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new StandInSite(args.length > 0 ? Path.of(args[0]) : CATALOGUE, args.length > 1 ? Integer.parseInt(args[1]) : PORT);
        System.out.println("stand-in site on http://127.0.0.1:" + (args.length > 1 ? args[1] : PORT));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] p = exchange.getRequestURI().getPath().substring(1).split("/");
        String query = exchange.getRequestURI().getRawQuery();
        String keyword = query != null && query.startsWith("q=")
                ? URLDecoder.decode(query.substring(2).split("&")[0], StandardCharsets.UTF_8) : null;
        byte[] body = null;
        String type = "text/html; charset=utf-8";
        try {
            if (p[0].equals("img")) {
                body = poster(p[2].hashCode() * 31 + p[1].hashCode());
                type = "image/png";
            } else if (p[0].equals("live")) {
                // The live playlist holds only its header tag and lists no media segments, so a
                // player gets nothing to play.
                body = "#EXTM3U\n".getBytes(StandardCharsets.UTF_8);
                type = "application/x-mpegURL";
            } else if (p[0].equals("embed") || p[0].equals("player")) {
                Title t = title(p[1], p[2]);
                String label = label(t, Integer.parseInt(p[3])) + " 링크 " + p[4];
                body = html(label, p[0].equals("embed") ? "<div class=\"video\">" + esc(label) + "</div>"
                        : "<div class=\"player\"><iframe src=\"" + base + "/embed/" + p[1] + "/" + p[2] + "/" + p[3] + "/" + p[4] + "\"></iframe></div>");
            } else if (p[1].equals("search_more")) {
                // firstUrl + "/tv/search_more/q/1%7C" + keyword + type + start, type being "/bay/" or "/link/"
                String[] rest = p[3].split("\\|", 2);
                body = list(p[4], rest[1], start(p[5]), "/" + p[0] + "/search_more/q/1%7C" + rest[1] + "/" + p[4] + "/");
            } else if (p[1].equals("list")) {
                body = list(p[0], keyword, p[0].equals("bay") || p[0].equals("link") ? start(p[2]) : Integer.parseInt(p[2]), null);
            } else if (p[1].equals("search")) {
                body = list(p[0], p[2], 1, null);
            } else if (p[1].equals("series")) {
                body = series(title(p[0], p[2]), p.length > 3 ? Integer.parseInt(p[3]) : 1);
            } else if (p[1].equals("show")) {
                body = show(title(p[0], p[2]), Integer.parseInt(p[3]));
            } else if (p[1].equals("links")) {
                body = links(title(p[0], p[2]), Integer.parseInt(p[3]));
            }
        } catch (RuntimeException e) {
            body = null;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** The page of a start index, by the app's arithmetic: 1 is page 1, (n - 1) * 15 is page n. */
    private static int start(String index) {
        int start = Integer.parseInt(index);
        // For example, "0" and "1" give page 1, "14" also gives page 1, "15" gives page 2 and "30"
        // gives page 3.
        return start <= 1 ? 1 : start / 15 + 1;
    }

    private Title title(String section, String index) {
        return titles.stream().filter(t -> t.section.equals(section) && t.index == Integer.parseInt(index))
                .findFirst().orElseThrow();
    }

    private String label(Title t, int episode) {
        return SERIES.contains(t.section) ? t.name + " " + episode + "화" : t.name;
    }

    private String img(Title t) {
        return t.poster ? base + "/img/" + t.section + "/" + t.index + ".png" : "";
    }

    private String entryUrl(Title t) {
        String path = "/" + t.section + (SERIES.contains(t.section) ? "/series/" + t.index : "/show/" + t.index + "/1");
        // Bay's and Link's screens put the site's address before the entry's own path.
        return t.section.equals("bay") || t.section.equals("link") ? path : base + path;
    }

    /** Page n of a section's titles, of those whose name holds the keyword when one is given. */
    private byte[] list(String section, String keyword, int n, String searchPrefix) {
        if (titles.stream().noneMatch(t -> t.section.equals(section))) return null;
        List<Title> all = titles.stream().filter(t -> t.section.equals(section)
                && (keyword == null || t.name.contains(keyword))).toList();
        // The marusearch sections ignore the page asked for: n is forced to 1 and every match is
        // shown on that one page.
        if (section.startsWith("marusearch")) n = 1;
        int pages = Math.max(1, (all.size() + PAGE - 1) / PAGE);
        List<Title> slice = section.startsWith("marusearch") ? all
                : all.subList(Math.min(all.size(), (n - 1) * PAGE), Math.min(all.size(), n * PAGE));
        StringBuilder b = new StringBuilder();
        switch (section) {
            case "qoo" -> slice.forEach(t -> b.append("<div class=\"td_module_6\"><div class=\"td-module-thumb\"><a href=\"")
                    .append(entryUrl(t)).append("\"><img src=\"").append(img(t)).append("\"></a></div><h3 class=\"entry-title\">")
                    .append(esc(t.name)).append("</h3></div>"));
            case "hodu" -> {
                b.append("<div class=\"content-new\">");
                slice.forEach(t -> b.append("<div class=\"thumbnail\"><a href=\"").append(entryUrl(t)).append("\"><img alt=\"")
                        .append(esc(t.name)).append("\" data-src=\"").append(img(t)).append("\"><span class=\"count_img\">")
                        .append(esc(t.info)).append("</span></a></div>"));
                b.append("</div>");
            }
            case "kormid", "kormubi", "atkormid", "atkormu" -> {
                board(b, slice.stream().map(t -> new String[] {entryUrl(t), img(t), t.name}).toList());
                String prefix = base + "/" + section + "/list/" + n + (keyword == null ? "?" : "?q=" + URLEncoder.encode(keyword, StandardCharsets.UTF_8) + "&") + "page=";
                b.append("<ul class=\"pagination\">");
                pageLink(b, prefix + 1, "처음");
                pageLink(b, prefix + Math.max(1, n - 1), "이전");
                for (int k = 1; k <= pages; k++) pageLink(b, prefix + k, "" + k);
                pageLink(b, prefix + Math.min(pages, n + 1), "다음");
                pageLink(b, prefix + pages, "맨끝");
                b.append("</ul>");
            }
            case "bay", "link" -> {
                b.append("<div class=\"list-group\">");
                slice.forEach(t -> b.append("<a class=\"list-group-item\" href=\"").append(entryUrl(t)).append("\">").append(esc(t.name)).append("</a>"));
                b.append("</div><ul class=\"pagination\">");
                // Each link ends in the start index of its page, the last one in that of the last page.
                String prefix = searchPrefix != null ? searchPrefix : "/" + section + "/list/";
                for (int k = 1; k <= pages; k++) pageLink(b, prefix + (k == 1 ? 1 : (k - 1) * 15), "" + k);
                b.append("</ul>");
            }
            default -> maru(b, slice.stream().map(t -> new String[] {entryUrl(t), img(t), t.name, t.info}).toList());
        }
        return html(section, b.toString());
    }

    private static void pageLink(StringBuilder b, String href, String text) {
        b.append("<li><a href=\"").append(href).append("\">").append(text).append("</a></li>");
    }

    /** The Maru sites' entry list: each entry is {href, image, title, info}. */
    private static void maru(StringBuilder b, List<String[]> entries) {
        b.append("<div id=\"load_video\" class=\"entry_list\">");
        entries.forEach(e -> b.append("<div class=\"each-video\"><div class=\"item-thumbnail\"><a href=\"").append(e[0])
                .append("\" title=\"").append(esc(e[2])).append("\"><img src=\"").append(e[1]).append("\"></a></div><p>")
                .append(esc(e[3])).append("</p></div>"));
        b.append("</div>");
    }

    /** The Kor and Atkor sites' list: each entry is {href, image, title}. */
    private static void board(StringBuilder b, List<String[]> entries) {
        b.append("<div class=\"list-board\"><div class=\"list-body\">");
        entries.forEach(e -> b.append("<div class=\"list-item list-box\"><div class=\"img-item\"><a href=\"").append(e[0])
                .append("\"><img src=\"").append(e[1]).append("\"></a></div><div class=\"wr-subject list-desc\"><a class=\"item-subject\" href=\"")
                .append(e[0]).append("\"><span class=\"en\">").append(esc(e[2])).append("</span></a></div></div>"));
        b.append("</div></div>");
    }

    /** A series' episodes: the Maru sites page them, with a pager whose ids hold each page's address. */
    private byte[] series(Title t, int n) {
        StringBuilder b = new StringBuilder();
        List<String[]> episodes = new ArrayList<>();
        boolean maru = !t.section.endsWith("mid");
        int pages = maru ? (t.episodes + PAGE - 1) / PAGE : 1;
        for (int ep = maru ? (n - 1) * PAGE + 1 : 1; ep <= t.episodes && (!maru || ep <= n * PAGE); ep++) {
            episodes.add(new String[] {base + "/" + t.section + "/show/" + t.index + "/" + ep, img(t), label(t, ep), t.info});
        }
        if (!maru) {
            board(b, episodes);
        } else {
            maru(b, episodes);
            if (pages > 1) {
                String prefix = base + "/" + t.section + "/series/" + t.index + "/";
                b.append("<div id=\"pages\" class=\"pages\">");
                for (int k = 1; k <= Math.min(pages, 5); k++) b.append("<a id=\"").append(prefix + k).append("\">").append(k).append("</a>");
                b.append("<a id=\"").append(prefix + pages).append("\">맨끝</a></div>");
            }
        }
        return html(t.name, b.toString());
    }

    /** The page behind an entry or an episode, in its site's markup. */
    private byte[] show(Title t, int ep) {
        String linksPage = base + "/" + t.section + "/links/" + t.index + "/" + ep;
        StringBuilder buttons = new StringBuilder();
        for (int l = 1; l <= t.links; l++) {
            String player = base + "/player/" + t.section + "/" + t.index + "/" + ep + "/" + l;
            buttons.append(t.section.equals("qoo")
                    ? "<li><span class=\"link01\">링크 " + l + "</span><a class=\"linkshow\" href=\"" + player + "\">보기</a></li>"
                    : "<a class=\"btn\" href=\"" + player + "\">링크 " + l + "</a>");
        }
        String name = esc(label(t, ep));
        String story = esc(t.info);
        String body = switch (t.section) {
            case "qoo" -> "<h1>" + name + "</h1><ul class=\"linkcontents\">" + buttons + "</ul>";
            case "hodu" -> "<h1>" + name + "</h1><div id=\"player\"><iframe src=\"" + linksPage + "\"></iframe></div>";
            case "kormid", "kormubi", "atkormid", "atkormu" -> "<article><h1>" + name + "</h1><div class=\"view-content\">"
                    + (t.poster ? "<img src=\"" + img(t) + "\">" : "") + "<div class=\"content\"><p>" + story
                    + "</p></div><span id=\"movie_bt\">" + buttons + "</span></div></article>";
            case "bay" -> "<div class=\"container\"><h1 class=\"page-header\">" + name + "</h1><div class=\"row\"><div class=\"col-md-8\"><p>"
                    + story + "</p></div></div><center>" + (t.poster ? "<img src=\"" + img(t) + "\">" : "") + buttons + "</center></div>";
            case "link" -> "<div id=\"page-wrapper\"><div class=\"thumbnail\">"
                    + (t.poster ? "<img class=\"pull-left\" src=\"" + img(t).substring("http:".length()) + "\">" : "")
                    + "<h2>" + name + "</h2><p>" + story + "</p></div><center>" + buttons + "</center></div>";
            default -> "<h1>" + name + "</h1><div class=\"iframetrack\"><iframe src=\"" + linksPage + "\"></iframe></div>";
        };
        return html(t.name, body);
    }

    /** The Maru and Hodu link panel: one input per link, its id the label and its value the embed page. */
    private byte[] links(Title t, int ep) {
        StringBuilder b = new StringBuilder("<div id=\"video_link_panel\">");
        for (int l = 1; l <= t.links; l++) {
            b.append("<input type=\"button\" id=\"링크").append(l).append("\" value=\"").append(base).append("/embed/")
                    .append(t.section).append("/").append(t.index).append("/").append(ep).append("/").append(l).append("\">");
        }
        return html(t.name, b.append("</div>").toString());
    }

    private static byte[] html(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A plain poster: one solid colour, picked by the title. */
    private static byte[] poster(int seed) throws IOException {
        BufferedImage image = new BufferedImage(120, 168, BufferedImage.TYPE_INT_RGB);
        // The hue comes from the seed's low eight bits, so there are at most 256 colours across
        // all titles. Saturation and brightness are fixed.
        int rgb = Color.HSBtoRGB((seed & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
