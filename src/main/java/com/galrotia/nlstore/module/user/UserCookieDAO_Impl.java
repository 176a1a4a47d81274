/*
 * Implements UserCookieDAO on Room for the user_cookie table, whose rows hold a user_id, a
 * user_name and a cookie string. save() writes one row through a reusable insertion adapter.
 * delete() removes rows by user_id using a shared prepared statement. get_all() reads every row
 * back into UserCookie objects. Each method runs synchronously on the calling thread, and each
 * write is wrapped in its own transaction.
 */
package com.galrotia.nlstore.module.user;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UserCookieDAO_Impl extends UserCookieDAO {
  // Database that every query and transaction below runs on; the adapter and shared statement are
  // bound to the same instance.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<UserCookie> __insertionAdapterOfUserCookie;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public UserCookieDAO_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserCookie = new EntityInsertionAdapter<UserCookie>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE makes an insert that conflicts on a unique or primary key replace the
        // existing row instead of throwing.
        return "INSERT OR REPLACE INTO `user_cookie` (`user_id`,`user_name`,`cookie`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final UserCookie value) {
        // The placeholders are numbered 1 to 3 in the column order of the INSERT, so the fields
        // must be bound in that order; null fields are bound as SQL NULL.
        if (value.user_id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.user_id);
        }
        if (value.user_name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.user_name);
        }
        if (value.cookie == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.cookie);
        }
      }
    };
    // The statement is compiled once and handed out by acquire(); it must be given back with
    // release() before it can be reused.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM user_cookie WHERE user_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void save(final UserCookie user_cookie) {
    // The insert and its commit share one transaction; if insert throws, setTransactionSuccessful
    // is skipped and endTransaction rolls back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserCookie.insert(user_cookie);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String user_id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    // A null id is bound as NULL, and because "user_id = NULL" is never true in SQL, delete(null)
    // removes no rows.
    if (user_id == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, user_id);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Release sits in the outer finally, so the shared statement is returned even when the
      // delete or the transaction throws.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public List<UserCookie> get_all() {
    final String _sql = "SELECT * FROM user_cookie";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are looked up once per query and throw if the table lacks a column; they
      // are then reused for every row.
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
      final int _cursorIndexOfCookie = CursorUtil.getColumnIndexOrThrow(_cursor, "cookie");
      // The list is presized to the row count, and an empty table yields an empty list rather than
      // null.
      final List<UserCookie> _result = new ArrayList<UserCookie>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final UserCookie _item;
        final String _tmpUser_id;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUser_id = null;
        } else {
          _tmpUser_id = _cursor.getString(_cursorIndexOfUserId);
        }
        final String _tmpUser_name;
        if (_cursor.isNull(_cursorIndexOfUserName)) {
          _tmpUser_name = null;
        } else {
          _tmpUser_name = _cursor.getString(_cursorIndexOfUserName);
        }
        final String _tmpCookie;
        if (_cursor.isNull(_cursorIndexOfCookie)) {
          _tmpCookie = null;
        } else {
          _tmpCookie = _cursor.getString(_cursorIndexOfCookie);
        }
        _item = new UserCookie(_tmpUser_id,_tmpUser_name,_tmpCookie);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query object released even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
