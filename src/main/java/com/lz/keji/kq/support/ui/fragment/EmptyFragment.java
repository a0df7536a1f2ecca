/*
 * A fragment with no content of its own whose back-press hook always returns false.
 */
package com.lz.keji.kq.support.ui.fragment;

public class EmptyFragment extends BackHandledFragment{
    @Override
    public boolean onBackPressed() {
        return false;
    }
}
