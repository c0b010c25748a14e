// Replacement for the toggle widget library, which no registry serves: only what SettingsFragment
// calls.
// A plain switch: green with "ON" when on, grey with "OFF" when off.
package com.github.angads25.toggle.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.angads25.toggle.model.ToggleableView;

public class LabeledSwitch extends ToggleableView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(isOn ? Color.rgb(16, 124, 16) : Color.rgb(97, 97, 97));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(getHeight() / 2f);
        canvas.drawText(isOn ? "ON" : "OFF", getWidth() / 2f, getHeight() * 0.68f, paint);
    }
}
