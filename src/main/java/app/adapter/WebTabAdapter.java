/*
 * Shows browser tab cards in a RecyclerView, each with a favicon, a title, a stored screenshot
 * preview and a close button. Only a window of the tab list is shown: all tabs when showAll is
 * true, otherwise the last 30. Every adapter position indexes into that window, not into tabs. The
 * card equal to currentTab gets a highlighted background, and taps on the card or its close button
 * go to WebTabListener with the bound tab.
 */
package app.adapter;

import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.WebContainerTabInfo;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

public class WebTabAdapter extends RecyclerView.Adapter<WebTabAdapter.WebTabViewHolder> {
	/**
	 * Compared with equals during binding; changing it redraws nothing until rows are rebound.
	 */
	public WebContainerTabInfo currentTab;
	public Boolean showAll = false; // 是否展示所有浏览记录
	private final WebTabListener listener;
	private List<WebContainerTabInfo> tabs;

	public interface WebTabListener {
		void onTabSelected(WebContainerTabInfo tab);

		void onTabClose(WebContainerTabInfo tab);
	}

	public WebTabAdapter(List<WebContainerTabInfo> tabs, WebTabListener listener) {
		this.listener = listener;
		this.tabs = tabs;
	}

	public WebTabAdapter(List<WebContainerTabInfo> tabs, WebTabListener listener, Boolean showAll) {
		this.listener = listener;
		this.tabs = tabs;
		this.showAll = showAll;
	}

	private List<WebContainerTabInfo> getVisibleTabs() {
		if (tabs == null || tabs.isEmpty()) {
			return Collections.emptyList();
		}
		if (showAll) {
			return tabs; // 显示所有
		} else {
			// With 45 tabs, start is 15 and positions 0 to 29 map to tabs 15 to 44. With 10 tabs,
			// start is 0 and all are shown.
			int start = Math.max(0, tabs.size() - 30);
			// The window is recomputed on every call, so getItemCount and binding both see the
			// current size of tabs.
			return tabs.subList(start, tabs.size()); // 显示最近30个
		}
	}

	@NonNull
	@Override
	public WebTabViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
			.inflate(R.layout.item_web_container, parent, false);
		return new WebTabViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull WebTabViewHolder holder, final int position) {
		List<WebContainerTabInfo> visibleTabs = getVisibleTabs();
		// Skips a position that no longer fits the window, for example after tabs shrank before a
		// rebind.
		if (position < 0 || position >= visibleTabs.size()) return;
		
		final WebContainerTabInfo tab = visibleTabs.get(position);

		try {
			if (tab.getUrl() != null) {
				URI uri = new URI(tab.getUrl());
				// Keeps only the scheme and authority, so the path and query are dropped and the
				// icon is requested from the site root. An unparsable URL throws and is only
				// logged.
				String baseDomain = uri.getScheme() + "://" + uri.getAuthority();
				String faviconUrl = baseDomain + "/favicon.ico";
				// 加载网站图标
				holder.iconView.setImageURI(faviconUrl);
			}
		} catch (Exception e) {
			Log.d("WebTabGridviewAdapter", "onBindViewHolder: " + e.getMessage());
		}
		// 设置当前选中标签的高亮背景
		if (currentTab != null && tab.equals(currentTab)) {
			holder.previewLayout.setBackgroundResource(R.drawable.green_card_bg_r12);
		} else {
			holder.previewLayout.setBackgroundResource(R.drawable.bg_item_web_container);
		}
		holder.titleView.setText(tab.getTitle());
		// The ImageView is cleared first, so a recycled holder does not keep another tab's
		// preview when this tab has none.
		Glide.with(holder.previewView.getContext()).clear(holder.previewView);
		if (tab.getCapturePreview() != null) {
			File file = new File(tab.getCapturePreview());
			// A missing preview file leaves the view empty after the clear above.
			if (file.exists()){
				// 设置圆角
				int cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, holder.previewView.getResources().getDisplayMetrics());
				// 使用Glide加载图片
				Glide.with(holder.previewView.getContext())
					.load(file)
					.signature(new ObjectKey(file.lastModified())) // 缓存失效控制
					.transform(new CenterCrop(), new RoundedCorners(cornerRadius)) // 居中裁剪并应用圆角变换
					.into(holder.previewView);
			}
		}
		// 关闭按钮点击事件
		holder.closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Tracker.onClick(view);
				// The tab is captured at bind time, so the listener receives the tab object rather
				// than a position.
				listener.onTabClose(tab);
			}
		});
		// 标签点击事件
		holder.tabLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Tracker.onClick(view);
				listener.onTabSelected(tab);
			}
		});
	}

	@Override
	public int getItemCount() {
		return getVisibleTabs().size();
	}

	public static class WebTabViewHolder extends RecyclerView.ViewHolder {
		public LinearLayout tabLayout;
		public SimpleDraweeView iconView;
		public LinearLayout previewLayout;
		public ImageView previewView;
		public TextView titleView;
		public ImageView closeButton;

		public WebTabViewHolder(View itemView) {
			super(itemView);
			this.tabLayout = (LinearLayout) itemView.findViewById(R.id.web_tab);
			this.iconView = (SimpleDraweeView) itemView.findViewById(R.id.web_icon);
			this.previewLayout = (LinearLayout) itemView.findViewById(R.id.web_preview_view_layout);
			this.previewView = (ImageView) itemView.findViewById(R.id.web_preview_view);
			this.titleView = (TextView) itemView.findViewById(R.id.web_title);
			this.closeButton = (ImageView) itemView.findViewById(R.id.web_tab_close);
		}
	}
}
