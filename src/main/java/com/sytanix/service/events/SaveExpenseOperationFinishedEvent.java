/*
 * Marker event with no fields; receiving it is the whole message.
 */
package com.sytanix.service.events;

public class SaveExpenseOperationFinishedEvent {
}
