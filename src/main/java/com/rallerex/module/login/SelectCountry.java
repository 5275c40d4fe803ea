/*
 * Shows a country and region picker: countries are sorted and grouped under first-letter headers,
 * and a side letter bar jumps to a group. Country data comes from an application-wide cache, or,
 * when that is empty, from a parser callback that also fills the cache. Building the adapter
 * derives a letter-to-position map and a per-position section array, which the touch listener
 * uses. A tap returns the country abbreviation and phone code as the activity result and closes
 * the page. A floating letter overlay window appears on each letter touch, is hidden by a delayed
 * runnable, and is removed when the activity is destroyed.
 */
package com.rallerex.module.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;
import com.renvarel.model.CountryModule;
import com.renvarel.util.ParseCountryData;
import com.rallerex.module.SApplication;
import com.rallerex.module.view.MyLetterListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 描述：选择国家地区的页面
 **/
public class SelectCountry extends BaseActivity {
	private ListView listView;
	private MyLetterListView lettleList;
	/**
	 * Rebuilt by the ListAdapter constructor, which replaces the map created in onCreate; letters
	 * that start no country have no key.
	 */
	private HashMap<String, Integer> alphaIndexer;// 存放存在的首字母和与之对应的列表位置
	/**
	 * Same length as the list; holds a letter only at indexes where a new first letter starts and
	 * null elsewhere, so it is read only at positions taken from alphaIndexer.
	 */
	private String[] sections;
	private Handler handler;
	private OverlayThread overlayThread;
	private ListAdapter adapter;
	WindowManager windowManager;

	private TextView overlay;
	private List<CountryModule> countryModules = new ArrayList<CountryModule>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_country);
		initView();
		initListener();
		// Must run before setAdapter below, because the adapter is built from the list this step
		// fills.
		readCountries();
		alphaIndexer = new HashMap<String, Integer>();
		handler = new Handler();

		lettleList.setOnTouchingLetterChangedListener(new LetterListViewListener());
		overlayThread = new OverlayThread();
		initOverlay();
		setAdapter(countryModules);
		disPlayRight();
		setTitle( getStr(R.string.countries_and_Regions));
	}

	/**
	 * 设置适配器
	 * 
	 * @param list
	 */
	private void setAdapter(List<CountryModule> list) {
		if (list != null) {
			adapter = new ListAdapter(this, list);
			listView.setAdapter(adapter);
		}
	}

	/**
	 * 读取国家地区
	 */
	private void readCountries() {
		// Parses country data only when the shared cache is empty; the callback stores the result
		// both in the cache and in this activity's field, so later visits reuse it.
		if (SApplication.getCountryModuleList().isEmpty()) {
			showProcessDialog();
			ParseCountryData.parseData(this,
					new ParseCountryData.overCallBack() {

						public void parseOver(List<CountryModule> countryModules) {
							SApplication
									.setCountryModuleList(countryModules);
							SelectCountry.this.countryModules = countryModules;
							hideProgressDialog();
						}
					});
		} else {
			countryModules = SApplication
					.getCountryModuleList();
		}

		// Sorts by CountryModule's natural ordering, acting on whichever list the field holds when
		// this line runs; the first-letter grouping in ListAdapter expects equal first letters to
		// sit together.
		Collections.sort(countryModules);

	}

	@Override
	public void initView() {
		super.initView();
		listView = (ListView) findViewById(R.id.listView);
		lettleList = (MyLetterListView) findViewById(R.id.lettlesList);
	}

	@Override
	public void initListener() {
		super.initListener();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads from the activity's field by list position, which matches the rows only
				// while the field and the adapter refer to the same list, as they do when
				// setAdapter was given this field.
				String value = countryModules.get(position).getCountryAbbr();
				String code = countryModules.get(position).getPhoneCode();
				// The caller receives the abbreviation under "value" and the phone code under
				// "code".
				setResult(RESULT_OK, new Intent().putExtra("value", value)
						.putExtra("code", code));
				finish();

			}
		});

	}

	/**
	 * 自定义适配器
	 */
	private class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		private List<CountryModule> list;

		public ListAdapter(Context context, List<CountryModule> list) {

			this.inflater = LayoutInflater.from(context);
			this.list = list;
			// Each new adapter replaces the activity's index and section array, so the letter bar
			// follows the most recently built adapter.
			SelectCountry.this.alphaIndexer = new HashMap<String, Integer>();
			SelectCountry.this.sections = new String[list.size()];

			for (int i = 0; i < list.size(); i++) {
				// 得到首字母
				String currentStr = list.get(i).getCountry().substring(0, 1);

				// 上一个首字母，如果不存在为“ ”
				String previewStr = (i - 1) >= 0 ? list.get(i - 1)
						.getCountry().substring(0, 1) : " ";

				// A letter is recorded at the first index where it differs from its predecessor;
				// for "Albania", "Algeria", "Brazil" this gives A→0 and B→2 in the map and
				// sections of {"A", null, "B"}. Country names must be non-empty, or substring
				// throws.
				if (!previewStr.equals(currentStr)) {
					String name = list.get(i).getCountry().substring(0, 1);
					SelectCountry.this.alphaIndexer.put(name, i);
					SelectCountry.this.sections[i] = name;
				}
			}

		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_country_and_region, null);
				holder = new ViewHolder();
				holder.firstcode = (TextView) convertView
						.findViewById(R.id.firstcode);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.shortname = (TextView) convertView
						.findViewById(R.id.shortname);
				holder.viewid = convertView.findViewById(R.id.viewid);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.firstcode.setText(list.get(position).getCountry().substring(0, 1));
			// 当前首字母
			String currentStr = list.get(position).getCountry().substring(0, 1);
			// 上一个首字母，如果不存在为“ ”
			String previewStr = (position - 1) >= 0 ? list.get(
					position - 1).getCountry().substring(0, 1) : " ";
			// The same predecessor comparison as in the constructor decides whether this row shows
			// the letter header and divider. Rows are recycled, so both branches must set
			// visibility.
			if (!previewStr.equals(currentStr)) {
				holder.firstcode.setVisibility(View.VISIBLE);
				holder.firstcode.setText(currentStr);
				holder.viewid.setVisibility(View.VISIBLE);
			} else {
				holder.firstcode.setVisibility(View.GONE);
				holder.viewid.setVisibility(View.GONE);
			}
			holder.name.setText(list.get(position).getCountry());
			// The right-hand text shows the phone code, not an abbreviation.
			holder.shortname.setText(list.get(position).getPhoneCode());
			return convertView;
		}

		private class ViewHolder {
			TextView firstcode;
			TextView name;
			TextView shortname;
			View viewid;
		}

	}

	/**
	 * 初始化右边导航首字母的弹窗
	 */
	private void initOverlay() {
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated without a parent because it is added as its own window rather than into the
		// activity layout.
		overlay = (TextView) inflater.inflate(R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		// A wrap-content application window that ignores touches and focus, so the list beneath
		// keeps receiving input while the letter shows.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	/**
	 * 右侧字母导航的触摸监听，显示首字母弹窗
	 * 
	 */
	private class LetterListViewListener implements
			MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			// Letters that start no country are ignored, leaving the list position and overlay
			// unchanged.
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				listView.setSelection(position);
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				// Cancelling the pending hide first restarts the 1.5 second countdown on every new
				// letter, so the overlay stays up while the finger keeps moving.
				handler.removeCallbacks(overlayThread);
				// 延迟1.5秒后执行，让overlay为不可见
				handler.postDelayed(overlayThread, 1500);
			}
		}

	}

	/**
	 * 隐藏首字母弹窗
	 */
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			// Runs on the thread of the handler created in onCreate, which is the main thread, so
			// changing the view here is allowed.
			overlay.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onDestroy() {
		if (windowManager != null && overlay != null) {
			// The overlay window must be removed before the activity goes away; nulling the
			// manager keeps this from running twice.
			windowManager.removeView(overlay);
			windowManager = null;
		}
		super.onDestroy();
	}

}
