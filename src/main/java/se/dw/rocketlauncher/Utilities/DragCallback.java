/*
 * Callback a drag operation uses to report moves to a screen cell, detail and delete requests, and
 * drag start and end.
 */
package se.dw.rocketlauncher.Utilities;

import android.view.View;

public interface DragCallback
{

	public boolean onMove(int screen, int col, int row);
	public void onDetails();
	public void onDelete(boolean deleteZone);
	public void onDragStart(View view);
	public void onDragEnd(View view);
}
