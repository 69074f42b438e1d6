/*
 * Unchecked exception type for event errors, carrying no extra fields.
 */
package com.lanraria.events;

public class EventException extends RuntimeException {
}
