package com.torsalio.Browser;

import static org.junit.Assert.*;

import org.junit.Test;

/** A whole HTTP reply read by HttpUtil.parseHttpResponse, as fetch hands it over. */
public class RawReplyTest {

    static char[] buffer;

    static PageResponse parse(String reply) {
        buffer = new char[6000];
        reply.getChars(0, reply.length(), buffer, 0);
        return HttpUtil.parseHttpResponse(buffer, reply.length());
    }

    static String body(PageResponse r) {
        return new String(buffer, 0, r.getContentLength());
    }

    @Test
    public void chunkedBodyIsJoined() {
        PageResponse r = parse("HTTP/1.1 200 OK\r\nContent-Type: text/vnd.wap.wml\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "4\r\nWiki\r\n5\r\npedia\r\n0\r\n\r\n");
        assertEquals(200, r.getStatusCode());
        assertEquals("Wikipedia", body(r));
    }

    @Test
    public void plainReply() {
        PageResponse r = parse("HTTP/1.1 200 OK\r\nContent-Type: text/vnd.wap.wml; charset=utf-8\r\nContent-Length: 5\r\n\r\nhello");
        assertEquals(200, r.getStatusCode());
        assertEquals("text/vnd.wap.wml", r.getContentType());
        assertEquals("hello", body(r));
    }

    @Test
    public void statusLineWithoutReason() {
        PageResponse r = parse("HTTP/1.1 200\r\nContent-Length: 5\r\n\r\nhello");
        assertEquals(200, r.getStatusCode());
        assertEquals("hello", body(r));
    }

    @Test
    public void redirectLocationAndCookies() {
        PageResponse r = parse("HTTP/1.1 302 Found\r\nLocation: http://example.com/next.wml\r\n"
                + "Set-Cookie: a=1\r\nSet-Cookie: b=2\r\n\r\n");
        assertEquals(302, r.getStatusCode());
        assertEquals("http://example.com/next.wml", r.getHeader("Location"));
        assertEquals("a=1,b=2", r.getCookies());
    }

    @Test
    public void noBlankLineAfterTheHeadersIsNoReply() {
        assertNull(parse("HTTP/1.1 200 OK\r\nContent-Type: text/vnd.wap.wml\r\n"));
    }
}
