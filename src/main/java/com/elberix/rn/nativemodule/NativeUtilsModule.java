/*
 * Exposes device, file and app utilities to JavaScript as the native module "NativeUtils". These
 * cover version constants, boot time and memory, cache sizing and deletion, audio downloads, an
 * update screen, eye protection and live-room entry and exit. Many bridge methods need the current
 * activity and either reject with "err" or return quietly when there is none. A map passed to
 * startActivity goes through convertReadableToJsonObject and then convertJsonObjToVersionBean
 * before the update activity is launched. The two audio fetches share one cancelable request.
 * getCacheSize and deleteFile walk the file system on the AsyncTask thread pool, while the other
 * deletions run on the calling thread.
 */
package com.elberix.rn.nativemodule;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.baijiayun.live.ui.LiveSDKWithUI;
import com.baijiayun.livecore.LiveSDK;
import com.baijiayun.livecore.context.LPConstants;
import com.baijiayun.livecore.models.LPSignEnterRoomModel;
import com.baijiayun.livecore.models.LPUserModel;
import com.elberix.MainActivity;
import com.elberix.MainApplication;
import com.elberix.rn.versionUpdate.VersionBean;
import com.elberix.rn.versionUpdate.VersionUpdateActivity;
import com.elberix.socket.SocketService;
import com.elberix.utils.Constant;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.network.ForwardingCookieHandler;
import com.tencent.smtt.sdk.TbsDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class NativeUtilsModule extends ReactContextBaseJavaModule {
  /**
   * fetchAudio always saves to this one name under the external cache dir, so each download
   * overwrites the previous one.
   */
  public static final String TEMP_AUDIO_FILE = "/tempAudioFile.amr";
  private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";
  private static final String AUDIO_PATH = "audioPath";
  private static final String APP_VERSION = "APP_VERSION";
  private static final String APP_VERSION_NAME = "APP_VERSION_NAME";
  private static final String JS_BUNDLE_VERSION = "JS_VERSION";
  private static final String OS_VERSION = "osVersion";
  private static final String PLAY_VIDEO_CACHE_PATH = "play_cache_path";
  /**
   * Static, so the package lookup in initVersionCodeAndName runs once per process; later module
   * instances find both values set and skip it.
   */
  private static int sAppVersion;
  private static String sAppVersionName;
  private ReactApplicationContext reactContext;
  /**
   * Handle of the download in flight; fetchAudio and fetchAudioWithName share it, so a new request
   * of either kind cancels the other.
   */
  private Callback.Cancelable mCancelable;

  public NativeUtilsModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    // Must run before getConstants, which reads the static version fields.
    initVersionCodeAndName();
  }

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    constants.put(PLAY_VIDEO_CACHE_PATH, Constant.PLAY_VIDEO_CACHE_PATH);
    constants.put(JS_BUNDLE_VERSION, "2.9");
    constants.put(APP_VERSION, sAppVersion);
    constants.put(APP_VERSION_NAME, sAppVersionName);
    constants.put(OS_VERSION, Build.VERSION.RELEASE);
    return constants;
  }

  private void initVersionCodeAndName() {
    PackageInfo pInfo = null;
    // The lookup runs when either cached value is still unset.
    if (sAppVersionName == null || sAppVersion == 0) {
      try {
        pInfo = reactContext.getPackageManager().getPackageInfo(reactContext.getPackageName(), 0);
      } catch (PackageManager.NameNotFoundException e) {
        // A missing package becomes an unchecked exception, so module construction fails instead
        // of exporting empty versions.
        throw new RuntimeException("Unable to get package info for " + reactContext.getPackageName(), e);
      }
      sAppVersionName = pInfo.versionName;
      sAppVersion = pInfo.versionCode;
    }
  }


  @ReactMethod
  public void getBootTime(Promise promise){
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
      // elapsedRealtimeNanos counts from boot, including deep sleep; dividing by 1,000,000 gives
      // milliseconds, e.g. 5,400,000,000,000 ns resolves as "5400000". Below API 17, where the
      // call does not exist, "0" is resolved instead.
      Long timestamp=SystemClock.elapsedRealtimeNanos()/1000000;
      promise.resolve(timestamp+"");
    }else{
      promise.resolve("0");
    }
  }

  @ReactMethod
  public void getRamMem(Promise promise){
    ActivityManager am = (ActivityManager) this.reactContext.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    if(am!=null){
      am.getMemoryInfo(mi);
      // totalMem is the device's total RAM in bytes, sent as text followed by a space.
      promise.resolve(mi.totalMem+" ");
    }
  }


  @ReactMethod
  public void startActivity(ReadableMap options, Promise promise) {
    Activity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
    } else {
      try {
        // A field of unrecognized type throws RuntimeException here, and the catch below turns
        // that into a rejection.
        JSONObject jsonObject = convertReadableToJsonObject(options);
        VersionBean bean = convertJsonObjToVersionBean(jsonObject,promise);
        // convertJsonObjToVersionBean has already rejected the promise, so returning here keeps it
        // from being settled twice.
        if (bean == null) return;

        Intent h5Intent = new Intent(currentActivity, VersionUpdateActivity.class);
        h5Intent.putExtra("bean", bean);
        // NEW_TASK lets the update screen start as its own task from the module.
        h5Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        currentActivity.startActivity(h5Intent);
        promise.resolve(null);
      }catch (RuntimeException e){
        e.printStackTrace();
        promise.reject(e);
      }
    }
  }

  @ReactMethod
  public void getAppInfo(Promise promise) {
    if (getCurrentActivity() != null) {
      PackageManager packageManager = getCurrentActivity().getPackageManager();
      try {
        // A lookup failure for the running activity's package rejects instead of throwing through
        // the bridge.
        PackageInfo info = packageManager.getPackageInfo(getCurrentActivity().getPackageName(), 0);
        WritableMap data = Arguments.createMap();
        data.putString("versionName", info.versionName);
        data.putInt("versionCode", info.versionCode);
        promise.resolve(data);
      } catch (Exception e) {
        promise.reject(e);
      }

    } else {
      promise.reject("err", "currentActivity is null");
    }

  }

  @ReactMethod
  public void saveToSp(String key, String value) {
    if (getCurrentActivity() != null) {
      // Writes into the "global_et" preferences file. apply() commits asynchronously and reports
      // nothing, and nothing is written when no activity is attached.
      SharedPreferences sharedPreferences = getCurrentActivity().getSharedPreferences("global_et", Context.MODE_PRIVATE);
      sharedPreferences.edit().putString(key, value).apply();
    }
  }

  @ReactMethod
  public void getCacheSize(final Promise promise) {
    AsyncTask asyncTask = new AsyncTask() {
      @Override
      protected Object doInBackground(Object[] objects) {
        try {
          // size type 3: megabytes
          double totalCacheSize = getFileOrFilesSize(Constant.PLAY_VIDEO_CACHE_PATH, 3);
          // Resolved from the background thread. A failure resolves 0 rather than rejecting, so
          // the caller always receives a number.
          promise.resolve(totalCacheSize);
        } catch (Exception e) {
          e.printStackTrace();
          promise.resolve(0);
        }
        return null;
      }
    };
    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }


  @ReactMethod
  public void deleteFile(final String filepath, final Promise promise) {
    AsyncTask asyncTask = new AsyncTask() {
      @Override
      protected Object doInBackground(Object[] objects) {
        try {
          File file = new File(filepath);
          // A missing path rejects with this message instead of resolving as if it were deleted.
          if (!file.exists()) throw new Exception("File does not exist");
          deleteRecursive(file);
          promise.resolve(null);
        } catch (Exception e) {
          e.printStackTrace();
          promise.reject(e.getMessage());
        }
        return null;
      }
    };
    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @ReactMethod
  public void goToSystemSetting() {
    if (getCurrentActivity() != null) {
      Intent intent =  new Intent(Settings.ACTION_SETTINGS);
      getCurrentActivity().startActivity(intent);
    }
  }

  private void deleteRecursive(File fileOrDirectory) {
    // Children are deleted first because File.delete cannot remove a non-empty directory.
    if (fileOrDirectory.isDirectory())
      for (File child : fileOrDirectory.listFiles())
        deleteRecursive(child);

    fileOrDirectory.delete();
  }

  private static double getFileOrFilesSize(String filePath, int sizeType) throws Exception {
    File file = new File(filePath);
    // Stays 0 when the path is missing or the walk throws, since the exception is only printed; an
    // unreadable cache therefore reports 0 MB.
    long blockSize = 0;
    try {
      if (file.exists()) {
        if (file.isDirectory()) {
          blockSize = getFileSizes(file);
        } else {
          blockSize = getFileSize(file);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return formatFileSize(blockSize, sizeType);
  }

  /**
   * Sums regular-file sizes over the whole tree by recursing into each subdirectory.
   */
  private static long getFileSizes(File f) throws Exception {
    long size = 0;
    File[] flist = f.listFiles();
    for (int i = 0; i < flist.length; i++) {
      if (flist[i].isDirectory()) {
        size = size + getFileSizes(flist[i]);
      } else {
        size = size + getFileSize(flist[i]);
      }
    }
    return size;
  }

  @SuppressWarnings("resource")
  private static long getFileSize(File file) throws Exception {
    long size = 0;
    FileInputStream fis = null;
    try {
      if (file.exists()) {
        fis = new FileInputStream(file);
        // The bytes available from a freshly opened stream are taken as the file's length.
        size = fis.available();
      } else {
        // A missing file is created empty and counted as 0 bytes; an exception is swallowed and
        // also gives 0.
        file.createNewFile();
        Log.e("获取文件大小", "文件不存在!");
      }
    } catch (Exception e) {

    } finally {
      try {
        if(fis!=null){fis.close();}
      } catch (Exception e) {

      }
    }
    return size;
  }

  // sizeType: 1 = B, 2 = KB, 3 = MB, 4 = GB
  private static double formatFileSize(long fileS, int sizeType) {
    // Locale.ROOT keeps '.' as the decimal separator so Double.valueOf can parse the formatted
    // text. For example, 1,572,864 bytes with sizeType 3 is 1.5, formatted as "1.50" and returned
    // as 1.5; an unknown sizeType returns 0.
    DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
    double fileSizeLong = 0;
    switch (sizeType) {
      case 1:
        fileSizeLong = Double.valueOf(df.format((double) fileS));
        break;
      case 2:
        fileSizeLong = Double.valueOf(df.format((double) fileS / 1024));
        break;
      case 3:
        fileSizeLong = Double.valueOf(df.format((double) fileS / 1048576));
        break;
      case 4:
        fileSizeLong = Double.valueOf(df.format((double) fileS / 1073741824));
        break;
      default:
        break;
    }
    return fileSizeLong;
  }

  /**
   * All six keys are required. forceUpdate must be a boolean and versionCode an int; otherwise
   * the promise is rejected and null returned.
   */
  private VersionBean convertJsonObjToVersionBean(JSONObject jsonObject, Promise promise) {
    VersionBean versionBean = new VersionBean();
    try {
      versionBean.setApkUrl(jsonObject.getString("apkUrl"));
      versionBean.setMd5(jsonObject.getString("md5"));
      versionBean.setUpdateInfo(jsonObject.getString("updateInfo"));
      versionBean.setForcedUpdate(jsonObject.getBoolean("forceUpdate"));
      versionBean.setVersionName(jsonObject.getString("versionName"));
      versionBean.setVersionCode(jsonObject.getInt("versionCode"));
    } catch (JSONException e) {
      promise.reject(e);
      return null;
    }
    return versionBean;
  }

  /**
   * Recursively copies a bridge map into a JSONObject. Every Number is stored as a double, so a
   * versionCode of 3 arrives as 3.0 and JSONObject.getInt later reads it back as 3.
   */
  private JSONObject convertReadableToJsonObject(ReadableMap readableMap) {
    JSONObject jsonObject = new JSONObject();
    ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();
      ReadableType type = readableMap.getType(key);
      try {
        switch (type) {
          case Map:
            jsonObject.put(key, convertReadableToJsonObject(readableMap.getMap(key)));
            break;
          case Array:
            jsonObject.put(key, convertReadableToJsonArray(readableMap.getArray(key)));
            break;
          case String:
            jsonObject.put(key, readableMap.getString(key));
            break;
          case Number:
            jsonObject.put(key, readableMap.getDouble(key));
            break;
          case Boolean:
            jsonObject.put(key, readableMap.getBoolean(key));
            break;
          case Null:
            // Putting null removes the key, so a required field sent as null leaves
            // convertJsonObjToVersionBean without it, and that method then rejects.
            jsonObject.put(key, null);
            break;
          default:
            // Any other type aborts the whole conversion with an unchecked exception.
            throw new RuntimeException("Unrecognized type: " + type + " of key: " + key);
        }
      } catch (JSONException e) {
        // A JSONException, such as one raised by a NaN or infinite number, becomes unchecked, so
        // callers only catch RuntimeException.
        throw new RuntimeException("Error setting key: " + key + " in JSONObject", e);
      }
    }
    return jsonObject;
  }

  private JSONArray convertReadableToJsonArray(ReadableArray readableArray) {
    JSONArray jsonArray = new JSONArray();
    for (int i = 0; i < readableArray.size(); i++) {
      ReadableType type = readableArray.getType(i);
      // Types not listed here are skipped without adding an element.
      switch (type) {
        case Map:
          jsonArray.put(convertReadableToJsonObject(readableArray.getMap(i)));
          break;
        case Array:
          jsonArray.put(convertReadableToJsonArray(readableArray.getArray(i)));
          break;
        case String:
          jsonArray.put(readableArray.getString(i));
          break;
        case Number:
          Double value = readableArray.getDouble(i);
          // Whole numbers are stored as long, e.g. 7.0 becomes 7 while 2.5 stays 2.5. NaN fails
          // the equality test and infinity is excluded, so both reach the double branch, where put
          // throws and a RuntimeException follows.
          if (value == Math.floor(value) && !Double.isInfinite(value)) {
            // Add the value as long
            jsonArray.put(value.longValue());
          } else {
            // Add the value as double
            try {
              jsonArray.put(readableArray.getDouble(i));
            } catch (JSONException e) {
              throw new RuntimeException("Unable to put value " + readableArray.getDouble(i) + " in JSONArray");
            }
          }
          break;
        case Boolean:
          jsonArray.put(readableArray.getBoolean(i));
          break;
        case Null:
          // A null element is kept, so later indices line up with the source array.
          jsonArray.put(null);
          break;
      }
    }
    return jsonArray;
  }

  @ReactMethod
  public void fetchAudio(String url, final Promise promise) {
    if (getCurrentActivity() == null) {
      promise.reject("err", "currentActivity is null");
    } else {
      // Cancelling the earlier request runs its onCancelled, which resolves that earlier promise
      // with "cancelled".
      if (mCancelable != null) {
        mCancelable.cancel();
        mCancelable = null;
      }

      RequestParams params = new RequestParams(url);
      params.setSaveFilePath(getCurrentActivity().getExternalCacheDir() + TEMP_AUDIO_FILE);
      mCancelable = x.http().get(params, new Callback.CommonCallback<File>() {
        @Override
        public void onSuccess(File audioFile) {
          WritableMap writableMap = Arguments.createMap();
          writableMap.putString(AUDIO_PATH, audioFile.getAbsolutePath());
          promise.resolve(writableMap);
        }

        @Override
        public void onError(Throwable throwable, boolean isOnCallback) {
          promise.reject(throwable);
        }

        @Override
        public void onCancelled(Callback.CancelledException e) {
          WritableMap writableMap = Arguments.createMap();
          // The literal "cancelled" in place of a path lets JavaScript tell a superseded request
          // from a finished one.
          writableMap.putString(AUDIO_PATH, "cancelled");
          promise.resolve(writableMap);
        }

        @Override
        public void onFinished() {

        }
      });
    }
  }

  @ReactMethod
  public void fetchAudioWithName(String url, final String filename, final Promise promise) {
    if (getCurrentActivity() == null) {
      promise.reject("err", "currentActivity is null");
    } else {
      // Cancellation comes before the cache check, so even a cache hit stops the download in
      // flight.
      if (mCancelable != null) {
        mCancelable.cancel();
        mCancelable = null;
      }
      // Looks for a file with exactly this name in the external cache dir. A match resolves with
      // its path and skips the download, so the name works as the cache key for that audio.
      File[] filter = getCurrentActivity().getExternalCacheDir().listFiles(new FilenameFilter() {
        @Override
        public boolean accept(File file, String name) {
          return name.equals(filename);
        }
      });
      if (filter.length > 0) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString(AUDIO_PATH, filter[0].getAbsolutePath());
        promise.resolve(writableMap);
        return;
      }
      RequestParams params = new RequestParams(url);
      params.setSaveFilePath(getCurrentActivity().getExternalCacheDir() + "/" + filename);
      mCancelable = x.http().get(params, new Callback.CommonCallback<File>() {
        @Override
        public void onSuccess(File audioFile) {
          WritableMap writableMap = Arguments.createMap();
          writableMap.putString(AUDIO_PATH, audioFile.getAbsolutePath());
          promise.resolve(writableMap);
        }

        @Override
        public void onError(Throwable throwable, boolean isOnCallback) {
          promise.reject(throwable);
        }

        @Override
        public void onCancelled(Callback.CancelledException e) {
          WritableMap writableMap = Arguments.createMap();
          writableMap.putString(AUDIO_PATH, "cancelled");
          promise.resolve(writableMap);
        }

        @Override
        public void onFinished() {

        }
      });
    }
  }

  @ReactMethod
  public void deleteAudioCache() {
    File cacheDir = this.reactContext.getExternalCacheDir();
    // There is nothing to clear when external storage is unavailable.
    if(cacheDir==null){
      return;
    }
    File[] files = cacheDir.listFiles();
    // Removes every plain file at the top level of the external cache dir, including audio saved
    // by both fetch methods; subdirectories and their contents stay.
    for(File file:files){
      if (!file.isDirectory()){
        file.delete();
      }
    }
  }

  @ReactMethod
  public void deleteApkFiles() {
    File externalCacheDir = new File(Constant.SAVE_PATH);
    // listFiles returns null when SAVE_PATH is missing or is not a directory.
    if (externalCacheDir.listFiles() == null || externalCacheDir.listFiles().length == 0) {
      return;
    } else {
      for (File file : externalCacheDir.listFiles()) {
        if (!file.isDirectory()) {
          String fileName = file.getName();
          // Only files with the fixed name prefix and an .apk suffix are removed.
          if (fileName.startsWith("JianErYou") && fileName.endsWith(".apk")) {
            file.delete();
          }
        }
      }
    }
  }

  @ReactMethod
  public void startDownLoadTbs() {
    // The download is started with the application context, so it does not depend on any activity.
    TbsDownloader.startDownload(MainApplication.getApplication());
  }


  @ReactMethod
  public void skipDateSetting(){
    Intent intent =  new Intent(Settings.ACTION_DATE_SETTINGS);
    // Opens the system date and time settings over the current activity.
    getCurrentActivity().startActivity(intent);
  }


  @ReactMethod
  public void deleteTbsConfig() {
    // getDir names its directory "app_shared_prefs" inside the app data directory and creates it
    // if needed. Only its parent, the data directory, is used to find the real shared_prefs
    // folder.
    File dirWithName = Objects.requireNonNull(getCurrentActivity()).getDir("shared_prefs", Context.MODE_PRIVATE);
    //单独删除这个文件
    File file = new File((dirWithName.getParent() + "/shared_prefs/tbs_download_config.xml"));
    if (file.exists()) {
      file.delete();
    }

    // Then the TBS entries of the app data directory, whose names hold "tbs" (app_tbs...), are
    // removed; the app's own files, databases and preferences stay.
    File parentFile = dirWithName.getParentFile();
    File[] files = parentFile.listFiles();
    for (File subFile : files) {
      if (!subFile.getName().contains("tbs")) {
        continue;
      }
      if (subFile.isDirectory()) {
        deleteDirWithFile(subFile);
      } else {
        subFile.delete();
      }
    }
  }

  /**
   * Deletes files and subdirectories depth-first, then the directory itself. Null, missing or
   * non-directory input returns without change.
   */
  public static void deleteDirWithFile(File dir) {
    if (dir == null || !dir.exists() || !dir.isDirectory())
      return;
    for (File file : dir.listFiles()) {
      if (file.isFile())
        file.delete();
      else if (file.isDirectory())
        deleteDirWithFile(file);
    }
    dir.delete();
  }

  @ReactMethod
  public void getPluginState(Promise promise) {
    if (getCurrentActivity() == null) {
      promise.reject("err", "currentActivity is null");
    } else {
      // Copies the four plugin counters kept on the MainApplication object into the result map.
      MainApplication application = (MainApplication) Objects.requireNonNull(getCurrentActivity()).getApplication();
      WritableMap writableMap = Arguments.createMap();
      writableMap.putInt("pluginDownloadProgress", application.pluginDownloadProgress);
      writableMap.putInt("pluginDownloadFinished", application.pluginDownloadFinished);
      writableMap.putInt("pluginInitFinished", application.pluginInitFinished);
      writableMap.putInt("pluginInstallFinished", application.pluginInstallFinished);
      promise.resolve(writableMap);
    }
  }

  @ReactMethod
  public void protectEye(boolean isProtect, Promise promise) {
    if (getCurrentActivity() == null) {
      promise.reject("err", "currentActivity is null");
    } else {
      // The cast requires the current activity to be MainActivity, whose openEye and closeEye
      // switch eye protection on and off.
      MainActivity currentActivity = (MainActivity) getCurrentActivity();
      if (isProtect) {
        currentActivity.openEye();
      } else {
        currentActivity.closeEye();
      }
      promise.resolve(null);
    }
  }

  @ReactMethod()
  public void setProtectEyeProgress(int colorAlpha, Promise promise) {
    if (getCurrentActivity() == null) {
      promise.reject("err", "currentActivity is null");
    } else {
      MainActivity currentActivity = (MainActivity) getCurrentActivity();
      // colorAlpha is passed unchanged to MainActivity.setProtectEyeProgress.
      currentActivity.setProtectEyeProgress(colorAlpha);
      promise.resolve(null);
    }
  }

  @ReactMethod
  public void enterLiveRoom(String type, String sign, String username, String avatar, String userNumber, String attendClassId, String liveId, String preFix, String socketKey, int userType, Promise promise) {
    if (getCurrentActivity() == null) {
      promise.reject("err", "currentActivity is null");
    } else {
      MainActivity currentActivity = (MainActivity) getCurrentActivity();
      // Both LiveSDK statics apply to the whole process and are set again on every entry, before
      // the room opens.
      LiveSDK.deployType = LPConstants.LPDeployType.Product;
      if (type == null) {
        promise.reject("err", "type is null");
        return;
      }
      Log.e("enterLiveRoom: ","roomId="+type+"username="+username+"userNumber="+userNumber+"attendClassId="+attendClassId+"avatar="+avatar+"liveId="+liveId+"preFix="+ preFix);
      LiveSDK.customEnvironmentPrefix = "YOUR_ENVIRONMENT_PREFIX";
      LPUserModel user = new LPUserModel();
      user.name = username;
      user.avatar = avatar;
      user.number = userNumber;
      user.type = LPConstants.LPUserType.Student;
      // type must be a decimal number because Long.parseLong reads it as the room id. The user
      // always enters as a student, with the given sign.
      LiveSDKWithUI.enterRoom(currentActivity, new LPSignEnterRoomModel(Long.parseLong(type), user, sign));
      // The session cookie for the preFix URL is read after the room opens and passed to the
      // socket with the class, live and socket keys.
      String sess = getCookie(preFix);
      SocketService.getInstance().checkAndConnectSocket(attendClassId, type, socketKey, liveId, sess, preFix, userType);
      promise.resolve(null);
    }
  }

  // Returns the value of the first "et:sess" cookie for the given URL, or null.
  private String getCookie(String preFix) {
    WritableMap writableMap = Arguments.createMap();
    ForwardingCookieHandler forwardingCookieHandler = new ForwardingCookieHandler(getReactApplicationContext());

    Map<String, List<String>> headers = null;
    try {
      // preFix is parsed as a URI; a malformed value or an I/O failure leaves headers null, so the
      // method returns null.
      headers = forwardingCookieHandler.get(new URI(preFix), new HashMap<String, List<String>>());
    } catch (IOException e) {
      e.printStackTrace();
    } catch (URISyntaxException e) {
      e.printStackTrace();
    }
    if (headers == null) {
      return null;
    }
    List<String> etCookieList = headers.get("Cookie");
    if (etCookieList != null) {
      // Only the first "Cookie" header line is searched. It is split on ';', and the first segment
      // containing "et:sess" is split at its first '=', so values holding '=' survive: "
      // et:sess=ab=c" gives "ab=c", untrimmed.
      String etCookies = etCookieList.get(0);
      String[] cookieArray = etCookies.split(";");
      for (int i=0;i<cookieArray.length;i++){
        if(cookieArray[i].contains("et:sess")){
          String[] cookie = cookieArray[i].split("=",2);
          if(cookie.length>1){
            writableMap.putString(cookie[0].trim(),cookie[1]);
            return cookie[1];
          }
        }
      }

    }
    return null;
  }


  @ReactMethod
  public void exitLiveRoom(String type, String className) {
    if (getCurrentActivity() == null) {
      return;
    }
    MainActivity currentActivity = (MainActivity) getCurrentActivity();
    // The socket room is left before the live SDK exits.
    SocketService.getInstance().leaveRoom(type,className);
    LiveSDKWithUI.exitLive();
  }

  @ReactMethod
  public void exitApp(){
    // Kills the process at once, so no activity or application lifecycle callbacks run.
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  @Override
  public String getName() {
    return "NativeUtils";
  }
}
