/*
 * Shows a document given by URL inside a React Native screen. setPath takes the last path segment
 * as the file name, reuses the file from the external cache directory if it is already there, and
 * otherwise downloads it there while a loading layout is shown. Display goes through
 * TbsReaderView; if that cannot preOpen the type, names ending in "pdf" fall back to PDFView, and
 * a failed download shows an error layout whose button deletes the file and downloads again.
 * Width, height and type should be set before setPath, because the views are added with the values
 * in effect at that time.
 */
package com.elberix.rn.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.elberix.R;
import com.facebook.react.bridge.ReactContext;
import com.github.barteksc.pdfviewer.PDFView;
import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Objects;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class OfficeReaderView extends FrameLayout {
    private final Context mContext;
    private String url;
    private String fileName;
    private String filePath;
    private View officeView;
    private PDFView pdfView;
    /**
     * Makes setPath take effect only once per view; later calls with another URL are ignored.
     */
    private boolean setedPath = false;
    /**
     * Reader actions are received but not acted on.
     */
    private TbsReaderView.ReaderCallback readerCallback = new TbsReaderView.ReaderCallback() {
        @Override
        public void onCallBackAction(Integer actionType, Object args, Object result) {

        }
    };
    private TbsReaderView tbsReaderView;
    private String type = "pdf";
    /**
     * Zero until the setters run; a zero passed to a setter becomes 1200 wide or 800 high.
     */
    private int height = 0, width = 0;

    public OfficeReaderView(Context context) {
        this(context, null);
    }

    public OfficeReaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OfficeReaderView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // The context must be a ReactContext with a current activity, otherwise this throws when
        // the view is created.
        tbsReaderView = new TbsReaderView(Objects.requireNonNull(((ReactContext) getContext()).getCurrentActivity()), readerCallback);
        Log.i("OfficeReaderView", "初始化完成");
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Runs an exact measure and layout at the current size on the next loop pass, so views
        // added later by addView are sized and placed.
        post(new Runnable() {
            @Override
            public void run() {
                measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                layout(getLeft(), getTop(), getRight(), getBottom());
            }
        });
    }

    private void openFile() {
        Log.i("OfficeReaderView", "准备打开文件");
        Bundle bundle = new Bundle();
        bundle.putString("filePath", filePath);
        bundle.putString("tempPath", Environment.getExternalStorageDirectory().getAbsolutePath() + "/腾讯文件TBS");
        // type defaults to "pdf"; the PDF fallback is chosen by the file name's ending, not by
        // type.
        if (tbsReaderView.preOpen(type, false)) {
            tbsReaderView.openFile(bundle);
            Log.i("OfficeReaderView", "可以打开");
        } else {
            if (fileName.endsWith("pdf")) {
                openWithPdf();
            } else {
                Toast.makeText(mContext, "文件打开失败，ppt文档请尝试放映功能", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Replaces all children with the PDF layout and loads the cached file; a load error only shows
     * a toast.
     */
    private void openWithPdf() {
        removeAllViews();
        officeView = LayoutInflater.from(mContext).inflate(R.layout.office_pdf, null);
        pdfView = officeView.findViewById(R.id.pdfView);
        addView(officeView, width, height);
        pdfView.fromFile(new File(filePath)).onError(t -> Toast.makeText(mContext, "ppt文件打开失败", Toast.LENGTH_SHORT).show()).load();
    }

    public void setPath(String url) {
        if (setedPath) {
            return;
        }
        setedPath = true;
        Log.i("OfficeReaderView", "设置路径");
        this.url = url;
        String[] urlArr = url.split("/");
        fileName = urlArr[urlArr.length - 1];
        filePath = mContext.getExternalCacheDir() + "/" + fileName;
        if (checkFileExists()) {
            Log.i("OfficeReaderView", "文件存在");
            showFileContent();
        } else {
            downLoadFile();
            Log.i("OfficeReaderView", "文件不存在");
        }
    }

    private void showFileContent() {
        Log.i("OfficeReaderView", "开始展示");
        removeAllViews();
        addView(tbsReaderView, width, height);
        openFile();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Keeps ancestors from intercepting touches, so scrolling and zooming reach the document.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    private void downLoadFile() {
        Log.i("OfficeReaderView", "开始下载");
        // The loading layout is added without clearing the view; showFileContent and showErrorView
        // remove it later.
        addView(inflate(getContext(), R.layout.download_loading, null), width, height);
        RequestParams params = new RequestParams(url);
        // Resume lets a partly written file continue; the retry path deletes the file first, so a
        // retry starts from the beginning.
        params.setAutoResume(true);
        params.setSaveFilePath(filePath);
        x.http().get(params, new Callback.CommonCallback<File>() {

            @Override
            public void onSuccess(File result) {
                Log.i("downLoadFile", "onSuccess");
                Log.i("OfficeReaderView", "下载成功");
                showFileContent();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.i("downLoadFile", "onError");
                Log.i("OfficeReaderView", "下载出错");
                showErrorView();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                Log.i("downLoadFile", "onFinished");
            }
        });
    }

    private void showErrorView() {
        removeAllViews();
        View view = inflate(getContext(), R.layout.download_error, null);
        addView(view, width, height);
        Button btnReload = view.findViewById(R.id.btn_reload);
        btnReload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the partial file and the error layout before starting the download again
                // with the same URL and path.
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

    /**
     * Matches by exact name in the cache directory, the same place filePath points to; it throws
     * if that directory is unavailable.
     */
    private boolean checkFileExists() {
        return Objects.requireNonNull(mContext.getExternalCacheDir()).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.equals(fileName);
            }
        }).length > 0;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void stop() {
        // Passes the stop event on to the reader.
        if (tbsReaderView != null) {
            tbsReaderView.onStop();
        }
    }

    public void setHeight(int height) {
        this.height = height == 0 ? 800 : height;
    }

    public void setWidth(int width) {
        this.width = width == 0 ? 1200 : width;
    }
}
