/*
 * Base for the searchers: subclasses start work in search() and pass results to updateUI(), which
 * forwards them with the searcher itself to the registered listener, if any.
 */
package org.welvirel.tnd.searcher;

public abstract class Searcher {
    public int totalPOIs = 0;

    protected UpdateUIListener mUpdateUIListener;

    public abstract void search();

    public void setUpdateUIListener(UpdateUIListener listener) {
        mUpdateUIListener = listener;
    }

    public void updateUI(Object obj) {
        if (mUpdateUIListener != null) {
            mUpdateUIListener.updateUIWithData(this, obj);
        }
    }

    public interface UpdateUIListener {
        public void updateUIWithData(Searcher searcher, Object obj);
    }

}
