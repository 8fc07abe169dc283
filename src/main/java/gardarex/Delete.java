/*
 * An Undo step that deletes one file when executed.
 */
package gardarex;

import java.io.File;

public class Delete implements Undo {

    final File file;

    public Delete(File file) {
        this.file = file;
    }

    @Override
    public void execute() {
        file.delete();
    }
}
