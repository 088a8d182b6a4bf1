/*
 * Holds one photo thumbnail with its exp and sub ids, titles and photos_total; only caption and at
 * may be null.
 */
package cn.belmedex.mtclab.ui.screens.home

data class HxLabPhoto(val file_id: Int = 0, val thumb: String = "", val caption: String? = null, val at: String? = null, val exp_id: Int = 0, val exp_title: String = "", val sub_id: Int = 0, val sub_title: String = "", val photos_total: Int = 0)
