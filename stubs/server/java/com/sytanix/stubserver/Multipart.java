/*
 * Stands in for the vendor server's multipart/form-data reading of the V3 receipt upload.
 * Lenient on purpose: the app's part names carry a stray quote and a second filename
 * (`name="metadata"; filename="metadata" "`), so each part's name is the first name="..." match.
 */
package com.sytanix.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern TYPE = Pattern.compile("(?im)^content-type:\\s*([^\\r\\n;]+)");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    /** One part: its name, content type (may be null) and bytes. */
    static final class Part {
        final String name;
        final String contentType;
        final byte[] body;

        Part(String name, String contentType, byte[] body) {
            this.name = name;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private Multipart() {
    }

    /** Splits a multipart body; null when the content type is not multipart with a boundary. */
    static List<Part> parse(String contentType, byte[] body) {
        Matcher b = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (b == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/") || !b.find()) return null;
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<Part>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int bodyStart = headerEnd + 4;
            if (headerEnd < 0 || headerEnd > end) {
                headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                bodyStart = headerEnd + 2;
            }
            if (headerEnd >= 0 && headerEnd <= end) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                Matcher n = NAME.matcher(headers);
                Matcher t = TYPE.matcher(headers);
                parts.add(new Part(n.find() ? n.group(1) : "", t.find() ? t.group(1).trim() : null,
                        Arrays.copyOfRange(body, Math.min(bodyStart, end), end)));
            }
            at = next;
        }
        return parts;
    }

    private static int skipLineEnd(byte[] a, int i) {
        if (i < a.length && a[i] == '\r') i++;
        if (i < a.length && a[i] == '\n') i++;
        return i;
    }

    private static int indexOf(byte[] a, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (a[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
