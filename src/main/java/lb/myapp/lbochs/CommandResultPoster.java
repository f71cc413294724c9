/*
 * Runs on the UI thread after a CommandThread ends. It closes and clears the shared loading
 * dialog, then shows the captured output as an error for a nonzero exit code, or the thread's
 * message otherwise.
 */
package lb.myapp.lbochs;

public class CommandResultPoster implements Runnable
{
    public final CommandThread thread;

    @Override
    public void run() {
        thread.lbochs.loadingDialog.dismiss();
        thread.lbochs.loadingDialog = null;
        if(thread.exitCode != 0) {
            thread.lbochs.toaster.showError(thread.output.toString());
        } else {
            thread.lbochs.toaster.showToast(thread.message, false, -1, -1);
        }
    }

    public CommandResultPoster(CommandThread thread) {
        this.thread = thread;
    }
}
