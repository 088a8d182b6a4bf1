/*
 * Drives an SMS-code phone login screen. All screen state lives in one StateFlow, and the class
 * filters input, requests a code and verifies it through the repository. persist writes the phone,
 * the sent flag and the cooldown deadline to both SavedStateHandle and SmsLoginDraft, and init
 * reads them back. That way the resend cooldown and the "code sent" hint survive the screen being
 * recreated. runTimer turns the deadline `until` into the countdown value, which send checks to
 * block repeat requests.
 */
package cn.belmedex.mtclab.ui.viewmodel

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.belmedex.mtclab.data.repository.PhoneAuthRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class SmsLoginViewModel @Inject constructor(
    private val repo: PhoneAuthRepository,
    private val saved: SavedStateHandle,
    @ApplicationContext private val ctx: Context,
) : ViewModel() {

    private val _ui = MutableStateFlow(SmsLoginUi())
    val ui: StateFlow<SmsLoginUi> = _ui.asStateFlow()
    /**
     * Holds the single polling coroutine. runTimer cancels it before launching another, so only
     * one loop writes countdown.
     */
    private var timer: Job? = null
    /**
     * The deadline is a wall-clock time, so restoring it after recreation keeps the remaining wait
     * correct.
     */
    private var until: Long = 0L      // 发送按钮冷却到期时间（毫秒）

    init {
        // 还原：优先读 SavedStateHandle（进程被回收后重建）；否则从
        // SmsLoginDraft 读取草稿。冷却到期时间据此重建。
        val phone = saved.get<String>("sms_phone")
        // A non-null saved phone means persist already ran for this saved state, so those entries
        // take precedence over the draft.
        if (phone != null) {
            until = saved.get<Long>("sms_until") ?: 0L
            _ui.update { it.copy(phone = phone, codeSent = saved.get<Boolean>("sms_sent") ?: false) }
        } else {
            SmsLoginDraft.load(ctx)?.let { (p, u, sent) ->
                until = u
                _ui.update { it.copy(phone = p, codeSent = sent) }
            }
        }
        // Polling restarts only while the restored deadline is still ahead; otherwise countdown
        // keeps its initial value.
        if (secsLeft(until) > 0) runTimer()
        if (_ui.value.codeSent) say("验证码已发送，请查看短信后在下方填写", false)
    }

    // 把手机号/已发送/到期时间写入 SavedStateHandle 和 SmsLoginDraft。
    // 验证码只在内存，不保存。
    private fun persist() {
        val u = _ui.value
        saved["sms_phone"] = u.phone
        saved["sms_until"] = until
        saved["sms_sent"] = u.codeSent
        SmsLoginDraft.save(ctx, u.phone, until, u.codeSent)
    }

    /**
     * Keeps digits, '+', space and '-', capped at 20 characters, and persists on every change.
     * Code and captcha answer are never persisted.
     */
    fun onPhone(v: String) { _ui.update { it.copy(phone = v.filter { c -> c.isDigit() || c in "+ -" }.take(20)) }; persist() }
    fun onCode(v: String) { _ui.update { it.copy(code = v.filter { c -> c.isDigit() }.take(6)) } }
    fun onCaptcha(v: String) { _ui.update { it.copy(captcha = it.captcha.copy(answer = v.filter { c -> c.isDigit() }.take(3))) } }
    private fun say(msg: String?, err: Boolean) = _ui.update { it.copy(message = msg, isError = err) }

    fun refreshCaptcha() {
        viewModelScope.launch {
            val c = repo.captcha()
            if (c == null) say("图形验证码加载失败，点图片重试", true)
            // On failure the captcha stays visible with null fields, so the user can retry.
            _ui.update { it.copy(captcha = CaptchaUi(c?.first, c?.second, visible = true)) }
        }
    }

    private fun runTimer() {
        timer?.cancel()
        timer = viewModelScope.launch {
            // Recomputes from the deadline every 250 ms instead of decrementing, so the count
            // stays right even if delays run late. It stops once left is 0 or below.
            while (true) {
                val left = secsLeft(until)
                _ui.update { it.copy(countdown = left) }
                if (left <= 0) break
                delay(250)
            }
        }
    }

    private fun startCountdown(sec: Int) {
        // For example, sec=60 at now=1,000,000 gives until=1,060,000. persist runs first so the
        // deadline is saved before polling starts.
        until = System.currentTimeMillis() + sec * 1000L; persist(); runTimer()
    }

    fun send() {
        val u = _ui.value
        // The sending flag blocks double taps while a request is in flight, and a running
        // countdown blocks resends.
        if (u.sending || u.countdown > 0) return
        if (!isCnMobile(u.phone)) { say("请输入正确的 11 位手机号", true); return }
        if (u.captcha.visible && u.captcha.answer.isNullOrBlank()) { say("请先填写图形验证码（图中算式的结果）", true); return }
        _ui.update { it.copy(sending = true, message = null) }
        viewModelScope.launch {
            val captcha = _ui.value.captcha
            // The captcha id and answer are sent only while the captcha is shown.
            val r = repo.loginSend(normalizeCnPhone(u.phone),
                if (captcha.visible) captcha.id else null, if (captcha.visible) captcha.answer else null)
            _ui.update { it.copy(sending = false) }
            when {
                r.ok -> {
                    // Success hides the captcha and starts a 60-second cooldown.
                    _ui.update { it.copy(codeSent = true, captcha = CaptchaUi()) }
                    say(r.message, false); startCountdown(60)
                }
                // A captcha error keeps the captcha shown and loads a new one.
                isCaptchaError(r) -> { say(r.message, true); refreshCaptcha() }
                else -> {
                    _ui.update { it.copy(captcha = CaptchaUi()) }
                    say(r.message, true)
                    // For example, retryAfter=90 gives a 90-second cooldown, while null, 0 or a
                    // value above 3600 gives none.
                    val wait = r.retryAfter ?: 0
                    if (wait in 1..3600) startCountdown(wait)
                }
            }
        }
    }

    fun verify() {
        val u = _ui.value
        if (u.verifying) return
        if (!isCnMobile(u.phone)) { say("请输入正确的 11 位手机号", true); return }
        if (u.code.length != 6) { say("请输入 6 位数字验证码", true); return }
        _ui.update { it.copy(verifying = true, message = null) }
        viewModelScope.launch {
            val r = repo.loginVerify(normalizeCnPhone(u.phone), u.code)
            // On success verifying stays true, so later verify calls return early.
            if (r.ok) { SmsLoginDraft.clear(ctx); say("登录成功", false) }
            else {
                // The typed code is cleared only for the lock and expiry results; otherwise it
                // stays so the user can edit it.
                _ui.update { it.copy(verifying = false, code = if (r.code == "E_CODE_LOCKED" || r.code == "E_CODE_EXPIRED") "" else it.code) }
                say(r.message, true)
            }
        }
    }
}
