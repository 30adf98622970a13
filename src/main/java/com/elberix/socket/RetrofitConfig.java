/*
 * Collects OkHttp client settings through chained setters that each return this, and
 * createOkHttpClient turns them into a new client. Interceptors added here are installed before
 * the shared defaults from RetrofitClient. A cookie jar sends one session cookie to the server's
 * host. Each timeout falls back to DEFAULT_TIMEOUT seconds when left at zero or below.
 */
package com.elberix.socket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Converter;

public class RetrofitConfig {
    public static final int READ_TIMEOUT = 10;
    /**
     * Seconds; used for any read, write or connect timeout that is not positive.
     */
    public static final int DEFAULT_TIMEOUT = 10;

    /**
     * When false, RetrofitClient.defaultInterceptors are left out of the client.
     */
    private boolean useDefaultInterceptors = true;
    private int readTimeout;
    private int connectTimeout;
    private int writeTimeout;
    private String cookie;
    private String baseUrl;
    private Converter.Factory factory;
    private List<Interceptor> interceptorList;
    private boolean showLog;

    public RetrofitConfig useDefaultInterceptors(boolean value) {
        useDefaultInterceptors = value;
        return this;
    }

    public RetrofitConfig showLog(boolean value) {
        showLog = value;
        return this;
    }

    public RetrofitConfig readTimeout(int len) {
        readTimeout = len;
        return this;
    }

    public RetrofitConfig connectTimeout(int len) {
        connectTimeout = len;
        return this;
    }

    public RetrofitConfig writeTimeout(int len) {
        writeTimeout = len;
        return this;
    }

    public RetrofitConfig baseUrl(String val) {
        baseUrl = val;
        return this;
    }

    public RetrofitConfig factory(Converter.Factory val) {
        factory = val;
        return this;
    }

    public RetrofitConfig addInterceptor(Interceptor interceptor) {
        // The list is created on first use, so with no interceptors createOkHttpClient skips the
        // loop. Adding the same interceptor twice installs it twice.
        if (interceptorList == null) interceptorList = new ArrayList<>();
        interceptorList.add(interceptor);
        return this;
    }

    public OkHttpClient createOkHttpClient(String cookie, String serverURL) {
        this.cookie = cookie;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (interceptorList != null) {
            for (Interceptor interceptor : interceptorList) builder.addInterceptor(interceptor);
        }
        // Application interceptors run in the order added, so the ones from addInterceptor run
        // before the defaults.
        if (RetrofitClient.defaultInterceptors != null && useDefaultInterceptors) {
            for (Interceptor interceptor : RetrofitClient.defaultInterceptors)
                builder.addInterceptor(interceptor);
        }
        // For example, readTimeout(30) gives a 30 s read timeout, while an unset or negative value
        // gives 10 s.
        return builder.cookieJar(new CookieJar() {
            @Override
            public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                List<Cookie> cookies = new ArrayList<>();
                // A request to serverURL's host carries a single "et:sess" cookie, any other request
                // none. HttpUrl.get throws if serverURL is not an http or https URL.
                Cookie sess = new Cookie.Builder().name("et:sess").value(cookie).domain(HttpUrl.get(serverURL).host()).build();
                if (sess.matches(httpUrl)) cookies.add(sess);
                return cookies;
            }

            // Cookies set by responses are dropped, so the et:sess cookie built above is the only
            // one ever sent.
            @Override
            public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {

            }
        }).readTimeout(readTimeout > 0 ? readTimeout : DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout > 0 ? writeTimeout : DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(connectTimeout > 0 ? connectTimeout : DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .build();
    }
}
