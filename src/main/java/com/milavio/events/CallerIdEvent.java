package com.milavio.events;

/**
 * Posted when the caller ID is switched on or off in the settings.
 */
public class CallerIdEvent {
}
