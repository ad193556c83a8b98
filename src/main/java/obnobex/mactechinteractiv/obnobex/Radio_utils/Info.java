/*
 * Static, non-final fields, so any code may reassign them at run time for every reader.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

/**
 * The station that the app plays: its name, shown in the notification, and its stream address.
 */
public class Info {
    public static String StationName = "Radio Station";
    public static String StreamUrl = "http://localhost:8000/stream";
}
