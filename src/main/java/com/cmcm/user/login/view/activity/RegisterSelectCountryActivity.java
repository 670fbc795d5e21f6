/*
 * Shows the country list sorted by sortKey and returns the tapped country's code and name to the
 * caller as an activity result. onCreate loads the list from CountryInfoPresenter, sorts it in
 * place and binds it to the adapter. onItemClick marks the chosen entry, puts both values in the
 * result intent and finishes.
 */
package com.cmcm.user.login.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.login.presenter.CountryInfoPresenter;
import com.cmcm.user.login.view.BO.CountryBean;
import com.cmcm.user.login.view.adapter.SelectCountryAdapter;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RegisterSelectCountryActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ListView countryListView;
    private SelectCountryAdapter adapter;
    private ArrayList<CountryBean> countries;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_select_country);

        ActCustomTitleLayout titleLayout = (ActCustomTitleLayout) findViewById(R.id.layout_title);
        titleLayout.enableTitleBack().enableTitleText().setTitleText(getString(R.string.register_select_country_code_title));
        titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {
            @Override
            public void onComponentClick(byte flags) {
                // 2 is the back component
                if (flags == 2) {
                    finishActWithAnim();
                }
            }
        });

        countryListView = (ListView) findViewById(R.id.select_country_lv);
        countryListView.setOnItemClickListener(this);

        countries = CountryInfoPresenter.getCountries();
        // With a null list no adapter is set, so the list view shows no rows and gets no item
        // clicks.
        if (countries != null) {
            // Sorts the list returned by getCountries in place, in ascending order of each entry's
            // sortKey compareTo.
            Collections.sort(countries, new Comparator() {
                @Override
                public int compare(Object arg0, Object arg1) {
                    CountryBean c1 = (CountryBean) arg0;
                    CountryBean c2 = (CountryBean) arg1;

                    return c1.sortKey.compareTo(c2.sortKey);

                }
            });

            adapter = new SelectCountryAdapter(this, countries);
            countryListView.setAdapter(adapter);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears in place the same list object that getCountries returned.
        if (countries != null) {
            countries.clear();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Only one entry stays selected: every flag is cleared before the tapped one is set, and
        // position indexes the sorted list the adapter shows.
        for (CountryBean loopBean : countries) {
            loopBean.selected = false;
        }

        CountryBean CountryBean = countries.get(position);
        String countryCode = CountryBean.code;
        String countryName = CountryBean.name;

        CountryBean.selected = true;
        adapter.notifyDataSetChanged();

        // The caller reads country_code_key and country_name_key from this RESULT_OK intent, and
        // finish closes the screen right after.
        Intent intent = new Intent();
        intent.putExtra("country_code_key", countryCode);
        intent.putExtra("country_name_key", countryName);
        setResult(RESULT_OK, intent);
        finish();
    }

}
