package com.fenlalio.moefragmentex.app;

import android.os.Handler;

import com.fenlalio.moefragmentex.RuleHolder;
import com.fenlalio.moefragmentex.app.debug.Logger;
import com.fenlalio.moefragmentex.core.rule.Site;
import com.fenlalio.moefragmentex.dataholder.GithubSiteHolder;

import java.util.List;

/**
 * 站点规则更新检查
 */
public class UpdateManager
{
	public static final int MSG_SITE_RULE_UPDATE = 256;
	private static final String TAG = "UpdateManager";

	/**
	 * Fetches the repository's rules in the background and sends MSG_SITE_RULE_UPDATE to handler when one of them
	 * has a higher version than the installed rule with the same id. Failures are only logged.
	 */
	public static void checkSiteRuleUpdate(final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final List<Site> sites = GithubSiteHolder.requestAllSiteRules();
					// Compared on the handler's thread, where RuleHolder's lists are changed.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (hasNewerRule(sites)) handler.sendEmptyMessage(MSG_SITE_RULE_UPDATE);
						}
					});
				} catch (Exception e) {
					Logger.e(TAG, e.toString());
				}
			}
		}).start();
	}

	/**
	 * Same match as the rule manager: installed rules of the same type, by id.
	 */
	private static boolean hasNewerRule(List<Site> sites) {
		for (Site site : sites) {
			List<Site> installed = RuleHolder.getInstance().getSiteList(site.getType());
			if (installed == null) continue;
			for (Site s : installed) {
				if (s.getId() == site.getId() && s.getVersionCode() < site.getVersionCode()) return true;
			}
		}
		return false;
	}
}
