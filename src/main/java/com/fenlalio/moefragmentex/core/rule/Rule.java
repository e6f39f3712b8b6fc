/*
 * Turns one page's selector JSON into named Selector maps in three groups: main, group and
 * extends. parseJsonToRule reads the three sub-objects and hands each one to selectorBuilder,
 * which turns every entry into a Selector through Selector.parseSelector. The home URL is not read
 * from this JSON; it stays empty until a caller sets it, as Subject does from the page's URL rule.
 */
package com.fenlalio.moefragmentex.core.rule;

import com.fenlalio.moefragmentex.core.RuleParseException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 页面选择器规则
 */
public class Rule implements Serializable {

    /**
     * Keys read from the rule object; only the main key carries a leading $.
     */
    private final static String KEY_SELECTORS_MAIN = "$MainSelectors";
    private final static String KEY_SELECTORS_GROUP = "GroupSelectors";
    private final static String KEY_SELECTORS_EXTENDS = "ExtendsSelectors";

    /**
     * Keys inside each selector entry; the last two are optional and default to empty strings.
     */
    private final static String KEY_SELECTOR = "Selector";
    private final static String KEY_REGEX_CAPTURE = "CaptureRegex";
    private final static String KEY_REGEX_REPLECT = "ReplectRegex";

    // 主选择器规则
    private Map<String, Selector> mainSelectors;
    // 组选择器
    private Map<String, Selector> contentSelectors;
    // 扩展选择器
    private Map<String, Selector> extendsSelectors;
    // 站点首页
    private String homeUrl = "";

    /**
     * The maps are stored as given, so the getters hand back these same map objects.
     */
    public Rule(Map<String, Selector> mainSelectors, Map<String, Selector> contentSelectors, Map<String, Selector> extendsSelectors) {
        this.mainSelectors = mainSelectors;
        this.contentSelectors = contentSelectors;
        this.extendsSelectors = extendsSelectors;
    }

    public void setHomeUrl(String url) {
        this.homeUrl = url;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public Map<String, Selector> getMainSelectors() {
        return mainSelectors;
    }

    public Map<String, Selector> getGroupSelectors() {
        return contentSelectors;
    }

    public Map<String, Selector> getExtendsSelectors() {
        return extendsSelectors;
    }


    public static Rule parseJsonToRule(JSONObject jsonRulesObject) throws RuleParseException {
        if (jsonRulesObject == null)
            throw new RuleParseException("缺少必要的规则");

        // The group and extends maps stay empty when their keys are absent, so their getters give
        // an empty map rather than null.
        Map<String, Selector> mainSelectors = new HashMap<>();
        Map<String, Selector> contentSelectors = new HashMap<>();
        Map<String, Selector> extendsSelectors = new HashMap<>();

        try {
            JSONObject mainSelectorObject = jsonRulesObject.optJSONObject(KEY_SELECTORS_MAIN);
            JSONObject contentObject = jsonRulesObject.optJSONObject(KEY_SELECTORS_GROUP);
            JSONObject extendsObject = jsonRulesObject.optJSONObject(KEY_SELECTORS_EXTENDS);

            // The main selectors have no null check. A missing $MainSelectors object makes
            // selectorBuilder fail on a null object, and the catch below turns that into a
            // RuleParseException, so this group is required.
            mainSelectors = selectorBuilder(mainSelectorObject);
            if (contentObject != null && !"".equals(contentObject))
                contentSelectors = selectorBuilder(contentObject);

            if (extendsObject != null && !"".equals(extendsObject))
                extendsSelectors = selectorBuilder(extendsObject);
        } catch (Exception e) {
            // Every failure inside the try is wrapped again with the whole rule JSON in the
            // message and the first error as its cause, including a RuleParseException from
            // selectorBuilder.
            throw new RuleParseException("规则解析异常; " + jsonRulesObject.toString(), e);
        }
        return new Rule(mainSelectors, contentSelectors, extendsSelectors);
    }

    /**
     * Each key names a selector, and its value must be an object; otherwise optJSONObject gives
     * null and optString throws. The name is looked up as written and kept trimmed as the map key.
     */
    public static Map<String, Selector> selectorBuilder(JSONObject jsonObject) throws RuleParseException {
        Map<String, Selector> selectors = new HashMap<>();
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            String key = it.next();
            String className = key.trim();
            JSONObject object = jsonObject.optJSONObject(key);
            String selectorRule = object.optString(KEY_SELECTOR, "");
            String regexCapture = object.optString(KEY_REGEX_CAPTURE, "");
            String regexReplace = object.optString(KEY_REGEX_REPLECT, "");
            Selector selector = Selector.parseSelector(selectorRule, regexCapture, regexReplace);
            if (selector == null)
                throw new RuleParseException("解析失败: " + object);
            // Names that trim to the same key overwrite each other, and which one remains depends
            // on the order of key iteration.
            selectors.put(className, selector);
        }
        return selectors;
    }


    @Override
    public String toString() {
        // The extends selectors and the home URL are left out of this text.
        return String.format("\nmainSelectors :\n%s\nContentSelectors :\n%s", mainSelectors, contentSelectors);
    }


}
