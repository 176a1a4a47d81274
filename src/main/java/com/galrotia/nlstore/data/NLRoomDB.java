package com.galrotia.nlstore.data;

import androidx.room.RoomDatabase;

import com.galrotia.nlstore.module.banners.BannerDAO;
import com.galrotia.nlstore.module.cookies.CookieDAO;
import com.galrotia.nlstore.module.products.ProductFullDAO;
import com.galrotia.nlstore.module.products.availability.AvailabilityDAO;
import com.galrotia.nlstore.module.user.UserCookieDAO;

/**
 * The app's Room database ("nl_database", schema version 124): cookies, user_cookie, banners,
 * categories, subcategories, products and availability. NLRoomDB_Impl holds the schema and
 * builds the DAOs.
 */
public abstract class NLRoomDB extends RoomDatabase {

    /**
     * Each accessor returns the DAO for its tables; NLRoomDB_Impl implements them.
     */
    public abstract CookieDAO cookieDAO();

    public abstract UserCookieDAO userCookieDAO();

    public abstract BannerDAO bannerDAO();

    /**
     * The method is productDAO, but the type is ProductFullDAO.
     */
    public abstract ProductFullDAO productDAO();

    public abstract AvailabilityDAO availabilityDAO();
}
