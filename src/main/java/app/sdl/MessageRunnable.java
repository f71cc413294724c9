package app.sdl;

import android.content.DialogInterface;

import app.sdl.settings.DialogHelper;

/**
 * Shows a message dialog for a caller that waits on lock; the caller is woken once the dialog's
 * button is pressed. kind is the kind of message the native side sent (0 a plain message).
 */
public class MessageRunnable implements Runnable
{
  public final DialogHelper owner;

  public final String message;

  public final Object lock;

  public final int kind;

  public MessageRunnable(DialogHelper owner, String message, Object lock, int kind) {
    this.owner = owner;
    this.message = message;
    this.lock = lock;
    this.kind = kind;
  }

  @Override
  public void run() {
    this.owner.showMessage(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        synchronized (lock) {
          lock.notify();
        }
      }
    });
  }
}
