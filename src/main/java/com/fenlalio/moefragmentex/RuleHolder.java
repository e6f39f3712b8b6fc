package com.fenlalio.moefragmentex;

import com.fenlalio.moefragmentex.app.Const;
import com.fenlalio.moefragmentex.core.rule.Site;
import com.fenlalio.moefragmentex.dataholder.PreferenceDataHolder;
import com.fenlalio.moefragmentex.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * RuleHolder - 本地站点规则
 * Sites are grouped by type. Each type keeps one list object for the life of the process, so
 * adapters holding it see every reload and every added rule.
 */
public class RuleHolder
{
	private static RuleHolder ruleHolder;
	private static boolean hasSiteUpdate = false;
	private Map<String, List<Site>> siteGroup = new HashMap<>();

	/**
	 * 规则加载错误监听，key为规则文件名
	 */
	public interface OnErrorListener
	{
		void onError(Map<String, Exception> errorMessage);
	}

	private RuleHolder() {
		// The sections of MainActivity always find a list, also with an empty rule folder.
		getOrCreateSiteList("IMAGE");
		getOrCreateSiteList("VIDEO");
		loadRuleGroup();
	}

	public static RuleHolder getInstance() {
		if (ruleHolder == null) {
			ruleHolder = new RuleHolder();
		}
		return ruleHolder;
	}

	public Map<String, List<Site>> findRuleGroup() {
		return findRuleGroup(null);
	}

	/**
	 * Reloads the rule folder and hands the failed files, possibly none, to listener.
	 */
	public Map<String, List<Site>> findRuleGroup(OnErrorListener listener) {
		Map<String, Exception> errors = loadRuleGroup();
		if (listener != null) listener.onError(errors);
		return siteGroup;
	}

	/**
	 * 读取规则目录中的全部规则，重新填充各类型的列表
	 * Rules not rated S are left out unless "onCopyright" is set.
	 * @return 加载失败的规则文件名与异常
	 */
	public Map<String, Exception> loadRuleGroup() {
		Map<String, Exception> errors = new LinkedHashMap<>();
		for (List<Site> list : siteGroup.values()) {
			list.clear();
		}
		File[] files = Const.SITE_RULE_DIRECTORY.listFiles();
		if (files == null) return errors;
		Arrays.sort(files);
		boolean showAll = PreferenceDataHolder.getBoolean("onCopyright", false);
		for (File file : files) {
			if (!file.isFile()) continue;
			try {
				Site site = Site.parseJsonToSite(FileUtil.readText(file.getAbsolutePath(), "UTF-8"));
				site.setPath(file);
				if (showAll || site.isSafe()) {
					getOrCreateSiteList(site.getType()).add(site);
				}
			} catch (Exception e) {
				errors.put(file.getName(), e);
			}
		}
		return errors;
	}

	public List<Site> getSiteList(String type) {
		return siteGroup.get(type);
	}

	/**
	 * 添加规则，替换同ID的规则
	 */
	public void addSiteRule(Site site) {
		List<Site> list = getOrCreateSiteList(site.getType());
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getId() == site.getId()) {
				list.set(i, site);
				return;
			}
		}
		list.add(site);
	}

	private List<Site> getOrCreateSiteList(String type) {
		List<Site> list = siteGroup.get(type);
		if (list == null) {
			list = new ArrayList<>();
			siteGroup.put(type, list);
		}
		return list;
	}

	public static boolean hasSiteUpdate() {
		return hasSiteUpdate;
	}

	public static void setHasSiteUpdate(boolean hasSiteUpdate) {
		RuleHolder.hasSiteUpdate = hasSiteUpdate;
	}

	/**
	 * 通知本地规则已改变，主界面恢复时重新加载
	 */
	public static void notifyUpdateLocalRule() {
		hasSiteUpdate = true;
	}
}
