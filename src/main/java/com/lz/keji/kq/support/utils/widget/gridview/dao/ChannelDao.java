/*
 * Reads and writes rows of the channel table through a SQLHelper, asking it for the database on
 * each call. Writes return whether the insert succeeded or at least one row changed. Reads go
 * through query, which returns every column of the matching rows as string maps, ordered by the
 * _id key; viewCache keeps only the first.
 */
package com.lz.keji.kq.support.utils.widget.gridview.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lz.keji.kq.support.utils.widget.gridview.Channel;
import com.lz.keji.kq.support.utils.widget.gridview.db.SQLHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 频道表的读写，条件和参数由调用者传入
 */
public class ChannelDao implements ChannelDaoInface {
    private SQLHelper helper;

    public ChannelDao(Context context) {
        helper = new SQLHelper(context);
    }

    @Override
    public boolean addCache(Channel item) {
        ContentValues values = new ContentValues();
        // The channel id goes into the text id column; the _id key is filled in by SQLite.
        values.put(SQLHelper.ID, item.getChannel_id());
        values.put(SQLHelper.NAME, item.getName());
        values.put(SQLHelper.TYPE, item.getType());
        values.put(SQLHelper.SELECTED, item.getSelected());
        // insert returns -1 on failure, so false means the row was not written.
        return helper.getWritableDatabase().insert(SQLHelper.TABLE_CHANNEL, null, values) != -1;
    }

    @Override
    public boolean deleteCache(String whereClause, String[] whereArgs) {
        // True only when at least one row matched; a null whereClause matches every row.
        return helper.getWritableDatabase().delete(SQLHelper.TABLE_CHANNEL, whereClause, whereArgs) > 0;
    }

    @Override
    public void clearFeedTable() {
        helper.getWritableDatabase().delete(SQLHelper.TABLE_CHANNEL, null, null);
    }

    @Override
    public boolean updateCache(ContentValues values, String whereClause, String[] whereArgs) {
        return helper.getWritableDatabase().update(SQLHelper.TABLE_CHANNEL, values, whereClause, whereArgs) > 0;
    }

    @Override
    public Map<String, String> viewCache(String selection, String[] selectionArgs) {
        List<Map<String, String>> list = query(selection, selectionArgs, "1");
        // Limit "1" with the _id order gives the earliest inserted match, or null when nothing
        // matches.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<Map<String, String>> listCache(String selection, String[] selectionArgs) {
        return query(selection, selectionArgs, null);
    }

    /**
     * 每行转成 列名-值 的Map，按插入顺序
     */
    private List<Map<String, String>> query(String selection, String[] selectionArgs, String limit) {
        List<Map<String, String>> list = new ArrayList<>();
        // A null column list selects all columns, so each map also carries _id; getString returns
        // numbers such as selected as text, and each map is a HashMap with no column order.
        Cursor cursor = helper.getReadableDatabase().query(SQLHelper.TABLE_CHANNEL, null, selection,
                selectionArgs, null, null, "_id", limit);
        try {
            while (cursor.moveToNext()) {
                Map<String, String> map = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    map.put(cursor.getColumnName(i), cursor.getString(i));
                }
                list.add(map);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
