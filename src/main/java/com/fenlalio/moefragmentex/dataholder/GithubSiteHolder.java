/*
 * Builds the list of site rules by scraping a repository directory page for links to rule files,
 * downloading each file and parsing it into a Site. When the moefragmentex.ruleHost property is
 * set, it replaces both the host of the directory URL and the host put before each rule link;
 * otherwise the page comes from github.com and the files from HOME_HOST. An optional listener sees
 * each parsed rule with its progress and decides whether it is kept.
 */
package com.fenlalio.moefragmentex.dataholder;

import com.fenlalio.moefragmentex.core.RuleParseException;
import com.fenlalio.moefragmentex.core.rule.Site;
import com.fenlalio.moefragmentex.utils.NetworkUtil;
import com.fenlalio.moefragmentex.utils.TextUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GithubSiteHolder {
    // URL; the system property "moefragmentex.ruleHost" (read at each request) points both at a
    // stand-in such as stubs/standin
    public final static String HOME_HOST = "https://raw.githubusercontent.com";
    public final static String URL_SITE_DIRECTORY = "https://github.com/example-user/Moe-Vewer_Sites/tree/master/example-user";

    /**
     * 更新回调接口
     */
    public interface OnRuleRequestListener {
        /**
         * 请求回调
         *
         * @param site 当前规则
         * @param max  最大进度
         * @param progress 当前进度
         * @return boolean 是否添加该规则
         */
        public boolean onRequest(Site site, int max, int progress);
    }

    /**
     * 请求将所有规则获取到本地
     *
     * @param requestListener 监听更新状态
     * @return List<Site> 规则列表
     */
    public static List<Site> requestAllSiteRules(OnRuleRequestListener requestListener) throws IOException, JSONException, RuleParseException {
        List<Site> siteRules;
        List<String> urls = getSiteRuleUrls();
        siteRules = new ArrayList<>(urls.size());
        for (int i = 0; i < urls.size(); i++) {
            String url = urls.get(i);
            if (!TextUtil.isEmpty(url)) {
                // Any network or parse failure propagates and aborts the whole request, so rules
                // parsed before it are not returned.
                Site siteRule = Site.parseJsonToSite(NetworkUtil.requestHtmlDocument(url));
                if (requestListener != null) {
                    // Progress is the 1-based position among all urls and max is the total url
                    // count, so skipped empty entries still count toward it.
                    if (requestListener.onRequest(siteRule, urls.size(), i + 1)) {
                        siteRules.add(siteRule);
                    }
                } else {
                    siteRules.add(siteRule);
                }
            }
        }
        return siteRules;
    }

    public static List<Site> requestAllSiteRules() throws JSONException, IOException, RuleParseException {
        return requestAllSiteRules(null);
    }

    private static List<String> getSiteRuleUrls() throws IOException {
        String host = System.getProperty("moefragmentex.ruleHost");
        // replaceFirst keeps the path, so with the property set the same /example-user/...
        // directory path is fetched from the property's host.
        Document doc = Jsoup.parse(NetworkUtil.requestHtmlDocument(host == null ? URL_SITE_DIRECTORY
                : URL_SITE_DIRECTORY.replaceFirst("https://github.com", host), 10000));
        Elements elements = doc.select("a.js-navigation-open");
        List<String> rules = new ArrayList<>();
        for (Element e : elements) {
            String url = e.attr("href");
            // For an href like /u/repo/blob/master/u/a.rule, removing /blob and prefixing the host
            // gives HOME_HOST + /u/repo/master/u/a.rule, the raw file URL.
            if (url.endsWith(".rule") || url.endsWith(".rul")) {
                url = url.replaceFirst("/blob", "");
                url = (host == null ? HOME_HOST : host) + url;
                rules.add(url);
            }
        }
        return rules;
    }
}
