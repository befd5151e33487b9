/*
 * Stand-in for Qualcomm's RIL hook library, which talks to the modem and can't be had here.
 */
package com.qualcomm.qcrilhook;

/** Told when the hook is ready; the stand-in never calls it. */
public interface QcRilHookCallback {
}
