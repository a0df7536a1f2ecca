package com.lz.keji.kq.support.interfaces;

import com.lz.keji.kq.support.ui.fragment.BackHandledFragment;

/**
 * activity和它所包含的fragment通讯的接口
 */
public interface BackHandledInterface {
    /**
     * 我们应该把当前的fragment在activity中设置为选择的fragment
     */
    public abstract void setSelectedFragment(BackHandledFragment selectedFragment);

}
