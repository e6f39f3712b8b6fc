/*
 * Pairs one page's URL rule with its parsed selector Rule. parseJsonToSiteRule needs a non-empty
 * $UrlRule and a $Rule object. It builds the Rule through Rule.parseJsonToRule, then stores the
 * URL's scheme and host as that Rule's home URL.
 */
package com.fenlalio.moefragmentex.core.rule;

import com.fenlalio.moefragmentex.core.RuleParseException;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 页面主题类，存储一个页面的所有必要选择器，包括主页、搜索页等。
 * 不同的站点规则不一样的，但构成都是一样的。
 */
public class Subject implements Serializable {
    public final static String KEY_URL = "$UrlRule";
    public final static String KEY_SELECTOR = "$Rule";

    private String urlRule;     // 链接规则
    private Rule rule;    // 选择器规则

    public Subject(String urlRule, Rule rule) {
        this.urlRule = urlRule;
        this.rule = rule;
    }

    /**
     * 把规则的JSON对象转换为站点规则对象，如果选择器转换失败则抛出异常。
     */
    public static Subject parseJsonToSiteRule(JSONObject jsonRuleObject) throws RuleParseException {
        if (jsonRuleObject == null)
            throw new RuleParseException("页面规则不存在");

        String urlRule = jsonRuleObject.optString(KEY_URL, "");
        if (urlRule == null || "".equals(urlRule))
            throw new RuleParseException(KEY_URL + " 链接规则不存在: " + jsonRuleObject.toString());

        // A missing $Rule object gives null here, and parseJsonToRule itself rejects that with a
        // RuleParseException.
        Rule ruleObject = Rule.parseJsonToRule(jsonRuleObject.optJSONObject(KEY_SELECTOR));
        if (ruleObject == null)
            throw new RuleParseException(KEY_SELECTOR + " 选取规则不存在: " + jsonRuleObject.toString());

        // 分析出网址首页并设置到规则对象中
        Pattern pattern = Pattern.compile("https?://.+?/");
        Matcher matcher = pattern.matcher(urlRule);
        String homePath = "";
        if (matcher != null && matcher.find())
            homePath = matcher.group();
        ruleObject.setHomeUrl(homePath);

        return new Subject(urlRule, ruleObject);
    }

    public String getUrlRule() {
        return urlRule;
    }

    public Rule getRule() {
        return rule;
    }

    public String toString() {
        return String.format("\nurlRule = %s\nrule = %s\n", urlRule, rule);
    }
}
