// Stands in for the OverWatch camera board: one command run over its SSH interface.
package board;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs the command line against the board, writes its output and error text and exits with
 * its status.
 */
class BoardCommand implements Command {
    private final OverWatchBoard board;
    private final String commandLine;
    private OutputStream out, err;
    private ExitCallback exitCallback;

    BoardCommand(OverWatchBoard board, String commandLine) {
        this.board = board;
        this.commandLine = commandLine;
    }

    @Override
    public void start(ChannelSession channel, Environment env) throws IOException {
        StringBuilder output = new StringBuilder();
        StringBuilder error = new StringBuilder();
        int status = board.execute(commandLine, output, error);
        out.write(output.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
        err.write(error.toString().getBytes(StandardCharsets.UTF_8));
        err.flush();
        exitCallback.onExit(status);
    }

    @Override
    public void destroy(ChannelSession channel) {
        // start() runs the command to its end, so nothing is left running to stop.
    }

    @Override
    public void setExitCallback(ExitCallback callback) {
        exitCallback = callback;
    }

    @Override
    public void setInputStream(InputStream in) {
        // The board's commands read no input.
    }

    @Override
    public void setOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void setErrorStream(OutputStream err) {
        this.err = err;
    }
}
