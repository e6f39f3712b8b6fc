/*
 * Holds one site's metadata and page rules, built from a JSON rule string by parseJsonToSite. The
 * parser reads the metadata keys with defaults. It then parses the home page, the search page and
 * each other page into a Subject through Subject.parseJsonToSiteRule. It keeps the raw string so
 * that toJSONText can return it unchanged. The home page must parse or the whole site fails, while
 * the search page and the other pages may be absent or fail on their own. Parsing never sets the
 * storage path, so it stays null until setPath is called.
 */
package com.fenlalio.moefragmentex.core.rule;

import com.fenlalio.moefragmentex.core.RuleParseException;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 站点对象
 * 规则以及站点所需的基本信息在此存储
 * 包括站点名字、作者、选择器规则、评级等
 */
public class Site implements Serializable {
    public final static String KEY_ID = "$ID";
    public final static String KEY_VERSION = "$Version";
    public final static String KEY_RULE_HOME = "$HomePage";
    public final static String KEY_RULE_SEARCH = "SearchPage";
    public final static String KEY_RULE_OTHERS = "OtherPages";
    public final static String KEY_NAME = "$Name";
    public final static String KEY_AUTHOR = "$Author";
    public final static String KEY_REMARKS = "$Remarks";
    public final static String KEY_TYPE = "$Type";
    public final static String KEY_STATE = "$State";
    public final static String KEY_RATING = "$Rating";
    /**
     * Holds the exact rule string passed to parseJsonToSite, which toJSONText returns as is.
     */
    private String JSONText;
    private Subject homePage;
    private Subject searchPage;
    private Map<String, Subject> otherPages;
    private String state;
    private int id;
    private int version;
    private String name;
    private String author;
    private String remarks;
    private String type;
    private String rating;
    private File path;

    /**
     * The parameters are ordered differently from the fields: type, rating, remarks and state come
     * before version.
     */
    public Site(String JSONText, int id, String name, String author, String type, String rating, String remarks, String state,
                 int version, Subject homePage, Subject searchPage, Map<String, Subject> otherPages) {
        this.JSONText = JSONText;
        this.id = id;
        this.name = name;
        this.author = author;
        this.type = type;
        this.rating = rating;
        this.remarks = remarks;
        this.state = state;
        this.version = version;
        this.homePage = homePage;
        this.searchPage = searchPage;
        this.otherPages = otherPages;
    }

    /**
     * 获取站点状态
     */
    public String getState() {
        return state;
    }

    /**
     * 设置站点ID
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * 设置版本号
     */
    public void setVersionCode(int version) {
        this.version = version;
    }

    public int getVersionCode() {
        return version;
    }

    /**
     * 获取规则口令
     */
    public String toJSONText() {
        return JSONText;
    }

    /**
     * 设置该站点的存放路径
     */
    public void setPath(File path) {
        this.path = path;
    }

    /**
     * 获取该站点的存放路径
     */
    public File getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getType() {
        return type;
    }

    public String getRating() {
        return rating;
    }

    public Subject getHomePage() {
        return homePage;
    }

    public Subject getSearchPage() {
        return searchPage;
    }

    public Map<String, Subject> getOtherPages() {
        return otherPages;
    }

    public boolean isSafe() {
        // A case-insensitive check for a rating of S. An absent $Rating parses to an empty string
        // and gives false, while a null rating passed to the constructor throws.
        return rating.toUpperCase().equals("S");
    }

    /**
     * JSON口令转站点规则
     */
    public static Site parseJsonToSite(String rules) throws JSONException, RuleParseException {
        // Malformed text throws a JSONException here, before any rule is read.
        JSONObject siteObject = new JSONObject(rules);
        Subject homePage = null;
        Subject searchPage = null;
        Map<String, Subject> otherPages = new HashMap<>();

        if (siteObject == null)
            throw new RuleParseException("该规则无法解析: " + rules);

        // Absent keys fall back to id 0, version 1 and empty strings; only type is upper-cased.
        int id = siteObject.optInt(Site.KEY_ID, 0);
        String name = siteObject.optString(Site.KEY_NAME, "");
        String author = siteObject.optString(Site.KEY_AUTHOR, "");
        String type = siteObject.optString(Site.KEY_TYPE, "").toUpperCase();
        String rating = siteObject.optString(Site.KEY_RATING, "");
        String remarks = siteObject.optString(Site.KEY_REMARKS, "");
        String state = siteObject.optString(Site.KEY_STATE, "");
        int version = siteObject.optInt(Site.KEY_VERSION, 1);

        // 解析主页筛选器
        JSONObject rootSubjectObject = siteObject.optJSONObject(Site.KEY_RULE_HOME);
        // The home page is the one required page: a missing object throws here, and a parse
        // failure inside it propagates out of this method.
        if (rootSubjectObject != null) {
            homePage = Subject.parseJsonToSiteRule(rootSubjectObject);
        } else throw new RuleParseException("主页规则不存在!");

        // 解析搜索页面筛选器，也许可以不存在
        try {
            JSONObject searchSubjectObject = siteObject.optJSONObject(Site.KEY_RULE_SEARCH);
            // A missing or broken search page only prints the stack trace and leaves searchPage
            // null.
            searchPage = Subject.parseJsonToSiteRule(searchSubjectObject);
        } catch (RuleParseException e) {
            e.printStackTrace();
        }

        // 解析其他页面筛选器，也许可以不存在
        JSONObject otherSubjectObject = siteObject.optJSONObject(Site.KEY_RULE_OTHERS);
        if (otherSubjectObject != null) {
            Iterator<String> iterator = otherSubjectObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // getJSONObject throws a JSONException when a page value is not an object. The
                // catch below takes only RuleParseException, so that error ends the whole parse.
                JSONObject subjectObject = otherSubjectObject.getJSONObject(key);
                // A page that fails to parse is left out; the pages after it are still read.
                try {
                    otherPages.put(key, Subject.parseJsonToSiteRule(subjectObject));
                } catch (RuleParseException e) {
                    e.printStackTrace();
                }
            }
        }

        return new Site(rules, id, name, author, type, rating, remarks, state, version, homePage, searchPage, otherPages);
    }

    public String toString() {
        // Only the name and the page rules are printed; the other metadata is left out.
        return String.format("\n%s\n%s\n%s\n%s\n", name, homePage, searchPage, otherPages);
    }
}
