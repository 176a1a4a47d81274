/*
 * Writes the catalog into SQLite and reads it back for ProductFullDAO. Writes go through three
 * insertion adapters and three shared DELETE statements, and each call runs in its own
 * transaction. update() opens an outer transaction first, so the inherited linking and rewrite
 * nest inside it and commit or roll back as one. Reads are three LiveData queries that turn every
 * row of a table, in list_order order, into a new array of objects. Bind calls in the adapters
 * follow the column lists of their SQL by position, while reads find columns by name.
 */
package com.galrotia.nlstore.module.products;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galrotia.nlstore.data.Converters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * ProductFullDAO on the categories, subcategories and products tables, written in the shape of
 * Room's generated DAOs. List fields are stored as JSON text and the label as its int value
 * (Converters); the product's Group is flattened into six columns.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ProductFullDAO_Impl extends ProductFullDAO {
  // Every statement, transaction and query below goes through this database; its invalidation
  // tracker watches the three tables for the LiveData reads.
  private final RoomDatabase __db;

  // Writes Category rows. One adapter serves every insertCategories call, and its statement is
  // compiled on first use, not in the constructor.
  private final EntityInsertionAdapter<Category> __insertionAdapterOfCategory;

  // Writes Subcategory rows along with the category link and category sort that
  // ProductFullDAO.update may have filled in.
  private final EntityInsertionAdapter<Subcategory> __insertionAdapterOfSubcategory;

  // Writes Product rows, binding 95 values per row, including the flattened group.
  private final EntityInsertionAdapter<Product> __insertionAdapterOfProduct;

  // Clears the categories table. Like the two statements after it, it takes no arguments and is
  // compiled once, then reused whenever no other call holds it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteCategories;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSubcategories;

  private final SharedSQLiteStatement __preparedStmtOfDeleteProducts;

  // Only builds the adapters and statements. No SQL is compiled or run until a method is called,
  // so building this object does no database work.
  public ProductFullDAO_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // list_order is bound through nullif(?, 0), so a row read from JSON (list_order 0) gets the
    // next AUTOINCREMENT value and the table keeps the document's order.
    this.__insertionAdapterOfCategory = new EntityInsertionAdapter<Category>(__db) {
      @Override
      protected String createQuery() {
        // Nine columns, bound by position 1 to 9 in bind() below; moving a column here without
        // moving its bind call stores values in the wrong columns. OR REPLACE means a row that
        // breaks a uniqueness rule of the table replaces the stored row instead of aborting the
        // batch.
        return "INSERT OR REPLACE INTO `categories` (`list_order`,`id`,`sort`,`title_rus`,`title_eng`,`subcategories_id`,`description`,`img_url_rus`,`product_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final Category value) {
        // bindLong widens the int. A Category fresh from JSON has list_order 0, which nullif turns
        // into NULL, while a value such as 7 read back from the table is stored again as 7.
        stmt.bindLong(1, value.list_order);
        // id and sort are primitive ints, so this path always writes a number into both columns.
        stmt.bindLong(2, value.id);
        stmt.bindLong(3, value.sort);
        // bindString does not accept null, so each nullable string is bound as NULL explicitly;
        // getCategories maps NULL back to null.
        if (value.title_rus == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.title_rus);
        }
        if (value.title_eng == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.title_eng);
        }
        // The subcategory id list is stored as the text Converters.putIntArray returns; when that
        // result is null the column gets NULL.
        final String _tmp = Converters.putIntArray(value.subcategories_id);
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        if (value.description == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.description);
        }
        if (value.img_url_rus == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.img_url_rus);
        }
        // The product id list is stored as well, so a Category read back still carries both id
        // lists that ProductFullDAO.update links by.
        final String _tmp_1 = Converters.putIntArray(value.product_id);
        if (_tmp_1 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_1);
        }
      }
    };
    // Six values per subcategory, bound by position in the same way as the category adapter.
    this.__insertionAdapterOfSubcategory = new EntityInsertionAdapter<Subcategory>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `subcategories` (`list_order`,`id`,`title`,`product_id`,`category_id`,`category_sort`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final Subcategory value) {
        stmt.bindLong(1, value.list_order);
        // id is primitive and always bound; the title and the product id list may be NULL.
        stmt.bindLong(2, value.id);
        if (value.title == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.title);
        }
        final String _tmp = Converters.putIntArray(value.product_id);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        // category_id and category_sort are boxed. They stay NULL for a subcategory that no
        // category listed when ProductFullDAO.update linked the rows.
        if (value.category_id == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.category_id);
        }
        if (value.category_sort == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.category_sort);
        }
      }
    };
    // Binds one product per row; the order of the bind calls below follows the column list of
    // createQuery exactly.
    this.__insertionAdapterOfProduct = new EntityInsertionAdapter<Product>(__db) {
      @Override
      protected String createQuery() {
        // 95 columns and 95 placeholders: list_order at 1, base fields at 2 to 21, eight regional
        // blocks of eight values at 22 to 85, two flags at 86 and 87, the two links at 88 and 89,
        // and the group at 90 to 95. Adding a column shifts every later index.
        return "INSERT OR REPLACE INTO `products` (`list_order`,`rating`,`icons`,`comment_id`,`id`,`pv`,`availablility`,`not_for_sale_online`,`price`,`title`,`label`,`icons2`,`preparing`,`preview_image_url`,`icon_urls`,`description3`,`benefits`,`consist`,`url`,`description_color_text`,`big_image_url`,`price_ru`,`pv_ru`,`delta_ru`,`present_ru`,`sale_ru`,`in_ru`,`nfso_ru`,`is_new_ru`,`price_kz`,`pv_kz`,`delta_kz`,`present_kz`,`sale_kz`,`in_kz`,`nfso_kz`,`is_new_kz`,`price_ua`,`pv_ua`,`delta_ua`,`present_ua`,`sale_ua`,`in_ua`,`nfso_ua`,`is_new_ua`,`price_by`,`pv_by`,`delta_by`,`present_by`,`sale_by`,`in_by`,`nfso_by`,`is_new_by`,`price_kg`,`pv_kg`,`delta_kg`,`present_kg`,`sale_kg`,`in_kg`,`nfso_kg`,`is_new_kg`,`price_uz`,`pv_uz`,`delta_uz`,`present_uz`,`sale_uz`,`in_uz`,`nfso_uz`,`is_new_uz`,`price_ge`,`pv_ge`,`delta_ge`,`present_ge`,`sale_ge`,`in_ge`,`nfso_ge`,`is_new_ge`,`price_md`,`pv_md`,`delta_md`,`present_md`,`sale_md`,`in_md`,`nfso_md`,`is_new_md`,`is_new_ab`,`enhanced_formula`,`category_id`,`subcategory_id`,`value_title`,`image`,`type`,`name`,`value`,`group_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final Product value) {
        // list_order goes through nullif as in the other tables, so imported products keep the
        // order of the array given to insertProducts.
        stmt.bindLong(1, value.list_order);
        // rating and id are primitive ints and are always written as numbers.
        stmt.bindLong(2, value.rating);
        // icons and comment_id are int lists stored as Converters.putIntArray text, or NULL when
        // the converter returns null.
        final String _tmp_3 = Converters.putIntArray(value.icons);
        if (_tmp_3 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_3);
        }
        final String _tmp_4 = Converters.putIntArray(value.comment_id);
        if (_tmp_4 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_4);
        }
        stmt.bindLong(5, value.id);
        // pv is a float widened to double for binding. getProducts reads it back with getFloat,
        // and because every float is exactly representable as a double, a value such as 12.5f
        // comes back unchanged.
        stmt.bindDouble(6, value.pv);
        // Booleans are stored as 1 or 0, so these columns never get NULL from this path.
        final int _tmp_7 = value.availablility ? 1 : 0;
        stmt.bindLong(7, _tmp_7);
        final int _tmp_8 = value.not_for_sale_online ? 1 : 0;
        stmt.bindLong(8, _tmp_8);
        // price is bound the same way as pv, widened to double and narrowed back on read.
        stmt.bindDouble(9, value.price);
        if (value.title == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.title);
        }
        // Converters.putProductLabel returns a primitive int, so the label column always gets a
        // number; getProducts turns it back with Converters.getProductLabel.
        final int _tmp_11 = Converters.putProductLabel(value.label);
        stmt.bindLong(11, _tmp_11);
        // icons2 is a list of Product.Icon2, stored as the text from
        // Converters.putProductIcon2Array.
        final String _tmp_12 = Converters.putProductIcon2Array(value.icons2);
        if (_tmp_12 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_12);
        }
        if (value.preparing == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.preparing);
        }
        if (value.preview_image_url == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.preview_image_url);
        }
        // icon_urls uses the string-list converter, not the int one.
        final String _tmp_15 = Converters.putStringArray(value.icon_urls);
        if (_tmp_15 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_15);
        }
        if (value.description3 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.description3);
        }
        if (value.benefits == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.benefits);
        }
        if (value.consist == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.consist);
        }
        if (value.url == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.url);
        }
        if (value.description_color_text == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.description_color_text);
        }
        if (value.big_image_url == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.big_image_url);
        }
        // First regional block, ru, at indices 22 to 29: price, pv and delta as nullable numbers,
        // then present, sale, in, nfso and is_new as 1 or 0. A missing price is stored as NULL,
        // not 0, so a read can tell a missing price from a zero price.
        if (value.price_ru == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindDouble(22, value.price_ru);
        }
        if (value.pv_ru == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindDouble(23, value.pv_ru);
        }
        if (value.delta_ru == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindDouble(24, value.delta_ru);
        }
        // The five ru flags at 25 to 29 are primitive, so an unset flag is stored as 0.
        final int _tmp_25 = value.present_ru ? 1 : 0;
        stmt.bindLong(25, _tmp_25);
        final int _tmp_26 = value.sale_ru ? 1 : 0;
        stmt.bindLong(26, _tmp_26);
        final int _tmp_27 = value.in_ru ? 1 : 0;
        stmt.bindLong(27, _tmp_27);
        final int _tmp_28 = value.nfso_ru ? 1 : 0;
        stmt.bindLong(28, _tmp_28);
        final int _tmp_29 = value.is_new_ru ? 1 : 0;
        stmt.bindLong(29, _tmp_29);
        // kz block at 30 to 37 holds the same eight values as ru, shifted by eight. Each later
        // block starts eight further on; for example md starts at 22 + 7 × 8 = 78.
        if (value.price_kz == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindDouble(30, value.price_kz);
        }
        if (value.pv_kz == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindDouble(31, value.pv_kz);
        }
        if (value.delta_kz == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindDouble(32, value.delta_kz);
        }
        final int _tmp_33 = value.present_kz ? 1 : 0;
        stmt.bindLong(33, _tmp_33);
        final int _tmp_34 = value.sale_kz ? 1 : 0;
        stmt.bindLong(34, _tmp_34);
        final int _tmp_35 = value.in_kz ? 1 : 0;
        stmt.bindLong(35, _tmp_35);
        final int _tmp_36 = value.nfso_kz ? 1 : 0;
        stmt.bindLong(36, _tmp_36);
        final int _tmp_37 = value.is_new_kz ? 1 : 0;
        stmt.bindLong(37, _tmp_37);
        // ua block at 38 to 45.
        if (value.price_ua == null) {
          stmt.bindNull(38);
        } else {
          stmt.bindDouble(38, value.price_ua);
        }
        if (value.pv_ua == null) {
          stmt.bindNull(39);
        } else {
          stmt.bindDouble(39, value.pv_ua);
        }
        if (value.delta_ua == null) {
          stmt.bindNull(40);
        } else {
          stmt.bindDouble(40, value.delta_ua);
        }
        final int _tmp_41 = value.present_ua ? 1 : 0;
        stmt.bindLong(41, _tmp_41);
        final int _tmp_42 = value.sale_ua ? 1 : 0;
        stmt.bindLong(42, _tmp_42);
        final int _tmp_43 = value.in_ua ? 1 : 0;
        stmt.bindLong(43, _tmp_43);
        final int _tmp_44 = value.nfso_ua ? 1 : 0;
        stmt.bindLong(44, _tmp_44);
        final int _tmp_45 = value.is_new_ua ? 1 : 0;
        stmt.bindLong(45, _tmp_45);
        // by block at 46 to 53.
        if (value.price_by == null) {
          stmt.bindNull(46);
        } else {
          stmt.bindDouble(46, value.price_by);
        }
        if (value.pv_by == null) {
          stmt.bindNull(47);
        } else {
          stmt.bindDouble(47, value.pv_by);
        }
        if (value.delta_by == null) {
          stmt.bindNull(48);
        } else {
          stmt.bindDouble(48, value.delta_by);
        }
        final int _tmp_49 = value.present_by ? 1 : 0;
        stmt.bindLong(49, _tmp_49);
        final int _tmp_50 = value.sale_by ? 1 : 0;
        stmt.bindLong(50, _tmp_50);
        final int _tmp_51 = value.in_by ? 1 : 0;
        stmt.bindLong(51, _tmp_51);
        final int _tmp_52 = value.nfso_by ? 1 : 0;
        stmt.bindLong(52, _tmp_52);
        final int _tmp_53 = value.is_new_by ? 1 : 0;
        stmt.bindLong(53, _tmp_53);
        // kg block at 54 to 61.
        if (value.price_kg == null) {
          stmt.bindNull(54);
        } else {
          stmt.bindDouble(54, value.price_kg);
        }
        if (value.pv_kg == null) {
          stmt.bindNull(55);
        } else {
          stmt.bindDouble(55, value.pv_kg);
        }
        if (value.delta_kg == null) {
          stmt.bindNull(56);
        } else {
          stmt.bindDouble(56, value.delta_kg);
        }
        final int _tmp_57 = value.present_kg ? 1 : 0;
        stmt.bindLong(57, _tmp_57);
        final int _tmp_58 = value.sale_kg ? 1 : 0;
        stmt.bindLong(58, _tmp_58);
        final int _tmp_59 = value.in_kg ? 1 : 0;
        stmt.bindLong(59, _tmp_59);
        final int _tmp_60 = value.nfso_kg ? 1 : 0;
        stmt.bindLong(60, _tmp_60);
        final int _tmp_61 = value.is_new_kg ? 1 : 0;
        stmt.bindLong(61, _tmp_61);
        // uz block at 62 to 69.
        if (value.price_uz == null) {
          stmt.bindNull(62);
        } else {
          stmt.bindDouble(62, value.price_uz);
        }
        if (value.pv_uz == null) {
          stmt.bindNull(63);
        } else {
          stmt.bindDouble(63, value.pv_uz);
        }
        if (value.delta_uz == null) {
          stmt.bindNull(64);
        } else {
          stmt.bindDouble(64, value.delta_uz);
        }
        final int _tmp_65 = value.present_uz ? 1 : 0;
        stmt.bindLong(65, _tmp_65);
        final int _tmp_66 = value.sale_uz ? 1 : 0;
        stmt.bindLong(66, _tmp_66);
        final int _tmp_67 = value.in_uz ? 1 : 0;
        stmt.bindLong(67, _tmp_67);
        final int _tmp_68 = value.nfso_uz ? 1 : 0;
        stmt.bindLong(68, _tmp_68);
        final int _tmp_69 = value.is_new_uz ? 1 : 0;
        stmt.bindLong(69, _tmp_69);
        // ge block at 70 to 77.
        if (value.price_ge == null) {
          stmt.bindNull(70);
        } else {
          stmt.bindDouble(70, value.price_ge);
        }
        if (value.pv_ge == null) {
          stmt.bindNull(71);
        } else {
          stmt.bindDouble(71, value.pv_ge);
        }
        if (value.delta_ge == null) {
          stmt.bindNull(72);
        } else {
          stmt.bindDouble(72, value.delta_ge);
        }
        final int _tmp_73 = value.present_ge ? 1 : 0;
        stmt.bindLong(73, _tmp_73);
        final int _tmp_74 = value.sale_ge ? 1 : 0;
        stmt.bindLong(74, _tmp_74);
        final int _tmp_75 = value.in_ge ? 1 : 0;
        stmt.bindLong(75, _tmp_75);
        final int _tmp_76 = value.nfso_ge ? 1 : 0;
        stmt.bindLong(76, _tmp_76);
        final int _tmp_77 = value.is_new_ge ? 1 : 0;
        stmt.bindLong(77, _tmp_77);
        // md block at 78 to 85, the last of the eight regional blocks.
        if (value.price_md == null) {
          stmt.bindNull(78);
        } else {
          stmt.bindDouble(78, value.price_md);
        }
        if (value.pv_md == null) {
          stmt.bindNull(79);
        } else {
          stmt.bindDouble(79, value.pv_md);
        }
        if (value.delta_md == null) {
          stmt.bindNull(80);
        } else {
          stmt.bindDouble(80, value.delta_md);
        }
        final int _tmp_81 = value.present_md ? 1 : 0;
        stmt.bindLong(81, _tmp_81);
        final int _tmp_82 = value.sale_md ? 1 : 0;
        stmt.bindLong(82, _tmp_82);
        final int _tmp_83 = value.in_md ? 1 : 0;
        stmt.bindLong(83, _tmp_83);
        final int _tmp_84 = value.nfso_md ? 1 : 0;
        stmt.bindLong(84, _tmp_84);
        final int _tmp_85 = value.is_new_md ? 1 : 0;
        stmt.bindLong(85, _tmp_85);
        // is_new_ab and enhanced_formula follow the regional blocks at 86 and 87 and have no
        // regional copies.
        final int _tmp_86 = value.is_new_ab ? 1 : 0;
        stmt.bindLong(86, _tmp_86);
        final int _tmp_87 = value.enhanced_formula ? 1 : 0;
        stmt.bindLong(87, _tmp_87);
        // category_id at 88 is the link ProductFullDAO.update takes from a listing category or,
        // failing that, from the product's subcategory. It is NULL when neither set it.
        if (value.category_id == null) {
          stmt.bindNull(88);
        } else {
          stmt.bindLong(88, value.category_id);
        }
        // subcategory_id at 89 is NULL for a product that no subcategory lists.
        if (value.subcategory_id == null) {
          stmt.bindNull(89);
        } else {
          stmt.bindLong(89, value.subcategory_id);
        }
        // The embedded group is flattened into six columns; a null group stores all six as NULL.
        final Product.Group _tmpGroup = value.group;
        // Each of the five string fields of a present group may still be NULL.
        if (_tmpGroup != null) {
          if (_tmpGroup.value_title == null) {
            stmt.bindNull(90);
          } else {
            stmt.bindString(90, _tmpGroup.value_title);
          }
          if (_tmpGroup.image == null) {
            stmt.bindNull(91);
          } else {
            stmt.bindString(91, _tmpGroup.image);
          }
          if (_tmpGroup.type == null) {
            stmt.bindNull(92);
          } else {
            stmt.bindString(92, _tmpGroup.type);
          }
          if (_tmpGroup.name == null) {
            stmt.bindNull(93);
          } else {
            stmt.bindString(93, _tmpGroup.name);
          }
          if (_tmpGroup.value == null) {
            stmt.bindNull(94);
          } else {
            stmt.bindString(94, _tmpGroup.value);
          }
          // group_id is primitive and always bound for a present group. A group whose five strings
          // are all null therefore still reads back as a group, with those nulls and its id.
          stmt.bindLong(95, _tmpGroup.group_id);
        } else {
          stmt.bindNull(90);
          stmt.bindNull(91);
          stmt.bindNull(92);
          stmt.bindNull(93);
          stmt.bindNull(94);
          stmt.bindNull(95);
        }
      }
    };
    // DELETE without WHERE empties the table. Because list_order is AUTOINCREMENT, SQLite keeps
    // counting from the highest number it has issued, so after a table of 100 rows is cleared the
    // next import numbers its rows 101, 102 and onward, in the same relative order.
    this.__preparedStmtOfDeleteCategories = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM categories";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteSubcategories = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM subcategories";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteProducts = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM products";
        return _query;
      }
    };
  }

  // The deletes and inserts of update() join this one transaction, so a failure partway leaves the
  // previous catalog in place and observers are told once, after the commit.
  @Override
  public void update(final ProductResponse response) {
    // Outer transaction around the whole rewrite; the delete and insert methods below find it open
    // and nest their own transactions inside it.
    __db.beginTransaction();
    try {
      // The inherited update links the rows in memory, then calls the three deletes and the three
      // inserts, and each of those calls dispatches to the overrides in this class.
      ProductFullDAO_Impl.super.update(response);
      // Reached only when the linking and every write have returned normally. An exception skips
      // this line, and endTransaction in the finally then rolls back all six writes, leaving the
      // tables as they were.
      __db.setTransactionSuccessful();
    } finally {
      // Ends the outer transaction on every path. With Android SQLite, the commit happens here
      // only if this transaction and every nested one were marked successful.
      __db.endTransaction();
    }
  }

  @Override
  void deleteCategories() {
    // Room's check that throws when a coroutine transaction is active on the database and this
    // thread is not part of it, because this blocking write would otherwise wait on that
    // transaction.
    __db.assertNotSuspendingTransaction();
    // Takes the shared compiled DELETE; if another call holds it at that moment, a new statement
    // is compiled for this call.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCategories.acquire();
    try {
      // Called alone, this is a complete transaction. Inside update() it only nests, and if it
      // ends without being marked successful the outer transaction can no longer commit.
      __db.beginTransaction();
      try {
        // The number of deleted rows is returned but not used.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Released in a finally block so the compiled statement is free for the next call, even
      // after a failure.
      __preparedStmtOfDeleteCategories.release(_stmt);
    }
  }

  // Same steps as deleteCategories, applied to the subcategories table.
  @Override
  void deleteSubcategories() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSubcategories.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteSubcategories.release(_stmt);
    }
  }

  // Same steps again, for the products table; the inherited update runs this delete first of the
  // three.
  @Override
  void deleteProducts() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteProducts.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteProducts.release(_stmt);
    }
  }

  // Writes the whole array in one transaction. An exception on any row leaves none of this call's
  // rows once the transaction ends, and an empty array writes nothing.
  @Override
  void insertCategories(final Category[] categories) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter binds and runs its statement once per element, in array order; through nullif,
      // that order sets the list_order of new rows.
      __insertionAdapterOfCategory.insert(categories);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Same pattern as insertCategories, for subcategories.
  @Override
  void insertSubcategories(final Subcategory[] subcategories) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSubcategory.insert(subcategories);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Same pattern as insertCategories, for products.
  @Override
  void insertProducts(final Product[] products) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every row reuses the one compiled statement with 95 placeholders inside this transaction.
      __insertionAdapterOfProduct.insert(products);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Each call returns a new LiveData with its own pooled query. The SELECT runs only while that
  // LiveData has an active observer.
  @Override
  public LiveData<Category[]> getCategories() {
    // Rows come back in ascending list_order, which for imported rows is the order in which they
    // were inserted.
    final String _sql = "SELECT * FROM categories ORDER BY list_order";
    // Takes a query with zero arguments from Room's pool; finalize below gives it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Runs again on every change of the categories table; an empty table gives an empty array.
    return __db.getInvalidationTracker().createLiveData(new String[]{"categories"}, false, new Callable<Category[]>() {
      // Runs on Room's query executor, not on the caller's thread, each time the LiveData
      // recomputes; the array it returns becomes the LiveData's value.
      @Override
      public Category[] call() throws Exception {
        // A plain cursor over the result; it is closed in the finally whatever the mapping does.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indices are looked up by column name once per run, so SELECT * does not depend on
          // column order; a column missing from the table throws here.
          final int _cursorIndexOfListOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "list_order");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
          final int _cursorIndexOfTitleRus = CursorUtil.getColumnIndexOrThrow(_cursor, "title_rus");
          final int _cursorIndexOfTitleEng = CursorUtil.getColumnIndexOrThrow(_cursor, "title_eng");
          final int _cursorIndexOfSubcategoriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "subcategories_id");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfImgUrlRus = CursorUtil.getColumnIndexOrThrow(_cursor, "img_url_rus");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "product_id");
          // The array is sized from the row count, so an empty table gives an array of length 0,
          // not null.
          final Category[] _result = new Category[_cursor.getCount()];
          int _index = 0;
          while(_cursor.moveToNext()) {
            final int _tmpId;
            // Primitive columns are read with getInt directly; nullable ones are checked with
            // isNull first so that they come back as null.
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpSort;
            _tmpSort = _cursor.getInt(_cursorIndexOfSort);
            final String _tmpTitle_rus;
            if (_cursor.isNull(_cursorIndexOfTitleRus)) {
              _tmpTitle_rus = null;
            } else {
              _tmpTitle_rus = _cursor.getString(_cursorIndexOfTitleRus);
            }
            final String _tmpTitle_eng;
            if (_cursor.isNull(_cursorIndexOfTitleEng)) {
              _tmpTitle_eng = null;
            } else {
              _tmpTitle_eng = _cursor.getString(_cursorIndexOfTitleEng);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfSubcategoriesId)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfSubcategoriesId);
            }
            // The stored id-list text goes back through Converters.getIntArray, the counterpart of
            // putIntArray in the adapter.
            final ArrayList<Integer> _tmpSubcategories_id = Converters.getIntArray(_tmp);
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpImg_url_rus;
            if (_cursor.isNull(_cursorIndexOfImgUrlRus)) {
              _tmpImg_url_rus = null;
            } else {
              _tmpImg_url_rus = _cursor.getString(_cursorIndexOfImgUrlRus);
            }
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfProductId)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfProductId);
            }
            final ArrayList<Integer> _tmpProduct_id = Converters.getIntArray(_tmp_1);
            // list_order is not a constructor argument, so it is set on the new object right after
            // construction.
            final Category _item = new Category(_tmpId,_tmpSort,_tmpTitle_rus,_tmpTitle_eng,_tmpSubcategories_id,_tmpDescription,_tmpImg_url_rus,_tmpProduct_id);
            // The value read here is the stored number, never the 0 a JSON row starts with.
            // Passing this object back to insertCategories therefore keeps its place instead of
            // giving it a new one.
            _item.list_order = _cursor.getInt(_cursorIndexOfListOrder);
            _result[_index] = _item;
            _index ++;
          }
          return _result;
        } finally {
          // Closed on every path, including when the mapping fails.
          _cursor.close();
        }
      }

      // Called when the Callable is garbage-collected, so the pooled query stays held for as long
      // as the LiveData exists.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Same shape as getCategories, over the six subcategory columns.
  @Override
  public LiveData<Subcategory[]> getSubcategories() {
    final String _sql = "SELECT * FROM subcategories ORDER BY list_order";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Runs again on every change of the subcategories table.
    return __db.getInvalidationTracker().createLiveData(new String[]{"subcategories"}, false, new Callable<Subcategory[]>() {
      @Override
      public Subcategory[] call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfListOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "list_order");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "product_id");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfCategorySort = CursorUtil.getColumnIndexOrThrow(_cursor, "category_sort");
          final Subcategory[] _result = new Subcategory[_cursor.getCount()];
          int _index = 0;
          while(_cursor.moveToNext()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfProductId)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfProductId);
            }
            final ArrayList<Integer> _tmpProduct_id = Converters.getIntArray(_tmp);
            // The constructor takes only id, title and the product list; the link fields and
            // list_order are assigned afterwards.
            final Subcategory _item = new Subcategory(_tmpId,_tmpTitle,_tmpProduct_id);
            // A subcategory that no category listed was stored with NULL link fields and reads
            // back with null, not 0.
            if (_cursor.isNull(_cursorIndexOfCategoryId)) {
              _item.category_id = null;
            } else {
              _item.category_id = _cursor.getInt(_cursorIndexOfCategoryId);
            }
            if (_cursor.isNull(_cursorIndexOfCategorySort)) {
              _item.category_sort = null;
            } else {
              _item.category_sort = _cursor.getInt(_cursorIndexOfCategorySort);
            }
            _item.list_order = _cursor.getInt(_cursorIndexOfListOrder);
            _result[_index] = _item;
            _index ++;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Same shape as getCategories, mapping all 95 product columns.
  @Override
  public LiveData<Product[]> getProducts() {
    final String _sql = "SELECT * FROM products ORDER BY list_order";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Runs again on every change of the products table.
    return __db.getInvalidationTracker().createLiveData(new String[]{"products"}, false, new Callable<Product[]>() {
      @Override
      public Product[] call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The 95 index lookups run once per query run, not once per row.
          final int _cursorIndexOfListOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "list_order");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfIcons = CursorUtil.getColumnIndexOrThrow(_cursor, "icons");
          final int _cursorIndexOfCommentId = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_id");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPv = CursorUtil.getColumnIndexOrThrow(_cursor, "pv");
          final int _cursorIndexOfAvailablility = CursorUtil.getColumnIndexOrThrow(_cursor, "availablility");
          final int _cursorIndexOfNotForSaleOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "not_for_sale_online");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfIcons2 = CursorUtil.getColumnIndexOrThrow(_cursor, "icons2");
          final int _cursorIndexOfPreparing = CursorUtil.getColumnIndexOrThrow(_cursor, "preparing");
          final int _cursorIndexOfPreviewImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_image_url");
          final int _cursorIndexOfIconUrls = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_urls");
          final int _cursorIndexOfDescription3 = CursorUtil.getColumnIndexOrThrow(_cursor, "description3");
          final int _cursorIndexOfBenefits = CursorUtil.getColumnIndexOrThrow(_cursor, "benefits");
          final int _cursorIndexOfConsist = CursorUtil.getColumnIndexOrThrow(_cursor, "consist");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfDescriptionColorText = CursorUtil.getColumnIndexOrThrow(_cursor, "description_color_text");
          final int _cursorIndexOfBigImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "big_image_url");
          final int _cursorIndexOfPriceRu = CursorUtil.getColumnIndexOrThrow(_cursor, "price_ru");
          final int _cursorIndexOfPvRu = CursorUtil.getColumnIndexOrThrow(_cursor, "pv_ru");
          final int _cursorIndexOfDeltaRu = CursorUtil.getColumnIndexOrThrow(_cursor, "delta_ru");
          final int _cursorIndexOfPresentRu = CursorUtil.getColumnIndexOrThrow(_cursor, "present_ru");
          final int _cursorIndexOfSaleRu = CursorUtil.getColumnIndexOrThrow(_cursor, "sale_ru");
          final int _cursorIndexOfInRu = CursorUtil.getColumnIndexOrThrow(_cursor, "in_ru");
          final int _cursorIndexOfNfsoRu = CursorUtil.getColumnIndexOrThrow(_cursor, "nfso_ru");
          final int _cursorIndexOfIsNewRu = CursorUtil.getColumnIndexOrThrow(_cursor, "is_new_ru");
          final int _cursorIndexOfPriceKz = CursorUtil.getColumnIndexOrThrow(_cursor, "price_kz");
          final int _cursorIndexOfPvKz = CursorUtil.getColumnIndexOrThrow(_cursor, "pv_kz");
          final int _cursorIndexOfDeltaKz = CursorUtil.getColumnIndexOrThrow(_cursor, "delta_kz");
          final int _cursorIndexOfPresentKz = CursorUtil.getColumnIndexOrThrow(_cursor, "present_kz");
          final int _cursorIndexOfSaleKz = CursorUtil.getColumnIndexOrThrow(_cursor, "sale_kz");
          final int _cursorIndexOfInKz = CursorUtil.getColumnIndexOrThrow(_cursor, "in_kz");
          final int _cursorIndexOfNfsoKz = CursorUtil.getColumnIndexOrThrow(_cursor, "nfso_kz");
          final int _cursorIndexOfIsNewKz = CursorUtil.getColumnIndexOrThrow(_cursor, "is_new_kz");
          final int _cursorIndexOfPriceUa = CursorUtil.getColumnIndexOrThrow(_cursor, "price_ua");
          final int _cursorIndexOfPvUa = CursorUtil.getColumnIndexOrThrow(_cursor, "pv_ua");
          final int _cursorIndexOfDeltaUa = CursorUtil.getColumnIndexOrThrow(_cursor, "delta_ua");
          final int _cursorIndexOfPresentUa = CursorUtil.getColumnIndexOrThrow(_cursor, "present_ua");
          final int _cursorIndexOfSaleUa = CursorUtil.getColumnIndexOrThrow(_cursor, "sale_ua");
          final int _cursorIndexOfInUa = CursorUtil.getColumnIndexOrThrow(_cursor, "in_ua");
          final int _cursorIndexOfNfsoUa = CursorUtil.getColumnIndexOrThrow(_cursor, "nfso_ua");
          final int _cursorIndexOfIsNewUa = CursorUtil.getColumnIndexOrThrow(_cursor, "is_new_ua");
          final int _cursorIndexOfPriceBy = CursorUtil.getColumnIndexOrThrow(_cursor, "price_by");
          final int _cursorIndexOfPvBy = CursorUtil.getColumnIndexOrThrow(_cursor, "pv_by");
          final int _cursorIndexOfDeltaBy = CursorUtil.getColumnIndexOrThrow(_cursor, "delta_by");
          final int _cursorIndexOfPresentBy = CursorUtil.getColumnIndexOrThrow(_cursor, "present_by");
          final int _cursorIndexOfSaleBy = CursorUtil.getColumnIndexOrThrow(_cursor, "sale_by");
          final int _cursorIndexOfInBy = CursorUtil.getColumnIndexOrThrow(_cursor, "in_by");
          final int _cursorIndexOfNfsoBy = CursorUtil.getColumnIndexOrThrow(_cursor, "nfso_by");
          final int _cursorIndexOfIsNewBy = CursorUtil.getColumnIndexOrThrow(_cursor, "is_new_by");
          final int _cursorIndexOfPriceKg = CursorUtil.getColumnIndexOrThrow(_cursor, "price_kg");
          final int _cursorIndexOfPvKg = CursorUtil.getColumnIndexOrThrow(_cursor, "pv_kg");
          final int _cursorIndexOfDeltaKg = CursorUtil.getColumnIndexOrThrow(_cursor, "delta_kg");
          final int _cursorIndexOfPresentKg = CursorUtil.getColumnIndexOrThrow(_cursor, "present_kg");
          final int _cursorIndexOfSaleKg = CursorUtil.getColumnIndexOrThrow(_cursor, "sale_kg");
          final int _cursorIndexOfInKg = CursorUtil.getColumnIndexOrThrow(_cursor, "in_kg");
          final int _cursorIndexOfNfsoKg = CursorUtil.getColumnIndexOrThrow(_cursor, "nfso_kg");
          final int _cursorIndexOfIsNewKg = CursorUtil.getColumnIndexOrThrow(_cursor, "is_new_kg");
          final int _cursorIndexOfPriceUz = CursorUtil.getColumnIndexOrThrow(_cursor, "price_uz");
          final int _cursorIndexOfPvUz = CursorUtil.getColumnIndexOrThrow(_cursor, "pv_uz");
          final int _cursorIndexOfDeltaUz = CursorUtil.getColumnIndexOrThrow(_cursor, "delta_uz");
          final int _cursorIndexOfPresentUz = CursorUtil.getColumnIndexOrThrow(_cursor, "present_uz");
          final int _cursorIndexOfSaleUz = CursorUtil.getColumnIndexOrThrow(_cursor, "sale_uz");
          final int _cursorIndexOfInUz = CursorUtil.getColumnIndexOrThrow(_cursor, "in_uz");
          final int _cursorIndexOfNfsoUz = CursorUtil.getColumnIndexOrThrow(_cursor, "nfso_uz");
          final int _cursorIndexOfIsNewUz = CursorUtil.getColumnIndexOrThrow(_cursor, "is_new_uz");
          final int _cursorIndexOfPriceGe = CursorUtil.getColumnIndexOrThrow(_cursor, "price_ge");
          final int _cursorIndexOfPvGe = CursorUtil.getColumnIndexOrThrow(_cursor, "pv_ge");
          final int _cursorIndexOfDeltaGe = CursorUtil.getColumnIndexOrThrow(_cursor, "delta_ge");
          final int _cursorIndexOfPresentGe = CursorUtil.getColumnIndexOrThrow(_cursor, "present_ge");
          final int _cursorIndexOfSaleGe = CursorUtil.getColumnIndexOrThrow(_cursor, "sale_ge");
          final int _cursorIndexOfInGe = CursorUtil.getColumnIndexOrThrow(_cursor, "in_ge");
          final int _cursorIndexOfNfsoGe = CursorUtil.getColumnIndexOrThrow(_cursor, "nfso_ge");
          final int _cursorIndexOfIsNewGe = CursorUtil.getColumnIndexOrThrow(_cursor, "is_new_ge");
          final int _cursorIndexOfPriceMd = CursorUtil.getColumnIndexOrThrow(_cursor, "price_md");
          final int _cursorIndexOfPvMd = CursorUtil.getColumnIndexOrThrow(_cursor, "pv_md");
          final int _cursorIndexOfDeltaMd = CursorUtil.getColumnIndexOrThrow(_cursor, "delta_md");
          final int _cursorIndexOfPresentMd = CursorUtil.getColumnIndexOrThrow(_cursor, "present_md");
          final int _cursorIndexOfSaleMd = CursorUtil.getColumnIndexOrThrow(_cursor, "sale_md");
          final int _cursorIndexOfInMd = CursorUtil.getColumnIndexOrThrow(_cursor, "in_md");
          final int _cursorIndexOfNfsoMd = CursorUtil.getColumnIndexOrThrow(_cursor, "nfso_md");
          final int _cursorIndexOfIsNewMd = CursorUtil.getColumnIndexOrThrow(_cursor, "is_new_md");
          final int _cursorIndexOfIsNewAb = CursorUtil.getColumnIndexOrThrow(_cursor, "is_new_ab");
          final int _cursorIndexOfEnhancedFormula = CursorUtil.getColumnIndexOrThrow(_cursor, "enhanced_formula");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfSubcategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "subcategory_id");
          final int _cursorIndexOfValueTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "value_title");
          final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final Product[] _result = new Product[_cursor.getCount()];
          int _index = 0;
          while(_cursor.moveToNext()) {
            final int _tmpRating;
            // rating, id, pv, price and the boolean flags are primitive and are read without an
            // isNull check.
            _tmpRating = _cursor.getInt(_cursorIndexOfRating);
            final ArrayList<Integer> _tmpIcons;
            final String _tmpIcons_s;
            if (_cursor.isNull(_cursorIndexOfIcons)) {
              _tmpIcons_s = null;
            } else {
              _tmpIcons_s = _cursor.getString(_cursorIndexOfIcons);
            }
            // icons and comment_id are rebuilt from their stored text by Converters.getIntArray.
            _tmpIcons = Converters.getIntArray(_tmpIcons_s);
            final ArrayList<Integer> _tmpCommentId;
            final String _tmpCommentId_s;
            if (_cursor.isNull(_cursorIndexOfCommentId)) {
              _tmpCommentId_s = null;
            } else {
              _tmpCommentId_s = _cursor.getString(_cursorIndexOfCommentId);
            }
            _tmpCommentId = Converters.getIntArray(_tmpCommentId_s);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final float _tmpPv;
            // getFloat narrows the stored double back to the float that was bound.
            _tmpPv = _cursor.getFloat(_cursorIndexOfPv);
            final boolean _tmpAvailablility;
            // Any nonzero value reads as true; the adapter only ever writes 0 or 1.
            _tmpAvailablility = _cursor.getInt(_cursorIndexOfAvailablility) != 0;
            final boolean _tmpNotForSaleOnline;
            _tmpNotForSaleOnline = _cursor.getInt(_cursorIndexOfNotForSaleOnline) != 0;
            final float _tmpPrice;
            _tmpPrice = _cursor.getFloat(_cursorIndexOfPrice);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final Product.Label _tmpLabel;
            // The stored int goes back through Converters.getProductLabel; the column is read with
            // getInt without an isNull check.
            _tmpLabel = Converters.getProductLabel(_cursor.getInt(_cursorIndexOfLabel));
            final ArrayList<Product.Icon2> _tmpIcons2;
            final String _tmpIcons2_s;
            if (_cursor.isNull(_cursorIndexOfIcons2)) {
              _tmpIcons2_s = null;
            } else {
              _tmpIcons2_s = _cursor.getString(_cursorIndexOfIcons2);
            }
            // icons2 is rebuilt by Converters.getProductIcon2Array.
            _tmpIcons2 = Converters.getProductIcon2Array(_tmpIcons2_s);
            final String _tmpPreparing;
            if (_cursor.isNull(_cursorIndexOfPreparing)) {
              _tmpPreparing = null;
            } else {
              _tmpPreparing = _cursor.getString(_cursorIndexOfPreparing);
            }
            final String _tmpPreviewImageUrl;
            if (_cursor.isNull(_cursorIndexOfPreviewImageUrl)) {
              _tmpPreviewImageUrl = null;
            } else {
              _tmpPreviewImageUrl = _cursor.getString(_cursorIndexOfPreviewImageUrl);
            }
            final ArrayList<String> _tmpIconUrls;
            final String _tmpIconUrls_s;
            if (_cursor.isNull(_cursorIndexOfIconUrls)) {
              _tmpIconUrls_s = null;
            } else {
              _tmpIconUrls_s = _cursor.getString(_cursorIndexOfIconUrls);
            }
            // icon_urls is rebuilt by the string-list converter.
            _tmpIconUrls = Converters.getStringArray(_tmpIconUrls_s);
            final String _tmpDescription3;
            if (_cursor.isNull(_cursorIndexOfDescription3)) {
              _tmpDescription3 = null;
            } else {
              _tmpDescription3 = _cursor.getString(_cursorIndexOfDescription3);
            }
            final String _tmpBenefits;
            if (_cursor.isNull(_cursorIndexOfBenefits)) {
              _tmpBenefits = null;
            } else {
              _tmpBenefits = _cursor.getString(_cursorIndexOfBenefits);
            }
            final String _tmpConsist;
            if (_cursor.isNull(_cursorIndexOfConsist)) {
              _tmpConsist = null;
            } else {
              _tmpConsist = _cursor.getString(_cursorIndexOfConsist);
            }
            final String _tmpUrl;
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _tmpUrl = null;
            } else {
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            }
            final String _tmpDescriptionColorText;
            if (_cursor.isNull(_cursorIndexOfDescriptionColorText)) {
              _tmpDescriptionColorText = null;
            } else {
              _tmpDescriptionColorText = _cursor.getString(_cursorIndexOfDescriptionColorText);
            }
            final String _tmpBigImageUrl;
            if (_cursor.isNull(_cursorIndexOfBigImageUrl)) {
              _tmpBigImageUrl = null;
            } else {
              _tmpBigImageUrl = _cursor.getString(_cursorIndexOfBigImageUrl);
            }
            // Regional prices keep NULL as null, so a product without a ru price gets a null
            // price_ru rather than 0.
            final Float _tmpPriceRu;
            if (_cursor.isNull(_cursorIndexOfPriceRu)) {
              _tmpPriceRu = null;
            } else {
              _tmpPriceRu = _cursor.getFloat(_cursorIndexOfPriceRu);
            }
            final Float _tmpPvRu;
            if (_cursor.isNull(_cursorIndexOfPvRu)) {
              _tmpPvRu = null;
            } else {
              _tmpPvRu = _cursor.getFloat(_cursorIndexOfPvRu);
            }
            final Float _tmpDeltaRu;
            if (_cursor.isNull(_cursorIndexOfDeltaRu)) {
              _tmpDeltaRu = null;
            } else {
              _tmpDeltaRu = _cursor.getFloat(_cursorIndexOfDeltaRu);
            }
            final boolean _tmpPresentRu;
            // The five ru flags come back as plain booleans.
            _tmpPresentRu = _cursor.getInt(_cursorIndexOfPresentRu) != 0;
            final boolean _tmpSaleRu;
            _tmpSaleRu = _cursor.getInt(_cursorIndexOfSaleRu) != 0;
            final boolean _tmpInRu;
            _tmpInRu = _cursor.getInt(_cursorIndexOfInRu) != 0;
            final boolean _tmpNfsoRu;
            _tmpNfsoRu = _cursor.getInt(_cursorIndexOfNfsoRu) != 0;
            final boolean _tmpIsNewRu;
            _tmpIsNewRu = _cursor.getInt(_cursorIndexOfIsNewRu) != 0;
            // kz block, read in the same order in which it was bound.
            final Float _tmpPriceKz;
            if (_cursor.isNull(_cursorIndexOfPriceKz)) {
              _tmpPriceKz = null;
            } else {
              _tmpPriceKz = _cursor.getFloat(_cursorIndexOfPriceKz);
            }
            final Float _tmpPvKz;
            if (_cursor.isNull(_cursorIndexOfPvKz)) {
              _tmpPvKz = null;
            } else {
              _tmpPvKz = _cursor.getFloat(_cursorIndexOfPvKz);
            }
            final Float _tmpDeltaKz;
            if (_cursor.isNull(_cursorIndexOfDeltaKz)) {
              _tmpDeltaKz = null;
            } else {
              _tmpDeltaKz = _cursor.getFloat(_cursorIndexOfDeltaKz);
            }
            final boolean _tmpPresentKz;
            _tmpPresentKz = _cursor.getInt(_cursorIndexOfPresentKz) != 0;
            final boolean _tmpSaleKz;
            _tmpSaleKz = _cursor.getInt(_cursorIndexOfSaleKz) != 0;
            final boolean _tmpInKz;
            _tmpInKz = _cursor.getInt(_cursorIndexOfInKz) != 0;
            final boolean _tmpNfsoKz;
            _tmpNfsoKz = _cursor.getInt(_cursorIndexOfNfsoKz) != 0;
            final boolean _tmpIsNewKz;
            _tmpIsNewKz = _cursor.getInt(_cursorIndexOfIsNewKz) != 0;
            // ua block.
            final Float _tmpPriceUa;
            if (_cursor.isNull(_cursorIndexOfPriceUa)) {
              _tmpPriceUa = null;
            } else {
              _tmpPriceUa = _cursor.getFloat(_cursorIndexOfPriceUa);
            }
            final Float _tmpPvUa;
            if (_cursor.isNull(_cursorIndexOfPvUa)) {
              _tmpPvUa = null;
            } else {
              _tmpPvUa = _cursor.getFloat(_cursorIndexOfPvUa);
            }
            final Float _tmpDeltaUa;
            if (_cursor.isNull(_cursorIndexOfDeltaUa)) {
              _tmpDeltaUa = null;
            } else {
              _tmpDeltaUa = _cursor.getFloat(_cursorIndexOfDeltaUa);
            }
            final boolean _tmpPresentUa;
            _tmpPresentUa = _cursor.getInt(_cursorIndexOfPresentUa) != 0;
            final boolean _tmpSaleUa;
            _tmpSaleUa = _cursor.getInt(_cursorIndexOfSaleUa) != 0;
            final boolean _tmpInUa;
            _tmpInUa = _cursor.getInt(_cursorIndexOfInUa) != 0;
            final boolean _tmpNfsoUa;
            _tmpNfsoUa = _cursor.getInt(_cursorIndexOfNfsoUa) != 0;
            final boolean _tmpIsNewUa;
            _tmpIsNewUa = _cursor.getInt(_cursorIndexOfIsNewUa) != 0;
            // by block.
            final Float _tmpPriceBy;
            if (_cursor.isNull(_cursorIndexOfPriceBy)) {
              _tmpPriceBy = null;
            } else {
              _tmpPriceBy = _cursor.getFloat(_cursorIndexOfPriceBy);
            }
            final Float _tmpPvBy;
            if (_cursor.isNull(_cursorIndexOfPvBy)) {
              _tmpPvBy = null;
            } else {
              _tmpPvBy = _cursor.getFloat(_cursorIndexOfPvBy);
            }
            final Float _tmpDeltaBy;
            if (_cursor.isNull(_cursorIndexOfDeltaBy)) {
              _tmpDeltaBy = null;
            } else {
              _tmpDeltaBy = _cursor.getFloat(_cursorIndexOfDeltaBy);
            }
            final boolean _tmpPresentBy;
            _tmpPresentBy = _cursor.getInt(_cursorIndexOfPresentBy) != 0;
            final boolean _tmpSaleBy;
            _tmpSaleBy = _cursor.getInt(_cursorIndexOfSaleBy) != 0;
            final boolean _tmpInBy;
            _tmpInBy = _cursor.getInt(_cursorIndexOfInBy) != 0;
            final boolean _tmpNfsoBy;
            _tmpNfsoBy = _cursor.getInt(_cursorIndexOfNfsoBy) != 0;
            final boolean _tmpIsNewBy;
            _tmpIsNewBy = _cursor.getInt(_cursorIndexOfIsNewBy) != 0;
            // kg block.
            final Float _tmpPriceKg;
            if (_cursor.isNull(_cursorIndexOfPriceKg)) {
              _tmpPriceKg = null;
            } else {
              _tmpPriceKg = _cursor.getFloat(_cursorIndexOfPriceKg);
            }
            final Float _tmpPvKg;
            if (_cursor.isNull(_cursorIndexOfPvKg)) {
              _tmpPvKg = null;
            } else {
              _tmpPvKg = _cursor.getFloat(_cursorIndexOfPvKg);
            }
            final Float _tmpDeltaKg;
            if (_cursor.isNull(_cursorIndexOfDeltaKg)) {
              _tmpDeltaKg = null;
            } else {
              _tmpDeltaKg = _cursor.getFloat(_cursorIndexOfDeltaKg);
            }
            final boolean _tmpPresentKg;
            _tmpPresentKg = _cursor.getInt(_cursorIndexOfPresentKg) != 0;
            final boolean _tmpSaleKg;
            _tmpSaleKg = _cursor.getInt(_cursorIndexOfSaleKg) != 0;
            final boolean _tmpInKg;
            _tmpInKg = _cursor.getInt(_cursorIndexOfInKg) != 0;
            final boolean _tmpNfsoKg;
            _tmpNfsoKg = _cursor.getInt(_cursorIndexOfNfsoKg) != 0;
            final boolean _tmpIsNewKg;
            _tmpIsNewKg = _cursor.getInt(_cursorIndexOfIsNewKg) != 0;
            // uz block.
            final Float _tmpPriceUz;
            if (_cursor.isNull(_cursorIndexOfPriceUz)) {
              _tmpPriceUz = null;
            } else {
              _tmpPriceUz = _cursor.getFloat(_cursorIndexOfPriceUz);
            }
            final Float _tmpPvUz;
            if (_cursor.isNull(_cursorIndexOfPvUz)) {
              _tmpPvUz = null;
            } else {
              _tmpPvUz = _cursor.getFloat(_cursorIndexOfPvUz);
            }
            final Float _tmpDeltaUz;
            if (_cursor.isNull(_cursorIndexOfDeltaUz)) {
              _tmpDeltaUz = null;
            } else {
              _tmpDeltaUz = _cursor.getFloat(_cursorIndexOfDeltaUz);
            }
            final boolean _tmpPresentUz;
            _tmpPresentUz = _cursor.getInt(_cursorIndexOfPresentUz) != 0;
            final boolean _tmpSaleUz;
            _tmpSaleUz = _cursor.getInt(_cursorIndexOfSaleUz) != 0;
            final boolean _tmpInUz;
            _tmpInUz = _cursor.getInt(_cursorIndexOfInUz) != 0;
            final boolean _tmpNfsoUz;
            _tmpNfsoUz = _cursor.getInt(_cursorIndexOfNfsoUz) != 0;
            final boolean _tmpIsNewUz;
            _tmpIsNewUz = _cursor.getInt(_cursorIndexOfIsNewUz) != 0;
            // ge block.
            final Float _tmpPriceGe;
            if (_cursor.isNull(_cursorIndexOfPriceGe)) {
              _tmpPriceGe = null;
            } else {
              _tmpPriceGe = _cursor.getFloat(_cursorIndexOfPriceGe);
            }
            final Float _tmpPvGe;
            if (_cursor.isNull(_cursorIndexOfPvGe)) {
              _tmpPvGe = null;
            } else {
              _tmpPvGe = _cursor.getFloat(_cursorIndexOfPvGe);
            }
            final Float _tmpDeltaGe;
            if (_cursor.isNull(_cursorIndexOfDeltaGe)) {
              _tmpDeltaGe = null;
            } else {
              _tmpDeltaGe = _cursor.getFloat(_cursorIndexOfDeltaGe);
            }
            final boolean _tmpPresentGe;
            _tmpPresentGe = _cursor.getInt(_cursorIndexOfPresentGe) != 0;
            final boolean _tmpSaleGe;
            _tmpSaleGe = _cursor.getInt(_cursorIndexOfSaleGe) != 0;
            final boolean _tmpInGe;
            _tmpInGe = _cursor.getInt(_cursorIndexOfInGe) != 0;
            final boolean _tmpNfsoGe;
            _tmpNfsoGe = _cursor.getInt(_cursorIndexOfNfsoGe) != 0;
            final boolean _tmpIsNewGe;
            _tmpIsNewGe = _cursor.getInt(_cursorIndexOfIsNewGe) != 0;
            // md block, the last of the regional blocks.
            final Float _tmpPriceMd;
            if (_cursor.isNull(_cursorIndexOfPriceMd)) {
              _tmpPriceMd = null;
            } else {
              _tmpPriceMd = _cursor.getFloat(_cursorIndexOfPriceMd);
            }
            final Float _tmpPvMd;
            if (_cursor.isNull(_cursorIndexOfPvMd)) {
              _tmpPvMd = null;
            } else {
              _tmpPvMd = _cursor.getFloat(_cursorIndexOfPvMd);
            }
            final Float _tmpDeltaMd;
            if (_cursor.isNull(_cursorIndexOfDeltaMd)) {
              _tmpDeltaMd = null;
            } else {
              _tmpDeltaMd = _cursor.getFloat(_cursorIndexOfDeltaMd);
            }
            final boolean _tmpPresentMd;
            _tmpPresentMd = _cursor.getInt(_cursorIndexOfPresentMd) != 0;
            final boolean _tmpSaleMd;
            _tmpSaleMd = _cursor.getInt(_cursorIndexOfSaleMd) != 0;
            final boolean _tmpInMd;
            _tmpInMd = _cursor.getInt(_cursorIndexOfInMd) != 0;
            final boolean _tmpNfsoMd;
            _tmpNfsoMd = _cursor.getInt(_cursorIndexOfNfsoMd) != 0;
            final boolean _tmpIsNewMd;
            _tmpIsNewMd = _cursor.getInt(_cursorIndexOfIsNewMd) != 0;
            // is_new_ab and enhanced_formula, the two flags after the regional blocks.
            final boolean _tmpIsNewAb;
            _tmpIsNewAb = _cursor.getInt(_cursorIndexOfIsNewAb) != 0;
            final boolean _tmpEnhancedFormula;
            _tmpEnhancedFormula = _cursor.getInt(_cursorIndexOfEnhancedFormula) != 0;
            final Product.Group _tmpGroup;
            // The group is null only when all six group columns are NULL.
            if (_cursor.isNull(_cursorIndexOfValueTitle) && _cursor.isNull(_cursorIndexOfImage) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfValue) && _cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroup = null;
            } else {
              // Once at least one group column is set, the group is built, and each of its strings
              // may still be null.
              final String _tmpGroupValueTitle;
              if (_cursor.isNull(_cursorIndexOfValueTitle)) {
                _tmpGroupValueTitle = null;
              } else {
                _tmpGroupValueTitle = _cursor.getString(_cursorIndexOfValueTitle);
              }
              final String _tmpGroupImage;
              if (_cursor.isNull(_cursorIndexOfImage)) {
                _tmpGroupImage = null;
              } else {
                _tmpGroupImage = _cursor.getString(_cursorIndexOfImage);
              }
              final String _tmpGroupType;
              if (_cursor.isNull(_cursorIndexOfType)) {
                _tmpGroupType = null;
              } else {
                _tmpGroupType = _cursor.getString(_cursorIndexOfType);
              }
              final String _tmpGroupName;
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpGroupName = null;
              } else {
                _tmpGroupName = _cursor.getString(_cursorIndexOfName);
              }
              final String _tmpGroupValue;
              if (_cursor.isNull(_cursorIndexOfValue)) {
                _tmpGroupValue = null;
              } else {
                _tmpGroupValue = _cursor.getString(_cursorIndexOfValue);
              }
              final int _tmpGroupGroupId;
              // group_id is read with getInt without an isNull check; for a group written by the
              // adapter it is never NULL.
              _tmpGroupGroupId = _cursor.getInt(_cursorIndexOfGroupId);
              _tmpGroup = new Product.Group(_tmpGroupValueTitle,_tmpGroupImage,_tmpGroupType,_tmpGroupName,_tmpGroupValue,_tmpGroupGroupId);
            }
            // Constructor arguments follow the insert column order from rating to
            // enhanced_formula, then the group. category_id, subcategory_id and list_order are not
            // arguments and are set below.
            final Product _item = new Product(_tmpRating,_tmpIcons,_tmpCommentId,_tmpId,_tmpPv,_tmpAvailablility,_tmpNotForSaleOnline,_tmpPrice,_tmpTitle,_tmpLabel,_tmpIcons2,_tmpPreparing,_tmpPreviewImageUrl,_tmpIconUrls,_tmpDescription3,_tmpBenefits,_tmpConsist,_tmpUrl,_tmpDescriptionColorText,_tmpBigImageUrl,_tmpPriceRu,_tmpPvRu,_tmpDeltaRu,_tmpPresentRu,_tmpSaleRu,_tmpInRu,_tmpNfsoRu,_tmpIsNewRu,_tmpPriceKz,_tmpPvKz,_tmpDeltaKz,_tmpPresentKz,_tmpSaleKz,_tmpInKz,_tmpNfsoKz,_tmpIsNewKz,_tmpPriceUa,_tmpPvUa,_tmpDeltaUa,_tmpPresentUa,_tmpSaleUa,_tmpInUa,_tmpNfsoUa,_tmpIsNewUa,_tmpPriceBy,_tmpPvBy,_tmpDeltaBy,_tmpPresentBy,_tmpSaleBy,_tmpInBy,_tmpNfsoBy,_tmpIsNewBy,_tmpPriceKg,_tmpPvKg,_tmpDeltaKg,_tmpPresentKg,_tmpSaleKg,_tmpInKg,_tmpNfsoKg,_tmpIsNewKg,_tmpPriceUz,_tmpPvUz,_tmpDeltaUz,_tmpPresentUz,_tmpSaleUz,_tmpInUz,_tmpNfsoUz,_tmpIsNewUz,_tmpPriceGe,_tmpPvGe,_tmpDeltaGe,_tmpPresentGe,_tmpSaleGe,_tmpInGe,_tmpNfsoGe,_tmpIsNewGe,_tmpPriceMd,_tmpPvMd,_tmpDeltaMd,_tmpPresentMd,_tmpSaleMd,_tmpInMd,_tmpNfsoMd,_tmpIsNewMd,_tmpIsNewAb,_tmpEnhancedFormula,_tmpGroup);
            final Integer _tmpCategoryId;
            if (_cursor.isNull(_cursorIndexOfCategoryId)) {
              _tmpCategoryId = null;
            } else {
              _tmpCategoryId = _cursor.getInt(_cursorIndexOfCategoryId);
            }
            // category_id and subcategory_id keep NULL as null, matching a product that no
            // category or subcategory linked.
            _item.category_id = _tmpCategoryId;
            final Integer _tmpSubcategoryId;
            if (_cursor.isNull(_cursorIndexOfSubcategoryId)) {
              _tmpSubcategoryId = null;
            } else {
              _tmpSubcategoryId = _cursor.getInt(_cursorIndexOfSubcategoryId);
            }
            _item.subcategory_id = _tmpSubcategoryId;
            // The stored list_order, so a product written back keeps its place.
            _item.list_order = _cursor.getInt(_cursorIndexOfListOrder);
            _result[_index] = _item;
            _index ++;
          }
          // Products come out in list_order order, which for imported rows is the order
          // insertProducts received them in.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Gives the pooled query back when the Callable is garbage-collected.
        _statement.release();
      }
    });
  }

  // Tells Room that this DAO needs no provided type-converter instances; here Converters is used
  // only through its static methods.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
