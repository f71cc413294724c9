package lb.myapp.pckeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.KeyEvent;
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
     * Whether a modifier key is latched or a lock key is on in the KeyboardController.
     */
    public boolean isKeyActive(int code)
    {
        switch (code)
        {
            case KeyEvent.KEYCODE_SHIFT_LEFT: return pcKeyboard.leftShift;
            case KeyEvent.KEYCODE_SHIFT_RIGHT: return pcKeyboard.rightShift;
            case KeyEvent.KEYCODE_CTRL_LEFT: return pcKeyboard.leftCtrl;
            case KeyEvent.KEYCODE_CTRL_RIGHT: return pcKeyboard.rightCtrl;
            case KeyEvent.KEYCODE_ALT_LEFT: return pcKeyboard.leftAlt;
            case KeyEvent.KEYCODE_ALT_RIGHT: return pcKeyboard.rightAlt;
            case KeyEvent.KEYCODE_CAPS_LOCK: return pcKeyboard.capsLock;
            case KeyEvent.KEYCODE_NUM_LOCK: return pcKeyboard.numLock;
            case KeyEvent.KEYCODE_SCROLL_LOCK: return pcKeyboard.scrollLock;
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
