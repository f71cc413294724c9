/*
 * Runnable that shows a short toast through DialogHelper, styled by kind. Kind 0 uses the default
 * colours, 1 passes a yellow background with black text, and 2 passes a red background with white
 * text. Any other kind shows nothing.
 */
package app.sdl.settings;

import android.graphics.Color;

public class ToastRunnable implements Runnable
{
  public final DialogHelper owner;

  public final int kind;

  public final String message;

  public ToastRunnable(DialogHelper owner, int kind, String message) {
    this.owner = owner;
    this.kind = kind;
    this.message = message;
  }

  @Override
  public void run() {
    switch (this.kind) {
      case 0:
        this.owner.showToast(message, false, -1, -1);

        break;
      case 1:
        this.owner.showToast(message, false, Color.YELLOW, Color.BLACK);
        break;
      case 2:
        this.owner.showToast(message, false, Color.RED, Color.WHITE);
    }
  }
}
