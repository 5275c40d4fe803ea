/*
 * Constants shared by message-handling code: three string keys plus two pairs of int codes, one
 * pair for message type and one for read state.
 */
package com.rallerex.module.constant;

public class Constant {
	public static final String MSG_FILTER = "msgFilter";
	public static final String MSG_TYPE = "msgType";
	public static final String MSG_CONTENT = "msgContent";
	
	/**1(系统消息)，2(控制信息) **/
	public static final int MSG_SYSTEM = 1;
	public static final int MSG_CONTROL = 2;
	
	/**3(已读)，4(未读)*/
	public static final int MSG_READ = 3;
	public static final int MSG_UNREAD = 4;

}
