/*
 * Serves generated WBMP images and checks the image items a deck produces. wbmp writes a type-0
 * header: two zero bytes, the width as a multi-byte integer and the height as one byte. Each row
 * is then packed eight pixels per byte, first pixel in the top bit, and a cleared bit marks black.
 * images collects the items of type 7, and assertPixels compares every pixel with the same pattern
 * function that built the file.
 */
package com.torsalio.Browser;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** Inline PNG and WBMP images, alt text, and an image opened by its URL. */
public class ImagesTest extends BrowserTestSupport {

    /** 16x8: the upper half black in columns 0-7, the lower half in columns 8-15. */
    static boolean pattern(int x, int y) {
        return y < 4 ? x < 8 : x >= 8;
    }

    /** 136x5, wide enough that the width takes two header bytes. */
    static boolean wide(int x, int y) {
        // Column 135 falls in the lowest bit of each row's last byte, which tests the end of a
        // row.
        return (x + y) % 3 == 0 || x == 135;
    }

    static String wbmp(int width, int height, boolean wide) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        // For 136 this writes 0x80|1 and then 136&0x7f=8; widths up to 127 take one byte. The
        // height is always one byte, so it must stay below 128.
        if (width > 127) out.write(0x80 | width >> 7);
        out.write(width & 0x7f);
        out.write(height);
        for (int y = 0; y < height; y++) {
            // A row takes whole bytes: 16 pixels give 2 bytes and 136 give 17. Padding bits stay
            // 1, which is white.
            for (int x0 = 0; x0 < width; x0 += 8) {
                int b = 0xff;
                for (int j = 0; j < 8 && x0 + j < width; j++) {
                    if (wide ? wide(x0 + j, y) : pattern(x0 + j, y)) b &= ~(0x80 >> j);
                }
                out.write(b);
            }
        }
        // ISO-8859-1 maps each byte to one char, and reply encodes it back the same way, so the
        // bytes arrive unchanged.
        return new String(out.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @BeforeClass
    public static void start() throws Exception {
        server.createContext("/img/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                String path = ex.getRequestURI().getPath();
                if (path.endsWith("pattern.wbmp")) reply(ex, 200, "image/vnd.wap.wbmp", wbmp(16, 8, false));
                else if (path.endsWith("wide.wbmp")) reply(ex, 200, "image/vnd.wap.wbmp", wbmp(136, 5, true));
                else reply(ex, 404, "text/plain", "missing");
            }
        });
    }

    static Vector images() throws Exception {
        Vector found = new Vector();
        for (int i = 0; i < items().size(); i++) {
            PageItem p = (PageItem) items().elementAt(i);
            if (p.getType() == 7) found.addElement(p.getData());
        }
        return found;
    }

    static void assertPixels(Image image, boolean wide) {
        int w = image.getWidth(), h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The alpha byte is masked off; a pixel counts as black only when its RGB is zero.
                boolean black = (rgb[y * w + x] & 0xffffff) == 0;
                assertEquals("pixel " + x + "," + y, wide ? wide(x, y) : pattern(x, y), black);
            }
        }
    }

    @Test
    public void deckWithImages() throws Exception {
        load(base + "images.wml");
        Vector images = images();
        // The deck holds the PNG and the two WBMPs; the alt text "no picture" is the only run of
        // text.
        assertEquals(3, images.size());
        Image png = (Image) images.elementAt(0), pattern = (Image) images.elementAt(1), wide = (Image) images.elementAt(2);
        assertEquals(20, png.getWidth());
        assertEquals(10, png.getHeight());
        assertEquals(16, pattern.getWidth());
        assertEquals(8, pattern.getHeight());
        assertEquals(136, wide.getWidth());
        assertPixels(pattern, false);
        assertPixels(wide, true);
        assertEquals("no picture|", pageText());
    }

    @Test
    public void pngOpenedByUrl() throws Exception {
        // A URL that points straight at an image shows a page made of that single image item.
        go(base + "pic.png");
        assertEquals(1, items().size());
        Image png = (Image) images().elementAt(0);
        assertEquals(20, png.getWidth());
        assertEquals(10, png.getHeight());
    }
}
