/*
 * Splits a raw selector string of the form #(css).fun into three parts: its CSS part, an
 * extraction function (text, html or attr) and, for attr, the attribute name. The capture and
 * replace regexes are held beside these parts. Parts that are not found stay null, so a malformed
 * string still gives a Selector rather than an error.
 */
package com.fenlalio.moefragmentex.core.rule;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Selector implements Serializable {
    /**
     * Because .* is greedy, the CSS part runs from #( to the last ). on the line; for #(div.a >
     * img).attr(src) it is div.a > img.
     */
    private final static String SELECTOR_REGEX = "(?<=#\\().*(?=\\)\\.)";
    /**
     * Takes the first text, html or attr that follows any dot in the whole string, the CSS part
     * included.
     */
    private final static String FUN_REGEX = "(?<=\\.)(text|html|attr)";
    /**
     * Because the match is lazy, it stops at the first ) after attr(, so the example above gives
     * src.
     */
    private final static String ATTR_REGEX = "(?<=attr\\().*?(?=\\))";

    public final static String TEXT = "text";
    public final static String ATTR = "attr";
    public final static String HTML = "html";

    public String selector;
    public String fun;
    public String attr;
    public String replaceRegex;
    public String captureRegex;

    public Selector(String selector, String fun, String attr, String captureRegex, String replaceRegex) {
        this.selector = selector;
        this.fun = fun;
        this.attr = attr;
        this.captureRegex = captureRegex;
        this.replaceRegex = replaceRegex;
    }

    /**
     * Both regex fields are left null here; the three-argument parseSelector sets them afterwards.
     */
    public Selector(String selector, String fun, String attr) {
        this.selector = selector;
        this.fun = fun;
        this.attr = attr;
    }

    public static Selector parseSelector(String rawSelector, String captureRegex, String replaceRegex) {
        Selector selector = parseSelector(rawSelector);
        selector.captureRegex = captureRegex;
        selector.replaceRegex = replaceRegex;
        return selector;
    }

    public static Selector parseSelector(String rawSelector) {
        String select_part = null;
        String fun_part = null;
        String attr_part = null;

        Matcher matcher = Pattern.compile(SELECTOR_REGEX).matcher(rawSelector);
        if (matcher.find())
            select_part = matcher.group();  // 选择器部分

        matcher = Pattern.compile(FUN_REGEX).matcher(rawSelector);
        if (matcher.find()) {
            String tmpFun = matcher.group().trim();
            if (tmpFun.equals(ATTR)) {
                fun_part = ATTR;
                matcher = Pattern.compile(ATTR_REGEX).matcher(rawSelector);
                if (matcher.find())
                    attr_part = matcher.group();    //attr的值
            } else if (tmpFun.equals(HTML))
                fun_part = HTML;
            else if (tmpFun.equals(TEXT))
                fun_part = TEXT;
        }
        return new Selector(select_part, fun_part, attr_part);
    }

    public boolean isEmpty() {
        return selector == null || "".equals(selector.trim());
    }

    /**
     * Returns true when either regex is missing or blank, so only a Selector with both regexes set
     * counts as having them.
     */
    public boolean isEmptyRegex() {
        return (replaceRegex == null || "".equals(replaceRegex.trim())) ||
                (captureRegex == null || "".equals(captureRegex.trim()));
    }

    @Override
    public String toString() {
        return String.format("\n[selector = %s,\nfun = %s,\nattr = %s,\n" +
                        "captureRegex = %s,\nreplaceRegex = %s]\n",
                        selector, fun, attr, captureRegex, replaceRegex);
    }
}
