/*
 * Process-wide application that stores itself in a static field and keeps a static list of live
 * activities. It builds the React Native host from a fixed package list, and CodePush chooses the
 * bundle file. onCreate sets up xUtils, SoLoader and the X5 web engine (QbSdk). It then installs
 * an uncaught-exception handler that only logs one specific OkHttp case and passes every other
 * exception to the handler that was installed before. When X5 cannot load, initQBSdk starts a
 * download of its core. Listener callbacks record download progress and install state in public
 * int fields that other code can poll.
 */
package com.elberix;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import ca.jaysoo.extradimensions.ExtraDimensionsPackage;

import com.elberix.rn.reactpackage.MyReactPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.microsoft.codepush.react.CodePush;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.reactnativecommunity.netinfo.NetInfoPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.tencent.smtt.sdk.TbsListener;

import io.realm.react.RealmReactPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xutils.x;

public class MainApplication extends Application implements ReactApplication {



  /**
   * Set in onCreate, so it is null until the application has been created.
   */
  public static MainApplication application;
  public static MainApplication getApplication(){
      return application;
  }

  public static final List<Activity> sActivities = new ArrayList<>();

  //关闭所有已记录的Activity
  public static void exitForceWithService(){
      // When called on the main thread, finish only schedules destruction, so
      // MainActivity.onDestroy removes items after this loop, not during it.
      for(Activity ac : sActivities){
          ac.finish();
      }
  }

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // With developer support off, the bundle is never taken from a dev server; it always comes
      // from getJSBundleFile.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.<ReactPackage>asList(
          new MainReactPackage(),
          new ExtraDimensionsPackage(),
          new RealmReactPackage(),
          new RNCWebViewPackage(),
          new NetInfoPackage(),
          new AsyncStoragePackage(),
          new MyReactPackage(),
          new CodePush("YOUR_CODEPUSH_DEPLOYMENT_KEY", MainApplication.this, false)
      );
    }

    @Override
    protected String getJSBundleFile() {
      // CodePush decides which bundle file React Native loads at start.
      return CodePush.getJSBundleFile();
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    x.Ext.init(this);
    application = this;
      SoLoader.init(this, /* native exopackage */ false);
      initQBSdk();
      // The previous handler must be read before the replacement is installed. Otherwise the
      // delegation in handleUncaughtException would reach this handler again instead of the
      // system's.
      defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(
              new Thread.UncaughtExceptionHandler() {
                  @Override
                  public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
                      MainApplication.this.handleUncaughtException(t, e);
                  }
              }
      );
  }

    private Thread.UncaughtExceptionHandler defaultHandler;

    public void handleUncaughtException(Thread thread, Throwable ex) {

        // OkHttp调度线程的"closed"异常仅记录，其余交给系统默认的处理
        if ("closed".equals(ex.getMessage()) && "OkHttp Dispatcher".equals(thread.getName())) {
            Log.e("OkHttp Exception", "Received exception " + ex.getMessage() + "From thread " + thread.getName());
            return;
        }
        // If no handler was installed before, the exception is dropped here and only the failing
        // thread ends.
        if (defaultHandler != null) defaultHandler.uncaughtException(thread, ex);

    }


  /**
   * -1 until the first onDownloadProgress call stores the SDK's progress value.
   */
  public int pluginDownloadProgress = -1;

  /**
   * Holds the error code of the last finished download, not a yes/no flag.
   */
  public int pluginDownloadFinished = 0;

  /**
   * 1 once X5 can be loaded, installed or initialized. onViewInitFinished can set it back to 0.
   */
  public int pluginInstallFinished = 0;

  public int pluginInitFinished = 0;
  private void initQBSdk(){
      HashMap<String, Object> map = new HashMap<>();
      // These settings go in before any other QbSdk call; the keys are the ones the X5 SDK reads.
      map.put("use_speedy_classloader", true);
      map.put("use_dexloader_service", true);
      QbSdk.initTbsSettings(map);
      // Only when the core cannot load does it allow downloads over mobile data, register the
      // listener and start a download.
      if(!QbSdk.canLoadX5(getApplicationContext())) {
          QbSdk.setDownloadWithoutWifi(true);


          QbSdk.setTbsListener(new TbsListener() {
              @Override
              public void onDownloadFinish(int errCode) {
                  pluginDownloadFinished = errCode;
                  if( QbSdk.canLoadX5(MainApplication.this.getApplicationContext())){
                      pluginInstallFinished = 1;
                  }else{
                      Log.d("appQbSdk"," onDownloadFinish is " + errCode);
                      // The SDK reports no download needed, yet the core still cannot load, so its
                      // state is reset and a fresh download is forced.
                      if(TbsListener.ErrorCode.NONEEDTODOWN_ERROR == errCode) {
                          if(!QbSdk.canLoadX5(MainApplication.this.getApplicationContext())){
                              QbSdk.reset(MainApplication.this.getApplicationContext(), true);
                              TbsDownloader.startDownload(MainApplication.getApplication());
                          }
                      }
                  }
              }

              @Override
              public void onInstallFinish(int errCode) {
                  if(TbsListener.ErrorCode.DOWNLOAD_INSTALL_SUCCESS == errCode) {
                      QbSdk.initX5Environment(MainApplication.this.getApplicationContext(), null);
                      pluginInstallFinished = 1;
                  }
                  Log.d("appQbSdk"," onInstallFinish is " + errCode);
              }

              @Override
              public void onDownloadProgress(int progress) {
                  pluginDownloadProgress = progress;
                  Log.d("appQbSdk"," onDownloadProgress is " + progress);
              }
          });
          // Skips starting a second download while one is running or an install is in progress.
          if (!TbsDownloader.isDownloading() && !QbSdk.getTBSInstalling()) {
              Log.d("appQbSdk"," startDownload is ");
              TbsDownloader.startDownload(getApplication());
          }
      }

      // Runs whether or not a download was started above.
      QbSdk.initX5Environment( getApplicationContext(), new QbSdk.PreInitCallback() {

          @Override

          public void onViewInitFinished(boolean finished) {
                  // Overwrites any value the listener set earlier with this initialization result.
                  pluginInstallFinished = finished?1:0;
              Log.d("appQbSdk"," onViewInitFinished is " + finished);

          }

          @Override

          public void onCoreInitFinished() {
              Log.d("appQbSdk"," onCoreInitFinished is Finished");
          }
      });
  }
}
