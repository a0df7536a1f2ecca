/*
 * Contract for the channel table store: insert a Channel, delete or update rows through a where
 * clause with arguments, clear the table, and read one or many rows as string maps.
 */
package com.lz.keji.kq.support.utils.widget.gridview.dao;

import android.content.ContentValues;

import com.lz.keji.kq.support.utils.widget.gridview.Channel;

import java.util.List;
import java.util.Map;

/**
 * 频道表
 * 
 */
public interface ChannelDaoInface {
	public boolean addCache(Channel item);

	public boolean deleteCache(String whereClause,
			String[] whereArgs);

	public void clearFeedTable();

	public boolean updateCache(ContentValues values,
			String whereClause, String[] whereArgs);

	public Map<String, String> viewCache(String selection, String[] selectionArgs);

	/**
	 * ChannelManage reads the id, name, type and selected keys from each map.
	 */
	public List<Map<String ,String>> listCache(String selection, String[] selectionArgs);

}
