/*
 * Step of the phone flow; PhoneUi starts at AUTH.
 */
package cn.belmedex.mtclab.ui.viewmodel

enum class PhoneStep { AUTH, PHONE }
