package com.elberix.socket;

import java.util.List;

import okhttp3.Interceptor;

public class RetrofitClient {

    /**
     * Interceptors that every client built by RetrofitConfig adds, unless it opts out. None are
     * set by default.
     */
    public static List<Interceptor> defaultInterceptors;
}
