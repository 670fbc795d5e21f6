/*
 * Shows countries as labelled markers on a Google map and opens a country's video list when its
 * marker is tapped. Two asynchronous results feed the fragment: the map from
 * SupportMapFragment.getMapAsync and the country list from GlobalPresenter. Whichever arrives
 * second draws the markers and positions the camera; both paths run on the main thread and each
 * checks for the other's result. Both requests start only when Google Play services are available,
 * and otherwise a notice is shown. The fragment also reports how long the map and markers took to
 * appear, measured from a tap time passed in through its arguments.
 */
package com.cmcm.user.global.view;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.fragment.BaseFragment;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.global.presenter.GlobalPresenter;
import com.cmcm.user.global.presenter.bo.CountryBo;
import com.cmcm.util.LocationUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;

public class GlobalMapFragment extends BaseFragment implements OnMapReadyCallback {

    GoogleMap googleMap;
    private TextView noPlayServiceText;
    private View rootView;
    List<CountryBo> countries;
    private HashMap<String, CountryBo> markerCountries;
    private long clickTime;
    private long mapReadyTime;

    public static GlobalMapFragment newInstance(long clickTime) {
        // The tap time is stored in the fragment arguments so it survives fragment recreation.
        // onViewCreated reads it back.
        GlobalMapFragment fragment = new GlobalMapFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("global_click_time",clickTime);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept and returned on later calls, so a recreated view reuses the
        // same layout instead of inflating a new one.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fra_global_map, parent, false);
            // swallow clicks so they do not reach views underneath
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View parent, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(parent, savedInstanceState);
        noPlayServiceText = rootView.findViewById(R.id.tv_no_play_service);
        // Without Play services, no map fragment is added and no country list is fetched, so only
        // the notice appears.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(BloodEyeApplication.getInstance())
                == ConnectionResult.SUCCESS){
            SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
            // onMapReady receives the map later. Until then, googleMap stays null.
            supportMapFragment.getMapAsync(this);
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.map_layout, supportMapFragment);
            transaction.commit();
        }else {
            noPlayServiceText.setVisibility(View.VISIBLE);
        }
        Bundle bundle = getArguments();
        if (bundle != null){
            // A missing key falls back to now. Without any arguments, clickTime keeps its initial
            // 0.
            clickTime = bundle.getLong("global_click_time", System.currentTimeMillis());
        }
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(BloodEyeApplication.getInstance())
                == ConnectionResult.SUCCESS){
            GlobalPresenter.getInstance().fetchCountryList(new AsyncActionCallback() {
                @Override
                public void onResult(final int code, final Object object) {
                    // Stops if the host activity is gone, before any main-thread work is
                    // scheduled.
                    if (!isActivityAlive()) {
                        return;
                    }

                    // Only result code 1 with a non-null list is handled. Other results are
                    // ignored.
                    if (code == 1 && object != null) {
                        // Fields and the map are touched only on the main thread, where onMapReady
                        // also runs, so the checks on countries and googleMap cannot interleave.
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                countries = (List<CountryBo>) object;
                                new BaseTracerImpl("shorts_countrylist_show").putInt("countrycount", countries.size()).report();
                                // If the map is not ready yet, the stored countries are drawn
                                // later by onMapReady.
                                if (googleMap != null){
                                    addMarkers(countries);
                                    moveCameraToCountry(countries);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void addMarkers(List<CountryBo> country){
        // Maps each marker's id to its country so the click listener can look up the country for a
        // tapped marker.
        if (markerCountries == null){
            markerCountries = new HashMap<>();
        }
        for (CountryBo bo : country){
            // Countries with 10 or fewer lives use the lives label, and those with more use the
            // superstars label. The count plus a trailing space (for example "5 ") fills the
            // string, which is drawn into a bitmap with 14sp text.
            MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(bo.countryLnt,bo.countryLat)).icon(BitmapDescriptorFactory.fromBitmap(Commons.createMapMarkerBitmap(bo.liveNumber <= 10 ?BloodEyeApplication.getInstance().getString(R.string.global_new_map_lives,bo.liveNumber+" ") : BloodEyeApplication.getInstance().getString(R.string.global_new_map_lives_superstars,bo.liveNumber+" "), DimenUtils.spToPx(14f))));
            Marker marker = googleMap.addMarker(markerOptions);
            markerCountries.put(marker.getId(),bo);
        }
        // length is the time from the tap until the map was ready, and length2 is the time from
        // the tap until the markers were drawn. For example, a tap at 1000 ms, map ready at 1800
        // and markers at 2300 give 800 and 1300.
        long loadedCountryListTime = mapReadyTime - clickTime;
        long loadViewTime = System.currentTimeMillis() - clickTime;
        new BaseTracerImpl("shorts_global_time").putLong("length", loadedCountryListTime)
                .putLong("length2", loadViewTime)
                .putString("userid2", AccountManager.getInstance().getUid()).report();
    }

    final void moveCameraToCountry(List<CountryBo> country) {
        // The camera target is, in order of priority: the device's last known location, then the
        // country whose code matches the current account, then a fixed fallback coordinate.
        Location location = LocationUtil.getInstance().getLastLocation();
        if (location == null) {
            CountryBo currentCountry = null;
            for (CountryBo bo : country) {
                // The first match wins. TextUtils.equals treats two nulls as equal.
                if (TextUtils.equals(bo.countryCode, AccountManager.getInstance().getCurrentAccount().countryCode)) {
                    currentCountry = bo;
                    break;
                }
            }
            if (currentCountry != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(currentCountry.countryLnt, currentCountry.countryLat)));
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(38.91, -77.01)));
            }
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The time is recorded before any drawing, so length in addMarkers measures map readiness
        // rather than marker drawing.
        mapReadyTime = System.currentTimeMillis();
        this.googleMap = googleMap;
        // Markers are drawn here only when the country list arrived before the map.
        if (countries != null && countries.size() > 0){
            addMarkers(countries);
            moveCameraToCountry(countries);
        }
        this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Taps on markers with no mapped country do nothing beyond the map's own handling.
                if (markerCountries != null && markerCountries.size() > 0 && markerCountries.get(marker.getId()) != null){
                    CountryBo bo = markerCountries.get(marker.getId());
                    GlobalVideoListActivity.start(getContext(),bo);
                }
                // Returning false lets the map also run its default marker behaviour.
                return false;
            }
        });
    }
}
