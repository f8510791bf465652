/*
 * Stand-in: a small working replacement of the company server that HallQR2 talks to, for runs and
 * tests on this machine. Plain JDK (com.sun.net.httpserver), bound to 127.0.0.1:
 *
 *     java stubs/jampan/JampanServer.java PORT [DATA_FILE]
 *
 * then set the app's contract ID to http://127.0.0.1:PORT/. It serves what the app calls:
 * POST /jampan/sess (phone login, sets the assid session cookie) and POST /jampan/func with the
 * function in x-app: QR001 replacement list, download and upload, QR002 discover (first-scan).
 * Users, replacements and warehouse machines come from the data file (data.xml beside this file);
 * every reply is computed from the request and that data. Uploaded results are kept in memory
 * and printed.
 */
package jampan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JampanServer {
    private final HttpServer server;
    private final Document data;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private int receiptNo = 0;
    /** Result files received by upload, oldest first. */
    public final List<String> uploads = new CopyOnWriteArrayList<>();

    public JampanServer(int port, File dataFile) throws Exception {
        data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/jampan/sess", exchange -> reply(exchange, session(exchange)));
        server.createContext("/jampan/func", exchange -> reply(exchange, function(exchange)));
        server.start();
    }

    public static void main(String[] args) throws Exception {
        JampanServer server = new JampanServer(Integer.parseInt(args[0]),
                new File(args.length > 1 ? args[1] : "stubs/jampan/data.xml"));
        System.out.println("Contract ID: http://127.0.0.1:" + server.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** command=phoneLogin&userId=PHONE: result 0 and the user, or another result and a message. */
    private String session(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(body(exchange));
        Element user = "phoneLogin".equals(form.get("command"))
                ? find("user", "phoneNo", form.get("userId")) : null;
        if (user == null) {
            return "<session><result>1</result>"
                    + tag("message", "この電話番号は登録されていません: " + form.get("userId")) + "</session>";
        }
        String id = UUID.randomUUID().toString();
        sessions.add(id);
        exchange.getResponseHeaders().add("Set-Cookie", "assid=" + id + "; Path=/");
        return "<session><result>0</result>" + tag("userId", user.getAttribute("userId"))
                + tag("userName", user.getAttribute("userName")) + tag("option", user.getAttribute("option"))
                + tag("ipAddress", exchange.getRemoteAddress().getAddress().getHostAddress()) + "</session>";
    }

    private synchronized String function(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> params = type.startsWith("multipart/form-data")
                ? multipart(body, type.substring(type.indexOf("boundary=") + 9)) : form(body);
        String function = exchange.getRequestHeaders().getFirst("x-app") + " " + params.get("command");
        if (!loggedIn(exchange)) return error("ログインしていません");
        switch (function) {
            case "QR001 replacement": return replacements();
            case "QR001 download": return download(params.get("replacementNo"));
            case "QR001 upload": return upload(params);
            case "QR002 discover": return discover(params.get("data"));
            default: return error("不明な機能です: " + function);
        }
    }

    /** Each replacement's number followed by its open day. */
    private String replacements() {
        StringBuilder reply = new StringBuilder("<replacement>");
        for (Element replacement : elements(data.getDocumentElement(), "replacement")) {
            reply.append(tag("replacementNo", replacement.getAttribute("replacementNo")))
                    .append(tag("openDay", replacement.getAttribute("openDay")));
        }
        return reply.append("</replacement>").toString();
    }

    /** The replacement's summary, then its all_machine and introduction rows. */
    private String download(String replacementNo) {
        Element replacement = find("replacement", "replacementNo", replacementNo);
        if (replacement == null) return error("入れ替えがありません: " + replacementNo);
        StringBuilder reply = new StringBuilder("<all>").append(empty("summary", replacement));
        for (Element row : elements(replacement, null)) reply.append(empty(row.getTagName(), row));
        return reply.append("</all>").toString();
    }

    /** Keeps the result file; the reply counts the machines in it. */
    private String upload(Map<String, String> params) {
        Element result;
        try {
            result = parse(params.get("file")).getDocumentElement();
        } catch (Exception e) {
            return error("結果ファイルを読めません");
        }
        if (!result.getAttribute("replacementNo").equals(params.get("replacementNo"))) {
            return error("入れ替え番号が一致しません");
        }
        uploads.add(params.get("file"));
        System.out.println("Upload of " + params.get("replacementNo") + ":\n" + params.get("file"));
        return "<upload>" + tag("replacementNo", params.get("replacementNo"))
                + tag("machines", String.valueOf(elements(result, null).size())) + "</upload>";
    }

    /**
     * first-scan of a warehouse machine: WI (入庫) needs it out of stock, WO (出庫) and WT (在庫) in
     * stock. An OK WI or WO moves the stock unless testMode is true.
     */
    private String discover(String xml) {
        Element request;
        try {
            request = parse(xml).getDocumentElement();
        } catch (Exception e) {
            return error("要求を読めません");
        }
        String qr = text(request, "cellqr");
        String operation = text(request, "type");
        Element machine = find("warehouse", "cellQr", qr);
        boolean inStock = machine != null && "true".equals(machine.getAttribute("inStock"));
        boolean ok;
        String message;
        if (machine == null) {
            ok = false;
            message = "登録されていない台です";
        } else if ("WI".equals(operation)) {
            ok = !inStock;
            message = ok ? "入庫しました" : "入庫済みです";
        } else if ("WO".equals(operation)) {
            ok = inStock;
            message = ok ? "出庫しました" : "在庫にありません";
        } else if ("WT".equals(operation)) {
            ok = inStock;
            message = ok ? "在庫にあります" : "在庫にありません";
        } else {
            ok = false;
            message = "不明な操作です: " + operation;
        }
        boolean test = "true".equals(text(request, "testMode"));
        if (ok && !test && !"WT".equals(operation)) {
            machine.setAttribute("inStock", String.valueOf("WI".equals(operation)));
        }
        StringBuilder reply = new StringBuilder("<discover>")
                .append(tag("receiptNo", String.valueOf(++receiptNo)))
                .append(tag("scanDate", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date())))
                .append(tag("status", ok ? "OK" : "NG"))
                .append(tag("cellQr", qr))
                .append(tag("message", test ? message + "(テスト)" : message));
        for (String name : new String[]{"modelName", "cellId", "frameId", "qrType", "cellSerial",
                "frameSerial", "boardSerial"}) {
            reply.append(tag(name, machine == null ? "" : machine.getAttribute(name)));
        }
        return reply.append("</discover>").toString();
    }

    private boolean loggedIn(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("assid")
                        && sessions.contains(pair[1].replace("\"", ""))) return true;
            }
        }
        return false;
    }

    private Element find(String tagName, String attribute, String value) {
        for (Element element : elements(data.getDocumentElement(), tagName)) {
            if (element.getAttribute(attribute).equals(value)) return element;
        }
        return null;
    }

    /** Child elements of parent, only those named tagName unless it is null. */
    private static List<Element> elements(Element parent, String tagName) {
        List<Element> list = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element && (tagName == null || tagName.equals(child.getNodeName()))) {
                list.add((Element) child);
            }
        }
        return list;
    }

    private static String text(Element parent, String tagName) {
        List<Element> found = elements(parent, tagName);
        return found.isEmpty() ? "" : found.get(0).getTextContent();
    }

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String error(String message) {
        return "<default>" + tag("message", message) + "</default>";
    }

    private static String tag(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    /** An empty element named name with all of source's attributes. */
    private static String empty(String name, Element source) {
        StringBuilder element = new StringBuilder("<").append(name);
        NamedNodeMap attributes = source.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            element.append(' ').append(attribute.getNodeName()).append("=\"")
                    .append(escape(attribute.getNodeValue())).append('"');
        }
        return element.append("/>").toString();
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** Parts of a multipart/form-data body by their name; a part's value is its content. */
    private static Map<String, String> multipart(String body, String boundary) {
        Map<String, String> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd) continue;
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String content = part.substring(headerEnd + 4);
            parts.put(name, content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content);
        }
        return parts;
    }

    private static void reply(HttpExchange exchange, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
