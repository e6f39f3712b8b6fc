/*
 * Shows the remote rules of one type in a list and lets each row be saved locally as a rule file
 * and registered with RuleHolder. The fragment keeps its title and sites both in fields and in the
 * arguments bundle, so onCreate can restore them when the framework re-creates it. Each row
 * compares the remote Site with RuleHolder's local list of the same type by id and version to
 * offer add, update or exists. Saving writes the rule's JSON under Const.SITE_RULE_DIRECTORY and
 * registers the Site with RuleHolder only after the write succeeds. The two adapter classes share
 * the same row logic and differ in how saveSiteRule names the file and whether it checks the path.
 */
package com.fenlalio.moefragmentex.ui.activitys.rulemanager;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.RuleHolder;
import com.fenlalio.moefragmentex.app.Const;
import com.fenlalio.moefragmentex.app.debug.Logger;
import com.fenlalio.moefragmentex.core.rule.Site;
import com.fenlalio.moefragmentex.libraries.adapter.BaseAdapter;
import com.fenlalio.moefragmentex.libraries.adapter.BaseViewHolder;
import com.fenlalio.moefragmentex.ui.fragments.TabFragment;
import com.fenlalio.moefragmentex.utils.FileUtil;
import com.fenlalio.moefragmentex.utils.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RuleSteamFragment extends TabFragment {
	private static String TAG = RuleSteamFragment.class.getName();
	private RecyclerView siteRuleListView;
	private String title;
	private List<Site> sites;

	/**
	 * For the framework, which re-creates the tab with the activity; onCreate then reads the title
	 * and the sites back from the arguments.
	 */
	public RuleSteamFragment() {
	}

	/**
	 * The sites are copied into an ArrayList for the bundle, while the field keeps the caller's
	 * list.
	 */
	public RuleSteamFragment(String title, List<Site> sites) {
		this.title = title;
		this.sites = sites;
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putSerializable("sites", new ArrayList<Site>(sites));
		setArguments(args);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// sites is null only after the no-arg constructor, in which case the values come from the
		// arguments.
		if (sites == null) {
			title = getArguments().getString("title");
			sites = (List<Site>) getArguments().getSerializable("sites");
		}
	}

	@Override
	protected void onCreateView(View container) {
		bindView();
		siteRuleListView.setLayoutManager(new LinearLayoutManager(getContext()));
		siteRuleListView.setAdapter(new SiteRuleListAdapter(getContext(), sites));
	}

	@Override
	public int getLayoutId() {
		return R.layout.page_rule_steam_fragment;
	}

	@Override
	public CharSequence getTabTitle() {
		return title;
	}

	private void bindView() {
		siteRuleListView = (RecyclerView) getContainer().findViewById(R.id.pageRuleSteamFragment_RecyclerView);
	}

	/**
	 * Shows the remote rules of one type and compares each with the local rules by id to pick add,
	 * update or exists. isAdd marks rows saved in this screen; once it is set, convert shows that
	 * row's button as exists without comparing again.
	 */
	public static class SiteRuleListAdapter extends BaseAdapter {
		private List<Site> sites;
		private boolean[] isAdd;

		public SiteRuleListAdapter(Context context, List<Site> list) {
			super(context, list, R.layout.item_list_site_rule_layout);
			sites = list;
			// One flag per row, indexed by adapter position, all false at first; a flag is set
			// only after a successful save in this screen.
			isAdd = new boolean[list.size()];
		}

		@Override
		protected void convert(Context context, BaseViewHolder holder, Object obj) {
			convert(context, holder, (Site) obj);
		}

		protected void convert(Context context, BaseViewHolder holder, Site site) {
			// The holder's adapter position indexes isAdd and is captured by the click listeners.
			int position = holder.getAdapterPosition();
			holder.setText(R.id.itemListSiteRuleLayoutTitle_TextView, site.getName());
			holder.setText(R.id.itemListSiteRuleLayoutRemark_TextView, site.getRemarks());
			String type = site.getType();
			// The type is matched exactly; any other value leaves the icon view unchanged.
			if (type.equals("IMAGE")) {
				holder.setImageResource(R.id.itemListSiteRuleLayoutIcon_ImageView, R.drawable.ic_image_filter);
			} else if (type.equals("VIDEO")) {
				holder.setImageResource(R.id.itemListSiteRuleLayoutIcon_ImageView, R.drawable.ic_video);
			} else if (type.equals("SOURCE")) {
				holder.setImageResource(R.id.itemListSiteRuleLayoutIcon_ImageView, R.drawable.ic_package_variant_closed);
			}
			// Rows already saved show the label their click listener set.
			if (!isAdd[position]) {
				// The local list is fetched with the type as it stands, not upper-cased.
				List<Site> siteList = RuleHolder.getInstance().getSiteList(site.getType());
				Button btnAdd = (Button) holder.getView(R.id.itemListSiteRuleLayoutUpdate_Button);
				// 先确定是否存在
				boolean exist = false;
				if (siteList != null && !siteList.isEmpty()) {
					Iterator<Site> it = siteList.iterator();
					while (it.hasNext()) {
						Site s = it.next();
						// The first local rule with the same id decides the button, and the break
						// ignores any later match.
						if (s.getId() != site.getId()) {
							continue;
						}
						exist = true;
						// 确定存在后，比较大小
						if (s.getVersionCode() < site.getVersionCode()) {
							// 小于，可以更新
							btnAdd.setText("更新");
							btnAdd.setOnClickListener(new UpdateClickListener(position, site, btnAdd, s));
						}else {
							// 大于或等于，已经有了
							btnAdd.setText("已有");		
							btnAdd.setOnClickListener(new ExistClickListener());
						}
						break;
					}
				}
				// Also reached when RuleHolder has no list for this type or the list is empty.
				if (!exist) {
					// 不存在，添加
					btnAdd.setText("添加");
					btnAdd.setOnClickListener(new AddClickListener(position, site, btnAdd));
				}
			} else {
				// The view may have shown another row before: the saved row shows 已有 again.
				Button btnAdd = (Button) holder.getView(R.id.itemListSiteRuleLayoutUpdate_Button);
				btnAdd.setText("已有");
				btnAdd.setOnClickListener(new ExistClickListener());
			}
		}

		class ExistClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				ToastUtil.showText("该规则已存在，请不要重新添加");
			}
		}

		class AddClickListener implements View.OnClickListener {
			private final Site site;
			private final int position;
			private final Button btnAdd;

			AddClickListener(int position, Site site, Button btnAdd) {
				this.position = position;
				this.site = site;
				this.btnAdd = btnAdd;
			}

			@Override
			public void onClick(View v) {
				// Re-checked on click so a second tap after a successful save does nothing.
				if (!isAdd[position]) {
					if (saveSiteRule(site)) {
						// 持久化成功才添加到内存并更新界面
						RuleHolder.getInstance().addSiteRule(site);
						ToastUtil.showText("添加成功");
						btnAdd.setText("已有");
						isAdd[position] = true;
					}
				}
			}
		}

		class UpdateClickListener implements View.OnClickListener {
			private final Site site;
			private final int position;
			private final Button btnAdd;
			private final Site existingSite;

			UpdateClickListener(int position, Site site, Button btnAdd, Site existingSite) {
				this.position = position;
				this.site = site;
				this.btnAdd = btnAdd;
				this.existingSite = existingSite;
			}

			@Override
			public void onClick(View v) {
				if (!isAdd[position]) {
					if (saveSiteRule(site)) {
						// 持久化成功才添加到内存并更新界面
						RuleHolder.getInstance().addSiteRule(site);
						ToastUtil.showText("更新成功");
						btnAdd.setText("已有");
						// 移除旧的文件
						existingSite.getPath().delete();
						isAdd[position] = true;
					}
				}
			}
		}

		/**
		 * The file name is built from name, id and version: name "Foo", id 7, version 3 gives
		 * "Foo_7-3.rule". Returns false after logging and toasting any IOException, including a
		 * path rejection.
		 */
		private boolean saveSiteRule(Site site) {
			try {
				StringBuffer sb = new StringBuffer()
						.append(site.getName()).append("_")
						.append(site.getId()).append("-")
						.append(site.getVersionCode());
				File path = new File(Const.SITE_RULE_DIRECTORY.toString(), sb.append(".rule").toString());
				// The check runs before setPath, so a rejected name leaves the site's path
				// unchanged and nothing is written.
				checkInsideRuleDirectory(path);
				site.setPath(path);
				FileUtil.writeText(site.getPath().getAbsolutePath(), site.toJSONText(), "UTF-8");
				return true;
			} catch (IOException e) {
				Logger.e(TAG, e.toString());
				ToastUtil.showText("规则更新失败：" + e.toString());
				return false;
			}
		}

		private static void checkInsideRuleDirectory(File path) throws IOException {
			// Canonical paths resolve "." and ".." segments, so a name containing "../" that
			// resolves outside the base fails the prefix test. The trailing separator keeps a
			// sibling directory such as "rules2" from matching "rules".
			String base = new File(Const.SITE_RULE_DIRECTORY.toString()).getCanonicalPath();
			String target = path.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (!target.startsWith(prefix)) {
				throw new IOException("Invalid rule file name: " + path.getName());
			}
		}
	}

	/**
	 * Same row and click logic as SiteRuleListAdapter, with its own isAdd flags and listener
	 * classes; only saveSiteRule differs.
	 */
	public static class SiteRuleLsitAdapter extends BaseAdapter {
		private List<Site> sites;
		private boolean[] isAdd;

		public SiteRuleLsitAdapter(Context context, List<Site> list) {
			super(context, list, R.layout.item_list_site_rule_layout);
			sites = list;
			isAdd = new boolean[list.size()];
		}

		@Override
		protected void convert(Context context, BaseViewHolder holder, Object obj) {
			convert(context, holder, (Site) obj);
		}

		protected void convert(Context context, BaseViewHolder holder, Site site) {
			// The position indexes this adapter's isAdd array, the same way as in
			// SiteRuleListAdapter.
			int position = holder.getAdapterPosition();
			holder.setText(R.id.itemListSiteRuleLayoutTitle_TextView, site.getName());
			holder.setText(R.id.itemListSiteRuleLayoutRemark_TextView, site.getRemarks());
			String type = site.getType();
			if (type.equals("IMAGE")) {
				holder.setImageResource(R.id.itemListSiteRuleLayoutIcon_ImageView, R.drawable.ic_image_filter);
			} else if (type.equals("VIDEO")) {
				holder.setImageResource(R.id.itemListSiteRuleLayoutIcon_ImageView, R.drawable.ic_video);
			} else if (type.equals("SOURCE")) {
				holder.setImageResource(R.id.itemListSiteRuleLayoutIcon_ImageView, R.drawable.ic_package_variant_closed);
			}
			if (!isAdd[position]) {
				List<Site> siteList = RuleHolder.getInstance().getSiteList(site.getType());
				Button btnAdd = (Button) holder.getView(R.id.itemListSiteRuleLayoutUpdate_Button);
				// 先确定是否存在
				boolean exist = false;
				if (siteList != null && !siteList.isEmpty()) {
					Iterator<Site> it = siteList.iterator();
					while (it.hasNext()) {
						Site s = it.next();
						if (s.getId() != site.getId()) {
							continue;
						}
						exist = true;
						// 确定存在后，比较大小
						if (s.getVersionCode() < site.getVersionCode()) {
							// 小于，可以更新
							btnAdd.setText("更新");
							btnAdd.setOnClickListener(new UpdateClickListener(position, site, btnAdd, s));
						}else {
							// 大于或等于，已经有了
							btnAdd.setText("已有");		
							btnAdd.setOnClickListener(new ExistClickListener());
						}
						break;
					}
				}
				if (!exist) {
					// 不存在，添加
					btnAdd.setText("添加");
					btnAdd.setOnClickListener(new AddClickListener(position, site, btnAdd));
				}
			} else {
				// The view may have shown another row before: the saved row shows 已有 again.
				Button btnAdd = (Button) holder.getView(R.id.itemListSiteRuleLayoutUpdate_Button);
				btnAdd.setText("已有");
				btnAdd.setOnClickListener(new ExistClickListener());
			}
		}

		class ExistClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				ToastUtil.showText("该规则已存在，请不要重新添加");
			}
		}

		class AddClickListener implements View.OnClickListener {
			private final Site site;
			private final int position;
			private final Button btnAdd;

			AddClickListener(int position, Site site, Button btnAdd) {
				this.position = position;
				this.site = site;
				this.btnAdd = btnAdd;
			}

			@Override
			public void onClick(View v) {
				// The save and the registration follow the same order as in SiteRuleListAdapter:
				// write first, then add to RuleHolder and set the flag.
				if (!isAdd[position]) {
					if (saveSiteRule(site)) {
						// 持久化成功才添加到内存并更新界面
						RuleHolder.getInstance().addSiteRule(site);
						ToastUtil.showText("添加成功");
						btnAdd.setText("已有");
						isAdd[position] = true;
					}
				}
			}
		}

		class UpdateClickListener implements View.OnClickListener {
			private final Site site;
			private final int position;
			private final Button btnAdd;
			private final Site existingSite;

			UpdateClickListener(int position, Site site, Button btnAdd, Site existingSite) {
				this.position = position;
				this.site = site;
				this.btnAdd = btnAdd;
				this.existingSite = existingSite;
			}

			@Override
			public void onClick(View v) {
				if (!isAdd[position]) {
					if (saveSiteRule(site)) {
						// 持久化成功才添加到内存并更新界面
						RuleHolder.getInstance().addSiteRule(site);
						ToastUtil.showText("更新成功");
						btnAdd.setText("已有");
						// 移除旧的文件
						existingSite.getPath().delete();
						isAdd[position] = true;
					}
				}
			}
		}

		/**
		 * The file name is id and version only: id 7, version 3 gives "7_3.rule". No directory
		 * check is made here.
		 */
		private boolean saveSiteRule(Site site) {
			try {
				StringBuffer sb = new StringBuffer()
						.append(site.getId()).append("_")
						.append(site.getVersionCode());
				File path = new File(Const.SITE_RULE_DIRECTORY.toString(), sb.append(".rule").toString());
				// The path is set before writing, so the Site keeps this path even when writeText
				// throws.
				site.setPath(path);
				FileUtil.writeText(site.getPath().getAbsolutePath(), site.toJSONText(), "UTF-8");
				return true;
			} catch (IOException e) {
				Logger.e(TAG, e.toString());
				ToastUtil.showText("规则更新失败：" + e.toString());
				return false;
			}
		}
	}
}
