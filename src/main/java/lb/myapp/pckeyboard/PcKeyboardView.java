package lb.myapp.pckeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.keyboard.KeyboardController;

/**
 * The on-screen PC keyboard (id keyboardview in layout main). Over the keys it marks the modifiers
 * latched and the locks on in its KeyboardController, which invalidates the view when they change.
 * offsetX and offsetY move the keys within the view, for drawing and touch alike.
 */
public class PcKeyboardView extends KeyboardView
{
    public KeyboardController pcKeyboard;

    public int offsetX;
    public int offsetY;

    public Paint statePaint;

    public PcKeyboardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        statePaint = new Paint();
        statePaint.setColor(0x6000A0FF);
    }

    public void setPcKeyboard(KeyboardController controller)
    {
        pcKeyboard = controller;
    }

    /**
     * Key codes as KeyboardController sends them: 59/60 shift, 113/114 ctrl, 57/58 alt, 115 caps
     * lock, 143 num lock, 116 scroll lock.
     */
    public boolean isKeyActive(int code)
    {
        switch (code)
        {
            case 59: return pcKeyboard.leftShift;
            case 60: return pcKeyboard.rightShift;
            case 113: return pcKeyboard.leftCtrl;
            case 114: return pcKeyboard.rightCtrl;
            case 57: return pcKeyboard.leftAlt;
            case 58: return pcKeyboard.rightAlt;
            case 115: return pcKeyboard.capsLock;
            case 143: return pcKeyboard.numLock;
            case 116: return pcKeyboard.scrollLock;
        }
        return false;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        canvas.save();
        canvas.translate(offsetX, offsetY);
        super.onDraw(canvas);

        Keyboard keyboard = getKeyboard();
        if (pcKeyboard != null && keyboard != null)
        {
            for (Keyboard.Key key : keyboard.getKeys())
            {
                if (key.codes.length > 0 && isKeyActive(key.codes[0]))
                {
                    int left = getPaddingLeft() + key.x;
                    int top = getPaddingTop() + key.y;
                    canvas.drawRect(left, top, left + key.width, top + key.height, statePaint);
                }
            }
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        event.offsetLocation(-offsetX, -offsetY);
        return super.onTouchEvent(event);
    }
}
