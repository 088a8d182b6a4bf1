package cn.belmedex.mtclab.qr

import com.journeyapps.barcodescanner.CaptureActivity

/** 竖屏扫码用的 CaptureActivity 子类。 */
class PortraitCaptureActivity : CaptureActivity()
