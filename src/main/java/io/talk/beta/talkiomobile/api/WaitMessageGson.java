/*
 * Plain holder of public message fields, with no logic of its own.
 */
package io.talk.beta.talkiomobile.api;

public class WaitMessageGson {
    public String hash;
    public String message;
    public Object data;
    public int to;
    public String[] messageParams;
}
