/*
 * Stores and reads rows of the analytics_item table for AnalyticsDao, turning each AnalyticsEntity
 * into eleven columns and back, with dates kept as strings through DateConverters. Each of the six
 * DAO methods checks that no suspending transaction is active, then does its work inside its own
 * transaction on the shared RoomDatabase. Writes use four objects built once in the constructor
 * and then reused: an insert adapter, an update-by-id adapter, a statement that adds revenue into
 * one matching row, and a delete-by-status statement. The two read methods select rows by
 * sendStatus, either alone or together with a count threshold or a cutoff date, and rebuild an
 * entity from each cursor row.
 */
package com.almedex.fadskit.sdk.analytics.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public final class AnalyticsDao_Impl implements AnalyticsDao {
    /**
     * Database that every method opens and ends its transactions on; the adapters and shared
     * statements below are bound to it.
     */
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<AnalyticsEntity> __insertionAdapterOfAnalyticsEntity;

    private final EntityDeletionOrUpdateAdapter<AnalyticsEntity> __updateAdapterOfAnalyticsEntity;

    /**
     * One reusable statement: acquire hands it out, and release must follow so the next call can
     * take it again.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateFieldsSumAndCount;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAllSendRecords;

    /**
     * Builds the adapters and statements once. Each one's createQuery supplies its SQL, which the
     * database compiles when the statement is first needed.
     */
    public AnalyticsDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAnalyticsEntity = new EntityInsertionAdapter<AnalyticsEntity>(__db) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so with an integer primary key SQLite picks
                // the next rowid instead of storing 0. OR IGNORE skips a row that hits a
                // constraint instead of throwing.
                return "INSERT OR IGNORE INTO `analytics_item` (`id`,`count`,`sum`,`date`,`network`,`oid`,`waterfall`,`type`,`sendStatus`,`appver`,`revenue`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
            }

            // Positions 1 to 11 follow the column list in createQuery. Nullable fields bind NULL
            // when absent, and id, count, sum, oid and sendStatus are bound directly as numbers.
            public void bind(SupportSQLiteStatement stmt, AnalyticsEntity entity) {
                stmt.bindLong(1, entity.getId());
                stmt.bindLong(2, entity.getCount());
                stmt.bindDouble(3, entity.getSum());
                String _tmp;
                // The date is written as text; when the converter returns null the column gets
                // NULL.
                _tmp = DateConverters.INSTANCE.transformDateToString(entity.getDate());
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, _tmp);
                }
                if (entity.getNetwork() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, entity.getNetwork());
                }
                stmt.bindLong(6, entity.getOid());
                if (entity.getWaterfall() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, entity.getWaterfall());
                }
                if (entity.getType() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, entity.getType());
                }
                stmt.bindLong(9, entity.getSendStatus());
                if (entity.getAppVer() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, entity.getAppVer());
                }
                if (entity.getRevenue() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, entity.getRevenue());
                }
            }
        };
        this.__updateAdapterOfAnalyticsEntity = new EntityDeletionOrUpdateAdapter<AnalyticsEntity>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE means that if the new values clash with a unique constraint on
                // another row, SQLite deletes that row instead of aborting the update.
                return "UPDATE OR REPLACE `analytics_item` SET `id` = ?,`count` = ?,`sum` = ?,`date` = ?,`network` = ?,`oid` = ?,`waterfall` = ?,`type` = ?,`sendStatus` = ?,`appver` = ?,`revenue` = ? WHERE `id` = ?";
            }

            public void bind(SupportSQLiteStatement stmt, AnalyticsEntity entity) {
                stmt.bindLong(1, entity.getId());
                stmt.bindLong(2, entity.getCount());
                stmt.bindDouble(3, entity.getSum());
                String _tmp;
                _tmp = DateConverters.INSTANCE.transformDateToString(entity.getDate());
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, _tmp);
                }
                if (entity.getNetwork() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, entity.getNetwork());
                }
                stmt.bindLong(6, entity.getOid());
                if (entity.getWaterfall() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, entity.getWaterfall());
                }
                if (entity.getType() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, entity.getType());
                }
                stmt.bindLong(9, entity.getSendStatus());
                if (entity.getAppVer() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, entity.getAppVer());
                }
                if (entity.getRevenue() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, entity.getRevenue());
                }
                // Parameter 12 is the WHERE key and takes the same id as parameter 1, so the key
                // is rewritten with itself. An entity whose id is not in the table changes
                // nothing.
                stmt.bindLong(12, entity.getId());
            }
        };
        this.__preparedStmtOfUpdateFieldsSumAndCount = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Adds the revenue to sum, rounded to two places, and raises count by one, but
                // only on rows whose count is still below the cap. Example: with cap 5, a row at
                // count 4 with sum 1.23 and revenue 0.456 becomes count 5, sum 1.69; a second call
                // finds 5 + 1 > 5 and changes no row.
                final String _query = "UPDATE analytics_item SET sum = (round(sum + ?, 2)), count = count + 1 WHERE count + 1 <= ? AND date = ?  AND waterfall = ? AND oid = ? AND type = ? AND sendStatus = ? AND appver = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAllSendRecords = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The subquery yields only the bound status value. The rows removed are therefore
                // exactly those whose sendStatus equals it, and nothing is removed when no row has
                // it.
                final String _query = "DELETE FROM analytics_item WHERE analytics_item.sendStatus IN (SELECT analytics_item.sendStatus FROM analytics_item WHERE analytics_item.sendStatus = ?)";
                return _query;
            }
        };
    }

    @Override
    public long insert(final AnalyticsEntity analyticsEntity) {
        // insertAndReturnId gives the new rowid. When OR IGNORE skips the row, SQLite's insert
        // reports -1.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final long _result = __insertionAdapterOfAnalyticsEntity.insertAndReturnId(analyticsEntity);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int update(final List<AnalyticsEntity> analyticsEntity) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            int _total = 0;
            // handleMultiple adds up the rows changed for each entity. An empty list or ids not in
            // the table add 0, and all updates commit or roll back together.
            _total += __updateAdapterOfAnalyticsEntity.handleMultiple(analyticsEntity);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Returns how many rows changed, 0 or more. Note that the parameter named count is the cap
     * compared with count + 1, not a value to store, and the SQL binds revenue first and the cap
     * second, unlike the Java parameter order.
     */
    @Override
    public int updateFieldsSumAndCount(final double revenue, final Date date, final String waterfall,
                                       final int oid, final String type, final String appVer, final int count,
                                       final int status) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFieldsSumAndCount.acquire();
        int _argIndex = 1;
        _stmt.bindDouble(_argIndex, revenue);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, count);
        _argIndex = 3;
        String _tmp;
        // The date must match the stored text exactly. A null date binds NULL, and date = NULL is
        // never true in SQL, so nothing matches; the same holds for a null waterfall, type or
        // appVer.
        _tmp = DateConverters.INSTANCE.transformDateToString(date);
        if (_tmp == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, _tmp);
        }
        _argIndex = 4;
        if (waterfall == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, waterfall);
        }
        _argIndex = 5;
        _stmt.bindLong(_argIndex, oid);
        _argIndex = 6;
        if (type == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, type);
        }
        _argIndex = 7;
        _stmt.bindLong(_argIndex, status);
        _argIndex = 8;
        if (appVer == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, appVer);
        }
        // Only execution runs inside the transaction; binding happens before it, on the statement
        // already acquired.
        __db.beginTransaction();
        try {
            // The changed-row count comes back as the result. Because it is 0 when the cap is
            // reached or no row matches, a caller can tell whether any row absorbed the revenue.
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            // Released after endTransaction, and in the finally block, so the shared statement is
            // returned even when the update throws.
            __preparedStmtOfUpdateFieldsSumAndCount.release(_stmt);
        }
    }

    @Override
    public void deleteAllSendRecords(final int recordStatus) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllSendRecords.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, recordStatus);
        __db.beginTransaction();
        try {
            // The number of deleted rows is discarded; callers get no result.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAllSendRecords.release(_stmt);
        }
    }

    @Override
    public List<AnalyticsEntity> getAllRecordWithStatusInProgress(final int status) {
        // Reads every row whose sendStatus equals the argument, in no guaranteed order.
        final String _sql = "SELECT * FROM analytics_item WHERE analytics_item.sendStatus = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, status);
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The cursor is read while the transaction is open, so every row comes from one
            // consistent state of the table.
            final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
            try {
                // Column positions are looked up by name once, before the loop.
                // getColumnIndexOrThrow throws if the table lacks a column, instead of returning
                // -1.
                final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
                final int _cursorIndexOfSum = CursorUtil.getColumnIndexOrThrow(_cursor, "sum");
                final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
                final int _cursorIndexOfOid = CursorUtil.getColumnIndexOrThrow(_cursor, "oid");
                final int _cursorIndexOfWaterfall = CursorUtil.getColumnIndexOrThrow(_cursor, "waterfall");
                final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                final int _cursorIndexOfSendStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sendStatus");
                final int _cursorIndexOfAppVer = CursorUtil.getColumnIndexOrThrow(_cursor, "appver");
                final int _cursorIndexOfRevenue = CursorUtil.getColumnIndexOrThrow(_cursor, "revenue");
                // Sized to the row count so the list does not grow while rows are added; no rows
                // gives an empty list, not null.
                final List<AnalyticsEntity> _result = new ArrayList<AnalyticsEntity>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    final AnalyticsEntity _item;
                    final int _tmpId;
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                    final int _tmpCount;
                    _tmpCount = _cursor.getInt(_cursorIndexOfCount);
                    final double _tmpSum;
                    _tmpSum = _cursor.getDouble(_cursorIndexOfSum);
                    final Date _tmpDate;
                    final String _tmp;
                    if (_cursor.isNull(_cursorIndexOfDate)) {
                        _tmp = null;
                    } else {
                        _tmp = _cursor.getString(_cursorIndexOfDate);
                    }
                    // When the column is NULL, null is passed to the converter.
                    _tmpDate = DateConverters.INSTANCE.convertStringToDate(_tmp);
                    final String _tmpNetwork;
                    if (_cursor.isNull(_cursorIndexOfNetwork)) {
                        _tmpNetwork = null;
                    } else {
                        _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
                    }
                    final int _tmpOid;
                    _tmpOid = _cursor.getInt(_cursorIndexOfOid);
                    final String _tmpWaterfall;
                    if (_cursor.isNull(_cursorIndexOfWaterfall)) {
                        _tmpWaterfall = null;
                    } else {
                        _tmpWaterfall = _cursor.getString(_cursorIndexOfWaterfall);
                    }
                    final String _tmpType;
                    if (_cursor.isNull(_cursorIndexOfType)) {
                        _tmpType = null;
                    } else {
                        _tmpType = _cursor.getString(_cursorIndexOfType);
                    }
                    final int _tmpSendStatus;
                    _tmpSendStatus = _cursor.getInt(_cursorIndexOfSendStatus);
                    final String _tmpAppVer;
                    if (_cursor.isNull(_cursorIndexOfAppVer)) {
                        _tmpAppVer = null;
                    } else {
                        _tmpAppVer = _cursor.getString(_cursorIndexOfAppVer);
                    }
                    final String _tmpRevenue;
                    if (_cursor.isNull(_cursorIndexOfRevenue)) {
                        _tmpRevenue = null;
                    } else {
                        _tmpRevenue = _cursor.getString(_cursorIndexOfRevenue);
                    }
                    // Arguments follow the entity's constructor order, which differs from nothing
                    // here but must stay matched with it if fields are reordered.
                    _item = new AnalyticsEntity(_tmpId, _tmpCount, _tmpSum, _tmpDate, _tmpNetwork, _tmpOid, _tmpWaterfall, _tmpType, _tmpSendStatus, _tmpAppVer, _tmpRevenue);
                    _result.add(_item);
                }
                // Marked successful only after every row is mapped; an exception while mapping
                // skips this and the read transaction ends without commit.
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                // Cursor closed and query object released in the inner finally, before the outer
                // finally ends the transaction.
                _cursor.close();
                _statement.release();
            }
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<AnalyticsEntity> getAnalyticsEntitiesForSend(final int count, final Date date,
                                                             final int status) {
        // Picks rows with the given status that have either reached the count threshold or are
        // older than the cutoff. Example: with threshold 10, a row at count 12 qualifies whatever
        // its date, and a row at count 3 qualifies only if its date sorts before the cutoff. date
        // < ? compares the stored text, so it follows time order only when DateConverters' format
        // sorts that way.
        final String _sql = "SELECT * FROM analytics_item WHERE (analytics_item.count >= ? OR analytics_item.date < ?) AND analytics_item.sendStatus = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, count);
        _argIndex = 2;
        String _tmp;
        // A null cutoff binds NULL, and date < NULL is never true, so only the count test can
        // select rows.
        _tmp = DateConverters.INSTANCE.transformDateToString(date);
        if (_tmp == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, _tmp);
        }
        _argIndex = 3;
        _statement.bindLong(_argIndex, status);
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Reading and mapping follow the same pattern as getAllRecordWithStatusInProgress,
            // inside this method's own transaction.
            final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
            try {
                final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
                final int _cursorIndexOfSum = CursorUtil.getColumnIndexOrThrow(_cursor, "sum");
                final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
                final int _cursorIndexOfOid = CursorUtil.getColumnIndexOrThrow(_cursor, "oid");
                final int _cursorIndexOfWaterfall = CursorUtil.getColumnIndexOrThrow(_cursor, "waterfall");
                final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                final int _cursorIndexOfSendStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sendStatus");
                final int _cursorIndexOfAppVer = CursorUtil.getColumnIndexOrThrow(_cursor, "appver");
                final int _cursorIndexOfRevenue = CursorUtil.getColumnIndexOrThrow(_cursor, "revenue");
                final List<AnalyticsEntity> _result = new ArrayList<AnalyticsEntity>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    final AnalyticsEntity _item;
                    final int _tmpId;
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                    final int _tmpCount;
                    _tmpCount = _cursor.getInt(_cursorIndexOfCount);
                    final double _tmpSum;
                    _tmpSum = _cursor.getDouble(_cursorIndexOfSum);
                    final Date _tmpDate;
                    // Named _tmp_1 because _tmp already holds the bound cutoff string in this
                    // scope.
                    final String _tmp_1;
                    if (_cursor.isNull(_cursorIndexOfDate)) {
                        _tmp_1 = null;
                    } else {
                        _tmp_1 = _cursor.getString(_cursorIndexOfDate);
                    }
                    _tmpDate = DateConverters.INSTANCE.convertStringToDate(_tmp_1);
                    final String _tmpNetwork;
                    if (_cursor.isNull(_cursorIndexOfNetwork)) {
                        _tmpNetwork = null;
                    } else {
                        _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
                    }
                    final int _tmpOid;
                    _tmpOid = _cursor.getInt(_cursorIndexOfOid);
                    final String _tmpWaterfall;
                    if (_cursor.isNull(_cursorIndexOfWaterfall)) {
                        _tmpWaterfall = null;
                    } else {
                        _tmpWaterfall = _cursor.getString(_cursorIndexOfWaterfall);
                    }
                    final String _tmpType;
                    if (_cursor.isNull(_cursorIndexOfType)) {
                        _tmpType = null;
                    } else {
                        _tmpType = _cursor.getString(_cursorIndexOfType);
                    }
                    final int _tmpSendStatus;
                    _tmpSendStatus = _cursor.getInt(_cursorIndexOfSendStatus);
                    final String _tmpAppVer;
                    if (_cursor.isNull(_cursorIndexOfAppVer)) {
                        _tmpAppVer = null;
                    } else {
                        _tmpAppVer = _cursor.getString(_cursorIndexOfAppVer);
                    }
                    final String _tmpRevenue;
                    if (_cursor.isNull(_cursorIndexOfRevenue)) {
                        _tmpRevenue = null;
                    } else {
                        _tmpRevenue = _cursor.getString(_cursorIndexOfRevenue);
                    }
                    // Each row becomes a new entity, so the list holds no links back to the
                    // cursor, which is closed below.
                    _item = new AnalyticsEntity(_tmpId, _tmpCount, _tmpSum, _tmpDate, _tmpNetwork, _tmpOid, _tmpWaterfall, _tmpType, _tmpSendStatus, _tmpAppVer, _tmpRevenue);
                    _result.add(_item);
                }
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                _cursor.close();
                _statement.release();
            }
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Lists no type converter classes; this method itself always returns an empty list.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
