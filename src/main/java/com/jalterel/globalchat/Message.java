/*
 * A plain data holder for one chat message: its id, sender name, text, date string, room, image
 * URL, whether the user sent it, socket id and display picture. It also carries isTyping and
 * isSystem, which DatabaseHandler neither writes nor reads. Objects are built either with the
 * nine-argument constructor, which getMessage uses, or empty and filled by setters, which
 * getAllMessages and the empty-table placeholder use. DatabaseHandler compares the text and socket
 * fields to spot repeated messages.
 */
package com.jalterel.globalchat;

public class Message {

    private int id;
    /**
     * isTyping is never set by a constructor, so it stays false unless setIsTyping is called.
     */
    private boolean isMe, isTyping;
    private String message, userName, dateTime, imgUrl, room,socket,displayPic;
    /**
     * An int flag that toString prints; it is not persisted to the database.
     */
    private int isSystem;

    public String getDisplayPic() {
        return displayPic;
    }

    @Override
    public String toString() {
        return "Message{" +
                "id=" + id +
                ", isMe=" + isMe +
                ", isTyping=" + isTyping +
                ", message='" + message + '\'' +
                ", userName='" + userName + '\'' +
                ", dateTime='" + dateTime + '\'' +
                ", imgUrl='" + imgUrl + '\'' +
                ", room='" + room + '\'' +
                ", socket='" + socket + '\'' +
                ", displayPic='" + displayPic + '\'' +
                ", isSystem=" + isSystem +
                '}';
    }

    public int getIsSystem() {
        return isSystem;
    }

    public void setIsSystem(int isSystem) {
        this.isSystem = isSystem;
    }

    public void setDisplayPic(String displayPic) {
        this.displayPic = displayPic;
    }

    public String getSocket() {
        return socket;
    }

    public void setSocket(String socket) {
        this.socket = socket;
    }

    public Message() {

    }

    /**
     * The order of the parameters differs from the order of the fields: userName comes before
     * message, and date goes into dateTime.
     */
    public Message(int id, String userName, String message, String date, String room, String imgUrl, boolean isMe, String socket, String displayPic) {
        this.id = id;
        this.isMe = isMe;
        this.message = message;
        this.userName = userName;
        this.dateTime = date;
        this.imgUrl = imgUrl;
        this.room = room;
        this.socket = socket;
        this.displayPic = displayPic;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean getIsme() {
        return isMe;
    }

    public boolean getIstyping() {
        return isTyping;
    }

    public void setMe(boolean isMe) {
        this.isMe = isMe;
    }

    public void setIsTyping(boolean isTyping) {
        this.isTyping = isTyping;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Returns the date text as stored; it is not parsed or formatted.
     */
    public String getDate() {
        return dateTime;
    }

    public void setDate(String date) {
        this.dateTime = date;
    }
}
