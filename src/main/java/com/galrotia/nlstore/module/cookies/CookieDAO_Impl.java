/*
 * Implements the cookie DAO over Room's SQLite API for one cookies table with six columns: name,
 * value, domain, path and two flags. Writes go through an insert adapter and a shared delete
 * statement, both built once in the constructor, and each write runs inside a transaction. Reads
 * build CookieEntity objects row by row from a cursor. The two nullable Boolean flags are stored
 * as 1 or 0, with null kept as SQL NULL, and are read back the same way.
 */
package com.galrotia.nlstore.module.cookies;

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
public final class CookieDAO_Impl extends CookieDAO {
    private final RoomDatabase __db;

    // Compiles the insert once and binds each CookieEntity to it; every intsertCookies call reuses
    // it.
    private final EntityInsertionAdapter<CookieEntity> __insertionAdapterOfCookieEntity;

    // Reusable compiled DELETE that empties the table; it has to be acquired before each use and
    // released after.
    private final SharedSQLiteStatement __preparedStmtOfDeleteCookies;

    public CookieDAO_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCookieEntity = new EntityInsertionAdapter<CookieEntity>(__db) {
            @Override
            protected String createQuery() {
                // OR REPLACE makes a row that clashes with an existing key or unique constraint
                // overwrite that row instead of failing the insert.
                return "INSERT OR REPLACE INTO `cookies` (`name`,`value`,`domain`,`path`,`http`,`secure`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            protected void bind(final SupportSQLiteStatement stmt, final CookieEntity value) {
                // Placeholders are numbered from 1 in the column order of the query above; each
                // nullable string is bound as NULL or as text.
                if (value.name == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.name);
                }
                if (value.value == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.value);
                }
                if (value.domain == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.domain);
                }
                if (value.path == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.path);
                }
                // Converts the Boolean to 1, 0 or null so that SQLite can hold it: true binds 1
                // and false binds 0.
                final Integer _tmp;
                if (value.http == null) {
                    _tmp = null;
                } else {
                    _tmp = value.http ? 1 : 0;
                }
                if (_tmp == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, _tmp);
                }
                final Integer _tmp_1;
                if (value.secure == null) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = value.secure ? 1 : 0;
                }
                if (_tmp_1 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, _tmp_1);
                }
            }
        };
        this.__preparedStmtOfDeleteCookies = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM cookies";
                return _query;
            }
        };
    }

    @Override
    public void intsertCookies(final List<CookieEntity> cookies) {
        // Room check that throws if this blocking method runs while a suspending transaction is
        // open.
        __db.assertNotSuspendingTransaction();
        // All rows go in one transaction: if any insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every row of the list.
        __db.beginTransaction();
        try {
            __insertionAdapterOfCookieEntity.insert(cookies);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteCookies() {
        __db.assertNotSuspendingTransaction();
        // Borrows the shared statement; the outer finally returns it even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCookies.acquire();
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfDeleteCookies.release(_stmt);
        }
    }

    @Override
    public List<CookieEntity> getCookies() {
        final String _sql = "SELECT * FROM cookies";
        // Takes a pooled query object with zero bind arguments; the finally below releases it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // false means the cursor is used directly rather than copied, and null means no
        // cancellation signal is passed.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, and the lookup throws if a column is
            // missing, so a schema mismatch fails before any row is read.
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
            final int _cursorIndexOfDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "domain");
            final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
            final int _cursorIndexOfHttp = CursorUtil.getColumnIndexOrThrow(_cursor, "http");
            final int _cursorIndexOfSecure = CursorUtil.getColumnIndexOrThrow(_cursor, "secure");
            // Presized to the row count; an empty table gives an empty list, never null.
            final List<CookieEntity> _result = new ArrayList<CookieEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final CookieEntity _item;
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final String _tmpValue;
                if (_cursor.isNull(_cursorIndexOfValue)) {
                    _tmpValue = null;
                } else {
                    _tmpValue = _cursor.getString(_cursorIndexOfValue);
                }
                final String _tmpDomain;
                if (_cursor.isNull(_cursorIndexOfDomain)) {
                    _tmpDomain = null;
                } else {
                    _tmpDomain = _cursor.getString(_cursorIndexOfDomain);
                }
                final String _tmpPath;
                if (_cursor.isNull(_cursorIndexOfPath)) {
                    _tmpPath = null;
                } else {
                    _tmpPath = _cursor.getString(_cursorIndexOfPath);
                }
                final Boolean _tmpHttp;
                final Integer _tmp;
                if (_cursor.isNull(_cursorIndexOfHttp)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(_cursorIndexOfHttp);
                }
                // Any nonzero integer reads back as true, zero as false and NULL as null.
                if (_tmp == null) {
                    _tmpHttp = null;
                } else {
                    _tmpHttp = _tmp != 0;
                }
                final Boolean _tmpSecure;
                final Integer _tmp_1;
                if (_cursor.isNull(_cursorIndexOfSecure)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getInt(_cursorIndexOfSecure);
                }
                if (_tmp_1 == null) {
                    _tmpSecure = null;
                } else {
                    _tmpSecure = _tmp_1 != 0;
                }
                _item = new CookieEntity(_tmpName,_tmpValue,_tmpDomain,_tmpPath,_tmpHttp,_tmpSecure);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query released even when mapping a row throws.
            _cursor.close();
            _statement.release();
        }
    }

    // No type converters are needed, because the Boolean conversion is done inline above.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
