package cn.belmedex.mtclab.wenxian
