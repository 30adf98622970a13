/*
 * Tests the PDF and office reader views. Each view is created with a size and given a url prop,
 * then downloads the file from the test server and shows it in a PDFView found by id. A two-page
 * PDF, portrait then landscape, is served before each test. Helpers poll for the document or a
 * toast, because downloads run in the background.
 */
package com.elberix.rn.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.elberix.HostTestBase;
import com.elberix.R;
import com.elberix.TestMedia;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DocumentReaderTest extends HostTestBase {

    @Before
    public void start() throws Exception {
        TestMedia.pdf(new File(served.getRoot(), "lesson.pdf"), new int[]{612, 792}, new int[]{792, 612});
    }

    /**
     * The url is set in a later props update, separately from the size given at creation.
     */
    private ViewGroup open(int tag, String manager, String file) throws Exception {
        ViewGroup view = (ViewGroup) host.create(tag, manager, 1000, 700, new JSONObject().put("width", 1000).put("height", 700));
        host.props(tag, new JSONObject().put("url", server.url(file)));
        return view;
    }

    /**
     * Polls up to five seconds for a PDFView that has pages, and fails with an AssertionError
     * otherwise.
     */
    private PDFView awaitPdf(ViewGroup reader) {
        for (int i = 0; i < 500; i++) {
            PDFView pdf = reader.findViewById(R.id.pdfView);
            if (pdf != null && pdf.getPageCount() > 0) return pdf;
            host.waitFor(10);
        }
        throw new AssertionError("no document shown");
    }

    private void awaitToast(String text) {
        for (int i = 0; i < 300 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) host.waitFor(10);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pdfReaderDownloadsOnceAndLaysTheDocumentOut() throws Exception {
        // The 300 ms delay keeps the download pending, so the progress bar is still the first
        // inner child.
        server.delay = 300;
        ViewGroup reader = open(20, "PdfReaderView", "lesson.pdf");
        assertTrue(((ViewGroup) reader.getChildAt(0)).getChildAt(0) instanceof ProgressBar);
        PDFView pdf = awaitPdf(reader);
        assertEquals(2, pdf.getPageCount());
        // the second page lies on its side
        assertTrue(pdf.getPageSize(1).getWidth() > pdf.getPageSize(1).getHeight());

        awaitPdf(open(21, "PdfReaderView", "lesson.pdf"));
        // A second reader of the same url shows the document without a new request.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void aFailedDownloadOffersAReloadThatDownloadsAgain() throws Exception {
        // later.pdf is not served yet, so the first download fails and a reload button appears.
        // The file is then created, and reload fetches it in a second request.
        ViewGroup reader = open(22, "PdfReaderView", "later.pdf");
        View reload = null;
        for (int i = 0; i < 300 && (reload = reader.findViewById(R.id.btn_reload)) == null; i++) host.waitFor(10);
        TestMedia.pdf(new File(served.getRoot(), "later.pdf"), new int[]{612, 792});
        reload.performClick();
        assertEquals(1, awaitPdf(reader).getPageCount());
        assertEquals(2, server.requests.size());
    }

    @Test
    public void officeReaderFallsBackToPdfIgnoresASecondUrlAndStops() throws Exception {
        ViewGroup reader = (ViewGroup) host.create(23, "OfficeReaderView", 1300, 900,
                new JSONObject().put("width", 0).put("height", 0).put("type", "pdf"));
        host.props(23, new JSONObject().put("url", server.url("lesson.pdf")));
        PDFView pdf = awaitPdf(reader);
        assertEquals(2, pdf.getPageCount());
        View page = reader.getChildAt(0);
        // With zero width and height props, the page inside the 1300 by 900 view measures 1200 by
        // 800.
        assertEquals(1200, page.getLayoutParams().width);
        assertEquals(800, page.getLayoutParams().height);

        host.props(23, new JSONObject().put("url", server.url("other.pdf")));
        host.waitFor(200);
        // The second url is ignored, since there is still only one request after 200 ms.
        assertEquals(1, server.requests.size());
        // Command "1" is sent with no arguments, and the test only requires that it completes.
        host.command(23, "1", new JSONArray());
    }

    @Test
    public void aDocumentThatIsNotAPdfShowsTheToast() throws Exception {
        Files.write(new File(served.getRoot(), "notes.docx").toPath(), "word".getBytes());
        open(24, "OfficeReaderView", "notes.docx");
        awaitToast("文件打开失败，ppt文档请尝试放映功能");

        Files.write(new File(served.getRoot(), "broken.pdf").toPath(), "not a pdf".getBytes());
        open(25, "PdfReaderView", "broken.pdf");
        // The office reader and the PDF reader report their failures with different toasts.
        awaitToast("ppt文件打开失败");
    }
}
