package com.milavio.events;

/**
 * Posted when a setting changed outside the settings lists (e.g. the contacts to display), so
 * they show it and the settings screen reports the change.
 */
public class SettingsChangeEvent {
}
