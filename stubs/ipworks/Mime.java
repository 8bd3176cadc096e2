/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * MIME multipart encoder and decoder. Encoding writes the multipart body only
 * (the parts between the boundaries); the top-level headers are the caller's.
 * Decoding splits MessageHeaders plus Message (or a Message that starts with
 * its headers) into parts. Part encodings: 0 7bit, 1 quoted-printable,
 * 2 base64, 3 8bit, 4 binary. Bytes are handled as ISO-8859-1 text inside.
 */
package ipworks;

import java.io.ByteArrayOutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Mime {

    private static final String[] ENCODINGS = {"7bit", "quoted-printable", "base64", "8bit", "binary"};

    private static class Part {
        byte[] decoded = new byte[0];
        String file;
        String disposition = "";
        String filename = "";
        String name = "";
        String contentType = "";
        int encoding;
    }

    private final List<Part> parts = new ArrayList<Part>();
    private String boundary = "";
    private String messageHeaders = "";
    private byte[] message = new byte[0];

    public void setPartCount(int count) {
        while (parts.size() > count) {
            parts.remove(parts.size() - 1);
        }
        while (parts.size() < count) {
            parts.add(new Part());
        }
    }

    public int getPartCount() {
        return parts.size();
    }

    public void setBoundary(String boundary) {
        this.boundary = boundary;
    }

    public void setMessageHeaders(String messageHeaders) {
        this.messageHeaders = messageHeaders == null ? "" : messageHeaders;
    }

    public String getMessageHeaders() {
        return messageHeaders;
    }

    public void setMessage(byte[] message) {
        this.message = message == null ? new byte[0] : message;
    }

    public byte[] getMessage() {
        return message;
    }

    public void setPartDecodedString(int i, byte[] data) {
        parts.get(i).decoded = data;
        parts.get(i).file = null;
    }

    public byte[] getPartDecodedString(int i) {
        return parts.get(i).decoded;
    }

    public void setPartDecodedFile(int i, String path) {
        parts.get(i).file = path;
    }

    public void setPartContentDisposition(int i, String disposition) {
        parts.get(i).disposition = disposition;
    }

    public String getPartContentDisposition(int i) {
        return parts.get(i).disposition;
    }

    public void setPartFilename(int i, String filename) {
        parts.get(i).filename = filename;
    }

    public String getPartFilename(int i) {
        return parts.get(i).filename;
    }

    public void setPartName(int i, String name) {
        parts.get(i).name = name;
    }

    public String getPartName(int i) {
        return parts.get(i).name;
    }

    public void setPartEncoding(int i, int encoding) {
        parts.get(i).encoding = encoding;
    }

    public int getPartEncoding(int i) {
        return parts.get(i).encoding;
    }

    public String getPartContentType(int i) {
        return parts.get(i).contentType;
    }

    public int getPartSize(int i) {
        return parts.get(i).decoded.length;
    }

    /** Encodes the parts into Message: the multipart body with the set boundary. */
    public void encodeToString() throws IPWorksException {
        StringBuilder out = new StringBuilder();
        for (Part p : parts) {
            if (p.file != null) {
                try {
                    p.decoded = Files.readAllBytes(Paths.get(p.file));
                } catch (Exception e) {
                    throw new IPWorksException("Cannot read " + p.file + ": " + e.getMessage(), e);
                }
            }
            String type = p.contentType;
            if (type.length() == 0) {
                String guess = URLConnection.guessContentTypeFromName(p.filename);
                type = p.filename.length() == 0 ? "text/plain"
                        : guess != null ? guess : "application/octet-stream";
            }
            int code = p.encoding >= 0 && p.encoding < ENCODINGS.length ? p.encoding : 0;
            out.append("--").append(boundary).append("\r\n");
            out.append("Content-Type: ").append(type);
            if (p.name.length() > 0) {
                out.append("; name=\"").append(p.name).append('"');
            }
            out.append("\r\nContent-Transfer-Encoding: ").append(ENCODINGS[code]).append("\r\n");
            if (p.disposition.length() > 0) {
                out.append("Content-Disposition: ").append(p.disposition);
                if (p.filename.length() > 0) {
                    out.append("; filename=\"").append(p.filename).append('"');
                }
                out.append("\r\n");
            }
            out.append("\r\n");
            if (code == 1) {
                out.append(qpEncode(p.decoded));
            } else if (code == 2) {
                out.append(Base64.getMimeEncoder().encodeToString(p.decoded));
            } else {
                out.append(new String(p.decoded, StandardCharsets.ISO_8859_1));
            }
            out.append("\r\n");
        }
        out.append("--").append(boundary).append("--\r\n");
        message = out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Decodes MessageHeaders and Message into parts; with no headers set, Message starts with them. */
    public void decodeFromString() throws IPWorksException {
        String body = new String(message, StandardCharsets.ISO_8859_1);
        if (messageHeaders.length() == 0) {
            String[] split = splitHead(body);
            messageHeaders = split[0];
            body = split[1];
            message = body.getBytes(StandardCharsets.ISO_8859_1);
        }
        parts.clear();
        Map<String, String> top = headers(messageHeaders);
        String type = top.containsKey("content-type") ? top.get("content-type") : "";
        String bound = param(type, "boundary");
        if (!type.toLowerCase().startsWith("multipart/") || bound.length() == 0) {
            parts.add(part(top, body));
            return;
        }
        String delim = "--" + bound;
        int start = body.indexOf("\n" + delim);
        start = body.startsWith(delim) ? 0 : start < 0 ? -1 : start + 1;
        while (start >= 0 && !body.startsWith(delim + "--", start)) {
            int lineEnd = body.indexOf('\n', start);
            if (lineEnd < 0) {
                break;
            }
            int next = body.indexOf("\n" + delim, lineEnd);
            String text = body.substring(lineEnd + 1, next < 0 ? body.length() : next);
            if (next >= 0 && text.endsWith("\r")) {
                text = text.substring(0, text.length() - 1);
            }
            String[] split = splitHead(text);
            parts.add(part(headers(split[0]), split[1]));
            start = next < 0 ? -1 : next + 1;
        }
    }

    private static Part part(Map<String, String> h, String content) {
        Part p = new Part();
        String type = h.containsKey("content-type") ? h.get("content-type") : "text/plain";
        p.contentType = type.split(";")[0].trim();
        p.name = param(type, "name");
        String disposition = h.containsKey("content-disposition") ? h.get("content-disposition") : "";
        p.disposition = disposition.split(";")[0].trim();
        p.filename = param(disposition, "filename");
        String cte = h.containsKey("content-transfer-encoding") ? h.get("content-transfer-encoding") : "";
        for (int i = 0; i < ENCODINGS.length; i++) {
            if (ENCODINGS[i].equalsIgnoreCase(cte.trim())) {
                p.encoding = i;
            }
        }
        if (p.encoding == 1) {
            p.decoded = qpDecode(content);
        } else if (p.encoding == 2) {
            p.decoded = Base64.getMimeDecoder().decode(content.trim());
        } else {
            p.decoded = content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return p;
    }

    /** Header block and content, split at the first empty line. */
    private static String[] splitHead(String text) {
        if (text.startsWith("\r\n") || text.startsWith("\n")) {
            return new String[]{"", text.substring(text.indexOf('\n') + 1)};
        }
        int crlf = text.indexOf("\r\n\r\n");
        int lf = text.indexOf("\n\n");
        if (crlf < 0 && lf < 0) {
            return new String[]{text, ""};
        }
        if (lf >= 0 && (crlf < 0 || lf < crlf)) {
            return new String[]{text.substring(0, lf + 1), text.substring(lf + 2)};
        }
        return new String[]{text.substring(0, crlf + 2), text.substring(crlf + 4)};
    }

    /** Header fields by lower-case name, folded lines joined; the first of a name wins. */
    private static Map<String, String> headers(String block) {
        Map<String, String> map = new HashMap<String, String>();
        for (String line : block.replaceAll("\r?\n[ \t]", " ").split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                map.putIfAbsent(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return map;
    }

    private static String param(String value, String name) {
        String[] items = value.split(";");
        for (int i = 1; i < items.length; i++) {
            String item = items[i].trim();
            int eq = item.indexOf('=');
            if (eq > 0 && item.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = item.substring(eq + 1).trim();
                return v.length() > 1 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return "";
    }

    private static String qpEncode(byte[] b) {
        StringBuilder out = new StringBuilder();
        int col = 0;
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xff;
            if (c == '\r' && i + 1 < b.length && b[i + 1] == '\n') {
                out.append("\r\n");
                i++;
                col = 0;
                continue;
            }
            boolean lineEnd = i + 1 == b.length || b[i + 1] == '\r';
            String s = (c >= 33 && c <= 126 && c != '=') || ((c == ' ' || c == '\t') && !lineEnd)
                    ? String.valueOf((char) c) : String.format("=%02X", c);
            if (col + s.length() > 75) {
                out.append("=\r\n");
                col = 0;
            }
            out.append(s);
            col += s.length();
        }
        return out.toString();
    }

    private static byte[] qpDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=' && s.startsWith("\r\n", i + 1)) {
                i += 2;
            } else if (c == '=' && s.startsWith("\n", i + 1)) {
                i++;
            } else if (c == '=' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.write(c);
            }
        }
        return out.toByteArray();
    }
}
