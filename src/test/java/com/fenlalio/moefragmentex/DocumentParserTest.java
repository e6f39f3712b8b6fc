/*
 * Robolectric tests of DocumentParser and MoeCatCrawler. Inline HTML and a hand-built Rule check
 * how each selector's matches fill the fields of each WebImage row. The gallery.rule file, with
 * its host filled in and text patched by site(), drives detail-page extends and the crawler's page
 * and tags placeholders against TestSupport.host(). Asynchronous extends are awaited through
 * Listener, which records the item passed to onSuccess, together with TestSupport.until.
 */
package com.fenlalio.moefragmentex;

import com.fenlalio.moefragmentex.core.DocumentParser;
import com.fenlalio.moefragmentex.core.MoeCatCrawler;
import com.fenlalio.moefragmentex.core.rule.Rule;
import com.fenlalio.moefragmentex.core.rule.Site;
import com.fenlalio.moefragmentex.type.Mappable;
import com.fenlalio.moefragmentex.type.WebImage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** DocumentParser's mapping of selectors onto items, and MoeCatCrawler's URL placeholders, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DocumentParserTest {
    @Test
    public void rowIGetsTheIthNonBlankMatchOfEverySelector() throws Exception {
        // Three rows with gaps: the second image has a blank alt, and the third row has no link
        // and no bold text, so later selectors have fewer matches than there are rows.
        String html = "<div class='p'><img src='/a.png' alt='One'><a href='/post/1'>x</a><b>first <i>bold</i></b></div>"
                + "<div class='p'><img src='/b.png' alt=' '><a href='/post/22'>y</a></div>"
                + "<div class='p'><img src='/c.png' alt='Three'></div>";
        // org.json accepts the single-quoted JSON. The Java literal "\\\\d" is \\d in the JSON
        // text, which becomes \d in the regex.
        Rule rule = Rule.parseJsonToRule(new JSONObject("{'$MainSelectors': {"
                + "'preview_url': {'Selector': '#(div.p img).attr(src)'},"
                + "'title': {'Selector': '#(div.p img).attr(alt)'},"
                + "'extends_url': {'Selector': '#(div.p a).attr(href)', 'CaptureRegex': 'post/(\\\\d+)', 'ReplectRegex': 'http://h/detail?id=$1'},"
                + "'label': {'Selector': '#(div.p b).html()'},"
                + "'source': {'Selector': '#(div.p b).text()'},"
                + "'rating': {'Selector': '#(div.p a).text()', 'CaptureRegex': 'z(.)', 'ReplectRegex': '$1'}}}"));
        List<WebImage> rows = images(new DocumentParser(html, rule).parseHome(WebImage.class));
        assertEquals(3, rows.size());
        List<String> titles = new ArrayList<>(), extendsUrls = new ArrayList<>();
        for (WebImage row : rows) {
            titles.add(row.getTitle());
            extendsUrls.add(row.getExtendsUrl());
            // The rating regex z(.) matches neither "x" nor "y", so a failed capture leaves the
            // field null instead of keeping the raw text.
            assertNull(row.getRating());
        }
        assertEquals("/c.png", rows.get(2).getPreviewUrl());
        // The blank alt of the second image is skipped, so "Three" moves up to row 1 and row 2
        // gets no title.
        assertEquals(Arrays.asList("One", "Three", null), titles);
        // Both links match post/(\d+) and are rewritten with $1, and the third row has no link
        // left.
        assertEquals(Arrays.asList("http://h/detail?id=1", "http://h/detail?id=22", null), extendsUrls);
        // html() keeps inner markup while text() flattens it; both read the single b element.
        assertEquals("first <i>bold</i>", rows.get(0).getLabel());
        assertEquals("first bold", rows.get(0).getSource());
    }

    @Test
    public void extendsFillAnItemFromItsDetailPage() throws Exception {
        Rule rule = site().getHomePage().getRule();
        WebImage plain = new WebImage();
        final AtomicReference<Mappable> done = new AtomicReference<>();
        // For an item with no extends URL, the listener gets the same object back. The assertSame
        // right after shows that this happens synchronously.
        DocumentParser.parseItemExtends(rule, WebImage.class, plain, new Listener(done));
        // getAndSet(null) resets done, so the later until waits for the second result instead of
        // seeing this one.
        assertSame(plain, done.getAndSet(null));
        // The detail link is absolute and built from the server host, so the extends request goes
        // to /site/post/1.
        String html = "<div class='post'><a class='detail' href='" + TestSupport.host() + "/site/post/1'></a></div>";
        WebImage image = images(new DocumentParser(html, rule).parseHome(WebImage.class)).get(0);
        DocumentParser.parseItemExtends(rule, WebImage.class, image, new Listener(done));
        TestSupport.until(() -> done.get() != null);
        assertEquals(Arrays.asList("red sky", TestSupport.host() + "/img/e53935-800x800.png", TestSupport.host() + "/img/e53935-400x400.png"),
                Arrays.asList(image.getLabel(), image.getFileUrl(), image.getSimpleUrl()));
    }

    @Test
    public void aDetailPageThatFailsIsReportedAsAnError() throws Exception {
        Rule rule = site().getHomePage().getRule();
        // /site/none is a path that the detail request fails on.
        String html = "<div class='post'><a class='detail' href='" + TestSupport.host() + "/site/none'></a></div>";
        WebImage image = images(new DocumentParser(html, rule).parseHome(WebImage.class)).get(0);
        final AtomicReference<Mappable> done = new AtomicReference<>();
        final AtomicBoolean failed = new AtomicBoolean();
        // Overrides onError to flag the failure. onSuccess still records into done, which must
        // stay null.
        DocumentParser.parseItemExtends(rule, WebImage.class, image, new Listener(done) {
            public void onError() {
                failed.set(true);
            }
        });
        TestSupport.until(failed::get);
        assertNull(done.get());
    }

    @Test
    public void defaultTagsStopAtTheirOwnBraceAndALabelIsTakenAsItIs() throws Exception {
        // Swaps the order of the two query parameters, so {tags:flower} is followed by another
        // placeholder and its default must end at its own closing brace.
        Site site = site("page={page:1,1}&tags={tags:flower}", "tags={tags:flower}&page={page:1,1}");
        // An empty tag falls back to the default flower and gives four images. "sky$" is used as
        // given, with no special meaning for $, and yields no rows.
        assertEquals(4, MoeCatCrawler.builder(site).param(0, "").parse().parseHome(WebImage.class).size());
        assertEquals(0, MoeCatCrawler.builder(site).param(0, "sky$").parse().parseHome(WebImage.class).size());
    }

    @Test
    public void theCrawlerFillsPageAndTagsPlaceholdersAndEscapes() throws Exception {
        // {page:0,2} on page 1 asks for page 2 * (0 + 1); "&amp;" must become "&" for the tags to arrive
        Site site = site("{page:1,1}", "{page:0,2}");
        assertEquals("yellow sky", images(MoeCatCrawler.builder(site).param(1).parse().parseHome(WebImage.class)).get(0).getTitle());
        site = site("&tags", "&amp;tags");
        assertEquals("red sky", images(MoeCatCrawler.builder(site).param(0, "red sky").parse().parseHome(WebImage.class)).get(0).getTitle());
        assertEquals(4, MoeCatCrawler.builder(site).param(0, "").parse().parseHome(WebImage.class).size());
    }

    /** The stand-in's gallery rule, with the changes given as pairs of text and replacement. */
    static Site site(String... changes) throws Exception {
        // The file is read relative to the working directory, and {{host}} is substituted first,
        // so the changes see the actual host.
        String text = new String(Files.readAllBytes(new File("stubs/standin/rules/gallery.rule").toPath()), StandardCharsets.UTF_8)
                .replace("{{host}}", TestSupport.host());
        // changes is read as pairs of text and replacement, and an odd count throws on the last
        // text. Every occurrence is replaced, pair by pair in order, so a later pair sees the
        // earlier replacements.
        for (int i = 0; i < changes.length; i += 2) text = text.replace(changes[i], changes[i + 1]);
        return Site.parseJsonToSite(text);
    }

    @SuppressWarnings("unchecked")
    static List<WebImage> images(List<? extends Mappable> list) {
        // An unchecked cast with no copying: a wrong element type fails only when an element is
        // read.
        return (List<WebImage>) list;
    }

    /**
     * Callback for the extends tests. Success stores the item in the shared reference that
     * TestSupport.until polls, and errors are ignored unless a subclass overrides onError.
     */
    static class Listener implements DocumentParser.OnParseSuccessListener {
        final AtomicReference<Mappable> done;

        Listener(AtomicReference<Mappable> done) {
            this.done = done;
        }

        public void onSuccess(Mappable map) {
            done.set(map);
        }

        public void onError() {
        }
    }
}
