/*
 * Adds no fields, so only the Result envelope keys are read.
 */
package com.welvirel.lib.api.model.result;

public class ResultSendWaypoint extends Result {
}
