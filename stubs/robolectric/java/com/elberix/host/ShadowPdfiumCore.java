/*
 * Page sizes come from a text scan of the file's MediaBox entries and are kept under a made-up
 * document number that the page calls look up; no page content is parsed.
 */
package com.elberix.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for pdfium's native renderer, which cannot load here: it opens the file for real (a file
 * that is not a PDF fails as pdfium fails), takes the page count and each page's MediaBox from the
 * file, and draws every page as a plain white sheet, so the real PDFView lays the document out.
 */
@Implements(value = PdfiumCore.class, isInAndroidSdk = false)
public class ShadowPdfiumCore {
    private static final Map<Long, List<float[]>> documents = new ConcurrentHashMap<>();
    private static final AtomicLong lastPointer = new AtomicLong();
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    /** The pages' sizes in points, in the order of their objects in the file. */
    static List<float[]> pages(byte[] pdf) throws IOException {
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("File not in PDF format or corrupted");
        Matcher inherited = MEDIA_BOX.matcher(text);
        float[] fallback = inherited.find() ? box(inherited) : new float[]{612, 792};
        List<float[]> pages = new ArrayList<>();
        for (String object : text.split("endobj")) {
            if (PAGE.matcher(object).find()) {
                Matcher own = MEDIA_BOX.matcher(object);
                pages.add(own.find() ? box(own) : fallback);
            }
        }
        if (pages.isEmpty()) throw new IOException("File not in PDF format or corrupted");
        return pages;
    }

    private static float[] box(Matcher m) {
        return new float[]{Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1)),
                Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2))};
    }

    // Reads through the descriptor itself: pdfium takes its number, which a JVM does not expose.
    @Implementation
    protected PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        List<float[]> pages = pages(new FileInputStream(fd.getFileDescriptor()).readAllBytes());
        try {
            Constructor<PdfDocument> constructor = PdfDocument.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            PdfDocument document = constructor.newInstance();
            Field pointer = PdfDocument.class.getDeclaredField("mNativeDocPtr");
            pointer.setAccessible(true);
            long docPtr = lastPointer.incrementAndGet();
            pointer.setLong(document, docPtr);
            Field source = PdfDocument.class.getDeclaredField("parcelFileDescriptor");
            source.setAccessible(true);
            source.set(document, fd);
            documents.put(docPtr, pages);
            return document;
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    @Implementation
    protected void nativeCloseDocument(long docPtr) {
        documents.remove(docPtr);
    }

    @Implementation
    protected int nativeGetPageCount(long docPtr) {
        return documents.get(docPtr).size();
    }

    @Implementation
    protected long nativeLoadPage(long docPtr, int pageIndex) {
        return docPtr * 100000 + pageIndex + 1;
    }

    @Implementation
    protected Size nativeGetPageSizeByIndex(long docPtr, int pageIndex, int dpi) {
        float[] points = documents.get(docPtr).get(pageIndex);
        return new Size((int) (points[0] * dpi / 72), (int) (points[1] * dpi / 72));
    }

    @Implementation
    protected void nativeRenderPageBitmap(long pagePtr, Bitmap bitmap, int dpi, int startX, int startY,
                                          int drawSizeHor, int drawSizeVer, boolean renderAnnot) {
        // Every page becomes a plain white sheet: dpi, offsets, draw size and the annotation flag
        // are ignored, where pdfium draws the page's content into that area.
        new Canvas(bitmap).drawColor(Color.WHITE);
    }

    @Implementation
    protected long[] nativeGetPageLinks(long pagePtr) {
        // No page has links here, unlike pdfium, which gives a handle for each link on the page.
        return new long[0];
    }
}
