/*
 * Adapter for a country picker list that shows each CountryBean as a row with its name, its
 * dialling code and a check mark when selected. Rows are recycled: a ViewHolder is created once
 * per row view and kept in its tag, and getView rebinds the text, colours and icon on every call.
 */
package com.cmcm.user.login.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.user.login.view.BO.CountryBean;

import java.util.ArrayList;
import java.util.List;

public class SelectCountryAdapter extends BaseAdapter {
	public Context context;
	public List<CountryBean> countries = new ArrayList<CountryBean>();

	public SelectCountryAdapter(final Context context, final List<CountryBean> countries) {
		this.context = context;
		// Kept by reference, so getCount and getView read whatever the caller's list holds at that
		// moment.
		this.countries = countries;
	}

	@Override
	public int getCount() {
		return countries.size();
	}

	@Override
	public Object getItem(final int position) {

		return null;
	}

	@Override
	public long getItemId(final int position) {

		return 0;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		
		ViewHolder viewHolder = null;
		if (convertView == null) {
			// Inflated without a parent only when there is no recycled row to reuse.
			convertView = View.inflate(context, R.layout.select_country_item, null);
		}
		viewHolder = (ViewHolder) convertView.getTag();
		// A fresh row has no tag yet, so its child views are looked up once and cached for later
		// reuse.
		if(viewHolder == null){
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}

		final CountryBean country = countries.get(position);
		viewHolder.nameText.setText(country.name);
		// Example: a code of 86 is shown as " + 86".
		viewHolder.codeText.setText(" + " + country.code);

		// Both branches set the divider colour, code colour and icon visibility, because a
		// recycled row still carries the previous country's state; the name colour is left as
		// inflated.
		if (country.selected) {
			viewHolder.dividerText.setTextColor(context.getResources().getColor(R.color.select_country_name_item_color));
			viewHolder.codeText.setTextColor(context.getResources().getColor(R.color.select_country_name_item_color));
			viewHolder.checkIcon.setVisibility(View.VISIBLE);
		} else {
			viewHolder.dividerText.setTextColor(context.getResources().getColor(R.color.select_country_code_item_color));
			viewHolder.codeText.setTextColor(context.getResources().getColor(R.color.select_country_code_item_color));
			viewHolder.checkIcon.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	static final class ViewHolder {
		TextView nameText;
		TextView codeText;
		TextView dividerText;
		ImageView checkIcon;

		public ViewHolder(View contentView) {
			nameText = (TextView) contentView.findViewById(R.id.country_name_tv);
			codeText = (TextView) contentView.findViewById(R.id.country_code_tv);
			dividerText = (TextView) contentView.findViewById(R.id.country_divider_tv);
			checkIcon = (ImageView) contentView.findViewById(R.id.country_check_state_iv);
		}
	}
}
