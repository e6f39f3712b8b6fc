/*
 * Fluent crawler contract: the param overloads choose which page to fetch and with what inputs,
 * the timeout, user agent and header setters return a Crawler so calls chain, and parse fetches
 * the page and returns a DocumentParser.
 */
package com.fenlalio.moefragmentex.core;

import java.util.Map;

public interface Crawler {
    String USER_AGENT = "Mozilla/5.0 (Windows NT 5.1; zh-CN) AppleWebKit/535.12 (KHTML, like Gecko) Chrome/22.0.1229.79 Safari/535.12";

    int MODE_HOME = 9999;
    int MODE_SEARCH = 9998;
    int MODE_OTHERS = 9997;

    Crawler param(int pageCode);

    Crawler param(int pageCode, String label);

    Crawler param(int pageCode, String pageName, Object label);

    Crawler timeout(int timeout);

    Crawler userAgent(String userAgent);

    Crawler setRequestHeader(Map<String, String> requestHeader);

    Crawler addRequestHeader(String key, String value);

    DocumentParser parse() throws Exception;
}
