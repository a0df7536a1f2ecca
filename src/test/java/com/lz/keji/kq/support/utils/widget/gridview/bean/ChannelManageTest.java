/*
 * Checks how ChannelManage's stored channel table merges network lists: the first load into an
 * empty table, and a later load that renames, drops and adds channels. It also checks direct saves
 * of user and area channels and deleting everything. ids flattens each Channel to "id:name:type",
 * so a changed name or type shows in the comparison.
 */
package com.lz.keji.kq.support.utils.widget.gridview.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lz.keji.kq.support.AppTestCase;
import com.lz.keji.kq.support.utils.widget.gridview.Channel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChannelManageTest extends AppTestCase {

    private static Channel channel(String id, String name, String type, int selected) {
        Channel c = new Channel();
        c.setChannel_id(id);
        c.setName(name);
        c.setType(type);
        c.setSelected(selected);
        return c;
    }

    private static List<String> ids(List<Channel> channels) {
        List<String> out = new ArrayList<String>();
        for (Channel c : channels) {
            out.add(c.getChannel_id() + ":" + c.getName() + ":" + c.getType());
        }
        return out;
    }

    @Test
    public void initDataMergesNetworkChannelsKeepingStoredSelections() {
        ChannelManage manage = ChannelManage.getManage();
        // Empties the table first so that the first initData takes the empty-table path.
        manage.deleteAllChannel();
        // An empty table files every network channel as subscribed.
        manage.initData(Arrays.asList(channel("1", "摄影", "0", 1), channel("2", "跑步", "0", 0),
                channel("3", "读书", "1", 1)));
        assertEquals(Arrays.asList("1:摄影:0", "2:跑步:0", "3:读书:1"), ids(manage.getUserChannel("1")));
        assertTrue(manage.getUserChannel("0").isEmpty());
        assertEquals(Arrays.asList("3:读书:1"), ids(manage.getUserChannel("1", "1")));

        // The network now unselects and renames 1, drops 3 and brings 4: stored choices win.
        manage.initData(Arrays.asList(channel("1", "摄影圈", "1", 0), channel("2", "跑步", "0", 1),
                channel("4", "电影", "0", 1)));
        // Channel 1 takes its new name and type from the network but stays listed, though the
        // network now unselects it. Channel 3 is gone, and 4 is added with type 0.
        assertEquals(Arrays.asList("1:摄影圈:1", "2:跑步:0", "4:电影:0"), ids(manage.getUserChannel("1")));
        assertTrue(manage.getUserChannel("0").isEmpty());
        assertEquals(Arrays.asList("2:跑步:0", "4:电影:0"), ids(manage.getUserChannel("1", "0")));

        manage.saveUserChannel(Arrays.asList(channel("5", "美食", "0", 0)));
        manage.saveAreaChannel(Arrays.asList(channel("6", "旅行", "0", 1)));
        // saveUserChannel appends 5 to the "1" list and saveAreaChannel puts 6 under "0", whatever
        // their selected values.
        assertEquals(Arrays.asList("1:摄影圈:1", "2:跑步:0", "4:电影:0", "5:美食:0"), ids(manage.getUserChannel("1")));
        assertEquals(Arrays.asList("6:旅行:0"), ids(manage.getUserChannel("0")));
        manage.deleteAllChannel();
        assertTrue(manage.getUserChannel("1").isEmpty());
        assertTrue(manage.getUserChannel("0").isEmpty());
    }
}
