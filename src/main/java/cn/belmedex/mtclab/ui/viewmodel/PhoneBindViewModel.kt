/*
 * Runs a multi-step phone bind, change or unbind flow and exposes it as one PhoneUi StateFlow.
 * Changes that must survive recreation go through upd, which mirrors mode, step, phone, reauth
 * token and both countdown deadlines into the SavedStateHandle, and keeps a PhoneBindDraft while a
 * new-phone code is pending. On creation, init restores from the handle first, then from the
 * draft, then calls load. open must set a mode before submit does anything. submit either trades
 * credentials for a reauth token and advances to PHONE, or verifies the new phone's code. finish
 * and cancel set mode to null, which wipes the saved keys and the draft.
 */
package cn.belmedex.mtclab.ui.viewmodel

import android.content.Context

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.belmedex.mtclab.data.model.PhoneResult
import cn.belmedex.mtclab.data.repository.PhoneAuthRepository

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Multi-step phone operation (bind / change / unbind):
 *   AUTH (re-auth by password OR SMS code to the currently bound phone)
 *   -> PHONE (enter new phone + SMS code)
 *   -> done.
 * The flow state and the send countdown deadlines are kept in the
 * [SavedStateHandle]; a pending new-phone code is also kept in [PhoneBindDraft].
 */
@HiltViewModel
class PhoneBindViewModel @Inject constructor(
    private val repo: PhoneAuthRepository,
    private val saved: SavedStateHandle,
    @ApplicationContext private val ctx: Context,
) : ViewModel() {

    /**
     * All screen state lives here and is changed only through update, so the coroutines below
     * merge their edits into the latest value instead of overwriting each other.
     */
    private val _ui = MutableStateFlow(PhoneUi())
    val ui: StateFlow<PhoneUi> = _ui.asStateFlow()

    /**
     * Ticking jobs for the old-phone and new-phone send buttons; countdown cancels the previous
     * job before storing a new one, so each side has at most one ticker.
     */
    private var tOld: Job? = null
    private var tNew: Job? = null

    /** Wall-clock deadlines of the send countdowns (survive activity recreation). */
    private var untilOld: Long = 0
    /**
     * Zero means no pending countdown; persist relies on untilNew == 0 to drop the draft.
     */
    private var untilNew: Long = 0

    /**
     * True while a draft restored from [PhoneBindDraft] waits for the user to
     * re-authenticate; [submit] then keeps the pending new-phone countdown.
     */
    private var resuming = false

    /**
     * The SavedStateHandle snapshot wins over the draft; the draft is read only when pb_mode is
     * absent.
     */
    init {
        val restoredMode = saved.get<String>("pb_mode")
        // An unknown mode name turns into null through runCatching rather than throwing.
        if (restoredMode != null) {
            untilOld = saved.get<Long>("pb_until_old") ?: 0L
            untilNew = saved.get<Long>("pb_until_new") ?: 0L
            resuming = saved.get<Boolean>("pb_resuming") ?: false
            _ui.update {
                it.copy(
                    mode = runCatching { PhoneMode.valueOf(restoredMode) }.getOrNull(),
                    step = runCatching {
                        // A missing or unknown step name falls back to AUTH; password and codes
                        // are never saved, so they come back empty.
                        PhoneStep.valueOf(saved.get<String>("pb_step") ?: PhoneStep.AUTH.name)
                    }.getOrDefault(PhoneStep.AUTH),
                    useSms = saved.get<Boolean>("pb_sms") ?: false,
                    phone = saved.get<String>("pb_phone") ?: "",
                    reauth = saved.get<String>("pb_reauth") ?: "",
                )
            }
            // sec = 0 restarts ticking against the restored deadline without moving it.
            if (secsLeft(untilOld) > 0) countdown(old = true, sec = 0)
            if (secsLeft(untilNew) > 0) countdown(old = false, sec = 0)
        } else {
            // No saved state: restore a pending bind draft, if any, so the
            // user can re-authenticate and finish with the code already sent.
            val draft = PhoneBindDraft.load(ctx)
            if (draft != null) {
                // The draft unpacks into mode name, phone number and new-phone deadline.
                val (modeName, phone, until) = draft
                val restored = runCatching { PhoneMode.valueOf(modeName) }.getOrNull()
                if (restored != null) {
                    // Marks the resume so a later successful AUTH keeps untilNew instead of
                    // zeroing it.
                    resuming = true
                    untilNew = until
                    _ui.update {
                        it.copy(
                            mode = restored,
                            step = PhoneStep.AUTH,
                            phone = phone,
                            message = "请重新验证身份，然后继续填写刚才的验证码",
                            isError = false,
                        )
                    }
                    if (secsLeft(untilNew) > 0) countdown(old = false, sec = 0)
                }
            }
        }
        // Runs in every case, including a fresh screen with nothing to restore.
        load()
    }

    /**
     * Update plus snapshot; keystroke handlers skip this and write _ui directly, while onPhone
     * persists explicitly.
     */
    private fun upd(s: (PhoneUi) -> PhoneUi) { _ui.update(s); persist() }

    fun load() {
        viewModelScope.launch {
            // A null status keeps the previous one, and loading ends either way. On success
            // loadError is replaced with err, which may clear an older error.
            val (st, err) = repo.status()
            _ui.update {
                it.copy(
                    loading = false,
                    status = st ?: it.status,
                    loadError = err,
                )
            }
        }
    }

    /** Snapshot the multi-step flow into process-death-safe storage. */
    private fun persist() {
        val s = _ui.value
        // No open flow: every pb_ key and the draft are removed.
        if (s.mode == null) {
            listOf(
                "pb_mode", "pb_step", "pb_sms", "pb_phone", "pb_reauth",
                "pb_until_old", "pb_until_new", "pb_resuming",
            ).forEach { saved.remove<Any>(it) }
            PhoneBindDraft.clear(ctx)
            return
        }
        // On AUTH with a pending deadline, as after a draft restore, neither branch runs and the
        // existing draft is left as it is.
        if (s.step == PhoneStep.PHONE && untilNew > 0) {
            // Keep a draft while a code to the new phone is pending.
            PhoneBindDraft.save(ctx, s.mode.name, s.phone, untilNew)
        } else if (untilNew == 0L) {
            PhoneBindDraft.clear(ctx)
        }
        // s.mode is known to be non-null here because of the early return above.
        saved["pb_mode"] = s.mode.name
        saved["pb_step"] = s.step.name
        saved["pb_sms"] = s.useSms
        saved["pb_phone"] = s.phone
        saved["pb_reauth"] = s.reauth
        saved["pb_until_old"] = untilOld
        saved["pb_until_new"] = untilNew
        saved["pb_resuming"] = resuming
    }

    /**
     * message and isError are not persisted, so a restored screen starts without the previous
     * message.
     */
    private fun say(msg: String?, err: Boolean) { _ui.update { it.copy(message = msg, isError = err) } }

    /**
     * Starts a flow from scratch: both tickers and deadlines are dropped, so persist also clears
     * any draft.
     */
    fun open(mode: PhoneMode) {
        resuming = false
        tOld?.cancel(); tNew?.cancel(); untilOld = 0L; untilNew = 0L
        upd {
            it.copy(
                mode = mode, step = PhoneStep.AUTH, useSms = false, password = "", oldCode = "",
                phone = "", code = "", reauth = "", busy = false, countdownOld = 0, countdownNew = 0,
                message = null, captcha = CaptchaUi(),
            )
        }
    }

    /**
     * Only mode and secrets are reset; setting mode to null makes persist delete the snapshot and
     * the draft.
     */
    fun cancel() {
        resuming = false
        tOld?.cancel(); tNew?.cancel(); untilOld = 0L; untilNew = 0L
        upd { it.copy(mode = null, password = "", reauth = "", countdownOld = 0, countdownNew = 0, message = null, captcha = CaptchaUi()) }
    }

    /**
     * done is a one-shot signal that the UI clears after showing it.
     */
    fun consumeDone() { _ui.update { it.copy(done = null) } }

    fun setUseSms(v: Boolean) = upd { it.copy(useSms = v, message = null, captcha = CaptchaUi()) }
    fun onPassword(v: String) { _ui.update { it.copy(password = v) } }
    /**
     * Keeps only digits, at most 6, so "12a3456789" becomes "123456".
     */
    fun onOldCode(v: String) { _ui.update { it.copy(oldCode = v.filter { c -> c.isDigit() }.take(6)) } }
    fun onPhone(v: String) {
        // Allows digits, '+', space and '-', up to 20 characters; persisting here keeps the
        // snapshot and draft phone in step with the field.
        _ui.update { it.copy(phone = v.filter { c -> c.isDigit() || c in "+ -" }.take(20)) }
        persist()
    }
    fun onCode(v: String) { _ui.update { it.copy(code = v.filter { c -> c.isDigit() }.take(6)) } }
    /**
     * Answers are limited to 3 digits.
     */
    fun onCaptcha(v: String) { _ui.update { it.copy(captcha = it.captcha.copy(answer = v.filter { c -> c.isDigit() }.take(3))) } }

    fun refreshCaptcha() {
        viewModelScope.launch {
            val c = repo.captcha()
            // On failure the error is shown, and the captcha is still replaced with a null id and
            // image.
            if (c == null) say("图形验证码加载失败，点图片重试", true)
            // The captcha stays visible even without an image so it can be tapped to retry.
            _ui.update {
                it.copy(
                    captcha = CaptchaUi(
                        id = c?.first, image = c?.second, visible = true,
                    ),
                )
            }
        }
    }

    /**
     * A positive sec sets a new deadline, for example 60 gives now + 60000 ms and is persisted at
     * once; sec 0 reuses the stored deadline.
     */
    private fun countdown(old: Boolean, sec: Int) {
        if (sec > 0) {
            val until = System.currentTimeMillis() + sec * 1000L
            if (old) untilOld = until else untilNew = until
            persist()
        }
        // The remaining time is recomputed from the deadline every 250 ms, so a late tick never
        // drifts. The final value of 0 or less is written before the loop exits.
        val job = viewModelScope.launch {
            while (true) {
                val left = secsLeft(if (old) untilOld else untilNew)
                _ui.update {
                    if (old) it.copy(countdownOld = left) else it.copy(countdownNew = left)
                }
                if (left <= 0) break
                delay(250)
            }
        }
        // The old job is cancelled only after the new one is launched, which swaps the tickers.
        if (old) { tOld?.cancel(); tOld = job } else { tNew?.cancel(); tNew = job }
    }

    /**
     * Drops the token and credentials but keeps phone, code and countdowns; the user has to
     * re-authenticate before a new-phone request can succeed.
     */
    private fun backToAuth(msg: String?) {
        upd {
            it.copy(
                step = PhoneStep.AUTH, reauth = "", password = "", oldCode = "",
                busy = false,
            )
        }
        // The message is set after upd, so it is shown but not persisted.
        say(msg, true)
    }

    /** Shared handling of an SMS-send result: countdown on success, back to
     *  AUTH on E_REAUTH, a fresh captcha on captcha errors, otherwise the
     *  server's retry_after arms the countdown. */
    private fun afterSend(old: Boolean, r: PhoneResult) {
        // A successful send hides the captcha and starts a fixed 60-second countdown.
        if (r.ok) {
            _ui.update { it.copy(captcha = CaptchaUi()) }
            say(r.message, false)
            countdown(old, 60)
            return
        }
        // A reauth failure returns to AUTH without a captcha or a countdown.
        if (r.code == "E_REAUTH") { backToAuth(r.message); return }
        say(r.message, true)
        if (isCaptchaError(r)) {
            refreshCaptcha()
        } else {
            _ui.update { it.copy(captcha = CaptchaUi()) }
            // With retryAfter = 90 a 90-second countdown starts; null, 0 or 7200 start none.
            val wait = r.retryAfter ?: 0
            // Only a sane retry_after arms the countdown.
            if (wait in 1..3600) countdown(old, wait)
        }
    }

    /**
     * Captcha id and answer are sent only while the captcha is shown; otherwise both are null.
     */
    private fun capArgs(): Pair<String?, String?> {
        val c = _ui.value.captcha
        return if (c.visible) c.id to c.answer else null to null
    }

    fun sendOld() {
        val s = _ui.value
        // Ignored while a send is in flight or the countdown is running.
        if (s.sendingOld || s.countdownOld > 0) return
        if (s.captcha.visible && s.captcha.answer.isBlank()) {
            say("请先填写图形验证码（图中算式的结果）", true); return
        }
        _ui.update { it.copy(sendingOld = true, message = null) }
        viewModelScope.launch {
            // Read inside the coroutine, so it uses the captcha state current at that moment.
            val (capId, capAns) = capArgs()
            val r = repo.reauthSend(capId, capAns)
            _ui.update { it.copy(sendingOld = false) }
            afterSend(old = true, r = r)
        }
    }

    fun sendNew() {
        val s = _ui.value
        if (s.sendingNew || s.countdownNew > 0) return
        // Validates the raw input; the request carries the normalized number.
        if (!isCnMobile(s.phone)) { say("请输入正确的 11 位手机号", true); return }
        if (s.captcha.visible && s.captcha.answer.isBlank()) {
            say("请先填写图形验证码（图中算式的结果）", true); return
        }
        _ui.update { it.copy(sendingNew = true, message = null) }
        viewModelScope.launch {
            val (capId, capAns) = capArgs()
            // Uses the phone and token from the snapshot taken before launch, not later edits.
            val r = repo.bindSend(normalizeCnPhone(s.phone), s.reauth, capId, capAns)
            _ui.update { it.copy(sendingNew = false) }
            afterSend(old = false, r = r)
        }
    }

    fun submit() {
        val s = _ui.value
        // busy blocks double submits; without an open mode nothing happens.
        if (s.busy || s.mode == null) return
        if (s.step == PhoneStep.AUTH) {
            if (!s.useSms && s.password.isEmpty()) { say("请输入登录密码", true); return }
            if (s.useSms && s.oldCode.length != 6) { say("请输入 6 位数字验证码", true); return }
            _ui.update { it.copy(busy = true, message = null) }
            viewModelScope.launch {
                // useSms from the snapshot picks password or old-phone code.
                val r = if (!s.useSms) repo.reauthPassword(s.password) else repo.reauthVerify(s.oldCode)
                val token = r.reauth
                // A response marked ok but with no token still counts as a failure.
                if (!r.ok || token.isNullOrEmpty()) {
                    _ui.update { it.copy(busy = false) }
                    say(r.message ?: "验证失败", true)
                } else if (s.mode == PhoneMode.UNBIND) {
                    val res = repo.unbind(token)
                    if (res.ok) finish(res) else { _ui.update { it.copy(busy = false) }; say(res.message, true) }
                } else {
                    // Once authenticated, the old-phone countdown is no longer needed.
                    tOld?.cancel(); untilOld = 0L
                    if (resuming) {
                        // Restored draft: keep the pending new-phone countdown.
                        resuming = false
                        // countdownNew and untilNew are kept, so persist saves the draft again for
                        // the PHONE step.
                        _ui.update {
                            it.copy(
                                step = PhoneStep.PHONE, password = "", reauth = token, busy = false,
                                countdownOld = 0, message = null, captcha = CaptchaUi(),
                            )
                        }
                        persist()
                    } else {
                        // A normal flow drops any earlier new-phone deadline; persist then clears
                        // the draft because untilNew is 0.
                        untilNew = 0L
                        _ui.update {
                            it.copy(
                                step = PhoneStep.PHONE, password = "", reauth = token, busy = false,
                                countdownOld = 0, countdownNew = 0, captcha = CaptchaUi(),
                            )
                        }
                        persist()
                    }
                }
            }
        } else {
            // The reauth token comes from state set by the AUTH step.
            val token = s.reauth
            if (!isCnMobile(s.phone)) { say("请输入正确的 11 位手机号", true); return }
            if (s.code.length != 6) { say("请输入 6 位数字验证码", true); return }
            _ui.update { it.copy(busy = true, message = null) }
            viewModelScope.launch {
                val r = repo.bindVerify(normalizeCnPhone(s.phone), s.code, token)
                if (r.ok) {
                    finish(r)
                } else if (r.code == "E_REAUTH") {
                    backToAuth(r.message)
                } else {
                    // Locked or expired codes are cleared; other failures keep the entered code.
                    _ui.update {
                        it.copy(
                            busy = false,
                            code = if (r.code == "E_CODE_LOCKED" ||
                                r.code == "E_CODE_EXPIRED") "" else it.code,
                        )
                    }
                    say(r.message, true)
                }
            }
        }
    }

    /**
     * Shared success path: status is updated only if the result carries one. Setting mode to null
     * through upd removes all saved flow state and the draft.
     */
    private fun finish(r: PhoneResult) {
        tOld?.cancel(); tNew?.cancel(); untilOld = 0L; untilNew = 0L
        upd {
            it.copy(
                status = r.status ?: it.status,
                mode = null, password = "", reauth = "", busy = false,
                countdownOld = 0, countdownNew = 0, message = null,
                captcha = CaptchaUi(),
                done = r.message ?: "已完成",
            )
        }
    }
}
