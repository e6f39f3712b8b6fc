/*
 * Wraps a jsoup Document and a Rule, and turns selector matches into lists of Mappable objects.
 * Each instance parse method picks a selector map from the rule and passes it to
 * parseHtmlDocument. That method runs parseHtmlElement once per selector key, then gives the i-th
 * value of each key to the field of that name in the i-th new object. parseHtmlElement extracts a
 * string per matched element and reshapes it with replectContent. parseItemExtends fetches an
 * item's extends URL on a background thread, fills its extends fields and reports through
 * OnParseSuccessListener.
 */
package com.fenlalio.moefragmentex.core;

import com.fenlalio.moefragmentex.app.debug.Logger;
import com.fenlalio.moefragmentex.core.rule.Rule;
import com.fenlalio.moefragmentex.core.rule.Selector;
import com.fenlalio.moefragmentex.type.Mappable;
import com.fenlalio.moefragmentex.utils.NetworkUtil;
import com.fenlalio.moefragmentex.utils.ObjectUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressWarnings("SpellCheckingInspection")
public class DocumentParser {
    /**
     * Callback for parseItemExtends. onSuccess receives the same item passed in, whether or not
     * any field was filled, and onError is called only when the network request throws
     * IOException.
     */
    public interface OnParseSuccessListener {
        void onSuccess(Mappable map);

        void onError();

    }

    private Document doc;
    private Rule rule;

    public DocumentParser(String html, Rule rule) {
        doc = Jsoup.parse(html);
        this.rule = rule;
    }

    /**
     * Fetches the URL synchronously with the shared USER_AGENT and a timeout in milliseconds. A
     * failed request throws IOException, and no parser is built.
     */
    public DocumentParser(String url, int timeout, Rule rule) throws IOException {
        this.rule = rule;
        doc = Jsoup.connect(url).userAgent(Crawler.USER_AGENT).timeout(timeout).get();
    }

    public List<? extends Mappable> parseAll(Class<? extends Mappable> cls) {
        // The main map is cloned because putAll would otherwise write the group selectors into the
        // rule's own map. A group key with the same name as a main key replaces the main selector.
        Map<String, Selector> map = (Map<String, Selector>) ObjectUtil.cloneObject(rule.getMainSelectors());
        map.putAll(rule.getGroupSelectors());
        return parseHtmlDocument(doc, map, cls);
    }

    public List<? extends Mappable> parseHome(Class<? extends Mappable> cls) {
        // The rule's map is passed without a copy, which works because parseHtmlDocument only
        // reads it.
        Map<String, Selector> map = rule.getMainSelectors();
        return parseHtmlDocument(doc, map, cls);

    }

    public List<? extends Mappable> parseGroup(Class<? extends Mappable> cls) {
        Map<String, Selector> map = rule.getGroupSelectors();
        return parseHtmlDocument(doc, map, cls);
    }

    public List<? extends Mappable> parseExtends(Class<? extends Mappable> cls) {
        Map<String, Selector> map = rule.getExtendsSelectors();
        return parseHtmlDocument(doc, map, cls);
    }

    // 异步HTML分析
    public static void parseItemExtends(Rule rule, final Class<? extends Mappable> cls, final Mappable item, final OnParseSuccessListener listener) {
        // 未定义拓展项，直接返回该项
        if (!item.hasExtends()) {
            // With no extends, the callback runs at once on the caller's thread and no thread is
            // started.
            listener.onSuccess(item);
            return;
        }
        final Map<String, Selector> extendsSelectors = rule.getExtendsSelectors();
        // Fetching and parsing run on a new thread, so onSuccess or onError is then called from that
        // thread. A failed request calls onError and ends the thread.
        new Thread(new Runnable() {
            public void run() {
                // With a null or empty selector map, no request is made and the item is returned
                // unchanged.
                if (extendsSelectors != null && !extendsSelectors.isEmpty()) {
                    // 遍历所有拓展项
                    Iterator<String> iterator = extendsSelectors.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Selector selector = extendsSelectors.get(key);

                        Field field = null;
                        try {
                            // getDeclaredField finds only fields declared on cls itself, not
                            // inherited ones. A key with no matching field is skipped before any
                            // request is made.
                            field = cls.getDeclaredField(key);
                        } catch (NoSuchFieldException e) {
                            continue;
                        }

                        try {
                            field.setAccessible(true);
                            // The same extends URL is requested once for each selector key that
                            // matches a field, with a 10000 ms timeout.
                            String url = item.getExtendsUrl();
                            String html = null;
                            //网络请求
                            try {
                                html = NetworkUtil.requestHtmlDocument(url, 10000);
                            } catch (IOException e) {
                                e.printStackTrace();
                                listener.onError();
                                return;
                            }
                            //解析HTML
                            Document doc = Jsoup.parse(html);
                            // Only the first non-blank match is kept. If nothing matches, the
                            // field keeps its current value.
                            String[] result = parseHtmlElement(doc, selector);
                            if (result != null && result.length > 0) {
                                //建立映射
                                field.set(item, result[0]);
                            }
                        } catch (IllegalAccessException e) {
                        } catch (IllegalArgumentException e) {
                        }
                    }
                }
                // 监听器回调
                listener.onSuccess(item);
            }
        }).start();
    }

    // 解析文档元素
    public static List<? extends Mappable> parseHtmlDocument(Document doc, Map<String, Selector> selectors, Class<? extends Mappable> cls) {
        // Holds one array of extracted strings per selector key. Keys whose selector is null or
        // empty get no entry, because parseHtmlElement returns null for them.
        Map<String, String[]> results = new HashMap<>();
        Logger.w("Selectors", selectors.toString());
        // 获取最大选择器匹配项数量
        int maxCount = 0;
        Set<String> keys = selectors.keySet();
        Iterator<String> iterator = keys.iterator();
        // maxCount becomes the longest array. For example, if "title" gives 3 values and "url"
        // gives 2, three objects are built and the third keeps its default url.
        while (iterator.hasNext()) {
            String key = iterator.next();
            // 解析指定元素
            String[] cs = parseHtmlElement(doc, selectors.get(key));
            if (cs != null) {
                Logger.e("parseHtmlDocument", Arrays.toString(cs));
                results.put(key, cs);
                if (maxCount < cs.length)
                    maxCount = cs.length;
            }
        }
        // 属类映射
        keys = results.keySet();
        List<Mappable> maps = new ArrayList<>();
        for (int i = 0; i < maxCount; ++i) {
            Mappable map = null;
            try {
                // newInstance needs an accessible no-argument constructor. If that fails, the loop
                // stops and the objects built so far are returned.
                map = cls.newInstance();
                iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String[] cs = results.get(key);
                    // 改变可访问标识，私有也能直接赋值
                    Field field = null;
                    try {
                        // A key that names no declared field prints a stack trace and is skipped
                        // for this object. The other keys are still set.
                        field = cls.getDeclaredField(key);
                        field.setAccessible(true);
                        // Values are paired only by position. A blank value that parseHtmlElement
                        // dropped therefore moves later values of that key up by one index.
                        if (i < cs.length)
                            field.set(map, cs[i]);
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    }
                }
                maps.add(map);
            } catch (InstantiationException e) {
                e.printStackTrace();
                break;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                break;
            }
        }
        return maps;
    }

    // 解析HTML元素
    public static String[] parseHtmlElement(Document doc, Selector q) {
        // 无选择器字符串返回null
        if (q == null || q.isEmpty()) return null;
        List<String> cs = new ArrayList<>();
        String result;
        // q.selector is a jsoup CSS query, and each matched element yields at most one string.
        Elements elements = doc.select(q.selector);
        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            Logger.e("parseHtmlElement", element.toString());
            // fun chooses the extraction: "html" gives inner HTML, "text" gives the element's
            // text, and "attr" gives the attribute named by q.attr. Any other value, or null,
            // gives the element's outer HTML.
            if (q.fun != null)
                switch (q.fun) {
                    case "html": result = element.html(); break;
                    case "text": result = element.text(); break;
                    case "attr": result = element.attr(q.attr); break;
                    default:  result = element.toString();
                }
            else {
                result = element.toString();
            }
            try {
                // If the regex step throws, for example on an invalid pattern, the extracted
                // string is kept as it was.
                result = replectContent(result, q.captureRegex, q.replaceRegex);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Blank strings are dropped, so the array can be shorter than the match count. With no
            // matches it is empty, not null.
            if (result != null && !"".equals(result.trim()))
                cs.add(result);
        }

        return cs.toArray(new String[cs.size()]);
    }

    /**
     * If either regex is blank, info is returned unchanged. Otherwise replaceRegex acts as a
     * template whose $n markers are filled from the first match of captureRegex in info. Example:
     * info "a?id=42", captureRegex "id=(\d+)" and replaceRegex "/post/$1" give "/post/42".
     */
    public static String replectContent(String info, String captureRegex, String replaceRegex) throws Exception {
        if (captureRegex == null || "".equals(captureRegex.trim())
                || replaceRegex == null || "".equals(replaceRegex.trim()))
            return info;
        List<String> captureGroup = new ArrayList<>();
        List<Integer> replaceGroup = new ArrayList<>();
        //取出指定组号
        Pattern pattern = Pattern.compile(captureRegex);
        Matcher matcher = pattern.matcher(info);
        // Only the first match is used, and later matches in info are ignored.
        if (matcher.find()) {
            //输入为整个匹配项
            for (int i = 0; i <= matcher.groupCount(); i++) {
                captureGroup.add(matcher.group(i));
            }
            //取出替换组的组号
            pattern = Pattern.compile("(?<=\\$)\\d");
            matcher = pattern.matcher(replaceRegex);
            while (matcher.find()) {
                int groupId = Integer.valueOf(matcher.group());
                replaceGroup.add(groupId);
            }
            for (Integer groupId : replaceGroup) {
                //匹配组
                if (groupId >= 0 && groupId < captureGroup.size()) {
                    // The captured text is put in as it is; a group that took no part gives "".
                    String group = captureGroup.get(groupId) == null ? "" : captureGroup.get(groupId);
                    replaceRegex = replaceRegex.replaceAll("\\$" + groupId, Matcher.quoteReplacement(group));
                }
            }
            return replaceRegex;
        }
        // With no match the result is "". parseHtmlElement treats that as blank and drops it.
        return "";
    }

    public Document getDocument() {
        return doc;
    }
}
