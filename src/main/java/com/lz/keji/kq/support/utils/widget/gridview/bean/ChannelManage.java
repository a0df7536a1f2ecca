/*
 * Keeps a local channel table in step with the channel list fetched from the network, with each
 * row flagged selected 1 or unselected 0. A lazily created singleton wraps one ChannelDao. If the
 * table has no rows of either flag, initData saves the network list as all selected. Otherwise it
 * merges the two lists, clears the table and rewrites both groups. The getUserChannel overloads
 * read rows back as new Channel objects, and the save methods force the flag on each channel
 * before inserting it.
 */
package com.lz.keji.kq.support.utils.widget.gridview.bean;

import android.database.SQLException;

import com.lz.keji.kq.support.PrivateGroupApplication;
import com.lz.keji.kq.support.utils.widget.gridview.Channel;
import com.lz.keji.kq.support.utils.widget.gridview.dao.ChannelDao;
import com.lz.keji.kq.support.utils.widget.gridview.db.SQLHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 频道管理类
 * 
 */
public class ChannelManage {
	public static  ChannelManage channelManage;
	/**
	 * 数据库表对象
	 */
	private ChannelDao channelDao;

	public void initData(List<Channel> netChannelList){
		// Each getUserChannel call queries the database again; when nothing matches it returns an
		// empty list, not null.
		if (getUserChannel("1").isEmpty() && getUserChannel("0").isEmpty()) {
			saveUserChannel(netChannelList);
		} else {
			List<Channel> allChannelList = new ArrayList<>();
			if (getUserChannel("0") != null) {
				allChannelList.addAll(getUserChannel("0"));
			}
			if (getUserChannel("1") != null) {
				allChannelList.addAll(getUserChannel("1"));
			}
			// Example: stored A (selected 1) and B (0), network sends A and C. A is matched and
			// takes the network name and type, C goes to addChannel, and B stays unmarked and goes
			// to delChannel, leaving A and C.
			List<Channel> delChannel = new ArrayList<>();
			List<Channel> addChannel = new ArrayList<>();
			boolean has = false;
			//已经拉下来的频道和网络数据比较
			for (Channel channel : netChannelList) {
				for (Channel chn: allChannelList) {
					if(!channel.getChannel_id().equals(chn.getChannel_id())){
						continue;
					}
					has = true;
					chn.setAlreadyHas(true);
					chn.setName(channel.getName());
					chn.setType(channel.getType());
					break;
				}
				if(!has){
					addChannel.add(channel);
				}
				// Reset so each network channel starts its own search.
				has = false;
			}
			// This scan runs before the new channels are appended, so they never land in
			// delChannel; only stored channels with no network match do.
			for (Channel channel : allChannelList) {
				if(!channel.isAlreadyHas()){
					delChannel.add(channel);
				}
			}
			allChannelList.addAll(addChannel);
			allChannelList.removeAll(delChannel);

			List<Channel> userList = new ArrayList<>();
			List<Channel> otherList = new ArrayList<>();
			for (Channel channel : allChannelList) {
				// Matched stored channels keep their stored flag, while added channels are sorted
				// by the selected value on the network object.
				if(channel.getSelected()==1){
					userList.add(channel);

				} else {
					otherList.add(channel);
				}
			}
			// The table is rebuilt wholesale: after clearing, selected channels are written with
			// flag 1 and the rest with flag 0.
			deleteAllChannel();
			saveUserChannel(userList);
			saveAreaChannel(otherList);

		}

	}


	/**
	 * 管理类的构造函数
	 */
	private ChannelManage(SQLHelper dbHelper) throws SQLException {
		if (channelDao == null)
			channelDao = new ChannelDao(dbHelper.getContext());
	}

	/**
	 * 获取管理类的实例
	 */
	public static ChannelManage getManage() throws SQLException {
		// Created on the first call from the application's SQLHelper and returned to every later
		// caller.
		if (channelManage == null)
			channelManage = new ChannelManage(PrivateGroupApplication.getSQLHelper());
		return channelManage;
	}

	/**
	 * 清空所有的频道
	 */
	public void deleteAllChannel() {
		channelDao.clearFeedTable();
	}

	/**
	 * 获取数据库中的订阅ListList
	 * @param selected 1已订阅 0 未订阅
	 */
	public   List<Channel>  getUserChannel(String selected) {
		// Each row comes back as a map read here by the keys id, name, type and selected.
		List<Map<String ,String>> cacheList =  channelDao.listCache("selected= ?", new String [] { selected });
		List <Channel> list;
		if (cacheList != null && !cacheList.isEmpty())
		{
			int count = cacheList.size();
			list = new ArrayList<>();
			for (int i = 0; i < count; i++)
			{
				Channel navigate = new Channel();
				navigate.setChannel_id(cacheList.get(i).get("id"));
				navigate.setName(cacheList.get(i).get("name"));
				navigate.setType(cacheList.get(i).get("type"));
				// Integer.valueOf throws NumberFormatException if the stored selected value is
				// missing or not a number.
				navigate.setSelected(Integer.valueOf(cacheList.get(i).get("selected")));

				list.add(navigate);
			}
		}
		else
		{
			list = new ArrayList<>();
		}

		return list;

	}
	/**
	 * 获取数据库中的订阅ListList
	 * @param selected 1已订阅 0 未订阅
	 */
	public   List<Channel>  getUserChannel(String selected, String type) {
		// Same mapping as the one-argument overload, but rows must also match the given type.
		List<Map<String ,String>> cacheList =  channelDao.listCache("selected= ? and type= ?", new String [] { selected, type });
		List <Channel> list;
		if (cacheList != null && !cacheList.isEmpty())
		{
			int count = cacheList.size();
			list = new ArrayList<>();
			for (int i = 0; i < count; i++)
			{
				Channel navigate = new Channel();
				navigate.setChannel_id(cacheList.get(i).get("id"));
				navigate.setName(cacheList.get(i).get("name"));
				navigate.setType(cacheList.get(i).get("type"));
				navigate.setSelected(Integer.valueOf(cacheList.get(i).get("selected")));

				list.add(navigate);
			}
		}
		else
		{
			list = new ArrayList<>();
		}

		return list;

	}
	/**
	 * 保存选择的频道到数据库
	 */
	public void saveUserChannel(List<Channel>  userList) {
		for (int i = 0; i < userList.size(); i++) {
			Channel channelItem = userList.get(i);
			// The passed channel objects themselves are changed, so the caller sees selected set
			// to 1.
			channelItem.setSelected(1);
			channelDao.addCache(channelItem);
		}
	}

	/**
	 * 保存默认频道到数据库
	 */
	public void saveAreaChannel(List<Channel>  areaList) {
		for (int i = 0; i < areaList.size(); i++) {
			Channel channelItem = areaList.get(i);
			// Same as saveUserChannel, except each channel is flagged 0.
			channelItem.setSelected(0);
			channelDao.addCache(channelItem);
		}
	}
	/**
	 * 保存默认频道到数据库
	 */
	public void saveLifeChannel(List<Channel>  lifeList) {
		for (int i = 0; i < lifeList.size(); i++) {
			Channel channelItem =  lifeList.get(i);
			// Identical to saveAreaChannel.
			channelItem.setSelected(0);
			channelDao.addCache(channelItem);
		}
	}
	/**
	 * 保存默认频道到数据库
	 */
	public void saveNewsChannel(List<Channel>  newsList) {
		for (int i = 0; i < newsList.size(); i++) {
			Channel channelItem =newsList.get(i);
			channelItem.setSelected(0);
			channelDao.addCache(channelItem);
		}
	}

}
