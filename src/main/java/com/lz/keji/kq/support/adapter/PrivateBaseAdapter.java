/*
 * Base list adapter that inflates each row from one layout, stores the subclass's holder in the
 * row's tag, and passes each row's data item to the subclass. getView calls getHolder only for a
 * newly inflated row and reads the tagged holder back for a recycled row, then calls initData with
 * the item and the holder. setChangePos lets the row count exceed the list by changePos, with rows
 * from sign onward reading an earlier list index.
 */
package com.lz.keji.kq.support.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 私有BaseAdapter，该Adapter已对convertView进行缓存，子类只需关注业务逻辑本身，节省了写BaseAdapter的一些铺垫代码
 *
 * @param <T> 指定Adapter的数据类型
 */
public abstract class PrivateBaseAdapter<T> extends BaseAdapter {

    private LayoutInflater inflater;

    private int resId;

    private List<T> list;

    private T obj;

    /**
     * First adapter position whose data index is shifted; it is read only while changePos is
     * non-zero.
     */
    private int sign = 0;

    private int changePos = 0;

    public PrivateBaseAdapter(Context context, int resId, List<T> list) {
        this.inflater = LayoutInflater.from(context);
        this.resId = resId;
        this.list = list;
    }

    public PrivateBaseAdapter(Context context, int resId, List<T> list, T obj) {
        this.inflater = LayoutInflater.from(context);
        this.resId = resId;
        this.list = list;
        this.obj = obj;
    }

    // 提供外部方法去获取数据集合
    public List<T> getDataList() {
        return list;
    }

    // 获取构造时传入的附加对象
    public T getObj() {
        return obj;
    }

    public void setChangePos(int sign, int changePos) {
        this.sign = sign;
        this.changePos = changePos;
    }

    @Override
    public int getCount() {
        // Example: with 5 items, setChangePos(2, 1) makes the list report 6 rows.
        return list.size() + changePos;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PrivateViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(resId, null);
            holder = getHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PrivateViewHolder) convertView.getTag();
        }

        // 当前位置是在原位置后面 且改变值不为0
        int pos = position;
        // Trace with list size 5, sign 2 and changePos 1: positions 0 and 1 read indices 0 and 1,
        // and positions 2 to 5 read indices 1 to 4.
        if (changePos != 0) {
            if (position >= sign) {
                pos = position - changePos;
            } else {
                pos = position;
            }
        }

        // initData receives the adapter position, not pos, so a subclass that indexes
        // getDataList() by it gets the same item only while changePos is 0.
        initData(list.get(pos), holder, position);

        return convertView;
    }

    /**
     * 获取ViewHolder（需要子类实现）
     */
    protected abstract PrivateViewHolder getHolder(View convertView);

    /**
     * 初始化并赋值（需要子类实现）
     */
    protected abstract void initData(T data, PrivateViewHolder holder, int position);

    // 实现自定义的ViewHolder（避免每个子类都声明同样的ViewHolder）
    public class PrivateViewHolder {

    }

}
