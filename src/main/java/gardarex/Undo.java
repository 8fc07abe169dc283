/*
 * One deferred action, run by execute; Delete and Move implement it.
 */
package gardarex;

public interface Undo {

    void execute();
}
