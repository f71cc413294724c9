package lb.myapp.lbochs;

/**
 * Runs one command off the UI thread; only "bximage" is known, and anything else fails with
 * exitCode -1.
 */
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
            if(lbochs.loadingDialog != null) {
                lbochs.handler.post(new CommandResultPoster(this));
            }
        }
    }

    public CommandThread(Lbochs l, String c, String[] a, String m) {
        super();
        this.lbochs = l;
        this.command = c;
        this.args = a;
        this.message = m;
    }
}
