/*
 * Builds a page URL from a Site's rules, fetches it with jsoup and wraps the HTML in a
 * DocumentParser. builder creates the crawler. One param overload must be called before parse,
 * because param sets currentPage and urlRule, and without them connect throws
 * NullPointerException. parse fills the {page:...} and {tags:...} placeholders, applies escape
 * replacements and sends the request with the stored headers, timeout and user agent. The
 * resulting parser, built with the current page's Rule, is kept for getParser. Settings stay in
 * place across repeated param and parse calls.
 */
package com.fenlalio.moefragmentex.core;

import com.fenlalio.moefragmentex.core.rule.Rule;
import com.fenlalio.moefragmentex.core.rule.Site;
import com.fenlalio.moefragmentex.core.rule.Subject;
import com.fenlalio.moefragmentex.utils.TextUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class MoeCatCrawler implements Crawler {
    private String userAgent = Crawler.USER_AGENT;
    private int crawlerMode = Crawler.MODE_HOME;
    private int pageCode = 0;
    /**
     * Request timeout in milliseconds, passed to jsoup on each parse.
     */
    private int timeout = 10000;
    private String searchLabel;
    private DocumentParser parser;
    private Site site;
    private Subject currentPage;
    private String urlRule;
    private Map<String, String> requestHeader;

    public interface OnErrorListener {
        void onError(Exception e, String rule);
    }

    public MoeCatCrawler addOnErrorListener(OnErrorListener listener) {
        return this;
    }

    /**
     * Null until a parse succeeds, and replaced by each later successful parse.
     */
    public DocumentParser getParser() {
        return parser;
    }

    class DefaultOnErrorListener implements OnErrorListener {
        @Override
        public void onError(Exception e, String rule) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private, so code outside this package creates crawlers through builder.
     */
    MoeCatCrawler(Site site) {
        this.site = site;
    }

    public static MoeCatCrawler builder(Site site) {
        return new MoeCatCrawler(site);
    }

    @Override
    public MoeCatCrawler param(int pageCode) {
        this.pageCode = pageCode;
        // The home page keeps any searchLabel set earlier, because only the two-argument overload
        // sets it.
        crawlerMode = Crawler.MODE_HOME;
        currentPage = site.getHomePage();
        urlRule = currentPage.getUrlRule();
        return this;
    }

    @Override
    public MoeCatCrawler param(int pageCode, String label) {
        this.pageCode = pageCode;
        // label fills the {tags:...} placeholder, URL-encoded but for "+", which stays a tag
        // separator. A blank label falls back to the default tags written in the rule, as written.
        this.searchLabel = label;
        crawlerMode = Crawler.MODE_SEARCH;
        currentPage = site.getSearchPage();
        urlRule = currentPage.getUrlRule();
        return this;
    }

    @Override
    public MoeCatCrawler param(int pageCode, String pageName, Object label) {
        this.pageCode = pageCode;
        // An unknown pageName throws NullPointerException here, before urlRule is changed. label
        // is not stored.
        currentPage = site.getOtherPages().get(pageName);
        crawlerMode = Crawler.MODE_OTHERS;
        if (currentPage == null)
            throw new NullPointerException("自定义规则不存在: " + pageName);
        urlRule = currentPage.getUrlRule();
        return this;
    }

    @Override
    public MoeCatCrawler timeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    @Override
    public MoeCatCrawler userAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    @Override
    public MoeCatCrawler setRequestHeader(Map<String, String> requestHeader) {
        // The map is stored, not copied, so later addRequestHeader calls write into the caller's
        // map.
        this.requestHeader = requestHeader;
        return this;
    }

    @Override
    public MoeCatCrawler addRequestHeader(String key, String value) {
        // The map is created on first use. A repeated key replaces the earlier value.
        if (requestHeader == null) requestHeader = new HashMap<>();
        requestHeader.put(key, value);
        return this;
    }

    private DocumentParser connect() throws SocketTimeoutException, IOException {
        // 检查rule是否存在空值
        if (urlRule == null || urlRule.trim().equals(""))
            throw new NullPointerException("站点规则为Null: " + site.toString());
        if (currentPage == null)
            throw new NullPointerException("选取规则为Null: " + site.toString());
        //替换掉占位字符
        String url = replectEscape(replectSiteUrl(urlRule, pageCode, searchLabel));
        //打印请求的url
        System.out.println(url);
        Connection connection = Jsoup.connect(url);
        //设置请求头
        if (requestHeader != null)
            for (String key : requestHeader.keySet())
                connection.header(key, requestHeader.get(key));
        // get throws IOException on a failed request, including SocketTimeoutException on timeout.
        // The Document is written back to HTML and parsed again inside DocumentParser.
        String html = connection.timeout(timeout).userAgent(userAgent).get().toString();
        parser = new DocumentParser(html, currentPage.getRule());
        return parser;
    }

    @Override
    public DocumentParser parse() throws IOException {
        return connect();
    }

    /**
     * Ignores any crawler state: it uses the fixed USER_AGENT and sends no custom headers.
     */
    public static DocumentParser getParserFromUrl(String url, int timeout, Rule rule) throws IOException {
        String html = Jsoup.connect(url).timeout(timeout).userAgent(Crawler.USER_AGENT).get().toString();
        return new DocumentParser(html, rule);
    }

    // 替换rule中占位字符
    private static String replectSiteUrl(String raw, int page, String tags) throws UnsupportedEncodingException {
        String rule = raw;
        String tagsStr = "";
        int pageStart = 0;
        int pageInterval = 1;
        //提取rule的page区间
        Pattern pattern = Pattern.compile("(?<=\\{page:)(-?\\d*)?,?(-?\\d*)?(?=\\})");
        Matcher matcher = pattern.matcher(rule);
        if (matcher.find()) {
            int count = matcher.groupCount();
            // Defaults are start 0 and interval 1, and an empty group keeps its default.
            // "{page:5}" sets start 5 with interval 1.
            int[] nums = new int[]{0, 1};
            for (int i = 1; i <= count; i++) {
                String str = matcher.group(i);
                if (!TextUtil.isEmpty(str))
                    nums[i - 1] = Integer.parseInt(str);
            }
            pageStart = nums[0];
            pageInterval = nums[1];
        }
        // 未给出标签时使用规则中的默认标签
        if (tags == null || "".equals(tags.trim())) {
            // A default tag string is inserted as written, without URL encoding.
            Matcher tagsMatcher = Pattern.compile("(?<=\\{tags:).*?(?=\\})").matcher(raw);
            if (tagsMatcher.find())
                tagsStr = tagsMatcher.group();
        } else {
            // URLEncoder turns spaces into "+". These become "%20", then an encoded literal "+" is
            // turned back into "+". For example, "cat ears+red" becomes "cat%20ears+red".
            tagsStr = URLEncoder.encode(tags, "UTF-8").replace("+", "%20").replace("%2B", "+");
        }

        // The page value is interval * (start + page), and every page placeholder gets it. For
        // example, "{page:1,20}" with page 2 gives 60, and "{page:}" with page 3 gives 3.
        return  rule.replaceAll("\\{page:.*?\\}", String.valueOf(pageInterval * (pageStart + page)))
                .replaceAll("\\{tags:.*?\\}", Matcher.quoteReplacement(tagsStr));
    }

    //替换转义字符
    private static String replectEscape(String raw) {
        String rule = raw;
        // Applied in order: &amp; becomes & first, then each space becomes %20.
        String[][] escape = new String[][]{
                {"&amp;", "&"},
                {" ", "%20"},
        };
        for (int i = 0; i < escape.length; i++) {
            rule = rule.replaceAll(escape[i][0], escape[i][1]);
        }
        return rule;
    }

    /**
     * Returns null for an unknown mode, a missing search page, or a missing or unknown custom page
     * name.
     */
    public static Rule getCurrentRule(Site site, int mode, String pageName) {
        Rule rule = null;
        switch (mode) {
            case Crawler.MODE_HOME:
                rule = site.getHomePage().getRule();
                break;
            case Crawler.MODE_SEARCH:
                if (site.getSearchPage() != null)
                    rule = site.getSearchPage().getRule();
                break;
            case Crawler.MODE_OTHERS:
                if (site.getOtherPages() != null) {
                    Subject subject = site.getOtherPages().get(pageName);
                    if (subject != null)
                        rule = subject.getRule();
                }
                break;
        }
        return rule;
    }
}
