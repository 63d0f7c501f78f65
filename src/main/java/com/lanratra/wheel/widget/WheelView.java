/*
 * Bare View with only the XML-inflation constructor; it adds no drawing or input handling of its
 * own.
 */
package com.lanratra.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 滚轮控件的类型，供 OnWheelChangedListener 和 OnWheelScrollListener 使用。
 */
public class WheelView extends View {

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
