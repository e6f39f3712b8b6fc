package com.fenlalio.moefragmentex.utils;

import com.fenlalio.moefragmentex.core.Crawler;

import org.jsoup.Jsoup;

import java.io.IOException;

public class NetworkUtil {
    private static final int DEFAULT_TIMEOUT = 10000;

    public static String requestHtmlDocument(String url) throws IOException {
        return requestHtmlDocument(url, DEFAULT_TIMEOUT);
    }

    /**
     * GETs url and returns the body as it came, whatever its content type (rules are JSON).
     * A status other than 2xx throws.
     */
    public static String requestHtmlDocument(String url, int timeout) throws IOException {
        return Jsoup.connect(url)
                .userAgent(Crawler.USER_AGENT)
                .ignoreContentType(true)
                .maxBodySize(0)
                .timeout(timeout)
                .execute()
                .body();
    }
}
