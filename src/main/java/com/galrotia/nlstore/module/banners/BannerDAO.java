package com.galrotia.nlstore.module.banners;

import java.util.List;

import io.reactivex.Flowable;

/**
 * Banners cached in the banners table. BannerDAO_Impl does the work.
 */
public interface BannerDAO {

    void insertAll(List<Banner> banners);

    /**
     * Empties the table, so getAll emits an empty list.
     */
    void deleteAll();

    // emits again whenever the table changes
    Flowable<List<Banner>> getAll();
}
