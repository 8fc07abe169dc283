/*
 * An Undo step that renames one file to another path when executed, throwing IllegalStateException
 * with both absolute paths if the rename fails.
 */
package gardarex;

import java.io.File;

public class Move implements Undo {

    final File from;
    final File to;

    public Move(File from, File to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public void execute() {
        if (!from.renameTo(to)) {
            throw new IllegalStateException("Could not move File: " + from.getAbsolutePath() + " back to " + to.getAbsolutePath());
        }
    }
}
