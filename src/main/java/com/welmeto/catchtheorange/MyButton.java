/*
 * A game cell button that is grey while hidden and shows its color when revealed. Touches reach it
 * through PassTouch and are reported to one listener shared by all instances. setShow(false) hides
 * and arms the cell. PassTouch on an armed cell not yet selected marks it and calls onRight for
 * orange or onError otherwise. setShow(true) disarms it and shows its color, or red after an
 * error. setOrange must be called before the cell is shown, because ShowOrange switches on mColor
 * and a switch on a null enum throws NullPointerException.
 */
package com.welmeto.catchtheorange;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

public class MyButton extends Button {
    /**
     * Static, so the last setListener call applies to every button.
     */
    private static onMyClickListener mListener;

    private PlayActivity.ColorSet mColor;
    private boolean isSelected;
    private boolean isStart;
    /**
     * Set by a wrong touch; once set, setShow(true) paints the cell red instead of its color.
     */
    private boolean isError;

    public MyButton(Context context) {
        super(context);
        Init(context);
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public MyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(context);
    }

    public static void setListener(onMyClickListener listener) {
        mListener = listener;
    }

    private void Init(Context context) {
        // The button does not handle taps itself; touches arrive through PassTouch.
        setClickable(false);
        setBackgroundColor(Color.GRAY);
        isSelected = false;
        isStart = false;
    }

    private void ShowOrange() {
        switch (mColor) {
            case Orange:
                this.setBackgroundResource(android.R.color.holo_orange_dark);
                break;
            case White:
                this.setBackgroundResource(android.R.color.white);
                break;
            case Black:
                this.setBackgroundResource(android.R.color.black);
                break;
        }
    }

    public void setShow(boolean show) {
        if (show == true) {
            Stop();
            if (isError) {
                setBackgroundResource(android.R.color.holo_red_dark);
            } else {
                ShowOrange();
            }
        } else {
            setBackgroundColor(Color.GRAY);
            // Arms the cell so PassTouch can accept a touch; setShow(true) disarms it again.
            if (isStart == false) {
                Start();
            }
        }
    }

    private void Start() {
        isStart = true;
    }

    private void Stop() {
        isStart = false;
    }

    public void PassTouch() {
        // isSelected is only ever set to true, so each button reports at most one touch in its
        // lifetime.
        if (isStart == true && isSelected == false) {
            isSelected = true;
            if (mColor == PlayActivity.ColorSet.Orange) {
                if (mListener != null) {
                    mListener.onRight();
                }
                ShowOrange();
            } else {
                isError = true;
                if (mListener != null) {
                    mListener.onError();
                }
            }
        }
    }

    public boolean isOrange() {
        return mColor == PlayActivity.ColorSet.Orange;
    }

    public void setOrange(PlayActivity.ColorSet orange) {
        mColor = orange;
    }

    public interface onMyClickListener {
        public void onRight();
        public void onError();
    }
}
