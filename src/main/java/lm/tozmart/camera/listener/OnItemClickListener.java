/*
 * Receives the clicked row's view and its adapter position.
 */
package lm.tozmart.camera.listener;

import android.view.View;

public interface OnItemClickListener {

    void onItemClick(View view, int position);
}
