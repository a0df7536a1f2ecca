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
	public boolean addCache(Channel paramAD);

	public boolean deleteCache(String paramString,
			String[] paramArrayOfString);

	public void clearFeedTable();

	public boolean updateCache(ContentValues paramContentValues,
			String paramString, String[] paramArrayOfString);

	public Map<String, String> viewCache(String selection, String[] paramArrayOfString);

	public List<Map<String ,String>> listCache(String selection, String[] paramArrayOfString);

}
