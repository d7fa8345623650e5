/*
 * Empty marker class; an instance carries no data, only its type.
 */
package app.model

public class RecordingStoppedEvent
