package cn.belmedex.mtclab.chat

/** 一条『发送进行中』: phase 阶段 + frac 进度条. */
data class SendProgress(val phase: Int = 1, val frac: Float = 0f)
