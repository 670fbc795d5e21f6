/*
 * Registers one instance of each of six message parsers with ChatRoomClient in a fixed order, with
 * the trivia-forwarding MsgCommonParser added last.
 */
package com.torrovex.cmvideo.chat.parser;

import com.torrovex.cmvideo.chat.util.ChatRoomClient;

public class MsgParserHelper {
    public static void registerParsers() {
        ChatRoomClient.registerParser(new MsgFollowParser());
        ChatRoomClient.registerParser(new MsgLetterParser());
        ChatRoomClient.registerParser(new MsgMatchParser());
        ChatRoomClient.registerParser(new MsgSystemParser());
        ChatRoomClient.registerParser(new MsgRoomTextParser());
        ChatRoomClient.registerParser(new MsgCommonParser()); // handle new messages(not chat & system)
    }
}
