/*
 * Builds a message hash from "h", chat id, "q", timestamp, sender id and receiver id.
 */
package io.talk.beta.talkiomobile.model;

import java.util.Date;

public class FramesMapper {
    public static String generateHash(int chatId, int senderId, int receiverId, Date date) {
        // For example, chat 5, time 1000, sender 7 and receiver 9 give "h5q100079".
        long timestamp = date.getTime();
        return String.format("h%dq%d%d%d", chatId, timestamp, senderId, receiverId);
    }
}
