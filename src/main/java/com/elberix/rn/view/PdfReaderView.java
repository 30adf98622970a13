/*
 * Shows a document from a URL inside a frame, downloading it into the app's external cache first
 * when no cached copy exists. setPath derives the cache path, then either renders at once or adds
 * a loading layout while an asynchronous download runs; success renders the file and failure swaps
 * in an error layout whose reload button deletes the file and downloads again. Each stage calls
 * removeAllViews before adding its own layout, so only one state is shown at a time. Width and
 * height are read whenever a child is added, so set them before setPath.
 */
package com.elberix.rn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.elberix.R;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Objects;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class PdfReaderView extends FrameLayout {
    private PDFView pdfView;
    private String url;
    private String filePath;
    private final Context mContext;
    private View officeView;
    private int height =0;
    private int width = 0;
    private String type = "pdf";
    private String fileName;

    public PdfReaderView(Context context) {
        this(context, null);
    }

    public PdfReaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PdfReaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    // Re-measure and lay out at the current size on the next frame.
    @Override
    public void requestLayout() {
        super.requestLayout();
        // The posted pass measures with EXACTLY specs at the view's current size, so children
        // added after the first layout, such as the loading, error or PDF layouts, are sized and
        // placed to match.
        post(new Runnable() {
            @Override
            public void run() {
                measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                layout(getLeft(), getTop(), getRight(), getBottom());
            }
        });
    }


    private void openWithPdf() {
        removeAllViews();
        officeView = LayoutInflater.from(mContext).inflate(R.layout.office_pdf, null);
        pdfView = officeView.findViewById(R.id.pdfView);
        addView(officeView,width,height);
        // Load failures only show a toast; the PDF layout stays in place.
        pdfView.fromFile(new File(filePath)).onError(t -> Toast.makeText(mContext, "ppt文件打开失败", Toast.LENGTH_SHORT).show()).load();

    }

    public void setPath(String url) {
        this.url = url;
        // Only the last segment names the file: "docs/2024/report.pdf" gives "report.pdf" and a
        // path of the cache dir plus "/report.pdf". String.split drops trailing empty parts, so
        // "docs/report/" yields "report". Two URLs ending in the same name share one cached file.
        String[] adds = url.split("/");
        fileName = adds[adds.length - 1];
        filePath = mContext.getExternalCacheDir() + "/" + fileName;
        if (checkFileExists()) {
            showFileContent();
        } else {
            downLoadFile();
        }

    }

    private void showFileContent() {
        removeAllViews();
        // Only names ending in "pdf" are rendered; any other name leaves the frame empty after
        // removeAllViews.
        if (fileName.endsWith("pdf")) {
            openWithPdf();
        }

    }

    // Keep the parent from intercepting touches meant for the document.
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(motionEvent);
    }

    private void downLoadFile() {
        addView(inflate(getContext(), R.layout.download_loading, null),width ,height);
        RequestParams requestParams = new RequestParams(url);
        // Auto-resume lets a partial file at filePath be continued rather than restarted.
        requestParams.setAutoResume(true);
        requestParams.setSaveFilePath(filePath);
        x.http().get(requestParams, new Callback.CommonCallback<File>() {
            @Override
            public void onSuccess(File result) {
                Log.i("downLoadFile", "onSuccess");
                // Replaces the loading layout with the rendered document.
                showFileContent();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.i("downLoadFile", "onError");
                showErrorView();

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                Log.i("downLoadFile", "onFinished");
            }
        });
    }

    private void showErrorView() {
        removeAllViews();
        View errorView = inflate(getContext(), R.layout.download_error, null);
        addView(errorView,width,height);
        Button btn_reload = errorView.findViewById(R.id.btn_reload);
        btn_reload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old file is deleted first so the next request starts from an empty file
                // instead of resuming from whatever the failed attempt left.
                deleteFile();
                removeAllViews();
                downLoadFile();
            }
        });
    }

    private void deleteFile() {
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            file.delete();
        }
    }

    private boolean checkFileExists() {
        // Existence is decided by a name match within the cache directory, using the fileName set
        // by setPath.
        File[] files = Objects.requireNonNull(mContext.getExternalCacheDir()).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.equals(fileName);
            }
        });

        return files.length > 0;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setHeight(int height) {
        // Zero falls back to 800; any other value, including negatives, is kept as is.
        this.height = height==0?800:height;
    }

    public void setWidth(int width) {
        // Zero falls back to 1200; any other value is kept as is.
        this.width = width==0?1200:width;
    }
}
