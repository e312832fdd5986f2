/*
 * Terminal results of one invocation; only CANCELLED needs a cancel reason.
 */
package ch.so.agi.gretl.runtime.runner;

public enum InvocationStatus { SUCCEEDED, FAILED, CANCELLED }
