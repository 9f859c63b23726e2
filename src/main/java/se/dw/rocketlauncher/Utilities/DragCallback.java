package se.dw.rocketlauncher.Utilities;

import android.view.View;

/**
 * Callbacks for one drag, from onDragStart to onDragEnd.
 */
public interface DragCallback
{

	public boolean onMove(int from, int to, int dragType);
	public void onDetails();
	public void onDelete(boolean relative);
	public void onDragStart(View view);
	public void onDragEnd(View view);
}
