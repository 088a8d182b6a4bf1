/*
 * Bundles chat state (users, conversations, receipts, muted ids and messages) into one value with
 * read-only properties.
 */
package cn.belmedex.mtclab.chat

/**
 * All fields default, so a no-argument instance is an empty snapshot.
 */
data class ChatSnapshot(val me: Int = 0,
                        val users: List<ChatUser> = emptyList(),
                        val convs: List<ChatConv> = emptyList(),
                        val receipts: Map<String, Map<String, Int>> = emptyMap(),
                        val muted: List<Int> = emptyList(),
                        val messages: List<ChatMsg> = emptyList(),
                        val savedAt: Long = 0)
