package com.telvivia.newserver;

/**
 * Contains constants of the different message types that are sent or received.
 */
public class MessageTypes {
    public static final int TEAM_NAME = 1;
    public static final int MAP_DIMENSIONS = 2;
    public static final int INITIAL_INFO = 3;
    public static final int CAR_CONFIG = 4;
    public static final int DRIVING_INFO = 5;
    public static final int CONFIRM_POSITION = 6;
    public static final int END_RACE = 7;
}
