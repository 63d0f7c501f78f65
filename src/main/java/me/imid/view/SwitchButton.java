/*
 * Draws a rounded track, coloured by the checked state, and a white circle at its left or right
 * end. Toggling comes from CompoundButton's click handling.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 开关按钮：画一条轨道和一个圆形滑块，开时轨道为绿色、滑块在右，关时为灰色、滑块在左。
 * 点击切换状态；setChecked 在状态改变时回调 OnCheckedChangeListener（CompoundButton 的行为）。
 */
public class SwitchButton extends CompoundButton {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF track = new RectF();

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Making the view clickable lets a tap reach performClick, which toggles the state.
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		float r = h / 2;
		track.set(0, 0, getWidth(), h);
		paint.setColor(isChecked() ? Color.rgb(0x4C, 0xAF, 0x50) : Color.rgb(0xBD, 0xBD, 0xBD));
		canvas.drawRoundRect(track, r, r, paint);
		// 滑块
		paint.setColor(Color.WHITE);
		float cx = isChecked() ? getWidth() - r : r;
		// Radius r - h/10 leaves a gap: at 30px high, r is 15 and the thumb radius is 12, so 3px
		// of track shows around it.
		canvas.drawCircle(cx, r, r - h / 10, paint);
	}
}
