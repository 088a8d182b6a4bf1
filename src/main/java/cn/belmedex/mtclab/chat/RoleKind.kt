package cn.belmedex.mtclab.chat

/** 名单里一个人的角色：教职工、与我互为私聊的人，或普通成员（[ChatRepository.State.roleKind]）。 */
enum class RoleKind { Normal, Staff, Mutual }
