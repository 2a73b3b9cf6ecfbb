/*
 * Holds the app's fixed configuration as static strings: one chat server URL and four list strings
 * written as bracketed, single-quoted array text rather than Java arrays. Whatever reads rooms,
 * desc, img or serv must parse that text itself. The rooms, img and serv lists each hold eleven
 * entries in the same order, so entries line up by position.
 */
package com.jalterel.globalchat;

public class Constants {
    public static final String CHAT_SERVER_URL = "http://chat.socket.io";
    // Rooms list string
    public static String rooms = "['Global','Global (VIP)','America','Australia','Singapore','Singapore (VIP)','Japan','Russia','Korea','India','Brazil']";
    // String for room descriptions
    public static String desc = "['Shenanigans','VIP Members Access Only','Everyone is laughing at you','Hey mate','The little red dot','VIP Members Access Only']";
    // String for image urls
    public static String img = "['https://rooms-b.example/flags/World.png','https://rooms-b.example/flags/World.png','https://rooms-b.example/flags/United_States_of_America.png','https://rooms-b.example/flags/Australia.png','https://rooms-b.example/flags/Singapore.png','https://rooms-b.example/flags/Singapore.png','https://rooms-b.example/flags/Japan.png','https://rooms-b.example/flags/Russian_Federation.png','https://rooms-b.example/flags/South_Korea.png','https://rooms-b.example/flags/India.png','https://rooms-b.example/flags/Brazil.png']";

    /**
     * Entry i pairs with room i; for example, the first three rooms (Global, Global (VIP),
     * America) share one host and the other eight share another.
     */
    public static String serv = "['https://rooms-a.example:3000','https://rooms-a.example:3000','https://rooms-a.example:3000','https://rooms-b.example:3000','https://rooms-b.example:3000','https://rooms-b.example:3000','https://rooms-b.example:3000','https://rooms-b.example:3000','https://rooms-b.example:3000','https://rooms-b.example:3000','https://rooms-b.example:3000']";
}
