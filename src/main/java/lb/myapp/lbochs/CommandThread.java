/*
 * Background worker for one tool command. Only "bximage" is run, through the native bximage call;
 * any other command fails with exit code -1 and an explanatory output line. The exit code and
 * output stay on the thread object for CommandResultPoster, which the finally block posts to the
 * Lbochs handler.
 */
package lb.myapp.lbochs;

public class CommandThread extends Thread
{
    public final Lbochs lbochs;
    public final String command;
    public final String[] args;
    public final String message;
    public final StringBuilder output = new StringBuilder();
    public int exitCode;


    @Override
    public void run() {
        try {
            if(command.equals("bximage")) {
                exitCode = JavaInterfaceLbochs.bximage(args);
                if(exitCode != 0) output.append(command + " failed with exit code " + exitCode);
            } else {
                exitCode = -1;
                output.append("command not available: " + command);
            }
        } finally {
            // No result is posted once the loading dialog is gone, because the poster dismisses
            // that dialog.
            if(lbochs.loadingDialog != null) {
                lbochs.handler.post(new CommandResultPoster(this));
            }
        }
    }

    public CommandThread(Lbochs lbochs, String command, String[] args, String message) {
        super();
        this.lbochs = lbochs;
        this.command = command;
        this.args = args;
        this.message = message;
    }
}
