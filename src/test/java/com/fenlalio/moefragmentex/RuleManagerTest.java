/*
 * Tests RuleManagerActivity. It fetches the rule listing from the repository named by the HOST_KEY
 * system property and shows one ViewPager tab per rule type. Each row's button reads add, update
 * or exists, depending on how the rule's id and version compare with the rules RuleHolder has
 * loaded. load waits for the fetch, and button finds a row's button by tab title and rule name.
 * Tests that point HOST_KEY at another server restore it in finally, because TestSupport.host()
 * starts the shared StandInServer only while that property is unset and otherwise returns whatever
 * it holds.
 */
package com.fenlalio.moefragmentex;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.fenlalio.moefragmentex.app.Const;
import com.fenlalio.moefragmentex.libraries.adapter.BaseAdapter;
import com.fenlalio.moefragmentex.ui.activitys.rulemanager.RuleManagerActivity;
import com.fenlalio.moefragmentex.ui.activitys.rulemanager.RuleSteamFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RuleManagerTest {
    @Test
    public void anAddedRuleShowsInTheRightDrawer() throws Exception {
        // The local rule folder is emptied, so the gallery row must offer add.
        TestSupport.rules();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        NavigationView nav = main.get().findViewById(R.id.activityMainDraweLeft_NavigationView);
        nav.getMenu().performIdentifierAction(R.id.menuDrawerRuleManager, 0);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The main activity stays paused while the manager is in front, and is resumed later as on
        // returning from it.
        main.pause();

        RuleManagerActivity manager = load(Robolectric.buildActivity(RuleManagerActivity.class, intent).setup().get());
        Button add = button(manager, "IMAGE", "Stand-in Gallery");
        assertEquals("添加", add.getText().toString());
        add.performClick();
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        assertEquals("已有", add.getText().toString());
        assertTrue(new File(Const.SITE_RULE_DIRECTORY, "Stand-in Gallery_9101-2.rule").isFile());
        manager.finish();

        // Resuming the main activity after the add is enough for the new rule to appear first in
        // its right drawer.
        main.resume();
        TestSupport.idle();
        RecyclerView sites = main.get().findViewById(R.id.drawerRightLayout_RecyclerView);
        assertEquals("Stand-in Gallery", ((TextView) sites.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.itemListSimple_TextView)).getText().toString());
    }

    @Test
    public void anUnreachableRepositoryClosesTheManager() throws Exception {
        String host = TestSupport.host();
        // Binding port 0 and closing the socket again yields a port that was just free, so nothing
        // is listening there and the fetch fails to connect.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        System.setProperty(TestSupport.HOST_KEY, "http://127.0.0.1:" + socket.getLocalPort());
        try {
            final RuleManagerActivity manager = Robolectric.buildActivity(RuleManagerActivity.class).setup().get();
            // On the failed fetch the manager finishes itself. until keeps running the main looper
            // so the background thread's result gets delivered.
            TestSupport.until(new Callable<Boolean>() {
                public Boolean call() {
                    return manager.isFinishing();
                }
            });
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("规则获取失败："));
        } finally {
            // Puts back the shared host so later tests reach the StandInServer again.
            System.setProperty(TestSupport.HOST_KEY, host);
        }
    }

    /** Add, update or exists by id and version against the local rules; a name leading out of the rule folder is refused. */
    @Test
    public void addUpdateExistsAndTheFileNameCheck() throws Exception {
        TestSupport.rules("gallery.rule", "video.rule");
        File video = new File(Const.SITE_RULE_DIRECTORY, "video.rule");
        // The local video rule is lowered to version 0, so the repository's version 1 reads as an
        // update.
        write(video, read(video).replace("\"$Version\": 1", "\"$Version\": 0"));
        // RuleHolder re-reads the folder, so the manager compares against these two local rules.
        RuleHolder.getInstance().findRuleGroup();
        File repo = Files.createTempDirectory("repo").toFile();
        File rules = new File("stubs/standin/rules");
        write(new File(repo, "gallery.rule"), read(new File(rules, "gallery.rule")));
        write(new File(repo, "video.rule"), read(new File(rules, "video.rule")));
        // A copy of the Q rule renamed "../Escape". With its id 9103 and version 1, its file name
        // would lead out of the rule folder.
        write(new File(repo, "escape.rule"), read(new File(rules, "gallery-q.rule")).replace("Stand-in Gallery Q", "../Escape"));
        StandInServer server = StandInServer.start(repo);
        String host = TestSupport.host();
        System.setProperty(TestSupport.HOST_KEY, server.getBaseUrl());
        try {
            RuleManagerActivity manager = load(Robolectric.buildActivity(RuleManagerActivity.class).setup().get());
            Button exists = button(manager, "IMAGE", "Stand-in Gallery");
            assertEquals("已有", exists.getText().toString());
            exists.performClick();
            // For a rule that already exists, the button only shows a toast.
            assertEquals("该规则已存在，请不要重新添加", ShadowToast.getTextOfLatestToast());

            Button escape = button(manager, "IMAGE", "../Escape");
            assertEquals("添加", escape.getText().toString());
            escape.performClick();
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Invalid rule file name"));
            // After the refusal the button still offers add, and no file appears under
            // APP_DATA_DIRECTORY.
            assertEquals("添加", escape.getText().toString());
            assertFalse(new File(Const.APP_DATA_DIRECTORY, "Escape_9103-1.rule").exists());

            Button update = button(manager, "VIDEO", "Stand-in Videos");
            assertEquals("更新", update.getText().toString());
            update.performClick();
            assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
            // The update deletes the old file and writes one named from name, id 9102 and version
            // 1. RuleHolder then reports version 1.
            assertFalse(video.exists());
            assertTrue(new File(Const.SITE_RULE_DIRECTORY, "Stand-in Videos_9102-1.rule").isFile());
            assertEquals(1, RuleHolder.getInstance().getSiteList("VIDEO").get(0).getVersionCode());
        } finally {
            System.setProperty(TestSupport.HOST_KEY, host);
            server.stop();
        }
    }

    /** The framework re-creates the manager (process restore, another config change): its tabs show and add again. */
    @Test
    public void aReCreatedManagerAddsRules() throws Exception {
        TestSupport.rules();
        // RuleHolder is loaded from the empty folder before the manager compares rows against it.
        RuleHolder.getInstance().findRuleGroup();
        ActivityController<RuleManagerActivity> controller = Robolectric.buildActivity(RuleManagerActivity.class).setup();
        load(controller.get());
        // recreate destroys the activity and builds a new one. load then waits for the new
        // instance's own fetch, and the button is looked up on controller.get(), the new activity.
        controller.recreate();
        Button add = button(load(controller.get()), "IMAGE", "Stand-in Gallery Q");
        assertEquals("添加", add.getText().toString());
        add.performClick();
        assertTrue(new File(Const.SITE_RULE_DIRECTORY, "Stand-in Gallery Q_9103-1.rule").isFile());
    }

    /** A saved row scrolled away and back, on a view another row had: it shows 已有 and saves no other rule; with either adapter. */
    @Test
    public void aSavedRowOnARecycledView() throws Exception {
        File repo = Files.createTempDirectory("repo").toFile();
        // Twelve copies of the gallery rule with ids 9210 to 9221, since "92" + i for i = 10 gives
        // "9210". That makes enough rows for row 0 to scroll off and its view to be reused.
        for (int i = 10; i < 22; i++)
            write(new File(repo, i + ".rule"), read(new File("stubs/standin/rules/gallery.rule")).replace("9101", "92" + i));
        StandInServer server = StandInServer.start(repo);
        String host = TestSupport.host();
        System.setProperty(TestSupport.HOST_KEY, server.getBaseUrl());
        try {
            RuleManagerActivity manager = load(Robolectric.buildActivity(RuleManagerActivity.class).setup().get());
            RecyclerView list = manager.findViewById(R.id.pageRuleSteamFragment_RecyclerView);
            // Run 0 uses the adapter the fragment set, and run 1 puts a new SiteRuleLsitAdapter
            // over the same list. Each run starts from an empty rule folder.
            for (int run = 0; run < 2; run++) {
                TestSupport.rules();
                RuleHolder.getInstance().findRuleGroup();
                if (run == 1)
                    list.setAdapter(new RuleSteamFragment.SiteRuleLsitAdapter(manager, ((BaseAdapter) list.getAdapter()).getList()));
                TestSupport.idle();
                // Adds the rule in row 0. Scrolling to row 11 and back makes row 0 bind again, on
                // a view that may have shown another row.
                list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.itemListSiteRuleLayoutUpdate_Button).performClick();
                list.scrollToPosition(11);
                TestSupport.idle();
                list.scrollToPosition(0);
                TestSupport.idle();
                Button saved = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.itemListSiteRuleLayoutUpdate_Button);
                assertEquals("已有", saved.getText().toString());
                saved.performClick();
                // The folder must hold exactly the one file saved by the first click. Tapping the
                // re-bound row must not save the rule a reused view showed before.
                assertEquals(1, Const.SITE_RULE_DIRECTORY.list().length);
            }
        } finally {
            System.setProperty(TestSupport.HOST_KEY, host);
            server.stop();
        }
    }

    /** Waits until the rules are fetched and the progress dialog is gone. */
    private static RuleManagerActivity load(final RuleManagerActivity manager) throws Exception {
        // The pager's adapter is set once the fetch has finished.
        TestSupport.until(new Callable<Boolean>() {
            public Boolean call() {
                return ((ViewPager) manager.findViewById(R.id.activityRuleManager_ViewPager)).getAdapter() != null;
            }
        });
        // The progress dialog must already be dismissed by the time the tabs show.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return manager;
    }

    /** The add / update / exists button of the named rule on the tab of the type. */
    private static Button button(RuleManagerActivity manager, String type, String name) {
        ViewPager pager = manager.findViewById(R.id.activityRuleManager_ViewPager);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Tab titles are the rule types, such as "IMAGE" or "VIDEO".
            if (!adapter.getPageTitle(i).equals(type)) continue;
            pager.setCurrentItem(i);
            TestSupport.idle();
            // FragmentPagerAdapter tags each fragment it adds as "android:switcher:" plus the
            // pager id and the position, which is how the tab's fragment is found here.
            RecyclerView list = ((RuleSteamFragment) manager.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + pager.getId() + ":" + i)).getContainer()
                    .findViewById(R.id.pageRuleSteamFragment_RecyclerView);
            // Rows are looked up by adapter position within the selected tab's RecyclerView.
            for (int j = 0; j < list.getAdapter().getItemCount(); j++) {
                TextView title = list.findViewHolderForAdapterPosition(j).itemView.findViewById(R.id.itemListSiteRuleLayoutTitle_TextView);
                if (title.getText().toString().equals(name))
                    return list.findViewHolderForAdapterPosition(j).itemView.findViewById(R.id.itemListSiteRuleLayoutUpdate_Button);
            }
        }
        // No tab of that type holds a row with that title, so the test fails and names the rule.
        throw new AssertionError(name);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
