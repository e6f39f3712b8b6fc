/*
 * Tests RuleHolder, the singleton that reads the rule folder into lists of sites keyed by type.
 * The first test checks the grouping itself. It checks that a bad file is passed to the
 * OnErrorListener under its file name while the other files still load, and that the "onCopyright"
 * flag decides whether the Q-rated rule is listed, with loadRuleGroup re-reading after the flag
 * changes. The second test follows rules added in memory and then rules saved to disk through to
 * the right-drawer list of MainActivity. That list reloads from the folder on resume only after
 * notifyUpdateLocalRule.
 */
package com.fenlalio.moefragmentex;

import android.support.v7.widget.RecyclerView;

import com.fenlalio.moefragmentex.app.Const;
import com.fenlalio.moefragmentex.core.RuleParseException;
import com.fenlalio.moefragmentex.core.rule.Site;
import com.fenlalio.moefragmentex.dataholder.PreferenceDataHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RuleHolderTest {
    @Test
    public void groupsByTypeReportsBadFilesAndFiltersByRating() throws Exception {
        TestSupport.rules("gallery.rule", "gallery-q.rule", "video.rule");
        // This rule file has an id but no home page. It must come back as a RuleParseException
        // keyed by "no-home.rule", not stop the other files from loading.
        Files.write(new File(Const.SITE_RULE_DIRECTORY, "no-home.rule").toPath(), "{\"$ID\": 1}".getBytes());
        PreferenceDataHolder.putBoolean("onCopyright", false);
        final Map<String, Exception> errors = new HashMap<>();
        // The listener receives a map from file name to exception, and its entries are copied out
        // for the asserts.
        Map<String, List<Site>> group = RuleHolder.getInstance().findRuleGroup(new RuleHolder.OnErrorListener() {
            @Override
            public void onError(Map<String, Exception> errorMessage) {
                errors.putAll(errorMessage);
            }
        });
        assertEquals("[Stand-in Gallery]", names(group.get("IMAGE")));
        assertEquals("[Stand-in Videos]", names(group.get("VIDEO")));
        // getPath gives the file a site was read from, here the video rule's file in the rule
        // folder.
        assertEquals(new File(Const.SITE_RULE_DIRECTORY, "video.rule"), group.get("VIDEO").get(0).getPath());
        assertEquals(1, errors.size());
        assertTrue(errors.get("no-home.rule") instanceof RuleParseException);
        // the fifth copyright tap lets the Q-rated rule in
        PreferenceDataHolder.putBoolean("onCopyright", true);
        RuleHolder.getInstance().loadRuleGroup();
        // The IMAGE list fetched before the reload is asserted again, so the reload shows through
        // the map returned earlier. The Q-rated site comes first.
        assertEquals("[Stand-in Gallery Q, Stand-in Gallery]", names(group.get("IMAGE")));
        // The flag is set back so the next test starts with the Q-rated rule filtered out.
        PreferenceDataHolder.putBoolean("onCopyright", false);
    }

    @Test
    public void addedAndReloadedRulesReachTheMainScreensList() throws Exception {
        TestSupport.rules();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView.Adapter list = ((RecyclerView) main.get().findViewById(R.id.drawerRightLayout_RecyclerView)).getAdapter();
        // The sample rule text with {{host}} filled in, as TestSupport.rules writes it. It is
        // parsed twice, first as version 1 and then unchanged as version 2.
        String text = new String(Files.readAllBytes(new File("stubs/standin/rules/gallery.rule").toPath()), StandardCharsets.UTF_8)
                .replace("{{host}}", TestSupport.host());
        // Version 1 is added first and version 2 with the same id second. The list still holds one
        // item, and it is the later object, so the higher version takes the earlier one's place.
        RuleHolder.getInstance().addSiteRule(Site.parseJsonToSite(text.replace("\"$Version\": 2", "\"$Version\": 1")));
        Site update = Site.parseJsonToSite(text);
        RuleHolder.getInstance().addSiteRule(update);
        assertEquals(1, list.getItemCount());
        assertSame(update, RuleHolder.getInstance().getSiteList("IMAGE").get(0));
        // the rule file is saved; the list is reloaded on resume only once notified
        TestSupport.rules("gallery.rule");
        // Without a notify, a resume keeps the in-memory site, even though a file for it now sits
        // in the folder.
        main.pause().resume();
        assertSame(update, RuleHolder.getInstance().getSiteList("IMAGE").get(0));
        // After the notify, the resume re-reads the folder and clears the update flag. The one
        // site listed is now the one read from gallery.rule.
        RuleHolder.notifyUpdateLocalRule();
        main.pause().resume();
        assertFalse(RuleHolder.hasSiteUpdate());
        assertEquals(1, list.getItemCount());
        assertEquals(new File(Const.SITE_RULE_DIRECTORY, "gallery.rule"), RuleHolder.getInstance().getSiteList("IMAGE").get(0).getPath());
    }

    /**
     * Site names in list order, joined by List.toString as "[a, b]", so that order is part of
     * every assert.
     */
    private static String names(List<Site> sites) {
        List<String> names = new ArrayList<>();
        for (Site site : sites) names.add(site.getName());
        return names.toString();
    }
}
