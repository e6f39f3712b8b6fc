/*
 * Tests rule parsing without a server. Selector.parseSelector is checked through parts, which
 * flattens a selector into its element, function and attribute fields. Site.parseJsonToSite is
 * checked on the sample rule files, whose host is set to a fixed address on port 1 by rule.
 * rejected returns the message of the RuleParseException a rule text raises, and fails the test if
 * parsing succeeds.
 */
package com.fenlalio.moefragmentex;

import com.fenlalio.moefragmentex.core.RuleParseException;
import com.fenlalio.moefragmentex.core.rule.Rule;
import com.fenlalio.moefragmentex.core.rule.Selector;
import com.fenlalio.moefragmentex.core.rule.Site;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Rules: selectors, and a site's pages with their errors (org.json comes from android-all). */
@RunWith(RobolectricTestRunner.class)
public class RuleParsingTest {
    @Test
    public void aSelectorSplitsIntoElementsFunctionAndAttribute() {
        // The form "#(elements).function(attribute)" splits into three parts. text() and html()
        // take no attribute, so that part is null.
        assertEquals(Arrays.asList("div.img a", "attr", "href"), parts("#(div.img a).attr(href)"));
        assertEquals(Arrays.asList("p.tags", "text", null), parts("#(p.tags).text()"));
        assertEquals(Arrays.asList("div#detail", "html", null), parts("#(div#detail).html()"));
        // Text without the "#(...)" form gives null in all three fields, and isEmpty reports it.
        assertEquals(Arrays.asList(null, null, null), parts("div.post img"));
        assertTrue(Selector.parseSelector("div.post img").isEmpty());
    }

    @Test
    public void aSiteParsesItsPagesAndRejectsOneWithoutTheRequiredParts() throws Exception {
        Site site = Site.parseJsonToSite(rule("gallery.rule"));
        // Id, version, name, type and the safe flag, read from the gallery sample rule.
        assertEquals(Arrays.asList(9101, 2, "Stand-in Gallery", "IMAGE", true),
                Arrays.asList(site.getId(), site.getVersionCode(), site.getName(), site.getType(), site.isSafe()));
        assertEquals("http://127.0.0.1:1/site/list?page={page:1,1}", site.getHomePage().getUrlRule());
        Rule home = site.getHomePage().getRule();
        assertEquals("http://127.0.0.1:1/", home.getHomeUrl());
        // The home page rule holds 4 main selectors, 3 group selectors and 3 extends selectors.
        assertEquals(Arrays.asList(4, 3, 3), Arrays.asList(home.getMainSelectors().size(),
                home.getGroupSelectors().size(), home.getExtendsSelectors().size()));
        assertEquals("div.group a.open", home.getMainSelectors().get("group_url").selector);
        assertEquals("http://127.0.0.1:1/site/search?page={page:1,1}&tags={tags:flower}", site.getSearchPage().getUrlRule());

        // The Q sample rule has no search page, so getSearchPage is null, and it is not marked
        // safe.
        Site noSearch = Site.parseJsonToSite(rule("gallery-q.rule"));
        assertNull(noSearch.getSearchPage());
        assertFalse(noSearch.isSafe());

        // Four rejected texts: no home page at all; a home page without "$UrlRule"; a "$UrlRule"
        // without "$Rule"; and a "$Rule" whose key lacks the "$" prefix. Each gives its own
        // message.
        assertEquals("主页规则不存在!", rejected("{\"$Name\": \"x\"}"));
        assertTrue(rejected("{\"$HomePage\": {\"$Rule\": {\"$MainSelectors\": {}}}}").startsWith("$UrlRule"));
        assertEquals("缺少必要的规则", rejected("{\"$HomePage\": {\"$UrlRule\": \"http://h/\"}}"));
        assertTrue(rejected("{\"$HomePage\": {\"$UrlRule\": \"http://h/\", \"$Rule\": {\"GroupSelectors\": {}}}}").startsWith("规则解析异常"));
    }

    static List<String> parts(String raw) {
        Selector s = Selector.parseSelector(raw);
        return Arrays.asList(s.selector, s.fun, s.attr);
    }

    static String rule(String name) throws Exception {
        // Unlike TestSupport.rules, this returns the text and writes no file. Port 1 means no
        // server is needed.
        return new String(Files.readAllBytes(new File("stubs/standin/rules", name).toPath()), StandardCharsets.UTF_8)
                .replace("{{host}}", "http://127.0.0.1:1");
    }

    /** The message of the RuleParseException that the rule text gives. */
    static String rejected(String json) throws Exception {
        try {
            Site.parseJsonToSite(json);
        } catch (RuleParseException e) {
            return e.getMessage();
        }
        // The text parsed when it should not have, so the test fails with the text itself as the
        // message. The return after it only satisfies the compiler.
        fail(json);
        return null;
    }
}
