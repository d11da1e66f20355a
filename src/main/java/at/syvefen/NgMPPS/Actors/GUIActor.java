/*
 * Requires implementers to expose an integer id and an onDie callback.
 */
package at.syvefen.NgMPPS.Actors;

public interface GUIActor {
	int getId();
	void onDie();
}
