/*
 * Receives timer notifications, saying whether the timer expired and giving its value.
 */
package com.garnovex.common.service;

public interface SvcTimerRunIfc
{
	void timerRun(boolean bTimerExpired, long nTimerValue);
}
