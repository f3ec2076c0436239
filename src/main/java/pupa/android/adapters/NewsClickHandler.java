/*
 * Callbacks a news list raises for its row actions, each given the row's adapter position.
 */
package pupa.android.adapters;

public interface NewsClickHandler {
    void onReadButtonClick(int position);
    void onMoreButtonClick(int position);
    void onLikeButtonClick(int position);
    void onShareButtonClick(int position);
    void onPlayButtonClick(int position);
}
