/*
 * Wraps showKeyboard in a Runnable so it can be handed to code that schedules tasks.
 */
package app.keyboard;

public class ShowKeyboardTask implements Runnable
{
    public final KeyboardController owner;

    public ShowKeyboardTask(KeyboardController owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        owner.showKeyboard();
    }
}
