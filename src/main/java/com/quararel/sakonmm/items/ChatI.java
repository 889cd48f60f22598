/*
 * Holds one chat message: the sender's user id, the text, whether it is the current user's own
 * message, and a count. Nothing in this class assigns name or avatar, so their getters return
 * null.
 */
package com.quararel.sakonmm.items;

public class ChatI {

    private int userId, count;
    private String message;
    private String name;
    private boolean mine;
    private String avatar;

    /**
     * Leaves mine false and count zero.
     */
    public ChatI(int userId, String message) {
        this.userId = userId;
        this.message = message;
    }

    public ChatI(int userId, boolean mine, String message, int count) {
        this.userId = userId;
        this.message = message;
        this.mine = mine;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isMine() {
        return mine;
    }
}
