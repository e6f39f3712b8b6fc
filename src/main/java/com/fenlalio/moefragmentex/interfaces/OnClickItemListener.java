/*
 * Callback for an item click, given the view, data list and index.
 */
package com.fenlalio.moefragmentex.interfaces;

import android.view.View;

import java.util.List;

/**
 * 项目被点击监听接口
 */
public interface OnClickItemListener {
    boolean onClickItem(View v, List data, int index);
}
