/*
 * Loads contact data from the network API in three independent pipelines: map points, the region
 * list and one region's details. Each fetch posts PROGRESS to its own state LiveData and enqueues
 * an asynchronous call. On return it posts the body and then SUCCESSFUL, or it posts FAILED on an
 * error status or a transport failure. Views observe the read-only getters, fetch_region_info
 * records the requested id so fetch_region_info_again can repeat it, and group_regions is a static
 * helper that orders a fetched region list for display.
 */
package com.galrotia.nlstore.module.contacts;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.network.NLApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactsVM extends AndroidViewModel {
    /**
     * State is kept per pipeline, so a view can show progress or an error for one list without
     * affecting the others.
     */
    public enum State {
        OFFLINE,
        PROGRESS,
        SUCCESSFUL,
        FAILED
    }

    private final MutableLiveData<List<MapPoint>> map_points_ld;
    private final MutableLiveData<State> map_points_state_ld;
    private final MutableLiveData<List<RegionItem>> regions_ld;
    private final MutableLiveData<State> regions_state_ld;
    private final MutableLiveData<RegionInfo> region_info_ld;
    private final MutableLiveData<State> region_info_state_ld;

    private NLApi api;
    /**
     * Id of the last region requested, or -1 before any request; fetch_region_info_again reads it.
     */
    private int called_region_id;

    public ContactsVM(NLApp application) {
        super(application);

        map_points_ld = new MutableLiveData<>();
        map_points_state_ld = new MutableLiveData<>();
        regions_ld = new MutableLiveData<>();
        regions_state_ld = new MutableLiveData<>();
        region_info_ld = new MutableLiveData<>();
        region_info_state_ld = new MutableLiveData<>();

        api = application.getNlApi();

        called_region_id = -1;
    }

    public void fetch_map_points() {
        // postValue applies the value later on the main thread, so it may be called from any
        // thread, but getValue does not see PROGRESS at once.
        map_points_state_ld.postValue(State.PROGRESS);

        api.getContactMapPoints().enqueue(new Callback<List<MapPoint>>() {
            @Override
            public void onResponse(Call<List<MapPoint>> call, Response<List<MapPoint>> response) {
                if (response.isSuccessful()) {
                    // The body is posted before SUCCESSFUL, so an observer that reacts to the
                    // state can already read the data.
                    map_points_ld.postValue(response.body());
                    map_points_state_ld.postValue(State.SUCCESSFUL);
                } else
                    map_points_state_ld.postValue(State.FAILED);
            }

            @Override
            public void onFailure(Call<List<MapPoint>> call, Throwable t) {
                map_points_state_ld.postValue(State.FAILED);
            }
        });
    }

    public void fetch_regions() {
        regions_state_ld.postValue(State.PROGRESS);

        api.getContactRegions().enqueue(new Callback<List<RegionItem>>() {
            @Override
            public void onResponse(Call<List<RegionItem>> call, Response<List<RegionItem>> response) {
                if (response.isSuccessful()) {
                    regions_ld.postValue(response.body());
                    regions_state_ld.postValue(State.SUCCESSFUL);
                } else
                    regions_state_ld.postValue(State.FAILED);
            }

            @Override
            public void onFailure(Call<List<RegionItem>> call, Throwable t) {
                regions_state_ld.postValue(State.FAILED);
            }
        });
    }

    /**
     * Groups regions by country title and sorts each group by region title. The groups are then
     * ordered largest first, with equal sizes in country order; for example X:[B,A], Y:[C], Z:[D]
     * becomes [[A,B],[C],[D]], with Y before Z. An empty input gives an empty list.
     */
    public static List<List<RegionItem>> group_regions(List<RegionItem> all_regions) {
        Map<String, List<RegionItem>> map = new HashMap<>();

        for (RegionItem region : all_regions) {
            List<RegionItem> list = map.get(region.country_title);

            if (list == null) {
                map.put(region.country_title, new ArrayList<RegionItem>() {{
                    add(region);
                }});
            } else
                list.add(region);
        }

        List<List<RegionItem>> sorted_groups = new ArrayList<>();

        for (Map.Entry<String, List<RegionItem>> e : map.entrySet()) {
            List<RegionItem> list = e.getValue();

            Collections.sort(list, (r1, r2) -> r1.title.compareTo(r2.title));

            sorted_groups.add(list);
        }

        // This sort must run before the size sort below: Collections.sort is stable, so groups of
        // equal size keep this alphabetical order.
        Collections.sort(sorted_groups, (l1, l2) -> l1.get(0).country_title.compareTo(l2.get(0).country_title));

        Collections.sort(sorted_groups, (l1, l2) -> -Integer.compare(l1.size(), l2.size()));

        return sorted_groups;
    }

    public void fetch_region_info(int id) {
        region_info_state_ld.postValue(State.PROGRESS);

        // Stored before the call so that a retry after FAILED repeats this id.
        called_region_id = id;

        api.getContactRegionInfo(called_region_id).enqueue(new Callback<RegionInfo>() {
            @Override
            public void onResponse(Call<RegionInfo> call, Response<RegionInfo> response) {
                if (response.isSuccessful()) {
                    region_info_ld.postValue(response.body());
                    region_info_state_ld.postValue(State.SUCCESSFUL);
                } else
                    region_info_state_ld.postValue(State.FAILED);
            }

            @Override
            public void onFailure(Call<RegionInfo> call, Throwable t) {
                region_info_state_ld.postValue(State.FAILED);
            }
        });
    }

    public void fetch_region_info_again() {
        // Does nothing until fetch_region_info has been called at least once.
        if (called_region_id < 0)
            return;

        fetch_region_info(called_region_id);
    }

    /**
     * Reads the values already applied on the main thread, so it can lag behind a fetch started
     * moments earlier whose PROGRESS post is still pending.
     */
    public boolean is_progress() {
        return map_points_state_ld.getValue() == State.PROGRESS
                || regions_state_ld.getValue() == State.PROGRESS
                || region_info_state_ld.getValue() == State.PROGRESS;
    }

    public LiveData<List<MapPoint>> map_points_ld() {
        return map_points_ld;
    }

    public LiveData<State> map_points_state_ld() {
        return map_points_state_ld;
    }

    public LiveData<RegionInfo> region_info_ld() {
        return region_info_ld;
    }

    public LiveData<State> region_info_state_ld() {
        return region_info_state_ld;
    }

    public LiveData<List<RegionItem>> regions_ld() {
        return regions_ld;
    }

    public LiveData<State> regions_state_ld() {
        return regions_state_ld;
    }
}
