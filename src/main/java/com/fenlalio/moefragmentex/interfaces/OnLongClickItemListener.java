/*
 * Callback for an item long press, receiving the view, list and index.
 */
package com.fenlalio.moefragmentex.interfaces;

import android.view.View;

import java.util.List;

/**
 * 项目被长按监听接口
 */
public interface OnLongClickItemListener {
    void onLongClickItem(View v, List data, int index);
}
