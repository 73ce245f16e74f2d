/*
 * Plain holder for one HTTP response: status, MIME type, declared and actual lengths, encoding,
 * cookies, character body and raw header lines, with a lookup of header values by name. Every
 * field starts unset (-1, null or 0) until a setter fills it.
 */
package com.torsalio.Browser;

import java.util.Vector;

public class PageResponse {

    private int statusCode = -1;

    private String contentType = null;

    private int declaredLength = -1;

    private String contentEncoding = null;

    private String cookies = null;

    private char[] content = null;

    /**
     * Number of valid chars in content, which may be fewer than the array holds.
     */
    private int contentLength = 0;

    /**
     * Raw header lines in "Name: value" form, as searched by getHeader.
     */
    private Vector headers = null;

    public PageResponse() {
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContentType() {
        return contentType;
    }

    public int getDeclaredLength() {
        return declaredLength;
    }

    public char[] getContent() {
        return content;
    }

    public int getContentLength() {
        return contentLength;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public String getCookies() {
        return cookies;
    }

    public Vector getHeaders() {
        return headers;
    }

    /**
     * Returns the text after ": " in the first line whose name equals headerName, ignoring case
     * and outer spaces. A name that only prefixes the header fails the exact compare. Example:
     * "Content-Type: text/plain" looked up as "content-type" gives j 12 and yields "text/plain".
     * Returns null when nothing matches or no headers are set.
     */
    public String getHeader(String headerName) {

        if (headerName == null || headers == null) {
            return null;
        }
        String value = null;
        int i, j;
        int hSize = headers.size();
        for (i = 0; i < hSize; i++) {
            String line = (String) headers.elementAt(i);
            String sLine = headerName.toLowerCase().trim();
            String line1 = line.toLowerCase().trim();
            if (line1.startsWith(sLine)) {
                j = line.indexOf(": ");
                if (j > 0
                        && sLine.compareTo(line1.substring(0, j)) == 0) {
                    value = line.substring(j + 2);
                    break;
                }
            }
        }
        return value;
    }

    /**
     * Returns the part before the first ": ", or null when the line lacks that separator or starts
     * with it.
     */
    public String parseHeaderName(String line) {
        if (line == null) {
            return null;
        }
        String headerName = null;
        line = line.trim();
        int i = line.indexOf(": ");
        if (i > 0) {
            headerName = line.substring(0, i);
        }
        return headerName;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setDeclaredLength(int declaredLength) {
        this.declaredLength = declaredLength;
    }

    public void setContent(char[] content, int contentLength) {
        this.content = content;
        this.contentLength = contentLength;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    /**
     * Cookies build up as one comma-joined string: adding "a=1" then "b=2" gives "a=1,b=2".
     */
    public void addCookie(String cookieValue) {
        if (cookies != null) {
            cookies += "," + cookieValue;
        } else {
            cookies = cookieValue;
        }
    }

    public void setHeaders(Vector headers) {
        this.headers = headers;
    }
}
