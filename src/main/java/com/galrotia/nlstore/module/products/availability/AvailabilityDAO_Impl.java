/*
 * Stores and reads product availability rows in a Room table named availability, flattening each
 * ProductAvailable's optional Discount into two nullable columns. Writes go through a reusable
 * insertion adapter and a shared DELETE statement, and each is wrapped in its own transaction.
 * Reads return LiveData built by the invalidation tracker, so observers get a freshly built array
 * whenever the table changes. The column order in the insert query, the bind indices and the
 * cursor column names must stay in step with each other.
 */
package com.galrotia.nlstore.module.products.availability;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class AvailabilityDAO_Impl extends AvailabilityDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ProductAvailable> __insertionAdapterOfProductAvailable;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public AvailabilityDAO_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // The adapter is reused for every insert; with INSERT OR REPLACE, a row that collides with an
    // existing one on a unique or primary key overwrites it instead of failing the batch.
    this.__insertionAdapterOfProductAvailable = new EntityInsertionAdapter<ProductAvailable>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `availability` (`pr_av_id`,`status`,`message`,`discount_id`,`discount_percent`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final ProductAvailable value) {
        // Bind indices are 1-based and follow the column list in createQuery: 1 id, 2 status, 3
        // message, 4 discount id, 5 discount percent.
        stmt.bindLong(1, value.id);
        if (value.status == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.status);
        }
        if (value.message == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.message);
        }
        // A null Discount and a Discount whose two fields are both null store the same pair of
        // NULL columns, and get() reads either one back as a null discount.
        final ProductAvailable.Discount _tmpDiscount = value.discount;
        if (_tmpDiscount != null) {
          if (_tmpDiscount.id == null) {
            stmt.bindNull(4);
          } else {
            stmt.bindString(4, _tmpDiscount.id);
          }
          if (_tmpDiscount.percent == null) {
            stmt.bindNull(5);
          } else {
            stmt.bindLong(5, _tmpDiscount.percent);
          }
        } else {
          stmt.bindNull(4);
          stmt.bindNull(5);
        }
      }
    };
    // The DELETE is compiled once and shared, so clear() must acquire it and then release it for
    // later calls to reuse it.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM availability";
        return _query;
      }
    };
  }

  @Override
  void insert(final ProductAvailable[] availability) {
    __db.assertNotSuspendingTransaction();
    // All rows go in one transaction, so an exception partway through rolls back the whole batch;
    // setTransactionSuccessful is reached only if every row was written.
    __db.beginTransaction();
    try {
      __insertionAdapterOfProductAvailable.insert(availability);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // The release in the outer finally runs even when the delete or the transaction throws, so the
    // shared statement is always handed back.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public LiveData<ProductAvailable[]> get() {
    final String _sql = "SELECT * FROM availability";
    // The query has no placeholders, so zero bind arguments are reserved.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Passing false means the query is not forced into a transaction; the callable runs again on
    // each invalidation of the availability table while the LiveData is active.
    return __db.getInvalidationTracker().createLiveData(new String[]{"availability"}, false, new Callable<ProductAvailable[]>() {
      @Override
      public ProductAvailable[] call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "pr_av_id");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
          final int _cursorIndexOfDiscountId = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_id");
          final int _cursorIndexOfDiscountPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_percent");
          // The array is sized from the row count up front, and _index fills it in cursor order.
          final ProductAvailable[] _result = new ProductAvailable[_cursor.getCount()];
          int _index = 0;
          while(_cursor.moveToNext()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final String _tmpMessage;
            if (_cursor.isNull(_cursorIndexOfMessage)) {
              _tmpMessage = null;
            } else {
              _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
            }
            final ProductAvailable.Discount _tmpDiscount;
            // A Discount is built only when at least one of its columns is non-null; for example,
            // discount_id "A" with a NULL percent gives Discount("A", null).
            if (_cursor.isNull(_cursorIndexOfDiscountId) && _cursor.isNull(_cursorIndexOfDiscountPercent)) {
              _tmpDiscount = null;
            } else {
              final String _tmpDiscountId;
              if (_cursor.isNull(_cursorIndexOfDiscountId)) {
                _tmpDiscountId = null;
              } else {
                _tmpDiscountId = _cursor.getString(_cursorIndexOfDiscountId);
              }
              final Integer _tmpDiscountPercent;
              if (_cursor.isNull(_cursorIndexOfDiscountPercent)) {
                _tmpDiscountPercent = null;
              } else {
                _tmpDiscountPercent = _cursor.getInt(_cursorIndexOfDiscountPercent);
              }
              _tmpDiscount = new ProductAvailable.Discount(_tmpDiscountId,_tmpDiscountPercent);
            }
            _result[_index] = new ProductAvailable(_tmpId,_tmpStatus,_tmpMessage,_tmpDiscount);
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

  /**
   * The list is empty because this entity needs no type converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
