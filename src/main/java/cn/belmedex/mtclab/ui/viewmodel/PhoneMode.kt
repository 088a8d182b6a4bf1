/*
 * The three phone-number operations: bind, change and unbind.
 */
package cn.belmedex.mtclab.ui.viewmodel

enum class PhoneMode { BIND, CHANGE, UNBIND }
