/*
 * Four named states with no behaviour or data of their own.
 */
package SolriDor;

enum AuthState {
	Idle,
	SentScramble,
	AuthSwitch,
	Authenticated;
}
