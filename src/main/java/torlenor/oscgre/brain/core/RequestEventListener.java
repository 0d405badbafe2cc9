/*
 * Callbacks a Request invokes on its own thread after fetching.
 */
package torlenor.oscgre.brain.core;

public interface RequestEventListener {
    public void onValidResult(String result);
    public void onInvalidResult(String msgError);
}
