package lhq.j2me.game;

/** A sprite that a script moves to a target, with the actions it plays on the way and at the end. */
final class MoveTask {
	Sprite sprite;
	int targetX;
	int targetY;
	int speed;
	String startAnim;
	String endAnim;
}
