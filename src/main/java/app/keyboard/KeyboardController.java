/*
 * Drives an on-screen PC keyboard. It loads a layout XML into the view, turns each key press and
 * release from the view's listener into soft-keyboard KeyEvents, and dispatches them to the
 * activity. Shift, Ctrl and Alt are tracked per side in flags, and the view holds this controller
 * and is invalidated after each flag change so it can redraw. The meta mode decides how modifiers
 * behave: latched and dropped after the next ordinary key (TRANS), latched until tapped again
 * (PERM), or sent like any other key (NONE). Two custom codes act only on release: one swaps the
 * layout family and one cycles the meta mode.
 */
package app.keyboard;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.Toast;

import app.sdl.settings.SdlSettingsActivity;

import lb.myapp.lbochs.R;
import lb.myapp.pckeyboard.PcKeyboardView;

public class KeyboardController
{
    /**
     * Supplies the keyboard view and the screen metrics that updateLayout reads, and receives
     * every dispatched key event.
     */
    public final SdlSettingsActivity activity;

    public PcKeyboardView keyboardView;
    /**
     * Replaced by a freshly parsed Keyboard on each loadLayout call.
     */
    public Keyboard keyboard;


    public enum MetaMode
    {
        NONE, TRANS, PERM
    }

    public boolean enabled = true;
    /**
     * Set to TRANS by the constructor and changed afterwards only by the meta mode key in
     * onRelease.
     */
    public MetaMode metaMode;

    /**
     * Lock flags flip on every press in pressKey, and the key's down event is still sent to the
     * activity.
     */
    public boolean capsLock;
    public boolean scrollLock;
    public boolean numLock;

    /**
     * Latched modifier flags, one per side. They are set only while metaMode is not NONE, and
     * cleared by releaseShift, releaseCtrl or releaseAlt.
     */
    public boolean leftShift;
    public boolean rightShift;

    public boolean leftAlt;
    public boolean rightAlt;

    public boolean leftCtrl;
    public boolean rightCtrl;


    /**
     * Selects the v1 or v2 layout family in updateLayout; flipped by the layout switch key.
     */
    public boolean v1Layout;

    /**
     * The activity's content must already contain keyboardview, or findViewById returns null.
     * keyListener is non-null here because field initializers run before the constructor body.
     */
    public KeyboardController(SdlSettingsActivity activity)
    {
        this.activity = activity;
        keyboardView = activity.findViewById(R.id.keyboardview);
        keyboardView.setPcKeyboard(this);
        keyboardView.setOnKeyboardActionListener(keyListener);
        keyboardView.setPreviewEnabled(false);

        metaMode = MetaMode.TRANS;
        v1Layout = true;
        // Must come after v1Layout is set, since the layout choice depends on it.
        updateLayout();
    }

    public void loadLayout(int id)
    {
        // Parses the XML resource anew on every call, so repeated calls build new Keyboard
        // objects.
        keyboard = new Keyboard(activity, id);
        keyboardView.setKeyboard(keyboard);
    }

    public void hideKeyboard()
    {
        // GONE also removes the view from layout, and disabling it stops it from taking touches
        // while hidden.
        keyboardView.setVisibility(KeyboardView.GONE);
        keyboardView.setEnabled(false);
    }

    /**
     * Sends ACTION_UP only for the sides currently latched, clearing each flag first. Both sides
     * go together, so tapping a latched Left Alt also releases a latched Right Alt.
     */
    public void releaseAlt()
    {
        long eventTime = System.currentTimeMillis();
        KeyEvent event;

        if (leftAlt)
        {
            leftAlt = false;
            // Every event built in this class uses the same shape: down time and event time set to
            // now, zero repeat and meta state, soft-keyboard and keep-touch-mode flags, and a
            // keyboard source.
            event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE, InputDevice.SOURCE_KEYBOARD);
            activity.dispatchKeyEvent(event);
            keyboardView.invalidate();
        }
        if (rightAlt)
        {
            rightAlt = false;
            event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_RIGHT, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE, InputDevice.SOURCE_KEYBOARD);
            activity.dispatchKeyEvent(event);
            keyboardView.invalidate();
        }
    }

    /**
     * Same pattern as releaseAlt, applied to the two Ctrl sides.
     */
    public void releaseCtrl()
    {
        long eventTime = System.currentTimeMillis();
        KeyEvent event;

        if (leftCtrl)
        {
            leftCtrl = false;
            event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE, InputDevice.SOURCE_KEYBOARD);
            activity.dispatchKeyEvent(event);
            keyboardView.invalidate();
        }
        if (rightCtrl)
        {
            rightCtrl = false;
            event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_RIGHT, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE, InputDevice.SOURCE_KEYBOARD);
            activity.dispatchKeyEvent(event);
            keyboardView.invalidate();
        }
    }

    /**
     * Same pattern as releaseAlt, applied to the two Shift sides.
     */
    public void releaseShift()
    {
        long eventTime = System.currentTimeMillis();
        KeyEvent event;

        if (leftShift)
        {
            leftShift = false;
            event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE, InputDevice.SOURCE_KEYBOARD);
            activity.dispatchKeyEvent(event);
            keyboardView.invalidate();
        }
        if (rightShift)
        {
            rightShift = false;
            event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_RIGHT, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE, InputDevice.SOURCE_KEYBOARD);
            activity.dispatchKeyEvent(event);
            keyboardView.invalidate();
        }
    }

    /**
     * The key's up event goes out first. In TRANS mode the latched modifiers are then released, so
     * the receiver sees the modifier held through the whole press and release of the key.
     */
    public void releaseKey(int code)
    {
        long eventTime = System.currentTimeMillis();
        KeyEvent event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, code, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE, InputDevice.SOURCE_KEYBOARD);
        activity.dispatchKeyEvent(event);

        if (metaMode == MetaMode.TRANS)
        {
            releaseShift();
            releaseCtrl();
            releaseAlt();
        }
    }

    public void showKeyboard()
    {
        keyboardView.setVisibility(KeyboardView.VISIBLE);
        keyboardView.forceLayout();
        keyboardView.setEnabled(true);
    }


    /**
     * Picks the layout from three inputs: orientation, viewportDiagonal (landscape over 9 gets the
     * bs variants, v2 portrait over 6 gets the x variants) and near-4:3 aspect, which selects the
     * _43 files. For example, v2 in landscape with diagonal 10 on a 4:3 screen loads
     * pc_keyboard_v2bs_43. v2 in portrait with diagonal 5 loads pc_keyboard_v2 whatever the
     * aspect.
     */
    public void updateLayout()
    {
        if (v1Layout)
        {
            if (activity.isPortrait())
            {
                // In v1 portrait, only the aspect ratio matters; the diagonal is not checked.
                if (activity.isNearFourThree()) loadLayout(R.xml.pc_keyboard_v1_43);
                else loadLayout(R.xml.pc_keyboard_v1);
            }
            else if (activity.viewportDiagonal > 9)
            {
                loadLayout(activity.isNearFourThree() ? R.xml.pc_keyboard_v1bs_43 : R.xml.pc_keyboard_v1bs);
            }
            else if (activity.isNearFourThree()) loadLayout(R.xml.pc_keyboard_v1_43);
            else loadLayout(R.xml.pc_keyboard_v1);

        }
        else
        {
            if (activity.isPortrait())
            {
                if (activity.viewportDiagonal > 6)
                {
                    loadLayout(activity.isNearFourThree() ? R.xml.pc_keyboard_v2x_43 : R.xml.pc_keyboard_v2x);
                } else loadLayout(R.xml.pc_keyboard_v2);
            }
            else if (activity.viewportDiagonal > 9)
            {
                loadLayout(activity.isNearFourThree() ? R.xml.pc_keyboard_v2bs_43 : R.xml.pc_keyboard_v2bs);
            }
            else if (activity.isNearFourThree()) loadLayout(R.xml.pc_keyboard_v2_43);
            else loadLayout(R.xml.pc_keyboard_v2);
        }
        keyboardView.invalidate();

        // The view's offsets go back to zero after every layout load.
        keyboardView.offsetY = 0;
        keyboardView.offsetX = 0;
    }

    /**
     * In the latched modes, the first tap of a modifier sets its flag and falls through to send
     * ACTION_DOWN. A second tap releases both sides of that modifier and returns without a down
     * event. Example in TRANS: tap Left Ctrl, and leftCtrl is set and CTRL_LEFT down is sent. Tap
     * C, and C down is sent. On C's release, C up is sent and then CTRL_LEFT up.
     */
    public void pressKey(int code)
    {
        if (metaMode != MetaMode.NONE)
        {
            boolean quit = false;

            if (code == KeyEvent.KEYCODE_SHIFT_LEFT)
            {
                if (leftShift)
                {
                    releaseShift();
                    quit = true;
                } else
                {
                    leftShift = true;
                    keyboardView.invalidate();
                }
            }

            if (!quit && code == KeyEvent.KEYCODE_SHIFT_RIGHT)
            {
                if (rightShift)
                {
                    releaseShift();
                    quit = true;
                } else
                {
                    rightShift = true;
                    keyboardView.invalidate();
                }
            }

            // Returning here keeps a release tap from also sending a fresh down event.
            if (quit) return;

            if (code == KeyEvent.KEYCODE_CTRL_LEFT)
            {
                if (leftCtrl)
                {
                    releaseCtrl();
                    quit = true;
                }
                else
                {
                    leftCtrl = true;
                    keyboardView.invalidate();
                }
            }

            if (!quit && code == KeyEvent.KEYCODE_CTRL_RIGHT)
            {
                if (rightCtrl)
                {
                    releaseCtrl();
                    quit = true;
                } else
                {
                    rightCtrl = true;
                    keyboardView.invalidate();
                }
            }

            if (quit) return;

            if (code == KeyEvent.KEYCODE_ALT_LEFT)
            {
                if (leftAlt)
                {
                    releaseAlt();
                    quit = true;
                } else
                {
                    leftAlt = true;
                    keyboardView.invalidate();
                }
            }

            if (code == KeyEvent.KEYCODE_ALT_RIGHT)
            {
                if (!rightAlt)
                {
                    rightAlt = true;
                    keyboardView.invalidate();
                } else
                {
                    releaseAlt();
                    quit = true;
                }
            }

            if (quit) return;
        }

        // Lock toggles run in every meta mode, including NONE.
        if (code == KeyEvent.KEYCODE_CAPS_LOCK)
        {
            capsLock = !capsLock;
            keyboardView.invalidate();
        }

        if (code == KeyEvent.KEYCODE_NUM_LOCK)
        {
            numLock = !numLock;
            keyboardView.invalidate();
        }

        if (code == KeyEvent.KEYCODE_SCROLL_LOCK)
        {
            scrollLock = !scrollLock;
            keyboardView.invalidate();
        }

        long eventTime = System.currentTimeMillis();
        KeyEvent event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, code, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE, InputDevice.SOURCE_KEYBOARD);
        activity.dispatchKeyEvent(event);
    }

    /**
     * onPress sends down events and onRelease sends up events or runs the two special actions; the
     * remaining callbacks do nothing.
     */
    public KeyboardView.OnKeyboardActionListener keyListener = new KeyboardView.OnKeyboardActionListener()
    {
        public void onKey(int code, int[] keyCodes)
        {

        }

        public void onPress(int code)
        {
            // layout switch key
            if (code == 555001)
            {
               // No down event is sent for the special keys; their action happens on release.
               return;
            }

            // meta mode key
            if (code == 555002)
            {
                return;
            }

            pressKey(code);
        }

        public void onRelease(int code)
        {
            // layout switch key
            if (code == 555001)
            {
                // The keyboard is hidden, reloaded and shown so the view lays out again around the
                // new Keyboard.
                v1Layout = !v1Layout;
                hideKeyboard();
                updateLayout();
                showKeyboard();
                return;
            }

            // meta mode key: cycles TRANS -> PERM -> NONE -> TRANS
            if (code == 555002)
            {
                switch (metaMode)
                {
                    case TRANS:
                        metaMode = MetaMode.PERM;
                        Toast.makeText(activity, "Meta键不自动释放", Toast.LENGTH_SHORT).show();
                        break;

                    case PERM:
                        metaMode = MetaMode.NONE;
                        Toast.makeText(activity, "Meta键作为普通键", Toast.LENGTH_SHORT).show();

                        // Going from PERM to NONE drops any latched modifiers, so none stay held
                        // once modifiers become plain keys.
                        releaseShift();
                        releaseCtrl();
                        releaseAlt();
                        break;

                    case NONE:
                        metaMode = MetaMode.TRANS;
                        Toast.makeText(activity, "Meta键自动释放", Toast.LENGTH_SHORT).show();
                        break;
                }

                return;
            }

            switch (code)
            {
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                case KeyEvent.KEYCODE_CTRL_LEFT:
                case KeyEvent.KEYCODE_CTRL_RIGHT:
                case KeyEvent.KEYCODE_ALT_LEFT:
                case KeyEvent.KEYCODE_ALT_RIGHT:
                    // In the latched modes, releasing a modifier sends nothing, so it stays down.
                    // In NONE the case falls through to default and the modifier gets an up event
                    // like any other key.
                    if (metaMode != MetaMode.NONE)
                        return;

                default:
                    releaseKey(code);
            }
        }

        public void onText(CharSequence text)
        {

        }

        public void swipeLeft()
        {

        }

        public void swipeRight()
        {

        }

        public void swipeDown()
        {

        }

        public void swipeUp()
        {

        }
    };
}
