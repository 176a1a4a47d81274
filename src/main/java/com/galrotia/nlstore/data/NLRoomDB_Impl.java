/*
 * Defines the SQLite schema of seven tables (cookies, user_cookie, banners, categories,
 * subcategories, products and availability) and plugs it into Room's create, open, migrate and
 * validate lifecycle. createOpenHelper hands a RoomOpenHelper delegate to the configured
 * open-helper factory. The delegate creates every table on a fresh file, drops them on a
 * destructive migration, and after a migration compares each live table with a hard-coded column
 * description. The same seven table names recur in creation, dropping, invalidation tracking and
 * clearAllTables, so adding or renaming a table means editing each of those lists and the
 * validation block together. DAO implementations are built lazily, one per database object, behind
 * volatile fields guarded by a lock on this instance.
 */
package com.galrotia.nlstore.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.galrotia.nlstore.module.banners.BannerDAO;
import com.galrotia.nlstore.module.banners.BannerDAO_Impl;
import com.galrotia.nlstore.module.cookies.CookieDAO;
import com.galrotia.nlstore.module.cookies.CookieDAO_Impl;
import com.galrotia.nlstore.module.products.ProductFullDAO;
import com.galrotia.nlstore.module.products.ProductFullDAO_Impl;
import com.galrotia.nlstore.module.products.availability.AvailabilityDAO;
import com.galrotia.nlstore.module.products.availability.AvailabilityDAO_Impl;
import com.galrotia.nlstore.module.user.UserCookieDAO;
import com.galrotia.nlstore.module.user.UserCookieDAO_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database object: the schema hooks override RoomDatabase members, and each DAO accessor
 * near the end returns one cached instance per database object.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NLRoomDB_Impl extends NLRoomDB {
  // Null until the first cookieDAO() call. It is volatile so that a thread reading it outside the
  // lock sees a fully constructed CookieDAO_Impl and not a half-published reference.
  private volatile CookieDAO _cookieDAO;

  // Same lazy cache as _cookieDAO, filled by userCookieDAO().
  private volatile UserCookieDAO _userCookieDAO;

  // Same lazy cache, filled by bannerDAO().
  private volatile BannerDAO _bannerDAO;

  // Filled by productDAO(); the accessor name differs from this field and its type, so search for
  // ProductFullDAO when tracing callers.
  private volatile ProductFullDAO _productFullDAO;

  // Same lazy cache, filled by availabilityDAO().
  private volatile AvailabilityDAO _availabilityDAO;

  // Assembles the helper behind every connection this database opens. The callback carries schema
  // creation, validation and migration hooks, and the concrete helper is whatever
  // configuration.sqliteOpenHelperFactory produces, so the SQLite implementation is chosen by the
  // configuration and not by this class.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(
      @NonNull final DatabaseConfiguration configuration) {
    // The delegate is built with schema version 124, which RoomOpenHelper compares with the
    // version stored in the file to choose between create, upgrade and plain open. The two hash
    // strings passed after the delegate are the identity hashes it compares with the row in
    // room_master_table, so a schema change that keeps the same version is caught at open time.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(124) {
      // Runs on a fresh file, and again right after dropAllTables during a destructive migration.
      // IF NOT EXISTS keeps each statement harmless if a table is already present.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The composite key (domain, name) means a second row with the same domain and name
        // collides, while value, path, http and secure may all be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `cookies` (`name` TEXT NOT NULL, `value` TEXT, `domain` TEXT NOT NULL, `path` TEXT, `http` INTEGER, `secure` INTEGER, PRIMARY KEY(`domain`, `name`))");
        // At most one row per user_id; user_name and cookie are optional text.
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_cookie` (`user_id` TEXT NOT NULL, `user_name` TEXT, `cookie` TEXT, PRIMARY KEY(`user_id`))");
        // list_order is an AUTOINCREMENT key, so each insert gets a larger key than any before it
        // and rows keep insertion order. id is NOT NULL but carries no uniqueness constraint, so
        // the same id can appear in several rows; categories, subcategories and products repeat
        // this layout.
        db.execSQL("CREATE TABLE IF NOT EXISTS `banners` (`list_order` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER NOT NULL, `category_image` TEXT, `main_image` TEXT, `link` TEXT, `type` TEXT)");
        // id and sort must be present; subcategories_id and product_id are stored as TEXT even
        // though they hold identifiers, so any list encoding is up to the DAO and entity side.
        db.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`list_order` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER NOT NULL, `sort` INTEGER NOT NULL, `title_rus` TEXT, `title_eng` TEXT, `subcategories_id` TEXT, `description` TEXT, `img_url_rus` TEXT, `product_id` TEXT)");
        // category_id and category_sort are nullable integers, unlike the NOT NULL id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `subcategories` (`list_order` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER NOT NULL, `title` TEXT, `product_id` TEXT, `category_id` INTEGER, `category_sort` INTEGER)");
        // 95 columns: 21 leading fields, then eight groups with the suffixes ru, kz, ua, by, kg,
        // uz, ge and md, then ten trailing columns starting at is_new_ab. In each group, price, pv
        // and delta are nullable REAL and present, sale, in, nfso and is_new are NOT NULL INTEGER.
        // Each name, `availablility` included, must match the validation map exactly or opening
        // after a migration fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS `products` (`list_order` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rating` INTEGER NOT NULL, `icons` TEXT, `comment_id` TEXT, `id` INTEGER NOT NULL, `pv` REAL NOT NULL, `availablility` INTEGER NOT NULL, `not_for_sale_online` INTEGER NOT NULL, `price` REAL NOT NULL, `title` TEXT, `label` INTEGER, `icons2` TEXT, `preparing` TEXT, `preview_image_url` TEXT, `icon_urls` TEXT, `description3` TEXT, `benefits` TEXT, `consist` TEXT, `url` TEXT, `description_color_text` TEXT, `big_image_url` TEXT, `price_ru` REAL, `pv_ru` REAL, `delta_ru` REAL, `present_ru` INTEGER NOT NULL, `sale_ru` INTEGER NOT NULL, `in_ru` INTEGER NOT NULL, `nfso_ru` INTEGER NOT NULL, `is_new_ru` INTEGER NOT NULL, `price_kz` REAL, `pv_kz` REAL, `delta_kz` REAL, `present_kz` INTEGER NOT NULL, `sale_kz` INTEGER NOT NULL, `in_kz` INTEGER NOT NULL, `nfso_kz` INTEGER NOT NULL, `is_new_kz` INTEGER NOT NULL, `price_ua` REAL, `pv_ua` REAL, `delta_ua` REAL, `present_ua` INTEGER NOT NULL, `sale_ua` INTEGER NOT NULL, `in_ua` INTEGER NOT NULL, `nfso_ua` INTEGER NOT NULL, `is_new_ua` INTEGER NOT NULL, `price_by` REAL, `pv_by` REAL, `delta_by` REAL, `present_by` INTEGER NOT NULL, `sale_by` INTEGER NOT NULL, `in_by` INTEGER NOT NULL, `nfso_by` INTEGER NOT NULL, `is_new_by` INTEGER NOT NULL, `price_kg` REAL, `pv_kg` REAL, `delta_kg` REAL, `present_kg` INTEGER NOT NULL, `sale_kg` INTEGER NOT NULL, `in_kg` INTEGER NOT NULL, `nfso_kg` INTEGER NOT NULL, `is_new_kg` INTEGER NOT NULL, `price_uz` REAL, `pv_uz` REAL, `delta_uz` REAL, `present_uz` INTEGER NOT NULL, `sale_uz` INTEGER NOT NULL, `in_uz` INTEGER NOT NULL, `nfso_uz` INTEGER NOT NULL, `is_new_uz` INTEGER NOT NULL, `price_ge` REAL, `pv_ge` REAL, `delta_ge` REAL, `present_ge` INTEGER NOT NULL, `sale_ge` INTEGER NOT NULL, `in_ge` INTEGER NOT NULL, `nfso_ge` INTEGER NOT NULL, `is_new_ge` INTEGER NOT NULL, `price_md` REAL, `pv_md` REAL, `delta_md` REAL, `present_md` INTEGER NOT NULL, `sale_md` INTEGER NOT NULL, `in_md` INTEGER NOT NULL, `nfso_md` INTEGER NOT NULL, `is_new_md` INTEGER NOT NULL, `is_new_ab` INTEGER NOT NULL, `enhanced_formula` INTEGER NOT NULL, `category_id` INTEGER, `subcategory_id` INTEGER, `value_title` TEXT, `image` TEXT, `type` TEXT, `name` TEXT, `value` TEXT, `group_id` INTEGER)");
        // A single-column key on pr_av_id, so saving a row with an existing pr_av_id conflicts
        // with the stored one.
        db.execSQL("CREATE TABLE IF NOT EXISTS `availability` (`pr_av_id` INTEGER NOT NULL, `status` TEXT, `message` TEXT, `discount_id` TEXT, `discount_percent` INTEGER, PRIMARY KEY(`pr_av_id`))");
        // Room's bookkeeping table. dropAllTables and clearAllTables leave it alone, so the stored
        // identity survives both.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one row and overwrites it whenever
        // tables are created. The stored string must equal the first hash passed to RoomOpenHelper
        // below, or the next open reports an identity mismatch.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '532472c6f5f552e5e82f47b8fc452096')");
      }

      // Used when Room falls back to a destructive migration. It drops only the seven data tables,
      // then notifies each registered callback so it can react to the lost data. createAllTables
      // is expected to run afterwards to rebuild them.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Tables are dropped one by one. None has a foreign key, so the order does not matter.
        db.execSQL("DROP TABLE IF EXISTS `cookies`");
        db.execSQL("DROP TABLE IF EXISTS `user_cookie`");
        db.execSQL("DROP TABLE IF EXISTS `banners`");
        db.execSQL("DROP TABLE IF EXISTS `categories`");
        db.execSQL("DROP TABLE IF EXISTS `subcategories`");
        db.execSQL("DROP TABLE IF EXISTS `products`");
        db.execSQL("DROP TABLE IF EXISTS `availability`");
        // mCallbacks belongs to RoomDatabase and is null when no callbacks were registered, hence
        // the guard around each loop in this delegate.
        if (mCallbacks != null) {
          // The size is read once and an index loop is used, so callbacks fire in registration
          // order.
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      // Called after createAllTables on a new file. The tables already exist here, so this step
      // only forwards the event to user callbacks.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      // The order here matters: the database handle first, then the invalidation tracker, then
      // user callbacks.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Storing the handle first lets the tracker setup and any callback that queries through
        // this RoomDatabase find an open connection.
        mDatabase = db;
        // Sets up change tracking on this connection before user callbacks run, so the tracker is
        // ready by the time they touch the database.
        internalInitInvalidationTracker(db);
        // Callbacks run last, after the handle and the tracker are in place.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Runs before any migration step. It removes Room's FTS sync triggers so migration
      // statements act on plain tables.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Operates on the same connection the migrations will use.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // No post-migration work is needed for this schema.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // For each table in creation order, builds the expected TableInfo from hard-coded columns,
      // reads the live structure with TableInfo.read, and returns at the first difference with a
      // message naming the table, its entity class, and the expected and found layouts. The result
      // is valid only if all seven tables match.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The Column arguments are name, declared type, notNull, position in the primary key (0
        // means not a key column), default value and origin. Worked case: domain has position 1
        // and name position 2, matching PRIMARY KEY(`domain`, `name`); swapping them in the CREATE
        // statement would make the comparison below fail.
        final HashMap<String, TableInfo.Column> _columnsCookies = new HashMap<String, TableInfo.Column>(6);
        _columnsCookies.put("name", new TableInfo.Column("name", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCookies.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCookies.put("domain", new TableInfo.Column("domain", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCookies.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCookies.put("http", new TableInfo.Column("http", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCookies.put("secure", new TableInfo.Column("secure", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty foreign-key and index sets mean the expected table has none. An index added to the
        // live table without also adding it here causes a mismatch.
        final HashSet<TableInfo.ForeignKey> _foreignKeysCookies = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCookies = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCookies = new TableInfo("cookies", _columnsCookies, _foreignKeysCookies, _indicesCookies);
        // If the table is missing from the file, the read result has no columns and the comparison
        // fails.
        final TableInfo _existingCookies = TableInfo.read(db, "cookies");
        // Any difference in column names, types, nullability or key positions ends validation
        // here, and later tables are not inspected.
        if (!_infoCookies.equals(_existingCookies)) {
          return new RoomOpenHelper.ValidationResult(false, "cookies(com.galrotia.nlstore.module.cookies.CookieEntity).\n"
                  + " Expected:\n" + _infoCookies + "\n"
                  + " Found:\n" + _existingCookies);
        }
        // user_cookie has user_id as its only key column, at position 1, matching its CREATE
        // statement.
        final HashMap<String, TableInfo.Column> _columnsUserCookie = new HashMap<String, TableInfo.Column>(3);
        _columnsUserCookie.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserCookie.put("user_name", new TableInfo.Column("user_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserCookie.put("cookie", new TableInfo.Column("cookie", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserCookie = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserCookie = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserCookie = new TableInfo("user_cookie", _columnsUserCookie, _foreignKeysUserCookie, _indicesUserCookie);
        final TableInfo _existingUserCookie = TableInfo.read(db, "user_cookie");
        // A mismatch names the entity class in the message to point at the Java side that must
        // change with the table.
        if (!_infoUserCookie.equals(_existingUserCookie)) {
          return new RoomOpenHelper.ValidationResult(false, "user_cookie(com.galrotia.nlstore.module.user.UserCookie).\n"
                  + " Expected:\n" + _infoUserCookie + "\n"
                  + " Found:\n" + _existingUserCookie);
        }
        // For banners, list_order is key position 1; id is notNull but position 0, matching its
        // plain NOT NULL declaration.
        final HashMap<String, TableInfo.Column> _columnsBanners = new HashMap<String, TableInfo.Column>(6);
        _columnsBanners.put("list_order", new TableInfo.Column("list_order", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBanners.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBanners.put("category_image", new TableInfo.Column("category_image", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBanners.put("main_image", new TableInfo.Column("main_image", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBanners.put("link", new TableInfo.Column("link", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBanners.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBanners = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBanners = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBanners = new TableInfo("banners", _columnsBanners, _foreignKeysBanners, _indicesBanners);
        final TableInfo _existingBanners = TableInfo.read(db, "banners");
        if (!_infoBanners.equals(_existingBanners)) {
          return new RoomOpenHelper.ValidationResult(false, "banners(com.galrotia.nlstore.module.banners.Banner).\n"
                  + " Expected:\n" + _infoBanners + "\n"
                  + " Found:\n" + _existingBanners);
        }
        // categories has nine columns here, the same count as its CREATE statement; adding a
        // column to one and not the other breaks validation.
        final HashMap<String, TableInfo.Column> _columnsCategories = new HashMap<String, TableInfo.Column>(9);
        _columnsCategories.put("list_order", new TableInfo.Column("list_order", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategories.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategories.put("sort", new TableInfo.Column("sort", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategories.put("title_rus", new TableInfo.Column("title_rus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategories.put("title_eng", new TableInfo.Column("title_eng", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategories.put("subcategories_id", new TableInfo.Column("subcategories_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategories.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategories.put("img_url_rus", new TableInfo.Column("img_url_rus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategories.put("product_id", new TableInfo.Column("product_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCategories = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCategories = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCategories = new TableInfo("categories", _columnsCategories, _foreignKeysCategories, _indicesCategories);
        final TableInfo _existingCategories = TableInfo.read(db, "categories");
        if (!_infoCategories.equals(_existingCategories)) {
          return new RoomOpenHelper.ValidationResult(false, "categories(com.galrotia.nlstore.module.products.Category).\n"
                  + " Expected:\n" + _infoCategories + "\n"
                  + " Found:\n" + _existingCategories);
        }
        // subcategories follows the banners pattern, with two extra nullable integer columns.
        final HashMap<String, TableInfo.Column> _columnsSubcategories = new HashMap<String, TableInfo.Column>(6);
        _columnsSubcategories.put("list_order", new TableInfo.Column("list_order", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubcategories.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubcategories.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubcategories.put("product_id", new TableInfo.Column("product_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubcategories.put("category_id", new TableInfo.Column("category_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubcategories.put("category_sort", new TableInfo.Column("category_sort", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSubcategories = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSubcategories = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSubcategories = new TableInfo("subcategories", _columnsSubcategories, _foreignKeysSubcategories, _indicesSubcategories);
        final TableInfo _existingSubcategories = TableInfo.read(db, "subcategories");
        if (!_infoSubcategories.equals(_existingSubcategories)) {
          return new RoomOpenHelper.ValidationResult(false, "subcategories(com.galrotia.nlstore.module.products.Subcategory).\n"
                  + " Expected:\n" + _infoSubcategories + "\n"
                  + " Found:\n" + _existingSubcategories);
        }
        // Sized for the 95 columns put below, one per column in the products CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsProducts = new HashMap<String, TableInfo.Column>(95);
        _columnsProducts.put("list_order", new TableInfo.Column("list_order", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("rating", new TableInfo.Column("rating", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("icons", new TableInfo.Column("icons", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("comment_id", new TableInfo.Column("comment_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("pv", new TableInfo.Column("pv", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Spelled exactly as in the CREATE statement, because names are compared exactly.
        _columnsProducts.put("availablility", new TableInfo.Column("availablility", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("not_for_sale_online", new TableInfo.Column("not_for_sale_online", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("price", new TableInfo.Column("price", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("label", new TableInfo.Column("label", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("icons2", new TableInfo.Column("icons2", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("preparing", new TableInfo.Column("preparing", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("preview_image_url", new TableInfo.Column("preview_image_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("icon_urls", new TableInfo.Column("icon_urls", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("description3", new TableInfo.Column("description3", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("benefits", new TableInfo.Column("benefits", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("consist", new TableInfo.Column("consist", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("description_color_text", new TableInfo.Column("description_color_text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("big_image_url", new TableInfo.Column("big_image_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // First of eight same-shaped suffix groups: price, pv and delta are nullable (notNull
        // false), while the five flag columns that follow are notNull true.
        _columnsProducts.put("price_ru", new TableInfo.Column("price_ru", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("pv_ru", new TableInfo.Column("pv_ru", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("delta_ru", new TableInfo.Column("delta_ru", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("present_ru", new TableInfo.Column("present_ru", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("sale_ru", new TableInfo.Column("sale_ru", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("in_ru", new TableInfo.Column("in_ru", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("nfso_ru", new TableInfo.Column("nfso_ru", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("is_new_ru", new TableInfo.Column("is_new_ru", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("price_kz", new TableInfo.Column("price_kz", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("pv_kz", new TableInfo.Column("pv_kz", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("delta_kz", new TableInfo.Column("delta_kz", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("present_kz", new TableInfo.Column("present_kz", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("sale_kz", new TableInfo.Column("sale_kz", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("in_kz", new TableInfo.Column("in_kz", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("nfso_kz", new TableInfo.Column("nfso_kz", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("is_new_kz", new TableInfo.Column("is_new_kz", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("price_ua", new TableInfo.Column("price_ua", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("pv_ua", new TableInfo.Column("pv_ua", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("delta_ua", new TableInfo.Column("delta_ua", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("present_ua", new TableInfo.Column("present_ua", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("sale_ua", new TableInfo.Column("sale_ua", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("in_ua", new TableInfo.Column("in_ua", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("nfso_ua", new TableInfo.Column("nfso_ua", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("is_new_ua", new TableInfo.Column("is_new_ua", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("price_by", new TableInfo.Column("price_by", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("pv_by", new TableInfo.Column("pv_by", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("delta_by", new TableInfo.Column("delta_by", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("present_by", new TableInfo.Column("present_by", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("sale_by", new TableInfo.Column("sale_by", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("in_by", new TableInfo.Column("in_by", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("nfso_by", new TableInfo.Column("nfso_by", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("is_new_by", new TableInfo.Column("is_new_by", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("price_kg", new TableInfo.Column("price_kg", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("pv_kg", new TableInfo.Column("pv_kg", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("delta_kg", new TableInfo.Column("delta_kg", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("present_kg", new TableInfo.Column("present_kg", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("sale_kg", new TableInfo.Column("sale_kg", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("in_kg", new TableInfo.Column("in_kg", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("nfso_kg", new TableInfo.Column("nfso_kg", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("is_new_kg", new TableInfo.Column("is_new_kg", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("price_uz", new TableInfo.Column("price_uz", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("pv_uz", new TableInfo.Column("pv_uz", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("delta_uz", new TableInfo.Column("delta_uz", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("present_uz", new TableInfo.Column("present_uz", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("sale_uz", new TableInfo.Column("sale_uz", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("in_uz", new TableInfo.Column("in_uz", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("nfso_uz", new TableInfo.Column("nfso_uz", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("is_new_uz", new TableInfo.Column("is_new_uz", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("price_ge", new TableInfo.Column("price_ge", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("pv_ge", new TableInfo.Column("pv_ge", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("delta_ge", new TableInfo.Column("delta_ge", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("present_ge", new TableInfo.Column("present_ge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("sale_ge", new TableInfo.Column("sale_ge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("in_ge", new TableInfo.Column("in_ge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("nfso_ge", new TableInfo.Column("nfso_ge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("is_new_ge", new TableInfo.Column("is_new_ge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("price_md", new TableInfo.Column("price_md", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("pv_md", new TableInfo.Column("pv_md", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("delta_md", new TableInfo.Column("delta_md", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("present_md", new TableInfo.Column("present_md", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("sale_md", new TableInfo.Column("sale_md", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("in_md", new TableInfo.Column("in_md", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("nfso_md", new TableInfo.Column("nfso_md", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("is_new_md", new TableInfo.Column("is_new_md", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // is_new_ab stands alone, with no price, pv, delta or other flag columns of its own.
        _columnsProducts.put("is_new_ab", new TableInfo.Column("is_new_ab", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("enhanced_formula", new TableInfo.Column("enhanced_formula", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The trailing columns from category_id to group_id are all nullable.
        _columnsProducts.put("category_id", new TableInfo.Column("category_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("subcategory_id", new TableInfo.Column("subcategory_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("value_title", new TableInfo.Column("value_title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("image", new TableInfo.Column("image", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("group_id", new TableInfo.Column("group_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProducts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProducts = new HashSet<TableInfo.Index>(0);
        // No foreign keys or indices are expected on products either.
        final TableInfo _infoProducts = new TableInfo("products", _columnsProducts, _foreignKeysProducts, _indicesProducts);
        final TableInfo _existingProducts = TableInfo.read(db, "products");
        if (!_infoProducts.equals(_existingProducts)) {
          return new RoomOpenHelper.ValidationResult(false, "products(com.galrotia.nlstore.module.products.Product).\n"
                  + " Expected:\n" + _infoProducts + "\n"
                  + " Found:\n" + _existingProducts);
        }
        // availability has pr_av_id as its only key column, at position 1.
        final HashMap<String, TableInfo.Column> _columnsAvailability = new HashMap<String, TableInfo.Column>(5);
        _columnsAvailability.put("pr_av_id", new TableInfo.Column("pr_av_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvailability.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvailability.put("message", new TableInfo.Column("message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvailability.put("discount_id", new TableInfo.Column("discount_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvailability.put("discount_percent", new TableInfo.Column("discount_percent", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAvailability = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAvailability = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAvailability = new TableInfo("availability", _columnsAvailability, _foreignKeysAvailability, _indicesAvailability);
        final TableInfo _existingAvailability = TableInfo.read(db, "availability");
        if (!_infoAvailability.equals(_existingAvailability)) {
          return new RoomOpenHelper.ValidationResult(false, "availability(com.galrotia.nlstore.module.products.availability.ProductAvailable).\n"
                  + " Expected:\n" + _infoAvailability + "\n"
                  + " Found:\n" + _existingAvailability);
        }
        // Reached only when all seven tables matched their expected layout.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "532472c6f5f552e5e82f47b8fc452096", "92c041c477479e73f35ec1d3cb023f46");
    // Context and name come from DatabaseConfiguration. A null name gives an in-memory database
    // under the SupportSQLiteOpenHelper convention.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // Creating the helper does not open the file; the callback hooks above run when a connection
    // is first requested.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // The tracker must list every table that observers might watch, with names identical to the
  // CREATE statements, or changes to an unlisted table go unreported.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: the schema declares no FTS shadow tables and no views that depend on
    // tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The same seven names, in the same order as the CREATE statements.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "cookies","user_cookie","banners","categories","subcategories","products","availability");
  }

  // Empties every data table in one transaction, then compacts the file. room_master_table is left
  // intact, so the schema identity is kept.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    // The writable handle is taken before the transaction so the checkpoint and vacuum in the
    // finally block can use it.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Going through RoomDatabase's transaction makes the seven deletes commit or roll back
      // together and keeps the invalidation tracker in step.
      super.beginTransaction();
      // A DELETE with no WHERE clause does not reset AUTOINCREMENT counters. For example, if
      // products last used list_order 10, the first row inserted after clearing gets 11.
      _db.execSQL("DELETE FROM `cookies`");
      _db.execSQL("DELETE FROM `user_cookie`");
      _db.execSQL("DELETE FROM `banners`");
      _db.execSQL("DELETE FROM `categories`");
      _db.execSQL("DELETE FROM `subcategories`");
      _db.execSQL("DELETE FROM `products`");
      _db.execSQL("DELETE FROM `availability`");
      // Without this call, endTransaction rolls every delete back.
      super.setTransactionSuccessful();
    } finally {
      // Ending the transaction in finally releases it even if a delete throws; the checkpoint and
      // vacuum after it run in both cases.
      super.endTransaction();
      // A FULL checkpoint copies pending write-ahead-log pages into the main file before the
      // vacuum. The cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If this call is nested inside a caller's
      // transaction, endTransaction above leaves that transaction open, so the vacuum is skipped.
      if (!_db.inTransaction()) {
        // Rebuilds the file so pages freed by the deletes are released.
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation declares, so Room can
  // check them against the converters supplied in the configuration.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // One entry per DAO accessor below; a new DAO needs an entry here too.
    _typeConvertersMap.put(CookieDAO.class, CookieDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserCookieDAO.class, UserCookieDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(BannerDAO.class, BannerDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProductFullDAO.class, ProductFullDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(AvailabilityDAO.class, AvailabilityDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs are declared, so the set is always empty.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns no automatic migrations. Any path from an older version to 124 has to come from
  // migrations or fallback settings in the configuration.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return new ArrayList<Migration>();
  }

  // Double-checked locking: the unsynchronized read serves every call after the first. The second
  // null check inside synchronized(this) stops two racing threads from each building a
  // CookieDAO_Impl, so all callers share one instance. The lock is the database object itself,
  // shared by all five accessors.
  @Override
  public CookieDAO cookieDAO() {
    if (_cookieDAO != null) {
      return _cookieDAO;
    } else {
      synchronized(this) {
        if(_cookieDAO == null) {
          _cookieDAO = new CookieDAO_Impl(this);
        }
        return _cookieDAO;
      }
    }
  }

  // Same double-checked pattern as cookieDAO(), for UserCookieDAO_Impl.
  @Override
  public UserCookieDAO userCookieDAO() {
    if (_userCookieDAO != null) {
      return _userCookieDAO;
    } else {
      synchronized(this) {
        if(_userCookieDAO == null) {
          _userCookieDAO = new UserCookieDAO_Impl(this);
        }
        return _userCookieDAO;
      }
    }
  }

  // Same double-checked pattern, for BannerDAO_Impl.
  @Override
  public BannerDAO bannerDAO() {
    if (_bannerDAO != null) {
      return _bannerDAO;
    } else {
      synchronized(this) {
        if(_bannerDAO == null) {
          _bannerDAO = new BannerDAO_Impl(this);
        }
        return _bannerDAO;
      }
    }
  }

  // Same double-checked pattern. The method is named productDAO but builds and caches a
  // ProductFullDAO_Impl.
  @Override
  public ProductFullDAO productDAO() {
    if (_productFullDAO != null) {
      return _productFullDAO;
    } else {
      synchronized(this) {
        if(_productFullDAO == null) {
          _productFullDAO = new ProductFullDAO_Impl(this);
        }
        return _productFullDAO;
      }
    }
  }

  // Same double-checked pattern, for AvailabilityDAO_Impl.
  @Override
  public AvailabilityDAO availabilityDAO() {
    if (_availabilityDAO != null) {
      return _availabilityDAO;
    } else {
      synchronized(this) {
        if(_availabilityDAO == null) {
          _availabilityDAO = new AvailabilityDAO_Impl(this);
        }
        return _availabilityDAO;
      }
    }
  }
}
